/*
 * Reads logger settings from one private SharedPreferences file and builds IgcMeta and TrimConfig
 * values, plus the short video side. Each missing key falls back to a fixed default, so an empty
 * file still yields a usable configuration. Every call reopens the preferences, and nothing is
 * cached or written here.
 */
package it.nwp.igclogger

import android.content.Context

/* ═════════════════════════ PREFERENZE ═════════════════════════ */
object Prefs {
    /**
     * File name shared by all three readers; keys read here must match those used when saving
     * under this name.
     */
    private const val P = "igc_prefs"

    fun loadMeta(ctx: Context, sensorName: String): IgcMeta {
        val sp = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        // A stored null string is mapped to the same default, so text fields are never null; qnh
        // is kept as Float, so its Baro.STD default is narrowed and then widened back.
        return IgcMeta(
            pilot        = sp.getString("pilot","") ?: "",
            gliderType   = sp.getString("gliderType","") ?: "",
            gliderId     = sp.getString("gliderId","") ?: "",
            competitionId = sp.getString("compId","") ?: "",
            competitionClass = sp.getString("compClass","") ?: "",
            manufacturer = sp.getString("manufacturer","XDS") ?: "XDS",
            loggerId     = sp.getString("loggerId","001") ?: "001",
            pressureSensorName = sensorName,
            gpsAccuracyMeters = sp.getInt("gpsAcc",10),
            qnhHpa       = sp.getFloat("qnh", Baro.STD.toFloat()).toDouble(),
            appVersion   = runCatching {
                // A failed package lookup and a null versionName both end up as 1.0.0.
                ctx.packageManager.getPackageInfo(ctx.packageName,0).versionName ?: "1.0.0"
            }.getOrDefault("1.0.0")
        )
    }

    fun loadTrim(ctx: Context): TrimConfig {
        val sp = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        // Trimming stays off unless trimEnabled was saved as true; float settings are widened to
        // Double.
        return TrimConfig(
            enabled       = sp.getBoolean("trimEnabled", false),
            preSeconds    = sp.getInt("trimPre", 5),
            postSeconds   = sp.getInt("trimPost", 10),
            takeoffKmh    = sp.getFloat("trimToKmh", 8f).toDouble(),
            takeoffHoldS  = sp.getInt("trimToHold", 4),
            climbMs       = sp.getFloat("trimClimb", 0.5f).toDouble(),
            distM         = sp.getFloat("trimDist", 60f).toDouble(),
            deltaZ        = sp.getFloat("trimDeltaZ", 15f).toDouble(),
            landHoldS     = sp.getInt("trimLandHold", 45),
            altBand       = sp.getFloat("trimAltBand", 4f).toDouble()
        )
    }

    /** Lato corto del video in pixel (predefinito 1080). */
    fun videoShort(ctx: Context): Int =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getInt("videoShort", 1080)
}
