/*
 * Talks JSON over HTTP to an office server, trying the configured base addresses in order. Every
 * request goes through call, which returns the first HTTP response it gets. It moves on to the
 * next address only when a host can't be resolved or a connection fails, and any other IO error
 * propagates at once. Public methods build the body, add the device Authorization header from a
 * Provisioning where needed, and turn the status code into typed results. activate and migrate
 * tell refused apart from unreachable, most other methods reduce any failure to null or false, and
 * devicePost and deviceGet return the raw Reply without catching anything.
 */
package com.pelnenix.player.core

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 办公室服务端的 HTTP/JSON 客户端：按顺序尝试各地址，
 * 主机不可解析或连接失败时换下一个。
 */
class OfficeClient(private val bases: List<String>) {

    /**
     * Builds the header value "Device <deviceId>:<deviceCredential>" that is sent as Authorization
     * by every device-authenticated request.
     */
    private fun auth(p: Provisioning) = "Device ${p.deviceId}:${p.deviceCredential}"

    /** 单次 HTTP 结果 */
    data class Reply(val code: Int, val body: String)

    private fun call(
        method: String,
        path: String,
        body: JSONObject?,
        authHeader: String?,
    ): Reply {
        /**
         * Keeps only the most recent host-resolution or connection failure, so when every address
         * fails the caller sees the last one.
         */
        var lastError: IOException? = null
        /**
         * Blank entries are skipped, and if none remain the loop never runs and the fallback
         * IOException is thrown.
         */
        for (base in bases.filter { it.isNotBlank() }) {
            try {
                val conn = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.requestMethod = method
                conn.useCaches = false
                conn.setRequestProperty("Accept", "application/json")
                if (authHeader != null) conn.setRequestProperty("Authorization", authHeader)
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Any HTTP status, 4xx and 5xx included, counts as reaching the server and returns
                // without trying the next base.
                val code = conn.responseCode
                // For codes of 400 and above the body comes from errorStream, which can be null;
                // the body text is then empty.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                conn.disconnect()
                return Reply(code, text)
            } catch (e: UnknownHostException) {
                lastError = e
            } catch (e: ConnectException) {
                lastError = e
            }
            // 其它异常（SSL 等）直接上抛给调用方决定语义
        }
        throw lastError ?: IOException("no office address configured")
    }

    /** 激活码走 /v1/activate，旧令牌迁移走 /v1/migrate。 */
    fun activate(
        code: String,
        deviceKeyB64: String,
        appVersion: String,
        versionCode: Int,
        model: String,
    ): ActivationResult = try {
        val r = call("POST", "/v1/activate",
            OfficeBodies.activation(code, deviceKeyB64, appVersion, versionCode, model), null)
        // Any 4xx is a refusal carrying the server's reason, or "refused" if the body isn't JSON
        // or lacks a reason; 3xx, 5xx and other non-200 codes count as unreachable, and a 200
        // whose body fails to parse lands in the catch below.
        when {
            r.code == 200 -> ActivationResult.Ok(Provisioning.fromJson(JSONObject(r.body)))
            r.code in 400..499 -> ActivationResult.Refused(
                runCatching { JSONObject(r.body).optString("reason", "refused") }
                    .getOrElse { "refused" },
            )
            else -> ActivationResult.Unreachable("http ${r.code}")
        }
    } catch (e: Exception) {
        // Errors rethrown by call and parse failures become Unreachable labelled with the
        // exception's simple class name, such as "ConnectException".
        ActivationResult.Unreachable(e.javaClass.simpleName)
    }

    /**
     * Uses the same status mapping as activate, but posts the old token to /v1/migrate and returns
     * MigrateResult values.
     */
    fun migrate(
        oldToken: String,
        deviceKeyB64: String,
        appVersion: String,
        versionCode: Int,
        model: String,
    ): MigrateResult = try {
        val r = call("POST", "/v1/migrate",
            OfficeBodies.migrate(oldToken, deviceKeyB64, appVersion, versionCode, model), null)
        when {
            r.code == 200 -> MigrateResult.Ok(Provisioning.fromJson(JSONObject(r.body)))
            r.code in 400..499 -> MigrateResult.Refused(
                runCatching { JSONObject(r.body).optString("reason", "refused") }
                    .getOrElse { "refused" },
            )
            else -> MigrateResult.Unreachable("http ${r.code}")
        }
    } catch (e: Exception) {
        MigrateResult.Unreachable(e.javaClass.simpleName)
    }

    /** provisioning 拉取：非 200 或出错时返回 null。 */
    fun provisioning(p: Provisioning): Provisioning? = runCatching {
        val r = call("GET", "/v1/provisioning", null, auth(p))
        // The current deviceCredential is passed to fromJson together with the response body.
        if (r.code == 200) Provisioning.fromJson(JSONObject(r.body), p.deviceCredential) else null
    }.getOrNull()

