/*
 * Top-level helpers that send custom keys and WebView render-process crashes to Firebase
 * Crashlytics, but only while collection is enabled.
 */
package com.evridor.apps.digitalsignage.util

import android.webkit.RenderProcessGoneDetail
import com.google.firebase.crashlytics.FirebaseCrashlytics

fun addCustomDataToCrashlytics(name: String, value: String) {
    // When collection is disabled, takeIf yields null and the key is silently dropped.
    FirebaseCrashlytics.getInstance().takeIf { it.isCrashlyticsCollectionEnabled }?.setCustomKey(name, value)
}

fun logWebViewCrash(detail: RenderProcessGoneDetail?) {
    FirebaseCrashlytics.getInstance().takeIf { it.isCrashlyticsCollectionEnabled }?.recordException(RuntimeException("Render process gone: $detail"))
}
