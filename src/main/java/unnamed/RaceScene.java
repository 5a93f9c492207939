/*
 * Runs one race from loading to the result screen: enterState builds the renderer, track, racers
 * and HUD in numbered steps, then each runFrame call smooths the frame time, steps the sprites and
 * collisions, ranks the cars, draws the 3D view and HUD, reads hidden key chains and the nitro
 * key, and lets updateRace decide finish and result. State is shared through public and static
 * fields with GameScreen, Racer, RoadRenderer and TrackData, and the newest scene is published in
 * instance. Track positions are 20-bit fixed point (1 << 20 is one unit) and wrap modulo
 * track.length. Game mode 0 adds event zones with key prompts, jumps and gauges.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main racing scene - combines rendering, physics, player/AI race management and HUD
 */
public final class RaceScene {

    /** Hit damage per collision */
    public int hitDamage = 50;

    /** Player rank in the previous frame */
    public int previousPlace;

    /**
     * Bonus points indexed by the argument of addScore, which also takes the message label from
     * GameScreen.scoreLabels at the same index: index 0 is added per overtake in drawRace, 1 per
     * knocked-out opponent in resolveCollisions, 4 per nitro use in runFrame and 5 each time an
     * award leaves the screen in drawMessage.
     */
    public static final int[] scoreBonuses = {100, 50, 500, 100, 50, 100};

    /**
     * Set when updateRace requests the result screen; nothing in this class sets it back to false.
     */
    public static boolean raceEnded = false;

    /** Rendering pipeline controller */
    public RenderHost sceneRenderer;

    /** Track geometry data */
    public TrackData track;

    /**
     * Level setup handed to enterState; readLevelInfo sizes its results table to one row per
     * racer, and finishCars writes estimated finish values into it.
     */
    public BattleSetup stageData;

    /**
     * While true, drawFrame draws the HUD straight after the 3D view and resolveCollisions
     * separates overlapping cars; while false, drawFrame runs the black-band fade instead of the
     * HUD.
     */
    public boolean loaded = true;

    /**
     * Height in pixels of each black band of the fade in drawFrame; it grows by 5 per frame up to
     * 25 and returns to 0 when the fade finishes or the scene is loaded.
     */
    private static int fadeStep = 0;

    /**
     * The player racer for this race.
     */
    public Racer playerCar = null;

    /**
     * All racer instances, player and computer racers.
     */
    public Racer[] cars = null;

    /**
     * Shared by every Racer built in placeCars; advance stores the frame's input mask in it before
     * any racer is stepped.
     */
    public Course physics = new Course();

    /**
     * Milliseconds of racing summed by rankCars until the player finishes; finishCars adds
     * estimated times to it or subtracts it from finishLine.
     */
    public int raceTimer;

    /**
     * Race is over and the result screen was requested.
     */
    public boolean raceOver;

    /**
     * Count of occupied entries in sprites; addSprite doubles the array when this reaches its
     * length.
     */
    private int spriteCount = 0;

    /**
     * Slot table of everything stepped each frame, 16 entries after loading step 2; each
     * registered object keeps its index in its own slot field, and -1 there means it is not
     * registered.
     */
    public Orientation[] sprites;

    /**
     * With highestSprite this bounds the range updateSprites scans; starting highestSprite at
     * lowestSprite - 1 keeps the range empty until the first addSprite.
     */
    private int lowestSprite = 0;

    private int highestSprite = lowestSprite - 1;

    /**
     * Where addSprite starts searching; every slot below it is occupied, since addSprite fills the
     * first free slot at or after it and removeSprite lowers it to any slot it frees.
     */
    private int nextFreeSprite = 0;


    /**
     * Set to the newest scene by the constructor and cleared by release; resolveCollisions reads
     * loaded through it.
     */
    public static RaceScene instance;

    /**
     * Selects what runFrame does: 0 runs the race, 3 returns at once, and any other value does
     * nothing.
     */
    public byte mode;

    /**
     * Toggles the highlight of a full nitro bar
     */
    private boolean blink = true;

    /**
     * Names handed to the Racer constructors in placeCars: entry 0 for the player, then one entry
     * per opponent in grid order.
     */
    private String[] carNames = null;

    public int gearHeight;

    public int gearWidth;

    /**
     * Vertical shift added to the black bar that drawRace paints at hudBottom.
     */
    public static int hudOffset = 0;

    /**
     * Two values per opponent taken from the level info; placeCars passes the first of each pair
     * to that opponent's setLevel.
     */
    private int[] startPositions;

    /**
     * The starting position occupied by the player.
     */
    public int playerIndex;

    /**
     * When set, placeCars moves each even-indexed opponent created after the player onto the
     * player's start point.
     */
    public boolean showHints = false;

    public boolean paused = false;

    /**
     * Total racers including the player, shown after the slash in the rank text.
     */
    public int carCount = 0;

    /** HUD font for race lap info */
    public BitmapFont font;

    /** Digit font for timer display */
    public BitmapFont numberFont;

    public static Image speedImage;

    public static Image nitroImage;

    public static Image nitroImage1;

    public static Image nitroImage2;

    public static Image gearImage;

    /** pause button image */
    public static Image pauseImage;

    /**
     * Height of the speed gauge image; drawSpeedometer takes 10 pixels off it for the needle
     * length.
     */
    public int speedHeight;

    /**
     * Screen size copied from GameScreen by the constructor; every HUD position below is derived
     * from these two values.
     */
    private static int screenWidth;

    private static int screenHeight;

    /**
     * While set, the race scene does not run.
     */
    public boolean frozen;

    /**
     * Clock reading of the previous frameTime call; 0 means nothing was measured yet, so the first
     * call reports a 0 ms frame.
     */
    private long lastFrameTime = 0L;

    /**
     * Raised on fast frames up to 6 and lowered on slow frames down to 1 by frameTime.
     */
    private int frameRateStep = 3;

    /**
     * In game modes other than 0 and 1, records whether the player held first place at the moment
     * of crossing finishPos; updateRace needs it for a win on track indices 3 and 5.
     */
    public boolean playerAhead = false;

    /**
     * Set when remainingTime dropped below zero before the player finished; every track rule in
     * updateRace turns that into a loss.
     */
    public boolean timeOver = false;

    /**
     * Set in game mode 1 when onlyOneLeft ended the race; track indices 0, 2, 6 and 8 need it for
     * a win.
     */
    public boolean allOthersFinished = false;

    /**
     * An opponent got too far ahead of the player.
     */
    public boolean opponentPassed = false;

    /**
     * Set on every frame before the finish and cleared once the finish awards are queued, so those
     * awards are handed out on a single frame.
     */
    public boolean needsEvent = false;

    /**
     * Race result forced by a key sequence: -1 none, 0 win, 1 lose
     */
    public int forcedChoice = -1;

    /**
     * Result of GameScreen.checkUnlocks when the result screen is requested; when true, the cars
     * queued in GameScreen.battleQueue are appended to the owned cars.
     */
    public static boolean unlocked = false;

    /**
     * remaining Time
     */
    public static long remainingTime;

    /**
     * elapsed Time
     */
    public static long elapsedTime;

    /**
     * Lead distance at which an opponent wins the race.
     */
    public static long rivalDistance;

    /**
     * Replaced by a new buffer on each formatTime call.
     */
    private static StringBuffer timeBuffer;

    /**
     * Race result: -1 while undecided, 0 for a win, 1 for a loss; drawRace shows a text for 0 and
     * 1, and only 0 adds the score and moves the save to the next track.
     */
    public int outcome = -1;

    /**
     * Length of the current frame in ms after averageFrameTime smoothing.
     */
    public long frameDelta;

    /**
     * Progress through two hidden key chains in runFrame that set forcedChoice; both start with
     * comboStep1, one goes on through comboStep2 to comboStep4, the other through comboStepB2 to
     * comboStepB4.
     */
    private boolean comboStep1 = false;

    private boolean comboStep2 = false;

    private boolean comboStepB2 = false;

    private boolean comboStepB3 = false;

    private boolean comboStep3 = false;

    private boolean comboStepB4 = false;

    private boolean comboStep4 = false;

    /**
     * Opponents plus one for the player, computed by readLevelInfo; it fixes the size of cars,
     * carOrder and the results table.
     */
    public int racerCount;

    /**
     * Picks the estimate in finishCars: above zero a time from the distance still to go, otherwise
     * a distance from the time left before finishLine.
     */
    public int rankingMode;

    /**
     * Second entry of the level info; finishCars subtracts raceTimer from it when rankingMode is
     * not above zero.
     */
    public int finishLine;

    /** Start line position on the track */
    public long startPosition = 0L;

    /**
     * Car indices sorted by race position
     */
    public int[] carOrder;

    /**
     * Advanced by the fixed-point frame step in advance and pulled back by one unit (1 << 20)
     * whenever it goes above one unit.
     */
    private long nitroPhase;

    /**
     * Sum and count of every accepted frame time since construction, so averageFrame is the mean
     * over the whole life of the scene, not a recent window.
     */
    private long sampleCount;

    private long sampleSum;

    private long averageFrame;

    /**
     * Paused during part of the transition
     */
    public static int pauseCount = 0;

    /**
     * The fade transition has finished
     */
    public static boolean fadeDone = false;

    /**
     * time to draw a frame
     */
    public static long drawTime = 0L;

    /**
     * Gauge needle angle in 20-bit fixed point, eased a quarter of the way to its target each
     * frame by drawSpeedometer; it jumps straight to the target only when it equals 1 << 40.
     */
    private long smoothSpeed;

    /**
     * Set while the jump animation of the nitro sequence plays; queueAward, addScore and the clock
     * display are held back meanwhile.
     */
    public boolean jumpAnimPlaying;

    /**
     * Top edge of the nitro bar, placed so the bar ends one pixel above hudBottom.
     */
    public int nitroY;

    /**
     * Pending event type
     */
    public int actionType;

    /** Height of the black bands drawn during events */
    public int bandHeight;

    /**
     * Which key of a multi-key prompt is awaited: sequenceStep 2 asks for two correct keys and
     * sequenceStep 3 for three, and these flags record the position within that series.
     */
    public boolean awaitingFirst;

    public boolean awaitingSecond;

    public boolean awaitingThird;

    /**
     * Number of keys the next prompt series asks for, 1 to 3; each completed series raises it, 3
     * stays at 3, and a wrong or late key sets it back to 1.
     */
    public int sequenceStep;

    /**
     * Enables the nitro key and the whole HUD and event block of drawRace; game mode 0 starts
     * without it, and an event zone of type 50 with parameter 49 turns it on.
     */
    public boolean hasNitro;

    /**
     * Overtakes counted towards an award
     */
    public int overtakeCount;

    /**
     * Completed event sequences
     */
    public byte sequenceCount;

    /**
     * Ticks of the start countdown
     */
    public int countdownTicks;

    /**
     * Size of the nitro bar image, read in loading step 10; the fuel clip width is a share of
     * nitroWidth.
     */
    public static int nitroWidth;

    public static int nitroHeight;

    /**
     * Set when a missed prompt's spin ends; while set the car drives along the current stage until
     * the jump animation finishes, and the nitro key and, in game mode 0, collisions are off.
     */
    public static boolean nitroSequence = false;

    /**
     * race hint event
     */
    public boolean signActive;

    /**
     * Cached hint image; callers set it to null so the next drawHint loads the image for the new
     * side.
     */
    public Image hintImage;

    /**
     * A key prompt is shown.
     */
    public static boolean showingPrompt = false;

    /**
     * sign Image
     */
    public Image signImage;

    /**
     * Set by addScore and cleared by drawMessage once messageDuration frames have passed.
     */
    public boolean messageVisible;

    /**
     * message Text
     */
    public String messageText;

    /**
     * Shared by the spin, key prompts and nitro blink, each of which resets or advances it.
     */
    public int frameCounter;

    /**
     * Frames the score message stays up; drawMessage shows it while messageFrame is below this
     * value.
     */
    public int messageDuration;

    /**
     * Frames since the message appeared, which is also how many pixels it has risen.
     */
    public int messageFrame;

    /**
     * Nitro uses in this race
     */
    public static int pressCount;

    /**
     * Frame sprite drawn behind each award image: frame 0 while sliding in, frame 1 from the hold
     * onwards.
     */
    public Sprite awardSprite;

