/*
 * Wraps a SecretStorage as a function of Context that calls clearLlmApiKey on it.
 */
package app.seltedor.ime

import android.content.Context

class SettingsLlmKeyClearer(
    private val receiver: SecretStorage
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        receiver.clearLlmApiKey(context)
    }
}
