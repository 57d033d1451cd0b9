package com.solsatra.android.GAND.GloftTR2M.S800x480;

import a.a.b.z;

// The game engine class is split into several sections; this one covers the menu screens: scoring,
// entry and panel updates, phase changes and the drawing of the menu pages. Members used here
// but declared in other sections:
//   static void addCoins(int i)
//   static SpriteSheet loadCell(int i, int i1)
//   private static void setSlotFlag(int fH1, int fI1, boolean fJ1)
//   private static void setSlotState(int i, boolean z1, boolean z2)
//   private static void setSpriteVisible(int i, boolean z1)
//   private static void setTileFlag18(int i, int i1, boolean z1)
//   private static void setTileFlagOn(int i, int i1, boolean z1)
//   private static void saveProgress()
//   private static void saveProgress3()
//   private static void saveScores()
//   private static void saveCounters()
//   private static void resetInputState2()
//   private static void resetSlot(int i)
//   static void moveDirection(int dR1, boolean z1)
//   private static void updateEntries()
//   private static void drawBackground()
//   private static void drawEntryIcons()
//   private static void drawLabels()
//   private static void drawStats()
//   private static void drawTitle()
//   private static void drawEntries()
//   private static void clearSlot(int i)
//   private static boolean meetsRequirement(int i)
//   private static boolean canOpenMenu()
//   private static String formatNumber(int i)
//   static final String localizeString(int i)
//   private static int mapFrameId(int i, int i1)
//   private static void drawLayer(int i, boolean z1)
//   static void handleKey(int i)
public final class GameEngine extends GLLib implements SizeConstants, ScreenConstants, MenuConstants {
    public static int stage;
    static int touchX;
    static int scrollOffset;
    static boolean isPaused;
    static boolean soundOn;
    private static byte[] fontBytes;
    private static short[] currentTextChars;
    static SpriteSheet[] sprites;
    private static boolean revealReady;
    private static byte[] starState;
    private static int phaseTicks;
    private static int[] panelValues;
    private static int barSteps;
    private static int resultBase;
    private static String[] entryLabels;
    private static int[] entryAlpha;
    private static boolean[] entryHidden;
    private static int[] entryTargets;
    private static int[] entryValues;
    private static int[] rowRates;
    private static int[][] entryFlags;
    public static SpriteSheet fontLarge;
    private static SpriteSheet fontSymbol;
    private static int[] minTime;

    private static int[][] cellValues;
    private static boolean inputLocked2;
    private static int labelOffsetX;
    private static int entryStartY;
    private static int hintX;
    private static int hintY;
    private static int timeBarTarget;
    private static int timeBarValue;
    private static int timeBarRate;
    private static long startMillis;
    private static int pendingAction2;
    private static int fadeAlpha;
    private static int panelX2;
    private static int panelY2;
    private static int barStep;
    private static int barTarget;
    private static int barValue;
    private static int barRate;
    private static int statX;
    private static int statY;
    private static int entryCount;
    private static int addCounter;
    private static int labelX;
    private static int labelY;
    private static boolean hasPick;
    private static int pendingAction3;
    private static int[] itemIds = {49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58};
    private static String[] stringTable;
    private static int scoreA;
    private static int scoreB;
    private static int lastMenuItem;
    public static int[] menuFlags;
    static int menuIndex;
    private static int difficulty;
    public static int menuState;
    public static MenuButton[] buttons;
    static int lineCount;
    static int okY;
    static int cameraX;
    static int cameraY;
    static int backX;
    static int backY;
    static boolean confirmed;
    static boolean bonusPending;
    static boolean keyPressed;
    private static int slideStep;
    public static int[] itemCounts;
    private static int levelCount;
    public static boolean dragging2;
    private static int originX;
    private static int originY;
    public static int disabledMask;
    public static int inputMode;
    public static int scoreTotal;
    private static int[] labelIds;
    private static boolean bonusHint;
    static int activeParam;
    static int lastLevel;
    private static int unitSize;
    public static int bestTime2;
    public static int elapsedTime;
    public static int bestScore2;
    public static int bonusLevel;

