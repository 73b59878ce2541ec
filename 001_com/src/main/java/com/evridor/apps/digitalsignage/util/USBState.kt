/*
 * Declares the read-only state flows for a USB media copy: connection and mount status, media
 * found, progress, file counts, current file, error and completion.
 */
package com.evridor.apps.digitalsignage.util

import java.io.File

import kotlinx.coroutines.flow.StateFlow

interface USBState {
    val usbConnected: StateFlow<Boolean>
    val usbMediaMounted: StateFlow<Boolean>
    val progress: StateFlow<Int>
    val mediaFiles: StateFlow<Array<File>>
    val error: StateFlow<String>
    val fileBeingCopied: StateFlow<String>
    val numFilesToCopy: StateFlow<Int>
    val processingDone: StateFlow<Boolean>
}
