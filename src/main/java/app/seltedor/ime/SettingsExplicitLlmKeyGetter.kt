package app.seltedor.ime

/**
 * Adapts SecretStorage.getExplicitLlmApiKey to a (Context) -> String? function value.
 */
class SettingsExplicitLlmKeyGetter(
    private val receiver: SecretStorage
) : (android.content.Context) -> String? {
    override fun invoke(p1: android.content.Context): String? = receiver.getExplicitLlmApiKey(p1)
}
