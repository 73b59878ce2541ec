/*
 * Renders the reset string resource as black Text, unlike the other labels here, which use white.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

@Composable
fun ResetLabel() {
    Text(stringResource(R.string.reset), color = Color.Black)
}
