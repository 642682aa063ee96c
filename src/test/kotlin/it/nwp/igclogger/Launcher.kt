/*
 * Launches the dashboard once as the launcher intent would and, for each of its three pager pages,
 * prints the visible texts and saves a PNG of the window. texts walks the view tree but, inside
 * the pager, follows only the page whose left edge is at zero, so neighbouring pages the pager
 * keeps alive are left out. Each page is shown without animation and the main looper is drained
 * before reading and drawing, so the views hold their final layout.
 */
package it.nwp.igclogger

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the host's part only. Launches MainActivity as the launcher intent
 * does (create, start, resume), prints what each dashboard page shows and draws the window to
 * target/dashboard-N.png at 411×891 dp. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val a = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val pager = a.findViewById<ViewPager2>(R.id.pager)
        for (page in 0..2) {
            // No smooth scroll, so one idle leaves the page in place at x = 0.
            pager.setCurrentItem(page, false)
            shadowOf(Looper.getMainLooper()).idle()
            val root = a.window.decorView
            println("== page $page")
            texts(root, pager.currentItem).forEach { println("  $it") }
            // The bitmap matches the decor view in pixels; at xhdpi a dp is two pixels, so a
            // full-width window is 822 pixels wide.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // The path is relative to the working directory, and the stream throws if target/ does
            // not exist.
            File("target/dashboard-$page.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  -> target/dashboard-$page.png")
        }
    }

    private fun texts(v: View, page: Int): List<String> = when {
        !v.isShown -> emptyList()
        // The pager's first child is its RecyclerView; only the child at left 0 is the page on
        // screen.
        v is ViewPager2 -> (v.getChildAt(0) as ViewGroup).let { rv ->
            (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.left == 0 }.flatMap { texts(it, page) } }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), page) }
        // Line breaks become spaces so each text prints on one line.
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
