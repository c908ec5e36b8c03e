import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * The online score board: reads its list for the game's high-score screen and opens its pages in
 * the built-in browser.
 */
public class ScoreBoard implements BrowserLauncher, Runnable {
    /**
     * Characters a line on the game's screen.
     */
    public int lineLength = 15;

    private final MainMidlet midlet;
    private BrowserScreen browser = null;
    private Displayable previous = null;

    public ScoreBoard(MainMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Reads the board's list into HighScoreList.entries in a background thread.
     */
    public void start() {
        new Thread(this).start();
    }

    public void run() {
        String url = midlet.settings.scoreBoardUrl;
        if (url == null) {
            return;
        }
        try {
            // "list" is appended with no separator, so the address needs its own trailing '/'.
            HighScoreList.entries = toLines(new String(Document.fetch(url + "list"), "UTF-8"), lineLength);
        } catch (Exception e) {
            // no board: the entries stay as they were
        }
    }

    /**
     * Turns the board's list, a line "NAME SCORE" each, into lines of the given length with the
     * score right-aligned; null when the list holds no score.
     */
    public static String[] toLines(String list, int length) {
        Vector lines = new Vector();
        int start = 0;
        while (start < list.length()) {
            int end = list.indexOf('\n', start);
            if (end < 0) {
                end = list.length();
            }
            // Trimmed so "\r\n" line ends and stray spaces do not count.
            String line = list.substring(start, end).trim();
            start = end + 1;
            // The last space splits, so names may hold spaces.
            int space = line.lastIndexOf(' ');
            if (space < 0) {
                continue;
            }
            String name = line.substring(0, space).trim();
            String score = line.substring(space + 1);
            // Leaves one space: length 15 and score 1200 give room 10; a score of 15 or more
            // characters gives an empty name and a longer line.
            int room = length - score.length() - 1;
            if (name.length() > room) {
                name = name.substring(0, room < 0 ? 0 : room);
            }
            StringBuffer sb = new StringBuffer(name);
            while (sb.length() + score.length() < length) {
                sb.append(' ');
            }
            lines.addElement(sb.append(score).toString());
        }
        // Null rather than empty, as HighScoreList expects.
        if (lines.size() == 0) {
            return null;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Opens the browser on the board.
     */
    public void show() {
        open(null);
    }

    /**
     * Opens the browser on the board's form for a new high score.
     */
    public void submitScore(int score) {
        open("score=" + score);
    }

    private void open(String query) {
        startBrowserApp();
        browser.load(midlet.settings.scoreBoardUrl, query);
    }

    public void startBrowserApp() {
        // One browser is kept, so reopening shows the last page.
        if (browser == null) {
            browser = new BrowserScreen(midlet, this);
        }
        // Remembered so destroyBrowserApp returns there.
        previous = MainMidlet.display.getCurrent();
        MainMidlet.display.setCurrent(browser);
    }

    public void destroyBrowserApp() {
        MainMidlet.display.setCurrent(previous);
        // Reads the list again, which may have changed while browsing.
        start();
    }
}
