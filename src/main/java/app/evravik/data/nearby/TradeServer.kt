package app.evravik.data.nearby

import app.evravik.data.remote.Api
import app.evravik.domain.model.Stone

/** Where a trade lives: a ticket points at the room both sides see. */
interface TradeServer {
    /**
     * Any call may throw Api.ApiException. The ticket returned by offer is what accept, status and
     * cancel take.
     */
    @Throws(Api.ApiException::class)
    suspend fun offer(stoneId: String, expectedStoneId: String): String
    @Throws(Api.ApiException::class)
    suspend fun accept(ticket: String, stoneId: String): Stone
    @Throws(Api.ApiException::class)
    suspend fun status(ticket: String): Pair<String, Stone?>
    @Throws(Api.ApiException::class)
    suspend fun cancel(ticket: String)
    // Trades by code: the ticket of a code offer is its token, for status and cancel as above.
    @Throws(Api.ApiException::class)
    suspend fun offerWithCode(stoneId: String, parcelId: String?): Api.CodeOffer
    @Throws(Api.ApiException::class)
    suspend fun preview(code: String): Api.TradePreview
    /** The stone received and the id of the parcel that came with it, if any. */
    @Throws(Api.ApiException::class)
    suspend fun acceptCode(code: String, stoneId: String): Pair<Stone, String?>
}
