/*
 * Lists three payload states in order: INIT, DOWNLOADING, DONE.
 */
package com.evridor.apps.digitalsignage

enum class PayloadStatus {
    INIT,
    DOWNLOADING,
    DONE
}
