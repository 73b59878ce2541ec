/*
 * Manages a separate watchdog app. It installs that app's APK from this app's assets, starts and
 * stops it with explicit broadcasts, and checks overlay permission. One instance per process comes
 * from `getInstance`. `registerInstallLauncher` must run on an activity before
 * `installWatchdogApp`, because the install is launched through that launcher. When the installer
 * returns, a delayed check starts the watchdog only if its package is now present.
 */
package com.evridor.apps.digitalsignage.util

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

class WatchdogManager private constructor(
    private val applicationContext: Context
) {

    /**
     * Uninitialized until `registerInstallLauncher` runs, so installing before that throws.
     */
    private lateinit var installLauncher: ActivityResultLauncher<Intent>
    /**
     * Records only the last broadcast sent, not whether the watchdog actually responded.
     */
    private var watchdogRunning = false
    
    /**
     * AndroidX requires this registration before the activity reaches STARTED. The result code is
     * ignored, and success is judged by whether the package exists once the delay passes.
     */
    fun registerInstallLauncher(activity: ComponentActivity) {
        installLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Check after 30 seconds if installation succeeded
            Handler(Looper.getMainLooper()).postDelayed({
                if (isInstalled()) {
                    startWatchdog()
                } else {
                    Log.e(TAG, "APK installation failed or was canceled")

                }
            }, INSTALL_CHECK_DELAY_MS.toLong())
        }
    }

    companion object {
        private const val TAG = "ShoWatchdogLogs"

        /**
         * In milliseconds, converted to Long for `postDelayed`, giving 30 seconds.
         */
        private const val INSTALL_CHECK_DELAY_MS = 30000
        private const val SERVICE_APK_NAME = "sho_watchdog.apk"

        const val ACTION_WATCHDOG_SERVICE =
            "com.evridor.apps.digitalsignage.watchdog.ACTION_WATCHDOG_SERVICE"
        
        const val ACTION_WATCHDOG_STOP =
            "com.evridor.apps.digitalsignage.watchdog.ACTION_WATCHDOG_STOP"
        
        const val WATCHDOG_RECEIVER_NAME =
            "com.evridor.apps.digitalsignage.watchdog.WatchdogReceiver"

        /**
         * Volatile makes the instance written under the lock visible to threads on the unlocked
         * first read.
         */
        @Volatile
        private var instance: WatchdogManager? = null

        fun getInstance(application: Application): WatchdogManager {
            return instance ?: synchronized(this) {
                // Keeps only the application context, so no activity is held by the singleton.
                instance ?: WatchdogManager(application.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    fun isInstalled(): Boolean {
        val pm = applicationContext.packageManager
        return try {
            // Throws NameNotFoundException when the package is absent, which becomes false.
            pm.getPackageInfo("com.evridor.apps.digitalsignage.watchdog", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isRunning():Boolean {
        return watchdogRunning
    }

    fun hasOverlayPermission(): Boolean {
        return Settings.canDrawOverlays(applicationContext)
    }

    // Note we need to pass activity context because application context can not start activities
    fun requestOverlayPermission(activityContext: Context) {
        // Does nothing when permission is already granted; otherwise opens the overlay settings
        // for this app's package.
        if (!hasOverlayPermission()) {
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${applicationContext.packageName}")
                )
                ContextCompat.startActivity(activityContext, intent, null)
            } catch (e: Exception) {
                Log.e(TAG, "Error launching overlay permission settings", e)
                Toast.makeText(activityContext, "Unable to open overlay permission settings", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    fun startWatchdog(){
        // The explicit component and package make this a targeted broadcast, which a
        // manifest-declared receiver still gets on Android 8 and later.
        val intent = Intent().apply {
            action = ACTION_WATCHDOG_SERVICE
            component = ComponentName(
                "com.evridor.apps.digitalsignage.watchdog",
                WATCHDOG_RECEIVER_NAME
            )
            setPackage("com.evridor.apps.digitalsignage.watchdog")
        }
        applicationContext.sendBroadcast(intent)

        Log.i(TAG, "Sent broadcast to start Watchdog")
        // Set immediately after sending, without any reply from the watchdog.
        watchdogRunning = true
    }

    fun stopWatchdog(){
        val intent = Intent().apply {
            action = ACTION_WATCHDOG_STOP
            component = ComponentName(
                "com.evridor.apps.digitalsignage.watchdog",
                WATCHDOG_RECEIVER_NAME
            )
            setPackage("com.evridor.apps.digitalsignage.watchdog")
        }
        applicationContext.sendBroadcast(intent)

        Log.i(TAG, "Sent broadcast to stop Watchdog")
        watchdogRunning = false

    }

    fun installWatchdogApp() {
        // Null means the asset copy failed, and the install is skipped.
        val apkFile = copyApkFromAssetsToCache()
        if (apkFile != null) {
            installApk(apkFile)
        }
    }

    private fun copyApkFromAssetsToCache(): File? {
        val cacheDir = applicationContext.cacheDir
        // Reuses the same cache path, so each call overwrites the previous copy.
        val apkFile = File(cacheDir, SERVICE_APK_NAME)
        try {
            val inputStream = applicationContext.assets.open(SERVICE_APK_NAME)
            val outputStream = apkFile.outputStream()
            inputStream.copyTo(outputStream)
            inputStream.close()
            outputStream.close()
            return apkFile
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    private fun installApk(apkFile: File) {
        // From Android N, file URIs passed to another app throw, so a FileProvider content URI
        // with this authority is used.
        val apkUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(applicationContext,  "com.evridor.apps.digitalsignage.provider", apkFile)
        } else {
            Uri.fromFile(apkFile)
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Lets the package installer read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The installer's result reaches the callback set in `registerInstallLauncher`.
        installLauncher.launch(intent)
    }
}
