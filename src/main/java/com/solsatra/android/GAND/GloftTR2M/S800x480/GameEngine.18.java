package com.solsatra.android.GAND.GloftTR2M.S800x480;

public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener {
    private static long lastTick;
    private static byte[] dataBuffer;
    static int viewY;
    static int touchX;
    static int touchY;
    static int lastKey;
    private static int frameAccum;
    private static int labelTop;
    private static int labelBottom;
    private static int sliderMinX;
    private static int screenState;
    static int currentPage;
    private static int gameMode;
    private static boolean inputLocked;
    static SpriteSheet[] sprites;
    private static boolean forceRedraw;
    private static int frameCount;
    private static int fps;
    private static long lastFpsTime;
    private static int tapState;
    private static int pressX;
    private static int pressY;
    private static int currentX;
    private static int currentY;
    private static int dragX;
    private static int dragY;
    private static int savedX;
    private static int savedY;
    private static int dragCountA;
    private static int dragCountB;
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
    private static int dragging;
    private static int currentState;
    public static int currentParam;
    private static boolean hasPick;
    private static String label;
    static int frameCounter;
    public static int cursorRow;
    public static int cursorCol;
    private static int[] actionCodes = {49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58};
    private static String[] strings;
    private static char[] keyChars;
    private static int[][] valueTable;
    private static int soundChannel;
    private static int scrollSoundCounter;
    private static boolean[] slotDirty;
    private static int soundOffState;
    static int fxCounter;
    private static int menuSoundCounter;
    private static long drawTime;
    private static long startTime;
    private static long lastFrameTime;
    static int itemB;
    public static int counter;
    public static int cursor2;
    static int lineCount;
    private static int scrollLimit;
    private static int pickupSoundLock;
    public static int[] itemCounts;
    public static SpriteSheet fontLarge;
    private static SpriteSheet currentPanel;
    static int stateId;
    private static int[][] gridData;
    private static int gridCount;
    private static int gridIndex;
    private static int textPending;
    private static int[] counters2;
    private static int[] entryKeys2;
    private static String[] labels;
    private static int[] offsetsX;
    private static int[] durations;
    private static int[] lifetimes;
    private static long pressTime;
    public static boolean[] debugFlags;

    static void handleKey(int key) {
        if (key == 25) {
            // The counter runs 5,4,3,2,1,0,5. Only a call that lands on 5 plays, so this key
            // sounds once in six calls, starting with the first call while the counter is 0.
            scrollSoundCounter = scrollSoundCounter == 0 ? 5 : scrollSoundCounter - 1;
            if (scrollSoundCounter != 5) {
                return;
            }
        }
        int channel;
        // Keys in this list skip all throttling and the channel search and always use channel 8,
        // so slotDirty needs at least 9 entries.
        if (key != 10 && key != 11 && key != 12 && key != 13 && key != 14 && key != 15 && key != 16 && key != 18
                && key != 19 && key != 20 && key != 73 && key != 63 && key != 64) {
            if (key == 35 || key == 17 || key == 34 || key == 38) {
                // A non-positive counter is reset to 4 and plays. Any value other than 4 drops the
                // sound, and nothing in this method lowers it.
                menuSoundCounter = menuSoundCounter <= 0 ? 4 : menuSoundCounter;
                if (menuSoundCounter != 4) {
                    return;
                }
            }
            if (key == 56 || key == 29) {
                // These keys play only while the lock is -1. Setting it to 2 suppresses them until
                // the lock holds -1 again.
                if (pickupSoundLock != -1) {
                    return;
                }
                pickupSoundLock = 2;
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
        queueSound(channel, key, false);
        // Clearing the flag makes the channel search skip this channel until it is flagged again.
        slotDirty[channel] = false;
    }

    private static void dragSlider(int x, int y) {
        // Clamps the previous frame's x to sliderMinX..sliderMinX+172. With sliderMinX 100, a
        // value of 300 becomes 272 and 80 becomes 100.
        if (prevCurrentX > sliderMinX + 206 - 34) {
            setTileValue(x, y, 2, sliderMinX + 206 - 34);
        } else if (prevCurrentX < sliderMinX) {
            setTileValue(x, y, 2, sliderMinX);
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
            packOpen("/7");
            sprites[69] = loadCell(69, 1);
            packClose(true);
        }
        if (key == keyChars[0]) {
            // '\021' is octal for 17, and in that mode the two soft-key frames swap. Keys matching
            // none of the three chars draw nothing.
            if (gameMode == '\021') {
                sprites[69].paintFrame(graphics, 1, x, y, 0);
            } else {
                sprites[69].paintFrame(graphics, 0, x, y, 0);
            }
        } else if (key == keyChars[1]) {
            if (gameMode == '\021') {
                sprites[69].paintFrame(graphics, 0, x, y, 0);
            } else {
                sprites[69].paintFrame(graphics, 1, x, y, 0);
            }
        } else if (key == keyChars[2]) {
            fontLarge.paintFrame(graphics, 1, x, y, 0);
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
            savedState = currentState;
            savedParam = currentParam;
            // Replays the queued state changes, then re-applies the current one.
            while (gridIndex < gridCount) {
                currentState = gridData[gridIndex][0];
                currentParam = gridData[gridIndex][1];
                if (currentState == 0) {
                    goToState(currentParam);
                }
                if (currentState == 1) {
                    pushState(currentParam);
                }
                if (currentState == 2) {
                    popState();
                }
                if (currentState == 3) {
                    setState(currentParam);
                }
                if (currentState == 4) {
                    popToState(currentParam);
                }
                if (currentState == 5) {
                    resetToState(currentParam);
                }
                gridIndex++;
            }
            currentState = savedState;
            currentParam = savedParam;
            if (currentState == 0) {
                goToState(currentParam);
            }
            if (currentState == 1) {
                pushState(currentParam);
            }
            if (currentState == 2) {
                popState();
            }
            if (currentState == 3) {
                setState(currentParam);
            }
            if (currentState == 4) {
                popToState(currentParam);
            }
            if (currentState == 5) {
                resetToState(currentParam);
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
        int lastX = savedX;
        int lastY = savedY;
        // This must run before the prev* snapshot below, because the else-if branch needs last
        // frame's prevSavedY. For example, Y of 240 now and 200 last frame gives 40.
        if (hasFlag(1)) {
            dragging = dragCountB;
        } else if (hasFlag(6)) {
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
        prevDragX = dragX;
        prevDragY = dragY;
        playIfIdle(1, 30);
        playIfIdle(2, 31);
        // && short-circuits, so updateLevelTriggers runs only on a tap. Phase 33 runs only when it
        // returns false and input is unlocked.
        if (isTapGesture() && !updateLevelTriggers() && !inputLocked) {
            runPhase(33);
        }
        playIfIdle(4, 32);
        // Steps 3 to 2 and 2 to 0 once per frame, so a drag's state 2 lasts one frame. States 1
        // and 4 are left as they are.
        switch (screenState) {
        case 2:
            setScreenState(0);
            break;

        case 3:
            setScreenState(2);
            break;

        default:
            break;
        }
        runPhase(1);
        frameCounter++;
        frameAccum += frameTime;
        SoundManager.startUpdates();
        for (int i = 0; i < 30; i++) {
            if (labels[i] != null) {
                entryKeys2[i] += frameTime;
                currentPanel.updateStringSize(labels[i]);
                // updateStringSize reports through the static SpriteSheet.stringWidth, so the
                // width is read right after the call.
                int textWidth = SpriteSheet.stringWidth;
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
                    if (entryKeys2[i] - counters2[i] >= 2000) {
                        clearSlot(i);
                    }
                }
            }
        }
        if (forceRedraw || fullRepaint) {
            setColor(0);
            fillRect(0.0F, 0.0F, screenWidth, screenHeight);
        }
        runPhase(2);
        if (sprites != null && fontLarge != null) {
            fontLarge.setCurrentPalette(0);
            if (labelTop != -1) {
                // -1 hides the label and -2 draws a 10-pixel triangle in the corner; other values
                // are string ids.
                if (labelTop == -2) {
                    setColor(0xffffff);
                    fillTriangle(0.0F, screenHeight - 10 + 1, 10.0F, screenHeight - 10 + 1, 5.0F, screenHeight - 1);
                } else {
                    fontLarge.drawString(graphics, localizeString(labelTop), 3, screenHeight - 3, 36);
                }
            }
            if (labelBottom != -1) {
                if (labelBottom == -2) {
                    setColor(0xffffff);
                    fillTriangle(screenWidth - 10 + 1, screenHeight - 10 + 1, screenWidth - 1, screenHeight - 10 + 1,
                            screenWidth - 5 + 1, screenHeight - 1);
                } else {
                    fontLarge.drawString(graphics, localizeString(labelBottom), screenWidth - 3, screenHeight - 3, 40);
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
                fontLarge.setCurrentPalette(1);
                fontLarge.drawString(graphics, new StringBuffer("FPS = ").append(fps).append("    draw: ")
                        .append(drawTime).append("  update: ").append(lastFrameTime).append("  hud draw:")
                        .append(startTime).append("_camx : ").append(World.camX).append("  _camy ")
                        .append(World.camY).toString(),
                        250, 5, 20);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        runPhase(5);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The sensor is registered again on every resume when one exists. Phase 4 runs after the
        // base class resumes.
        if (GloftTR2M.m_controllerSensor != null) {
            GloftTR2M.m_controllerSensor.register(GloftTR2M.m_gl);
        }
        runPhase(4);
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        touchX = x;
        touchY = y;
        TouchControls.onPointerDragged(x, y);
        super.pointerDragged(x, y);
        // A drag lowers fxCounter by one from 2 or 1 and queues an event at a stored touch point.
        // At 0, only the shared bookkeeping below runs.
        if (fxCounter == 2) {
            fxCounter--;
            if (soundOffState == activeSlot) {
                setViewPosition(touchXs[activeSlot], touchYs[activeSlot]);
                resetOffset();
                touchX = touchXs[getSoundFlag()];
                touchY = touchYs[getSoundFlag()];
                queueEvent(touchXs[getSoundFlag()], touchYs[getSoundFlag()]);
                // -1 marks the slot recorded at press as used up.
                soundOffState = -1;
            } else {
                if (currentPage != 0 || lastKey != 0) {
                    markBonusPending();
                }
                touchX = touchXs[getSoundFlag()];
                touchY = touchYs[getSoundFlag()];
                queueEvent(touchXs[getSoundFlag()], touchYs[getSoundFlag()]);
            }
        } else if (fxCounter == 1) {
            fxCounter--;
            if (soundOffState == activeSlot) {
                setViewPosition(touchXs[activeSlot], touchYs[activeSlot]);
                touchX = y;
                soundOffState = -1;
                resetOffset();
            }
            touchX = touchXs[activeSlot];
            touchY = touchYs[activeSlot];
            queueEvent(touchXs[activeSlot], touchYs[activeSlot]);
            markBonusPending();
        }
        setScreenState(2);
        long uptimeMillis = System.currentTimeMillis();
        if (uptimeMillis - lastTick < 1250 && (x - dragX < 0 ? -(x - dragX) : x - dragX) < 30) {
            if (y - dragY < 0) {
                int previousY = dragY;
            } else {
                int previousY = dragY;
            }
        }
        lastTick = uptimeMillis;
        // Deltas are taken before savedX and savedY move to the new point, so they measure motion
        // since the previous event.
        dragCountA = x - savedX;
        dragCountB = y - savedY;
        savedX = x;
        savedY = y;
        dragX = x;
        dragY = y;
        tapState = 4;
        pointerFlags |= tapState;
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        TouchControls.onPointerPressed(x, y);
        super.pointerPressed(x, y);
        // A press raises fxCounter from 0 to 1 or from 1 to 2, and a third press leaves it
        // unchanged. pointerDragged lowers it again.
        if (fxCounter == 1) {
            fxCounter++;
            // soundOffState records whichever slot's point fell inside the hit-test area.
            if (hitTest(touchXs[activeSlot], touchYs[activeSlot], 0, scrollLimit, 320, 300)) {
                if (stateId == 16) {
                    setCamera(touchXs[activeSlot], touchYs[activeSlot]);
                }
                setOffset(touchXs[activeSlot], touchYs[activeSlot]);
                resetTimers();
                touchX = touchXs[getSoundFlag()];
                touchY = touchYs[getSoundFlag()];
                soundOffState = activeSlot;
            } else if (hitTest(touchXs[getSoundFlag()], touchYs[getSoundFlag()], 0, scrollLimit, 320, 300)) {
                if (stateId == 16) {
                    setCamera(touchXs[getSoundFlag()], touchYs[getSoundFlag()]);
                }
                setOffset(touchXs[getSoundFlag()], touchYs[getSoundFlag()]);
                resetTimers();
                touchX = touchXs[activeSlot];
                touchY = touchYs[activeSlot];
                soundOffState = getSoundFlag();
            }
            checkTouchArea();
        } else if (fxCounter == 0) {
            fxCounter++;
            if (hitTest(touchXs[activeSlot], touchYs[activeSlot], 0, scrollLimit, 320, 300)) {
                if (stateId == 16 || stateId == 31) {
                    if (stateId == 16) {
                        setCamera(touchXs[activeSlot], touchYs[activeSlot]);
                    }
                    // In states 16 and 31, the first press copies slot 0 into slot 1, so both
                    // slots start at the same point.
                    touchXs[1] = touchXs[0];
                    touchYs[1] = touchYs[0];
                }
                touchX = touchXs[activeSlot];
                touchY = touchYs[activeSlot];
                checkTouchArea();
                setOffset(touchXs[activeSlot], touchYs[activeSlot]);
                resetTimers();
                soundOffState = activeSlot;
            } else {
                resetOffset();
                touchX = touchXs[activeSlot];
                touchY = touchYs[activeSlot];
                checkTouchArea();
            }
        }
        // Only idle state 0 advances to 1; a press during any other state leaves it unchanged.
        if (screenState == 0) {
            setScreenState(1);
        }
        pressTime = System.currentTimeMillis();
        // Every position is reset to the press point, so the first drag delta starts from here.
        savedX = x;
        savedY = y;
        pressX = x;
        pressY = y;
        currentX = x;
        currentY = y;
        tapState = 3;
        pointerFlags |= tapState;
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        touchX = x;
        touchY = y;
        TouchControls.onPointerReleased(x, y);
        super.pointerDragged(x, y);
        // A release leaves fxCounter unchanged and only updates the touch point and offset.
        if (fxCounter == 2) {
            if (soundOffState == activeSlot) {
                if (hitTest(touchXs[activeSlot], touchYs[activeSlot], 0, scrollLimit, 320, 300)) {
                    setOffset(touchXs[activeSlot], touchYs[activeSlot]);
                    resetTimers();
                }
                touchX = touchXs[getSoundFlag()];
                touchY = touchYs[getSoundFlag()];
            } else if (soundOffState != activeSlot) {
                if (hitTest(touchXs[0], touchYs[0], 0, scrollLimit, 320, 300)) {
                    setOffset(touchXs[0], touchYs[0]);
                    resetTimers();
                }
                touchX = touchXs[1];
                touchY = touchYs[1];
            }
        } else if (fxCounter == 1) {
            if (soundOffState == activeSlot) {
                setOffset(touchXs[activeSlot], touchYs[activeSlot]);
                resetTimers();
                touchX = touchXs[getSoundFlag()];
                touchY = touchYs[getSoundFlag()];
            } else {
                touchX = touchXs[activeSlot];
                touchY = touchYs[activeSlot];
            }
        }
        setScreenState(4);
        // dragX, dragY, pressX and pressY keep their last values on release.
        dragCountA = x - savedX;
        dragCountB = y - savedY;
        savedX = x;
        savedY = y;
        currentX = x;
        currentY = y;
        tapState = 2;
        pointerFlags |= tapState;
    }

}
