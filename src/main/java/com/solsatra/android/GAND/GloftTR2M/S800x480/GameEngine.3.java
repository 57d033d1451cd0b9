package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib
        implements InputListener, RenderListener, TickListener {

    public static byte[] saveData;
    public static int stage;
    private static byte[] dirtyFlags;
    static int panY;
    private static byte[] graphicsData;
    private static short[] shortTable;
    static int touchX;
    static int touchY;
    private static short[] shortTableB;
    static int panX;
    private static int[] activeItems;
    static int focusIndex;
    static boolean isPaused;
    private static int scrollOffset;
    private static int screenState;
    private static int gameMode;
    private static boolean menuOpen;
    static SpriteSheet[] sprites;
    private static int pageIndex2;
    private static int scrollY;
    private static int counterB;
    public static String label;
    private static int pendingAction3;
    private static String appTag;
    static int frameCounter;
    public static int cursorX;

    private static int[] dayOffsets = {
        49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51,
        0x8C, 0, 52, 53, 0, 47, 48, 0x3A
    };

    private static int[] fallbackItems;

    static {
        fallbackItems = (new int[] {
            22, 21, 20, 6, 57, 0
        });
    }

    private static byte[] spriteData;
    private static String[] labels;
    private static String[][] deviceTable;
    private static int readPos;
    private static int soundOff;
    private static boolean textEnabled;
    public static int activeMenu2;
    public static int activeMenu3;
    public static boolean active;
    private static boolean actionDone;
    public static boolean busy;
    static int[] counters;
    private static long lastFrameTime;
    private static long startTime;
    static int coins;
    private static int menuIndex;
    private static int armorTier;
    public static int bestScore;
    static boolean touchDown;
    static boolean pressed;
    static boolean pressStarted;
    static int pressTime;
    static int bonusIndex;
    private static int dragX;
    private static int blinkTimer;
    public static boolean dragActive;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragStartTime;
    public static int tickCount;
    static int lastLevel;
    private static short[][][] charTable;
    private static int[] buttonStates;


    private static void loadLevelObjects() {
        GameWorld.prepareReset();
        resetLevelState();
        GameWorld.finishReset();
        bonusIndex = -1;
        dragX = -1;
        blinkTimer = -1;
        tickCount = 0;
        resetCounters();
        resetOrigin();
        busy = false;
        short targetLevel = readShort(GameWorld.saveHeader, 0);
        resetInputState();
        // A zero short at offset 0 of the save header means there is no saved position. The level
        // then starts fresh through resetState instead of restoring entities.
        if(targetLevel != 0)
        {
            GameWorld.player.posX = readShort(GameWorld.saveHeader, 2);
            GameWorld.player.posY = readShort(GameWorld.saveHeader, 4);
            GameWorld.player.setFacing(readShort(GameWorld.saveHeader, 10) == 1);
            GameWorld e = GameWorld.entityList[1];
            // Everything read from saveData from offset 33 on must follow exactly the order and
            // sizes used when the save was written. Each branch below advances readPos only when
            // its type bit is set, so one skipped or extra read shifts every later entity.
            for(readPos = 33; e != null;)
            {
                // Entities with this flag consume no save bytes. The loop moves on to the next
                // entity, resets that entity's linked object, and then processes it from the top.
                if(e.hasFlag2(0x1000000))
                {
                    e = e.next;
                    e.linked.reset2();
                    continue;
                }
                // Entities flagged 0x20000000 with kind -2 are removed rather than restored, and
                // they read nothing from the save.
                if(e.hasFlag2(0x20000000) && e.kind == -2)
                {
                    e.kill();
                    e = e.next;
                    continue;
                }
                // This filter decides which entities own a record in saveData. The net effect is
                // id > 0, not the partner, kind >= 0, kind not 12, and neither flag set. An entity
                // that fails it consumes no bytes, so the writer must apply the same test.
                if((e.id > 0 || e == GameWorld.partner) && !e.hasFlag2(0x20000000) && e != GameWorld.partner && e.kind >= 0 && e.kind != 12 && !e.hasFlag2(1024))
                {
                    // The bits of this value select which record blocks follow, in this order: 2
                    // adds 4 bytes, 0x10 adds 8, 4 adds 8, 8 adds 4 per stats entry, 0x40 adds 8,
                    // 0x20 adds 12, 0x80 adds 1 and 0x100 adds 1. With 0x12, for example, the
                    // entity consumes 4 + 8 = 12 bytes.
                    int tpe = GameWorld.spriteOffsets[e.kind];
                    if((tpe & 2) != 0)
                    {
                        e.setPosX(readShort(saveData, readPos));
                        readPos += 2;
                        e.setY2(readShort(saveData, readPos));
                        readPos += 2;
                    } else
                    {
                        e.setPosX(e.params[1]);
                        e.setY2(e.params[2]);
                    }
                    if((tpe & 0x10) != 0)
                    {
                        e.flags = readInt(saveData, readPos);
                        readPos += 4;
                        e.animFrame = readInt(saveData, readPos);
                        readPos += 4;
                    } else
                    {
                        // Bits 0x60 of the current flags survive the reset to params[4]. For
                        // example, flags 0x6F with params[4] 0x101 gives 0x161.
                        int keptFlags = e.flags & 0x60;
                        e.flags = e.params[4];
                        e.flags = keptFlags | e.flags;
                        e.animFrame = e.params[5];
                    }
                    if((tpe & 4) != 0)
                    {
                        // Each velocity is stored as a short and scaled by 256 on load, so a
                        // stored 3 becomes 768.
                        e.velX = readShort(saveData, readPos) << 8;
                        readPos += 2;
                        e.velY = readShort(saveData, readPos) << 8;
                        readPos += 2;
                        e.armedState = readShort(saveData, readPos) << 8;
                        readPos += 2;
                        e.accelZ = readShort(saveData, readPos) << 8;
                        readPos += 2;
                    } else
                    {
                        e.clearMotion();
                    }
                    // The stats block is skipped entirely when stats is null, even with bit 8 set,
                    // so the writer must also have written nothing for it.
                    if((tpe & 8) != 0 && e.stats != null)
                    {
                        for(int index = 0; index < e.stats.length; index++)
                        {
                            e.stats[index] = readInt(saveData, readPos);
                            readPos += 4;
                        }

                    }
                    if((tpe & 0x40) != 0)
                    {
                        short animId = readShort(saveData, readPos);
                        readPos += 2;
                        short animFrameIndex = readShort(saveData, readPos);
                        readPos += 2;
                        int targetData = readInt(saveData, readPos);
                        readPos += 4;
                        // The target word splits into halves. For 0x00120034, the high half is
                        // 0x00120000 and the low half is 0x34.
                        int targetHigh = -65536 & targetData;
                        int targetLow = 65535 & targetData;
                        if(targetData != 0xfadebead)
                        {
                            e.hashSeed = targetData;
                            e.clearFlag(0x80);
                            e.setTarget(animId, targetHigh, targetLow);
                            e.animator.setFrame(animFrameIndex);
                        } else
                        {
                            e.hashSeed = targetData;
                            e.addFlag(0x80);
                            e.fireWeapon(animId);
                            e.animator.setFrame(animFrameIndex);
                        }
                    } else
                    {
                        if(e.animator != null)
                            e.fireWeapon(e.params[3]);
                        e.hashSeed = 0xfadebead;
                    }
                    // Transient state is zeroed first so that the block guarded by bit 0x20 below
                    // can overwrite the timer and counter.
                    e.flags2 = 0;
                    e.state = 0;
                    e.frame = 0;
                    e.stateTimer = 0;
                    e.counter = 0;
                    e.anchorX = e.posX;
                    e.health = e.posY;
                    if((tpe & 0x20) != 0)
                    {
                        // All 12 bytes are read even when the condition below rejects the entity.
                        // This keeps readPos aligned for the entities that follow.
                        int stateArg = readShort(saveData, readPos) << 16;
                        readPos += 2;
                        short stateId = readShort(saveData, readPos);
                        readPos += 2;
                        int savedTimer = readInt(saveData, readPos);
                        readPos += 4;
                        int savedCounter = readInt(saveData, readPos);
                        readPos += 4;
                        if(!e.hasFlag2(0x8000000) && e.isActive())
                        {
                            e.isWithin(stateArg, stateId);
                            e.stateTimer = savedTimer;
                            e.counter = savedCounter;
                        }
                    }
                    // Short-circuit evaluation means the byte is consumed only when bit 0x80 is
                    // set. A nonzero byte switches the distanceTo call below to -3.
                    if((tpe & 0x80) != 0 && saveData[readPos++] != 0)
                        e.addFlag(0x8000000);
                    if(!e.hasFlag2(0x8000000))
                        e.distanceTo(-2, 0);
                    else
                        e.distanceTo(-3, 0);
                    // As with 0x80, the byte is read only when bit 0x100 is set, and a zero value
                    // makes the entity explode.
                    if((tpe & 0x100) != 0 && saveData[readPos++] == 0)
                        e.explode();
                }
                e = e.next;
            }

            // Once every entity is restored, the focus entity has flags 0x8000000 and 8 cleared
            // whatever the save held.
            if(GameWorld.focusEntity != null)
            {
                GameWorld.focusEntity.clearFlag(0x8000000);
                GameWorld.focusEntity.clearFlag(8);
            }
            GameWorld.player.distanceTo(-2, -1);
            // The level is switched and the frame updated only after every entity has been
            // restored from the save.
            setLevel(16);
            updateFrame();
        } else
        {
            resetState();
        }
    }

    private static void runMainMenu(int state) {
        switch(state) {
        case 0: // '\0'
            // Menu slot 12 draws into tile group 14. Each menu here keeps this offset of 2 between
            // its slot and tile ids, for example 14/16, 15/17, 16/18, 17/19 and 19/21.
            setSlotState(12, true, true);
            resetInputState2();
            // buttonStates is 0 while the menu is being set up, 1 once it is ready, and 2 after
            // case 3 tears it down.
            buttonStates[12] = 0;
            resetSlot(12);
            setSpriteVisible(12, true);
            setTileValue(14, 14, 10, 0);
            pageIndex2 = 0;
            resetCounters2();
            drawMenuItem(pageIndex2, 14);
            buttonStates[12] = 1;
            // Only game mode 17 writes 2 into this cell of charTable.
            if (gameMode == 17)
                charTable[14][18][9] = 2;
            // In any mode other than 0, these three tiles are switched off and their alternates at
            // the listed indices switched on.
            if (gameMode != 0) {
                setTileFlagOn(14, 9, false);
                setTileFlag18(14, 20, true);
                setTileFlagOn(14, 10, false);
                setTileFlag18(14, 21, true);
                setTileFlagOn(14, 11, false);
                setTileFlag18(14, 22, true);
            }
            break;

        case 3: // '\003'
            buttonStates[12] = 2;
            setSlotState(12, false, false);
            setSpriteVisible(12, false);
            releaseSprites(false);
            break;

        case 1: // '\001'
            // Key code 0x13 is checked before pendingAction3, so both can act in the same update.
            if (getLastKey() == 0x13) {
                setLevel(11);
                handleKey(40);
            }
            // A pending action is dispatched at most once and then cleared to -1. An unknown code
            // is therefore dropped, not retried.
            if (pendingAction3 != -1) {
                switch (pendingAction3) {
                case 3: // '\003'
                    handleKey(40);
                    setLevel(14);
                    break;

                case 23: // '\027'
                    handleKey(40);
                    setLevel(11);
                    break;

                case 2: // '\002'
                    handleKey(40);
                    // Case 2 picks level 31 when textEnabled is true, otherwise 17 when actionDone
                    // is true, otherwise 16.
                    setLevel(textEnabled ? 31 : actionDone ? 17 : 16);
                    break;

                case 19: // '\023'
                    counterB = 0;
                    // Scrolling moves up 25 per action and stops at 0. counterB is reset with each
                    // step.
                    scrollY -= 25;
                    if (scrollY <= 0)
                        scrollY = 0;
                    break;

                case 14: // '\016'
                    handleKey(40);
                    // The page index is clamped to 0..8. Stepping back from 0 or forward from 8
                    // stays put but still redraws.
                    int v = pageIndex2 - 1 >= 0 ? pageIndex2 - 1 : 0;
                    pageIndex2 = v;
                    drawMenuItem(v, 14);
                    break;

                case 13: // '\r'
                    handleKey(40);
                    int w = pageIndex2 + 1 <= 8 ? pageIndex2 + 1 : 8;
                    pageIndex2 = w;
                    drawMenuItem(w, 14);
                    break;

                case 4: // '\004'
                    handleKey(40);
                    setLevel(15);
                    break;

                default:
                    break;
                }
                pendingAction3 = -1;
            }
            break;

        case 4: // '\004'
            menuOpen = false;
            break;

        case 2: // '\002'
            renderHud();
            drawHud();
            drawLayer(12, false);
            drawMenuItem(pageIndex2, 14);
            break;
        }
    }

    private static void resetPan() {
        panX = 0;
        panY = 0;
    }

    private static int getSoundFlag() {
        // This inverts the stored setting: soundOff 0 gives 1, and any other value gives 0.
        return soundOff != 0 ? 0 : 1;
    }

    private static void runLevelMenu(int state) {
        switch(state) {
        case 2: // '\002'
            drawHud();
            drawLayer(14, false);
            drawMenuItem(pageIndex2, 16);
            break;

        case 3: // '\003'
            buttonStates[14] = 2;
            setSlotState(14, false, false);
            setSpriteVisible(14, false);
            break;

        case 0: // '\0'
            setSlotState(14, true, true);
            resetInputState2();
            buttonStates[14] = 0;
            resetSlot(14);
            setSpriteVisible(14, true);
            setTileValue(16, 14, 10, 0);
            pageIndex2 = 0;
            resetCounters2();
            drawMenuItem(pageIndex2, 16);
            buttonStates[14] = 1;
            resetAlpha();
            if (gameMode == 17)
                charTable[16][18][9] = 2;
            if (gameMode != 0) {
                setTileFlagOn(16, 9, false);
                setTileFlag18(16, 22, true);
                setTileFlagOn(16, 10, false);
                setTileFlag18(16, 23, true);
                setTileFlagOn(16, 11, false);
                setTileFlag18(16, 24, true);
            }
            break;

        case 4: // '\004'
            moveDirection(0, true);
            menuOpen = false;
            break;

        case 1: // '\001'
            // The alpha pulse advances every update, before input is handled.
            pulseAlpha();
            if (getLastKey() == 0x13) {
                setLevel(33);
                handleKey(40);
            }
            if (pendingAction3 != -1) {
                switch (pendingAction3) {
                case 19: // '\023'
                    counterB = 0;
                    scrollY -= 25;
                    if (scrollY <= 0)
                        scrollY = 0;
                    break;

                case 21: // '\025'
                    handleKey(40);
                    setLevel(33);
                    break;

                case 14: // '\016'
                    handleKey(40);
                    int v = pageIndex2 - 1 >= 0 ? pageIndex2 - 1 : 0;
                    pageIndex2 = v;
                    drawMenuItem(v, 16);
                    break;

                case 13: // '\r'
                    handleKey(40);
                    int w = pageIndex2 + 1 <= 8 ? pageIndex2 + 1 : 8;
                    pageIndex2 = w;
                    drawMenuItem(w, 16);
                    break;

                case 20: // '\024'
                    handleKey(40);
                    setLevel(18);
                    break;

                case 3: // '\003'
                    handleKey(40);
                    setLevel(41);
                    break;

                case 4: // '\004'
                    handleKey(40);
                    setLevel(6);
                    break;

                case 2: // '\002'
                    handleKey(40);
                    setLevel(35);
                    break;

                default:
                    break;
                }
                pendingAction3 = -1;
            }
            break;
        }
    }

    private static void runLevelSelect(int state) {
        switch(state) {
        case 2: // '\002'
            drawOptionMenu(armorTier);
            drawLayer(mapFrameId(gameMode, 13), false);
            break;

        case 3: // '\003'
            buttonStates[mapFrameId(gameMode, 13)] = 2;
            setSlotState(mapFrameId(gameMode, 13), false, false);
            setSpriteVisible(mapFrameId(gameMode, 13), false);
            break;

        case 0: // '\0'
            setSlotState(mapFrameId(gameMode, 13), true, true);
            resetInputState2();
            // Sprites 14 and 46 are loaded together from pack "/7" when either is missing, and the
            // pack is closed afterwards.
            if (sprites[46] == null || sprites[14] == null) {
                openPack("/7");
                sprites[14] = loadCell(14, 1);
                sprites[46] = loadCell(46, 1);
                GLLib.closePack(true);
            }
            buttonStates[mapFrameId(gameMode, 13)] = 0;
            resetSlot(mapFrameId(gameMode, 13));
            setSpriteVisible(mapFrameId(gameMode, 13), true);
            // armorTier is kept only when arriving from level 28 or 30. From anywhere else it
            // starts at 0.
            if (lastLevel != 28 && lastLevel != 30)
                armorTier = 0;
            // menuIndex is set here and reused by every later drawOptionsMenu call in this menu.
            drawOptionsMenu(menuIndex = remapFrame(gameMode, 15));
            buttonStates[mapFrameId(gameMode, 13)] = 1;
            // Mode 17 uses tile group 35 rather than 15 for the same three tile swaps.
            if (gameMode == 17) {
                setTileFlagOn(35, 8, false);
                setTileFlag18(35, 83, true);
                setTileFlagOn(35, 9, false);
                setTileFlag18(35, 84, true);
                setTileFlagOn(35, 10, false);
                setTileFlag18(35, 85, true);
            } else
            if (gameMode != 0) {
                setTileFlagOn(15, 8, false);
                setTileFlag18(15, 83, true);
                setTileFlagOn(15, 9, false);
                setTileFlag18(15, 84, true);
                setTileFlagOn(15, 10, false);
                setTileFlag18(15, 85, true);
            }
            break;

        case 1: // '\001'
            // The coin label is rewritten on every update, so coin changes from purchases show
            // without a separate refresh.
            setLabel(menuIndex, 12, formatNumber(coins));
            if (getLastKey() == 0x13) {
                if (isLateGame())
                    setLevel(36);
                else
                    setLevel(40);
                handleKey(40);
            }
            if (pendingAction3 != -1) {
                switch (pendingAction3) {
                case 3: // '\003'
                    handleKey(40);
                    setLevel(23);
                    break;

                case 15: // '\017'
                    handleKey(40);
                    // Action codes map to armorTier out of numeric order: 15 gives 0, 14 gives 1,
                    // 16 gives 2 and 17 gives 3.
                    armorTier = 0;
                    drawOptionsMenu(menuIndex);
                    break;

                default:
                    break;

                case 14: // '\016'
                    handleKey(40);
                    armorTier = 1;
                    drawOptionsMenu(menuIndex);
                    break;

                case 16: // '\020'
                    handleKey(40);
                    armorTier = 2;
                    drawOptionsMenu(menuIndex);
                    break;

                case 17: // '\021'
                    handleKey(40);
                    armorTier = 3;
                    drawOptionsMenu(menuIndex);
                    break;

                case 82: // 'R'
                    handleKey(40);
                    setSlotValue(mapFrameId(gameMode, 13), 314, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 81: // 'Q'
                    handleKey(40);
                    setSlotValue(mapFrameId(gameMode, 13), 313, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 80: // 'P'
                    handleKey(40);
                    setSlotValue(mapFrameId(gameMode, 13), 312, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 1: // '\001'
                    handleKey(40);
                    advanceLevel();
                    break;

                case 2: // '\002'
                    handleKey(40);
                    setLevel(26);
                    break;

                case 69: // 'E'
                    handleKey(40);
                    toggleFlag(4);
                    drawOptionsMenu(menuIndex);
                    break;

                case 67: // 'C'
                    handleKey(40);
                    toggleFlag(2);
                    drawOptionsMenu(menuIndex);
                    break;

                case 65: // 'A'
                    handleKey(40);
                    toggleFlag(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 19: // '\023'
                    // Purchase actions redraw the options menu but do not call handleKey.
                    buyWeapon(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 21: // '\025'
                    buyWeapon(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 23: // '\027'
                    buyWeapon(2);
                    drawOptionsMenu(menuIndex);
                    break;

                case 25: // '\031'
                    buyWeapon(3);
                    drawOptionsMenu(menuIndex);
                    break;

                case 38: // '&'
                    buyPotion(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 40: // '('
                    buyPotion(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 42: // '*'
                    buySpell(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 44: // ','
                    buySpell(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 46: // '.'
                    buyShield(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 48: // '0'
                    buyShield(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 86: // 'V'
                    buyArmor(0);
                    drawOptionsMenu(menuIndex);
                    break;

                case 88: // 'X'
                    buyArmor(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 90: // 'Z'
                    buyArmor(2);
                    drawOptionsMenu(menuIndex);
                    break;

                case 92: // '\\'
                    buyArmor(3);
                    drawOptionsMenu(menuIndex);
                    break;
                }
                pendingAction3 = -1;
            }
            break;

        case 4: // '\004'
            menuOpen = false;
            break;
        }
    }

    private static void beginPress() {
        pressed = true;
        // A negative pressTime means no press is being timed. Only the first press records its
        // start frame, and later calls just keep pressed true.
        if (pressTime < 0) {
            pressStarted = true;
            pressTime = frameCounter;
        }
    }

    private static void runSettingsMenu(int state) {
        switch(state) {
        case 0: // '\0'
            setSlotState(15, true, true);
            resetInputState2();
            buttonStates[15] = 0;
            resetSlot(15);
            setSpriteVisible(15, true);
            buttonStates[15] = 1;
            if (gameMode != 0) {
                setTileFlagOn(17, 11, false);
                setTileFlag18(17, 16, true);
                setTileFlagOn(17, 12, false);
                setTileFlag18(17, 17, true);
                setTileFlagOn(17, 13, false);
                setTileFlag18(17, 18, true);
            }
            break;

        case 3: // '\003'
            buttonStates[15] = 2;
            setSlotState(15, false, false);
            setSpriteVisible(15, false);
            break;

        case 1: // '\001'
            if (getLastKey() == 0x13) {
                if (isLateGame())
                    setLevel(36);
                else
                    setLevel(40);
                handleKey(40);
            }
            if (pendingAction3 == -1)
                break;
            switch (pendingAction3) {
            case 4: // '\004'
                handleKey(40);
                // scrollOffset 6 matches the six entries of fallbackItems.
                activeItems = fallbackItems;
                scrollOffset = 6;
                setLevel(4);
                break;

            case 5: // '\005'
                handleKey(43);
                if (isLateGame())
                    setLevel(36);
                else
                    setLevel(40);
                break;

            case 6: // '\006'
                // From stage 7 this action goes to level 43 instead of 20.
                if (stage == 7) {
                    handleKey(40);
                    setLevel(43);
                    break;
                }
                handleKey(40);
                setLevel(20);
                break;

            case 7: // '\007'
                handleKey(40);
                setLevel(24);
                break;
            }
            pendingAction3 = -1;
            break;

        case 4: // '\004'
            moveDirection(0, true);
            menuOpen = false;
            break;

        case 2: // '\002'
            renderHud();
            drawLayer(15, false);
            break;
        }
    }

    private static void beginTouch() {
        touchDown = true;
        // A drag starts only when the touch lands in the rectangle given by 0, 110, 140, 90.
        // Touches elsewhere set touchDown alone.
        if (isPointInRect(touchX, touchY, 0, 110, 140, 90)) {
            dragActive = true;
            dragStartTime = frameCounter;
            dragStartX = touchX;
            dragStartY = touchY;
        }
    }

    private static boolean isMenuStateTwo() {
        return screenState == 2;
    }

    private static void runPauseMenu(int state) {
        switch(state) {
        case 3: // '\003'
            buttonStates[16] = 2;
            setSlotState(16, false, false);
            setSpriteVisible(16, false);
            break;

        case 0: // '\0'
            setSlotState(16, true, true);
            resetInputState2();
            buttonStates[16] = 0;
            resetSlot(16);
            setSpriteVisible(16, true);
            buttonStates[16] = 1;
            if (gameMode != 0) {
                setTileFlagOn(18, 11, false);
                setTileFlag18(18, 16, true);
                setTileFlagOn(18, 12, false);
                setTileFlag18(18, 17, true);
                setTileFlagOn(18, 13, false);
                setTileFlag18(18, 18, true);
            }
            break;

        case 4: // '\004'
            moveDirection(0, true);
            menuOpen = false;
            break;

        case 1: // '\001'
            if (getLastKey() == 0x13) {
                if (isLateGame())
                    setLevel(36);
                else
                    setLevel(40);
                handleKey(40);
            }
            if (pendingAction3 == -1)
                break;
            switch (pendingAction3) {
            case 4: // '\004'
                handleKey(40);
                activeItems = fallbackItems;
                scrollOffset = 6;
                setLevel(4);
                break;

            case 5: // '\005'
                // Unlike the settings menu, this action falls back to level 20 instead of 40 when
                // isLateGame is false.
                handleKey(40);
                if (isLateGame())
                    setLevel(36);
                else
                    setLevel(20);
                break;

            case 7: // '\007'
                handleKey(40);
                setLevel(26);
                break;

            case 6: // '\006'
                handleKey(41);
                advanceLevel();
                break;
            }
            pendingAction3 = -1;
            break;

        case 2: // '\002'
            renderHud();
            drawLayer(16, false);
            break;
        }
    }

    private static boolean isMenuStateOne() {
        return screenState == 1;
    }

    private static void runResultMenu(int state) {
        switch(state) {
        case 3: // '\003'
            buttonStates[17] = 2;
            setSlotState(17, false, false);
            setSpriteVisible(17, false);
            break;

        case 0: // '\0'
            setSlotState(17, true, true);
            resetInputState2();
            buttonStates[17] = 0;
            resetSlot(17);
            setSpriteVisible(17, true);
            buttonStates[17] = 1;
            if (gameMode != 0) {
                setTileFlagOn(19, 11, false);
                setTileFlag18(19, 16, true);
                setTileFlagOn(19, 12, false);
                setTileFlag18(19, 17, true);
                setTileFlagOn(19, 13, false);
                setTileFlag18(19, 18, true);
            }
            break;

        case 4: // '\004'
            moveDirection(0, true);
            menuOpen = false;
            break;

        case 1: // '\001'
            if (getLastKey() == 0x13) {
                if (isLateGame())
                    setLevel(36);
                else
                    setLevel(40);
                handleKey(40);
            }
            if (pendingAction3 == -1)
                break;
            switch (pendingAction3) {
            case 4: // '\004'
                handleKey(40);
                resetState();
                break;

            case 5: // '\005'
                handleKey(43);
                if (isLateGame())
                    setLevel(36);
                else
                    setLevel(40);
                break;

            case 6: // '\006'
                if (stage == 7) {
                    handleKey(40);
                    setLevel(43);
                    break;
                }
                handleKey(40);
                setLevel(20);
                break;

            case 8: // '\b'
                handleKey(40);
                setLevel(22);
                break;
            }
            pendingAction3 = -1;
            break;

        case 2: // '\002'
            renderHud();
            drawLayer(17, false);
            break;
        }
    }

    private static void runShopMenu(int state) {
        switch(state) {
        case 0: // '\0'
            setSlotState(19, true, true);
            resetInputState2();
            buttonStates[19] = 0;
            resetSlot(19);
            setSpriteVisible(19, true);
            buttonStates[19] = 1;
            if (gameMode != 0) {
                setTileFlagOn(21, 11, false);
                setTileFlag18(21, 16, true);
                setTileFlagOn(21, 12, false);
                setTileFlag18(21, 17, true);
                setTileFlagOn(21, 13, false);
                setTileFlag18(21, 18, true);
            }
            break;

        case 3: // '\003'
            buttonStates[19] = 2;
            setSlotState(19, false, false);
            setSpriteVisible(19, false);
            break;

        case 4: // '\004'
            moveDirection(0, true);
            menuOpen = false;
            break;

        case 1: // '\001'
            // The label and the visibility of tiles 2, 4 and 5 follow isLateGame on every update.
            setLabel(21, 3, localizeString(isLateGame() ? 0x110 : 0x157));
            setTileFlagBit(21, 2, isLateGame());
            if (isTileFlagSet(21, 2)) {
                // Tile 2 is placed at half the screen height, with tile 3 placed 21 pixels above
                // it. A screenHeight of 480 gives 240 and 219.
                setTileValue(21, 2, 3, GLLib.screenHeight >> 1);
                setTileValue(21, 3, 3, (GLLib.screenHeight >> 1) - 21);
            }
            setTileFlagBit(21, 5, !isLateGame());
            setTileFlagBit(21, 4, isLateGame() ? false : true);
            if (getLastKey() == 0x13) {
                if (isLateGame())
                    setLevel(36);
                else
                    setLevel(40);
                handleKey(40);
            }
            if (pendingAction3 == -1)
                break;
            switch (pendingAction3) {
            case 5: // '\005'
                handleKey(43);
                setLevel(20);
                break;

            case 6: // '\006'
                handleKey(41);
                advanceLevel();
                break;

            case 8: // '\b'
                handleKey(40);
                setLevel(23);
                break;

            // Actions 4 and 2 share the same handling.
            case 4: // '\004'
            case 2: // '\002'
                handleKey(41);
                resetState();
                break;
            }
            pendingAction3 = -1;
            break;

        case 2: // '\002'
            renderHud();
            drawLayer(19, false);
            break;
        }
    }

}
