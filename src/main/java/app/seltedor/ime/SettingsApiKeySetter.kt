package app.seltedor.ime

/**
 * Adapts SecretStorage.setApiKey to a (Context, String) -> Unit function value.
 */
class SettingsApiKeySetter(
    private val receiver: SecretStorage
) : (android.content.Context, String) -> Unit {
    override fun invoke(p1: android.content.Context, p2: String) {
        receiver.setApiKey(p1, p2)
    }
}
