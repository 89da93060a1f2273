/*
 * Defines the selectable eye themes, each pairing an eye shape and pupil shape with iris, sclera
 * and stress colors. Constructor defaults keep most entries short: organic is true, bulgeGain is
 * 1.0 and access is FREE unless an entry overrides them. All five entries shown are FREE. The
 * companion turns a stored string back into a theme.
 */
package ee.solvenex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Visual themes for the eyes indicator.
 */
enum class EyeTheme(
    val shape: EyeShape,
    val pupil: PupilShape,
    val iris: Color,
    val sclera: Color,
    val stressColor: Color,
    val organic: Boolean = true,
    val bulgeGain: Float = 1.0f,
    val access: ThemeAccess = ThemeAccess.FREE,
) {
    CLASSIC(
        shape = EyeShape.ROUND,
        pupil = PupilShape.ROUND,
        iris  = Color(0xFF62BBA5),
        sclera = Color.White,
        stressColor = Color(0xFFCE414D),
        access = ThemeAccess.FREE,
    ),
    SNAKE(
        shape = EyeShape.ALMOND,
        pupil = PupilShape.SLIT,
        iris  = Color(0xFFB9D649),
        sclera = Color(0xFFF7FAE8),
        stressColor = Color(0xFFBD5145),
        access = ThemeAccess.FREE,
    ),
    DRAGON(
        shape = EyeShape.ANGULAR,
        pupil = PupilShape.SLIT,
        iris  = Color(0xFFFFAA38),
        sclera = Color(0xFFFFF1CF),
        stressColor = Color(0xFFD43838),
        access = ThemeAccess.FREE,
    ),
    /**
     * ROBOT is the only entry that sets organic to false.
     */
    ROBOT(
        shape = EyeShape.MECHANICAL,
        pupil = PupilShape.DIGITAL,
        iris  = Color(0xFF52DFFF),
        sclera = Color(0xFF192C38),
        stressColor = Color(0xFFFF7050),
        organic = false,
        access = ThemeAccess.FREE,
    ),
    /**
     * MONSTER is the only entry that raises bulgeGain above the default 1.0.
     */
    MONSTER(
        shape = EyeShape.UNEVEN,
        pupil = PupilShape.ROUND,
        iris  = Color(0xFFCE92FF),
        sclera = Color(0xFFF0FFE4),
        stressColor = Color(0xFFE84D81),
        bulgeGain = 1.15f,
        access = ThemeAccess.FREE,
    );

    /**
     * Matching uses the exact, case-sensitive enum name, so "snake" yields CLASSIC, and renaming
     * an entry sends previously stored values to CLASSIC.
     */
    companion object {
        /** Unknown or missing stored names fall back to [CLASSIC]. */
        fun fromStored(value: String?): EyeTheme =
            entries.firstOrNull { it.name == value } ?: CLASSIC
    }
}
