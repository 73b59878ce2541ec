/*
 * Two composables render expandable settings sections, one choosing the slide player type and one
 * editing the slide duration. Each keeps its own expanded flag in remembered state, and the menu
 * header click flips it. Which player button is highlighted is read from appPreferences. Clicks
 * and edits go through handler-building functions that receive settingsManager and the local
 * state.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evridor.apps.digitalsignage.data.AppPreferences
import com.evridor.apps.digitalsignage.data.SettingsManager
import com.evridor.apps.digitalsignage.ui.theme.SettingsPurple1
import com.evridor.apps.digitalsignage.ui.theme.SettingsPurple2

@Composable
fun SlidePlayerUI(settingsManager: SettingsManager, appPreferences: AppPreferences) {
    // The flag starts collapsed when the composable first enters composition; remember keeps it
    // across recompositions.
    val slidePlayerExpanded = remember { mutableStateOf(false) }

    ExpandableMenu(
        nameStrRes = R.string.player_type,
        textStartPadding = 30.dp,
        expanded = slidePlayerExpanded.value,
        onClick = { slidePlayerExpanded.value = !slidePlayerExpanded.value }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start)
        {
            // Selection compares the stored slidePlayer value with each enum's value, so a stored
            // value matching neither leaves both buttons unselected.
            SelectableSettingsButton(
                stringRes = R.string.exo_player,
                selected = (appPreferences.slidePlayer == SlidePlayerTypes.EXOPLAYER.value),
                onClick = SlidePlayerExoPlayerSelected(settingsManager, slidePlayerExpanded))

            // Passing slidePlayerExpanded lets the built handler reach the menu's open state as
            // well as the settings.
            SelectableSettingsButton(
                stringRes = R.string.media_player,
                selected = (appPreferences.slidePlayer == SlidePlayerTypes.MEDIAPLAYER.value),
                onClick = SlidePlayerMediaPlayerSelected(settingsManager, slidePlayerExpanded))
        }
    }
}

@Composable
fun SlideDurationUI(settingsManager: SettingsManager, appPreferences: AppPreferences) {
    val slideDurationExpanded = remember { mutableStateOf(false) }
    // Milliseconds become whole seconds by integer division, so 2500 shows as "2". Since remember
    // has no key, this text is computed once and does not follow later changes to slideDurationMS.
    val durationInSecs = remember { mutableStateOf((appPreferences.slideDurationMS / 1000).toString()) }

    ExpandableMenu(
        nameStrRes = R.string.slide_duration,
        textStartPadding = 30.dp,
        expanded = slideDurationExpanded.value,
        onClick = { slideDurationExpanded.value = !slideDurationExpanded.value }
    ) {
        // TextIndent(30.sp, 0.sp) indents only the first line by 30sp; with singleLine set, that
        // is the whole entry.
        val textStyle = TextStyle(color = Color.Black, textIndent = TextIndent(30.sp, 0.sp))

        // The field holds seconds; an empty entry is shown but not stored.
        TextField(
            value = durationInSecs.value,
            onValueChange = SlideDurationChanged(settingsManager, durationInSecs),
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = TextFieldDefaults.outlinedTextFieldColors(
                backgroundColor = SettingsPurple2,
                focusedBorderColor = SettingsPurple1,
                unfocusedBorderColor = SettingsPurple1,
                cursorColor = SettingsPurple1,
            )
        )
    }
}
