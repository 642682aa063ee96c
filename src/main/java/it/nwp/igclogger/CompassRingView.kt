/*
 * Renders a compass card that eases toward each new heading. setHeading stores a negated target
 * angle chosen within 180° of the displayed angle, and starts a ticker unless one is running. The
 * ticker, posted once per animation frame, moves displayAngle part of the way until it is close
 * enough, then stops. onDraw rotates the canvas only for the tick marks and places labels by
 * trigonometry, so the text stays upright. The fixed top index turns amber while uncalibrated.
 */
package it.nwp.igclogger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Rosa dei venti rotante: il quadrante ruota con -azimut così la prua sta
 *  sotto l'indice fisso in cima. Colori da tema (chiaro/scuro). */
class CompassRingView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

  /**
   * Both angles are unbounded degrees, not wrapped to 0..360, so the animation never jumps across
   * north.
   */
  private var targetAngle = 0f
  private var displayAngle = 0f
  /**
   * Ensures only one ticker is posted at a time.
   */
  private var animating = false

  private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
  private val indexPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val indexPath = Path()
  private var cMinor = 0; private var cMed = 0; private var cMajor = 0
  private var cCard = 0; private var cNorth = 0; private var cIndex = 0

  private fun dp(v: Float): Float = v * resources.displayMetrics.density

  /** Bussola grezza (sensore azimut senza calibrare): indice ambra come warning. */
  private var uncal = false
  /**
   * Redraws only when the flag actually changes.
   */
  fun setUncalibrated(b: Boolean) { if (uncal != b) { uncal = b; invalidate() } }

  // Colori quadrante da tema (qualificatore night)
  private fun refreshPalette() {
    // onDraw calls this on every frame, so the colours track the current uiMode.
    val night = (resources.configuration.uiMode and
      android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    if (night) {
      cMinor = 0xFF5B6B80.toInt(); cMed = 0xFF8EA0B8.toInt(); cMajor = 0xFFCFD8E6.toInt()
      cCard = 0xFFE9EEF6.toInt(); cNorth = 0xFFFF5A5A.toInt(); cIndex = 0xFF40C4FF.toInt()
    } else {
      cMinor = 0xFFB0B8C4.toInt(); cMed = 0xFF6B7888.toInt(); cMajor = 0xFF3E4A58.toInt()
      cCard = 0xFF2A3440.toInt(); cNorth = 0xFFE53935.toInt(); cIndex = 0xFF1E9BD6.toInt()
    }
  }

  fun setHeading(headingDeg: Float) {
    // Rotazione opposta all'azimut (la prua resta sotto l'indice), con
    // rappresentazione continua per l'animazione.
    var t = -headingDeg
    // Example: displayAngle -350 and heading 10 give t = -10, which is 340 away and becomes -370.
    // The card then turns 20° instead of 340°.
    while (t - displayAngle > 180f) t -= 360f
    while (t - displayAngle < -180f) t += 360f
    targetAngle = t
    if (!animating) { animating = true; postOnAnimation(ticker) }
  }

  private val ticker = object : Runnable {
    override fun run() {
      val d = targetAngle - displayAngle
      // Below 0.15° it snaps to the target and stops posting frames.
      if (abs(d) < 0.15f) { displayAngle = targetAngle; animating = false; invalidate(); return }
      // Each frame covers 18% of the remaining gap, so a gap of 100 shrinks to 82, then 67.2, and
      // so on.
      displayAngle += d * 0.18f
      invalidate()
      postOnAnimation(this)
    }
  }

  override fun onDraw(canvas: Canvas) {
    refreshPalette()
    indexPaint.color = if (uncal) 0xFFFFB300.toInt() else cIndex  // ambra = uncalibrated
    val cx = width / 2f; val cy = height / 2f
    val r = (min(width, height) / 2f)
    // Tick marks start 26dp inside the view edge, and labels sit another 30dp inward.
    val rOut = r - dp(26f)
    val rTxt = rOut - dp(30f)

    canvas.save()
    canvas.rotate(displayAngle, cx, cy)
    // Tacche ogni 5°, prua verso l'alto
    var deg = 0
    while (deg < 360) {
      // 72 ticks in total: every 30° is major, every other 10° is medium, the rest are minor.
      val major = deg % 30 == 0
      val medium = deg % 10 == 0
      val len = if (major) dp(14f) else if (medium) dp(10f) else dp(6f)
      val wdt = if (major) dp(2.8f) else if (medium) dp(1.9f) else dp(1.3f)
      val col = if (major) cMajor else if (medium) cMed else cMinor
      // Angles run clockwise from the top, so x uses sin and y uses -cos.
      val a = Math.toRadians(deg.toDouble())
      val s = sin(a).toFloat(); val c = cos(a).toFloat()
      tickPaint.color = col; tickPaint.strokeWidth = wdt
      canvas.drawLine(
        cx + rOut * s, cy - rOut * c,
        cx + (rOut - len) * s, cy - (rOut - len) * c, tickPaint
      )
      deg += 5
    }
    canvas.restore()

    // Etichette (fuori dalla rotazione del canvas, così restano dritte)
    val labelDeg = intArrayOf(0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330)
    for (d in labelDeg) {
      val card = (d % 90 == 0)
      val txt = when (d) {
        0 -> "N"; 90 -> "E"; 180 -> "S"; 270 -> "W"; else -> d.toString()
      }
      textPaint.textSize = if (card) dp(22f) else dp(15f)
      textPaint.color = if (d == 0) cNorth else if (card) cCard else cMed
      textPaint.isFakeBoldText = card
      // Adding displayAngle puts each label where its rotated tick lies, without rotating the
      // glyphs.
      val a = Math.toRadians((d + displayAngle).toDouble()) // posizione finale con la rotazione del quadrante
      val x = cx + (sin(a).toFloat() * rTxt)
      val fm = textPaint.fontMetrics
      // Subtracting half of ascent plus descent centres the text vertically on the point.
      val y = cy - (cos(a).toFloat() * rTxt) - (fm.ascent + fm.descent) / 2f
      canvas.drawText(txt, x, y, textPaint)
    }

    // Indice triangolare fisso in cima
    val tw = dp(16f); val apexY = cy - rOut - dp(2f); val baseY = cy - r + dp(1f)
    indexPath.reset()
    indexPath.moveTo(cx - tw, baseY); indexPath.lineTo(cx + tw, baseY); indexPath.lineTo(cx, apexY)
    indexPath.close()
    canvas.drawPath(indexPath, indexPaint)
  }
}
