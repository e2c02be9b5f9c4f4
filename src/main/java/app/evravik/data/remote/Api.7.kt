package app.evravik.data.remote

import app.evravik.domain.model.PendingGift
import kotlinx.serialization.Serializable

object Api {

    @Serializable
    data class MapCell(val lat: Double, val lon: Double, val stones: Int)

    /**
     * Under default Json settings a null language is left out of the encoded request.
     */
    @Serializable
    data class LoginReq(val email: String, val language: String? = null)

    @Serializable
    data class JourneyPoint(val lat: Double, val lon: Double, val country: String? = null, val at: Long)

    /**
     * Fields with defaults may be absent from the JSON and decode to those defaults. Any other
     * missing field fails decoding; trialStartedAt must be present but may be null.
     */
    @Serializable
    data class Me(
        val ownerId: String,
        val name: String,
        val email: String,
        val confirmed: Boolean,
        val city: String,
        val language: String,
        val trialStartedAt: Long?,
        val trialDaysLeft: Int,
        val unlocked: Boolean,
        val inCustody: Boolean,
        val stones: List<StoneDto>,
        val firstStoneUsed: Boolean,
        val cityFromLocation: Boolean,
        val pendingGifts: List<PendingGift> = emptyList(),
        val stoneCredits: Int = 0,
        val profileComplete: Boolean = false,
        val googleLinked: Boolean = false,
    )

}
