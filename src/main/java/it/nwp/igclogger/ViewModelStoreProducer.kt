/*
 * Returns the activity's own ViewModelStore whenever invoked, scoping ViewModels to that activity.
 */
package it.nwp.igclogger

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
