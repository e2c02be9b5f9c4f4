/*
 * Sealed set of one-shot results a post screen handles once: send accepted, daily limit reached,
 * sign-in needed, or a bag count.
 */
package app.evravik.ui.post

import app.evravik.domain.model.SentPost

/** One-shot outcomes. */
sealed interface PostEvent {
    /** Send accepted: the sent message + bag status. */
    data class Sent(val post: SentPost, val usedFree: Boolean, val bagLeft: Int?) : PostEvent

    /** The daily limit has been reached. */
    data object DailyLimit : PostEvent

    /** Sign-in is required for [need]. */
    data class AuthRequired(val need: PostAuth) : PostEvent

    /**
     * Carries only the bag's remaining count.
     */
    data class Bag(val remaining: Int) : PostEvent
}
