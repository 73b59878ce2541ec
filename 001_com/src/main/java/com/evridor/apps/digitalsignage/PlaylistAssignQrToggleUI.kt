/*
 * Renders a full-width button holding a label and a switch for one on/off setting. Clicking the
 * button and toggling the switch both report the new value through the same callback. The caller
 * owns the checked state, and this code keeps only a remembered background color that changes when
 * the button gains or loses focus.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.ui.theme.Grey0
import com.evridor.apps.digitalsignage.ui.theme.SettingsPink2
import com.evridor.apps.digitalsignage.ui.theme.SettingsPurple1
import com.evridor.apps.digitalsignage.ui.theme.SettingsPurple2

/**
 * The checked value is not stored here, so the caller must pass the updated value back in as
 * checked or the switch keeps showing the old state.
 */
@Composable
fun PlaylistAssignQrToggleUI(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Button background follows focus: grey when focused, pink otherwise
    val backgroundColor = remember { mutableStateOf(SettingsPink2) }
    // A click sends the negation of checked, so checked=true calls onCheckedChange(false).
    // onFocusChanged sits before focusable() so it sees that node's focus and recolors the button.
    Button(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(0.dp)
            .onFocusChanged { focusState ->
                backgroundColor.value = if (focusState.isFocused) Grey0 else SettingsPink2
            }
            .focusable(),
        onClick = { onCheckedChange(!checked) },
        border = BorderStroke(0.dp, SettingsPink2),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = backgroundColor.value
        )
    ) {
        // SpaceBetween puts the label at the start and the switch at the end; the row aligns to
        // Top, but the label centers itself vertically.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                modifier = Modifier
                    .align(Alignment.CenterVertically).padding(start = 10.dp),
                text = stringResource(R.string.floating_qr_enabled),
                color = Color.Black
            )
            // The switch sends its own new value to the same callback, so tapping it directly
            // toggles the setting just as a button click does.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = SettingsPurple1,
                    checkedTrackColor = SettingsPurple2
                )
            )
        }
    }
}
