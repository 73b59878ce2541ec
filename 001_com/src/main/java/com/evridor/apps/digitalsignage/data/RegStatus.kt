/*
 * Maps integer codes to registration states: 0–3 pick their matching state, anything else yields
 * ERROR, and each PENDING decode is a new instance with an empty deviceId.
 */
package com.evridor.apps.digitalsignage.data

sealed class RegStatus(val value: Int) {
    companion object {
        fun fromInt(status: Int): RegStatus {
            return when (status) {
                0 -> UNREGISTERED
                1 -> PENDING()
                2 -> REGISTERED
                3 -> VERIFYING
                else -> ERROR
            }
        }
    }
    object UNREGISTERED: RegStatus(0)
    data class PENDING(var deviceId: String = ""): RegStatus(1)
    object REGISTERED: RegStatus(2)
    object VERIFYING: RegStatus(3)
    object ERROR: RegStatus(4)
}
