/*
 * Builds and holds the shared dependencies of a digital signage app. A single Retrofit client,
 * which parses AlertOrPlaylistResp with a custom Gson adapter, is created on first use and passed
 * to each repository and to the web interface. Those consumers are lazy too, so the network setup
 * waits until one of them is read. Preferences, connectivity and USB helpers, the device key,
 * orientation and a battery listener are set up at construction.
 */
package com.evridor.apps.digitalsignage.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.BatteryManager
import android.provider.Settings
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.google.gson.GsonBuilder
import com.evridor.apps.digitalsignage.AlertOrPlaylistResp
import com.evridor.apps.digitalsignage.DSAPI
import com.evridor.apps.digitalsignage.util.ConnectionChecker
import com.evridor.apps.digitalsignage.util.PayloadDeserializer
import com.evridor.apps.digitalsignage.util.USBHelper
import com.evridor.apps.digitalsignage.util.WebAppInterface

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DefaultAppContainer(private val context: Context) : AppContainer {
    // The signage.api.url system property points the app at another server, such as the stub
    // server of stubs/.
    private val baseUrl = System.getProperty("signage.api.url") ?: "https://api.signage.example"

    // Setup JSON deserializer to parse different types of responses
    private val gson = GsonBuilder()
        .registerTypeAdapter(AlertOrPlaylistResp::class.java, PayloadDeserializer())
        .create()

    // Retrofit service - initialized lazily
    private val api: DSAPI by lazy {
        // Built on the first read of a member that uses it, so a malformed signage.api.url fails
        // at that point rather than at construction.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(DSAPI::class.java)
    }

    // Get or create standard preferences
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "com.evridor.apps.digitalsignage", Context.MODE_PRIVATE
    )

    // Setup encrypted preferences
    private val encryptedPrefs: SharedPreferences = try {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "encrypted_prefs",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Any exception from key or file creation lands here, and licence data then goes to a
        // separate, unencrypted file that cannot see values already saved in encrypted_prefs.
        Log.e("SHO", "Failed to create encrypted preferences, using fallback", e)
        // Fallback to standard preferences if encryption fails
        context.getSharedPreferences("fallback_prefs", Context.MODE_PRIVATE)
    }

    // Core utilities
    override val connectionChecker = ConnectionChecker(context)
    override val usbHelper = USBHelper(context)

    // Device identification
    override val deviceKey: String = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    )

    // Device settings management - lazy initialized
    override val deviceSettingsRepo: IDeviceSettingsRepo by lazy {
        DeviceSettingsRepo(api, connectionChecker)
    }

    /**
     * The first access also creates deviceSettingsRepo and the Retrofit client, because both are
     * passed straight to getInstance.
     */
    override val settingsManager: SettingsManager by lazy {
        SettingsManager.getInstance(context, deviceSettingsRepo, deviceKey)
    }

    // Device properties
    override val deviceOrientation: String = getDeviceOrientation(context)
    /**
     * Declared before the init block, so its -1 initializer runs before the receiver is registered
     * and can write to it.
     */
    private var batteryLevelValue: Int = -1

    init {
        // Register battery receiver; level is -1 when no battery is present
        context.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null) {
                        // A missing EXTRA_PRESENT counts as absent. For example, present at level
                        // 73 stores 73, and absent stores -1 whatever the level.
                        val isPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                        batteryLevelValue = if (isPresent) {
                            intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        } else {
                            -1
                        }
                    }
                }
            },
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    /**
     * Returns -1 until the first battery broadcast is handled and whenever no battery is present.
     * The value is raw EXTRA_LEVEL, not divided by EXTRA_SCALE.
     */
    override fun getBatteryLevel(): Int = batteryLevelValue

    // Repository implementations - lazily initialized
    override val webviewRepo: IWebviewRepo by lazy {
        WebviewRepo(
            api = api,
            prefs = prefs,
            filesDir = context.filesDir,
            connectionChecker = connectionChecker
        )
    }

    override val licenseRepo: ILicenseRepo by lazy {
        // The only user of encryptedPrefs, so the fallback above affects only licence data.
        LicenseRepo(api, encryptedPrefs, connectionChecker)
    }

    override val updateRepo: UpdateRepo by lazy {
        UpdateRepo(
            context = context,
            api = api,
            connectionChecker = connectionChecker,
            filesDir = context.filesDir
        )
    }

    // Web interface - lazily initialized
    override val webAppInterface: WebAppInterface by lazy {
        WebAppInterface(api, deviceKey)
    }

    private fun getDeviceOrientation(context: Context): String {
        // Read once at construction, so deviceOrientation keeps the startup orientation after a
        // rotation. Square or undefined configurations map to Undefined.
        return when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> "Landscape"
            Configuration.ORIENTATION_PORTRAIT -> "Portrait"
            else -> "Undefined"
        }
    }
}
