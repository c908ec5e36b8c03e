import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player sprite: position, collision box, animation frames and the state of
 * jumping, bouncing, riding and dying.
 */
public final class Sprite {
  /**
   * X position of the sprite in pixels
   */
  public int posX;

  /**
   * Y position of the sprite in pixels
   */
  public int posY;

  /**
   * X offset of the sprite
   */
  public int offsetX = 0;

  /**
   * Y offset of the sprite
   */
  public int offsetY = 0;

  /**
   * Size of the sprite in pixels
   */
  public int width, height;

  /**
   * Collision box relative to the sprite's position: the top left corner
   * followed by its width and height.
   */
  public int boxX, boxY, boxWidth, boxHeight;

  /**
   * The image source for the sprite
   */
  public static Image spriteSheet = null;

  /**
   * The sprite's frame sequences are stored in this array.
   */
  public byte[] frameSequence;

  /**
   * Whether the sprite is drawn
   */
  public boolean visible = true;

  /**
   * The current frame of the sprite
   */
  public int frameIndex = 0;

  /**
   * X and Y components of the sprite's speed
   */
  public short speedX = 0;
  public short speedY = 0;

  /**
   * Facing direction, 1 or -1
   */
  public int frameSpeed = 1;

  /**
   * Horizontal step added to the position each update
   */
  public int frameOffset = 0;

  /**
   * Is the sprite in a jump or fall
   */
  public boolean dying;

  /**
   * Is horizontal movement active
   */
  public boolean onGround;

  /**
   * Is the sprite alive
   */
  public boolean alive = true;

  /**
   * Is the sprite out of screen bounds?
   */
  public boolean outOfBounds = false;

  /**
   * The actor that this sprite is riding (Can be null)
   */
  public Actor rideTarget = null;

  /**
   * Is this sprite currently riding another sprite
   */
  public boolean riding = false;

  /**
   * Riding offset adjustment
   */
  public int rideOffset = 0;

  /**
   * Vertical step while bouncing
   */
  public int bounceHeight = 0;

  /**
   * is the sprite currently bouncing
   */
  public boolean bouncing = false;

  /**
   * X position to snap to when a bounce starts
   */
  public int bounceTarget = 0;

  /*
   * Frame sequences for walking, turning and bouncing.
   */
  private static final byte[] walkFrames = { 0, 0, 0, 1, 2, 2, 1, 4, 3, 10, 14 };
  private static final byte[] turnFrames = { 5, 5, 5, 6, 7, 7, 6, 9, 8, 11 };
  private static final byte[] jumpFrames = { 12, 12, 13, 13 };

  /*
   * Vertical step for each index of a jump, and horizontal step for each
   * index of the movement.
   */
  public static final byte[] jumpTable = { 24, 16, 16, 8, 8, 8, 8, 8, 8, 8, 8, 6, 6, 6, 4, 4, 2, 0 };
  public static final byte[] fallTable = { 0, 2, 2, 3, 3, 4, 4, 4, 5, 6, 7, 8 };
  public int jumpIndex = 0;
  public int jumpLimit = 7;
  public int deathIndex = 0;
  public int direction = 1;

  public int pendingScore = 0;
  public boolean flagged = false;
  public boolean crouching = false;

  public int spawnX;
  public int spawnY;

  public int score = 0;
  public short coinCount = 2;
  public short coinTimer = 0;
  public static int totalScore = 0;
  public static String sharedText = null;
  public String scoreString = null;
  private int pendingState = 0;

  // sprite size stuff
  public static short halfWidth;
  public static short quarterWidth;
  public static short eighthWidth;
  public static short halfHeight;
  public static short eighthHeight;
  public byte power = 0;

  public int blinkTimer = 0;

  public byte[] tileIndex = new byte[3];
  public int[] tileCols = new int[3];
  public int[] tileRows = new int[3];

  public short respawnTimer = 0;
  public int hitCol;
  public int hitRow;

