/*
 * Launches the player with no stored registration and reads its first screen. Online, it shows the
 * welcome text with four steps once registration is pending; offline, the registration error
 * string. Each test waits on the view model's status first, since the screen follows it.
 */
package com.evridor.apps.digitalsignage

import com.evridor.apps.digitalsignage.data.RegStatus
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Job 1: the welcome screen with its registration steps; offline, the registration error. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest : PlayerTest() {
    @Test
    fun welcomeScreenShowsTheRegistrationSteps() {
        val activity = launch()
        Device.runUntil(5) { vm(activity).regStatus is RegStatus.PENDING }
        val texts = Screen.texts(activity)
        // The texts go into the failure message, so a missing step shows what was on screen
        // instead.
        assertTrue(texts.toString(), texts.containsAll(listOf("Welcome", "Step 1", "Step 2", "Step 3", "Step 4")))
    }

    @Test
    fun offlineTheRegistrationErrorShows() {
        val activity = launch(online = false)
        Device.runUntil(5) { vm(activity).regStatus == RegStatus.ERROR }
        assertTrue(Screen.shows(activity, activity.getString(R.string.error_during_registration)))
    }
}
