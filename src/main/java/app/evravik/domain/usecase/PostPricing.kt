/*
 * Prices the sending of a stone. groups sorts kinds into tiers from the server's lists or built-in
 * fallbacks, and tier places one kind. plan then uses tier, bagCost and prices to choose between
 * the daily free post, bag credits and a paid send with its product id. The free post is keyed by
 * the Berlin calendar day from day, and bag codes are normalized and grouped for display.
 *
 * Extension functions on AppData that each return an updated copy, tracking the free-post day and
 * the list of sent posts. freePostLeft compares the stored day with PostPricing.day, so the free
 * post returns at the next Berlin midnight. Sent posts tie to orders by orderId: sentPaid settles
 * them, and dropPostOrder removes the pending ones and detaches the rest.
 */
package app.evravik.domain.usecase

import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import app.evravik.domain.model.SentPost
import app.evravik.domain.stone.StoneKind
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Currency
import java.util.Locale

/**
 * Pricing rules for sending a stone: the daily free post, bag credits and the paid tiers.
 */
object PostPricing {
	const val BAG_SMALL = 10
	const val BAG_LARGE = 30

	/** Kinds in the free tier unless the server sends its own list. */
	val FREE_KINDS = listOf("pebble", "granite", "sandstone", "slate")
	val SPECIAL_KINDS: List<String> get() = StoneKind.specials.map { it.id }
	val RARE_KINDS: List<String> get() = StoneKind.catalog.map { it.id }.filter { it !in FREE_KINDS }

	/** Fallback prices, in cents, when the server sends none. */
	val DEFAULT_PRICES = Api.PostPrices()

	/** Kinds per tier as the server lists them, restricted to known [StoneKind]s; a missing or
	 * empty list falls back to the built-in one. */
	fun groups(parts: Api.PostParts?, now: Long = System.currentTimeMillis()): Map<PostTier, List<String>> {
		val kinds = parts?.kinds
		// Server ids outside this set of StoneKind entries are dropped before the fallback check.
		val known = StoneKind.entries.map { it.id }.toSet()
		fun pick(list: List<String>?, fallback: List<String>): List<String> {
			val v = list?.filter { it in known }.orEmpty()
			// A list that is null, empty or made only of unknown ids takes the fallback, e.g.
			// ["x"] gives the fallback list.
			val chosen = v.ifEmpty { fallback }
			// the catalog's order, not the server's
			return StoneKind.entries.map { it.id }.filter { it in chosen }
		}
		// The special tier falls back to the limited kinds available at [now].
		return linkedMapOf(
			PostTier.FREE to pick(kinds?.free, FREE_KINDS),
			PostTier.RARE to pick(kinds?.rare, RARE_KINDS),
			PostTier.SPECIAL to pick(kinds?.special, LimitedKinds.availableSpecials(now)),
		)
	}

	/**
	 * Prices come whole from the server or whole from the defaults, never field by field.
	 */
	fun prices(parts: Api.PostParts?): Api.PostPrices = parts?.prices ?: DEFAULT_PRICES

	/** Which tier a kind posts under; a kind that is neither special nor free is rare. */
	fun tier(kind: String, parts: Api.PostParts? = null): PostTier {
		// Special kinds return before groups is built; otherwise groups runs with the current
		// time.
		if (StoneKind.isSpecial(kind)) return PostTier.SPECIAL
		val groups = groups(parts)
		return when {
			// Special is checked before free, so a kind listed in both tiers posts as special.
			groups.getValue(PostTier.SPECIAL).contains(kind) -> PostTier.SPECIAL
			groups.getValue(PostTier.FREE).contains(kind) -> PostTier.FREE
			else -> PostTier.RARE
		}
	}

	fun bagCost(tier: PostTier): Int = if (tier == PostTier.SPECIAL) 2 else 1

	/**
	 * Free is always zero here; plan itself charges the rare price for a free kind once the free
	 * post is gone.
	 */
	fun tierCents(tier: PostTier, p: Api.PostPrices): Int = when (tier) {
		PostTier.FREE -> 0
		PostTier.RARE -> p.rare
		PostTier.SPECIAL -> p.special
	}

	/** The product id a paid send uses for its tier. */
	fun productFor(tier: PostTier, freeLeft: Boolean): String =
		if (tier == PostTier.SPECIAL) "post_special" else if (tier != PostTier.RARE && freeLeft) "post_seen" else "post_rare"

	/**
	 * Decides how a send is covered: the free post first, then the bag, else payment.
	 */
	fun plan(
		kind: String,
		seen: Boolean,
		freeLeft: Boolean,
		bag: Int?,
		parts: Api.PostParts? = null,
	): PostPlan {
		// Checks run free post, then bag, then payment; a send with seen never takes the free
		// post.
		val tier = tier(kind, parts)
		if (tier == PostTier.FREE && !seen && freeLeft) return PostPlan.Free
		val cost = bagCost(tier)
		// A null bag skips straight to payment; e.g. special with bag 3 gives Bag(2, 1), while bag
		// 1 pays.
		if (bag != null && bag >= cost) return PostPlan.Bag(cost, bag - cost)
		val p = prices(parts)
		val base = if (tier == PostTier.FREE) {
			// Once the free post is used up, a free kind is charged at the rare price.
			if (freeLeft) 0 else p.rare
		} else {
			tierCents(tier, p)
		}
		// The seen surcharge adds to the base; e.g. a free kind with seen while the free post
		// remains pays just p.seen under post_seen.
		return PostPlan.Pay(base + if (seen) p.seen else 0, productFor(tier, freeLeft), seen)
	}

	/** Whether a paid send of a free-tier kind without the seen option should come with an offer. */
	fun needsOffer(plan: PostPlan, kind: String, parts: Api.PostParts? = null): Boolean =
		plan is PostPlan.Pay && tier(kind, parts) == PostTier.FREE && !plan.seen

	/** Formats cents as euros in the given locale. */
	fun euro(cents: Int, locale: Locale = Locale.getDefault()): String {
		// The locale sets the symbol and separators while the currency stays euro; e.g. 250 cents
		// formats as 2.50 euros.
		val nf = NumberFormat.getCurrencyInstance(locale)
		nf.currency = Currency.getInstance("EUR")
		return nf.format(cents / 100.0)
	}

	// The Berlin day keys the free post.
	val ZONE: ZoneId = ZoneId.of("Europe/Berlin")

	/**
	 * Gives the Berlin local date as an ISO yyyy-MM-dd string, the value freePostUsed stores.
	 */
	fun day(now: Long): String = Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate().toString()

	/** Upper-cases [raw] and keeps only letters and digits; returns the code if it is twelve
	 * characters from the code alphabet, else null.
	 */
	fun normalizeBagCode(raw: String?): String? {
		// Dashes and spaces drop out, so "abcd-efgh-jkmn" becomes ABCDEFGHJKMN; null input yields
		// null.
		val clean = raw?.uppercase()?.filter { it.isLetterOrDigit() } ?: return null
		if (clean.length != 12) return null
		// no 0, 1, I, L or O
		val alphabet = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
		if (clean.any { it !in alphabet }) return null
		return clean
	}

	/** Splits the code into groups of four joined by dashes. */
	fun formatBagCode(code: String): String = code.chunked(4).joinToString("-")
}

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
