package com.solsatra.android.GAND.GloftTR2M.S800x480;

import a.a.b.aa;
import a.a.b.z;

public final class GameEngine extends GLLib
                                implements InputListener, RenderListener, TickListener
{
    private static long lastTick;
    public static boolean inputLocked;
    private static long splashStartTime;
    public static int chapter;
    public static int auxValue;
    private static byte cellFlags[];
    static int inputFlags;
    private static byte graphicsData[];
    private static short shortTable[];
    private static byte byteBuffer[];
    public static int selectedIndex;
    static int pendingAction;
    static int pageIndex;
    static int lastKey;
    private static short shortTableB[];
    private static int activeItems[];
    static int scrollOffset;
    private static int frameOffsets[][];
    private static int splashTime;
    private static int savedIndex;
    private static int savedSubIndex;
    private static int currentScreen;
    private static String menuTable[][];
    private static int currentIndex;
    private static boolean hasWorld;
    private static int savedX[];
    private static int savedY[];
    private static int gameMode;
    private static boolean inputLocked2;
    private static aa extraSlots[];
    static SpriteSheet sprites[];
    private static int subState;
    private static int sequenceIndex;
    private static int textLineCount;
    private static int textStartX;
    private static int textStartY;
    private static int effectTimer;
    private static boolean needsRedraw;
    public static int currentParam;
    private static int pendingAction3;
    private static String label;
    static int frameCounter;
    public static int cursorX2;
    public static int cursor2;
    /**
     * Handed to stage 4 through activeItems when the splash ends.
     */
    private static int startupLoadList[] = {
        35, 38, 37, 30, 1, 31, 32, 0, 59, 36, 40, 8, 56, 0, 6, 57, 0, 39, 141, 34, 54
    };
    private static int gameLoadList[] = {
        49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58
    };
    /**
     * Handed to stage 4 through activeItems from states 34 and 39.
     */
    private static int menuLoadList[] = {
        22, 21, 20, 6, 57, 0
    };
    private static byte rawData[];
    private static String labels[];
    private static boolean scriptSkippable;
    private static boolean levelFlags[];
    private static int currentSoundId;
    private static int menuSoundId;
    static int fxCounter;
    private static boolean swapSprites;
    private static boolean firstSplashShown;
    private static boolean secondSplashShown;
    private static boolean menuItemEnabled;
    private static int savedSoundId;
    private static int pausedSoundId;
    private static int fadeCountdown;
    private static boolean pauseOnResume;
    private static boolean fromTutorial;
    public static int bestScore;
    public static int bestTime;
    public static int bonusX;
    private static int stepSoundId;
    private static int chargeAmount;
    private static int hintX[];
    private static int hintY[];
    private static int hintFlags[];
    private static int dialogDelay;
    private static boolean fromDialog;
    private static int dialogSoundId;
    public static boolean busy;
    public static int playerLevel;
    private static String textLines[];
    private static int textFlagB[];
    static int counters[];
    public static int itemCosts[];
    private static long startTime;
    private static long lastFrameTime;
    /**
     * coins must always be written together with coinsText, its scrambled copy; every message to
     * processState checks the pair and restores coins from coinsText, so a write to coins alone is
     * undone on the next message.
     */
    static int coins;
    static int coinsText;
    private static int pendingCount;
    public static int cursorCol;
    public static int counter;
    public static SoundManager buttons[];
    static int cameraX;
    static boolean confirmed;
    static boolean bonusPending;
    static int bonusTimer;
    static boolean debugOverlay;
    private static int holdTimers[];
    private static int slideStep;
    public static int itemCounts[];
    private static boolean progressDone[];
    public static int tickCount;
    public static int slideEndX;
    public static int inputMode;
    private static SpriteSheet fontSmall;
    public static SpriteSheet fontLarge;
    static int stage;
    static int lastLevel;
    private static int buttonStates[];
    public static int elapsedTime;
    public static int bonusLevel;
    public static boolean debugFlags[];
    private static boolean lateChapter;

    // Passes a message to the current state: 0 enter, 1 update, 2 paint, 3 leave, 4 show, 5 hide.
    private static void processState(int i)
    {
        // Transform passed for a flipped player in the tutorial paint. Otherwise 0 is used.
        int flipTransform = 1;
        // Any exception thrown by a handler is caught and dropped at the end of this method, so
        // the rest of that message's work is skipped without notice. For example, a QPL property
        // that is not a number makes parseInt throw, and the remaining stage 1 setup does not run.
        try {
        // Restore the coin count if it no longer matches its scrambled copy.
        if(World.scrambleInt(coins) != coinsText)
            coins = World.bearing(coinsText);
        // Stages with no case fall to default and the message is ignored.
        switch(stage) {
        case 1:
            if(i == 0)
            {
                GLLib.textEncoding = "UTF-8";
                extraSlots = new aa[1];
                // Every sprite slot used by the states below, up to 74, must stay under this size
                // of 83.
                sprites = new SpriteSheet[83];
                cellFlags = new byte[83];
                shortTableB = new short[83];
                graphicsData = new byte[79];
                // levelFlags is not created here, so it must already hold at least 10 entries.
                for(int k = 0; k < 10; k++)
                    levelFlags[k] = false;

                markAllDirty();
                inputLocked2 = false;
                gameMode = -1;
                World.clearSprites();
                savedX = new int[4];
                savedY = new int[4];
                savedIndex = -1;
                savedSubIndex = -1;
                // The application properties are optional. When one is absent, the matching field
                // keeps its current value.
                String qpl = GLLib.midlet.getAppProperty("QPL");
                if(qpl != null)
                    pendingCount = Integer.parseInt(qpl);
                qpl = GLLib.midlet.getAppProperty("show_collision_box");
                if(qpl != null)
                    cursorCol = Integer.parseInt(qpl);
                qpl = GLLib.midlet.getAppProperty("show_attack_box");
                if(qpl != null)
                    counter = Integer.parseInt(qpl);
                // Some devices use alternative sprite files.
                if(System.getProperty("microedition.device") != null && System.getProperty("microedition.device").equals("LG-P700"))
                {
                    (new StringBuffer("######### Swap sprite on Device ")).append(System.getProperty("microedition.device")).append(" ").toString();
                    swapSprites = true;
                    menuTable = (new String[][] {
                        {
                            "/7", "13", "70"
                        }, {
                            "/8", "0", "13"
                        }
                    });
                } else
                if(System.getProperty("microedition.device") != null && System.getProperty("microedition.device").equals("ST25I"))
                {
                    (new StringBuffer("######### Swap sprite on Device ")).append(System.getProperty("microedition.device")).append(" ").toString();
                    swapSprites = true;
                    menuTable = (new String[][] {
                        {
                            "/7", "13", "72"
                        }
                    });
                } else
                if(System.getProperty("microedition.device") != null && (System.getProperty("microedition.device").indexOf("ALCATEL") != -1 || System.getProperty("microedition.device").indexOf("STARADDICT") != -1))
                {
                    (new StringBuffer("######### Swap sprite on Device ")).append(System.getProperty("microedition.device")).append(" ").toString();
                    swapSprites = true;
                    menuTable = (new String[][] {
                        {
                            "/7", "13", "71"
                        }, {
                            "/8", "0", "13"
                        }
                    });
                }
            }
            // The first update leaves for the splash, so the enter message runs its setup once.
            if(i == 1)
                setLevel(2);
            // Show messages clear inputLocked2, and hide messages set it. Many states follow this
            // pattern.
            if(i == 4)
                inputLocked2 = false;
            if(i == 5)
                inputLocked2 = true;
            break;

        case 2:
            if(i == 0)
            {
                loadPack("/4");
                sprites[73] = loadCell(0, 1);
                sprites[74] = loadCell(1, 1);
                GLLib.endLoading(true);
                needsRedraw = true;
            }
            if(i == 4)
                inputLocked2 = false;
            if(i == 1)
            {
                if(currentPlatform() == 19)
                    GLLib.pressedKey = -1;
                // Each sheet is built only once, and only after the matching splash image has been
                // drawn, so loading is spread across the splash.
                if(firstSplashShown && sprites[2] == null)
                {
                    loadPack("/7");
                    // On an 800-wide screen this sheet loads unscaled, and on other widths scaled.
                    // The flag is reset afterwards so later loads are not affected.
                    if(GLLib.screenWidth == 800)
                        SpriteConfig.scaledLoad = false;
                    else
                        SpriteConfig.scaledLoad = true;
                    sprites[2] = createRenderer(2, 1, true, false, false);
                    SpriteConfig.scaledLoad = false;
                    GLLib.endLoading(true);
                }
                if(secondSplashShown && sprites[3] == null)
                {
                    loadPack("/7");
                    SpriteConfig.scaledLoad = true;
                    sprites[3] = createRenderer(3, 1, false, false, false);
                    SpriteConfig.scaledLoad = false;
                    GLLib.endLoading(true);
                    loadLanguageSprite();
                }
                // splashTime counts up. The first image covers values up to 3500, the second the
                // next 1000, and the splash leaves at 4500. A QPL value of 0 or more leaves at
                // once.
                if(splashTime > 4500 || pendingCount >= 0)
                {
                    // The loading state (stage 4) is entered with activeItems set. States 34 and
                    // 39 also set currentScreen before entering it.
                    activeItems = startupLoadList;
                    setLevel(4);
                }
            }
            // The splash is painted only when a redraw is pending or after an interruption.
            // -16777216 is 0xFF000000, opaque black.
            if(i == 2 && (needsRedraw || interrupted))
            {
                setColor(-16777216);
                fillRect(0.0F, 0.0F, GLLib.screenWidth, GLLib.screenHeight);
                if(splashTime <= 3500)
                {
                    // Centered with halving by shift: on 800 by 480 the image is drawn at 400,
                    // 240.
                    sprites[73].drawFrame(graphics, 0, (float)(GLLib.screenWidth >> 1), (float)(GLLib.screenHeight >> 1), 0);
                    // These flags gate the sheet loads in the update message above.
                    firstSplashShown = true;
                } else
                {
                    sprites[74].drawFrame(graphics, 0, (float)(GLLib.screenWidth >> 1), (float)(GLLib.screenHeight >> 1), 0);
                    secondSplashShown = true;
                }
            }
            if(i == 3)
            {
                // The splash slots are freed on leave.
                sprites[73] = null;
                sprites[74] = null;
            }
            break;

        case 4:
            updateLoadingState(i);
            break;

        case 5:
            if(i == 0)
            {
                effectTimer = 1;
                moveDirection(0, true);
                bonusPending = false;
                resetAlpha();
            }
            if(i == 4)
            {
                moveDirection(0, true);
                inputLocked2 = false;
            }
            if(i == 1)
            {
                int flag = currentPlatform();
                pulseAlpha();
                // Away from screen 16 the title moves on at the first update. On screen 16 it
                // waits for pendingCount above 0 or a bonusPending set elsewhere, since the flag
                // is cleared again at the end of each update.
                if(currentScreen != 16)
                    bonusPending = true;
                if(bonusPending || pendingCount > 0)
                    if(currentScreen == 16)
                        setLevel(16);
                    else
                        setLevel(6);
                if(flag == 19)
                {
                    handleKey(40);
                    setLevel(27);
                }
                needsRedraw = true;
                bonusPending = false;
            }
            if(i == 2)
            {
                // On an 800-wide screen the background is shifted 27 pixels left.
                sprites[1].drawFrame(graphics, 0, GLLib.screenWidth == 800 ? -27.0F : 0.0F, 0.0F, 0);
                drawOverlay();
                // Bit 512 of the clock flips every 512 ms, so the prompt is shown for 512 ms and
                // hidden for 512 ms.
                if((System.currentTimeMillis() & 512L) != 0L)
                {
                    // Palette 4 is used for the prompt only and reset to 0 so that later text
                    // keeps the default.
                    fontSmall.setPalette(4);
                    if(currentScreen == 16)
                        fontSmall.drawTextAt(GLLib.graphics, localizeString(38), promptX, promptY, 3);
                    fontSmall.setPalette(0);
                }
            }
            break;

        case 6:
            updateMenu(i);
            break;

        case 8:
            if(i == 0)
            {
                // Slot setup order: the button state is 0 while the slot is reset, becomes 1 once
                // it is visible, and becomes 2 on leave. States 27, 34 and 39 follow the same
                // order.
                setSlotState(4, true, true);
                resetInputState2();
                buttonStates[4] = 0;
                resetSlot(4);
                setSpriteVisible(4, true);
                buttonStates[4] = 1;
                resetAlpha();
                // Sound 0 is started only when the menu sound channel is idle or holds something
                // other than 0, so it is not restarted while already playing.
                if(!SoundManager.isPlaying(menuSoundId) || SoundManager.getCurrentSound(menuSoundId) != 0)
                    moveDirection(0, true);
                // For gameMode other than 0, three entries are switched off and their alternatives
                // switched on in pairs: 12 with 18, 13 with 19, and 14 with 20.
                if(gameMode != 0)
                {
                    setTileFlagOn(6, 12, false);
                    setTileFlag18(6, 18, true);
                    setTileFlagOn(6, 13, false);
                    setTileFlag18(6, 19, true);
                    setTileFlagOn(6, 14, false);
                    setTileFlag18(6, 20, true);
                }
                // Entries 27 and 15 follow menuItemEnabled on every entry to this state.
                setTileFlag18(6, 27, menuItemEnabled);
                setTileFlagBit(6, 15, menuItemEnabled);
            }
            if(i == 3)
            {
                buttonStates[4] = 2;
                setSlotState(4, false, false);
                setSpriteVisible(4, false);
            }
            if(i == 4)
            {
                moveDirection(0, true);
                inputLocked2 = false;
            }
            if(i == 1)
            {
                pulseAlpha();
                if(currentPlatform() == 19)
                {
                    handleKey(40);
                    setLevel(6);
                }
                // pendingAction3 is consumed once and then reset to -1, so each action fires a
                // single time. Codes with no case are simply cleared.
                if(pendingAction3 != -1)
                {
                    switch(pendingAction3)
                    {
                    case 2:
                        handleKey(40);
                        setLevel(41);
                        break;

                    case 8:
                        handleKey(40);
                        setLevel(18);
                        break;

                    case 1:
                        handleKey(40);
                        setLevel(35);
                        break;

                    case 16:
                        handleKey(40);
                        setLevel(9);
                        break;

                    case 9:
                        handleKey(40);
                        setLevel(10);
                        break;

                    case 21:
                        handleKey(40);
                        setLevel(6);
                        break;

                    case 3:
                        handleKey(40);
                        setLevel(6);
                        break;

                    case 10:
                        handleKey(40);
                        setLevel(33);
                        break;

                    case 15:
                        handleKey(40);
                        setLevel(38);
                        break;

                    case 11:
                    case 17:
                    {
                        handleKey(40);
                        String s;
                        // Cases 11 and 17 open a URL read from an application property, with its
                        // whitespace trimmed. If the property is absent, the call throws before
                        // pendingAction3 is reset, so the same action is tried again on the next
                        // update.
                        if(pendingAction3 == 17)
                            s = GLLib.midlet.getAppProperty("URL-SUPPORT");
                        else
                            s = GLLib.midlet.getAppProperty("URL-POLICY");
                        GLLib.openUrl(s.trim());
                        break;
                    }

                    default:
                        break;
                    }
                    pendingAction3 = -1;
                }
            }
            if(i == 2)
            {
                drawOverlay();
                drawLayer(4, false);
            }
            break;

        case 9:
            handleSettingsState(i);
            break;

        case 10:
            runSubMenu(i);
            break;

        case 11:
            if(i == 0)
            {
                loadLanguageSprite();
                setSlotState(3, true, true);
                resetInputState2();
                // The sheet is loaded only when its slot is empty, so repeated entries reuse it.
                if(sprites[0] == null)
                {
                    loadPack("/7");
                    sprites[0] = loadCell(0, 3);
                    GLLib.endLoading(true);
                }
                // Channel 3 is set to 0 before the slot is rebuilt and to 1 after. Leave sets it
                // to 2.
                setChannelVolume(3, (byte)0);
                resetSlot(3);
                setSpriteVisible(3, true);
                setChannelVolume(3, (byte)1);
                World.speedScale = 256;
                if(gameMode != 0)
                {
                    setTileFlagOn(5, 12, false);
                    setTileFlag18(5, 7, true);
                    setTileFlagOn(5, 13, false);
                    setTileFlag18(5, 6, true);
                    setTileFlagOn(5, 14, false);
                    setTileFlag18(5, 5, true);
                }
            }
            if(i == 1)
            {
                int j1 = currentPlatform();
                if(j1 == 19)
                {
                    handleKey(41);
                    // The pause menu returns to the state that opened it: 31 when fromTutorial is
                    // set, else 17 when fromDialog is set, else 16.
                    setLevel(fromTutorial ? 31 : fromDialog ? 17 : 16);
                }
                if(j1 == 24)
                {
                    setLevel(fromTutorial ? 31 : fromDialog ? 17 : 16);
                    handleKey(40);
                }
                if(pendingAction3 != -1)
                {
                    switch(pendingAction3)
                    {
                    case 2:
                        handleKey(41);
                        setLevel(fromTutorial ? 31 : fromDialog ? 17 : 16);
                        break;

                    case 3:
                        handleKey(40);
                        setLevel(14);
                        break;

                    case 4:
                        handleKey(40);
                        setLevel(15);
                        break;

                    case 17:
                        handleKey(40);
                        setLevel(12);
                        break;

                    case 15:
                        handleKey(40);
                        setLevel(19);
                        break;

                    case 16:
                        handleKey(40);
                        GLLib.openUrl(GLLib.midlet.getAppProperty("URL-SUPPORT").trim());
                        break;
                    }
                    pendingAction3 = -1;
                }
            }
            if(i == 4)
                inputLocked2 = false;
            if(i == 2)
            {
                renderHud();
                drawLayer(3, false);
            }
            if(i == 3)
            {
                setChannelVolume(3, (byte)2);
                setSlotState(3, false, false);
                setSpriteVisible(3, false);
                releaseSprites(false);
            }
            break;

        case 12:
            applyLevelPanel(i);
            break;

        case 14:
            applyOptionsPanel(i);
            break;

        case 15:
            applyHelpPanel(i);
            break;

        case 16:
            if(i == 0)
            {
                fxCounter = 0;
                World.resetGameFlags();
                // Music on entry works as follows. Coming back from 17 or 31 leaves it untouched.
                // Coming from 4 or 29, or with a stored id of 5 to 9, starts sound 2. Any other
                // case restarts savedSoundId.
                if(lastLevel != 17 && lastLevel != 31)
                    if(lastLevel != 4 && lastLevel != 29 && savedSoundId != 5 && savedSoundId != 6 && savedSoundId != 7 && savedSoundId != 8 && savedSoundId != 9)
                        moveDirection(savedSoundId, true);
                    else
                        moveDirection(2, true);
                activeItems = null;
                World.active2 = true;
                bonusTimer = -1;
                // Coming from loading or the title, one frame update runs on entry.
                if(lastLevel == 5 || lastLevel == 4)
                    updateFrame();
                // lateChapter is set for chapters 6 and 7 and is not cleared here.
                if(chapter == 6 || chapter == 7)
                    lateChapter = true;
            }
            if(i == 1)
            {
                // elapsedTime stops while a skippable script runs.
                if(!isAnyScriptRunning() || !scriptSkippable)
                    elapsedTime += frameTime;
                // fadeCountdown counts down only while between 1 and 3. A value of 4 or more is
                // held, and 0 stays at 0.
                if(fadeCountdown < 4 && fadeCountdown > 0)
                    fadeCountdown--;
                int k = currentPlatform();
                // The pause opens from action slot 0 once frameCounter is at least 2, or after an
                // interruption or a resume. Setting inputLocked2 makes the interruption path fire
                // only once, until a show message clears the lock.
                if(frameCounter >= 2 && isSlowAvailable(0) || (interrupted || pauseOnResume) && !inputLocked2)
                {
                    pauseOnResume = false;
                    inputLocked2 = true;
                    setMenuAnimation(22, true, false);
                    // The sound playing now is stored so that entering this state again from the
                    // pause menu can restart it.
                    savedSoundId = currentSoundId;
                    clearAllCounters();
                    setLevel(11);
                    handleKey(40);
                } else
                {
                    if(isSlowAvailable(1))
                    {
                        if(holdTimers[0] == 0) {}
                    } else
                    if(isSlowAvailable(2))
                    {
                        if(holdTimers[1] == 0) {}
                    } else
                    if(canOpenMenu() && isSlowAvailable(4) && slideStep == -1)
                    {
                        // A new slide needs the count in itemCounts[0] to reach the grid value, no
                        // slide in progress, and at least 3 frames since slideEndX. For example,
                        // with slideEndX = 10 the earliest frame is 13.
                        if(itemCounts[0] >= World.cellGrid[0][6] && !progressDone[0] && !World.player.hasFlag(2048) && tickCount == 0 && frameCounter - slideEndX >= 3)
                        {
                            // When coming from the tutorial, the start waits until frameCounter
                            // reaches 2.
                            if(lastLevel != 31 || frameCounter >= 2)
                                startLevel(true, inputMode);
                        } else
                        if(progressDone[0] && bestScore != 3)
                            startLevel(false, tickCount);
                    }
                    updateFrame();
                    if(busy)
                    {
                        z graphics = GLLib.graphics;
                        SpriteSheet font = fontLarge;
                        String s = textLines[sequenceIndex];
                        int l = 400;
                        if(textFlagB[sequenceIndex] >= 4)
                            l = 460;
                        if(busy)
                            l = 500;
                        if(s != null)
                        {
                            short lines[] = font.wrapLines(s, l);
                            int lineCount = lines[0];
                            short lineEnd;
                            if(SpriteConfig.wideLineInfo)
                                lineEnd = lineCount <= counters[0] + 3 ? lines[(lineCount - 1 << 2) + 1] : lines[(counters[0] + 3 - 1 << 2) + 1];
                            else
                                lineEnd = lineCount <= counters[0] + 3 ? lines[(lineCount - 1 << 1) + 1] : lines[(counters[0] + 3 - 1 << 1) + 1];
                            // itemCosts[0] grows by 3 per update until it reaches the value picked
                            // above. Only then does the wait counter below start.
                            if(itemCosts[0] < lineEnd)
                                itemCosts[0] += 3;
                            else
                            {
                                playerLevel++;
                                if(playerLevel > 45)
                                {
                                    if(counters[0] < lineCount - 3)
                                    {
                                        counters[0] = counters[0] + 3;
                                        itemCosts[0] = 0;
                                    } else
                                    if(textStartX < 0 || textStartX >= 0 && World.player.getState() == textStartX)
                                    {
                                        itemCosts[0] = 0;
                                        counters[0] = 0;
                                        sequenceIndex++;
                                    }
                                    if(sequenceIndex >= textLineCount)
                                        busy = false;
                                    playerLevel = 0;
                                }
                                // When the player reaches state textStartX, the box closes at
                                // once, whatever pages remain.
                                if(textStartX >= 0 && World.player.getState() == textStartX)
                                {
                                    itemCosts[0] = 0;
                                    counters[0] = 0;
                                    busy = false;
                                    playerLevel = 0;
                                }
                            }
                        }
                    }
                }
                // Keys 19 and 24 store the sound and open the pause menu. debugFlags[5] skips the
                // level instead, and key 19 during a script builds a menu.
                if(k == 19 || k == 24)
                {
                    savedSoundId = currentSoundId;
                    clearAllCounters();
                    handleKey(40);
                    if(debugFlags[5])
                        World.skipLevel();
                    else
                    if(isAnyScriptRunning() && k == 19)
                        buildMenu(-2, 283, true);
                    else
                        setLevel(11);
                }
                if(interrupted && !inputLocked2)
                {
                    inputLocked2 = true;
                    setLevel(11);
                }
            }
            if(i == 2)
            {
                renderHud();
                if(busy)
                    drawTextLine();
            }
            // Show resumes the sound stored on hide and sets pauseOnResume. The next update then
            // opens the pause menu through the check at the top of the update.
            if(i == 4)
            {
                inputLocked2 = false;
                moveDirection(pausedSoundId, true);
                pauseOnResume = true;
            }
            if(i == 5)
            {
                inputLocked2 = true;
                pausedSoundId = currentSoundId;
                pauseOnResume = false;
            }
            break;

        case 17:
            if(i == 0)
            {
                // dialogSoundId of -1 means no stored sound. It is reset after use so that it
                // plays only once.
                if(lastLevel != 16 && dialogSoundId != -1)
                    moveDirection(dialogSoundId, true);
                dialogSoundId = -1;
                if(lastLevel != 31 && !World.player.hasFlag(64) && (!isAnyScriptRunning() || shortTable[currentIndex] != 609 || chapter != 1))
                    debugOverlay = false;
                // subState is forced to 2 except when returning from 11, which keeps the value it
                // had before the pause.
                if(lastLevel != 11)
                    subState = 2;
                needsRedraw = true;
                fromDialog = false;
                bonusPending = false;
            }
            if(i == 3)
            {
                int next = currentParam;
                dialogDelay = 0;
                needsRedraw = false;
                GLLib.clearKeys();
                // fromDialog is kept only when currentParam is 11, so that the pause menu can send
                // play back here.
                if(currentParam != 11)
                    fromDialog = false;
                if(isSlowAvailable(12) || isFastAvailable(12))
                {
                    bonusPending = false;
                    confirmed = false;
                }
            }
            if(i == 4)
            {
                dialogDelay = 10;
                fromDialog = true;
                setLevel(11);
                handleKey(40);
            }
            if(i == 5)
            {
                dialogDelay = 10;
                dialogSoundId = currentSoundId;
            }
            if(i == 1)
            {
                updateSoundState();
                World.resetGameFlags();
                setMenuAnimation(9, false, true);
                if(World.player != null)
                    World.player.hasFlag(64);
                int delay = dialogDelay;
                if(isSlowAvailable(0))
                {
                    setMenuAnimation(22, true, false);
                    fromDialog = true;
                    clearAllCounters();
                    handleKey(40);
                    dialogSoundId = currentSoundId;
                    setLevel(11);
                } else
                {
                    // Skipping jumps sequenceIndex to the end and leaves straight for 16. The
                    // break ends this message, so the checks below do not run for this update.
                    if(isFastAvailable(14) && scriptSkippable)
                    {
                        sequenceIndex = textLineCount;
                        inputLocked = true;
                        setLevel(16);
                        clearKeys();
                        handleKey(43);
                        break;
                    }
                    if(isSlowAvailable(12))
                    {
                        handleKey(43);
                        // Enter-key input moves the sequence on only while subState is 2.
                        if(subState == 2)
                            advanceSequence();
                    }
                }
                // When the sequence ends, the next state is chosen here. From 16, or from 11, 12,
                // 14, 15 or 19 without player flag 64, play returns to 16. With flag 64, or from
                // 31, bestScore 1 or 5 returns to 16 and clears the flag, and any other bestScore
                // goes to 31. Every other origin stays in this state.
                if(sequenceIndex == textLineCount)
                {
                    if(lastLevel != 16 && (lastLevel != 11 && lastLevel != 14 && lastLevel != 12 && lastLevel != 15 && lastLevel != 19 || World.player.hasFlag(64)))
                    {
                        if(lastLevel == 31 || World.player.hasFlag(64))
                        {
                            if(bestScore != 1 && bestScore != 5)
                            {
                                setLevel(31);
                            } else
                            {
                                setLevel(16);
                                if(World.player != null && World.player.hasFlag(64))
                                    World.player.clearFlagBits(64);
                            }
                        }
                    } else
                    {
                        setLevel(16);
                    }
                }
                if(isSlowAvailable(12))
                    bonusPending = false;
                int k = currentPlatform();
                if(k == 24 || k == 19)
                {
                    clearAllCounters();
                    dialogSoundId = currentSoundId;
                    handleKey(40);
                    fromDialog = true;
                    setLevel(11);
                }
            }
            if(i == 2)
            {
                needsRedraw = true;
                World.applyCameraShake();
                renderHud();
                if(chapter == 1 && textStartY == 45)
                    renderEffect(4, 37, 195, 150, 1);
                if(World.player != null && World.player.hasFlag(64))
                    switch(bestScore)
                    {
                    case 5:
                        if(frameCounter >= 2)
                            renderEffect(4, 53, GLLib.screenWidth == 800 ? hintX[bestScore] - 27 : hintX[bestScore], 200, hintFlags[bestScore]);
                        break;

                    case 7:
                        if(World.player.getState() == 40)
                        {
                            // World positions become screen positions as (pos - camera) *
                            // scalePercent / 100. For example, posX 500, camera 300 and scale 150
                            // give 300.
                            renderEffect(12, 18, (World.player.posX - World.cameraX2) * World.scalePercent / 100, (World.player.posY - World.cameraY) * World.scalePercent / 100, 0);
                            renderEffect(2, 39, (World.player.posX - World.cameraX2) * World.scalePercent / 100, (World.player.posY - World.cameraY) * World.scalePercent / 100, 0);
                        }
                        break;

                    default:
                        break;
                    }
                if(subState == 2)
                {
                    if(sequenceIndex != textLineCount)
                        drawTextLine();
                    break;
                }
                if(subState != 0)
                {
                    int mode = subState;
                }
            }
            break;

        case 18:
            onStateEnter(i);
            break;

        case 19:
            runMainMenu(i);
            break;

        case 20:
            runLevelSelect(i);
            break;

        case 21:
            runLevelMenu(i);
            break;

        case 22:
            runSettingsMenu(i);
            break;

        case 23:
            runPauseMenu(i);
            break;

        case 24:
            runResultMenu(i);
            break;

        case 25:
            handleIntroState(i);
            break;

        case 26:
            runShopMenu(i);
            break;

        case 27:
            if(i == 0)
            {
                setSlotState(20, true, true);
                resetInputState2();
                buttonStates[20] = 0;
                resetSlot(20);
                setSpriteVisible(20, true);
                buttonStates[20] = 1;
                resetAlpha();
            }
            if(i == 3)
            {
                buttonStates[20] = 2;
                setSlotState(20, false, false);
                setSpriteVisible(20, false);
            }
            if(i == 4)
            {
                moveDirection(0, true);
                inputLocked2 = false;
            }
            if(i == 1)
            {
                pulseAlpha();
                if(GLLib.getKeyPressed() == 19)
                {
                    handleKey(40);
                    // Back returns to lastLevel, the state that opened this one.
                    setLevel(lastLevel);
                }
                if(pendingAction3 != -1)
                {
                    switch(pendingAction3)
                    {
                    case 12:
                        handleKey(40);
                        // The pressed key is cleared after quitGame so it does not reach another
                        // handler.
                        quitGame();
                        GLLib.pressedKey = -1;
                        break;

                    case 13:
                        handleKey(43);
                        setLevel(lastLevel);
                        break;

                    default:
                        break;
                    }
                    pendingAction3 = -1;
                }
            }
            if(i == 2)
            {
                drawOverlay();
                drawLayer(20, false);
            }
            break;

        case 28:
            handlePhase(i);
            break;

        case 29:
            handleCutsceneState(i);
            break;

        case 30:
            handleLoadPhase(i);
            break;

        case 31:
            if(i == 0)
            {
                fxCounter = 0;
                World.resetGameFlags();
                // The tutorial is set up afresh only when not coming back from the pause menu or
                // one of its panels (11, 12, 14, 15, 17, 19).
                if(lastLevel != 11 && lastLevel != 17 && lastLevel != 12 && lastLevel != 15 && lastLevel != 14 && lastLevel != 19)
                    initTutorial();
                if(lastLevel != 16 && stepSoundId != -1)
                    moveDirection(stepSoundId, true);
                stepSoundId = -1;
                needsRedraw = true;
                fromTutorial = false;
            }
            if(i == 3)
            {
                needsRedraw = false;
                GLLib.clearKeys();
                // fromTutorial is kept only when currentParam is 11, so that the pause menu can
                // send play back here.
                if(currentParam != 11)
                    fromTutorial = false;
            }
            if(i == 4)
            {
                fromTutorial = true;
                setLevel(11);
                handleKey(40);
            }
            if(i == 5)
            {
                fromTutorial = false;
                stepSoundId = currentSoundId;
            }
            if(i == 1)
            {
                // Both this check and the one below can fire in the same update. Both store the
                // step sound and go to 11.
                if(isKeyPressed(24) || isKeyPressed(19) || interrupted && !fromTutorial)
                {
                    clearAllCounters();
                    stepSoundId = currentSoundId;
                    fromTutorial = true;
                    setLevel(11);
                    handleKey(40);
                }
                if(isSlowAvailable(0))
                {
                    clearAllCounters();
                    stepSoundId = currentSoundId;
                    setMenuAnimation(22, true, false);
                    fromTutorial = true;
                    setLevel(11);
                    handleKey(40);
                }
                // The tutorial still updates on the update that switches to 11.
                updateSoundState();
                hasWorld = true;
                updateTutorial();
                bonusPending = false;
                confirmed = false;
            }
            if(i == 2)
            {
                needsRedraw = true;
                renderHud();
                switch(bestScore)
                {
                case 0:
                    if(frameCounter >= 2)
                        renderEffect(4, 37, hintX[bestScore], hintY[bestScore], hintFlags[bestScore]);
                    break;

                case 1:
                    if(frameCounter >= 2)
                        renderEffect(4, 37, GLLib.screenWidth == 800 ? hintX[bestScore] - 54 : hintX[bestScore], hintY[bestScore], hintFlags[bestScore]);
                    break;

                case 2:
                    if(World.hintsEnabled)
                    {
                        if(stage != 17)
                            World.player.getState();
                        if(World.player.getState() == 70)
                        {
                            if(gameMode == 0)
                                sprites[4].paintFrame(GLLib.graphics, 66, 0, World.player.posX - World.cameraX2, World.player.posY - World.cameraY - 190, 0);
                            else
                            if(gameMode == 2)
                                sprites[4].paintFrame(GLLib.graphics, 85, 0, World.player.posX - World.cameraX2, World.player.posY - World.cameraY - 190, 0);
                            else
                                fontLarge.drawTextAt(GLLib.graphics, localizeString(chapter == 0 ? 2087 : 5160), World.player.posX - World.cameraX2, World.player.posY - World.cameraY - 190, 3);
                        } else
                        if(gameMode == 0)
                            sprites[4].paintFrame(GLLib.graphics, 65, 0, World.player.posX - World.cameraX2, World.player.posY - World.cameraY - 190, 0);
                        else
                        if(gameMode == 2)
                            sprites[4].paintFrame(GLLib.graphics, 86, 0, World.player.posX - World.cameraX2, World.player.posY - World.cameraY - 190, 0);
                        else
                            fontLarge.drawTextAt(GLLib.graphics, localizeString(chapter == 0 ? 2088 : 5161), World.player.posX - World.cameraX2, World.player.posY - World.cameraY - 190, 3);
                    }
                    if(frameCounter >= 2 && World.player.getState() != 70)
                        renderEffect(4, 37, GLLib.screenWidth == 800 ? hintX[bestScore] - 54 : hintX[bestScore], hintY[bestScore], hintFlags[bestScore]);
                    break;

                case 3:
                    if(frameCounter >= 2)
                        renderEffect(4, 37, hintX[bestScore], hintY[bestScore], hintFlags[bestScore]);
                    break;

                case 4:
                    // Visible on 13 of every 75 frames, when frameCounter % 75 is 0 to 12.
                    if(frameCounter >= 2 && inputMode == 0 && frameCounter % 75 <= 12)
                        renderEffect(24, 16, hintX[bestScore], hintY[bestScore], hintFlags[bestScore]);
                    break;

                case 5:
                    if(frameCounter >= 2)
                        renderEffect(4, 53, GLLib.screenWidth == 800 ? hintX[bestScore] - 27 : hintX[bestScore], 150, hintFlags[bestScore]);
                    break;

                case 6:
                    if(chargeAmount > 0 && bestTime == 0)
                    {
                        int anim = 6;
                        // A charge above 12 switches to animation 29 and to the second label
                        // below.
                        if(chargeAmount > 12)
                            anim = 29;
                        // The frame index wraps with frameCounter, so the animation loops.
                        // flipTransform is passed when the player faces the other way.
                        sprites[12].paintFrame(GLLib.graphics, anim, frameCounter % sprites[12].getFrameCount(anim), World.player.posX - World.cameraX2, World.player.posY - World.cameraY, !World.player.isFlipped() ? 0 : flipTransform);
                        if(chargeAmount > 12)
                        {
                            if(gameMode == 0)
                                sprites[4].paintFrame(GLLib.graphics, 66, 0, World.player.posX - World.cameraX2 - 15, World.player.posY - World.cameraY - 150, 0);
                            else
                            if(gameMode == 2)
                                sprites[4].paintFrame(GLLib.graphics, 85, 0, World.player.posX - World.cameraX2 - 15, World.player.posY - World.cameraY - 150, 0);
                            else
                                fontLarge.drawTextAt(GLLib.graphics, localizeString(chapter == 0 ? 2087 : 3123), World.player.posX - World.cameraX2 - 25, World.player.posY - World.cameraY - 150, 3);
                        } else
                        if(gameMode == 0)
                            sprites[4].paintFrame(GLLib.graphics, 65, 0, World.player.posX - World.cameraX2 - 15, World.player.posY - World.cameraY - 150, 0);
                        else
                        if(gameMode == 2)
                            sprites[4].paintFrame(GLLib.graphics, 86, 0, World.player.posX - World.cameraX2 - 15, World.player.posY - World.cameraY - 150, 0);
                        else
                            fontLarge.drawTextAt(GLLib.graphics, localizeString(chapter == 0 ? 2088 : 3124), World.player.posX - World.cameraX2 - 25, World.player.posY - World.cameraY - 150, 3);
                    }
                    if(frameCounter >= 2)
                        renderEffect(4, 37, GLLib.screenWidth == 800 ? hintX[bestScore] - 54 : hintX[bestScore], hintY[bestScore], hintFlags[bestScore]);
                    break;

                case 7:
                    if(World.player.getState() == 40)
                    {
                        renderEffect(12, 18, (World.player.posX - World.cameraX2) * World.scalePercent / 100, (World.player.posY - World.cameraY) * World.scalePercent / 100, 0);
                        renderEffect(2, 39, (World.player.posX - World.cameraX2) * World.scalePercent / 100, (World.player.posY - World.cameraY) * World.scalePercent / 100, 0);
                    } else
                    if(World.player.getState() == 41)
                    {
                        int time = bestTime;
                    } else
                    {
                        World.player.getState();
                    }
                    if(frameCounter >= 2)
                        renderEffect(4, 37, buttons[23].x, buttons[23].y - 120, 6);
                    break;

                case 8:
                    if(frameCounter >= 2)
                        renderEffect(4, 37, GLLib.screenWidth == 800 ? hintX[bestScore] - 54 : hintX[bestScore], hintY[bestScore], hintFlags[bestScore]);
                    break;

                case 9:
                    if(chargeAmount > 0 && World.player.getState() != 88)
                    {
                        sprites[4].paintFrame(GLLib.graphics, 62, 0, World.player.posX - World.cameraX2 - 60, World.player.posY - World.cameraY - 160, 0);
                        // The clip width grows with the charge: 100 gives 115 pixels, and 50 gives
                        // 57. The full-screen clip is restored afterwards.
                        setClip(World.player.posX - World.cameraX2 - 52, World.player.posY - World.cameraY - 160, chargeAmount * 115 / 100, 10);
                        sprites[4].paintFrame(GLLib.graphics, 63, 0, World.player.posX - World.cameraX2 - 60, World.player.posY - World.cameraY - 160, 0);
                        setClip(0, 0, GLLib.screenWidth, GLLib.screenHeight);
                    }
                    if(frameCounter >= 2)
                        renderEffect(4, 37, World.player.posX - World.cameraX2, World.player.posY - 250 - World.cameraY, 4);
                    break;

                default:
                    break;
                }
            }
            break;

        case 33:
            applyPanelState(i);
            break;

        case 34:
            if(i == 0)
            {
                selectSlot(0);
                debugOverlay = true;
                setSlotState(10, true, true);
                resetInputState2();
                buttonStates[10] = 0;
                resetSlot(10);
                setSpriteVisible(10, true);
                buttonStates[10] = 1;
                if(gameMode != 0)
                {
                    setTileFlagOn(12, 13, false);
                    setTileFlag18(12, 16, true);
                    setTileFlagOn(12, 14, false);
                    setTileFlag18(12, 17, true);
                    setTileFlagOn(12, 15, false);
                    setTileFlag18(12, 18, true);
                }
            }
            if(i == 1)
            {
                if(currentPlatform() == 19)
                {
                    setLevel(39);
                    handleKey(40);
                }
                if(pendingAction3 != -1)
                {
                    switch(pendingAction3)
                    {
                    case 4:
                        handleKey(40);
                        // Reloads through stage 4 with the short list. currentScreen 6 is set for
                        // what follows.
                        activeItems = menuLoadList;
                        currentScreen = 6;
                        setLevel(4);
                        break;

                    case 5:
                        handleKey(43);
                        setLevel(39);
                        break;

                    case 6:
                        handleKey(40);
                        setLevel(25);
                        break;

                    case 7:
                        handleKey(40);
                        setLevel(39);
                        break;

                    default:
                        break;
                    }
                    pendingAction3 = -1;
                }
            }
            if(i == 2)
            {
                renderHud();
                drawLayer(10, false);
            }
            if(i == 3)
            {
                buttonStates[10] = 2;
                setSlotState(10, false, false);
                setSpriteVisible(10, false);
                bonusPending = false;
                confirmed = false;
            }
            if(i == 4)
                inputLocked2 = false;
            if(i == 5)
                inputLocked2 = true;
            break;

        case 35:
            handleOptionsState(i);
            break;

        case 36:
            handleCreditsState(i);
            break;

        case 37:
            handleInfoPageState(i);
            break;

        case 38:
            runPhase2(i);
            break;

        case 39:
            if(i == 0)
            {
                debugOverlay = true;
                setSlotState(9, true, true);
                resetInputState2();
                if(sprites[0] == null)
                {
                    loadPack("/7");
                    sprites[0] = loadCell(0, 3);
                    GLLib.endLoading(true);
                }
                buttonStates[9] = 0;
                resetSlot(9);
                setSpriteVisible(9, true);
                // Entering this state resets the player's mode and attribute 1.
                World.player.setMode(0);
                World.player.attributes[1] = 0;
                buttonStates[9] = 1;
                if(gameMode != 0)
                {
                    setTileFlagOn(11, 11, false);
                    setTileFlag18(11, 15, true);
                    setTileFlagOn(11, 12, false);
                    setTileFlag18(11, 16, true);
                    setTileFlagOn(11, 13, false);
                    setTileFlag18(11, 17, true);
                }
            }
            if(i == 1)
            {
                if(currentPlatform() == 19)
                {
                    buildMenu(-1, 283, false);
                    handleKey(40);
                }
                if(pendingAction3 != -1)
                {
                    switch(pendingAction3)
                    {
                    case 4:
                        handleKey(40);
                        setLevel(25);
                        break;

                    case 6:
                        handleKey(40);
                        setLevel(34);
                        break;

                    case 18:
                        activeItems = menuLoadList;
                        currentScreen = 41;
                        setLevel(4);
                        handleKey(40);
                        break;

                    case 19:
                        // bonusLevel is raised before applyBonus runs.
                        bonusLevel++;
                        handleKey(41);
                        applyBonus();
                        break;

                    default:
                        break;
                    }
                    pendingAction3 = -1;
                }
            }
            if(i == 2)
            {
                renderHud();
                drawLayer(9, false);
            }
            if(i == 3)
            {
                // The sprites are released before the slot is torn down.
                releaseSprites(true);
                buttonStates[9] = 2;
                setSlotState(9, false, false);
                setSpriteVisible(9, false);
                bonusPending = false;
                confirmed = false;
            }
            if(i == 4)
                inputLocked2 = false;
            if(i == 5)
                inputLocked2 = true;
            break;

        case 40:
            runPhase3(i);
            break;

        case 41:
            handleStateEvent(i);
            break;

        case 42:
            handleMenuEvent(i);
            break;

        case 43:
            updateSplash(i);
            break;

        case 74:
            applyDialogState(i);
            break;

        default:
            (new StringBuffer("State [")).append(stage).append("] is undefined. Message sent was: ").append(i).toString();
            break;
        }
    }
    catch (Exception ex) {}
    }
}
