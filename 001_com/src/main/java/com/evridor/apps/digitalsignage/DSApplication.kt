package com.evridor.apps.digitalsignage

import android.app.Application
import android.content.Context
import com.evridor.apps.digitalsignage.data.AppContainer
import com.evridor.apps.digitalsignage.data.DefaultAppContainer
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Holds the app's single AppContainer. The Crashlytics switch is stored as crashlytics_enabled
 * and takes effect here, when the app starts.
 */
class DSApplication : Application() {
    lateinit var appContainer: AppContainer

    override fun onCreate() {
        super.onCreate()
        appContainer = DefaultAppContainer(this)
        // Returns the app that Firebase's start-up provider made, or makes it where none ran.
        FirebaseApp.initializeApp(this)
        val prefs = getSharedPreferences("com.evridor.apps.digitalsignage", Context.MODE_PRIVATE)
        FirebaseCrashlytics.getInstance()
            .setCrashlyticsCollectionEnabled(prefs.getBoolean("crashlytics_enabled", false))
    }
}
