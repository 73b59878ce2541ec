package com.evridor.apps.digitalsignage.util

import androidx.compose.ui.graphics.Color

/**
 * Converts a hex color string (e.g., "#0098F2" or "#FF0098F2") to a Compose Color.
 * Supports both RGB (#RRGGBB) and ARGB (#AARRGGBB) formats.
 *
 * @param hex The hex color string
 * @return Color object, or null if the hex string is invalid
 */
fun parseHexColor(hex: String): Color? {
    return try {
        // Every '#' is removed, not only a leading one.
        val cleanHex = hex.replace("#", "")
        val colorInt = when (cleanHex.length) {
            6 -> {
                // RRGGBB format - add FF alpha prefix
                (0xFF000000 or cleanHex.toLong(16)).toInt()
            }
            8 -> {
                // AARRGGBB format - already includes alpha
                cleanHex.toLong(16).toInt()
            }
            else -> return null
        }
        Color(colorInt)
    } catch (e: Exception) {
        // Non-hex digits throw NumberFormatException and end here.
        null
    }
}
