package app.evravik.data.remote

import kotlinx.serialization.Serializable

/**
 * Serializable data holders Me and NearbyStone, which describe a user profile and a nearby stone.
 */
object Api {
    /**
     * Decoding fails unless ownerId, name and confirmed are present; any other absent field
     * becomes null, zero, false or empty.
     */
    @Serializable data class Me(
        val ownerId: String, val name: String, val email: String? = null, val confirmed: Boolean,
        val city: String? = null, val language: String? = null, val trialStartedAt: Long? = null,
        val trialDaysLeft: Int = 0, val unlocked: Boolean = false, val inCustody: Boolean = false,
        val stones: List<NearbyStone> = emptyList(), val firstStoneUsed: Boolean = false,
        val cityFromLocation: Boolean = false,
        val pendingGifts: List<String> = emptyList(),
        val stoneCredits: Int = 0,
        val profileComplete: Boolean = false,
        val googleLinked: Boolean = false,
    )

    /**
     * Decoding requires name, serial, seed and km; a missing kind becomes "pebble".
     */
    @Serializable
    data class NearbyStone(val name: String, val serial: Int, val wornEye: String? = null,
                           val seed: Long, val km: Int, val kind: String = "pebble")
}
