package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib implements SizeConstants, ScreenConstants, MenuConstants {
    public static byte[] saveData;
    public static int stage;
    public static int difficulty;
    static int lastKey;
    static int nextWorldIndex;
    private static String[][] menuTable2;
    private static int sliderStart;
    private static int sliderLimitA;
    private static int sliderLimitB;
    private static int sliderLimitC;
    static int currentPage;
    private static int[] rectA;
    private static int[] rectB;
    private static int gameMode;
    static SpriteSheet[] sprites;
    private static int dragCountD;
    private static int startX;
    private static int startY;
    private static int pendingAction3;
    private static String label;
    private static String[] labels;
    private static String[][] deviceTable;
    private static boolean needsOptimize;
    private static boolean musicOn2;
    static int baseFrame;
    private static int[] tempBounds;
    private static int[][] actionQueue;
    private static int scoreA;
    private static int scoreB;
    static int fxCounter;
    private static boolean remapEnabled;
    private static boolean dialogOpen;
    static int coins;
    static int coinsText;
    static int itemA;
    private static int dialogType;
    private static int dialogParam;
    private static boolean dialogPending;
    public static int counter;
    public static SoundManager[] buttons;
    static int cameraX;
    static int cameraY;
    static boolean bonusPending;
    static int bonusTimer;
    static int bonusIndex;
    static int shakeTimer;
    static boolean debugOverlay;
    public static boolean soundOn2;
    private static boolean bonusActive;
    static int bonusStatus;
    private static boolean specialActive;
    private static int specialValue;
    private static int[] entryTargets;
    static int cameraX2;
    private static short[][][] charTable;
    private static short[][] cellFlags2;
    private static int previousLayer;
    private static int activeLayer;
    private static int[] layerIndex;
    private static int layerCount;
    private static boolean[] layerDirty;
    private static int[][] layerOrigins;
    private static int[] slotFlags;
    private static int[] itemValues;
    private static int[] itemTimes;
    private static int[] countValue;
    private static int[] countLimit;
    private static int[] itemIcons;
    public static int bestTime2;
    public static int elapsedTime;
    public static int bestScore2;
    public static int bonusLevel;
    public static int hitCountE;
    private static int[] rankTimesC;
    private static int maxIndex;
    private static boolean[] itemEnabled;
    private static int[] itemTypes;
    public static boolean[] debugFlags;
    private static final String[] toggleNames;

    /**
     * j is a bit mask: when flag is true, prepareCache runs once per set bit. stop frees the data
     * only together with flag, and flag1 enables the sheet flag.
     */
    private static SpriteSheet loadSpriteSheet(int i, int j, boolean flag, boolean stop, boolean flag1) {
        int k = 0;
        SpriteSheet spritesheet = new SpriteSheet();
        // menuTable2 rows are profile, from id, to id. Rows are checked in order, so a later
        // matching row sees the already remapped id.
        if (remapEnabled) {
            for (int l = 0; l < menuTable2.length; l++) {
                if (menuTable2[l][0].toUpperCase().equals(GLLib.deviceProfile)) {
                    if (Integer.parseInt(menuTable2[l][1]) == i) {
                        i = Integer.parseInt(menuTable2[l][2]);
                    }
                }
            }
        }
        String deviceName = System.getProperty("microedition.device");
        // deviceTable rows are model name, optimize, force power of two. Matching ignores case and
        // the first match wins; with no match the previous settings stay.
        for (int row = 0; row < deviceTable.length; row++) {
            if (deviceTable[row][0].toUpperCase().equals(deviceName.toUpperCase())) {
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append("################################### DETECTED PHONE MODEL = ");
                stringbuffer.append(deviceName.toUpperCase());
                stringbuffer.append("/");
                stringbuffer.append(deviceTable[row][0].toUpperCase());
                stringbuffer.append(", isNeedToOptimize = ");
                stringbuffer.append(needsOptimize);
                stringbuffer.append(", isNeedToForcePow2 = ");
                stringbuffer.append(musicOn2);
                stringbuffer.toString();
                needsOptimize = deviceTable[row][1].equals("true");
                musicOn2 = deviceTable[row][2].equals("true");
                break;
            }
        }
        FeatureFlags.forcePow2 = musicOn2;
        FeatureFlags.needOptimize = needsOptimize;
        // When optimizing, only profile "/7" keeps full quality, and only for resources 0, 1, 50,
        // 70, 71 and 72.
        if (needsOptimize) {
            if (GLLib.deviceProfile.equals("/7")) {
                if (i == 50 || i == 0 || i == 1 || i == 70 || i == 72 || i == 71) {
                    GLLib.imageQualityMask = 0xffffffff;
                } else {
                    GLLib.imageQualityMask = 0;
                }
            } else {
                GLLib.imageQualityMask = 0;
            }
        } else {
            GLLib.imageQualityMask = 0xffffffff;
        }
        spritesheet.load(getResourceData(i));
        if (flag1) {
            spritesheet.enableFlag();
        }
        // j must not be negative, since the signed shift never reaches 0. For j = 5 (binary 101) k
        // runs 0 to 2 and the cache is prepared twice.
        for (; j >> k != 0; k++) {
            if ((j >> k & 1) != 0 && flag) {
                SpriteSheet.prepareCache();
            }
        }

        if (flag && stop) {
            spritesheet.clearData();
        }
        return spritesheet;
    }

    /**
     * Redraws one slider row, clipped to a 17-pixel band; type 18 uses the sliderLimitC row, all
     * other types the sliderLimitA row.
     */
    private static void drawHighlight(int slot, int type, int idx) {
        if (gameMode != 17) {
            setClip((sliderStart - 2) + offsetX, (type == 18 ? sliderLimitC + 2 : sliderLimitA + 2) + offsetY, idx - ((sliderLimitB - 2)), 17);
        } else {
            setClip(offsetX + (idx + 34), (type == 18 ? sliderLimitC + 2 : sliderLimitA + 2) + offsetY, sliderLimitB + 206 - 2 - 34, 17);
        }
        // The tile before type is drawn first, then the object over it.
        drawTile(slot, type - 1, offsetX, offsetY + 0);
        drawObject(slot, type, getTileAttr(slot, type, 2), (type == 18 ? sliderLimitC : sliderLimitA + 2));
        setTileFlagBit(slot, type, true);
        // The clip goes back to the full screen so later drawing isn't cut to the band.
        setClip(0, 0, GLLib.screenWidth, GLLib.screenHeight);
    }

    private static void openDialog(int type, int param, boolean pending) {
        dialogType = type;
        dialogParam = param;
        dialogPending = pending;
        setLevel(28);
    }

    private static void setSlotState(int slot, boolean isOn, boolean isOff) {
        slotFlags[slot] = 0;
        // Same as isOn || !isOff: layerDirty follows isOn, except when only isOff is set, which
        // leaves it unchanged.
        if (isOn || !isOn && !isOff) {
            layerDirty[slot] = isOn;
        }
        if (isOn) {
            int[] layers = layerIndex;
        }
        if (isOff) {
            int[] layers = layerIndex;
        }
    }

    // Registers every actor definition in the data and sizes the save buffer to fit them.
    private static void loadActorDefinitions(byte[] data) {
        // Fixed part of the save buffer; each actor adds bytes for its flags below.
        int bufferSize = 10 + 23;
        int offset = 0;
        while (offset < data.length) {
            // Record layout: id byte, unsigned short, two signed shorts, count byte n, then n
            // shorts, 8 + 2n bytes in all.
            int actorId = data[offset] & 0xff;
            int firstValue = 0xffff & readShort(data, offset + 0x1);
            short[] values = new short[3];
            values[0] = (short) readShort(data, offset + 0x3);
            values[1] = (short) readShort(data, offset + 0x5);
            values[2] = (short) (0xff & data[offset + 0x7]);
            // params has at least 6 entries and the unused tail stays 0. For n = 2 the record is
            // 12 bytes and params is 6 long with params[5] = 0.
            int paramCount = values[2] + 3;
            if (paramCount < 6) {
                paramCount = 6;
            }
            int[] params = new int[paramCount];
            params[0] = firstValue;
            params[1] = values[0];
            params[2] = values[1];
            // Data must end on a record boundary, or the reads run past the end of the array and
            // throw.
            offset += 8;
            int l = 3;
            while (l < values[2] + 3) {
                params[l] = readShort(data, offset);
                l++;
                offset += 2;
            }
            Actor.createFromData(actorId, params);
            int flags = Actor.levelValues[actorId];
            int extraSize = 0;
            // Bytes per flag bit: 2 adds 4; 16, 4 and 64 add 8 each; 32 adds 12; 128 and 256 add
            // one each; 8 adds 4 per count from clampValue(id, 13). Flags 2|16|128 add 13.
            if ((flags & 2) != 0) {
                extraSize = 0 + 4;
            }
            if ((flags & 16) != 0) {
                extraSize += 8;
            }
            if ((flags & 32) != 0) {
                extraSize += 12;
            }
            if ((flags & 4) != 0) {
                extraSize += 8;
            }
            if ((flags & 8) != 0 && Actor.clampValue(actorId, 13) > 0) {
                extraSize += Actor.clampValue(actorId, 13) << 2;
            }
            if ((flags & 64) != 0) {
                extraSize += 8;
            }
            if ((flags & 128) != 0) {
                extraSize++;
            }
            if ((flags & 256) != 0) {
                extraSize++;
            }
            bufferSize += extraSize;
        }
        // tickAll runs once, after every actor has been created.
        Actor.tickAll();
        // The buffer is sized only on the first call; later calls keep the existing array even
        // when the new data needs more room.
        if (saveData == null) {
            saveData = new byte[bufferSize];
        }
    }

    /**
     * Tests a 5x5 box around x,y (x-2 to x+3) against a rectangle at x2,y2 with width x3 and
     * height y3; touching edges count. Shared arrays hold the boxes, so calls must not overlap.
     */
    static boolean intersects(int x, int y, int x2, int y2, int x3, int y3) {
        rectA[0] = x - 2;
        rectA[1] = y - 2;
        rectA[2] = 5;
        rectA[3] = 5;
        rectB[0] = x2;
        rectB[1] = y2;
        rectB[2] = x3;
        rectB[3] = y3;
        return rectA[0] + rectA[2] >= rectB[0] && rectA[0] <= rectB[0] + rectB[2] && rectA[1] + rectA[3] >= rectB[1] && rectA[1] <= rectB[1] + rectB[3];
    }

    /**
     * Rectangles are x, y, width, height. Touching edges count as overlap, e.g. 0,0,10,10 and
     * 10,0,5,5.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y1 + h1 >= y2 && y1 <= y2 + h2 && x1 + w1 >= x2 && x1 <= x2 + w2;
    }


    /**
     * Runs the touch triggers of each open layer and returns true once a button release or a zone
     * hit is found; the result code goes to pendingAction3.
     */
    private static boolean updateLevelTriggers() {
        boolean isHit = false;
        // After the first hit no other layer is tested, but the loop keeps going so the check at
        // the bottom can still stop it.
        for (int i = 0; i < layerCount; i++) {
            if (!isHit) {
                int slotIndex = layerIndex[i];
                if (layerDirty[i] && (slotFlags[i] & 1) == 0) {
                    int baseX = layerOrigins[i][0];
                    int baseY = layerOrigins[i][1];
                    int activeCell = -1;
                    int cellCount = charTable[slotIndex].length;
                    scan: {
                        if (isTouchEvent(7)) {
                            // set when a zone trigger was tested, and when any of them was hit
                            boolean trViewing = false;
                            boolean hitRaw = false;
                            // Cells are walked from last to first so the later, topmost cell wins,
                            // and the walk stops at the first button that fires.
                            for (int j = cellCount - 1; j >= 0 && activeCell == -1; j--) {
                                switch (getTileAttr(slotIndex, j, 0)) {
                                    case 106: {
                                        boolean trTouched;
                                        if (hasFlag(cellFlags2[slotIndex][j], 4)) {
                                            trTouched = false;
                                        } else if (getTileAttr(slotIndex, j, 10) == 0) {
                                            trTouched = false;
                                        } else {
                                            int[] tempBounds = GameEngine.tempBounds;
                                            boolean hasTFlag1 = hasFlag(cellFlags2[slotIndex][j], 1);
                                            boolean hasTFlag2 = hasFlag(cellFlags2[slotIndex][j], 2);
                                            boolean hasTFlag4 = hasFlag(cellFlags2[slotIndex][j], 4);
                                            short[] cellData = charTable[slotIndex][j];
                                            short sheetIdx = cellData[5];
                                            SpriteSheet spSheet = sprites[sheetIdx];
                                            if (spSheet != null) {
                                                short drawID;
                                                // Frame choice by priority: flag 4 uses
                                                // cellData[13], or [6] when that is -1; flag 2 uses
                                                // [12] when it is not -1; flag 1 uses [8]; otherwise
                                                // [6].
                                                if (hasTFlag4) {
                                                    if (cellData[13] != -1) {
                                                        drawID = cellData[13];
                                                    } else {
                                                        drawID = cellData[6];
                                                    }
                                                } else if (hasTFlag2 && cellData[12] != -1) {
                                                    drawID = cellData[12];
                                                } else if (hasTFlag1) {
                                                    drawID = cellData[8];
                                                } else {
                                                    drawID = cellData[6];
                                                }
                                                if (spSheet.getFrameDelta(drawID) > 0) {
                                                    spSheet.getFrameOffsetsInto(drawID, 0, tempBounds, 0);
                                                    tempBounds[0] += cellData[2] + baseX;
                                                    tempBounds[1] += cellData[3] + baseY;
                                                    // Width and height become right and bottom edges,
                                                    // since isInRect takes two corners. Offset 4,6 with
                                                    // size 20,10 at origin 100,50 gives 104,56 to
                                                    // 124,66.
                                                    tempBounds[2] += tempBounds[0];
                                                    tempBounds[3] += tempBounds[1];
                                                } else {
                                                    spSheet.computeFrameBoundsNoFlip(tempBounds, drawID, cellData[2] + baseX, cellData[3] + baseY);
                                                }
                                            }
                                            if (isInRect(startX, startY, tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3])) {
                                                boolean pressed = false;
                                                // Event 3 only marks the cell as pressed. The button
                                                // fires on event 4, the release inside its bounds,
                                                // which also clears the mark.
                                                if (isTouchEvent(3)) {
                                                    pressed = true;
                                                    setCellBit(slotIndex, j, true);
                                                }
                                                if (isTouchEvent(4)) {
                                                    pressed = true;
                                                    setCellBit(slotIndex, j, false);
                                                    trTouched = true;
                                                } else {
                                                    trTouched = false;
                                                }
                                                if (pressed) {
                                                    int dragCountD2 = dragCountD;
                                                    // The touch is consumed so later handlers in the
                                                    // same frame don't see it, except when cameraX2 is
                                                    // 41.
                                                    if (cameraX2 != 41) {
                                                        resetFrameInput();
                                                    }
                                                }
                                            } else {
                                                setCellBit(slotIndex, j, false);
                                                trTouched = false;
                                            }
                                        }
                                        if (trTouched) {
                                            activeCell = j;
                                        }
                                        break;
                                    }
                                    case 110:
                                        if (getTileAttr(slotIndex, j, 7) != 0 && isTouchEvent(5)) {
                                            int trRectX = getTileAttr(slotIndex, j, 2) + baseX;
                                            int trRectY = getTileAttr(slotIndex, j, 3) + baseY;
                                            // Right and bottom are inclusive, hence the minus one:
                                            // x 10 with width 20 covers 10 to 29.
                                            int trRectW = (getTileAttr(slotIndex, j, 5) + trRectX) - 1;
                                            int trRectH = (getTileAttr(slotIndex, j, 6) + trRectY) - 1;
                                            boolean inside = isInRect(startX, startY, trRectX, trRectY, trRectW, trRectH);
                                            if (inside) {
                                                // A zone hit moves focus to this layer and remembers
                                                // the layer it came from.
                                                if (slotIndex != activeLayer) {
                                                    previousLayer = activeLayer;
                                                    activeLayer = slotIndex;
                                                }
                                            }
                                            hitRaw = inside | hitRaw;
                                            trViewing = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Zones were tested, none was hit and this layer had focus, so it
                            // loses focus; previousLayer then makes the check below report -2.
                            if (trViewing && !hitRaw && slotIndex == activeLayer) {
                                previousLayer = activeLayer;
                                activeLayer = -1;
                            }
                            // While this layer holds focus, its touches are consumed.
                            if (slotIndex == activeLayer) {
                                int dragCountD2 = dragCountD;
                                resetFrameInput();
                            }
                            // -3 means a zone was hit but no button fired; the jump skips the -2
                            // check.
                            if (trViewing && hitRaw && activeCell == -1) {
                                activeCell = -3;
                                break scan;
                            }
                        }
                        if (previousLayer == slotIndex) {
                            previousLayer = -1;
                            activeCell = -2;
                        }
                    }
                    // Codes: 0 or more is the button cell, -3 a zone hit, -2 focus left this layer
                    // (stored but not counted as a hit), -1 nothing.
                    if (activeCell >= 0 || activeCell == -3) {
                        pendingAction3 = activeCell;
                        isHit = true;
                    } else if (activeCell == -2) {
                        pendingAction3 = activeCell;
                    }
                }
            }
            // A dirty layer with bit 2 set blocks every layer after it.
            if ((slotFlags[i] & 2) != 0 && layerDirty[i]) {
                break;
            }
        }
        return isHit;
    }

    // Writes the per-stage results into the save record as big-endian ints.
    private static void saveProgress3() {
        // stage indexes all six tables, which hold 11 entries each, so it must be 0 to 10.
        itemValues[stage] = bestTime2;
        // Stored as elapsedTime divided by 1000, e.g. 83500 becomes 83.
        itemTimes[stage] = elapsedTime / 1000;
        countValue[stage] = bestScore2;
        countLimit[stage] = bonusLevel;
        itemIcons[stage] = isLateGame() ? hitCountE : entryTargets[4];
        rankTimesC[stage] = 1;
        byte[] record = readRecord("THOR_THE_DARK_WORLD");
        record[17] = (byte) ((dialogOpen = true) ? 1 : 0);
        // From byte 32 there are six tables of 11 ints, 44 bytes each, at 32, 76, 120, 164, 208
        // and 252, so the record must be at least 296 bytes long.
        int k;
        for (k = 0; k < 11; k++) {
            // High byte first: 300 is written as 00 00 01 2C.
            record[(k << 2) + 32] = (byte) (itemValues[k] >> 24);
            record[(k << 2) + 32 + 1] = (byte) (itemValues[k] >> 16);
            record[(k << 2) + 32 + 2] = (byte) (itemValues[k] >> 8);
            record[(k << 2) + 32 + 3] = (byte) (itemValues[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 44] = (byte) (itemTimes[k] >> 24);
            record[(k << 2) + 32 + 44 + 1] = (byte) (itemTimes[k] >> 16);
            record[(k << 2) + 32 + 44 + 2] = (byte) (itemTimes[k] >> 8);
            record[(k << 2) + 32 + 44 + 3] = (byte) (itemTimes[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 88] = (byte) (countValue[k] >> 24);
            record[(k << 2) + 32 + 88 + 1] = (byte) (countValue[k] >> 16);
            record[(k << 2) + 32 + 88 + 2] = (byte) (countValue[k] >> 8);
            record[(k << 2) + 32 + 88 + 3] = (byte) (countValue[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 132] = (byte) (countLimit[k] >> 24);
            record[(k << 2) + 32 + 132 + 1] = (byte) (countLimit[k] >> 16);
            record[(k << 2) + 32 + 132 + 2] = (byte) (countLimit[k] >> 8);
            record[(k << 2) + 32 + 132 + 3] = (byte) (countLimit[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 176] = (byte) (itemIcons[k] >> 24);
            record[(k << 2) + 32 + 176 + 1] = (byte) (itemIcons[k] >> 16);
            record[(k << 2) + 32 + 176 + 2] = (byte) (itemIcons[k] >> 8);
            record[(k << 2) + 32 + 176 + 3] = (byte) (itemIcons[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32] = (byte) (itemValues[k] >> 24);
            record[(k << 2) + 32 + 1] = (byte) (itemValues[k] >> 16);
            record[(k << 2) + 32 + 2] = (byte) (itemValues[k] >> 8);
            record[(k << 2) + 32 + 3] = (byte) (itemValues[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 220] = (byte) (rankTimesC[k] >> 24);
            record[(k << 2) + 32 + 220 + 1] = (byte) (rankTimesC[k] >> 16);
            record[(k << 2) + 32 + 220 + 2] = (byte) (rankTimesC[k] >> 8);
            record[(k << 2) + 32 + 220 + 3] = (byte) (rankTimesC[k]);
        }
        // A failed write is only printed; the tables in memory already hold the new values.
        try {
            writeRecord("THOR_THE_DARK_WORLD", record);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void drawOptionsMenu() {
        // Menu 32 in mode 17, menu 3 otherwise.
        int i = gameMode == 17 ? 32 : 3;
        setTileFlagBit(i, 21, stage != 0);
        setTileFlagBit(i, 22, stage != 7);
        setFlagMask(i, 24, itemEnabled[maxIndex]);
        // Entries run 0 to 7: the left arrow is off at 0 and the right one at 7.
        setFlagMask(i, 21, maxIndex != 0);
        setFlagMask(i, 22, maxIndex != 7);
        setTileFlagOn(i, 23, !itemEnabled[maxIndex]);
        setTileFlagBit(i, 24, itemEnabled[maxIndex]);
        setTileFlagOn(i, 25, itemEnabled[maxIndex]);
        markFlag(i, 25);
        resetTimer(i, 25);
        for (int j = 9; j <= 13; j++) {
            // Style 4 marks entries whose rankTimesC is 1, style 3 the rest.
            setTileValue(i, j, 8, rankTimesC[maxIndex] == 1 ? 4 : 3);
            setTileFlag18(i, j, itemEnabled[maxIndex]);
        }
        for (int j = 29; j <= 33; j++) {
            setTileValue(i, j, 8, rankTimesC[maxIndex] == 1 ? 4 : 3);
            setTileFlag18(i, j, itemEnabled[maxIndex]);
            // Tiles 29 to 33 take stat texts 0 to 4.
            setLabel(i, j, getStatText(j - 29));
        }
        setLabel(i, 3, localizeString(itemTypes[maxIndex]));
        // Every mode except 0 hides tiles 25 to 28 and shows 35 to 38.
        if (gameMode == 17) {
            setTileFlagOn(i, 25, false);
            setTileFlag18(i, 38, itemEnabled[maxIndex]);
            setTileFlagOn(i, 26, false);
            setTileFlag18(i, 35, true);
            setTileFlagOn(i, 27, false);
            setTileFlag18(i, 36, true);
            setTileFlagOn(i, 28, false);
            setTileFlag18(i, 37, true);
        } else if (gameMode != 0) {
            setTileFlagOn(i, 25, false);
            setTileFlag18(i, 38, itemEnabled[maxIndex]);
            setTileFlagOn(i, 26, false);
            setTileFlag18(i, 35, true);
            setTileFlagOn(i, 27, false);
            setTileFlag18(i, 36, true);
            setTileFlagOn(i, 28, false);
            setTileFlag18(i, 37, true);
        }
    }

    /**
     * debugFlags[4] unlocks every entry. Otherwise entries 0 to 7 open up to scoreA and later ones
     * up to scoreB, by absolute index: scoreA 2 and scoreB 9 open 0, 1, 2, 8 and 9.
     */
    private static void restoreToggles() {
        if (!debugFlags[4]) {
            for (int index = 0; index < itemEnabled.length; index++) {
                if (index <= 7) {
                    if (index <= scoreA) {
                        itemEnabled[index] = true;
                    } else {
                        itemEnabled[index] = false;
                    }
                } else if (index <= scoreB) {
                    itemEnabled[index] = true;
                } else {
                    itemEnabled[index] = false;
                }
            }
        } else {
            for (int index = 0; index < itemEnabled.length; index++) {
                itemEnabled[index] = true;
            }
        }
    }

    private static void drawToggleLabels() {
        for (int i = 0; i < debugFlags.length; i++) {
            if (debugFlags[i]) {
                // Labels sit on even ids from 4 (4, 6, 8, ...), and "on" or "off" is appended with
                // no space. toggleNames needs as many entries as debugFlags.
                setLabel(4, (i << 1) + 4, new StringBuffer().append(toggleNames[i]).append("on").toString());
            } else {
                setLabel(4, (i << 1) + 4, new StringBuffer().append(toggleNames[i]).append("off").toString());
            }
        }
    }

    // Groups the digits with the separator of the current language.
    private static String formatNumber(int number) {
        int separatorCount = 3;
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        String numberSeparator = "";
        String decimalSeparator = "";
        switch (gameMode) {
            case 1:
            case 3:
            case 5:
                numberSeparator = ".";
                decimalSeparator = ".";
                break;
            case 11:
                separatorCount = 4;
                numberSeparator = ".";
                decimalSeparator = ".";
                break;
            case 0:
            case 15:
                numberSeparator = ",";
                decimalSeparator = ",";
                break;

            case 18:
                numberSeparator = ",";
                decimalSeparator = ".";
                break;
            case 16:
            case 12:
                numberSeparator = " ";
                decimalSeparator = " ";
                break;
            case 10:
                separatorCount = 4;
                numberSeparator = " ";
                decimalSeparator = " ";
                break;
            case 6:
            case 4:
            case 2:

                separatorCount = 4;
                numberSeparator = " ";
                decimalSeparator = " ";
                break;

            // Unlisted modes keep an empty separator, so their digits come out ungrouped.
            default:
                break;
        }
        String numString = String.valueOf(number);
        // Grouping starts only above separatorCount digits. With 3, 1234 becomes 1.234 in mode 1;
        // with 4 (mode 11), 1234 stays as it is and 12345 becomes 12.345.
        if (numString.length() > separatorCount) {
            for (int index = 0; index < numString.length(); index++) {
                buffer.insert(0, numString.charAt(numString.length() - 1 - index));
                // A separator goes before every third digit from the right, never before the
                // leading digit.
                if (index > 0 && index % 3 == 2 && index != numString.length() - 1) {
                    buffer.insert(0, numberSeparator);
                }
            }
        } else {
            buffer.append(number);
        }
        String prefix = "";
        String suffix = "";
        buffer.insert(0, prefix);
        if (suffix.length() > 0 && !"00".equals(suffix)) {
            buffer.append(decimalSeparator);
            if (suffix.charAt(1) == '0') {
                buffer.append(suffix.charAt(0));
            } else {
                buffer.append(suffix);
            }
        }
        buffer.append("");
        return buffer.toString();
    }

    private static void updateSoundState() {
        // bonusPending forces sound off. Otherwise either check turns it on and being outside
        // touch zone 0 turns it off; the off check wins.
        if (bonusPending) {
            soundOn2 = false;
        } else {
            if (isFastAvailable(0) || isInRangeZone(0)) {
                soundOn2 = true;
            }
            if (!isInTouchZone(0)) {
                soundOn2 = false;
            }
        }
        // fxCounter 1 needs currentPage and lastKey both 0. fxCounter 2 needs both nonzero and
        // targetAngle other than -1. Otherwise sound goes off.
        if ((currentPage != 0 || lastKey != 0) && fxCounter == 1 || (currentPage == 0 || lastKey == 0 || Actor.targetAngle == -1) && fxCounter == 2) {
            soundOn2 = false;
        }
        if (soundOn2) {
            setEntryFlag(0, true);
        } else {
            setMenuAnimation(22, false, false);
        }
    }

    public static void resetMenuPosition() {
        bonusStatus = 0;
        // buttons needs at least 22 entries.
        buttons[21].setPosition(0, 0);
        bonusActive = true;
    }

    public static boolean isItemUnlocked(int bit) {
        // Needs a positive bit and debugOverlay set. A mask of several bits passes if any one of
        // them is set in stats[6].
        return bit > 0 && debugOverlay && (Actor.player.stats[6] & bit) != 0;
    }

    public static void clearCurrentItem() {
        // -1 marks no current item, against the 0 set by resetMenuPosition.
        bonusStatus = -1;
        bonusActive = false;
        Actor.player.children[Actor.childSlotA] = null;
    }

    public static void setPendingCommand(int index) {
        specialActive = true;
        specialValue = index;
    }

    public static void clearPendingCommand() {
        specialActive = false;
    }
}
