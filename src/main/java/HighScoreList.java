/**
 * The lines of the in-game high-score screen, filled from the online score board.
 */
public class HighScoreList {
    /**
     * One line a score, best first; null while there are none.
     */
    public static String[] entries = null;
}
