/*
 * Color constants in 0xAARRGGBB form that the theme and screens draw from; the top byte is alpha,
 * so 0xFF is fully opaque.
 */
package com.evridor.apps.digitalsignage.ui.theme

import androidx.compose.ui.graphics.Color

val Purple200 = Color(0xFFBB86FC)
val Purple500 = Color(0xFF6200EE)
val Purple700 = Color(0xFF3700B3)
val Teal200 = Color(0xFF03DAC5)

val Grey0 = Color(0xFFE0E0E0)
val Grey1 = Color(0xFFFAFAFA)
val Grey2 = Color(0xFF838383)
val Grey3 = Color(0xFF424242)
/**
 * Same grey as Grey3 with alpha 0x80, about half opaque.
 */
val Grey3Transparent = Color(0x80424242)

val DSRed = Color(0xFFC91E4E)
val DSDarkRed = Color(0xFF7C0E40)

val ButtonFocusBorder = Color(0xFF2B6CC7)

val SettingsPink1 = Color(0xFFF3EDF7)
val SettingsPink2 = Color(0xFFFEF7FF)
/**
 * Alpha 0x1E makes this a faint overlay, about 12 percent opaque.
 */
val SettingsGray = Color(0x1E1D1B20)
val SettingsPurple1 = Color(0xFF6750A4)
val SettingsPurple2 = Color(0xFFEADDFF)
