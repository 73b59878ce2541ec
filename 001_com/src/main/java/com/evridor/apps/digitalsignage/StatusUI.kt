/*
 * Draws full-screen status screens on a black background, with one centered image above content
 * that the caller supplies. The image is either a looping Lottie animation from a raw resource or
 * a static drawable. StatusIndicator chooses between the two with its animated flag and passes its
 * modifier to whichever image it draws.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
fun AnimatedImage(resId: Int, modifier: Modifier) {
    // The composition stays null until loading finishes, and LottieAnimation draws nothing until
    // then.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(resId))
    // IterateForever keeps progress cycling, so the animation never stops while it is shown.
    val progress by animateLottieCompositionAsState(
        composition,
        isPlaying = true,
        iterations = LottieConstants.IterateForever,
    )
    // Progress is passed as a lambda, so it is read at draw time instead of causing a
    // recomposition on every frame.
    LottieAnimation(
        composition,
        { progress },
        modifier
    )
}

/**
 * The default modifier adds 10 dp below the image; a caller that passes its own modifier replaces
 * that padding.
 */
@Composable
fun StatusIndicator(imageRes: Int, animated: Boolean = false, modifier: Modifier = Modifier.padding(bottom = 10.dp), slot: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // When animated is true, imageRes must name a raw Lottie resource; otherwise it
                // must be a drawable that painterResource can load.
                if(animated) {
                    AnimatedImage(imageRes, modifier)
                }
                else {
                    // A null contentDescription marks the image as decorative for accessibility
                    // services.
                    Image(
                        painter = painterResource(id = imageRes),
                        contentDescription = null,
                        modifier = modifier
                    )
                }
                // The slot is drawn after the image, so it appears below it in the column.
                slot()
            }
        }
    }
}
