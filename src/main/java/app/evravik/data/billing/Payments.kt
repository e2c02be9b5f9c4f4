package app.evravik.data.billing

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.AccountSync
import app.evravik.data.remote.Api
import app.evravik.domain.model.GiftOrder
import app.evravik.domain.usecase.buyEye
import app.evravik.domain.usecase.currentStone
import app.evravik.domain.usecase.unlock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Kassan: ett köp skapar en order på servern och öppnas i en flik.
 * Fri-läget (`Api.enabled == false`) ger allt lokalt.
 */
class Payments(context: Context, private val repo: StoneRepository) {

    /** Prisetiketter (produktnyckel → visningspris). */
    val prices: StateFlow<Map<String, String>> = MutableStateFlow(emptyMap())

    suspend fun settleSpent() {}

    suspend fun refresh() {}

    /**
     * Köper en produkt. I fri-läget ges den direkt på enheten; annars skapas
     * en order på servern och kassan öppnas i en flik.
     */
    suspend fun buy(
        activity: Activity,
        productId: String,
        gift: GiftOrder? = null,
    ): PayResult {
        // Free mode needs no account, consent or server. An unknown product is still reported as
        // DONE.
        if (!Api.enabled) {
            grantLocally(productId)
            return PayResult.DONE
        }
        val data = repo.data.value
        val acc = data.account
        // The checks run in a fixed order: confirmed account, then the waiver, then the stone. The
        // first one that fails decides the result.
        if (acc?.token == null || !acc.confirmed) return PayResult.NOT_CONFIRMED
        // Avståendet från ångerrätten krävs för köp.
        val consent = data.withdrawalWaiverAt ?: return PayResult.FAILED
        val stone = data.currentStone()
        // Bara en sten som finns på servern kan knytas till ordern.
        val stoneId = stone?.id?.takeIf { stone.onServer }
        // Only eye purchases are refused without a server stone. An unlock without one goes ahead
        // with no stone attached.
        if (productId in Shop.eyeProducts.values && stoneId == null) {
            return PayResult.NOT_ON_SERVER
        }
        val token = acc.token
        val req = Api.CheckoutReq(
            productId = productId,
            // Bara upplåsning och ögon knyts till stenen.
            stoneId = stoneId.takeIf {
                productId == Shop.UNLOCK ||
                    productId in Shop.eyeProducts.values
            },
            gift = gift?.email?.let {
                Api.CheckoutGift(it, gift.recipientName, gift.message)
            },
            waiverAt = consent,
        )
        val res = try {
            Api.checkout(token, req)
        } catch (e: Api.ApiException) {
            return when {
                // Code 0 is reported as offline. Other failures are matched on the error string,
                // and anything unrecognised becomes FAILED.
                e.code == 0 -> PayResult.OFFLINE
                e.error == "payments_unavailable" -> PayResult.UNAVAILABLE
                e.error == "email_not_confirmed" -> PayResult.NOT_CONFIRMED
                else -> PayResult.FAILED
            }
        }
        // Ordern sparas som väntande innan kassan öppnas.
        repo.update { it.copy(pendingOrders = (it.pendingOrders + res.orderId).distinct()) }
        CustomTabsIntent.Builder().setShowTitle(true)
            .build().launchUrl(activity, Uri.parse(res.url))
        return PayResult.STARTED
    }

    /**
     * Kollar väntande order hos servern och tar bort de avgjorda.
     * Returnerar om någon av dem blev betald.
     */
    suspend fun settleOrders(): Boolean {
        val acc = repo.data.value.account ?: return false
        val token = acc.token ?: return false
        var paidOrder = false
        // This walks the list as it was when the loop started. Errors other than 404 keep the
        // order pending for the next call.
        for (id in repo.data.value.pendingOrders) {
            val status = try {
                Api.order(token, id).status
            } catch (e: Api.ApiException) {
                // 404: ordern finns inte längre på servern.
                if (e.code == 404) "failed" else continue
            }
            if (status == "pending") continue
            if (status == "paid") paidOrder = true
            // Every settled status, and any status other than `pending`, removes the order,
            // whether it was paid or not.
            repo.update { it.copy(pendingOrders = it.pendingOrders - id) }
        }
        // Kontot hämtas om efter ett betalt köp.
        if (paidOrder) AccountSync.refresh(repo)
        return paidOrder
    }

    /** Slutar leta efter ordern. */
    fun forget(orderId: String) {
        // Does nothing if the id is not pending.
        repo.update { it.copy(pendingOrders = it.pendingOrders - orderId) }
    }

    /** Ger produkten lokalt på enheten (fri-läget). */
    private fun grantLocally(product: String) = repo.update { d ->
        when (product) {
            Shop.EYES_WOBBLY -> d.buyEye("wobbly")
            Shop.EYES_SLEEPY -> d.buyEye("sleepy")
            Shop.UNLOCK -> d.unlock()
            else -> d
        }
    }

}
