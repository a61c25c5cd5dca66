/*
 * Writes the toggle value under KEEP_HISTORY in one DataStore edit, suspending until it completes.
 */
package app.seltedor.ime

import androidx.datastore.preferences.core.edit

/**
 * 履歴保存トグルの変化を DataStore に永続化する。
 */

internal suspend fun SettingsActivity.saveKeepHistory(enabled: Boolean) {
    dataStore.edit { prefs ->
        prefs[KEEP_HISTORY] = enabled
    }
}
