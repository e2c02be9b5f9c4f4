/*
 * The live TradeServer: each call goes to the matching Api route with the session token [session]
 * gives at that moment, and any ApiException reaches the caller unchanged.
 */
package app.evravik.data.nearby

import app.evravik.data.remote.Api
import app.evravik.domain.model.Stone

/** Live trade server — forwards to Api. */
class ApiTradeServer(private val session: () -> String?) : TradeServer {
    /** Without a session there is nothing to trade with (see tradeBlock). */
    private val token: String
        get() = session() ?: throw Api.ApiException(401, "no_account")

    override suspend fun offer(stoneId: String, expectedStoneId: String): String =
        Api.tradeOffer(token, stoneId, expectedStoneId).token

    override suspend fun accept(ticket: String, stoneId: String): Stone =
        Api.tradeAccept(token, ticket, stoneId).toStone()

    override suspend fun status(ticket: String): Pair<String, Stone?> =
        Api.tradeStatus(token, ticket).let { it.status to it.received?.toStone() }

    override suspend fun cancel(ticket: String) = Api.tradeCancel(token, ticket)

    override suspend fun offerWithCode(stoneId: String, parcelId: String?): Api.CodeOffer =
        Api.codeOffer(token, stoneId, parcelId)

    override suspend fun preview(code: String): Api.TradePreview = Api.codePreview(token, code)

    override suspend fun acceptCode(code: String, stoneId: String): Pair<Stone, String?> =
        Api.codeAccept(token, code, stoneId).let { it.stone.toStone() to it.parcel }
}
