import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game's jobs rest on, on level 1 as a new game loads it.
 */
public class GameRulesTest extends Emulator {
    @BeforeClass
    public static void loadTheFirstLevel() throws Exception {
        start(null);
        press(LEFT_SOFT);
        waitForState(3);
        press(FIRE);
        waitForState(5);
        choose("NEW GAME");
        waitForState(11);
    }

    @Test
    public void theLevelIsReadWithItsPropertiesTilesAndEnemies() {
        assertEquals(48, GameCanvas.levelWidth);
        assertEquals(14, GameCanvas.levelHeight);
        assertEquals(2, GameCanvas.player.spawnX);
        assertEquals(11, GameCanvas.player.spawnY);
        assertEquals(200, GameCanvas.timer);
        assertEquals(320, GameCanvas.tileTypes[Sprite.clearTile]);
        assertEquals(Sprite.clearTile + 1, Sprite.solidTile);
        assertEquals("the used block is solid", 3, GameCanvas.tileTypes[GameCanvas.specialTile]);
        assertEquals(2, GameCanvas.getTile(29, 12));
        assertEquals("the pit", 0, GameCanvas.getTile(30, 13));
        assertEquals(3, GameCanvas.getTile(10, 8));
        assertEquals(6, GameCanvas.getTile(45, 10));
        assertEquals(2, GameCanvas.spriteCount);
        assertEquals(6, GameCanvas.sprites[0].type);
        assertEquals(24 * 16, GameCanvas.sprites[1].startX);
    }

    @Test
    public void runLengthTilesWrapOnceAndSkipEmptyRuns() throws Exception {
        Method build = GameCanvas.class.getDeclaredMethod("buildLevel", boolean.class);
        build.setAccessible(true);
        byte[][] map = GameCanvas.tileMap;
        int width = GameCanvas.levelWidth;
        short[] data = GameCanvas.tileData;
        short[] spawns = GameCanvas.enemySpawns;
        byte count = GameCanvas.spriteCount;
        Actor[] sprites = GameCanvas.sprites.clone();
        synchronized (current()) {
            try {
                GameCanvas.tileMap = new byte[4][4];
                GameCanvas.levelWidth = 3;
                GameCanvas.tileData = new short[] {0x0102, 0x0100, 0x0203, 0x0105, 0x0163};
                GameCanvas.enemySpawns = new short[0];
                build.invoke(current(), true);
                assertArrayEquals(new byte[] {2, 0, 3, 0}, GameCanvas.tileMap[0]);
                assertArrayEquals("wrapped, and an unknown tile is empty", new byte[] {3, 5, 0, 0}, GameCanvas.tileMap[1]);
            } finally {
                GameCanvas.tileMap = map;
                GameCanvas.levelWidth = width;
                GameCanvas.tileData = data;
                GameCanvas.enemySpawns = spawns;
                GameCanvas.spriteCount = count;
                GameCanvas.sprites = sprites;
            }
        }
    }

    @Test
    public void groundIsTheFirstSolidTileBelow() {
        int height = GameCanvas.mapHeight * 16;
        assertEquals(height - 12 * 16, GameCanvas.findGroundY(5 * 16, 0));
        assertEquals("on the block", height - 8 * 16, GameCanvas.findGroundY(10 * 16 + 3, 7 * 16));
        assertEquals("over the pit", -1, GameCanvas.findGroundY(30 * 16, 9 * 16));
    }

    @Test
    public void aStompKillsAndATouchHurts() {
        synchronized (current()) {
            Sprite player = new Sprite();
            player.reset(20, 10);
            Actor walker = new Actor(20, 11, 1);
            player.dying = true;
            player.direction = -1;
            player.deathIndex = 5;
            player.setPosition(walker.posX, walker.posY - 20);
            walker.onEnemyCollision(player);
            assertFalse(walker.awake);
            assertEquals(200, player.score);
            player.release();
            assertEquals("bounces", 1, player.direction);
            assertEquals(10, player.deathIndex);

            Actor other = new Actor(20, 11, 1);
            player.reset(20, 10);
            player.setPosition(other.posX, other.posY - 14);
            player.power = 1;
            other.onEnemyCollision(player);
            assertFalse("the first touch is forgiven", player.crouching);
            other.onEnemyCollision(player);
            assertTrue(player.crouching);
            player.release();
            assertEquals("power absorbs the hit", 0, player.power);
            assertTrue(player.alive);
            player.release();
            assertTrue("blinking spares", player.alive);
            player.blinkTimer = 0;
            player.release();
            assertFalse(player.alive);
        }
    }

    @Test
    public void archivesOpenEntriesByName() throws IOException {
        InputStream in = GameRulesTest.class.getResourceAsStream("/aud");
        ArchiveStream archive = new ArchiveStream(in);
        int size = archive.openEntry("s");
        byte[] data = new byte[size];
        assertEquals(size, archive.read(data));
        assertEquals("MThd", new String(data, 0, 4, "US-ASCII"));
        assertEquals("the entry ends", -1, archive.read());
        archive.close();
        assertEquals(-1, new ArchiveStream(GameRulesTest.class.getResourceAsStream("/aud")).openEntry("x"));
        try {
            new ArchiveStream(new ByteArrayInputStream("PKZIP".getBytes("US-ASCII")));
            fail();
        } catch (IOException expected) {
        }
    }
}
