/*
 * File-private suspend wrapper that returns the result of GiftFlowState.accept.
 */
package app.evravik.ui.gift

private suspend fun accept(state: GiftFlowState) = state.accept()
