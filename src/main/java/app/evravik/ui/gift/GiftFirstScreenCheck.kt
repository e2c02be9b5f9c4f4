/*
 * File-private suspend wrapper that returns the result of GiftFlowState.check.
 */
package app.evravik.ui.gift

private suspend fun check(state: GiftFlowState) = state.check()
