/*
 * Builds the JSON payloads for code activation, token migration and check-in. Activation and
 * migration send the same device fields and differ only in the credential they carry. Each call
 * returns a new JSONObject.
 */
package com.pelnenix.player.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON request bodies for activation, migration and check-in.
 */
object OfficeBodies {
    /**
     * The code is trimmed and upper-cased, so " ab12 " is sent as "AB12"; the device key is passed
     * on unchanged.
     */
    fun activation(code: String, deviceKeyB64: String, appVersion: String,
                   versionCode: Int, model: String): JSONObject =
        JSONObject()
            .put("code", code.trim().uppercase())
            .put("device_key", deviceKeyB64)
            .put("surface", Surface.CLASS)
            .put("app_version", appVersion)
            .put("version_code", versionCode)
            .put("model", model)

    /**
     * Unlike the activation code, the old token is sent exactly as given, with no trimming or case
     * change.
     */
    fun migrate(oldToken: String, deviceKeyB64: String, appVersion: String,
                versionCode: Int, model: String): JSONObject =
        JSONObject()
            .put("old_token", oldToken)
            .put("device_key", deviceKeyB64)
            .put("surface", Surface.CLASS)
            .put("app_version", appVersion)
            .put("version_code", versionCode)
            .put("model", model)

    fun checkIn(deviceId: String, appVersion: String, versionCode: Int,
                acks: List<Ack>, lastCommandId: String?): JSONObject {
        // Each ack becomes an object with id, name and result, kept in list order; an empty list
        // still sends an empty array.
        val arr = JSONArray()
        acks.forEach { a ->
            arr.put(JSONObject().put("id", a.id).put("name", a.name).put("result", a.result))
        }
        // every key present: last_command_id is null, never omitted.
        return JSONObject()
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .put("version_code", versionCode)
            .put("acks", arr)
            .put("last_command_id", lastCommandId ?: JSONObject.NULL)
    }
}
