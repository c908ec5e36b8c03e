/*
 * Drives one running MIDlet through the game's jobs, started once by start(null) before any test.
 * JUnit runs the tests in name order, and each one starts from the screen the previous one left:
 * job1 must answer the sound question that start waits for, and most later tests begin at the
 * title menu (state 5). The tests share the game's static state. The options that job6 turns off
 * are the ones job8 expects loadProgress to read back. Positions are in pixels, and most are a
 * tile column times 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, played in order through the real MIDlet on MicroEmulator's headless device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Emulator {
    /**
     * Captured when this class is initialized, so it keeps the object GameCanvas.player held then
     * and would not follow a later reassignment.
     */
    private static final Sprite player = GameCanvas.player;

    @BeforeClass
    public static void startGame() throws Exception {
        start(null);
    }

    private static void chooseFromMenu(String item) throws Exception {
        // Waiting for the title menu first keeps choose from walking the items of the screen that
        // is being left.
        waitForState(5);
        choose(item);
    }

    /** Shows the given level (0 is the first) ready to play. */
    private static void playLevel(int level) throws Exception {
        // Written under the game's lock so all three land between two ticks; resetting lives to 3
        // keeps lives lost in earlier tests from ending this game, and state 1 leads, as the waits
        // show, to state 11 and then, after LEFT_SOFT, to play in state 10.
        atomically(() -> {
            GameCanvas.currentLevel = (byte) level;
            player.lives = 3;
            GameCanvas.gameState = 1;
        });
        waitForState(11);
        press(LEFT_SOFT);
        waitForState(10);
    }

    private static void placePlayer(int x, int y) {
        atomically(() -> {
            player.setPosition(x, y);
            // Clearing blinkTimer makes the next enemy touch count, because a blinking player is
            // spared a hit.
            player.blinkTimer = 0;
            player.jumpIndex = 0;
        });
    }

    private static Actor actorOfType(int type) {
        // Searches indices 0 through spriteCount inclusive and returns the first actor of the
        // type.
        for (int i = 0; i <= GameCanvas.spriteCount; i++) {
            if (GameCanvas.sprites[i].type == type) {
                return GameCanvas.sprites[i];
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    /** A new high score opens the score board's page: its right soft key returns to the game. */
    private static void closeScoreBoard() throws Exception {
        waitFor(() -> current() instanceof BrowserScreen, "the score board");
        // The half-second pause and second check make sure the browser is still showing before
        // RIGHT_SOFT is sent to it.
        Thread.sleep(500);
        waitFor(() -> current() instanceof BrowserScreen, "the score board's page");
        press(RIGHT_SOFT);
        assertTrue(current() instanceof GameCanvas);
    }

    /** Holds UP and returns the highest point the player's top reached. */
    private static int jump(long millis) throws Exception {
        // Smaller y is higher, so the minimum of posY is the top of the jump; the watcher runs
        // 1500 ms past the hold so it also sees the rise after UP is released.
        int[] top = {player.posY};
        Thread watch = new Thread(() -> {
            long end = System.currentTimeMillis() + millis + 1500;
            while (System.currentTimeMillis() < end) {
                top[0] = Math.min(top[0], player.posY);
                Thread.yield();
            }
        });
        watch.start();
        hold(UP, millis);
        watch.join();
        return top[0];
    }

    @Test
    public void job1StartShowsSoundQuestionLogoCreditsAndTitleMenu() throws Exception {
        assertEquals(GameCanvas.texts[13], "ENABLE SOUND?");
        press(LEFT_SOFT);
        // LEFT_SOFT answers yes to the sound question.
        assertTrue(AudioPlayer.soundEnabled);
        waitForState(3);
        assertNotNull("the logo step loads the player's sheet", Sprite.spriteSheet);
        press(FIRE);
        waitForState(5);
        assertEquals("NEW GAME", GameCanvas.menuItems[0]);
        assertEquals("HI SCORE 0", Sprite.highScoreText);
    }

    @Test
    public void job2PlayALevel() throws Exception {
        chooseFromMenu("NEW GAME");
        waitForState(11);
        press(LEFT_SOFT);
        waitForState(10);
        // Spawn column 2 times 16.
        assertEquals(32, player.posX);

        hold(RIGHT, 400);
        assertTrue("walks right", player.posX > 48);
        placePlayer(64, 162);
        int tapped = jump(0);
        // Lets the tapped jump land before the held one starts.
        Thread.sleep(1000);
        int held = jump(700);
        // The held jump must top out more than one tile (16 px) above the tapped one.
        assertTrue("a held jump goes higher: " + held + " < " + tapped, held < tapped - 16);

        ((GameCanvas) current()).keyPressed(DOWN);
        Thread.sleep(150);
        assertTrue("ducks", player.crouching);
        ((GameCanvas) current()).keyReleased(DOWN);
        Thread.sleep(150);
        assertFalse(player.crouching);

        // the question block at column 10 gives a coin and turns into the used block
        int score = player.score;
        int coins = player.coins;
        // Column 10, under the question block at row 8, whose tile goes from 3 to 4.
        placePlayer(160, 162);
        jump(300);
        assertEquals(4, GameCanvas.getTile(10, 8));
        assertEquals(score + 100, player.score);
        assertEquals(coins + 1, player.coins);

        // the one at column 13 lets the power-up out
        placePlayer(208, 162);
        jump(300);
        Actor powerUp = actorOfType(6);
        // The power-up is followed until phase 2; the extra second lets it travel before the
        // player is placed on its x.
        waitFor(() -> powerUp.active && powerUp.phase == 2, "the power-up");
        Thread.sleep(1000);
        placePlayer(powerUp.posX, 162);
        waitFor(() -> player.power == 1, "the power-up taken");

        // powered up, the player breaks bricks
        placePlayer(272, 162);
        jump(300);
        assertEquals(0, GameCanvas.getTile(17, 8));

        // coins on the ground
        coins = player.coins;
        // Column 5, so walking right crosses the coin at column 6, row 11.
        placePlayer(80, 162);
        hold(RIGHT, 600);
        assertEquals(0, GameCanvas.getTile(6, 11));
        assertTrue(player.coins > coins);

        // stomp a walker
        Actor walker = actorOfType(1);
        score = player.score;
        // Dropping from 60 px above the walker lands on it, which scores 200 rather than hurting.
        placePlayer(walker.posX, walker.posY - 60);
        waitFor(() -> !walker.awake, "the walker stomped");
        assertTrue(player.alive);
        assertEquals(score + 200, player.score);

        // the HUD: lives, power, time and coins in the small font's colour
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        ((GameCanvas) current()).paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Compares one pixel just inside the screen margin with the top-left pixel of the small
        // font image, ignoring alpha.
        screen.getRGB(pixel, 0, 1, GameCanvas.marginX + 1, GameCanvas.marginY + 1, 1, 1);
        int[] font = new int[1];
        GameCanvas.fontSmall.getRGB(font, 0, 1, 0, 0, 1, 1);
        assertEquals(font[0] & 0xFFFFFF, pixel[0] & 0xFFFFFF);

        // the second level: ladder, spring, shell, checkpoint block and extra life
        playLevel(1);
        // Column 23 holds the ladder; holding UP there starts a climb, and the climb ends standing
        // at y 6 * 16 - 30 = 66.
        placePlayer(368, 162);
        hold(UP, 100);
        assertTrue("climbs", player.climbing);
        ((GameCanvas) current()).keyPressed(UP);
        waitFor(() -> !player.climbing && !player.inAir && player.posY == 6 * 16 - 30, "the ladder's top");
        ((GameCanvas) current()).keyReleased(UP);

        // Column 19 is the spring: tile 10 while pressed, back to 9 once it has thrown the player
        // above y 60.
        placePlayer(304, 100);
        waitFor(() -> player.direction == 0 && GameCanvas.getTile(19, 11) == 10, "the spring pressed");
        waitFor(() -> player.posY < 60, "the spring's throw");
        assertEquals(9, GameCanvas.getTile(19, 11));

        Actor shell = actorOfType(2);
        // Stomping the landed shell turns it into type 4 and stops it; touching it from its left
        // (x - 8) kicks it rightwards (dirX 1).
        waitFor(() -> shell.posY == 168, "the shell on the ground");
        placePlayer(shell.posX, 90);
        waitFor(() -> shell.type == 4 && !shell.awake, "the shell stomped");
        placePlayer(shell.posX - 8, 162);
        waitFor(() -> shell.awake, "the shell kicked");
        assertEquals(1, shell.dirX);

        placePlayer(128, 162);
        // The block at column 8 saves the checkpoint as level 1, column 8, row 9.
        jump(300);
        assertEquals(1, GameCanvas.savedLevel);
        assertEquals(8, GameCanvas.savedX);
        assertEquals(9, GameCanvas.savedY);

        int lives = player.lives;
        // Column 6; the block there releases the type-7 extra life.
        placePlayer(96, 162);
        jump(300);
        Actor life = actorOfType(7);
        waitFor(() -> life.active && life.phase == 2, "the extra life");
        Thread.sleep(1000);
        placePlayer(life.posX, 162);
        waitFor(() -> player.lives == lives + 1, "the extra life taken");
    }

    @Test
    public void job3LoseLivesUntilGameOver() throws Exception {
        playLevel(0);
        int lives = player.lives;
        Actor walker = actorOfType(1);
        // Power 1 absorbs the first hit, so a second placement is needed for the death.
        atomically(() -> player.power = 1);
        placePlayer(walker.posX, 162);
        waitFor(() -> player.power == 0, "the hit that power absorbs");
        assertTrue(player.alive);

        placePlayer(walker.posX, 162);
        waitFor(() -> !player.alive, "the enemy's hit");
        waitForState(11);
        assertEquals(lives - 1, player.lives);
        press(LEFT_SOFT);
        waitForState(10);

        // Column 30 is the pit in level 1.
        placePlayer(30 * 16, 120);
        waitForState(11);
        assertEquals("a pit", lives - 2, player.lives);
        press(LEFT_SOFT);
        waitForState(10);

        // Three clock units left run out quickly and cost a life.
        atomically(() -> GameCanvas.timer = 3);
        waitForState(11);
        assertEquals("the clock", lives - 3, player.lives);

        playLevel(1);
        // With no lives left, the next death ends the game (state 14), and the score counts as a
        // new high score, so the board page opens.
        atomically(() -> player.lives = 0);
        placePlayer(28 * 16, 162);
        waitForState(14);
        assertEquals("GAME OVER", GameCanvas.texts[25]);
        press(RIGHT_SOFT);
        closeScoreBoard();
        waitForState(5);
    }

    @Test
    public void job4ReachEachGoalToTheEnding() throws Exception {
        for (int level = 0; level < 4; level++) {
            playLevel(level);
            // Column 43 is a few tiles before each level's goal; state 13 is the goal, and after
            // the fourth level the game reaches the ending (state 16).
            placePlayer(43 * 16, 162);
            hold(RIGHT, 800);
            waitForState(13);
            int next = level + 1;
            waitFor(() -> GameCanvas.currentLevel == next && GameCanvas.gameState != 13, "the next level");
        }
        waitForState(16);
        press(RIGHT_SOFT);
        waitForState(5);
    }

    @Test
    public void job5Pause() throws Exception {
        playLevel(0);
        press(LEFT_SOFT);
        waitForState(4);
        assertEquals(GameCanvas.texts[7], GameCanvas.menuItems[0]);
        press(FIRE);
        waitForState(10);

        // pauseApp sets state 4 before it returns, so no wait is needed.
        MainMidlet.instance.pauseApp();
        assertEquals("the host's pause opens the menu", 4, GameCanvas.gameState);
        MainMidlet.instance.startApp();
        press(DOWN);
        press(FIRE);
        waitFor(() -> GameCanvas.menuKind == 2, "options");
        press(UP);
        press(FIRE);
        waitFor(() -> GameCanvas.menuKind == 1, "the pause menu again");
        press(UP);
        press(FIRE);
        waitForState(5);
    }

    @Test
    public void job6Options() throws Exception {
        chooseFromMenu("OPTIONS");
        waitFor(() -> "SOUND ON".equals(GameCanvas.menuItems[0]), "the options menu");
        press(FIRE);
        waitFor(() -> "SOUND OFF".equals(GameCanvas.menuItems[0]), "sound off");
        assertFalse(AudioPlayer.soundEnabled);
        press(DOWN);
        press(FIRE);
        waitFor(() -> "VIBRATION OFF".equals(GameCanvas.menuItems[1]), "vibration off");
        assertFalse(AudioPlayer.vibrateEnabled);
        press(DOWN);
        press(FIRE);
        waitFor(() -> GameCanvas.menuKind == 0, "the title menu");
    }

    @Test
    public void job7HelpPages() throws Exception {
        chooseFromMenu("HELP");
        waitForState(7);
        assertTrue("more than one page", GameCanvas.helpLines.length > GameCanvas.linesPerPage);
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.selectedIndex == 1, "the second page");
        press(RIGHT_SOFT);
        waitFor(() -> GameCanvas.selectedIndex == 0, "the first page");
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitForState(5);
    }

    @Test
    public void job8ContinueTheSavedGameThenQuit() throws Exception {
        playLevel(1);
        placePlayer(128, 162);
        jump(300);
        assertEquals(8, GameCanvas.savedX);
        // A zero score keeps leaving this game from raising a new high score and opening the
        // board.
        atomically(() -> player.score = 0);
        press(LEFT_SOFT);
        waitForState(4);
        press(UP);
        press(FIRE);

        chooseFromMenu("NEW GAME");
        // A saved game makes NEW GAME ask first (state 6); LEFT_SOFT continues from the checkpoint
        // at column 8 of level 1.
        waitForState(6);
        press(LEFT_SOFT);
        waitForState(11);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(8 * 16, player.posX);
        press(RIGHT_SOFT);
        chooseFromMenu("QUIT");
        waitFor(() -> !GameCanvas.running && MainMidlet.paused, "the game to stop");

        // a restart reads back the saved game and the options
        GameCanvas.savedLevel = -1;
        GameCanvas.savedX = 0;
        AudioPlayer.soundEnabled = true;
        AudioPlayer.vibrateEnabled = true;
        GameCanvas.loadProgress();
        assertEquals(1, GameCanvas.savedLevel);
        assertEquals(8, GameCanvas.savedX);
        assertFalse(AudioPlayer.soundEnabled);
        assertFalse(AudioPlayer.vibrateEnabled);
    }
}
