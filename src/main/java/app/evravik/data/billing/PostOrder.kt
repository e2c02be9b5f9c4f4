package app.evravik.data.billing

import app.evravik.data.remote.Api

/**
 * An order for a paid physical postcard.
 *
 * [productId]  The postcard product being bought.
 * [post]       The request sent for the card, or null.
 * [seen]       Whether the card preview was shown and confirmed.
 */
data class PostOrder(
    val productId: String,
    val post: Api.PostReq? = null,
    val seen: Boolean = false,
    val postCode: String? = null,
    /** Token returned for the order, if any. */
    val postToken: String? = null,
    /** Recipient display name. */
    val name: String = "",
    /** Stamp preset key. */
    val kind: String = "pebble",
    /** Eye kind of the chosen stamp. */
    val eye: String? = null,
)
