/*
 * Compose screens for the signage slideshow, driven by the state held in PlaylistVM. WebViewSlides
 * checks whether the view model has both an HTML path and HTML contents. If it has both, it stacks
 * the web page, a connection indicator, an optional QR code and an optional license banner. If
 * either is missing, it shows NoPlaylist, which displays download progress or a prompt with a
 * countdown. WebViewContent manages each Android WebView: it configures the view, binds the
 * JavaScript interface and a cache manager to it, replaces the view when its render process dies,
 * and reloads it when the view model's trigger changes.
 */
package com.evridor.apps.digitalsignage

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebContent
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState
import com.evridor.apps.digitalsignage.data.AppPreferences
import com.evridor.apps.digitalsignage.ui.theme.Grey3Transparent
import com.evridor.apps.digitalsignage.util.ConnectionStatus
import com.evridor.apps.digitalsignage.util.LedController
import com.evridor.apps.digitalsignage.util.WebAppInterface
import com.evridor.apps.digitalsignage.util.WebViewCacheManager
import com.evridor.apps.digitalsignage.util.logWebViewCrash

/**
 * Draws a centered column with the logo, title and description in white. The caller sets the size,
 * background and position through the modifier, as WebViewSlides does for its bottom banner.
 */
@Composable
fun LicenseExpired(modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painterResource(id = R.drawable.clear_digital_logo_small),
                contentDescription = null,
                modifier = Modifier.height(15.dp)
            )
            Text(
                stringResource(R.string.license_expired_title),
                modifier = Modifier.padding(vertical = 4.dp),
                style = MaterialTheme.typography.h6,
                color = Color.White
            )
            Text(
                stringResource(R.string.license_expired_description),
                modifier = Modifier.padding(vertical = 4.dp),
                style =
                    MaterialTheme.typography.body1.copy(textAlign = TextAlign.Center),
                color = Color.White
            )
        }
    }
}

