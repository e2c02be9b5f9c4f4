/*
 * Holds one shelf entry as a serializable value whose type is a plain string matched against the
 * companion codes. BurdenGroups assigns each code to a group, so a new code belongs in types and
 * in a group there.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

/** Запись на полке. 17 типов. */
@Serializable
data class Burden(
    val type: String,
    val text: String,
    val since: Long,                // ms — когда попало на полку
    val remindAt: Long? = null,     // ms — когда напомнить
    val snoozed: Boolean = false,   // отложено
    val origin: String? = null,
) {
    companion object {
        // head
        const val IDEA = "idea"
        const val TASK = "task"
        const val GOAL = "goal"
        const val QUESTION = "question"
        const val WORRY = "worry"

        // heart
        const val MEMORY = "memory"
        const val VACATION = "vacation"
        const val GRATITUDE = "gratitude"
        const val LOVE = "love"
        const val GREETING = "greeting"

        // luck
        const val WISH = "wish"
        const val LUCKY = "lucky"
        const val PLACE = "place"
        const val SONG = "song"
        const val DREAM = "dream"
        const val SECRET = "secret"
        const val PROMISE = "promise"

        /**
         * Lists all 17 codes once, in an order different from the grouped declarations above,
         * starting with WORRY.
         */
        val types = listOf(
            WORRY, IDEA, TASK, MEMORY,
            WISH, GOAL, QUESTION, VACATION, GRATITUDE, LOVE, GREETING, LUCKY, PLACE, SONG,
            DREAM, SECRET, PROMISE,
        )

        const val MAX_TEXT = 200
    }
}
