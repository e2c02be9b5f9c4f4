/*
 * Shows the dialogs that end a checkout: a paid, pending or failed result, or a cancelled one. The
 * thanks dialog reads two inputs: the phase, which sets the title, the button and whether the
 * dialog can be dismissed, and the product kind, which picks the picture and the paid wording. Two
 * pieces of remembered state work in order. The scale animation plays first, and only when it
 * settles does a counter bump, which is passed to the stone as its reaction, so it hops. The
 * cancelled dialog has no state and always offers only OK.
 */
package app.evravik.ui.shop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.Thanks
import app.evravik.domain.usecase.ThanksKind
import app.evravik.domain.usecase.ThanksPhase
import app.evravik.domain.usecase.thanksKind
import app.evravik.ui.stone.GiftBox
import app.evravik.ui.stone.LiveStone
import kotlinx.coroutines.delay

/** Localized wear name for a stone's worn crystal eye slug (null/unknown -> the default three). */
@Composable fun eyeName(wornEye: String?): String = stringResource(
  when (wornEye) {
    "sleepy" -> R.string.eye_sleepy
    "wobbly" -> R.string.eye_wobbly
    "founder" -> R.string.eye_founder
    else -> R.string.eye_three
  },
)

/**
 * What a finished checkout means, driven by [thanksKind]:
 * - [ThanksKind.EXTRA_STONE] shows the delivered stone, or hands off to [onPickStone] when one is given.
 * - [ThanksKind.UNLOCK] and [ThanksKind.EYES] show the stone with a line naming its eye.
 * - [ThanksKind.GIFT], [ThanksKind.POST_BAG] and [ThanksKind.POST] show a gift box in place of the stone.
 * - [ThanksKind.OTHER] gets a quiet line.
 * - [ThanksPhase.LATER] / [ThanksPhase.FAILED] show a calm note; [ThanksPhase.CONFIRMING] shows a spinner
 *   and can't be dismissed.
 */
