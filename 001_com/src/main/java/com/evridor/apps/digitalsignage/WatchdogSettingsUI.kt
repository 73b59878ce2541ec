/*
 * Builds a collapsible watchdog settings section from the state that WatchdogManager reports. The
 * installed and running flags are read once into remembered Compose state, and the click handlers
 * get the running state so they can flip the start/stop button. The permission warning, the
 * start/stop button and the install/update button are each shown or hidden based on that state.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.util.WatchdogManager

// Watchdog settings section: shows the watchdog's install and run state and the matching buttons.
@Composable
fun WatchdogSettingsUI(watchdogManager: WatchdogManager) {
    // remember without keys keeps the first isInstalled() result across recompositions, and
    // nothing in this composable writes it again.
    var isWatchdogInstalled by remember { mutableStateOf(watchdogManager.isInstalled()) }
    // Kept as a MutableState object rather than a delegated var so it can be handed to the click
    // handlers, which can update it and trigger recomposition.
    val isWatchdogRunning = remember { mutableStateOf(watchdogManager.isRunning()) }
    // The menu starts collapsed, and each click on the header toggles it.
    val isExpanded = remember { mutableStateOf(false) }
    ExpandableMenu(R.string.watchdog_settings, expanded = isExpanded.value, onClick = { isExpanded.value = !isExpanded.value }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Unlike the flags above, this check runs on every recomposition, so the red warning
            // follows the current permission state.
            if (!watchdogManager.hasOverlayPermission()){
                Text(
                    text = stringResource(R.string.watchdog_permission),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 48.dp, top = 15.dp, bottom = 10.dp),
                    color = Color.Red
                )
            }

            // The start/stop button appears only when the watchdog is installed.
            if (isWatchdogInstalled) {
                if (isWatchdogRunning.value) {
                    // Reads the state back instead of assuming the stop succeeded, so the button
                    // label follows the watchdog's actual state.
                    SettingsButton(
                        Modifier.padding(start = 30.dp),
                        stringResource(R.string.watchdog_running),
                        onClick = WatchdogStopClicked(watchdogManager, isWatchdogRunning)
                    )
                } else {
                    // Same as for stop: the label shows whatever isRunning() reports after the
                    // start.
                    SettingsButton(
                        Modifier.padding(start = 30.dp),
                        stringResource(R.string.watchdog_not_running),
                        onClick = WatchdogStartClicked(watchdogManager, isWatchdogRunning)
                    )
                }
            }

            // For example, when isWatchdogInstalled is false the button reads install_watchdog,
            // and when it is true it reads update_watchdog.
            val updateInstallText =
                when {
                    isWatchdogInstalled -> {
                        stringResource(R.string.update_watchdog)
                    }

                    else -> {
                        stringResource(R.string.install_watchdog)
                    }
                }
            // This button is shown whether or not the overlay permission is granted.
            SettingsButton(
                Modifier.padding(start = 30.dp),
                updateInstallText,
                onClick = WatchdogInstallClicked(watchdogManager)
            )

        }

    }
}
