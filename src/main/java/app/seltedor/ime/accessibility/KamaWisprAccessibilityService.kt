package app.seltedor.ime.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import app.seltedor.ime.bubble.BubbleService
import app.seltedor.ime.debug.DebugLog

class KamaWisprAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "KamaWisprAccessibility"
        private const val HIDE_DELAY_MS = 400L
        private const val EVALUATE_THROTTLE_MS = 200L
        private const val MIRROR_THROTTLE_MS = 4000L
        private const val POST_DICTATION_HIDE_MS = 120L

        @Volatile
        private var instance: KamaWisprAccessibilityService? = null
        private const val CLIPBOARD_RESTORE_MS = 600L

        fun getInstance(): KamaWisprAccessibilityService? = instance
    }

    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hideIfIdleAndUnfocused() }
    private val evaluateRunnable = Runnable {
        lastEvaluateMs = SystemClock.uptimeMillis()
        evaluateFocus()
    }
    private var lastEvaluateMs = 0L
    private var lastMirrorMs = 0L
    // Decides bubble visibility from the user's typing intent.
    private val typingIntent = BubbleIntent()

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        Log.i(TAG, "AccessibilityService connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        // Intent is updated for every event, even when the throttled evaluation below is skipped.
        updateIntent(event)
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED,
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED,
            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
                // Clicks evaluate immediately; all other events are throttled.
                val now = SystemClock.uptimeMillis()
                // A skipped event does not move lastEvaluateMs. An event 150 ms after the last
                // evaluation is evaluated 50 ms later, when the 200 ms have passed; one at 200 ms
                // or later is evaluated at once.
                if (event.eventType != AccessibilityEvent.TYPE_VIEW_CLICKED &&
                    now - lastEvaluateMs < EVALUATE_THROTTLE_MS
                ) {
                    handler.removeCallbacks(evaluateRunnable)
                    handler.postDelayed(evaluateRunnable, EVALUATE_THROTTLE_MS - (now - lastEvaluateMs))
                    return
                }
                lastEvaluateMs = now
                evaluateFocus()
            }
        }
    }

    // Tap / focus / window changes raise intent.
    private fun updateIntent(event: AccessibilityEvent) {
        val now = SystemClock.uptimeMillis()
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                typingIntent.onUserClicked()
                if (isEditableSource(event)) typingIntent.onEditableClicked()
            }
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED,
            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                if (isEditableSource(event)) typingIntent.onEditableFocused(now)
            }
            // Only an app window opening (not our own overlay or the IME window)
            // arms the bubble. Visibility is decided later in evaluateFocus.
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                if (isAppWindowEvent(event)) {
                    typingIntent.onWindowChanged(now)
                }
            }
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
                if (imeWindowShown()) typingIntent.onImeWindowShown(now)
            }
        }
    }

    private fun isEditableSource(event: AccessibilityEvent): Boolean {
        val node = event.source ?: return false
        val editable = isEditableNode(node)
        // The source node is released once the check is done.
        node.recycle()
        return editable
    }

    private fun isAppWindowEvent(event: AccessibilityEvent): Boolean {
        if (event.packageName == packageName) return false
        val winId = event.windowId
        return try {
            // An event from an input-method window does not count as an app window. If the window
            // list cannot be read, the event is treated as coming from an app.
            windows.none { it.id == winId && it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
        } catch (_: Exception) {
            true
        }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(hideRunnable)
        handler.removeCallbacks(evaluateRunnable)
        // Cleared only if no newer instance has already replaced this one.
        if (instance === this) instance = null
        Log.i(TAG, "AccessibilityService disconnected")
    }

    // Called once a dictation has been delivered: records it and hides the
    // bubble shortly afterwards unless it is still busy.
    fun onDictationDelivered() {
        typingIntent.onDictationDelivered(SystemClock.uptimeMillis())
        handler.postDelayed({
            // Busy is checked when the delay fires, so a bubble still working is left running.
            if (!BubbleService.isBusy()) BubbleService.stop(this)
        }, POST_DICTATION_HIDE_MS)
    }

    private fun evaluateFocus() {
        mirrorLogThrottled()
        if (!isEditableFocused()) {
            typingIntent.onFieldDone()
            scheduleHide()
            return
        }
        // A field is focused, but the typing intent does not call for the bubble.
        if (!typingIntent.shouldShow(SystemClock.uptimeMillis())) {
            scheduleHide()
            return
        }
        // Cancels any pending hide so an earlier scheduleHide cannot stop the bubble just shown.
        handler.removeCallbacks(hideRunnable)
        showBubble()
    }

    private fun scheduleHide() {
        // Re-posting debounces hiding: the hide runs 400 ms after the latest evaluation that asked
        // for it.
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, HIDE_DELAY_MS)
    }

    // Editability proof: a focused editable node in the active window, or the
    // IME window being up.
    private fun isEditableFocused(): Boolean {
        val node = findFocusedEditable()
        if (node != null) {
            node.recycle()
            return true
        }
        return imeWindowShown()
    }

    private fun imeWindowShown(): Boolean =
        try {
            windows.any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
        } catch (_: Exception) {
            // If the window list cannot be read, this counts as no IME showing.
            false
        }

    private fun showBubble() {
        // Without overlay permission the bubble is never started.
        if (!Settings.canDrawOverlays(this)) return
        if (!BubbleService.isRunning()) {
            DebugLog.d(
                this, "bubble-vis",
                "show app=${focusedApp()} ime=${imeWindowShown()}",
            )
            BubbleService.start(this)
        }
    }

    // Stops an idle bubble once neither typing intent nor a focused field holds it.
    private fun hideIfIdleAndUnfocused() {
        // State may have changed during the delay, so intent and focus are checked again before
        // stopping.
        if (typingIntent.shouldShow(SystemClock.uptimeMillis()) && isEditableFocused()) return
        if (BubbleService.isRunning() && !BubbleService.isBusy()) {
            DebugLog.d(
                this, "bubble-vis",
                "hide(idle) app=${focusedApp()} ime=${imeWindowShown()}",
            )
            BubbleService.stop(this)
        }
    }

    private fun focusedApp(): String =
        rootInActiveWindow?.packageName?.toString() ?: "?"

    private fun mirrorLogThrottled() {
        val now = SystemClock.uptimeMillis()
        // Mirroring runs at most once per 4000 ms.
        if (now - lastMirrorMs < MIRROR_THROTTLE_MS) return
        lastMirrorMs = now
        // Off the accessibility callback thread: the mirror writes to shared storage.
        Thread { DebugLog.mirrorToDownloads(this) }.start()
    }

    fun commitText(text: String): Boolean {
        val rootPkg = rootInActiveWindow?.packageName?.toString() ?: "?"
        // With no focused editable, the result of the last-resort insert is returned directly.
        val node = findFocusedEditable() ?: run {
            Log.d(TAG, "No focused editable; last-resort paste in $rootPkg")
            val lrOk = insertWithoutEditable(text)
            DebugLog.d(this, "inject", "no-editable app=$rootPkg lastResortPaste=$lrOk")
            return lrOk
        }

        val originalText = currentUserText(node)
        val textLength = originalText.length
        val selectionStart = node.textSelectionStart
        val selectionEnd = node.textSelectionEnd
        // Text-selection indices are -1 when the node reports none, and may exceed the length if
        // they are stale; any out-of-range value makes the insert go at the end of the text.
        val hasValidSelection = selectionStart in 0..textLength &&
            selectionEnd in 0..textLength
        // Start can be greater than end for a backward selection, so the range is normalised. For
        // example, start 4 and end 1 replaces characters 1 to 4.
        val insertStart = if (hasValidSelection) minOf(selectionStart, selectionEnd) else textLength
        val insertEnd = if (hasValidSelection) maxOf(selectionStart, selectionEnd) else textLength

        val prefix = originalText.substring(0, insertStart)
        // A space is added only when the text before the insert point ends in a non-whitespace
        // character. For example, prefix "hello" plus "world" gives "hello world", while an empty
        // prefix gives just "world".
        val separator = when (prefix.lastOrNull()) {
            null, ' ', '\n', '\t' -> ""
            else -> " "
        }
        val inserted = separator + text
        // For example, text "hello" with the caret at 5 and dictation "world" becomes "hello
        // world".
        val newText = prefix + inserted + originalText.substring(insertEnd)

        val args = Bundle().apply {
            putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                newText
            )
        }
        // Replaces the whole text, then puts the caret after the inserted part.
        val setTextThenCaret = {
            if (node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
                // The caret goes to the end of the separator plus the dictated text. For example,
                // insertStart 5 plus " world" (6 characters) puts it at 11.
                val cursor = insertStart + inserted.length
                val selectionArgs = Bundle().apply {
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursor)
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursor)
                }
                node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selectionArgs)
                true
            } else {
                false
            }
        }

        // Browsers: paste at the caret first, setText as fallback. Other apps:
        // setText first, paste only if that fails.
        val browser = isBrowserApp(rootPkg)
        var method = "setText"
        // Defaults describe a successful setText; they change only when another path runs.
        var finalOk = true
        if (browser) {
            if (pasteAtCursor(node, inserted)) {
                method = "paste"
            } else {
                finalOk = setTextThenCaret()
            }
        } else if (!setTextThenCaret()) {
            finalOk = pasteAtCursor(node, inserted)
            method = "paste"
        }

        DebugLog.d(
            this,
            "inject",
            "app=$rootPkg browser=$browser how=$method node=${node.className} final=$finalOk"
        )
        node.recycle()
        return finalOk
    }

    // Browsers and WebView shells, where text is pasted at the caret before
    // trying a whole-node setText.
    private fun isBrowserApp(pkg: String): Boolean = pkg == "com.android.chrome" ||
        pkg == "com.sec.android.app.sbrowser" ||
        pkg == "com.microsoft.emmx" ||
        pkg.startsWith("org.mozilla") ||
        pkg.startsWith("com.opera") ||
        pkg.startsWith("com.brave") ||
        pkg.startsWith("com.duckduckgo") ||
        pkg.contains("webapk")

    // Last resort when no editable node is reported focused: paste into the
    // input-focused node of the active window, else find an editable node (or
    // failing that a paste-capable one), focus it and insert there.
    private fun insertWithoutEditable(text: String): Boolean {
        val root = rootInActiveWindow ?: run {
            DebugLog.d(this, "inject", "lastResort: no active-window root")
            return false
        }
        val pkg = root.packageName?.toString() ?: "?"
        val browser = isBrowserApp(pkg)
        // Slots are 0 for editable, 1 for setText and 2 for paste. The counts are only logged.
        val census = IntArray(3)
        censusScan(root, census)
        DebugLog.d(
            this, "inject",
            "census editable=${census[0]} setText=${census[1]} paste=${census[2]} browser=$browser"
        )
        // The input-focused node is tried even if it is not editable, because paste can climb to
        // an ancestor that supports it.
        root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.let { focused ->
            val pasted = pasteAtCursor(focused, text)
            focused.recycle()
            if (pasted) return true
        }

        val editableTarget = findNode(root) { it.isEditable }
        if (editableTarget != null) {
            val bounds = Rect()
            editableTarget.getBoundsInScreen(bounds)
            val focusOk = editableTarget.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
            // Existing text is appended to with a single space. Hint text shown in an empty field
            // is not the user's, so it is left out.
            val current = editableTarget.text?.toString().orEmpty().takeUnless {
                editableTarget.isShowingHintText || it == editableTarget.hintText?.toString()
            }.orEmpty()
            val newText = if (current.isBlank()) text else "$current $text"
            val setAction = {
                val setArgs = Bundle().apply {
                    putCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        newText
                    )
                }
                editableTarget.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, setArgs)
            }
            // Browsers: paste first, setText as fallback. Native inputs:
            // setText first, paste as fallback.
            val ok = if (browser) {
                // Short-circuit: the second method runs only if the first returns false.
                pasteAtCursor(editableTarget, text) || setAction()
            } else {
                setAction() || pasteAtCursor(editableTarget, text)
            }
            DebugLog.d(
                this, "inject",
                "lastResort editable browser=$browser top=${bounds.top} focus=$focusOk final=$ok"
            )
            editableTarget.recycle()
            if (ok) return true
        }

        val target = findNode(root) { supportsPaste(it) }
        if (target == null) {
            DebugLog.d(this, "inject", "lastResort: no editable/paste node")
            return false
        }
        val bounds = Rect()
        target.getBoundsInScreen(bounds)
        val focusOk = target.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        val ok = pasteAtCursor(target, text)
        DebugLog.d(
            this, "inject",
            "lastResort paste node=${target.className} top=${bounds.top} focus=$focusOk paste=$ok"
        )
        target.recycle()
        return ok
    }

    // One-pass action census: editable nodes and paste/setText action nodes
    // in the active window. Explains why the find* walks found or missed.
    private fun censusScan(node: AccessibilityNodeInfo, c: IntArray) {
        if (node.isEditable) c[0]++
        for (a in node.actionList) {
            when (a.id) {
                AccessibilityNodeInfo.ACTION_PASTE -> c[2]++
                AccessibilityNodeInfo.ACTION_SET_TEXT -> c[1]++
            }
        }
        for (i in 0 until node.childCount) node.getChild(i)?.let {
            censusScan(it, c)
            it.recycle()
        }
    }

    // Depth-first search for the first node matching the predicate. The
    // returned node is owned by the caller; visited children that are not
    // returned are recycled.
    private fun findNode(
        root: AccessibilityNodeInfo,
        predicate: (AccessibilityNodeInfo) -> Boolean
    ): AccessibilityNodeInfo? {
        if (predicate(root)) return root
        for (i in 0 until root.childCount) {
            val child = root.getChild(i) ?: continue
            val found = findNode(child, predicate)
            if (found != null) {
                // A match deeper than this child is returned alone, so the intermediate child is
                // released. A match equal to the child passes ownership upward.
                if (found !== child) child.recycle()
                return found
            }
            child.recycle()
        }
        return null
    }

    // Paste `text` at the cursor of `node` (or of the nearest ancestor that
    // supports paste) through the clipboard. After a successful paste the
    // user's previous clip is restored.
    private fun pasteAtCursor(node: AccessibilityNodeInfo, text: String): Boolean {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        val originalClip = clipboard.primaryClip

        // The user's clipboard is overwritten to carry the text. A previous clip is put back: at
        // once when the paste failed, so a later attempt saves the user's clip and not this text.
        clipboard.setPrimaryClip(ClipData.newPlainText("Kama Type", text))
        var pasted = false
        val pasteNode = nodeSupportingPaste(node)
        if (pasteNode != null) {
            pasted = pasteNode.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        }
        // Only an ancestor found here is recycled. The node passed in stays owned by the caller.
        if (pasteNode != null && pasteNode != node) {
            pasteNode.recycle()
        }
        if (pasted && originalClip != null) {
            // The delay gives the target app time to read the pasted clip before it is replaced.
            handler.postDelayed({
                try { clipboard.setPrimaryClip(originalClip) } catch (_: Exception) {}
            }, CLIPBOARD_RESTORE_MS)
        } else if (originalClip != null) {
            clipboard.setPrimaryClip(originalClip)
        }
        return pasted
    }

    // Return the node (or its nearest ancestor up to 4 levels) that advertises
    // ACTION_PASTE.
    private fun nodeSupportingPaste(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        if (supportsPaste(node)) return node
        var current = node.parent
        var depth = 0
        // Checks the node plus at most 4 ancestors. Ancestors that are not returned are recycled,
        // and a returned ancestor is owned by the caller.
        while (current != null && depth < 4) {
            if (supportsPaste(current)) return current
            val parent = current.parent
            current.recycle()
            current = parent
            depth++
        }
        // current is still set only when the depth limit stopped the walk.
        current?.recycle()
        return null
    }

    private fun supportsPaste(node: AccessibilityNodeInfo): Boolean =
        node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_PASTE }

    private fun findFocusedEditable(): AccessibilityNodeInfo? {
        val root = rootInActiveWindow ?: return null
        // Input focus is checked first; the tree walk finds a node flagged focused when findFocus
        // gives none or a non-editable one.
        val focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        if (focused != null) {
            if (isEditableNode(focused)) return focused
            focused.recycle()
        }
        return findFocusedEditableInTree(root)
    }

    // A node counts as editable when it is flagged editable or offers
    // ACTION_SET_TEXT.
    private fun isEditableNode(node: AccessibilityNodeInfo): Boolean =
        node.isEditable ||
            node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_SET_TEXT }

    // Depth-first search for a focused editable node; visited children that
    // are not returned are recycled.
    private fun findFocusedEditableInTree(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        if (root.isFocused && isEditableNode(root)) return root
        for (index in 0 until root.childCount) {
            val child = root.getChild(index) ?: continue
            val found = findFocusedEditableInTree(child)
            if (found != null) {
                // Same ownership rule as findNode: intermediate children are recycled and only the
                // match is kept.
                if (found !== child) child.recycle()
                return found
            }
            child.recycle()
        }
        return null
    }

    private fun currentUserText(node: AccessibilityNodeInfo): String {
        val text = node.text?.toString().orEmpty()
        if (text.isEmpty()) return ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            if (node.isShowingHintText) return ""
            if (text == node.hintText?.toString()) return ""
        }
        val hasClaimedTextSelection =
            node.textSelectionStart >= 0 || node.textSelectionEnd >= 0
        // When both selection indices are negative, the node's text is not treated as user text,
        // so setText replaces it with only the dictation.
        return if (hasClaimedTextSelection) text else ""
    }
}
