package com.evridor.apps.digitalsignage

/**
 * Unlike the setting enums, this has no string value, and UNKNOWN is ordinal zero.
 */
internal enum class SlideshowMode {
    UNKNOWN,
    USB,
    CLOUD
}
