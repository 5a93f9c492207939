/*
 * Simulates one car on a looped track in 16.16 fixed point, where progress is distance along the
 * track modulo track.totalLength and lateralOffset is the sideways shift, passed negated to
 * track.offsetPosition. attachTrack reads a binary tuning block and then builds a sprite for
 * playerMode 0 or an ObjectRenderer otherwise, so playerMode must be set before it. Each tick,
 * update snapshots the previous position and headings, then routes playerMode 0 through applyInput
 * (steering, side force, velocity, distance) and other cars through step, which follows
 * interpolated lateral samples. Both paths rebuild position and the unit heading delta from
 * progress and lateralOffset. updateCamera, updateBoost and render then read that state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Physics-driven vehicle. Integrates motion along a centre-line in
 * track-space (distance, lateral offset) and owns the per-car sprite or
 * 3D mesh used by the renderer.
 */
public final class CarPhysics {

    /**
     * Static gate shared by every car: updateVelocity, step and applySteering return at once while
     * it is false, and each constructor call resets it to false.
     */
    public static boolean enabled = false;
    /**
     * Read from the tuning block and handed to AnimatedSprite as a byte in initView.
     */
    private int actionId;
    /**
     * Acceleration per unit of dt in 16.16, derived from difficulty at the end of readConfig and
     * consumed by computeSpeedTarget.
     */
    private long baseAccel;
    public long mass;
    /**
     * Converted from thousandths to 16.16 by readConfig; it scales headingForce in updatePhysics.
     */
    public long tireFactor;
    public long traction;
    public long drag;

    /**
     * Steer lookup tables in whole 16.16 units; gearBand 0 selects the Low table and any other
     * value selects the High one, in both updateSteer and updateSideForce.
     */
    private long[] steerTableLow;
    private long[] steerTableHigh;
    private long[] sideTableLow;
    private long[] sideTableHigh;
    /**
     * Per-unit-dt rate at which steerAccum and sideAccum fall back toward zero when no direction
     * is held.
     */
    private long steerDecay;
    private long sideDecay;
    public long topSpeed;
    /**
     * Current speed in 16.16; computeDistance rescales it by the heading ratio on every call.
     */
    public long velocity;
    /**
     * Signed side build-up, capped so that |sideAccum| * 10 >> 16 is a valid index into the active
     * side table.
     */
    private long sideAccum;
    /**
     * Offset before the latest step, used to cap each step's lateral change.
     */
    private long prevLateral;
    private int gearBand;
    private int sideDir;
    /**
     * Counts down from 20 and controls how fast sideForce moves toward the table value.
     */
    private int shiftCooldown;
    /**
     * Signed steer build-up, capped like sideAccum and indexing the active steer table.
     */
    private long steerAccum;
    public long distanceTravelled;
    /**
     * Nitro fuel: drains by 20 per computeSpeedTarget call while active and refills by 8 there, or
     * by 2 in drifting updates, while below 1000.
     */
    public int nitroFuel;
    public boolean nitroActive = false;
    /**
     * Running average of |delta · prevHeadingC|; each call closes half the gap to the newest
     * value.
     */
    public long smoothedRatio;
    /**
     * Position before the current move; delta is only rebuilt when position differs from it in x
     * or z.
     */
    private Vector3 lastPosition;
    private Vector3 prevHeadingA;
    private Vector3 prevHeadingB;
    private Vector3 prevHeadingC;
    /**
     * Unit direction from lastPosition to position, so a car that has not moved keeps its previous
     * heading.
     */
    public Vector3 delta;

    /**
     * Track widths are multiplied by 20 before they are compared with this offset, the same factor
     * computeDistance applies to progress.
     */
    public long lateralOffset;
    public long difficulty;
    public long sideForce;
    public long steerAngle;
    public int animState;
    public int gripLevel;
    /**
     * Start hint for findSegment in targetLateral.
     */
    public int trackIndex;
    /**
     * Percent multiplier on a non-player car's top speed; starts at 100 and eases toward the value
     * chosen in getMaxSpeed.
     */
    private int speedPercent;

