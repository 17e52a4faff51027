package com.server.auditor.ssh.client.utils

/** Makes a `when` used as a statement exhaustive. */
val <T> T.exhaustive: T
    get() = this

/** Seconds as mm:ss. */
fun Int.formatAsMmSs(): String = "%02d:%02d".format(this / 60, this % 60)
