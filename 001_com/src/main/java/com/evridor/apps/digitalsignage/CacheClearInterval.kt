/*
 * Three cache clearing levels, each paired with its lowercase string value.
 */
package com.evridor.apps.digitalsignage

enum class CacheClearInterval(val value: String) {
    HIGH("high"), MEDIUM("medium"), LOW("low");
}
