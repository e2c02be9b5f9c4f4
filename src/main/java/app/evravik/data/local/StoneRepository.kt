/*
 * Holds the app's whole state in a MutableStateFlow loaded once from a JSON file and rewrites that
 * file whenever the state changes. The shared instance is created lazily by get, and update and
 * reset lock on it so their writes cannot interleave.
 */
package app.evravik.data.local

import android.content.Context
import app.evravik.domain.model.AppData
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * Single source of truth: an in-memory [StateFlow] persisted as one JSON document.
 */
class StoneRepository private constructor(private val file: File) {

    /**
     * Unknown keys are ignored when loading, and fields left at their defaults are still written
     * out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Any failure to read or parse the file, including a missing file, starts fresh data with a
     * random ownerId.
     */
    private val _data = MutableStateFlow(load())
    val data: StateFlow<AppData> = _data

    private fun load(): AppData {
        return try {
            json.decodeFromString(AppData.serializer(), file.readText())
        } catch (_: Exception) {
            AppData(ownerId = UUID.randomUUID().toString())
        }
    }

    @Synchronized
    fun update(change: (AppData) -> AppData) {
        val next = change(_data.value)
        // An unchanged result skips the disk write.
        if (next == _data.value) return
        _data.value = next
        // The JSON is written to a sibling .tmp file first, then renamed over the real file.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(AppData.serializer(), next))
        tmp.renameTo(file)
    }

    @Synchronized
    fun reset() {
        // The file is not rewritten here; the next update recreates it.
        file.delete()
        _data.value = AppData(ownerId = UUID.randomUUID().toString())
    }

    companion object {
        @Volatile
        private var instance: StoneRepository? = null

        /**
         * The instance is checked again inside the lock because another thread may have created it
         * while this one waited.
         */
        fun get(context: Context): StoneRepository = instance ?: synchronized(this) {
            instance ?: StoneRepository(
                File(context.applicationContext.filesDir, "evravik.json")
            ).also { instance = it }
        }
    }
}
