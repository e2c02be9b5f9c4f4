package app.evravik.data.remote

import app.evravik.domain.model.ChainEntry
import app.evravik.domain.model.Stone
import kotlinx.serialization.Serializable

/**
 * Fields missing from a payload decode to empty lists, null or false.
 */
object Api {
    // DTOs (transport shapes, distinct from domain models)
    @Serializable data class StoneDto(
        val id: String,
        val seed: Long,
        val serial: Int,
        val name: String,
        val adoptedAt: Long,
        val eyes: List<String> = emptyList(),
        val wornEye: String? = null,
        val chain: List<ChainEntry> = emptyList(),
        val founder: Boolean = false,
        /** Defaults to "pebble" when omitted. */
        val kind: String = "pebble"
    ) {
        /**
         * Every converted stone gets the same fixed null and true for the two fields the DTO
         * lacks.
         */
        fun toStone() = Stone(id, seed, serial, name, adoptedAt, eyes, wornEye, chain, founder, null, true, kind = kind)
    }

}
