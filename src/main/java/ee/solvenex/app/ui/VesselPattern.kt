/*
 * Builds a seeded radial pattern of Compose paths: fifteen cubic spokes run inward from just
 * outside the unit circle, and each is followed by two quadratic branches that start on it. All
 * randomness comes from one Random seeded once and drawn in a fixed order, so equal seeds give
 * identical segments. Each Segment pairs its path with an onset and a weight, and holds a
 * PathMeasure set to that path and a separate empty visiblePath.
 */
package ee.solvenex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Converts polar to cartesian with curve added to the angle, so angle 0 and depth 1 give (1, 0).
 */
private fun point(angle: Double, depth: Float, curve: Double = 0.0): Offset {
    val curved = angle + curve
    return Offset(depth * cos(curved).toFloat(), depth * sin(curved).toFloat())
}

/**
 * Seeded set of curved spokes in unit coordinates around the origin, each with
 * two branches that start on the spoke.
 */
class VesselPattern(seed: Int) {
    class Segment(val path: Path, val onset: Float, val weight: Float) {
        /**
         * Measured as an open path, since forceClosed is false.
         */
        val measure = PathMeasure().apply { setPath(path, false) }
        val visiblePath = Path()
    }
    /**
     * Holds 45 segments, in the order spoke, first branch, second branch for each of the 15
     * indices.
     */
    val segments: List<Segment> = buildList {
        val random = Random(seed)
        repeat(15) { index ->
            val angle = index * PI * 2.0 / 15.0 + random.nextDouble(-0.14, 0.14)
            val curve = random.nextDouble(-0.16, 0.16)
            val endDepth = random.nextDouble(0.34, 0.62).toFloat()
            val start = point(angle, 1.02f)
            val outerControl = point(angle, 0.77f, curve)
            val innerControl = point(angle, 0.59f, -curve * 0.55)
            val end = point(angle, endDepth, curve * 0.8)
            // Spoke onsets fall in [0, 0.42).
            val baseOnset = random.nextFloat() * 0.42f

            add(Segment(Path().apply {
                moveTo(start.x, start.y)
                cubicTo(outerControl.x, outerControl.y, innerControl.x, innerControl.y, end.x, end.y)
            }, baseOnset, 1f))
            repeat(2) { branch ->
                val t = if (branch == 0) 0.38f else 0.66f
                val m = 1f - t
                // Branches start at a point on the main cubic curve; their
                // control point is the chord midpoint shifted by the spoke's curve.
                val point = start * (m * m * m) + outerControl * (3f * m * m * t) +
                    innerControl * (3f * m * t * t) + end * (t * t * t)
                // The first branch ends at depth 0.61, the second at endDepth + 0.04 (0.38 to
                // 0.66), turned 0.11 to 0.23 rad off the spoke in opposite directions.
                val anchor = point(
                    angle,
                    if (branch == 0) 0.61f else endDepth + 0.04f,
                    curve + (if (branch == 0) -1.0 else 1.0) * random.nextDouble(0.11, 0.23),
                )
                val curved = (point + anchor) * 0.5f + Offset(curve.toFloat() * 0.30f, -curve.toFloat() * 0.20f)
                // With baseOnset 0.30, the branches get onsets 0.47 and 0.67 and weight 0.65,
                // against the spoke's weight of 1.
                add(Segment(Path().apply {
                    moveTo(point.x, point.y)
                    quadraticTo(curved.x, curved.y, anchor.x, anchor.y)
                }, (baseOnset + 0.17f + branch * 0.20f).coerceAtMost(0.85f), 0.65f))
            }
        }
    }
}
