/*
 * Suspends until the given state's report call returns; adds nothing else.
 */
package app.evravik.ui.post

internal suspend fun postReceiveReport(state: PostReceiveState) {
    state.report()
}
