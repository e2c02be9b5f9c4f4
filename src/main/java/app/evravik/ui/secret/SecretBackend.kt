/*
 * Abstracts a stone's secret source, letting callers load it, submit a solution or request a
 * puzzle through suspend calls.
 */
package app.evravik.ui.secret

import app.evravik.data.remote.Api

/**
 * Sorgente del segreto di una pietra: caricamento, soluzione e richiesta del puzzle.
 */
interface SecretBackend {
    suspend fun load(): Api.Secret
    suspend fun solve(input: String): Api.SolveRes
    suspend fun request(): Api.PuzzleRequest
}
