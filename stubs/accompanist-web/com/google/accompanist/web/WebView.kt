/*
 * Stand-in for com.google.accompanist:accompanist-web, which Maven Central does not serve: the
 * WebView composable, its state and client, with only the members the player calls. It shows an
 * android.webkit.WebView in an AndroidView and loads the state's content into it.
 */
package com.google.accompanist.web

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

sealed class WebContent {
    data class Url(val url: String) : WebContent()

    data class Data(
        val data: String,
        val baseUrl: String? = null,
        val encoding: String = "utf-8",
        val mimeType: String? = null,
        val historyUrl: String? = null
    ) : WebContent()
}

class WebViewState(webContent: WebContent) {
    /** What the web view shows; setting it loads the new content. */
    var content: WebContent by mutableStateOf(webContent)
}

@Composable
fun rememberWebViewState(url: String): WebViewState = remember(url) { WebViewState(WebContent.Url(url)) }

open class AccompanistWebViewClient : WebViewClient()

@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    onCreated: (WebView) -> Unit = {},
    onDispose: (WebView) -> Unit = {},
    client: AccompanistWebViewClient = remember { AccompanistWebViewClient() }
) {
    var webView by remember { mutableStateOf<WebView?>(null) }

    webView?.let { view ->
        LaunchedEffect(view, state.content) {
            when (val content = state.content) {
                is WebContent.Url -> view.loadUrl(content.url)
                is WebContent.Data -> view.loadDataWithBaseURL(
                    content.baseUrl, content.data, content.mimeType, content.encoding, content.historyUrl
                )
            }
        }
    }

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                onCreated(this)
                webViewClient = client
            }.also { webView = it }
        },
        modifier = modifier,
        onRelease = { onDispose(it) }
    )
}
