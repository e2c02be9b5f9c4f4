/*
 * Draws and lays out the small symbols for a stone's burden type and its media, and provides the
 * card, chip and dialog through which a burden is viewed, written, given a reminder, resolved or
 * removed. A burden type is a plain string key that drawBurdenMark, burdenName, burdenHint,
 * carriesWhat and burdenResolve each map on their own, so a new type needs a branch in every one
 * of them. Unknown keys fall back to the wish branch everywhere except burdenResolve, which
 * returns null for them. StonePlaques places tappable badges around the stone body, while
 * CarriesCard and BurdenChip summarize a burden. BurdenDialog keeps its draft type, text and
 * reminder in saveable state keyed on the stone id and hands them back only through its callbacks;
 * hidden types go through SecretText wherever their text is shown.
 */
package app.evravik.ui.stone

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.Burden
import app.evravik.domain.model.BurdenGroup
import app.evravik.domain.model.BurdenGroups
import app.evravik.domain.model.Stone
import app.evravik.ui.FootnotedText
import app.evravik.ui.theme.Gold
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.cos
import kotlin.math.sin

/**
 * Every shape is placed relative to the center c and scaled by r, so one code path serves any
 * size. Most types first paint a White halo (a circle of up to 1.35 r, or a 2.5 r square for task)
 * under the figure. Love, place and the fallback star instead stroke their own outline in White,
 * so the halo follows the silhouette. Angles passed to drawArc are in degrees, measured clockwise
 * from the positive x axis.
 */
