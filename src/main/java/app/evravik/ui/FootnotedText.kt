package app.evravik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** [text] in [style]; its lines that begin with "*" are footnotes, set small below the rest. */
@Composable
fun FootnotedText(text: String, style: TextStyle, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    val (notes, body) = text.lines().partition { it.startsWith("*") }
    Column(modifier) {
        Text(body.joinToString("\n"), style = style, color = color)
        notes.forEach { Text(it, style = MaterialTheme.typography.labelSmall, color = color) }
    }
}
