package app.evravik.domain.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.junit.Test

class SavedDataTest {
    @Test
    fun dataSavedBeforeStonePostsStillLoads() {
        val data = Json.decodeFromString(AppData.serializer(), """{"ownerId":"o"}""")
        assertTrue(data.sentPosts.isEmpty() && data.postFreeUsedOn == null && data.postBag == null)
    }
}
