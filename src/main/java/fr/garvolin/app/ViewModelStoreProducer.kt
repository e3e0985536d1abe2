/*
 * Returns the activity's ViewModelStore on each call, wherever a store producer lambda is
 * expected.
 */
package fr.garvolin.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
