/*
 * Drives the settings screen of a registered player through its Compose controls and checks where
 * each choice ends up. The result may be the stored preferences, the server's device record, an
 * installer intent, a toast, the Crashlytics setting or the activity finishing. Every test starts
 * from openSettings, which waits for the view model to report REGISTERED and only then presses
 * back to open settings.
 */
package com.evridor.apps.digitalsignage

import android.content.Context
import android.content.Intent
import com.evridor.apps.digitalsignage.data.RegStatus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import signage.stub.SignageServer
import java.io.File

/** Job 9: the settings screen that the back button opens and closes. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsTest : PlayerTest() {
    @get:Rule
    val folder = TemporaryFolder()

    private fun openSettings(): MainActivity {
        registered()
        val activity = launch()
        assertTrue(Device.runUntil(5) { vm(activity).regStatus == RegStatus.REGISTERED })
        activity.onBackPressedDispatcher.onBackPressed()
        // Fails at once if the back press didn't bring up the Settings text.
        assertTrue(Screen.shows(activity, "Settings"))
        return activity
    }

    @Test
    fun backOpensAndClosesAndTheControlsStoreTheirSettings() {
        val activity = openSettings()
        val prefs = vm(activity).appPreferences
        // Each click opens a section or picks an entry, and the choice is stored at once in the
        // view model's preferences: "Fade" gives slideAnim "fade".
        Screen.click(activity, "Slide settings")
        Screen.click(activity, "Slide animation")
        Screen.click(activity, "Fade")
        assertEquals("fade", prefs.value.slideAnim)
        Screen.click(activity, "Web view cache clearing")
        Screen.click(activity, "Often")
        assertEquals(CacheClearInterval.HIGH.value, prefs.value.cacheClearInterval)
        // Matching is by substring and takes the first clickable match in tree order; "Show the
        // playlist QR code" also contains these words, but the assertion expects the cloud-icon
        // switch to come first.
        Screen.click(activity, "Show the")
        assertTrue(prefs.value.cloudIconVisibility)
        Screen.click(activity, "Show the playlist QR code")
        // This switch is sent to the server, so the wait is on the server's record, not on local
        // preferences.
        assertTrue(Device.runUntil(2) { server.devices[Device.KEY]!!.showPlaylistQR == true })

        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(Screen.shows(activity, "Settings"))
    }

    @Test
    fun resetAsksThenClearsTheStoredSettings() {
        val activity = openSettings()
        // A non-default animation is stored first, so the reset has something to remove.
        vm(activity).settingsManager.updateSlideAnimation(SlideAnimTypes.ZOOM)
        Screen.click(activity, "Reset")
        assertTrue(Screen.shows(activity, activity.getString(R.string.reset_title)))
        Screen.click(activity, "OK")
        val prefs = activity.getSharedPreferences("com.evridor.apps.digitalsignage", Context.MODE_PRIVATE)
        // Reset removes the key rather than writing a default value.
        assertFalse(prefs.contains("slide_anim"))
    }

    @Test
    fun unregisterAsksThenUnregisters() {
        val activity = openSettings()
        Screen.click(activity, "Unregister")
        assertTrue(Screen.shows(activity, activity.getString(R.string.unregister_title)))
        Screen.click(activity, "OK")
        // Both the view model and the server's record must show the device unregistered.
        assertTrue(Device.runUntil(2) { vm(activity).regStatus == RegStatus.UNREGISTERED })
        assertEquals(SignageServer.UNREGISTERED, server.devices[Device.KEY]!!.status)
    }

    @Test
    fun updateIsCheckedDownloadedVerifiedAndHandedToTheInstaller() {
        // 2048 known bytes, so the downloaded file's length shows that the whole APK arrived.
        server.publishUpdate("4.5.0", ByteArray(2048) { it.toByte() })
        val activity = openSettings()
        Screen.click(activity, "Check for updates")
        assertTrue(Device.runUntil(2) { Screen.shows(activity, "Download version 4.5.0") })
        Screen.click(activity, "Download version 4.5.0")
        val app = RuntimeEnvironment.getApplication()
        var install: Intent? = null
        assertTrue(Device.runUntil(2) {
            // Drains the started activities until an ACTION_VIEW one appears; the sequence ends
            // when none is left, giving null.
            install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals(2048L, File(app.filesDir, "app.apk").length())

        // an APK that no longer matches the published SHA-256 is refused
        server.publishUpdate("4.5.0", ByteArray(16))
        // Cleared so that the latest toast can only come from this second download.
        ShadowToast.reset()
        // Same version label, so it is the same button; only the bytes differ, so a refusal can
        // come only from the hash check.
        Screen.click(activity, "Download version 4.5.0")
        assertTrue(Device.runUntil(2) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.signature_verification_failed) })
    }

    @Test
    fun crashlyticsSwitchAsksFirstAndTheStoredChoiceAppliesAtStart() {
        val activity = openSettings()
        Screen.click(activity, "Send crash reports")
        assertTrue(Screen.shows(activity, activity.getString(R.string.crashlytics_title)))
        Screen.click(activity, "Cancel")
        // Cancel must close the dialog.
        assertFalse(Screen.shows(activity, activity.getString(R.string.crashlytics_title)))

        // the stored choice takes effect when the app starts
        val app = activity.application as DSApplication
        app.getSharedPreferences("com.evridor.apps.digitalsignage", Context.MODE_PRIVATE)
            .edit().putBoolean("crashlytics_enabled", true).commit()
        // Running onCreate again makes the application apply the stored crashlytics_enabled flag,
        // as it does at start.
        app.onCreate()
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)
    }

    @Test
    fun quitFinishesTheActivity() {
        val activity = openSettings()
        Screen.click(activity, "Quit")
        // Quit finishes the activity, not just the settings screen.
        assertTrue(activity.isFinishing)
    }
}
