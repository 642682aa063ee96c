/*
 * Draws the altitude profile of a whole flight and lets the user scrub through it. setData stores
 * parallel per-sample barometric, GPS and time arrays, derives the vertical range from the
 * positive samples, and redraws. onDraw maps seconds 0..total to x and minA..maxA to y, thins the
 * samples to about one per pixel, and draws the filled barometric trace and the GPS trace. It then
 * adds a cursor at progressSec and a marker at the interpolated barometric altitude. Touches
 * report a time through onScrub, but the cursor moves only when setProgress is called.
 */
package it.nwp.igclogger

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import kotlin.math.max
import kotlin.math.min

/**
 * Grafico quota dell'intero volo, con scrubbing.
 *  - quota barometrica (arancio, riempita) + GPS (blu, tratteggio) [m slm]
 */
class AltitudeChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * baro and gps are read at the same indices as time, so each must hold at least time.size
     * entries.
     */
    private var baro = IntArray(0)
    private var gps = IntArray(0)
    private var time = IntArray(0)         // s
    /**
     * Kept at least 1 because xFor divides by it.
     */
    private var total = 1
    /**
     * setData keeps maxA above minA, so yFor never divides by zero.
     */
    private var minA = 0; private var maxA = 1
    /**
     * May lie outside 0..total; onDraw clamps it.
     */
    private var progressSec = 0f
    var onScrub: ((Int) -> Unit)? = null

    private val colBaro = 0xFFE8833A.toInt()
    private val colGps  = 0xFF1E88E5.toInt()
    private val colText   = ContextCompat.getColor(context, R.color.chart_text)
    private val colCursor = ContextCompat.getColor(context, R.color.chart_cursor)
    private val colBg     = ContextCompat.getColor(context, R.color.chart_bg)
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Keeps the RGB of colBaro and replaces its alpha with 0x33, giving a translucent fill.
        style = Paint.Style.FILL; color = (colBaro and 0x00FFFFFF) or 0x33000000
    }
    private val pBaro = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = colBaro; strokeWidth = dp(2f)
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val pGps = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = colGps; strokeWidth = dp(1.6f)
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
        pathEffect = DashPathEffect(floatArrayOf(dp(6f), dp(4f)), 0f)
    }
    private val pCursor = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = colCursor; strokeWidth = dp(1.4f); alpha = 200
    }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colText; textSize = dp(11f)
    }
    private val pMarkFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = colBg
    }
    private val pMarkStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = colCursor; strokeWidth = dp(1.6f)
    }

    private val padL = dp(6f); private val padR = dp(6f)
    private val padT = dp(10f); private val padB = dp(8f)

    private fun dp(v: Float) = v * resources.displayMetrics.density

    /**
     * Only positive values set the range. For example, baro {0, 500, 800} and gps {0, 520, 0} give
     * 500..800. With no positive value the range is 0..1, and a single level such as 600 becomes
     * 600..601.
     */
    fun setData(baroArr: IntArray, gpsArr: IntArray, timesArr: IntArray, totalSec: Int) {
        baro = baroArr; gps = gpsArr; time = timesArr
        total = max(1, totalSec)
        var lo = Int.MAX_VALUE; var hi = Int.MIN_VALUE
        for (v in baro) if (v > 0) { lo = min(lo, v); hi = max(hi, v) }
        for (v in gps)  if (v > 0) { lo = min(lo, v); hi = max(hi, v) }
        if (lo == Int.MAX_VALUE) { lo = 0; hi = 1 }
        if (hi <= lo) hi = lo + 1
        minA = lo; maxA = hi
        invalidate()
    }
    fun setProgress(sec: Float) { progressSec = sec; invalidate() }

    /**
     * Binary-searches the last sample with time <= t, then interpolates linearly. With time
     * {0,10,20}, baro {100,200,300} and sec 15, i0 is 1, f is 0.5 and the result is 250. The time
     * array must be ascending, and sec is truncated to whole seconds.
     */
    private fun baroAt(sec: Float): Float {
        if (time.size < 2) return minA.toFloat()
        val t = sec.toInt().coerceIn(0, total)
        if (t <= time[0]) return baro[0].toFloat()
        if (t >= time[time.size - 1]) return baro[time.size - 1].toFloat()
        var lo = 0; var hi = time.size - 1
        // Rounding mid upward lets lo = mid always advance, while time[lo] <= t holds throughout.
        while (lo < hi) { val mid = (lo + hi + 1) / 2; if (time[mid] <= t) lo = mid else hi = mid - 1 }
        val i0 = lo.coerceIn(0, time.size - 2)
        val t0 = time[i0]; val t1 = time[i0 + 1]
        // Repeated timestamps give f = 0 instead of a division by zero.
        val f = if (t1 > t0) (t - t0).toFloat() / (t1 - t0) else 0f
        return baro[i0] + (baro[i0 + 1] - baro[i0]) * f
    }

    /**
     * With width 400, both paddings 6 px and total 3600, t = 1800 maps to 6 + 194 = 200.
     */
    private fun xFor(t: Int): Float {
        val w = width - padL - padR
        return padL + (t.toFloat() / total) * w
    }
    /**
     * Values below minA, such as a baro 0, land below the bottom padding.
     */
    private fun yFor(a: Int): Float {
        val h = height - padT - padB
        val n = (a - minA).toFloat() / (maxA - minA)
        return padT + (1f - n) * h
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(colBg)
        if (time.size < 2) return

        // 5000 samples on 1000 px draw every 5th sample; integer division means 1500 samples still
        // use step 1. max(1, width) avoids dividing by zero before layout.
        val step = max(1, (time.size / max(1, width)))

        // Riempimento sotto quota barometrica
        val fill = Path(); val lineB = Path()
        var started = false; var i = 0
        while (i < time.size) {
            val x = xFor(time[i]); val y = yFor(baro[i])
            // The fill starts on the baseline, so closing it forms a polygon down to the bottom
            // padding.
            if (!started) { fill.moveTo(x, height - padB); fill.lineTo(x, y); lineB.moveTo(x, y); started = true }
            else { fill.lineTo(x, y); lineB.lineTo(x, y) }
            if (i == time.size - 1) break
            // The min clamp makes the last sample always drawn, even when step does not divide the
            // count.
            i = min(i + step, time.size - 1)
        }
        fill.lineTo(xFor(time[time.size - 1]), height - padB); fill.close()
        canvas.drawPath(fill, pFill)
        canvas.drawPath(lineB, pBaro)

        // GPS
        val lineG = Path(); started = false; i = 0
        while (i < time.size) {
            val x = xFor(time[i]); val y = yFor(gps[i])
            // Non-positive GPS values are skipped, but the next valid point is joined with lineTo,
            // so gaps are bridged rather than broken.
            if (gps[i] > 0) { if (!started) { lineG.moveTo(x, y); started = true } else lineG.lineTo(x, y) }
            if (i == time.size - 1) break
            i = min(i + step, time.size - 1)
        }
        canvas.drawPath(lineG, pGps)

        // Cursore + marcatore
        val cx = xFor(progressSec.toInt().coerceIn(0, total))
        canvas.drawLine(cx, padT, cx, height - padB, pCursor)
        // Truncating to Int makes the marker's height move in whole metres.
        val cy = yFor(baroAt(progressSec).toInt())
        val rx = dp(4f); val ry = dp(6f)
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, pMarkFill)
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, pMarkStroke)

        // Etichette quota min/max
        canvas.drawText("$maxA m", padL + dp(2f), padT + dp(11f), pText)
        canvas.drawText("$minA m", padL + dp(2f), height - padB - dp(2f), pText)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.action) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
            // Stops the parent from intercepting the drag while the user scrubs.
            parent?.requestDisallowInterceptTouchEvent(true)
            val w = width - padL - padR
            val frac = ((event.x - padL) / w).coerceIn(0f, 1f)
            // Touching the horizontal middle of the plot reports total / 2, truncated to whole
            // seconds. Returning true keeps MOVE events coming.
            onScrub?.invoke((total * frac).toInt())
            true
        }
        else -> super.onTouchEvent(event)
    }
}
