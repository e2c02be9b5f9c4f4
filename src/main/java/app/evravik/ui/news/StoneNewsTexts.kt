/*
 * The texts of the news card and its dialogs: the card shows the news label, the item's title and
 * the first lines of its text; the reminder question and the popup's close button are plain labels.
 */
package app.evravik.ui.news

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.NewsItem

@Composable
fun StoneNewsCardContent(news: NewsItem) {
    Column(Modifier.padding(16.dp)) {
        Text(
            stringResource(R.string.news_label),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(news.title, style = MaterialTheme.typography.titleMedium)
        Text(news.text, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun StoneNewsAskDialogYesLabel() = Text(stringResource(R.string.news_ask_yes))

@Composable
fun StoneNewsAskDialogNoLabel() = Text(stringResource(R.string.news_ask_no))

@Composable
fun StoneNewsAskDialogTitle() = Text(stringResource(R.string.news_ask_title))

@Composable
fun StoneNewsAskDialogText() = Text(stringResource(R.string.news_ask_text))

@Composable
fun StoneNewsDialogDismissLabel() = Text(stringResource(R.string.back))
