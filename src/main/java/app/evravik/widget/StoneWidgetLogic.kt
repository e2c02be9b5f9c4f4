package app.evravik.widget

import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.currentStone

/** Which stone a widget shows. */
object StoneWidgetLogic {
    /** The [preferred] stone while it is still here, else the current one; null with no stones. */
    fun pickStone(data: AppData, preferred: String?): Stone? =
        data.stones.firstOrNull { it.id == preferred } ?: data.currentStone()
}
