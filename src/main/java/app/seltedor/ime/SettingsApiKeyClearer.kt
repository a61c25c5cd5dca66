/*
 * Wraps a SecretStorage as a function of Context that calls clearApiKey on it.
 */
package app.seltedor.ime

import android.content.Context

class SettingsApiKeyClearer(
    private val receiver: SecretStorage
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        receiver.clearApiKey(context)
    }
}
