/*
 * Converts the provisioning payload to and from JSON: device fields sit at the top level, with
 * household and door fields nested under their own objects, and fromJson reads exactly the keys
 * toJson writes, so a round trip without an override gives an equal value.
 */
package com.pelnenix.player.core

import org.json.JSONException
import org.json.JSONObject

/** The provisioning payload: device, household and door credentials. */
data class Provisioning(
    val deviceId: String,
    val deviceName: String,
    val deviceCredential: String,
    val householdId: String,
    val householdName: String,
    val doorBase: String,
    val streamingCredential: String,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("device_name", deviceName)
        .put("device_credential", deviceCredential)
        .put("household", JSONObject().put("id", householdId).put("name", householdName))
        .put("door", JSONObject().put("base", doorBase).put("streaming_credential", streamingCredential))

    companion object {
        /** Decode a provisioning payload. [keepCredential], when given, is used
         *  instead of the payload's device credential. */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject, keepCredential: String? = null): Provisioning {
            // getJSONObject throws when household or door is missing or not an object, so such a
            // payload fails as a whole.
            val h = o.getJSONObject("household")
            val d = o.getJSONObject("door")
            // When keepCredential is non-null, the elvis operator never reads device_credential,
            // so the payload may omit it.
            return Provisioning(
                deviceId = o.getString("device_id"),
                deviceName = o.getString("device_name"),
                deviceCredential = keepCredential ?: o.getString("device_credential"),
                householdId = h.getString("id"),
                householdName = h.getString("name"),
                doorBase = d.getString("base"),
                streamingCredential = d.getString("streaming_credential"),
            )
        }
    }
}
