package app.seltedor.ime.recorder

/**
 * API level at which the no-argument MediaRecorder constructor became deprecated.
 */
private const val MEDIA_RECORDER_CONSTRUCTOR_DEPRECATION_API_LEVEL = 31
