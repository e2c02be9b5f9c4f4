package app.evravik.data.remote

import kotlinx.serialization.Serializable

object Api {

    /**
     * Property names are the JSON keys; renaming one breaks decoding.
     */
    @Serializable data class WithdrawalRes(
        val id: String,
        val receivedAt: Long,
        val email: String,
    )

    @Serializable data class WorldMap(
        val cells: List<MapCell>,
        val total: Int,
    )
}
