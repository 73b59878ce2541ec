package com.evridor.apps.digitalsignage

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Starts the player as a device would, with Robolectric as its host:
 *   PlayerStart SERVER_URL SECONDS SCREENSHOT.png
 * The app's log goes to standard output; after SECONDS of running, the window is drawn to the PNG.
 * It is a start, not a test: the README runs it through its main.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class PlayerStart {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        Device.boot()
        Device.connect()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(System.getProperty("start.seconds").toInt() * 10) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty("start.screenshot")).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: ${System.getProperty("start.screenshot")}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("signage.api.url", args[0])
            System.setProperty("start.seconds", args[1])
            System.setProperty("start.screenshot", File(args[2]).absolutePath)
            val result = JUnitCore.runClasses(PlayerStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
