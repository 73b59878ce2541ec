/*
 * Connectivity states; UNKNOWN holds only until ConnectionChecker's init sets one.
 */
package com.evridor.apps.digitalsignage.util

enum class ConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    UNKNOWN
}