@Composable
fun CheckoutThanksDialog(thanks: Thanks, stone: Stone?, onDismiss: () -> Unit, onPickStone: (() -> Unit)? = null) {
  // The kind is worked out for every phase, but it only shapes the dialog through the parcel and
  // pick choices and the PAID wording; the other phases take their text from the phase alone.
  val kind = thanksKind(thanks.note?.product)
  // Used as the effect key, so the pop and hop sequence restarts whenever the phase moves
  // into or out of PAID; for any other phase the effect runs but does nothing.
  val paid = thanks.phase == ThanksPhase.PAID
  // Bumped once the paid bounce settles; handed to the stone view.
  val joy = remember { mutableIntStateOf(0) }
  // A small squash-and-stretch pop: starts a touch small when paid and springs to full size.
  val bounce = remember { Animatable(if (paid) 0.85f else 1f) }
  // Only ring in / bounce when the payment confirmed.
  LaunchedEffect(paid) {
    if (paid) {
      // A dialog that was confirming is at full size already: the pop starts small again.
      bounce.snapTo(0.85f)
      // animateTo suspends until the spring settles, so the steps below wait for the pop to finish
      // instead of racing it.
      bounce.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow))
      // Leaves a 250 ms pause after the pop, so the hop lands just after the stone
      // reaches full size.
      delay(250)
      // Changing the key from 0 to 1 is what the stone view receives as a new reaction; if the
      // dialog leaves composition during the pop or the pause, the effect is cancelled and no bump
      // happens.
      joy.intValue = joy.intValue + 1
    }
  }
  // A paid extra stone hands off to the pick sheet when one is offered.
  val pickInstead = paid && kind == ThanksKind.EXTRA_STONE && onPickStone != null
  // Gift and post orders show a gift box in place of the stone.
  val parcel = kind == ThanksKind.GIFT || kind == ThanksKind.POST_BAG || kind == ThanksKind.POST
  AlertDialog(
    // No dismiss while the payment is still confirming.
    onDismissRequest = { if (thanks.phase != ThanksPhase.CONFIRMING) onDismiss() },
    confirmButton = {
      when {
        // CONFIRMING: no button; the progress spinner says it's working.
        thanks.phase == ThanksPhase.CONFIRMING -> {}
        // A paid extra stone lets the keeper pick it right here.
        pickInstead -> TextButton(onClick = {
          onDismiss()
          onPickStone?.invoke()
        }) { Text(stringResource(R.string.thanks_extra_pick_cta)) }
        else -> TextButton(onClick = onDismiss) { Text(stringResource(R.string.thanks_ok)) }
      }
    },
    title = {
      when (thanks.phase) {
        // The when is exhaustive over the phases, so adding a phase forces a title decision here
        // and in the note below.
        ThanksPhase.CONFIRMING -> Unit // no title while the payment confirms; the note + spinner carry the story
        ThanksPhase.PAID -> Text(stringResource(R.string.thanks_title))
        ThanksPhase.LATER -> Text(stringResource(R.string.thanks_later_title))
        ThanksPhase.FAILED -> Text(stringResource(R.string.thanks_failed_title))
      }
    },
    text = {
      Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // The stone, scaled by [bounce]; gift and post orders and the pick hand-off show a gift box instead.
        if (stone != null && !parcel && !pickInstead) {
          // Reading bounce.value here recomposes the view on each animation frame; with a starting
          // value of 0.85 the 150 dp view first draws at 85% size. With no stone and no parcel or
          // pick, neither branch runs and only the note shows.
          LiveStone(stone.seed, stone.wornEye, Modifier.fillMaxWidth().height(150.dp).scale(bounce.value),
            kind = stone.kind, reaction = joy.intValue)
        } else if (parcel || pickInstead) {
          // Shown even when a stone is present, and at a shorter 120 dp height than the stone
          // view.
          GiftBox(Modifier.fillMaxWidth().height(120.dp))
        }
        // Phase-driven wording, except PAID, which is per-kind.
        val note = when (thanks.phase) {
          ThanksPhase.CONFIRMING -> stringResource(R.string.thanks_confirming)
          ThanksPhase.LATER -> stringResource(R.string.thanks_later)
          ThanksPhase.FAILED -> stringResource(R.string.thanks_failed)
          // When the stone is null, the stone-name slots fall back to the ellipsis, so the paid
          // line still formats.
          ThanksPhase.PAID -> when (kind) {
            // Names the stone and the eye it wears.
            ThanksKind.EYES -> stringResource(R.string.thanks_eyes, stone?.name ?: "…", eyeName(stone?.wornEye))
            // Names the stone and the default three-eye look.
            ThanksKind.UNLOCK -> stringResource(R.string.thanks_unlock, stone?.name ?: "…", eyeName("three"))
            // If the pick sheet opens, point the keeper at it; otherwise name the stone.
            ThanksKind.EXTRA_STONE -> if (pickInstead) stringResource(R.string.thanks_extra_pick)
              else stringResource(R.string.thanks_extra, stone?.name ?: "…")
            // Name the gift itself.
            ThanksKind.GIFT -> stringResource(R.string.thanks_gift, thanks.note?.giftName ?: "…")
            // Post orders take no arguments; only the gift line names its item, drawn from the
            // note.
            ThanksKind.POST_BAG -> stringResource(R.string.thanks_post_bag)
            ThanksKind.POST -> stringResource(R.string.thanks_post)
            // An unrecognized product gets a quiet line.
            ThanksKind.OTHER -> stringResource(R.string.thanks_other)
          }
        }
        // A confirming beat shows a spinner above the note.
        if (thanks.phase == ThanksPhase.CONFIRMING) {
          // It sits before the note in the column, so it is drawn above the text with the 12 dp
          // spacing.
          CircularProgressIndicator()
        }
        // The note is shown in every phase, so each state of the dialog always has at least this
        // line.
        Text(note, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
      }
    },
  )
}

/**
 * The "checkout cancelled" beat: nothing was bought, so just a plain note and an OK button.
 */
@Composable
fun CheckoutCancelledDialog(onDismiss: () -> Unit) {
  // There is no title slot, and both tapping outside and pressing OK go through the same
  // onDismiss.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel_ok)) } },
    text = { Text(stringResource(R.string.cancel_thanks)) },
  )
}
