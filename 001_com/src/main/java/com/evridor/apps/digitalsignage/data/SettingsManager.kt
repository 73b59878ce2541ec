/*
 * Keeps display settings and a crash-reporting flag in one private SharedPreferences file and
 * mirrors them in two StateFlows that observers collect. Each update method compares against the
 * flow's current value, writes the preference only on change, then publishes a copied
 * AppPreferences. Slide duration is stored in seconds but exposed in milliseconds. The playlist-QR
 * flag can also be pushed to the device-settings repository on a background scope, while
 * updateDeviceSettingsFromAPI applies the server's value locally.
 */
package com.evridor.apps.digitalsignage.data

import android.content.Context
import android.util.Log
import com.evridor.apps.digitalsignage.CacheClearInterval
import com.evridor.apps.digitalsignage.DeviceSettings
import com.evridor.apps.digitalsignage.SlideAnimTypes
import com.evridor.apps.digitalsignage.SlideContentTypes
import com.evridor.apps.digitalsignage.SlidePlayerTypes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Built only through getInstance. The repo and key are optional, and unless both are given, the QR
 * setting never leaves the device.
 */
class SettingsManager private constructor(
    private val context: Context,
    private val deviceSettingsRepo: IDeviceSettingsRepo? = null,
    private val deviceKey: String? = null
) {

    companion object {
        /**
         * Volatile so that the unlocked first read in getInstance sees an instance published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: SettingsManager? = null

        fun getInstance(
            context: Context,
            deviceSettingsRepo: IDeviceSettingsRepo? = null,
            deviceKey: String? = null
        ): SettingsManager {
            // Double-checked locking: the fast path skips the lock once the instance is set, and
            // the second check stops two threads from both constructing one. Arguments passed
            // after the first call are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SettingsManager(context.applicationContext, deviceSettingsRepo, deviceKey).also { INSTANCE = it }
            }
        }

        /**
         * The next getInstance builds a fresh manager with the repo and key it is given, while
         * existing holders keep the old instance.
         */
        fun clearInstance() {
            synchronized(this) {
                INSTANCE = null
            }
        }
    }

    /**
     * Must be declared before the flows below, because their initializers read from it during
     * construction.
     */
    private val prefs = context.getSharedPreferences(
        "com.evridor.apps.digitalsignage",
        Context.MODE_PRIVATE
    )

    private val _appPreferences = MutableStateFlow(loadAppPreferences())
    val appPreferences: StateFlow<AppPreferences> = _appPreferences.asStateFlow()

    private val _isCrashlyticsEnabled = MutableStateFlow(getCurrentCrashlyticsEnabled())
    val isCrashlyticsEnabled: StateFlow<Boolean> = _isCrashlyticsEnabled.asStateFlow()

    /**
     * SupervisorJob keeps one failed sync from cancelling later ones, and the work runs on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun getCurrentCrashlyticsEnabled(): Boolean {
        return prefs.getBoolean("crashlytics_enabled", false)
    }

    private fun refreshFromPreferences() {
        // Re-reads both values from storage and replaces whatever the flows hold.
        _appPreferences.value = loadAppPreferences()
        _isCrashlyticsEnabled.value = getCurrentCrashlyticsEnabled()
    }

    private fun loadAppPreferences(): AppPreferences {
        // The elvis fallback is needed because getString returns a nullable String even when a
        // default is passed.
        val slideAnim = prefs.getString("slide_anim", SlideAnimTypes.SLIDE.value) ?: SlideAnimTypes.SLIDE.value
        val slideContent = prefs.getString("slide_content", SlideContentTypes.FIT.value) ?: SlideContentTypes.FIT.value
        // Stored as seconds, so the default 8 becomes 8000 ms.
        val slideDurationMS = prefs.getLong("slide_duration", 8L) * 1000
        val cloudIconVisibility = prefs.getBoolean("cloud_icon_visibility", false)
        val slidePlayer = prefs.getString("slide_player", SlidePlayerTypes.EXOPLAYER.value) ?: SlidePlayerTypes.EXOPLAYER.value
        val cacheClearInterval = prefs.getString("cache_clear_interval", CacheClearInterval.MEDIUM.value) ?: CacheClearInterval.MEDIUM.value
        val playlistAssignQrEnabled = prefs.getBoolean("playlist_assign_qr_enabled", false)

        return AppPreferences(
            slideAnim = slideAnim,
            slideContent = slideContent,
            slideDurationMS = slideDurationMS,
            cloudIconVisibility = cloudIconVisibility,
            slidePlayer = slidePlayer,
            cacheClearInterval = cacheClearInterval,
            playlistAssignQrEnabled = playlistAssignQrEnabled
        )
    }

    fun updateSlideAnimation(animation: SlideAnimTypes) {
        // Equal values return early, which avoids a needless disk write.
        if (_appPreferences.value.slideAnim != animation.value) {
            // apply writes asynchronously, and the flow is updated at once without waiting for the
            // disk.
            prefs.edit().putString("slide_anim", animation.value).apply()
            _appPreferences.value = _appPreferences.value.copy(slideAnim = animation.value)
        }
    }

    fun updateSlideContent(content: SlideContentTypes) {
        if (_appPreferences.value.slideContent != content.value) {
            prefs.edit().putString("slide_content", content.value).apply()
            _appPreferences.value = _appPreferences.value.copy(slideContent = content.value)
        }
    }

    fun updateSlideDuration(durationSeconds: Long) {
        // Compared in milliseconds (15 s gives 15000) but persisted in seconds, to match
        // loadAppPreferences.
        val durationMS = durationSeconds * 1000
        if (_appPreferences.value.slideDurationMS != durationMS) {
            prefs.edit().putLong("slide_duration", durationSeconds).apply()
            _appPreferences.value = _appPreferences.value.copy(slideDurationMS = durationMS)
        }
    }

    fun updateCloudIconVisibility(visible: Boolean) {
        if (_appPreferences.value.cloudIconVisibility != visible) {
            prefs.edit().putBoolean("cloud_icon_visibility", visible).apply()
            _appPreferences.value = _appPreferences.value.copy(cloudIconVisibility = visible)
        }
    }

    fun updateSlidePlayer(player: SlidePlayerTypes) {
        if (_appPreferences.value.slidePlayer != player.value) {
            prefs.edit().putString("slide_player", player.value).apply()
            _appPreferences.value = _appPreferences.value.copy(slidePlayer = player.value)
        }
    }

    fun updateCacheClearInterval(interval: CacheClearInterval) {
        if (_appPreferences.value.cacheClearInterval != interval.value) {
            prefs.edit().putString("cache_clear_interval", interval.value).apply()
            _appPreferences.value = _appPreferences.value.copy(cacheClearInterval = interval.value)
        }
    }

    fun updatePlaylistAssignQrEnabled(enabled: Boolean) {
        if (_appPreferences.value.playlistAssignQrEnabled != enabled) {
            prefs.edit().putBoolean("playlist_assign_qr_enabled", enabled).apply()
            _appPreferences.value = _appPreferences.value.copy(playlistAssignQrEnabled = enabled)

            // The sync is attempted only when both repo and key were supplied at construction. The
            // local change is already saved either way.
            deviceSettingsRepo?.let { repo ->
                deviceKey?.let { key ->
                    scope.launch {
                        try {
                            val deviceSettings = DeviceSettings(showPlaylistQR = enabled)
                            repo.updateDeviceSettings(key, deviceSettings)
                        } catch (e: Exception) {
                            // A failed sync is logged and not retried, and storage and the flow
                            // keep the new value.
                            Log.e("SHO", "SettingsManager: Error syncing device settings: ${e.message}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Null settings or a null showPlaylistQR leave the stored flag untouched. Unlike the
     * user-facing setter, this never launches a repository sync.
     */
    fun updateDeviceSettingsFromAPI(deviceSettings: DeviceSettings?) {
        deviceSettings?.let { settings ->
            settings.showPlaylistQR?.let { qrEnabled ->
                if (_appPreferences.value.playlistAssignQrEnabled != qrEnabled) {
                    prefs.edit().putBoolean("playlist_assign_qr_enabled", qrEnabled).apply()
                    _appPreferences.value = _appPreferences.value.copy(playlistAssignQrEnabled = qrEnabled)
                }
            }
        }
    }

    fun updateCrashlyticsEnabled(enabled: Boolean) {
        if (_isCrashlyticsEnabled.value != enabled) {
            // commit writes synchronously, so the flag is on disk before this returns, unlike the
            // apply used by the other setters.
            prefs.edit().putBoolean("crashlytics_enabled", enabled).commit()
            _isCrashlyticsEnabled.value = enabled
        }
    }

    fun clearAllPreferences() {
        // Removes every key in this file, including the crash-reporting flag.
        prefs.edit().clear().apply()
        // Resets the flow to the AppPreferences constructor defaults instead of re-reading
        // storage.
        _appPreferences.value = AppPreferences()
        // false matches the default that getCurrentCrashlyticsEnabled reads from an empty file.
        _isCrashlyticsEnabled.value = false
    }
}
