package com.solsatra.android.GAND.GloftTR2M.S800x480;

/**
 * These defaults are mutable public statics, not constants. Any class can overwrite them at run
 * time, and readers get the value current when they read it, never one inlined at compile time.
 */
final class FeatureFlags {
    /**
     * The 854 by 480 default applies until something overwrites these.
     */
    public static int screenWidth = 854;
    public static int screenHeight = 480;
    public static boolean flagR = true;
    public static boolean flagF = true;
    public static boolean flagBy = true;
    public static int levelM = 15;
    public static boolean flagJ = true;
    public static int countN = 1;
    public static boolean flagAa = true;
    public static int timeoutCj = 2000;
    public static boolean flagAp = false;
    public static boolean flagBg = true;
    public static boolean flagBo = true;
    public static boolean flagGn = false;
    public static int countCk = 1;
    public static boolean flagBh = false;
    public static boolean flagBi = true;
    /**
     * The key codes are all negative and distinct, covering -1 to -8.
     */
    public static int keyCl = -6;
    public static int keyAc = -7;
    public static int keyAe = -5;
    public static int keyAf = -1;
    public static int keyAi = -2;
    public static int keyAj = -3;
    public static int keyAk = -4;
    public static int keyAl = -8;
    public static boolean flagBj = true;
    public static int sizeAz = 8;
    public static int sizeAq = 8;
    public static boolean flagGq = true;
    public static boolean flagGs = true;
    public static int sizeAr = 32;
    public static int sizeAs = 10;
    public static boolean flagGd = true;
    public static int sizeAt = 10;
    /**
     * This is a separate field from flagGn, with the opposite default; setting one leaves the
     * other alone.
     */
    public static boolean flagGn2 = true;
    public static boolean flagHr = true;
    public static boolean flagDl = true;
    public static boolean flagDm = true;
    public static boolean flagDn = true;
    public static boolean flagDq = true;
    public static boolean flagDr = true;
    public static int depthBh = 12;
    public static int sizeBk = 256;
    public static boolean flagDy = true;
    public static boolean flagDz = true;
    public static int indexCe = -1;
    public static int levelW = 5;
    public static boolean flagDa = true;
    public static boolean flagDn2 = true;
    public static boolean flagDw = true;
    public static int levelX = 6;
    public static int levelY = 15;
    public static int levelZ = 16;
    /**
     * Length of SpriteSheet's shared scratch buffers: 1048576 is 1024 * 1024, or 2 to the 20th.
     */
    public static int scratchBufferSize = 1048576;
    public static int invalidV = -1;
    public static boolean flagEk = true;
    public static boolean flagEl = true;
    public static boolean flagEm = true;
    public static boolean flagEo = true;
    public static boolean flagEr = true;
    public static boolean flagEe = true;
    public static boolean flagEn = true;
    public static int sizeW = 16;
    public static boolean flagEp = true;
    public static boolean flagEs = true;
    public static boolean flagEt = true;
    public static boolean flagFb = true;
    public static boolean flagFj = true;
    public static boolean flagFq = true;
    public static boolean flagFt = true;
    public static boolean flagFu = true;
    public static boolean flagFv = true;
    public static boolean flagFy = true;
    public static boolean flagGb = true;
    public static boolean flagGc = true;
    public static boolean flagGt = true;
    public static boolean flagGu = true;
    public static boolean flagHe = true;
    public static boolean flagHo = true;
    public static boolean flagHp = true;
    public static boolean flagIj = true;
    public static boolean flagJb = true;
    public static boolean flagJc = true;
    public static boolean flagJj = true;
    public static boolean flagJk = true;
    public static boolean flagJl = true;
    public static boolean flagJm = true;
    public static boolean flagJn = true;
    public static boolean flagJo = true;
    public static boolean flagJp = true;
    public static boolean flagJq = true;
    public static boolean flagJr = true;
    public static int limitX = 4000;
    public static boolean flagJs = true;
    public static boolean flagJt = true;
    public static boolean flagJu = true;
    public static boolean flagJv = true;
    public static boolean flagJw = true;
    public static boolean flagJx = true;
    /**
     * This is a plain field, so reassigning it changes the name that every later read sees.
     */
    public static String onlineKeyName = "EnableOnline";
    public static int modeAh = 1;
    public static int timeoutAn = 30000;
    /**
     * EntryIndices reads this when it initializes; set it before then or the indices keep the
     * earlier layout.
     */
    public static boolean flagJy = true;
    public static int timeoutAp = 10000;
    public static int portAq = 30600;
    public static boolean flagJz = true;
    public static boolean flagKa = true;
    public static boolean flagKb = true;
    public static boolean flagKc = true;
    public static boolean flagKd = true;
    public static boolean flagKe = true;
    public static boolean flagKf = true;
    public static boolean flagKg = true;
    public static boolean flagKh = true;
    public static boolean flagKi = true;
    public static boolean flagKj = true;
    public static boolean flagKk = true;
    public static boolean flagKl = true;
    /**
     * This is a separate field from sizeAs, which is 10.
     */
    public static int sizeAs2 = 200;
    public static int sizeEf = 500;
    public static int countAt = 5;
    /**
     * 65280 is 0xFF00: ANDing with it keeps bits 8 to 15 and clears the low byte.
     */
    public static int maskAy = 65280;
    public static boolean flagKm = true;
    public static int delayAe = 1000;
    public static boolean flagKn = true;
    /**
     * Sound: the master switch, volume/tempo/effect ramps, MMAPI controls, rewinding a player
     * before it starts, and stopping every channel at once. Without the worker thread
     * (soundThreaded false) runFrame ticks the sound queues through SoundManager.startUpdates.
     */
    public static boolean soundEnabled = true;
    public static boolean soundRampsEnabled = true;
    public static boolean soundThreaded = false;
    public static boolean soundControlsEnabled = true;
    public static boolean volumeControlEnabled = true;
    public static boolean rewindOnPlay = true;
    public static boolean soundStopAllEnabled = true;
    /**
     * Queued commands per channel (8: slot 9 wraps to 1); channels 0 to 9 are used.
     */
    public static int soundQueueSize = 8;
    public static int soundChannelCount = 10;
    /**
     * Ticks per second of the sound worker, and frames per second of the game loop (30 gives
     * 33 ms).
     */
    public static int soundUpdateRate = 20;
    public static int frameRate = 30;
    /**
     * Tile layers 0 to 4; up to four rectangles recorded per layer pass. secondaryLayer is never
     * set, so that feature stays off; tile cells are bytes (255 empty).
     */
    public static int tileLayerCount = 5;
    public static int maxLayerRects = 4;
    public static boolean layerRectsEnabled = true;
    public static boolean secondaryLayerEnabled = false;
    public static boolean wideTileIndices = false;
    /**
     * Animation player: scale and blend effects; a frame time of 0 stops the catch-up loop, which
     * otherwise would never end.
     */
    public static boolean animScaleEnabled = true;
    public static boolean animBlendEnabled = true;
    public static boolean stopOnZeroFrameTime = true;
    /**
     * Cells a PathFinder grid may have (width * height).
     */
    public static int maxPathNodes = 1024;
    /**
     * Textures: power-of-two sizes and 16-bit formats (no GL context exists, so no upload is
     * made). The rest are set by the game while loading.
     */
    public static boolean powerOfTwoTextures = true;
    public static boolean use16BitTextures = false;
    public static boolean forcePow2 = false;
    public static boolean needOptimize = false;
    public static boolean loadVariant = false;
    public static boolean promptFlag = false;
}
