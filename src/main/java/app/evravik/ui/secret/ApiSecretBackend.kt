/*
 * Implements SecretBackend by forwarding each call straight to Api with the stored token and stone
 * id; only load also sends the optional language.
 */
package app.evravik.ui.secret

import app.evravik.data.remote.Api

/** Backend semplice: chiama direttamente il server. */
class ApiSecretBackend(
    private val token: String,
    private val stoneId: String,
    private val lang: String?
) : SecretBackend {
    override suspend fun load() = Api.secret(token, stoneId, lang)
    override suspend fun solve(input: String) = Api.solveSecret(token, stoneId, input)
    override suspend fun request() = Api.puzzleRequest(token, stoneId)
}
