package com.evridor.apps.digitalsignage.data

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.evridor.apps.digitalsignage.CheckUpdatesResp
import com.evridor.apps.digitalsignage.DSAPI
import com.evridor.apps.digitalsignage.util.ConnectionChecker
import com.evridor.apps.digitalsignage.util.HashUtils
import com.evridor.apps.digitalsignage.util.downloadFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

class UpdateRepo(
    private val context: Context,
    private val api: DSAPI,
    private val connectionChecker: ConnectionChecker,
    private val filesDir: File
) : IUpdateRepo {

    /** A state flow of the latest version as advertised by the update server. */
    var latestVersion = MutableStateFlow("")

    /** The URL to the latest APK file. */
    private var latestApkUrl =  ""

    /** The signature of latest APK file. */
    private var latestApkSignature =  ""

    /**
     * Query the update server for the latest available APK.
     * @return CheckUpdatesResp (@see downloadInstallLatestApk)
     */
    override suspend fun checkForUpdates(): CheckUpdatesResp {
        val checkUpdatesResp = if (connectionChecker.isOnline()) withContext(Dispatchers.IO) {
            try {
                api.checkForUpdates()
            }
            catch(e: Exception) {
                /* Return default object on error */
                Log.e("DigitalSignage", "Exception when checking for app update: ${e.message}")
                CheckUpdatesResp()
            }
        } else {
            CheckUpdatesResp()
        }
        latestVersion.value = checkUpdatesResp.latestVersion
        latestApkUrl = checkUpdatesResp.apkUrl
        latestApkSignature = checkUpdatesResp.signature
        return checkUpdatesResp
    }

    /**
     * Download the latest version APK file and ask Android to install it.
     * @return true if downloaded and activated installation of the APK file successfully else false.
     */
    override suspend fun downloadInstallLatestApk(): Boolean {
        var apkFile: File? = null
        if (connectionChecker.isOnline() && latestApkUrl.isNotBlank())
            try {
                /* Download APK */
                val outputFile = File(filesDir, "app.apk")
                apkFile = outputFile
                withContext(Dispatchers.IO) {
                    downloadFile(latestApkUrl, outputFile)
                    /* Download done */
                }
                /* Now test the checksum */
                val digest = MessageDigest.getInstance("SHA-256")
                val calculatedSignature = HashUtils.getCheckSumFromFile(digest, outputFile)
                if (calculatedSignature != latestApkSignature) {
                    Log.e("DigitalSignage", "Update APK signature check failed!")
                    apkFile = null
                }
            } catch (e: Exception) {
                Log.e("DigitalSignage", "Exception while downloading latest apk: ${e.message}")
                apkFile = null
            }
            if (apkFile != null) {
                val latestApk: File = apkFile
                withContext(Dispatchers.IO) {
                    val fileUri = FileProvider.getUriForFile(
                        context,
                        "com.evridor.apps.digitalsignage.provider",
                        latestApk
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
                    context.startActivity(intent)
                    Log.w("DigitalSignage", "Started update activity")
                }
                /* Installation activity started, everything went well. */
                return true
            } else
                return false
    }
}
