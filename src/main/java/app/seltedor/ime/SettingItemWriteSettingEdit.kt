/*
 * Provides the edit step for a preferences update: it stores the new value under its key in the
 * mutable preferences it is given.
 */
package app.seltedor.ime

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class SettingItemWriteSettingEdit<T>(private val key: Preferences.Key<T>, private val newValue: T)
    : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[key] = newValue
    }
}
