package app.seltedor.ime

/**
 * Adapts SecretStorage.getApiKey to a plain (Context) -> String? function value.
 */
class SettingsApiKeyGetter(
    private val receiver: SecretStorage
) : (android.content.Context) -> String? {
    override fun invoke(p1: android.content.Context): String? = receiver.getApiKey(p1)
}
