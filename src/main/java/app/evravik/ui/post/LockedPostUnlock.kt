/*
 * Hands the entered input to the state's unlock, suspending until it finishes.
 */
package app.evravik.ui.post

internal suspend fun lockedPostUnlock(state: PostReceiveState, input: String) {
    state.unlock(input)
}
