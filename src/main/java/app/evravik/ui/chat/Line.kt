package app.evravik.ui.chat

/** Строка «чата»; fromStone — реплика камня. */
data class Line(
    val fromStone: Boolean,
    val text: String,
)
