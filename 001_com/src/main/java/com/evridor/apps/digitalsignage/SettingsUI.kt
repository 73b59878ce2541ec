/*
 * Compares dotted app version strings and saves slide settings to SharedPreferences. Each commit
 * helper opens an editor, writes the enum's value string under its own fixed key and calls apply,
 * which writes asynchronously.
 */
package com.evridor.apps.digitalsignage

import android.content.SharedPreferences

// Returns a positive value if v2 is newer than v1, negative if older, 0 if equal, or null if not comparable
fun compareAppVersions(v1: String, v2: String): Int? {

    var result: Int? = null

    if (v1 == v2) {
        result = 0
    }
    else {

        // Accepts only two or three digit groups, such as "1.2" or "1.2.3"; any other form leaves
        // the result null.
        val pattern = Regex("^\\d+\\.\\d+(\\.\\d+)?$")

        if (pattern.containsMatchIn(v1) && pattern.containsMatchIn(v2)) {

            var num1: List<Int>? = null

            // A digit group too large for Int throws here, so the list stays null and the result
            // is null.
            try {
                num1 = v1.split(".").map { it.toInt() }
            } catch (_: NumberFormatException) {
            }

            var num2: List<Int>? = null

            try {
                num2 = v2.split(".").map { it.toInt() }
            } catch (_: NumberFormatException) {
            }

            if (num1 != null && num2 != null && num1.size >= 2 && num2.size >= 2) {
                val v1_d1 = num1[0]
                val v1_d2 = num1[1]
                var v1_d3: Int? = null;
                if (num1.size == 3) v1_d3 = num1[2]

                val v2_d1 = num2[0]
                val v2_d2 = num2[1]
                var v2_d3: Int? = null;
                if (num2.size == 3) v2_d3 = num2[2]

                // Major and minor numbers decide first: "1.2" against "1.3" gives 1.
                if (v2_d1 > v1_d1 || (v2_d1 == v1_d1 && v2_d2 > v1_d2)) {
                    result = 1
                }
                else if (v2_d1 < v1_d1 || (v2_d1 == v1_d1 && v2_d2 < v1_d2)) {
                    result = -1
                }
                else if (num2.size == 3 && num1.size == 2) {
                    result = 1
                }
                else if (num2.size == 2 && num1.size == 3) {
                    result = -1
                }
                else if (v1_d3 != null && v2_d3 != null) {
                    // Returns the patch difference itself, so "1.2.3" against "1.2.7" gives 4, not
                    // 1.
                    result = v2_d3 - v1_d3
                }
            }
        }
    }

    return result
}

fun commitAnimationToPrefs(prefs: SharedPreferences, anim: SlideAnimTypes) {

    val editor = prefs.edit()
    editor.putString("slide_anim", anim.value)
    editor.apply()
}

fun commitContentToPrefs(prefs: SharedPreferences, content: SlideContentTypes) {

    val editor = prefs.edit()
    editor.putString("slide_content", content.value)
    editor.apply()
}

fun commitPlayerToPrefs(prefs: SharedPreferences, content: SlidePlayerTypes) {

    val editor = prefs.edit()
    editor.putString("slide_player", content.value)
    editor.apply()
}

fun commitCacheClearToPrefs(prefs: SharedPreferences, content: CacheClearInterval) {

    val editor = prefs.edit()
    editor.putString("cache_clear_interval", content.value)
    editor.apply()
}
