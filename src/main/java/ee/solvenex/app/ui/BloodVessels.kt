/*
 * Draws a vessel pattern inside an ellipse, revealing each segment once visibility passes that
 * segment's onset. The canvas is moved to the center and scaled by rx and ry, so segment paths are
 * in unit space. Each segment's visiblePath is rebuilt from its measure on every call, then
 * stroked.
 */
package ee.solvenex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import ee.solvenex.app.measurement.EyeFeedbackConfig

internal fun DrawScope.drawBloodVessels(
	pattern: VesselPattern,
	center: Offset,
	rx: Float,
	ry: Float,
	visibility: Float,
	color: Color,
) {
	if (visibility <= 0f || rx <= 0f || ry <= 0f) return

	// Paths are in unit space scaled by rx/ry, so the stroke is expressed relative to that scale.
	val baseStroke = 1.dp.toPx() / ((rx + ry) * 0.5f)
	translate(left = center.x, top = center.y) {
		withTransform({
			scale(scaleX = rx, scaleY = ry, pivot = Offset.Zero)
		}) {
			pattern.segments.forEach { segment ->
				val segmentProgress = ((visibility - segment.onset) / (1f - segment.onset)).coerceIn(0f, 1f)
				if (segmentProgress <= 0f) return@forEach

				// Smoothstep ease: progress 0.5 gives 0.5, and 0.25 gives 0.156.
				val localEase = segmentProgress * segmentProgress * (3f - 2f * segmentProgress)
				// The segment's path object is reused, so it is cleared before this call's piece
				// is appended.
				segment.visiblePath.reset()
				segment.measure.getSegment(
					startDistance = 0f,
					stopDistance = segment.measure.length * (0.88f * localEase + 0.12f),
					destination = segment.visiblePath,
					startWithMoveTo = true,
				)
				drawPath(
					path = segment.visiblePath,
					color = color.copy(alpha = EyeFeedbackConfig.VESSEL_MAX_OPACITY * localEase * segment.weight),
					style = Stroke(
						width = (0.45f + localEase * 1.15f) * baseStroke * segment.weight,
						cap = StrokeCap.Round,
					),
				)
			}
		}
	}
}
