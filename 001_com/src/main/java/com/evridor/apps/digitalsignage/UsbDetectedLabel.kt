/*
 * Renders the usb_detected string resource as white Text, resolved from the current locale's
 * resources.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

@Composable
fun UsbDetectedLabel() {
    Text(stringResource(R.string.usb_detected), color = Color.White)
}