@Composable
fun NoPlaylist(timeTillPlayListUpdate: Long, payloadStatus: PayloadStatus, playlistVM: PlaylistVM) {
    // appPreferences is collected without an initial value, so it is a state flow; a change to a
    // preference recomposes this screen.
    val preferences: AppPreferences by playlistVM.appPreferences.collectAsState()

    Box(Modifier.fillMaxSize()) {

        // A DOWNLOADING status shows an animated cloud, and DONE shows a static done icon. Any
        // other status shows the prompt to assign content.
        if (payloadStatus == PayloadStatus.DOWNLOADING) {
            StatusIndicator(
                imageRes = R.raw.cloud_downloading,
                animated = true,
            ) {
                CloudImportingLabel()
            }
        } else if (payloadStatus == PayloadStatus.DONE) {
            StatusIndicator(
                imageRes = R.drawable.cloud_download_done,
            ) {
                CloudImportDoneLabel()
            }
        } else {
            StatusIndicator(
                imageRes = R.raw.no_playlist,
                animated = true,
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .fillMaxHeight(0.5f)
            ) {
                val context = LocalContext.current
                val cloudlink = "portal.example"
                val assignContentLink = buildAnnotatedString {
                        val linkText =  context.getString(R.string.assign_content_from, cloudlink)
                        append(linkText)

                        // The bold style and the link annotation cover exactly the span where
                        // cloudlink appears in the formatted text. For example, if it starts at
                        // index 20, both cover 20 up to 20 plus the length of cloudlink.
                        val boldStartIndex = linkText.indexOf(cloudlink, 0)

                        addStyle(
                            SpanStyle(
                                fontWeight = FontWeight.Bold,
                                fontSize = 16.sp,
                            ),
                            start = boldStartIndex,
                            end = boldStartIndex + cloudlink.length
                        )

                        // The annotation carries DS_LINK rather than the displayed text, so a tap
                        // opens DS_LINK.
                        addStringAnnotation(
                            tag = "urlLink",
                            annotation = DS_LINK,
                            start = boldStartIndex,
                            end = boldStartIndex + cloudlink.length
                        )
                    }

                // ClickableText reports the character offset of a tap. Querying with start equal
                // to end returns only the annotations that cover that character, so a tap outside
                // the bold span finds none and does nothing.
                ClickableText(
                    assignContentLink,
                    style = MaterialTheme.typography.body1,
                    modifier = Modifier.padding(top = 20.dp)
                ) { offset ->
                    assignContentLink.getStringAnnotations(tag = "urlLink", start = offset, end = offset)
                        .firstOrNull()
                        ?.let { url ->
                            val intent = Intent(Intent.ACTION_VIEW)
                            // ACTION_VIEW with a URI lets the system pick the app that opens it.
                            intent.data = Uri.parse(url.item)
                            context.startActivity(intent)
                        }
                }

                // A value of exactly 0 shows the plain checking text. Any other value is shown as
                // a countdown in seconds.
                if (timeTillPlayListUpdate == 0L) {
                    Text(
                        stringResource(R.string.checking),
                        modifier = Modifier.padding(top = 20.dp),
                        style = MaterialTheme.typography.body1
                    )

                } else {
                    // Integer division drops the remainder: 4999 ms shows 4, and 999 ms shows 0.
                    val seconds = timeTillPlayListUpdate / 1000
                    // The OpenType "tnum" feature gives each digit the same width, so the text
                    // does not shift as the countdown ticks.
                    Text(
                        context.getString(R.string.checking_for_updated_playlist, seconds),
                        modifier = Modifier.padding(top = 20.dp),
                        style =  MaterialTheme.typography.body1.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }

        // The QR code encodes a device page built from the device key. It sits in the bottom-right
        // corner on top of the prompt.
        if (preferences.playlistAssignQrEnabled) {
            FloatingQrCode(
                modifier = Modifier.align(Alignment.BottomEnd),
                qrLink = "https://portal.example/devicemanagement/devices/simplified/" + playlistVM.deviceKey,
                size = 120,
            )
        }
    }
}

// Slideshow - source URL
@Composable
fun WebViewSlides(
    playlistVM: PlaylistVM,
) {
    val preferences: AppPreferences by playlistVM.appPreferences.collectAsState()

    // Both values must be non-empty; otherwise there is nothing to load and the no-playlist screen
    // is shown.
    if (playlistVM.webviewPath.isNotEmpty() && playlistVM.webviewContents.isNotEmpty()) {

        Box(Modifier.fillMaxSize()) {
            WebViewContent(
                playlistVM.webviewPath,
                playlistVM.webviewContents,
                playlistVM
            )

            // observeAsState yields null until the LiveData has a value, and UNKNOWN is passed in
            // that case.
            val connection = playlistVM.connection.observeAsState().value
            CloudUSBIndicator(
                iconVisibility = preferences.cloudIconVisibility,
                slideshowMode = playlistVM.slideshowMode,
                connectionStatus = connection ?: ConnectionStatus.UNKNOWN
            )

            if (preferences.playlistAssignQrEnabled) {
                FloatingQrCode(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    qrLink = "https://portal.example/devicemanagement/devices/simplified/" + playlistVM.deviceKey,
                    size = 120,
                )
            }

            // The banner is drawn last in the Box, so it lies over the web page at the bottom
            // center.
            if (playlistVM.licenseExpired) {
                LicenseExpired(
                    Modifier
                        .width(380.dp)
                        .height(113.dp)
                        .background(Grey3Transparent)
                        .align(Alignment.BottomCenter)
                        .padding(12.dp)
                )
            }
        }
    } else {
        NoPlaylist(playlistVM.timeTillPlaylistUpdate, playlistVM.payloadStatus, playlistVM)
    }
}

@Composable
fun WebViewContent(
    webViewPath: String = "",
    webViewContents: String = "",
    playlistVM: PlaylistVM
) {
    val preferences: AppPreferences by playlistVM.appPreferences.collectAsState()

    // Both are kept across recompositions. Each time a new WebView is created, both are replaced.
    var webViewCacheManager by remember { mutableStateOf<WebViewCacheManager?>(null) }
    var shownWebView by remember { mutableStateOf<WebView?>(null) }
    // Each web view whose render process is gone counts here, and the new count keys a new one.
    var goneWebViews by remember { mutableIntStateOf(0) }

    // The state starts from the path. The LaunchedEffect below then replaces its content with the
    // HTML data.
    val webViewState = rememberWebViewState(webViewPath)
    // The client is remembered once, so the same instance serves every replacement WebView. Its
    // increment of goneWebViews reaches the key below.
    val webViewClient = remember {
        object: AccompanistWebViewClient() {
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // RenderProcessGoneDetail.didCrash needs API 26, so the log line is written only
                // from Android O onward.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Log.e(
                        "DigitalSignage",
                        "WebView render process gone: ${detail?.didCrash()}"
                    )
                }
                // detail may be null here, and logWebViewCrash receives it as is.
                logWebViewCrash(detail)
                // A web view without its render process can't be used again: it is destroyed and
                // a new one takes its place.
                (view?.parent as? ViewGroup)?.removeView(view)
                view?.destroy()
                // The new count changes the key below. Compose then drops the old WebView
                // composable and builds a fresh one, which runs onCreated again.
                goneWebViews++
                return true
            }
        }
    }

    // Bumping goneWebViews makes the block inside key rebuild its WebView. The state and client
    // stay the same, so the new view shows the same content.
    key(goneWebViews) {
        // The old cache manager is stopped before it is replaced, so only one clearing schedule
        // runs, tied to the shown view. The interval is read when the view is created, so a later
        // change to the preference applies only to the next view. onDispose removes the interface
        // that onCreated added.
        WebView(
            state = webViewState,
            modifier = Modifier.fillMaxSize(),
            onCreated = { webView: WebView ->
                // Without this, HTML5 video components won't play without user interaction
                webView.settings.mediaPlaybackRequiresUserGesture = false
                webView.settings.javaScriptEnabled = true
                webView.settings.allowFileAccess = true
                webView.settings.domStorageEnabled = true

                webView.addJavascriptInterface(playlistVM.webAppInterface, WebAppInterface.JS_INTERFACE_NAME)
                shownWebView = webView

                // Initialize and start cache manager; the one of a web view that is gone stops
                webViewCacheManager?.disableCacheClearing()
                webViewCacheManager = WebViewCacheManager(webView = webView)
                webViewCacheManager?.enableCacheClearing(clearInterval = preferences.cacheClearInterval)
            },
            onDispose = {
                it.removeJavascriptInterface(WebAppInterface.JS_INTERFACE_NAME)
            },
            client = webViewClient
        )
    }

    // This runs again when the path or contents change. It loads the contents as UTF-8 HTML with
    // the path as base URL, so relative references in the page resolve against that path.
    LaunchedEffect(webViewState, webViewPath, webViewContents) {
        if (webViewPath.isNotEmpty() && webViewContents.isNotEmpty()) {
            webViewState.content =
                WebContent.Data(webViewContents, webViewPath, "UTF-8", "text/html")
        }
    }

    // The page asks for a reload every WebAppInterface.RELOAD_AFTER_TRANSITIONS slide transitions.
    LaunchedEffect(playlistVM.webviewReloadTrigger) {
        // Only a positive trigger reloads, so a trigger at zero does nothing. If no view has been
        // created yet, shownWebView is null and nothing happens.
        if (playlistVM.webviewReloadTrigger > 0) shownWebView?.reload()
    }

    // The Unit key means this effect is set up once. Its onDispose runs only when WebViewContent
    // leaves the composition. It then stops the last cache manager's clearing and the LEDs.
    DisposableEffect(Unit) {
        onDispose {
            webViewCacheManager?.disableCacheClearing()
            // Turn off all LEDs when view is destroyed
            LedController.turnOff()
        }
    }
}
