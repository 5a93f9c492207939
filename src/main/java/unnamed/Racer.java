/*
 * Simulates one car in a race, either the player (role 0) or an AI opponent (role 1), using 20-bit
 * fixed point where 1048576 is 1.0 and track positions and lateral offsets are 20 times the speed
 * units. The constructor sets defaults and then calls load, which reads physics values from a
 * PackedConfig through readProps and builds sprites through initSprites. Each frame, update
 * records pose history and then either moves an AI with move or drives the player with
 * updateDrive, which is handleInput followed by updatePhysics. updateFrames turns angularVel into
 * sprite sequences, paint and paintPosition draw the car, and updateCamera places the camera
 * behind the player. Static fields such as player, the countdown values, gameStarted, the shake
 * state and the AI offsets are shared by all cars, and GameScreen2.gameMode chooses between two
 * sets of rules in most methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Racer extends Orientation {
  public boolean started;
  public Sprite smokeSprite;
  public boolean pendingEffect;
  public int commandId;
  /**
   * 1.0 in the 16-bit scale that levelScale multiplies by before shifting right by 16.
   */
  public static int unitScale = 65536;
  public boolean bumped;
  private int effectTimer;
  private int driftDir;
  public boolean facingLeft;
  public Vec3 smoothPos;
  public Vec3 worldPos;
  public int health;
  /**
   * Step used by the camera as a tenths multiplier on its speed zoom. updateCountdown lowers it
   * and then raises it, and 10 means no change.
   */
  public static int countdownStep = 10;
  public static int countdownTick = 0;
  public static boolean countdownActive = false;
  public static int countdownDrop;
  public static int countdownRise;
  /**
   * Shared start flag checked by updateSpeed, move, handleInput and updatePhysics; until it is
   * true no car changes speed or position. Constructing any Racer clears it.
   */
  public static boolean gameStarted = false;
  public TrackData track;
  public Course course;
  public RaceScene gameState;
  public int place;
  public int lapProgress;
  public int lap;
  public boolean crashed;
  public boolean finished;
  /**
   * Set by the constructor for a role 0 car, so the last player built is the one AI logic and the
   * knock-out drawing refer to.
   */
  public static Racer player;
  /**
   * Car that collide pushes when a bump is resolved; read by move and updatePhysics while bumped
   * is set.
   */
  public static Racer hitOpponent;
  public int role;
  public int gearCount;
  public int gear;
  public Racer rearCar;
  public Racer frontCar;
  /**
   * Amount added to nitroFuel on each frame that nitro is off and the tank is below 1000.
   */
  private int nitroRefill;
  public long offsetK;
  public long sOffsetK;
  public long smoothAngle;
  public boolean inCurve;
  /**
   * Two indices into the active drive table. updateFrames uses the table values at these indices
   * as the angle thresholds for the frame choice.
   */
  public int[] disAngle;
  public long[] disKl;
  public int lane;
  /**
   * Distance along the track, wrapped into the range 0 to trackLength after each move.
   */
  public long position2;
  public long lastPosition;
  /**
   * Sideways distance from the lane centre. The road edge is at roadWidth/2*20 and the hard wall
   * is a shoulder further out.
   */
  public long lateralOffset;
  public long prevLateral;
  public long speed;
  public boolean revving;
  public int segmentHint;
  /**
   * Track point 200 units ahead of the car; its x and z give the heading vector bodyA.
   */
  public Vec3 cachedPos;
  private long tireK;
  private long dispK;
  private long tireKSlow;
  private long dispKSlow;
  private long[] innerAccel;
  private long[] innerSlideAccel;
  private long slideRate;
  public boolean braking;
  /**
   * The config value "mv" multiplied by 10/36 (that is, divided by 3.6). It is the divisor for
   * every speed ratio in this class.
   */
  public long maxSpeed;
  public long returnSpeed;
  /**
   * Lowest steering return rates, set by readProps. updateSteer never lets the speed-scaled rate
   * fall below these.
   */
  public long returnLimitA;
  public long returnLimitB;
  public long[] accTable;
  public long width;
  public long height;
  public long extent;
  private long[] driveTable;
  private long[] driveTableCurve;
  private long[] slideLow;
  private long[] slideHigh;
  private long[] slideSlide;
  public long avgSpeedFilter;
  private int throttlePct;
  private boolean catchUpAllowed;
  public int nitroFuel;
  public Sprite animSprite;
  public boolean nitroOn;
  public int frameCounter;
  public long lastForce;
  public long targetPos;
  public boolean keepOffset;
  public boolean jumpPending;
  /**
   * AI skill fraction from levelScale. Only the AI branch of getGearSpeed uses it.
   */
  public long trackScale;
  public long distScale;
  public static int[] skillFactors;
  public Vec3 tmpVec;
  public Sprite mainSprite;
  public Sprite overlaySprite;
  public Sprite aiSprite;
  public static Sprite sharedAiSprite;
  public ModelInstance[] bots;
  public int turnOffColorId;
  public Sprite crashSprite;
  public int colorFactor;
  public int nirOffset;
  public int effectId;
  public int factor;
  public Model[] aiDrivers;
  public static Model[] sharedAiDrivers;
  public int screenY;
  /**
   * Signed steering step, from -6 to 6. paint indexes steerTable with its absolute value.
   */
  public int steerIndex;
  private int gearIndex;
  public long[] steerTable;
  public int[] steerScale;
  public int screenX;
  public int screenYOffset;
  public static int shakeX;
  public static int aiOffset;
  public static int aiOffsetCur;
  public static int aiOffsetX;
  public static int aiOffsetY;
  public boolean aiDone;
  public boolean reversed;
  private long[] speedTable;
  public int frameTop;
  public int frameSide;
  public int frameRaw;
  /**
   * Steering output from updateSteer. updatePhysics turns it into the sideways step dx.
   */
  public long steerAccum;
  /**
   * Turn angle in degrees, 20-bit fixed point. Set from the road shape in game mode 0 and from
   * steering by updateRpm in other modes.
   */
  public long angularVel;
  public Vec2 bodyA;
  public Vec2 probeA;
  public Vec2 probeB;
  private int segmentLast;
  private long speedLimit;
  public long maxAngle;
  public long friction;
  public static int shakeFrames;
  private static long maxBoost;
  /**
   * Sideways push that collide applies. Each call lowers it by 0.5, and it is reset to maxBoost
   * when a bump ends.
   */
  public long boostBudget;
  public static boolean shakeOn;
  /**
   * Along-track gap (8.0) within which collide returns the caller's side instead of comparing
   * lateral offsets.
   */
  private long collisionDist;
  private static long collSpeed;
  public long driftLimit;
  public long driftOffset;
  public boolean wobble;
  public int wobblePeriod;
  /**
   * Extra sideways shift that avoidOthers adds to the AI's line; it decays when no car is close
   * ahead.
   */
  private long crossCorrection;
  /**
   * Three saved forward vectors shifted by recordHistory. computeDistance compares the current
   * forward with prevPose.
   */
  private Vec3 prevPose;
  private Vec3 prevPose2;
  private Vec3 prevPose3;
  public Vec3 lastPose;
  public long distanceTravelled;
  public int steerDir;
  public static final long[] DEFAULT_SPEED_TABLE;
  public boolean gearAuto;
  public boolean gearShiftPending;
  /**
   * Steering state of updateRpm; tenths of its magnitude index the drive table.
   */
  private long steerVel;
  private int smoothSpeed;
  /**
   * Steering state of updateSteer. It is saved and zeroed on entering a curve and restored on
   * leaving one.
   */
  private long steerAccum2;
  public boolean wasCurve;
  public long savedSteer;
  private int steerSign;
  public long diskK;
  public long diskKSlow;
  private long pullCap;
  private long driftSpeed;
  public long camTrackPos;
  public int camSegment;
  public long camDist;
  public Vec2 camBodyA;
  public Vec3 camView;
  public boolean inReverse;
  public boolean inPit;
  public boolean inSpin;
  public long camBack;
  private Vec2 tmpDamper;
  /**
   * Starts at a sentinel value that updatePhysics checks, so the first bend reading is taken as is
   * rather than compared.
   */
  private long angleAccum;

    /**
     * Only command 1 has an effect. It queues the smoke sequence commandId, and paint draws it
     * once and clears pendingEffect. Command 2, which paint and updateFrames send, returns without
     * doing anything.
     */
    public final void handleCommand(int cmd) {
        switch (cmd) {
            case 0: return;
            case 1:
                // Reads the scene's jumpAnimPlaying, not this class's static countdownActive.
                if (!gameState.jumpAnimPlaying) {
                    smokeSprite.setSequence(commandId);
                    pendingEffect = true;
                }
                return;
            case 2: return;
            default: return;
        }
    }

    /**
     * The first tick lowers countdownStep by countdownDrop. Each later tick up to
     * countdownDrop/countdownRise raises it by countdownRise, and the next tick restores 10 and
     * ends the countdown. Example: drop 4, rise 1 gives 6, then 7, 8 and 9 on ticks 2 to 4, and 10
     * again on tick 5. updateCamera calls it while countdownActive is set.
     */
    public final void updateCountdown() {
        ++countdownTick;
        if (countdownTick <= 1) {
            countdownStep -= countdownDrop;
        } else if (countdownTick <= countdownDrop / countdownRise) {
            countdownStep += countdownRise;
        } else {
            countdownActive = false;
            countdownStep = 10;
            countdownTick = 0;
        }
    }

  /**
   * RaceScene.instance must already exist, since gameState is taken from it here.
   */
  public Racer(final TrackData track, final BattleSetup cfg, final String propsFile, final Course course, final PackedConfig assets, final int role) {
    this.pendingEffect = false;
    this.bumped = false;
    this.effectTimer = 2;
    this.smoothPos = new Vec3();
    this.worldPos = new Vec3();
    this.health = 100;
    this.course = null;
    this.gameState = RaceScene.instance;
    this.crashed = false;
    this.finished = false;
    this.role = 0;
    this.gearCount = 6;
    this.gear = 1;
    this.offsetK = 1L;
    this.sOffsetK = 1L;
    this.inCurve = false;
    this.lane = 0;
    this.position2 = 0L;
    this.lastPosition = 0L;
    this.lateralOffset = 0L;
    this.prevLateral = 0L;
    this.speed = 0L;
    this.revving = false;
    this.segmentHint = 0;
    this.cachedPos = new Vec3(0L, 0L, -1048576L);
    this.braking = false;
    this.maxSpeed = 1L;
    this.returnSpeed = 20971520L;
    this.returnLimitA = 1048576L;
    this.returnLimitB = 1048576L;
    this.driveTable = null;
    this.driveTableCurve = null;
    this.slideLow = null;
    this.slideHigh = null;
    this.slideSlide = null;
    this.throttlePct = 100;
    this.catchUpAllowed = true;
    this.nitroFuel = 1000;
    this.nitroOn = false;
    this.frameCounter = 0;
    this.lastForce = 0L;
    this.targetPos = -1L;
    this.keepOffset = false;
    this.jumpPending = false;
    this.trackScale = 1048576L;
    this.distScale = 1048576L;
    this.tmpVec = new Vec3();
    this.turnOffColorId = 0;
    this.steerIndex = 0;
    this.gearIndex = 0;
    this.steerTable = new long[] { 0L, 1L, 1L, 1L, 1L, 1L, 1L };
    this.steerScale = new int[] { 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576 };
    this.aiDone = false;
    this.reversed = false;
    this.speedTable = new long[6];
    this.frameTop = 0;
    this.frameSide = 0;
    this.frameRaw = 0;
    this.steerAccum = 0L;
    this.angularVel = 0L;
    this.bodyA = new Vec2(0L, -1048576L);
    this.probeA = new Vec2(0L, -1048576L);
    this.probeB = new Vec2(0L, -1048576L);
    this.segmentLast = 0;
    this.speedLimit = 0L;
    this.boostBudget = 5242880L;
    this.collisionDist = 8388608L;
    this.driftLimit = 0L;
    this.driftOffset = 0L;
    this.wobble = false;
    this.wobblePeriod = 0;
    this.crossCorrection = 0L;
    this.prevPose = new Vec3(0L, 0L, -1048576L);
    this.prevPose2 = new Vec3(0L, 0L, -1048576L);
    this.prevPose3 = new Vec3(0L, 0L, -1048576L);
    this.lastPose = new Vec3();
    this.steerDir = 0;
    this.gearAuto = true;
    this.gearShiftPending = false;
    this.steerVel = 0L;
	this.smoothSpeed = 160;
    this.steerAccum2 = 0L;
    this.wasCurve = false;
    this.savedSteer = 0L;
    this.steerSign = 0;
    this.diskK = 52428L;
    this.diskKSlow = 52428L;
    this.pullCap = 15728640L;
    this.driftSpeed = 41943040L;
    this.camDist = 1048576L;
    this.camBodyA = new Vec2(0L, -1048576L);
    this.camView = new Vec3(0L, 0L, -1048576L);
    this.inReverse = false;
    this.inPit = false;
    this.inSpin = false;
    this.camBack = RoadRenderer.cameraBack;
    this.tmpDamper = new Vec2();
    this.angleAccum = 1099511627776L;
    this.started = false;
    // Building any car, AI or player, resets the shared start flag for the whole race.
    gameStarted = false;

    // role must be set before load, because readProps and initSprites both branch on it.
    this.role = role;
    if (role == 0) {
      player = this;
    }
    this.load(track, cfg, propsFile, course, assets);
  }
  
  /**
   * Reads the physics values before building sprites. initSprites uses the same props object and
   * the role set by the constructor.
   */
  public final void load(final TrackData track, final BattleSetup cfg, final String filename, final Course course, final PackedConfig assets) {
    this.track = track;
    this.course = course;
    final PackedConfig props = new PackedConfig(filename);
    this.readProps(props);
    this.initSprites(assets, props);
  }
  
  private void readProps(final PackedConfig props) {
    // Example: an "mv" of 144.0 gives a maxSpeed of 40.0.
    this.maxSpeed = props.getLong("mv") * 10L / 36L;
    if (this.role == 0) {
      props.getInt("mv");
    }
    this.disAngle = props.getIntArray("disAngle");
    this.offsetK = props.getLong("off_k");
    this.sOffsetK = props.getLong("s_off_k");
    this.disKl = props.getLongArray("disKl");
    this.accTable = props.getLongArray("acc");
    this.tireK = props.getLong("tretk");
    this.tireKSlow = props.getLong("tretk_s");
    this.dispK = props.getLong("disptk");
    this.dispKSlow = props.getLong("disptk_s");
    this.smoothAngle = props.getLong("smAngle");

    this.smoothSpeed = props.getInt("smooth");
    props.getLong("disptk1");
    this.driveTable = props.getLongArray("tdl");
    this.driveTableCurve = props.getLongArray("tdc");
    this.nitroRefill = props.getInt("nitro");
    this.innerAccel = props.getLongArray("ina");
    this.innerSlideAccel = props.getLongArray("ins");
    this.slideLow = props.getLongArray("dsl");
    this.slideHigh = props.getLongArray("dsc");
    this.slideSlide = props.getLongArray("dss");
    this.returnSpeed = props.getLong("rtnspd");

    // -911 marks a value missing from the config
    if (this.returnSpeed == -911L) {
      // Falls back to 20.0 when the key is missing.
      this.returnSpeed = 20971520L;
    }

    // returnLimitA = dispK*(1 - returnSpeed/maxSpeed), which is the return rate updateSteer would
    // compute at returnSpeed. Example: dispK 1.0, returnSpeed 20.0 and maxSpeed 40.0 give 0.5.
    long disptk2 = this.dispK * this.returnSpeed / this.maxSpeed;
    this.returnLimitA = this.dispK - disptk2;
    disptk2 = this.dispKSlow * this.returnSpeed / this.maxSpeed;
    this.returnLimitB = this.dispKSlow - disptk2;
    this.driftSpeed = props.getLong("drift_speed");

    // These offsets are static, so the last car loaded sets them for every car's knock-out
    // drawing.
    Racer.aiOffset = props.getInt("aioff");
    Racer.aiOffsetX = props.getInt("aiox");
    Racer.aiOffsetY = props.getInt("aioy");
    this.width = props.getLong("bw");
    this.height = props.getLong("bh");
    this.extent = props.getLong("be");
    // The countdown step sizes are static too; updateCountdown divides countdownDrop by
    // countdownRise.
    Racer.countdownDrop = props.getInt("cdv");
    Racer.countdownRise = props.getInt("cde");

    if (this.driftSpeed == -911L) {
      this.driftSpeed = 41943040L;
    }

    this.diskK = props.getLong("disK");
    this.diskKSlow = props.getLong("disK_s");
    this.gearCount = props.getInt("gearLevel");
    // Six gears by default. getGearSpeed's game mode 0 fractions cover gears 1 to 6.
    if (this.gearCount == -911) {
      this.gearCount = 6;
    }
    this.maxAngle = props.getLong("maxAngle");
    this.friction = props.getLong("fr");
    // Shared collision speed used by getTorque; it replaces the 6.0 set by the static initialiser.
    collSpeed = props.getLong("colspeed");
    shakeOn = false;

  }
  
  /**
   * Returns the distance covered in dt, in track units (20 times speed times dt). For the player
   * it first lowers speed in place according to how sharply the heading changed.
   */
  public final long computeDistance(final long dt) {
    if (this.role == 0) {
      // damp the speed by how far the heading turned since the last frames
      final long dov = Math.abs(this.forward.dot(this.prevPose));
      final long delta = dov - this.avgSpeedFilter;
      // Moves the filter halfway to the new |dot| each frame. The 0.9 floor (943718) limits the
      // loss to 10% per frame. Example: a dot of 0.8 after straight driving moves the filter from
      // 1.0 to 0.9, and speed is then multiplied by 0.9.
      this.avgSpeedFilter += delta / 2L;
      final long scale = Math.max(this.avgSpeedFilter, 943718L);
      this.speed = this.speed * scale >> 20;
    }
    return (this.speed * dt >> 20) * 20L;
  }
  
  /**
   * Returns the target speed that computeAccel caps against. For the player it depends on gear and
   * mode. For an AI it is the skill-scaled maxSpeed adjusted by a smoothed throttle percentage
   * that rubber-bands to the player and the nearest AI cars.
   */
  public final long getGearSpeed() {
    long baseSpeed = 0L;
    if (this.role == 0) {
      if (GameScreen2.gameMode == 0) {
        switch (this.gear) {
          // In game mode 0 each gear gives a sixth of maxSpeed. A gear outside 1 to 6 leaves
          // baseSpeed at 0.
          case 1: { baseSpeed = this.maxSpeed / 6L; break; }
          case 2: { baseSpeed = this.maxSpeed / 3L; break; }
          case 3: { baseSpeed = this.maxSpeed / 2L; break; }
          case 4: { baseSpeed = this.maxSpeed * 2L / 3L; break; }
          case 5: { baseSpeed = this.maxSpeed * 5L / 6L; break; }
          case 6: { baseSpeed = this.maxSpeed; break; }
        }
        if (this.nitroOn) {
          // Nitro raises the gear's target by 20%.
          baseSpeed = baseSpeed * 12L / 10L;
        }
      }
      else {
        baseSpeed = this.maxSpeed;
      }
    }
    else {
      int ratePct = 100;
      // Places this AI is behind the player. Zero skips the place-based adjustment. With a negative
      // gap the integer division lowers ratePct, e.g. a gap of -1 when far away gives 100 + 50 /
      // -1 = 50.
      final int placeGap = this.place - this.gameState.playerCar.place;
      // Absolute gap between the two cars counted in total race distance, laps included, so a lap
      // difference is not wrapped away.
      long distance = Math.abs(this.gameState.playerCar.position2 + this.gameState.playerCar.lap * this.track.trackLength - (this.position2 + this.lap * this.track.trackLength));
      if (GameScreen2.gameMode == 1) {
        if (placeGap > 0 || placeGap < 0 && this.catchUpAllowed) {
          // Once an AI placed ahead of the player is over a lap away, catch-up is switched off.
          // Nothing shown turns it back on; only the fixed bonuses below then apply.
          if (distance > this.track.trackLength && placeGap < 0) {
            this.catchUpAllowed = false;
          }
          else if (distance > 1048576000L) {
            if (placeGap > 0) ratePct = 100 + 300 / placeGap;
            else ratePct = 100 + 50 / placeGap;
          }
          else if (distance > 209715200L) {
            if (placeGap > 0) ratePct = 100 + 150 / placeGap;
            else ratePct = 100 + 25 / placeGap;
          }
          else if (placeGap > 0) ratePct = 100 + 75 / placeGap;
          else ratePct = 100 + 12 / placeGap;
        }
        if (!this.catchUpAllowed) {
          if (placeGap > 0) ratePct += 150;
          else if (distance < 209715200L) ratePct += 75;
          else if (distance < 1048576000L) ratePct += 37;
        }
      }
      Racer fc;
      // Walks the frontCar chain past player cars to reach the nearest AI ahead, or null.
      for (fc = this.frontCar; fc != null && fc.role == 0; fc = fc.frontCar) {
      }
      if (fc != null) {
        // Wrapped distance ahead to that AI. Trailing it by more than 1000 units adds 40%, and
        // less than 1000 units subtracts 40%; exactly 1000 leaves the rate unchanged.
        final long dPos = (fc.position2 - this.position2 + this.track.trackLength) % this.track.trackLength;
        if (dPos > 1048576000L) ratePct += 40;
        else if (dPos < 1048576000L) ratePct -= 40;
      }
      Racer rc;
      // Same rule for the nearest AI behind, with the signs reversed.
      for (rc = this.rearCar; rc != null && rc.role == 0; rc = rc.rearCar) {
      }
      if (rc != null) {
        final long dPos = (this.position2 - rc.position2 + this.track.trackLength) % this.track.trackLength;
        if (dPos > 1048576000L) ratePct -= 40;
        else if (dPos < 1048576000L) ratePct += 40;
      }
      // Throttle moves an eighth of the way to the target per call. With integer division a gap
      // under 8 has no effect. Example: from 100 toward 175 it goes to 109.
      this.throttlePct += (ratePct - this.throttlePct) / 8;
      baseSpeed = this.trackScale * this.maxSpeed >> 20;
      baseSpeed = baseSpeed * this.throttlePct / 100L;
    }
    return baseSpeed;
  }
  
  public final void activateNitro() {
    this.nitroOn = true;
  }
  
  /**
   * Returns the new speed after one step of acceleration. Uses the current gear (which must be 1
   * to accTable.length), nitro and mode rules, and caps the result against speedLimit. For the
   * player it also burns or refills nitroFuel.
   */
  public final long computeAccel(final long spd, long dt) {
    // A larger acc entry for the gear gives a weaker acceleration.
    long accel = 30541989543936L / this.accTable[this.gear - 1];
    if (GameScreen2.gameMode == 0 && this.role == 0) {
      if(this.inPit)
        accel >>= 4;
      
      // Reversing quadruples acceleration and empties the nitro tank at once.
      if (this.inReverse && !this.crashed) {
        if (this.nitroOn) {
          this.nitroOn = false;
          this.nitroFuel = 0;
        }
        accel <<= 2;
      }
    }

    if (this.role == 0) {
      if (this.nitroOn) {
        // Nitro gives 1.5 times the acceleration and burns 20 fuel per call, so a full tank of
        // 1000 lasts 50 calls.
        accel = accel * 3L >> 1;
        this.nitroFuel -= 20;
        if (this.nitroFuel <= 0) {
          this.nitroFuel = 0;
          this.nitroOn = false;
        }
      }
      else if (this.nitroFuel < 1000) {
        this.nitroFuel += this.nitroRefill;
      }
    }
    
    accel = accel * dt >> 20;
    long delta = spd + accel;
    // speedLimit is refreshed by updateSpeed just before this call.
    final long limit = this.speedLimit;
    if (this.role == 0) {
      if (GameScreen2.gameMode == 0) {
        if (RaceScene.nitroSequence) {
          delta -= accel;
          if (delta <= 0L) {
            delta = 0L;
          }
        }
        else if (delta >= limit && !this.inReverse) {
          // Above the limit, subtracting two steps turns the added step into a one-step loss, with
          // the limit as the floor. Example: spd = limit + 3a gives limit + 2a.
          delta -= accel << 1;
          if (delta <= limit) {
            delta = limit;
          }
        }
      }
      else if (!this.nitroOn && delta >= limit) {
        delta -= accel << 1;
        if (delta <= limit) {
          delta = limit;
        }
      }
    }
    else if (delta > limit) {
      delta = limit;
    }
    if (GameScreen2.gameMode == 0 && !this.inReverse && !this.inPit && !this.inSpin) {
      this.lastForce = delta;
    }
    return delta;
  }
  
  /**
   * Per-frame entry point. A crashed car that has stopped does nothing, not even recordHistory.
   */
  public final void update(final long frameInterval) {
    if (this.crashed) {
      this.inReverse = false;
      this.inPit = false;
    }
    if (this.crashed && this.speed <= 0L) {
      return;
    }
    // History is saved before moving, so lastPose and prevPose hold the pose from before this
    // frame.
    this.recordHistory();
    switch (this.role) {
      case 1: {
        // In game mode 0, AI cars freeze while the player reverses or a prompt or nitro sequence
        // runs.
        if (GameScreen2.gameMode == 0 && (Racer.player.inReverse || RaceScene.showingPrompt || RaceScene.nitroSequence)) {
          return;
        }
        this.move(frameInterval);
        this.updateSegment();
        break;
      }
      case 0: {
        if (GameScreen2.gameMode == 0) {
          if (Racer.player.inPit) {
            if (RaceScene.showingPrompt) {
              this.lateralOffset = 0L;
              // While the prompt shows in the pit, the car creeps forward by a fixed step per
              // frame on the centre line. It skips all drive logic.
              this.position2 = (this.position2 + 978500L + this.track.trackLength) % this.track.trackLength;
            }
            // Rebuilds the world pose, lane and heading from the new track position without
            // running physics.
            this.position1.copyFrom(this.track.pointAtLane(this.position2, -this.lateralOffset, this.lane));
            this.lane = this.track.heightAt(this.position2, this.lane);
            this.cachedPos.copyFrom(this.track.pointAtOffset(this.position2, this.lane, 209715200L));
            this.bodyA.set(this.cachedPos.x, this.cachedPos.z);
            this.bodyA.normalize();
            return;
          }
          if (this.jumpPending) {
            if (!this.keepOffset) {
              this.lateralOffset = 0L;
            }
            // Teleports to targetPos and wraps it into the track. The pose is rebuilt at once so
            // this frame's heading uses the new place.
            this.position2 = (this.targetPos + this.track.trackLength) % this.track.trackLength;
            this.jumpPending = false;
            this.position1.copyFrom(this.track.pointAtLane(this.position2, -this.lateralOffset, this.lane));
            this.lane = this.track.heightAt(this.position2, this.lane);
            this.cachedPos.copyFrom(this.track.pointAtOffset(this.position2, this.lane, 209715200L));
            this.bodyA.set(this.cachedPos.x, this.cachedPos.z);
            this.bodyA.normalize();
            System.out.println("iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii");
          }
          this.smoothPos.copyFrom(this.track.pointAtOffset(this.position2, this.lane, 1572864000L));
          this.smoothPos.normalize();
          this.worldPos.copyFrom(this.cachedPos);
          this.worldPos.normalize();
          // In game mode 0 the player's angularVel comes from the road ahead: the angle between
          // the 200-unit and 1500-unit look points. updateRpm, which sets it from steering, only
          // runs in other game modes.
          this.angularVel = this.getAngleBetween(this.worldPos, this.smoothPos);
        }
        // The player is driven in every mode, including game mode 0 after the road angle is set.
        this.updateDrive(frameInterval);
      }
    }
  }
  
  public final void setLevel(final int level) {
    // Only the AI branch of getGearSpeed reads trackScale, so this affects AI speed only. Example:
    // level 10 gives 98% of maxSpeed.
    this.trackScale = levelScale(level);
  }
  
  /**
   * Clamps level to 0..10 and returns the matching skillFactors percentage as a 20-bit fraction.
   */
  private long levelScale(int level) {
    if (level < 0) {
      level = 0;
    }
    if (level > 10) {
      level = 10;
    }
    // Level is clamped to the 11 skillFactors entries. unitScale 65536 is 1.0 in 16 bits. Example:
    // level 0 gives 72% of 1048576, i.e. 754974.
    return 1048576L * Racer.skillFactors[level] / 100L * Racer.unitScale >> 16;
  }
  
  private void initSprites(final PackedConfig assets, final PackedConfig props) {
    this.effectId = assets.getInt("effect");
    // The asset value is replaced, so the smoke sprite built below is "smoke1".
    this.effectId = 1;
    final String carName = props.getString("CName");
    final int colorId = props.getInt("colo");
    this.colorFactor = props.getInt("cf");
    this.turnOffColorId = props.getInt("turnOffColorID");
    this.nirOffset = props.getInt("nir");
    assets.getInt("moothID");
    props.getInt("fcolo");
    this.factor = props.getInt("fact");

    if (this.role == 0) {
      // 16 matches the reset value updatePhysics uses when a player bump ends.
      this.effectTimer = 16;
      // paletteVariant is set just before the sprites built after it. The nitro and smoke sprites still
      // see colorId; only the crash sprite sees turnOffColorId.
      Sprite.paletteVariant = colorId;
      this.mainSprite = new Sprite(carName);
      this.overlaySprite = null;
      this.animSprite = new Sprite("anim_nitro");
      this.smokeSprite = new Sprite("smoke" + this.effectId);
      if (GameScreen2.gameMode == 0) {
        Sprite.paletteVariant = this.turnOffColorId;
        System.out.println(carName + "  turnOffColorID " + this.turnOffColorId);
        this.crashSprite = new Sprite(carName + "f");
      }
    }
    else if (this.role == 1) {
      // 2 matches the reset value move uses for AI bumps.
      this.effectTimer = 2;
      Sprite2.paletteVariant = -1;
      // The driver models are built once and shared by every AI car; release clears them so the
      // next load rebuilds them.
      if (Racer.sharedAiDrivers == null) {
        Racer.sharedAiDrivers = new Model[1];
        for (int i = 0; i < Racer.sharedAiDrivers.length; ++i) {
          Racer.sharedAiDrivers[i] = new Model("ai" + carName + (i + 1));
        }
      }
      this.aiDrivers = Racer.sharedAiDrivers;
      if (GameScreen2.gameMode != 0) {
        // In modes other than 0, all AI cars share one knock-out sprite.
        if (Racer.sharedAiSprite == null) {
          Racer.sharedAiSprite = new Sprite(carName + "f");
        }
        this.aiSprite = Racer.sharedAiSprite;
      }
      this.bots = new ModelInstance[this.aiDrivers.length];
      for (int i = 0; i < this.bots.length; ++i) {
        // One ModelInstance per driver model, placed at the car's current track position.
        this.bots[i] = new ModelInstance(this.aiDrivers[i], this.position2, RoadRenderer.instance, this.position1, this.track);
      }
    }
  }

  /**
   * Draws an AI car: its 3D model while health is above zero, or otherwise the knock-out sprite at
   * the player's screen position until that animation finishes. The player car returns without
   * drawing.
   */
  public final void paintPosition(final Graphics g, final long s, final long z, final RoadRenderer r, final boolean flag) {
    if (RaceScene.nitroSequence) {
      return;
    }
    if(GameScreen2.gameMode == 1 && this.aiDone)
      return;

    if (this.role == 1) {
      long dp = this.bots[0].trackPos - this.gameState.playerCar.position2;
      // Position relative to the player. A car more than half a lap behind is wrapped forward.
      // Example: with trackLength 1000, -700 becomes 300.
      if (dp < -this.track.trackLength / 2L) {
        dp = (dp + this.track.trackLength) % this.track.trackLength;
      }
      if (this.health > 0) {
        this.bots[0].draw(g, s, dp, z, this);
      }
      else {
        if (this.braking) {
          return;
        }
        // The knock-out sprite is projected from the player's position, not from this car's
        // position.
        this.tmpVec.copyFrom(Racer.player.position1);
        r.viewTransform.transform(this.tmpVec);
        this.screenX = r.projectX(this.tmpVec);
        this.screenYOffset = r.projectY(this.tmpVec);
        if (this.facingLeft) {
          this.aiSprite.setSequence(0);
          // shakeX grows by aiOffsetX on every frame the animation plays, so the sprite drifts
          // sideways until shakeX is reset.
          Racer.shakeX += -Racer.aiOffsetX;
          Racer.aiOffsetCur = -Racer.aiOffset;
        }
        else {
          this.aiSprite.setSequence(1);
          Racer.shakeX += Racer.aiOffsetX;
          Racer.aiOffsetCur = Racer.aiOffset;
        }
        // When the knock-out animation ends, the car leaves the race count. aiDone then skips
        // drawing in game mode 1.
        if (!this.aiSprite.finished) {
          // loaded stays false while the animation plays. move keeps calling saveState during that
          // time, and updateSpeed waits for loaded before restoring health.
          this.gameState.loaded = false;
          if (RaceScene.fadeDone) {
            this.aiSprite.paint(g, this.screenX + Racer.shakeX + Racer.aiOffsetCur, this.screenYOffset + Racer.aiOffsetY);
          }
          else {
            this.aiSprite.paint(g, this.screenX + Racer.shakeX + Racer.aiOffsetCur, this.screenYOffset);
          }
        }
        else {
          this.gameState.loaded = true;
          Racer.shakeX = 0;
          this.aiSprite.finished = false;
          final RaceScene gameState = this.gameState;
          --gameState.carCount;
          this.aiDone = true;
        }
      }
    }
  }

  /**
   * Projects the car to the screen, raises it by the steering bounce, and then draws the body,
   * overlay, nitro flame and any queued smoke.
   */
  public final void paint(final Graphics g, final RoadRenderer r) {
    this.tmpVec.copyFrom(this.position1);
    r.viewTransform.transform(this.tmpVec);
    // A car exactly at depth zero is not drawn.
    if (this.tmpVec.z == 0L) {
      return;
    }
    this.screenX = r.projectX(this.tmpVec);
    this.screenYOffset = r.projectY(this.tmpVec);
    // lift the car sprite by the current steering bounce
    final int lift = (int)(this.steerTable[Math.abs(this.steerIndex)] * this.steerScale[this.gearIndex] >> 20);
    this.screenYOffset -= lift;
    this.screenY = this.screenYOffset;
    if (GameScreen2.gameMode == 0 ) {
      if(RaceScene.nitroSequence) {
        // After five frames of a nitro sequence, the body holds sequence 2 or 5 depending on
        // reversed. The overlay uses the same frame in its factor's 7-frame block.
        ++this.frameCounter;
        if (this.frameCounter > 5) {
          if (this.reversed) {
            this.mainSprite.setSequence(2);
            if (this.overlaySprite != null) {
              this.overlaySprite.setSequence(2 + this.factor * 7);
            }
            if (!this.gameState.jumpAnimPlaying) {
              this.handleCommand(2);
            }
          }
          else {
            this.mainSprite.setSequence(5);
            if (this.overlaySprite != null) {
              this.overlaySprite.setSequence(5 + this.factor * 7);
            }
            if (!this.gameState.jumpAnimPlaying) {
              this.handleCommand(2);
            }
          }
        }
      }
      else {
        this.frameCounter = 0;
      }
    }
    // While shakeOn is set, the car is drawn on every third frame only, and the shake stops when
    // shakeFrames reaches a multiple of 30.
    if (!Racer.shakeOn) {
      if (!this.gameState.jumpAnimPlaying) {
        this.mainSprite.paint(g, this.screenX, this.screenYOffset);
        if (this.overlaySprite != null) {
          this.overlaySprite.paint(g, this.screenX, this.screenYOffset);
        }
      }
    }
    else {
      ++Racer.shakeFrames;
      if (Racer.shakeFrames % 3 == 0 && !this.gameState.jumpAnimPlaying) {
        this.mainSprite.paint(g, this.screenX, this.screenYOffset);
        if (this.overlaySprite != null) {
          this.overlaySprite.paint(g, this.screenX, this.screenYOffset);
        }
      }
      if (Racer.shakeFrames % 30 == 0) {
        Racer.shakeOn = false;
      }
    }

    if (this.nitroOn) {
      this.animSprite.paint(g, this.screenX, this.screenYOffset);
    }
    if(this.pendingEffect) {
      this.smokeSprite.paint(g, this.screenX, this.screenYOffset);
      // The smoke draws for one frame per handleCommand(1).
      this.pendingEffect = false;

    }
  }
  
  /**
   * Chooses body, overlay and nitro frames from |angularVel|, the braking state and the current
   * animation. Sets steerIndex and inCurve, which paint and the steering code read.
   */
  public final void updateFrames() {
    this.inCurve = false;
    long rot = Math.abs(this.angularVel);
    // 0 for right turns and 3 for left; subtracting it picks the left-facing frames.
    byte turnOffStyle = (byte)((this.angularVel >= 0L) ? 0 : 3);
    if (this.braking) {
      turnOffStyle = (byte)((this.angularVel >= 0L) ? 0 : 3);
    }
    int frameTop = 0;
    int assignedTop = 0;
    int rVal = 0;

    // While sequences 14, 0, 8 or 4 are still playing, the frame and steering choice below is
    // skipped and the previous values are kept.
    if (this.mainSprite.tickSequence == 14 && !this.mainSprite.finished)
    {
      frameTop = 1;
    }

    if (this.mainSprite.tickSequence == 0 && !this.mainSprite.finished)
    {
      assignedTop = 1;
    }

    if ((this.mainSprite.tickSequence == 8 || this.mainSprite.tickSequence == 4) && !this.mainSprite.finished)
    {
      rVal = 1;
    }

    // Above smoothSpeed the curve table is used.
    this.speedTable = (RaceScene.speedValue > this.smoothSpeed ? this.driveTableCurve : this.driveTable);

    int brakeBlock = this.braking ? 1 : 0;
    rot = Math.abs(rot);
    // Example: an angle between the two table thresholds gives frameTop 4 for a right turn, 1 for
    // a left turn, or 11 for a right turn while braking, with steerIndex 2.
    if (frameTop == 0 && assignedTop == 0 && rVal == 0) {
      // An angle equal to the first threshold counts as straight, because this test is checked
      // first.
      if (rot <= this.speedTable[this.disAngle[0]]) {
        this.frameTop = 0 + brakeBlock * 7;
        this.frameSide = 0;
        this.steerIndex = 0;
      }
      else if (rot >= this.smoothAngle) {
        this.inCurve = true;
        this.handleCommand(2);
        // turnOffStyle 3 maps right frames 4..5 to left frames 1..2. Braking adds 7, one 7-frame
        // block per set.
        this.frameTop = 5 + brakeBlock * 7 - turnOffStyle;
        this.frameSide = 5 - turnOffStyle;
        this.steerIndex = 6;
      }
      else if (rot >= this.speedTable[this.disAngle[1]]) {
        this.frameTop = 5 + brakeBlock * 7 - turnOffStyle;
        this.frameSide = 5 - turnOffStyle;
        this.steerIndex = 5;
      }
      else if (rot >= this.speedTable[this.disAngle[0]]) {
        this.frameTop = 4 + brakeBlock * 7 - turnOffStyle;
        this.frameSide = 4 - turnOffStyle;
        this.steerIndex = 2;
      }
    }
    // steerIndex takes the sign of the turn; a zero angle gives 0 either way.
    this.steerIndex = ((this.angularVel > 0L) ? this.steerIndex : (-this.steerIndex));
    // Sequence 14 is not overwritten here. updatePhysics returns it to 0 once it finishes.
    if (this.mainSprite.tickSequence != 14) {
      // During a bump, all three sprites show the drift frame that move or updatePhysics chose
      // from collide.
      if (this.bumped) {
        this.mainSprite.setSequence(this.driftDir);
        if (this.overlaySprite != null) {
          this.overlaySprite.setSequence(this.driftDir + this.factor * 7);
        }
        if (this.braking) {
          this.frameRaw = this.driftDir;
        }
        else {
          this.frameRaw = this.driftDir;
        }
        this.animSprite.setSequence(this.frameRaw + this.nirOffset * 7);
      }else {
        if (this.crashed) {
          this.frameTop = 0;
        }
        this.mainSprite.setSequence(this.frameTop);
        if (this.overlaySprite != null) {
          if (this.crashed) {
            this.frameSide = 0;
          }
          this.overlaySprite.setSequence(this.frameSide + this.factor * 7);
        }
        if (this.braking) {
          // Removes the braking block so frameRaw is the plain steering frame.
          this.frameRaw = this.frameTop - 7;
        }
        else {
          this.frameRaw = this.frameTop;
        }
        // The nitro animation uses the frame without braking plus a 7-frame block per nirOffset.
        int offsetVal = this.frameRaw + this.nirOffset * 7;
        if (this.crashed) {
          offsetVal = 0;
        }
        this.animSprite.setSequence(offsetVal);
      }
    }
  }
  
  // returns a flag in the high 16 bits and the segment index in the low 16 bits
  private int findSegment(final long pos, final int[] segments, final int lastIdx) {
    // segments holds signed segment end positions in whole units (pos >> 20). Only the current
    // segment and the two after it are checked.
    int segIndex = 0;
    int segFlag = 4095;
    if (segments == null) {
      // With no segments, the result carries flag 4095, so updateSegment leaves steerSign at 0.
      return 268435455;
    }
    if (segments.length == 0) {
      return 268435455;
    }
    final int idx = (lastIdx + 1) % segments.length;
    final int nNext = (lastIdx + 2) % segments.length;
    if (pos >> 20 <= Math.abs(segments[lastIdx])) {
      segFlag = 4095;
      segIndex = lastIdx;
    }
    else if (pos >> 20 <= Math.abs(segments[idx])) {
      // Flag 1 marks that the car is in the next segment, while the index still stays on the
      // current one.
      segFlag = 1;
      segIndex = lastIdx;
    }
    else if (pos >> 20 <= Math.abs(segments[nNext])) {
      segFlag = 4095;
      segIndex = nNext;
    }
    // If none of the three segments contains pos, the index falls back to 0 with flag 4095.
    return segFlag << 16 | segIndex;
  }
  
  /**
   * Sets steerSign only when findSegment reports the next segment: -1 when that segment's entry is
   * positive, otherwise 1. updatePhysics compares steerSign with steerDir.
   */
  private void updateSegment() {
    this.steerSign = 0;
    final int[] turns = Level.segmentDirs;
    final int result = this.findSegment(this.position2, turns, this.segmentLast);
    this.segmentLast = (result & 0xFFFF);
    final int curDir = result >> 16;
    if (curDir != 4095) {
      this.steerSign = ((turns[this.segmentLast] > 0) ? -1 : 1);
    }
  }
  
  /**
   * Linear search for the first segment whose start is at or beyond position. It begins at the
   * hint and restarts from 0 when position lies before the hint's start. Past the last segment it
   * returns 0.
   */
  public final int findIndex(final long position, int index) {
    long test = this.track.segmentStart[index];
    if (position < test) {
      index = 0;
      test = this.track.segmentStart[0];
    }
    final int length = this.track.segmentStart.length;
    while (position > test) {
      if (++index >= length) {
        return 0;
      }
      test = this.track.segmentStart[index];
    }
    return index;
  }
  
  public final long getTrackPos(final int i) {
    return this.track.segmentStart[i];
  }
  
  public final int getTrackWidth(final int i) {
    return this.track.segmentWidth[i];
  }
  
  public final long getTrackCurve(final int i) {
    return this.track.segmentCurve[i];
  }
  
  // sine-eased blend from the value c at xmin towards the value angle at xmax
  private long interpolate(final long pos, final long xmin, final long c, final long xmax, final long angle, int p) {
    // tmin and tmax are wrapped distances from xmin, so a span that crosses the start line still
    // measures forward. t is the fraction along the span.
    final long tmin = (pos - xmin + this.track.trackLength) % this.track.trackLength;
    final long tmax = (xmax - xmin + this.track.trackLength) % this.track.trackLength;
    final long t = (tmin << 20) / tmax;
    // 3294198 is pi in 20-bit fixed point. When both ends have the same sign and the span is over
    // 1600 units, the phase runs twice as far, so the value dips to half of c in the middle and
    // returns to c.
    if (c * angle > 0L && tmax > 1677721600L) {
      final long phase = (t * 3294198L >> 20) * 2L + -1647099L;
      return ((0L - c) * (FixedMath.sin(phase) + 1048576L >> 1) / 2L >> 20) + c;
    }
    // The phase runs from -pi/2 to pi/2, so (sin + 1)/2 eases from 0 to 1 and the result moves
    // smoothly from c to angle.
    final long phase = (t * 3294198L >> 20) + -1647099L;
    return ((angle - c) * (FixedMath.sin(phase) + 1048576L >> 1) >> 20) + c;
  }

  /**
   * Sets speed for this frame before any distance is taken. Does nothing until the race has
   * started.
   */
  private void updateSpeed(final long frameInterval) {
    if(gameStarted) {
      // Refreshes the limit that computeAccel reads.
      this.speedLimit = this.getGearSpeed();
      if (this.bumped) {
        // During a bump, speed changes by 0.25 per call: up when revving, down (never below zero)
        // otherwise.
        final long f = 262144L;
        if (this.revving) {
          this.speed += f;
        }
        else {
          this.speed = Math.max(0L, this.speed - f);
        }
      }
      else if (this.braking) {
        // Braking removes 1.0 per call, half that with nitro and three times that when crashed.
        // Braking without nitro also refills the tank.
        long f = 1048576L;
        if (this.nitroOn && !this.crashed) {
          f >>= 1;
        }
        else if (this.nitroFuel < 1000) {
          this.nitroFuel += this.nitroRefill;
        }
        if (this.crashed) {
          f *= 3L;
        }
        this.speed = Math.max(0L, this.speed - f);
        // A knocked-out car gets full health back only once it has stopped and the knock-out
        // animation has finished.
        if (this.health == 0 && this.speed == 0L && this.gameState.loaded) {
          this.health = 100;
          this.braking = false;
        }
      }
      else {
        this.speed = this.computeAccel(Math.max(this.speed, 0L), frameInterval);
      }
      final long absAngle = Math.abs(this.angularVel);
      // Turning harder than maxAngle costs |angle|*friction of speed, never going below zero.
      if (absAngle > this.maxAngle) {
        this.speed = Math.max(0L, this.speed - (absAngle * this.friction >> 20));
      }
    }
  }
  
  /**
   * Pushes cpu1 away from cpu2 by boostBudget and returns a side for the caller's drift frame.
   * Example: with defaultSide -1, cpu1 at offset 3 and cpu2 at 1, cpu1 moves right by the budget
   * and the result is 1 while they are within collisionDist.
   */
  public final int collide(final Racer cpu1, final Racer cpu2, final int defaultSide) {
    final int side = 0;
    // A missing car leaves everything unchanged and returns 0.
    if (cpu1 == null || cpu2 == null) {
      return side;
    }
    if (this.boostBudget < 0L) {
      this.boostBudget = 0L;
    }
    final int resp = (cpu1.lateralOffset > cpu2.lateralOffset) ? (-defaultSide) : defaultSide;
    if (cpu1.lateralOffset > cpu2.lateralOffset) {
      cpu1.lateralOffset -= this.boostBudget * defaultSide;
    }
    else {
      cpu1.lateralOffset += this.boostBudget * defaultSide;
    }
    // The push weakens by 0.5 each call. A negative budget is set back to 0 on the next call.
    this.boostBudget -= 524288L;
    if (Math.abs(cpu1.position2 - cpu2.position2) <= this.collisionDist) {
      return resp;
    }
    // When farther apart than collisionDist along the track, the result is 1 if cpu1 is left of
    // cpu2 and -1 otherwise.
    if (cpu1.lateralOffset < cpu2.lateralOffset) {
      return 1;
    }
    return -1;
  }
  
  public final long getTorque() {
    // Scales collSpeed by a quarter of the speed fraction. Example: at full speed with collSpeed
    // 6.0 it returns 1.5.
    return collSpeed * ((this.speed << 20) / this.maxSpeed / 4L) >> 20;
  }
  
  /**
   * Puts this car at the player's exact track pose; move uses it to keep a knocked-out AI on the
   * player.
   */
  public final void saveState() {
    this.lateralOffset = RaceScene.instance.playerCar.lateralOffset;
    this.position2 = RaceScene.instance.playerCar.position2;
    this.lane = RaceScene.instance.playerCar.lane;
  }
  
  /**
   * Advances an AI car: speed, then distance along the track, then the lateral line (a wobble in
   * game mode 0, or the racing line plus avoidance in other modes), then the world pose and
   * heading.
   */
  public final void move(long dt) {
    if (!gameStarted) {
      return;
    }
    if (this.crashed) {
      this.braking = true;
    }
    if (this.aiDone) {
      this.braking = true;
    }
    this.updateSpeed(dt);
    long d = this.computeDistance(dt);
    // Hints and pause freeze forward motion, but speed is still updated.
    if (this.gameState.showHints || this.gameState.paused) {
      d = 0L;
    }
    if (!this.gameState.loaded) {
    }
    this.position2 = (this.position2 + d + this.track.trackLength) % this.track.trackLength;

    this.prevLateral = this.lateralOffset;
    // AI bumps last two frames. driftDir 1 or 2 comes from pushing hitOpponent away from the
    // player.
    if (this.bumped) {
      --this.effectTimer;
      if (this.effectTimer <= 0) {
        this.boostBudget = Racer.maxBoost;
        this.bumped = false;
        this.effectTimer = 2;
      }
      this.driftDir = ((this.collide(Racer.hitOpponent, Racer.player, -1) == 1) ? 1 : 2);
    }
    else {
      if (GameScreen2.gameMode == 0) {
        ++this.frameCounter;
        // wobblePeriod must be set nonzero before an AI moves in game mode 0, since it is a
        // modulus.
        if (this.frameCounter % this.wobblePeriod == 0) {
          this.wobble = !this.wobble;
        }
        if (this.wobble) {
          // The wobble reverses its drift when it reaches the lateral limit minus the current
          // drift, keeping the car inside lateralLimit.
          if (this.lateralOffset <= -(this.track.lateralLimit - this.driftOffset)) {
            this.driftOffset = this.driftLimit;
          }
          if (this.lateralOffset >= this.track.lateralLimit - this.driftOffset) {
            this.driftOffset = -this.driftLimit;
          }
          this.lateralOffset += this.driftOffset;
        }
        // Keeps frameCounter bounded; the wobble phase can jump at the wrap.
        if (this.frameCounter >= 10000) {
          this.frameCounter = 0;
        }
      }else {
        this.lateralOffset = this.getTargetOffset(this.position2);
        this.lateralOffset = this.avoidOthers(this.position2, this.lateralOffset, dt);
        // Limits the sideways change to 5.0 per frame, so a jump in the target line is spread over
        // frames.
        if (Math.abs(this.lateralOffset - this.prevLateral) > 5242880L) {
          this.lateralOffset = ((this.lateralOffset > this.prevLateral) ? (this.prevLateral + 5242880L) : (this.prevLateral - 5242880L));
        }
      }
    }

    this.lane = this.track.heightAt(this.position2, this.lane);
    if(this.gameState.showHints || this.gameState.paused) {
      this.lateralOffset = 0L;

    }
    // While a knock-out animation runs, the AI is pinned to the player's pose.
    if (this.health <= 0 && !this.gameState.loaded) {
      this.saveState();
    }
    this.position1.copyFrom(this.track.pointAtLane(this.position2, -this.lateralOffset, this.lane));
    // forward is recomputed only when the car actually moved, so a stopped car never normalizes a
    // zero vector.
    if (this.position1.x != this.lastPose.x || this.position1.z != this.lastPose.z) {
      this.forward.copyFrom(this.position1);
      this.forward.subtract(this.lastPose);
      this.forward.normalize();
    }
    if (GameScreen2.gameMode == 1) {
      this.applyDrag(dt);
    }
  }
  
  /**
   * Racing-line offset at pos: finds the segment, then eases from the previous segment's curve
   * value to this one's and scales by distScale. At index 0 the previous index wraps to the last
   * section.
   */
  private long getTargetOffset(final long pos) {
    final int i = this.findIndex(pos, this.segmentHint);
    final long xmax = this.getTrackPos(i);
    final int width = this.getTrackWidth(i);
    final long cur = this.getTrackCurve(i);
    int prev = i - 1;
    if (prev < 0) {
      prev = this.track.sectionOffsets.length - 1;
    }
    return this.interpolate(pos, this.getTrackPos(prev), this.getTrackCurve(prev), xmax, cur, width) * this.distScale >> 20;
  }
  
  // shifts the lateral offset away from cars that will be reached soon
  private long avoidOthers(final long pos, long offset, final long dt) {
    // For each car ahead whose gap closes within 3.0 time units, a threat from 1 (about to reach
    // it) down to 0 gives the sideways shift needed to pass. Each later car replaces the choice
    // only if its threat is no larger.
    long bestThreat = 2251799812636672L;
    final Racer[] cars = this.gameState.cars;
    for (int i = 0; i < cars.length; ++i) {
      final Racer other = cars[i];
      if (other != this) {
        final long diff = (other.position2 - this.position2 + this.track.trackLength) % this.track.trackLength;
        final long speedDiff = (this.speed - other.speed) * 20L;
        long timeToCollap = 2251799812636672L;
        if (speedDiff != 0L) {
          // Time until this car reaches the other one. Example: a gap of 20.0 and a closing speed
          // of 1.0 (20.0 in track units) gives 1.0, so threat = 1 - 1/3, about 0.667.
          timeToCollap = (diff << 20) / speedDiff;
        }
        if (timeToCollap >= 0L && timeToCollap <= 3145728L) {
          final long threat = 1048576L - (timeToCollap << 20) / 3145728L;
          if (threat <= bestThreat) {
            final long ease = FixedMath.sin((threat * 3294198L >> 20) - 1647099L) + 1048576L >> 1;
            // Required clearance: both cars' widths, eased in as the threat rises.
            final long frame = (this.width + other.width) * ease >> 20;
            long safeTarget = 0L;
            final long deltaY = offset - other.lateralOffset;
            // A car in the outer third on the right is passed on the left, and one on the left is
            // passed on the right. A car in the middle is passed on the side away from its own
            // racing line.
            if (other.lateralOffset > this.track.roadWidth / 2L * 20L / 3L) {
              if (deltaY > -frame) {
                safeTarget = -frame - deltaY;
              }
            }
            else if (other.lateralOffset < -this.track.roadWidth / 2L * 20L / 3L) {
              if (deltaY < frame) {
                safeTarget = frame - deltaY;
              }
            }
            else {
              final long wantsTarget = this.getTargetOffset(other.position2);
              if (other.lateralOffset > wantsTarget) {
                if (deltaY > -frame) {
                  safeTarget = -frame - deltaY;
                }
              }
              else if (deltaY < frame) {
                safeTarget = frame - deltaY;
              }
            }
            safeTarget = safeTarget * threat >> 20;
            bestThreat = threat;
            this.crossCorrection = safeTarget;
          }
        }
      }
    }
    // When no car was in range, bestThreat keeps its start value and the correction decays by (1 -
    // 4dt). Example: dt 0.05 keeps 80% per frame.
    if (bestThreat < 0L || bestThreat > 1048576L) {
      this.crossCorrection = this.crossCorrection * Math.max(0L, 1048576L - dt * 4L) >> 20;
    }
    offset += this.crossCorrection;
    return offset;
  }
  
  /**
   * Fills all three history slots with the current forward, so computeDistance next sees no turn.
   */
  public final void pushState() {
    this.prevPose3.copyFrom(this.forward);
    this.prevPose.copyFrom(this.prevPose3);
    this.prevPose2.copyFrom(this.prevPose);
  }
  
  /**
   * Must run before the frame's movement. It adds the signed track distance since the last call to
   * distanceTravelled and shifts the pose history.
   */
  public final void recordHistory() {
    long delta = this.position2 - this.lastPosition;
    // A drop of more than half a lap means the start line was crossed. Example: trackLength 1000,
    // from 990 to 10 gives -980 + 1000 = 20.
    if (delta < -this.track.halfLength) {
      delta += this.track.trackLength;
    }
    this.distanceTravelled += delta;
    this.lastPosition = this.position2;
    this.lastPose.copyFrom(this.position1);
    this.prevPose2.copyFrom(this.prevPose);
    this.prevPose.copyFrom(this.prevPose3);
    this.prevPose3.copyFrom(this.forward);
  }
  
  private void updateDrive(final long dt) {
    // Input comes first, because it sets braking, gear and steering, which updatePhysics then
    // uses.
    this.handleInput(this.course.inputFlags, dt);
    this.updatePhysics(dt);
  }
  
  /**
   * Reads the key bits (0x2000 brake, 0x4000 left, 0x8000 right) into braking and steerDir, then
   * runs the steering filters. A crashed car only brakes. In game mode 0 steering stays at 0.
   */
  private void handleInput(final int inputFlags, final long dt) {
    if (!gameStarted) {
      return;
    }
    if (this.crashed) {
      this.braking = true;
      return;
    }
    this.updateGear(inputFlags);
    this.updateSegment();
    if (GameScreen2.gameMode != 0 && !this.bumped) {
      if ((inputFlags & 0x2000) != 0 && !this.nitroOn) {
        GameScreen.instance.releaseKey(4096);
        this.braking = true;
      }else {
        GameScreen.instance.releaseKey(8192);
        this.braking = false;
      }
      // Left+right or brake+left leaves steerDir as it was on the last frame.
      if ((inputFlags & 0x4000) != 0 && (inputFlags & 0x8000) != 0) {
      }else if ((inputFlags & 0x2000) != 0 && (inputFlags & 0x4000) != 0) {
      }else if ((inputFlags & 0x4000) != 0) {
        this.steerDir = -1;
        GameScreen.instance.releaseKey(32768);
      }else if ((inputFlags & 0x8000) != 0) {
        this.steerDir = 1;
        GameScreen.instance.releaseKey(16384);
      }else {
        this.steerDir = 0;
        GameScreen.instance.releaseKey(16384);
        GameScreen.instance.releaseKey(32768);
      }
    }else {
      this.steerDir = 0;
    }
    // slideRate is reset each frame. updateRpm replaces it only while counter-steering, and
    // updateSteer reads it.
    this.slideRate = 1048576L;
    if (GameScreen2.gameMode != 0) {
      this.updateRpm(dt, this.steerDir);
    }
    this.updateSteer(dt, this.steerDir);
  }
  
  private void updateGear(final int in) {
    if (GameScreen2.gameMode != 0) {
      if ((in & 0x2000) != 0 && !this.nitroOn) {
        this.braking = true;
      }else {
        this.braking = false;
      }
      if (this.gearAuto) {
        // Automatic gear from the speed fraction, clamped to 1..gearCount. Example: six gears at
        // half of maxSpeed gives 4.
        this.gear = (int)(this.gearCount * this.speed / this.maxSpeed) + 1;
        this.gear = Math.max(this.gear, 1);
        this.gear = Math.min(this.gear, this.gearCount);
      }
    }else if (!this.gameState.hasNitro) {
      // In game mode 0 without nitro, the car stays in top gear. With nitro, each pending request
      // shifts up one.
      this.gear = this.gearCount;
    }else if (this.gearShiftPending) {
      ++this.gear;
      this.gear = Math.max(this.gear, 1);
      this.gear = Math.min(this.gear, this.gearCount);
      this.gearShiftPending = false;
    }
  }
  
  /**
   * Sets angularVel for modes other than 0. steerVel builds by dt while a direction is held and
   * decays at tireK (tireKSlow in hard turns) when released. Tenths of |steerVel| index the drive
   * table.
   */
  private void updateRpm(final long dt, final int dir) {
    long[] table = null;
    table = ((RaceScene.speedValue <= this.smoothSpeed && (!this.inCurve || RaceScene.speedValue <= this.smoothSpeed * 85 / 100)) ? this.driveTable : this.driveTableCurve);
    int targetRpm = 0;
    long tretk = 0L;
    tretk = ((Math.abs(this.angularVel) > this.smoothAngle) ? this.tireKSlow : this.tireK);
    if (dir == 0) {
      if (this.steerVel > 0L) {
        this.steerVel -= (dt * tretk >> 20);
        this.steerVel = Math.max(this.steerVel, 0L);
      }
      if (this.steerVel < 0L) {
        this.steerVel += (dt * tretk >> 20);
        this.steerVel = Math.min(this.steerVel, 0L);
      }
    }else if (this.steerVel * dir < 0L) {
      final int td = (int)(Math.abs(this.steerVel) * 10L >> 20);
      this.slideRate = (this.inCurve ? this.innerSlideAccel[td] : this.innerAccel[td]);
      if (this.steerVel > 0L) {
        this.steerVel -= (dt * this.slideRate >> 20);
      }
      if (this.steerVel < 0L) {
        this.steerVel += (dt * this.slideRate >> 20);
      }
    }
    if (dir != 0) {
      this.steerVel += dir * dt;
      targetRpm = 1;
      // Caps steerVel so its tenth stays a valid table index. Example: an 11-entry table caps it
      // at 1.0.
      final long max = (table.length - 1) * 1048576L / 10L;
      this.steerVel = Math.max(this.steerVel, -max);
      this.steerVel = Math.min(this.steerVel, max);
    }
    final int rpm = Math.max((int)(Math.abs(this.steerVel) * 10L >> 20), targetRpm);
    // The sign follows steerVel, with zero counted as negative. While a direction is held the
    // index is at least 1.
    this.angularVel = ((this.steerVel > 0L) ? table[rpm] : (-table[rpm]));
  }
  
  /**
   * Produces steerAccum from a held-direction accumulator. It returns to centre at a rate that
   * falls with speed but not below returnLimitA/B. The result is read from one of the slide
   * tables.
   */
  private void updateSteer(final long dt, final int dir) {
    long[] sheet = null;
    if (this.inCurve) {
      sheet = this.slideSlide;
    }else if (RaceScene.speedValue > this.smoothSpeed) {
      sheet = this.slideHigh;
    }else {
      sheet = this.slideLow;
    }
    long tretk = 0L;
    if (this.inCurve) {
      tretk = this.dispKSlow;
      // Return rate = dispK*(1 - speed/maxSpeed). Example: at half speed with dispK 1.0 it is 0.5,
      // unless returnLimitA is higher.
      long tmp = tretk * this.speed / this.maxSpeed;
      tretk -= tmp;
      tmp = this.returnLimitB;
      tretk = Math.max(tmp, tretk);
    }else {
      tretk = this.dispK;
      long tmp = tretk * this.speed / this.maxSpeed;
      tretk -= tmp;
      tmp = this.returnLimitA;
      tretk = Math.max(tmp, tretk);
    }
    if (!this.wasCurve && this.inCurve) {
      this.savedSteer = this.steerAccum2;
      this.steerAccum2 = 0L;
    }else if (this.wasCurve && !this.inCurve) {
      this.steerAccum2 = this.savedSteer;
    }
    this.wasCurve = this.inCurve;
    if (dir == 0) {
      if (this.steerAccum2 > 0L) {
        this.steerAccum2 -= (dt * tretk >> 20);
        this.steerAccum2 = Math.max(this.steerAccum2, 0L);
      }
      if (this.steerAccum2 < 0L) {
        this.steerAccum2 += (dt * tretk >> 20);
        this.steerAccum2 = Math.min(this.steerAccum2, 0L);
      }
    }else if (this.steerVel * dir < 0L) {
      if (this.steerAccum2 > 0L) {
        this.steerAccum2 -= (dt * this.slideRate >> 20);
      }
      if (this.steerAccum2 < 0L) {
        this.steerAccum2 += (dt * this.slideRate >> 20);
      }
    }
    if (dir != 0) {
      this.steerAccum2 += dir * dt;
      final long max = (sheet.length - 1) * 1048576L / 10L;
      this.steerAccum2 = Math.max(this.steerAccum2, -max);
      this.steerAccum2 = Math.min(this.steerAccum2, max);
    }
    // The index is also capped at 10, so at most the first 11 sheet entries are read.
    final int rpm = Math.max(0, Math.min(10, (int)(Math.abs(this.steerAccum2) * 10L >> 20)));
    long ratio = (this.steerAccum2 > 0L) ? sheet[rpm] : (-sheet[rpm]);
    if (this.steerAccum2 * dir < 0L) {
      // When pushing against the current lean, the value is scaled by half of cos(angularVel). The
      // degree angle is first divided by the degrees-per-radian factor in fixed point.
      ratio = FixedMath.cos((this.angularVel << 20) / 60078991L) / 2L * ratio >> 20;
    }
    this.steerAccum += ratio - this.steerAccum;
  }
  
  /**
   * Moves the player for one frame. It updates speed and distance, then applies sideways motion
   * from steering, recentring, curve pull or bumps, then walls, pose, drag and heading.
   */
  private void updatePhysics(long dt) {
    if (!gameStarted) {
      return;
    }
    final long ofc = this.inCurve ? this.diskKSlow : this.diskK;
    this.updateSpeed(dt);
    long d = this.computeDistance(dt);
    // Sideways step from steering, growing with the square root of the distance covered. It is
    // computed before hints zero the distance, so it is also zero then.
    long dx = 23L * (this.steerAccum * FixedMath.sqrt(d << 20) >> 20) * ofc >> 20;
    if (this.gameState.showHints) {
      d = 0L;
    }
    long angle = this.angularVel;
    angle = Math.abs(angle);
    angle = angle * 3294198L >> 20;
    Math.abs(angle / 180L);
    final long maxOffset = this.track.roadWidth / 2L * 20L;
    // Steering back toward the road from off-road doubles the step, or quadruples it when the
    // segment's turn flag is set.
    if (GameScreen2.gameMode != 0 && Math.abs(this.lateralOffset) > maxOffset && this.lateralOffset * this.steerDir < 0L) {
      if (this.steerSign != 0) {
        dx *= 4L;
      }else {
        dx *= 2L;
      }
    }
    if (this.steerSign * this.steerDir > 0) {
      if (GameScreen2.gameMode != 0 && !this.bumped) {
        this.lateralOffset += dx / 4L;
      }
      this.position2 = (this.position2 + d + this.track.trackLength) % this.track.trackLength;
    }else if (this.steerDir == 0) {
      if (GameScreen2.gameMode == 0) {
        if (RaceScene.nitroSequence) {
          // During a nitro sequence the car slides sideways by 300000 times frameCounter per
          // frame, in the direction set by reversed.
          this.lateralOffset += (this.reversed ? (-300000L * this.frameCounter) : (300000L * this.frameCounter));
        }else {
          this.frameCounter = 0;
          // Recentres by 600000 per frame. An offset smaller than that overshoots to the other
          // side.
          if (this.lateralOffset < 0L) {
            this.lateralOffset += 600000L;
          }
          if (this.lateralOffset > 0L) {
            this.lateralOffset -= 600000L;
          }
        }
        this.position2 = (this.position2 + d + this.track.trackLength) % this.track.trackLength;
        if (this.bumped) {
          this.driftDir = ((this.collide(this, Racer.hitOpponent, -1) == 1) ? 4 : 1);
          if (this.effectTimer-- <= 0) {
            this.boostBudget = Racer.maxBoost;
            this.bumped = false;
            this.effectTimer = 16;
          }
        }
      }else {
        // the road's bend around the car pulls it sideways
        final Vec3 pointAhead = this.track.pointAt(this.position2 + 4L * (400L * 65536L), this.lane);
        this.probeA.x = pointAhead.x;
        this.probeA.y = pointAhead.z;
        this.probeA.normalize();
        final Vec3 pointBehind = this.track.pointAt(this.position2 - 4L * (400L * 65536L), this.lane);
        this.probeB.x = pointBehind.x;
        this.probeB.y = pointBehind.z;
        this.probeB.normalize();
        long curve = this.probeB.cross(this.probeA);
        curve *= 2L;
        if (this.angleAccum == 1099511627776L) {
          // A stronger bend is taken at once, while a weaker one lets the stored value fall to 60%
          // per frame, so the pull fades out after a curve.
          this.angleAccum = curve;
        }else if (Math.abs(curve) > Math.abs(this.angleAccum)) {
          this.angleAccum = curve;
        }else {
          this.angleAccum = this.angleAccum * 6L / 10L;
        }
        final long tmp = d * this.angleAccum >> 20;
        // Only positive pull is capped at pullCap.
        final long pull = (tmp > this.pullCap) ? this.pullCap : tmp;
        if (this.bumped) {
          this.driftDir = ((this.collide(this, Racer.hitOpponent, -1) == 1) ? 4 : 1);
          if (this.effectTimer-- <= 0) {
            this.bumped = false;
            this.effectTimer = 16;
          }
        }else {
          this.lateralOffset += pull + dx;
        }
        this.position2 = (this.position2 + d + this.track.trackLength) % this.track.trackLength;
      }
    }else {
      if (GameScreen2.gameMode != 0) {
        if (this.bumped) {
          this.collide(this, Racer.hitOpponent, -1);
          if (this.effectTimer-- <= 0) {
            this.bumped = false;
            this.effectTimer = 16;
          }
        }else {
          this.lateralOffset += dx;
        }
      }
      this.position2 = (this.position2 + d + this.track.trackLength) % this.track.trackLength;
    }
    // Cars may run past the road edge into the shoulder, but not beyond it.
    final long hardLimit = maxOffset + this.track.shoulder * 20L;

    if (Math.abs(this.lateralOffset) > maxOffset && RaceScene.speedValue > 0) {
      // Leaving the road while moving queues the smoke effect.
      this.handleCommand(1);
    }
    if(Math.abs(this.lateralOffset) > hardLimit ) {
      if (lateralOffset > 0L) {
        this.lateralOffset = hardLimit;
      }else {
        this.lateralOffset = -hardLimit;
      }
      // Hitting the wall halves any steering state that still points outward and vibrates for 100.
      if (this.steerVel * this.lateralOffset >= 0L) {
        this.steerVel -= this.steerVel / 2L;
      }
      if (this.steerAccum2 * this.lateralOffset >= 0L) {
        this.steerAccum2 -= this.steerAccum2 / 2L;
      }
      GameScreen.vibrate2(100);
    }

    if (this.position2 < 0L) {
      this.position2 += this.track.trackLength;
    }

    if (this.gameState.paused) {
      this.lateralOffset = 0L;
    }
    
    this.position1.copyFrom(this.track.pointAtLane(this.position2, -this.lateralOffset, this.lane));
    if (this.position1.x != this.lastPose.x || this.position1.z != this.lastPose.z) {
      this.forward.copyFrom(this.position1);
      this.forward.subtract(this.lastPose);
      this.forward.normalize();
    }

    // Ends animation 14 once it has finished, so updateFrames can choose frames again.
    if (this.mainSprite.tickSequence == 14 && this.mainSprite.finished) {
      this.mainSprite.setSequence(0);
    }
    this.applyDrag(dt);
    this.lane = this.track.heightAt(this.position2, this.lane);
    // Refreshes the 200-unit look point that gives the heading bodyA used by updateCamera.
    this.cachedPos.copyFrom(this.track.pointAtOffset(this.position2, this.lane, 209715200L));
    this.bodyA.set(this.cachedPos.x, this.cachedPos.z);
    this.bodyA.normalize();
  }
  
  /**
   * Player only. The camera heading follows the car heading with lag, pulls back with speed and
   * nitro, and sits cameraHeight above the car. camTrackPos and camSegment are the track point
   * cameraBack behind the car.
   */
  public final void updateCamera(final long dt) {
    if (this.role != 0) {
      return;
    }
    this.applyFilter(this.bodyA, 262144L);
    if (RaceScene.nitroSequence) {
      this.camView.set(this.camBodyA.x, 0L, this.camBodyA.y);
    }else {
      this.camView.set(this.camBodyA.x, 0L, this.camBodyA.y);
    }
    long camHeight = RoadRenderer.cameraBack;
    if (GameScreen2.gameMode == 0) {
      if (!this.inReverse && !this.inPit) {
        long mult = 1048576L;
        final long k = 262144L;
        // Zoom = 1 + 0.25 * speed/maxSpeed * countdownStep/10. Example: at full speed with step 10
        // it is 1.25.
        mult += k * Math.abs(this.speed) / this.maxSpeed * Racer.countdownStep / 10L;
        if (this.nitroOn) {
          // Nitro moves the camera out by 1/128 of cameraBack per frame, up to twice cameraBack,
          // and it eases back in after nitro.
          this.camBack += camHeight >> 7;
          if (this.camBack >= 2L * camHeight) {
            this.camBack = 2L * camHeight;
          }
        }else if (this.gameState.hasNitro) {
          this.camBack -= camHeight >> 7;
          if (this.camBack <= camHeight) {
            this.camBack = camHeight;
          }
        }else {
          this.camBack = camHeight;
        }
        this.camDist = mult;
        this.camView.scale(-this.camBack * mult >> 20);
      }else {
        long mult = 1048576L;
        final long k = 262144L;
        mult += k * Math.abs(this.speed) / this.maxSpeed * Racer.countdownStep / 10L;
        // Reversing or pitting pulls the camera in by 3/16 of cameraBack per frame until it sits
        // on the car.
        this.camBack -= camHeight * 3L >> 4;
        if (this.camBack <= 0L) {
          this.camBack = 0L;
        }
        this.camView.scale(-this.camBack * mult >> 20);
      }
    }else {
      if (Racer.countdownActive) {
        this.updateCountdown();
      }
      long mult = 1048576L;
      final long k = 262144L;
      // Uses the gear target speed as the divisor. For the player outside game mode 0 this is
      // maxSpeed.
      mult += k * Math.abs(this.speed) / this.getGearSpeed() * Racer.countdownStep / 10L;
      this.camDist = mult;
      if (this.nitroOn) {
        this.camBack += camHeight >> 8;
        if (this.camBack >= 9L * camHeight / 8L) {
          this.camBack = 9L * camHeight / 8L;
        }
      }else {
        this.camBack = camHeight;
      }
      this.camView.scale(-this.camBack * mult >> 20);
    }
    this.camView.add(this.position1);
    final Vec3 camView = this.camView;
    camView.y += RoadRenderer.cameraHeight;
    this.camTrackPos = (this.position2 - RoadRenderer.cameraBack + this.track.trackLength) % this.track.trackLength;
    this.camSegment = this.track.heightAt(this.camTrackPos, this.camSegment);
  }
  
  /**
   * Moves camBodyA the given fraction (a quarter here) toward dir each frame and keeps it a unit
   * vector.
   */
  private void applyFilter(final Vec2 dir, final long speed) {
    this.tmpDamper.copyFrom(dir);
    this.tmpDamper.subtract(this.camBodyA);
    this.tmpDamper.scaleBy(speed);
    this.camBodyA.add(this.tmpDamper);
    this.camBodyA.normalize();
  }
  
  private void applyDrag(final long dt) {
    // Converts the offset back to road units. Off the road and above offRoadSpeed, the car loses
    // offRoadDrag*24*dt.
    final long ds = this.lateralOffset / 20L;
    if (Math.abs(ds) > this.track.roadWidth / 2L && this.speed > this.track.offRoadSpeed) {
      this.speed -= this.track.offRoadDrag * 24L * dt >> 20;
    }
  }
  
  public final long getLapTime() {
    // Distance since startPosition, divided by 20 to undo computeDistance's factor.
    return (this.distanceTravelled - this.gameState.startPosition) / 20L;
  }
  
  /**
   * Also clears the shared AI models and sprite, so the next AI load builds them again.
   */
  public final void release() {
    this.animSprite = null;
    this.smokeSprite = null;
    this.aiSprite = null;
    Racer.sharedAiSprite = null;
    this.mainSprite = null;
    this.overlaySprite = null;
    this.bots = null;
    this.aiDrivers = null;
    Racer.sharedAiDrivers = null;
    this.crashSprite = null;
  }
  
  // signed angle in degrees (16.20 fixed point) between two unit vectors
  private long getAngleBetween(final Vec3 v1, final Vec3 v2) {
    // The sign of the cross product's y part gives the turn side; acos of the dot gives the size
    // in radians, and 180/pi converts it to degrees. Example: perpendicular vectors give 90
    // degrees (94371840).
    final long dov = v1.x * v2.z - v1.z * v2.x >> 20;
    long mag = FixedMath.acos(v1.dot(v2));
    if (dov < 0L) {
      mag = -mag;
    }
    return (mag * 180L << 20) / 3294198L;
  }
  
  static {
    Racer.countdownStep = 10;
    Racer.countdownTick = 0;
    Racer.countdownActive = false;
    Racer.gameStarted = false;

    // Eleven entries, matching the clamp of 0..10 in levelScale.
    Racer.skillFactors = new int[] { 72, 76, 80, 84, 88, 92, 94, 95, 96, 97, 98 };
    Racer.shakeX = 0;
    Racer.aiOffset = 0;
    Racer.aiOffsetCur = 0;
    Racer.aiOffsetX = 0;
    Racer.aiOffsetY = 0;
    Racer.shakeFrames = 30;
    // Bump push of 5.0, restored to boostBudget when a bump ends.
    Racer.maxBoost = 5242880L;
    Racer.shakeOn = false;
    Racer.collSpeed = 6291456L;
    DEFAULT_SPEED_TABLE = Tables.speedTable;
  }
}
