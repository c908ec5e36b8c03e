import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the real MIDlet in this JVM on MicroEmulator's headless device and presses its keys.
 */
public class Emulator {
    /**
     * Protected so that only the test classes, which extend this one to call its helpers without a
     * prefix, create an instance.
     */
    protected Emulator() {
    }

    /** Starts MainMidlet with ScoreBoard-URL set to url (none when null) and waits for its first screen. */
    public static void start(String url) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // ScoreBoard-URL is left out entirely when url is null, rather than written with an
            // empty value.
            w.write("MIDlet-1: Game,,MainMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                    + (url == null ? "" : "ScoreBoard-URL: " + url + "\n"));
        }
        // The system class loader makes the MIDlet share GameCanvas's static fields with the
        // tests, which read and write them directly.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "MainMidlet"});
        // State 18 on the GameCanvas is the sound question.
        waitFor(() -> GameCanvas.gameState == 18 && current() instanceof GameCanvas, "the sound question");
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, String what) throws Exception {
        // Checks every 20 ms and gives up after 20 seconds, naming the game state and the player's
        // place.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Sprite p = GameCanvas.player;
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState
                        + ", player at " + p.posX + "," + p.posY + (p.alive ? "" : ", dead") + ")");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The key codes the canvases receive for the arrows, fire and the two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Runs a change to the game's state between two ticks of its loop. */
    public static void atomically(Runnable change) {
        // Locks the screen shown now, so the change is kept out of a tick only while that screen
        // is the game's canvas.
        synchronized (current()) {
            change.run();
        }
    }

    /** Waits for the game to reach a state. */
    public static void waitForState(int state) throws Exception {
        waitFor(() -> GameCanvas.gameState == state, "game state " + state);
    }

    /** Moves through the menu shown now to an item and chooses it. */
    public static void choose(String item) throws Exception {
        // After menuItems.length presses of DOWN without reaching the item, it is taken as absent.
        for (int i = 0; !GameCanvas.menuItems[GameCanvas.selectedIndex].equals(item); i++) {
            if (i == GameCanvas.menuItems.length) {
                throw new AssertionError("no menu item " + item + " in state " + GameCanvas.gameState);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** The page the browser shows now. */
    public static Document page(BrowserScreen browser) throws Exception {
        java.lang.reflect.Field f = BrowserScreen.class.getDeclaredField("document");
        f.setAccessible(true);
        return (Document) f.get(browser);
    }

    /** The words of a page or a part of it. */
    public static String text(Component c) {
        StringBuffer sb = new StringBuffer();
        c.appendText(sb);
        return sb.toString();
    }

    /** Waits for the browser to show a page whose words contain the given ones. */
    public static Document waitForPage(String words) throws Exception {
        Document[] shown = new Document[1];
        waitFor(() -> {
            Displayable d = current();
            // While another screen is shown there is no page, so the wait goes on.
            shown[0] = d instanceof BrowserScreen ? page((BrowserScreen) d) : null;
            return shown[0] != null && text(shown[0]).contains(words);
        }, "a page with " + words);
        return shown[0];
    }

    public static Displayable current() {
        return MainMidlet.display.getCurrent();
    }

    /** Presses and releases a key on the screen shown now. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 100);
    }

    /** Holds a key down for the given time. */
    public static void hold(int keyCode, long millis) throws Exception {
        Displayable d = current();
        // Only the GameCanvas gets a release and the hold time. Other screens get just the press,
        // through Canvas's protected keyPressed.
        if (d instanceof GameCanvas) {
            ((GameCanvas) d).keyPressed(keyCode);
            Thread.sleep(millis);
            ((GameCanvas) d).keyReleased(keyCode);
        } else {
            java.lang.reflect.Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
            m.setAccessible(true);
            m.invoke(d, keyCode);
        }
        // Gives the screen time to act on the key before the next step reads the state.
        Thread.sleep(80);
    }
}
