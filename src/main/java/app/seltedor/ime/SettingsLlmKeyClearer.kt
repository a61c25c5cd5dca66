package app.seltedor.ime

/**
 * Adapts SecretStorage.clearLlmApiKey to a (Context) -> Unit function value.
 */
class SettingsLlmKeyClearer(
    private val receiver: SecretStorage
) : (android.content.Context) -> Unit {
    override fun invoke(p1: android.content.Context) {
        receiver.clearLlmApiKey(p1)
    }
}
