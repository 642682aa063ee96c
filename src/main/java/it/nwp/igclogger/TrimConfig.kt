package it.nwp.igclogger

/** Configurazione del "trim automatico" della traccia. */
data class TrimConfig(
    val enabled: Boolean,
    val preSeconds: Int,
    val postSeconds: Int,
    val takeoffKmh: Double,
    val takeoffHoldS: Int,
    val climbMs: Double,
    val distM: Double,
    val deltaZ: Double,
    val landHoldS: Int,
    val altBand: Double,
)
