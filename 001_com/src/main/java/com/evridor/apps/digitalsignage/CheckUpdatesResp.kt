/*
 * Reply to an update check: latest version, APK URL and signature, all empty by default.
 */
package com.evridor.apps.digitalsignage

data class CheckUpdatesResp(
    val latestVersion: String = "",
    val apkUrl: String = "",
    val signature: String = ""
)
