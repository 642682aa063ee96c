package it.nwp.igclogger

import android.app.Activity
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat

object ThemeUtil {
    /** Vero solo quando il sistema è in modalità scura. */
    fun isNight(activity: Activity): Boolean {
        // The mask drops the other uiMode bits. UNDEFINED counts as not night.
        val mode =
            activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mode == Configuration.UI_MODE_NIGHT_YES
    }

    /** Colora le barre di sistema e ne adatta le icone al tema chiaro/scuro. */
    fun applySystemBars(activity: Activity) {
        val night = isNight(activity)
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.bar_bg)
        activity.window.navigationBarColor = ContextCompat.getColor(
            activity, R.color.screen_bg
        )
        val c = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // Light bars mean dark icons, so icons are dark in day mode and light at night.
        c.isAppearanceLightStatusBars = !night
        c.isAppearanceLightNavigationBars = !night
    }
}
