/*
 * Wraps content in MaterialTheme with the red brand palette and the shared shapes, and picks a
 * typography set from the alert and low-DPI flags. The colors always come from the light palette,
 * whatever darkTheme holds.
 */
package com.evridor.apps.digitalsignage.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

private val DarkColorPalette = darkColors(
    primary = DSRed,
    primaryVariant = DSDarkRed,
    secondary = Teal200
)

private val LightColorPalette = lightColors(
    primary = DSRed,
    primaryVariant = DSDarkRed,
    secondary = Teal200
)

@Composable
fun DigitalSignageTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    isAlertUI:Boolean = false,
    isLowDPI:Boolean = false,
    content: @Composable() () -> Unit
) {
    val colors = LightColorPalette

    // isLowDPI matters only for alert screens: alert plus low DPI gives LowDPIAlertTypography,
    // alert alone gives AlertTypography, and any non-alert call gets the default Typography.
    val typography = if(isAlertUI){
        if(isLowDPI)
            LowDPIAlertTypography
        else
            AlertTypography
    }else {
        Typography
    }

    MaterialTheme(
        colors = colors,
        typography = typography,
        shapes = Shapes,
        content = content
    )
}
