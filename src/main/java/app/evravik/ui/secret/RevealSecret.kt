/*
 * Animates the scale to 1 over 700 ms, suspending until it finishes.
 */
package app.evravik.ui.secret

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun revealSecret(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1f, animationSpec = tween(700))
}
