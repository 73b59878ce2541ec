/*
 * Runs the full-screen signage activity. On creation it sets up the watchdog helper, starts a
 * repeating heartbeat broadcast and keeps the screen on. It then builds a Compose tree that picks
 * one screen from PlaylistVM state: settings first, then alert, then the registration status, with
 * the USB slideshow or the welcome/QR screen as fallbacks for an unregistered device. The back
 * button flips the same view model's settingsScreenVisible flag. System bars are hidden at launch
 * and each time the window regains focus, and the LED is switched off on pause.
 */
package com.evridor.apps.digitalsignage

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evridor.apps.digitalsignage.data.RegStatus
import com.evridor.apps.digitalsignage.ui.theme.DigitalSignageTheme
import com.evridor.apps.digitalsignage.ui.theme.Grey3
import com.evridor.apps.digitalsignage.util.ConnectionStatus
import com.evridor.apps.digitalsignage.util.LedController
import com.evridor.apps.digitalsignage.util.WatchdogManager
import com.evridor.apps.digitalsignage.util.addCustomDataToCrashlytics
import com.evridor.apps.digitalsignage.util.encodeAsBitmap

class MainActivity : ComponentActivity() {
    /**
     * Bound to the main looper, so the heartbeat runs on the UI thread; the same instance posts
     * the runnable and later removes it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before the heartbeat is first posted; the runnable would throw if it
     * ran before that.
     */
    private lateinit var watchdogManager: WatchdogManager

