/*
 * Lists the three ways a post can be sent; Pay carries a price in cents and a product id.
 */
package app.evravik.domain.usecase

/**
 * CZ Způsob odeslání příspěvku: zdarma, z balíčku, nebo placeně.
 * EN How a post is sent: free, from a bag, or paid.
 */
sealed interface PostPlan {

    data object Free : PostPlan

    data class Bag(val stones: Int, val left: Int) : PostPlan

    data class Pay(
        val cents: Int,
        val productId: String,
        val seen: Boolean,
    ) : PostPlan
}
