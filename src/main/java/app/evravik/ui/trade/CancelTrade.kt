/*
 * Asks the trade server to withdraw an offered code as a best-effort step.
 */
package app.evravik.ui.trade

import app.evravik.data.nearby.TradeServer

/**
 * Cancel a Trade Code offer, server-side. Swallows failures.
 */
internal suspend fun cancelTrade(server: TradeServer, code: String) {
    runCatching { server.cancel(code) }
}
