/*
 * Renders the importing_usb_content_done string resource as white Text, styled like the cloud
 * import labels.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

@Composable
fun UsbContentDoneLabel() {
    Text(stringResource(R.string.importing_usb_content_done), color = Color.White)
}
