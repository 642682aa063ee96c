/*
 * Supplies ViewModel creation extras when invoked: the given producer's result, or the activity's
 * defaults only when no producer is given.
 */
package it.nwp.igclogger

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/* extras */
internal class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
