/*
 * The pieces the friends screens are built from: headings, the rows of the user's own account,
 * grouped cells, the input field, copying to the clipboard, and act, which runs one server call
 * with the screens' shared busy, message and reload state.
 */
package app.evravik.ui.friends

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun nixCardShape(): Shape = RoundedCornerShape(16.dp)

@Composable
fun SectionHeader(text: String, icon: ImageVector) {
    Row(Modifier.padding(top = 12.dp, start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Text(text, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(start = 8.dp))
    }
}

/** One line of the user's own account: a label over its value; a tap copies it. */
@Composable
fun YourRow(label: String, icon: ImageVector, value: String, onClick: () -> Unit) {
    SettingCell(CellPosition.SINGLE, label, value, icon, onClick)
}

/** Where a cell stands in its group: the group's outer corners are rounded, the inner ones not. */
enum class CellPosition { SINGLE, FIRST, MIDDLE, LAST }

fun ruleCellPosition(index: Int, count: Int): CellPosition = when {
    count == 1 -> CellPosition.SINGLE
    index == 0 -> CellPosition.FIRST
    index == count - 1 -> CellPosition.LAST
    else -> CellPosition.MIDDLE
}

@Composable
fun SettingCell(position: CellPosition, title: String, subtitle: String?, icon: ImageVector, onClick: () -> Unit) {
    val top = if (position == CellPosition.SINGLE || position == CellPosition.FIRST) 16.dp else 2.dp
    val bottom = if (position == CellPosition.SINGLE || position == CellPosition.LAST) 16.dp else 2.dp
    Surface(
        shape = RoundedCornerShape(top, top, bottom, bottom),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Column(Modifier.padding(start = 12.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

@Composable
fun NixOutlinedField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit,
    enabled: Boolean = true,
) {
    OutlinedTextField(value, onValueChange, modifier, enabled = enabled, placeholder = placeholder, singleLine = true)
}

/** Copies [text] to the clipboard and says so; nothing to copy, nothing happens. */
fun copyWithToast(context: Context, text: String?) {
    if (text == null) return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
}

/**
 * Runs [block] with the token while [busy] is set. A block that returns a string resource id
 * shows it as the message; a server error shows as a message too. The list reloads afterwards.
 */
internal fun act(
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    reload: MutableIntState,
    block: suspend (String) -> Any?,
) {
    busy.value = true
    error.value = null
    scope.launch {
        try {
            error.value = block(token) as? Int
        } catch (e: Api.ApiException) {
            error.value = if (e.code == 0) R.string.login_offline else R.string.gift_err_other
        }
        busy.value = false
        reload.intValue++
    }
}

@Composable
internal fun ColumnScope.FriendRequestRow(
    request: Api.FriendRequest,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    reload: MutableIntState,
) {
    with(FriendRequestItem(request, token, scope, busy, error, reload)) { Content() }
}

internal fun sendFriendRequest(
    token: String,
    requested: MutableState<Pair<String, String>?>,
    email: String,
    emailField: MutableState<String>,
    language: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    reload: MutableIntState,
) = act(token, scope, busy, error, reload, FriendRequestSubmit(email, language, requested, emailField))

internal fun shareNewInvite(
    context: Context,
    myName: String,
    language: String,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    reload: MutableIntState,
) = act(token, scope, busy, error, reload, InviteShare(context, myName, language))