    public boolean brakeHeld;
    public boolean autoShift;
    public boolean flashing;
    public boolean drifting;
    public AnimatedSprite sprite;
    /**
     * Cached segment index, passed back to track.findSegment as a search hint.
     */
    public int segment;
    /**
     * Position along the track, kept in [0, totalLength) by adding totalLength before each modulo.
     */
    public long progress;
    public long baseDistance;
    public long[] steerTable;
    public long savedVelocity;
    public int gearMode;
    public int gearCount;
    public int currentGear;
    public boolean gearChangePending;
    /**
     * Shared by every non-player car: initView loads it once and release clears it for all of
     * them.
     */
    public static TileMap model;
    /**
     * Static tick counter for the flashing effect in render.
     */
    public static int flashTick = 30;
    public long gripValue;
    public long speedFraction;
    public int raceRank;
    /**
     * Each unit adds a whole track length when getMaxSpeed compares this car with its rival.
     */
    public int lane;
    /**
     * Must be non-null when playerMode is not 0, because getMaxSpeed reads it.
     */
    public CarPhysics rival;
    /**
     * Starts true and is cleared once the rival is more than a track length away while rankDiff is
     * negative.
     */
    private boolean overtaking;
    public long pendingProgress;
    /**
     * A reset requested here is consumed by the next update in raceMode 0, which moves progress to
     * pendingProgress.
     */
    public boolean pendingReset;
    public Vector3 position;
    public Vector3 markerPos;
    public Vector3 viewPos;
    public Vec2 camTarget;
    public Vec2 probeAhead;
    public Vec2 probeBehind;
    /**
     * The value 0x100000000 marks "not yet measured", so the first turn rate is taken as it is.
     */
    private long curvatureAccum;
    public long cameraDistance;
    public static Vec2 camSmoothed = new Vec2(0L, -65536L);
    public static Vector3 cameraOffset = new Vector3(0L, 0L, -65536L);
    public RaceTrack track;
    public ObjectRenderer renderer;
    public int playerMode;
    /**
     * Upper cap of 15.0 on the curvature push applied in one update.
     */
    private long maxGripDelta;
    private Vec2 camScratch;
    public long cameraProgress;
    public int cameraSegment;

    public boolean crashed;
    public boolean promptActive;
    public boolean halted;
    public int steerDir;
    public long snapshotProgress;

    private long[] turnTable;

    /**
     * getClampedSpeedFraction clamps its index to 0..5, so only the first six entries are
     * reachable.
     */
    private static final int[] percentTable = new int[] {
        72, 76, 80, 84, 88, 92, 96, 97, 98, 99, 100
    };

    static {
        new Vector3(0L, 0L, -1L);
        new Vector3();
    }

    /**
     * Sets defaults, including the sentinel curvatureAccum, and clears the static enabled flag, so
     * creating any car disables all cars until the flag is set again.
     */
    public CarPhysics() {
        new Vector3(0L, 0L, -65536L);
        snapshotProgress = 0;
        new Vector3(0L, 0L, -65536L);
        position = new Vector3();
        brakeHeld = false;
        baseDistance = 0;
        new Vector3();
        segment = 0;
        progress = 0;
        lateralOffset = 0;
        velocity = 0;
        new Vector3(0L, 65536L, 0L);
        markerPos = new Vector3(0L, 0L, -65536L);
        pendingProgress = -1;
        pendingReset = false;
        viewPos = new Vector3();
        new Vector3();
        animState = 0;
        flashing = false;
        turnTable = new long[6];
        trackIndex = 0;
        gripLevel = 5;
        gripValue = 65536L;
        speedFraction = 65536L;
        playerMode = 0;
        lastPosition = new Vector3();
        prevHeadingA = new Vector3();
        prevHeadingB = new Vector3(0L, 0L, -65536L);
        prevHeadingC = new Vector3(0L, 0L, -65536L);
        delta = new Vector3(0L, 0L, -65536L);
        drifting = false;
        steerDir = 0;
        sideForce = 0;
        steerAngle = 0;
        // Values 0 to 1.2 in steps of 0.2 in 16.16.
        steerTable = new long[] { 0L, 13107L, 26214L, 39321L, 52428L, 65536L, 78643L };
        autoShift = true;
        gearMode = 1;
        gearCount = 6;
        currentGear = 1;
        gearChangePending = false;
        steerAccum = 0;
        steerTableLow = null;
        steerTableHigh = null;
        sideTableLow = null;
        sideTableHigh = null;
        sideAccum = 0;
        shiftCooldown = 0;
        gearBand = 0;
        sideDir = 0;
        tireFactor = 3276;
        maxGripDelta = 983040;
        camTarget = new Vec2(0L, -65536L);
        probeAhead = new Vec2(0L, -65536L);
        probeBehind = new Vec2(0L, -65536L);
        curvatureAccum = 0x100000000L;
        crashed = false;
        promptActive = false;
        halted = false;
        cameraDistance = 125 * 65536L;
        camScratch = new Vec2();
        baseAccel = 0;
        nitroFuel = 1000;
        savedVelocity = 0;
        smoothedRatio = 0;
        speedPercent = 100;
        overtaking = true;
        enabled = false;
    }

    /**
     * readConfig must run before initView, because initView uses actionId, and initView also
     * replaces the shared camSmoothed.
     */
    public final void attachTrack(RaceTrack t, byte[] config) {
        track = t;
        readConfig(config);
        distanceTravelled = 0;
        initView();
    }

    /**
     * Reads a big-endian block in this order: int mass, short topSpeed, short difficulty, byte
     * gearCount, four byte-length-prefixed byte tables, then steerDecay, tireFactor (short),
     * sideDecay, actionId, and int traction and drag; any read error is swallowed and leaves the
     * remaining fields as they were.
     */
    private void readConfig(byte[] config) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(config);
            DataInputStream dis = new DataInputStream(bais);

            // Thousandths become 16.16 before doubling: 1500 gives 98304 (1.5), then 196608.
            mass = dis.readInt() * 65536L / 1000L;
            mass *= 2;
            // Scales by 10/36, so 180 becomes 3276800 (50.0).
            topSpeed = dis.readShort() * 65536L * 10L / 36L;
            difficulty = dis.readShort() * 65536L / 1000L;
            gearCount = dis.readByte();

