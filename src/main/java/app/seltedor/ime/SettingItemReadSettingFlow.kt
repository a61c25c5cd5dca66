/*
 * Turns a stream of preference snapshots into a stream of the one value stored under the given
 * key, emitting null while it is absent.
 */
package app.seltedor.ime

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingItemReadSettingFlow<T>(
    private val source: Flow<Preferences>,
    private val key: Preferences.Key<T>
): Flow<T?> {

    override suspend fun collect(collector: FlowCollector<T?>) {
        source.collect(SettingItemReadSettingCollector(collector, key))
    }
}
