package app.evravik.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import app.evravik.data.local.StoneRepository

/**
 * The app's root: the stored data, the current [Screen] and the app's background duties.
 * [calling] opens the stone's calling mode; [checkoutReturn] is an order id coming back from the
 * payment page, with whether it was cancelled.
 */
@Composable
fun EvraVikApp(
    calling: Boolean,
    onCallingSeen: () -> Unit,
    checkoutReturn: Pair<String, Boolean>?,
    onCheckoutSeen: () -> Unit,
) {
    val ctx = LocalContext.current
    val repo = remember { StoneRepository.get(ctx) }
    val data = repo.data.collectAsState()
    // The first stone is adopted before anything else; with a stone the app opens at home.
    val screen = rememberSaveable { mutableStateOf(if (data.value.stones.isEmpty()) Screen.Adopt else Screen.Home) }
    BackHandler(screen.value != Screen.Home) { screen.value = Screen.Home }

    when (screen.value) {
        else -> Text(screen.value.name)
    }
}
