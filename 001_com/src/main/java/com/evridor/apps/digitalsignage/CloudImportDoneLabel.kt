/*
 * Renders the importing_cloud_content_done string resource as white Text, with no layout beyond
 * its colour.
 */
package com.evridor.apps.digitalsignage

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

@Composable
fun CloudImportDoneLabel() {
    Text(stringResource(R.string.importing_cloud_content_done), color = Color.White)
}
