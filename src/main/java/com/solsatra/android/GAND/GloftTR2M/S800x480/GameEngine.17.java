package com.solsatra.android.GAND.GloftTR2M.S800x480;

import platform.ui.graphics.Graphics;

public final class GameEngine extends GLLib implements InputListener,
        RenderListener, TickListener {
    private static byte[] cellFlags;

    static int cursor2;

    private static short[] slotCodes;

    static int getStatIndex;

    static int cursor1;

    private static byte[] fontBytes;

    private static int activeSpriteCount;

    private static boolean hasWorld;

    private static int sliderBase;

    private static int sliderLimitB;

    static int baseFrame;

    private static int gameMode;

    static SpriteSheet[] sprites;

    private static int effectTimer;

    private static int textScrollOffset;

    private static int textScrollDelay;

    public static String appTag;

    private static String label;

    public static int status;

    private static int[] keyMap = { 35, 38, 37, 30, 1, 31, 32, 0, 59, 36,
            40, 8, 56, 0, 6, 57, 0, 39, 141, 34, 54 };

    private static String[] labels;

    private static String[][] textTable;

    static int stateIndex;

    private static int[] entryKeys;

    private static boolean[] channelActive;

    private static int lastHealth;

    private static int healthPercent;

    private static boolean[] slotDirty;

    private static int pendingCode;

    private static boolean hasSelection;

    private static int[] counts;

    private static int[] eventArgs;

    private static int eventCount;

    private static int posY;

    private static int posX;

    private static int savedX;

    private static int savedY;

    private static int menuIndex;

    static int cameraX;

    static int cameraY;

    private static int groundY;

    static int backX2;

    static int backY2;

    private static SpriteSheet currentPanel;

    private static SpriteSheet mainTarget;

    static int activeScreen;

    private static short[][][] objectData;

    private static short[][] tileFlags;

    private static String[][] objectText;

    private static int textScrollTicked;

    private static int textScrollStep;

    private static int[] layerIndex;

    private static boolean[] layerDirty;

    private static int[][] layerOrigins;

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
        Graphics graphics = mainGraphics;
        short[] data = objectData[layer][object];
        boolean flag = isFlagSet(tileFlags[layer][object], 1);
        boolean flag1 = isFlagSet(tileFlags[layer][object], 2);
        boolean flag2 = isFlagSet(tileFlags[layer][object], 4);
        boolean flag3 = isFlagSet(tileFlags[layer][object], 8);
        boolean enablePixelMask = isFlagSet(tileFlags[layer][object], 16);
        boolean enableEffect = isFlagSet(tileFlags[layer][object], 32);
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
            sprite.paintFrame(graphics, frame, (float) (data[2] + x),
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
                selectTab(data[14]);
                short word0 = data[17];
                int oldColor = 0;
                if (word0 > 0) {
                    oldColor = currentPanel.getPalette();
                    currentPanel.setPalette(word0);
                }
                int textY = data[3] + y + data[16];
                currentPanel.drawString(graphics, s, data[2] + x + data[15],
                        textY, 3);
                if (word0 > 0) {
                    currentPanel.setPalette(oldColor);
                }
            }
            if (enableEffect) {
                endEffect(18, true);
                // the fade is over once fully opaque
                if (effectTimer >= 255) {
                    tileFlags[layer][object] = (short) (tileFlags[layer][object] & ~0x20);
                }
            }
        }
    }

    private static void drawLayer(int layer, boolean force) {
        if (layerDirty[layer] || force) {
            int ox = offsetX;
            int oy = offsetY;
            layerOrigins[layer][0] = ox;
            layerOrigins[layer][1] = oy;
            int layerNo = layerIndex[layer];
            int x2 = layerOrigins[layer][0];
            int y = layerOrigins[layer][1];
            int oldClipX = GLLib.clipX;
            int oldClipY = GLLib.clipY;
            int oldClipWidth = GLLib.clipWidth;
            int oldClipHeight = GLLib.clipHeight;
            boolean flag = false;
            for (int o = 0; o < objectData[layerNo].length; o++) {
                short[] item = objectData[layerNo][o];
                switch (item[0]) {
                case 101:
                    if (item[10] != 0) {
                        drawTile(layerNo, o, x2, y);
                    }
                    break;
                case 102:
                    if (objectText[layerNo][o] != null && item[18] != 0) {
                        String text = objectText[layerNo][o];
                        Graphics graphics = mainGraphics;
                        short[] textItem = objectData[layerNo][o];
                        short offX = textItem[14];
                        short offY = textItem[15];
                        int boxX = offX + x2 + textItem[2];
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
                        selectTab(tab);
                        int oldPalette = currentPanel.getPalette();
                        if (palette >= 0) {
                            currentPanel.setPalette(palette);
                        }
                        if (gameMode == 17) {
                            textY += 5;
                        }
                        if (mode == 2) {
                            int[] lineBreaks = layoutText(boxW);
                            short[] wrap = currentPanel.wrapText(label, boxW);
                            if (shadow) {
                                currentPanel.setPalette(1);
                                currentPanel.drawPage(graphics, label, wrap,
                                        textX - 1, textY, -1, anchor);
                                currentPanel.setPalette(palette);
                            }
                            currentPanel.drawPage(graphics, label, wrap, textX,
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
                                drawTextBox(graphics, label, boxX - 1, boxY,
                                        boxW, boxH, vAlign, hAlign);
                                currentPanel.setPalette(palette);
                            }
                            drawTextBox(graphics, label, boxX, boxY, boxW, boxH,
                                    vAlign, hAlign);
                        } else if (mode == 4) {
                            // text scrolling upwards inside its box, drawn
                            // twice so that it wraps around
                            short[] wrap = currentPanel.wrapText(label, boxW);
                            int textHeight = (currentPanel.getLineHeight() + currentPanel
                                    .getLineSpacing()) * wrap[0];
                            int loopHeight = textHeight + boxH;
                            if (gameMode == 17) {
                                GLLib.setClipRect(boxX, boxY, boxW + 20, boxH);
                            } else {
                                GLLib.setClipRect(boxX, boxY, boxW, boxH);
                            }
                            if (textHeight >= boxH && (anchor & 2) != 0) {
                                textY = boxY + 5;
                                anchor = anchor & ~2 | 0x10;
                            }
                            if (shadow) {
                                currentPanel.setPalette(1);
                                currentPanel.drawPage(graphics, label, wrap,
                                        textX - 1, textY - textScrollOffset, -1,
                                        anchor);
                                currentPanel.setPalette(palette);
                            }
                            currentPanel.drawPage(graphics, label, wrap, textX,
                                    textY - textScrollOffset, -1, anchor);
                            if (textScrollOffset < loopHeight
                                    && textScrollOffset + boxH >= loopHeight) {
                                if (shadow) {
                                    currentPanel.setPalette(1);
                                    currentPanel.drawPage(graphics, label, wrap,
                                            textX - 1, textY + loopHeight
                                                    - textScrollOffset, -1,
                                            anchor);
                                    currentPanel.setPalette(palette);
                                }
                                currentPanel.drawPage(graphics, label, wrap,
                                        textX, textY + loopHeight
                                                - textScrollOffset, -1, anchor);
                            }
                            if (textScrollTicked == 0) {
                                if (textScrollOffset + textScrollStep >= loopHeight
                                        || textHeight < boxH) {
                                    resetTextScroll();
                                }
                                if (textScrollDelay > 15) {
                                    textScrollOffset += textScrollStep;
                                } else {
                                    textScrollDelay++;
                                }
                                textScrollTicked = 1;
                            }
                            GLLib.setClipRect(0, 0, GLLib.screenWidth,
                                    GLLib.screenHeight);
                        } else {
                            layoutText(boxW);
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
                        currentPanel = mainTarget;
                    }
                    break;
                case 103:
                    drawSprite(mainGraphics, layerNo, o, x2, y);
                    break;
                case 104:
                    if (item[14] != 0) {
                        drawSprite(mainGraphics, layerNo, o, x2, y);
                    }
                    break;
                case 105:
                    if (item[7] != 0) {
                        short[] rect = objectData[layerNo][o];
                        int rx = rect[2] + x2;
                        int ry = rect[3] + y;
                        short rw = rect[5];
                        short rh = rect[6];
                        int g = rect[9] & 0xff;
                        int sc = (rect[10] & 0xff) << 16 | g << 24
                                | (rect[11] & 0xff) << 8 | rect[12] & 0xff;
                        int g2 = rect[13] & 0xff;
                        int ec = (rect[14] & 0xff) << 16 | g2 << 24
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
                        if (g == 255 && g2 == 255) {
                            drawSolidSprite(rx, ry, rw, rh, sc, ec, typ);
                            break;
                        }
                        drawBlendedSprite(rx, ry, rw, rh, sc, ec, typ);
                    }
                    break;
                case 106:
                    if (item[10] != 0) {
                        drawObject(layerNo, o, x2, y);
                    }
                    break;
                case 107: {
                    flag = true;
                    short[] clip = objectData[layerNo][o];
                    short left = clip[2];
                    short top = clip[3];
                    int right = clip[2] + clip[5];
                    int bottom = clip[3] + clip[6];
                    int screenW = GLLib.screenWidth;
                    int screenH = GLLib.screenHeight;
                    if (!(right < 0 || left > screenW || bottom < 0 || top > screenH)) {
                        setClipRect(clip[2], clip[3], clip[5], clip[6]);
                    }
                    break;
                }
                default:
                    break;
                }
            }
            if (flag) {
                setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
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
        setEntryFlag(code, slot, false);
        slotDirty[code] = false;
    }

    private static void queueEvent(int frame, int anim) {
        try {
            if (eventCount >= 3 || activeScreen != 16)
                return;

            if (counts[eventCount] != 0) {
                eventCount++;
            }

            counts[eventCount] = frame;
            eventArgs[eventCount] = anim;
        } catch (Exception e) {
        }

    }

    private static void setFrame(int frame, int anim) {
        baseFrame = frame;
        getStatIndex = anim;
    }

    private static void setViewPosition(int x, int y) {
        cursor1 = x;
        cursor2 = y;
    }

    static void markAllDirty() {
        for (int i = 0; i < 10; i++) {
            slotDirty[i] = true;
        }

    }

    public static void clearSelection() {
        pendingCode = -1;
        hasSelection = false;
    }

    public static int indexOfSlotCode(int code) {
        for (int i = 0; i < slotCodes.length; i++) {
            if (slotCodes[i] == code) {
                return i;
            }
        }

        return -1;
    }

    public static void onIdle() {
    }

    static void resetFrame() {
        baseFrame = 0;
        getStatIndex = 0;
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
        return buildMenu(code, slot, true, true, false);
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
        int flag = 0;
        if (sprites[slot] != null)
            for (int i = 0; i < 16; i++) {
                if (sprites[slot].isPaletteLoaded(i)
                        || ((cellFlags[slot] & 32) != 0 && sprites[slot]
                                .isPaletteCached(i)))
                    flag |= 1 << i;
            }

        return flag;
    }

    private static void setVolume(int channel, int value) {
        if (channelActive[0] && value >= 0) {
            switch (channel) {
            case 0:
                try {
                    lastHealth = value;
                    SoundManager.setVolume(0, lastHealth);
                    SoundManager.setVolume(1, lastHealth);
                    return;
                } catch (Exception e) {

                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
                healthPercent = value;
                try {
                    SoundManager.setVolume(2, healthPercent);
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
            cameraX = backX2 = x;
            cameraY = backY2 = y;
        } else {
            cameraX = x;
            cameraY = y;

            if (x < 70) {
                backX2 = 70;
            } else {
                backX2 = x;
            }

            if (y > groundY + 150) {
                backY2 = groundY + 150;
            } else {
                backY2 = y;
            }

        }

    }

    private static void drawResultText(int i, int j) {
        String str = "";

        if (i + j != 0)
            str += localizeString(34);
        else if (i == 0 && j == 0) {
            savedX = posX;
            savedY = posY;
            posX = 0;
            posY = 0;
            str += localizeString(35);
            setTabState(2, false);
            setTabState(0, false);
        }

        if (gameMode == 17) {
            setTileValue(menuIndex, 21, 2, 206 + sliderBase - i - 34);
            setTileValue(menuIndex, 18, 2, 206 + sliderLimitB - j - 34);
            setLabel(menuIndex, 23, str + " " + localizeString(29));
        } else {
            setTileValue(menuIndex, 21, 2, i + sliderBase);
            setTileValue(menuIndex, 18, 2, j + sliderLimitB);
            setLabel(menuIndex, 23, localizeString(29) + " " + str);
        }

        setTileValue(menuIndex, 23, 8, 5);
    }
}
