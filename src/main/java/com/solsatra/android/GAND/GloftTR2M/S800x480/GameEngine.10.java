package com.solsatra.android.GAND.GloftTR2M.S800x480;

import midp.wrapper.ui.Bitmap;

public final class GameEngine extends GLLib implements InputListener, RenderListener, TickListener {
  private static long startTime;
  public static boolean inputLocked;
  private static long lastTick;
  public static byte[] saveData;
  public static int stage;
  public static int mapWidth;
  public static int mapHeight;
  private static byte[] cellFlags;
  private static byte[] graphicsData;
  private static short[] shortTable;
  private static byte[] byteBuffer;
  public static int selectedIndex;
  static int pendingAction;
  static int pageIndex;
  private static int[] activeItems;
  private static byte[] fontBytes;
  private static int[][] frameOffsets;
  private static short[] frameCounters;
  private static short[] currentTextChars;
  private static int currentScreen;
  private static int stateIndex;
  private static int stepTotal;
  private static boolean actionPending;
  private static boolean actionReady;
  private static boolean requestBusy;
  private static int waitTicks;
  private static int requestTotal;
  private static byte[][][] frameData;
  private static int gapRight;
  private static int listX;
  private static int listWidth;
  private static int[] cachedValues;
  private static int[] cachedLimits;
  private static int menuLeft;
  private static int overlayX;
  private static int boxX;
  private static int gameMode;
  private static Bitmap[] fonts;
  static SpriteSheet[] sprites;
  private static String currentText;
  private static boolean soundQuestion;
  public static int currentParam;
  public static String appTag;
  private static SoundManager[] soundManagers;
  private static String statusText;
  public static int tickCount;
  // Loading step lists; each entry selects one case of the loading switch in runPhase2
  private static int[] bootSteps = {35, 38, 37, 30, 1, 31, 32, 0, 59, 36, 40, 8, 56, 0, 6, 57, 0, 39, 141, 34, 54};
  private static int[] levelSteps = {49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48, 58};
  private static int[] unloadSteps = {22, 21, 20, 6, 57, 0};
  /**
   * The four unload steps 24, 22, 21, 20 followed by exactly the levelSteps sequence, so the two
   * lists must change together.
   */
  private static int[] reloadSteps = {24, 22, 21, 20, 49, 55, 43, 44, 0, 2, 46, 50, 0, 45, 6, 51, 140, 0, 52, 53, 0, 47, 48,
      58};
  private static int[] customSteps;
  private static byte[] configBytes;
  private static byte[] spriteData;
  private static String[] labels;
  private static int cachedSpriteKey;
  static int baseFrame;
  private static int[] bonusTable;
  private static int[] delayTable;
  private static char[] textChars;
  private static int[] durationTable;
  private static int[][] linkTable;
  private static int[] effectTable;
  private static int[] groupTable;
  private static int currentChannel;
  private static int[] costTable;
  private static int[] defaultTable;
  private static int[] jumpTable;
  private static int[] slotMap;
  private static int[] slotTemplate;
  private static boolean restartFlag;
  private static int[] menuEntries;
  private static int menuCursorY;
  private static int[] menuOffsets;
  public static int hudX;
  public static int hudY;
  private static int[] statTable;
  private static int[] penaltyValues;
  public static boolean busy;
  static int[] levelValues;
  public static int[] ammoValues;
  private static int[] enemyIdTable;
  private static int[] enemyXTable;
  private static int[] enemyYTable;
  private static int[] enemyStateTable;
  private static int[] enemyHpTable;
  private static int[] enemyLimitTable;
  private static int pendingCount;
  static boolean loadingFlag;
  static boolean bonusPending;
  public static int[] priceTable;
  public static int disabledMask;
  private static int[][] exitTable;
  private static SpriteSheet fontSmall;
  public static SpriteSheet fontLarge;
  static int menuState;
  static int lastLevel;
  private static boolean particlesActive;
  private static boolean particleSpawning;
  private static int particleCount;
  private static boolean particlesReady;

  // Loading screen: 0 = enter, 1 = run one loading step, 2 = draw, 3 = leave
  private static void runPhase2(int phase) {
    if (phase == 0) {
      bonusPending = false;
      restartFlag = false;
      // Levels 2 and 9 show no loading text; phase 2 skips the text for them too.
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
        // Wrapped to 780, the width of the text box drawn in phase 2.
        currentTextChars = fontLarge.wrapLines(currentText, 780);
      }

      stopChannel(currentChannel);
      // Levels 28 and 29 keep the current step list and progress, so loading resumes where it
      // stopped instead of restarting.
      if (lastLevel != 28 && lastLevel != 29) {
        actionReady = false;
        actionPending = true;
        stateIndex = 0;
        // Fixed on entry; both the step advance and the bar width divide by it.
        stepTotal = activeItems.length;
        requestBusy = false;
      }

      setLoadPhase(1);
      resetAlpha();
    }

