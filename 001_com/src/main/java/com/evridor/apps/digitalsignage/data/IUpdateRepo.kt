/*
 * Suspending contract to check for updates and to download and install the latest APK.
 */
package com.evridor.apps.digitalsignage.data

import com.evridor.apps.digitalsignage.CheckUpdatesResp

interface IUpdateRepo {
    suspend fun checkForUpdates(): CheckUpdatesResp
    suspend fun downloadInstallLatestApk(): Boolean
}
