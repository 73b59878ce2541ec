/*
 * Response model holding a single message string, empty by default.
 */
package com.evridor.apps.digitalsignage

data class UpdateActiveSlideInfoResp(
    val msg: String = "",
)
