package app.evravik.ui.register

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R

/** "Sign in with Google", with the coloured G. */
@Composable
fun GoogleButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick = onClick, modifier = modifier.fillMaxWidth()) {
        // The G keeps its own colours; the text names the button for screen readers.
        Icon(painterResource(R.drawable.ic_google_g), contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Unspecified)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.google_button))
    }
}
