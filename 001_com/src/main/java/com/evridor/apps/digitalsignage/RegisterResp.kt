package com.evridor.apps.digitalsignage

import com.google.gson.annotations.SerializedName

/**
 * deviceId is read from the JSON field named id; status defaults to -1.
 */
data class RegisterResp(val status: Int = -1, @SerializedName("id") val deviceId: String = "") {
}