    /**
     * The listed event codes add 1 or 3 to scoreTotal. Any other code adds nothing but still tops
     * up the level counters below.
     */
    public static void addScore(int i) {
        switch (i) {
            case 2001:
            case 2002:
            case 2004:
            case 2019:
            case 2024:
            case 2027:
                scoreTotal++;
                break;
            case 2003:
            case 2005:
            case 2006:
            case 2023:
                scoreTotal += 3;
                break;
        }
        // Each unfinished level still below its cap gains a tier step times (difficulty + 1). The
        // step is 1 while the total is up to 10, 2 up to 30, and 3 beyond. With scoreTotal 12 and
        // difficulty 1 that is +4. A count may pass its cap.
        for (int i1 = 0; i1 < levelCount; i1++) {
            if (itemCounts[i1] < GameWorld.cellGrid[i1][6] && !progressDone[i1]) {
                if (scoreTotal <= 10) {
                    itemCounts[i1] += 1 * (difficulty + 1);
                } else if (scoreTotal <= 30) {
                    itemCounts[i1] += 2 * (difficulty + 1);
                } else {
                    itemCounts[i1] += 3 * (difficulty + 1);
                }
                // The guard above requires the count to be under the cap, so handleKey(76) fires
                // only on the call that crosses it.
                if (itemCounts[i1] >= GameWorld.cellGrid[i1][6]) {
                    handleKey(76);
                }
            }
        }
        // A best of 0 counts as unset, so the first score always replaces it.
        if (bestScore2 == 0 || scoreTotal > bestScore2) {
            bestScore2 = scoreTotal;
        }
    }

    private static void positionButtons() {
        buttons[23].setOffset(GLLib.canvasWidth - 84, 400);
        buttons[1].setOffset(GLLib.canvasWidth - 117, 431);
        buttons[2].setOffset(GLLib.canvasWidth - 48, 345);
        buttons[3].setOffset(120, 5);
        buttons[0].setOffset(60, 51);
        buttons[4].setOffset(59, 51);
        buttons[5].setOffset(59, 51);
        buttons[6].setOffset(59, 50);
        buttons[7].setOffset(59, 51);
        buttons[22].setOffset(GLLib.canvasWidth - 39, 38);
        for (int i = 0; i < levelCount; i++) {
            // Level i owns buttons 8 + 4i to 11 + 4i. Rows are 74 px apart starting at y 150, and
            // button 9 follows originX and originY.
            buttons[(i << 2) + 8].setOffset(60, 150 + (i * 74));
            buttons[(i << 2) + 9].setOffset(originX, originY + (i * 74));
            buttons[(i << 2) + 10].setOffset(60, 150 + (i * 74));
            buttons[(i << 2) + 11].setOffset(60, 150 + (i * 74));
        }
        buttons[25].setOffset(60, 150);
        buttons[26].setOffset(60, 150);
        buttons[16].setOffset(backX, backY);
        buttons[17].setOffset(cameraX, cameraY);
        buttons[18].setOffset(GLLib.canvasWidth - 200, 200);
        buttons[19].setOffset(200, 200);
        buttons[20].setOffset(lineCount, okY);
        buttons[24].setOffset(GLLib.canvasWidth - 165, 329);
        buttons[27].setOffset(15, 150);
    }