fun DrawScope.drawBurdenMark(type: String, c: Offset, r: Float) {
    when (type) {
        "question" -> { // ein "?" — Bogen, Strich, Punkt
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            // The arc starts at 180° (the left side) and sweeps 260° clockwise over the top. Its r
            // × r box has its top-left corner 0.5 r left of c and 0.95 r above it, so the hook
            // spans c.y − 0.95 r to c.y + 0.05 r before the stem line takes over.
            drawArc(Color(0xFF5B6770), 180f, 260f, useCenter = false,
                topLeft = c - Offset(r * 0.5f, r * 0.95f), size = Size(r, r),
                style = Stroke(width = r * 0.24f))
            drawLine(Color(0xFF5B6770), c + Offset(r * 0.1f, -r * 0.05f),
                c + Offset(0f, r * 0.35f), strokeWidth = r * 0.24f)
            drawCircle(Color(0xFF5B6770), r * 0.16f, c + Offset(0f, r * 0.8f))
        }
        "memory" -> { // ein Ring
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.3f, c)
            // The stroke is centered on radius 0.8 r, so a 0.45 r width paints a ring from 0.575 r
            // to 1.025 r, which stays inside the 1.3 r halo.
            drawCircle(Color(0xFFA0674B), r * 0.8f, c, style = Stroke(width = r * 0.45f))
        }
        "gratitude" -> { // eine Blüte mit fünf Blättern
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            for (i in 0 until 5) {
                // Five petals are spaced 72° apart and converted to radians for cos and sin, with
                // their centers 0.55 r from c. For example, i = 1 sits at about (0.17 r, 0.52 r),
                // which is below c because canvas y grows downward.
                val a = i * 72.0 * Math.PI / 180
                drawCircle(Color(0xFFD98BA0), r * 0.42f,
                    c + Offset((cos(a) * r * 0.55f).toFloat(), (sin(a) * r * 0.55f).toFloat()))
            }
            drawCircle(Color(0xFFE0A93A), r * 0.3f, c)
        }
        "love" -> { // ein Herz
            // The two cubic curves mirror each other across the vertical through c. Both run
            // between the tip 0.95 r below c and the notch 0.45 r above it, so the closed path is
            // symmetric.
            val heart = Path().apply {
                moveTo(c.x, c.y + r * 0.95f)
                cubicTo(c.x - r * 1.5f, c.y - r * 0.1f, c.x - r * 0.7f, c.y - r * 1.2f, c.x, c.y - r * 0.45f)
                cubicTo(c.x + r * 0.7f, c.y - r * 1.2f, c.x + r * 1.5f, c.y - r * 0.1f, c.x, c.y + r * 0.95f)
                close()
            }
            // The wide White stroke is drawn first and the fill second, so only the outer half of
            // the stroke (0.25 r) remains visible as a rim around the heart.
            drawPath(heart, Color.White.copy(alpha = 0.85f), style = Stroke(width = r * 0.5f))
            drawPath(heart, Color(0xFFC0443C))
        }
        "secret" -> { // ein Schloss — ein Geheimnis
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            // A 180° sweep from the left draws only the upper half of the circle as the shackle.
            // Its ends, 0.45 r above c, land exactly on the top edge of the body rectangle drawn
            // next.
            drawArc(Color(0xFF4A4740), 180f, 180f, useCenter = false,
                topLeft = c - Offset(r * 0.5f, r * 0.95f), size = Size(r, r),
                style = Stroke(width = r * 0.2f))
            drawRect(Color(0xFF4A4740), c - Offset(r * 0.75f, r * 0.45f), Size(r * 1.5f, r * 1.15f))
            drawCircle(Color(0xFFE0A93A), r * 0.17f, c + Offset(0f, r * 0.1f))
        }
        "promise" -> { // ein Knoten am Faden — etwas, das du versprochen hast
            // The ring is shifted 0.2 r below c and the small disc sits 0.55 r above c, so the
            // disc overlaps the top of the ring.
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            drawCircle(Gold, r * 0.7f, c + Offset(0f, r * 0.2f),
                style = Stroke(width = r * 0.25f))
            drawCircle(Color(0xFFB9D6E6), r * 0.28f, c - Offset(0f, r * 0.55f))
        }
        "goal" -> { // eine Zielscheibe — ein Ziel, das du erreichen willst
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            // The circles are painted from largest to smallest, and each one covers the middle of
            // the one before; that order produces the alternating rings.
            drawCircle(Color(0xFFB0503C), r, c)
            drawCircle(Color.White, r * 0.65f, c)
            drawCircle(Color(0xFFB0503C), r * 0.32f, c)
        }
        "task" -> { // eine Checkbox — eine Aufgabe, die noch offen ist
            // Each rectangle is offset from c by half its side, so both are centered on c: the
            // halo square is 2.5 r wide and the inner square 2 r.
            drawRect(Color.White.copy(alpha = 0.85f), c - Offset(r * 1.25f, r * 1.25f),
                Size(r * 2.5f, r * 2.5f))
            drawRect(Color(0xFF5E7A4F), c - Offset(r, r), Size(r * 2f, r * 2f))
        }
        "idea" -> { // ein Funke — ein Gedanke, der gehalten werden will
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.3f, c)
            drawCircle(Gold, r, c)
        }
        "dream" -> { // ein Mond — ein Traum
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            drawCircle(Color(0xFF6B6AA8), r * 0.9f, c)
            // ein zweiter heller Kreis, versetzt, formt die Sichel
            drawCircle(Color.White.copy(alpha = 0.95f), r * 0.75f, c + Offset(r * 0.45f, -r * 0.25f))
        }
        "vacation" -> { // eine Sonne mit Wellen — etwas, auf das du dich freust
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            drawCircle(Color(0xFFE0A93A), r * 0.55f, c - Offset(0f, r * 0.3f))
            // The wave path is left open (no close()) and is only stroked. Its two quadratic
            // segments have control points 0.35 r above and then 0.35 r below the baseline at c.y
            // + 0.55 r, which gives one rise and one dip between −r and +r.
            val w = Path().apply {
                moveTo(c.x - r, c.y + r * 0.55f)
                quadraticTo(c.x - r * 0.5f, c.y + r * 0.2f, c.x, c.y + r * 0.55f)
                quadraticTo(c.x + r * 0.5f, c.y + r * 0.9f, c.x + r, c.y + r * 0.55f)
            }
            drawPath(w, Color(0xFF5E8EA8), style = Stroke(width = r * 0.28f))
        }
        "song" -> { // eine Note — ein Lied, das du halten willst
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            // drawOval takes a top-left corner, so the note head spans x from c.x − 0.75 r to c.x
            // + 0.05 r and y from c.y + 0.2 r to c.y + 0.8 r. That way it touches the stem drawn
            // at x = c.x.
            drawOval(Color(0xFF2A2B2E), c + Offset(-r * 0.75f, r * 0.2f), Size(r * 0.8f, r * 0.6f))
            drawLine(Color(0xFF2A2B2E), c + Offset(0f, r * 0.45f), c + Offset(0f, -r * 0.9f),
                strokeWidth = r * 0.16f)
            drawLine(Color(0xFF2A2B2E), c + Offset(0f, -r * 0.9f), c + Offset(r * 0.6f, -r * 0.5f),
                strokeWidth = r * 0.16f)
        }
        "place" -> { // ein Pin — ein Ort, an den du wieder willst
            // As with the heart, two mirrored cubic curves run between the point 1.3 r below c and
            // the top 1.1 r above c. The White dot drawn afterwards sits 0.35 r above c, inside
            // the pin's head.
            val pin = Path().apply {
                moveTo(c.x, c.y + r * 1.3f)
                cubicTo(c.x - r * 1.2f, c.y, c.x - r * 0.9f, c.y - r * 1.1f, c.x, c.y - r * 1.1f)
                cubicTo(c.x + r * 0.9f, c.y - r * 1.1f, c.x + r * 1.2f, c.y, c.x, c.y + r * 1.3f)
                close()
            }
            drawPath(pin, Color.White.copy(alpha = 0.85f), style = Stroke(width = r * 0.5f))
            drawPath(pin, Color(0xFFB0503C))
            drawCircle(Color.White, r * 0.35f, c - Offset(0f, r * 0.35f))
        }
        "worry" -> { // eine dunkle Kugel — eine Sorge, die du abwerfen willst
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.3f, c)
            drawCircle(Color(0xFF5B6770), r, c)
        }
        "lucky" -> { // vier Klee, ein Stiel — ein Glücksmoment
            drawCircle(Color.White.copy(alpha = 0.85f), r * 1.35f, c)
            for (d in listOf(Offset(-1f, -1f), Offset(1f, -1f), Offset(-1f, 1f), Offset(1f, 1f))) {
                // Each leaf center is c plus a diagonal unit offset times 0.38 r, which puts it
                // about 0.54 r from c. Leaves of radius 0.45 r therefore overlap into a single
                // clover shape.
                drawCircle(Color(0xFF5E7A4F), r * 0.45f, c + d * (r * 0.38f))
            }
            drawLine(Color(0xFF3F5434), c, c + Offset(r * 0.5f, r * 1.0f), strokeWidth = r * 0.16f)
        }
        "greeting" -> { // ein Brief — eine Nachricht, auf die du eine Antwort willst
            drawRect(Color.White.copy(alpha = 0.85f), c - Offset(r * 1.35f, r * 1.0f), Size(r * 2.7f, r * 2f))
            drawRect(Color(0xFFD9CBB0), c - Offset(r * 1.1f, r * 0.75f), Size(r * 2.2f, r * 1.5f))
            // The flap is an open path that is only stroked. It forms a V from the top corners of
            // the inner rectangle down to a point 0.1 r below c.
            val flap = Path().apply {
                moveTo(c.x - r * 1.1f, c.y - r * 0.75f)
                lineTo(c.x, c.y + r * 0.1f)
                lineTo(c.x + r * 1.1f, c.y - r * 0.75f)
            }
            drawPath(flap, Color(0xFF8C6A48), style = Stroke(width = r * 0.18f))
        }
        else -> { // "wish" und Unbekanntes: ein vierzackiger Stern
            // The eight vertices alternate between tips 1.4 r out along the axes and inner corners
            // at (±0.4 r, ±0.4 r).
            val crown = Path().apply {
                moveTo(c.x, c.y - r * 1.4f)
                lineTo(c.x + r * 0.4f, c.y - r * 0.4f)
                lineTo(c.x + r * 1.4f, c.y)
                lineTo(c.x + r * 0.4f, c.y + r * 0.4f)
                lineTo(c.x, c.y + r * 1.4f)
                lineTo(c.x - r * 0.4f, c.y + r * 0.4f)
                lineTo(c.x - r * 1.4f, c.y)
                lineTo(c.x - r * 0.4f, c.y - r * 0.4f)
                close()
            }
            // With its 0.6 r stroke, the White outline reaches 1.7 r from c at the tips, which is
            // the farthest any mark extends.
            drawPath(crown, Color.White.copy(alpha = 0.85f), style = Stroke(width = r * 0.6f))
            drawPath(crown, Color(0xFF8C7BB0))
        }
    }
}

