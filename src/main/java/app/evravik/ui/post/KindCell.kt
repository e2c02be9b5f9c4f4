/*
 * The pieces of the composer's kind grid: a kind's cell, the last-day note of a limited kind, a
 * tier's label and the euro price.
 */
package app.evravik.ui.post

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.stone.showcaseSeed
import app.evravik.domain.usecase.LimitedKinds
import app.evravik.domain.usecase.PostPricing
import app.evravik.domain.usecase.PostTier
import app.evravik.ui.stone.StoneArt
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Cents as a euro price in the device's locale. */
fun euro(cents: Int): String = PostPricing.euro(cents)

/** The free tier's label; a paid tier's price. */
@Composable
internal fun tierLabel(tier: PostTier, prices: Api.PostPrices): String =
    if (tier == PostTier.FREE) stringResource(R.string.post_free_daily)
    else euro(PostPricing.tierCents(tier, prices))

/** "Until <last day>" for a limited kind, null for the others. */
@Composable
internal fun limitedNote(kind: String): String? {
    val last = LimitedKinds.lastDay(kind, null) ?: return null
    return stringResource(R.string.post_limited_until, last.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)))
}

/** One kind in the grid: the kind's showcase stone with [eye], its [name], then [price] and [note] when given. */
@Composable
internal fun KindCell(kind: StoneKind, name: String, eye: String, price: String?, note: String?, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StoneArt(showcaseSeed(kind), eye, Modifier.size(72.dp), kind = kind.id)
        Text(name, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
        price?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
        note?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
    }
}
