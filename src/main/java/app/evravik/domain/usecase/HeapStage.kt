/*
 * Heap stages ordered by the count each starts at, from none up to big.
 */
package app.evravik.domain.usecase

/** Stages of the heap, each starting at the count [from]. */
enum class HeapStage(val from: Int) {
    NONE(0),
    LITTLE(2),
    SMALL(3),
    BIG(5),
}

/** The stage a heap of [count] stones has reached: the last one whose start it has passed. */
fun heapStage(count: Int): HeapStage = HeapStage.entries.last { count >= it.from }
