package app.evravik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import app.evravik.domain.usecase.StoneEvents
import app.evravik.domain.usecase.cover
import app.evravik.domain.usecase.currentStone
import app.evravik.domain.usecase.inCustody
import app.evravik.domain.usecase.logEvent
import app.evravik.domain.usecase.select
import app.evravik.ui.stone.HomeScreen

/**
 * [HomeScreen] for the current stone: each way out sets [screen], each care action changes the
 * stone through [repo] (logged as a [StoneEvents] event, so the diary tells of it), and the steps
 * that cannot be undone open their [confirmation].
 */
@Composable
fun HomeRoute(
    data: AppData, repo: StoneRepository, screen: MutableState<Screen>, confirmation: MutableState<Confirmation?>,
    onUnlock: () -> Unit,
) {
    val stone = data.currentStone() ?: return
    val go = { to: Screen -> { screen.value = to } }
    HomeScreen(
        data, stone, data.inCustody(), onUnlock,
        onSwitchStone = { id -> repo.update { it.select(id) } },
        onTalk = go(Screen.Chat),
        onDiary = go(Screen.Diary),
        onTrade = go(Screen.Trade),
        onEyes = go(Screen.Eyes),
        onWater = { repo.update { it.logEvent(StoneEvents.WATERED) } },
        onBrush = { repo.update { it.logEvent(StoneEvents.BRUSHED) } },
        onCheckup = go(Screen.Checkup),
        onCover = { repo.update { it.cover() } },
        onWalk = go(Screen.Gassi),
        onHoroscope = { repo.update { it.copy(horoscopeCollapsed = !it.horoscopeCollapsed) } },
        onRadar = go(Screen.Radar),
        onJourney = go(Screen.Journey),
        onMap = go(Screen.Map),
        onPapers = go(Screen.Papers),
        onGames = go(Screen.Games),
        onAdoptMore = go(Screen.Adopt),
        onPutOnPile = { confirmation.value = Confirmation.Pile },
        onGift = go(Screen.Gift),
        onRedeem = go(Screen.Redeem),
        onPile = go(Screen.Pile),
        onGuide = go(Screen.Guide),
        onManual = go(Screen.Manual),
        onFeatures = go(Screen.Features),
        onSettings = go(Screen.Settings),
        onShareApp = go(Screen.ShareApp),
        // Without a server there is no account to log in to; without an account nothing is switched.
        onSwitchAccount = if (!Api.enabled) null
            else if (data.account == null) go(Screen.Login)
            else { { confirmation.value = Confirmation.SwitchAccount } },
        onLogout = { confirmation.value = Confirmation.LogOut },
    )
}