            // A negative count byte makes the array allocation throw, and the catch stops parsing
            // there.
            byte steerCountA = dis.readByte();
            steerTableLow = new long[steerCountA];
            for (int i = 0; i < steerCountA; i++) {
                steerTableLow[i] = dis.readByte() * 65536L;
            }

            byte steerCountB = dis.readByte();
            steerTableHigh = new long[steerCountB];
            for (int i = 0; i < steerCountB; i++) {
                steerTableHigh[i] = dis.readByte() * 65536L;
            }

            byte sideCountA = dis.readByte();
            sideTableLow = new long[sideCountA];
            for (int i = 0; i < sideCountA; i++) {
                sideTableLow[i] = dis.readByte() * 65536L;
            }

            byte sideCountB = dis.readByte();
            sideTableHigh = new long[sideCountB];
            for (int i = 0; i < sideCountB; i++) {
                sideTableHigh[i] = dis.readByte() * 65536L;
            }

            steerDecay = dis.readByte() * 65536L;
            tireFactor = dis.readShort() * 65536L / 1000L;
            sideDecay = dis.readByte() * 65536L;
            actionId = dis.readByte();
            traction = dis.readInt() * 65536L / 1000L;
            drag = dis.readInt() * 65536L / 1000L;

        } catch (Exception e) {
        }

        // Placed outside the try, so a zero difficulty, including one never read because parsing
        // stopped early, throws ArithmeticException here; a larger difficulty gives a smaller
        // acceleration.
        baseAccel = 119304617984L / difficulty;
    }

    /**
     * Adds accel * dt to base, then caps the result by getMaxSpeed and, for manual gearing, by the
     * gear fraction; for example, accel 65536 and dt 32768 add 32768.
     */
    public final long computeSpeedTarget(long base, long dt) {
        long accel = baseAccel;
        if (playerMode == 0) {
            if (nitroActive) {
                // Nitro multiplies acceleration by 1.25; activating with zero fuel still gives one
                // boosted call before the flag clears.
                accel = accel * 5 >> 2;
                nitroFuel -= 20;
                if (nitroFuel <= 0) {
                    nitroFuel = 0;
                    nitroActive = false;
                }
            } else if (nitroFuel < 1000) {
                nitroFuel += 8;
            }
        }
        long target = base + (accel * dt >> 16);
        long max = getMaxSpeed();
        // With gearMode 1 and manual shifting, gear 3 of 6 halves the cap.
        if (gearMode == 1 && !autoShift) {
            max = max * currentGear / gearCount;
        }
        if (target > max) {
            target = max;
        }
        // savedVelocity is recorded only while the car runs normally in a time trial.
        if (GameMenu.raceMode == 0 && !crashed && !promptActive && !halted) {
            savedVelocity = target;
        }
        return target;
    }

    /**
     * Advance the simulation by dt. A car with playerMode 0 is driven by
     * input; any other car advances through step.
     */
    public final void update(int inputVector, long dt) {
        // Snapshotting first keeps lastPosition and the heading history at pre-move values for the
        // delta rebuild and computeDistance.
        snapshotPosition();

        if (playerMode == 0) {
            Math.abs(velocity * 36L / 10L);

            if (GameMenu.raceMode == 0) {
                if (promptActive) {
                    if (RaceCanvas.startPending) {
                        lateralOffset = 0;
                        // Adding totalLength before the modulo keeps the wrapped progress
                        // non-negative.
                        progress = (progress + 978500 + track.totalLength) % track.totalLength;
                    }
                    // offsetPosition uses the segment from before findSegment refreshes it.
                    position.set(track.offsetPosition(progress, -lateralOffset, segment));
                    segment = track.findSegment(progress, segment);
                    // The marker sits 200.0 ahead along the track; camTarget is its unit x/z
                    // direction.
                    markerPos.set(track.segmentDelta(progress, segment, 13107200L));
                    camTarget.set(markerPos.x, markerPos.z);
                    camTarget.normalize();
                    // During a prompt, only the position and camera follow progress, and input is
                    // ignored.
                    return;
                }
                // After a pending reset the car is repositioned and then still takes input in the
                // same call.
                if (pendingReset) {
                    lateralOffset = 0;
                    progress = (pendingProgress + track.totalLength) % track.totalLength;
                    pendingReset = false;
                    position.set(track.offsetPosition(progress, -lateralOffset, segment));
                    segment = track.findSegment(progress, segment);
                    markerPos.set(track.segmentDelta(progress, segment, 13107200L));
                    camTarget.set(markerPos.x, markerPos.z);
                    camTarget.normalize();
                }
            }

            applyInput(inputVector, dt);
            return;
        }

        step(dt);
    }

    /**
     * Points the camera down -z, then a player car resets the shared raceTime and loads its
     * sprite, while any other car shares the static model and gets a renderer built at its current
     * progress.
     */
    private void initView() {
        camTarget = new Vec2(0L, -65536L);
        camSmoothed = new Vec2(0L, -65536L);
        new Vector3(0L, 0L, -1L);
        if (playerMode == 0) {
            raceTime = 0;
            sprite = new AnimatedSprite("caraction1", (byte) actionId);
        } else {
            if (model == null) {
                model = new TileMap("car1");
            }
            renderer = new ObjectRenderer(model, progress, TrackRenderer.instance, position, track);
        }
    }

    /**
     * viewPos is transformed on every call even when nothing is drawn; the sprite is drawn at a
     * fixed screen point and exists only for cars that initView gave one.
     */
    public final void render(Graphics g, TrackRenderer tr) {
        viewPos.set(position);
        tr.viewMatrix.transform(viewPos);
        int drawX = 0;
        int drawY = 0;

        if (!flashing) {
            if (!RaceCanvas.endRequested && !crashed) {
                if (promptActive) {
                    return;
                }
                sprite.draw(g, 64, 148);
            }
        } else {
            // Starting from 30, the sprite shows on ticks 33, 36 and so on up to 60, where
            // flashing ends after 30 calls.
            flashTick++;
            if (flashTick % 3 == 0 && !RaceCanvas.endRequested) {
                sprite.draw(g, 64, 148);
            }
            if (flashTick % 30 == 0) {
                flashing = false;
            }
        }
    }

    public static int raceTime;

    /**
     * Entries 1 and 4 of steerTableHigh are the thresholds, so that table needs at least five
     * entries; positive angles use animations 4 and 3, negative ones 2 and 1.
     */
    public final void updateTurnAnimation() {
        long absAngle = steerAngle >= 0 ? steerAngle : -steerAngle;
        int dirOffset = steerAngle >= 0 ? 0 : 2;

        turnTable = steerTableHigh;

        if (Math.abs(absAngle) < turnTable[1]) {
            sprite.setAnimation(0);
            animState = 0;
        } else if (absAngle > turnTable[4]) {
            sprite.setAnimation(4 - dirOffset);
            animState = 5;
        } else if (absAngle >= turnTable[1]) {
            sprite.setAnimation(3 - dirOffset);
            animState = 1;
        }
    }

    /**
     * Points delta from the current position toward the given point at unit length.
     */
    public final void applyDelta(long dx, long dy, long dz) {
        delta.set(dx, dy, dz);
        delta.subtract(position);
        delta.normalize();
    }

    /**
     * While drifting, speed drops by 1.0 per call (8.0 with the brake held, halved under nitro)
     * regardless of dt; otherwise it accelerates from a non-negative base.
     */
    private void updateVelocity(long dt) {
        if (!enabled) {
            return;
        }
        if (drifting) {
            long decay = 65536L;
            if (brakeHeld) {
                decay <<= 3;
            }
            if (nitroActive) {
                decay >>= 1;
            } else if (nitroFuel < 1000) {
                nitroFuel += 2;
            }
            velocity = Math.max(0, velocity - decay);
        } else {
            velocity = computeSpeedTarget(Math.max(velocity, 0), dt);
        }
    }

    /**
     * Update for a car with a non-zero playerMode: advances along the track
     * and follows the track's lateral profile, limiting the lateral change
     * per step.
     */
    public final void step(long dt) {
        if (!enabled) {
            return;
        }
        // step sets drifting but never clears it, so a brake press keeps the car in the decay
        // branch.
        if (brakeHeld) {
            drifting = true;
        }
        updateVelocity(dt);
        long distance = computeDistance(dt);
        progress = (progress + distance + track.totalLength) % track.totalLength;
        prevLateral = lateralOffset;
        lateralOffset = targetLateral(progress);
        // The lateral change per step is capped at 5.0: from 0 toward a target of 10.0, the offset
        // becomes 5.0.
        if (Math.abs(lateralOffset - prevLateral) > 327680) {
            if (lateralOffset > prevLateral) {
                lateralOffset = prevLateral + 327680;
            } else {
                lateralOffset = prevLateral - 327680;
            }
        }
        segment = track.findSegment(progress, segment);
        position.set(track.offsetPosition(progress, -lateralOffset, segment));
        if (position.x != lastPosition.x || position.z != lastPosition.z) {
            delta.set(position);
            delta.subtract(lastPosition);
            delta.normalize();
        }
    }

    /**
     * Returns the first index from startIndex whose sample offset is at least targetPos,
     * restarting from 0 if targetPos lies before the hint and returning 0 if it passes the last
     * sample; offsets [0,100,250] and target 120 give 2.
     */
    public final int findSegment(long targetPos, int startIndex) {
        long threshold = track.sampleOffsets[startIndex];
        if (targetPos < threshold) {
            startIndex = 0;
            threshold = track.sampleOffsets[0];
        }
        int len = track.sampleOffsets.length;
        while (targetPos > threshold) {
            startIndex++;
            if (startIndex >= len) {
                return 0;
            }
            threshold = track.sampleOffsets[startIndex];
        }
        return startIndex;
    }

    public final long getSegmentPos(int index) {
        return track.sampleOffsets[index];
    }

    public final int getSegmentType(int index) {
        return track.sampleTypes[index];
    }

    public final long getSampleLateral(int index) {
        return track.sampleLaterals[index];
    }

    // 205887 and 102943 are pi and pi/2 in 16.16 fixed point.
    private long interpolateLateral(long targetPos, long segStart, long baseForce, long nextStart, long nextForce, int segType) {
        // Distances are taken modulo the track length so that a span crossing the lap boundary
        // stays positive; a zero span throws on the next line.
        long relative = (targetPos - segStart + track.totalLength) % track.totalLength;
        long span = (nextStart - segStart + track.totalLength) % track.totalLength;
        // rawT runs from 0 to 1.0 across the span.
        long rawT = (relative << 16) / span;

        // For same-sign samples on a span longer than 1600.0, the angle sweeps from -pi/2 to
        // 3pi/2, so the value sags from baseForce to half of it at mid-span and returns, ignoring
        // nextForce; baseForce 10.0 gives 5.0 at the middle.
        if (baseForce * nextForce > 0 && span > 80L * (20L << 16)) {
            long angle = (rawT * 205887L >> 16) * 2L + -102943L;
            return ((0L - baseForce) * (GameInput.sin(angle) + 65536L >> 1) / 2L >> 16) + baseForce;
        }
        // Otherwise a half-sine eases from baseForce to nextForce, reaching their average at
        // mid-span: 0 and 4.0 give 2.0.
        long angle = (rawT * 205887L >> 16) + -102943L;
        return ((nextForce - baseForce) * (GameInput.sin(angle) + 65536L >> 1) >> 16) + baseForce;
    }

    private long getClampedGrip(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        // The level is clamped to 0..5 and divided by 5, so level 3 gives 39321 (0.6).
        return 65536L * (level + 0) / 5L;
    }

    /**
     * Stores the level unclamped but the grip value clamped.
     */
    public final void setGripLevel(int level) {
        gripLevel = level;
        gripValue = getClampedGrip(gripLevel);
    }

    private long getClampedSpeedFraction(int percentIndex) {
        if (percentIndex < 0) {
            percentIndex = 0;
        }
        if (percentIndex > 5) {
            percentIndex = 5;
        }
        // Index 2 selects 80 percent and gives 52428.
        return 65536L * percentTable[percentIndex] / 100L;
    }

    public final void setSpeedFraction(int percentIndex) {
        speedFraction = getClampedSpeedFraction(percentIndex);
    }

    private long targetLateral(long targetPos) {
        int idxPrev2 = findSegment(targetPos, trackIndex);
        long basePos = getSegmentPos(idxPrev2);
        int type = getSegmentType(idxPrev2);
        long baseForce = getSampleLateral(idxPrev2);
        int idxPrev = idxPrev2 - 1;
        // Wraps using sampleTimes.length, so that array must match sampleOffsets in length.
        if (idxPrev < 0) {
            idxPrev = track.sampleTimes.length - 1;
        }
        long prevPos = getSegmentPos(idxPrev);
        long prevForce = getSampleLateral(idxPrev);
        long interp = interpolateLateral(targetPos, prevPos, prevForce, basePos, baseForce, type);
        // A grip of 0 flattens the profile to a zero offset.
        return (interp * gripValue) >> 16;
    }

    /**
     * Copies in A, B, C order, so all three slots end up equal to delta, unlike the oldest-first
     * shift in snapshotPosition.
     */
    public final void shiftHistory() {
        prevHeadingA.set(delta);
        prevHeadingB.set(prevHeadingA);
        prevHeadingC.set(prevHeadingB);
    }

    /**
     * Shifts the heading history oldest first, so each slot takes the older value before that
     * value is overwritten; computeDistance compares delta with prevHeadingC, three snapshots
     * back.
     */
    public final void snapshotPosition() {
        snapshotProgress = progress;
        lastPosition.set(position);
        prevHeadingC.set(prevHeadingB);
        prevHeadingB.set(prevHeadingA);
        prevHeadingA.set(delta);
    }

    private void applyInput(int intent, long dt) {
        applySteering(intent, dt);
        updatePhysics(dt);
    }

    /**
     * Only player cars drain and auto-clear the flag, in computeSpeedTarget.
     */
    public final void activateNitro() {
        nitroActive = true;
    }

    /**
     * The dot of two unit headings three snapshots apart is smoothed into smoothedRatio, which
     * scales velocity itself (at least 0.9), so turning permanently costs speed; the step distance
     * is 20 × velocity × dt with dt capped near 1.07.
     */
    public final long computeDistance(long dt) {
        long dot = delta.dot(prevHeadingC);
        long cur = dot >= 0 ? dot : -dot;
        smoothedRatio += (cur - smoothedRatio) / 2;
        long s = Math.max(smoothedRatio, 58982L) * velocity;
        velocity = s >> 16;
        long t = velocity * Math.min(dt, 70254L) >> 16;
        // On a straight, velocity 655360 and dt 65536 keep the speed and give 13107200 (200.0).
        return t * 20;
    }

    /**
     * For non-player cars, speedPercent is steered by rank and gap to the rival; when rankDiff is
     * 0 the guarded branch is skipped, so the divisions only see a non-zero rankDiff.
     */
    public final long getMaxSpeed() {
        if (playerMode != 0) {
            int slowdown = 100;
            int rankDiff = raceRank - rival.raceRank;
            long myPos = progress + lane * track.totalLength;
            long rivalPos = rival.progress + rival.lane * track.totalLength;
            long gap = Math.abs(rivalPos - myPos);
            // A positive rankDiff raises the target above 100, while a negative one lowers it:
            // rankDiff -1 with a gap over 4000.0 gives 40.
            if (rankDiff > 0 || (rankDiff < 0 && overtaking)) {
                if (gap > track.totalLength && rankDiff < 0) {
                    overtaking = false;
                } else if (gap > 262144000L) {
                    slowdown = 100 + 60 / rankDiff;
                } else if (gap > 65536000L) {
                    slowdown = 100 + 30 / rankDiff;
                } else {
                    slowdown = 100 + 15 / rankDiff;
                }
            }
            // Once overtaking is off, a fixed bonus applies: +60 when rankDiff is positive,
            // otherwise +30 within 1000.0 or +15 within 4000.0.
            if (!overtaking) {
                if (rankDiff > 0) {
                    slowdown += 60;
                } else if (gap < 65536000L) {
                    slowdown += 30;
                } else if (gap < 262144000L) {
                    slowdown += 15;
                }
            }
            // speedPercent moves an eighth of the way toward slowdown; integer division stops it
            // once it is within 7 of the target.
            speedPercent += (slowdown - speedPercent) / 8;
            long base = (speedFraction * topSpeed) >> 16;
            // For example, topSpeed 655360 and speedFraction 55050 give base 550502, and a
            // speedPercent of 130 raises it to 715652.
            return base * speedPercent / 100;
        }

        // In raceMode 0 each gear allows a sixth more of topSpeed, and a gear outside 1..6 leaves
        // 0; nitro adds 20 percent.
        long max = 0;
        if (GameMenu.raceMode == 0) {
            switch (currentGear) {
                case 1: max = topSpeed / 6; break;
                case 2: max = topSpeed / 3; break;
                case 3: max = topSpeed / 2; break;
                case 4: max = topSpeed * 2 / 3; break;
                case 5: max = topSpeed * 5 / 6; break;
                case 6: max = topSpeed; break;
                default: break;
            }
            if (nitroActive) {
                max = max * 12 / 10;
            }
        } else {
            max = topSpeed;
        }
        return max;
    }

    /**
     * Clears the shared model too, so the next non-player initView reloads it.
     */
    public final void release() {
        sprite = null;
        renderer = null;
        model = null;
    }

    /**
     * Divides out the factor of 20 added in computeDistance; because progress wraps, this drops
     * back when a lap completes.
     */
    public final long getDistance() {
        return (progress - baseDistance) / 20;
    }

    /**
     * A level of 10 gives camera scale 1.25 in updateCamera; lower levels pull the camera closer.
     */
    public static int boostLevel = 10;
    public static int boostTicks = 0;
    public static boolean boostActive = false;
    public static int boostDecay;
    public static int boostStep;

    /**
     * Only the player camera runs: it eases camSmoothed a quarter of the way toward camTarget,
     * places cameraOffset behind position along that direction, raises it by 40.0, and tracks the
     * point 125.0 behind in progress.
     */
    public final void updateCamera(long dt) {
        if (playerMode != 0) {
            return;
        }
        smoothCamera(camTarget, 16384L);

        if (RaceCanvas.endRequested) {
            cameraOffset.set(camSmoothed.x, 0L, camSmoothed.y);
        } else {
            cameraOffset.set(camSmoothed.x, 0L, camSmoothed.y);
        }

        long magnitude = 8192000L;
        if (boostActive) {
            updateBoost();
        }
        long scale = 65536L + 16384L * boostLevel / 10L;
        cameraDistance = magnitude;
        // At level 10, 8192000 × 81920 >> 16 gives 10240000 (156.25) behind the car.
        cameraOffset.scale(-cameraDistance * scale >> 16);
        cameraOffset.add(position);
        cameraOffset.y += 2621440L;
        cameraProgress = (progress - 8192000L + track.totalLength) % track.totalLength;
        cameraSegment = track.findSegment(cameraProgress, cameraSegment);
    }

    /**
     * Drops the level by boostDecay on the first tick, then climbs by boostStep until boostDecay /
     * boostStep ticks pass, then resets; boostDecay 6 and boostStep 2 give 4, 6, 8, then 10. A
     * boostStep of 0 throws.
     */
    public final void updateBoost() {
        boostTicks++;
        if (boostTicks <= 1) {
            boostLevel -= boostDecay;
        } else if (boostTicks <= boostDecay / boostStep) {
            boostLevel += boostStep;
        } else {
            boostActive = false;
            boostLevel = 10;
            boostTicks = 0;
        }
    }

    /**
     * Linear blend by rate followed by renormalising, so camSmoothed stays a unit direction.
     */
    private void smoothCamera(Vec2 target, long rate) {
        camScratch.copyFrom(target);
        camScratch.subtract(camSmoothed);
        camScratch.scaleBy(rate);
        camSmoothed.add(camScratch);
        camSmoothed.normalize();
    }

    private void applySteering(int input, long dt) {
        if (!enabled) {
            return;
        }

        // A held brake skips gear, steering and side-force updates for this call.
        if (brakeHeld) {
            drifting = true;
            return;
        }

        updateShift(input);
        // Opposite keys cancel: 4096 and 8192 release each other, 1024 releases 2048, -99 clears
        // every key, and any other input releases both 4096 and 8192.
        if (input == 4096) {
            GameInput.releaseKey(8192);
        } else if (input == 8192) {
            GameInput.releaseKey(4096);
        } else if (input == 1024) {
            GameInput.releaseKey(2048);
        } else if (input == -99) {
            GameInput.clearKeys();
        } else {
            GameInput.releaseKey(4096);
            GameInput.releaseKey(8192);
        }

        // Only outside raceMode 0 do held keys steer or drift; in raceMode 0 steerDir stays 0.
        if (GameMenu.raceMode != 0) {
            if (GameInput.wasPressed(2048)) {
                drifting = true;
            } else {
                drifting = false;
            }
            if (GameInput.wasPressed(4096)) {
                steerDir = -1;
            } else if (GameInput.wasPressed(8192)) {
                steerDir = 1;
            } else {
                steerDir = 0;
            }
        } else {
            steerDir = 0;
        }

        // Steer runs before side force, and both use this call's steerDir.
        updateSteer(dt, steerDir);
        updateSideForce(dt, steerDir);
    }

    private void updateShift(int input) {
        if (GameMenu.raceMode != 0) {
            // Inputs 2048 or 256 start a drift unless nitro is active.
            if ((input == 2048 || input == 256) && !nitroActive) {
                drifting = true;
            } else {
                drifting = false;
            }

            if (autoShift) {
                // Gear follows the speed ratio: 6 gears at half topSpeed give 3 + 1 = 4, clamped
                // to 1..gearCount; a zero topSpeed throws.
                currentGear = (int) (gearCount * velocity / topSpeed) + 1;
                currentGear = Math.max(currentGear, 1);
                currentGear = Math.min(currentGear, gearCount);
            }
        } else {
            if (!RaceCanvas.timedMode) {
                // In a trial the car stays in top gear unless timedMode is on, where each pending
                // request raises the gear by one.
                currentGear = gearCount;
            } else {
                if (gearChangePending) {
                    currentGear++;
                    currentGear = Math.max(currentGear, 1);
                    currentGear = Math.min(currentGear, gearCount);
                    gearChangePending = false;
                }
            }
        }
    }

    private void updateSteer(long dt, int dir) {
        long[] table = gearBand == 0 ? steerTableLow : steerTableHigh;

        // On release or reversal, the accumulator decays toward zero by steerDecay * dt without
        // crossing zero.
        if (steerAccum * dir < 0 || dir == 0) {
            if (steerAccum > 0) {
                steerAccum -= (dt * steerDecay) >> 16;
                steerAccum = Math.max(steerAccum, 0);
            }
            if (steerAccum < 0) {
                steerAccum += (dt * steerDecay) >> 16;
                steerAccum = Math.min(steerAccum, 0);
            }
        }

        // Reversing first decays the old build-up and then adds dir × dt in the same call.
        if (dir != 0) {
            steerAccum += dir * dt;
            long cap = (table.length - 1) * 65536L / 10L;
            steerAccum = Math.max(steerAccum, -cap);
            steerAccum = Math.min(steerAccum, cap);
        }

        // The cap (length - 1) / 10 keeps this index in range: with six entries the cap is 32768,
        // which maps to index 5.
        int index = (int) (((Math.abs(steerAccum) * 10) >> 16));
        // A zero accumulator yields -table[0].
        steerAngle = steerAccum > 0 ? table[index] : -table[index];
    }

    private void updateSideForce(long dt, int dir) {
        long[] table = gearBand == 0 ? sideTableLow : sideTableHigh;

        // A side direction against gearBand, or any side direction in band 0, restarts the 20-step
        // cooldown.
        if (gearBand * sideDir < 0 || (sideDir != 0 && gearBand == 0)) {
            shiftCooldown = 20;
        }
        shiftCooldown = Math.max(0, shiftCooldown - 1);

        // Unlike steering, side build-up decays only when no direction is held.
        if (dir == 0) {
            if (sideAccum > 0) {
                sideAccum -= (dt * sideDecay) >> 16;
                sideAccum = Math.max(sideAccum, 0);
            }
            if (sideAccum < 0) {
                sideAccum += (dt * sideDecay) >> 16;
                sideAccum = Math.min(sideAccum, 0);
            }
        }

        if (dir != 0) {
            sideAccum += dir * dt;
            long cap = (table.length - 1) * 65536L / 10L;
            sideAccum = Math.max(sideAccum, -cap);
            sideAccum = Math.min(sideAccum, cap);
        }

        // Indexed the same way as steering.
        int index = (int) ((Math.abs(sideAccum) * 10) >> 16);
        long force = sideAccum > 0 ? table[index] : -table[index];

        // A cooldown of 0 sets sideForce straight to force; a cooldown of 10 moves it halfway.
        int remaining = 20 - shiftCooldown;
        sideForce = sideForce + (force - sideForce) * remaining / 20;
    }

    /**
     * Speed and distance come first, then lateral motion by branch, wall clamping, position and
     * heading, off-road drag, and finally segment and camera target.
     */
    private void updatePhysics(long dt) {
        long energy = 0;

        updateVelocity(dt);
        long distance = computeDistance(dt);
        // Side force grows with the square root of the step distance and with tireFactor.
        long headingForce = 23 * (sideForce * GameInput.sqrt(distance << 16) >> 16) * tireFactor >> 16;
        distanceTravelled += distance;

        long edgeMargin = 0;
        long halfWidth = track.roadWidth / 2 * 20;
        // Beyond half the road width while steering back toward the centre, the push doubles.
        if (Math.abs(lateralOffset) > halfWidth && lateralOffset * steerDir < 0) {
            headingForce *= 2;
        }

        // When steering in the same sign as gearBand, only a quarter of the push applies.
        if (gearBand * steerDir > 0) {
            lateralOffset += headingForce / 4;
            progress = (progress + distance + track.totalLength) % track.totalLength;
        } else if (steerDir == 0) {
            if (playerMode == 0) {
                if (!RaceCanvas.endRequested) {
                    // With no steer input, the player recentres by up to 600000 per call unless
                    // the end of the race was requested.
                    if (lateralOffset < 0) lateralOffset += Math.min(600000, -lateralOffset);
                    if (lateralOffset > 0) lateralOffset -= Math.min(600000, lateralOffset);
                }
                progress = (progress + distance + track.totalLength) % track.totalLength;
            } else {
                // Probes 100.0 ahead and 100.0 behind give the track's local turn from the cross
                // product of their directions.
                Vector3 probe = track.positionOnTrack(progress + 20L * 5L * 65536L, segment);
                probeAhead.x = probe.x;
                probeAhead.y = probe.z;
                probeAhead.normalize();

                Vector3 behind = track.positionOnTrack(progress - 20L * 5L * 65536L, segment);
                probeBehind.x = behind.x;
                probeBehind.y = behind.z;
                probeBehind.normalize();

                long turnRate = probeBehind.cross(probeAhead) * 2;
                // The larger-magnitude turn is kept, and otherwise it decays to 60 percent per
                // call.
                if (curvatureAccum == 0x100000000L) {
                    curvatureAccum = turnRate;
                } else {
                    if (Math.abs(turnRate) > Math.abs(curvatureAccum)) {
                        curvatureAccum = turnRate;
                    } else {
                        curvatureAccum = curvatureAccum * 6 / 10;
                    }
                }

                // Only a positive push is capped at maxGripDelta.
                long angular = (distance * curvatureAccum >> 16);
                if (angular > maxGripDelta) {
                    angular = maxGripDelta;
                }
                lateralOffset += angular + headingForce;
                progress = (progress + distance + track.totalLength) % track.totalLength;
            }
        } else {
            lateralOffset += headingForce;
            progress = (progress + distance + track.totalLength) % track.totalLength;
        }

        long wallRadius = halfWidth + track.shoulder * 20;
        // At the wall, the offset is clamped and any steer or side build-up pushing outward is
        // halved.
        if (Math.abs(lateralOffset) > wallRadius) {
            if (lateralOffset > 0) {
                lateralOffset = wallRadius;
            } else {
                lateralOffset = -wallRadius;
            }
            // Build-up that points outward (same sign as the offset) is halved at the wall.
            if (steerAccum * lateralOffset >= 0) {
                steerAccum -= steerAccum / 2;
            }
            if (sideAccum * lateralOffset >= 0) {
                sideAccum -= sideAccum / 2;
            }
        }

        // Position and heading are rebuilt after the offset clamp, so delta never points past the
        // wall.
        position.set(track.offsetPosition(progress, -lateralOffset, segment));
        if (position.x != lastPosition.x || position.z != lastPosition.z) {
            delta.set(position);
            delta.subtract(lastPosition);
            delta.normalize();
        }

        // Off-road drag reads the clamped offset.
        decayMomentum(dt);

        // The segment refreshes after offsetPosition, and the camera target looks 200.0 ahead.
        segment = track.findSegment(progress, segment);
        markerPos.set(track.segmentDelta(progress, segment, 20L * 10L * 65536L));
        camTarget.set(markerPos.x, markerPos.z);
        camTarget.normalize();
    }

    private void decayMomentum(long dt) {
        // Dividing by 20 returns the offset to the units of track.roadWidth.
        long lateral = lateralOffset / 20;
        // Beyond half the width and above offRoadSpeed, velocity loses offRoadDrag * 24 * dt
        // each call.
        if (Math.abs(lateral) > track.roadWidth / 2 && velocity > track.offRoadSpeed) {
            // offRoadDrag 65536 and dt 65536 remove 24.0 of speed per call.
            velocity -= (track.offRoadDrag * 24 * dt) >> 16;
        }
    }
}
