/*
 * Shows an alert full screen: a coloured area of 70% of the height holding an optional image, the
 * title and the description, and, only when instructions are present, a white area below with the
 * instructions. AlertScreen works out colours and paddings, builds an image loader that can decode
 * SVG, and passes them to alertContent and instructionsContent. Both text areas use
 * AutoScrollableText, which keeps starting autoScrollLoop passes on its scroll state. Each pass
 * lasts longer the more lines the text has.
 */
package com.evridor.apps.digitalsignage

import android.content.res.Configuration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import com.google.gson.Gson
import com.evridor.apps.digitalsignage.ui.theme.DigitalSignageTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AlertScreen( alertData: AlertOrPlaylistResp.Alert) {
    val currentContext = LocalContext.current

    // The SvgDecoder factory lets AsyncImage decode SVG images as well as the formats Coil handles
    // by default.
    val imageLoader = ImageLoader.Builder(currentContext)
        .components { add(SvgDecoder.Factory()) }
        .build()
    val configuration= LocalConfiguration.current
    // Fallbacks apply to null and empty values. Any other string that is not a valid color makes
    // toColorInt throw.
    val backgroundColorSafe = alertData.backgroundColor.takeUnless { it.isNullOrEmpty() } ?: "#3F4FDF"
    val contentColorSafe = alertData.textColor.takeUnless { it.isNullOrEmpty() } ?: "#FFFFFF"

    var horizontalSpacing    =80.dp
    var titleSpacing  =8.dp
    var verticalSpacing  =16.dp

    // When isLowDensityDevice() is true, all three paddings are halved: 80, 8 and 16 dp become 40,
    // 4 and 8 dp.
    if( isLowDensityDevice()){
        horizontalSpacing=40.dp
        titleSpacing=4.dp
        verticalSpacing=8.dp
    }

    DigitalSignageTheme(isAlertUI = true, isLowDPI = isLowDensityDevice()) {

        // Column gives later children only the height left over. The instructions Surface's
        // fillMaxHeight therefore takes the remaining 30% below the 0.7-height alert Surface.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Main Alert Content Box
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.7f),
                color = Color(color    = backgroundColorSafe.toColorInt())
            ) {
                alertContent( horizontalSpacing, verticalSpacing, alertData, imageLoader, configuration, contentColorSafe, titleSpacing)
            }

            // Instructions Box (Optional, only shown if instructions exist)
            if (!alertData.instructions.isNullOrEmpty()) {
                Surface(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(),
                    color = Color.White // Typically white background for instructions
                ) {
                    instructionsContent(horizontalSpacing, verticalSpacing, alertData)
                }
            }
        }
    }
}

@Preview(showBackground = true, widthDp = 360, heightDp = 640) // Simulating a portrait phone
@Composable
fun AlertScreenPreview() {
    // The preview parses a sample alert with Gson. Its imageUrl is empty, so no image is drawn.
    // Its instructions are non-empty, so both surfaces appear.
    val dummyAlert = Gson().fromJson( "{\n" +
            "    \"type\": 1,\n" +
            "    \"title\": \"ALERT TYPE\",\n" +
            "    \"description\": \"Alert description will appear here. This message is important and informs about the nature of the alert.\",\n" +
            "    \"instructions\": \"This is an important alert. Alert description will go here. Further information is available below.\",\n" +
            "    \"backgroundColor\": \"#3F4FDF\",\n" +
            "    \"imageUrl\": \"\",\n" +
            "    \"textColor\": \"#FFFFFF\",\n" +
            "    \"expiresAt\": -1\n" +
            "  }",AlertOrPlaylistResp.Alert::class.java)
    AlertScreen(dummyAlert)
}

@Composable
fun AutoScrollableText( text: String, textStyle: TextStyle, textColor: Color,  ) {
    // Number of laid-out text lines
    var lineCount by remember { mutableIntStateOf(0) }
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // Pass length in milliseconds. It is read only when a pass is launched, so a change takes
    // effect from the next pass.
    var autoScrollDuration by remember   { mutableIntStateOf( 5000) }
    val autoScrollStartDelay  =2000

    // Allows 2000 ms of scrolling per laid-out line. For example, 6 lines give a 12000 ms scroll.
    LaunchedEffect(lineCount) {
        autoScrollDuration=lineCount*2000
    }
    // Restarts whenever the text changes. Each pass is launched in the composition-bound scope
    // instead of this effect's scope, so a pass already running is not cancelled by the restart.
    LaunchedEffect(text) {
        while (true) {
            coroutineScope.launch {
                autoScrollLoop(scrollState,autoScrollStartDelay,autoScrollDuration)
            }
            // The wait equals a whole pass: start delay, scroll, then the delay again. With 6
            // lines that is 12000 + 2 × 2000 = 16000 ms, so the next pass begins after the
            // previous one has jumped back to the top.
            val repeatDelay  =autoScrollDuration+ autoScrollStartDelay * 2
            delay(repeatDelay.toLong())
        }
    }

    // If the text fits its area, scrollState.maxValue is 0 and the scroll animation moves nothing.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scrollState),
        color = textColor,
        textAlign = TextAlign.Start,
        onTextLayout ={ textLayoutResult ->
            lineCount=textLayoutResult.lineCount
        } ,
        style=textStyle
    )
}

/**
 * The alert's image (SVG too, through imageLoader) over at most a third of the screen height, then
 * its title and its description, in the alert's text colour.
 */
@Composable
fun alertContent(
    horizontalSpacing: Dp,
    verticalSpacing: Dp,
    alertData: AlertOrPlaylistResp.Alert,
    imageLoader: ImageLoader,
    configuration: Configuration,
    contentColor: String,
    titleSpacing: Dp
) {
    val textColor = Color(contentColor.toColorInt())
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalSpacing, vertical = verticalSpacing)
    ) {
        if (!alertData.imageUrl.isNullOrEmpty()) {
            AsyncImage(
                model = alertData.imageUrl,
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.height((configuration.screenHeightDp / 3).dp)
            )
            Spacer(Modifier.height(verticalSpacing))
        }
        // The title uses the theme's h3 style and the description uses h5. Both take their colour
        // from textColor, parsed from the resolved hex string.
        Text(alertData.title, color = textColor, style = MaterialTheme.typography.h3)
        Spacer(Modifier.height(titleSpacing))
        AutoScrollableText(alertData.description, MaterialTheme.typography.h5, textColor)
    }
}

@Composable
fun instructionsContent(horizontalSpacing: Dp, verticalSpacing: Dp, alertData: AlertOrPlaylistResp.Alert) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalSpacing, vertical = verticalSpacing)
    ) {
        // The empty-string fallback only satisfies the String parameter, since AlertScreen calls
        // this only for non-empty instructions.
        AutoScrollableText(alertData.instructions ?: "", MaterialTheme.typography.body1, Color.Black)
    }
}

/**
 * One pass: waits startDelay ms, scrolls to the end over duration ms, waits again, then jumps back
 * to the top.
 */
suspend fun autoScrollLoop(scrollState: ScrollState, startDelay: Int, duration: Int) {
    delay(startDelay.toLong())
    // Linear easing keeps the scroll speed constant. maxValue is read when the call is made, so it
    // reflects the latest layout.
    scrollState.animateScrollTo(scrollState.maxValue, tween(duration, easing = LinearEasing))
    delay(startDelay.toLong())
    // Returns to the top at once, without animation, ready for the next pass.
    scrollState.scrollTo(0)
}
