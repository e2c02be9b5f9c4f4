package app.evravik.domain.model

import kotlinx.serialization.Serializable

/**
 * Every field except ownerId has a default, so kotlinx.serialization decodes input that lacks them
 * using that default, while input without ownerId fails to decode. Any new field needs a default
 * to keep older data readable.
 */
@Serializable
data class AppData(
    val ownerId: String,
    val ownerName: String = "",
    val trialStartedAt: Long? = null,
    val unlocked: Boolean = false,
    val unlockedAt: Long? = null,
    val trialReminderSent: Boolean = false,
    val stones: List<Stone> = emptyList(),
    val currentStoneId: String? = null,
    val account: Account? = null,
    val stoneCredits: Int = 0,
    val stoneTokens: List<String> = emptyList(),
    val spentStoneTokens: List<String> = emptyList(),
    val firstStoneUsed: Boolean = false,
    val giftOrders: List<GiftOrder> = emptyList(),
    val giftDraft: GiftOrder? = null,
    val pendingGifts: List<PendingGift> = emptyList(),
    val games: GameStats = GameStats(),
    val pendingOrders: List<String> = emptyList(),
    val withdrawalWaiverAt: Long? = null,
    val serverStoneCredits: Int = 0,
    val horoscopeCollapsed: Boolean = false,
    val server: ServerState? = null,
    val pile: List<PileStone> = emptyList(),
    val piledStoneIds: List<String> = emptyList(),
    val locationConsent: Boolean? = null,
    val orderNotes: List<OrderNote> = emptyList(),
    /** The app is free: no unlock to buy. */
    val freeApp: Boolean = false,
    val postFreeUsedOn: String? = null,
    val sentPosts: List<SentPost> = emptyList(),
    /** Whether this owner is a keeper who makes special stones (the Me tab's master card). */
    val master: Boolean = false,
    /** Posts left in the owner's post bag as the server last told; null until it has. */
    val postBag: Int? = null,
)
