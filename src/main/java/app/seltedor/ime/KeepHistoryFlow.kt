/*
 * Maps each Preferences snapshot from upstream to the KEEP_HISTORY flag.
 */
package app.seltedor.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 履歴保存設定を Boolean として流す。未設定なら true。
 */
class KeepHistoryFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per upstream value, and repeated values are passed through unfiltered.
        upstream.collect { prefs -> collector.emit(prefs[KEEP_HISTORY] ?: true) }
    }
}
