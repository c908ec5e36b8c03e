import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
        assertEquals(320, GameCanvas.tileTypes[Sprite.springTile]);
        assertEquals(Sprite.springTile + 1, Sprite.pressedSpringTile);
        assertEquals("the used block is solid", 3, GameCanvas.tileTypes[GameCanvas.usedBlockTile]);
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
        int[] types = GameCanvas.tileTypes;
        byte patterns = GameCanvas.patternCount;
        byte[][] frames = {GameCanvas.patternMin.clone(), GameCanvas.patternMax.clone(), GameCanvas.patternCurrent.clone()};
        synchronized (current()) {
            try {
                GameCanvas.tileMap = new byte[4][4];
                GameCanvas.levelWidth = 3;
                GameCanvas.tileData = new short[] {0x0102, 0x0100, 0x0203, 0x0105, 0x0163};
                GameCanvas.enemySpawns = new short[0];
                build.invoke(current(), true);
                assertArrayEquals(new byte[] {2, 0, 3, 0}, GameCanvas.tileMap[0]);
                assertArrayEquals("wrapped, and an unknown tile is empty", new byte[] {3, 5, 0, 0}, GameCanvas.tileMap[1]);

                GameCanvas.tileTypes = new int[40];
                java.util.Arrays.fill(GameCanvas.tileTypes, 0, 32, 0x80);
                GameCanvas.patternCount = 0;
                build.invoke(current(), true);
                assertEquals("sixteen animated pairs keep the last pattern", 14, GameCanvas.patternCount);
                assertEquals(14, GameCanvas.tileTypes[30] >> 16);
            } finally {
                GameCanvas.tileTypes = types;
                GameCanvas.patternCount = patterns;
                System.arraycopy(frames[0], 0, GameCanvas.patternMin, 0, frames[0].length);
                System.arraycopy(frames[1], 0, GameCanvas.patternMax, 0, frames[1].length);
                System.arraycopy(frames[2], 0, GameCanvas.patternCurrent, 0, frames[2].length);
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
            player.inAir = true;
            player.direction = -1;
            player.jumpStep = 5;
            player.setPosition(walker.posX, walker.posY - 20);
            walker.onPlayerCollision(player);
            assertFalse(walker.awake);
            assertEquals(200, player.score);
            player.endCollisionCheck();
            assertEquals("bounces", 1, player.direction);
            assertEquals(10, player.jumpStep);

            Actor other = new Actor(20, 11, 1);
            player.reset(20, 10);
            player.setPosition(other.posX, other.posY - 14);
            player.power = 1;
            other.onPlayerCollision(player);
            assertFalse("the first touch is forgiven", player.hurtPending);
            other.onPlayerCollision(player);
            assertTrue(player.hurtPending);
            player.endCollisionCheck();
            assertEquals("power absorbs the hit", 0, player.power);
            assertTrue(player.alive);
            player.endCollisionCheck();
            assertTrue("blinking spares", player.alive);
            player.blinkTimer = 0;
            player.endCollisionCheck();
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
        for (String bad : new String[] {"PKZIP", "AJPK\u0010\u0000\u0001"}) {
            try {
                new ArchiveStream(new ByteArrayInputStream(bad.getBytes("ISO-8859-1")));
                fail(bad);
            } catch (IOException expected) {
            }
        }

        InputStream shortSkips = new FilterInputStream(GameRulesTest.class.getResourceAsStream("/aud")) {
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 8));
            }
        };
        archive = new ArchiveStream(shortSkips);
        data = new byte[archive.openEntry("l0")];
        archive.read(data);
        assertEquals("a stream that skips less", "MThd", new String(data, 0, 4, "US-ASCII"));
    }

    @Test
    public void aRiderCollectsTheCoinAheadOfIt() {
        synchronized (current()) {
            byte coin = GameCanvas.getTile(6, 11);
            int state = GameCanvas.gameState;
            try {
                GameCanvas.gameState = 10;
                Sprite rider = new Sprite();
                rider.reset(5, 11);
                Actor platform = new Actor(5, 12, 3);
                platform.dirX = 1;
                platform.velY = 0;
                rider.setPosition(5 * 16, 11 * 16);
                rider.rideTarget = platform;
                rider.riding = true;
                rider.rideOffset = 1;
                rider.update();
                assertEquals(0, GameCanvas.getTile(6, 11));
                assertEquals(100, rider.score);
            } finally {
                GameCanvas.gameState = state;
                GameCanvas.setTile(6, 11, coin);
            }
        }
    }

    @Test
    public void recentSpritesKeepTheLastFive() {
        synchronized (current()) {
            Actor[] recent = GameCanvas.recentSprites.clone();
            byte count = GameCanvas.recentCount;
            try {
                GameCanvas.recentCount = 0;
                Actor last = null;
                for (int i = 0; i < 6; i++) {
                    last = new Actor(20, 11, 4);
                }
                assertEquals(5, GameCanvas.recentCount);
                assertEquals(last, GameCanvas.recentSprites[4]);
            } finally {
                GameCanvas.recentSprites = recent;
                GameCanvas.recentCount = count;
            }
        }
    }

    @Test
    public void aWaterParticleIsFreedOnATallScreen() {
        synchronized (current()) {
            int height = GameCanvas.screenHeight;
            try {
                GameCanvas.screenHeight = 300;
                Effect.resetPool();
                Effect drop = Effect.spawn(0, 0, (short) 4);
                Graphics g = Image.createImage(8, 8).getGraphics();
                for (int i = 0; i <= 150; i++) {
                    Effect.renderAll(g, 0, 0);
                }
                assertEquals(-1, drop.code);
            } finally {
                GameCanvas.screenHeight = height;
                Effect.resetPool();
            }
        }
    }

    /** A sound whose player's state is kept in state[i]. */
    private static AudioPlayer sound(int[] state, int i) throws Exception {
        AudioPlayer sound = new AudioPlayer();
        Field player = AudioPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(sound, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (p, m, args) -> {
            if (m.getName().equals("getState")) {
                return state[i];
            } else if (m.getName().equals("start")) {
                state[i] = Player.STARTED;
            }
            return m.getReturnType() == long.class ? Long.valueOf(0) : null;
        }));
        return sound;
    }

    @Test
    public void aSoundPlaysAfterTheLastOneEndedAndAFailedLoadIsSilent() throws Exception {
        synchronized (current()) {
            AudioPlayer.stopAll();
            int[] state = {Player.PREFETCHED, Player.PREFETCHED};
            AudioPlayer first = sound(state, 0);
            first.play();
            assertEquals(Player.STARTED, state[0]);
            state[0] = Player.PREFETCHED;
            sound(state, 1).play();
            assertEquals("the first one played to its end", Player.STARTED, state[1]);
            AudioPlayer.stopAll();
            new AudioPlayer().play();
        }
    }
}