/** Kleines Symbol der Last-Art, mittig im verfügbaren Platz. */
@Composable
fun BurdenMark(type: String, modifier: Modifier = Modifier.size(12.dp)) {
    // The radius is a third of the shorter side. At the default 12 dp size this gives r ≈ 3.96 dp,
    // so a 1.35 r halo stays within the 6 dp half-size. The mark stays centered even in a modifier
    // that is not square.
    Canvas(modifier) { drawBurdenMark(type, Offset(size.width / 2, size.height / 2), size.minDimension * 0.33f) }
}

/**
 * Maps a type key to its display-name string resource, which is used for chips, badge click labels
 * and the dialog. Any key without its own branch, including "wish", resolves to the wish name.
 */
fun burdenName(type: String): Int = when (type) {
    "question" -> R.string.burden_question
    "memory" -> R.string.burden_memory
    "gratitude" -> R.string.burden_gratitude
    "love" -> R.string.burden_love
    "secret" -> R.string.burden_secret
    "promise" -> R.string.burden_promise
    "goal" -> R.string.burden_goal
    "task" -> R.string.burden_task
    "vacation" -> R.string.burden_vacation
    "dream" -> R.string.burden_dream
    "song" -> R.string.burden_song
    "idea" -> R.string.burden_idea
    "place" -> R.string.burden_place
    "lucky" -> R.string.burden_lucky
    "worry" -> R.string.burden_worry
    "greeting" -> R.string.burden_greeting
    else -> R.string.burden_wish
}
/**
 * Uses the same key set and fallback as burdenName, but returns the explanatory hint shown in the
 * read-only dialog view and under the type chooser.
 */