  public static byte clearTile = 0;
  public static byte solidTile = 1;

  /*
   * The sprite's position on the canvas is defined by two integers x and y.
   */
  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  /**
   * Applies a frame sequence and resets the frame index and collision box.
   * 
   * @param f
   *          the frame indexes to use for the animation
   */
  private void setFrames(byte[] f) {
    frameSequence = f;
    frameIndex = 0;
    boxX = 0;
    boxY = 0;
    boxWidth = width;
    boxHeight = height;
  }

  /**
   * Set the collision box relative to the sprite's position.
   * 
   * @param sx
   *          x coordinate of the collision area relative to the sprite's
   *          current x
   * @param sy
   *          y coordinate of the collision area relative to the sprite's
   *          current y
   * @param sw
   *          width of the collision box
   * @param sh
   *          height of the collision box
   */
  private void setBox(int sx, int sy, int sw, int sh) {
    boxX = sx;
    boxY = sy;
    boxWidth = sw;
    boxHeight = sh;
  }

  public final void resetSpeed() {
    speedY = 0;
    speedX = 0;
  }

  /**
   * Reset the sprite to a start position, state and animation cycle.
   * 
   * @param col
   *          The column (grid square) position of the sprite
   * @param row
   *          The row (grid square) position of the sprite
   */
  public final void reset(int col, int row) {
    initSizes(0);
    visible = true;
    frameSpeed = 1;
    jumpIndex = 0;
    jumpLimit = 7;
    deathIndex = 0;
    direction = 1;
    bounceHeight = 0;
    bouncing = false;
    bounceTarget = 0;
    riding = false;
    rideTarget = null;
    alive = true;
    outOfBounds = false;
    dying = false;
    onGround = false;
    flagged = false;
    blinkTimer = 0;
    resetSpeed();
    power = 0;
    GameCanvas.jumpHeld = false;
    // The row is converted to the sprite's top edge: a 30-pixel sprite on 16-pixel tiles starts 14
    // pixels above the row so its feet rest on it.
    setPosition(col * GameCanvas.tileWidth, row * GameCanvas.tileHeight - (height - GameCanvas.tileHeight));
    offsetX = 0;
    offsetY = 0;
    setFrames(walkFrames);
  }

  /**
   * Reset the score and the coin count.
   */
  public final void resetScore() {
    score = 0;
    coinCount = 2;
    coinTimer = 0;
  }

  /**
   * Increase the score with value amount. The score increases by 100 per
   * point, and every 80 points the coin count goes up by one.
   * 
   * @param amount
   *          the amount to add to the current score
   */
  private void addScore(int amount) {
    // coinTimer must hit 80 exactly; an amount that steps past 80 never resets it.
    coinTimer += amount;
    score += amount * 100;
    if (coinTimer == 80) {
      coinTimer = 0;
      coinCount++;
      Effect.spawn(posX, posY, (short) 2818);
    }
  }

  /**
   * Builds the score text into scoreString.
   */
  public final void updateScoreText() {
    StringBuffer sb;
    (sb = new StringBuffer(GameCanvas.texts[GameCanvas.textStats])).append(score);
    scoreString = sb.toString();
  }

  /**
   * Changes the facing direction; -2 re-applies the current one. While the
   * sprite moves fast the change is kept pending.
   * 
   * @param state
   *          The state to change to
   */
  public final void setState(int state) {
    // Above jump index 3 a direction change is stored in pendingState and applied by update once
    // the index falls below 3.
    if (jumpIndex > 3) {
      if (frameSpeed != state) {
        pendingState = state;
        return;
      }
    }
    if (frameSpeed != state) {
      // -2 only maps to the current direction after the inequality check, so it re-applies frames
      // only when frameSpeed is itself different from -2.
      if (state == -2) {
        state = frameSpeed;
      }
      switch (state) {
      case -1:
        setFrames(turnFrames);
        break;
      case 1:
        setFrames(walkFrames);
        break;
      case 2:
        break;
      }
    }
    if (dying) {
      if (frameSpeed != state) {
        jumpIndex = 0;
      }
    }
    frameSpeed = state;
    pendingState = 0;
  }

