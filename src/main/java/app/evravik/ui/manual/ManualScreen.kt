/*
 * Renders the manual as a sub-screen whose body comes from ManualContent.getManualBody(),
 * alongside internal composables that turn string-array resources into rows and cards. Each array
 * entry is one string whose fields are separated by '|' and split by split(); Pairs, Warnings and
 * Trouble each read a different number of fields. Section draws a divider and heading above
 * content the caller supplies, and Line lays out the labelled rows inside Trouble's cards.
 */
package app.evravik.ui.manual

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.ui.SubScreen

/**
 * Used only at 22% alpha, as the background tint of the warning cards.
 */
private val WarnYellow = Color(0xFFF2C94C)

@Composable
fun ManualScreen(onBack: () -> Unit) {
  SubScreen(stringResource(R.string.manual_title), onBack, ManualContent.getManualBody())
}

@Composable
internal fun Section(title: Int, content: @Composable () -> Unit) {
  HorizontalDivider(modifier = Modifier.padding(top = 20.dp, bottom = 8.dp))
  Text(stringResource(title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(bottom = 4.dp))
  content()
}

/**
 * Splits on every '|', so "Charging|Plug in the cable" gives two fields, and any '|' inside the
 * text also starts a new field.
 */
private fun split(item: String): List<String> = item.split('|')

/** Render `left|right` entries as two-column rows (horizontal=true) or as stacked title and body. */
@Composable
internal fun Pairs(arrayRes: Int, horizontal: Boolean = false) {
  val entries = stringArrayResource(arrayRes)
  for (e in entries.map(::split)) {
    val a = e[0]
    // An entry without '|' still renders, with an empty second text; fields after the second are
    // ignored, so "a|b|c" shows only a and b.
    val b = e.getOrElse(1) { "" }
    if (horizontal) {
      Row(
          modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
          verticalAlignment = Alignment.Top,
      ) {
        // The fixed 150dp label column keeps values aligned from row to row, while weight(1f)
        // gives the value the rest of the row width.
        Text(a, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(150.dp))
        Text(b, modifier = Modifier.weight(1f))
      }
    } else {
      Text(a, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 10.dp))
      Text(b, style = MaterialTheme.typography.bodyMedium)
    }
  }
}

@Composable
internal fun Warnings() {
  val items = stringArrayResource(R.array.manual_safety).map(::split)
  for (w in items) {
    val title = w[0]
    // Each safety entry needs at least one '|', otherwise reading the second field throws; fields
    // after the second are ignored.
    val body = w[1]
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        colors = CardDefaults.cardColors(containerColor = WarnYellow.copy(alpha = 0.22f)),
    ) {
      Column(modifier = Modifier.padding(12.dp)) {
        Text(
            "⚠ " + stringResource(R.string.manual_warning),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(body, style = MaterialTheme.typography.bodyMedium)
      }
    }
  }
}

@Composable
internal fun Trouble() {
  // These labels are resolved once, before the loop, and reused for every card.
  val s = stringResource(R.string.manual_symptom)
  val c = stringResource(R.string.manual_cause)
  val f = stringResource(R.string.manual_fix)
  val items = stringArrayResource(R.array.manual_trouble).map(::split)
  for (t in items) {
    val symptom = t[0]
    val cause = t[1]
    // Each trouble entry needs at least three fields (symptom|cause|fix); fewer throws, and extra
    // fields are ignored.
    val fix = t[2]
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
      Column(modifier = Modifier.padding(12.dp)) {
        Line(s, symptom, bold = true)
        Line(c, cause)
        Line(f, fix)
      }
    }
  }
}

@Composable
private fun Line(label: String, value: String, bold: Boolean = false) {
  Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 2.dp)) {
    // The 80dp label width lines up the values across the three lines of a card.
    Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(80.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(value, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
  }
}
