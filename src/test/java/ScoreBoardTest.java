/*
 * Runs the game against a ScoreServer on a free port that already lists BOB 500, and reads the
 * server directly with get. JUnit runs the tests in name order over one running game: job2 adds
 * ANN 1200, which job3 then expects to find in the two-line high score screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The score board's jobs, through the real MIDlet with the score server's stand-in running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreBoardTest extends Emulator {
    private static ScoreServer server;
    private static String board;

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(board + path).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body; an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    @BeforeClass
    public static void startBoardAndGame() throws Exception {
        server = new ScoreServer(0);
        board = "http://localhost:" + server.getPort() + "/";
        get("?score=500&name=bob");
        start(board);
        press(LEFT_SOFT);
        waitForState(3);
        press(FIRE);
        waitForState(5);
    }

    @Test
    public void job1TheMenuItemOpensTheBoard() throws Exception {
        choose("SCORE BOARD");
        assertTrue(text(waitForPage("HIGH SCORES")).contains("BOB 500"));
        press(RIGHT_SOFT);
        assertTrue(current() instanceof GameCanvas);
    }

    @Test
    public void job2ANewHighScoreIsSentWithTheTypedName() throws Exception {
        choose("NEW GAME");
        waitForState(11);
        press(LEFT_SOFT);
        waitForState(10);
        atomically(() -> GameCanvas.player.score = 1200);
        press(LEFT_SOFT);
        waitForState(4);
        press(UP);
        press(FIRE);
        waitForPage("NEW HIGH SCORE 1200");

        BrowserScreen browser = (BrowserScreen) current();
        press(DOWN);
        press(FIRE);
        waitFor(() -> current() instanceof TextBox, "the name's text box");
        TextBox box = (TextBox) current();
        box.setString("ann");
        // Calling the browser's own handler with the text box submits the typed name.
        browser.commandAction(null, box);
        waitFor(() -> current() == browser, "the page again");
        press(DOWN);
        press(FIRE);
        // ANN must appear above BOB on the returned page.
        assertTrue(text(waitForPage("ANN 1200")).indexOf("ANN 1200") < text(page(browser)).indexOf("BOB 500"));
        assertEquals("ANN 1200\nBOB 500\n", get("list"));
        press(RIGHT_SOFT);
        waitFor(() -> HighScoreList.entries != null && HighScoreList.entries.length == 2, "the list read again");
    }

    @Test
    public void job3TheHighScoreScreenListsTheBoard() throws Exception {
        waitForState(5);
        choose("HI SCORE ");
        waitForState(17);
        String[] lines = GameCanvas.scoreLines;
        assertEquals(2, lines.length);
        // Each line is padded with spaces to 21 characters, with the name at the left and the
        // score at the right.
        assertTrue(lines[0].startsWith("ANN ") && lines[0].endsWith(" 1200") && lines[0].length() == 21);
        assertTrue(lines[1].startsWith("BOB ") && lines[1].endsWith(" 500") && lines[1].length() == 21);
        press(RIGHT_SOFT);
        waitForState(5);
    }

    @Test
    public void linesFitTheScreen() {
        // At width 12, "A LONG NAME" is cut to 9 characters, so a space and "10" fill out the 12;
        // blank lines add no row, and empty text gives null.
        assertArrayEquals(new String[] {"A LONG NA 10", "B      12345"}, ScoreBoard.toLines("A LONG NAME 10\nB 12345\n\n", 12));
        assertArrayEquals(new String[] {"B    12345", "SUE      7"}, ScoreBoard.toLines("B 12345\nSUE 7", 10));
        assertEquals(null, ScoreBoard.toLines("", 10));
    }
}
