package ee.solvenex.app.ui

/**
 * The pupil each eye theme draws: a circle, a vertical slit or a square.
 */
enum class PupilShape { ROUND, SLIT, DIGITAL }
