/*
 * Base for fragments that set the activity title from getTitleResId once their view exists and
 * that can wrap a view in another layout.
 */
package com.server.auditor.ssh.client.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DimenRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/** A screen's fragment: its title becomes the activity's title. */
abstract class BaseFragment : Fragment() {

    abstract fun getTitleResId(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().setTitle(getTitleResId())
    }

    /** Puts the view into the given layout, below a top margin. */
    fun wrapInLayout(view: View, @LayoutRes layoutRes: Int, @DimenRes topMargin: Int): View {
        // Inflated with no parent, so the layout root's own params are dropped; the child gets
        // MATCH_PARENT in both directions.
        val wrapper = LayoutInflater.from(requireContext()).inflate(layoutRes, null) as ViewGroup
        val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Converts the dimension resource to whole pixels.
        params.topMargin = resources.getDimensionPixelSize(topMargin)
        wrapper.addView(view, params)
        return wrapper
    }
}
