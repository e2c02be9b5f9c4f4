/*
 * Records which step resumes after an auth prompt; Bag also carries its product string.
 */
package app.evravik.ui.post

/**
 * What to do once an auth prompt finishes.
 */
sealed interface PostAfterAuth {
    data object Send : PostAfterAuth
    data object Pay : PostAfterAuth
    data class Bag(val product: String) : PostAfterAuth
}
