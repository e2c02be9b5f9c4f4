package app.evravik.data.remote

import kotlinx.serialization.Serializable

/**
 * Wire types; defaulted fields such as stoneId and nearby may be absent in decoded JSON.
 */
object Api {
    // ---- Purchases ----
    @Serializable data class PurchaseReq(val productId: String, val purchaseToken: String, val stoneId: String? = null)

    // ---- Stone Radar ----
    @Serializable data class Radar(
        val city: String, val keepers: Int, val stones: Int,
        val sample: List<RadarStone>, val nearby: List<NearbyStone> = emptyList(),
    )
}
