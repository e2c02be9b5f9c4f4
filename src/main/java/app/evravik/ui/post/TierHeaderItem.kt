/*
 * Renders the header for one post tier inside a lazy grid: a title chosen by tier, then a second
 * line in the primary colour. It is a function object used as a grid item's content, so the tier,
 * whether a free post remains and the price table are fixed at construction and read each time it
 * composes.
 */
package app.evravik.ui.post

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.usecase.PostPricing
import app.evravik.domain.usecase.PostTier

private class TierHeaderItem(
    private val tier: PostTier,
    private val freeLeft: Boolean,
    private val prices: Api.PostPrices,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyGridItemScope) {
        // The free tier gets no top padding, while the rare and special tiers get 12 dp to
        // separate them from what comes before.
        Column(Modifier.padding(top = if (tier == PostTier.FREE) 0.dp else 12.dp)) {
            Text(
                stringResource(
                    when (tier) {
                        PostTier.FREE -> R.string.post_section_free
                        PostTier.RARE -> R.string.post_section_rare
                        PostTier.SPECIAL -> R.string.post_section_special
                    }
                ),
                style = MaterialTheme.typography.titleSmall,
            )
            // Free tier shows its label or that the free post is used up; paid tiers show their price.
            Text(
                when {
                    // This used-up case must be tested before the plain free case below, or a free
                    // tier with nothing left would still show its label.
                    tier == PostTier.FREE && !freeLeft -> stringResource(R.string.post_free_used)
                    tier == PostTier.FREE -> tierLabel(tier, prices)
                    else -> euro(PostPricing.tierCents(tier, prices))
                },
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
