/*
 * Turns a stone kind string into localized display text and renders it with Compose. kindCharacter
 * and kindName index string-array resources by the ordinal of StoneKind.of(kind), so both arrays
 * must list entries in the enum's declaration order. CharacterLine and CharacterCard draw the
 * parsed label and line, and draw nothing when a kind has no character. KindAgeLines combines the
 * rememberAge result with the kind name.
 */
package app.evravik.ui.stone

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.stone.KindAge
import app.evravik.domain.stone.StoneKind

fun kindCharacter(context: Context, kind: String): KindCharacter? {
    // getOrNull returns null when the array has no entry at this ordinal, so a short array yields
    // no character rather than an exception.
    val raw = context.resources.getStringArray(R.array.kind_characters)
        .getOrNull(StoneKind.of(kind).ordinal) ?: return null
    // Entries have the form "label|line", and limit 2 keeps any further "|" inside the line, so
    // "A|b|c" gives label "A" and line "b|c". An entry with no "|" or with a blank label gives
    // null.
    return raw.split("|", limit = 2)
        .takeIf { it.size == 2 && it[0].isNotBlank() }
        ?.let { KindCharacter(it[0].trim(), it[1].trim()) }
}

/**
 * Indexing is direct, so kind_names must hold an entry for every StoneKind ordinal, or this throws
 * ArrayIndexOutOfBoundsException.
 */
fun kindName(context: Context, kind: String): String =
    context.resources.getStringArray(R.array.kind_names)[StoneKind.of(kind).ordinal]

@Composable
fun rememberCharacter(kind: String): KindCharacter? =
    kindCharacter(LocalContext.current, kind)

/** "<Label> – <line>" as one wrapping line. */
@Composable
fun CharacterLine(
    kind: String,
    modifier: Modifier = Modifier,
    small: Boolean = false,
    textAlign: TextAlign = TextAlign.Center,
) {
    // The early return means a kind without a character emits no composable at all, not an empty
    // Text.
    val c = rememberCharacter(kind) ?: return
    val accent = MaterialTheme.colorScheme.primary
    // Only the label span gets the accent colour and semibold weight. The separator and the line
    // take the Text's onSurfaceVariant colour.
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)) {
            append(c.label)
        }
        append(" – ")
        append(c.line)
    }
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = if (small) MaterialTheme.typography.bodySmall
        else MaterialTheme.typography.bodyMedium,
        textAlign = textAlign,
    )
}

/** Character label and line in a primary-tinted card. */
@Composable
fun CharacterCard(
    kind: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
) {
    val c = rememberCharacter(kind) ?: return
    val accent = MaterialTheme.colorScheme.primary
    // The 8% alpha primary tint makes the card colour follow the theme.
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = accent.copy(alpha = 0.08f)) {
        // A centered textAlign centers both Texts. Any other value, End included, puts them at the
        // start edge, while textAlign still aligns the lines inside each Text.
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = if (textAlign == TextAlign.Center) {
                Alignment.CenterHorizontally
            } else {
                Alignment.Start
            },
        ) {
            Text(
                c.label,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = accent,
                textAlign = textAlign,
            )
            Text(
                c.line,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = textAlign,
            )
        }
    }
}

/** Age line, prefixed with the kind name when [small], plus an optional second line. */
@Composable
fun KindAgeLines(
    kind: String,
    modifier: Modifier = Modifier,
    small: Boolean = false,
    textAlign: TextAlign = TextAlign.Center,
) {
    val ctx = LocalContext.current
    // A null days value suppresses the second line below.
    val (age, days) = rememberAge(kind)
    val ageText = ctx.getString(R.string.age, age)
    // With small set, name N and age text A give "N · A". Otherwise only the age text is shown.
    val mainText = if (small) "${kindName(ctx, kind)} · $ageText" else ageText
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (textAlign == TextAlign.Center) {
            Alignment.CenterHorizontally
        } else {
            Alignment.Start
        },
    ) {
        Text(
            text = mainText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = textAlign,
        )
        if (days != null) {
            Text(
                text = days,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = textAlign,
            )
        }
    }
}

/** A kind's character: a short [label] and one [line] about it. */
data class KindCharacter(val label: String, val line: String)

/**
 * The kind's age as text ("300 million years") and a line of days left for a kind that lives only
 * until a last day; no kind here has one, so that line is null.
 */
@Composable
fun rememberAge(kind: String): Pair<String, String?> {
    val ctx = LocalContext.current
    val locale = ctx.resources.configuration.locales[0]
    return remember(kind, locale) {
        val (value, unit) = KindAge.scaled(KindAge.years(StoneKind.of(kind)), japanese = locale.language == "ja")
        val res = when (unit) {
            KindAge.Unit.BILLION -> R.string.age_billion
            KindAge.Unit.MILLION -> R.string.age_million
            KindAge.Unit.YEARS -> R.string.age_years
        }
        ctx.getString(res, KindAge.number(value, locale)) to null
    }
}
