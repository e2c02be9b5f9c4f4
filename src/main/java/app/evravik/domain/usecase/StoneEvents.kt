/*
 * Defines each stone event name as a string constant and gathers all eight in one list, in
 * declaration order.
 */
package app.evravik.domain.usecase

/** Names of the events a stone can have. */
object StoneEvents {
    const val WATERED = "watered"
    const val COVERED = "covered"
    const val BRUSHED = "brushed"
    const val CHECKUP = "checkup"
    const val STARE_WON = "stare_won"
    const val STARE_LOST = "stare_lost"
    const val STICK = "stick"
    const val HIDE = "hide"

    /**
     * A new constant stays out of this list unless it is added here too.
     */
    val all = listOf(WATERED, COVERED, BRUSHED, CHECKUP, STARE_WON, STARE_LOST, STICK, HIDE)
}
