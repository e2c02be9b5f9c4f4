/*
 * Keeps a small diagnostics log in the app's files directory. log appends one pipe-separated line
 * per event and trims the file. report puts device and version info in front of the file's text,
 * and clear deletes the file. All writes hold one lock, so concurrent log calls don't lose each
 * other's entries.
 */
package app.evravik.data.local

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Small, local-only diagnostics log.
 */
object Diagnostics {

    private const val FILE = "diagnose.log"
    const val MAX_LINES = 200
    private val lock = Any()

    // Application context for call sites that have no Context at hand.
    @Volatile
    var appContext: Context? = null

    private fun file(context: Context): File = File(context.filesDir, FILE)

    /**
     * Appends an entry with a UTC timestamp. [area] says where it happened,
     * [error] an optional exception, [detail] optional extra context. Messages
     * and details are redacted by [clean]; only the last [MAX_LINES] entries are kept.
     */
    fun log(context: Context, area: String, error: Throwable? = null, detail: String? = null) {
        try {
            // A fresh SimpleDateFormat per call avoids sharing a formatter that isn't thread-safe.
            val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", java.util.Locale.ROOT)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())
            // listOfNotNull drops missing parts, so an entry with no error or detail is just
            // "timestamp | area".
            val entry = listOfNotNull(
                ts, area, error?.javaClass?.simpleName, clean(error?.message), clean(detail),
            ).joinToString(" | ")
            synchronized(lock) {
                val f = file(context)
                // The whole file is read and rewritten on every call, so adding entry 201 drops
                // the oldest.
                val lines = (if (f.isFile) f.readLines() else emptyList()) + entry
                f.writeText(lines.takeLast(MAX_LINES).joinToString("\n") + "\n")
            }
        } catch (_: Throwable) {
            // Diagnostics must NEVER be the cause of an error.
        }
    }

    fun clean(s: String?): String? {
        if (s == null) return null
        // URIs are replaced before the path rule can match their slashes, and newlines become
        // spaces before the 160-character cut, so each entry stays on one line.
        return s
            .replace(Regex("(content|file)://\\S+"), "<uri>")
            .replace(Regex("/[\\w./-]{3,}"), "<pfad>")
            .replace(Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+"), "<mail>")
            .replace(Regex("\\d{6,}"), "<zahl>")
            .replace('\n', ' ')
            .take(160)
    }

    /** Report text: app/Android version, device and the logged entries. */
    fun report(context: Context, versionName: String): String {
        // A missing or unreadable file yields an empty string, so the placeholder text is used.
        val log = try { file(context).takeIf { it.isFile }?.readText() ?: "" } catch (_: Throwable) { "" }
        return "EvraVik $versionName · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · " +
            "${Build.MANUFACTURER} ${Build.MODEL}\n\n" + (if (log.isBlank()) "(leer)\n" else log)
    }

    /**
     * Any failure while deleting is ignored.
     */
    fun clear(context: Context) { try { file(context).delete() } catch (_: Throwable) {} }
}
