/*
 * Declares a three-value access state, FREE, LOCKED or PURCHASED, with no members beyond the
 * constants.
 */
package ee.solvenex.app.ui

enum class ThemeAccess { FREE, LOCKED, PURCHASED }
