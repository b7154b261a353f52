package com.pelnenix.player.android

import com.pelnenix.player.core.Channel
import com.pelnenix.player.core.Favorites
import com.pelnenix.player.core.GridWindow
import com.pelnenix.player.core.Guide
import com.pelnenix.player.core.HomeAnswer
import com.pelnenix.player.core.HomeView
import com.pelnenix.player.core.OfficeClient
import com.pelnenix.player.core.Provisioning
import com.pelnenix.player.core.RecordingRow
import com.pelnenix.player.core.RecordingsAnswer
import com.pelnenix.player.core.StreamRow
import com.pelnenix.player.core.Surface
import com.pelnenix.player.core.TitleHit
import com.pelnenix.player.core.TitleMeta
import com.pelnenix.player.core.VaultAnswer
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * TvData — то, что приёмник знает об офисе, и как до офиса докричаться.
 */
object TvData {

    /** Последний полученный список каналов. */
    @Volatile
    var lineup: List<Channel> = emptyList()

    /* Гид и окно времени, которое он покрывает. */
    @Volatile var guide: Guide? = null
    @Volatile var guideFromMs: Long = 0
    @Volatile var guideToMs: Long = 0

    /** Последний ответ /v1/home. */
    @Volatile var home: HomeAnswer? = null

    /** Последние записи DVR. */
    @Volatile var recordings: List<RecordingRow>? = null

    /** Последний ответ /v1/recordings. */
    @Volatile var dvr: RecordingsAnswer? = null

    /** Последний ответ /v1/vault. */
    @Volatile var vault: VaultAnswer? = null

    /** Гид запрашивается окном в 6 часов. */
    val GUIDE_SPAN_MS = 6 * 3_600_000L

    /** Подъехать за новыми 6 часами, когда до конца окна 15 минут. */
    fun guideStale(nowMs: Long): Boolean {
        // guideToMs stays 0 until the first guide() call, so this also covers a guide set without
        // a window.
        val noWindow = guide == null || guideToMs == 0L
        // Refresh starts 15 minutes before the window ends: with guideToMs at 21_600_000,
        // guideStale is true from 20_700_000 on.
        val nearEnd = nowMs >= guideToMs - 15 * 60_000L
        // A time earlier than the window start also counts as stale, so the guide is fetched again
        // for the new time.
        val beforeStart = nowMs < guideFromMs
        return noWindow || nearEnd || beforeStart
    }

    class Reads(private val app: TvApp, private val p: Provisioning) {
        /** null при ошибке сети, разбора или ответе не 200; на 405 повторяет запрос через GET. */
        private fun post(path: String, body: JSONObject): JSONObject? = try {
            app.office.devicePost(p, path, body).let {
                // On 405 the same fields are resent as a GET query string, and the GET reply goes
                // through the same 200 check.
                if (it.code == 405) app.office.deviceGet(p, path + query(body)) else it
            }.let {
                // Only 200 is accepted; any other code, including other 2xx, gives null.
                if (it.code == 200) JSONObject(it.body) else null
            }
        } catch (e: IOException) { null; }
         catch (e: JSONException) { null; }

        /** Поля тела в виде строки запроса; пустое тело — пустая строка. */
        private fun query(body: JSONObject): String =
            body.keys().asSequence().toList().takeIf { it.isNotEmpty() }
                ?.joinToString("&", "?") {
                    // Every value is sent through toString and form-encoded, so a space becomes
                    // "+".
                    URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(body.get(it).toString(), "UTF-8")
                } ?: ""

        /**
         * The stored lineup is replaced only when a list comes back.
         */
        fun lineup(): List<Channel>? = app.office.lineup(p)?.also { lineup = it }

        /** Запрашивает домашний экран для поверхности [Surface.CLASS]. */
        fun home(): HomeAnswer? =
            post("/v1/home", JSONObject().put("surface", Surface.CLASS))
                ?.let(HomeAnswer::fromJson)
                .also { home = it }

        /** Гид на 6 часов от начала окна. */
        fun guide(nowMs: Long, chans: List<Channel>): Guide {
            val w = GridWindow(nowMs)
            // The window starts at GridWindow's startMs, not at nowMs; to_ms is startMs +
            // 21_600_000.
            val a = JSONObject().put("from_ms", w.startMs).put("to_ms", w.startMs + GUIDE_SPAN_MS)
            // post may give null, and that null goes straight to Guide.build; the window below is
            // recorded only for a reply, so after a failure guideStale asks again.
            val r = post("/v1/guide", a)
            val g = Guide.build(chans, r)
            guide = g
            if (r != null) {
                guideFromMs = w.startMs
                guideToMs = w.startMs + GUIDE_SPAN_MS
            }
            return g
        }