fun burdenHint(type: String): Int = when (type) {
    "question" -> R.string.burden_hint_question
    "memory" -> R.string.burden_hint_memory
    "gratitude" -> R.string.burden_hint_gratitude
    "love" -> R.string.burden_hint_love
    "secret" -> R.string.burden_hint_secret
    "promise" -> R.string.burden_hint_promise
    "goal" -> R.string.burden_hint_goal
    "task" -> R.string.burden_hint_task
    "vacation" -> R.string.burden_hint_vacation
    "dream" -> R.string.burden_hint_dream
    "song" -> R.string.burden_hint_song
    "idea" -> R.string.burden_hint_idea
    "place" -> R.string.burden_hint_place
    "lucky" -> R.string.burden_hint_lucky
    "worry" -> R.string.burden_hint_worry
    "greeting" -> R.string.burden_hint_greeting
    else -> R.string.burden_hint_wish
}

/** Das Erlösungs-Verb pro Art — null = diese Art kennt keine Erlösung. */
fun burdenResolve(type: String): Int? = when (type) {
    "question" -> R.string.burden_resolve_question
    "promise" -> R.string.burden_resolve_promise
    "goal" -> R.string.burden_resolve_goal
    "idea" -> R.string.burden_resolve_idea
    "task" -> R.string.burden_resolve_task
    "wish" -> R.string.burden_resolve_wish
    "lucky" -> R.string.burden_resolve_lucky
    "worry" -> R.string.burden_drop
    else -> null
}

// -- Medien-Plaketten am Stein ----------------------------------------------

/** Rundes Abzeichen: Schatten, dunkler Rand, heller Grund. */
fun DrawScope.drawPlaque(c: Offset, r: Float) {
    // The shadow disc is 6% larger and shifted 0.08 r right and 0.12 r down, so it peeks out at
    // the lower right. The dark rim is the 0.14 r band left between radius r and the light disc at
    // 0.86 r, which is 2.8 px when r = 20 px. Each circle paints over the one before it, so this
    // order matters.
    drawCircle(Color.Black.copy(alpha = 0.18f), r * 1.06f, c + Offset(r * 0.08f, r * 0.12f))
    drawCircle(Color(0xFF2A2B2E).copy(alpha = 0.85f), r, c)
    drawCircle(Color(0xFFF6F4EF), r * 0.86f, c)
}

/** Symbol auf dem Abzeichen — Medienart oder Last-Art. */
fun DrawScope.drawContentPlaque(kind: String, c: Offset, r: Float) {
    // Only "photo" and "voice" select a media symbol; every other string, including an unknown
    // one, goes to drawBurdenMark. The inner symbols are scaled to 0.36 r or 0.4 r so that they
    // sit within the 0.86 r light disc.
    drawPlaque(c, r)
    when (kind) {
        "photo" -> drawPhotoMark(c, r * 0.36f)
        "voice" -> drawSpeakerMark(c, r * 0.4f)
        else -> drawBurdenMark(kind, c, r * 0.4f)
    }
}

/**
 * Medien-Plaketten am Stein — Last-Art, Foto und Stimme. Tippen ruft den
 * jeweiligen Callback. Die Höhe folgt der Squash-Verformung des Körpers.
 */
