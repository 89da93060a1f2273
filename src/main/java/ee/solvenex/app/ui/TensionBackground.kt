/*
 * Draws a full-screen dark backdrop for a timed round. It darkens the edges with stress and the
 * last three seconds, flashes on sudden movement, and lights the edge that matches the follow
 * direction. Composition turns inputs into animated alphas. The cached draw block reads them every
 * frame and layers the brushes in a fixed order.
 */
package ee.solvenex.app.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import ee.solvenex.app.game.FollowDirection
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max

@Composable
fun TensionBackground(
    enabled: Boolean,
    running: Boolean,
    stress: Float,
    movement: Double,
    remainingMs: Long,
    direction: FollowDirection?,
) {
    // Lets the effect below, keyed only on enabled and running, see each new movement value
    // without restarting.
    val latestMovement by rememberUpdatedState(movement)
    val impulse = remember { Animatable(0f) }
    LaunchedEffect(enabled, running) {
        // Cancels any pulse still running from the previous effect, so the flash never lingers
        // after a stop.
        impulse.snapTo(0f)
        if (!enabled || !running) return@LaunchedEffect
        var armed = true
        // Starting one cooldown in the past lets the first jolt fire at once, since
        // elapsedRealtime is never negative.
        var lastImpulseAt = -BackgroundConfig.JOLT_COOLDOWN_MS
        snapshotFlow { latestMovement }.collect { value ->
            if (value < BackgroundConfig.JOLT_REARM_THRESHOLD) armed = true
            val now = SystemClock.elapsedRealtime()
            if (armed && value > BackgroundConfig.JOLT_THRESHOLD && now - lastImpulseAt >= BackgroundConfig.JOLT_COOLDOWN_MS) {
                armed = false
                lastImpulseAt = now
                // These suspend inside collect, so newer movement values are handled only after
                // the release ends.
                impulse.animateTo(1f, tween(BackgroundConfig.JOLT_ATTACK_MS))
                impulse.animateTo(0f, tween(BackgroundConfig.JOLT_RELEASE_MS))
            }
        }
    }
    val finalPhase = if (running && remainingMs <= 3_000L) {
        // Maps remainingMs 3000..0 onto 0..1; for example, 1500 ms gives 0.5.
        1f - (remainingMs / 3_000f)
    } else 0f
    // Rises and falls three times over the final three seconds; at phase 0.5, cos(3π) is -1, so
    // eased is 1.
    val eased = if (finalPhase > 0f) 0.5f - cos(6f * finalPhase * Math.PI.toFloat()) * 0.5f else 0f
    val darkTarget = if (enabled && running) {
        // At phase 0.5 the floor is 0.325 + 0.15 = 0.475, and higher stress wins.
        max(stress.coerceIn(0f, 1f), finalPhase * 0.65f + eased * 0.15f)
    } else 0f
    val darkness by animateFloatAsState(darkTarget, tween(420), label = "dark edge tension")
    val finalPulse by animateFloatAsState(
        if (enabled && running && remainingMs in 1L..250L) 0.3f else 0f,
        tween(180),
        label = "final dark pulse",
    )
    // Each cue fades in or out over 250 ms on its own, so a change of direction cross-fades.
    val left by animateFloatAsState(if (enabled && direction == FollowDirection.LEFT) 1f else 0f, tween(250), label = "left cue")
    val right by animateFloatAsState(if (enabled && direction == FollowDirection.RIGHT) 1f else 0f, tween(250), label = "right cue")
    val up by animateFloatAsState(if (enabled && direction == FollowDirection.UP) 1f else 0f, tween(250), label = "up cue")
    val down by animateFloatAsState(if (enabled && direction == FollowDirection.DOWN) 1f else 0f, tween(250), label = "down cue")

    Box(
        Modifier.fillMaxSize().drawWithCache {
            // Brushes are rebuilt only when the size changes. The animated values are read inside
            // onDrawBehind, so each frame only redraws.
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = hypot(size.width.toDouble(), size.height.toDouble()).toFloat() * 0.55f
            val edgeBrush = Brush.radialGradient(listOf(Color.Transparent, Color(0xFF422813)), center = center, radius = radius)
            val tensionBrush = Brush.radialGradient(
                0f to Color.Transparent,
                0.30f to Color.Transparent,
                1f to Color(0xFF70182A),
                center = center,
                radius = radius,
            )
            val pulseBrush = Brush.radialGradient(listOf(Color.Transparent, Color(0xFF671522)), center = center, radius = radius)
            val leftBrush = edgeBrush(center.copy(x = 0f, y = size.height / 2f))
            val rightBrush = edgeBrush(center.copy(x = size.width, y = size.height / 2f))
            val topBrush = edgeBrush(center.copy(x = size.width / 2f, y = 0f))
            val bottomBrush = edgeBrush(center.copy(x = size.width / 2f, y = size.height))
            onDrawBehind {
                drawRect(Color(0xFF101416))
                if (enabled) {
                    // Reaches its 0.50 cap at about 0.28 darkness.
                    drawRect(edgeBrush, alpha = (darkness * 1.8f).coerceAtMost(0.50f))
                    // Appears only above 0.25 darkness; full darkness gives 0.85.
                    drawRect(tensionBrush, alpha = ((darkness - 0.25f) / 0.75f).coerceIn(0f, 1f) * 0.85f)
                    // A jolt at peak plus the final pulse gives 0.75, which is clamped to 0.65.
                    drawRect(pulseBrush, alpha = (impulse.value * 0.45f + finalPulse).coerceIn(0f, 0.65f))
                    drawRect(leftBrush, alpha = left * 0.40f)
                    drawRect(rightBrush, alpha = right * 0.40f)
                    drawRect(topBrush, alpha = up * 0.40f)
                    drawRect(bottomBrush, alpha = down * 0.40f)
                }
            }
        },
    )
}

/**
 * Teal glow centred on an edge midpoint, fading out over 0.8 of the shorter side.
 */
private fun CacheDrawScope.edgeBrush(center: Offset): Brush = Brush.radialGradient(
    listOf(Color(0xFF214B52), Color.Transparent),
    center = center,
    radius = size.minDimension * 0.8f,
)
