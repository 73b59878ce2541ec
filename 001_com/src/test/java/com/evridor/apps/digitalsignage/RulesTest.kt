/*
 * Checks, on the plain JVM with no Android runner, the rules that the jobs rest on. These cover
 * version comparison, status codes, payload and error-body parsing, preference validation with its
 * fallbacks, zip extraction and hex colours. Each test feeds fixed inputs straight to the function
 * and compares the answer, so a changed rule shows up as a single failing assertion.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.ui.graphics.Color
import com.evridor.apps.digitalsignage.data.ApiErrorParser
import com.evridor.apps.digitalsignage.data.AppPreferences
import com.evridor.apps.digitalsignage.data.ErrorResponse
import com.evridor.apps.digitalsignage.data.RegStatus
import com.evridor.apps.digitalsignage.util.PayloadDeserializer
import com.evridor.apps.digitalsignage.util.parseHexColor
import com.evridor.apps.digitalsignage.util.unzip
import com.google.gson.GsonBuilder
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import retrofit2.HttpException
import retrofit2.Response
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules that the jobs rest on, outside Android. */
class RulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun compareAppVersions() {
        // The answer is not a plain sign: it is the second version's part minus the first's at the
        // first part that differs, and a missing part counts as 0. So "1.2.3" against "1.2.7"
        // gives 7 − 3 = 4, and "4.4" against "4.4.1" gives 1 − 0 = 1.
        assertEquals(0, compareAppVersions("4.4.0", "4.4.0"))
        assertEquals(1, compareAppVersions("4.4", "4.5"))
        assertEquals(-1, compareAppVersions("5.0", "4.9"))
        assertEquals(1, compareAppVersions("4.4", "4.4.1"))
        assertEquals(-1, compareAppVersions("4.4.1", "4.4"))
        assertEquals(4, compareAppVersions("1.2.3", "1.2.7"))
        // A part that isn't a number, or one too large to parse, makes the whole comparison null.
        assertNull(compareAppVersions("4.4.0", "4.5-rc"))
        assertNull(compareAppVersions("4.4.0", "99999999999.1"))
    }

    @Test
    fun regStatusFromInt() {
        // Codes 0 to 3 map to the four states, and PENDING built from a bare code carries an empty
        // device id; -1 gives ERROR.
        assertEquals(RegStatus.UNREGISTERED, RegStatus.fromInt(0))
        assertEquals(RegStatus.PENDING(""), RegStatus.fromInt(1))
        assertEquals(RegStatus.REGISTERED, RegStatus.fromInt(2))
        assertEquals(RegStatus.VERIFYING, RegStatus.fromInt(3))
        assertEquals(RegStatus.ERROR, RegStatus.fromInt(-1))
    }

    @Test
    fun payloadTypesDecideTheAnswer() {
        // The deserializer picks the subtype from the type field: 0 gives a Playlist with its
        // uuid, publishedAt and settings, and 1 gives an Alert.
        val gson = GsonBuilder().registerTypeAdapter(AlertOrPlaylistResp::class.java, PayloadDeserializer()).create()
        fun parse(json: String) = gson.fromJson(json, AlertOrPlaylistResp::class.java)
        assertEquals(
            AlertOrPlaylistResp.Playlist(uuid = "u", publishedAt = 7, settings = DeviceSettings(true)),
            parse("""{"type":0,"uuid":"u","publishedAt":7,"settings":{"showPlaylistQR":true}}""")
        )
        assertEquals("Drill", (parse("""{"type":1,"title":"Drill"}""") as AlertOrPlaylistResp.Alert).title)
        // With no type field the answer is a default Playlist, and the uuid is dropped.
        assertEquals(AlertOrPlaylistResp.Playlist(), parse("""{"uuid":"u"}"""))
        // A title that isn't text makes the Alert fall back to all defaults, not fail.
        assertEquals(AlertOrPlaylistResp.Alert(), parse("""{"type":1,"title":{"not":"text"}}"""))
    }

    @Test
    fun errorBodiesGiveTheDeviceSettings() {
        // Builds the 404 HttpException that Retrofit gives for a failed call, with the given error
        // body.
        fun error(body: String) = HttpException(Response.error<Any>(404, body.toResponseBody()))
        assertEquals(true, ApiErrorParser.createPlaylistFromError(error("""{"message":"none","settings":{"showPlaylistQR":true}}""")).settings?.showPlaylistQR)
        // a body that is the settings themselves
        assertEquals(false, ApiErrorParser.createPlaylistFromError(error("""{"showPlaylistQR":false}""")).settings?.showPlaylistQR)
        // A body that isn't JSON becomes the message, alongside the HTTP status.
        assertEquals(ErrorResponse(message = "no json", status = 404), ApiErrorParser.parseErrorResponse(error("no json")))
        // An empty body still yields the status, and a playlist with no settings.
        assertEquals(404, ApiErrorParser.parseErrorResponse(error(""))?.status)
        assertNull(ApiErrorParser.createPlaylistFromError(error("")).settings)
    }

    @Test
    fun appPreferencesChecks() {
        // 1000 ms is the shortest valid slide and 999 ms fails; 60000 ms still passes.
        assertTrue(AppPreferences(slideDurationMS = 1000).isValidSlideDuration)
        assertTrue(AppPreferences(slideDurationMS = 60000).isValidSlideDuration)
        assertFalse(AppPreferences(slideDurationMS = 999).isValidSlideDuration)
        val odd = AppPreferences(slideAnim = "spin", slidePlayer = "vlc", cacheClearInterval = "never", slideContent = "crop")
        // Unknown names fail every check, and each getter falls back to its default: SLIDE,
        // EXOPLAYER, MEDIUM and FIT.
        assertFalse(odd.isValidSlideAnimation || odd.isValidSlidePlayer || odd.isValidCacheClearInterval || odd.isValidSlideContent)
        assertEquals(SlideAnimTypes.SLIDE, odd.getSlideAnimationType())
        assertEquals(SlidePlayerTypes.EXOPLAYER, odd.getSlidePlayerType())
        assertEquals(CacheClearInterval.MEDIUM, odd.getCacheClearIntervalType())
        assertEquals(SlideContentTypes.FIT, odd.getSlideContentType())
    }

    @Test
    fun unzipKeepsEntriesInsideTheFolder() {
        val zip = folder.newFile("payload.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("site/index.html", "../escaped.txt")) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
                out.closeEntry()
            }
        }
        val dest = File(folder.root, "out/webview")
        unzip(zip, dest)
        assertEquals("site/index.html", File(dest, "site/index.html").readText())
        // "../escaped.txt" taken from out/webview would land at out/escaped.txt, so the file's
        // absence shows that entry was not written outside.
        assertFalse(File(folder.root, "out/escaped.txt").exists())
    }

    @Test
    fun parseHexColor() {
        // Six hex digits get full alpha (FF); eight digits carry the alpha first, as ARGB; five
        // digits or a non-hex character give null.
        assertEquals(Color(0xFF0098F2), parseHexColor("#0098F2"))
        assertEquals(Color(0x800098F2), parseHexColor("#800098F2"))
        assertNull(parseHexColor("#0098F"))
        assertNull(parseHexColor("#GG98F2"))
    }
}
