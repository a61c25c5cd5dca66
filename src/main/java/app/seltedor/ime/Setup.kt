package app.seltedor.ime

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat

import app.seltedor.ime.accessibility.KamaWisprAccessibilityService

import java.util.Locale

/**
 * Single source of truth for "is KamaWispr configured and ready to use".
 * The bubble needs an API key, the microphone, the overlay, and the
 * accessibility service; the keyboard needs the key, the microphone and
 * an enabled input method from this app.
 */
object Setup {
    /**
     * A null key and an empty string both count as no key.
     */
    fun hasKey(ctx: Context): Boolean = !SecretStorage.getApiKey(ctx).isNullOrEmpty()

    fun hasMic(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun hasOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    fun hasAccessibility(ctx: Context): Boolean {
        // The setting can be null; its value joins flattened component names with ':'.
        val flat = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val ours = ComponentName(
            ctx, KamaWisprAccessibilityService::class.java
        )
        // Parsed ComponentNames are compared rather than strings, so short and full class forms
        // both match.
        return flat.split(':').any { ComponentName.unflattenFromString(it) == ours }
    }

    /** True if an input method from this app is enabled in system Input & keyboards. */
    fun hasKeyboardEnabled(ctx: Context): Boolean {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Any enabled input method from this package counts, whichever service class it is.
        return imm.enabledInputMethodList.any { it.packageName == ctx.packageName }
    }

    /** Floating-bubble dictation: requires key + mic + overlay + the accessibility service. */
    fun bubbleReady(ctx: Context): Boolean =
        hasKey(ctx) && hasMic(ctx) && hasOverlay(ctx) && hasAccessibility(ctx)

    /** Keyboard dictation: requires only key + mic + the enabled keyboard. */
    fun keyboardReady(ctx: Context): Boolean =
        hasKey(ctx) && hasMic(ctx) && hasKeyboardEnabled(ctx)

    /** Ready if either dictation path is usable. */
    fun ready(ctx: Context): Boolean = bubbleReady(ctx) || keyboardReady(ctx)

    /** Anything not installed by the Play Store counts as sideloaded; before Android 11 this is assumed. */
    fun isSideloaded(ctx: Context): Boolean {
        // getInstallSourceInfo exists only from API 30 (R), so older releases are assumed
        // sideloaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true
        }
        return try {
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName !=
                "com.android.vending"
        } catch (_: Exception) {
            // If the installer cannot be read, the install is assumed to be sideloaded.
            true
        }
    }

    enum class Oem { SAMSUNG, XIAOMI, GENERIC }

    fun oem(): Oem {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        val m = Build.MANUFACTURER.lowercase(Locale.ROOT)
        return when {
            m.contains("samsung") -> Oem.SAMSUNG
            // Redmi and POCO devices are grouped with Xiaomi.
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> Oem.XIAOMI
            else -> Oem.GENERIC
        }
    }

    /** Restricted settings are likely for sideloaded installs on Android 13 and later. */
    fun restrictedSettingsLikely(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isSideloaded(ctx)
}
