/*
 * Keeps one content pack per language in a StateFlow, mirrored to a JSON file in the app's files
 * directory. load and cached read only the mirror. refresh works on the IO dispatcher and fetches
 * from the network at most once a day unless forced. pool hands the current pack and a bundled
 * string array to ContentPools.choose. SharedPreferences hold the last fetch time and ETag under
 * keys that include the language code.
 */
package app.evravik.data.remote

import android.content.Context
import androidx.annotation.ArrayRes
import app.evravik.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lokaler Spiegel des Content-Packs.
 *
 * Offline-first: Start auf dem letzten guten Pack; der Refresh zieht frisches
 * Material höchstens 1×/Tag. Alles geht von EINEM Parser ([ContentPools]) —
 * dasselbe Material ist online wie offline sichtbar.
 *
 * [refresh] lädt mit If-None-Match: 304 = Pack gilt noch, der Abrufzeitpunkt
 * wird erneuert.
 */
object ContentStore {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), compared against the stored fetch time.
     */
    private const val DAY = 86_400_000L

    private val _pack = MutableStateFlow<ContentPack?>(null)

    /** Das aktuelle Pack (gespiegelt oder frisch geladen); null bis zum ersten Laden. */
    val pack: StateFlow<ContentPack?> = _pack

    private fun file(context: Context, lang: String) = File(context.filesDir, "content-$lang.json")
    private fun prefs(context: Context) = context.getSharedPreferences("content", Context.MODE_PRIVATE)

    /** Spiegel laden (synchron — der Screen wartet nie auf das Netz). */
    fun load(context: Context, lang: String) {
        // Replaces the current value even when nothing is found: a missing file, a parse returning
        // null or a pack of another language all set the flow to null.
        _pack.value = file(context, lang)
            .takeIf { it.isFile }
            ?.let { ContentPools.parse(it.readText()) }
            ?.takeIf { it.lang == lang }
    }

    /**
     * Lädt das Pack nach, wenn der letzte Abruf älter als ein Tag ist oder das
     * Tagesdatum des Packs nicht mehr heute ist (Berliner Zeit); mit [force] immer.
     * Fehler lassen das letzte Material stehen.
     */
    suspend fun refresh(context: Context, lang: String, force: Boolean = false) {
        withContext(Dispatchers.IO) {
            // Switching languages swaps the pack before the freshness check reads its date.
            if (_pack.value?.lang != lang) load(context, lang)
            val p = prefs(context)
            val today = LocalDate.now(ZoneId.of("Europe/Berlin")).toString()
            // Fresh requires both a fetch within 24 hours and a pack day that is still today. For
            // example, a pack fetched three hours ago but dated yesterday is fetched again after
            // midnight Berlin time. A pack without a today date counts as current.
            val fresh = System.currentTimeMillis() - p.getLong("fetched-$lang", 0L) < DAY &&
                _pack.value?.today?.date.let { it == null || it == today }
            if (!force && fresh) return@withContext

            if (!BuildConfig.API_BASE_URL.startsWith("http")) return@withContext
            try {
                val base = BuildConfig.API_BASE_URL
                val url = base.trimEnd('/') + "/v1/content?lang=$lang"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 15000
                conn.setRequestProperty("Accept", "application/json")
                // The ETag is sent only while a pack is held, because a 304 would leave nothing to
                // show if there were no pack to keep.
                p.getString("etag-$lang", null)?.takeIf { _pack.value != null }?.let { conn.setRequestProperty("If-None-Match", it) }
                val code = conn.responseCode
                when (code) {
                    200 -> {
                        val body = conn.inputStream.use { it.readBytes().decodeToString() }
                        val fresh = ContentPools.parse(body) ?: return@withContext
                        // The file is written only after the body parsed, so the mirror keeps the
                        // last parseable pack, and the flow is updated last.
                        file(context, lang).writeText(body)
                        p.edit()
                            .putLong("fetched-$lang", System.currentTimeMillis())
                            .putString("etag-$lang", conn.getHeaderField("ETag"))
                            .apply()
                        _pack.value = fresh
                    }
                    // A 304 only renews the fetch time. Any other status leaves the file, prefs
                    // and pack unchanged.
                    304 -> p.edit().putLong("fetched-$lang", System.currentTimeMillis()).apply()
                }
            } catch (_: Throwable) {
                // Kein Netz / Backend down → beim letzten Material bleiben.
            }
        }
    }

    /** Das Pack für [lang] aus dem Speicher oder aus der Datei, ohne Netz. */
    fun cached(context: Context, lang: String): ContentPack? =
        _pack.value?.takeIf { it.lang == lang }
            ?: runCatching {
                // Read errors are caught by runCatching and yield null, as does a pack in a
                // different language.
                file(context, lang).takeIf { it.isFile }?.readText()
                    ?.let { ContentPools.parse(it)?.takeIf { p -> p.lang == lang } }
            }.getOrNull()

    /**
     * Material aus dem Pack ([pool]) bzw. aus dem gebündelten String-Array
     * ([fallback]). Mit [lang] wird der Spiegel bei leerem Speicher zuerst geladen.
     */
    fun pool(context: Context, pool: String, @ArrayRes fallback: Int, lang: String? = null): List<ContentItem> {
        // Loads only when nothing is held, so a pack of another language already in memory is
        // passed on as is.
        if (_pack.value == null && lang != null) load(context, lang)
        return ContentPools.choose(_pack.value, pool, context.resources.getStringArray(fallback).toList())
    }
}
