/*
 * Renders a stone's chat reply, and replaces a reply that StoneVoice.isSilence flags with a
 * localized silence line in dimmer italics.
 */
package app.evravik.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle

import app.evravik.R
import app.evravik.domain.usecase.StoneVoice

/**
 * Eine Stein-Antwort im Chat. Schweigt der Stein, steht dort ein eigener,
 * etwas leiserer Satz in Kursivschrift
 * (siehe [app.evravik.domain.usecase.StoneVoice]).
 */
@Composable
fun StoneReplyText(text: String, color: Color, modifier: Modifier = Modifier) {
    if (StoneVoice.isSilence(text)) {
        // Alpha is scaled rather than replaced, so an already translucent color becomes
        // proportionally fainter: an alpha of 0.8 becomes 0.52.
        Text(
            text = stringResource(R.string.stone_silence),
            modifier = modifier,
            color = color.copy(alpha = color.alpha * 0.65f),
            fontStyle = FontStyle.Italic
        )
    } else {
        Text(text = text, modifier = modifier, color = color)
    }
}
