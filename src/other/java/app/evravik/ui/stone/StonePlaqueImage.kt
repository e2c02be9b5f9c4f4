/*
 * Draws a circular plaque and then either the given bitmap cropped to a circle or, when there is
 * no bitmap, a small photo mark. Both draw lambdas depend only on the canvas size, so each is
 * created once and then kept through rememberedValue. Separate replace groups wrap the image
 * branch and the mark branch, so switching between them replaces only that branch's slots. The
 * plaque value sets only the image size.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

/**
 * img may be null, which selects the mark branch; plaque is used only to size the image and gives
 * a positive size only when it is greater than 7.
 */
internal class StonePlaqueImage(
  private val img: ImageBitmap?,
  private val plaque: Float
) : Function2<Composer, Int, Unit> {
      override fun invoke(
          composer: Composer,
          changed: Int,
      ) {
        // Skips the whole body when the flags masked by 0x3 equal 2 and the composer allows
        // skipping.
        if (changed and 0x3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                850983325,
                changed,
                -1,
                "app.evravik.ui.stone.StonePlaques.<anonymous>.<anonymous>.<anonymous> (Burden.kt:244)"
            )
        }
        val modifier = Modifier.fillMaxSize()
        composer.startReplaceGroup(227458283)
        // No changed check is made because the lambda reads nothing from this instance, so only an
        // empty slot causes it to be built.
        var onDraw = composer.rememberedValue()
        if (onDraw === Composer.Empty) {
            // Example: on a 120 by 120 canvas the plaque is centred at (60, 60) with a radius of
            // 60.
            onDraw = { drawScope: DrawScope ->
                drawPlaque(drawScope, Offset(drawScope.size.width / 2, drawScope.size.height / 2), drawScope.size.minDimension / 2)
            }
            composer.updateRememberedValue(onDraw)
        }
        composer.endReplaceGroup()
        // Emitted before the image or mark, so those follow it in the same parent.
        @Suppress("UNCHECKED_CAST")
        Canvas(modifier, onDraw as (DrawScope) -> Unit, composer, 54)
        // The branch is chosen on every composition, so replacing a null img with a bitmap swaps
        // the mark for the image.
        if (img != null) {
            composer.startReplaceGroup(227462903)
            // The image side is plaque minus 7 dp; for example, a plaque of 60 gives a 53 dp
            // square that Crop fills and CircleShape then clips to a circle.
            Image(img, null, Modifier.size(Dp(plaque - 7f)).clip(CircleShape), null, ContentScale.Crop, 0f, null, 0, composer, 24624, 232)
            composer.endReplaceGroup()
        } else {
            // Without a photo, a small photo mark is drawn in the plaque's centre
            composer.startReplaceGroup(227469969)
            val markModifier = Modifier.fillMaxSize()
            composer.startReplaceGroup(227470930)
            // This slot sits in its own group inside the else branch, so it never collides with
            // the plaque lambda's slot.
            var onDrawMark = composer.rememberedValue()
            if (onDrawMark === Composer.Empty) {
                // Example: on a 120 by 120 canvas the mark is centred at (60, 60) with a radius of
                // 21.6, which is 0.18 of the smaller side.
                onDrawMark = { drawScope: DrawScope ->
                    drawPhotoMark(drawScope, Offset(drawScope.size.width / 2, drawScope.size.height / 2), drawScope.size.minDimension * 0.18f)
                }
                composer.updateRememberedValue(onDrawMark)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            Canvas(markModifier, onDrawMark as (DrawScope) -> Unit, composer, 54)
            // Closes the else branch group opened before the mark, keeping the composer's group
            // starts and ends balanced.
            composer.endReplaceGroup()
        }
        // Ends the trace section under the same check that began it.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
