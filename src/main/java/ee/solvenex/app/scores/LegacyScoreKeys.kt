/*
 * Matches legacy score preference keys: three fixed names or any personal_best_ prefix.
 */
package ee.solvenex.app.scores

fun isLegacyScoreKey(key: String): Boolean =
    key in setOf("attempt_history_v1", "best_entry_v1", "best_score") ||
        key.startsWith("personal_best_")
