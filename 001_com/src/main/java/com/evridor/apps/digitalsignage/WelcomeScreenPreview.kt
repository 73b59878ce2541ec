/*
 * Renders WelcomeScreen with fixed sample inputs: a PENDING status carrying "1234", CONNECTED, and
 * a test bitmap.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.runtime.Composable
import com.evridor.apps.digitalsignage.data.RegStatus
import com.evridor.apps.digitalsignage.util.ConnectionStatus

@Composable
fun WelcomeScreenPreview() {
    WelcomeScreen(RegStatus.PENDING("1234"), ConnectionStatus.CONNECTED, getTestBitmap())
}
