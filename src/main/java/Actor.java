import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

	/** position of this sprite in the level */
	public int posX;
	public int posY;
	public int startX = 0;
	public int startY = 0;
	public int tileX = 0;
	public int tileY = 0;
	public boolean active = true;
	public int width;
	public int height;
	public int hitLeft;
	public int hitTop;
	public int hitWidth;
	public int hitHeight;
	/**
	 * animation of this sprite
	 */
	public byte[] frames;
	/* frame of the current animation */
	public int frameIndex = 0;
	/** image of this sprite */
	public Image image = null;
	/** marks that this sprite is not snapped to the ground */
	public boolean noGravity = false;
	/**
	 * the sprite is considered only when this variable is true
	 */
	public boolean awake = true;
	/** horizontal range of player to wake this sprite */
	public short rangeX = 0;
	/** vertical range of player to wake this sprite */
	public short rangeY = 0;
	/** the sprite has finished its work? */
	public boolean finished = false;

	/**
	 * number of hits the sprite can sustain
	 */
	public int hitsLeft;

	/** horizontal direction of moving enemies */
	public int dirX = -1;
	/** vertical speed */
	public int velY = 0;
	/** enemy type */
	public int type;
	/** extra parameter of the enemy's behavior */
	private int subtype;

	/** rises out of the tiles, so it is drawn behind the map */
	public boolean behindMap = false;
	/** actors that cannot be hit by other actors */
	public boolean harmless = false;
	/** keeps the first frame to use when animation starts */
	public byte animBase = 0;
	public int animOffset = 0;
	/** uses separate frames for each direction */
	public boolean cyclic = false;
	/** horizontal hardcoded offset of the frames of the image */
	public short frameOffset = 0;
	/** wave movement */
	public static final byte WAVE_OFFSETS[] = { 16, 16, 16, 12, 10, 8, 8, 8, 8, 6, 6, 3,
			2, 1 };
	private int stepSize = 1;
	private int maxStepSize = 1;
	/** current animation set (the images) */
	private int animSet = 0;
	private static final byte FLIP_FRAMES[] = { 4, 5 };
	private static final byte WALK_FRAMES[] = { 0, 0, 1, 1, 2, 2, 3, 3 };
	private static final byte ATTACK_FRAMES[] = { 0, 2, 3, 4, 1 };
	private static final byte DIE_FRAMES[] = { 0, 1, 2, 3 };
	private static final byte HURT_FRAMES[] = { 4, 4, 5, 5 };
	/**
	 * type of the actor that killed this one <br>
	 * -1 if not killed by another actor <br>
	 * -2 if killed by die()
	 */
	public int stompType = -1;
	/** direction of vertical movements. Might be 1 or -1 */
	public int waveDir = 1;
	/** index of the wrapping step in the WAVE_OFFSET array */
	private static final byte WRAP_INDEX = (byte) (WAVE_OFFSETS.length - 3);
	/** offsets used to generate the bounce movement */
	public static final byte BOUNCE_OFFSETS[] = { 1, 1, 2, 2, 2, 4, 4, 4, 4, 6, 6, 6, 6, 9, 9, 9, 12, 13 };
	/**
	 * current state of the actor's behavior
	 */
	public byte phase = 1;
	/** duration of the waiting state */
	public byte stateTime = 35;
	/**
	 * countdown used by the states of the actor
	 */
	public byte timer = 55;
	/**
	 * advance the animation frames on every update
	 */
	public boolean animated = true;
	/** updates before a killed actor disappears */
	public int lifetime = 110;
	/** true if the enemy can be killed by shaking the floor below it */
	public boolean checksFloor = false;
	/** set to true for enemies who patrol the level */
	public boolean patrols = true;
	/** y of the floor below the actor */
	private int floorY = 0;
	/** hits to ignore before hurting the player */
	private byte cooldown = 1;
	/**
	 * direction read from the tile flags
	 */
	private byte edgeDir = 0;

	private void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	private void setFrames(final byte newFrames[]) {
		frames = newFrames;
		frameIndex = 0;
	}

	/** Creates an actor */
	public Actor(int x, int y, final int enemyType) {
		setPosition(x * 16, y * 16);
		tileX = x;
		tileY = y;
		startX = posX;
		startY = posY;
		setFrames(WALK_FRAMES);
		setType(enemyType);
	}

	/** Reset the enemy to its original position */
	public final void reset() {
		posX = startX;
		posY = startY;
	}

	private void setType(final int newType) {
		awake = true;
		hitTop = 0;
		hitLeft = 0;
		width = 16;
		hitWidth = 16;
		height = 16;
		hitHeight = 16;
		rangeX = (short) GameCanvas.paddedWidth;
		// By default the actor is updated within one view width horizontally and half a view
		// height vertically.
		rangeY = (short) (GameCanvas.paddedHeight >> 1);
		// The low 8 bits pick the behaviour and the higher bits become subtype. For example, 0x301
		// gives type 1 with subtype 3, which turns off ground snapping.
		type = newType & 255;
		subtype = newType >> 8;
		if(subtype == 3) {
			noGravity = true;
		}
		switch(type) {
			case 1:
				animSet = 1;
				setFrames(WALK_FRAMES);
				cyclic = true;
				checksFloor = true;
				hitTop = -1;
				hitLeft = 1;
				hitWidth = width - 1;
				hitHeight = height - 1;
				break;
			case 2:
				animSet = 2;
				checksFloor = true;
				cyclic = true;
				hitTop = 1;
				width = 16;
				hitWidth = 16;
				height = 24;
				hitHeight = height;
				setFrames(WALK_FRAMES);
				break;
			case 3:
				setFrames(ATTACK_FRAMES);
				patrols = false;
				animSet = 0;
				harmless = true;
				frameIndex = 0;
				rangeX = (short) GameCanvas.screenWidth;
				rangeY = (short) GameCanvas.screenHeight;
				animated = false;
				width = 32;
				height = 12;
				hitLeft = width >> 3;
				hitTop = -(height >> 1);
				hitWidth = width - (width >> 2);
				dirX = 0;
				velY = 0;
				final int flags = GameCanvas.tileTypes[GameCanvas.getTile(tileX, tileY)];
				// 0x110 marks edge tiles. Bits 12 and up give the start side: 2 moves the actor
				// half its width minus 1 to the left, and 0 is treated as 1.
				if((flags & 0x110) == 0x110) {
					// read the direction from the tile flags
					edgeDir = (byte) (flags >> 12);
					if(edgeDir == 2) {
						// move to the other side of the tile
						posX -= (width >> 1) - 1;
					}
					// default direction
					if(edgeDir == 0) {
						edgeDir = 1;
					}
				} else {
					applyGravityMode();
				}
				break;
			case 4: // enemy killed on the ground
				animSet = 1;
				setFrames(DIE_FRAMES);
				cyclic = false;
				animOffset = 0;
				animBase = 6;
				dirX = 0;
				frameIndex = 3;
				awake = false;
				maxStepSize = 6;
				stepSize = maxStepSize;
				rangeX = (short) (GameCanvas.screenWidth << 1);
				hitTop = -1;
				hitLeft = width >> 3;
				hitWidth = width - (width >> 2);
				hitHeight = height + 1;
				GameCanvas.addRecentSprite(this);
				break;
			case 5:
			case 10:
				if(type == 10) {
					stateTime = 60;
					animSet = 4;
					animated = false;
					cyclic = true;
					setFrames(DIE_FRAMES);
				} else {
					stateTime = 35;
					animSet = 2;
					setFrames(HURT_FRAMES);
				}
				patrols = false;
				behindMap = true;
				height = GameCanvas.enemyImages[animSet].getHeight();
				hitTop = height >> 3;
				hitHeight = height - hitTop;
				setPosition(startX + 8, startY);
				dirX = 0;
				velY = 0;
				break;
			case 6:
			case 7:
				animSet = 0;
				active = false;
				behindMap = true;
				harmless = true;
				animated = false;
				setFrames(ATTACK_FRAMES);
				dirX = 0;
				velY = 0;
				posY -= 3;
				// don't move until activation
				phase = 0;
				break;
			case 8:
				animSet = 3;
				setFrames(WALK_FRAMES);
				patrols = false;
				harmless = true;
				animBase = 4;
				dirX = 0;
				rangeX = 16;
				width = 16;
				hitWidth = 16;
				height = 16;
				hitHeight = 16;
				posY += 16;
				animated = true;
				phase = 2;
				break;
			case 9:
				animSet = 3;
				checksFloor = true;
				cyclic = true;
				width = 16;
				hitWidth = 16;
				height = 16;
				hitHeight = 16;
				setFrames(WALK_FRAMES);
				break;
			case 11:
				animSet = 3;
				index = WRAP_INDEX;
				setFrames(WALK_FRAMES);
				patrols = false;
				harmless = true;
				animBase = 7;
				width = 16;
				hitWidth = 16;
				height = 16;
				hitHeight = 16;
				animated = true;
				break;
			case 12:
				animSet = 4;
				setFrames(ATTACK_FRAMES);
				patrols = false;
				harmless = true;
				dirX = 0;
				frameOffset = 64;
				rangeX = 24;
				width = 24;
				hitWidth = 24;
				height = hitHeight = GameCanvas.enemyImages[animSet].getHeight();
				animated = false;
				// floorY is the rest height for the drop phase. It is computed once here, so later
				// changes to the terrain are not seen.
				floorY = GameCanvas.worldHeight - GameCanvas.findGroundY(posX, posY + 1) - height;
				phase = 0;
				break;
			case 13:
				animSet = 5;
				index = WRAP_INDEX;
				setFrames(WALK_FRAMES);
				patrols = false;
				harmless = false;
				animBase = 0;
				cyclic = true;
				width = 32;
				hitWidth = 32;
				height = GameCanvas.enemyImages[animSet].getHeight();
				rangeX = (short) (GameCanvas.screenWidth >> 1);
				rangeY = (short) (GameCanvas.screenHeight >> 3);
				phase = 2;
				timer = 0;
				hitsLeft = 7;
				animated = true;
				GameCanvas.focusSprite = this;
				break;
			default:
				break;
		}
		image = GameCanvas.enemyImages[animSet];
	}

	private void applyGravityMode() {
		if(subtype == 1) {
			dirX = -2;
			if(edgeDir == 1) {
				dirX = 2;
			}
			velY = 0;
		} else {
			dirX = 0;
			velY = -2;
			if(edgeDir == 2) {
				dirX = 2;
			}
		}
	}

	/**
	 * call this method to activate the motion of inactive actors
	 */
	public final void activate() {
		if(phase == 0) {
			// Type 6 starts at frame 1 and type 7 starts at frame 2. This relies on activation
			// only happening for those types, which are the only ones that start in phase 0 here.
			frameIndex = type - 5;
			velY = -2;
			phase = 1;
			active = true;
		}
	}

	private void reverse() {
		dirX = -dirX;
		if(cyclic) {
			if(dirX == -1) {
				animOffset = 0;
			} else {
				// For cyclic actors the second half of frames holds the right-facing animation.
				// With the 8-entry WALK_FRAMES the offset is 4, so frameIndex must stay below 4
				// for those types.
				animOffset = frames.length >> 1;
			}
		}
	}

	private void stepWave(final int ground) {
		// A ground value of -1 means there is no floor, so the actor keeps falling. The speed
		// follows SPEED_CURVE, stepping by stepSize and clamped at the last entry, 4.
		if(ground <= posY + stepSize && ground != -1) {
			index = 0;
			velY = 0;
		} else {
			velY = SPEED_CURVE[index];
			index += stepSize;
			if(index >= SPEED_CURVE.length) {
				// Clamping keeps SPEED_CURVE[index] valid on the next call, even when stepSize is
				// greater than 1.
				index = SPEED_CURVE.length - 1;
			}
		}
		// out of screen, disappear when falling
		if(posY >= GameCanvas.worldHeight - 16) {
			awake = false;
			finished = true;
		}
	}

	private void faceTarget() {
		// update frame according to player direction
		if(GameCanvas.player.posX > posX) {
			// look right
			frameIndex = 2;
		} else {
			frameIndex = 0;
		}
		// and adjust angle
		frameIndex += GameCanvas.player.posY > posY + (height >> 1) ? 0 : 1;
		// launch at 1/4 of the countdown
		if(timer == stateTime >> 2) {
			final Effect bullet = Effect.spawn(posX, posY, (short) 2564);
			bullet.applyPattern(frameIndex);
		}
	}

	/**
	 * Updates the enemy
	 */
	public final void update() {
		int tile = 0;
		int tileSlot = 0;
		byte frontTile = 0;
		int groundY = 0;
		if(awake) {
			if(cooldown > 1) {
				--cooldown;
			}
			// patrol movement and animation
			int xOffset = 0; // foot check offset
			if(patrols) {
				if(dirX == -1) {
					xOffset = -stepSize;
				} else {
					xOffset = width + stepSize;
				}
				// check front (at foot level)
				tile = (posX + xOffset) / GameCanvas.tileWidth;
				// use one pixel height , because when the enemies are on stairs, they are slightly inside
				frontTile = GameCanvas.getTile(tile, (posY + (height - 1)) / GameCanvas.tileHeight);
				// and front (at head level)?
				final byte headTile = GameCanvas.getTile(tile, (posY + 1) / GameCanvas.tileHeight);
				// at the end of the screen
				final int rightLimit = GameCanvas.worldWidth - width;
				if((GameCanvas.tileTypes[frontTile] & 2) == 2
						|| (GameCanvas.tileTypes[headTile] & 2) == 2) {
					// Hitting a wall while falling (index > 0) slows the step, and it recovers one
					// unit per update once index is back at 0.
					if(index > 0 && stepSize > 1) {
						stepSize--;
					}
					reverse();
				}
				if(posX <= 1 || posX >= rightLimit) {
					// switch direction and animation
					reverse();
				}
				if(checksFloor && GameCanvas.shakeOffset != 0) {
					tile = (posX + (width >> 1)) / GameCanvas.tileWidth;
					tileSlot = (posY + (height + 1)) / GameCanvas.tileHeight;
					if((GameCanvas.shakeTargets[0] == tile && GameCanvas.shakeTargets[1] == tileSlot)
							|| (GameCanvas.shakeTargets[2] == tile && GameCanvas.shakeTargets[3] == tileSlot)) {
						// the floor below has been shaken
						die();
					}
				}
			}
			// move
			posX += dirX * stepSize;
			posY += velY;
			// restore the speed (if applicable)
			if(patrols && index == 0 && stepSize < maxStepSize) {
				stepSize++;
			}
			// snap to the floor
			boolean onFloor = false;
			if(!noGravity && patrols) {
				tile = posX + (width >> 1);
				groundY = GameCanvas.worldHeight - GameCanvas.findGroundY(tile, posY + 1) - height;
				// The actor snaps down when the floor lies within one step. This keeps it on
				// slopes, but it can also pull the actor down onto a ledge that is slightly lower.
				onFloor = groundY <= posY + stepSize;
				if(onFloor) {
					posY = groundY;
				}
			}
			// advance animation
			if(animated) {
				frameIndex = GameCanvas.wrapIndex(frameIndex, 0, 1, frames.length);
			}
			switch(type) {
				case 1:
					if((GameCanvas.tileTypes[frontTile] & 0x110) == 0x110) {
						reverse();
					}
					stepWave(groundY);
					// This keeps frameIndex + animOffset inside the 8-entry WALK_FRAMES when
					// offset 4 is in use.
					if(frameIndex >= 4) {
						frameIndex = 0;
					}
					break;
				case 2:
				case 9:
					// check if bottom tiles are tiles (otherwise flip by themselves)
					tile = GameCanvas.getTile((posX + xOffset) / GameCanvas.tileWidth, (posY + height + 8) / GameCanvas.tileHeight);
					// Ground flag == 1
					if((GameCanvas.tileTypes[tile] & 1) == 0) {
						reverse();
					}
					if(frameIndex >= 4) {
						frameIndex = 0;
					}
					break;
				case 3:
				case 11:
					if(dirX == 0 && velY != 0) {
						// no horizontal movement
						tile = posX / GameCanvas.tileWidth;
					} else if(type == 11) {
						if(dirX > 0) {
							tile = (posX + width) / GameCanvas.tileWidth;
						} else if(dirX < 0) {
							tile = posX / GameCanvas.tileWidth;
						}
					} else if(dirX != 0) {
						tile = (posX + (width >> 1)) / GameCanvas.tileWidth;
					} else if(edgeDir != 0) {
						// Edge-bound actors check the tile just past the edge they are moving
						// toward.
						tile = edgeDir == 1 ? (posX + width) / GameCanvas.tileWidth : (posX - 1) / GameCanvas.tileWidth;
					}
					frontTile = GameCanvas.getTile(tile, (posY + (height >> 1)) / GameCanvas.tileHeight);
					if((GameCanvas.tileTypes[frontTile] & 0x110) == 0x110) {
						// Edge-bound actors stop and wait at a turn until a rider starts them
						// again through applyGravityMode. Free movers simply bounce back.
						if(edgeDir != 0) {
							// stop and swap the direction
							dirX = 0;
							velY = 0;
							if(edgeDir == 1) {
								edgeDir = 2;
							} else {
								edgeDir = 1;
							}
						} else {
							dirX = -dirX;
							velY = -velY;
						}
					}
					if(type == 11) {
						// Between wraps this walks indexes 11..13 and flips waveDir each time, so
						// the actor rises and falls by 6 pixels per cycle.
						posY += WAVE_OFFSETS[index] * waveDir;
						index++;
						// index must be reset before the next update reads WAVE_OFFSETS[index], or
						// the lookup goes out of bounds.
						if(index == WAVE_OFFSETS.length) {
							// back to the wrap index, and reverse direction
							index = WRAP_INDEX;
							waveDir = -waveDir;
						}
						// The actor drifts left 2 pixels on every even index, so it also moves
						// across the level while it waves.
						if(index % 2 == 0) {
							posX -= 2;
						}
					}
					break;
				case 4:
					stepWave(groundY);
					break;
				case 5:
				case 10:
					switch(phase) {
						case 0:
							break;
						case 1:
							velY = -2;
							frameIndex = 0;
							if(type == 10) {
								faceTarget();
							}
							// The return skips the timer countdown. The rise ends once the actor
							// is a full height above its start.
							if(posY <= startY - height) {
								velY = 0;
								timer = stateTime;
								phase = 2;
							}
							return;
						case 2:
							if(type == 10) {
								faceTarget();
							}
							break;
						case 3:
							velY = 2;
							if(type == 5) {
								frameIndex = 0;
							}
							if(posY >= startY) {
								velY = 0;
								timer = 55;
								phase = 0;
							}
							return;
						default:
							return;
					}
					// Post-decrement means phase 2 lasts stateTime + 1 updates before the actor
					// retreats.
					if(timer-- <= 0) {
						if(phase == 0) {
							phase = 1;
						} else {
							phase = 3;
						}
					}
					break;
				case 6:
				case 7:
					switch(phase) {
						case 1:
							if(posY <= startY - height) {
								velY = 0;
								stepSize = 2;
								phase = 2;
								dirX = -GameCanvas.player.facing;
								noGravity = false;
							}
							break;
						case 2:
							stepWave(groundY);
							break;
						default:
							break;
					}
					break;
				case 8: {
					if(frameIndex >= 6) {
						frameIndex = 0;
					}
					switch(phase) {
						case 0:
							// countdown to appearing
							velY = 0;
							if(--timer == 0) {
								phase = 2;
							}
							break;
						case 2:
							// On the way up, index runs 0..13 and then back down to -1, so the
							// total rise and the total fall are the same sum of WAVE_OFFSETS and
							// the actor ends where it started.
							velY = -WAVE_OFFSETS[index] * waveDir;
							index += waveDir;
							if(index == WAVE_OFFSETS.length) {// end of movement
								waveDir = -1;
								index = WAVE_OFFSETS.length - 1;
							} else if(index == -1) {
								phase = 0;
								timer = 55; // hidden for 55 frames
								index = 0;
								waveDir = 1;
							}
							break;
					}
					break;
				}
				case 12: {
					switch(phase) {
						case 0:
							// keep shaking before starting falling to the ground
							timer--;
							// For the last 7 ticks the actor shakes ±3 pixels. posX is restored
							// from startX at the end, so the shake leaves no drift.
							if(timer < 7) {
								posX += (timer % 2 == 1) ? 3 : -3;
								if(timer == 0) {
									// set next frame
									frameIndex = 4;
									posX = startX; // reset horizontal position
									phase = 2;
									GameCanvas.shakeFrames = -1;
									timer = 20;
								}
							}
							break;
						case 2:
							// falling
							if(posY >= floorY) {
								// stop at ground
								posY = floorY;
								velY = 0;
								// start shaking the screen
								if(GameCanvas.shakeFrames == -1) {
									GameCanvas.shakeFrames = 5;
								}
								--timer;
								if(timer == 0) {
									frameIndex = 0;
									GameCanvas.shakeFrames = 0;
									timer = 55;
									phase = 3;
								}
							} else {
								velY = 16;
							}
							break;
						case 3:
							// going back to the start position
							if(posY <= startY) {
								posY = startY;
								phase = 0;
								velY = 0;
							} else {
								// use a slow speed to go back
								velY = -8;
							}
							break;
					}
					break;
				}
				case 13: {
					switch(phase) {
						case 0:
							reverse();
							phase = 2;
							break;
						case 2:
							stepSize = 3;
							posY += BOUNCE_OFFSETS[index] * waveDir;
							index++;
							// The bounce turns when the table runs out or when the actor would
							// rise above the player's baseY. Clamping to baseY + 1 keeps it below
							// that line.
							if(index == BOUNCE_OFFSETS.length || posY < GameCanvas.player.offsetY) {
								index = 0;
								waveDir = -waveDir;
								if(posY < GameCanvas.player.offsetY) {
									posY = GameCanvas.player.offsetY + 1;
								}
							}
							// turn back when too far from the player
							if((dirX == -1 && posX < GameCanvas.player.posX - (GameCanvas.screenWidth >> 1))
									|| (dirX == 1 && posX > GameCanvas.player.posX + (GameCanvas.screenWidth >> 1))) {
								phase = 0;
							}
							break;
						// get hit (freeze)
						case 3:
							// swing up and down a little
							if(timer > 0) {
								timer--;
								// This wobbles every third tick. An odd hitsLeft gives a net
								// upward drift of 2 against 1 down.
								if(timer % 3 == 0) {
									posY += (hitsLeft % 2 == 0) ? 1 : -2;
								}
								if(timer == 0) {
									phase = 2;
									dirX = GameCanvas.player.posX < posX ? -1 : 1;
								}
							} else {
								dirX = 0; // freeze momentarily
								timer = 20;
							}
							break;
					}
					if(frameIndex >= 4) {
						frameIndex = 0;
					}
					break;
				}
				default:
					break;
			}
		} else {
			// almost-dead enemy. Animates and leaves the scene
			if(stompType != -1) {
				// dizzy effect
				++squashTimer;
				// squashTimer must stay within 0..7 to index ORBIT_DX/ORBIT_DY. It is held at 8
				// only after active is cleared, so drawing stops first.
				if(squashTimer > 7) {
					active = false;
					squashTimer = 8;
				}
			} else if(type == 1) {
				stepWave(GameCanvas.worldHeight - GameCanvas.findGroundY(posX + (width >> 1), posY) - height);
				posY += velY * stepSize;
			} else if(type == 13) {
				// fall out of the screen
				posY += 3;
			}
			// Type 4 bodies never time out here. They end only through collisions that set
			// finished.
			if(type != 4 && --lifetime == 0) {
				finished = true;
				active = false;
			}
		}
	}

	private void die() {
		awake = false;
		Effect.spawn(posX + (width >> 2), posY - (height >> 2), (short) 8706);
		stompType = -2;
	}

	private boolean overlaps(int left, int top, int xLeft, int yTop, int allowedWidth, int allowedHeight) {
		boolean result = false;
		if(active) {
			// The boxes use the hit offsets. The right and bottom edges are inclusive on this
			// actor's side only.
			result = ((posX + hitLeft) < (left + xLeft + allowedWidth) && (posX + hitLeft + hitWidth) >= (left + xLeft)
					&& (posY + hitTop) < (top + yTop + allowedHeight) && (posY + hitTop + hitHeight) >= (top + yTop));
		}
		return result;
	}

	/**
	 * Collision with another actor
	 */
	public final void onActorCollision(final Actor enemy) {
		if(!harmless && overlaps(enemy.posX, enemy.posY, enemy.hitLeft, enemy.hitTop, enemy.hitWidth, enemy.hitHeight)) {
			if(awake) {
				// remember which actor killed this one
				stompType = enemy.type;
				awake = false;
				finished = true;
				Effect.spawn(posX + (width >> 2), posY - (height >> 2), (short) 8450);
			} else if(enemy.type == 4) {
				finished = true;
				if(type == 4) {
					stompType = 4;
				}
			}
		}
	}

	/**
	 * Collision with the player sprite
	 */
	public final void onPlayerCollision(final Sprite player) {
		if(player.alive && overlaps(player.posX, player.posY, 2, 0, player.boxWidth - 4, player.boxHeight)) {
			if(awake) {
				switch(type) {
					case 1:
					case 2:
					case 4:
						// A stomp counts when the player is falling and is not in the last three
						// jump entries, or during a stomp chain.
						if((player.direction == -1 && player.jumpStep < Sprite.jumpTable.length - 3) || player.stompChain > 1) {
							awake = false;
							player.stompChain++;
							if(type == 4) {
								// A moving shell that is stomped keeps going. A resting one stays
								// down on frame 3.
								if(index > 0) {
									awake = true;
								} else {
									frameIndex = 3;
								}
							} else {
								if(player.stompChain > 1) {
									Effect.spawn(this.posX + (width >> 2), posY - (height >> 2), (short) 8450);
									player.score += 100;
								} else {
									Effect.spawn(this.posX + (width >> 2), posY - (height >> 2), (short) 8706);
									player.score += 200;
								}
								if(type == 2) {
									// setType(4) resets the size to 16 and also re-registers the
									// actor as a recent sprite.
									setType(4);
									// half the height down
									posY += (height >> 1);
								} else if(type == 1) {
									frames = FLIP_FRAMES;
									animated = false;
									animOffset = 0;
									switch(dirX) {
										case -1:
											frameIndex = 0;
											break;
										case 1:
											frameIndex = 1;
											break;
									}
								}
							}
						} else if(player.inAir && player.direction == 1 && index > 0 && player.posY > posY + (height >> 3)) {
							die();
						} else {
							// cooldown counts down the contacts that are tolerated before the
							// player is hurt. Kicking a shell sets it to 8 so the kicker is not
							// hit right away.
							if(cooldown == 0) {
								player.hurtPending = true;
							} else {
								cooldown--;
							}
						}
						break;
					case 3:
						if(!player.riding && player.posY + player.height < posY + 16 && player.direction < 0) {
							if(edgeDir != 0) {
								applyGravityMode();
							}
							// ride on this actor
							player.rideTarget = this;
							player.riding = true;
							player.snapToGround(false);
							// The rider copies the current dirX, so applyGravityMode must run
							// before this line.
							player.rideOffset = dirX;
							// align vertically on top of this actor
							player.setPosition(player.posX, posY - player.height);
						}
						break;
					case 5:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
						player.hurtPending = true;
						break;
					case 6:
					case 7:
						if(phase == 2) {
							// disappear
							awake = false;
							active = false;
							if(type == 6) {
								player.addPower(1);
								player.score += 1000;
								Effect.spawn(this.posX + (width >> 2), this.posY - (height >> 2), (short) 12546);
							} else {
								Effect.spawn(this.posX + (width >> 2), this.posY - (height >> 1), (short) 2818);
								player.lives++;
							}
						}
						break;
					case 13:
						if(player.inAir && player.direction == 1 && phase == 2) {
							if(index > 0 && player.posY > posY + (height >> 3)) {
								Effect.spawn(posX + (width >> 1), posY, (short) 3330);
								hitsLeft--;
								if(hitsLeft <= 0) {
									// killed boss
									player.score += 500;
									awake = false;
									break;
								}
								player.score += 300;
								phase = 3;
								break;
							}
						}
						if(phase == 2) {
							player.hurtPending = true;
						}
						break;
					default:
						break;
				}
			} else {
				switch(type) {
					case 4:
						if(player.inAir && player.direction != -1) {
							break;
						}
						awake = true;
						int playerMidX = player.posX;
						if(player.inAir) {
							playerMidX += Sprite.halfWidth;
						}
						// The shell is kicked away from the side where the player stands.
						if(playerMidX <= posX + (width >> 1)) {
							dirX = 1;
						} else {
							dirX = -1;
						}
						cooldown = 8;
						if(player.inAir) {
							player.stompChain++;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/** method that checks if the sprite is in range to be updated */
	public final boolean inRange(int viewX, int viewY, int viewWidth, int viewHeight) {
		// check range of position
		if(posX > (viewX - rangeX) && posX < (viewX + viewWidth + rangeX) && posY > (viewY - rangeY)
				&& posY < (viewY + viewHeight + rangeY)) {
			return true;
		}
		return false;
	}

	/** method that checks if the sprite is in the screen boundbox */
	public final boolean inBox(int left, int top, int boundWidth, int boundHeight) {
		// check range of position
		if(posX > left - width && posX < left + boundWidth + width && posY > top - height
				&& posY < top + boundHeight + height) {
			return true;
		}
		return false;
	}

	/*=======================================================================*/
	/* SHOT DIZZY */
	/*=======================================================================*/
	/**
	 * animation step for dying enemy
	 */
	public byte squashTimer = 0;
	/** table of x and y animation */
	public static final byte ORBIT_DY[] = {
			-4, -8, -12, -16, -10, -6, 0, 4
	};
	public static final byte ORBIT_DX[] = {
			4, 8, 12, 16, 20, 24, 28, 32
	};

	private void drawDizzy(final Graphics g, int corX, int corY) {
		// Each group of four timer steps selects the next 20-pixel column. For example, timer 5
		// uses x 20.
		final int srcX = (squashTimer >> 2) * 20;
		Actor.drawRegion(g, GameCanvas.effectImages[0], corX, corY, srcX, 0, 20, 16);
		// destra
		corX += ORBIT_DX[squashTimer];
		corY += ORBIT_DY[squashTimer];
		Actor.drawRegion(g, GameCanvas.effectImages[1], corX, corY, 0, 0, 8, 8);
		// sinistra
		corX -= ORBIT_DX[squashTimer] << 1;
		Actor.drawRegion(g, GameCanvas.effectImages[1], corX, corY, 0, 0, 8, 8);
	}

	/*=======================================================================*/
	/* GFX */
	/*=======================================================================*/
	/**
	 * draws a region of the image at the given position
	 */
	public static final void drawRegion(Graphics g, Image image, int destX, int destY, int srcX, int srcY, int srcWidth, int srcHeight) {
		// dest is the top-left corner of the region.
		g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the enemy
	 */
	public final void draw(final Graphics g, int left, int top) {
		if(active) {
			left += posX;
			top += posY;
			if(squashTimer > 0) {
				drawDizzy(g, left, top);
			} else {
				// Source x is (animBase + frames[frameIndex + animOffset]) * width + frameOffset,
				// so each frame is one width-wide column of the strip. For example, animBase 4,
				// frame value 2 and width 16 reads from x 96. frameIndex + animOffset must stay
				// inside frames, or the lookup throws.
				drawRegion(g, image, left, top, (animBase + frames[frameIndex + animOffset]) * width + frameOffset, 0,
						width, height);
			}
		}
	}

	/** index used for wave offset and speed */
	public int index = 0;
	/** falling speed curve */
	public static final byte SPEED_CURVE[] = { 1, 1, 1, 2, 2, 3, 3, 4 };
}
