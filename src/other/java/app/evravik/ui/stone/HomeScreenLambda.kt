/*
 * Packs a call to homeScreenContent into a Function2 that takes a Composer and an Int, so the full
 * set of home screen values and callbacks can be stored and invoked later as one object. invoke
 * passes every stored value, in constructor order, to homeScreenContent, followed by the composer
 * and changed arguments it receives. The content function and the four mask values are forwarded
 * unchanged, and nothing in this class reads them.
 */
package app.evravik.ui.stone

import androidx.compose.runtime.Composer
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone

/**
 * Each constructor value is captured once and reused on every invoke. A call therefore renders
 * with the values this instance was built with, not newer ones.
 */
class HomeScreenLambda(
    private val data: AppData,
    private val stone: Stone,
    private val custody: Boolean,
    private val onSwitchStone: (Int) -> Unit,
    private val onTalk: () -> Unit,
    private val onPet: () -> Unit,
    private val onTrick: () -> Unit,
    private val onSleep: () -> Unit,
    private val onComplexAction: () -> Unit,
    private val onWorkAction: () -> Unit,
    private val onCheckup: () -> Unit,
    private val onWish: () -> Unit,
    private val onCheckin: () -> Unit,
    private val onCollect: () -> Unit,
    private val onRadar: () -> Unit,
    private val onJourney: () -> Unit,
    private val onMap: () -> Unit,
    private val onPapers: () -> Unit,
    private val onGames: () -> Unit,
    private val onAdoptMore: () -> Unit,
    private val onNewLife: () -> Unit,
    private val onDestroyStone: () -> Unit,
    private val onGift: (() -> Unit)?,
    private val onRedeem: (() -> Unit)?,
    private val onPile: () -> Unit,
    private val onConfirmRebirth: () -> Unit,
    private val onBuyGame: (GameDef) -> Unit,
    private val onGuide: () -> Unit,
    private val onManual: () -> Unit,
    private val onOpenFeatures: () -> Unit,
    private val onSettings: () -> Unit,
    private val onShareApp: () -> Unit,
    private val onSwitchAccount: (() -> Unit)?,
    private val onLogout: () -> Unit,
    private val content: Function2<Composer, Int, Unit>,
    private val mask1: Int,
    private val mask2: Int,
    private val mask3: Int,
    private val mask4: Int) : Function2<Composer, Int, Unit> {
  // The changed argument is passed through exactly as received, and the class keeps no state of
  // its own between calls.
  override fun invoke(composer: Composer, changed: Int) {
    homeScreenContent(data, stone, custody, onSwitchStone, onTalk, onPet, onTrick, onSleep,
        onComplexAction, onWorkAction, onCheckup, onWish, onCheckin, onCollect, onRadar, onJourney,
        onMap, onPapers, onGames, onAdoptMore, onNewLife, onDestroyStone, onGift, onRedeem, onPile,
        onConfirmRebirth, onBuyGame, onGuide, onManual, onOpenFeatures,
        onSettings, onShareApp, onSwitchAccount, onLogout, content, mask1,
        mask2, mask3, mask4, composer, changed)
  }
}
