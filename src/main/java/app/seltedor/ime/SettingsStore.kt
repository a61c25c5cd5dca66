/*
 * Declares the one preferences DataStore, named settings, and the typed keys that every reader and
 * writer must share. The key's name string is what is stored, so renaming one would leave values
 * saved under the old name unread.
 */
package app.seltedor.ime

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** The app's settings, one preferences DataStore shared by the screens and the keyboard. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * These keys carry no defaults of their own; each reader supplies one when the key is absent.
 */
val LANGUAGE_CODE = stringPreferencesKey("language-code")
val MODEL = stringPreferencesKey("model")
val ADD_TRAILING_SPACE = booleanPreferencesKey("add-trailing-space")

/** Where the API key was kept in plain text before SecretStorage; read only to migrate it. */
val API_KEY = stringPreferencesKey("api-key")
val KEEP_HISTORY = booleanPreferencesKey("keep-history")
val AUTO_RECORDING_START = booleanPreferencesKey("is-auto-recording-start")
val AUTO_SWITCH_BACK = booleanPreferencesKey("auto-switch-back")
