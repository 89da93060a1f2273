package ee.solvenex.app.ui

/**
 * Appending values keeps existing ordinals, but reordering changes them.
 */
internal enum class EyeShape { ROUND, ALMOND, ANGULAR, MECHANICAL, UNEVEN }