    /**
     * Pending awards as int pairs: element 0 is the award index, element 1 becomes 1 on the first
     * frame it is shown; only the head entry is drawn, one after another.
     */
    public Vector awardQueue;

    /**
     * Width of the last positive message, used to centre it; a negative bonus reuses the previous
     * width.
     */
    public int messageWidth;

    /**
     * Score before the latest addScore; updateRace compares it with the current score so a
     * threshold test fires only on the frame that crosses it.
     */
    public int lastScoreSnapshot;

    /**
     * Frames the head award has been on screen, 0 to 36.
     */
    public int awardFrame;

    /**
     * Pixels an award slides per frame
     */
    public int awardSpacing;

    /**
     * Progress bar markers, loaded on the first drawProgressBar call together with the sizes
     * below.
     */
    private Image targetMarkerImage;

    private Image playerMarkerImage;

    private Image aiMarkerImage;

    public int targetMarkerWidth;

    public int targetMarkerHeight;

    public int playerMarkerWidth;

    public int playerMarkerHeight;

    public int aiMarkerWidth;

    public int aiMarkerHeight;

    /**
     * Top of the black bar along the bottom edge, GameScreen.titleHeight above the screen's
     * bottom.
     */
    public int hudBottom;

    /**
     * Baseline of the gear stick image and pivot of the gauge needle.
     */
    public int gearY;

    /**
     * Pixels the HUD is pushed off screen; while above zero, queueAward, addScore, the nitro key,
     * the clock and gear shifting are held back, and because drawRace hands it to drawCountdown, a
     * start value of 30 also serves as a 30-frame countdown.
     */
    public int slideOffset;

    /**
     * Whole-unit part of speedRaw, from which the displayed speed is computed.
     */
    public static int speedValue;

    /**
     * Absolute player speed times 3.6, kept in 20-bit fixed point for the gauge.
     */
    public long speedRaw;

    /**
     * displayed speed
     */
    public static int speedDisplay;

    /**
     * Frame rate read from "/driver.cfg" (basic.fps)
     */
    private long targetFps;

    /**
     * The zone the player is located in
     */
    public static int currentZone;

    /**
     * Sound zone of the previous frame, so updateSprites can notice when the player leaves a sound
     * zone.
     */
    public int lastZone;

    /**
     * Key expected by the current prompt
     */
    public int inputMask;

    /**
     * Event zone of the previous frame; updateZones starts a prompt when it changes from a zone to
     * -1.
     */
    public static int previousZone = -1;

    /**
     * Code of the key shown by the current prompt; prevKeyCode holds the code drawn before, which
     * randomKey will not draw twice in a row.
     */
    public int lastKeyCode;

    public int prevKeyCode;

    /**
     * Set outside sound zones and at the start, so the sound of the next zone entered is captured
     * only once.
     */
    public boolean zoneChanged;

    /**
     * Random side index from randomSide, used as the hint image number.
     */
    public int sideInput;

    /**
     * Index of the current jump
     */
    public int stageIndex;

    /**
     * Event zone the player last left; its zoneParams pick the sprite to show or hide, the prompt
     * time limit and the direction of the nitro sequence.
     */
    public static int activeZone = -1;

    /**
     * While true, updateZones runs each frame in game mode 0; a jump clears it, and updateSprites
     * sets it again once the player passes the second jump point of the current stage.
     */
    public boolean zoneReady = true;

    /**
     * zone sound index
     */
    public int zoneSound = -1;

    /**
     * Sets field defaults, publishes this scene as instance and copies the screen size; loading
     * happens later through enterState. numberFont is created in loading step 10, not here.
     */
    public RaceScene(BitmapFont appFont, BitmapFont dFont) {
        new Vec3();
        new Vec3();
        smoothSpeed = 1048576L;
        actionType = -1;
        bandHeight = 0;
        awaitingFirst = true;
        awaitingSecond = false;
        awaitingThird = false;
        sequenceStep = 1;
        hasNitro = false;
        overtakeCount = 0;
        sequenceCount = 0;
        signActive = false;
        messageVisible = false;
        messageDuration = 20;
        awardSprite = null;
        awardQueue = new Vector();
        awardSpacing = 3;
        targetMarkerImage = null;
        playerMarkerImage = null;
        aiMarkerImage = null;
        targetMarkerWidth = 0;
        targetMarkerHeight = 0;
        playerMarkerWidth = 0;
        playerMarkerHeight = 0;
        aiMarkerWidth = 0;
        aiMarkerHeight = 0;
        hudBottom = 0;
        gearY = 0;
        targetFps = 0L;
        lastZone = -1;
        inputMask = -1;
        lastKeyCode = -1;
        prevKeyCode = -1;
        zoneChanged = true;
        sideInput = 0;
        stageIndex = -1;
        zoneReady = true;
        zoneSound = -1;
        mode = 0;
        instance = this;
        screenHeight = GameScreen.screenHeight;
        screenWidth = GameScreen.screenWidth;
        // Band height is 5/32 of the screen height, e.g. 320 pixels give 50; loading step 10
        // replaces it with 35.
        bandHeight = screenHeight * 5 >> 5;
        font = appFont;
        font.measureHeight("H");
    }

    /**
     * Runs one loading step; stateId / 10 selects the step.
     * @param ba BattleSetup
     */
    public final void enterState(BattleSetup ba, int stateId, int asyncCreate, int playerIdx, Graphics g) {
        // Every call, whatever the step, clears the race score, award queue, counters, elapsed
        // time and forced result before the step runs.
        GameScreen.score = 0;
        awardQueue = new Vector();
        frameCounter = 0;
        awardFrame = 0;
        lastScoreSnapshot = 0;
        overtakeCount = 0;
        elapsedTime = 0L;
        forcedChoice = -1;

        // stateId / 10 picks the step, so 40 to 49 all run step 4. Steps depend on each other and
        // must come in order: 2 creates the renderer, 3 loads the track into it, 4 builds the
        // racers on that track, 5 reads the frame rate, 9 binds track and racers to the renderer,
        // 10 resets race state and loads the HUD. Other values only do the reset above.
        switch (stateId / 10) {

            case 2:
                sprites = new Orientation[16];
                sceneRenderer = new RenderHost();
                RenderHost.renderer.init();
                break;

            case 3:
                stageData = ba;
                byte[] ad = ba.trackBytes;
                // The setup drops its reference to the raw track bytes before they are parsed,
                // leaving the local one as the only holder.
                ba.trackBytes = null;
                track = new TrackData();
                track.load(ad, sceneRenderer, ba.resources, false);
                startPosition = track.startPos;
                break;

            case 4:
                carNames = ba.driverNames;
                // Slot 0 is passed as the player's start slot, so the player becomes index 0 of
                // cars.
                readLevelInfo(ba.levelInfo, 0);
                placeCars(startPosition);
                // Aims the camera at the player's start before the first frame is drawn.
                playerCar.camView.setTarget(playerCar.worldPos);
                playerCar.camBodyA.moveTo(playerCar.heading.x, playerCar.heading.z);

                break;

            case 5:
                PackedConfig driver = new PackedConfig(ResourceLoader.loadResource("/driver.cfg"));
                // frameTime divides 1000 by this value, so it must be nonzero before the first
                // frame.
                targetFps = driver.getValue("basic.fps");
                break;

            case 9:
                RenderHost.renderer.bind(track, cars, stageData.resources, this);
                break;

            case 10:
                // Thirty drawn frames of countdown, which drawCountdown shows as 3, 2, 1 and then
                // the start text.
                countdownTicks = 30;
                raceOver = false;

                RoadRenderer.roadType = 1;
                sequenceStep = 1;
                nitroSequence = false;
                showingPrompt = false;

                // Game mode 0 moves at once at 20000000 with a 30-step HUD slide-in and no nitro
                // HUD. Other modes wait for the countdown.
                if (GameScreen.gameMode == 0) {
                    hasNitro = false;
                    Racer.gameStarted = true;
                    playerCar.speed = 20000000L;
                    slideOffset = 30;
                } else {
                    hasNitro = true;
                    slideOffset = 0;
                }
                sequenceCount = 0;
                outcome = -1;
                GameScreen.raceWon = false;
                playerCar.inReverse = false;
                playerCar.inPit = false;
                sideInput = 0;
                stageIndex = -1;
                activeZone = -1;
                previousZone = -1;
                zoneReady = true;
                zoneSound = -1;
                actionType = -1;
                // Replaces the band height computed in the constructor.
                bandHeight = 35;
                awaitingFirst = true;
                awaitingSecond = false;
                awaitingThird = false;
                sequenceStep = 1;

                nitroImage = ResourceLoader.loadImage("nitro");
                nitroImage1 = ResourceLoader.loadImage("nitro1");
                nitroImage2 = ResourceLoader.loadImage("nitro2");
                nitroWidth = nitroImage.getWidth();
                nitroHeight = nitroImage.getHeight();

                // Gear and speed gauges are only loaded in game mode 0; gearY below uses
                // gearHeight, which is only measured here.
                if (GameScreen.gameMode == 0) {
                    gearImage = ResourceLoader.loadImage("gear");
                    speedImage = ResourceLoader.loadImage("speed");
                    speedHeight = speedImage.getHeight();
                    gearHeight = gearImage.getHeight();
                    gearWidth = gearImage.getWidth();
                }


                pauseImage = ResourceLoader.loadImage("pause");
                // With screenHeight 320, titleHeight 20 and a 10-pixel nitro bar, hudBottom is 300
                // and nitroY 289; a 30-pixel gear image gives gearY = 300 - 30 - 20 + 2 = 252.
                hudBottom = screenHeight - GameScreen.titleHeight;
                nitroY = hudBottom - nitroHeight - 1;
                gearY = hudBottom - gearHeight - GameScreen.titleHeight + 2;
                pressCount = 0;
                awardSprite = new Sprite("awards");

                // Init the numberFont digit letters
                if (numberFont == null) {
                    numberFont = new BitmapFont("num", "num", -1);
                }

                // Resets the unlock queue to the single -1 placeholder; updateRace copies only the
                // entries after it into the owned cars.
                GameScreen.battleQueue = new int[]{-1};
                break;

        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
        }

    }

    /**
     * Reads the level info: opponents and the finish data.
     *
     * @param defs level info array
     * @param num starting slot of the player
     */
    private void readLevelInfo(int[] defs, int num) {

        // Level info layout: entry 1 is finishLine, entry 0 is not read here, and each opponent
        // uses three entries from index 2 on: the first goes to column 0 of its results row, the
        // next two form its startPositions pair. Length 8 gives (8 - 2) / 3 = 2 opponents; a
        // leftover entry, as with length 9, is ignored.
        racerCount = (defs.length - 2) / 3;
        startPositions = new int[2 * racerCount];
        for (int i = 0; i < racerCount; i++) {
            startPositions[2 * i + 0] = defs[i * 3 + 1 + 2];
            startPositions[2 * i + 1] = defs[i * 3 + 2 + 2];
        }

        // one more slot for the player
        racerCount++;
        carCount = racerCount;

        // A player slot beyond the racer count is clamped to the last index.
        playerIndex = num;
        if (playerIndex >= racerCount) {
            playerIndex = racerCount - 1;
        }
        stageData.results = new int[racerCount][2];

        // li counts opponents separately, so the player's row does not use up an opponent's
        // entries; column 0 is 0 for the player and column 1 starts at 0 for every racer.
        int li = 0;
        for (int idx = 0; idx < racerCount; idx++) {
            stageData.results[idx] = new int[2];
            stageData.results[idx][1] = 0;

            if (idx == playerIndex) {
                stageData.results[idx][0] = 0;
            } else {
                stageData.results[idx][0] = defs[li * 3 + 0 + 2];
                li++;
            }
        }
        rankingMode = 1;
        finishLine = defs[1];
    }

