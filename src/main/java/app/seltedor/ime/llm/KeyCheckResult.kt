package app.seltedor.ime.llm

/** Result of checking the saved LLM key against the provider. */
enum class KeyCheckResult {
    VALID,
    INVALID,
    /**
     * Kept apart from INVALID, since a throttled response does not prove the key is bad.
     */
    RATE_LIMITED,
    NETWORK_BLOCKED,
    NETWORK_ERROR,
}
