package app.evravik.ui.post

/**
 * Start values for composing a post; [replyTo]/[replyName] are set when replying.
 */
data class PostComposeStart(
    val kind: String? = null,
    val eye: String? = null,
    val replyTo: String? = null,
    val replyName: String? = null,
)
