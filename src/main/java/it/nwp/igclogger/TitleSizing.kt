/*
 * Finds one text size at which each of the three title strings fits on a line between equal side
 * paddings. Each string is measured with an offscreen Paint in bold Orbitron with fixed letter
 * spacing. That single size is then applied to the given title with autosizing off, so every
 * screen's title matches.
 */
package it.nwp.igclogger

import android.app.Activity
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

/**
 * Dà ai titoli delle tre schermate (app, setup, archivio) la stessa dimensione
 * in Orbitron bold: la più grande con cui tutti e tre entrano nello spazio.
 */
object TitleSizing {
    private const val MAX_SP = 34f
    private const val MIN_SP = 16f
    private const val LETTER_SPACING = 0.04f

    private val titleRes = intArrayOf(
        R.string.app_title,
        R.string.setup_title,
        R.string.files_title,
    )

    fun applyUniform(activity: Activity, title: TextView) {
        val dm = activity.resources.displayMetrics
        // Stesso rientro laterale, uguale a sinistra e a destra (~17%).
        val indent = maxOf(
            (dm.widthPixels * 0.17f).toInt(),
            (56 * dm.density).toInt()
        )
        title.setPadding(indent, title.paddingTop, indent, title.paddingBottom)
        // On a 1080 px wide, 2.625-density screen the indent is max(183, 147) = 183 px, leaving
        // 714 px. coerceAtLeast keeps this at 1 or more on very narrow screens.
        val avail = (dm.widthPixels - 2 * indent).coerceAtLeast(1).toFloat()

        val base = try {
            ResourcesCompat.getFont(activity, R.font.orbitron)
        } catch (e: Exception) {
            null
        }
        val bold = base?.let { Typeface.create(it, Typeface.BOLD) } ?: Typeface.DEFAULT_BOLD

        val maxPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, MAX_SP, dm
        )
        val minPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, MIN_SP, dm
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = bold
        paint.letterSpacing = LETTER_SPACING

        var common = maxPx
        for (res in titleRes) {
            val s = activity.getString(res)
            var size = maxPx
            // Sizes drop in 1 px steps, and a string that never fits ends just under minPx. For
            // example, 41.25 px when minPx is 42.
            while (size > minPx) {
                paint.textSize = size
                if (paint.measureText(s) <= avail) break
                size -= 1f
            }
            common = minOf(common, size)
        }
        // Autosizing is switched off first so it cannot override the fixed pixel size set next.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            title,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, common)
    }
}
