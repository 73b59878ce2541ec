/*
 * Registers the device on the stub server, assigns folders written under a temporary folder as
 * playlists, and follows each payload until the web view shows it from the app's files. The first
 * test also kills the page's render process through the web view client, checking that a different
 * WebView replaces the destroyed one and loads the page again. It then assigns a second site,
 * which must replace the first and leave none of its files. The second test runs with no playlist
 * and reads the countdown text.
 */
package com.evridor.apps.digitalsignage

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import com.evridor.apps.digitalsignage.data.RegStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/** Job 3: the cloud playlist; job 5: the licence notice over the slides. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CloudPlaylistTest : PlayerTest() {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The img subfolder gives the unpack a nested path to write and, later, to clear.
     */
    private fun site(text: String): File = folder.newFolder().apply {
        File(this, "index.html").writeText("<html><body>$text</body></html>")
        File(this, "img").mkdir()
        File(this, "img/logo.svg").writeText("<svg/>")
    }

    @Test
    fun playlistIsDownloadedUnpackedAndShownWithTheLicenceNotice() {
        // showPlaylistQR on the server must reach the app as playlistAssignQrEnabled and show the
        // floating QR text.
        registered().apply { name = "Lobby screen"; showPlaylistQR = true }
        // old.svg is only in this first payload, so its absence after the second one shows that
        // subfolders are emptied too.
        server.assignPlaylist(Device.KEY, site("first").apply { File(this, "img/old.svg").writeText("<svg/>") }.toPath(), "Lobby")
        val activity = launch()
        val vm = vm(activity)
        // The licence flag is awaited together with the download, because the notice checked below
        // depends on it.
        assertTrue(Device.runUntil(10) { vm.payloadStatus == PayloadStatus.DONE && vm.licenseExpired })

        assertTrue(vm.webviewPath.endsWith("webview_files/index.html"))
        assertTrue(vm.webviewContents.contains("first"))
        assertTrue(File(activity.filesDir, "webview_files/img/logo.svg").exists())
        assertEquals("Lobby screen", vm.deviceName)
        assertTrue(vm.appPreferences.value.playlistAssignQrEnabled)
        val webView = Screen.views(activity).filterIsInstance<WebView>().single()
        // The page is loaded as data with a base URL, so the check reads the loaded data, not a
        // URL.
        assertTrue(Device.runUntil(2) { shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("first") == true })
        // the cache clearing starts with the page
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertTrue(Screen.shows(activity, activity.getString(R.string.license_expired_title)))
        assertTrue(Screen.shows(activity, activity.getString(R.string.floating_qr_description)))

        // the page's render process dies: a new web view shows the page
        shadowOf(webView).webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        val newWebView = Screen.views(activity).filterIsInstance<WebView>().single()
        // Identity comparison: a new instance must be attached, and the crashed one destroyed.
        assertTrue(newWebView !== webView && shadowOf(webView).wasDestroyCalled())
        assertTrue(Device.runUntil(2) { shadowOf(newWebView).lastLoadDataWithBaseURL?.data?.contains("first") == true })

        // a new assignment is fetched within 20 s and replaces the page
        server.assignPlaylist(Device.KEY, site("second").toPath(), "Lobby")
        // 25 seconds covers the 20 s fetch interval with some margin.
        assertTrue(Device.runUntil(25) { vm.webviewContents.contains("second") })
        // nothing of the first payload is left, in its subfolders either
        assertFalse(File(activity.filesDir, "webview_files/img/old.svg").exists())
    }

    @Test
    fun withoutPlaylistTheNoPlaylistScreenCountsDown() {
        registered()
        val activity = launch()
        val vm = vm(activity)
        assertTrue(Device.runUntil(5) { vm.regStatus == RegStatus.REGISTERED })
        // Waits until the countdown text reaches 1, within five seconds of the device clock.
        assertTrue(Device.runUntil(5) { Screen.shows(activity, "Checking for an updated playlist in 1") })
        // With no assignment, nothing is unpacked into webview_files.
        assertFalse(File(activity.filesDir, "webview_files/index.html").exists())
    }
}
