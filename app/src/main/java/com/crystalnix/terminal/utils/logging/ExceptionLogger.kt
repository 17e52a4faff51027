package com.crystalnix.terminal.utils.logging

import android.util.Log

/** Crash reporting: the app's exceptions go to the log. */
class ExceptionLogger {

    fun logException(throwable: Throwable) = reportException(throwable)

    companion object {
        @JvmStatic
        fun reportException(throwable: Throwable) {
            Log.e("ExceptionLogger", throwable.toString(), throwable)
        }
    }
}
