/*
 * Pairs a slide's file with an optional duration that may be null.
 */
package com.evridor.apps.digitalsignage

import java.io.File

data class SlideData(val file: File, val duration: Long?)
