/*
 * Runs a whack-a-mole game in four modes (0 classic, 1 timed with special holes, 2 note sequence,
 * 3 duel of matching picks) on five holes, each a small state machine stored as one row of the
 * holes table. loadLevel loads sprites, sounds and packed bitmaps, then initBoard places the holes
 * and resetGame sets each mode's timer, quota and first screen state. Each update call either runs
 * a pause overlay or the mode's update, which in turn drives updateHoles (hole animation and round
 * end), updateActions (the mallet) and drawScreen (HUD and banners in a 127 by 80 pixel buffer).
 * paint draws the machine background, blits that buffer, then draws holes, effects and the mallet
 * over it. Nearly all state is static and shared by these methods. High scores live in scoreTable
 * and scoreEntries per mode and are stored as records 3 to 6 through ItemTable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class WhackAMoleGame extends Sprite {

    /**
     * Counts update calls, overlays included; drawScreen paints only on multiples of 4, holes
     * respawn on multiples of 60, and score draining runs on multiples of 3, 4 or 6 depending on
     * the mode.
     */
    private static int frameCount = 0;
    /**
     * Position in the name-entry letter strip; handleNameEntry wraps it between 0 and
     * nameLetters.length(), and the position equal to getStoredLength(39) is where drawScreen
     * shows the OK icon.
     */
    private static int cursor = 0;
    /**
     * Symbol ids chosen during name entry, at most six; only the first pickedCount entries are
     * valid, and saveScore writes exactly those into pickRecord.
     */
    public static int[] pickedItems = new int[6];
    public static int pickedCount = 0;
    /**
     * Frame count for the round-cleared banner in modes 0, 1 and 3; addScore calls reset it to 0,
     * so the banner count only starts once timeLeft has drained to 0.
     */
    private static int stepTicks = 0;
    /**
     * Text instances fetched by id in loadLevel and reused by drawScreen state 30 for the
     * name-entry screen.
     */
    public static LocalizedText nameLetters;
    public static LocalizedText okIcon;
    public static LocalizedText cursorIcon;
    public static LocalizedText nameHeader;

    /**
     * Index into InputListener.gameMenuItems, wrapping at both ends; closePauseMenu puts it back
     * to 0.
     */
    private static int pauseSelection = 0;
    /**
     * Shared by the pause options screen (index into pauseOptionIds) and the quit prompt (index
     * into noYesIds); only closePauseMenu resets it.
     */
    private static int subSelection = 0;
    /**
     * Overlay flags checked by update in the order quit prompt, options, menu; the mode update
     * only runs while all three are false.
     */
    public static boolean inPauseMenu = false;
    private static boolean inPauseOptions = false;
    private static boolean inQuitPrompt = false;
    private static boolean enteringName = false;
    /**
     * Scales timers, scores and spawn odds; the formulas assume small values, for example mode 1
     * starts with timeLeft (80 - 6 * difficulty) * 2, which is 160 at 0 and 148 at 1.
     */
    public static int difficulty = 0;
    public static int frameIndex = 0;
    /**
     * Time in milliseconds of the last valid hit or bonus; the modes compare it against 15000 ms
     * to detect an idle player and call resetRound.
     */
    public static long lastActionTime = -1;
    /**
     * comboCount grows with each counted hit and is cleared when more than 1750 ms pass after
     * lastHitTime; above 4 it adds combo score and can raise banner state 2 or 3.
     */
    public long lastHitTime = 0;
    public int comboCount = 0;
    /**
     * Seconds left in the round; the active branch of each mode update lowers it once per 1000 ms
     * while roundActive, and addScore drains it into score when a round is cleared.
     */
    public static int timeLeft = 200;
    /**
     * displayScore trails score and is eased toward it by updateDisplayScore, so the HUD counts up
     * instead of jumping.
     */
    public static int score = 0;
    public static int displayScore = 0;
    /**
     * Seeded from ItemTable.getBestScore in resetGame and raised by updateDisplayScore whenever
     * the displayed score passes it.
     */
    public static int bestScore = 0;
    private static long lastTickTime = 0;
    public static boolean timeUp = false;
    public static boolean effectPending = false;
    public static boolean roundOver = false;
    public static boolean failed = false;
    /**
     * In mode 2, true while the pattern is being shown; spawnHole acts only when its introFlag
     * argument equals this flag, so callers choose which phase a spawn belongs to.
     */
    private static boolean introPhase = false;
    /**
     * Decremented on each wrong note in mode 2.
     */
    private static int lives = 5;
    public static boolean roundActive = false;
    /**
     * -1 means the round-clear bookkeeping has not yet run; otherwise it holds timeLeft from the
     * moment the round was cleared so the clock can drain into score and then be restored with a
     * bonus.
     */
    private static int savedTime = -1;
    /**
     * Set to 7 - difficulty by startAction; applyBonus adds it into the bonus score and drawScreen
     * state 20 shows it through drawTimer.
     */
    private static int bonusBase = 0;
    /**
     * Hole kind whose hit started the current bonus effect; handleBonusEffect passes it to
     * applyBonus, and while it is 3 spawnHole leaves lastHoleIndex alone.
     */
    private static int pendingAction = 0;
    /**
     * quota counts the targets still needed; each counted hit lowers it, and spawnHole stops
     * placing items and random moles once quota - 5 + spawnBudget drops below 0.
     */
    private static int baseQuota = 8;
    private static int quota = baseQuota;
    /**
     * Cleared rounds; spawnHole adds 4 per round to its roll, capped at +100 after 25 rounds, and
     * mode 2 shortens the note interval by one frame per round.
     */
    private static int rounds = 0;
    /**
     * In mode 1, goes up when a kind-6 hole finishes rising and down when one finishes sinking;
     * updateHoles ends the round when all five holes are idle and this is 5.
     */
    private static int spawnBudget = 0;
    /**
     * One-shot flags read by spawnHole in mode 1: spawnBonus turns the next respawned hole into
     * kind 3, spawnSpecial turns it into a rising kind-6 hole.
     */
    private static boolean spawnBonus = false;
    private static boolean spawnSpecial = false;
    /**
     * When set, holes leaving state 7 go to state 4 instead of back to state 3.
     */
    private static boolean hardMode = false;
    public static int gameMode = 0;


    /**
     * Note sequences for mode 2; each value is 1 to 5 and picks a hole through holeIndex and a
     * sound through patternSlots, and sequenceLength is capped at a row's length minus 1.
     */
    public static final int[][] patterns = {
            {5, 4, 3, 3, 4, 3, 2, 2, 5, 3, 1, 1, 2, 3, 2, 5, 5, 4, 3, 3, 4, 3, 2, 2, 5, 3, 4, 2, 1, 5, 1},
            {1, 1, 3, 3, 2, 2, 5, 3, 4, 2, 3, 1, 2, 5, 1},
            {1, 2, 3, 5, 4, 5, 3, 2, 1, 2, 3, 2, 4, 5, 3, 2, 1, 2, 3, 5, 4, 5, 3, 2, 3, 4, 5, 2, 4, 3, 2},
            {3, 1, 1, 2, 3, 5, 4, 4, 3, 1, 1, 2, 3, 4, 2, 2, 5, 1, 1, 5, 4, 1, 1, 2, 3, 4, 1, 2, 3, 3, 3},
            {3, 2, 3, 4, 3, 1, 1, 3, 5, 5, 2, 2, 3, 1, 1, 2, 3, 2, 3, 4, 3, 1, 1, 3, 5, 5, 2, 2, 1},
            {4, 2, 3, 5, 5, 4, 2, 1, 2, 1, 3, 3, 3, 4, 2, 1, 5, 5, 5, 4, 2, 2, 2, 4, 3, 3, 3, 4, 1},
            {1, 3, 5, 4, 3, 2, 1, 3, 5, 2, 5, 2, 1, 3, 5, 4, 3, 2, 1},
            {1, 1, 3, 2, 2, 5, 4, 3, 4, 3, 2, 4, 1, 1, 3, 2, 2, 5, 4, 3, 2, 1},
            {5, 4, 3, 2, 2, 3, 4, 3, 2, 1, 1, 2, 3, 4, 5, 4, 3, 2, 1, 2, 3, 4, 3, 4, 5, 4, 3, 2, 2, 3, 4, 3, 2, 1, 1, 2, 3, 4, 5, 4, 3, 2, 1, 5, 4, 4},
            {1, 2, 2, 4, 3, 3, 5, 4, 2, 3, 4, 2, 1, 2, 2, 4, 3, 3, 5, 4, 2, 3, 4},
    };
    /**
     * One row per pattern, indexed by note value 1 to 5, giving the sound id queued when that note
     * is hit; the ids fall in 0 to 9, the range of sounds loadLevel loads.
     */
    public static final int[][] patternSlots = {
            {0, 1, 2, 3, 4, 5},
            {0, 1, 2, 3, 4, 5},
            {0, 2, 5, 7, 8, 9},
            {0, 3, 5, 6, 7, 8},
            {0, 1, 2, 3, 4, 5},
            {0, 1, 3, 4, 5, 6},
            {0, 1, 2, 3, 4, 5},
            {0, 1, 2, 3, 5, 6},
            {0, 2, 3, 4, 5, 6},
            {0, 2, 5, 6, 7, 9}
    };
    /**
     * Maps a note value to a 1-based hole number; callers subtract 1, so note 1 gives hole 4, note
     * 2 hole 1, note 3 hole 3, note 4 hole 0 and note 5 hole 2.
     */
    public static final int[] holeIndex = {0, 5, 2, 4, 1, 3};
    /**
     * Set when the current note's hole was busy, so updateSequence retries on the next frame
     * instead of waiting for the next note interval.
     */
    public boolean spawnPending = false;
    private boolean hintShown = false;
    /**
     * sequenceLength is how many notes of the current pattern are played this round.
     */
    public static int sequenceLength = 5;
    public static int patternIndex = 0;
    /**
     * stepIndex counts notes already shown during the intro (raised when a hole finishes rising in
     * intro); hitCount counts notes the player has hit in order.
     */
    public static int stepIndex = 0;
    public static int hitCount = 0;
    /**
     * Hole whose kind-3 item was hit; while pendingAction is 3, updateHoles keeps it reset and
     * spawnHole skips it, and applyBonus respawns it as the special hole.
     */
    private static int lastHoleIndex = -1;
    /**
     * 25 effect rows; drawEffects draws a row whose column 0 is 2, at (column 1 >> 8, column 2 >>
     * 8) with frame column 5, next to the hole in column 7.
     */
    private static int[][] effects = new int[25][8];
    public static SpriteResource[] sprites = null;
    /**
     * Each entry is a frame: [0] is a 1-bit packed bitmap, [1][0] and [1][1] are width and height
     * as bytes, read back with & 255.
     */
    private static byte[][][] hudFrames;
    private static byte[][][] digitFrames;
    private static byte[][][] menuFrames;
    private static byte[][][] buttonFrames;
    public static byte[][][] glyphFrames;
    public static byte[][][] arrowFrames;
    /**
     * Three rows of {1, 0, value}; resetGame fills them once, the third column rerolled until it
     * is at least 150, and drawScreen state 20 raises a frame by column 1 >> 8.
     */
    private static int[][] roundStats = new int[3][3];
    /**
     * Five rows holding one index each into buttonFrames, drawn left to right by drawScreen state
     * 20.
     */
    private static int[][] slotOrder = new int[5][1];
    /**
     * Key codes given to the five hole touch buttons, one per hole index.
     */
    private static int[] labelCodes = {51, 49, 54, 53, 52};
    /**
     * Duel flag that stops a failed round from calling initChoices(false) twice; the active branch
     * of updateDuel clears it every frame.
     */
    private static boolean introShown = false;
    private static boolean showBanner = true;
    // 127 x 80 pixel buffer that is blitted to the screen
    private static int[] pixels = null;
    /**
     * Parallel to pixels, one flag per pixel; blinkFlags cycles the values.
     */
    private static byte[] pixelFlags = null;
    /**
     * Two-stage timer shared by banners: holdPhase marks the second stage and phaseTicks counts
     * steps, advanced either by the mode update or by drawScreen depending on the state.
     */
    private static boolean holdPhase = false;
    private static int phaseTicks = 0;
    /**
     * Selects what drawScreen paints and which banner sequence runs; the value 0 paints nothing,
     * and nextState gives the mode's normal HUD state.
     */
    public static int screenState = 20;
    /**
     * screenState at the moment the pause menu opened, restored by closePauseMenu.
     */
    public static int savedState = 0;
    /**
     * Chooses whether swapBuffer clears even or odd indices next; it flips on every call.
     */
    private static int bufferParity = 1;


    /**
     * Duel mode: targetChoices holds a random 0 or 1 per hole, playerChoices the kind of hole the
     * player hit there, or -1 if none yet.
     */
    private static int[] targetChoices = new int[5];
    private static int[] playerChoices = new int[5];
    // per hole: x, y, state, frame tick, kind, timer, hittable flag, hit data, fx y
    private static int[][] holes = new int[5][11];
    /**
     * Size of frame 1 of sprites[4], set by initBoard and used to place holes and touch buttons.
     */
    private static int holeWidth = 0;
    private static int holeHeight = 0;
    /**
     * Hole the mallet is aimed at; updateActions resolves the hit against this row when the strike
     * animation ends.
     */
    private static int activeHole = -1;
    /**
     * Current frame of the mallet animation; advanceAction clamps it to the last frame index, so
     * drawAction uses it directly.
     */
    private static int animSubstep = 0;
    /**
     * Mallet phase: 0 idle, 1 the strike, 2 the follow-through until its animation ends.
     */
    private static int actionPhase = 0;
    /**
     * Frames to wait before the next mallet step; updateActions lowers it on every call and acts
     * only once it has dropped below 0.
     */
    private static int actionCooldown = 0;
    /**
     * Mallet variant 0 to 2; it selects sprites[6 + kind], the row of actionOffsets and the
     * cooldowns in setActionTimer, and bonuses switch it to 1 or 2 for bonusTimer seconds.
     */
    private static int actionKind = 0;
    private int actionX = 0;
    private int actionY = 0;
    /**
     * One row per mallet variant: {frame divisor in phase 2, x offset during the strike, y offset
     * at the strike's start}.
     */
    private int[][] actionOffsets = {
            {2, 4, 4},
            {1, 8, 6},
            {1, -12, -6},

    };

    /**
     * Seconds of mallet bonus left, set to 15 by applyBonus; the active branches lower it once per
     * second, and once it is below 0 the mallet falls back to its default variant.
     */
    private static int bonusTimer = 0;
    private static long bonusStart = 0;
    /**
     * drawBar state: barTarget is set once to the label's height plus 4, and the label is drawn
     * only when barLength equals it and barVisible is 1.
     */
    private static int barLength = 0;
    private static int barTarget = -1;
    private static int barVisible = 1;
    /**
     * Default names and scores for every mode's table, ten each and in descending score order,
     * used when no stored record exists.
     */
    public static final String[] highScoreNames = {"WHAC", "MOLE", "PIX", "NOVA", "RUBY", "ORBIT", "KIWI", "TANGO", "ECHO", "ZEBRA"};
    public static final int[] defaultScores = {50000, 45000, 40000, 35000, 30000, 25000, 20000, 15000, 10000, 5000};
    /**
     * saveScores writes only while this is set and clears it afterwards.
     */
    public static boolean scoresDirty = false;
    /**
     * Per mode, ten scores in descending order with the matching name text at the same index in
     * scoreEntries.
     */
    public static int[][] scoreTable = new int[4][highScoreNames.length];
    public static LocalizedText[][] scoreEntries = new LocalizedText[4][highScoreNames.length];
    public static LocalizedText pickRecord = new LocalizedText();
    /**
     * Cache for the rendered score: createText runs only when displayScore differs from
     * lastDisplayed.
     */
    private static int lastDisplayed = 0;
    private static LocalizedText scoreDisplay;

    /**
     * Creates the pixel buffer and owner once. Sprites are loaded one table at a time with gc
     * calls between, so only one table is held at once. Each pack's progress share is
     * totalProgress / 42.
     */
    public static void loadLevel(int totalProgress) throws IOException {
        // 10160 ints is exactly 127 by 80, the buffer blitBuffer draws; pixelFlags uses the same
        // indexing.
        if (pixels == null) {
            pixels = new int[10160];
            pixelFlags = new byte[10160];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0;
                pixelFlags[i] = 0;
            }
        }
        // The owner is created only once, so later loads reuse the same game instance.
        if (Sprite.owner == null) {
            Sprite.owner = new WhackAMoleGame();
        }

        // Each ItemTable.load below gets an equal share; for example totalProgress 420 gives 10
        // per pack.
        int packProgress = totalProgress / 42;
        // Everything inside runs only while sprites is null, so after a first load the sprites are
        // reused until releaseSprites clears them; the text and board setup after this block runs
        // on every call.
        if (sprites == null) {
            sprites = new SpriteResource[15];
            ItemTable gameTable = ItemTable.load("/game", null, false, packProgress);
            sprites[11] = gameTable.getSprite(11);
            sprites[12] = gameTable.getSprite(12);
            sprites[13] = gameTable.getSprite(13);
            sprites[14] = gameTable.getSprite(14);
            // The sequence notes (patternSlots) and the sound toggle's sound 1.
            for (int i = 0; i < 10; i++) {
                Sound.loadSound(i, gameTable, 0);
            }
            System.gc();
            ItemTable pickupTable = ItemTable.load("/pickup", null, false, packProgress);
            sprites[1] = pickupTable.getSprite(1);
            sprites[2] = pickupTable.getSprite(2);
            sprites[9] = pickupTable.getSprite(9);
            sprites[10] = pickupTable.getSprite(10);
            System.gc();
            ItemTable moleTable = ItemTable.load("/moles", null, false, packProgress);
            sprites[4] = moleTable.getSprite(4);
            sprites[5] = moleTable.getSprite(5);
            System.gc();
            ItemTable machineTable = ItemTable.load("/machine", null, false, packProgress);
            sprites[3] = machineTable.getSprite(3);
            System.gc();
            ItemTable malletTable = ItemTable.load("/mallet", null, false, packProgress);
            sprites[6] = malletTable.getSprite(6);
            sprites[8] = malletTable.getSprite(8);
            sprites[7] = malletTable.getSprite(7);
            // hudFrames and digitFrames hold packed bitmaps that drawScreen and drawTimer copy
            // into the pixel buffer.
            hudFrames = ItemTable.loadBitmaps("/07");
            digitFrames = ItemTable.loadBitmaps("/08");
            ItemTable.loadBitmaps("/09");
            System.gc();
            System.gc();
            // One packed bitmap per frame of font 0, built with the white-bit packing so text
            // glyphs can be drawn into the pixel buffer.
            glyphFrames = new byte[LocalizedText.fonts[0].frameCount][][];
            for (int i = 0; i < LocalizedText.fonts[0].frameCount; i++) {
                glyphFrames[i] = loadFrames(LocalizedText.fonts[0], i, false, -1, true);
            }
            System.gc();
            // Arrow bitmaps come from Screen.iconFont the same way; drawArrows and the name-entry
            // screen read frames 0 to 2.
            arrowFrames = new byte[Screen.iconFont.frameCount][][];
            for (int i = 0; i < Screen.iconFont.frameCount; i++) {
                arrowFrames[i] = loadFrames(Screen.iconFont, i, false, -1, true);
            }
            System.gc();
            System.gc();
        }


        // Each label is wrapped and registered at width 62, the same width drawLabel and
        // drawScreen pass when they render text.
        nameLetters = LocalizedText.getInstance(39);
        System.gc();
        okIcon = LocalizedText.getInstance(41);
        LocalizedText.setSymbol(41, 62);
        cursorIcon = LocalizedText.getInstance(40);
        LocalizedText.setSymbol(40, 62);
        System.gc();
        nameHeader = LocalizedText.getInstance(38);
        nameHeader.wrapToWidth(62);
        LocalizedText.setSymbol(38, 62);
        System.gc();
        System.gc();
        // initBoard reads sprites[4] to size and place the holes, and resetGame spawns into those
        // rows, so this order must hold.
        initBoard();
        resetGame();
        Screen.advanceProgress(totalProgress);
    }

    /**
     * Unloads the ten sounds and drops the sprite table and large buffers; loadLevel reloads them
     * because it checks sprites and pixels for null, and resetGame reallocates pixels on its own.
     */
    public static void releaseSprites() {
        for (int i = 0; i < 10; i++) {
            Sound.unloadSound(i, true);
        }
        sprites = null;
        hudFrames = null;
        digitFrames = null;
        pixels = null;
        menuFrames = null;
        buttonFrames = null;
        System.gc();
    }

    /**
     * Adds three fixed buttons and one per hole; each hole button reaches a third of the hole
     * height above the hole, for example holeHeight 30 gives a button starting 10 px above the
     * hole and 40 px tall.
     */
    public static void addTouchButtons() {
        Screen.addTouchButton(25, 25, 42, 80, -3, (byte) 3);
        Screen.addTouchButton(110, 25, 42, 80, -4, (byte) 3);
        Screen.addTouchButton(67, 25, 42, 80, -6, (byte) 3);
        int rowH = holeHeight + holeHeight / 3;
        for (int i = 0; i < holes.length; i++) {
            Screen.addTouchButton(holes[i][0], holes[i][1] - holeHeight / 3, holeWidth, rowH, labelCodes[i], (byte) 3);
        }
    }

    /**
     * With gen true it draws a new random target of 0 or 1 for each hole; with gen false it
     * respawns each hole with reset. Both clear the player's picks to -1.
     */
    private static void initChoices(boolean gen) {
        for (int i = 0; i < 5; i++) {
            if (gen) {
                targetChoices[i] = Math.abs(Sprite.random.nextInt()) % 2;
            } else {
                spawnHole(i, true, true, false);
            }
            playerChoices[i] = -1;
        }
    }

    /**
     * Picks the next mode 2 round: with adv it grows sequenceLength by 1 + difficulty, or moves to
     * another random pattern at 3 + difficulty once the current row is used up. For example, with
     * a 15-note row and difficulty 1, 5 becomes 7, while 14 switches patterns and becomes 4.
     * Without adv the same notes are replayed. In both cases it restarts the intro with step and
     * hit counts at 0.
     */
    private static void nextPattern(boolean adv, boolean init) {
        // Forcing 1000 makes the first adv branch pick a fresh pattern.
        if (init && adv) {
            sequenceLength = 1000;
        }
        if (adv) {
            if (sequenceLength >= patterns[patternIndex].length - 1) {
                int oldPattern = patternIndex;
                int i = 0;
                int np;
                // Redraws until the index differs from the old pattern; Math.abs of a remainder by
                // patterns.length gives 0 to 9.
                while ((np = Math.abs(Screen.random.nextInt() % patterns.length)) == oldPattern) {
                }
                patternIndex = np;
                sequenceLength = 3 + difficulty;
            } else {
                sequenceLength = sequenceLength + 1 + difficulty;
            }
            // Caps the length at the row length minus 1, for example 13 + 2 on a 15-note row
            // becomes 14.
            if (sequenceLength > patterns[patternIndex].length - 1) {
                sequenceLength = patterns[patternIndex].length - 1;
            }
        }
        stepIndex = 0;
        hitCount = 0;
        lastTickTime = 0;
        roundOver = false;
        timeUp = false;
        effectPending = false;
        introPhase = true;
        roundActive = false;
        quota = 60;
        baseQuota = 30;
        // Timer -1 keeps every hole down until the intro raises them one note at a time.
        for (int i = 0; i < 5; i++) {
            holes[i][5] = -1;
        }
    }


    /**
     * Returns every shared field to a fresh game for the current gameMode, then applies per-mode
     * settings: mode 0 runs 80 s with quota 8, mode 1 runs (80 - 6 * difficulty) * 2 s with quota
     * 5, mode 3 runs 100 s with new random targets, and mode 2 runs 50 s with a new pattern. Modes
     * 0, 1 and 3 start at screen state 1, whose banner sets roundActive; mode 2 starts at 32,
     * which drawScreen turns into 23.
     */
    private static void resetGame() {
        Screen.setSlotItem(0, -1);
        Screen.setSlotItem(1, -21);
        lastHoleIndex = -1;
        spawnSpecial = false;
        pauseSelection = 0;
        subSelection = 0;
        inPauseMenu = false;
        inPauseOptions = false;
        inQuitPrompt = false;
        hardMode = false;
        enteringName = false;
        score = 0;
        displayScore = 0;
        // The best score shown during play starts from the stored best for this mode.
        bestScore = ItemTable.getBestScore(gameMode);
        pickRecord = new LocalizedText();
        pickedItems = new int[6];
        pickedCount = 0;
        lastActionTime = -1;
        rounds = 0;
        spawnBudget = 0;
        activeHole = 0;
        animSubstep = 0;
        actionKind = 0;
        bonusTimer = 0;
        actionPhase = 0;
        for (int i = 0; i < 5; i++) {
            holes[i][2] = 0;
            holes[i][3] = 0;
            holes[i][4] = 0;
            holes[i][5] = 0;
            holes[i][6] = 0;
            holes[i][7] = 0;
            holes[i][8] = 0;
            holes[i][9] = 0;
            holes[i][10] = 0;
        }
        for (int i = 0; i < effects.length; i++) {
            for (int j = 0; j < effects[i].length; j++) {
                effects[i][j] = 0;
            }
        }
        // The stats are seeded only while [0][0] is still 0, so later resets keep them; the while
        // loop rerolls until a value is at least 150, so it ends between 150 and 399.
        if (roundStats[0][0] == 0) {
            for (int i = 0; i < roundStats.length; i++) {
                roundStats[i][0] = 1;
                roundStats[i][1] = 0;
                while (roundStats[i][2] < 150) {
                    roundStats[i][2] = Math.abs(Sprite.random.nextInt() % 400);
                }
            }
        }
        System.gc();
        // pixels may have been dropped by releaseSprites; both arrays are recreated, and the loop
        // below wipes them for the new game.
        if (pixels == null) {
            pixels = new int[10160];
            pixelFlags = new byte[10160];
        }
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
            pixelFlags[i] = 0;
        }
        // Pattern counters are zeroed for every mode; the mode 2 branch sets them again.
        sequenceLength = 0;
        patternIndex = 0;
        stepIndex = 0;
        hitCount = 0;
        if (gameMode == 0) {
            timeLeft = 80;
            lastTickTime = 0;
            roundOver = false;
            timeUp = false;
            effectPending = false;
            failed = false;
            introPhase = false;
            roundActive = false;
            rounds = 0;
            quota = 8;
            baseQuota = 8;
            for (int i = 0; i < 5; i++) {
                spawnHole(i, true, true, true);
            }
            savedTime = -1;
            screenState = 1;
        } else if (gameMode == 1) {
            // Example: difficulty 2 gives (80 - 12) * 2 = 136 seconds.
            timeLeft = (80 - 6 * difficulty) * 2;
            lastTickTime = 0;
            roundOver = false;
            timeUp = false;
            effectPending = false;
            failed = false;
            introPhase = false;
            roundActive = false;
            quota = 5;
            baseQuota = 5;
            spawnBonus = false;
            spawnSpecial = false;

            for (int i = 0; i < quota; i++) {
                spawnHole(i, true, false, false);
            }
            savedTime = -1;
            screenState = 1;
        } else if (gameMode == 3) {
            timeLeft = 100;
            lastTickTime = 0;
            roundOver = false;
            timeUp = false;
            effectPending = false;
            failed = false;
            introPhase = false;
            roundActive = false;
            quota = 5;
            baseQuota = 5;
            spawnBonus = false;
            spawnSpecial = false;
            for (int i = 0; i < 5; i++) {
                spawnHole(i, true, false, false);
                targetChoices[i] = Math.abs(Sprite.random.nextInt()) % 2;
                playerChoices[i] = -1;
            }
            savedTime = -1;
            screenState = 1;
        } else if (gameMode == 2) {
            // nextPattern also sets introPhase; the lines after it override patternIndex and
            // sequenceLength with a random pattern at 3 + difficulty notes.
            nextPattern(true, true);
            timeLeft = 50;
            lastTickTime = 0;
            roundOver = false;
            timeUp = false;
            effectPending = false;
            failed = false;
            introPhase = true;
            patternIndex = Math.abs(Screen.random.nextInt() % patterns.length);
            sequenceLength = 3 + difficulty;
            stepIndex = 0;
            roundActive = false;
            quota = 35;
            baseQuota = 35;
            spawnBonus = false;
            spawnSpecial = false;

            for (int i = 0; i < 5; i++) {
                spawnHole(i, true, true, false);
                // Timer -1 keeps each hole down until updateSequence raises it for its note.
                holes[i][5] = -1;
            }
            savedTime = -1;
            screenState = 32;
        }
        // The 15-second idle check counts from here.
        lastActionTime = System.currentTimeMillis();
    }

    public static void runGame() {
        Screen.runScene(Sprite.owner, 40, 1, 0);
    }


    /**
     * The overlays take priority in this order: quit prompt, pause options, pause menu. Only when
     * none is open does the mode update run. Key bit 1024 opens the pause menu unless a name is
     * being entered or time is up.
     */
    public final void update() {
        if (inQuitPrompt) {
            handleQuitPrompt();
        } else if (inPauseOptions) {
            handlePauseOptions();
        } else if (inPauseMenu) {
            handlePauseMenu();
        } else {
            // Name entry runs alongside the mode update in the same frame and resets the two slot
            // items on every call.
            if (enteringName) {
                Screen.setSlotItem(0, -24);
                Screen.setSlotItem(1, -23);
                handleNameEntry();
            }
            if (gameMode == 0) {
                updateClassic();
            } else if (gameMode == 1) {
                updateTimed();
            } else if (gameMode == 3) {
                updateDuel();
            } else if (gameMode == 2) {
                updateSequence();
            }
            // savedState keeps the current screen so closePauseMenu can restore it; the pause key
            // is ignored while a name is being entered or after time is up.
            if ((Screen.pollKeys() & 1024) != 0 && !enteringName && !timeUp) {
                inPauseMenu = true;
                Screen.setSlotItem(0, -24);
                Screen.setSlotItem(1, -23);
                savedState = screenState;
            }
        }
        frameCount++;
    }

    /**
     * Drawing order sets layering: fill, the machine sprite on both halves, the meter frame, the
     * meter fill clipped to actionProgress() * 9 px (cooldown 1 with mallet 0 gives 10, so 90 px),
     * then the pixel buffer, holes and mallet over it, and the slots last.
     */
    public final void paint(Graphics g) {
        g.setColor(148627);
        g.fillRect(Screen.viewX, Screen.viewY, Screen.viewWidth, Screen.viewHeight);
        sprites[3].drawFrame(g, 0, 0, 1, 0);
        sprites[3].drawFrame(g, Screen.screenWidth >> 1, 0, 1, 2);
        short[] bounds = sprites[13].getFrameBounds(1);
        sprites[13].drawFrame(g, Screen.screenWidth - bounds[2] >> 1, 15, 1, 0);
        Screen.pushClipRect(g, (Screen.screenWidth - bounds[2] >> 1) + 1, 16, actionProgress() * 9, 10);
        sprites[13].drawFrame(g, (Screen.screenWidth - bounds[2] >> 1) + 1, 16, 2, 0);
        Screen.restoreClip(g, true);
        blitBuffer(g);
        drawHoles(g);
        Screen.drawSlots(g);
    }

    public final void paintOverlay(Graphics g) {
    }

    /**
     * Handles one key group per frame in priority order: back, forward, confirm, delete. Confirm
     * on the OK position saves when at least one symbol is picked; anywhere else it appends the
     * letter under the cursor while fewer than six are picked.
     */
    private void handleNameEntry() {
        screenState = 30;
        if ((Screen.pollKeys() & 0x1000004) != 0) {
            cursor--;
            if (cursor < 0) {
                cursor = nameLetters.length();
            }
        } else if ((Screen.pollKeys() & 0x4000020) != 0) {
            cursor++;
            if (cursor > nameLetters.length()) {
                cursor = 0;
            }
        } else if ((Screen.pollKeys() & 0x2000300) != 0) {
            if (cursor == LocalizedText.getStoredLength(39) && pickedCount > 0) {
                try {
                    saveScore();
                    enteringName = false;
                    score = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            } else if (pickedCount < pickedItems.length && cursor < LocalizedText.getStoredLength(39)) {
                pickedItems[pickedCount] = LocalizedText.byteAt(39, cursor);
                pickedCount++;
            }
        } else if ((Screen.pollKeys() & 0x400) != 0) {
            if (pickedCount > 0) {
                pickedItems[pickedCount - 1] = 0;
                pickedCount--;
            }
        }
        drawScreen();
    }

    /**
     * Moves through gameMenuItems with wrap; confirm acts on id 13 by closing the menu, 4 by
     * opening options and 12 by opening the quit prompt, and the 0x400 key closes the menu.
     */
    private void handlePauseMenu() {
        screenState = 27;
        if ((Screen.pollKeys() & 0x1000004) != 0) {
            pauseSelection--;
            if (pauseSelection < 0) {
                pauseSelection = InputListener.gameMenuItems.length - 1;
            }
        } else if ((Screen.pollKeys() & 0x4000020) != 0) {
            pauseSelection++;
            if (pauseSelection > InputListener.gameMenuItems.length - 1) {
                pauseSelection = 0;
            }
        } else if ((Screen.pollKeys() & 0x2000300) != 0) {
            if (InputListener.gameMenuItems[pauseSelection] == 13) {
                closePauseMenu();
            } else if (InputListener.gameMenuItems[pauseSelection] == 4) {
                inPauseOptions = true;
            } else if (InputListener.gameMenuItems[pauseSelection] == 12) {
                inQuitPrompt = true;
            }
        } else if ((Screen.pollKeys() & 0x400) != 0) {
            closePauseMenu();
        }
        drawScreen();
    }

    /**
     * Toggles the sound (preference 0) and plays a sound when it is switched on.
     */
    private void handlePauseOptions() {
        screenState = 28;
        if ((Screen.pollKeys() & 0x2000300) != 0) {
            if (InputListener.pauseOptionIds[subSelection] == 5) {
                if (ItemTable.isEnabled(0)) {
                    ItemTable.setValue(0, 1, 0, false, false);
                } else {
                    ItemTable.setValue(0, 0, 0, false, false);
                    Sound.queueSound(1, 0);
                    Sound.queueSound(1, 0);
                }

            }
        } else if ((Screen.pollKeys() & 0x400) != 0) {
            // subSelection is left as it is here; it is shared with the quit prompt and reset only
            // by closePauseMenu.
            inPauseOptions = false;
        }
        drawScreen();
    }

    /**
     * Moves through noYesIds with wrap; confirming id 18 resets the game and sets flag 1 on the
     * owner, while id 19 or the 0x400 key only closes the prompt.
     */
    private void handleQuitPrompt() {
        screenState = 29;
        if ((Screen.pollKeys() & 0x1000004) != 0) {
            subSelection--;
            if (subSelection < 0) {
                subSelection = InputListener.noYesIds.length - 1;
            }
        } else if ((Screen.pollKeys() & 0x4000020) != 0) {
            subSelection++;
            if (subSelection > InputListener.noYesIds.length - 1) {
                subSelection = 0;
            }
        } else if ((Screen.pollKeys() & 0x2000300) != 0) {
            if (InputListener.noYesIds[subSelection] == 18) {
                resetGame();
                timeUp = false;
                Sprite.owner.setFlag(1, true);
            } else if (InputListener.noYesIds[subSelection] == 19) {
                inQuitPrompt = false;
            }
        } else if ((Screen.pollKeys() & 0x400) != 0) {
            inQuitPrompt = false;
        }
        drawScreen();
    }

    /**
     * Mode 1 update. While an effect, a cleared round or time-up is pending, it runs only that
     * sequence; otherwise it runs the mallet, redraws, moves holes and ticks the clock. A cleared
     * round grows the quota, drains the time into score, shows banner 56 for 12 frames, then
     * restores time with a 25-second bonus.
     */
    private void updateTimed() {
        if (timeUp || roundOver || effectPending) {
            if (effectPending) {
                handleBonusEffect();
            } else if (roundOver) {
                // The first round-over frame only switches to banner state 11; drawScreen then
                // steps phaseTicks and sets holdPhase when the banner ends.
                if (!holdPhase && phaseTicks == 0) {
                    screenState = 11;
                    updateActions();
                    updateHoles();
                    drawScreen();
                    return;
                } else if (holdPhase && phaseTicks == 1) {
                    holdPhase = false;
                    screenState = nextState();
                    phaseTicks = 2;
                    updateActions();
                    updateHoles();
                    drawScreen();
                    return;
                }
                // Runs once per cleared round: it saves the time, grows the quota by 1 +
                // difficulty (5 becomes 7 at difficulty 1), counts the round and respawns all
                // holes.
                if (savedTime == -1) {
                    savedTime = timeLeft;
                    baseQuota = baseQuota + 1 + difficulty;
                    quota = baseQuota;
                    rounds++;
                    for (int i = 0; i < 5; i++) {
                        spawnHole(i, true, true, false);
                    }
                }
                // Every 6th frame addScore converts time into score; resetting stepTicks here
                // delays the banner count until timeLeft reaches 0.
                if (timeLeft > 0 && frameCount % 6 == 0) {
                    stepTicks = 0;
                    addScore();
                }
                updateDisplayScore();
                updateHoles();
                updateActions();
                // Once drained, banner 56 is redrawn for 12 frames, then holdPhase is set; on the
                // next frame the round restarts with timeLeft = savedTime + 25, for example 40 +
                // 25 = 65.
                if (timeLeft <= 0) {
                    if (!holdPhase) {
                        if (stepTicks++ < 12) {
                            swapBuffer();
                            drawLabel(56);
                        } else {
                            holdPhase = true;
                        }
                    } else {
                        screenState = 31;
                        phaseTicks = 0;
                        stepTicks = 0;
                        holdPhase = false;
                        spawnBonus = false;
                        spawnSpecial = false;
                        timeLeft = savedTime + 25;
                        savedTime = -1;
                        roundOver = false;
                    }
                }

                drawScreen();
                return;
            } else if (timeUp) {
                handleRoundEnd();
            }
            return;
        } else {
            updateActions();
            if (frameCount == 30) {
                screenState = 1;
            }
            drawScreen();
            updateHoles();
            if (roundActive) {
                // Calls resetRound once more than 15000 ms have passed since lastActionTime.
                if (System.currentTimeMillis() - lastActionTime > 15000 && lastActionTime != 1) {
                    lastActionTime = System.currentTimeMillis();
                    resetRound();
                }
                if (System.currentTimeMillis() - lastHitTime > 1750) {
                    comboCount = 0;
                }
                // One tick per 1000 ms; when timeLeft goes below 0 it is clamped to 0, timeUp is
                // set and banner state 12 begins.
                if (System.currentTimeMillis() - lastTickTime > 1000) {
                    timeLeft--;
                    lastTickTime = System.currentTimeMillis();
                    if (timeLeft < 0) {
                        timeLeft = 0;
                        timeUp = true;
                        screenState = 12;
                        holdPhase = false;
                    }
                }
            }
            // The bonus timer drops by 1 per second while it is 0 or more; once it falls below 0
            // the mallet returns to variant 0.
            if (bonusTimer >= 0) {
                if (System.currentTimeMillis() - bonusStart > 1000) {
                    bonusTimer--;
                    bonusStart = System.currentTimeMillis();
                }
            } else {
                actionKind = 0;
            }
            updateDisplayScore();
        }
    }

    /**
     * Mode 2 update. State 32 only redraws; the intro raises each note's hole in turn; a wrong hit
     * shows banner 55 and replays the same notes; a full sequence drains time into score, restores
     * time plus a length bonus and lengthens the sequence.
     */
    private void updateSequence() {
        if (timeUp || roundOver || effectPending || introPhase || screenState == 32) {
            if (screenState == 32) {
                drawScreen();
                return;
            }
            if (introPhase) {
                // After the last note is shown, play starts only once that note's hole is back
                // down with timer -1; the respawn loop then matches because introPhase is now
                // false.
                if (stepIndex >= sequenceLength) {
                    // The hole for a note is holeIndex[note] - 1; stepIndex - 1 is the note shown
                    // last.
                    if (holes[holeIndex[patterns[patternIndex][stepIndex - 1]] - 1][5] == -1) {
                        if (holes[holeIndex[patterns[patternIndex][stepIndex - 1]] - 1][2] == 0) {
                            introPhase = false;
                            screenState = nextState();
                            roundActive = true;
                            for (int i = 0; i < 5; i++) {
                                spawnHole(i, true, false, false);
                            }
                        }
                    }
                } else {
                    // Notes are shown every 18 - rounds frames, but no faster than every 2 frames;
                    // for example rounds 5 gives 13 frames and rounds 16 or more gives 2.
                    if (frameCount % (18 - rounds > 2 ? 18 - rounds : 2) == 0 || spawnPending) {
                        // The note's hole must be idle (timer -1) and either down or sinking
                        // without being hittable; otherwise spawnPending forces a retry on the
                        // next frame.
                        if (holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][5] == -1 && (holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][6] == 0 && holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][2] == 2 || holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][2] == 0)) {
                            spawnPending = true;
                            // A sinking hole is turned back to rising with its tick halved, for
                            // example 6 becomes 3, so it re-rises from partway.
                            if (holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][6] == 0 && holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][2] == 2) {
                                holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][2] = 1;
                                holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][3] = holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][3] / 2;
                                spawnPending = false;
                            } else if (holes[holeIndex[patterns[patternIndex][stepIndex]] - 1][5] == -1) {
                                // A down hole is respawned with introFlag true, which matches the
                                // intro; updateHoles raises it at once and bumps stepIndex when
                                // the rise finishes.
                                spawnHole(holeIndex[patterns[patternIndex][stepIndex]] - 1, true, false, true);
                                spawnPending = false;
                            }
                        } else {
                            spawnPending = true;
                        }
                    }
                }
                drawScreen();
                updateHoles();
                updateDisplayScore();
                return;
            } else if (roundOver) {
                if (failed) {
                    // drawScreen in state 22 advances phaseTicks on every 4th frame, so the fail
                    // banner lasts 7 of its calls; raised holes are forced to sink with timer -1
                    // in the meantime.
                    if (phaseTicks < 7) {
                        screenState = 22;
                        updateActions();
                        updateHoles();
                        drawScreen();
                        for (int i = 0; i < 5; i++) {
                            if (holes[i][2] != 0) {
                                holes[i][2] = 2;
                                holes[i][5] = -1;
                            }
                        }
                        return;
                    }

                    // Without adv, nextPattern keeps the same pattern and length and restarts the
                    // intro.
                    nextPattern(false, false);
                    roundOver = false;
                    failed = false;
                    holdPhase = false;
                    phaseTicks = 0;
                    swapBuffer();
                    screenState = 23;
                    updateActions();
                    updateHoles();
                    drawScreen();
                    return;
                } else {
                    if (!holdPhase && phaseTicks == 0) {
                        screenState = 11;
                        updateActions();
                        updateHoles();
                        drawScreen();
                        return;
                    } else if (holdPhase && phaseTicks == 1) {
                        holdPhase = false;
                        screenState = nextState();
                        phaseTicks = 2;
                        updateActions();
                        updateHoles();
                        drawScreen();
                        return;
                    }
                    // One-time bookkeeping per cleared sequence: save the time, reset the quota
                    // and count the round.
                    if (savedTime == -1) {
                        savedTime = timeLeft;
                        quota = baseQuota;
                        rounds++;
                    }
                    if (timeLeft > 0 && frameCount % 4 == 0) {
                        addScore();
                    }
                    updateDisplayScore();
                    updateHoles();
                    updateActions();
                    // The restored time is savedTime + 7 + sequenceLength / 4, for example 30 + 7
                    // + 2 = 39 for nine notes; nextPattern(true, false) then lengthens the
                    // sequence.
                    if (timeLeft <= 0) {
                        swapBuffer();
                        screenState = 23;
                        phaseTicks = 0;
                        holdPhase = false;
                        timeLeft = savedTime + 7 + sequenceLength / 4;
                        savedTime = -1;
                        roundOver = false;
                        nextPattern(true, false);
                    }
                    drawScreen();
                    return;
                }
            } else if (timeUp) {
                handleRoundEnd();
            }
        } else {
            updateActions();
            // roundActive is set on every active frame here unless the screen is still 32.
            if (screenState != 32) {
                roundActive = true;
            }
            drawScreen();
            updateHoles();
            if (roundActive) {
                if (System.currentTimeMillis() - lastHitTime > 1750) {
                    comboCount = 0;
                }
                if (System.currentTimeMillis() - lastTickTime > 1000) {
                    timeLeft--;
                    lastTickTime = System.currentTimeMillis();
                    if (timeLeft < 0) {
                        timeLeft = 0;
                        timeUp = true;
                        screenState = 12;
                        holdPhase = false;
                    }
                }
            }
            if (bonusTimer >= 0) {
                if (System.currentTimeMillis() - bonusStart > 1000) {
                    bonusTimer--;
                    bonusStart = System.currentTimeMillis();
                }
            } else {
                // In this mode the mallet falls back to variant 1, so every hit goes through the
                // note-checking branch of updateActions.
                actionKind = 1;
            }
            updateDisplayScore();
        }
    }

    /**
     * Mode 3 update. A round succeeds only when all five picks match the targets, then drains time
     * into score every 3rd frame and restarts with savedTime + 25 and new targets. A failed round
     * shows banner state 21 with the results, then state 7, and respawns the holes once.
     */
    private void updateDuel() {
        if (timeUp || roundOver || effectPending) {
            if (effectPending) {
                handleBonusEffect();
            } else if (roundOver) {
                if (!failed) {
                    if (!holdPhase && phaseTicks == 0) {
                        screenState = 11;
                        updateActions();
                        updateHoles();
                        drawScreen();
                        return;
                    } else if (holdPhase && phaseTicks == 1) {
                        holdPhase = false;
                        screenState = nextState();
                        phaseTicks = 2;
                        updateActions();
                        updateHoles();
                        drawScreen();
                        return;
                    }
                    if (savedTime == -1) {
                        savedTime = timeLeft;
                        quota = baseQuota;
                        rounds++;
                        for (int i = 0; i < 5; i++) {
                            spawnHole(i, true, false, false);
                        }
                    }
                    if (timeLeft > 0 && frameCount % 3 == 0) {
                        stepTicks = 0;
                        addScore();
                    }
                    updateDisplayScore();
                    updateHoles();
                    updateActions();
                    if (timeLeft <= 0) {
                        if (!holdPhase) {
                            if (stepTicks++ < 6) {
                                swapBuffer();
                                drawLabel(56);
                            } else {
                                holdPhase = true;
                            }
                        } else {
                            screenState = 31;
                            phaseTicks = 0;
                            stepTicks = 0;
                            holdPhase = false;
                            timeLeft = savedTime + 25;
                            savedTime = -1;
                            roundOver = false;
                            if (!introShown) {
                                initChoices(true);
                            }

                        }
                    }

                    drawScreen();
                    return;
                } else {
                    // drawScreen in state 21 advances phaseTicks, so the fail banner lasts 15 of
                    // its calls; hintShown makes it draw the pick results.
                    if (phaseTicks < 15) {
                        screenState = 21;
                        updateActions();
                        updateHoles();
                        drawScreen();
                        hintShown = true;
                        return;
                    } else {
                        roundOver = false;
                        failed = false;
                        holdPhase = false;
                        phaseTicks = 0;
                        screenState = 7;
                        updateActions();
                        updateHoles();
                        drawScreen();
                        // introShown stops the respawn from repeating while this failure path runs
                        // again on later frames.
                        if (!introShown) {
                            initChoices(false);
                            introShown = true;
                            return;
                        }

                    }
                }
            } else if (timeUp) {
                handleRoundEnd();
            }
            return;
        } else {
            updateActions();
            // Cleared on every active frame so the next round end can respawn again.
            introShown = false;
            if (frameCount == 30) {
                screenState = 1;
            }
            drawScreen();
            updateHoles();
            if (roundActive) {
                if (System.currentTimeMillis() - lastHitTime > 1750) {
                    comboCount = 0;
                }
                if (System.currentTimeMillis() - lastTickTime > 1000) {
                    timeLeft--;
                    lastTickTime = System.currentTimeMillis();
                    if (timeLeft < 0) {
                        timeLeft = 0;
                        timeUp = true;
                        screenState = 12;
                        holdPhase = false;
                    }
                }
            }
            if (bonusTimer >= 0) {
                if (System.currentTimeMillis() - bonusStart > 1000) {
                    bonusTimer--;
                    bonusStart = System.currentTimeMillis();
                }
            } else {
                actionKind = 0;
            }
            updateDisplayScore();
        }
    }

    /**
     * Mode 0 update; it has the same shape as updateTimed, but a cleared round grows the quota by
     * 2 + difficulty (8 becomes 11 at difficulty 1) and restores time as savedTime + 17 - 2 *
     * difficulty, for example 20 + 15 = 35 at difficulty 1.
     */
    private void updateClassic() {
        if (timeUp || roundOver || effectPending) {
            if (effectPending) {
                handleBonusEffect();
            } else if (roundOver) {
                if (!holdPhase && phaseTicks == 0) {
                    screenState = 11;
                    updateActions();
                    updateHoles();
                    drawScreen();
                    return;
                } else if (holdPhase && phaseTicks == 1) {
                    holdPhase = false;
                    screenState = nextState();
                    phaseTicks = 2;
                    updateActions();
                    updateHoles();
                    drawScreen();
                    return;
                }
                if (savedTime == -1) {
                    savedTime = timeLeft;
                    baseQuota = baseQuota + 2 + difficulty;
                    quota = baseQuota;
                    rounds++;
                    for (int i = 0; i < 5; i++) {
                        spawnHole(i, true, false, false);
                    }
                }
                if (timeLeft > 0 && frameCount % 6 == 0) {
                    stepTicks = 0;
                    addScore();
                }
                updateDisplayScore();
                updateHoles();
                updateActions();
                if (timeLeft <= 0) {
                    if (!holdPhase) {
                        if (stepTicks++ < 6) {
                            swapBuffer();
                            drawLabel(56);
                        } else {
                            holdPhase = true;
                        }
                    } else {
                        screenState = 31;
                        phaseTicks = 0;
                        stepTicks = 0;
                        holdPhase = false;
                        timeLeft = savedTime + 17 - difficulty * 2;
                        savedTime = -1;
                        roundOver = false;
                    }
                }

                drawScreen();
                return;
            } else if (timeUp) {
                handleRoundEnd();
            }
            return;
        } else {
            updateActions();
            if (frameCount == 30) {
                screenState = 1;
            }
            drawScreen();
            updateHoles();
            if (roundActive) {
                // Calls resetRound once more than 15000 ms have passed since lastActionTime, then
                // restarts that wait.
                if (System.currentTimeMillis() - lastActionTime > 15000 && lastActionTime != -1) {
                    resetRound();
                    lastActionTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastHitTime > 1750) {
                    comboCount = 0;
                }
                if (System.currentTimeMillis() - lastTickTime > 1000) {
                    timeLeft--;
                    lastTickTime = System.currentTimeMillis();
                    if (timeLeft < 0) {
                        timeLeft = 0;
                        timeUp = true;
                        screenState = 12;
                        holdPhase = false;
                    }
                }
            }
            if (bonusTimer >= 0) {
                if (System.currentTimeMillis() - bonusStart > 1000) {
                    bonusTimer--;
                    bonusStart = System.currentTimeMillis();
                }
            } else {
                actionKind = 0;
            }
            updateDisplayScore();
        }
    }

    /**
     * Called every frame after time runs out. It shows banner 58 for 8 frames, then blinks on
     * every other frame until phaseTicks reaches 10. After that it either opens name entry for a
     * high score, or waits for music and effects to stop before resetting the game and setting
     * flag 1 on the owner.
     */
    private void handleRoundEnd() {
        if (!holdPhase) {
            if (phaseTicks++ < 8) {
                swapBuffer();
                drawLabel(58);
            } else {
                phaseTicks = 0;
                holdPhase = true;
            }
        } else if (phaseTicks < 10) {
            if ((frameCount % 2) == 0) {
                phaseTicks++;
                blinkFlags();
            }
        } else if (isHighScore()) {
            // This repeats until handleNameEntry saves and zeroes score, after which isHighScore
            // is false and the reset path runs.
            enteringName = true;
        } else if (!Sound.isMusicPlaying() && !Sound.isSfxPlaying()) {
            screenState = nextState();
            phaseTicks = 0;
            holdPhase = false;
            resetGame();
            timeUp = false;
            Sprite.owner.setFlag(1, true);
        }
        drawScreen();
        updateHoles();
        updateActions();
    }

    /**
     * Applies the pending bonus and clears effectPending in the same call, so the effect freezes
     * timers and holes for one update; refreshing lastActionTime keeps the idle check from firing.
     */
    private void handleBonusEffect() {
        lastActionTime = System.currentTimeMillis();
        applyBonus(pendingAction);
        finishAction();
        updateActions();
        drawScreen();
        updateHoles();
    }


    /**
     * When score is ahead it closes a quarter of the gap per call, or 1 once the gap is under 4;
     * for example 0 toward 1000 goes 250, 437, 577.
     */
    private static void updateDisplayScore() {
        if (score != displayScore) {
            int step;
            if ((step = score - displayScore >> 2) > 0) {
                displayScore += step;
            } else {
                displayScore++;
            }
        }
        if (displayScore > bestScore) {
            bestScore = displayScore;
        }
    }

    /**
     * Paints only on every 4th frame. Most branches start with swapBuffer, so old content is
     * cleared in two interleaved halves. Banner states count phaseTicks here, so their lengths are
     * measured in these calls, and several end by switching to nextState().
     */
    private void drawScreen() {
        if (frameCount % 4 != 0) {
            return;
        }
        if (screenState == 0) {
            return;
        }
        // Mode 0 HUD: the remaining quota is shown as one large icon per 8 plus small icons for
        // the rest; quota 11 gives (11 - 1) / 8 = 1 large and 10 % 8 + 1 = 3 small.
        if (screenState == 5) {
            swapBuffer();
            int x = 5;
            int y = 80 - ((hudFrames[5][1][1] & 255) + 3) * 2 + 5;
            for (int i = 0; i < (quota - 1) / 8; i++) {
                drawBitmap(hudFrames[8][0], x, y, hudFrames[8][1][0] & 255);
                x += (hudFrames[5][1][0] & 255) + 2;
            }
            int x2 = 6;
            int y2 = 80 - ((hudFrames[5][1][1] & 255) + 3);
            for (int k = 0; k <= (quota - 1) % 8; k++) {
                drawBitmap(hudFrames[5][0], x2, y2, hudFrames[5][1][0] & 255);
                x2 += (hudFrames[5][1][0] & 255) + 2;
            }
            drawTimer(-1);
            drawScoreHud();
            return;
        } else if (screenState == 17) {
            swapBuffer();
            int x = (hudFrames[0][1][0] & 255) + (hudFrames[0][1][0] & 255) / 2;
            int stepX = x;
            int x3 = 127 - (hudFrames[0][1][0] & 255) * 2 - (hudFrames[0][1][0] & 255) / 4;
            int y = 80 - ((hudFrames[0][1][1] & 255) + 3) * 2;
            for (int i = 0; i < 2; i++) {
                if (holes[i][4] == 6) {
                    if (holes[i][2] == 3) {
                        drawBitmap(hudFrames[1][0], x3, y, (hudFrames[0][1][0] & 255));
                    } else if (holes[i][2] == 4) {
                        drawBitmap(hudFrames[4][0], x3, y, (hudFrames[0][1][0] & 255));
                    } else {
                        drawBitmap(hudFrames[0][0], x3, y, (hudFrames[0][1][0] & 255));
                    }
                } else {
                    drawBitmap(hudFrames[0][0], x3, y, (hudFrames[0][1][0] & 255));
                }
                x3 -= stepX;
            }
            int step = (hudFrames[0][1][0] & 255) + (hudFrames[0][1][0] & 255) / 2;
            int x4 = 127 - step;
            int y4 = 80 - ((hudFrames[0][1][1] & 255) + 3);
            for (int i = 2; i < 5; i++) {
                if (holes[i][4] == 6) {
                    if (holes[i][2] == 3) {
                        drawBitmap(hudFrames[1][0], x4, y4, (hudFrames[0][1][0] & 255));
                    } else if (holes[i][2] == 4) {
                        drawBitmap(hudFrames[4][0], x4, y4, (hudFrames[0][1][0] & 255));
                    } else {
                        drawBitmap(hudFrames[0][0], x4, y4, (hudFrames[0][1][0] & 255));
                    }
                } else {
                    drawBitmap(hudFrames[0][0], x4, y4, (hudFrames[0][1][0] & 255));
                }
                x4 -= step;
            }
            int y5 = 80 - ((hudFrames[5][1][1] & 255) + 3) * 2;
            drawBitmap(hudFrames[5][0], 6, y5, hudFrames[5][1][0] & 255);
            int xx = 6 + ((hudFrames[5][1][0] & 255) + 3);
            y5 += 4;
            drawBitmap(digitFrames[10][0], xx, y5, digitFrames[10][1][0] & 255);
            int xx2 = xx + (digitFrames[10][1][0] & 255);
            String digits = String.valueOf(quota);
            // A negative quota is shown as "0" because each character is parsed as a single digit.
            if (quota < 0) {
                digits = "0";
            }
            for (int i = 0; i < digits.length(); i++) {
                int digit = Integer.parseInt(String.valueOf(digits.charAt(i)));
                // Each digit is right-aligned inside the width of digit 0, so narrow digits keep
                // the column lined up.
                drawBitmap(digitFrames[digit][0], xx2 + ((digitFrames[0][1][0] & 255) - (digitFrames[digit][1][0] & 255)), y5, (digitFrames[digit][1][0] & 255));
                xx2 += (digitFrames[0][1][0] & 255) + 3;
            }
            drawTimer(-1);
            // The score text is rebuilt only when the displayed value has changed.
            if (scoreDisplay == null) {
                scoreDisplay = LocalizedText.createText(displayScore, 9);
                lastDisplayed = displayScore;
            } else if (lastDisplayed != displayScore) {
                scoreDisplay = LocalizedText.createText(displayScore, 9);
                lastDisplayed = displayScore;
            }
            scoreDisplay.renderAt(2, (hudFrames[6][1][1] & 255) * 2, true, 127);
            String scoreText = String.valueOf(bestScore);
            int xScore = 14;
            // The best score is padded with leading zero bitmaps to 9 digits from x 14; for
            // example 12345 gets four zeros, and each digit is centred in the width of digit 0.
            for (int i = 0; i < 9 - scoreText.length(); i++) {
                drawBitmap(digitFrames[0][0], xScore, 5, (digitFrames[0][1][0] & 255));
                xScore += (digitFrames[0][1][0] & 255) + 1;
            }
            for (int i = 0; i < scoreText.length(); i++) {
                int digit = Integer.parseInt(String.valueOf(scoreText.charAt(i)));
                drawBitmap(digitFrames[digit][0], xScore + ((digitFrames[0][1][0] & 255) - (digitFrames[digit][1][0] & 255) >> 1), 5, (digitFrames[digit][1][0] & 255));
                xScore += (digitFrames[0][1][0] & 255) + 1;
            }
            return;
        } else if (screenState == 19) {
            swapBuffer();
            int x = (hudFrames[0][1][0] & 255) + (hudFrames[0][1][0] & 255) / 2;
            int stepX = x;
            int x3 = 127 - (hudFrames[0][1][0] & 255) * 3;
            int y = 80 - ((hudFrames[0][1][1] & 255) + 3) * 2;
            for (int i = 0; i < 2; i++) {
                if (playerChoices[i] != -1) {
                    if (playerChoices[i] == targetChoices[i]) {
                        drawBitmap(hudFrames[1][0], x3, y, (hudFrames[1][1][0] & 255));
                    } else if (playerChoices[i] != targetChoices[i]) {
                        drawBitmap(hudFrames[2][0], x3, y, (hudFrames[2][1][0] & 255));
                    }
                } else {
                    drawBitmap(hudFrames[3][0], x3, y, (hudFrames[3][1][0] & 255));
                }
                x3 -= stepX;
            }
            int step = (hudFrames[0][1][0] & 255) + (hudFrames[0][1][0] & 255) / 2;
            int x4 = 127 - step - (hudFrames[0][1][0] & 255) + (hudFrames[0][1][0] & 255) / 4;
            int y4 = 80 - ((hudFrames[0][1][1] & 255) + 3);
            for (int i = 2; i < 5; i++) {
                if (playerChoices[i] != -1) {
                    if (playerChoices[i] == targetChoices[i]) {
                        drawBitmap(hudFrames[1][0], x4, y4, (hudFrames[1][1][0] & 255));
                    } else if (playerChoices[i] != targetChoices[i]) {
                        drawBitmap(hudFrames[2][0], x4, y4, (hudFrames[2][1][0] & 255));
                    }
                } else {
                    drawBitmap(hudFrames[3][0], x4, y4, (hudFrames[3][1][0] & 255));
                }
                x4 -= step;
            }
            drawTimer(-1);
            if (scoreDisplay == null) {
                scoreDisplay = LocalizedText.createText(displayScore, 9);
                lastDisplayed = displayScore;
            } else if (lastDisplayed != displayScore) {
                scoreDisplay = LocalizedText.createText(displayScore, 9);
                lastDisplayed = displayScore;
            }
            scoreDisplay.renderAt(2, (hudFrames[6][1][1] & 255) * 2, true, 127);
            String scoreText = String.valueOf(bestScore);
            int xScore = 14;
            for (int i = 0; i < 9 - scoreText.length(); i++) {
                drawBitmap(digitFrames[0][0], xScore, 5, (digitFrames[0][1][0] & 255));
                xScore += (digitFrames[0][1][0] & 255) + 1;
            }
            for (int i = 0; i < scoreText.length(); i++) {
                int digit = Integer.parseInt(String.valueOf(scoreText.charAt(i)));
                drawBitmap(digitFrames[digit][0], xScore + ((digitFrames[0][1][0] & 255) - (digitFrames[digit][1][0] & 255) >> 1), 5, (digitFrames[digit][1][0] & 255));
                xScore += (digitFrames[0][1][0] & 255) + 1;
            }
            return;
        } else if (screenState == 21) {
            swapBuffer();
            drawLabel(55);
            int x = (hudFrames[0][1][0] & 255) + (hudFrames[0][1][0] & 255) / 2;
            int stepX = x;
            int x3 = 127 - (hudFrames[0][1][0] & 255) * 3;
            int y = 80 - ((hudFrames[0][1][1] & 255) + 3) * 2;
            if (hintShown) {
                for (int i = 0; i < 2; i++) {
                    if (playerChoices[i] != -1) {
                        if (playerChoices[i] == targetChoices[i]) {
                            drawBitmap(hudFrames[1][0], x3, y, (hudFrames[1][1][0] & 255));
                        } else if (playerChoices[i] != targetChoices[i]) {
                            drawBitmap(hudFrames[2][0], x3, y, (hudFrames[2][1][0] & 255));
                        }
                    } else {
                        drawBitmap(hudFrames[3][0], x3, y, (hudFrames[3][1][0] & 255));
                    }
                    x3 -= stepX;
                }
                int step = (hudFrames[0][1][0] & 255) + (hudFrames[0][1][0] & 255) / 2;
                int x4 = 127 - step - (hudFrames[0][1][0] & 255) + (hudFrames[0][1][0] & 255) / 4;
                int y4 = 80 - ((hudFrames[0][1][1] & 255) + 3);
                for (int i = 2; i < 5; i++) {
                    if (playerChoices[i] != -1) {
                        if (playerChoices[i] == targetChoices[i]) {
                            drawBitmap(hudFrames[1][0], x4, y4, (hudFrames[1][1][0] & 255));
                        } else if (playerChoices[i] != targetChoices[i]) {
                            drawBitmap(hudFrames[2][0], x4, y4, (hudFrames[2][1][0] & 255));
                        }
                    } else {
                        drawBitmap(hudFrames[3][0], x4, y4, (hudFrames[3][1][0] & 255));
                    }
                    x4 -= step;
                }
            } else {
                drawLabel(55);
            }
            phaseTicks++;
            return;
        } else if (screenState == 18) {
            swapBuffer();
            int x = 5;
            int y = 80 - ((hudFrames[5][1][1] & 255) + 3) * 2 + 5;
            for (int i = 0; i < (sequenceLength - hitCount) / 8; i++) {
                drawBitmap(hudFrames[8][0], x, y, hudFrames[8][1][0] & 255);
                x += (hudFrames[5][1][0] & 255) + 2;
            }
            int x2 = 6;
            int y2 = 80 - ((hudFrames[5][1][1] & 255) + 3);
            for (int k = 0; k < (sequenceLength - hitCount) % 8; k++) {
                drawBitmap(hudFrames[5][0], x2, y2, hudFrames[5][1][0] & 255);
                x2 += (hudFrames[5][1][0] & 255) + 2;
            }
            drawTimer(-1);
            drawScoreHud();
            return;
        } else if (screenState == 22) {
            swapBuffer();
            drawLabel(55);
            phaseTicks++;
            return;
        } else if (screenState == 1) {
            if (phaseTicks++ < 12) {
                swapBuffer();
                drawLabel(56);
                return;
            } else {
                screenState = 31;
                phaseTicks = 0;
                holdPhase = false;
                roundActive = true;
                return;
            }
        } else if (screenState == 2) {
            if (phaseTicks++ < 4) {
                swapBuffer();
                drawLabel(59);
                return;
            } else if (phaseTicks < 10) {
                blinkFlags();
                return;
            } else {
                screenState = nextState();
                phaseTicks = 0;
                holdPhase = false;
                return;
            }
        } else if (screenState == 3) {
            if (phaseTicks++ < 4) {
                swapBuffer();
                drawLabel(60);
                return;
            } else if (phaseTicks < 10) {
                blinkFlags();
                return;
            } else {
                screenState = nextState();
                phaseTicks = 0;
                return;
            }
        } else if (screenState == 31) {
            screenState = nextState();
            phaseTicks = 0;
            return;
        } else if (screenState == 32) {
            screenState = 23;
            phaseTicks = 0;
            return;
        } else if (screenState == 4) {
            if (phaseTicks++ < 4) {
                swapBuffer();
                drawLabel(61);
                return;
            } else if (phaseTicks < 10) {
                blinkFlags();
                return;
            } else {
                screenState = nextState();
                phaseTicks = 0;
                return;
            }
        } else if (screenState == 7) {
            if (phaseTicks++ < 8) {
                blinkFlags();
                return;
            }
            phaseTicks = 0;
            screenState = nextState();
            return;
        } else if (screenState == 8) {
            return;
        } else if (screenState == 9) {
            return;
        } else if (screenState == 10) {
            return;
        } else if (screenState == 14) {
            return;
        } else if (screenState == 15) {
            return;
        } else if (screenState == 16) {
            return;
        } else if (screenState == 11) {
            if (phaseTicks++ < 2) {
                swapBuffer();
                drawLabel(57);
                return;
            } else if (phaseTicks < 5) {
                blinkFlags();
                return;
            } else {
                screenState = nextState();
                phaseTicks = 0;
                holdPhase = true;
                return;
            }
        } else if (screenState == 12) {
            if (phaseTicks++ < 4) {
                swapBuffer();
                drawLabel(58);
                return;
            } else if (phaseTicks < 10) {
                blinkFlags();
                return;
            } else {
                screenState = nextState();
                phaseTicks = 0;
                holdPhase = true;
                return;
            }
        } else if (screenState == 13) {
            screenState = nextState();
            return;
        } else if (screenState == 20) {
            swapBuffer();
            int x = ((buttonFrames[buttonFrames.length - 2][1][0] & 255) - (buttonFrames[buttonFrames.length - 1][1][0] & 255)) / 2;
            int xA = 0;
            int xB = 0;
            int xC = 0;
            int yA = 57 - (buttonFrames[buttonFrames.length - 1][1][1] & 255);
            for (int i = 0; i < slotOrder.length; i++) {
                if (i != 0 && i != slotOrder.length - 1) {
                    drawBitmap(buttonFrames[buttonFrames.length - 1][0], xB + x, yA - (roundStats[i - 1][1] >> 8), buttonFrames[buttonFrames.length - 1][1][0] & 255);
                }
                int yB = (buttonFrames[0][1][1] & 255) / 3;
                drawBitmap(buttonFrames[slotOrder[i][0]][0], xB, 57 - yB, buttonFrames[slotOrder[i][0]][1][0] & 255);
                xB += buttonFrames[0][1][0] & 255;
            }
            clearRegion(0, 0, 127, 16);
            fillRegion(0, 16, 127, 2);
            drawTimer(bonusBase);
            if (showBanner) {
                drawBar(62);
            }
            return;
        } else if (screenState == 23) {
            swapBuffer();
            LocalizedText label = LocalizedText.getInstance(54);
            label.wrapToWidth(62);
            LocalizedText.setSymbol(54, 62);
            int rowY = 80 - label.lineCount * LocalizedText.symbolLineHeight() >> 1;
            label.renderAt(2, rowY, true, 62);
            return;
        } else if (screenState == 24) {
            LocalizedText label = LocalizedText.getInstance(53);
            label.wrapToWidth(62);
            LocalizedText.setSymbol(53, 62);
            int rowY = 80 - label.lineCount * LocalizedText.symbolLineHeight() >> 1;
            label.renderAt(2, rowY, true, 62);
            return;
        } else if (screenState == 25) {
            LocalizedText label = LocalizedText.getInstance(52);
            label.wrapToWidth(62);
            LocalizedText.setSymbol(52, 62);
            int rowY = 80 - label.lineCount * LocalizedText.symbolLineHeight() >> 1;
            label.renderAt(2, rowY, true, 62);
            return;
        } else if (screenState == 26) {
            LocalizedText label = LocalizedText.getInstance(51);
            label.wrapToWidth(62);
            LocalizedText.setSymbol(51, 62);
            label.getWrappedWidth();
            int rowY = 80 - label.lineCount * LocalizedText.symbolLineHeight() >> 1;
            label.renderAt(2, rowY, true, 62);
            return;
        } else if (screenState == 27) {
            swapBuffer();
            LocalizedText cu = LocalizedText.getInstance(InputListener.gameMenuItems[pauseSelection]);
            int y = 80 - LocalizedText.symbolLineHeight() >> 1;
            cu.wrapToWidth(0);
            int w = cu.getWrappedWidth() * 2 + 6;
            drawArrows(w, y);
            cu.renderAt(2, y + 5, true, 123);
            return;
        } else if (screenState == 28) {
            swapBuffer();
            LocalizedText alt;
            (alt = LocalizedText.getInstance(InputListener.onOffIds[ItemTable.isEnabled(subSelection == 0 ? 0 : 2) ? 0 : 1])).wrapToWidth(0);
            LocalizedText bt;
            (bt = LocalizedText.getInstance(InputListener.pauseOptionIds[subSelection])).wrapToWidth(0);
            int margin = 10;
            int xR = 127 - bt.getWrappedWidth() * 2 - alt.getWrappedWidth() * 2 - margin >> 1;
            bt.renderAt(xR, (80 - LocalizedText.symbolLineHeight() >> 1) + 5, false, 123);
            drawArrows(bt.getWrappedWidth() * 2 + margin + alt.getWrappedWidth() * 2 + 6, 80 - LocalizedText.symbolLineHeight() >> 1);
            alt.renderAt(xR + (bt.getWrappedWidth() * 2 + margin), (80 - LocalizedText.symbolLineHeight() >> 1) + 5, false, 123);
            return;
        } else if (screenState == 29) {
            swapBuffer();
            LocalizedText header;
            (header = LocalizedText.getInstance(65551)).wrapToWidth(62);
            LocalizedText.setSymbol(65551, 62);
            int top;
            int y = (top = 80 - (LocalizedText.symbolLineHeight() * (header.lineCount + 1) + 8) >> 1) > 2 ? top : 3;
            header.renderAt(2, y, true, 62);
            short headerLines = header.lineCount;
            LocalizedText bt;
            (bt = LocalizedText.getInstance(InputListener.noYesIds[subSelection])).wrapToWidth(0);
            int x = 127 - bt.getWrappedWidth() * 2 >> 1;
            int yy;
            if ((yy = 8 + headerLines * LocalizedText.symbolLineHeight() + y) + 5 + LocalizedText.symbolLineHeight() > 80) {
                yy = 75 - LocalizedText.symbolLineHeight();
            }
            bt.renderAt(x, yy + 5, false, 123);
            drawArrows(bt.getWrappedWidth() * 2 + 6, yy);
            return;
        } else if (screenState == 30) {
            swapBuffer();
            int y = 80 - LocalizedText.symbolLineHeight();
            int w = 0;
            int h = 0;
            int offsetY = 0;
            for (int i = 0; i < LocalizedText.getStoredLength(39) + 1; i++) {
                if (i == LocalizedText.getStoredLength(39)) {
                    int iconWidth = LocalizedText.getTextWidth(41) * 2;
                    int xs;
                    if ((xs = (i - cursor) * 30 + (127 - iconWidth >> 1)) > 0 && xs + iconWidth < 127) {
                        okIcon.renderAt(xs, y - LocalizedText.symbolLineHeight() / 3, false, 127);
                    }
                } else {
                    int symbolId = LocalizedText.byteAt(39, i);
                    int symbolWidth = LocalizedText.symbolWidthAt(symbolId);
                    int xp = (i - cursor) * 30 + (127 - symbolWidth >> 1);
                    if (xp > 0 && xp + symbolWidth < 127) {
                        LocalizedText.paintSymbol(symbolId, xp, y);
                    }
                }
            }
            clearRegion(0, y, (arrowFrames[0][1][0] & 255) * 3 / 2, LocalizedText.symbolLineHeight());
            clearRegion(127 - (arrowFrames[0][1][0] & 255) * 3 / 2, y - 6, (arrowFrames[0][1][0] & 255) * 3 / 2, LocalizedText.symbolLineHeight());
            drawArrows(127 - (arrowFrames[0][1][0] & 255) * 3, y - (arrowFrames[0][1][1] & 255) / 2);
            int xP = (127 - arrowFrames[2][1][0] >> 1) - 2;
            drawBitmap(arrowFrames[2][0], xP - 2 + 4, y - (arrowFrames[2][1][1] & 255) * 2 - 1, arrowFrames[2][1][0] & 255);
            nameHeader.renderAt(2, 5, true, 62);
            int x = 127 - LocalizedText.totalSymbolWidth(pickedItems, pickedCount) >> 1;
            for (int i = 0; i < pickedCount; i++) {
                LocalizedText.paintSymbol(pickedItems[i], x, 34);
                x += LocalizedText.symbolWidthAt(pickedItems[i]) + 2;
            }
        }
    }

    /**
     * Unpacks a 1-bit bitmap, low bit first, in rows of size pixels; bit number tt goes to column
     * tt % size and row tt / size, so with size 5 the third bit of byte 1 (tt 10) lands at column
     * 0, row 2. Set bits become a fixed colour and clear bits leave the buffer as it is. Column 0,
     * columns past 126 and offsets outside the buffer are skipped.
     */
    public static void drawBitmap(byte[] bitmap, int xx, int yy, int size) {
        int i4 = 0;
        int ty = 0;
        int y = yy * 127;
        for (int idx = 0; idx < bitmap.length; idx++) {
            if (bitmap[idx] != 0) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((bitmap[idx] & 1 << bit) != 0) {
                        int tt = idx * 8 + bit;
                        int x = xx + tt % size;
                        int yyy = tt / size;
                        if (x > 0 && x < 127) {
                            int offset = xx + tt % size + (yyy * 127) + y;
                            if (offset > 0 && offset < pixels.length) {
                                pixels[offset] = 16771973;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Zeroes a w by h block in row-major order; only the final offset is bounds-checked, so x is
     * not clipped per row, and a zero width or height runs no iterations.
     */
    private static void clearRegion(int x, int y, int w, int h) {
        int size = w * h;
        int y2 = y * 127;
        for (int i = 0; i < size; i++) {
            int n = x + i % w;
            int j = i / w;
            int offset = n + (j * 127) + y2;
            if (offset > 0 && offset < pixels.length) {
                pixels[offset] = 0;
            }
        }
    }

    /**
     * Same walk as clearRegion but writes the fixed drawing colour.
     */
    private static void fillRegion(int x, int y, int w, int h) {
        int size = w * h;
        int y2 = y * 127;
        for (int i = 0; i < size; i++) {
            int n = x + i % w;
            int j = i / w;
            int offset = n + (j * 127) + y2;
            if (offset > 0 && offset < pixels.length) {
                pixels[offset] = 16771973;
            }
        }
    }

    /**
     * Flags 0 and 3 become 2, while 1 and 2 become 3, so repeated calls toggle each touched flag
     * between 2 and 3.
     */
    private static void blinkFlags() {
        int i1 = 0;
        for (int i = 0; i < pixelFlags.length; i++) {
            byte flag;
            if ((flag = pixelFlags[i]) == 1 || flag == 2) {
                pixelFlags[i] = 3;
            } else if (flag == 0 || flag == 3) {
                pixelFlags[i] = 2;
            }
        }
    }

    /**
     * Clears every second pixel, alternating parity between calls, so two calls wipe the whole
     * buffer; because rows are 127 wide, an odd number, each half forms a checkerboard.
     */
    private static void swapBuffer() {
        if (bufferParity == 0) {
            bufferParity = 1;
        } else {
            bufferParity = 0;
        }
        for (int i = bufferParity; i < pixels.length; i += 2) {
            if (pixels[i] != 0) {
                pixels[i] = 0;
            }
        }
    }

    /**
     * Builds one frame in the packed format drawBitmap expects: bounds come from frame + 1, [1]
     * holds {width, height, 0, slot or frameCount}, and widths are stored as bytes, so readers
     * mask them with & 255. With extended set the array has six entries, of which only the first
     * two are filled here.
     */
    private static byte[][] loadFrames(SpriteResource sprite, int frame, boolean extended, int slot, boolean whiteBits) {
        short[] bounds = sprite.getFrameBounds(frame + 1);
        byte[][] result = new byte[2][];
        if (extended) {
            result = new byte[6][];
        }
        if (whiteBits) {
            result[0] = packWhiteBits(sprite.getPixels(frame + 1, bounds[0], bounds[1], bounds[2], bounds[3], null, 0, bounds[2]));
            result[1] = new byte[4];
            result[1][0] = (byte) bounds[2];
            result[1][1] = (byte) bounds[3];
            result[1][2] = 0;
        } else {
            result[0] = packBits(sprite.getPixels(frame + 1, bounds[0], bounds[1], bounds[2], bounds[3], null, 0, bounds[2]));
            result[1] = new byte[4];
            result[1][0] = (byte) bounds[2];
            result[1][1] = (byte) bounds[3];
            result[1][2] = 0;
        }
        if (slot != -1) {
            result[1][3] = (byte) slot;
        } else {
            result[1][3] = (byte) sprite.frameCount;
        }
        System.gc();
        return result;
    }

    /**
     * Copies the 127 by 80 buffer to the screen at (25, 25) with scan length 127 and no alpha.
     */
    private static void blitBuffer(Graphics g) {
        g.drawRGB(pixels, 0, 127, 25, 25, 127, 80, false);
    }

    public final int getBaseWidth() {
        return Screen.screenWidth;
    }

    public final int getBaseHeight() {
        return Screen.screenHeight;
    }

    /**
     * Sizes holes from sprites[4] and lays them out in two rows. With width 30 and height 20,
     * holes 0 and 1 sit at x 90 and 30 at y 90, and holes 2 to 4 at x 110, 60 and 10 at y 130.
     * Mode 2 leaves spawning to its intro.
     */
    private static void initBoard() {
        holeWidth = sprites[4].getFrameBounds(1)[2];
        holeHeight = sprites[4].getFrameBounds(1)[3];
        if (gameMode == 0) {
            baseQuota = 8;
            quota = baseQuota;
        } else if (gameMode == 1) {
            baseQuota = 5;
            quota = baseQuota;
        }
        for (int i = 0; i < holes.length; i++) {
            if (2 > i) {
                int xa;
                int xb = (xa = (150 - holeWidth) / 2) - holeWidth >> 1;
                int xc = holeWidth / 2;
                holes[i][0] = xc + xa * (1 - i) + xb;
                holes[i][1] = (40 - holeHeight >> 1) + 80;
            } else {
                int xd = 50 - holeWidth >> 1;
                holes[i][0] = 0 + 50 * (2 - (i - 2)) + xd;
                holes[i][1] = 80 - (40 - holeHeight >> 1) - holeHeight + 80;
            }
            if (gameMode != 2) {
                spawnHole(i, true, false, false);
            }
        }
    }

    /**
     * Two passes: first kind-6 holes (base plus sprites[12] at the y in column 10) and holes in
     * state 0, then raised holes by kind, with the base and item sprite at the jittered offset,
     * followed by that hole's effects. Animation frame is tick / frameIds[state]. Holes 0 and 2
     * use draw flag 2 and the rest use 0. If drawing throws, the failing hole is drawn empty and
     * respawned and the rest of that pass is skipped. The mallet is drawn last, on top.
     */
    private void drawHoles(Graphics g) {
        int errIndex = 0;
        try {
            for (int i = 0; i < holes.length; i++) {
                errIndex = i;
                if (holes[i][4] == 6 && holes[i][2] != 0) {
                    if (i == 0 || i == 2) {
                        sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 2);
                    } else {
                        sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 0);
                    }
                    int frameLen = sprites[12].frameIds[holes[i][2]];
                    sprites[12].drawFrame(g, holes[i][0], holes[i][10], sprites[12].frameSlots[holes[i][2]][holes[i][3] / frameLen], 0);
                } else if (holes[i][2] == 0) {
                    if (i == 0 || i == 2) {
                        sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[holes[i][2]][holes[i][3]], 2);
                    } else {
                        sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[holes[i][2]][holes[i][3]], 0);
                    }
                }
            }
            for (int i = 0; i < holes.length; i++) {
                errIndex = i;
                if (holes[i][2] != 0) {
                    int frameLen = sprites[4].frameIds[holes[i][2]];
                    if (holes[i][4] == 5) {
                        if (i == 0 || i == 2) {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 2);
                        } else {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 0);
                        }
                        int step = sprites[10].frameIds[holes[i][2]];
                        sprites[10].drawFrame(g, holes[i][0] + holeOffsetX(i), holes[i][1] + holeOffsetY(i), sprites[10].frameSlots[holes[i][2]][holes[i][3] / step], 0);
                    } else if (holes[i][4] == 4) {
                        if (i == 0 || i == 2) {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 2);
                        } else {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 0);
                        }
                        int step = sprites[9].frameIds[holes[i][2]];
                        sprites[9].drawFrame(g, holes[i][0] + holeOffsetX(i), holes[i][1] + holeOffsetY(i), sprites[9].frameSlots[holes[i][2]][holes[i][3] / step], 0);
                    } else if (holes[i][4] == 3) {
                        if (i == 0 || i == 2) {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 2);
                        } else {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 0);
                        }
                        int step = sprites[1].frameIds[holes[i][2]];
                        sprites[1].drawFrame(g, holes[i][0] + holeOffsetX(i), holes[i][1] + holeOffsetY(i), sprites[1].frameSlots[holes[i][2]][holes[i][3] / step], 0);
                    } else if (holes[i][4] == 2) {
                        if (i == 0 || i == 2) {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 2);
                        } else {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[0][0], 0);
                        }
                        int step = sprites[2].frameIds[holes[i][2]];
                        sprites[2].drawFrame(g, holes[i][0] + holeOffsetX(i), holes[i][1] + holeOffsetY(i), sprites[2].frameSlots[holes[i][2]][holes[i][3] / step], 0);
                    } else if (holes[i][4] == 1) {
                        if (i == 0 || i == 2) {
                            sprites[5].drawFrame(g, holes[i][0], holes[i][1], sprites[5].frameSlots[holes[i][2]][holes[i][3] / frameLen], 2);
                        } else {
                            sprites[5].drawFrame(g, holes[i][0], holes[i][1], sprites[5].frameSlots[holes[i][2]][holes[i][3] / frameLen], 0);
                        }
                    } else if (holes[i][4] == 0) {
                        if (i == 0 || i == 2) {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[holes[i][2]][holes[i][3] / frameLen], 2);
                        } else {
                            sprites[4].drawFrame(g, holes[i][0], holes[i][1], sprites[4].frameSlots[holes[i][2]][holes[i][3] / frameLen], 0);
                        }
                    }
                }
                drawEffects(g, i);
            }
        } catch (Exception ex) {
            if (errIndex == 0 || errIndex == 2) {
                sprites[4].drawFrame(g, holes[errIndex][0], holes[errIndex][1], sprites[4].frameSlots[0][0], 2);
            } else {
                sprites[4].drawFrame(g, holes[errIndex][0], holes[errIndex][1], sprites[4].frameSlots[0][0], 0);
            }
            spawnHole(errIndex, true, true, introPhase);
            ex.printStackTrace();
        }
        if (actionPhase != 0) {
            drawAction(g);
        }
    }

    /**
     * Advances all five holes by one frame, using one random value from 0 to 9 shared across the
     * holes. A hole is idle when it is kind 6 in state 3 or 4, or a mole down with timer -1. When
     * all five are idle, mode 0 ends the round, mode 1 ends it or refills with a kind-3 hole, and
     * mode 3 compares picks to targets. Mode 2 ends its round on hitCount instead.
     */
    private void updateHoles() {
        int idleCount = 0;
        int abs = Math.abs(Screen.random.nextInt() % 10);
        for (int i = 0; i < holes.length; i++) {
            // While the kind-3 bonus is pending, its hole is held reset every frame for the
            // special respawn.
            if (i == lastHoleIndex && pendingAction == 3) {
                resetHole(i);
            }
            // Every 60 frames outside the intro, holes parked with timer -1 get another spawn
            // while the quota is above 5.
            if (frameCount % 60 == 0 && !introPhase && holes[i][5] == -1 && quota - 5 > 0) {
                spawnHole(i, true, false, false);
            }
            if (holes[i][4] == 6) {
                // Rising kind-6 hole: the y in column 10 scales with the tick, for example y 90 at
                // tick 2 of 6 gives 30; once risen its timer is a signed remainder, because there
                // is no abs here, and spawnBudget goes up.
                if (holes[i][2] == 1) {
                    int length = sprites[12].frameSlots[holes[i][2]].length;
                    holes[i][10] = holes[i][1] * holes[i][3] / length;
                    if (advanceHole(i, true)) {
                        holes[i][2] = 3;
                        holes[i][5] = Screen.random.nextInt() % ((1 + difficulty) * 5);
                        holes[i][3] = 0;
                        holes[i][6] = 1;
                        holes[i][10] = holes[i][1];
                        spawnBudget += 1;
                    }
                } else if (holes[i][2] == 2) {
                    int length = sprites[12].frameSlots[holes[i][2]].length;
                    holes[i][10] = holes[i][1] * (length - holes[i][3]) / length;
                    if (advanceHole(i, true)) {
                        spawnHole(i, true, true, false);
                        spawnBudget -= 1;
                    }
                } else if (holes[i][2] == 3) {
                    // Up kind-6 holes wait until their timer reaches 200 - 10 * difficulty, then
                    // play state 4 for 120 - 5 * difficulty ticks before sinking; both waits pause
                    // during an effect or the pause menu.
                    if (!effectPending && !inPauseMenu && holes[i][5]++ >= 200 - difficulty * 10) {
                        holes[i][2] = 4;
                        holes[i][5] = 0;
                        holes[i][3] = 0;
                        holes[i][6] = 1;
                    }
                    idleCount++;
                } else if (holes[i][2] == 4) {
                    advanceHole(i, false);
                    if (!effectPending && !inPauseMenu && holes[i][5]++ >= 120 - difficulty * 5) {
                        holes[i][2] = 2;
                        holes[i][5] = 0;
                        holes[i][3] = 0;
                        holes[i][6] = 0;
                    }
                    idleCount++;
                }
            } else if (holes[i][4] > 1) {
                if (holes[i][2] == 0) {
                    holes[i][2] = 1;
                    holes[i][5] = 0;
                    holes[i][3] = 0;
                } else if (holes[i][2] == 1) {
                    if (advanceHole(i, true)) {
                        holes[i][2] = 3;
                        holes[i][5] = 0;
                        holes[i][3] = 0;
                        holes[i][6] = 1;
                    }
                } else if (holes[i][2] == 3) {
                    if (holes[i][5]++ > (3 - difficulty) * 15) {
                        holes[i][2] = 2;
                        holes[i][5] = 0;
                        holes[i][3] = 0;
                        holes[i][6] = 0;
                    }
                } else if (holes[i][2] == 2) {
                    if (advanceHole(i, true)) {
                        spawnHole(i, false, false, false);
                    }
                }
            } else {
                if (holes[i][2] == 0) {
                    if (holes[i][5] > -1) {
                        if (introPhase) {
                            holes[i][2] = 1;
                            holes[i][5] = 0;
                            holes[i][3] = 0;
                        } else {
                            // A down mole rises once its timer plus the shared random value passes
                            // 50, and the timer grows by 1 each frame until then; in the intro it
                            // rises immediately.
                            if (holes[i][5] + abs > 50) {
                                holes[i][2] = 1;
                                holes[i][5] = 0;
                                holes[i][3] = 0;
                            } else {
                                holes[i][5]++;
                            }
                        }
                    } else {
                        idleCount++;
                    }
                } else if (holes[i][2] == 1) {
                    if (advanceHole(i, true)) {
                        holes[i][2] = 3;
                        holes[i][5] = Math.abs(Screen.random.nextInt() % 50);
                        holes[i][3] = 0;
                        // During the intro a finished rise counts as the note being shown.
                        if (introPhase) {
                            stepIndex++;
                        }
                    }
                    // A mole becomes hittable once more than half its rise frames have played, and
                    // stops being hittable past halfway through sinking.
                    if (holes[i][3] > sprites[4].frameSlots[holes[i][2]].length / 2) {
                        holes[i][6] = 1;
                    }
                } else if (holes[i][2] == 3) {
                    // Up moles with timer above 25 may dip into state 4; otherwise mode 2 keeps
                    // them up while other modes sink them once timer + random + 2 * difficulty
                    // exceeds 28. During an effect or a cleared round they switch to state 6, and
                    // the timer grows every frame.
                    if (!effectPending && !roundOver) {
                        if (holes[i][5] > 25 && !introPhase) {
                            if (holes[i][5] + abs > 50) {
                                holes[i][2] = 4;
                                holes[i][5] = 0;
                                holes[i][3] = 0;
                            }
                        } else if (introPhase == false) {
                            if (gameMode == 2) {
                                holes[i][2] = 3;
                                holes[i][5] = 0;
                                holes[i][3] = 0;
                            } else if (holes[i][5] + abs + difficulty * 2 > 28) {
                                holes[i][2] = 2;
                                holes[i][5] = 0;
                                holes[i][3] = 0;
                            }
                        } else {
                            holes[i][2] = 2;
                            holes[i][5] = 0;
                            holes[i][3] = 0;
                        }
                    } else {
                        holes[i][2] = 6;
                        holes[i][5] = Math.abs(Screen.random.nextInt() % 10);
                        holes[i][3] = 0;
                    }
                    holes[i][5]++;
                } else if (holes[i][2] == 4) {
                    if (advanceHole(i, true)) {
                        holes[i][2] = 3;
                        holes[i][5] = Math.abs(Screen.random.nextInt() % 50);
                        holes[i][3] = 0;
                    }
                } else if (holes[i][2] == 5) {
                    // Hit moles wait 5 frames, then play the hit animation. In mode 2 the mole
                    // scores 2 + (difficulty + 1) * 395. In other modes a counted hit lowers quota
                    // and scores 5 + 2 * combo + (difficulty + 1) * 395, with combo * (difficulty
                    // + 1) * 395 added above combo 4 outside mode 3; for example combo 5 at
                    // difficulty 0 scores 1975 + 410.
                    if (holes[i][5]++ > 4) {
                        if (gameMode == 2) {
                            if (advanceHole(i, true)) {
                                holes[i][2] = 3;
                                holes[i][5] = Math.abs(Screen.random.nextInt() % 50);
                                holes[i][3] = 0;
                                score += 2 + (difficulty + 1) * 5 * 79;
                            }
                        } else {
                            if (advanceHole(i, true)) {
                                if (holes[i][7] >= 2) {
                                    lastHitTime = System.currentTimeMillis();
                                    comboCount++;
                                    quota--;
                                    if (comboCount > 4 && gameMode != 3) {
                                        swapBuffer();
                                        if (quota > 2) {
                                            screenState = 2;
                                        }
                                        score = score + (comboCount * ((difficulty + 1) * 5 * 79));
                                    }
                                    score = score + (5 + (comboCount * 2 + ((difficulty + 1) * 5 * 79)));
                                    spawnHole(i, false, false, false);

                                } else {
                                    holes[i][2] = 3;
                                    holes[i][5] = Math.abs(Screen.random.nextInt() % 50);
                                    holes[i][3] = 0;
                                    score = score + (5 + ((difficulty + 1) * 5 * 79));
                                }
                            }
                        }
                    }
                } else if (holes[i][2] == 2) {
                    // When sinking finishes, the mole waits 0 to 9 frames down; duel mode flips
                    // its kind between 0 and 1, and the mode 2 intro parks it with timer -1 until
                    // its next note.
                    if (advanceHole(i, true)) {
                        holes[i][2] = 0;
                        holes[i][5] = Math.abs(Screen.random.nextInt() % 10);
                        holes[i][3] = 0;
                        if (gameMode == 3) {
                            if (holes[i][4] == 0) {
                                holes[i][4] = 1;
                            } else if (holes[i][4] == 1) {
                                holes[i][4] = 0;
                            }
                        } else if (gameMode == 2 && introPhase) {
                            holes[i][5] = -1;
                        }
                    }
                    if (holes[i][3] > sprites[4].frameSlots[holes[i][2]].length / 2) {
                        holes[i][6] = 0;
                    }
                } else if (holes[i][2] == 6) {
                    // State 6 holds until the effect or cleared round is over, then state 7 plays
                    // and returns the hole to state 4 when hardMode is set, or to state 3
                    // otherwise.
                    if (advanceHole(i, true)) {
                        if (!effectPending && !roundOver) {
                            holes[i][2] = 7;
                            holes[i][5] = Math.abs(Screen.random.nextInt() % 10);
                            holes[i][3] = 0;
                        }
                    }
                } else if (holes[i][2] == 7) {
                    if (advanceHole(i, true)) {
                        if (hardMode) {
                            holes[i][2] = 4;
                            holes[i][5] = Math.abs(Screen.random.nextInt() % 10);
                            holes[i][3] = 0;
                        } else {
                            holes[i][2] = 3;
                            holes[i][5] = Math.abs(Screen.random.nextInt() % 10);
                            holes[i][3] = 0;
                        }
                    }

                }
            }
        }
        if (idleCount == 5) {
            if (gameMode == 0) {
                roundOver = true;
                return;
            } else {
                if (gameMode == 1) {
                    if (spawnBudget == 5) {
                        roundOver = true;
                        spawnBudget = 0;
                        // When all five special holes are out, the round ends and baseQuota
                        // seconds are added to the clock.
                        timeLeft += baseQuota;
                        return;
                    } else {
                        quota = baseQuota;
                        spawnBonus = true;
                        for (int i = 0; i < 5; i++) {
                            spawnHole(i, true, false, false);
                        }
                        return;
                    }
                } else if (gameMode == 3) {
                    int matches = 0;
                    for (int i2 = 0; i2 < playerChoices.length; i2++) {
                        if (playerChoices[i2] == targetChoices[i2]) {
                            matches++;
                        }
                    }
                    // Duel success needs all five picks to equal their targets; any mismatch or
                    // unpicked hole marks the round as failed.
                    if (matches != 5) {
                        roundOver = true;
                        failed = true;
                        return;
                    } else {
                        roundOver = true;
                        return;
                    }
                }
            }
        } else if (gameMode == 2 && hitCount >= sequenceLength) {
            roundOver = true;
        }
    }

    /**
     * Clears state, tick, kind, timer and hittable; the hit data and effect y in columns 7 to 10
     * are left alone.
     */
    private static void resetHole(int i) {
        holes[i][2] = 0;
        holes[i][3] = 0;
        holes[i][4] = 0;
        holes[i][5] = 0;
        holes[i][6] = 0;
    }

    /**
     * Chooses what a hole becomes next and does nothing unless introFlag equals introPhase. The
     * roll is a signed remainder from -99 to 99 plus 4 per round (up to +100), and it is forced to
     * 0 after a cleared round. In mode 1 the one-shot spawnBonus and spawnSpecial flags win first.
     * Then, in modes 0 and 1, a roll above 85 places an item, otherwise a mole, and a quota too
     * low for more spawns leaves a kind-0 mole that may stay parked.
     */
    private static void spawnHole(int i, boolean extraPick, boolean reset, boolean introFlag) {
        if (introPhase != introFlag) {
            return;
        }
        // Example: rounds 10 makes the roll run from -59 to 139, so items come much more often
        // than at round 0.
        int roll = Screen.random.nextInt() % 100 + (rounds > 25 ? 100 : rounds * 4);
        if (roundOver) {
            roll = 0;
        }
        if (gameMode == 1 && spawnBonus && holes[i][4] != 6) {
            holes[i][2] = 0;
            holes[i][3] = 0;
            holes[i][4] = 3;
            holes[i][5] = 0;
            holes[i][6] = 0;
            spawnBonus = false;
        } else if (gameMode == 1 && spawnSpecial && holes[i][4] != 6) {
            holes[i][2] = 1;
            holes[i][3] = 0;
            holes[i][4] = 6;
            holes[i][5] = 0;
            holes[i][6] = 0;
            holes[i][10] = 0;
            pendingAction = 0;
            lastHoleIndex = -1;
            spawnSpecial = false;
        } else if (roll > 85 && !(quota - 5 + spawnBudget < 0) && holes[i][4] != 6 && gameMode != 3 && gameMode != 2) {
            if (i == lastHoleIndex && pendingAction == 3) {
                return;
            }
            // Roll 86 to 89 gives kind 2, and 90 to 95 gives kind 5.
            if (roll < 90) {
                holes[i][2] = 0;
                holes[i][3] = 0;
                holes[i][4] = 2;
                holes[i][5] = 0;
                holes[i][6] = 0;
            } else if (roll < 96) {
                holes[i][2] = 0;
                holes[i][3] = 0;
                holes[i][4] = 5;
                holes[i][5] = 0;
                holes[i][6] = 0;
            } else {
                // 96 and up, the round bonus included, so a hole is always respawned here.
                holes[i][2] = 0;
                holes[i][3] = 0;
                holes[i][4] = 4;
                holes[i][5] = 0;
                holes[i][6] = 0;
            }
        } else if (!(quota - 5 + spawnBudget < 0) && holes[i][4] != 6) {
            if (i == lastHoleIndex && pendingAction == 3) {
                return;
            }
            holes[i][2] = 0;
            holes[i][3] = 0;

            // At difficulty 0 a value from 0 to 19 gives kind 1 only for 16 to 19; difficulty 1
            // widens that to 11 to 19.
            holes[i][4] = Math.abs(Screen.random.nextInt() % 20) + difficulty * 5 > 15 ? 1 : 0;
            if (gameMode == 2 && introPhase) {
                // Intro moles in mode 2 wait 10 - rounds frames, at least 3; other moles wait 8 to
                // 17.
                holes[i][5] = 10 - rounds > 3 ? 10 - rounds : 3;
            } else {
                holes[i][5] = Math.abs(Screen.random.nextInt() % 10) + 8;
            }
            holes[i][6] = 0;
        } else if (holes[i][4] != 6) {
            if (i == lastHoleIndex && pendingAction == 3) {
                return;
            }
            holes[i][2] = 0;
            holes[i][3] = 0;
            holes[i][4] = 0;
            // Without extraPick the mole is parked with timer -1 until the 60-frame respawn or an
            // intro step raises it.
            if (extraPick) {
                if (gameMode == 2 && introPhase) {
                    holes[i][5] = 10 - rounds > 3 ? 10 - rounds : 3;
                } else {
                    holes[i][5] = Math.abs(Screen.random.nextInt() % 10) + 8;
                }
            } else {
                holes[i][5] = -1;
            }
            holes[i][6] = 0;
        } else if (holes[i][4] == 6 && reset) {
            holes[i][2] = 0;
            holes[i][3] = 0;
            holes[i][4] = 0;
            if (extraPick) {
                holes[i][5] = Math.abs(Screen.random.nextInt() % 10) + 6;
            } else {
                holes[i][5] = -1;
            }
            holes[i][6] = 0;
        }
        // A hole that ends up down gets its hit data cleared.
        if (holes[i][2] == 0) {
            holes[i][8] = 0;
            holes[i][9] = 0;
            holes[i][7] = 0;
        }
    }

    /**
     * Steps a hole's animation by one tick, choosing the timing table by kind. With advance true
     * it returns true once the last frame is reached and holds there; with advance false it loops
     * back to 0 and returns false. Example: frameIds 2 and 4 frames, tick 6 gives frame 3, so the
     * tick is clamped to 4 * 2 - 1 = 7 and the call returns true, as does every later call.
     */
    private boolean advanceHole(int i, boolean advance) {
        if (holes[i][4] == 6) {
            return advanceHitHole(i, advance);
        }
        if (holes[i][4] > 1) {
            return advanceRevealHole(i, advance);
        }
        int frameIdsValue = sprites[4].frameIds[holes[i][2]];
        if (holes[i][3] / frameIdsValue == sprites[4].frameSlots[holes[i][2]].length - 1 && advance) {
            return true;
        } else {
            holes[i][3] += 1;
            if (holes[i][3] / frameIdsValue >= sprites[4].frameSlots[holes[i][2]].length - 1) {
                if (advance) {
                    holes[i][3] = sprites[4].frameSlots[holes[i][2]].length * frameIdsValue - 1;
                    return true;
                }
                holes[i][3] = 0;
            }
            return false;
        }
    }

    /**
     * Item kinds all take their timing from sprites[1] frameIds and sprites[2] frame counts,
     * whatever the item.
     */
    private static boolean advanceRevealHole(int i, boolean advance) {
        int frameIdsValue = sprites[1].frameIds[holes[i][2]];
        if (holes[i][3] / frameIdsValue == sprites[2].frameSlots[holes[i][2]].length - 1 && advance) {
            return true;
        } else {
            holes[i][3] += 1;
            if (holes[i][3] / frameIdsValue >= sprites[2].frameSlots[holes[i][2]].length - 1) {
                if (advance) {
                    holes[i][3] = sprites[2].frameSlots[holes[i][2]].length * frameIdsValue - 1;
                    return true;
                }
                holes[i][3] = 0;
            }
            return false;
        }
    }

    /**
     * Kind-6 holes take their timing from sprites[12].
     */
    private static boolean advanceHitHole(int i, boolean advance) {
        int frameIdsValue = sprites[12].frameIds[holes[i][2]];
        if (holes[i][3] / frameIdsValue == sprites[12].frameSlots[holes[i][2]].length - 1 && advance) {
            return true;
        } else {
            holes[i][3] += 1;
            if (holes[i][3] / frameIdsValue >= sprites[12].frameSlots[holes[i][2]].length - 1) {
                if (advance) {
                    holes[i][3] = sprites[12].frameSlots[holes[i][2]].length * frameIdsValue - 1;
                    return true;
                }

                holes[i][3] = 0;
            }
            return false;
        }
    }

    /**
     * Drives the mallet. A new strike starts only when the cooldown has dropped below 0, no
     * effect, time-up, name entry or cleared round is active and the mallet is idle; the last
     * pressed hole key wins. When the strike animation ends the hit is resolved against the hole,
     * and the follow-through phase then runs until its animation ends.
     */
    private void updateActions() {
        // The cooldown is decremented on every call, since it is tested first; a cooldown of 1
        // lets input through only on the third call.
        if (actionCooldown-- < 0 && !effectPending && !timeUp && !enteringName && !roundOver && actionPhase == 0) {
            if ((Screen.pollKeys() & 0x800000) != 0) {
                activeHole = 0;
                animSubstep = 0;
                actionPhase = 1;
                setActionTimer(0);
            }
            if ((Screen.pollKeys() & 0x200000) != 0) {
                activeHole = 1;
                animSubstep = 0;
                actionPhase = 1;
                setActionTimer(0);
            }
            if ((Screen.pollKeys() & 0x4000000) != 0) {
                activeHole = 2;
                animSubstep = 0;
                actionPhase = 1;
                setActionTimer(0);
            }
            if ((Screen.pollKeys() & 0x2000000) != 0) {
                activeHole = 3;
                animSubstep = 0;
                actionPhase = 1;
                setActionTimer(0);
            }
            if ((Screen.pollKeys() & 0x1000000) != 0) {
                activeHole = 4;
                animSubstep = 0;
                actionPhase = 1;
                setActionTimer(0);
            }
        }
        if (actionPhase == 1) {
            // striking
            if (animSubstep == 0) {
                // start of strike
                short[] bounds = sprites[6 + actionKind].getFrameBounds(1);
                // Holes 0 and 2 place the mallet a quarter of its width right of the hole; the
                // others measure from the right screen edge.
                if (activeHole == 2 || activeHole == 0) {
                    actionX = holes[activeHole][0] + bounds[2] / 4;
                } else {
                    actionX = Screen.screenWidth - (bounds[0] + bounds[2]);
                }
                short[] bounds2 = sprites[4 + actionKind].getFrameBounds(1);
                actionY = holes[activeHole][1] - bounds2[2] / 2 + actionOffsets[actionKind][2];

            } else {
                short[] bounds = sprites[4].getFrameBounds(1); // hole frame
                actionX = holes[activeHole][0] + bounds[2] / 4 + actionOffsets[actionKind][1];

            }
            if (advanceAction(true)) {
                actionPhase = 2;
                animSubstep = 0;
                // Only a hole with its hittable flag set counts; otherwise the strike is a miss,
                // which sets a longer cooldown and, above combo 4, shows banner 3 and clears the
                // combo.
                if (holes[activeHole][6] == 1) {
                    // hit is valid
                    lastActionTime = System.currentTimeMillis();
                    // Hitting a kind-6 hole puts it back to state 3 with a new signed timer, so it
                    // stays up longer.
                    if (holes[activeHole][4] == 6) {
                        holes[activeHole][2] = 3;
                        holes[activeHole][5] = Screen.random.nextInt() % ((1 + difficulty) * 5);
                        holes[activeHole][3] = 0;
                        holes[activeHole][6] = 1;
                        setActionTimer(1);
                        return;
                    } else if (holes[activeHole][4] == 4) {
                        startAction(4);
                        resetHole(activeHole);
                        spawnHole(activeHole, false, false, false);
                        setActionTimer(1);
                        return;
                    } else if (holes[activeHole][4] == 5) {
                        startAction(5);
                        resetHole(activeHole);
                        spawnHole(activeHole, false, false, false);
                        setActionTimer(1);
                        return;
                    } else if (holes[activeHole][4] == 3) {
                        startAction(3);
                        lastHoleIndex = activeHole;
                        resetHole(activeHole);
                        setActionTimer(1);
                        return;
                    } else if (holes[activeHole][4] == 2) {
                        startAction(2);
                        resetHole(activeHole);
                        spawnHole(activeHole, false, false, false);
                        setActionTimer(1);
                        return;
                    } else {
                        if (holes[activeHole][4] == 0) {
                            if (actionKind == 1) {
                                // With mallet 1 in mode 2 the hole must match the next note: a
                                // match plays that note's sound and counts it, and a mismatch
                                // fails the round and costs a life.
                                if (gameMode == 2) {
                                    holes[activeHole][7] += 3;
                                    holes[activeHole][9] = 0;
                                    holes[activeHole][8] = 1;
                                    if (holeIndex[patterns[patternIndex][hitCount]] == activeHole + 1) {
                                        Sound.stopAll();
                                        Sound.queueSound(patternSlots[patternIndex][patterns[patternIndex][hitCount]], 1024);
                                        hitCount += 1;
                                    } else {
                                        roundOver = true;
                                        failed = true;
                                        lives -= 1;
                                    }
                                } else {
                                    holes[activeHole][7] += 3;
                                    holes[activeHole][9] = 0;
                                    holes[activeHole][8] = 1;
                                }
                            } else {
                                // In duel mode the hole's kind becomes the player's pick for that
                                // hole.
                                if (gameMode == 3) {
                                    playerChoices[activeHole] = holes[activeHole][4];
                                }
                                holes[activeHole][7] += 3;
                                holes[activeHole][8] = 5;
                                holes[activeHole][9] = 0;
                            }

                            // Every mole hit goes to the hit state, where updateHoles scores it
                            // after 5 frames.
                            holes[activeHole][2] = 5;
                            holes[activeHole][5] = 0;
                            holes[activeHole][3] = 0;
                            setActionTimer(1);
                            return;
                        } else {
                            if (gameMode == 3 || gameMode == 2) {
                                if (gameMode == 3) {
                                    playerChoices[activeHole] = holes[activeHole][4];
                                    holes[activeHole][2] = 5;
                                    holes[activeHole][5] = 0;
                                    holes[activeHole][3] = 0;
                                    holes[activeHole][7] += 3;
                                    holes[activeHole][8] = 4;
                                    holes[activeHole][9] = 0;
                                    setActionTimer(1);
                                }
                                if (actionKind == 1) {
                                    holes[activeHole][2] = 5;
                                    holes[activeHole][5] = 0;
                                    holes[activeHole][3] = 0;
                                    setActionTimer(1);
                                    if (gameMode == 2) {
                                        holes[activeHole][7] += 3;
                                        holes[activeHole][9] = 0;
                                        holes[activeHole][8] = 1;
                                        if (holeIndex[patterns[patternIndex][hitCount]] == activeHole + 1) {
                                            Sound.stopAll();
                                            Sound.queueSound(patternSlots[patternIndex][patterns[patternIndex][hitCount]], 1024);
                                            hitCount += 1;
                                        } else {
                                            roundOver = true;
                                            failed = true;
                                            lives -= 1;
                                            return;
                                        }
                                    }
                                    return;
                                }
                                return;
                            }

                            // In modes 0 and 1, mallets 0 and 1 only turn a kind-1 mole into kind
                            // 0 and leave it up, so it needs a second hit; mallet 2 hits it
                            // outright.
                            if (actionKind == 0 || actionKind == 1) {
                                holes[activeHole][4] = 0;
                                setActionTimer(1);
                                holes[activeHole][9] = 0;
                                holes[activeHole][8] = 1;
                                return;
                            }
                            holes[activeHole][2] = 5;
                            holes[activeHole][5] = 0;
                            holes[activeHole][3] = 0;
                            holes[activeHole][7] += 3;
                            holes[activeHole][8] = 4;
                            holes[activeHole][9] = 0;

                            setActionTimer(1);
                            return;
                        }
                    }
                } else {
                    setActionTimer(2);
                    if (comboCount > 4) {
                        swapBuffer();
                        screenState = 3;
                        comboCount = 0;
                    }
                }
            }
            return;
        } else if (actionPhase == 2 && actionCooldown-- < 0) {
            if (frameCount % actionOffsets[actionKind][0] == 0 && advanceAction(true)) {
                actionPhase = 0;
                animSubstep = 0;
                setActionTimer(3);
            }
            if (animSubstep == sprites[6 + actionKind].frameSlots[actionPhase].length - 1) {
                short[] bounds = sprites[6 + actionKind].getFrameBounds(1);
                if (activeHole == 2 || activeHole == 0) {
                    actionX = holes[activeHole][0] + bounds[2] / 4;
                } else {
                    actionX = Screen.screenWidth - (bounds[0] + bounds[2]);
                }
                short[] bounds2 = sprites[4].getFrameBounds(1);
                actionY = holes[activeHole][1] - bounds2[2] / 2;
                return;
            }
            short[] bounds3 = sprites[4].getFrameBounds(1);
            actionX = holes[activeHole][0] + bounds3[2] / 4;
        }
    }

    /**
     * Cooldowns by mallet and event (0 start, 1 hit, 2 miss, 3 finish): mallet 0 uses 1, 1, 2, 1,
     * and mallets 1 and 2 use 0, 0, 1, 0.
     */
    private static void setActionTimer(int kind) {
        if (actionKind == 0) {
            if (kind == 0) {
                actionCooldown = 1;
                return;
            } else if (kind == 1) {
                actionCooldown = 1;
                return;
            } else if (kind == 2) {
                actionCooldown = 2;
                return;
            } else if (kind == 3) {
                actionCooldown = 1;
                return;
            }
            return;
        } else if (actionKind == 1) {
            if (kind == 0) {
                actionCooldown = 0;
                return;
            } else if (kind == 1) {
                actionCooldown = 0;
                return;
            } else if (kind == 2) {
                actionCooldown = 1;
                return;
            } else if (kind == 3) {
                actionCooldown = 0;
                return;
            }
            return;
        } else if (actionKind == 2) {
            if (kind == 0) {
                actionCooldown = 0;
                return;
            } else if (kind == 1) {
                actionCooldown = 0;
                return;
            } else if (kind == 2) {
                actionCooldown = 1;
                return;
            } else if (kind == 3) {
                actionCooldown = 0;
                return;
            }
            return;
        }
    }

    /**
     * Same stepping as advanceHole, but on animSubstep with actionPhase as the animation row of
     * sprites[6 + actionKind]; when finishing it clamps to the last frame index, not a tick count,
     * so drawAction can index frames with it directly.
     */
    private static boolean advanceAction(boolean advance) {
        int frameIdsValue = sprites[6 + actionKind].frameIds[actionPhase];
        if (animSubstep == sprites[6 + actionKind].frameSlots[actionPhase].length - 1 && advance) {
            animSubstep = sprites[6 + actionKind].frameSlots[actionPhase].length - 1;
            return true;
        } else {
            animSubstep += 1;
            if (animSubstep / frameIdsValue >= sprites[6 + actionKind].frameSlots[actionPhase].length - 1) {
                if (advance) {
                    animSubstep = sprites[6 + actionKind].frameSlots[actionPhase].length - 1;
                    return true;
                }
                animSubstep = 0;
            }
            return false;
        }
    }

    private void drawAction(Graphics g) {
        if (actionPhase == 0) {
            return;
        }
        sprites[6 + actionKind].drawFrame(g, actionX, actionY, sprites[6 + actionKind].frameSlots[actionPhase][animSubstep], 0);
    }

    /**
     * Clears half the buffer and sets effectPending, which makes the next update run
     * handleBonusEffect with this kind; bonusBase becomes 7 - difficulty.
     */
    private void startAction(int kind) {
        swapBuffer();
        effectPending = true;
        bonusBase = 7 - difficulty;
        System.currentTimeMillis();
        pendingAction = kind;
        phaseTicks = 0;
        holdPhase = false;
    }

    /**
     * Returns to the mode's HUD state with the clock running and the banner shown again.
     */
    private void finishAction() {
        effectPending = false;
        screenState = nextState();
        roundActive = true;
        phaseTicks = 0;
        holdPhase = false;
        showBanner = true;
    }

    /**
     * Kind 2 adds 5 - difficulty seconds and (bonusBase + 20) * (difficulty + 1) * 79 points, 2133
     * at difficulty 0, and goes to state 13, which drawScreen passes straight on. Kind 3 adds 4 -
     * difficulty seconds, the same score, and respawns lastHoleIndex as the special hole. Kinds 5
     * and 4 give mallets 1 and 2 for 15 seconds.
     */
    private static void applyBonus(int kind) {
        if (kind == 2) {
            timeLeft += 5 - difficulty;
            score += (bonusBase + 20) * (difficulty + 1) * 79;
            screenState = 13;
            return;
        }
        if (kind == 3) {
            timeLeft += 4 - difficulty;
            score += (bonusBase + 20) * (difficulty + 1) * 79;
            spawnSpecial = true;
            spawnHole(lastHoleIndex, false, false, false);
            return;
        }
        if (kind == 5) {
            actionKind = 1;
            bonusTimer = 15;
            bonusStart = System.currentTimeMillis();
            return;
        }
        if (kind == 4) {
            actionKind = 2;
            bonusTimer = 15;
            bonusStart = System.currentTimeMillis();
            return;
        }
        if (kind == 0) {
            lastHoleIndex = -1;
        }
    }

    /**
     * Effect positions are fixed point, shifted right by 8 to get pixels.
     */
    private static void drawEffects(Graphics g, int index) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] == 2) {
                if (effects[i][7] == index) {
                    sprites[11].drawFrame(g, effects[i][1] >> 8, effects[i][2] >> 8, sprites[11].frameSlots[effects[i][0]][effects[i][5]], 0);
                }
            }
        }
    }

    /**
     * HUD state per mode: 0 gives 5, 1 gives 17, 2 gives 18, and any other mode 19.
     */
    private static int nextState() {
        if (gameMode == 0) {
            return 5;
        }
        if (gameMode == 2) {
            return 18;
        }
        if (gameMode != 1) {
            return 19;
        }
        return 17;
    }

    /**
     * Converts remaining time to score. Above 15 seconds each call takes 10 seconds for (timeLeft
     * + 2 * (difficulty + 1)) * 40 + 79 points; below that each call takes one second for the same
     * sum times 4 plus 79. Example at difficulty 0: 37 gives 1639 and leaves 27, 27 gives 1239, 17
     * gives 839, and then 7 gives 115.
     */
    private void addScore() {
        if (timeLeft > 15) {
            if (timeLeft > 10) {
                score += (timeLeft + (difficulty + 1) * 2) * 40 + 79;
                timeLeft -= 10;
                return;
            }
            return;
        }
        score += (timeLeft-- + (difficulty + 1) * 2) * 4 + 79;
        // At zero the screen goes blank (state 0) and timeLeft is pushed to -1.
        if (timeLeft <= 0) {
            screenState = 0;
            swapBuffer();
            timeLeft--;
        }
    }

    /**
     * Restores the screen saved when the menu opened, clears both menu selections and puts back
     * the normal slot items.
     */
    private static void closePauseMenu() {
        pauseSelection = 0;
        subSelection = 0;
        inPauseMenu = false;
        screenState = savedState;
        Screen.setSlotItem(0, -1);
        Screen.setSlotItem(1, -21);
    }

    /**
     * Draws a label centred across 127 px on a cleared box 2 px wider on each side and 3 px
     * taller; for example wrapped width 30 gives a 60 px box at x 33. It is centred vertically,
     * except in duel banner 21 where it sits one line from the top.
     */
    private static void drawLabel(int id) {
        LocalizedText tx = LocalizedText.getInstance(id);
        tx.wrapToWidth(62);
        LocalizedText.setSymbol(id, 62);
        int offset = 0;
        int rowY;
        if ((gameMode != 3 || screenState != 21)) {
            rowY = 80 - LocalizedText.symbolLineHeight() >> 1;
        } else {
            rowY = LocalizedText.symbolLineHeight();
        }
        int boxW = tx.getWrappedWidth() * 2;
        int boxX = 127 - boxW >> 1;
        clearRegion(boxX - 2, rowY - 3, boxW + 4, LocalizedText.symbolLineHeight() + 3);
        tx.renderAt(boxX, rowY + 1, true, 123);
    }

    /**
     * Draws a cleared horizontal band centred on (83 - barLength) >> 1, so y 41 when barLength is
     * 0; when barLength is above 0, 2-row lines mark its top and bottom.
     */
    private static void drawBar(int id) {
        LocalizedText label = LocalizedText.getInstance(id);
        label.wrapToWidth(62);
        LocalizedText.setSymbol(id, 62);
        if (barTarget == -1) {
            barTarget = (LocalizedText.symbolLineHeight() * label.lineCount) + 4;
        }
        int y = 80 - barLength + 3 >> 1;
        clearRegion(0, y - 4, 127, barLength + 3);
        if (barLength > 0) {
            fillRegion(0, y - 6, 127, 2);
            fillRegion(0, y - 2 + barLength, 127, 2);
        }
        if (barTarget == barLength && barVisible == 1) {
            label.renderAt(2, y, true, 123);
        }
    }


    /**
     * Inserts the score into the current mode's descending table when it beats the last entry,
     * shifting entries with equal or lower scores down one place and reusing the dropped entry's
     * text. For example, 12000 into a table ending 10000, 5000 drops 5000, moves 10000 to the last
     * place and puts 12000 before it. With no symbols picked, text entry 66 is copied as the name.
     */
    private static boolean saveScore() throws IOException {
        int slot = scoreTable[gameMode].length - 1;
        int newScore = score;
        pickRecord.writeInts(pickedItems, 0, pickedCount, 0, false);
        if (newScore > scoreTable[gameMode][slot]) {
            LocalizedText recycled = scoreEntries[gameMode][slot];
            int prev = slot - 1;
            while (slot > 0 && scoreTable[gameMode][prev] <= newScore) {
                scoreTable[gameMode][slot] = scoreTable[gameMode][prev];
                scoreEntries[gameMode][slot] = scoreEntries[gameMode][prev];
                slot--;
                prev--;
            }

            scoreTable[gameMode][slot] = newScore;
            scoreEntries[gameMode][slot] = recycled == null ? new LocalizedText() : recycled;
            scoreEntries[gameMode][slot].clearContent();
            if (pickRecord.length() == 0) {
                scoreEntries[gameMode][slot].copyEntry(66, 0, false);
            } else {
                scoreEntries[gameMode][slot].copyFrom(pickRecord, 0, false);
            }
            scoresDirty = true;
            saveScores();
            return true;
        }
        return false;
    }

    /**
     * Fills each mode from record 3 + mode, reading a score and then a name text per entry, or
     * from the defaults when there is no record. On an IOException it resets all four modes to the
     * defaults and carries on with the remaining modes.
     */
    public static void loadScores(boolean fromStore) {
        for (int type = 0; type < 4; type++) {
            byte[] data = fromStore ? ItemTable.getRecord(3 + type) : null;
            try {
                ByteArrayInputStream stream = null;
                int storedCount = 0;
                if (data != null) {
                    stream = new ByteArrayInputStream(data);
                    storedCount = scoreEntries[type].length;
                }
                for (int entry = 0; entry < scoreTable[type].length; entry++) {
                    if (scoreEntries[type][entry] == null) {
                        scoreEntries[type][entry] = new LocalizedText();
                    }
                    if (entry < storedCount) {
                        scoreTable[type][entry] = ItemTable.readInt(stream);
                        scoreEntries[type][entry].readFrom(stream);
                    } else {
                        scoreTable[type][entry] = defaultScores[entry];
                        scoreEntries[type][entry].replaceText(highScoreNames[entry]);
                    }
                }
                scoresDirty = false;
            } catch (IOException ex) {
                loadScores(false);
            }
        }

    }

    /**
     * Writes each mode's table as record 3 + mode in the order loadScores reads it; a mode that
     * fails to write is skipped, and the dirty flag is cleared either way.
     */
    public static void saveScores() {
        if (scoresDirty) {
            for (int type = 0; type < 4; type++) {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(256);
                    for (int entry = 0; entry < scoreTable[type].length; entry++) {
                        if (scoreEntries[type][entry] != null) {
                            ItemTable.writeInt(stream, scoreTable[type][entry]);
                            scoreEntries[type][entry].writeTo(stream);
                        }
                    }
                    byte[] data = stream.toByteArray();
                    ItemTable.setRecord(3 + type, data, 0, data.length);
                } catch (IOException ex) {
                }
            }
            scoresDirty = false;
        }
    }


    /**
     * Loads the tables first if this mode's first entry is missing, then lists two menu items per
     * entry, the name followed by the score, and runs the list modally before closing it.
     */
    public static void showScoreboard(Sprite overlay, int flags, int mode) {
        InputListener listener = new InputListener();
        InputListener.overlayScreen = overlay;
        InputListener.backEnabled = false;
        InputListener.inGameLoop = false;
        int count = 0;
        MenuItem[] items = new MenuItem[scoreTable[mode].length << 1];
        if (scoreEntries[mode][0] == null) {
            loadScores(true);
            saveScores();
        }
        for (int entry = 0; entry < scoreTable[mode].length; entry++) {
            if (scoreEntries[mode][entry] != null) {
                items[count++] = new MenuItem(entry == 0 ? 0 : 10, 0, 0, 0).setCustomContent(0, scoreEntries[mode][entry], 268436480);
                items[count++] = new MenuItem().setCustomContent(0, new LocalizedText(scoreTable[mode][entry], 0), 1024);
            }
        }
        listener.setItems(items, 36, -1, -23, flags, 0);
        listener.runModal(40, true);
        listener.closeWithOverlay(40, true, true);
    }

    /**
     * A high score must strictly beat the last entry of the current mode's table.
     */
    private static boolean isHighScore() {
        if (scoreEntries[0] == null) {
            loadScores(true);
            saveScores();
        }
        if (score > scoreTable[gameMode][scoreTable[gameMode].length - 1]) {
            return true;
        }
        return false;
    }

    /**
     * Meter value for paint: while the mallet is idle it grows as the cooldown falls (mallet 0: 2
     * * (6 - cooldown), mallet 1: 15 * (1 - cooldown), mallet 2: 3 * (4 - cooldown)), and during a
     * strike it is 0. The cooldown keeps falling while idle, so the value keeps growing.
     */
    private static int actionProgress() {
        int progress = 0;
        if (actionPhase == 0) {
            if (actionKind == 0) {
                progress = 2 * (6 - actionCooldown);
            }
            if (actionKind == 1) {
                progress = 15 * (1 - actionCooldown);
            }
            if (actionKind == 2) {
                progress = 3 * (4 - actionCooldown);
            }
        } else if (actionPhase == 1) {
            progress = 0;
        } else if (actionPhase == 2) {
            progress = 0;

        }
        return progress;
    }

    /**
     * Idle timeout: shows banner 4, sends up kind-6 holes into state 4 and respawns every hole
     * that is down.
     */
    private static void resetRound() {
        screenState = 4;
        for (int hole = 0; hole < holes.length; hole++) {
            if (holes[hole][2] != 0) {
                if (holes[hole][4] == 6) {
                    if (holes[hole][2] == 3) {
                        holes[hole][2] = 4;
                        holes[hole][5] = 0;
                        holes[hole][3] = 0;
                        holes[hole][6] = 1;
                    }
                }
            } else {
                spawnHole(hole, true, false, false);
            }
        }
    }

    /**
     * Jitter from the hole timer in 45 degree steps, for example timer 3 gives 135; the sum is
     * shifted right by 8 bits.
     */
    private static int holeOffsetX(int index) {
        int angle = (holes[index][5] * 45) % 360;
        return (((sinFixed(angle) * 2) - (cosFixed(angle) * 2)) >> 8);
    }

    /**
     * The whole difference, hole y minus the trig sum, is shifted right by 8, since the shift
     * binds after the subtraction.
     */
    private static int holeOffsetY(int index) {
        int angle = (holes[index][5] * 45) % 360;
        return holes[index][1] - ((cosFixed(angle) * 2) + (sinFixed(angle) * 2) + cosFixed(angle * 3) + sinFixed(angle * 2)) >> 8;
    }

    /**
     * With value -1 it shows timeLeft, steady while above 5 and blinking in the second half of
     * each second at 5 or below; any other value always blinks, and during a cleared round it is
     * always shown. Negative values are shown as 0, with digits right-aligned in the width of
     * digit 0 after the icon at x 83.
     */
    private static void drawTimer(int value) {
        if (value == -1 && timeLeft > 5 || System.currentTimeMillis() % 1000 > 500 || roundOver) {
            int w = 0;
            drawBitmap(hudFrames[6][0], 83, 3, hudFrames[6][1][0] & 255);
            int x = 83 + ((hudFrames[6][1][0] & 255) + 1);
            drawBitmap(digitFrames[10][0], x, 4, digitFrames[10][1][0] & 255);
            int xx = x + ((digitFrames[10][1][0] & 255) + 4);
            String digits;
            if (value == -1) {
                digits = String.valueOf(timeLeft);
                if (timeLeft < 0) {
                    digits = "0";
                }
            } else {
                digits = String.valueOf(value);
                if (value < 0) {
                    digits = "0";
                }
            }

            for (int i2 = 0; i2 < digits.length(); i2++) {
                int digit = Integer.parseInt(String.valueOf(digits.charAt(i2)));
                drawBitmap(digitFrames[digit][0], xx + ((digitFrames[0][1][0] & 255) - (digitFrames[digit][1][0] & 255)), 4, (digitFrames[digit][1][0] & 255));
                xx += (digitFrames[0][1][0] & 255) + 1;
            }
        }
    }

    /**
     * Draws the current score text at the left and the best score zero-padded to 9 digits from x
     * 14 at y 5, each digit centred in the width of digit 0.
     */
    private static void drawScoreHud() {
        int unused = 0;
        if (scoreDisplay == null) {
            scoreDisplay = LocalizedText.createText(displayScore, 9);
            lastDisplayed = displayScore;
        } else if (lastDisplayed != displayScore) {
            scoreDisplay = LocalizedText.createText(displayScore, 9);
            lastDisplayed = displayScore;
        }
        scoreDisplay.renderAt(2, (hudFrames[6][1][1] & 255) * 2, true, 127);

        String scoreText = String.valueOf(bestScore);
        int xScore = 14;
        for (int i = 0; i < 9 - scoreText.length(); i++) {
            drawBitmap(digitFrames[0][0], xScore, 5, (digitFrames[0][1][0] & 255));
            xScore += (digitFrames[0][1][0] & 255) + 1;
        }
        for (int i = 0; i < scoreText.length(); i++) {
            int digit = Integer.parseInt(String.valueOf(scoreText.charAt(i)));
            drawBitmap(digitFrames[digit][0], xScore + ((digitFrames[0][1][0] & 255) - (digitFrames[digit][1][0] & 255) >> 1), 5, (digitFrames[digit][1][0] & 255));
            xScore += (digitFrames[0][1][0] & 255) + 1;
        }
    }

    /**
     * Places an arrow on each side of a centred span of width x, moving outward by frameCount % 8
     * px; state 28 puts frame 0 on the left and frame 1 on the right, and other states swap them.
     */
    private static void drawArrows(int x, int y) {
        int symbolH = LocalizedText.symbolLineHeight() - (arrowFrames[0][1][1] & 255) >> 1;
        int baseX = (127 - x >> 1) - (arrowFrames[0][1][0] & 255);
        int drawY = y + symbolH;
        if (screenState == 28) {
            drawBitmap(arrowFrames[0][0], baseX - frameCount % 8, drawY, arrowFrames[0][1][0] & 255);
            int x2 = baseX + (x + (arrowFrames[0][1][0] & 255));
            drawBitmap(arrowFrames[1][0], x2 + frameCount % 8, drawY, (arrowFrames[1][1][0] & 255));
            return;
        }
        drawBitmap(arrowFrames[1][0], baseX - frameCount % 8, drawY, (arrowFrames[1][1][0] & 255));
        int x3 = baseX + (x + (arrowFrames[0][1][0] & 255));
        drawBitmap(arrowFrames[0][0], x3 + frameCount % 8, drawY, (arrowFrames[0][1][0] & 255));
    }
}
