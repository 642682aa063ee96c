/*
 * Hands out the activity's default ViewModel factory each time it is invoked, as a plain function
 * object.
 */
package it.nwp.igclogger

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/* factory standard */
internal class ViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
