/*
 * Each player choice pairs its constant with a snake_case string value.
 */
package com.evridor.apps.digitalsignage

enum class SlidePlayerTypes(val value: String) {
    EXOPLAYER("exo_player"),
    MEDIAPLAYER("media_player")
}
