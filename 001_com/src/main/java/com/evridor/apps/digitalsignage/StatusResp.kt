/*
 * Holds a single integer status, which is -1 when none is given.
 */
package com.evridor.apps.digitalsignage

data class StatusResp(val status: Int = -1)
