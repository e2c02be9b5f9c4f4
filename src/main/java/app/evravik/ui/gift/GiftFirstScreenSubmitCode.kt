/*
 * File-private suspend wrapper that returns the result of GiftFlowState.submitCode.
 */
package app.evravik.ui.gift

private suspend fun submitCode(state: GiftFlowState) = state.submitCode()
