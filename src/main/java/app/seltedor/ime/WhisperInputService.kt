package app.seltedor.ime

/**
 * API level 28 is Android 9.
 */
private const val IME_SWITCH_OPTION_AVAILABILITY_API_LEVEL = 28

private const val AUDIO_MEDIA_TYPE_M4A = "audio/mp4"

private const val ATTEMPTS_DIR = "attempts"
