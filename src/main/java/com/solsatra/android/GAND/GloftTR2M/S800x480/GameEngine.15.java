package com.solsatra.android.GAND.GloftTR2M.S800x480;
import platform.ui.graphics.Graphics;

public final class GameEngine extends GLLib implements SizeConstants, ScreenConstants, MenuConstants {
    public static int currentLevel;
    public static int gameMode;
    static int loadingStep;
    static boolean redrawPending;
    static boolean menuActive;
    private static byte[] saveData;
    private static int[][] levelStats;
    private static int languageIndex;
    static GameSprite[] sprites;
    private static int valueOffsetX;
    private static int valueStartY;
    private static int iconOffsetX;
    private static int iconStartY;
    private static int scoreStep;
    private static int fadeAlpha;
    private static int panelTargetX;
    private static int panelX;
    private static int titleOffsetX;
    private static int titleStartY;
    private static int visibleRows;
    private static int rowDelay;
    private static int labelOffsetX;
    private static int labelStartY;
    private static int stateFlags;
    private static int scrollX;
    private static int scrollY;
    private static String pendingText;
    static int currentTime;
    public static int hudStyle;
    private static int[] menuIconIds = {35, 38, 37, 30, 1, 31, 32, 0, 59, 36, 40, 8, 56, 0, 6, 57, 0, 39, 141, 34, 54};
    private static int[] menuIconIdsAlt = {49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58};
    private static String[] textCache;
    private static String[][] textPages;
    static int selection;
    public static int menuSelection;
    static int[] valueBuffer;
    public static int[] scoreValues;
    static int timer;
    static int counter;
    public static int itemCount;
    public static int itemIndex;
    private static GameEngine instance;
    static int menuTimer;
    static int popupTimer;
    private static int flashFrame;
    public static int[] gaugeValues;
    private static boolean[] gaugeHidden;
    private static int flashOffset;
    private static int gaugeCount;
    public static int swapDirection;
    public static int swapTime;
    private static int swapAngle;
    public static int blinkMask;
    public static int activeGauge;
    private static boolean rowAdvance;
    private static byte[] rowStates;
    private static int[] scoreParams;
    private static int totalRowY;
    private static int[] titleStringIds;
    private static String[] rowLabels;
    private static int[] rowAlpha;
    private static boolean[] rowFading;
    private static int[] rowTargets;
    private static int[] rowValues;
    private static int[][] rowAnimations;
    private static GameSprite titleFont;
    public static GameSprite defaultFont;
    private static GameSprite highlightFont;
    private static GameSprite shadowFont;
    private static GameSprite currentFont;
    private static GameSprite previousFont;
    static int currentMenu;
    static int previousMenu;
    private static int[] menuStack;
    private static int menuStackTop;
    private static int[][] menuState;
    private static short[][][] menuItems;
    private static short[][][] menuItemDefaults;
    private static int[] menuLastFrame;
    private static short[][] menuItemFlags;
    private static String[][] menuItemTexts;
    private static int[] popupTypes;
    private static int[] popupTimers;
    private static String[] popupTexts;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupWidths;
    private static int[] pageMenus;
    private static int[][] pageState;
    private static int[] goalScore;
    private static int[] goalTime;
    private static int[] goalPickups;
    private static int[] goalDamage;
    private static int[] goalKills;
    private static int[] bestScore;
    private static int[] bestTime;
    private static int[] bestPickups;
    private static int[] bestDamage;
    private static int[] bestKills;
    private static String[] emptyRecordTexts;
    public static boolean[] debugOptions;