  /**
   * release key
   */
  public final void release() {
    if (pendingScore > 0) {
      startDeath(10);
      pendingScore = 0;
    } else if (crouching) {
      jump(false);
    }
  }

  /**
   * Sets the sprite size and the sizes derived from it.
   */
  private void initSizes(int gameMode) {
    width = 16;
    height = 30;
    halfWidth = (short) (width >> 1);
    quarterWidth = (short) (width >> 2);
    eighthWidth = (short) (width >> 3);
    // halfHeight is height >> 2, a quarter of the height: 30 gives 7.
    halfHeight = (short) (height >> 2);
    eighthHeight = (short) (height >> 3);
  }

  public final void addPower(int amount) {
    blinkTimer = 32;
    power += amount;
    if (power > 2) {
      power = 2;
    }
  }

  private void probeColumns(int maxHeight) {
    // Samples the tiles under the left and right edges of the collision box at maxHeight below its
    // top; the results go into slots 0 and 1.
    int offset = (posY + boxY + maxHeight) / GameCanvas.tileHeight;
    int start = (posX + boxX) / GameCanvas.tileWidth;
    tileIndex[0] = GameCanvas.getTile(start, offset);
    tileCols[0] = start;
    tileRows[0] = offset;

    start = (posX + boxX + boxWidth) / GameCanvas.tileWidth;
    tileIndex[1] = GameCanvas.getTile(start, offset);
    tileCols[1] = start;
    tileRows[1] = offset;
  }

  /**
   * Samples the column at maxWidth from the box's left edge at its top, middle and bottom rows
   * into slots 0 to 2.
   */
  private void probeRow(int maxWidth) {
    int offset = (posX + boxX + maxWidth) / GameCanvas.tileWidth;
    int start = (posY + boxY) / GameCanvas.tileHeight;
    tileIndex[0] = GameCanvas.getTile(offset, start);
    tileCols[0] = offset;
    tileRows[0] = start;

    tileIndex[1] = GameCanvas.getTile(offset, start = (posY + boxY + (boxHeight >> 1)) / GameCanvas.tileHeight);
    tileCols[1] = offset;
    tileRows[1] = start;

    tileIndex[2] = GameCanvas.getTile(offset, start = (posY + boxY + boxHeight) / GameCanvas.tileHeight);
    tileCols[2] = offset;
    tileRows[2] = start;
  }

  /**
   * start the bounce jump
   * 
   * @param dir
   *          bounce height
   */
  public final void startJump(int dir) {
    bounceHeight = dir;
    if (!bouncing) {
      setPosition(bounceTarget, posY);
      setFrames(jumpFrames);
    }
    bouncing = true;
  }

  public final void checkWallCollision(boolean mode) {
    if (!onGround) {
      if (!dying) {
        if (mode) {
          setBox(eighthWidth, 0, width - quarterWidth, height + eighthHeight);
        } else {
          setBox(quarterWidth, 0, halfWidth, height - halfHeight);
        }
        probeColumns(boxHeight);
        // Bit 4 of a tile type starts a bounce; the sprite snaps to the column of the tile that
        // has it, one pixel in.
        if ((GameCanvas.tileTypes[tileIndex[0]] & 4) == 4 || (GameCanvas.tileTypes[tileIndex[1]] & 4) == 4) {
          if ((GameCanvas.tileTypes[tileIndex[0]] & 4) != 4) {
            bounceTarget = tileCols[1] * GameCanvas.tileWidth + 1;
          } else {
            bounceTarget = tileCols[0] * GameCanvas.tileWidth + 1;
          }
          if (mode) {
            startJump(2);
          } else {
            startJump(-2);
          }
          jumpIndex = 0;
        }
      }
    }
  }

