package app.evravik.ui.gift

import app.evravik.data.remote.Api

/** A pending claim: the code, who sent it, and how to redeem it. */
class PostClaim(
    val code: String,
    val sender: String?,
    val claim: suspend (String) -> Api.StoneDto,
)
