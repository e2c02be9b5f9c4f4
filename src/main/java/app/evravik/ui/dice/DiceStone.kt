/*
 * One saying on its saying stone, as a composable: the stone drawn by SayingStones behind the
 * text. A change of rollKey (other than 0) lifts the stone and lets it fall back; with onRoll the
 * stone can be tapped.
 */
package app.evravik.ui.dice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.evravik.ui.dice.SayingStones.drawSayingStone

/** Saying [text] on the saying stone of [index]; [description] is what a screen reader says. */
@Composable
fun DiceStone(index: Int, text: String, rollKey: Int, description: String, onRoll: (() -> Unit)?) {
    val lift = remember { Animatable(0f) }
    LaunchedEffect(rollKey) {
        if (rollKey != 0) {
            lift.animateTo(1f, tween(160))
            lift.animateTo(0f, spring())
        }
    }
    Box(
        Modifier.fillMaxWidth().height(104.dp)
            .semantics { contentDescription = description }
            .then(if (onRoll != null) Modifier.clickable(onClick = onRoll) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.matchParentSize()) { drawSayingStone(index, lift.value) }
        Text(
            text,
            Modifier.padding(horizontal = 36.dp),
            color = Color(SayingStones.INK),
            style = MaterialTheme.typography.titleMedium,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
    }
}
