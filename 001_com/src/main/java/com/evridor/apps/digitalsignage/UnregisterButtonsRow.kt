/*
 * Renders the Cancel and OK buttons of the unregister confirmation dialog. The buttons share two
 * flags with the caller: one shows the dialog and one marks an unregister in progress. OK runs the
 * unregister in the given coroutine scope.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UnregisterButtonsRow(
    private val unregistering: MutableState<Boolean>,
    private val showUnregisterDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val playlistVM: PlaylistVM
) {
        @Composable
        operator fun invoke() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        // Cancel clears both flags, so no in-progress state is left behind.
        FocusableButton(stringResource(R.string.cancel), 120.dp) {
            unregistering.value=false
            showUnregisterDialog.value=false
        }
        FocusableButton(stringResource(R.string.ok), 120.dp) {
            // The in-progress flag is reset only after unregister() returns inside the coroutine,
            // so it stays set while the work runs.
            scope.launch {
                playlistVM.unregister()
                unregistering.value=false
            }
            // This line runs right after launch returns, so the dialog closes before the
            // unregister finishes.
            showUnregisterDialog.value=false
        }
    }
}
}
