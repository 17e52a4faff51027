/*
 * Maps each entry to a drawable resource and loads it through ContextCompat for the given context,
 * so the result may be null.
 */
package com.server.auditor.ssh.client.drawables

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.server.auditor.ssh.client.R

enum class DrawableProviders(private val drawableRes: Int) {
    GROUP_ICON(R.drawable.ic_group);

    fun getDrawable(context: Context): Drawable? = ContextCompat.getDrawable(context, drawableRes)
}
