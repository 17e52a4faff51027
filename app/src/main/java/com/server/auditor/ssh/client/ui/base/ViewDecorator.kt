package com.server.auditor.ssh.client.ui.base

import android.view.View
import com.server.auditor.ssh.client.utils.ThemeUtils

object ViewDecorator {
    /** Gives the view the theme's window background colour. */
    @JvmStatic
    fun apply(view: View) {
        view.setBackgroundColor(ThemeUtils.getColorFromAttr(view.context, android.R.attr.colorBackground))
    }
}
