/*
 * Device status where unknown values default to -1 or empty, and sdkVersion defaults to the
 * running Android API level.
 */
package com.evridor.apps.digitalsignage

import android.os.Build

data class DeviceData(
    val batteryLevel: Int = -1,
    val activePlaylist: String = "",
    val appVersion: String = "4.4.0",
    val sdkVersion: Number = Build.VERSION.SDK_INT,
    val deviceOrientation: String = "",
)