@Composable
fun StonePlaques(
    stone: Stone,
    squash: Float,
    onBurden: () -> Unit,
    onPhoto: () -> Unit,
    onVoice: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints supplies maxWidth and maxHeight, so every badge position is derived from
    // the space the stone occupies rather than from fixed offsets.
    BoxWithConstraints(modifier) {
        // half is the stone's half-extent: the smaller of 42% of the width and 62% of the height.
        // For example, a 300 × 200 dp box gives min(126, 124) = 124 dp. Only the vertical
        // placement uses squashedHalf, which scales half by squash so the badges move with the
        // deformed body.
        val half = minOf(maxWidth * 0.42f, maxHeight * 0.62f)
        val squashedHalf = half * squash
        val size = 30.dp

        // Eine Medien-Plakette: poppt beim Erscheinen auf, außer bei
        // systemweit abgeschalteten Animationen.
        @Composable
        fun Plaque(
            key: String, x: Dp, y: Dp, label: String,
            onClick: () -> Unit, content: @Composable () -> Unit,
        ) {
            val calm = rememberCalmMotion()
            // remember(key) creates a fresh Animatable whenever the key changes, so a new burden,
            // photo or recording pops again, while an unchanged badge keeps its scale of 1 across
            // recompositions. In calm mode the Animatable starts at 1 and is never animated.
            val pop = remember(key) { Animatable(if (calm) 1f else 0f) }
            // The effect is keyed the same way, so it restarts exactly when the Animatable is
            // replaced. A damping ratio of 0.45 lets the spring overshoot past 1 before it
            // settles.
            LaunchedEffect(key) {
                if (!calm) pop.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 380f))
            }
            // offset subtracts half of the 30 dp size, so (x, y) names the badge center rather
            // than its corner. The pop scale is applied in graphicsLayer around the layer's center
            // and does not change the layout size.
            Box(
                Modifier
                    .offset(x = x - size / 2, y = y - size / 2)
                    .size(size)
                    .graphicsLayer {
                        scaleX = pop.value
                        scaleY = pop.value
                    }
                    .clip(CircleShape)
                    .clickable(onClickLabel = label, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) { content() }
        }

        // With the 300 × 200 dp example and squash 1, flankY = 100 + 124 × 0.62 ≈ 176.9 dp,
        // rightX = 150 + 99.2 = 249.2 dp and leftX = 150 − 99.2 = 50.8 dp. The burden badge
        // therefore sits right of center, and photo and voice sit left of it, all on the lower
        // flank.
        val flankY = maxHeight / 2 + squashedHalf * 0.62f
        val rightX = maxWidth / 2 + half * 0.80f
        val leftX = maxWidth / 2 - half * 0.80f
        // The key joins the type and since, so replacing the burden or changing its type produces
        // a new key and a fresh pop. The click label is the type's display name.
        stone.burden?.let { burden ->
            Plaque(
                key = "b-${burden.type}${burden.since}",
                x = rightX, y = flankY, label = stringResource(burdenName(burden.type)),
                onClick = onBurden,
            ) { BurdenMark(burden.type, Modifier.size(16.dp)) }
        }
        stone.photo?.let {
            // rememberPhoto is called with the photo value. When it yields null, the badge falls
            // back to the drawn photo mark; otherwise the bitmap is cropped into the circle.
            val bitmap = rememberPhoto(it)
            Plaque(
                key = "p-$it",
                x = leftX, y = flankY, label = stringResource(R.string.photo_label),
                onClick = onPhoto,
            ) {
                if (bitmap != null)
                    Image(bitmap, null, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
                else
                    Canvas(Modifier.size(16.dp)) { drawPhotoMark(center, 16.dp.toPx() * 0.36f) }
            }
        }
        // When a photo is present, vx shifts right by 0.95 × 30 = 28.5 dp, so the two 30 dp
        // circles overlap by 1.5 dp. The voice badge also sits 6 dp lower than flankY.
        stone.voice?.let {
            // Liegt schon eine Foto-Plakette an derselben Stelle, rückt die
            // Stimm-Plakette daneben.
            val vx = if (stone.photo != null) leftX + size * 0.95f else leftX
            Plaque(
                key = "v-$it",
                x = vx, y = flankY + 6.dp, label = stringResource(R.string.voice_label),
                onClick = onVoice,
            ) { SpeakerMark() }
        }
    }
}

// -- Sektion Last ------------------------------------------------------------

