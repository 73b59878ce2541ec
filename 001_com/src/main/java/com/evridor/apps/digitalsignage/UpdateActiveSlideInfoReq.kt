/*
 * Carries the device key, the active playlist and slide IDs, a tracked flag and a time, all with
 * defaults.
 */
package com.evridor.apps.digitalsignage

data class UpdateActiveSlideInfoReq(
    val deviceKey: String="",
    val activePlaylistId: String="",
    val activeSlideId: String="",
    val tracked: Boolean = false,
    val time: Int = 0
)
