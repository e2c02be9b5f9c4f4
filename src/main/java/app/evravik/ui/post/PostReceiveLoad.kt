/*
 * Suspends until the given state's load call returns; adds nothing else.
 */
package app.evravik.ui.post

internal suspend fun postReceiveLoad(state: PostReceiveState) {
    state.load()
}
