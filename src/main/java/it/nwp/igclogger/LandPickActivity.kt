/*
 * Shows a bundled HTML map page in a full-screen WebView and returns the picked point to the
 * caller as an activity result. onCreate passes the starting landing and takeoff coordinates plus
 * localized labels to the page as query parameters. The page answers through the Bridge object
 * registered as "Android", whose confirm and cancel calls set the result and close the activity.
 * The chosen map layer is kept in shared preferences so the page can restore it next time.
 */
package it.nwp.igclogger

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/** Full-screen landing / takeoff altitude editor with sat/topo/road map layers. */
class LandPickActivity : AppCompatActivity() {

    inner class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, so setting the result
         * and finishing are posted to the UI thread.
         */
        @JavascriptInterface
        fun confirm(lat: Double, lon: Double, landElev: Double, takeoffElev: Double) {
            val data = Intent().apply {
                putExtra("lat", lat)
                putExtra("lon", lon)
                putExtra("landElev", landElev)
                putExtra("takeoffElev", takeoffElev)
            }
            runOnUiThread {
                setResult(RESULT_OK, data)
                finish()
            }
        }

        @JavascriptInterface
        fun cancel() {
            runOnUiThread {
                setResult(RESULT_CANCELED)
                finish()
            }
        }

        /**
         * Returns 0 when no layer has been saved; setMapLayer clamps to 0–2, one index per layer
         * label sent in the query, so 5 is stored as 2.
         */
        @JavascriptInterface
        fun mapLayer(): Int =
            getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("landpick_layer", 0)

        @JavascriptInterface
        fun setMapLayer(idx: Int) {
            getSharedPreferences("igc_prefs", MODE_PRIVATE).edit()
                .putInt("landpick_layer", idx.coerceIn(0, 2)).apply()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NaN marks a missing start point, and the takeoff point falls back to the landing
        // coordinates.
        val defLat = intent.getDoubleExtra("lat", Double.NaN)
        val defLon = intent.getDoubleExtra("lon", Double.NaN)
        val tlat = intent.getDoubleExtra("tlat", defLat)
        val tlon = intent.getDoubleExtra("tlon", defLon)

        val web = WebView(this).also { setContentView(it) }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(Bridge(), "Android")

        // Resolve strings in the app-selected locale, if one is set
        val loc = AppCompatDelegate.getApplicationLocales()
        val ctx: Context = if (!loc.isEmpty) {
            val cfg = Configuration(resources.configuration)
            cfg.setLocale(loc.get(0))
            createConfigurationContext(cfg)
        } else {
            this
        }
        val q = buildString {
            // Without a start point the query begins with a bare "?", so the labels follow as
            // "?&hint=…".
            append(if (defLat.isNaN()) "?" else "?lat=$defLat&lon=$defLon&tlat=$tlat&tlon=$tlon")
            append("&hint=").append(enc(ctx.getString(R.string.land_map_hint)))
            append("&cancel=").append(enc(ctx.getString(android.R.string.cancel)))
            append("&confirm=").append(enc(ctx.getString(R.string.action_confirm)))
            append("&mapTitle=").append(enc(ctx.getString(R.string.map_layer_title)))
            append("&laySat=").append(enc(ctx.getString(R.string.layer_hybrid)))
            append("&layTopo=").append(enc(ctx.getString(R.string.layer_topo)))
            append("&layRoad=").append(enc(ctx.getString(R.string.layer_road)))
        }
        web.loadUrl("file:///android_asset/landpick.html$q")
    }

    private fun enc(s: String) = Uri.encode(s)
}
