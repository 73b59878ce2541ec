/*
 * Renders settings-screen buttons with Compose and formats dates for display.
 * SelectableSettingsButton turns a selected flag into a background colour and a label indent, then
 * delegates to SettingsButton. SettingsButton draws a flat, full-width Material button and keeps
 * its focus state in remembered state. While the button has focus its background is Grey0. Each
 * click also requests focus for the clicked button.
 */
package com.evridor.apps.digitalsignage

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.ui.theme.Grey0
import com.evridor.apps.digitalsignage.ui.theme.SettingsGray
import com.evridor.apps.digitalsignage.ui.theme.SettingsPink2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Formats a timestamp as a day-month-year date in the default locale.
fun formatDate(dateMillis: Long): String {
    // Gives the day without a leading zero, the abbreviated month name in the default locale, and
    // a four-digit year. A new formatter is built on every call, so no instance is shared between
    // callers.
    val pattern = "d MMM yyyy"
    val format = SimpleDateFormat(pattern, Locale.getDefault())
    return format.format(Date(dateMillis))
}

@Composable
fun SelectableSettingsButton(
    @StringRes stringRes: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A selected button is drawn SettingsGray and an unselected one SettingsPink2. The 50dp
    // modifier ends up on the inner Text, so it indents only the label.
    SettingsButton(
        modifier = Modifier
            .padding(start = 50.dp),
        text = stringResource(stringRes),
        bgColor = if (selected) SettingsGray else SettingsPink2,
        onClick = onClick)
}

/**
 * The modifier parameter applies to the label Text, not the Button; by default it indents the
 * label by 10dp.
 */
@Composable
fun SettingsButton(
    modifier: Modifier = Modifier
            .padding(start = 10.dp),
    text: String,
    bgColor: Color = SettingsPink2,
    enabled: Boolean = true,
    onClick: () -> Unit
) {

    // Remembered so the same requester is attached in buttonModifier and used in onClick on every
    // recomposition.
    val focusRequester = remember { FocusRequester() }
    // Focus shows Grey0; otherwise the current bgColor shows, so a changed selection is drawn at
    // once.
    val focused = remember { mutableStateOf(false) }
    val backgroundColor = if (focused.value) Grey0 else bgColor
    // Highlight the button background while it has focus
    val buttonModifier = Modifier
        .fillMaxWidth()
        .height(40.dp)
        .padding(0.dp)
        .onFocusChanged { focusState ->
            focused.value = focusState.isFocused
        }
        .focusRequester(focusRequester=focusRequester)
        .focusable()

    // Every elevation is zero, so the button stays flat and focus shows only through its colour.
    val elevation: ButtonElevation = ButtonDefaults.elevation(
        defaultElevation = 0.dp,
        pressedElevation = 0.dp,
        focusedElevation = 0.dp,
        hoveredElevation = 0.dp,
    )

    // The border colour follows bgColor, so it does not change when the button gains focus.
    val border = BorderStroke(0.dp, bgColor)

    val btnColors: ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = backgroundColor
    )

    // The caller's action runs first, then focus is requested, so a clicked button takes focus and
    // turns Grey0. When enabled is false, the Button does not deliver clicks.
    Button(
        modifier = buttonModifier,
        onClick = {
            onClick()
            focusRequester.requestFocus()
        },
        enabled = enabled,
        elevation = elevation,
        border = border,
        colors = btnColors
    ) {
        // The full-width Row with start arrangement keeps the label left-aligned across the whole
        // button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                modifier = modifier,
                text = text,
                color = Color.Black
            )
        }
    }

}
