/*
 * Runs the game against a score board URL on a port where nothing listens. The high score list
 * stays null, the board's menu item shows the browser's error page, and a new game still moves.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * With no score server the game still plays: the list stays empty and the browser shows its error
 * page.
 */
public class NoScoreBoardTest extends Emulator {
    @Test
    public void theGamePlaysWithoutTheBoard() throws Exception {
        int port;
        // Binding to port 0 gets a free port, and closing the socket at once leaves nothing
        // listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        start("http://localhost:" + port + "/");
        press(LEFT_SOFT);
        waitForState(3);
        press(FIRE);
        waitForState(5);
        assertNull(HighScoreList.entries);

        choose("SCORE BOARD");
        waitForPage("Browser error");
        press(RIGHT_SOFT);
        assertTrue(current() instanceof GameCanvas);

        choose("NEW GAME");
        waitForState(11);
        press(LEFT_SOFT);
        waitForState(10);
        hold(RIGHT, 300);
        assertTrue(GameCanvas.player.posX > 32);
        assertNull(HighScoreList.entries);
    }
}
