/*
 * Each animation style pairs its constant with a lowercase string value.
 */
package com.evridor.apps.digitalsignage

enum class SlideAnimTypes(val value: String) {
    SLIDE("slide"),
    FADE("fade"),
    ZOOM("zoom")
}
