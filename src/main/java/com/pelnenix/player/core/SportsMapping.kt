package com.pelnenix.player.core

/**
 * Resolves a game row to a lineup channel for zap. Precedence when
 * every signal is present: explicit `channel_hint` → normalized
 * `network` → word-token name containment.
 */
object SportsMapping {

    /**
     * Edge punctuation is dropped from tokens: "Fox (HD)" yields fox and hd.
     */
    private val WORD = Regex("""\b\S+\b""")

    private fun normalize(s: String): String = s.trim().lowercase()

    /**
     * Resolve [game] to a channel in [lineup], or null when nothing
     * authoritative applies.
     */
    fun channelFor(game: GameRow, lineup: List<Channel>): Channel? {
        // Rank 1 — explicit hint; an empty hint contributes nothing.
        val hint = game.channelHint.trim()
        if (hint.isNotEmpty()) {
            // Exact match against the channel id; only the hint is trimmed.
            lineup.firstOrNull { it.id == hint }?.let { return it }
            // A supplied-but-dangling hint falls through to the other tiers.
        }

        // Rank 2 — normalized network match.
        val network = normalize(game.network)
        // Compared case-insensitively against either the channel network or name. The first in
        // lineup order wins, so several matches still bind.
        if (network.isNotEmpty()) {
            val matches = lineup.filter { channel ->
                normalize(channel.network) == network || normalize(channel.name) == network
            }
            matches.firstOrNull()?.let { return it }
        }

        // Rank 3 — word-token name containment.
        val terms = buildList {
            // Both name and abbreviation become terms for each side.
            game.home?.let { team ->
                addAll(listOfNotNull(team.name, team.abbr))
            }
            game.away?.let { team ->
                addAll(listOfNotNull(team.name, team.abbr))
            }
        }.map { it.trim() }.filter { it.isNotEmpty() }

        // With no team names or abbreviations there is nothing left to match.
        if (terms.isEmpty()) return null

        val textMatches = lineup.filter { channel ->
            val words = WORD.findAll(channel.name).map { it.value.lowercase() }.toList()
            // Whole-token match only: "Bulls" matches "Bulls TV" but not "Bullseye"; a
            // several-word name must stand as that run of tokens.
            terms.any { term ->
                val t = WORD.findAll(term.lowercase()).map { it.value }.toList()
                t.isNotEmpty() && words.windowed(t.size).contains(t)
            }
        }

        // An ambiguous name may not silently bind a channel. The same
        // channel id listed more than once is lineup duplication, not
        // ambiguity; genuinely distinct ids resolve to nothing.
        return textMatches.distinctBy { it.id }.singleOrNull()
    }
}
