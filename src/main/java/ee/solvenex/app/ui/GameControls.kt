/*
 * Small Compose widgets for a timed measurement game. Two chip selectors offer durations from
 * MeasurementConfig.DURATIONS_SECONDS and eye themes from EyeTheme. Both are stateless: they
 * highlight the value passed in and report taps through select, so the caller must store the
 * choice and pass it back before the highlight moves. Each theme chip shows a drawn swatch from
 * the private ThemePreview. A countdown label and a score-based reaction line complete the file.
 */
package ee.solvenex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ee.solvenex.app.R
import ee.solvenex.app.measurement.MeasurementConfig

/**
 * A chip is highlighted only when its value equals selected, so a selected value missing from
 * DURATIONS_SECONDS leaves every chip unhighlighted.
 */
@Composable
fun DurationSelector(selected: Int, select: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        MeasurementConfig.DURATIONS_SECONDS.forEach { sec ->
            FilterChip(
                selected = sec == selected,
                onClick = { select(sec) },
                label = { Text(stringResource(R.string.duration_seconds, sec)) },
                // 48dp min touch target.
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

/**
 * Chips for picking an eye theme. Each theme is also previewed via a tiny swatch.
 */
@Composable
fun EyeThemeSelector(selected: EyeTheme, select: (EyeTheme) -> Unit) {
    // Label + chips in one Column.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(stringResource(R.string.eye_style), style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per enum constant, in declaration order; the selected theme also gets a
            // bold label, so the choice stays visible beyond the chip's own selected styling.
            EyeTheme.entries.forEach { theme ->
                FilterChip(
                    selected = theme == selected,
                    onClick = { select(theme) },
                    label = {
                        Text(
                            theme.label(),
                            fontSize = 12.sp,
                            fontWeight = if (theme == selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    leadingIcon = { ThemePreview(theme) },
                )
            }
        }
    }
}

/** Tiny swatch previewing each theme's eye shape + iris. */
@Composable
private fun ThemePreview(theme: EyeTheme) {
    Canvas(Modifier.size(width = 28.dp, height = 22.dp)) {
        // Eye shape: robot = rectangle, others = oval.
        val w = size.width
        val h = size.height
        // Both robot rectangles cover the middle 80% of the height, leaving a 10% margin above and
        // below; the second pass draws a 1dp outline in the iris color over the filled sclera.
        if (theme == EyeTheme.ROBOT) {
            drawRect(theme.sclera, topLeft = Offset(0f, h * 0.1f), size = Size(w, h * 0.8f))
            drawRect(theme.iris, topLeft = Offset(0f, h * 0.1f), size = Size(w, h * 0.8f), style = Stroke(width = 1.dp.toPx()))
        } else {
            drawOval(theme.sclera, topLeft = Offset(0f, h * 0.1f), size = Size(w, h * 0.8f))
        }
        // Iris.
        val ir = h * 0.3f
        // The iris radius is 30% of the height, so on the 22dp canvas the radius is 6.6dp and the
        // 13.2dp diameter fits inside the 17.6dp-tall sclera band.
        drawCircle(theme.iris, radius = ir, center = center)
        // Pupil (black).
        when (theme.pupil) {
            PupilShape.ROUND -> drawCircle(Color.Black, radius = ir * 0.55f, center = center)
            // The offset subtracted from center is half of the size (0.15 and 0.85 against 0.3 and
            // 1.7), which centers the slit on the iris.
            PupilShape.SLIT ->
                drawOval(Color.Black, topLeft = center - Offset(ir * 0.15f, ir * 0.85f), size = Size(ir * 0.3f, ir * 1.7f))
            // The square has side ir and starts half a side up and left of center, so it is
            // centered too.
            PupilShape.DIGITAL ->
                drawRect(Color.Black, topLeft = center - Offset(ir * 0.5f, ir * 0.5f), size = Size(ir, ir))
        }
        // Highlight.
        drawCircle(Color.White, radius = ir * 0.16f, center = center - Offset(ir * 0.3f, ir * 0.3f))
    }
}

@Composable
fun CountdownOverlay(countdown: Int, showGo: Boolean = false) {
    // When showGo is true, countdown is ignored entirely.
    val text = if (showGo) stringResource(R.string.go) else countdown.toString()
    Text(
        text = text,
        fontSize = 64.sp,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun ResultReaction(score: Int) {
    // Six-tier reaction by score.
    val msg = when {
        // Branches are checked top-down and the first match wins: 97 gives royalty and 79 gives
        // holding. A score above 100 also gives royalty, because only exactly 100 gets perfect.
        // Any negative score gives shaken.
        score == 100 -> stringResource(R.string.reaction_perfect)
        score >= 95 -> stringResource(R.string.reaction_royalty)
        score >= 80 -> stringResource(R.string.reaction_control)
        score >= 60 -> stringResource(R.string.reaction_holding)
        score >= 30 -> stringResource(R.string.reaction_wobbly)
        else -> stringResource(R.string.reaction_shaken)
    }
    Text(
        msg,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}
