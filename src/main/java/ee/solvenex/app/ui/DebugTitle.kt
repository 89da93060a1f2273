/*
 * Renders the fixed title and sends two routes to one debug toggle: a pointer gesture loop and an
 * accessibility long-click action. Both call the latest toggleDebug through remembered state, so
 * the pointerInput block keyed on Unit never restarts when the lambda changes.
 */
package ee.solvenex.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import ee.solvenex.app.R

// Title text; holding a press on it for 3 s, or an accessibility long click, toggles debug mode.
@Composable
fun DebugTitle(toggleDebug: () -> Unit) {
	val currentToggle = rememberUpdatedState(toggleDebug)
	val label = stringResource(R.string.toggle_debug)

	Text(
		text = "STEADY HAND",
		modifier = Modifier
			.pointerInput(Unit) {
				awaitEachGesture {
					// With requireUnconsumed = false, the timer still starts when another handler
					// has already consumed the down.
					awaitFirstDown(requireUnconsumed = false)
					// An up or cancel within 3 s makes the block return false, while a timeout
					// yields null, which the elvis turns into true.
					val heldLong = withTimeoutOrNull(3_000) {
						waitForUpOrCancellation()
						false
					} ?: true
					if (heldLong) {
						currentToggle.value()
						// Swallow the rest of the press.
						currentEvent.changes.forEach { it.consume() }
						// Waits for the release so the next loop iteration starts from a fresh
						// down.
						waitForUpOrCancellation()
					}
				}
			}
			.semantics {
				onLongClick(label = label) {
					currentToggle.value()
					// Returning true reports the action as handled.
					true
				}
			},
		fontSize = 32.sp,
		fontWeight = FontWeight.Bold,
		letterSpacing = 2.sp,
		color = MaterialTheme.colorScheme.onSurface,
		textAlign = TextAlign.Center,
	)
}
