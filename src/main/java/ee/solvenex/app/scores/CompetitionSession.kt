package ee.solvenex.app.scores

// Competition results live only in memory for the current process.
object CompetitionSession {
    /**
     * Every ScoreRepository shares this instance, so all see the same scores until the process
     * ends.
     */
    val scores = SessionScores()
}
