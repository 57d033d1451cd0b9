package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib
    implements SizeConstants, ScreenConstants, MenuConstants
{

    public static int stage;
    private static short layoutData[];
    static int menuCursor;
    static int selectedSlot;
    private static short textIndices[];
    static int scrollOffset;
    private static int activeItems[];
    static int frameCounter;
    static boolean needsRefresh;
    private static short currentTextChars[];
    private static int currentScreen;
    private static int stateIndex;
    private static int screenState;
    private static int overlayX;
    private static int fadeX;
    private static int fadeWidth;
    private static StringBuffer creditsText;
    private static int gameMode;
    private static boolean inputLocked2;
    private static boolean firstRun;
    static Sprite sprites[];
    private static int touchStartY;
    private static int dragStartY2;
    private static int dragging3;
    public static String statusText;
    private static int pendingAction3;
    private static String label;
    public static int selectedIndex;
    private static int dayOffsets[] = {
        49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 
        6, 51, 140, 0, 52, 53, 0, 47, 48, 58
    };
    private static int defaultItems[];
    private static String stringTable[];
    private static String statLabels[][];
    static int loadStep;
    private static int alphaLevel;
    private static boolean alphaRising;
    private static int overlayY;
    private static int timeLimit;
    public static int bestScore;
    public static int bestTime;
    public static int bonusX;
    public static int activeMenu;
    public static boolean active;
    private static int bonusCounter;
    private static boolean actionDone;
    public static int currentLevel;
    static int valueTable[];
    private static long startTime;
    static int coins;
    private static int menuIndex;
    private static int armorTier;
    private static int scrollSpeed;
    private static int viewHeight;
    static int cameraX;
    static int cameraY;
    static int backX;
    static int backY;
    static boolean confirmed;
    static boolean bonusPending;
    static int toggleMask;
    public static int itemCounts[];
    public static int tickCount;
    public static int inputMode;
    public static int progressLevel;
    public static Sprite fontLarge;
    static int cameraX2;
    static int lastLevel;
    private static short cellFlags2[][];
    private static int buttonStates[];
    private static int itemValues[];
    private static int itemTimes[];
    private static int itemIcons[];
    private static int maxIndex;
    private static boolean itemEnabled[];

    /**
     * Each handler takes a phase number. 0 sets up the menu, 1 processes input, 2 draws, 3 tears
     * down and 4 unlocks input. The options and shop handlers also use 5 to lock input.
     * buttonStates goes from 0 to 1 during setup and to 2 on teardown.
     */
    private static void handleIntroState(int i)
    {
        if(i == 0)
        {
            setMenuActive(mapFrameId(gameMode, 18), true, true);
            clearMenuInput();
            // Both cells are loaded together from one pack open if either slot is empty.
            if(sprites[46] == null || sprites[14] == null)
            {
                openPack("/7");
                sprites[14] = loadCell(14, 1);
                sprites[46] = loadCell(46, 1);
                GLLib.closePack(true);
            }
            // The layout id depends on gameMode: 34 for 17, 20 otherwise. gameMode 0 skips the
            // tile-flag setup.
            int i1 = mapFrameId(gameMode, 18);
            buttonStates[i1] = 0;
            resetSlot(mapFrameId(gameMode, 18));
            setSpriteVisible(mapFrameId(gameMode, 18), true);
            // The armor tier chosen earlier is kept only when returning from level 28 or 30. Any
            // other entry resets it to 0.
            if(lastLevel != 28 && lastLevel != 30)
                armorTier = 0;
            drawOptionsMenu(menuIndex = remapFrame(gameMode, 20));
            int i2 = mapFrameId(gameMode, 18);
            buttonStates[i2] = 1;
            if(gameMode == 17)
            {
                setTileFlagOn(34, 8, false);
                setTileFlag18(34, 83, true);
                setTileFlagOn(34, 9, false);
                setTileFlag18(34, 84, true);
                setTileFlagOn(34, 10, false);
                setTileFlag18(34, 85, true);
            } else
            if(gameMode != 0)
            {
                setTileFlagOn(20, 8, false);
                setTileFlag18(20, 83, true);
                setTileFlagOn(20, 9, false);
                setTileFlag18(20, 84, true);
                setTileFlagOn(20, 10, false);
                setTileFlag18(20, 85, true);
            }
        }
        if(i == 3)
        {
            int i1 = mapFrameId(gameMode, 18);
            buttonStates[i1] = 2;
            setMenuActive(mapFrameId(gameMode, 18), false, false);
            setSpriteVisible(mapFrameId(gameMode, 18), false);
        }
        if(i == 4)
        {
            moveDirection(0, true);
            inputLocked2 = false;
        }
        if(i == 1)
        {
            setLabel(menuIndex, 12, formatNumber(coins));
            // The key-19 check runs before the pending action. A tap arriving in the same frame is
            // still handled after it.
            if(GLLib.getPressedKey() == 19)
            {
                setLevel(39);
                handleKey(40);
            }
            if(pendingAction3 != -1)
            {
                // Buttons 14-17 map to tiers 1, 0, 2 and 3, not in button order.
                switch(pendingAction3)
                {
                case 2:
                    handleKey(40);
                    setLevel(39);
                    break;

                case 3:
                    handleKey(40);
                    setLevel(34);
                    break;

                case 14:
                    handleKey(40);
                    armorTier = 1;
                    drawOptionsMenu(menuIndex);
                    break;

                case 15:
                    handleKey(40);
                    armorTier = 0;
                    drawOptionsMenu(menuIndex);
                    break;

                case 16:
                    handleKey(40);
                    armorTier = 2;
                    drawOptionsMenu(menuIndex);
                    break;

                case 17:
                    handleKey(40);
                    armorTier = 3;
                    drawOptionsMenu(menuIndex);
                    break;

                case 19:
                    buyWeapon(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 21:
                    buyWeapon(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 23:
                    buyWeapon(2);
                    drawOptionsMenu(menuIndex);
                    break;

                case 25:
                    buyWeapon(3);
                    drawOptionsMenu(menuIndex);
                    break;

                case 38:
                    buyPotion(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 40:
                    buyPotion(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 42:
                    buySpell(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 44:
                    buySpell(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 46:
                    buyShield(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 48:
                    buyShield(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 65:
                    handleKey(40);
                    toggleFlag(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 67:
                    handleKey(40);
                    toggleFlag(2);
                    drawOptionsMenu(menuIndex);
                    break;

                case 69:
                    handleKey(40);
                    toggleFlag(4);
                    drawOptionsMenu(menuIndex);
                    break;

                case 80:
                    handleKey(40);
                    showPopup(mapFrameId(gameMode, 18), 312, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 81:
                    handleKey(40);
                    showPopup(mapFrameId(gameMode, 18), 313, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 82:
                    handleKey(40);
                    showPopup(mapFrameId(gameMode, 18), 314, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 86:
                    buyArmor(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 88:
                    buyArmor(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 90:
                    buyArmor(2);
                    drawOptionsMenu(menuIndex);
                    break;

                case 92:
                    buyArmor(3);
                    drawOptionsMenu(menuIndex);
                    break;

                default:
                    break;
                }
                // The action is cleared after every switch, including unmatched ids, so each tap
                // is handled at most once.
                pendingAction3 = -1;
            }
        }
        if(i == 2)
        {
            drawOptionMenu(armorTier);
            drawLayer(mapFrameId(gameMode, 18), false);
        }
    }

    /**
     * This is true only while screenState is 4. It gates drag scrolling in the credits.
     */
    private static boolean isSessionActive()
    {
        return screenState == 4;
    }

    // Flicker-like alpha animation used for the menu overlay.
    private static void pulseAlpha()
    {
        // While rising above 110 the level climbs in big steps of 70-80. Below 110 it usually
        // creeps up by 3-5 and sometimes jumps by 90-110. Falling works the same way: big 70-80
        // drops above 110 and 3-4 drops below it.
        if(alphaRising)
        {
            if(alphaLevel >= 110)
                alphaLevel += GLLib.randomRange(70, 80);
            else
            if(GLLib.randomRange(1, 22) % 6 == 0)
                alphaLevel += GLLib.randomRange(90, 110);
            else
                alphaLevel += GLLib.randomRange(3, 5);
        } else
        if(alphaLevel >= 110)
            alphaLevel -= GLLib.randomRange(70, 80);
        else
            alphaLevel -= GLLib.randomRange(3, 4);
        // The level is clamped to 0..255 and its direction flips at each end. For example, 250
        // plus a rise of 72 becomes 255 and the level starts falling.
        if(alphaLevel >= 255)
        {
            alphaRising = false;
            alphaLevel = 255;
        } else
        if(alphaLevel <= 0)
        {
            alphaRising = true;
            alphaLevel = 0;
        }
    }

    private static void handleOptionsState(int i)
    {
        if(i == 0)
        {
            setMenuActive(mapFrameId(gameMode, 21), true, true);
            clearMenuInput();
            int j = mapFrameId(gameMode, 21);
            buttonStates[j] = 0;
            resetSlot(mapFrameId(gameMode, 21));
            setSpriteVisible(mapFrameId(gameMode, 21), true);
            stage = 8;
            maxIndex = 8;
            restoreToggles();
            updateSlotView();
            int l = mapFrameId(gameMode, 21);
            buttonStates[l] = 1;
            resetAlpha();
        }
        if(i == 1)
        {
            pulseAlpha();
            int l1 = 23;
            // The layout is 37 for gameMode 17 and 23 otherwise.
            if(gameMode == 17)
                l1 = 37;
            // The left and right arrows are turned off at the ends of the 8..10 range.
            setTileFlagBit(l1, 16, maxIndex != 8);
            setTileFlagBit(l1, 17, maxIndex != 10);
            markFlag(l1, 20);
            resetTimer(l1, 20);
            setLabel(l1, 24, getStatText(4));
            setLabel(l1, 25, getStatText(0));
            setLabel(l1, 26, getStatText(1));
            if(GLLib.getPressedKey() == 19)
            {
                setLevel(27);
                handleKey(40);
            }
            if(gameMode == 17)
            {
                setTileFlagOn(l1, 20, false);
                setTileFlag18(l1, 35, itemEnabled[maxIndex]);
                setTileFlag18(l1, 28, itemEnabled[maxIndex]);
                setTileFlagOn(l1, 21, false);
                setTileFlag18(l1, 32, true);
                setTileFlagOn(l1, 22, false);
                setTileFlag18(l1, 33, true);
                setTileFlagOn(l1, 23, false);
                setTileFlag18(l1, 34, true);
            } else
            if(gameMode != 0)
            {
                setTileFlagOn(l1, 20, false);
                setTileFlag18(l1, 35, itemEnabled[maxIndex]);
                setTileFlag18(l1, 28, itemEnabled[maxIndex]);
                setTileFlagOn(l1, 21, false);
                setTileFlag18(l1, 32, true);
                setTileFlagOn(l1, 22, false);
                setTileFlag18(l1, 33, true);
                setTileFlagOn(l1, 23, false);
                setTileFlag18(l1, 34, true);
            }
            if(pendingAction3 != -1)
            {
                switch(pendingAction3)
                {
                case 9:
                    handleKey(40);
                    setLevel(6);
                    break;

                case 11:
                    handleKey(40);
                    setLevel(41);
                    break;

                case 16:
                    handleKey(40);
                    // maxIndex stays within 8..10, and stage always mirrors it after a step.
                    if(maxIndex > 8)
                        maxIndex--;
                    stage = maxIndex;
                    updateSlotView();
                    break;

                case 17:
                    handleKey(40);
                    if(maxIndex < 10)
                        maxIndex++;
                    stage = maxIndex;
                    updateSlotView();
                    break;

                case 19:
                    handleKey(41);
                    stage = maxIndex;
                    currentScreen = 16;
                    // activeItems now refers to the dayOffsets array itself, not a copy.
                    activeItems = dayOffsets;
                    setLevel(4);
                    break;

                case 27:
                    handleKey(40);
                    setLevel(18);
                    break;

                default:
                    break;
                }
                pendingAction3 = -1;
            }
        }
        if(i == 2)
        {
            drawHud();
            drawLayer(mapFrameId(gameMode, 21), false);
        }
        if(i == 3)
        {
            int i1 = mapFrameId(gameMode, 21);
            buttonStates[i1] = 2;
            setMenuActive(mapFrameId(gameMode, 21), false, false);
            setSpriteVisible(mapFrameId(gameMode, 21), false);
            bonusPending = false;
            confirmed = false;
        }
        if(i == 4)
        {
            moveDirection(0, true);
            inputLocked2 = false;
        }
        if(i == 5)
            inputLocked2 = true;
    }

    /**
     * The alpha starts fully opaque and falling.
     */
    private static void resetAlpha()
    {
        alphaLevel = 255;
        alphaRising = false;
    }

    private static void handleShopState(int i)
    {
        if(i == 0)
        {
            setMenuActive(mapFrameId(gameMode, 22), true, true);
            clearMenuInput();
            if(sprites[0] == null)
            {
                openPack("/7");
                sprites[0] = loadCell(0, 3);
                GLLib.closePack(true);
            }
            int j = mapFrameId(gameMode, 22);
            buttonStates[j] = 0;
            resetSlot(mapFrameId(gameMode, 22));
            setSpriteVisible(mapFrameId(gameMode, 22), true);
            saveProgress3();
            int l = mapFrameId(gameMode, 22);
            buttonStates[l] = 1;
            if(gameMode == 17)
            {
                setTileFlagOn(36, 9, false);
                setTileFlag18(36, 24, true);
                setTileFlagOn(36, 10, false);
                setTileFlag18(36, 25, true);
                setTileFlagOn(36, 11, false);
                setTileFlag18(36, 26, true);
                setTileFlagOn(36, 13, false);
                setTileFlag18(36, 27, true);
                setLabel(36, 27, localizeString(progressLevel >= 39 && Entity.player.getHealth() != 0 ? 271 : 302));
            } else
            if(gameMode != 0)
            {
                setTileFlagOn(24, 9, false);
                setTileFlag18(24, 24, true);
                setTileFlagOn(24, 10, false);
                setTileFlag18(24, 25, true);
                setTileFlagOn(24, 11, false);
                setTileFlag18(24, 26, true);
                setTileFlagOn(24, 13, false);
                setTileFlag18(24, 27, true);
                setLabel(24, 27, localizeString(progressLevel >= 39 && Entity.player.getHealth() != 0 ? 271 : 302));
            } else
            {
                setTileValue(24, 13, 6, progressLevel >= 39 && Entity.player.getHealth() != 0 ? 108 : 109);
            }
        }
        if(i == 1)
        {
            // itemTimes holds seconds and is shown as mm:ss with zero padding. For example, 125
            // gives "02:05". Values of 6000 or more produce three-digit minutes. The arrays are
            // indexed by stage, which the options screen keeps in 8..10.
            int i1 = itemTimes[stage] / 60;
            int k1 = itemTimes[stage] % 60;
            int l1;
            // The layout is 36 for gameMode 17 and 24 otherwise.
            if(gameMode == 17)
                l1 = 36;
            else
                l1 = 24;
            setLabel(l1, 20, formatNumber(itemIcons[stage]));
            setLabel(l1, 21, (new StringBuffer()).append(itemValues[stage]).toString());
            setLabel(l1, 22, (new StringBuffer()).append(i1 >= 10 ? "" : "0").append(i1).append(":").append(k1 >= 10 ? "" : "0").append(k1).toString());
            if(pendingAction3 != -1)
            {
                switch(pendingAction3)
                {
                case 2:
                    handleKey(40);
                    setLevel(20);
                    break;

                case 3:
                    handleKey(40);
                    setLevel(26);
                    break;

                case 4:
                    handleKey(40);
                    setLevel(22);
                    break;

                default:
                    break;
                }
                pendingAction3 = -1;
            }
            if(currentPlatform() == 19)
            {
                showPopup(-1, 283, false);
                handleKey(40);
            }
        }
        if(i == 2)
        {
            renderHud();
            drawHud();
            drawLayer(mapFrameId(gameMode, 22), false);
        }
        if(i == 3)
        {
            int j1 = mapFrameId(gameMode, 22);
            buttonStates[j1] = 2;
            setMenuActive(mapFrameId(gameMode, 22), false, false);
            setSpriteVisible(mapFrameId(gameMode, 22), false);
            // The reward bit (1, 2 or 4 for stages 8, 9 and 10) is granted on exit only when
            // progressLevel is at least 39 and the player has health. This is the same condition
            // that picks the entry label, 271 or 302.
            if(progressLevel >= 39 && Entity.player.getHealth() != 0)
                switch(stage)
                {
                case 8:
                    addFlagB(1);
                    saveFlagsB();
                    break;

                case 9:
                    addFlagB(2);
                    saveFlagsB();
                    break;

                case 10:
                    addFlagB(4);
                    saveFlagsB();
                    break;

                default:
                    break;
                }
            bonusPending = false;
            confirmed = false;
        }
        if(i == 4)
        {
            moveDirection(0, true);
            inputLocked2 = false;
        }
        if(i == 5)
            inputLocked2 = true;
    }

    private static void drawOverlay()
    {
        // No background is drawn for levels 25, 20, 19, 36 and 40.
        if(cameraX2 != 25 && cameraX2 != 20 && cameraX2 != 19 && cameraX2 != 36 && cameraX2 != 40)
        {
            if(sprites[1] == null)
            {
                openPack("/7");
                sprites[1] = loadCell(1, 1);
                GLLib.closePack(true);
            }
            // This uses the same -27 px shift on 800-wide screens as drawHud.
            sprites[1].drawFrame(graphics, 0, GLLib.screenWidth != 800 ? 0.0F : -27F, 0.0F, 0);
            // The language logo appears on level 4 only when currentScreen is neither -1 nor 16,
            // or when the previous level was 2.
            if(cameraX2 == 4 && (currentScreen != -1 && currentScreen != 16 || lastLevel == 2))
                sprites[51].drawFrame(graphics, 0, logoOffsetX, 0.0F, 0);
            if(cameraX2 == 6)
            {
                if(sprites[63] == null)
                {
                    openPack("/7");
                    sprites[63] = loadCell(63, 1);
                    GLLib.closePack(true);
                }
                beginBlend(12, true);
                // The flicker layer uses the alpha driven by pulseAlpha.
                GLLib.setBlendAlpha(12, 1, alphaLevel);
                sprites[63].drawFrame(graphics, 0, GLLib.screenWidth != 800 ? 0.0F : -27F, 0.0F, 0);
                GLLib.endBlend(12, true);
            }
        }
    }

    private static void handleCreditsState(int i)
    {
        if(i == 0)
        {
            setMenuActive(23, true, true);
            clearMenuInput();
            creditsText = new StringBuffer();
            buttonStates[23] = 0;
            resetSlot(23);
            setSpriteVisible(23, true);
            int j = 110;
            creditsText.append(formatString(localizeString(j), GLLib.midlet.getAppProperty("MIDlet-Version")));
            // The text starts at the bottom of the 200-px clip window and scrolls upward from
            // there.
            stateIndex = GLLib.screenHeight - 200;
            buttonStates[23] = 1;
            resetAlpha();
            if(gameMode != 0)
            {
                setTileFlagOn(25, 9, false);
                setTileFlag18(25, 16, true);
                setTileFlagOn(25, 10, false);
                setTileFlag18(25, 17, true);
                setTileFlagOn(25, 11, false);
                setTileFlag18(25, 18, true);
            }
        }
        if(i == 3)
        {
            // The text is dropped on exit. Phase 2 reads it, so drawing is valid only between
            // phases 0 and 3.
            creditsText = null;
            buttonStates[23] = 2;
            setMenuActive(23, false, false);
            setSpriteVisible(23, false);
        }
        if(i == 4)
        {
            moveDirection(0, true);
            inputLocked2 = false;
        }
        if(i == 1)
        {
            pulseAlpha();
            int i1;
            if(gameMode == 8)
                i1 = -1900;
            else
                i1 = -1700;
            // Scroll the credits and wrap around at either end.
            if(!isMenuStateTwo())
            {
                stateIndex -= scrollSpeed;
                // The credits offset runs down from screenHeight - 200 by scrollSpeed per frame.
                // Once it passes the lower bound it jumps back to the start. On a 480-high screen
                // the start is 280 and the bound is 280 - 9200 - 1700 = -10620, or -10820 when
                // gameMode is 8.
                if(stateIndex < (GLLib.screenHeight - 200 - 9200) + i1)
                    stateIndex = GLLib.screenHeight - 200;
                // If scrolling back pushes the offset above its start, it jumps to i1 +
                // (screenHeight - 200 - 9100). That is 100 px above the lower bound, so the next
                // step does not wrap it again straight away.
                if(stateIndex > GLLib.screenHeight - 200)
                    stateIndex = i1 + (GLLib.screenHeight - 200 - 9100);
            }
            if(currentPlatform() == 19)
            {
                setLevel(33);
                handleKey(40);
            }
            // Drag scrolling runs after the wrap checks. The offset can therefore sit outside its
            // bounds for one frame until the next update clamps it. An upward drag adds another
            // -20, and a downward drag adds 20 - scrollSpeed.
            if(isSessionActive() && dragging3 != 0)
            {
                if(dragStartY2 - touchStartY < 0)
                    stateIndex -= 20;
                if(dragStartY2 - touchStartY > 0)
                    stateIndex += 20 - scrollSpeed;
            }
            if(pendingAction3 != -1)
            {
                switch(pendingAction3)
                {
                case 13:
                    handleKey(40);
                    setLevel(18);
                    break;

                case 15:
                    handleKey(40);
                    setLevel(33);
                    break;

                case 4:
                    handleKey(40);
                    setLevel(6);
                    break;

                case 3:
                    handleKey(40);
                    setLevel(41);
                    break;

                case 2:
                    handleKey(40);
                    setLevel(35);
                    break;

                default:
                    break;
                }
                pendingAction3 = -1;
            }
        }
        if(i == 2)
        {
            setTileValue(25, 12, 10, 1);
            // Bit 0x10 of this cell flag is set again on every draw.
            short aword0[] = cellFlags2[25];
            aword0[12] = (short)(aword0[12] | 0x10);
            drawHud();
            drawLayer(23, false);
            GLLib.setClip(0, viewHeight, GLLib.screenWidth, 200);
            fontLarge.setColor(4);
            // The text is rewrapped to 344 px every frame, and the result is kept in
            // currentTextChars.
            currentTextChars = fontLarge.wrapLines(creditsText.toString(), 344);
            fontLarge.drawTextWrap(graphics, creditsText.toString(), currentTextChars, GLLib.screenWidth >> 1, stateIndex, 999, 17);
            GLLib.setClip(0, 0, GLLib.screenWidth, GLLib.screenHeight);
        }
    }

    private static void loadLanguageSprite()
    {
        if(sprites[51] == null)
        {
            loadProgress();
            // A gameMode of -1 after loadProgress means no language has been stored yet, so the
            // device language is used instead.
            if(gameMode == -1)
            {
                GLLib gllib = GLLib.instance;
                int i = GLLib.getDeviceLanguage();
                (new StringBuffer()).append("curDeviceLang :").append(i).append(",saved device;").append(i).append(",game lan:").append(gameMode).toString();
                gameMode = i;
            }
            int j;
            // gameMode is the language index set by selectLanguage. Languages 5 and 6 share cell
            // 55, and anything not listed here falls back to cell 51.
            if(gameMode != 0)
            {
                if(gameMode == 17)
                    j = 59;
                else
                if(gameMode == 5 || gameMode == 6)
                    j = 55;
                else
                if(gameMode == 2)
                    j = 60;
                else
                if(gameMode == 1)
                    j = 61;
                else
                if(gameMode == 3)
                    j = 62;
                else
                if(gameMode == 10)
                    j = 53;
                else
                if(gameMode == 4)
                    j = 57;
                else
                if(gameMode == 15)
                    j = 58;
                else
                if(gameMode == 11)
                    j = 56;
                else
                if(gameMode == 16)
                    j = 54;
                else
                    j = 51;
            } else
            {
                j = 51;
            }
            openPack("/7");
            // Whichever cell is chosen, it is always stored in slot 51. drawOverlay draws the logo
            // from that slot.
            sprites[51] = loadCell(j, 1);
            GLLib.closePack(true);
        }
    }

    private static void handleSettingsState(int i)
    {
        if(i == 0)
        {
            // The language logo is released on entry so that loadLanguageSprite, which only loads
            // into an empty slot, picks up the cell for a newly chosen language.
            if(sprites[51] != null)
            {
                sprites[51].release();
                sprites[51] = null;
            }
            setMenuActive(24, true, true);
            clearMenuInput();
            buttonStates[24] = 0;
            resetSlot(24);
            setSpriteVisible(24, true);
            buttonStates[24] = 1;
            resetAlpha();
            if(gameMode != 0)
            {
                setTileFlagOn(26, 8, false);
                setTileFlag18(26, 29, true);
                setTileFlagOn(26, 9, false);
                setTileFlag18(26, 30, true);
                setTileFlagOn(26, 10, false);
                setTileFlag18(26, 31, true);
            }
        }
        if(i == 3)
        {
            buttonStates[24] = 2;
            setMenuActive(24, false, false);
            setSpriteVisible(24, false);
        }
        if(i == 1)
        {
            pulseAlpha();
            if(GLLib.getPressedKey() == 19)
            {
                handleKey(40);
                setLevel(8);
            }
            if(pendingAction3 != -1)
            {
                // The button ids do not follow language order. For example, 15 maps to language 2
                // and 16 maps to language 1.
                switch(pendingAction3)
                {
                case 14:
                    selectLanguage(0);
                    break;

                case 16:
                    selectLanguage(1);
                    break;

                case 15:
                    selectLanguage(2);
                    break;

                case 17:
                    selectLanguage(3);
                    break;

                case 18:
                    selectLanguage(4);
                    break;

                case 19:
                    selectLanguage(5);
                    break;

                case 20:
                    selectLanguage(10);
                    break;

                case 21:
                    selectLanguage(11);
                    break;

                case 22:
                    selectLanguage(16);
                    break;

                case 23:
                    selectLanguage(15);
                    break;

                case 25:
                    selectLanguage(17);
                    break;

                case 2:
                    handleKey(40);
                    moveDirection(0, true);
                    setLevel(41);
                    break;

                case 3:
                    handleKey(40);
                    setLevel(6);
                    break;

                case 1:
                    handleKey(40);
                    moveDirection(0, true);
                    setLevel(35);
                    break;

                case 13:
                    handleKey(40);
                    moveDirection(0, true);
                    setLevel(18);
                    break;

                case 28:
                    handleKey(40);
                    setLevel(8);
                    break;

                default:
                    break;
                }
                pendingAction3 = -1;
            }
        }
        if(i == 4)
        {
            moveDirection(0, true);
            inputLocked2 = false;
        }
        if(i == 2)
        {
            drawHud();
            drawLayer(24, false);
        }
    }

    private static void drawHud()
    {
        // On an 800-wide screen everything is shifted 27 px left. The fade band then starts at -27
        // and is 800 + 27 = 827 wide, so it still reaches the right edge.
        overlayX = GLLib.screenWidth != 800 ? 0 : -27;
        fadeX = overlayX + 0;
        fadeWidth = GLLib.screenWidth - overlayX;
        drawOverlay();
        fillGradient(fadeX, overlayY, fadeWidth, 285F, -670664295, -671013041, 32);
    }

    private static void selectLanguage(int i)
    {
        handleKey(40);
        gameMode = i;
        // The language is saved before the logo is reloaded and the level changes, so the choice
        // persists even if loading is interrupted.
        saveProgress();
        activeItems = defaultItems;
        // Only the first language choice leads to screen 6. Every later choice leads to screen 8.
        if(firstRun)
            currentScreen = 6;
        else
            currentScreen = 8;
        firstRun = false;
        loadLanguageSprite();
        setLevel(4);
    }

    /**
     * This applies the effects for the current bestScore and gives the player flag 64 the first
     * time through.
     */
    private static void handleWorldAction()
    {
        if(!Entity.player.hasFlag(64))
            Entity.player.addFlag(64);
        // Case 0 puts the camera and its back position at (100, 380).
        if(bestScore == 0)
        {
            cameraX = 100;
            backX = 100;
            cameraY = 380;
            backY = 380;
        }
        // The text range is loaded for every bestScore except 1, 8 and 3 with a nonzero bestTime.
        // A successful load switches to level 17 and sets actionDone.
        if((bestScore == 1 || bestScore == 8 || bestScore == 3) && bestTime == 0 || bestScore != 1 && bestScore != 8 && bestScore != 3)
            if(loadTextRange(0, stage + 2, bonusX, activeMenu))
            {
                setLevel(17);
                actionDone = true;
            }
        switch(bestScore)
        {
        default:
            break;

        case 0:
            Entity.player.setAnimation(1013, 1, 0, 21, Entity.player);
            break;

        case 1:
            Entity.player.setAnimation(1013, 1, 0, 61, Entity.player);
            break;

        case 2:
            Entity.player.setState(0);
            // This wakes every entity that is on screen, plus any living entity of type 527, 529
            // or 530 even when off screen. After that, groups 1 and 2 are removed.
            for(int i = 0; i < Entity.entities.length; i++)
                if(Entity.entities[i] != null && (Entity.isVisible(Entity.entities[i].posX, Entity.entities[i].posY) || Entity.entities[i].getHealth() > 0 && (Entity.entities[i].type == 527 || Entity.entities[i].type == 529 || Entity.entities[i].type == 530)))
                    Entity.entities[i].setState(1);

            Entity.removeGroup(1);
            Entity.removeGroup(2);
            Entity.flagged = false;
            Entity.player.setAnimation(1013, 1, 0, 61, Entity.player);
            break;

        case 3:
            setMenuAnimation(9, false, true);
            setMenuAnimation(8, false, false);
            active = true;
            tickCount = 0;
            resetCounters();
            resetOrigin();
            // The input mode follows bestTime here. Case 4 below clears bestTime first, so it
            // always ends in mode 0.
            inputMode = bestTime != 0 ? 1 : 0;
            itemCounts[0] = Entity.stats[0][6];
            Entity.player.setAnimation(1013, 1, 0, 127, Entity.player);
            break;

        case 4:
            setMenuAnimation(9, false, true);
            setMenuAnimation(8, false, false);
            inputMode = 0;
            bestTime = 0;
            itemCounts[0] = Entity.stats[0][6];
            tickCount = 0;
            resetCounters();
            active = true;
            Entity.player.setAnimation(1013, 1, 0, 127, Entity.player);
            break;

        case 5:
            Entity.player.setAnimation(1013, 1, 0, stage != 0 ? 33 : 53, Entity.player);
            break;

        case 6:
            Entity.paused = false;
            Entity.player.setAnimation(1013, 1, 0, 127, Entity.player);
            break;

        case 7:
            // The stored value is the player's x position relative to the scroll position.
            timeLimit = Entity.player.posX - Entity.scrollX;
            Entity.player.setAnimation(1013, 1, 0, 181, Entity.player);
            break;

        case 8:
            Entity.player.setAnimation(1013, 1, 0, 127, Entity.player);
            break;

        case 9:
            bonusCounter = 0;
            Entity.player.setStateFlags(65536, 103);
            Entity.player.setAnimation(1013, 1, 0, 127, Entity.player);
            break;
        }
    }

}
