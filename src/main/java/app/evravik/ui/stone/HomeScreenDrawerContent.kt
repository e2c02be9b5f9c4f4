/*
 * Builds the home screen's navigation drawer as a scrollable column with an app title, labelled
 * groups of menu entries and a small footer line. Every entry's click handler comes from
 * homeScreenMenu, given the same scope and drawerState plus that entry's own action, so all
 * entries share one click path. The custody flag disables some entries, and nullable callbacks
 * decide whether optional entries appear at all. The pile entry only flips the shared confirmPile
 * state held by the caller.
 */
package app.evravik.ui.stone

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.canAdopt
import app.evravik.ui.share.ShareCard
import kotlinx.coroutines.CoroutineScope

/**
 * Receives everything the drawer needs as constructor values. The caller builds it with the
 * current stone, data and callbacks, then calls it as a composable function inside a drawer sheet.
 */
internal class HomeScreenDrawerContent(
    private val context: Context,
    private val stone: Stone,
    private val data: AppData,
    private val onAdoptMore: () -> Unit,
    private val onGames: () -> Unit,
    private val custody: Boolean,
    private val onPapers: () -> Unit,
    private val onCheckup: () -> Unit,
    private val onGift: (() -> Unit)?,
    private val onRedeem: (() -> Unit)?,
    private val onRadar: () -> Unit,
    private val onJourney: () -> Unit,
    private val onMap: () -> Unit,
    private val onPile: () -> Unit,
    private val onGuide: () -> Unit,
    private val onManual: () -> Unit,
    private val onFeatures: () -> Unit,
    private val onSettings: () -> Unit,
    private val onShareApp: () -> Unit,
    private val onSwitchAccount: (() -> Unit)?,
    private val onLogout: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val confirmPile: MutableState<Boolean>) {
  // Content of the modal drawer sheet
  @Composable
  operator fun invoke(
    columnScope: ColumnScope,
  ) {
    // Scrolling comes before padding in the modifier chain, so the 16 dp top and bottom padding
    // lies inside the scrolled content and scrolls with it.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(vertical = 16.dp),
        Arrangement.Top, Alignment.Start
    ) {
      // The 28 dp horizontal inset matches the footer text at the bottom, so the title and footer
      // line up.
      Text(stringResource(id = R.string.app_name), modifier =
          Modifier.padding(horizontal = 28.dp, vertical = 8.dp), style =
          MaterialTheme.typography.headlineSmall)

      MenuGroup(labelRes = R.string.menu_my_stone)
      // Sharing calls ShareCard directly with the context and stone given to the constructor,
      // instead of going through a caller callback.
      MenuItem(labelRes = R.string.share, onClick = homeScreenMenu(scope, drawerState, {
          ShareCard.share(context, stone)
      }))
      // Only the label depends on data.canAdopt(). The click calls onAdoptMore either way.
      MenuItem(labelRes = (if (data.canAdopt()) R.string.add_stone_free else R.string.add_stone),
          onClick = homeScreenMenu(scope, drawerState, onAdoptMore))
      // Putting the stone on the pile does not act at once. It only sets confirmPile to true, and
      // whoever holds that MutableState decides what happens next.
      MenuItem(labelRes = R.string.pile_put, onClick = homeScreenMenu(scope, drawerState, {
          confirmPile.value = true
      }))

      MenuGroup(labelRes = R.string.menu_fun)
      // In custody mode, play, checkup and radar stay visible but are disabled through enabled =
      // !custody. Papers, journey and the other entries remain usable.
      MenuItem(labelRes = R.string.care_play, enabled = !custody,
          onClick = homeScreenMenu(scope, drawerState, onGames))
      MenuItem(labelRes = R.string.papers_title,
          onClick = homeScreenMenu(scope, drawerState, onPapers))
      MenuItem(labelRes = R.string.care_checkup, enabled = !custody,
          onClick = homeScreenMenu(scope, drawerState, onCheckup))
      // The gifts group, heading included, appears only when both the gift and redeem callbacks
      // are given. If either one is null, neither entry is shown.
      if (onGift != null && onRedeem != null) {
          MenuGroup(labelRes = R.string.menu_gifts)
          MenuItem(labelRes = R.string.gift_open, onClick =
              homeScreenMenu(scope, drawerState, onGift))
          MenuItem(labelRes = R.string.redeem_open, onClick =
              homeScreenMenu(scope, drawerState, onRedeem))
      }

      MenuGroup(labelRes = R.string.menu_others)
      MenuItem(labelRes = R.string.radar_open, enabled = !custody,
          onClick = homeScreenMenu(scope, drawerState, onRadar))
      MenuItem(labelRes = R.string.journey_open,
          onClick = homeScreenMenu(scope, drawerState, onJourney))
      MenuItem(labelRes = R.string.map_open, onClick = homeScreenMenu(scope, drawerState, onMap))
      MenuItem(labelRes = R.string.pile_open, onClick =
          homeScreenMenu(scope, drawerState, onPile))

      MenuGroup(labelRes = R.string.menu_help)
      MenuItem(labelRes = R.string.guide_open, onClick =
          homeScreenMenu(scope, drawerState, onGuide))
      MenuItem(labelRes = R.string.manual_open, onClick =
          homeScreenMenu(scope, drawerState, onManual))
      MenuItem(labelRes = R.string.features_button, onClick = homeScreenMenu(scope, drawerState,
          onFeatures))

      MenuGroup(labelRes = R.string.menu_account)
      MenuItem(labelRes = R.string.settings_open, onClick =
          homeScreenMenu(scope, drawerState, onSettings))
      MenuItem(labelRes = R.string.share_app_open, onClick =
          homeScreenMenu(scope, drawerState, onShareApp))
      // The switch-account entry is shown only when its callback is non-null, while logout is
      // always shown.
      if (onSwitchAccount != null) {
          MenuItem(labelRes = R.string.menu_login, onClick =
              homeScreenMenu(scope, drawerState, onSwitchAccount))
      }
      MenuItem(labelRes = R.string.menu_logout, onClick =
          homeScreenMenu(scope, drawerState, onLogout))

      // This footer is plain text, not clickable, drawn in the smaller body style with the muted
      // onSurfaceVariant colour.
      Text(stringResource(id = R.string.pay_via), modifier = Modifier.padding(horizontal = 28.dp,
          vertical = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style =
          MaterialTheme.typography.bodySmall)
    }
  }
}
