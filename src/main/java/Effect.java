/*
 * Keeps a fixed pool of ten reusable animated effects and draws one frame of each per renderAll
 * call. spawn claims the next slot round-robin and restarts its animation. The code field packs a
 * role in its low eight bits and a variant above them, and -1 marks a finished slot. initPool must
 * run before spawn, and renderAll stores the drawing offset in static fields that drawFrame reads
 * during the same pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect {
	
	private int state = 0;
	public byte dx = 0;
	public byte dy = 0;
	public short code = -1;
	public int x, y;

	private int startY;
	private static int offsetX, offsetY;
	
	public static final byte[] bounceTable = new byte[] {
		-6,-14,-15,-14,-6,-2,7,15,24,38
	};

	private static Effect[] pool = null;
	public static byte count = 0;

	private void reset() {
		state = 0;
	}

	public final void applyPattern(final int variant) {
		switch (variant)
		 {
		 	case 0:
		 		dx = -3;
				dy = 2;
				y += 8;
				break;
		 	case 1:
		 		dx = -3;
				dy = -2;
				y += 4;
				break;
		 	case 2:
		 		dx = 3;
				dy = 2;
				x += 8;
				y += 8;
				break;
		 	case 3:
		 		dx = 3;
				dy = -2;
				x += 8;
				y += 4;
				break;
		 }
	}
	
	private boolean overlaps(final int x0, final int y0, final int width, final int height) {
		if (x < x0 + width && x + 8 >=  x0 && y < y0 + height && y + 8 >= y0) {
			return true;
		}
		return false;
	}

	public static void initPool() {
		pool = new Effect[10];
		for (int i = 0; i < 10; i++) {
			pool[i] = new Effect();
		}
	}

	public static void resetPool() {
		count = 0;
	}

	public static Effect spawn(final int x, final int y, final short code) {
		// Once all ten slots have been handed out, numbering restarts at 0 and overwrites that
		// slot even if it is still animating.
		if (count == pool.length) {
			count = 0;
		}
		
		pool[count].x = x;
		pool[count].y = y;
		pool[count].startY = y;
		pool[count].code = code;
		pool[count].reset();
		
		count++;
		return pool[count - 1];
	}
	
	private void drawFrame(final Graphics g, final Image image,
		final int srcX, final int offx, final int offy, final int width, final int height) {
		Actor.drawRegion(
			g, image, 
			x + offsetX + offx, y + offsetY + offy, srcX, 0, width, height	
		);		
	}
	
	private void renderSelf(final Graphics g) {
		final int role = code & 0xFF;
		final int variant = code >> 8;
		 
		switch (role) {
			case 1:
				if (y < startY + 29) {
					drawFrame(g, GameCanvas.effectImages[0], 40, 0, 0, 20, 16);
					y = startY + bounceTable[state];
					x++;
					state++;
					if (state == bounceTable.length) {
						state = 0;
						return;
					}
				} else {
					// the animation has 3 frames: 20 x 16 each
					drawFrame(g, GameCanvas.effectImages[0], 60 + (state >> 1) * 20, 0, 0, 20, 16);
					state++;
					if (state == 6) {
						state = 0;
						code = -1;
						return;
					}
				}
				break;
			case 2:
				if (variant == 11) {
					drawFrame(g, GameCanvas.effectImages[1], 40, 0, 0, 16, 8);
				} else if (variant == 12) {
					GameCanvas.drawText(g, GameCanvas.texts[GameCanvas.textCheckpoint], x + offsetX, y + offsetY, (byte) 0);
				} else if (variant == 13) {
					GameCanvas.drawText(g, GameCanvas.texts[GameCanvas.textHit], x + offsetX, y + offsetY, (byte) 0);
				} else {
					// Example: variant 0x23 draws source column 24 eight pixels left of x, then
					// two copies of column 0 at x and x + 8.
					drawFrame(g, GameCanvas.fontSmall, (variant & 0x0F) << 3, -8, 0, 8, 8);
					final int j = variant >> 4;
					for (byte i = 0; i < j; i++) {
						drawFrame(g, GameCanvas.fontSmall, 0, i << 3, 0, 8, 8);
					}
				}
				y--;
				if ((startY - y) > 20) {
					code = -1;
					return;
				}
				break;
			case 3:
				y = startY + bounceTable[state];
				final int spread = state << 2;
				final int sparkX = 8 + ((state % 4) << 3);

				drawFrame(g, GameCanvas.effectImages[1], sparkX, spread, 0, 8, 8);
				drawFrame(g, GameCanvas.effectImages[1], sparkX, -spread, 0, 8, 8);
				drawFrame(g, GameCanvas.effectImages[1], sparkX, spread, -(spread << 1), 8, 8);
				drawFrame(g, GameCanvas.effectImages[1], sparkX, -spread, -(spread << 1), 8, 8);
				
				state++;
				if (state == bounceTable.length) {
					code = -1;
					return;
				}
				break;				 
			case 4:
				final int dropX = 56 + (((state >> 1) % 4) << 3);
				x += dx;
				y += dy;
				drawFrame(g, GameCanvas.effectImages[1], dropX, 0, 0, 8, 8);
				state++;
				// Moves by dx, dy from applyPattern every frame, and the source column cycles 56,
				// 64, 72, 80, changing every two frames. The effect ends once its frame count
				// passes half the screen height.
				if (state > (GameCanvas.screenHeight >> 1)) {
					code = -1;
				}
				break;
		 }
	}
	
	public static int hitTest(final int x, final int y, final int width, final int height) {
		Effect effect = null;
		for (int i = 0; i < count; i++) {
			effect = pool[i];
			// Free slots have code -1, and -1 >> 8 stays -1, so only active effects with variant
			// 10 are tested. The role of the first overlapping one is returned.
			if (effect.code >> 8 == 10) {
				if (effect.overlaps(x, y, width, height)) {
					return effect.code & 0xFF;
				}
			}
		}
		return -1;
	}

	/**
	 * Render all active effects in the effect pool
	 */
	public static final void renderAll(final Graphics g, final int x0, final int y0) {
		if (count > 0) {
			offsetX = x0;
			offsetY = y0;
			boolean trailingFree = true;
			Effect effect = null;

			// Walks from the top slot down, so finished slots above the highest active one shrink
			// count. With count 5, slots 3 and 4 finished and slot 2 active, count becomes 3.
			// Slots that finish during this pass are trimmed on a later call.
			for (int i = count - 1; i >= 0; i--) {
				effect = pool[i];
				if (effect.code != -1) {
					effect.renderSelf(g);
					trailingFree = false;
	            } else {
		            // Remove trailing "free" slots
					if (trailingFree) {
						count--;
					}
	            }
            }
		}
	}
}
