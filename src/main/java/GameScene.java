/*
 * Plays a side-scrolling fighting game on a canvas. Each level shows its story text, then the
 * player walks in while a tiled background scrolls. Next come several stages of enemy waves,
 * fought with strikes, shots and a screen-wide special, and the last level ends in a bonus round
 * against a panel that attacks and a target to destroy. Per-tick logic, painting and key handling
 * all read and write the same instance fields, so positions, timers and enemy arrays persist
 * between handlers and across the pause menus. A new game enters state 0, whose init sets starting
 * values and loads level 0. Story init then builds the first stage, and each cleared stage
 * rebuilds enemies, pickups and shot slots before the next walk-in.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the in-game screens as one numeric state machine. Each state number picks an init step in
 * changeState and a logic, paint, key and key-release handler in the four dispatch methods. States
 * with no handler in a method just return.
 */
public final class GameScene {
    /**
     * Current level, 0 to 2. loadLevel and buildEnemies switch on it to pick damage values,
     * background rows, the stage list and the enemy type list, and the clear screen uses it to
     * decide whether another level follows.
     */
    private byte level;
    /**
     * State the dispatch methods run. It is -1 until the first changeState applies a request.
     */
    public static byte currentState;
    /**
     * Requested state. Handlers only write it, and changeState applies it, so a switch takes
     * effect at the next changeState call rather than in the middle of a handler.
     */
    public static byte nextState;
    /**
     * State to return to when a pause or exit menu is left by resume or back. handlePlayerKey
     * records it before opening a menu.
     */
    public static byte returnState;
    /**
     * When false, the next changeState switches without running the target state's init, then sets
     * this back to true.
     */
    public static boolean runInit;
    /**
     * Number of 58-px tiles drawn in the upper background band. Example: width 176 gives 176 / 58
     * + 2 = 5, enough to cover the screen plus a partly scrolled tile at each side.
     */
    private byte visibleCols;
    /**
     * Loop count for the 16-px tile columns in drawBackground. It also bounds the 58-px band
     * through visibleCols. Example: width 176 gives 176 / 16 + 2 = 13.
     */
    private byte visibleRows;
    /**
     * Smallest playerY that movePlayer allows when moving up.
     */
    private short topLimit;
    /**
     * Largest playerY that movePlayer allows: the height minus two 48-px bands. Example: height
     * 208 gives 112.
     */
    private short bottomLimit;
    /**
     * Background rows as digit strings. Row 0 is indexed by scrollPos / 58 for the 58-px band, and
     * rows 1 to 3 by scrollPos / 16 for the three 16-px tile rows, so those rows need roughly 58 /
     * 16 times as many characters as row 0.
     */
    private String digitsRow0;
    private String digitsRow1;
    private String digitsRow2;
    private String digitsRow3;
    /**
     * Background scroll position in pixels, from 0 to scrollMax. curCol, curRow, offX and offY are
     * all recomputed from it in scrollBackground.
     */
    private int scrollPos;
    /**
     * Scroll limit: digitsRow0's length times the 58-px band tile width.
     */
    private int scrollMax;
    /**
     * Pixels scrolled during the current walk-in. Scrolling back stops at 0, and reaching the
     * screen width ends the walk-in.
     */
    private int animOffset;
    private int textLength;
    /**
     * Index into digitsRow0, equal to scrollPos / 58.
     */
    private int curCol;
    /**
     * Index into digitsRow1 to digitsRow3, equal to scrollPos / 16.
     */
    private int curRow;
    /**
     * Sub-tile shift of the 58-px band, equal to (scrollMax - scrollPos) % 58.
     */
    private int offX;
    /**
     * Sub-tile shift of the 16-px rows, equal to (scrollMax - scrollPos) % 16.
     */
    private int offY;
    /**
     * Ticks left for the flashing go sign. drawGoSign counts it down during paint.
     */
    private int goSignTimer;
    /**
     * Kills in this level. buildEnemies adds it to the enemy index so each stage reads the next
     * unread entries of the type list, and loadLevel resets it to 0.
     */
    private int killCount;
    private int spawnCount;
    /**
     * Gate for startShot. loadLevel sets it per level, and specialAllowed likewise gates
     * startSpecial.
     */
    private boolean shotAllowed;
    private boolean specialAllowed;
    /**
     * Top-left corner of the player's 32x48 box. Most hit tests, sprite offsets and spawn points
     * are measured from it.
     */
    private int playerX;
    private int playerY;
    /**
     * Pixels per tick for both horizontal walking and background scrolling.
     */
    private byte scrollStep;
    /**
     * Pixels per tick for vertical movement.
     */
    private byte moveStep;
    /**
     * Player action mode: 0 idle, 1 moving, 2 strike, 3 shot pose, 4 special, 5 the pose
     * shieldBlock accepts, 6 one-tick flinch, 7 knockdown. advanceTimers, drawPlayer,
     * hitTestPlayer, damageEnemy scoring and the key handlers all switch on it.
     */
    private byte stateMode;
    /**
     * Move direction for movePlayer: 0 up, 1 down, 2 left, 3 right.
     */
    private byte direction;
    /**
     * Side the player faces, 2 for left or 3 for right. Up and down moves leave it unchanged.
     */
    private byte facing;
    /**
     * Hit points. Once health is 0, the knockdown that follows is fatal, and applyDamage ignores
     * further hits.
     */
    private int health;
    private int maxHealth;
    /**
     * Spent by shots (49) and by the special (88), and regained one point every 5th tick in
     * advanceTimers.
     */
    private int power;
    private int maxPower;
    /**
     * Drained by incoming hits. applyDamage knocks the player down when it reaches 0, and getting
     * up from a non-fatal knockdown refills it.
     */
    private int energy;
    private int maxEnergy;
    /**
     * Damage of the attack now in use. startStrike, startShot and startSpecial set it, and
     * damageEnemy and hitTarget read it.
     */
    private int attackDamage;
    private int strikeDamage;
    private int shotDamage;
    private int specialDamage;
    /**
     * Pickup drop threshold: a kill drops something when frameTicks % 100 is at most this value.
     */
    private byte spawnChance;
    /**
     * Frame index into the current player strip. Its meaning depends on stateMode.
     */
    private byte poseFrame;
    /**
     * Alternates the walk cycle between frames 1 and 2.
     */
    private byte poseToggle;
    /**
     * Strike countdown. While it is above 0, a new strike alternates poses instead of restarting
     * at pose 0.
     */
    private byte stateTimer;
    /**
     * Alternates strike poses 0 and 1 on chained strikes.
     */
    private byte altToggle;
    /**
     * Lockout counter. While it is above 0 it blocks moves, shots, strikes and the special, and it
     * also times the shot pose and the flinch.
     */
    private byte actionTimer;
    /**
     * Shared countdown with several uses: the invulnerability blink after a knockdown, the
     * special's duration in mode 4 and the knockdown length in mode 7. Enemy attacks and shots
     * skip the player while it is above 0.
     */
    private int cooldown;
    /**
     * True when horizontal moves change playerX. False when the background scrolls instead.
     */
    private boolean playerWalks;
    /**
     * Hit spark drawn over the player. -1 means no spark has been placed.
     */
    private int playerSparkX;
    private int playerSparkY;
    private byte playerSparkTimer;
    /**
     * Number of enemies in the current stage. Every enemy array and every pickup array has this
     * length.
     */
    private byte enemyCount;
    /**
     * Enemies not yet removed. checkStageEnd moves on when it reaches 0.
     */
    private byte remaining;
    /**
     * Current stage of the level, from 0 to stageCount - 1.
     */
    private byte stageIdx;
    private byte stageCount;
    /**
     * Parallel per-enemy arrays, indexed 0 to enemyCount - 1. enemyState is 1 approaching, 2
     * attacking, 0 waiting, 3 stunned after a hit, 4 dying and -1 removed. enemyTimer times states
     * 0, 3 and 4.
     */
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyW;
    private int[] enemyH;
    private int[] enemyHp;
    private byte[] enemyType;
    private byte[] enemyVariant;
    private byte[] enemyState;
    private byte[] enemyFrame;
    private byte[] enemyTimer;
    /**
     * One hit spark shared by all enemies, placed by placeHitSpark.
     */
    private int sparkX;
    private int sparkY;
    private byte sparkTimer;
    /**
     * Player shots in flight, at most 2, held in slots 0 and 1.
     */
    private byte playerShots;
    /**
     * Enemy shots in flight, at most 4, held in slots 2 to 5.
     */
    private byte enemyShots;
    /**
     * Projectile slot count. Slots below 2 belong to the player and the rest to enemies, and
     * removeProjectile and updateProjectiles rely on that split.
     */
    private byte slotCount;
    /**
     * Projectile slot arrays. A projDir of 0 marks a free slot; otherwise it is the signed pixel
     * step per tick.
     */
    private int[] projX;
    private int[] projY;
    private byte[] projDir;
    private byte[] projFrame;
    /**
     * What ends a level: -1 goes straight to the clear screen, and 1 plays the bonus round in
     * state 10.
     */
    private byte bossType;
    /**
     * Bonus round phase: 11 intro, 0 choose an attack, 2 attack running, 3 target on screen, 4
     * target destroyed.
     */
    private byte phase;
    /**
     * Countdown used by the current bonus phase. updateBonus decrements it once per tick before
     * switching.
     */
    private int phaseTimer;
    /**
     * Target hit points, starting at 444. drawTarget scales its bar against that value.
     */
    private int targetHp;
    /**
     * Attack picked in phase 0: -1 none, 0 slot A flies out, 1 slot B flies out, 2 shots drop from
     * above.
     */
    private byte targetKind;
    /**
     * Top-left corner of the 130x69 bonus panel. The two slot home positions are offsets from it.
     */
    private int panelX;
    private int panelY;
    private int slotAX;
    private int slotAY;
    private int slotBX;
    private int slotBY;
    /**
     * Aim point for the current bonus attack, taken from the player's position when the attack
     * starts.
     */
    private int shotX;
    private int shotY;
    /**
     * Bonus target box, 29x47. A targetX of -1 means no target.
     */
    private int targetX;
    private int targetY;
    private int targetFrame;
    /**
     * Score shown on the clear screen while the bonus counts up.
     */
    private int displayedScore;
    /**
     * Bonus points still to be counted into displayedScore.
     */
    private int scoreAnimLeft;
    /**
     * Vertical text offset passed to drawWrappedText. It changes by scrollSpeed on every paint.
     */
    private int scrollOffset;
    /**
     * True while a bonus slot moves toward the aim point, false while it returns to the panel.
     */
    private boolean targetFlying;
    private boolean specialRunning;
    /**
     * False during the special. drawHud and drawBackground then paint black instead of the panel
     * and tiles.
     */
    private boolean panelVisible;
    /**
     * Falling bonus shots in five slots. A bonusX of -1 marks a free slot.
     */
    private int[] bonusX;
    private int[] bonusY;
    private int[] bonusTargetY;
    private byte bonusCount;
    private byte scrollSpeed;
    /**
     * Pickup slots, one per enemy. pickupType -1 marks an empty slot.
     */
    private int[] pickupX;
    private int[] pickupY;
    private byte[] pickupType;
    /**
     * Which special plays. Only kind 0 has overlay, particle and update code.
     */
    private byte specialKind;
    /**
     * Particle settings shared by initParticles, updateParticles and drawParticles. startSpecial
     * sets them.
     */
    public static int particleCount;
    public static byte particleMinVx;
    public static byte particleMaxVx;
    public static byte particleMinVy;
    public static byte particleMaxVy;
    public static int particleSpread;
    /**
     * Particle positions and speeds. They are null when no special has run yet or after
     * clearParticles.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static byte[] particleVx;
    public static byte[] particleVy;
    /**
     * True until the first key press in a story screen. While it is set, finishing or skipping the
     * story opens the help pages.
     */
    public static boolean firstStory;

    /**
     * Resets the shared state machine and sizes the view from GameScreen.width and height. The -1
     * states make any non-negative first request differ from currentState, so changeState runs
     * that state's init.
     */
    public GameScene(GameScreen screen, Display target) {
        currentState = -1;
        nextState = -1;
        returnState = -1;
        runInit = true;
        this.visibleCols = (byte) (GameScreen.width / 58 + 2);
        this.visibleRows = (byte) (GameScreen.width / 16 + 2);
        this.topLimit = 70;
        this.bottomLimit = (short) (GameScreen.height - 48 - 48);
        // Two player slots plus four enemy slots.
        this.slotCount = 6;
        firstStory = true;
    }

    /**
     * Applies a requested state change. Normally it zeroes frameTicks, runs the new state's init
     * and then switches; states 2 and 4 have no init. If runInit was cleared, the switch
     * happens without init and runInit is set again. That is how leaving a menu resumes the
     * game with positions, enemies and timers unchanged.
     */
    public final void changeState() {
        // Nothing has been requested since the last switch.
        if (currentState == nextState) {
            return;
        }
        if (!runInit) {
            runInit = true;
            currentState = nextState;
            return;
        }
        // frameTicks restarts at 0 in each new state, so checks such as onIntroEnd's frameTicks >
        // 1 and the bonus intro's frameTicks < 50 count from the moment of entry.
        GameScreen.frameTicks = 0;
        System.gc();
        Main.sleep(20L);
        switch (nextState) {
            case 0: {
                this.startGame();
                break;
            }
            case 1: {
                this.initFight();
                break;
            }
            case 3: {
                this.initEnding();
                break;
            }
            case 5: {
                this.captureScore();
                break;
            }
            case 6: {
                GameScene.initPauseMenu();
                break;
            }
            case 7: {
                GameScene.initExitMenu();
                break;
            }
            case 8: {
                this.initStory();
                break;
            }
            case 9: {
                this.initWalkIn();
                break;
            }
            case 10: {
                this.initBossRound();
            }
        }
        currentState = nextState;
    }

    /**
     * Runs one logic step for currentState. States 2, 3, 4, 6, 7 and 8 have no per-tick logic, so
     * their screens change only through paint and keys.
     */
    public final void tickState() {
        switch (currentState) {
            case 0: {
                GameScene.onIntroEnd();
                return;
            }
            case 1: {
                this.updateFight();
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                this.animateScore();
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                this.updateWalkIn();
                return;
            }
            case 10: {
                this.updateBossRound();
            }
        }
    }

    /**
     * Draws currentState's screen. Every state from 0 to 10 has a painter, and some of them
     * (ending, story, walk-in) also advance their own scroll or timer inside paint.
     */
    public final void paintState(Graphics graphics) {
        switch (currentState) {
            case 0: {
                GameScene.fillBlack(graphics);
                return;
            }
            case 1: {
                this.drawFight(graphics);
                return;
            }
            case 2: {
                GameScene.drawGameOver(graphics);
                return;
            }
            case 3: {
                this.drawEnding(graphics);
                return;
            }
            case 4: {
                GameScene.drawFailScreen(graphics);
                return;
            }
            case 5: {
                this.drawClearScreen(graphics);
                return;
            }
            case 6: {
                this.drawPauseMenu(graphics);
                return;
            }
            case 7: {
                this.drawExitMenu(graphics);
                return;
            }
            case 8: {
                this.drawStory(graphics);
                return;
            }
            case 9: {
                this.drawWalkIn(graphics);
                return;
            }
            case 10: {
                this.drawBossRound(graphics);
            }
        }
    }

    /**
     * Routes the pending GameScreen.keyAction to currentState's handler. States 0 and 4 ignore
     * keys.
     */
    public final void handleKeyPressed() {
        switch (currentState) {
            case 0: {
                return;
            }
            case 1: {
                this.handleFightKey();
                return;
            }
            case 2: {
                GameScene.handleGameOverKey();
                return;
            }
            case 3: {
                GameScene.handleEndingKey();
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                this.handleClearKey();
                return;
            }
            case 6: {
                GameScene.handlePauseMenuKey();
                return;
            }
            case 7: {
                GameScene.handleExitMenuKey();
                return;
            }
            case 8: {
                this.handleStoryKey();
                return;
            }
            case 9: {
                this.handleWalkInKey();
                return;
            }
            case 10: {
                this.handleBossRoundKey();
            }
        }
    }

    /**
     * Only states with a moving player react to a key release, which ends a move or the mode 5
     * pose.
     */
    public final void handleKeyReleased() {
        switch (currentState) {
            case 0: {
                return;
            }
            case 1: {
                this.handleFightKeyReleased();
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                this.handleWalkInKeyReleased();
                return;
            }
            case 10: {
                this.handleBossRoundKeyReleased();
            }
        }
    }

    /**
     * Init of state 0, which resets the whole game, not just a level.
     */
    private void startGame() {
        this.initGameVars();
    }

    /**
     * Intro state: from the second tick after entry it requests the story screen.
     */
    private static void onIntroEnd() {
        if (GameScreen.frameTicks > 1) {
            // Clears the pending action so that a key pressed during the intro is not handled
            // again by the story screen's key handler.
            GameScreen.keyAction = -1;
            nextState = 8;
        }
    }