    /**
     * Reposts itself every HEARTBEAT_INTERVAL_MS (5 s) even when no watchdog is installed. If the
     * watchdog is installed later, it starts getting heartbeats within one interval with no
     * restart. The loop ends only when onDestroy removes it.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (watchdogManager.isInstalled()) {
                sendHeartbeat()
            }
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        watchdogManager = WatchdogManager.getInstance(application)
        // Overlay permission and the install launcher are set up on every creation, before the
        // watchdog state is checked.
        watchdogManager.requestOverlayPermission(this)
        watchdogManager.registerInstallLauncher(this)
        // The watchdog is started only when it is already installed at creation time.
        if (watchdogManager.isInstalled()) {
            watchdogManager.startWatchdog()
        }
        // Queues the first run at once; from then on the runnable reschedules itself.
        handler.post(heartbeatRunnable)

        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The same private preferences file is handed to SettingsScreen.
        val sharedPreff = getSharedPreferences("com.evridor.apps.digitalsignage", Context.MODE_PRIVATE)

        // ANDROID_ID serves as the device key, both in crash reports and on the settings screen.
        val deviceKey = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        addCustomDataToCrashlytics("deviceKey", deviceKey)

        // If the app's own package cannot be found, an empty PackageInfo is used so the settings
        // screen still renders with default fields.
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            PackageInfo()
        }
        setContent {
            DigitalSignageTheme {
                // A surface container using the Grey3 color
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Grey3
                ) {
                    // Scoped to this activity's ViewModelStore; the back callback later fetches
                    // this same stored instance.
                    val vm = viewModel<PlaylistVM>(factory = PlaylistVM.factory)

                    // Screens are mutually exclusive in this order: settings overrides alert, and
                    // alert overrides everything based on registration.
                    if (vm.settingsScreenVisible) {
                        SettingsScreen(
                            prefs = sharedPreff,
                            deviceKey = deviceKey,
                            packageInfo = packageInfo,
                            latestAppVersion = vm.latestVersion.collectAsState().value,
                            playlistVM = vm,
                            deviceName = vm.deviceName,
                        )
                    } else if (vm.alertScreenVisible) {
                        //Handling alert screen
                        AlertScreen(alertData = vm.alertScreenData)
                    } else {
                        // For PENDING, the device id goes into the registration link. Every other
                        // status encodes the base address. Only the welcome screen uses this
                        // value.
                        val qrCodeStr = when(val status = vm.regStatus) {
                            is RegStatus.PENDING -> {
                                "https://signage.example/devicemanagement/devices/add/${status.deviceId}"
                            }
                            else -> {
                                "https://signage.example"
                            }
                        }
                        // VERIFYING shows a text line and REGISTERED plays the web slides. Any
                        // other status falls through to the USB or welcome handling.
                        when (val status = vm.regStatus) {
                            is RegStatus.VERIFYING -> {
                                Text(stringResource(R.string.verifying),
                                    style = MaterialTheme.typography.body1)
                            }
                            is RegStatus.REGISTERED -> {
                                WebViewSlides(playlistVM = vm)
                            }
                            else -> {
                                // The device is not registered but is in USB slideshow mode.
                                if(vm.slideshowMode == SlideshowMode.USB) {
                                    //************** handle USB slides here **************************
                                    val processingDone = vm.usbHelper.usbState.processingDone.collectAsState().value
                                    // The "USB connected" label shows only while a drive is
                                    // attached and processing is not yet done. The storage UI is
                                    // added once media is mounted.
                                    if(vm.usbHelper.usbState.usbConnected.collectAsState().value &&
                                        !processingDone) {
                                        Box(modifier = Modifier,
                                            contentAlignment = Alignment.TopStart ) {
                                            Text(
                                                text = stringResource(R.string.usb_connected),
                                                color = Color.White,
                                                modifier = Modifier.align(Alignment.BottomCenter)
                                            )
                                        }
                                        if (vm.usbHelper.usbState.usbMediaMounted.collectAsState().value) {
                                            RemovableStorageUI(usbState = vm.usbHelper.usbState)
                                        }
                                    }
                                    // Slides play whenever the offline playlist has entries,
                                    // whatever the current USB processing state.
                                    if (vm.offlinePlaylist.isNotEmpty() ) {
                                        Slides(vm)
                                    }
                                }
                                else {
                                    //******** handle initial case when screen is not registered yet ****
                                    val connectionStatus = vm.connection.observeAsState().value
                                        ?: ConnectionStatus.UNKNOWN
                                    //********** if no removable storage displays QR code ******************
                                    if (!vm.usbHelper.usbState.usbConnected.collectAsState().value) {
                                        // Shown only when no USB drive is connected; otherwise the
                                        // storage UI takes its place.
                                        WelcomeScreen(
                                            regStatus = vm.regStatus,
                                            connectionStatus = connectionStatus,
                                            qrBitmap = qrCodeStr.encodeAsBitmap()
                                        )
                                    }
                                    //******** if removable storage is present display ui ************
                                    else {
                                        RemovableStorageUI(usbState = vm.usbHelper.usbState)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        //hide app bar at app launch
        hideSystemUI()
        // Back never finishes the activity; each press toggles the settings screen on or off.
        onBackPressedDispatcher.addCallback(onBackPressed = {
            // back toggles the settings screen
            ViewModelProvider(this@MainActivity).get(PlaylistVM::class.java).apply {
                settingsScreenVisible = !settingsScreenVisible
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // The LED is turned off each time the activity leaves the foreground.
        LedController.turnOff()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the heartbeat loop; without this, the handler would keep posting after the
        // activity is destroyed.
        handler.removeCallbacks(heartbeatRunnable)
    }

    private fun sendHeartbeat() {
        val intent = Intent()
        intent.action = ACTION_HEARTBEAT
        // The explicit package limits delivery to the watchdog app.
        intent.setPackage("com.evridor.apps.digitalsignage.watchdog")
        applicationContext.sendBroadcast(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars revealed by a swipe or another window are hidden again when focus returns.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // A swipe reveals the bars only transiently, after which they hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    companion object {
        const val ACTION_HEARTBEAT = "com.evridor.apps.digitalsignage.ACTION_HEARTBEAT"
        /**
         * 5 seconds between heartbeats.
         */
        private const val HEARTBEAT_INTERVAL_MS = 5L * 1000
    }
}
