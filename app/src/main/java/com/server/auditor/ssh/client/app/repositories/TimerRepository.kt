/*
 * Runs one countdown coroutine in the caller's scope and reports through TimerCallback; stopTimer
 * cancels it.
 */
package com.server.auditor.ssh.client.app.repositories

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Counts down to an end time in epoch seconds, ticking once a second with the seconds left. */
class TimerRepository {

    interface TimerCallback {
        fun onTimerFinished()

        fun onTimerTick(ticks: Int)
    }

    private var job: Job? = null

    /**
     * Counts against wall-clock seconds. For example, an endTime 100 s ahead gives ticks of 100,
     * 99 and so on down to 1, then onTimerFinished. An endTime already past calls onTimerFinished
     * at once with no tick.
     */
    fun startTimer(scope: CoroutineScope, endTime: Long, callback: TimerCallback) {
        job = scope.launch {
            var secondsLeft = endTime - System.currentTimeMillis() / 1000L
            while (secondsLeft > 0) {
                callback.onTimerTick(secondsLeft.toInt())
                delay(1000L)
                secondsLeft = endTime - System.currentTimeMillis() / 1000L
            }
            callback.onTimerFinished()
        }
    }

    /**
     * A cancelled run never reaches onTimerFinished.
     */
    fun stopTimer() {
        job?.cancel()
        job = null
    }
}
