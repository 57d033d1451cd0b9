package com.solsatra.android.GAND.GloftTR2M.S800x480;

import wrapper.midp.lcdui.Graphics;

/**
 * Every field and handler here is static, so all screens and tutorial steps share one game state.
 */
public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener {
    private static long savedTime;
    public static int levelIndex;
    static int releaseY;
    private static short[] shortData;
    private static byte[] byteData;
    public static int selectedOption;
    static int activePage;
    static int touchX;
    static int touchY;
    static int touchDownY;
    static int releaseX;
    static boolean menuLocked;
    private static int selectedItem;
    static int touchDownX;
    private static int layoutMode;
    private static boolean screenActive;
    private static boolean dataSaved;
    private static boolean saveRequested;
    static Sprite[] sprites;
    private static int resumeMode;
    private static int messageIndex;
    private static int selectedAction;
    private static String pendingText;
    static int frameCounter;
    public static int posY;
    public static int posZ;
    private static int[] menuTextIds = {49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58};
    private static byte[] buffer;
    private static String[] stringTable;
    private static boolean introShown;
    private static int targetX;
    public static int tutorialType;
    public static int tutorialStep;
    public static int hintPosX;
    public static int hintPosY;
    public static boolean tutorialActive;
    private static int stepTimer;
    private static boolean hintShown;
    public static boolean fullWidthText;
    public static int dialogMode;
    private static String[] messages;
    private static int[] messageFrames;
    private static int[] messageTypes;
    static int[] visibleLines;
    public static int[] textLimits;
    static int bonusIndex;
    private static int underlayScreen;
    private static int promptTextId;
    private static boolean overlayPending;
    static int bonusPoints;
    static boolean tutorialRunning;
    static boolean touchControls;
    public static boolean swipeEnabled;
    public static int swipeStartX;
    public static int swipeStartY;
    public static int swipeStartFrame;
    public static int swipeDirection;
    public static int swipeResult;
    public static Sprite textFont;
    static int currentState;
    static int previousState;
    private static int[] screenPhases;

    /**
     * Screen 25; event 0 sets it up, 1 handles input, 2 draws, 3 tears it down, 4 pauses.
     */
    private static void handleMenuScreen(int event) {
        if (event == 0) {
            setScreenLoaded(25, true, true);
            resetTouchAreas();
            // The phase is 0 while items load and 1 once they are loaded and enabled; teardown
            // sets 2.
            screenPhases[25] = 0;
            loadScreenItems(25);
            setScreenEnabled(25, true);
            screenPhases[25] = 1;
            initMenu();
            // Any non-zero layoutMode hides items 9 to 11 of screen 27 and highlights items 16 to
            // 18 instead.
            if (layoutMode != 0) {
                setItemVisible(27, 9, false);
                setItemHighlighted(27, 16, true);
                setItemVisible(27, 10, false);
                setItemHighlighted(27, 17, true);
                setItemVisible(27, 11, false);
                setItemHighlighted(27, 18, true);
            }
        }
        if (event == 4) {
            pauseSound(0, true);
            screenActive = false;
        }
        if (event == 3) {
            screenPhases[25] = 2;
            setScreenLoaded(25, false, false);
            setScreenEnabled(25, false);
        }
        if (event == 1) {
            updateMenu();
            // Key 19 leads to state 8, the same as actions 14 and 21.
            if (GLLib.getPressedKey() == 19) {
                setState(8);
                playSound(40);
            }
            if (selectedAction != -1) {
                switch (selectedAction) {
                    case 1:
                        playSound(40);
                        setState(18);
                        break;
                    case 2:
                        playSound(40);
                        setState(6);
                        break;
                    case 3:
                        playSound(40);
                        setState(41);
                        break;
                    case 4:
                        playSound(40);
                        setState(35);
                        break;
                    case 13:
                        {
                            playSound(40);
                            // Rewards 13 and 14 are applied and items 12 and 15 are updated before
                            // progress is wiped.
                            applyReward(13);
                            applyReward(14);
                            setItemValue(27, 12, 18, 0);
                            setItemValue(27, 15, 18, 1);
                            // A new array is all zeros in Java, so writing it replaces the stored
                            // record. A failed write is only printed, and the in-memory reset
                            // below runs anyway.
                            byte[] saveData = new byte[296];
                            try {
                                writeRecord("THOR_THE_DARK_WORLD", saveData);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            saveRequested = false;
                            introShown = false;
                            resetProgress();
                            resetStats();
                            resetUnlocks();
                            setSetting(0, true);
                            setSetting(2, true);
                            dataSaved = true;
                            setState(6);
                            break;
                        }
                    case 14:
                        playSound(40);
                        setState(8);
                        break;
                    case 21:
                        playSound(40);
                        setState(8);
                        break;
                    default:
                        break;
                }
                // Clearing selectedAction makes each selection act only once.
                selectedAction = -1;
            }
        }
        if (event == 2) {
            drawMenu();
            drawScreen(25, false);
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
                if (World.activePointer == -1 && !isInRect(touchDownX, touchDownY, 0, 290, 190, 190)) {
                    break;
                }
                // Unlike the other steps, this exit from state 17 does not check resumeMode.
                if (currentState == 17) {
                    setState(43);
                    tutorialRunning = false;
                    touchControls = false;
                    break;
                }
                if (World.player.hasFlag(64)) {
                    World.player.clearFlag(64);
                }
                setState(16);
                break;
            case 1:
                {
                    // The player is held on its last frame. Actors are held too, but only in state
                    // 31 and only if their animation has frames, so setFrame never receives -1.
                    World.player.anim.setFrame(World.player.anim.getFrameCount() - 1);
                    for (int index = 0; index < World.actors.length; index++) {
                        if (World.actors[index] != null && World.actors[index].isActive() && currentState == 31 && World.actors[index].anim.getFrameCount() - 1 >= 0) {
                            World.actors[index].anim.setFrame(World.actors[index].anim.getFrameCount() - 1);
                        }
                    }
                    if (isKeyPressed(6)) {
                        // State 17 is entered when checkHint succeeds. Input during it goes to
                        // state 43 instead, restores the game when resumeMode is 2, and ends the
                        // tutorial with touch controls off. The same exit recurs in the other
                        // steps.
                        if (currentState == 17) {
                            setState(43);
                            if (resumeMode == 2) {
                                restoreGame();
                            }
                            tutorialRunning = false;
                            touchControls = false;
                            break;
                        }
                        tutorialStep++;
                        setState(16);
                        if (World.player.hasFlag(64)) {
                            World.player.clearFlag(64);
                        }
                    }
                    break;
                }
            case 2:
                {
                    // In touch mode the holds are cleared and channel 8 is stopped every tick. The
                    // step completes only when key 6 is released while anim 70 plays.
                    if (touchControls) {
                        World.chargeHeld = false;
                        World.fireHeld = false;
                        stopChannel(8);
                        if (isKeyReleased(6) && World.player.getAnim() == 70) {
                            setState(16);
                            if (World.player.hasFlag(64)) {
                                World.player.clearFlag(64);
                            }
                            break;
                        }
                    } else {
                        if (isKeyPressed(6)) {
                            World.chargeHeld = true;
                            World.actionStartTime = System.currentTimeMillis();
                        }
                        if (!isKeyHeld(6)) {
                            World.chargeHeld = false;
                        }
                    }
                    World.updateControls();
                    // Holds are ignored while frameCounter is 3 or less, so a key still down from
                    // the previous step cannot start the charge at once.
                    if (frameCounter <= 3) {
                        World.chargeHeld = false;
                    }
                    if (World.chargeHeld) {
                        if (currentState == 17) {
                            setState(43);
                            if (resumeMode == 2) {
                                restoreGame();
                            }
                            tutorialRunning = false;
                            touchControls = false;
                            break;
                        }
                        World.player.setControl(15);
                        if (World.player.getAnim() == 68) {
                            if (World.player.anim.getFrame() >= World.player.anim.getFrameCount() - 1) {
                                World.player.setAnim(69);
                                stepTimer = 0;
                                World.player.anim.setFrame(0);
                            }
                            break;
                        }
                        if (World.player.getAnim() == 69) {
                            // The charge sound starts on the eighth tick of anim 69; from ten
                            // ticks the loop anim 70 takes over.
                            if (++stepTimer == 8) {
                                playSoundOnChannel(14, 8);
                            }
                            if (stepTimer >= 10) {
                                if (frameCounter % 7 == 1) {
                                    stopChannel(8);
                                    playSoundOnChannel(14, 8);
                                }
                                World.player.setAnim(70);
                                // Rounds frameCounter down to a multiple of the frame count of
                                // animation 3 of sprites[12]. With frameCounter 23 and 10 frames
                                // it becomes 20, which lines up the frame-based sound timing
                                // below.
                                frameCounter -= frameCounter % sprites[12].getAnimFrameCount(3);
                            }
                            break;
                        }
                        if (World.player.getAnim() == 70) {
                            // While anim 70 loops, the charge sound restarts at frameCounter 21
                            // and on every tenth frame.
                            if (frameCounter == 21 || frameCounter % 10 == 0) {
                                playSoundOnChannel(14, 8);
                            }
                            if (World.player.anim.getFrame() >= World.player.anim.getFrameCount()) {
                                World.player.anim.setFrame(0);
                            }
                        }
                        break;
                    }
                    World.player.setControl(0);
                    break;
                }
            case 3:
                handleSwipe();
                if (isKeyPressed(4)) {
                    if (currentState == 17) {
                        setState(43);
                        if (resumeMode == 2) {
                            restoreGame();
                        }
                        tutorialRunning = false;
                        touchControls = false;
                        break;
                    }
                    if (World.player.hasFlag(64)) {
                        World.player.clearFlag(64);
                    }
                    clearInput();
                    // tutorialStep advances even when frameCounter is 0, but the state changes
                    // only after at least one frame.
                    if (frameCounter > 0) {
                        setState(16);
                    }
                    tutorialStep++;
                }
                break;
            case 4:
                if (touchControls) {
                    clearInput();
                }
                if (!isKeyHeld(4)) {
                    clearInput();
                }
                // A swipe counts once a frame has passed since it began, horizontal travel is at
                // least 15 and World.distance of the two travel components is at most 25. Only a
                // rightward swipe sets direction 2 and restarts stepTimer; a leftward one still
                // plays the sound.
                if (swipeEnabled && swipeDirection == 0 && frameCounter - swipeStartFrame > 0 && Math.abs(swipeStartX - touchX) >= 15
                        && World.distance(Math.abs(swipeStartX - touchX), Math.abs(swipeStartY - touchY)) <= 25) {
                    playSound(40);
                    if (touchX - swipeStartX > 0) {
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
                    setState(16);
                    if (World.player.hasFlag(64)) {
                        World.player.clearFlag(64);
                    }
                }
                break;
            case 5:
                if (isKeyPressed(13)) {
                    if (currentState == 17) {
                        setState(43);
                        if (resumeMode == 2) {
                            restoreGame();
                        }
                        tutorialRunning = false;
                        touchControls = false;
                        break;
                    }
                    setState(16);
                    if (World.player.hasFlag(64)) {
                        World.player.clearFlag(64);
                    }
                }
                break;
            case 6:
                {
                    // On returning from state 17 during step 1, the step completes at once and
                    // moves to step 2.
                    if (previousState == 17 && tutorialStep == 1) {
                        if (World.player.hasFlag(64)) {
                            World.player.clearFlag(64);
                        }
                        setState(16);
                        tutorialStep++;
                        break;
                    }
                    // During step 1 every non-null actor is held on its last frame.
                    for (int index = 0; index < World.actors.length; index++) {
                        if (World.actors[index] != null && tutorialStep == 1) {
                            World.actors[index].anim.setFrame(World.actors[index].anim.getFrameCount() - 1);
                        }
                    }
                    World.updateControls();
                    if (touchControls) {
                        World.fireHeld = false;
                        switch (tutorialStep) {
                            case 0:
                                if (isKeyReleased(7)) {
                                    // A release completes step 0 only after stepTimer has passed
                                    // 12. The return leaves updateTutorial directly.
                                    if (stepTimer > 12) {
                                        if (World.player.hasFlag(64)) {
                                            World.player.clearFlag(64);
                                        }
                                        playSoundOnChannel(19, 8);
                                        setState(16);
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
                            World.fireHeld = true;
                            World.actionStartTime = System.currentTimeMillis();
                        }
                        if (!isKeyHeld(7)) {
                            World.fireHeld = false;
                        }
                    }
                    if (frameCounter <= 3) {
                        World.fireHeld = false;
                    }
                    if (World.fireHeld && tutorialStep == 0) {
                        if (currentState == 17) {
                            setState(43);
                            if (resumeMode == 2) {
                                restoreGame();
                            }
                            tutorialRunning = false;
                            touchControls = false;
                            break;
                        }
                        // While firing, the sound on channel 8 restarts every 20 ticks (stepTimer
                        // 1, 21, 41 and so on).
                        if (stepTimer % 20 == 1) {
                            stopChannel(8);
                            playSoundOnChannel(16, 8);
                        }
                        World.player.setControl(16);
                        stepTimer++;
                        break;
                    }
                    World.player.setControl(0);
                    // Letting go stops the sound and resets stepTimer, so the hold count starts
                    // over.
                    if (stepTimer != 0) {
                        stopChannel(8);
                        stepTimer = 0;
                    }
                    break;
                }
            case 7:
                World.player.parts[World.partIndex].update();
                // A touch-down at (0, 0) is taken as no touch; any pending release is then
                // processed.
                if (touchDownX == 0 && touchDownY == 0) {
                    if (releaseX != 0 || releaseY != 0) {
                        processRelease();
                    }
                } else {
                    World.updateTouchControls();
                }
                // Step 1 ends when the walk back reaches targetX in screen coordinates.
                if (tutorialStep == 1 && World.player.posX - World.cameraX <= targetX) {
                    World.player.setAnim(40);
                    setState(16);
                    if (World.player.hasFlag(64)) {
                        World.player.clearFlag(64);
                    }
                    break;
                }
                if (touchControls) {
                    World.moveHeld = false;
                    if (isKeyReleased(8)) {
                        World.player.setAnim(40);
                        setState(16);
                        if (World.player.hasFlag(64)) {
                            World.player.clearFlag(64);
                        }
                        break;
                    }
                } else {
                    if (isKeyPressed(8)) {
                        World.player.setAnim(40);
                        setState(16);
                        if (World.player.hasFlag(64)) {
                            World.player.clearFlag(64);
                        }
                        break;
                    }
                    if (!isKeyHeld(8)) {
                        World.moveHeld = false;
                    }
                }
                // Turn back once the player has walked near the right edge of the screen
                if (tutorialStep == 0 && World.player.posX - World.cameraX >= GLLib.screenWidth * 100 / World.zoom - 150) {
                    // With screenWidth 800 and zoom 100, the turn point is screen x 650; step 1
                    // then walks left.
                    tutorialStep = 1;
                    World.player.setFlip(true);
                    World.player.setAnim(40);
                    if (checkHint(0, levelIndex + 2, hintPosX, hintPosY)) {
                        setState(17);
                        hintShown = true;
                    }
                }
                if (World.moveHeld) {
                    if (currentState == 17) {
                        setState(43);
                        if (resumeMode == 2) {
                            restoreGame();
                        }
                        tutorialRunning = false;
                        touchControls = false;
                        break;
                    }
                    World.player.setControl(302);
                    if (World.player.getAnim() == 40) {
                        // Anim 40 must be held for 10 ticks before walking starts. Anim 41 moves
                        // 10 per tick and anim 42 moves 20, rightward in step 0 and leftward in
                        // step 1.
                        if (++stepTimer >= 10) {
                            World.player.setAnim(41);
                            World.player.anim.setFrame(0);
                        }
                        break;
                    }
                    if (World.player.getAnim() == 41) {
                        switch (tutorialStep) {
                            case 0:
                                World.player.posX += 10;
                                break;
                            case 1:
                                World.player.posX -= 10;
                                break;
                            default:
                                break;
                        }
                        stepTimer = 0;
                        if (World.player.anim.getFrame() >= World.player.anim.getFrameCount() - 1) {
                            World.player.setAnim(42);
                        }
                        break;
                    }
                    if (World.player.getAnim() == 42) {
                        switch (tutorialStep) {
                            case 0:
                                World.player.posX += 20;
                                break;
                            case 1:
                                World.player.posX -= 20;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                // Releasing returns to anim 40 and restarts the 10-tick delay.
                World.player.setAnim(40);
                stepTimer = 0;
                break;
            case 8:
                {
                    World.player.anim.setFrame(World.player.anim.getFrameCount() - 1);
                    for (int index = 0; index < World.actors.length; index++) {
                        if (World.actors[index] != null && World.actors[index].isActive() && currentState == 31 && World.actors[index].anim.getFrameCount() - 1 >= 0) {
                            World.actors[index].anim.setFrame(World.actors[index].anim.getFrameCount() - 1);
                        }
                    }
                    // This step behaves like step 1, but the press also needs frameCounter above
                    // 0.
                    if (isKeyPressed(6) && frameCounter > 0) {
                        if (currentState == 17) {
                            setState(43);
                            if (resumeMode == 2) {
                                restoreGame();
                            }
                            tutorialRunning = false;
                            touchControls = false;
                            break;
                        }
                        tutorialStep++;
                        setState(16);
                        if (World.player.hasFlag(64)) {
                            World.player.clearFlag(64);
                        }
                    }
                    break;
                }
            case 9:
                {
                    int touching;
                    // Touching the player fills the gauge; it drains otherwise
                    if (touchControls && isInRect(touchX, touchY, World.player.posX - World.cameraX - 50, World.player.posY - World.cameraY - 130, 100, 130)) {
                        // Sound 61 plays once, on the touching tick that carries the gauge across
                        // 100.
                        if (stepTimer < 100 && stepTimer + 10 >= 100) {
                            playSound(61);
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
                        World.player.anim.setAnim(88, 1);
                    }
                    // Once the gauge is full, anim 88 plays and the step ends on its last frame.
                    if (World.player.getAnim() == 88) {
                        if (World.player.anim.getFrame() >= World.player.anim.getFrameCount() - 1) {
                            setState(16);
                            if (World.player.hasFlag(64)) {
                                World.player.clearFlag(64);
                            }
                        }
                        break;
                    }
                    // Anim 86 waits for a touch, then plays 87 with sound 78 and returns to 86
                    // when 87 is done.
                    if (World.player.getAnim() == 86) {
                        World.player.setAnim(86);
                        if (touching != 0) {
                            playSound(78);
                            World.player.anim.setAnim(87, 1);
                        }
                        break;
                    }
                    if (World.player.getAnim() == 87 && World.player.isAnimDone()) {
                        World.player.setAnim(86);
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
    private static void handlePromptScreen(int event) {
        if (event == 0) {
            setScreenLoaded(26, true, true);
            resetTouchAreas();
            // Sprite 0 is loaded once from pack "/7". The pack is closed right after, so each such
            // load reopens it.
            if (sprites[0] == null) {
                openPack("/7");
                sprites[0] = loadSprite(0, 3);
                GLLib.closePack(true);
            }
            screenPhases[26] = 0;
            loadScreenItems(26);
            setScreenEnabled(26, true);
            // A promptTextId of -1 leaves the label null.
            setItemLabel(28, 4, promptTextId == -1 ? null : getString(promptTextId));
            screenPhases[26] = 1;
        }
        if (event == 1) {
            if (GLLib.getPressedKey() == 19) {
                // Key 19 and action 2 both return to the state that opened this screen.
                setState(previousState);
                playSound(40);
            }
            if (selectedAction != -1) {
                switch (selectedAction) {
                    case 2:
                        playSound(40);
                        setState(previousState);
                        break;
                    default:
                        break;
                }
                selectedAction = -1;
            }
        }
        if (event == 2) {
            // Draw order sets the layering: the overlay first, then whatever lies behind, then
            // this screen on top.
            if (overlayPending) {
                drawOverlay();
            }
            // An underlayScreen of -1 means the plain background sprite, shifted 27 px left at
            // width 800. Any other negative value draws nothing behind.
            if (underlayScreen == -1) {
                if (sprites[1] == null) {
                    openPack("/7");
                    sprites[1] = loadSprite(1, 1);
                    GLLib.closePack(true);
                }
                sprites[1].paintFrame(graphics, 0, GLLib.screenWidth == 800 ? -27.0F : 0.0F, 0.0F, 0);
                // Sprite 51 is drawn only when coming from state 4 with an item selected other
                // than 16.
                if (previousState == 4 && selectedItem != -1 && selectedItem != 16) {
                    sprites[51].paintFrame(graphics, 0, overlayX, 0.0F, 0);
                }
            } else if (underlayScreen >= 0) {
                drawScreen(underlayScreen, true);
            }
            drawScreen(26, false);
        }
        if (event == 3) {
            screenPhases[26] = 2;
            setScreenLoaded(26, false, false);
            setScreenEnabled(26, false);
        }
        if (event == 4) {
            screenActive = false;
        }
        if (event == 5) {
            screenActive = true;
        }
    }

    /**
     * Draws the current message box with its wrapped text and indicator.
     */
    private static void drawMessage() {
        Graphics g = GLLib.graphics;
        Sprite font = textFont;
        String text = messages[messageIndex];
        // A null message draws nothing, not even the box.
        if (text != null) {
            int type = messageTypes[messageIndex];
            // Types 0, 1 and 4 put the box at the top; 2, 3, 5 and higher put it at the bottom.
            if (type > 1 && type != 4) {
                sprites[18].paintFrame(graphics, 0, 130.0F, 370.0F, 0);
            } else {
                sprites[18].paintFrame(graphics, 0, 160.0F, 5.0F, 0);
            }
            // The wrap width is 400 below type 4 and 460 from type 4 up; fullWidthText forces 500.
            int wrapWidth = type >= 4 ? 460 : 400;
            short[] lineInfo = font.wrapText(text, fullWidthText ? 500 : wrapWidth);
            // lineInfo[0] holds the number of wrapped lines.
            short lineCount = lineInfo[0];
            short lineEnd;
            // Line info holds four values per line in this mode, two otherwise
            if (GameSettings.wideLineInfo) {
                if (lineCount > visibleLines[0] + 3) {
                    // Shift binds looser than the additions, so this reads ((visibleLines[0] + 2)
                    // << 2) + 1, the end of the third visible line with four shorts per line after
                    // the count. With visibleLines[0] = 0 it reads index 9.
                    lineEnd = lineInfo[(visibleLines[0] + 3 - 1 << 2) + 1];
                    int[] lines = visibleLines;
                } else {
                    // Three or fewer lines remain, so the end of the last line is used; (lineCount
                    // - 1) << 2 is evaluated before the + 1.
                    lineEnd = lineInfo[(lineCount - 1 << 2) + 1];
                }
            } else if (lineCount > visibleLines[0] + 3) {
                // Same lookup with two shorts per line: ((visibleLines[0] + 2) << 1) + 1, so index
                // 5 when visibleLines[0] is 0.
                lineEnd = lineInfo[(visibleLines[0] + 3 - 1 << 1) + 1];
                int[] lines = visibleLines;
            } else {
                lineEnd = lineInfo[(lineCount - 1 << 1) + 1];
            }
            // textLimits[0] is updated only in states 16 and 17; other states keep the last value.
            if (currentState == 17 || currentState == 16) {
                textLimits[0] = lineEnd;
            }
            int frame = messageFrames[messageIndex];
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
                    textX = layoutMode == 17 ? 640 : 420;
                    indicatorY = 80;
                    indicatorX = 690;
                    iconY = 0;
                    iconX = 0;
                    textY = 57;
                    break;
                case 5:
                    textX = layoutMode == 17 ? 610 : 390;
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
                if (layoutMode == 17) {
                    textX = 670;
                } else {
                    textX = 420;
                }
            }
            int mode = layoutMode;
            if (type >= 4 && type != 6) {
                // For types 4 and 5, once scrolled the text is raised by one and a half times the
                // line height plus the measured lines. It is raised 10 more when there are over
                // five lines.
                if (visibleLines[0] != 0) {
                    if (lineCount > 5) {
                        textY -= (font.getLineHeight() + Sprite.measureLines(lineInfo, visibleLines[0])) * 3 / 2 + 10;
                    } else {
                        textY -= (font.getLineHeight() + Sprite.measureLines(lineInfo, visibleLines[0])) * 3 / 2;
                    }
                }
                if (layoutMode == 17) {
                    font.drawWrappedText(g, text, lineInfo, textX, textY, visibleLines[0], 10, textLimits[0]);
                } else {
                    font.drawWrappedText(g, text, lineInfo, textX, textY, visibleLines[0], 3, textLimits[0]);
                }
            } else if (layoutMode == 17) {
                font.drawWrappedText(g, text, lineInfo, textX, textY, visibleLines[0], 24, textLimits[0]);
            } else {
                font.drawWrappedText(g, text, lineInfo, textX, textY, visibleLines[0], 20, textLimits[0]);
            }
            // The icon frame is drawn only for types below 4, since 4 and 5 have no icon position.
            if (type < 4) {
                sprites[18].paintFrame(graphics, frame, (float) iconX, (float) iconY, 0);
            }
            if (!fullWidthText) {
                // The indicator frame follows frameCounter modulo its frame count, and the
                // indicator is hidden in full-width mode.
                sprites[18].paintAnimFrame(GLLib.graphics, 0, frameCounter % sprites[18].getAnimFrameCount(0), indicatorX, indicatorY, 0);
            }
        }
    }

    /**
     * Screen 27; event 0 sets it up, 1 handles input, 2 draws, 3 tears it down, 4 pauses, 5 resumes.
     */
    private static void handleConfirmScreen(int event) {
        if (event == 0) {
            setScreenLoaded(27, true, true);
            resetTouchAreas();
            if (sprites[0] == null) {
                openPack("/7");
                sprites[0] = loadSprite(0, 3);
                GLLib.closePack(true);
            }
            screenPhases[27] = 0;
            loadScreenItems(27);
            setScreenEnabled(27, true);
            setItemLabel(29, 4, promptTextId == -1 ? null : getString(promptTextId));
            screenPhases[27] = 1;
        }
        if (event == 1) {
            if (GLLib.getPressedKey() == 19) {
                setState(previousState);
                playSound(40);
            }
            if (selectedAction != -1) {
                switch (selectedAction) {
                    case 2:
                        playSound(40);
                        // The effect of confirming depends on the state that opened the screen.
                        // From state 9 only a sound plays. From state 14, prompt 343 resets and
                        // prompt 344 restores. No state change happens here.
                        switch (previousState) {
                            case 9:
                                playSound(40);
                                break;
                            case 14:
                                playSound(41);
                                switch (promptTextId) {
                                    case 343:
                                        onConfirmReset();
                                        break;
                                    case 344:
                                        onConfirmRestore();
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
                        playSound(40);
                        // Action 5 and key 19 both return to previousState.
                        setState(previousState);
                        break;
                    default:
                        break;
                }
                selectedAction = -1;
            }
        }
        if (event == 2) {
            if (overlayPending) {
                drawOverlay();
            }
            // underlayScreen is drawn as given, with no -1 case as on screen 26.
            drawScreen(underlayScreen, true);
            drawScreen(27, false);
        }
        if (event == 3) {
            screenPhases[27] = 2;
            setScreenLoaded(27, false, false);
            setScreenEnabled(27, false);
        }
        if (event == 4) {
            screenActive = false;
        }
        if (event == 5) {
            screenActive = true;
        }
    }
}