    private static void updateGauges() {
        int i = 1;
        // Player flag 2048 cancels a running swap and resets the HUD at once.
        if (World.player.isFlagSet(2048)) {
            swapDirection = 0;
            resetHudLayout();
            resetHudState();
        }
        // Blink bits persist only on levels 3 and 6.
        if (currentLevel != 6 && currentLevel != 3 && blinkMask != 0) {
            blinkMask = 0;
        }
        for (int gauge = 0; gauge < gaugeCount; gauge++) {
            if (!gaugeHidden[gauge]) {
                if (gaugeValues[gauge] >= World.gaugeInfo[gauge][6]) {
                    if (gaugeValues[gauge] == World.gaugeInfo[gauge][6]) {
                        // Each gauge owns buttons gauge * 4 + 8 and + 9, so gauge 1 uses 12 and
                        // 13.
                        setButtonState((gauge << 2) + 9, false, true);
                    }
                    // Taken together, these terms allow the pressed state only while all of these
                    // hold: currentMenu is 16, no swap runs, no world object is active, input is
                    // not blocked, and touch area gauge + 4 is held, down or released.
                    if (!isTouchHeld(gauge + 4) && !isTouchDown(gauge + 4) && !isTouchReleased(gauge + 4) || swapDirection != 0
                            || currentMenu == 31 || World.activeObject != -1
                            || currentMenu != 16 && currentMenu != 31 || isInputBlocked()) {
                        setButtonState((gauge << 2) + 9, false, true);
                    } else {
                        setButtonState((gauge << 2) + 9, true, false);
                    }
                    setButtonState((gauge << 2) + 8, false, false);
                    // Values above the maximum in gaugeInfo column 6 are clamped back to it.
                    gaugeValues[gauge] = World.gaugeInfo[gauge][6];
                } else {
                    // the gauge fills up step by step
                    if (debugOptions[1]) {
                        gaugeValues[gauge] += 2;
                    }
                    World.player.hudFlags[5] = 1;
                    setButtonState((gauge << 2) + 8, false, true);
                    setButtonState((gauge << 2) + 9, false, false);
                }
                // Bit 1 of blinkMask blocks button + 9 while gauge 0 is active; bit 2 blocks it
                // while gauge 1 is.
                if (activeGauge == 0 && (blinkMask & 1) != 0 || activeGauge == 1 && (blinkMask & 2) != 0) {
                    setButtonState((gauge << 2) + 9, false, false);
                }
            }
            if (gaugeHidden[gauge]) {
                setGaugeActive(false, gauge);
            }
            // This runs once per gauge, so flashFrame advances gaugeCount steps per call. Steps 1
            // to 3 add 90, steps 4 to 12 hold at zero, and steps 13 to 16 subtract 90. Any value
            // outside 0..15 parks it at -1.
            if (flashFrame < 16 && flashFrame >= 0) {
                if (++flashFrame <= 3) {
                    flashOffset += 90;
                } else if (flashFrame >= 13) {
                    flashOffset -= 90;
                } else {
                    flashOffset = 0;
                }
            } else {
                flashFrame = -1;
            }
        }
        if (swapDirection != 0) {
            if (swapDirection == 1) {
                // Dropping below 30 wraps to 90 and toggles the gauge. Two calls later the angle
                // is 70 and the swap ends, so the switch lands mid-animation.
                if ((swapAngle -= 10) < 30) {
                    swapAngle = 90;
                    activeGauge = activeGauge == 0 ? 1 : 0;
                }
                if (swapAngle == 70) {
                    swapDirection = 0;
                    resetHudLayout();
                    resetHudState();
                    // Records when the swap finished.
                    swapTime = currentTime;
                }
            } else if (swapDirection == 2) {
                // Mirror of direction 1: going above 90 wraps to 30 and toggles, then 40, then 50
                // ends the swap.
                if ((swapAngle += 10) > 90) {
                    swapAngle = 30;
                    // With i fixed at 1, this toggles between 0 and 1 like the other branch.
                    activeGauge = activeGauge != 0 ? 0 : i;
                }
                if (swapAngle == 50) {
                    swapDirection = 0;
                    resetHudLayout();
                    resetHudState();
                    swapTime = currentTime;
                }
            }
        }
    }

