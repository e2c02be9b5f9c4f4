package app.evravik

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evravik.data.local.StoneRepository
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startsOnTheFirstScreenTheDataImplies() {
        // The repository outlives a test in the same sandbox: start without a stone.
        StoneRepository.get(ApplicationProvider.getApplicationContext()).reset()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Without a stone, adopting starts at the Stone Republic.
            scenario.onActivity { compose.onNodeWithText(it.getString(R.string.rep_title)).assertExists() }
        }
    }
}
