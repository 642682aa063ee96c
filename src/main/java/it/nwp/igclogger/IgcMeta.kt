package it.nwp.igclogger

/** Dati di intestazione del volo IGC, letti dalle preferenze ([Prefs.loadMeta]). */
data class IgcMeta(
    val pilot: String,
    val gliderType: String,
    val gliderId: String,
    val competitionId: String,
    val competitionClass: String,
    val manufacturer: String,
    val loggerId: String,
    val pressureSensorName: String,
    val gpsAccuracyMeters: Int,
    val qnhHpa: Double,
    val appVersion: String,
)
