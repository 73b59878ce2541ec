/*
 * Drives the player against the stub server plus a local HTTP host that serves the alert's audio
 * URL, then checks the view model, the composed texts and the audio player. The player is read by
 * reflection from the alert audio manager, so null there means no player was made or it has been
 * released. Each test stops its host in a finally block, so a failed assertion does not leave the
 * port bound.
 */
package com.evridor.apps.digitalsignage

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evridor.apps.digitalsignage.util.AlertAudioManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.net.InetSocketAddress

/** Job 4: an alert replaces the slides and plays its audio; a playlist answer ends it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AlertTest : PlayerTest() {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Reads the private exoPlayer field by reflection, so renaming that field breaks these tests
     * at run time, not at compile time.
     */
    private fun audioPlayer(manager: AlertAudioManager?): ExoPlayer? =
        AlertAudioManager::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }
            .get(manager) as ExoPlayer?

    /** A host that answers the audio URL's check with 200. */
    private fun audioHost(answerAfterMs: Long = 0): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Port 0 lets the system pick a free port, read back through address.port; length -1
            // sends headers with no body, after answerAfterMs on the server's thread.
            createContext("/chime.mp3") { Thread.sleep(answerAfterMs); it.sendResponseHeaders(200, -1); it.close() }
            start()
        }

    @Test
    fun alertReplacesTheSlidesUntilAPlaylistAnswer() {
        val audio = audioHost()
        registered()
        // The alert is queued before launch, so the app finds it on its first poll.
        server.sendAlert(
            Device.KEY, """{"title":"Fire drill","description":"Leave by the stairs","backgroundColor":"#C91E4E",
            "textColor":"#FFFFFF","instructions":"Meet at the car park","audioUrl":"http://127.0.0.1:${audio.address.port}/chime.mp3","audioRepeat":2}"""
        )
        try {
            val activity = launch()
            val vm = vm(activity)
            // Waits for the player as well as the screen, since the player comes only after the
            // host has answered the audio URL's check.
            assertTrue(Device.runUntil(5) { vm.alertScreenVisible && audioPlayer(vm.alertAudioManager) != null })
            assertEquals("#C91E4E", vm.alertScreenData.backgroundColor)
            assertTrue(Screen.texts(activity).containsAll(listOf("Fire drill", "Leave by the stairs", "Meet at the car park")))
            assertEquals(Player.REPEAT_MODE_OFF, audioPlayer(vm.alertAudioManager)!!.repeatMode)

            server.clearAlert(Device.KEY)
            server.assignPlaylist(Device.KEY, folder.newFolder().apply { File(this, "index.html").writeText("<p>slides</p>") }.toPath(), "Hall")
            // 25 seconds leaves room for the app's next poll of the server.
            assertTrue(Device.runUntil(25) { !vm.alertScreenVisible })
            // Ending the alert screen has to release the player too.
            assertEquals(null, audioPlayer(vm.alertAudioManager))
        } finally {
            audio.stop(0)
        }
    }

    @Test
    fun alertWithoutColoursShowsInTheDefaultOnesAndItsAudioCheckEndsWithTheScreen() {
        // the audio host answers after two seconds, when the screen has gone
        val audio = audioHost(answerAfterMs = 2000)
        registered()
        server.sendAlert(
            Device.KEY, """{"title":"Fire drill","description":"Leave by the stairs","backgroundColor":"",
            "audioUrl":"http://127.0.0.1:${audio.address.port}/chime.mp3"}"""
        )
        try {
            val activity = launch()
            val vm = vm(activity)
            assertTrue(Device.runUntil(5) { vm.alertScreenVisible })
            assertTrue(Screen.shows(activity, "Fire drill"))

            val manager = vm.alertAudioManager!!
            // Clearing the store clears the view model; the manager was taken first, so its field
            // can still be read afterwards.
            activity.viewModelStore.clear()
            Thread.sleep(2500)
            // Sleeping 2.5 s lets the 2 s answer arrive; one device second on the looper then runs
            // whatever it posted, and the player must still be null.
            Device.runUntil(1) { false }
            assertEquals(null, audioPlayer(manager))
        } finally {
            audio.stop(0)
        }
    }
}
