package app.evravik.domain.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertNull
import org.junit.Test

class SavedStoneTest {
    @Test
    fun aStoneSavedBeforeItCarriedAnythingStillLoads() {
        val stone = Json.decodeFromString(Stone.serializer(), """{"id":"s","seed":1,"serial":1,"name":"Rocky","adoptedAt":0}""")
        assertNull(stone.burden ?: stone.photo ?: stone.photoOrigin ?: stone.voice)
    }
}
