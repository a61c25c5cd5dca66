/*
 * Exposes SecretStorage.getExplicitLlmApiKey as a function of Context, returning its nullable
 * result unchanged.
 */
package app.seltedor.ime

import android.content.Context

class SettingsExplicitLlmKeyGetter(
    private val receiver: SecretStorage
) : (Context) -> String? {
    override fun invoke(context: Context): String? = receiver.getExplicitLlmApiKey(context)
}
