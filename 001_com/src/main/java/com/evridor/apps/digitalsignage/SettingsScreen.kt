package com.evridor.apps.digitalsignage

import android.app.Application
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.AlertDialog
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evridor.apps.digitalsignage.data.RegStatus
import com.evridor.apps.digitalsignage.ui.theme.SettingsPink1
import com.evridor.apps.digitalsignage.util.WatchdogManager

@Composable
fun SettingsScreen(
    prefs: SharedPreferences,
    deviceKey: String,
    packageInfo: PackageInfo,
    latestAppVersion: String,
    playlistVM: PlaylistVM,
    deviceName: String = ""
) {
    // The settings manager comes from the view model, so this screen reads and writes the same
    // preference flows that the view model holds.
    val settingsManager = playlistVM.settingsManager
    // collectAsState recomposes the screen on each new emission; this one snapshot feeds the USB,
    // cloud icon, QR and cache sections, so they all render from the same preferences value.
    val appPreferences by settingsManager.appPreferences.collectAsState()
    val isCrashlyticsEnabled by settingsManager.isCrashlyticsEnabled.collectAsState()
    // The cast throws if the screen is not hosted in a ComponentActivity. The activity is passed
    // to the update, Crashlytics and quit actions and is used to format the footer strings.
    val activity = LocalContext.current as ComponentActivity
    // Taking the application context keeps the watchdog from being tied to this activity.
    val context = LocalContext.current.applicationContext as Application
    // The same watchdog instance goes to both the watchdog settings section and the quit action.
    val watchdog = WatchdogManager.getInstance(context)
    // If compareAppVersions returns null, no update is offered; only a result greater than zero
    // sets updateAvailable.
    val versionCompare = compareAppVersions(packageInfo.versionName, latestAppVersion)
    val updateAvailable = versionCompare != null && versionCompare > 0
    Surface(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
    ) {
        // Each dialog flag is held with remember, so it survives recomposition but resets to false
        // when the screen leaves composition.
        val showDialogResetConfig = remember {
            mutableStateOf(false)
        }
        val showDialogUnregister = remember {
            mutableStateOf(false)
        }
        val showDialogCrashlytics = remember {
            mutableStateOf(false)
        }

        // This flag guards against a second unregister: it disables the button until the
        // unregister finishes or is cancelled.
        val unregisterInProgress = remember {
            mutableStateOf(false)
        }
        // This scope is cancelled when the screen leaves composition, which also cancels any
        // unregister work launched from the dialog.
        val coroutineScope = rememberCoroutineScope()
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(id = R.string.settings_screen),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsPink1)
                    .padding(10.dp, 10.dp),
                color = Color.Black,
                fontSize = 20.sp,
            )

            USBSettingsUI(settingsManager, appPreferences)

            Text(
                text = stringResource(id = R.string.general_settings),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp, 10.dp),
                color = Color.Black
            )

            // Each toggle handler wraps settingsManager, so a toggle writes through the manager
            // and the new value comes back through appPreferences.
            CloudIconVisibilityUI(appPreferences.cloudIconVisibility, CloudIconToggleHandler(settingsManager))

            PlaylistAssignQrToggleUI(appPreferences.playlistAssignQrEnabled, QrEnabledToggleHandler(settingsManager))

            // This button only raises the reset flag; the reset itself runs from
            // ResetDialogContent, which is the only place prefs is used.
            SettingsButton(text = stringResource(id = R.string.reset), onClick = OpenResetDialogAction(showDialogResetConfig))

            UpdateButton(updateAvailable, packageInfo, latestAppVersion, playlistVM, activity)

            // The unregister button shows only while the view model reports REGISTERED.
            if (playlistVM.regStatus == RegStatus.REGISTERED) {
                // The button is disabled while unregisterInProgress is true, and its action
                // receives that flag along with the dialog flag.
                SettingsButton(
                    text = stringResource(id = R.string.unregister),
                    enabled = !unregisterInProgress.value,
                    onClick = OpenUnregisterDialogAction(unregisterInProgress, showDialogUnregister)
                )
            }
            // A restart is needed for the change to take effect
            CrashlyticsToggleUI(isCrashlyticsEnabled, CrashlyticsToggleHandler(settingsManager, activity, showDialogCrashlytics))

            WatchdogSettingsUI(watchdog)

            CacheClearSettingsUI(settingsManager, appPreferences)

            SettingsButton(
                text = stringResource(id = R.string.quit),
                onClick = ExitAppAction(watchdog, activity)
            )
            // The weighted spacer takes up all leftover height, which pushes the device, version
            // and update-time lines to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            // With the default empty deviceName, the device line is left out.
            if (deviceName.isNotEmpty()) {
                Text(
                    text = activity.getString(R.string.device_name, deviceName),
                    modifier = Modifier.padding(start = 20.dp),
                    color = Color.Black
                )
            }
            // activity.getString is used here because these strings take format arguments.
            Text(
                text = activity.getString(R.string.app_version, packageInfo.versionName),
                modifier = Modifier.padding(start = 20.dp),
                color = Color.Black
            )
            Text(
                text = activity.getString(
                    R.string.last_updated_on,
                    formatDate(packageInfo.lastUpdateTime)
                ),
                modifier = Modifier.padding(start = 20.dp),
                color = Color.Black
            )
        }

        // The dialogs are drawn after the Column inside the same Surface, and each one stays open
        // while its flag is true.
        if (showDialogResetConfig.value) {
            AlertDialog(
                onDismissRequest = CloseResetDialogAction(showDialogResetConfig),
                buttons = { ResetDialogContent(showDialogResetConfig, prefs) },
                title = {
                    Text(text = stringResource(id = R.string.reset_title))
                },
                text = {
                    Text(text = stringResource(id = R.string.reset_description))
                })
        }
        if (showDialogUnregister.value) {
            AlertDialog(
                onDismissRequest = CloseUnregisterDialogAction(showDialogUnregister),
                buttons = { UnregisterButtonsRow(unregisterInProgress, showDialogUnregister, coroutineScope, playlistVM)() },
                title = {
                    Text(text = stringResource(id = R.string.unregister_title))
                },
                text = {
                    Text(text = stringResource(id = R.string.unregister_description))
                })
        }
        // Turning reporting on asks first; OK stores it and restarts the app.
        if (showDialogCrashlytics.value) {
            AlertDialog(
                onDismissRequest = CrashlyticsDismissAction(showDialogCrashlytics),
                buttons = { CrashlyticsButtonsRow(showDialogCrashlytics, settingsManager, activity)() },
                title = {
                    Text(text = stringResource(id = R.string.crashlytics_title))
                },
                text = {
                    Text(text = stringResource(id = R.string.crashlytics_description))
                })
        }
    }
}
