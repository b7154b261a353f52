/*
 * Searches a channel lineup, a programme guide and a list of vault items, and builds the one-line
 * labels shown under each result. run keeps entries whose lowercased name or title contains the
 * query. It ranks each section by a tier: 0 for an exact match, 1 for a prefix, 2 for anything
 * else. It then caps the sections and joins them in a fixed order. mergeLive groups catalog
 * episodes into series rows and adds live title hits that no catalog row already covers. It sorts
 * everything by tier and keeps a limited number of catalog rows and live rows.
 */
package com.pelnenix.player.core

import java.time.ZoneId
import java.util.Locale

object Search {

    /**
     * The query is trimmed before quoting, so "  news " gives Nothing found for "news".
     */
    fun nothing(query: String) = "Nothing found for \"${query.trim()}\"."

    fun laterNotice(h: Found.ProgramHit, zone: ZoneId): String =
        "${h.program.title} starts at ${GuideWords.clock(h.program.startMs, zone)} on ${h.channel.name}."

    /**
     * Programmes on air show their end time; upcoming ones show their start time.
     */
    fun line(h: Found.ProgramHit, zone: ZoneId): String =
        if (h.airing) "On now • until ${GuideWords.clock(h.program.endMs, zone)} on ${h.channel.name}"
        else "Starts at ${GuideWords.clock(h.program.startMs, zone)} on ${h.channel.name}"

    /**
     * Caps the joined list that run returns; the per-section caps below apply first.
     */
    const val MAX = 40
    const val MAX_CHANNELS = 8
    const val MAX_PROGRAMS = 16
    /**
     * Shared by run's vault section and mergeLive's catalog rows.
     */
    const val MAX_CATALOG_ROWS = 6
    const val MAX_LIVE_ROWS = 12

    fun run(
        query: String,
        lineup: List<Channel>,
        guide: Guide?,
        nowMs: Long,
        vault: List<VaultItem> = emptyList(),
    ): List<Found> {
        // Locale.US keeps lowercasing independent of the device locale, where a default such as
        // Turkish maps "I" differently. A blank query returns no results.
        val q = query.trim().lowercase(Locale.US)
        if (q.isEmpty()) return emptyList()

        val channels: List<Found.ChannelHit> = lineup
            .filter { ch -> ch.name.lowercase(Locale.US).contains(q) }
            .map { ch -> Found.ChannelHit(ch, guide?.row(ch.id)?.logo, guide?.row(ch.id)?.programAt(nowMs)) }
            .sortedWith(compareBy({ tierChannel(it, q) }))
            .take(MAX_CHANNELS)

        val rows = guide?.rows ?: emptyList()
        val programs: List<Found.ProgramHit> = rows
            .flatMap { r ->
                r.programs
                    .filter { p -> p.endMs > nowMs && p.title.lowercase(Locale.US).contains(q) }
                    .map { p -> Found.ProgramHit(r.channel, p, nowMs >= p.startMs && nowMs < p.endMs) }
            }
            .sortedWith(compareBy({ tierProgram(it, q) }, { !it.airing }, { it.program.startMs }))
            .take(MAX_PROGRAMS)

        // An item matches on either its title or its series name.
        val vaultMatches = vault.filter { v ->
            v.title.lowercase(Locale.US).contains(q) ||
                v.series.lowercase(Locale.US).contains(q)
        }
        val vaultHits: List<Found> = vaultMatches
            .map { Found.VaultHit(it) }
            .sortedWith(compareBy { tierVault(it, q) })
            .take(MAX_CATALOG_ROWS)

        // Channels always precede programmes, which precede vault hits, whatever their tiers.
        return (channels + programs + vaultHits).take(MAX)
    }

    private fun tierProgram(h: Found.ProgramHit, q: String): Int {
        // Tiers use trimmed lowercase text. For q="news": "News" is 0, "News at 9" is 1, "Evening
        // News" is 2.
        val t = h.program.title.trim().lowercase(Locale.US)
        return when {
            t == q -> 0
            t.startsWith(q) -> 1
            else -> 2
        }
    }

