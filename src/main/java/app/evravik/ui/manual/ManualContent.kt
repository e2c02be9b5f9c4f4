package app.evravik.ui.manual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R

/**
 * Content of the user manual screen: an intro text followed by each chapter under its
 * section heading.
 */
internal object ManualContent {
    /**
     * Each body is built once and kept in this object, so every call to its getter returns the
     * same instance.
     */
    private var boxChapter: @Composable () -> Unit = {
        Pairs(R.array.manual_box, true)
    }

    private var startChapter: @Composable () -> Unit = {
        Pairs(R.array.manual_start)
    }

    private var useChapter: @Composable () -> Unit = {
        Pairs(R.array.manual_use)
    }

    private var careChapter: @Composable () -> Unit = {
        Pairs(R.array.manual_care)
    }

    private var playChapter: @Composable () -> Unit = {
        Pairs(R.array.manual_play)
    }

    /**
     * The safety chapter uses Warnings instead of a string-array pair list.
     */
    private var safetyChapter: @Composable () -> Unit = {
        Warnings()
    }

    /**
     * The trouble chapter uses Trouble instead of a string-array pair list.
     */
    private var troubleChapter: @Composable () -> Unit = {
        Trouble()
    }

    private var specsChapter: @Composable () -> Unit = {
        Pairs(R.array.manual_specs, true)
    }

    private var endChapter: @Composable () -> Unit = {
        Pairs(R.array.manual_end)
    }

    // Scrollable body of the manual, with room left below the last section.
    private var manualBody: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.manual_intro),
                style = MaterialTheme.typography.bodyMedium
            )
            // Sections appear in call order and each heading gets its matching body, so moving a
            // line reorders the manual.
            Section(R.string.manual_s_box, getBoxChapter())
            Section(R.string.manual_s_start, getStartChapter())
            Section(R.string.manual_s_use, getUseChapter())
            Section(R.string.manual_s_care, getCareChapter())
            Section(R.string.manual_s_play, getPlayChapter())
            Section(R.string.manual_s_safety, getSafetyChapter())
            Section(R.string.manual_s_trouble, getTroubleChapter())
            Section(R.string.manual_s_specs, getSpecsChapter())
            Section(R.string.manual_s_end, getEndChapter())
        }
    }

    fun getBoxChapter(): @Composable () -> Unit {
        return boxChapter
    }

    /**
     * Returns the whole scrollable manual body for use inside an outer Column.
     */
    fun getManualBody(): @Composable ColumnScope.() -> Unit {
        return manualBody
    }

    fun getStartChapter(): @Composable () -> Unit {
        return startChapter
    }

    fun getUseChapter(): @Composable () -> Unit {
        return useChapter
    }

    fun getCareChapter(): @Composable () -> Unit {
        return careChapter
    }

    fun getPlayChapter(): @Composable () -> Unit {
        return playChapter
    }

    fun getSafetyChapter(): @Composable () -> Unit {
        return safetyChapter
    }

    fun getTroubleChapter(): @Composable () -> Unit {
        return troubleChapter
    }

    fun getSpecsChapter(): @Composable () -> Unit {
        return specsChapter
    }

    fun getEndChapter(): @Composable () -> Unit {
        return endChapter
    }
}