    if (phase == 3) {
      bonusPending = false;
      setLoadPhase(-1);
      // The step list survives only for 28 and 29, matching the resume rule on entry.
      if (currentParam != 28 && currentParam != 29) {
        activeItems = null;
      }

      releaseSprites(true);
    }

    if (phase == 1) {
      updateInput();
      // Level 2 drops the pending key. Level 43 returns before any step runs, so this tick neither
      // loads nor advances. Every other level queues command 283.
      if (GLLib.getLastKey() == 19) {
        switch (lastLevel) {
          case 2:
            GLLib.pendingKey = -1;
            break;
          case 43:
            return;
          default:
            queueCommand(-1, 283, false);
            break;
        }
      }

      // Any exception from a step is swallowed and the step still counts as done below, so a
      // failing load does not stall the loading screen.
      try {
        // A null or empty list runs no step. Once stateIndex reaches the end, further ticks only
        // reach the advance logic, where actionReady is already true.
        if (activeItems != null && activeItems.length > 0 && stateIndex < activeItems.length) {
          switch (activeItems[stateIndex]) {
            case 0:
              GLLib.closeArchive(true);
              break;
            case 1:
              loadAsset("/2");
              break;
            case 2:
              loadAsset(labels[stage]);
              break;
            case 6:
              loadAsset("/7");
              break;
            case 8:
              loadAsset("/20");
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
              fontBytes = null;
              break;
            case 22:
              GameWorld.releaseSprites();
              frameData = null;
              shortTable = null;
              frameCounters = null;
              frameOffsets = null;
              particlesActive = false;
              particleSpawning = false;
              particleCount = 0;
              particlesReady = false;
              if (soundManagers != null) {
                for (int slot = 0; slot < soundManagers.length; slot++) {
                  soundManagers[slot] = null;
                }

                soundManagers = null;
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
              if (gameMode == -1) {
                int deviceLanguage = GLLib.getDeviceLanguage();
                (new StringBuffer("curDeviceLang :")).append(deviceLanguage).append(",saved device;").append(deviceLanguage).append(",game lan:").append(gameMode).toString();
                gameMode = deviceLanguage;
              }

              // Modes 6 and 5 share the "/BR" texts.
              if (gameMode == 6) {
                gameMode = 5;
              }

              // Any code not handled by the path switch becomes -1. It still loads "/EN" here, and
              // step 36, which runs later in bootSteps, turns -1 into screen 9 and mode 0.
              if (gameMode != 2 && gameMode != 0 && gameMode != 1 && gameMode != 4 && gameMode != 3 && gameMode != 5 && gameMode != 10 && gameMode != 11 && gameMode != 16 && gameMode != 15 && gameMode != 17) {
                gameMode = -1;
              }

              (new StringBuffer(" s_gameLanguage ====================== ")).append(gameMode).toString();
              String languagePath;
              switch (gameMode) {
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
              buildMenus();
              break;
            case 33: {
              loadAsset("/5");
              byte[] fontData = readBytes(0);
              fonts[0] = Bitmap.fromBytes(fontData, 0, fontData.length);
              GLLib.closeArchive(true);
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
              if (gameMode == -1) {
                currentScreen = 9;
                gameMode = 0;
                break;
              }
              currentScreen = 5;
              if (!soundQuestion) {
                if (pendingCount >= 0) {
                  currentScreen = 5;
                } else {
                  currentScreen = 5;
                }
              }
              break;
            case 37:
              GLLib.loadAsset("/1");
              GLLib.colorTable = (int[]) GLLib.readArray(1);
              GLLib.readArray(0);
              GLLib.closeArchive(true);
              GameWorld.loadDefaults();
              GameWorld.initState();
              break;
            case 38:
              loadProgress();
              break;
            case 39:
              loadPack("/0");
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
              loadAsset("/8");
              break;
            case 44:
              AssetLoader.bulkLoading = true;
              // configBytes and spriteData hold five entries per stage. Entry 0 is the base frame
              // used by step 51, and entries 1 to 4 fill sprite slots 78 to 81. A value of -1
              // means the slot is empty, and the matching spriteData value minus 1 is passed to
              // setColor.
              if (configBytes[stage * 5 + 1] != -1) {
                sprites[78] = loadCell(configBytes[stage * 5 + 1], spriteData[stage * 5 + 1]);
                sprites[78].setColor(spriteData[stage * 5 + 1] - 1);
              }

              if (configBytes[stage * 5 + 2] != -1) {
                sprites[79] = loadCell(configBytes[stage * 5 + 2], spriteData[stage * 5 + 2]);
                sprites[79].setColor(spriteData[stage * 5 + 2] - 1);
              }

              if (configBytes[stage * 5 + 3] != -1) {
                sprites[80] = loadCell(configBytes[stage * 5 + 3], spriteData[stage * 5 + 3]);
                sprites[80].setColor(spriteData[stage * 5 + 3] - 1);
                sprites[80].prepareTextures();
              }

              if (configBytes[stage * 5 + 4] != -1) {
                sprites[81] = loadCell(configBytes[stage * 5 + 4], spriteData[stage * 5 + 4]);
                sprites[81].setColor(spriteData[stage * 5 + 4] - 1);
                sprites[81].prepareTextures();
              }

              AssetLoader.bulkLoading = false;
              break;
            case 45:
              runPhase2Text();
              break;
            case 46: {
              SoundManager.setViewport(GLLib.screenWidth, GLLib.screenHeight);
              // Uses the same configBytes entries as step 44, so a layer is attached only where
              // its sprite was loaded. Slots 78 to 81 go to layers 0, 1, 3 and 4.
              if (configBytes[stage * 5 + 1] != -1) {
                SoundManager.attachLayer(0, GLLib.readBytes(4), GLLib.readBytes(2), GLLib.readBytes(3), sprites[78]);
              }

              if (configBytes[stage * 5 + 2] != -1) {
                SoundManager.attachLayer(1, GLLib.readBytes(7), GLLib.readBytes(5), GLLib.readBytes(6), sprites[79]);
              }

              if (configBytes[stage * 5 + 3] != -1) {
                SoundManager.attachLayer(3, GLLib.readBytes(10), GLLib.readBytes(8), GLLib.readBytes(9), sprites[80]);
              }

              if (configBytes[stage * 5 + 4] != -1) {
                SoundManager.attachLayer(4, GLLib.readBytes(13), GLLib.readBytes(11), GLLib.readBytes(12), sprites[81]);
                SoundManager.getLayerWidth(4);
                SoundManager.getLayerHeight(4);
              }

              // Two shorts at offsets 0 and 2 give the map size in cells, at 40 units per cell.
              // For example, 25 cells become 1000.
              byte[] mapSize = readBytes(15);
              pendingAction = GLLib.readShort(mapSize, 0);
              pageIndex = GLLib.readShort(mapSize, 2);
              mapWidth = pendingAction * 40;
              mapHeight = pageIndex * 40;
              fontBytes = GLLib.readBytes(14);
              break;
            }
            case 47:
              buildMenu();
              // byteBuffer was filled by step 50, which comes earlier in levelSteps.
              saveData = null;
              loadData(byteBuffer);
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
              switch (gameMode) {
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
              resetScrollOffsets(true);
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
                  sprites[baseFrame].setColor(palette);
                  cachedSpriteKey = baseFrame + (palette << 8);
                  int[] bounds = new int[4];
                  sprites[baseFrame].computeBoundsAt(bounds, 0, 0, 0);
                  selectedIndex = bounds[2];
                }
              }
              break;
            }
            case 54:
              loadAsset("/6");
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
              GLLib.closeArchive(true);
              break;
            case 55:
              // Buffers are allocated only once across loads.
              if (!GLLib.buffersReady) {
                GLLib.allocBuffers();
                SpriteSheet.getPixelScratch(SpriteSheet.colorBuffer);
              }
              break;
            case 56:
              initSlots();

              for (int entry = 0; entry < 42; entry++) {
                parseEntries(entry);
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
              SpriteSheet.setCharBufferMode(gameMode == 17);
              // Sprite 69 is loaded on demand, and its first two frames give the special character
              // sizes.
              if (sprites[69] == null) {
                loadAsset("/7");
                sprites[69] = loadCell(69, 1);
                GLLib.closeArchive(true);
              }

              int[] charMetrics = {sprites[69].getPackedW(0), sprites[69].getPackedH(0), sprites[69].getPackedW(1), sprites[69].getPackedH(1), fontLarge.getSpaceWidth(), fontLarge.getLineHeight()};
              fontLarge.setSpecialChars(textChars, charMetrics);
              SpriteSheet.resetSeparator();
              break;
            }
            case 60:
              updateAllSlots();
              break;
            case 140:
              if (!requestBusy) {
                requestBusy = true;
                requestTotal = countSpriteRequests();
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

    if (phase == 2) {
      drawBar(0, 0, screenWidth, screenHeight);
      setDrawColor(0);
      clearRect(0.0F, 0.0F, screenWidth, screenHeight);
      drawOverlay();
      setDrawColor(16777215);
      sprites[1].drawFrame(graphics, 1, (float) barX, (float) barY, 0);
      if (lastLevel != 2 && lastLevel != 9) {
        // Sprite 0 may have been released, so it is reloaded here before drawing.
        if (sprites[0] == null) {
          loadAsset("/7");
          sprites[0] = loadCell(0, 1);
          GLLib.closeArchive(true);
        }

        if (stage == 0 && lastLevel != 15 && lastLevel != 22) {
          GLLib.setFillColor(Integer.MIN_VALUE);
          // A 780 by 260 box centered horizontally, with its top 100 above the vertical center.
          GLLib.fillRectF((screenWidth >> 1) - 390, (screenHeight >> 1) + 30 - 130, 780.0F, 260.0F);
          currentTextChars = fontSmall.wrapLines(currentText, 780);
          fontSmall.setTextStyle(8);
          fontSmall.drawTextWrap(graphics, currentText, currentTextChars, screenWidth >> 1, (screenHeight >> 1) + (gameMode == 8 ? 7 : 17), 20, 3);
        } else {
          fontLarge.drawTextWrap(graphics, currentText, currentTextChars, screenWidth >> 1, screenHeight >> 1, 2, 33);
        }

        // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks, and only after all
        // steps are done.
        if (actionReady && (System.currentTimeMillis() & 0x200L) != 0L) {
          fontSmall.drawTextAt(graphics, localizeString(38), screenWidth >> 1, 460, 33);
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

      setDrawColor(9437184);
      barWidth -= 2;
      drawBar(barX, barY, barWidth, 12);
      // Frame 2 is drawn after the fill so it sits on top of the bar.
      sprites[1].drawFrame(graphics, 2, (float) barX, (float) barY, 0);
      drawBar(0, 0, screenWidth, screenHeight);
    }
  }

  private static void drawOptionMenu(int selected) {
    menuLeft = menuBaseX;
    // overlayX is the row column 43 right of the menu base, boxX lies just past the 156-wide rows,
    // and gapRight is the remaining width to the screen edge. For example, base 100 on an 800
    // screen gives 143, 299 and 501, with listWidth 165.
    boxX = (overlayX = menuLeft + 43) + 156;
    gapRight = screenWidth - boxX;
    listX = overlayX - 9;
    listWidth = boxX - listX;
    // Mode 17 mirrors the layout: the box moves to the left edge and the row column starts at
    // gapRight.
    if (gameMode == 17) {
      boxX = 0;
      overlayX = gapRight;
      listX = gapRight;
    }

    // State 18, and state 30 when entered from level 18, draw sprite 1 as the background instead
    // of the HUD. It is shifted 27 left on 800-wide screens.
    if (menuState != 18 && (menuState != 30 || lastLevel != 18)) {
      renderHud();
      if (menuState == 25 || menuState == 20 || menuState == 30 && lastLevel != 18) {
        drawPanel(0.0F, 0.0F, screenWidth, screenHeight, -603979776, -603979776, 32);
      }
    } else {
      if (sprites[1] == null) {
        loadAsset("/7");
        sprites[1] = loadCell(1, 1);
        GLLib.closeArchive(true);
      }

      sprites[1].drawFrame(graphics, 0, screenWidth == 800 ? -27.0F : 0.0F, 0.0F, 0);
    }

    drawPanel(boxX, menuCursorY, gapRight, 285.0F, -670664295, -671013041, 32);

    // The selected row is skipped here and drawn as the highlight bar from menuOffsets[selected]
    // instead.
    for (int row = 0; row < menuEntries.length; row++) {
      if (selected != row) {
        drawPanel(overlayX, menuEntries[row], 156.0F, 64.0F, -670873748, -671014325, gameMode == 17 ? 4 : 8);
      }
    }

    drawBar(listX, menuOffsets[selected], listWidth, 64);
    drawPanel(listX, menuOffsets[0], listWidth, 285.0F, -670664295, -671013041, 32);
    drawBar(0, 0, screenWidth, screenHeight);
  }
}
