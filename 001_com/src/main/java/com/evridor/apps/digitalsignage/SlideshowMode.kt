/*
 * Source of slides: USB, CLOUD, or UNKNOWN before one is known.
 */
package com.evridor.apps.digitalsignage

enum class SlideshowMode {
    UNKNOWN,
    USB,
    CLOUD
}
