/*
 * Shared mutable maps keyed by Long: one holds lists of fallen spots, the other a single spot per
 * key.
 */
package app.evravik.ui.stone

import app.evravik.domain.usecase.Leaves
import java.util.HashMap

/**
 * Las hojas sobre la piedra.
 */
object LeafMemory {
    val ground = HashMap<Long, List<Leaves.Fallen<LeafSpot>>>()
    val onStone = HashMap<Long, LeafSpot>()
}
