/*
 * Plays sounds on a fixed number of channels, draws scrolling tile layers and steps sprite
 * animations. Callers post requests such as queueEvent, resetChannel and stopAll into per-channel
 * command rings. tick drains those rings, drives the media players and advances volume, tempo and
 * effect ramps; it runs on the worker thread that init starts, or is called directly when
 * threading is off. Most sound calls return early until init has run, and layer creation and
 * drawing do nothing until initLayers has set up layerConfig and layerState. Instances hold one
 * animation each: setAnimation picks it, update advances frames by elapsed time and draw renders
 * the current frame.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import a.a.b.Graphics;

import java.io.ByteArrayInputStream;

final class SoundManager implements Runnable {
    /**
     * Milliseconds per display frame, 1000 / FeatureFlags.frameRate. setAnimation copies it into
     * tickDuration, so frame times count in these units; at 25 frames per second it is 40.
     */
    private static int tickMillis;
    /**
     * Carries GLLib.frameDelta into the ramp pass of tick. Each channel's pass adds frameDelta
     * and, once the sum is not negative, takes it as dt and clears it, so every channel normally
     * steps by one frameDelta per tick.
     */
    private static int pendingTicks;
    /**
     * Number of sound channels, from FeatureFlags.soundChannelCount; init sizes every per-channel
     * array by it.
     */
    private static final int channelCount;
    /**
     * Number of sound slots. init sets it and sizes soundData and soundSizes from it, so sound ids
     * run from 0 to soundCount - 1.
     */
    private static int soundCount;
    /**
     * Pack size reported for each loaded sound, handed to GLLib.reserveMemory before a player is
     * built from its bytes.
     */
    private static int[] soundSizes;
    /**
     * Master volume in percent, 100 after init. Players get masterVolume * volume * 100 / 10000,
     * so master 100 with volume 50 gives level 50, and master 50 with volume 50 gives 25.
     */
    private static int masterVolume;
    /**
     * Raw sound bytes per sound id, filled by loadSound and cleared by unloadSound; playSound
     * builds players from these bytes.
     */
    private static byte[][] soundData;
    /**
     * Volume of the last sound started on each channel by command 3. setMasterVolume reapplies it,
     * while setVolume and the fade ramp do not change it.
     */
    private static int[] channelVolume;
    /**
     * Per-layer state of 20 ints: 0 and 1 must both be 1 for drawing; 2 and 3 hold the map size in
     * tiles, 5 and 6 the map size in pixels, and 7 and 8 the buffer size used for wrapping. 9 to
     * 12 cache the tile window (start x, start y, end x, end y), 13 and 14 hold the scroll offset,
     * 15 the flags, 16 and 17 an extra offset added to 13 and 14, and 18 and 19 the unscaled view
     * size.
     */
    private static int[][] layerState;
    /**
     * Number of rows of layerRects filled during the current draw; reset at the start of a
     * buffered draw of a layer with flag 128.
     */
    private static int rectCount;
    /**
     * Set while tick runs in threaded mode, so a second caller, such as stopAll on the game
     * thread, returns instead of draining the queues at the same time.
     */
    private static volatile boolean inTick;
    /**
     * Shared layer geometry: 0 and 1 hold the view width and height, 2 and 5 the tile width and
     * height (40 each), and 4 and 7 are set to 0.
     */
    private static int[] layerConfig;
    /**
     * Per layer: [0] holds the tile indices, one or two bytes per cell depending on
     * FeatureFlags.wideTileIndices, and [1] holds one flip byte per cell, or null.
     */
    private static byte[][][] layerData;
    /**
     * Sprite sheet that draws each layer's tiles, using the tile index as the frame; null until
     * initLayer.
     */
    private static SpriteSheet[] layerRenderers;
    /**
     * One media player per channel, or null once stopPlayer has released it.
     */
    private static a.a.c.Player[] players;
    /**
     * Sound id loaded on each channel, -1 when none; playSound compares against it to reuse a
     * player.
     */
    private static int[] channelSound;
    /**
     * Priority number of the sound playing on each channel. A lower number wins, since playSound
     * refuses a request with a higher number while the channel plays.
     */
    private static int[] channelPriority;
    /**
     * Scratch buffer for dequeueCommand: the five command ints, then at [5] the queue count before
     * removal.
     */
    private static int[] command;
    private static int[] channelState;
    /**
     * Set by initLayers; until then createLayer, initLayer and drawing return at once.
     */
    private static boolean layersReady;
    private static int[] channelLoops;
    // Ring buffer of five-int commands per channel
    private static int[] commandQueue;
    /**
     * Slot of the oldest queued command per channel.
     */
    private static int[] queueHead;
    /**
     * Commands queued per channel, blanked opcode-0 entries included.
     */
    private static int[] queueCount;
    /**
     * Three ints per channel: the mode at base, the target volume at base + 1 (setVolumeRamp
     * always stores 0) and the rate at base + 2. Modes 0 and 1 are idle.
     */
    private static int[] volumeRamp;
    /**
     * Three ints per channel, laid out like volumeRamp, for tempo: mode, target and rate. Mode 1
     * keeps the target so tick can restore it.
     */
    private static int[] tempoRamp;
    /**
     * Nine ints per channel and slot, 16 slots per channel, starting at ((channel << 4) + slot) *
     * 9. They hold the type, target, rate, current value, the minimum and maximum duration for
     * phase 6, the same pair for phase 7, and a countdown. Channel 1 slot 2 starts at (16 + 2) * 9
     * = 162.
     */
    private static int[] effectData;
    /**
     * One bit per effect slot whose type is neither 0 nor 1; tick visits only these slots unless
     * channelEnded is set.
     */
    private static int[] effectMask;
    /**
     * Set in tick when the player's media time is at most dt * 1000, which makes tick reapply held
     * effects and tempo; cleared after the slots are visited.
     */
    private static boolean[] channelEnded;
    /**
     * Number of tile layers, from FeatureFlags.tileLayerCount.
     */
    private static int layerCount;
    /**
     * Per layer, the texture that drawTileRect copies onto the screen when the layer draws through
     * a buffer (flag 4).
     */
    private static Texture[][] layerSprites;
    private static int activeLayer;
    /**
     * Layer left out when drawLayerTiles draws all layers with FeatureFlags.secondaryLayerEnabled;
     * -1 means none.
     */
    private static int secondaryLayer;
    /**
     * Rows available in each layer's layerRects array, from FeatureFlags.maxLayerRects.
     */
    private static final int layerRectCount;
    /**
     * Per layer, the rectangles {x, y, width, height} in buffer pixels that drawTileBlock redrew,
     * recorded for layers with flag 128.
     */
    private static int[][][] layerRects;
    /**
     * Set at the end of init; most sound calls return early while it is false.
     */
    private static boolean initialized;
    /**
     * Worker thread of threaded mode; run keeps looping while this is not null.
     */
    private static Thread thread;
    private static SoundManager instance;
    /**
     * Percent that divides the layer view size and scales each tile through effect 13. At 50, an
     * 800-pixel view covers 800 * 100 / 50 = 1600 map pixels.
     */
    private static int scalePercent;
    /**
     * Per layer, the graphics that the buffered path redraws newly exposed tiles into.
     */
    private static Graphics[][] layerGraphics;
    /**
     * Passes left after the current one. setAnimation stores loops - 1, so 1 plays once, 3 plays
     * three times and a negative count loops forever.
     */
    private int loopsLeft;
    /**
     * Blend alpha for draw, -1 for none.
     */
    private int alpha;
    /**
     * Scale percent for draw, -1 for none; 100 also draws unscaled.
     */
    private int scale;
    /**
     * Palette swapped in for draw only, -1 to keep the sheet's own.
     */
    private int palette;
    private int currentIndex;
    /**
     * Milliseconds per frame-time unit, copied from tickMillis by setAnimation.
     */
    private int tickDuration;
    int drawFlags;
    /**
     * Time spent in the current frame, in the units of update's dt.
     */
    int elapsed;
    /**
     * Set when the last pass ends. It is also true after reset, so the next setAnimation restarts
     * even with the same index.
     */
    private boolean finished;
    int positionX;
    int positionY;
    SpriteSheet sequence;
    /**
     * Animation index in sequence, -1 when none; update and draw do nothing while it is negative.
     */
    private int sequenceIndex;

    SoundManager() {
        this.reset();
    }

    /**
     * With a sheet, setAnimation(-1, -1) leaves sequenceIndex at -1, so nothing plays or draws
     * until setAnimation picks a real animation. finished becomes false, but isFinished still
     * reports true.
     */
    SoundManager(SpriteSheet animation, int offsetX, int offsetY) {
        this.reset();
        this.positionX = offsetX;
        this.positionY = offsetY;
        this.sequence = animation;
        if (this.sequence != null) {
            this.setAnimation(-1, -1);
        } else {
            this.sequenceIndex = -1;
        }
    }

    /**
     * Queues opcode 4, which stops the player but keeps it for reuse. With ramps enabled it also
     * clears the volume and tempo ramps and all 16 effect slots at once; the stop itself waits for
     * the next tick.
     */
    static final void resetChannel(int channel) {
        if (!FeatureFlags.soundEnabled) return;
        // The settings can switch a channel on (loadProgress at the splash) before init.
        if (!initialized) return;
        SoundManager.enqueueCommand(channel, 4, -1, -1, -1, -1);
        if (!FeatureFlags.soundRampsEnabled) return;
        if (!FeatureFlags.soundRampsEnabled) return;
        SoundManager.setVolumeRamp(0, channel, 0);
        SoundManager.setTempoRamp(0, channel);
        int slot = 0;
        while (slot < 16) {
            SoundManager.setEffect(0, channel, slot);
            ++slot;
        }
    }

    /**
     * Stores the new master volume and reapplies each channel's last command-3 volume through
     * setVolume. An exception ends the loop, leaving later channels at their old level.
     */
    static void setMasterVolume(int volume) {
        if (!FeatureFlags.soundEnabled) return;
        if (!initialized) return;
        masterVolume = volume;
        int i = 0;
        try {
            while (i < channelCount) {
                SoundManager.setVolume(i, channelVolume[i]);
                ++i;
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Allocates the layer's state together with buffer texture and graphics holders; does nothing
     * before initLayers.
     */
    static void createLayer(int layer) {
        SoundManager.allocLayer(layer, true);
    }

    /**
     * Map height in pixels, rows times tile height, as set by initLayer.
     */
    static final int getLayerHeight(int layer) {
        return layerState[layer][6];
    }

    // Bit flags are kept in layerState[layer][15]
    private static boolean hasFlag(int layer, int flag) {
        return (layerState[layer][15] & flag) != 0;
    }

    /**
     * drawLayerTiles also uses this as a divisor, so 0 makes it throw ArithmeticException.
     */
    static final void setScalePercent(int percent) {
        scalePercent = percent;
    }

    /**
     * Folds n into 0 .. soundQueueSize - 1 by repeated adding or subtracting, which also handles
     * negatives: with size 8, 9 gives 1 and -1 gives 7.
     */
    private static final int wrapIndex(int n) {
        while (n >= FeatureFlags.soundQueueSize) {
            n -= FeatureFlags.soundQueueSize;
        }
        while (n < 0) {
            n += FeatureFlags.soundQueueSize;
        }
        return n;
    }

    /**
     * Wide reads take two bytes at index * 2 through GLLib.readShort and mask them to 0 .. 65535;
     * narrow reads take one byte as 0 .. 255. Offset 0 is the tile index array, offset 1 the flip
     * array.
     */
    private static int readTile(int layer, int offset, int index, boolean isWide) {
        int value;
        if (isWide) {
            byte[] tiles = layerData[layer][offset];
            int bytePos = index << 1;
            value = GLLib.readShort(tiles, bytePos) & 65535;
        } else {
            value = 0xFF & layerData[layer][offset][index];
        }
        return value;
    }

    /**
     * Flag 8 measures y from the bottom: a layer 960 high with a 480 view stores y = 100 as 960 -
     * 480 - 100 = 380. Flags 16 and 32 then clamp x and y to 0 .. size - view - 1, so a 1600-wide
     * layer with an 800 view stops at 799.
     */
    static final void setLayerOffset(int layer, int x, int y) {
        layerState[layer][13] = x;
        layerState[layer][14] = SoundManager.hasFlag(layer, 8) ? layerState[layer][6] - layerConfig[1] - y : y;
        if (SoundManager.hasFlag(layer, 16)) {
            if (layerState[layer][13] < 0) {
                layerState[layer][13] = 0;
            } else if (layerState[layer][13] + layerConfig[0] >= layerState[layer][5]) {
                layerState[layer][13] = layerState[layer][5] - layerConfig[0] - 1;
            }
        }
        if (SoundManager.hasFlag(layer, 32)) {
            if (layerState[layer][14] < 0) {
                layerState[layer][14] = 0;
            } else if (layerState[layer][14] + layerConfig[1] >= layerState[layer][6]) {
                layerState[layer][14] = layerState[layer][6] - layerConfig[1] - 1;
            }
        }
    }

    /**
     * Queues opcode 3 with priority 2, so the arguments land where tick reads them: sound at [1],
     * priority at [2], volume at [3] and loops at [4]. Negative sounds and zero volume are dropped
     * without queuing.
     */
    static void queueEvent(int channel, int sound, int loops, int volume) {
        if (!FeatureFlags.soundEnabled) {
            return;
        }
        if (sound < 0) return;
        if (volume == 0) return;
        SoundManager.enqueueCommand(channel, 3, sound, 2, volume, loops);
    }

    /**
     * Appends a five-int command to the channel's queue. Older
     * pending commands with the same opcode are set to opcode 0, which tick skips through its
     * default case, so only the newest request of a kind takes effect. Blanked entries keep their
     * slots until dequeued; when every slot is taken, the new command replaces the oldest entry.
     * Synchronized with dequeueCommand, as in threaded mode the worker dequeues while the game
     * thread queues.
     */
    private static synchronized void enqueueCommand(int channel, int opcode, int arg0, int arg1, int arg2, int arg3) {
        if (!initialized) return;
        int head = queueHead[channel];
        int count = queueCount[channel];
        // Tail is the free slot after the newest entry: head 6, count 3 and size 8 give 1. On a
        // full queue it equals head.
        int tail = SoundManager.wrapIndex(head + count);
        // Walks from newest to oldest, blanking older entries of the same opcode.
        int i = 0;
        while (i < count) {
            int slot = SoundManager.wrapIndex(tail - i - 1);
            int idx = SoundManager.queueIndex(channel, slot);
            boolean replaced = commandQueue[idx] == opcode;
            // For play opcodes 1 and 3, an older entry whose priority number is below the new one
            // is kept. A queued priority 1 survives a new priority 2, while a queued 2 is blanked
            // by a new 1 or 2.
            if ((opcode == 3 || opcode == 1) && commandQueue[idx + 2] < arg1) {
                replaced = false;
            }
            if (replaced) {
                commandQueue[idx] = 0;
            }
            ++i;
        }
        int idx = SoundManager.queueIndex(channel, tail);
        commandQueue[idx] = opcode;
        commandQueue[idx + 1] = arg0;
        commandQueue[idx + 2] = arg1;
        commandQueue[idx + 3] = arg2;
        commandQueue[idx + 4] = arg3;
        if (count == FeatureFlags.soundQueueSize) {
            queueHead[channel] = SoundManager.wrapIndex(head + 1);
        } else {
            queueCount[channel]++;
        }
    }

    /**
     * Skips rectangles wholly outside the clip. Otherwise it clips to the w by h target and draws
     * the whole buffer texture shifted, so buffer pixel (snapX, snapY) lands at (dX, dY). Callers
     * set the full clip again before each call.
     */
    private static void drawTileRect(int layer, int snapX, int snapY, int w, int h, int dX, int dY, int cX, int cY, int cW, int cH) {
        if (dX > cX + cW) return;
        if (dY > cY + cH) return;
        if (dX + w < cX) return;
        if (dY + h < cY) return;
        GLLib.clipRect(dX, dY, w, h);
        GLLib.drawImage(layerSprites[layer][0], dX - snapX, dY - snapY, 20);
    }

    private static void setFlag(int layer, int flag, boolean set) {
        if (set) {
            SoundManager.layerState[layer][15] = SoundManager.layerState[layer][15] | flag;
        } else {
            SoundManager.layerState[layer][15] = SoundManager.layerState[layer][15] & ~flag;
        }
    }

    /**
     * Gives the layer a fresh zeroed state row, so all flags, offsets and enable words drop to 0,
     * with empty tile slots and no renderer. Texture and graphics holders are replaced only when
     * hasGraphics is true.
     */
    private static void allocLayer(int layer, boolean hasGraphics) {
        if (!layersReady) return;
        SoundManager.layerState[layer] = new int[20];
        if (hasGraphics) {
            SoundManager.layerSprites[layer] = new Texture[1];
            SoundManager.layerGraphics[layer] = new Graphics[1];
        }
        SoundManager.layerData[layer] = new byte[2][];
        SoundManager.layerRenderers[layer] = null;
    }

    /**
     * Fills a layer from a header whose first two 16-bit values are its width and height in tiles;
     * with 40-pixel tiles, a 40 by 24 map is 1600 by 960 pixels. Afterwards the layer is enabled,
     * scrolled to 0,0, clamped on both axes, unwrapped, measured from the top and not buffered.
     * Its tile window cache is empty, so the first buffered draw fills the whole window.
     */
    static void initLayer(int layer, byte[] header, byte[] tileData, byte[] flipData, SpriteSheet renderer) {
        if (!layersReady) return;
        SoundManager.allocLayer(layer, false);
        SoundManager.layerState[layer][18] = 0;
        SoundManager.layerState[layer][19] = 0;
        SoundManager.layerState[layer][18] = layerConfig[0];
        SoundManager.layerState[layer][19] = layerConfig[1];
        SoundManager.layerData[layer][0] = tileData;
        SoundManager.layerData[layer][1] = flipData;
        SoundManager.layerState[layer][2] = GLLib.readShort(header, 0);
        SoundManager.layerState[layer][3] = GLLib.readShort(header, 2);
        SoundManager.layerState[layer][5] = SoundManager.layerState[layer][2] * SoundManager.layerConfig[2];
        SoundManager.layerState[layer][6] = SoundManager.layerState[layer][3] * SoundManager.layerConfig[5];
        SoundManager.layerRenderers[layer] = renderer;
        SoundManager.layerState[layer][9] = -1;
        SoundManager.layerState[layer][10] = -1;
        SoundManager.layerState[layer][11] = -1;
        SoundManager.layerState[layer][12] = -1;
        SoundManager.layerState[layer][0] = 1;
        SoundManager.layerState[layer][1] = 1;
        SoundManager.layerState[layer][13] = 0;
        SoundManager.layerState[layer][14] = 0;
        SoundManager.layerState[layer][16] = 0;
        SoundManager.layerState[layer][17] = 0;
        SoundManager.setFlag(layer, 1, false);
        SoundManager.setFlag(layer, 16, true);
        SoundManager.setFlag(layer, 2, false);
        SoundManager.setFlag(layer, 32, true);
        SoundManager.setFlag(layer, 8, false);
    }

    /**
     * Copies the oldest command into out[0..4] and removes it, storing the count before removal in
     * out[5]. On an empty queue only out[5] = 0 is written, and out[0..4] keep stale values.
     * Blanked opcode-0 entries come out like any other.
     */
    private static synchronized void dequeueCommand(int channel, int[] out) {
        out[5] = queueCount[channel];
        if (queueCount[channel] <= 0) return;
        int idx = SoundManager.queueIndex(channel, queueHead[channel]);
        System.arraycopy(commandQueue, idx, out, 0, 5);
        queueHead[channel] = SoundManager.wrapIndex(queueHead[channel] + 1);
        queueCount[channel]--;
    }

    /**
     * Draws at screen origin 0,0; layer -1 draws all layers.
     */
    static final void drawLayer(Graphics g, int layer) {
        SoundManager.drawLayerTiles(g, 0, 0, layer);
    }

    private static void drawLayerTiles(Graphics graphics, int screenX, int screenY, int layer) {
        if (!layersReady) {
            return;
        }
        // Layer -1 draws every layer in index order, leaving out secondaryLayer when that feature
        // is on.
        if (layer == -1) {
            int index = 0;
            while (index < layerCount) {
                if (!(FeatureFlags.secondaryLayerEnabled && index == secondaryLayer)) {
                    SoundManager.drawLayerTiles(graphics, screenX, screenY, index);
                }
                ++index;
            }
            return;
        }
        // View size in map pixels: 800 at scalePercent 50 becomes 1600.
        int viewWidth = layerState[layer][18] * 100 / scalePercent;
        int viewHeight = layerState[layer][19] * 100 / scalePercent;
        // A zero size, as from a zeroed state row, falls back to the unscaled view size from
        // layerConfig, which is also stored.
        if (viewWidth == 0) {
            layerState[layer][18] = layerConfig[0];
            viewWidth = layerState[layer][18];
        }
        if (viewHeight == 0) {
            layerState[layer][19] = layerConfig[1];
            viewHeight = layerState[layer][19];
        }
        int[] state = layerState[layer];
        // Both enable words must be 1, as initLayer leaves them.
        if (state[0] != 1) return;
        if (state[1] != 1) return;
        // Absolute scroll: the offset from setLayerOffset plus the extra offset at 16 and 17.
        int absX = state[13] + state[16];
        int absY = state[14] + state[17];
        // Buffered path (flag 4): only tile rows and columns that scrolled into the window are
        // redrawn into the layer's buffer. The buffer is then copied to the screen with
        // wraparound.
        if (SoundManager.hasFlag(layer, 4)) {
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            // Without graphics the clip stays 0,0,0,0.
            if (GLLib.hasGraphics(graphics)) {
                clipX = GLLib.getClipX();
                clipY = GLLib.getClipY();
                clipW = GLLib.getClipWidth();
                clipH = GLLib.getClipHeight();
            }
            if (FeatureFlags.layerRectsEnabled && SoundManager.hasFlag(layer, 128)) {
                rectCount = 0;
            }
            // Subtracting a tile before dividing makes negative positions round down: -1 becomes
            // (-1 - 40) / 40 = -1 rather than 0.
            int startAbsX = absX < 0 ? absX - layerConfig[2] : absX;
            int startAbsY = absY < 0 ? absY - layerConfig[5] : absY;
            int startTileX = startAbsX / layerConfig[2];
            int startTileY = startAbsY / layerConfig[5];
            // The window spans the buffer, not the view: an 880-pixel buffer holds 22 tiles, so
            // the end is start + 21.
            int endTileX = state[7] / layerConfig[2] + startTileX - 1;
            int endTileY = state[8] / layerConfig[5] + startTileY - 1;
            int rowWindowStart;
            int rowWindowEnd;
            // Finds the rows newly in the window since the cached start (10) and end (12). The
            // same rows need none; moving up from 5..16 to 3..14 gives 3..4; moving down to 7..18
            // gives 17..18; a jump past the old range gives the whole window.
            if (state[10] == startTileY && state[12] == endTileY) {
                rowWindowStart = 0;
                rowWindowEnd = 0;
            } else if (state[10] >= startTileY && state[12] >= endTileY) {
                if (state[10] > endTileY) {
                    rowWindowStart = startTileY;
                    rowWindowEnd = endTileY;
                } else {
                    rowWindowEnd = state[10] - 1;
                    rowWindowStart = startTileY;
                }
            } else if (state[12] < startTileY) {
                rowWindowStart = startTileY;
                rowWindowEnd = endTileY;
            } else {
                rowWindowStart = state[12] + 1;
                rowWindowEnd = endTileY;
            }
            // Columns that came into view are drawn only over the rows the row window does not
            // cover, so no tile is drawn twice.
            if (state[9] != startTileX || state[11] != endTileX) {
                int colWindowStart;
                int colWindowEnd;
                if (state[9] >= startTileX && state[11] >= endTileX) {
                    if (state[9] > endTileX) {
                        colWindowStart = startTileX;
                        colWindowEnd = endTileX;
                    } else {
                        colWindowEnd = state[9] - 1;
                        colWindowStart = startTileX;
                    }
                } else if (state[11] < startTileX) {
                    colWindowStart = startTileX;
                    colWindowEnd = endTileX;
                } else {
                    colWindowStart = state[11] + 1;
                    colWindowEnd = endTileX;
                }
                // drawTileBlock draws count + 1 tiles per axis, so counts are spans minus one.
                // Rows 3..14 give 11; removing a window of 3..4 leaves 9, drawn from row 5.
                int rowCount = endTileY - startTileY;
                int rowStart;
                if (state[10] == startTileY && state[12] == endTileY) {
                    rowStart = startTileY;
                } else if (state[10] >= startTileY && state[12] >= endTileY) {
                    rowCount -= rowWindowEnd - rowWindowStart + 1;
                    rowStart = startTileY + (rowWindowEnd - rowWindowStart + 1);
                } else {
                    rowCount -= rowWindowEnd - rowWindowStart + 1;
                    rowStart = startTileY;
                }
                // A negative count means the row window covered every row.
                if (rowCount >= 0) {
                    SoundManager.drawTileBlock(layerGraphics[layer][0], layer, colWindowStart, rowStart, colWindowEnd - colWindowStart, rowCount, 0, 0);
                }
                // Caches the column range so the next draw redraws only the difference.
                state[9] = startTileX;
                state[11] = endTileX;
            }
            if (state[10] != startTileY || state[12] != endTileY) {
                // New rows are drawn across the full column range, which covers the corner the
                // column pass skipped.
                SoundManager.drawTileBlock(layerGraphics[layer][0], layer, startTileX, rowWindowStart, endTileX - startTileX, rowWindowEnd - rowWindowStart, 0, 0);
                state[10] = startTileY;
                state[12] = endTileY;
            }
            // Without graphics only the buffer is brought up to date.
            if (graphics == null) return;
            int drawAbsX;
            int drawScreenX = screenX;
            int drawAbsY = absY;
            int drawScreenY = screenY;
            // 273 is 1 | 16 | 256. With none of these bits set, x is held inside the layer and the
            // screen position moves instead: absX -30 draws from map x 0 at screen x + 30. With
            // any of them set, x is only made non-negative by adding the buffer width.
            if (!SoundManager.hasFlag(layer, 273)) {
                if (absX < 0) {
                    drawAbsX = 0;
                    drawScreenX -= absX;
                } else if (absX > state[5] - viewWidth) {
                    drawScreenX -= absX - (state[5] - viewWidth);
                    drawAbsX = state[5] - viewWidth;
                } else {
                    drawAbsX = absX;
                }
            } else {
                drawAbsX = absX;
                while (drawAbsX < 0) {
                    drawAbsX += state[7];
                }
            }
            // Same handling for y, using 290, which is 2 | 32 | 256.
            if (!SoundManager.hasFlag(layer, 290)) {
                if (drawAbsY < 0) {
                    drawScreenY -= drawAbsY;
                    drawAbsY = 0;
                } else if (drawAbsY > state[6] - viewHeight) {
                    drawScreenY -= drawAbsY - (state[6] - viewHeight);
                    drawAbsY = state[6] - viewHeight;
                }
            } else {
                while (drawAbsY < 0) {
                    drawAbsY += state[8];
                }
            }
            // Start and end of the view inside the buffer. When the end lies past the start on an
            // axis, the view fits; otherwise it wraps and is split. With buffer 880, view 800 and
            // start 200, the end is 1000 % 880 = 120, drawn as 680 pixels from 200 and 120 from 0.
            int sampleX = drawAbsX % state[7];
            int sampleY = drawAbsY % state[8];
            int nextPixelX = (drawAbsX + viewWidth) % state[7];
            int nextPixelY = (drawAbsY + viewHeight) % state[8];
            // drawTileRect calls clipRect, so the saved clip is set again before each piece and
            // once at the end.
            GLLib.setClip(clipX, clipY, clipW, clipH);
            if (nextPixelX > sampleX) {
                if (nextPixelY > sampleY) {
                    SoundManager.drawTileRect(layer, sampleX, sampleY, viewWidth, viewHeight, drawScreenX, drawScreenY, clipX, clipY, clipW, clipH);
                } else {
                    SoundManager.drawTileRect(layer, sampleX, sampleY, viewWidth, viewHeight - nextPixelY, drawScreenX, drawScreenY, clipX, clipY, clipW, clipH);
                    GLLib.setClip(clipX, clipY, clipW, clipH);
                    SoundManager.drawTileRect(layer, sampleX, 0, viewWidth, nextPixelY, drawScreenX, drawScreenY + (viewHeight - nextPixelY), clipX, clipY, clipW, clipH);
                }
            } else if (nextPixelY > sampleY) {
                SoundManager.drawTileRect(layer, sampleX, sampleY, viewWidth - nextPixelX, viewHeight, drawScreenX, drawScreenY, clipX, clipY, clipW, clipH);
                GLLib.setClip(clipX, clipY, clipW, clipH);
                SoundManager.drawTileRect(layer, 0, sampleY, nextPixelX, viewHeight, drawScreenX + (viewWidth - nextPixelX), drawScreenY, clipX, clipY, clipW, clipH);
            } else {
                // Wrapped on both axes: four pieces, drawn top-left, bottom-left, top-right and
                // bottom-right.
                SoundManager.drawTileRect(layer, sampleX, sampleY, viewWidth - nextPixelX, viewHeight - nextPixelY, drawScreenX, drawScreenY, clipX, clipY, clipW, clipH);
                GLLib.setClip(clipX, clipY, clipW, clipH);
                SoundManager.drawTileRect(layer, sampleX, 0, viewWidth - nextPixelX, nextPixelY, drawScreenX, viewHeight - nextPixelY + drawScreenY, clipX, clipY, clipW, clipH);
                GLLib.setClip(clipX, clipY, clipW, clipH);
                SoundManager.drawTileRect(layer, 0, sampleY, nextPixelX, viewHeight - nextPixelY, viewWidth - nextPixelX + drawScreenX, drawScreenY, clipX, clipY, clipW, clipH);
                GLLib.setClip(clipX, clipY, clipW, clipH);
                SoundManager.drawTileRect(layer, 0, 0, nextPixelX, nextPixelY, drawScreenX + (viewWidth - nextPixelX), drawScreenY + (viewHeight - nextPixelY), clipX, clipY, clipW, clipH);
            }
            GLLib.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        // Direct path: tiles are drawn straight to graphics on each call.
        if (graphics == null) return;
        int drawX = absX < 0 ? absX - layerConfig[2] : absX;
        int drawY = absY < 0 ? absY - layerConfig[5] : absY;
        int startTileX = drawX / layerConfig[2];
        int startTileY = drawY / layerConfig[5];
        // Tiles needed to cover the view, rounded up: 800 gives 20, 810 gives 21. drawTileBlock
        // draws one more per axis, which covers the partly visible tile when the scroll is not
        // tile-aligned.
        int cols = viewWidth / layerConfig[2];
        if (layerConfig[2] * cols < viewWidth) {
            cols = cols + 1;
        }
        int rows = viewHeight / layerConfig[5];
        if (layerConfig[5] * rows < viewHeight) {
            rows = rows + 1;
        }
        // Screen position of the first tile's left edge: absX 50 starts at tile 1, which sits at
        // 40 - 50 = -10 plus screenX.
        SoundManager.drawTileBlock(graphics, layer, startTileX, startTileY, cols, rows, layerConfig[2] * startTileX - absX + screenX, layerConfig[5] * startTileY - absY + screenY);
    }

    /**
     * Draws tiles col .. col + width and row .. row + height, inclusive. In buffered mode (flag 4)
     * positions lie inside the buffer and wrap at its size; otherwise they are screen positions
     * counted from originX and originY.
     */
    private static void drawTileBlock(Graphics graphics, int layer, int tileX, int tileY, int width, int height, int originX, int originY) {
        boolean isWrapped = SoundManager.hasFlag(layer, 4);
        boolean isWrapX = SoundManager.hasFlag(layer, 1);
        boolean isWrapY = SoundManager.hasFlag(layer, 2);
        int mapWidth = layerState[layer][2];
        int mapHeight = layerState[layer][3];
        int tileW = layerConfig[2];
        int tileH = layerConfig[5];
        int cellCount = mapWidth * mapHeight;
        int col = tileX;
        int row = tileY;
        int targetWidth = width;
        int targetHeight = height;
        int startPixelX = originX;
        int startPixelY = originY;
        if (isWrapped) {
            // Buffer position of the first tile: column 25 with an 880 buffer lands at 1000 % 880
            // = 120, and column -1 at -40 + 880 = 840.
            startPixelX = layerConfig[2] * col % layerState[layer][7] + startPixelX;
            startPixelY = layerConfig[5] * row % layerState[layer][8] + startPixelY;
            if (startPixelX < 0) {
                startPixelX += layerState[layer][7];
            }
            if (startPixelY < 0) {
                startPixelY += layerState[layer][8];
            }
        }
        // Flag 1 wraps column indices around the map width; without it, and without flag 16, the
        // range is cut to the map.
        if (isWrapX) {
            while (col < 0) {
                col += mapWidth;
            }
            while (col >= mapWidth) {
                col -= mapWidth;
            }
        } else if (!SoundManager.hasFlag(layer, 16)) {
            if (col < 0) {
                // Columns left of the map are dropped: col -2 moves the start right by 80 pixels
                // and shortens the count by 2.
                startPixelX -= col * tileW;
                targetWidth += col;
                col = 0;
                if (isWrapped && startPixelX >= layerState[layer][7]) {
                    startPixelX = 0;
                }
            }
            if (col + targetWidth >= mapWidth) {
                // The last column becomes mapWidth - 1: map 40, col 30 and width 15 give 9,
                // covering columns 30..39.
                targetWidth = mapWidth - col - 1;
            }
            // A negative count after cutting means the whole range was outside the map.
            if (targetWidth < 0) {
                return;
            }
        }
        // Rows follow the same rules, with flag 2 and flag 32.
        if (isWrapY) {
            while (row < 0) {
                row += mapHeight;
            }
            while (row >= mapHeight) {
                row -= mapHeight;
            }
        } else if (!SoundManager.hasFlag(layer, 32)) {
            if (row < 0) {
                startPixelY -= row * tileH;
                targetHeight += row;
                row = 0;
                if (isWrapped && startPixelY >= layerState[layer][8]) {
                    startPixelY = 0;
                }
            }
            if (row + targetHeight >= mapHeight) {
                targetHeight = mapHeight - row - 1;
            }
            if (targetHeight < 0) {
                return;
            }
        }
        int srcPixelY = startPixelY;
        int srcPixelX = startPixelX;
        // The post-decrement loops run height + 1 rows and width + 1 columns.
        while (targetHeight-- >= 0) {
            int tileStartX = col;
            int remainingWidth = targetWidth;
            srcPixelX = startPixelX;
            while (remainingWidth-- >= 0) {
                int absoluteIndex = tileStartX + row * mapWidth;
                // Cells past the end of the map are skipped.
                if (absoluteIndex < cellCount) {
                    int tile;
                    boolean isEmpty;
                    if (FeatureFlags.wideTileIndices) {
                        tile = SoundManager.readTile(layer, 0, absoluteIndex, true);
                        // An all-ones value marks an empty cell.
                        isEmpty = tile == 65535;
                    } else {
                        tile = SoundManager.readTile(layer, 0, absoluteIndex, false);
                        isEmpty = tile == 255;
                    }
                    if (!isEmpty) {
                        // Flip bits come from the second array, 0 when the layer has none.
                        int flipMask = SoundManager.getFlipData(layer) == null ? 0 : SoundManager.readTile(layer, 1, absoluteIndex, false);
                        // Each tile is drawn inside its own scale effect when scalePercent is not
                        // 100.
                        if (scalePercent != 100) {
                            GLLib.beginEffect(13);
                            GLLib.setEffectParam(13, 1, scalePercent);
                            GLLib.setEffectsEnabled(true);
                        }
                        // Sheets without subframes get the flip mask and tile size directly. The
                        // others are drawn from a moved origin: bit 1 adds the tile width to x,
                        // bit 2 adds the tile height to y.
                        if (layerRenderers[layer].getSubFrameTotal() == 0) {
                            layerRenderers[layer].drawFrameFlipped(graphics, tile, srcPixelX, srcPixelY, flipMask, layerConfig[2], layerConfig[5]);
                        } else {
                            int tileOriginX = srcPixelX;
                            if ((flipMask & 1) != 0) {
                                tileOriginX += tileW;
                            }
                            int tileOriginY = (flipMask & 2) != 0 ? srcPixelY + tileH : srcPixelY;
                            // Rotated tiles shift by the tile height along x
                            if ((flipMask & 4) != 0) {
                                tileOriginX = (flipMask & 1) != 0 ? tileOriginX - tileH : tileOriginX + tileH;
                            }
                            layerRenderers[layer].drawFrame(graphics, tile, tileOriginX, tileOriginY, flipMask);
                        }
                        if (scalePercent != 100) {
                            GLLib.setEffectsEnabled(false);
                            GLLib.endEffect();
                        }
                        if (FeatureFlags.secondaryLayerEnabled && layer == activeLayer && secondaryLayer > 0) {
                            int secondaryTile;
                            boolean isSecondaryEmpty;
                            if (FeatureFlags.wideTileIndices) {
                                secondaryTile = SoundManager.readTile(secondaryLayer, 0, absoluteIndex, true);
                                isSecondaryEmpty = secondaryTile == 65535;
                            } else {
                                secondaryTile = SoundManager.readTile(secondaryLayer, 0, absoluteIndex, false);
                                isSecondaryEmpty = secondaryTile == 255;
                            }
                            if (!isSecondaryEmpty) {
                                if (SoundManager.getFlipData(secondaryLayer) != null) {
                                    SoundManager.readTile(secondaryLayer, 1, absoluteIndex, false);
                                }
                                if (layerRenderers[secondaryLayer].getSubFrameTotal() != 0) {
                                    layerRenderers[secondaryLayer].getSpriteWidthAt(secondaryTile);
                                }
                            }
                        }
                    }
                }
                srcPixelX += tileW;
                tileStartX++;
                // Past the map's right edge the row stops unless columns wrap; buffer x wraps to 0
                // at the buffer width.
                if (tileStartX >= mapWidth) {
                    if (!isWrapX) break;
                    tileStartX = 0;
                }
                if (isWrapped && srcPixelX >= layerState[layer][7]) {
                    srcPixelX = 0;
                }
            }
            srcPixelY += tileH;
            row++;
            // Past the last row the block stops unless rows wrap.
            if (row >= mapHeight) {
                if (!isWrapY) break;
                row = 0;
            }
            if (isWrapped && srcPixelY >= layerState[layer][8]) {
                srcPixelY = 0;
            }
        }
        // Records the buffer area just redrawn as up to four rectangles: the main one and the
        // parts that wrapped round to the left or top edge.
        if (!FeatureFlags.layerRectsEnabled) return;
        if (!SoundManager.hasFlag(layer, 128)) return;
        int wrapWidth;
        int rightEdge;
        // An end beyond the start means no wrap on x. Otherwise the drawn span runs to the buffer
        // edge and continues from 0: start 800, buffer 880 and three tiles end at 40, giving
        // 800..880 and 0..40.
        if (srcPixelX > startPixelX) {
            wrapWidth = 0;
            rightEdge = srcPixelX;
        } else {
            wrapWidth = srcPixelX;
            rightEdge = layerState[layer][7];
        }
        int wrapHeight;
        int bottomEdge;
        if (srcPixelY > startPixelY) {
            bottomEdge = srcPixelY;
            wrapHeight = 0;
        } else {
            bottomEdge = layerState[layer][8];
            wrapHeight = srcPixelY;
        }
        int idx = 0;
        while (idx < 4) {
            // Index 1 is the x-wrapped part, 2 the y-wrapped part and 3 both; each is skipped when
            // its wrap size is 0.
            if ((idx != 1 && idx != 3 || wrapWidth != 0) && (idx != 2 && idx != 3 || wrapHeight != 0)) {
                int rectLeft = idx == 0 || idx == 2 ? startPixelX : 0;
                int rectTop = idx == 0 || idx == 1 ? startPixelY : 0;
                int rectWidth = idx == 0 || idx == 2 ? rightEdge - startPixelX : wrapWidth;
                int rectHeight = idx == 0 || idx == 1 ? bottomEdge - startPixelY : wrapHeight;
                if (FeatureFlags.layerRectsEnabled) {
                    int[] rect = layerRects[layer][rectCount];
                    rect[0] = rectLeft;
                    rect[1] = rectTop;
                    rect[2] = rectWidth;
                    rect[3] = rectHeight;
                    rectCount++;
                }
            }
            ++idx;
        }
    }

    /**
     * Without a worker thread this runs one tick at once. With one, it starts the thread only if
     * it is not alive, so after init it does nothing.
     */
    static void startUpdates() {
        if (!FeatureFlags.soundThreaded) {
            SoundManager.tick();
            return;
        }
        if (thread == null) return;
        if (thread.isAlive()) return;
        thread.start();
    }

    /**
     * Loads sound into the channel's player and prefetches it without starting; tick's command 3
     * starts it. A playing channel refuses a higher priority number, and the same sound already
     * loaded is left as it is. Otherwise the old player is released first, and with no bytes for
     * the sound the channel stays stopped.
     */
    private static void playSound(int channel, int sound, int priority) {
        if (!FeatureFlags.soundEnabled) {
            return;
        }
        if (channelState[channel] == 2) {
            if (channelPriority[channel] < priority) return;
        }
        if (channelSound[channel] == sound) {
            if (channelState[channel] != 0) return;
        }
        // From here on, players[channel] is null whenever initialized is set, so a new player is
        // built.
        SoundManager.stopPlayer(channel);
        if (players[channel] == null) {
            if (soundData[sound] == null) {
                return;
            }
            a.a.c.Manager.l(false);
            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
            GLLib.reserveMemory(soundSizes[sound]);
            players[channel] = a.a.c.Manager.createPlayer(stream);
        }
        if (players[channel] != null) {
            players[channel].prefetch();
            channelState[channel] = 1;
            channelSound[channel] = sound;
        }
    }

    /**
     * Returns -1 before init or when the player call throws, a null player included.
     */
    private static long getMediaTime(int channel) {
        long time = -1;
        if (initialized) {
            try {
                time = players[channel].getMediaTime();
            }
            catch (Exception e) {
            }
        }
        return time;
    }

    private static final byte[] getFlipData(int layer) {
        return layerData[layer][1];
    }

    /**
     * Releases the player completely; a later play rebuilds it from soundData. The channel becomes
     * state 0 with no sound.
     */
    private static void stopPlayer(int channel) {
        if (!FeatureFlags.soundEnabled) return;
        if (!initialized) return;
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
        }
        channelState[channel] = 0;
        channelSound[channel] = -1;
    }

    /**
     * Stores the mode at base, target 0 at base + 1 and the third argument at base + 2, where tick
     * reads the rate.
     */
    private static void setVolumeRamp(int mode, int channel, int targetVolume) {
        if (!FeatureFlags.soundRampsEnabled) return;
        int base = channel * 3;
        volumeRamp[base] = mode;
        volumeRamp[base + 1] = 0;
        volumeRamp[base + 2] = targetVolume;
    }

    /**
     * False before init and for ids past soundCount.
     */
    static boolean hasSound(int sound) {
        return soundData != null && sound < soundData.length && soundData[sound] != null;
    }

    /**
     * Reports whether the player offers TempoControl; false before init or with controls disabled.
     */
    private static boolean hasTempoControl(int channel, int targetTempo) {
        if (!initialized) {
            return false;
        }
        if (!FeatureFlags.soundControlsEnabled) {
            return false;
        }
        if (players[channel].getControl("TempoControl") == null) return false;
        return true;
    }

    /**
     * Reads entry sound from the pack at path and keeps its bytes and GLLib.packDataSize. A null
     * or empty read leaves any earlier data in place.
     */
    static final void loadSound(String path, int sound) {
        if (!FeatureFlags.soundEnabled) {
            return;
        }
        if (!initialized) {
            return;
        }
        if (sound < 0) {
            return;
        }
        GLLib.openPack(path);
        byte[] stream = GLLib.readBytes(sound);
        int size = GLLib.packDataSize;
        if (!(FeatureFlags.soundEnabled && initialized)) return;
        if (stream == null) return;
        if (stream.length <= 0) return;
        soundData[sound] = stream;
        soundSizes[sound] = size;
    }

    /**
     * Five ints per slot and soundQueueSize slots per channel: size 8, channel 1, slot 2 gives 40
     * + 10 = 50.
     */
    private static final int queueIndex(int channel, int slot) {
        return FeatureFlags.soundQueueSize * channel * 5 + slot * 5;
    }

    /**
     * Stores value as the slot's current value, which the ramps in tick step from, and reports
     * whether the player offers MIDIControl.
     */
    private static boolean applyEffect(int channel, int effectSlot, int value) {
        if (!initialized) return false;
        if (FeatureFlags.soundRampsEnabled) {
            effectData[((channel << 4) + effectSlot) * 9 + 3] = value;
        }
        return FeatureFlags.soundControlsEnabled && players[channel].getControl("MIDIControl") != null;
    }

    /**
     * Types 0 and 1 clear the slot's mask bit. Any other type zeroes target and rate and sets the
     * bit, so tick visits the slot.
     */
    private static void setEffect(int type, int channel, int effectSlot) {
        if (!FeatureFlags.soundRampsEnabled) {
            return;
        }
        int idx = ((channel << 4) + effectSlot) * 9;
        effectData[idx] = type;
        if (type != 0 && type != 1) {
            effectData[idx + 1] = 0;
            effectData[idx + 2] = 0;
            effectMask[channel] = effectMask[channel] | 1 << effectSlot;
            return;
        }
        effectMask[channel] = effectMask[channel] & ~(1 << effectSlot);
    }

    /**
     * Allocates per-channel state, starts each effect slot at type 0 with current value 127,
     * empties the queues and sets initialized. In threaded mode it also starts the worker.
     */
    static void init() {
        if (!FeatureFlags.soundEnabled) {
            return;
        }
        players = new a.a.c.Player[channelCount];
        channelSound = new int[channelCount];
        channelPriority = new int[channelCount];
        channelState = new int[channelCount];
        channelVolume = new int[channelCount];
        channelLoops = new int[channelCount];
        commandQueue = new int[channelCount * FeatureFlags.soundQueueSize * 5];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        command = new int[6];
        if (FeatureFlags.soundRampsEnabled) {
            volumeRamp = new int[channelCount * 3];
            tempoRamp = new int[channelCount * 3];
            effectData = new int[(channelCount << 4) * 9];
            effectMask = new int[channelCount];
            channelEnded = new boolean[channelCount];
            int i = 0;
            while (i < channelCount) {
                effectMask[i] = 0;
                volumeRamp[i * 3] = 0;
                tempoRamp[i * 3] = 0;
                channelEnded[i] = false;
                int j = 0;
                while (j < 16) {
                    int idx = ((i << 4) + j) * 9;
                    effectData[idx] = 0;
                    effectData[idx + 3] = 127;
                    ++j;
                }
                ++i;
            }
            pendingTicks = 0;
        }
        int i = 0;
        while (i < channelCount) {
            channelSound[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
            ++i;
        }
        SoundManager.soundCount = 79;
        soundData = new byte[soundCount][];
        SoundManager.soundSizes = new int[soundCount];
        SoundManager.masterVolume = 100;
        SoundManager.initialized = true;
        if (!FeatureFlags.soundThreaded) return;
        instance = new SoundManager();
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * Drops the sound's bytes and closes the pack.
     */
    static void unloadSound(int sound) {
        if (!FeatureFlags.soundEnabled) return;
        if (!initialized) return;
        if (sound < 0) return;
        soundData[sound] = null;
        GLLib.closePack();
    }

    /**
     * Queues a stop on every channel and tries to run it now. Without threading, startUpdates
     * ticks once. With threading, a direct tick happens only while GLLib.suspended, twice in that
     * case; otherwise the worker drains the queues on its next pass.
     */
    static void stopAll() {
        if (!FeatureFlags.soundStopAllEnabled) {
            return;
        }
        try {
            int channel = 0;
            while (channel < channelCount) {
                SoundManager.resetChannel(channel);
                ++channel;
            }
            if (!FeatureFlags.soundThreaded) {
                SoundManager.startUpdates();
            } else if (GLLib.suspended) {
                SoundManager.tick();
            }
            if (FeatureFlags.soundThreaded) {
                if (!GLLib.suspended) return;
                SoundManager.tick();
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Fades the channel toward 0 by targetVolume per 1000 units of dt, at least 1 per pass, and
     * mode 4 resets the channel on arrival. Rate 100 with dt 40 steps by 4, so a volume of 80
     * reaches 0 in 20 passes.
     */
    static void setVolumeTarget(int channel, int targetVolume) {
        if (!FeatureFlags.soundRampsEnabled) return;
        if (!initialized) return;
        SoundManager.setVolumeRamp(4, channel, targetVolume);
    }

    /**
     * True only when the player exists and its state is 400.
     */
    protected static boolean isPlaying(int channel) {
        if (!FeatureFlags.soundEnabled) return false;
        if (!initialized) return false;
        if (channel >= channelCount) return false;
        if (players[channel] == null) return false;
        if (!(players[channel].getState() == 400)) return false;
        return true;
    }

    /**
     * Counts blanked entries too.
     */
    static final int getQueuedCount(int channel) {
        return queueCount[channel];
    }

    /**
     * Drains every channel's queue, then advances volume, tempo and effect ramps. channelState
     * values: 0 no player, 1 player ready or stopped, 2 playing, 3 paused. In threaded mode inTick
     * turns away a call from stopAll that arrives while another tick is running.
     */
    private static void tick() {
        if (!FeatureFlags.soundEnabled) return;
        if (!initialized) return;
        if (FeatureFlags.soundThreaded) {
            synchronized (SoundManager.class) {
                if (inTick) return;
                inTick = true;
            }
        }
        for (int channel = 0; channel < channelCount; channel++) {
            SoundManager.dequeueCommand(channel, command);
            if (command[5] > 0) {
                // A channel marked playing whose player has stopped drops to 1 before commands
                // run, so playSound's priority check no longer blocks new sounds.
                if (channelState[channel] == 2) {
                    boolean playing = false;
                    try {
                        playing = SoundManager.isPlaying(channel);
                    }
                    catch (Exception e) {
                    }
                    if (!playing) {
                        channelState[channel] = 1;
                    }
                }
                // Runs until dequeueCommand reports an empty queue. command[5] holds the count
                // before removal, so the last command is still handled.
                while (command[5] > 0) {
                    try {
                        // Opcodes: 1 load, 2 stop and release, 3 load and start, 4 stop keeping
                        // the player, 5 pause, 6 resume. Blanked 0 entries fall to default.
                        switch (command[0]) {
                            case 1: {
                                SoundManager.playSound(channel, command[1], command[2]);
                                break;
                            }
                            case 2: {
                                SoundManager.stopPlayer(channel);
                                break;
                            }
                            case 3: {
                                int sound = command[1];
                                int priority = command[2];
                                int loops = command[4];
                                int volume = command[3];
                                // While GLLib.suspended the request is dropped, not kept for
                                // later.
                                if (FeatureFlags.soundEnabled && !GLLib.suspended) {
                                    SoundManager.playSound(channel, sound, priority);
                                    if (!GLLib.suspended) {
                                        // Starts only a freshly prepared or stopped player. A
                                        // sound refused for priority, or the same sound already
                                        // playing, keeps state 2 and is not restarted.
                                        if (channelState[channel] == 1 && players[channel] != null) {
                                            // A loop count of 0 is passed to the player as -1.
                                            if (loops == 0) {
                                                players[channel].setLoopCount(-1);
                                            } else {
                                                players[channel].setLoopCount(loops);
                                            }
                                            if (FeatureFlags.volumeControlEnabled) {
                                                ((a.a.c.a.VolumeControl) players[channel].getControl("VolumeControl")).setLevel(masterVolume * volume * 100 / 10000);
                                            }
                                            if (FeatureFlags.rewindOnPlay) {
                                                players[channel].setMediaTime(0L);
                                            }
                                            players[channel].start();
                                            channelState[channel] = 2;
                                            channelVolume[channel] = volume;
                                            channelLoops[channel] = loops;
                                            channelPriority[channel] = priority;
                                            channelSound[channel] = sound;
                                        }
                                    }
                                }
                                break;
                            }
                            // The player stays, so a later command 3 for the same sound restarts
                            // it without reloading.
                            case 4: {
                                if (players[channel] == null) break;
                                players[channel].stop();
                                channelState[channel] = 1;
                                break;
                            }
                            case 5: {
                                // Pausing sets state 3, so command 6 resumes only a paused
                                // channel.
                                if (channelState[channel] != 2) break;
                                if (players[channel] == null) break;
                                players[channel].stop();
                                channelState[channel] = 3;
                                break;
                            }
                            case 6: {
                                if (channelState[channel] != 3) break;
                                if (players[channel] == null) break;
                                players[channel].start();
                                channelState[channel] = 2;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    catch (Exception e) {
                    }
                    SoundManager.dequeueCommand(channel, command);
                }
            }
            // Ramp pass for this channel, using the accumulated frame time as dt.
            if (FeatureFlags.soundRampsEnabled && FeatureFlags.soundRampsEnabled && (pendingTicks += GLLib.frameDelta) >= 0) {
                int dt = pendingTicks;
                pendingTicks = 0;
                long mediaTime = SoundManager.getMediaTime(channel);
                // A media time of at most dt * 1000 marks the channel, so held effects and tempo
                // are reapplied below.
                if (mediaTime >= 0L && mediaTime <= dt * 1000) {
                    channelEnded[channel] = true;
                }
                try {
                    // Channels not playing skip the ramps and keep channelEnded for a later pass.
                    if (!SoundManager.isPlaying(channel)) continue;
                }
                catch (Exception e) {
                    continue;
                }
                int base = channel * 3;
                int vMode = volumeRamp[base];
                if (vMode != 0 && vMode != 1) {
                    int vTarget = volumeRamp[base + 1];
                    int newVol;
                    try {
                        int curVol = SoundManager.getVolumeLevel(channel);
                        int vStep;
                        // The step per pass is rate * dt / 1000, at least 1: rate 50 with dt 40
                        // gives 2.
                        if (1 > volumeRamp[base + 2] * dt / 1000) {
                            vStep = 1;
                        } else {
                            vStep = volumeRamp[base + 2] * dt / 1000;
                        }
                        // Moves toward the target without passing it: 10 toward 0 by 4 gives 6,
                        // and 2 toward 0 gives 0.
                        if (curVol < vTarget) {
                            newVol = vTarget < curVol + vStep ? vTarget : vStep + curVol;
                        } else {
                            newVol = vTarget > curVol - vStep ? vTarget : curVol - vStep;
                        }
                        SoundManager.setVolume(channel, newVol);
                    }
                    catch (Exception e) {
                        // A failed step counts as arrival, so the ramp ends.
                        newVol = vTarget;
                    }
                    if (newVol == vTarget) {
                        // Mode 4 is a fade-out that resets the channel on arrival.
                        if (vMode == 4) {
                            SoundManager.resetChannel(channel);
                        }
                        SoundManager.setVolumeRamp(0, channel, 0);
                    }
                }
                int tMode = tempoRamp[base];
                if (tMode != 0 && tMode != 1) {
                    int tTarget = tempoRamp[base + 1];
                    int tCur = -1;
                    try {
                        tCur = SoundManager.getTempo(channel);
                        int tStep;
                        if (1 > tempoRamp[base + 2] * dt / 1000) {
                            tStep = 1;
                        } else {
                            tStep = tempoRamp[base + 2] * dt / 1000;
                        }
                        if (tCur < tTarget) {
                            tCur = tTarget < tCur + tStep ? tTarget : tCur + tStep;
                        } else {
                            tCur = tTarget > tCur - tStep ? tTarget : tCur - tStep;
                        }
                        SoundManager.hasTempoControl(channel, tCur);
                    }
                    catch (Exception e) {
                        SoundManager.setTempoRamp(0, channel);
                    }
                    // Ends the ramp in mode 1, keeping the target, when the tempo is unknown or
                    // within 500 of it.
                    if (tCur < 0 || (tCur - tTarget < 0 ? -(tCur - tTarget) : tCur - tTarget) < 500) {
                        SoundManager.setTempoRamp(1, channel);
                    }
                } else if (channelEnded[channel] && tMode == 1) {
                    try {
                        int tTarget = tempoRamp[base + 1];
                        int tCur = SoundManager.getTempo(channel);
                        if ((tCur - tTarget < 0 ? -(tCur - tTarget) : tCur - tTarget) >= 500) {
                            SoundManager.hasTempoControl(channel, tTarget);
                        }
                    }
                    catch (Exception e) {
                    }
                }
                // A marked channel visits all 16 slots; otherwise only slots with a mask bit are
                // visited.
                if (effectMask[channel] != 0 || channelEnded[channel]) {
                    int slot = 0;
                    while (slot < 16) {
                        if ((effectMask[channel] & 1 << slot) != 0 || channelEnded[channel]) {
                            int idx = ((channel << 4) + slot) * 9;
                            int type = effectData[idx];
                            switch (type) {
                                case 1: {
                                    // Hold: the stored target is applied again only on a marked
                                    // channel.
                                    if (channelEnded[channel]) {
                                        int value = effectData[idx + 1];
                                        try {
                                            SoundManager.applyEffect(channel, slot, value);
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    // Ramp: steps the current value toward the target like the
                                    // volume ramp, then turns into a hold of that target.
                                    int target = effectData[idx + 1];
                                    int current = effectData[idx + 3];
                                    int step;
                                    if (1 > effectData[idx + 2] * dt / 1000) {
                                        step = 1;
                                    } else {
                                        step = effectData[idx + 2] * dt / 1000;
                                    }
                                    int next;
                                    if (current < target) {
                                        next = target < current + step ? target : step + current;
                                    } else {
                                        next = target > current - step ? target : current - step;
                                    }
                                    try {
                                        SoundManager.applyEffect(channel, slot, next);
                                    }
                                    catch (Exception e) {
                                        next = target;
                                    }
                                    if (next == target) {
                                        SoundManager.setEffect(1, channel, slot);
                                    }
                                    break;
                                }
                                case 6:
                                case 7: {
                                    // Type 6 steps toward the target and type 7 toward 0, capped
                                    // at one step per pass: 100 toward 40 by 6 gives 94.
                                    int target = type == 6 ? effectData[idx + 1] : 0;
                                    int current = effectData[idx + 3];
                                    if (current != target) {
                                        int step;
                                        if (1 > effectData[idx + 2] * dt / 1000) {
                                            step = 1;
                                        } else {
                                            step = effectData[idx + 2] * dt / 1000;
                                        }
                                        if (current < target) {
                                            if (target >= current + step) {
                                                target = current + step;
                                            }
                                        } else if (target <= current - step) {
                                            target = current - step;
                                        }
                                        try {
                                            SoundManager.applyEffect(channel, slot, target);
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                    // The countdown at [8] runs down by dt and triggers the phase
                                    // change below once it reaches 0 or less.
                                    effectData[idx + 8] -= dt;
                                    if (effectData[idx + 8] <= 0) {
                                        // Alternate between the two phases with a random duration
                                        boolean toPhaseSix = type == 7;
                                        if (FeatureFlags.soundRampsEnabled) {
                                            int pos = ((channel << 4) + slot) * 9;
                                            int phase = effectData[pos];
                                            if (phase != 6 && phase != 7) {
                                                break;
                                            }
                                            // Leaving type 7 draws the next duration from [4] and
                                            // [5] + 1; leaving type 6 draws it from [6] and [7] +
                                            // 1.
                                            if (toPhaseSix) {
                                                effectData[pos] = 6;
                                                effectData[pos + 8] = GLLib.random(effectData[pos + 4], effectData[pos + 5] + 1);
                                                break;
                                            }
                                            effectData[pos] = 7;
                                            effectData[pos + 8] = GLLib.random(effectData[pos + 6], effectData[pos + 7] + 1);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        ++slot;
                    }
                    // Cleared once the slots have been visited.
                    channelEnded[channel] = false;
                }
            }
        }
        // inTick is cleared only in threaded mode, where it was set.
        if (!FeatureFlags.soundThreaded) return;
        inTick = false;
    }

    /**
     * Must run before createLayer and initLayer, which do nothing until layersReady is set. Tiles are
     * fixed at 40 by 40 pixels.
     */
    static void initLayers(int width, int height) {
        SoundManager.layerConfig = new int[8];
        // Reallocates every per-layer array, dropping any earlier layers.
        SoundManager.layerState = new int[layerCount][20];
        SoundManager.layerSprites = new Texture[layerCount][1];
        SoundManager.layerGraphics = new Graphics[layerCount][1];
        SoundManager.layerData = new byte[layerCount][2][];
        SoundManager.layerRenderers = new SpriteSheet[layerCount];
        SoundManager.layerConfig[2] = 40;
        SoundManager.layerConfig[4] = 0;
        SoundManager.layerConfig[5] = 40;
        SoundManager.layerConfig[7] = 0;
        if (FeatureFlags.layerRectsEnabled) {
            SoundManager.layerRects = new int[layerCount][layerRectCount][4];
        }
        // View size in pixels, used as the unscaled view and in the bottom-origin and clamp
        // arithmetic.
        SoundManager.layerConfig[0] = width;
        SoundManager.layerConfig[1] = height;
        layersReady = true;
    }

    /**
     * Returns -1 before init or when the channel has nothing loaded.
     */
    static int getCurrentSound(int channel) {
        if (!initialized) return -1;
        if (channelSound == null) return -1;
        return channelSound[channel];
    }

    /**
     * Mode 1 keeps target and rate so tick can restore the tempo; other modes clear both.
     */
    private static void setTempoRamp(int mode, int channel) {
        if (!FeatureFlags.soundRampsEnabled) return;
        int base = channel * 3;
        tempoRamp[base] = mode;
        if (mode == 1) return;
        tempoRamp[base + 1] = 0;
        tempoRamp[base + 2] = 0;
    }

    /**
     * Stored x offset, already clamped by setLayerOffset.
     */
    static final int getLayerX(int layer) {
        return layerState[layer][13];
    }

    /**
     * Undoes setLayerOffset's bottom-origin transform: a stored 380 on a 960 layer with a 480 view
     * gives back 100.
     */
    static final int getLayerY(int layer) {
        if (!SoundManager.hasFlag(layer, 8)) {
            return layerState[layer][14];
        }
        return layerState[layer][6] - layerConfig[1] - layerState[layer][14];
    }

    /**
     * Inverse of setVolume's scaling, level * 100 / masterVolume: level 25 at master 50 reads as
     * 50. Any failure, a null player included, gives 0.
     */
    private static int getVolumeLevel(int channel) {
        if (!FeatureFlags.soundEnabled) return 0;
        if (!initialized) return 0;
        int level = 0;
        try {
            if (players[channel] == null) {
            }
            level = ((a.a.c.a.VolumeControl) players[channel].getControl("VolumeControl")).getLevel() * 100 * 100 / (masterVolume * 100);
        }
        catch (Exception e) {
        }
        return level;
    }

    static final int getLayerWidth(int layer) {
        return layerState[layer][5];
    }

    /**
     * Returns -1 before init, with controls disabled, without TempoControl or on failure.
     */
    private static int getTempo(int channel) {
        int tempo = -1;
        if (!initialized) return tempo;
        if (!FeatureFlags.soundControlsEnabled) return tempo;
        try {
            a.a.b.TempoControl control = (a.a.b.TempoControl) players[channel].getControl("TempoControl");
            if (control == null) return tempo;
            return control.getTempo();
        }
        catch (Exception e) {
            return tempo;
        }
    }

    /**
     * Applies the level to the player without updating channelVolume.
     */
    static void setVolume(int channel, int volume) {
        if (!FeatureFlags.soundEnabled) return;
        if (!initialized) return;
        if (players[channel] == null) return;
        try {
            if (players[channel] != null && FeatureFlags.volumeControlEnabled) {
                ((a.a.c.a.VolumeControl) players[channel].getControl("VolumeControl")).setLevel(masterVolume * volume * 100 / 10000);
            }
        }
        catch (Exception e) {
        }
    }

    static final int getScalePercent() {
        return scalePercent;
    }

    /**
     * Frame time times tickDuration: a frame time of 2 at 40 ms per unit lasts 80. Returns 0 with
     * no animation.
     */
    private int getFrameDuration() {
        return sequenceIndex >= 0 ? sequence.getFrameTime(sequenceIndex, currentIndex) * tickDuration : 0;
    }

    /**
     * No animation counts as finished; an endless loop never does.
     */
    final boolean isFinished() {
        return sequenceIndex < 0 ? true : loopsLeft < 0 ? false : finished;
    }

    /**
     * Animation index 6, looping forever.
     */
    final void startDefaultAnimation() {
        setAnimation(6, -1);
    }

    final void setPosition(int x, int y) {
        this.positionX = x;
        this.positionY = y;
    }

    final SpriteSheet getSequence() {
        return sequence;
    }

    /**
     * Returns to no animation, finished, one pass, and no palette, scale or alpha.
     */
    final void reset() {
        positionX = 0;
        positionY = 0;
        sequenceIndex = -1;
        currentIndex = 0;
        sequence = null;
        drawFlags = 0;
        elapsed = 0;
        loopsLeft = 1;
        palette = -1;
        finished = true;
        if (FeatureFlags.animScaleEnabled) {
            scale = -1;
        }
        if (FeatureFlags.animBlendEnabled) {
            alpha = -1;
        }
    }

    final int getSequenceIndex() {
        return sequenceIndex;
    }

    /**
     * Opens the scale effect (13) when a scale is set, otherwise the blend effect (12) with
     * alpha. An effect already active is neither reopened nor ended here. A palette other than
     * -1 is used for this draw only.
     */
    final void draw() {
        if (sequenceIndex >= 0 && !finished) {
            boolean effectActive;
            if (FeatureFlags.animScaleEnabled || FeatureFlags.animBlendEnabled) {
                if (FeatureFlags.animScaleEnabled && scale != -1 && scale != 100 && !GLLib.isEffectActive(13)) {
                    GLLib.beginEffect(13);
                    GLLib.setEffectScale(scale);
                    if (FeatureFlags.animBlendEnabled && alpha != -1) {
                        GLLib.setEffectParam(13, 2, alpha);
                    }
                    effectActive = true;
                } else if (!FeatureFlags.animBlendEnabled || alpha == -1 || GLLib.isEffectActive(12)) {
                    effectActive = false;
                } else {
                    GLLib.beginEffect(12);
                    GLLib.setEffectParam(12, 1, alpha);
                    effectActive = true;
                }
            } else {
                effectActive = false;
            }
            if (palette != -1) {
                // The sheet's palette is restored after the draw.
                int savedPalette = sequence.getPalette();
                sequence.setPalette(palette);
                sequence.drawAnimFrame(GLLib.graphics, sequenceIndex, currentIndex, positionX, positionY, drawFlags);
                sequence.setPalette(savedPalette);
            } else {
                sequence.drawAnimFrame(GLLib.graphics, sequenceIndex, currentIndex, positionX, positionY, drawFlags);
            }
            // Effects are ended only when this call opened one.
            if ((FeatureFlags.animScaleEnabled || FeatureFlags.animBlendEnabled) && effectActive) {
                GLLib.endEffects();
            }
        }
    }

    /**
     * Frame count when inFrames; otherwise the sum of frame times in frame-time units, not
     * milliseconds. Returns -1 with no animation.
     */
    final int getLength(boolean inFrames) {
        int frame = 0;
        if (sequence == null) {
            GLLib.assertFailed();
        }
        int length;
        if (sequenceIndex >= 0) {
            if (inFrames) {
                length = sequence.getFrameCount(sequenceIndex);
            } else {
                length = 0;
                for (; frame < sequence.getFrameCount(sequenceIndex); frame++) {
                    length += sequence.getFrameTime(sequenceIndex, frame);
                }
            }
        } else {
            length = -1;
        }
        return length;
    }

    final void setPalette(int palette) {
        this.palette = palette;
    }

    /**
     * Wraps frame by the frame count and restarts its timing: with 7 frames, 9 gives 2. Returns -1
     * and changes nothing when there is no animation.
     */
    final int setFrame(int frame) {
        int index;
        if (sequenceIndex < 0) {
            index = -1;
        } else {
            index = frame % getLength(true);
            currentIndex = index;
            elapsed = 0;
        }
        return index;
    }

    /**
     * Consumes elapsed time across as many frames as it covers: with 80-ms frames and 170 elapsed,
     * it moves two frames and keeps 10. dt is added after stepping, so it takes effect on the next
     * call.
     */
    final void update(int dt) {
        if (!finished && sequenceIndex >= 0) {
            int duration = getFrameDuration();
            // With stopOnZeroFrameTime, a zero-length frame stops all advancing, and no time is
            // added.
            if (!FeatureFlags.stopOnZeroFrameTime || duration != 0) {
                while (elapsed >= duration) {
                    elapsed -= duration;
                    // After the last frame the animation ends there if no passes are left;
                    // otherwise it restarts from frame 0. A negative loopsLeft is never
                    // decremented.
                    if (currentIndex < sequence.getFrameCount(sequenceIndex) - 1) {
                        currentIndex++;
                    } else {
                        if (loopsLeft == 0) {
                            finished = true;
                            break;
                        }
                        if (loopsLeft > 0) {
                            loopsLeft--;
                        }
                        currentIndex = 0;
                    }
                    duration = getFrameDuration();
                    // Without the flag, zero-length frames are passed through within the same
                    // call.
                    if (FeatureFlags.stopOnZeroFrameTime && duration == 0) {
                        break;
                    }
                }
                elapsed += dt;
            }
        }
    }

    /**
     * Restarts only when finished or when the index changes, so calling it again for a running
     * animation keeps its frame and loop count. loops 0 asserts; a negative count loops forever.
     */
    final void setAnimation(int animation, int loops) {
        if (sequence == null) {
            GLLib.assertFailed();
        }
        if (animation >= sequence.getAnimationCount()) {
            GLLib.assertFailed();
        }
        if (loops == 0) {
            GLLib.assertFailed();
        }
        if (finished || animation != sequenceIndex) {
            sequenceIndex = animation;
            tickDuration = tickMillis;
            setFrame(0);
            loopsLeft = loops - 1;
            finished = false;
        }
    }

    /**
     * Worker loop: ticks, then sleeps 1000 / soundUpdateRate ms, which is 50 at 20 updates a
     * second; sleep failures are ignored.
     */
    @Override
    public final void run() {
        while (thread != null) {
            SoundManager.tick();
            try {
                Thread.sleep(1000 / FeatureFlags.soundUpdateRate);
            }
            catch (Exception e) {
            }
        }
    }

    final int getCurrentFrame() {
        return currentIndex;
    }

    final int getFrameCount() {
        return getLength(true);
    }

    static {
        SoundManager.tickMillis = 1000 / FeatureFlags.frameRate;
        channelCount = FeatureFlags.soundChannelCount;
        SoundManager.layersReady = false;
        SoundManager.layerCount = FeatureFlags.tileLayerCount;
        SoundManager.activeLayer = -1;
        SoundManager.secondaryLayer = -1;
        layerRectCount = FeatureFlags.maxLayerRects;
        SoundManager.scalePercent = 100;
    }
}
