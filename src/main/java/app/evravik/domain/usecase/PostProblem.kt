package app.evravik.domain.usecase

/** Reasons a post can't be sent. */
enum class PostProblem { KIND, EYE, NAME, SENDER, MESSAGE, LOCK }
