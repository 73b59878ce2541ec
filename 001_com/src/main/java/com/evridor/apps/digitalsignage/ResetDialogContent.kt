/*
 * Composable row of Cancel and OK buttons for the reset dialog. Cancel only hides the dialog
 * through the shared flag. OK wipes the app's user data through the system ActivityManager, then
 * clears the SharedPreferences it was given.
 */
package com.evridor.apps.digitalsignage

import android.app.ActivityManager
import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ResetDialogContent(showResetDialog: MutableState<Boolean>, prefs: SharedPreferences) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        val context = LocalContext.current
        // The ActivityManager is fetched from the current composition context on every
        // recomposition, before either button is pressed.
        val manager: ActivityManager = context.getSystemService(ActivityManager::class.java)
        FocusableButton(stringResource(R.string.cancel), 120.dp, { showResetDialog.value = false })
        // OK clears all app user data first and the given preferences second; it leaves the dialog
        // flag unchanged.
        FocusableButton(stringResource(R.string.ok), 120.dp, {
            manager.clearApplicationUserData()
            prefs.edit().clear().apply()
        })
    }
}
