/*
 * Turns a finished checkout into what the thank-you screen needs: a kind from the product id, a
 * phase from the order status, and the stone the thanks refers to. thanksStone calls thanksKind on
 * the note's product, so both rely on the same product ids. noteOrder keeps the stored list of
 * order notes on AppData.
 */
package app.evravik.domain.usecase

import app.evravik.data.billing.Shop
import app.evravik.domain.model.AppData
import app.evravik.domain.model.OrderNote
import app.evravik.domain.model.Stone

/** Map a product id to its thanks screen. Ids are matched against the catalog
 *  in [Shop]; an id that is not in it falls through to OTHER. */
fun thanksKind(product: String?): ThanksKind = when {
    // The three exact ids are tested before the Shop catalogs, so they win even if a catalog also
    // lists one of them.
    product == "adoption_unlock" -> ThanksKind.UNLOCK
    product == "extra_stone" -> ThanksKind.EXTRA_STONE
    product == "gift_stone" -> ThanksKind.GIFT
    Shop.eyeProducts.values.any { it == product } -> ThanksKind.EYES
    product in Shop.bags -> ThanksKind.POST_BAG
    product in Shop.postSingles -> ThanksKind.POST
    else -> ThanksKind.OTHER
}

/** Only the exit statuses are thank-yous; any other status maps to null. */
fun thanksPhase(status: String?): ThanksPhase? = when (status) {
    "paid" -> ThanksPhase.PAID
    "failed", "refunded" -> ThanksPhase.FAILED
    else -> null
}

/**
 * Record an order note.
 * Idempotent by [OrderNote.orderId]; only the newest 20 notes are kept.
 */
fun AppData.noteOrder(note: OrderNote): AppData {
    // Dropping the note with the same orderId before appending moves a re-recorded order to the
    // end with its new contents; takeLast(20) then trims the oldest, so 21 notes keep notes 2 to
    // 21.
    val others = orderNotes.filter { it.orderId != note.orderId }
    return copy(orderNotes = (others + note).takeLast(20))
}

/**
 * The stone a thank-you applies to. Eyes and the unlock resolve to the stone
 * named by [OrderNote.stoneId]; the extra stone resolves to the newest stone
 * that was not there before the purchase. Every other kind, and any stone that
 * cannot be found, falls back to the current stone (null only with no stones).
 */
fun AppData.thanksStone(note: OrderNote?): Stone? {
    val main = currentStone()
    return when (thanksKind(note?.product)) {
        ThanksKind.EYES, ThanksKind.UNLOCK ->
            stones.firstOrNull { it.id == note?.stoneId } ?: main
        ThanksKind.EXTRA_STONE -> {
            // A null note or a missing list leaves nothing counted as "before", so the newest
            // stone overall is taken.
            val before = note?.stoneIdsBefore ?: emptyList()
            stones.lastOrNull { it.id !in before } ?: main
        }
        else -> main
    }
}
