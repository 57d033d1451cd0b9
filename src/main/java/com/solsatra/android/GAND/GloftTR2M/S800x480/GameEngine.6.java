package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib implements SizeConstants, ScreenConstants, MenuConstants {

    private static long lastTick;
    private static long splashStartTime;
    public static int stage;
    private static byte[] graphicsData;
    private static byte[] corePayload;
    static int tickCounter;
    static int stepCounter;
    static int touchX;
    static int touchY;
    static int lastKey;
    static int pageCounter;
    private static short[] currentTextChars;
    private static int flashTopTimer;
    private static int flashBottomTimer;
    private static int pendingScriptFlag;
    private static int shakeOffset;
    private static int shakeTimer2;
    static int currentPage;
    private static int loadProgress;
    private static long loadStartTime;
    private static int loadDuration;
    private static int gameMode;
    private static boolean inputLocked2;
    static SpriteSheet[] sprites;
    private static String currentText;
    private static int sequenceIndex;
    private static int lastWorldLevel;
    public static String appTag;
    private static SoundManager[] particles;
    private static int particleDrift;
    private static String label;
    static int frameCounter;
    public static int baseY;
    public static int cursor2;
    private static int[] dayOffsets = new int[]{'1', '7', '+', ',', 0, '\002', '.', '2', 0, '-', '\006', '3', '\214', 0, '4', '5', 0, '/', '0', ':'};
    private static String[] labels;
    static int baseX;
    private static boolean inputHeld;
    public static int fadeInTimer;
    public static int cursor;
    private static int soundOff;
    static int fxCounter;
    private static String[] textLines;
    private static int[] textFlagB;
    static int[] counters;
    public static int[] itemCosts;
    private static long updateDuration;
    private static long startTime;
    static int coins;
    private static int armorTier;
    private static int dialogType;
    private static int dialogParam;
    private static boolean dialogPending;
    private static int textY;
    private static int cursorX;
    private static int cursorY;
    public static int menuCounter;
    private static int sliderX;
    public static SoundManager[] buttons;
    static int eventCounter;
    static boolean confirmed;
    static boolean bonusPending;
    static int bonusIndex;
    private static int dragX;
    private static int blinkTimer;
    static int shakeTimer;
    static boolean debugOverlay;
    private static boolean panelVisible;
    static int menuMode;
    private static boolean specialActive;
    private static int specialOffset;
    public static int maxCooldown;
    public static int cooldownLeft;
    private static int spinnerY;
    public static int comboAnimStep;
    public static int comboCounter;
    private static int bonusPending2;
    private static int bonusCounter2;
    private static int shakeDir;
    public static int playerRank;
    private static int panelY;
    private static SpriteSheet fontSmall;
    public static SpriteSheet fontLarge;
    static int currentLevel;
    static int lastLevel;
    private static short[][][] charTable;
    private static int[] buttonStates;
    public static boolean[] debugFlags;
    private static boolean spawnRequested;
    private static boolean particleSpawning;
    private static int particleCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static byte[] particleType;
    private static boolean particlesReady;

    // Scrolls the current text by three lines once the shown page is complete,
    // or moves on to the next text after its last page.
    private static void advanceSequence() {
        // Entries whose textFlagB is 4 or more wrap at 460 instead of 400; lines[0] is the line
        // count.
        short[] lines = fontLarge.wrapLines(textLines[sequenceIndex], textFlagB[sequenceIndex] >= 4 ? 460 : 400);
        int lineCount = lines[0];
        int pageHeight;
        if (ViewInfo.extendedLineData) {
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

    private static void startDialog(int paramInt1) {
        dialogType = 7;
        dialogParam = paramInt1;
        dialogPending = true;
        setLevel(29);
    }

    // Draws the overlays and the HUD on top of the current frame.
    private static void renderHud() {
        // Timing is taken only when debugFlags[3] is set; updateDuration covers the work up to the
        // overlay.
        long startMs = debugFlags[3] ? System.currentTimeMillis() : 0L;
        setClip(0, 0, canvasWidth, canvasHeight);
        Actor.stepAll();
        weather: {
            if ((stage == 6 || stage == 7) && !Actor.player.hasFlag(2048) && currentLevel != 20) {
                if (spawnRequested) {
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
                        particles[i].start2(randomRange(1, 3), -1);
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
                    if (currentLevel != 11) {
                        particleX[i] += particleSpeed[i] + particleDrift;
                    }
                    // Adding the width before the remainder keeps it non-negative while a particle
                    // is less than one width left of leftX. With width 800 and leftX 0, x = -5
                    // wraps to 795.
                    particleX[i] = (particleX[i] + ViewInfo.width - leftX) % ViewInfo.width + leftX;
                    particleY[i] = (particleY[i] + ViewInfo.height - topY) % ViewInfo.height + topY;
                    particles[i].setOffset(particleX[i] - leftX, particleY[i] - topY);
                    particles[i].render();
                    particles[i].advance(frameTime);
                }
            }
        }
        if (Actor.player.hasFlag(16777216)) {
            if (currentLevel != 11) {
                // The text scrolls up 2 px per frame and is rewrapped every frame because
                // currentText is reassigned from appTag.
                cursor2 -= 2;
            }
            currentText = appTag;
            currentTextChars = fontLarge.wrapLines(currentText, 600);
            fontLarge.drawTextWrap(graphics, currentText, currentTextChars, canvasWidth >> 1, cursor2, 999, 17);
        }
        if (flashTopTimer > 0) {
            setClip(0, 0, screenWidth, screenHeight);
            setDrawColor(-1);
            fillRect(0.0F, 0.0F, screenWidth, screenHeight);
            flashTopTimer--;
        }
        // The black flash is drawn after the white one, so black covers when both timers run.
        if (flashBottomTimer > 0) {
            setClip(0, 0, screenWidth, screenHeight);
            setDrawColor(0);
            fillRect(0.0F, 0.0F, screenWidth, screenHeight);
            flashBottomTimer--;
        }
        boolean scriptIdle = !isAnyScriptRunning();
        // Letterbox bars move toward their target height, at once while no script runs.
        if (pendingScriptFlag > 0 || shakeOffset > 0) {
            // The bars jump to their target while no script runs. Otherwise they move 20 px per
            // frame and snap when within 20, so 0 to 100 takes five frames.
            if (pendingScriptFlag != shakeOffset) {
                if (scriptIdle) {
                    shakeOffset = pendingScriptFlag;
                } else {
                    int i = pendingScriptFlag - shakeOffset;
                    if (i > -20 && i < 20) {
                        shakeOffset = pendingScriptFlag;
                    } else {
                        shakeOffset += i > 0 ? 20 : -20;
                    }
                }
            }
            setClip(0, 0, screenWidth, screenHeight);
            if (shakeOffset > 0) {
                setDrawColor(0);
                fillRect(0.0F, 0.0F, screenWidth, shakeOffset);
                fillRect(0.0F, screenHeight - shakeOffset, screenWidth, shakeOffset);
            }
            // shakeTimer2 counts frames; at zero the target drops to 0, so the bars slide back out
            // on later frames.
            if (shakeTimer2 > 0 && --shakeTimer2 == 0) {
                pendingScriptFlag = 0;
            }
        }
        if (cursor >= 0) {
            if (fadeInTimer > 0) {
                fadeInTimer--;
                // Shift binds looser than the minus, so this is (255 - 255*t/15) << 24. With t =
                // 14 the alpha is 17, and at 0 it is fully opaque.
                setColorARGB(255 - (255 * fadeInTimer / 15) << 24 & -16777216);
                fillBlendRect(0.0F, 0.0F, canvasWidth, canvasHeight);
            } else {
                // After the fade, solid black is drawn for cursor+1 more frames until cursor
                // reaches -1.
                cursor--;
                setClip(0, 0, screenWidth, screenHeight);
                setDrawColor(-16777216);
                fillRect(0.0F, 0.0F, screenWidth, screenHeight);
            }
        }
        if (debugFlags[3]) {
            updateDuration = System.currentTimeMillis() - startMs;
        }
        if (debugOverlay) {
            long overlayStart = debugFlags[3] ? System.currentTimeMillis() : 0L;
            if (debugFlags[3]) {
                fontLarge.drawTextAt(graphics, "[1] " + pointerX[0] + " , " + pointerY[0] + ",  " + pointerState[0], 200, 30, 20);
                fontLarge.drawTextAt(graphics, "[2] " + pointerX[1] + " , " + pointerY[1] + ", " + pointerState[1], 200, 50, 20);
                fontLarge.drawTextAt(graphics, "cur: " + activePointer + "<<" + pointerDebugValue(), 200, 70, 20);
                fontLarge.drawTextAt(graphics, "[c] " + currentPage + " , " + lastKey, 200, 90, 20);
                fontLarge.drawTextAt(graphics, "[p] " + touchX + " , " + touchY + " ,  " + confirmed + ",  " + bonusPending, 200, 110, 20);
                fontLarge.drawTextAt(graphics, "drag: " + soundOff + "   ,   " + fxCounter + ",", 200, 130, 20);
            }
            if (isLateGame()) {
                setBlendColor(Integer.MIN_VALUE);
                fillBlendRect(80.0F, 55.0F, 150.0F, 30.0F);
                fontLarge.drawTextAt(graphics, getString(stage == 8 ? 0x2807 : (stage == 9 ? 0x2C07 : 0x3007)) + ": " + (playerRank + 1), 165, 70 + (gameMode == 8 ? -23 : 0), 3);
            }
            positionButtons();
            if (isItemUnlocked(8) && !Actor.player.hasFlag(2048) && Actor.player.state != 103 && Actor.player.state != 22) {
                renderSlot(1, 6);
            }
            if (isItemUnlocked(0x40) && !Actor.player.hasFlag(2048) && Actor.player.state != 103 && Actor.player.state != 22) {
                renderSlot(2, 7);
            }
            if (isItemUnlocked(0x80)) {
                renderSlot(23, 8);
            }
            if (specialActive) {
                // The shift binds looser than the plus, giving (45 + specialOffset) * 2;
                // specialOffset 5 gives 100.
                Actor.placeCollisionBox(buttons[24].positionX + 1, buttons[24].positionY + 1, 45 + specialOffset << 1, 1601472680, 1601472680);
                sprites[4].setPalette(specialOffset == 0 && (frameCounter % 3 == 0) ? 3 : 2);
                renderSlot(24, 9);
                // The palette is put back so other draws from sprites[4] keep palette 0.
                sprites[4].setPalette(0);
                // specialActive is cleared after one draw, so it has to be set again every frame
                // the slot should show.
                specialActive = false;
            }
            if (isItemUnlocked(0x20) && (currentLevel != 17 || !Actor.player.hasFlag(64))) {
                buttons[3].render();
                fontSmall.drawTextAt(graphics, formatNumber(coins), 228, 17, 8);
            }
            graphics.setColor(0);
            // With no health the gauge value is forced to 0, which the clamp below turns into 1.
            if (Actor.player.getHealth() <= 0) {
                Actor.player.stats[1] = 0;
            }
            // Values 1 to 9 are raised to 10, zero or less becomes 1, and larger values are capped
            // at getMana(). Values 1 to 9 are never capped.
            if ((lastWorldLevel = Actor.player.stats[1]) > 0 && lastWorldLevel < 10) {
                lastWorldLevel = 10;
            } else if (lastWorldLevel <= 0) {
                lastWorldLevel = 1;
            } else if (lastWorldLevel >= Actor.player.getMana()) {
                lastWorldLevel = Actor.player.getMana();
            }
            if (isItemUnlocked(1)) {
                buttons[6].render();
                if (lastWorldLevel <= Actor.levelData[0] / 4) {
                    setMenuAnimation(4, false, true);
                } else {
                    setMenuAnimation(4, false, false);
                }
                buttons[4].render();
                // The sweep is the missing share of a 274-degree gauge, and every arc ends at 406.
                // With levelData[0] = 200 and 100 left the sweep is 137 from 269. Both arcs divide
                // by levelData[0].
                if (lastWorldLevel <= Actor.levelData[0] && (Actor.levelData[0] - lastWorldLevel) * 274 / Actor.levelData[0] > 0) {
                    fillArc(9.0F, 0.0F, 102.0F, 102.0F, 406 - (Actor.levelData[0] - lastWorldLevel) * 274 / Actor.levelData[0], (Actor.levelData[0] - lastWorldLevel) * 274 / Actor.levelData[0]);
                }
                if (Actor.shieldLevel > 0 && lastWorldLevel > Actor.levelData[0]) {
                    buttons[5].render();
                    if (lastWorldLevel <= (Actor.levelData[0] << 1)) {
                        setDrawColor(16365826);
                        if (((Actor.levelData[0] << 1) - lastWorldLevel) * 274 / Actor.levelData[0] > 0) {
                            // The second ring shows the part above levelData[0] up to twice that.
                            // With 200 and 300 the sweep is again 137.
                            fillArc(11.0F, 1.0F, 97.0F, 99.0F, 406 - ((Actor.levelData[0] << 1) - lastWorldLevel) * 274 / Actor.levelData[0], ((Actor.levelData[0] << 1) - lastWorldLevel) * 274 / Actor.levelData[0]);
                        }
                        setDrawColor(0);
                        // The inner arc covers the same 274 degrees and hollows the filled arc
                        // into a ring.
                        fillArc(18.0F, 8.0F, 83.0F, 83.0F, 132, 274);
                    }
                }
                buttons[7].render();
                buttons[0].render();
            }
            if ((menuMode == 0 && Actor.player.children[Actor.childSlotA] != null && Actor.player.children[Actor.childSlotA].state == 0
                    && Actor.player.state != 8 && !Actor.player.hasFlag(2) || menuMode == 2 || menuMode == 1 || menuMode == 3
                    || menuMode == 4 || menuMode == 5 && Actor.player.children[Actor.childSlotA] != null && Actor.player.children[Actor.childSlotA].state == 0
                    && Actor.player.state != 14 && !Actor.player.hasFlag(2)) && !Actor.player.hasFlag(2048)) {
                // temp may be null in modes 1 to 4; it is read only in modes 0 and 5, whose
                // conditions check it.
                Actor temp = Actor.player.children[Actor.childSlotA];
                if (menuMode == 0) {
                    if (Actor.player.posX < temp.posX) {
                        // The panel sits right of the child when the player is to its left,
                        // otherwise left of it. World offsets are scaled by scalePercent: 300 + 17
                        // at 150 gives 475.
                        buttons[21].setOffset(((temp.posX - Actor.cameraX2 + 17) * Actor.scalePercent) / 100, ((temp.posY - Actor.cameraY - 140) * Actor.scalePercent) / 100);
                    } else {
                        buttons[21].setOffset(((temp.posX - Actor.cameraX2 - 68) * Actor.scalePercent) / 100, ((temp.posY - Actor.cameraY - 140) * Actor.scalePercent) / 100);
                    }
                    panelVisible = true;
                } else if (menuMode == 1) {
                    panelVisible = true;
                    buttons[21].setOffset(sliderX, 335);
                } else if (menuMode == 5) {
                    buttons[21].setOffset((temp.posX - Actor.cameraX2 + 20), (temp.posY - Actor.cameraY - 280));
                    panelVisible = true;
                }
                if (panelVisible) {
                    renderSlot(21, 10);
                }
            }
            drawPanels();
            // && binds tighter than ||, so shakeTimer >= 0 alone shows buttons 16 and 17.
            if (isItemUnlocked(4) && Actor.player.state != 103 && currentLevel != 31 && !Actor.player.hasFlag(2048)
                    && Actor.targetAngle != -1 && (currentLevel == 16 || currentLevel == 31) || shakeTimer >= 0) {
                buttons[16].render();
                buttons[17].render();
            }
            if (bonusIndex >= 0 && currentLevel == 16 && !Actor.player.hasFlag(2048)) {
                buttons[18].render();
            }
            if (dragX >= 0 && currentLevel == 16 && !Actor.player.hasFlag(2048)) {
                buttons[19].render();
            }
            if (blinkTimer >= 0 && currentLevel == 16 && !Actor.player.hasFlag(2048)) {
                buttons[20].render();
            }
            // Combo counter: a label followed by up to three digits, centred on the panel.
            if ((currentLevel != 17 || !Actor.player.hasFlag(64)) && currentLevel != 40 && panelY < 800) {
                if (comboAnimStep <= 6) {
                    sprites[48].drawFrameOffset(graphics, 13, comboAnimStep / 3, panelY + 120 + shakeDir, 110, 0);
                }
                if (comboCounter > 30) {
                    sprites[48].setPalette(3);
                } else if (comboCounter > 10) {
                    sprites[48].setPalette(2);
                } else {
                    sprites[48].setPalette(1);
                }
                sprites[48].drawFrameOffset(graphics, 12, 0, panelY + 125 + shakeDir, 90, 0);
                // From comboAnimStep 45 on, the digits show two of every four frames, except on
                // level 11.
                if (comboAnimStep < 45 || frameCounter % 4 < 2 || currentLevel == 11) {
                    int d2 = comboCounter % 10;
                    int d1 = (comboCounter % 100) / 10;
                    // Frames 0 to 9 are digits chosen by value; d0 is the whole quotient by 100.
                    int d0 = comboCounter / 100;
                    int k = 0;
                    int h = 0;
                    int j = 0;
                    // The effect is enabled only when bonusPending2 is positive and not 100, and
                    // disabled after the digits.
                    if (bonusPending2 > 0 && bonusPending2 != 100) {
                        enableEffect(18, true);
                        setEffectParam(18, 1, bonusPending2);
                    }
                    // Widths come from each frame's current animation step, so the centring
                    // follows the animation. The label width includes a 20 px gap.
                    int cm = frameCounter % sprites[48].getFlagByte(11);
                    int m = sprites[48].getPackedW(sprites[48].getPixelByte(11, cm)) + 20;
                    if (d0 > 0) {
                        h = frameCounter % sprites[48].getFlagByte(d0);
                        j = sprites[48].getPackedW(sprites[48].getPixelByte(d0, h));
                        k = d0;
                    }
                    int n;
                    int o;
                    int tensDigit;
                    // Leading zeros are dropped; the units digit is always drawn, so 7 shows only
                    // the label and 7.
                    if (d0 <= 0 && d1 <= 0) {
                        n = 0;
                        o = 0;
                        tensDigit = 0;
                    } else {
                        o = frameCounter % sprites[48].getFlagByte(d1);
                        n = sprites[48].getPackedW(sprites[48].getPixelByte(d1, o));
                        tensDigit = d1;
                    }
                    int cd = frameCounter % sprites[48].getFlagByte(d2);
                    int cdWidth = sprites[48].getPackedW(sprites[48].getPixelByte(d2, cd));
                    // The group is centred on panelY + 135. For 105 the width is label + 1 + 0 +
                    // 5, and the zero tens digit is kept because the hundreds digit is nonzero.
                    int cm2 = panelY + 135 - (cdWidth + m + n + j >> 1) + shakeDir;
                    sprites[48].drawFrameOffset(graphics, 11, cm, cm2, 135, 0);
                    int k1 = cm2 + m;
                    if (d0 > 0) {
                        sprites[48].drawFrameOffset(graphics, k, h, k1, 135, 0);
                        k1 += j;
                    }
                    if (d0 > 0 || d1 > 0) {
                        sprites[48].drawFrameOffset(graphics, tensDigit, o, k1, 135, 0);
                        k1 += n;
                    }
                    sprites[48].drawFrameOffset(graphics, d2, cd, k1, 135, 0);
                    disableEffect(18, true);
                    // Above 100 the same digits are drawn again with effect 18 scaled by
                    // bonusCounter2.
                    if (bonusCounter2 > 100) {
                        enableEffect(18, true);
                        setEffectParam(18, 1, bonusCounter2);
                        setEffectParam(18, 2, bonusCounter2);
                        cm = frameCounter % sprites[48].getFlagByte(11);
                        m = sprites[48].getPackedW(sprites[48].getPixelByte(11, cm)) + 20;
                        if (d0 > 0) {
                            h = frameCounter % sprites[48].getFlagByte(d0);
                            j = sprites[48].getPackedW(sprites[48].getPixelByte(d0, h));
                            k = d0;
                        }
                        if (d0 > 0 || d1 > 0) {
                            o = frameCounter % sprites[48].getFlagByte(d1);
                            n = sprites[48].getPackedW(sprites[48].getPixelByte(d1, o));
                            tensDigit = d1;
                        }
                        cd = frameCounter % sprites[48].getFlagByte(d2);
                        cdWidth = sprites[48].getPackedW(sprites[48].getPixelByte(d2, cd));
                        cm2 = panelY + 135 - (cdWidth + m + n + j >> 1) + shakeDir;
                        sprites[48].drawFrameOffset(graphics, 11, cm, cm2, 135, 0);
                        k1 = cm2 + m;
                        if (d0 > 0) {
                            sprites[48].drawFrameOffset(graphics, k, h, k1, 135, 0);
                            k1 += j;
                        }
                        if (d0 > 0 || d1 > 0) {
                            sprites[48].drawFrameOffset(graphics, tensDigit, o, k1, 135, 0);
                            k1 += n;
                        }
                        sprites[48].drawFrameOffset(graphics, d2, cd, k1, 135, 0);
                        disableEffect(18, true);
                    }
                    sprites[48].setPalette(0);
                }
            }
            if (cooldownLeft > 0 && !Actor.player.hasFlag(2048)) {
                sprites[4].drawFrameOffset(graphics, 67, 0, 315, 20, 0);
                // The clip reveals the filled frame in proportion to the elapsed cooldown: max 300
                // with 100 left gives 150 of 225 px. maxCooldown must be nonzero.
                setClip(329, 29, (maxCooldown - cooldownLeft) * 225 / maxCooldown, 13);
                sprites[4].drawFrameOffset(graphics, 68, 0, 315, 20, 0);
                setClip(0, 0, screenWidth, screenHeight);
            }
            if (debugFlags[3]) {
                startTime = System.currentTimeMillis() - overlayStart;
            }
        }
        if ((currentLevel == 16 || currentLevel == 17 || currentLevel == 31)) {
            buttons[22].setOffset(canvasWidth - 39, 38);
            renderSlot(22, 0);
        }
        if (isAnyScriptRunning() && inputHeld) {
            sprites[18].drawFrameOffset(graphics, 1, frameCounter % sprites[18].getFlagByte(1), 100, spinnerY, 0);
        }
        if (Actor.player.hasFlag(0x10000)) {
            setClip(0, 0, screenWidth, screenHeight);
            setDrawColor(0xFFFFFF);
            fillRect(0.0F, 0.0F, screenWidth, screenHeight);
            // The flag is cleared after drawing, so the white fill lasts exactly one frame.
            Actor.player.clearFlagBits(0x10000);
        }
    }

    // Phase 0 sets the screen up, 1 handles input, 2 draws, 3 releases it and 4 leaves it.
    private static void handleLoadPhase(int paramInt) {
        if (paramInt == 0) {
            setSlotState(28, true, true);
            resetInputState2();
            if (sprites[0] == null) {
                // The pack is opened only to load a missing sheet and is closed right after.
                openPack("/7");
                sprites[0] = loadCell(0, 3);
                closePack(true);
            }
            buttonStates[28] = 0;
            resetSlot(28);
            setSpriteVisible(28, true);
            loadProgress = 278;
            loadStartTime = System.currentTimeMillis();
            loadDuration = 2000;
            buttonStates[28] = 1;
        }
        if (paramInt == 1) {
            int key = getPressedKey();
            // Keys 19 and 18, or isMenuStateOne(), return to lastLevel.
            if (key == 19 || key == 18 || isMenuStateOne()) {
                handleKey(40);
                setLevel(lastLevel);
            }
            tickTimeout(loadDuration);
        }
        if (paramInt == 2) {
            drawOptionMenu(armorTier);
            if (cursorX == -1) {
                if (sprites[1] == null) {
                    openPack("/7");
                    sprites[1] = loadCell(1, 1);
                    closePack(true);
                }
                // On an 800-wide canvas the title background is drawn 27 px further left.
                sprites[1].drawFrame(graphics, 0, canvasWidth == 800 ? -27.0F : 0.0F, 0.0F, 0);
                sprites[51].drawFrame(graphics, 0, titleOffsetX, 0.0F, 0);
            } else if (cursorX >= 0) {
                drawLayer(cursorX, true);
            }
            drawLayer(28, false);
            int[] arrayOfInt = new int[4];
            short[] layout = charTable[30][1];
            short s = layout[5];
            short n = layout[6];
            short bb = layout[7];
            SpriteSheet sprite = sprites[s];
            if (sprite != null) {
                if (bb >= 0) {
                    // A non-negative layout[7] is used with bits 0x600 cleared; a negative one
                    // selects the no-flip bounds.
                    sprite.computeBoundsAt(arrayOfInt, bb & ~0x600, n, 0);
                } else {
                    sprite.computeFrameBoundsNoFlip(arrayOfInt, n, 0, 0);
                }
            }
            // The bounds are {x0, y0, x1, y1}, and the box is 10 px smaller than them in each
            // direction.
            fillGradientBox(loadProgress + Offsets.offsetCk, textY, arrayOfInt[2] - arrayOfInt[0] - 10, arrayOfInt[3] - arrayOfInt[1] - 10, -670873748, -671014325, 32);
            // Strings 294 and 295 stay on until loadDuration has passed. Other strings blink on
            // bit 0x200 of the clock, switching every 512 ms.
            if (System.currentTimeMillis() < loadStartTime + loadDuration && (cursorY == 294 || cursorY == 295)) {
                fontSmall.drawTextAt(graphics, getString(cursorY), canvasWidth >> 1, (arrayOfInt[3] - arrayOfInt[1] >> 2) + textY, 1);
            }
            if (System.currentTimeMillis() < loadStartTime + loadDuration && (System.currentTimeMillis() & 0x200L) != 0L && cursorY != 294 && cursorY != 295) {
                fontSmall.drawTextAt(graphics, getString(cursorY), canvasWidth >> 1, textY + (arrayOfInt[3] - arrayOfInt[1] >> 2), 1);
            }
            tickTimeout(loadDuration);
        }
        if (paramInt == 3) {
            buttonStates[28] = 2;
            setSlotState(28, false, false);
            setSpriteVisible(28, false);
        }
        if (paramInt == 4) {
            moveDirection(0, true);
            inputLocked2 = false;
        }
    }
}
