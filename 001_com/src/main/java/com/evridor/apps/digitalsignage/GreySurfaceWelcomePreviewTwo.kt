package com.evridor.apps.digitalsignage

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evridor.apps.digitalsignage.ui.theme.grey3

@Composable
fun GreySurfaceWelcomePreviewTwo() {
    // Full-size grey3 background behind the second preview, matching GreySurfaceWelcomePreview.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = grey3
    ) {
        WelcomeScreenPreviewTwo()
    }
}
