/*
 * Implements MasterBackend by forwarding each call to the matching Api master function, always
 * passing the token given at construction.
 */
package app.evravik.ui.me

import app.evravik.data.remote.Api

class ApiMasterBackend(private val token: String) : MasterBackend {
    override suspend fun overview(): Api.SpecialOverview = Api.masterSpecials(token)
    /**
     * A null or blank message is sent as null.
     */
    override suspend fun create(kind: String, message: String?): Api.SpecialRef =
        Api.masterCreate(token, Api.CreateSpecialReq(kind, message.takeIf { !it.isNullOrBlank() }))
    override suspend fun setMessage(stoneId: String, message: String) {
        Api.masterSetSecret(token, stoneId, message)
    }
    override suspend fun setPuzzle(stoneId: String, puzzle: Api.Puzzle) {
        Api.masterSetPuzzle(token, stoneId, puzzle)
    }
}