    internal fun tierChannel(h: Found.ChannelHit, q: String): Int {
        val n = h.channel.name.trim().lowercase(Locale.US)
        return when {
            n == q -> 0
            n.startsWith(q) -> 1
            else -> 2
        }
    }

    internal fun tierVault(h: Found.VaultHit, q: String): Int {
        val t = h.item.title.trim().lowercase(Locale.US)
        val s = h.item.series.trim().lowercase(Locale.US)
        return when {
            // The better of the title and series matches decides the tier.
            t == q || s == q -> 0
            t.startsWith(q) || s.startsWith(q) -> 1
            else -> 2
        }
    }

    fun mergeLive(
        query: String,
        catalog: List<VaultItem>,
        live: List<TitleHit>,
        scope: SearchScope,
    ): List<Found> {
        val q = normalizeTitle(query)
        if (q.isEmpty()) return emptyList<Found>()

        // Types are trimmed and lowercased, so " Movie " becomes "movie". Any type other than
        // movie or series is dropped, so later comparisons against "movie" and "series" match.
        val liveComparable = live.mapNotNull { h ->
            val canonical = h.type.trim().lowercase(Locale.US)
            when (canonical) {
                "movie", "series" -> h.copy(type = canonical)
                else -> null
            }
        }

        val scopedCatalog = catalog.filter { inScope(it, scope) }
        val scopedLive = liveComparable
            .filter { inScope(it, scope) }
            .distinctBy { it.id }

        val catalogRows = buildCatalogRows(q, scopedCatalog)

        // Two indexes: IMDb ids, and the type/title part of each fallback key mapped to the years
        // seen for it.
        val catalogDedupKeys = HashSet<String>()
        val titleDedupYears = HashMap<String, HashSet<String>>()
        for (f in catalogRows) {
            for ((imdb, fb) in f.dedupeKeysOf()) {
                if (imdb != null) catalogDedupKeys.add(imdb)
                if (fb != null) {
                    titleDedupYears
                        .getOrPut(fb.substringBeforeLast('|')) { HashSet() }
                        .add(fb.substringAfterLast('|'))
                }
            }
        }

        // Drop live titles already covered by a catalog row: same IMDb id, or same
        // type/title where either side has no year or the years match.
        val liveTitleFound = scopedLive
            .filter { hit ->
                val imdb = imdbFromPoster(hit.poster)
                if (imdb != null && imdb in catalogDedupKeys) return@filter false
                val fb = fallbackKey(hit.type, hit.title, hit.year)
                val key = fb.substringBeforeLast('|')
                val ys = titleDedupYears[key]
                val yearPart = fb.substringAfterLast('|')
                // Suppose catalog years are {"2010"}. A live year of "2010" is dropped, "2012" is
                // kept, and an empty year is dropped. A catalog entry with an empty year drops
                // every live hit with that key.
                if (ys == null) return@filter true
                if (yearPart.isEmpty()) return@filter false
                ys.none { it.isEmpty() || it == yearPart }
            }
            .map { h -> Found.TitleFound(h) }

        // The sort is stable and catalog rows are joined first, so they lead within each tier.
        val rows: List<Found> = (catalogRows + liveTitleFound)
            .sortedWith(compareBy { tier(it, q) })
        // Catalog and live rows are capped separately. The sorted list is then filtered so both
        // kinds stay interleaved in tier order.
        val rowsToKeep = rows.filter(::isCatalogRow).take(MAX_CATALOG_ROWS) +
            rows.filterIsInstance<Found.TitleFound>().take(MAX_LIVE_ROWS)
        val keep = rowsToKeep.toSet()
        return rows.filter { it in keep }
    }

    private fun inScope(item: VaultItem, scope: SearchScope): Boolean = when (scope) {
        SearchScope.ALL, SearchScope.VIDEOS -> true
        SearchScope.MOVIES -> item.kind == "movie"
        // In SERIES scope only episodes pass; ALL and VIDEOS pass every item.
        SearchScope.SERIES -> item.kind == "episode"
    }

