/*
 * Builds the home screen for one stone and the modal drawer around it. HomeScreen holds only UI
 * state: the drawer's open state, a confirmPile flag that the drawer content can raise, and the
 * message from the last care tap. Covered state, trial days and pending purchases are read through
 * domain use cases, and every action goes out through a caller-supplied callback. homeScreenMenu
 * wraps a drawer action so the drawer finishes closing before the action runs. MenuGroup and
 * MenuItem are the heading and entry rows for the drawer.
 */
package app.evravik.ui.stone

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.canCover
import app.evravik.domain.usecase.horoscopeIndex
import app.evravik.domain.usecase.isCovered
import app.evravik.domain.usecase.trialDaysLeft
import app.evravik.domain.usecase.waitingForPurchase
import app.evravik.ui.ScreenPadding
import app.evravik.ui.theme.Gold
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A heading in the drawer. */
@Composable
fun MenuGroup(@StringRes labelRes: Int) {
    // The 28.dp start and end padding matches MenuItem's horizontal padding, so headings line up
    // with the entries below them.
    Text(
        stringResource(labelRes),
        Modifier.padding(start = 28.dp, end = 28.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** An entry in the drawer; a disabled one is shown muted and does nothing. */
@Composable
fun MenuItem(@StringRes labelRes: Int, enabled: Boolean = true, onClick: () -> Unit) {
    // clickable comes before padding, so the whole full-width padded row is the tap target. With
    // enabled false, taps are ignored and the text takes the usual 0.38 alpha for disabled
    // content.
    Text(
        stringResource(labelRes),
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(horizontal = 28.dp, vertical = 12.dp),
        color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** A drawer entry's click: closes the drawer, then runs [action]. */
fun homeScreenMenu(scope: CoroutineScope, drawerState: DrawerState, action: () -> Unit): () -> Unit = {
    scope.launch {
        // close() suspends until the drawer has finished closing, so the action starts with the
        // drawer already shut. Launching in scope lets the click handler return at once.
        drawerState.close()
        // If the coroutine is cancelled while the drawer is closing, action never runs.
        action()
    }
}

/**
 * Home: the stone chooser with the living stone, its state and care, the ways to the stone's
 * other screens, and the drawer with everything else. [custody] turns off what a stone in custody
 * cannot do; [onPutOnPile] asks before the stone goes on the pile. [onGift] and [onRedeem] leave
 * out the gifts, [onSwitchAccount] the account switch, when absent.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    data: AppData,
    stone: Stone,
    custody: Boolean,
    onUnlock: () -> Unit,
    onSwitchStone: (String) -> Unit,
    onTalk: () -> Unit,
    onDiary: () -> Unit,
    onTrade: () -> Unit,
    onEyes: () -> Unit,
    onWater: () -> Unit,
    onBrush: () -> Unit,
    onCheckup: () -> Unit,
    onCover: () -> Unit,
    onWalk: () -> Unit,
    onHoroscope: () -> Unit,
    onRadar: () -> Unit,
    onJourney: () -> Unit,
    onMap: () -> Unit,
    onPapers: () -> Unit,
    onGames: () -> Unit,
    onAdoptMore: () -> Unit,
    onPutOnPile: () -> Unit,
    onGift: (() -> Unit)?,
    onRedeem: (() -> Unit)?,
    onPile: () -> Unit,
    onGuide: () -> Unit,
    onManual: () -> Unit,
    onFeatures: () -> Unit,
    onSettings: () -> Unit,
    onShareApp: () -> Unit,
    onSwitchAccount: (() -> Unit)?,
    onLogout: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // This is kept as a MutableState object rather than a delegated var so the same holder can be
    // passed into the drawer content, which can set it.
    val confirmPile = remember { mutableStateOf(false) }
    // The text of the last care action.
    var said by remember { mutableStateOf<Int?>(null) }
    // This is computed on each composition and used for both the stone's glow and the cover
    // button.
    val covered = stone.isCovered()

    // The drawer raises the flag; the question itself is asked by the caller.
    LaunchedEffect(confirmPile.value) {
        // The effect is keyed on the flag's value, so it runs again each time the flag flips.
        if (confirmPile.value) {
            // The flag is cleared before the callback. Otherwise a second raise would leave the
            // key at true, and the effect would not run again.
            confirmPile.value = false
            onPutOnPile()
        }
    }
    // Back closes the open drawer.
    BackHandler(drawerState.isOpen) { scope.launch { drawerState.close() } }

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                // The arguments are positional, so their order must match
                // HomeScreenDrawerContent's parameter list. Its result is invoked with the sheet's
                // ColumnScope as the receiver.
                HomeScreenDrawerContent(
                    ctx, stone, data, onAdoptMore, onGames, custody, onPapers, onCheckup, onGift, onRedeem,
                    onRadar, onJourney, onMap, onPile, onGuide, onManual, onFeatures, onSettings, onShareApp,
                    onSwitchAccount, onLogout, scope, drawerState, confirmPile,
                )(this)
            }
        },
        drawerState = drawerState,
    ) {
        // safeDrawingPadding sits outside the scroll, so the content stays clear of system bars
        // and cutouts. The horizontal padding sits inside the scrolling content.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = ScreenPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // open() suspends while the drawer animates, so it runs in a coroutine.
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.menu_open))
                }
                // weight(1f) takes the leftover width, which keeps the founder badge at the row's
                // end.
                Text(stone.name, Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                if (stone.founder) {
                    Text(stringResource(R.string.founder_badge), color = Gold, style = MaterialTheme.typography.labelLarge)
                }
            }

            // A covered stone glows warm.
            StoneStage(data, stone, onSwitchStone, highlighted = covered)

            // The custody card and the trial-days line exclude each other. A stone in custody gets
            // the card with the unlock button. Otherwise the days line appears only while the data
            // is locked and a trial has started.
            if (custody) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.custody_title), style = MaterialTheme.typography.titleMedium)
                        // "Trial done" is shown only when a trial was started and no days are
                        // left. A stone in custody with no trial started skips this line.
                        if (data.trialStartedAt != null && data.trialDaysLeft() == 0) {
                            Text(stringResource(R.string.trial_done), style = MaterialTheme.typography.bodyMedium)
                        }
                        Text(stringResource(R.string.custody_text), style = MaterialTheme.typography.bodyMedium)
                        Text(stringResource(R.string.unlock_hint), style = MaterialTheme.typography.bodySmall)
                        Button(onClick = onUnlock) { Text(stringResource(R.string.unlock_button)) }
                    }
                }
            } else if (!data.unlocked && data.trialStartedAt != null) {
                val left = data.trialDaysLeft()
                // left is passed twice: once to choose the plural form and once to fill the number
                // in. With 3 days left this formats the "other" form with 3, and with 1 it uses
                // the "one" form.
                Text(pluralStringResource(R.plurals.trial_left, left, left), style = MaterialTheme.typography.bodySmall)
            }
            // This is a membership test of the stone's id against what waitingForPurchase returns.
            if (stone.id in data.waitingForPurchase()) {
                Text(stringResource(R.string.stone_pending), style = MaterialTheme.typography.bodySmall)
            }

            // A stone wants for nothing: its mood and energy are full, its hunger and demands nil.
            listOf(R.string.stat_mood to 1f, R.string.stat_energy to 1f, R.string.stat_hunger to 0f, R.string.stat_demands to 0f)
                .forEach { (label, value) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A fixed 96.dp label width lines the four bars up in one column.
                        Text(stringResource(label), Modifier.width(96.dp), style = MaterialTheme.typography.bodyMedium)
                        // These values are constants, so the bars never move.
                        LinearProgressIndicator(progress = { value }, modifier = Modifier.weight(1f))
                    }
                }

            // FlowRow wraps the care buttons onto further lines when the width runs out.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The callback runs first, then the message is replaced. said keeps only the
                // latest message.
                OutlinedButton(onClick = { onWater(); said = R.string.care_water_done }) { Text(stringResource(R.string.care_water)) }
                OutlinedButton(onClick = { onBrush(); said = R.string.care_brush_done }) { Text(stringResource(R.string.care_brush)) }
                // Covering is for the night; a covered stone stays so until morning.
                OutlinedButton(
                    onClick = {
                        if (covered) said = R.string.care_cover_wait
                        else { onCover(); said = R.string.care_cover_done }
                    },
                    enabled = covered || canCover(LocalTime.now()),
                ) { Text(stringResource(if (covered) R.string.care_covered else R.string.care_cover)) }
                // Feed and pet call nothing outside. They only set the message.
                OutlinedButton(onClick = { said = R.string.care_feed_done }) { Text(stringResource(R.string.care_feed)) }
                OutlinedButton(onClick = { said = R.string.care_pet_done }) { Text(stringResource(R.string.care_pet)) }
                // Walk sets no message and leaves everything to the caller.
                OutlinedButton(onClick = onWalk) { Text(stringResource(R.string.care_walk)) }
            }
            // Nothing shows here until the first care tap that sets a message.
            said?.let { Text(stringResource(it), style = MaterialTheme.typography.bodyMedium) }

            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onTalk) { Text(stringResource(R.string.nav_talk)) }
                TextButton(onClick = onDiary) { Text(stringResource(R.string.nav_diary)) }
                TextButton(onClick = onEyes) { Text(stringResource(R.string.nav_eyes)) }
                TextButton(onClick = onTrade) { Text(stringResource(R.string.nav_trade)) }
            }

            // The day's horoscope; tapping the heading folds it away or back.
            val horoscope = stringArrayResource(R.array.horoscope)
            // The whole card is the tap target. The fold itself depends on the caller changing
            // data after onHoroscope.
            Card(Modifier.fillMaxWidth().clickable(onClick = onHoroscope)) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.horoscope_label), style = MaterialTheme.typography.titleMedium)
                    // The collapse state comes from data rather than local state, so it follows
                    // whatever the caller stores.
                    if (!data.horoscopeCollapsed) {
                        // The entry is picked by horoscopeIndex from today's date and the array's
                        // size. The date is read during composition, so a new day's text appears
                        // only on a later recomposition.
                        Text(horoscope[horoscopeIndex(LocalDate.now(), horoscope.size)], style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // The keeper chain closes the scrolling column, below the horoscope.
            Chain(stone)
        }
    }
}
