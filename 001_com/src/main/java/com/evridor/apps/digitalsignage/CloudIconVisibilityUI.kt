/*
 * Draws one settings row whose on/off value belongs to the caller. The row reads checked and
 * reports every requested change through onCheckedChange without storing the value itself.
 * Pressing the wide button and toggling the switch both end in that same callback, so the caller
 * must pass the new value back as checked for the switch to move. Only the focus highlight is kept
 * locally: it swaps the button background between two theme colours as focus enters and leaves.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.ui.theme.Grey0
import com.evridor.apps.digitalsignage.ui.theme.SettingsPink2
import com.evridor.apps.digitalsignage.ui.theme.SettingsPurple1
import com.evridor.apps.digitalsignage.ui.theme.SettingsPurple2

/**
 * A settings row with a focusable button holding a label with the USB and cloud
 * mode icons and a switch that toggles the cloud icon visibility setting.
 */
@Composable
fun CloudIconVisibilityUI(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
){


    // Remembered across recompositions so the focus colour survives redraws. It starts in the
    // unfocused colour, is written only by the onFocusChanged handler below, and is read back into
    // buttonColors.
    var backgroundColor by remember { mutableStateOf(SettingsPink2) }

    // The click sends the inverse of the current value, so checked = false sends true. This gives
    // a press anywhere on the row the same effect as tapping the switch.
    Button(
        onClick = {
            onCheckedChange(!checked)

        },

        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(0.dp)
            .onFocusChanged {
                // onFocusChanged observes the focus target placed after it in the modifier chain,
                // which is why focusable() follows it. A focused row paints Grey0, and any other
                // state returns to SettingsPink2.
                backgroundColor = if(it.isFocused) {
                    Grey0
                } else {
                    SettingsPink2
                }
            }
            .focusable(),

        border = BorderStroke(0.dp, SettingsPink2),

        colors = ButtonDefaults.buttonColors(
            backgroundColor = backgroundColor
        ),

        content = {
            Row(modifier = Modifier
                .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ){

                // The outer row spreads its two children with SpaceBetween, so this label group
                // stays on the left with 10dp start padding while the switch sits at the right
                // edge.
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {

                    Text(
                        text = stringResource(id = R.string.cloud_icon_visibility1),
                        modifier = Modifier
                            .align(Alignment.CenterVertically),
                        color = Color.Black
                    )

                    // The icons pass null content descriptions, so accessibility services read
                    // only the three text pieces. Each icon is fixed at 14dp and centred to sit
                    // inline with the text.
                    Image(
                        painterResource(id = R.drawable.usb_mode_icon),
                        null,
                        Modifier
                            .height(14.dp)
                            .width(14.dp)
                            .align(Alignment.CenterVertically)
                    )

                    Text(
                        text = stringResource(id = R.string.cloud_icon_visibility2),
                        modifier = Modifier
                            .align(Alignment.CenterVertically),
                        color = Color.Black
                    )

                    Image(
                        painterResource(id = R.drawable.cloud_mode_icon),
                        null,
                        Modifier
                            .height(14.dp)
                            .width(14.dp)
                            .align(Alignment.CenterVertically)
                    )

                    Text(
                        text = stringResource(id = R.string.cloud_icon_visibility3),
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(start = 4.dp),
                        color = Color.Black
                    )
                }

                // The switch forwards its new value straight to the caller. Only the checked thumb
                // and track colours are overridden, so the unchecked look keeps the library
                // defaults.
                Switch(
                    checked = checked,
                    onCheckedChange = onCheckedChange,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = SettingsPurple1,
                        checkedTrackColor = SettingsPurple2,
                    )
                )
            }
        }
    )
}
