package app.evravik.data.remote

import app.evravik.domain.model.PendingGift
import app.evravik.domain.usecase.ServerView
import kotlinx.serialization.Serializable

object Api {
    private const val BASE_URL = "https://api-host.example"
    private const val TOKEN_KEY = "auth_token"
    private const val GUEST_KEY = "guest"

    /**
     * Only the exact string "1" marks guest mode. An absent or other value means not a guest.
     */
    fun isGuest(): Boolean = TokenStore.read(GUEST_KEY) == "1"
    fun enterGuest() = TokenStore.write(GUEST_KEY, "1")
    fun clearGuest() = TokenStore.clear(GUEST_KEY)

    /**
     * constellation, shadows and forgetAt have no defaults, so a payload lacking any of them fails
     * to decode.
     */
    @Serializable
    data class StoneDto(
        val id: String,
        val question: String,
        val anchor: String,
        val constellation: List<String>,
        val shadows: List<String>,
        val sign: String? = null,
        val shiningAt: Long? = null,
        val forgetAt: Long,
        val glowsDay: String? = null,
        val status: String? = null
    ) {
        // Every server stone maps to kind ALIVE. A status that is null or matches no StoneStatus
        // name exactly (case-sensitive) becomes ACTIVE instead of failing.
        fun toStone() = Stone(
            id = id,
            question = question,
            anchor = anchor,
            wheel = Wheel(constellation, shadows, sign, shiningAt),
            kind = GlowKind.ALIVE,
            forgetAt = forgetAt,
            glowsDay = glowsDay,
            status = StoneStatus.entries.firstOrNull { it.name == status } ?: StoneStatus.ACTIVE
        )
    }

    /**
     * Fields with defaults may be absent from the JSON. A missing trialDaysLeft reads as 28 and a
     * missing profileComplete as true.
     */
    @Serializable
    data class Me(
        val ownerId: String,
        val name: String,
        val email: String? = null,
        val confirmed: Boolean,
        val city: String? = null,
        val language: String? = null,
        val trialStartedAt: Long? = null,
        val trialDaysLeft: Int = 28,
        val unlocked: Boolean = false,
        val inCustody: Boolean = false,
        val stones: List<StoneDto> = emptyList(),
        val firstStoneUsed: Boolean = false,
        val cityFromLocation: Boolean = false,
        val pendingGifts: List<PendingGift> = emptyList(),
        val stoneCredits: Int = 0,
        val profileComplete: Boolean = true,
        val googleLinked: Boolean = false
    ) {
        fun toView() = ServerView(
            name = name,
            email = email,
            confirmed = confirmed,
            city = city,
            trialStartedAt = trialStartedAt,
            trialDaysLeft = trialDaysLeft,
            unlocked = unlocked,
            inCustody = inCustody,
            stones = stones.map { it.toStone() },
            firstStoneUsed = firstStoneUsed,
            cityFromLocation = cityFromLocation,
            pendingGifts = pendingGifts,
            stoneCredits = stoneCredits,
            profileComplete = profileComplete,
            googleLinked = googleLinked
        )
    }

}
