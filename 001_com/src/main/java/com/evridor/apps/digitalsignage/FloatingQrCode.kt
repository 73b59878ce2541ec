/*
 * Draws a QR code for a link on a white card, with a caption below it. The bitmap is made once for
 * each distinct link, and the image and caption share one width.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evridor.apps.digitalsignage.util.encodeAsBitmap

/**
 * The QR code that assigns a playlist to this device, size dp wide, with its caption below.
 */
@Composable
fun FloatingQrCode(modifier: Modifier, qrLink: String, size: Int) {
    // Keyed on qrLink, so encoding runs again only when the link changes.
    val qrBitmap = remember(qrLink) { qrLink.encodeAsBitmap() }
    // The outer 10dp padding is a clear margin. The white background fills the space inside it,
    // and the inner 6dp forms a white border around the code.
    Column(
        modifier = modifier
            .padding(10.dp)
            .background(Color.White)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The caption string doubles as the content description.
        Image(
            bitmap = qrBitmap.asImageBitmap(),
            contentDescription = stringResource(R.string.floating_qr_description),
            modifier = Modifier.size(size.dp)
        )
        // Fixed to size dp, so a long caption wraps under the code instead of widening the card.
        Text(
            stringResource(R.string.floating_qr_description),
            modifier = Modifier.width(size.dp),
            style = MaterialTheme.typography.caption,
            textAlign = TextAlign.Center,
            color = Color.Black
        )
    }
}
