/*
 * Declares the shared repositories, helpers and device values that an implementing container
 * exposes, so callers reach them through one interface instead of building each one themselves.
 */
package com.evridor.apps.digitalsignage.data

import com.evridor.apps.digitalsignage.util.ConnectionChecker
import com.evridor.apps.digitalsignage.util.USBHelper
import com.evridor.apps.digitalsignage.util.WebAppInterface

interface AppContainer {
    val settingsManager: SettingsManager
    val deviceSettingsRepo: IDeviceSettingsRepo
    val licenseRepo: ILicenseRepo
    val updateRepo: UpdateRepo
    val webviewRepo: IWebviewRepo
    val webAppInterface: WebAppInterface
    val usbHelper: USBHelper
    val deviceKey: String
    val deviceOrientation: String
    /**
     * Declared as a function, so each call may return a current reading rather than a fixed value.
     */
    fun getBatteryLevel(): Int
    val connectionChecker: ConnectionChecker
}