    private static void switchMenu(int menu) {
        // Switching to the menu already shown does nothing, not even the reopen events.
        if (currentMenu != menu) {
            previousMenu = currentMenu;
            GameEngine savedInstance = instance;
            sendMenuEvent(currentMenu, 7);
            GameEngine savedInstance2 = instance;
            sendMenuEvent(currentMenu, 3);
            // close every menu still on the stack
            while (menuStackTop > 0) {
                // Stack slots hold the menus underneath, so each one is made current before it
                // receives close events 7 and 3.
                sendMenuEvent(currentMenu = menuStack[menuStackTop], 7);
                sendMenuEvent(currentMenu, 3);
                menuStackTop--;
            }
            menuStackTop = 0;
            currentMenu = menu;
            // Entering a menu sends 0 then 6 and clears its first state value.
            sendMenuEvent(menu, 0);
            sendMenuEvent(currentMenu, 6);
            menuState[currentMenu][0] = 0;
        }
    }

    private static void replaceMenu(int menu) {
        // Unlike switchMenu, this neither checks for the same menu nor touches the stack, so
        // replacing a menu with itself closes and reopens it.
        sendMenuEvent(currentMenu, 7);
        sendMenuEvent(currentMenu, 3);
        currentMenu = menu;
        sendMenuEvent(menu, 0);
        sendMenuEvent(currentMenu, 6);
        menuState[currentMenu][0] = 0;
    }

    private static boolean isHudActive() {
        // The HUD shows only when option 2 is on, the level is neither 0 nor 8 and up, the player
        // is alive, and none of the listed states or actions apply.
        return isOptionEnabled(2) && !isSpecialLevel() && World.player.state != 262144 && currentLevel != 0
                && World.player.getHealth() > 0 && World.player.state != 196608 && World.player.action != 20
                && World.player.action != 22 && World.player.action != 103;
    }

    private static void pushMenu(int menu) {
        menuStackTop++;
        // Top is raised before storing, so slot 0 is never used and a top of 0 means empty. The
        // covered menu gets no close events and is reopened with 6 only when popped.
        menuStack[menuStackTop] = currentMenu;
        currentMenu = menu;
        sendMenuEvent(menu, 0);
        sendMenuEvent(currentMenu, 6);
        menuState[currentMenu][0] = 0;
    }

    public static boolean isSpecialLevel() {
        // Levels 8 and up count as special, which also reverses the time record check.
        return currentLevel >= 8;
    }

    private static void drawScoreValues() {
        GameSprite font = titleFont;
        for (int row = 0; row < visibleRows; row++) {
            // Zero and positive values get a plus sign; languageIndex 2 adds a space after it.
            String sign = rowValues[row] >= 0 ? "+" : "";
            if (languageIndex == 2) {
                sign = rowValues[row] >= 0 ? "+ " : "";
            }
            // Row 4 is the total and is drawn at totalRowY even while fading; rows 0 to 3 sit 40
            // px apart from the start y.
            if (row == 4) {
                font.setPalette(0);
                Graphics g = graphics;
                String text = new StringBuffer().append(sign).append(formatNumber(rowValues[row])).toString();
                int offsetX = valueOffsetX;
                int x = panelX + offsetX;
                // On an 800-wide screen the whole panel is drawn 27 px further left.
                int drawX = (GLLib.screenWidth == 800 ? -27 : 0) + x;
                int language = languageIndex;
                font.drawString(g, text, drawX, totalRowY, 24);
                font.setPalette(0);
            } else if (!rowFading[row]) {
                font.setPalette(0);
                Graphics g = graphics;
                String text = new StringBuffer().append(sign).append(formatNumber(rowValues[row])).toString();
                int offsetX = valueOffsetX;
                int x = panelX + offsetX;
                int drawX = (GLLib.screenWidth == 800 ? -27 : 0) + x;
                int language = languageIndex;
                font.drawString(g, text, drawX, valueStartY + row * 40, 24);
                font.setPalette(0);
            }
        }
    }

