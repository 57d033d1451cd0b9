package com.solsatra.android.GAND.GloftTR2M.S800x480;

/**
 * The actors of a level and the world they live in: the player, the enemies and the other actors
 * built from the level's records, the runtime actors (coins, effects), the camera and the tables
 * of pack "/6". updateWorld runs the world each frame and drawWorld draws it.
 *
 * Kinds: 0 is the player, a kind whose enemyHp entry is above 0 is an enemy, 3 is a checkpoint,
 * 9 a tutorial point (params 6 to 9: the kind of step, its step, the first and last line of its
 * explanation; the player crossing its column starts that step, state 31),
 * 501 to 505 draw tile layers 0 to 4 (500 and 506 draw nothing); the runtime kinds are -2 (coin),
 * -3 (the shared walk-to marker), -4 (effect, its type in mode) and -7 (camera pan to its child).
 * A cell of the collision map is free when getTileType gives 0 or TILE_END; TILE_END is the
 * level's end. Positions are world pixels; velocities are pixels per frame times 256.
 * In a challenge (stages 8 to 10) the enemies come in waves, counted in GameEngine.challengeWave;
 * each hit on an enemy adds to the challenge's score, GameEngine.challengeHits.
 */
final class GameWorld {
    static GameWorld player;
    static GameWorld partner;
    static GameWorld focusEntity;
    // The actor the camera is locked on, null when it follows the player.
    static GameWorld current;
    static GameWorld tempActor;
    static GameWorld[] actors = new GameWorld[128];
    // Heads of the linked lists: [1] the level's actors in creation order, [0] the runtime actors.
    static GameWorld[] entityList = new GameWorld[2];
    static int childSlotA;
    static int slotItem;
    static int partIndex;
    static int cameraX;
    static int cameraY;
    static int cameraStepX;
    static int cameraStepY;
    static int scalePercent = 100;
    static int speedScale = 256;
    static int selectedSlot;
    static int weaponLevel;
    static int armorLevel;
    static int currentWeapon;
    static int shieldLevel;
    static byte[] saveHeader = new byte[12];
    static int[] levelValues;
    static int[] sharedCounters = new int[16];
    static int aimIndex = -1;
    static int lastAimIndex = -1;
    static boolean moveHeld;
    static boolean fireHeld;
    static boolean chargeHeld;
    static long actionStartTime;
    static boolean chargeButtonDown;
    static boolean fireButtonDown;
    static boolean loaded;
    static boolean paused;
    static boolean flagged;
    static boolean active2;
    static boolean hintsEnabled = true;
    static int activeObject = -1;
    static int activePointer = -1;
    static int[][] cellGrid;
    static int[] levelData;
    static int[] ammoCounts;
    static int[] costs;
    static int[] animTableA;
    static int[] defaultFrames;
    static int[] animTableDefault;
    static int[] fireFrames;
    static int[] animTableG;
    static int[] jumpFrames;
    static int[] animTableH;
    static int[] frameIds;
    static int[] animTableB;
    static int[] animDelays;
    static int[] animTableD;
    static int[] levelStats;
    static int[] penaltyTable;
    static int[] edgeLeft;
    static int[] animTableE;
    static int[] edgeRight;
    static int[] animTableC;
    static int[] deathFrames;
    static int[] animTableF;
    // Per kind: enemyHp the hit points (0 = not an enemy), enemyLimits the damage of its attack
    // before armour, enemyIds the coins it drops.
    static int[] enemyIds;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyState;
    static int[] enemyHp;
    static int[] enemyLimits;
    static int[][] entryLinks;
    static int[][] exitLinks;
    // Sprite id to sprite slot for the kinds that name an extra sheet; -1 is no sheet.
    static int[] kindsC;
    static int[] kindsD;
    static int[] kindsF;
    static int[] frameSteps;
    static int[] animFrames2;
    static int[] attackFrames;

