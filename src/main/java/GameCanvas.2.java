import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static long lastFrameTime = 0L;
	public static int frameDelay = 13;
	public static String recordStoreName = "ig_adsSIB";
	public static boolean initialized = false;
	public static int lastKeyCode = -1;
	public static boolean cheatEnabled = false;
	public static boolean boss_auto_death = false;
	public static GameObject currentEntity = null;
	public static boolean boss_exploding = false;
	public static boolean boss_d0 = false;
	public static String statusText = "";
	public static int bulletCount;
	public static Image[] images;
	public static long keysDown = 0L;
	public static long keysPressed = 0L;
	public static long keysPrevious = 0L;
	public static long keysReleased = 0L;
	/**
	 * Live key state written by the key callbacks. updateKeys copies it once per frame.
	 */
	private static int keyFlags = 0;
	public static int gameState = 77;
	public static int boss_missile_d0;
	public static int boss_missile_active;
	public static int boss_missile_d1;
	public static short bossMaxHealth;
	public static short boss_speed;
	public static short boss_timeout;
	public static short boss_plasma_timeout;
	public static short difficulty2;
	public static short currentStage = -1;
	/**
	 * Offscreen background that loadGrid draws the level into.
	 */
	public static Image buffer = Image.createImage(128, 128);
	public static boolean gridLoaded;
	// image indices to load for each level
	public static final int[][] layerTables = { GameCanvas.levelImages0, GameCanvas.levelImages1,
			GameCanvas.levelImages2, GameCanvas.levelImages3, GameCanvas.levelImages4, GameCanvas.levelImages5,
			GameCanvas.levelImages6, GameCanvas.levelImages7, GameCanvas.levelImages8, GameCanvas.levelImages9,
			GameCanvas.levelImages10 };
	public static final byte[][] levelTable = { { 1, 1 }, // RUINSA
			{ 1, 2 }, // RUINSB
			{ 2, 1 }, // AZTECA
			{ 2, 2 }, // AZTECB
			{ 3, 0 }, // FACTORY
			{ 4, 1 }, // TUBESA
			{ 4, 2 }, // TUBESB
			{ 5, 1 }, // CHASSIS
			{ 5, 2 }, // CHASSISB
			{ 6, 1 }, // BASEA
			{ 6, 2 } // BASEB
	};
	public static final int[] itemTypes = { 25, 39, 27, 26, 54, 10 };
	/**
	 * Byte offset of each grid's block in /grid1.bin.
	 */
	public static final int[] levelOffsets = { 0, 267, 534, 1313, 3873 };
	// grid used by each level
	public static final int[] levelGridIndices = { 0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5 };
	// grid used by each section
	public static final int[] ruleIndices = { 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, -1, -1, -1, -1, 5, 5 };
	// first section of each grid
	public static final int[] groupBase = { 0, 1, 2, 5, 11, 18 };
	public static int tilesetImage;
	public static int[] stageWidths = new int[6];
	public static short[][][] grids = new short[6][][];
	public static int[] gridWidths = new int[6];
	public static int[] gridHeights = new int[6];
	public static int stageOffsetX;
	public static int stageOffsetY;
	public static short[][] activeGrid;
	public static int gridWidth;
	public static int gridHeight;
	public static int cameraY;
	public static String level_data_path = "/level_editor1.bin";
	public static short levelCount;
	public static short max_mem_objective;
	public static short[] columnHeights = new short[GameCanvas.columnCapacity];
	public static short max_mem_splines;
	/**
	 * 200 records of 16 shorts, filled from the level file.
	 */
	public static short[][] cells = new short[200][16];
	/**
	 * Pool sizes. Pool 3 holds only the player.
	 */
	public static final byte[] slotCounts = { 50, 30, 2, 1, 30, 30, 20, 30 };
	public static GameObject[][] spritePools;
	public static short[] poolLimits;
	public static byte[] enemyCounts;
	public static GameObject[][] enemyGrid;
	public static GameObject player;
	public static boolean altModeOn = false;
	public static boolean autoFire = false;
	public static byte difficulty;
	public static int enemyKills;
	public static int bonusCount;
	public static int pickupCount;
	public static int piezas_derribadas;
	public static int bossHitCount = 0;
	public static boolean bossActive = false;
	public static final int[] fontRows = { 32, 33 };
	public static boolean firstFrame2 = true;
	public static int loadPercent = 0;
	public static boolean facingLeft;
	public static boolean leftOut;
	public static boolean flipY;
	public static int bossShots;
	public static int goalDistance;
	public static int attackCooldown;
	public static int bonusTimer = 0;
	public static int loadStage = 0;
	public static Image bulletImage = null;
	public static Image enemyImage = null;
	public static Image playerImage = null;
	public static int bonusScore;
	public static int buttonSlot = 0;

	public void loadGrid() throws Exception {
		gridLoaded = true;
		// Every cached grid is dropped except grid 2 when difficulty2 is 5, so nearly every call
		// rereads its grid from the file.
		for (int i = 0; i < grids.length; i++) {
			if (difficulty2 != 5 || i != 2) {
				grids[i] = null;
			}
		}
		final int CURRENT_GRID_INDEX = levelGridIndices[difficulty2];

		if (gridLoaded && grids[CURRENT_GRID_INDEX] == null) {

			InputStream gridStream = this.getClass().getResourceAsStream(
					"/grid1.bin");

			if (levelOffsets[CURRENT_GRID_INDEX] > 0)
				gridStream.skip(levelOffsets[CURRENT_GRID_INDEX]);

			// Skips one header byte before the tile sizes.
			gridStream.skip(1);

			// Used below as the pixel width and height of one tile.
			gridWidth = readByte(gridStream);
			gridHeight = readByte(gridStream);

			// Little-endian 16-bit, low byte first. Bytes 0x40 0x01 give 320.
			stageWidths[CURRENT_GRID_INDEX] = readByte(gridStream) & 0xFF;
			stageWidths[CURRENT_GRID_INDEX] |= (readByte(gridStream) & 0xFF) << 8;

			gridStream.skip(1);
			gridWidths[CURRENT_GRID_INDEX] = readByte(gridStream) & 0xFF;
			gridWidths[CURRENT_GRID_INDEX] |= (readByte(gridStream) & 0xFF) << 8;

			gridHeights[CURRENT_GRID_INDEX] = readByte(gridStream) & 0xFF;
			gridHeights[CURRENT_GRID_INDEX] |= (readByte(gridStream) & 0xFF) << 8;
			// Tiles per row in the tileset image. Tile 37 is column 5, row 1.
			cameraY = 1 << 5;
			// grid 3 stores two bytes per tile
			byte[] gridData = new byte[gridHeights[CURRENT_GRID_INDEX]
					* gridWidths[CURRENT_GRID_INDEX]
					* (CURRENT_GRID_INDEX == 3 ? 2 : 1)];
			gridStream.read(gridData);

			grids[CURRENT_GRID_INDEX] = new short[gridHeights[CURRENT_GRID_INDEX]][gridWidths[CURRENT_GRID_INDEX]];
			int index = 0;

			for (int y = 0; y < gridHeights[CURRENT_GRID_INDEX]; y++) {
				for (int x = 0; x < gridWidths[CURRENT_GRID_INDEX]; x++) {
					if (CURRENT_GRID_INDEX == 3) {
						// Grid 3 tiles are little-endian 16-bit values.
						grids[CURRENT_GRID_INDEX][y][x] = (short) ((gridData[index] & 0xFF) | (gridData[index + 1] & 0xFF) << 8);
						index += 2;
					} else {
						grids[CURRENT_GRID_INDEX][y][x] = (short) (gridData[index] & 0xFF);
						index++;
					}
				}
			}

			gridStream.close();

		}

		if (gridLoaded) {
			// columnHeights[0] is a section index, and ruleIndices turns it into a grid index. The
			// same index selects tileset, size and grid below.
			final int CURRENT_LEVEL_GROUP = ruleIndices[columnHeights[0]];
			tilesetImage = itemTypes[CURRENT_LEVEL_GROUP];
			statusText = tilesetImage + "";
			stageOffsetX = gridWidths[CURRENT_LEVEL_GROUP];
			stageOffsetY = gridHeights[CURRENT_LEVEL_GROUP];
			activeGrid = grids[CURRENT_LEVEL_GROUP];

			// draw level in back
			Graphics graphics2 = buffer.getGraphics();
			Image currentTiles = images[tilesetImage];
			if (currentTiles == null) {
				statusText += " is null";
			}
			// Number of tile rows that fill the 128-pixel buffer. A 16-pixel tile height gives 8
			// rows.
			int backLayerStartY = 128 / gridHeight;
			for (int y = 0; y < backLayerStartY; y++) {
				// Sections are stacked upward from the bottom of the grid, one screen of rows
				// each. With grid height 40, 8 rows per screen and section 3 in grid 2 (groupBase
				// 2), the offset is (3-2+1)*8 = 16, so rows 24..31 are drawn.
				int aux = (y + stageOffsetY - ((columnHeights[0]
						- groupBase[CURRENT_LEVEL_GROUP] + 1) * backLayerStartY));

				for (int x = 0; x < stageOffsetX; x++) {
					// The clip limits drawing to one cell, so the whole tileset drawn shifted
					// shows only the wanted tile.
					graphics2.setClip(x * gridWidth, y * gridHeight,
							gridWidth, gridHeight);

					short tile = activeGrid[aux][x];

					int srcX = tile % cameraY * gridWidth;
					int srcY = tile / cameraY * gridHeight;

					graphics2.drawImage(currentTiles, x * gridWidth
							- srcX, y * gridHeight - srcY, 0);
				}

			}
		}

	}

	public void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		keyFlags |= keyToFlag(keyCode);
		if (gameState == 5) {
			// Only in state 5 is the game action queued and the cheat sequence checked.
			pushInput(this.getGameAction(keyCode));
			checkCheatCode();
		}
	}

	public void keyRepeated(int keyCode) {
		if (keyToFlag(keyCode) != 0x10) {
			keyFlags |= keyToFlag(keyCode);
		}
	}

	public void keyReleased(int keyCode) {

		keyFlags &= ~keyToFlag(keyCode);
	}

	/**
	 * One bit per key, and unknown keys give 0, so they change nothing. -5 and ±20 share a bit,
	 * and buttonSlot swaps the two soft keys.
	 */
	private long keyToFlag(int key) {
		int flag = 0;

		switch (key) {
		case -20:
		case 20:
			flag = 0x100000;
			break;
		case 49:
			flag = 0x100;
			break;
		case 50:
			flag = 0x200;
			break;
		case 51:
			flag = 0x400;
			break;
		case 52:
			flag = 0x800;
			break;
		case 53:
			flag = 0x1000;
			break;
		case 54:
			flag = 0x2000;
			break;
		case 55:
			flag = 0x4000;
			break;
		case 56:
			flag = 0x8000;
			break;
		case 57:
			flag = 0x10000;
			break;
		case 48:
			flag = 0x20000;
			break;
		case 42:
			flag = 0x40000;
			break;
		case 35:
			flag = 0x80000;
			break;

		// soft keys can be swapped
		case -7:
			if (buttonSlot == 0)
				flag = 0x10;
			else
				flag = 0x20;
			break;

		case -6:
			if (buttonSlot == 0)
				flag = 0x20;
			else
				flag = 0x10;
			break;
		case -5:
			flag = 0x100000;
			break;
		case -1:
			flag = 0x1;
			break;
		case -2:
			flag = 0x2;
			break;
		case -3:
			flag = 0x4;
			break;
		case -4:
			flag = 0x8;
			break;
		}

		return flag;
	}

	public static void updateKeys() {
		keysPrevious = keysDown;
		// edges relative to the previous frame
		keysPressed = ~keysDown & keyFlags;
		keysReleased = keysDown & ~keyFlags;
		keysDown = keyFlags;
		// Bit 0x10 is cleared after each snapshot, so that soft key reads as down for one frame
		// only, even while held. keyRepeated also refuses to set it again.
		keyFlags &= ~0x10;
	}

	public static void drawSprite(Graphics g, int imageNumber, int x, int y,
			int clipX, int clipY, int width, int height) {
		// Exceptions are printed and swallowed, so a bad index or missing image skips only this
		// sprite.
		try {

			drawImageClipped(g, images[imageNumber], x, y, clipX, clipY, width,
					height);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void drawImageClipped(Graphics g, Image im, int x, int y,
			int clipX, int clipY, int width, int height) {
		if (gameState == 5) {
			// In state 5 both the clip and the image are shifted down by bulletCount.
			g.setClip(x, y + bulletCount, width, height);
			g.drawImage(im, x - clipX, y - clipY + bulletCount, 0);
		} else {
			g.setClip(x, y, width, height);

			g.drawImage(im, x - clipX, y - clipY, 0);
		}

	}

	public static void drawSymbolText(Graphics g, String text, int x, int y,
			int type) {
		if (bulletImage == null) {
			try {
				bulletImage = Image.createImage("/Typo_siberian_2.png");
			} catch (Exception e) {
			}
		}

		int currentX = x;

		for (int i = 0; i < text.length(); i++) {
			int currentChar = (int) text.charAt(i);
			if (type == 0) {
				currentChar = clamp(currentChar, '0', '9') - '0';
				// Digit glyphs are 8x8, stacked vertically. Anything outside '0'..'9' is clamped
				// to the nearest digit. The advance is a fixed 8 px from x.
				drawSprite(g, fontRows[type], x + (i << 3), y, 0, currentChar
						<< 3, 8, 8);
			} else if (type == 1) {
				// accented letters come from the separate font image
				if (!(currentChar == 'ñ' || currentChar == '¡' ||
						currentChar == 'É' || currentChar == 'ß' ||
						currentChar == 'à' || currentChar == 'ä' ||
						currentChar == 'è' || currentChar == 'é' ||
						currentChar == 'ê' || currentChar == 'í' ||
						currentChar == 'ñ' || currentChar == 'ó' ||
						currentChar == 'û' || currentChar == 'ü' ||
						currentChar == '¿')) {
					// The font image holds 4 columns of 24 glyphs, 8x12 each, starting at code 32.
					// 'A' is 33, in column 1 at y 108.
					currentChar -= 32;

					if (currentChar < 24) {
						drawSprite(g, fontRows[type], currentX, y, 0, currentChar * 12, 8,
								12);
					} else if (currentChar < 48) {
						drawSprite(g, fontRows[type], currentX, y, 8, (currentChar * 12)
								- 288, 8, 12);
					} else if (currentChar < 72) {
						drawSprite(g, fontRows[type], currentX, y, 16, (currentChar * 12)
								- 576, 8, 12);
					} else {
						drawSprite(g, fontRows[type], currentX, y, 24, (currentChar * 12)
								- 864, 8, 12);
					}
					// The advance width comes per glyph from animationDurations.
					currentX += animationDurations[currentChar];

				} else {
					switch (text.charAt(i)) {
						case 'É':
							// Accented glyphs are 8x15 and drawn 3 px higher to fit the taller
							// cells.
							drawImageClipped(g, bulletImage, currentX, y - 3, 8, 0, 8, 15);
							currentX += 7;
							break;
						case 'ñ':
							drawImageClipped(g, bulletImage, currentX, y - 3, 8, 30, 8, 15);
							currentX += 7;
							break;
						case 'à':
							drawImageClipped(g, bulletImage, currentX, y - 3, 24, 0, 8, 15);
							currentX += 7;
							break;
						case 'é':
							drawImageClipped(g, bulletImage, currentX, y - 3, 16, 15, 8, 15);
							currentX += 7;
							break;
						case 'í':
							drawImageClipped(g, bulletImage, currentX, y - 3, 0, 30, 8, 15);
							currentX += 4;
							break;
						case 'ó':
							drawImageClipped(g, bulletImage, currentX, y - 3, 16, 30, 8, 15);
							currentX += 7;
							break;
						case 'ä':
							drawImageClipped(g, bulletImage, currentX, y - 3, 0, 15, 8, 15);
							currentX += 7;
							break;
						case 'ê':
							drawImageClipped(g, bulletImage, currentX, y - 3, 24, 15, 8, 15);
							currentX += 7;
							break;
						case 'ü':
							drawImageClipped(g, bulletImage, currentX, y - 3, 0, 45, 8, 15);
							currentX += 7;
							break;
						case 'û':
							drawImageClipped(g, bulletImage, currentX, y - 3, 24, 30, 8, 15);
							currentX += 7;
							break;
						case 'è':
							drawImageClipped(g, bulletImage, currentX, y - 3, 8, 15, 8, 15);
							currentX += 7;
							break;
						case '¡':
							drawImageClipped(g, bulletImage, currentX, y - 3, 0, 0, 8, 15);
							currentX += 3;
							break;
						case '¿':
							drawImageClipped(g, bulletImage, currentX, y - 3, 16, 45, 8, 15);
							currentX += 7;
							break;
						case 'ß':
							drawImageClipped(g, bulletImage, currentX, y - 3, 16, 0, 8, 15);
							currentX += 7;
							break;
					}
				}
			}
		}
	}

	public static void drawMenuText(Graphics g, String text, int x, int y,
			int orientation) {
		if (enemyImage == null) {
			try {
				enemyImage = Image.createImage("/font_menu.png");
			} catch (Exception e) {
			}
		}

		int length = text.length();
		length--;
		int currentX = x;
		int xOffset = 0;
		int widthText = x + textWidth(text);
		for (int i = 0; i < text.length(); i++) {
			// orientation 1 draws from the right edge, walking the text backwards
			int currentChar = (int) text.charAt(i);
			// currentChar1 walks the text from the end for right-aligned drawing. Its mapping
			// differs from the forward one and must be kept in step with the glyph table.
			int currentChar1 = (int) text.charAt(length);

			if (currentChar == '.') {
				currentChar = 25;
			} else if (currentChar == 'Á') {
				currentChar = 31 - 1;
			} else if (currentChar == '¦') {
				currentChar = 40 - 6;
			} else if (currentChar == 'É') {
				currentChar = 27 - 1;
			} else if (currentChar == 'Ô') {
				currentChar = 28 - 1;
			} else if (currentChar == 'Ú') {
				currentChar = 29 - 1;
			} else if (currentChar == 'Ü') {
				currentChar = 30 - 1;
			} else if (currentChar == ' ') {
				currentChar = 24;
			} else if (currentChar == '¡') {
				currentChar = 32 - 1;
			} else if (currentChar == 'X') {
				currentChar = 33 - 1;
			} else if (currentChar == 'Y') {
				currentChar = 34 - 1;
			} else if (currentChar == '[') {
				currentChar = 35 - 1;
			} else if (currentChar == 'Z') {
				currentChar = 24 - 1;
			} else {
				currentChar -= 'A';
			}

			if (currentChar1 == '.') {
				currentChar1 = 25;
			} else if (currentChar1 == '¡' || currentChar1 == ']') {
				currentChar1 = 32 - 1;
			} else if (currentChar1 == '@') {
				currentChar1 = 35 - 1;
			} else if (currentChar1 == 'Á' || currentChar1 == '_') {
				currentChar1 = 31 - 1;
			} else if (currentChar1 == 'É') {
				currentChar1 = 27 - 1;
			} else if (currentChar1 == 'Ô') {
				currentChar1 = 28 - 1;
			} else if (currentChar1 == 'Ú') {
				currentChar1 = 29 - 1;
			} else if (currentChar1 == 'Ü') {
				currentChar1 = 30 - 1;
			} else if (currentChar1 == ' ') {
				currentChar1 = 24;
			} else if (currentChar1 == 'X') {
				currentChar1 = 33 - 1;
			} else if (currentChar1 == 'Y') {
				currentChar1 = 34 - 1;
			} else if (currentChar1 == '[') {
				currentChar1 = 35 - 1;
			} else if (currentChar1 == 'Z') {
				currentChar1 = 24 - 1;
			} else {
				currentChar1 -= 'A';
			}

			// Codes outside 0..34 fall back to glyph 10.
			if (currentChar1 < 0 || currentChar1 >= 35)
				currentChar1 = 10;
			if (currentChar < 0 || currentChar >= 35)
				currentChar = 10;
			{
				try {
					if (orientation == 0) {
						// glyph_u holds 4 bytes per glyph: x, y, width, height.
						byte spriteX = glyph_u[currentChar << 2];
						byte spriteY = glyph_u[(currentChar << 2) + 1];
						byte spriteW = glyph_u[(currentChar << 2) + 2];
						byte spriteH = glyph_u[(currentChar << 2) + 3];

						drawImageClipped(g, enemyImage, currentX, y, spriteX,
								spriteY, spriteW, spriteH);
						// Glyphs overlap by 2 px.
						currentX += (glyph_u[(currentChar << 2) + 2] - 2);
					} else if (orientation == 1) {

						// The rightmost glyph takes its full width and the others overlap by 2 px.
						// The right edge is x + textWidth(text).
						if (length == text.length() - 1)
							widthText -= glyph_u[(currentChar1 << 2) + 2];
						else
							widthText -= glyph_u[(currentChar1 << 2) + 2] - 2;
						byte spriteX = glyph_u[currentChar1 << 2];
						// Right-aligned glyphs come from a set 42 px lower in the image.
						int spriteY = glyph_u[(currentChar1 << 2) + 1] + 42;
						byte spriteW = glyph_u[(currentChar1 << 2) + 2];
						byte spriteH = glyph_u[(currentChar1 << 2) + 3];

						drawImageClipped(g, enemyImage, widthText, y, spriteX,
								spriteY, spriteW, spriteH);
					}
				} catch (Exception e) {
				}
			}

			length--;
		}
	}

	public static void drawTypoText(Graphics g, String text, int xPos,
			int yPos, int imageNumber) {

		if (playerImage == null) {
			try {
				playerImage = Image.createImage("/typo.png");
			} catch (Exception e) {
			}
		}

		int currentX = xPos;
		int currentY = 0;
		for (int i = 0; i < text.length(); i++) {
			int currentChar = (int) text.charAt(i);

			if (currentChar < 65) {
				if (currentChar == 32) {
					currentChar = 0;
				} else if (currentChar == 33) {
					currentChar = 1;
				} else if (currentChar == 39) {
					currentChar = 2;
				} else if (currentChar == 45) {
					currentChar = 3;
				} else if (currentChar == 193) {
					currentChar = -31 + 62;
				} else if (currentChar == 46) {
					currentChar = 32;
				} else {
					currentChar -= 45;
				}
			} else {
				currentChar -= 55;
			}
			// imageNumber 1 moves letters 28 entries along in spritesIDs. Space and '.' keep the
			// shared entries.
			if (imageNumber == 1) {
				if (text.charAt(i) == '.' || text.charAt(i) == ' ') {
				} else {
					currentChar = text.charAt(i) - 55 + 28;
				}
				if (text.charAt(i) == ' ') {
					currentChar = 0;
				} else if (text.charAt(i) == '.') {
					currentChar = 32;
				}
			}

			int spriteX = spritesIDs[(currentChar << 2)];
			int spriteY = spritesIDs[(currentChar << 2) + 1];
			int spriteW = spritesIDs[(currentChar << 2) + 2];
			int spriteH = spritesIDs[(currentChar << 2) + 3];

			drawImageClipped(g, playerImage, currentX, yPos, spriteX, spriteY,
					spriteW, spriteH);
			currentX += (spritesIDs[(currentChar << 2) + 2] - 2);

		}
	}

	public void loadLevel() throws Exception {
		firstFrame2 = true;
		loadPercent = 0;
		loadStage = 0;
		cheatEnabled = false;

		if (spritePools == null) {
			spritePools = new GameObject[slotCounts.length][];
			for (int i = 0; i < slotCounts.length; i++)
			{
				// Yields between allocations so other threads keep running during this allocation
				// burst.
				Thread.yield();
				spritePools[i] = new GameObject[slotCounts[i]];
				for (int j = 0; j < slotCounts[i]; j++)
				{
					Thread.yield();
					spritePools[i][j] = new GameObject();
				}
			}
			poolLimits = new short[slotCounts.length];

			enemyGrid = new GameObject[9][];
			for (int i = 0; i < 9; i++) {
				enemyGrid[i] = new GameObject[50];
			}

			enemyCounts = new byte[9];

			// Pool 3 has one slot and holds the player. It is left out of the reset below, so the
			// player object carries over between levels.
			player = spritePools[3][0];

			spawnEnemy(3);

		} else {
			for (int i = 0; i < slotCounts.length; i++) {
				if (i != 3) {
					poolLimits[i] = 0;
					for (int j = 0; j < slotCounts[i]; j++) {
						spritePools[i][j].active = true;
					}
				}
			}
			for (int i = 0; i < 9; i++) {
				enemyCounts[i] = 0;
				for (int j = 0; j < enemyGrid[i].length; j++) {
					enemyGrid[i][j] = null;
				}
			}

			// The player is registered again after the enemy lists are cleared.
			registerSprite(player);
		}

		InputStream level_data = this.getClass().getResourceAsStream(level_data_path);
		// File layout is a short level count, then for each level: a short N, N shorts, a short M,
		// and M records of 17 shorts. Levels before difficulty2 are read only to move past them.
		levelCount = readShort(level_data);
		int currentOffset = 0;
		currentOffset += 2;

		// skip the levels before the current one, then read its records
		for (int j = 0; j <= difficulty2; j++) {
			max_mem_objective = readShort(level_data);
			currentOffset += 2;

			for (int i = 0; i < max_mem_objective; i++) {
				// Overwritten for every level walked, so only the current level's values remain. N
				// must fit in columnCapacity.
				columnHeights[i] = readShort(level_data);
				currentOffset += 2;
			}

			max_mem_splines = readShort(level_data);
			currentOffset += 2;

			int currentVertexOffset = 0;
			if (j == difficulty2) {

				// each record holds 17 shorts; the first one is skipped
				byte[] buffer = new byte[max_mem_splines * 17 * 2];
				level_data.read(buffer);

				for (int g = 0; g < max_mem_splines; g++) {
					currentVertexOffset += 2;
					currentOffset += 2;

					for (int currentVertexX = 0; currentVertexX < 16; currentVertexX++) {
						// The low byte is masked and the high byte keeps its sign, giving a signed
						// little-endian short. For example, bytes 0x38 0xFF give -200.
						cells[g][currentVertexX] = (short) (buffer[currentVertexOffset] & 0xFF
								| buffer[currentVertexOffset + 1] << 8);

						// In levels whose levelTable entry starts with 4, field 6 values of 64 or
						// more are shifted by 8. For example, 70 becomes 78.
						if (levelTable[difficulty2][0] == 4 && currentVertexX == 6 && cells[g][currentVertexX] >= 64) {
							cells[g][currentVertexX] = (short) ((buffer[currentVertexOffset] & 0xFF
									| buffer[currentVertexOffset + 1] << 8) + 8);
						}

						currentVertexOffset += 2;
						currentOffset += 2;
					}
				}
			} else {
				level_data.skip(max_mem_splines * 17 * 2);
				currentOffset += max_mem_splines * 17 * 2;
			}
		}
		level_data.close();
		System.gc();
		int totalTasks = layerTables[difficulty2].length;

		for (int i = 0; i < layerTables[difficulty2].length; i++) {
			loadOrUnloadImage(layerTables[difficulty2][i], 0);
			// Set after each load, so it lags one step. With 4 images it shows 0, 25, 50, 75, then
			// 100.
			loadPercent = 100 * i / totalTasks;
		}
		loadPercent = 100;

		// Must run after the level data is parsed, because it reads columnHeights[0]. It must also
		// run after the images load, since it draws images[tilesetImage].
		loadGrid();

		goalDistance = 0;
		int foundFisrtSpline = -1;
		int foundLastSpline = -1;
		for (int i = 0; i < max_mem_splines; i++) {
			if (cells[i][2] == 200) {
				if (foundFisrtSpline == -1) {
					foundFisrtSpline = i;
				}
				foundLastSpline = i;
			}
		}

		// Records with field 2 equal to 200 mark the span. Field 0 counts units of 128 and field 1
		// the remainder: first (2,10) and last (5,40) give 3*128+30 = 414. With no such record
		// goalDistance stays 0.
		if (foundFisrtSpline != -1 && foundLastSpline != -1)
			goalDistance = (cells[foundLastSpline][0] - cells[foundFisrtSpline][0])
					* 128 + cells[foundLastSpline][1]
					- cells[foundFisrtSpline][1];

		bossMaxHealth = 0;
		boss_timeout = 0;
		boss_plasma_timeout = 0;
		boss_speed = columnHeights[0x0];
		boss_missile_d0 = 0;
		boss_missile_d1 = 0;
		boss_missile_active = 0;
		bossHitCount = 0;
		bossShots = 0;
		attackCooldown = 0;
		bossActive = false;
		bonusTimer = 0;
		enemyKills = 0;
		player.phase = 0;
		facingLeft = false;
		flipY = false;
		leftOut = true;
		pickupCount = 0;
		piezas_derribadas = 0;
		bonusCount = 0;
		// Level 4 always starts with autoFire off, whatever altModeOn holds.
		if (difficulty2 == 4) {
			autoFire = false;
		} else {
			autoFire = altModeOn;
		}
		// The % 3 keeps the value below 3 for a non-negative sum.
		bonusScore = ((difficulty + randomRange(1, 2)) % 3);
		currentStage = difficulty2;
		short data[] = new short[16];
		if (difficulty2 == 0) {
			// A copy is made, so the overrides do not change the stored record.
			System.arraycopy(cells[21], 0, data, 0, data.length);
			data[3] = 1;
			data[6] = -200;
			data[8] = 0;
			spawnFromTemplate(10100, data);
		}
		if (difficulty2 == 1) {
			System.arraycopy(cells[53], 0, data, 0, data.length);
			data[6] = -200;
			data[7] = 200;
			data[8] = 0;
			data[9] = 0;
			spawnFromTemplate(10200, data);
		}
		if (difficulty2 == 2) {
			System.arraycopy(cells[20], 0, data, 0, data.length);
			data[6] = -200;
			data[7] = 200;
			data[8] = 0;
			spawnFromTemplate(400, data);
		}

		boss_d0 = false;
		boss_auto_death = false;
		boss_exploding = false;
		currentEntity = null;
	}

}
