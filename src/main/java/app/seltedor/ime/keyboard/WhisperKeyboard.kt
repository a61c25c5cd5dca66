package app.seltedor.ime.keyboard

/**
 * log10 of AMPLITUDE_CLAMP_MIN; LOG_10_25000 matches AMPLITUDE_CLAMP_MAX.
 */
private const val LOG_10_10 = 1.0f

private const val LOG_10_25000 = 4.398f // log_10(25000)

private val amplitudePowers = arrayOf(0.5f, 1.0f, 2.0f, 3.0f)

private const val AMPLITUDE_CLAMP_MIN = 10
private const val AMPLITUDE_CLAMP_MAX = 25000

private const val AMPLITUDE_ANIMATION_DURATION = 500L
