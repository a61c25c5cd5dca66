package app.seltedor.ime.keyboard

// Delay (ms) before quick-backspaces start
private const val DELAY_BEFORE_QUICK_BACKSPACE = 600L

// Delay (ms) between quick-backspace while holding the backspace-button
private const val QUICK_BACKSPACE_DELAY = 80L
