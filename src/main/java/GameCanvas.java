/*
 * Runs a platform game on a full-screen canvas: run repeats one updateGameState tick and a
 * synchronous repaint about every 50 ms, and the integer gameState selects both the update step
 * and what paint draws. Static state is shared by the update, paint and key callbacks;
 * updateGameState and paint are synchronized on the canvas, and the key callbacks take that lock
 * only to change player.keys during play. Startup passes states 0, 18, 15, 2 and 3, and a game
 * moves through loading (1), level preparation (8), the intro (11) and play (10). loadLevel parses
 * level entries that buildLevel expands into tileMap and sprites.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    
    private static final int[] paletteColors = new int[]{10073855, 12637406, 1774339, 16645542};
    /**
     * The 128 defaults only hold until setupScreen, run in state 0, replaces them with the canvas
     * size; wrapText and the layout code read them afterwards.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;    

    /**
     * A row is chosen by a slope id taken from bits 8 to 15 of a tile type, and each non-empty row
     * holds 16 heights indexed by the pixel column inside the tile, so findGroundY needs tileWidth
     * of at most 16.
     */
    public static final byte[][] slopeHeights;

    static {
        slopeHeights = new byte[][]{
            new byte[0],
            {0x00, 0x01, 0x01, 0x02, 0x03, 0x04, 0x04, 0x04, 0x05, 0x05, 0x06, 0x06, 0x06, 0x07, 0x07, 0x07},
            {0x08, 0x09, 0x09, 0x0A, 0x0B, 0x0C, 0x0C, 0x0C, 0x0D, 0x0D, 0x0E, 0x0E, 0x0E, 0x0F, 0x0F, 0x0F},
            {0x0F, 0x0F, 0x0F, 0x0E, 0x0E, 0x0E, 0x0D, 0x0D, 0x0C, 0x0C, 0x0C, 0x0B, 0x0A, 0x09, 0x09, 0x08},
            {0x07, 0x07, 0x07, 0x06, 0x06, 0x06, 0x05, 0x05, 0x04, 0x04, 0x04, 0x03, 0x02, 0x01, 0x01, 0x00}};
    }
    
    /**
     * Level size in tiles as read from the level header; setupMap makes the map one tile larger in
     * each direction, while buildLevel wraps runs of tile data at levelWidth, not at mapWidth.
     */
    public static int levelWidth = 0;
    public static int levelHeight = 0;
    public static int risingSlopes;
    /**
     * Indexed by tile id, with entry 0 always 0 for the empty tile. Bits read here: bit 0 marks a
     * solid tile in findGroundY, 0x10 hides a tile in drawMap, 0x80 marks an animated pattern tile
     * whose pattern index buildLevel stores in bits 16 to 23, and flags 33 mark a slope whose
     * slope id sits in bits 8 to 15.
     */
    public static int[] tileTypes;
    public static int[] enemyTypes;
    /**
     * Run-length encoded map: in each short the high byte, read unsigned, is the run length and
     * the low byte the tile id, with id 0 leaving cells untouched; for example 0x0305 writes tile
     * 5 into three cells.
     */
    public static short[] tileData;
    /**
     * Flat triples of tile x, tile y and an index into enemyTypes; buildLevel skips triples whose
     * index is negative.
     */
    public static short[] enemySpawns;
    public static byte usedBlockTile = 0;
    private static final String[] levelKeys;

    static {
        // The position of each key is its index in levelProps, so reordering the keys changes
        // which byte prepareLevel reads as background (0), tileset (2), music (3) and time (4).
        // The last two keys are not stored in levelProps but go to the player's spawn point.
        levelKeys = new String[]{"background", "backcolor", "tileset", "music", "time", "fxs", "herox", "heroy"};
    }

    public static byte[] levelProps = new byte[levelKeys.length];
    public static byte[][] tileMap = null;
    public static int mapWidth;
    public static int mapHeight;
    public static int scrollPages;
    public static int worldWidth;
    public static int worldHeight;
    private static final int MAX_PATTERNS = 15;
    /**
     * Pattern slots start at 1 because addPattern increments before storing; slot 0 is never
     * filled, so at most MAX_PATTERNS - 1 = 14 patterns exist.
     */
    public static byte patternCount = 0;
    public static byte[] patternMin = new byte[MAX_PATTERNS];
    public static byte[] patternMax = new byte[MAX_PATTERNS];
    public static byte[] patternCurrent = new byte[MAX_PATTERNS];
    public static int tileWidth;
    public static int tileHeight;
    public static int tilesPerRow = 0;
    /**
     * Number of tile columns and rows drawMap paints; setupMap sets them to the whole map, and
     * prepareLevel then narrows them to the screen through setViewSize.
     */
    private static int viewCols = 5;
    private static int viewRows = 5;
    /**
     * Countdown for updatePatterns: patterns step once when it reaches 0 and it is reset to 2, so
     * they advance every third game tick.
     */
    private static int animDelay = 2;
    /**
     * Shake state for up to two map tiles, set by setShake and advanced by drawMap: shakeOffset is
     * the current vertical pixel offset, shakeStep is added on each draw, and the direction flips
     * when shakeOffset equals shakeLimit. shakeTargets holds column, row, column, row.
     */
    public static int shakeOffset = 0;
    public static int shakeLimit = 0;
    public static int shakeStep = 0;
    public static int[] shakeTargets = new int[4];
    public static final Sprite player = new Sprite();
    /**
     * One timestamp shared by every isDelayElapsed caller and by the blink checks in drawHud and
     * paint, so callers with different delays restart each other's timing.
     */
    private static long lastActionTime = 0L;
    public static int marginX = 0;
    public static int marginY = 0;
    /**
     * menuKind is one of the MENU_ constants, gameState drives both updateGameState and paint, and
     * submenuIndex records which menu the options menu returns to on Back.
     */
    public static int menuKind = 0;
    public static int gameState = 0;
    public static int submenuIndex = 0;
    /**
     * Cache markers compared in prepareLevel to skip reloading the level file, background, tileset
     * and music; -1 means nothing loaded, and releaseImages puts them all back to -1.
     */
    private static byte loadedLevel = -1;
    public static byte currentLevel = 0;
    private static byte loadedBackground = -1;
    public static byte loadedTileset = -1;
    private static int backgroundWidth = 0;
    /**
     * Which image batch loadNextImageBatch loads next; paint also draws the loading bar as
     * loadStep fifths of the screen width.
     */
    private static short loadStep = 0;
    public static Image backgroundImage = null;
    public static Image fontLarge = null;
    public static Image fontSmall = null;
    public static Image[] effectImages = null;
    public static Image[] enemyImages;

    public static Image tileImage = null;
    /**
     * After buildLevel this holds the index of the last filled sprite slot, not a count, because
     * buildLevel decrements it after spawning; the loops in updateSprites, activateSprite and
     * paint therefore run up to and including it.
     */
    public static byte spriteCount = 0;

    public static Actor[] sprites = new Actor[35];
    public static Actor focusSprite;
    public static byte recentCount = 0;

    /**
     * Up to five actors that updateSprites tests for actor-to-actor collisions, filled by
     * addRecentSprite and cleared by prepareLevel.
     */
    public static Actor[] recentSprites = new Actor[5];
    public static AudioPlayer menuMusic = new AudioPlayer();
    public static AudioPlayer gameMusic = new AudioPlayer();
    public static byte loadedMusic = -1;
    private static int constCounter = 0;
    /**
     * Each constant is the next value of constCounter, giving indices 0 to 27 into texts;
     * loadTexts reads the localized strings in exactly this order, so a new entry must take the
     * same position here and in the text resource.
     */
    private static final int textTitle = constCounter;
    private static final int textNewGame = ++constCounter;
    private static final int textOptions = ++constCounter;
    private static final int textHelp = ++constCounter;
    private static final int textScoreBoard = ++constCounter;
    private static final int textQuit = ++constCounter;
    private static final int textSelect = ++constCounter;
    private static final int textBack = ++constCounter;
    private static final int textStart = ++constCounter;
    private static final int textYes = ++constCounter;
    private static final int textNo = ++constCounter;
    private static final int textNext = ++constCounter;
    private static final int textContinueSaved = ++constCounter;
    private static final int textEnableSound = ++constCounter;
    private static final int textSoundOn = ++constCounter;
    private static final int textSoundOff = ++constCounter;
    private static final int textVibrationOn = ++constCounter;
    private static final int textVibrationOff = ++constCounter;
    private static final int textPauseTitle = ++constCounter;
    private static final int textOptionsTitle = ++constCounter;
    private static final int textHighScore = ++constCounter;
    public static final int textScore = ++constCounter;
    private static final int textLevelClear = ++constCounter;
    private static final int textTimeUp = ++constCounter;
    private static final int textLoading = ++constCounter;
    private static final int textGameOver = ++constCounter;
    public static final int textHit = ++constCounter;
    public static final int textCheckpoint = ++constCounter;
    /**
     * The prefix increment makes the length one more than the last index, 28, and leaves
     * constCounter at 28, the number of entries loadTexts reads into this array.
     */
    public static final String[] texts = new String[++constCounter];
    public static String[] mainMenuItems;
    public static String[] pauseMenuItems;
    public static String[] optionsMenuItems;

    public static int selectedIndex = 0;
    /**
     * texts is only allocated at this point, so menuTitle and menuItems start as null; setMenu
     * fills them once loadTexts has run.
     */
    public static String menuTitle = texts[textTitle];
    public static String[] menuItems = mainMenuItems;
    /**
     * Set by the key callbacks and cleared by updateGameState when it consumes the press; a
     * selectedIndex of -1 next to it means the right soft key (-7) was pressed.
     */
    public static boolean actionPressed = false;
    private static String levelTitle = null;
    private static String[] endingLines;

    /**
     * Drawn in state 3 from the last line upward at the bottom of the screen.
     */
    public static final String[] creditLines = new String[]{
        "DEVELOPED BY",
        "BRIGHTWORKS",
        "2006"};

    public static String[] helpLines;
    public static String[] scoreLines;
    /**
     * linesPerPage and the padded sizes come from setupScreen; paddedWidth and paddedHeight are
     * the screen rounded up toward whole 16-pixel tiles and bound the camera and the drawn area.
     */
    public static int linesPerPage = 0;
    public static int paddedWidth;
    public static int paddedHeight;
    public static int offsetY;
    public static int offsetX;
    /**
     * Checkpoint and resume data: savedLevel of -1 means no saved game, which makes New Game skip
     * the continue prompt. saveProgress and loadProgress write and read these fields.
     */
    public static byte savedLevel = -1;
    public static int savedX = 0;
    public static int savedY = 0;
    public static int savedScore = 0;
    public static short savedPower = 0;
    public static int menuHalfWidth;
    /**
     * Counts different things per state: title ticks in states 2 and 3, level seconds in state 10,
     * and a drain counter in the level-clear state 13, where paint fades once it drops below 48.
     */
    public static short timer = 200;
    /**
     * Camera bounds and look-ahead: player.offsetX is kept between 0 and maxCameraX, and
     * cameraShift is the distance from the camera's left edge to the player, moved between
     * scrollMarginX and scrollMarginRight in state 10.
     */
    public static int maxCameraY;
    public static int maxCameraX = 0;
    public static int cameraShift = 0;
    public static int scrollMarginX;
    public static int scrollMarginRight;
    /**
     * Horizontal offset of the repeating background, a quarter of the camera x wrapped by screen
     * width, so the background scrolls slower than the map.
     */
    private static int backgroundScroll;
    /**
     * Clearing running ends the loop in run, which then saves progress and destroys the MIDlet.
     */
    public static boolean running = true;
    public static boolean jumpHeld = false;
    private static boolean blinkOn = false;
    /**
     * fadeStep grows in drawFade and is reset by prepareLevel; fadeDone tells state 13 the fade
     * has covered the screen. shakeFrames makes paint shift the world down 4 pixels on every
     * second frame while it counts down.
     */
    public static int fadeStep = 0;
    public static boolean fadeDone = false;
    public static byte shakeFrames = 0;
    private static MainMidlet midlet;

    private static void readLevelProperties(DataInputStream in) {
        // Only the first six keys are copied to levelProps; herox and heroy are handled after the
        // inner loop. Unknown keys are read and ignored, and any exception ends reading silently,
        // keeping the entries read so far.
        int keyCount = levelKeys.length - 2;
        try {
            short entryCount = in.readShort();
            
            for (int pair = 0; pair < entryCount; ++pair) {
                String key = in.readUTF();
                byte value = in.readByte();
                
                for (int i = 0; i < keyCount; ++i) {
                    if (levelKeys[i].equals(key)) {
                        levelProps[i] = value;
                        break;
                    }
                }
                
                // Spawn coordinates come from a single signed byte, so each lies between -128 and
                // 127.
                if (key.equals(levelKeys[6])) {
                    player.spawnX = value;
                } else if (key.equals(levelKeys[7])) {
                    player.spawnY = value;
                }
            }
        } catch (Exception e) {
        }
    }

    private static final void readLevelSection(DataInputStream in) {
        try {
            // Each section starts with 5 skipped bytes, an identifier, a second string read and
            // discarded, and 2 more skipped bytes; only the identifiers tiles and enemies are
            // decoded, and nothing further is read for any other.
            in.skip(5L);
            String id = in.readUTF();
            in.readUTF();
            in.skip(2L);

            if (id.equals("tiles")) {
                short count = in.readShort();
                // Slot 0 is kept for the empty tile so tile ids from tileData index this array
                // directly; the count stored ids land at indices 1 to count.
                tileTypes = new int[count + 1];
                tileTypes[0] = 0;
                
                for (int t = 0; t < count; ++t) {
                    int typeVal = in.readUnsignedShort();
                    tileTypes[t + 1] = typeVal;
                    
                    // A tile whose low bits include 0xB and whose high byte is 15 is recorded as
                    // usedBlockTile, and its type is replaced with 3.
                    if ((typeVal & 0xB) == 0xB && (typeVal >> 8 & 0xFF) == 15) {
                        usedBlockTile = (byte)(t + 1);
                        tileTypes[t + 1] = 3;
                    }
                    
                    // The tile after the spring tile is taken to be the pressed spring, so these
                    // two must sit next to each other in the tileset.
                    if (typeVal == 320) {
                        Sprite.springTile = (byte)(t + 1);
                        Sprite.pressedSpringTile = (byte)(t + 2);
                    }
                }
            } else if (id.equals("enemies")) {
                short count = in.readShort();
                // Index 0 holds 0, and the stored values fill indices 1 to count.
                enemyTypes = new int[count + 1];
                enemyTypes[0] = 0;
                
                for (int e = 0; e < count; ++e) {
                    enemyTypes[e + 1] = in.readUnsignedShort();
                }
            }
        } catch (Exception ex) {
        }
    }

    private static final void readSpawnSection(DataInputStream in) {
        try {
            // A spawn section begins with its kind and a flag; the enemy list is read only when
            // the flag is false and the tile data only when it is true, otherwise nothing more is
            // read for the section.
            String type = in.readUTF();
            
            if (type.equals("enemies")) {
                if (!in.readBoolean()) {
                    // The stored count is of enemies, so the array holds three shorts per enemy:
                    // x, y and type index. The type is read as an unsigned char and narrowed to
                    // short, so 0xFFFF becomes -1 and buildLevel skips it.
                    enemySpawns = new short[in.readShort() * 3];
                    
                    for (int s = 0; s < enemySpawns.length; s += 3) {
                        enemySpawns[s] = in.readShort();
                        enemySpawns[s + 1] = in.readShort();
                        enemySpawns[s + 2] = (short)in.readChar();
                    }
                }
            } else if (type.equals("tiles")) {
                if (in.readBoolean()) {
                    // The first short is read and discarded; the second gives the number of
                    // run-length entries.
                    in.readShort();
                    tileData = new short[in.readShort()];
                    
                    for (int t = 0; t < tileData.length; ++t) {
                        tileData[t] = in.readShort();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads a level entry from the /lev archive into levelWidth, levelHeight, levelProps, the
     * player's spawn, tileTypes, enemyTypes, tileData and enemySpawns. The old arrays are dropped
     * and collected first so their memory can be reclaimed before the new level is read. Returns
     * false only if opening or reading the archive or header fails; errors inside the section
     * readers are swallowed there.
     */
    private boolean loadLevel(String levelName) {
        boolean success = true;
        tileTypes = null;
        enemyTypes = null;
        tileData = null;
        enemySpawns = null;
        System.gc();

        DataInputStream stream = null;
        
        try {
            ArchiveStream archive;
            // openEntry's result sizes the buffer, so the whole entry is read into memory and the
            // archive closed before parsing starts.
            byte[] archiveData = new byte[(archive = new ArchiveStream(
                    getClass().getResourceAsStream("/lev"))).openEntry(levelName)];
            archive.read(archiveData);
            archive.close();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(archiveData);
            
            (stream = new DataInputStream(byteStream)).skip(6L);
            levelWidth = stream.readUnsignedShort();
            levelHeight = stream.readUnsignedShort();
            stream.skip(4L);
            readLevelProperties(stream);
            
            // Section counts are signed bytes, so a count above 127 reads as negative and no
            // sections of that kind are read.
            byte sectionCount = stream.readByte();
            for (int i = 0; i < sectionCount; ++i) {
                readLevelSection(stream);
            }
            
            byte spawnCount = stream.readByte();
            for (int i = 0; i < spawnCount; ++i) {
                readSpawnSection(stream);
            }
            
            stream.close();
        } catch (IOException ioe) {
            success = false;
        }
        
        System.gc();
        return success;
    }

    /**
     * Turns the parsed level into runtime state: pairs pattern markers in tileTypes into animation
     * patterns, expands tileData into tileMap, then either recreates all enemies from enemySpawns
     * or resets the existing ones. setupMap must already have allocated tileMap, and tileTypes and
     * tileData must be loaded.
     */
    private void buildLevel(boolean spawnEnemies) {
        int patternStart = -1;
        int tileCount = tileTypes.length;
        
        // Tile types with bit 0x80 come in pairs: the first marks a pattern's first tile id and
        // the next marked one its last. Only the first tile of each pair gets the pattern index,
        // written into bits 16 and up after clearing any index left from an earlier build; markers
        // at ids 4 and 7 create a pattern cycling 4 to 7.
        for (int i = 0; i < tileCount; ++i) {
            if ((tileTypes[i] & 0x80) == 128) {
                if (patternStart == -1) {
                    patternStart = i;
                } else {
                    tileTypes[patternStart] = tileTypes[patternStart] & 0xFFFF;
                    tileTypes[patternStart] = tileTypes[patternStart]
                            | addPattern((byte)patternStart, (byte)i) << 16;
                    patternStart = -1;
                }
            }
        }

        int val = 0;
        int numTileData = tileData.length;
        int row = 0;
        int col = 0;

        for (int i = 0; i < numTileData; ++i) {
            // Reading through char makes the high byte an unsigned run length. The low byte goes
            // through a signed byte, so ids above 127 come out negative and, like 0, leave the
            // cells as they are.
            val = (char)tileData[i];
            int count = val >> 8;
            byte tileVal;
            if ((tileVal = (byte)(tileData[i] & 255)) > 0) {
                for (int j = 0; j < count; ++j) {
                    // Ids past the end of tileTypes are written as the empty tile 0.
                    if (tileVal > tileTypes.length - 1) {
                        tileVal = 0;
                    }

                    // A run that passes the end of a row continues at the start of the next one;
                    // setTile drops writes outside the map.
                    if (col + j >= levelWidth) {
                        setTile(col + j - levelWidth, row + 1, tileVal);
                    } else {
                        setTile(col + j, row, tileVal);
                    }
                }
            }

            // Advance the cursor by the run length and carry whole rows; with levelWidth 20, col
            // 18 and a run of 5, col becomes 23, so row grows by 1 and col becomes 3.
            if ((col += count) >= levelWidth) {
                row += col / levelWidth;
                col %= levelWidth;
            }
        }

        if (spawnEnemies) {
            if (sprites != null) {
                for (int i = 0; i < sprites.length; ++i) {
                    sprites[i] = null;
                }
            }

            System.gc();
            tileCount = enemySpawns.length;

            for (int i = 0; i < tileCount; i += 3) {
                // A negative type index marks an entry that spawns nothing.
                if (enemySpawns[i + 2] > -1) {
                    spawnSprite(enemySpawns[i + 2], 
                            enemySpawns[i], enemySpawns[i + 1]);
                }
            }

            // spawnSprite leaves spriteCount one past the last filled slot; decrementing turns it
            // into the index of the last sprite, which the other sprite loops expect. With no
            // spawns it becomes -1 and those loops do nothing.
            --spriteCount;
        } else if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].reset();
            }
        }

    }

    /**
     * Allocates an empty tileMap of height rows by width columns and derives the pixel size of the
     * world. tileImage must already be loaded because tiles per source row come from its width; a
     * 160-pixel-wide tileset with 16-pixel tiles gives 10 per row.
     */
    private static void setupMap(int width, int height, int tileWidth, int tileHeight) {
        tileMap = new byte[height][width];
        mapWidth = width;
        mapHeight = height;
        viewCols = width;
        viewRows = height;
        worldWidth = tileWidth * mapWidth;
        worldHeight = tileHeight * mapHeight;
        GameCanvas.tileWidth = tileWidth;
        GameCanvas.tileHeight = tileHeight;
        tilesPerRow = tileImage.getWidth() / tileWidth;
        patternCount = 0;
    }

    /**
     * Coordinates outside the map read as tile 0, the empty tile, which lets callers probe past
     * the edges, as findGroundY does below the last row.
     */
    public static byte getTile(int x, int y) {
        try {
            return tileMap[y][x];
        } catch (ArrayIndexOutOfBoundsException ex) {
            return 0;
        }
    }

    /**
     * Writes outside the map are silently dropped.
     */
    public static void setTile(int col, int row, byte tileID) {
        try {
            tileMap[row][col] = tileID;
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
    }

    /**
     * Returns the slot the pattern was stored in. Once 14 slots are used, no new pattern is stored
     * and the last slot index is returned again, so later pattern tiles animate with that pattern.
     */
    private static int addPattern(byte startTile, byte endTile) {
        if (patternCount < MAX_PATTERNS - 1) {
            ++patternCount;
            patternMin[patternCount] = startTile;
            patternMax[patternCount] = endTile;
            patternCurrent[patternCount] = startTile;
        }

        return patternCount;
    }

    /**
     * Every third call moves each pattern's current tile id forward by one and wraps it from max
     * back to min; a pattern 4 to 7 runs 4, 5, 6, 7, 4.
     */
    private static void updatePatterns() {
        if (animDelay == 0) {
            int i;
            for (i = patternCount; i > 0; --i) {
                ++patternCurrent[i];
                if (patternCurrent[i] > patternMax[i]) {
                    patternCurrent[i] = patternMin[i];
                }
            }
            
            animDelay = 2;
        } else {
            --animDelay;
        }

    }

    /**
     * scrollPages is how many view heights fit in the map; 30 map rows over a 9-row view give 3,
     * and state 10 raises the camera when it is at least 2.
     */
    private static void setViewSize(int cols, int rows) {
        viewCols = cols;
        viewRows = rows;
        scrollPages = mapHeight / viewRows;
    }

    /**
     * Draws the visible part of tileMap at a screen offset given as the negated camera position.
     * The offset is turned back into a starting tile column and row plus a sub-tile remainder, and
     * viewCols by viewRows tiles are drawn from there without bounds checks, relying on the camera
     * clamp in state 10. Each call also advances the tile shake set by setShake.
     */
    private static void drawMap(Graphics gfx, int offsetX, int offsetY) {
        int col = 0;
        // For a camera x of 40 with 16-pixel tiles the offset is -40, so col becomes 2 and
        // offsetXc below is -40 % 16 = -8, drawing the first column 8 pixels left of the screen
        // edge.
        if ((col = offsetX - GameCanvas.offsetX) < 0) {
            col = -col / tileWidth;
        } else {
            col /= tileWidth;
        }

        int row = 0;
        if ((row = offsetY - GameCanvas.offsetY) < 0) {
            row = -row / tileHeight;
        } else {
            row /= tileHeight;
        }

        int offsetXc = (offsetX - GameCanvas.offsetX) % tileWidth;
        int offsetYc = (offsetY - GameCanvas.offsetY) % tileHeight;
        int viewRowsMax = viewRows - 1;
        int viewColsMax = viewCols - 1;

        for (int y = viewRowsMax; y >= 0; --y) {
            for (int x = viewColsMax; x >= 0; --x) {
                // paddedWidth is a multiple of 16, so with the camera at maxCameraX col is
                // mapWidth - paddedWidth / 16 - 1, and adding viewCols - 1 = paddedWidth / 16
                // gives mapWidth - 1, the last map column.
                int tileID = tileMap[y + row][x + col];
                int tileAttributes = tileTypes[tileID];
                if (tileID > 0) {
                    if ((tileAttributes & 16) != 16) {
                        // Pattern tiles draw the current frame of their pattern instead of their
                        // own image.
                        if ((tileAttributes & 0x80) == 128) {
                            tileID = patternCurrent[tileAttributes >> 16 & 0xFF];
                        }

                        // Tile ids start at 1 while tileset cells start at 0, so id n is drawn
                        // from column (n - 1) % tilesPerRow and row (n - 1) / tilesPerRow of
                        // tileImage.
                        --tileID;
                        boolean shakeThisTile = false;
                        int drawX = x * tileWidth + offsetXc;
                        int drawY = y * tileHeight + offsetYc;
                        
                        // Only the one or two tiles recorded by setShake move, and only
                        // vertically.
                        if (shakeOffset != 0) {
                            shakeThisTile = false;
                            if (shakeTargets[0] == x + col && shakeTargets[1] == y + row
                                    || shakeTargets[2] == x + col && shakeTargets[3] == y + row) {
                                shakeThisTile = true;
                            }
                            if (shakeThisTile) {
                                drawY += shakeOffset;
                            }
                        }

                        int srcY = tileID / tilesPerRow * tileHeight;
                        int srcX = tileID % tilesPerRow * tileWidth;
                        gfx.drawRegion(tileImage, srcX, srcY, 
                                tileWidth, tileHeight, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // The shake advances once per drawn frame and stops when shakeOffset returns to exactly 0;
        // setShake(-1, -4, -1, t) gives offsets -1, -2, -3, -4, then -3, -2, -1, 0. The limit must
        // be reached exactly, otherwise the offset keeps moving.
        if (shakeOffset != 0) {
            shakeOffset += shakeStep;
            if (shakeOffset == shakeLimit) {
                shakeStep = -shakeStep;
            }
        } else {
            shakeStep = 0;
        }

    }

    /**
     * Moves idx by delta within minIdx to maxIdx - 1, wrapping at both ends; idx 4 with delta 1,
     * min 0 and max 5 gives 0, and idx 0 with delta -1 gives 4. Only the exact value maxIdx and
     * values below minIdx wrap, so delta must be 1 or -1.
     */
    public static int wrapIndex(int idx, int minIdx, int delta, int maxIdx) {
        int newIdx;
        if ((newIdx = idx + delta) == maxIdx) {
            newIdx = minIdx;
        }

        if (newIdx < minIdx) {
            newIdx = maxIdx - 1;
        }

        return newIdx;
    }

    /**
     * This returns the ground height measured up from the bottom of the world, or -1 if there is
     * no solid tile below the point. On sloped tiles (flags 33), slopeHeights gives the surface
     * height at each pixel column. Row 0 of slopeHeights is empty, so slope ids must be between 1
     * and 4.
     */
    public static int findGroundY(int x, int y) {
        // Row and column come from pixel coordinates; offsetX is the pixel column inside the tile
        // that indexes slopeHeights.
        int startRow = y / tileHeight;
        int tileCol = x / tileWidth;
        int offsetX = x % tileWidth;
        int attr = tileTypes[getTile(tileCol, startRow)] & 1;

        // walk down until a solid tile is found
        for (; startRow < mapHeight && attr == 0; startRow++, attr = tileTypes[getTile(tileCol, startRow)] & 1) {
        }

        // When the walk runs off the bottom, startRow equals mapHeight and -1 is returned.
        byte tileVal = getTile(tileCol, startRow);
        if (startRow == mapHeight) {
            return -1;
        } else {
            // With 16-pixel tiles and mapHeight 10, a plain solid tile at row 7 gives (10 - 7) *
            // 16 = 48. A slope tile with slope id 1 there at pixel column 5 reads
            // slopeHeights[1][5] = 4 and gives 48 - (16 - 4) = 36.
            if ((tileTypes[tileVal] & 33) == 33) {
                int specialAttr = tileTypes[tileVal] >> 8 & 255;
                return (mapHeight - startRow) * tileHeight 
                        - (tileHeight - slopeHeights[specialAttr][offsetX]);
            } else {
                return (mapHeight - startRow) * tileHeight;
            }
        }
    }

    /**
     * Only a new best score is stored and passed to the score board.
     */
    private static void updateHighScore() {
        if (player.score > Sprite.highScore) {
            Sprite.highScore = player.score;
            midlet.scoreBoard.submitScore(Sprite.highScore);
        }
    }

    /**
     * Returns false when the same checkpoint in the same level is already stored, so callers react
     * only the first time it is reached; otherwise it records level, position, score and power and
     * makes the position the player's respawn point.
     */
    public static boolean setCheckpoint(int tileX, int tileY) {
        if (savedLevel == currentLevel && tileX == savedX && tileY == savedY) {
            return false;
        } else {
            savedLevel = currentLevel;
            savedX = tileX;
            player.spawnX = tileX;
            savedY = tileY;
            player.spawnY = tileY;
            savedScore = player.score;
            savedPower = player.power;
            return true;
        }
    }

    /**
     * Searches slots 0 to spriteCount inclusive for the actor placed at that tile and activates
     * only the first match; returns whether one was found.
     */
    public static boolean activateSprite(int tileX, int tileY) {
        byte count = spriteCount;
        int idx;
        for (idx = 0; idx <= count; idx++) {
            if (sprites[idx].tileX == tileX && sprites[idx].tileY == tileY) {
                sprites[idx].activate();
                break;
            }
        }

        if (idx > count) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * target needs at least two entries in tileCols and tileRows; those two tiles are the ones
     * drawMap shakes.
     */
    public static void setShake(int offset, int limit, int stepValue, Sprite target) {
        shakeOffset = offset;
        shakeLimit = limit;
        shakeStep = stepValue;
        shakeTargets[0] = target.tileCols[0];
        shakeTargets[1] = target.tileRows[0];
        shakeTargets[2] = target.tileCols[1];
        shakeTargets[3] = target.tileRows[1];
    }

    /**
     * Returns true and restarts the shared timer when more than delay milliseconds have passed
     * since the last restart, or on the first call; otherwise false. Because every caller shares
     * lastActionTime, the 1000 ms level timer also restarts the clock that drawHud's 200 ms check
     * reads.
     */
    private static boolean isDelayElapsed(int delay) {
        if (lastActionTime != 0L && System.currentTimeMillis() - lastActionTime - delay <= 0L) {
            return false;
        } else {
            lastActionTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Draws val with width digits from the digit strip of fontSmall, each glyph 8 pixels wide at x
     * = digit * 8; for 137 with width 3 the glyphs at 8, 24 and 56 are drawn. Higher digits are
     * dropped, so 137 with width 2 shows 37.
     */
    private static void drawNumber(Graphics gfx, int val, int width, int offsetX, int offsetY) {
        int spriteX;
        if (width > 2) {
            spriteX = val / 100 << 3;
            Actor.drawRegion(gfx, fontSmall, offsetX, offsetY, spriteX, 0, 8, 8);
            offsetX += 8;
        }

        if (width > 1) {
            spriteX = val % 100 / 10 << 3;
            Actor.drawRegion(gfx, fontSmall, offsetX, offsetY, spriteX, 0, 8, 8);
            offsetX += 8;
        }

        spriteX = val % 10 << 3;
        Actor.drawRegion(gfx, fontSmall, offsetX, offsetY, spriteX, 0, 8, 8);
    }

    /**
     * Draws three groups along marginY: lives on the left, power in the middle and the timer on
     * the right with coins below it, using fixed glyph positions in fontSmall. The middle icon
     * switches glyph for the first 200 ms after lastActionTime is restarted, such as after each
     * second of level time.
     */
    private static void drawHud(Graphics gfx) {
        int x = marginX;
        Actor.drawRegion(gfx, fontSmall, x, marginY, 120, 0, 8, 8);
        Actor.drawRegion(gfx, fontSmall, x + 8, marginY, 96, 0, 8, 8);
        drawNumber(gfx, player.lives, 2, x + 16, marginY);
        x = screenWidth >> 1;
        if (System.currentTimeMillis() - lastActionTime - 200L >= 0L) {
            Actor.drawRegion(gfx, fontSmall, x - 16, marginY, 80, 0, 8, 8);
        } else {
            Actor.drawRegion(gfx, fontSmall, x - 16, marginY, 88, 0, 8, 8);
        }

        Actor.drawRegion(gfx, fontSmall, x - 8, marginY, 96, 0, 8, 8);
        drawNumber(gfx, player.power, 2, x, marginY);
        x = screenWidth - marginX;
        Actor.drawRegion(gfx, fontSmall, x - 32, marginY, 112, 0, 8, 8);
        drawNumber(gfx, timer, 3, x - 24, marginY);
        Actor.drawRegion(gfx, fontSmall, x - 24, marginY + 8 + 1, 128, 0, 8, 8);
        Actor.drawRegion(gfx, fontSmall, x - 16, marginY + 8 + 1, 96, 0, 8, 8);
        drawNumber(gfx, player.coins, 1, x - 8, marginY + 8 + 1);
    }

    /**
     * Loads only what the splash needs: the s0 image shown in state 15 and the music in menuMusic.
     * risingSlopes becomes 5 >> 1 = 2. Fonts, texts and layout sizes follow in state 0 through
     * setupScreen and loadTexts.
     */
    public GameCanvas(MainMidlet mainMidlet) {
        midlet = mainMidlet;
        risingSlopes = slopeHeights.length >> 1;
        backgroundImage = loadImage("/sys", "s0");
        loadSound(menuMusic, "w", "audio/midi", 1);
        Effect.initPool();
    }

    /**
     * Opens the named entry in the /aud archive and hands the stream to the player; an I/O failure
     * leaves the player as it was and is not reported.
     */
    private static void loadSound(AudioPlayer player, String soundName, String type, int loops) {
        try {
            ArchiveStream archive;
            (archive = new ArchiveStream(MainMidlet.instance.getClass().getResourceAsStream("/aud"))).openEntry(soundName);
            player.load(archive, type, loops);
        } catch (IOException ioe) {
        }

    }

    /**
     * Reads characters up to the '*' terminator, which is consumed, and drops each character with
     * a code of 20 or less, such as line breaks, so entries can span lines in the resource.
     */
    private static String readTextEntry(InputStreamReader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();
        
        int ch;
        while ((ch = reader.read()) != 42) {
            if (ch > 20) {
                buffer.append((char)ch);
            }
        }

        return buffer.toString();
    }

    /**
     * Splits text into lines of 8-pixel characters that fit maxWidth, breaking only between words,
     * while '%' forces a line break. A word includes its trailing space; before it is added, a
     * line whose width plus the word's would reach maxWidth is closed. For example "AB%CD" gives
     * "AB" and "CD".
     */
    private static String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer lineBuffer = new StringBuffer();
        int wordStart = 0;
        int textLen = text.length();

        for (int i = 0; i < textLen; ++i) {
            char ch;
            // The last character also ends a word, so the final word is taken including that
            // character.
            if ((ch = text.charAt(i)) == ' ' || i == textLen - 1 || ch == '%') {
                String word = text.substring(wordStart, i + 1);
                if (lineBuffer.toString().length() * 8 
                        + word.length() * 8 >= maxWidth) {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.setLength(0);
                }

                // At '%' the text before it joins the current line, the line is closed, and the
                // '%' itself is dropped.
                if (ch == '%') {
                    lineBuffer.append(text.substring(wordStart, i));
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.setLength(0);
                    word = null;
                }

                if (word != null) {
                    lineBuffer.append(word);
                }

                wordStart = i + 1;
            }
        }

        if (lineBuffer.length() > 0) {
            lines.addElement(lineBuffer.toString());
        }

        int count = lines.size();
        String[] result = new String[count];
        
        for (int i = 0; i < count; ++i) {
            result[i] = (String)lines.elementAt(i);
        }

        System.gc();
        return result;
    }

    /**
     * Reads the localized strings in the order of the text constants, builds the three menus from
     * them and wraps the help, ending and no-scores texts for the current screen width, so
     * setupScreen must run first. Errors are swallowed, leaving the remaining texts null.
     */
    private void loadTexts() {
        InputStreamReader reader = null;

        ArchiveStream archive;
        try {
            String locale;
            // The device locale selects the archive entry; a missing property, or a missing entry
            // reported by openEntry as -1, falls back to en_US.
            if ((locale = System.getProperty("microedition.locale")) == null) {
                locale = "en_US";
            }

            if ((archive = new ArchiveStream(getClass().getResourceAsStream("/sys"))).openEntry(locale) == -1) {
                archive.openEntry("en_US");
            }

            reader = new InputStreamReader(archive);

            // constCounter equals texts.length here, so every text slot is filled before the three
            // long texts that follow in the same stream.
            for (int i = 0; i < constCounter; ++i) {
                texts[i] = readTextEntry(reader);
            }

            // Menu items hold the same String objects as texts; the main menu handling compares
            // them with ==, which depends on that.
            mainMenuItems = new String[]{
                texts[textNewGame], 
                texts[textOptions], 
                texts[textHighScore], 
                texts[textHelp], 
                texts[textScoreBoard], 
                texts[textQuit]
            };

            pauseMenuItems = new String[]{
                texts[textBack], 
                texts[textOptions], 
                texts[textQuit]
            };

            optionsMenuItems = new String[]{
                texts[textSoundOn], 
                texts[textVibrationOn], 
                texts[textBack]
            };
            String helpText = readTextEntry(reader);

            helpLines = wrapText(helpText, screenWidth - 2);
            String endingText = readTextEntry(reader);

            // The ending text is wrapped narrower than the help text, by a sixteenth of the screen
            // width.
            endingLines = wrapText(endingText, screenWidth - (screenWidth >> 4));
            String noScoresText = readTextEntry(reader);
            scoreLines = wrapText(noScoresText, screenWidth - 2);

            // Characters per score line, for example (128 - 2) / 8 = 15 on a 128-pixel screen.
            midlet.scoreBoard.lineLength = (screenWidth - 2) / 8;
        } catch (IOException ioe) {
        } catch (NullPointerException npe) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                System.gc();
            }
        }

    }

    /**
     * Reads the real canvas size and derives every layout value from it: margins, padded sizes,
     * scroll margins, lines per text page and the menu half width.
     */
    private void setupScreen() {
        try {
            Thread.sleep(1L);
        } catch (Exception e) {
        }

        screenWidth = getWidth();
        screenHeight = getHeight();
        
        marginX = screenWidth >> 4;
        marginY = screenHeight >> 4;
        offsetX = 0;
        offsetY = 0;
        
        // Width is rounded up to whole 16-pixel tiles, height only when more than 8 pixels would
        // be cut off; 130 becomes 144 as a width but stays 130 as a height, while a height of 140
        // becomes 144.
        if (screenWidth % 16 != 0) {
            paddedWidth = screenWidth - screenWidth % 16 + 16;
        } else {
            paddedWidth = screenWidth;
        }

        if (screenHeight % 16 > 8) {
            paddedHeight = screenHeight - screenHeight % 16 + 16;
        } else {
            paddedHeight = screenHeight;
        }

        paddedWidth -= offsetX;
        paddedHeight -= offsetY;
        
        // For a 128-pixel width scrollMarginX is 32 and scrollMarginRight 96; on a 128 by 128
        // screen linesPerPage is (128 - 16) / 9 = 12 and menuHalfWidth is 64 - 8 = 56.
        scrollMarginX = paddedWidth >> 2;
        scrollMarginRight = (paddedWidth >> 2) * 3;
        linesPerPage = (screenHeight - (screenWidth >> 3)) / 9;
        menuHalfWidth = (screenWidth >> 1) - (screenWidth >> 4);
    }

    public static final void loadProgress() {
        RecordStore store = null;

        try {
            // Record 1 holds a fixed sequence: level, x, y, score, power, sound, vibrate, high
            // score. saveProgress must write the fields in exactly this order.
            store = RecordStore.openRecordStore("madvdata", true);
            // An empty store keeps the defaults, so no saved game and a zero high score; any read
            // error stops reading and keeps the fields read so far.
            if (store.getNumRecords() > 0) {
                DataInputStream stream;
                savedLevel = (stream = new DataInputStream(new ByteArrayInputStream(
                        store.getRecord(1)))).readByte();
                savedX = stream.readShort();
                savedY = stream.readShort();
                savedScore = stream.readInt();
                savedPower = stream.readShort();
                AudioPlayer.soundEnabled = stream.readBoolean();
                AudioPlayer.vibrateEnabled = stream.readBoolean();
                Sprite.highScore = stream.readInt();
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }

        }

        System.gc();
    }

    /**
     * Writes the same fields in the same order loadProgress reads them; record 1 is overwritten
     * when present, otherwise added as the store's first record. Failures are ignored and nothing
     * is saved.
     */
    private static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("madvdata", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data;
            (data = new DataOutputStream(bytes)).writeByte(savedLevel);
            data.writeShort(savedX);
            data.writeShort(savedY);
            data.writeInt(savedScore);
            data.writeShort(savedPower);
            data.writeBoolean(AudioPlayer.soundEnabled);
            data.writeBoolean(AudioPlayer.vibrateEnabled);
            data.writeInt(Sprite.highScore);
            byte[] arr = bytes.toByteArray();
            
            if (store.getNumRecords() > 0) {
                store.setRecord(1, arr, 0, arr.length);
            } else {
                store.addRecord(arr, 0, arr.length);
            }
            
            store.closeRecordStore();
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * tileMap must not be null here; rows are released one by one, then the map itself.
     */
    private static void clearMap() {
        int rows = tileMap.length;

        for (int i = 0; i < rows; ++i) {
            tileMap[i] = null;
        }

        tileMap = null;
    }

    /**
     * Starts the level-clear sequence of state 13, except in level index 3 while focusSprite is
     * still active, when the call does nothing. The sound is stopped and menuMusic played during
     * the clear.
     */
    public static void fadeOut() {
        if (currentLevel == 3 && focusSprite != null && focusSprite.active) {
            return;
        }

        gameState = 13;
        AudioPlayer.stopAll();

        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {
        }
        menuMusic.play();
    }

    /**
     * Sets up the current level for play, run in state 8 both on entering a level and after losing
     * a life. It loads the level file, tileset, background and music only when they differ from
     * what is cached, picks the player's start point, sets the timer from the time property and
     * rebuilds the map and enemies.
     */
    private void prepareLevel() {
        spriteCount = 0;
        patternCount = 0;
        recentCount = 0;
        fadeStep = 0;
        focusSprite = null;
        Effect.resetPool();

        if (recentSprites != null) {
            for (int i = 0; i < recentSprites.length; ++i) {
                recentSprites[i] = null;
            }
        }

        System.gc();
        int startX = savedX;
        int startY = savedY;
        String levelFile;

        // Level file, map and view are only rebuilt for a different level; on a respawn buildLevel
        // reuses the loaded tileData and spawns. Level index n reads entry "l" followed by n + 1.
        if (loadedLevel != currentLevel) {
            Effect.resetPool();
            levelFile = "l" + Integer.toString(currentLevel + 1);
            loadLevel(levelFile);
            
            // Entering a level other than the saved one starts at the level's spawn point, and
            // level indices 1 and 2 also record that point as a checkpoint at once.
            if (currentLevel != savedLevel) {
                if (currentLevel > 0 && currentLevel < 3) {
                    setCheckpoint(player.spawnX, player.spawnY);
                }
                startX = player.spawnX;
                startY = player.spawnY;
            }

            byte tileset = levelProps[2];
            if (loadedTileset != tileset) {
                tileImage = loadImage("/sys", 
                        "t" + Integer.toString(tileset + 1));
                loadedTileset = tileset;
                System.gc();
            }

            // The map is one tile wider and taller than the level header, with 16-pixel tiles; the
            // view covers the padded screen plus one extra tile for partly visible edges.
            setupMap(levelWidth + 1, levelHeight + 1, 16, 16);
            levelTitle = new StringBuffer("LEVEL ").append(currentLevel + 1).toString();
            setViewSize(paddedWidth / tileWidth + 1, paddedHeight / tileHeight + 1);
        }

        byte bg = levelProps[0];
        if (loadedBackground != bg) {
            backgroundImage = loadImage("/bgi", 
                    "b" + Integer.toString(bg));
            loadedBackground = bg;
            System.gc();
        }

        backgroundWidth = backgroundImage.getWidth();
        byte music = levelProps[3];

        if (loadedMusic != music) {
            levelFile = "l".concat(Byte.toString(music));
            loadSound(gameMusic, levelFile, "audio/midi", 10);
            loadedMusic = music;
        }

        loadedLevel = currentLevel;
        // The time property is scaled by 10, so 20 gives 200, counted down once a second in state
        // 10.
        timer = (short)(levelProps[4] * 10);
        cameraShift = paddedWidth >> 2;
        // These limits keep a 16-pixel band at the right and bottom edges out of view, and drawMap
        // relies on them to stay within the map.
        maxCameraY = worldHeight - paddedHeight - 16;
        maxCameraX = worldWidth - paddedWidth - 16;
        // A savedX of 0 means no checkpoint position, and level index 3 always starts at its spawn
        // point.
        if (savedX == 0 || currentLevel == 3) {
            startX = player.spawnX;
            startY = player.spawnY;
        }

        player.reset(startX, startY);
        player.updateScoreText();
        buildLevel(true);
        System.gc();
    }

    private static void spawnSprite(int spriteIdx, int tileX, int tileY) {
        // Each new sprite goes at spriteCount, which is then advanced. Once it has reached 35, the
        // next spawn goes back to 34, so further spawns overwrite the last slot instead of running
        // past the array.
        if (spriteCount >= 35) {
            spriteCount = 34;
        }
        sprites[spriteCount++] = new Actor(tileX, tileY, 
                enemyTypes[spriteIdx]);

    }

    public static void addRecentSprite(Actor sprite) {
        // Once all 5 are held, the oldest makes room, so recentCount stays the number held.
        if (recentCount >= 5) {
            System.arraycopy(recentSprites, 1, recentSprites, 0, 4);
            recentCount = 4;
        }
        recentSprites[recentCount++] = sprite;

    }

    /**
     * Reads the named entry from an archive resource and decodes it; any failure, including a
     * missing entry or undecodable data, gives null instead of an exception, so callers must cope
     * with null images.
     */
    private static Image loadImage(String archivePath, String imageName) {
        ArchiveStream archive = null;
        byte[] imageData = null;
        int dataSize = 0;

        try {
            archive = new ArchiveStream(MainMidlet.instance.getClass().getResourceAsStream(archivePath));
            imageData = new byte[(dataSize = archive.openEntry(imageName))];
            archive.read(imageData);
        } catch (Throwable ex) {
        }

        try {
            if (archive != null) {
                archive.close();
            }

            return Image.createImage(imageData, 0, dataSize);
        } catch (Exception ex2) {
            return null;
        }
    }

    /**
     * Drops the current background and collects it before loading the title background, then plays
     * the title music through gameMusic with 3 loops.
     */
    private static void resetTitleScreen() {
        backgroundImage = null;
        System.gc();
        backgroundImage = loadImage("/bgi", "b0");
        loadedBackground = 0;
        loadSound(gameMusic, "s", "audio/midi", 3);

        try {
            Thread.sleep(1L);
        } catch (Exception e) {
        }

        gameMusic.play();
        selectedIndex = 0;
    }

    /**
     * Loads one batch of effect and enemy images per call; state 1 calls it once per tick until
     * loadStep reaches 5, so paint's loading bar advances between batches. Effect images load only
     * once, while enemy images reload on every pass. enemyImages is created in step 1, before
     * steps 2 to 4 use it.
     */
    private static void loadNextImageBatch() {

        switch (loadStep) {
            case 0:
                if (effectImages == null) {
                    effectImages = new Image[3];
                    for (int i = 1; i <= effectImages.length; ++i) {
                        effectImages[i - 1] = loadImage("/sys", 
                                "fx" + Integer.toString(i));
                        System.gc();
                    }
                }
                break;
            case 1:
                if (enemyImages == null) {
                    enemyImages = new Image[6];
                }
                enemyImages[0] = loadImage("/sys", "e0");
                break;
            case 2:
                enemyImages[1] = loadImage("/sys", "e1");
                enemyImages[2] = loadImage("/sys", "e2");
                break;
            case 3:
                enemyImages[3] = loadImage("/sys", "e3");
                enemyImages[4] = loadImage("/sys", "e4");
                break;
            case 4:
                enemyImages[5] = loadImage("/sys", "e5");
        }

        ++loadStep;
        System.gc();
    }

    /**
     * Frees the level's images, sprites, map and data when returning to the title and resets the
     * cache markers, so the next prepareLevel loads everything again. enemyImages and tileMap must
     * be non-null when it is called.
     */
    private void releaseImages() {
        effectImages = null;
        int count = enemyImages.length;

        int i;
        for (i = 0; i < count; ++i) {
            enemyImages[i] = null;
        }

        enemyImages = null;
        backgroundImage = null;
        tileImage = null;

        for (i = 0; i < spriteCount; ++i) {
            sprites[i].image = null;
            sprites[i] = null;
        }

        spriteCount = 0;
        tileData = null;
        enemySpawns = null;
        tileTypes = null;
        loadedLevel = -1;
        currentLevel = 0;
        loadedBackground = -1;
        loadedTileset = -1;
        loadedMusic = -1;
        clearMap();
        System.gc();
    }

    /**
     * Updates every active actor within paddedWidth by paddedHeight of the camera, from the last
     * slot down to slot 0. An actor not finished after its update is tested against the player and
     * against each on-screen recent actor other than itself. player.hurtPending is cleared first
     * and endCollisionCheck runs last, bracketing all collision calls of the tick.
     */
    private static void updateSprites() {
        player.hurtPending = false;

        for (byte i = spriteCount; i >= 0; --i) {
            Actor sprite = sprites[i];
            boolean near = sprite.inRange(player.offsetX, player.offsetY, paddedWidth, 
                    paddedHeight);
            if (sprite.active && near) {
                sprite.update();
                if (!sprite.finished) {
                    sprite.onPlayerCollision(player);

                    for (byte j = 0; j < recentCount; ++j) {
                        Actor other = recentSprites[j];
                        boolean visible = other.inBox(player.offsetX, player.offsetY, 
                                screenWidth, screenHeight);
                        if (sprite != other && other.active && visible) {
                            sprite.onActorCollision(other);
                        }
                    }
                }
            }
        }

        player.endCollisionCheck();
    }

    /**
     * Runs one tick of the state machine under the canvas lock that paint shares. Handlers waiting
     * for input return early until the key callbacks set actionPressed, then clear it, so each
     * press is acted on once.
     */
    private synchronized void updateGameState() {
        switch (gameState) {
            // Startup: the screen size is read before the fonts and texts, since loadTexts wraps
            // lines by screen width; the sound prompt in state 18 follows.
            case 0:
                setupScreen();
                fontLarge = loadImage("/sys", "s1");
                fontSmall = loadImage("/sys", "s2");
                loadTexts();
                midlet.scoreBoard.start();
                gameState = 18;
                break;
            // Loading: one image batch per tick, then level preparation in state 8.
            case 1:
                loadNextImageBatch();
                if (loadStep == 5) {
                    loadStep = 0;
                    gameState = 8;
                }
                break;
            // Return to the title: images of a played level are released, which sets
            // loadedBackground to -1 so the title background and music are loaded; timer then
            // counts 150 ticks of the credits screen.
            case 2:
                AudioPlayer.stopAll();
                if (loadedBackground > 0) {
                    releaseImages();
                }
                if (loadedBackground == -1) {
                    resetTitleScreen();
                }
                setMenu(MENU_MAIN);
                Sprite.highScoreText = texts[textHighScore] + Integer.toString(Sprite.highScore);
                timer = 150;
                gameState = 3;
                break;
            // Credits: after 150 ticks, or at once on any key in keyPressed, the main menu
            // appears.
            case 3:
                isDelayElapsed(600);
                --timer;
                if (timer == 0) {
                    gameState = 5;
                }
                break;
            // States 4 (pause menu over the game) and 5 (main menu) share menu handling. The
            // options labels are refreshed every tick so they follow the current settings.
            case 4:
            case 5:
                if (menuKind == MENU_OPTIONS) {
                    if (AudioPlayer.soundEnabled) {
                        menuItems[0] = texts[textSoundOn];
                    } else {
                        menuItems[0] = texts[textSoundOff];
                    }
                    if (AudioPlayer.vibrateEnabled) {
                        menuItems[1] = texts[textVibrationOn];
                    } else {
                        menuItems[1] = texts[textVibrationOff];
                    }
                }
                if (actionPressed) {
                    actionPressed = false;
                } else {
                    break;
                }
                switch (menuKind) {
                    case MENU_MAIN:
                        // selectedIndex -1 comes from the right soft key; on the main menu it only
                        // resets the selection.
                        if (selectedIndex == -1) {
                            selectedIndex = 0;
                        } else if (mainMenuItems[selectedIndex] == texts[textNewGame]) {
                            gameState = 6;
                            AudioPlayer.stopAll();
                            currentLevel = 0;
                            player.resetScore();
                            backgroundImage = null;
                            System.gc();
                            if (savedLevel > -1) {
                                gameState = 6;
                            } else {
                                gameState = 1;
                            }
                        } else if (mainMenuItems[selectedIndex] == texts[textHighScore]) {
                            // The score list opens only when HighScoreList.entries is not null;
                            // its lines replace the no-scores text in scoreLines.
                            if (HighScoreList.entries != null) {
                                scoreLines = HighScoreList.entries;
                                selectedIndex = 0;
                                gameState = 17;
                            }
                        } else if (mainMenuItems[selectedIndex] == texts[textOptions]) {
                            submenuIndex = 0;
                            setMenu(MENU_OPTIONS);
                        } else if (mainMenuItems[selectedIndex] == texts[textScoreBoard]) {
                            midlet.scoreBoard.show();
                        } else if (mainMenuItems[selectedIndex] == texts[textHelp]) {
                            selectedIndex = 0;
                            gameState = 7;
                        } else if (mainMenuItems[selectedIndex] == texts[textQuit]) {
                            gameState = 12;
                        }
                        break;
                    // Pause menu: Back resumes play with keys released, Options remembers to
                    // return here, and Quit stores a new high score and goes to the title.
                    case MENU_PAUSE:
                        switch (selectedIndex) {
                            case -1:
                                selectedIndex = 0;
                                break;
                            case 0:
                                gameMusic.play();
                                player.releaseKeys();
                                gameState = 10;
                                break;
                            case 1:
                                submenuIndex = 1;
                                setMenu(MENU_OPTIONS);
                                break;
                            case 2:
                                updateHighScore();
                                gameState = 2;
                                break;
                        }
                        break;
                    // Options: index 0 toggles sound, 1 toggles vibration, and 2 goes back to the
                    // menu kind stored in submenuIndex.
                    case MENU_OPTIONS:
                        switch (selectedIndex) {
                            case -1:
                                selectedIndex = 0;
                                break;
                            case 0:
                                if (AudioPlayer.soundEnabled) {
                                    AudioPlayer.soundEnabled = false;
                                    AudioPlayer.stopAll();
                                } else {
                                    AudioPlayer.soundEnabled = true;
                                }
                                break;
                            case 1:
                                AudioPlayer.vibrateEnabled = !AudioPlayer.vibrateEnabled;
                                break;
                            case 2:
                                setMenu(submenuIndex);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Continue prompt: the left soft key resumes at the saved level and position with the
            // saved power and a zero score, while the right one erases the saved game in memory.
            case 6:
                if (actionPressed) {
                    actionPressed = false;
                } else {
                    break;
                }
                if (selectedIndex > -1) {
                    currentLevel = savedLevel;
                    player.spawnX = savedX;
                    player.spawnY = savedY;
                    player.score = 0;
                    player.power = (byte) savedPower;
                } else {
                    savedLevel = -1;
                    savedScore = 0;
                    savedPower = 0;
                    savedX = 0;
                    savedY = 0;
                }
                selectedIndex = 0;
                gameState = 1;
                break;
            // Help (7) and score list (17): selectedIndex is the page number, moved by the soft
            // keys in keyPressed. Going below page 0 or past lineCount / linesPerPage returns to
            // the main menu; for 30 help lines at 12 per page, pages 0 to 2 are shown and the next
            // press leaves.
            case 7:
            case 17:
                int lineCount;
                if (gameState == 7) {
                    lineCount = helpLines.length;
                } else {
                    lineCount = scoreLines.length;
                }
                if (actionPressed) {
                    actionPressed = false;
                } else {
                    break;
                }
                if (selectedIndex == -1) {
                    setMenu(MENU_MAIN);
                    gameState = 5;
                    return;
                }
                if (selectedIndex > lineCount / linesPerPage) {
                    setMenu(MENU_MAIN);
                    gameState = 5;
                    return;
                }
                break;
            // Level preparation runs in a single tick, then the intro screen waits for a key.
            case 8:
                prepareLevel();
                gameState = 11;
                break;
            // State 9 falls through into the first play tick.
            case 9:
                gameState = 10;
            case 10:
                updatePatterns();
                updateSprites();
                // Effects are tested only while any exist, and a hit result of 4 hurts the player.
                if (player.alive && Effect.count > 0
                        && Effect.hitTest(player.posX, player.posY, 
                                player.width, player.height) == 4) {
                    player.hurt(false);
                }

                if (player.alive) {
                    updatePlayerInput(player);
                }
                player.update();
                // Camera: while the player is away from the world edges, cameraShift moves a
                // quarter tile per tick, growing when facing left and shrinking when facing right,
                // leaving more of the view in the facing direction. With a 128-pixel view it moves
                // between 32 and 96 minus the player width.
                if (player.alive) {
                    if (player.posX > scrollMarginX 
                            && player.posX < worldWidth - scrollMarginRight) {
                        if (player.facing == -1 && cameraShift < scrollMarginRight - player.width) {
                            cameraShift += tileWidth >> 2;
                        } else if (player.facing == 1 && cameraShift > scrollMarginX) {
                            cameraShift -= tileWidth >> 2;
                        }
                    }
                    player.offsetX = player.posX - cameraShift;
                    if (player.offsetX < 0) {
                        player.offsetX = 0;
                    } else if (player.offsetX > maxCameraX) {
                        player.offsetX = maxCameraX;
                    }
                    // Vertically the camera centres the player's feet, raised by an eighth of the
                    // view on maps at least two views tall, then is clamped to 0 and maxCameraY.
                    player.offsetY = player.posY + player.height 
                            - (paddedHeight >> 1);
                    if (scrollPages >= 2) {
                        player.offsetY -= paddedHeight >> 3;
                    }
                    if (player.offsetY < 0) {
                        player.offsetY = 0;
                    } else if (player.offsetY > maxCameraY) {
                        player.offsetY = maxCameraY;
                    }
                }
                backgroundScroll = (player.offsetX >> 2) % screenWidth;

                // The && chain decrements timer only while the player is alive and a second has
                // passed on the shared timer, and hurts the player with true exactly when the
                // count drops to 1.
                if (player.alive && isDelayElapsed(1000) && --timer > 0 && timer == 1 && gameState != 13) {
                    player.hurt(true);
                }
                // A remaining life reloads the level through state 8 with the power saved at the
                // checkpoint; once lives go below 0 the game-over screen follows.
                if (player.outOfBounds) {
                    AudioPlayer.stopAll();
                    --player.lives;
                    if (player.lives >= 0) {
                        player.power = (byte) savedPower;
                        gameState = 8;
                    } else {
                        player.updateScoreText();
                        gameState = 14;
                    }
                }
                break;
            // Intro: while waiting, the shared timer restarts every 300 ms, which paint uses to
            // blink the Start label. The right soft key returns to the title; any other accepted
            // key starts the music and play.
            case 11:
                if (actionPressed) {
                    actionPressed = false;
                } else {
                    isDelayElapsed(300);
                    return;
                }
                if (selectedIndex == -1) {
                    selectedIndex = 0;
                    gameState = 2;
                } else {
                    gameMusic.play();
                    gameState = 9;
                }
                break;
            // Quit: ends the loop in run, which saves and destroys the MIDlet.
            case 12:
                AudioPlayer.stopAll();
                running = false;
                break;
            // Level clear: the player keeps walking right while timer drains by 2 per tick; the
            // next level starts only when timer is 0 and drawFade has set fadeDone. Leaving level
            // index 3 shows the ending and erases the saved level.
            case 13:
                player.jumpIndex = 2;
                player.facing = 1;
                player.update();
                if (timer <= 0 && fadeDone) {
                    fadeDone = false;
                    timer = 0;
                    AudioPlayer.stopAll();
                    ++currentLevel;
                    if (currentLevel == 4) {
                        savedLevel = -1;
                        gameState = 16;
                    } else {
                        gameState = 8;
                    }
                } else {
                    timer -= 2;
                    if (timer < 0) {
                        timer = 0;
                    }
                }
                break;
            // Game over (14) and ending (16) wait for the right soft key, then store a new high
            // score and go to the title.
            case 14:
            case 16:
                if (actionPressed) {
                    actionPressed = false;
                } else {
                    break;
                }
                updateHighScore();
                gameState = 2;
                break;
            // Splash: loads the sprite sheet, then holds the splash for 1.5 s; the sleep keeps the
            // canvas lock, so paint and the locked key handling wait as well.
            case 15:
                Sprite.spriteSheet = loadImage("/sys", "a");

                try {
                    Thread.sleep(1500L);
                } catch (Exception e) {
                }
                gameState = 2;
                break;
            // Sound prompt: the left soft key enables sound, and the right one, which sets
            // selectedIndex to -1, disables it.
            case 18:
                if (actionPressed) {
                    actionPressed = false;
                } else {
                    break;
                }
                AudioPlayer.soundEnabled = selectedIndex != -1;
                selectedIndex = 0;
                gameState = 15;
        }
    }

    /**
     * Each pass runs one update, paints synchronously, then waits out the rest of a 50 ms frame;
     * an update and paint taking 20 ms leave a 30 ms wait, and a longer frame only yields. wait
     * releases the canvas monitor, so key callbacks can take it meanwhile. Once running is
     * cleared, progress is saved and the MIDlet destroyed.
     */
    public final void run() {
        long updateDuration = 0L;
        do {
            long updateStart = System.currentTimeMillis();
            updateGameState();
            Thread.yield();
            repaint();
            serviceRepaints();
            long updateEnd;
            if ((updateEnd = System.currentTimeMillis() - updateStart) < 50L) {
                long sleepTime = 50L - updateEnd;
                try {
                    synchronized (this) {
                        wait(sleepTime);
                    }
                } catch (InterruptedException ie) {
                }
            } else {
                Thread.yield();
            }
        } while (running);

        saveProgress();
        MainMidlet.paused = true;
        System.out.println("Main thread stopped.");

        try {
            midlet.destroyApp(false);
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Maps a key to the action bits in player.keys: 1 left, 2 right, 4 up, 8 down, 32 fire, 64
     * left soft key and 128 right soft key. Keys 1 and 3 give 21 and 22, up plus left or right
     * plus bit 16, which keeps an up press from grabbing a ladder in updatePlayerInput. Number
     * keys match first; only unmapped keys fall back to game actions.
     */
    private short mapKeyToAction(int keyCode) {
        int action = 0;

        switch (keyCode) {
            case Canvas.KEY_NUM6:
                action = 2;
                break;
            case Canvas.KEY_NUM5:
                action = 32;
                break;
            case Canvas.KEY_NUM4:
                action = 1;
                break;
            case Canvas.KEY_NUM3:
                action = 22;
                break;
            case Canvas.KEY_NUM2:
                action = 4;
                break;
            case Canvas.KEY_NUM1:
                action = 21;
                break;
            case -6:
                action = 64;
                break;
            case -7:
                action = 128;
                break;
            case Canvas.KEY_NUM8:
                action = 8;
        }

        if (action == 0) {
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                    action = 1;
                    break;
                case Canvas.RIGHT:
                    action = 2;
                    break;
                case Canvas.UP:
                    action = 4;
                    break;
                case Canvas.DOWN:
                    action = 8;
                    break;
                case Canvas.FIRE:
                    action = 32;
                    break;
            }
        }

        return (short)action;
    }

    /**
     * Pauses into state 4, which keeps drawing the game under the pause menu; setMenu stops the
     * sound.
     */
    public static void openMenu() {
        setMenu(MENU_PAUSE);
        gameState = 4;
    }

    /**
     * Turns held action bits into player actions once per play tick. Comparing keys with
     * previousKeys, saved at the end, detects releases of up and down, so that assignment must
     * stay last.
     */
    private static void updatePlayerInput(Sprite player) {
        if ((player.keys & 64) == 64) {
            openMenu();
        }

        // Horizontal input is read unless the player is on a ladder without bit 16; a diagonal key
        // leaves the ladder first. Holding left and right together counts as movement without
        // turning.
        if (!player.climbing || (player.keys & 16) != 0) {
            if (player.climbing) {
                player.leaveLadder(0);
            }

            boolean moved = true;
            if ((player.keys & 3) != 3) {
                moved = false;
                if ((player.keys & 1) != 0) {
                    player.turn(-1);
                    moved = true;
                } else if ((player.keys & 2) != 0) {
                    player.turn(1);
                    moved = true;
                }
            }

            if (!player.crouching) {
                if (moved) {
                    player.walking = true;
                } else if (player.walking) {
                    player.walking = false;
                    if (player.inAir && player.direction > 0) {
                        player.jumpIndex = 7;
                    }
                }
            }
        }

        if (!player.crouching) {
            // Up on the ground grabs a ladder unless it came from a diagonal key, then climbs or
            // starts a jump; up held in the air while direction is -1 is cleared from keys, so it
            // must be pressed again.
            if ((player.keys & 4) != 0) {
                if (!player.inAir) {
                    if ((player.keys & 16) == 0) {
                        player.grabLadder(false);
                    }

                    if (player.climbing) {
                        player.climb(-2);
                    } else {
                        jumpHeld = false;
                        player.startJump(5);
                    }
                } else if (player.direction == -1) {
                    releaseKey(4);
                }
            } else if ((player.previousKeys & 4) != 0) {
                if (player.inAir) {
                    jumpHeld = true;
                } else if (player.climbing) {
                    player.climb(0);
                }
            }
        }

        // Down on the ground climbs down if a ladder is grabbed, otherwise crouches; releasing it
        // stops climbing and ends the crouch.
        if ((player.keys & 8) != 0) {
            if (!player.inAir) {
                player.grabLadder(true);
                if (player.climbing) {
                    player.climb(2);
                } else {
                    player.walking = false;
                    player.crouching = true;
                }
            }
        } else if ((player.previousKeys & 8) != 0) {
            if (player.climbing) {
                player.climb(0);
            }

            if (player.crouching) {
                player.crouching = false;
            }
        }

        player.previousKeys = player.keys;
    }

    /**
     * Routes key presses by state; most states only set actionPressed and selectedIndex for
     * updateGameState to consume. The left soft key (-6) selects and the right one (-7) means
     * back, signalled by selectedIndex -1.
     */
    public final void keyPressed(int keyCode) {
        switch (gameState) {
            case 3:
                gameState = 5;
                break;
            case 4:
            case 5:
            case 6:
            case 18:
                if (keyCode == -6) {
                    actionPressed = true;
                    break;
                }
                if (keyCode == -7) {
                    actionPressed = true;
                    selectedIndex = -1;
                    break;
                }
                // The continue and sound prompts in states 6 and 18 only accept the soft keys.
                if (gameState != 5 && gameState != 4) {
                    break;
                }
                // Up and down move the selection and wrap; with six items, up from 0 goes to 5 and
                // down from 5 goes to 0.
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        --selectedIndex;
                        if (selectedIndex == -1) {
                            selectedIndex = menuItems.length - 1;
                        }
                        break;
                    case Canvas.FIRE:
                        actionPressed = true;
                        break;
                    case Canvas.DOWN:
                        ++selectedIndex;
                        if (selectedIndex == menuItems.length) {
                            selectedIndex = 0;
                        }
                }
                break;
            case 7:
            case 17:
                // On help and score pages the left soft key turns to the next page and the right
                // one to the previous page, or to -1 from page 0, which leaves.
                switch (keyCode) {
                    case -6:
                        selectedIndex += 1;
                        actionPressed = true;
                        break;
                    case -7:
                        if (selectedIndex == 0) {
                            selectedIndex = -1;
                        } else {
                            --selectedIndex;
                        }

                        actionPressed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Action bits are added under the lock updateGameState holds, so a press cannot
                // interleave with a tick reading keys.
                synchronized (this) {
                    player.keys |= mapKeyToAction(keyCode);
                }
                break;
            case 11:
                if (keyCode == -6) {
                    actionPressed = true;
                } else if (keyCode == -7) {
                    selectedIndex = -1;
                    actionPressed = true;
                } else if (getGameAction(keyCode) == Canvas.FIRE) {
                    actionPressed = true;
                }
                break;
            case 14:
            case 16:
                if (keyCode == -7) {
                    actionPressed = true;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Releases are tracked only during play; in other states they are ignored, and the pause
     * menu's Back calls player.releaseKeys before play resumes.
     */
    public final void keyReleased(int keyCode) {
        if (gameState == 10) {
            synchronized (this) {
                releaseKey(mapKeyToAction(keyCode));
            }
        }

    }

    /**
     * -1 - actionCode equals ~actionCode, so this clears those bits; releasing key 1 (21) clears
     * up, left and bit 16 even if another held key also set them.
     */
    private static void releaseKey(int actionCode) {
        player.keys &= -1 - actionCode;
    }

    /**
     * Draws text with 8-pixel glyphs; alignment -1 puts x at the right end, 0 centres on x, and
     * any other value starts at x. Codes below 65 come from the digit strip of fontSmall at (ch -
     * 48) * 8. Letters use fontLarge at (ch - 64) * 8 in its top row, continuing in the second row
     * past its width, and the listed accented letters and punctuation use fixed cells of that
     * second row.
     */
    public static void drawText(Graphics gfx, String text, int x, int y, byte alignment) {
        int length = text.length();
        int drawX = 0;
        int type = 0;
        int fontWidth = fontLarge.getWidth();

        switch (alignment) {
            case -1:
                x -= length * 8;
                break;
            case 0:
                x -= length * 8 >> 1;
        }

        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            drawX = x + i * 8;
            
            if (ch != 32) {
                switch (ch) {
                    case '\u00c1':
                        type = -9;
                        break;
                    case '\u00c9':
                        type = -10;
                        break;
                    case '\u00cd':
                        type = -11;
                        break;
                    case '\u00d3':
                        type = -12;
                        break;
                    case '\u00da':
                        type = -15;
                        break;
                    case '\u00d6':
                        type = -13;
                        break;
                    case '\u00dc':
                        type = -16;
                        break;
                    case '\u0150':
                        type = -14;
                        break;
                    case '\u0170':
                        type = -17;
                        break;
                    case '!':
                        type = -7;
                        break;
                    case '.':
                        type = -18;
                        break;
                    case ':':
                        type = -19;
                        break;
                    case '?':
                        type = -8;
                        break;
                    default:
                        // '3' is drawn from x 24 of fontSmall; with a 128-pixel-wide fontLarge,
                        // 'A' is at x 8 of the top row and 'P' at (80 - 64) * 8 = 128, which wraps
                        // to x 0 of the second row.
                        if (ch < 65) {
                            type = (ch - 48) * 8;
                            Actor.drawRegion(gfx, fontSmall, drawX, y, type, 0, 8, 8);
                            break;
                        }

                        if ((type = (ch - 64) * 8) >= fontWidth) {
                            type -= fontWidth;
                            Actor.drawRegion(gfx, fontLarge, drawX, y, type, 8, 8, 8);
                        } else {
                            Actor.drawRegion(gfx, fontLarge, drawX, y, type, 0, 8, 8);
                        }
                }

                // Special characters store their cell as a negative number; '!' with -7 draws from
                // x 56 of the second row.
                if (type < 0) {
                    Actor.drawRegion(gfx, fontLarge, drawX, y, -type * 8, 8, 8, 8);
                }
            }
        }

    }

    // Menu types (menuKind)
    private static final int MENU_MAIN = 0;
    /**
     * submenuIndex holds one of these so the options menu can return to the main or pause menu.
     */
    private static final int MENU_PAUSE = 1;
    private static final int MENU_OPTIONS = 2;

    /**
     * Switches the menu items and title and starts at the first item with no pending action;
     * entering the pause menu also stops the sound.
     */
    private static void setMenu(int type) {
        menuKind = type;
        actionPressed = false;
        selectedIndex = 0;

        switch (menuKind) {
            case MENU_MAIN:
                menuItems = mainMenuItems;
                menuTitle = texts[textTitle];
                break;
            case MENU_PAUSE:
                menuItems = pauseMenuItems;
                menuTitle = texts[textPauseTitle];
                AudioPlayer.stopAll();
                break;
            case MENU_OPTIONS:
                menuItems = optionsMenuItems;
                menuTitle = texts[textOptionsTitle];
                break;
            default:
                break;
        }

    }

    /**
     * Side 1 draws left-aligned at the bottom-left corner; any other side draws right-aligned at
     * the bottom-right.
     */
    private static void drawSoftLabel(Graphics gfx, String text, byte side) {
        if (side == 1) {
            drawText(gfx, text, 1, screenHeight - 9, (byte) 1);
        } else {
            drawText(gfx, text, screenWidth - 1, screenHeight - 9, (byte) -1);
        }

    }

    /**
     * Draws a bordered box centred on the screen with 12-pixel lines; for six items contentHeight
     * is 77, so on a 128-pixel screen the first line is at 64 - 38 = 26. Flag 1 adds the highlight
     * bar, blinking cursor and Select label, flag 2 the Back label. The cursor blinks every 250 ms
     * through the shared isDelayElapsed timer.
     */
    private static void drawMenu(Graphics gfx, String[] items, int selectedIdx, 
            int halfWidth, int flags) {
        int lineHeight = 12;
        int itemCount = items.length;
        int contentHeight = lineHeight * itemCount + 5;
        int startY = (screenHeight >> 1) - (contentHeight >> 1);
        int startX = (screenWidth >> 1) - halfWidth;
        int selectedY = startY + selectedIdx * lineHeight;
        gfx.setColor(0);
        
        gfx.fillRect(startX - 5, startY - 5, (halfWidth << 1) + 11, contentHeight + 1);
        gfx.setColor(8782338);
        gfx.drawRect(startX - 5, startY - 5, (halfWidth << 1) + 10, contentHeight);
        
        if ((flags & 1) == 1) {
            gfx.setColor(8782338);
            gfx.fillRect(startX, selectedY - 1, halfWidth << 1, lineHeight - 2);
            
            if (blinkOn) {
                Actor.drawRegion(gfx, fontLarge, startX, selectedY, 0, 0, 8, 8);
            }
        }

        for (int i = 0; i < itemCount; ++i) {
            drawText(gfx, items[i], screenWidth >> 1, startY, (byte) 0);
            startY += lineHeight;
        }

        if ((flags & 1) == 1) {
            drawSoftLabel(gfx, texts[textSelect], (byte) 1);
        }

        if ((flags & 2) == 2) {
            drawSoftLabel(gfx, texts[textBack], (byte) 2);
        }

        if (isDelayElapsed(250)) {
            blinkOn = !blinkOn;
        }

    }

    /**
     * Draws linesPerPage lines starting at line index page, so callers pass a page number times
     * linesPerPage; lines starting with "<c>" are centred without the marker, others start 3
     * pixels in, 9 pixels apart.
     */
    private static void drawTextBox(Graphics gfx, String[] lines, int page) {
        int startY = (screenHeight >> 4) - 3;
        gfx.setColor(0);
        gfx.fillRoundRect(1, (screenHeight >> 4) - 5, 
                screenWidth - 2, screenHeight - (screenHeight >> 4) - 8 + 2, 4, 4);
        
        for (int i = page; i < page + linesPerPage; ++i) {
            if (i < lines.length) {
                String line = lines[i];
                if (line.startsWith("<c>")) {
                    drawText(gfx, lines[i].substring("<c>".length()), 
                            screenWidth >> 1, startY, (byte) 0);
                } else {
                    drawText(gfx, line, 3, startY, (byte) 1);
                }

                startY += 9;
            }
        }

    }

    /**
     * Darkens the screen with black squares centred in each 16-pixel cell, growing as fadeStep
     * rises by 2 per call; rows from index 4 grow at half speed, from 8 at a third. For a
     * 128-pixel-high screen rows is 8, the squares grow until fadeStep reaches 16 * 8 / 4 = 32,
     * and the next call fills the screen and sets fadeDone.
     */
    private static void drawFade(Graphics gfx) {
        gfx.setColor(0);
        int rows = screenHeight / 16;
        // Precedence makes this (16 * rows) >> 2.
        if (fadeStep < 16 * rows >> 2) {
            int cols = screenWidth / 16;

            for (int i = rows; i >= 0; --i) {
                int radius;
                if ((radius = fadeStep / ((i >> 2) + 1)) > 16) {
                    radius = 16;
                }

                for (int c = cols; c >= 0; --c) {
                    gfx.fillRect(c * 16 + 8 - radius, 
                            i * 16 + 8 - radius, 
                            radius << 1, radius << 1);
                }
            }

            fadeStep += 2;
            if (fadeStep > 16 * (rows + 1)) {
                fadeStep = 16 * (rows + 1);
            }

        } else {
            fadeDone = true;
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Yes/no prompt whose soft key labels match the left and right soft key handling in
     * keyPressed.
     */
    private static void drawMessage(Graphics gfx, String text) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        drawText(gfx, text, screenWidth >> 1, screenHeight >> 1, (byte) 0);
        drawSoftLabel(gfx, texts[textYes], (byte) 1);
        drawSoftLabel(gfx, texts[textNo], (byte) 2);
    }

    /**
     * Draws the screen for the current gameState under the same lock as updateGameState, so a
     * frame never shows a half-finished tick.
     */
    public final synchronized void paint(Graphics gfx) {
        switch (gameState) {
            case 1:
            case 2:
            case 8:
            case 11:
            case 14:
            case 16:
                // Loading, intro, game-over and ending screens; a black fill stands in while no
                // background is loaded.
                if (backgroundImage == null) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                }

                if (gameState == 11) {
                    // Backgrounds 32 pixels wide or less are not drawn on the intro.
                    if (backgroundImage != null && 
                            backgroundImage.getWidth() > 32) {
                        gfx.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    drawHud(gfx);
                    drawText(gfx, levelTitle, screenWidth 
                            >> 1, screenHeight >> 1, (byte) 0);
                    drawText(gfx, player.scoreString, screenWidth 
                            >> 1, (screenHeight >> 1) + 16, (byte) 0);
                    
                    // The Start label shows only in the first 150 ms after each restart of the
                    // shared timer, which state 11 restarts every 300 ms, so it blinks.
                    if (System.currentTimeMillis() - lastActionTime - 150L < 0L) {
                        drawSoftLabel(gfx, texts[textStart], (byte) 1);
                    }
                    drawSoftLabel(gfx, texts[textBack], (byte) 2);
                    break;
                }

                if (gameState != 14 && gameState != 16) {
                    gfx.setColor(0);
                    gfx.fillRect(0, screenHeight - 8 - 5, screenWidth, 23);
                    drawText(gfx, texts[textLoading], screenWidth 
                            >> 1, screenHeight - 8 - 3, (byte) 0);
                    gfx.setColor(14483456);
                    // The loading bar grows in fifths; at step 2 on a 128-pixel screen it is 2 *
                    // 128 / 5 = 51 pixels long.
                    gfx.fillRect(0, screenHeight - 2, loadStep * screenWidth / 5, 2);
                    break;
                }
                // Game-over and ending screens show a frame of Sprite.spriteSheet chosen by a
                // multiple of the player width.
                int frameX = 224;
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);

                switch (gameState) {
                    case 14:
                        frameX = 14 * player.width;
                        drawText(gfx, texts[textGameOver], screenWidth >> 1, screenHeight >> 1, (byte) 0);
                        drawText(gfx, player.scoreString, screenWidth >> 1, (screenHeight >> 1) + 16, (byte) 0);
                        break;
                    case 16:
                        int count = endingLines.length;

                        for (int i = 0; i < count; ++i) {
                            drawText(gfx, endingLines[i], 
                                    screenWidth >> 1, (screenHeight >> 1) + 9 * i, (byte) 0);
                        }

                        frameX = 4 * player.width;
                        break;
                    default:
                        break;
                }
                Actor.drawRegion(gfx, Sprite.spriteSheet, (screenWidth >> 1) - 8, 
                        (screenHeight >> 1) - player.height - 2, frameX, 0, player.width, player.height);
                drawSoftLabel(gfx, texts[textBack], (byte) 2);
                break;
            case 3:
            case 5:
                gfx.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (gameState == 3) {
                    int last = creditLines.length - 1;
                    for (int i = last; i >= 0; --i) {
                        drawText(gfx, creditLines[i], screenWidth 
                                >> 1, screenHeight - 9 * (last - i + 1) - 1, (byte) 0);
                    }
                } else {
                    drawMenu(gfx, menuItems, selectedIndex, menuHalfWidth, 1);
                    drawText(gfx, Sprite.highScoreText, screenWidth 
                            >> 1, screenHeight - 16 - 4, (byte) 0);
                }
                break;
            case 4:
            case 10:
            case 13:
                // The background repeats across the screen from -backgroundScroll; backgroundWidth
                // must be positive for this loop to end.
                for (int bgX = -backgroundScroll; bgX < screenWidth; bgX += backgroundWidth) {
                    gfx.drawImage(backgroundImage, bgX, 0, Graphics.TOP | Graphics.LEFT);
                }

                // World-to-screen offset, the negated camera position, used for the map, actors,
                // player and effects.
                int drawX = -player.offsetX + offsetX;
                int drawY = -player.offsetY + offsetY;

                if (shakeFrames > 0) {
                    if (shakeFrames % 2 == 0) {
                        drawY += 4;
                    }

                    --shakeFrames;
                }

                // Actors flagged behindMap are drawn before the map and the rest after it, each
                // only when inside the screen box around the camera.
                Actor sprite = null;
                
                for (int i = spriteCount; i >= 0; --i) {
                    sprite = sprites[i];
                    if (sprite.behindMap && sprite.inBox(player.offsetX, player.offsetY, 
                            screenWidth, screenHeight)) {
                        sprite.draw(gfx, drawX, drawY);
                    }
                }

                drawMap(gfx, drawX, drawY);

                for (int i = spriteCount; i >= 0; --i) {
                    sprite = sprites[i];
                    if (!sprite.behindMap && sprite.inBox(player.offsetX, player.offsetY, 
                            screenWidth, screenHeight)) {
                        sprite.draw(gfx, drawX, drawY);
                    }
                }

                // While the player is dead the fade is drawn under the player, who stays visible.
                if (!player.alive) {
                    drawFade(gfx);
                }

                player.render(gfx, drawX, drawY);

                if (player.alive) {
                    Effect.renderAll(gfx, drawX, drawY);
                    if (gameState == 10) {
                        gfx.drawImage(effectImages[2], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }

                // A timer of 1 or less shows the time-up message over the play area.
                if (timer <= 1) {
                    drawText(gfx, texts[textTimeUp], 
                            screenWidth >> 1, screenHeight >> 1, (byte) 0);
                }

                if (gameState == 13) {
                    if (timer < 48) {
                        drawFade(gfx);
                    }

                    drawText(gfx, texts[textLevelClear], screenWidth 
                            >> 1, screenHeight >> 1, (byte) 0);
                }

                // The pause menu is drawn over the frozen game, and the HUD goes on top of
                // everything.
                if (gameState == 4) {
                    drawMenu(gfx, menuItems, selectedIndex, menuHalfWidth, 1);
                }

                drawHud(gfx);
                break;
            case 6:
                drawMessage(gfx, texts[textContinueSaved]);
                break;
            case 7:
            case 17:
                gfx.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The score list always starts at its first line, while help shows the page in
                // selectedIndex; nothing is drawn for the -1 that leaves.
                if (selectedIndex > -1) {
                    if (gameState == 17) {
                        drawTextBox(gfx, scoreLines, 0);
                    } else {
                        drawTextBox(gfx, helpLines, selectedIndex * linesPerPage);
                    }
                }

                // Next is offered only before the last help page, matching the exit check in state
                // 7.
                if (gameState == 7 && selectedIndex < helpLines.length / linesPerPage) {
                    // Show 'Next' and 'Back' buttons
                    drawSoftLabel(gfx, texts[textNext], (byte) 1);
                    drawSoftLabel(gfx, texts[textBack], (byte) 2);
                } else {
                    // Show only 'Back'
                    drawSoftLabel(gfx, texts[textBack], (byte) 2);
                }
                break;
            // Splash: the image loaded in the constructor, centred on white, with a fixed label
            // right-aligned in the top corner.
            case 15:
                gfx.setColor(16777215);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.drawImage(backgroundImage, screenWidth 
                        >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                drawText(gfx, "AJPEV1.5", screenWidth, 1, (byte) -1);
                break;
            case 18:
                drawMessage(gfx, texts[textEnableSound]);
        }
    }
}
