package com.solsatra.android.GAND.GloftTR2M.S800x480;

import port.midp.lcdui.Graphics;

public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener
{
    private static long touchTime;
    public static byte[] dataBuffer;
    public static int stage;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[] cellFlags;
    private static short[] auxShorts;
    static int mapColumns;
    static int mapRows;
    static int touchX;
    static int touchY;
    private static short[] requestedStates;
    private static int[] activeItems;
    static boolean textLoadBlocked;
    private static byte[] tileData;
    private static int nextScreen;
    private static int gameMode;
    private static boolean inputLocked2;
    private static boolean hasBonus;
    static SpriteSheet[] sprites;
    private static int textScroll;
    private static int textLineCount;
    private static int textBoxId;
    private static int textFirstLine;
    private static int tapState;
    private static int tapTarget;
    private static int touchStartY;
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
    private static int startX;
    private static int startY;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static int currentX;
    private static int currentY;
    private static int dragState;
    public static int currentLevel;
    private static int pendingAction;
    private static String cachedText;
    public static int focusedSlot;
    public static int focusedSubSlot;
    private static int[] defaultItems = {49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58};
    private static String[] stringTable;
    private static int readPos;
    private static int[][] slotTable;
    private static int activeScriptId;
    private static boolean[] tabStates;
    private static int currentDir;
    private static int verticalSign;
    private static int horizontalSign;
    private static int animStep;
    private static int pendingCode;
    private static boolean hasSelection;
    private static int activeSprite;
    private static int chosenStage;
    static int auxLevel;
    private static int[] spriteSpeed;
    public static int auxValue;
    public static int auxState;
    public static boolean busy;
    private static String[] textLines;
    private static int[] textLineStyles;
    private static int[] textLineKinds;
    static int[] counters;
    public static int[] itemCosts;
    private static int autoSelectStage;
    static int menuAreaX;
    static int menuAreaY;
    static int menuAreaWidth;
    static int menuAreaHeight;
    private static SpriteSheet smallFont;
    public static SpriteSheet largeFont;
    private static SpriteSheet mediumFont;
    private static SpriteSheet symbolFont;
    static int sceneType;
    static int lastLevel;
    private static short[][][] tileAttrs;
    private static short[][] tileFlags;
    private static long tapStartTime;
    private static int[] buttonStates;
    private static int[] slotFlags;
    public static int bestTime;
    public static int elapsedTime;
    public static int bestScore;
    public static int bonusLevel;
    public static int hitCount;
    private static int selectedIndex;
    public static boolean[] debugFlags;

    // Stage selection screen: 0 = enter, 1 = update, 2 = draw, 3 = leave, 4 = reset direction
    private static void handleStateEvent(int type)
    {
        if (type == 0)
        {
            // buttonStates goes to 0 during setup and to 1 only after the menu and toggles are
            // drawn. On leave it is set to 2.
            setSlotState(mapFrameId(gameMode, 1), true, true);
            resetInputState2();
            int slot = mapFrameId(gameMode, 1);
            buttonStates[slot] = 0;
            resetSlot(mapFrameId(gameMode, 1));
            setSpriteVisible(mapFrameId(gameMode, 1), true);
            stage = 0;
            selectedIndex = 0;
            drawOptionsMenu();
            restoreToggles();
            slot = mapFrameId(gameMode, 1);
            buttonStates[slot] = 1;
            resetAlpha();

            // Every stage flag is cleared whenever this screen is entered.
            for (int i = 0; i < GameWorld.stageFlags.length; i++)
            {
                GameWorld.stageFlags[i] = 0;
            }
        }

        if (type == 4)
        {
            moveDirection(0, true);
            inputLocked2 = false;
        }

        if (type == 1)
        {
            pulseAlpha();
            if (GLLib.getPlatform() == 19)
            {
                setLevel(27);
            }
            // A preselected stage confirms itself right away
            if (autoSelectStage > 0)
            {
                // autoSelectStage is 1-based; stage 3 selects index 2 and is confirmed as action
                // 24 in this same update.
                selectedIndex = autoSelectStage - 1;
                pendingAction = 24;
            }
            drawOptionsMenu();
            if (pendingAction != -1)
            {
                switch (pendingAction)
                {
                    case 14:
                        handleKey(40);
                        setLevel(6);
                        break;
                    case 15:
                        handleKey(40);
                        setLevel(35);
                        break;
                    case 21:
                        handleKey(40);
                        // selectedIndex stays within 0 to 7, and stage follows it after every
                        // move.
                        if (selectedIndex > 0)
                        {
                            selectedIndex--;
                        }
                        stage = selectedIndex;
                        drawOptionsMenu();
                        break;
                    case 22:
                        handleKey(40);
                        if (selectedIndex < 7)
                        {
                            selectedIndex++;
                        }
                        stage = selectedIndex;
                        drawOptionsMenu();
                        break;
                    case 24:
                        handleKey(41);
                        // The chosen stage is stored and saved before the level changes to 4.
                        chosenStage = selectedIndex;
                        saveProgress();
                        stage = selectedIndex;
                        nextScreen = 16;
                        activeItems = defaultItems;
                        textLoadBlocked = false;
                        setLevel(4);
                        break;
                    default:
                        break;
                }
                // The action is cleared after every update, so each press is handled once, even
                // when it is unknown.
                pendingAction = -1;
            }
        }

        if (type == 2)
        {
            drawHud();
            drawLayer(mapFrameId(gameMode, 1), false);
        }

        if (type == 3)
        {
            int slot = mapFrameId(gameMode, 1);
            buttonStates[slot] = 2;
            setSlotState(mapFrameId(gameMode, 1), false, false);
            setSpriteVisible(mapFrameId(gameMode, 1), false);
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
        return (posMatch ? true : false) && i <= 500 && hasFlag(4);
    }

    private static void resetInputState2()
    {
        tapState = 0;
        tapTarget = -1;
        touchStartY = -1;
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
        startX = anchorX;
        startY = anchorY;
        pressX = -1;
        pressY = -1;
        releaseX = -1;
        releaseY = -1;
        currentX = -1;
        currentY = -1;
        dragState = 0;
        touchTime = 0L;
    }

    // Debug menu: 0 = enter, 1 = update, 2 = draw, 3 = leave, 4 = reset direction
    private static void handleMenuEvent(int type)
    {
        if (type == 0)
        {
            setSlotState(2, true, true);
            resetInputState2();
            buttonStates[2] = 0;
            resetSlot(2);
            setSpriteVisible(2, true);
            drawToggleLabels();
            setLabel(4, 16, "set money to 99999");
            buttonStates[2] = 1;
        }

        if (type == 4)
        {
            moveDirection(0, true);
            inputLocked2 = false;
        }

        if (type == 1 && pendingAction != -1)
        {
            switch (pendingAction)
            {
                case 3:
                    handleKey(40);
                    // Each case flips one debug flag and redraws the labels so the menu shows the
                    // new value.
                    debugFlags[0] = !debugFlags[0];
                    drawToggleLabels();
                    break;
                case 5:
                    handleKey(40);
                    debugFlags[1] = !debugFlags[1];
                    drawToggleLabels();
                    break;
                case 7:
                    handleKey(40);
                    debugFlags[2] = !debugFlags[2];
                    drawToggleLabels();
                    break;
                case 9:
                    handleKey(40);
                    debugFlags[3] = !debugFlags[3];
                    drawToggleLabels();
                    break;
                case 11:
                    handleKey(40);
                    debugFlags[4] = !debugFlags[4];
                    drawToggleLabels();
                    break;
                case 13:
                    handleKey(40);
                    debugFlags[5] = !debugFlags[5];
                    drawToggleLabels();
                    break;
                case 15: // set money to 99999
                    handleKey(40);
                    addCoins(99999);
                    break;
                case 23: // back
                    handleKey(40);
                    setLevel(lastLevel);
                    break;
                default:
                    break;
            }
            // The action is cleared even when no case matched, so a press is never handled twice.
            pendingAction = -1;
        }

        if (type == 2)
        {
            // When coming from level 11, the HUD is drawn first so the debug layer appears on top
            // of it.
            if (lastLevel == 11)
            {
                renderHud();
            }
            drawLayer(2, false);
        }

        if (type == 3)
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

    private static void loadFont(int i, int j, int k)
    {
        try
        {
            openPack("/2");

            switch (i)
            {
                // Fonts 1 and 2 call prepareFrame before their char map is read, but fonts 3 and 4
                // do not.
                case 1:
                    largeFont = createRenderer(j, 0, false, false, false);
                    SpriteSheet.prepareFrame();
                    int ai1[] = (int[])readPackData(k);
                    largeFont.loadCharMap(ai1);
                    break;

                case 2:
                    smallFont = createRenderer(j, 0, false, false, false);
                    SpriteSheet.prepareFrame();
                    int ai2[] = (int[])readPackData(k);
                    smallFont.loadCharMap(ai2);
                    break;

                case 3:
                    mediumFont = createRenderer(j, 0, false, false, false);
                    int ai3[] = (int[])readPackData(k);
                    mediumFont.loadCharMap(ai3);
                    break;

                case 4:
                    symbolFont = createRenderer(j, 0, false, false, false);
                    int ai4[] = (int[])readPackData(k);
                    symbolFont.loadCharMap(ai4);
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
        tileAttrs[index][tile][10] = (short)(value ? 1 : 0);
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
            if (slotTable[i][8] == index)
            {
                if (slotTable[i][1] == 2 && clearTarget)
                {
                    focusedSlot = indexOfSlotCode(slotTable[i][0]);
                    // A code that maps to 0 or below clears the focus, so slot 0 is never focused
                    // from here.
                    if (focusedSlot <= 0)
                    {
                        focusedSlot = -1;
                    }
                }
                slotTable[i][0] = -1;
                slotTable[i][8] = -1;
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

        // This runs after the shared settings so that, in nonzero game modes, it overrides cells
        // 14 and 18 and moves those items to attribute 18 of cells 20 to 24.
        if (gameMode != 0)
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
        return tileAttrs[index][tile][10] == 1;
    }

    private static boolean isInRect(int x, int y, int minX, int minY, int maxX, int maxY)
    {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    private static int currentPlatform()
    {
        return GLLib.getPlatform();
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
        return tileAttrs[index][tile][attr];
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
        requestedStates[index] = (short)state;
    }

    /**
     * Sets attribute 10 of a grid cell.
     * @param index first dimension index
     * @param tile tile index within grid
     * @param value flag value to set (0 or 1)
     */
    private static void setTileFlagBit(int index, int tile, boolean value)
    {
        tileAttrs[index][tile][10] = (short)(value ? 1 : 0);
    }

    /**
     * Changes the direction, alternating between the paired codes 1/55 and 2/3
     * and cycling codes 5-9 unless the scene type is 10.
     * @param index direction code
     * @param flag passed on to queueSound
     */
    static void moveDirection(int index, boolean flag)
    {
        if (index == 1 || index == 55)
        {
            // The sign flips on every call, so repeated calls alternate between codes 1 and 55. A
            // sign of 0 stays 0 and always resolves to 55.
            verticalSign = -verticalSign;
            if (verticalSign < 0)
            {
                index = 1;
            }
            else
            {
                index = 55;
            }
        }
        else if (index == 2 || index == 3)
        {
            horizontalSign = -horizontalSign;
            if (horizontalSign < 0)
            {
                index = 2;
            }
            else
            {
                index = 3;
            }
        }
        else if (sceneType != 10 && index <= 9 && index >= 5)
        {
            // The passed code in 5 to 9 is ignored; the code steps through 5, 6, 7, 8, 9 and then
            // back to 5. When animStep is 4, the next code is 5.
            animStep = (animStep + 1) % 5;
            index = animStep + 5;
        }
        currentDir = index;
        queueSound(activeSprite, index, flag);
    }

    private static void releaseSprites(boolean flag)
    {
        // Sprites are released only on level 16, and sprite 0 only when flag is set. Each released
        // slot is nulled so it is not released twice.
        if (currentLevel == 16)
        {
            if (sprites[0] != null && flag)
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
     * Applies Thai glyph substitutions or the shapeArabic transformation based on gameMode.
     *
     * @param resourceId the resource ID to fetch
     * @return the localized string (with transformation applied if needed)
     */
    static final String localizeString(int resourceId)
    {
        String s = getString(resourceId);
        if (gameMode == 15)
        {
            if (s == null)
            {
                return null;
            }
            StringBuffer stringbuffer = new StringBuffer(s);
            for (int i1 = 0; i1 < stringbuffer.length(); i1++)
            {
                char c1 = stringbuffer.charAt(i1);
                // The previous character is read from s, not from the buffer, so a substitution
                // made at i1 - 1 never affects the test at i1. Characters 3636 to 3639 become 192
                // to 195; for example, 3638 - 3636 + 192 = 194.
                if (c1 >= '\u0E34' && c1 <= '\u0E37' && (s.charAt(i1 - 1) == (char)3611 || s.charAt(i1 - 1) == (char)3613 || s.charAt(i1 - 1) == (char)3615 || s.charAt(i1 - 1) == (char)3624 || s.charAt(i1 - 1) == (char)3626))
                {
                    stringbuffer.setCharAt(i1, (char)(c1 - 3636 + 192));
                }
                if (c1 == (char)3655 && (s.charAt(i1 - 1) == (char)3611 || s.charAt(i1 - 1) == (char)3613 || s.charAt(i1 - 1) == (char)3615 || s.charAt(i1 - 1) == (char)3624 || s.charAt(i1 - 1) == (char)3626))
                {
                    stringbuffer.setCharAt(i1, '\304');
                }
            }
            return stringbuffer.toString();
        }
        if (gameMode == 17)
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
            tileFlags[index][tile] = (short)(tileFlags[index][tile] | 1);
        }
        else
        {
            tileFlags[index][tile] = (short)(tileFlags[index][tile] & ~1);
        }
    }

    private static void setTabState(int index, boolean flag)
    {
        switch (index)
        {
            // Index 0 sets tabs 0 and 1, and indexes 2 to 9 set tabs 2 to 9 together. Any other
            // index changes nothing but still saves.
            case 0:
                tabStates[0] = flag;
                tabStates[1] = flag;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                tabStates[2] = flag;
                tabStates[3] = flag;
                tabStates[4] = flag;
                tabStates[5] = flag;
                tabStates[6] = flag;
                tabStates[7] = flag;
                tabStates[8] = flag;
                tabStates[9] = flag;
                break;
            default:
                break;
        }
        saveProgress();
    }

    /**
     * Resets the counters to zero; bonusLevel only if resetTime is true.
     * @param resetTime whether to reset bonusLevel
     */
    private static void resetScrollOffsets(boolean resetTime)
    {
        bestTime = 0;
        elapsedTime = 0;
        bestScore = 0;
        // bonusLevel survives unless resetTime is set; the other counters are always zeroed.
        if (resetTime)
        {
            bonusLevel = 0;
        }
        hitCount = 0;
    }

    /**
     * Checks the touch point against an area.
     * @return isSessionActive() if the touch point intersects the area, false otherwise
     */
    private static boolean isNearPlayer(int x, int y, int w, int h)
    {
        // Touching the area alone is not enough; the result also depends on isSessionActive().
        return intersects(touchX, touchY, x, y, w, h) ? isSessionActive() : false;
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
            if(FeatureFlags.wideTileIds)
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
        for (int i = 0; i < dataBuffer.length; i++)
        {
            dataBuffer[i] = 0;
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
            tileFlags[index][tile] = (short)(tileFlags[index][tile] & ~4);
        }
        else
        {
            tileFlags[index][tile] = (short)(tileFlags[index][tile] | 4);
        }
    }

    /**
     * Stores the pending code and the selection state.
     * @param index code stored in pendingCode
     * @param flag value stored in hasSelection
     */
    public static void setPendingAction(int index, boolean flag)
    {
        pendingCode = index;
        hasSelection = flag;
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
        // textLoadBlocked lasts for one call only; it blocks this load and is then cleared.
        if (firstLine == -1 || textLoadBlocked)
        {
            textLoadBlocked = false;
            return false;
        }
        textFirstLine = firstLine;
        textBoxId = lineIndex;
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
            textLineStyles[l] = s.charAt(1)-'0';
            textLineKinds[l] = s.charAt(0)-'0';
            textLines[l] = s.substring(2, s.length()).trim();
            if (gameMode == 17)
            {
                textLines[l] = shapeArabic(textLines[l]);
            }
        }

        textScroll = 0;
        for (int i1 = 0; i1 < 2; i1++)
        {
            itemCosts[i1] = 0;
            counters[i1] = 0;
        }
        // The lines stay loaded even when busy makes this return false.
        return !busy;
    }
    /**
     * Sets an attribute value for a grid cell.
     * @param index first dimension index
     * @param tile tile index within grid
     * @param flag attribute index
     * @param value value to store
     */
    private static void setTileValue(int index, int tile, int flag, int value)
    {
        tileAttrs[index][tile][flag] = (short)value;
    }

    /**
     * Sets attribute 18 of a grid cell.
     * @param index first dimension index
     * @param tile tile index within grid
     * @param value flag value to set (0 or 1)
     */
    private static void setTileFlag18(int index, int tile, boolean value)
    {
        tileAttrs[index][tile][18] = (short)(value ? 1 : 0);
    }

    /**
     * Sets the speed entry of a slot: 85 when flag is true, 100 otherwise.
     *
     * @param slot index slot
     * @param flag selects the slower value
     */
    private static void setEntryFlag(int slot, boolean flag)
    {
        spriteSpeed[slot] = flag ? 85 : 100;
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
            if (FeatureFlags.wideTileIds)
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
        Graphics g2 = graphics;

        short pos[] = tileAttrs[groupID][tileIndex];

        boolean flipY = testBits(tileFlags[groupID][tileIndex], 8);
        boolean scale = testBits(tileFlags[groupID][tileIndex], 16);
        boolean flipX = testBits(tileFlags[groupID][tileIndex], 64);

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
                holdColor = imgSrc.getColor();
                imgSrc.setColor(pos[8]);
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
                imgSrc.drawFrame(g2, animSequence, (float)(pos[2] + offsetX), (float)(pos[3] + offsetY), 0);
            }
            else
            {
                // Bits 9 and 10 (0x600) are cleared from the anchor before drawing; 0x611 becomes
                // 0x011. A negative anchor takes the plain drawFrame path instead.
                imgSrc.drawFrameOffset(g2, ((anchor & 0x600) != 0) ? (anchor & 0xfffff9ff) : anchor, animSequence, pos[2] + offsetX, pos[3] + offsetY, 0);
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
                imgSrc.setColor(holdColor);
            }
        }
    }

    /**
     * Sets sprite visibility (bit 1) for slot.
     * @param index slot index
     * @param flag true to show, false to hide
     */
    private static void setSpriteVisible(int index, boolean flag)
    {
        if (flag)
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
     * Maps frame IDs for specific game modes.
     * @param level game mode
     * @param frameId original frame ID
     * @return mapped frame ID (differs for mode 17)
     */
    private static int mapFrameId(int level, int frameId)
    {
        switch (frameId)
        {
            case 6:
                if (level == 17)
                {
                    frameId = 39;
                }
                break;
            case 5:
                if (level == 17)
                {
                    frameId = 38;
                }
                break;
            case 22:
                if (level == 17)
                {
                    frameId = 34;
                }
                break;
            case 21:
                if (level == 17)
                {
                    frameId = 35;
                }
                break;
            case 13:
                if (level == 17)
                {
                    frameId = 33;
                }
                break;
            case 18:
                if (level == 17)
                {
                    frameId = 32;
                }
                break;
            case 11:
                if (level == 17)
                {
                    frameId = 31;
                }
                break;
            case 1:
                if (level == 17)
                {
                    frameId = 30;
                }
                break;
            // Unlike the other cases, 36 maps to 37 in mode 17. Mode 17 is the same mode that
            // localizeString shapes with shapeArabic.
            case 36:
                if (level == 17)
                {
                    frameId = 37;
                }
                else
                {
                    frameId = 36;
                }
                break;
            default:
                break;
        }
        return frameId;
    }
}