    /**
     * Handler for this screen: request 0 enters, 1 updates, 2 draws, 3 leaves, 4 clears
     * inputLocked2 and 5 sets it. Update and draw both branch on pendingAction2, the phase set by
     * setPhase.
     */
    private static void runPhase3(int request) {
        if (request == 0) {
            setSlotState(mapFrameId(gameMode, 36), true, true);
            resetInputState2();

            // The sprite from pack /7 is loaded once and kept across later entries.
            if (sprites[0] == null) {
                openPack("/7");
                sprites[0] = loadCell(0, 3);
                GLLib.closePack(true);
            }

            // The slot's buttonStates entry is 0 while it is set up, 1 once progress is saved, and
            // 2 on exit.
            buttonStates[mapFrameId(gameMode, 36)] = 0;
            resetSlot(mapFrameId(gameMode, 36));
            setSpriteVisible(mapFrameId(gameMode, 36), true);

            saveProgress3();

            buttonStates[mapFrameId(gameMode, 36)] = 1;
            short[][] cellData = charTable[(38)];
            if (gameMode == (17)) {
                cellData = charTable[(39)];
            }

            // Columns 2 and 3 of each cell row give x and y. x values are rebased by 1127 -
            // halfWidth and y values by offsetY.
            panelX2 = cellData[12][2];
            panelY2 = cellData[12][3];
            statX = 1127 - (halfWidth - cellData[13][2]);
            statY = cellData[13][3] + offsetY;
            labelX = 1127 - (halfWidth - cellData[14][2]);
            labelY = cellData[14][3] + offsetY;
            labelOffsetX = cellData[15][2] + cellData[15][5] - halfWidth + 1127;
            entryStartY = cellData[15][3] + offsetY;
            hintX = 1127 - (halfWidth - cellData[16][2]);
            hintY = cellData[16][3] + offsetY;

            if (gameMode == (17)) {
                setTileFlagOn((39), 8, false);
                setTileFlag18((39), 18, true);
                setTileFlagOn((39), 9, false);
                setTileFlag18((39), 19, true);
                setTileFlagOn((39), 10, false);
                setTileFlag18((39), 20, true);
                // In mode 17, stat and label x use column 2 plus column 5 instead of column 2
                // alone.
                statX = 1127 - (halfWidth - (cellData[13][2] + cellData[13][5]));
                labelX = 1127 - (halfWidth - (cellData[14][5] + cellData[14][2]));
            } else if (gameMode != 0) {
                setTileFlagOn((38), 8, false);
                setTileFlag18((38), 18, true);
                setTileFlagOn((38), 9, false);
                setTileFlag18((38), 19, true);
                setTileFlagOn((38), 10, false);
                setTileFlag18((38), 20, true);
            }

            for (int i = 0; i < GameWorld.stateValues.length; i++) {
                GameWorld.stateValues[i] = 0;
            }

            // lastLevel 16 plays the full sequence from phase 0. Any other value opens straight on
            // phase 5.
            if (lastLevel == (16)) {
                setPhase(0);
            } else {
                setPhase(5);
            }

            bonusHint = false;
            // bonusHint is decided before scoreB is raised below. It is therefore set only when
            // this completion of stage 1, 3 or 5 first lifts scoreB to 8, 9 or 10.
            if ((stage == 1 && scoreB < 8)
                    || (stage == 3 && scoreB < 9)
                    || (stage == 5 && scoreB < 10)) {
                bonusHint = true;
            }

            // scoreA moves to one past the current stage and is never lowered. For example, stage
            // 3 with scoreA 2 gives 4. Values of 7 or more are left alone.
            if (scoreA < 7 && scoreA <= stage) {
                scoreA = stage + 1;
            }

            if (stage < 7) {
                lastMenuItem = stage + 1;
            }

            if (stage == 1 && scoreB <= 8) {
                scoreB = 8;
            }
            if (stage == 3 && scoreB <= 9) {
                scoreB = 9;
            }
            if (stage == 5 && scoreB <= 10) {
                scoreB = 10;
            }

            saveProgress();
            saveScores();
        }

        if (request == 4) {
            moveDirection(0, true);
            inputLocked2 = false;
        }

        if (request == 1) {
            savedPhase = pendingAction2;

            if (GLLib.getKeyCode() == 19) {
                resetRequested = true;
                setSlotFlag(-1, 283, false);
                handleKey(40);
            }

            // Restoring savedPhase keeps the phase that was current before the key handling above.
            if (resetRequested) {
                pendingAction2 = savedPhase;
                bonusPending = true;
                resetRequested = false;
            }

            // A skip runs the remaining phases at once. The current phase gets one more update,
            // then each later phase up to 5 is entered and updated. The switch below then sees
            // phase 5.
            if (bonusPending && pendingAction2 < 5) {
                int first = pendingAction2 + 1;
                updateEntries();
                for (int i = first; i <= 5; i++) {
                    setPhase(i);
                    updateEntries();
                }
            }

            switch (pendingAction2) {
                case 0:
                    // Ticks 1 to 4 set fadeAlpha to 40, 80, 120 and 160. The fifth tick moves on
                    // to phase 1.
                    if (++phaseTicks > 4) {
                        setPhase(1);
                    } else {
                        fadeAlpha = phaseTicks * 40;
                    }
                    break;

                case 1:
                    // Five ticks of barStep lower column 9 from 150 to 100. It is then pinned at
                    // 100 and column 10 is cleared.
                    if (barSteps < 5) {
                        panelValues[9] = panelValues[9] - barStep;
                        barSteps++;
                    } else {
                        panelValues[10] = 0;
                        panelValues[9] = 100;
                        setPhase(2);
                    }
                    break;

                case 2:
                    if (barValue != barTarget) {
                        barValue = barValue + barRate;
                        if (barValue <= barTarget) {
                            barValue = barTarget;
                        }
                    } else {
                        barValue = barTarget;
                        setPhase(3);
                    }
                    break;

                case 3:
                    if (timeBarValue < timeBarTarget) {
                        timeBarValue = timeBarValue + timeBarRate;
                        if (timeBarValue >= timeBarTarget) {
                            timeBarValue = timeBarTarget;
                        }
                    } else {
                        timeBarValue = timeBarTarget;
                        setPhase(4);
                    }
                    break;

                case 4:
                    // A row is revealed two ticks after the previous row's count has reached its
                    // target. The first row has no predecessor and just waits two ticks.
                    if (entryCount < 5) {
                        if (entryCount > 0) {
                            if (entryValues[entryCount - 1] == entryTargets[entryCount - 1]
                                    && ++addCounter == 2) {
                                revealReady = true;
                            }
                        } else if (++addCounter == 2) {
                            revealReady = true;
                        }
                    }

                    if (revealReady
                            && entryCount - 1 >= 0
                            && entryCount < 5) {
                        // Only rows whose star was earned and not yet shown (state 1) animate.
                        // Rows in state 0 or 2 go straight to the next row.
                        if (starState[entryCount - 1] == 1) {
                            if (entryFlags[entryCount - 1][4] == -1) {
                                entryFlags[entryCount - 1][3] = 0;
                                entryFlags[entryCount - 1][4] = (521);
                                entryFlags[entryCount - 1][6] = 0;
                                entryFlags[entryCount - 1][8] = 0;
                            }

                            int resId = entryFlags[entryCount - 1][4];
                            int frame = entryFlags[entryCount - 1][3];
                            boolean triggered = false;

                            if (resId >= 0) {
                                SpriteSheet cell = sprites[entryFlags[entryCount - 1][2]];
                                if (cell != null) {
                                    int tick = frameDelta + entryFlags[entryCount - 1][8];
                                    // Bits 512 and 1024 mark an animation that plays once. They
                                    // are stripped before the lookup, and reaching the last frame
                                    // then ends it. 521 has bit 512 set, so the star animation is
                                    // looked up as 9 and stops on its final frame.
                                    if ((resId & 1536) != 0) {
                                        resId &= -1537;
                                        triggered = true;
                                    }

                                    int flagByte = cell.getFlagByte(resId);
                                    // Each frame lasts its cell byte times unitSize. frameDelta
                                    // accumulates in column 8 until that is reached, then the
                                    // count restarts at zero.
                                    if (tick >= cell.getCellByte(resId, frame) * (unitSize)) {
                                        if (entryFlags[entryCount - 1][3] + 1 >= flagByte
                                                && triggered) {
                                            entryFlags[entryCount - 1][3] = (short) (flagByte - 1);
                                            entryFlags[entryCount - 1][6] = (short) 1;
                                            tick = 0;
                                        } else {
                                            entryFlags[entryCount - 1][3] = (short) ((frame + 1) % flagByte);
                                            tick = 0;
                                        }
                                    }

                                    entryFlags[entryCount - 1][8] = (short) tick;
                                }
                            }

                            // A finished star is parked as state 2 on frame 71. On the next tick
                            // it takes the else branch below and moves on to the next row.
                            if (entryFlags[entryCount - 1][6] == 1) {
                                starState[entryCount - 1] = 2;
                                entryFlags[entryCount - 1][3] = (71);
                                entryFlags[entryCount - 1][4] = -1;
                                entryFlags[entryCount - 1][6] = 0;
                                entryFlags[entryCount - 1][8] = 0;
                            }
                        } else {
                            revealReady = false;
                            addCounter = 0;
                            entryCount++;
                        }
                    } else if (entryCount == 0 && addCounter == 2) {
                        addCounter = 0;
                        revealReady = false;
                        entryCount++;
                    }

                    // Fade-in adds 70 per tick: 70, 140, 210, then 255 after clamping. A label is
                    // therefore fully shown on the fourth tick.
                    for (int i = 0; i < entryCount && i < entryLabels.length; i++) {
                        if (entryHidden[i] && entryAlpha[i] < 255) {
                            entryAlpha[i] += 70;
                            if (entryAlpha[i] >= 255) {
                                entryAlpha[i] = 255;
                                entryHidden[i] = false;
                            }
                        }
                    }

                    // Row 4 holds the total and counts even while hidden. The other rows wait
                    // until their fade-in has finished.
                    for (int i = 0; i < entryCount; i++) {
                        if (i == 4) {
                            advanceRow(i);
                        } else if (!entryHidden[i]) {
                            advanceRow(i);
                        }
                    }

                    // Row 4 only starts counting once entryCount is 5, and its target is the sum
                    // of the others. This therefore ends the phase only after every row has
                    // counted.
                    if (entryValues[4] == entryTargets[4]) {
                        setPhase(5);
                    }
                    break;

                case 5:
                    // pendingAction3 is consumed once and reset to -1. 1 leads to 43 on stage 7
                    // and 20 otherwise, 2 leads to 24, and 3 leads to 22.
                    if (pendingAction3 != -1) {
                        switch (pendingAction3) {
                            case 1:
                                handleKey(40);
                                setLevel(stage == 7 ? (43) : (20));
                                break;

                            case 2:
                                handleKey(40);
                                setLevel(24);
                                break;

                            case 3:
                                handleKey(40);
                                setLevel(22);
                                break;
                        }

                        pendingAction3 = -1;
                    }
                    break;
            }

            bonusPending = false;
        }

        if (request == 2) {
            short[][] art = charTable[(38)];
            if (gameMode == (17)) {
                art = charTable[(39)];
            }

            switch (pendingAction2) {
                case 0:
                    drawBackground();
                    break;

                case 1:
                    drawBackground();
                    if (gameMode == 0) {
                        // On an 800 px wide canvas the panel is drawn 27 px further left.
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawTextAt(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 17);
                    }
                    break;

                case 2:
                    drawBackground();
                    if (gameMode == 0) {
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawTextAt(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 17);
                    }
                    drawTitle();
                    drawStats();
                    drawEntryIcons();
                    break;

                case 3:
                    drawBackground();
                    if (gameMode == 0) {
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawTextAt(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 17);
                    }
                    drawTitle();
                    drawStats();
                    drawEntryIcons();
                    break;

                case 4:
                    drawBackground();
                    if (gameMode == 0) {
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawTextAt(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 3);
                    }
                    drawTitle();
                    drawStats();
                    drawEntryIcons();
                    drawLabels();
                    drawEntries();
                    break;

                case 5:
                    drawBackground();
                    if (gameMode == 0) {
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawTextAt(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 3);
                    }
                    drawTitle();
                    drawStats();
                    drawLabels();
                    drawEntries();
                    drawEntryIcons();

                    // The hint shows for two seconds, measured from startMillis, which is set on
                    // entering phase 5.
                    if (bonusHint && System.currentTimeMillis() < startMillis + 2000L) {
                        // bonusHint is only ever set for stages 1, 3 and 5, so stage / 2 picks
                        // index 0, 1 or 2.
                        int stringId = labelIds[stage / 2];

                        sprites[0].drawFrame(graphics, 100, (float) (GLLib.canvasWidth >> 1),
                                (float) (GLLib.canvasHeight >> 1), 0);
                        drawGradientBox(((GLLib.canvasWidth >> 1) - 149), ((GLLib.canvasHeight >> 1) - 46), 303.0f, 88.0f,
                                -670873748, -671014325, 32);

                        currentTextChars = fontLarge.wrapLines(localizeString(stringId), 150 + 53);
                        int mode = gameMode;
                        fontLarge.drawTextWrap(graphics, localizeString(stringId), currentTextChars,
                                (GLLib.canvasWidth >> 1), (GLLib.canvasHeight >> 1), 10, 3);
                    }
                    break;
            }

            drawLayer(mapFrameId(gameMode, 36), false);
        }

        // Leaving saves progress, scores and counters. It also clears bonusPending and confirmed,
        // so the next entry starts without a pending skip.
        if (request == 3) {
            buttonStates[mapFrameId(gameMode, 36)] = 2;
            setSlotState(mapFrameId(gameMode, 36), false, false);
            setSpriteVisible(mapFrameId(gameMode, 36), false);
            saveProgress();
            saveScores();
            saveCounters();
            bonusPending = false;
            confirmed = false;
        }

        if (request == 4) {
            moveDirection(0, true);
            inputLocked2 = false;
        }

        if (request == 5) {
            inputLocked2 = true;
        }
    }

