package app.evravik.data.remote

import kotlinx.serialization.Serializable

object Api {

    @Serializable
    data class ProfileReq(
        val birthDate: String,
        val consent: Boolean
    )

    /**
     * Fields with defaults may be absent from input; a missing kind decodes as "pebble".
     */
    @Serializable
    data class PresenceStone(
        val id: String,
        val name: String,
        val serial: Int,
        val wornEye: String? = null,
        val seed: Long,
        val kind: String = "pebble"
    )
}
