package app.evravik.data.remote

import kotlinx.serialization.Serializable

object Api {
    @Serializable data class RegisterRes(val ownerId: String, val token: String, val confirmed: Boolean)

    /**
     * Decoding uses rank 1 when the payload omits the field.
     */
    @Serializable data class Stats(val stones: Int, val keepers: Int, val rank: Int = 1)
}
