/*
 * Renders a two-state picker: a scrolling list of every StoneKind and, once one is chosen, a
 * detail pane for that kind with an action button. The only state is the saveable id of the
 * selected kind. Null shows the list and a value shows the detail, and both draw inside one Column
 * beneath a fixed-height back row. Listing rows set the id, the back button clears it, and the
 * detail's button hands the kind and its showcaseSeed to onPick. Names and descriptions come from
 * string arrays indexed by enum ordinal, while price and change texts are fixed string resources
 * drawn beside the FlatChart glyph.
 */
package app.evravik.ui.adopt

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.stone.showcaseSeed
import app.evravik.ui.ScreenPadding
import app.evravik.ui.stone.LiveStone
import app.evravik.ui.stone.StoneArt

/**
 * The Stone Republic picker: a trade-style listing of stone kinds, each row showing its
 * StoneArt with a name, ticker and flat-chart glyph. Selecting a row opens the ticker detail
 * screen, which carries the primary action.
 */
@Composable
fun StoneRepublic(
    actionRes: Int,
    tag: String?,
    onPick: (StoneKind, Long) -> Unit,
    onBack: (() -> Unit)?,
    extra: (@Composable () -> Unit)? = null,
) {
    // The selection is kept as the kind's id string in rememberSaveable, so it survives activity
    // recreation, and a plain String needs no custom Saver.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // Both arrays are read by StoneKind ordinal, so each must list entries in enum declaration
    // order and hold at least as many items as StoneKind.entries, or indexing throws
    // ArrayIndexOutOfBoundsException.
    val names = stringArrayResource(R.array.kind_names)
    val descs = stringArrayResource(R.array.kind_descs)
    // A null kind selects the listing branch below, and any non-null kind selects the detail
    // branch.
    val kind = selected?.let { StoneKind.of(it) }
    // safeDrawingPadding keeps content clear of system bars and cutouts before the horizontal
    // ScreenPadding is added on top.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = ScreenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .padding(top = 4.dp)
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // In detail, Back returns to the listing. In the listing it calls onBack. When
            // onBack is null no button is drawn, but the Row keeps its 48dp height so the title
            // does not shift.
            val back = if (kind != null) ({ selected = null }) else onBack
            back?.let {
                TextButton(onClick = it, contentPadding = PaddingValues(0.dp), content = { Text("‹  Back") })
            }
        }
        // extra is drawn above the title only in listing mode, so it disappears while a detail is
        // open.
        if (kind == null) {
            extra?.invoke()
            Text(
                stringResource(R.string.rep_title),
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                stringResource(R.string.rep_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            )
            HorizontalDivider()
            // weight(1f) gives the list the remaining height.
            LazyColumn(Modifier.weight(1f)) {
                // Rows follow enum declaration order. Tapping one stores its id, which switches
                // the next composition into detail mode. A divider follows every row, including
                // the last.
                items(StoneKind.entries) { k ->
                    Listing(k, names[k.ordinal]) { selected = k.id }
                    HorizontalDivider()
                }
            }
        } else {
            // onPick receives the kind with a seed from the same showcaseSeed(kind) call that the
            // listing art and the LiveStone plate are drawn with.
            Detail(
                kind = kind,
                title = names[kind.ordinal],
                desc = descs[kind.ordinal],
                tag = tag,
                actionRes = actionRes,
            ) { onPick(kind, showcaseSeed(kind)) }
        }
    }
}

/** One listing row: stone art · name/ticker · flat-chart glyph · fixed-layout trade column. */
@Composable
private fun Listing(kind: StoneKind, name: String, onClick: () -> Unit) {
    // clip comes before clickable so the ripple is bounded by the 8dp rounded corners. Padding
    // after clickable puts the vertical padding inside the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        StoneArt(
            seed = showcaseSeed(kind),
            null,
            modifier = Modifier.size(width = 64.dp, height = 48.dp),
            kind = kind.id,
        )
        // weight(1f) lets the name column take whatever width remains after the fixed art, chart
        // and 76dp trade column, so a long name wraps instead of pushing the trade column aside.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            Text(
                kind.ticker,
                style = MaterialTheme.typography.labelMedium,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FlatChart(Modifier.size(width = 44.dp, height = 20.dp))
        // The fixed 76dp width with end alignment keeps price and change right-aligned in the same
        // column on every row.
        Column(Modifier.width(76.dp), horizontalAlignment = Alignment.End) {
            // Price and change come from the same string resources in every row and in the detail,
            // not from per-kind values.
            Text(
                stringResource(R.string.rep_price),
                style = MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                stringResource(R.string.rep_change_short),
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The flat-chart glyph: a horizontal trend line at mid-height, dashed baseline, dot at the right end. */
@Composable
private fun FlatChart(modifier: Modifier) {
    val line = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outline
    Canvas(modifier) {
        // The trend line sits at half the canvas height. For example, the listing's 20dp glyph at
        // density 2 is 40px tall, so y = 20px.
        val y = size.height / 2f
        // The dashed baseline alternates 4px on and 4px off. It is drawn 1px above the bottom edge
        // so the 1px stroke lies within the canvas bounds.
        drawLine(
            grid.copy(alpha = 0.6f),
            androidx.compose.ui.geometry.Offset(0f, size.height - 1f),
            androidx.compose.ui.geometry.Offset(size.width, size.height - 1f),
            strokeWidth = 1f,
            pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
        )
        // The 3px stroke has round caps, which extend 1.5px past each end of the line.
        drawLine(
            line,
            androidx.compose.ui.geometry.Offset(0f, y),
            androidx.compose.ui.geometry.Offset(size.width, y),
            strokeWidth = 3f,
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
        )
        // The dot is centred on the right edge at the line's height, so half of it lies outside
        // the canvas width.
        drawCircle(
            color = line,
            radius = 3.5f,
            center = androidx.compose.ui.geometry.Offset(size.width, y),
        )
    }
}

/** Ticker detail screen: header, big stone plate with the mark tag, chart glyph, action. */
@Composable
private fun ColumnScope.Detail(
    kind: StoneKind,
    title: String,
    desc: String,
    tag: String?,
    actionRes: Int,
    onClick: () -> Unit,
) {
    // Detail is a ColumnScope extension so it can take weight(1f) from the parent Column. That
    // weight bounds its height, which lets verticalScroll scroll content taller than the screen.
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            // weight(1f) on the title pushes the ticker to the right edge, and bottom alignment
            // lines up the two different text sizes along their bottoms.
            Text(title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            Text(
                kind.ticker,
                style = MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // interactive = false keeps the plate still. tag is the eye it wears.
        LiveStone(
            seed = showcaseSeed(kind),
            eye = tag,
            modifier = Modifier.fillMaxWidth().height(240.dp),
            interactive = false,
            kind = kind.id,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.rep_price),
                style = MaterialTheme.typography.headlineSmall,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.rep_change_short),
                style = MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FlatChart(Modifier.fillMaxWidth().height(56.dp).padding(vertical = 12.dp))
        Text(
            stringResource(R.string.rep_change),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            desc,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp),
        )
        // onClick is the lambda from StoneRepublic that calls onPick, so this button is the only
        // place a pick is reported.
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            // actionRes is resolved with stringResource, so callers must pass a string resource
            // id.
            Text(stringResource(actionRes))
        }
        // The trailing spacer leaves 24dp below the button at the end of the scrolled content.
        Spacer(Modifier.height(24.dp))
    }
}
