package com.pelnenix.player.core

// Trial warning banner - pure, no Android.
object TrialBanner {

    // REAPPEAR_MS pure: how soon the snoozed banner reappears - ten minutes.
    const val REAPPEAR_MS = 10L * 60_000L

    // shouldShow pure predicate over the home answer: only a flagged trial
    // that has not already expired warns.
    fun shouldShow(home: HomeAnswer?, nowMs: Long): Boolean =
        home != null && home.trialWarn && home.trialEndsMs != null && home.trialEndsMs > nowMs

    // words pure: the warning line, or null when there is nothing to say.
    fun words(home: HomeAnswer?, nowMs: Long): String? =
        home?.trialEndsMs?.let { TrialWords.line(it, nowMs) }
}
