package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener {

    public static boolean inputLocked;

    public static int stage;

    static int inputFlags;

    private static byte rawBytes[];

    private static byte packBytes[];

    static int scrollOffset;

    private static short shortValues[];

    static int focusIndex;

    private static int activeItems[];

    static int listOffset;

    static boolean soundOn;

    private static int currentScreen;

    private static boolean hasWorld;

    private static int sliderBase;

    private static int sliderLimitA;

    private static int sliderLimitB;

    private static int sliderLimitC;

    private static int screenState;

    private static long loadStartTime;

    private static int gameMode;

    private static boolean inputLocked2;

    static SpriteSheet sprites[];

    private static int lastWorldLevel;

    private static int tapTargetD;

    public static String appTag;

    private static int pendingAction3;

    private static String cachedText;

    static int frameCounter;

    public static int cursorX2;

    private static int dayOffsets[] = {
        49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 
        6, 51, 140, 0, 52, 53, 0, 47, 48, 58
    };

    private static int fallbackItems[] = {
        22, 21, 20, 6, 57, 0
    };

    private static int layoutHigh[] = {
        24, 22, 21, 20, 49, 55, 43, 44, 0, 2, 
        46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 
        0, 47, 48, 58
    };

    private static String stringTable[];

    private static boolean musicOn2;

    static int spareIndex;

    private static int levelIds[];

    private static int activeScriptId;

    public static int fadeInTimer;

    public static int cursor;

    private static boolean channelActive[];

    private static int pendingCode;

    private static boolean hasSelection;

    private static int activeSprite;

    private static int lastMenuItem;

    private static int counts[];

    private static int eventArgs[];

    private static int eventCount;

    static int menuSelection;

    private static int spriteSpeed[];

    private static int posX, posY;

    private static int savedX;

    private static int savedY;

    private static boolean useAltReturn;

    public static int displayMode;

    public static boolean featureEnabled;

    private static boolean actionDone;

    static int levelValues[];

    private static long lastFrameTime;

    private static int menuIndex;

    static int fxCounter;

    private static int colorTable[];

    private static int valueTable[];

    private static boolean dragging;

    public static int levelProgress;

    public static SpritePlayer buttons[];

    static int cameraX;

    static int cameraY;

    static int backX;

    static int backY;

    static boolean confirmed;

    static boolean bonusPending;

    static boolean bonusReady;

    static int bonusTimer;

    static int bonusIndex;

    private static int dragX;

    private static int blinkTimer;

    static int shakeTimer;

    static boolean debugOverlay;

    public static int healthDrain;

    private static int delayTimer;

    public static int itemCounts[];

    private static boolean progressDone[];

    private static int levelCount;

    public static boolean wallRaised;

    public static int scoreTotal;

    public static int lastWave;

    public static int comboAnimStep;

    public static int comboCounter;

    private static int bonusPending2;

    private static int pulseDir;

    private static int bonusCounter2;

    private static int shakeAmount;

    private static int shakeDir;

    private static int panelX;

    private static int panelY;

    static int cameraX2;

    static int lastLevel;

    private static int panelStates[];

    private static int maxIndex;

    private static boolean itemEnabled[];

    public static boolean debugFlags[];

	private static void updateFrame()
	{
		// The weapon stat is kept encoded, so it is compared in decoded form and rewritten only
		// when it differs from World.currentWeapon.
		int weaponIndex = World.getStatIndex(World.player.weaponId) + 0;
		if(World.decodeValue(World.player.stats[weaponIndex]) != World.currentWeapon)
			World.player.stats[weaponIndex] = World.encodeValue(World.currentWeapon);
		
		// clear shared events
		eventCount = 0;
		
		// Only indexes 0 to 2 are cleared, so counts and eventArgs need at least three entries.
		for( int y = 0; y < 3; ++y )
		{
			counts[ y ] = 0;
			eventArgs[ y ] = 0;
		}
		
		long time1 = 0;
		
		// frame timing is only measured when this debug flag is set
		if( debugFlags[3] )
			time1 = System.currentTimeMillis();
		
		updateSoundState();
		
		World.selectedSlot++;

        // With soundOn, no script runs here. inputLocked is set instead, so the loop further down
        // drains every script in the same frame.
        if (!soundOn) {

            if (isAnyScriptRunning()) {

                runScripts();

            } else if (hasWorld == false) {
                // hasWorld is set before advanceQueue, so this start-up runs only once. cursorX2
                // is a one-shot stage request and is cleared to -1 after use.
                if (activeScriptId > 0) {
                    hasWorld = true;
                    advanceQueue(activeScriptId);

                    if (cursorX2 >= 0) {
                        startStage(cursorX2, false, false, true);
                        cursorX2 = -1;
                    }
                }
            }
        } else {
            inputLocked = true;
        }

        // The HUD animations, timers and combo below only update while hasWorld is false.
        if (!hasWorld) {
            World.initSprites();

            if (debugOverlay) {
                if (!World.hasWeapon && !isSlowAvailable(6)) {
                    setMenuAnimation(1, false, false);
                } else {
                    setMenuAnimation(1, true, false);
                }

                if (!World.touchActive && !isSlowAvailable(7)) {
                    setMenuAnimation(2, false, false);
                } else {
                    setMenuAnimation(2, true, false);
                }

                if (!World.loaded && !isSlowAvailable(9)) {
                    setMenuAnimation(24, false, false);
                } else {
                    setMenuAnimation(24, true, false);
                }

                // Each timer counts down once per frame while it is 0 or more and stops at -1, so
                // a value of n reaches -1 after n+1 frames.
                if (bonusIndex >= 0) {
                    bonusIndex--;
                } else {
                    bonusIndex = -1;
                }

                if (dragX >= 0) {
                    dragX--;
                } else {
                    dragX = -1;
                }

                if (shakeTimer >= 0) {
                    shakeTimer--;
                } else {
                    shakeTimer = -1;
                }

                if (blinkTimer >= 0) {
                    blinkTimer--;
                } else {
                    blinkTimer = -1;
                }

                if (delayTimer >= 0) {
                    delayTimer--;
                } else {
                    delayTimer = -1;
                }

                // The shown health in stats[1] drains toward the real health by healthDrain per
                // frame and is clamped so it never undershoots. It is skipped while the health is
                // negative. For example, 100 shown, health 70 and drain 8 give 92, 84, 76, 70.
                if (World.player.stats[1] > World.player.getHealth() && World.player.getHealth() >= 0) {
                    World.player.stats[1] -= healthDrain;

                    if (World.player.stats[1] < World.player.getHealth()) {
                        World.player.stats[1] = World.player.getHealth();
                    }

                }

                updateSlide();

                if (World.paused) {
                    setMenuAnimation(21, true, false);
                } else {
                    setMenuAnimation(21, false, false);
                }

                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] != null) {
                        buttons[i].update(GLLib.frameDelta);
                    }
                }

                // The panel slides 85 per frame between 450 and 800 and is clamped at both ends.
                // For example 800, 715, 630, 545, 460, 450 takes five frames. panelY below moves
                // the same way between 570 and 800.
                if (wallRaised) {
                    if (panelX > 450) {
                        panelX -= 85;
                    }
                    if (panelX < 450) {
                        panelX = 450;
                    }
                } else {
                    if (panelX < 800) {
                        panelX += 85;
                    }
                    if (panelX > 800) {
                        panelX = 800;
                    }
                }

                if (scoreTotal > 0) {
                    if (panelY > 570) {
                        panelY -= 85;
                    }
                    if (panelY < 570) {
                        panelY = 570;
                    }
                } else {
                    if (panelY < 800) {
                        panelY += 85;
                    }
                    if (panelY > 800) {
                        panelY = 800;
                    }
                }

                // счетчик комбо
                if (scoreTotal > 0) {
                    // A changed score restarts the count-up from the previous value plus one.
                    // comboCounter then rises by one per frame, skipping the first frame, until it
                    // reaches scoreTotal.
                    if (lastWave != scoreTotal) {
                        comboAnimStep = 0;
                        comboCounter = lastWave + 1;
                        lastWave = scoreTotal;
                        pulseDir = 1;
                        if (scoreTotal >= 10) {
                            bonusCounter2 = 100;
                        } else {
                            bonusCounter2 = 0;
                        }
                    }

                    // комбо растет
                    if (comboCounter < scoreTotal) {
                        if (comboAnimStep != 0) {
                            comboCounter++;
                        }

                        // Reaching 10, 20 or 30 starts a 10-frame shake whose direction flips sign
                        // each frame (+2, -2, ...).
                        if ((comboCounter == 10) || (comboCounter == 20) || (comboCounter == 30)) {
                            shakeAmount = 10;
                            shakeDir = 2;
                        }
                    }

                    comboAnimStep++;

                    if (shakeAmount > 0) {
                        shakeAmount--;
                        shakeDir = -shakeDir;
                    } else {
                        shakeDir = 0;
                    }

                    // Scores 4 to 29 pulse bonusPending2. A new score sets pulseDir to 1, so from
                    // 100 it goes 100, 110, 100, and then pulseDir 0 holds it at 100. A score of
                    // exactly 30, or 3 and below, falls to the last branch and holds 100.
                    if (scoreTotal > 3 && scoreTotal < 30) {
                        if (bonusPending2 <= 110) {
                            bonusPending2 += pulseDir * 10;
                        }

                        if (bonusPending2 >= 110) {
                            bonusPending2 = 110;
                            pulseDir = -1;
                        } else if (bonusPending2 < 100) {
                            bonusPending2 = 100;
                            pulseDir = 0;
                        }

                        // bonusCounter2 only runs when a new score of 10 or more set it to 100. It
                        // then steps 100, 115, 130, 145, and resets to 0 on the next frame.
                        if (bonusCounter2 >= 100 && bonusCounter2 < 140) {
                            bonusCounter2 += 15;
                        } else {
                            bonusCounter2 = 0;
                        }
                    } else if (scoreTotal > 30) {
                        if (bonusPending2 <= 120) {
                            bonusPending2 += pulseDir * 20;
                        }

                        if (bonusPending2 >= 120) {
                            bonusPending2 = 20;
                            pulseDir = -1;
                        } else if (bonusPending2 < 100) {
                            bonusPending2 = 100;
                            pulseDir = 0;
                        }

                        if (bonusCounter2 >= 100 && bonusCounter2 < 180) {
                            bonusCounter2 += 30;
                        } else {
                            bonusCounter2 = 0;
                        }
                    } else {
                        bonusPending2 = 100;
                    }

                    // comboAnimStep restarts at 0 on every score change, so the combo, the score
                    // and player stat 11 all reset 76 frames after the last change.
                    if (comboAnimStep > 75) {
                        World.player.stats[11] = 0;
                        comboCounter = 0;
                        scoreTotal = 0;
                        lastWave = 0;
                    }
                } else {
                    bonusPending2 = 0;
                    comboCounter = 0;
                    lastWave = 0;
                }

            }

        }

        // Run pending scripts while input is locked
        if (inputLocked) {
            while (isAnyScriptRunning() && inputLocked) {
                runScripts();
            }
            cursor = -1;
            fadeInTimer = -1;
            inputLocked = false;
            World.initSprites();
        }

        // refresh input status
        confirmed = false;
        bonusPending = false;
        focusIndex = 0;
        inputFlags = 0;

        // Order matters here. bonusTimer is a frame deadline that goes to -1 once frameCounter
        // passes it, and bonusReady is only dropped on the next frame, so it lasts one frame past
        // the deadline.
        if (bonusTimer < 0) {
            bonusReady = false;
        } else if (frameCounter - bonusTimer > 0) {
            bonusTimer = -1;
        }

        // A pending code is handled once and always reset to -1, even when the calls throw. If the
        // current channel is still playing, it is faded to 50 and the other of the two channels (0
        // and 1) becomes active. The new channel is stopped before moveDirection runs.
        if (pendingCode > 0) {
            try {
                if (SpritePlayer.isPlaying(activeSprite)) {
                    SpritePlayer.setVolumeTarget(activeSprite, 50);
                    activeSprite = activeSprite == 0 ? 1 : 0;
                }
                stopChannel(activeSprite);
                moveDirection(pendingCode, hasSelection);
            } catch (Exception exception) {
            }
            pendingCode = -1;
        }
        // lastFrameTime holds the milliseconds this update took. It is only measured when
        // debugFlags[3] is set.
        if (debugFlags[3]) {
            lastFrameTime = System.currentTimeMillis() - time1;
        }
    }

    /**
     * Once timeout milliseconds have passed since loadStartTime, every call switches to lastLevel
     * again.
     */
    private static void tickTimeout(int timeout) {
        if (System.currentTimeMillis() >= loadStartTime + timeout) {
            setLevel(lastLevel);
        }
    }

    private static long lastTick;

	/**
	 * Only cameraX2 values 18, 20 and 25 have an icon; anything else returns -1.
	 */
	private static int mapStateToIcon()
	{
		switch(cameraX2)
		{
		case 18:
			return 11;
		case 20:
			return 13;
		case 25:
			return 18;
		}
		return -1;
	}
	
	/**
	 * A selects the step. 0 opens the panel (panelStates goes 0, then 1), 1 handles input, 2
	 * draws, 3 closes (panelStates 2), 4 clears inputLocked2 and 5 sets it.
	 */
	private static void applyPanelState(int A)
	{
		if(A == 0)
		{
			setSlotState(29, true, true);
			
			resetInputState2();
			panelStates[29] = 0;
			resetSlot(29);
			setSpriteVisible(29, true);
			panelStates[29] = 1;
			
			if(gameMode != 0)
			{
				setTileFlagOn(31, 11, false);
				setTileFlag18(31, 15, true);
				setTileFlagOn(31, 12, false);
				setTileFlag18(31, 16, true);
				setTileFlagOn(31, 13, false);
				setTileFlag18(31, 17, true);
			}
		}
		
		if(A == 1)
		{
			if(GLLib.getLastKey() == 19)
			{
				handleKey(40);
				setLevel(8);
			}
			
			// pendingAction3 is consumed once and always reset to -1, and key 19 is checked before
			// it. Codes that are not listed are dropped.
			if(pendingAction3 != -1)
			{
				switch(pendingAction3)
				{
					case 1:
						handleKey(40);
						setLevel(35);
						break;
					case 2:
						handleKey(40);
						setLevel(41);
						break;
					case 3:
						handleKey(40);
						setLevel(6);
						break;
					case 8:
						handleKey(40);
						setLevel(18);
						break;
					case 9:
						handleKey(40);
						setLevel(21);
						break;
					case 10:
						handleKey(40);
						setLevel(37);
						break;
					case 14:
						handleKey(40);
						setLevel(8);
						break;
					default:
						break;
				}
				
				pendingAction3 = -1;
			}
		}
		
		if(A == 2)
		{
			drawOverlay();
			drawLayer(29, false);
		}
		
		if(A == 3)
		{
			panelStates[29] = 2;
			setSlotState(29, false, false);
			setSpriteVisible(29, false);
		}
		
		if(A == 4)
		{
			moveDirection(0, true);
			inputLocked2 = false;
		}
		
		if(A == 5)
			inputLocked2 = true;
	}
	
	/**
	 * Stage 7 and the late game never advance. They show the fallback item list instead.
	 * Otherwise, for example, stage 3 becomes 4 and is saved before setLevel(4).
	 */
	private static void advanceLevel()
	{
		if(stage != 7 && !isLateGame())
		{
			int i = stage + 1;
			activeItems = layoutHigh;
			currentScreen = 16;
			stage = i;
			lastMenuItem = i;
			saveProgress();
						
			setLevel(4);
		}
		else
		{
			activeItems = fallbackItems;
			currentScreen = 6;
			setLevel(4);
		}
	}
	
	private static void applyLevelPanel(int A)
	{
		if(A == 0)
		{
			setSlotState(mapFrameId(gameMode, 6), true, true);
			resetInputState2();
			panelStates[mapFrameId(gameMode, 6)] = 0;
			resetSlot(mapFrameId(gameMode, 6));
			setSpriteVisible(mapFrameId(gameMode, 6), true);
			menuIndex = remapFrame(gameMode, 8);
			sliderBase = getTileAttr(menuIndex, 19, 2);
			sliderLimitA = getTileAttr(menuIndex, 19, 3);
			sliderLimitB = getTileAttr(menuIndex, 16, 2);
			sliderLimitC = getTileAttr(menuIndex, 16, 3);
			drawResultText(posY, posX);
			panelStates[mapFrameId(gameMode, 6)] = 1;
			
			if(gameMode == 17)
			{
				setTileFlagOn(40, 12, false);
				setTileFlag18(40, 7, true);
				setTileFlagOn(40, 13, false);
				setTileFlag18(40, 6, true);
				setTileFlagOn(40, 14, false);
				setTileFlag18(40, 5, true);
			}
			else if(gameMode != 0)
			{
				setTileFlagOn(8, 12, false);
				setTileFlag18(8, 7, true);
				setTileFlagOn(8, 13, false);
				setTileFlag18(8, 6, true);
				setTileFlagOn(8, 14, false);
				setTileFlag18(8, 5, true);
			}
			
			stopChannel(activeSprite);
		}
		if(A == 3)
		{
			stopChannel(activeSprite);
			panelStates[mapFrameId(gameMode, 6)] = 2;
			setSlotState(mapFrameId(gameMode, 6), false, false);
			setSpriteVisible(mapFrameId(gameMode, 6), false);
			saveProgress();
		}

		if(A == 1)
		{
			if(GLLib.getLastKey() == 19)
			{
				setLevel(11);
				handleKey(40);
			}
			
			if(pendingAction3 != -1)
			{
				switch(pendingAction3)
				{
					case 2:
						handleKey(41);
						setLevel(
							useAltReturn ? 31 : (
							actionDone ? 17 : 16));
						break;
					case 3:
						handleKey(40);
						setLevel(14);
						break;
					case 4:
						handleKey(40);
						setLevel(15);
						break;
					case 15:
						handleKey(40);
						setLevel(11);
						break;
					case 21:
						if(gameMode == 17)
						{
							// Mode 17 mirrors the slider: position = base + 206 - tile x - 34.
							// Other modes use tile x - base. Volume is position * 100 / 206 in
							// integer math, so 103 gives 50.
							posX = sliderBase + 206 - getTileAttr(menuIndex, 18, 2) - 34;
							posY = sliderBase + 206 - getTileAttr(menuIndex, 21, 2) - 34;
						}
						else
						{
							posY = getTileAttr(menuIndex, 21, 2) - sliderBase;
							posX = getTileAttr(menuIndex, 18, 2) - sliderBase;
						}
						setVolume(0, (posY * 100) / 206);
						moveDirection(37, false);
						drawResultText(posY, posX);
						saveProgress2();
						break;
					case 22:
						if(channelActive[0])
							clearAllCounters();
						setTabState(2, !channelActive[0]);
						setTabState(0, !channelActive[0]);
						if(!channelActive[0])
							drawResultText(0, 0);
						else
						{
							if(savedX == 0 && savedY == 0)
							{
								setVolume(0, 100);
								setVolume(2, 100);
							}
							// With nothing saved (both 0), both volumes go to 100 and both sliders
							// start at 172, which maps to 83 by the volume formula.
							posY = savedX == 0 && savedY == 0 ? 172 : savedX;
							posX = savedX == 0 && savedY == 0 ? 172 : savedY;
							drawResultText(posY, posX);
						}
						handleKey(40);
						if(channelActive[0])
							moveDirection(37, false);
						saveProgress2();
						break;
					default:
						break;
				}
				pendingAction3 = -1;
			}
			
			// The hit band is from limit - 2 to limit + 19; a limit of 300 accepts 298 to 319.
			// This slider drives channel 0, and the one below drives channel 2.
			if(((isMenuStateOne() || isSessionActive()) && tapTargetD <= sliderLimitA + 17 + 2 && tapTargetD >= sliderLimitA - 2))
			{
				if(!channelActive[0])
				{
					setTabState(2, true);
					setTabState(0, true);
					moveDirection(37, false);
				}
				else
				{
					selectPanelItem(menuIndex, 21);
					if(gameMode != 17)
						posY = getTileAttr(menuIndex, 21, 2) - sliderLimitB;
					else posY = sliderLimitB + 206 - getTileAttr(menuIndex, 21, 2) - 34;
					setVolume(0, (posY * 100) / 206);
					moveDirection(37, false);
				}
				selectPanelItem(menuIndex, 21);
				if(gameMode != 17)
					posY = getTileAttr(menuIndex, 21, 2) - sliderLimitB;
				else posY = sliderLimitB + 206 - getTileAttr(menuIndex, 21, 2) - 34;
				drawResultText(posY, posX);
				setVolume(0, (posY * 100) / 206);
			}
			
			if(((isMenuStateOne() || isSessionActive()) && tapTargetD <= sliderLimitC + 17 + 2 && tapTargetD >= sliderLimitC - 2))
			{
				// Only the second slider marks dragging. On release the final positions are
				// recomputed from sliderBase and saved once.
				dragging = true;
				if(!channelActive[2])
				{
					setTabState(2, true);
					setTabState(0, true);
				}
				selectPanelItem(menuIndex, 18);
				if(gameMode != 17)
					posX = getTileAttr(menuIndex, 18, 2) - sliderLimitB;
				else posX = sliderLimitB + 206 - getTileAttr(menuIndex, 18, 2) - 34;
				drawResultText(posY, posX);
				setVolume(2, (posX * 100) / 206);
			}
			
			// Release handling runs only once per drag because dragging is cleared first.
			if(isMenuStateTwo() && dragging)
			{
				dragging = false;
				screenState = 0;
				if(gameMode == 17)
				{
					posX = sliderBase + 206 - getTileAttr(menuIndex, 18, 2) - 34;
					posY = sliderBase + 206 - getTileAttr(menuIndex, 21, 2) - 34;
				}
				else
				{
					posY = getTileAttr(menuIndex, 21, 2) - sliderBase;
					posX = getTileAttr(menuIndex, 18, 2) - sliderBase;
				}
				setVolume(2, (posX * 100) / 206);
				handleKey(40);
				drawResultText(posY, posX);
				saveProgress2();
			}
		}

		if(A == 4)
			inputLocked2 = false;
		if(A == 2)
		{
			renderHud();
			drawLayer(mapFrameId(gameMode, 6), false);
			drawHighlight(menuIndex, 21, getTileAttr(menuIndex, 21, 2));
			drawHighlight(menuIndex, 18, getTileAttr(menuIndex, 18, 2));
		}
	}
	
	private static void updateSlotView()
	{
		int A = 23;
		if(gameMode == 17)
			A = 37;
		// maxIndex must be 8 or more, because valueTable and colorTable are read at maxIndex - 8.
		// Mode 17 uses tile group 37 and all other modes use 23.
		setTileFlagBit(A, 19, itemEnabled[maxIndex]);
		setTileFlagOn(A, 18, !itemEnabled[maxIndex]);
		setTileFlagOn(A, 20, itemEnabled[maxIndex]);
		setLabel(A, 31, localizeString(valueTable[maxIndex - 8]));
		setTileFlag18(A, 31, itemEnabled[maxIndex] ? false : true);
		setTileFlag18(A, 28, itemEnabled[maxIndex]);
		
		for(int i = 3; i <= 5; i++)
			setTileFlag18(A, i, itemEnabled[maxIndex]);
		
		for(int j = 24; j <= 26; j++)
			setTileFlag18(A, j, itemEnabled[maxIndex]);
		
		setLabel(A, 2, localizeString(colorTable[maxIndex - 8]));
		
		if(gameMode != 0)
			setTileFlagOn(A, 20, false);
	}
	
	private static void applyOptionsPanel(int A)
	{
		if(A == 0)
		{
			setSlotState(7, true, true);
			resetInputState2();
			panelStates[7] = 0;
			resetSlot(7);
			setSpriteVisible(7, true);
			panelStates[7] = 1;
			
			if(gameMode != 0)
			{
				setTileFlagOn(9, 17, false);
				setTileFlag18(9, 11, true);
				setTileFlagOn(9, 18, false);
				setTileFlag18(9, 10, true);
				setTileFlagOn(9, 19, false);
				setTileFlag18(9, 9, true);
			}
		}
		
		if(A == 3)
		{
			panelStates[7] = 2;
			setSlotState(7, false, false);
			setSpriteVisible(7, false);
			releaseSprites(false);
		}
		
		if(A == 1)
		{
			setTileFlagBit(9, 20, isLateGame());
			setTileFlag18(9, 21, isLateGame());
			setTileFlagBit(9, 2, !isLateGame());
			setTileFlagBit(9, 3, !isLateGame());
			setTileFlag18(9, 4, !isLateGame());
			setTileFlag18(9, 5, isLateGame() ? false : true);
			
			if(GLLib.getLastKey() == 19)
			{
				setLevel(11);
				handleKey(40);
			}
			
			if(pendingAction3 != -1)
			{
				switch(pendingAction3)
				{
					case 2:
						handleKey(40);
						startDialog(343);
						break;
					case 3:
						handleKey(40);
						startDialog(344);
						break;
					case 6:
						handleKey(41);
						setLevel(
							useAltReturn ? 31 : (
							actionDone ? 17 : 16));
							break;
					case 8:
						handleKey(40);
						setLevel(15);
						break;
					case 16:
						handleKey(40);
						setLevel(11);
						break;
					case 20:
						handleKey(41);
						resetState();
						break;
					default:
						break;
				}
				pendingAction3 = -1;
			}
		}
		if(A == 4)
			inputLocked2 = false;
		if(A == 2)
		{
			renderHud();
			drawLayer(7, false);
		}
	}
	
	private static void initButtons()
	{
		lastWorldLevel = World.player.getHealth();
		
		// levelCount must not exceed the lengths of itemCounts, progressDone or cellGrid.
		for(int i = 0; i < levelCount; i++)
		{
			itemCounts[i] = World.cellGrid[i][6];
			progressDone[i] = false;
		}
		
		for(int j = 0; j < buttons.length; j++)
		{
			// Slot 27 is the only button built on sprites[24]. Every other slot uses sprites[4].
			if(j == 27)
				buttons[j] = new SpritePlayer(sprites[24], 0, 0);
			else
				buttons[j] = new SpritePlayer(sprites[4], 0, 0);
		}
		
		for(int k = 0; k < buttons.length; k++)
			setMenuAnimation(k, false, false);
		
		// panelY starts at 800, the resting end of its slide, so it only moves in once a score
		// exists.
		panelY = 800;
		
		for(int l = 0; l < spriteSpeed.length; l++)
			spriteSpeed[l] = 100;
	}
	
	private static void applyHelpPanel(int A)
	{
		if(A == 0)
		{
			setSlotState(8, true, true);
			resetInputState2();
			// The help sprite is loaded on the first open only, and the pack is closed right after
			// the load.
			if(sprites[0] == null)
			{
				openPack("/7");
				sprites[0] = loadCell(0, 3);
				GLLib.closePack(true);
			}
			panelStates[8] = 0;
			resetSlot(8);
			setSpriteVisible(8, true);
			panelStates[8] = 1;
			
			if(gameMode != 0)
			{
				setTileFlagOn(10, 15, false);
				setTileFlag18(10, 9, true);
				setTileFlagOn(10, 16, false);
				setTileFlag18(10, 8, true);
				setTileFlagOn(10, 17, false);
				setTileFlag18(10, 7, true);
			}
		}

		if(A == 3)
		{
			panelStates[8] = 2;
			setSlotState(8, false, false);
			setSpriteVisible(8, false);
			releaseSprites(false);
		}

		if(A == 4)
			inputLocked2 = false;
		if(A == 1)
		{
			if(GLLib.getLastKey() == 19)
			{
				handleKey(40);
				setLevel(11);
			}

			if(pendingAction3 != -1)
			{
				switch(pendingAction3)
				{
					case 4:
						handleKey(41);
						setLevel(
							useAltReturn ? 31 : (
							actionDone ? 17 : 16));
							break;
					case 5:
						handleKey(40);
						setLevel(14);
						break;
					case 14:
						handleKey(40);
						setLevel(11);
						break;
					case 18:
						handleKey(40);
						activeItems = fallbackItems;
						currentScreen = 6;
						setLevel(4);
						break;
					case 19:
						handleKey(40);
						setLevel(11);
						break;
					default:
						break;
				}
				pendingAction3 = -1;
			}
		}

		if(A == 2)
		{
			renderHud();
			drawLayer(8, false);
		}
	}

	private static void clearButtons()
	{
		for(int i = 0; i < oldButtons.length; i++)
		{
			if(oldButtons[i] != null)
				oldButtons[i] = null;
		}
		
		for(int j = 0; j < buttons.length; j++)
		{
			if(buttons[j] != null)
				buttons[j] = null;
		}
	}
	
	private static void applyDialogState(int A)
	{
		if(A == 0)
		{
			FeatureFlags.promptFlag = true;
			SpritePlayer.setVolumeTarget(activeSprite, 100);
			
			String s = localizeString(36);
			
			int i = -1;
			
			// Modes 17 and 8 always use dialog index 0. Other modes use the position of gameMode
			// in levelIds, or -1 if it is not listed.
			if(gameMode == 17 || gameMode == 8)
				i = 0;
			else
			{
				int j = gameMode;
				for(int k = 0; k < levelIds.length; k++)
				{
					if(levelIds[k] == j)
					{
						i = k;
						break;
					}
				}
			}
		
			DialogManager.show(s, i);
		}

		if(A == 1)
		{
			int i = 0;
			// Several key codes share one answer id. A key that is not listed leaves the id at 0.
			switch(GLLib.getLastKey())
			{
				case 1:
				case 8:
					i = 21;
					break;
				case 2:
				case 14:
					i = 32;
					break;
				case 3:
				case 10:
					i = 23;
					break;
				case 4:
				case 12:
					i = 24;
					break;
				case 5:
				case 11:
				case 18:
					i = 25;
					break;
				case 19:
					i = 26;
					break;
				default:
					break;
			}
			if(DialogManager.isAnswered(i))
			{
				// Once answered, mode 8 forces promptFlag on. Other modes restore it from
				// musicOn2.
				if(gameMode == 8)
					FeatureFlags.promptFlag = true;
				else
					FeatureFlags.promptFlag = musicOn2;
				setLevel(6);
			}
		}

		if(A == 2)
			DialogManager.select(graphics);
		if(A == 4)
			DialogManager.setEnabled(false);
		if(A == 5)
			DialogManager.setEnabled(true);
	}
	
	/**
	 * Restoring the camera also clears both aim indexes to -1.
	 */
	public static void saveCamera()
	{
		cameraX = backX;
		cameraY = backY;
		World.aimIndex = -1;
		World.lastAimIndex = -1;
	}

	/**
	 * A running countdown is not restarted. For example, i = 2 sets 30, which reaches -1 after 31
	 * frames.
	 */
	public static void startCountdown(int i)
	{
		if(dragX < 0)
			dragX = i * 15;
	}

	private static SpritePlayer oldButtons[];

}