    private static void popMenuTo(int menu) {
        while (currentMenu != menu && menuStackTop > 0) {
            sendMenuEvent(currentMenu, 7);
            sendMenuEvent(currentMenu, 3);
            currentMenu = menuStack[menuStackTop];
            menuStackTop--;
        }
        // If the target was not on the stack, the bottom menu is replaced by it; otherwise the
        // revealed target only gets event 6.
        if (currentMenu != menu) {
            replaceMenu(menu);
        } else {
            sendMenuEvent(currentMenu, 6);
        }
    }

    private static void drawScoreLabels() {
        GameSprite font = titleFont;
        for (int row = 0; row < visibleRows && row < rowLabels.length; row++) {
            font.setPalette(0);
            // Fading labels are drawn through effect 18 with their own alpha, and the effect is
            // switched off again after each row.
            if (rowFading[row]) {
                enableEffect(18, true);
                GLLib.setEffectParam(18, 1, 100);
                GLLib.setEffectParam(18, 2, rowAlpha[row]);
            }
            if (languageIndex == 17) {
                Graphics g = graphics;
                String text = rowLabels[row];
                int offsetX = labelOffsetX;
                int x = panelX + offsetX;
                font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, labelStartY + row * 40, 24);
            } else {
                Graphics g = graphics;
                String text = rowLabels[row];
                int offsetX = labelOffsetX;
                int x = panelX + offsetX;
                font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, labelStartY + row * 40, 20);
            }
            if (rowFading[row]) {
                disableEffect(18, true);
            }
            font.setPalette(0);
        }
    }

    private static void pushMenuFromRoot(int menu) {
        while (currentMenu != 0 && menuStackTop > 0) {
            sendMenuEvent(currentMenu, 7);
            sendMenuEvent(currentMenu, 3);
            currentMenu = menuStack[menuStackTop];
            menuStackTop--;
        }
        // If menu 0 was not on the stack, the new menu is pushed over whatever remained at the
        // bottom.
        if (currentMenu == 0) {
            sendMenuEvent(currentMenu, 6);
        }
        pushMenu(menu);
    }

    private static void drawScoreIcons() {
        GameSprite icons = sprites[0];
        for (int row = 0; row < visibleRows; row++) {
            if (row == 4) {
                Graphics g = graphics;
                int offsetX = iconOffsetX;
                int x = panelX + offsetX;
                int drawX = (GLLib.screenWidth == 800 ? -27 : 0) + x;
                int language = languageIndex;
                int drawY = totalRowY - 7;
                int language2 = languageIndex;
                icons.paintFrame(g, 8, (float) drawX, (float) drawY, 0);
            } else if (!rowFading[row]) {
                Graphics g = graphics;
                int offsetX = iconOffsetX;
                int x = panelX + offsetX;
                int drawX = (GLLib.screenWidth == 800 ? -27 : 0) + x;
                int language = languageIndex;
                int drawY = iconStartY + row * 40;
                int language2 = languageIndex;
                icons.paintFrame(g, 8, (float) drawX, (float) drawY, 0);
            }
        }
    }

    private static void loadMenuLayout(int menu) {
        byte[] data = loadResource(menu);
        int count = 0;
        // each record has five header shorts, the fifth giving the number of shorts that follow
        for (int offset = 0; offset < data.length; offset += 8, offset += readShort(data, offset) + 1 << 1) {
            count++;
        }
        menuItems[menu] = new short[count][];
        menuItemDefaults[menu] = new short[count][];
        menuItemFlags[menu] = new short[count];
        menuItemTexts[menu] = new String[count];
        int offset = 0;
        for (int item = 0; item < count; item++) {
            // Same record length as the counting pass, in shorts: the fifth header short plus the
            // five header shorts.
            int length = readShort(data, offset + 8) + 5;
            menuItemDefaults[menu][item] = new short[length];
            menuItems[menu][item] = new short[length];
            menuItemTexts[menu][item] = null;
            short[] values = menuItemDefaults[menu][item];
            for (int n = 0; n < length; n++) {
                values[n] = readShort(data, offset);
                offset += 2;
            }
            // Type 102 packs two values into index 9, so a stored 7 becomes 2 and 1. Such items
            // need at least 11 shorts here and 18 in resetMenuLayout.
            if (values[0] == 102) {
                short packed = values[9];
                values[9] = (short) (packed / 3);
                values[10] = (short) (packed % 3);
            }
            // For type 101, a non-negative index 7 absorbs index 6 and index 6 is then cleared. -2
            // sets 0x200 and -3 sets 0x400, so 5 with -2 becomes 517. A negative index 7 leaves
            // both values as read.
            if (values[0] == 101) {
                int value = values[7];
                if (value >= 0) {
                    switch (values[6]) {
                        case -3:
                            value |= 0x400;
                            break;
                        case -2:
                            value |= 0x200;
                            break;
                        default:
                            break;
                    }
                    values[6] = 0;
                    values[7] = (short) value;
                }
            }
        }
        resetMenuLayout(menu);
    }

    private static void drawScoreTitles() {
        GameSprite font = titleFont;
        for (int row = 0; row < 5; row++) {
            if (row == 4) {
                font.setPalette(0);
                if (languageIndex == 17) {
                    Graphics g = graphics;
                    String text = getString(titleStringIds[row]);
                    int offsetX = titleOffsetX;
                    int x = panelX + offsetX;
                    font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, totalRowY, 24);
                } else {
                    Graphics g = graphics;
                    String text = getString(titleStringIds[row]);
                    int offsetX = titleOffsetX;
                    int x = panelX + offsetX;
                    font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, totalRowY, 20);
                }
                font.setPalette(0);
            } else {
                font.setPalette(0);
                if (languageIndex == 17) {
                    Graphics g = graphics;
                    String text = getString(titleStringIds[row]);
                    int offsetX = titleOffsetX;
                    int x = panelX + offsetX;
                    font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, titleStartY + row * 40, 24);
                } else {
                    Graphics g = graphics;
                    String text = getString(titleStringIds[row]);
                    int offsetX = titleOffsetX;
                    int x = panelX + offsetX;
                    font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, titleStartY + row * 40, 20);
                }
                font.setPalette(0);
            }
        }
    }

    private static void resetMenuLayout(int menu) {
        for (int item = menuItemDefaults[menu].length - 1; item >= 0; item--) {
            // Copies exactly the length allocated in loadMenuLayout, taken from the fifth default
            // short, so any runtime edits to the items are undone.
            for (int n = menuItemDefaults[menu][item][4] + 5 - 1; n >= 0; n--) {
                menuItems[menu][item][n] = menuItemDefaults[menu][item][n];
            }
            menuItemFlags[menu][item] = 0;
            // Text ids sit at index 17 for type 102 and at index 11 for type 106; -1 means no
            // text.
            if (menuItems[menu][item][0] == 102 && menuItems[menu][item][17] != -1) {
                menuItemTexts[menu][item] = getString(menuItems[menu][item][17]);
            } else if (menuItems[menu][item][0] == 106 && menuItems[menu][item][11] != -1) {
                menuItemTexts[menu][item] = getString(menuItems[menu][item][11]);
            } else {
                menuItemTexts[menu][item] = null;
            }
        }
    }

    private static void drawLogo() {
        GameSprite icons = sprites[0];
        Graphics g = graphics;
        int x;
        if (GLLib.screenWidth == 800) {
            x = -27;
        } else {
            x = 0;
        }
        x += 0;
        icons.paintFrame(g, 94, x, 100.0F, 0);
    }

    private static void disableMenuItem(int item) {
        setItemState(27, item, false);
        // Besides the state change, bit 8 is set in the item's flags for menu 27; resetMenuLayout
        // clears it again.
        menuItemFlags[27][item] = (short) (menuItemFlags[27][item] | 8);
    }

    private static void drawFade() {
        beginOverlay();
        // fadeAlpha in 0..255 becomes the alpha byte over black, so 160 gives 0xA0000000.
        GLLib.setColor(fadeAlpha << 24 | 0);
        Graphics g = graphics;
        GLLib.fillRect(0.0F, 0.0F, GLLib.screenWidth, GLLib.screenHeight);
        endOverlay();
    }

    private static void selectFont(int font) {
        // Every branch records the outgoing font in previousFont first.
        if (font == 1) {
            previousFont = currentFont;
            (currentFont = titleFont).setPalette(0);
            currentFont.setFontStyle(0);
            currentFont.setLineSpacing(18);
        } else if (font == 2) {
            selectDefaultFont();
            currentFont.setLineSpacing(5);
        } else if (font == 3) {
            previousFont = currentFont;
            (currentFont = highlightFont).setPalette(0);
            currentFont.setFontStyle(0);
            currentFont.setLineSpacing(5);
        } else if (font == 4) {
            previousFont = currentFont;
            (currentFont = shadowFont).setPalette(0);
            currentFont.setFontStyle(0);
            currentFont.setLineSpacing(5);
        } else {
            selectDefaultFont();
            if (languageIndex == 15) {
                // Language 15 uses the value returned by setFontStyle(1) as its line spacing.
                currentFont.setLineSpacing(currentFont.setFontStyle(1));
            } else if (languageIndex == 8) {
                currentFont.setLineSpacing(11);
            } else {
                currentFont.setLineSpacing(0);
            }
        }
    }

    // finishes the current step of the score screen at once
    private static void skipScoreAnimation() {
        switch (scoreStep) {
            case 0:
                fadeAlpha = 160;
                break;
            case 1:
                scoreParams[10] = 0;
                scoreParams[9] = 100;
                break;
            case 2:
                panelX = panelTargetX;
                break;
            case 3:
                panelX = panelTargetX;
                break;
            case 4:
                // Replays the animation's row logic within one call. A row appears after two ticks
                // of rowDelay, once the previous row has reached its target. The loop ends only
                // when updateScoreRow brings rowValues[4] to rowTargets[4].
                while (rowValues[4] != rowTargets[4]) {
                    if (visibleRows < 5) {
                        if (visibleRows > 0) {
                            if (rowValues[visibleRows - 1] == rowTargets[visibleRows - 1] && ++rowDelay == 2) {
                                rowAdvance = true;
                            }
                        } else if (++rowDelay == 2) {
                            rowAdvance = true;
                        }
                    }
                    if (rowAdvance && visibleRows - 1 >= 0 && visibleRows < 5) {
                        int lastRow = visibleRows - 1;
                        // A finished row in state 1 is first moved to state 2 and restarted; the
                        // next row appears on a later pass.
                        if (rowStates[lastRow] == 1) {
                            int stateRow = visibleRows - 1;
                            rowStates[stateRow] = 2;
                            rowAnimations[visibleRows - 1][3] = 71;
                            rowAnimations[visibleRows - 1][4] = -1;
                            rowAnimations[visibleRows - 1][6] = 0;
                            rowAnimations[visibleRows - 1][8] = 0;
                        } else {
                            rowAdvance = false;
                            rowDelay = 0;
                            visibleRows++;
                        }
                    } else if (visibleRows == 0 && rowDelay == 2) {
                        rowDelay = 0;
                        rowAdvance = false;
                        visibleRows++;
                    }
                    for (int row = 0; row < visibleRows && row < rowLabels.length; row++) {
                        if (rowFading[row]) {
                            // Fading labels jump straight to full opacity.
                            rowAlpha[row] = 255;
                            rowFading[row] = false;
                        }
                    }
                    for (int row = 0; row < visibleRows; row++) {
                        if (row == 4) {
                            updateScoreRow(row);
                        } else if (!rowFading[row]) {
                            updateScoreRow(row);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void clearPopup(int popup) {
        popupTypes[popup] = 0;
        popupTimers[popup] = 0;
        popupTexts[popup] = null;
        popupX[popup] = 0;
        popupY[popup] = 0;
        popupWidths[popup] = 0;
    }

    private static void loadFonts() {
        if (languageIndex == 16) {
            loadFont(2, 19, 14);
        } else if (languageIndex == 15) {
            loadFont(2, 18, 16);
        } else if (languageIndex == 2) {
            loadFont(2, 10, 12);
        } else if (languageIndex == 17) {
            loadFont(2, 20, 15);
        } else {
            loadFont(2, 9, 11);
        }
        for (int module = 0; module < titleFont.getModuleCount(); module++) {
            titleFont.cacheModule(module);
        }
        if (languageIndex == 16) {
            loadFont(1, 8, 14);
        } else if (languageIndex == 15) {
            loadFont(1, 5, 16);
        } else if (languageIndex == 17) {
            loadFont(1, 2, 15);
        } else if (languageIndex == 2) {
            loadFont(1, 1, 12);
        } else {
            loadFont(1, 0, 11);
        }
        for (int module = 0; module < defaultFont.getModuleCount(); module++) {
            defaultFont.cacheModule(module);
        }
        defaultFont.freeModuleData();
        // Languages 1 to 5 use dedicated fonts 21 and 22 for slots 3 and 4. All others reuse the
        // arguments given to slot 2.
        if (languageIndex != 2 && languageIndex != 1 && languageIndex != 3 && languageIndex != 4 && languageIndex != 5) {
            if (languageIndex == 16) {
                loadFont(3, 19, 14);
                loadFont(4, 19, 14);
            } else if (languageIndex == 15) {
                loadFont(3, 18, 16);
                loadFont(4, 18, 16);
            } else if (languageIndex == 17) {
                loadFont(3, 20, 15);
                loadFont(4, 20, 15);
            } else {
                loadFont(3, 9, 11);
                loadFont(4, 9, 11);
            }
        } else {
            loadFont(3, 21, 11);
            loadFont(4, 22, 11);
        }
        for (int module = 0; module < defaultFont.getModuleCount(); module++) {
            defaultFont.cacheModule(module);
        }
        defaultFont.freeModuleData();
        titleFont.setPalette(0);
        titleFont.setLineSpacing(18);
        defaultFont.setPalette(0);
        defaultFont.setLineSpacing(5);
        (currentFont = defaultFont).setFontStyle(0);
        currentFont.setPalette(0);
        GameSprite.clearCache();
    }

    // replaces each ^NN marker in the pending text with non-breaking spaces
    // and returns triples of icon id, line and x position
    private static int[] extractInlineIcons(int width) {
        int[] icons = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int slot = 0;
        for (int pos = 0; pos < pendingText.length(); pos++) {
            if (pendingText.charAt(pos) == '^') {
                int iconId = -1;
                try {
                    // Each ^ must be followed by at least two characters. A non-numeric pair is
                    // still padded and yields id -1.
                    iconId = Integer.parseInt(pendingText.substring(pos + 1, pos + 3));
                } catch (NumberFormatException ex) {}
                int iconWidth = ScreenConstants.INLINE_ICON_WIDTH;
                // Padding is the icon width in spaces plus two, or plus three when it does not
                // divide evenly. Width 20 with 6-px spaces gives 3 + 3 = 6 spaces, 36 px.
                int spaces = iconWidth / currentFont.getSpaceWidth() + (iconWidth % currentFont.getSpaceWidth() != 0 ? 3 : 2);
                int spacesWidth = spaces * currentFont.getSpaceWidth();
                String text = pendingText.substring(0, pos);
                for (int n = 0; n < spaces; n++) {
                    text = new StringBuffer().append(text).append('\u00a0').toString();
                }
                short[] lines = currentFont.wrapText(text, width);
                // Fifteen slots hold at most five icons; unused triples stay -1.
                icons[slot] = iconId;
                icons[slot + 1] = lines[0];
                // Moves the icon back by half the padding, 18 px for 36, so it centres on the
                // spaces.
                icons[slot + 2] = lines[lines[0] << 1] - (spacesWidth >> 1);
                // The three marker characters are dropped, and scanning resumes inside the
                // padding, which holds no ^.
                pendingText = new StringBuffer().append(text).append(pendingText.substring(pos + 3)).toString();
                slot += 3;
            }
        }
        return icons;
    }

    private static void selectDefaultFont() {
        previousFont = currentFont;
        (currentFont = defaultFont).setPalette(0);
        currentFont.setFontStyle(0);
    }

    private static boolean hasStateFlag(int flag) {
        return (stateFlags & flag) != 0;
    }

    private static void popMenu() {
        sendMenuEvent(currentMenu, 7);
        sendMenuEvent(currentMenu, 3);
        // Only event 6 is sent on return and menuState is kept, so the revealed menu resumes where
        // it was. The stack must not be empty.
        sendMenuEvent(currentMenu = menuStack[menuStackTop], 6);
        menuStackTop--;
    }

    private static void resetPage(int page) {
        resetMenuLayout(pageMenus[page]);
        pageState[page][0] = 0;
        pageState[page][1] = 0;
    }

    private static void initMenuLayouts() {
        // Room for 42 menus; each layout stays null until loadMenuLayout fills it.
        menuItems = new short[42][][];
        menuItemDefaults = new short[42][][];
        menuLastFrame = new int[42];
        menuItemFlags = new short[42][];
        menuItemTexts = new String[42][];
        for (int menu = 0; menu < 42; menu++) {
            menuItems[menu] = null;
            menuItemDefaults[menu] = null;
            menuLastFrame[menu] = frameCount - 1;
            menuItemFlags[menu] = null;
            menuItemTexts[menu] = null;
        }
    }

    private static boolean isRecordBeaten(int record) {
        boolean beaten = true;
        switch (record) {
            case 0:
                if (bestScore[currentLevel] < goalScore[currentLevel]) {
                    beaten = false;
                }
                break;
            case 1:
                // On levels 8 and up a higher time is better; elsewhere a lower one wins. Ties
                // count as beaten for every record.
                if (isSpecialLevel()) {
                    if (bestTime[currentLevel] < goalTime[currentLevel]) {
                        beaten = false;
                    }
                    break;
                }
                if (bestTime[currentLevel] > goalTime[currentLevel]) {
                    beaten = false;
                }
                break;
            case 2:
                if (bestPickups[currentLevel] < goalPickups[currentLevel]) {
                    beaten = false;
                }
                break;
            case 3:
                // Less damage is better.
                if (bestDamage[currentLevel] > goalDamage[currentLevel]) {
                    beaten = false;
                }
                break;
            case 4:
                if (bestKills[currentLevel] < goalKills[currentLevel]) {
                    beaten = false;
                }
                break;
            default:
                // Unknown record ids are never beaten.
                beaten = false;
                break;
        }
        return beaten;
    }

    private static String getRecordText(int record) {
        String text = null;
        switch (record) {
            case 0:
                // Zero means no record yet and shows the placeholder text.
                text = bestScore[currentLevel] == 0 ? emptyRecordTexts[record] : formatNumber(bestScore[currentLevel]);
                break;
            case 1:
                {
                    if (bestTime[currentLevel] == 0) {
                        text = emptyRecordTexts[record];
                        break;
                    }
                    // time shown as mm:ss
                    int minutes = bestTime[currentLevel] / 60;
                    int seconds = bestTime[currentLevel] % 60;
                    // 125 seconds gives "02:05"; 100 minutes or more are printed in full.
                    text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "")
                            .append(seconds).toString();
                    break;
                }
            case 2:
                text = bestPickups[currentLevel] == 0 ? emptyRecordTexts[record] : formatNumber(bestPickups[currentLevel]);
                break;
            case 3:
                text = bestDamage[currentLevel] == 0 ? emptyRecordTexts[record] : formatNumber(bestDamage[currentLevel]);
                break;
            case 4:
                text = bestKills[currentLevel] == 0 ? emptyRecordTexts[record] : formatNumber(bestKills[currentLevel]);
                break;
            // Unknown ids return null.
            default:
                break;
        }
        return text;
    }

    private static void resetScroll() {
        scrollX = 0;
        scrollY = 0;
    }
}
