/*
 * Declares the suspend operations for specials: load an overview, create one by kind, and set a
 * stone's message or puzzle.
 */
package app.evravik.ui.me

import app.evravik.data.remote.Api

interface MasterBackend {
    suspend fun overview(): Api.SpecialOverview
    suspend fun create(kind: String, message: String?): Api.SpecialRef
    suspend fun setMessage(stoneId: String, message: String)
    suspend fun setPuzzle(stoneId: String, puzzle: Api.Puzzle)
}
