package app.seltedor.ime.accessibility

/**
 * "You want to type" gate for the floating dictate bubble.
 *
 * The bubble should appear when the user is actually writing — tapped a text
 * field, or focused one well after switching windows — and not merely because a
 * field happens to be focused.
 *
 * Intent = [wantsToType], set by a click on an editable field, or by focusing one
 * (or the IME window appearing) at least [AUTOFOCUS_GRACE_MS] after a window
 * change. It clears on a window change, when the field is done, or when a
 * dictation is delivered. Pure Kotlin and time-injected (`nowMs`).
 */
class BubbleIntent {

    /** Last app switch — a focus within this grace window is autofocus, not a tap. */
    private var lastWindowChangeMs = 0L
    /** Suppress showing until this time after a delivery. */
    private var mutedUntilMs = 0L
    /** The user is actively writing. */
    private var wantsToType = false

    /** Show only when the user wants to type and the settle mute has elapsed. */
    fun shouldShow(nowMs: Long): Boolean = wantsToType && nowMs >= mutedUntilMs

    /** Switched to another app/window. Drop intent now. */
    fun onWindowChanged(nowMs: Long) {
        lastWindowChangeMs = nowMs
        // Any running post-delivery mute is left as is.
        wantsToType = false
    }

    /**
     * Clicked an editable field. An immediate user tap means the field is already
     * the interaction target, so clear the post-dictation settle mute as well.
     * [lastWindowChangeMs] is left untouched.
     */
    fun onEditableClicked() {
        wantsToType = true
        // A tap skips the autofocus grace check entirely.
        mutedUntilMs = 0L
    }

    /** Clicked anything at all — lifts the post-dictation settle mute. */
    fun onUserClicked() {
        // This lifts the mute but doesn't set intent, so the bubble shows only if intent was
        // already set.
        mutedUntilMs = 0L
    }

    /**
     * Focused an editable field. Counts as [wantsToType] only if it arrived at
     * least the autofocus grace window after the last window change, so an app
     * autofocusing a field as it opens doesn't show the bubble unasked.
     */
    fun onEditableFocused(nowMs: Long) {
        // The clock is absolute. With a window change at 1000 ms, a focus at 1500 ms (500 ms
        // later) is ignored and one at 1700 ms counts. Before any window change, the reference is
        // 0.
        if (nowMs - lastWindowChangeMs >= AUTOFOCUS_GRACE_MS) wantsToType = true
    }

    /**
     * A keyboard window came up. Counts as [wantsToType] only outside the same
     * autofocus grace window after a window change.
     */
    fun onImeWindowShown(nowMs: Long) {
        if (nowMs - lastWindowChangeMs >= AUTOFOCUS_GRACE_MS) wantsToType = true
    }

    /**
     * Left the editable session without a delivery. Keeps the settle mute and the
     * window-change timestamp intact.
     */
    fun onFieldDone() {
        wantsToType = false
    }

    /**
     * A dictation was just delivered. Clear intent and mute for
     * [POST_DICTATION_MUTE_MS] so the bubble doesn't immediately re-show.
     */
    fun onDictationDelivered(nowMs: Long) {
        wantsToType = false
        // A delivery at 5000 ms keeps the bubble hidden until 6200 ms, unless a click clears the
        // mute first.
        mutedUntilMs = nowMs + POST_DICTATION_MUTE_MS
    }

    companion object {
        /** Ms a focus must follow a window change to count as deliberate. */
        const val AUTOFOCUS_GRACE_MS = 700L

        /** Ms after a delivery during which the bubble stays hidden. */
        const val POST_DICTATION_MUTE_MS = 1_200L
    }
}
