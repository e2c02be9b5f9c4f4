/*
 * Maps each entry type code to one of three groups and marks only the secret type as hidden.
 * Lookups scan the map in insertion order.
 */
package app.evravik.domain.model

/** Состав групп: какие типы записей входят в каждую группу. */
object BurdenGroups {
    /**
     * linkedMapOf keeps the HEAD, HEART, LUCK order, so of returns the first group whose list
     * holds a type.
     */
    val members: Map<BurdenGroup, List<String>> = linkedMapOf(
        BurdenGroup.HEAD to listOf(Burden.IDEA, Burden.TASK, Burden.GOAL, Burden.QUESTION, Burden.WORRY),
        BurdenGroup.HEART to listOf(
            Burden.MEMORY, Burden.VACATION, Burden.GRATITUDE, Burden.LOVE, Burden.GREETING,
        ),
        BurdenGroup.LUCK to listOf(
            Burden.WISH, Burden.LUCKY, Burden.PLACE, Burden.SONG,
            Burden.DREAM, Burden.SECRET, Burden.PROMISE,
        ),
    )

    /** Группа, в которую входит тип; для неизвестного типа бросает NoSuchElementException. */
    fun of(type: String): BurdenGroup =
        members.entries.first { type in it.value }.key

    /** Скрытым считается только тип «секрет». */
    fun hidden(type: String): Boolean = type == Burden.SECRET
}
