/*
 * Places the second welcome preview on a screen-filling Grey3 Surface, so it renders against a
 * solid backdrop. It adds no state or parameters of its own; all content comes from
 * WelcomeScreenPreviewTwo.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evridor.apps.digitalsignage.ui.theme.Grey3

@Composable
fun GreySurfaceWelcomePreviewTwo() {
    // Full-size Grey3 background behind the second preview, matching GreySurfaceWelcomePreview.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Grey3
    ) {
        WelcomeScreenPreviewTwo()
    }
}
