/*
 * Adapts SecretStorage.setLlmApiKey into a two-argument function that passes the Context and value
 * straight through.
 */
package app.seltedor.ime

import android.content.Context

class SettingsLlmKeySetter(
    private val receiver: SecretStorage
) : (Context, String) -> Unit {
    override fun invoke(context: Context, value: String) {
        receiver.setLlmApiKey(context, value)
    }
}
