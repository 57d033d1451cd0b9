package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener {

	private static long lastTick;
	private static long splashStartTime;
	public static byte[] saveData;
	public static int stage;
	private static byte[] graphicsData;
	private static short[] shortTable;
	static int itemValue;
	static int playTime;
	static int touchX;
	static int touchY;
	static int totalScore;
	private static short[] shortTableB;
	private static int[] activeItems;
	static boolean soundOn;
	private static short[] currentTextChars;
	private static boolean musicOn;
	private static int currentScreen;
	private static int heightRef;
	private static int sliderBase;
	private static int sliderLimitA;
	private static int sliderLimitB;
	private static int sliderLimitC;
	private static int dragState;
	static int selectedIndex;
	private static int fadeX;
	private static int fadeWidth;
	private static int gameMode;
	private static boolean inputLocked2;
	private static boolean firstRun;
	private static boolean hasBonus;
	static SpriteSheet[] sprites;
	private static String currentText;
	private static int pointerX;
	private static int pointerY;
	private static int tapTargetD;
	private static int dragStartY;
	private static int dragging;
	public static String appTag;
	private static int pendingAction3;
	private static String message;
	static int frameCounter;
	public static int menuIndex;
	private static int[] weaponOffsets = {49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58};
	private static int[] fallbackItems = {22, 21, 20, 6, 57, 0};
	private static String[] labels;
	static int currentLevel;
	private static boolean[] channelActive;
	private static int lastHealth;
	private static int healthPercent;
	private static int activeSprite;
	private static int scoreA;
	private static int scoreB;
	private static int lastMenuItem;
	static int menuOffset;
	private static boolean dialogOpen;
	private static int posX;
	private static int posY;
	private static int savedX;
	private static int savedY;
	private static boolean draggingSlot;
	private static boolean titleReady;
	public static int viewX;
	public static int viewY;
	private static long idleTime;
	static int coins;
	static int coinsText;
	private static int sliderScreen;
	private static byte flagsB;
	private static byte flagBits;
	static int itemA;
	static int itemB;
	private static int difficulty;
	private static int scrollSpeed;
	private static int pendingCount;
	static boolean bonusPending;
	static boolean keyPressed;
	private static int backButtonY;
	private static SpriteSheet fontSmall;
	public static SpriteSheet fontLarge;
	static int launchMode;
	private static int[] slotStates;
	private static int[] itemValues;
	private static int[] itemTimes;
	private static int[] classCount;
	private static int[] countLimit;
	private static int[] itemIcons;
	private static int[] rankTimesC;

	/**
	 * Walks the active indices in order and stops at the first one whose syncSlot fails. Returns
	 * true only when that failure had a later active index after it. Returns false when no index
	 * is active, when every index synced, or when the last index failed.
	 */
	private static boolean checkSlots() {
		int slot = findActiveIndex(0);
		boolean allLoaded = (slot == -1);
		while (!allLoaded) {
			boolean loaded = (!allLoaded && syncSlot(slot));
			slot++;
			slot = findActiveIndex(slot);
			allLoaded = (!loaded || slot == -1);
		}
		return slot >= 0;
	}
	
	/**
	 * Counts the first 79 entries whose bit 0 is set. graphicsData must hold at least 79 bytes.
	 */
	private static int countUnlocked() {
		int n = 0;
		for (int i = 0; i < 79; i++)	{
			if ((graphicsData[i] & 1) != 0)	{
				n++;
			}
		}
		return n;
	}

	private static void updateMenu(int state) {
		
		if (state == 0) {
			setSlotState(0, true, true);
			resetInputState2();
			// Slot 0 is marked 0 before it is reset and 1 once visible. Exit marks it 2.
			slotStates[0] = 0;
			resetSlot(0);
			setSpriteVisible(0, true);
			updateSoftKeys(false);
			slotStates[0] = 1;
			if (!SoundManager.isPlaying(activeSprite) || SoundManager.getCurrentSound(activeSprite) != 0)
				moveDirection(0, true);
			resetAlpha();
			for (int i = 0; i < GameWorld.inputStates.length; i++)
				GameWorld.inputStates[i] = 0;
			bonusPending = false;
		}
		if (state == 3) {			
			slotStates[0] = 2;
			setSlotState(0, false, false);
			setSpriteVisible(0, false);
		}
		if (state == 4) {
			moveDirection(0, true);
			inputLocked2 = false;
			
		}
		if (state == 1) {
			// While pendingCount is positive, action 3 is forced every frame, and that action
			// leads to level 41.
			if (pendingCount > 0) {
				pendingAction3 = 3;
			}
			if (!isTileFlagSet(2, 16)) {
				// The highlighted tile toggles once every 8 frames. hasBonus decides which tile
				// blinks and which is forced.
				if (frameCounter % 8 == 0) {
					if (hasBonus) {
						if (gameMode == 0) {
							setTileFlagOn(2, 14, (getTileAttr(2, 14, 0x0a) != 0x01));
							setTileFlagOn(2, 18, !hasBonus);
						} else {
							setTileFlag18(2, 24, (getTileAttr(2, 24, 0x012) != 0x01));
							setTileFlagOn(2, 24, !hasBonus);
						}
					} else {
						if (gameMode == 0) {
							setTileFlagOn(2, 18, (getTileAttr(2, 18, 0x0a) != 0x01));
							setTileFlagOn(2, 14, hasBonus);
						} else {
							setTileFlag18(2, 23, (getTileAttr(2, 23, 0x012) != 0x01));
							setTileFlagOn(2, 23,  hasBonus);
						}
					}
				}
				if (bonusPending && (intersects(touchX, touchY, 0, 100, GLLib.screenWidth, GLLib.screenHeight - 200) || intersects(touchX, touchY, 150, 0, GLLib.screenWidth - 300, 101))) {
					handleKey(0x29);
					stage = lastMenuItem;
					firstRun = false;
					if (!hasBonus) {
						soundOn = true;
					} else {
						soundOn = false;
					}
					currentScreen = 0x10;
					activeItems = weaponOffsets;
					setLevel(4);
				}
				if (GLLib.getKeyCode() == 0x13) {
					handleKey(0x28);
					if (isTileFlagSet(2, 16)) {
						updateSoftKeys(false);
					} else {
						setLevel(27);
					}
				}
				pulseAlpha();
			} else {
				if (GLLib.getKeyCode() == 0x13) {
					handleKey(0x28);
					updateSoftKeys(false);
				}
			}
		


			// The pending action runs once and is then cleared to -1, so a tap triggers a single
			// frame only.
			if (pendingAction3 != -1) {
				switch (pendingAction3) {
					case 0x01: {
						handleKey(0x28);
						updateSoftKeys(true);
						break;
					}
					case 0x04: {
						handleKey(0x28);
						setLevel(0x23);
						break;
					}
					case 0x10: {
						// Resets progress: saveProgress stores lastMenuItem 0 before saveScores
						// writes scoreA 0. saveScores also sets dialogOpen.
						handleKey(0x28);
						soundOn = false;
						stage = 0;
						lastMenuItem = 0;
						saveProgress();
						scoreA = 0;						
						saveScores();
						currentScreen = 0x10;
						activeItems = weaponOffsets;
						setLevel(4);
						break;
					}
					case 0x05: {
						handleKey(0x28);
						setLevel(8);
						break;
					}
					case 0x03: {
						handleKey(0x28);
						setLevel(41);
						break;
					}
					case 0x11: {
						handleKey(0x28);
						updateSoftKeys(false);
						break;
					}
					case 0x13: {
						handleKey(0x28);
						setLevel(74);
						break;
					}
					case 0x06: {
						handleKey(0x28);
						setLevel(18);
						break;
					}
					default:
						break;
				}
				pendingAction3 = -1;
			}
			// Tile 19's flags mirror the held state each frame, both on and off.
			if (KeyInput.isHeld()) {
				setTileFlagBit(2, 19, true);
				setFlagMask(2, 19, true);
			} else {
				setTileFlagBit(2, 19, false);
				setFlagMask(2, 19, false);
			}
			// Clearing here means a tap only counts in the frame bonusPending was set.
			bonusPending = false;
		}
		
		if (state == 2) {
			drawOverlay();
			drawScreen(0, false);
		}		
	}

	/**
	 * Read-modify-write: only the offsets below change and every other byte goes back as loaded,
	 * so the counters and score blocks survive. Ints are big-endian; posX 0x01020304 becomes bytes
	 * 01 02 03 04 at 0x08..0x0b.
	 */
	private static void saveProgress() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		data[0x00] = 0x01;
		data[0x01] = (byte)gameMode;
		data[0x02] = channelActive[0] ? (byte)0x01 : (byte)0x00;
		data[0x03] = channelActive[2] ? (byte)0x01 : (byte)0x00;
		data[0x04] = (byte)healthPercent;
		data[0x05] = (byte)lastHealth;
		data[0x08] = (byte)(posX >> 24);
		data[0x09] = (byte)(posX >> 16);
		data[0x0a] = (byte)(posX >> 8);
		data[0x0b] = (byte)(posX);
		data[0x0c] = (byte)(posY >> 24);
		data[0x0d] = (byte)(posY >> 16);
		data[0x0e] = (byte)(posY >> 8);
		data[0x0f] = (byte)(posY);
		data[0x06] = (byte)(musicOn ? 1 : 0);
		data[0x10] = (byte)(hasBonus ? 1 : 0);
		data[0x1f] = (byte)lastMenuItem;
		data[0x11] = (byte)(dialogOpen ? 1 : 0);
		try {
			saveRecord("THOR_THE_DARK_WORLD", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void updateLevel(int state) {
		if (state == 0) {
			moveDirection(0, true);
			setSlotState(syncIndex(gameMode, 5), true, true);
			resetInputState2();
			int slot = syncIndex(gameMode, 5);
			slotStates[slot] = 0;
			resetSlot(syncIndex(gameMode, 5));
			setSpriteVisible(syncIndex(gameMode, 5), true);
			sliderScreen = remapFrame(gameMode, 7);
			sliderBase = getTileAttr(sliderScreen, 19, 2);
			sliderLimitA = getTileAttr(sliderScreen, 19, 3);
			sliderLimitB = getTileAttr(sliderScreen, 16, 2);
			sliderLimitC = getTileAttr(sliderScreen, 16, 3);
			drawResultText(posY, posX);
			int readySlot = syncIndex(gameMode, 5);
			slotStates[readySlot] = 1;
			resetAlpha();
			if (gameMode == 0x11) {
				setTileFlagOn(0x29, 9, false);
				setTileFlag18(0x29, 13, true);
				setTileFlagOn(0x29, 10, false);
				setTileFlag18(0x29, 14, true);
				setTileFlagOn(0x29, 11, false);
				setTileFlag18(0x29, 15, true);
			}
			// Every mode other than 0 turns tiles 9-11 off and 13-15 on for screen 7. Mode 0x11
			// also does this for screen 0x29.
			if (gameMode != 0) {
				setTileFlagOn(0x07, 9, false);
				setTileFlag18(0x07, 13, true);
				setTileFlagOn(0x07, 10, false);
				setTileFlag18(0x07, 14, true);
				setTileFlagOn(0x07, 11, false);
				setTileFlag18(0x07, 15, true);
			}
		}
		if (state == 4) {
			moveDirection(0, true);
			inputLocked2 = false;
		}
		if (state == 3) {
			int slot = syncIndex(gameMode, 5);
			slotStates[slot] = 2;
			setSlotState(syncIndex(gameMode, 5), false, false);
			setSpriteVisible(syncIndex(gameMode, 5), false);
			// Leaving this screen always writes the slider positions and flags to the record.
			saveProgress();
		}
		if (state == 1) {
			pulseAlpha();
			if (GLLib.getKeyCode() == 0x13) {
				setLevel(8);
				handleKey(40);
			}
			if (pendingAction3 != -1) {
				switch (pendingAction3) {
					case 0x15: {
						if (gameMode == 0x11) {
							// In mode 0x11 the slider runs reversed: pos = base + 206 - tile - 34,
							// so tile == base gives 172 and tile == base + 172 gives 0. 0xce is
							// 206 and 0x22 is 34.
							posX = sliderBase + 0xce - getTileAttr(sliderScreen, 0x12, 2) - 0x22;
							posY = sliderBase + 0xce - getTileAttr(sliderScreen, 0x15, 2) - 0x22;
						} else {
							posY = getTileAttr(sliderScreen, 21, 2) - sliderBase;
							posX = getTileAttr(sliderScreen, 18, 2) - sliderBase;
						}
						// Track length is 206, so posY 103 gives volume 50 and the default 172
						// gives 17200/206 = 83.
						setVolume(0, (posY * 100) / 206);
						moveDirection(5, false);
						drawResultText(posY, posX);
						saveProgress2();
						break;
					}
					case 0x01: {
						handleKey(0x28);
						setLevel(35);
						break;
					}
					case 0x03: {
						handleKey(0x28);
						setLevel(6);
						break;
					}
					case 0x02: {
						handleKey(0x28);
						setLevel(41);
						break;
					}
					case 0x08: {
						handleKey(0x28);
						setLevel(18);
						break;
					}
					case 0x0c: {
						handleKey(0x28);
						setLevel(8);
						break;
					}
					case 0x16: {
						// Both channels follow channel 0's state, so this toggles them together.
						if (channelActive[0]) {
							clearAllCounters();
						}
						setTabState(2, !channelActive[0]);
						setTabState(0, !channelActive[0]);
						if (!channelActive[0]) {
							drawResultText(0, 0);
						} else {
							if (savedX == 0 && savedY == 0) {
								setVolume(0, 100);
								setVolume(2, 100);
							}
							// Restores the saved positions unless both are zero. In that case both
							// channels restart at 172 and volume 100.
							posY = (savedX != 0 || savedY != 0) ? savedX : 172;
							posX = (savedX != 0 || savedY != 0) ? savedY : 172;
							drawResultText(posY, posX);
						}
						handleKey(0x28);
						moveDirection(5, false);
						saveProgress2();
						break;
					}
					default:
						break;
				}
				pendingAction3 = -1;
			}
			// The hit row spans the 17-pixel handle plus 2 pixels on each side: sliderLimitA - 2
			// to sliderLimitA + 19, shifted by offsetY.
			if ((isMenuStateOne() || isSessionActive()) && tapTargetD <= sliderLimitA + 17 + 2 + offsetY && tapTargetD >= sliderLimitA - 2 + offsetY) {
				if (!channelActive[0]) {
					setTabState(2, true);
					setTabState(0, true);
					moveDirection(0, true);
				} else {
					trackSlider(sliderScreen, 21);
					if (gameMode != 0x11) {
						posY = getTileAttr(sliderScreen, 21, 2) - sliderLimitB;
					} else {
						posY = sliderLimitB + 206 - getTileAttr(sliderScreen, 21, 2) - 34;
					}
					setVolume(0, (posY * 100) / 206);
					moveDirection(5, false);
				}
				trackSlider(sliderScreen, 21);
				if (gameMode != 0x11) {
					posY = getTileAttr(sliderScreen, 21, 2) - sliderLimitB;
				} else {
					posY = sliderLimitB + 206 - getTileAttr(sliderScreen, 21, 2) - 34;
				}
				drawResultText(posY, posX);
				setVolume(0, (posY * 100) / 206);
			}
			if ((isMenuStateOne() || isSessionActive()) && tapTargetD <= sliderLimitC + 17 + 2 + offsetY && tapTargetD >= sliderLimitC - 2 + offsetY) {
				// Only this row arms draggingSlot. The release branch below then stores both
				// positions and persists them once.
				draggingSlot = true;
				if (!channelActive[2]) {
					setTabState(2, true);
					setTabState(0, true);
					moveDirection(0, true);
				}
				trackSlider(sliderScreen, 18);
				if (gameMode != 0x11) {
					posX = getTileAttr(sliderScreen, 18, 2) - sliderLimitB;
				} else {
					posX = sliderLimitB + 206 - getTileAttr(sliderScreen, 18, 2) - 34;
				}
				drawResultText(posY, posX);
				setVolume(2, (posX * 100) / 206);
			}
			// On release the positions are re-derived from the tile attributes rather than from
			// the drag values, then saved.
			if (isMenuStateTwo()) {
				if (draggingSlot) {
					draggingSlot = false;
					dragState = 0;
					if (gameMode == 0x11) {
						posX = sliderBase + 0xce - getTileAttr(sliderScreen, 0x12, 2) - 0x22;
						posY = sliderBase + 0xce - getTileAttr(sliderScreen, 0x15, 2) - 0x22;
					} else {
						posY = getTileAttr(sliderScreen, 21, 2) - sliderBase;
						posX = getTileAttr(sliderScreen, 18, 2) - sliderBase;
					}
					setVolume(2, (posX * 100) / 206);
					handleKey(0x28);
					drawResultText(posY, posX);
					saveProgress2();
				}
			}
		}
		if (state == 2) {
			drawOverlay();
			drawScreen(syncIndex(gameMode, 5), false);
			// Keeps each tile's value in step with its current position attribute after drawing.
			setTileValue(sliderScreen, 21, getTileAttr(sliderScreen, 21, 2));
			setTileValue(sliderScreen, 18, getTileAttr(sliderScreen, 18, 2));
		}
	}

	private static void loadProgress() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		// The record is valid only when it is at least 296 bytes and byte 0 is 1. Six blocks of 11
		// big-endian ints sit at 32, 76, 120, 164, 208 and 252; 252 + 44 = 296 is the record's
		// end.
		if (data != null && data.length >= 296 && data[0] == 1) {
			if (launchMode == 2) {
				gameMode = data[1];
			} else {
				musicOn = (data[0x06] == 1);
				hasBonus = (data[0x10] == 1);
				dialogOpen = (data[0x11] == 1);
				try {
					SoundManager.setMasterVolume((int)data[4]);
				} catch (Exception ex2) {}
				posX = (((int)data[8] & 0xFF) << 24) | (((int)data[9] & 0xFF) << 16) | (((int)data[0xA] & 0xFF) << 8) | ((int)data[0xB] & 0xFF);
				posY = (((int)data[0xC] & 0xFF) << 24) | (((int)data[0xD] & 0xFF) << 16) | (((int)data[0xE] & 0xFF) << 8) | ((int)data[0xF] & 0xFF);
				// Masked to 0..255, so a stored byte of 0xC8 reads as 200.
				healthPercent = ((int)data[4] & 0xFF);
				lastHealth = ((int)data[5] & 0xFF);
				coins = (((int)data[0x12] & 0xFF) << 24) | (((int)data[0x13] & 0xFF) << 16) | (((int)data[0x14] & 0xFF) << 8) | ((int)data[0x15] & 0xFF);
				// coinsText is always derived from coins and is recomputed whenever coins is
				// loaded or reset.
				coinsText = GameWorld.scrambleInt(coins);
				GameWorld.speedCap = data[0x16];
				GameWorld.powerLevel = data[0x17];
				itemA = data[0x18];
				itemB = data[0x19];
				difficulty = data[0x1a];
				flagBits = data[0x1b];
				flagsB = data[0x1c];
				scoreA = data[0x1d];
				scoreB = data[0x1e];
				lastMenuItem = data[0x1f];
				for (int i = 0; i < 11; i++)
					itemValues[i] = (((int)data[(i << 2) + 32] & 0xFF) << 24) | (((int)data[(i << 2) + 32 + 1] & 0xFF) << 16) | (((int)data[(i << 2) + 32 + 2] & 0xFF) << 8) | ((int)data[(i << 2) + 32 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					itemTimes[i] = (((int)data[(i << 2) + 76] & 0xFF) << 24) | (((int)data[(i << 2) + 76 + 1] & 0xFF) << 16) | (((int)data[(i << 2) + 76 + 2] & 0xFF) << 8) | ((int)data[(i << 2) + 76 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					classCount[i] = (((int)data[(i << 2) + 120] & 0xFF) << 24) | (((int)data[(i << 2) + 120 + 1] & 0xFF) << 16) | (((int)data[(i << 2) + 120 + 2] & 0xFF) << 8) | ((int)data[(i << 2) + 120 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					countLimit[i] = (((int)data[(i << 2) + 164] & 0xFF) << 24) | (((int)data[(i << 2) + 164 + 1] & 0xFF) << 16) | (((int)data[(i << 2) + 164 + 2] & 0xFF) << 8) | ((int)data[(i << 2) + 164 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					itemIcons[i] = (((int)data[(i << 2) + 208] & 0xFF) << 24) | (((int)data[(i << 2) + 208 + 1] & 0xFF) << 16) | (((int)data[(i << 2) + 208 + 2] & 0xFF) << 8) | ((int)data[(i << 2) + 208 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					rankTimesC[i] = (((int)data[(i << 2) + 252] & 0xFF) << 24) | (((int)data[(i << 2) + 252 + 1] & 0xFF) << 16) | (((int)data[(i << 2) + 252 + 2] & 0xFF) << 8) | ((int)data[(i << 2) + 252 + 3] & 0xFF);
				setTabState(0, (data[2] == 1));
				setTabState(2, (data[3] == 1));
			}
		} else if (launchMode == 2) {
			gameMode = -1;
		} else {
			firstRun = true;
			dialogOpen = false;
			// The blank record is stored before saveProgress runs, because saveProgress reads the
			// record back and patches it. Byte 1 is -1, the same value launchMode 2 assigns when
			// no valid record exists.
			byte[] blank = new byte[296];
			blank[1] = -1;
			try {
				saveRecord("THOR_THE_DARK_WORLD", blank);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			hasBonus = false;
			dialogOpen = false;
			saveProgress();
			scoreA = 0;
			scoreB = 0;
			lastMenuItem = 0;
			loadRecord("THOR_THE_DARK_WORLD");
			hasBonus = false;
			coins = 0;
			coinsText = GameWorld.scrambleInt(0);
			GameWorld.speedCap = 0;
			GameWorld.powerLevel = 0;
			itemA = 0;
			itemB = 0;
			difficulty = 0;
			flagBits = 0;
			flagsB = 0;
			for (int i = 0; i < 11; i++)
				itemValues[i] = 0;
			for (int i = 0; i < 11; i++)
				itemTimes[i] = 0;
			for (int i = 0; i < 11; i++)
				classCount[i] = 0;
			for (int i = 0; i < 11; i++)
				countLimit[i] = 0;
			for (int i = 0; i < 11; i++)
				itemIcons[i] = 0;
			for (int i = 0; i < 11; i++)
				rankTimesC[i] = 0;
			setTabState(2, true);
			setTabState(0, true);
			posY = 172;
			posX = 172;
			healthPercent = 100;
			lastHealth = 100;
			try {
				SoundManager.setMasterVolume(100);
			} catch (Exception ex) {}
		}
	}

	private static void updateSplash(int state) {
		if (state == 0) {
			stopChannel(activeSprite);
			moveDirection(0, true);
			titleReady = false;
			splashStartTime = System.currentTimeMillis();
			currentText = localizeString(0x6e);
			currentText = formatString(currentText, GLLib.midlet.getProperty("MIDlet-Version"));
			currentTextChars = fontLarge.wrapText(currentText, GLLib.screenWidth - 20);
			heightRef = GLLib.screenHeight - 32;
		}
		if (state == 1) {
			// highest pressed key index, or -1 when none is pressed
			int key = -1;
			if (GameConfig.useKeyArray) {
				for (int k = GLLib.keyCount - 1; k >= 0; k--) {
					if (GLLib.keyStates[k] == 1) {
						key = k;
						break;
					}
				}
			} else if (GLLib.keyMask != 0) {
				for (int k = GLLib.keyCount - 1; k >= 0; k--) {
					if ((GLLib.keyMask & 1 << k) != 0) {
						key = k;
						break;
					}
				}
			}
			if (key == 0x13) {
				handleKey(0x28);
				activeItems = fallbackItems;
				currentScreen = 6;
				setLevel(4);
			}
			if (!isMenuStateTwo()) {
				// Auto-scroll wraps the text. With screenHeight 480, heightRef starts at 448 and
				// wraps back to 448 once below -10452. If it goes above 448, it jumps to -10352.
				heightRef -= scrollSpeed;
				if (heightRef < GLLib.screenHeight - 32 - 9200 - 1700) {
					heightRef = GLLib.screenHeight - 32;
				}
				if (heightRef > GLLib.screenHeight - 32) {
					heightRef = (GLLib.screenHeight - 32) - 9100 - 1700;
				}
			}
			// The back button only responds after the 2-second notice, once titleReady is set. Its
			// hit box is x 50..150 and backButtonY ± 50, centred on where the sprite is drawn.
			if (isMenuStateTwo() && titleReady && pointerX >= 50 && pointerY >= (backButtonY - 50) && pointerX <= 150 && pointerY <= (backButtonY + 50)) {
				stopChannel(activeSprite);
				handleKey(0x28);
				activeItems = fallbackItems;
				currentScreen = 6;
				setLevel(4);
			}
			if (isSessionActive()) {
				if (dragging != 0) {
					if (dragStartY - pointerY < 0) {
						heightRef -= 20;
					}
					if (dragStartY - pointerY > 0) {
						heightRef += 20 - scrollSpeed;
					}
				}
			}
		}
		if (state == 4) {
			moveDirection(0, true);
			inputLocked2 = false;
		}
		if (state == 2) {
			GLLib.fillGradient(fadeX, 0.0f, fadeWidth, GLLib.screenHeight, 0xd8067999, 0xd801274f, 0x20);
			// For the first 2000 ms a single centred string is shown instead of the scrolling
			// text.
			if (System.currentTimeMillis() < splashStartTime + 2000L) {
				fontSmall.setPalette(5);
				fontSmall.drawString(graphics, localizeString(0x89), GLLib.screenWidth >> 1, GLLib.screenHeight >> 1, 0x11);
			} else {
				titleReady = true;
				fontLarge.setPalette(4);
				fontLarge.drawWrappedString(graphics, currentText, currentTextChars, GLLib.screenWidth >> 1, heightRef, 999, 0x11);
				fillFadeRect(0.0f, GLLib.screenHeight >> 1, GLLib.screenWidth, GLLib.screenHeight >> 1, 0xff000000, 0x00000000, 0x10);
				// The frame index cycles through the animation length reported by getFlagByte(1).
				sprites[18].drawFrameOffset(GLLib.graphics, 1, frameCounter % sprites[18].getFlagByte(1), 100, backButtonY, 0x00000000);
			}
		}
	}

	/**
	 * Coins are stored big-endian at 0x12..0x15 and also copied into saveData when it exists.
	 * Expects the record to exist; loadProgress creates it on first run.
	 */
	private static void saveCounters() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		data[0x12] = (byte)(coins >> 24);
		data[0x13] = (byte)(coins >> 16);
		data[0x14] = (byte)(coins >> 8);
		data[0x15] = (byte)(coins);
		if (saveData != null) {
			writeInt(saveData, 0, coins);
		}
		data[0x16] = (byte)GameWorld.speedCap;
		data[0x17] = (byte)GameWorld.powerLevel;
		data[0x18] = (byte)itemA;
		data[0x19] = (byte)itemB;
		data[0x1a] = (byte)difficulty;
		data[0x1b] = flagBits;
		try {
			saveRecord("THOR_THE_DARK_WORLD", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True when any bit of value is set in flagBits.
	 */
	static boolean hasFlagA(int value) {
		return (flagBits & value) != 0;
	}

	/**
	 * Always sets dialogOpen and persists it together with the scores.
	 */
	private static void saveScores() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		dialogOpen = true;
		data[0x11] = (byte)(dialogOpen ? 1 : 0);
		data[0x1d] = (byte)scoreA;
		data[0x1e] = (byte)scoreB;
		try {
			saveRecord("THOR_THE_DARK_WORLD", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean hasFlagB(int value) {
		return (flagsB & value) != 0;
	}

	/**
	 * Like saveScores, this forces dialogOpen to true in memory and in the record.
	 */
	private static void saveFlagsB() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		dialogOpen = true;
		data[0x11] = (byte)(dialogOpen ? 1 : 0);
		data[0x1c] = flagsB;
		try {
			saveRecord("THOR_THE_DARK_WORLD", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This only changes memory; saveFlagsB must run for the bit to reach the record.
	 */
	private static void addFlagB(int value) {
		flagsB |= value;
	}
}
