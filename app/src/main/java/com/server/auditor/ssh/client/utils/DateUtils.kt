package com.server.auditor.ssh.client.utils

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtils {
    /** The stored sync time (yyyy-MM-dd'T'HH:mm:ss) as a short date and time. */
    @JvmStatic
    fun formatSyncDate(dateTime: String): String {
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(dateTime) ?: return dateTime
        return SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(date)
    }
}
