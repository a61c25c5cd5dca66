package app.seltedor.ime

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SettingItemReadSettingCollector<T>(
    private val collector: FlowCollector<T?>,
    private val key: Preferences.Key<T>
): FlowCollector<Preferences> {

    // Forwards only the value stored under the key
    override suspend fun emit(value: Preferences) {
        // A missing key gives null rather than an error, so collectors must handle null.
        collector.emit(value[key])
    }
}
