package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener {
    public static int stage;
    /**
     * Per-slot request bits read by updateSlot: 1 asks for a load, 2 for a release and 4 marks
     * pending work. Bits 8, 16 and 32 are passed to createRenderer as options.
     */
    private static byte[] cellFlags;
    /**
     * Per-sound request bits read by syncSlot: 1 or 4 asks for a load, 2 or 8 for an unload.
     */
    private static byte[] graphicsData;
    private static byte[] levelData;
    public static int selectedIndex;
    static int touchX;
    static int touchY;
    private static short[] shortTableB;
    private static int[] activeItems;
    static boolean soundOn;
    private static int activeSpriteCount;
    private static int currentScreen;
    private static int stateIndex;
    private static boolean actionPending;
    private static boolean actionReady;
    private static int currentIndex;
    private static boolean restartChild;
    private static int screenState;
    private static boolean hasBonus;
    static MenuItem[] sprites;
    private static boolean savedFlag;
    private static String label;
    public static int cursorX2;
    private static byte[] configBytes;
    private static String[] labels;
    private static int[] activeFlags;
    /**
     * Twenty rows of at least nine columns. Column 0 is the code (-1 marks an empty row), 1 the
     * action type, 2 the target argument and 3 the duration (-1 means forever). Column 4 is the
     * move mode, 5 and 6 are coordinates, an offset or a target id, 7 is the start tick and 8 is
     * the owning slot.
     */
    private static int[][] actionQueue;
    private static int activeScriptId;
    private static int maxCount;
    private static GameWorld[] entries;
    private static int[] entryKeys;
    private static boolean restartFlag;
    private static boolean dialogOpen;
    static int[] counters;
    static int coins;
    private static int pendingCount;
    public static int counter;
    public static SoundManager[] buttons;
    private static int groundY;
    static boolean confirmed;
    static boolean bonusPending;
    private static int heightRef;
    private static int levelCount;

    private static boolean updateSlot(int index) {
        boolean changed = false;
        if ((cellFlags[index] & 1) != 0) {
            if (sprites[index] == null) {
                boolean flagA = (cellFlags[index] & 8) != 0;
                boolean flagB = (cellFlags[index] & 16) != 0;
                boolean flagC = (cellFlags[index] & 32) != 0;
                // loadVariant is set only while the current item is 140. It is reset right after
                // creation so it affects just this one renderer.
                if (activeItems[stateIndex] == 140) {
                    if (stage == 0) {
                        // On 800-wide screens in stage 0 only slot 38 takes the variant. The other
                        // branches use fixed slot lists.
                        if (screenWidth == 800) {
                            if (index == 38) {
                                FeatureFlags.loadVariant = true;
                            } else {
                                FeatureFlags.loadVariant = false;
                            }
                        } else if (index == 2 || index == 3 || index == 6 || index == 11 || index == 13 || index == 17 || index == 19 || index == 20 || index == 25 || index == 29 || index == 30 || index == 34 || index == 35 || index == 36 || index == 37 || index == 38 || index == 39 || index == 40 || index == 41 || index == 52 || index == 45 || index == 66 || index == 49 || index == 67 || index == 69) {
                            FeatureFlags.loadVariant = true;
                        } else {
                            FeatureFlags.loadVariant = false;
                        }
                    } else if (screenWidth == 800) {
                        if (index == 2 || index == 3 || index == 6 || index == 11 || index == 19 || index == 20 || index == 25 || index == 30 || index == 35 || index == 38 || index == 52 || index == 45 || index == 67) {
                            FeatureFlags.loadVariant = true;
                        } else {
                            FeatureFlags.loadVariant = false;
                        }
                    } else if (index == 2 || index == 3 || index == 6 || index == 11 || index == 13 || index == 17 || index == 19 || index == 20 || index == 25 || index == 29 || index == 30 || index == 34 || index == 35 || index == 36 || index == 37 || index == 38 || index == 39 || index == 40 || index == 41 || index == 52 || index == 45 || index == 66 || index == 49 || index == 67 || index == 69) {
                        FeatureFlags.loadVariant = true;
                    } else {
                        FeatureFlags.loadVariant = false;
                    }
                }
                // Slots 2 and 3 never get a renderer here, but their request bits are still
                // cleared below.
                if (!(index == 2 || index == 3)) {
                    sprites[index] = createRenderer(index, shortTableB[index], flagA, flagB, flagC);
                }
                // Masking with -8 clears the request bits 1, 2 and 4 and keeps the option bits.
                cellFlags[index] = (byte) (cellFlags[index] & -8);
                FeatureFlags.loadVariant = false;
            }
        } else if ((cellFlags[index] & 2) != 0) {
            // An all-ones value in shortTableB means a full release. Any other value releases only
            // individual modules.
            if ((65535 & shortTableB[index]) == 65535) {
                if (!(index == 2 || index == 3)) {
                    sprites[index].release();
                    sprites[index] = null;
                    cellFlags[index] = (byte) 0;
                }
            } else {
                int mask = buildFlagMask(index);
                int i = 0;
                while (i < 16) {
                    // One module is released for each bit set in both the slot's value and its
                    // mask. For example, 0x0005 with mask 0x0004 releases one.
                    if ((65535 & shortTableB[index] & mask & (1 << i)) != 0) {
                        MenuItem.releaseModule();
                    }
                    i++;
                }
                // Only the release bit is cleared, so the renderer itself stays loaded.
                cellFlags[index] = (byte) (cellFlags[index] & -3);
            }
            shortTableB[index] = (short) 0;
            changed = true;
        } else if ((cellFlags[index] & 4) != 0) {
            changed = true;
        }
        // False after a load request, true after a release or when only the pending bit is set.
        return changed;
    }

    /**
     * Returns true when there is nothing to do, when the sound is already in the wanted state, or
     * after an unload attempt. Returns false after a load attempt.
     */
    private static boolean syncSlot(int index) {
        boolean result = false;
        boolean ok = true;
        if (graphicsData[index] != 0) {
            if ((graphicsData[index] & 5) != 0) {
                if (SoundManager.hasSound(index)) {
                    return ok;
                }
                try {
                    SoundManager.loadSound("/3", index);
                    // Only bit 1 is cleared. A failed load keeps the bit, so the load is retried
                    // on a later call.
                    graphicsData[index] = (byte) (graphicsData[index] & -2);
                } catch (Exception e) {
                }
            } else if ((graphicsData[index] & 10) != 0) {
                if (!SoundManager.hasSound(index)) {
                    return ok;
                }
                try {
                    SoundManager.unloadSound(index);
                } catch (Exception e) {
                }
                result = true;
            }
            ok = result;
        }
        return ok;
    }

    private static void advanceQueue(int slot) {
        int row = 0;
        boolean found = false;
        for (; row < 20; row++) {
            if (actionQueue[row][8] == slot && actionQueue[row][0] != -1) {
                // still running while its duration has not elapsed, or forever when the duration is -1
                boolean active = (GameWorld.selectedSlot - actionQueue[row][7] < actionQueue[row][3]) | (actionQueue[row][3] == -1);
                int mode = actionQueue[row][4];
                switch (actionQueue[row][1]) {
                    case 0:
                    case 3: {
                        GameWorld player = GameWorld.player;
                        if (active) {
                            // On the start tick the child is chosen and aimed. Mode 0 uses
                            // absolute coordinates, mode 1 an offset from the player, and mode 2
                            // an entity found by the id in column 5 with the y offset in column 6.
                            // Other modes clear the child.
                            if (actionQueue[row][7] == GameWorld.selectedSlot) {
                                int id = actionQueue[row][3];
                                if (id == -1) {
                                    id = -1;
                                }
                                if (mode == 0 || 1 == mode || 2 == mode) {
                                    player.setChild(player.findTarget(actionQueue[row][2], id));
                                    if (mode == 0) {
                                        player.getChild().moveTo(actionQueue[row][5], actionQueue[row][6]);
                                    } else if (1 == mode) {
                                        player.getChild().moveTo(player.posX + actionQueue[row][5], player.posY + actionQueue[row][6]);
                                    } else if (2 == mode) {
                                        GameWorld target = GameWorld.findById(actionQueue[row][5]);
                                        player.getChild().moveTo(target.posX, target.posY + actionQueue[row][6]);
                                    }
                                } else {
                                    player.setChild(null);
                                }
                            } else {
                                if (restartChild && player.getChild() != null) {
                                    player.getChild().restartLevel();
                                }
                                // On later ticks modes 1 and 2 are re-aimed because the player or
                                // target may have moved. Mode 0 keeps its first destination.
                                if (1 == mode) {
                                    player.getChild().moveTo(player.posX + actionQueue[row][5], player.posY + actionQueue[row][6]);
                                } else if (2 == mode) {
                                    GameWorld target2 = GameWorld.findById(actionQueue[row][5]);
                                    player.getChild().moveTo(target2.posX, target2.posY + actionQueue[row][6]);
                                }
                                player.interactNext();
                            }
                            GameWorld dist = null;
                            if (1 == mode) {
                                dist = player;
                            } else if (2 == mode) {
                                dist = GameWorld.findById(actionQueue[row][5]);
                            }
                            if (GameWorld.isInRange(mode, dist, actionQueue[row][5], actionQueue[row][6])) {
                                // Type 3 counts down column 5 on each in-range tick and completes
                                // only once it reaches zero or below.
                                if (actionQueue[row][1] == 3) {
                                    actionQueue[row][5]--;
                                    if (actionQueue[row][5] > 0) {
                                        break;
                                    }
                                }
                                if (player.getChild() != null) {
                                    player.useItem();
                                    found = true;
                                    break;
                                }
                                found = true;
                            }
                            break;
                        }
                        // Once the duration has elapsed the child is reset. The row does not
                        // complete here.
                        if (player.getChild() != null) {
                            player.reset();
                        }
                        break;
                    }
                    case 2:
                        // Type 2 is a plain timer that completes when its duration runs out, so a
                        // duration of -1 never completes.
                        if (!active) {
                            found = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (found) {
                break;
            }
        }
        // row still indexes the completed row because the loop breaks before incrementing.
        if (found) {
            cursorX2 = indexOfSlotCode(actionQueue[row][0]);
            // Zero is treated like a negative result and becomes -1.
            if (cursorX2 <= 0) {
                cursorX2 = -1;
            }
            releaseSpriteSlot(actionQueue[row][8], false);
            if (activeScriptId > 0) {
                activeScriptId = -1;
            }
            if (GameWorld.isEnabled()) {
                // Scripts run repeatedly until none is running or currentIndex moves off this
                // slot.
                while (isAnyScriptRunning() && currentIndex == slot) {
                    runScripts();
                }
            }
        }
    }

    /**
     * Removes only the first entry with this key, then shifts the later entries down to keep the
     * array packed.
     */
    private static void removeEntry(int key) {
        for (int i = 0; i < activeSpriteCount; i++) {
            if (entryKeys[i] == key) {
                // 67108864 is bit 26.
                entries[i].clearFlag(67108864);
                if (entries[i] == GameWorld.current) {
                    GameWorld.applyCameraLimits();
                }
                // The hashSeed value -86065491 and entries with flag 128 skip the state restore.
                // Otherwise the high 16 bits (kept in place, not shifted) and the low 16 bits of
                // hashSeed are passed as separate arguments.
                if (!(entries[i].hashSeed == -86065491 || entries[i].hasFlag2(128))) {
                    boolean wasFlagged = entries[i].hasFlag2(128);
                    GameWorld gameWorld = entries[i];
                    gameWorld.setTarget(gameWorld.getState(), entries[i].hashSeed & -65536, 65535 & entries[i].hashSeed);
                    if (entries[i] == GameWorld.player) {
                        if (wasFlagged) {
                            entries[i].clearMotion();
                            Sprite sprite = entries[i].animator;
                            sprite.getFlagByte(sprite.getLineGap() - 1);
                        }
                        entries[i].flushPending();
                    }
                }
                while (i < activeSpriteCount) {
                    // At the last array slot there is no successor, so the slot is cleared instead
                    // of copied.
                    if (i == maxCount - 1) {
                        entries[i] = null;
                        entryKeys[i] = 0;
                        break;
                    }
                    entries[i] = entries[i + 1];
                    entryKeys[i] = entryKeys[i + 1];
                    i++;
                }
                activeSpriteCount--;
                entries[activeSpriteCount] = null;
                return;
            }
        }
    }

    /**
     * Returns true whenever an action is pending and ready, even when screen 16 is still waiting
     * for input.
     */
    private static boolean checkPendingAction() {
        boolean result = true;
        if (actionPending && actionReady) {
            if (currentScreen == 16) {
                int i = coins;
                if (stage == 0) {
                    // In stage 0 the sound setting is stored in savedFlag.
                    savedFlag = soundOn;
                }
                // hasBonus makes the bonus dialog and its save happen once only.
                if (stage == 0 && !hasBonus) {
                    hasBonus = true;
                    dialogOpen = true;
                    saveProgress();
                }
                // Screen 16 switches only after a tap while restartFlag is set, or while
                // pendingCount is positive. Otherwise the request stays pending.
                if ((isTapGesture() && restartFlag) || pendingCount > 0) {
                    setLevel(currentScreen);
                    actionPending = false;
                    restartFlag = false;
                    // -1 means no target screen is waiting.
                    currentScreen = -1;
                }
            } else {
                setLevel(currentScreen);
                actionPending = false;
                currentScreen = -1;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * configBytes holds five bytes per stage. Bytes 1 to 4 each enable an optional entry unless
     * they are -1, and byte 0 is not read here. Entry 506 is always created first and 500 last,
     * with the byte-4 entry before the byte-3 entry. All entries share one argument array.
     */
    private static void buildMenu() {
        int[] menuArgs = {-10, 0, 0, -1, 96, 0};
        GameWorld.createFromData(506, menuArgs).distanceTo(-1, -1);
        if (configBytes[(stage * 5) + 1] != -1) {
            GameWorld.createFromData(501, menuArgs).distanceTo(-1, -1);
        }
        if (configBytes[(stage * 5) + 2] != -1) {
            GameWorld.createFromData(502, menuArgs).distanceTo(-1, -1);
        }
        if (configBytes[(stage * 5) + 4] != -1) {
            GameWorld.createFromData(505, menuArgs).distanceTo(-1, -1);
        }
        if (configBytes[(stage * 5) + 3] != -1) {
            GameWorld.createFromData(504, menuArgs).distanceTo(-1, -1);
        }
        GameWorld.createFromData(500, menuArgs).distanceTo(-1, -1);
    }

    /**
     * From state 1 or 4, a request for state 2 becomes state 3. Asking for the current state does
     * nothing.
     */
    private static void setScreenState(int newState) {
        if (newState != screenState) {
            switch (screenState) {
                case 1:
                    if (newState == 2) {
                        newState = 3;
                        break;
                    }
                    break;
                case 4:
                    if (newState == 2) {
                        newState = 3;
                        break;
                    }
                    break;
            }
            screenState = newState;
        }
    }

    private static boolean updateSlots() {
        boolean result = true;
        int cell = findFlaggedCell(0);
        boolean done = cell == -1;
        while (!done) {
            // updateSlot returns false after a load attempt, so this loop stops after the first
            // load. The result is true only while flagged cells remain, which lets a caller spread
            // loading over several calls.
            boolean failed = !done && !updateSlot(cell);
            cell = findFlaggedCell(cell + 1);
            if (failed || cell == -1) {
                done = true;
            } else {
                done = false;
            }
        }
        if (cell < 0) {
            result = false;
        }
        return result;
    }

    static boolean isFastAvailable(int zone) {
        return confirmed && isInTouchZone(zone);
    }

    /**
     * Unlike updateSlots, this handles every flagged cell in one pass and does not stop after a
     * load.
     */
    private static void updateAllSlots() {
        int cell = findFlaggedCell(0);
        while (cell != -1) {
            updateSlot(cell);
            cell = findFlaggedCell(cell + 1);
        }
    }

    static boolean isSlowAvailable(int zone) {
        return bonusPending && isInTouchZone(zone);
    }

    /**
     * Counts load requests over all 83 slots, not only the 73 covered by activeFlags.
     */
    private static int countActiveSlots() {
        int count = 0;
        for (int index = 0; index < 83; index++) {
            if ((cellFlags[index] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Boxes are centred on a button's position. For example, zone 0 spans from 52 before to 53
     * after buttons[22]. Zones 4 and 11 are not gated by unlocks here, unlike in isInTouchZone.
     * Unknown zones give false.
     */
    static boolean isInRangeZone(int zone) {
        boolean hit = false;
        switch (zone) {
            case 0:
                hit = isNearPlayer(buttons[22].positionX - 52, buttons[22].positionY - 52, 105, 105);
                break;
            case 4:
                hit = isNearPlayer(buttons[9].positionX - 50, buttons[9].positionY - 50, 100, 100);
                break;
            case 6:
                if (isItemUnlocked(8)) {
                    hit = isNearPlayer(buttons[1].positionX - 45, buttons[1].positionY - 45, 90, 90);
                    break;
                }
                break;
            case 7:
                if (isItemUnlocked(64)) {
                    hit = isNearPlayer(buttons[2].positionX - 45, buttons[2].positionY - 45, 90, 90);
                    break;
                }
                break;
            case 8:
                if (isItemUnlocked(128)) {
                    hit = isNearPlayer(buttons[23].positionX - 105, buttons[23].positionY - 105, 210, 210);
                    break;
                }
                break;
            case 10:
                hit = isNearPlayer(buttons[21].positionX - 32, buttons[21].positionY - 32, 65, 65);
                break;
            case 11:
                hit = isNearPlayer(70, groundY, 250, 150);
                break;
        }
        return hit;
    }

    /**
     * Builds the set of slots the level needs, releases slots it does not need, then leaves
     * flagged only the slots still to load, for applyFlagModes.
     */
    private static void buildActiveFlags() {
        for (int i = 0; i < 73; i++) {
            activeFlags[i] = 0;
        }
        short spriteId = -1;
        int i2 = 0;
        // Each record has a type byte, six header bytes, a parameter count byte and then that many
        // shorts. A record with 4 parameters is 8 + 8 = 16 bytes long.
        while (i2 < levelData.length) {
            // record: type byte, six header bytes, parameter count byte, then the parameters as shorts
            int code = levelData[i2] & 255;
            int i3 = i2 + 1 + 2 + 2 + 2 + 1;
            // Parameters are numbered from 3, so column 6 is the fourth parameter and column 7 the
            // fifth.
            int col = 3;
            while (col < (levelData[i3 - 1] & 255) + 3) {
                switch (code) {
                    case 12:
                        if (col == 7) {
                            // spriteId keeps its value across records and is not reset per record.
                            spriteId = readShort(levelData, i3);
                            break;
                        }
                        break;
                    case 14:
                        if (col == 6) {
                            spriteId = readShort(levelData, i3);
                            break;
                        }
                        break;
                    case 16:
                        if (col == 6) {
                            spriteId = readShort(levelData, i3);
                            break;
                        }
                        break;
                    case 22:
                        if (col == 6) {
                            spriteId = readShort(levelData, i3);
                            break;
                        }
                        break;
                    case 25:
                        if (col == 6) {
                            spriteId = readShort(levelData, i3);
                            break;
                        }
                        break;
                    case 38:
                        if (col == 7) {
                            spriteId = readShort(levelData, i3);
                            break;
                        }
                        break;
                }
                col++;
                i3 += 2;
            }
            switch (code) {
                case 12:
                    // Each lookup table maps a sprite id to a slot, with -1 meaning no slot.
                    if (GameWorld.kindsD[spriteId] != -1) {
                        activeFlags[GameWorld.kindsD[spriteId]] = 1;
                        break;
                    }
                    break;
                case 14:
                    if (GameWorld.kindsC[spriteId] != -1) {
                        activeFlags[GameWorld.kindsC[spriteId]] = 1;
                        break;
                    }
                    break;
                case 16:
                    if (GameWorld.frameSteps[spriteId] != -1) {
                        activeFlags[GameWorld.frameSteps[spriteId]] = 1;
                        break;
                    }
                    break;
                case 20:
                    activeFlags[33] = 1;
                    break;
                case 22:
                    if (GameWorld.animFrames2[spriteId] != -1) {
                        activeFlags[GameWorld.animFrames2[spriteId]] = 1;
                        break;
                    }
                    break;
                case 25:
                    if (GameWorld.attackFrames[spriteId] != -1) {
                        activeFlags[GameWorld.attackFrames[spriteId]] = 1;
                        break;
                    }
                    break;
                case 38:
                    if (GameWorld.kindsF[spriteId] != -1) {
                        activeFlags[GameWorld.kindsF[spriteId]] = 1;
                        break;
                    }
                    break;
            }
            // Codes inside ShortTable.table also map directly to a slot, with -1 meaning none.
            if (code < ShortTable.table.length && ShortTable.table[code] != -1) {
                activeFlags[ShortTable.table[code]] = 1;
            }
            i2 = i3;
        }
        // These slots are marked in every level.
        activeFlags[32] = 1;
        activeFlags[4] = 1;
        activeFlags[8] = 1;
        activeFlags[9] = 1;
        activeFlags[14] = 1;
        activeFlags[12] = 1;
        activeFlags[31] = 1;
        activeFlags[15] = 1;
        activeFlags[16] = 1;
        activeFlags[18] = 1;
        activeFlags[28] = 1;
        activeFlags[38] = 1;
        activeFlags[48] = 1;
        if (stage != 0) {
            activeFlags[17] = 1;
            activeFlags[22] = 1;
        }
        // This rule depends on flag 19 set during parsing, so it must stay after the parse.
        if (activeFlags[19] == 1 && stage != 0) {
            activeFlags[20] = 1;
        }
        if (stage == 9) {
            activeFlags[7] = 1;
        }
        if (stage == 1 || stage == 2) {
            activeFlags[43] = 1;
        }
        // Flag 24 follows from flags 23 and 6, so it must come after they are set.
        if (activeFlags[23] == 1 || activeFlags[6] == 1 || isLateGame()) {
            activeFlags[24] = 1;
        }
        if (activeFlags[35] == 1) {
            activeFlags[26] = 1;
            activeFlags[44] = 1;
        }
        if (stage == 6 || stage == 7) {
            activeFlags[47] = 1;
        }
        if (isLateGame()) {
            activeFlags[26] = 1;
        }
        for (int i4 = 0; i4 < 73; i4++) {
            // Slots not needed by this level are asked to release, except 51 and 69, which stay
            // loaded.
            if (activeFlags[i4] == 0 && sprites[i4] != null && i4 != 51 && i4 != 69) {
                setSpriteState(i4, 65535, 1, 0);
            }
        }
        // The releases are processed at once, before the loaded slots are compared.
        updateAllSlots();
        // Slots already holding a renderer are unflagged, so only missing slots stay flagged.
        for (int i5 = 0; i5 < 73; i5++) {
            if (activeFlags[i5] == 1 && sprites[i5] != null) {
                activeFlags[i5] = 0;
            }
        }
    }

    /**
     * Unknown zones give false. Zone 5 also needs levelCount of at least 2. Zone 12 is the whole
     * canvas and zone 13 everything from y 250 down.
     */
    static boolean isInTouchZone(int zone) {
        boolean hit = false;
        switch (zone) {
            case 0:
                hit = intersects(touchX, touchY, buttons[22].positionX - 52, buttons[22].positionY - 52, 105, 105);
                break;
            case 4:
                if (isItemUnlocked(2)) {
                    hit = intersects(touchX, touchY, buttons[9].positionX - 50, buttons[9].positionY - 50, 100, 100);
                    break;
                }
                break;
            case 5:
                if (levelCount >= 2 && isItemUnlocked(2)) {
                    hit = intersects(touchX, touchY, buttons[13].positionX - 50, buttons[13].positionY - 50, 100, 100);
                    break;
                }
                break;
            case 6:
                if (isItemUnlocked(8)) {
                    // This box is wider than the 90-square used by isInRangeZone for the same
                    // button.
                    hit = intersects(touchX, touchY, buttons[1].positionX - 110, buttons[1].positionY - 42, 220, 85);
                    break;
                }
                break;
            case 7:
                if (isItemUnlocked(64)) {
                    hit = intersects(touchX, touchY, buttons[2].positionX - 65, buttons[2].positionY - 90, 130, 135);
                    break;
                }
                break;
            case 8:
                if (isItemUnlocked(128)) {
                    hit = intersects(touchX, touchY, buttons[23].positionX - 105, buttons[23].positionY - 105, 210, 210);
                    break;
                }
                break;
            case 9:
                hit = intersects(touchX, touchY, buttons[24].positionX - 45, buttons[24].positionY - 45, 90, 90);
                break;
            case 10:
                hit = intersects(touchX, touchY, buttons[21].positionX - 32, buttons[21].positionY - 32, 65, 65);
                break;
            case 11:
                if (isItemUnlocked(4)) {
                    hit = intersects(touchX, touchY, 70, groundY, 250, 150);
                    break;
                }
                break;
            case 12:
                hit = intersects(touchX, touchY, 0, 0, canvasWidth, canvasHeight);
                break;
            case 13:
                hit = intersects(touchX, touchY, 0, 250, canvasWidth, canvasHeight - 250);
                break;
            case 14:
                hit = intersects(touchX, touchY, 50, heightRef - 50, 100, 100);
                break;
        }
        return hit;
    }

    /**
     * Requests a load for each slot still flagged. Some slots take a different second argument
     * depending on the stage.
     */
    private static void applyFlagModes() {
        for (int i = 0; i < 73; i++) {
            if (activeFlags[i] != 0) {
                switch (i) {
                    case 2:
                    case 4:
                    case 12:
                    case 15:
                    case 20:
                    case 26:
                        setSpriteState(i, 1, 0, 8);
                        break;
                    case 3:
                    case 11:
                    case 25:
                        setSpriteState(i, 1, 0, 1);
                        break;
                    case 5:
                    case 7:
                    case 8:
                    case 18:
                    case 21:
                    case 27:
                    case 29:
                    case 30:
                    case 34:
                    case 42:
                    case 44:
                    case 65:
                        setSpriteState(i, 1, 0, 24);
                        break;
                    case 6:
                        if (stage == 6 || stage == 7) {
                            setSpriteState(i, 2, 0, 8);
                            break;
                        } else {
                            setSpriteState(i, 1, 0, 24);
                            break;
                        }
                    case 33:
                        if (stage == 6 || stage == 7 || stage == 5) {
                            setSpriteState(i, 12, 0, 8);
                            break;
                        } else {
                            setSpriteState(i, 1, 0, 24);
                            break;
                        }
                    case 35:
                        if (stage == 6) {
                            setSpriteState(i, 2, 0, 24);
                            break;
                        } else {
                            setSpriteState(i, 1, 0, 24);
                            break;
                        }
                    case 40:
                        if (stage == 6 || stage == 7) {
                            setSpriteState(i, 2, 0, 24);
                            break;
                        } else {
                            setSpriteState(i, 1, 0, 24);
                            break;
                        }
                    case 41:
                        setSpriteState(i, 2, 0, 24);
                        break;
                    case 47:
                        if (stage == 6 || stage == 7) {
                            setSpriteState(i, 2, 0, 24);
                            break;
                        } else {
                            setSpriteState(i, 1, 0, 32);
                            break;
                        }
                    case 52:
                        if (stage == 0) {
                            setSpriteState(i, 2, 0, 24);
                            break;
                        } else if (stage == 3) {
                            setSpriteState(i, 1, 0, 24);
                            break;
                        } else {
                            // Outside stages 0 and 3, slot 52 is left without a load request.
                            break;
                        }
                    default:
                        setSpriteState(i, 1, 0, 32);
                        break;
                }
            }
        }
    }
}