fun carriesWhat(type: String): Int = when (type) {
    "question" -> R.string.carries_question
    "memory" -> R.string.carries_memory
    "gratitude" -> R.string.carries_gratitude
    "love" -> R.string.carries_love
    "secret" -> R.string.carries_secret
    "promise" -> R.string.carries_promise
    "goal" -> R.string.carries_goal
    "task" -> R.string.carries_task
    "vacation" -> R.string.carries_vacation
    "dream" -> R.string.carries_dream
    "song" -> R.string.carries_song
    "idea" -> R.string.carries_idea
    "place" -> R.string.carries_place
    "lucky" -> R.string.carries_lucky
    "worry" -> R.string.carries_worry
    "greeting" -> R.string.carries_greeting
    else -> R.string.carries_wish
}

/** Karte mit Last, Foto und Stimme eines Steins; ohne jeden Inhalt bleibt
 *  nur der Knopf zum Öffnen. */
@Composable
fun CarriesCard(
    stone: Stone,
    onOpen: () -> Unit,
    onResolve: () -> Unit,
    onPhoto: () -> Unit,
    onVoice: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val burden = stone.burden
    // This early return happens before any state is remembered, so the expanded flag exists only
    // for stones that carry something.
    if (burden == null && stone.photo == null && stone.voice == null) {
        TextButton(onClick = onOpen, modifier = modifier) {
            Text(stringResource(R.string.action_open))
        }
        return
    }
    // rememberSaveable keyed on stone.id keeps the expanded state across configuration changes and
    // resets it to collapsed when the card shows a different stone.
    var expanded by rememberSaveable(stone.id) { mutableStateOf(false) }
    Card(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            burden?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BurdenMark(it.type, Modifier.size(16.dp))
                    // carries_list is formatted with the per-type phrase from carriesWhat. The two
                    // leading spaces are the only gap between the mark and the text.
                    Text("  " + stringResource(R.string.carries_list, stringResource(carriesWhat(it.type))),
                        style = MaterialTheme.typography.titleSmall)
                }
                // Hidden types skip the three-line clamp entirely, so their text is neither
                // truncated nor expandable here.
                if (BurdenGroups.hidden(it.type)) {
                    // Versteckte Arten zeigen ihren Text erst auf Tippen.
                    SecretText(it.text, it.type, MaterialTheme.typography.bodyLarge)
                } else {
                    Text(
                        it.text,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
                        // Drei Zeilen, aufklappbar per Tipp.
                        maxLines = if (expanded) Int.MAX_VALUE else 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Fälligkeit nur bei Vormerkung.
                it.remindAt?.let { at ->
                    Text(
                        stringResource(R.string.burden_card_remind,
                            DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM, DateFormat.SHORT,
                            ).format(Date(at))),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // rememberPhoto receives the possibly null stone.photo; a null result hides both
                // the thumbnail and the spacer after it.
                val bitmap = rememberPhoto(stone.photo)
                if (bitmap != null) {
                    Image(bitmap, stringResource(R.string.photo_label),
                        Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onPhoto),
                        contentScale = ContentScale.Crop)
                    Spacer(Modifier.size(8.dp))
                }
                if (stone.voice != null) {
                    TextButton(onClick = onVoice) {
                        SpeakerMark()
                        Text("  " + stringResource(R.string.voice_play))
                    }
                }
                // The weighted Spacer absorbs all remaining width, which pushes Open and the
                // resolve action to the right edge of the row.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onOpen) { Text(stringResource(R.string.action_open)) }
                // Erlösen nur bei Arten, die eine Erlösung kennen.
                if (burden != null) {
                    // The button's label is the type's own resolve verb; for "worry" that is the
                    // drop string.
                    burdenResolve(burden.type)?.let {
                        TextButton(onClick = onResolve) { Text(stringResource(it)) }
                    }
                }
            }
        }
    }
}

/**
 * Renders nothing for a stone without a burden. Otherwise it shows the mark at BurdenMark's
 * default 12 dp size, with zero vertical padding on the button.
 */
