/*
 * Holds the dashboard's state as public MutableStateFlow fields, so anything holding this view
 * model can both set and collect each value. Most text fields begin as the dash or an empty string
 * until a value is written, and the flags start false except compassOk.
 */
package it.nwp.igclogger

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/** Tutti i dati del cruscotto. */
class DashViewModel : ViewModel() {
    val alt = MutableStateFlow("–")
    val altDesc = MutableStateFlow("")
    val vario = MutableStateFlow("–")
    val speed = MutableStateFlow("–")
    val heading = MutableStateFlow("–")
    val azimuth = MutableStateFlow(0f)        // gradi per la bussola
    val compassText = MutableStateFlow("")    // sotto la bussola
    val compassOk = MutableStateFlow(true)

    /**
     * Both start as hours:minutes:seconds shaped placeholders, so the layout has text of the final
     * shape before the first update.
     */
    val timer = MutableStateFlow("0:00:00")
    val clock = MutableStateFlow("--:--:--")
    val distance = MutableStateFlow("–")
    val eff = MutableStateFlow("–")

    val distLand = MutableStateFlow("–")
    val deltaH = MutableStateFlow("–")
    val margin = MutableStateFlow("–")
    /**
     * The colour fields are plain Ints starting at 0, separate from their text so each can be
     * updated on its own.
     */
    val marginColor = MutableStateFlow(0)
    val marginH = MutableStateFlow("")
    val marginHColor = MutableStateFlow(0)
    val landInfo = MutableStateFlow("")

    val sat = MutableStateFlow("")
    val recording = MutableStateFlow(false)

    val statusText = MutableStateFlow("")
    val statusVisible = MutableStateFlow(false)
    val shareVisible = MutableStateFlow(false)
    // calibrazione
    val calVisible = MutableStateFlow(false)
    /**
     * Starts at 0 and, like calOk, keeps whatever value was last written even when the calibration
     * panel is hidden.
     */
    val calProgress = MutableStateFlow(0)
    val calInstr = MutableStateFlow("")
    val calOk = MutableStateFlow(false)

    val scaleTick = MutableStateFlow(0)

    val currentPage = MutableStateFlow(0)
}
