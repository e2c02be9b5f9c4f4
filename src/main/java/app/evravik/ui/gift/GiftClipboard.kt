/*
 * Reads a gift code from the clipboard once and tracks which codes the user has dismissed. read
 * passes only the first item's text to GiftCodes.find. Dismissals are stored in a private
 * preferences file as a set of short hashes, so raw codes are never written to disk.
 */
package app.evravik.ui.gift

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.evravik.domain.usecase.GiftCodes
import java.security.MessageDigest

/**
 * One read of the primary clip for a plausible gift code. Non-text clips and, on API 33+,
 * clips flagged sensitive are skipped.
 *
 * Dismissed codes are remembered only as hashes, keeping at most the last 50.
 */
object GiftClipboard {
    /**
     * runCatching turns any exception from the clipboard or from GiftCodes.find into null; each
     * early return inside it exits read with null.
     */
    fun read(context: Context): String? = runCatching {
        val cb = context.getSystemService(ClipboardManager::class.java) ?: return null
        if (!cb.hasPrimaryClip()) return null
        val desc = cb.primaryClipDescription ?: return null
        // Only plain-text or HTML clips go on; every other clip type returns null without being
        // read.
        if (!desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
            !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
        ) return null
        if (Build.VERSION.SDK_INT >= 33) {
            // The sensitive flag is checked only where EXTRA_IS_SENSITIVE exists; on older
            // releases the clip is read regardless.
            if (desc.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true) return null
        }
        val clip = cb.primaryClip ?: return null
        if (clip.itemCount < 1) return null
        GiftCodes.find(clip.getItemAt(0).text)
    }.getOrNull()

    /**
     * Takes SHA-256 of the prefixed code and keeps its first 12 bytes, giving 24 lowercase hex
     * characters.
     */
    private fun hash(code: String): String = MessageDigest.getInstance("SHA-256")
        .digest("evravik-gift:$code".toByteArray())
        .take(12).joinToString("") { "%02x".format(it) }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("gift_first", Context.MODE_PRIVATE)

    /**
     * A missing key counts as an empty set, so a code nobody has dismissed returns false.
     */
    fun dismissed(context: Context, code: String): Boolean =
        (prefs(context).getStringSet("dismissed", emptySet()) ?: emptySet()).contains(hash(code))

    fun dismiss(context: Context, code: String) {
        // Builds a new set instead of changing the one getStringSet returned, then keeps at most
        // 50 entries, the last in that set's iteration order.
        val next = ((prefs(context).getStringSet("dismissed", emptySet()) ?: emptySet()) + hash(code)).toList().takeLast(50).toSet()
        // apply writes in the background; a dismissed call made right after sees the new set
        // through the in-memory preferences.
        prefs(context).edit().putStringSet("dismissed", next).apply()
    }
}
