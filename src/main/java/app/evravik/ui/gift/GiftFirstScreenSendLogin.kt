/*
 * File-private suspend wrapper that returns the result of GiftFlowState.sendLogin.
 */
package app.evravik.ui.gift

private suspend fun sendLogin(state: GiftFlowState) = state.sendLogin()
