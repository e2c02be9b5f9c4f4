/*
 * Copies two signals from launching intents into Compose state and hands each to EvraVikApp with a
 * callback that clears it. The first creation reads the launching intent, and later intents arrive
 * through onNewIntent. The UI clears the calling flag and the checkout pair.
 */
package app.evravik

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import app.evravik.ui.EvraVikApp
import app.evravik.ui.theme.EvraVikTheme

class MainActivity : AppCompatActivity() {
    private val calling = mutableStateOf(false)
    /**
     * `evravik://checkout?o=…&s=…` — orderns id (högst 64 tecken) och om
     * köpet avbröts (`s=cancel`).
     */
    private val checkout = mutableStateOf<Pair<String, Boolean>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A restored instance skips this, so the intent that launched it is not read a second
        // time.
        if (savedInstanceState == null) {
            readCalling(intent)
            readCheckout(intent)
        }
        setContent { EvraVikTheme { EvraVikApp(
            calling.value, { calling.value = false },
            checkout.value, { checkout.value = null },
        ) } }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        readCalling(intent)
        readCheckout(intent)
    }

    private fun readCheckout(intent: android.content.Intent?) {
        val data = intent?.data
        if (data?.scheme == "evravik" && data.host == "checkout") {
            // Without an "o" parameter nothing changes, even with s=cancel. A 70-character id is
            // cut to its first 64 characters.
            data.getQueryParameter("o")?.take(64)?.let {
                // A missing "s", or any value other than "cancel", gives false.
                checkout.value = it to (data.getQueryParameter("s") == "cancel")
            }
        }
    }

    /** Extran `stone_calling` slår på samtalsläget. */
    private fun readCalling(intent: android.content.Intent?) {
        // This only ever sets the flag. Clearing it is left to the callback passed to EvraVikApp.
        if (intent?.getBooleanExtra("stone_calling", false) == true) calling.value = true
    }
}
