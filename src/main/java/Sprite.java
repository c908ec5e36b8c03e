import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player sprite: position, collision box, animation frames and the state of
 * jumping, climbing, riding and dying.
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
  public short keys = 0;
  public short previousKeys = 0;

  /**
   * Facing direction, 1 or -1
   */
  public int facing = 1;

  /**
   * Horizontal step added to the position each update
   */
  public int frameOffset = 0;

  /**
   * Is the sprite in a jump or fall
   */
  public boolean inAir;

  /**
   * Is horizontal movement active
   */
  public boolean walking;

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
   * Vertical step while climbing
   */
  public int climbStep = 0;

  /**
   * is the sprite currently climbing
   */
  public boolean climbing = false;

  /**
   * X position to snap to when a bounce starts
   */
  public int ladderX = 0;

  /*
   * Frame sequences for walking, turning and climbing.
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
  public int jumpStep = 0;
  public int direction = 1;

  public int stompChain = 0;
  public boolean crouching = false;
  public boolean hurtPending = false;

  public int spawnX;
  public int spawnY;

  public int score = 0;
  public short lives = 2;
  public short coins = 0;
  public static int highScore = 0;
  public static String highScoreText = null;
  public String scoreString = null;
  private int pendingFacing = 0;

  // sprite size stuff
  public static short halfWidth;
  public static short quarterWidth;
  public static short eighthWidth;
  public static short quarterHeight;
  public static short eighthHeight;
  public byte power = 0;

  public int blinkTimer = 0;

  public byte[] tileIndex = new byte[3];
  public int[] tileCols = new int[3];
  public int[] tileRows = new int[3];

  public short springTimer = 0;
  public int springCol;
  public int springRow;

  public static byte springTile = 0;
  public static byte pressedSpringTile = 1;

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

  public final void releaseKeys() {
    previousKeys = 0;
    keys = 0;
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
    facing = 1;
    jumpIndex = 0;
    jumpLimit = 7;
    jumpStep = 0;
    direction = 1;
    climbStep = 0;
    climbing = false;
    ladderX = 0;
    riding = false;
    rideTarget = null;
    alive = true;
    outOfBounds = false;
    inAir = false;
    walking = false;
    crouching = false;
    blinkTimer = 0;
    releaseKeys();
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
    lives = 2;
    coins = 0;
  }

  /**
   * Increase the score with value amount. The score increases by 100 per
   * point, and every 80 points the coin count goes up by one.
   * 
   * @param amount
   *          the amount to add to the current score
   */
  private void addScore(int amount) {
    // coins must hit 80 exactly; an amount that steps past 80 never resets it.
    coins += amount;
    score += amount * 100;
    if (coins == 80) {
      coins = 0;
      lives++;
      Effect.spawn(posX, posY, (short) 2818);
    }
  }

  /**
   * Builds the score text into scoreString.
   */
  public final void updateScoreText() {
    StringBuffer sb;
    (sb = new StringBuffer(GameCanvas.texts[GameCanvas.textScore])).append(score);
    scoreString = sb.toString();
  }

  /**
   * Changes the facing direction; -2 re-applies the current one. While the
   * sprite moves fast the change is kept pending.
   * 
   * @param state
   *          The state to change to
   */
  public final void turn(int state) {
    // Above jump index 3 a direction change is stored in pendingFacing and applied by update once
    // the index falls below 3.
    if (jumpIndex > 3) {
      if (facing != state) {
        pendingFacing = state;
        return;
      }
    }
    if (facing != state) {
      // -2 only maps to the current direction after the inequality check, so it re-applies frames
      // only when facing is itself different from -2.
      if (state == -2) {
        state = facing;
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
    if (inAir) {
      if (facing != state) {
        jumpIndex = 0;
      }
    }
    facing = state;
    pendingFacing = 0;
  }

  /**
   * Ends the collision checks of an update: a stomp starts a jump, a harmful touch hurts.
   */
  public final void endCollisionCheck() {
    if (stompChain > 0) {
      startJump(10);
      stompChain = 0;
    } else if (hurtPending) {
      hurt(false);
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
    // quarterHeight is height >> 2, a quarter of the height: 30 gives 7.
    quarterHeight = (short) (height >> 2);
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
   * start climbing
   * 
   * @param dir
   *          climbing step
   */
  public final void climb(int dir) {
    climbStep = dir;
    if (!climbing) {
      setPosition(ladderX, posY);
      setFrames(jumpFrames);
    }
    climbing = true;
  }

  public final void grabLadder(boolean down) {
    if (!walking) {
      if (!inAir) {
        if (down) {
          setBox(eighthWidth, 0, width - quarterWidth, height + eighthHeight);
        } else {
          setBox(quarterWidth, 0, halfWidth, height - quarterHeight);
        }
        probeColumns(boxHeight);
        // Bit 4 of a tile type marks a ladder; the sprite snaps to the column of the tile that
        // has it, one pixel in.
        if ((GameCanvas.tileTypes[tileIndex[0]] & 4) == 4 || (GameCanvas.tileTypes[tileIndex[1]] & 4) == 4) {
          if ((GameCanvas.tileTypes[tileIndex[0]] & 4) != 4) {
            ladderX = tileCols[1] * GameCanvas.tileWidth + 1;
          } else {
            ladderX = tileCols[0] * GameCanvas.tileWidth + 1;
          }
          if (down) {
            climb(2);
          } else {
            climb(-2);
          }
          jumpIndex = 0;
        }
      }
    }
  }

  /**
   * stop climbing (returns the jump back to normal)
   */
  public final void leaveLadder(int dir) {
    if (!climbing) {
      return;
    }
    climbing = false;
    climbStep = 0;

    if (dir == 1) {
      startJump(10);
    }
    turn(-2);
  }

  /**
   * Starts a jump or fall at the given index of the jump table
   */
  public final void startJump(int type) {
    inAir = true;
    jumpStep = type;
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

    inAir = false;
    jumpStep = 0;
    direction = 1;
    GameCanvas.jumpHeld = false;
    if (riding) {
      walking = false;
    }
  }

  /**
   * Hurts the sprite. Unless forced, a blinking sprite is spared and power is
   * lost first; otherwise the sprite dies.
   */
  public final void hurt(boolean force) {
    if (!alive) {
      return;
    }
    if (!force) {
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
    jumpStep = 10;
  }

  private void checkPickups() {
    if (GameCanvas.gameState == 10) {
      for (int i = 2; i >= 0; i--) {
        if ((GameCanvas.tileTypes[GameCanvas.getTile(tileCols[i], tileRows[i])] & 8) == 8) {
          switch (GameCanvas.tileTypes[tileIndex[i]] >> 8 & 0xFF) {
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
      GameCanvas.setTile(col, row, GameCanvas.usedBlockTile);
      if (!GameCanvas.activateSprite(col, row)) {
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

  private void pressSpring(int col, int row) {
    springCol = col;
    springRow = row;
    GameCanvas.setTile(col, row, pressedSpringTile);
  }

  private void releaseSpring() {
    GameCanvas.setTile(springCol, springRow, springTile);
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
      speed = -direction * jumpTable[jumpStep];
      posY += speed;
      jumpStep += direction;
      if (jumpStep < 5) {
        jumpStep = 5;
      }
      if (jumpStep >= jumpTable.length) {
        direction = -1;
        jumpStep = jumpTable.length - 1;
      }
      frameIndex = 10;
      if (posY - offsetY > GameCanvas.screenHeight + height) {
        outOfBounds = true;
      }
      return;
    }
    if (climbing) {
      posY += climbStep;
    }

    if (springTimer > 0) {
      springTimer--;
      if (springTimer == 1) {
        releaseSpring();
      } else if (springTimer == 3) {
        snapToGround(false);
        startJump(0);
      }
    }
    // jump/fall
    if (inAir) {
      int step = -direction * jumpTable[jumpStep];
      posY += step;
      // Holding jump while rising skips table entries twice as fast; the index never drops below
      // 5, the first 8-pixel step.
      if (GameCanvas.jumpHeld && direction == 1) {
        jumpStep += direction << 1;
      } else {
        jumpStep += direction;
      }
      if (jumpStep < 5) {
        jumpStep = 5;
      }
      if (jumpStep >= jumpTable.length) {
        direction = -1;
        jumpStep = jumpTable.length - 1;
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
          pressSpring(tileCols[0], tileRows[0]);
          springTimer = 4;
          direction = 0;
        } else if (GameCanvas.tileTypes[tileIndex[1]] == 320) {
          pressSpring(tileCols[1], tileRows[1]);
          springTimer = 4;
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
      checkPickups();
    }
    if (blinkTimer > 0) {
      blinkTimer--;
      visible = !visible;
    }
    if (walking) {
      if (jumpIndex > jumpLimit) {
        jumpIndex--;
      } else {
        if (pendingFacing == 0) {
          jumpIndex++;
        } else {
          jumpIndex--;
          if (jumpIndex < 3) {
            turn(pendingFacing);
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
    if (!inAir && !riding) {
      setBox(eighthWidth, 0, width - quarterWidth, height);
      probeColumns(boxHeight);
      // On sloped ground the limit becomes 3 or 10 depending on facing and the tile's level
      // against risingSlopes.
      if ((GameCanvas.tileTypes[tileIndex[0]] & 0x21) == 33 || (GameCanvas.tileTypes[tileIndex[1]] & 0x21) == 33) {
        if (facing == -1) {
          if (GameCanvas.tileTypes[tileIndex[0]] >> 8 >= GameCanvas.risingSlopes + 1) {
            jumpLimit = 3;
          } else {
            jumpLimit = 10;
          }
        } else {
          if (GameCanvas.tileTypes[tileIndex[1]] >> 8 < GameCanvas.risingSlopes + 1) {
            jumpLimit = 3;
          } else {
            jumpLimit = 10;
          }
        }
      }
      // With no bit 1 under either foot and no bounce the sprite starts falling from index 7.
      if ((GameCanvas.tileTypes[tileIndex[0]] & 1) == 0 && (GameCanvas.tileTypes[tileIndex[1]] & 1) == 0 && !climbing) {
        startJump(7);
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
      } else if ((rideTarget.dirX >> 1) == facing) {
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
        checkPickups();
      }
      posY = rideTarget.posY - height;
    }
    setBox(-1, 0, width + eighthWidth, height - 1);
    if (jumpIndex > 0) {
      if (facing == -1) {
        probeRow(0);
      } else {
        probeRow(boxWidth);
      }
      speed = facing * frameOffset;
      if ((GameCanvas.tileTypes[tileIndex[0]] & 2) == 2 || (GameCanvas.tileTypes[tileIndex[1]] & 2) == 2 || (GameCanvas.tileTypes[tileIndex[2]] & 2) == 2) {
        speed = frameOffset = 0;
        jumpIndex = 0;
        // A wall stops movement and aligns the sprite to the column holding its centre.
        setPosition((posX + halfWidth) / GameCanvas.tileWidth * GameCanvas.tileWidth, posY);
        if (inAir) {
          jumpIndex = -1;
        }
      }
      checkPickups();
    }

    // apply horizontal movement
    posX += speed;

    if (!inAir && !climbing && !riding) {
      i = GameCanvas.worldHeight - GameCanvas.findGroundY(posX + halfWidth, posY) - height;
      if (i - posY < GameCanvas.tileHeight) {
        if (GameCanvas.shakeStep == -2) {
          setPosition(posX, i + GameCanvas.shakeOffset);
        } else {
          setPosition(posX, i);
        }
      }
    }
    if (climbing) {
      setBox(0, 0, width, height);
      probeColumns(boxHeight);
      if ((GameCanvas.tileTypes[tileIndex[0]] & 4) == 0) {
        if ((GameCanvas.tileTypes[tileIndex[0]] & 1) == 0) {
          leaveLadder(1);
        } else {
          leaveLadder(2);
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
    if (climbing && climbStep != 0) {
      frameIndex = GameCanvas.wrapIndex(frameIndex, 0, 1, 4);
      return;
    }
    if (!inAir) {
      if (jumpIndex > 0) {
        if (pendingFacing != 0) {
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
    if (crouching) {
      frameIndex = 9;
    }
    setBox(quarterWidth, GameCanvas.tileHeight >> 1, width - halfWidth, height - GameCanvas.tileHeight);
    probeColumns(boxHeight);
    // Tile type 576 touching the lower body hurts the sprite.
    if (GameCanvas.tileTypes[tileIndex[0]] == 576 || GameCanvas.tileTypes[tileIndex[1]] == 576) {
      hurt(false);
    }
    if (crouching) {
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
