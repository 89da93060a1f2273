/*
 * Draws a pair of animated eyes that follow a tilt input and react to stress, tremor, an alert
 * flag and an optional result score. EyesIndicator owns every time-based state: a blink loop tied
 * to the lifecycle, a reaction animation keyed on resultScore, and smoothed gaze, stress and
 * twitch values. It passes these values to two EyeComposable calls laid out side by side.
 * EyeComposable builds an outline path for the theme's shape and fills it. It then clips the
 * vessels or grid, iris, pupil and lids to that outline and finally strokes the outline. A perfect
 * score also adds a sparkle overlay above the row.
 */
package ee.solvenex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import ee.solvenex.app.measurement.EyeFeedbackConfig
import ee.solvenex.app.measurement.EyeFeedbackMath
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

@Composable
fun EyesIndicator(
    tiltX: Float,
    tiltY: Float,
    stress: Float,
    modifier: Modifier = Modifier,
    tremorLevel: Float = 0f,
    tiltStress: Float = 0f,
    twitchX: Float = 0f,
    twitchY: Float = 0f,
    theme: EyeTheme = EyeTheme.CLASSIC,
    gameScale: Float = 1f,
    resultScore: Int? = null,
    alert: Boolean = false,
    suppressBlink: Boolean = false,
) {
    // Lid openness, where 1 is fully open. A blink animates it to 0.025, and the occasional second
    // half-blink animates it to 0.25.
    val blink = remember { Animatable(1f) }
    val currentStress = rememberUpdatedState(stress)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Changing suppressBlink cancels and restarts this effect, so switching it on stops the loop
    // with the lids snapped open.
    LaunchedEffect(lifecycleOwner, suppressBlink) {
        // Resets the lids to open whenever the effect or the resumed block restarts, so a blink
        // cut off mid-close, by a pause among others, never leaves the eyes shut.
        blink.snapTo(1f)
        if (suppressBlink) return@LaunchedEffect
        // Blinking only runs while the screen is resumed.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            blink.snapTo(1f)
            while (true) {
                val stressAmount = currentStress.value.coerceIn(0f, 1f)
                // Stress is read once per cycle. At stress 0 the wait is 1400 to 3599 ms; at
                // stress 1 it is 3000 to 5199 ms, so higher stress blinks less often.
                delay(1_400L + Random.nextLong(0L, 2_200L) + (stressAmount * 1_600f).toLong())
                blink.animateTo(0.025f, tween(70))
                delay(Random.nextLong(45L, 120L))
                blink.animateTo(1f, tween(130))
                // The chance of a quick second half-blink is 0.14 at stress 0 and 0.46 at stress
                // 1.
                if (Random.nextFloat() < 0.14f + stressAmount * 0.32f) {
                    delay(Random.nextLong(90L, 220L))
                    blink.animateTo(0.25f, tween(55))
                    blink.animateTo(1f, tween(120))
                }
            }
        }
    }
    val reaction = remember { Animatable(0f) }
    // Each new score restarts the reaction from 0. It rises over 220 ms, holds for 1200 ms on a
    // score of 100 and 600 ms otherwise, then falls over 450 ms. A null score leaves reaction at
    // 0.
    LaunchedEffect(resultScore) {
        reaction.snapTo(0f)
        if (resultScore != null) {
            reaction.animateTo(1f, tween(220))
            delay(if (resultScore == 100) 1_200L else 600L)
            reaction.animateTo(0f, tween(450))
        }
    }
    // gameScale is clamped to 1..1.12. The spring has a damping ratio of 1, so it settles without
    // overshoot.
    val scale = animateFloatAsState(gameScale.coerceIn(1f, 1.12f), spring(1f, 500f), label = "gameScale")
    // Scores of 80 or more enlarge the row by up to 3.5% at the peak of the reaction.
    val reactionPulse = if (resultScore != null && resultScore >= 80) 1f + reaction.value * 0.035f else 1f
    // Eyes squint briefly depending on the result score.
    val openness = (blink.value * (if (resultScore == null) 1f else 1f - reaction.value * (1f - when {
        resultScore == null -> 1f
        resultScore >= 95 -> 0.9f
        resultScore >= 80 -> 1f
        resultScore >= 60 -> 0.85f
        resultScore >= 30 -> 0.6f
        else -> 1f
    })))
    val gazeX = animateFloatAsState(tiltX.coerceIn(-1f, 1f), tween(EyePolish.GAZE_RESPONSE_MS, easing = LinearOutSlowInEasing), label = "gazeX")
    val gazeY = animateFloatAsState(tiltY.coerceIn(-1f, 1f), tween(EyePolish.GAZE_RESPONSE_MS, easing = LinearOutSlowInEasing), label = "gazeY")
    // While a score is set, stress and vessel inputs are multiplied by reaction. They fade in and
    // out with it and stay at zero once the reaction has returned to 0.
    val smoothStress = animateFloatAsState(stress.coerceIn(0f, 1f) * (if (resultScore == null) 1f else reaction.value), tween(EyeFeedbackConfig.STRESS_ANIMATION_MS), label = "eyeStress")
    val smoothCapillaries = animateFloatAsState(tiltStress.coerceIn(0f, 1f) * (if (resultScore == null) 1f else reaction.value), tween(160), label = "vessels")
    // The alert opens quickly (80 ms) and relaxes more slowly (240 ms).
    val smoothAlert = animateFloatAsState(if (alert) 1f else 0f, tween(if (alert) 80 else 240), label = "goOpen")
    // Twitch is zero at or below the threshold and grows linearly to 1 at threshold + 0.90. For
    // example, tremorLevel at threshold + 0.45 gives 0.5.
    val twitchAmount = (((tremorLevel - EyeFeedbackConfig.TREMOR_TWITCH_THRESHOLD) / 0.90f).coerceIn(0f, 1f))
    val smoothTwitchX = animateFloatAsState(twitchX * twitchAmount, tween(25), label = "twitchX")
    val smoothTwitchY = animateFloatAsState(twitchY * twitchAmount, tween(25), label = "twitchY")
    // A single Path is reused by the overlay draw lambda and reset before each build, so no new
    // path is allocated per frame.
    val starPath = remember { Path() }

    // The overlay uses matchParentSize, so it covers the same box as the row, which is capped at
    // 492 dp wide.
    Box(
        modifier = modifier.widthIn(max = 492.dp).padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
    Row(
        Modifier
            .fillMaxWidth(0.9f)
            .graphicsLayer {
                scaleX = scale.value * reactionPulse
                scaleY = scale.value * reactionPulse
                // For scores below 60 the tilt is sin(reaction × π) × 6 degrees. It peaks at 6°
                // when reaction passes 0.5 and is 0 at reaction 0 and 1, so it swings once while
                // rising and once while falling.
                rotationZ = if (resultScore != null && resultScore < 60) sin(reaction.value * PI).toFloat() * 6f else 0f
            }
            .semantics(mergeDescendants = true) {
                contentDescription = "Eyes react to phone tilt and movement"
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // pairOffset is 0 for tremor up to 0.45 and reaches HIGH_TREMOR_ASYMMETRY at tremor 1. At
        // tremor 0.725 it is half of that value.
        repeat(2) { index ->
            // Strong tremor makes the second eye move slightly out of sync with the first.
            val pairOffset = ((tremorLevel - 0.45f) / 0.55f).coerceIn(0f, 1f) * EyePolish.HIGH_TREMOR_ASYMMETRY
            EyeComposable(
                tiltX = gazeX.value,
                tiltY = gazeY.value,
                stress = smoothStress.value,
                tiltStress = smoothCapillaries.value,
                twitchX = smoothTwitchX.value * (if (index == 0) 1f else 1f - pairOffset) + smoothTwitchY.value * (if (index == 0) 0f else pairOffset),
                twitchY = if (index == 0) smoothTwitchY.value else smoothTwitchY.value * (1f + pairOffset) - smoothTwitchX.value * pairOffset,
                theme = theme,
                openness = openness,
                eyeIndex = index,
                resultScore = resultScore,
                reactionStrength = reaction.value,
                alertOpen = smoothAlert.value,
                modifier = Modifier.weight(1f).aspectRatio(1f),
            )
        }
    }
    // The sparkle appears only for a score of 100 while the reaction is running, and its alpha
    // follows the reaction.
    if (resultScore == 100 && reaction.value > 0f) {
        Canvas(Modifier.matchParentSize()) {
            val color = Color(0xFFFFD66C).copy(alpha = reaction.value)
            // The shape is centred at half the width and 14% of the height, with r at 12% of the
            // width. It is rebuilt each draw because the size can change.
            val c = Offset(size.width * .5f, size.height * .14f)
            val r = size.width * .12f
            starPath.reset()
            starPath.moveTo(c.x - r, c.y)
            starPath.lineTo(c.x - r * .7f, c.y + r * .6f)
            starPath.lineTo(c.x + r * .7f, c.y + r * .6f)
            starPath.lineTo(c.x + r, c.y)
            starPath.lineTo(c.x + r * .35f, c.y + r * .25f)
            starPath.lineTo(c.x, c.y - r * .35f)
            starPath.lineTo(c.x - r * .35f, c.y + r * .25f)
            starPath.close()
            drawPath(starPath, color)
            // Six crosses sit every 60° on an ellipse with a horizontal radius of 2r and a
            // vertical radius of r. Each cross is 6 dp across with a 2 dp stroke.
            repeat(6) { i ->
                val angle = i * PI / 3.0
                val p = c + Offset(cos(angle).toFloat() * r * 2f, sin(angle).toFloat() * r)
                drawLine(color, p - Offset(3.dp.toPx(), 0f), p + Offset(3.dp.toPx(), 0f), 2.dp.toPx())
                drawLine(color, p - Offset(0f, 3.dp.toPx()), p + Offset(0f, 3.dp.toPx()), 2.dp.toPx())
            }
        }
    }
    }
}

