package app.evravik.ui.gift

import app.evravik.domain.model.Account
import app.evravik.domain.model.Stone

/** What a successful redeem gives: who to thank, and which stone (if any). */
data class GiftResult(
    val account: Account?,
    val ownerName: String,
    val stone: Stone?,
    val handover: Boolean,
    val message: String?,
    /** The sender's parcel id, if known. */
    val parcelId: String?,
    val fromName: String,
    val code: String,
    val error: Int? = null,
)
