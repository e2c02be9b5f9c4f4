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
}