    /**
     * Drops all racer references
     */
    private void releaseCars() {
        // Each racer leaves the sprite table before its reference is dropped, keeping spriteCount
        // and the free-slot search consistent.
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                removeSprite(cars[i]);
                cars[i] = null;
            }
        }
        playerCar = null;
        cars = null;
    }

    /**
     * Creates the racers and puts them on the starting grid
     *
     * @param startPosition start line position of the track
     */
    private void placeCars(long startPosition) {
        // The grid begins behind the start line: 480 units back (12 * 40 units) for a lone racer,
        // otherwise 120 units (125829120 is 120 << 20) per racer. Adding track.length before the
        // modulo keeps it positive: length 1000, start 50 and 3 racers give (50 - 360 + 1000) %
        // 1000 = 690 units.
        long basePos;
        if (racerCount == 1) {
            basePos = ((startPosition - 12L * 40 * 0x100000 + track.length) % track.length);
        } else {
            basePos = ((startPosition - 125829120L * racerCount + track.length) % track.length);
        }

        RoadRenderer.nextSectionPos = basePos;
        cars = new Racer[racerCount];
        carOrder = new int[racerCount];
        int botIdx = 0;
        for (int idx = 0; idx < cars.length; idx++) {
            if (idx == playerIndex) {
                // The player is built with name 0 and last argument 0; opponents take names from 1
                // on and last argument 1.
                playerCar = new Racer(track, stageData, carNames[0], physics, stageData.resources, 0);
                cars[idx] = playerCar;
            } else {
                Racer racer = new Racer(track, stageData, carNames[botIdx + 1], physics, stageData.resources, 1);
                // In game mode 1 opponents begin already started; drawProgressBar draws started
                // opponents with the opponent marker and the rest with the target marker.
                if (GameScreen.gameMode == 1) {
                    racer.started = true;
                }
                cars[idx] = racer;
                cars[idx].setLevel(startPositions[2 * botIdx + 0]);
                botIdx++;
            }

            new Layout();
            // Each car stands 120 units ahead of the one before; even indices sit on one side and
            // odd ones on the other at width * idx / 8 * 20 from the centre, so car 0 is on the
            // centre line and cars further up the grid stand further out.
            Vec3 startPos;

            // alternate the grid sides
            if (idx % 2 == 0) {
                startPos = track.pointAt(
                        basePos + 125829120L * idx,
                        track.width * idx / 8L * 20L,
                        0);
            } else {
                startPos = track.pointAt(
                        basePos + 125829120L * idx,
                        -(track.width * idx / 8L) * 20L,
                        0);
            }

            // With showHints, an even-indexed opponent placed after the player copies the player's
            // world position; with the player in slot 0 that is every even opponent.
            if (showHints && playerCar != null && idx != playerIndex && idx % 2 == 0) {
                startPos.copyFrom(playerCar.worldPos);
            }

            cars[idx].worldPos.copyFrom(startPos);
            // The track position is recomputed from the world point, so position2, lastPosition
            // and distanceTravelled match where the car really stands on the road.
            long laneBase = track.positionOf(cars[idx].worldPos.x, cars[idx].worldPos.z, 0);
            cars[idx].position2 = laneBase;
            cars[idx].lastPosition = laneBase;
            cars[idx].distanceTravelled = laneBase;

            int seg = track.segmentAt(laneBase, 0);
            cars[idx].lateralOffset = track.lateralOf(cars[idx].worldPos.x, cars[idx].worldPos.z, seg);

            Vec3 offset = track.segmentOffset(seg);
            cars[idx].setPosition(cars[idx].worldPos.x + offset.x,
                cars[idx].worldPos.y,
                cars[idx].worldPos.z + offset.z);

            // The placed state is stored before the rank, lap and links are set.
            cars[idx].pushState();
            // Initial rank: car 0 is last (racerCount) and the last car is first.
            cars[idx].place = racerCount - idx;
            cars[idx].lap = 1;
            // Drift grows with grid index, e.g. car 2 gets 2 * 100000 * 20 = 4000000 and a wobble
            // period of 30.
            cars[idx].driftLimit = cars[idx].driftOffset = idx * 100000 * 20L;
            cars[idx].wobblePeriod = 15 * idx;

            // Neighbour links follow grid order for now; rankCars rebuilds them from the ranking
            // on every frame.
            if (idx > 0) {
                cars[idx].rearCar = cars[idx - 1];
                cars[idx - 1].frontCar = cars[idx];
            }
            addSprite(cars[idx]);
            carOrder[idx] = idx;
        }

        // Seeds the overtaking check in drawRace with the starting rank.
        previousPlace = playerCar.place;

        // The race is started later: in loading step 10 for game mode 0, at the end of the
        // countdown otherwise.
        Racer.gameStarted = false;
    }

    /**
     * Whether posA lies within the near range ahead of posB on the looped track
     */
    public final boolean isAhead(long posA, long posB) {
        // Length 1000 and nearRange 50 units with posA 10 and posB 990 give (10 - 990 + 1000) %
        // 1000 = 20, so posA counts as just ahead across the wrap. Adding one length keeps the
        // remainder positive only while both positions lie in [0, length).
        return (posA - posB + track.length) % track.length < track.nearRange;

    }

    /**
     * release all objects
     */
    public final void release() {
        // The shared renderer is destroyed first, before the track and racers it was bound to are
        // dropped.
        if (RenderHost.renderer != null) {
            RenderHost.renderer.destroy();
            RenderHost.renderer = null;
        }

        track = null;
        stageData = null;
        track = null;

        nitroImage = nitroImage1 = nitroImage2 = null;

        targetMarkerImage = playerMarkerImage = aiMarkerImage = null;
        font = null;
        numberFont = null;
        // releaseCars must run while sprites still exists, since removeSprite writes into that
        // array.
        releaseCars();

        // finally clear all sprites
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }

        sprites = null;
        sceneRenderer = null;
        instance = null;

        stageData = null;
        // Gauge images are only loaded in game mode 0.
        if (GameScreen.gameMode == 0) {
            gearImage = null;
            speedImage = null;
        }
        System.gc();
    }

    /** Measures the last frame and throttles fast frames */
    private long frameTime() {
        // Returns the frame time in ms kept between half the target and the target, where the
        // target is 1000 / targetFps - 6. At 20 fps the target is 44 and half 22: a 10 ms frame
        // raises frameRateStep, sleeps 12 ms and reports 22; a 40 ms frame is reported unchanged;
        // a 60 ms frame, above 5/4 of the target (55), lowers frameRateStep and reports 44.
        long now = System.currentTimeMillis();
        if (lastFrameTime == 0L) {
            lastFrameTime = now;
        }

        long elapsed = (now - lastFrameTime);
        lastFrameTime = now;

        long target = ((1000L / targetFps) - 6L);

        long half = target / 2L;
        if (elapsed < target) {
            if (elapsed < target * 3L / 4L) {
                if (frameRateStep < 6) frameRateStep++;
            }
            /* wait a bit more for extremely fast frames */
            if (elapsed < half) {
                try {
                    Thread.sleep(half - elapsed);
                } catch (Exception e) {
                }
                elapsed = half;
            }
        }
        if (elapsed > target) {
            if (elapsed > target * 5L / 4L) {
                if (frameRateStep > 1) frameRateStep--;
            }
            elapsed = target;
        }

        return elapsed;
    }


    /**
     * Whether all racers but one are done.
     */
    public final boolean onlyOneLeft() {
        // Counts every car in cars, the player's included, so with two racers the answer turns
        // true as soon as either car is done.
        int doneCount = 0;
        for (int idx = 0; idx < cars.length; idx++) {
            if (cars[idx].aiDone) {
                doneCount++;
            }
        }
        if (doneCount == cars.length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Checks the race end conditions and handles the result.
     */
    public final void updateRace(int inputMask, Graphics g) {
        // lastScoreSnapshot is the score before the latest addScore, so each test fires only on
        // the frame that crosses the threshold. Total score 4800, snapshot 150 and score 250 give 4950,
        // then 5050, and queue award 6. The 10000 test comes first, so one jump across both
        // thresholds queues only award 7.
        if (GameScreen.save.totalScore + lastScoreSnapshot <= 10000
            && GameScreen.save.totalScore + GameScreen.score > 10000) {
            lastScoreSnapshot = GameScreen.score;
            queueAward(7);
        } else if (GameScreen.save.totalScore + lastScoreSnapshot <= 5000
            && GameScreen.save.totalScore + GameScreen.score > 5000) {
            lastScoreSnapshot = GameScreen.score;
            queueAward(6);
        }

        // Until the player finishes, opponents past finishPos are marked finished; the loop begins
        // at index 1, the player's slot when readLevelInfo is given slot 0.
        if (!playerCar.finished) {
            for (int j = 1; j < cars.length; j++) {
                if (cars[j].position2 > track.finishPos) {
                    cars[j].finished = true;
                }
            }
            needsEvent = true;

            if (GameScreen.gameMode == 0) {
                // Game mode 0 ends on a time-out, on crossing finishPos or on a forced result;
                // pressCount is cleared only when the finish line is crossed.
                if ((remainingTime) < 0L) {
                    playerCar.finished = true;
                    timeOver = true;
                } else {
                    timeOver = false;
                    if (playerCar.position2 > track.finishPos) {
                        playerCar.finished = true;

                        pressCount = 0;
                    }
                }
                if (forcedChoice != -1) {
                    playerCar.finished = true;
                }

                // Ending the race clears the event, prompt and jump states, which would
                // otherwise block queueAward and addScore for the finish awards.
                if (playerCar.finished) {
                    // cancel all running actions
                    playerCar.inPit = false;
                    playerCar.inReverse = false;
                    showingPrompt = false;
                    nitroSequence = false;
                    jumpAnimPlaying = false;
                    zoneReady = false;
                    slideOffset = 0;
                }
            } else if (GameScreen.gameMode == 1) {
                // Game mode 1 checks the time first, then whether any opponent leads by
                // rivalDistance or more, then whether everyone else is done, and only then the
                // finish line.
                if ((remainingTime) < 0L) {
                    playerCar.finished = true;
                    timeOver = true;
                } else {
                    timeOver = false;
                    if (!playerCar.finished) {
                        for (int j = 1; j < cars.length; j++) {
                            if (cars[j].position2 - playerCar.position2 >= rivalDistance) {
                                playerCar.finished = true;
                                opponentPassed = true;
                                break;
                            }
                        }
                    }
                    if (!playerCar.finished) {
                        // Game mode 1 also ends the race when all other racers are done. With no
                        // opponents onlyOneLeft is true at once.
                        if (onlyOneLeft()) {
                            playerCar.finished = true;
                            allOthersFinished = true;
                        } else {
                            if (playerCar.position2 > track.finishPos) {
                                playerCar.finished = true;
                            }
                            allOthersFinished = false;
                        }
                    }
                }
            } else {
                // Remaining game modes check time and rival lead; the block after this one then
                // tests finishPos and, at that moment, whether the player holds first place.
                if ((remainingTime) < 0L) {
                    playerCar.finished = true;
                    timeOver = true;
                } else {
                    timeOver = false;
                    if (!playerCar.finished) {
                        for (int j = 1; j < cars.length; j++) {
                            if (cars[j].position2 - playerCar.position2 >= rivalDistance) {
                                playerCar.finished = true;
                                opponentPassed = true;
                                break;
                            }
                        }
                    }
                }
                if (!playerCar.finished) {
                    opponentPassed = false;
                    if (playerCar.position2 > track.finishPos) {
                        playerCar.finished = true;
                        if (playerCar.place != 1) {
                            playerAhead = false;
                        } else {
                            playerAhead = true;
                        }
                    }
                }
            }

            // The crash award is granted once per save, because the save flag is set alongside it.
            if (GameScreen.save.crashAwarded == 0 && playerCar.crashed) {
                queueAward(11);
                GameScreen.save.crashAwarded = 1;
            }

            // A forced result ends the race here; the result branch below runs on the next call.
            if (forcedChoice != -1) {
                playerCar.finished = true;
                return;
            }
        } else {
            // The result rule depends on the track index. Values 1, 4 and 7 win unless time ran
            // out; 0, 2, 6 and 8 win only when all others finished; 3 and 5 win only when
            // playerAhead. Any other value keeps the previous outcome.
            switch (GameScreen.save.trackIndex) {
                case 7:
                case 4:
                case 1:
                    if (!timeOver) {
                        outcome = 0;
                        GameScreen.raceWon = (true);
                    } else {
                        outcome = 1;
                        GameScreen.raceWon = (false);
                    }
                    break;
                case 6:
                case 2:
                case 8:
                case 0:
                    if ((!opponentPassed && !timeOver)) {
                        if (allOthersFinished) {
                            outcome = 0;
                            GameScreen.raceWon = (true);
                        } else {
                            outcome = 1;
                            GameScreen.raceWon = (false);
                        }
                    } else {
                        outcome = 1;
                        GameScreen.raceWon = (false);
                    }

                    break;
                case 3:
                case 5:
                    if ((!opponentPassed && !timeOver)) {
                        if (playerAhead) {
                            outcome = 0;
                            GameScreen.raceWon = (true);
                        } else {
                            outcome = 1;
                            GameScreen.raceWon = (false);
                        }
                    } else {
                        outcome = 1;
                        GameScreen.raceWon = (false);
                    }
                    break;
                default:
                    break;
            }

            // Stores the player's final rank for the result screen.
            GameScreen.raceResults[1] = playerCar.place;

            // A forced result overrides whatever the track rule above decided.
            if (forcedChoice == 0) {
                outcome = 0;
                GameScreen.raceWon = (true);
            } else if (forcedChoice == 1) {
                outcome = 1;
                GameScreen.raceWon = (false);
            }

            if (needsEvent) {
                if (playerCar.finished) {
                    playerCar.nitroOn = (false);
                }

                // Marking all cars finished stops rankCars adding lap progress and stops
                // resolveCollisions pushing cars apart; by then finishCars has already estimated
                // the others, because rankCars runs before updateRace within each frame.
                for (int i = 0; i < cars.length; i++) {
                    cars[i].finished = (true);
                }

                if (GameScreen.gameMode == 1) {
                    // Award time limits are in ms: under 140 s in game mode 1, at most 85 s in
                    // game mode 0.
                    if (elapsedTime < 140000L && GameScreen.save.trackIndex == 0 && GameScreen.raceWon) {
                        // This award needs a win on track index 0 in under 140000 ms of
                        // elapsedTime, which drawTimer stopped advancing at the finish.
                        queueAward(3);
                    }
                } else if (GameScreen.gameMode == 0) {
                    if (elapsedTime <= 85000L) {
                        queueAward(2);
                    }

                    if (GameScreen.save.trackIndex == 7 && GameScreen.raceWon) {
                        queueAward(5);
                    }
                }

                // speedDisplay holds the value drawSpeedometer last computed, i.e. the speed shown
                // when the race ended.
                if (speedDisplay >= 180 && GameScreen.raceWon) {
                    queueAward(0);
                }

                if (speedDisplay <= 70 && GameScreen.raceWon) {
                    queueAward(1);
                }

                if (GameScreen.score >= 1500) {
                    queueAward(12);
                }

                needsEvent = false;
            }

            // The result screen waits until the player has nearly stopped and every queued award
            // has slid across, so awards queued at the finish are still shown.
            if ((playerCar.speed <= 100000L
                && awardQueue.size() == 0)) {
                raceOver = true;
                raceEnded = true;
                GameScreen.setScreen((byte) 13);
                unlocked = GameScreen.checkUnlocks();
                if (unlocked) {
                    // Three owned cars and a queue of {-1, 7, 9} give a merged array of 3 + 3 - 1
                    // = 5 entries: the three owned cars followed by 7 and 9.
                    int oldLen = GameScreen.save.ownedCars.length;
                    int extraLen = GameScreen.battleQueue.length;
                    int[] merged = new int[oldLen + extraLen - 1];

                    for (int i = 0; i < oldLen; i++) {
                        merged[i] = GameScreen.save.ownedCars[i];
                    }

                    // element 0 of the queue is the -1 placeholder
                    for (int i = 0; i < extraLen - 1; i++) {
                        merged[i + oldLen] = GameScreen.battleQueue[i + 1];
                    }

                    GameScreen.save.ownedCars = merged;
                }

                if (outcome == 0) {
                    // A win adds the race score to the saved total and records the won track; on
                    // the last track (index trackCount - 1) the index stays where it is.
                    GameScreen.save.totalScore += GameScreen.score;
                    GameScreen.save.lastWonTrack = GameScreen.save.trackIndex;

                    if (GameScreen.save.trackIndex < GameScreen.save.trackCount - 1) {
                        GameScreen.save.trackIndex++;
                        GameScreen.save.trackUnlocked[GameScreen.save.trackIndex] = 1;
                    }

                }
                // save the GameData
                ResourceLoader.saveString("FF6_DATA", GameScreen.save.serialize());
            }
        }
    }

    /**
     * Format value in ms to Elapsed-Timer Display
     */
    public static final String formatTime(int ms) {
        // 83456 ms gives minutes 1, seconds 83 % 60 = 23 and hundredths 8345 % 100 = 45, so
        // "01:23:45"; zero or a negative time, as after a time-out, prints "00:00:00", and 100
        // minutes or more print three minute digits.
        timeBuffer = new StringBuffer();
        if (ms <= 0) {
            return "00:00:00";
        } else {
            String minutes = pad2(ms / 1000 / 60);
            String seconds = pad2(ms / 1000 % 60);
            String hundredths = pad2(ms / 10 % 100);
            timeBuffer.append(minutes);
            timeBuffer.append(":");
            timeBuffer.append(seconds);
            timeBuffer.append(":");
            timeBuffer.append(hundredths);
        }
        return timeBuffer.toString();
    }

    /**
     * Zero-pads the absolute value to two digits
     */
    private static String pad2(int value) {
        // 7 becomes "07", -3 becomes "03" and 123 stays "123".
        if (value < 0) {
            value = -value;
        }
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return String.valueOf(value);
    }

    /**
     * Count Down Timer onscreen
     */
    public final void drawTimer(Graphics g, BitmapFont font, long elapsed) {
        // Once the player has finished the clock neither counts nor draws, so remainingTime and
        // elapsedTime keep their values from the finish for updateRace's award checks.
        if (playerCar.finished) {
            return;
        }
        // In game mode 0 the clock runs only after the start and once the HUD has slid in, and it
        // is hidden during events, prompts and spins. Other modes always draw it.
        if (GameScreen.gameMode == 0) {
            if ((!playerCar.finished
                && Racer.gameStarted)
                && slideOffset <= 0) {
                // The clock advances only here, by GameCanvas.frameTime per drawn frame, so it
                // stands still on any frame where drawRace does not reach drawTimer.
                remainingTime -= GameCanvas.frameTime;
                elapsedTime += GameCanvas.frameTime;
            }
            if ((!playerCar.inReverse)
                && !jumpAnimPlaying) {
                if (showingPrompt) {
                    return;
                }
                if (!playerCar.inSpin
                    && !playerCar.inReverse
                    && !playerCar.inPit
                    && !playerCar.finished
                    && slideOffset <= 0) {
                    numberFont.drawTextAligned(g, screenWidth >> 1, (screenHeight >> 2) - 20, formatTime((int) remainingTime), 2048 + 1);
                    return;
                }
            }
        } else {
            if ((!playerCar.finished
                && Racer.gameStarted)) {

                remainingTime -= GameCanvas.frameTime;
                elapsedTime += GameCanvas.frameTime;


            }
            numberFont.drawTextAligned(g, screenWidth >> 1, (screenHeight >> 2) - 20, formatTime((int) remainingTime), 2048 + 1);
        }
    }

    /**
     * Racing scene main loop
     */
    public final void runFrame(Graphics g, int inputMask) {
        if (!playerCar.nitroOn
            && (!jumpAnimPlaying || playerCar.finished)) {
            GameScreen.useTranslate = false;
        } else {
            GameScreen.useTranslate = false;
        }

        // A frozen scene neither steps, draws nor reads input.
        if (frozen) {
            return;
        }

        switch (mode) {

            case 0: // Game Main Loop

                // frameTime throttles and clamps the raw frame time, and averageFrameTime then
                // averages it over all frames so far.
                frameDelta = frameTime();
                //smoothed time
                frameDelta = averageFrameTime(frameDelta);
                // The step is passed as fixed-point seconds: 40 ms become 40 * 1048576 / 1000 =
                // 41943, about 0.04 of a unit.
                advance(inputMask, frameDelta * (0x100000) / 1000);

                // In game mode 2 ranking, lap progress and the race clock stop once the player
                // has finished. Other modes keep ranking, so finishCars runs every frame after the
                // finish.
                if (GameScreen.gameMode
                    == 2) {
                    if (!playerCar.finished) {
                        rankCars(frameDelta, true);
                    }
                } else {
                    rankCars(frameDelta, true);
                }

                // Drawing comes after stepping and ranking but before the input and race checks,
                // so the HUD shows this frame's positions.
                drawFrame(g, inputMask);

                g.setClip(0, 0, screenWidth, screenHeight);

                // hidden key sequences that force the race result
                if ((inputMask & 2048) != 0) {
                    // Chain one: bit 2048, then 2, 128, 1024 and 1 sets forcedChoice 0; chain two:
                    // bit 2048, then 8, 512, 1 and 1024 sets forcedChoice 1. Steps are tested in
                    // order within one frame, so one mask with several bits can pass several
                    // steps, and an unrelated key does not reset a chain.
                    GameCanvas.resetKeys();
                    comboStep1 = true;
                }
                if ((inputMask & 2) != 0 && comboStep1) {
                    GameCanvas.resetKeys();
                    comboStep2 = true;
                }

                if ((inputMask & 128) != 0 && comboStep2) {
                    GameCanvas.resetKeys();
                    comboStep3 = true;
                }

                if ((inputMask & 1024) != 0 && comboStep3) {
                    GameCanvas.resetKeys();
                    comboStep4 = true;
                }
                if ((inputMask & 1) != 0 && comboStep4) {
                    forcedChoice = 0;
                    comboStep4 = false;
                    comboStep3 = false;
                    comboStep2 = false;
                    comboStep1 = false;
                }

                if ((inputMask & 8) != 0 && comboStep1) {
                    GameCanvas.resetKeys();
                    comboStepB2 = true;
                }

                if ((inputMask & 512) != 0 && comboStepB2) {
                    GameCanvas.resetKeys();
                    comboStepB3 = true;
                }

                if ((inputMask & 1) != 0 && comboStepB3) {
                    GameCanvas.resetKeys();
                    comboStepB4 = true;
                }

                if ((inputMask & 1024) != 0 && comboStepB4) {
                    forcedChoice = 1;
                    comboStepB4 = false;
                    comboStepB3 = false;
                    comboStepB2 = false;
                    comboStep1 = false;
                }


                if (playerCar.inSpin) {
                    // frameCounter counts spin frames; the spin ends on the ninth, and during
                    // every spin frame the screen is blanked.
                    frameCounter++;

                    if (frameCounter > 8) {
                        frameCounter = 0;
                        playerCar.inSpin = false;

                        // The pending action picks the spin's effect: 0 restores lastForce as
                        // speed, 1 starts the nitro sequence along the stage, 2 stops the car in
                        // gear 1 on the centre line.
                        switch (actionType) {
                            case 0:
                                playerCar.speed = playerCar.lastForce;
                                break;

                            case 1:
                                nitroSequence = true;
                                // Moving the counter to bandHeight also keeps the second-frame
                                // branch below from firing again in this frame.
                                frameCounter = bandHeight;
                                playerCar.inPit = false;
                                playerCar.speed = 30526900L;

                                // A value 48 or 49 in column 3 of the zone's parameters sets or
                                // clears reversed, any other value keeps it; the car is then held
                                // a quarter of the track width (times 20) to the matching side.
                                if (TrackData.zoneParams[activeZone][3] == 48) {
                                    playerCar.reversed = true;
                                } else if (TrackData.zoneParams[activeZone][3] == 49) {
                                    playerCar.reversed = false;
                                }

                                playerCar.lateralOffset = playerCar.reversed ? track.width / 4L * 20L : -track.width / 4L * 20L;
                                playerCar.keepOffset = (true);
                                break;

                            case 2:
                                playerCar.keepOffset = false;
                                playerCar.speed = 0L;
                                playerCar.gear = 1;

                                playerCar.lateralOffset = 0L;
                                break;

                            default:
                                break;
                        }

                        playerCar.nitroOn = false;
                    }

                    g.setColor(0x000000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // On the second spin frame the target is set from the stage's pair in
                    // jumpPoints, scaled by 1 << 20: the first point after a missed prompt
                    // (actionType 1), the second after the jump animation (actionType 2).
                    if (frameCounter == 2) {
                        switch (actionType) {
                            case 1:
                                RoadRenderer.setSpriteHidden(TrackData.zoneParams[activeZone][0] - 48, false);
                                playerCar.jumpPending = true;
                                playerCar.targetPos = track.jumpPoints[stageIndex * 2] * 1048576L;
                                break;
                            case 2:
                                playerCar.jumpPending = true;
                                playerCar.lateralOffset = 0L;
                                playerCar.targetPos = track.jumpPoints[stageIndex * 2 + 1] * 1048576L;
                                RoadRenderer.setSpriteHidden(TrackData.zoneParams[activeZone][0] - 48, true);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // nitro key
                if (!playerCar.inReverse
                    && !playerCar.inPit
                    && !showingPrompt
                    && !nitroSequence
                    && !playerCar.inReverse
                    && !Racer.shakeOn
                    && (inputMask & 65536) != 0
                    && slideOffset <= 0) {
                    // The mask and the key state are cleared so one press triggers at most one
                    // nitro.
                    inputMask = 0;
                    GameCanvas.resetKeys();
                    if (
                        playerCar.nitroFuel >= 1000
                            && hasNitro
                            && !playerCar.finished
                            && Racer.gameStarted) {

                        // Fuel must be at the full 1000, and the decrement leaves it below that
                        // mark; (pressCount + 3) % 3 equals pressCount % 3, so uses 3, 6, 9 and so
                        // on try to queue award 4, which queueAward grants only once.
                        pressCount++;
                        playerCar.nitroFuel--;
                        if ((pressCount + 3) % 3 == 0) {
                            queueAward(4);
                        }
                        addScore(4);
                        playerCar.activateNitro();
                    }
                }

                // updateRace runs last so it sees this frame's positions, spin results and nitro
                // use.
                updateRace(inputMask, g);
                break;
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Sorts the racers by position and advances the race time
     *
     * @param dt Elapsed Time (ms)
     */
    private void rankCars(long dt, boolean format) {
        // Exchange sort of carOrder by a key, largest first: a racing car's key is its position, a
        // done car's key is its negated position, so done cars sort below all racing cars and,
        // among themselves, the one with the smaller position ranks higher (positions 5 and 8 give
        // keys -5 and -8).
        for (int idx = 0; idx < racerCount; idx++) {
            for (int j = idx + 1; j < racerCount; j++) {
                long keyA = (cars[carOrder[idx]].aiDone
                        ? (-cars[carOrder[idx]].position2)
                        : cars[carOrder[idx]].position2);
                long keyB = (cars[carOrder[j]].aiDone
                        ? (-cars[carOrder[j]].position2)
                        : cars[carOrder[j]].position2);

                // A done car at position 0 would key 0 and tie with racing cars at 0; minus one
                // unit keeps it below them.
                if (keyA == 0L && cars[carOrder[idx]].aiDone) {
                    keyA = -1048576L;
                }

                if (keyB == 0L && cars[carOrder[j]].aiDone) {
                    keyB = -1048576L;
                }

                if (keyA < keyB) {
                    int swap = carOrder[idx];
                    carOrder[idx] = carOrder[j];
                    carOrder[j] = swap;
                }
            }

            // carOrder[idx] is final once the inner loop ends, and each car appears once in
            // carOrder, so each unfinished car gains dt exactly once per call.
            if (!cars[carOrder[idx]].finished) {
                Racer racer = cars[carOrder[idx]];
                racer.lapProgress = (int) (racer.lapProgress + dt);
            }
        }
        for (int idx = 0; idx < racerCount; idx++) {
            // Rank and neighbour links are rebuilt from scratch in sorted order, replacing the
            // grid links from placeCars.
            cars[carOrder[idx]].place = idx + 1;
            cars[carOrder[idx]].frontCar = idx - 1 < 0 ? null : cars[carOrder[idx - 1]];
            cars[carOrder[idx]].rearCar = idx + 1 >= racerCount ? null : cars[carOrder[idx + 1]];
        }

        if (format && !playerCar.finished) {
            raceTimer = (int) (raceTimer + dt);
        }
        // finishCars runs on every call after the player finishes, but it only touches racers not
        // yet marked finished.
        if (playerCar.finished) {
            finishCars();
        }
    }

    /**
     * Progress of a racer
     *
     * @param idx the value of Cars Index
     */
    private long carProgress(int idx) {
        // Returns the racer's getLapTime value, which finishCars and drawProgressBar treat as
        // distance covered.
        return cars[idx].getLapTime();
    }

    /**
     * Estimates the results of the racers still driving and marks them finished
     */
    private void finishCars() {
        for (int i = 0; i < racerCount; i++) {
            // Only opponents still driving are estimated, and each is then marked finished so it
            // gets one estimate.
            if (!(i == playerIndex)) {
                if (!cars[i].finished) {
                    if (rankingMode > 0) {
                        long rawProgress = carProgress(i);
                        long progress = rawProgress < 0L ? 0L : rawProgress;
                        long finishTime;
                        long targetDist;
                        long remaining;

                        // The target distance is rankingMode * length / 20; readLevelInfo sets
                        // rankingMode to 1.
                        targetDist = rankingMode * track.length / 20L;
                        // Finish time assumes half of top speed scaled by trackScale: 100 units to
                        // go at a speed term of 10 units give (100 << 20) * 1000 / (10 << 20) =
                        // 10000 ms added to raceTimer. The speed term must be nonzero.
                        remaining = targetDist - progress;
                        finishTime = remaining * 1000L
                            / (cars[i].maxSpeed / 2L * cars[i].trackScale >> 20);

                        stageData.results[i][1] = raceTimer + (int) finishTime;
                    } else {
                        long rawProgress = carProgress(i);
                        long progress = rawProgress < 0L ? 0L : rawProgress;
                        //left time
                        long span = finishLine - raceTimer;
                        // This branch stores a distance in whole units, not a time: progress plus
                        // the distance covered at half speed in the time left before finishLine,
                        // shifted down by 20 bits.
                        long spanTime = (cars[i].maxSpeed / 2L * cars[i].trackScale >> 20) * span / 1000L;
                        stageData.results[i][1] = (int) (progress + spanTime >> 20);
                    }
                    cars[i].finished = true;
                }
            }
        }
    }

    /**
     * Advances the nitro phase and passes the input to the physics
     */
    private void advance(int inputMask, long dt) {
        nitroPhase += dt;
        if (nitroPhase > 0x100000L) {
            // e.g. 0xF0000 plus a step of 0x20000 gives 0x110000, which becomes 0x10000.
            nitroPhase -= 0x100000L;
        }
        // Input goes to the shared physics before stepping so every racer sees this frame's keys.
        physics.input = inputMask;
        stepAll(dt);
    }

    private void stepAll(long dt) {
        // Sprites move first and collisions are resolved on their new positions; the player's
        // frames and camera are updated last so the camera follows the corrected position.
        updateSprites(dt);
        stepSystems(dt);
    }

    private void stepSystems(long dt) {
        resolveCollisions(dt);
        playerCar.updateFrames();
        playerCar.updateCamera(dt);
    }

    private void resolveCollisions(long meterPerFrame) {
        if (GameScreen.gameMode == 0) {
            // In game mode 0 there are no collisions while an event, a key prompt or the nitro
            // sequence runs.
            if (playerCar.inReverse || showingPrompt || nitroSequence) {
                return;
            }
        }
        // Each unordered pair of cars is tested once; hitCount records whether any contact
        // involved a role-0 car, for a single vibration after the loop.
        int hitCount = 0;
        for (int i = 0; i < cars.length; i++) {
            for (int j = i + 1; j < cars.length; j++) {
                Racer first = cars[i], second = cars[j];
                if (second != null && first != null) {
                    // Each car's half-length along the track is half of extent plus height, and
                    // its half-width half of width.
                    long secondCenter = (second.extent + second.height) / 2L;
                    long secondHalf = second.width / 2L;
                    long firstCenter = (first.extent + first.height) / 2L;
                    long firstHalf = first.width / 2L;
                    long firstShift = 0L;
                    if (first == playerCar) {
                        // A player car's footprint grows with steering: a half-width of 2 units
                        // and a table value of 524288 (0.5) give a shift of 1 unit, negated for
                        // negative steering, so the centre moves half a unit and the half-width
                        // becomes 3 units.
                        firstShift = (firstHalf * Racer.DEFAULT_SPEED_TABLE[Math.abs(first.steerIndex)]) >> 20;
                        if (first.steerIndex < 0) {
                            firstShift = -firstShift;
                        }
                    }
                    long firstLat = first.lateralOffset + (firstShift / 2L);
                    long firstExtent = firstHalf + Math.abs(firstShift);
                    long secondShift = 0L;
                    if (second == playerCar) {
                        secondShift = (secondHalf * Racer.DEFAULT_SPEED_TABLE[Math.abs(second.steerIndex)]) >> 20;
                        if (second.steerIndex < 0) {
                            secondShift = -secondShift;
                        }
                    }
                    long secondLat = second.lateralOffset + (secondShift / 2L);
                    long secondExtent = secondHalf + Math.abs(secondShift);
                    long gap;
                    // The gap along the track wraps, so cars 10 units apart across the start line
                    // of a 1000-unit track are 10 apart, not 990.
                    if ((gap = Math.abs(first.position2 - second.position2)) > track.length / 2L) {
                        gap = track.length - gap;
                    }
                    long lateralGap = Math.abs(firstLat - secondLat);
                    // Both values turn negative only when the footprints overlap along and across
                    // the track; their size is the overlap depth.
                    long along = gap - (firstCenter + secondCenter);
                    long across = lateralGap - (firstExtent + secondExtent);
                    if ((along < 0L && across < 0L) && instance.loaded) {
                        Racer penalized = null;
                        // Did the player collide with another vehicle?
                        if ((first.role == 0) || (second.role == 0)) {
                            Racer other;
                            // When one car has role 0 it becomes other and its partner becomes
                            // penalized; contacts between two nonzero-role cars skip this block
                            // and leave penalized null.
                            if (first.role == 0) {
                                other = first;
                                penalized = second;
                            } else {
                                other = second;
                                penalized = first;
                            }
                            // An opponent whose health is already zero or below is skipped by
                            // continue for the whole pair, including the push-apart below.
                            if (penalized == null
                                || penalized.role == 1 && penalized.health <= 0) {
                                continue;
                            }
                            int penaltyApplied = 0;

                            // A penalty applies only when the penalized car is at least 20 units
                            // ahead of the other on the track.
                            if (penalized.position2 - other.position2 >= 20971520L) {
                                penaltyApplied = 1;
                                if (GameScreen.gameMode
                                    == 1) {
                                    // Only game mode 1 wears the health down here.
                                    penalized.health -= hitDamage;
                                }
                                // A knocked-out car gets penalty 3 when the other car has the
                                // smaller lateral offset and 2 otherwise, which sets the side it
                                // faces, and the knockout earns bonus 1.
                                if (other.lateralOffset < penalized.lateralOffset) {
                                    if (penalized.health <= 0) {
                                        addScore(1);
                                        applyPenalty(penalized, 3);
                                    }
                                } else if (penalized.health <= 0) {
                                    addScore(1);
                                    applyPenalty(penalized, 2);
                                }
                            }
                            if (other != null && penaltyApplied != 0) {
                                other.handleCommand(0);
                            }
                            // hitCount is set for any contact with a role-0 car, whether or not a
                            // penalty applied.
                            hitCount = 1;
                        }
                        long torqueA = first.getTorque();
                        long torqueB = second.getTorque();

                        if (!first.finished && !second.finished) {
                            first.bumped = (true);
                            second.bumped = (true);
                            Racer.hitOpponent = penalized;
                            // The cars are pushed along the track only when they are further apart
                            // along it than across it.
                            if (gap > lateralGap) {
                                if (this.isAhead(first.position2, second.position2)) {
                                    // With an overlap of along = -2 units the leading car moves 2
                                    // units further ahead and the trailing car 2 units back, and
                                    // the leader speeds up while the trailer slows by 12 * torque
                                    // * step >> 20 each.
                                    first.position2 = ((first.position2 - along + track.length) % track.length);
                                    second.position2 = ((second.position2 + along + track.length) % track.length);
                                    first.speed += (12L * torqueA * meterPerFrame) >> 20;
                                    second.speed -= (12L * torqueB * meterPerFrame) >> 20;
                                } else {
                                    first.position2 = ((first.position2 + along + track.length) % track.length);
                                    second.position2 = ((second.position2 - along + track.length) % track.length);
                                    first.speed -= (12L * torqueA * meterPerFrame) >> 20;
                                    second.speed += (12L * torqueB * meterPerFrame) >> 20;
                                }
                            }

                            // push the cars apart sideways
                            if (first.lateralOffset < second.lateralOffset) {
                                // across is negative, so each car moves three quarters of the
                                // overlap away from the other: an overlap of 4 units moves each by
                                // 3, leaving them 2 units clear.
                                first.lateralOffset += (across * 3L / 4L);
                                second.lateralOffset -= (across * 3L / 4L);
                            } else {
                                first.lateralOffset -= (across * 3L / 4L);
                                second.lateralOffset += (across * 3L / 4L);
                            }
                        }
                        // World points are rebuilt for every overlapping pair, finished or not,
                        // from the negated lateral offset and the car's lane.
                        first.worldPos.copyFrom(track.pointAt(first.position2, -first.lateralOffset, first.lane));
                        second.worldPos.copyFrom(track.pointAt(second.position2, -second.lateralOffset, second.lane));
                    }
                } else {
                    System.out.println("   null  ");
                }
            }
        }

        if (hitCount != 0) {
            GameCanvas.vibrate(100);
        }
    }

    /**
     * Knocks a racer out of the race
     */
    private void applyPenalty(Racer racer, int penalty) {
        // Every penalty stops the racer, empties its health and marks it knocked out, which also
        // hides it from the progress bar; 2 and 3 then set the facing side, any other value leaves
        // it.
        racer.started = (false);
        racer.health = 0;
        racer.knockedOut = (true);

        switch (penalty) {
            case 1:
                return;
            case 2:
                racer.facingLeft = (true);
                return;
            case 3:
                racer.facingLeft = (false);
                break;
            default:
                break;
        }
    }

    private long averageFrameTime(long elapsed) {
        /* running average of plausible frame times */
        if (elapsed > 0L && elapsed < 1000L) {
            sampleSum += elapsed;
            sampleCount += 1L;
            averageFrame = sampleSum / sampleCount;
            return averageFrame;
        }
        return averageFrame;
    }

    /**
     * Draws the 3D scene, then the HUD or the fade transition
     */
    private void drawFrame(Graphics g, int inputMask) {
        // drawTime ends up holding how long the 3D render took in ms.
        drawTime = System.currentTimeMillis();

        sceneRenderer.render(g);
        drawTime = System.currentTimeMillis() - drawTime;
        if (instance.loaded) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawRace(g, inputMask);
            fadeStep = 0;
            fadeDone = false;
            return;
        } else {
            // Fade trace: five frames with bands of 5 to 25 pixels, then one frame that sleeps 700
            // ms and holds 25, then a frame that resets the counters and sets fadeDone; later
            // frames draw the HUD until loaded is set again.
            if (!fadeDone) {
                if (fadeStep >= 25) {
                    pauseCount++;
                    if (pauseCount < 2) {
                        try {
                            Thread.sleep(700L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        fadeStep = 25;
                    } else {
                        pauseCount = 0;
                        fadeDone = true;
                        fadeStep = 0;
                    }
                } else {
                    fadeStep += 5;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                g.fillRect(0, screenHeight - fadeStep, screenWidth, fadeStep);
                g.fillRect(0, 0, screenWidth, fadeStep);
                return;
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                drawRace(g, inputMask);
            }
        }
    }

    /**
     * drawCountdown
     */
    private void drawCountdown(Graphics g, int countdown, BitmapFont font) {
        // Counts 1 to 7 show the start text, 8 to 15 show "1", 16 to 22 "2" and 23 to 30 "3"; 0 or
        // anything above 30 draws nothing.
        if (countdown > 0
            && countdown <= 7) {
            font.drawTextAligned(g, screenWidth >> 1, screenHeight >> 1, GameScreen.menuText.strings[72], 1024 + 1);
        } else if (countdown > 7
            && countdown <= 15) {
            font.drawTextAligned(g, screenWidth >> 1, screenHeight >> 1, "1", 1024 + 1);
        } else if (countdown > 15
            && countdown <= 22) {
            font.drawTextAligned(g, screenWidth >> 1, screenHeight >> 1, "2", 1024 + 1);
        } else if (countdown > 22
            && countdown <= 30) {
            font.drawTextAligned(g, screenWidth >> 1, screenHeight >> 1, "3", 1024 + 1);
        }
        return;
    }

    /**
     * Draws the HUD and handles the event prompts
     */
    private void drawRace(Graphics g, int inputMask) {
        // Outside game mode 0 the start countdown loses one tick per drawn frame, and reaching 0
        // starts the race. Game mode 0 starts during loading instead.
        if (GameScreen.gameMode != 0 && countdownTicks > 0) {
            drawCountdown(g, countdownTicks, font);
            if (--countdownTicks == 0) {
                Racer.gameStarted = true;
            }
        }
        // The outcome text stays on screen for as long as the scene runs after the finish.
        if (playerCar.finished) {
            if (outcome == 1) {
                font.drawTextAligned(g, screenWidth >> 1, screenHeight >> 2, GameScreen.menuText.strings[30], 1024 + 1);
            } else if (outcome == 0) {
                font.drawTextAligned(g, screenWidth >> 1, screenHeight >> 2, GameScreen.menuText.strings[29], 1024 + 1);
            }
        }
        // The score message and the award queue are drawn in every mode, so awards queued anywhere
        // still slide across.
        drawMessage(g, screenWidth >> 1, screenHeight * 3 >> 2, font);
        if (hasNitro) {
            drawCountdown(g, slideOffset, font);
            if (mode == 0) {
                // the player overtook someone
                if (playerCar.place < previousPlace) {
                    overtakeCount++;
                    if (overtakeCount == 4) {
                        queueAward(8);
                        overtakeCount = 0;
                    }
                    addScore(0);
                }
                previousPlace = playerCar.place;
                // drawSign counts frameCounter up from 0, so input is ignored until it reaches 3.
                if (showingPrompt) {
                    drawSign(g);
                    if (frameCounter >= 3) {
                        // inputMask here is the parameter with this frame's keys; this.inputMask
                        // is the key the prompt expects, so clearing the parameter below does not
                        // touch the expectation.
                        if ((inputMask & this.inputMask) != 0) {
                            inputMask = 0;
                            GameCanvas.resetKeys();
                            switch (sequenceStep) {
                                // A one-key series ends at once: the jump to the zone's first
                                // target in Stage.jumpTargets starts, the zone sound plays,
                                // updateZones pauses until landing, speed returns to lastForce and
                                // the zone sprite is hidden.
                                case 1:
                                    frameCounter = bandHeight;
                                    showingPrompt = false;
                                    playerCar.jumpPending = true;
                                    playerCar.targetPos = Stage.jumpTargets[activeZone * 2] * 1048576L;
                                    RoadRenderer.playZoneSound(zoneSound);
                                    zoneReady = false;
                                    playerCar.speed = playerCar.lastForce;
                                    actionType = 0;
                                    playerCar.inPit = false;
                                    hintImage = null;
                                    RoadRenderer.setSpriteHidden(TrackData.zoneParams[activeZone][0] - 48, true);
                                    sequenceStep = 2;
                                    sequenceCount++;
                                    break;
                                case 2:
                                    // Before the last key of a series, a correct key only draws a
                                    // new key and side and restarts the prompt timer, leaving the
                                    // prompt up.
                                    if (awaitingFirst) {
                                        frameCounter = 0;
                                        this.inputMask = randomKey();
                                        sideInput = randomSide();
                                        hintImage = null;
                                        signActive = true;
                                        awaitingFirst = false;
                                        break;
                                    }
                                    frameCounter = bandHeight;
                                    showingPrompt = false;
                                    playerCar.jumpPending = true;
                                    playerCar.targetPos = Stage.jumpTargets[activeZone * 2] * 1048576L;
                                    RoadRenderer.playZoneSound(zoneSound);
                                    zoneReady = false;
                                    playerCar.speed = playerCar.lastForce;
                                    actionType = 0;
                                    playerCar.inPit = false;
                                    hintImage = null;
                                    RoadRenderer.setSpriteHidden(TrackData.zoneParams[activeZone][0] - 48, true);
                                    sequenceStep = 3;
                                    awaitingFirst = true;
                                    awaitingSecond = false;
                                    awaitingThird = false;
                                    sequenceCount++;
                                    break;
                                case 3:
                                    if (awaitingFirst) {
                                        frameCounter = 0;
                                        this.inputMask = randomKey();
                                        sideInput = randomSide();
                                        hintImage = null;
                                        signActive = true;
                                        awaitingFirst = false;
                                        awaitingSecond = true;
                                        awaitingThird = false;
                                        break;
                                    }
                                    if (awaitingSecond) {
                                        frameCounter = 0;
                                        this.inputMask = randomKey();
                                        sideInput = randomSide();
                                        hintImage = null;
                                        signActive = true;
                                        awaitingSecond = false;
                                        awaitingThird = true;
                                        break;
                                    }
                                    if (awaitingThird) {
                                        frameCounter = bandHeight;
                                        showingPrompt = false;
                                        playerCar.jumpPending = true;
                                        playerCar.targetPos = Stage.jumpTargets[activeZone * 2] * 1048576L;
                                        RoadRenderer.playZoneSound(zoneSound);
                                        zoneReady = false;
                                        playerCar.speed = playerCar.lastForce;
                                        actionType = 0;
                                        playerCar.inPit = false;
                                        hintImage = null;
                                        RoadRenderer.setSpriteHidden(TrackData.zoneParams[activeZone][0] - 48, true);
                                        awaitingThird = false;
                                        sequenceCount++;
                                        sequenceStep = 3;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Every fourth completed series tries to queue award 9.
                            if (sequenceCount == 4) {
                                queueAward(9);
                                sequenceCount = 0;
                            }
                        } else if (inputMask != 0) {
                            // wrong key
                            frameCounter = 0;
                            playerCar.inSpin = true;
                            actionType = 1;
                            showingPrompt = false;
                            frameCounter = 0;
                            hintImage = null;
                            sequenceStep = 1;
                            inputMask = 0;
                            GameCanvas.resetKeys();
                        }
                    }
                }
                if (nitroSequence) {
                    if (playerCar.reversed) {
                        playerCar.jumpAnim.setDirection(1);
                    } else {
                        playerCar.jumpAnim.setDirection(0);
                    }
                    // Near the stage's second jump point (100 units before it) or once speed drops
                    // to 10526900, the car is slowed and the jump animation plays at the car's
                    // screen position; when it ends, a spin with action 2 stops the car and shake
                    // is turned on.
                    if (playerCar.speed <= 10526900L
                        || playerCar.position2 >= track.jumpPoints[stageIndex * 2 + 1] * 1048576L - 104857600L) {
                        frameCounter = 0;
                        jumpAnimPlaying = true;
                        playerCar.speed = 5526900L;
                        if (jumpAnimPlaying) {
                            playerCar.jumpAnim.paint(g, playerCar.screenX, playerCar.screenY);
                            if (playerCar.jumpAnim.done) {
                                nitroSequence = false;
                                playerCar.inSpin = true;
                                actionType = 2;
                                frameCounter = 0;
                                playerCar.jumpPending = false;
                                Racer.shakeOn = true;
                                jumpAnimPlaying = false;
                                playerCar.keepOffset = false;
                            }
                        }
                    }
                }
                if (playerCar.inReverse) {
                    // While reversing, black bands of bandHeight frame the view and no gauges are
                    // drawn.
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, bandHeight);
                    g.fillRect(0, screenHeight - bandHeight, screenWidth, bandHeight);
                    if (!nitroSequence) {
                        RoadRenderer.drawBanner(g);
                    }
                } else if (!playerCar.inPit) {
                    drawSpeedometer(screenWidth, screenHeight, g, inputMask);
                    // The bar sits at 15/16 of the width from an eighth of the height down,
                    // 200/320 of the height tall: a 240 x 320 screen gives x 225, y 40 and 200
                    // pixels.
                    drawProgressBar(g, screenWidth * 15 >> 4, (screenHeight >> 3) + 0, 200 * screenHeight / 320);
                    g.drawImage(nitroImage1, screenWidth - 3, nitroY + slideOffset, 24);
                    // The clip keeps the right-hand share of the full bar matching the fuel: a
                    // 60-pixel bar at fuel 500 shows its right 30 pixels.
                    g.setClip(screenWidth - nitroWidth * playerCar.nitroFuel / 1000, nitroY + slideOffset,
                            nitroWidth * playerCar.nitroFuel / 1000, nitroHeight);
                    g.drawImage(nitroImage, screenWidth - 3, nitroY + slideOffset, 24);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (playerCar.nitroFuel == 1000) {
                        // At full fuel the highlight toggles every tenth frame of the shared
                        // frameCounter.
                        frameCounter++;
                        if (frameCounter % 10 == 0) {
                            blink = !blink;
                        }
                        if (blink) {
                            g.drawImage(nitroImage2, screenWidth - 3, nitroY + slideOffset, 24);
                        }
                    }
                }
                drawTimer(g, font, GameCanvas.frameTime);
            }
        }
        // The bottom bar and pause button are drawn unless the player is reversing or a prompt is
        // up.
        if (!playerCar.inReverse) {
            if (showingPrompt) {
                return;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, hudBottom + hudOffset, screenWidth, GameScreen.titleHeight);

            // pause button
            g.drawImage(pauseImage, 2, screenHeight - 2, 36);
        }
    }

    /**
     * Fills a circle of the given radius around (x, y)
     */
    public final void fillCircle(int color, Graphics g, int x, int y, int radius) {
        g.setColor(color);
        // fillArc takes the bounding box, so the box starts radius left of and above the centre
        // and is 2 * radius wide and high.
        g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
    }

    /**
     * Draws a key hint image with the key number on top
     */
    public final void drawHint(Graphics g, int key, int hintIndex, int x, int y) {
        // The image is cached until a caller clears hintImage, so the side index 2 loads "hint_2"
        // only once per prompt.
        if (hintImage == null) {
            hintImage = ResourceLoader.loadImage(new StringBuffer().append("hint_").append(hintIndex).toString());
        }
        g.drawImage(hintImage, x, y, 3);
        font.drawTextAligned(g, x, y, new StringBuffer().append("").append(key).toString(), 1025);
    }

    /**
     * Draws the key prompt; gives up on it once its time runs out
     */
    public final void drawSign(Graphics g) {
        // frameCounter counts the prompt's frames; the limit is (zoneParams[activeZone][1] - 48) *
        // 20 frames, so a stored 51 allows 60 frames before the car spins as for a wrong key. The
        // sign is still drawn on that last frame.
        if (signActive) {
            frameCounter++;
            if (frameCounter > (TrackData.zoneParams[activeZone][1] - 48) * 20) {
                frameCounter = 0;
                actionType = 1;
                showingPrompt = false;
                playerCar.inSpin = true;
                hintImage = null;
                sequenceStep = 1;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, bandHeight);
            g.fillRect(0, screenHeight - bandHeight, screenWidth, bandHeight);
            drawHint(g, lastKeyCode, sideInput, screenWidth >> 1, screenHeight - 17);
            if (signImage == null) {
                signImage = ResourceLoader.loadImage("sign");
            }
            g.drawImage(signImage, screenWidth >> 1, 30, 3);
        }
    }

    /**
     * Queues an award once if it was not earned before
     */
    public final void queueAward(int award) {
        // An award arriving during a jump, prompt, reverse or HUD slide is dropped without being
        // marked earned, so it can still be earned later; one already earned is ignored.
        if (!playerCar.inReverse && !jumpAnimPlaying && !showingPrompt && slideOffset <= 0) {
            if (Awards.earned[award] == 0) {
                Awards.earned[award] = 1;
                int[] entry;
                (entry = new int[2])[0] = award;
                awardQueue.addElement(entry);
            }
        }
    }

    /**
     * Adds a score bonus and shows its message
     */
    public final void addScore(int bonus) {
        if (!playerCar.inReverse && !jumpAnimPlaying && !showingPrompt && slideOffset <= 0) {
            // The snapshot lets updateRace see the score before this bonus when it tests the
            // thresholds.
            lastScoreSnapshot = GameScreen.score;
            GameScreen.score += scoreBonuses[bonus];
            // A positive bonus shows its label and value, e.g. index 0 shows label 0 followed by
            // "+100"; a zero bonus adds nothing and shows nothing; a negative one shows the value
            // alone with the previous width.
            if (scoreBonuses[bonus] > 0) {
                messageText = new StringBuffer().append(GameScreen.scoreLabels[bonus]).append("+").append(scoreBonuses[bonus]).toString();
                messageWidth = font.stringWidth(messageText);
            } else {
                if (scoreBonuses[bonus] >= 0) {
                    return;
                }
                messageText = new StringBuffer().append(" ").append(scoreBonuses[bonus]).toString();
            }
            messageFrame = 0;
            messageVisible = true;
        }
    }

    /**
     * Draws the rising score message and the sliding award
     */
    public final void drawMessage(Graphics g, int x, int y, BitmapFont font) {
        if (messageVisible) {
            // The message starts 60 pixels above y and rises one pixel per frame for 19 frames,
            // then hides.
            messageFrame++;
            if (messageFrame < messageDuration) {
                g.setClip(0, 0, screenWidth, screenHeight);
                font.drawText(g, x - messageWidth / 2, y - 60 - messageFrame, messageText);
            } else {
                messageVisible = false;
            }
        }
        if (awardQueue.size() > 0) {
            int[] entry = (int[]) awardQueue.firstElement();
            int award = entry[0];
            // Element 1 marks that the award has been started, so the sprite frame is reset only
            // on its first frame.
            if (entry[1] == 0) {
                entry[1] = 1;
                awardSprite.setFrame(0);
            }
            awardFrame++;
            // After 36 frames the award is removed and bonus 5 is added; the next queued award
            // starts from frame 0.
            if (awardFrame > 36) {
                awardQueue.removeElement(entry);
                awardFrame = 0;
                addScore(5);
            }
            // slide in, hold, slide out
            if (awardFrame < 15) {
                awardSprite.paint(g, 5 + awardFrame * awardSpacing, screenHeight >> 1);
                g.drawImage(GameScreen.awardImages[award], 5 + awardFrame * awardSpacing, screenHeight >> 1, 20);
            }
            if (awardFrame >= 15 && awardFrame <= 20) {
                g.drawImage(GameScreen.awardImages[award], 5 + 15 * awardSpacing, screenHeight >> 1, 20);
                awardSprite.setFrame(1);
            }
            if (awardFrame <= 36 && awardFrame > 20) {
                awardSprite.paint(g, 5 + 15 * awardSpacing - (awardFrame - 20) * awardSpacing, screenHeight >> 1);
                g.drawImage(GameScreen.awardImages[award], 5 + 15 * awardSpacing - (awardFrame - 20) * awardSpacing, screenHeight >> 1, 20);
            }
        }
    }

    /**
     * Draws the vertical race progress bar with a marker per racer
     */
    private void drawProgressBar(Graphics g, int x, int y, int barHeight) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // All three markers are loaded together on the first call, so checking one of them is
        // enough.
        if (targetMarkerImage == null) {
            targetMarkerImage = ResourceLoader.loadImage("/pos_target.png");
            playerMarkerImage = ResourceLoader.loadImage("/pos_p.png");
            aiMarkerImage = ResourceLoader.loadImage("/pos_ai.png");
            targetMarkerWidth = targetMarkerImage.getWidth();
            targetMarkerHeight = targetMarkerImage.getHeight();
            playerMarkerWidth = playerMarkerImage.getWidth();
            playerMarkerHeight = playerMarkerImage.getHeight();
            aiMarkerWidth = aiMarkerImage.getWidth();
            aiMarkerHeight = aiMarkerImage.getHeight();
        }
        // The bar is a line between an outline of two side lines and two end caps, drawn in two
        // colours and shifted right by slideOffset.
        int barBottom = y + barHeight;
        int barX = x + 1 + slideOffset;
        g.setColor(1977125);
        g.drawLine(barX - 1, y, barX - 1, barBottom);
        g.drawLine(barX + 1, y, barX + 1, barBottom);
        g.drawLine(barX - 1, y - 1, barX + 1, y - 1);
        g.drawLine(barX - 1, barBottom + 1, barX + 1, barBottom + 1);
        g.setColor(16643830);
        g.drawLine(barX, y, barX, barBottom);
        int drawn = 0;
        int aiCount = 0;
        int playerCount = 0;
        long offsetSum = 0L;
        long span = track.finishPos - track.startPos;
        int minY = 0;
        int maxY = 0;
        for (int idx = 0; idx < cars.length; idx++) {
            if (idx != this.playerIndex && !cars[idx].knockedOut) {
                long progress;
                if ((progress = cars[idx].getLapTime()) > span) {
                    progress = span;
                }
                // Progress is capped at the start-to-finish span and scaled by 20, so the bar is
                // full at a twentieth of the span: a span of 1000 units, a bar of 200 pixels and
                // progress of 25 units give 25 * 20 * 200 / 1000 = 100 pixels, halfway up.
                int markerOffset = (int) (progress * 20L * barHeight / span);
                int clamped = Math.max(markerOffset, 0);
                int markerY = barBottom - Math.min(clamped, barHeight);
                // Knocked-out opponents are left out; opponents are drawn right of the line and
                // the player's marker left of it, on top of the others.
                if (cars[idx].started) {
                    Sprite.drawRegion(g, aiMarkerImage, 0, 0, aiMarkerWidth, aiMarkerHeight, 2, barX + 1, markerY - 0 - aiMarkerHeight / 2, 0);
                } else {
                    Sprite.drawRegion(g, targetMarkerImage, 0, 0, targetMarkerWidth, targetMarkerHeight, 2, barX + 1, markerY - 0 - targetMarkerHeight / 2, 0);
                }
            }
        }
        int playerOffset = (int) (cars[playerIndex].getLapTime() * 20L * barHeight / span);
        int playerClamped = Math.max(playerOffset, 0);
        int playerY = barBottom - Math.min(playerClamped, barHeight);
        g.drawImage(playerMarkerImage, barX - 1 - playerMarkerWidth, playerY - 0 - playerMarkerHeight / 2, 0);
    }

    /**
     * Draws speed, rank, score and, in the first mode, the rev gauge and gear stick
     */
    private void drawSpeedometer(int width, int height, Graphics g, int inputMask) {
        // The integer part of the speed, divided by 4, is scaled by 72/25 or 9/5 depending on the
        // saved unit: a speedValue of 400 shows 288 or 180.
        speedRaw = Math.abs(playerCar.speed * 36L / 10L);
        speedValue = (int) (speedRaw >> 20);
        String speedText;
        if (GameScreen.save.speedUnit == 1) {
            speedDisplay = (speedValue >> 2) * 72 / 25;
            speedText = new StringBuffer().append(speedDisplay).append(GameScreen.menuText.strings[112]).toString();
        } else {
            speedDisplay = (speedValue >> 2) * 9 / 5;
            speedText = new StringBuffer().append(speedDisplay).append(GameScreen.menuText.strings[113]).toString();
        }
        font.drawTextAligned(g, 3, screenHeight - GameScreen.titleHeight + slideOffset, speedText, 4098);
        // Rank top left and score top right move up by slideOffset, the speed at the bottom moves
        // down by it, so all three slide in together.
        font.drawTextAligned(g, 3, -slideOffset, new StringBuffer().append(playerCar.place).append("/").append(carCount).toString(), 2050);
        font.drawTextAligned(g, screenWidth + 0, -slideOffset, new StringBuffer().append(GameScreen.score).append("").toString(), 2052);
        if (GameScreen.gameMode == 0) {
            if (playerCar.inReverse || playerCar.inPit) {
                return;
            }
            long topSpeed = Math.abs(playerCar.maxSpeed * 36L / 10L);
            long gearSpan = topSpeed / playerCar.gearCount;
            // needle angle from the speed within the current gear
            long angle = 3292528L + -3282043L * (speedRaw - (playerCar.gear - 1) * gearSpan) / gearSpan;
            long capped = Math.min(angle, 3292528L);
            long target = Math.max(capped, -10485L);
            if (smoothSpeed == 1099511627776L) {
                smoothSpeed = target;
            } else {
                smoothSpeed += (target - smoothSpeed) / 4L;
            }
            int needleLength = speedHeight - 10;
            int gaugeX = screenWidth * 3 >> 4;
            // In game mode 0 with nitro enabled the HUD slides in by one pixel per frame here;
            // without nitro it snaps into place.
            if (hasNitro) {
                slideOffset--;
                if (slideOffset <= 0) {
                    slideOffset = 0;
                }
            } else {
                slideOffset = 0;
            }
            g.drawImage(speedImage, gaugeX, gearY + 8 + slideOffset, 33);
            long cosValue = FixedMath.cos(smoothSpeed);
            long sinValue = FixedMath.sin(smoothSpeed);
            // An integer angle part of 0 or below means the needle is near the end of the gear's
            // range; only then does the shift key bit 0x1000 request a shift up, and the first one
            // ever in a save tries to queue award 10.
            if (smoothSpeed >> 20 <= 0L) {
                if ((inputMask & 0x1000) != 0) {
                    if (slideOffset <= 0) {
                        playerCar.shiftUp = true;
                        if (GameScreen.save.gearHintShown == 0) {
                            queueAward(10);
                            GameScreen.save.gearHintShown = 1;
                        }
                    }
                    GameCanvas.resetKeys();
                }
                if (slideOffset <= 0 && playerCar.gear < playerCar.gearCount) {
                    g.setColor(65280);
                } else {
                    g.setColor(16777215);
                }
            } else if (smoothSpeed >> 20 == 3L) {
                g.setColor(16777215);
            } else if (smoothSpeed >> 20 == 2L) {
                g.setColor(16711680);
            } else if (smoothSpeed >> 20 == 1L) {
                g.setColor(16776960);
            }
            // Screen y grows downward, so the sine term is subtracted to draw the needle upward
            // from the pivot.
            int tipX = gaugeX + (int) (cosValue * needleLength >> 20);
            int tipY = gearY + slideOffset - (int) (sinValue * needleLength >> 20);
            // The needle is drawn as a bundle of lines and triangles from three pivots one pixel
            // apart, to make it several pixels thick.
            g.drawLine(gaugeX, gearY + slideOffset, tipX + 1, tipY);
            g.drawLine(gaugeX, gearY + slideOffset, tipX, tipY);
            g.drawLine(gaugeX, gearY + slideOffset, tipX - 1, tipY);
            g.drawLine(gaugeX, gearY + slideOffset, tipX, tipY - 1);
            g.drawLine(gaugeX, gearY + slideOffset, tipX, tipY);
            g.drawLine(gaugeX, gearY + slideOffset, tipX, tipY + 1);
            g.fillTriangle(gaugeX, gearY + slideOffset, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            g.fillTriangle(gaugeX, gearY + slideOffset, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            g.drawLine(gaugeX - 1, gearY + 1 + slideOffset, tipX + 1, tipY);
            g.drawLine(gaugeX - 1, gearY + 1 + slideOffset, tipX, tipY);
            g.drawLine(gaugeX - 1, gearY + 1 + slideOffset, tipX - 1, tipY);
            g.drawLine(gaugeX - 1, gearY + 1 + slideOffset, tipX, tipY - 1);
            g.drawLine(gaugeX - 1, gearY + 1 + slideOffset, tipX, tipY);
            g.drawLine(gaugeX - 1, gearY + 1 + slideOffset, tipX, tipY + 1);
            g.fillTriangle(gaugeX - 1, gearY + 1 + slideOffset, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            g.fillTriangle(gaugeX - 1, gearY + 1 + slideOffset, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            g.drawLine(gaugeX + 1, gearY + 1 + slideOffset, tipX + 1, tipY);
            g.drawLine(gaugeX + 1, gearY + 1 + slideOffset, tipX, tipY);
            g.drawLine(gaugeX + 1, gearY + 1 + slideOffset, tipX - 1, tipY);
            g.drawLine(gaugeX + 1, gearY + 1 + slideOffset, tipX, tipY - 1);
            g.drawLine(gaugeX + 1, gearY + 1 + slideOffset, tipX, tipY);
            g.drawLine(gaugeX + 1, gearY + 1 + slideOffset, tipX, tipY + 1);
            g.fillTriangle(gaugeX + 1, gearY + 1 + slideOffset, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            g.fillTriangle(gaugeX + 1, gearY + 1 + slideOffset, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            g.drawImage(gearImage, gaugeX, gearY - 2 + slideOffset, 17);
            int knobX = 0;
            int knobY = 0;
            // gear stick knob position per gear
            switch (playerCar.gear) {
                // Gears form a grid of columns left, centre and right with odd gears in the top
                // row and even gears in the bottom row; any other gear value leaves the knob at
                // (0, 0).
                case 1:
                    knobX = gaugeX - gearWidth / 2;
                    knobY = gearY - 2 + slideOffset;
                    break;
                case 2:
                    knobX = gaugeX - gearWidth / 2;
                    knobY = gearY - 2 + gearHeight + slideOffset;
                    break;
                case 3:
                    knobX = gaugeX;
                    knobY = gearY - 2 + slideOffset;
                    break;
                case 4:
                    knobX = gaugeX;
                    knobY = gearY - 2 + gearHeight + slideOffset;
                    break;
                case 5:
                    knobX = gaugeX + gearWidth / 2;
                    knobY = gearY - 2 + slideOffset;
                    break;
                case 6:
                    knobX = gaugeX + gearWidth / 2;
                    knobY = gearY - 2 + gearHeight + slideOffset;
                    break;
                default:
                    break;
            }
            fillCircle(16711680, g, knobX, knobY, 2);
        }
    }

    /**
     * Registers a sprite in the first free slot
     */
    public final void addSprite(Orientation sprite) {
        // An object with a slot of 0 or above is already registered and is left as it is.
        if (sprite.slot >= 0) {
            return;
        }
        // A full table doubles, e.g. 16 to 32, keeping every occupied entry at its index.
        if (spriteCount == sprites.length) {
            Orientation[] grown = new Orientation[sprites.length * 2];
            System.arraycopy(sprites, 0, grown, 0, sprites.length);
            sprites = grown;
        }
        // Because every slot below nextFreeSprite is occupied, this search finds a free slot
        // whenever spriteCount is below the length.
        for (int slot = this.nextFreeSprite; slot < sprites.length; slot++) {
            if (sprites[slot] == null) {
                sprite.slot = slot;
                sprites[slot] = sprite;
                spriteCount++;
                this.nextFreeSprite = slot + 1;
                // The scan bounds widen to include the new slot.
                if (slot > highestSprite) {
                    highestSprite = slot;
                    return;
                }
                if (slot < lowestSprite) {
                    lowestSprite = slot;
                }
                return;
            }
        }
    }

    /**
     * Removes a sprite from its slot
     */
    public final void removeSprite(Orientation sprite) {
        if (sprite.slot < 0) {
            return;
        }
        // The bounds shrink only when the freed slot is at an edge, and only by one, so the
        // scanned range may keep empty slots that updateSprites skips.
        sprites[sprite.slot] = null;
        if (sprite.slot == highestSprite) {
            highestSprite--;
        } else if (sprite.slot == lowestSprite) {
            lowestSprite++;
        }
        if (sprite.slot < nextFreeSprite) {
            nextFreeSprite = sprite.slot;
        }
        spriteCount--;
        // Marking the object unregistered makes a second removal a no-op.
        sprite.slot = -1;
    }

    /**
     * Updates all sprites and tracks the zone the player is in
     */
    private void updateSprites(long dt) {
        // Every slot between the bounds is stepped; empty ones are skipped.
        for (int slot = this.lowestSprite; slot <= highestSprite; slot++) {
            Orientation sprite;
            if ((sprite = sprites[slot]) != null) {
                sprite.update(dt);
            }
        }
        // Leaving a sound zone sets zoneChanged, and on the next zone entered the renderer's
        // current sound is captured once as zoneSound for the jump that follows.
        int zone = TrackData.soundZoneAt(playerCar.position2 >> 20);
        if (lastZone != -1 && zone == -1) {
            zoneChanged = true;
        }
        lastZone = zone;
        if (zone != -1 && zoneChanged) {
            zoneSound = RoadRenderer.currentSound;
            zoneChanged = false;
        }
        if (GameScreen.gameMode == 0) {
            if (zoneReady) {
                updateZones();
            }
            // After a jump, updateZones stays off until the player passes the second jump point of
            // the current stage.
            if (stageIndex != -1 && playerCar.position2 >= track.jumpPoints[stageIndex * 2 + 1] * 1048576L && !zoneReady) {
                zoneReady = true;
            }
        }
    }

    /**
     * Picks a random prompt key, different from the last one, and returns its key mask
     */
    public final int randomKey() {
        // Draws again until the code differs from the previous draw; the unmapped code is
        // remembered, and a drawn 5 is then shown and handled as 2, whose mask is 4096.
        do {
            lastKeyCode = FixedMath.random(9);
        } while (lastKeyCode == prevKeyCode);
        prevKeyCode = lastKeyCode;
        if (lastKeyCode == 5) {
            lastKeyCode = 2;
        }
        int mask = -1;
        // Each code maps to one bit of the input mask; codes outside 0 to 9 give -1.
        switch (lastKeyCode) {
            case 0:
                mask = 1;
                break;
            case 1:
                mask = 2;
                break;
            case 2:
                mask = 4096;
                break;
            case 3:
                mask = 8;
                break;
            case 4:
                mask = 16384;
                break;
            case 5:
                mask = 65536;
                break;
            case 6:
                mask = 32768;
                break;
            case 7:
                mask = 128;
                break;
            case 8:
                mask = 8192;
                break;
            case 9:
                mask = 512;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Random side index that drawSign passes to drawHint as the hint image number.
     */
    public final int randomSide() {
        return FixedMath.random(3);
    }

    /**
     * Starts prompts on leaving an event zone and applies the effect of the current zone
     */
    public final void updateZones() {
        if (TrackData.hasZones) {
            // currentZone is refreshed only when TrackData.hasZones is set; otherwise it keeps its
            // last value and the effects below still apply to it.
            currentZone = TrackData.eventZoneAt(playerCar.position2 >> 20);
            if (previousZone != -1 && currentZone == -1) {
                // Leaving a zone of type 49 starts a prompt: the car enters the pit state, a key
                // and side are drawn, the series flags are reset for the current sequenceStep, the
                // timer restarts and stageIndex moves to the next stage, from -1 to 0 for the
                // first.
                if (TrackData.zoneTypes[previousZone] == 49) {
                    playerCar.inPit = true;
                    playerCar.inReverse = false;
                    inputMask = randomKey();
                    sideInput = randomSide();
                    signActive = true;
                    if (sequenceStep == 2) {
                        awaitingFirst = true;
                    }
                    if (sequenceStep == 3) {
                        awaitingFirst = true;
                        awaitingSecond = false;
                        awaitingThird = false;
                    }
                    showingPrompt = true;
                    frameCounter = 0;
                    stageIndex++;
                }
                // Every zone left becomes the active zone, whatever its type.
                activeZone = previousZone;
            }
            previousZone = currentZone;
        }
        if (currentZone == -1) {
            return;
        }
        // While inside a zone its effect is applied every frame: type 48 sets the road type, 49
        // turns on reverse and hides the zone sprite, 50 with parameter 49 enables nitro in gear 1
        // and any other 50 forces gear 6.
        switch (TrackData.zoneTypes[currentZone]) {
            case 48:
                RoadRenderer.roadType = TrackData.zoneParams[currentZone][0];
                return;
            case 49:
                playerCar.inReverse = true;
                RoadRenderer.setSpriteHidden(TrackData.zoneParams[currentZone][0] - 48, true);
                return;
            case 50:
                if (TrackData.zoneParams[currentZone][0] == 49) {
                    hasNitro = true;
                    playerCar.gear = 1;
                    return;
                }
                playerCar.gear = 6;
                break;
            default:
                break;
        }
    }
}
