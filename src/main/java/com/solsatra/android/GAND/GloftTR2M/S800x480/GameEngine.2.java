package com.solsatra.android.GAND.GloftTR2M.S800x480;
import a.a.b.z;

/**
 * All state is static, so there is one engine per process, and methods share cursors such as
 * readPos.
 */
public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener
{
    public static byte[] saveData;
    public static int stage;
    private static short[] statTable;
    private static byte[] playerStatsBuffer;
    static int touchX;
    static int touchY;
    static int scrollOffset;
    static boolean isPaused;
    static boolean soundOn;
    private static int[][] bytesArray;
    private static short[] sfxSlots;
    private static byte[][][] frameData;
    static int currentPage;
    private static int gameMode;
    static SpriteSheet[] sprites;
    private static boolean savedFlag;
    private static String label;
    public static int cursorX2;
    public static int cursor2;
    private static String[] labels;
    private static int readPos;
    public static boolean active;
    public static boolean busy;
    static int[] counters;
    private static int armorTier;
    private static int[] valueA;
    private static int[] indexA;
    private static int[] valueB;
    private static int[] valueC;
    private static int[] flagValues;
    private static int[] labelIdsB;
    private static int[] armorCosts;
    private static int[] labelIdsC;
    private static int[] labelIdsD;
    static int itemA;
    static int itemB;
    private static int difficulty;
    public static int cursorCol;
    public static int counter;
    static int bonusIndex;
    private static int dragX;
    private static int blinkTimer;
    private static int slideStep;
    public static int[] itemCounts;
    private static boolean[] progressDone;
    public static int tickCount;
    public static int disabledMask;
    public static int inputMode;
    private static SpriteSheet currentPanel;
    private static short[][][] charTable;
    private static String[][] objectText;
    private static int[] slotCount;
    private static int[] counters2;
    private static String[] entryKeys2;
    private static int[] offsetsX;
    private static int[] durations;
    private static int[] lifetimes;
    
    private static void drawText(final z graphics, final String text, final int x, final int y, final int width, final int height, final int verticalAlign, final int horizontalAlign) {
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
        final int centeredY = drawY - (currentPanel.getFontHeight() >> 1);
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
                if (GameEngine.entryKeys2[i] != null && text.equals(GameEngine.entryKeys2[i])) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) {
                for (int i = 0; i < 30; ++i) {
                    if (GameEngine.entryKeys2[i] == null) {
                        slot = i;
                        break;
                    }
                }
                // With all 30 slots taken, the text is not drawn at all.
                if (slot == -1) {
                    return;
                }
                GameEngine.slotCount[slot] = 0;
                GameEngine.counters2[slot] = 0;
                GameEngine.entryKeys2[slot] = text;
                GameEngine.offsetsX[slot] = -9;
                GameEngine.durations[slot] = width;
                GameEngine.lifetimes[slot] = 20;
            }
            GameEngine.slotCount[slot] += frameTime;
            // Nothing is drawn when the box lies outside the current clip, but the slot count has
            // still advanced.
            if (rectsIntersect(x, y, width, height, savedClipX, savedClipY, savedClipWidth, savedClipHeight)) {
                // The clip narrows to the box horizontally only and keeps the saved vertical clip.
                // It is restored right after drawing.
                setClip(x, savedClipY, width, savedClipHeight);
                if (GameEngine.gameMode == 17) {
                    if (GameEngine.gameMode == 17 && horizontalAlign == 1) {
                        // In mode 17, centred text moves to the box's right edge: x 100 with width
                        // 200 gives drawX 200, then 300.
                        drawX += width / 2;
                        anchor |= 0x8;
                    }
                    currentPanel.drawTextAt(graphics, text, drawX + GameEngine.offsetsX[slot], drawY, anchor);
                }
                else {
                    currentPanel.drawTextAt(graphics, text, x - GameEngine.offsetsX[slot], centeredY, 0);
                }
                setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
            return;
        }
        // Anchor 6 is vertical case 1 (2) with horizontal case 0 (4). Such text is drawn centred
        // in the box with anchor 3 instead of left-aligned.
        if (anchor == 6) {
            currentPanel.drawTextAt(graphics, GameEngine.label, drawX + (width >> 1), drawY, 3);
            return;
        }
        currentPanel.drawTextAt(graphics, GameEngine.label, drawX, drawY, anchor);
    }
    
    public static void saveWidget(final Actor actor) {
        // These actors write nothing and leave readPos unchanged: flag2 bit 29 or bit 24 set, the
        // shared temporary actor, and a kind below zero or equal to 12.
        if (actor.hasFlag2(536870912)) {
            return;
        }
        if (actor.hasFlag2(16777216)) {
            return;
        }
        if (actor == Actor.tempActor) {
            return;
        }
        if (actor.kind < 0 || actor.kind == 12) {
            return;
        }
        // Bits of the mask select which groups of fields are written for this kind
        final int saveMask = Actor.levelValues[actor.kind];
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
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)actor.getState());
            GameEngine.readPos += 2;
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)actor.animator.getAnimationId());
            GameEngine.readPos += 2;
            writeInt(GameEngine.saveData, GameEngine.readPos, actor.hashSeed);
            GameEngine.readPos += 4;
        }
        if ((saveMask & 0x20) != 0x0) {
            // Only the top 16 bits of flags2 are kept.
            writeShort(GameEngine.saveData, GameEngine.readPos, (short)(actor.flags2 >> 16));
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
        if (isLateGame()) {
            return;
        }
        if (Actor.player.getHealth() <= 0) {
            return;
        }
        if (!canOpenMenu()) {
            return;
        }
        if (isAnyScriptRunning()) {
            return;
        }
        // Each index uses a block of four animations starting at 9, so index 1 gives 13.
        setMenuAnimation((index << 2) + 9, false, open);
        GameEngine.progressDone[0] = open;
        // The speed scale is reset both when opening and when closing.
        Actor.speedScale = 256;
        if (open) {
            handleKey(70);
        }
        if (open) {
            // Every entry of the player's flags3 and keyPressed is set to true when opening.
            for (int i = 0; i < Actor.player.flags3.length; ++i) {
                Actor.player.flags3[i] = true;
            }
            for (int j = 0; j < Actor.player.keyPressed.length; ++j) {
                Actor.player.keyPressed[j] = true;
            }
            GameEngine.slideStep = 0;
            final Actor create = Actor.create(-4, 0, 0);
            // Index 1 gives 11.
            create.flags2 = index * 3 + 8;
            create.state = 0;
            create.setState(70);
            create.moveTo(Actor.cameraX2, Actor.cameraY + 350);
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
        final short count = (short)array[0];
        GameEngine.frameData = new byte[count][][];
        GameEngine.statTable = new short[count];
        GameEngine.bytesArray = new int[count][];
        for (int i = 0; i < count; ++i) {
            // Little-endian 16-bit values throughout
            GameEngine.statTable[i] = (short)((array[pos] & 0xFF) + ((array[pos + 1] & 0xFF) << 8));
            pos += 2;
            // This is also signed; a frame count over 127 makes the allocation throw.
            final byte frameCount = array[pos];
            GameEngine.frameData[i] = new byte[frameCount][];
            GameEngine.bytesArray[i] = new int[frameCount];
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
                            cursor += extendedOpcodeSize(opcode);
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
                GameEngine.bytesArray[i][j] = bodyStart - pos;
                System.arraycopy(array, pos, GameEngine.frameData[i][j], 0, length);
                // The body offset is appended after the copied frame bytes
                GameEngine.frameData[i][j][length] = (byte)GameEngine.bytesArray[i][j];
                GameEngine.frameData[i][j][length + 1] = (byte)(GameEngine.bytesArray[i][j] >> 8);
                pos = cursor;
            }
        }
        GameEngine.sfxSlots = new short[count];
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
            color = spriteSheet.getColor();
            spriteSheet.setColor(params[5]);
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
            spriteSheet.drawFrameOffset(GLLib.graphics, cleanAnimation, frame, params[0] + offsetX, params[1], 0);
        }
        // Each beginEffect is paired with endEffect under the same condition.
        if (withEffect) {
            endEffect(18, true);
        }
        if (params[5] > 0) {
            spriteSheet.setColor(color);
        }
    }
    
    private static boolean hasFlag(final short n, final int n2) {
        // The short is sign-extended, so a negative n also matches mask bits 16 to 31:
        // (short)0x8000 tested with 0x10000 gives true.
        return (n & n2) != 0x0;
    }
    
    private static void resetState() {
        // soundOn is restored from savedFlag only at stage 0.
        if (GameEngine.stage == 0) {
            GameEngine.soundOn = GameEngine.savedFlag;
        }
        Actor.clearBullets();
        resetLevelState();
        Actor.resetStats();
        GameEngine.bonusIndex = -1;
        GameEngine.dragX = -1;
        GameEngine.blinkTimer = -1;
        GameEngine.tickCount = 0;
        resetCounters();
        resetOrigin();
        resetInputState();
        // The counters are zeroed in place, so the array keeps its length.
        for (int i = 0; i < Actor.sharedCounters.length; ++i) {
            Actor.sharedCounters[i] = 0;
        }
        GameEngine.busy = false;
        resetScrollOffsets(false);
        Actor.releaseSprites();
        buildMenu();
        parseLevelData(GameEngine.playerStatsBuffer);
        setLevel(16);
        updateFrame();
    }
    
    private static void drawOptionsMenu(final int menu) {
        // Tab tiles 14 to 17 stand for tiers 1, 0, 2 and 3 in that order. The selected tab gets
        // the next value, so tier 1 sets tile 14 to 81.
        setTileValue(menu, 14, 6, (GameEngine.armorTier == 1) ? 81 : 80);
        setTileValue(menu, 15, 6, (GameEngine.armorTier == 0) ? 83 : 82);
        setTileValue(menu, 16, 6, (GameEngine.armorTier == 2) ? 85 : 84);
        setTileValue(menu, 17, 6, (GameEngine.armorTier == 3) ? 87 : 86);
        for (int i = 0; i < GameEngine.valueA.length; ++i) {
            updateSoftkeys(menu, i);
            // The switch below runs after these lines, so in tier 0 it turns the tier-1 tiles back
            // off. Moving these lines after the switch would show both lists.
            setTileFlag18(menu, (i << 1) + 18, GameEngine.armorTier == 1 || GameEngine.armorTier == 0);
            setTileFlagBit(menu, (i << 1) + 19, GameEngine.armorTier == 1 || GameEngine.armorTier == 0);
            setTileFlag18(menu, i + 33, GameEngine.armorTier == 1 || GameEngine.armorTier == 0);
            setTileFlagOn(menu, i + 29, GameEngine.armorTier == 1 || GameEngine.armorTier == 0);
            // Only items from 1 on have a tile here, at 26 + i - 1.
            if (i > 0) {
                setTileFlagOn(menu, i - 1 + 26, GameEngine.armorTier == 1 || GameEngine.armorTier == 0);
            }
            switch (GameEngine.armorTier) {
                case 0: {
                    updateSoftkeys(menu, i);
                    setTileFlag18(menu, (i << 1) + 87, GameEngine.armorTier == 0);
                    setTileFlagBit(menu, (i << 1) + 86, GameEngine.armorTier == 0);
                    setTileFlag18(menu, i + 94, GameEngine.armorTier == 0);
                    setTileFlagOn(menu, i + 102, GameEngine.armorTier == 0);
                    setTileFlag18(menu, (i << 1) + 18, GameEngine.armorTier != 0);
                    setTileFlagBit(menu, (i << 1) + 19, GameEngine.armorTier != 0);
                    setTileFlag18(menu, i + 33, GameEngine.armorTier != 0);
                    setTileFlagOn(menu, i + 29, GameEngine.armorTier != 0);
                    setTileFlagOn(menu, i + 25, GameEngine.armorTier != 0);
                    // Item i uses the tile pair 2i+86 and 2i+87 plus single tiles from 94, 98 and
                    // 102, so item 2 uses 90 and 91.
                    setLabel(menu, (i << 1) + 87, localizeString(GameEngine.indexA[i]));
                    // Items below the current level get value 4 and the rest get 3. The current
                    // item is marked with 63 and its flag mask.
                    setTileValue(menu, (i << 1) + 87, 8, (i < Actor.comboLevel) ? 4 : 3);
                    setFlagMask(menu, (i << 1) + 86, i == Actor.comboLevel);
                    setTileValue(menu, (i << 1) + 86, 6, (i == Actor.comboLevel) ? 63 : 64);
                    if (i > 0) {
                        setTileFlagOn(menu, i + 105, GameEngine.armorTier == 0 && i > Actor.comboLevel);
                    }
                    setTileFlagOn(menu, i + 98, GameEngine.armorTier == 0 && i >= Actor.comboLevel);
                    // Entries below the current level show string 227 instead of their cost.
                    setLabel(menu, i + 94, (GameEngine.armorTier == 0 && i < Actor.comboLevel) ? localizeString(227) : formatNumber(GameEngine.armorCosts[i]));
                    break;
                }
                case 1: {
                    updateSoftkeys(menu, i);
                    setLabel(menu, (i << 1) + 18, localizeString(GameEngine.valueA[i]));
                    setTileValue(menu, (i << 1) + 18, 8, (i < Actor.cursorX) ? 4 : 3);
                    setFlagMask(menu, (i << 1) + 19, i == Actor.cursorX);
                    setTileValue(menu, (i << 1) + 19, 6, (i == Actor.cursorX) ? 63 : 64);
                    if (i > 0) {
                        setTileFlagOn(menu, i + 25, i > Actor.cursorX);
                    }
                    setTileFlagOn(menu, i + 29, i >= Actor.cursorX);
                    setLabel(menu, i + 33, (i < Actor.cursorX) ? localizeString(227) : formatNumber(GameEngine.labelIdsB[i]));
                    break;
                }
                default: {
                    break;
                }
            }
        }
        for (int i = 0; i < GameEngine.valueB.length; ++i) {
            setTileFlag18(menu, (i << 1) + 37, GameEngine.armorTier == 2);
            setTileFlagBit(menu, (i << 1) + 38, GameEngine.armorTier == 2);
            setTileFlag18(menu, i + 58, GameEngine.armorTier == 2);
            setTileFlagOn(menu, i + 52, GameEngine.armorTier == 2 && i >= GameEngine.itemA);
            // Only item 1 of each lower list sets this tile, which is 49, 50 and 51 across the
            // three lists.
            if (i == 1) {
                setTileFlagOn(menu, i + 48, GameEngine.armorTier == 2 && i > GameEngine.itemA);
            }
            setFlagMask(menu, (i << 1) + 38, i == GameEngine.itemA);
            setTileValue(menu, (i << 1) + 37, 8, (i < GameEngine.itemA) ? 4 : 3);
            setTileValue(menu, (i << 1) + 38, 6, (i == GameEngine.itemA) ? 63 : 64);
            setLabel(menu, i + 58, (i < GameEngine.itemA) ? localizeString(227) : formatNumber(GameEngine.labelIdsB[i]));
        }
        for (int i = 0; i < GameEngine.valueC.length; ++i) {
            setTileFlag18(menu, (i << 1) + 41, GameEngine.armorTier == 2);
            setTileFlagBit(menu, (i << 1) + 42, GameEngine.armorTier == 2);
            setTileFlag18(menu, i + 60, GameEngine.armorTier == 2);
            setTileFlagOn(menu, i + 54, GameEngine.armorTier == 2 && i >= GameEngine.itemB);
            if (i == 1) {
                setTileFlagOn(menu, i + 49, GameEngine.armorTier == 2 && i > GameEngine.itemB);
            }
            setFlagMask(menu, (i << 1) + 42, i == GameEngine.itemB);
            setTileValue(menu, (i << 1) + 41, 8, (i < GameEngine.itemB) ? 4 : 3);
            setTileValue(menu, (i << 1) + 42, 6, (i == GameEngine.itemB) ? 63 : 64);
            setLabel(menu, i + 60, (i < GameEngine.itemB) ? localizeString(227) : formatNumber(GameEngine.labelIdsC[i]));
        }
        for (int i = 0; i < GameEngine.valueB.length; ++i) {
            setTileFlag18(menu, (i << 1) + 45, GameEngine.armorTier == 2);
            setTileFlagBit(menu, (i << 1) + 46, GameEngine.armorTier == 2);
            setTileFlag18(menu, i + 62, GameEngine.armorTier == 2);
            setTileFlagOn(menu, i + 56, GameEngine.armorTier == 2 && i >= GameEngine.difficulty);
            if (i == 1) {
                setTileFlagOn(menu, i + 50, GameEngine.armorTier == 2 && i > GameEngine.difficulty);
            }
            setFlagMask(menu, (i << 1) + 46, i == GameEngine.difficulty);
            setTileValue(menu, (i << 1) + 45, 8, (i < GameEngine.difficulty) ? 4 : 3);
            setTileValue(menu, (i << 1) + 46, 6, (i == GameEngine.difficulty) ? 63 : 64);
            setLabel(menu, i + 62, (i < GameEngine.difficulty) ? localizeString(227) : formatNumber(GameEngine.labelIdsD[i]));
        }
        for (int i = 0; i < GameEngine.flagValues.length; ++i) {
            setFlagMask(menu, (i << 1) + 65, hasFlagB(1 << i));
            setTileFlag18(menu, (i << 1) + 64, GameEngine.armorTier == 3);
            setTileFlagBit(menu, (i << 1) + 65, GameEngine.armorTier == 3);
            setTileFlagOn(menu, i + 70, GameEngine.armorTier == 3 && !hasFlagB(1 << i));
            setTileFlagBit(menu, i + 80, GameEngine.armorTier == 3 && !hasFlagB(1 << i));
            setLabel(menu, (i << 1) + 64, localizeString(GameEngine.flagValues[i]));
            setTileValue(menu, (i << 1) + 64, 8, hasFlagA(1 << i) ? 4 : 3);
            final int tile = (i << 1) + 65;
            setTileValue(menu, tile, 11, hasFlagA(1 << i) ? 34 : 35);
            // The text is re-read from attribute 11, so this must come after setTileValue to match
            // the new value.
            GameEngine.objectText[menu][tile] = localizeString(GameEngine.charTable[menu][tile][11]);
        }
        // Tile 13 shows 90 plus the tier, or 101 plus the tier in mode 17, so tier 2 gives 92 or
        // 103.
        switch (GameEngine.armorTier) {
            case 0: {
                setTileValue(menu, 13, 6, (GameEngine.gameMode == 17) ? 101 : 90);
                break;
            }
            case 1: {
                setTileValue(menu, 13, 6, (GameEngine.gameMode == 17) ? 102 : 91);
                break;
            }
            case 2: {
                setTileValue(menu, 13, 6, (GameEngine.gameMode == 17) ? 103 : 92);
                break;
            }
            case 3: {
                setTileValue(menu, 13, 6, (GameEngine.gameMode == 17) ? 104 : 93);
                break;
            }
            default: {
                break;
            }
        }
    }
}
