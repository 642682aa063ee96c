package it.nwp.igclogger

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Aggiorna le due barre di testo al variare di sat / statusText / statusVisible. */
suspend fun CoroutineScope.collectStatusBars(
    act: MainActivity, tvSatBar: TextView, tvStatusBar: TextView
) {
    // Each flow gets its own child coroutine because collect suspends, so collecting them in
    // sequence would never reach the next flow.
    launch {
        act.vm.sat.collect { tvSatBar.text = it }
    }
    launch {
        act.vm.statusText.collect { tvStatusBar.text = it }
    }
    launch {
        // Visibilità: INVISIBLE (non GONE) quando nascosta.
        act.vm.statusVisible.collect {
            tvStatusBar.visibility = if (it) View.VISIBLE else View.INVISIBLE
        }
    }
}
