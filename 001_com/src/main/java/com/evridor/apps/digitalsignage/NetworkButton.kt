/*
 * Builds a settings button that either checks for an app update or downloads the latest APK, and
 * shows spinner feedback while that work runs. UpdateButton chooses the label and a suspend action
 * from the update flag and the connection state observed on playlistVM, and reports outcomes with
 * Toasts. NetworkButton runs whatever action it is given in a coroutine tied to the composition,
 * and keeps itself disabled until that action finishes.
 */
package com.evridor.apps.digitalsignage

import android.content.pm.PackageInfo
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.util.ConnectionStatus
import kotlinx.coroutines.launch

@Composable
fun UpdateButton(
    updateAvailable: Boolean,
    packageInfo: PackageInfo,
    latestAppVersion: String,
    playlistVM: PlaylistVM,
    activity: ComponentActivity
) {
    // String resources are resolved here, during composition, because the suspend lambdas below
    // show Toasts outside composition, where stringResource cannot be called.
    val noUpdatesAvailableMsg = stringResource(R.string.no_updates_available)
    val noInternetMsg = stringResource(R.string.no_internet_for_updates)
    val verificationFailedMsg = stringResource(R.string.signature_verification_failed)

    val connection = playlistVM.connection.observeAsState()
    // A null value before the LiveData first emits counts as offline.
    val isOnline = connection.value == ConnectionStatus.CONNECTED

    val updateLabel = if (updateAvailable)
        stringResource(R.string.download_latest, latestAppVersion)
    else
        stringResource(R.string.check_updates)

    // Downloads the latest APK when an update is known, otherwise checks for one.
    val performAction = remember(updateAvailable, isOnline) {
        // The lambda is rebuilt only when updateAvailable or isOnline changes, so the isOnline it
        // captures stays current.
        if (updateAvailable) {
            suspend {
                val downloaded = playlistVM.downloadLatestApk()
                // A false result from downloadLatestApk is reported as a failed signature check.
                if (!downloaded) {
                    Toast.makeText(activity, verificationFailedMsg, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            suspend {
                if (!isOnline) {
                    Toast.makeText(activity, noInternetMsg, Toast.LENGTH_LONG).show()
                } else {
                    val resp = playlistVM.checkForUpdates()
                    val comparison = compareAppVersions(packageInfo.versionName, resp.latestVersion)
                    // A null comparison or any value below 1 shows the no-updates message, so only
                    // a result of 1 or more stays silent.
                    if (comparison == null || comparison < 1) {
                        Toast.makeText(activity, noUpdatesAvailableMsg, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    NetworkButton(
        text = updateLabel,
        networkCall = performAction
    )
}

// Button that runs the network call, disabled and showing a spinner while it is busy.
@Composable
fun NetworkButton(text: String, networkCall: suspend () -> Unit) {
    // The scope is cancelled when this button leaves composition, which also cancels a running
    // call.
    val coroutineScope = rememberCoroutineScope()
    Box(contentAlignment = Alignment.TopStart) {
        var busy by remember { mutableStateOf(false) }
        SettingsButton(
            text = text,
            enabled = !busy,
            onClick = {
                coroutineScope.launch {
                    // The finally block clears busy even when the call throws or is cancelled, so
                    // the button cannot stay disabled.
                    try {
                        busy = true
                        networkCall.invoke()
                    } finally {
                        busy = false
                    }
                }
            }
        )
        // The 20dp spinner is drawn over the button's right end.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(end = 10.dp)
                    .width(20.dp)
                    .height(20.dp)
                    .align(Alignment.CenterEnd)
            )
        }
    }
}
