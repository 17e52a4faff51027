/*
 * The start test resolves the activity class, runs it through setup and idles the main looper so
 * that posted work finishes before the window is read. printTexts then walks the view tree depth
 * first, and the decor view is drawn into an ARGB_8888 bitmap saved as PNG, with the file path
 * relative to the working directory.
 */
package com.server.auditor.ssh.client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host: `mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dactivity=CLASS]` builds the activity (the launcher activity by default) under Robolectric, lets
 * the main looper run, prints the texts of its window and writes app/target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // An empty activity property counts as unset; without one, the launch intent's component
        // names the class, and a missing launch intent or component throws.
        val name = System.getProperty("activity")?.takeIf { it.isNotEmpty() }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent()).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val root = controller.get().window.decorView.rootView
        println("Started $name")
        printTexts(root)
        // The qualifiers fix a 360x640 dp screen at xhdpi, which is 720x1280 pixels; the bitmap
        // takes the root view's laid-out size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/launcher.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window picture: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // Views without a positive id print -, since getResourceEntryName needs a real
            // resource id; the hint is appended only when one is set.
            val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else "-"
            println("[$id] ${view.text}${view.hint?.let { " (hint: $it)" } ?: ""}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
