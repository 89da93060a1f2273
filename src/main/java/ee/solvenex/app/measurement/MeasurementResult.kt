/*
 * Holds a finished measurement's integer score and its longest streak in milliseconds.
 */
package ee.solvenex.app.measurement

data class MeasurementResult(
    val score: Int,
    val longestStreakMs: Long,
)
