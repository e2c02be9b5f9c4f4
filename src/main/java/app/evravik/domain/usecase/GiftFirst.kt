/*
 * Builds the app data for a received gift in one chain: account, owner name, the received stone,
 * then trial, unlock and memory. Each step works on the previous step's result, except that trial
 * and unlock read the data from before giftReceived.
 */
package app.evravik.domain.usecase

import app.evravik.domain.model.Account
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Burden
import app.evravik.domain.model.Stone

/**
 * Take in a received gift stone: apply the account, set a non-blank owner name,
 * add the stone, start the trial if none was started, unlock unless it is a
 * handover, and keep the gift's message with the stone as a memory.
 */
fun AppData.giftOnboarded(
    account: Account?,
    ownerName: String,
    stone: Stone,
    handover: Boolean,
    message: String?,
    now: Long = System.currentTimeMillis(),
): AppData {
    // Identity first: the same owner stays logged in, another owner switches account.
    var d = when {
        account == null -> this
        // A null ownerId on the current account never counts as the same owner, so that case
        // always goes through switchAccount.
        this.account?.ownerId != null && this.account?.ownerId == account.ownerId -> loggedIn(account)
        else -> switchAccount(account)
    }
    // A blank name keeps the existing owner name; a non-blank one is stored trimmed.
    if (ownerName.isNotBlank()) d = d.copy(ownerName = ownerName.trim())
    val received = d.giftReceived(
        stone = stone,
        giftId = null,
    )
    // Trial and unlock state come from the data as it was before the gift.
    val unlockedData = received.copy(
        trialStartedAt = d.trialStartedAt ?: now,
        unlocked = d.unlocked || !handover,
        unlockedAt = d.unlockedAt ?: if (handover) null else now,
    )
    // The gift's message is kept with the gifted stone as a memory.
    return unlockedData.keepAsMemory(giftedStoneId = stone.id, note = message, now = now)
}

/**
 * Keep [note] with the stone [giftedStoneId] as a memory it carries (at most [Burden.MAX_TEXT]
 * characters). A blank note, or a stone that already carries something, changes nothing.
 */
fun AppData.keepAsMemory(giftedStoneId: String, note: String?, now: Long): AppData {
    val text = note?.trim()?.take(Burden.MAX_TEXT)
    if (text.isNullOrEmpty()) return this
    return copy(stones = stones.map {
        if (it.id == giftedStoneId && it.burden == null)
            it.copy(burden = Burden(Burden.MEMORY, text, now, origin = "gift"))
        else it
    })
}
