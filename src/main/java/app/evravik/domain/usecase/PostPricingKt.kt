/*
 * Extension functions on AppData that each return an updated copy, tracking the free-post day and
 * the list of sent posts. freePostLeft compares the stored day with PostPricing.day, so the free
 * post returns at the next Berlin midnight. Sent posts tie to orders by orderId: sentPaid settles
 * them, and dropPostOrder removes the pending ones and detaches the rest.
 */
@file:JvmName("PostPricingKt")

package app.evravik.domain.usecase

import app.evravik.domain.model.AppData
import app.evravik.domain.model.SentPost

/** True while today's free post hasn't been used. */
fun AppData.freePostLeft(now: Long): Boolean = postFreeUsedOn != PostPricing.day(now)

/** Marks today's free post as used. */
fun AppData.freePostUsed(now: Long): AppData = copy(postFreeUsedOn = PostPricing.day(now))

/** Adds a sent post first, replacing one with the same code; keeps at most 200. */
fun AppData.rememberSent(p: SentPost): AppData =
	copy(sentPosts = (listOf(p) + sentPosts.filter { it.code != p.code }).take(200))

/** Marks the sent post with this code as seen. */
fun AppData.markSentSeen(code: String): AppData = copy(
	sentPosts = sentPosts.map { if (it.code == code) it.copy(seen = true) else it },
)

/** Settles the order's posts: no longer pending, and seen if seen was ordered. */
fun AppData.sentPaid(orderId: String): AppData = copy(
	sentPosts = sentPosts.map {
		// seen stays true once set; a post with seenOrdered turns it on when its order is paid.
		if (it.orderId == orderId) it.copy(seen = it.seen || it.seenOrdered, pending = false) else it
	},
)

/** Removes the sent post with this code. */
fun AppData.forgetSent(code: String): AppData = copy(sentPosts = sentPosts.filter { it.code != code })

/** Drops an order: its pending posts are removed, the others lose the order and the ordered seen. */
fun AppData.dropPostOrder(orderId: String): AppData = copy(
	sentPosts = sentPosts
		.filterNot { it.orderId == orderId && it.pending }
		.map { if (it.orderId == orderId) it.copy(orderId = null, seenOrdered = false) else it },
)
