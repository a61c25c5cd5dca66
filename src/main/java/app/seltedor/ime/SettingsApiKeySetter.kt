/*
 * Adapts SecretStorage.setApiKey into a two-argument function that passes the Context and value
 * straight through.
 */
package app.seltedor.ime

import android.content.Context

class SettingsApiKeySetter(
    private val receiver: SecretStorage
) : (Context, String) -> Unit {
    override fun invoke(context: Context, value: String) {
        receiver.setApiKey(context, value)
    }
}