  /**
   * end the bounce jump (returns the jump back to normal)
   */
  public final void endJump(int dir) {
    if (!bouncing) {
      return;
    }
    bouncing = false;
    bounceHeight = 0;

    if (dir == 1) {
      startDeath(10);
    }
    setState(-2);
  }

  /**
   * Starts a jump or fall at the given index of the jump table
   */
  public final void startDeath(int type) {
    dying = true;
    deathIndex = type;
    if (type == 10) {
      jumpIndex = 0;
    }
    direction = 1;
    rideTarget = null;
    riding = false;
  }

  /**
   * Ends a jump or fall and aligns the sprite with the ground.
   */
  public final void snapToGround(boolean dir) {
    int i;
    if (dir) {
      i = GameCanvas.worldHeight - GameCanvas.findGroundY(posX + halfWidth, posY) - height - posY;
      // With dir true the sprite lands only if the ground is within jumpTable[5], 8 pixels, below
      // its feet.
      if (i > jumpTable[5]) {
        return;
      }
    } else {
      // Otherwise it rises by how far its feet sank into the tile, unless that exceeds half a tile
      // and it is not riding.
      i = (posY + boxY + boxHeight) % GameCanvas.tileHeight;
      if (!riding) {
        if (i > (GameCanvas.tileHeight >> 1) - 1) {
          return;
        }
      }
      setPosition(posX, posY - i);
    }

    dying = false;
    deathIndex = 0;
    direction = 1;
    GameCanvas.jumpHeld = false;
    if (riding) {
      onGround = false;
    }
  }

  /**
   * Hurts the sprite. Unless forced, a blinking sprite is spared and power is
   * lost first; otherwise the sprite dies.
   */
  public final void jump(boolean dir) {
    if (!alive) {
      return;
    }
    if (!dir) {
      // An unforced hit while blinking is ignored, and one with power left costs a power level
      // instead of the life.
      if (blinkTimer > 0) {
        return;
      }
      AudioPlayer.vibrate(500);
      if (power > 0) {
        addPower(-1);
        return;
      }
    } else {
      AudioPlayer.vibrate(500);
    }
    alive = false;
    AudioPlayer.stopAll();
    setFrames(walkFrames);
    // Frame 10 of the walk sequence is the death frame.
    frameIndex = 10;
    direction = 1;
    deathIndex = 10;
  }

  private void checkBlocks() {
    if (GameCanvas.gameState == 10) {
      for (int i = 2; i >= 0; i--) {
        if ((GameCanvas.tileTypes[(short) GameCanvas.getTile(tileCols[i], tileRows[i])] & 8) == 8) {
          int type;
          switch (type = GameCanvas.tileTypes[tileIndex[i]] >> 8 & 0xFF) {
          case 1:
            GameCanvas.setTile(tileCols[i], tileRows[i], (byte) 0);
            addScore(1);
            break;
          case 2:
            GameCanvas.fadeOut();
          }
        }
      }
    }
  }

  private void hitBrick(int col, int row) {
    if ((GameCanvas.tileTypes[GameCanvas.getTile(col, row)] >> 8 & 0xFF) == 3) {
      if (GameCanvas.setCheckpoint(col, row + 1)) {
        Effect.spawn(col * GameCanvas.tileWidth, row * GameCanvas.tileHeight - 16 - 8, (short) 3074);
      }
    } else {
      GameCanvas.setTile(col, row, GameCanvas.specialTile);
      boolean ret;
      if (!(ret = GameCanvas.activateSprite(col, row))) {
        Effect.spawn(col * GameCanvas.tileWidth, row * GameCanvas.tileHeight - 16 - 8, (short) 257);
        addScore(1);
      }
    }
  }

