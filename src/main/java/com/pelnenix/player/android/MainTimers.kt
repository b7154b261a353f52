package com.pelnenix.player.android

import android.os.Handler
import android.os.Looper
import com.pelnenix.player.core.Cancellable
import com.pelnenix.player.core.Timers

/** [Timers] on the main thread's Handler; cancelling removes the pending run. */
class MainTimers(private val handler: Handler = Handler(Looper.getMainLooper())) : Timers {
    override fun after(delayMs: Long, block: () -> Unit): Cancellable {
        val run = Runnable { block() }
        handler.postDelayed(run, delayMs)
        return Cancellable { handler.removeCallbacks(run) }
    }
}
