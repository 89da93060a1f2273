package ee.solvenex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Suspend function that loops for the lifetime of the calling composition,
 * triggering periodic blink animations based on the current stress level.
 */
suspend fun blinkLoop(
    blink: Animatable<Float, AnimationVector1D>,
    currentStress: State<Float>,
) {
    // Initial delay: calmer → longer pause between blinks
    val initialDelay = if (currentStress.value < 0.4f) {
        Random.nextLong(3800, 6800)
    } else {
        Random.nextLong(3200, 5500)
    }
    delay(initialDelay)
    // Never exits on its own; delay and animateTo are where cancellation stops it.
    while (true) {
        // At stress 0.8 or above no blink plays, but the gap below still elapses.
        if (currentStress.value < 0.8f) {
            // Calmer: slower, more deliberate blink
            val closeDur = if (currentStress.value < 0.4f) 80 else 55
            // Stress is reread at each step, so close and open durations can come from different
            // bands.
            blink.animateTo(0.06f, tween(closeDur))
            val openDur  = if (currentStress.value < 0.4f) 150 else 100
            blink.animateTo(1f, tween(openDur, easing = LinearOutSlowInEasing))
        }
        val gap = if (currentStress.value < 0.4f) Random.nextLong(3800, 6800)
                  else Random.nextLong(3200, 5500)
        delay(gap)
    }
}
