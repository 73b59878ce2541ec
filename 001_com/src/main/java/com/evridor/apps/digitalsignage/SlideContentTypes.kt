/*
 * Each content scaling mode pairs its constant with a lowercase string value.
 */
package com.evridor.apps.digitalsignage

enum class SlideContentTypes(val value: String) {
    FIT("fit"),
    FILL("fill")
}
