package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener {
    /**
     * The save record must be at least 18 bytes. posX and posY are written big-endian, so
     * 0x01020304 becomes bytes 01 02 03 04. Health values keep only their low 8 bits. A failed
     * write is printed and ignored, but progressSaved still stays true.
     */
    private static void saveProgress2() {
        byte[] array = loadBytes("THOR_THE_DARK_WORLD");
        progressSaved = true;
        // progressSaved was just set, so byte 17 is always written as 1.
        array[17] = (byte) (progressSaved ? 1 : 0);
        array[8] = (byte) (posX >> 24);
        array[9] = (byte) (posX >> 16);
        array[10] = (byte) (posX >> 8);
        array[11] = (byte) (posX);
        array[12] = (byte) (posY >> 24);
        array[13] = (byte) (posY >> 16);
        array[14] = (byte) (posY >> 8);
        array[15] = (byte) (posY);
        array[4] = (byte) healthPercent;
        array[5] = (byte) lastHealth;
        try {
            saveBytes("THOR_THE_DARK_WORLD", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onStateEnter(int oldScreenId) {
        if (oldScreenId == 0) {
            setSlotState(mapFrameId(gameMode, 11), true, true);
            resetInputState2();
            // The asset is reloaded and both entries are rebuilt when either one is missing.
            if (entries[46] == null || entries[14] == null) {
                loadAsset("/7");
                entries[14] = GameEngine.loadCell(14, 1);
                entries[46] = GameEngine.loadCell(46, 1);
                GLLib.finishLoading(true);
            }
            final int mapFrameId17 = mapFrameId(gameMode, 11);
            // The button state is set to 0 while the menu is rebuilt and to 1 once it has been
            // drawn.
            buttonStates[mapFrameId17] = 0;
            resetSlot(mapFrameId(gameMode, 11));
            setSpriteVisible(mapFrameId(gameMode, 11), true);
            // armorTier survives only when coming from level 28 or 30.
            if (lastLevel != 28 && lastLevel != 30) {
                armorTier = 0;
            }
            menuIndex = remapFrame(gameMode, 13);
            drawOptionsMenu(menuIndex);
            final int mapFrameId18 = mapFrameId(gameMode, 11);
            buttonStates[mapFrameId18] = 1;
            // Mode 17 uses tile table 33 and also sets six charTable cells. Other nonzero modes
            // use table 13, and mode 0 changes no tiles.
            if (gameMode == 17) {
                setTileFlagOn(33, 8, false);
                setTileFlag18(33, 83, true);
                setTileFlagOn(33, 9, false);
                setTileFlag18(33, 84, true);
                setTileFlagOn(33, 10, false);
                setTileFlag18(33, 85, true);
                charTable[33][37][9] = 2;
                charTable[33][39][9] = 2;
                charTable[33][41][9] = 2;
                charTable[33][43][9] = 2;
                charTable[33][45][9] = 2;
                charTable[33][47][9] = 2;
            } else if (gameMode != 0) {
                setTileFlagOn(13, 8, false);
                setTileFlag18(13, 83, true);
                setTileFlagOn(13, 9, false);
                setTileFlag18(13, 84, true);
                setTileFlagOn(13, 10, false);
                setTileFlag18(13, 85, true);
            }
        }
        if (oldScreenId == 3) {
            final int mapFrameId19 = mapFrameId(gameMode, 11);
            buttonStates[mapFrameId19] = 2;
            setSlotState(mapFrameId(gameMode, 11), false, false);
            setSpriteVisible(mapFrameId(gameMode, 11), false);
        }
        if (oldScreenId == 1) {
            setLabel(menuIndex, 12, formatNumber(coins));
            if (GLLib.getKeyCode() == 19) {
                setLevel(6);
                handleKey(40);
            }
            // A pending action is handled once and then reset to -1. Codes without a case are
            // dropped without effect.
            if (pendingAction3 != -1) {
                switch (pendingAction3) {
                    default: {
                        break;
                    }
                    case 19: {
                        buyWeapon(0);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 21: {
                        buyWeapon(1);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 23: {
                        buyWeapon(2);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 25: {
                        buyWeapon(3);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 46: {
                        buyShield(0);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 48: {
                        buyShield(1);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 38: {
                        buyPotion(0);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 40: {
                        buyPotion(1);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 42: {
                        buySpell(0);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 44: {
                        buySpell(1);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 86: {
                        buyArmor(0);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 88: {
                        buyArmor(1);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 90: {
                        buyArmor(2);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 92: {
                        buyArmor(3);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 3: {
                        handleKey(40);
                        setLevel(6);
                        break;
                    }
                    case 1: {
                        handleKey(40);
                        setLevel(35);
                        break;
                    }
                    case 2: {
                        handleKey(40);
                        setLevel(41);
                        break;
                    }
                    case 65: {
                        handleKey(40);
                        toggleFlag(1);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 67: {
                        handleKey(40);
                        toggleFlag(2);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 69: {
                        handleKey(40);
                        toggleFlag(4);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 80: {
                        handleKey(40);
                        assignSlotEntry(mapFrameId(gameMode, 11), 312, false);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 81: {
                        handleKey(40);
                        assignSlotEntry(mapFrameId(gameMode, 11), 313, false);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 82: {
                        handleKey(40);
                        assignSlotEntry(mapFrameId(gameMode, 11), 314, false);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    // Codes 14 to 17 set armorTier directly to 1, 2, 3 and 0 respectively.
                    case 16: {
                        handleKey(40);
                        armorTier = 2;
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 17: {
                        handleKey(40);
                        armorTier = 3;
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 14: {
                        handleKey(40);
                        armorTier = 1;
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 15: {
                        handleKey(40);
                        armorTier = 0;
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 109: {
                        handleKey(40);
                        setLevel(6);
                        break;
                    }
                }
                pendingAction3 = -1;
            }
        }
        if (oldScreenId == 2) {
            drawOptionMenu(armorTier);
            drawLayer(mapFrameId(gameMode, 11), false);
        }
        if (oldScreenId == 4) {
            GameEngine.moveDirection(0, true);
            inputLocked2 = false;
        }
    }

    /**
     * This puts all scripts back to idle: counters to -1, each track rewound to the start offset
     * derived from its last two bytes, and the first 20 action queue rows marked empty in columns
     * 0 and 8.
     */
    private static void resetLevelState() {
        cursorX2 = -1;
        pendingScriptFlag = 0;
        if (frameCounters != null) {
            for (int i = 0; i < frameCounters.length; ++i) {
                frameCounters[i] = -1;
            }
        }
        // This precondition applies whenever shortTable is set: frameData and frameOffsets need at
        // least shortTable.length rows.
        if (shortTable != null) {
            for (int j = 0; j < shortTable.length; ++j) {
                final byte[][] array = frameData[j];
                for (int n = 0; n < array.length; ++n) {
                    final byte[] array2 = array[n];
                    final int n2 = array2[array2.length - 2] & 0xFF;
                    final int n3 = array2[array2.length - 1];
                    frameOffsets[j][n] = ((n3 << 8 & 0xFF) + n2);
                }
            }
        }
        activeScriptId = -1;
        for (int n = 0; n < 20; ++n) {
            actionQueue[n][0] = -1;
            actionQueue[n][8] = -1;
        }
    }

    /**
     * n is a bit mask (1, 2 or 4 are used here). Only its low 8 bits reach flagBits, and each
     * toggle is persisted right away.
     */
    private static void toggleFlag(final int n) {
        if (hasFlagA(n)) {
            flagBits &= (byte)(~n);
        }
        else {
            flagBits |= (byte)n;
        }
        saveCounters();
    }

    /**
     * Tiers are bought in order. Only tier n equal to the current level can be bought, and success
     * raises the level to n + 1, so this path never goes above 4. An index of 4 or more only plays
     * key 40.
     */
    private static void buyWeapon(final int n) {
        if (n >= 4) {
            handleKey(40);
        }
        else {
            if (coins <= 0) {
                handleKey(39);
            }
            if (GameWorld.weaponLevel == n) {
                // Success plays key 28 and shows cursor 293. Too few coins plays key 39 and shows
                // cursor 294, and nothing changes.
                if (coins >= GameEngine.labelIdsB[n]) {
                    handleKey(28);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 293);
                    GameWorld.weaponLevel = n + 1;
                    addCoins(-GameEngine.labelIdsB[n]);
                    saveCounters();
                }
                else {
                    handleKey(39);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 294);
                }
            }
            else {
                handleKey(40);
            }
        }
    }

    /**
     * This returns true at the first running script and leaves scriptsRunning unchanged.
     * scriptsRunning is cleared only when none is running. A null frameCounters counts as none.
     */
    public static boolean isAnyScriptRunning() {
        boolean b = false;
        if (frameCounters != null) {
            for (int i = 0; i < frameCounters.length; ++i) {
                if (frameCounters[i] >= 0) {
                    return true;
                }
            }
        }
        scriptsRunning = false;
        return b;
    }

    private static void runScripts() {
        GameWorld.beginScriptFrame();
        if (GameWorld.player.state == 10 && GameWorld.player.heldObjects[GameWorld.slotItem] != null) {
            GameWorld.player.heldObjects[GameWorld.slotItem].release();
        }
        GameWorld.cameraX = 0;
        GameWorld.deaths = 0;
        if ((inputHeld && (isFastAvailable(14) || GameEngine.soundOn)) || GameWorld.player.hasFlag(268435456)) {
            // releaseSlot(43, 2) runs only on the first frame that sets inputLocked, because
            // inputLocked stays true afterwards.
            if (isFastAvailable(14) && !GameEngine.inputLocked) {
                releaseSlot(43, 2);
            }
            GameEngine.inputLocked = true;
            GameEngine.busy = false;
            if (GameWorld.player.hasFlag(268435456)) {
                GameEngine.soundOn = false;
                GameWorld.player.clearFlagBits(268435456);
            }
            refreshState();
        }
        // This loop has no null checks, so shortTable, frameCounters, frameData and frameOffsets
        // must all be loaded before runScripts is called. The loop assumes frameData and
        // frameOffsets have at least shortTable.length rows.
        for (int i = 0; i < shortTable.length; ++i) {
            if (frameCounters[i] >= 0) {
                final byte[][] array = frameData[i];
                // n is the frame number before the increment, so a script that has just started
                // runs frame 0 first.
                final short n = GameEngine.frameCounters[i];
                frameCounters[i] = (short) (n + 1);
                int j = 1;
                for (int k = 0; k < array.length; ++k) {
                    GameWorld gameWorld = null;
                    final byte[] array2 = array[k];
                    if (GameEngine.frameOffsets[i][k] >= array2.length - 2) {
                        finishTrack(k);
                    }
                    else {
                        final byte trackType = array2[0];
                        findActor:
                        switch (trackType) {
                            case 2: {
                                gameWorld = GameWorld.findById((array2[2] & 0xFF) + ((array2[3] & 0xFF) << 8));
                                if (gameWorld == null) {
                                    // A type 2 track whose actor id is not found is skipped for
                                    // this frame. Because j is not cleared here, that track does
                                    // not hold the script open.
                                    continue;
                                }
                                break;
                            }
                            case 3: {
                                // key: actor id in the high half, script and track index below
                                final int actorKey = ((short)((array2[2] & 0xFF) + ((array2[3] & 0xFF) << 8)) << 16) + (i << 8) + k;
                                // Only an actor already tagged with this exact key matches. For
                                // example, actor 5 in script 2, track 1 gives key 0x00050201. With
                                // no match, gameWorld is null and the track runs with no actor.
                                for (int m = 0; m < GameEngine.activeSpriteCount; ++m) {
                                    if (GameEngine.scriptActors[m] != null && GameEngine.scriptActors[m].scriptKey == actorKey) {
                                        gameWorld = GameEngine.scriptActors[m];
                                        break findActor;
                                    }
                                }
                                gameWorld = null;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (gameWorld != null) {
                            gameWorld.setScriptControlled(true);
                            gameWorld.addFlag(67108864);
                            int n4;
                            for (n4 = 0; n4 < GameEngine.activeSpriteCount && GameEngine.scriptActors[n4] != gameWorld; ++n4) {}
                            if (n4 == GameEngine.activeSpriteCount && GameEngine.activeSpriteCount < GameEngine.maxCount) {
                                // Only actors not already in scriptActors are added, and only
                                // while activeSpriteCount is below maxCount. Beyond that limit the
                                // actor is still driven this frame but is not tracked.
                                GameEngine.entryKeys[GameEngine.activeSpriteCount] = k;
                                GameEngine.scriptActors[GameEngine.activeSpriteCount++] = gameWorld;
                            }
                        }
                        final int n5 = GameEngine.frameOffsets[i][k];
                        int n10 = 0;
                        int n9 = 0;
                        short endFrame = -1;
                        // A block starts with a little-endian signed 16-bit keyframe number, then
                        // a one-byte op count. For example, bytes 0x0A 0x00 mean keyframe 10.
                        final short n8 = (short)((array2[n5] & 0xFF) + ((array2[n5 + 1] & 0xFF) << 8));
                        final int countPos = n5 + 2;
                        final byte opCount = array2[countPos];
                        int n11 = countPos + 1;
                        for (int c = 0; c < opCount; ++c) {
                            int p = n11 + 1;
                            int b = array2[n11];
                            if (b >= 100) {
                                // Opcodes 100 and above go to processPacket. Its return value must
                                // be the number of argument bytes it consumed, or every following
                                // op in the block is misread.
                                n11 = p + processPacket(b, array2, p, n, n8, gameWorld, i);
                            }
                            else {
                                switch (b) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        final short n12 = (short)((array2[p] & 0xFF) + ((array2[p + 1] & 0xFF) << 8));
                                        p += 2;
                                        final short n13 = (short)((array2[p] & 0xFF) + ((array2[p + 1] & 0xFF) << 8));
                                        n11 = p + 2;
                                        // Targets are taken on every frame up to and including the
                                        // keyframe, and endFrame records that keyframe for the
                                        // interpolation below.
                                        if (n <= n8) {
                                            if (b == 21) {
                                                // For op 21, a negative coordinate keeps the actor's
                                                // current value on that axis. Ops 21, 22 and the
                                                // flag ops dereference gameWorld, so they need an
                                                // actor track of type 2 or 3.
                                                if (n12 < 0) {
                                                    n10 = gameWorld.posX;
                                                }
                                                else {
                                                    n10 = n12;
                                                }
                                                if (n13 < 0) {
                                                    n9 = gameWorld.posY;
                                                }
                                                else {
                                                    n9 = n13;
                                                }
                                            }
                                            else {
                                                n9 = n13;
                                                n10 = n12;
                                            }
                                            if (b == 12) {
                                                n10 -= GameEngine.halfWidth;
                                                n9 -= GameEngine.halfHeight;
                                            }
                                            if (b == 11 || b == 12) {
                                                if (n == n8) {
                                                    GameWorld.applyCameraLimits();
                                                }
                                                // Camera targets are clamped to the range 0..map
                                                // size minus screen size. The x upper clamp is
                                                // skipped while mapWidth is 0.
                                                if (n10 < 0) {
                                                    n10 = 0;
                                                }
                                                else if (n10 > GameEngine.mapWidth - GameEngine.screenWidth && GameEngine.mapWidth > 0) {
                                                    n10 = GameEngine.mapWidth - GameEngine.screenWidth;
                                                }
                                                if (n9 < 0) {
                                                    n9 = 0;
                                                }
                                                else if (n9 > GameEngine.mapHeight - GameEngine.screenHeight) {
                                                    n9 = GameEngine.mapHeight - GameEngine.screenHeight;
                                                }
                                            }
                                            endFrame = n8;
                                        }
                                        // On frame 0, a type 3 track whose first keyframe is 0
                                        // places its actor at the start position at once instead
                                        // of interpolating.
                                        if (trackType == 3 && n == 0 && n8 == 0) {
                                            gameWorld.moveTo(n12, n13);
                                            gameWorld.syncPosition();
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42: {
                                        // State changes fire only once the keyframe is reached,
                                        // unlike moves, which start earlier.
                                        if (n8 <= n) {
                                            int n15 = array2[p];
                                            if (b == 22) {
                                                // Op 22 takes a 16-bit argument and ops 32 and 42
                                                // take one byte. A negative byte is lifted into
                                                // 0..255.
                                                n15 = (short)((array2[p] & 0xFF) + ((array2[p + 1] & 0xFF) << 8));
                                            }
                                            if (n15 < 0) {
                                                n15 += 256;
                                            }
                                            gameWorld.resetState(n15);
                                        }
                                        if (b == 22) {
                                            p += 2;
                                            n11 = p;
                                            continue;
                                        }
                                        ++p;
                                        n11 = p;
                                        continue;
                                    }
                                    case 23:
                                    case 43: {
                                        if (n8 <= n) {
                                            // Argument byte 0 bits 0 and 1 map to flags 1 and 2,
                                            // and a nonzero byte 2 maps to flag 16. Each op always
                                            // consumes 4 bytes whether or not it fires.
                                            if ((array2[p] & 0x1) != 0x0) {
                                                gameWorld.addFlag(1);
                                            }
                                            if ((array2[p] & 0x2) != 0x0) {
                                                gameWorld.addFlag(2);
                                            }
                                            if (array2[p + 2] != 0) {
                                                gameWorld.addFlag(16);
                                            }
                                        }
                                        p += 4;
                                        n11 = p;
                                        continue;
                                    }
                                    case 24:
                                    case 44: {
                                        if (n8 <= n) {
                                            if ((array2[p] & 0x1) != 0x0) {
                                                gameWorld.clearFlag(1);
                                            }
                                            if ((array2[p] & 0x2) != 0x0) {
                                                gameWorld.clearFlag(2);
                                            }
                                            if (array2[p + 2] != 0) {
                                                gameWorld.clearFlag(16);
                                            }
                                        }
                                        p += 4;
                                        n11 = p;
                                        continue;
                                    }
                                    case 25: {
                                        p += 2;
                                        if (n <= n8) {
                                            n11 = p;
                                            continue;
                                        }
                                        break;
                                    }
                                    case 34:
                                    case 35:
                                    case 36: {
                                        final int n21 = (array2[p] & 0xFF) + ((array2[p + 1] & 0xFF) << 8);
                                        p += 2;
                                        GameWorld.findById(n21);
                                    }
                                    // falls through to skip the remaining arguments
                                    case 37:
                                    case 38:
                                    case 39: {
                                        b -= 34;
                                        // After subtracting 34, b % 3 + 1 gives the number of
                                        // 2-byte arguments still to skip. For example, 35 and 38
                                        // give 2 and 39 gives 3. Ops 34 to 36 have already
                                        // consumed their leading id.
                                        final int n23 = b % 3 + 1;
                                        if (n23 > 0) {
                                            p += 2;
                                        }
                                        if (n23 >= 2) {
                                            p += 2;
                                        }
                                        if (n23 >= 3) {
                                            p += 2;
                                            n11 = p;
                                            continue;
                                        }
                                        break;
                                    }
                                    case 99: {
                                        final short n17 = (short)((array2[p] & 0xFF) + ((array2[p + 1] & 0xFF) << 8));
                                        p += 2;
                                        final short n18 = (short)((array2[p] & 0xFF) + ((array2[p + 1] & 0xFF) << 8));
                                        final int p2 = p + 2;
                                        final short n19 = (short)((array2[p2] & 0xFF) + ((array2[p2 + 1] & 0xFF) << 8));
                                        final int p3 = p2 + 2;
                                        final short n20 = (short)((array2[p3] & 0xFF) + ((array2[p3 + 1] & 0xFF) << 8));
                                        p = p3 + 2;
                                        final GameWorld byID = GameWorld.findById(n17);
                                        // Op 99 always consumes four 16-bit values but locks the
                                        // target only on the exact keyframe.
                                        if (n == n8) {
                                            GameWorld.setLockTarget(byID, n18, n19, n20);
                                            n11 = p;
                                            continue;
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                n11 = p;
                            }
                        }
                        // The read position moves past this block only once its keyframe has been
                        // reached. Until then the same block is parsed again every frame, so
                        // movement targets keep being set on each frame up to the keyframe.
                        if (n8 == n) {
                            GameEngine.frameOffsets[i][k] = n11;
                        }
                        else if (n8 < n) {
                            GameEngine.frameOffsets[i][k] = n11;
                        }
                        if (GameEngine.frameOffsets[i][k] < array2.length - 2) {
                            j = 0;
                        }
                        if (endFrame >= 0) {
                            if (trackType == 1) {
                                // On a camera track, cameraX and deaths hold the per-frame step
                                // and cameraX2 and cameraY hold the position. The step uses the
                                // same divisor as actor moves, which is at least 1 because
                                // endFrame is never below n.
                                GameWorld.cameraX = (n10 - GameWorld.cameraX2) / (endFrame - n + 1);
                                GameWorld.cameraX2 += GameWorld.cameraX;
                                GameWorld.deaths = (n9 - GameWorld.cameraY) / (endFrame - n + 1);
                                GameWorld.cameraY += GameWorld.deaths;
                                GameWorld.placeCollisionBox(GameWorld.cameraX2, GameWorld.cameraY, 0, 3);
                            }
                            else if (gameWorld != null) {
                                // This moves the actor a proportional step toward the target. For
                                // example, posX 100, target 160, endFrame 10 and frame 7 give 100
                                // + 60/4 = 115. On the keyframe itself the divisor is 1, so the
                                // actor lands exactly on the target. Any remainder from integer
                                // division is made up on the last frame.
                                final int n24 = gameWorld.posX + (n10 - gameWorld.posX) / (endFrame - n + 1);
                                if ((n == 1 || n == 2) && gameWorld.kind == 0 && !gameWorld.hasFlag(536870912)) {
                                    if (n24 > gameWorld.posX) {
                                        gameWorld.setFacing(false);
                                    }
                                    else if (n24 < gameWorld.posX) {
                                        gameWorld.setFacing(true);
                                    }
                                }
                                gameWorld.moveTo(n24, gameWorld.posY + (n9 - gameWorld.posY) / (endFrame - n + 1));
                            }
                        }
                    }
                }
                // j is still 1 only if every track of this script has run out of data.
                if (j != 0) {
                    GameEngine.scriptFinished = true;
                    // pendingScriptFlag is kept here so it can be restored when a chained stage
                    // starts below. Otherwise it is cleared only when no other script is still
                    // running.
                    final int pendingScriptFlag = GameEngine.pendingScriptFlag;
                    j = 1;
                    // -2 marks the script as just finished. It stays -2 when keepScripts is set,
                    // and is reset to -1 and rewound otherwise. Both values count as not running.
                    GameEngine.frameCounters[i] = -2;
                    for (int l = 0; l < GameEngine.frameCounters.length; ++l) {
                        if (GameEngine.frameCounters[l] >= 0) {
                            j = 0;
                        }
                    }
                    if (j != 0) {
                        GameEngine.pendingScriptFlag = 0;
                    }
                    releaseSpriteSlot(i, true);
                    popAllSlots();
                    if (!GameEngine.keepScripts) {
                        GameEngine.frameCounters[i] = -1;
                        final byte[][] array3 = GameEngine.frameData[i];
                        for (int n26 = 0; n26 < array3.length; ++n26) {
                            final byte[] array4 = array3[n26];
                            final int[] array5 = GameEngine.frameOffsets[i];
                            final int n27 = array4[array4.length - 2] & 0xFF;
                            final int n28 = array4[array4.length - 1];
                            array5[n26] = ((n28 << 8 & 0xFF) + n27);
                        }
                    }
                    GameEngine.currentIndex = -1;
                    GameWorld.endCutscene();
                    // The player gets isWithin(131072, 0) unless it is in state 9 or 10, has
                    // flags2 262144, or carries flag 67108864. That flag is then always cleared.
                    if (GameWorld.player.state != 9 && GameWorld.player.state != 10 && GameWorld.player.flags2 != 262144 && !GameWorld.player.hasFlag(67108864)) {
                        GameWorld.player.isWithin(131072, 0);
                    }
                    GameWorld.player.clearFlagBits(67108864);
                    // A pending stage in cursorX2 is started only when input is not locked. Its
                    // tracks are rewound and cursorX2 is cleared, so it starts once.
                    if (GameEngine.cursorX2 >= 0 && !GameEngine.inputLocked) {
                        startStage(GameEngine.cursorX2, false, false, true);
                        final byte[][] array6 = GameEngine.frameData[i];
                        if (pendingScriptFlag != 0) {
                            GameEngine.pendingScriptFlag = pendingScriptFlag;
                        }
                        for (int n29 = 0; n29 < array6.length; ++n29) {
                            final byte[] array7 = array6[n29];
                            final int[] array8 = GameEngine.frameOffsets[i];
                            final int n30 = array7[array7.length - 2] & 0xFF;
                            final int n31 = array7[array7.length - 1];
                            array8[n29] = ((n31 << 8 & 0xFF) + n30);
                        }
                        GameEngine.cursorX2 = -1;
                    }
                }
                advanceQueue(i);
            }
        }
    }

    private static void buyArmor(final int n) {
        if (n >= 4) {
            handleKey(40);
        }
        else {
            if (coins <= 0) {
                handleKey(39);
            }
            if (GameWorld.armorLevel == n) {
                if (coins >= GameEngine.armorCosts[n]) {
                    handleKey(28);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 293);
                    GameWorld.armorLevel = n + 1;
                    addCoins(-GameEngine.armorCosts[n]);
                    saveCounters();
                }
                else {
                    handleKey(39);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 294);
                }
            }
            else {
                handleKey(40);
            }
        }
    }

    /**
     * This stops channels 0 through 9.
     */
    private static void clearAllCounters() {
        for (int i = 0; i < 10; ++i) {
            stopChannel(i);
        }
    }

    private static void buyPotion(int n) {
        if (n >= 4) {
            handleKey(40);
        }
        else {
            if (coins <= 0) {
                handleKey(39);
            }
            if (GameEngine.itemA == n) {
                if (coins >= GameEngine.potionCosts[n]) {
                    handleKey(28);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 293);
                    GameEngine.itemA = n + 1;
                    addCoins(-GameEngine.potionCosts[n]);
                    saveCounters();
                }
                else {
                    handleKey(39);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 294);
                }
            }
            else {
                handleKey(40);
            }
        }
    }

    public static void showBanner() {
        AudioPlayer.setVolumeTarget(GameEngine.activeSprite, 100);
    }

    private static void buySpell(int n) {
        if (n >= 4) {
            handleKey(40);
        }
        else {
            if (coins <= 0) {
                handleKey(39);
            }
            if (GameEngine.itemB == n) {
                if (coins >= GameEngine.labelIdsC[n]) {
                    handleKey(28);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 293);
                    GameEngine.itemB = n + 1;
                    addCoins(-GameEngine.labelIdsC[n]);
                    saveCounters();
                }
                else {
                    handleKey(39);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 294);
                }
            }
            else {
                handleKey(40);
            }
        }
    }

    private static void resetInputState() {
        if (GameWorld.player != null && GameWorld.player.hasFlag(64)) {
            GameWorld.player.clearFlagBits(64);
        }
        GameEngine.dialogOpen = false;
        GameEngine.actionDone = false;
    }

    private static void buyShield(final int n) {
        if (n >= 4) {
            handleKey(40);
        }
        else {
            if (coins <= 0) {
                handleKey(39);
            }
            if (GameEngine.difficulty == n) {
                if (coins >= GameEngine.labelIdsD[n]) {
                    handleKey(28);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 293);
                    GameEngine.difficulty = n + 1;
                    addCoins(-GameEngine.labelIdsD[n]);
                    saveCounters();
                }
                else {
                    handleKey(39);
                    setCursorPosition(mapFrameId(gameMode, mapStateToIcon()), 294);
                }
            }
            else {
                handleKey(40);
            }
        }
    }

    private static long lastTick = 0L;
    private static int gameMode = 0;
    private static int pendingAction3;
    private static boolean inputLocked2 = false;
    public static boolean active = false;
    private static boolean dialogOpen = false;
    private static boolean actionDone = false;
    private static int lastHealth = 0;
    private static int healthPercent = 0;
    private static int difficulty = 0;
    private static int pendingScriptFlag = 0;
    private static int posX = 0;
    private static int posY = 0;
    private static int activeScriptId = 0;
    static int lastScriptOp = 0;
    static int scriptCommandCount = 0;
    private static short[] frameCounters = null;
    private static byte flagBits = 0;
    private static int[][] frameOffsets = (int[][])null;
    public static int selectedIndex = 0;
    public static int cursorX2 = 0;
    static int lastLevel;
    static int itemA = 0;
    static int itemB = 0;
    private static int armorTier = 0;
    private static int menuIndex = 0;
    public static boolean inputLocked;
    public static int mapWidth;
    public static int mapHeight;
    private static short[] shortTable;
    static int stateCounter;
    private static short[] shortBuffer;
    static int stateValue;
    static boolean soundOn;
    private static int activeSpriteCount;
    private static byte[][][] frameData;
    private static int currentIndex;
    private static boolean scriptsRunning;
    static MenuItem[] entries;
    public static String textValue;
    private static String pendingText;
    private static int[] lookupTable = {49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58};
    private static String[] textLines;
    private static boolean inputHeld;
    private static boolean keepScripts;
    private static int[][] actionQueue;
    private static int maxCount;
    private static GameWorld[] scriptActors;
    private static int[] entryKeys;
    private static int activeSprite;
    private static boolean progressSaved;
    public static boolean busy;
    static int[] intTable;
    static int coins;
    private static int[] labelIdsB;
    private static int[] armorCosts;
    private static int[] potionCosts;
    private static int[] labelIdsC;
    private static int[] labelIdsD;
    static boolean scriptFinished;
    static int levelIndex;
    private static short[][][] charTable;
    private static int[] buttonStates;

}
