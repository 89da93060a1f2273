/*
 * Stateless Compose controls for the game screen: mode and language pickers, an instruction card,
 * a tilt-direction target and a background toggle. Each control draws what it is given and reports
 * clicks to the caller through callbacks. The caller owns the state: after a callback it must pass
 * the new value back in, or the control keeps showing the old one.
 */
package ee.solvenex.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ee.solvenex.app.R
import ee.solvenex.app.game.FollowFeedback
import ee.solvenex.app.game.GameMode
import java.util.Locale

@Composable
fun GameModeSelector(selected: GameMode, select: (GameMode) -> Unit) {
    Column {
        Text(stringResource(R.string.game_mode), style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the declaration order of GameMode.entries. Clicking the chip that is
            // already selected still calls select with that mode. The 48dp minimum height keeps
            // each chip a usable touch target.
            GameMode.entries.forEach { candidate ->
                FilterChip(selected == candidate, { select(candidate) }, { Text(candidate.label()) }, modifier = Modifier.heightIn(min = 48.dp))
            }
        }
    }
}

// The app's languages, each chip named in its own language.
private val LANGUAGE_TAGS = listOf("en", "et")

@Composable
fun LanguageSelector(selected: String, onSelect: (String) -> Unit) {
    Column {
        Text(stringResource(R.string.language), style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected value is compared with the raw tag, so a value such as "en-US" would
            // highlight neither chip.
            LANGUAGE_TAGS.forEach { tag ->
                val locale = Locale.forLanguageTag(tag)
                FilterChip(selected == tag, { onSelect(tag) }, { Text(locale.getDisplayName(locale)) }, modifier = Modifier.heightIn(min = 48.dp))
            }
        }
    }
}

// Shown only while visible is true; otherwise it takes no space.
@Composable
fun ModeInstructionCard(mode: GameMode, visible: Boolean) {
    if (!visible) return
    // Width is capped at 420dp but fills narrower parents. On a 360dp-wide parent the card is
    // 360dp wide; on a 600dp one it stops at 420dp.
    Card(Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(4.dp), Alignment.CenterHorizontally) {
            Text(stringResource(R.string.find_position), style = MaterialTheme.typography.labelLarge)
            Text(mode.instructionText(), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun FollowTarget(feedback: FollowFeedback) {
    // Tweens over 180 ms between the mint and orange colors whenever success flips. One animated
    // value drives the ring, the arrow, the label and the status line, so they all change
    // together.
    val color by animateColorAsState(
        if (feedback.success) Color(0xFFA8E6CF) else Color(0xFFFFB38F),
        tween(180),
        label = "target acquired",
    )
    Surface(shape = CircleShape, color = Color.Transparent, border = BorderStroke(3.dp, color)) {
        Column(Modifier.size(144.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(feedback.direction.arrow, color = color, fontSize = 64.sp, fontWeight = FontWeight.Bold)
            Text(feedback.direction.label(), color = color, style = MaterialTheme.typography.labelLarge)
        }
    }
    // The status text is a sibling of the Surface, not inside the circle. FollowTarget therefore
    // emits two nodes, and the caller's layout decides where this line sits relative to the ring.
    Text(
        stringResource(if (feedback.success) R.string.on_target else R.string.tilt_arrow),
        color = color,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
fun DynamicBackgroundSetting(enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.widthIn(max = 420.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the leftover width, which pushes the switch and the state
        // text to the row's right end.
        Text(
            stringResource(R.string.dynamic_background),
            Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
        )
        // The switch keeps no state of its own. It only flips visibly once the caller feeds the
        // new value back through enabled.
        Switch(enabled, onChange)
        Text(
            stringResource(if (enabled) R.string.enabled else R.string.disabled),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