    public static void resetOrigin() {
        // 60, 150 matches the offset of the other buttons in the first row.
        originX = (60);
        originY = (150);
    }

    /**
     * Moves a row's shown value one rate step toward its target and clamps it there. Positive
     * targets count up from below, a zero target leaves the value alone, and a negative target
     * counts down from above.
     */
    private static void advanceRow(int idx) {
        if (entryTargets[idx] > 0) {
            if (entryValues[idx] < entryTargets[idx]) {
                entryValues[idx] += rowRates[idx];
                if (entryValues[idx] >= entryTargets[idx]) {
                    entryValues[idx] = entryTargets[idx];
                }
            }
        } else if (entryValues[idx] > entryTargets[idx]) {
            entryValues[idx] += rowRates[idx];
            if (entryValues[idx] <= entryTargets[idx]) {
                entryValues[idx] = entryTargets[idx];
            }
        }
    }

    public static void resetCounters() {
        dragging2 = false;
        dragStartX = 0;
        dragStartY = 0;
        dragStartTime = 0;
    }

    /**
     * Stores the phase first, then prepares the state that the update for that phase reads.
     */
    private static void setPhase(int ph7) {
        pendingAction2 = ph7;
        switch (ph7) {
            case 0:
                phaseTicks = 0;
                break;

            case 1:
                panelValues[0] = panelX2;
                panelValues[1] = panelY2;
                panelValues[2] = 0;
                panelValues[3] = 5;
                panelValues[4] = -1;
                panelValues[5] = 0;
                panelValues[6] = 0;
                panelValues[7] = 1;
                panelValues[8] = 0;
                panelValues[9] = 100;
                panelValues[10] = 0;
                panelValues[10] = 1;
                panelValues[9] = 150;
                // Columns 10 and 9 end as 1 and 150. barStep is (150 - 100) / 5 = 10, so phase 1
                // brings column 9 back to 100 in five ticks.
                barStep = (panelValues[9] - 100) / 5;
                barSteps = 0;
                break;

            case 2:
                entryCount = 0;
                barTarget = resultBase - 1127;
                barValue = 0;
                // A resultBase below 1127 gives a negative target. For example, -400 gives a rate
                // of -100 and four steps.
                barRate = barTarget / 4;
                break;

            case 3:
                // With target 577 the rate is 144. The value goes 144, 288, 432, 576, then clamps
                // to 577 on the fifth tick, and phase 4 begins on the tick after.
                timeBarTarget = 577;
                timeBarValue = 0;
                timeBarRate = timeBarTarget / 4;

                // starState: 0 means not earned, 1 earned and still to animate, 2 shown as earned.
                boolean star0 = meetsRequirement(0);
                starState[0] = (byte) (star0 ? 1 : 0);
                boolean star1 = meetsRequirement(1);
                starState[1] = (byte) (star1 ? 1 : 0);
                boolean star2 = meetsRequirement(2);
                starState[2] = (byte) (star2 ? 1 : 0);
                boolean star3 = meetsRequirement(3);
                starState[3] = (byte) (star3 ? 1 : 0);
                boolean star4 = meetsRequirement(4);
                starState[4] = (byte) (star4 ? 1 : 0);

                for (int i = 0; i < 5; i++) {
                    // Stars are spaced 65 px apart from x 277: 277, 342, 407, 472, 537. Column 4
                    // at -1 means no animation has started.
                    entryFlags[i][0] = 277 + i * 65;
                    entryFlags[i][1] = 320;
                    entryFlags[i][2] = 0;
                    entryFlags[i][3] = (65);
                    entryFlags[i][4] = (-1);
                    entryFlags[i][5] = 0;
                    entryFlags[i][6] = 0;
                    entryFlags[i][7] = 1;
                    entryFlags[i][8] = 0;
                    entryFlags[i][9] = 100;
                    entryFlags[i][10] = 0;
                }

                for (int i = 0; i < 5; i++) {
                    if (starState[i] == 2) {
                        entryFlags[i][3] = (71);
                    }
                }
                break;

            case 4:
                revealReady = false;
                entryCount = 0;
                addCounter = 0;

                // elapsedTime is in milliseconds, so 125000 gives "02:05". Minutes of 100 or more
                // print with three digits.
                int totalSec = elapsedTime / 1000;
                int timeMin = totalSec / 60;
                int timeSec = totalSec % 60;

                entryLabels[0] = formatNumber(bestTime2);
                entryLabels[1] = (timeMin < 10 ? "0" : "")
                        + timeMin + ":" + (timeSec < 10 ? "0" : "") + timeSec;
                entryLabels[2] = formatNumber(bestScore2);
                entryLabels[3] = formatNumber(bonusLevel);

                entryTargets[0] = bestTime2 * 10;
                // The 500 bonus needs whole seconds strictly below minTime[stage]. With minTime
                // 90, 89.9 s truncates to 89 and earns it, while 90.0 s gives 0 and does not.
                entryTargets[1] = (minTime[stage] - elapsedTime / 1000 > 0) ? (500) : (0);
                entryTargets[2] = bestScore2 * 10;
                int bonusPoints;
                switch (bonusLevel) {
                    case 0:
                        bonusPoints = 500;
                        break;
                    case 1:
                        bonusPoints = 300;
                        break;
                    case 2:
                        bonusPoints = 100;
                        break;
                    default:
                        bonusPoints = 0;
                        break;
                }
                entryTargets[3] = bonusPoints;
                entryTargets[4] = entryTargets[0] + entryTargets[1]
                        + entryTargets[2] + entryTargets[3];

                saveProgress3();
                // Coins are credited on entering phase 4, before the rows count up, so skipping
                // the animation does not change the award.
                addCoins(entryTargets[4]);
                saveCounters();

                for (int i = 0; i < entryLabels.length; i++) {
                    entryAlpha[i] = 0;
                    entryHidden[i] = true;
                }
                for (int i = 0; i < 5; i++) {
                    entryValues[i] = 0;
                    // Every target is a multiple of 10, so a fifth of it is exact and nonzero
                    // unless the target is 0. For example, 500 counts up by 100 in five ticks.
                    rowRates[i] = entryTargets[i] / 5;
                }
                break;

            case 5:
                startMillis = System.currentTimeMillis();
                break;
        }
    }