@Composable
fun EyeComposable(
    tiltX: Float,
    tiltY: Float,
    stress: Float,
    modifier: Modifier = Modifier,
    tiltStress: Float = 0f,
    twitchX: Float = 0f,
    twitchY: Float = 0f,
    theme: EyeTheme = EyeTheme.CLASSIC,
    openness: Float = 1f,
    eyeIndex: Int = 0,
    resultScore: Int? = null,
    reactionStrength: Float = 0f,
    alertOpen: Float = 0f,
) {
    // The seed combines eyeIndex and theme ordinal, so the two eyes get different seeds. The
    // pattern is rebuilt only when one of those keys changes.
    val pattern = remember(eyeIndex, theme) { VesselPattern(827 + eyeIndex * 139 + theme.ordinal * 503) }
    val organicPath = remember { Path() }
    // The brushes depend only on the theme, so they are remembered per theme rather than rebuilt
    // every frame.
    val scleraBrush = remember(theme) { Brush.radialGradient(listOf(theme.sclera, lerp(theme.sclera, Color(0xFFB8C6BC), 0.14f))) }
    val stressGlow = remember(theme) { Brush.radialGradient(listOf(Color.Transparent, theme.stressColor.copy(alpha = .08f), theme.stressColor.copy(alpha = .52f))) }
    Canvas(modifier = modifier) {
        val safeStress = stress.coerceIn(0f, 1f)
        val capillaryLoad = EyeFeedbackMath.vesselVisibility(safeStress)
        // This is smoothstep (3x² - 2x³). A load of 0.25 gives 0.15625, a load of 0.5 stays 0.5,
        // and 1 stays 1.
        val smooth = capillaryLoad * capillaryLoad * (3f - 2f * capillaryLoad)
        val dilate = smooth * theme.bulgeGain
        // eyeWidth is a half-width, capped at 0.49 of the canvas, so the outline never spans more
        // than 98% of the width.
        val eyeWidth = size.width * (0.47f + dilate * 0.01f).coerceAtMost(0.49f)
        // Each shape has its own base half-height, and UNEVEN gives the first eye a taller base
        // than the second. All other shapes use 0.38.
        val halfHeightBase = when(theme.shape){EyeShape.ALMOND->0.285f;EyeShape.ANGULAR->0.315f;EyeShape.MECHANICAL->0.36f;EyeShape.UNEVEN->if(eyeIndex==0)0.4f else 0.34f;else->0.38f}
        // Bulge and alert widen the eye vertically, capped at 0.47 of the height.
        val eyeHeight = size.height * (halfHeightBase + dilate * EyeFeedbackConfig.EYE_BULGE_AMOUNT + alertOpen * 0.035f).coerceAtMost(0.47f)
        // eyeWidth and eyeHeight are half extents around the center.
        val eyeSize = Size(eyeWidth * 2f, eyeHeight * 2f)
        val rectTopLeft = center - Offset(eyeWidth, eyeHeight)
        val accent = theme.stressColor
        organicPath.reset()
        when (theme.shape) {
            EyeShape.ALMOND -> {
                organicPath.moveTo(center.x - eyeWidth, center.y)
                // The upper and lower curves run between the two corners. Their control points lie
                // 1.2 to 1.35 × eyeHeight from centre, so at the curve midpoint the outline
                // reaches about 0.96 × eyeHeight.
                organicPath.cubicTo(center.x - eyeWidth * .55f, center.y - eyeHeight * 1.35f, center.x + eyeWidth * .35f, center.y - eyeHeight * 1.2f, center.x + eyeWidth, center.y)
                organicPath.cubicTo(center.x + eyeWidth * .55f, center.y + eyeHeight * 1.35f, center.x - eyeWidth * .35f, center.y + eyeHeight * 1.2f, center.x - eyeWidth, center.y)
                organicPath.close()
            }
            EyeShape.ANGULAR -> {
                // The sign mirrors the upper-lid control point between the eyes, at 1.3 ×
                // eyeHeight for the first eye and 1.0 × for the second.
                val tilt=if(eyeIndex==0)1f else -1f
                organicPath.moveTo(center.x-eyeWidth,center.y-eyeHeight*.1f);organicPath.quadraticTo(center.x-eyeWidth*.25f,center.y-eyeHeight*(1.15f+tilt*.15f),center.x+eyeWidth,center.y-eyeHeight*.12f);organicPath.cubicTo(center.x+eyeWidth*.6f,center.y+eyeHeight*1.2f,center.x-.5f*eyeWidth,center.y+eyeHeight*1.2f,center.x-eyeWidth,center.y-eyeHeight*.1f);organicPath.close()
            }
            // The corner radius is 22% of the half-width.
            EyeShape.MECHANICAL -> organicPath.addRoundRect(RoundRect(Rect(rectTopLeft, eyeSize), CornerRadius(eyeWidth * .22f)))
            else -> organicPath.addOval(Rect(rectTopLeft, eyeSize))
        }
        // The halo is drawn before the sclera and extends 5 dp beyond the eye rectangle on each
        // side, so only its rim shows. Its alpha reaches 0.18 at full load.
        drawOval(accent.copy(alpha = capillaryLoad * .18f), rectTopLeft - Offset(5.dp.toPx(), 5.dp.toPx()), Size(eyeSize.width + 10.dp.toPx(), eyeSize.height + 10.dp.toPx()))
        drawPath(organicPath, scleraBrush)
        // Alpha is the load squared, so a load of 0.5 shows the glow at 0.25.
        drawPath(organicPath, stressGlow, alpha = capillaryLoad * capillaryLoad)
        // Everything inside this block is cut to the outline, including the full-width lid
        // rectangles.
        clipPath(organicPath) {
            if (theme.organic) {
                drawBloodVessels(
                    pattern = pattern,
                    center = center,
                    rx = eyeWidth,
                    ry = eyeHeight,
                    visibility = EyeFeedbackMath.vesselVisibility(tiltStress),
                    color = accent,
                )
            } else {
                // Non-organic themes draw seven lines at eighths of the height and four bars at
                // fifths. Each bar's width grows with load from 12% to 32% of the half-width.
                repeat(7) { row -> drawLine(theme.iris.copy(.15f), Offset(rectTopLeft.x, rectTopLeft.y + eyeSize.height * (row + 1f) / 8f), Offset(rectTopLeft.x + eyeSize.width, rectTopLeft.y + eyeSize.height * (row + 1f) / 8f), 1.dp.toPx()) }
                repeat(4) { column -> drawRect(accent.copy(alpha = capillaryLoad), Offset(rectTopLeft.x + 6.dp.toPx(), rectTopLeft.y + eyeSize.height * (column + 1f) / 5f), Size(eyeWidth * (.12f + capillaryLoad * .2f), 3.dp.toPx())) }
            }
            val irisRadius = min(eyeWidth, eyeHeight) * .35f
            val clampedX = tiltX.coerceIn(-1f, 1f)
            val clampedY = tiltY.coerceIn(-1f, 1f)
            // Magnitude is floored at 1, so tilts inside the unit circle map linearly. Larger
            // tilts are normalised, so (1, 1) becomes roughly (0.707, 0.707) × maxTravel.
            val magnitude = sqrt(clampedX * clampedX + clampedY * clampedY).coerceAtLeast(1f)
            // The almond and angular outlines get 68% of the travel that the oval and rounded
            // shapes allow.
            val shapeFit=when(theme.shape){EyeShape.ALMOND,EyeShape.ANGULAR->.68f;else->1f}
            // Travel is the smaller half-extent times the fit, minus the iris radius and a 5 dp
            // margin, and it is never negative.
            val maxTravel = (min(eyeWidth, eyeHeight) * shapeFit - irisRadius - 5.dp.toPx()).coerceAtLeast(0f)
            // The twitch is added after the direction has been scaled, so it can push the iris
            // past maxTravel until the next step clamps it.
            val irisOffset = Offset(clampedX / magnitude * maxTravel, clampedY / magnitude * maxTravel) + Offset(twitchX, twitchY) * EyeFeedbackConfig.TREMOR_MAX_TWITCH_DP.dp.toPx()
            val distance = irisOffset.getDistance()
            // Keep the iris inside the allowed travel radius.
            val pupilPosition = center + if (distance > maxTravel && distance > 0f) irisOffset * (maxTravel / distance) else irisOffset
            drawCircle(theme.iris, irisRadius, pupilPosition)
            drawCircle(lerp(theme.iris, Color.Black, .55f), irisRadius, pupilPosition, style = Stroke(2.dp.toPx()))
            // Dragon and snake themes add 12 radial strokes every 30°, running from 65% to 93% of
            // the iris radius.
            if(theme==EyeTheme.DRAGON||theme==EyeTheme.SNAKE){repeat(12){i->val a=i*PI/6;val d=Offset(cos(a).toFloat(),sin(a).toFloat());drawLine(Color.Black.copy(.24f),pupilPosition+d*irisRadius*.65f,pupilPosition+d*irisRadius*.93f,1.dp.toPx())}}
            // The pupil narrows with stress, from 0.60 of the iris radius at stress 0 to 0.48 at
            // stress 1.
            val pupilRadius = irisRadius * (.60f - safeStress * .12f)
            val pupilColor = Color(0xFF080C0D)
            // The slit is an oval 0.56 × pupilRadius wide and 2.5 × pupilRadius tall, centred on
            // the pupil.
            when(theme.pupil){PupilShape.ROUND->drawCircle(pupilColor,pupilRadius,pupilPosition);PupilShape.SLIT->drawOval(pupilColor,pupilPosition-Offset(pupilRadius*.28f,pupilRadius*1.25f),Size(pupilRadius*.56f,pupilRadius*2.5f));PupilShape.DIGITAL->drawRect(Color(0xFF07151D),pupilPosition-Offset(pupilRadius,pupilRadius),Size(pupilRadius*2f,pupilRadius*2f))}
            drawCircle(Color.White, irisRadius * .22f, pupilPosition + Offset(-irisRadius * .28f, -irisRadius * .28f))
            // Scores below 30 draw an X across the pupil, fading with the reaction.
            if (resultScore != null && resultScore < 30 && reactionStrength > 0f) {
                drawLine(accent.copy(alpha = reactionStrength), pupilPosition - Offset(pupilRadius*.7f,pupilRadius*.7f), pupilPosition + Offset(pupilRadius*.7f,pupilRadius*.7f), 2.dp.toPx())
                drawLine(accent.copy(alpha = reactionStrength), pupilPosition - Offset(pupilRadius*.7f,-pupilRadius*.7f), pupilPosition + Offset(pupilRadius*.7f,-pupilRadius*.7f), 2.dp.toPx())
            }
            // Upper and lower lids close towards the middle as openness drops.
            val eyelidHeight = eyeHeight * (1f - openness.coerceIn(0.03f, 1f))
            drawRect(Color(0xFF101416), rectTopLeft, Size(eyeSize.width, eyelidHeight))
            drawRect(Color(0xFF101416), rectTopLeft + Offset(0f, eyeSize.height - eyelidHeight), Size(eyeSize.width, eyelidHeight))
        }
        // The outline is stroked after the clip ends, so it sits above the lids unclipped. Its
        // width grows from 2 to 5 dp and its colour shifts toward the accent as load rises.
        drawPath(organicPath, lerp(if(theme.organic)Color(0xFFCADCD6) else theme.iris, accent, capillaryLoad), style=Stroke((2f+capillaryLoad*3f).dp.toPx()))
    }
}
