/*
 * Returns the first unmet posting requirement for an optional account, checked in order: login,
 * then confirmation, then profile.
 */
package app.evravik.ui.post

import app.evravik.domain.model.Account

/** Maps the signed-in account to the step it still needs before posting. */
internal fun postAuthOf(account: Account?): PostAuth = when {
    account == null || account.needsLogin || account.token == null -> PostAuth.LOGIN
    !account.confirmed -> PostAuth.CONFIRM
    !account.profileComplete -> PostAuth.PROFILE
    else -> PostAuth.READY
}
