package app.evravik.domain.usecase

import app.evravik.domain.model.PendingGift
import app.evravik.domain.model.Stone

/**
 * Account state reported by the server. Omitted fields default to no pending gifts, zero stone
 * credits, first stone unused, and a profile counted as complete.
 */
data class ServerView(
    val name: String,
    val email: String?,
    val confirmed: Boolean,
    val city: String?,
    val trialStartedAt: Long?,
    val trialDaysLeft: Int,
    val unlocked: Boolean,
    val inCustody: Boolean,
    val stones: List<Stone>,
    // El usuario ya usó su primera piedra.
    val firstStoneUsed: Boolean = false,
    // La ciudad se obtuvo desde la ubicación.
    val cityFromLocation: Boolean = false,
    // Los regalos pendientes que informó el servidor.
    val pendingGifts: List<PendingGift> = emptyList(),
    // Créditos de piedras que informó el servidor.
    val stoneCredits: Int = 0,
    // Perfil completo según el servidor.
    val profileComplete: Boolean = true,
    val googleLinked: Boolean = false,
)
