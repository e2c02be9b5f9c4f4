package app.evravik.ui.pile

import androidx.compose.ui.geometry.Offset
import app.evravik.ui.stone.StoneShape

class Piece(
    val shape: StoneShape,
    val eye: String?,
    val home: Offset,
    val homeRot: Float,
    val blinkPhase: Float,
    val blinkEvery: Float,
) {
    /**
     * A new piece starts at rest in its home pose, with no velocity or spin.
     */
    var pos: Offset = home
    var vel: Offset = Offset.Zero
    var rot: Float = homeRot
    var rotVel: Float = 0f

    /**
     * from and fromRot also begin at the home pose.
     */
    var from: Offset = home
    var fromRot: Float = homeRot
}
