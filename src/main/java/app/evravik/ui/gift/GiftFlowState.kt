/*
 * Drives a Compose gift flow through its steps: checking a code, showing the offer, collecting a
 * claim form or a login, verifying an emailed pin, then redeeming the gift, claiming a post, or
 * just finishing verification for a send. Each suspend action sets `busy` and clears `error`,
 * calls the backend, then moves `step` or sets `error` from the outcome. The UI reads all of these
 * snapshot states. `submitCode` saves the verified account in `confirmed`, so a later `accept`
 * redeems with that token and needs no new login. A finished flow always ends with `result` set.
 */
package app.evravik.ui.gift

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.usecase.GiftCodes
import app.evravik.domain.usecase.validEmail
import app.evravik.ui.register.MIN_AGE
import java.time.LocalDate
import java.time.Period
import kotlin.random.Random

/**
 * `postClaim` and `postSend` pick the mode, and `redeem` checks `postClaim` first. When neither is
 * set, the flow redeems the gift code held in `code`.
 */
class GiftFlowState(
    start: GiftFlowStart,
    private val account: Account?,
    private val backend: GiftBackend,
    private val language: String,
    /** Pre-filled stone name. */
    defaultStoneName: String,
    private val defaultOwnerName: String,
    /** Known name (gift flows) to pre-fill the optional name field. */
    initialOwnerName: String = "",
    private val today: () -> LocalDate = { LocalDate.now() },
    /** Post-claim mode: claim this on-device post instead of redeeming. */
    private val postClaim: PostClaim? = null,
    /** Post-send mode: the verified sender is sending a mail (no claim). */
    val postSend: Boolean = false,
) {
    /** OFFER in the post modes; otherwise starts from however much of the
     *  gift is already known (no code, a code only, or a code with preview). */
    var step by mutableStateOf(
        if (postClaim != null || postSend) GiftStep.OFFER
        else when {
            // With no code the flow starts at ENTER. With a code but no preview it starts at
            // CHECKING, the same step `check()` sets before it fetches a preview.
            start.code == null -> GiftStep.ENTER
            start.preview == null -> GiftStep.CHECKING
            else -> afterPreview(start.preview)
        }
    )

    // Holds the code in display form. `normalizedCode` converts it back before any backend call,
    // and null means the text is not a valid code.
    var code by mutableStateOf(start.code?.let(GiftCodes::pretty) ?: "")
    var preview by mutableStateOf(start.preview)

    /** Email on the claim form, prefilled from the account when there is one. */
    var email by mutableStateOf(account?.email ?: "")
    var ownerName by mutableStateOf(initialOwnerName)
    // The account stores the birth date as a string. A value that fails to parse becomes null,
    // which keeps `formValid` false until a date is picked.
    var birth by mutableStateOf(account?.birthDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() })
    var consent by mutableStateOf(false)

    var stoneName by mutableStateOf(defaultStoneName)
    // Starts as "pebble" unless the start preview names a kind. `check()` replaces it only when
    // the fetched preview has a non-null kind.
    var kind by mutableStateOf(start.preview?.kind ?: "pebble")
    // Chosen once per state instance and sent with every redeem attempt, so retries in the same
    // flow send the same seed.
    var seed by mutableLongStateOf(Random.nextLong())

    var pin by mutableStateOf("")
    var busy by mutableStateOf(false)

    @get:StringRes var error: Int? by mutableStateOf(null)

    /** Non-error info for the CODE step, e.g. "that email already has an
     *  account" after a register attempt. */
    @get:StringRes var notice: Int? by mutableStateOf(null)

    /** Set once registration in this flow has sent the code email. */
    var sentByRegister by mutableStateOf(false)

    var result by mutableStateOf<GiftResult?>(null)

    /** Handover needs no stone name at all. */
    val handover get() = if (postClaim != null || postSend) true else preview?.handover == true

    // Counts whole years between birth and `today()`. One day before the 16th birthday gives 15
    // years, so the result is true. A null birth gives false.
    val tooYoung get() = birth?.let { Period.between(it, today()).years < MIN_AGE } == true

    // Needs a birth date that is not in the future and not too young, a valid trimmed email and
    // consent. A non-blank stone name is also needed unless this is a handover.
    val formValid: Boolean get() {
        val b = birth ?: return false
        return validEmail(email.trim()) && !b.isAfter(today()) && !tooYoung && consent &&
            (handover || stoneName.isNotBlank())
    }

    private val normalizedCode get() = GiftCodes.normalize(code)

    // Code 0 is shown as offline and 429 as the rate limit. Every other status shares one generic
    // message.
    private fun apiError(e: Api.ApiException): Int = when {
        e.code == 0 -> R.string.login_offline
        e.code == 429 -> R.string.gift_onb_limit
        else -> R.string.gift_err_other
    }

    // Catches only `Api.ApiException` and turns it into `error`. Any other exception still
    // propagates, but `finally` always clears `busy`.
    private suspend fun guarded(block: suspend () -> Unit) {
        busy = true; error = null
        try { block() } catch (e: Api.ApiException) { error = apiError(e) } finally { busy = false }
    }

    // ---- ENTER -------------------------------------------------------------

    suspend fun check() {
        val norm = normalizedCode
        // A code that does not normalize sets an error and stays on ENTER without calling the
        // backend.
        if (norm == null) {
            error = R.string.gift_onb_invalid
            step = GiftStep.ENTER
            return
        }
        code = GiftCodes.pretty(norm)
        step = GiftStep.CHECKING
        busy = true
        error = null
        try {
            val p = backend.preview(norm)
            preview = p
            p.kind?.let { kind = it }
            step = afterPreview(p)
        } catch (e: Api.ApiException) {
            when (e.code) {
                // A 404 or 400 means the code is unknown or malformed, so the flow moves to
                // INVALID. Any other failure returns to ENTER with a mapped error so the user can
                // retry.
                404, 400 -> step = GiftStep.INVALID
                else -> { error = apiError(e); step = GiftStep.ENTER }
            }
        } finally { busy = false }
    }

    // ---- OFFER -------------------------------------------------------------

    suspend fun accept() {
        val acc = account
        // Tries the cheapest route first: an account confirmed earlier in this flow, then a stored
        // token that is confirmed and needs no login, then a known owner with an email (send a
        // login code). Only when none applies does it open the form.
        when {
            // After a redeem failure sends the flow back to OFFER, accepting again reuses the
            // account verified by `submitCode`.
            confirmed != null -> redeem(confirmed!!.token!!, confirmed)
            acc?.token != null && acc.confirmed && !acc.needsLogin ->
                redeem(acc.token, null)
            acc?.ownerId != null && acc.email.isNotBlank() ->
                guarded {
                    email = acc.email
                    backend.login(acc.email, language)
                    notice = null
                    step = GiftStep.CODE
                }
            // No prefill path at all — the visible claim form (name + email).
            else -> { error = null; step = GiftStep.FORM }
        }
    }

    suspend fun submitForm() {
        if (!formValid) return
        val em = email.trim().lowercase()
        val bd = birth ?: return
        busy = true
        error = null
        try {
            // A blank name falls back to `defaultOwnerName`. Either name is cut to 30 characters.
            val name = ownerName.trim().ifEmpty { defaultOwnerName }
                .take(30)
            // Registration sends the login code by email.
            backend.register(Api.RegisterReq(name, em, bd.toString(), language, true))
            notice = null
            sentByRegister = true
            step = GiftStep.CODE
        } catch (e: Api.ApiException) {
            // An "email_taken" reply is not shown as an error. It triggers a login code for the
            // same address, and the notice wording depends on `postSend`.
            when (e.error) {
                "email_taken" -> {
                    // An existing account, not an error: request a login code instead.
                    try {
                        backend.login(em, language)
                        notice = if (postSend) R.string.post_auth_email_known
                        else R.string.gift_onb_email_known
                        step = GiftStep.CODE
                    } catch (e2: Api.ApiException) { error = apiError(e2) }
                }
                "invalid_email" -> error = R.string.reg_bad_email
                "too_young" -> error = R.string.reg_too_young
                "too_many_requests" -> error = R.string.gift_onb_limit
                else -> error = apiError(e)
            }
        } finally {
            busy = false
        }
        // Runs after the try block whatever the outcome, so the field shows the trimmed,
        // lowercased email even after an error.
        email = em
    }

    // ---- LOGIN -------------------------------------------------------------

    suspend fun sendLogin() {
        val em = email.trim().lowercase()
        // An invalid email returns silently, with no error message and no backend call.
        if (!validEmail(em)) return
        guarded { backend.login(em, language); email = em; notice = null; step = GiftStep.CODE }
    }

    // Resends to `email` exactly as stored, with no trimming or lowercasing.
    suspend fun resend() = guarded { backend.login(email, language) }

    // ---- CODE --------------------------------------------------------------

    private var confirmed: Account? = null

    suspend fun submitCode() {
        // Only a pin of exactly 5 characters is sent. Any other length does nothing.
        if (pin.length != 5) return
        busy = true
        error = null
        val res = try {
            backend.verify(email, pin)
        } catch (e: Api.ApiException) {
            error = if (e.error == "invalid_code") R.string.login_invalid else apiError(e)
            // A wrong code clears the pin so the user types a new one. Other failures keep it.
            if (e.error == "invalid_code") pin = ""
            busy = false
            return
        }
        busy = false
        // One account per owner: a different owner id is a *new account* — it
        // must never inherit the other account's OwnerId. A repeat verify for
        // the same id stays idempotent.
        val acc = account
        // The existing account is updated only when its owner id equals the verified one.
        // Otherwise a fresh account is built, taking the birth date from the form or, failing
        // that, from the stored string.
        val granted = if (acc != null && acc.ownerId != null && acc.ownerId == res.ownerId) {
            acc.copy(email = email, token = res.token, confirmed = true, needsLogin = false)
        } else Account(
            email = email,
            birthDate = birth?.toString() ?: account?.birthDate.orEmpty(),
            city = "",
            language = language,
            ownerId = res.ownerId,
            token = res.token,
            confirmed = true,
        )
        // Stored so that `accept()` can retry redeeming with this token if the redeem below fails.
        confirmed = granted
        // The freshly verified token redeems the gift (or claims the post) right away.
        redeem(res.token, granted)
    }

    // ---- REDEEMING ---------------------------------------------------------

    private suspend fun redeem(token: String, acc: Account?) {
        // A post claim takes priority over both the post-send mode and gift redeeming.
        val pc = postClaim
        if (pc != null) {
            claimPost(pc, token, acc)
            return
        }
        // Post-send: only the verified account is needed, there is nothing to redeem.
        if (postSend) {
            // Post-send only needs the verified account, so the result has no stone, no code and
            // no sender. `step` is left unchanged.
            result = GiftResult(
                account = acc,
                ownerName = ownerName.trim(),
                stone = null,
                handover = false,
                message = null,
                parcelId = null,
                fromName = "",
                code = "",
            )
            return
        }
        // With no valid code this returns without touching `busy`, `error` or `step`.
        val norm = normalizedCode ?: return
        val sender = preview?.fromName.orEmpty()
        step = GiftStep.REDEEMING
        busy = true
        error = null
        try {
            // A handover sends an empty stone name and a null kind, so the server gets neither.
            val dto = backend.redeem(
                token,
                Api.GiftRedeemReq(
                    code = norm,
                    name = if (!handover) stoneName.trim() else "",
                    seed = seed,
                    kind = kind.takeIf { !handover },
                ),
            )
            result = GiftResult(
                account = acc,
                ownerName = ownerName.trim(),
                stone = dto.toStone(),
                handover = handover,
                message = dto.giftMessage,
                parcelId = dto.parcelId,
                fromName = sender,
                code = norm,
            )
        } catch (e: Api.ApiException) {
            val mapped = when (e.error) {
                "invalid_gift" -> R.string.redeem_invalid
                "own_gift" -> R.string.redeem_own
                else -> null
            }
            when {
                // A known gift error after a successful verification still finishes the flow with
                // the account, and `error` carries the message.
                mapped != null && acc != null ->    // the confirmed account is real,
                    // so the setup still finishes, with a warning.
                    result = GiftResult(
                        account = acc,
                        ownerName = ownerName.trim(),
                        stone = null,
                        handover = handover,
                        message = null,
                        parcelId = null,
                        fromName = sender,
                        code = norm,
                        error = mapped,
                    )
                // With no account to keep, a known gift error moves to INVALID. Unknown errors go
                // back to OFFER for a retry.
                mapped != null -> { error = mapped; step = GiftStep.INVALID }
                else -> { error = apiError(e); step = GiftStep.OFFER }
            }
        } finally {
            busy = false
        }
    }

    /** Claim the post this flow was opened for; mirrors [redeem]'s result
     *  handling, always as a handover. */
    private suspend fun claimPost(pc: PostClaim, token: String, acc: Account?) {
        step = GiftStep.REDEEMING
        busy = true
        error = null
        try {
            val dto = pc.claim(token)
            result = GiftResult(
                account = acc,
                ownerName = ownerName.trim(),
                stone = dto.toStone(),
                handover = true,
                message = null,
                parcelId = null,
                fromName = pc.sender.orEmpty(),
                code = pc.code,
            )
        } catch (e: Api.ApiException) {
            // Both "post_claimed" and a bare 409 count as already claimed. A 404 or 410 means the
            // post is gone.
            val mapped = when {
                e.error == "own_post" -> R.string.post_own
                e.error == "post_locked" -> R.string.lock_keep_first
                e.error == "post_claimed" || e.code == 409 -> R.string.post_claimed
                e.code == 404 || e.code == 410 -> R.string.post_gone
                else -> null
            }
            when {
                mapped != null && acc != null -> result = GiftResult(
                    account = acc,
                    ownerName = ownerName.trim(),
                    stone = null,
                    handover = true,
                    message = null,
                    parcelId = null,
                    fromName = pc.sender.orEmpty(),
                    code = pc.code,
                    error = mapped,
                )
                // Unlike `redeem`, a known error without an account returns to OFFER rather than
                // INVALID.
                mapped != null -> { error = mapped; step = GiftStep.OFFER }
                else -> { error = apiError(e); step = GiftStep.OFFER }
            }
        } finally {
            busy = false
        }
    }

    /** Returns false when the flow has nowhere left to go back to (so the
     *  caller can dismiss), true when it stepped back internally. */
    fun back(): Boolean {
        error = null
        val prev = when (step) {
            // From CODE it returns to FORM when the account has no email, because that is how the
            // flow got there. Otherwise it returns to OFFER.
            GiftStep.CODE -> if (account?.email.isNullOrBlank()) GiftStep.FORM else GiftStep.OFFER
            GiftStep.FORM -> GiftStep.OFFER
            GiftStep.LOGIN -> GiftStep.FORM
            // Both INVALID and REDEEMED go back to ENTER so another code can be typed. Every step
            // not listed reports false.
            GiftStep.INVALID, GiftStep.REDEEMED -> GiftStep.ENTER
            else -> return false
        }
        // Post-send has no OFFER step to return to.
        if (postSend && prev == GiftStep.OFFER) return false
        step = prev
        return true
    }

    companion object {
        /**
         * Maps a preview to the step after it: null goes to INVALID, status "redeemed" goes to
         * REDEEMED, and anything else goes to OFFER. The initial `step` uses the same mapping.
         */
        fun afterPreview(p: Api.GiftPreview?) = when {
            p == null -> GiftStep.INVALID
            p.status == "redeemed" -> GiftStep.REDEEMED
            else -> GiftStep.OFFER
        }
    }
}
