/*
 * Draws the device_icon drawable and passes the caller's label through as its accessibility
 * content description.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

@Composable
fun DeviceIcon(label: String) {
    Image(
        painter = painterResource(R.drawable.device_icon),
        contentDescription = label,
    )
}
