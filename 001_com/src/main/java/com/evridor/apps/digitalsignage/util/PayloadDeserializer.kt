/*
 * Gson deserializer that chooses a response subtype by reading the numeric "type" field before
 * decoding. A type of 0 is decoded as a Playlist and 1 as an Alert, each through the context. A
 * parse failure gives an empty instance of the chosen subtype instead of an error, and a missing
 * or other type gives an empty Playlist.
 */
package com.evridor.apps.digitalsignage.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.evridor.apps.digitalsignage.AlertOrPlaylistResp
import java.lang.reflect.Type

class PayloadDeserializer : JsonDeserializer<AlertOrPlaylistResp?> {
    public override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): AlertOrPlaylistResp? {
        // A null element or context gives null instead of throwing.
        if (context == null || json == null) return null
        val jsonObject: JsonObject = json.asJsonObject
        val response: AlertOrPlaylistResp
        // For example, "type": 1 yields an Alert, while "type": 2 or no type field yields an empty
        // Playlist.
        if (jsonObject.has("type") && jsonObject.get("type").asInt == 0) response =
            try {
                context.deserialize<AlertOrPlaylistResp.Playlist>(json, AlertOrPlaylistResp.Playlist::class.java)!!
            } catch (e: JsonParseException) {
                AlertOrPlaylistResp.Playlist()
            }
        else if (jsonObject.has("type") && jsonObject.get("type").asInt == 1) response =
            try {
                context.deserialize<AlertOrPlaylistResp.Alert>(json, AlertOrPlaylistResp.Alert::class.java)!!
            } catch (e: JsonParseException) {
                AlertOrPlaylistResp.Alert()
            }
        else response = AlertOrPlaylistResp.Playlist()
        return response
    }
}
