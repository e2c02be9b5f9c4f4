package app.evravik.domain.model

import kotlinx.serialization.Serializable

/**
 * Serialized input may omit any field with a default and gets that default; id, seed, serial, name
 * and adoptedAt must be present.
 */
@Serializable
data class Stone(
    val id: String,
    val seed: Long,
    val serial: Int,
    val name: String,
    val adoptedAt: Long,
    val eyes: List<String> = emptyList(),
    val wornEye: String? = null,
    val chain: List<ChainEntry> = emptyList(),
    val founder: Boolean = false,
    val notes: List<DiaryNote> = emptyList(),
    val onServer: Boolean = false,
    val eyePending: Boolean = false,
    val kind: String = "pebble",
    val events: List<StoneEvent> = emptyList(),
    val coveredUntil: Long? = null,
    val lastCheckup: Long? = null,
    // What the stone carries: a burden, and the names of its photo and voice files (StonePhotos,
    // StoneVoices); photoOrigin is set when the photo came from someone else.
    val burden: Burden? = null,
    val photo: String? = null,
    val photoOrigin: String? = null,
    val voice: String? = null,
    /** The stone's secret from the server: "open", "ready", or another solved state; null for none. */
    val secret: String? = null,
)
