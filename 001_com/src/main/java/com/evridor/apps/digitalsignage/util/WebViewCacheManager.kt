/*
 * Clears the WebView's HTTP cache, web storage and cookies on a repeating schedule on the main
 * looper. enableCacheClearing picks the interval and restarts a runnable that reposts itself after
 * each clear, and disableCacheClearing stops it.
 */
package com.evridor.apps.digitalsignage.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import com.evridor.apps.digitalsignage.CacheClearInterval

class WebViewCacheManager(private val webView: WebView) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two hours in milliseconds. An interval string that matches no case keeps the interval that
     * was last set.
     */
    private var clearIntervalMS: Long = 7200000
    private val clearCacheRunnable = object : Runnable {
        override fun run() {
            clearCache()
            // The interval is read again on each run, so a new value from enableCacheClearing
            // takes effect on the next cycle.
            handler.postDelayed(this, clearIntervalMS)
        }
    }

    fun enableCacheClearing(clearInterval: String) {
        when (clearInterval) {
            // The three cases are 20 minutes, 2 hours and 12 hours.
            CacheClearInterval.HIGH.value -> clearIntervalMS = 1200000
            CacheClearInterval.MEDIUM.value -> clearIntervalMS = 7200000
            CacheClearInterval.LOW.value -> clearIntervalMS = 43200000
        }
        // The first clear runs at once and later ones follow on the interval; a schedule from an
        // earlier call is replaced.
        handler.removeCallbacks(clearCacheRunnable)
        handler.post(clearCacheRunnable)
    }

    fun disableCacheClearing() {
        handler.removeCallbacks(clearCacheRunnable)
    }

    private fun clearCache() {
        // Passing true also deletes cached files on disk, not only in memory.
        webView.clearCache(true)
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
        // flush writes the cookie removal to persistent storage straight away.
        CookieManager.getInstance().flush()
        Log.d("SHO", "WebView cache cleared")
    }
}
