/*
 * Feeds WelcomeScreen the same fixed inputs as WelcomeScreenPreview: PENDING with "1234",
 * CONNECTED, and getTestBitmap().
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.Composable
import com.evridor.apps.digitalsignage.data.RegStatus
import com.evridor.apps.digitalsignage.util.ConnectionStatus

@Composable
fun WelcomeScreenPreviewTwo() {
    WelcomeScreen(RegStatus.PENDING("1234"), ConnectionStatus.CONNECTED, getTestBitmap())
}
