/*
 * Runs one race from loading to saved result. enterState builds the object table, stage, track,
 * cars and HUD assets over a series of loading steps, and updateFrame then drives each frame. A
 * frame measures and averages its own length and steps the registered RaceObjects. It then
 * resolves car-to-car contacts, moves the player, re-ranks the field and draws the scene and HUD.
 * After that it reads the key combos and nitro presses, and ends with updateRace, which decides
 * when the race is over and how it went. Much state is shared through static fields (instance,
 * timeLeft, showingPrompt, cruiseActive, the zone indices) and through GameConfig. Positions,
 * speeds and angles are fixed-point longs with 20 fractional bits, which is why values are shifted
 * by 20 or scaled by 1048576.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceController {

    /**
     * hitDamage is the health a rammed opponent loses per qualifying contact, taken only in game
     * mode 1 by handleCollisions. previousPlace is the player's place on the last HUD frame, so
     * drawHud can spot an overtake when the place number drops.
     */
    public int hitDamage = 50, previousPlace;
    /**
     * Points per bonus index passed to addScore. The calls in this class use 0 for an overtake, 1
     * for a knockout, 4 for a nitro burst and 5 when an award banner finishes.
     * GameConfig.scoreLabels is indexed the same way for the floating text.
     */
    public static final int[] scoreBonuses = new int[]{100, 50, 500, 100, 50, 100};
    /**
     * Static, and set to true only in updateRace when results are stored; this class never sets it
     * back to false.
     */
    public static boolean raceEnded = false;

    public Renderer stage;
    public Track track;
    public RaceSession session;

    /**
     * Gates contact handling in handleCollisions and picks the path in renderFrame: while false,
     * the HUD gives way to the black-band fade.
     */
    public boolean collisionsEnabled = true;

    // fade efekti için yardımcı değişken
    private static int fadeStep = 0;

    // arabalar
    public Car player = null;
    public Car[] cars = null;
    /**
     * The same TimingState is handed to every Car's constructor; advanceScroll writes the frame's
     * key bits into timing.input before the world steps.
     */
    public TimingState timing = new TimingState();

    /**
     * Race clock: adds up frame milliseconds while the player races.
     * estimateFinishTimes uses it as the player's race time.
     */
    public int raceTimer;
    /**
     * Cleared at load step 10x and set by updateRace once results are final.
     */
    public boolean raceOver;

    /**
     * Slot bookkeeping for objects: objectCount live entries, lowestUsedSlot..highestUsedSlot the
     * span updateObjects scans, and nextFreeSlot where registerObject starts its search. Every
     * slot below nextFreeSlot is occupied. With no objects the span is empty because
     * highestUsedSlot starts one below lowestUsedSlot.
     */
    private int objectCount = 0;
    public RaceObject[] objects;
    private int lowestUsedSlot = 0;
    private int highestUsedSlot = lowestUsedSlot - 1;
    private int nextFreeSlot = 0;

    public static RaceController instance;

    /**
     * Frame mode for updateFrame: 0 runs the full race frame, 3 returns at once, and the
     * constructor starts it at 0.
     */
    public byte phase;
    private boolean blinkOn = true;

    private String[] carNames = null;

    public int gearImageHeight, gearImageWidth;

    public static int hudOffset = 0;
    /**
     * Two values per opponent copied from the race setup by readLevelInfo; the first of each pair
     * becomes that opponent's skill in spawnCars.
     */
    private int[] waypointData;
    /**
     * Slot of the player in cars. readLevelInfo is called with 0 here, and the loops in updateRace
     * that start at car 1 rely on the player being at index 0.
     */
    public int playerIndex;
    public boolean followLeader = false;

    public boolean pendingRestart = false;
    public int totalCars = 0;

    public TextFont textRenderer, numberFont;
    public static Image speedImage, nitroBarImage, nitroLowImage, nitroFullImage, gearImage, pauseImage;

    public int speedImageHeight;

    private static int screenWidth, screenHeight;
    public boolean suspended;
    private long lastFrameTime = 0L;
    private int sleepAdjust = 3;
    public boolean firstPlaceFlag = false, timeUp = false, allOthersFinished = false, someCarAhead = false;
    public boolean eventPending = false;
    /**
     * -1 means no override. The key combos in updateFrame set 0 or 1, which ends the race and
     * forces the outcome in updateRace.
     */
    public int forcedChoice = -1;
    public static boolean unlocked = false;

    /**
     * timeLeft and timeElapsed are milliseconds moved by drawTimer; timeLeft below zero means time
     * is up. aheadThreshold is the track-position lead at which an opponent ends the player's race
     * in modes other than 0.
     */
    public static long timeLeft, timeElapsed, aheadThreshold;

    private static StringBuffer timeBuffer;
    public int outcome = -1;
    public long frameTime;

    /**
     * Progress through the two key sequences read in updateFrame; comboStep1 is the first step of
     * both.
     */
    public boolean comboStep1 = false, comboStep2 = false, comboStepB1 = false, comboStepB2 = false, comboStep3 = false,
            comboStepB3 = false, comboStep4 = false;

    public int racerCount;

    /**
     * readLevelInfo sets gapMode to 1 and gapLimit from setup[1]. estimateFinishTimes predicts by
     * distance left while gapMode is positive, and otherwise by how far a car gets before gapLimit
     * milliseconds.
     */
    public int gapMode;
    public int gapLimit;
    public long startPosition = 0L;
    /**
     * Car indices ordered from leader to last by updatePositions.
     */
    public int[] rankOrder;

    /**
     * Fixed-point phase advanced by advanceScroll and pulled back by 1.0 whenever it passes 1.0.
     */
    private long scrollPhase;
    /**
     * Running sum, count and mean of accepted frame times, see updateAverageFrame.
     */
    private long sampleCount, sampleTotal, averageFrameTime;
    /**
     * State of the black-band fade in renderFrame; static, so it carries over from one instance to
     * the next.
     */
    public static int fadeAttempts = 0;
    public static boolean fadeDone = false;

    public static long renderTime = 0L;

    /**
     * Smoothed needle angle in fixed point. It starts at 1.0, and drawSpeedGauge eases it toward a
     * target each frame.
     */
    private long gaugeValue;
    public boolean finishing;
    public int nitroY;
    /**
     * nextAction picks what happens when a fade ends: 0 restores the saved speed, 1 starts the
     * cruise, 2 stops the car. letterboxHeight is the height of each black cinematic band.
     */
    public int nextAction, letterboxHeight;
    public boolean awaitingFirst, secondPhase, thirdPhase;
    /**
     * Number of keys the next prompt demands, from 1 to 3; a failed or timed-out prompt drops it
     * back to 1.
     */
    public int sequenceStep;
    public boolean boostAllowed;
    public int overtakeCount;
    /**
     * Prompts passed since the last reset; the fourth queues award 9 and sets it back to 0.
     */
    public byte bonusCount;
    /**
     * Ticks of the start countdown in modes other than 0. It is 30 at load, and reaching 0 in
     * drawHud starts the race.
     */
    public int countdown;

    public int nitroWidth, nitroHeight;

    /**
     * True while the autopilot cruise runs after a failed prompt; in mode 0 it suspends collisions
     * and hides the timer.
     */
    public static boolean cruiseActive = false;

    public boolean signVisible;
    public Image hintImage;
    /**
     * True while the key prompt waits for input. Scoring, awards and the soft-key strip are held
     * back while it is set.
     */
    public static boolean showingPrompt = false;
    public Image signImage;
    public boolean scoreFloating;
    public String scoreText;
    /**
     * One frame counter shared by the fade, the prompt, the sign timeout and the nitro blink. Each
     * of them resets it when it takes over, so their timings interact.
     */
    public int animTimer;
    public int scoreFloatDuration;
    public static int pressCount;
    public AwardBanner awardBanner;
    /**
     * Queue of int[2] entries holding the award id and a started flag; drawAwards animates only
     * the first entry.
     */
    public Vector pendingAwards;

    public int scoreTextWidth, lastScore, awardAnimFrame, awardSpacing, scoreTimer;

    private Image targetImage, playerImage, aiImage;
    public int targetWidth, targetHeight, playerWidth, playerHeight, aiWidth, aiHeight, hudTop, gaugeY;

    /**
     * Pixels the HUD is pushed off screen while it slides in, also shown as the second countdown.
     * Scoring, awards, nitro and gear shifts wait until it reaches 0.
     */
    public int slideOffset;
    public static int speedValue;
    public long speedRaw;
    public static int displayedSpeed;
    private long targetFps;
    /**
     * Zone indices, -1 for none: currentZone is the event zone under the player this frame,
     * pendingZone the one from the last check, and activeZone the zone last left, whose parameters
     * drive prompts and cues.
     */
    public static int currentZone = -1;
    /**
     * lastZone is the cue zone found on the previous frame. inputMask is the key bit the open
     * prompt accepts; -1 before any prompt.
     */
    public int lastZone, inputMask;

    public static int pendingZone = -1;
    /**
     * lastKeyCode is the random index from nextKeyCode, shown as the hint label. prevKeyCode holds
     * the raw pick so the same index is not drawn twice running.
     */
    public int lastKeyCode, prevKeyCode;
    public boolean zoneChanged;
    public int keyAction;

    /**
     * One less than the number of prompt zones passed; it indexes start/end pairs in
     * track.sectionRanges, so it must be at least 0 before any section is read.
     */
    public int checkpointIndex;
    public static int activeZone = -1;
    public boolean zoneReady;
    /**
     * Cue captured on entering a cue zone; CueController.resumeCue restarts it after a passed
     * prompt.
     */
    public int cueSound;

    /**
     * Sets the starting HUD and sequence state, publishes itself through instance and caches the
     * screen size. The letterbox height starts at 5/32 of the screen height, 50 px on a 320 px
     * screen, until load step 10x sets it to 46. The text font is warmed up with "H".
     */
    public RaceController(TextFont textRenderer, TextFont secondaryFont) {
        new Point3();
        new Point3();
        this.gaugeValue = 1048576L;
        this.nextAction = -1;
        this.letterboxHeight = 0;
        this.awaitingFirst = true;
        this.secondPhase = false;
        this.thirdPhase = false;
        this.sequenceStep = 1;
        this.boostAllowed = false;
        this.overtakeCount = 0;
        this.bonusCount = 0;
        this.signVisible = false;
        this.scoreFloating = false;
        this.scoreFloatDuration = 20;
        this.awardBanner = null;
        this.pendingAwards = new Vector();
        this.awardSpacing = 3;
        this.targetImage = null;
        this.playerImage = null;
        this.aiImage = null;
        this.targetWidth = 0;
        this.targetHeight = 0;
        this.playerWidth = 0;
        this.playerHeight = 0;
        this.aiWidth = 0;
        this.aiHeight = 0;
        this.hudTop = 0;
        this.gaugeY = 0;
        this.targetFps = 0L;
        this.lastZone = -1;
        this.inputMask = -1;
        this.lastKeyCode = -1;
        this.prevKeyCode = -1;
        this.zoneChanged = true;
        this.keyAction = 0;
        this.checkpointIndex = -1;
        this.zoneReady = true;
        this.cueSound = -1;
        this.phase = 0;
        instance = this;
        screenHeight = GameConfig.screenHeight;
        screenWidth = GameConfig.screenWidth;
        this.letterboxHeight = screenHeight * 5 >> 5;
        this.textRenderer = textRenderer;
        this.textRenderer.preload("H");
    }

    /**
     * Runs one loading step. The step is divided by ten, so any value from 20 to 29 runs the same
     * case, and steps with no case do nothing. The cases depend on each other: 2x makes the object
     * table and stage, 3x loads the track into that stage and keeps the session, 4x places cars on
     * the loaded track, 5x reads the frame rate that throttleFrameTime divides by, 9x hands
     * everything to the renderer, and 10x resets per-race HUD state. Every call ends with a 5 ms
     * sleep.
     */
    public final void enterState(RaceSession session, int step, int unusedX, int unusedY, Graphics graphics) {
        GameConfig.score = 0;
        this.pendingAwards = new Vector();
        this.animTimer = 0;
        this.awardAnimFrame = 0;
        this.lastScore = 0;
        this.overtakeCount = 0;
        timeElapsed = 0L;
        this.forcedChoice = -1;
        switch (step / 10) {
            case 2:
                this.objects = new RaceObject[16];
                this.stage = new Renderer();
                Renderer.current.reset();
                break;
            case 3: {
                this.session = session;
                // The raw track bytes are taken out of the session before loading, so the session
                // no longer holds them afterwards.
                byte[] data = session.trackData;
                session.trackData = null;
                this.track = new Track();
                this.track.load(data, this.stage, session.context, false);
                this.startPosition = this.track.startPosition;
                break;
            }
            case 4:
                this.carNames = session.carNames;
                this.readLevelInfo(session.raceSetup, 0);
                this.spawnCars(this.startPosition);
                // Camera and tracker start from the player's grid spot.
                this.player.camera.follow(this.player.offset);
                this.player.tracker.moveTo(this.player.position.x, this.player.position.z);
                break;
            case 5:
                this.targetFps = new ConfigReader(Resources.readFile("/driver.cfg")).getLong("basic.fps");
                break;
            case 9:
                Renderer.current.attach(this.track, this.cars, session.context, this);
                break;
            case 10:
                this.countdown = 30;
                this.raceOver = false;
                CueController.soundSet = 1;
                this.sequenceStep = 1;
                cruiseActive = false;
                showingPrompt = false;
                // In mode 0 the player is already rolling, with boost not yet allowed and the HUD
                // 30 px off screen. Other modes start with boostAllowed and wait for the countdown
                // in drawHud.
                if (GameConfig.gameMode == 0) {
                    this.boostAllowed = false;
                    Car.raceStarted = true;
                    this.player.speed = 20000000L;
                    this.slideOffset = 30;
                } else {
                    this.boostAllowed = true;
                    this.slideOffset = 0;
                }
                this.bonusCount = 0;
                this.outcome = -1;
                GameConfig.raceWon = false;
                this.player.cinematic = false;
                this.player.awaitingInput = false;
                this.keyAction = 0;
                this.checkpointIndex = -1;
                activeZone = -1;
                pendingZone = -1;
                this.zoneReady = true;
                this.cueSound = -1;
                this.nextAction = -1;
                this.letterboxHeight = 46;
                this.awaitingFirst = true;
                this.secondPhase = false;
                this.thirdPhase = false;
                this.sequenceStep = 1;
                nitroBarImage = Resources.loadImage("nitro");
                nitroLowImage = Resources.loadImage("nitro1");
                nitroFullImage = Resources.loadImage("nitro2");
                this.nitroWidth = nitroBarImage.getWidth();
                this.nitroHeight = nitroBarImage.getHeight();
                if (GameConfig.gameMode == 0) {
                    gearImage = Resources.loadImage("gear");
                    speedImage = Resources.loadImage("speed");
                    this.speedImageHeight = speedImage.getHeight();
                    this.gearImageHeight = gearImage.getHeight();
                    this.gearImageWidth = gearImage.getWidth();
                }
                pauseImage = Resources.loadImage("pause");
                // HUD rows stack upward from the soft-key strip: the nitro bar sits one pixel
                // above it, and the gauge sits a gear image and another strip height higher, plus
                // 2 px.
                this.hudTop = screenHeight - GameConfig.softKeyHeight;
                this.nitroY = this.hudTop - this.nitroHeight - 1;
                this.gaugeY = this.hudTop - this.gearImageHeight - GameConfig.softKeyHeight + 2;
                pressCount = 0;
                this.awardBanner = new AwardBanner("awards");
                if (this.numberFont == null) {
                    this.numberFont = new TextFont("num", "num", -1);
                }
                // The unlock list starts with a -1 placeholder in slot 0, which updateRace skips
                // when merging unlocked items.
                GameConfig.unlockedItems = new int[]{-1};
                break;
            default:
                break;
        }
        try {
            Thread.sleep(5L);
        } catch (Exception e) {
        }
    }

    /**
     * setup holds two leading values, with setup[1] the gap limit, then three ints per opponent: a
     * base finish value and two waypoint values. For example, length 8 gives (8 - 2) / 3 = 2
     * opponents and racerCount 3 once the player is added. finishTimes[car][0] takes the base
     * values in car order, skipping the player's slot, and [1] is filled later by
     * estimateFinishTimes.
     */
    private void readLevelInfo(int[] setup, int playerIndex) {
        this.racerCount = (setup.length - 2) / 3;
        this.waypointData = new int[2 * this.racerCount];
        for (int i = 0; i < this.racerCount; ++i) {
            this.waypointData[i * 2] = setup[i * 3 + 1 + 2];
            this.waypointData[i * 2 + 1] = setup[i * 3 + 2 + 2];
        }
        ++this.racerCount;
        this.totalCars = this.racerCount;
        this.playerIndex = playerIndex;
        // Keeps the player slot inside the car array when the setup lists fewer racers.
        if (this.playerIndex >= this.racerCount) {
            this.playerIndex = this.racerCount - 1;
        }
        this.session.finishTimes = new int[this.racerCount][2];
        int opponent = 0;
        for (int car = 0; car < this.racerCount; ++car) {
            this.session.finishTimes[car] = new int[2];
            this.session.finishTimes[car][1] = 0;
            if (car == this.playerIndex) {
                this.session.finishTimes[car][0] = 0;
            } else {
                this.session.finishTimes[car][0] = setup[opponent * 3 + 0 + 2];
                ++opponent;
            }
        }
        this.gapMode = 1;
        this.gapLimit = setup[1];
    }

    /**
     * Takes each car out of the object table before dropping the references, so their slots can be
     * reused.
     */
    private void releaseCars() {
        if (this.cars != null) {
            for (int i = 0; i < this.cars.length; ++i) {
                this.unregisterObject(this.cars[i]);
                this.cars[i] = null;
            }
        }
        this.player = null;
        this.cars = null;
    }

    /**
     * Builds the grid so it ends at the start line. In fixed point, 125829120 is 120.0 and
     * 503316480 is 480.0 track units. With three racers the grid starts 360.0 back, wrapped into
     * [0, length), and car n sits 120.0 * n further on, so the highest index is nearest the line.
     * The wrap assumes the grid is shorter than the track.
     */
    private void spawnCars(long startPosition) {
        long gridStart;
        if (this.racerCount == 1) {
            gridStart = (startPosition - 503316480L + this.track.length) % this.track.length;
        } else {
            gridStart = (startPosition - 125829120L * this.racerCount + this.track.length) % this.track.length;
        }
        CueController.startOffset = gridStart;
        this.cars = new Car[this.racerCount];
        this.rankOrder = new int[this.racerCount];
        int opponent = 0;
        for (int car = 0; car < this.cars.length; ++car) {
            if (car == this.playerIndex) {
                this.player = new Car(this.track, this.session, this.carNames[0], this.timing, this.session.context, 0);
                this.cars[car] = this.player;
            } else {
                Car opponentCar = new Car(this.track, this.session, this.carNames[opponent + 1], this.timing, this.session.context, 1);
                if (GameConfig.gameMode == 1) {
                    opponentCar.aiControlled = true;
                }
                this.cars[car] = opponentCar;
                this.cars[car].setSkill(this.waypointData[2 * opponent + 0]);
                ++opponent;
            }
            new Marker();
            Point3 point;
            // Even cars go to one side and odd cars to the other, each 20 * width * n / 8 from the
            // centre; car 0 sits on the centre line.
            if (car % 2 == 0) {
                point = this.track.pointAt(gridStart + 125829120L * car, this.track.width * car / 8L * 20L, 0);
            } else {
                point = this.track.pointAt(gridStart + 125829120L * car, -(this.track.width * car / 8L) * 20L, 0);
            }
            // With followLeader set, even-numbered cars placed after the player share the player's
            // spot.
            if (this.followLeader && this.player != null && car != this.playerIndex && car % 2 == 0) {
                point.set(this.player.offset);
            }
            this.cars[car].offset.set(point);
            // Track progress, segment and lateral offset come from the grid point; the world
            // position adds the segment's offset to that point.
            long progress = this.track.progressAt(this.cars[car].offset.x, this.cars[car].offset.z, 0);
            this.cars[car].trackPos = progress;
            this.cars[car].lastTrackPos = progress;
            this.cars[car].startTrackPos = progress;
            int segment = this.track.segmentAt(progress, 0);
            this.cars[car].lateral = this.track.lateralOffset(this.cars[car].offset.x, this.cars[car].offset.z, segment);
            Point3 shift = this.track.segmentOffset(segment);
            this.cars[car].setPosition(this.cars[car].offset.x + shift.x, this.cars[car].offset.y, this.cars[car].offset.z + shift.z);
            this.cars[car].updateTransform();
            // Starting places follow grid order, so car 0 is last. Waits and launch delays grow
            // with the index: car 3 gets a waitTime of 6,000,000 and a launchDelay of 45.
            this.cars[car].place = this.racerCount - car;
            this.cars[car].lap = 1;
            this.cars[car].waitTime = this.cars[car].waitTimeLeft = car * 100000 * 20L;
            this.cars[car].launchDelay = 15 * car;
            // Neighbours are linked by index until updatePositions relinks them by rank.
            if (car > 0) {
                this.cars[car].behind = this.cars[car - 1];
                this.cars[car - 1].ahead = this.cars[car];
            }
            // Registered cars are stepped each frame by updateObjects.
            this.registerObject(this.cars[car]);
            this.rankOrder[car] = car;
        }
        this.previousPlace = this.player.place;
        // No car races yet; load step 10x (mode 0) or the countdown in drawHud sets this again.
        Car.raceStarted = false;
    }

    /**
     * True when first lies ahead of second along the looped track by less than forwardRange. For
     * example, length 1000, first 10 and second 990 give (10 - 990 + 1000) % 1000 = 20, so first
     * is 20 ahead across the wrap. Adding length keeps the dividend non-negative for positions
     * within the track.
     */
    public final boolean isWithin(long first, long second) {
        if ((first - second + this.track.length) % this.track.length < this.track.forwardRange) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Releases the renderer, images, fonts, cars and object table and clears the static instance.
     * It must come after the last frame, since every update method reads these fields. The gauge
     * images are only dropped in mode 0, the only mode that loads them.
     */
    public final void dispose() {
        if (Renderer.current != null) {
            Renderer.current.release();
            Renderer.current = null;
        }
        this.track = null;
        this.session = null;
        this.track = null;
        nitroBarImage = null;
        nitroLowImage = null;
        nitroFullImage = null;
        this.targetImage = null;
        this.playerImage = null;
        this.aiImage = null;
        this.textRenderer = null;
        this.numberFont = null;
        this.releaseCars();
        if (this.objects != null) {
            for (int i = 0; i < this.objects.length; ++i) {
                this.objects[i] = null;
            }
        }
        this.objects = null;
        this.stage = null;
        instance = null;
        this.session = null;
        if (GameConfig.gameMode == 0) {
            gearImage = null;
            speedImage = null;
        }
        System.gc();
    }

    // kare süresini hedef fps'e göre sınırlar
    private long throttleFrameTime() {
        long now = System.currentTimeMillis();
        // On the first call elapsed comes out as 0, which the floor below raises to the minimum.
        if (this.lastFrameTime == 0L) {
            this.lastFrameTime = now;
        }
        long elapsed = now - this.lastFrameTime;
        this.lastFrameTime = now;
        // The budget is the frame length for targetFps less 6 ms, and the floor is half of that.
        // At 20 fps the budget is 44 ms and the floor 22 ms. A 10 ms frame sleeps 12 ms and
        // reports 22, and a 60 ms frame reports 44, so the simulation step never exceeds the
        // budget. targetFps must be nonzero, which load step 5x ensures.
        long budget = 1000L / this.targetFps - 6L;
        long minimum = budget / 2L;
        if (elapsed < budget) {
            // sleepAdjust moves one step up on frames under three quarters of the budget and one
            // step down on frames over five quarters, staying between 1 and 6.
            if (elapsed < budget * 3L / 4L && this.sleepAdjust < 6) {
                ++this.sleepAdjust;
            }
            if (elapsed < minimum) {
                try {
                    Thread.sleep(minimum - elapsed);
                } catch (Exception e) {
                }
                elapsed = minimum;
            }
        }
        if (elapsed > budget) {
            if (elapsed > budget * 5L / 4L && this.sleepAdjust > 1) {
                --this.sleepAdjust;
            }
            elapsed = budget;
        }
        return elapsed;
    }

    /**
     * Counts eliminated cars. It is true only when exactly all but one car
     * are eliminated.
     */
    public final boolean onlyOneLeft() {
        int count = 0;

        for (int i = 0; i < this.cars.length; ++i) {
            if (this.cars[i].eliminated) {
                ++count;
            }
        }

        // The count includes the player, so with four cars this holds at exactly three eliminated.
        if (count == this.cars.length - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs last in each race frame. Before the finish it checks the current mode's end conditions
     * and sets player.finished. Afterwards it works out the outcome from the level and queues the
     * end-of-race awards once. Once the player has slowed to 100000 or less and no award is still
     * showing, it stores the results, merges unlocks, advances the level on a win and saves the
     * profile.
     */
    public final void updateRace(int keys, Graphics graphics) {
        // lastScore is the score before the latest addScore, so this fires on the addition that
        // carries total plus score past 10000, or past 5000. Copying the score into lastScore
        // stops it firing again. Example: total 9900 with the score going from 50 to 150 crosses
        // 10000 once.
        if (GameConfig.profile.totalScore + this.lastScore <= 10000 && GameConfig.profile.totalScore + GameConfig.score > 10000) {
            this.lastScore = GameConfig.score;
            this.queueAward(7);
        } else if (GameConfig.profile.totalScore + this.lastScore <= 5000 && GameConfig.profile.totalScore + GameConfig.score > 5000) {
            this.lastScore = GameConfig.score;
            this.queueAward(6);
        }
        if (!this.player.finished) {
            // Opponents past the finish are marked done; index 0 is skipped as the player's slot.
            for (int car = 1; car < this.cars.length; ++car) {
                if (this.cars[car].trackPos > this.track.finishPosition) {
                    this.cars[car].finished = true;
                }
            }
            // Kept true while racing, so the end-of-race block below runs once, on the first frame
            // after the finish.
            this.eventPending = true;
            if (GameConfig.gameMode == 0) {
                if (timeLeft < 0L) {
                    this.player.finished = true;
                    this.timeUp = true;
                } else {
                    this.timeUp = false;
                    if (this.player.trackPos > this.track.finishPosition) {
                        this.player.finished = true;
                        pressCount = 0;
                    }
                }
                // A forced outcome ends the race in mode 0 even when time and distance would not.
                if (this.forcedChoice != -1) {
                    this.player.finished = true;
                }
                if (this.player.finished) {
                    this.player.awaitingInput = false;
                    this.player.cinematic = false;
                    showingPrompt = false;
                    cruiseActive = false;
                    this.finishing = false;
                    this.zoneReady = false;
                    this.slideOffset = 0;
                }
            } else if (GameConfig.gameMode == 1) {
                if (timeLeft < 0L) {
                    this.player.finished = true;
                    this.timeUp = true;
                } else {
                    this.timeUp = false;
                    if (!this.player.finished) {
                        for (int car = 1; car < this.cars.length; ++car) {
                            // An opponent that leads the player by aheadThreshold or more ends the
                            // race, and someCarAhead then counts as a loss in the outcome table.
                            if (this.cars[car].trackPos - this.player.trackPos >= aheadThreshold) {
                                this.player.finished = true;
                                this.someCarAhead = true;
                                break;
                            }
                        }
                    }
                    if (!this.player.finished) {
                        // Every rival eliminated ends the race with allOthersFinished set, the
                        // only way to win levels 0, 2, 6 and 8.
                        if (this.onlyOneLeft()) {
                            this.player.finished = true;
                            this.allOthersFinished = true;
                        } else {
                            if (this.player.trackPos > this.track.finishPosition) {
                                this.player.finished = true;
                            }
                            this.allOthersFinished = false;
                        }
                    }
                }
            } else {
                if (timeLeft < 0L) {
                    this.player.finished = true;
                    this.timeUp = true;
                } else {
                    this.timeUp = false;
                    if (!this.player.finished) {
                        for (int car = 1; car < this.cars.length; ++car) {
                            if (this.cars[car].trackPos - this.player.trackPos >= aheadThreshold) {
                                this.player.finished = true;
                                this.someCarAhead = true;
                                break;
                            }
                        }
                    }
                }
                if (!this.player.finished) {
                    this.someCarAhead = false;
                    // Crossing the line records whether the player was first, which is the win
                    // condition for levels 3 and 5.
                    if (this.player.trackPos > this.track.finishPosition) {
                        this.player.finished = true;
                        if (this.player.place != 1) {
                            this.firstPlaceFlag = false;
                        } else {
                            this.firstPlaceFlag = true;
                        }
                    }
                }
            }
            // The stunt award is given at most once per profile.
            if (GameConfig.profile.stuntAwarded == 0 && this.player.stuntDone) {
                this.queueAward(11);
                GameConfig.profile.stuntAwarded = 1;
            }
            // With a forced outcome this frame returns early; the finished branch applies the
            // override on the next frame.
            if (this.forcedChoice != -1) {
                this.player.finished = true;
                return;
            }
        } else {
            // Outcome table by level, recomputed on every frame after the finish. Levels 0, 2, 6
            // and 8 win only with all rivals out and neither a timeout nor a leading rival. Levels
            // 1, 4 and 7 win unless time ran out. Levels 3 and 5 win only when first across the
            // line with neither a timeout nor a leading rival. Any other level keeps the previous
            // outcome.
            switch (GameConfig.profile.level) {
                case 0:
                case 2:
                case 6:
                case 8:
                    if (!this.someCarAhead && !this.timeUp) {
                        if (this.allOthersFinished) {
                            this.outcome = 0;
                            GameConfig.raceWon = true;
                            break;
                        }
                        this.outcome = 1;
                        GameConfig.raceWon = false;
                        break;
                    }
                    this.outcome = 1;
                    GameConfig.raceWon = false;
                    break;
                case 1:
                case 4:
                case 7:
                    if (!this.timeUp) {
                        this.outcome = 0;
                        GameConfig.raceWon = true;
                        break;
                    }
                    this.outcome = 1;
                    GameConfig.raceWon = false;
                    break;
                case 3:
                case 5:
                    if (!this.someCarAhead && !this.timeUp) {
                        if (this.firstPlaceFlag) {
                            this.outcome = 0;
                            GameConfig.raceWon = true;
                            break;
                        }
                        this.outcome = 1;
                        GameConfig.raceWon = false;
                        break;
                    }
                    this.outcome = 1;
                    GameConfig.raceWon = false;
                    break;
                default:
                    break;
            }
            // The final place is stored before forcedChoice overrides the outcome from the table.
            GameConfig.raceResults[1] = this.player.place;
            if (this.forcedChoice == 0) {
                this.outcome = 0;
                GameConfig.raceWon = true;
            } else if (this.forcedChoice == 1) {
                this.outcome = 1;
                GameConfig.raceWon = false;
            }
            // Runs once: stops the shake, marks every car finished so ranking timers stop, and
            // queues awards for a fast time, level 7, a high or low displayed speed on a win, and
            // a score of 1500 or more.
            if (this.eventPending) {
                if (this.player.finished) {
                    this.player.shaking = false;
                }
                for (int car = 0; car < this.cars.length; ++car) {
                    this.cars[car].finished = true;
                }
                if (GameConfig.gameMode == 1) {
                    if (timeElapsed < 140000L && GameConfig.profile.level == 0 && GameConfig.raceWon) {
                        this.queueAward(3);
                    }
                } else if (GameConfig.gameMode == 0) {
                    if (timeElapsed <= 85000L) {
                        this.queueAward(2);
                    }
                    if (GameConfig.profile.level == 7 && GameConfig.raceWon) {
                        this.queueAward(5);
                    }
                }
                if (displayedSpeed >= 180 && GameConfig.raceWon) {
                    this.queueAward(0);
                }
                if (displayedSpeed <= 70 && GameConfig.raceWon) {
                    this.queueAward(1);
                }
                if (GameConfig.score >= 1500) {
                    this.queueAward(12);
                }
                this.eventPending = false;
            }
            // The wrap-up waits until the car has slowed and the award queue is empty, so each
            // banner's bonus is in the score before it is stored.
            if (this.player.speed <= 100000L && this.pendingAwards.size() == 0) {
                this.raceOver = true;
                raceEnded = true;
                GameConfig.setState((byte) 13);
                unlocked = GameConfig.checkUnlocks();
                if (unlocked) {
                    // Appends the unlocked items after the owned ones, skipping the placeholder in
                    // slot 0: items {3, 5} and unlocked {-1, 7} give {3, 5, 7}.
                    int itemCount = GameConfig.profile.items.length;
                    int unlockedCount = GameConfig.unlockedItems.length;
                    int[] merged = new int[itemCount + unlockedCount - 1];
                    for (int i = 0; i < itemCount; ++i) {
                        merged[i] = GameConfig.profile.items[i];
                    }
                    for (int i = 0; i < unlockedCount - 1; ++i) {
                        merged[i + itemCount] = GameConfig.unlockedItems[i + 1];
                    }
                    GameConfig.profile.items = merged;
                }
                // A win adds the race score to the total and unlocks the next level unless this
                // was the last one.
                if (this.outcome == 0) {
                    GameConfig.profile.totalScore += GameConfig.score;
                    GameConfig.profile.lastLevel = GameConfig.profile.level;
                    if (GameConfig.profile.level < GameConfig.profile.levelCount - 1) {
                        ++GameConfig.profile.level;
                        GameConfig.profile.levelUnlocked[GameConfig.profile.level] = 1;
                    }
                }
                Resources.saveRecord("FF6_DATA", GameConfig.profile.toBytes());
            }
        }
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths. For example, 83456 gives 83 s, so
     * minutes 01 and seconds 23, and 8345 % 100 = 45 hundredths, for 01:23:45. Zero or negative
     * input returns 00:00:00, which is how an expired timeLeft shows. Minutes are not capped, so
     * 100 or more print three digits.
     */
    public static final String formatTime(int millis) {
        timeBuffer = new StringBuffer();
        if (millis <= 0) {
            return "00:00:00";
        } else {
            String minutes = twoDigits(millis / 1000 / 60);
            String seconds = twoDigits(millis / 1000 % 60);
            String hundredths = twoDigits(millis / 10 % 100);
            timeBuffer.append(minutes);
            timeBuffer.append(":");
            timeBuffer.append(seconds);
            timeBuffer.append(":");
            timeBuffer.append(hundredths);
            return timeBuffer.toString();
        }
    }

    /**
     * Pads 0 to 9 with a leading zero; negative values are made positive first.
     */
    private static String twoDigits(int value) {
        if (value < 0) {
            value = -value;
        }

        return value < 10 ? (new StringBuffer()).append("0").append(value).toString() : String.valueOf(value);
    }

    /**
     * Moves timeLeft down and timeElapsed up by FrameTimer.delta, then draws timeLeft centred a
     * quarter of the way down the screen. In mode 0 the clocks run only after the start and once
     * the HUD has slid in; they keep running while a prompt, fade or cinematic hides the digits.
     * Other modes count from the end of the countdown and always draw. Nothing runs once the
     * player has finished, which freezes both clocks.
     */
    public final void drawTimer(Graphics graphics, TextFont font, long delta) {
        if (this.player.finished) {
            return;
        }
        if (GameConfig.gameMode == 0) {
            if (!this.player.finished && Car.raceStarted && this.slideOffset <= 0) {
                timeLeft -= FrameTimer.delta;
                timeElapsed += FrameTimer.delta;
            }
            if (!this.player.cinematic && !this.finishing) {
                if (showingPrompt) {
                    return;
                }
                if (!this.player.fading && !this.player.cinematic && !this.player.awaitingInput && !this.player.finished
                        && this.slideOffset <= 0) {
                    this.numberFont.drawAligned(graphics, screenWidth >> 1, (screenHeight >> 2) - 0, formatTime((int) timeLeft), 2049);
                }
            }
        } else {
            if (!this.player.finished && Car.raceStarted) {
                timeLeft -= FrameTimer.delta;
                timeElapsed += FrameTimer.delta;
            }
            this.numberFont.drawAligned(graphics, screenWidth >> 1, (screenHeight >> 2) - 0, formatTime((int) timeLeft), 2049);
        }
    }

    /**
     * Frame entry point; while suspended only the shake flag is updated. The order in phase 0
     * matters. The frame time is measured and averaged first, the world steps with it and the
     * ranks update. Then the scene and HUD are drawn and input for the combos and nitro is read.
     * updateRace comes last so it sees this frame's positions.
     */
    public final void updateFrame(Graphics graphics, int keys) {
        if (!this.player.shaking && (!this.finishing || this.player.finished)) {
            GameConfig.screenShake = false;
        } else {
            GameConfig.screenShake = true;
        }
        if (this.suspended) {
            return;
        }
        switch (this.phase) {
            case 0:
                this.frameTime = this.throttleFrameTime();
                // The step used is the running mean rather than this frame's own length, which
                // smooths out spikes.
                this.frameTime = this.updateAverageFrame(this.frameTime);
                // Milliseconds become fixed-point seconds: 40 ms gives 40 * 1048576 / 1000 =
                // 41943.
                this.advanceScroll(keys, this.frameTime * 1048576L / 1000L);
                // In mode 2 ranking and the race clock freeze once the player finishes.
                if (GameConfig.gameMode == 2) {
                    if (!this.player.finished) {
                        this.updatePositions(this.frameTime, true);
                    }
                } else {
                    this.updatePositions(this.frameTime, true);
                }
                this.renderFrame(graphics, keys);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // gizli tuş kombinasyonları yarışı kazanılmış ya da kaybedilmiş sayar
                if ((keys & 0x800) != 0) {
                    FrameTimer.click();
                    this.comboStep1 = true;
                }
                // Each step needs the flag before it. All steps are tested in one pass, so several
                // bits held in one frame advance several steps, and other keys do not clear
                // progress.
                if ((keys & 2) != 0 && this.comboStep1) {
                    FrameTimer.click();
                    this.comboStep2 = true;
                }
                if ((keys & 0x80) != 0 && this.comboStep2) {
                    FrameTimer.click();
                    this.comboStep3 = true;
                }
                if ((keys & 0x400) != 0 && this.comboStep3) {
                    FrameTimer.click();
                    this.comboStep4 = true;
                }
                if ((keys & 1) != 0 && this.comboStep4) {
                    this.forcedChoice = 0;
                    this.comboStep4 = false;
                    this.comboStep3 = false;
                    this.comboStep2 = false;
                    this.comboStep1 = false;
                }
                // The second sequence shares comboStep1 with the first and clears it when it
                // completes.
                if ((keys & 8) != 0 && this.comboStep1) {
                    FrameTimer.click();
                    this.comboStepB1 = true;
                }
                if ((keys & 0x200) != 0 && this.comboStepB1) {
                    FrameTimer.click();
                    this.comboStepB2 = true;
                }
                if ((keys & 1) != 0 && this.comboStepB2) {
                    FrameTimer.click();
                    this.comboStepB3 = true;
                }
                if ((keys & 0x400) != 0 && this.comboStepB3) {
                    this.forcedChoice = 1;
                    this.comboStepB3 = false;
                    this.comboStepB2 = false;
                    this.comboStepB1 = false;
                    this.comboStep1 = false;
                }
                // A fade blacks out the screen until animTimer passes 8. On that frame nextAction
                // picks what follows, and at tick 2 the cruise or stop target is set.
                if (this.player.fading) {
                    ++this.animTimer;
                    if (this.animTimer > 8) {
                        this.animTimer = 0;
                        this.player.fading = false;
                        switch (this.nextAction) {
                            case 0:
                                this.player.speed = this.player.savedSpeed;
                                break;
                            case 1:
                                cruiseActive = true;
                                this.animTimer = this.letterboxHeight;
                                this.player.awaitingInput = false;
                                // Cruise: a fixed speed, a side chosen from the zone's parameter 3
                                // (two values pick right and left, any other keeps the previous
                                // side), a lateral offset of a quarter track width to that side,
                                // and autopilot on.
                                this.player.speed = 30526900L;
                                if (Track.zoneParams[activeZone][3] == 48) {
                                    this.player.sideRight = true;
                                } else if (Track.zoneParams[activeZone][3] == 49) {
                                    this.player.sideRight = false;
                                }
                                this.player.lateral = this.player.sideRight ? this.track.width / 4L * 20L : -this.track.width / 4L * 20L;
                                this.player.autopilot = true;
                                break;
                            case 2:
                                this.player.autopilot = false;
                                this.player.speed = 0L;
                                this.player.gear = 1;
                                this.player.lateral = 0L;
                                break;
                            default:
                                break;
                        }
                        this.player.shaking = false;
                    }
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (this.animTimer == 2) {
                        switch (this.nextAction) {
                            case 1:
                                CueController.playCue(Track.zoneParams[activeZone][0] - 48, false);
                                this.player.targetActive = true;
                                // The autopilot aims at the start of the current section for a
                                // cruise and at its end for a stop; checkpointIndex selects the
                                // pair.
                                this.player.targetPosition = this.track.sectionRanges[this.checkpointIndex * 2] * 1048576L;
                                break;
                            case 2:
                                this.player.targetActive = true;
                                this.player.lateral = 0L;
                                this.player.targetPosition = this.track.sectionRanges[this.checkpointIndex * 2 + 1] * 1048576L;
                                CueController.playCue(Track.zoneParams[activeZone][0] - 48, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // A burst needs a full bar of 1000, boostAllowed, a started and unfinished race,
                // no prompt, cinematic or cruise, and a finished slide-in. Keys are zeroed once
                // the press is taken.
                if (!this.player.cinematic && !this.player.awaitingInput && !showingPrompt && !cruiseActive
                        && !this.player.cinematic && !Car.sequenceDone && (keys & 0x10000) != 0 && this.slideOffset <= 0) {
                    keys = 0;
                    FrameTimer.click();
                    if (this.player.nitro >= 1000 && this.boostAllowed && !this.player.finished && Car.raceStarted) {
                        ++pressCount;
                        --this.player.nitro;
                        // (pressCount + 3) % 3 equals pressCount % 3 here, so award 4 is queued on
                        // every third burst.
                        if ((pressCount + 3) % 3 == 0) {
                            this.queueAward(4);
                        }
                        this.addScore(4);
                        this.player.fireNitro();
                    }
                }
                this.updateRace(keys, graphics);
                break;
            case 3:
                return;
            default:
                break;
        }
    }

    // sıralamayı ilerlemeye göre günceller
    private void updatePositions(long step, boolean countTime) {
        for (int rank = 0; rank < this.racerCount; ++rank) {
            for (int other = rank + 1; other < this.racerCount; ++other) {
                // Exchange sort, highest score first. Live cars score their trackPos and
                // eliminated cars its negative; an eliminated car at 0 scores -1.0 so it falls
                // below a live car at 0. Example: A at 5.0, B at 8.0 and C eliminated at 9.0 sort
                // as B, A, C.
                long scoreA = this.cars[this.rankOrder[rank]].eliminated ? -this.cars[this.rankOrder[rank]].trackPos : this.cars[this.rankOrder[rank]].trackPos;
                long scoreB = this.cars[this.rankOrder[other]].eliminated ? -this.cars[this.rankOrder[other]].trackPos : this.cars[this.rankOrder[other]].trackPos;
                if (scoreA == 0L && this.cars[this.rankOrder[rank]].eliminated) {
                    scoreA = -1048576L;
                }
                if (scoreB == 0L && this.cars[this.rankOrder[other]].eliminated) {
                    scoreB = -1048576L;
                }
                if (scoreA < scoreB) {
                    int swap = this.rankOrder[rank];
                    this.rankOrder[rank] = this.rankOrder[other];
                    this.rankOrder[other] = swap;
                }
            }
            // Each unfinished car's elapsed time grows by this step.
            if (!this.cars[this.rankOrder[rank]].finished) {
                Car car = this.cars[this.rankOrder[rank]];
                car.elapsed = (int) (car.elapsed + step);
            }
        }
        // Places and ahead/behind links are rebuilt from the sorted order; the leader has no car
        // ahead and the last car none behind.
        for (int rank = 0; rank < this.racerCount; ++rank) {
            this.cars[this.rankOrder[rank]].place = rank + 1;
            this.cars[this.rankOrder[rank]].ahead = rank - 1 < 0 ? null : this.cars[this.rankOrder[rank - 1]];
            this.cars[this.rankOrder[rank]].behind = rank + 1 >= this.racerCount ? null : this.cars[this.rankOrder[rank + 1]];
        }
        if (countTime && !this.player.finished) {
            this.raceTimer = (int) (this.raceTimer + step);
        }
        // Once the player is done, unfinished opponents get a predicted result. Those cars are
        // then marked finished, so each one is predicted only once.
        if (this.player.finished) {
            this.estimateFinishTimes();
        }
    }

    private long carProgress(int index) {
        return this.cars[index].distanceCovered();
    }

    // yarışı bitirmemiş rakiplerin bitiş sürelerini tahmin eder
    private void estimateFinishTimes() {
        for (int car = 0; car < this.racerCount; ++car) {
            if (car != this.playerIndex && !this.cars[car].finished) {
                if (this.gapMode > 0) {
                    long covered = this.carProgress(car);
                    long progress = covered < 0L ? 0L : covered;
                    // Distance mode: the total is gapMode times length / 20, and the rest is
                    // covered at half of maxSpeed scaled by the fixed-point speedFactor. Example:
                    // 600 left at a speed term of 30 per second adds 20000 ms to raceTimer. The
                    // speed term must be nonzero.
                    long total = this.gapMode * this.track.length / 20L;
                    long remaining = total - progress;
                    long remainingTime = remaining * 1000L / (this.cars[car].maxSpeed / 2L * this.cars[car].speedFactor >> 20);
                    this.session.finishTimes[car][1] = this.raceTimer + (int) remainingTime;
                } else {
                    long covered = this.carProgress(car);
                    long progress = covered < 0L ? 0L : covered;
                    // Limit mode: the distance reached by gapLimit milliseconds at that same
                    // speed, stored as whole units by shifting out 20 bits.
                    long timeLeftToLimit = this.gapLimit - this.raceTimer;
                    long extra = (this.cars[car].maxSpeed / 2L * this.cars[car].speedFactor >> 20) * timeLeftToLimit / 1000L;
                    this.session.finishTimes[car][1] = (int) (progress + extra >> 20);
                }
                this.cars[car].finished = true;
            }
        }
    }

    /**
     * Advances scrollPhase, passes the frame's keys through the shared TimingState, then steps the
     * world.
     */
    private void advanceScroll(int keys, long step) {
        this.scrollPhase += step;
        if (this.scrollPhase > 1048576L) {
            this.scrollPhase -= 1048576L;
        }
        this.timing.input = keys;
        this.stepWorld(step);
    }

    /**
     * Objects are updated before cars collide, so contacts are resolved on this frame's positions.
     */
    private void stepWorld(long step) {
        this.updateObjects(step);
        this.updateCars(step);
    }

    /**
     * Collision pushes come before the player's input handling and move, so the player moves from
     * the corrected position.
     */
    private void updateCars(long step) {
        this.handleCollisions(step);
        this.player.updateInput();
        this.player.move(step);
    }

    // araçlar arası çarpışma
    private void handleCollisions(long step) {
        // In mode 0 no contacts are handled during cinematics, prompts or the cruise.
        if (GameConfig.gameMode == 0 && (this.player.cinematic || showingPrompt || cruiseActive)) {
            return;
        }
        int contact = 0;
        // Each pair is tested once as boxes in track space: along the track by half lengths and
        // across it by half widths.
        for (int first = 0; first < this.cars.length; ++first) {
            for (int second = first + 1; second < this.cars.length; ++second) {
                Car carA = this.cars[first];
                Car carB;
                if ((carB = this.cars[second]) != null && carA != null) {
                    long halfLengthB = (carB.frontLength + carB.rearLength) / 2L;
                    long halfWidthB = carB.width / 2L;
                    long halfLengthA = (carA.frontLength + carA.rearLength) / 2L;
                    long halfWidthA = carA.width / 2L;
                    long tiltA = 0L;
                    // Only the player widens with tilt: tiltFactors scales the half width, the
                    // sign follows tilt, the centre moves by half of it and the extent grows by
                    // all of it.
                    if (carA == this.player) {
                        tiltA = halfWidthA * Car.tiltFactors[Math.abs(carA.tilt)] >> 20;
                        if (carA.tilt < 0) {
                            tiltA = -tiltA;
                        }
                    }
                    long centerA = carA.lateral + tiltA / 2L;
                    long extentA = halfWidthA + Math.abs(tiltA);
                    long tiltB = 0L;
                    if (carB == this.player) {
                        tiltB = halfWidthB * Car.tiltFactors[Math.abs(carB.tilt)] >> 20;
                        if (carB.tilt < 0) {
                            tiltB = -tiltB;
                        }
                    }
                    long centerB = carB.lateral + tiltB / 2L;
                    long extentB = halfWidthB + Math.abs(tiltB);
                    long gap;
                    // The along-track gap takes the shorter way round the loop: on a track of
                    // length 1000, positions 10 and 990 give 20, not 980.
                    if ((gap = Math.abs(carA.trackPos - carB.trackPos)) > this.track.length / 2L) {
                        gap = this.track.length - gap;
                    }
                    long sideGap = Math.abs(centerA - centerB);
                    long overlap = gap - (halfLengthA + halfLengthB);
                    long sideOverlap = sideGap - (extentA + extentB);
                    // Contact needs both overlaps negative.
                    if (overlap < 0L && sideOverlap < 0L && instance.collisionsEnabled) {
                        Car other = null;
                        // Only pairs with a type 0 car can score or count as contact. If the other
                        // car is type 1 with no health left, the pair is skipped entirely,
                        // including the push.
                        if (carA.type == 0 || carB.type == 0) {
                            Car rammer;
                            if (carA.type == 0) {
                                rammer = carA;
                                other = carB;
                            } else {
                                rammer = carB;
                                other = carA;
                            }
                            if (other == null || other.type == 1 && other.health <= 0) {
                                continue;
                            }
                            int rammed = 0;
                            // A ram counts only when the other car is at least 20.0 units ahead of
                            // the rammer. Mode 1 takes health, and a car brought to zero scores
                            // bonus 1 and is knocked out with direction 3 when the rammer's
                            // lateral is lower, else 2.
                            if (other.trackPos - rammer.trackPos >= 20971520L) {
                                rammed = 1;
                                if (GameConfig.gameMode == 1) {
                                    other.health -= this.hitDamage;
                                }
                                if (rammer.lateral < other.lateral) {
                                    if (other.health <= 0) {
                                        this.addScore(1);
                                        this.knockOut(other, 3);
                                    }
                                } else if (other.health <= 0) {
                                    this.addScore(1);
                                    this.knockOut(other, 2);
                                }
                            }
                            if (rammer != null && rammed != 0) {
                                rammer.onHit(0);
                            }
                            // Records contact involving a type 0 car so the phone vibrates once
                            // after the loop.
                            contact = 1;
                        }
                        long pushA = carA.pushForce();
                        long pushB = carB.pushForce();
                        if (!carA.finished && !carB.finished) {
                            carA.collided = true;
                            carB.collided = true;
                            Car.lastHitCar = other;
                            // When the along-track gap exceeds the side gap, the cars separate
                            // along the track. The car found ahead by isWithin moves on by the
                            // overlap and the other moves back, and their speeds change by 12
                            // times pushForce scaled by the step. overlap is negative, so
                            // subtracting it moves a car forward.
                            if (gap > sideGap) {
                                if (this.isWithin(carA.trackPos, carB.trackPos)) {
                                    carA.trackPos = (carA.trackPos - overlap + this.track.length) % this.track.length;
                                    carB.trackPos = (carB.trackPos + overlap + this.track.length) % this.track.length;
                                    carA.speed += 12L * pushA * step >> 20;
                                    carB.speed -= 12L * pushB * step >> 20;
                                } else {
                                    carA.trackPos = (carA.trackPos + overlap + this.track.length) % this.track.length;
                                    carB.trackPos = (carB.trackPos - overlap + this.track.length) % this.track.length;
                                    carA.speed -= 12L * pushA * step >> 20;
                                    carB.speed += 12L * pushB * step >> 20;
                                }
                            }
                            // Sideways, each car moves three quarters of the overlap away from the
                            // other, so an overlap of 4.0 becomes a gap of 2.0.
                            if (carA.lateral < carB.lateral) {
                                carA.lateral += sideOverlap * 3L / 4L;
                                carB.lateral -= sideOverlap * 3L / 4L;
                            } else {
                                carA.lateral -= sideOverlap * 3L / 4L;
                                carB.lateral += sideOverlap * 3L / 4L;
                            }
                        }
                        // Offsets are rebuilt from the track coordinates, with lateral passed
                        // negated, whether or not either car has finished.
                        carA.offset.set(this.track.pointAt(carA.trackPos, -carA.lateral, carA.elevation));
                        carB.offset.set(this.track.pointAt(carB.trackPos, -carB.lateral, carB.elevation));
                    }
                } else {
                    System.out.println("   null  ");
                }
            }
        }
        if (contact != 0) {
            FrameTimer.vibrate(100);
        }
    }

    /**
     * Marks a car wrecked, with no health and AI control off. Direction 2 sets crashRight, 3
     * clears it, and 1 or any other value leaves it unchanged.
     */
    private void knockOut(Car car, int direction) {
        car.aiControlled = false;
        car.health = 0;
        car.wrecked = true;
        switch (direction) {
            case 1:
                return;
            case 2:
                car.crashRight = true;
                return;
            case 3:
                car.crashRight = false;
                break;
            default:
                break;
        }
    }

    /**
     * Running mean of frame times between 1 and 999 ms; other samples return the current mean
     * unchanged. Samples of 40 and 50 give 45. The mean covers every accepted frame since
     * construction.
     */
    private long updateAverageFrame(long elapsed) {
        if (elapsed > 0L && elapsed < 1000L) {
            this.sampleTotal += elapsed;
            this.sampleCount += 1L;
            this.averageFrameTime = this.sampleTotal / this.sampleCount;
            return this.averageFrameTime;
        }
        return this.averageFrameTime;
    }

    /**
     * Draws the stage, timing it into renderTime, then the HUD. While collisionsEnabled is false,
     * black bands close in from top and bottom by 5 px a frame up to 30 px. At 30 the first pass
     * sleeps 700 ms with the bands held, and the second sets fadeDone so later frames draw the HUD
     * again. Turning collisions back on resets the fade.
     */
    private void renderFrame(Graphics graphics, int keys) {
        renderTime = System.currentTimeMillis();
        this.stage.render(graphics);
        renderTime = System.currentTimeMillis() - renderTime;
        if (instance.collisionsEnabled) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.drawHud(graphics, keys);
            fadeStep = 0;
            fadeDone = false;
            return;
        }
        if (!fadeDone) {
            if (fadeStep >= 30) {
                ++fadeAttempts;
                if (fadeAttempts < 2) {
                    try {
                        Thread.sleep(700L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    fadeStep = 30;
                } else {
                    fadeAttempts = 0;
                    fadeDone = true;
                    fadeStep = 0;
                }
            } else {
                fadeStep += 5;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - fadeStep, screenWidth, fadeStep);
            graphics.fillRect(0, 0, screenWidth, fadeStep);
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.drawHud(graphics, keys);
    }

    private void drawCountdown(Graphics graphics, int ticks, TextFont font) {
        if (ticks > 0 && ticks <= 7) {
            font.drawAligned(graphics, screenWidth >> 1, screenHeight >> 1, GameConfig.texts.lines[72], 1025);
            return;
        }
        if (ticks > 7 && ticks <= 15) {
            font.drawAligned(graphics, screenWidth >> 1, screenHeight >> 1, "1", 1025);
            return;
        }
        if (ticks > 15 && ticks <= 22) {
            font.drawAligned(graphics, screenWidth >> 1, screenHeight >> 1, "2", 1025);
            return;
        }
        if (ticks > 22 && ticks <= 30) {
            font.drawAligned(graphics, screenWidth >> 1, screenHeight >> 1, "3", 1025);
        }
    }

    /**
     * Draws the overlays and runs HUD-driven game logic. The order is countdown, result text,
     * shake reset and awards. Once boostAllowed is set it adds overtake scoring, the key prompt,
     * the cruise finish, the gauges and the timer. The soft-key strip comes last.
     */
    private void drawHud(Graphics graphics, int keys) {
        if (GameConfig.gameMode != 0 && this.countdown > 0) {
            this.drawCountdown(graphics, this.countdown, this.textRenderer);
            // The race only starts once the HUD has been drawn for 30 frames, since the countdown
            // ticks here.
            if (--this.countdown == 0) {
                Car.raceStarted = true;
            }
        }
        if (this.player.finished) {
            if (this.outcome == 1) {
                this.textRenderer.drawAligned(graphics, screenWidth >> 1, screenHeight >> 2, GameConfig.texts.lines[30], 1025);
            } else if (this.outcome == 0) {
                this.textRenderer.drawAligned(graphics, screenWidth >> 1, screenHeight >> 2, GameConfig.texts.lines[29], 1025);
            }
        }
        // Shifts the origin back by the shake offset and zeroes it, so the overlays after this
        // draw without shake.
        if (this.player.shaking || this.finishing) {
            graphics.translate(-GameConfig.shakeX, -GameConfig.shakeY);
            GameConfig.shakeX = 0;
            GameConfig.shakeY = 0;
        }
        this.drawAwards(graphics, screenWidth >> 1, screenHeight * 3 >> 2, this.textRenderer);
        // In mode 0 boostAllowed stays false until a boost zone in checkZones sets it, so none of
        // this HUD shows before then.
        if (this.boostAllowed) {
            this.drawCountdown(graphics, this.slideOffset, this.textRenderer);
            if (this.phase == 0) {
                // A lower place number means an overtake: bonus 0 each time and award 8 on every
                // fourth.
                if (this.player.place < this.previousPlace) {
                    ++this.overtakeCount;
                    if (this.overtakeCount == 4) {
                        this.queueAward(8);
                        this.overtakeCount = 0;
                    }
                    this.addScore(0);
                }
                this.previousPlace = this.player.place;
                if (showingPrompt) {
                    this.drawSign(graphics);
                    // animTimer, advanced by drawSign, gives the prompt a few frames before keys
                    // count. The expected key passes the step; any other key fails the prompt and
                    // starts a fade into the cruise.
                    if (this.animTimer >= 3) {
                        if ((keys & this.inputMask) != 0) {
                            keys = 0;
                            FrameTimer.click();
                            // sequenceStep sets how many keys a zone demands: one in phase 1, two
                            // in phase 2, three in phase 3. awaitingFirst, secondPhase, thirdPhase
                            // track progress, and checkZones re-arms them at each new zone.
                            switch (this.sequenceStep) {
                                // A passed final key resumes the run: the saved speed and cue come
                                // back, the autopilot aims at the zone's resume point, and zone
                                // checks pause until the section ends.
                                case 1:
                                    this.animTimer = this.letterboxHeight;
                                    showingPrompt = false;
                                    this.player.targetActive = true;
                                    this.player.targetPosition = RouteData.resumePositions[activeZone * 2] * 1048576L;
                                    CueController.resumeCue(this.cueSound);
                                    this.zoneReady = false;
                                    this.player.speed = this.player.savedSpeed;
                                    this.nextAction = 0;
                                    this.player.awaitingInput = false;
                                    this.hintImage = null;
                                    CueController.playCue(Track.zoneParams[activeZone][0] - 48, true);
                                    this.sequenceStep = 2;
                                    ++this.bonusCount;
                                    break;
                                case 2:
                                    // With the first key right, a second random key and hint
                                    // replace it and the sign timer restarts.
                                    if (this.awaitingFirst) {
                                        this.animTimer = 0;
                                        this.inputMask = this.nextKeyCode();
                                        this.keyAction = this.nextKeyStep();
                                        this.hintImage = null;
                                        this.signVisible = true;
                                        this.awaitingFirst = false;
                                        break;
                                    }
                                    this.animTimer = this.letterboxHeight;
                                    showingPrompt = false;
                                    this.player.targetActive = true;
                                    this.player.targetPosition = RouteData.resumePositions[activeZone * 2] * 1048576L;
                                    CueController.resumeCue(this.cueSound);
                                    this.zoneReady = false;
                                    this.player.speed = this.player.savedSpeed;
                                    this.nextAction = 0;
                                    this.player.awaitingInput = false;
                                    this.hintImage = null;
                                    CueController.playCue(Track.zoneParams[activeZone][0] - 48, true);
                                    this.sequenceStep = 3;
                                    this.awaitingFirst = true;
                                    this.secondPhase = false;
                                    this.thirdPhase = false;
                                    ++this.bonusCount;
                                    break;
                                case 3:
                                    if (this.awaitingFirst) {
                                        this.animTimer = 0;
                                        this.inputMask = this.nextKeyCode();
                                        this.keyAction = this.nextKeyStep();
                                        this.hintImage = null;
                                        this.signVisible = true;
                                        this.awaitingFirst = false;
                                        this.secondPhase = true;
                                        this.thirdPhase = false;
                                        break;
                                    }
                                    if (this.secondPhase) {
                                        this.animTimer = 0;
                                        this.inputMask = this.nextKeyCode();
                                        this.keyAction = this.nextKeyStep();
                                        this.hintImage = null;
                                        this.signVisible = true;
                                        this.secondPhase = false;
                                        this.thirdPhase = true;
                                        break;
                                    }
                                    if (this.thirdPhase) {
                                        this.animTimer = this.letterboxHeight;
                                        showingPrompt = false;
                                        this.player.targetActive = true;
                                        this.player.targetPosition = RouteData.resumePositions[activeZone * 2] * 1048576L;
                                        CueController.resumeCue(this.cueSound);
                                        this.zoneReady = false;
                                        this.player.speed = this.player.savedSpeed;
                                        this.nextAction = 0;
                                        this.player.awaitingInput = false;
                                        this.hintImage = null;
                                        CueController.playCue(Track.zoneParams[activeZone][0] - 48, true);
                                        this.thirdPhase = false;
                                        ++this.bonusCount;
                                        this.sequenceStep = 3;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The fourth passed prompt since the last reset queues award 9.
                            if (this.bonusCount == 4) {
                                this.queueAward(9);
                                this.bonusCount = 0;
                            }
                        } else if (keys != 0) {
                            this.animTimer = 0;
                            this.player.fading = true;
                            this.nextAction = 1;
                            showingPrompt = false;
                            this.animTimer = 0;
                            this.hintImage = null;
                            this.sequenceStep = 1;
                            keys = 0;
                            FrameTimer.click();
                        }
                    }
                }
                if (cruiseActive) {
                    if (this.player.sideRight) {
                        this.player.stuntAnim.setDirection(1);
                    } else {
                        this.player.stuntAnim.setDirection(0);
                    }
                    // The cruise ends once speed falls to 10526900 or the car comes within 100.0
                    // units of the section end. The stunt animation then plays at a crawl, and
                    // when it is done a fade with nextAction 2 stops the car and marks the
                    // sequence done.
                    if (this.player.speed <= 10526900L
                            || this.player.trackPos >= this.track.sectionRanges[this.checkpointIndex * 2 + 1] * 1048576L - 104857600L) {
                        this.animTimer = 0;
                        this.finishing = true;
                        this.player.speed = 5526900L;
                        if (this.finishing) {
                            this.player.stuntAnim.draw(graphics, this.player.screenX, this.player.screenY);
                            if (this.player.stuntAnim.done) {
                                cruiseActive = false;
                                this.player.fading = true;
                                this.nextAction = 2;
                                this.animTimer = 0;
                                this.player.targetActive = false;
                                Car.sequenceDone = true;
                                this.finishing = false;
                                this.player.autopilot = false;
                            }
                        }
                    }
                }
                // Cinematic frames get the letterbox bands in place of the gauges.
                if (this.player.cinematic) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, this.letterboxHeight);
                    graphics.fillRect(0, screenHeight - this.letterboxHeight, screenWidth, this.letterboxHeight);
                    if (!cruiseActive) {
                        CueController.drawOverlay(graphics);
                    }
                } else if (!this.player.awaitingInput) {
                    this.drawSpeedGauge(screenWidth, screenHeight, graphics, keys);
                    this.drawPositionBar(graphics, screenWidth * 15 >> 4, (screenHeight >> 3) + 0, 200 * screenHeight / 320);
                    // Nitro bar: the empty image is drawn, then the full image clipped to nitro /
                    // 1000 of its width from the right edge. With width 60 and nitro 500, 30 px
                    // show. Anchor 24 is TOP | RIGHT.
                    graphics.drawImage(nitroLowImage, screenWidth - 3, this.nitroY + this.slideOffset, 24);
                    graphics.setClip(screenWidth - this.nitroWidth * this.player.nitro / 1000, this.nitroY + this.slideOffset,
                            this.nitroWidth * this.player.nitro / 1000, this.nitroHeight);
                    graphics.drawImage(nitroBarImage, screenWidth - 3, this.nitroY + this.slideOffset, 24);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // At a full bar an overlay blinks, toggling every 10 ticks of animTimer.
                    if (this.player.nitro == 1000) {
                        ++this.animTimer;
                        if (this.animTimer % 10 == 0) {
                            this.blinkOn = !this.blinkOn;
                        }
                        if (this.blinkOn) {
                            graphics.drawImage(nitroFullImage, screenWidth - 3, this.nitroY + this.slideOffset, 24);
                        }
                    }
                }
                this.drawTimer(graphics, this.textRenderer, FrameTimer.delta);
            }
        }
        // Soft-key strip and pause icon, hidden under cinematics and prompts; hudOffset moves the
        // strip down.
        if (!this.player.cinematic) {
            if (showingPrompt) {
                return;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, this.hudTop + hudOffset, screenWidth, GameConfig.softKeyHeight);
            graphics.drawImage(pauseImage, 2, screenHeight - 2, 36);
        }
    }

    /**
     * Fills a disc by drawing a full arc inside the bounding square of side 2 * radius.
     */
    public final void fillCircle(int color, Graphics graphics, int centerX, int centerY, int radius) {
        graphics.setColor(color);
        graphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
    }

    /**
     * Loads hint_N on first use and keeps it until a caller clears hintImage, which each prompt
     * change does so the next image is fetched. The label number is drawn centred on it.
     */
    public final void drawHint(Graphics graphics, int label, int hintIndex, int x, int y) {
        if (this.hintImage == null) {
            this.hintImage = Resources.loadImage((new StringBuffer()).append("hint_").append(hintIndex).toString());
        }
        graphics.drawImage(this.hintImage, x, y, 3);
        this.textRenderer.drawAligned(graphics, x, y, (new StringBuffer()).append("").append(label).toString(), 1025);
    }

    /**
     * Draws the prompt while signVisible: the bands, the hint for lastKeyCode and keyAction, and
     * the sign image. It also advances animTimer and times the prompt out after (parameter 1 - 48)
     * * 20 frames, 60 for a stored 51, which fails it into the cruise fade.
     */
    public final void drawSign(Graphics graphics) {
        if (this.signVisible) {
            ++this.animTimer;
            if (this.animTimer > (Track.zoneParams[activeZone][1] - 48) * 20) {
                this.animTimer = 0;
                this.nextAction = 1;
                showingPrompt = false;
                this.player.fading = true;
                this.hintImage = null;
                this.sequenceStep = 1;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, this.letterboxHeight);
            graphics.fillRect(0, screenHeight - this.letterboxHeight, screenWidth, this.letterboxHeight);
            this.drawHint(graphics, this.lastKeyCode, this.keyAction, screenWidth >> 1, screenHeight - 23);
            if (this.signImage == null) {
                this.signImage = Resources.loadImage("sign");
            }
            graphics.drawImage(this.signImage, screenWidth >> 1, 30, 3);
        }
    }

    /**
     * Queues an award id at most once, tracked in FlagTable.awardsGiven. Calls during cinematics,
     * the cruise finish, prompts or the slide-in are dropped without marking the award given, so a
     * later call can still queue it.
     */
    public final void queueAward(int award) {
        if (!this.player.cinematic && !this.finishing && !showingPrompt && this.slideOffset <= 0) {
            if (FlagTable.awardsGiven[award] == 0) {
                FlagTable.awardsGiven[award] = 1;
                int[] entry = new int[2];
                entry[0] = award;
                this.pendingAwards.addElement(entry);
            }
        }
    }

    /**
     * Adds a bonus from scoreBonuses and starts the floating text; bonus 0 adds 100 and shows its
     * label followed by +100. lastScore keeps the score from before, which updateRace uses for its
     * milestone check. It is held back under the same conditions as queueAward.
     */
    public final void addScore(int bonus) {
        if (!this.player.cinematic && !this.finishing && !showingPrompt && this.slideOffset <= 0) {
            this.lastScore = GameConfig.score;
            GameConfig.score += scoreBonuses[bonus];
            if (scoreBonuses[bonus] > 0) {
                this.scoreText = (new StringBuffer()).append(GameConfig.scoreLabels[bonus]).append("+").append(scoreBonuses[bonus]).toString();
                this.scoreTextWidth = this.textRenderer.stringWidth(this.scoreText);
            } else {
                if (scoreBonuses[bonus] >= 0) {
                    return;
                }
                this.scoreText = (new StringBuffer()).append(" ").append(scoreBonuses[bonus]).toString();
            }
            this.scoreTimer = 0;
            this.scoreFloating = true;
        }
    }

    /**
     * Floating score text rises 1 px a frame from 60 px above y for scoreFloatDuration frames. The
     * first queued award then runs a 36-frame banner. Frames 1 to 14 slide right by awardSpacing
     * px per frame from x 5, and frames 15 to 20 hold at 5 + 15 * spacing (x 50 with spacing 3) on
     * banner frame 1. Frames 21 to 36 slide back, and on frame 37 the entry is removed and bonus 5
     * added.
     */
    public final void drawAwards(Graphics graphics, int x, int y, TextFont font) {
        if (this.scoreFloating) {
            ++this.scoreTimer;
            if (this.scoreTimer < this.scoreFloatDuration) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                font.draw(graphics, x - this.scoreTextWidth / 2, y - 60 - this.scoreTimer, this.scoreText);
            } else {
                this.scoreFloating = false;
            }
        }
        if (this.pendingAwards.size() > 0) {
            int[] entry = (int[]) this.pendingAwards.firstElement();
            int award = entry[0];
            if (entry[1] == 0) {
                entry[1] = 1;
                this.awardBanner.setFrame(0);
            }
            ++this.awardAnimFrame;
            if (this.awardAnimFrame > 36) {
                this.pendingAwards.removeElement(entry);
                this.awardAnimFrame = 0;
                this.addScore(5);
            }
            if (this.awardAnimFrame < 15) {
                this.awardBanner.draw(graphics, 5 + this.awardAnimFrame * this.awardSpacing, screenHeight >> 1);
                graphics.drawImage(GameConfig.awardIcons[award], 5 + this.awardAnimFrame * this.awardSpacing, screenHeight >> 1, 20);
            }
            if (this.awardAnimFrame >= 15 && this.awardAnimFrame <= 20) {
                graphics.drawImage(GameConfig.awardIcons[award], 5 + 15 * this.awardSpacing, screenHeight >> 1, 20);
                this.awardBanner.setFrame(1);
            }
            if (this.awardAnimFrame <= 36 && this.awardAnimFrame > 20) {
                this.awardBanner.draw(graphics, 5 + 15 * this.awardSpacing - (this.awardAnimFrame - 20) * this.awardSpacing, screenHeight >> 1);
                graphics.drawImage(GameConfig.awardIcons[award], 5 + 15 * this.awardSpacing - (this.awardAnimFrame - 20) * this.awardSpacing, screenHeight >> 1, 20);
            }
        }
    }

    /**
     * Draws a vertical progress bar at x, running height pixels down from top. Its images load on
     * the first call. Each opponent not wrecked gets a mirrored marker (drawRegion transform 2 is
     * Sprite.TRANS_MIRROR), with the AI image for AI cars. The player's marker sits left of the
     * line.
     */
    private void drawPositionBar(Graphics graphics, int x, int top, int height) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.targetImage == null) {
            this.targetImage = Resources.loadImage("/pos_target.png");
            this.playerImage = Resources.loadImage("/pos_p.png");
            this.aiImage = Resources.loadImage("/pos_ai.png");
            this.targetWidth = this.targetImage.getWidth();
            this.targetHeight = this.targetImage.getHeight();
            this.playerWidth = this.playerImage.getWidth();
            this.playerHeight = this.playerImage.getHeight();
            this.aiWidth = this.aiImage.getWidth();
            this.aiHeight = this.aiImage.getHeight();
        }

        int bottom = top + height;
        int lineX = x + 1 + 0;
        graphics.setColor(1977125);
        graphics.drawLine(lineX - 1, top, lineX - 1, bottom);
        graphics.drawLine(lineX + 1, top, lineX + 1, bottom);
        graphics.drawLine(lineX - 1, top - 1, lineX + 1, top - 1);
        graphics.drawLine(lineX - 1, bottom + 1, lineX + 1, bottom + 1);
        graphics.setColor(16643830);
        graphics.drawLine(lineX, top, lineX, bottom);
        long range = this.track.finishPosition - this.track.startPosition;
        for (int car = 0; car < this.cars.length; ++car) {
            if (car != this.playerIndex && !this.cars[car].wrecked) {
                long progress;
                if ((progress = this.cars[car].distanceCovered()) > range) {
                    progress = range;
                }
                // Marker height is progress * 20 * height / range, clamped to 0..height. With
                // range 1000, progress 25 and height 200 the marker sits 100 px above the bottom.
                int markerY = bottom - Math.min(Math.max((int) (progress * 20L * height / range), 0), height);
                if (this.cars[car].aiControlled) {
                    graphics.drawRegion(this.aiImage, 0, 0, this.aiWidth, this.aiHeight, 2, screenWidth - 4 + this.slideOffset, markerY - 0 - this.aiHeight / 2, 24);
                } else {
                    graphics.drawRegion(this.targetImage, 0, 0, this.targetWidth, this.targetHeight, 2, screenWidth - 4 + this.slideOffset, markerY - 0 - this.targetHeight / 2, 24);
                }
            }
        }
        int playerOffset = Math.min(Math.max((int) (this.cars[this.playerIndex].distanceCovered() * 20L * height / range), 0), height);
        graphics.drawImage(this.playerImage, x - 1 - this.playerWidth + 0, bottom - playerOffset - 0 - this.playerHeight / 2, 0);
    }

    /**
     * Turns the player's speed into the speed text, the place count and the score. In mode 0 it
     * also draws the rev needle and gear dot, slides the HUD in, and takes the gear-shift key when
     * the needle reaches its end.
     */
    private void drawSpeedGauge(int width, int height, Graphics graphics, int keys) {
        // Speed times 3.6, then the fraction is shifted off to give a whole number.
        this.speedRaw = Math.abs(this.player.speed * 36L / 10L);
        speedValue = (int) (this.speedRaw >> 20);
        String speedText;
        // Example speedValue 400: 400 >> 2 = 100, which shows as 288 with units 1 and as 180
        // otherwise.
        if (GameConfig.profile.units == 1) {
            displayedSpeed = (speedValue >> 2) * 72 / 25;
            speedText = (new StringBuffer()).append(displayedSpeed).append(GameConfig.texts.lines[112]).toString();
        } else {
            displayedSpeed = (speedValue >> 2) * 9 / 5;
            speedText = (new StringBuffer()).append(displayedSpeed).append(GameConfig.texts.lines[113]).toString();
        }
        this.textRenderer.drawAligned(graphics, 3, screenHeight - GameConfig.softKeyHeight + this.slideOffset, speedText, 4098);
        this.textRenderer.drawAligned(graphics, 3, -this.slideOffset, (new StringBuffer()).append(this.player.place).append("/").append(this.totalCars).toString(), 2050);
        this.textRenderer.drawAligned(graphics, screenWidth + 0, -this.slideOffset, (new StringBuffer()).append(GameConfig.score).append("").toString(), 2052);
        if (GameConfig.gameMode == 0) {
            if (this.player.cinematic || this.player.awaitingInput) {
                return;
            }
            // The needle target falls linearly from its upper bound as speed climbs through the
            // current gear's span of topSpeed / gearCount, and is clamped to [-10485, 3292528].
            long topSpeed = Math.abs(this.player.maxSpeed * 36L / 10L);
            long gearSpan = topSpeed / this.player.gearCount;
            long target = Math.max(Math.min(3292528L + -3282043L * (this.speedRaw - (this.player.gear - 1) * gearSpan) / gearSpan, 3292528L),
                    -10485L);
            // Otherwise the needle covers a quarter of the remaining distance each frame: from 0
            // toward 400 it moves to 100, then 175.
            if (this.gaugeValue == 1099511627776L) {
                this.gaugeValue = target;
            } else {
                this.gaugeValue += (target - this.gaugeValue) / 4L;
            }
            int needleLength = this.speedImageHeight - 10;
            int pivotX = screenWidth * 3 >> 4;
            // In mode 0 the slide-in counts down one pixel a frame, and only while boostAllowed is
            // set.
            if (this.boostAllowed) {
                --this.slideOffset;
                if (this.slideOffset <= 0) {
                    this.slideOffset = 0;
                }
            } else {
                this.slideOffset = 0;
            }
            graphics.drawImage(speedImage, pivotX, this.gaugeY + 8 + this.slideOffset, 33);
            long cosValue = GaugeMath.cos(this.gaugeValue);
            long sinValue = GaugeMath.sin(this.gaugeValue);
            // With the needle at its low end, the shift key requests an upshift once the slide-in
            // is done, and the first shift ever queues award 10.
            if (this.gaugeValue >> 20 <= 0L) {
                if ((keys & 0x1000) != 0) {
                    if (this.slideOffset <= 0) {
                        this.player.shiftRequested = true;
                        if (GameConfig.profile.shiftAwarded == 0) {
                            this.queueAward(10);
                            GameConfig.profile.shiftAwarded = 1;
                        }
                    }
                    FrameTimer.click();
                }
                if (this.slideOffset <= 0 && this.player.gear < this.player.gearCount) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(16777215);
                }
            } else if (this.gaugeValue >> 20 == 3L) {
                graphics.setColor(16777215);
            } else if (this.gaugeValue >> 20 == 2L) {
                graphics.setColor(16711680);
            } else if (this.gaugeValue >> 20 == 1L) {
                graphics.setColor(16776960);
            }
            // devir göstergesi iğnesi
            int tipX = pivotX + (int) (cosValue * needleLength >> 20);
            // The tip comes from cos and sin of the angle times needleLength, with y pointing up.
            // The needle is thickened by drawing from three pivot points to the tip and its
            // neighbouring pixels.
            int tipY = this.gaugeY + this.slideOffset - (int) (sinValue * needleLength >> 20);
            int baseY = this.gaugeY + this.slideOffset;
            int lowerY = this.gaugeY + 1 + this.slideOffset;
            graphics.drawLine(pivotX, baseY, tipX + 1, tipY);
            graphics.drawLine(pivotX, baseY, tipX, tipY);
            graphics.drawLine(pivotX, baseY, tipX - 1, tipY);
            graphics.drawLine(pivotX, baseY, tipX, tipY - 1);
            graphics.drawLine(pivotX, baseY, tipX, tipY);
            graphics.drawLine(pivotX, baseY, tipX, tipY + 1);
            graphics.fillTriangle(pivotX, baseY, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            graphics.fillTriangle(pivotX, baseY, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            graphics.drawLine(pivotX - 1, lowerY, tipX + 1, tipY);
            graphics.drawLine(pivotX - 1, lowerY, tipX, tipY);
            graphics.drawLine(pivotX - 1, lowerY, tipX - 1, tipY);
            graphics.drawLine(pivotX - 1, lowerY, tipX, tipY - 1);
            graphics.drawLine(pivotX - 1, lowerY, tipX, tipY);
            graphics.drawLine(pivotX - 1, lowerY, tipX, tipY + 1);
            graphics.fillTriangle(pivotX - 1, lowerY, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            graphics.fillTriangle(pivotX - 1, lowerY, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            graphics.drawLine(pivotX + 1, lowerY, tipX + 1, tipY);
            graphics.drawLine(pivotX + 1, lowerY, tipX, tipY);
            graphics.drawLine(pivotX + 1, lowerY, tipX - 1, tipY);
            graphics.drawLine(pivotX + 1, lowerY, tipX, tipY - 1);
            graphics.drawLine(pivotX + 1, lowerY, tipX, tipY);
            graphics.drawLine(pivotX + 1, lowerY, tipX, tipY + 1);
            graphics.fillTriangle(pivotX + 1, lowerY, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            graphics.fillTriangle(pivotX + 1, lowerY, tipX - 1, tipY - 1, tipX - 1, tipY + 1);
            graphics.drawImage(gearImage, pivotX, this.gaugeY - 2 + this.slideOffset, 17);
            int gearX = 0;
            int gearY = 0;
            // The gear dot sits on a 3 by 2 grid: gears 1, 3 and 5 go left, centre and right on
            // the top row, and gears 2, 4 and 6 on the row one gear image lower.
            switch (this.player.gear) {
                case 1:
                    gearX = pivotX - this.gearImageWidth / 2;
                    gearY = this.gaugeY - 2 + this.slideOffset;
                    break;
                case 2:
                    gearX = pivotX - this.gearImageWidth / 2;
                    gearY = this.gaugeY - 2 + this.gearImageHeight + this.slideOffset;
                    break;
                case 3:
                    gearX = pivotX;
                    gearY = this.gaugeY - 2 + this.slideOffset;
                    break;
                case 4:
                    gearX = pivotX;
                    gearY = this.gaugeY - 2 + this.gearImageHeight + this.slideOffset;
                    break;
                case 5:
                    gearX = pivotX + this.gearImageWidth / 2;
                    gearY = this.gaugeY - 2 + this.slideOffset;
                    break;
                case 6:
                    gearX = pivotX + this.gearImageWidth / 2;
                    gearY = this.gaugeY - 2 + this.gearImageHeight + this.slideOffset;
                    break;
                default:
                    break;
            }
            this.fillCircle(16711680, graphics, gearX, gearY, 3);
        }
    }

    /**
     * Puts an object in the first free slot from nextFreeSlot and records the slot in parentIndex;
     * an object that already has a slot is ignored. A full table doubles, 16 to 32 for example,
     * before the search. objects must already exist, which load step 2x ensures.
     */
    public final void registerObject(RaceObject object) {
        if (object.parentIndex >= 0) {
            return;
        }
        if (this.objectCount == this.objects.length) {
            RaceObject[] grown = new RaceObject[this.objects.length * 2];
            System.arraycopy(this.objects, 0, grown, 0, this.objects.length);
            this.objects = grown;
        }
        for (int slot = this.nextFreeSlot; slot < this.objects.length; ++slot) {
            if (this.objects[slot] == null) {
                object.parentIndex = slot;
                this.objects[slot] = object;
                ++this.objectCount;
                this.nextFreeSlot = slot + 1;
                if (slot > this.highestUsedSlot) {
                    this.highestUsedSlot = slot;
                    return;
                }
                if (slot < this.lowestUsedSlot) {
                    this.lowestUsedSlot = slot;
                }
                return;
            }
        }
    }

    /**
     * Frees the object's slot and resets parentIndex, so a second call does nothing. The scan
     * bounds shrink by one only when the freed slot was at an end, so the span can still hold
     * empty slots, which updateObjects skips.
     */
    public final void unregisterObject(RaceObject object) {
        if (object.parentIndex < 0) {
            return;
        }
        this.objects[object.parentIndex] = null;
        if (object.parentIndex == this.highestUsedSlot) {
            --this.highestUsedSlot;
        } else if (object.parentIndex == this.lowestUsedSlot) {
            ++this.lowestUsedSlot;
        }
        if (object.parentIndex < this.nextFreeSlot) {
            this.nextFreeSlot = object.parentIndex;
        }
        --this.objectCount;
        object.parentIndex = -1;
    }

    /**
     * Updates every object in the used span, then tracks cue and event zones at the player's
     * whole-unit track position.
     */
    private void updateObjects(long step) {
        for (int slot = this.lowestUsedSlot; slot <= this.highestUsedSlot; ++slot) {
            RaceObject object;
            if ((object = this.objects[slot]) != null) {
                object.update(step);
            }
        }

        // Leaving a cue zone re-arms capture, so the next cue zone entered records
        // CueController.currentCue into cueSound once.
        int cueZone = Track.cueZoneAt(this.player.trackPos >> 20);
        if (this.lastZone != -1 && cueZone == -1) {
            this.zoneChanged = true;
        }

        this.lastZone = cueZone;
        if (cueZone != -1 && this.zoneChanged) {
            this.cueSound = CueController.currentCue;
            this.zoneChanged = false;
        }

        if (GameConfig.gameMode == 0) {
            if (this.zoneReady) {
                this.checkZones();
            }
            // Event zones are checked only while zoneReady is set. It turns back on once the
            // player passes the end of the current checkpoint section.
            if (this.checkpointIndex != -1 && this.player.trackPos >= this.track.sectionRanges[this.checkpointIndex * 2 + 1] * 1048576L && !this.zoneReady) {
                this.zoneReady = true;
            }
        }
    }

    /**
     * Draws a random index different from the previous pick and maps it to the key bit the prompt
     * will accept. The raw pick is kept in prevKeyCode before 5 is folded onto 2, so the shown
     * label and the returned bit follow the folded value.
     */
    public final int nextKeyCode() {
        do {
            this.lastKeyCode = GaugeMath.random(9);
        } while (this.lastKeyCode == this.prevKeyCode);

        this.prevKeyCode = this.lastKeyCode;
        if (this.lastKeyCode == 5) {
            this.lastKeyCode = 2;
        }

        int keyCode = -1;
        switch (this.lastKeyCode) {
            case 0:
                keyCode = 1;
                break;
            case 1:
                keyCode = 2;
                break;
            case 2:
                keyCode = 4096;
                break;
            case 3:
                keyCode = 8;
                break;
            case 4:
                keyCode = 16384;
                break;
            case 5:
                keyCode = 65536;
                break;
            case 6:
                keyCode = 32768;
                break;
            case 7:
                keyCode = 128;
                break;
            case 8:
                keyCode = 8192;
                break;
            case 9:
                keyCode = 512;
                break;
            default:
                break;
        }

        return keyCode;
    }

    /**
     * Random hint image index for drawHint.
     */
    public final int nextKeyStep() {
        return GaugeMath.random(3);
    }

    /**
     * Works on the change between the zone seen last check and the one seen now. Leaving a type 49
     * zone opens a key prompt: a new key and hint, the phase flags re-armed for the current
     * sequenceStep, and checkpointIndex moved to the next section. The zone just left becomes
     * activeZone. While inside a zone, type 48 picks the cue sound set, type 49 starts a cinematic
     * with its cue, and type 50 either allows boost in first gear or forces sixth gear.
     */
    public final void checkZones() {
        if (Track.hasZones) {
            currentZone = Track.eventZoneAt(this.player.trackPos >> 20);
            if (pendingZone != -1 && currentZone == -1) {
                if (Track.zoneTypes[pendingZone] == 49) {
                    this.player.awaitingInput = true;
                    this.player.cinematic = false;
                    this.inputMask = this.nextKeyCode();
                    this.keyAction = this.nextKeyStep();
                    this.signVisible = true;
                    if (this.sequenceStep == 2) {
                        this.awaitingFirst = true;
                    }

                    if (this.sequenceStep == 3) {
                        this.awaitingFirst = true;
                        this.secondPhase = false;
                        this.thirdPhase = false;
                    }

                    showingPrompt = true;
                    this.animTimer = 0;
                    ++this.checkpointIndex;
                }

                activeZone = pendingZone;
            }

            pendingZone = currentZone;
        }

        if (currentZone == -1) {
            return;
        }
        switch (Track.zoneTypes[currentZone]) {
            case 48:
                CueController.soundSet = Track.zoneParams[currentZone][0] - 48;
                return;
            case 49:
                this.player.cinematic = true;
                CueController.playCue(Track.zoneParams[currentZone][0] - 48, true);
                return;
            case 50:
                if (Track.zoneParams[currentZone][0] == 49) {
                    this.boostAllowed = true;
                    this.player.gear = 1;
                    return;
                }
                this.player.gear = 6;
                break;
            default:
                break;
        }
    }

}