    private static void drawPanels() {
        if (canOpenMenu()) {
            for (int i = 0; i < levelCount; i++) {
                // A level's mode buttons show unless the matching bit of disabledMask is set: bit
                // 0 for inputMode 0, bit 1 for inputMode 1.
                if (itemCounts[i] >= GameWorld.cellGrid[i][6]
                        && (inputMode != 0 || (disabledMask & 1) == 0)
                        && (inputMode != 1 || (disabledMask & 2) == 0)) {
                    buttons[(i << 2) + 11].render();
                }

                if ((inputMode != 0 || (disabledMask & 1) == 0)
                        && (inputMode != 1 || (disabledMask & 2) == 0)) {
                    buttons[(i << 2) + 8].render();
                }

                // The arc shows the unfilled part of a 270 degree gauge. With 1 of 3 done, 90 is
                // filled and the arc starts at 225, sweeping 180. The product is formed before
                // dividing. cellGrid[i][6] must be nonzero.
                if (270 - itemCounts[i] * 270 / GameWorld.cellGrid[i][6] > 0) {
                    z target = GLLib.graphics;
                    GLLib.fillArc(23.0f, (i * 74 + 116),
                            73.0f, 73.0f,
                            135 + itemCounts[i] * 270 / GameWorld.cellGrid[i][6],
                            (270 - itemCounts[i] * 270 / GameWorld.cellGrid[i][6]));
                }

                setClip(0, 0, 0, 0);
                sprites[4].drawFrameOffset(graphics, 19, 0, 60, 150 + (i * 74), 0);
                setClip(0, 0, screenWidth, screenHeight);

                buttons[(i << 2) + 10].render();
                setClip(35, 122, 50, 56);
                buttons[(i << 2) + 9].render();
                setClip(0, 0, screenWidth, screenHeight);
            }

            buttons[25].render();
            buttons[26].render();

            if ((inputMode != 0 || (disabledMask & 1) == 0) && inputMode == 1) {
                int mask = disabledMask;
            }

            if (keyPressed) {
                buttons[27].render();
            }
        }

        int step = slideStep;
    }

    /**
     * Requests equal to activeParam are ignored. Otherwise the 30 slots are cleared. A previous
     * pick that differs from the new one is pushed onto gridData with its state.
     */
    public static void setLevel(int ii1) {
        if (ii1 != activeParam) {
            for (int i = 0; i < 30; i++) {
                clearSlot(i);
            }

            slideEndX = -5;
            if (hasPick && currentParam != -1 && currentParam != ii1) {
                gridData[gridCount][0] = currentState;
                gridData[gridCount][1] = currentParam;
                gridCount++;
            }

            currentState = 0;
            currentParam = ii1;
            hasPick = true;
        }
    }

    private static boolean[] progressDone;
    private static int gameMode;
    private static int currentState;
    public static int currentParam;

    private static String label;
    public static int cursorX2;
    public static int cursor2;

    private static int[][] gridData;
    private static int gridCount;
    private static short[][][] charTable;

    public static int slideEndX;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragStartTime;
    private static int[] buttonStates;
    private static boolean resetRequested;
    private static int savedPhase;
}
