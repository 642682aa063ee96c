package it.nwp.igclogger

import kotlin.math.pow

/**
 * Conversione pressione→quota con la formula internazionale ISA.
 * h = 44330 * (1 - (P / Pref)^(1/5.255))
 * Pref = 1013.25 hPa (superficie standard). Niente API, solo matematica.
 */
object Baro {
  const val STD = 1013.25
  private const val POW = 1.0 / 5.255

  /** Quota in metri ISA/QNE per una pressione in hPa (Pref standard). */
  fun altitudeM(pressureHpa: Double, refHpa: Double = STD): Double =
    44330.0 * (1.0 - (pressureHpa / refHpa).pow(POW))

  /** Come sopra, per le letture del sensore (Float). */
  fun altitudeM(pressureHpa: Float, refHpa: Double = STD): Double = altitudeM(pressureHpa.toDouble(), refHpa)

  /** Pref calibrata: data una pressione misurata e una quota reale (es. GPS),
   *  restituisce il QNH equivalente che annulla l'errore del barometro. */
  fun qnhFrom(pressureHpa: Double, realAltitudeM: Double): Double =
    pressureHpa / (1.0 - realAltitudeM / 44330.0).pow(5.255)
}