  private void checkTile(int col, int row, int arraySource) {
    if ((GameCanvas.tileTypes[arraySource] & 0xB) == 11) {
      hitBrick(col, row);
    } else {
      if (power > 0) {
        if (arraySource == 1) {
          GameCanvas.setTile(col, row, (byte) 0);
          Effect.spawn(col * GameCanvas.tileWidth + (GameCanvas.tileWidth >> 1), row * GameCanvas.tileHeight + (GameCanvas.tileHeight >> 1), (short) 3);
        }
      }
    }
  }

  private void setCheckpoint(int col, int row) {
    hitCol = col;
    hitRow = row;
    GameCanvas.setTile(col, row, solidTile);
  }

  private void respawn() {
    GameCanvas.setTile(hitCol, hitRow, clearTile);
  }

  /**
   * Called each time the main loop runs. Moves the sprite, checks it against
   * the tiles and selects the animation frame.
   */
  public final void update() {
    int speed = 0;
    int i;
    if (posY > GameCanvas.worldHeight) {
      outOfBounds = true;
      return;
    } else if (!alive) {
      // Dead sprites follow the jump table up, then fall at its last step until they leave the
      // screen.
      speed = -direction * jumpTable[deathIndex];
      posY += speed;
      deathIndex += direction;
      if (deathIndex < 5) {
        deathIndex = 5;
      }
      if (deathIndex >= jumpTable.length) {
        direction = -1;
        deathIndex = jumpTable.length - 1;
      }
      frameIndex = 10;
      if (posY - offsetY > GameCanvas.screenHeight + height) {
        outOfBounds = true;
      }
      return;
    }
    if (bouncing) {
      posY += bounceHeight;
    }

    if (respawnTimer > 0) {
      respawnTimer--;
      if (respawnTimer == 1) {
        respawn();
      } else if (respawnTimer == 3) {
        snapToGround(false);
        startDeath(0);
      }
    }
    // jump/fall
    if (dying) {
      int step = -direction * jumpTable[deathIndex];
      posY += step;
      // Holding jump while rising skips table entries twice as fast; the index never drops below
      // 5, the first 8-pixel step.
      if (GameCanvas.jumpHeld && direction == 1) {
        deathIndex += direction << 1;
      } else {
        deathIndex += direction;
      }
      if (deathIndex < 5) {
        deathIndex = 5;
      }
      if (deathIndex >= jumpTable.length) {
        direction = -1;
        deathIndex = jumpTable.length - 1;
      }
      if (direction == -1) {
        frameIndex = 7;
        setBox(quarterWidth, 0, halfWidth, height);
        probeColumns(boxHeight);
        if ((GameCanvas.tileTypes[tileIndex[0]] & 1) == 1 || (GameCanvas.tileTypes[tileIndex[1]] & 1) == 1) {
          // Bits 0x21 mark ground that ends the fall only when it is close beneath the sprite.
          if ((GameCanvas.tileTypes[(tileIndex[0])] & 0x21) == 33 || (GameCanvas.tileTypes[(tileIndex[1])] & 0x21) == 33) {
            snapToGround(true);
          } else {
            snapToGround(false);
            if (GameCanvas.tileTypes[tileIndex[1]] == 6657 || GameCanvas.tileTypes[tileIndex[0]] == 6657) {
              GameCanvas.setShake(2, 4, 2, this);
            }
          }
        }
        // Landing on tile type 320 starts a four-update countdown: at 3 the sprite snaps and falls
        // again, at 1 the tile is cleared.
        if (GameCanvas.tileTypes[tileIndex[0]] == 320) {
          setCheckpoint(tileCols[0], tileRows[0]);
          respawnTimer = 4;
          direction = 0;
        } else if (GameCanvas.tileTypes[tileIndex[1]] == 320) {
          setCheckpoint(tileCols[1], tileRows[1]);
          respawnTimer = 4;
          direction = 0;
        }
      } else {
        frameIndex = 7;
        setBox(quarterWidth, -eighthHeight, width - halfWidth, height);
        probeColumns(0);
        // Bit 2 marks a solid ceiling: the head hit checks each distinct tile and turns the jump
        // into a fall.
        if ((GameCanvas.tileTypes[tileIndex[0]] & 2) == 2 || (GameCanvas.tileTypes[tileIndex[1]] & 2) == 2) {
          GameCanvas.setShake(-3, -6, -3, this);
          checkTile(tileCols[0], tileRows[0], tileIndex[0]);
          if (tileCols[0] != tileCols[1]) {
            checkTile(tileCols[1], tileRows[1], tileIndex[1]);
          }
          direction = -1;
          jumpIndex = 0;
        }
      }
      checkBlocks();
    }
    if (blinkTimer > 0) {
      blinkTimer--;
      visible = !visible;
    }
    if (onGround) {
      if (jumpIndex > jumpLimit) {
        jumpIndex--;
      } else {
        if (pendingState == 0) {
          jumpIndex++;
        } else {
          jumpIndex--;
          if (jumpIndex < 3) {
            setState(pendingState);
          }
          if (jumpIndex < 0) {
            jumpIndex = 0;
          }
        }
      }
      // frameOffset, the horizontal step, rises with jumpIndex on ground up to jumpLimit, e.g.
      // index 7 gives fallTable[7], 4 pixels.
      frameOffset = fallTable[jumpIndex];
    } else {
      jumpIndex--;
      if (jumpIndex < 0) {
        jumpIndex = 0;
      }
      frameOffset = fallTable[jumpIndex];
    }
    jumpLimit = 7;
    if (!dying && !riding) {
      setBox(eighthWidth, 0, width - quarterWidth, height);
      probeColumns(boxHeight);
      // On sloped ground the limit becomes 3 or 10 depending on facing and the tile's level
      // against shadeLevels.
      if ((GameCanvas.tileTypes[tileIndex[0]] & 0x21) == 33 || (GameCanvas.tileTypes[tileIndex[1]] & 0x21) == 33) {
        if (frameSpeed == -1) {
          if (GameCanvas.tileTypes[tileIndex[0]] >> 8 >= GameCanvas.shadeLevels + 1) {
            jumpLimit = 3;
          } else {
            jumpLimit = 10;
          }
        } else {
          if (GameCanvas.tileTypes[tileIndex[1]] >> 8 < GameCanvas.shadeLevels + 1) {
            jumpLimit = 3;
          } else {
            jumpLimit = 10;
          }
        }
      }
      // With no bit 1 under either foot and no bounce the sprite starts falling from index 7.
      if ((GameCanvas.tileTypes[tileIndex[0]] & 1) == 0 && (GameCanvas.tileTypes[tileIndex[1]] & 1) == 0 && !bouncing) {
        startDeath(7);
        direction = -1;
      }
    }
    // if on another sprite follow its movement
    if (riding) {
      if (frameOffset == 0) {
        frameOffset = speed = rideOffset;
        if (rideOffset != rideTarget.dirX) {
          rideOffset = rideTarget.dirX;
        }
      } else if ((i = rideTarget.dirX >> 1) == frameSpeed) {
        frameOffset += rideTarget.dirX < 0 ? -rideTarget.dirX : rideTarget.dirX;
      } else {
        frameOffset -= rideTarget.dirX < 0 ? -rideTarget.dirX : rideTarget.dirX;
        if (frameOffset < 0) {
          frameOffset = 0;
        }
      }
      if (jumpIndex == 0) {
        setBox(0, 0, width, height);
        if (rideTarget.velY < 0) {
          probeColumns(0);
        } else if (rideTarget.velY > 0) {
          probeColumns(boxHeight);
        } else if (rideTarget.dirX < 0) {
          probeRow(0);
        } else if (rideTarget.dirX > 0) {
          probeRow(boxWidth);
        }
        checkBlocks();
      }
      posY = rideTarget.posY - height;
    }
    setBox(-1, 0, width + eighthWidth, height - 1);
    if (jumpIndex > 0) {
      if (frameSpeed == -1) {
        probeRow(0);
      } else {
        probeRow(boxWidth);
      }
      speed = frameSpeed * frameOffset;
      if ((GameCanvas.tileTypes[tileIndex[0]] & 2) == 2 || (GameCanvas.tileTypes[tileIndex[1]] & 2) == 2 || (GameCanvas.tileTypes[tileIndex[2]] & 2) == 2) {
        speed = frameOffset = 0;
        jumpIndex = 0;
        // A wall stops movement and aligns the sprite to the column holding its centre.
        setPosition((posX + halfWidth) / GameCanvas.tileWidth * GameCanvas.tileWidth, posY);
        if (dying) {
          jumpIndex = -1;
        }
      }
      checkBlocks();
    }

    // apply horizontal movement
    posX += speed;

    if (!dying && !bouncing && !riding) {
      i = GameCanvas.worldHeight - GameCanvas.findGroundY(posX + halfWidth, posY) - height;
      if (i - posY < GameCanvas.tileHeight) {
        if (GameCanvas.shakeStep == -2) {
          setPosition(posX, i + GameCanvas.shakeOffset);
        } else {
          setPosition(posX, i);
        }
      }
    }
    if (bouncing) {
      setBox(0, 0, width, height);
      probeColumns(boxHeight);
      if ((GameCanvas.tileTypes[tileIndex[0]] & 4) == 0) {
        if ((GameCanvas.tileTypes[tileIndex[0]] & 1) == 0) {
          endJump(1);
        } else {
          endJump(2);
        }
      }
    }

    if (riding) {
      if (posX > rideTarget.posX + rideTarget.hitLeft + rideTarget.hitWidth || posX < rideTarget.posX + rideTarget.hitLeft - width) {
        rideTarget = null;
        riding = false;
      }
    }
    // The right limit tests with tileWidth but clamps with tileHeight.
    if (posX < 0) {
      setPosition(0, posY);
      jumpIndex = 0;
    } else if (posX > GameCanvas.worldWidth - GameCanvas.tileWidth - width) {
      setPosition(GameCanvas.worldWidth - GameCanvas.tileHeight - width, posY);
      jumpIndex = 0;
    }
    if (bouncing && bounceHeight != 0) {
      frameIndex = GameCanvas.wrapIndex(frameIndex, 0, 1, 4);
      return;
    }
    if (!dying) {
      if (jumpIndex > 0) {
        if (pendingState != 0) {
          frameIndex = 8;
        } else {
          frameIndex = GameCanvas.wrapIndex(frameIndex, 1, 1, 7);
          if (frameIndex > 7) {
            frameIndex = 1;
          }
        }
      } else {
        frameIndex = 0;
      }
    }
    if (flagged) {
      frameIndex = 9;
    }
    setBox(quarterWidth, GameCanvas.tileHeight >> 1, width - halfWidth, height - GameCanvas.tileHeight);
    probeColumns(boxHeight);
    // Tile type 576 touching the lower body hurts the sprite.
    if (GameCanvas.tileTypes[tileIndex[0]] == 576 || GameCanvas.tileTypes[tileIndex[1]] == 576) {
      jump(false);
    }
    if (flagged) {
      setBox(0, (GameCanvas.tileHeight >> 1) + 1, width, height - (GameCanvas.tileHeight >> 1) - 1);
    } else {
      setBox(0, 0, width, height);
    }
  }

  /**
   * Draws the current frame of the sprite from the sprite sheet.
   *
   * @param g
   *          graphics object to draw to
   *
   * @param offsetX
   *          total x offset of the viewport
   *
   * @param offsetY
   *          total y offset of the viewport
   */
  public final void render(Graphics g, int offsetX, int offsetY) {
    if (visible) {
      // Frames are laid out side by side in the sheet, each width pixels wide.
      int i = frameSequence[frameIndex] * width;
      int x2 = posX + offsetX;
      int y2 = posY + offsetY;
      Actor.drawRegion(g, spriteSheet, x2, y2, i, 0, width, height);
    }
  }
}
