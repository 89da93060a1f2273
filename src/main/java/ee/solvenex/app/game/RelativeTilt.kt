package ee.solvenex.app.game

import android.view.Surface
import kotlin.math.atan2

/** Tilt in degrees, mapped to the current display rotation. */
data class RelativeTilt(val x: Float, val y: Float) {
    companion object {
        fun fromComponents(gx: Float, gy: Float, gz: Float, rotation: Int): RelativeTilt {
            // Rotates gravity into display axes; any rotation other than 90, 180 or 270 counts as
            // unrotated.
            val (screenX, screenY) = when (rotation) {
                Surface.ROTATION_90 -> -gy to gx
                Surface.ROTATION_180 -> -gx to -gy
                Surface.ROTATION_270 -> gy to -gx
                else -> gx to gy
            }
            // Positive y means tilting toward the bottom edge of the current display.
            return RelativeTilt(
                x = Math.toDegrees(atan2(-screenX, gz).toDouble()).toFloat(),
                y = Math.toDegrees(atan2(screenY, gz).toDouble()).toFloat(),
            )
        }
    }
}
