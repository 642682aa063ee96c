/*
 * Draws a figure-eight outline with a dot circling it forever. onSizeChanged rebuilds the path and
 * its PathMeasure for the new size. start() runs an endless linear animator whose 0..1 value picks
 * the dot's fraction of path length. onDraw draws both, and detaching stops the animator.
 */
package it.nwp.igclogger

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.sin

/** Figura-8 percorsa in loop da un pallino azzurro. */
class Figure8View @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : View(ctx, attrs, defStyle) {

    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.parseColor("#66FFFFFF"); strokeCap = Paint.Cap.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#40C4FF") }
    private val path = Path()
    private val measure = PathMeasure()
    private val pos = FloatArray(2)
    private var progress = 0f
    private var anim: ValueAnimator? = null

    private fun dp(v: Float) = v * resources.displayMetrics.density

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        path.reset()
        val cx = w / 2f; val cy = h / 2f
        // The half-widths are inset by 14dp and 8dp so the 7dp dot and 3dp stroke stay inside the
        // view.
        val a = w / 2f - dp(14f); val b = h / 2f - dp(8f)
        var first = true
        var t = 0.0
        // un giro completo più un piccolo margine
        while (t <= 2 * Math.PI + 0.02) {
            val x = cx + a * cos(t).toFloat()
            // 2·sin t·cos t equals sin 2t, so y swings twice per x cycle, which gives the eight;
            // at t = π/4, y reaches cy + b.
            val y = (sin(t) * 2.0 * cos(t)).toFloat() * b + cy
            if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
            // A 0.04 rad step gives 158 points over the loop.
            t += 0.04
        }
        // Closing joins the last point back to the start, so the dot wraps without a jump.
        path.close()
        measure.setPath(path, false)
        pathPaint.strokeWidth = dp(3f)
    }

    fun start() {
        // Guards against a second animator running alongside the first.
        if (anim != null) return
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2600
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun stop() { anim?.cancel(); anim = null }

    override fun onDraw(canvas: Canvas) {
        // Before the first layout the path is empty, so there is nothing to draw.
        if (width == 0) return
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        // The theme is checked on every draw, so a night-mode change recolours the path without
        // rebuilding it.
        pathPaint.color = if (night) 0x66ffffff.toInt() else 0x66223040
        canvas.drawPath(path, pathPaint)
        val len = measure.length
        if (len > 0f) {
            // For example, progress 0.5 places the dot halfway along the measured length.
            measure.getPosTan(progress * len, pos, null)
            canvas.drawCircle(pos[0], pos[1], dp(7f), dotPaint)
        }
    }

    /**
     * Cancelling first stops updates from invalidating a view that is no longer attached.
     */
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
}
