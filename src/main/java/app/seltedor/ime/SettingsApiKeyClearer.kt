package app.seltedor.ime

/**
 * Adapts SecretStorage.clearApiKey to a (Context) -> Unit function value.
 */
class SettingsApiKeyClearer(
    private val receiver: SecretStorage
) : (android.content.Context) -> Unit {
    override fun invoke(p1: android.content.Context) {
        receiver.clearApiKey(p1)
    }
}
