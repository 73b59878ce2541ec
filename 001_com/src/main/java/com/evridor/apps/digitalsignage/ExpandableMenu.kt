/*
 * Renders a full-width toggle row whose expansion is owned by the caller: it reads `expanded`,
 * calls `onClick` when pressed, and relies on the caller to pass back a new `expanded` value. That
 * one flag both turns the arrow and shows or hides `slot`. The only state kept here is the
 * button's background colour, which follows keyboard or remote focus.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.ui.theme.Grey0
import com.evridor.apps.digitalsignage.ui.theme.SettingsPink2

// Expandable menu: a button that shows a label and a drop arrow, and reveals
// the slot content below it when expanded.
@Composable
fun ExpandableMenu(
    nameStrRes: Int,
    textStartPadding: Dp = 10.dp,
    expanded: Boolean,
    onClick: () -> Unit,
    slot: @Composable () -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        // Kept with `remember` so the colour survives recomposition; it starts at SettingsPink2
        // and changes only through the focus callback below.
        var color by remember { mutableStateOf(SettingsPink2) }
        Button(
            onClick,
            modifier = Modifier.fillMaxWidth().height(40.dp).onFocusChanged {
                // Gaining focus switches the background to Grey0 and losing it restores
                // SettingsPink2, so the focused menu stands out.
                color = if (it.isFocused) {
                    Grey0
                } else {
                    SettingsPink2
                }
            }.focusable(),
            colors = ButtonDefaults.buttonColors(backgroundColor = color),
        ) {
            // SpaceBetween keeps the label at the left edge and the arrow at the right edge.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(nameStrRes),
                    modifier = Modifier.align(Alignment.CenterVertically)
                        .padding(start = textStartPadding),
                    color = Color.Black
                )
                // With a null content description, accessibility services skip the arrow; 0°
                // points it down when expanded and -90° turns it to point right when collapsed.
                Icon(
                    Icons.Default.ArrowDropDown, null, modifier = Modifier.rotate(
                        if (expanded) 0f else -90f
                    )
                )
            }
        }
        // Uses the default enter and exit animations; `slot` leaves the composition once the exit
        // animation ends.
        AnimatedVisibility(expanded) {
            slot()
        }
    }
}
