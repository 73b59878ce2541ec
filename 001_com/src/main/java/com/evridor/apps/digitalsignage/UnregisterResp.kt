/*
 * Holds an unregister reply: a success flag and a message, defaulting to false and empty.
 */
package com.evridor.apps.digitalsignage

data class UnregisterResp(
    val success: Boolean = false,
    val msg: String = ""
)
