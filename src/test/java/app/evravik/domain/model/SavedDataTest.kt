package app.evravik.domain.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SavedDataTest {
    /** Data saved before the stones carried, posts were sent and the like still loads (a failed load discards it). */
    @Test
    fun dataSavedBeforeTheNewFieldsStillLoads() {
        val data = Json.decodeFromString(AppData.serializer(),
            """{"ownerId":"o","stones":[{"id":"s","seed":1,"serial":1,"name":"Rocky","adoptedAt":0}]}""")
        val stone = data.stones.single()
        assertEquals("Rocky", stone.name)
        assertNull(stone.burden ?: stone.photo ?: stone.photoOrigin ?: stone.voice ?: stone.secret)
        assertTrue(data.sentPosts.isEmpty() && data.postFreeUsedOn == null && data.postBag == null && !data.master)
    }
}
