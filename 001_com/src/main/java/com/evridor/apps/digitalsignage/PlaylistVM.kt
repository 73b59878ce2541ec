/*
 * Drives the signage display state for Compose. On creation it asks the license repository for the
 * device's registration and then does one of three things: polls the server for payloads, plays
 * local USB media, or registers the device while watching USB media. A server payload either shows
 * an alert with audio or downloads a web playlist, whose index.html is exposed as webviewPath and
 * webviewContents. USB media become a slide list that a timer coroutine plays by alternating two
 * index slots. The registration, USB-watching and slide-timer coroutines are each held in a Job
 * field, cancelled before being replaced and when the view model is cleared.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evridor.apps.digitalsignage.data.AppContainer
import com.evridor.apps.digitalsignage.data.AppPreferences
import com.evridor.apps.digitalsignage.data.RegStatus
import com.evridor.apps.digitalsignage.data.SettingsManager
import com.evridor.apps.digitalsignage.util.AlertAudioManager
import com.evridor.apps.digitalsignage.util.ConnectionStatus
import com.evridor.apps.digitalsignage.util.USBHelper
import com.evridor.apps.digitalsignage.util.WebAppInterface
import com.evridor.apps.digitalsignage.util.fetchDurationFromMediaFile
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PlaylistVM(
    internal val appContainer: AppContainer
) : ViewModel() {
    var licenseExpired by mutableStateOf(false)
        private set
    var webviewPath by mutableStateOf("")
        private set
    var webviewContents by mutableStateOf("")
        private set
    var offlinePlaylist by mutableStateOf(emptyList<SlideData>())
        internal set
    /**
     * firstIndex and secondIndex are two display slots. The slideshow loop refills whichever slot
     * is hidden with the slide after currentIndex, so the next slide is ready before its
     * transition starts.
     */
    var firstIndex by mutableIntStateOf(0)
        internal set
    var secondIndex by mutableIntStateOf(0)
        internal set
    var currentIndex by mutableIntStateOf(0)
        internal set
    var slideshowMode by mutableStateOf(SlideshowMode.UNKNOWN)
        internal set
    var payloadStatus by mutableStateOf(PayloadStatus.INIT)
        private set
    var settingsScreenVisible by mutableStateOf(false)
    var alertScreenVisible by mutableStateOf(false)
    var alertScreenData by mutableStateOf(AlertOrPlaylistResp.Alert())
    val settingsManager: SettingsManager = appContainer.settingsManager
    val appPreferences: StateFlow<AppPreferences> = settingsManager.appPreferences
    /**
     * Each read builds the transition from the current slideAnim preference, so a preference
     * change applies to the next slide without recreating the view model. Unknown values fall back
     * to a horizontal slide in from the right.
     */
    var enterTransition: EnterTransition = slideInHorizontally(
        tween(SlideConstants.ANIM_DURATION)
    ) { it }
        get() {
            return when (appPreferences.value.slideAnim) {
                SlideAnimTypes.ZOOM.value -> scaleIn(tween(SlideConstants.ANIM_DURATION), 0f)
                SlideAnimTypes.FADE.value -> fadeIn(tween(SlideConstants.ANIM_DURATION))
                else -> slideInHorizontally(tween(SlideConstants.ANIM_DURATION)) { it }
            }
        }
        private set
    /**
     * Mirrors enterTransition: outgoing slides shrink to nothing, fade, or move out to the left,
     * the edge opposite the incoming slide.
     */
    var exitTransition: ExitTransition = slideOutHorizontally(
        tween(SlideConstants.ANIM_DURATION)
    ) { -it }
        get() {
            return when (appPreferences.value.slideAnim) {
                SlideAnimTypes.ZOOM.value -> scaleOut(tween(SlideConstants.ANIM_DURATION), 0f)
                SlideAnimTypes.FADE.value -> fadeOut(tween(SlideConstants.ANIM_DURATION))
                else -> slideOutHorizontally(tween(SlideConstants.ANIM_DURATION)) { -it }
            }
        }
        private set
    var regStatus by mutableStateOf<RegStatus>(RegStatus.VERIFYING)
        internal set
    val connection: LiveData<ConnectionStatus> = appContainer.connectionChecker.status
    val usbHelper: USBHelper = appContainer.usbHelper
    val latestVersion: MutableStateFlow<String>
        get() = appContainer.updateRepo.latestVersion
    val webAppInterface: WebAppInterface
        get() = appContainer.webAppInterface
    /**
     * Read again from the webview repository on every access.
     */
    val deviceName: String
        get() = appContainer.webviewRepo.getDeviceName()
    val deviceKey: String
        get() = appContainer.deviceKey
    private var mediaChangeJob: Job? = null
    private var registerJob: Job? = null
    private var sliderJob: Job? = null
    /**
     * Milliseconds left until the next payload refresh. fetchPayloadInfoAtInterval counts it down
     * once a second, and reset restores it.
     */
    var timeTillPlaylistUpdate by mutableLongStateOf(SlideConstants.PLAYLIST_REFRESH_INTERVAL)
    /**
     * Bumped by WebviewReloadAction when the web interface asks for a reload; only the change of
     * value matters, not the number itself.
     */
    var webviewReloadTrigger: Int by mutableIntStateOf(0)
        internal set
    internal var mainJob: Job? = null
    /**
     * Attached by factory after construction, so it is still null while init runs. Every use goes
     * through ?. and does nothing without it.
     */
    internal var alertAudioManager: AlertAudioManager? = null

    init {
        webAppInterface.onReloadNeeded = WebviewReloadAction(this)
        // USB media are listed once, before the coroutine, only to choose the start mode; later
        // changes arrive through watchForMediaChange.
        val localMediaFiles = usbHelper.getLocalMediaFiles()
        mainJob = viewModelScope.launch {
            // A registered device starts the payload and licence loops as children of mainJob. An
            // unregistered device with USB media plays them offline without registering. Any other
            // status starts registration and also plays USB media if some appear.
            regStatus = appContainer.licenseRepo.registrationStatus(deviceKey)
            when {
                regStatus == RegStatus.REGISTERED -> {
                    launch { fetchPayloadInfoAtInterval() }
                    launch { checkLicenseExpiryAtInterval() }
                }

                regStatus == RegStatus.UNREGISTERED && localMediaFiles.isNotEmpty() -> {
                    slideshowMode = SlideshowMode.USB
                    usbHelper.mSlideshowMode = SlideshowMode.USB
                    watchForMediaChange()
                }

                else -> {
                    registerDevice()
                    watchForMediaChange()
                }
            }
        }
    }

    private fun watchForMediaChange() {
        // Cancelling the previous collector keeps a single subscriber, so calls from both init and
        // unregister don't restart the slideshow twice for one change.
        mediaChangeJob?.cancel()
        mediaChangeJob =
            viewModelScope.launch {
                usbHelper.usbState.mediaFiles
                    .collect { files ->
                        if (files.isNotEmpty()) {
                            offlinePlaylist = slideDataFromFiles(files)
                            slideshowMode = SlideshowMode.USB
                            usbHelper.mSlideshowMode = SlideshowMode.USB
                            startSlideshow(offlinePlaylist)
                        } else {
                            stopSlideshow()
                        }
                    }
            }
    }

    private fun registerDevice() {
        registerJob?.cancel()
        registerJob =
            viewModelScope.launch {
                // Each status emitted by the register flow is published. On REGISTERED the polling
                // loops start as children of registerJob, and mainJob is cancelled, so only this
                // job's loops keep running.
                if (regStatus != RegStatus.REGISTERED) {
                    appContainer.licenseRepo.register(deviceKey).collect { status ->
                        regStatus = status
                        if (status == RegStatus.REGISTERED) {
                            mainJob?.cancel()
                            launch { fetchPayloadInfoAtInterval() }
                            launch { checkLicenseExpiryAtInterval() }
                        }
                    }
                }
            }
    }

    override fun onCleared() {
        // reset(false) clears the in-memory payload state but leaves the repository's active
        // playlist alone, unlike the reset() calls made on lost registration or an empty playlist
        // uuid.
        super.onCleared()
        sliderJob?.cancel()
        mainJob?.cancel()
        registerJob?.cancel()
        mediaChangeJob?.cancel()
        alertAudioManager?.release()
        alertAudioManager = null
        reset(false)
    }

    /**
     * Returns the webview to its empty INIT state and the countdown to a full interval. By default
     * it also clears the active playlist stored in the webview repository.
     */
    private fun reset(inClearActivePlaylist: Boolean = true) {
        webviewContents = ""
        webviewPath = ""
        payloadStatus = PayloadStatus.INIT
        timeTillPlaylistUpdate = SlideConstants.PLAYLIST_REFRESH_INTERVAL
        if (inClearActivePlaylist) {
            appContainer.webviewRepo.clearActivePlaylist()
        }
    }

    internal suspend fun fetchPayloadInfoAtInterval() {
        // Fetches once at once, then ticks every second. Example: after 5 ticks elapsedTime is
        // 5000 and the countdown shows the interval minus 5000. When elapsedTime reaches the
        // interval, registration is rechecked. If registration is lost, this restarts
        // registration, resets the payload and ends the loop; otherwise it fetches the payload and
        // restarts the count at zero.
        var elapsedTime = 0
        fetchPayloadInfo()
        while (coroutineContext.isActive) {
            delay(1000)
            elapsedTime += 1000
            timeTillPlaylistUpdate = SlideConstants.PLAYLIST_REFRESH_INTERVAL - elapsedTime
            // The modulo test matches only exact multiples, and elapsedTime grows in 1000 ms
            // steps, so the interval must be a whole number of seconds for a refresh to fire.
            if ((elapsedTime.toLong() % SlideConstants.PLAYLIST_REFRESH_INTERVAL == 0L) && coroutineContext.isActive) {
                regStatus = appContainer.licenseRepo.registrationStatus(deviceKey)
                if (regStatus != RegStatus.REGISTERED) {
                    registerDevice()
                    reset()
                    break
                }
                fetchPayloadInfo()
                elapsedTime = 0
            }
        }
    }

    internal suspend fun checkLicenseExpiryAtInterval() {
        while (coroutineContext.isActive) {
            // Checked at once, then every 3600000 ms (one hour), until the coroutine is cancelled.
            licenseExpired = appContainer.licenseRepo.checkLicenseExpiry(deviceKey)
            delay(3600000L)
        }
    }

    private suspend fun fetchPayloadInfo() {
        // Each request reports the device's battery level, current active playlist and
        // orientation.
        val deviceData = DeviceData(
            batteryLevel = appContainer.getBatteryLevel(),
            activePlaylist = appContainer.webviewRepo.getActivePlaylist(),
            deviceOrientation = appContainer.deviceOrientation
        )
        val changedPayload =
            appContainer.webviewRepo.fetchLatestPayloadInfo(deviceKey, deviceData)
        // A null result means nothing changed; only the fallback at the end runs.
        if (changedPayload != null) {
            when (changedPayload) {
                is AlertOrPlaylistResp.Playlist -> {
                    // A playlist response ends any alert: the alert screen is hidden, its data is
                    // replaced by an empty Alert, and its audio is stopped and cleared.
                    alertScreenVisible = false
                    alertScreenData = AlertOrPlaylistResp.Alert()
                    alertAudioManager?.stopAudio()
                    alertAudioManager?.clearState()
                    changedPayload.settings?.let { map ->
                        settingsManager.updateDeviceSettingsFromAPI(map)
                    }
                    // An empty uuid means no playlist is assigned. The webview is emptied, the
                    // stored active playlist is cleared, and the return skips the fallback so the
                    // old index.html is not shown again.
                    if (changedPayload.uuid.isEmpty()) {
                        reset()
                        return
                    }
                    // Only an outdated playlist is downloaded. A current one falls through to the
                    // fallback below, which reloads the existing index.html if nothing is shown.
                    if (appContainer.webviewRepo.isPlaylistOutdated(changedPayload)) {
                        webviewPath = ""
                        webviewContents = ""
                        payloadStatus = PayloadStatus.DOWNLOADING
                        // The download runs on the main dispatcher and finishes before the checks
                        // below read the payload directory.
                        withContext(Dispatchers.Main) {
                            appContainer.webviewRepo.downloadWebviewPayload(changedPayload)
                        }
                        // E-ink payloads finish here, with webviewPath and webviewContents left
                        // empty and the slideshow mode unchanged.
                        if (changedPayload.eInkDisplay) {
                            payloadStatus = PayloadStatus.DONE
                            return
                        }
                        val indexFile =
                            File(appContainer.webviewRepo.getWebviewPayloadDir(), "index.html")
                        // If index.html is missing after the download, the status returns to INIT
                        // and the webview stays empty until a later fetch.
                        if (indexFile.exists()) {
                            payloadStatus = PayloadStatus.DONE
                            slideshowMode = SlideshowMode.CLOUD
                            usbHelper.mSlideshowMode = SlideshowMode.CLOUD
                            webviewPath = "file://" + indexFile.absolutePath
                            webviewContents = indexFile.readText()
                        } else payloadStatus = PayloadStatus.INIT
                        return
                    }
                }

                is AlertOrPlaylistResp.Alert -> {
                    // An alert overlays the current content: the webview state is kept, and the
                    // fallback below still runs.
                    alertScreenVisible = true
                    alertScreenData = changedPayload
                    alertAudioManager?.playAudio(
                        changedPayload.audioUrl,
                        changedPayload.audioRepeat
                    )
                }
            }
        }
        // When nothing is loaded, e.g. after a restart, an index.html already on disk is shown in
        // CLOUD mode without a new download.
        if (webviewPath.isEmpty() && webviewContents.isEmpty()) {
            val indexFile = File(appContainer.webviewRepo.getWebviewPayloadDir(), "index.html")
            if (indexFile.exists()) {
                slideshowMode = SlideshowMode.CLOUD
                usbHelper.mSlideshowMode = SlideshowMode.CLOUD
                webviewPath = "file://" + indexFile.absolutePath
                webviewContents = indexFile.readText()
            }
        }
    }

    suspend fun checkForUpdates(): CheckUpdatesResp = appContainer.updateRepo.checkForUpdates()
    suspend fun downloadLatestApk(): Boolean = appContainer.updateRepo.downloadInstallLatestApk()
    suspend fun unregister() {
        // Whatever the server answers, the device drops to UNREGISTERED, leaves cloud mode, closes
        // any alert and its audio, and resumes watching USB media.
        val result = appContainer.licenseRepo.unregister(deviceKey)
        if (result) {
            regStatus = RegStatus.UNREGISTERED
        }
        regStatus = RegStatus.UNREGISTERED
        slideshowMode = SlideshowMode.UNKNOWN
        usbHelper.mSlideshowMode = SlideshowMode.UNKNOWN
        alertScreenVisible = false
        alertAudioManager?.stopAudio()
        alertAudioManager?.clearState()
        watchForMediaChange()
    }

    internal fun slideDataFromFiles(files: Array<File>): List<SlideData> {
        // Files keep their order. The current slideDurationMS preference is passed with each file
        // to fetchDurationFromMediaFile, and the slide loop also uses that preference when a
        // duration is null.
        return files.map { file ->
            SlideData(
                file,
                fetchDurationFromMediaFile(file, appPreferences.value.slideDurationMS)
            )
        }
    }

    companion object {
        val factory: ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // The application taken from the creation extras must be a DSApplication;
                    // otherwise the cast throws.
                    val application =
                        this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as DSApplication
                    PlaylistVM(application.appContainer).apply {
                        alertAudioManager = AlertAudioManager(application)
                    }
                }
            }
    }

    /**
     * Chooses which display slot the slideshow loop refills next; it flips on every slide change.
     */
    internal var switchFirst = true
    internal fun startSlideshow(media: List<SlideData>) {
        // The timer of an earlier playlist stops, whatever the size of the new one.
        sliderJob?.cancel()
        if (media.isNotEmpty()) {
            // Index setup runs in a coroutine. With one slide, both slots show index 0 ((0 + 1) %
            // 1 = 0) and no timer starts.
            viewModelScope.launch {
                currentIndex = 0
                firstIndex = currentIndex
                secondIndex = (currentIndex + 1) % media.size
                switchFirst = true
                // Example with 3 slides: the slots start at 0 and 1. After slide 0's duration,
                // currentIndex becomes 1, and after the animation delay firstIndex, now hidden, is
                // set to 2. At the next change currentIndex becomes 2 and secondIndex is set to 0,
                // so the visible slot is never rewritten.
                if (media.size > 1) sliderJob =
                    viewModelScope.launch {
                        while (isActive) {
                            val slideDuration =
                                if (media[currentIndex].duration != null) {
                                    media[currentIndex].duration!!
                                } else {
                                    appPreferences.value.slideDurationMS
                                }
                            delay(slideDuration)
                            currentIndex = (currentIndex + 1) % media.size
                            // Waiting out the transition keeps the outgoing slot's slide unchanged
                            // while it animates away.
                            delay(SlideConstants.ANIM_DURATION.toLong())
                            if (switchFirst) {
                                firstIndex = (currentIndex + 1) % media.size
                                switchFirst = false
                            } else {
                                secondIndex = (currentIndex + 1) % media.size
                                switchFirst = true
                            }
                        }
                    }
            }
        }
    }

    internal fun stopSlideshow() {
        // Unlike startSlideshow, this also empties offlinePlaylist and sets all three indices to
        // zero.
        sliderJob?.cancel()
        offlinePlaylist = emptyList()
        currentIndex = 0
        firstIndex = 0
        secondIndex = 0
    }
}
