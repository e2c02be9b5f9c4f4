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
internal object ComposableSingletonsManualScreenKt {
    /**
     * Each body is built once and kept in this object, so every call to its getter returns the
     * same instance.
     */
    private var lambda_1: @Composable () -> Unit = {
        Pairs(R.array.manual_box, true)
    }

    private var lambda_2: @Composable () -> Unit = {
        Pairs(R.array.manual_start)
    }

    private var lambda_3: @Composable () -> Unit = {
        Pairs(R.array.manual_use)
    }

    private var lambda_4: @Composable () -> Unit = {
        Pairs(R.array.manual_care)
    }

    private var lambda_5: @Composable () -> Unit = {
        Pairs(R.array.manual_play)
    }

    /**
     * The safety chapter uses Warnings instead of a string-array pair list.
     */
    private var lambda_6: @Composable () -> Unit = {
        Warnings()
    }

    /**
     * The trouble chapter uses Trouble instead of a string-array pair list.
     */
    private var lambda_7: @Composable () -> Unit = {
        Trouble()
    }

    private var lambda_8: @Composable () -> Unit = {
        Pairs(R.array.manual_specs, true)
    }

    private var lambda_9: @Composable () -> Unit = {
        Pairs(R.array.manual_end)
    }

    // Scrollable body of the manual, with room left below the last section.
    private var lambda_10: @Composable ColumnScope.() -> Unit = {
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
            Section(R.string.manual_s_box, getLambda_1())
            Section(R.string.manual_s_start, getLambda_2())
            Section(R.string.manual_s_use, getLambda_3())
            Section(R.string.manual_s_care, getLambda_4())
            Section(R.string.manual_s_play, getLambda_5())
            Section(R.string.manual_s_safety, getLambda_6())
            Section(R.string.manual_s_trouble, getLambda_7())
            Section(R.string.manual_s_specs, getLambda_8())
            Section(R.string.manual_s_end, getLambda_9())
        }
    }

    /**
     * The JVM name carries the module suffix, so Java callers must use that name rather than the
     * plain getter name.
     */
    @JvmName(name = "getLambda_1\$app_directRelease")
    fun getLambda_1(): @Composable () -> Unit {
        return lambda_1
    }

    /**
     * Returns the whole scrollable manual body for use inside an outer Column.
     */
    @JvmName(name = "getLambda_10\$app_directRelease")
    fun getLambda_10(): @Composable ColumnScope.() -> Unit {
        return lambda_10
    }

    @JvmName(name = "getLambda_2\$app_directRelease")
    fun getLambda_2(): @Composable () -> Unit {
        return lambda_2
    }

    @JvmName(name = "getLambda_3\$app_directRelease")
    fun getLambda_3(): @Composable () -> Unit {
        return lambda_3
    }

    @JvmName(name = "getLambda_4\$app_directRelease")
    fun getLambda_4(): @Composable () -> Unit {
        return lambda_4
    }

    @JvmName(name = "getLambda_5\$app_directRelease")
    fun getLambda_5(): @Composable () -> Unit {
        return lambda_5
    }

    @JvmName(name = "getLambda_6\$app_directRelease")
    fun getLambda_6(): @Composable () -> Unit {
        return lambda_6
    }

    @JvmName(name = "getLambda_7\$app_directRelease")
    fun getLambda_7(): @Composable () -> Unit {
        return lambda_7
    }

    @JvmName(name = "getLambda_8\$app_directRelease")
    fun getLambda_8(): @Composable () -> Unit {
        return lambda_8
    }

    @JvmName(name = "getLambda_9\$app_directRelease")
    fun getLambda_9(): @Composable () -> Unit {
        return lambda_9
    }
}
