package app.seltedor.ime

/**
 * Adapts SecretStorage.setLlmApiKey to a (Context, String) -> Unit function value.
 */
class SettingsLlmKeySetter(
    private val receiver: SecretStorage
) : (android.content.Context, String) -> Unit {
    override fun invoke(p1: android.content.Context, p2: String) {
        receiver.setLlmApiKey(p1, p2)
    }
}
