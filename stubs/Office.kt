/*
 * Stand-in for the office (the HTTPS JSON service that provisions TVs, serves the lineup, guide,
 * home, DVR and Vault data and sends commands at check-in) and for the door (the HLS server under
 * pool/h/<credential>/). Neither exists on this machine. The office answers on
 * https://office.streamhub.example:443 (the JVM's hosts file maps that name to 127.0.0.1; the
 * certificate comes from stubs/office-cert.sh and is trusted through javax.net.ssl.trustStore),
 * the door on a free loopback port. State lives in memory, seeded from the JSON files in stubs/office; what
 * the app writes changes later answers, and code (tests, the start example) reads and sets it
 * through the members below. Billing stays unpaid unless test code sets [paid].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Office {
    private val seedDir = File("stubs/office")
    private var https: HttpsServer? = null
    private var door: HttpServer? = null

    // ── state, reset from the seed files ──
    lateinit var household: JSONObject
        private set
    private lateinit var seed: JSONObject
    private lateinit var lineup: JSONObject
    private lateinit var homeSeed: JSONObject
    private lateinit var dvr: JSONObject
    private lateinit var vaultSeed: JSONObject
    /** device id → credential */
    private val devices = LinkedHashMap<String, String>()
    private val favorites = LinkedHashSet<String>()
    private val recordings = JSONArray()
    private var pickedTheme: String? = null
    private var savedView: String? = null
    private val queued = ArrayList<JSONObject>()

    /** Acks received at check-in, in order. */
    val acks = CopyOnWriteArrayList<JSONObject>()
    /** Every check-in body received. */
    val checkIns = CopyOnWriteArrayList<JSONObject>()
    /** Reports received: each with "path" (crash or incident) and "body". */
    val reports = CopyOnWriteArrayList<JSONObject>()
    /** Paths the door was asked for. */
    val doorRequests = CopyOnWriteArrayList<String>()
    /** Requests the office received, as "METHOD path". */
    val requests = CopyOnWriteArrayList<String>()

    /** Sent once with the next check-in answer. */
    @Volatile var provisioningChanged = false
    @Volatile var updateAvailable = false
    /** Billing: false answers every upgrade with a refusal. Only test code sets it. */
    @Volatile var paid = false
    @Volatile var vaultEntitled = false
    /** When set, Vault plays answer all_streams_in_use. */
    @Volatile var streamsInUse = false
    /** The signed update record served at /updates/tv/record.json; null answers 404. */
    @Volatile var updateRecord: ByteArray? = null
    /** Files served under /updates/ by their path below it, such as "tv/vc140.apk" for an APK the record names. */
    val updateFiles = HashMap<String, ByteArray>()

    /** Starts the office and the door once per process, and resets the state. */
    fun start(): Office {
        if (https == null) {
            val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            s.httpsConfigurator = HttpsConfigurator(sslContext())
            s.createContext("/") { ex -> serve(ex, ::office) }
            s.start()
            https = s
        }
        if (door == null) {
            val d = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            d.createContext("/") { ex -> serve(ex, ::door) }
            d.start()
            door = d
        }
        reset()
        return this
    }

    /** Stops the office, so the app finds it unreachable until [start]. */
    fun stop() {
        https?.stop(0)
        https = null
    }

    val doorBase: String get() = "http://127.0.0.1:${door!!.address.port}"

    fun reset() {
        seed = read("household.json")
        household = seed.getJSONObject("household")
        lineup = read("lineup.json")
        homeSeed = read("home.json")
        dvr = read("recordings.json")
        vaultSeed = read("vault.json")
        devices.clear(); favorites.clear(); queued.clear()
        acks.clear(); checkIns.clear(); reports.clear(); doorRequests.clear(); requests.clear()
        while (recordings.length() > 0) recordings.remove(0)
        val now = System.currentTimeMillis()
        val dvrRows = dvr.getJSONArray("recordings")
        for (i in 0 until dvrRows.length()) {
            val r = dvrRows.getJSONObject(i)
            val start = now + (r.getDouble("start_in_hours") * 3_600_000).toLong()
            recordings.put(JSONObject(r.toString()).put("start", iso(start))
                .put("end", iso(start + (r.getDouble("hours") * 3_600_000).toLong())))
        }
        pickedTheme = null; savedView = null
        provisioningChanged = false; updateAvailable = false
        paid = false; vaultEntitled = false; streamsInUse = false
        updateRecord = null; updateFiles.clear()
    }

    /** Queues a command for the next check-in. */
    fun queue(id: String, name: String) { synchronized(queued) { queued += JSONObject().put("id", id).put("name", name) } }

    /** Registers a device as if it had been activated, and returns its provisioning. */
    fun provisionDevice(): JSONObject = newDevice()

    fun favoriteIds(): List<String> = synchronized(favorites) { favorites.toList() }

    fun recordingNames(): List<String> = synchronized(recordings) {
        (0 until recordings.length()).map { recordings.getJSONObject(it).getString("name") }
    }

    fun pickedTheme(): String? = pickedTheme
    fun savedView(): String? = savedView

    // ── the office ──

    private class Answer(val code: Int, val body: Any)

    private fun office(ex: HttpExchange, body: JSONObject): Answer {
        val path = ex.requestURI.path
        val query = query(ex.requestURI.rawQuery)
        requests += "${ex.requestMethod} $path"
        when (path) {
            "/v1/activate" -> return if (body.optString("code") in strings(seed.getJSONArray("codes")))
                Answer(200, newDevice()) else Answer(403, JSONObject().put("reason", "unknown_code"))
            "/v1/migrate" -> return if (body.optString("old_token") in strings(seed.getJSONArray("legacy_tokens")))
                Answer(200, newDevice()) else Answer(403, JSONObject().put("reason", "unknown_token"))
            "/updates/tv/record.json" -> return updateRecord?.let { Answer(200, it) } ?: Answer(404, JSONObject())
        }
        if (path.startsWith("/updates/")) {
            return updateFiles[path.removePrefix("/updates/")]?.let { Answer(200, it) } ?: Answer(404, JSONObject())
        }
        val device = device(ex.requestHeaders.getFirst("Authorization"))
        // Crash reports may come from a TV that was never provisioned.
        if (path == "/v1/diagnostics/crash" || path == "/v1/diagnostics/incident") {
            if (device == null && path.endsWith("incident")) return Answer(401, JSONObject())
            reports += JSONObject().put("path", path).put("body", body)
            return Answer(200, JSONObject().put("ok", true))
        }
        device ?: return Answer(401, JSONObject().put("reason", "unknown_device"))
        return when {
            path == "/v1/provisioning" -> Answer(200, provisioning(device, devices.getValue(device)))
            path == "/v1/lineup" -> Answer(200, JSONObject().put("channels", lineup.getJSONArray("channels")))
            path == "/v1/checkin" -> checkIn(body)
            path == "/v1/home" -> Answer(200, home())
            path == "/v1/home/view" -> { savedView = body.optString("view"); Answer(200, JSONObject()) }
            path == "/v1/home/theme" -> { pickedTheme = body.optString("theme"); Answer(200, JSONObject()) }
            path == "/v1/guide" -> Answer(200, guide(body.optLong("from_ms"), body.optLong("to_ms")))
            path == "/v1/recordings" -> Answer(200, JSONObject().put("recordings", recordings).put("capacity", dvr.getJSONObject("capacity")))
            path == "/v1/recordings/schedule" -> schedule(body)
            path == "/v1/favorites" -> {
                synchronized(favorites) { if (body.optBoolean("on")) favorites += body.optString("channel") else favorites -= body.optString("channel") }
                Answer(200, JSONObject())
            }
            path == "/v1/dvr/upgrade" || path == "/v1/vault/upgrade" -> upgrade(path)
            path == "/v1/vault" -> Answer(200, JSONObject().put("entitled", vaultEntitled)
                .put("offer", vaultSeed.getJSONObject("offer")).put("items", vaultSeed.getJSONArray("items")))
            path.startsWith("/v1/vault/play/") ->
                play(path.removePrefix("/v1/vault/play/") in strings(vaultSeed.getJSONArray("items"), "id"))
            path.startsWith("/v1/vault/stream-play/") -> play(path.removePrefix("/v1/vault/stream-play/") in streamRows())
            path == "/v1/vault/search" -> {
                val q = query["q"].orEmpty().trim().lowercase()
                val hits = vaultSeed.getJSONArray("hits")
                Answer(200, JSONObject().put("hits", JSONArray((0 until hits.length()).map { hits.getJSONObject(it) }
                    .filter { q.isNotEmpty() && it.getString("title").lowercase().contains(q) })))
            }
            path == "/v1/vault/meta" -> vaultSeed.getJSONObject("meta").optJSONObject(query["id"].orEmpty())
                ?.let { Answer(200, JSONObject().put("meta", it)) } ?: Answer(404, JSONObject())
            path == "/v1/vault/streams" -> vaultSeed.getJSONObject("streams").optJSONArray(query["id"].orEmpty())
                ?.let { Answer(200, JSONObject().put("rows", it)) } ?: Answer(404, JSONObject())
            path == "/v1/hold" -> Answer(200, JSONObject().put("copyGeneration", 7))
            path == "/v1/office/status" -> Answer(200, JSONObject().put("state", "healthy").put("copyGeneration", 7)
                .put("liveEdgeSeq", 1200).put("healthySince", iso(System.currentTimeMillis() - 3_600_000))
                .put("verdict", JSONObject().put("verdict", "stream_clean").put("gen", 7)))
            path == "/v1/status" -> Answer(200, JSONObject().put("verdict", "stream_clean").put("gen", "7"))
            else -> Answer(404, JSONObject().put("reason", "no such path"))
        }
    }

    private fun newDevice(): JSONObject {
        val id = "tv-${devices.size + 1}"
        val credential = "cred-${java.util.UUID.randomUUID()}"
        devices[id] = credential
        return provisioning(id, credential)
    }

    private fun provisioning(id: String, credential: String) = JSONObject()
        .put("device_id", id).put("device_name", seed.getString("device_name")).put("device_credential", credential)
        .put("household", JSONObject().put("id", household.getString("id")).put("name", household.getString("name")))
        .put("door", JSONObject().put("base", doorBase).put("streaming_credential", household.getString("streaming_credential")))

    /** The device id of a valid "Device <id>:<credential>" header, else null. */
    private fun device(header: String?): String? {
        val pair = header?.removePrefix("Device ")?.split(":", limit = 2) ?: return null
        return pair[0].takeIf { pair.size == 2 && devices[it] == pair[1] }
    }

    private fun checkIn(body: JSONObject): Answer {
        checkIns += body
        val sent = body.optJSONArray("acks") ?: JSONArray()
        for (i in 0 until sent.length()) acks += sent.getJSONObject(i)
        val commands = synchronized(queued) { JSONArray(queued.toList()).also { queued.clear() } }
        val answer = JSONObject().put("commands", commands)
            .put("provisioning_changed", provisioningChanged).put("update_available", updateAvailable)
        provisioningChanged = false; updateAvailable = false
        return Answer(200, answer)
    }

    private fun home(): JSONObject {
        val h = JSONObject(homeSeed.toString())
        val now = System.currentTimeMillis()
        val names = lineup.getJSONArray("channels").let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { c -> c.getString("id") to c.getString("name") } } }
        val favTiles = JSONArray(favoriteIds().map { id ->
            JSONObject().put("id", "fav-$id").put("title", names[id] ?: id).put("press", JSONObject().put("kind", "live").put("channel", id))
        })
        h.getJSONArray("shelves").put(JSONObject().put("id", "favorites").put("title", "Favorites").put("tiles", favTiles))
        h.put("household", JSONObject().put("streams", household.getInt("streams"))
            .put("trial_ends_epoch", now / 1000 + household.getLong("trial_ends_in_hours") * 3600)
            .put("trial_warn", household.getBoolean("trial_warn")))
        h.put("games", seed.getJSONObject("games"))
        val themes = h.getJSONArray("themes")
        pickedTheme?.let { id -> (0 until themes.length()).map { themes.getJSONObject(it) }.firstOrNull { it.getString("id") == id }?.let { h.put("theme", it) } }
        savedView?.let { h.put("view", it) }
        val leagues = h.getJSONObject("sports").getJSONArray("leagues")
        for (i in 0 until leagues.length()) {
            val games = leagues.getJSONObject(i).getJSONArray("games")
            for (j in 0 until games.length()) games.getJSONObject(j).let { it.put("start_epoch_ms", now + it.getLong("start_in_min") * 60_000) }
        }
        return h
    }

    /** Each channel's programmes, repeated back to back from an hour before the window to its end. */
    private fun guide(fromMs: Long, toMs: Long): JSONObject {
        val progs = lineup.getJSONObject("programmes")
        val channels = JSONArray()
        for (id in progs.keys()) {
            val list = progs.getJSONArray(id)
            val out = JSONArray()
            var t = fromMs - 3_600_000
            var i = 0
            while (t < toMs) {
                val p = list.getJSONArray(i++ % list.length())
                val end = t + p.getLong(1) * 60_000
                out.put(JSONObject().put("title", p.getString(0)).put("start", iso(t)).put("end", iso(end))
                    .put("detail", p.getString(2)).put("live", p.getString(2) == "News"))
                t = end
            }
            channels.put(JSONObject().put("id", id).put("programs", out))
        }
        return JSONObject().put("channels", channels).put("groups", lineup.getJSONArray("groups"))
    }

    private fun schedule(body: JSONObject): Answer {
        val name = body.optString("name").ifBlank { return Answer(400, JSONObject().put("reason", "A recording needs a name.")) }
        synchronized(recordings) {
            recordings.put(JSONObject().put("id", "rec-${200 + recordings.length()}").put("name", name)
                .put("channel", body.optString("channel")).put("state", "scheduled")
                .put("start", body.optString("start")).put("end", body.optString("end")))
        }
        return Answer(200, JSONObject().put("ok", true))
    }

    private fun upgrade(path: String): Answer {
        val vault = path.startsWith("/v1/vault")
        if (!paid) return Answer(402, JSONObject().put("reason", (if (vault) vaultSeed else dvr).getString("refusal")))
        if (vault) vaultEntitled = true
        return Answer(200, JSONObject().put("ok", true))
    }

    private fun play(known: Boolean): Answer = when {
        !known -> Answer(404, JSONObject().put("reason", "That title isn't in the Vault."))
        !vaultEntitled -> Answer(403, JSONObject().put("reason", vaultSeed.getString("not_entitled")))
        streamsInUse -> Answer(409, JSONObject().put("error", "all_streams_in_use").put("allowance", household.getInt("streams"))
            .put("slot_named", JSONArray()
                .put(JSONObject().put("device_name", "Kitchen Tablet").put("surface", "touch").put("channel", "metro-news"))
                .put(JSONObject().put("kind", "recording").put("channel", "arena-sports"))))
        else -> Answer(200, JSONObject().put("ok", true))
    }

    private fun streamRows(): Set<String> {
        val s = vaultSeed.getJSONObject("streams")
        return s.keys().asSequence().flatMap { k -> strings(s.getJSONArray(k), "row") }.toSet()
    }

    private fun videoIds(): List<String> {
        val shelves = homeSeed.getJSONArray("shelves")
        return (0 until shelves.length()).map { shelves.getJSONObject(it).getJSONArray("tiles") }.flatMap { t ->
            (0 until t.length()).mapNotNull { t.getJSONObject(it).getJSONObject("press").optString("video").ifBlank { null } }
        }
    }

    // ── the door ──

    private fun door(ex: HttpExchange, @Suppress("UNUSED_PARAMETER") body: JSONObject): Answer {
        val path = ex.requestURI.path
        doorRequests += path
        val m = Regex("^/pool/h/([^/]+)/(rec/)?([^/]+)\\.m3u8$").find(path) ?: return Answer(404, "")
        val (cred, rec, id) = m.destructured
        val known = when {
            rec.isNotEmpty() -> id in strings(recordings, "id")
            id.startsWith("vault.") -> id.removePrefix("vault.").let { it in strings(vaultSeed.getJSONArray("items"), "id") || it in streamRows() }
            else -> id in strings(lineup.getJSONArray("channels"), "id") || id in videoIds()
        }
        if (cred != household.getString("streaming_credential") || !known) return Answer(404, "")
        // Live channels get a live playlist; recordings and Vault titles a ten-minute one that ends.
        val head = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:600\n#EXT-X-MEDIA-SEQUENCE:0\n"
        return Answer(200, if (rec.isEmpty() && !id.startsWith("vault.")) head
            else head + "#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:600.0,\nseg0.ts\n#EXT-X-ENDLIST\n")
    }

    // ── plumbing ──

    private fun serve(ex: HttpExchange, handler: (HttpExchange, JSONObject) -> Answer) {
        try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = raw.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject(query(ex.requestURI.rawQuery))
            val a = handler(ex, body)
            val bytes = when (val b = a.body) { is ByteArray -> b; else -> b.toString().toByteArray() }
            ex.responseHeaders.add("Content-Type", if (a.body is JSONObject) "application/json" else "application/octet-stream")
            ex.sendResponseHeaders(a.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            ex.sendResponseHeaders(500, -1)
        } finally {
            ex.close()
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun strings(a: JSONArray, key: String? = null): List<String> =
        (0 until a.length()).map { if (key == null) a.getString(it) else a.getJSONObject(it).optString(key) }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private fun read(name: String) = JSONObject(File(seedDir, name).readText())

    private fun sslContext(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream("target/office.p12").use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
