/*
 * Builds two collapsible sections for a Compose settings screen, each with its open state held in
 * remembered local state that starts collapsed and resets when the composable leaves composition.
 * The USB section shows a heading and, when expanded, stacks four slide-setting panels that all
 * receive the same settings manager and preferences. The cache section offers three interval
 * choices, marks as selected the one whose value equals the stored preference, and hands its
 * expansion state to each choice's action.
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

import com.evridor.apps.digitalsignage.data.AppPreferences
import com.evridor.apps.digitalsignage.data.SettingsManager

/**
 * USB settings
 */
@Composable
fun USBSettingsUI(settingsManager: SettingsManager, appPreferences: AppPreferences) {
    // The heading is emitted next to the menu, not inside it, so it stays visible while the menu
    // is collapsed.
    Text( text= stringResource(R.string.usb_settings),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
        color = Color.Black)

    // The delegate lets the click lambda flip the value directly, with each click toggling between
    // open and closed.
    var slideSettingsExpanded by remember { mutableStateOf(false) }

    ExpandableMenu(nameStrRes = R.string.slide_settings,
        expanded = slideSettingsExpanded,
        onClick = { slideSettingsExpanded = !slideSettingsExpanded }) {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The four panels render top to bottom in this order inside the expanded menu.
            SlideAnimationUI(settingsManager, appPreferences)

            SlideContentUI(settingsManager, appPreferences)

            SlideDurationUI(settingsManager, appPreferences)

            SlidePlayerUI(settingsManager, appPreferences)
        }
    }
}

/**
 * Cache clear settings
 */
@Composable
fun CacheClearSettingsUI(settingsManager: SettingsManager, appPreferences: AppPreferences) {
    // Kept as a MutableState holder rather than a delegated variable, so the same object can be
    // passed to the interval actions below and changed by them.
    val cacheClearExpanded = remember { mutableStateOf(false) }

    ExpandableMenu(
        nameStrRes = R.string.cache_clear,
        expanded = cacheClearExpanded.value,
        onClick = { cacheClearExpanded.value = !cacheClearExpanded.value }
    ) {
        // If the stored interval equals none of the three enum values, no button appears selected.
        Column(
            modifier = Modifier.fillMaxWidth().padding(0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Choosing an interval stores it and collapses the menu
            SelectableSettingsButton(
                R.string.cache_high,
                appPreferences.cacheClearInterval == CacheClearInterval.HIGH.value,
                CacheClearHighAction(settingsManager, cacheClearExpanded)
            )

            SelectableSettingsButton(
                R.string.cache_medium,
                appPreferences.cacheClearInterval == CacheClearInterval.MEDIUM.value,
                CacheClearMediumAction(settingsManager, cacheClearExpanded)
            )

            SelectableSettingsButton(
                R.string.cache_low,
                appPreferences.cacheClearInterval == CacheClearInterval.LOW.value,
                CacheClearLowAction(settingsManager, cacheClearExpanded)
            )
        }
    }
}
