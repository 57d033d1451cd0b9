package com.solsatra.android.GAND.GloftTR2M.S800x480;
import app.sensor.SensorController;
import a.a.b.aa;
import a.a.b.Graphics;

/**
 * All state is static, so there is one engine per process, and methods share cursors such as
 * readPos.
 * Every field and handler here is static, so all screens and tutorial steps share one game state.
 */
public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener, SizeConstants, ScreenConstants, MenuConstants {
    public static boolean inputLocked;
    public static byte[] saveData;
    public static int stage;
    /**
     * Per-sound request bits read by syncSlot: 1 or 4 asks for a load, 2 or 8 for an unload.
     */
    private static byte[] graphicsData;
    private static byte[] byteBuffer;
    private static int flashTopTimer;
    private static int flashBottomTimer;
    private static int currentIndex;
    private static boolean hasWorld;
    static SpriteSheet[] sprites;
    static boolean sensorReady;
    static double tiltY;
    static double tiltX;
    static int frameCounter;
    public static int scrollTextY;
    private static String[] stagePacks = { "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19" };
    private static boolean inputHeld;
    private static boolean keepScripts;
    /**
     * Twenty rows of at least nine columns. Column 0 is the code (-1 marks an empty row), 1 the
     * action type, 2 the target argument and 3 the duration (-1 means forever). Column 4 is the
     * move mode, 5 and 6 are coordinates, an offset or a target id, 7 is the start tick and 8 is
     * the owning slot.
     */
    private static int[][] actionQueue = new int[20][9];
    private static int[] dataValues = { 0, 2, 4, 0, 5, 6, 8, 22, 0, 0, 2, 2, 10, 0, 0, 2, 2, 0, 2 };
    private static boolean[] channelActive = new boolean[10];
    private static int musicChannel;
    private static int[] spriteSpeed = new int[11];
    /**
     * coins must always be written together with coinsText, its scrambled copy; every message to
     * processState checks the pair and restores coins from coinsText, so a write to coins alone is
     * undone on the next message.
     */
    static int coins;
    static int coinsText;
    private static int[] textIds = { 140, 141, 142, 143, 144, 145, 146, 147, 148 };
    private static String[] valueStrings = { "150", "151", "152", "153", "154", "155", "156", "157", "158" };
    private static int noticeLayout;
    private static int noticeText;
    private static GameEngine instance;
    /** Cleared by each new GloftTR2M, set once the engine is built. */
    static boolean initialized;
    public static SoundManager[] buttons = new SoundManager[28];
    static int button18Timer;
    private static int button20Timer;
    static boolean debugOverlay;
    public static int inputMode;
    private static short[][][] charTable;
    private static short[][] itemFlags;
    private static String[][] objectText;
    private static int slotCount = 40;
    private static boolean[] layerDirty;
    private static int[] buttonStates;
    private static int[][] layerOrigins;
    private static int[] slotFlags;

    GameEngine(Object midlet, Object display) {
        super(midlet, display);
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
        barHeight = 0;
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
     * GloftTR2M calls this once, right after it built the engine.
     */
    static void initialize() {
        initialized = true;
    }

    /**
     * Places what follows the screen size: the loading bar (780 wide, above the bottom prompt) and
     * the title's prompt; the stick's area, lower left (its base at most 150 below groundY, so the
     * tutorial's base at 100,380 lies in it); the SKIP/back button, centred 100,backButtonY, its
     * 100-square zone down to the bottom edge.
     */
    private static void initState() {
        barX = GLLib.screenWidth - 780 >> 1;
        barY = GLLib.screenHeight - 60;
        promptX = GLLib.screenWidth >> 1;
        promptY = GLLib.screenHeight - 60;
        groundY = GLLib.screenHeight - 250;
        backButtonY = GLLib.screenHeight - 50;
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
     * Every flag is on only while shopTab is 0. Slot 2 touches flags 91, 90, 96, 104, 107 and
     * 100.
     */
    private static void updateSoftkeys(int index, int slot) {
        setTileFlag18(index, (slot << 1) + 87, shopTab == 0);
        setTileFlagBit(index, (slot << 1) + 86, shopTab == 0);
        setTileFlag18(index, slot + 94, shopTab == 0);
        setTileFlagOn(index, slot + 102, shopTab == 0);
        // Flag 105+slot needs the slot to be above armorLevel, while flag 98+slot also accepts the
        // slot equal to it.
        setTileFlagOn(index, slot + 105, shopTab == 0 && slot > GameWorld.armorLevel);
        setTileFlagOn(index, slot + 98, shopTab == 0 && slot >= GameWorld.armorLevel);
    }

    /**
     * Page 0 clears only tile (14,10) and page 8 clears only (13,10). Every other page sets both
     * to 1.
     */
    private static void showPage(int page, int layout) {
        switch (page) {
            case 0:
                setTileValue(layout, 14, 10, 0);
                break;
            case 8:
                setTileValue(layout, 13, 10, 0);
                break;
            default:
                setTileValue(layout, 14, 10, 1);
                setTileValue(layout, 13, 10, 1);
                break;
        }
        setLabel(layout, 16, localizeString(textIds[page]));
        // "*" shows a blank value. Any other string must parse as an integer text id, or it throws
        // NumberFormatException.
        if (!valueStrings[page].equals("*")) {
            setLabel(layout, 18, localizeString(Integer.parseInt(valueStrings[page])));
        } else {
            setLabel(layout, 18, " ");
        }
        setTileValue(layout, 18, 12, 4);
    }

    private static void showNotice(int layout, int textId) {
        noticeLayout = layout;
        noticeText = textId;
        setLevel(30);
    }

    private static void playIfIdle(int channel, int sound) {
        if (hasFlag((short) prevPointerFlags, channel) && !updateLevelTriggers() && !screenHidden) {
            processState(sound);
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
        buttons[slot].draw();
        if (spriteSpeed[index] != 100) {
            GLLib.endEffect(18, true);
        }
    }

    /**
     * Swaps currentState so that processState sees the given value, then restores it. There is no finally
     * block, so an exception leaves the swapped value in place.
     */
    private static void runAsState(int state, int message) {
        int previous = currentState;
        currentState = state;
        processState(message);
        currentState = previous;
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
        itemFlags[row][col] = (short) (itemFlags[row][col] | 0x40);
    }

    private static void resetTimer(int row, int col) {
        charTable[row][col][13] = 60;
    }

    public static void resetDelay() {
        button18Timer = -1;
    }

    public static void startButton20Timer() {
        button20Timer = 2;
    }

    /**
     * The timer is armed only while idle (negative), and resetDelay and startStage put it back to
     * idle. A value of 4 arms it at 60.
     */
    public static void startButton18Timer(int value) {
        if (button18Timer < 0) {
            button18Timer = value * 15;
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
                        short stageCode = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        // A pendingStage of -2 is set by startStage when the stage moved away from
                        // the target. Here it becomes -1 instead of being looked up again.
                        if (pendingStage != -2) {
                            pendingStage = indexOfSlotCode(stageCode);
                            break;
                        }
                        pendingStage = -1;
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
                        if (arg0 < 0) {
                            if (arg0 == -1 && !inputLocked) {
                                SoundManager.setVolumeTarget(musicChannel, 100);
                                break;
                            }
                            if (arg0 == -2 && channelActive[2] && !inputLocked) {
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
                        // Codes above 9, except 55, go to playEffect. The remaining codes reach
                        // playMusic even while input is locked.
                        if (arg0 > 9 && arg0 != 55) {
                            if (!inputLocked) {
                                playEffect(arg0);
                            }
                            break;
                        }
                        playMusic(arg0, arg1 == 0);
                        break;
                    }
                case 103:
                    if (!inputLocked) {
                        SoundManager.setVolumeTarget(musicChannel, 100);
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
                        short lineIndex = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int at = pos + 2;
                        short firstLine = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        int low = data[at] & 0xff;
                        short lastLine = (short) (((data[at + 1] & 0xff) << 8) + low);
                        // loadTextRange is only called when input is unlocked. Only a successful
                        // load switches to level 17.
                        if (!inputLocked && loadTextRange(lineIndex, stage + 2, firstLine, lastLine)) {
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
                        short actionCode = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int at = pos + 2;
                        short actionType = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        // This reads a 32-bit little-endian value from four bytes.
                        int target = (data[at] & 0xff) + ((data[at + 1] & 0xff) << 8) + ((data[at + 2] & 0xff) << 16)
                                + ((data[at + 3] & 0xff) << 24);
                        at += 4;
                        short duration = (short) ((data[at] & 0xff) + ((data[at + 1] & 0xff) << 8));
                        at += 2;
                        int moveMode = (data[at] & 0xff) + ((data[at + 1] & 0xff) << 8) + ((data[at + 2] & 0xff) << 16)
                                + ((data[at + 3] & 0xff) << 24);
                        at += 4;
                        int argX = (data[at] & 0xff) + ((data[at + 1] & 0xff) << 8) + ((data[at + 2] & 0xff) << 16)
                                + ((data[at + 3] & 0xff) << 24);
                        at += 4;
                        int argY = (data[at] & 0xff) + ((data[at + 1] & 0xff) << 8) + ((data[at + 2] & 0xff) << 16)
                                + ((data[at + 3] & 0xff) << 24);
                        // store the action in the first free queue entry
                        for (int slot = 0; slot < 20; slot++) {
                            if (actionQueue[slot][0] == -1) {
                                actionQueue[slot][0] = actionCode;
                                actionQueue[slot][1] = actionType;
                                actionQueue[slot][2] = target;
                                actionQueue[slot][3] = duration;
                                actionQueue[slot][4] = moveMode;
                                actionQueue[slot][5] = argX;
                                actionQueue[slot][6] = argY;
                                actionQueue[slot][7] = GameWorld.selectedSlot;
                                actionQueue[slot][8] = scriptId;
                                // An action whose fourth argument is -1 makes its script the
                                // active one.
                                if (duration == -1) {
                                    activeScriptId = scriptId;
                                }
                                break;
                            }
                        }
                        break;
                    }
                case 110:
                    {
                        short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        GameWorld created = GameWorld.create(-7, GameWorld.cameraX, GameWorld.cameraY);
                        created.children = new GameWorld[1];
                        created.children[0] = GameWorld.findById(actorId);
                        break;
                    }
                case 111:
                    {
                        short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        GameWorld target = null;
                        // Ids of zero or below never match a world.
                        if (actorId > 0) {
                            target = GameWorld.findById(actorId);
                        }
                        if (target != null) {
                            target.clearFlag(8);
                        }
                        break;
                    }
                case 112:
                    {
                        short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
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
                        if (actorId > 0) {
                            target = GameWorld.findById(actorId);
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
                        short frames = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        if (!inputLocked) {
                            flashTopTimer = frames;
                        }
                        break;
                    }
                case 116:
                    {
                        short frames = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        if (!inputLocked) {
                            flashBottomTimer = frames;
                        }
                        break;
                    }
                case 117:
                    {
                        GameWorld created = GameWorld.create(-4, 0, 0);
                        created.mode = 2;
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
        return loadSpriteSheet(type, index, first, second, third);
    }

    public static void setTouchPosition(double x, double y) {
        // Touch input counts only while currentState is 16. State 10 takes only Y, while either of the
        // two player flag bits takes both X and Y.
        if (currentState == 16) {
            if (GameWorld.player.state == 10) {
                tiltY = y;
            }
            if (GameWorld.player.hasFlag(4194304) || GameWorld.player.hasFlag(8388608)) {
                tiltY = y;
                tiltX = x;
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
        sprites[index].drawAnimFrame(graphics, frame, frameCounter % sprites[index].getFrameCount(frame), x, y, flags);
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
            // Ids above 9, other than 55 and 37, use effectsVolume as the volume. All other ids
            // use musicVolume.
            int volume = soundId > 9 && soundId != 55 && soundId != 37 ? effectsVolume : musicVolume;
            if (soundId == 37 && currentState == 12) {
                volume = musicVolume;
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
     * Menus without a mapping, and unknown inputMode or menuMode values, give -1, which is
     * still passed to setAnimation. Menu 4 while pressed keeps the default of 10.
     */
    public static void setMenuAnimation(int menu, boolean highlighted, boolean pressed) {
        int animation = 10;
        switch (menu) {
            case 0:
                animation = 12;
                break;
            case 1:
                animation = highlighted ? 24 : 23;
                setEntryFlag(6, highlighted);
                break;
            case 2:
                animation = 54;
                setEntryFlag(7, highlighted);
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
                setEntryFlag(10, highlighted);
                switch (menuMode) {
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
                setEntryFlag(0, highlighted);
                animation = highlighted ? 22 : 21;
                break;
            case 23:
                animation = 61;
                setEntryFlag(8, highlighted);
                break;
            case 24:
                setEntryFlag(9, highlighted);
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
        buttons[menu].setAnimation(animation, -1);
    }

    /**
     * A negative index only clears the overlay and the button 18 timer and puts the stick knob back. The stage
     * state is left untouched.
     */
    public static void startStage(int index, boolean held, boolean withDelay, boolean keep) {
        debugOverlay = false;
        button18Timer = -1;
        resetKnob();
        if (index >= 0) {
            inputHeld = held;
            keepScripts = keep;
            if (hasWorld) {
                GameWorld.player.releaseHeld();
            }
            if (withDelay) {
                barTarget = 40;
            }
            frameCounters[index] = 0;
            // If a stage other than the pending target is started, pendingStage is marked -2 so
            // that command 101 later drops the target.
            if (pendingStage >= 0 && index != pendingStage) {
                pendingStage = -2;
            }
            currentIndex = index;
            GameWorld.player.addFlag(2048);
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
            fillRect((float) left, (float) top, (float) width, (float) height);
        } else if (alpha > 0) {
            GLLib.setColor(color);
            fillRect(left, top, width, height);
        }
    }
    static int touchX;
    static int touchY;
    static int scrollOffset;
    static boolean isPaused;
    static boolean skipScene;
    private static byte[][][] frameData;
    static int stickTouchX;
    private static boolean savedFlag;
    private static int readPos;
    public static boolean busy;
    static int[] counters = new int[2];
    private static int[] valueA = { 170, 171, 172, 173 };
    private static int[] indexA = { 174, 175, 176, 177 };
    private static int[] valueB = { 178, 179 };
    private static int[] valueC = { 180, 181 };
    private static int[] flagValues = { 184, 185, 186 };
    private static int[] weaponCosts = { 100, 250, 500, 1000 };
    private static int[] armorCosts = { 100, 250, 500, 1000 };
    private static int[] spellCosts = { 150, 400 };
    private static int[] difficultyCosts = { 150, 400 };
    public static int showCollisionBox;
    public static int showAttackBox;
    private static int button19Timer;
    private static int slideStep;
    public static int[] itemCounts = new int[2];
    private static boolean[] progressDone = new boolean[2];
    public static int tickCount;
    public static int disabledMask;
    private static SpriteSheet currentPanel;
    private static int[] textSlotTimes = new int[30];
    private static String[] textSlotLabels = new String[30];
    private static int[] offsetsX = new int[30];
    private static int[] durations = new int[30];
    private static int[] lifetimes = new int[30];
    
    private static void drawText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int verticalAlign, final int horizontalAlign) {
        int anchor = 0;
        int drawX = 0;
        int drawY = 0;
        // The vertical choice sets the base anchor and the horizontal choice ORs in a bit. Any
        // other value leaves that axis's anchor bits and coordinate at 0.
        switch (verticalAlign) {
            case 0: {
                anchor = 16;
                drawY = y;
                break;
            }
            case 1: {
                anchor = 2;
                drawY = y + (height >> 1);
                break;
            }
            case 2: {
                anchor = 32;
                drawY = y + height;
                break;
            }
            default: {
                break;
            }
        }
        switch (horizontalAlign) {
            case 0: {
                anchor |= 0x4;
                drawX = x;
                break;
            }
            case 1: {
                anchor |= 0x1;
                drawX = x + (width >> 1);
                break;
            }
            case 2: {
                anchor |= 0x8;
                drawX = x + width;
                break;
            }
            default: {
                break;
            }
        }
        // This is the top of a line whose vertical middle sits at drawY. Only the scrolling path
        // uses it, with anchor 0.
        final int centeredY = drawY - (currentPanel.getLineHeight() >> 1);
        currentPanel.measureTextString(text);
        if (SpriteSheet.maxLineWidth > width) {
            // Text wider than its box scrolls inside a clip; each such text keeps one of 30 slots
            final int savedClipX = GLLib.clipX;
            final int savedClipY = GLLib.clipY;
            final int savedClipWidth = GLLib.clipWidth;
            final int savedClipHeight = GLLib.clipHeight;
            int slot = -1;
            // Slots are matched by string equality, so two boxes showing the same text share one
            // slot and one scroll offset.
            for (int i = 0; i < 30; ++i) {
                if (GameEngine.textSlotLabels[i] != null && text.equals(GameEngine.textSlotLabels[i])) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) {
                for (int i = 0; i < 30; ++i) {
                    if (GameEngine.textSlotLabels[i] == null) {
                        slot = i;
                        break;
                    }
                }
                // With all 30 slots taken, the text is not drawn at all.
                if (slot == -1) {
                    return;
                }
                GameEngine.textSlotTimes[slot] = 0;
                GameEngine.textSlotAges[slot] = 0;
                GameEngine.textSlotLabels[slot] = text;
                GameEngine.offsetsX[slot] = -9;
                GameEngine.durations[slot] = width;
                GameEngine.lifetimes[slot] = 20;
            }
            GameEngine.textSlotTimes[slot] += frameTime;
            // Nothing is drawn when the box lies outside the current clip, but the slot count has
            // still advanced.
            if (overlaps(x, y, width, height, savedClipX, savedClipY, savedClipWidth, savedClipHeight)) {
                // The clip narrows to the box horizontally only and keeps the saved vertical clip.
                // It is restored right after drawing.
                setClip(x, savedClipY, width, savedClipHeight);
                if (GameEngine.language == 17) {
                    if (GameEngine.language == 17 && horizontalAlign == 1) {
                        // In language 17, centred text moves to the box's right edge: x 100 with width
                        // 200 gives drawX 200, then 300.
                        drawX += width / 2;
                        anchor |= 0x8;
                    }
                    currentPanel.drawString(graphics, text, drawX + GameEngine.offsetsX[slot], drawY, anchor);
                }
                else {
                    currentPanel.drawString(graphics, text, x - GameEngine.offsetsX[slot], centeredY, 0);
                }
                setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
            return;
        }
        // Anchor 6 is vertical case 1 (2) with horizontal case 0 (4). Such text is drawn centred
        // in the box with anchor 3 instead of left-aligned.
        if (anchor == 6) {
            currentPanel.drawString(graphics, text, drawX + (width >> 1), drawY, 3);
            return;
        }
        currentPanel.drawString(graphics, text, drawX, drawY, anchor);
    }
    
    public static void saveWidget(final GameWorld actor) {
        // These actors write nothing and leave readPos unchanged: flag2 bit 29 or bit 24 set, the
        // shared temporary actor, and a kind below zero or equal to 12.
        if (actor.hasFlag(536870912)) {
            return;
        }
        if (actor.hasFlag(16777216)) {
            return;
        }
        if (actor == GameWorld.tempActor) {
            return;
        }
        if (actor.kind < 0 || actor.kind == 12) {
            return;
        }
        // Bits of the mask select which groups of fields are written for this kind
        final int saveMask = GameWorld.levelValues[actor.kind];
        // Groups are written in the order 0x2, 0x10, 0x4, 0x8, 0x40, 0x20, 0x80, 0x100, not in bit
        // order, and a loader must read them in the same order. Their sizes are 4, 8, 8, 4 per
        // stat, 8, 12, 1 and 1 bytes. readPos is left just past the last byte written, so
        // successive calls append, and saveData must have room for every selected group.
        if ((saveMask & 0x2) != 0x0) {
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)actor.posX);
            GameEngine.readPos += 2;
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)actor.posY);
            GameEngine.readPos += 2;
        }
        if ((saveMask & 0x10) != 0x0) {
            writeInt(GameEngine.saveData, GameEngine.readPos, actor.flags);
            GameEngine.readPos += 4;
            writeInt(GameEngine.saveData, GameEngine.readPos, actor.animFrame);
            GameEngine.readPos += 4;
        }
        if ((saveMask & 0x4) != 0x0) {
            // Only bits 8 to 23 survive, so velX 0x1280 is stored as 0x12. Values whose shifted
            // form is outside the short range wrap.
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)(actor.velX >> 8));
            GameEngine.readPos += 2;
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)(actor.velY >> 8));
            GameEngine.readPos += 2;
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)(actor.armedState >> 8));
            GameEngine.readPos += 2;
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)(actor.accelZ >> 8));
            GameEngine.readPos += 2;
        }
        // The stat count is not written, and a null stats array writes nothing even when the bit
        // is set, so the data alone does not tell a reader how many stats follow.
        if ((saveMask & 0x8) != 0x0 && actor.stats != null) {
            for (int i = 0; i < actor.stats.length; ++i) {
                writeInt(GameEngine.saveData, GameEngine.readPos, actor.stats[i]);
                GameEngine.readPos += 4;
            }
        }
        if ((saveMask & 0x40) != 0x0) {
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)actor.getAnim());
            GameEngine.readPos += 2;
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)actor.anim.getSequenceIndex());
            GameEngine.readPos += 2;
            writeInt(GameEngine.saveData, GameEngine.readPos, actor.hashSeed);
            GameEngine.readPos += 4;
        }
        if ((saveMask & 0x20) != 0x0) {
            // Only the top 16 bits of mode are kept.
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)(actor.mode >> 16));
            GameEngine.readPos += 2;
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)actor.state);
            GameEngine.readPos += 2;
            // The cast to short keeps only 16 bits, sign-extended into 4 bytes: 70000 is stored as
            // 4464.
            writeInt(GameEngine.saveData, GameEngine.readPos, (int)(short)actor.stateTimer);
            GameEngine.readPos += 4;
            writeInt(GameEngine.saveData, GameEngine.readPos, (int)(short)actor.counter);
            GameEngine.readPos += 4;
        }
        if ((saveMask & 0x80) != 0x0) {
            GameEngine.saveData[GameEngine.readPos++] = (byte)(actor.isBusy() ? 1 : 0);
        }
        if ((saveMask & 0x100) != 0x0) {
            GameEngine.saveData[GameEngine.readPos++] = (byte)(actor.isActive() ? 1 : 0);
        }
    }
    
    static void startLevel(final boolean open, final int index) {
        // Input mode 0 is blocked by bit 0 of disabledMask and mode 1 by bit 1. Other modes are
        // not blocked here.
        if ((GameEngine.inputMode == 0 && (GameEngine.disabledMask & 0x1) != 0x0) || (GameEngine.inputMode == 1 && (GameEngine.disabledMask & 0x2) != 0x0)) {
            return;
        }
        if (isSpecialLevel()) {
            return;
        }
        if (GameWorld.player.getHealth() <= 0) {
            return;
        }
        if (!isHudActive()) {
            return;
        }
        if (isAnyScriptRunning()) {
            return;
        }
        // Each index uses a block of four animations starting at 9, so index 1 gives 13.
        setMenuAnimation((index << 2) + 9, false, open);
        GameEngine.progressDone[0] = open;
        // The speed scale is reset both when opening and when closing.
        GameWorld.speedScale = 256;
        if (open) {
            playEffect(70);
        }
        if (open) {
            // Every entry of the player's attackLatched and keyPressed is set to true when opening.
            for (int i = 0; i < GameWorld.player.attackLatched.length; ++i) {
                GameWorld.player.attackLatched[i] = true;
            }
            for (int j = 0; j < GameWorld.player.keyPressed.length; ++j) {
                GameWorld.player.keyPressed[j] = true;
            }
            GameEngine.slideStep = 0;
            final GameWorld create = GameWorld.create(-4, 0, 0);
            // Index 1 gives 11.
            create.mode = index * 3 + 8;
            create.state = 0;
            create.setState(70);
            create.moveTo(GameWorld.cameraX, GameWorld.cameraY + 350);
        }
        else {
            // Closing clears the first item count.
            GameEngine.itemCounts[0] = 0;
        }
    }
    
    private static void loadFrames(final byte[] array) {
        if (array == null) {
            return;
        }
        int pos = 1;
        // The first byte is signed, so a count over 127 gives a negative size and the allocation
        // below throws. A null array returns at once and keeps the previous tables.
        final short count = array[0];
        GameEngine.frameData = new byte[count][][];
        GameEngine.shortTable = new short[count];
        GameEngine.frameOffsets = new int[count][];
        for (int i = 0; i < count; ++i) {
            // Little-endian 16-bit values throughout
            GameEngine.shortTable[i] = (short)((array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8));
            pos += 2;
            // This is also signed; a frame count over 127 makes the allocation throw.
            final byte frameCount = array[pos];
            GameEngine.frameData[i] = new byte[frameCount][];
            GameEngine.frameOffsets[i] = new int[frameCount];
            // Skips the frame-count byte plus two bytes that are not read.
            pos += 1 + 2;
            for (int j = 0; j < frameCount; ++j) {
                final byte frameType = array[pos];
                int headerEnd = pos + 1 + 1;
                switch (frameType) {
                    case 2: {
                        headerEnd += 2;
                        break;
                    }
                    case 3: {
                        headerEnd += 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // This is read as a signed short, so a count of 0x8000 or more turns negative and
                // the frame gets no commands.
                final short commandCount = (short)((array[headerEnd] & 0xFF) + ((array[headerEnd + 1] & 0xFF) << 8));
                final int bodyStart = headerEnd + 2;
                int cursor = bodyStart;
                for (int k = 0; k < commandCount; ++k) {
                    // Each command starts with two skipped bytes, then a one-byte op count.
                    cursor += 2;
                    final byte opCount = array[cursor];
                    ++cursor;
                    for (int m = 0; m < opCount; ++m) {
                        final int opcode = array[cursor];
                        ++cursor;
                        // Skip the operands of each opcode
                        if (opcode >= 100) {
                            cursor += getDataValue(opcode);
                        }
                        else {
                            switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    cursor += 2;
                                    cursor += 2;
                                    break;
                                }
                                case 22: {
                                    cursor += 2;
                                    break;
                                }
                                case 23:
                                case 24:
                                case 43:
                                case 44: {
                                    cursor += 4;
                                    break;
                                }
                                case 25: {
                                    cursor += 2;
                                    break;
                                }
                                case 32:
                                case 42: {
                                    ++cursor;
                                    break;
                                }
                                case 34:
                                case 35:
                                case 36: {
                                    // Operand length grows with the opcode: 34 skips 4 bytes, 35
                                    // skips 6 and 36 skips 8.
                                    cursor += (((opcode - 34) % 3 + 1) << 1) + 2;
                                    break;
                                }
                                case 37:
                                case 38:
                                case 39: {
                                    // This is the same formula without the extra 2: 37 skips 2
                                    // bytes, 38 skips 4 and 39 skips 6.
                                    cursor += ((opcode - 34) % 3 + 1) << 1;
                                    break;
                                }
                                case 99: {
                                    cursor += 8;
                                    break;
                                }
                                // Opcodes not listed, including bytes of 128 and above (which read
                                // as negative), skip no operand bytes. An opcode with operands
                                // that is missing here puts the cursor out of step for the rest of
                                // the data.
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                }
                // The frame spans from its type byte to the end of its last op. The stored copy is
                // length + 2 so the offset fits after it.
                final int length = cursor - pos;
                GameEngine.frameData[i][j] = new byte[length + 2];
                // The body offset is 4 for most types and 6 for types 2 and 3. The header is the
                // type byte, one more byte, two optional bytes, then the two-byte command count.
                GameEngine.frameOffsets[i][j] = bodyStart - pos;
                System.arraycopy(array, pos, GameEngine.frameData[i][j], 0, length);
                // The body offset is appended after the copied frame bytes
                GameEngine.frameData[i][j][length] = (byte)GameEngine.frameOffsets[i][j];
                GameEngine.frameData[i][j][length + 1] = (byte)(GameEngine.frameOffsets[i][j] >> 8);
                pos = cursor;
            }
        }
        GameEngine.frameCounters = new short[count];
        resetLevelState();
    }
    
    /**
     * In params, 0 and 1 are the position (x shifted by offsetX), 2 the sheet index, 3 the frame
     * and 4 the animation (negative draws the plain frame). 5 is the colour, 9 the effect value,
     * and 10 equal to 1 turns effect 18 on.
     */
    private static void drawSprite(final int[] params, final int offsetX) {
        final boolean withEffect = params[10] == 1;
        final int spriteIndex = params[2];
        final int frame = params[3];
        final int animation = params[4];
        final SpriteSheet spriteSheet = GameEngine.sprites[spriteIndex];
        // A missing sheet draws nothing and changes no colour or effect state.
        if (spriteSheet == null) {
            return;
        }
        int color = 0;
        // A colour of 0 or below keeps the sheet's own colour. A positive colour is restored after
        // drawing so it does not carry over to later draws of the same sheet.
        if (params[5] > 0) {
            color = spriteSheet.getPalette();
            spriteSheet.setPalette(params[5]);
        }
        if (withEffect) {
            beginEffect(18, true);
            GLLib.setEffectParam(18, 1, params[9]);
        }
        if (animation < 0) {
            spriteSheet.drawFrame(GLLib.graphics, frame, (float)(params[0] + offsetX), (float)params[1], 0);
        }
        else {
            int cleanAnimation = animation;
            // Bits 9 and 10 are cleared before use: 0x605 becomes 0x005.
            if ((animation & 0x600) != 0x0) {
                cleanAnimation = (animation & 0xFFFFF9FF);
            }
            spriteSheet.drawAnimFrame(GLLib.graphics, cleanAnimation, frame, params[0] + offsetX, params[1], 0);
        }
        // Each beginEffect is paired with endEffect under the same condition.
        if (withEffect) {
            endEffect(18, true);
        }
        if (params[5] > 0) {
            spriteSheet.setPalette(color);
        }
    }
    
    private static boolean hasFlag(final short flags, final int mask) {
        // The short is sign-extended, so a negative flags also matches mask bits 16 to 31:
        // (short)0x8000 tested with 0x10000 gives true.
        return (flags & mask) != 0x0;
    }
    
    private static void resetState() {
        // skipScene is restored from savedFlag only at stage 0.
        if (GameEngine.stage == 0) {
            GameEngine.skipScene = GameEngine.savedFlag;
        }
        GameWorld.prepareReset();
        resetLevelState();
        GameWorld.finishReset();
        GameEngine.button18Timer = -1;
        GameEngine.button19Timer = -1;
        GameEngine.button20Timer = -1;
        GameEngine.tickCount = 0;
        resetCounters();
        resetOrigin();
        resetInputState();
        // The counters are zeroed in place, so the array keeps its length.
        for (int i = 0; i < GameWorld.sharedCounters.length; ++i) {
            GameWorld.sharedCounters[i] = 0;
        }
        GameEngine.busy = false;
        resetLevelCounters(false);
        GameWorld.removeAllActors();
        buildMenu();
        loadActorDefinitions(GameEngine.byteBuffer);
        setLevel(16);
        updateFrame();
    }
    
    private static void drawOptionsMenu(final int menu) {
        // Tab tiles 14 to 17 stand for tabs 1, 0, 2 and 3 in that order. The selected tab gets
        // the next value, so tab 1 sets tile 14 to 81.
        setTileValue(menu, 14, 6, (GameEngine.shopTab == 1) ? 81 : 80);
        setTileValue(menu, 15, 6, (GameEngine.shopTab == 0) ? 83 : 82);
        setTileValue(menu, 16, 6, (GameEngine.shopTab == 2) ? 85 : 84);
        setTileValue(menu, 17, 6, (GameEngine.shopTab == 3) ? 87 : 86);
        for (int i = 0; i < GameEngine.valueA.length; ++i) {
            updateSoftkeys(menu, i);
            // The switch below runs after these lines, so in tab 0 it turns the tab-1 tiles back
            // off. Moving these lines after the switch would show both lists.
            setTileFlag18(menu, (i << 1) + 18, GameEngine.shopTab == 1 || GameEngine.shopTab == 0);
            setTileFlagBit(menu, (i << 1) + 19, GameEngine.shopTab == 1 || GameEngine.shopTab == 0);
            setTileFlag18(menu, i + 33, GameEngine.shopTab == 1 || GameEngine.shopTab == 0);
            setTileFlagOn(menu, i + 29, GameEngine.shopTab == 1 || GameEngine.shopTab == 0);
            // Only items from 1 on have a tile here, at 26 + i - 1.
            if (i > 0) {
                setTileFlagOn(menu, i - 1 + 26, GameEngine.shopTab == 1 || GameEngine.shopTab == 0);
            }
            switch (GameEngine.shopTab) {
                case 0: {
                    updateSoftkeys(menu, i);
                    setTileFlag18(menu, (i << 1) + 87, GameEngine.shopTab == 0);
                    setTileFlagBit(menu, (i << 1) + 86, GameEngine.shopTab == 0);
                    setTileFlag18(menu, i + 94, GameEngine.shopTab == 0);
                    setTileFlagOn(menu, i + 102, GameEngine.shopTab == 0);
                    setTileFlag18(menu, (i << 1) + 18, GameEngine.shopTab != 0);
                    setTileFlagBit(menu, (i << 1) + 19, GameEngine.shopTab != 0);
                    setTileFlag18(menu, i + 33, GameEngine.shopTab != 0);
                    setTileFlagOn(menu, i + 29, GameEngine.shopTab != 0);
                    setTileFlagOn(menu, i + 25, GameEngine.shopTab != 0);
                    // Item i uses the tile pair 2i+86 and 2i+87 plus single tiles from 94, 98 and
                    // 102, so item 2 uses 90 and 91.
                    setLabel(menu, (i << 1) + 87, localizeString(GameEngine.indexA[i]));
                    // Items below the current level get value 4 and the rest get 3. The current
                    // item is marked with 63 and its flag mask.
                    setTileValue(menu, (i << 1) + 87, 8, (i < GameWorld.armorLevel) ? 4 : 3);
                    setFlagMask(menu, (i << 1) + 86, i == GameWorld.armorLevel);
                    setTileValue(menu, (i << 1) + 86, 6, (i == GameWorld.armorLevel) ? 63 : 64);
                    if (i > 0) {
                        setTileFlagOn(menu, i + 105, GameEngine.shopTab == 0 && i > GameWorld.armorLevel);
                    }
                    setTileFlagOn(menu, i + 98, GameEngine.shopTab == 0 && i >= GameWorld.armorLevel);
                    // Entries below the current level show string 227 instead of their cost.
                    setLabel(menu, i + 94, (GameEngine.shopTab == 0 && i < GameWorld.armorLevel) ? localizeString(227) : formatNumber(GameEngine.armorCosts[i]));
                    break;
                }
                case 1: {
                    updateSoftkeys(menu, i);
                    setLabel(menu, (i << 1) + 18, localizeString(GameEngine.valueA[i]));
                    setTileValue(menu, (i << 1) + 18, 8, (i < GameWorld.weaponLevel) ? 4 : 3);
                    setFlagMask(menu, (i << 1) + 19, i == GameWorld.weaponLevel);
                    setTileValue(menu, (i << 1) + 19, 6, (i == GameWorld.weaponLevel) ? 63 : 64);
                    if (i > 0) {
                        setTileFlagOn(menu, i + 25, i > GameWorld.weaponLevel);
                    }
                    setTileFlagOn(menu, i + 29, i >= GameWorld.weaponLevel);
                    setLabel(menu, i + 33, (i < GameWorld.weaponLevel) ? localizeString(227) : formatNumber(GameEngine.weaponCosts[i]));
                    break;
                }
                default: {
                    break;
                }
            }
        }
        for (int i = 0; i < GameEngine.valueB.length; ++i) {
            setTileFlag18(menu, (i << 1) + 37, GameEngine.shopTab == 2);
            setTileFlagBit(menu, (i << 1) + 38, GameEngine.shopTab == 2);
            setTileFlag18(menu, i + 58, GameEngine.shopTab == 2);
            setTileFlagOn(menu, i + 52, GameEngine.shopTab == 2 && i >= GameEngine.itemA);
            // Only item 1 of each lower list sets this tile, which is 49, 50 and 51 across the
            // three lists.
            if (i == 1) {
                setTileFlagOn(menu, i + 48, GameEngine.shopTab == 2 && i > GameEngine.itemA);
            }
            setFlagMask(menu, (i << 1) + 38, i == GameEngine.itemA);
            setTileValue(menu, (i << 1) + 37, 8, (i < GameEngine.itemA) ? 4 : 3);
            setTileValue(menu, (i << 1) + 38, 6, (i == GameEngine.itemA) ? 63 : 64);
            setLabel(menu, i + 58, (i < GameEngine.itemA) ? localizeString(227) : formatNumber(GameEngine.weaponCosts[i]));
        }
        for (int i = 0; i < GameEngine.valueC.length; ++i) {
            setTileFlag18(menu, (i << 1) + 41, GameEngine.shopTab == 2);
            setTileFlagBit(menu, (i << 1) + 42, GameEngine.shopTab == 2);
            setTileFlag18(menu, i + 60, GameEngine.shopTab == 2);
            setTileFlagOn(menu, i + 54, GameEngine.shopTab == 2 && i >= GameEngine.itemB);
            if (i == 1) {
                setTileFlagOn(menu, i + 49, GameEngine.shopTab == 2 && i > GameEngine.itemB);
            }
            setFlagMask(menu, (i << 1) + 42, i == GameEngine.itemB);
            setTileValue(menu, (i << 1) + 41, 8, (i < GameEngine.itemB) ? 4 : 3);
            setTileValue(menu, (i << 1) + 42, 6, (i == GameEngine.itemB) ? 63 : 64);
            setLabel(menu, i + 60, (i < GameEngine.itemB) ? localizeString(227) : formatNumber(GameEngine.spellCosts[i]));
        }
        for (int i = 0; i < GameEngine.valueB.length; ++i) {
            setTileFlag18(menu, (i << 1) + 45, GameEngine.shopTab == 2);
            setTileFlagBit(menu, (i << 1) + 46, GameEngine.shopTab == 2);
            setTileFlag18(menu, i + 62, GameEngine.shopTab == 2);
            setTileFlagOn(menu, i + 56, GameEngine.shopTab == 2 && i >= GameEngine.difficulty);
            if (i == 1) {
                setTileFlagOn(menu, i + 50, GameEngine.shopTab == 2 && i > GameEngine.difficulty);
            }
            setFlagMask(menu, (i << 1) + 46, i == GameEngine.difficulty);
            setTileValue(menu, (i << 1) + 45, 8, (i < GameEngine.difficulty) ? 4 : 3);
            setTileValue(menu, (i << 1) + 46, 6, (i == GameEngine.difficulty) ? 63 : 64);
            setLabel(menu, i + 62, (i < GameEngine.difficulty) ? localizeString(227) : formatNumber(GameEngine.difficultyCosts[i]));
        }
        for (int i = 0; i < GameEngine.flagValues.length; ++i) {
            setFlagMask(menu, (i << 1) + 65, hasFlagB(1 << i));
            setTileFlag18(menu, (i << 1) + 64, GameEngine.shopTab == 3);
            setTileFlagBit(menu, (i << 1) + 65, GameEngine.shopTab == 3);
            setTileFlagOn(menu, i + 70, GameEngine.shopTab == 3 && !hasFlagB(1 << i));
            setTileFlagBit(menu, i + 80, GameEngine.shopTab == 3 && !hasFlagB(1 << i));
            setLabel(menu, (i << 1) + 64, localizeString(GameEngine.flagValues[i]));
            setTileValue(menu, (i << 1) + 64, 8, hasFlagA(1 << i) ? 4 : 3);
            final int tile = (i << 1) + 65;
            setTileValue(menu, tile, 11, hasFlagA(1 << i) ? 34 : 35);
            // The text is re-read from attribute 11, so this must come after setTileValue to match
            // the new value.
            GameEngine.objectText[menu][tile] = localizeString(GameEngine.charTable[menu][tile][11]);
        }
        // Tile 13 shows 90 plus the tier, or 101 plus the tier in language 17, so tier 2 gives 92 or
        // 103.
        switch (GameEngine.shopTab) {
            case 0: {
                setTileValue(menu, 13, 6, (GameEngine.language == 17) ? 101 : 90);
                break;
            }
            case 1: {
                setTileValue(menu, 13, 6, (GameEngine.language == 17) ? 102 : 91);
                break;
            }
            case 2: {
                setTileValue(menu, 13, 6, (GameEngine.language == 17) ? 103 : 92);
                break;
            }
            case 3: {
                setTileValue(menu, 13, 6, (GameEngine.language == 17) ? 104 : 93);
                break;
            }
            default: {
                break;
            }
        }
    }
    static int panY;
    private static short[] shortTable;
    private static short[] shortTableB;
    static int panX;
    private static int[] loadSteps;
    static int focusIndex;
    private static int touchPhase;
    private static int pageIndex;
    private static int touchResult;

    private static int[] levelSteps = {
        49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51,
        0x8C, 0, 52, 53, 0, 47, 48, 0x3A
    };

    static {
        menuSteps = (new int[] {
            22, 21, 20, 6, 57, 0
        });
    }

    private static byte[] spriteData = {
        0, 1, 0, 0, 0,  0, 1, 0, 0, 0,  0, 1, 0, 0, 0,  0, 1, 0, 0, 0,
        0, 1, 0, 0, 0,  0, 1, 0, 0, 0,  0, 1, 0, 0, 0,  0, 1, 0, 0, 0,
        0, 1, 0, 0, 0,  0, 1, 0, 0, 0,  0, 1, 0, 0, 0 };
    private static String[][] deviceTable = {};
    private static long startTime;
    public static int bestScore;
    public static boolean dragActive;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragStartTime;
    static int lastLevel;


    private static void loadLevelObjects() {
        GameWorld.prepareReset();
        resetLevelState();
        GameWorld.finishReset();
        button18Timer = -1;
        button19Timer = -1;
        button20Timer = -1;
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
                // Entities with this flag consume no save bytes. The loop resets the entity's linked
                // object, then moves on to the next entity and processes it from the top.
                if(e.hasFlag(0x1000000))
                {
                    e.linked.resetToStart();
                    e = e.next;
                    continue;
                }
                // Entities flagged 0x20000000 with kind -2 are removed rather than restored, and
                // they read nothing from the save.
                if(e.hasFlag(0x20000000) && e.kind == -2)
                {
                    e.kill();
                    e = e.next;
                    continue;
                }
                // This filter decides which entities own a record in saveData. The net effect is
                // id > 0, not the partner, kind >= 0, kind not 12, and neither flag set. An entity
                // that fails it consumes no bytes, so the writer must apply the same test.
                if((e.id > 0 || e == GameWorld.partner) && !e.hasFlag(0x20000000) && e != GameWorld.partner && e.kind >= 0 && e.kind != 12 && !e.hasFlag(1024))
                {
                    // The bits of this value select which record blocks follow, in this order: 2
                    // adds 4 bytes, 0x10 adds 8, 4 adds 8, 8 adds 4 per stats entry, 0x40 adds 8,
                    // 0x20 adds 12, 0x80 adds 1 and 0x100 adds 1. With 0x12, for example, the
                    // entity consumes 4 + 8 = 12 bytes.
                    int tpe = GameWorld.levelValues[e.kind];
                    if((tpe & 2) != 0)
                    {
                        e.setPosX(readShort(saveData, readPos));
                        readPos += 2;
                        e.setPosY(readShort(saveData, readPos));
                        readPos += 2;
                    } else
                    {
                        e.setPosX(e.params[1]);
                        e.setPosY(e.params[2]);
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
                            e.anim.setFrame(animFrameIndex);
                        } else
                        {
                            e.hashSeed = targetData;
                            e.addFlag(0x80);
                            e.setAnim(animId);
                            e.anim.setFrame(animFrameIndex);
                        }
                    } else
                    {
                        if(e.anim != null)
                            e.setAnim(e.params[3]);
                        e.hashSeed = 0xfadebead;
                    }
                    // Transient state is zeroed first so that the block guarded by bit 0x20 below
                    // can overwrite the timer and counter.
                    e.mode = 0;
                    e.state = 0;
                    e.frame = 0;
                    e.stateTimer = 0;
                    e.counter = 0;
                    e.anchorX = e.posX;
                    e.anchorY = e.posY;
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
                        if(!e.hasFlag(0x8000000) && e.isActive())
                        {
                            e.setStateFlags(stateArg, stateId);
                            e.stateTimer = savedTimer;
                            e.counter = savedCounter;
                        }
                    }
                    // Short-circuit evaluation means the byte is consumed only when bit 0x80 is
                    // set. A nonzero byte switches the onPlaced call below to -3.
                    if((tpe & 0x80) != 0 && saveData[readPos++] != 0)
                        e.addFlag(0x8000000);
                    if(!e.hasFlag(0x8000000))
                        e.onPlaced(-2, 0);
                    else
                        e.onPlaced(-3, 0);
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
            GameWorld.player.onPlaced(-2, -1);
            // The level is switched and the frame updated only after every entity has been
            // restored from the save.
            setLevel(16);
            updateFrame();
        } else
        {
            resetState();
        }
    }

    private static void runMainMenu(int message) {
        switch(message) {
        case 0: // '\0'
            // Menu slot 12 draws into tile group 14. Each menu here keeps this offset of 2 between
            // its slot and tile ids, for example 14/16, 15/17, 16/18, 17/19 and 19/21.
            setSlotState(12, true, true);
            resetTouchState();
            // buttonStates is 0 while the menu is being set up, 1 once it is ready, and 2 after
            // case 3 tears it down.
            buttonStates[12] = 0;
            resetPage(12);
            setSpriteVisible(12, true);
            setTileValue(14, 14, 10, 0);
            pageIndex = 0;
            resetScroll();
            showPage(pageIndex, 14);
            buttonStates[12] = 1;
            // Only language 17 writes 2 into this cell of charTable.
            if (language == 17)
                charTable[14][18][9] = 2;
            // In any language other than 0, these three tiles are switched off and their alternates at
            // the listed indices switched on.
            if (language != 0) {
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
            // Key code 0x13 is checked before touchResult, so both can act in the same update.
            if (getLastKey() == 0x13) {
                setLevel(11);
                playEffect(40);
            }
            // A pending action is dispatched at most once and then cleared to -1. An unknown code
            // is therefore dropped, not retried.
            if (touchResult != -1) {
                switch (touchResult) {
                case 3: // '\003'
                    playEffect(40);
                    setLevel(14);
                    break;

                case 23: // '\027'
                    playEffect(40);
                    setLevel(11);
                    break;

                case 2: // '\002'
                    playEffect(40);
                    // Case 2 picks level 31 when fromTutorial is true, otherwise 17 when actionDone
                    // is true, otherwise 16.
                    setLevel(fromTutorial ? 31 : actionDone ? 17 : 16);
                    break;

                case 19: // '\023'
                    textScrollDelay = 0;
                    // Scrolling moves up 25 per action and stops at 0. textScrollDelay is reset with each
                    // step.
                    textScrollOffset -= 25;
                    if (textScrollOffset <= 0)
                        textScrollOffset = 0;
                    break;

                case 14: // '\016'
                    playEffect(40);
                    // The page index is clamped to 0..8. Stepping back from 0 or forward from 8
                    // stays put but still redraws.
                    pageIndex = pageIndex - 1 >= 0 ? pageIndex - 1 : 0;
                    showPage(pageIndex, 14);
                    break;

                case 13: // '\r'
                    playEffect(40);
                    pageIndex = pageIndex + 1 <= 8 ? pageIndex + 1 : 8;
                    showPage(pageIndex, 14);
                    break;

                case 4: // '\004'
                    playEffect(40);
                    setLevel(15);
                    break;

                default:
                    break;
                }
                touchResult = -1;
            }
            break;

        case 4: // '\004'
            firstRun = false;
            break;

        case 2: // '\002'
            renderHud();
            drawHud();
            drawLayer(12, false);
            showPage(pageIndex, 14);
            break;
        }
    }

    private static void resetPan() {
        panX = 0;
        panY = 0;
    }

    private static int otherSlot() {
        // The other pointer slot than the stick's: stickSlot 0 gives 1, any other value 0.
        return stickSlot != 0 ? 0 : 1;
    }

    private static void runLevelMenu(int message) {
        switch(message) {
        case 2: // '\002'
            drawHud();
            drawLayer(14, false);
            showPage(pageIndex, 16);
            break;

        case 3: // '\003'
            buttonStates[14] = 2;
            setSlotState(14, false, false);
            setSpriteVisible(14, false);
            break;

        case 0: // '\0'
            setSlotState(14, true, true);
            resetTouchState();
            buttonStates[14] = 0;
            resetPage(14);
            setSpriteVisible(14, true);
            setTileValue(16, 14, 10, 0);
            pageIndex = 0;
            resetScroll();
            showPage(pageIndex, 16);
            buttonStates[14] = 1;
            resetAlpha();
            if (language == 17)
                charTable[16][18][9] = 2;
            if (language != 0) {
                setTileFlagOn(16, 9, false);
                setTileFlag18(16, 22, true);
                setTileFlagOn(16, 10, false);
                setTileFlag18(16, 23, true);
                setTileFlagOn(16, 11, false);
                setTileFlag18(16, 24, true);
            }
            break;

        case 4: // '\004'
            playMusic(0, true);
            firstRun = false;
            break;

        case 1: // '\001'
            // The alpha pulse advances every update, before input is handled.
            pulseAlpha();
            if (getLastKey() == 0x13) {
                setLevel(33);
                playEffect(40);
            }
            if (touchResult != -1) {
                switch (touchResult) {
                case 19: // '\023'
                    textScrollDelay = 0;
                    textScrollOffset -= 25;
                    if (textScrollOffset <= 0)
                        textScrollOffset = 0;
                    break;

                case 21: // '\025'
                    playEffect(40);
                    setLevel(33);
                    break;

                case 14: // '\016'
                    playEffect(40);
                    pageIndex = pageIndex - 1 >= 0 ? pageIndex - 1 : 0;
                    showPage(pageIndex, 16);
                    break;

                case 13: // '\r'
                    playEffect(40);
                    pageIndex = pageIndex + 1 <= 8 ? pageIndex + 1 : 8;
                    showPage(pageIndex, 16);
                    break;

                case 20: // '\024'
                    playEffect(40);
                    setLevel(18);
                    break;

                case 3: // '\003'
                    playEffect(40);
                    setLevel(41);
                    break;

                case 4: // '\004'
                    playEffect(40);
                    setLevel(6);
                    break;

                case 2: // '\002'
                    playEffect(40);
                    setLevel(35);
                    break;

                default:
                    break;
                }
                touchResult = -1;
            }
            break;
        }
    }

    private static void runLevelSelect(int message) {
        switch(message) {
        case 2: // '\002'
            drawOptionMenu(shopTab);
            drawLayer(mapFrameId(language, 13), false);
            break;

        case 3: // '\003'
            buttonStates[mapFrameId(language, 13)] = 2;
            setSlotState(mapFrameId(language, 13), false, false);
            setSpriteVisible(mapFrameId(language, 13), false);
            break;

        case 0: // '\0'
            setSlotState(mapFrameId(language, 13), true, true);
            resetTouchState();
            // Sprites 14 and 46 are loaded together from pack "/7" when either is missing, and the
            // pack is closed afterwards.
            if (sprites[46] == null || sprites[14] == null) {
                openPack("/7");
                sprites[14] = loadCell(14, 1);
                sprites[46] = loadCell(46, 1);
                GLLib.closePack(true);
            }
            buttonStates[mapFrameId(language, 13)] = 0;
            resetPage(mapFrameId(language, 13));
            setSpriteVisible(mapFrameId(language, 13), true);
            // shopTab is kept only when arriving from level 28 or 30. From anywhere else it
            // starts at 0.
            if (lastLevel != 28 && lastLevel != 30)
                shopTab = 0;
            // menuIndex is set here and reused by every later drawOptionsMenu call in this menu.
            drawOptionsMenu(menuIndex = remapFrame(language, 15));
            buttonStates[mapFrameId(language, 13)] = 1;
            // Language 17 uses tile group 35 rather than 15 for the same three tile swaps.
            if (language == 17) {
                setTileFlagOn(35, 8, false);
                setTileFlag18(35, 83, true);
                setTileFlagOn(35, 9, false);
                setTileFlag18(35, 84, true);
                setTileFlagOn(35, 10, false);
                setTileFlag18(35, 85, true);
            } else
            if (language != 0) {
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
                if (isSpecialLevel())
                    setLevel(36);
                else
                    setLevel(40);
                playEffect(40);
            }
            if (touchResult != -1) {
                switch (touchResult) {
                case 3: // '\003'
                    playEffect(40);
                    setLevel(23);
                    break;

                case 15: // '\017'
                    playEffect(40);
                    // Action codes map to shopTab out of numeric order: 15 gives 0, 14 gives 1,
                    // 16 gives 2 and 17 gives 3.
                    shopTab = 0;
                    drawOptionsMenu(menuIndex);
                    break;

                default:
                    break;

                case 14: // '\016'
                    playEffect(40);
                    shopTab = 1;
                    drawOptionsMenu(menuIndex);
                    break;

                case 16: // '\020'
                    playEffect(40);
                    shopTab = 2;
                    drawOptionsMenu(menuIndex);
                    break;

                case 17: // '\021'
                    playEffect(40);
                    shopTab = 3;
                    drawOptionsMenu(menuIndex);
                    break;

                case 82: // 'R'
                    playEffect(40);
                    openDialog(mapFrameId(language, 13), 314, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 81: // 'Q'
                    playEffect(40);
                    openDialog(mapFrameId(language, 13), 313, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 80: // 'P'
                    playEffect(40);
                    openDialog(mapFrameId(language, 13), 312, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 1: // '\001'
                    playEffect(40);
                    advanceLevel();
                    break;

                case 2: // '\002'
                    playEffect(40);
                    setLevel(26);
                    break;

                case 69: // 'E'
                    playEffect(40);
                    toggleFlag(4);
                    drawOptionsMenu(menuIndex);
                    break;

                case 67: // 'C'
                    playEffect(40);
                    toggleFlag(2);
                    drawOptionsMenu(menuIndex);
                    break;

                case 65: // 'A'
                    playEffect(40);
                    toggleFlag(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 19: // '\023'
                    // Purchase actions redraw the options menu but do not call playEffect.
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
                touchResult = -1;
            }
            break;

        case 4: // '\004'
            firstRun = false;
            break;
        }
    }

    private static void beginRelease() {
        touchReleased = true;
        // A negative releaseFrame means no release is being timed. Only the first release records its
        // frame, and later calls just keep touchReleased true.
        if (releaseFrame < 0) {
            recentRelease = true;
            releaseFrame = frameCounter;
        }
    }

    private static void runSettingsMenu(int message) {
        switch(message) {
        case 0: // '\0'
            setSlotState(15, true, true);
            resetTouchState();
            buttonStates[15] = 0;
            resetPage(15);
            setSpriteVisible(15, true);
            buttonStates[15] = 1;
            if (language != 0) {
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
                if (isSpecialLevel())
                    setLevel(36);
                else
                    setLevel(40);
                playEffect(40);
            }
            if (touchResult == -1)
                break;
            switch (touchResult) {
            case 4: // '\004'
                playEffect(40);
                // scrollOffset 6 matches the six entries of menuSteps.
                loadSteps = menuSteps;
                currentScreen = 6;
                setLevel(4);
                break;

            case 5: // '\005'
                playEffect(43);
                if (isSpecialLevel())
                    setLevel(36);
                else
                    setLevel(40);
                break;

            case 6: // '\006'
                // From stage 7 this action goes to level 43 instead of 20.
                if (stage == 7) {
                    playEffect(40);
                    setLevel(43);
                    break;
                }
                playEffect(40);
                setLevel(20);
                break;

            case 7: // '\007'
                playEffect(40);
                setLevel(24);
                break;
            }
            touchResult = -1;
            break;

        case 4: // '\004'
            playMusic(0, true);
            firstRun = false;
            break;

        case 2: // '\002'
            renderHud();
            drawLayer(15, false);
            break;
        }
    }

    private static void beginTouch() {
        touchPressed = true;
        // A drag starts only when the touch lands in the rectangle given by 0, 110, 140, 90.
        // Touches elsewhere set touchDown alone.
        if (intersects(touchX, touchY, 0, 110, 140, 90)) {
            dragActive = true;
            dragStartTime = frameCounter;
            dragStartX = touchX;
            dragStartY = touchY;
        }
    }

    private static boolean isTouchLifted() {
        return touchPhase == 2;
    }

    private static void runPauseMenu(int message) {
        switch(message) {
        case 3: // '\003'
            buttonStates[16] = 2;
            setSlotState(16, false, false);
            setSpriteVisible(16, false);
            break;

        case 0: // '\0'
            setSlotState(16, true, true);
            resetTouchState();
            buttonStates[16] = 0;
            resetPage(16);
            setSpriteVisible(16, true);
            buttonStates[16] = 1;
            if (language != 0) {
                setTileFlagOn(18, 11, false);
                setTileFlag18(18, 16, true);
                setTileFlagOn(18, 12, false);
                setTileFlag18(18, 17, true);
                setTileFlagOn(18, 13, false);
                setTileFlag18(18, 18, true);
            }
            break;

        case 4: // '\004'
            playMusic(0, true);
            firstRun = false;
            break;

        case 1: // '\001'
            if (getLastKey() == 0x13) {
                if (isSpecialLevel())
                    setLevel(36);
                else
                    setLevel(40);
                playEffect(40);
            }
            if (touchResult == -1)
                break;
            switch (touchResult) {
            case 4: // '\004'
                playEffect(40);
                loadSteps = menuSteps;
                currentScreen = 6;
                setLevel(4);
                break;

            case 5: // '\005'
                // Unlike the settings menu, this action falls back to level 20 instead of 40 when
                // isSpecialLevel is false.
                playEffect(40);
                if (isSpecialLevel())
                    setLevel(36);
                else
                    setLevel(20);
                break;

            case 7: // '\007'
                playEffect(40);
                setLevel(26);
                break;

            case 6: // '\006'
                playEffect(41);
                advanceLevel();
                break;
            }
            touchResult = -1;
            break;

        case 2: // '\002'
            renderHud();
            drawLayer(16, false);
            break;
        }
    }

    private static boolean isTouchHeld() {
        return touchPhase == 1;
    }

    private static void runResultMenu(int message) {
        switch(message) {
        case 3: // '\003'
            buttonStates[17] = 2;
            setSlotState(17, false, false);
            setSpriteVisible(17, false);
            break;

        case 0: // '\0'
            setSlotState(17, true, true);
            resetTouchState();
            buttonStates[17] = 0;
            resetPage(17);
            setSpriteVisible(17, true);
            buttonStates[17] = 1;
            if (language != 0) {
                setTileFlagOn(19, 11, false);
                setTileFlag18(19, 16, true);
                setTileFlagOn(19, 12, false);
                setTileFlag18(19, 17, true);
                setTileFlagOn(19, 13, false);
                setTileFlag18(19, 18, true);
            }
            break;

        case 4: // '\004'
            playMusic(0, true);
            firstRun = false;
            break;

        case 1: // '\001'
            if (getLastKey() == 0x13) {
                if (isSpecialLevel())
                    setLevel(36);
                else
                    setLevel(40);
                playEffect(40);
            }
            if (touchResult == -1)
                break;
            switch (touchResult) {
            case 4: // '\004'
                playEffect(40);
                resetState();
                break;

            case 5: // '\005'
                playEffect(43);
                if (isSpecialLevel())
                    setLevel(36);
                else
                    setLevel(40);
                break;

            case 6: // '\006'
                if (stage == 7) {
                    playEffect(40);
                    setLevel(43);
                    break;
                }
                playEffect(40);
                setLevel(20);
                break;

            case 8: // '\b'
                playEffect(40);
                setLevel(22);
                break;
            }
            touchResult = -1;
            break;

        case 2: // '\002'
            renderHud();
            drawLayer(17, false);
            break;
        }
    }

    private static void runShopMenu(int message) {
        switch(message) {
        case 0: // '\0'
            setSlotState(19, true, true);
            resetTouchState();
            buttonStates[19] = 0;
            resetPage(19);
            setSpriteVisible(19, true);
            buttonStates[19] = 1;
            if (language != 0) {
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
            playMusic(0, true);
            firstRun = false;
            break;

        case 1: // '\001'
            // The label and the visibility of tiles 2, 4 and 5 follow isSpecialLevel on every update.
            setLabel(21, 3, localizeString(isSpecialLevel() ? 0x110 : 0x157));
            setTileFlagBit(21, 2, isSpecialLevel());
            if (isTileFlagSet(21, 2)) {
                // Tile 2 is placed at half the screen height, with tile 3 placed 21 pixels above
                // it. A screenHeight of 480 gives 240 and 219.
                setTileValue(21, 2, 3, GLLib.screenHeight >> 1);
                setTileValue(21, 3, 3, (GLLib.screenHeight >> 1) - 21);
            }
            setTileFlagBit(21, 5, !isSpecialLevel());
            setTileFlagBit(21, 4, isSpecialLevel() ? false : true);
            if (getLastKey() == 0x13) {
                if (isSpecialLevel())
                    setLevel(36);
                else
                    setLevel(40);
                playEffect(40);
            }
            if (touchResult == -1)
                break;
            switch (touchResult) {
            case 5: // '\005'
                playEffect(43);
                setLevel(20);
                break;

            case 6: // '\006'
                playEffect(41);
                advanceLevel();
                break;

            case 8: // '\b'
                playEffect(40);
                setLevel(23);
                break;

            // Actions 4 and 2 share the same handling.
            case 4: // '\004'
            case 2: // '\002'
                playEffect(41);
                resetState();
                break;
            }
            touchResult = -1;
            break;

        case 2: // '\002'
            renderHud();
            drawLayer(19, false);
            break;
        }
    }

    private static short layoutData[];
    static int menuCursor;
    static int selectedSlot;
    private static short textIndices[];
    static boolean needsRefresh;
    private static short currentTextChars[];
    private static int currentScreen;
    private static int overlayX;
    private static int fadeX;
    private static int fadeWidth;
    private static StringBuffer creditsText;
    private static boolean firstRun;
    private static String stringTable[];
    private static String statLabels[][];
    static int loadStep;
    private static int alphaLevel;
    private static boolean alphaRising;
    private static int overlayY;
    // Nothing sets these: the credits scroll 1 px a frame in the 200-px window at y 80 to 280.
    private static int scrollSpeed = 1;
    private static int viewHeight = 80;
    static int knobX;
    static int knobY;
    static int stickBaseX;
    static int stickBaseY;
    static boolean touchPressed;
    static boolean touchReleased;
    static int toggleMask;
    public static SpriteSheet fontLarge;
    private static int stageDefeated[] = new int[11];
    private static int stageSeconds[] = new int[11];
    private static int stageScore[] = new int[11];
    private static int maxIndex;
    private static boolean itemEnabled[] = new boolean[11];

    /**
     * Each handler takes a phase number. 0 sets up the menu, 1 processes input, 2 draws, 3 tears
     * down and 4 unlocks input. The options and shop handlers also use 5 to lock input.
     * buttonStates goes from 0 to 1 during setup and to 2 on teardown.
     */
    private static void handleIntroState(int message)
    {
        if(message == 0)
        {
            setSlotState(mapFrameId(language, 18), true, true);
            resetTouchState();
            // Both cells are loaded together from one pack open if either slot is empty.
            if(sprites[46] == null || sprites[14] == null)
            {
                openPack("/7");
                sprites[14] = loadCell(14, 1);
                sprites[46] = loadCell(46, 1);
                GLLib.closePack(true);
            }
            // The layout id depends on language: 34 for 17, 20 otherwise. language 0 skips the
            // tile-flag setup.
            buttonStates[mapFrameId(language, 18)] = 0;
            resetPage(mapFrameId(language, 18));
            setSpriteVisible(mapFrameId(language, 18), true);
            // The shop tab chosen earlier is kept only when returning from level 28 or 30. Any
            // other entry resets it to 0.
            if(lastLevel != 28 && lastLevel != 30)
                shopTab = 0;
            drawOptionsMenu(menuIndex = remapFrame(language, 20));
            buttonStates[mapFrameId(language, 18)] = 1;
            if(language == 17)
            {
                setTileFlagOn(34, 8, false);
                setTileFlag18(34, 83, true);
                setTileFlagOn(34, 9, false);
                setTileFlag18(34, 84, true);
                setTileFlagOn(34, 10, false);
                setTileFlag18(34, 85, true);
            } else
            if(language != 0)
            {
                setTileFlagOn(20, 8, false);
                setTileFlag18(20, 83, true);
                setTileFlagOn(20, 9, false);
                setTileFlag18(20, 84, true);
                setTileFlagOn(20, 10, false);
                setTileFlag18(20, 85, true);
            }
        }
        if(message == 3)
        {
            buttonStates[mapFrameId(language, 18)] = 2;
            setSlotState(mapFrameId(language, 18), false, false);
            setSpriteVisible(mapFrameId(language, 18), false);
        }
        if(message == 4)
        {
            playMusic(0, true);
            screenHidden = false;
        }
        if(message == 1)
        {
            setLabel(menuIndex, 12, formatNumber(coins));
            // The key-19 check runs before the pending action. A tap arriving in the same frame is
            // still handled after it.
            if(GLLib.getLastKey() == 19)
            {
                setLevel(39);
                playEffect(40);
            }
            if(touchResult != -1)
            {
                // Buttons 14-17 map to tabs 1, 0, 2 and 3, not in button order.
                switch(touchResult)
                {
                case 2:
                    playEffect(40);
                    setLevel(39);
                    break;

                case 3:
                    playEffect(40);
                    setLevel(34);
                    break;

                case 14:
                    playEffect(40);
                    shopTab = 1;
                    drawOptionsMenu(menuIndex);
                    break;

                case 15:
                    playEffect(40);
                    shopTab = 0;
                    drawOptionsMenu(menuIndex);
                    break;

                case 16:
                    playEffect(40);
                    shopTab = 2;
                    drawOptionsMenu(menuIndex);
                    break;

                case 17:
                    playEffect(40);
                    shopTab = 3;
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
                    playEffect(40);
                    toggleFlag(1);
                    drawOptionsMenu(menuIndex);
                    break;

                case 67:
                    playEffect(40);
                    toggleFlag(2);
                    drawOptionsMenu(menuIndex);
                    break;

                case 69:
                    playEffect(40);
                    toggleFlag(4);
                    drawOptionsMenu(menuIndex);
                    break;

                case 80:
                    playEffect(40);
                    openDialog(mapFrameId(language, 18), 312, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 81:
                    playEffect(40);
                    openDialog(mapFrameId(language, 18), 313, false);
                    drawOptionsMenu(menuIndex);
                    break;

                case 82:
                    playEffect(40);
                    openDialog(mapFrameId(language, 18), 314, false);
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
                touchResult = -1;
            }
        }
        if(message == 2)
        {
            drawOptionMenu(shopTab);
            drawLayer(mapFrameId(language, 18), false);
        }
    }

    /**
     * This is true only while touchPhase is 4. It gates drag scrolling in the credits.
     */
    private static boolean isDragging()
    {
        return touchPhase == 4;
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

    private static void handleOptionsState(int message)
    {
        if(message == 0)
        {
            setSlotState(mapFrameId(language, 21), true, true);
            resetTouchState();
            buttonStates[mapFrameId(language, 21)] = 0;
            resetPage(mapFrameId(language, 21));
            setSpriteVisible(mapFrameId(language, 21), true);
            stage = 8;
            maxIndex = 8;
            restoreToggles();
            updateSlotView();
            buttonStates[mapFrameId(language, 21)] = 1;
            resetAlpha();
        }
        if(message == 1)
        {
            pulseAlpha();
            int layout = 23;
            // The layout is 37 for language 17 and 23 otherwise.
            if(language == 17)
                layout = 37;
            // The left and right arrows are turned off at the ends of the 8..10 range.
            setTileFlagBit(layout, 16, maxIndex != 8);
            setTileFlagBit(layout, 17, maxIndex != 10);
            markFlag(layout, 20);
            resetTimer(layout, 20);
            setLabel(layout, 24, getRecordText(4));
            setLabel(layout, 25, getRecordText(0));
            setLabel(layout, 26, getRecordText(1));
            if(GLLib.getLastKey() == 19)
            {
                setLevel(27);
                playEffect(40);
            }
            if(language == 17)
            {
                setTileFlagOn(layout, 20, false);
                setTileFlag18(layout, 35, itemEnabled[maxIndex]);
                setTileFlag18(layout, 28, itemEnabled[maxIndex]);
                setTileFlagOn(layout, 21, false);
                setTileFlag18(layout, 32, true);
                setTileFlagOn(layout, 22, false);
                setTileFlag18(layout, 33, true);
                setTileFlagOn(layout, 23, false);
                setTileFlag18(layout, 34, true);
            } else
            if(language != 0)
            {
                setTileFlagOn(layout, 20, false);
                setTileFlag18(layout, 35, itemEnabled[maxIndex]);
                setTileFlag18(layout, 28, itemEnabled[maxIndex]);
                setTileFlagOn(layout, 21, false);
                setTileFlag18(layout, 32, true);
                setTileFlagOn(layout, 22, false);
                setTileFlag18(layout, 33, true);
                setTileFlagOn(layout, 23, false);
                setTileFlag18(layout, 34, true);
            }
            if(touchResult != -1)
            {
                switch(touchResult)
                {
                case 9:
                    playEffect(40);
                    setLevel(6);
                    break;

                case 11:
                    playEffect(40);
                    setLevel(41);
                    break;

                case 16:
                    playEffect(40);
                    // maxIndex stays within 8..10, and stage always mirrors it after a step.
                    if(maxIndex > 8)
                        maxIndex--;
                    stage = maxIndex;
                    updateSlotView();
                    break;

                case 17:
                    playEffect(40);
                    if(maxIndex < 10)
                        maxIndex++;
                    stage = maxIndex;
                    updateSlotView();
                    break;

                case 19:
                    playEffect(41);
                    stage = maxIndex;
                    currentScreen = 16;
                    // loadSteps now refers to the levelSteps array itself, not a copy.
                    loadSteps = levelSteps;
                    setLevel(4);
                    break;

                case 27:
                    playEffect(40);
                    setLevel(18);
                    break;

                default:
                    break;
                }
                touchResult = -1;
            }
        }
        if(message == 2)
        {
            drawHud();
            drawLayer(mapFrameId(language, 21), false);
        }
        if(message == 3)
        {
            buttonStates[mapFrameId(language, 21)] = 2;
            setSlotState(mapFrameId(language, 21), false, false);
            setSpriteVisible(mapFrameId(language, 21), false);
            touchReleased = false;
            touchPressed = false;
        }
        if(message == 4)
        {
            playMusic(0, true);
            screenHidden = false;
        }
        if(message == 5)
            screenHidden = true;
    }

    /**
     * The alpha starts fully opaque and falling.
     */
    private static void resetAlpha()
    {
        alphaLevel = 255;
        alphaRising = false;
    }

    private static void handleShopState(int message)
    {
        if(message == 0)
        {
            setSlotState(mapFrameId(language, 22), true, true);
            resetTouchState();
            if(sprites[0] == null)
            {
                openPack("/7");
                sprites[0] = loadCell(0, 3);
                GLLib.closePack(true);
            }
            buttonStates[mapFrameId(language, 22)] = 0;
            resetPage(mapFrameId(language, 22));
            setSpriteVisible(mapFrameId(language, 22), true);
            saveStageResults();
            buttonStates[mapFrameId(language, 22)] = 1;
            if(language == 17)
            {
                setTileFlagOn(36, 9, false);
                setTileFlag18(36, 24, true);
                setTileFlagOn(36, 10, false);
                setTileFlag18(36, 25, true);
                setTileFlagOn(36, 11, false);
                setTileFlag18(36, 26, true);
                setTileFlagOn(36, 13, false);
                setTileFlag18(36, 27, true);
                setLabel(36, 27, localizeString(challengeWave >= 39 && GameWorld.player.getHealth() != 0 ? 271 : 302));
            } else
            if(language != 0)
            {
                setTileFlagOn(24, 9, false);
                setTileFlag18(24, 24, true);
                setTileFlagOn(24, 10, false);
                setTileFlag18(24, 25, true);
                setTileFlagOn(24, 11, false);
                setTileFlag18(24, 26, true);
                setTileFlagOn(24, 13, false);
                setTileFlag18(24, 27, true);
                setLabel(24, 27, localizeString(challengeWave >= 39 && GameWorld.player.getHealth() != 0 ? 271 : 302));
            } else
            {
                setTileValue(24, 13, 6, challengeWave >= 39 && GameWorld.player.getHealth() != 0 ? 108 : 109);
            }
        }
        if(message == 1)
        {
            // stageSeconds holds seconds and is shown as mm:ss with zero padding. For example, 125
            // gives "02:05". Values of 6000 or more produce three-digit minutes. The arrays are
            // indexed by stage, which the options screen keeps in 8..10.
            int minutes = stageSeconds[stage] / 60;
            int seconds = stageSeconds[stage] % 60;
            int layout;
            // The layout is 36 for language 17 and 24 otherwise.
            if(language == 17)
                layout = 36;
            else
                layout = 24;
            setLabel(layout, 20, formatNumber(stageScore[stage]));
            setLabel(layout, 21, (new StringBuffer()).append(stageDefeated[stage]).toString());
            setLabel(layout, 22, (new StringBuffer()).append(minutes >= 10 ? "" : "0").append(minutes).append(":").append(seconds >= 10 ? "" : "0").append(seconds).toString());
            if(touchResult != -1)
            {
                switch(touchResult)
                {
                case 2:
                    playEffect(40);
                    setLevel(20);
                    break;

                case 3:
                    playEffect(40);
                    setLevel(26);
                    break;

                case 4:
                    playEffect(40);
                    setLevel(22);
                    break;

                default:
                    break;
                }
                touchResult = -1;
            }
            if(currentPlatform() == 19)
            {
                openDialog(-1, 283, false);
                playEffect(40);
            }
        }
        if(message == 2)
        {
            renderHud();
            drawHud();
            drawLayer(mapFrameId(language, 22), false);
        }
        if(message == 3)
        {
            buttonStates[mapFrameId(language, 22)] = 2;
            setSlotState(mapFrameId(language, 22), false, false);
            setSpriteVisible(mapFrameId(language, 22), false);
            // The reward bit (1, 2 or 4 for stages 8, 9 and 10) is granted on exit only when
            // the wave (challengeWave, shown as "Wave: challengeWave + 1") is at least 39 and the player
            // has health. This is the same condition that picks the entry label, 271 or 302.
            if(challengeWave >= 39 && GameWorld.player.getHealth() != 0)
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
            touchReleased = false;
            touchPressed = false;
        }
        if(message == 4)
        {
            playMusic(0, true);
            screenHidden = false;
        }
        if(message == 5)
            screenHidden = true;
    }

    private static void drawOverlay()
    {
        // No background is drawn for levels 25, 20, 19, 36 and 40.
        if(currentState != 25 && currentState != 20 && currentState != 19 && currentState != 36 && currentState != 40)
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
            if(currentState == 4 && (currentScreen != -1 && currentScreen != 16 || lastLevel == 2))
                sprites[51].drawFrame(graphics, 0, overlayX, 0.0F, 0);
            if(currentState == 6)
            {
                if(sprites[63] == null)
                {
                    openPack("/7");
                    sprites[63] = loadCell(63, 1);
                    GLLib.closePack(true);
                }
                beginEffect(12, true);
                // The flicker layer uses the alpha driven by pulseAlpha.
                GLLib.setEffectParam(12, 1, alphaLevel);
                sprites[63].drawFrame(graphics, 0, GLLib.screenWidth != 800 ? 0.0F : -27F, 0.0F, 0);
                GLLib.endEffect(12, true);
            }
        }
    }

    private static void handleCreditsState(int message)
    {
        if(message == 0)
        {
            setSlotState(23, true, true);
            resetTouchState();
            creditsText = new StringBuffer();
            buttonStates[23] = 0;
            resetPage(23);
            setSpriteVisible(23, true);
            creditsText.append(formatString(localizeString(110), GLLib.midlet.getAppProperty("MIDlet-Version")));
            // The text starts at the bottom of the 200-px clip window and scrolls upward from
            // there.
            stateIndex = GLLib.screenHeight - 200;
            buttonStates[23] = 1;
            resetAlpha();
            if(language != 0)
            {
                setTileFlagOn(25, 9, false);
                setTileFlag18(25, 16, true);
                setTileFlagOn(25, 10, false);
                setTileFlag18(25, 17, true);
                setTileFlagOn(25, 11, false);
                setTileFlag18(25, 18, true);
            }
        }
        if(message == 3)
        {
            // The text is dropped on exit. Phase 2 reads it, so drawing is valid only between
            // phases 0 and 3.
            creditsText = null;
            buttonStates[23] = 2;
            setSlotState(23, false, false);
            setSpriteVisible(23, false);
        }
        if(message == 4)
        {
            playMusic(0, true);
            screenHidden = false;
        }
        if(message == 1)
        {
            pulseAlpha();
            int boundAdjust;
            if(language == 8)
                boundAdjust = -1900;
            else
                boundAdjust = -1700;
            // Scroll the credits and wrap around at either end.
            if(!isTouchLifted())
            {
                stateIndex -= scrollSpeed;
                // The credits offset runs down from screenHeight - 200 by scrollSpeed per frame.
                // Once it passes the lower bound it jumps back to the start. On a 480-high screen
                // the start is 280 and the bound is 280 - 9200 - 1700 = -10620, or -10820 when
                // language is 8.
                if(stateIndex < (GLLib.screenHeight - 200 - 9200) + boundAdjust)
                    stateIndex = GLLib.screenHeight - 200;
                // If scrolling back pushes the offset above its start, it jumps to boundAdjust +
                // (screenHeight - 200 - 9100). That is 100 px above the lower bound, so the next
                // step does not wrap it again straight away.
                if(stateIndex > GLLib.screenHeight - 200)
                    stateIndex = boundAdjust + (GLLib.screenHeight - 200 - 9100);
            }
            if(currentPlatform() == 19)
            {
                setLevel(33);
                playEffect(40);
            }
            // Drag scrolling runs after the wrap checks. The offset can therefore sit outside its
            // bounds for one frame until the next update clamps it. An upward drag adds another
            // -20, and a downward drag adds 20 - scrollSpeed.
            if(isDragging() && dragging != 0)
            {
                if(prevCurrentY - prevPressY < 0)
                    stateIndex -= 20;
                if(prevCurrentY - prevPressY > 0)
                    stateIndex += 20 - scrollSpeed;
            }
            if(touchResult != -1)
            {
                switch(touchResult)
                {
                case 13:
                    playEffect(40);
                    setLevel(18);
                    break;

                case 15:
                    playEffect(40);
                    setLevel(33);
                    break;

                case 4:
                    playEffect(40);
                    setLevel(6);
                    break;

                case 3:
                    playEffect(40);
                    setLevel(41);
                    break;

                case 2:
                    playEffect(40);
                    setLevel(35);
                    break;

                default:
                    break;
                }
                touchResult = -1;
            }
        }
        if(message == 2)
        {
            setTileValue(25, 12, 10, 1);
            // Bit 0x10 of this cell flag is set again on every draw.
            short rowFlags[] = itemFlags[25];
            rowFlags[12] = (short)(rowFlags[12] | 0x10);
            drawHud();
            drawLayer(23, false);
            GLLib.setClip(0, viewHeight, GLLib.screenWidth, 200);
            fontLarge.setPalette(4);
            // The text is rewrapped to 344 px every frame, and the result is kept in
            // currentTextChars.
            currentTextChars = fontLarge.wrapText(creditsText.toString(), 344);
            fontLarge.drawTextWrap(graphics, creditsText.toString(), currentTextChars, GLLib.screenWidth >> 1, stateIndex, 999, 17);
            GLLib.setClip(0, 0, GLLib.screenWidth, GLLib.screenHeight);
        }
    }

    private static void loadLanguageSprite()
    {
        if(sprites[51] == null)
        {
            loadProgress();
            // A language of -1 after loadProgress means no language has been stored yet, so the
            // device language is used instead.
            if(language == -1)
            {
                GLLib gllib = GLLib.instance;
                int i = GLLib.getDeviceLanguage();
                (new StringBuffer()).append("curDeviceLang :").append(i).append(",saved device;").append(i).append(",game lan:").append(language).toString();
                language = i;
            }
            int j;
            // language is the language index set by selectLanguage. Languages 5 and 6 share cell
            // 55, and anything not listed here falls back to cell 51.
            if(language != 0)
            {
                if(language == 17)
                    j = 59;
                else
                if(language == 5 || language == 6)
                    j = 55;
                else
                if(language == 2)
                    j = 60;
                else
                if(language == 1)
                    j = 61;
                else
                if(language == 3)
                    j = 62;
                else
                if(language == 10)
                    j = 53;
                else
                if(language == 4)
                    j = 57;
                else
                if(language == 15)
                    j = 58;
                else
                if(language == 11)
                    j = 56;
                else
                if(language == 16)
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

    private static void handleSettingsState(int message)
    {
        if(message == 0)
        {
            // The language logo is released on entry so that loadLanguageSprite, which only loads
            // into an empty slot, picks up the cell for a newly chosen language.
            if(sprites[51] != null)
            {
                sprites[51].release();
                sprites[51] = null;
            }
            setSlotState(24, true, true);
            resetTouchState();
            buttonStates[24] = 0;
            resetPage(24);
            setSpriteVisible(24, true);
            buttonStates[24] = 1;
            resetAlpha();
            if(language != 0)
            {
                setTileFlagOn(26, 8, false);
                setTileFlag18(26, 29, true);
                setTileFlagOn(26, 9, false);
                setTileFlag18(26, 30, true);
                setTileFlagOn(26, 10, false);
                setTileFlag18(26, 31, true);
            }
        }
        if(message == 3)
        {
            buttonStates[24] = 2;
            setSlotState(24, false, false);
            setSpriteVisible(24, false);
        }
        if(message == 1)
        {
            pulseAlpha();
            if(GLLib.getLastKey() == 19)
            {
                playEffect(40);
                setLevel(8);
            }
            if(touchResult != -1)
            {
                // The button ids do not follow language order. For example, 15 maps to language 2
                // and 16 maps to language 1.
                switch(touchResult)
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
                    playEffect(40);
                    playMusic(0, true);
                    setLevel(41);
                    break;

                case 3:
                    playEffect(40);
                    setLevel(6);
                    break;

                case 1:
                    playEffect(40);
                    playMusic(0, true);
                    setLevel(35);
                    break;

                case 13:
                    playEffect(40);
                    playMusic(0, true);
                    setLevel(18);
                    break;

                case 28:
                    playEffect(40);
                    setLevel(8);
                    break;

                default:
                    break;
                }
                touchResult = -1;
            }
        }
        if(message == 4)
        {
            playMusic(0, true);
            screenHidden = false;
        }
        if(message == 2)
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
        playEffect(40);
        language = i;
        // The language is saved before the logo is reloaded and the level changes, so the choice
        // persists even if loading is interrupted.
        saveProgress();
        loadSteps = menuSteps;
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
     * This applies the effects for the current tutorialType and gives the player flag 64 the first
     * time through.
     */
    private static void handleWorldAction()
    {
        if(!GameWorld.player.hasFlag(64))
            GameWorld.player.addFlag(64);
        // Case 0 puts the stick knob and its base at (100, 380).
        if(tutorialType == 0)
        {
            knobX = 100;
            stickBaseX = 100;
            knobY = 380;
            stickBaseY = 380;
        }
        // The text range is loaded for every tutorialType except 1, 8 and 3 with a nonzero tutorialStep.
        // A successful load switches to level 17 and sets actionDone.
        if((tutorialType == 1 || tutorialType == 8 || tutorialType == 3) && tutorialStep == 0 || tutorialType != 1 && tutorialType != 8 && tutorialType != 3)
            if(loadTextRange(0, stage + 2, hintPosX, hintPosY))
            {
                setLevel(17);
                actionDone = true;
            }
        switch(tutorialType)
        {
        default:
            break;

        case 0:
            GameWorld.player.dispatchCommand(1013, 1, 0, 21, GameWorld.player);
            break;

        case 1:
            GameWorld.player.dispatchCommand(1013, 1, 0, 61, GameWorld.player);
            break;

        case 2:
            GameWorld.player.setState(0);
            // This wakes every entity that is on screen, plus any living entity of type 527, 529
            // or 530 even when off screen. After that, groups 1 and 2 are removed.
            for(int i = 0; i < GameWorld.actors.length; i++)
                if(GameWorld.actors[i] != null && (GameWorld.isVisible(GameWorld.actors[i].posX, GameWorld.actors[i].posY) || GameWorld.actors[i].getHealth() > 0 && (GameWorld.actors[i].id == 527 || GameWorld.actors[i].id == 529 || GameWorld.actors[i].id == 530)))
                    GameWorld.actors[i].setState(1);

            GameWorld.removeGroup(1);
            GameWorld.removeGroup(2);
            GameWorld.flagged = false;
            GameWorld.player.dispatchCommand(1013, 1, 0, 61, GameWorld.player);
            break;

        case 3:
            setMenuAnimation(9, false, true);
            setMenuAnimation(8, false, false);
            active = true;
            tickCount = 0;
            resetCounters();
            resetOrigin();
            // The input mode follows tutorialStep here. Case 4 below clears tutorialStep first, so it
            // always ends in mode 0.
            inputMode = tutorialStep != 0 ? 1 : 0;
            itemCounts[0] = GameWorld.cellGrid[0][6];
            GameWorld.player.dispatchCommand(1013, 1, 0, 127, GameWorld.player);
            break;

        case 4:
            setMenuAnimation(9, false, true);
            setMenuAnimation(8, false, false);
            inputMode = 0;
            tutorialStep = 0;
            itemCounts[0] = GameWorld.cellGrid[0][6];
            tickCount = 0;
            resetCounters();
            active = true;
            GameWorld.player.dispatchCommand(1013, 1, 0, 127, GameWorld.player);
            break;

        case 5:
            GameWorld.player.dispatchCommand(1013, 1, 0, stage != 0 ? 33 : 53, GameWorld.player);
            break;

        case 6:
            GameWorld.paused = false;
            GameWorld.player.dispatchCommand(1013, 1, 0, 127, GameWorld.player);
            break;

        case 7:
            // The stored value is the player's x position relative to the scroll position.
            targetX = GameWorld.player.posX - GameWorld.cameraX;
            GameWorld.player.dispatchCommand(1013, 1, 0, 181, GameWorld.player);
            break;

        case 8:
            GameWorld.player.dispatchCommand(1013, 1, 0, 127, GameWorld.player);
            break;

        case 9:
            stepTimer = 0;
            GameWorld.player.setStateFlags(65536, 103);
            GameWorld.player.dispatchCommand(1013, 1, 0, 127, GameWorld.player);
            break;
        }
    }

    private static long savedTime;
    private static short[] shortData;
    private static byte[] byteData;
    public static int selectedOption;
    static int activePage;
    static boolean menuLocked;
    private static boolean screenActive;
    private static boolean dataSaved;
    private static boolean saveRequested;
    private static int resumeMode;
    private static String label;
    private static byte[] buffer;
    private static boolean introShown;
    private static int targetX;
    public static int tutorialType;
    public static int tutorialStep;
    public static int hintPosX;
    public static int hintPosY;
    private static int stepTimer;
    public static boolean fullWidthText;
    private static int[] messageFrames = new int[64];
    static int bonusPoints;
    static boolean tutorialRunning;
    static boolean touchControls;
    public static int swipeDirection;
    public static int swipeResult;
    static int currentState;

    /**
     * Screen 25; event 0 sets it up, 1 handles input, 2 draws, 3 tears it down, 4 pauses.
     */
    private static void handleMenuScreen(int message) {
        if (message == 0) {
            setSlotState(25, true, true);
            resetTouchState();
            // The phase is 0 while items load and 1 once they are loaded and enabled; teardown
            // sets 2.
            buttonStates[25] = 0;
            resetPage(25);
            setSpriteVisible(25, true);
            buttonStates[25] = 1;
            resetAlpha();
            // Any non-zero layoutMode hides items 9 to 11 of screen 27 and highlights items 16 to
            // 18 instead.
            if (language != 0) {
                setTileFlagOn(27, 9, false);
                setTileFlag18(27, 16, true);
                setTileFlagOn(27, 10, false);
                setTileFlag18(27, 17, true);
                setTileFlagOn(27, 11, false);
                setTileFlag18(27, 18, true);
            }
        }
        if (message == 4) {
            playMusic(0, true);
            screenActive = false;
        }
        if (message == 3) {
            buttonStates[25] = 2;
            setSlotState(25, false, false);
            setSpriteVisible(25, false);
        }
        if (message == 1) {
            pulseAlpha();
            // Key 19 leads to state 8, the same as actions 14 and 21.
            if (GLLib.getLastKey() == 19) {
                setLevel(8);
                playEffect(40);
            }
            if (touchResult != -1) {
                switch (touchResult) {
                    case 1:
                        playEffect(40);
                        setLevel(18);
                        break;
                    case 2:
                        playEffect(40);
                        setLevel(6);
                        break;
                    case 3:
                        playEffect(40);
                        setLevel(41);
                        break;
                    case 4:
                        playEffect(40);
                        setLevel(35);
                        break;
                    case 13:
                        {
                            playEffect(40);
                            // Rewards 13 and 14 are applied and items 12 and 15 are updated before
                            // progress is wiped.
                            disableMenuItem(13);
                            disableMenuItem(14);
                            setTileValue(27, 12, 18, 0);
                            setTileValue(27, 15, 18, 1);
                            // A new array is all zeros in Java, so writing it replaces the stored
                            // record. A failed write is only printed, and the in-memory reset
                            // below runs anyway.
                            byte[] saveData = new byte[296];
                            try {
                                saveRecord("THOR_THE_DARK_WORLD", saveData);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            saveRequested = false;
                            introShown = false;
                            resetProgress();
                            resetStats();
                            resetUnlocks();
                            setChannelsOn(0, true);
                            setChannelsOn(2, true);
                            dataSaved = true;
                            setLevel(6);
                            break;
                        }
                    case 14:
                        playEffect(40);
                        setLevel(8);
                        break;
                    case 21:
                        playEffect(40);
                        setLevel(8);
                        break;
                    default:
                        break;
                }
                // Clearing selectedAction makes each selection act only once.
                touchResult = -1;
            }
        }
        if (message == 2) {
            drawOverlay();
            drawLayer(25, false);
        }
    }

    /**
     * A swipe found by the swipe step gives its result.
     */
    private static void handleSwipe() {
        if (swipeDirection != 0) {
            swipeResult = swipeDirection;
        }
    }

    /**
     * Advances the tutorial step selected by tutorialType.
     */
    private static void updateTutorial() {
        // Only step 9 uses progress; it becomes the new gauge value in stepTimer.
        int progress = 0;
        switch (tutorialType) {
            case 0:
                // The step waits until a pointer is down or the touch-down point lies in the 190
                // by 190 square at (0, 290).
                if (GameWorld.activePointer == -1 && !intersects(stickTouchX, stickTouchY, 0, 290, 190, 190)) {
                    break;
                }
                // Unlike the other steps, this exit from state 17 does not check resumeMode.
                if (currentState == 17) {
                    setLevel(43);
                    tutorialRunning = false;
                    touchControls = false;
                    break;
                }
                if (GameWorld.player.hasFlag(64)) {
                    GameWorld.player.clearFlag(64);
                }
                setLevel(16);
                break;
            case 1:
                {
                    // The player is held on its last frame. Actors are held too, but only in state
                    // 31 and only if their animation has frames, so setFrame never receives -1.
                    GameWorld.player.anim.setFrame(GameWorld.player.anim.getFrameCount() - 1);
                    for (int index = 0; index < GameWorld.actors.length; index++) {
                        if (GameWorld.actors[index] != null && GameWorld.actors[index].isActive() && currentState == 31 && GameWorld.actors[index].anim.getFrameCount() - 1 >= 0) {
                            GameWorld.actors[index].anim.setFrame(GameWorld.actors[index].anim.getFrameCount() - 1);
                        }
                    }
                    if (isKeyPressed(6)) {
                        // State 17 is entered when loadTextRange succeeds. Input during it goes to
                        // state 43 instead, restores the game when resumeMode is 2, and ends the
                        // tutorial with touch controls off. The same exit recurs in the other
                        // steps.
                        if (currentState == 17) {
                            setLevel(43);
                            if (resumeMode == 2) {
                                advanceSequence();
                            }
                            tutorialRunning = false;
                            touchControls = false;
                            break;
                        }
                        tutorialStep++;
                        setLevel(16);
                        if (GameWorld.player.hasFlag(64)) {
                            GameWorld.player.clearFlag(64);
                        }
                    }
                    break;
                }
            case 2:
                {
                    // In touch mode the holds are cleared and channel 8 is stopped every tick. The
                    // step completes only when key 6 is released while anim 70 plays.
                    if (touchControls) {
                        GameWorld.chargeHeld = false;
                        GameWorld.fireHeld = false;
                        stopChannel(8);
                        if (isKeyReleased(6) && GameWorld.player.getAnim() == 70) {
                            setLevel(16);
                            if (GameWorld.player.hasFlag(64)) {
                                GameWorld.player.clearFlag(64);
                            }
                            break;
                        }
                    } else {
                        if (isKeyPressed(6)) {
                            GameWorld.chargeHeld = true;
                            GameWorld.actionStartTime = System.currentTimeMillis();
                        }
                        if (!isKeyHeld(6)) {
                            GameWorld.chargeHeld = false;
                        }
                    }
                    GameWorld.updateControls();
                    // Holds are ignored while frameCounter is 3 or less, so a key still down from
                    // the previous step cannot start the charge at once.
                    if (frameCounter <= 3) {
                        GameWorld.chargeHeld = false;
                    }
                    if (GameWorld.chargeHeld) {
                        if (currentState == 17) {
                            setLevel(43);
                            if (resumeMode == 2) {
                                advanceSequence();
                            }
                            tutorialRunning = false;
                            touchControls = false;
                            break;
                        }
                        GameWorld.player.setControl(15);
                        if (GameWorld.player.getAnim() == 68) {
                            if (GameWorld.player.anim.getCurrentFrame() >= GameWorld.player.anim.getFrameCount() - 1) {
                                GameWorld.player.setAnim(69);
                                stepTimer = 0;
                                GameWorld.player.anim.setFrame(0);
                            }
                            break;
                        }
                        if (GameWorld.player.getAnim() == 69) {
                            // The charge sound starts on the eighth tick of anim 69; from ten
                            // ticks the loop anim 70 takes over.
                            if (++stepTimer == 8) {
                                releaseSlot(14, 8);
                            }
                            if (stepTimer >= 10) {
                                if (frameCounter % 7 == 1) {
                                    stopChannel(8);
                                    releaseSlot(14, 8);
                                }
                                GameWorld.player.setAnim(70);
                                // Rounds frameCounter down to a multiple of the frame count of
                                // animation 3 of sprites[12]. With frameCounter 23 and 10 frames
                                // it becomes 20, which lines up the frame-based sound timing
                                // below.
                                frameCounter -= frameCounter % sprites[12].getFrameCount(3);
                            }
                            break;
                        }
                        if (GameWorld.player.getAnim() == 70) {
                            // While anim 70 loops, the charge sound restarts at frameCounter 21
                            // and on every tenth frame.
                            if (frameCounter == 21 || frameCounter % 10 == 0) {
                                releaseSlot(14, 8);
                            }
                            if (GameWorld.player.anim.getCurrentFrame() >= GameWorld.player.anim.getFrameCount()) {
                                GameWorld.player.anim.setFrame(0);
                            }
                        }
                        break;
                    }
                    GameWorld.player.setControl(0);
                    break;
                }
            case 3:
                handleSwipe();
                if (isKeyPressed(4)) {
                    if (currentState == 17) {
                        setLevel(43);
                        if (resumeMode == 2) {
                            advanceSequence();
                        }
                        tutorialRunning = false;
                        touchControls = false;
                        break;
                    }
                    if (GameWorld.player.hasFlag(64)) {
                        GameWorld.player.clearFlag(64);
                    }
                    resetCounters();
                    // tutorialStep advances even when frameCounter is 0, but the state changes
                    // only after at least one frame.
                    if (frameCounter > 0) {
                        setLevel(16);
                    }
                    tutorialStep++;
                }
                break;
            case 4:
                if (touchControls) {
                    resetCounters();
                }
                if (!isKeyHeld(4)) {
                    resetCounters();
                }
                // A swipe counts once a frame has passed since it began, horizontal travel is at
                // least 15 and World.distance of the two travel components is at most 25. Only a
                // rightward swipe sets direction 2 and restarts stepTimer; a leftward one still
                // plays the sound.
                if (dragActive && swipeDirection == 0 && frameCounter - dragStartTime > 0 && Math.abs(dragStartX - touchX) >= 15
                        && GameWorld.distance(Math.abs(dragStartX - touchX), Math.abs(dragStartY - touchY)) <= 25) {
                    playEffect(40);
                    if (touchX - dragStartX > 0) {
                        swipeDirection = 2;
                        stepTimer = 0;
                    }
                }
                // handleSwipe runs until it yields a result, then keeps running while stepTimer is
                // still 4 or less.
                if (swipeResult == 0 || stepTimer <= 4) {
                    handleSwipe();
                }
                if (swipeResult != 0) {
                    stepTimer++;
                }
                // The state changes on the tick stepTimer passes 5, which is six ticks after a
                // result if stepTimer started at 0.
                if (swipeResult != 0 && stepTimer > 5) {
                    setLevel(16);
                    if (GameWorld.player.hasFlag(64)) {
                        GameWorld.player.clearFlag(64);
                    }
                }
                break;
            case 5:
                if (isKeyPressed(13)) {
                    if (currentState == 17) {
                        setLevel(43);
                        if (resumeMode == 2) {
                            advanceSequence();
                        }
                        tutorialRunning = false;
                        touchControls = false;
                        break;
                    }
                    setLevel(16);
                    if (GameWorld.player.hasFlag(64)) {
                        GameWorld.player.clearFlag(64);
                    }
                }
                break;
            case 6:
                {
                    // On returning from state 17 during step 1, the step completes at once and
                    // moves to step 2.
                    if (lastLevel == 17 && tutorialStep == 1) {
                        if (GameWorld.player.hasFlag(64)) {
                            GameWorld.player.clearFlag(64);
                        }
                        setLevel(16);
                        tutorialStep++;
                        break;
                    }
                    // During step 1 every non-null actor is held on its last frame.
                    for (int index = 0; index < GameWorld.actors.length; index++) {
                        if (GameWorld.actors[index] != null && tutorialStep == 1) {
                            GameWorld.actors[index].anim.setFrame(GameWorld.actors[index].anim.getFrameCount() - 1);
                        }
                    }
                    GameWorld.updateControls();
                    if (touchControls) {
                        GameWorld.fireHeld = false;
                        switch (tutorialStep) {
                            case 0:
                                if (isKeyReleased(7)) {
                                    // A release completes step 0 only after stepTimer has passed
                                    // 12. The return leaves updateTutorial directly.
                                    if (stepTimer > 12) {
                                        if (GameWorld.player.hasFlag(64)) {
                                            GameWorld.player.clearFlag(64);
                                        }
                                        releaseSlot(19, 8);
                                        setLevel(16);
                                        tutorialStep++;
                                    }
                                    return;
                                }
                                break;
                            case 1:
                                {
                                    int state = currentState;
                                    break;
                                }
                            default:
                                break;
                        }
                    } else {
                        // A press is ignored in the first three frames so that a carried-over key
                        // cannot start firing.
                        if (isKeyPressed(7) && frameCounter >= 3) {
                            GameWorld.fireHeld = true;
                            GameWorld.actionStartTime = System.currentTimeMillis();
                        }
                        if (!isKeyHeld(7)) {
                            GameWorld.fireHeld = false;
                        }
                    }
                    if (frameCounter <= 3) {
                        GameWorld.fireHeld = false;
                    }
                    if (GameWorld.fireHeld && tutorialStep == 0) {
                        if (currentState == 17) {
                            setLevel(43);
                            if (resumeMode == 2) {
                                advanceSequence();
                            }
                            tutorialRunning = false;
                            touchControls = false;
                            break;
                        }
                        // While firing, the sound on channel 8 restarts every 20 ticks (stepTimer
                        // 1, 21, 41 and so on).
                        if (stepTimer % 20 == 1) {
                            stopChannel(8);
                            releaseSlot(16, 8);
                        }
                        GameWorld.player.setControl(16);
                        stepTimer++;
                        break;
                    }
                    GameWorld.player.setControl(0);
                    // Letting go stops the sound and resets stepTimer, so the hold count starts
                    // over.
                    if (stepTimer != 0) {
                        stopChannel(8);
                        stepTimer = 0;
                    }
                    break;
                }
            case 7:
                GameWorld.player.parts[GameWorld.partIndex].update();
                // A touch-down at (0, 0) is taken as no touch; any pending release is then
                // processed.
                if (stickTouchX == 0 && stickTouchY == 0) {
                    if (panX != 0 || panY != 0) {
                        resetKnob();
                    }
                } else {
                    GameWorld.updateTouchControls();
                }
                // Step 1 ends when the walk back reaches targetX in screen coordinates.
                if (tutorialStep == 1 && GameWorld.player.posX - GameWorld.cameraX <= targetX) {
                    GameWorld.player.setAnim(40);
                    setLevel(16);
                    if (GameWorld.player.hasFlag(64)) {
                        GameWorld.player.clearFlag(64);
                    }
                    break;
                }
                if (touchControls) {
                    GameWorld.moveHeld = false;
                    if (isKeyReleased(8)) {
                        GameWorld.player.setAnim(40);
                        setLevel(16);
                        if (GameWorld.player.hasFlag(64)) {
                            GameWorld.player.clearFlag(64);
                        }
                        break;
                    }
                } else {
                    if (isKeyPressed(8)) {
                        GameWorld.player.setAnim(40);
                        setLevel(16);
                        if (GameWorld.player.hasFlag(64)) {
                            GameWorld.player.clearFlag(64);
                        }
                        break;
                    }
                    if (!isKeyHeld(8)) {
                        GameWorld.moveHeld = false;
                    }
                }
                // Turn back once the player has walked near the right edge of the screen
                if (tutorialStep == 0 && GameWorld.player.posX - GameWorld.cameraX >= GLLib.screenWidth * 100 / GameWorld.scalePercent - 150) {
                    // With screenWidth 800 and zoom 100, the turn point is screen x 650; step 1
                    // then walks left.
                    tutorialStep = 1;
                    GameWorld.player.setFacing(true);
                    GameWorld.player.setAnim(40);
                    if (loadTextRange(0, stage + 2, hintPosX, hintPosY)) {
                        setLevel(17);
                        actionDone = true;
                    }
                }
                if (GameWorld.moveHeld) {
                    if (currentState == 17) {
                        setLevel(43);
                        if (resumeMode == 2) {
                            advanceSequence();
                        }
                        tutorialRunning = false;
                        touchControls = false;
                        break;
                    }
                    GameWorld.player.setControl(302);
                    if (GameWorld.player.getAnim() == 40) {
                        // Anim 40 must be held for 10 ticks before walking starts. Anim 41 moves
                        // 10 per tick and anim 42 moves 20, rightward in step 0 and leftward in
                        // step 1.
                        if (++stepTimer >= 10) {
                            GameWorld.player.setAnim(41);
                            GameWorld.player.anim.setFrame(0);
                        }
                        break;
                    }
                    if (GameWorld.player.getAnim() == 41) {
                        switch (tutorialStep) {
                            case 0:
                                GameWorld.player.posX += 10;
                                break;
                            case 1:
                                GameWorld.player.posX -= 10;
                                break;
                            default:
                                break;
                        }
                        stepTimer = 0;
                        if (GameWorld.player.anim.getCurrentFrame() >= GameWorld.player.anim.getFrameCount() - 1) {
                            GameWorld.player.setAnim(42);
                        }
                        break;
                    }
                    if (GameWorld.player.getAnim() == 42) {
                        switch (tutorialStep) {
                            case 0:
                                GameWorld.player.posX += 20;
                                break;
                            case 1:
                                GameWorld.player.posX -= 20;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                // Releasing returns to anim 40 and restarts the 10-tick delay.
                GameWorld.player.setAnim(40);
                stepTimer = 0;
                break;
            case 8:
                {
                    GameWorld.player.anim.setFrame(GameWorld.player.anim.getFrameCount() - 1);
                    for (int index = 0; index < GameWorld.actors.length; index++) {
                        if (GameWorld.actors[index] != null && GameWorld.actors[index].isActive() && currentState == 31 && GameWorld.actors[index].anim.getFrameCount() - 1 >= 0) {
                            GameWorld.actors[index].anim.setFrame(GameWorld.actors[index].anim.getFrameCount() - 1);
                        }
                    }
                    // This step behaves like step 1, but the press also needs frameCounter above
                    // 0.
                    if (isKeyPressed(6) && frameCounter > 0) {
                        if (currentState == 17) {
                            setLevel(43);
                            if (resumeMode == 2) {
                                advanceSequence();
                            }
                            tutorialRunning = false;
                            touchControls = false;
                            break;
                        }
                        tutorialStep++;
                        setLevel(16);
                        if (GameWorld.player.hasFlag(64)) {
                            GameWorld.player.clearFlag(64);
                        }
                    }
                    break;
                }
            case 9:
                {
                    int touching;
                    // Touching the player fills the gauge; it drains otherwise
                    if (touchControls && intersects(touchX, touchY, GameWorld.player.posX - GameWorld.cameraX - 50, GameWorld.player.posY - GameWorld.cameraY - 130, 100, 130)) {
                        // Sound 61 plays once, on the touching tick that carries the gauge across
                        // 100.
                        if (stepTimer < 100 && stepTimer + 10 >= 100) {
                            playEffect(61);
                        }
                        stepTimer += 10;
                        touching = 1;
                    } else {
                        touching = 0;
                    }
                    // The net change is +8 per touching tick and -2 per tick otherwise, capped at
                    // 100. From empty, 12 touching ticks give 96 and the 13th gives 106, which
                    // clamps to 100. Once full, the value stays at 100 with or without touch.
                    if (stepTimer > 0) {
                        if (stepTimer >= 100) {
                            progress = 100;
                        } else {
                            progress = stepTimer - 2;
                        }
                    }
                    stepTimer = progress;
                    if (progress >= 100) {
                        GameWorld.player.anim.setAnimation(88, 1);
                    }
                    // Once the gauge is full, anim 88 plays and the step ends on its last frame.
                    if (GameWorld.player.getAnim() == 88) {
                        if (GameWorld.player.anim.getCurrentFrame() >= GameWorld.player.anim.getFrameCount() - 1) {
                            setLevel(16);
                            if (GameWorld.player.hasFlag(64)) {
                                GameWorld.player.clearFlag(64);
                            }
                        }
                        break;
                    }
                    // Anim 86 waits for a touch, then plays 87 with sound 78 and returns to 86
                    // when 87 is done.
                    if (GameWorld.player.getAnim() == 86) {
                        GameWorld.player.setAnim(86);
                        if (touching != 0) {
                            playEffect(78);
                            GameWorld.player.anim.setAnimation(87, 1);
                        }
                        break;
                    }
                    if (GameWorld.player.getAnim() == 87 && GameWorld.player.isAnimDone()) {
                        GameWorld.player.setAnim(86);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Screen 26; event 0 sets it up, 1 handles input, 2 draws, 3 tears it down, 4 pauses, 5 resumes.
     */
    private static void handlePromptScreen(int message) {
        if (message == 0) {
            setSlotState(26, true, true);
            resetTouchState();
            // Sprite 0 is loaded once from pack "/7". The pack is closed right after, so each such
            // load reopens it.
            if (sprites[0] == null) {
                openPack("/7");
                sprites[0] = loadCell(0, 3);
                GLLib.closePack(true);
            }
            buttonStates[26] = 0;
            resetPage(26);
            setSpriteVisible(26, true);
            // A promptTextId of -1 leaves the label null.
            setLabel(28, 4, dialogParam == -1 ? null : getString(dialogParam));
            buttonStates[26] = 1;
        }
        if (message == 1) {
            if (GLLib.getLastKey() == 19) {
                // Key 19 and action 2 both return to the state that opened this screen.
                setLevel(lastLevel);
                playEffect(40);
            }
            if (touchResult != -1) {
                switch (touchResult) {
                    case 2:
                        playEffect(40);
                        setLevel(lastLevel);
                        break;
                    default:
                        break;
                }
                touchResult = -1;
            }
        }
        if (message == 2) {
            // Draw order sets the layering: the overlay first, then whatever lies behind, then
            // this screen on top.
            if (dialogPending) {
                drawOverlay();
            }
            // An underlayScreen of -1 means the plain background sprite, shifted 27 px left at
            // width 800. Any other negative value draws nothing behind.
            if (dialogType == -1) {
                if (sprites[1] == null) {
                    openPack("/7");
                    sprites[1] = loadCell(1, 1);
                    GLLib.closePack(true);
                }
                sprites[1].drawFrame(graphics, 0, GLLib.screenWidth == 800 ? -27.0F : 0.0F, 0.0F, 0);
                // Sprite 51 is drawn only when coming from state 4 with an item selected other
                // than 16.
                if (lastLevel == 4 && currentScreen != -1 && currentScreen != 16) {
                    sprites[51].drawFrame(graphics, 0, overlayX, 0.0F, 0);
                }
            } else if (dialogType >= 0) {
                drawLayer(dialogType, true);
            }
            drawLayer(26, false);
        }
        if (message == 3) {
            buttonStates[26] = 2;
            setSlotState(26, false, false);
            setSpriteVisible(26, false);
        }
        if (message == 4) {
            screenActive = false;
        }
        if (message == 5) {
            screenActive = true;
        }
    }

    /**
     * Draws the current message box with its wrapped text and indicator.
     */
    private static void drawMessage() {
        Graphics g = GLLib.graphics;
        SpriteSheet font = fontLarge;
        String text = textLines[sequenceIndex];
        // A null message draws nothing, not even the box.
        if (text != null) {
            int type = textLineTypes[sequenceIndex];
            // Types 0, 1 and 4 put the box at the top; 2, 3, 5 and higher put it at the bottom.
            if (type > 1 && type != 4) {
                sprites[18].drawFrame(graphics, 0, 130.0F, 370.0F, 0);
            } else {
                sprites[18].drawFrame(graphics, 0, 160.0F, 5.0F, 0);
            }
            // The wrap width is 400 below type 4 and 460 from type 4 up; fullWidthText forces 500.
            int wrapWidth = type >= 4 ? 460 : 400;
            short[] lineInfo = font.wrapText(text, fullWidthText ? 500 : wrapWidth);
            // lineInfo[0] holds the number of wrapped lines.
            short lineCount = lineInfo[0];
            short lineEnd;
            // Line info holds four values per line in this mode, two otherwise
            if (SpriteConfig.wideLineInfo) {
                if (lineCount > counters[0] + 3) {
                    // Shift binds looser than the additions, so this reads ((visibleLines[0] + 2)
                    // << 2) + 1, the end of the third visible line with four shorts per line after
                    // the count. With visibleLines[0] = 0 it reads index 9.
                    lineEnd = lineInfo[(counters[0] + 3 - 1 << 2) + 1];
                    int[] lines = counters;
                } else {
                    // Three or fewer lines remain, so the end of the last line is used; (lineCount
                    // - 1) << 2 is evaluated before the + 1.
                    lineEnd = lineInfo[(lineCount - 1 << 2) + 1];
                }
            } else if (lineCount > counters[0] + 3) {
                // Same lookup with two shorts per line: ((visibleLines[0] + 2) << 1) + 1, so index
                // 5 when visibleLines[0] is 0.
                lineEnd = lineInfo[(counters[0] + 3 - 1 << 1) + 1];
                int[] lines = counters;
            } else {
                lineEnd = lineInfo[(lineCount - 1 << 1) + 1];
            }
            // textLimits[0] is updated only in states 16 and 17; other states keep the last value.
            if (currentState == 17 || currentState == 16) {
                itemCosts[0] = lineEnd;
            }
            int frame = messageFrames[sequenceIndex];
            int indicatorY;
            int indicatorX;
            int iconY;
            int iconX;
            int textY;
            int textX;
            // Types 0 and 2 put the icon left of the text, while 1 and 3 put it right. Types 4 and
            // 5 have no icon, and their text x depends on layoutMode 17. Unknown types draw at the
            // origin.
            switch (type) {
                case 0:
                    textY = 20;
                    indicatorY = 80;
                    indicatorX = 650;
                    iconY = 5;
                    iconX = 100;
                    textX = 220;
                    break;
                case 1:
                    textY = 20;
                    indicatorY = 80;
                    indicatorX = 130;
                    iconY = 5;
                    iconX = 630;
                    textX = 150;
                    break;
                case 2:
                    textY = 400;
                    indicatorY = 460;
                    indicatorX = 650;
                    iconY = 374;
                    iconX = 100;
                    textX = 220;
                    break;
                case 3:
                    textY = 400;
                    indicatorY = 460;
                    indicatorX = 130;
                    iconY = 374;
                    iconX = 630;
                    textX = 150;
                    break;
                case 4:
                    textX = language == 17 ? 640 : 420;
                    indicatorY = 80;
                    indicatorX = 690;
                    iconY = 0;
                    iconX = 0;
                    textY = 57;
                    break;
                case 5:
                    textX = language == 17 ? 610 : 390;
                    indicatorY = 460;
                    indicatorX = 650;
                    iconY = 0;
                    iconX = 0;
                    textY = 420;
                    break;
                default:
                    indicatorY = 0;
                    indicatorX = 0;
                    iconY = 0;
                    iconX = 0;
                    textY = 0;
                    textX = 0;
                    break;
            }
            // fullWidthText overrides the text x from the table above.
            if (fullWidthText) {
                if (language == 17) {
                    textX = 670;
                } else {
                    textX = 420;
                }
            }
            int mode = language;
            if (type >= 4 && type != 6) {
                // For types 4 and 5, once scrolled the text is raised by one and a half times the
                // line height plus the measured lines. It is raised 10 more when there are over
                // five lines.
                if (counters[0] != 0) {
                    if (lineCount > 5) {
                        textY -= (font.getLineHeight() + SpriteSheet.measureLines(lineInfo, counters[0])) * 3 / 2 + 10;
                    } else {
                        textY -= (font.getLineHeight() + SpriteSheet.measureLines(lineInfo, counters[0])) * 3 / 2;
                    }
                }
                if (language == 17) {
                    font.drawWrappedText(g, text, lineInfo, textX, textY, counters[0], 10, itemCosts[0]);
                } else {
                    font.drawWrappedText(g, text, lineInfo, textX, textY, counters[0], 3, itemCosts[0]);
                }
            } else if (language == 17) {
                font.drawWrappedText(g, text, lineInfo, textX, textY, counters[0], 24, itemCosts[0]);
            } else {
                font.drawWrappedText(g, text, lineInfo, textX, textY, counters[0], 20, itemCosts[0]);
            }
            // The icon frame is drawn only for types below 4, since 4 and 5 have no icon position.
            if (type < 4) {
                sprites[18].drawFrame(graphics, frame, (float) iconX, (float) iconY, 0);
            }
            if (!fullWidthText) {
                // The indicator frame follows frameCounter modulo its frame count, and the
                // indicator is hidden in full-width mode.
                sprites[18].drawAnimFrame(GLLib.graphics, 0, frameCounter % sprites[18].getFrameCount(0), indicatorX, indicatorY, 0);
            }
        }
    }

    /**
     * Screen 27; event 0 sets it up, 1 handles input, 2 draws, 3 tears it down, 4 pauses, 5 resumes.
     */
    private static void handleConfirmScreen(int message) {
        if (message == 0) {
            setSlotState(27, true, true);
            resetTouchState();
            if (sprites[0] == null) {
                openPack("/7");
                sprites[0] = loadCell(0, 3);
                GLLib.closePack(true);
            }
            buttonStates[27] = 0;
            resetPage(27);
            setSpriteVisible(27, true);
            setLabel(29, 4, dialogParam == -1 ? null : getString(dialogParam));
            buttonStates[27] = 1;
        }
        if (message == 1) {
            if (GLLib.getLastKey() == 19) {
                setLevel(lastLevel);
                playEffect(40);
            }
            if (touchResult != -1) {
                switch (touchResult) {
                    case 2:
                        playEffect(40);
                        // The effect of confirming depends on the state that opened the screen.
                        // From state 9 only a sound plays. From state 14, prompt 343 resets and
                        // prompt 344 restores. No state change happens here.
                        switch (lastLevel) {
                            case 9:
                                playEffect(40);
                                break;
                            case 14:
                                playEffect(41);
                                switch (dialogParam) {
                                    case 343:
                                        resetState();
                                        break;
                                    case 344:
                                        loadLevelObjects();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        playEffect(40);
                        // Action 5 and key 19 both return to previousState.
                        setLevel(lastLevel);
                        break;
                    default:
                        break;
                }
                touchResult = -1;
            }
        }
        if (message == 2) {
            if (dialogPending) {
                drawOverlay();
            }
            // underlayScreen is drawn as given, with no -1 case as on screen 26.
            drawLayer(dialogType, true);
            drawLayer(27, false);
        }
        if (message == 3) {
            buttonStates[27] = 2;
            setSlotState(27, false, false);
            setSpriteVisible(27, false);
        }
        if (message == 4) {
            screenActive = false;
        }
        if (message == 5) {
            screenActive = true;
        }
    }

    private static long splashStartTime;
    private static byte[] corePayload;
    static int tickCounter;
    static int stepCounter;
    static int stickTouchY;
    static int pageCounter;
    private static int barHeight;
    private static int barTimer;
    private static int loadProgress;
    private static long loadStartTime;
    private static int loadDuration;
    private static String currentText;
    private static int sequenceIndex;
    private static int lastWorldLevel;
    public static String appTag;
    private static SoundManager[] particles;
    private static int particleDrift;
    static int baseX;
    public static int fadeInTimer;
    public static int cursor;
    static int pointerCount;
    // Lines of one dialogue (loadTextRange).
    private static String[] textLines = new String[64];
    private static int[] textLineTypes = new int[64];
    public static int[] itemCosts = new int[2];
    private static int dialogType;
    private static int dialogParam;
    private static boolean dialogPending;
    private static int textY;
    public static int menuCounter;
    private static int sliderX;
    static int button16Timer;
    private static boolean panelVisible;
    static int menuMode;
    private static boolean specialActive;
    private static int specialOffset;
    public static int maxCooldown;
    public static int cooldownLeft;
    public static int comboAnimStep;
    public static int comboCounter;
    private static int comboScale;
    private static int comboEchoScale;
    private static int shakeDir;
    public static int challengeWave;
    private static int panelY;
    private static SpriteSheet fontSmall;
    public static boolean[] debugFlags = new boolean[6];
    private static boolean particleSpawning;
    private static int particleCount;
    private static int[] particleX = new int[9];
    private static int[] particleY = new int[9];
    private static int[] particleSpeed = new int[9];
    private static byte[] particleType = new byte[9];
    private static boolean particlesReady;

    // Scrolls the current text by three lines once the shown page is complete,
    // or moves on to the next text after its last page.
    private static void advanceSequence() {
        // Entries whose textLineTypes is 4 or more wrap at 460 instead of 400; lines[0] is the line
        // count.
        short[] lines = fontLarge.wrapText(textLines[sequenceIndex], textLineTypes[sequenceIndex] >= 4 ? 460 : 400);
        int lineCount = lines[0];
        int pageHeight;
        if (SpriteConfig.wideLineInfo) {
            if (lineCount > counters[0] + 3) {
                // Each line owns four entries and line k's offset sits at lines[(k-1)*4+1], since
                // the shift binds looser than the minus. The page height is line counters[0]+3's
                // offset minus line counters[0]'s; with counters[0]=3 that is lines[21] -
                // lines[9].
                pageHeight = lines[(counters[0] + 3 - 1 << 2) + 1] - (counters[0] < 3 ? (short) 0 : lines[(counters[0] - 1 << 2) + 1]);
            } else if (lineCount <= 3) {
                pageHeight = lines[(lineCount - 1 << 2) + 1];
            } else {
                pageHeight = lines[(lineCount - 1 << 2) + 1] - (lineCount % 3 == 0 ? lines[(lineCount - 3 - 1 << 2) + 1] : lines[(lineCount / 3 * 3 - 1 << 2) + 1]);
            }
        } else if (lineCount > counters[0] + 3) {
            // Same layout with two entries per line: counters[0]=3 gives lines[11] - lines[5].
            pageHeight = lines[(counters[0] + 3 - 1 << 1) + 1] - (counters[0] < 3 ? (short) 0 : lines[(counters[0] - 1 << 1) + 1]);
        } else {
            pageHeight = lines[(lineCount - 1 << 1) + 1] - (lineCount <= 3 ? (short) 0 : lines[(lineCount - 3 - 1 << 1) + 1]);
        }
        // The first call on a page sets itemCosts[0] to the page height. Only a later call that
        // finds it already there turns three lines on or, on the last page, starts the next text
        // with both counters reset.
        if (counters[0] < lineCount - 3) {
            if (itemCosts[0] >= pageHeight) {
                counters[0] = counters[0] + 3;
                itemCosts[0] = 0;
            } else {
                itemCosts[0] = pageHeight;
            }
        } else if (itemCosts[0] >= pageHeight) {
            sequenceIndex++;
            counters[0] = 0;
            itemCosts[0] = 0;
        } else {
            itemCosts[0] = pageHeight;
        }
    }

    private static void startDialog(int textId) {
        dialogType = 7;
        dialogParam = textId;
        dialogPending = true;
        setLevel(29);
    }

    // Draws the overlays and the HUD on top of the current frame.
    private static void renderHud() {
        // Timing is taken only when debugFlags[3] is set; updateDuration covers the work up to the
        // overlay.
        long startMs = debugFlags[3] ? System.currentTimeMillis() : 0L;
        setClip(0, 0, canvasWidth, canvasHeight);
        GameWorld.drawWorld();
        weather: {
            if ((stage == 6 || stage == 7) && !GameWorld.player.hasFlag(2048) && currentState != 20) {
                if (particlesActive) {
                    particleSpawning = true;
                } else {
                    particleSpawning = false;
                    if (particleCount <= 0) {
                        break weather;
                    }
                }
                int numParticles;
                if (stage == 0) {
                    numParticles = 9;
                } else {
                    numParticles = 3;
                }
                int leftX = SoundManager.getLayerX(1);
                int topY = SoundManager.getLayerY(1);
                // Positions and sprites are set up once; later frames only move the existing
                // particles.
                if (!particlesReady) {
                    if (particles == null) {
                        particles = new SoundManager[numParticles];
                    }
                    for (int i = 0; i < numParticles; i++) {
                        // nextInt() % 100 lies in -99..99, so the first positions may start up to
                        // a width left of leftX; the wrap below brings them back.
                        particleX[i] = random.nextInt() % 100 * ViewInfo.width / 100 + leftX;
                        if (stage == 0) {
                            particleY[i] = random.nextInt() % 100 * ViewInfo.height / 100 + topY;
                        } else {
                            particleY[i] = random.nextInt() % 100 * (ViewInfo.height >> 2) / 100 + topY + ViewInfo.height - (ViewInfo.height >> 2);
                        }
                        random.nextInt();
                        particleSpeed[i] = -1;
                        particleType[i] = (byte) (random.nextInt() % 2);
                        sprites[47].setPalette(1);
                        particles[i] = new SoundManager(sprites[47], particleX[i], particleY[i]);
                        particles[i].setAnimation(randomRange(1, 3), -1);
                    }
                    particlesReady = true;
                }
                if (particleSpawning) {
                    // While spawning, one more particle is shown per frame up to numParticles.
                    // Afterwards one is removed per frame, and the block is skipped once none
                    // remain.
                    if (++particleCount >= numParticles) {
                        particleCount = numParticles;
                    }
                } else if (--particleCount <= 0) {
                    particleCount = 0;
                }
                particleDrift = randomRange(-1, 1);
                for (int i = 0; i < particleCount; i++) {
                    // On level 11 particles still wrap and animate but do not move sideways.
                    if (currentState != 11) {
                        particleX[i] += particleSpeed[i] + particleDrift;
                    }
                    // Adding the width before the remainder keeps it non-negative while a particle
                    // is less than one width left of leftX. With width 800 and leftX 0, x = -5
                    // wraps to 795.
                    particleX[i] = (particleX[i] + ViewInfo.width - leftX) % ViewInfo.width + leftX;
                    particleY[i] = (particleY[i] + ViewInfo.height - topY) % ViewInfo.height + topY;
                    particles[i].setPosition(particleX[i] - leftX, particleY[i] - topY);
                    particles[i].draw();
                    particles[i].update(frameTime);
                }
            }
        }
        if (GameWorld.player.hasFlag(16777216)) {
            if (currentState != 11) {
                // The text scrolls up 2 px per frame and is rewrapped every frame because
                // currentText is reassigned from appTag.
                scrollTextY -= 2;
            }
            currentText = appTag;
            currentTextChars = fontLarge.wrapText(currentText, 600);
            fontLarge.drawTextWrap(graphics, currentText, currentTextChars, canvasWidth >> 1, scrollTextY, 999, 17);
        }
        if (flashTopTimer > 0) {
            setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            setColor(-1);
            fillRect(0.0F, 0.0F, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            flashTopTimer--;
        }
        // The black flash is drawn after the white one, so black covers when both timers run.
        if (flashBottomTimer > 0) {
            setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            setColor(0);
            fillRect(0.0F, 0.0F, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            flashBottomTimer--;
        }
        boolean scriptIdle = !isAnyScriptRunning();
        // Letterbox bars move toward their target height, at once while no script runs.
        if (barTarget > 0 || barHeight > 0) {
            // The bars jump to their target while no script runs. Otherwise they move 20 px per
            // frame and snap when within 20, so 0 to 100 takes five frames.
            if (barTarget != barHeight) {
                if (scriptIdle) {
                    barHeight = barTarget;
                } else {
                    int i = barTarget - barHeight;
                    if (i > -20 && i < 20) {
                        barHeight = barTarget;
                    } else {
                        barHeight += i > 0 ? 20 : -20;
                    }
                }
            }
            setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            if (barHeight > 0) {
                setColor(0);
                fillRect(0.0F, 0.0F, ScreenConstants.screenWidth, barHeight);
                fillRect(0.0F, ScreenConstants.screenHeight - barHeight, ScreenConstants.screenWidth, barHeight);
            }
            // barTimer counts frames; at zero the target drops to 0, so the bars slide back out
            // on later frames.
            if (barTimer > 0 && --barTimer == 0) {
                barTarget = 0;
            }
        }
        if (cursor >= 0) {
            if (fadeInTimer > 0) {
                fadeInTimer--;
                // Shift binds looser than the minus, so this is (255 - 255*t/15) << 24. With t =
                // 14 the alpha is 17, and at 0 it is fully opaque.
                setColor(255 - (255 * fadeInTimer / 15) << 24 & -16777216);
                fillRect(0.0F, 0.0F, canvasWidth, canvasHeight);
            } else {
                // After the fade, solid black is drawn for cursor+1 more frames until cursor
                // reaches -1.
                cursor--;
                setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                setColor(-16777216);
                fillRect(0.0F, 0.0F, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            }
        }
        if (debugFlags[3]) {
            drawTime = System.currentTimeMillis() - startMs;
        }
        if (debugOverlay) {
            long overlayStart = debugFlags[3] ? System.currentTimeMillis() : 0L;
            if (debugFlags[3]) {
                fontLarge.drawString(graphics, "[1] " + touchXs[0] + " , " + touchYs[0] + ",  " + pointerState[0], 200, 30, 20);
                fontLarge.drawString(graphics, "[2] " + touchXs[1] + " , " + touchYs[1] + ", " + pointerState[1], 200, 50, 20);
                fontLarge.drawString(graphics, "cur: " + activePointer + "<<" + pointerDebugValue(), 200, 70, 20);
                fontLarge.drawString(graphics, "[c] " + stickTouchX + " , " + stickTouchY, 200, 90, 20);
                fontLarge.drawString(graphics, "[p] " + touchX + " , " + touchY + " ,  " + touchPressed + ",  " + touchReleased, 200, 110, 20);
                fontLarge.drawString(graphics, "drag: " + stickSlot + "   ,   " + pointerCount + ",", 200, 130, 20);
            }
            if (isSpecialLevel()) {
                setColor(Integer.MIN_VALUE);
                fillRect(80.0F, 55.0F, 150.0F, 30.0F);
                fontLarge.drawString(graphics, getString(stage == 8 ? 0x2807 : (stage == 9 ? 0x2C07 : 0x3007)) + ": " + (challengeWave + 1), 165, 70 + (language == 8 ? -23 : 0), 3);
            }
            positionButtons();
            if (isItemUnlocked(8) && !GameWorld.player.hasFlag(2048) && GameWorld.player.state != 103 && GameWorld.player.state != 22) {
                renderSlot(1, 6);
            }
            if (isItemUnlocked(0x40) && !GameWorld.player.hasFlag(2048) && GameWorld.player.state != 103 && GameWorld.player.state != 22) {
                renderSlot(2, 7);
            }
            if (isItemUnlocked(0x80)) {
                renderSlot(23, 8);
            }
            if (specialActive) {
                // The shift binds looser than the plus, giving (45 + specialOffset) * 2;
                // specialOffset 5 gives 100.
                GameWorld.drawRing(buttons[24].positionX + 1, buttons[24].positionY + 1, 45 + specialOffset << 1, 1601472680, 1601472680);
                sprites[4].setPalette(specialOffset == 0 && (frameCounter % 3 == 0) ? 3 : 2);
                renderSlot(24, 9);
                // The palette is put back so other draws from sprites[4] keep palette 0.
                sprites[4].setPalette(0);
                // specialActive is cleared after one draw, so it has to be set again every frame
                // the slot should show.
                specialActive = false;
            }
            if (isItemUnlocked(0x20) && (currentState != 17 || !GameWorld.player.hasFlag(64))) {
                buttons[3].draw();
                fontSmall.drawString(graphics, formatNumber(coins), 228, 17, 8);
            }
            graphics.setColor(0);
            // With no health the gauge value is forced to 0, which the clamp below turns into 1.
            if (GameWorld.player.getHealth() <= 0) {
                GameWorld.player.stats[1] = 0;
            }
            // Values 1 to 9 are raised to 10, zero or less becomes 1, and larger values are capped
            // at getMaxHealth(). Values 1 to 9 are never capped.
            if ((lastWorldLevel = GameWorld.player.stats[1]) > 0 && lastWorldLevel < 10) {
                lastWorldLevel = 10;
            } else if (lastWorldLevel <= 0) {
                lastWorldLevel = 1;
            } else if (lastWorldLevel >= GameWorld.player.getMaxHealth()) {
                lastWorldLevel = GameWorld.player.getMaxHealth();
            }
            if (isItemUnlocked(1)) {
                buttons[6].draw();
                if (lastWorldLevel <= GameWorld.levelData[0] / 4) {
                    setMenuAnimation(4, false, true);
                } else {
                    setMenuAnimation(4, false, false);
                }
                buttons[4].draw();
                // The sweep is the missing share of a 274-degree gauge, and every arc ends at 406.
                // With levelData[0] = 200 and 100 left the sweep is 137 from 269. Both arcs divide
                // by levelData[0].
                if (lastWorldLevel <= GameWorld.levelData[0] && (GameWorld.levelData[0] - lastWorldLevel) * 274 / GameWorld.levelData[0] > 0) {
                    fillArc(9.0F, 0.0F, 102.0F, 102.0F, 406 - (GameWorld.levelData[0] - lastWorldLevel) * 274 / GameWorld.levelData[0], (GameWorld.levelData[0] - lastWorldLevel) * 274 / GameWorld.levelData[0]);
                }
                if (GameWorld.shieldLevel > 0 && lastWorldLevel > GameWorld.levelData[0]) {
                    buttons[5].draw();
                    if (lastWorldLevel <= (GameWorld.levelData[0] << 1)) {
                        setColor(16365826);
                        if (((GameWorld.levelData[0] << 1) - lastWorldLevel) * 274 / GameWorld.levelData[0] > 0) {
                            // The second ring shows the part above levelData[0] up to twice that.
                            // With 200 and 300 the sweep is again 137.
                            fillArc(11.0F, 1.0F, 97.0F, 99.0F, 406 - ((GameWorld.levelData[0] << 1) - lastWorldLevel) * 274 / GameWorld.levelData[0], ((GameWorld.levelData[0] << 1) - lastWorldLevel) * 274 / GameWorld.levelData[0]);
                        }
                        setColor(0);
                        // The inner arc covers the same 274 degrees and hollows the filled arc
                        // into a ring.
                        fillArc(18.0F, 8.0F, 83.0F, 83.0F, 132, 274);
                    }
                }
                buttons[7].draw();
                buttons[0].draw();
            }
            if ((menuMode == 0 && GameWorld.player.children[GameWorld.childSlotA] != null && GameWorld.player.children[GameWorld.childSlotA].state == 0
                    && GameWorld.player.state != 8 && !GameWorld.player.hasFlag(2) || menuMode == 2 || menuMode == 1 || menuMode == 3
                    || menuMode == 4 || menuMode == 5 && GameWorld.player.children[GameWorld.childSlotA] != null && GameWorld.player.children[GameWorld.childSlotA].state == 0
                    && GameWorld.player.state != 14 && !GameWorld.player.hasFlag(2)) && !GameWorld.player.hasFlag(2048)) {
                // temp may be null in modes 1 to 4; it is read only in modes 0 and 5, whose
                // conditions check it.
                GameWorld temp = GameWorld.player.children[GameWorld.childSlotA];
                if (menuMode == 0) {
                    if (GameWorld.player.posX < temp.posX) {
                        // The panel sits right of the child when the player is to its left,
                        // otherwise left of it. World offsets are scaled by scalePercent: 300 + 17
                        // at 150 gives 475.
                        buttons[21].setPosition(((temp.posX - GameWorld.cameraX + 17) * GameWorld.scalePercent) / 100, ((temp.posY - GameWorld.cameraY - 140) * GameWorld.scalePercent) / 100);
                    } else {
                        buttons[21].setPosition(((temp.posX - GameWorld.cameraX - 68) * GameWorld.scalePercent) / 100, ((temp.posY - GameWorld.cameraY - 140) * GameWorld.scalePercent) / 100);
                    }
                    panelVisible = true;
                } else if (menuMode == 1) {
                    panelVisible = true;
                    buttons[21].setPosition(sliderX, 335);
                } else if (menuMode == 5) {
                    buttons[21].setPosition((temp.posX - GameWorld.cameraX + 20), (temp.posY - GameWorld.cameraY - 280));
                    panelVisible = true;
                }
                if (panelVisible) {
                    renderSlot(21, 10);
                }
            }
            drawPanels();
            // && binds tighter than ||, so button16Timer >= 0 alone shows buttons 16 and 17.
            if (isItemUnlocked(4) && GameWorld.player.state != 103 && currentState != 31 && !GameWorld.player.hasFlag(2048)
                    && GameWorld.aimIndex != -1 && (currentState == 16 || currentState == 31) || button16Timer >= 0) {
                buttons[16].draw();
                buttons[17].draw();
            }
            if (button18Timer >= 0 && currentState == 16 && !GameWorld.player.hasFlag(2048)) {
                buttons[18].draw();
            }
            if (button19Timer >= 0 && currentState == 16 && !GameWorld.player.hasFlag(2048)) {
                buttons[19].draw();
            }
            if (button20Timer >= 0 && currentState == 16 && !GameWorld.player.hasFlag(2048)) {
                buttons[20].draw();
            }
            // Combo counter: a label followed by up to three digits, centred on the panel.
            if ((currentState != 17 || !GameWorld.player.hasFlag(64)) && currentState != 40 && panelY < 800) {
                if (comboAnimStep <= 6) {
                    sprites[48].drawAnimFrame(graphics, 13, comboAnimStep / 3, panelY + 120 + shakeDir, 110, 0);
                }
                if (comboCounter > 30) {
                    sprites[48].setPalette(3);
                } else if (comboCounter > 10) {
                    sprites[48].setPalette(2);
                } else {
                    sprites[48].setPalette(1);
                }
                sprites[48].drawAnimFrame(graphics, 12, 0, panelY + 125 + shakeDir, 90, 0);
                // From comboAnimStep 45 on, the digits show two of every four frames, except on
                // level 11.
                if (comboAnimStep < 45 || frameCounter % 4 < 2 || currentState == 11) {
                    int units = comboCounter % 10;
                    int tens = (comboCounter % 100) / 10;
                    // Frames 0 to 9 are digits chosen by value; hundreds is the whole quotient by 100.
                    int hundreds = comboCounter / 100;
                    int k = 0;
                    int h = 0;
                    int j = 0;
                    // The effect is enabled only when comboScale is positive and not 100, and
                    // disabled after the digits.
                    if (comboScale > 0 && comboScale != 100) {
                        beginEffect(18, true);
                        setEffectParam(18, 1, comboScale);
                    }
                    // Widths come from each frame's current animation step, so the centring
                    // follows the animation. The label width includes a 20 px gap.
                    int cm = frameCounter % sprites[48].getFrameCount(11);
                    int m = sprites[48].getFrameWidth(sprites[48].getFrameId(11, cm)) + 20;
                    if (hundreds > 0) {
                        h = frameCounter % sprites[48].getFrameCount(hundreds);
                        j = sprites[48].getFrameWidth(sprites[48].getFrameId(hundreds, h));
                        k = hundreds;
                    }
                    int n;
                    int o;
                    int tensDigit;
                    // Leading zeros are dropped; the units digit is always drawn, so 7 shows only
                    // the label and 7.
                    if (hundreds <= 0 && tens <= 0) {
                        n = 0;
                        o = 0;
                        tensDigit = 0;
                    } else {
                        o = frameCounter % sprites[48].getFrameCount(tens);
                        n = sprites[48].getFrameWidth(sprites[48].getFrameId(tens, o));
                        tensDigit = tens;
                    }
                    int cd = frameCounter % sprites[48].getFrameCount(units);
                    int cdWidth = sprites[48].getFrameWidth(sprites[48].getFrameId(units, cd));
                    // The group is centred on panelY + 135. For 105 the width is label + 1 + 0 +
                    // 5, and the zero tens digit is kept because the hundreds digit is nonzero.
                    int groupX = panelY + 135 - (cdWidth + m + n + j >> 1) + shakeDir;
                    sprites[48].drawAnimFrame(graphics, 11, cm, groupX, 135, 0);
                    int digitX = groupX + m;
                    if (hundreds > 0) {
                        sprites[48].drawAnimFrame(graphics, k, h, digitX, 135, 0);
                        digitX += j;
                    }
                    if (hundreds > 0 || tens > 0) {
                        sprites[48].drawAnimFrame(graphics, tensDigit, o, digitX, 135, 0);
                        digitX += n;
                    }
                    sprites[48].drawAnimFrame(graphics, units, cd, digitX, 135, 0);
                    endEffect(18, true);
                    // Above 100 the same digits are drawn again with effect 18 scaled by
                    // comboEchoScale.
                    if (comboEchoScale > 100) {
                        beginEffect(18, true);
                        setEffectParam(18, 1, comboEchoScale);
                        setEffectParam(18, 2, comboEchoScale);
                        cm = frameCounter % sprites[48].getFrameCount(11);
                        m = sprites[48].getFrameWidth(sprites[48].getFrameId(11, cm)) + 20;
                        if (hundreds > 0) {
                            h = frameCounter % sprites[48].getFrameCount(hundreds);
                            j = sprites[48].getFrameWidth(sprites[48].getFrameId(hundreds, h));
                            k = hundreds;
                        }
                        if (hundreds > 0 || tens > 0) {
                            o = frameCounter % sprites[48].getFrameCount(tens);
                            n = sprites[48].getFrameWidth(sprites[48].getFrameId(tens, o));
                            tensDigit = tens;
                        }
                        cd = frameCounter % sprites[48].getFrameCount(units);
                        cdWidth = sprites[48].getFrameWidth(sprites[48].getFrameId(units, cd));
                        groupX = panelY + 135 - (cdWidth + m + n + j >> 1) + shakeDir;
                        sprites[48].drawAnimFrame(graphics, 11, cm, groupX, 135, 0);
                        digitX = groupX + m;
                        if (hundreds > 0) {
                            sprites[48].drawAnimFrame(graphics, k, h, digitX, 135, 0);
                            digitX += j;
                        }
                        if (hundreds > 0 || tens > 0) {
                            sprites[48].drawAnimFrame(graphics, tensDigit, o, digitX, 135, 0);
                            digitX += n;
                        }
                        sprites[48].drawAnimFrame(graphics, units, cd, digitX, 135, 0);
                        endEffect(18, true);
                    }
                    sprites[48].setPalette(0);
                }
            }
            if (cooldownLeft > 0 && !GameWorld.player.hasFlag(2048)) {
                sprites[4].drawAnimFrame(graphics, 67, 0, 315, 20, 0);
                // The clip reveals the filled frame in proportion to the elapsed cooldown: max 300
                // with 100 left gives 150 of 225 px. maxCooldown must be nonzero.
                setClip(329, 29, (maxCooldown - cooldownLeft) * 225 / maxCooldown, 13);
                sprites[4].drawAnimFrame(graphics, 68, 0, 315, 20, 0);
                setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            }
            if (debugFlags[3]) {
                startTime = System.currentTimeMillis() - overlayStart;
            }
        }
        if ((currentState == 16 || currentState == 17 || currentState == 31)) {
            buttons[22].setPosition(canvasWidth - 39, 38);
            renderSlot(22, 0);
        }
        if (isAnyScriptRunning() && inputHeld) {
            sprites[18].drawAnimFrame(graphics, 1, frameCounter % sprites[18].getFrameCount(1), 100, backButtonY, 0);
        }
        if (GameWorld.player.hasFlag(0x10000)) {
            setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            setColor(0xFFFFFF);
            fillRect(0.0F, 0.0F, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            // The flag is cleared after drawing, so the white fill lasts exactly one frame.
            GameWorld.player.clearFlag(0x10000);
        }
    }

    // The notice (state 30): message 0 sets the screen up, 1 handles input, 2 draws, 3 releases it and 4 leaves it.
    private static void handleNoticeState(int message) {
        if (message == 0) {
            setSlotState(28, true, true);
            resetTouchState();
            if (sprites[0] == null) {
                // The pack is opened only to load a missing sheet and is closed right after.
                openPack("/7");
                sprites[0] = loadCell(0, 3);
                closePack(true);
            }
            buttonStates[28] = 0;
            resetPage(28);
            setSpriteVisible(28, true);
            loadProgress = 278;
            loadStartTime = System.currentTimeMillis();
            loadDuration = 2000;
            buttonStates[28] = 1;
        }
        if (message == 1) {
            int key = getLastKey();
            // Keys 19 and 18, or isTouchHeld(), return to lastLevel.
            if (key == 19 || key == 18 || isTouchHeld()) {
                playEffect(40);
                setLevel(lastLevel);
            }
            tickTimeout(loadDuration);
        }
        if (message == 2) {
            drawOptionMenu(shopTab);
            if (noticeLayout == -1) {
                if (sprites[1] == null) {
                    openPack("/7");
                    sprites[1] = loadCell(1, 1);
                    closePack(true);
                }
                // On an 800-wide canvas the title background is drawn 27 px further left.
                sprites[1].drawFrame(graphics, 0, canvasWidth == 800 ? -27.0F : 0.0F, 0.0F, 0);
                sprites[51].drawFrame(graphics, 0, overlayX, 0.0F, 0);
            } else if (noticeLayout >= 0) {
                drawLayer(noticeLayout, true);
            }
            drawLayer(28, false);
            int[] bounds = new int[4];
            short[] layout = charTable[30][1];
            short s = layout[5];
            short n = layout[6];
            short bb = layout[7];
            SpriteSheet sprite = sprites[s];
            if (sprite != null) {
                if (bb >= 0) {
                    // A non-negative layout[7] is used with bits 0x600 cleared; a negative one
                    // selects the no-flip bounds.
                    sprite.computeBoundsAt(bounds, bb & ~0x600, n, 0);
                } else {
                    sprite.computeFrameBoundsNoFlip(bounds, n, 0, 0);
                }
            }
            // The bounds are {x0, y0, x1, y1}, and the box is 10 px smaller than them in each
            // direction.
            fillGradient(loadProgress + Offsets.loadingBoxX, textY, bounds[2] - bounds[0] - 10, bounds[3] - bounds[1] - 10, -670873748, -671014325, 32);
            // Strings 294 and 295 stay on until loadDuration has passed. Other strings blink on
            // bit 0x200 of the clock, switching every 512 ms.
            if (System.currentTimeMillis() < loadStartTime + loadDuration && (noticeText == 294 || noticeText == 295)) {
                fontSmall.drawString(graphics, getString(noticeText), canvasWidth >> 1, (bounds[3] - bounds[1] >> 2) + textY, 1);
            }
            if (System.currentTimeMillis() < loadStartTime + loadDuration && (System.currentTimeMillis() & 0x200L) != 0L && noticeText != 294 && noticeText != 295) {
                fontSmall.drawString(graphics, getString(noticeText), canvasWidth >> 1, textY + (bounds[3] - bounds[1] >> 2), 1);
            }
            tickTimeout(loadDuration);
        }
        if (message == 3) {
            buttonStates[28] = 2;
            setSlotState(28, false, false);
            setSpriteVisible(28, false);
        }
        if (message == 4) {
            playMusic(0, true);
            screenHidden = false;
        }
    }

    private static byte rawBytes[];

    private static byte packBytes[];

    private static short shortValues[];

    static int listOffset;

    private static int musicTrackX;

    private static int musicTrackY;

    private static int effectsTrackX;

    private static int effectsTrackY;

    /**
     * Handed to stage 4 through loadSteps from states 34 and 39.
     */
    private static int menuSteps[] = {
        22, 21, 20, 6, 57, 0
    };

  /**
   * The four unload steps 24, 22, 21, 20 followed by exactly the levelSteps sequence, so the two
   * lists must change together.
   */
    private static int nextLevelSteps[] = {
        24, 22, 21, 20, 49, 55, 43, 44, 0, 2, 
        46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 
        0, 47, 48, 58
    };

    private static boolean forcePowerOfTwo;

    private static int levelIds[] = { 0, 1, 2, 3, 4, 5, 10, 11, 16, 15 };

    private static int pendingMusic;

    private static boolean pendingMusicLoop;

    private static int lastMenuItem;

    private static int counts[] = new int[4];

    private static int eventArgs[] = new int[4];

    private static int eventCount;
    static int menuSelection;

    private static int savedMusicSlider;

    private static int savedEffectsSlider;

    public static int displayMode;

    public static boolean featureEnabled;

    static int levelValues[];
    private static long lastFrameTime;

    private static int colorTable[] = { 78, 79, 80 };
    private static int[] valueTable = { 81, 82, 83 };

    private static boolean sliderDragging;

    public static int levelProgress;

    static boolean recentRelease;

    static int releaseFrame;

    public static int healthDrain;

    // Two power gauges: gauge i owns buttons 8 + 4i to 11 + 4i, and buttons 16 on are taken.
    private static int levelCount = 2;

    public static boolean wallRaised;

    public static int scoreTotal;

    public static int lastWave;

    private static int pulseDir;

    private static int shakeAmount;

    private static int panelX;

	private static void updateFrame()
	{
		// The weapon stat is kept encoded, so it is compared in decoded form and rewritten only
		// when it differs from World.currentWeapon.
		int weaponIndex = GameWorld.getStatIndex(GameWorld.player.weaponId) + 0;
		if(GameWorld.decodeValue(GameWorld.player.stats[weaponIndex]) != GameWorld.currentWeapon)
			GameWorld.player.stats[weaponIndex] = GameWorld.scrambleInt(GameWorld.currentWeapon);
		
		// clear shared events
		eventCount = 0;
		
		// Only indexes 0 to 2 are cleared, so counts and eventArgs need at least three entries.
		for( int y = 0; y < 3; ++y )
		{
			counts[ y ] = 0;
			eventArgs[ y ] = 0;
		}
		
		long frameStart = 0;
		
		// frame timing is only measured when this debug flag is set
		if( debugFlags[3] )
			frameStart = System.currentTimeMillis();
		
		updateZoneButton();
		
		GameWorld.selectedSlot++;

        // With skipScene, no script runs here. inputLocked is set instead, so the loop further down
        // drains every script in the same frame.
        if (!skipScene) {

            if (isAnyScriptRunning()) {

                runScripts();

            } else if (hasWorld == false) {
                // hasWorld is set before advanceQueue, so this start-up runs only once. pendingStage
                // is a one-shot stage request and is cleared to -1 after use.
                if (activeScriptId > 0) {
                    hasWorld = true;
                    advanceQueue(activeScriptId);

                    if (pendingStage >= 0) {
                        startStage(pendingStage, false, false, true);
                        pendingStage = -1;
                    }
                }
            }
        } else {
            inputLocked = true;
        }

        // The HUD animations, timers and combo below only update while hasWorld is false.
        if (!hasWorld) {
            GameWorld.updateWorld();

            if (debugOverlay) {
                if (!GameWorld.chargeButtonDown && !isZoneReleased(6)) {
                    setMenuAnimation(1, false, false);
                } else {
                    setMenuAnimation(1, true, false);
                }

                if (!GameWorld.fireButtonDown && !isZoneReleased(7)) {
                    setMenuAnimation(2, false, false);
                } else {
                    setMenuAnimation(2, true, false);
                }

                if (!GameWorld.loaded && !isZoneReleased(9)) {
                    setMenuAnimation(24, false, false);
                } else {
                    setMenuAnimation(24, true, false);
                }

                // Each timer counts down once per frame while it is 0 or more and stops at -1, so
                // a value of n reaches -1 after n+1 frames.
                if (button18Timer >= 0) {
                    button18Timer--;
                } else {
                    button18Timer = -1;
                }

                if (button19Timer >= 0) {
                    button19Timer--;
                } else {
                    button19Timer = -1;
                }

                if (button16Timer >= 0) {
                    button16Timer--;
                } else {
                    button16Timer = -1;
                }

                if (button20Timer >= 0) {
                    button20Timer--;
                } else {
                    button20Timer = -1;
                }

                if (slideStep >= 0) {
                    slideStep--;
                } else {
                    slideStep = -1;
                }

                // The shown health in stats[1] drains toward the real health by healthDrain per
                // frame and is clamped so it never undershoots. It is skipped while the health is
                // negative. For example, 100 shown, health 70 and drain 8 give 92, 84, 76, 70.
                if (GameWorld.player.stats[1] > GameWorld.player.getHealth() && GameWorld.player.getHealth() >= 0) {
                    GameWorld.player.stats[1] -= healthDrain;

                    if (GameWorld.player.stats[1] < GameWorld.player.getHealth()) {
                        GameWorld.player.stats[1] = GameWorld.player.getHealth();
                    }

                }

                updateGauges();

                if (GameWorld.paused) {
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
                            comboEchoScale = 100;
                        } else {
                            comboEchoScale = 0;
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

                    // Scores 4 to 29 pulse comboScale. A new score sets pulseDir to 1, so from
                    // 100 it goes 100, 110, 100, and then pulseDir 0 holds it at 100. A score of
                    // exactly 30, or 3 and below, falls to the last branch and holds 100.
                    if (scoreTotal > 3 && scoreTotal < 30) {
                        if (comboScale <= 110) {
                            comboScale += pulseDir * 10;
                        }

                        if (comboScale >= 110) {
                            comboScale = 110;
                            pulseDir = -1;
                        } else if (comboScale < 100) {
                            comboScale = 100;
                            pulseDir = 0;
                        }

                        // comboEchoScale only runs when a new score of 10 or more set it to 100. It
                        // then steps 100, 115, 130, 145, and resets to 0 on the next frame.
                        if (comboEchoScale >= 100 && comboEchoScale < 140) {
                            comboEchoScale += 15;
                        } else {
                            comboEchoScale = 0;
                        }
                    } else if (scoreTotal > 30) {
                        if (comboScale <= 120) {
                            comboScale += pulseDir * 20;
                        }

                        if (comboScale >= 120) {
                            comboScale = 120;
                            pulseDir = -1;
                        } else if (comboScale < 100) {
                            comboScale = 100;
                            pulseDir = 0;
                        }

                        if (comboEchoScale >= 100 && comboEchoScale < 180) {
                            comboEchoScale += 30;
                        } else {
                            comboEchoScale = 0;
                        }
                    } else {
                        comboScale = 100;
                    }

                    // comboAnimStep restarts at 0 on every score change, so the combo, the score
                    // and player stat 11 all reset 76 frames after the last change.
                    if (comboAnimStep > 75) {
                        GameWorld.player.stats[11] = 0;
                        comboCounter = 0;
                        scoreTotal = 0;
                        lastWave = 0;
                    }
                } else {
                    comboScale = 0;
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
            // The skip is spent with the scene it skipped, and the buttons are laid out as at a scene's end.
            skipScene = false;
            resetOrigin();
            GameWorld.updateWorld();
        }

        // refresh input status
        touchPressed = false;
        touchReleased = false;
        panX = 0;
        panY = 0;

        // Order matters here. releaseFrame is a frame deadline that goes to -1 once frameCounter
        // passes it, and recentRelease is only dropped on the next frame, so it lasts one frame past
        // the deadline.
        if (releaseFrame < 0) {
            recentRelease = false;
        } else if (frameCounter - releaseFrame > 0) {
            releaseFrame = -1;
        }

        // A pending music id is handled once and always reset to -1, even when the calls throw. If the
        // current channel is still playing, it is faded to 50 and the other of the two channels (0
        // and 1) becomes active. The new channel is stopped before playMusic runs.
        if (pendingMusic > 0) {
            try {
                if (SoundManager.isPlaying(musicChannel)) {
                    SoundManager.setVolumeTarget(musicChannel, 50);
                    musicChannel = musicChannel == 0 ? 1 : 0;
                }
                stopChannel(musicChannel);
                playMusic(pendingMusic, pendingMusicLoop);
            } catch (Exception exception) {
            }
            pendingMusic = -1;
        }
        // lastFrameTime holds the milliseconds this update took. It is only measured when
        // debugFlags[3] is set.
        if (debugFlags[3]) {
            lastFrameTime = System.currentTimeMillis() - frameStart;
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

	/**
	 * Only currentState values 18, 20 and 25 have an icon; anything else returns -1.
	 */
	private static int mapStateToIcon()
	{
		switch(currentState)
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
	 * The message selects the step. 0 opens the panel (panelStates goes 0, then 1), 1 handles input, 2
	 * draws, 3 closes (panelStates 2), 4 clears screenHidden and 5 sets it.
	 */
	private static void applyPanelState(int message)
	{
		if(message == 0)
		{
			setSlotState(29, true, true);
			
			resetTouchState();
			buttonStates[29] = 0;
			resetPage(29);
			setSpriteVisible(29, true);
			buttonStates[29] = 1;
			
			if(language != 0)
			{
				setTileFlagOn(31, 11, false);
				setTileFlag18(31, 15, true);
				setTileFlagOn(31, 12, false);
				setTileFlag18(31, 16, true);
				setTileFlagOn(31, 13, false);
				setTileFlag18(31, 17, true);
			}
		}
		
		if(message == 1)
		{
			if(GLLib.getLastKey() == 19)
			{
				playEffect(40);
				setLevel(8);
			}
			
			// touchResult is consumed once and always reset to -1, and key 19 is checked before
			// it. Codes that are not listed are dropped.
			if(touchResult != -1)
			{
				switch(touchResult)
				{
					case 1:
						playEffect(40);
						setLevel(35);
						break;
					case 2:
						playEffect(40);
						setLevel(41);
						break;
					case 3:
						playEffect(40);
						setLevel(6);
						break;
					case 8:
						playEffect(40);
						setLevel(18);
						break;
					case 9:
						playEffect(40);
						setLevel(21);
						break;
					case 10:
						playEffect(40);
						setLevel(37);
						break;
					case 14:
						playEffect(40);
						setLevel(8);
						break;
					default:
						break;
				}
				
				touchResult = -1;
			}
		}
		
		if(message == 2)
		{
			drawOverlay();
			drawLayer(29, false);
		}
		
		if(message == 3)
		{
			buttonStates[29] = 2;
			setSlotState(29, false, false);
			setSpriteVisible(29, false);
		}
		
		if(message == 4)
		{
			playMusic(0, true);
			screenHidden = false;
		}
		
		if(message == 5)
			screenHidden = true;
	}
	
	/**
	 * Stage 7 and the late game never advance. They show the fallback item list instead.
	 * Otherwise, for example, stage 3 becomes 4 and is saved before setLevel(4).
	 */
	private static void advanceLevel()
	{
		if(stage != 7 && !isSpecialLevel())
		{
			int i = stage + 1;
			loadSteps = nextLevelSteps;
			currentScreen = 16;
			stage = i;
			lastMenuItem = i;
			saveProgress();
						
			setLevel(4);
		}
		else
		{
			loadSteps = menuSteps;
			currentScreen = 6;
			setLevel(4);
		}
	}
	
	private static void applyLevelPanel(int message)
	{
		if(message == 0)
		{
			setSlotState(mapFrameId(language, 6), true, true);
			resetTouchState();
			buttonStates[mapFrameId(language, 6)] = 0;
			resetPage(mapFrameId(language, 6));
			setSpriteVisible(mapFrameId(language, 6), true);
			menuIndex = remapFrame(language, 8);
			musicTrackX = getTileAttr(menuIndex, 19, 2);
			musicTrackY = getTileAttr(menuIndex, 19, 3);
			effectsTrackX = getTileAttr(menuIndex, 16, 2);
			effectsTrackY = getTileAttr(menuIndex, 16, 3);
			showVolumeSliders(musicSlider, effectsSlider);
			buttonStates[mapFrameId(language, 6)] = 1;
			
			if(language == 17)
			{
				setTileFlagOn(40, 12, false);
				setTileFlag18(40, 7, true);
				setTileFlagOn(40, 13, false);
				setTileFlag18(40, 6, true);
				setTileFlagOn(40, 14, false);
				setTileFlag18(40, 5, true);
			}
			else if(language != 0)
			{
				setTileFlagOn(8, 12, false);
				setTileFlag18(8, 7, true);
				setTileFlagOn(8, 13, false);
				setTileFlag18(8, 6, true);
				setTileFlagOn(8, 14, false);
				setTileFlag18(8, 5, true);
			}
			
			stopChannel(musicChannel);
		}
		if(message == 3)
		{
			stopChannel(musicChannel);
			buttonStates[mapFrameId(language, 6)] = 2;
			setSlotState(mapFrameId(language, 6), false, false);
			setSpriteVisible(mapFrameId(language, 6), false);
			saveProgress();
		}

		if(message == 1)
		{
			if(GLLib.getLastKey() == 19)
			{
				setLevel(11);
				playEffect(40);
			}
			
			if(touchResult != -1)
			{
				switch(touchResult)
				{
					case 2:
						playEffect(41);
						setLevel(
							fromTutorial ? 31 : (
							actionDone ? 17 : 16));
						break;
					case 3:
						playEffect(40);
						setLevel(14);
						break;
					case 4:
						playEffect(40);
						setLevel(15);
						break;
					case 15:
						playEffect(40);
						setLevel(11);
						break;
					case 21:
						if(language == 17)
						{
							// Language 17 mirrors the slider: position = base + 206 - tile x - 34.
							// Other languages use tile x - base. Volume is position * 100 / 206 in
							// integer math, so 103 gives 50.
							effectsSlider = musicTrackX + 206 - getTileAttr(menuIndex, 18, 2) - 34;
							musicSlider = musicTrackX + 206 - getTileAttr(menuIndex, 21, 2) - 34;
						}
						else
						{
							musicSlider = getTileAttr(menuIndex, 21, 2) - musicTrackX;
							effectsSlider = getTileAttr(menuIndex, 18, 2) - musicTrackX;
						}
						setVolume(0, (musicSlider * 100) / 206);
						playMusic(37, false);
						showVolumeSliders(musicSlider, effectsSlider);
						saveSoundSettings();
						break;
					case 22:
						if(channelActive[0])
							clearAllCounters();
						setChannelsOn(2, !channelActive[0]);
						setChannelsOn(0, !channelActive[0]);
						if(!channelActive[0])
							showVolumeSliders(0, 0);
						else
						{
							if(savedMusicSlider == 0 && savedEffectsSlider == 0)
							{
								setVolume(0, 100);
								setVolume(2, 100);
							}
							// With nothing saved (both 0), both volumes go to 100 and both sliders
							// start at 172, which maps to 83 by the volume formula.
							musicSlider = savedMusicSlider == 0 && savedEffectsSlider == 0 ? 172 : savedMusicSlider;
							effectsSlider = savedMusicSlider == 0 && savedEffectsSlider == 0 ? 172 : savedEffectsSlider;
							showVolumeSliders(musicSlider, effectsSlider);
						}
						playEffect(40);
						if(channelActive[0])
							playMusic(37, false);
						saveSoundSettings();
						break;
					default:
						break;
				}
				touchResult = -1;
			}
			
			// The hit band is from limit - 2 to limit + 19; a limit of 300 accepts 298 to 319.
			// This slider drives channel 0, and the one below drives channel 2.
			if(((isTouchHeld() || isDragging()) && prevCurrentY <= musicTrackY + 17 + 2 && prevCurrentY >= musicTrackY - 2))
			{
				if(!channelActive[0])
				{
					setChannelsOn(2, true);
					setChannelsOn(0, true);
					playMusic(37, false);
				}
				else
				{
					dragSlider(menuIndex, 21);
					if(language != 17)
						musicSlider = getTileAttr(menuIndex, 21, 2) - effectsTrackX;
					else musicSlider = effectsTrackX + 206 - getTileAttr(menuIndex, 21, 2) - 34;
					setVolume(0, (musicSlider * 100) / 206);
					playMusic(37, false);
				}
				dragSlider(menuIndex, 21);
				if(language != 17)
					musicSlider = getTileAttr(menuIndex, 21, 2) - effectsTrackX;
				else musicSlider = effectsTrackX + 206 - getTileAttr(menuIndex, 21, 2) - 34;
				showVolumeSliders(musicSlider, effectsSlider);
				setVolume(0, (musicSlider * 100) / 206);
			}
			
			if(((isTouchHeld() || isDragging()) && prevCurrentY <= effectsTrackY + 17 + 2 && prevCurrentY >= effectsTrackY - 2))
			{
				// Only the second slider marks dragging. On release the final positions are
				// recomputed from musicTrackX and saved once.
				sliderDragging = true;
				if(!channelActive[2])
				{
					setChannelsOn(2, true);
					setChannelsOn(0, true);
				}
				dragSlider(menuIndex, 18);
				if(language != 17)
					effectsSlider = getTileAttr(menuIndex, 18, 2) - effectsTrackX;
				else effectsSlider = effectsTrackX + 206 - getTileAttr(menuIndex, 18, 2) - 34;
				showVolumeSliders(musicSlider, effectsSlider);
				setVolume(2, (effectsSlider * 100) / 206);
			}
			
			// Release handling runs only once per drag because dragging is cleared first.
			if(isTouchLifted() && sliderDragging)
			{
				sliderDragging = false;
				touchPhase = 0;
				if(language == 17)
				{
					effectsSlider = musicTrackX + 206 - getTileAttr(menuIndex, 18, 2) - 34;
					musicSlider = musicTrackX + 206 - getTileAttr(menuIndex, 21, 2) - 34;
				}
				else
				{
					musicSlider = getTileAttr(menuIndex, 21, 2) - musicTrackX;
					effectsSlider = getTileAttr(menuIndex, 18, 2) - musicTrackX;
				}
				setVolume(2, (effectsSlider * 100) / 206);
				playEffect(40);
				showVolumeSliders(musicSlider, effectsSlider);
				saveSoundSettings();
			}
		}

		if(message == 4)
			screenHidden = false;
		if(message == 2)
		{
			renderHud();
			drawLayer(mapFrameId(language, 6), false);
			drawHighlight(menuIndex, 21, getTileAttr(menuIndex, 21, 2));
			drawHighlight(menuIndex, 18, getTileAttr(menuIndex, 18, 2));
		}
	}
	
	private static void updateSlotView()
	{
		int A = 23;
		if(language == 17)
			A = 37;
		// maxIndex must be 8 or more, because valueTable and colorTable are read at maxIndex - 8.
		// Language 17 uses tile group 37 and all other languages use 23.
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
		
		if(language != 0)
			setTileFlagOn(A, 20, false);
	}
	
	private static void applyOptionsPanel(int message)
	{
		if(message == 0)
		{
			setSlotState(7, true, true);
			resetTouchState();
			buttonStates[7] = 0;
			resetPage(7);
			setSpriteVisible(7, true);
			buttonStates[7] = 1;
			
			if(language != 0)
			{
				setTileFlagOn(9, 17, false);
				setTileFlag18(9, 11, true);
				setTileFlagOn(9, 18, false);
				setTileFlag18(9, 10, true);
				setTileFlagOn(9, 19, false);
				setTileFlag18(9, 9, true);
			}
		}
		
		if(message == 3)
		{
			buttonStates[7] = 2;
			setSlotState(7, false, false);
			setSpriteVisible(7, false);
			releaseSprites(false);
		}
		
		if(message == 1)
		{
			setTileFlagBit(9, 20, isSpecialLevel());
			setTileFlag18(9, 21, isSpecialLevel());
			setTileFlagBit(9, 2, !isSpecialLevel());
			setTileFlagBit(9, 3, !isSpecialLevel());
			setTileFlag18(9, 4, !isSpecialLevel());
			setTileFlag18(9, 5, isSpecialLevel() ? false : true);
			
			if(GLLib.getLastKey() == 19)
			{
				setLevel(11);
				playEffect(40);
			}
			
			if(touchResult != -1)
			{
				switch(touchResult)
				{
					case 2:
						playEffect(40);
						startDialog(343);
						break;
					case 3:
						playEffect(40);
						startDialog(344);
						break;
					case 6:
						playEffect(41);
						setLevel(
							fromTutorial ? 31 : (
							actionDone ? 17 : 16));
							break;
					case 8:
						playEffect(40);
						setLevel(15);
						break;
					case 16:
						playEffect(40);
						setLevel(11);
						break;
					case 20:
						playEffect(41);
						resetState();
						break;
					default:
						break;
				}
				touchResult = -1;
			}
		}
		if(message == 4)
			screenHidden = false;
		if(message == 2)
		{
			renderHud();
			drawLayer(7, false);
		}
	}
	
	private static void initButtons()
	{
		lastWorldLevel = GameWorld.player.getHealth();
		
		// levelCount must not exceed the lengths of itemCounts, progressDone or cellGrid.
		for(int i = 0; i < levelCount; i++)
		{
			itemCounts[i] = GameWorld.cellGrid[i][6];
			progressDone[i] = false;
		}
		
		for(int j = 0; j < buttons.length; j++)
		{
			// Slot 27 is the only button built on sprites[24]. Every other slot uses sprites[4].
			if(j == 27)
				buttons[j] = new SoundManager(sprites[24], 0, 0);
			else
				buttons[j] = new SoundManager(sprites[4], 0, 0);
		}
		
		for(int k = 0; k < buttons.length; k++)
			setMenuAnimation(k, false, false);
		
		// panelY starts at 800, the resting end of its slide, so it only moves in once a score
		// exists.
		panelY = 800;
		
		for(int l = 0; l < spriteSpeed.length; l++)
			spriteSpeed[l] = 100;
	}
	
	private static void applyHelpPanel(int message)
	{
		if(message == 0)
		{
			setSlotState(8, true, true);
			resetTouchState();
			// The help sprite is loaded on the first open only, and the pack is closed right after
			// the load.
			if(sprites[0] == null)
			{
				openPack("/7");
				sprites[0] = loadCell(0, 3);
				GLLib.closePack(true);
			}
			buttonStates[8] = 0;
			resetPage(8);
			setSpriteVisible(8, true);
			buttonStates[8] = 1;
			
			if(language != 0)
			{
				setTileFlagOn(10, 15, false);
				setTileFlag18(10, 9, true);
				setTileFlagOn(10, 16, false);
				setTileFlag18(10, 8, true);
				setTileFlagOn(10, 17, false);
				setTileFlag18(10, 7, true);
			}
		}

		if(message == 3)
		{
			buttonStates[8] = 2;
			setSlotState(8, false, false);
			setSpriteVisible(8, false);
			releaseSprites(false);
		}

		if(message == 4)
			screenHidden = false;
		if(message == 1)
		{
			if(GLLib.getLastKey() == 19)
			{
				playEffect(40);
				setLevel(11);
			}

			if(touchResult != -1)
			{
				switch(touchResult)
				{
					case 4:
						playEffect(41);
						setLevel(
							fromTutorial ? 31 : (
							actionDone ? 17 : 16));
							break;
					case 5:
						playEffect(40);
						setLevel(14);
						break;
					case 14:
						playEffect(40);
						setLevel(11);
						break;
					case 18:
						playEffect(40);
						loadSteps = menuSteps;
						currentScreen = 6;
						setLevel(4);
						break;
					case 19:
						playEffect(40);
						setLevel(11);
						break;
					default:
						break;
				}
				touchResult = -1;
			}
		}

		if(message == 2)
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
	
	private static void applyDialogState(int message)
	{
		if(message == 0)
		{
			FeatureFlags.promptFlag = true;
			SoundManager.setVolumeTarget(musicChannel, 100);
			
			String s = localizeString(36);
			
			int i = -1;
			
			// Languages 17 and 8 always use dialog index 0. Other languages use the position of language
			// in levelIds, or -1 if it is not listed.
			if(language == 17 || language == 8)
				i = 0;
			else
			{
				int j = language;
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

		if(message == 1)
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
				// Once answered, language 8 forces promptFlag on. Other languages restore it from
				// forcePowerOfTwo.
				if(language == 8)
					FeatureFlags.promptFlag = true;
				else
					FeatureFlags.promptFlag = forcePowerOfTwo;
				setLevel(6);
			}
		}

		if(message == 2)
			DialogManager.draw(graphics);
		if(message == 4)
			DialogManager.setEnabled(false);
		if(message == 5)
			DialogManager.setEnabled(true);
	}
	
	/**
	 * Putting the knob back on the stick base also clears both aim indexes to -1.
	 */
	public static void resetKnob()
	{
		knobX = stickBaseX;
		knobY = stickBaseY;
		GameWorld.aimIndex = -1;
		GameWorld.lastAimIndex = -1;
	}

	/**
	 * A running countdown is not restarted. For example, i = 2 sets 30, which reaches -1 after 31
	 * frames.
	 */
	public static void startButton19Timer(int i)
	{
		if(button19Timer < 0)
			button19Timer = i * 15;
	}

	// No second set of buttons is ever made; clearButtons only needs the array.
	private static SoundManager oldButtons[] = new SoundManager[0];
    /**
     * Per-slot request bits read by updateSlot: 1 asks for a load, 2 for a release and 4 marks
     * pending work. Bits 8, 16 and 32 are passed to createRenderer as options.
     */
    private static byte cellFlags[];
    private static int splashTime;
    private static int promptX;
    private static int promptY;
    private static int savedIndex;
    private static int savedSubIndex;
    private static String menuTable[][];
    private static int savedPointsX[];
    private static int savedPointsY[];
    private static aa extraSlots[];
    private static int textLineCount;
    private static int textStartX;
    private static int textStartY;
    private static int effectTimer;
    private static boolean needsRedraw;
    public static int currentParam;
    /**
     * Handed to stage 4 through loadSteps when the splash ends.
     */
  // Loading step lists; each entry selects one case of the loading switch in handleLoading
    private static int startupLoadList[] = {
        35, 38, 37, 30, 1, 31, 32, 0, 59, 36, 40, 8, 56, 0, 6, 57, 0, 39, 141, 34, 54
    };
    private static byte rawData[];
    private static boolean levelFlags[] = new boolean[10];
    private static int currentSoundId;
    private static boolean swapSprites;
    private static boolean firstSplashShown;
    private static boolean secondSplashShown;
    private static boolean menuItemEnabled;
    private static int savedSoundId;
    private static int pausedSoundId;
    private static int fadeCountdown;
    private static boolean pauseOnResume;
    private static boolean fromTutorial;
    private static int stepSoundId;
    private static int chargeAmount;
    // Where each kind of tutorial step points (the mark's tip): 0 the stick, 1, 2 and 8 CHARGE,
    // 3 and 4 the power button, 5 above the lower screen, 6 FIRE; 7 points at button 23 itself.
    private static int tutorialHintX[] = { 150, 737, 737, 60, 110, 427, 806, 0, 737, 0 };
    private static int tutorialHintY[] = { 330, 386, 386, 125, 150, 0, 300, 0, 386, 0 };
    private static int hintFlags[] = new int[10];
    private static int dialogDelay;
    private static int dialogSoundId;
    public static int playerLevel;
    private static int qplSetting = -1;
    private static int holdTimers[] = new int[2];
    public static int slideEndX;
    public static int elapsedTime;
    public static int continuesUsed;
    private static boolean lateChapter;

    // Passes a message to the current state: 0 enter, 1 update, 2 paint, 3 leave, 4 show, 5 hide.
    /**
     * The quit confirm's yes: the activity ends, which pauses the engine.
     */
    private static void quitGame() {
        GLLib.midlet.finish();
    }

    /**
     * Continue after a defeat: the player stands up again with full health and play resumes.
     */
    private static void continuePlay() {
        GameWorld player = GameWorld.player;
        player.stats[0] = player.stats[1] = player.getMaxHealth();
        player.setMode(0x20000);
        player.reset();
        player.setState(0);
        setLevel(16);
    }

    private static void processState(int message)
    {
        // Transform passed for a flipped player in the tutorial paint. Otherwise 0 is used.
        int flipTransform = 1;
        // Any exception thrown by a handler is caught and dropped at the end of this method, so
        // the rest of that message's work is skipped without notice. For example, a QPL property
        // that is not a number makes parseInt throw, and the remaining stage 1 setup does not run.
        try {
        // Restore the coin count if it no longer matches its scrambled copy.
        if(GameWorld.scrambleInt(coins) != coinsText)
            coins = GameWorld.decodeValue(coinsText);
        // Stages with no case fall to default and the message is ignored.
        switch(currentState) {
        case 1:
            if(message == 0)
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
                screenHidden = false;
                language = -1;
                GameWorld.removeAllActors();
                savedPointsX = new int[4];
                savedPointsY = new int[4];
                savedIndex = -1;
                savedSubIndex = -1;
                // The application properties are optional. When one is absent, the matching field
                // keeps its current value.
                String qpl = GLLib.midlet.getAppProperty("QPL");
                if(qpl != null)
                    qplSetting = Integer.parseInt(qpl);
                qpl = GLLib.midlet.getAppProperty("show_collision_box");
                if(qpl != null)
                    showCollisionBox = Integer.parseInt(qpl);
                qpl = GLLib.midlet.getAppProperty("show_attack_box");
                if(qpl != null)
                    showAttackBox = Integer.parseInt(qpl);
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
            if(message == 1)
                setLevel(2);
            // Show messages clear screenHidden, and hide messages set it. Many states follow this
            // pattern.
            if(message == 4)
                screenHidden = false;
            if(message == 5)
                screenHidden = true;
            break;

        case 2:
            if(message == 0)
            {
                openPack("/4");
                sprites[73] = loadCell(0, 1);
                sprites[74] = loadCell(1, 1);
                GLLib.closePack(true);
                needsRedraw = true;
            }
            if(message == 4)
                screenHidden = false;
            if(message == 1)
            {
                splashTime += frameTime;
                if(currentPlatform() == 19)
                    GLLib.pressedKey = -1;
                // Each sheet is built only once, and only after the matching splash image has been
                // drawn, so loading is spread across the splash.
                if(firstSplashShown && sprites[2] == null)
                {
                    openPack("/7");
                    // On an 800-wide screen this sheet loads unscaled, and on other widths scaled.
                    // The flag is reset afterwards so later loads are not affected.
                    if(GLLib.screenWidth == 800)
                        SpriteConfig.scaledLoad = false;
                    else
                        SpriteConfig.scaledLoad = true;
                    sprites[2] = createRenderer(2, 1, true, false, false);
                    SpriteConfig.scaledLoad = false;
                    GLLib.closePack(true);
                }
                if(secondSplashShown && sprites[3] == null)
                {
                    openPack("/7");
                    SpriteConfig.scaledLoad = true;
                    sprites[3] = createRenderer(3, 1, false, false, false);
                    SpriteConfig.scaledLoad = false;
                    GLLib.closePack(true);
                    loadLanguageSprite();
                }
                // splashTime counts up. The first image covers values up to 3500, the second the
                // next 1000, and the splash leaves at 4500. A QPL value of 0 or more leaves at
                // once.
                if(splashTime > 4500 || qplSetting >= 0)
                {
                    // The loading state (stage 4) is entered with loadSteps set. States 34 and
                    // 39 also set currentScreen before entering it.
                    loadSteps = startupLoadList;
                    setLevel(4);
                }
            }
            // The splash is painted only when a redraw is pending or after an interruption.
            // -16777216 is 0xFF000000, opaque black.
            if(message == 2 && (needsRedraw || interrupted))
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
            if(message == 3)
            {
                // The splash slots are freed on leave.
                sprites[73] = null;
                sprites[74] = null;
            }
            break;

        case 4:
            handleLoading(message);
            break;

        case 5:
            if(message == 0)
            {
                effectTimer = 1;
                playMusic(0, true);
                touchReleased = false;
                resetAlpha();
            }
            if(message == 4)
            {
                playMusic(0, true);
                screenHidden = false;
            }
            if(message == 1)
            {
                int platform = currentPlatform();
                pulseAlpha();
                // Away from screen 16 the title moves on at the first update. On screen 16 it
                // waits for qplSetting above 0 or a touchReleased set elsewhere, since the flag
                // is cleared again at the end of each update.
                if(currentScreen != 16)
                    touchReleased = true;
                if(touchReleased || qplSetting > 0)
                    if(currentScreen == 16)
                        setLevel(16);
                    else
                        setLevel(6);
                if(platform == 19)
                {
                    playEffect(40);
                    setLevel(27);
                }
                needsRedraw = true;
                touchReleased = false;
            }
            if(message == 2)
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
                        fontSmall.drawString(GLLib.graphics, localizeString(38), promptX, promptY, 3);
                    fontSmall.setPalette(0);
                }
            }
            break;

        case 6:
            updateMenu(message);
            break;

        case 8:
            if(message == 0)
            {
                // Slot setup order: the button state is 0 while the slot is reset, becomes 1 once
                // it is visible, and becomes 2 on leave. States 27, 34 and 39 follow the same
                // order.
                setSlotState(4, true, true);
                resetTouchState();
                buttonStates[4] = 0;
                resetPage(4);
                setSpriteVisible(4, true);
                buttonStates[4] = 1;
                resetAlpha();
                // Sound 0 is started only when the menu sound channel is idle or holds something
                // other than 0, so it is not restarted while already playing.
                if(!SoundManager.isPlaying(musicChannel) || SoundManager.getCurrentSound(musicChannel) != 0)
                    playMusic(0, true);
                // For language other than 0, three entries are switched off and their alternatives
                // switched on in pairs: 12 with 18, 13 with 19, and 14 with 20.
                if(language != 0)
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
            if(message == 3)
            {
                buttonStates[4] = 2;
                setSlotState(4, false, false);
                setSpriteVisible(4, false);
            }
            if(message == 4)
            {
                playMusic(0, true);
                screenHidden = false;
            }
            if(message == 1)
            {
                pulseAlpha();
                if(currentPlatform() == 19)
                {
                    playEffect(40);
                    setLevel(6);
                }
                // touchResult is consumed once and then reset to -1, so each action fires a
                // single time. Codes with no case are simply cleared.
                if(touchResult != -1)
                {
                    switch(touchResult)
                    {
                    case 2:
                        playEffect(40);
                        setLevel(41);
                        break;

                    case 8:
                        playEffect(40);
                        setLevel(18);
                        break;

                    case 1:
                        playEffect(40);
                        setLevel(35);
                        break;

                    case 16:
                        playEffect(40);
                        setLevel(9);
                        break;

                    case 9:
                        playEffect(40);
                        setLevel(10);
                        break;

                    case 21:
                        playEffect(40);
                        setLevel(6);
                        break;

                    case 3:
                        playEffect(40);
                        setLevel(6);
                        break;

                    case 10:
                        playEffect(40);
                        setLevel(33);
                        break;

                    case 15:
                        playEffect(40);
                        setLevel(38);
                        break;

                    case 11:
                    case 17:
                    {
                        playEffect(40);
                        String s;
                        // Cases 11 and 17 open a URL read from an application property, with its
                        // whitespace trimmed. If the property is absent, nothing opens.
                        if(touchResult == 17)
                            s = GLLib.midlet.getAppProperty("URL-SUPPORT");
                        else
                            s = GLLib.midlet.getAppProperty("URL-POLICY");
                        if(s != null)
                            GLLib.openUrl(s.trim());
                        break;
                    }

                    default:
                        break;
                    }
                    touchResult = -1;
                }
            }
            if(message == 2)
            {
                drawOverlay();
                drawLayer(4, false);
            }
            break;

        case 9:
            handleSettingsState(message);
            break;

        case 10:
            updateLevel(message);
            break;

        case 11:
            if(message == 0)
            {
                loadLanguageSprite();
                setSlotState(3, true, true);
                resetTouchState();
                // The sheet is loaded only when its slot is empty, so repeated entries reuse it.
                if(sprites[0] == null)
                {
                    openPack("/7");
                    sprites[0] = loadCell(0, 3);
                    GLLib.closePack(true);
                }
                // Channel 3 is set to 0 before the slot is rebuilt and to 1 after. Leave sets it
                // to 2.
                setChannelVolume(3, (byte)0);
                resetPage(3);
                setSpriteVisible(3, true);
                setChannelVolume(3, (byte)1);
                GameWorld.speedScale = 256;
                if(language != 0)
                {
                    setTileFlagOn(5, 12, false);
                    setTileFlag18(5, 7, true);
                    setTileFlagOn(5, 13, false);
                    setTileFlag18(5, 6, true);
                    setTileFlagOn(5, 14, false);
                    setTileFlag18(5, 5, true);
                }
            }
            if(message == 1)
            {
                int platform = currentPlatform();
                if(platform == 19)
                {
                    playEffect(41);
                    // The pause menu returns to the state that opened it: 31 when fromTutorial is
                    // set, else 17 when actionDone is set, else 16.
                    setLevel(fromTutorial ? 31 : actionDone ? 17 : 16);
                }
                if(platform == 24)
                {
                    setLevel(fromTutorial ? 31 : actionDone ? 17 : 16);
                    playEffect(40);
                }
                if(touchResult != -1)
                {
                    switch(touchResult)
                    {
                    case 2:
                        playEffect(41);
                        setLevel(fromTutorial ? 31 : actionDone ? 17 : 16);
                        break;

                    case 3:
                        playEffect(40);
                        setLevel(14);
                        break;

                    case 4:
                        playEffect(40);
                        setLevel(15);
                        break;

                    case 17:
                        playEffect(40);
                        setLevel(12);
                        break;

                    case 15:
                        playEffect(40);
                        setLevel(19);
                        break;

                    case 16:
                        playEffect(40);
                        String support = GLLib.midlet.getAppProperty("URL-SUPPORT");
                        if (support != null)
                            GLLib.openUrl(support.trim());
                        break;
                    }
                    touchResult = -1;
                }
            }
            if(message == 4)
                screenHidden = false;
            if(message == 2)
            {
                renderHud();
                drawLayer(3, false);
            }
            if(message == 3)
            {
                setChannelVolume(3, (byte)2);
                setSlotState(3, false, false);
                setSpriteVisible(3, false);
                releaseSprites(false);
            }
            break;

        case 12:
            applyLevelPanel(message);
            break;

        case 14:
            applyOptionsPanel(message);
            break;

        case 15:
            applyHelpPanel(message);
            break;

        case 16:
            if(message == 0)
            {
                pointerCount = 0;
                GameWorld.dropHeldInput();
                // Music on entry works as follows. Coming back from 17 or 31 leaves it untouched.
                // Coming from 4 or 29, or with a stored id of 5 to 9, starts sound 2. Any other
                // case restarts savedSoundId.
                if(lastLevel != 17 && lastLevel != 31)
                    if(lastLevel != 4 && lastLevel != 29 && savedSoundId != 5 && savedSoundId != 6 && savedSoundId != 7 && savedSoundId != 8 && savedSoundId != 9)
                        playMusic(savedSoundId, true);
                    else
                        playMusic(2, true);
                loadSteps = null;
                GameWorld.active2 = true;
                releaseFrame = -1;
                // Coming from loading or the title, one frame update runs on entry.
                if(lastLevel == 5 || lastLevel == 4)
                    updateFrame();
                // lateChapter is set for chapters 6 and 7 and is not cleared here.
                if(stage == 6 || stage == 7)
                    lateChapter = true;
            }
            if(message == 1)
            {
                // elapsedTime stops while a skippable script runs.
                if(!isAnyScriptRunning() || !inputHeld)
                    elapsedTime += frameTime;
                // fadeCountdown counts down only while between 1 and 3. A value of 4 or more is
                // held, and 0 stays at 0.
                if(fadeCountdown < 4 && fadeCountdown > 0)
                    fadeCountdown--;
                int k = currentPlatform();
                // The pause opens from action slot 0 once frameCounter is at least 2, or after an
                // interruption or a resume. Setting screenHidden makes the interruption path fire
                // only once, until a show message clears the lock.
                if(frameCounter >= 2 && isZoneReleased(0) || (interrupted || pauseOnResume) && !screenHidden)
                {
                    pauseOnResume = false;
                    screenHidden = true;
                    setMenuAnimation(22, true, false);
                    // The sound playing now is stored so that entering this state again from the
                    // pause menu can restart it.
                    savedSoundId = currentSoundId;
                    clearAllCounters();
                    setLevel(11);
                    playEffect(40);
                } else
                {
                    if(isZoneReleased(1))
                    {
                        if(holdTimers[0] == 0) {}
                    } else
                    if(isZoneReleased(2))
                    {
                        if(holdTimers[1] == 0) {}
                    } else
                    if(isHudActive() && isZoneReleased(4) && slideStep == -1)
                    {
                        // A new slide needs the count in itemCounts[0] to reach the grid value, no
                        // slide in progress, and at least 3 frames since slideEndX. For example,
                        // with slideEndX = 10 the earliest frame is 13.
                        if(itemCounts[0] >= GameWorld.cellGrid[0][6] && !progressDone[0] && !GameWorld.player.hasFlag(2048) && tickCount == 0 && frameCounter - slideEndX >= 3)
                        {
                            // When coming from the tutorial, the start waits until frameCounter
                            // reaches 2.
                            if(lastLevel != 31 || frameCounter >= 2)
                                startLevel(true, inputMode);
                        } else
                        if(progressDone[0] && tutorialType != 3)
                            startLevel(false, tickCount);
                    }
                    updateFrame();
                    if(busy)
                    {
                        Graphics graphics = GLLib.graphics;
                        SpriteSheet font = fontLarge;
                        String s = textLines[sequenceIndex];
                        int l = 400;
                        if(textLineTypes[sequenceIndex] >= 4)
                            l = 460;
                        if(busy)
                            l = 500;
                        if(s != null)
                        {
                            short lines[] = font.wrapText(s, l);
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
                                    if(textStartX < 0 || textStartX >= 0 && GameWorld.player.getAnim() == textStartX)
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
                                if(textStartX >= 0 && GameWorld.player.getAnim() == textStartX)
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
                    playEffect(40);
                    if(debugFlags[5])
                        GameWorld.skipLevel();
                    else
                    if(isAnyScriptRunning() && k == 19)
                        openDialog(-2, 283, true);
                    else
                        setLevel(11);
                }
                if(interrupted && !screenHidden)
                {
                    screenHidden = true;
                    setLevel(11);
                }
            }
            if(message == 2)
            {
                renderHud();
                if(busy)
                    drawMessage();
            }
            // Show resumes the sound stored on hide and sets pauseOnResume. The next update then
            // opens the pause menu through the check at the top of the update.
            if(message == 4)
            {
                screenHidden = false;
                playMusic(pausedSoundId, true);
                pauseOnResume = true;
            }
            if(message == 5)
            {
                screenHidden = true;
                pausedSoundId = currentSoundId;
                pauseOnResume = false;
            }
            break;

        case 17:
            if(message == 0)
            {
                // dialogSoundId of -1 means no stored sound. It is reset after use so that it
                // plays only once.
                if(lastLevel != 16 && dialogSoundId != -1)
                    playMusic(dialogSoundId, true);
                dialogSoundId = -1;
                if(lastLevel != 31 && !GameWorld.player.hasFlag(64) && (!isAnyScriptRunning() || shortTable[currentIndex] != 609 || stage != 1))
                    debugOverlay = false;
                // subState is forced to 2 except when returning from 11, which keeps the value it
                // had before the pause.
                if(lastLevel != 11)
                    resumeMode = 2;
                needsRedraw = true;
                actionDone = false;
                touchReleased = false;
            }
            if(message == 3)
            {
                int next = currentParam;
                dialogDelay = 0;
                needsRedraw = false;
                GLLib.clearKeys();
                // actionDone is kept only when currentParam is 11, so that the pause menu can send
                // play back here.
                if(currentParam != 11)
                    actionDone = false;
                if(isZoneReleased(12) || isZonePressed(12))
                {
                    touchReleased = false;
                    touchPressed = false;
                }
            }
            if(message == 4)
            {
                dialogDelay = 10;
                actionDone = true;
                setLevel(11);
                playEffect(40);
            }
            if(message == 5)
            {
                dialogDelay = 10;
                dialogSoundId = currentSoundId;
            }
            if(message == 1)
            {
                updateZoneButton();
                GameWorld.dropHeldInput();
                setMenuAnimation(9, false, true);
                if(GameWorld.player != null)
                    GameWorld.player.hasFlag(64);
                int delay = dialogDelay;
                if(isZoneReleased(0))
                {
                    setMenuAnimation(22, true, false);
                    actionDone = true;
                    clearAllCounters();
                    playEffect(40);
                    dialogSoundId = currentSoundId;
                    setLevel(11);
                } else
                {
                    // Skipping jumps sequenceIndex to the end and leaves straight for 16. The
                    // break ends this message, so the checks below do not run for this update.
                    if(isZonePressed(14) && inputHeld)
                    {
                        sequenceIndex = textLineCount;
                        inputLocked = true;
                        setLevel(16);
                        clearKeys();
                        playEffect(43);
                        break;
                    }
                    if(isZoneReleased(12))
                    {
                        playEffect(43);
                        // Enter-key input moves the sequence on only while subState is 2.
                        if(resumeMode == 2)
                            advanceSequence();
                    }
                }
                // When the sequence ends, the next state is chosen here. From 16, or from 11, 12,
                // 14, 15 or 19 without player flag 64, play returns to 16. With flag 64, or from
                // 31, tutorialType 1 or 5 returns to 16 and clears the flag, and any other tutorialType
                // goes to 31. Every other origin stays in this state.
                if(sequenceIndex == textLineCount)
                {
                    if(lastLevel != 16 && (lastLevel != 11 && lastLevel != 14 && lastLevel != 12 && lastLevel != 15 && lastLevel != 19 || GameWorld.player.hasFlag(64)))
                    {
                        if(lastLevel == 31 || GameWorld.player.hasFlag(64))
                        {
                            if(tutorialType != 1 && tutorialType != 5)
                            {
                                setLevel(31);
                            } else
                            {
                                setLevel(16);
                                if(GameWorld.player != null && GameWorld.player.hasFlag(64))
                                    GameWorld.player.clearFlag(64);
                            }
                        }
                    } else
                    {
                        setLevel(16);
                    }
                }
                if(isZoneReleased(12))
                    touchReleased = false;
                int k = currentPlatform();
                if(k == 24 || k == 19)
                {
                    clearAllCounters();
                    dialogSoundId = currentSoundId;
                    playEffect(40);
                    actionDone = true;
                    setLevel(11);
                }
            }
            if(message == 2)
            {
                needsRedraw = true;
                GameWorld.applyCameraShake();
                renderHud();
                if(stage == 1 && textStartY == 45)
                    renderEffect(4, 37, 195, 150, 1);
                if(GameWorld.player != null && GameWorld.player.hasFlag(64))
                    switch(tutorialType)
                    {
                    case 5:
                        if(frameCounter >= 2)
                            renderEffect(4, 53, GLLib.screenWidth == 800 ? tutorialHintX[tutorialType] - 27 : tutorialHintX[tutorialType], 200, hintFlags[tutorialType]);
                        break;

                    case 7:
                        if(GameWorld.player.getAnim() == 40)
                        {
                            // World positions become screen positions as (pos - camera) *
                            // scalePercent / 100. For example, posX 500, camera 300 and scale 150
                            // give 300.
                            renderEffect(12, 18, (GameWorld.player.posX - GameWorld.cameraX) * GameWorld.scalePercent / 100, (GameWorld.player.posY - GameWorld.cameraY) * GameWorld.scalePercent / 100, 0);
                            renderEffect(2, 39, (GameWorld.player.posX - GameWorld.cameraX) * GameWorld.scalePercent / 100, (GameWorld.player.posY - GameWorld.cameraY) * GameWorld.scalePercent / 100, 0);
                        }
                        break;

                    default:
                        break;
                    }
                if(resumeMode == 2)
                {
                    if(sequenceIndex != textLineCount)
                        drawMessage();
                    break;
                }
                if(resumeMode != 0)
                {
                    int mode = resumeMode;
                }
            }
            break;

        case 18:
            onStateEnter(message);
            break;

        case 19:
            runMainMenu(message);
            break;

        case 20:
            runLevelSelect(message);
            break;

        case 21:
            runLevelMenu(message);
            break;

        case 22:
            runSettingsMenu(message);
            break;

        case 23:
            runPauseMenu(message);
            break;

        case 24:
            runResultMenu(message);
            break;

        case 25:
            handleIntroState(message);
            break;

        case 26:
            runShopMenu(message);
            break;

        case 27:
            if(message == 0)
            {
                setSlotState(20, true, true);
                resetTouchState();
                buttonStates[20] = 0;
                resetPage(20);
                setSpriteVisible(20, true);
                buttonStates[20] = 1;
                resetAlpha();
            }
            if(message == 3)
            {
                buttonStates[20] = 2;
                setSlotState(20, false, false);
                setSpriteVisible(20, false);
            }
            if(message == 4)
            {
                playMusic(0, true);
                screenHidden = false;
            }
            if(message == 1)
            {
                pulseAlpha();
                if(GLLib.getLastKey() == 19)
                {
                    playEffect(40);
                    // Back returns to lastLevel, the state that opened this one.
                    setLevel(lastLevel);
                }
                if(touchResult != -1)
                {
                    switch(touchResult)
                    {
                    case 12:
                        playEffect(40);
                        // The pressed key is cleared after quitGame so it does not reach another
                        // handler.
                        quitGame();
                        GLLib.pressedKey = -1;
                        break;

                    case 13:
                        playEffect(43);
                        setLevel(lastLevel);
                        break;

                    default:
                        break;
                    }
                    touchResult = -1;
                }
            }
            if(message == 2)
            {
                drawOverlay();
                drawLayer(20, false);
            }
            break;

        case 28:
            handlePromptScreen(message);
            break;

        case 29:
            handleConfirmScreen(message);
            break;

        case 30:
            handleNoticeState(message);
            break;

        case 31:
            if(message == 0)
            {
                pointerCount = 0;
                GameWorld.dropHeldInput();
                // The tutorial is set up afresh only when not coming back from the pause menu or
                // one of its panels (11, 12, 14, 15, 17, 19).
                if(lastLevel != 11 && lastLevel != 17 && lastLevel != 12 && lastLevel != 15 && lastLevel != 14 && lastLevel != 19)
                    handleWorldAction();
                if(lastLevel != 16 && stepSoundId != -1)
                    playMusic(stepSoundId, true);
                stepSoundId = -1;
                needsRedraw = true;
                fromTutorial = false;
            }
            if(message == 3)
            {
                needsRedraw = false;
                GLLib.clearKeys();
                // The update below holds the world (hasWorld) while a step runs; leaving gives it back.
                hasWorld = false;
                // fromTutorial is kept only when currentParam is 11, so that the pause menu can
                // send play back here.
                if(currentParam != 11)
                    fromTutorial = false;
            }
            if(message == 4)
            {
                fromTutorial = true;
                setLevel(11);
                playEffect(40);
            }
            if(message == 5)
            {
                fromTutorial = false;
                stepSoundId = currentSoundId;
            }
            if(message == 1)
            {
                // Both this check and the one below can fire in the same update. Both store the
                // step sound and go to 11.
                if(isKeyPressed(24) || isKeyPressed(19) || interrupted && !fromTutorial)
                {
                    clearAllCounters();
                    stepSoundId = currentSoundId;
                    fromTutorial = true;
                    setLevel(11);
                    playEffect(40);
                }
                if(isZoneReleased(0))
                {
                    clearAllCounters();
                    stepSoundId = currentSoundId;
                    setMenuAnimation(22, true, false);
                    fromTutorial = true;
                    setLevel(11);
                    playEffect(40);
                }
                // The tutorial still updates on the update that switches to 11.
                updateZoneButton();
                hasWorld = true;
                updateTutorial();
                touchReleased = false;
                touchPressed = false;
            }
            if(message == 2)
            {
                needsRedraw = true;
                renderHud();
                switch(tutorialType)
                {
                case 0:
                    if(frameCounter >= 2)
                        renderEffect(4, 37, tutorialHintX[tutorialType], tutorialHintY[tutorialType], hintFlags[tutorialType]);
                    break;

                case 1:
                    if(frameCounter >= 2)
                        renderEffect(4, 37, GLLib.screenWidth == 800 ? tutorialHintX[tutorialType] - 54 : tutorialHintX[tutorialType], tutorialHintY[tutorialType], hintFlags[tutorialType]);
                    break;

                case 2:
                    if(GameWorld.hintsEnabled)
                    {
                        if(currentState != 17)
                            GameWorld.player.getAnim();
                        if(GameWorld.player.getAnim() == 70)
                        {
                            if(language == 0)
                                sprites[4].drawAnimFrame(GLLib.graphics, 66, 0, GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - GameWorld.cameraY - 190, 0);
                            else
                            if(language == 2)
                                sprites[4].drawAnimFrame(GLLib.graphics, 85, 0, GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - GameWorld.cameraY - 190, 0);
                            else
                                fontLarge.drawString(GLLib.graphics, localizeString(stage == 0 ? 2087 : 5160), GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - GameWorld.cameraY - 190, 3);
                        } else
                        if(language == 0)
                            sprites[4].drawAnimFrame(GLLib.graphics, 65, 0, GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - GameWorld.cameraY - 190, 0);
                        else
                        if(language == 2)
                            sprites[4].drawAnimFrame(GLLib.graphics, 86, 0, GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - GameWorld.cameraY - 190, 0);
                        else
                            fontLarge.drawString(GLLib.graphics, localizeString(stage == 0 ? 2088 : 5161), GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - GameWorld.cameraY - 190, 3);
                    }
                    if(frameCounter >= 2 && GameWorld.player.getAnim() != 70)
                        renderEffect(4, 37, GLLib.screenWidth == 800 ? tutorialHintX[tutorialType] - 54 : tutorialHintX[tutorialType], tutorialHintY[tutorialType], hintFlags[tutorialType]);
                    break;

                case 3:
                    if(frameCounter >= 2)
                        renderEffect(4, 37, tutorialHintX[tutorialType], tutorialHintY[tutorialType], hintFlags[tutorialType]);
                    break;

                case 4:
                    // Visible on 13 of every 75 frames, when frameCounter % 75 is 0 to 12.
                    if(frameCounter >= 2 && inputMode == 0 && frameCounter % 75 <= 12)
                        renderEffect(24, 16, tutorialHintX[tutorialType], tutorialHintY[tutorialType], hintFlags[tutorialType]);
                    break;

                case 5:
                    if(frameCounter >= 2)
                        renderEffect(4, 53, GLLib.screenWidth == 800 ? tutorialHintX[tutorialType] - 27 : tutorialHintX[tutorialType], 150, hintFlags[tutorialType]);
                    break;

                case 6:
                    if(chargeAmount > 0 && tutorialStep == 0)
                    {
                        int anim = 6;
                        // A charge above 12 switches to animation 29 and to the second label
                        // below.
                        if(chargeAmount > 12)
                            anim = 29;
                        // The frame index wraps with frameCounter, so the animation loops.
                        // flipTransform is passed when the player faces the other way.
                        sprites[12].drawAnimFrame(GLLib.graphics, anim, frameCounter % sprites[12].getFrameCount(anim), GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - GameWorld.cameraY, !GameWorld.player.isFlipped() ? 0 : flipTransform);
                        if(chargeAmount > 12)
                        {
                            if(language == 0)
                                sprites[4].drawAnimFrame(GLLib.graphics, 66, 0, GameWorld.player.posX - GameWorld.cameraX - 15, GameWorld.player.posY - GameWorld.cameraY - 150, 0);
                            else
                            if(language == 2)
                                sprites[4].drawAnimFrame(GLLib.graphics, 85, 0, GameWorld.player.posX - GameWorld.cameraX - 15, GameWorld.player.posY - GameWorld.cameraY - 150, 0);
                            else
                                fontLarge.drawString(GLLib.graphics, localizeString(stage == 0 ? 2087 : 3123), GameWorld.player.posX - GameWorld.cameraX - 25, GameWorld.player.posY - GameWorld.cameraY - 150, 3);
                        } else
                        if(language == 0)
                            sprites[4].drawAnimFrame(GLLib.graphics, 65, 0, GameWorld.player.posX - GameWorld.cameraX - 15, GameWorld.player.posY - GameWorld.cameraY - 150, 0);
                        else
                        if(language == 2)
                            sprites[4].drawAnimFrame(GLLib.graphics, 86, 0, GameWorld.player.posX - GameWorld.cameraX - 15, GameWorld.player.posY - GameWorld.cameraY - 150, 0);
                        else
                            fontLarge.drawString(GLLib.graphics, localizeString(stage == 0 ? 2088 : 3124), GameWorld.player.posX - GameWorld.cameraX - 25, GameWorld.player.posY - GameWorld.cameraY - 150, 3);
                    }
                    if(frameCounter >= 2)
                        renderEffect(4, 37, GLLib.screenWidth == 800 ? tutorialHintX[tutorialType] - 54 : tutorialHintX[tutorialType], tutorialHintY[tutorialType], hintFlags[tutorialType]);
                    break;

                case 7:
                    if(GameWorld.player.getAnim() == 40)
                    {
                        renderEffect(12, 18, (GameWorld.player.posX - GameWorld.cameraX) * GameWorld.scalePercent / 100, (GameWorld.player.posY - GameWorld.cameraY) * GameWorld.scalePercent / 100, 0);
                        renderEffect(2, 39, (GameWorld.player.posX - GameWorld.cameraX) * GameWorld.scalePercent / 100, (GameWorld.player.posY - GameWorld.cameraY) * GameWorld.scalePercent / 100, 0);
                    } else
                    if(GameWorld.player.getAnim() == 41)
                    {
                        int time = tutorialStep;
                    } else
                    {
                        GameWorld.player.getAnim();
                    }
                    if(frameCounter >= 2)
                        renderEffect(4, 37, buttons[23].positionX, buttons[23].positionY - 120, 6);
                    break;

                case 8:
                    if(frameCounter >= 2)
                        renderEffect(4, 37, GLLib.screenWidth == 800 ? tutorialHintX[tutorialType] - 54 : tutorialHintX[tutorialType], tutorialHintY[tutorialType], hintFlags[tutorialType]);
                    break;

                case 9:
                    if(chargeAmount > 0 && GameWorld.player.getAnim() != 88)
                    {
                        sprites[4].drawAnimFrame(GLLib.graphics, 62, 0, GameWorld.player.posX - GameWorld.cameraX - 60, GameWorld.player.posY - GameWorld.cameraY - 160, 0);
                        // The clip width grows with the charge: 100 gives 115 pixels, and 50 gives
                        // 57. The full-screen clip is restored afterwards.
                        setClip(GameWorld.player.posX - GameWorld.cameraX - 52, GameWorld.player.posY - GameWorld.cameraY - 160, chargeAmount * 115 / 100, 10);
                        sprites[4].drawAnimFrame(GLLib.graphics, 63, 0, GameWorld.player.posX - GameWorld.cameraX - 60, GameWorld.player.posY - GameWorld.cameraY - 160, 0);
                        setClip(0, 0, GLLib.screenWidth, GLLib.screenHeight);
                    }
                    if(frameCounter >= 2)
                        renderEffect(4, 37, GameWorld.player.posX - GameWorld.cameraX, GameWorld.player.posY - 250 - GameWorld.cameraY, 4);
                    break;

                default:
                    break;
                }
            }
            break;

        case 33:
            applyPanelState(message);
            break;

        case 34:
            if(message == 0)
            {
                selectSlot(0);
                debugOverlay = true;
                setSlotState(10, true, true);
                resetTouchState();
                buttonStates[10] = 0;
                resetPage(10);
                setSpriteVisible(10, true);
                buttonStates[10] = 1;
                if(language != 0)
                {
                    setTileFlagOn(12, 13, false);
                    setTileFlag18(12, 16, true);
                    setTileFlagOn(12, 14, false);
                    setTileFlag18(12, 17, true);
                    setTileFlagOn(12, 15, false);
                    setTileFlag18(12, 18, true);
                }
            }
            if(message == 1)
            {
                if(currentPlatform() == 19)
                {
                    setLevel(39);
                    playEffect(40);
                }
                if(touchResult != -1)
                {
                    switch(touchResult)
                    {
                    case 4:
                        playEffect(40);
                        // Reloads through stage 4 with the short list. currentScreen 6 is set for
                        // what follows.
                        loadSteps = menuSteps;
                        currentScreen = 6;
                        setLevel(4);
                        break;

                    case 5:
                        playEffect(43);
                        setLevel(39);
                        break;

                    case 6:
                        playEffect(40);
                        setLevel(25);
                        break;

                    case 7:
                        playEffect(40);
                        setLevel(39);
                        break;

                    default:
                        break;
                    }
                    touchResult = -1;
                }
            }
            if(message == 2)
            {
                renderHud();
                drawLayer(10, false);
            }
            if(message == 3)
            {
                buttonStates[10] = 2;
                setSlotState(10, false, false);
                setSpriteVisible(10, false);
                touchReleased = false;
                touchPressed = false;
            }
            if(message == 4)
                screenHidden = false;
            if(message == 5)
                screenHidden = true;
            break;

        case 35:
            handleOptionsState(message);
            break;

        case 36:
            handleShopState(message);
            break;

        case 37:
            handleCreditsState(message);
            break;

        case 38:
            handleMenuScreen(message);
            break;

        case 39:
            if(message == 0)
            {
                debugOverlay = true;
                setSlotState(9, true, true);
                resetTouchState();
                if(sprites[0] == null)
                {
                    openPack("/7");
                    sprites[0] = loadCell(0, 3);
                    GLLib.closePack(true);
                }
                buttonStates[9] = 0;
                resetPage(9);
                setSpriteVisible(9, true);
                // Entering this state resets the player's mode and attribute 1.
                GameWorld.player.setMode(0);
                GameWorld.player.stats[1] = 0;
                buttonStates[9] = 1;
                if(language != 0)
                {
                    setTileFlagOn(11, 11, false);
                    setTileFlag18(11, 15, true);
                    setTileFlagOn(11, 12, false);
                    setTileFlag18(11, 16, true);
                    setTileFlagOn(11, 13, false);
                    setTileFlag18(11, 17, true);
                }
            }
            if(message == 1)
            {
                if(currentPlatform() == 19)
                {
                    openDialog(-1, 283, false);
                    playEffect(40);
                }
                if(touchResult != -1)
                {
                    switch(touchResult)
                    {
                    case 4:
                        playEffect(40);
                        setLevel(25);
                        break;

                    case 6:
                        playEffect(40);
                        setLevel(34);
                        break;

                    case 18:
                        loadSteps = menuSteps;
                        currentScreen = 41;
                        setLevel(4);
                        playEffect(40);
                        break;

                    case 19:
                        // continuesUsed is raised before continuePlay runs.
                        continuesUsed++;
                        playEffect(41);
                        continuePlay();
                        break;

                    default:
                        break;
                    }
                    touchResult = -1;
                }
            }
            if(message == 2)
            {
                renderHud();
                drawLayer(9, false);
            }
            if(message == 3)
            {
                // The sprites are released before the slot is torn down.
                releaseSprites(true);
                buttonStates[9] = 2;
                setSlotState(9, false, false);
                setSpriteVisible(9, false);
                touchReleased = false;
                touchPressed = false;
            }
            if(message == 4)
                screenHidden = false;
            if(message == 5)
                screenHidden = true;
            break;

        case 40:
            handleLevelResults(message);
            break;

        case 41:
            handleStateEvent(message);
            break;

        case 42:
            handleMenuEvent(message);
            break;

        case 43:
            updateSplash(message);
            break;

        case 74:
            applyDialogState(message);
            break;

        default:
            (new StringBuffer("State [")).append(currentState).append("] is undefined. Message sent was: ").append(message).toString();
            break;
        }
    }
    catch (Exception ex) {}
    }
    private static int activeSpriteCount;
    private static boolean actionPending;
    private static boolean actionReady;
    private static boolean restartChild;
    private static boolean hasBonus;
    private static byte[] configBytes = {
        -1, 0, -1, -1, -1,  -1, 0, -1, -1, -1,  -1, 0, -1, -1, -1,  -1, 0, -1, -1, -1,
        -1, 0, -1, -1, -1,  -1, 0, -1, -1, -1,  -1, 0, -1, -1, -1,  -1, 0, -1, -1, -1,
        -1, 1, -1, -1, -1,  -1, 1, -1, -1, -1,  -1, 1, -1, -1, -1 };
    private static int[] activeFlags = new int[73];
    private static int maxCount;
    private static GameWorld[] entries;
    private static int[] entryKeys;
    private static boolean restartFlag;
    private static int groundY;

    private static boolean updateSlot(int index) {
        boolean changed = false;
        if ((cellFlags[index] & 1) != 0) {
            if (sprites[index] == null) {
                boolean flagA = (cellFlags[index] & 8) != 0;
                boolean flagB = (cellFlags[index] & 16) != 0;
                boolean flagC = (cellFlags[index] & 32) != 0;
                // loadVariant is set only while the current item is 140. It is reset right after
                // creation so it affects just this one renderer.
                if (loadSteps[stateIndex] == 140) {
                    if (stage == 0) {
                        // On 800-wide screens in stage 0 only slot 38 takes the variant. The other
                        // branches use fixed slot lists.
                        if (GLLib.screenWidth == 800) {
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
                    } else if (GLLib.screenWidth == 800) {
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
                        SpriteSheet.releaseModule();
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
                                    player.getChild().restartAnim();
                                }
                                // On later ticks modes 1 and 2 are re-aimed because the player or
                                // target may have moved. Mode 0 keeps its first destination.
                                if (1 == mode) {
                                    player.getChild().moveTo(player.posX + actionQueue[row][5], player.posY + actionQueue[row][6]);
                                } else if (2 == mode) {
                                    GameWorld target = GameWorld.findById(actionQueue[row][5]);
                                    player.getChild().moveTo(target.posX, target.posY + actionQueue[row][6]);
                                }
                                player.stepTowardChild();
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
            pendingStage = indexOfSlotCode(actionQueue[row][0]);
            // Zero is treated like a negative result and becomes -1.
            if (pendingStage <= 0) {
                pendingStage = -1;
            }
            releaseSpriteSlot(actionQueue[row][8], false);
            if (activeScriptId > 0) {
                activeScriptId = -1;
            }
            if (GameWorld.isPlayerIdle()) {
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
                if (!(entries[i].hashSeed == -86065491 || entries[i].hasFlag(128))) {
                    boolean wasFlagged = entries[i].hasFlag(128);
                    GameWorld gameWorld = entries[i];
                    gameWorld.setTarget(gameWorld.getAnim(), entries[i].hashSeed & -65536, 65535 & entries[i].hashSeed);
                    if (entries[i] == GameWorld.player) {
                        if (wasFlagged) {
                            entries[i].clearMotion();
                            SoundManager sprite = entries[i].anim;
                            sprite.setFrame(sprite.getFrameCount() - 1);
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
                    // In stage 0 the skip setting is stored in savedFlag.
                    savedFlag = skipScene;
                }
                // hasBonus makes the bonus dialog and its save happen once only.
                if (stage == 0 && !hasBonus) {
                    hasBonus = true;
                    dialogOpen = true;
                    saveProgress();
                }
                // Screen 16 switches only after a tap while restartFlag is set, or while
                // qplSetting is positive. Otherwise the request stays pending.
                if ((isTapGesture() && restartFlag) || qplSetting > 0) {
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
        GameWorld.createFromData(506, menuArgs).onPlaced(-1, -1);
        if (configBytes[(stage * 5) + 1] != -1) {
            GameWorld.createFromData(501, menuArgs).onPlaced(-1, -1);
        }
        if (configBytes[(stage * 5) + 2] != -1) {
            GameWorld.createFromData(502, menuArgs).onPlaced(-1, -1);
        }
        if (configBytes[(stage * 5) + 4] != -1) {
            GameWorld.createFromData(505, menuArgs).onPlaced(-1, -1);
        }
        if (configBytes[(stage * 5) + 3] != -1) {
            GameWorld.createFromData(504, menuArgs).onPlaced(-1, -1);
        }
        GameWorld.createFromData(500, menuArgs).onPlaced(-1, -1);
    }

    /**
     * From state 1 or 4, a request for state 2 becomes state 3. Asking for the current state does
     * nothing.
     */
    private static void setTouchPhase(int newState) {
        if (newState != touchPhase) {
            switch (touchPhase) {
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
            touchPhase = newState;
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

    static boolean isZonePressed(int zone) {
        return touchPressed && isInTouchZone(zone);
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

    static boolean isZoneReleased(int zone) {
        return touchReleased && isInTouchZone(zone);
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
        int pos = 0;
        // Each record has a type byte, six header bytes, a parameter count byte and then that many
        // shorts. A record with 4 parameters is 8 + 8 = 16 bytes long.
        while (pos < byteBuffer.length) {
            // record: type byte, six header bytes, parameter count byte, then the parameters as shorts
            int code = byteBuffer[pos] & 255;
            int argPos = pos + 1 + 2 + 2 + 2 + 1;
            // Parameters are numbered from 3, so column 6 is the fourth parameter and column 7 the
            // fifth.
            int col = 3;
            // The count byte is read once: argPos moves on with the parameters.
            int count = byteBuffer[argPos - 1] & 255;
            while (col < count + 3) {
                switch (code) {
                    case 12:
                        if (col == 7) {
                            // spriteId keeps its value across records and is not reset per record.
                            spriteId = readShort(byteBuffer, argPos);
                            break;
                        }
                        break;
                    case 14:
                        if (col == 6) {
                            spriteId = readShort(byteBuffer, argPos);
                            break;
                        }
                        break;
                    case 16:
                        if (col == 6) {
                            spriteId = readShort(byteBuffer, argPos);
                            break;
                        }
                        break;
                    case 22:
                        if (col == 6) {
                            spriteId = readShort(byteBuffer, argPos);
                            break;
                        }
                        break;
                    case 25:
                        if (col == 6) {
                            spriteId = readShort(byteBuffer, argPos);
                            break;
                        }
                        break;
                    case 38:
                        if (col == 7) {
                            spriteId = readShort(byteBuffer, argPos);
                            break;
                        }
                        break;
                }
                col++;
                argPos += 2;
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
            // Codes inside ShortTable.spriteSlots also map directly to a slot, with -1 meaning none.
            if (code < ShortTable.spriteSlots.length && ShortTable.spriteSlots[code] != -1) {
                activeFlags[ShortTable.spriteSlots[code]] = 1;
            }
            pos = argPos;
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
        if (activeFlags[23] == 1 || activeFlags[6] == 1 || isSpecialLevel()) {
            activeFlags[24] = 1;
        }
        if (activeFlags[35] == 1) {
            activeFlags[26] = 1;
            activeFlags[44] = 1;
        }
        if (stage == 6 || stage == 7) {
            activeFlags[47] = 1;
        }
        if (isSpecialLevel()) {
            activeFlags[26] = 1;
        }
        for (int id = 0; id < 73; id++) {
            // Slots not needed by this level are asked to release, except 51 and 69, which stay
            // loaded.
            if (activeFlags[id] == 0 && sprites[id] != null && id != 51 && id != 69) {
                setSpriteState(id, 65535, 1, 0);
            }
        }
        // The releases are processed at once, before the loaded slots are compared.
        updateAllSlots();
        // Slots already holding a renderer are unflagged, so only missing slots stay flagged.
        for (int id = 0; id < 73; id++) {
            if (activeFlags[id] == 1 && sprites[id] != null) {
                activeFlags[id] = 0;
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
                hit = intersects(touchX, touchY, 50, backButtonY - 50, 100, 100);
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

  public static int mapWidth;
  public static int mapHeight;
  private static int stepTotal;
  private static boolean requestBusy;
  private static int waitTicks;
  private static int requestTotal;
  private static int gapRight;
  private static int listX;
  private static int listWidth;
  private static int[] cachedValues;
  private static int[] cachedLimits;
  private static int menuLeft;
  private static int boxX;
  private static Texture[] fonts = new Texture[1];
  private static boolean soundQuestion;
  private static int[] customSteps;
  private static int cachedSpriteKey;
  static int baseFrame;
  private static int[] bonusTable;
  private static int[] delayTable;
  private static int[] durationTable;
  private static int[][] linkTable;
  private static int[] effectTable;
  private static int[] groupTable;
  private static int currentChannel;
  private static int[] costTable;
  private static int[] defaultTable;
  private static int[] jumpTable;
  private static int[] slotMap = new int[4];
  private static int[] slotTemplate = { 160, 161, 162, 163 };
  // The shop's four tab rows (shopTab 0 to 3), 64 high, in the 285-high box at menuCursorY.
  private static int[] menuEntries = { 110, 184, 258, 331 };
  private static int menuCursorY = 110;
  private static int[] menuOffsets = { 110, 184, 258, 331 };
  public static int hudX;
  public static int hudY;
  private static int barX;
  private static int barY;
  private static int[] statValues;
  private static int[] penaltyValues;
  public static int[] ammoValues;
  private static int[] enemyIdTable;
  private static int[] enemyXTable;
  private static int[] enemyYTable;
  private static int[] enemyStateTable;
  private static int[] enemyHpTable;
  private static int[] enemyLimitTable;
  static boolean loadingFlag;
  public static int[] priceTable;
  private static int[][] exitTable;
  private static boolean particlesActive;

  // Loading screen: 0 = enter, 1 = run one loading step, 2 = draw, 3 = leave
  /**
   * The loading step in progress as the step list runs (1 while loading, -1 once left).
   */
  private static void setLoadPhase(int phase) {
    loadingStep = phase;
  }

  /**
   * Step 23: releases the splash sheets, as leaving the splash does.
   */
  private static void clearSplash() {
    sprites[73] = null;
    sprites[74] = null;
  }

  private static void handleLoading(int message) {
    if (message == 0) {
      touchReleased = false;
      restartFlag = false;
      // Levels 2 and 9 show no loading text; message 2 skips the text for them too.
      if (lastLevel != 2 && lastLevel != 9) {
        if (stage == 0 && lastLevel != 15 && lastLevel != 22) {
          currentText = localizeString(296);
        } else {
          // Slots past the end of slotTemplate reuse slotTemplate[1], so a shorter template needs
          // at least two entries.
          for (int slot = 0; slot < slotMap.length; slot++) {
            if (slot >= slotTemplate.length) {
              slotMap[slot] = slotTemplate[1];
            } else {
              slotMap[slot] = slotTemplate[slot];
            }
          }
          currentText = localizeString(slotMap[GLLib.randomInt(0, slotMap.length - 1)]);
        }
        // Wrapped to 780, the width of the text box drawn in message 2.
        currentTextChars = fontLarge.wrapText(currentText, 780);
      }

      stopChannel(currentChannel);
      // Levels 28 and 29 keep the current step list and progress, so loading resumes where it
      // stopped instead of restarting.
      if (lastLevel != 28 && lastLevel != 29) {
        actionReady = false;
        actionPending = true;
        stateIndex = 0;
        // Fixed on entry; both the step advance and the bar width divide by it.
        stepTotal = loadSteps.length;
        requestBusy = false;
      }

      setLoadPhase(1);
      resetAlpha();
    }

    if (message == 3) {
      touchReleased = false;
      setLoadPhase(-1);
      // The step list survives only for 28 and 29, matching the resume rule on entry.
      if (currentParam != 28 && currentParam != 29) {
        loadSteps = null;
      }

      releaseSprites(true);
    }

    if (message == 1) {
      pulseAlpha();
      // Level 2 drops the pending key. Level 43 returns before any step runs, so this tick neither
      // loads nor advances. Every other level queues command 283.
      if (GLLib.getLastKey() == 19) {
        switch (lastLevel) {
          case 2:
            GLLib.pressedKey = -1;
            break;
          case 43:
            return;
          default:
            openDialog(-1, 283, false);
            break;
        }
      }

      // Any exception from a step is swallowed and the step still counts as done below, so a
      // failing load does not stall the loading screen.
      try {
        // A null or empty list runs no step. Once stateIndex reaches the end, further ticks only
        // reach the advance logic, where actionReady is already true.
        if (loadSteps != null && loadSteps.length > 0 && stateIndex < loadSteps.length) {
          switch (loadSteps[stateIndex]) {
            case 0:
              GLLib.closePack(true);
              break;
            case 1:
              openPack("/2");
              break;
            case 2:
              openPack(stagePacks[stage]);
              break;
            case 6:
              openPack("/7");
              break;
            case 8:
              openPack("/20");
              break;
            case 20:
              SpriteSheet.releasePages();

              for (int id = 0; id < 73; id++) {
                // Sprite ids 0 to 72 are reset unless either flag bit 0x44 is set, or the id is 51
                // or 69. cellFlags must hold at least 73 entries.
                if ((cellFlags[id] & 0x44) == 0 && id != 51 && id != 69) {
                  setSpriteState(id, 65535, 1, 0);
                }
              }

              updateAllSlots();
              break;
            case 21:
              SoundManager.createLayer(0);
              SoundManager.createLayer(1);
              SoundManager.createLayer(2);
              SoundManager.createLayer(3);
              SoundManager.createLayer(4);
              if (sprites[78] != null) {
                sprites[78].release();
                sprites[78].textures = null;
              }

              if (sprites[79] != null) {
                sprites[79].release();
                sprites[79].textures = null;
              }

              // Slots 80 and 81 had textures prepared in step 44, so their textures and caches are
              // cleared before release.
              if (sprites[80] != null) {
                sprites[80].clearTextures();
                sprites[80].releaseCaches();
                sprites[80].release();
                sprites[80].textures = null;
              }

              if (sprites[81] != null) {
                sprites[81].clearTextures();
                sprites[81].releaseCaches();
                sprites[81].release();
                sprites[81].textures = null;
              }

              if (sprites[82] != null) {
                sprites[82].release();
                sprites[82].textures = null;
              }

              sprites[78] = null;
              sprites[79] = null;
              sprites[80] = null;
              sprites[81] = null;
              sprites[82] = null;
              tileData = null;
              break;
            case 22:
              GameWorld.removeAllActors();
              frameData = null;
              shortTable = null;
              frameCounters = null;
              frameOffsets = null;
              particlesActive = false;
              particleSpawning = false;
              particleCount = 0;
              particlesReady = false;
              if (particles != null) {
                for (int slot = 0; slot < particles.length; slot++) {
                  particles[slot] = null;
                }

                particles = null;
              }

              GameWorld.releaseAll();
              clearButtons();
              busy = false;
              break;
            case 23:
              clearSplash();
              break;
            case 24:
              if (baseFrame != -1) {
                sprites[baseFrame].release();
                sprites[baseFrame].textures = null;
                sprites[baseFrame] = null;
                // Clearing the key forces step 51 to reload this sprite next time.
                cachedSpriteKey = -1;
              }

              clearButtons();
              break;
            case 30: {
              loadText("/EN", 1);
              // -1 means no stored mode, so the device language is used.
              if (language == -1) {
                int deviceLanguage = GLLib.getDeviceLanguage();
                (new StringBuffer("curDeviceLang :")).append(deviceLanguage).append(",saved device;").append(deviceLanguage).append(",game lan:").append(language).toString();
                language = deviceLanguage;
              }

              // Modes 6 and 5 share the "/BR" texts.
              if (language == 6) {
                language = 5;
              }

              // Any code not handled by the path switch becomes -1. It still loads "/EN" here, and
              // step 36, which runs later in bootSteps, turns -1 into screen 9 and mode 0.
              if (language != 2 && language != 0 && language != 1 && language != 4 && language != 3 && language != 5 && language != 10 && language != 11 && language != 16 && language != 15 && language != 17) {
                language = -1;
              }

              (new StringBuffer(" s_gameLanguage ====================== ")).append(language).toString();
              String languagePath;
              switch (language) {
                case 0:
                  languagePath = "/EN";
                  break;
                case 1:
                  languagePath = "/DE";
                  break;
                case 2:
                  languagePath = "/FR";
                  break;
                case 3:
                  languagePath = "/IT";
                  break;
                case 4:
                  languagePath = "/ES";
                  break;
                case 5:
                  languagePath = "/BR";
                  break;
                case 10:
                  languagePath = "/RU";
                  break;
                case 11:
                  languagePath = "/TR";
                  break;
                case 15:
                  languagePath = "/22";
                  break;
                case 16:
                  languagePath = "/21";
                  break;
                case 17:
                  languagePath = "/23";
                  break;
                default:
                  languagePath = "/EN";
                  break;
              }

              // Text parts 0 to 12 are loaded for the chosen language; step 50 later loads part
              // stage + 2.
              for (int part = 0; part < 13; part++) {
                loadText(languagePath, part);
              }
              break;
            }
            case 31:
              loadFonts();
              break;
            case 33: {
              openPack("/5");
              byte[] fontData = readBytes(0);
              fonts[0] = Texture.fromBytes(fontData, 0, fontData.length);
              GLLib.closePack(true);
              break;
            }
            case 34:
              Renderer.init(GloftTR2M.instance, GLLib.instance, GLLib.screenWidth, GLLib.screenHeight);
              break;
            case 35: {
              String value = GLLib.properties.getProperty("HAS-SOUND-QUESTION");
              if (value != null) {
                // True only when the property is exactly "0"; a missing property gives false.
                soundQuestion = value.compareTo("0") == 0;
                break;
              }
              soundQuestion = false;
              break;
            }
            case 36:
              if (language == -1) {
                currentScreen = 9;
                language = 0;
                break;
              }
              currentScreen = 5;
              if (!soundQuestion) {
                if (qplSetting >= 0) {
                  currentScreen = 5;
                } else {
                  currentScreen = 5;
                }
              }
              break;
            case 37:
              GLLib.openPack("/1");
              GLLib.colorTable = (int[]) GLLib.readArray(1);
              GLLib.readArray(0);
              GLLib.closePack(true);
              GameWorld.loadDefaults();
              GameWorld.initState();
              break;
            case 38:
              loadProgress();
              break;
            case 39:
              openPack("/0");
              SoundManager.init();
              SoundManager.setMasterVolume(100);

              // Marks each of ids 0 to 78 that has no sound; graphicsData must hold at least 79
              // entries.
              for (int id = 0; id < 79; id++) {
                if (!SoundManager.hasSound(id)) {
                  graphicsData[id] = 1;
                }
              }
              break;
            case 43:
              openPack("/8");
              break;
            case 44:
              AssetLoader.bulkLoading = true;
              // configBytes and spriteData hold five entries per stage. Entry 0 is the base frame
              // used by step 51, and entries 1 to 4 fill sprite slots 78 to 81. A value of -1
              // means the slot is empty, and the matching spriteData value minus 1 is passed to
              // setColor.
              if (configBytes[stage * 5 + 1] != -1) {
                sprites[78] = loadCell(configBytes[stage * 5 + 1], spriteData[stage * 5 + 1]);
                sprites[78].setPalette(spriteData[stage * 5 + 1] - 1);
              }

              if (configBytes[stage * 5 + 2] != -1) {
                sprites[79] = loadCell(configBytes[stage * 5 + 2], spriteData[stage * 5 + 2]);
                sprites[79].setPalette(spriteData[stage * 5 + 2] - 1);
              }

              if (configBytes[stage * 5 + 3] != -1) {
                sprites[80] = loadCell(configBytes[stage * 5 + 3], spriteData[stage * 5 + 3]);
                sprites[80].setPalette(spriteData[stage * 5 + 3] - 1);
                sprites[80].prepareTextures();
              }

              if (configBytes[stage * 5 + 4] != -1) {
                sprites[81] = loadCell(configBytes[stage * 5 + 4], spriteData[stage * 5 + 4]);
                sprites[81].setPalette(spriteData[stage * 5 + 4] - 1);
                sprites[81].prepareTextures();
              }

              AssetLoader.bulkLoading = false;
              break;
            case 45:
              applyFlagModes();
              break;
            case 46: {
              SoundManager.initLayers(GLLib.screenWidth, GLLib.screenHeight);
              // Uses the same configBytes entries as step 44, so a layer is attached only where
              // its sprite was loaded. Slots 78 to 81 go to layers 0, 1, 3 and 4.
              if (configBytes[stage * 5 + 1] != -1) {
                SoundManager.initLayer(0, GLLib.readBytes(4), GLLib.readBytes(2), GLLib.readBytes(3), sprites[78]);
              }

              if (configBytes[stage * 5 + 2] != -1) {
                SoundManager.initLayer(1, GLLib.readBytes(7), GLLib.readBytes(5), GLLib.readBytes(6), sprites[79]);
              }

              if (configBytes[stage * 5 + 3] != -1) {
                SoundManager.initLayer(3, GLLib.readBytes(10), GLLib.readBytes(8), GLLib.readBytes(9), sprites[80]);
              }

              if (configBytes[stage * 5 + 4] != -1) {
                SoundManager.initLayer(4, GLLib.readBytes(13), GLLib.readBytes(11), GLLib.readBytes(12), sprites[81]);
                SoundManager.getLayerWidth(4);
                SoundManager.getLayerHeight(4);
              }

              // Two shorts at offsets 0 and 2 give the map size in cells, at 40 units per cell.
              // For example, 25 cells become 1000.
              byte[] mapSize = readBytes(15);
              mapColumns = GLLib.readShort(mapSize, 0);
              mapRows = GLLib.readShort(mapSize, 2);
              mapWidth = mapColumns * 40;
              mapHeight = mapRows * 40;
              tileData = GLLib.readBytes(14);
              break;
            }
            case 47:
              buildMenu();
              // byteBuffer was filled by step 50, which comes earlier in levelSteps.
              saveData = null;
              loadActorDefinitions(byteBuffer);
              GameWorld.startLevel();
              initButtons();
              break;
            case 50: {
              int textPart = stage;
              byte[] levelData = readBytes(1);
              byte[] frameBytes = readBytes(0);
              byteBuffer = levelData;
              buildActiveFlags();
              loadFrames(frameBytes);
              String languagePath = "/EN";
              switch (language) {
                case 0:
                  languagePath = "/EN";
                  break;
                case 1:
                  languagePath = "/DE";
                  break;
                case 2:
                  languagePath = "/FR";
                  break;
                case 3:
                  languagePath = "/IT";
                  break;
                case 4:
                  languagePath = "/ES";
                  break;
                case 5:
                  languagePath = "/BR";
                  break;
                case 10:
                  languagePath = "/RU";
                  break;
                case 11:
                  languagePath = "/TR";
                  break;
                case 15:
                  languagePath = "/22";
                  break;
                case 16:
                  languagePath = "/21";
                  break;
                case 17:
                  languagePath = "/23";
                  break;
                default:
                  break;
              }

              textPart += 2;
              loadText(languagePath, textPart);
              resetLevelCounters(true);
              resetInputState();
              disabledMask = 0;
              break;
            }
            case 51: {
              byte palette = spriteData[stage * 5];
              baseFrame = configBytes[stage * 5];
              if (baseFrame != -1) {
                boolean cached = false;
                // The key packs frame and palette, so frame 5 with palette 2 gives 5 + (2 << 8) =
                // 517. The sprite is reloaded only when either value changes or the slot was
                // emptied. selectedIndex is refreshed only on a reload.
                if (cachedSpriteKey != -1 && sprites[baseFrame] != null && cachedSpriteKey == baseFrame + (palette << 8)) {
                  cached = true;
                }

                if (!cached) {
                  sprites[baseFrame] = loadCell(baseFrame, 1 << palette);
                  sprites[baseFrame].setPalette(palette);
                  cachedSpriteKey = baseFrame + (palette << 8);
                  int[] bounds = new int[4];
                  sprites[baseFrame].computeBoundsAt(bounds, 0, 0, 0);
                  selectedIndex = bounds[2];
                }
              }
              break;
            }
            case 54:
              openPack("/6");
              GameWorld.cellGrid = (int[][]) readArray(3);
              GameWorld.levelData = (int[]) readArray(0);
              GameWorld.ammoCounts = (int[]) readArray(1);
              GameWorld.costs = (int[]) readArray(6);
              GameWorld.animTableA = (int[]) readArray(7);
              GameWorld.defaultFrames = (int[]) readArray(4);
              GameWorld.animTableDefault = (int[]) readArray(5);
              GameWorld.fireFrames = (int[]) readArray(10);
              GameWorld.animTableG = (int[]) readArray(11);
              GameWorld.jumpFrames = (int[]) readArray(12);
              GameWorld.animTableH = (int[]) readArray(13);
              GameWorld.frameIds = (int[]) readArray(14);
              GameWorld.animTableB = (int[]) readArray(15);
              GameWorld.animDelays = (int[]) readArray(16);
              GameWorld.animTableD = (int[]) readArray(17);
              GameWorld.levelStats = (int[]) readArray(8);
              GameWorld.penaltyTable = (int[]) readArray(9);
              GameWorld.edgeLeft = (int[]) readArray(18);
              GameWorld.animTableE = (int[]) readArray(19);
              GameWorld.edgeRight = (int[]) readArray(20);
              GameWorld.animTableC = (int[]) readArray(21);
              GameWorld.deathFrames = (int[]) readArray(22);
              GameWorld.animTableF = (int[]) readArray(23);
              GameWorld.enemyIds = (int[]) readArray(25);
              GameWorld.enemyX = (int[]) readArray(24);
              GameWorld.enemyY = (int[]) readArray(27);
              GameWorld.enemyState = (int[]) readArray(29);
              GameWorld.enemyHp = (int[]) readArray(26);
              GameWorld.entryLinks = (int[][]) readArray(28);
              GameWorld.exitLinks = (int[][]) readArray(30);
              GameWorld.enemyLimits = (int[]) readArray(31);
              GLLib.closePack(true);
              break;
            case 55:
              // Buffers are allocated only once across loads.
              if (!GLLib.buffersReady) {
                GLLib.allocBuffers();
                SpriteSheet.getPixelScratch(SpriteSheet.colorBuffer);
              }
              break;
            case 56:
              initMenuLayouts();

              for (int entry = 0; entry < 42; entry++) {
                loadMenuLayout(entry);
              }

              Renderer.init(GloftTR2M.instance, GLLib.instance, GLLib.screenWidth, GLLib.screenHeight);
              break;
            case 57:
              sprites[0] = loadCell(0, 3);
              sprites[1] = loadCell(1, 1);
              sprites[64] = loadCell(64, 1);
              sprites[50] = loadCell(50, 1);
              sprites[68] = loadCell(68, 1);
              sprites[46] = loadCell(46, 1);
              break;
            case 58:
              SpriteSheet.initCaches();
              // Stages below 8 get a page pool of 200; later stages get 2000.
              if (stage < 8) {
                SpriteSheet.initPages(200);
              } else {
                SpriteSheet.initPages(2000);
              }

              if (sprites[3] != null) {
                sprites[3].initTextures();
              }

              if (sprites[11] != null) {
                sprites[11].initTextures();
              }

              if (sprites[25] != null) {
                sprites[25].initTextures();
              }
              break;
            case 59: {
              SpriteSheet.setCharBufferMode(language == 17);
              // Sprite 69 is loaded on demand, and its first two frames give the special character
              // sizes.
              if (sprites[69] == null) {
                openPack("/7");
                sprites[69] = loadCell(69, 1);
                GLLib.closePack(true);
              }

              int[] charMetrics = {sprites[69].getFrameWidth(0), sprites[69].getFrameHeight(0), sprites[69].getFrameWidth(1), sprites[69].getFrameHeight(1), fontLarge.getSpaceWidth(), fontLarge.getLineHeight()};
              fontLarge.setSpecialChars(keyChars, charMetrics);
              SpriteSheet.resetSeparator();
              break;
            }
            case 60:
              updateAllSlots();
              break;
            case 140:
              if (!requestBusy) {
                requestBusy = true;
                requestTotal = countActiveSlots();
                (new StringBuffer("[0/")).append(requestTotal).append("] - EXECUTE SPRITE REQUESTS");
              }

              requestBusy = updateSlots();
              break;
            case 141:
              if (!requestBusy) {
                requestBusy = true;
                requestTotal = countUnlocked();
                (new StringBuffer("[0/")).append(requestTotal).append("] - EXECUTE SOUND REQUESTS");
              }

              requestBusy = checkSlots();
              break;
            default:
              break;
          }
        }
      } catch (Exception ignored) {
      }

      // A pending request keeps the current step; otherwise move to the next one
      if (!actionReady) {
        // Steps 140 and 141 leave requestBusy true while work remains, which holds stateIndex on
        // the same step and counts waitTicks for the bar. When the last step finishes, actionReady
        // is set and no further steps run.
        if (requestBusy) {
          ++waitTicks;
        } else {
          ++stateIndex;
          waitTicks = 0;
          if (stateIndex >= stepTotal) {
            actionReady = true;
          }
        }
      }

      checkPendingAction();
    }

    if (message == 2) {
      setClip(0, 0, GLLib.screenWidth, GLLib.screenHeight);
      setColor(0);
      fillRect(0.0F, 0.0F, GLLib.screenWidth, GLLib.screenHeight);
      drawOverlay();
      setColor(16777215);
      sprites[1].drawFrame(graphics, 1, (float) barX, (float) barY, 0);
      if (lastLevel != 2 && lastLevel != 9) {
        // Sprite 0 may have been released, so it is reloaded here before drawing.
        if (sprites[0] == null) {
          openPack("/7");
          sprites[0] = loadCell(0, 1);
          GLLib.closePack(true);
        }

        if (stage == 0 && lastLevel != 15 && lastLevel != 22) {
          GLLib.setColor(Integer.MIN_VALUE);
          // A 780 by 260 box centered horizontally, with its top 100 above the vertical center.
          GLLib.fillRect((GLLib.screenWidth >> 1) - 390, (GLLib.screenHeight >> 1) + 30 - 130, 780.0F, 260.0F);
          currentTextChars = fontSmall.wrapText(currentText, 780);
          fontSmall.setTextStyle(8);
          fontSmall.drawTextWrap(graphics, currentText, currentTextChars, GLLib.screenWidth >> 1, (GLLib.screenHeight >> 1) + (language == 8 ? 7 : 17), 20, 3);
        } else {
          fontLarge.drawTextWrap(graphics, currentText, currentTextChars, GLLib.screenWidth >> 1, GLLib.screenHeight >> 1, 2, 33);
        }

        // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks, and only after all
        // steps are done.
        if (actionReady && (System.currentTimeMillis() & 0x200L) != 0L) {
          fontSmall.drawString(graphics, localizeString(38), GLLib.screenWidth >> 1, 460, 33);
          restartFlag = true;
        }
      }

      // Progress bar width, advancing inside a step while requests are pending
      int barWidth;
      // Progress bar width out of 780. Each finished step adds 780 / stepTotal. While a request
      // step is pending, the bar creeps from the end of the current step toward the end of the
      // next one. For example, stepTotal 20, stateIndex 4, requestTotal 10, waitTicks 2 gives
      // stepStart 195 and a target of 234, so the width is 39 * 3 / 10 + 195 = 206. An empty step
      // list shows a full bar.
      if (stepTotal == 0) {
        barWidth = 780;
      } else {
        if (requestBusy && requestTotal > 0) {
          int nextStep = stateIndex + 2 < stepTotal ? stateIndex + 2 : stepTotal;
          int stepStart = (stateIndex + 1) * 780 / stepTotal;
          barWidth = nextStep * 780 / stepTotal;
          int partialWidth = (barWidth - stepStart) * (waitTicks + 1) / requestTotal + stepStart;
          // Once waitTicks + 1 passes requestTotal, the interpolation would overshoot, so the
          // width stays at the next step's end.
          if (partialWidth <= barWidth) {
            barWidth = partialWidth;
          }
        } else {
          barWidth = (stateIndex + 1) * 780 / stepTotal;
        }

        if (barWidth > 780) {
          barWidth = 780;
        }
      }

      setColor(9437184);
      barWidth -= 2;
      setClip(barX, barY, barWidth, 12);
      // Frame 2 is drawn after the fill so it sits on top of the bar.
      sprites[1].drawFrame(graphics, 2, (float) barX, (float) barY, 0);
      setClip(0, 0, GLLib.screenWidth, GLLib.screenHeight);
    }
  }

  private static void drawOptionMenu(int selected) {
    menuLeft = menuX;
    // overlayX is the row column 43 right of the menu base, boxX lies just past the 156-wide rows,
    // and gapRight is the remaining width to the screen edge. For example, base 100 on an 800
    // screen gives 143, 299 and 501, with listWidth 165.
    boxX = (overlayX = menuLeft + 43) + 156;
    gapRight = GLLib.screenWidth - boxX;
    listX = overlayX - 9;
    listWidth = boxX - listX;
    // Language 17 mirrors the layout: the box moves to the left edge and the row column starts at
    // gapRight.
    if (language == 17) {
      boxX = 0;
      overlayX = gapRight;
      listX = gapRight;
    }

    // State 18, and state 30 when entered from level 18, draw sprite 1 as the background instead
    // of the HUD. It is shifted 27 left on 800-wide screens.
    if (currentState != 18 && (currentState != 30 || lastLevel != 18)) {
      renderHud();
      if (currentState == 25 || currentState == 20 || currentState == 30 && lastLevel != 18) {
        fillGradient(0.0F, 0.0F, GLLib.screenWidth, GLLib.screenHeight, -603979776, -603979776, 32);
      }
    } else {
      if (sprites[1] == null) {
        openPack("/7");
        sprites[1] = loadCell(1, 1);
        GLLib.closePack(true);
      }

      sprites[1].drawFrame(graphics, 0, GLLib.screenWidth == 800 ? -27.0F : 0.0F, 0.0F, 0);
    }

    fillGradient(boxX, menuCursorY, gapRight, 285.0F, -670664295, -671013041, 32);

    // The selected row is skipped here and drawn as the highlight bar from menuOffsets[selected]
    // instead.
    for (int row = 0; row < menuEntries.length; row++) {
      if (selected != row) {
        fillGradient(overlayX, menuEntries[row], 156.0F, 64.0F, -670873748, -671014325, language == 17 ? 4 : 8);
      }
    }

    setClip(listX, menuOffsets[selected], listWidth, 64);
    fillGradient(listX, menuOffsets[0], listWidth, 285.0F, -670664295, -671013041, 32);
    setClip(0, 0, GLLib.screenWidth, GLLib.screenHeight);
  }

	static int itemValue;
	static int playTime;
	static int totalScore;
	private static boolean musicOn;
	private static int dragging;
	private static int lastOpenChapter;
	private static int lastOpenChallenge;
	static int menuOffset;
	private static boolean draggingSlot;
	private static boolean titleReady;
	public static int viewX;
	private static long idleTime;
	private static byte flagsB;
	private static int backButtonY;
	private static int[] stageContinues = new int[11];
	private static int[] stageCleared = new int[11];

	/**
	 * Walks the active indices in order and stops at the first one whose syncSlot fails. Returns
	 * true only when that failure had a later active index after it. Returns false when no index
	 * is active, when every index synced, or when the last index failed.
	 */
	private static boolean checkSlots() {
		int slot = findActiveIndex(0);
		boolean allLoaded = (slot == -1);
		while (!allLoaded) {
			boolean loaded = (!allLoaded && syncSlot(slot));
			slot++;
			slot = findActiveIndex(slot);
			allLoaded = (!loaded || slot == -1);
		}
		return slot >= 0;
	}
	
	/**
	 * Counts the first 79 entries whose bit 0 is set. graphicsData must hold at least 79 bytes.
	 */
	private static int countUnlocked() {
		int n = 0;
		for (int i = 0; i < 79; i++)	{
			if ((graphicsData[i] & 1) != 0)	{
				n++;
			}
		}
		return n;
	}

	private static void updateMenu(int message) {
		
		if (message == 0) {
			setSlotState(0, true, true);
			resetTouchState();
			// Slot 0 is marked 0 before it is reset and 1 once visible. Exit marks it 2.
			buttonStates[0] = 0;
			resetPage(0);
			setSpriteVisible(0, true);
			updateSoftKeys(false);
			buttonStates[0] = 1;
			if (!SoundManager.isPlaying(musicChannel) || SoundManager.getCurrentSound(musicChannel) != 0)
				playMusic(0, true);
			resetAlpha();
			for (int i = 0; i < GameWorld.sharedCounters.length; i++)
				GameWorld.sharedCounters[i] = 0;
			touchReleased = false;
		}
		if (message == 3) {			
			buttonStates[0] = 2;
			setSlotState(0, false, false);
			setSpriteVisible(0, false);
		}
		if (message == 4) {
			playMusic(0, true);
			screenHidden = false;
			
		}
		if (message == 1) {
			// While qplSetting is positive, action 3 is forced every frame, and that action
			// leads to level 41.
			if (qplSetting > 0) {
				touchResult = 3;
			}
			if (!isTileFlagSet(2, 16)) {
				// The highlighted tile toggles once every 8 frames. hasBonus decides which tile
				// blinks and which is forced.
				if (frameCounter % 8 == 0) {
					if (hasBonus) {
						if (language == 0) {
							setTileFlagOn(2, 14, (getTileAttr(2, 14, 0x0a) != 0x01));
							setTileFlagOn(2, 18, !hasBonus);
						} else {
							setTileFlag18(2, 24, (getTileAttr(2, 24, 0x012) != 0x01));
							setTileFlagOn(2, 24, !hasBonus);
						}
					} else {
						if (language == 0) {
							setTileFlagOn(2, 18, (getTileAttr(2, 18, 0x0a) != 0x01));
							setTileFlagOn(2, 14, hasBonus);
						} else {
							setTileFlag18(2, 23, (getTileAttr(2, 23, 0x012) != 0x01));
							setTileFlagOn(2, 23,  hasBonus);
						}
					}
				}
				if (touchReleased && (intersects(touchX, touchY, 0, 100, GLLib.screenWidth, GLLib.screenHeight - 200) || intersects(touchX, touchY, 150, 0, GLLib.screenWidth - 300, 101))) {
					playEffect(0x29);
					stage = lastMenuItem;
					firstRun = false;
					if (!hasBonus) {
						skipScene = true;
					} else {
						skipScene = false;
					}
					currentScreen = 0x10;
					loadSteps = levelSteps;
					setLevel(4);
				}
				if (GLLib.getLastKey() == 0x13) {
					playEffect(0x28);
					if (isTileFlagSet(2, 16)) {
						updateSoftKeys(false);
					} else {
						setLevel(27);
					}
				}
				pulseAlpha();
			} else {
				if (GLLib.getLastKey() == 0x13) {
					playEffect(0x28);
					updateSoftKeys(false);
				}
			}
		


			// The pending action runs once and is then cleared to -1, so a tap triggers a single
			// frame only.
			if (touchResult != -1) {
				switch (touchResult) {
					case 0x01: {
						playEffect(0x28);
						updateSoftKeys(true);
						break;
					}
					case 0x04: {
						playEffect(0x28);
						setLevel(0x23);
						break;
					}
					case 0x10: {
						// Resets progress: saveProgress stores lastMenuItem 0 before saveScores
						// writes lastOpenChapter 0. saveScores also sets dialogOpen.
						playEffect(0x28);
						skipScene = false;
						stage = 0;
						lastMenuItem = 0;
						saveProgress();
						lastOpenChapter = 0;						
						saveScores();
						currentScreen = 0x10;
						loadSteps = levelSteps;
						setLevel(4);
						break;
					}
					case 0x05: {
						playEffect(0x28);
						setLevel(8);
						break;
					}
					case 0x03: {
						playEffect(0x28);
						setLevel(41);
						break;
					}
					case 0x11: {
						playEffect(0x28);
						updateSoftKeys(false);
						break;
					}
					case 0x13: {
						playEffect(0x28);
						setLevel(74);
						break;
					}
					case 0x06: {
						playEffect(0x28);
						setLevel(18);
						break;
					}
					default:
						break;
				}
				touchResult = -1;
			}
			// Tile 19's flags mirror the held state each frame, both on and off.
			if (KeyInput.isMoreGamesEnabled()) {
				setTileFlagBit(2, 19, true);
				setFlagMask(2, 19, true);
			} else {
				setTileFlagBit(2, 19, false);
				setFlagMask(2, 19, false);
			}
			// Clearing here means a tap only counts in the frame touchReleased was set.
			touchReleased = false;
		}
		
		if (message == 2) {
			drawOverlay();
			drawLayer(0, false);
		}		
	}

	/**
	 * Read-modify-write: only the offsets below change and every other byte goes back as loaded,
	 * so the counters and score blocks survive. Ints are big-endian; effectsSlider 0x01020304 becomes bytes
	 * 01 02 03 04 at 0x08..0x0b.
	 */
	private static void saveProgress() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		data[0x00] = 0x01;
		data[0x01] = (byte)language;
		data[0x02] = channelActive[0] ? (byte)0x01 : (byte)0x00;
		data[0x03] = channelActive[2] ? (byte)0x01 : (byte)0x00;
		data[0x04] = (byte)effectsVolume;
		data[0x05] = (byte)musicVolume;
		data[0x08] = (byte)(effectsSlider >> 24);
		data[0x09] = (byte)(effectsSlider >> 16);
		data[0x0a] = (byte)(effectsSlider >> 8);
		data[0x0b] = (byte)(effectsSlider);
		data[0x0c] = (byte)(musicSlider >> 24);
		data[0x0d] = (byte)(musicSlider >> 16);
		data[0x0e] = (byte)(musicSlider >> 8);
		data[0x0f] = (byte)(musicSlider);
		data[0x06] = (byte)(musicOn ? 1 : 0);
		data[0x10] = (byte)(hasBonus ? 1 : 0);
		data[0x1f] = (byte)lastMenuItem;
		data[0x11] = (byte)(dialogOpen ? 1 : 0);
		try {
			saveRecord("THOR_THE_DARK_WORLD", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void updateLevel(int message) {
		if (message == 0) {
			playMusic(0, true);
			setSlotState(mapFrameId(language, 5), true, true);
			resetTouchState();
			buttonStates[mapFrameId(language, 5)] = 0;
			resetPage(mapFrameId(language, 5));
			setSpriteVisible(mapFrameId(language, 5), true);
			menuIndex = remapFrame(language, 7);
			musicTrackX = getTileAttr(menuIndex, 19, 2);
			musicTrackY = getTileAttr(menuIndex, 19, 3);
			effectsTrackX = getTileAttr(menuIndex, 16, 2);
			effectsTrackY = getTileAttr(menuIndex, 16, 3);
			showVolumeSliders(musicSlider, effectsSlider);
			buttonStates[mapFrameId(language, 5)] = 1;
			resetAlpha();
			if (language == 0x11) {
				setTileFlagOn(0x29, 9, false);
				setTileFlag18(0x29, 13, true);
				setTileFlagOn(0x29, 10, false);
				setTileFlag18(0x29, 14, true);
				setTileFlagOn(0x29, 11, false);
				setTileFlag18(0x29, 15, true);
			}
			// Every language other than 0 turns tiles 9-11 off and 13-15 on for screen 7. Language 0x11
			// also does this for screen 0x29.
			if (language != 0) {
				setTileFlagOn(0x07, 9, false);
				setTileFlag18(0x07, 13, true);
				setTileFlagOn(0x07, 10, false);
				setTileFlag18(0x07, 14, true);
				setTileFlagOn(0x07, 11, false);
				setTileFlag18(0x07, 15, true);
			}
		}
		if (message == 4) {
			playMusic(0, true);
			screenHidden = false;
		}
		if (message == 3) {
			buttonStates[mapFrameId(language, 5)] = 2;
			setSlotState(mapFrameId(language, 5), false, false);
			setSpriteVisible(mapFrameId(language, 5), false);
			// Leaving this screen always writes the slider positions and flags to the record.
			saveProgress();
		}
		if (message == 1) {
			pulseAlpha();
			if (GLLib.getLastKey() == 0x13) {
				setLevel(8);
				playEffect(40);
			}
			if (touchResult != -1) {
				switch (touchResult) {
					case 0x15: {
						if (language == 0x11) {
							// In language 0x11 the slider runs reversed: pos = base + 206 - tile - 34,
							// so tile == base gives 172 and tile == base + 172 gives 0. 0xce is
							// 206 and 0x22 is 34.
							effectsSlider = musicTrackX + 0xce - getTileAttr(menuIndex, 0x12, 2) - 0x22;
							musicSlider = musicTrackX + 0xce - getTileAttr(menuIndex, 0x15, 2) - 0x22;
						} else {
							musicSlider = getTileAttr(menuIndex, 21, 2) - musicTrackX;
							effectsSlider = getTileAttr(menuIndex, 18, 2) - musicTrackX;
						}
						// Track length is 206, so musicSlider 103 gives volume 50 and the default 172
						// gives 17200/206 = 83.
						setVolume(0, (musicSlider * 100) / 206);
						playMusic(5, false);
						showVolumeSliders(musicSlider, effectsSlider);
						saveSoundSettings();
						break;
					}
					case 0x01: {
						playEffect(0x28);
						setLevel(35);
						break;
					}
					case 0x03: {
						playEffect(0x28);
						setLevel(6);
						break;
					}
					case 0x02: {
						playEffect(0x28);
						setLevel(41);
						break;
					}
					case 0x08: {
						playEffect(0x28);
						setLevel(18);
						break;
					}
					case 0x0c: {
						playEffect(0x28);
						setLevel(8);
						break;
					}
					case 0x16: {
						// Both channels follow channel 0's state, so this toggles them together.
						if (channelActive[0]) {
							clearAllCounters();
						}
						setChannelsOn(2, !channelActive[0]);
						setChannelsOn(0, !channelActive[0]);
						if (!channelActive[0]) {
							showVolumeSliders(0, 0);
						} else {
							if (savedMusicSlider == 0 && savedEffectsSlider == 0) {
								setVolume(0, 100);
								setVolume(2, 100);
							}
							// Restores the saved positions unless both are zero. In that case both
							// channels restart at 172 and volume 100.
							musicSlider = (savedMusicSlider != 0 || savedEffectsSlider != 0) ? savedMusicSlider : 172;
							effectsSlider = (savedMusicSlider != 0 || savedEffectsSlider != 0) ? savedEffectsSlider : 172;
							showVolumeSliders(musicSlider, effectsSlider);
						}
						playEffect(0x28);
						playMusic(5, false);
						saveSoundSettings();
						break;
					}
					default:
						break;
				}
				touchResult = -1;
			}
			// The hit row spans the 17-pixel handle plus 2 pixels on each side: musicTrackY - 2
			// to musicTrackY + 19, shifted by offsetY.
			if ((isTouchHeld() || isDragging()) && prevCurrentY <= musicTrackY + 17 + 2 + ScreenConstants.offsetY && prevCurrentY >= musicTrackY - 2 + ScreenConstants.offsetY) {
				if (!channelActive[0]) {
					setChannelsOn(2, true);
					setChannelsOn(0, true);
					playMusic(0, true);
				} else {
					dragSlider(menuIndex, 21);
					if (language != 0x11) {
						musicSlider = getTileAttr(menuIndex, 21, 2) - effectsTrackX;
					} else {
						musicSlider = effectsTrackX + 206 - getTileAttr(menuIndex, 21, 2) - 34;
					}
					setVolume(0, (musicSlider * 100) / 206);
					playMusic(5, false);
				}
				dragSlider(menuIndex, 21);
				if (language != 0x11) {
					musicSlider = getTileAttr(menuIndex, 21, 2) - effectsTrackX;
				} else {
					musicSlider = effectsTrackX + 206 - getTileAttr(menuIndex, 21, 2) - 34;
				}
				showVolumeSliders(musicSlider, effectsSlider);
				setVolume(0, (musicSlider * 100) / 206);
			}
			if ((isTouchHeld() || isDragging()) && prevCurrentY <= effectsTrackY + 17 + 2 + ScreenConstants.offsetY && prevCurrentY >= effectsTrackY - 2 + ScreenConstants.offsetY) {
				// Only this row arms draggingSlot. The release branch below then stores both
				// positions and persists them once.
				draggingSlot = true;
				if (!channelActive[2]) {
					setChannelsOn(2, true);
					setChannelsOn(0, true);
					playMusic(0, true);
				}
				dragSlider(menuIndex, 18);
				if (language != 0x11) {
					effectsSlider = getTileAttr(menuIndex, 18, 2) - effectsTrackX;
				} else {
					effectsSlider = effectsTrackX + 206 - getTileAttr(menuIndex, 18, 2) - 34;
				}
				showVolumeSliders(musicSlider, effectsSlider);
				setVolume(2, (effectsSlider * 100) / 206);
			}
			// On release the positions are re-derived from the tile attributes rather than from
			// the drag values, then saved.
			if (isTouchLifted()) {
				if (draggingSlot) {
					draggingSlot = false;
					touchPhase = 0;
					if (language == 0x11) {
						effectsSlider = musicTrackX + 0xce - getTileAttr(menuIndex, 0x12, 2) - 0x22;
						musicSlider = musicTrackX + 0xce - getTileAttr(menuIndex, 0x15, 2) - 0x22;
					} else {
						musicSlider = getTileAttr(menuIndex, 21, 2) - musicTrackX;
						effectsSlider = getTileAttr(menuIndex, 18, 2) - musicTrackX;
					}
					setVolume(2, (effectsSlider * 100) / 206);
					playEffect(0x28);
					showVolumeSliders(musicSlider, effectsSlider);
					saveSoundSettings();
				}
			}
		}
		if (message == 2) {
			drawOverlay();
			drawLayer(mapFrameId(language, 5), false);
			// Draws each slider's filled part up to its current position attribute.
			drawHighlight(menuIndex, 21, getTileAttr(menuIndex, 21, 2));
			drawHighlight(menuIndex, 18, getTileAttr(menuIndex, 18, 2));
		}
	}

	private static void loadProgress() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		// The record is valid only when it is at least 296 bytes and byte 0 is 1. Six blocks of 11
		// big-endian ints sit at 32, 76, 120, 164, 208 and 252; 252 + 44 = 296 is the record's
		// end.
		if (data != null && data.length >= 296 && data[0] == 1) {
			if (lastLevel == 2) {
				language = data[1];
			} else {
				musicOn = (data[0x06] == 1);
				hasBonus = (data[0x10] == 1);
				dialogOpen = (data[0x11] == 1);
				try {
					SoundManager.setMasterVolume(data[4]);
				} catch (Exception ex2) {}
				effectsSlider = ((data[8] & 0xFF) << 24) | ((data[9] & 0xFF) << 16) | ((data[0xA] & 0xFF) << 8) | (data[0xB] & 0xFF);
				musicSlider = ((data[0xC] & 0xFF) << 24) | ((data[0xD] & 0xFF) << 16) | ((data[0xE] & 0xFF) << 8) | (data[0xF] & 0xFF);
				// Masked to 0..255, so a stored byte of 0xC8 reads as 200.
				effectsVolume = (data[4] & 0xFF);
				musicVolume = (data[5] & 0xFF);
				coins = ((data[0x12] & 0xFF) << 24) | ((data[0x13] & 0xFF) << 16) | ((data[0x14] & 0xFF) << 8) | (data[0x15] & 0xFF);
				// coinsText is always derived from coins and is recomputed whenever coins is
				// loaded or reset.
				coinsText = GameWorld.scrambleInt(coins);
				GameWorld.weaponLevel = data[0x16];
				GameWorld.armorLevel = data[0x17];
				itemA = data[0x18];
				itemB = data[0x19];
				difficulty = data[0x1a];
				flagBits = data[0x1b];
				flagsB = data[0x1c];
				lastOpenChapter = data[0x1d];
				lastOpenChallenge = data[0x1e];
				lastMenuItem = data[0x1f];
				for (int i = 0; i < 11; i++)
					stageDefeated[i] = ((data[(i << 2) + 32] & 0xFF) << 24) | ((data[(i << 2) + 32 + 1] & 0xFF) << 16) | ((data[(i << 2) + 32 + 2] & 0xFF) << 8) | (data[(i << 2) + 32 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					stageSeconds[i] = ((data[(i << 2) + 76] & 0xFF) << 24) | ((data[(i << 2) + 76 + 1] & 0xFF) << 16) | ((data[(i << 2) + 76 + 2] & 0xFF) << 8) | (data[(i << 2) + 76 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					stageBestCombo[i] = ((data[(i << 2) + 120] & 0xFF) << 24) | ((data[(i << 2) + 120 + 1] & 0xFF) << 16) | ((data[(i << 2) + 120 + 2] & 0xFF) << 8) | (data[(i << 2) + 120 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					stageContinues[i] = ((data[(i << 2) + 164] & 0xFF) << 24) | ((data[(i << 2) + 164 + 1] & 0xFF) << 16) | ((data[(i << 2) + 164 + 2] & 0xFF) << 8) | (data[(i << 2) + 164 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					stageScore[i] = ((data[(i << 2) + 208] & 0xFF) << 24) | ((data[(i << 2) + 208 + 1] & 0xFF) << 16) | ((data[(i << 2) + 208 + 2] & 0xFF) << 8) | (data[(i << 2) + 208 + 3] & 0xFF);
				for (int i = 0; i < 11; i++)
					stageCleared[i] = ((data[(i << 2) + 252] & 0xFF) << 24) | ((data[(i << 2) + 252 + 1] & 0xFF) << 16) | ((data[(i << 2) + 252 + 2] & 0xFF) << 8) | (data[(i << 2) + 252 + 3] & 0xFF);
				setChannelsOn(0, (data[2] == 1));
				setChannelsOn(2, (data[3] == 1));
			}
		} else if (lastLevel == 2) {
			language = -1;
		} else {
			firstRun = true;
			dialogOpen = false;
			// The blank record is stored before saveProgress runs, because saveProgress reads the
			// record back and patches it. Byte 1 is -1, the same value launchMode 2 assigns when
			// no valid record exists.
			byte[] blank = new byte[296];
			blank[1] = -1;
			try {
				saveRecord("THOR_THE_DARK_WORLD", blank);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			hasBonus = false;
			dialogOpen = false;
			lastOpenChapter = 0;
			lastOpenChallenge = 0;
			lastMenuItem = 0;
			loadRecord("THOR_THE_DARK_WORLD");
			hasBonus = false;
			coins = 0;
			coinsText = GameWorld.scrambleInt(0);
			GameWorld.weaponLevel = 0;
			GameWorld.armorLevel = 0;
			itemA = 0;
			itemB = 0;
			difficulty = 0;
			flagBits = 0;
			flagsB = 0;
			for (int i = 0; i < 11; i++)
				stageDefeated[i] = 0;
			for (int i = 0; i < 11; i++)
				stageSeconds[i] = 0;
			for (int i = 0; i < 11; i++)
				stageBestCombo[i] = 0;
			for (int i = 0; i < 11; i++)
				stageContinues[i] = 0;
			for (int i = 0; i < 11; i++)
				stageScore[i] = 0;
			for (int i = 0; i < 11; i++)
				stageCleared[i] = 0;
			setChannelsOn(2, true);
			setChannelsOn(0, true);
			musicSlider = 172;
			effectsSlider = 172;
			effectsVolume = 100;
			musicVolume = 100;
			try {
				SoundManager.setMasterVolume(100);
			} catch (Exception ex) {}
			saveProgress();
		}
	}

	private static void updateSplash(int message) {
		if (message == 0) {
			stopChannel(musicChannel);
			playMusic(0, true);
			titleReady = false;
			splashStartTime = System.currentTimeMillis();
			currentText = localizeString(0x6e);
			currentText = formatString(currentText, GLLib.midlet.getProperty("MIDlet-Version"));
			currentTextChars = fontLarge.wrapText(currentText, GLLib.screenWidth - 20);
			stateIndex = GLLib.screenHeight - 32;
		}
		if (message == 1) {
			// highest pressed key index, or -1 when none is pressed
			int key = -1;
			if (GameConfig.useKeyArray) {
				for (int k = GLLib.keyCount - 1; k >= 0; k--) {
					if (GLLib.keyStates[k] == 1) {
						key = k;
						break;
					}
				}
			} else if (GLLib.keyMask != 0) {
				for (int k = GLLib.keyCount - 1; k >= 0; k--) {
					if ((GLLib.keyMask & 1 << k) != 0) {
						key = k;
						break;
					}
				}
			}
			if (key == 0x13) {
				playEffect(0x28);
				loadSteps = menuSteps;
				currentScreen = 6;
				setLevel(4);
			}
			if (!isTouchLifted()) {
				// Auto-scroll wraps the text. With screenHeight 480, stateIndex starts at 448 and
				// wraps back to 448 once below -10452. If it goes above 448, it jumps to -10352.
				stateIndex -= scrollSpeed;
				if (stateIndex < GLLib.screenHeight - 32 - 9200 - 1700) {
					stateIndex = GLLib.screenHeight - 32;
				}
				if (stateIndex > GLLib.screenHeight - 32) {
					stateIndex = (GLLib.screenHeight - 32) - 9100 - 1700;
				}
			}
			// The back button only responds after the 2-second notice, once titleReady is set. Its
			// hit box is x 50..150 and backButtonY ± 50, centred on where the sprite is drawn.
			if (isTouchLifted() && titleReady && prevPressX >= 50 && prevPressY >= (backButtonY - 50) && prevPressX <= 150 && prevPressY <= (backButtonY + 50)) {
				stopChannel(musicChannel);
				playEffect(0x28);
				loadSteps = menuSteps;
				currentScreen = 6;
				setLevel(4);
			}
			if (isDragging()) {
				if (dragging != 0) {
					if (prevCurrentY - prevPressY < 0) {
						stateIndex -= 20;
					}
					if (prevCurrentY - prevPressY > 0) {
						stateIndex += 20 - scrollSpeed;
					}
				}
			}
		}
		if (message == 4) {
			playMusic(0, true);
			screenHidden = false;
		}
		if (message == 2) {
			GLLib.fillGradient(fadeX, 0.0f, fadeWidth, GLLib.screenHeight, 0xd8067999, 0xd801274f, 0x20);
			// For the first 2000 ms a single centred string is shown instead of the scrolling
			// text.
			if (System.currentTimeMillis() < splashStartTime + 2000L) {
				fontSmall.setPalette(5);
				fontSmall.drawString(graphics, localizeString(0x89), GLLib.screenWidth >> 1, GLLib.screenHeight >> 1, 0x11);
			} else {
				titleReady = true;
				fontLarge.setPalette(4);
				fontLarge.drawTextWrap(graphics, currentText, currentTextChars, GLLib.screenWidth >> 1, stateIndex, 999, 0x11);
				fillGradient(0.0f, GLLib.screenHeight >> 1, GLLib.screenWidth, GLLib.screenHeight >> 1, 0xff000000, 0x00000000, 0x10);
				// The frame index cycles through the animation length reported by getFlagByte(1).
				sprites[18].drawAnimFrame(GLLib.graphics, 1, frameCounter % sprites[18].getFrameCount(1), 100, backButtonY, 0x00000000);
			}
		}
	}

	/**
	 * Coins are stored big-endian at 0x12..0x15 and also copied into saveData when it exists.
	 * Expects the record to exist; loadProgress creates it on first run.
	 */
	private static void saveCounters() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		data[0x12] = (byte)(coins >> 24);
		data[0x13] = (byte)(coins >> 16);
		data[0x14] = (byte)(coins >> 8);
		data[0x15] = (byte)(coins);
		if (saveData != null) {
			writeInt(saveData, 0, coins);
		}
		data[0x16] = (byte)GameWorld.weaponLevel;
		data[0x17] = (byte)GameWorld.armorLevel;
		data[0x18] = (byte)itemA;
		data[0x19] = (byte)itemB;
		data[0x1a] = (byte)difficulty;
		data[0x1b] = flagBits;
		try {
			saveRecord("THOR_THE_DARK_WORLD", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True when any bit of value is set in flagBits.
	 */
	static boolean hasFlagA(int value) {
		return (flagBits & value) != 0;
	}

	/**
	 * Always sets dialogOpen and persists it together with the scores.
	 */
	private static void saveScores() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		dialogOpen = true;
		data[0x11] = (byte)(dialogOpen ? 1 : 0);
		data[0x1d] = (byte)lastOpenChapter;
		data[0x1e] = (byte)lastOpenChallenge;
		try {
			saveRecord("THOR_THE_DARK_WORLD", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean hasFlagB(int value) {
		return (flagsB & value) != 0;
	}

	/**
	 * Like saveScores, this forces dialogOpen to true in memory and in the record.
	 */
	private static void saveFlagsB() {
		byte[] data = loadRecord("THOR_THE_DARK_WORLD");
		dialogOpen = true;
		data[0x11] = (byte)(dialogOpen ? 1 : 0);
		data[0x1c] = flagsB;
		try {
			saveRecord("THOR_THE_DARK_WORLD", data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This only changes memory; saveFlagsB must run for the bit to reach the record.
	 */
	/**
	 * Progress flags of an erased record: no chapter or challenge open, nothing started or saved.
	 */
	private static void resetProgress() {
		lastOpenChapter = 0;
		lastOpenChallenge = 0;
		lastMenuItem = 0;
		hasBonus = false;
		dialogOpen = false;
	}

	/**
	 * The six per-stage tables of an erased record.
	 */
	private static void resetStats() {
		for (int i = 0; i < 11; i++) {
			stageDefeated[i] = 0;
			stageSeconds[i] = 0;
			stageBestCombo[i] = 0;
			stageContinues[i] = 0;
			stageScore[i] = 0;
			stageCleared[i] = 0;
		}
	}

	/**
	 * Coins and everything bought, back to none.
	 */
	private static void resetUnlocks() {
		coins = 0;
		coinsText = GameWorld.scrambleInt(0);
		GameWorld.weaponLevel = 0;
		GameWorld.armorLevel = 0;
		itemA = 0;
		itemB = 0;
		difficulty = 0;
		flagBits = 0;
		flagsB = 0;
	}

	private static void addFlagB(int value) {
		flagsB |= value;
	}

    /**
     * The save record must be at least 18 bytes. effectsSlider and musicSlider are written big-endian, so
     * 0x01020304 becomes bytes 01 02 03 04. Volumes keep only their low 8 bits. A failed
     * write is printed and ignored, but progressSaved still stays true.
     */
    private static void saveSoundSettings() {
        byte[] array = loadRecord("THOR_THE_DARK_WORLD");
        dialogOpen = true;
        // progressSaved was just set, so byte 17 is always written as 1.
        array[17] = (byte) (dialogOpen ? 1 : 0);
        array[8] = (byte) (effectsSlider >> 24);
        array[9] = (byte) (effectsSlider >> 16);
        array[10] = (byte) (effectsSlider >> 8);
        array[11] = (byte) (effectsSlider);
        array[12] = (byte) (musicSlider >> 24);
        array[13] = (byte) (musicSlider >> 16);
        array[14] = (byte) (musicSlider >> 8);
        array[15] = (byte) (musicSlider);
        array[4] = (byte) effectsVolume;
        array[5] = (byte) musicVolume;
        try {
            saveRecord("THOR_THE_DARK_WORLD", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onStateEnter(int message) {
        if (message == 0) {
            setSlotState(mapFrameId(language, 11), true, true);
            resetTouchState();
            // The asset is reloaded and both entries are rebuilt when either one is missing.
            if (sprites[46] == null || sprites[14] == null) {
                openPack("/7");
                sprites[14] = GameEngine.loadCell(14, 1);
                sprites[46] = GameEngine.loadCell(46, 1);
                GLLib.closePack(true);
            }
            // The button state is set to 0 while the menu is rebuilt and to 1 once it has been
            // drawn.
            buttonStates[mapFrameId(language, 11)] = 0;
            resetPage(mapFrameId(language, 11));
            setSpriteVisible(mapFrameId(language, 11), true);
            // shopTab survives only when coming from level 28 or 30.
            if (lastLevel != 28 && lastLevel != 30) {
                shopTab = 0;
            }
            menuIndex = remapFrame(language, 13);
            drawOptionsMenu(menuIndex);
            buttonStates[mapFrameId(language, 11)] = 1;
            // Language 17 uses tile table 33 and also sets six charTable cells. Other nonzero languages
            // use table 13, and language 0 changes no tiles.
            if (language == 17) {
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
            } else if (language != 0) {
                setTileFlagOn(13, 8, false);
                setTileFlag18(13, 83, true);
                setTileFlagOn(13, 9, false);
                setTileFlag18(13, 84, true);
                setTileFlagOn(13, 10, false);
                setTileFlag18(13, 85, true);
            }
        }
        if (message == 3) {
            buttonStates[mapFrameId(language, 11)] = 2;
            setSlotState(mapFrameId(language, 11), false, false);
            setSpriteVisible(mapFrameId(language, 11), false);
        }
        if (message == 1) {
            setLabel(menuIndex, 12, formatNumber(coins));
            if (GLLib.getLastKey() == 19) {
                setLevel(6);
                playEffect(40);
            }
            // A pending action is handled once and then reset to -1. Codes without a case are
            // dropped without effect.
            if (touchResult != -1) {
                switch (touchResult) {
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
                        playEffect(40);
                        setLevel(6);
                        break;
                    }
                    case 1: {
                        playEffect(40);
                        setLevel(35);
                        break;
                    }
                    case 2: {
                        playEffect(40);
                        setLevel(41);
                        break;
                    }
                    case 65: {
                        playEffect(40);
                        toggleFlag(1);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 67: {
                        playEffect(40);
                        toggleFlag(2);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 69: {
                        playEffect(40);
                        toggleFlag(4);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 80: {
                        playEffect(40);
                        openDialog(mapFrameId(language, 11), 312, false);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 81: {
                        playEffect(40);
                        openDialog(mapFrameId(language, 11), 313, false);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 82: {
                        playEffect(40);
                        openDialog(mapFrameId(language, 11), 314, false);
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    // Codes 14 to 17 set shopTab directly to 1, 2, 3 and 0 respectively.
                    case 16: {
                        playEffect(40);
                        shopTab = 2;
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 17: {
                        playEffect(40);
                        shopTab = 3;
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 14: {
                        playEffect(40);
                        shopTab = 1;
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 15: {
                        playEffect(40);
                        shopTab = 0;
                        drawOptionsMenu(menuIndex);
                        break;
                    }
                    case 109: {
                        playEffect(40);
                        setLevel(6);
                        break;
                    }
                }
                touchResult = -1;
            }
        }
        if (message == 2) {
            drawOptionMenu(shopTab);
            drawLayer(mapFrameId(language, 11), false);
        }
        if (message == 4) {
            GameEngine.playMusic(0, true);
            screenHidden = false;
        }
    }

    /**
     * This puts all scripts back to idle: counters to -1, each track rewound to the start offset
     * derived from its last two bytes, and the first 20 action queue rows marked empty in columns
     * 0 and 8.
     */
    private static void resetLevelState() {
        pendingStage = -1;
        barTarget = 0;
        if (frameCounters != null) {
            for (int i = 0; i < frameCounters.length; ++i) {
                frameCounters[i] = -1;
            }
        }
        // This precondition applies whenever shortTable is set: frameData and frameOffsets need at
        // least shortTable.length rows.
        if (shortTable != null) {
            for (int j = 0; j < shortTable.length; ++j) {
                final byte[][] tracks = frameData[j];
                for (int t = 0; t < tracks.length; ++t) {
                    final byte[] track = tracks[t];
                    final int low = track[track.length - 2] & 0xFF;
                    final int high = track[track.length - 1];
                    frameOffsets[j][t] = (((high & 0xFF) << 8) + low);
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
     * mask is a bit mask (1, 2 or 4 are used here). Only its low 8 bits reach flagBits, and each
     * toggle is persisted right away.
     */
    private static void toggleFlag(final int mask) {
        if (hasFlagA(mask)) {
            flagBits &= (byte)(~mask);
        }
        else {
            flagBits |= (byte)mask;
        }
        saveCounters();
    }

    /**
     * Tiers are bought in order. Only the tier equal to the current level can be bought, and success
     * raises the level to tier + 1, so this path never goes above 4. An index of 4 or more only plays
     * sound 40.
     */
    private static void buyWeapon(final int tier) {
        if (tier >= 4) {
            playEffect(40);
        }
        else {
            if (coins <= 0) {
                playEffect(39);
            }
            if (GameWorld.weaponLevel == tier) {
                // Success plays sound 28 and shows cursor 293. Too few coins plays sound 39 and shows
                // cursor 294, and nothing changes.
                if (coins >= GameEngine.weaponCosts[tier]) {
                    playEffect(28);
                    showNotice(mapFrameId(language, mapStateToIcon()), 293);
                    GameWorld.weaponLevel = tier + 1;
                    addCoins(-GameEngine.weaponCosts[tier]);
                    saveCounters();
                }
                else {
                    playEffect(39);
                    showNotice(mapFrameId(language, mapStateToIcon()), 294);
                }
            }
            else {
                playEffect(40);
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

    /**
     * A track out of data does nothing more; runScripts ends the script once all its tracks are.
     */
    private static void finishTrack(int track) {
    }

    private static void runScripts() {
        GameWorld.beginScriptFrame();
        if (GameWorld.player.state == 10 && GameWorld.player.heldObjects[GameWorld.slotItem] != null) {
            GameWorld.player.heldObjects[GameWorld.slotItem].release();
        }
        GameWorld.cameraStepX = 0;
        GameWorld.cameraStepY = 0;
        if ((inputHeld && (isZonePressed(14) || GameEngine.skipScene)) || GameWorld.player.hasFlag(268435456)) {
            // releaseSlot(43, 2) runs only on the first frame that sets inputLocked, because
            // inputLocked stays true afterwards.
            if (isZonePressed(14) && !GameEngine.inputLocked) {
                releaseSlot(43, 2);
            }
            GameEngine.inputLocked = true;
            GameEngine.busy = false;
            if (GameWorld.player.hasFlag(268435456)) {
                GameEngine.skipScene = false;
                GameWorld.player.clearFlag(268435456);
            }
            showBanner();
        }
        // This loop has no null checks, so shortTable, frameCounters, frameData and frameOffsets
        // must all be loaded before runScripts is called. The loop assumes frameData and
        // frameOffsets have at least shortTable.length rows.
        for (int i = 0; i < shortTable.length; ++i) {
            if (frameCounters[i] >= 0) {
                final byte[][] tracks = frameData[i];
                // frame is the number before the increment, so a script that has just started
                // runs frame 0 first.
                final short frame = GameEngine.frameCounters[i];
                frameCounters[i] = (short) (frame + 1);
                int j = 1;
                for (int k = 0; k < tracks.length; ++k) {
                    GameWorld actor = null;
                    final byte[] track = tracks[k];
                    if (GameEngine.frameOffsets[i][k] >= track.length - 2) {
                        finishTrack(k);
                    }
                    else {
                        final byte trackType = track[0];
                        findActor:
                        switch (trackType) {
                            case 2: {
                                actor = GameWorld.findById((track[2] & 0xFF) + ((track[3] & 0xFF) << 8));
                                if (actor == null) {
                                    // A type 2 track whose actor id is not found is skipped for
                                    // this frame. Because j is not cleared here, that track does
                                    // not hold the script open.
                                    continue;
                                }
                                break;
                            }
                            case 3: {
                                // key: actor id in the high half, script and track index below
                                final int actorKey = ((short)((track[2] & 0xFF) + ((track[3] & 0xFF) << 8)) << 16) + (i << 8) + k;
                                // Only an actor already tagged with this exact key matches. For
                                // example, actor 5 in script 2, track 1 gives key 0x00050201. With
                                // no match, actor is null and the track runs with no actor.
                                for (int m = 0; m < GameEngine.activeSpriteCount; ++m) {
                                    if (GameEngine.entries[m] != null && GameEngine.entries[m].scriptKey == actorKey) {
                                        actor = GameEngine.entries[m];
                                        break findActor;
                                    }
                                }
                                actor = null;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (actor != null) {
                            actor.setScriptControlled(true);
                            actor.addFlag(67108864);
                            int slot;
                            for (slot = 0; slot < GameEngine.activeSpriteCount && GameEngine.entries[slot] != actor; ++slot) {}
                            if (slot == GameEngine.activeSpriteCount && GameEngine.activeSpriteCount < GameEngine.maxCount) {
                                // Only actors not already in scriptActors are added, and only
                                // while activeSpriteCount is below maxCount. Beyond that limit the
                                // actor is still driven this frame but is not tracked.
                                GameEngine.entryKeys[GameEngine.activeSpriteCount] = k;
                                GameEngine.entries[GameEngine.activeSpriteCount++] = actor;
                            }
                        }
                        final int blockPos = GameEngine.frameOffsets[i][k];
                        int targetX = 0;
                        int targetY = 0;
                        short endFrame = -1;
                        // A block starts with a little-endian signed 16-bit keyframe number, then
                        // a one-byte op count. For example, bytes 0x0A 0x00 mean keyframe 10.
                        final short keyframe = (short)((track[blockPos] & 0xFF) + ((track[blockPos + 1] & 0xFF) << 8));
                        final int countPos = blockPos + 2;
                        final byte opCount = track[countPos];
                        int pos = countPos + 1;
                        for (int c = 0; c < opCount; ++c) {
                            int p = pos + 1;
                            int b = track[pos];
                            if (b >= 100) {
                                // Opcodes 100 and above go to processPacket. Its return value must
                                // be the number of argument bytes it consumed, or every following
                                // op in the block is misread.
                                pos = p + processPacket(b, track, p, frame, keyframe, actor, i);
                            }
                            else {
                                switch (b) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        final short argX = (short)((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
                                        p += 2;
                                        final short argY = (short)((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
                                        pos = p + 2;
                                        // Targets are taken on every frame up to and including the
                                        // keyframe, and endFrame records that keyframe for the
                                        // interpolation below.
                                        if (frame <= keyframe) {
                                            if (b == 21) {
                                                // For op 21, a negative coordinate keeps the actor's
                                                // current value on that axis. Ops 21, 22 and the
                                                // flag ops dereference actor, so they need an
                                                // actor track of type 2 or 3.
                                                if (argX < 0) {
                                                    targetX = actor.posX;
                                                }
                                                else {
                                                    targetX = argX;
                                                }
                                                if (argY < 0) {
                                                    targetY = actor.posY;
                                                }
                                                else {
                                                    targetY = argY;
                                                }
                                            }
                                            else {
                                                targetY = argY;
                                                targetX = argX;
                                            }
                                            if (b == 12) {
                                                targetX -= GameEngine.halfWidth;
                                                targetY -= GameEngine.halfHeight;
                                            }
                                            if (b == 11 || b == 12) {
                                                if (frame == keyframe) {
                                                    GameWorld.applyCameraLimits();
                                                }
                                                // Camera targets are clamped to the range 0..map
                                                // size minus screen size. The x upper clamp is
                                                // skipped while mapWidth is 0.
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                }
                                                else if (targetX > GameEngine.mapWidth - GLLib.screenWidth && GameEngine.mapWidth > 0) {
                                                    targetX = GameEngine.mapWidth - GLLib.screenWidth;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                }
                                                else if (targetY > GameEngine.mapHeight - GLLib.screenHeight) {
                                                    targetY = GameEngine.mapHeight - GLLib.screenHeight;
                                                }
                                            }
                                            endFrame = keyframe;
                                        }
                                        // On frame 0, a type 3 track whose first keyframe is 0
                                        // places its actor at the start position at once instead
                                        // of interpolating.
                                        if (trackType == 3 && frame == 0 && keyframe == 0) {
                                            actor.moveTo(argX, argY);
                                            actor.syncPosition();
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42: {
                                        // State changes fire only once the keyframe is reached,
                                        // unlike moves, which start earlier.
                                        if (keyframe <= frame) {
                                            int newState = track[p];
                                            if (b == 22) {
                                                // Op 22 takes a 16-bit argument and ops 32 and 42
                                                // take one byte. A negative byte is lifted into
                                                // 0..255.
                                                newState = (short)((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
                                            }
                                            if (newState < 0) {
                                                newState += 256;
                                            }
                                            actor.setState(newState);
                                        }
                                        if (b == 22) {
                                            p += 2;
                                            pos = p;
                                            continue;
                                        }
                                        ++p;
                                        pos = p;
                                        continue;
                                    }
                                    case 23:
                                    case 43: {
                                        if (keyframe <= frame) {
                                            // Argument byte 0 bits 0 and 1 map to flags 1 and 2,
                                            // and a nonzero byte 2 maps to flag 16. Each op always
                                            // consumes 4 bytes whether or not it fires.
                                            if ((track[p] & 0x1) != 0x0) {
                                                actor.addFlag(1);
                                            }
                                            if ((track[p] & 0x2) != 0x0) {
                                                actor.addFlag(2);
                                            }
                                            if (track[p + 2] != 0) {
                                                actor.addFlag(16);
                                            }
                                        }
                                        p += 4;
                                        pos = p;
                                        continue;
                                    }
                                    case 24:
                                    case 44: {
                                        if (keyframe <= frame) {
                                            if ((track[p] & 0x1) != 0x0) {
                                                actor.clearFlag(1);
                                            }
                                            if ((track[p] & 0x2) != 0x0) {
                                                actor.clearFlag(2);
                                            }
                                            if (track[p + 2] != 0) {
                                                actor.clearFlag(16);
                                            }
                                        }
                                        p += 4;
                                        pos = p;
                                        continue;
                                    }
                                    case 25: {
                                        p += 2;
                                        if (frame <= keyframe) {
                                            pos = p;
                                            continue;
                                        }
                                        break;
                                    }
                                    case 34:
                                    case 35:
                                    case 36: {
                                        final int actorId = (track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8);
                                        p += 2;
                                        GameWorld.findById(actorId);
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
                                        final int skipCount = b % 3 + 1;
                                        if (skipCount > 0) {
                                            p += 2;
                                        }
                                        if (skipCount >= 2) {
                                            p += 2;
                                        }
                                        if (skipCount >= 3) {
                                            p += 2;
                                            pos = p;
                                            continue;
                                        }
                                        break;
                                    }
                                    case 99: {
                                        final short actorId = (short)((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
                                        p += 2;
                                        final short n18 = (short)((track[p] & 0xFF) + ((track[p + 1] & 0xFF) << 8));
                                        final int p2 = p + 2;
                                        final short n19 = (short)((track[p2] & 0xFF) + ((track[p2 + 1] & 0xFF) << 8));
                                        final int p3 = p2 + 2;
                                        final short n20 = (short)((track[p3] & 0xFF) + ((track[p3 + 1] & 0xFF) << 8));
                                        p = p3 + 2;
                                        final GameWorld byID = GameWorld.findById(actorId);
                                        // Op 99 always consumes four 16-bit values but locks the
                                        // target only on the exact keyframe.
                                        if (frame == keyframe) {
                                            GameWorld.setLockTarget(byID, n18, n19, n20);
                                            pos = p;
                                            continue;
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                pos = p;
                            }
                        }
                        // The read position moves past this block only once its keyframe has been
                        // reached. Until then the same block is parsed again every frame, so
                        // movement targets keep being set on each frame up to the keyframe.
                        if (keyframe == frame) {
                            GameEngine.frameOffsets[i][k] = pos;
                        }
                        else if (keyframe < frame) {
                            GameEngine.frameOffsets[i][k] = pos;
                        }
                        if (GameEngine.frameOffsets[i][k] < track.length - 2) {
                            j = 0;
                        }
                        if (endFrame >= 0) {
                            if (trackType == 1) {
                                // On a camera track, cameraStepX and cameraStepY hold the per-frame
                                // step and cameraX and cameraY hold the position. The step uses the
                                // same divisor as actor moves, which is at least 1 because
                                // endFrame is never below frame.
                                GameWorld.cameraStepX = (targetX - GameWorld.cameraX) / (endFrame - frame + 1);
                                GameWorld.cameraX += GameWorld.cameraStepX;
                                GameWorld.cameraStepY = (targetY - GameWorld.cameraY) / (endFrame - frame + 1);
                                GameWorld.cameraY += GameWorld.cameraStepY;
                                GameWorld.placeCamera(GameWorld.cameraX, GameWorld.cameraY, 0, 3);
                            }
                            else if (actor != null) {
                                // This moves the actor a proportional step toward the target. For
                                // example, posX 100, target 160, endFrame 10 and frame 7 give 100
                                // + 60/4 = 115. On the keyframe itself the divisor is 1, so the
                                // actor lands exactly on the target. Any remainder from integer
                                // division is made up on the last frame.
                                final int newX = actor.posX + (targetX - actor.posX) / (endFrame - frame + 1);
                                if ((frame == 1 || frame == 2) && actor.kind == 0 && !actor.hasFlag(536870912)) {
                                    if (newX > actor.posX) {
                                        actor.setFacing(false);
                                    }
                                    else if (newX < actor.posX) {
                                        actor.setFacing(true);
                                    }
                                }
                                actor.moveTo(newX, actor.posY + (targetY - actor.posY) / (endFrame - frame + 1));
                            }
                        }
                    }
                }
                // j is still 1 only if every track of this script has run out of data.
                if (j != 0) {
                    GameEngine.scriptFinished = true;
                    // barTarget is kept here so it can be restored when a chained stage
                    // starts below. Otherwise it is cleared only when no other script is still
                    // running.
                    final int barTarget = GameEngine.barTarget;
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
                        GameEngine.barTarget = 0;
                    }
                    releaseSpriteSlot(i, true);
                    popAllSlots();
                    if (!GameEngine.keepScripts) {
                        GameEngine.frameCounters[i] = -1;
                        final byte[][] scriptTracks = GameEngine.frameData[i];
                        for (int t = 0; t < scriptTracks.length; ++t) {
                            final byte[] track = scriptTracks[t];
                            final int[] offsets = GameEngine.frameOffsets[i];
                            final int low = track[track.length - 2] & 0xFF;
                            final int high = track[track.length - 1];
                            offsets[t] = (((high & 0xFF) << 8) + low);
                        }
                    }
                    GameEngine.currentIndex = -1;
                    GameWorld.endCutscene();
                    // The player gets setStateFlags(131072, 0) unless it is in state 9 or 10, has
                    // mode 262144, or carries flag 67108864. That flag is then always cleared.
                    if (GameWorld.player.state != 9 && GameWorld.player.state != 10 && GameWorld.player.mode != 262144 && !GameWorld.player.hasFlag(67108864)) {
                        GameWorld.player.setStateFlags(131072, 0);
                    }
                    GameWorld.player.clearFlag(67108864);
                    // A pending stage in pendingStage is started only when input is not locked. Its
                    // tracks are rewound and pendingStage is cleared, so it starts once.
                    if (GameEngine.pendingStage >= 0 && !GameEngine.inputLocked) {
                        startStage(GameEngine.pendingStage, false, false, true);
                        final byte[][] scriptTracks = GameEngine.frameData[i];
                        if (barTarget != 0) {
                            GameEngine.barTarget = barTarget;
                        }
                        for (int t = 0; t < scriptTracks.length; ++t) {
                            final byte[] track = scriptTracks[t];
                            final int[] offsets = GameEngine.frameOffsets[i];
                            final int low = track[track.length - 2] & 0xFF;
                            final int high = track[track.length - 1];
                            offsets[t] = (((high & 0xFF) << 8) + low);
                        }
                        GameEngine.pendingStage = -1;
                    }
                }
                advanceQueue(i);
            }
        }
    }

    private static void buyArmor(final int tier) {
        if (tier >= 4) {
            playEffect(40);
        }
        else {
            if (coins <= 0) {
                playEffect(39);
            }
            if (GameWorld.armorLevel == tier) {
                if (coins >= GameEngine.armorCosts[tier]) {
                    playEffect(28);
                    showNotice(mapFrameId(language, mapStateToIcon()), 293);
                    GameWorld.armorLevel = tier + 1;
                    addCoins(-GameEngine.armorCosts[tier]);
                    saveCounters();
                }
                else {
                    playEffect(39);
                    showNotice(mapFrameId(language, mapStateToIcon()), 294);
                }
            }
            else {
                playEffect(40);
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

    private static void buyPotion(int tier) {
        if (tier >= 4) {
            playEffect(40);
        }
        else {
            if (coins <= 0) {
                playEffect(39);
            }
            if (GameEngine.itemA == tier) {
                if (coins >= GameEngine.potionCosts[tier]) {
                    playEffect(28);
                    showNotice(mapFrameId(language, mapStateToIcon()), 293);
                    GameEngine.itemA = tier + 1;
                    addCoins(-GameEngine.potionCosts[tier]);
                    saveCounters();
                }
                else {
                    playEffect(39);
                    showNotice(mapFrameId(language, mapStateToIcon()), 294);
                }
            }
            else {
                playEffect(40);
            }
        }
    }

    public static void showBanner() {
        SoundManager.setVolumeTarget(GameEngine.musicChannel, 100);
    }

    private static void buySpell(int tier) {
        if (tier >= 4) {
            playEffect(40);
        }
        else {
            if (coins <= 0) {
                playEffect(39);
            }
            if (GameEngine.itemB == tier) {
                if (coins >= GameEngine.spellCosts[tier]) {
                    playEffect(28);
                    showNotice(mapFrameId(language, mapStateToIcon()), 293);
                    GameEngine.itemB = tier + 1;
                    addCoins(-GameEngine.spellCosts[tier]);
                    saveCounters();
                }
                else {
                    playEffect(39);
                    showNotice(mapFrameId(language, mapStateToIcon()), 294);
                }
            }
            else {
                playEffect(40);
            }
        }
    }

    private static void resetInputState() {
        if (GameWorld.player != null && GameWorld.player.hasFlag(64)) {
            GameWorld.player.clearFlag(64);
        }
        GameEngine.dialogActive = false;
        GameEngine.actionDone = false;
    }

    private static void buyShield(final int tier) {
        if (tier >= 4) {
            playEffect(40);
        }
        else {
            if (coins <= 0) {
                playEffect(39);
            }
            if (GameEngine.difficulty == tier) {
                if (coins >= GameEngine.difficultyCosts[tier]) {
                    playEffect(28);
                    showNotice(mapFrameId(language, mapStateToIcon()), 293);
                    GameEngine.difficulty = tier + 1;
                    addCoins(-GameEngine.difficultyCosts[tier]);
                    saveCounters();
                }
                else {
                    playEffect(39);
                    showNotice(mapFrameId(language, mapStateToIcon()), 294);
                }
            }
            else {
                playEffect(40);
            }
        }
    }

    private static long lastTick = 0L;
    private static int language = 0;
    private static boolean screenHidden = false;
    public static boolean active = false;
    private static boolean dialogActive = false;
    private static boolean actionDone = false;
    private static int musicVolume = 0;
    private static int effectsVolume = 0;
    private static int difficulty = 0;
    private static int barTarget = 0;
    private static int effectsSlider = 0;
    private static int musicSlider = 0;
    private static int activeScriptId = 0;
    static int lastScriptOp = 0;
    static int scriptCommandCount = 0;
    private static short[] frameCounters = null;
    private static byte flagBits = 0;
    private static int[][] frameOffsets = (int[][])null;
    public static int selectedIndex = 0;
    public static int pendingStage = 0;
    static int itemA = 0;
    static int itemB = 0;
    private static int shopTab = 0;
    private static int menuIndex = 0;
    static int stateCounter;
    private static short[] shortBuffer;
    static int stateValue;
    private static boolean scriptsRunning;
    private static boolean dialogOpen;
    static int[] intTable;
    private static int[] potionCosts = { 100, 250 };
    static boolean scriptFinished;
    static int levelIndex;

    static int nextWorldIndex;
    private static int[] rectA = new int[4];
    private static int[] rectB = new int[4];
    private static int dragCountD;
    private static boolean needsOptimize;
    private static int[] tempBounds = new int[4];
    public static boolean zoneButtonHeld;
    private static int[] entryTargets = new int[5];
    private static int previousLayer;
    private static int activeLayer;
    private static int[] layerIndex = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
        22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 41, 40 };
    private static int[] stageBestCombo = new int[11];
    public static int defeatedCount;
    public static int bestCombo;
    public static int challengeHits;
    private static int[] itemTypes = { 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80 };
    private static final String[] toggleNames = { "flag 0: ", "fast gauges: ", "flag 2: ", "fps: ", "unlock all: ",
        "back skips level: " };

    /**
     * cacheMask is a bit mask: when cache is true, prepareCache runs once per set bit. stop frees the data
     * only together with cache, and sheetFlag enables the sheet flag.
     */
    private static SpriteSheet loadSpriteSheet(int resource, int cacheMask, boolean cache, boolean stop, boolean sheetFlag) {
        int k = 0;
        SpriteSheet spritesheet = new SpriteSheet();
        // menuTable rows are profile, from id, to id. Rows are checked in order, so a later
        // matching row sees the already remapped id.
        if (swapSprites) {
            for (int l = 0; l < menuTable.length; l++) {
                if (menuTable[l][0].toUpperCase().equals(GLLib.deviceProfile)) {
                    if (Integer.parseInt(menuTable[l][1]) == resource) {
                        resource = Integer.parseInt(menuTable[l][2]);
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
                stringbuffer.append(forcePowerOfTwo);
                stringbuffer.toString();
                needsOptimize = deviceTable[row][1].equals("true");
                forcePowerOfTwo = deviceTable[row][2].equals("true");
                break;
            }
        }
        FeatureFlags.forcePow2 = forcePowerOfTwo;
        FeatureFlags.needOptimize = needsOptimize;
        // When optimizing, only profile "/7" keeps full quality, and only for resources 0, 1, 50,
        // 70, 71 and 72.
        if (needsOptimize) {
            if (GLLib.deviceProfile.equals("/7")) {
                if (resource == 50 || resource == 0 || resource == 1 || resource == 70 || resource == 72 || resource == 71) {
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
        spritesheet.load(readBytes(resource));
        if (sheetFlag) {
            spritesheet.setPalettesCached();
        }
        // cacheMask must not be negative, since the signed shift never reaches 0. For cacheMask = 5 (binary 101) k
        // runs 0 to 2 and the cache is prepared twice.
        for (; cacheMask >> k != 0; k++) {
            if ((cacheMask >> k & 1) != 0 && cache) {
                SpriteSheet.prepareCache();
            }
        }

        if (cache && stop) {
            spritesheet.clearData();
        }
        return spritesheet;
    }

    /**
     * Redraws one slider row, clipped to a 17-pixel band; type 18 uses the effectsTrackY row, all
     * other types the musicTrackY row.
     */
    private static void drawHighlight(int slot, int type, int idx) {
        if (language != 17) {
            setClip((musicTrackX - 2) + ScreenConstants.offsetX, (type == 18 ? effectsTrackY + 2 : musicTrackY + 2) + ScreenConstants.offsetY, idx - ((effectsTrackX - 2)), 17);
        } else {
            setClip(ScreenConstants.offsetX + (idx + 34), (type == 18 ? effectsTrackY + 2 : musicTrackY + 2) + ScreenConstants.offsetY, effectsTrackX + 206 - 2 - 34, 17);
        }
        // The tile before type is drawn first, then the object over it.
        drawTile(slot, type - 1, ScreenConstants.offsetX, ScreenConstants.offsetY + 0);
        drawObject(slot, type, getTileAttr(slot, type, 2), (type == 18 ? effectsTrackY + 2 : musicTrackY + 2));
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
            values[0] = readShort(data, offset + 0x3);
            values[1] = readShort(data, offset + 0x5);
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
            GameWorld.createFromData(actorId, params);
            int flags = GameWorld.levelValues[actorId];
            int extraSize = 0;
            // Bytes per flag bit: 2 adds 4; 16, 4 and 64 add 8 each; 32 adds 12; 128 and 256 add
            // one each; 8 adds 4 per count from savedStatCount(id, 13). Flags 2|16|128 add 13.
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
            if ((flags & 8) != 0 && GameWorld.savedStatCount(actorId, 13) > 0) {
                extraSize += GameWorld.savedStatCount(actorId, 13) << 2;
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
        // initCamera runs once, after every actor has been created.
        GameWorld.initCamera();
        // The level's script 0 (its intro) starts with the level and with each retry; the
        // updateFrame that follows both (state 16 entry from loading, resetState) runs its first
        // frame.
        selectSlot(0);
        // The buffer is sized only on the first call; later calls keep the existing array even
        // when the new data needs more room.
        if (saveData == null) {
            saveData = new byte[bufferSize];
        }
    }

    /**
     * Tests a 5x5 box around x,y (x-2 to x+3) against a rectangle at rectX,rectY with width rectW and
     * height rectH; touching edges count. Shared arrays hold the boxes, so calls must not overlap.
     */
    static boolean intersects(int x, int y, int rectX, int rectY, int rectW, int rectH) {
        rectA[0] = x - 2;
        rectA[1] = y - 2;
        rectA[2] = 5;
        rectA[3] = 5;
        rectB[0] = rectX;
        rectB[1] = rectY;
        rectB[2] = rectW;
        rectB[3] = rectH;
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
     * hit is found; the result code goes to touchResult.
     */
    private static boolean updateLevelTriggers() {
        boolean isHit = false;
        // After the first hit no other layer is tested, but the loop keeps going so the check at
        // the bottom can still stop it.
        for (int i = 0; i < slotCount; i++) {
            if (!isHit) {
                int slotIndex = layerIndex[i];
                if (layerDirty[i] && (slotFlags[i] & 1) == 0) {
                    int baseX = layerOrigins[i][0];
                    int baseY = layerOrigins[i][1];
                    int activeCell = -1;
                    int cellCount = charTable[slotIndex].length;
                    scan: {
                        if (hasFlag((short) prevPointerFlags, 7)) {
                            // set when a zone trigger was tested, and when any of them was hit
                            boolean trViewing = false;
                            boolean hitRaw = false;
                            // Cells are walked from last to first so the later, topmost cell wins,
                            // and the walk stops at the first button that fires.
                            for (int j = cellCount - 1; j >= 0 && activeCell == -1; j--) {
                                switch (getTileAttr(slotIndex, j, 0)) {
                                    case 106: {
                                        boolean trTouched;
                                        if (hasFlag(itemFlags[slotIndex][j], 4)) {
                                            trTouched = false;
                                        } else if (getTileAttr(slotIndex, j, 10) == 0) {
                                            trTouched = false;
                                        } else {
                                            int[] tempBounds = GameEngine.tempBounds;
                                            boolean hasTFlag1 = hasFlag(itemFlags[slotIndex][j], 1);
                                            boolean hasTFlag2 = hasFlag(itemFlags[slotIndex][j], 2);
                                            boolean hasTFlag4 = hasFlag(itemFlags[slotIndex][j], 4);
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
                                                if (spSheet.getRectCount(drawID) > 0) {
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
                                            if (isInRect(lastTouchX, lastTouchY, tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3])) {
                                                boolean pressed = false;
                                                // Event 3 only marks the cell as pressed. The button
                                                // fires on event 4, the release inside its bounds,
                                                // which also clears the mark.
                                                if (hasFlag((short) prevPointerFlags, 3)) {
                                                    pressed = true;
                                                    setCellBit(slotIndex, j, true);
                                                }
                                                if (hasFlag((short) prevPointerFlags, 4)) {
                                                    pressed = true;
                                                    setCellBit(slotIndex, j, false);
                                                    trTouched = true;
                                                } else {
                                                    trTouched = false;
                                                }
                                                if (pressed) {
                                                    // The touch is consumed so later handlers in the
                                                    // same frame don't see it, except when currentState is
                                                    // 41.
                                                    if (currentState != 41) {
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
                                        if (getTileAttr(slotIndex, j, 7) != 0 && hasFlag((short) prevPointerFlags, 5)) {
                                            int trRectX = getTileAttr(slotIndex, j, 2) + baseX;
                                            int trRectY = getTileAttr(slotIndex, j, 3) + baseY;
                                            // Right and bottom are inclusive, hence the minus one:
                                            // x 10 with width 20 covers 10 to 29.
                                            int trRectW = (getTileAttr(slotIndex, j, 5) + trRectX) - 1;
                                            int trRectH = (getTileAttr(slotIndex, j, 6) + trRectY) - 1;
                                            boolean inside = isInRect(lastTouchX, lastTouchY, trRectX, trRectY, trRectW, trRectH);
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
                        touchResult = activeCell;
                        isHit = true;
                    } else if (activeCell == -2) {
                        touchResult = activeCell;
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
    private static void saveStageResults() {
        // stage indexes all six tables, which hold 11 entries each, so it must be 0 to 10.
        stageDefeated[stage] = defeatedCount;
        // Stored as elapsedTime divided by 1000, e.g. 83500 becomes 83.
        stageSeconds[stage] = elapsedTime / 1000;
        stageBestCombo[stage] = bestCombo;
        stageContinues[stage] = continuesUsed;
        stageScore[stage] = isSpecialLevel() ? challengeHits : entryTargets[4];
        stageCleared[stage] = 1;
        byte[] record = loadRecord("THOR_THE_DARK_WORLD");
        record[17] = (byte) ((dialogOpen = true) ? 1 : 0);
        // From byte 32 there are six tables of 11 ints, 44 bytes each, at 32, 76, 120, 164, 208
        // and 252, so the record must be at least 296 bytes long.
        int k;
        for (k = 0; k < 11; k++) {
            // High byte first: 300 is written as 00 00 01 2C.
            record[(k << 2) + 32] = (byte) (stageDefeated[k] >> 24);
            record[(k << 2) + 32 + 1] = (byte) (stageDefeated[k] >> 16);
            record[(k << 2) + 32 + 2] = (byte) (stageDefeated[k] >> 8);
            record[(k << 2) + 32 + 3] = (byte) (stageDefeated[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 44] = (byte) (stageSeconds[k] >> 24);
            record[(k << 2) + 32 + 44 + 1] = (byte) (stageSeconds[k] >> 16);
            record[(k << 2) + 32 + 44 + 2] = (byte) (stageSeconds[k] >> 8);
            record[(k << 2) + 32 + 44 + 3] = (byte) (stageSeconds[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 88] = (byte) (stageBestCombo[k] >> 24);
            record[(k << 2) + 32 + 88 + 1] = (byte) (stageBestCombo[k] >> 16);
            record[(k << 2) + 32 + 88 + 2] = (byte) (stageBestCombo[k] >> 8);
            record[(k << 2) + 32 + 88 + 3] = (byte) (stageBestCombo[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 132] = (byte) (stageContinues[k] >> 24);
            record[(k << 2) + 32 + 132 + 1] = (byte) (stageContinues[k] >> 16);
            record[(k << 2) + 32 + 132 + 2] = (byte) (stageContinues[k] >> 8);
            record[(k << 2) + 32 + 132 + 3] = (byte) (stageContinues[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 176] = (byte) (stageScore[k] >> 24);
            record[(k << 2) + 32 + 176 + 1] = (byte) (stageScore[k] >> 16);
            record[(k << 2) + 32 + 176 + 2] = (byte) (stageScore[k] >> 8);
            record[(k << 2) + 32 + 176 + 3] = (byte) (stageScore[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32] = (byte) (stageDefeated[k] >> 24);
            record[(k << 2) + 32 + 1] = (byte) (stageDefeated[k] >> 16);
            record[(k << 2) + 32 + 2] = (byte) (stageDefeated[k] >> 8);
            record[(k << 2) + 32 + 3] = (byte) (stageDefeated[k]);
        }
        for (k = 0; k < 11; k++) {
            record[(k << 2) + 32 + 220] = (byte) (stageCleared[k] >> 24);
            record[(k << 2) + 32 + 220 + 1] = (byte) (stageCleared[k] >> 16);
            record[(k << 2) + 32 + 220 + 2] = (byte) (stageCleared[k] >> 8);
            record[(k << 2) + 32 + 220 + 3] = (byte) (stageCleared[k]);
        }
        // A failed write is only printed; the tables in memory already hold the new values.
        try {
            saveRecord("THOR_THE_DARK_WORLD", record);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void drawOptionsMenu() {
        // Menu 32 in language 17, menu 3 otherwise.
        int i = language == 17 ? 32 : 3;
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
            // Style 4 marks entries whose stageCleared is 1, style 3 the rest.
            setTileValue(i, j, 8, stageCleared[maxIndex] == 1 ? 4 : 3);
            setTileFlag18(i, j, itemEnabled[maxIndex]);
        }
        for (int j = 29; j <= 33; j++) {
            setTileValue(i, j, 8, stageCleared[maxIndex] == 1 ? 4 : 3);
            setTileFlag18(i, j, itemEnabled[maxIndex]);
            // Tiles 29 to 33 take stat texts 0 to 4.
            setLabel(i, j, getRecordText(j - 29));
        }
        setLabel(i, 3, localizeString(itemTypes[maxIndex]));
        // Every mode except 0 hides tiles 25 to 28 and shows 35 to 38.
        if (language == 17) {
            setTileFlagOn(i, 25, false);
            setTileFlag18(i, 38, itemEnabled[maxIndex]);
            setTileFlagOn(i, 26, false);
            setTileFlag18(i, 35, true);
            setTileFlagOn(i, 27, false);
            setTileFlag18(i, 36, true);
            setTileFlagOn(i, 28, false);
            setTileFlag18(i, 37, true);
        } else if (language != 0) {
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
     * debugFlags[4] unlocks every entry. Otherwise entries 0 to 7 open up to lastOpenChapter and later ones
     * up to lastOpenChallenge, by absolute index: lastOpenChapter 2 and lastOpenChallenge 9 open 0, 1, 2, 8 and 9.
     */
    private static void restoreToggles() {
        if (!debugFlags[4]) {
            for (int index = 0; index < itemEnabled.length; index++) {
                if (index <= 7) {
                    if (index <= lastOpenChapter) {
                        itemEnabled[index] = true;
                    } else {
                        itemEnabled[index] = false;
                    }
                } else if (index <= lastOpenChallenge) {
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
        switch (language) {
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

    private static void updateZoneButton() {
        // touchReleased forces zoneButtonHeld off. Otherwise either check turns it on and being outside
        // touch zone 0 turns it off; the off check wins.
        if (touchReleased) {
            zoneButtonHeld = false;
        } else {
            if (isZonePressed(0) || isInRangeZone(0)) {
                zoneButtonHeld = true;
            }
            if (!isInTouchZone(0)) {
                zoneButtonHeld = false;
            }
        }
        // pointerCount 1 needs stickTouchX and stickTouchY both 0. pointerCount 2 needs both nonzero and
        // aimIndex other than -1. Otherwise sound goes off.
        if ((stickTouchX != 0 || stickTouchY != 0) && pointerCount == 1 || (stickTouchX == 0 || stickTouchY == 0 || GameWorld.aimIndex == -1) && pointerCount == 2) {
            zoneButtonHeld = false;
        }
        if (zoneButtonHeld) {
            setEntryFlag(0, true);
        } else {
            setMenuAnimation(22, false, false);
        }
    }

    public static void resetMenuPosition() {
        menuMode = 0;
        // buttons needs at least 22 entries.
        buttons[21].setPosition(0, 0);
        panelVisible = true;
    }

    public static boolean isItemUnlocked(int bit) {
        // Needs a positive bit and debugOverlay set. A mask of several bits passes if any one of
        // them is set in stats[6].
        return bit > 0 && debugOverlay && (GameWorld.player.stats[6] & bit) != 0;
    }

    public static void clearCurrentItem() {
        // -1 marks no current item, against the 0 set by resetMenuPosition.
        menuMode = -1;
        panelVisible = false;
        GameWorld.player.children[GameWorld.childSlotA] = null;
    }

    public static void setPendingCommand(int index) {
        specialActive = true;
        specialOffset = index;
    }

    public static void clearPendingCommand() {
        specialActive = false;
    }


    // The menu screens: scoring, entry and panel updates, phase changes and the drawing of the
    // menu pages.
    private static boolean revealReady;
    private static byte[] starState = new byte[5];
    private static int phaseTicks;
    private static int[] panelValues = new int[11];
    private static int barSteps;
    private static int resultBase;
    private static String[] entryLabels = new String[4];
    private static int[] entryAlpha = new int[5];
    private static boolean[] entryHidden = new boolean[5];
    private static int[] entryValues = new int[5];
    private static int[] rowRates = new int[5];
    private static int[][] entryFlags = new int[5][11];
    private static SpriteSheet fontSymbol;
    private static int[] minTime = { 120, 120, 150, 150, 180, 180, 210, 210, 300, 300, 300 };

    private static int[][] cellValues;
    private static int labelOffsetX;
    private static int entryStartY;
    private static int hintX;
    private static int hintY;
    private static int timeBarTarget;
    private static int timeBarValue;
    private static int timeBarRate;
    private static long startMillis;
    private static int resultsPhase;
    private static int fadeAlpha;
    private static int titleX;
    private static int titleY;
    private static int barStep;
    private static int barRate;
    private static int statX;
    private static int statY;
    private static int entryCount;
    private static int addCounter;
    private static int labelX;
    private static int labelY;
    private static boolean hasPick;
    public static int[] menuFlags;
    public static int menuState;
    static int lineCount;
    static int okY;
    private static int originX;
    private static int originY;
    private static int[] labelIds = { 84, 85, 86 };
    private static boolean bonusHint;
    private static int unitSize;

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
        for (int level = 0; level < levelCount; level++) {
            if (itemCounts[level] < GameWorld.cellGrid[level][6] && !progressDone[level]) {
                if (scoreTotal <= 10) {
                    itemCounts[level] += 1 * (difficulty + 1);
                } else if (scoreTotal <= 30) {
                    itemCounts[level] += 2 * (difficulty + 1);
                } else {
                    itemCounts[level] += 3 * (difficulty + 1);
                }
                // The guard above requires the count to be under the cap, so playEffect(76) fires
                // only on the call that crosses it.
                if (itemCounts[level] >= GameWorld.cellGrid[level][6]) {
                    playEffect(76);
                }
            }
        }
        // A best of 0 counts as unset, so the first score always replaces it.
        if (bestCombo == 0 || scoreTotal > bestCombo) {
            bestCombo = scoreTotal;
        }
    }

    private static void positionButtons() {
        buttons[23].setPosition(GLLib.canvasWidth - 84, 400);
        buttons[1].setPosition(GLLib.canvasWidth - 117, 431);
        buttons[2].setPosition(GLLib.canvasWidth - 48, 345);
        buttons[3].setPosition(120, 5);
        buttons[0].setPosition(60, 51);
        buttons[4].setPosition(59, 51);
        buttons[5].setPosition(59, 51);
        buttons[6].setPosition(59, 50);
        buttons[7].setPosition(59, 51);
        buttons[22].setPosition(GLLib.canvasWidth - 39, 38);
        for (int i = 0; i < levelCount; i++) {
            // Level i owns buttons 8 + 4i to 11 + 4i. Rows are 74 px apart starting at y 150, and
            // button 9 follows originX and originY.
            buttons[(i << 2) + 8].setPosition(60, 150 + (i * 74));
            buttons[(i << 2) + 9].setPosition(originX, originY + (i * 74));
            buttons[(i << 2) + 10].setPosition(60, 150 + (i * 74));
            buttons[(i << 2) + 11].setPosition(60, 150 + (i * 74));
        }
        buttons[25].setPosition(60, 150);
        buttons[26].setPosition(60, 150);
        buttons[16].setPosition(stickBaseX, stickBaseY);
        buttons[17].setPosition(knobX, knobY);
        buttons[18].setPosition(GLLib.canvasWidth - 200, 200);
        buttons[19].setPosition(200, 200);
        buttons[20].setPosition(lineCount, okY);
        buttons[24].setPosition(GLLib.canvasWidth - 165, 329);
        buttons[27].setPosition(15, 150);
    }

    /**
     * Handler for this screen: message 0 enters, 1 updates, 2 draws, 3 leaves, 4 clears
     * screenHidden and 5 sets it. Update and draw both branch on resultsPhase, the phase set by
     * setPhase.
     */
    private static void handleLevelResults(int message) {
        if (message == 0) {
            setSlotState(mapFrameId(language, 36), true, true);
            resetTouchState();

            // The sprite from pack /7 is loaded once and kept across later entries.
            if (sprites[0] == null) {
                openPack("/7");
                sprites[0] = loadCell(0, 3);
                GLLib.closePack(true);
            }

            // The slot's buttonStates entry is 0 while it is set up, 1 once progress is saved, and
            // 2 on exit.
            buttonStates[mapFrameId(language, 36)] = 0;
            resetPage(mapFrameId(language, 36));
            setSpriteVisible(mapFrameId(language, 36), true);

            saveStageResults();

            buttonStates[mapFrameId(language, 36)] = 1;
            short[][] cellData = charTable[(38)];
            if (language == (17)) {
                cellData = charTable[(39)];
            }

            // Columns 2 and 3 of each cell row give x and y. x values are rebased by 1127 -
            // halfWidth and y values by offsetY.
            titleX = cellData[12][2];
            titleY = cellData[12][3];
            statX = 1127 - (ScreenConstants.halfWidth - cellData[13][2]);
            statY = cellData[13][3] + ScreenConstants.offsetY;
            labelX = 1127 - (ScreenConstants.halfWidth - cellData[14][2]);
            labelY = cellData[14][3] + ScreenConstants.offsetY;
            labelOffsetX = cellData[15][2] + cellData[15][5] - ScreenConstants.halfWidth + 1127;
            entryStartY = cellData[15][3] + ScreenConstants.offsetY;
            hintX = 1127 - (ScreenConstants.halfWidth - cellData[16][2]);
            hintY = cellData[16][3] + ScreenConstants.offsetY;
            // Nothing else sets these: the rows slide in until they stand at the layout's x, and
            // the total row stands at record 17's y.
            resultBase = ScreenConstants.halfWidth;
            totalRowY = cellData[17][3] + ScreenConstants.offsetY;

            if (language == (17)) {
                setTileFlagOn((39), 8, false);
                setTileFlag18((39), 18, true);
                setTileFlagOn((39), 9, false);
                setTileFlag18((39), 19, true);
                setTileFlagOn((39), 10, false);
                setTileFlag18((39), 20, true);
                // In language 17, stat and label x use column 2 plus column 5 instead of column 2
                // alone.
                statX = 1127 - (ScreenConstants.halfWidth - (cellData[13][2] + cellData[13][5]));
                labelX = 1127 - (ScreenConstants.halfWidth - (cellData[14][5] + cellData[14][2]));
            } else if (language != 0) {
                setTileFlagOn((38), 8, false);
                setTileFlag18((38), 18, true);
                setTileFlagOn((38), 9, false);
                setTileFlag18((38), 19, true);
                setTileFlagOn((38), 10, false);
                setTileFlag18((38), 20, true);
            }

            for (int i = 0; i < GameWorld.sharedCounters.length; i++) {
                GameWorld.sharedCounters[i] = 0;
            }

            // lastLevel 16 plays the full sequence from phase 0. Any other value opens straight on
            // phase 5.
            if (lastLevel == (16)) {
                setPhase(0);
            } else {
                setPhase(5);
            }

            bonusHint = false;
            // bonusHint is decided before lastOpenChallenge is raised below. It is therefore set only when
            // this completion of stage 1, 3 or 5 first lifts lastOpenChallenge to 8, 9 or 10.
            if ((stage == 1 && lastOpenChallenge < 8)
                    || (stage == 3 && lastOpenChallenge < 9)
                    || (stage == 5 && lastOpenChallenge < 10)) {
                bonusHint = true;
            }

            // lastOpenChapter moves to one past the current stage and is never lowered. For example, stage
            // 3 with lastOpenChapter 2 gives 4. Values of 7 or more are left alone.
            if (lastOpenChapter < 7 && lastOpenChapter <= stage) {
                lastOpenChapter = stage + 1;
            }

            if (stage < 7) {
                lastMenuItem = stage + 1;
            }

            if (stage == 1 && lastOpenChallenge <= 8) {
                lastOpenChallenge = 8;
            }
            if (stage == 3 && lastOpenChallenge <= 9) {
                lastOpenChallenge = 9;
            }
            if (stage == 5 && lastOpenChallenge <= 10) {
                lastOpenChallenge = 10;
            }

            saveProgress();
            saveScores();
        }

        if (message == 4) {
            playMusic(0, true);
            screenHidden = false;
        }

        if (message == 1) {
            savedPhase = resultsPhase;

            if (GLLib.getLastKey() == 19) {
                resetRequested = true;
                openDialog(-1, 283, false);
                playEffect(40);
            }

            // Restoring savedPhase keeps the phase that was current before the key handling above.
            if (resetRequested) {
                resultsPhase = savedPhase;
                touchReleased = true;
                resetRequested = false;
            }

            // A skip runs the remaining phases at once. The current phase gets one more update,
            // then each later phase up to 5 is entered and updated. The switch below then sees
            // phase 5.
            if (touchReleased && resultsPhase < 5) {
                int first = resultsPhase + 1;
                skipScoreAnimation();
                for (int i = first; i <= 5; i++) {
                    setPhase(i);
                    skipScoreAnimation();
                }
            }

            switch (resultsPhase) {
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
                    if (scorePanelX != panelTargetX) {
                        scorePanelX = scorePanelX + barRate;
                        if (scorePanelX <= panelTargetX) {
                            scorePanelX = panelTargetX;
                        }
                    } else {
                        scorePanelX = panelTargetX;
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

                                    int flagByte = cell.getFrameCount(resId);
                                    // Each frame lasts its cell byte times unitSize. frameDelta
                                    // accumulates in column 8 until that is reached, then the
                                    // count restarts at zero.
                                    if (tick >= cell.getFrameTime(resId, frame) * (unitSize)) {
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
                    // touchResult is consumed once and reset to -1. 1 leads to 43 on stage 7
                    // and 20 otherwise, 2 leads to 24, and 3 leads to 22.
                    if (touchResult != -1) {
                        switch (touchResult) {
                            case 1:
                                playEffect(40);
                                setLevel(stage == 7 ? (43) : (20));
                                break;

                            case 2:
                                playEffect(40);
                                setLevel(24);
                                break;

                            case 3:
                                playEffect(40);
                                setLevel(22);
                                break;
                        }

                        touchResult = -1;
                    }
                    break;
            }

            touchReleased = false;
        }

        if (message == 2) {
            short[][] art = charTable[(38)];
            if (language == (17)) {
                art = charTable[(39)];
            }

            switch (resultsPhase) {
                case 0:
                    drawFade();
                    break;

                case 1:
                    drawFade();
                    if (language == 0) {
                        // On an 800 px wide canvas the panel is drawn 27 px further left.
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawString(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 17);
                    }
                    break;

                case 2:
                    drawFade();
                    if (language == 0) {
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawString(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 17);
                    }
                    drawLogo();
                    drawScoreTitles();
                    drawScoreIcons();
                    break;

                case 3:
                    drawFade();
                    if (language == 0) {
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawString(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 17);
                    }
                    drawLogo();
                    drawScoreTitles();
                    drawScoreIcons();
                    break;

                case 4:
                    drawFade();
                    if (language == 0) {
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawString(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 3);
                    }
                    drawLogo();
                    drawScoreTitles();
                    drawScoreIcons();
                    drawScoreLabels();
                    drawScoreValues();
                    break;

                case 5:
                    drawFade();
                    if (language == 0) {
                        drawSprite(panelValues, (GLLib.canvasWidth == 800) ? (-27) : (0));
                    } else {
                        fontSymbol.drawString(graphics, localizeString(art[(21)][17]),
                                ((GLLib.canvasWidth == 800) ? (-27) : (0)) + panelValues[0], panelValues[1], 3);
                    }
                    drawLogo();
                    drawScoreTitles();
                    drawScoreLabels();
                    drawScoreValues();
                    drawScoreIcons();

                    // The hint shows for two seconds, measured from startMillis, which is set on
                    // entering phase 5.
                    if (bonusHint && System.currentTimeMillis() < startMillis + 2000L) {
                        // bonusHint is only ever set for stages 1, 3 and 5, so stage / 2 picks
                        // index 0, 1 or 2.
                        int stringId = labelIds[stage / 2];

                        sprites[0].drawFrame(graphics, 100, (float) (GLLib.canvasWidth >> 1),
                                (float) (GLLib.canvasHeight >> 1), 0);
                        fillGradient(((GLLib.canvasWidth >> 1) - 149), ((GLLib.canvasHeight >> 1) - 46), 303.0f, 88.0f,
                                -670873748, -671014325, 32);

                        currentTextChars = fontLarge.wrapText(localizeString(stringId), 150 + 53);
                        int mode = language;
                        fontLarge.drawTextWrap(graphics, localizeString(stringId), currentTextChars,
                                (GLLib.canvasWidth >> 1), (GLLib.canvasHeight >> 1), 10, 3);
                    }
                    break;
            }

            drawLayer(mapFrameId(language, 36), false);
        }

        // Leaving saves progress, scores and counters. It also clears touchReleased and touchPressed,
        // so the next entry starts without a pending skip.
        if (message == 3) {
            buttonStates[mapFrameId(language, 36)] = 2;
            setSlotState(mapFrameId(language, 36), false, false);
            setSpriteVisible(mapFrameId(language, 36), false);
            saveProgress();
            saveScores();
            saveCounters();
            touchReleased = false;
            touchPressed = false;
        }

        if (message == 4) {
            playMusic(0, true);
            screenHidden = false;
        }

        if (message == 5) {
            screenHidden = true;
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
        dragActive = false;
        dragStartX = 0;
        dragStartY = 0;
        dragStartTime = 0;
    }

    /**
     * Stores the phase first, then prepares the state that the update for that phase reads.
     */
    private static void setPhase(int phase) {
        resultsPhase = phase;
        switch (phase) {
            case 0:
                phaseTicks = 0;
                break;

            case 1:
                panelValues[0] = titleX;
                panelValues[1] = titleY;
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
                panelTargetX = resultBase - 1127;
                scorePanelX = 0;
                // A resultBase below 1127 gives a negative target. For example, -400 gives a rate
                // of -100 and four steps.
                barRate = panelTargetX / 4;
                break;

            case 3:
                // With target 577 the rate is 144. The value goes 144, 288, 432, 576, then clamps
                // to 577 on the fifth tick, and phase 4 begins on the tick after.
                timeBarTarget = 577;
                timeBarValue = 0;
                timeBarRate = timeBarTarget / 4;

                // starState: 0 means not earned, 1 earned and still to animate, 2 shown as earned.
                boolean star0 = isRecordBeaten(0);
                starState[0] = (byte) (star0 ? 1 : 0);
                boolean star1 = isRecordBeaten(1);
                starState[1] = (byte) (star1 ? 1 : 0);
                boolean star2 = isRecordBeaten(2);
                starState[2] = (byte) (star2 ? 1 : 0);
                boolean star3 = isRecordBeaten(3);
                starState[3] = (byte) (star3 ? 1 : 0);
                boolean star4 = isRecordBeaten(4);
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

                entryLabels[0] = formatNumber(defeatedCount);
                entryLabels[1] = (timeMin < 10 ? "0" : "")
                        + timeMin + ":" + (timeSec < 10 ? "0" : "") + timeSec;
                entryLabels[2] = formatNumber(bestCombo);
                entryLabels[3] = formatNumber(continuesUsed);

                entryTargets[0] = defeatedCount * 10;
                // The 500 bonus needs whole seconds strictly below minTime[stage]. With minTime
                // 90, 89.9 s truncates to 89 and earns it, while 90.0 s gives 0 and does not.
                entryTargets[1] = (minTime[stage] - elapsedTime / 1000 > 0) ? (500) : (0);
                entryTargets[2] = bestCombo * 10;
                int bonusPoints;
                switch (continuesUsed) {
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

                saveStageResults();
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
        if (isHudActive()) {
            for (int i = 0; i < levelCount; i++) {
                // A level's mode buttons show unless the matching bit of disabledMask is set: bit
                // 0 for inputMode 0, bit 1 for inputMode 1.
                if (itemCounts[i] >= GameWorld.cellGrid[i][6]
                        && (inputMode != 0 || (disabledMask & 1) == 0)
                        && (inputMode != 1 || (disabledMask & 2) == 0)) {
                    buttons[(i << 2) + 11].draw();
                }

                if ((inputMode != 0 || (disabledMask & 1) == 0)
                        && (inputMode != 1 || (disabledMask & 2) == 0)) {
                    buttons[(i << 2) + 8].draw();
                }

                // The arc shows the unfilled part of a 270 degree gauge. With 1 of 3 done, 90 is
                // filled and the arc starts at 225, sweeping 180. The product is formed before
                // dividing. cellGrid[i][6] must be nonzero.
                if (270 - itemCounts[i] * 270 / GameWorld.cellGrid[i][6] > 0) {
                    Graphics target = GLLib.graphics;
                    GLLib.fillArc(23.0f, (i * 74 + 116),
                            73.0f, 73.0f,
                            135 + itemCounts[i] * 270 / GameWorld.cellGrid[i][6],
                            (270 - itemCounts[i] * 270 / GameWorld.cellGrid[i][6]));
                }

                setClip(23, i * 74 + 116, 73, 73);
                sprites[4].drawAnimFrame(graphics, 19, 0, 60, 150 + (i * 74), 0);
                setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);

                buttons[(i << 2) + 10].draw();
                setClip(35, 122 + i * 74, 50, 56);
                buttons[(i << 2) + 9].draw();
                setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            }

            buttons[25].draw();
            buttons[26].draw();

            if ((inputMode != 0 || (disabledMask & 1) == 0) && inputMode == 1) {
                int mask = disabledMask;
            }

            if (debugOverlay) {
                buttons[27].draw();
            }
        }

        int step = slideStep;
    }

    /**
     * Requests equal to activeParam are ignored. Otherwise the 30 slots are cleared. A previous
     * pick that differs from the new one is pushed onto gridData with its state.
     */
    public static void setLevel(int state) {
        if (state != currentState) {
            for (int i = 0; i < 30; i++) {
                clearPopup(i);
            }

            slideEndX = -5;
            if (hasPick && currentParam != -1 && currentParam != state) {
                gridData[gridCount][0] = queueOp;
                gridData[gridCount][1] = currentParam;
                gridCount++;
            }

            queueOp = 0;
            currentParam = state;
            hasPick = true;
        }
    }

    private static int[][] gridData = new int[10][2];
    private static int gridCount;
    private static boolean resetRequested;
    private static int savedPhase;

    static int loadingStep;
    static boolean redrawPending;
    static boolean menuActive;
    private static int[][] levelStats;
    private static int queueOp;
    private static int panelTargetX;
    private static int scorePanelX;
    private static int stateFlags;
    private static String[] textCache;
    private static String[][] textPages;
    static int selection;
    static int[] valueBuffer;
    public static int[] scoreValues;
    static int timer;
    public static int itemCount;
    public static int itemIndex;
    static int menuTimer;
    static int popupTimer;
    private static int flashFrame;
    private static int flashOffset;
    public static int swapDirection;
    public static int swapTime;
    private static int swapAngle;
    private static int totalRowY;
    private static int[] titleStringIds = { 87, 88, 89, 90, 91 };
    private static SpriteSheet previousFont;
    private static int[] menuStack;
    private static int menuStackTop;
    private static int[][] menuStates = new int[75][1];
    private static short[][][] menuItemDefaults;
    private static int[] menuLastFrame;
    private static int[] goalScore = { 5, 5, 8, 8, 10, 10, 12, 12, 20, 20, 20 };
    private static int[] goalTime = { 90, 90, 120, 120, 150, 150, 180, 180, 240, 240, 240 };
    private static int[] goalPickups = { 10, 10, 15, 15, 20, 20, 25, 25, 40, 40, 40 };
    private static int[] goalDamage = { 50, 50, 50, 50, 60, 60, 60, 60, 80, 80, 80 };
    private static int[] goalKills = { 2, 2, 3, 3, 4, 4, 5, 5, 8, 8, 8 };
    private static String[] emptyRecordTexts = { "-", "-", "-", "-", "-" };

    private static void updateGauges() {
        int i = 1;
        // Player flag 2048 cancels a running swap and resets the HUD at once.
        if (GameWorld.player.hasFlag(2048)) {
            swapDirection = 0;
            resetOrigin();
            positionButtons();
        }
        // Blink bits persist only on levels 3 and 6.
        if (stage != 6 && stage != 3 && disabledMask != 0) {
            disabledMask = 0;
        }
        for (int gauge = 0; gauge < levelCount; gauge++) {
            if (!progressDone[gauge]) {
                if (itemCounts[gauge] >= GameWorld.cellGrid[gauge][6]) {
                    if (itemCounts[gauge] == GameWorld.cellGrid[gauge][6]) {
                        // Each gauge owns buttons gauge * 4 + 8 and + 9, so gauge 1 uses 12 and
                        // 13.
                        setMenuAnimation((gauge << 2) + 9, false, true);
                    }
                    // Taken together, these terms allow the pressed state only while all of these
                    // hold: currentMenu is 16, no swap runs, no world object is active, input is
                    // not blocked, and touch area gauge + 4 is held, down or released.
                    if (!isInRangeZone(gauge + 4) && !isZonePressed(gauge + 4) && !isZoneReleased(gauge + 4) || swapDirection != 0
                            || currentState == 31 || GameWorld.activeObject != -1
                            || currentState != 16 && currentState != 31 || isAnyScriptRunning()) {
                        setMenuAnimation((gauge << 2) + 9, false, true);
                    } else {
                        setMenuAnimation((gauge << 2) + 9, true, false);
                    }
                    setMenuAnimation((gauge << 2) + 8, false, false);
                    // Values above the maximum in cellGrid column 6 are clamped back to it.
                    itemCounts[gauge] = GameWorld.cellGrid[gauge][6];
                } else {
                    // the gauge fills up step by step
                    if (debugFlags[1]) {
                        itemCounts[gauge] += 2;
                    }
                    GameWorld.player.stats[5] = 1;
                    setMenuAnimation((gauge << 2) + 8, false, true);
                    setMenuAnimation((gauge << 2) + 9, false, false);
                }
                // Bit 1 of disabledMask blocks button + 9 while gauge 0 is active; bit 2 blocks it
                // while gauge 1 is.
                if (inputMode == 0 && (disabledMask & 1) != 0 || inputMode == 1 && (disabledMask & 2) != 0) {
                    setMenuAnimation((gauge << 2) + 9, false, false);
                }
            }
            if (progressDone[gauge]) {
                startLevel(false, gauge);
            }
            // This runs once per gauge, so flashFrame advances levelCount steps per call. Steps 1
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
                    inputMode = inputMode == 0 ? 1 : 0;
                }
                if (swapAngle == 70) {
                    swapDirection = 0;
                    resetOrigin();
                    positionButtons();
                    // Records when the swap finished.
                    swapTime = frameCounter;
                }
            } else if (swapDirection == 2) {
                // Mirror of direction 1: going above 90 wraps to 30 and toggles, then 40, then 50
                // ends the swap.
                if ((swapAngle += 10) > 90) {
                    swapAngle = 30;
                    // With i fixed at 1, this toggles between 0 and 1 like the other branch.
                    inputMode = inputMode != 0 ? 0 : i;
                }
                if (swapAngle == 50) {
                    swapDirection = 0;
                    resetOrigin();
                    positionButtons();
                    swapTime = frameCounter;
                }
            }
        }
    }

    private static void switchMenu(int menu) {
        // Switching to the menu already shown does nothing, not even the reopen events.
        if (currentState != menu) {
            lastLevel = currentState;
            runAsState(currentState, 7);
            runAsState(currentState, 3);
            // close every menu still on the stack
            while (menuStackTop > 0) {
                // Stack slots hold the menus underneath, so each one is made current before it
                // receives close events 7 and 3.
                runAsState(currentState = menuStack[menuStackTop], 7);
                runAsState(currentState, 3);
                menuStackTop--;
            }
            menuStackTop = 0;
            currentState = menu;
            // Entering a menu sends 0 then 6 and clears its first state value.
            runAsState(menu, 0);
            runAsState(currentState, 6);
            menuStates[currentState][0] = 0;
        }
    }

    private static void replaceMenu(int menu) {
        // Unlike switchMenu, this neither checks for the same menu nor touches the stack, so
        // replacing a menu with itself closes and reopens it.
        runAsState(currentState, 7);
        runAsState(currentState, 3);
        currentState = menu;
        runAsState(menu, 0);
        runAsState(currentState, 6);
        menuStates[currentState][0] = 0;
    }

    private static boolean isHudActive() {
        // The HUD shows only when option 2 is on, the level is neither 0 nor 8 and up, the player
        // is alive, and none of the listed states or actions apply.
        return isItemUnlocked(2) && !isSpecialLevel() && GameWorld.player.mode != 262144 && stage != 0
                && GameWorld.player.getHealth() > 0 && GameWorld.player.mode != 196608 && GameWorld.player.state != 20
                && GameWorld.player.state != 22 && GameWorld.player.state != 103;
    }

    private static void pushMenu(int menu) {
        menuStackTop++;
        // Top is raised before storing, so slot 0 is never used and a top of 0 means empty. The
        // covered menu gets no close events and is reopened with 6 only when popped.
        menuStack[menuStackTop] = currentState;
        currentState = menu;
        runAsState(menu, 0);
        runAsState(currentState, 6);
        menuStates[currentState][0] = 0;
    }

    public static boolean isSpecialLevel() {
        // Levels 8 and up count as special, which also reverses the time record check.
        return stage >= 8;
    }

    private static void drawScoreValues() {
        SpriteSheet font = fontSmall;
        for (int row = 0; row < entryCount; row++) {
            // Zero and positive values get a plus sign; language 2 adds a space after it.
            String sign = entryValues[row] >= 0 ? "+" : "";
            if (language == 2) {
                sign = entryValues[row] >= 0 ? "+ " : "";
            }
            // Row 4 is the total and is drawn at totalRowY even while fading; rows 0 to 3 sit 40
            // px apart from the start y.
            if (row == 4) {
                font.setPalette(0);
                Graphics g = graphics;
                String text = new StringBuffer().append(sign).append(formatNumber(entryValues[row])).toString();
                int x = scorePanelX + labelOffsetX;
                // On an 800-wide screen the whole panel is drawn 27 px further left.
                int drawX = (GLLib.screenWidth == 800 ? -27 : 0) + x;
                font.drawString(g, text, drawX, totalRowY, 24);
                font.setPalette(0);
            } else if (!entryHidden[row]) {
                font.setPalette(0);
                Graphics g = graphics;
                String text = new StringBuffer().append(sign).append(formatNumber(entryValues[row])).toString();
                int x = scorePanelX + labelOffsetX;
                int drawX = (GLLib.screenWidth == 800 ? -27 : 0) + x;
                font.drawString(g, text, drawX, entryStartY + row * 40, 24);
                font.setPalette(0);
            }
        }
    }

    private static void popMenuTo(int menu) {
        while (currentState != menu && menuStackTop > 0) {
            runAsState(currentState, 7);
            runAsState(currentState, 3);
            currentState = menuStack[menuStackTop];
            menuStackTop--;
        }
        // If the target was not on the stack, the bottom menu is replaced by it; otherwise the
        // revealed target only gets event 6.
        if (currentState != menu) {
            replaceMenu(menu);
        } else {
            runAsState(currentState, 6);
        }
    }

    private static void drawScoreLabels() {
        SpriteSheet font = fontSmall;
        for (int row = 0; row < entryCount && row < entryLabels.length; row++) {
            font.setPalette(0);
            // Fading labels are drawn through effect 18 with their own alpha, and the effect is
            // switched off again after each row.
            if (entryHidden[row]) {
                beginEffect(18, true);
                GLLib.setEffectParam(18, 1, 100);
                GLLib.setEffectParam(18, 2, entryAlpha[row]);
            }
            if (language == 17) {
                Graphics g = graphics;
                String text = entryLabels[row];
                int x = scorePanelX + labelX;
                font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, labelY + row * 40, 24);
            } else {
                Graphics g = graphics;
                String text = entryLabels[row];
                int x = scorePanelX + labelX;
                font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, labelY + row * 40, 20);
            }
            if (entryHidden[row]) {
                endEffect(18, true);
            }
            font.setPalette(0);
        }
    }

    private static void pushMenuFromRoot(int menu) {
        while (currentState != 0 && menuStackTop > 0) {
            runAsState(currentState, 7);
            runAsState(currentState, 3);
            currentState = menuStack[menuStackTop];
            menuStackTop--;
        }
        // If menu 0 was not on the stack, the new menu is pushed over whatever remained at the
        // bottom.
        if (currentState == 0) {
            runAsState(currentState, 6);
        }
        pushMenu(menu);
    }

    private static void drawScoreIcons() {
        SpriteSheet icons = sprites[0];
        for (int row = 0; row < entryCount; row++) {
            // The goal star of the row (setPhase(3) places it, phase 4 animates it).
            drawSprite(entryFlags[row], GLLib.screenWidth == 800 ? -27 : 0);
            if (row == 4) {
                Graphics g = graphics;
                int x = scorePanelX + hintX;
                int drawX = (GLLib.screenWidth == 800 ? -27 : 0) + x;
                int drawY = totalRowY - 7;
                icons.drawFrame(g, 8, (float) drawX, (float) drawY, 0);
            } else if (!entryHidden[row]) {
                Graphics g = graphics;
                int x = scorePanelX + hintX;
                int drawX = (GLLib.screenWidth == 800 ? -27 : 0) + x;
                int drawY = hintY + row * 40;
                icons.drawFrame(g, 8, (float) drawX, (float) drawY, 0);
            }
        }
    }

    private static void loadMenuLayout(int menu) {
        byte[] data = readBytes(menu);
        int count = 0;
        // each record has five header shorts, the fifth giving the number of shorts that follow
        for (int offset = 0; offset < data.length; offset += 8, offset += readShort(data, offset) + 1 << 1) {
            count++;
        }
        charTable[menu] = new short[count][];
        menuItemDefaults[menu] = new short[count][];
        itemFlags[menu] = new short[count];
        objectText[menu] = new String[count];
        int offset = 0;
        for (int item = 0; item < count; item++) {
            // Same record length as the counting pass, in shorts: the fifth header short plus the
            // five header shorts.
            int length = readShort(data, offset + 8) + 5;
            menuItemDefaults[menu][item] = new short[length];
            charTable[menu][item] = new short[length];
            objectText[menu][item] = null;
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
        SpriteSheet font = fontSmall;
        for (int row = 0; row < 5; row++) {
            if (row == 4) {
                font.setPalette(0);
                if (language == 17) {
                    Graphics g = graphics;
                    String text = getString(titleStringIds[row]);
                    int x = scorePanelX + statX;
                    font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, totalRowY, 24);
                } else {
                    Graphics g = graphics;
                    String text = getString(titleStringIds[row]);
                    int x = scorePanelX + statX;
                    font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, totalRowY, 20);
                }
                font.setPalette(0);
            } else {
                font.setPalette(0);
                if (language == 17) {
                    Graphics g = graphics;
                    String text = getString(titleStringIds[row]);
                    int x = scorePanelX + statX;
                    font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, statY + row * 40, 24);
                } else {
                    Graphics g = graphics;
                    String text = getString(titleStringIds[row]);
                    int x = scorePanelX + statX;
                    font.drawString(g, text, (GLLib.screenWidth == 800 ? -27 : 0) + x, statY + row * 40, 20);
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
                charTable[menu][item][n] = menuItemDefaults[menu][item][n];
            }
            itemFlags[menu][item] = 0;
            // Text ids sit at index 17 for type 102 and at index 11 for type 106; -1 means no
            // text.
            if (charTable[menu][item][0] == 102 && charTable[menu][item][17] != -1) {
                objectText[menu][item] = getString(charTable[menu][item][17]);
            } else if (charTable[menu][item][0] == 106 && charTable[menu][item][11] != -1) {
                objectText[menu][item] = getString(charTable[menu][item][11]);
            } else {
                objectText[menu][item] = null;
            }
        }
    }

    private static void drawLogo() {
        SpriteSheet icons = sprites[0];
        Graphics g = graphics;
        int x;
        if (GLLib.screenWidth == 800) {
            x = -27;
        } else {
            x = 0;
        }
        x += 0;
        icons.drawFrame(g, 94, x, 100.0F, 0);
    }

    private static void disableMenuItem(int item) {
        setFlagMask(27, item, false);
        // Besides the state change, bit 8 is set in the item's flags for menu 27; resetMenuLayout
        // clears it again.
        itemFlags[27][item] = (short) (itemFlags[27][item] | 8);
    }

    private static void drawFade() {
        setEffectsEnabled(false);
        // fadeAlpha in 0..255 becomes the alpha byte over black, so 160 gives 0xA0000000.
        GLLib.setColor(fadeAlpha << 24 | 0);
        Graphics g = graphics;
        GLLib.fillRect(0.0F, 0.0F, GLLib.screenWidth, GLLib.screenHeight);
        setEffectsEnabled(true);
    }

    private static void selectFont(int font) {
        // Every branch records the outgoing font in previousFont first.
        if (font == 1) {
            previousFont = currentPanel;
            (currentPanel = fontSmall).setPalette(0);
            currentPanel.setFontStyle(0);
            currentPanel.setLineSpacing(18);
        } else if (font == 2) {
            selectDefaultFont();
            currentPanel.setLineSpacing(5);
        } else if (font == 3) {
            previousFont = currentPanel;
            (currentPanel = mediumFont).setPalette(0);
            currentPanel.setFontStyle(0);
            currentPanel.setLineSpacing(5);
        } else if (font == 4) {
            previousFont = currentPanel;
            (currentPanel = fontSymbol).setPalette(0);
            currentPanel.setFontStyle(0);
            currentPanel.setLineSpacing(5);
        } else {
            selectDefaultFont();
            if (language == 15) {
                // Language 15 uses the value returned by setFontStyle(1) as its line spacing.
                currentPanel.setLineSpacing(currentPanel.setFontStyle(1));
            } else if (language == 8) {
                currentPanel.setLineSpacing(11);
            } else {
                currentPanel.setLineSpacing(0);
            }
        }
    }

    // finishes the current step of the score screen at once
    private static void skipScoreAnimation() {
        switch (resultsPhase) {
            case 0:
                fadeAlpha = 160;
                break;
            case 1:
                panelValues[10] = 0;
                panelValues[9] = 100;
                break;
            case 2:
                scorePanelX = panelTargetX;
                break;
            case 3:
                scorePanelX = panelTargetX;
                break;
            case 4:
                // Replays the animation's row logic within one call. A row appears after two ticks
                // of rowDelay, once the previous row has reached its target. The loop ends only
                // when advanceRow brings entryValues[4] to entryTargets[4].
                while (entryValues[4] != entryTargets[4]) {
                    if (entryCount < 5) {
                        if (entryCount > 0) {
                            if (entryValues[entryCount - 1] == entryTargets[entryCount - 1] && ++addCounter == 2) {
                                revealReady = true;
                            }
                        } else if (++addCounter == 2) {
                            revealReady = true;
                        }
                    }
                    if (revealReady && entryCount - 1 >= 0 && entryCount < 5) {
                        int lastRow = entryCount - 1;
                        // A finished row in state 1 is first moved to state 2 and restarted; the
                        // next row appears on a later pass.
                        if (starState[lastRow] == 1) {
                            int stateRow = entryCount - 1;
                            starState[stateRow] = 2;
                            entryFlags[entryCount - 1][3] = 71;
                            entryFlags[entryCount - 1][4] = -1;
                            entryFlags[entryCount - 1][6] = 0;
                            entryFlags[entryCount - 1][8] = 0;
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
                    for (int row = 0; row < entryCount && row < entryLabels.length; row++) {
                        if (entryHidden[row]) {
                            // Fading labels jump straight to full opacity.
                            entryAlpha[row] = 255;
                            entryHidden[row] = false;
                        }
                    }
                    for (int row = 0; row < entryCount; row++) {
                        if (row == 4) {
                            advanceRow(row);
                        } else if (!entryHidden[row]) {
                            advanceRow(row);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void clearPopup(int popup) {
        textSlotTimes[popup] = 0;
        textSlotAges[popup] = 0;
        textSlotLabels[popup] = null;
        offsetsX[popup] = 0;
        durations[popup] = 0;
        lifetimes[popup] = 0;
    }

    private static void loadFonts() {
        if (language == 16) {
            loadFont(2, 19, 14);
        } else if (language == 15) {
            loadFont(2, 18, 16);
        } else if (language == 2) {
            loadFont(2, 10, 12);
        } else if (language == 17) {
            loadFont(2, 20, 15);
        } else {
            loadFont(2, 9, 11);
        }
        for (int module = 0; module < fontSmall.getModuleCount(); module++) {
            fontSmall.cacheModule(module);
        }
        if (language == 16) {
            loadFont(1, 8, 14);
        } else if (language == 15) {
            loadFont(1, 5, 16);
        } else if (language == 17) {
            loadFont(1, 2, 15);
        } else if (language == 2) {
            loadFont(1, 1, 12);
        } else {
            loadFont(1, 0, 11);
        }
        for (int module = 0; module < fontLarge.getModuleCount(); module++) {
            fontLarge.cacheModule(module);
        }
        fontLarge.freeModuleData();
        // Languages 1 to 5 use dedicated fonts 21 and 22 for slots 3 and 4. All others reuse the
        // arguments given to slot 2.
        if (language != 2 && language != 1 && language != 3 && language != 4 && language != 5) {
            if (language == 16) {
                loadFont(3, 19, 14);
                loadFont(4, 19, 14);
            } else if (language == 15) {
                loadFont(3, 18, 16);
                loadFont(4, 18, 16);
            } else if (language == 17) {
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
        for (int module = 0; module < fontLarge.getModuleCount(); module++) {
            fontLarge.cacheModule(module);
        }
        fontLarge.freeModuleData();
        fontSmall.setPalette(0);
        fontSmall.setLineSpacing(18);
        fontLarge.setPalette(0);
        fontLarge.setLineSpacing(5);
        (currentPanel = fontLarge).setFontStyle(0);
        currentPanel.setPalette(0);
        SpriteSheet.clearCache();
    }

    // replaces each ^NN marker in the pending text with non-breaking spaces
    // and returns triples of icon id, line and x position
    private static int[] extractInlineIcons(int width) {
        int[] icons = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int slot = 0;
        for (int pos = 0; pos < label.length(); pos++) {
            if (label.charAt(pos) == '^') {
                int iconId = -1;
                try {
                    // Each ^ must be followed by at least two characters. A non-numeric pair is
                    // still padded and yields id -1.
                    iconId = Integer.parseInt(label.substring(pos + 1, pos + 3));
                } catch (NumberFormatException ex) {}
                int iconWidth = ScreenConstants.INLINE_ICON_WIDTH;
                // Padding is the icon width in spaces plus two, or plus three when it does not
                // divide evenly. Width 20 with 6-px spaces gives 3 + 3 = 6 spaces, 36 px.
                int spaces = iconWidth / currentPanel.getSpaceWidth() + (iconWidth % currentPanel.getSpaceWidth() != 0 ? 3 : 2);
                int spacesWidth = spaces * currentPanel.getSpaceWidth();
                String text = label.substring(0, pos);
                for (int n = 0; n < spaces; n++) {
                    text = new StringBuffer().append(text).append('\u00a0').toString();
                }
                short[] lines = currentPanel.wrapText(text, width);
                // Fifteen slots hold at most five icons; unused triples stay -1.
                icons[slot] = iconId;
                icons[slot + 1] = lines[0];
                // Moves the icon back by half the padding, 18 px for 36, so it centres on the
                // spaces.
                icons[slot + 2] = lines[lines[0] << 1] - (spacesWidth >> 1);
                // The three marker characters are dropped, and scanning resumes inside the
                // padding, which holds no ^.
                label = new StringBuffer().append(text).append(label.substring(pos + 3)).toString();
                slot += 3;
            }
        }
        return icons;
    }

    private static void selectDefaultFont() {
        previousFont = currentPanel;
        (currentPanel = fontLarge).setPalette(0);
        currentPanel.setFontStyle(0);
    }

    private static boolean hasStateFlag(int flag) {
        return (stateFlags & flag) != 0;
    }

    private static void popMenu() {
        runAsState(currentState, 7);
        runAsState(currentState, 3);
        // Only event 6 is sent on return and menuState is kept, so the revealed menu resumes where
        // it was. The stack must not be empty.
        runAsState(currentState = menuStack[menuStackTop], 6);
        menuStackTop--;
    }

    private static void resetPage(int page) {
        resetMenuLayout(layerIndex[page]);
        layerOrigins[page][0] = 0;
        layerOrigins[page][1] = 0;
    }

    private static void initMenuLayouts() {
        // Room for 42 menus; each layout stays null until loadMenuLayout fills it.
        charTable = new short[42][][];
        menuItemDefaults = new short[42][][];
        menuLastFrame = new int[42];
        itemFlags = new short[42][];
        objectText = new String[42][];
        for (int menu = 0; menu < 42; menu++) {
            charTable[menu] = null;
            menuItemDefaults[menu] = null;
            menuLastFrame[menu] = frameCounter - 1;
            itemFlags[menu] = null;
            objectText[menu] = null;
        }
    }

    private static boolean isRecordBeaten(int record) {
        boolean beaten = true;
        switch (record) {
            case 0:
                if (stageScore[stage] < goalScore[stage]) {
                    beaten = false;
                }
                break;
            case 1:
                // On levels 8 and up a higher time is better; elsewhere a lower one wins. Ties
                // count as beaten for every record.
                if (isSpecialLevel()) {
                    if (stageSeconds[stage] < goalTime[stage]) {
                        beaten = false;
                    }
                    break;
                }
                if (stageSeconds[stage] > goalTime[stage]) {
                    beaten = false;
                }
                break;
            case 2:
                if (stageBestCombo[stage] < goalPickups[stage]) {
                    beaten = false;
                }
                break;
            case 3:
                // Less damage is better.
                if (stageContinues[stage] > goalDamage[stage]) {
                    beaten = false;
                }
                break;
            case 4:
                if (stageDefeated[stage] < goalKills[stage]) {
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
                text = stageScore[stage] == 0 ? emptyRecordTexts[record] : formatNumber(stageScore[stage]);
                break;
            case 1:
                {
                    if (stageSeconds[stage] == 0) {
                        text = emptyRecordTexts[record];
                        break;
                    }
                    // time shown as mm:ss
                    int minutes = stageSeconds[stage] / 60;
                    int seconds = stageSeconds[stage] % 60;
                    // 125 seconds gives "02:05"; 100 minutes or more are printed in full.
                    text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "")
                            .append(seconds).toString();
                    break;
                }
            case 2:
                text = stageBestCombo[stage] == 0 ? emptyRecordTexts[record] : formatNumber(stageBestCombo[stage]);
                break;
            case 3:
                text = stageContinues[stage] == 0 ? emptyRecordTexts[record] : formatNumber(stageContinues[stage]);
                break;
            case 4:
                text = stageDefeated[stage] == 0 ? emptyRecordTexts[record] : formatNumber(stageDefeated[stage]);
                break;
            // Unknown ids return null.
            default:
                break;
        }
        return text;
    }

    private static void resetScroll() {
        textScrollDelay = 0;
        textScrollOffset = 0;
    }
    private static byte[] dataBuffer;
    static int viewY;
    private static short[] auxShorts;
    static int mapColumns;
    static int mapRows;
    static byte[] tileData;
    private static int stateIndex;
    private static int tapState;
    private static int tapTarget;
    private static int pressTarget;
    private static int holdTarget;
    private static int dragTarget;
    private static int releaseTarget;
    private static int anchorX;
    private static int anchorY;
    private static int dragTotalX;
    private static int dragTotalY;
    private static int dragStepX;
    private static int dragStepY;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static int currentX;
    private static int currentY;
    private static int dragState;
    private static int dragPointX;
    private static int firstPairSign;
    private static int secondPairSign;
    private static int musicCycleStep;
    static int auxLevel;
    private static int autoSelectStage;
    static int menuAreaX;
    static int menuAreaY;
    static int menuAreaWidth;
    static int menuAreaHeight;
    private static SpriteSheet mediumFont;
    private static long tapStartTime;
    public static int hitCount;

    // Stage selection screen: 0 = enter, 1 = update, 2 = draw, 3 = leave, 4 = reset direction
    private static void handleStateEvent(int message)
    {
        if (message == 0)
        {
            // buttonStates goes to 0 during setup and to 1 only after the menu and toggles are
            // drawn. On leave it is set to 2.
            setSlotState(mapFrameId(language, 1), true, true);
            resetTouchState();
            int slot = mapFrameId(language, 1);
            buttonStates[slot] = 0;
            resetPage(mapFrameId(language, 1));
            setSpriteVisible(mapFrameId(language, 1), true);
            stage = 0;
            maxIndex = 0;
            drawOptionsMenu();
            restoreToggles();
            slot = mapFrameId(language, 1);
            buttonStates[slot] = 1;
            resetAlpha();

            // Every stage flag is cleared whenever this screen is entered.
            for (int i = 0; i < GameWorld.sharedCounters.length; i++)
            {
                GameWorld.sharedCounters[i] = 0;
            }
        }

        if (message == 4)
        {
            playMusic(0, true);
            screenHidden = false;
        }

        if (message == 1)
        {
            pulseAlpha();
            if (GLLib.getLastKey() == 19)
            {
                setLevel(27);
            }
            // A preselected stage confirms itself right away
            if (autoSelectStage > 0)
            {
                // autoSelectStage is 1-based; stage 3 selects index 2 and is confirmed as action
                // 24 in this same update.
                maxIndex = autoSelectStage - 1;
                touchResult = 24;
            }
            drawOptionsMenu();
            if (touchResult != -1)
            {
                switch (touchResult)
                {
                    case 14:
                        playEffect(40);
                        setLevel(6);
                        break;
                    case 15:
                        playEffect(40);
                        setLevel(35);
                        break;
                    case 21:
                        playEffect(40);
                        // selectedIndex stays within 0 to 7, and stage follows it after every
                        // move.
                        if (maxIndex > 0)
                        {
                            maxIndex--;
                        }
                        stage = maxIndex;
                        drawOptionsMenu();
                        break;
                    case 22:
                        playEffect(40);
                        if (maxIndex < 7)
                        {
                            maxIndex++;
                        }
                        stage = maxIndex;
                        drawOptionsMenu();
                        break;
                    case 24:
                        playEffect(41);
                        // The chosen stage is stored and saved before the level changes to 4.
                        lastMenuItem = maxIndex;
                        saveProgress();
                        stage = maxIndex;
                        currentScreen = 16;
                        loadSteps = levelSteps;
                        skipScene = false;
                        setLevel(4);
                        break;
                    default:
                        break;
                }
                // The action is cleared after every update, so each press is handled once, even
                // when it is unknown.
                touchResult = -1;
            }
        }

        if (message == 2)
        {
            drawHud();
            drawLayer(mapFrameId(language, 1), false);
        }

        if (message == 3)
        {
            buttonStates[mapFrameId(language, 1)] = 2;
            setSlotState(mapFrameId(language, 1), false, false);
            setSpriteVisible(mapFrameId(language, 1), false);
        }
    }

    /**
     * Checks if the current touch input is a tap: the pointer moved less than
     * 20 pixels on both axes, no more than 500 ms passed and hasFlag(4) holds.
     *
     * @return true if a tap was detected
     */
    private static boolean isTapGesture()
    {
        // Calculate elapsed time since tap started
        int i = (int)(System.currentTimeMillis() - tapStartTime);

        // Calculate delta from start to end position
        int j = currentX - pressX;
        int k = currentY - pressY;

        // Check if movement is within threshold (20px) in both axes
        boolean posMatch = Math.abs(j) < 20 && Math.abs(k) < 20;

        // Movement must be under 20 on both axes, so 19 passes and 20 fails. The time limit of 500
        // ms is inclusive.
        return (posMatch ? true : false) && i <= 500 && hasFlag((short) prevPointerFlags, 4);
    }

    private static void resetTouchState()
    {
        tapState = 0;
        tapTarget = -1;
        prevPressY = -1;
        pressTarget = -1;
        holdTarget = -1;
        dragTarget = -1;
        releaseTarget = -1;
        dragTotalX = 0;
        dragTotalY = 0;
        dragStepX = 0;
        dragStepY = 0;
        // The start point returns to the anchor, while the other positions and targets use -1 to
        // mean none.
        lastTouchX = anchorX;
        lastTouchY = anchorY;
        pressX = -1;
        pressY = -1;
        releaseX = -1;
        releaseY = -1;
        currentX = -1;
        currentY = -1;
        dragState = 0;
        lastTick = 0L;
    }

    // Debug menu: 0 = enter, 1 = update, 2 = draw, 3 = leave, 4 = reset direction
    private static void handleMenuEvent(int message)
    {
        if (message == 0)
        {
            setSlotState(2, true, true);
            resetTouchState();
            buttonStates[2] = 0;
            resetPage(2);
            setSpriteVisible(2, true);
            drawToggleLabels();
            setLabel(4, 16, "set money to 99999");
            buttonStates[2] = 1;
        }

        if (message == 4)
        {
            playMusic(0, true);
            screenHidden = false;
        }

        if (message == 1 && touchResult != -1)
        {
            switch (touchResult)
            {
                case 3:
                    playEffect(40);
                    // Each case flips one debug flag and redraws the labels so the menu shows the
                    // new value.
                    debugFlags[0] = !debugFlags[0];
                    drawToggleLabels();
                    break;
                case 5:
                    playEffect(40);
                    debugFlags[1] = !debugFlags[1];
                    drawToggleLabels();
                    break;
                case 7:
                    playEffect(40);
                    debugFlags[2] = !debugFlags[2];
                    drawToggleLabels();
                    break;
                case 9:
                    playEffect(40);
                    debugFlags[3] = !debugFlags[3];
                    drawToggleLabels();
                    break;
                case 11:
                    playEffect(40);
                    debugFlags[4] = !debugFlags[4];
                    drawToggleLabels();
                    break;
                case 13:
                    playEffect(40);
                    debugFlags[5] = !debugFlags[5];
                    drawToggleLabels();
                    break;
                case 15: // set money to 99999
                    playEffect(40);
                    addCoins(99999);
                    break;
                case 23: // back
                    playEffect(40);
                    setLevel(lastLevel);
                    break;
                default:
                    break;
            }
            // The action is cleared even when no case matched, so a press is never handled twice.
            touchResult = -1;
        }

        if (message == 2)
        {
            // When coming from level 11, the HUD is drawn first so the debug layer appears on top
            // of it.
            if (lastLevel == 11)
            {
                renderHud();
            }
            drawLayer(2, false);
        }

        if (message == 3)
        {
            buttonStates[2] = 2;
            setSlotState(2, false, false);
            setSpriteVisible(2, false);
        }
    }

    /**
     * Resets the tap state and the per-frame drag steps.
     */
    private static void resetFrameInput()
    {
        // Only the per-frame values are cleared; press, release and total drag are kept.
        tapState = 0;
        dragStepX = 0;
        dragStepY = 0;
    }

    private static void loadFont(int font, int sheet, int charMapId)
    {
        try
        {
            openPack("/2");

            switch (font)
            {
                // Fonts 1 and 2 call prepareFrame before their char map is read, but fonts 3 and 4
                // do not.
                case 1:
                    fontLarge = createRenderer(sheet, 0, false, false, false);
                    SpriteSheet.prepareFrame();
                    int largeMap[] = (int[])readArray(charMapId);
                    fontLarge.loadCharMap(largeMap);
                    break;

                case 2:
                    fontSmall = createRenderer(sheet, 0, false, false, false);
                    SpriteSheet.prepareFrame();
                    int smallMap[] = (int[])readArray(charMapId);
                    fontSmall.loadCharMap(smallMap);
                    break;

                case 3:
                    mediumFont = createRenderer(sheet, 0, false, false, false);
                    int mediumMap[] = (int[])readArray(charMapId);
                    mediumFont.loadCharMap(mediumMap);
                    break;

                case 4:
                    fontSymbol = createRenderer(sheet, 0, false, false, false);
                    int symbolMap[] = (int[])readArray(charMapId);
                    fontSymbol.loadCharMap(symbolMap);
                    break;

                default:
                    break;
            }
            // The pack opened above is closed only when every step before it succeeds.
            GLLib.closePack(true);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets attribute 10 of a grid cell.
     * @param index first dimension index
     * @param tile tile index within grid
     * @param value flag value to set (0 or 1)
     */
    private static void setTileFlagOn(int index, int tile, boolean value)
    {
        // This writes the same attribute 10 that isTileFlagSet reads and that setTileFlagBit
        // writes.
        charTable[index][tile][10] = (short)(value ? 1 : 0);
    }

    private static void releaseSpriteSlot(int index, boolean clearTarget)
    {
        // Slots are never released while activeScriptId is positive.
        if (activeScriptId > 0)
        {
            return;
        }

        for (int i = 0; i < 20; i++)
        {
            // Column 8 holds the owner index. Every matching entry among the 20 is freed, not only
            // the first.
            if (actionQueue[i][8] == index)
            {
                if (actionQueue[i][1] == 2 && clearTarget)
                {
                    pendingStage = indexOfSlotCode(actionQueue[i][0]);
                    // A code that maps to 0 or below clears the focus, so slot 0 is never focused
                    // from here.
                    if (pendingStage <= 0)
                    {
                        pendingStage = -1;
                    }
                }
                actionQueue[i][0] = -1;
                actionQueue[i][8] = -1;
            }
        }
    }
    /**
     * Switches the soft key items in grid 2 between their hidden and shown sets.
     * @param hide true to hide soft keys, false to show
     */
    private static void updateSoftKeys(boolean hide)
    {
        // setFlagMask works inverted: true clears bit 2. Hiding therefore clears the bit on 16 and
        // 17 and sets it on 1 and 2.
        setFlagMask(2, 16, hide);
        setFlagMask(2, 17, hide);
        setTileFlag18(2, 15, hide);
        setTileFlagBit(2, 16, hide);
        setTileFlagBit(2, 17, hide);

        setFlagMask(2, 1, !hide);
        setFlagMask(2, 2, !hide);
        setTileFlagBit(2, 2, false);
        setTileFlagOn(2, 14, !hide && hasBonus);
        setTileFlagOn(2, 18, !hide && !hasBonus);

        // This runs after the shared settings so that, in nonzero languages, it overrides cells
        // 14 and 18 and moves those items to attribute 18 of cells 20 to 24.
        if (language != 0)
        {
            setTileFlagOn(2, 14, false);
            setTileFlag18(2, 24, !hide && hasBonus);
            setTileFlagOn(2, 18, false);
            setTileFlag18(2, 23, !hide && !hasBonus);
            setTileFlagOn(2, 11, false);
            setTileFlag18(2, 20, true);
            setTileFlagOn(2, 12, false);
            setTileFlag18(2, 21, true);
            setTileFlagOn(2, 13, false);
            setTileFlag18(2, 22, true);
        }
    }

    /**
     * Checks if attribute 10 of a grid cell is set.
     * @param index first dimension index
     * @param tile tile index within grid
     * @return true if flag value is 1
     */
    private static boolean isTileFlagSet(int index, int tile)
    {
        return charTable[index][tile][10] == 1;
    }

    private static boolean isInRect(int x, int y, int minX, int minY, int maxX, int maxY)
    {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    private static int currentPlatform()
    {
        return GLLib.getLastKey();
    }

    /**
     * Gets a value from the grid tile attribute array.
     * @param index first dimension index
     * @param tile tile index within grid
     * @param attr attribute index
     * @return stored short value
     */
    private static short getTileAttr(int index, int tile, int attr)
    {
        return charTable[index][tile][attr];
    }

    /**
     * Requests a state change for a sprite slot.
     * Mode 0 skips the request if the sprite is loaded and already covers the state and flags.
     * Mode 1 clears a pending mode 0 request and skips if the sprite is not loaded.
     * @param index sprite slot index
     * @param state new state value
     * @param mode request mode, stored as bit (1 << mode)
     * @param flags extra flag bits
     */
    private static void setSpriteState(int index, int state, int mode, int flags)
    {
        if (mode == 0)
        {
            // This is nonzero when state has a bit that buildFlagMask(index) does not cover. A
            // loaded sprite is skipped only when both this and flagsDiffer are zero.
            int statesDiffer = (~buildFlagMask(index) & state) != 0 ? 1 : 0;
            int flagsDiffer = (~(cellFlags[index] & ~7) & flags) != 0 ? 1 : 0;
            if (sprites[index] != null && statesDiffer == 0 && flagsDiffer == 0)
            {
                return;
            }
        }
        else if (mode == 1)
        {
            // A pending mode 0 request (bit 0) is dropped before the loaded check. An unloaded
            // sprite therefore loses that request and also gets no mode 1 request.
            if ((cellFlags[index] & 1) != 0)
            {
                cellFlags[index] = 0;
            }
            if (sprites[index] == null)
            {
                return;
            }
        }
        // The mode bit sits in the low three bits, so flags must only use bits 3 and up. The mode
        // 0 check masks cellFlags with ~7 for this reason. The byte cast drops anything above bit
        // 7; mode 1 with flags 8 stores 0x0A.
        cellFlags[index] = (byte)((1 << mode | flags));
        shortTableB[index] = (short)state;
    }

    /**
     * Sets attribute 10 of a grid cell.
     * @param index first dimension index
     * @param tile tile index within grid
     * @param value flag value to set (0 or 1)
     */
    private static void setTileFlagBit(int index, int tile, boolean value)
    {
        charTable[index][tile][10] = (short)(value ? 1 : 0);
    }

    /**
     * Plays a music id on the music channel, alternating between the paired ids 1/55 and 2/3
     * and cycling ids 5-9 unless the scene type is 10.
     * @param music music id
     * @param loop passed on to queueSound
     */
    static void playMusic(int music, boolean loop)
    {
        if (music == 1 || music == 55)
        {
            // The sign flips on every call, so repeated calls alternate between codes 1 and 55. A
            // sign of 0 stays 0 and always resolves to 55.
            firstPairSign = -firstPairSign;
            if (firstPairSign < 0)
            {
                music = 1;
            }
            else
            {
                music = 55;
            }
        }
        else if (music == 2 || music == 3)
        {
            secondPairSign = -secondPairSign;
            if (secondPairSign < 0)
            {
                music = 2;
            }
            else
            {
                music = 3;
            }
        }
        else if (currentState != 10 && music <= 9 && music >= 5)
        {
            // The passed code in 5 to 9 is ignored; the code steps through 5, 6, 7, 8, 9 and then
            // back to 5. When musicCycleStep is 4, the next code is 5.
            musicCycleStep = (musicCycleStep + 1) % 5;
            music = musicCycleStep + 5;
        }
        currentSoundId = music;
        queueSound(musicChannel, music, loop);
    }

    private static void releaseSprites(boolean includeFirst)
    {
        // Sprites are released only on level 16, and sprite 0 only when includeFirst is set. Each released
        // slot is nulled so it is not released twice.
        if (currentParam == 16)
        {
            if (sprites[0] != null && includeFirst)
            {
                sprites[0].release();
                sprites[0] = null;
            }
            if (sprites[1] != null)
            {
                sprites[1].release();
                sprites[1] = null;
            }
            if (sprites[50] != null)
            {
                sprites[50].release();
                sprites[50] = null;
            }
        }
    }


    /**
     * Gets a localized string from resource.
     * Applies Thai glyph substitutions or the shapeArabic transformation based on language.
     *
     * @param resourceId the resource ID to fetch
     * @return the localized string (with transformation applied if needed)
     */
    static final String localizeString(int resourceId)
    {
        String s = getString(resourceId);
        if (language == 15)
        {
            if (s == null)
            {
                return null;
            }
            StringBuffer stringbuffer = new StringBuffer(s);
            for (int i = 0; i < stringbuffer.length(); i++)
            {
                char c = stringbuffer.charAt(i);
                // The previous character is read from s, not from the buffer, so a substitution
                // made at i - 1 never affects the test at i. Characters 3636 to 3639 become 192
                // to 195; for example, 3638 - 3636 + 192 = 194.
                if (c >= '\u0E34' && c <= '\u0E37' && (s.charAt(i - 1) == (char)3611 || s.charAt(i - 1) == (char)3613 || s.charAt(i - 1) == (char)3615 || s.charAt(i - 1) == (char)3624 || s.charAt(i - 1) == (char)3626))
                {
                    stringbuffer.setCharAt(i, (char)(c - 3636 + 192));
                }
                if (c == (char)3655 && (s.charAt(i - 1) == (char)3611 || s.charAt(i - 1) == (char)3613 || s.charAt(i - 1) == (char)3615 || s.charAt(i - 1) == (char)3624 || s.charAt(i - 1) == (char)3626))
                {
                    stringbuffer.setCharAt(i, '\304');
                }
            }
            return stringbuffer.toString();
        }
        if (language == 17)
        {
            return shapeArabic(s);
        }
        return s;
    }

    /**
     * Sets or clears bit 0 in a grid tile value.
     * @param index grid index
     * @param tile tile index within grid
     * @param flag true=set bit, false=clear bit
     */
    private static void setCellBit(int index, int tile, boolean flag)
    {
        if (flag)
        {
            itemFlags[index][tile] = (short)(itemFlags[index][tile] | 1);
        }
        else
        {
            itemFlags[index][tile] = (short)(itemFlags[index][tile] & ~1);
        }
    }

    private static void setChannelsOn(int channel, boolean on)
    {
        switch (channel)
        {
            // Channel 0 sets channels 0 and 1, and channels 2 to 9 set channels 2 to 9 together. Any other
            // channel changes nothing but still saves.
            case 0:
                channelActive[0] = on;
                channelActive[1] = on;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                channelActive[2] = on;
                channelActive[3] = on;
                channelActive[4] = on;
                channelActive[5] = on;
                channelActive[6] = on;
                channelActive[7] = on;
                channelActive[8] = on;
                channelActive[9] = on;
                break;
            default:
                break;
        }
        saveProgress();
    }

    /**
     * Resets the counters to zero; continuesUsed only if resetContinues is true.
     * @param resetContinues whether to reset continuesUsed
     */
    private static void resetLevelCounters(boolean resetContinues)
    {
        defeatedCount = 0;
        elapsedTime = 0;
        bestCombo = 0;
        // continuesUsed survives unless resetContinues is set; the other counters are always zeroed.
        if (resetContinues)
        {
            continuesUsed = 0;
        }
        hitCount = 0;
    }

    /**
     * Checks the touch point against an area.
     * @return isDragging() if the touch point intersects the area, false otherwise
     */
    private static boolean isNearPlayer(int x, int y, int w, int h)
    {
        // Touching the area alone is not enough; the result also depends on isDragging().
        return intersects(touchX, touchY, x, y, w, h) ? isDragging() : false;
    }

    /**
     * Gets the tile value at a pixel position (tiles are 40 pixels wide).
     * @param x pixel X coordinate
     * @param y pixel Y coordinate
     * @return tile value or 65535 if out of bounds
     */
    public static int getTileType(int x, int y)
    {
        int val=65535;
        if(x>=0&&y>=0&&x<mapWidth&&y<mapHeight)
        {
            x/=40;
            y/=40;
            if(FeatureFlags.wideTileIndices)
            {
                // Wide ids take two bytes per cell, so the byte offset is the cell index doubled.
                // For x = 85, y = 45, the cell is column 2, row 1, and the offset is (2 +
                // mapColumns) << 1.
                val=GLLib.readShort(tileData, (x+(y*mapColumns))<<1)&65535;
            }
            else
            {
                // Narrow ids are read as a signed byte, so they range from -128 to 127 and never
                // reach the 65535 out-of-range value.
                val=tileData[x+(y*mapColumns)];
            }
        }
        return val;
    }

    static void clearBuffer()
    {
        for (int i = 0; i < saveData.length; i++)
        {
            saveData[i] = 0;
        }
        // Reading resumes at offset 33, not at 0, after the buffer is cleared.
        readPos = 33;
    }

    /**
     * Sets or clears bit 2 in a grid tile value.
     * @param index grid index
     * @param tile tile index within grid
     * @param flag true=clear bit, false=set bit
     */
    private static void setFlagMask(int index, int tile, boolean flag)
    {
        if (flag)
        {
            itemFlags[index][tile] = (short)(itemFlags[index][tile] & ~4);
        }
        else
        {
            itemFlags[index][tile] = (short)(itemFlags[index][tile] | 4);
        }
    }

    /**
     * Stores a music id and its loop flag for the next update to play.
     * @param music music id stored in pendingMusic
     * @param loop value stored in pendingMusicLoop
     */
    public static void requestMusic(int music, boolean loop)
    {
        pendingMusic = music;
        pendingMusicLoop = loop;
    }

    /**
     * Loads a range of text lines. Each line starts with two digits that are stored
     * apart from the text.
     * @param lineIndex text box id
     * @param textId text resource ID
     * @param firstLine first line to load, -1 for none
     * @param lastLine last line to load
     * @return true if lines were loaded and busy is not set
     */
    public static boolean loadTextRange(int lineIndex, int textId, int firstLine, int lastLine)
    {
        // skipScene lasts for one call only; it blocks this load and is then cleared.
        if (firstLine == -1 || skipScene)
        {
            skipScene = false;
            return false;
        }
        textStartY = firstLine;
        textStartX = lineIndex;
        // When lastLine is before firstLine, exactly one line is loaded. textLineCount must fit in
        // textLines, textLineStyles and textLineKinds.
        int k = lastLine < firstLine ? firstLine : lastLine;
        textLineCount = k - firstLine + 1;
        for (int l = 0; l < textLineCount; l++)
        {
            String s = getText(textId, firstLine + l);
            // The first two characters of a line are single digits: character 0 is the kind and
            // character 1 is the style. The text after them is trimmed. "12 Go" gives kind 1,
            // style 2 and text "Go".
            messageFrames[l] = s.charAt(1)-'0';
            textLineTypes[l] = s.charAt(0)-'0';
            textLines[l] = s.substring(2, s.length()).trim();
            if (language == 17)
            {
                textLines[l] = shapeArabic(textLines[l]);
            }
        }

        sequenceIndex = 0;
        for (int i = 0; i < 2; i++)
        {
            itemCosts[i] = 0;
            counters[i] = 0;
        }
        // The lines stay loaded even when busy makes this return false.
        return !busy;
    }
    /**
     * Sets an attribute value for a grid cell.
     * @param index first dimension index
     * @param tile tile index within grid
     * @param attr attribute index
     * @param value value to store
     */
    private static void setTileValue(int index, int tile, int attr, int value)
    {
        charTable[index][tile][attr] = (short)value;
    }

    /**
     * Sets attribute 18 of a grid cell.
     * @param index first dimension index
     * @param tile tile index within grid
     * @param value flag value to set (0 or 1)
     */
    private static void setTileFlag18(int index, int tile, boolean value)
    {
        charTable[index][tile][18] = (short)(value ? 1 : 0);
    }

    /**
     * Sets the speed entry of a slot: 85 when slower is true, 100 otherwise.
     *
     * @param slot index slot
     * @param slower selects the slower value
     */
    private static void setEntryFlag(int slot, boolean slower)
    {
        spriteSpeed[slot] = slower ? 85 : 100;
    }

    /**
     * Gets the tile value at a tile position.
     * @param x tile column
     * @param y tile row
     * @return tile value or 65535 if out of bounds
     */
    public static int getTileIndex(int x, int y)
    {
        int val=65535;
        if (x >= 0 && y >= 0 && x < mapColumns && y < mapRows)
        {
            if (FeatureFlags.wideTileIndices)
            {
                // This uses the same layout as getTileType, but the arguments here are already
                // tile coordinates. They are bounded by mapColumns and mapRows, not by the pixel
                // size.
                val = GLLib.readShort(tileData, (y * mapColumns + x) << 1) & 0xFFFF;
            }
            else
            {
                val = tileData[(y * mapColumns + x)];
            }
        }
        return val;
    }

    /**
     * Draws a grid cell's sprite with its palette and drawing effects.
     * @param groupID first dimension index
     * @param tileIndex tile index within grid
     * @param offsetX horizontal offset added to the cell position
     * @param offsetY vertical offset added to the cell position
     */
    private static void drawTile(int groupID, int tileIndex, int offsetX, int offsetY)
    {
        Graphics g = graphics;

        short pos[] = charTable[groupID][tileIndex];

        boolean flipY = hasFlag(itemFlags[groupID][tileIndex], 8);
        boolean scale = hasFlag(itemFlags[groupID][tileIndex], 16);
        boolean flipX = hasFlag(itemFlags[groupID][tileIndex], 64);

        int image = pos[5];
        int animSequence = pos[6];
        int anchor = pos[7];

        SpriteSheet imgSrc = sprites[image];

        if (imgSrc != null)
        {
            int holdColor = 0;
            // The sprite's color is replaced only when pos[8] is positive, and it is restored
            // after drawing. Otherwise the sheet's current color is left as is.
            if (pos[8] > 0)
            {
                holdColor = imgSrc.getPalette();
                imgSrc.setPalette(pos[8]);
            }
            if (flipY)
            {
                GLLib.beginEffect(9, false);
            }
            if (scale)
            {
                beginEffect(18, true);
                GLLib.setEffectParam(18, 1, 100);
                GLLib.setEffectParam(18, 2, 64);
            }
            if (flipX)
            {
                beginEffect(18, true);
                GLLib.setEffectParam(18, 1, pos[13]);
            }
            if (anchor < 0)
            {
                imgSrc.drawFrame(g, animSequence, (float)(pos[2] + offsetX), (float)(pos[3] + offsetY), 0);
            }
            else
            {
                // Bits 9 and 10 (0x600) are cleared from the anchor before drawing; 0x611 becomes
                // 0x011. A negative anchor takes the plain drawFrame path instead.
                imgSrc.drawAnimFrame(g, ((anchor & 0x600) != 0) ? (anchor & 0xfffff9ff) : anchor, animSequence, pos[2] + offsetX, pos[3] + offsetY, 0);
            }

            // Effects end in the reverse order they began: 18 for flipX, then 18 for scale, then
            // 9. Keep begins and ends paired if another effect is added.
            if (flipX)
            {
                endEffect(18, true);
            }
            if (scale)
            {
                endEffect(18, true);
            }

            if (flipY)
            {
                GLLib.endEffect(9, false);
            }
            if (pos[8] > 0)
            {
                imgSrc.setPalette(holdColor);
            }
        }
    }

    /**
     * Sets sprite visibility (bit 1) for slot.
     * @param index slot index
     * @param visible true to show, false to hide
     */
    private static void setSpriteVisible(int index, boolean visible)
    {
        if (visible)
        {
            // Only bit 1 changes; the other slot flags are kept.
            slotFlags[index] |= 0x2;
        }
        else
        {
            slotFlags[index] &= ~0x2;
        }
    }

    /**
     * Maps a layout id to the one used for a language.
     * @param language language index
     * @param layout original layout id
     * @return mapped layout id (differs for language 17, Arabic)
     */
    private static int mapFrameId(int language, int layout)
    {
        switch (layout)
        {
            case 6:
                if (language == 17)
                {
                    layout = 39;
                }
                break;
            case 5:
                if (language == 17)
                {
                    layout = 38;
                }
                break;
            case 22:
                if (language == 17)
                {
                    layout = 34;
                }
                break;
            case 21:
                if (language == 17)
                {
                    layout = 35;
                }
                break;
            case 13:
                if (language == 17)
                {
                    layout = 33;
                }
                break;
            case 18:
                if (language == 17)
                {
                    layout = 32;
                }
                break;
            case 11:
                if (language == 17)
                {
                    layout = 31;
                }
                break;
            case 1:
                if (language == 17)
                {
                    layout = 30;
                }
                break;
            // Unlike the other cases, 36 maps to 37 in language 17. Language 17 is the one that
            // localizeString shapes with shapeArabic.
            case 36:
                if (language == 17)
                {
                    layout = 37;
                }
                else
                {
                    layout = 36;
                }
                break;
            default:
                break;
        }
        return layout;
    }

    private static int textScrollOffset;

    private static int textScrollDelay;

    public static int status;

    private static boolean[] slotDirty = new boolean[10];

    private static int textScrollTicked;

    private static int textScrollStep = 1;

    // Replaces Arabic letters by their contextual presentation forms; a lam
    // followed by an alef becomes one ligature and the alef a space.
    private static String shapeArabic(String str) {
        char[] ch = new char[str.length()];
        str.getChars(0, str.length(), ch, 0);
        int len = ch.length;
        int i = 0;
        char lastLetterType = '\u0003';
        while (i < len) {
            char letter = ch[i];
            char type;
            if (ch[i] >= '\u0621' && ch[i] <= GLLib.arabicLastChar) {
                type = GLLib.arabicForms[ch[i] - 1569][0];
            } else {
                type = '\u0003';
            }
            char next = i < len - 1 ? ch[i + 1] : '\0';
            char ext;
            if (i < len - 1) {
                if (ch[i + 1] >= '\u0621' && ch[i + 1] <= GLLib.arabicLastChar) {
                    ext = GLLib.arabicForms[ch[i + 1] - 1569][0];
                } else {
                    ext = '\u0003';
                }
            } else {
                ext = '\u0003';
            }
            switch (type) {
            case '\u0001':
                if (lastLetterType != '\0' && lastLetterType != '\u0002'
                        && lastLetterType != '\u0004') {
                    ch[i] = GLLib.arabicForms[letter - 1569][1];
                    break;
                }
                ch[i] = (char) (GLLib.arabicForms[letter - 1569][1] + 1);
                break;
            case '\u0002':
                if (letter == '\u0644') {
                    boolean isLamAlef;
                    if (i < len + 1) {
                        switch (next) {
                        case '\u0622':
                            if (lastLetterType != '\0' && lastLetterType != '\u0002'
                                    && lastLetterType != '\u0004') {
                                ch[i] = '\ufef5';
                                isLamAlef = true;
                                break;
                            }
                            ch[i] = '\ufef6';
                            isLamAlef = true;
                            break;
                        case '\u0623':
                            if (lastLetterType != '\0' && lastLetterType != '\u0002'
                                    && lastLetterType != '\u0004') {
                                ch[i] = '\ufef7';
                                isLamAlef = true;
                                break;
                            }
                            ch[i] = '\ufef8';
                            isLamAlef = true;
                            break;
                        case '\u0625':
                            if (lastLetterType != '\0' && lastLetterType != '\u0002'
                                    && lastLetterType != '\u0004') {
                                ch[i] = '\ufef9';
                                isLamAlef = true;
                                break;
                            }
                            ch[i] = '\ufefa';
                            isLamAlef = true;
                            break;
                        case '\u0627':
                            if (lastLetterType != '\0' && lastLetterType != '\u0002'
                                    && lastLetterType != '\u0004') {
                                ch[i] = '\ufefb';
                                isLamAlef = true;
                                break;
                            }
                            ch[i] = '\ufefc';
                            isLamAlef = true;
                            break;
                        default:
                            isLamAlef = false;
                            break;
                        }
                    } else {
                        isLamAlef = false;
                    }
                    if (isLamAlef) {
                        ch[i + 1] = ' ';
                        break;
                    }
                }
                if (lastLetterType != '\0' && lastLetterType != '\u0002'
                        && lastLetterType != '\u0004') {
                    if (ext != '\u0001' && ext != '\u0002' && ext != '\u0004') {
                        ch[i] = GLLib.arabicForms[letter - 1569][1];
                        break;
                    }
                    ch[i] = (char) (GLLib.arabicForms[letter - 1569][1] + 2);
                    break;
                }
                if (ext != '\u0001' && ext != '\u0002' && ext != '\u0004') {
                    ch[i] = (char) (GLLib.arabicForms[letter - 1569][1] + 1);
                    break;
                }
                ch[i] = (char) (GLLib.arabicForms[letter - 1569][1] + 3);
                break;
            default:
                break;
            }
            i++;
            lastLetterType = type;
        }
        return String.valueOf(ch);
    }

    private static void drawObject(int layer, int object, int x, int y) {
        Graphics graphics = GLLib.graphics;
        short[] data = charTable[layer][object];
        boolean flag = hasFlag(itemFlags[layer][object], 1);
        boolean flag1 = hasFlag(itemFlags[layer][object], 2);
        boolean flag2 = hasFlag(itemFlags[layer][object], 4);
        boolean flag3 = hasFlag(itemFlags[layer][object], 8);
        boolean enablePixelMask = hasFlag(itemFlags[layer][object], 16);
        boolean enableEffect = hasFlag(itemFlags[layer][object], 32);
        short spriteIndex = data[5];
        short palette;
        if (flag) {
            palette = data[9];
        } else {
            palette = data[7];
        }
        // disabled, pressed, highlighted and normal frames
        short frame = flag2 ? data[13] != -1 ? data[13] : data[6]
                : flag1 && data[12] != -1 ? data[12]
                        : flag ? data[8] : data[6];
        if (flag) {
            beginEffect(18, true);
            GLLib.setEffectParam(18, 1, data[18]);
        }
        SpriteSheet sprite = sprites[spriteIndex];
        if (sprite != null) {
            int oldPalette = 0;
            if (palette > 0) {
                oldPalette = sprite.getPalette();
                sprite.setPalette(palette);
            }
            if (flag3) {
                GLLib.beginEffect(9, false);
            }
            if (enablePixelMask) {
                beginEffect(18, true);
                GLLib.setEffectParam(18, 1, 100);
                GLLib.setEffectParam(18, 2, 64);
            }
            if (enableEffect) {
                beginEffect(18, true);
                GLLib.setEffectParam(18, 1, 100);
                GLLib.setEffectParam(18, 2, effectTimer);
                effectTimer += 15;
            }
            sprite.drawFrame(graphics, frame, (float) (data[2] + x),
                    (float) (data[3] + y), 0);
            if (flag) {
                endEffect(18, true);
            }
            if (enablePixelMask) {
                endEffect(18, true);
            }
            if (flag3) {
                GLLib.endEffect(9, false);
            }
            if (palette > 0) {
                sprite.setPalette(oldPalette);
            }
            if (objectText[layer][object] != null) {
                String s = objectText[layer][object];
                selectFont(data[14]);
                short textPalette = data[17];
                int oldColor = 0;
                if (textPalette > 0) {
                    oldColor = currentPanel.getPalette();
                    currentPanel.setPalette(textPalette);
                }
                int textY = data[3] + y + data[16];
                currentPanel.drawString(graphics, s, data[2] + x + data[15],
                        textY, 3);
                if (textPalette > 0) {
                    currentPanel.setPalette(oldColor);
                }
            }
            if (enableEffect) {
                endEffect(18, true);
                // the fade is over once fully opaque
                if (effectTimer >= 255) {
                    itemFlags[layer][object] = (short) (itemFlags[layer][object] & ~0x20);
                    effectTimer = 1;
                }
            }
        }
    }

    private static void drawLayer(int layer, boolean force) {
        if (layerDirty[layer] || force) {
            int ox = ScreenConstants.offsetX;
            int oy = ScreenConstants.offsetY;
            layerOrigins[layer][0] = ox;
            layerOrigins[layer][1] = oy;
            int layerNo = layerIndex[layer];
            int x = layerOrigins[layer][0];
            int y = layerOrigins[layer][1];
            int oldClipX = GLLib.clipX;
            int oldClipY = GLLib.clipY;
            int oldClipWidth = GLLib.clipWidth;
            int oldClipHeight = GLLib.clipHeight;
            boolean flag = false;
            for (int o = 0; o < charTable[layerNo].length; o++) {
                short[] item = charTable[layerNo][o];
                switch (item[0]) {
                case 101:
                    if (item[10] != 0) {
                        drawTile(layerNo, o, x, y);
                    }
                    break;
                case 102:
                    if (objectText[layerNo][o] != null && item[18] != 0) {
                        String text = objectText[layerNo][o];
                        Graphics graphics = GLLib.graphics;
                        short[] textItem = charTable[layerNo][o];
                        short offX = textItem[14];
                        short offY = textItem[15];
                        int boxX = offX + x + textItem[2];
                        int boxY = offY + y + textItem[3];
                        short boxW = textItem[5];
                        short boxH = textItem[6];
                        short vAlign = textItem[10];
                        short hAlign = textItem[9];
                        short tab = textItem[7];
                        short palette = textItem[8];
                        short mode = textItem[12];
                        boolean shadow = textItem[19] == 1;
                        int anchor = 0;
                        int textY = 0;
                        switch (vAlign) {
                        case 0:
                            anchor = 16;
                            textY = boxY;
                            break;
                        case 1:
                            anchor = 2;
                            textY = (boxH >> 1) + boxY;
                            break;
                        case 2:
                            anchor = 32;
                            textY = boxY + boxH;
                            break;
                        default:
                            break;
                        }
                        int textX;
                        switch (hAlign) {
                        case 0:
                            anchor |= 4;
                            textX = boxX;
                            break;
                        case 1:
                            anchor |= 1;
                            textX = (boxW >> 1) + boxX;
                            break;
                        case 2:
                            anchor |= 8;
                            textX = boxX + boxW;
                            break;
                        default:
                            textX = 0;
                            break;
                        }
                        label = text;
                        selectFont(tab);
                        int oldPalette = currentPanel.getPalette();
                        if (palette >= 0) {
                            currentPanel.setPalette(palette);
                        } else {
                            palette = (short) oldPalette;
                        }
                        if (language == 17) {
                            textY += 5;
                        }
                        if (mode == 2) {
                            int[] lineBreaks = extractInlineIcons(boxW);
                            short[] wrap = currentPanel.wrapText(label, boxW);
                            if (shadow) {
                                currentPanel.setPalette(1);
                                currentPanel.drawTextWrap(graphics, label, wrap,
                                        textX - 1, textY, -1, anchor);
                                currentPanel.setPalette(palette);
                            }
                            currentPanel.drawTextWrap(graphics, label, wrap, textX,
                                    textY, -1, anchor);
                            currentPanel.getLineHeight();
                            currentPanel.getLineSpacing();
                            for (int k = 0; k < lineBreaks.length; k += 3) {
                                if (lineBreaks[k + 2] != -1) {
                                    switch (vAlign) {
                                    case 1:
                                        currentPanel.getLineHeight();
                                        break;
                                    case 2:
                                        currentPanel.getLineHeight();
                                        break;
                                    default:
                                        break;
                                    }
                                    currentPanel.setCursor(0);
                                    currentPanel.moveCursor(currentPanel
                                            .getCharWidth(65));
                                }
                            }
                        } else if (mode == 3) {
                            if (shadow) {
                                currentPanel.setPalette(1);
                                drawText(graphics, label, boxX - 1, boxY,
                                        boxW, boxH, vAlign, hAlign);
                                currentPanel.setPalette(palette);
                            }
                            drawText(graphics, label, boxX, boxY, boxW, boxH,
                                    vAlign, hAlign);
                        } else if (mode == 4) {
                            // text scrolling upwards inside its box, drawn
                            // twice so that it wraps around
                            short[] wrap = currentPanel.wrapText(label, boxW);
                            int textHeight = (currentPanel.getLineHeight() + currentPanel
                                    .getLineSpacing()) * wrap[0];
                            int loopHeight = textHeight + boxH;
                            if (language == 17) {
                                GLLib.setClip(boxX, boxY, boxW + 20, boxH);
                            } else {
                                GLLib.setClip(boxX, boxY, boxW, boxH);
                            }
                            if (textHeight >= boxH && (anchor & 2) != 0) {
                                textY = boxY + 5;
                                anchor = anchor & ~2 | 0x10;
                            }
                            if (shadow) {
                                currentPanel.setPalette(1);
                                currentPanel.drawTextWrap(graphics, label, wrap,
                                        textX - 1, textY - textScrollOffset, -1,
                                        anchor);
                                currentPanel.setPalette(palette);
                            }
                            currentPanel.drawTextWrap(graphics, label, wrap, textX,
                                    textY - textScrollOffset, -1, anchor);
                            if (textScrollOffset < loopHeight
                                    && textScrollOffset + boxH >= loopHeight) {
                                if (shadow) {
                                    currentPanel.setPalette(1);
                                    currentPanel.drawTextWrap(graphics, label, wrap,
                                            textX - 1, textY + loopHeight
                                                    - textScrollOffset, -1,
                                            anchor);
                                    currentPanel.setPalette(palette);
                                }
                                currentPanel.drawTextWrap(graphics, label, wrap,
                                        textX, textY + loopHeight
                                                - textScrollOffset, -1, anchor);
                            }
                            if (textScrollTicked == 0) {
                                if (textScrollOffset + textScrollStep >= loopHeight
                                        || textHeight < boxH) {
                                    resetScroll();
                                }
                                if (textScrollDelay > 15) {
                                    textScrollOffset += textScrollStep;
                                } else {
                                    textScrollDelay++;
                                }
                                textScrollTicked = 1;
                            }
                            GLLib.setClip(0, 0, GLLib.screenWidth,
                                    GLLib.screenHeight);
                        } else {
                            extractInlineIcons(boxW);
                            if (shadow) {
                                currentPanel.setPalette(1);
                                currentPanel.drawString(graphics, label,
                                        textX - 1, textY, anchor);
                                currentPanel.setPalette(palette);
                            }
                            currentPanel.drawString(graphics, label, textX,
                                    textY, anchor);
                        }
                        currentPanel.setPalette(oldPalette);
                        currentPanel = previousFont;
                    }
                    break;
                case 103:
                    drawSprite(graphics, layerNo, o, x, y);
                    break;
                case 104:
                    if (item[14] != 0) {
                        drawSprite(graphics, layerNo, o, x, y);
                    }
                    break;
                case 105:
                    if (item[7] != 0) {
                        short[] rect = charTable[layerNo][o];
                        int rx = rect[2] + x;
                        int ry = rect[3] + y;
                        short rw = rect[5];
                        short rh = rect[6];
                        int startAlpha = rect[9] & 0xff;
                        int startColor = (rect[10] & 0xff) << 16 | startAlpha << 24
                                | (rect[11] & 0xff) << 8 | rect[12] & 0xff;
                        int endAlpha = rect[13] & 0xff;
                        int endColor = (rect[14] & 0xff) << 16 | endAlpha << 24
                                | (rect[15] & 0xff) << 8 | rect[16] & 0xff;
                        int typ = 16;
                        switch (rect[8]) {
                        case 0:
                            typ = 16;
                            break;
                        case 1:
                            typ = 32;
                            break;
                        case 2:
                            typ = 4;
                            break;
                        case 3:
                            typ = 8;
                            break;
                        default:
                            break;
                        }
                        if (startAlpha == 255 && endAlpha == 255) {
                            fillGradient(rx, ry, rw, rh, startColor, endColor, typ);
                            break;
                        }
                        fillGradient(rx, ry, rw, rh, startColor, endColor, typ);
                    }
                    break;
                case 106:
                    if (item[10] != 0) {
                        drawObject(layerNo, o, x, y);
                    }
                    break;
                case 107: {
                    flag = true;
                    short[] clip = charTable[layerNo][o];
                    short left = clip[2];
                    short top = clip[3];
                    int right = clip[2] + clip[5];
                    int bottom = clip[3] + clip[6];
                    int screenW = GLLib.screenWidth;
                    int screenH = GLLib.screenHeight;
                    if (!(right < 0 || left > screenW || bottom < 0 || top > screenH)) {
                        setClip(clip[2], clip[3], clip[5], clip[6]);
                    }
                    break;
                }
                default:
                    break;
                }
            }
            if (flag) {
                setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            }
        }
    }

    private static int remapFrame(int frameA, int frameB) {
        switch (frameB) {
        case 15:
            frameA = (frameA == 17) ? frameB = 35 : frameB;
            break;
        case 13:
            frameA = (frameA == 17) ? frameB = 33 : frameB;
            break;
        case 20:
            frameA = (frameA == 17) ? frameB = 34 : frameB;
            break;
        case 7:
            frameA = (frameA == 17) ? frameB = 41 : frameB;
            break;
        case 8:
            frameA = (frameA == 17) ? frameB = 40 : frameB;
            break;
        }
        return frameB;
    }

    public static void insertPausedWorld() {
        hasWorld = true;
    }

    public static void popAllSlots() {
        while (activeSpriteCount > 0)
            removeEntry(entryKeys[activeSpriteCount - 1]);

        activeSpriteCount = 0;
    }

    static void releaseSlot(int slot, int code) {
        queueSound(code, slot, false);
        slotDirty[code] = false;
    }

    private static void queueEvent(int frame, int anim) {
        try {
            if (eventCount >= 3 || currentState != 16)
                return;

            if (counts[eventCount] != 0) {
                eventCount++;
            }

            counts[eventCount] = frame;
            eventArgs[eventCount] = anim;
        } catch (Exception e) {
        }

    }

    private static void setStickTouch(int x, int y) {
        stickTouchX = x;
        stickTouchY = y;
    }

    private static void setViewPosition(int x, int y) {
        panX = x;
        panY = y;
    }

    static void markAllDirty() {
        for (int i = 0; i < 10; i++) {
            slotDirty[i] = true;
        }

    }

    public static void clearSelection() {
        pendingMusic = -1;
        pendingMusicLoop = false;
    }

    public static int indexOfSlotCode(int code) {
        for (int i = 0; i < shortTable.length; i++) {
            if (shortTable[i] == code) {
                return i;
            }
        }

        return -1;
    }

    public static void onIdle() {
    }

    /**
     * Touching the stick clears the move prompts (buttons 18, 19 and 20).
     */
    private static void resetTimers() {
        button18Timer = -1;
        button19Timer = -1;
        button20Timer = -1;
    }

    static void resetFrame() {
        stickTouchX = 0;
        stickTouchY = 0;
    }

    public static int readScreenWidth() {
        int w = 854;
        if (GloftTR2M.instance.getAppProperty("microedition.width") != null) {
            w = Integer.parseInt(GloftTR2M.instance
                    .getAppProperty("microedition.width"));
            FeatureFlags.screenWidth = w;
        } else {
            FeatureFlags.screenWidth = 854;
        }
        return w;
    }

    private static int findFlaggedCell(int start) {
        for (int i = start; i < 83; i++) {
            if ((cellFlags[i] & 3) != 0) {
                return i;
            }
        }

        return -1;
    }

    static SpriteSheet loadCell(int code, int slot) {
        return loadSpriteSheet(code, slot, true, true, false);
    }

    public static int readScreenHeight() {
        int h = 480;
        if (GloftTR2M.instance.getAppProperty("microedition.height") != null) {
            h = Integer.parseInt(GloftTR2M.instance
                    .getAppProperty("microedition.height"));
            FeatureFlags.screenHeight = h;
        } else {
            FeatureFlags.screenHeight = 480;
        }
        return h;
    }

    private static int buildFlagMask(int slot) {
        int mask = 0;
        if (sprites[slot] != null)
            for (int i = 0; i < 16; i++) {
                if (sprites[slot].isPaletteLoaded(i)
                        || ((cellFlags[slot] & 32) != 0 && sprites[slot]
                                .isPaletteCached(i)))
                    mask |= 1 << i;
            }

        return mask;
    }

    private static void setVolume(int channel, int value) {
        if (channelActive[0] && value >= 0) {
            switch (channel) {
            case 0:
                try {
                    musicVolume = value;
                    SoundManager.setVolume(0, musicVolume);
                    SoundManager.setVolume(1, musicVolume);
                    return;
                } catch (Exception e) {

                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
                effectsVolume = value;
                try {
                    SoundManager.setVolume(2, effectsVolume);
                    return;
                } catch (Exception e) {

                }
                break;
            }
        }
    }

    public static void selectSlot(int slot) {
        startStage(slot, false, false, true);
    }

    private static void setCamera(int x, int y) {
        if (intersects(x, y, 70, groundY, 250, 150)) {
            knobX = stickBaseX = x;
            knobY = stickBaseY = y;
        } else {
            knobX = x;
            knobY = y;

            if (x < 70) {
                stickBaseX = 70;
            } else {
                stickBaseX = x;
            }

            if (y > groundY + 150) {
                stickBaseY = groundY + 150;
            } else {
                stickBaseY = y;
            }

        }

    }

    private static void showVolumeSliders(int musicPos, int effectsPos) {
        String str = "";

        if (musicPos + effectsPos != 0)
            str += localizeString(34);
        else if (musicPos == 0 && effectsPos == 0) {
            savedMusicSlider = musicSlider;
            savedEffectsSlider = effectsSlider;
            musicSlider = 0;
            effectsSlider = 0;
            str += localizeString(35);
            setChannelsOn(2, false);
            setChannelsOn(0, false);
        }

        if (language == 17) {
            setTileValue(menuIndex, 21, 2, 206 + musicTrackX - musicPos - 34);
            setTileValue(menuIndex, 18, 2, 206 + effectsTrackX - effectsPos - 34);
            setLabel(menuIndex, 23, str + " " + localizeString(29));
        } else {
            setTileValue(menuIndex, 21, 2, musicPos + musicTrackX);
            setTileValue(menuIndex, 18, 2, effectsPos + effectsTrackX);
            setLabel(menuIndex, 23, localizeString(29) + " " + str);
        }

        setTileValue(menuIndex, 23, 8, 5);
    }

    private static int frameAccum;
    private static int labelTop;
    private static int labelBottom;
    private static boolean forceRedraw;
    private static int frameCount;
    private static int fps;
    private static long lastFpsTime;
    private static int dragPointY;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int pointerFlags;
    private static int prevPointerFlags;
    private static int prevSavedX;
    private static int prevSavedY;
    private static int prevPressX;
    private static int prevPressY;
    private static int prevCurrentX;
    private static int prevCurrentY;
    private static int prevDragX;
    private static int prevDragY;
    private static String[] strings;
    private static char[] keyChars;
    private static int[][] valueGrid;
    private static int soundChannel;
    private static int scrollSoundCounter;
    private static int stickSlot;
    private static int menuSoundCounter;
    private static long drawTime;
    private static int gridIndex;
    private static int textPending;
    private static int[] textSlotAges = new int[30];

    static void playEffect(int soundId) {
        if (soundId == 25) {
            // The counter runs 5,4,3,2,1,0,5. Only a call that lands on 5 plays, so this sound
            // plays once in six calls, starting with the first call while the counter is 0.
            scrollSoundCounter = scrollSoundCounter == 0 ? 5 : scrollSoundCounter - 1;
            if (scrollSoundCounter != 5) {
                return;
            }
        }
        int channel;
        // Sounds in this list skip all throttling and the channel search and always use channel 8,
        // so slotDirty needs at least 9 entries.
        if (soundId != 10 && soundId != 11 && soundId != 12 && soundId != 13 && soundId != 14 && soundId != 15 && soundId != 16 && soundId != 18
                && soundId != 19 && soundId != 20 && soundId != 73 && soundId != 63 && soundId != 64) {
            if (soundId == 35 || soundId == 17 || soundId == 34 || soundId == 38) {
                // A non-positive counter is reset to 4 and plays. Any value other than 4 drops the
                // sound, and nothing in this method lowers it.
                menuSoundCounter = menuSoundCounter <= 0 ? 4 : menuSoundCounter;
                if (menuSoundCounter != 4) {
                    return;
                }
            }
            if (soundId == 56 || soundId == 29) {
                // These sounds play only while the lock is -1. Setting it to 2 suppresses them until
                // the lock holds -1 again.
                if (slideStep != -1) {
                    return;
                }
                slideStep = 2;
            }
            // Picks the first free channel in 2..7, else cycles to the next one.
            channel = 2;
            while (true) {
                if (channel <= 7) {
                    if (!slotDirty[channel]) {
                        channel++;
                        continue;
                    }
                } else {
                    // Worked examples: soundChannel 7 gives (7-2+1)%6+2 = 2, and 4 gives 5. The
                    // result stays in 2..7 only while soundChannel is at least 1, since Java's %
                    // keeps the sign and 0 would give 1.
                    channel = (soundChannel - 2 + 1) % 6 + 2;
                }
                soundChannel = channel;
                break;
            }
        } else {
            channel = 8;
        }
        // Failures while checking or resetting the channel are swallowed, so the sound is still
        // queued.
        try {
            if (SoundManager.isPlaying(channel)) {
                SoundManager.resetChannel(channel);
            }
        } catch (Exception ex) {
        }
        queueSound(channel, soundId, false);
        // Clearing the flag makes the channel search skip this channel until it is flagged again.
        slotDirty[channel] = false;
    }

    private static void dragSlider(int x, int y) {
        // Clamps the previous frame's x to musicTrackX..musicTrackX+172. With musicTrackX 100, a
        // value of 300 becomes 272 and 80 becomes 100.
        if (prevCurrentX > musicTrackX + 206 - 34) {
            setTileValue(x, y, 2, musicTrackX + 206 - 34);
        } else if (prevCurrentX < musicTrackX) {
            setTileValue(x, y, 2, musicTrackX);
        } else {
            setTileValue(x, y, 2, prevCurrentX);
        }
    }

    static String getText(int page, int index) {
        // << binds tighter than |, so this is index | (page << shift). The index must stay below 1
        // << shift or it spills into the page bits.
        return localizeString(index | page << GameFlags.textIdShift);
    }

    @Override
    final void drawSoftKey(char key, int x, int y) {
        // Loads the soft-key sheet from pack "/7" on first use only; later calls reuse it.
        if (sprites[69] == null) {
            openPack("/7");
            sprites[69] = loadCell(69, 1);
            closePack(true);
        }
        if (key == keyChars[0]) {
            // '\021' is octal for 17, and in that mode the two soft-key frames swap. Keys matching
            // none of the three chars draw nothing.
            if (language == '\021') {
                sprites[69].drawFrame(graphics, 1, x, y, 0);
            } else {
                sprites[69].drawFrame(graphics, 0, x, y, 0);
            }
        } else if (key == keyChars[1]) {
            if (language == '\021') {
                sprites[69].drawFrame(graphics, 0, x, y, 0);
            } else {
                sprites[69].drawFrame(graphics, 1, x, y, 0);
            }
        } else if (key == keyChars[2]) {
            fontLarge.drawFrame(graphics, 1, x, y, 0);
        }
    }

    @Override
    final void runFrame() {
        int savedState;
        int savedParam;
        textPending = 0;
        if (hasPick) {
            hasPick = false;
            // The replay overwrites currentState and currentParam, so they are saved here and
            // re-applied after the queue.
            savedState = queueOp;
            savedParam = currentParam;
            // Replays the queued state changes, then re-applies the current one.
            while (gridIndex < gridCount) {
                queueOp = gridData[gridIndex][0];
                currentParam = gridData[gridIndex][1];
                if (queueOp == 0) {
                    switchMenu(currentParam);
                }
                if (queueOp == 1) {
                    pushMenu(currentParam);
                }
                if (queueOp == 2) {
                    popMenu();
                }
                if (queueOp == 3) {
                    replaceMenu(currentParam);
                }
                if (queueOp == 4) {
                    popMenuTo(currentParam);
                }
                if (queueOp == 5) {
                    pushMenuFromRoot(currentParam);
                }
                gridIndex++;
            }
            queueOp = savedState;
            currentParam = savedParam;
            if (queueOp == 0) {
                switchMenu(currentParam);
            }
            if (queueOp == 1) {
                pushMenu(currentParam);
            }
            if (queueOp == 2) {
                popMenu();
            }
            if (queueOp == 3) {
                replaceMenu(currentParam);
            }
            if (queueOp == 4) {
                popMenuTo(currentParam);
            }
            if (queueOp == 5) {
                pushMenuFromRoot(currentParam);
            }
            // Zeroing gridIndex and gridCount empties the queue, and the frame counters restart.
            frameCounter = 0;
            frameAccum = 0;
            gridIndex = 0;
            gridCount = 0;
        }
        prevPointerFlags = pointerFlags;
        // Masking with ~5 clears the 1 and 4 bits, so a press (3) leaves 2, a drag (4) leaves 0
        // and a release (2) stays 2. The drag bit therefore lasts only until the next frame.
        pointerFlags = tapState & ~5;
        int lastX = lastTouchX;
        int lastY = lastTouchY;
        // This must run before the prev* snapshot below, because the else-if branch needs last
        // frame's prevSavedY. For example, Y of 240 now and 200 last frame gives 40.
        if (hasFlag((short) prevPointerFlags, 1)) {
            dragging = dragDeltaY;
        } else if (hasFlag((short) prevPointerFlags, 6)) {
            dragging = lastY - prevSavedY;
        } else {
            dragging = 0;
        }
        prevSavedX = lastX;
        prevSavedY = lastY;
        prevPressX = pressX;
        prevPressY = pressY;
        prevCurrentX = currentX;
        prevCurrentY = currentY;
        prevDragX = dragPointX;
        prevDragY = dragPointY;
        playIfIdle(1, 30);
        playIfIdle(2, 31);
        // && short-circuits, so updateLevelTriggers runs only on a tap. Phase 33 runs only when it
        // returns false and input is unlocked.
        if (isTapGesture() && !updateLevelTriggers() && !screenHidden) {
            processState(33);
        }
        playIfIdle(4, 32);
        // Steps 3 to 2 and 2 to 0 once per frame, so a drag's state 2 lasts one frame. States 1
        // and 4 are left as they are.
        switch (touchPhase) {
        case 2:
            setTouchPhase(0);
            break;

        case 3:
            setTouchPhase(2);
            break;

        default:
            break;
        }
        processState(1);
        textScrollTicked = 0;
        frameCounter++;
        frameAccum += frameTime;
        SoundManager.startUpdates();
        for (int i = 0; i < 30; i++) {
            if (textSlotLabels[i] != null) {
                textSlotAges[i] += frameTime;
                currentPanel.measureTextString(textSlotLabels[i]);
                // measureTextString reports through the static SpriteSheet.maxLineWidth, so the
                // width is read right after the call.
                int textWidth = SpriteSheet.maxLineWidth;
                // After the lifetime reaches 0, the text scrolls 3 px per frame. Past its width it
                // wraps back: width 100, duration 20 and offset 102 give -18.
                lifetimes[i]--;
                if (lifetimes[i] <= 0) {
                    offsetsX[i] += 3;
                    if (offsetsX[i] > textWidth) {
                        offsetsX[i] -= textWidth;
                        offsetsX[i] -= durations[i];
                    } else if (offsetsX[i] == -9) {
                        lifetimes[i] = 20;
                    }
                    // Checked only once the lifetime has run out. A slot whose age reaches 2000
                    // frameTime units is cleared.
                    if (textSlotAges[i] - textSlotTimes[i] >= 2000) {
                        clearPopup(i);
                    }
                }
            }
        }
        if (forceRedraw || fullRepaint) {
            setColor(0);
            fillRect(0.0F, 0.0F, GLLib.screenWidth, GLLib.screenHeight);
        }
        processState(2);
        if (sprites != null && fontLarge != null) {
            fontLarge.setPalette(0);
            if (labelTop != -1) {
                // -1 hides the label and -2 draws a 10-pixel triangle in the corner; other values
                // are string ids.
                if (labelTop == -2) {
                    setColor(0xffffff);
                    fillTriangle(0.0F, GLLib.screenHeight - 10 + 1, 10.0F, GLLib.screenHeight - 10 + 1, 5.0F, GLLib.screenHeight - 1);
                } else {
                    fontLarge.drawString(graphics, localizeString(labelTop), 3, GLLib.screenHeight - 3, 36);
                }
            }
            if (labelBottom != -1) {
                if (labelBottom == -2) {
                    setColor(0xffffff);
                    fillTriangle(GLLib.screenWidth - 10 + 1, GLLib.screenHeight - 10 + 1, GLLib.screenWidth - 1, GLLib.screenHeight - 10 + 1,
                            GLLib.screenWidth - 5 + 1, GLLib.screenHeight - 1);
                } else {
                    fontLarge.drawString(graphics, localizeString(labelBottom), GLLib.screenWidth - 3, GLLib.screenHeight - 3, 40);
                }
            }
        }
        if (debugFlags[3]) {
            frameCount++;
            long time = System.currentTimeMillis();
            // Recomputed only after more than a second has passed, so the divisor is never 0. For
            // example, 45 frames in 1500 ms gives 30.
            if (time - lastFpsTime > 1000) {
                fps = frameCount * 1000 / (int) (time - lastFpsTime);
                frameCount = 0;
                lastFpsTime = time;
            }
            if (sprites != null && fontLarge != null) {
                fontLarge.setPalette(1);
                fontLarge.drawString(graphics, new StringBuffer("FPS = ").append(fps).append("    draw: ")
                        .append(drawTime).append("  update: ").append(lastFrameTime).append("  hud draw:")
                        .append(startTime).append("_camx : ").append(GameWorld.cameraX).append("  _camy ")
                        .append(GameWorld.cameraY).toString(),
                        250, 5, 20);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        processState(5);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The sensor is registered again on every resume when one exists. Phase 4 runs after the
        // base class resumes.
        if (GloftTR2M.m_controllerSensor != null) {
            GloftTR2M.m_controllerSensor.register(GloftTR2M.m_gl);
        }
        processState(4);
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        touchX = x;
        touchY = y;
        TouchControls.onPointerReleased(x, y);
        super.pointerReleased(x, y);
        // A release lowers pointerCount by one from 2 or 1 and queues an event at a stored touch point.
        // At 0, only the shared bookkeeping below runs.
        if (pointerCount == 2) {
            pointerCount--;
            if (stickSlot == activeSlot) {
                setViewPosition(touchXs[activeSlot], touchYs[activeSlot]);
                resetFrame();
                touchX = touchXs[otherSlot()];
                touchY = touchYs[otherSlot()];
                queueEvent(touchXs[otherSlot()], touchYs[otherSlot()]);
                // -1 marks the slot recorded at press as used up.
                stickSlot = -1;
            } else {
                if (stickTouchX != 0 || stickTouchY != 0) {
                    beginRelease();
                }
                touchX = touchXs[otherSlot()];
                touchY = touchYs[otherSlot()];
                queueEvent(touchXs[otherSlot()], touchYs[otherSlot()]);
            }
        } else if (pointerCount == 1) {
            pointerCount--;
            if (stickSlot == activeSlot) {
                setViewPosition(touchXs[activeSlot], touchYs[activeSlot]);
                touchX = y;
                stickSlot = -1;
                resetFrame();
            }
            touchX = touchXs[activeSlot];
            touchY = touchYs[activeSlot];
            queueEvent(touchXs[activeSlot], touchYs[activeSlot]);
            beginRelease();
        }
        setTouchPhase(2);
        long uptimeMillis = System.currentTimeMillis();
        if (uptimeMillis - lastTick < 1250 && (x - dragPointX < 0 ? -(x - dragPointX) : x - dragPointX) < 30) {
            if (y - dragPointY < 0) {
                int previousY = dragPointY;
            } else {
                int previousY = dragPointY;
            }
        }
        lastTick = uptimeMillis;
        // Deltas are taken before savedX and savedY move to the new point, so they measure motion
        // since the previous event.
        dragDeltaX = x - lastTouchX;
        dragDeltaY = y - lastTouchY;
        lastTouchX = x;
        lastTouchY = y;
        dragPointX = x;
        dragPointY = y;
        tapState = 4;
        pointerFlags |= tapState;
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        TouchControls.onPointerPressed(x, y);
        super.pointerPressed(x, y);
        // A press raises pointerCount from 0 to 1 or from 1 to 2, and a third press leaves it
        // unchanged. pointerReleased lowers it again.
        if (pointerCount == 1) {
            pointerCount++;
            // stickSlot records whichever slot's point fell inside the hit-test area.
            if (intersects(touchXs[activeSlot], touchYs[activeSlot], 0, groundY, 320, 300)) {
                if (currentState == 16) {
                    setCamera(touchXs[activeSlot], touchYs[activeSlot]);
                }
                setStickTouch(touchXs[activeSlot], touchYs[activeSlot]);
                resetTimers();
                touchX = touchXs[otherSlot()];
                touchY = touchYs[otherSlot()];
                stickSlot = activeSlot;
            } else if (intersects(touchXs[otherSlot()], touchYs[otherSlot()], 0, groundY, 320, 300)) {
                if (currentState == 16) {
                    setCamera(touchXs[otherSlot()], touchYs[otherSlot()]);
                }
                setStickTouch(touchXs[otherSlot()], touchYs[otherSlot()]);
                resetTimers();
                touchX = touchXs[activeSlot];
                touchY = touchYs[activeSlot];
                stickSlot = otherSlot();
            }
            beginTouch();
        } else if (pointerCount == 0) {
            pointerCount++;
            if (intersects(touchXs[activeSlot], touchYs[activeSlot], 0, groundY, 320, 300)) {
                if (currentState == 16 || currentState == 31) {
                    if (currentState == 16) {
                        setCamera(touchXs[activeSlot], touchYs[activeSlot]);
                    }
                    // In states 16 and 31, the first press copies slot 0 into slot 1, so both
                    // slots start at the same point.
                    touchXs[1] = touchXs[0];
                    touchYs[1] = touchYs[0];
                }
                touchX = touchXs[activeSlot];
                touchY = touchYs[activeSlot];
                beginTouch();
                setStickTouch(touchXs[activeSlot], touchYs[activeSlot]);
                resetTimers();
                stickSlot = activeSlot;
            } else {
                resetFrame();
                touchX = touchXs[activeSlot];
                touchY = touchYs[activeSlot];
                beginTouch();
            }
        }
        // Only idle state 0 advances to 1; a press during any other state leaves it unchanged.
        if (touchPhase == 0) {
            setTouchPhase(1);
        }
        tapStartTime = System.currentTimeMillis();
        // Every position is reset to the press point, so the first drag delta starts from here.
        lastTouchX = x;
        lastTouchY = y;
        pressX = x;
        pressY = y;
        currentX = x;
        currentY = y;
        tapState = 3;
        pointerFlags |= tapState;
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        touchX = x;
        touchY = y;
        TouchControls.onPointerDragged(x, y);
        super.pointerDragged(x, y);
        // A drag leaves pointerCount unchanged and only updates the touch point and offset.
        if (pointerCount == 2) {
            if (stickSlot == activeSlot) {
                if (intersects(touchXs[activeSlot], touchYs[activeSlot], 0, groundY, 320, 300)) {
                    setStickTouch(touchXs[activeSlot], touchYs[activeSlot]);
                    resetTimers();
                }
                touchX = touchXs[otherSlot()];
                touchY = touchYs[otherSlot()];
            } else if (stickSlot != activeSlot) {
                if (intersects(touchXs[0], touchYs[0], 0, groundY, 320, 300)) {
                    setStickTouch(touchXs[0], touchYs[0]);
                    resetTimers();
                }
                touchX = touchXs[1];
                touchY = touchYs[1];
            }
        } else if (pointerCount == 1) {
            if (stickSlot == activeSlot) {
                setStickTouch(touchXs[activeSlot], touchYs[activeSlot]);
                resetTimers();
                touchX = touchXs[otherSlot()];
                touchY = touchYs[otherSlot()];
            } else {
                touchX = touchXs[activeSlot];
                touchY = touchYs[activeSlot];
            }
        }
        setTouchPhase(4);
        // pressX and pressY keep their last values on a drag.
        dragDeltaX = x - lastTouchX;
        dragDeltaY = y - lastTouchY;
        lastTouchX = x;
        lastTouchY = y;
        currentX = x;
        currentY = y;
        tapState = 2;
        pointerFlags |= tapState;
    }
}
