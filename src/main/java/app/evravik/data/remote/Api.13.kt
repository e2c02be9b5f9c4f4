package app.evravik.data.remote

import kotlinx.serialization.Serializable

/**
 * Serializable wire types exchanged with the remote API.
 */
object Api {

    // ---------------- Auth ----------------

    @Serializable
    data class RegisterReq(
        val name: String,
        val email: String,
        val birthDate: String,
        val language: String,
        val consent: Boolean,
    )

    // ---------------- Game snapshot ----------------

    @Serializable
    data class RadarStone(
        val name: String,
        val serial: Int,
        val wornEye: String? = null,
        val seed: Long,
        val kind: String = "pebble",
    )

}
