/*
 * Connects the page's JavaScript to the device. Slide changes reported by the page are sent to the
 * server API on a background coroutine, and calendar widget state sets the LED color. Each slide
 * report also counts toward a reload threshold that fires onReloadNeeded, which the owner of this
 * object must set. Methods marked @JavascriptInterface are called by the WebView on a thread other
 * than the main one, so the callback also runs off the main thread.
 */
package com.evridor.apps.digitalsignage.util

import android.util.Log
import android.webkit.JavascriptInterface
import androidx.compose.ui.graphics.Color
import com.evridor.apps.digitalsignage.DSAPI
import com.evridor.apps.digitalsignage.UpdateActiveSlideInfoReq
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class WebAppInterface(private val api: DSAPI, private val deviceKey: String) {

    companion object {
        // Name under which this object is exposed to the page's JavaScript
        const val JS_INTERFACE_NAME = "Sho"
        /**
         * With 50, the 50th slide report resets the count to 0 and requests a reload, so a reload
         * follows every 50 reports.
         */
        const val RELOAD_AFTER_TRANSITIONS = 50
    }

    private var slideTransitionCount = 0

    /**
     * If this is left null, the counter still resets at the threshold but no reload happens.
     */
    var onReloadNeeded: (() -> Unit)? = null

    @JavascriptInterface
    fun updateActiveSlideInfo(inPlaylistId: String, inSlideId: String) {
        // The two-argument form reports an untracked slide with a duration of 0.
        checkReloadNeeded()
        submitActiveSlideUpdate(inPlaylistId, inSlideId, false, 0)
    }

    @JavascriptInterface
    fun updateActiveSlideInfo(inPlaylistId: String, inSlideId: String, inTracked: Boolean, inDuration: Double) {
        checkReloadNeeded()

        // toInt truncates toward zero, so 7.9 becomes 7, and NaN becomes 0.
        val durationInt = inDuration.toInt()
        submitActiveSlideUpdate(inPlaylistId, inSlideId, inTracked, durationInt)
    }

    /**
     * Counts the page's slide transitions; every RELOAD_AFTER_TRANSITIONS of them the web view is
     * reloaded.
     */
    private fun checkReloadNeeded() {
        slideTransitionCount++
        if (slideTransitionCount >= RELOAD_AFTER_TRANSITIONS) {
            slideTransitionCount = 0
            onReloadNeeded?.invoke()
        }
    }

    private fun submitActiveSlideUpdate(inPlaylistId: String, inSlideId: String, inTracked: Boolean, inTime: Int) {
        // The request is sent without waiting, so the JavaScript call returns at once. A failed
        // request is only logged and is not retried.
        GlobalScope.launch {
            try {
                val req = UpdateActiveSlideInfoReq(
                        deviceKey = deviceKey,
                        activePlaylistId = inPlaylistId,
                        activeSlideId = inSlideId,
                        tracked = inTracked,
                        time = inTime
                )
                api.updateActiveSlideInfo(req)
            } catch (e: HttpException) {
                // HttpException is caught first so its HTTP message is logged; any other failure
                // falls through to the general handler.
                Log.e("WebAppInterface", "HTTP exception updating active slide info: ${e.message()}")
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Exception updating active slide info: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun updateWidgetState(widgetType: String, stateJson: String) {
        Log.d("WebAppInterface", "Widget state: type=$widgetType, json=$stateJson")

        // Other widget types are only logged and have no effect.
        if (widgetType == "calendar") {
            try {
                val json = JSONObject(stateJson)
                // A missing key yields null, while a JSON null value comes back as the text
                // "null", which is why the next check also tests for that string.
                val color = json.optString("color", null)

                if (color.isNullOrBlank() || color == "null") {
                    LedController.turnOff()
                } else {
                    // If parseHexColor returns null, the LEDs are turned off instead.
                    parseHexColor(color)?.let {
                        LedController.setSolidColor(it)
                    } ?: LedController.turnOff()
                }
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Failed to parse calendar widget state", e)
                // Malformed JSON turns the LEDs off rather than leaving an earlier color lit.
                LedController.turnOff()
            }
        }
    }

}