    /**
     * Sets the color back to white at the end so text drawn afterwards shows on the black fill.
     */
    private static void fillBlack(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0xFFFFFF);
    }

    /**
     * Starting values for a new game. strikeDamage, shotDamage and specialDamage are the damage of
     * a strike, a shot and the special; loadLevel overrides the last two per level.
     */
    private void initGameVars() {
        GameScreen.score = 0;
        // With lives at 1, a fatal knockdown leads to state 2 rather than state 4.
        GameScreen.lives = 1;
        this.killCount = 0;
        this.spawnCount = 0;
        this.shotAllowed = false;
        this.specialAllowed = false;
        this.health = 100;
        this.maxHealth = 100;
        this.power = 100;
        this.maxPower = 100;
        this.energy = 100;
        this.maxEnergy = 100;
        this.attackDamage = 5;
        this.strikeDamage = 5;
        this.shotDamage = 2;
        this.specialDamage = 35;
        // scrollStep 6 serves both walking and scrolling. moveStep 4 is the vertical step.
        this.scrollStep = 6;
        this.moveStep = 4;
        // A kill drops a pickup when frameTicks % 100 is 0 to 20, which is 21 of the 100 values.
        this.spawnChance = 20;
        this.specialRunning = false;
        this.actionTimer = 0;
        this.panelVisible = true;
        this.loadLevel((byte) 0);
    }

    /**
     * Sets per-level rules and the background rows. Each digitsRow character is one decimal digit
     * choosing a tile frame in drawBackground.
     */
    private void loadLevel(byte level) {
        this.level = level;
        // The go sign runs again at the start of each level.
        this.goSignTimer = Main.rowPixels(3);
        this.killCount = 0;
        this.stageIdx = 0;
        // No bonus target is on screen at level start. The special's end and checkTargetHit test
        // targetX against -1.
        this.targetX = -1;
        switch (level) {
            case 0: {
                this.shotAllowed = true;
                this.specialAllowed = true;
                this.shotDamage = 2;
                this.specialDamage = 35;
                this.bossType = -1;
                this.digitsRow0 = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                this.digitsRow1 = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                this.digitsRow2 = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                this.digitsRow3 = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                // Each list entry is three digits and a comma, 4 characters, so length / 4 gives
                // the stage count: 24 / 4 = 6 here. This list must match the one buildEnemies
                // reads for the same level.
                this.stageCount = (byte)("001,002,001,004,004,002,".length() / 4);
                break;
            }
            case 1: {
                this.shotAllowed = true;
                this.specialAllowed = true;
                this.shotDamage = 3;
                this.specialDamage = 35;
                this.bossType = -1;
                this.digitsRow0 = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
                this.digitsRow1 = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
                this.digitsRow2 = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
                this.digitsRow3 = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
                // 32 / 4 = 8 stages for level 1.
                this.stageCount = (byte)("002,002,003,002,003,004,003,004,".length() / 4);
                break;
            }
            case 2: {
                this.shotAllowed = true;
                this.specialAllowed = true;
                this.shotDamage = 3;
                this.specialDamage = 50;
                // Only this level has a bonus round after its last stage.
                this.bossType = 1;
                this.digitsRow0 = "2222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222";
                this.digitsRow1 = "2222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222";
                this.digitsRow2 = "2222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222";
                this.digitsRow3 = "2222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222";
                // 36 / 4 = 9 stages for level 2.
                this.stageCount = (byte)("003,002,003,003,003,004,004,004,004,".length() / 4);
            }
        }
        this.textLength = this.digitsRow0.length();
        this.scrollPos = 0;
        // Example: a 10-character row 0 gives scrollMax 580.
        this.scrollMax = this.textLength * 58;
        // Walk-in progress, tile indices and sub-tile shifts start from the left end of the rows.
        this.animOffset = 0;
        this.curCol = 0;
        this.curRow = 0;
        this.offX = 0;
        this.offY = 0;
        // Refills health, power and energy, and puts the player back at the start position with
        // horizontal walking off.
        this.resetCombat(true, false);
    }

    /**
     * Fills the enemy arrays for stage stageIdx of the level given by stageType. The count comes
     * from the stage list, each enemy's type from the level's type list, and its size, hp and
     * variant from its type. Every enemy starts off-screen in the approach state.
     */
    private void buildEnemies(byte stageType) {
        switch (stageType) {
            case 0: {
                // Reads three digits at stageIdx * 4. Example: stageIdx 3 reads characters 12 to
                // 14, "004", so the stage has 4 enemies.
                this.enemyCount = Byte.parseByte("001,002,001,004,004,002,".substring(this.stageIdx * 4, this.stageIdx * 4 + 3));
                break;
            }
            case 1: {
                this.enemyCount = Byte.parseByte("002,002,003,002,003,004,003,004".substring(this.stageIdx * 4, this.stageIdx * 4 + 3));
                break;
            }
            case 2: {
                this.enemyCount = Byte.parseByte("003,002,003,003,003,004,004,004,004,".substring(this.stageIdx * 4, this.stageIdx * 4 + 3));
            }
        }
        // remaining counts down as dying enemies finish in updateEnemies.
        this.remaining = this.enemyCount;
        // The old references are dropped before the new arrays are made, so the previous stage's
        // arrays can be reclaimed first.
        this.enemyX = null;
        this.enemyY = null;
        this.enemyW = null;
        this.enemyH = null;
        this.enemyHp = null;
        this.enemyType = null;
        this.enemyVariant = null;
        this.enemyState = null;
        this.enemyFrame = null;
        this.enemyTimer = null;
        this.enemyX = new int[this.enemyCount];
        this.enemyY = new int[this.enemyCount];
        this.enemyW = new int[this.enemyCount];
        this.enemyH = new int[this.enemyCount];
        this.enemyHp = new int[this.enemyCount];
        this.enemyType = new byte[this.enemyCount];
        this.enemyVariant = new byte[this.enemyCount];
        this.enemyState = new byte[this.enemyCount];
        this.enemyFrame = new byte[this.enemyCount];
        this.enemyTimer = new byte[this.enemyCount];
        int width = 0;
        int height = 0;
        int hp = 0;
        byte type = 0;
        byte variant = 0;
        // A byte counter is enough, since the stage lists hold at most 4 enemies.
        for (byte index = 0; index < this.enemyCount; index = (byte)(index + 1)) {
            switch (stageType) {
                case 0: {
                    // Enemy types come from one list per level, read at killCount + index. killCount
                    // counts kills in the level, and a stage ends only after all its enemies are
                    // gone. So stage 0 of level 0 (1 enemy) reads entry 0, and stage 1 (2 enemies)
                    // then reads entries 1 and 2. Each list needs as many entries as the stages
                    // played consume: 1+2+1+4+4+2 = 14 for level 0, and that list has 14.
                    type = Byte.parseByte("000,000,000,000,000,000,000,000,000,000,000,000,000,002,".substring((this.killCount + index) * 4, (this.killCount + index) * 4 + 3));
                    break;
                }
                case 1: {
                    // Level 1's list has 23 entries, matching its stages 2+2+3+2+3+4+3+4 = 23.
                    type = Byte.parseByte("000,000,000,002,000,000,000,002,000,000,002,002,000,000,000,002,000,000,002,000,000,002,002,".substring((this.killCount + index) * 4, (this.killCount + index) * 4 + 3));
                    break;
                }
                case 2: {
                    // Level 2's list has 30 entries, matching its stages 3+2+3+3+3+4+4+4+4 = 30.
                    type = Byte.parseByte("000,000,002,000,002,000,002,002,000,002,002,000,000,000,002,000,000,000,002,000,000,002,000,000,002,002,000,002,002,002,".substring((this.killCount + index) * 4, (this.killCount + index) * 4 + 3));
                }
            }
            // Size and hp per type. drawEnemyHealth repeats the hp values 44, 55 and 66 as bar
            // maxima, and the hit and draw code repeat the sizes, so change them together. For
            // type 1 the variant is a standoff distance of 60 px or more, used by approachType1 and
            // attackType1. For types 0 and 2 it is a 0/1 speed choice.
            switch (type) {
                case 0: {
                    height = width = 48;
                    hp = 44;
                    variant = (byte)Main.randomInt(2);
                    break;
                }
                case 1: {
                    width = 32;
                    height = 48;
                    hp = 55;
                    variant = (byte)(Main.randomInt(40) + 60);
                    break;
                }
                case 2: {
                    width = 36;
                    height = 59;
                    hp = 66;
                    variant = (byte)Main.randomInt(2);
                }
            }
            // Each enemy starts just past the right edge or just before the left edge, chosen at
            // random, so enemies walk in from both sides.
            int startX = Main.randomInt(2) != 0 ? GameScreen.width + Main.randomInt(10) : -width - Main.randomInt(10);
            // Random start row, with the enemy's top from 118 - height downward. Example: height
            // 208 and a 48-px enemy give randomInt(42) + 70.
            int startY = Main.randomInt(GameScreen.height - 96 - 76 + 6) + (118 - height);
            this.enemyX[index] = startX;
            this.enemyY[index] = startY;
            this.enemyW[index] = width;
            this.enemyH[index] = height;
            this.enemyHp[index] = hp;
            this.enemyType[index] = type;
            this.enemyVariant[index] = variant;
            // Every enemy starts in the approach state with frame and timer at 0.
            this.enemyState[index] = 1;
            this.enemyFrame[index] = 0;
            this.enemyTimer[index] = 0;
        }
        // No hit spark shows until a hit sets sparkX and sparkTimer through placeHitSpark.
        this.sparkX = -1;
        this.sparkY = -1;
        this.sparkTimer = 0;
    }

    /**
     * Clears every shot slot and both counters. It runs at each stage start, so shots still in
     * flight are dropped.
     */
    private void allocProjectiles() {
        this.playerShots = 0;
        this.enemyShots = 0;
        this.projX = null;
        this.projY = null;
        this.projDir = null;
        this.projFrame = null;
        this.projX = new int[this.slotCount];
        this.projY = new int[this.slotCount];
        this.projDir = new byte[this.slotCount];
        this.projFrame = new byte[this.slotCount];
    }

    /**
     * Puts the player at the start position, standing and facing right, and clears the timers and
     * the player spark. restore refills health, power and energy, and walks sets playerWalks.
     */
    private void resetCombat(boolean restore, boolean walks) {
        if (restore) {
            this.health = this.maxHealth;
            this.power = this.maxPower;
            this.energy = this.maxEnergy;
        }
        // Example: width 176 gives x 44, the edge of updateWalkIn's left zone.
        this.playerX = GameScreen.width >> 2;
        this.playerY = GameScreen.halfHeight - 16;
        this.stateMode = 0;
        this.direction = 3;
        this.facing = this.direction;
        this.poseFrame = 0;
        this.poseToggle = 0;
        this.stateTimer = 0;
        this.altToggle = 0;
        this.playerWalks = walks;
        this.playerSparkX = -1;
        this.playerSparkY = -1;
        this.playerSparkTimer = 0;
        // Ends any invulnerability blink carried over from before.
        this.cooldown = 0;
    }

    /**
     * In state 1, horizontal keys move the player across the screen and the background does not
     * scroll.
     */
    private void initFight() {
        this.playerWalks = true;
    }

    /**
     * Timers run even during the special, while enemies, shots and pickups freeze as long as
     * specialRunning is set.
     */
    private void updateFight() {
        this.advanceTimers();
        if (this.specialRunning) {
            return;
        }
        this.updateEnemies();
        this.updateProjectiles();
        // Pickups are checked last, after enemy deaths this tick may have dropped new ones, so a
        // pickup falling at the player's feet can be collected on the same tick.
        this.checkPickups();
    }

    /**
     * The paint order sets the layering: tiles, HUD panel, special flash, depth-sorted actors,
     * particles, then the two soft-key labels on top.
     */
    private void drawFight(Graphics graphics) {
        this.drawBackground(graphics, true);
        this.drawHud(graphics, true, true);
        this.drawSpecialOverlay(graphics);
        this.drawSorted(graphics);
        this.drawSpecialParticles(graphics);
        Main.drawLabels(graphics, GameScreen.font, 0, 0xFFFFFF, (byte)2, "\u83dc\u5355", "\u9000\u51fa");
    }

    private void handleFightKey() {
        this.handlePlayerKey();
    }

    /**
     * Releasing a key ends a move or the mode 5 pose. Strikes, shots, flinches and knockdowns end
     * through their own timers in advanceTimers.
     */
    private void handleFightKeyReleased() {
        switch (this.stateMode) {
            case 1:
            case 5: {
                this.poseFrame = 0;
                this.stateMode = 0;
            }
        }
    }

    /**
     * Maps key actions to player actions. No key is accepted during a knockdown or while the
     * special runs.
     */
    private void handlePlayerKey() {
        if (this.stateMode == 7 || this.specialRunning) {
            return;
        }
        switch (GameScreen.keyAction) {
            case 100: {
                // Ignored while the player is already moving, so a repeated press does not restart
                // the walk cycle, and while actionTimer locks the player after a shot or flinch.
                // Action 100 moves up.
                if (this.stateMode == 1 || this.actionTimer > 0) break;
                this.poseFrame = 0;
                this.poseToggle = 0;
                this.stateMode = 1;
                this.direction = 0;
                break;
            }
            case 101: {
                if (this.stateMode == 1 || this.actionTimer > 0) break;
                this.poseFrame = 0;
                this.poseToggle = 0;
                this.stateMode = 1;
                this.direction = 1;
                break;
            }
            case 102: {
                if (this.stateMode == 1 || this.actionTimer > 0) break;
                this.poseFrame = 0;
                this.poseToggle = 0;
                this.stateMode = 1;
                this.direction = 2;
                // Left and right also turn the player. Up and down keep the current facing.
                this.facing = this.direction;
                break;
            }
            case 103: {
                if (this.stateMode == 1 || this.actionTimer > 0) break;
                this.poseFrame = 0;
                this.poseToggle = 0;
                this.stateMode = 1;
                this.direction = 3;
                this.facing = this.direction;
                break;
            }
            case 119: {
                // Needs 88 power and no lockout; startSpecial checks both.
                this.startSpecial();
                break;
            }
            // Records the current state for the menu to return to. The menu's resume clears
            // runInit, so changeState does not rerun this state's init.
            case 106: {
                returnState = currentState;
                nextState = 7;
                break;
            }
            case 105: {
                returnState = currentState;
                nextState = 6;
                break;
            }
            case 104: {
                this.startStrike();
                break;
            }
            case 117: {
                this.startShot();
            }
        }
    }

    /**
     * Flash drawn centered on screen while the special runs.
     */
    private void drawSpecialOverlay(Graphics graphics) {
        if (!this.specialRunning) {
            return;
        }
        switch (this.specialKind) {
            case 0: {
                if (GameScreen.images[30] == null) {
                    return;
                }
                int drawX = GameScreen.width - 76 >> 1;
                int drawY = GameScreen.height - 75 >> 1;
                graphics.setClip(drawX, drawY, 76, 75);
                // Alternates the two 76-px frames of image 30 each tick by shifting the strip 76
                // px left on odd ticks.
                if (GameScreen.frameTicks % 2 == 0) {
                    graphics.drawImage(GameScreen.images[30], drawX, drawY, 20);
                    break;
                }
                graphics.drawImage(GameScreen.images[30], drawX - 76, drawY, 20);
                break;
            }
        }
    }

    /**
     * Draws particles only while the special runs. clearParticles nulls the arrays when it ends.
     */
    private void drawSpecialParticles(Graphics graphics) {
        if (!this.specialRunning) {
            return;
        }
        switch (this.specialKind) {
            case 0: {
                GameScene.drawParticles(graphics, particleCount);
                break;
            }
        }
    }

    /**
     * Per-tick player timing. The shared countdowns come first, then regeneration, then the
     * mode-specific step that animates the pose, moves the player or returns to idle.
     */
    private void advanceTimers() {
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.playerSparkTimer > 0) {
            --this.playerSparkTimer;
        }
        // Regeneration pauses during knockdown. power gains 1 every 5th tick and energy 1 every
        // 4th. Example: rebuilding the 88 power a special costs takes 440 ticks.
        if (this.stateMode != 7) {
            if (this.power < this.maxPower && GameScreen.frameTicks % 5 == 0) {
                ++this.power;
            }
            if (this.energy < this.maxEnergy && GameScreen.frameTicks % 4 == 0) {
                ++this.energy;
            }
        }
        switch (this.stateMode) {
            case 0: {
                // Idle: a leftover stateTimer still counts down.
                if (this.stateTimer <= 0) break;
                --this.stateTimer;
                break;
            }
            case 1: {
                // Moving: the pose runs 0, 1, 0, 2, 0 and so on, and the player moves one step on
                // each tick it is not held back below.
                switch (this.poseFrame) {
                    case 0: {
                        // While the blink cooldown runs, even ticks return before animating or
                        // moving, so the player moves at half rate while invulnerable.
                        if (this.cooldown > 0 && GameScreen.frameTicks % 2 == 0) {
                            return;
                        }
                        if (this.poseToggle == 0) {
                            this.poseFrame = 1;
                            this.poseToggle = 1;
                            break;
                        }
                        this.poseFrame = 2;
                        this.poseToggle = 0;
                        break;
                    }
                    case 1:
                    case 2: {
                        this.poseFrame = 0;
                    }
                }
                this.movePlayer(this.direction, this.playerWalks);
                break;
            }
            case 2: {
                // Strike: the player stays in mode 2 until stateTimer reaches 0. Because
                // advanceTimers runs before the enemy update, a strike set to 3 is still active on
                // the two ticks after the press.
                if (this.stateTimer > 0) {
                    --this.stateTimer;
                }
                if (this.stateTimer > 0) break;
                // A finished strike also cancels any blink left over from an earlier knockdown.
                this.cooldown = 0;
                this.poseFrame = 0;
                this.stateMode = 0;
                break;
            }
            case 3: {
                // Shot pose: returns to idle when actionTimer's 10 ticks have run out.
                if (this.actionTimer > 0) {
                    --this.actionTimer;
                }
                if (this.actionTimer > 0) break;
                this.poseFrame = 0;
                this.stateMode = 0;
                break;
            }
            // Special attack. When the 50-frame cooldown runs out, the particles are dropped and
            // every enemy not removed or dying takes one hit at the current attackDamage. startSpecial
            // set that to specialDamage: 35, or 50 on level 2. The target takes the same hit if
            // present.
            case 4: {
                if (this.cooldown <= 0) {
                    GameScene.clearParticles();
                    for (byte index = 0; index < this.enemyCount; index = (byte)(index + 1)) {
                        if (this.enemyState[index] == -1 || this.enemyState[index] == 4) continue;
                        this.damageEnemy(index, (byte)5, (byte)20);
                    }
                    if (this.targetX != -1) {
                        this.hitTarget();
                    }
                    // specialRunning is true only while the special runs. Clearing it lets updateFight
                    // move enemies again and stops the overlay and particles.
                    this.specialRunning = false;
                    this.stateTimer = 0;
                    this.panelVisible = true;
                    this.poseFrame = 0;
                    this.stateMode = 0;
                    break;
                }
                switch (this.specialKind) {
                    case 0: {
                        GameScene.updateParticles(particleCount, particleMinVx, GameScene.particleMaxVx, GameScene.particleMinVy, GameScene.particleMaxVy, particleSpread);
                        break;
                    }
                }
                // The pose climbs from 0 to 6, then loops 4, 5, 6 while more than 4 ticks remain.
                // At exactly 4 it shows frame 4, then steps down to 3, 2 and 1 on the last three
                // ticks.
                if (this.cooldown > 4) {
                    this.poseFrame = (byte)(this.poseFrame < 6 ? this.poseFrame + 1 : 4);
                    break;
                }
                if (this.cooldown < 4) {
                    --this.poseFrame;
                    break;
                }
                this.poseFrame = 4;
                break;
            }
            case 6: {
                // Flinch: applyDamage sets actionTimer to 1, so the player returns to idle on the
                // next tick.
                if (this.actionTimer > 0) {
                    --this.actionTimer;
                }
                if (this.actionTimer > 0) break;
                this.cooldown = 0;
                this.poseFrame = 0;
                this.stateMode = 0;
                break;
            }
            case 7: {
                // A knockdown lasts cooldown ticks: 12 if the player is still alive and 18 if
                // health is 0.
                if (this.cooldown > 0) {
                    if (this.health > 0) {
                        // Example, non-fatal: cooldown 11 to 6 shows frame 0 and 5 to 1 shows
                        // frame 1. A fatal knockdown adds a third frame: 17 to 12 show 0, 11 to 6
                        // show 1 and 5 to 1 show 2.
                        this.poseFrame = (byte)(1 - this.cooldown / 6);
                        break;
                    }
                    this.poseFrame = (byte)(2 - this.cooldown / 6);
                    break;
                }
                // At the end of a fatal knockdown, GameScreen.lives above 1 leads to state
                // 4, otherwise to state 2.
                if (this.health <= 0) {
                    this.poseFrame = 2;
                    if (GameScreen.lives > 1) {
                        nextState = 4;
                        break;
                    }
                    nextState = 2;
                    break;
                }
                // Getting up grants 10 ticks of blink and refills energy.
                this.cooldown = 10;
                this.actionTimer = 0;
                this.energy = this.maxEnergy;
                this.poseFrame = 0;
                this.stateMode = 0;
            }
        }
    }

    /**
     * Advances every live enemy by one tick according to its state. In states 0 to 3 the enemy is
     * first tested against the player's strike box, and a hit calls damageEnemy with a stun time
     * of 8, 4 or 3 ticks for types 0, 1 and 2.
     */
    private void updateEnemies() {
        // One spark timer serves all enemies, so a new hit simply moves the single spark.
        if (this.sparkTimer > 0) {
            --this.sparkTimer;
        }
        for (byte index = 0; index < this.enemyCount; index = (byte)(index + 1)) {
            if (this.enemyState[index] == -1) continue;
            switch (this.enemyState[index]) {
                // Waiting: type 1 waits enemyTimer ticks after firing and then approaches again.
                // Types 0 and 2 can only be struck in this state.
                case 0: {
                    switch (this.enemyType[index]) {
                        case 0: {
                            if (!this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 48, 48)) break;
                            this.damageEnemy(index, (byte)8, (byte)20);
                            break;
                        }
                        case 1: {
                            if (this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 32, 48)) {
                                this.damageEnemy(index, (byte)4, (byte)20);
                                break;
                            }
                            if (this.enemyTimer[index] > 0) {
                                --this.enemyTimer[index];
                                break;
                            }
                            this.enemyFrame[index] = 0;
                            this.enemyState[index] = 1;
                            break;
                        }
                        case 2: {
                            if (!this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 36, 59)) break;
                            this.damageEnemy(index, (byte)3, (byte)20);
                        }
                    }
                    continue;
                }
                case 1: {
                    switch (this.enemyType[index]) {
                        case 0: {
                            if (this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 48, 48)) {
                                this.damageEnemy(index, (byte)8, (byte)20);
                                break;
                            }
                            this.approachType0(index);
                            break;
                        }
                        case 1: {
                            if (this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 32, 48)) {
                                this.damageEnemy(index, (byte)4, (byte)20);
                                break;
                            }
                            this.approachType1(index, (byte)3, (byte)3);
                            break;
                        }
                        case 2: {
                            if (this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 36, 59)) {
                                this.damageEnemy(index, (byte)3, (byte)20);
                                break;
                            }
                            this.approachType2(index);
                        }
                    }
                    continue;
                }
                case 2: {
                    switch (this.enemyType[index]) {
                        case 0: {
                            if (this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 48, 48)) {
                                this.damageEnemy(index, (byte)8, (byte)20);
                                break;
                            }
                            this.attackType0(index);
                            break;
                        }
                        case 1: {
                            if (this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 32, 48)) {
                                this.damageEnemy(index, (byte)4, (byte)20);
                                break;
                            }
                            // After an attack attempt, type 1 waits 20 ticks in state 0 before
                            // approaching again, whether or not a shot was fired.
                            this.attackType1(index, (byte)8);
                            this.enemyTimer[index] = 20;
                            this.enemyFrame[index] = 0;
                            this.enemyState[index] = 0;
                            break;
                        }
                        case 2: {
                            // Type 2's strike test uses its 56x46 attack box, bottom-aligned with
                            // its body, the same size drawType2Enemy uses in state 2.
                            if (this.hitTestPlayer(this.enemyX[index], this.enemyY[index] + (this.enemyH[index] - 46), 56, 46)) {
                                this.damageEnemy(index, (byte)3, (byte)20);
                                break;
                            }
                            this.attackType2(index);
                        }
                    }
                    continue;
                }
                case 3: {
                    // Stunned: counts down the stun time. A strike landing again restarts it
                    // through damageEnemy, and when it runs out the enemy approaches again.
                    if (this.enemyTimer[index] > 0) {
                        --this.enemyTimer[index];
                        switch (this.enemyType[index]) {
                            case 0: {
                                if (!this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 48, 48)) break;
                                this.damageEnemy(index, (byte)8, (byte)20);
                                break;
                            }
                            case 1: {
                                if (!this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 32, 48)) break;
                                this.damageEnemy(index, (byte)4, (byte)20);
                                break;
                            }
                            case 2: {
                                if (!this.hitTestPlayer(this.enemyX[index], this.enemyY[index], 36, 59)) break;
                                this.damageEnemy(index, (byte)3, (byte)20);
                            }
                        }
                        continue;
                    }
                    this.enemyFrame[index] = 0;
                    this.enemyState[index] = 1;
                    // Leaves the switch, and the loop moves on to the next enemy just as continue
                    // would.
                    break;
                }
                case 4: {
                    if (this.enemyTimer[index] > 0) {
                        switch (this.enemyType[index]) {
                            case 0: {
                                // Dying animation for types 0 and 1. The timer starts at 23 (4 +
                                // 20 - 1), and frame = 7 - (timer - 20) / 2 - 1 gives 5 at 23 and
                                // 22 and 6 at 21. Frame 7 is then held for the last 20 frames, and
                                // drawDyingEnemy blinks it.
                                if (this.enemyTimer[index] > 20) {
                                    this.enemyFrame[index] = (byte)(7 - (this.enemyTimer[index] - 20) / 2 - 1);
                                    break;
                                }
                                this.enemyFrame[index] = 7;
                                break;
                            }
                            case 1: {
                                if (this.enemyTimer[index] > 20) {
                                    this.enemyFrame[index] = (byte)(7 - (this.enemyTimer[index] - 20) / 2 - 1);
                                    break;
                                }
                                this.enemyFrame[index] = 7;
                                break;
                            }
                            case 2: {
                                // Type 2 dies over 27 ticks and advances one frame every other
                                // tick until frame 5.
                                if (this.enemyFrame[index] >= 5 || GameScreen.frameTicks % 2 != 0) break;
                                ++this.enemyFrame[index];
                            }
                        }
                        --this.enemyTimer[index];
                        continue;
                    }
                    // Every array is cleared with -1. Removed enemies are skipped by the update,
                    // draw and hit loops but keep their index, so enemy and pickup indices stay
                    // stable for the whole stage.
                    this.enemyType[index] = -1;
                    this.enemyVariant[index] = -1;
                    this.enemyState[index] = -1;
                    this.enemyFrame[index] = -1;
                    this.enemyTimer[index] = -1;
                    --this.remaining;
                    // Can request the walk-in, the clear screen or the bonus round when this was
                    // the last enemy.
                    this.checkStageEnd();
                }
            }
        }
    }

    /**
     * Moves each occupied slot by its step, removes shots that passed the screen edges, applies
     * player shots to enemies and applies enemy shots to the player.
     */
    private void updateProjectiles() {
        for (byte i = 0; i < this.slotCount; i = (byte)(i + 1)) {
            if (this.projDir[i] == 0) continue;
            // A shot is removed on the tick after it passes beyond x -19 or the right edge, before
            // it would move again.
            if (this.projX[i] < -19 || this.projX[i] > GameScreen.width) {
                this.removeProjectile(i);
                continue;
            }
            this.projX[i] += this.projDir[i];
            // A player shot damages at most one enemy per frame, the first in index order, and a
            // hit does not free it. It keeps hitting as it flies. Removed and dying enemies are
            // skipped. The hit box is 13 px wide, on the row the shot was fired from (projY + 29).
            if (i < 2) {
                byte enemy = 0;
                while (enemy < this.enemyCount) {
                    if (this.enemyState[enemy] == -1 || this.enemyState[enemy] == 4 || !GameScene.overlapX(this.enemyX[enemy], this.enemyY[enemy], this.enemyW[enemy], this.enemyH[enemy], this.projX[i], this.projY[i] + 29, 13, 48)) { ++enemy; continue; }
                    this.damageEnemy(enemy, (byte)8, (byte)20);
                    break;
                }
                // A player shot animates every second tick: frames 0 to 5, then it loops over 2 to
                // 5.
                if (GameScreen.frameTicks % 2 != 0) continue;
                this.projFrame[i] = (byte)(this.projFrame[i] < 5 ? this.projFrame[i] + 1 : 2);
                continue;
            }
            // Enemy shots pass through the player while cooldown runs. Otherwise the 15x3 shot is
            // tested on the row projY + 31.
            if (this.cooldown > 0 || !GameScene.overlapX(this.playerX, this.playerY, 32, 48, this.projX[i], this.projY[i] + 31, 15, 3)) continue;
            // A blocked shot is still used up, but deals no damage.
            if (!this.shieldBlock(this.projX[i], 15)) {
                // 8 damage and 49 energy per shot. From full energy and without regeneration, the
                // third unblocked shot empties energy and knocks the player down: 100, 51, 2, then
                // 0.
                this.applyDamage(8, 49);
            }
            this.removeProjectile(i);
        }
    }

    /**
     * Frees a slot and decrements the counter of its owner. Slots 0 and 1 belong to the player.
     */
    private void removeProjectile(byte index) {
        this.projX[index] = -1;
        this.projY[index] = -1;
        this.projDir[index] = 0;
        if (index < 2) {
            --this.playerShots;
        } else {
            --this.enemyShots;
        }
    }

    /**
     * Runs after each removal and does nothing until the last enemy of the stage is gone.
     */
    private void checkStageEnd() {
        if (this.remaining > 0) {
            return;
        }
        if (this.stageIdx < this.stageCount - 1) {
            ++this.stageIdx;
            // stageIdx was just advanced, so this reads the next stage's count. Pickups still on
            // the ground are discarded with the old arrays.
            this.buildEnemies(this.level);
            this.allocPickups();
            this.allocProjectiles();
            // Walk-in between stages. changeState runs initWalkIn because runInit is set.
            nextState = 9;
            return;
        }
        if (this.bossType == -1) {
            // Without a bonus round the level ends on the clear screen; otherwise state 10 plays
            // the round first.
            nextState = 5;
            return;
        }
        nextState = 10;
    }

    /**
     * attackDamage is the damage of the attack in use: strikeDamage for a strike, shotDamage for a
     * shot, specialDamage for the special. Example: a type 0 enemy with 44 hp survives eight
     * 5-point strikes (44 - 40 = 4) and dies on the ninth. Each hit also pushes the enemy 2 px
     * away from the player.
     */
    private void damageEnemy(byte index, byte hitTime, byte deathTime) {
        this.enemyHp[index] = this.enemyHp[index] < this.attackDamage ? 0 : this.enemyHp[index] - this.attackDamage;
        this.enemyX[index] = this.enemyX[index] > this.playerX ? this.enemyX[index] + 2 : this.enemyX[index] - 2;
        if (this.enemyHp[index] <= 0) {
            switch (this.enemyType[index]) {
                case 0: {
                    this.enemyFrame[index] = 5;
                    // The death timer drives the dying animation in updateEnemies. The kill score,
                    // the killCount increment and the pickup roll all happen here, once per enemy,
                    // because dying enemies are never passed back in.
                    this.enemyTimer[index] = (byte)(4 + deathTime - 1);
                    break;
                }
                case 1: {
                    this.enemyFrame[index] = 5;
                    this.enemyTimer[index] = (byte)(4 + deathTime - 1);
                    break;
                }
                case 2: {
                    this.enemyFrame[index] = 0;
                    this.enemyTimer[index] = (byte)(8 + deathTime - 1);
                }
            }
            this.enemyState[index] = 4;
            GameScreen.score += 10;
            ++this.killCount;
            ++this.spawnCount;
            this.sparkTimer = 0;
            this.pickSpawnType(this.enemyType[index], this.enemyX[index], this.enemyY[index], this.enemyW[index], this.enemyH[index]);
            return;
        }
        // A survivor is stunned for hitTime ticks, which updateEnemies counts down in state 3.
        this.enemyState[index] = 3;
        this.enemyTimer[index] = hitTime;
        // Score for a non-fatal hit depends on the attack mode: a shot pose (mode 3) scores 5, and
        // the special (mode 4) scores 100 for each enemy it hits.
        switch (this.stateMode) {
            case 2: {
                GameScreen.score += this.poseFrame == 0 ? 6 : 8;
            }
            case 3: {
                GameScreen.score += 5;
                break;
            }
            case 4: {
                GameScreen.score += 100;
                break;
            }
            default: {
                GameScreen.score += 5;
            }
        }
        // The spark is placed only on non-fatal hits; a kill hides it instead.
        this.placeHitSpark(this.enemyX[index], this.enemyY[index], this.enemyW[index], this.enemyH[index]);
    }

    /**
     * Places the 14x14 spark at a random point inside the struck box, with a 2-px horizontal and
     * 4-px vertical margin. Example: a 48x48 enemy at (100, 70) gives x 98 + randomInt(38) and y
     * 74 + randomInt(26).
     */
    private void placeHitSpark(int x, int y, int width, int height) {
        this.sparkX = x - 2 + Main.randomInt(width + 4 - 14);
        this.sparkY = y + 4 + Main.randomInt(height - 8 - 14);
        this.sparkTimer = 2;
    }

    /**
     * Only a strike (mode 2) can hit. The strike box is the player's 32x48 box moved 27 px toward
     * the facing side. Example: playerX 44 facing right tests a box starting at x 71.
     */
    private boolean hitTestPlayer(int x, int y, int w, int h) {
        switch (this.stateMode) {
            case 2: {
                if (this.facing == 3) {
                    return GameScene.overlapX(this.playerX + 27, this.playerY, 32, 48, x, y, w, h);
                }
                return GameScene.overlapX(this.playerX - 27, this.playerY, 32, 48, x, y, w, h);
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Lane test for a side view. Two boxes count as touching when their bottom edges are within 2
     * px and they overlap horizontally, so heights matter only through the bottom edge. Example:
     * bottoms 118 and 120 pass the depth check, while 118 and 121 do not.
     */
    private static boolean overlapX(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        int gapY;
        if ((gapY = ay + ah > by + bh ? ay + ah - (by + bh) : by + bh - (ay + ah)) <= 2) {
            // If b starts at or right of a's left edge, it touches when it starts no further right
            // than a's right edge. Otherwise b's right edge must reach a's left edge.
            if (bx >= ax) {
                if (bx <= ax + aw) {
                    return true;
                }
            } else if (bx + bw >= ax) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the bottom-right corner of the box that starts further left lies inside the other
     * box. Example: a at (10, 0) sized 22x27 and b at (20, 10) sized 32x48: a's corner (32, 27)
     * lies inside b, so the result is true.
     */
    private static boolean containsRect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax < bx) {
            if (ax + aw >= bx && ax + aw <= bx + bw && ay + ah >= by && ay + ah <= by + bh) {
                return true;
            }
        } else if (bx + bw >= ax && bx + bw <= ax + aw && by + bh >= ay && by + bh <= ay + ah) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when it moved the enemy this tick, first back onto the screen horizontally and
     * then onto the player's row vertically. Callers approach horizontally only once it returns
     * false.
     */
    private boolean moveEnemy(byte index, byte speedX, byte speedY, int w, int h) {
        // Enemies outside the screen move only horizontally until they are inside.
        if (this.enemyX[index] < 0) {
            this.enemyX[index] = this.enemyX[index] + speedX;
            return true;
        }
        if (this.enemyX[index] > GameScreen.width - w) {
            this.enemyX[index] = this.enemyX[index] - speedX;
            return true;
        }
        // The row where the enemy's bottom edge matches the player's. Example: height 59 gives
        // playerY - 11, the same row attackType2 checks against.
        int targetY = this.playerY + (48 - h);
        if (this.enemyY[index] == targetY) return false;
        // Steps toward targetY by speedY without passing it. Example: y 80, target 70 and speed 3
        // give 77, and y 72 gives 70.
        this.enemyY[index] = this.enemyY[index] > targetY ? (this.enemyY[index] - speedY < targetY ? targetY : this.enemyY[index] - speedY) : (this.enemyY[index] + speedY > targetY ? targetY : this.enemyY[index] + speedY);
        return true;
    }

    /**
     * Type 0 walks until it is within 32 px on the player's right or 48 px on the left, then
     * switches to attacking.
     */
    private void approachType0(byte index) {
        if (GameScreen.frameTicks % 2 == 0) {
            // Two-frame walk that switches every second tick.
            this.enemyFrame[index] = this.enemyFrame[index] < 1 ? (byte)(this.enemyFrame[index] + 1) : 0;
        }
        // Variant 0 walks at 2 px per tick, variant 1 at 1 px.
        int speed = this.enemyVariant[index] == 0 ? 2 : 1;
        if (this.moveEnemy(index, (byte)speed, (byte)1, 48, 48)) {
            return;
        }
        // Example: with the player at 44, an enemy at 90 steps left until it is at or below 76,
        // then attacks.
        if (this.enemyX[index] > this.playerX) {
            if (this.enemyX[index] > this.playerX + 32) {
                this.enemyX[index] = this.enemyX[index] - speed;
                return;
            }
            this.enemyState[index] = 2;
            return;
        }
        if (this.enemyX[index] < this.playerX - 48) {
            this.enemyX[index] = this.enemyX[index] + speed;
            return;
        }
        this.enemyState[index] = 2;
    }

    /**
     * Type 2 uses enemyTimer as a toggle here, so its walk frames run 0, 1, 0, 2, one per tick.
     */
    private void approachType2(byte index) {
        switch (this.enemyFrame[index]) {
            case 0: {
                if (this.enemyTimer[index] == 0) {
                    this.enemyFrame[index] = 1;
                    break;
                }
                this.enemyFrame[index] = 2;
                break;
            }
            case 1: {
                this.enemyFrame[index] = 0;
                this.enemyTimer[index] = 1;
                break;
            }
            case 2: {
                this.enemyFrame[index] = 0;
                this.enemyTimer[index] = 0;
            }
        }
        // Variant 0 runs at 4 px per tick, variant 1 at 2 px.
        int speed = this.enemyVariant[index] == 0 ? 4 : 2;
        if (this.moveEnemy(index, (byte)speed, (byte)3, 36, 59)) {
            return;
        }
        if (this.enemyX[index] > this.playerX) {
            // Stops when the next step would bring it within 30 px to the right of the player.
            // Timer 10 and frame 1 seed the attack state.
            if (this.enemyX[index] - speed <= this.playerX + 32 - 2) {
                this.enemyTimer[index] = 10;
                this.enemyFrame[index] = 1;
                this.enemyState[index] = 2;
                return;
            }
            switch (this.enemyVariant[index]) {
                case 0: {
                    this.enemyX[index] = this.enemyX[index] - speed;
                    break;
                }
                case 1: {
                    this.enemyX[index] = this.enemyX[index] - speed;
                    break;
                }
            }
            return;
        }
        // Coming from the left, it stops when its right edge plus one step reaches playerX.
        if (this.enemyX[index] + this.enemyW[index] + speed >= this.playerX) {
            this.enemyTimer[index] = 10;
            this.enemyFrame[index] = 0;
            this.enemyState[index] = 2;
            return;
        }
        switch (this.enemyVariant[index]) {
            case 0: {
                this.enemyX[index] = this.enemyX[index] + speed;
                break;
            }
            case 1: {
                this.enemyX[index] = this.enemyX[index] + speed;
                break;
            }
        }
    }

    /**
     * Type 2 attacks while it is within 61 px horizontally and its top is within 2 px of playerY -
     * 11, which lines up the bottoms of a 59-px enemy and the 48-px player. Otherwise it goes back
     * to approaching.
     */
    private void attackType2(byte index) {
        if (this.enemyX[index] < this.playerX - 56 - 5 || this.enemyX[index] > this.playerX + 56 + 5) {
            this.enemyTimer[index] = 0;
            this.enemyFrame[index] = 0;
            this.enemyState[index] = 1;
            return;
        }
        int dy = this.enemyY[index] - (this.playerY - 11);
        if ((dy > 0 ? dy : -dy) > 2) {
            this.enemyTimer[index] = 0;
            this.enemyFrame[index] = 0;
            this.enemyState[index] = 1;
            return;
        }
        // The frame toggles every tick and damage lands only on frame 1, so at most every second
        // tick.
        if (this.enemyFrame[index] == 0) {
            this.enemyFrame[index] = 1;
        } else {
            this.enemyFrame[index] = 0;
        }
        if (this.cooldown <= 0 && !this.shieldBlock(this.enemyX[index], this.enemyW[index]) && this.enemyFrame[index] == 1) {
            // 6 damage and 55 energy. From full energy the second hit empties energy, 100 to 45 to
            // 0, and knocks the player down.
            this.applyDamage(6, 55);
        }
    }

    /**
     * Type 0 attacks while it is within 48 px left or 32 px right of the player and on the same
     * row, matching approachType0's stopping distances.
     */
    private void attackType0(byte index) {
        if (this.enemyX[index] < this.playerX - 48 || this.enemyX[index] > this.playerX + 32) {
            this.enemyFrame[index] = 0;
            this.enemyState[index] = 1;
            return;
        }
        int dy = this.enemyY[index] - this.playerY;
        if ((dy > 0 ? dy : -dy) > 2) {
            this.enemyFrame[index] = 0;
            this.enemyState[index] = 1;
            return;
        }
        // Every second tick the frame steps 2, 3, 4, 2 and so on. Starting from 0, it passes
        // through 1 first.
        if (GameScreen.frameTicks % 2 == 0) {
            this.enemyFrame[index] = this.enemyFrame[index] < 4 ? (byte)(this.enemyFrame[index] + 1) : 2;
        }
        // Damage lands only on frame 4, which is held for two ticks, so both ticks can hit because
        // the flinch from the first leaves no cooldown. Each hit costs 3 health and 30 energy.
        if (this.cooldown <= 0 && !this.shieldBlock(this.enemyX[index], this.enemyW[index]) && this.enemyFrame[index] >= 4 && this.enemyFrame[index] <= 4) {
            this.applyDamage(3, 30);
        }
    }

    /**
     * Type 1 closes to its standoff distance, enemyVariant px from the player (60 or more), then
     * tries to shoot.
     */
    private void approachType1(byte index, byte speedX, byte speedY) {
        // Three-frame walk that advances one frame per tick.
        this.enemyFrame[index] = this.enemyFrame[index] < 2 ? (byte)(this.enemyFrame[index] + 1) : 0;
        if (this.moveEnemy(index, speedX, speedY, 32, 48)) {
            return;
        }
        if (this.enemyX[index] > this.playerX) {
            if (this.enemyX[index] > this.playerX + this.enemyVariant[index]) {
                this.enemyX[index] = this.enemyX[index] - speedX;
                return;
            }
            // Attacks only if an enemy shot slot is free. With all 4 in flight it waits in state
            // 0, which returns to approaching once enemyTimer is 0.
            this.enemyState[index] = (byte)(this.enemyShots < 4 ? 2 : 0);
            return;
        }
        if (this.enemyX[index] < this.playerX - this.enemyVariant[index]) {
            this.enemyX[index] = this.enemyX[index] + speedX;
            return;
        }
        this.enemyState[index] = (byte)(this.enemyShots < 4 ? 2 : 0);
    }

    /**
     * Shoots while within the standoff distance and on the player's row. Otherwise it goes back to
     * approaching.
     */
    private void attackType1(byte index, byte speed) {
        if (this.enemyX[index] < this.playerX - this.enemyVariant[index] || this.enemyX[index] > this.playerX + this.enemyVariant[index]) {
            this.enemyFrame[index] = 0;
            this.enemyState[index] = 1;
            return;
        }
        int dy = this.enemyY[index] - this.playerY;
        if ((dy > 0 ? dy : -dy) > 2) {
            this.enemyFrame[index] = 0;
            this.enemyState[index] = 1;
            return;
        }
        if (this.enemyShots < 4) {
            this.enemyFrame[index] = 3;
            // The shot starts at the edge facing the player, 14 px below the enemy's top, and
            // moves 8 px per tick toward the player. Facing right, it starts at the right edge
            // minus the 15-px shot width; facing left, at the enemy's left edge.
            this.spawnProjectile(this.enemyX[index] < this.playerX ? this.enemyX[index] + this.enemyW[index] - 15 : this.enemyX[index], this.enemyY[index] + 14, this.enemyX[index] < this.playerX ? speed : (byte)-speed);
        }
    }

    /**
     * Takes the first free enemy slot from 2 to 5. If none is free, no shot is made and enemyShots
     * is unchanged.
     */
    private void spawnProjectile(int x, int y, byte dir) {
        for (byte slot = 2; slot < this.slotCount; slot = (byte)(slot + 1)) {
            if (this.projDir[slot] != 0) continue;
            this.projX[slot] = x;
            this.projY[slot] = y;
            this.projDir[slot] = dir;
            ++this.enemyShots;
            return;
        }
    }

    /**
     * Places a 10x9 spark at a random spot over the player's upper body, shown for 2 ticks.
     */
    private void placePlayerSpark() {
        this.playerSparkX = this.playerX - 2 + Main.randomInt(26);
        this.playerSparkY = this.playerY + 10 + Main.randomInt(19);
        this.playerSparkTimer = 2;
    }

    /**
     * Applies a hit unless the player is already dead. Health and energy both drop and clamp at 0.
     */
    private void applyDamage(int damage, int energyCost) {
        if (this.health <= 0) {
            return;
        }
        this.health = this.health > damage ? this.health - damage : 0;
        this.energy = this.energy > energyCost ? this.energy - energyCost : 0;
        // Still standing with energy left: a one-tick flinch with no blink, so the next hit can
        // land right away.
        if (this.health > 0 && this.energy > 0) {
            this.actionTimer = 1;
            this.cooldown = 0;
            this.poseFrame = 3;
            this.stateMode = 6;
        } else {
            this.actionTimer = 1;
            // Energy or health gone: a knockdown of 12 ticks, or 18 when fatal, which
            // advanceTimers ends.
            this.cooldown = 6 * (this.health > 0 ? 2 : 3);
            this.poseFrame = 0;
            this.stateMode = 7;
        }
        this.placePlayerSpark();
    }

    /**
     * Blocks only in mode 5, and only when the player faces the attacker, judged by the attacker's
     * center against the player's center at playerX + 16. Example: a 15-px shot at x 80 has its
     * center at 87; with playerX 44 the player's center is 60, so the shot comes from the right,
     * and facing 3 blocks it and pushes the player 2 px left.
     */
    private boolean shieldBlock(int x, int w) {
        if (this.stateMode != 5) {
            return false;
        }
        if (x + (w >> 1) > this.playerX + 16) {
            if (this.facing != 3) {
                return false;
            }
            this.playerX = this.playerX > 0 ? this.playerX - 2 : 0;
        } else {
            if (this.facing != 2) {
                return false;
            }
            this.playerX = this.playerX < GameScreen.width - w ? this.playerX + 2 : GameScreen.width - w;
        }
        return true;
    }

    // Orders enemies, pickups, projectiles and the player by their bottom edge for drawing.
    private void sortDrawOrder(int count, byte[] order, byte[] kinds) {
        // One slot for every enemy, every pickup slot, every shot slot and the player, including
        // empty ones, which the draw methods skip.
        int[] keys = new int[count];
        for (byte index = 0; index < this.enemyCount; index = (byte)(index + 1)) {
            keys[index] = this.enemyY[index] + this.enemyH[index];
            order[index] = index;
            kinds[index] = 0;
            keys[this.enemyCount + index] = this.pickupY[index] + 16;
            order[this.enemyCount + index] = index;
            kinds[this.enemyCount + index] = 3;
        }
        for (byte slot = 0; slot < this.slotCount; slot = (byte)(slot + 1)) {
            if (slot < 2) {
                // Player shots sort by projY + 73, the bottom of their 73-px frame. Enemy shots
                // sort by projY + 3.
                keys[(this.enemyCount << 1) + slot] = this.projY[slot] + 73;
                order[(this.enemyCount << 1) + slot] = slot;
                kinds[(this.enemyCount << 1) + slot] = 2;
                continue;
            }
            keys[(this.enemyCount << 1) + slot] = this.projY[slot] + 3;
            order[(this.enemyCount << 1) + slot] = slot;
            kinds[(this.enemyCount << 1) + slot] = 2;
        }
        keys[count - 1] = this.playerY + 48;
        order[count - 1] = 0;
        kinds[count - 1] = 1;
        // Bubble sort by bottom edge in ascending order, so actors lower on screen are drawn later
        // and appear in front. Ties keep insertion order: enemies, then pickups, then shots, and
        // the player last.
        for (byte pass = 0; pass < count - 1; pass = (byte)(pass + 1)) {
            for (byte j = 0; j < count - 1 - pass; j = (byte)(j + 1)) {
                if (keys[j] <= keys[j + 1]) continue;
                int key = keys[j];
                keys[j] = keys[j + 1];
                keys[j + 1] = key;
                byte orderTmp = order[j];
                order[j] = order[j + 1];
                order[j + 1] = orderTmp;
                byte kindTmp = kinds[j];
                kinds[j] = kinds[j + 1];
                kinds[j + 1] = kindTmp;
            }
        }
    }

    /**
     * Builds the order arrays on every paint. Example: 4 enemies give 8 + 6 + 1 = 15 entries.
     */
    private void drawSorted(Graphics graphics) {
        int count = (this.enemyCount << 1) + this.slotCount + 1;
        byte[] order = new byte[count];
        byte[] kinds = new byte[count];
        this.sortDrawOrder(count, order, kinds);
        for (int i = 0; i < count; ++i) {
            switch (kinds[i]) {
                case 0: {
                    this.drawEnemy(graphics, order[i]);
                    break;
                }
                case 1: {
                    this.drawPlayer(graphics);
                    break;
                }
                case 2: {
                    this.drawProjectile(graphics, order[i]);
                    break;
                }
                case 3: {
                    this.drawPickup(graphics, order[i]);
                    break;
                }
            }
        }
    }

    /**
     * Player shots use a strip of 77x73 frames. Facing left, the strip is drawn mirrored, which
     * also reverses the order of its 6 frames, hence 5 - frame, and the box shifts 33 px left.
     */
    private void drawProjectile(Graphics graphics, byte index) {
        if (this.projDir[index] == 0) {
            return;
        }
        if (index < 2) {
            Image image;
            if ((image = GameScreen.images[21]) == null) {
                return;
            }
            if (this.projDir[index] > 0) {
                graphics.setClip(this.projX[index], this.projY[index], 77, 73);
                graphics.drawImage(image, this.projX[index] - this.projFrame[index] * 77, this.projY[index], 20);
                return;
            }
            // Mirrored shots are drawn only when GameScreen.enabled is set. Otherwise a
            // left-moving player shot is not drawn at all.
            if (GameScreen.enabled) {
                graphics.setClip(this.projX[index] - 33, this.projY[index], 77, 73);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, this.projX[index] - 33 - (5 - this.projFrame[index]) * 77, this.projY[index], 20, 8192);
            }
        } else {
            if (GameScreen.images[22] == null) {
                return;
            }
            graphics.setClip(this.projX[index], this.projY[index], 15, 3);
            graphics.drawImage(GameScreen.images[22], this.projX[index], this.projY[index], 20);
        }
    }

    /**
     * Draws the shots unsorted, for screens without depth sorting.
     */
    private void drawAllProjectiles(Graphics graphics) {
        for (byte i = 0; i < this.slotCount; i = (byte)(i + 1)) {
            this.drawProjectile(graphics, i);
        }
    }

    /**
     * Draws the enemy for its state, its health bar while it is stunned, and the shared hit spark.
     * The spark is drawn again with each enemy, each time at the same spot.
     */
    private void drawEnemy(Graphics graphics, byte index) {
        if (this.enemyState[index] == -1) {
            return;
        }
        switch (this.enemyState[index]) {
            case 0: {
                this.drawLiveEnemy(graphics, index);
                break;
            }
            case 1: {
                this.drawLiveEnemy(graphics, index);
                break;
            }
            case 2: {
                this.drawLiveEnemy(graphics, index);
                break;
            }
            case 3: {
                this.drawStunnedEnemy(graphics, index);
                break;
            }
            case 4: {
                this.drawDyingEnemy(graphics, index);
            }
        }
        this.drawEnemyHealth(graphics, index);
        if (GameScreen.images[10] == null || this.sparkTimer <= 0 || this.sparkX == -1) {
            return;
        }
        graphics.setClip(this.sparkX, this.sparkY, 14, 14);
        graphics.drawImage(GameScreen.images[10], this.sparkX, this.sparkY, 20);
    }

    /**
     * Shows the bar only over a stunned enemy.
     */
    private void drawEnemyHealth(Graphics graphics, byte index) {
        if (GameScreen.images[6] == null) {
            return;
        }
        if (this.enemyState[index] != 3) {
            return;
        }
        // Centers the 29-px bar over the enemy, 13 px above its top.
        int barX = this.enemyX[index] + (this.enemyW[index] - 29 >> 1);
        int barY = this.enemyY[index] - 13;
        graphics.setClip(barX, barY, 32, 13);
        graphics.drawImage(GameScreen.images[6], barX, barY, 20);
        int maxHp = 1;
        switch (this.enemyType[index]) {
            case 0: {
                maxHp = 44;
                break;
            }
            case 1: {
                maxHp = 55;
                break;
            }
            case 2: {
                maxHp = 66;
            }
        }
        // Example: 22 of 44 hp gives 29 * 22 / 44 = 14 px.
        byte fillWidth = (byte)(29 * this.enemyHp[index] / maxHp);
        graphics.setColor(0xFF0000);
        graphics.fillRect(barX + 1, barY + 9, fillWidth, 2);
    }

    /**
     * Types 0 and 1 use one strip for all live states. Type 2 picks its strip by state inside
     * drawType2Enemy.
     */
    private void drawLiveEnemy(Graphics graphics, byte index) {
        switch (this.enemyType[index]) {
            case 0: {
                this.drawType0Enemy(graphics, index);
                return;
            }
            case 1: {
                this.drawType1Enemy(graphics, index, (byte)14);
                return;
            }
            case 2: {
                this.drawType2Enemy(graphics, index);
            }
        }
    }

    /**
     * Stunned enemies keep their current frame in the live strips.
     */
    private void drawStunnedEnemy(Graphics graphics, byte index) {
        switch (this.enemyType[index]) {
            case 0: {
                this.drawType0Enemy(graphics, index);
                return;
            }
            case 1: {
                this.drawType1Enemy(graphics, index, (byte)14);
                return;
            }
            case 2: {
                this.drawType2Enemy(graphics, index);
            }
        }
    }

    /**
     * Types 0 and 1 show their dying frames from the same strip they walk with, and frame 7 blinks
     * on even ticks.
     */
    private void drawDyingEnemy(Graphics graphics, byte index) {
        switch (this.enemyType[index]) {
            case 0: {
                if (this.enemyFrame[index] == 7 && GameScreen.frameTicks % 2 == 0) {
                    return;
                }
                if (GameScreen.images[13] != null) {
                    graphics.setClip(this.enemyX[index], this.enemyY[index], 48, 48);
                    graphics.drawImage(GameScreen.images[13], this.enemyX[index] - this.enemyFrame[index] * 48, this.enemyY[index], 20);
                    return;
                }
                break;
            }
            case 1: {
                if (this.enemyFrame[index] == 7 && GameScreen.frameTicks % 2 == 0) {
                    return;
                }
                if (GameScreen.images[14] != null) {
                    graphics.setClip(this.enemyX[index], this.enemyY[index], 32, 48);
                    graphics.drawImage(GameScreen.images[14], this.enemyX[index] - this.enemyFrame[index] * 32, this.enemyY[index], 20);
                    return;
                }
                break;
            }
            case 2: {
                // Type 2's 52-px dying frame sits 8 px left of its 36-px body and is mirrored when
                // the enemy is left of the player.
                int imgX = this.enemyX[index] - 8;
                graphics.setClip(imgX, this.enemyY[index], 52, 59);
                if (this.enemyX[index] > this.playerX) {
                    graphics.drawImage(GameScreen.images[28], imgX - this.enemyFrame[index] * 52, this.enemyY[index], 20);
                    return;
                }
                if (GameScreen.enabled) {
                    DirectUtils.getDirectGraphics(graphics).drawImage(GameScreen.images[28], imgX - (4 - this.enemyFrame[index]) * 52, this.enemyY[index], 20, 8192);
                }
            }
        }
    }

    /**
     * Picks the strip by state: the 56x46 attack strip with 2 frames, the 52x59 dying strip with
     * 5, or the 36x59 walk strip with 3.
     */
    private void drawType2Enemy(Graphics graphics, byte index) {
        Image image = null;
        int w = 0;
        int h = 0;
        int frames = 0;
        switch (this.enemyState[index]) {
            case 2: {
                if ((image = GameScreen.images[26]) == null) {
                    return;
                }
                w = 56;
                h = 46;
                frames = 2;
                break;
            }
            case 4: {
                if ((image = GameScreen.images[28]) == null) {
                    return;
                }
                w = 52;
                h = 59;
                frames = 5;
                break;
            }
            default: {
                if ((image = GameScreen.images[24]) == null) {
                    return;
                }
                w = 36;
                h = 59;
                frames = 3;
            }
        }
        int x = this.enemyX[index];
        // Bottom-aligns frames shorter than the body. Example: the 46-px attack frame sits 13 px
        // below the enemy's top.
        int y = this.enemyY[index] + (this.enemyH[index] - h);
        graphics.setClip(x, y, w, h);
        // Enemies right of the player use the strip as it is. Left of the player they are mirrored
        // to face it, and frames - 1 - frame selects the same pose in the mirrored strip.
        if (x > this.playerX) {
            graphics.drawImage(image, x - this.enemyFrame[index] * w, y, 20);
            return;
        }
        if (GameScreen.enabled) {
            DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (frames - 1 - this.enemyFrame[index]) * w, y, 20, 8192);
        }
    }

    /**
     * Draws 48-px frames from an 8-frame strip. In the mirrored case the index 7 - frame keeps the
     * same pose.
     */
    private void drawType0Enemy(Graphics graphics, byte index) {
        if (GameScreen.images[13] == null) {
            return;
        }
        graphics.setClip(this.enemyX[index], this.enemyY[index], 48, 48);
        if (this.enemyX[index] > this.playerX) {
            graphics.drawImage(GameScreen.images[13], this.enemyX[index] - this.enemyFrame[index] * 48, this.enemyY[index], 20);
            return;
        }
        if (GameScreen.enabled) {
            DirectUtils.getDirectGraphics(graphics).drawImage(GameScreen.images[13], this.enemyX[index] - (7 - this.enemyFrame[index]) * 48, this.enemyY[index], 20, 8192);
        }
    }

    /**
     * Draws 32-px frames from the strip at imageIndex. In the mirrored case the index 4 - frame
     * counts on a 5-frame strip.
     */
    private void drawType1Enemy(Graphics graphics, byte index, byte imageIndex) {
        if (GameScreen.images[imageIndex] == null) {
            return;
        }
        graphics.setClip(this.enemyX[index], this.enemyY[index], 32, 48);
        if (this.enemyX[index] > this.playerX) {
            graphics.drawImage(GameScreen.images[imageIndex], this.enemyX[index] - this.enemyFrame[index] * 32, this.enemyY[index], 20);
            return;
        }
        if (GameScreen.enabled) {
            DirectUtils.getDirectGraphics(graphics).drawImage(GameScreen.images[imageIndex], this.enemyX[index] - (4 - this.enemyFrame[index]) * 32, this.enemyY[index], 20, 8192);
        }
    }

    /**
     * Shows a full-screen picture with one soft-key label.
     */
    private static void drawGameOver(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        if (GameScreen.images[23] != null) {
            graphics.drawImage(GameScreen.images[23], 0, 0, 20);
        }
        Main.drawLabels(graphics, GameScreen.font, 0xFFFFFF, -1, (byte)2, "", "\u8fd4\u56de");
    }

    /**
     * On the back action, a score of at least GameScreen.rankScores[14] leads to GameScreen state 9,
     * any other to state 2.
     */
    private static void handleGameOverKey() {
        switch (GameScreen.keyAction) {
            case 106: {
                GameScreen.keyAction = -1;
                if (GameScreen.score >= GameScreen.rankScores[14]) {
                    GameScreen.nextState = 9;
                    return;
                }
                GameScreen.nextState = 2;
            }
        }
    }

    /**
     * The text starts just below the screen, and drawEnding moves it up 2 px per paint.
     */
    private void initEnding() {
        GameScreen.subState = 0;
        this.scrollOffset = GameScreen.height;
        this.scrollSpeed = -2;
        GameScreen.texts[6] = Main.loadTextResource((byte)6);
        GameScreen.texts[6] = Main.padLines(GameScreen.texts[6], GameScreen.columnCount);
    }

    private void drawEnding(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        switch (GameScreen.subState) {
            case 0: {
                this.scrollOffset += this.scrollSpeed;
                // Scrolling advances inside the paint call, so its speed follows the paint rate.
                // Once drawWrappedText returns true, subState 1 shows the closing word instead.
                if (Main.drawWrappedText(graphics, GameScreen.font, GameScreen.texts[6], 0xFFFFFF, GameScreen.columnCount, (byte)2, this.scrollOffset, 0, 0, 0, GameScreen.width, GameScreen.height)) {
                    this.scrollOffset = 0;
                    GameScreen.subState = 1;
                    return;
                }
                break;
            }
            case 1: {
                String text = "\u5b8c";
                int textWidth = GameScreen.font.stringWidth(text);
                int textHeight = GameScreen.font.getHeight();
                // The closing word is centered on screen, and the clip covers only its box.
                int x = GameScreen.width - textWidth >> 1;
                int y = GameScreen.height - textHeight >> 1;
                graphics.setClip(x, y, textWidth, textHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(text, x, y, 20);
                Main.drawLabels(graphics, GameScreen.font, 0xFFFFFF, -1, (byte)2, "", "\u8fd4\u56de");
            }
        }
    }

    /**
     * Back works only after the text has finished scrolling. It frees the ending text and goes to
     * state 9 or 2 by score, as handleGameOverKey does.
     */
    private static void handleEndingKey() {
        switch (GameScreen.keyAction) {
            case 106: {
                if (GameScreen.subState == 1) {
                    GameScreen.texts[6] = null;
                    GameScreen.keyAction = -1;
                    if (GameScreen.score >= GameScreen.rankScores[14]) {
                        GameScreen.nextState = 9;
                        return;
                    }
                    GameScreen.nextState = 2;
                }
            }
        }
    }

    /**
     * Paints a fixed label on black. This state has no per-tick logic and no key handler here.
     */
    private static void drawFailScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("STATE_STAGEFAILED", 0, 0, 20);
    }

    /**
     * Bonus counted up on the clear screen: twice health plus power. Example: 80 and 50 give
     * 210 extra points.
     */
    private void captureScore() {
        this.displayedScore = GameScreen.score;
        this.scoreAnimLeft = (this.health << 1) + this.power;
    }

    /**
     * Counts one bonus point per tick. Example: 210 points take 210 ticks unless skipped.
     */
    private void animateScore() {
        if (this.scoreAnimLeft > 0) {
            ++this.displayedScore;
            --this.scoreAnimLeft;
        }
    }

    /**
     * Shows the tiles with the score tally. The right label changes once the count ends and
     * depends on whether another level follows.
     */
    private void drawClearScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0xFFFFFF);
        // With compact false, the bottom tile row's clip reaches down to 48 px above the bottom
        // edge.
        this.drawBackground(graphics, false);
        this.drawScoreSummary(graphics);
        if (this.scoreAnimLeft <= 0) {
            Main.drawLabels(graphics, GameScreen.font, 0xFFFFFF, -1, (byte)2, "", this.level < 2 ? "\u4e0b\u4e00\u5173" : "\u7ee7\u7eed");
            return;
        }
        Main.drawLabels(graphics, GameScreen.font, 0xFFFFFF, -1, (byte)2, "", "\u8df3\u8fc7");
    }

    /**
     * The first back press while counting jumps to the final total. The next commits it to
     * GameScreen.score and moves on: to the next level's story (state 8) after levels 0 and 1,
     * or to state 3 after level 2.
     */
    private void handleClearKey() {
        switch (GameScreen.keyAction) {
            case 106: {
                if (this.scoreAnimLeft <= 0) {
                    GameScreen.score = this.displayedScore;
                    GameScreen.keyAction = -1;
                    if (this.level < 2) {
                        // Loads the next level before the story screen, whose init builds that
                        // level's first stage.
                        this.loadLevel((byte)(this.level + 1));
                        nextState = 8;
                        return;
                    }
                    nextState = 3;
                    return;
                }
                this.displayedScore += this.scoreAnimLeft;
                this.scoreAnimLeft = 0;
            }
        }
    }

    /**
     * The clip leaves out the 48-px bands at the top and bottom.
     */
    private void drawScoreSummary(Graphics graphics) {
        graphics.setClip(0, 48, GameScreen.width, GameScreen.height - 96);
        graphics.setFont(GameScreen.font);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u603b\u8ba1\u5206\u6570", GameScreen.width - GameScreen.font.stringWidth("\u603b\u8ba1\u5206\u6570") >> 1, (GameScreen.height - GameScreen.fontHeight >> 1) - 15, 20);
        // Centers by GameScreen.score's digit count at 7 px per digit. Example: 4 digits give 28
        // px, so x = (width - 28) / 2.
        GameScene.drawNumber(graphics, this.displayedScore, GameScreen.width - ("" + GameScreen.score).length() * 7 >> 1, (GameScreen.height - 8 >> 1) + 15);
    }

    /**
     * Pause menu with 3 items. Resume clears runInit, so changeState returns to returnState
     * without rerunning its init.
     */
    private static void initPauseMenu() {
        GameScreen.keyAction = -1;
        GameScreen.menuChoice = -1;
        GameScreen.menuSize = 3;
        GameScreen.menuIndex = 0;
        GameScreen.menuItems = new String[GameScreen.menuSize];
        GameScreen.menuItems[0] = "\u7ee7\u7eed";
        GameScreen.menuItems[1] = "\u5e2e\u52a9";
        GameScreen.menuItems[2] = "\u5173\u4e8e";
    }

    private void drawPauseMenu(Graphics graphics) {
        GameScreen.paintMenuItem(graphics);
    }

    /**
     * Up and left move the highlight back, down and right move it forward, wrapping at both ends.
     */
    private static void handlePauseMenuKey() {
        switch (GameScreen.keyAction) {
            case 100: {
                GameScreen.menuIndex = GameScreen.menuIndex > 0 ? (byte)(GameScreen.menuIndex - 1) : (byte)(GameScreen.menuSize - 1);
                return;
            }
            case 101: {
                GameScreen.menuIndex = GameScreen.menuIndex < GameScreen.menuSize - 1 ? (byte)(GameScreen.menuIndex + 1) : (byte)0;
                return;
            }
            case 102: {
                GameScreen.menuIndex = GameScreen.menuIndex > 0 ? (byte)(GameScreen.menuIndex - 1) : (byte)(GameScreen.menuSize - 1);
                return;
            }
            case 103: {
                GameScreen.menuIndex = GameScreen.menuIndex < GameScreen.menuSize - 1 ? (byte)(GameScreen.menuIndex + 1) : (byte)0;
                break;
            }
            case 104:
            case 105: {
                // Item 0 resumes returnState. Items 1 and 2 set GameScreen.nextState instead of
                // this class's nextState, also with runInit cleared.
                switch (GameScreen.menuIndex) {
                    case 0: {
                        runInit = false;
                        GameScreen.keyAction = -1;
                        nextState = returnState;
                        break;
                    }
                    case 1: {
                        runInit = false;
                        GameScreen.keyAction = -1;
                        GameScreen.nextState = 5;
                        break;
                    }
                    case 2: {
                        runInit = false;
                        GameScreen.keyAction = -1;
                        GameScreen.nextState = 8;
                        break;
                    }
                }
                return;
            }
            case 106: {
                // Back resumes returnState the same way item 0 does.
                runInit = false;
                GameScreen.keyAction = -1;
                nextState = returnState;
                return;
            }
        }
    }

    /**
     * Builds a one-item menu.
     */
    private static void initExitMenu() {
        GameScreen.keyAction = -1;
        GameScreen.menuChoice = -1;
        GameScreen.menuSize = 1;
        GameScreen.menuIndex = 0;
        GameScreen.menuItems = new String[GameScreen.menuSize];
        GameScreen.menuItems[0] = "\u9000\u51fa";
    }

    private void drawExitMenu(Graphics graphics) {
        GameScreen.paintMenuItem(graphics);
    }

    /**
     * Selecting the item sets GameScreen.nextState to 2. Back resumes returnState without
     * rerunning its init.
     */
    private static void handleExitMenuKey() {
        switch (GameScreen.keyAction) {
            case 100: {
                GameScreen.menuIndex = GameScreen.menuIndex > 0 ? (byte)(GameScreen.menuIndex - 1) : (byte)(GameScreen.menuSize - 1);
                return;
            }
            case 101: {
                GameScreen.menuIndex = GameScreen.menuIndex < GameScreen.menuSize - 1 ? (byte)(GameScreen.menuIndex + 1) : (byte)0;
                return;
            }
            case 102: {
                GameScreen.menuIndex = GameScreen.menuIndex > 0 ? (byte)(GameScreen.menuIndex - 1) : (byte)(GameScreen.menuSize - 1);
                return;
            }
            case 103: {
                GameScreen.menuIndex = GameScreen.menuIndex < GameScreen.menuSize - 1 ? (byte)(GameScreen.menuIndex + 1) : (byte)0;
                break;
            }
            case 104:
            case 105: {
                switch (GameScreen.menuIndex) {
                    case 0: {
                        GameScreen.keyAction = -1;
                        GameScreen.nextState = 2;
                        break;
                    }
                }
                return;
            }
            case 106: {
                runInit = false;
                GameScreen.keyAction = -1;
                nextState = returnState;
                return;
            }
        }
    }

    /**
     * Loads the level's story text and builds the level's first stage now, so states 9 and 1 find
     * enemies, pickups and shot slots ready.
     */
    private void initStory() {
        GameScreen.subState = 0;
        this.loadLevelText();
        this.buildEnemies(this.level);
        this.allocPickups();
        this.allocProjectiles();
    }

    /**
     * subState 0 scrolls the story in a framed box. subState 1 shows help pages over the tiles.
     */
    private void drawStory(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        switch (GameScreen.subState) {
            case 0: {
                this.drawStoryText(graphics);
                Main.drawLabels(graphics, GameScreen.font, 0xFFFFFF, -1, (byte)2, "", "\u8df3\u8fc7");
                return;
            }
            case 1: {
                this.drawBackground(graphics, false);
                // A frame of 6 rows by 9 columns, whose 64-px tall interior matches the page area
                // drawPage uses.
                GameScene.drawFrame(graphics, (byte)6, (byte)9);
                GameScene.drawPage(graphics, GameScreen.texts[2], (byte)GameScreen.pageIndex, 6108169);
                Main.drawLabels(graphics, GameScreen.font, 0xFFFFFF, -1, (byte)2, "\u4e0b\u4e00\u9875", "\u8df3\u8fc7");
            }
        }
    }

    /**
     * Keys 104 and 105 page through the help. Key 106 skips the scrolling story or closes the
     * help.
     */
    private void handleStoryKey() {
        switch (GameScreen.keyAction) {
            case 104:
            case 105: {
                switch (GameScreen.subState) {
                    case 1: {
                        if (GameScreen.pageIndex < GameScreen.pageCount - 1) {
                            ++GameScreen.pageIndex;
                            break;
                        }
                        // On the last page the help text is freed and the walk-in starts.
                        GameScreen.texts[2] = null;
                        nextState = 9;
                    }
                }
                break;
            }
            case 106: {
                switch (GameScreen.subState) {
                    case 0: {
                        GameScene.clearLevelTexts();
                        if (firstStory) {
                            GameScene.loadHelpText();
                            GameScreen.keyAction = -1;
                            GameScreen.subState = 1;
                            break;
                        }
                        nextState = 9;
                        break;
                    }
                    case 1: {
                        GameScreen.texts[2] = null;
                        nextState = 9;
                    }
                }
            }
        }
        // Cleared after any key press in this state, whatever its action, so from then on neither
        // this method nor drawStoryText opens the help pages.
        firstStory = false;
    }

    /**
     * Story text is wrapped for the 96-px wide box. Example: fontHeight 12 gives 96 / 13 = 7
     * characters per line. Texts 3 to 5 belong to levels 0 to 2.
     */
    private void loadLevelText() {
        this.scrollOffset = GameScreen.height;
        this.scrollSpeed = -2;
        GameScreen.columnCount = (byte)(96 / (GameScreen.fontHeight + 1));
        switch (this.level) {
            case 0: {
                GameScreen.texts[3] = Main.loadTextResource((byte)3);
                GameScreen.texts[3] = Main.padLines(GameScreen.texts[3], GameScreen.columnCount);
                return;
            }
            case 1: {
                GameScreen.texts[4] = Main.loadTextResource((byte)4);
                GameScreen.texts[4] = Main.padLines(GameScreen.texts[4], GameScreen.columnCount);
                return;
            }
            case 2: {
                GameScreen.texts[5] = Main.loadTextResource((byte)5);
                GameScreen.texts[5] = Main.padLines(GameScreen.texts[5], GameScreen.columnCount);
            }
        }
    }

    /**
     * Draws the level's story in a 96x128 area inside an 8-column by 10-row frame (128x160) and
     * advances the scroll by 2 px on each paint.
     */
    private void drawStoryText(Graphics graphics) {
        String text = "";
        switch (this.level) {
            case 0: {
                text = GameScreen.texts[3];
                break;
            }
            case 1: {
                text = GameScreen.texts[4];
                break;
            }
            case 2: {
                text = GameScreen.texts[5];
            }
        }
        GameScene.drawFrame(graphics, (byte)10, (byte)8);
        int x = GameScreen.width - 96 >> 1;
        int y = GameScreen.height - 128 >> 1;
        this.scrollOffset += this.scrollSpeed;
        // When scrolling finishes, this behaves like the skip key: it frees the texts, then opens
        // help after the first story or starts the walk-in.
        if (Main.drawWrappedText(graphics, GameScreen.font, text, 6108169, GameScreen.columnCount, (byte)2, this.scrollOffset, 0, x, y, 96, 128)) {
            this.scrollOffset = 0;
            GameScene.clearLevelTexts();
            if (firstStory) {
                GameScene.loadHelpText();
                GameScreen.keyAction = -1;
                GameScreen.subState = 1;
                return;
            }
            nextState = 9;
        }
    }

    // Draws a bordered box of 16x16 tiles taken from a 3x3 tile sheet.
    private static void drawFrame(Graphics graphics, byte rows, byte cols) {
        if (GameScreen.images[17] == null) {
            return;
        }
        int left = GameScreen.width - cols * 16 >> 1;
        int top = GameScreen.height - rows * 16 >> 1;
        for (byte row = 0; row < rows; row = (byte)(row + 1)) {
            int srcY;
            // Row 0 uses the sheet's top tile row, the last row uses its bottom row, and the rows
            // between use the middle row.
            if (row == 0) {
                srcY = 0;
            } else if (row == rows - 1) {
                srcY = 32;
            } else {
                srcY = 16;
            }
            graphics.setClip(left, top + row * 16, 16, 16);
            // The left column takes sheet column 0, and the right column takes sheet column 2
            // through the -32 shift.
            graphics.drawImage(GameScreen.images[17], left, top + row * 16 - srcY, 20);
            graphics.setClip(left + (cols - 1) * 16, top + row * 16, 16, 16);
            graphics.drawImage(GameScreen.images[17], left + (cols - 1) * 16 - 32, top + row * 16 - srcY, 20);
        }
        for (byte col = 0; col < cols; col = (byte)(col + 1)) {
            int srcX;
            if (col == 0) {
                srcX = 0;
            } else if (col == cols - 1) {
                srcX = 32;
            } else {
                srcX = 16;
            }
            graphics.setClip(left + col * 16, top, 16, 16);
            graphics.drawImage(GameScreen.images[17], left + col * 16 - srcX, top, 20);
            graphics.setClip(left + col * 16, top + (rows - 1) * 16, 16, 16);
            graphics.drawImage(GameScreen.images[17], left + col * 16 - srcX, top + (rows - 1) * 16 - 32, 20);
        }
        // The interior is filled with the sheet's center tile.
        for (byte row = 1; row < rows - 1; row = (byte)(row + 1)) {
            for (byte col = 1; col < cols - 1; col = (byte)(col + 1)) {
                graphics.setClip(left + col * 16, top + row * 16, 16, 16);
                graphics.drawImage(GameScreen.images[17], left + col * 16 - 16, top + row * 16 - 16, 20);
            }
        }
        // Leaves the clip on the interior, so text drawn next stays inside the frame.
        graphics.setClip(left + 16, top + 16, (cols - 2) * 16, (rows - 2) * 16);
    }

    /**
     * Frees all three story texts. Only the current level's text is loaded at any time.
     */
    private static void clearLevelTexts() {
        GameScreen.texts[3] = null;
        GameScreen.texts[4] = null;
        GameScreen.texts[5] = null;
    }

    /**
     * Help pages fill the 112-px interior of the 6x9 frame, so columnCount = 112 / fontHeight.
     */
    private static void loadHelpText() {
        GameScreen.texts[2] = Main.loadTextResource((byte)2);
        GameScreen.pageIndex = 0;
        GameScreen.pageCount = Main.countLines(GameScreen.texts[2]) - 1;
        GameScreen.columnCount = (byte)(112 / GameScreen.fontHeight);
    }

    /**
     * A page runs from findLineStart to the next newline after it, so every page, the last one
     * included, must end with a newline; otherwise substring is given -1 and throws. Lines are cut
     * every columnCount characters, not at word boundaries.
     */
    private static void drawPage(Graphics graphics, String text, byte page, int color) {
        if (text == null) {
            return;
        }
        int start = Main.findLineStart(text, page);
        String pageText = text.substring(start, text.indexOf("\n", start + 1)).replace('\r', ' ');
        byte lineCount = (byte)Main.countRows(pageText, GameScreen.columnCount);
        // The page area is 112x64 and centered, the interior of drawStory's frame.
        int x = GameScreen.width - 112 >> 1;
        int y = GameScreen.height - 64 >> 1;
        graphics.setFont(GameScreen.font);
        graphics.setColor(color);
        for (byte line = 0; line < lineCount; line = (byte)(line + 1)) {
            String lineText;
            if (line < lineCount - 1) {
                lineText = pageText.substring(line * GameScreen.columnCount, (line + 1) * GameScreen.columnCount);
            } else {
                lineText = pageText.substring(line * GameScreen.columnCount);
            }
            // Lines are spaced fontHeight + 1 px apart.
            graphics.drawString(lineText, x, y + line * (GameScreen.fontHeight + 1), 20);
        }
    }

    /**
     * State 9 starts with the background locked. updateWalkIn decides each tick whether the player
     * walks or the background scrolls.
     */
    private void initWalkIn() {
        this.playerWalks = false;
        this.animOffset = 0;
        this.goSignTimer = Main.rowPixels(3);
    }

    /**
     * Decides whether a horizontal move walks or scrolls. In the left zone moving left scrolls
     * back, in the right zone moving right scrolls forward, and anywhere else the player walks.
     * Example: width 176 gives a left zone up to x 44 and a right zone from x 67.
     */
    private void updateWalkIn() {
        if (this.playerX <= GameScreen.width >> 2) {
            if (this.direction == 2) {
                this.playerWalks = false;
            } else if (this.direction == 3) {
                this.playerWalks = true;
            }
        } else if (this.playerX >= GameScreen.width - (GameScreen.width >> 2) - 65) {
            if (this.direction == 2) {
                this.playerWalks = true;
            } else if (this.direction == 3) {
                this.playerWalks = false;
            }
        } else {
            this.playerWalks = true;
        }
        this.advanceTimers();
        // Scrolls only while a move is held (mode 1). With walks false, movePlayer still applies
        // up and down moves.
        if (this.stateMode == 1) {
            if (!this.playerWalks) {
                this.scrollBackground(this.direction);
            }
            this.movePlayer(this.direction, this.playerWalks);
            // The walk-in ends after one screen width of scrolling. Example: 176 px at 6 px per
            // tick takes 30 ticks.
            if (this.animOffset >= GameScreen.width) {
                this.animOffset = 0;
                nextState = 1;
            }
        }
        // Shots keep moving during the walk-in.
        this.updateProjectiles();
    }

    /**
     * The walk-in draws no enemies. The player and shots are drawn unsorted, then the go sign.
     */
    private void drawWalkIn(Graphics graphics) {
        this.drawBackground(graphics, true);
        this.drawHud(graphics, true, true);
        this.drawSpecialOverlay(graphics);
        this.drawPlayer(graphics);
        this.drawAllProjectiles(graphics);
        this.drawGoSign(graphics);
        this.drawSpecialParticles(graphics);
        Main.drawLabels(graphics, GameScreen.font, 0, 0xFFFFFF, (byte)2, "\u83dc\u5355", "\u9000\u51fa");
    }

    private void handleWalkInKey() {
        this.handlePlayerKey();
    }

    private void handleWalkInKeyReleased() {
        if (this.stateMode == 7) {
            return;
        }
        switch (this.stateMode) {
            case 1:
            case 5: {
                this.poseFrame = 0;
                this.stateMode = 0;
            }
        }
    }

    /**
     * top and bottom select which bands of the panel image are drawn. The bars and the score are
     * drawn either way.
     */
    private void drawHud(Graphics graphics, boolean top, boolean bottom) {
        if (!this.panelVisible) {
            // During the special both 49-px bands are blacked out and nothing else is drawn.
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 49);
            graphics.fillRect(0, 0, 176, 49);
            graphics.setClip(0, GameScreen.height - 49, 176, 49);
            graphics.fillRect(0, GameScreen.height - 49, 176, 49);
            return;
        }
        if (GameScreen.images[15] != null) {
            if (top) {
                graphics.setClip(0, 0, 176, 49);
                graphics.drawImage(GameScreen.images[15], 0, 0, 20);
                // An extra mark is drawn on the top panel during a knockdown.
                if (GameScreen.images[25] != null && this.stateMode == 7) {
                    graphics.drawImage(GameScreen.images[25], 69, 3, 20);
                }
            }
            if (bottom) {
                graphics.setClip(0, GameScreen.height - 49, 176, 49);
                // The panel image holds both bands. Drawing it at height - 98 puts its lower 49 px
                // inside the bottom clip.
                graphics.drawImage(GameScreen.images[15], 0, GameScreen.height - 98, 20);
            }
        }
        if (GameScreen.images[4] != null) {
            // Bars fill upward. Example: health 60 of 100 gives 9 px, clipped from y 162 + 6. The
            // second bar is drawn at x 116 but clipped from 132, showing the image's right half.
            int healthHeight = this.health * 15 / this.maxHealth;
            graphics.setClip(28, 162 + (15 - healthHeight), 16, healthHeight);
            graphics.drawImage(GameScreen.images[4], 28, 162, 20);
            int powerHeight = this.power * 15 / this.maxHealth;
            graphics.setClip(132, 162 + (15 - powerHeight), 16, powerHeight);
            graphics.drawImage(GameScreen.images[4], 116, 162, 20);
        }
        // The score is drawn just below the top band.
        GameScene.drawNumber(graphics, GameScreen.score, 5, 54);
    }

    /**
     * The pickup kind selects the 16-px frame in image 5's strip.
     */
    private void drawPickup(Graphics graphics, byte index) {
        if (GameScreen.images[5] == null) {
            return;
        }
        graphics.setClip(this.pickupX[index], this.pickupY[index], 16, 16);
        graphics.drawImage(GameScreen.images[5], this.pickupX[index] - this.pickupType[index] * 16, this.pickupY[index], 20);
    }

    /**
     * Draws a band of 58x76 tiles at y 48 and three rows of 16-px tiles at y 124, 140 and 156.
     * Each row uses the one character at the scroll position for all its tiles.
     */
    private void drawBackground(Graphics graphics, boolean compact) {
        if (!this.panelVisible) {
            graphics.setClip(0, 49, 176, GameScreen.height - 98);
            graphics.setColor(0);
            graphics.fillRect(0, 49, 176, GameScreen.height - 98);
            return;
        }
        for (int row = 0; row < this.visibleRows; ++row) {
            if (row < this.visibleCols) {
                byte digit0 = (byte)Character.digit(this.digitsRow0.charAt(this.curCol), 10);
                // Starts one tile left of the screen and shifts by offX. Example: offX 52 puts the
                // first two band tiles at -6 and 52.
                int x = this.offX + row * 58 - 58;
                graphics.setClip(x, 48, 58, 76);
                graphics.drawImage(GameScreen.images[2], x - digit0 * 58, 48, 20);
            }
            byte digit1 = (byte)Character.digit(this.digitsRow1.charAt(this.curRow), 10);
            int x = this.offY + row * 16 - 16;
            graphics.setClip(x, 124, 16, 16);
            graphics.drawImage(GameScreen.images[3], x - digit1 * 16, 124, 20);
            byte digit2 = (byte)Character.digit(this.digitsRow2.charAt(this.curRow), 10);
            graphics.setClip(x, 140, 16, 16);
            graphics.drawImage(GameScreen.images[3], x - digit2 * 16, 140, 20);
            byte digit3 = (byte)Character.digit(this.digitsRow3.charAt(this.curRow), 10);
            // compact keeps the last row 16 px tall. Otherwise its clip runs down to 48 px above
            // the bottom.
            if (compact) {
                graphics.setClip(x, 156, 16, 16);
            } else {
                graphics.setClip(x, 156, 16, GameScreen.height - 156 - 48);
            }
            graphics.drawImage(GameScreen.images[3], x - digit3 * 16, 156, 20);
        }
    }

    /**
     * Blinks during cooldown by skipping even ticks, except in knockdown and special, which use
     * cooldown as their own timer.
     */
    private void drawPlayer(Graphics graphics) {
        if (this.cooldown > 0 && this.stateMode != 7 && this.stateMode != 4 && GameScreen.frameTicks % 2 == 0) {
            return;
        }
        switch (this.stateMode) {
            case 0: {
                this.drawPlayerWalking(graphics);
                break;
            }
            case 1: {
                this.drawPlayerWalking(graphics);
                break;
            }
            case 2: {
                this.drawPlayerAttack(graphics);
                break;
            }
            case 3: {
                this.drawPlayerAttack(graphics);
                break;
            }
            case 4: {
                this.drawPlayerSpecial(graphics);
                break;
            }
            case 5: {
                this.drawPlayerBlocking(graphics);
                break;
            }
            // The flinch reuses the walking strip at poseFrame 3.
            case 6: {
                this.drawPlayerWalking(graphics);
                break;
            }
            case 7: {
                this.drawPlayerKnockdown(graphics);
            }
        }
        if (GameScreen.images[9] == null || this.playerSparkTimer <= 0 || this.playerSparkX == -1) {
            return;
        }
        graphics.setClip(this.playerSparkX, this.playerSparkY, 10, 9);
        graphics.drawImage(GameScreen.images[9], this.playerSparkX, this.playerSparkY, 20);
    }

    /**
     * Draws 87-px tall frames 8 px left of and 39 px above the player box.
     */
    private void drawPlayerSpecial(Graphics graphics) {
        if (GameScreen.images[20] == null) {
            return;
        }
        int x = this.playerX - 8;
        int y = this.playerY - 39;
        graphics.setClip(x, y, 49, 87);
        graphics.drawImage(GameScreen.images[20], x - this.poseFrame * 49, y, 20);
    }

    /**
     * Draws 59x39 lying frames bottom-aligned with the player box. Facing left mirrors the 3-frame
     * strip and shifts it 27 px left.
     */
    private void drawPlayerKnockdown(Graphics graphics) {
        if (GameScreen.images[18] == null) {
            return;
        }
        switch (this.facing) {
            case 2: {
                if (!GameScreen.enabled) break;
                graphics.setClip(this.playerX - 27, this.playerY + 9, 59, 39);
                DirectUtils.getDirectGraphics(graphics).drawImage(GameScreen.images[18], this.playerX - 27 - (2 - this.poseFrame) * 59, this.playerY + 9, 20, 8192);
                break;
            }
            case 3: {
                graphics.setClip(this.playerX, this.playerY + 9, 59, 39);
                graphics.drawImage(GameScreen.images[18], this.playerX - this.poseFrame * 59, this.playerY + 9, 20);
            }
        }
    }

    /**
     * Draws 32x48 frames. Facing left mirrors a 4-frame strip, hence 3 - frame.
     */
    private void drawPlayerWalking(Graphics graphics) {
        if (GameScreen.images[11] == null) {
            return;
        }
        switch (this.facing) {
            case 2: {
                if (!GameScreen.enabled) break;
                graphics.setClip(this.playerX, this.playerY, 32, 48);
                DirectUtils.getDirectGraphics(graphics).drawImage(GameScreen.images[11], this.playerX - (3 - this.poseFrame) * 32, this.playerY, 20, 8192);
                break;
            }
            case 3: {
                graphics.setClip(this.playerX, this.playerY, 32, 48);
                graphics.drawImage(GameScreen.images[11], this.playerX - this.poseFrame * 32, this.playerY, 20);
            }
        }
    }

    /**
     * Draws 65x58 frames starting 10 px above the player. Facing left mirrors the 2-frame strip
     * and shifts it 33 px left.
     */
    private void drawPlayerAttack(Graphics graphics) {
        if (GameScreen.images[12] == null) {
            return;
        }
        switch (this.facing) {
            case 2: {
                if (!GameScreen.enabled) break;
                graphics.setClip(this.playerX - 33, this.playerY - 10, 65, 58);
                DirectUtils.getDirectGraphics(graphics).drawImage(GameScreen.images[12], this.playerX - 33 - (1 - this.poseFrame) * 65, this.playerY - 10, 20, 8192);
                break;
            }
            case 3: {
                graphics.setClip(this.playerX, this.playerY - 10, 65, 58);
                graphics.drawImage(GameScreen.images[12], this.playerX - this.poseFrame * 65, this.playerY - 10, 20);
            }
        }
    }

    /**
     * Draws frame 0 of the attack strip with image 16 laid over it near the facing edge.
     */
    private void drawPlayerBlocking(Graphics graphics) {
        if (GameScreen.images[12] == null || GameScreen.images[16] == null) {
            return;
        }
        switch (this.facing) {
            case 2: {
                if (!GameScreen.enabled) break;
                graphics.setClip(this.playerX - 33, this.playerY, 65, 58);
                DirectUtils.getDirectGraphics(graphics).drawImage(GameScreen.images[12], this.playerX - 33 - 65, this.playerY, 20, 8192);
                DirectUtils.getDirectGraphics(graphics).drawImage(GameScreen.images[16], this.playerX - 33 + 8, this.playerY, 20, 8192);
                break;
            }
            case 3: {
                graphics.setClip(this.playerX, this.playerY, 65, 58);
                graphics.drawImage(GameScreen.images[12], this.playerX, this.playerY, 20);
                graphics.drawImage(GameScreen.images[16], this.playerX + 65 - 10 - 8, this.playerY + 2, 20);
            }
        }
    }

    /**
     * goSignTimer counts down inside paint. While it runs, the go sign flashes, hidden on every 5th
     * tick.
     */
    private void drawGoSign(Graphics graphics) {
        if (GameScreen.images[7] == null) {
            return;
        }
        this.goSignTimer = this.goSignTimer > 0 ? this.goSignTimer - 1 : 0;
        if (this.goSignTimer <= 0 || GameScreen.frameTicks % 5 == 0) {
            return;
        }
        graphics.setClip(GameScreen.width - 20, GameScreen.halfHeight, 20, 20);
        graphics.drawImage(GameScreen.images[7], GameScreen.width - 20, GameScreen.halfHeight, 20);
    }

    /**
     * Draws value's decimal digits from a strip of 7x8 digit frames. Example: 205 draws frames 2,
     * 0 and 5 at x, x + 7 and x + 14.
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y) {
        if (GameScreen.images[8] == null) {
            return;
        }
        String text = "" + value;
        byte length = (byte)text.length();
        for (byte index = 0; index < length; index = (byte)(index + 1)) {
            byte digit = (byte)Character.digit(text.charAt(index), 10);
            graphics.setClip(x + index * 7, y, 7, 8);
            graphics.drawImage(GameScreen.images[8], x + index * 7 - digit * 7, y, 20);
        }
    }

    /**
     * Moves scrollPos by scrollStep and recomputes the tile indices and sub-tile shifts. Scrolling
     * left works only while animOffset is above 0, so the view cannot move back beyond where this
     * walk-in began.
     */
    private void scrollBackground(byte scrollDir) {
        switch (scrollDir) {
            case 2: {
                if (this.animOffset > 0) {
                    this.scrollPos = this.scrollPos < this.scrollStep ? 0 : this.scrollPos - this.scrollStep;
                    this.animOffset = this.animOffset < this.scrollStep ? 0 : this.animOffset - this.scrollStep;
                    this.offX = (this.scrollMax - this.scrollPos) % 58;
                    this.curCol = this.scrollPos / 58;
                    this.offY = (this.scrollMax - this.scrollPos) % 16;
                    this.curRow = this.scrollPos / 16;
                    if (this.animOffset <= 0) {
                        return;
                    }
                }
                break;
            }
            case 3: {
                this.scrollPos = this.scrollPos + this.scrollStep > this.scrollMax ? this.scrollMax : this.scrollPos + this.scrollStep;
                this.animOffset = this.animOffset + this.scrollStep > this.scrollMax ? this.scrollMax : this.animOffset + this.scrollStep;
                // Example: scrollMax 580 and scrollPos 6 give offX 574 % 58 = 52 and curCol 0, so
                // the tiles appear 6 px further left.
                this.offX = (this.scrollMax - this.scrollPos) % 58;
                this.curCol = this.scrollPos / 58;
                this.offY = (this.scrollMax - this.scrollPos) % 16;
                this.curRow = this.scrollPos / 16;
            }
        }
    }

    /**
     * Vertical moves clamp to topLimit..bottomLimit. Horizontal moves apply only when walks is
     * true and stop at 0 on the left and at width - 32 on the right.
     */
    private void movePlayer(byte dir, boolean walks) {
        switch (dir) {
            case 0: {
                this.playerY = this.playerY - this.moveStep > this.topLimit ? this.playerY - this.moveStep : this.topLimit;
                break;
            }
            case 1: {
                this.playerY = this.playerY + this.moveStep < this.bottomLimit ? this.playerY + this.moveStep : this.bottomLimit;
                break;
            }
            case 2: {
                if (walks) {
                    this.playerX = this.playerX > this.scrollStep ? this.playerX - this.scrollStep : 0;
                }
                return;
            }
            case 3: {
                if (!walks) break;
                this.playerX = this.playerX < GameScreen.width - 32 ? this.playerX + this.scrollStep : GameScreen.width - 32;
            }
        }
    }

    /**
     * A melee strike lasting 3 frames, with damage strikeDamage. A new strike while the previous
     * timer still runs alternates poses 0 and 1.
     */
    private void startStrike() {
        if (this.actionTimer > 0) {
            return;
        }
        if (this.stateTimer <= 0) {
            this.poseFrame = 0;
        } else if (this.altToggle == 0) {
            this.poseFrame = 1;
            this.altToggle = 1;
        } else {
            this.poseFrame = 0;
            this.altToggle = 0;
        }
        // stateTimer 3 sets both the strike's length and the window for chaining the next strike.
        this.stateTimer = 3;
        this.attackDamage = this.strikeDamage;
        this.stateMode = 2;
    }

    /**
     * Fires a player shot. Needs shotAllowed, no actionTimer and fewer than 2 player shots in
     * flight. The 10-frame shot pose starts even when firePlayerProjectile refuses for lack of
     * power.
     */
    private void startShot() {
        if (this.shotAllowed && this.actionTimer <= 0 && this.playerShots < 2) {
            this.actionTimer = 10;
            this.attackDamage = this.shotDamage;
            this.stateMode = 3;
            this.poseFrame = 0;
            // The shot starts 29 px above the player, so the hit row projY + 29 in
            // updateProjectiles and its 48-px box line up with the player's own box. It spawns 17
            // px from playerX toward the facing side and moves 8 px per tick.
            this.firePlayerProjectile(this.facing == 3 ? this.playerX + 32 - 15 : this.playerX - 32 + 15, this.playerY - 29, this.facing == 3 ? (byte)8 : (byte)-8);
        }
    }

    /**
     * Costs 88 power. Hides the panel, freezes enemies for 50 frames and starts 500 particles.
     * The particle values fill initParticles' parameters in order: 1 and 4 bound horizontal speed,
     * 10 and 20 vertical speed, and 20 is the edge margin.
     */
    private void startSpecial() {
        if (this.specialAllowed && this.actionTimer <= 0 && this.power >= 88) {
            this.specialRunning = true;
            this.panelVisible = false;
            // cooldown 50 sets the special's length. drawPlayer does not blink in mode 4.
            this.cooldown = 50;
            this.specialKind = 0;
            this.power -= 88;
            this.attackDamage = this.specialDamage;
            this.stateMode = 4;
            this.poseFrame = 0;
            particleCount = 500;
            particleMinVx = 1;
            particleMaxVx = 4;
            particleMinVy = 10;
            particleMaxVy = 20;
            particleSpread = 20;
            // Particles are created once here and reused by updateParticles until the special
            // ends.
            GameScene.initParticles(particleCount, particleMinVx, particleMaxVx, particleMinVy, particleMaxVy, particleSpread);
        }
    }

    /**
     * Each shot costs 49 power and is refused below 49, so a full 100 allows two shots in a row.
     */
    private void firePlayerProjectile(int x, int y, byte dir) {
        if (this.power < 49) {
            return;
        }
        // Uses the first free of player slots 0 and 1. Power is spent only when a slot is taken.
        for (byte slot = 0; slot < 2; slot = (byte)(slot + 1)) {
            if (this.projDir[slot] != 0) continue;
            this.projX[slot] = x;
            this.projY[slot] = y;
            this.projDir[slot] = dir;
            this.projFrame[slot] = 0;
            ++this.playerShots;
            this.power = this.power > 49 ? this.power - 49 : 0;
            return;
        }
    }

    /**
     * Only boss type 1 has an init, which sets up the bonus panel and the target state.
     */
    private void initBossRound() {
        switch (this.bossType) {
            case 1: {
                this.initBonusRound();
            }
        }
    }

    /**
     * Unlike updateFight, shots keep moving while the special runs. The bonus attacks and the
     * target check wait until it ends.
     */
    private void updateBossRound() {
        this.advanceTimers();
        this.updateProjectiles();
        if (this.specialRunning) {
            return;
        }
        switch (this.bossType) {
            case 1: {
                this.updateBonus();
            }
        }
        this.updateBonusShots();
        this.checkTargetHit();
    }

    /**
     * Target and player are ordered by row, and the one lower on screen is drawn last. Only the
     * bottom HUD band is drawn.
     */
    private void drawBossRound(Graphics graphics) {
        this.drawBonusBackground(graphics);
        this.drawSpecialOverlay(graphics);
        if (this.playerY > this.targetY) {
            this.drawTarget(graphics);
            this.drawPlayer(graphics);
        } else {
            this.drawPlayer(graphics);
            this.drawTarget(graphics);
        }
        this.drawAllProjectiles(graphics);
        this.drawBonusShots(graphics);
        this.drawHud(graphics, false, true);
        this.drawSpecialParticles(graphics);
        Main.drawLabels(graphics, GameScreen.font, 0, 0xFFFFFF, (byte)2, "\u83dc\u5355", "\u9000\u51fa");
    }

    private void handleBossRoundKey() {
        this.handlePlayerKey();
    }

    private void handleBossRoundKeyReleased() {
        switch (this.stateMode) {
            case 1:
            case 5: {
                this.poseFrame = 0;
                this.stateMode = 0;
            }
        }
    }

    /**
     * Target strip of 29x47 frames: 0 and 1 alternate while idle, and 2 shows a hit.
     */
    private void drawTarget(Graphics graphics) {
        if (GameScreen.images[29] == null) {
            return;
        }
        if (this.targetX != -1) {
            graphics.setClip(this.targetX, this.targetY, 29, 47);
            graphics.drawImage(GameScreen.images[29], this.targetX - this.targetFrame * 29, this.targetY, 20);
        }
        if (GameScreen.images[6] == null) {
            return;
        }
        int barX = this.targetX;
        int barY = this.targetY - 13;
        graphics.setClip(barX, barY, 32, 13);
        graphics.drawImage(GameScreen.images[6], barX, barY, 20);
        // The bar scales against 444, the starting targetHp. Example: 222 hp gives 14 px.
        byte fillWidth = (byte)(29 * this.targetHp / 444);
        graphics.setColor(0xFF0000);
        graphics.fillRect(barX + 1, barY + 9, fillWidth, 2);
    }

    /**
     * Places a target if none is present: x is frameTicks % (width - 58), y runs from 71 to about
     * height - 95, and it stays for 30 ticks in phase 3. With a target already present, the round
     * returns to phase 0 at once.
     */
    private void spawnTarget() {
        if (this.targetX == -1) {
            short bottom = (short)(GameScreen.height - 48 - 47);
            this.targetX = GameScreen.frameTicks % (GameScreen.width - 58);
            this.targetY = 71 + Main.randomInt(bottom - 71);
            this.targetKind = -1;
            this.phaseTimer = 30;
            this.phase = 3;
            return;
        }
        this.phaseTimer = 0;
        this.phase = 0;
    }

    private void clearTarget() {
        this.targetX = -1;
        this.targetY = -1;
    }

    /**
     * Only the strike box can hit the target here. While it is not hit, its idle frames alternate
     * each tick.
     */
    private void checkTargetHit() {
        if (this.targetX != -1) {
            if (this.hitTestPlayer(this.targetX, this.targetY, 29, 47)) {
                this.hitTarget();
                return;
            }
            this.targetFrame = this.targetFrame == 0 ? 1 : 0;
        }
    }

    /**
     * Applies attackDamage to the target with a 2-px push and the same scoring as damageEnemy.
     * Example: 444 hp takes 89 five-point hits, or 9 specials at 50.
     */
    private void hitTarget() {
        this.targetHp = this.targetHp < this.attackDamage ? 0 : this.targetHp - this.attackDamage;
        this.targetX = this.targetX > this.playerX ? this.targetX + 2 : this.targetX - 2;
        this.targetFrame = 2;
        if (this.targetHp <= 0) {
            GameScreen.score += 10;
            ++this.killCount;
            ++this.spawnCount;
            this.sparkTimer = 0;
            this.clearTarget();
            // Destroying the target ends the round: phase 4 flashes the panel for 50 ticks before
            // the clear screen.
            this.phaseTimer = 50;
            this.phase = 4;
            return;
        }
        switch (this.stateMode) {
            case 2: {
                GameScreen.score += this.poseFrame == 0 ? 6 : 8;
            }
            case 3: {
                GameScreen.score += 5;
                break;
            }
            case 4: {
                GameScreen.score += 100;
                break;
            }
            default: {
                GameScreen.score += 5;
            }
        }
        this.placeHitSpark(this.targetX, this.targetY, 29, 47);
    }

    /**
     * Centers the 130-px panel and puts two 35x22 slots at its bottom, 8 px in from each side: 87
     * + 35 = 122 leaves 8 px on the right. The round starts in phase 11.
     */
    private void initBonusRound() {
        this.targetHp = 444;
        // Phase 11 waits until frameTicks reaches 50, counted from the 0 that changeState set on
        // entry.
        this.phase = 11;
        this.phaseTimer = 1;
        this.targetKind = -1;
        this.panelX = GameScreen.width - 130 >> 1;
        this.panelY = 49;
        this.slotAX = this.panelX + 8;
        this.slotAY = this.panelY + 57;
        this.slotBX = this.panelX + 87;
        this.slotBY = this.panelY + 57;
        this.bonusX = new int[5];
        this.bonusY = new int[5];
        this.bonusTargetY = new int[5];
        this.bonusCount = 0;
        for (byte index = 0; index < 5; index = (byte)(index + 1)) {
            this.bonusX[index] = -1;
            this.bonusY[index] = -1;
            this.bonusTargetY[index] = -1;
        }
        this.targetX = -1;
        this.targetY = -1;
    }

    /**
     * Runs the bonus round phases. Phase 0 waits for phaseTimer, then has a 20 in 100 chance to
     * spawn the target. Otherwise it aims at the player and picks an attack from the player's
     * center: left of halfWidth - 25 sends slot A, right of halfWidth + 25 sends slot B, and
     * between them shots drop.
     */
    private void updateBonus() {
        if (this.phaseTimer > 0) {
            --this.phaseTimer;
        }
        switch (this.phase) {
            case 0: {
                if (this.phaseTimer > 0) {
                    return;
                }
                if (Main.randomInt(100) < 20) {
                    this.spawnTarget();
                    return;
                }
                int center;
                // Example: halfWidth 88 sends slot A when the player's center is below 63 and slot
                // B when it is above 113.
                if ((center = this.playerX + 16) < GameScreen.halfWidth - 25) {
                    this.shotX = this.playerX;
                    // shotY puts the bottom of a 22-px slot on the player's bottom edge.
                    this.shotY = this.playerY + 48 - 22;
                    this.targetKind = 0;
                    this.phaseTimer = 5;
                } else if (center > GameScreen.halfWidth + 25) {
                    this.shotX = this.playerX;
                    this.shotY = this.playerY + 48 - 22;
                    this.targetKind = 1;
                    this.phaseTimer = 5;
                } else {
                    this.shotX = this.playerX;
                    // Dropping shots aim 55 px above the player's bottom edge.
                    this.shotY = this.playerY + 48 - 55;
                    this.targetKind = 2;
                    this.phaseTimer = 10;
                }
                this.targetFlying = true;
                this.phase = 2;
                return;
            }
            case 2: {
                switch (this.targetKind) {
                    case 0: {
                        // The slot hurts on contact, 4 health and 10 energy on every tick it
                        // touches the player, while flying out and back.
                        if (GameScene.overlapX(this.slotAX, this.slotAY, 35, 22, this.playerX, this.playerY, 32, 48)) {
                            this.applyDamage(4, 10);
                        }
                        // Going out, the slot moves 3 px per tick horizontally to shotX, then 5 px
                        // per tick down until at or past shotY. Coming back, it moves up to the
                        // panel row, then sideways home, and the round returns to phase 0 after 5
                        // ticks.
                        if (this.targetFlying) {
                            if (this.slotAX != this.shotX) {
                                if (this.slotAX > this.shotX) {
                                    this.slotAX = this.slotAX - 3 > this.shotX ? this.slotAX - 3 : this.shotX;
                                    break;
                                }
                                this.slotAX = this.slotAX + 3 < this.shotX ? this.slotAX + 3 : this.shotX;
                                break;
                            }
                            if (this.slotAY < this.shotY) {
                                this.slotAY = this.slotAY + 5;
                                break;
                            }
                            this.targetFlying = false;
                            break;
                        }
                        if (this.slotAY != this.panelY + 57) {
                            this.slotAY = this.slotAY - 5 > this.panelY + 57 ? this.slotAY - 5 : this.panelY + 57;
                            return;
                        }
                        if (this.slotAX != this.panelX + 8) {
                            if (this.slotAX > this.panelX + 8) {
                                this.slotAX = this.slotAX - 3 > this.panelX + 8 ? this.slotAX - 3 : this.panelX + 8;
                                break;
                            }
                            this.slotAX = this.slotAX + 3 < this.panelX + 8 ? this.slotAX + 3 : this.panelX + 8;
                            break;
                        }
                        this.phaseTimer = 5;
                        this.phase = 0;
                        break;
                    }
                    case 1: {
                        if (GameScene.overlapX(this.slotBX, this.slotBY, 35, 22, this.playerX, this.playerY, 32, 48)) {
                            this.applyDamage(4, 10);
                        }
                        if (this.targetFlying) {
                            if (this.slotBX != this.shotX) {
                                if (this.slotBX > this.shotX) {
                                    this.slotBX = this.slotBX - 3 > this.shotX ? this.slotBX - 3 : this.shotX;
                                    break;
                                }
                                this.slotBX = this.slotBX + 3 < this.shotX ? this.slotBX + 3 : this.shotX;
                                break;
                            }
                            if (this.slotBY < this.shotY) {
                                this.slotBY = this.slotBY + 5;
                                break;
                            }
                            this.targetFlying = false;
                            break;
                        }
                        if (this.slotBY != this.panelY + 57) {
                            this.slotBY = this.slotBY - 5 > this.panelY + 57 ? this.slotBY - 5 : this.panelY + 57;
                            return;
                        }
                        if (this.slotBX != this.panelX + 87) {
                            if (this.slotBX > this.panelX + 87) {
                                this.slotBX = this.slotBX - 3 > this.panelX + 87 ? this.slotBX - 3 : this.panelX + 87;
                                break;
                            }
                            this.slotBX = this.slotBX + 3 < this.panelX + 87 ? this.slotBX + 3 : this.panelX + 87;
                            break;
                        }
                        this.phaseTimer = 5;
                        this.phase = 0;
                        break;
                    }
                    case 2: {
                        // Waits for phaseTimer, then drops one shot, and spawnBonusShot returns to
                        // phase 0. With all 5 slots taken, the round stays here and retries each
                        // tick.
                        if (this.phaseTimer > 0) {
                            return;
                        }
                        this.spawnBonusShot();
                    }
                }
                return;
            }
            case 3: {
                // The target's time is over: it is removed if it was not destroyed first.
                if (this.phaseTimer > 0) return;
                this.clearTarget();
                this.phase = 0;
                return;
            }
            case 4: {
                // Target destroyed: the clear screen follows the 50-tick flash.
                if (this.phaseTimer > 0) return;
                GameScreen.keyAction = -1;
                nextState = 5;
                return;
            }
            case 11: {
                if (GameScreen.frameTicks < 50) return;
                this.phase = 0;
            }
        }
    }

    /**
     * Starts a shot 55 px above the screen, within 22 px either side of shotX, falling toward
     * shotY.
     */
    private void spawnBonusShot() {
        for (byte index = 0; index < 5; index = (byte)(index + 1)) {
            if (this.bonusX[index] != -1) continue;
            this.bonusX[index] = this.shotX + Main.randomInt(44) - 22;
            this.bonusY[index] = -55;
            this.bonusTargetY[index] = this.shotY;
            ++this.bonusCount;
            this.phaseTimer = 10;
            this.phase = 0;
            return;
        }
    }

    /**
     * Shots fall 15 px per tick. Touching the player costs 20 health and 50 energy, and a shot
     * also ends when it reaches its aim row. Example: from -55 to row 100 takes 11 ticks.
     */
    private void updateBonusShots() {
        for (byte index = 0; index < 5; index = (byte)(index + 1)) {
            if (this.bonusX[index] == -1) continue;
            this.bonusY[index] = this.bonusY[index] + 15;
            if (GameScene.containsRect(this.bonusX[index], this.bonusY[index], 22, 27, this.playerX, this.playerY, 32, 48)) {
                this.applyDamage(20, 50);
                this.bonusX[index] = -1;
                this.bonusY[index] = -1;
                this.bonusTargetY[index] = -1;
                --this.bonusCount;
            }
            if (this.bonusY[index] < this.bonusTargetY[index]) continue;
            this.bonusX[index] = -1;
            this.bonusY[index] = -1;
            this.bonusTargetY[index] = -1;
            --this.bonusCount;
        }
    }

    /**
     * Draws each falling shot as a 22x55 image.
     */
    private void drawBonusShots(Graphics graphics) {
        if (GameScreen.images[31] == null) {
            return;
        }
        for (byte index = 0; index < 5; index = (byte)(index + 1)) {
            if (this.bonusX[index] == -1) continue;
            graphics.setClip(this.bonusX[index], this.bonusY[index], 22, 55);
            graphics.drawImage(GameScreen.images[31], this.bonusX[index], this.bonusY[index], 20);
        }
    }

    /**
     * Paints the bonus panel and slots by phase. Phase 4 flashes the panel with image 34 on even
     * ticks, and phase 11 alternates the tiles for 3 ticks with the blinking panel for 3. The
     * other phases show the panel, the slots and an indicator for targetKind.
     */
    private void drawBonusBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        switch (this.phase) {
            case 4: {
                if (GameScreen.images[27] == null || GameScreen.images[33] == null) {
                    return;
                }
                if (GameScreen.frameTicks % 2 == 0) {
                    graphics.setClip(this.panelX, this.panelY, 130, 69);
                    graphics.drawImage(GameScreen.images[27], this.panelX, this.panelY, 20);
                    graphics.setClip(this.slotAX, this.slotAY, 35, 22);
                    graphics.drawImage(GameScreen.images[33], this.slotAX, this.slotAY, 20);
                    graphics.setClip(this.slotBX, this.slotBY, 35, 22);
                    // Slot B uses the second 35-px frame of the slot image.
                    graphics.drawImage(GameScreen.images[33], this.slotBX - 35, this.slotBY, 20);
                    if (GameScreen.images[34] == null) return;
                    graphics.setClip(this.panelX + 58, this.panelY + 35, 14, 30);
                    graphics.drawImage(GameScreen.images[34], this.panelX + 58, this.panelY + 35, 20);
                    return;
                }
                break;
            }
            case 11: {
                if (GameScreen.frameTicks % 6 < 3) {
                    this.drawBackground(graphics, true);
                    return;
                }
                if (GameScreen.images[27] == null || GameScreen.images[33] == null) {
                    return;
                }
                if (GameScreen.frameTicks % 2 == 0) {
                    graphics.setClip(this.panelX, this.panelY, 130, 69);
                    graphics.drawImage(GameScreen.images[27], this.panelX, this.panelY, 20);
                    graphics.setClip(this.slotAX, this.slotAY, 35, 22);
                    graphics.drawImage(GameScreen.images[33], this.slotAX, this.slotAY, 20);
                    graphics.setClip(this.slotBX, this.slotBY, 35, 22);
                    graphics.drawImage(GameScreen.images[33], this.slotBX - 35, this.slotBY, 20);
                    return;
                }
                break;
            }
            default: {
                if (GameScreen.images[27] != null) {
                    graphics.setClip(this.panelX, this.panelY, 130, 69);
                    graphics.drawImage(GameScreen.images[27], this.panelX, this.panelY, 20);
                }
                if (GameScreen.images[33] != null) {
                    graphics.setClip(this.slotAX, this.slotAY, 35, 22);
                    graphics.drawImage(GameScreen.images[33], this.slotAX, this.slotAY, 20);
                    graphics.setClip(this.slotBX, this.slotBY, 35, 22);
                    graphics.drawImage(GameScreen.images[33], this.slotBX - 35, this.slotBY, 20);
                }
                // Indicator: image 32's second 34-px frame for kind 0, its first for kind 1, and
                // image 34's two 14-px frames alternating for dropping shots.
                switch (this.targetKind) {
                    case 0: {
                        if (GameScreen.images[32] == null) return;
                        graphics.setClip(this.panelX + 48, this.panelY + 20, 34, 8);
                        graphics.drawImage(GameScreen.images[32], this.panelX + 48 - 34, this.panelY + 20, 20);
                        return;
                    }
                    case 1: {
                        if (GameScreen.images[32] == null) return;
                        graphics.setClip(this.panelX + 48, this.panelY + 20, 34, 8);
                        graphics.drawImage(GameScreen.images[32], this.panelX + 48, this.panelY + 20, 20);
                        return;
                    }
                    case 2: {
                        if (GameScreen.images[34] == null) return;
                        graphics.setClip(this.panelX + 58, this.panelY + 35, 14, 30);
                        graphics.drawImage(GameScreen.images[34], this.panelX + 58 - (GameScreen.frameTicks % 2 == 0 ? 14 : 0), this.panelY + 35, 20);
                    }
                }
            }
        }
    }

    /**
     * One pickup slot per enemy, all starting empty at -1. Each enemy dies only once, so it can
     * drop at most one pickup.
     */
    private void allocPickups() {
        this.pickupX = null;
        this.pickupY = null;
        this.pickupType = null;
        this.pickupX = new int[this.enemyCount];
        this.pickupY = new int[this.enemyCount];
        this.pickupType = new byte[this.enemyCount];
        for (byte index = 0; index < this.enemyCount; index = (byte)(index + 1)) {
            this.pickupType[index] = -1;
        }
    }

    /**
     * Collects every pickup the player touches, using the same lane test as combat.
     */
    private void checkPickups() {
        for (byte index = 0; index < this.enemyCount; index = (byte)(index + 1)) {
            if (this.pickupType[index] == -1 || !GameScene.overlapX(this.playerX, this.playerY, 32, 48, this.pickupX[index], this.pickupY[index], 16, 16)) continue;
            this.takePickup(index);
        }
    }

    // Randomly drops a pickup where a defeated enemy stood; returns its kind or -1.
    private byte pickSpawnType(byte enemyKind, int x, int y, int w, int h) {
        int kind = -1;
        // Drops only when frameTicks % 100 is at most spawnChance, which is 21 of the 100 values
        // at the starting 20.
        if (GameScreen.frameTicks % 100 > this.spawnChance) {
            return -1;
        }
        // The rare kind comes up when the clock's milliseconds % 100 are below 20.
        int rare = System.currentTimeMillis() % 100L < 20L ? 1 : 0;
        // Type 0 drops kind 0 or the rare kind 1, type 1 drops kind 2 or 3, and type 2 drops kind
        // 4 or 5.
        switch (enemyKind) {
            case 0: {
                kind = rare == 0 ? 0 : 1;
                break;
            }
            case 1: {
                kind = rare == 0 ? 2 : 3;
                break;
            }
            case 2: {
                kind = rare == 0 ? 4 : 5;
            }
        }
        for (byte index = 0; index < this.enemyCount; index = (byte)(index + 1)) {
            if (this.pickupType[index] != -1) continue;
            // The pickup is centered on the enemy and rests on its bottom edge. Example: a 48x48
            // enemy at (100, 70) drops it at (116, 102).
            this.pickupX[index] = x + (w - 16 >> 1);
            this.pickupY[index] = y + (h - 16);
            this.pickupType[index] = (byte)kind;
            break;
        }
        return (byte)kind;
    }

    /**
     * Kinds 0 and 2 restore 30 and 50 health, kinds 1 and 3 the same amounts to power, both
     * capped at the maximum. Kind 4 adds 5 to strikeDamage, the damage of a strike, and kind 5
     * adds 100 points.
     */
    private boolean takePickup(byte index) {
        if (this.pickupType[index] == -1) {
            return false;
        }
        switch (this.pickupType[index]) {
            case 0: {
                this.health = this.health + 30 < this.maxHealth ? this.health + 30 : this.maxHealth;
                break;
            }
            case 1: {
                this.power = this.power + 30 < this.maxPower ? this.power + 30 : this.maxPower;
                break;
            }
            case 2: {
                this.health = this.health + 50 < this.maxHealth ? this.health + 50 : this.maxHealth;
                break;
            }
            case 3: {
                this.power = this.power + 50 < this.maxPower ? this.power + 50 : this.maxPower;
                break;
            }
            case 4: {
                this.strikeDamage += 5;
                break;
            }
            case 5: {
                GameScreen.score += 100;
            }
        }
        this.removePickup(index);
        return true;
    }

    private void removePickup(byte index) {
        this.pickupType[index] = -1;
    }

    /**
     * Fills a rectangle unless it lies wholly off-screen. drawParticles uses it for 1-px dots.
     */
    private static void fillRectIfVisible(Graphics graphics, int color, int x, int y, int w, int h) {
        if (x < -w || x > GameScreen.width || y < -h || y > GameScreen.height) {
            return;
        }
        graphics.setClip(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Nulls the particle arrays, after which updateParticles and drawParticles return early.
     */
    private static void clearParticles() {
        GameScene.particleX = null;
        GameScene.particleY = null;
        GameScene.particleVx = null;
        GameScene.particleVy = null;
    }

    /**
     * Scatters count particles below the screen, between height and twice the height, with x inset
     * by spread / 2 from each side. Each particle rises at a random vertical speed and drifts
     * toward the screen's center. Example: spread 20 on width 176 gives x = 10 + randomInt(156).
     */
    private static void initParticles(int count, byte minVx, byte maxVx, byte minVy, byte maxVy, int spread) {
        GameScene.particleX = new int[count];
        GameScene.particleY = new int[count];
        GameScene.particleVx = new byte[count];
        GameScene.particleVy = new byte[count];
        for (int index = 0; index < count; ++index) {
            GameScene.particleX[index] = Main.randomInt(GameScreen.width - spread) + (spread >> 1);
            GameScene.particleY[index] = Main.randomInt(GameScreen.height) + GameScreen.height;
            GameScene.particleVx[index] = (byte)(Main.randomInt(maxVx - minVx) + minVx);
            // The vertical speed is negated so particles move upward.
            GameScene.particleVy[index] = (byte)(-(Main.randomInt(maxVy - minVy) + minVy));
            // Left-half particles get a positive vx and right-half ones a negative vx, so all of
            // them drift inward.
            if (GameScene.particleX[index] < GameScreen.width >> 1) {
                if (GameScene.particleVx[index] >= 0) continue;
                GameScene.particleVx[index] = (byte)(-GameScene.particleVx[index]);
                continue;
            }
            if (GameScene.particleVx[index] <= 0) continue;
            GameScene.particleVx[index] = (byte)(-GameScene.particleVx[index]);
        }
    }

    /**
     * count must not exceed the arrays made by initParticles; callers pass particleCount, the count used
     * there. Respawned particles take their speed from frameTicks, so all particles respawned in
     * the same tick share it.
     */
    private static void updateParticles(int count, byte minVx, byte maxVx, byte minVy, byte maxVy, int spread) {
        if (GameScene.particleX == null || GameScene.particleY == null || GameScene.particleVx == null || GameScene.particleVy == null) {
            return;
        }
        for (int index = 0; index < count; ++index) {
            GameScene.particleX[index] = GameScene.particleX[index] + GameScene.particleVx[index];
            GameScene.particleY[index] = GameScene.particleY[index] + GameScene.particleVy[index];
            // Respawns a particle below the screen once it passes the top or leaves either side.
            if (GameScene.particleY[index] < 0 || GameScene.particleX[index] < -5 || GameScene.particleX[index] > GameScreen.width) {
                GameScene.particleX[index] = Main.randomInt(GameScreen.width - spread) + (spread >> 1);
                GameScene.particleY[index] = Main.randomInt(GameScreen.height) + GameScreen.height;
                // Example: with startSpecial's values and frameTicks 7, vx = 7 % 3 + 1 = 2 and vy
                // = -(7 % 10 + 10) = -17.
                GameScene.particleVx[index] = (byte)(GameScreen.frameTicks % (maxVx - minVx) + minVx);
                GameScene.particleVy[index] = (byte)(-(GameScreen.frameTicks % (maxVy - minVy) + minVy));
                if (GameScene.particleX[index] < GameScreen.width >> 1) {
                    if (GameScene.particleVx[index] >= 0) continue;
                    GameScene.particleVx[index] = (byte)(-GameScene.particleVx[index]);
                    continue;
                }
                if (GameScene.particleVx[index] <= 0) continue;
                GameScene.particleVx[index] = (byte)(-GameScene.particleVx[index]);
            }
        }
    }

    /**
     * Draws each particle as a 1-px dot whose color shifts with its vertical speed. Example: vy
     * -10 gives 0xFFFF00 + 160 = 0xFFFFA0.
     */
    private static void drawParticles(Graphics graphics, int count) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        for (int index = 0; index < count; ++index) {
            // Stops if the arrays have been cleared.
            if (GameScene.particleX == null || GameScene.particleY == null || GameScene.particleVx == null || GameScene.particleVy == null) {
                return;
            }
            GameScene.fillRectIfVisible(graphics, 0xFFFF00 - (GameScene.particleVy[index] << 4), GameScene.particleX[index], GameScene.particleY[index], 1, 1);
        }
    }
}
