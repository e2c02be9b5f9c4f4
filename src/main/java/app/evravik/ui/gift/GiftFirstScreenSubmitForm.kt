/*
 * File-private suspend wrapper that returns the result of GiftFlowState.submitForm.
 */
package app.evravik.ui.gift

private suspend fun submitForm(state: GiftFlowState) = state.submitForm()
