/*
 * Resolves a theme attribute, following references, and returns its raw data value for use as a
 * color int.
 */
package com.server.auditor.ssh.client.utils

import android.content.Context
import android.util.TypedValue

object ThemeUtils {
    @JvmStatic
    fun getColorFromAttr(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
