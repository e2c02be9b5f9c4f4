package app.evravik.data.remote

import app.evravik.data.local.StoneRepository
import app.evravik.domain.usecase.dropToken
import app.evravik.domain.usecase.giftRejected
import app.evravik.domain.usecase.giftSent
import app.evravik.domain.usecase.mergeServer
import app.evravik.domain.usecase.nextGift
import app.evravik.domain.usecase.nextUpload
import app.evravik.domain.usecase.pileSynced
import app.evravik.domain.usecase.spendToken
import app.evravik.domain.usecase.uploaded
import app.evravik.domain.usecase.withAccount
import app.evravik.domain.usecase.tokenRejected
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Syncs local data with the server account, registering it on first use.
 */
object AccountSync {
    /**
     * Serializes sync, refresh and sendGiftsNow, so two runs never push the same pending items at
     * once.
     */
    private val lock = Mutex()

    /** Returns the server's error code if a request was rejected, otherwise null. */
    suspend fun sync(repo: StoneRepository): String? = lock.withLock {
        if (!Api.enabled) return null
        return try {
            val token = ensureRegistered(repo) ?: return null
            pushEyes(repo, token)
            pushPile(repo, token)
            sendGifts(repo, token)
            refreshIn(repo, token)
            // A second pull runs only when an upload went through or a used key was consumed, so
            // the local state ends up matching the server after adoption.
            if (uploadPending(repo, token)) refreshIn(repo, token)
            null
        } catch (e: Api.ApiException) {
            // A rejected token is recorded in the local data.
            if (e.code == 401) repo.update { it.tokenRejected() }
            e.error
        }
    }

    /**
     * Pulls the account state down from the server.
     */
    suspend fun refresh(repo: StoneRepository): String? = lock.withLock {
        // Unlike sync, this neither checks Api.enabled nor registers, so it needs a stored token.
        val token = repo.data.value.account?.token ?: return "no_account"
        return try {
            refreshIn(repo, token)
            null
        } catch (e: Api.ApiException) {
            e.error
        }
    }

    private suspend fun ensureRegistered(repo: StoneRepository): String? {
        val state = repo.data.value
        val account = state.account ?: return null
        // An existing token is reused. Registration happens only without one, and never while a
        // login is required.
        account.token?.let { return it }
        if (account.needsLogin) return null
        val resp = Api.register(Api.RegisterReq(state.ownerName, account.email, account.birthDate, account.language, true))
        repo.update { it.withAccount { a -> a.copy(ownerId = resp.ownerId, token = resp.token, confirmed = resp.confirmed) } }
        return resp.token
    }

    private suspend fun refreshIn(repo: StoneRepository, token: String) {
        val me = Api.me(token)
        repo.update { it.mergeServer(me.toView()) }
    }

    /** Uploads pending eye choices. A transport failure aborts the sync so the flag survives;
     *  any other error clears the pending flag like a success. */
    private suspend fun pushEyes(repo: StoneRepository, token: String) {
        for (stone in repo.data.value.stones.filter { it.onServer && it.eyePending }) {
            try { Api.wear(token, stone.id, stone.wornEye) }
            catch (e: Api.ApiException) { if (e.code == 0) throw e }
            repo.update { d -> d.copy(stones = d.stones.map { if (it.id == stone.id) it.copy(eyePending = false) else it }) }
        }
    }

    /** Returns the error that stopped the run, or null when no order is left to send. */
    suspend fun sendGifts(repo: StoneRepository, token: String): String? {
        while (true) {
            // Each pass re-reads the data. Marking an order sent or rejected is what lets the next
            // call move on.
            val order = repo.data.value.nextGift() ?: return null
            try {
                Api.gift(token, Api.GiftReq(order.email!!, order.recipientName, order.message, order.token))
                repo.update { it.giftSent(order.token) }
            } catch (e: Api.ApiException) {
                // Only verdicts the server actually returned may touch the ledger; a
                // transport failure is no verdict at all.
                if (e.code == 0) throw e
                when (e.error) {
                    // The token was already spent: treat the order as sent.
                    "purchase_used" -> repo.update { it.giftSent(order.token) }
                    // Verdicts about this order: store them as its outcome.
                    "invalid_email", "own_gift", "invalid_message", "invalid_name", "purchase_invalid" ->
                        repo.update { it.giftRejected(order.token, e.error) }
                    // Any other error aborts the run and is handed back.
                    else -> return e.error
                }
            }
        }
    }

    /**
     * Sends the queued gifts without pulling the account. Returns the error that stopped the run,
     * else the error of the first remaining order, or null.
     */
    suspend fun sendGiftsNow(repo: StoneRepository): String? = lock.withLock {
        val token = repo.data.value.account?.token ?: return "no_account"
        return try {
            // This is null when the queue is empty or its first order carries no error.
            sendGifts(repo, token) ?: repo.data.value.giftOrders.firstOrNull()?.error
        } catch (e: Api.ApiException) {
            e.error
        }
    }

    /** Deletes the piled stones on the server. */
    private suspend fun pushPile(repo: StoneRepository, token: String) {
        for (id in repo.data.value.piledStoneIds) {
            try { Api.deleteStone(token, id) }
            catch (e: Api.ApiException) {
                // Only transport failures stop this run; other rejections apply to this
                // stone alone.
                if (e.code == 0) throw e
                // A 404 means the stone is already gone, so it leaves the pile like a success.
                // Other rejections keep it for a later run.
                if (e.code != 404) continue
            }
            repo.update { it.pileSynced(id) }
        }
    }

    private suspend fun uploadPending(repo: StoneRepository, token: String): Boolean {
        var uploaded = false
        while (true) {
            // Each pass re-reads the data, so the loop ends only once the updates below change
            // what nextUpload returns. The result tells sync whether a second pull is needed.
            val pending = repo.data.value.nextUpload() ?: return uploaded
            val stone = pending.stone
            try {
                val dto = Api.adopt(token, Api.AdoptReq(stone.name, stone.seed, pending.token, stone.kind))
                repo.update { it.uploaded(stone.id, dto.toStone(), pending.token, pending.credit) }
                uploaded = true
            } catch (e: Api.ApiException) {
                when (e.error) {
                    // Already used: consume the token locally.
                    "purchase_used" -> { pending.token?.let { tok -> repo.update { it.spendToken(tok) } }; return true }
                    // Invalid key: drop it and go on with the remaining ones.
                    "invalid_purchase", "purchase_invalid" -> pending.token?.let { tok -> repo.update { it.dropToken(tok) } }
                    else -> {
                        // Transport failures propagate and abort the sync. Other server errors
                        // stop uploading but keep the earlier uploads.
                        if (e.code == 0) throw e
                        return uploaded
                    }
                }
            }
        }
    }

    /** A fresh simulated key per call. */
    fun simulatedToken(): String = "simulated-" + UUID.randomUUID()
}