@Composable
fun BurdenChip(burden: Burden?, onClick: () -> Unit) {
    if (burden == null) return
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
        BurdenMark(burden.type)
        Text(
            "  " + stringResource(burdenName(burden.type)),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The dialog has two modes driven by editing: a read-only view of the existing burden, and an
 * editor for type, text and an optional reminder. A stone without a burden opens straight into the
 * editor with "worry" preselected. Confirming the editor only calls onGive(type, text, remindAt)
 * and does not dismiss the dialog itself.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BurdenDialog(stone: Stone, onDismiss: () -> Unit, onGive: (String, String, Long?) -> Unit, onResolve: () -> Unit, onRemove: () -> Unit,
                 onPhoto: (() -> Unit)? = null, onVoice: (() -> Unit)? = null, onReport: (() -> Unit)? = null) {
    val context = LocalContext.current
    val burden = stone.burden
    // All draft fields are saveable and keyed on stone.id. They survive configuration changes, are
    // seeded from the current burden only when first created for that id, and start over when the
    // dialog is shown for another stone.
    var editing by rememberSaveable(stone.id) { mutableStateOf(burden == null) }
    var type by rememberSaveable(stone.id) { mutableStateOf(burden?.type ?: "worry") }
    var text by rememberSaveable(stone.id) { mutableStateOf(burden?.text ?: "") }
    // Optionale Vormerkung per System-Datums- und Zeitauswahl, nur bei Aufgaben.
    var remindAt by rememberSaveable(stone.id) { mutableStateOf(burden?.remindAt) }
    // The formatter uses the default locale with a medium date and short time, and is applied to
    // epoch milliseconds wrapped in Date. It is recreated on every recomposition.
    val fmt = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM, DateFormat.SHORT,
    )

    // Chains two system pickers: the date dialog's callback opens the time dialog, and only the
    // time callback writes remindAt. Cancelling either picker therefore leaves the previous value
    // in place.
    fun pickTime() {
        val cal = Calendar.getInstance()
        // The pickers start at the current reminder if one is set, otherwise one hour from now.
        // The same Calendar instance is reused and overwritten once the user confirms.
        remindAt?.let { cal.timeInMillis = it } ?: cal.add(Calendar.HOUR_OF_DAY, 1)
        // Calendar months are 0-based, matching the month that DatePickerDialog reports. For
        // example, if it is 14:20 and the user picks today at 14:00, takeIf yields null, so an
        // existing reminder is cleared rather than kept.
        DatePickerDialog(context, { _, y, m, d ->
            TimePickerDialog(context, { _, hh, mm ->
                cal.set(y, m, d, hh, mm, 0)
                // Zeiten in der Vergangenheit werden verworfen.
                remindAt = cal.timeInMillis.takeIf { it > System.currentTimeMillis() }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            android.text.format.DateFormat.is24HourFormat(context)).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)).apply {
            // Nur heute oder später wählbar.
            datePicker.minDate = System.currentTimeMillis() - 1_000
        }.show()
    }

    // The confirm and dismiss slots both switch on editing. In the editor, confirm is disabled
    // while the text is empty or whitespace only, and its label depends on whether a burden
    // already exists.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (editing) TextButton(
                enabled = text.isNotBlank(),
                onClick = { onGive(type, text, remindAt) },
            ) { Text(stringResource(if (burden == null) R.string.burden_place else R.string.burden_save)) }
            // Like the card, view mode offers no resolve for a type that has none.
            else if (burdenResolve(burden?.type ?: type) != null) TextButton(onClick = onResolve) {
                Text(stringResource(R.string.burden_resolve))
            }
        },
        dismissButton = {
            if (editing) {
                // In the editor, remove appears only for an existing burden. The second button
                // either closes the dialog (for a new burden) or returns to view mode without
                // saving, leaving the draft exactly as typed.
                Row {
                    if (burden != null) TextButton(onClick = onRemove) { Text(stringResource(R.string.burden_remove)) }
                    TextButton(onClick = {
                        if (burden == null) onDismiss() else editing = false
                    }) { Text(stringResource(if (burden == null) R.string.settings_cancel else R.string.burden_keep)) }
                }
            } else Row {
                // In view mode, remove calls onRemove directly without asking for confirmation,
                // and "later" only dismisses.
                TextButton(onClick = onRemove) { Text(stringResource(R.string.burden_remove)) }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_later)) }
            }
        },
        title = { Text(stringResource(R.string.burden_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The view branch needs both !editing and a burden. If the burden is gone while
                // editing is false, the editor branch is shown instead.
                if (!editing && burden != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BurdenMark(burden.type, Modifier.size(14.dp))
                        Text("  " + stringResource(burdenName(burden.type)), style = MaterialTheme.typography.titleSmall)
                    }
                    // The text is wrapped in „ and “ before it reaches SecretText, so hidden types
                    // also reveal it in quotes.
                    SecretText("„" + burden.text + "“", burden.type, MaterialTheme.typography.bodyLarge)
                    burden.remindAt?.let {
                        Text(stringResource(R.string.burden_remind_at, fmt.format(Date(it))),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // This hint belongs to the saved type; in the editor branch below, the hint
                    // follows the currently selected chip instead.
                    FootnotedText(stringResource(burdenHint(burden.type)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Die Arten, nach Gruppen zur Auswahl.
                    BurdenGroups.members.forEach { (group, members) ->
                        Text(stringResource(burdenGroupName(group)),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary)
                        // FlowRow wraps the chips onto new lines when a group does not fit.
                        // Tapping a chip changes only the draft type, so one chip across all
                        // groups is selected whenever type is a listed member.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            members.forEach { t ->
                                FilterChip(selected = type == t, onClick = { type = t },
                                    leadingIcon = { BurdenMark(t, Modifier.size(10.dp)) },
                                    label = { Text(stringResource(burdenName(t))) })
                            }
                        }
                    }
                    // Input beyond 200 characters is cut off, so a longer paste keeps only its
                    // first 200. The supporting text shows the current length against that limit.
                    OutlinedTextField(value = text, onValueChange = { text = it.take(Burden.MAX_TEXT) },
                        modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.burden_your_hint)) },
                        minLines = 2, maxLines = 4,
                        supportingText = { Text("${text.length}/${Burden.MAX_TEXT}") })
                    // The reminder picker is offered only while the draft type is "task";
                    // selecting another type does not clear remindAt.
                    if (type == "task") {
                        TextButton(onClick = ::pickTime) {
                            Text(remindAt?.let { stringResource(R.string.burden_remind_set, fmt.format(Date(it))) }
                                ?: stringResource(R.string.burden_remind_optional))
                        }
                        // Ohne Erlaubnis für exakte Alarme (ab API 31) ist die
                        // Erinnerung ungenau — das wird hier gesagt.
                        if (remindAt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The service lookup may return null, in which case the note is
                            // skipped. The permission is checked during composition, so the note
                            // reflects its state as of the last recomposition.
                            val alarmManager = context.getSystemService(AlarmManager::class.java)
                            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                                Text(stringResource(R.string.burden_remind_inexact),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                    FootnotedText(stringResource(burdenHint(type)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Einstiege zu Foto, Stimme und Meldung.
                if (onPhoto != null) TextButton(onClick = onPhoto) {
                    // Each entry appears only when its callback is supplied. The label switches
                    // between show or play and add, depending on whether the stone already has
                    // that media.
                    Text(stringResource(if (stone.photo != null) R.string.photo_show else R.string.photo_add))
                }
                if (onVoice != null) TextButton(onClick = onVoice) {
                    Text(stringResource(if (stone.voice != null) R.string.voice_play else R.string.voice_add))
                }
                if (onReport != null) TextButton(onClick = onReport) { Text(stringResource(R.string.report_title)) }
                // This footer is shown in both modes, below the optional entries.
                Text(stringResource(R.string.burden_private),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp))
            }
        },
    )
}

/** true, wenn Animationen systemweit abgeschaltet sind. */
@Composable
fun rememberCalmMotion(): Boolean {
    val context = LocalContext.current
    // remember without keys reads the global setting once, on first composition; later changes to
    // it are not picked up while this call stays composed. A missing setting defaults to 1
    // (animations on), and only an exact 0 counts as calm.
    return remember {
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f
    }
}

/** Die Last-Gruppen — Überschriften in der Auswahl. */
fun burdenGroupName(g: BurdenGroup): Int = when (g) {
    // The when has no else branch, so it must stay exhaustive: adding a BurdenGroup value breaks
    // compilation until that value gets a heading here.
    BurdenGroup.HEAD -> R.string.burden_group_head
    BurdenGroup.HEART -> R.string.burden_group_heart
    BurdenGroup.LUCK -> R.string.burden_group_luck
}

/** Text versteckter Arten bleibt verhüllt, bis man darauf tippt; erneutes
 *  Tippen verhüllt ihn wieder. Andere Arten zeigen den Text direkt. */
@Composable
fun SecretText(text: String, type: String, style: TextStyle, modifier: Modifier = Modifier) {
    // Types that are not hidden get the caller's modifier unchanged and are not clickable.
    if (!BurdenGroups.hidden(type)) {
        Text(text, style = style, modifier = modifier); return
    }
    // shown uses plain remember, so the text is hidden again after a configuration change or when
    // it leaves composition. While hidden, a fixed placeholder string appears in the muted color,
    // and fillMaxWidth widens the tap target to the full row.
    var shown by remember { mutableStateOf(false) }
    Text(
        if (shown) text else stringResource(R.string.burden_secret_hidden),
        style = style,
        color = if (shown) Color.Unspecified else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier.fillMaxWidth().clickable { shown = !shown },
    )
}
