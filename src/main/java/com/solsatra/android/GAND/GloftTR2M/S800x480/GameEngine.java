package com.solsatra.android.GAND.GloftTR2M.S800x480;
import app.sensor.SensorController;
import app.micro.ui.Graphics;

public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener {
    private static long lastTick;
    public static boolean inputLocked;
    public static byte[] saveData;
    public static int stage;
    private static byte[] graphicsData;
    private static byte[] byteBuffer;
    private static short[] frameCounters;
    private static int flashTopTimer;
    private static int flashBottomTimer;
    private static int pendingScriptFlag;
    private static int phase;
    private static int currentIndex;
    private static boolean hasWorld;
    private static boolean inputLocked2;
    static SpriteSheet[] sprites;
    static boolean sensorReady;
    static double touchY;
    static double touchX;
    private static String label;
    static int frameCounter;
    public static int targetIndex;
    public static int cursor2;
    private static String[] labels;
    private static boolean inputHeld;
    private static boolean keepScripts;
    private static int[][] actionQueue;
    private static int activeScriptId;
    private static int[] dataValues;
    private static boolean[] channelActive;
    private static int lastHealth;
    private static int healthPercent;
    private static int activeSprite;
    private static int[] spriteSpeed;
    private static boolean actionDone;
    static int coins;
    static int coinsText;
    private static int armorTier;
    private static int[] textIds;
    private static String[] valueStrings;
    private static int cursorX;
    private static int cursorY;
    private static GameEngine instance;
    public static SoundManager[] buttons;
    static int bonusIndex;
    private static int blinkTimer;
    static boolean debugOverlay;
    static int menuVariant;
    public static int inputMode;
    static int cameraX2;
    private static short[][][] charTable;
    private static short[][] cellFlags2;
    private static String[][] objectText;
    private static int slotCount;
    private static boolean[] layerDirty;
    private static int[] buttonStates;
    private static int[][] layerOrigins;
    private static int[] slotFlags;

    GameEngine(Object o1, Object o2) {
        super(o1, o2);
        // numeric keypad keys '2', '4', '6', '8' and '5'
        mapKey(50, 8);
        mapKey(52, 10);
        mapKey(54, 12);
        mapKey(56, 14);
        mapKey(53, 11);
        // These arrays are static and are only allocated when null, so a later instance reuses
        // them at their first size and only resets them.
        if (layerDirty == null) {
            layerDirty = new boolean[slotCount];
        }
        if (slotFlags == null) {
            slotFlags = new int[slotCount];
        }
        if (buttonStates == null) {
            buttonStates = new int[slotCount];
        }
        if (layerOrigins == null) {
            layerOrigins = new int[slotCount][3];
        }
        for (int slot = 0; slot < slotCount; slot++) {
            layerDirty[slot] = false;
            slotFlags[slot] = 0;
            buttonStates[slot] = 0;
            layerOrigins[slot][0] = 0;
            layerOrigins[slot][1] = 0;
        }
        for (int slot = 0; slot < slotCount; slot++) {
            layerDirty[slot] = false;
        }
        setLevel(1);
        frameCounter = 0;
        phase = 0;
        initState();
        // instance must be set before the sensor setup, which runs last.
        instance = this;
        GloftTR2M.sensorProfiles = GloftTR2M.getSensorProfiles();
        // sensorReady is set only after the connection opens. A failure is printed and leaves the
        // flag as it was.
        if (GloftTR2M.sensorProfiles != null) {
            GloftTR2M.instance.axisNames = GloftTR2M.getAxisNames(GloftTR2M.sensorProfiles[0]);
            try {
                GloftTR2M.sensorController = (SensorController) Texture.openConnection(GloftTR2M.sensorProfiles[0].getUrl());
                sensorReady = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Scans graphicsData from start up to index 78 and returns the first non-zero entry. It
     * returns -1 if there is none or if start is already 79 or more.
     */
    private static int findActiveIndex(int start) {
        for (; start < 79; start++) {
            if (graphicsData[start] != 0) {
                return start;
            }
        }
        return -1;
    }

    /**
     * Every flag is on only while armorTier is 0. Slot 2 touches flags 91, 90, 96, 104, 107 and
     * 100.
     */
    private static void updateSoftkeys(int index, int slot) {
        setTileFlag18(index, (slot << 1) + 87, armorTier == 0);
        setTileFlagBit(index, (slot << 1) + 86, armorTier == 0);
        setTileFlag18(index, slot + 94, armorTier == 0);
        setTileFlagOn(index, slot + 102, armorTier == 0);
        // Flag 105+slot needs the slot to be above powerLevel, while flag 98+slot also accepts the
        // slot equal to it.
        setTileFlagOn(index, slot + 105, armorTier == 0 && slot > GameWorld.powerLevel);
        setTileFlagOn(index, slot + 98, armorTier == 0 && slot >= GameWorld.powerLevel);
    }

    /**
     * Item 0 clears only tile (14,10) and item 8 clears only (13,10). Every other item sets both
     * to 1.
     */
    private static void drawMenuItem(int item, int y) {
        switch (item) {
            case 0:
                setTileValue(y, 14, 10, 0);
                break;
            case 8:
                setTileValue(y, 13, 10, 0);
                break;
            default:
                setTileValue(y, 14, 10, 1);
                setTileValue(y, 13, 10, 1);
                break;
        }
        setLabel(y, 16, localizeString(textIds[item]));
        // "*" shows a blank value. Any other string must parse as an integer text id, or it throws
        // NumberFormatException.
        if (!valueStrings[item].equals("*")) {
            setLabel(y, 18, localizeString(Integer.parseInt(valueStrings[item])));
        } else {
            setLabel(y, 18, " ");
        }
        setTileValue(y, 18, 12, 4);
    }

    private static void setCursorPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
        setLevel(30);
    }

    private static void playIfIdle(int channel, int sound) {
        if (hasFlag(channel) && !updateLevelTriggers() && !inputLocked2) {
            playSlot(sound);
        }
    }

    /**
     * Channels that are not active are left alone and are not logged.
     */
    static void stopChannel(int channel) {
        if (channelActive[channel]) {
            GameWorld.logEvent(new StringBuffer("-------------------stop sound : ").append(channel).toString(), 1);
            SoundManager.resetChannel(channel);
        }
    }

    /**
     * Effect 18 wraps the render only when the speed is not 100. The begin and end calls test the
     * same value, so spriteSpeed[index] must not change during render.
     */
    private static void renderSlot(int slot, int index) {
        if (spriteSpeed[index] != 100) {
            GLLib.beginEffect(18, true);
            GLLib.setEffectParam(18, 1, spriteSpeed[index]);
        }
        buttons[slot].render();
        if (spriteSpeed[index] != 100) {
            GLLib.endEffect(18, true);
        }
    }

    /**
     * Swaps cameraX2 so that playSlot sees the given value, then restores it. There is no finally
     * block, so an exception leaves the swapped value in place.
     */
    private static void runWithCameraX(int cameraX, int slot) {
        int previous = cameraX2;
        cameraX2 = cameraX;
        playSlot(slot);
        cameraX2 = previous;
    }

    /**
     * Keeps coins within 0 to 99999, so 99990 plus 20 stores 99999. The sum is computed as an int,
     * so passing Integer.MAX_VALUE wraps negative and clamps to 0.
     */
    static void addCoins(int amount) {
        if ((coins += amount) < 0) {
            coins = 0;
        } else if (coins >= 99999) {
            coins = 99999;
        }
        // coinsText holds the scrambled copy and must be refreshed after every change to coins.
        coinsText = GameWorld.scrambleInt(coins);
    }

    private static void markFlag(int row, int col) {
        // Sets bit 0x40 and keeps the other bits of the cell.
        cellFlags2[row][col] = (short) (cellFlags2[row][col] | 0x40);
    }

    private static void resetTimer(int row, int col) {
        charTable[row][col][13] = 60;
    }

    public static void resetDelay() {
        bonusIndex = -1;
    }

    public static void setMode2() {
        blinkTimer = 2;
    }

    /**
     * The timer is armed only while idle (negative), and resetDelay and startStage put it back to
     * idle. A value of 4 arms it at 60.
     */
    public static void setBonusTimer(int value) {
        if (bonusIndex < 0) {
            bonusIndex = value * 15;
        }
    }

    /**
     * Data codes start at 100, so code 101 reads dataValues[1]. Any code below 100 throws.
     */
    private static int getDataValue(int index) {
        return dataValues[index - 100];
    }

    /**
     * Runs a script command once its whole payload has arrived (received equals expected) and
     * returns the data value for the code either way. Arguments are read in little-endian order
     * from pos, so the caller must supply enough bytes: 22 for 107, 10 for 112, 8 for 106, 6 for
     * 105, 5 for 104, 4 for 102 and 2 for the single-argument codes.
     */
    private static int processPacket(int code, byte[] data, int pos, int received, int expected, GameWorld actor, int scriptId) {
        int result = getDataValue(code);
        // Commands run only once the whole payload has arrived; arguments are little-endian.
        if (received == expected) {
            switch (code) {
                case 101:
                    {
                        // Two bytes form a signed 16-bit value. For example, 0x34 0x12 gives 4660,
                        // and 0xFF 0xFF gives -1.
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        // A targetIndex of -2 is set by startStage when the stage moved away from
                        // the target. Here it becomes -1 instead of being looked up again.
                        if (targetIndex != -2) {
                            targetIndex = indexOfSlotCode(arg0);
                            break;
                        }
                        targetIndex = -1;
                        break;
                    }
                case 102:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int at = pos + 2;
                        int low = data[at] & 0xff;
                        short arg1 = (short) (((data[at + 1] & 0xff) << 8) + low);
                        // Negative codes are control values: -1 restores the volume and -2 resets
                        // channels 2 to 9, but only while channel 2 is active. Both are ignored
                        // while input is locked.
                        if (arg0 < 0 && !inputLocked) {
                            if (arg0 == -1) {
                                SoundManager.setVolumeTarget(activeSprite, 100);
                                break;
                            }
                            if (arg0 == -2 && channelActive[2]) {
                                SoundManager.resetChannel(2);
                                SoundManager.resetChannel(3);
                                SoundManager.resetChannel(4);
                                SoundManager.resetChannel(5);
                                SoundManager.resetChannel(6);
                                SoundManager.resetChannel(7);
                                SoundManager.resetChannel(8);
                                SoundManager.resetChannel(9);
                            }
                            break;
                        }
                        // Codes above 9, except 55, go to handleKey. The remaining codes reach
                        // playTrack even while input is locked.
                        if (arg0 > 9 && arg0 != 55) {
                            if (!inputLocked) {
                                handleKey(arg0);
                            }
                            break;
                        }
                        playTrack(arg0, arg1 == 0);
                        break;
                    }
                case 103:
                    if (!inputLocked) {
                        SoundManager.setVolumeTarget(activeSprite, 100);
                    }
                    break;
                case 104:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int at = pos + 2;
                        short arg1 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        if (!inputLocked) {
                            // The third argument is a single byte, and only zero passes true.
                            GameWorld.applyKnockback(arg0, arg1, (data[at] & 0xff) == 0);
                        }
                        break;
                    }
                case 105:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int at = pos + 2;
                        short arg1 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        int low = data[at] & 0xff;
                        short arg2 = (short) (((data[at + 1] & 0xff) << 8) + low);
                        // loadTextRange is only called when input is unlocked. Only a successful
                        // load switches to level 17.
                        if (!inputLocked && loadTextRange(arg0, stage + 2, arg1, arg2)) {
                            setLevel(17);
                            actionDone = true;
                        }
                        break;
                    }
                case 106:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int at = pos + 2;
                        short arg1 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        short arg2 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        int low = data[at] & 0xff;
                        actor.dispatchCommand(arg0, arg1, arg2, (short) (((data[at + 1] & 0xff) << 8) + low), actor);
                        break;
                    }
                case 107:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int at = pos + 2;
                        short arg1 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        // This reads a 32-bit little-endian value from four bytes.
                        int arg2 = (data[at] & 0xff) + ((data[at + 1] & 0xff) << 8) + ((data[at + 2] & 0xff) << 16)
                                + ((data[at + 3] & 0xff) << 24);
                        at += 4;
                        short arg3 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        int arg4 = (data[at] & 0xff) + ((data[at + 1] & 0xff) << 8) + ((data[at + 2] & 0xff) << 16)
                                + ((data[at + 3] & 0xff) << 24);
                        at += 4;
                        int arg5 = (data[at] & 0xff) + ((data[at + 1] & 0xff) << 8) + ((data[at + 2] & 0xff) << 16)
                                + ((data[at + 3] & 0xff) << 24);
                        at += 4;
                        int arg6 = (data[at] & 0xff) + ((data[at + 1] & 0xff) << 8) + ((data[at + 2] & 0xff) << 16)
                                + ((data[at + 3] & 0xff) << 24);
                        // store the action in the first free queue entry
                        for (int slot = 0; slot < 20; slot++) {
                            if (actionQueue[slot][0] == -1) {
                                actionQueue[slot][0] = arg0;
                                actionQueue[slot][1] = arg1;
                                actionQueue[slot][2] = arg2;
                                actionQueue[slot][3] = arg3;
                                actionQueue[slot][4] = arg4;
                                actionQueue[slot][5] = arg5;
                                actionQueue[slot][6] = arg6;
                                actionQueue[slot][7] = GameWorld.selectedSlot;
                                actionQueue[slot][8] = scriptId;
                                // An action whose fourth argument is -1 makes its script the
                                // active one.
                                if (arg3 == -1) {
                                    activeScriptId = scriptId;
                                }
                                break;
                            }
                        }
                        break;
                    }
                case 110:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        GameWorld created = GameWorld.create(-7, GameWorld.minScroll, GameWorld.cameraY);
                        created.children = new GameWorld[1];
                        created.children[0] = GameWorld.findById(arg0);
                        break;
                    }
                case 111:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        GameWorld target = null;
                        // Ids of zero or below never match a world.
                        if (arg0 > 0) {
                            target = GameWorld.findById(arg0);
                        }
                        if (target != null) {
                            target.clearFlag(8);
                        }
                        break;
                    }
                case 112:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int at = pos + 2;
                        short arg1 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        short arg2 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        short arg3 = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        int low = data[at] & 0xff;
                        short arg4 = (short) (((data[at + 1] & 0xff) << 8) + low);
                        GameWorld target = null;
                        if (arg0 > 0) {
                            target = GameWorld.findById(arg0);
                        }
                        // If the id is zero or below or finds nothing, the command goes to the
                        // player instead.
                        if (target == null) {
                            target = GameWorld.player;
                        }
                        if (target != null) {
                            target.dispatchCommand(arg1, arg2, arg3, arg4, actor);
                        }
                        break;
                    }
                case 113:
                    // Errors from the sound layer are swallowed so that packet handling carries
                    // on.
                    try {
                        if (SoundManager.isPlaying(0) && !inputLocked) {
                            SoundManager.setVolumeTarget(0, 200);
                        }
                    } catch (Exception e1) {
                    }
                    break;
                case 115:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        if (!inputLocked) {
                            flashTopTimer = arg0;
                        }
                        break;
                    }
                case 116:
                    {
                        short arg0 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        if (!inputLocked) {
                            flashBottomTimer = arg0;
                        }
                        break;
                    }
                case 117:
                    {
                        GameWorld created = GameWorld.create(-4, 0, 0);
                        created.flags2 = 2;
                        created.state = 30;
                        created.setState(1000);
                        break;
                    }
                case 118:
                    // The overlay turns on only for an argument of exactly 1. This is not gated by
                    // inputLocked.
                    debugOverlay = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)) == 1;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static SpriteSheet createRenderer(int type, int index, boolean first, boolean second, boolean third) {
        return buildMenu(type, index, first, second, third);
    }

    public static void setTouchPosition(double x, double y) {
        // Touch input counts only while cameraX2 is 16. State 10 takes only Y, while either of the
        // two player flag bits takes both X and Y.
        if (cameraX2 == 16) {
            if (GameWorld.player.state == 10) {
                touchY = y;
            }
            if (GameWorld.player.hasFlag2(4194304) || GameWorld.player.hasFlag2(8388608)) {
                touchY = y;
                touchX = x;
            }
        }
    }

    /**
     * The byte is sign-extended, so values above 127 are stored as negatives.
     */
    private static void setChannelVolume(int channel, byte volume) {
        buttonStates[channel] = volume;
    }

    /**
     * The frame cycles with frameCounter modulo the frame count, so a count of 0 throws
     * ArithmeticException.
     */
    private static void renderEffect(int index, int frame, int x, int y, int flags) {
        sprites[index].drawAnimFrame(currentGraphics, frame, frameCounter % sprites[index].getFrameCount(frame), x, y, flags);
    }

    private static void setLabel(int row, int col, String text) {
        objectText[row][col] = text;
    }

    static void queueSound(int channel, int soundId, boolean loop) {
        int playOnce = 1;
        // Ids 2, 5 and 7 are remapped before logging and queueing, so the log shows the remapped
        // id.
        if (soundId == 2) {
            soundId = 3;
        }
        if (soundId == 5) {
            soundId = 6;
        }
        if (soundId == 7) {
            soundId = 8;
        }
        GameWorld.logEvent(new StringBuffer("p_channel :").append(channel).append(" p_soundID : ").append(soundId).append("    queueLoop : ")
                .append(loop).append("    queueLenth : ").append(SoundManager.getQueuedCount(channel)).toString(), 1);
        // A sound is queued only while fewer than queueDepth events are waiting. For example, a
        // depth of 3 accepts it when 0, 1 or 2 are queued.
        if (GameFlags.queueDepth - 1 >= SoundManager.getQueuedCount(channel)) {
            // Ids above 9, other than 55 and 37, use healthPercent as the volume. All other ids
            // use lastHealth.
            int volume = soundId > 9 && soundId != 55 && soundId != 37 ? healthPercent : lastHealth;
            if (soundId == 37 && cameraX2 == 12) {
                volume = lastHealth;
            }
            // Ids outside 0 to 78, or a channel that is inactive, are dropped after the depth
            // check.
            if (soundId >= 0 && soundId < 79 && channelActive[channel]) {
                // A looping request passes 0 as the count, and otherwise 1.
                SoundManager.queueEvent(channel, soundId, loop ? 0 : playOnce, volume);
            }
        }
    }

    /**
     * Menus without a mapping, and unknown inputMode or menuVariant values, give -1, which is
     * still passed to start2. Menu 4 while pressed keeps the default of 10.
     */
    public static void setMenuAnimation(int menu, boolean highlighted, boolean pressed) {
        int animation = 10;
        switch (menu) {
            case 0:
                animation = 12;
                break;
            case 1:
                animation = highlighted ? 24 : 23;
                setIndicator(6, highlighted);
                break;
            case 2:
                animation = 54;
                setIndicator(7, highlighted);
                break;
            case 3:
                animation = 49;
                break;
            case 4:
                if (!pressed) {
                    animation = 9;
                }
                break;
            case 5:
                animation = 80;
                break;
            case 6:
                animation = 8;
                break;
            case 7:
                animation = 11;
                break;
            case 8:
            case 12:
                animation = pressed ? 17 : 16;
                break;
            case 9:
                switch (inputMode) {
                    case 0:
                        animation = highlighted ? 14 : pressed ? 13 : 15;
                        break;
                    case 1:
                        animation = highlighted ? 73 : pressed ? 72 : 74;
                        break;
                    default:
                        animation = -1;
                        break;
                }
                break;
            case 10:
            case 14:
                animation = 18;
                break;
            case 11:
            case 15:
                animation = 20;
                break;
            case 13:
                animation = highlighted ? 73 : pressed ? 72 : 74;
                break;
            case 16:
                animation = 25;
                break;
            case 17:
                animation = 26;
                break;
            case 18:
                animation = pressed ? 50 : 27;
                break;
            case 19:
                animation = pressed ? 81 : 38;
                break;
            case 20:
                animation = pressed ? 83 : 64;
                break;
            case 21:
                setIndicator(10, highlighted);
                switch (menuVariant) {
                    case 0:
                        animation = highlighted ? 29 : 30;
                        break;
                    case 1:
                        animation = highlighted ? 29 : 30;
                        break;
                    case 2:
                        animation = highlighted ? 35 : 36;
                        break;
                    case 3:
                        animation = highlighted ? 44 : 45;
                        break;
                    case 4:
                        animation = highlighted ? 47 : 48;
                        break;
                    case 5:
                        animation = highlighted ? 57 : 58;
                        break;
                    default:
                        animation = -1;
                        break;
                }
                break;
            case 22:
                setIndicator(0, highlighted);
                animation = highlighted ? 22 : 21;
                break;
            case 23:
                animation = 61;
                setIndicator(8, highlighted);
                break;
            case 24:
                setIndicator(9, highlighted);
                animation = 69;
                break;
            case 25:
                animation = 75;
                break;
            case 26:
                animation = 76;
                break;
            case 27:
                animation = 16;
                break;
            default:
                animation = -1;
                break;
        }
        buttons[menu].start2(animation, -1);
    }

    /**
     * A negative index only clears the overlay and the bonus timer and saves the camera. The stage
     * state is left untouched.
     */
    public static void startStage(int index, boolean held, boolean withDelay, boolean keep) {
        debugOverlay = false;
        bonusIndex = -1;
        saveCamera();
        if (index >= 0) {
            inputHeld = held;
            keepScripts = keep;
            if (hasWorld) {
                GameWorld.player.releaseAll();
            }
            if (withDelay) {
                pendingScriptFlag = 40;
            }
            frameCounters[index] = 0;
            // If a stage other than the pending target is started, targetIndex is marked -2 so
            // that command 101 later drops the target.
            if (targetIndex >= 0 && index != targetIndex) {
                targetIndex = -2;
            }
            currentIndex = index;
            GameWorld.player.setBits(2048);
            // A player in state 9 is sent command 1018 whenever a stage starts.
            if (GameWorld.player.state == 9) {
                GameWorld.player.dispatchCommand(1018, 0, 0, 0, null);
            }
        }
    }

    /**
     * charTable entries hold the x and y offsets at [2] and [3], the size at [5] and [6], alpha at
     * [7] and RGB at [8] to [10].
     */
    private static void drawSprite(Graphics graphics, int layer, int index, int x, int y) {
        short[] entry = charTable[layer][index];
        int left = entry[2] + x;
        int top = entry[3] + y;
        int width = entry[5];
        int height = entry[6];
        // full-screen boxes are widened to screens larger than 854x480
        if (GLLib.screenWidth > 854 && width >= 800) {
            left -= (GLLib.screenWidth - 854) / 2;
            width += GLLib.screenWidth - 854;
        }
        // On a 540-high screen, a box at least 480 high moves up 30 and grows by 60.
        if (GLLib.screenHeight > 480 && height >= 480) {
            top -= (GLLib.screenHeight - 480) / 2;
            height += GLLib.screenHeight - 480;
        }
        int red = entry[8] & 0xff;
        int green = entry[9] & 0xff;
        int blue = entry[10] & 0xff;
        int alpha = entry[7] & 0xff;
        int color = red << 16 | alpha << 24 | green << 8 | blue;
        // Alpha 255 fills opaquely, values 1 to 254 blend, and alpha 0 draws nothing.
        if (alpha == 255) {
            graphics.setColor(color);
            fillRectF((float) left, (float) top, (float) width, (float) height);
        } else if (alpha > 0) {
            GLLib.setAlphaColor(color);
            fillAlphaRect(left, top, width, height);
        }
    }
}
