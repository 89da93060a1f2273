/*
 * Lists the five eye shape variants as an enum.
 */
package ee.solvenex.app.ui

enum class EyeShape { ROUND, ALMOND, ANGULAR, MECHANICAL, UNEVEN }
