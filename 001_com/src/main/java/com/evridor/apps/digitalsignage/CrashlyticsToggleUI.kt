/*
 * Draws a full-width settings row: a focusable button holding a label and a switch, both of which
 * toggle one boolean owned by the caller. The value comes in as checked and changes go out through
 * onCheckedChange. The only state kept locally is the button's background colour.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

@Composable
fun CrashlyticsToggleUI(checked: Boolean, onCheckedChange: (Boolean) -> Unit){
    // Button background follows the focus state
    var backgroundColor by remember { mutableStateOf(SettingsPink2) }

    // Pressing the button sends the negation, so checked=false gives onCheckedChange(true); the
    // caller must write that back into checked or nothing visibly changes.
    Button(
        onClick = {onCheckedChange(!checked)},
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(0.dp)
            .onFocusChanged {
                // Focus gain picks Grey0 and focus loss restores SettingsPink2; because the colour
                // is remembered state, each change recomposes the button colours.
                backgroundColor = if (it.isFocused) Grey0 else SettingsPink2
            }
            .focusable(),
        border = BorderStroke(0.dp, SettingsPink2),
        colors = ButtonDefaults.buttonColors(backgroundColor = backgroundColor)
    ) {
        // SpaceBetween puts the label at the start of the full-width row and the switch at the
        // end.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ){
            // The row aligns its children to the top, so the label centres itself vertically.
            Text(stringResource(R.string.enable_crashlytics), modifier = Modifier.align(Alignment.CenterVertically).padding(start=10.dp), color = Color.Black)
            // The switch passes its new value straight to onCheckedChange, so both controls drive
            // the same caller-held state.
            Switch(checked = checked,
                onCheckedChange = onCheckedChange,
                colors =  SwitchDefaults.colors(
                    checkedThumbColor = SettingsPurple1,
                    checkedTrackColor = SettingsPurple2)
            )
        }
    }
}