        /** null — ответа от офиса нет. */
        fun recordings(): RecordingsAnswer? =
            post("/v1/recordings", JSONObject())?.let(RecordingsAnswer::fromJson).also {
                // Both fields are overwritten even on null, so a failed call clears the previous
                // rows.
                dvr = it; recordings = it?.rows; }
        fun saveView(v: HomeView) { post("/v1/home/view", JSONObject().put("view", v.word)) }

        /** Код ответа или null, если запрос не дошёл. */
        private fun write(path: String, body: JSONObject): Int? =
            try { app.office.devicePost(p, path, body).code } catch (e: IOException) { null; }

        /** Ответ офиса или null при ошибке сети. */
        private fun reply(path: String, body: JSONObject): OfficeClient.Reply? =
            try { app.office.devicePost(p, path, body); } catch (e: IOException) { null; }

        /** null — до офиса не доехало. */
        fun favorite(channelId: String, on: Boolean): Int? =
            write("/v1/favorites", JSONObject().put("channel", channelId).put("on", on))

        /**
         * Отметить в [Favorites] только то, что офис принял (2xx).
         */
        fun sendFavorite(f: Favorites, channelId: String, on: Boolean): Int? {
            val out = favorite(channelId, on)
            // Only a 2xx reply marks the change as taken; null and any other code leave it
            // pending.
            if (out != null && out in 200..299) f.officeTook(channelId, on)
            return out
        }

        /**
         * Выгрузить ожидающие изменения избранного.
         *
         * Останавливается, если офис не ответил или вернул 404.
         * Возвращает число принятых офисом записей.
         */
        fun pushFavorites(f: Favorites): Int {
            var done = 0
            for ((channelId, on) in f.pending()) {
                // With no reply, the loop stops and the remaining changes stay pending.
                val out = favorite(channelId, on) ?: break
                // 404 ends the loop; any other non-2xx code skips this entry, leaves it pending
                // and moves on.
                if (out == 404) break
                if (out in 200..299) { f.officeTook(channelId, on); done++; }
            }
            return done
        }

        /** Повысить ступень DVR по пину. */
        fun upgrade(tierId: String, pin: String): OfficeClient.Reply? =
            reply("/v1/dvr/upgrade", JSONObject().put("tier", tierId).put("pin", pin))

        /** Загрузить библиотеку; null, если ответа нет. */
        fun vault(): VaultAnswer? =
            post("/v1/vault", JSONObject())?.let(VaultAnswer::fromJson).also { vault = it }

        fun vaultPlay(id: String): OfficeClient.Reply? =
            reply("/v1/vault/play/$id", JSONObject())

        fun vaultUpgrade(pin: String): OfficeClient.Reply? =
            reply("/v1/vault/upgrade", JSONObject().put("pin", pin))

        /** «ALL TITLES»: поиск по каталогу. null — до офиса не доехало или
         *  ответ не разобран, список — ответ. */
        fun vaultSearch(q: String): List<TitleHit>? =
            reply("/v1/vault/search?q=" + URLEncoder.encode(q, "UTF-8"), JSONObject())
                ?.takeIf { it.code == 200 }
                ?.let { runCatching { TitleHit.list(JSONObject(it.body)) }.getOrNull() }

        /** Описание тайтла из поля `meta` ответа. */
        fun vaultMeta(type: String, id: String): TitleMeta? =
            reply("/v1/vault/meta?type=$type&id=" +
                    URLEncoder.encode(id, "UTF-8"), JSONObject())
                ?.takeIf { it.code == 200 }
                ?.let { runCatching { TitleMeta.fromJson(JSONObject(it.body).optJSONObject("meta")) }.getOrNull() }

        /** «STREAMS»: потоки для выбранного тайтла. */
        fun vaultStreams(type: String, id: String): List<StreamRow>? =
            reply("/v1/vault/streams?type=$type&id=" +
                    URLEncoder.encode(id, "UTF-8"), JSONObject())
                ?.takeIf { it.code == 200 }
                ?.let { runCatching { StreamRow.list(JSONObject(it.body)) }.getOrNull() }

        fun vaultStreamPlay(row: String): OfficeClient.Reply? =
            reply("/v1/vault/stream-play/$row", JSONObject())

        /** «RECORD»: поставить запись программы. */
        fun record(channelId: String, title: String, startMs: Long, endMs: Long): OfficeClient.Reply? {
            // Start and end go as ISO-8601 UTC strings; 0 becomes "1970-01-01T00:00:00Z".
            val b = JSONObject()
                .put("channel", channelId).put("name", title)
                .put("start", Instant.ofEpochMilli(startMs).toString())
                .put("end", Instant.ofEpochMilli(endMs).toString())
            return reply("/v1/recordings/schedule", b)
        }

        /** Выбрать тему домашнего экрана. */
        fun pickTheme(id: String): Int? =
            write("/v1/home/theme", JSONObject().put("theme", id))
    }
}
