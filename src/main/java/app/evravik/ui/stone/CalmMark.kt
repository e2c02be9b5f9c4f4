package app.evravik.ui.stone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What a quiet mark says about a thing on the stone: SHARED, it came from someone else. */
enum class SmudgeState { SHARED }

/** A small dot and a quiet line of [text] telling the [state] of a thing. */
@Composable
fun CalmMark(state: SmudgeState, text: String) {
    val tint = when (state) {
        SmudgeState.SHARED -> MaterialTheme.colorScheme.secondary
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(8.dp)) { drawCircle(tint) }
        Text("  $text", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
