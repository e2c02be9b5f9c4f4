/*
 * File-private suspend wrapper that returns the result of GiftFlowState.resend.
 */
package app.evravik.ui.gift

private suspend fun resend(state: GiftFlowState) = state.resend()
