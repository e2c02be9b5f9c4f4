/*
 * Builds the World hub as a Compose screen: a titled sub-screen whose scrolling column stacks the
 * header, then either the custody hint or the trade card plus radar row, then the friends, map,
 * journey, pile and rank rows. All navigation goes out through the passed-in callbacks, and the
 * only state kept here is the scroll position.
 */
package app.evravik.ui.world

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.ui.CustodyHint
import app.evravik.ui.NavRow
import app.evravik.ui.SubScreen

@Composable
/** The World hub (🌐): a scrollable list of NavRows leading to the sub-screens.
 *  While [custody] is set, a hint pointing to the shop replaces the trade card and the
 *  radar row. */
fun WorldScreen(
    custody: Boolean,
    onShop: () -> Unit,
    onTrade: () -> Unit,
    onRadar: () -> Unit,
    onMap: () -> Unit,
    onJourney: () -> Unit,
    onPile: () -> Unit,
    onRank: () -> Unit,
    // Content rendered above the World NavRows.
    header: @Composable () -> Unit = {},
    // Opens Friends; the Friends row is hidden when null.
    onFriends: (() -> Unit)? = null,
    // Friend request count shown on the Friends NavRow (0 shows the default detail).
    friendRequests: Int = 0,
    // Incoming trade count shown on the trade card.
    incomingTrades: Int = 0,
) {
    SubScreen(stringResource(R.string.tab_world), null) {
        // The header scrolls with the rows because it sits in the same column, and
        // rememberScrollState keeps the scroll offset across recompositions.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // The header is drawn before everything else, so its content always appears above the
            // hint or trade card; the default empty lambda draws nothing.
            header()
            // Custody swaps out both the trade card and the radar row at once, while the friends
            // row and the rows below it appear in either case.
            if (custody) {
                CustodyHint(onShop, Modifier.padding(bottom = 8.dp))
            } else {
                // Trade reminder card; its button opens the Trade screen.
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The count goes into the format string even when it is zero, so this text
                        // never falls back to a fixed message as the friends detail does.
                        Text(stringResource(R.string.trade_offers_format, incomingTrades),
                            style = MaterialTheme.typography.bodySmall)
                        Button(onClick = onTrade, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.hub_to_trade)) }
                    }
                }
                NavRow(stringResource(R.string.radar_open), onClick = onRadar)
            }
            if (onFriends != null) {
                // With friendRequests 3 the detail is world_friend_requests formatted with 3; with
                // 0 or any negative count the fixed friends detail is used.
                NavRow(stringResource(R.string.friends_title),
                    if (friendRequests > 0) stringResource(R.string.world_friend_requests, friendRequests)
                    else stringResource(R.string.world_friends_detail),
                    onClick = onFriends)
            }
            NavRow(stringResource(R.string.map_open), onClick = onMap)
            NavRow(stringResource(R.string.journey_open), onClick = onJourney)
            NavRow(stringResource(R.string.pile_open), stringResource(R.string.pile_open_detail), onClick = onPile)
            NavRow(stringResource(R.string.rank_title), onClick = onRank)
            // Leaves 16dp of empty space after the last row at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}