    private static final int TILE_END = 2;
    private static final int CELL = 40;
    private static final int MODE_NORMAL = 0x20000;
    private static final int STATE_ATTACK = 8;
    private static final int STATE_DONE = 20;
    private static final int STATE_HURT = 22;
    private static final int STATE_TILT = 10;
    private static final int STATE_DEAD = 103;
    private static final int TUTORIAL = 9;
    private static final int ANIM_IDLE = 40;
    private static final int ANIM_WALK = 41;
    private static final int ANIM_ATTACK = 43;
    private static final int ANIM_HURT = 44;
    private static final int ANIM_DEAD = 45;
    private static final int PLAYER_DAMAGE = 10;
    private static final int SPECIAL_DAMAGE = 30;
    private static final int[] DIR_X = { 256, 181, 0, -181, -256, -181, 0, 181 };
    private static final int[] DIR_Y = { 0, 181, 256, 181, 0, -181, -256, -181 };
    private static boolean cameraScripted;
    private static boolean stickHeld;
    private static int lockX;
    private static int lockY;
    private static int shake;
    private static PathFinder pathFinder;

    int kind;
    int id;
    int[] params;
    GameWorld next;
    GameWorld linked = this;
    int posX;
    int posY;
    int anchorX;
    int anchorY;
    int velX;
    int velY;
    int armedState;
    int accelZ;
    int state;
    int mode;
    int stateTimer;
    int counter;
    int frame;
    int flags;
    int animFrame;
    int hashSeed = 0xFADEBEAD;
    int scriptKey = -1;
    int weaponId;
    int[] stats;
    SoundManager anim;
    GameWorld[] children;
    GameWorld[] heldObjects;
    GameWorld[] parts;
    boolean[] attackLatched;
    boolean[] keyPressed;
    private int control;
    private boolean flipped;
    private int pathX;
    private int pathY;

    private GameWorld(int kind, int x, int y) {
        this.kind = kind;
        posX = anchorX = x;
        posY = anchorY = y;
        int slot = kind >= 0 && kind < ShortTable.spriteSlots.length ? ShortTable.spriteSlots[kind] : kind == -2 || kind == -4 ? 12 : -1;
        // Every actor has an animator (the tutorial reads them all); one without a sheet plays nothing.
        anim = new SoundManager(slot >= 0 ? GameEngine.sprites[slot] : null, 0, 0);
    }

    // ---- building and removing actors

    /**
     * Builds an actor from a level record: params = {id, x, y, animation, flags, animation frame,
     * ...}. Kind 0 becomes the player.
     */
    static GameWorld createFromData(int kind, int[] params) {
        GameWorld a = new GameWorld(kind, params[1], params[2]);
        a.id = params[0];
        a.params = params;
        a.flags = params[4];
        a.animFrame = params[5];
        if (kind == 0) {
            a.initPlayer();
            a.stats[0] = a.stats[1] = a.getMaxHealth();
        } else if (isEnemyKind(kind)) {
            a.stats = new int[] { enemyHp[kind] };
        }
        if (params[3] >= 0) {
            a.setAnim(params[3]);
        }
        a.link();
        return a;
    }

    /**
     * Builds a runtime actor; coins are never saved.
     */
    static GameWorld create(int kind, int x, int y) {
        GameWorld a = new GameWorld(kind, x, y);
        if (kind == -2) {
            a.flags = 0x20000000;
            a.setAnim(0);
        }
        a.link();
        return a;
    }

    private void initPlayer() {
        player = this;
        mode = MODE_NORMAL;
        stats = new int[12];
        // HUD buttons (isItemUnlocked): every unlock bit but 128, button 23 (zone 8), which only the
        // tutorial's step 7 gives (command 1013).
        stats[6] = 127;
        children = new GameWorld[1];
        heldObjects = new GameWorld[1];
        parts = new GameWorld[] { this };
        attackLatched = new boolean[2];
        keyPressed = new boolean[1];
    }