    fun lineup(p: Provisioning): List<Channel>? = runCatching {
        val r = call("GET", "/v1/lineup", null, auth(p))
        // A missing "channels" array or a channel without id or name throws, and getOrNull then
        // turns the whole lineup into null rather than a partial list.
        if (r.code != 200) return@runCatching null
        val chans = JSONObject(r.body).getJSONArray("channels")
        (0 until chans.length()).map { i ->
            val ch = chans.getJSONObject(i)
            // An empty or whitespace group_id gives a null group; group_rank and group_sort are
            // null when absent or JSON null, and group_sort is also null when it is blank after
            // trimming.
            Channel(
                id = ch.getString("id"),
                name = ch.getString("name"),
                network = ch.optString("network", ""),
                group = ch.optString("group_id", "").trim().takeIf { it.isNotBlank() },
                groupRank = if (ch.has("group_rank") && !ch.isNull("group_rank")) ch.optInt("group_rank") else null,
                groupSort = if (ch.has("group_sort") && !ch.isNull("group_sort")) ch.optString("group_sort", "").trim().takeIf { it.isNotBlank() } else null,
            )
        }
    }.getOrNull()

    /** check-in：200 视为成功（commands/provisioning_changed/update_available）。 */
    fun checkIn(
        p: Provisioning,
        appVersion: String,
        versionCode: Int,
        acks: List<Ack>,
        lastCommandId: String?,
    ): CheckInAnswer? = runCatching {
        val r = call(
            "POST", "/v1/checkin",
            OfficeBodies.checkIn(p.deviceId, appVersion, versionCode, acks, lastCommandId),
            auth(p),
        )
        if (r.code != 200) return@runCatching null
        val o = JSONObject(r.body)
        // A missing commands array gives an empty list, absent id or name read as "", and both
        // flags default to false.
        val arr = o.optJSONArray("commands") ?: JSONArray()
        CheckInAnswer(
            commands = (0 until arr.length()).map {
                val c = arr.getJSONObject(it)
                Command(c.optString("id"), c.optString("name"))
            },
            provisioningChanged = o.optBoolean("provisioning_changed", false),
            updateAvailable = o.optBoolean("update_available", false),
        )
    }.getOrNull()

    /** 带设备凭证的原样请求，返回原始结果。 */
    fun devicePost(p: Provisioning, path: String, body: JSONObject): Reply =
        call("POST", path, body, auth(p))

    /**
     * Nothing is caught here, so connection errors reach the caller and every HTTP status comes
     * back as a Reply to interpret.
     */
    fun deviceGet(p: Provisioning, pathAndQuery: String): Reply =
        call("GET", pathAndQuery, null, auth(p))

    fun statusVerdict(p: Provisioning, channelId: String): StatusVerdict? {
        return runCatching {
            // The channel id is URL-encoded, so "a b" is sent as "a+b".
            val path = "/v1/status?channel=" + URLEncoder.encode(channelId, "UTF-8")
            val r = call("GET", path, null, auth(p))
            if (r.code != 200) null else StatusVerdict.fromJson(JSONObject(r.body))
        }.getOrNull()
    }

    /** 崩溃/事故报告上报；有 provisioning 时带设备凭证。 */
    fun postReport(p: Provisioning?, kind: String, body: JSONObject): Boolean = runCatching {
        // Any kind other than "crash" goes to the incident endpoint, and without a provisioning no
        // Authorization header is sent.
        val path = if (kind == "crash") "/v1/diagnostics/crash" else "/v1/diagnostics/incident"
        val code = call("POST", path, body, p?.let { auth(it) }).code
        code in 200..299
    }.getOrDefault(false)

    /** 暂停续租：2xx 视为接受，其它状态码返回未接受。 */
    fun hold(p: Provisioning, req: HoldRequest): HoldAck? = runCatching {
        // A null copyGeneration is sent as JSON null, so the copy_generation key is always
        // present.
        val body = JSONObject()
            .put("channel_id", req.channelId)
            .put("hold_seq", req.holdSeq)
            .put("app_version", req.appVersion)
            .put("version_code", req.versionCode)
            .put("copy_generation", req.copyGeneration ?: JSONObject.NULL)
        val r = call("POST", "/v1/hold", body, auth(p))
        // A non-2xx status gives HoldAck(false, null); the result is null only when an exception
        // is thrown.
        if (r.code !in 200..299) return@runCatching HoldAck(false, null)
        val parsed = runCatching { JSONObject(r.body) }.getOrNull()
        // A 2xx with a non-JSON body still counts as ok with a null copyGeneration, which is read
        // from the camelCase key even though the request uses copy_generation.
        HoldAck(ok = true, copyGeneration = parsed?.takeIf { it.has("copyGeneration") && !it.isNull("copyGeneration") }?.optLong("copyGeneration"))
    }.getOrNull()

    /** 读取服务端的频道状态。 */
    fun status(p: Provisioning, channelId: String): OfficeStatus? = runCatching {
        val path = "/v1/office/status?channel_id=" + URLEncoder.encode(channelId, "UTF-8")
        val r = call("GET", path, null, auth(p))
        if (r.code != 200) return@runCatching null
        // An unparseable body hands null to OfficeStatus.fromJson instead of throwing.
        OfficeStatus.fromJson(runCatching { JSONObject(r.body) }.getOrNull())
    }.getOrNull()
}