    private fun inScope(hit: TitleHit, scope: SearchScope): Boolean = when (scope) {
        SearchScope.ALL, SearchScope.VIDEOS -> true
        SearchScope.MOVIES -> hit.type == "movie"
        SearchScope.SERIES -> hit.type == "series"
    }

    private fun isCatalogRow(f: Found): Boolean =
        f is Found.VaultHit || f is Found.SeriesGroup

    /**
     * Other result kinds get an empty title. The query is never empty here, so they always rank 2.
     */
    internal fun tier(f: Found, q: String): Int {
        val title = when (f) {
            is Found.VaultHit -> normalizeTitle(f.item.title)
            is Found.SeriesGroup -> normalizeTitle(f.series)
            is Found.TitleFound -> normalizeTitle(f.hit.title)
            else -> ""
        }
        return when {
            title == q -> 0
            title.startsWith(q) -> 1
            else -> 2
        }
    }

    /**
     * Non-episode items match on their own titles. Episodes are grouped by series name, or by
     * title when the series is blank, in first-seen order. A group is added after all single items
     * when its name or any episode title matches.
     */
    private fun buildCatalogRows(q: String, catalog: List<VaultItem>): List<Found> {
        val out = mutableListOf<Found>()
        val seriesByName = LinkedHashMap<String, MutableList<VaultItem>>()
        for (item in catalog) {
            if (item.kind == "episode") {
                val key = item.series.ifBlank { item.title }
                seriesByName.getOrPut(key) { mutableListOf() }.add(item)
                continue
            }
            val norm = normalizeTitle(item.title)
            if (norm.contains(q)) out += Found.VaultHit(item)
        }
        for ((series, eps) in seriesByName) {
            val seriesNorm = normalizeTitle(series)
            val hit = seriesNorm.contains(q) ||
                eps.any { normalizeTitle(it.title).contains(q) }
            if (hit) {
                // The group poster is the first non-null episode poster. The year comes from the
                // first episode, or is empty when that year is not positive.
                val first = eps.first()
                out += Found.SeriesGroup(
                    series,
                    eps,
                    eps.firstNotNullOfOrNull { it.poster }.orEmpty(),
                    if (first.year > 0) first.year.toString() else "",
                )
            }
        }
        return out
    }

    /**
     * Only movie items and series groups give dedupe keys; a year of 0 or less becomes empty.
     */
    private fun Found.dedupeKeysOf(): List<Pair<String?, String?>> = when (this) {
        is Found.VaultHit -> when (item.kind) {
            "movie" -> listOf(
                imdbFromPoster(item.poster) to
                    fallbackKey("movie", item.title, item.year.takeIf { it > 0 }?.toString().orEmpty()),
            )
            else -> emptyList()
        }
        is Found.SeriesGroup -> listOf(
            imdbFromPoster(poster) to fallbackKey("series", series, year),
        )
        else -> emptyList()
    }

    fun vaultLine(h: Found.VaultHit): String = when (h.item.kind) {
        "episode" -> "In the Vault • ${h.item.series} • S${h.item.season} E${h.item.episode}"
        else -> {
            // Every non-episode kind is labelled as a movie.
            if (h.item.year > 0) "In the Vault • Movie • ${h.item.year}"
            else "In the Vault • Movie"
        }
    }

    fun seriesLine(h: Found.SeriesGroup): String =
        if (h.year.isNotBlank()) "In the Vault • TV Series • ${h.year}"
        else "In the Vault • TV Series"

    fun titleLine(h: Found.TitleFound): String {
        // Any live type other than "series" is labelled Movie.
        val kind = if (h.hit.type == "series") "TV Series" else "Movie"
        return if (h.hit.year.isNotBlank()) "In the Vault • $kind • ${h.hit.year}"
        else "In the Vault • $kind"
    }
}