    private void link() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) {
                actors[i] = this;
                break;
            }
        }
        int list = kind >= 0 ? 1 : 0;
        if (entityList[list] == null) {
            entityList[list] = this;
        } else {
            GameWorld last = entityList[list];
            while (last.next != null) {
                last = last.next;
            }
            last.next = this;
        }
    }

    private void remove() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == this) {
                actors[i] = null;
            }
        }
        int list = kind >= 0 ? 1 : 0;
        if (entityList[list] == this) {
            entityList[list] = next;
        } else {
            for (GameWorld a = entityList[list]; a != null; a = a.next) {
                if (a.next == this) {
                    a.next = next;
                }
            }
        }
        if (current == this) {
            current = null;
        }
        if (tempActor == this) {
            tempActor = null;
        }
    }

    /**
     * Ids of zero or below never match.
     */
    static GameWorld findById(int id) {
        if (id > 0) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].id == id) {
                    return actors[i];
                }
            }
        }
        return null;
    }

    /**
     * Removes the effects of one type.
     */
    static void removeGroup(int type) {
        for (GameWorld a = entityList[0]; a != null; a = a.next) {
            if (a.kind == -4 && a.mode == type) {
                a.remove();
            }
        }
    }

    void explode() {
        create(-4, posX, posY).mode = 1;
        remove();
    }

    void kill() {
        remove();
    }

    void release() {
        remove();
    }

    /**
     * The player lets go of its target and stops.
     */
    void releaseHeld() {
        setChild(null);
        clearMotion();
    }

    /**
     * Drops every actor and the run's defeat count, wave and score; player keeps the last player
     * so that the HUD code never meets null.
     */
    static void removeAllActors() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        entityList[0] = entityList[1] = null;
        current = tempActor = null;
        GameEngine.defeatedCount = 0;
        GameEngine.challengeWave = GameEngine.challengeHits = 0;
    }

    /**
     * Unload: the level's checkpoint and path grid go with it.
     */
    static void releaseAll() {
        saveHeader = new byte[12];
        pathFinder = null;
        cameraX = cameraY = 0;
    }

    /**
     * Before a restore: the runtime actors go and the level's defeated actors come back, the
     * restore then decides their state.
     */
    static void prepareReset() {
        while (entityList[0] != null) {
            entityList[0].remove();
        }
        for (GameWorld a = entityList[1]; a != null; a = a.next) {
            if (!a.isActive()) {
                a.setState(0);
            }
        }
        shake = 0;
    }

    /**
     * The player is back on its feet with full health.
     */
    static void finishReset() {
        player.setStateFlags(MODE_NORMAL, 0);
        player.clearMotion();
        player.stats[0] = player.stats[1] = player.getMaxHealth();
        speedScale = 256;
    }

    // ---- boot and level start

    static void loadDefaults() {
        levelValues = new int[ShortTable.spriteSlots.length];
        for (int k = 0; k < levelValues.length; k++) {
            // position, stats, state, active
            levelValues[k] = 0x2 | 0x8 | 0x20 | 0x100;
        }
        kindsC = noSheets();
        kindsD = noSheets();
        kindsF = noSheets();
        frameSteps = noSheets();
        animFrames2 = noSheets();
        attackFrames = noSheets();
    }

    private static int[] noSheets() {
        int[] slots = new int[32];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        return slots;
    }

    /**
     * A player exists from boot on, before any level is loaded.
     */
    static void initState() {
        new GameWorld(0, 0, 0).initPlayer();
        scalePercent = 100;
        speedScale = 256;
    }

    /**
     * Number of stats a kind saves, at most max.
     */
    static int savedStatCount(int kind, int max) {
        return Math.min(kind == 0 ? 12 : isEnemyKind(kind) ? 1 : 0, max);
    }

    private static boolean isEnemyKind(int kind) {
        return enemyHp != null && kind >= 0 && kind < enemyHp.length && enemyHp[kind] > 0;
    }

    /**
     * Once after the level's records are built, also on a retry: the camera goes to the player.
     */
    static void initCamera() {
        current = null;
        cameraScripted = false;
        followCamera();
        applyCameraShake();
    }

    /**
     * End of the level load: the shop's items, the enemies' path grid and the camera.
     */
    static void startLevel() {
        shieldLevel = GameEngine.itemA;
        currentWeapon = weaponLevel;
        player.stats[0] = player.stats[1] = player.getMaxHealth();
        GameEngine.healthDrain = 2;
        int cols = GameEngine.mapWidth / CELL;
        int rows = GameEngine.mapHeight / CELL;
        pathFinder = null;
        if (cols * rows > 0 && cols * rows <= FeatureFlags.maxPathNodes) {
            byte[] grid = new byte[cols * rows];
            for (int i = 0; i < grid.length; i++) {
                grid[i] = (byte) (isSolid(i % cols * CELL, i / cols * CELL) ? 1 : 0);
            }
            pathFinder = new PathFinder();
            pathFinder.configure(cols, rows, grid, 10, 14, 0, 8);
        }
        initCamera();
    }

    // ---- each frame

    /**
     * The world update: input, every actor, the camera.
     */
    static void updateWorld() {
        moveHeld = fireHeld = chargeHeld = false;
        updateControls();
        player.setControl(fireHeld ? 16 : chargeHeld ? 15 : moveHeld ? 302 : 0);
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }
        if (GameEngine.isSpecialLevel()) {
            nextWave();
        }
        followCamera();
        applyCameraShake();
    }

    /**
     * Buttons 1 (zone 6, charge) and 2 (zone 7, fire), touched, held or let go as the engine reads
     * a zone, and the stick; keys the tutorial read before stay set.
     */
    static void updateControls() {
        updateTouchControls();
        if (isTouched(6)) {
            chargeHeld = true;
        }
        if (isTouched(7)) {
            fireHeld = true;
        }
        chargeButtonDown = chargeHeld;
        fireButtonDown = fireHeld;
        paused = GameEngine.isInRangeZone(10);
    }

    private static boolean isTouched(int zone) {
        return GameEngine.isInRangeZone(zone) || GameEngine.isZonePressed(zone) || GameEngine.isZoneReleased(zone);
    }

    /**
     * The stick is the knob's offset from its base; 8 directions, -1 inside the dead zone. The
     * knob follows the finger on the stick (the engine keeps it in stickTouchX, stickTouchY; 0, 0
     * once lifted) and goes back to its base when the finger lifts.
     */
    static void updateTouchControls() {
        if (GameEngine.stickTouchX != 0 || GameEngine.stickTouchY != 0) {
            GameEngine.knobX = GameEngine.stickTouchX;
            GameEngine.knobY = GameEngine.stickTouchY;
            stickHeld = true;
        } else if (stickHeld) {
            stickHeld = false;
            GameEngine.resetKnob();
        }
        int dx = GameEngine.knobX - GameEngine.stickBaseX;
        int dy = GameEngine.knobY - GameEngine.stickBaseY;
        aimIndex = distance(dx, dy) > 12 ? (int) Math.round(Math.atan2(dy, dx) * 4 / Math.PI) & 7 : -1;
        activePointer = aimIndex >= 0 ? 0 : -1;
        if (aimIndex >= 0) {
            moveHeld = true;
        }
    }

    void setControl(int code) {
        control = code;
    }

    /**
     * One step of this actor. Frozen (8) and script-driven (0x4000000) actors only count time.
     */
    void update() {
        stateTimer++;
        if (hasFlag(8 | 0x4000000)) {
            return;
        }
        if (this == player) {
            updatePlayer();
        } else if (isEnemyKind(kind)) {
            updateEnemy();
        } else if (kind == -2) {
            if (near(player, 40)) {
                GameEngine.addCoins(counter);
                remove();
            }
        } else if (kind == -4) {
            if (stateTimer == 1) {
                setAnim(mode);
                // The special power (types 8, 11, 14) strikes every enemy on screen.
                if (mode >= 8) {
                    for (int i = 0; i < actors.length; i++) {
                        GameWorld e = actors[i];
                        if (e != null && isEnemyKind(e.kind) && e.isActive() && isVisible(e.posX, e.posY)) {
                            e.hurt(SPECIAL_DAMAGE * (2 + GameEngine.itemB) / 2, player);
                            GameEngine.addScore(2003);
                        }
                    }
                }
            } else if (stateTimer > 20) {
                remove();
            }
        } else if (kind == -7) {
            GameWorld t = children == null ? null : children[0];
            if (t == null || near(t, 8)) {
                remove();
            } else {
                current = this;
                posX += (t.posX - posX) / 8;
                posY += (t.posY - posY) / 8;
            }
        } else if (kind == 3 && isActive() && near(player, 40)) {
            setState(STATE_DEAD);
            saveCheckpoint();
        } else if (kind == TUTORIAL && isActive() && Math.abs(player.posX - posX) <= 8 && !player.hasFlag(2048)) {
            setState(STATE_DEAD);
            GameEngine.tutorialType = params[6];
            GameEngine.tutorialStep = params[7];
            GameEngine.hintPosX = params[8];
            GameEngine.hintPosY = params[9];
            GameEngine.setLevel(31);
        }
    }

    private void updatePlayer() {
        if (state == STATE_DEAD || state == STATE_DONE) {
            return;
        }
        if (state == STATE_HURT || state == STATE_ATTACK) {
            velX = velX * 3 / 4;
            velY = velY * 3 / 4;
            if (stateTimer >= 10) {
                // The rest of a push goes too: below, a leftover velocity would turn the player.
                setState(0);
                velX = velY = 0;
            }
        } else {
            velX = velY = 0;
        }
        // Input moves the player only in its normal state and in state 10 (which a level's script
        // gives, and which outlasts it), outside hints (64) and cut-scenes (2048).
        if ((state == 0 || state == STATE_TILT) && !hasFlag(64 | 2048)) {
            if (control == 16 && !attackLatched[1]) {
                attackLatched[1] = true;
                attack(200, 2002);
            } else if (control == 15 && !attackLatched[0]) {
                attackLatched[0] = true;
                attack(90, 2001);
            } else {
                if (control == 302 && !keyPressed[0] && aimIndex >= 0) {
                    velX = DIR_X[aimIndex] * 6;
                    velY = DIR_Y[aimIndex] * 6;
                }
                // Tilt, where the engine lets it through (setTouchPosition): Y in state 10, X and Y
                // with the tilt flags.
                if (state == STATE_TILT || hasFlag(0x400000 | 0x800000)) {
                    velX += (int) (GameEngine.tiltX * 256);
                    velY += (int) (GameEngine.tiltY * 256);
                }
                if (velX != 0) {
                    setFacing(velX < 0);
                }
                setAnim(velX != 0 || velY != 0 ? ANIM_WALK : ANIM_IDLE);
            }
        }
        moveBy();
        if (!chargeHeld) {
            attackLatched[0] = false;
        }
        if (!fireHeld) {
            attackLatched[1] = false;
        }
        if (!moveHeld) {
            keyPressed[0] = false;
        }
        if (GameEngine.getTileType(posX, posY) == TILE_END) {
            skipLevel();
        }
    }

    /**
     * States: 0 waits for the player to come near, 1 chases on the path grid, 2 winds up a blow.
     */
    private void updateEnemy() {
        if (state == STATE_DEAD || player.state == STATE_DEAD || player.state == STATE_DONE) {
            return;
        }
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        switch (state) {
            case 0:
                if (distance(dx, dy) < 400) {
                    setState(1);
                }
                break;
            case 1:
                if (Math.abs(dx) <= 70 && Math.abs(dy) <= 30) {
                    clearMotion();
                    setState(2);
                    setAnim(2);
                    break;
                }
                if (stateTimer % 8 == 1) {
                    findStep();
                }
                int d = distance(pathX - posX, pathY - posY);
                if (d > 0) {
                    velX = (pathX - posX) * 3 * 256 / d;
                    velY = (pathY - posY) * 3 * 256 / d;
                    setFacing(velX < 0);
                }
                setAnim(1);
                break;
            case 2:
                if (stateTimer >= 15) {
                    if (Math.abs(dx) <= 70 && Math.abs(dy) <= 30) {
                        player.hurt(enemyLimits[kind], this);
                    }
                    setState(1);
                }
                break;
            case STATE_HURT:
                velX = velX * 3 / 4;
                velY = velY * 3 / 4;
                if (stateTimer >= 10) {
                    setState(1);
                }
                break;
        }
        moveBy();
    }

    /**
     * A challenge comes in waves: once its enemies are all down, challengeWave counts the wave and
     * they come back where the level put them, with full health.
     */
    private static void nextWave() {
        for (GameWorld e = entityList[1]; e != null; e = e.next) {
            if (isEnemyKind(e.kind) && e.isActive()) {
                return;
            }
        }
        GameEngine.challengeWave++;
        for (GameWorld e = entityList[1]; e != null; e = e.next) {
            if (isEnemyKind(e.kind)) {
                e.resetToStart();
                e.stats[0] = e.getMaxHealth();
                e.setState(0);
                e.setAnim(e.params[3]);
            }
        }
    }

    /**
     * The next cell centre on the way to the player, or the player itself without a grid.
     */
    private void findStep() {
        pathX = player.posX;
        pathY = player.posY;
        if (pathFinder != null && isOnMap(this) && isOnMap(player)) {
            pathFinder.findPath(posX / CELL, posY / CELL, player.posX / CELL, player.posY / CELL);
            int n = pathFinder.getPathLength();
            if (n > 2) {
                pathX = pathFinder.getPathX(n - 2) * CELL + (CELL >> 1);
                pathY = pathFinder.getPathY(n - 2) * CELL + (CELL >> 1);
            }
        }
    }

    private static boolean isOnMap(GameWorld a) {
        return a.posX >= 0 && a.posY >= 0 && a.posX < GameEngine.mapWidth && a.posY < GameEngine.mapHeight;
    }

    private static boolean isSolid(int x, int y) {
        int tile = GameEngine.getTileType(x, y);
        return tile != 0 && tile != TILE_END;
    }

    /**
     * Moves by the velocity, scaled by speedScale, one axis at a time; a solid cell stops that
     * axis.
     */
    private void moveBy() {
        int dx = velX * speedScale >> 16;
        int dy = velY * speedScale >> 16;
        if (dx != 0 && !isSolid(posX + dx, posY)) {
            posX += dx;
        }
        if (dy != 0 && !isSolid(posX, posY + dy)) {
            posY += dy;
        }
    }

    private boolean near(GameWorld a, int range) {
        return distance(a.posX - posX, a.posY - posY) <= range;
    }

    // ---- fight

    /**
     * Strikes the enemies in front within reach: the weapon tier raises the damage by half the
     * base per tier.
     */
    private void attack(int reach, int score) {
        setState(STATE_ATTACK);
        setAnim(ANIM_ATTACK);
        for (int i = 0; i < actors.length; i++) {
            GameWorld e = actors[i];
            if (e != null && isEnemyKind(e.kind) && e.isActive()) {
                int dx = flipped ? posX - e.posX : e.posX - posX;
                if (dx >= 0 && dx <= reach && Math.abs(e.posY - posY) <= 40) {
                    e.hurt(PLAYER_DAMAGE * (2 + weaponLevel) / 2, this);
                    GameEngine.addScore(score);
                }
            }
        }
    }

    /**
     * Takes damage (the player's armour tier takes off an eighth per tier) and is knocked away
     * from the hitter. The player's death leads to state 39 (in a challenge to its results, 36,
     * which then show it lost); a defeated enemy drops its coins.
     */
    private void hurt(int damage, GameWorld from) {
        int dir = posX < from.posX ? -1 : 1;
        if (this == player) {
            stats[0] -= damage * (8 - armorLevel) / 8;
            applyKnockback(dir * 12, 0, true);
        } else {
            stats[0] -= damage;
            GameEngine.challengeHits++;
            velX = dir * 12 << 8;
            setState(STATE_HURT);
            setAnim(3);
        }
        if (stats[0] <= 0) {
            stats[0] = 0;
            clearMotion();
            setState(STATE_DEAD);
            if (this == player) {
                setAnim(ANIM_DEAD);
                GameEngine.setLevel(GameEngine.isSpecialLevel() ? 36 : 39);
            } else {
                create(-2, posX, posY).counter = enemyIds[kind];
                GameEngine.defeatedCount++;
            }
        }
    }

    /**
     * Pushes the player by dx, dy pixels a frame, fading out; shake also shakes the camera.
     */
    static void applyKnockback(int dx, int dy, boolean shaken) {
        player.setState(STATE_HURT);
        player.setAnim(ANIM_HURT);
        player.velX = dx << 8;
        player.velY = dy << 8;
        if (shaken) {
            shake = 8;
        }
    }

    int getHealth() {
        return stats == null ? 0 : stats[0];
    }

    /**
     * Full health: levelData[0] per HUD ring for the player, half a ring more per shield level.
     */
    int getMaxHealth() {
        return kind == 0 ? levelData[0] * (2 + shieldLevel) / 2 : isEnemyKind(kind) ? enemyHp[kind] : 0;
    }

    static int getStatIndex(int weaponId) {
        return 2 + weaponId;
    }

    static int scrambleInt(int value) {
        return Integer.rotateLeft(value ^ 0x5A3C96E1, 13);
    }

    static int decodeValue(int value) {
        return Integer.rotateRight(value, 13) ^ 0x5A3C96E1;
    }

    // ---- camera

    private static void followCamera() {
        GameWorld t = current != null ? current : cameraScripted ? null : player;
        if (t != null) {
            int viewW = GLLib.screenWidth * 100 / scalePercent;
            int viewH = GLLib.screenHeight * 100 / scalePercent;
            cameraX = Math.max(0, Math.min(t.posX + lockX - (viewW >> 1), GameEngine.mapWidth - viewW));
            cameraY = Math.max(0, Math.min(t.posY + lockY - (viewH >> 1), GameEngine.mapHeight - viewH));
        }
    }

    /**
     * Sets the tile layers to the camera, shaken while a hit's shake lasts.
     */
    static void applyCameraShake() {
        int dy = 0;
        if (shake > 0) {
            shake--;
            dy = (shake & 1) == 0 ? 6 : -6;
        }
        for (GameWorld a = entityList[1]; a != null; a = a.next) {
            if (a.kind >= 501 && a.kind <= 505) {
                SoundManager.setLayerOffset(a.kind - 501, cameraX, cameraY + dy);
            }
        }
    }

    /**
     * A camera track put the camera here; it stays under the script until the cut-scene ends.
     */
    static void placeCamera(int x, int y, int speed, int layers) {
        cameraX = x;
        cameraY = y;
        cameraScripted = true;
        applyCameraShake();
    }

    /**
     * Releases the camera lock and keeps the camera inside the map.
     */
    static void applyCameraLimits() {
        current = null;
        lockX = lockY = 0;
        cameraX = Math.max(0, Math.min(cameraX, GameEngine.mapWidth - GLLib.screenWidth));
        cameraY = Math.max(0, Math.min(cameraY, GameEngine.mapHeight - GLLib.screenHeight));
    }

    static void setLockTarget(GameWorld target, int dx, int dy, int unused) {
        current = target;
        lockX = dx;
        lockY = dy;
    }

    static boolean isVisible(int x, int y) {
        return x >= cameraX && y >= cameraY && x < cameraX + GLLib.screenWidth * 100 / scalePercent
                && y < cameraY + GLLib.screenHeight * 100 / scalePercent;
    }

    static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    // ---- drawing

    /**
     * The world draw: the level's actors (tile layers first) in creation order, then the runtime
     * actors. Animations advance as they are drawn.
     */
    static void drawWorld() {
        for (int list = 1; list >= 0; list--) {
            for (GameWorld a = entityList[list]; a != null; a = a.next) {
                if (a.kind >= 501 && a.kind <= 505) {
                    SoundManager.drawLayer(GLLib.graphics, a.kind - 501);
                } else if (a.state != STATE_DEAD || a == player) {
                    a.anim.drawFlags = a.flipped ? 1 : 0;
                    a.anim.setPosition((a.posX - cameraX) * scalePercent / 100, (a.posY - cameraY) * scalePercent / 100);
                    a.anim.draw();
                    a.anim.update(GLLib.frameTime);
                }
            }
        }
    }

    /**
     * The translucent disc behind button 24 while the special is offered.
     */
    static void drawRing(int x, int y, int size, int outerArgb, int innerArgb) {
        GLLib.setColor(outerArgb);
        GLLib.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        GLLib.setColor(innerArgb);
        GLLib.fillArc(x - size * 3 / 8, y - size * 3 / 8, size * 3 / 4, size * 3 / 4, 0, 360);
    }

    // ---- end of the level, scripts and checkpoints

    /**
     * The level is won (also the debug skip): the results screen (a challenge's is 36).
     */
    static void skipLevel() {
        player.clearMotion();
        player.setState(STATE_DONE);
        GameEngine.setLevel(GameEngine.isSpecialLevel() ? 36 : 40);
    }

    /**
     * Held input is dropped: a button or the stick held while a menu or a dialog was open does
     * nothing.
     */
    static void dropHeldInput() {
        moveHeld = fireHeld = chargeHeld = false;
        aimIndex = activePointer = -1;
        GameEngine.resetFrame();
        player.flushPending();
    }

    static void beginScriptFrame() {
        player.clearMotion();
    }

    static void endCutscene() {
        player.clearFlag(2048);
        cameraScripted = false;
    }

    static void logEvent(String text, int level) {
    }

    /**
     * Writes the checkpoint: the player in saveHeader, the level's actors in saveData, with the
     * same filter as loadLevelObjects.
     */
    private static void saveCheckpoint() {
        GLLib.writeShort(saveHeader, 0, 1);
        GLLib.writeShort(saveHeader, 2, player.posX);
        GLLib.writeShort(saveHeader, 4, player.posY);
        GLLib.writeShort(saveHeader, 10, player.flipped ? 1 : 0);
        GameEngine.clearBuffer();
        for (GameWorld e = entityList[1]; e != null; e = e.next) {
            if (e.id > 0 && e != partner && !e.hasFlag(1024 | 0x1000000)) {
                GameEngine.saveWidget(e);
            }
        }
    }

    /**
     * Has the player arrived: mode 0 at x, y, mode 1 at an offset from actor a, mode 2 at actor
     * a moved down by y.
     */
    static boolean isInRange(int mode, GameWorld a, int x, int y) {
        if (mode == 1) {
            x += a.posX;
            y += a.posY;
        } else if (mode == 2) {
            x = a.posX;
            y += a.posY;
        } else if (mode != 0) {
            return true;
        }
        return distance(player.posX - x, player.posY - y) <= 16;
    }

    /**
     * A finished queued action runs the scripts on while the player is not busy.
     */
    static boolean isPlayerIdle() {
        return !player.isBusy();
    }

    /**
     * Commands: 1013 gives the player the HUD buttons of unlock mask c (the tutorial's steps),
     * 1018 ends a wait (state 9); any other plays animation a.
     */
    void dispatchCommand(int command, int a, int b, int c, GameWorld sender) {
        if (command == 1013) {
            stats[6] = c;
        } else if (command == 1018) {
            setState(0);
        } else {
            setAnim(a);
        }
    }

    /**
     * Called after the actor is built (-1) or restored (-2, -3 when busy): its home is where it
     * stands, and the camera goes to a restored player.
     */
    void onPlaced(int event, int arg) {
        syncPosition();
        if (this == player && event <= -2) {
            followCamera();
        }
    }

    void setScriptControlled(boolean scripted) {
        if (scripted) {
            addFlag(0x4000000);
        } else {
            clearFlag(0x4000000);
        }
        clearMotion();
    }

    /**
     * Marks the held buttons and the stick as used, until they are let go.
     */
    void flushPending() {
        attackLatched[0] = attackLatched[1] = keyPressed[0] = true;
    }

    GameWorld getChild() {
        return children[childSlotA];
    }

    void setChild(GameWorld child) {
        children[childSlotA] = child;
    }

    /**
     * The actor with that id, or the shared marker that a walk can be aimed at.
     */
    GameWorld findTarget(int type, int id) {
        GameWorld target = findById(id);
        if (target == null) {
            if (tempActor == null) {
                tempActor = create(-3, posX, posY);
            }
            target = tempActor;
        }
        return target;
    }

    /**
     * One walking step towards the child.
     */
    void stepTowardChild() {
        GameWorld t = getChild();
        if (t == null) {
            return;
        }
        int d = distance(t.posX - posX, t.posY - posY);
        if (d > 0) {
            velX = (t.posX - posX) * 6 * 256 / d;
            velY = (t.posY - posY) * 6 * 256 / d;
            setFacing(velX < 0);
            setAnim(ANIM_WALK);
            moveBy();
            clearMotion();
        }
    }

    /**
     * Arrived: strikes towards the child and lets it go.
     */
    void useItem() {
        setFacing(getChild().posX < posX);
        attack(90, 2001);
        setChild(null);
    }

    void reset() {
        clearMotion();
        setChild(null);
        setAnim(ANIM_IDLE);
    }

    void restartAnim() {
        anim.setFrame(0);
    }

    void resetToStart() {
        clearMotion();
        if (params != null) {
            moveTo(params[1], params[2]);
        }
    }

    // ---- state, flags, position, animation

    void setState(int state) {
        this.state = state;
        stateTimer = 0;
    }

    void setStateFlags(int mode, int state) {
        this.mode = mode;
        setState(state);
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    boolean isActive() {
        return state != STATE_DEAD;
    }

    boolean isBusy() {
        return hasFlag(0x8000000);
    }

    boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    void addFlag(int mask) {
        flags |= mask;
    }

    void clearFlag(int mask) {
        flags &= ~mask;
    }

    void moveTo(int x, int y) {
        posX = x;
        posY = y;
    }

    void setPosX(int x) {
        posX = x;
    }

    void setPosY(int y) {
        posY = y;
    }

    void syncPosition() {
        anchorX = posX;
        anchorY = posY;
    }

    void clearMotion() {
        velX = velY = armedState = accelZ = 0;
    }

    void setFacing(boolean left) {
        flipped = left;
    }

    boolean isFlipped() {
        return flipped;
    }

    int getAnim() {
        return anim.getSequenceIndex();
    }

    void setAnim(int animation) {
        if (anim.sequence != null) {
            anim.setAnimation(animation, -1);
        }
    }

    /**
     * An animation with extra data: hi and lo are the halves of hashSeed.
     */
    void setTarget(int animation, int hi, int lo) {
        hashSeed = hi | lo;
        setAnim(animation);
    }

    boolean isAnimDone() {
        return anim.sequence == null || anim.isFinished();
    }
}
