package app.seltedor.ime.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton

// Delay (ms) before quick-backspaces start
private const val DELAY_BEFORE_QUICK_BACKSPACE = 600L

// Delay (ms) between quick-backspace while holding the backspace-button
private const val QUICK_BACKSPACE_DELAY = 80L

/** The keyboard's backspace: deletes once when pressed, then repeats while held. */
class BackspaceButton(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

    var onBackspace: (() -> Unit)? = null

    private val repeat = object : Runnable {
        override fun run() {
            onBackspace?.invoke()
            postDelayed(this, QUICK_BACKSPACE_DELAY)
        }
    }

    @Suppress("ClickableViewAccessibility") // performClick deletes once for accessibility clicks.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                onBackspace?.invoke()
                postDelayed(repeat, DELAY_BEFORE_QUICK_BACKSPACE)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                removeCallbacks(repeat)
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        onBackspace?.invoke()
        return super.performClick()
    }
}
