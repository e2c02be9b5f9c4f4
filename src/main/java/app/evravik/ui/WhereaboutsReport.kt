package app.evravik.ui

import android.content.Context
import app.evravik.data.local.StoneRepository
import app.evravik.data.location.Whereabouts
import kotlinx.coroutines.delay

/** Report position right away, then every 15 min. */
suspend fun reportWhereabouts(context: Context, repo: StoneRepository) {
    // Only this first report passes true; later ones use the default.
    Whereabouts.report(context, repo, true)
    while (true) {
        // 900_000 ms is 15 minutes; only cancellation ends the loop.
        delay(900_000L)
        Whereabouts.report(context, repo)
    }
}
