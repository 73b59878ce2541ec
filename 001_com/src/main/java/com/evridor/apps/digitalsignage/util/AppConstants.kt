/*
 * Defines one app-wide compile-time string constant, APP_TAG.
 */
package com.evridor.apps.digitalsignage.util

const val APP_TAG          = "SHO"
