package com.evridor.apps.digitalsignage

import android.app.Activity
import android.app.Application
import android.content.Intent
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
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.evridor.apps.digitalsignage.ui.theme.settingsPink1
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    prefs: SharedPreferences,
    deviceKey: String,
    packageInfo: PackageInfo,
    latestAppVersion: String,
    playlistVM: PlaylistVM,
    deviceName: String = ""
) {
    val settingsManager = playlistVM.settingsManager
    // Toggles write through settingsManager, and the new values come back through this flow to
    // recompose the screen.
    val appPreferences by settingsManager.appPreferences.collectAsState()
    val isCrashlyticsEnabled by settingsManager.isCrashlyticsEnabled.collectAsState()
    // This cast throws if the screen is hosted by anything other than a ComponentActivity, so the
    // screen must be set in one.
    val activity = LocalContext.current as ComponentActivity
    val context = LocalContext.current.applicationContext as Application
    val watchdog = com.evridor.apps.digitalsignage.util.WatchdogManager.getInstance(context)
    // A null result (versions that cannot be compared) counts as no update; only a positive result
    // enables the update button.
    var versionCompare = compareAppVersions(packageInfo.versionName, latestAppVersion)
    val updateAvailable = versionCompare != null && versionCompare > 0
    Surface(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
    ) {
        // Dialog flags use remember, not rememberSaveable, so an open dialog closes on a
        // configuration change.
        var showDialogResetConfig by remember {
            mutableStateOf(false)
        }
        var showDialogUnregister by remember {
            mutableStateOf(false)
        }
        var showDialogQuit by remember {
            mutableStateOf(false)
        }

        // This flag guards against a second unregister. It both disables the button and is checked
        // again in onClick.
        var unregisterInProgress by remember {
            mutableStateOf(false)
        }
        // This scope is cancelled when SettingsScreen leaves composition, so an unregister still
        // running at that point is cancelled too.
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
                    .background(settingsPink1)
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

            CloudIconVisibilityUI(appPreferences.cloudIconVisibility) { visible ->
                settingsManager.setCloudIconVisibility(visible)
            }

            PlaylistAssignQrToggleUI(appPreferences.playlistAssignQrEnabled) { enabled ->
                settingsManager.setPlaylistAssignQrEnabled(enabled)
            }

            SettingsButton(text = stringResource(id = R.string.reset)) {
                showDialogResetConfig = true
            }

            UpdateButton(updateAvailable, packageInfo, latestAppVersion, playlistVM, activity)

            // The unregister option is only offered while the device is registered.
            if (playlistVM.regStatus == com.evridor.apps.digitalsignage.data.RegStatus.REGISTERED) {
                SettingsButton(
                    text = stringResource(id = R.string.unregister),
                    enabled = !unregisterInProgress,
                    onClick = {
                        if (!unregisterInProgress) {
                            showDialogUnregister = true
                        }
                    }
                )
            }
            CrashlyticsToggleUI(isCrashlyticsEnabled) { enabled ->
                activity.lifecycleScope.launch {
                    settingsManager.setCrashlyticsEnabled(enabled)
                }
                // A restart is needed for the change to take effect
                showDialogQuit = true
            }

            WatchdogSettingsUI(watchdog)

            CacheClearSettingsUI(settingsManager, appPreferences)

            // The watchdog is told the stop is expected before finish(), so the exit is not
            // treated as a failure.
            SettingsButton(
                text = stringResource(id = R.string.quit),
                onClick = {
                    watchdog.markExpectedStop()
                    // Disable auto-restart so launcher stays in TV foreground
                    watchdog.setAppEnabled(false)
                    // Clear current activity from lifecycle so ActivityRelauncher
                    // won't try to restart it
                    com.evridor.apps.digitalsignage.util.ActivityRelauncher.getInstance(activity)
                        .clearActivity(activity)
                    activity.finish()
                    activity.setResult(Activity.RESULT_OK)
                }
            )
            // The weighted spacer takes the leftover height, pushing the device name, version and
            // update date to the bottom.
            Spacer(Modifier.weight(1f))
            // deviceName defaults to empty, and the line is left out in that case.
            if (deviceName.isNotEmpty()) {
                Text(
                    text = activity.getString(R.string.device_name, deviceName),
                    modifier = Modifier.padding(start = 20.dp),
                    color = Color.Black
                )
            }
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

        if (showDialogResetConfig) {
            AlertDialog(
                onDismissRequest = { showDialogResetConfig = false },
                confirmButton = {
                    TextButton(onClick = {
                        showDialogResetConfig = false
                        prefs.edit {
                            // This wipes every key in the passed prefs, not only the settings
                            // shown here. edit{} with default arguments applies asynchronously.
                            clear()
                        }
                    }) {
                        Text(
                            text = stringResource(id = R.string.confirm_button),
                        )
                    }
                },
                title = {
                    Text(text = stringResource(id = R.string.reset))
                },
                text = {
                    Text(text = stringResource(id = R.string.confirm_dialog))
                })
        }
        if (showDialogUnregister) {
            AlertDialog(
                onDismissRequest = { showDialogUnregister = false },
                confirmButton = {
                    TextButton(onClick = {
                        unregisterInProgress = true
                        showDialogUnregister = false
                        coroutineScope.launch {
                            playlistVM.unregister()
                            unregisterInProgress = false
                        }
                    }) {
                        Text(
                            text = stringResource(id = R.string.unregister)
                        )
                    }
                },
                title = {
                    Text(text = stringResource(id = R.string.unregister))
                },
                text = {
                    Text(text = stringResource(id = R.string.confirm_dialog))
                })
        }
        // The new MainActivity is started before the process is killed, because nothing after
        // killProcess runs. FLAG_ACTIVITY_NEW_TASK lets the relaunch stand apart from the dying
        // task.
        if (showDialogQuit) {
            AlertDialog(
                onDismissRequest = { showDialogQuit = false },
                confirmButton = {
                    TextButton(onClick = {
                        settingsManager.setCacheClearTime(0)
                        showDialogQuit = false
                        val intent = Intent(activity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(intent)
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }) {
                        Text(
                            text = stringResource(id = R.string.confirm_button)
                        )
                    }
                },
                title = {
                    Text(text = stringResource(id = R.string.confirm_dialog))
                },
                text = {
                    Text(text = stringResource(id = R.string.crashlytics_restart_message))
                })
        }
    }
}
