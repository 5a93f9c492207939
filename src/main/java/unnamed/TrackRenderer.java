/*
 * Draws a pseudo-3D race view on a 128 by 160 screen, using 16.16 fixed point for distances and
 * positions along a looping track. Each frame, render takes the player's camera, builds a view
 * matrix, refreshes the list of visible scenery and racers, projects one road slice per track
 * vertex inside the view window, then paints the slices far to near with objects interleaved by
 * track distance. Track events from RaceTrack become scenery through a ring of eight reusable
 * ObjectRenderer slots. Much of the state is static and shared between frames. initLevel must run
 * before render, and clearLevel undoes it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackRenderer {

    private int startPos = 45;
    public RaceTrack level;
    public static TrackRenderer instance;
    public static int viewHeight = 160;

    private static long fov_degree = 45;

    // 16.16 fixed point; 205887 is pi
    public static final long horizonScale = 343597383680L / GameInput.tan(fov_degree * 205887L / 360L);
    /**
     * horizonScale is 80 shifted left by 32, divided by the tangent of half of fov_degree in 16.16
     * radians, so it equals 80/tan in 16.16 and serves projectY, whose half height is 80. Dividing
     * by 80 and shifting left by 6 gives 64/tan, the same ratio for projectX, whose half width is
     * 64.
     */
    public static final long cameraScale = ((horizonScale) / 80) << 6;

    private static int levelWorldSizeMultiplier = 15;

    /**
     * 6553600 is 100 units, so the view window reaches 1500 units past the camera.
     */
    public static final long worldSize = 6553600L * levelWorldSizeMultiplier;

    /**
     * Works out to 9830400, which is 150 units.
     */
    public static long segmentInterval = ((worldSize * 2) / 20L);

    public CarPhysics player;
    public CarPhysics[] racers;

    public int backgroundColor;
    public int skyColor;

    /**
     * Indexed by the sprite id in column 2 of a track event row; spawnEvents reads it with no null
     * check.
     */
    public static TileMap[] sprites = new TileMap[255];
    /**
     * Track distance of the next ground band to spawn; wraps modulo the lap length.
     */
    public static long nextBandProgress;

    /**
     * Scratch list that drawObjects fills each frame with racers drawn after all slices; sized to
     * the racer count.
     */
    public CarPhysics[] renderQueue;

    /**
     * Index into bandColors for the band now being painted; drawObjects resets it to 0 each frame
     * and drawSlice moves it toward the near end.
     */
    public int bandColorIndex;
    public int[] bandColors;

    /**
     * viewStart and viewEnd bound the window render draws, from the camera's progress to worldSize
     * ahead of it.
     */
    private long viewStart;
    public long viewEnd;

    public Matrix viewMatrix = new Matrix();
    private Vector3 relativeOffset = new Vector3();

    /**
     * 98304000 / 9175040 truncates to 10, about how many bands spaced 140 units apart fit in the
     * view window.
     */
    public static final int colorCount = (int) (worldSize / 9175040);

    /**
     * Counts every band spawned; its low bit gives each band's parity, alternating 0 and 1.
     */
    private int backgroundTileUsed;

    /**
     * Holds the result of cameraAt and is overwritten on every call.
     */
    private Vector3 zeroDistanceLoc;

    /**
     * Shared result vector of screenPointAt and cameraPointAt, overwritten by the next call to
     * either.
     */
    private Vector3 transformedWP;

    private static Vec2 dir = new Vec2();

    /**
     * Racer indices in draw priority order, rearranged in place by sortRenderOrder each frame.
     */
    public int[] rank;

    /**
     * Cursor into trackEvents; events are consumed in order, so rows must be sorted by distance.
     */
    public static int trackEventIndex;

    /**
     * Each row is {distance in whole units, lateral offset in whole units, sprite id, side}.
     */
    public int[][] trackEvents;

    /**
     * Scenery and racers in view, held nearest first; drawObjects reads it from the end, so the
     * farthest item comes first.
     */
    private static Vector activeRenders;

    public static Random rng = new Random();

    public boolean drawBackground;

    /**
     * Per-frame camera copies taken by syncCamera so the whole frame uses one camera state.
     */
    private static Vec2 cameraWP = new Vec2();
    private static Vector3 camLoc = new Vector3();
    private static int camSegment;

    private int lastPlayerLane;
    public int lastFillY;

    /**
     * Every spawned event reuses these eight slots in turn, so a ninth live event reinitializes
     * the oldest slot.
     */
    private static ObjectRenderer[] trackEventArray = new ObjectRenderer[8];

    private static int trackEventPositionIndex;

    public static Vector3 relativeLoc = new Vector3();

    /**
     * forward1Index is the camera's segment and forward2Index the segment holding viewEnd;
     * drawObjects uses forward1Index to map slice indices back to segments.
     */
    private int forward1Index;
    private int forward2Index;

    public Vector3 currentWP;

    /**
     * Each row is {left x, y, right x, center x} in screen pixels, written by computeSlice; the 64
     * rows cap the slices one frame can hold.
     */
    private int[][] clippedPolys;

    private int numClippedPolys;

    public boolean simpleSky;

    /**
     * Span left by the previous fillSpan call, so the next call can fill the area between the two;
     * spanX2 of 0 means no previous span.
     */
    public static int spanX1, spanX2, spanY;

    private static boolean useBandColors;

    public static Image horizonImg;

    /**
     * Screen row where the horizon tiles' bottom edge sits.
     */
    public static int horizonOffset = 80;

    // each band is {x, y, z, parity, distance}
    public static Vector bands = new Vector();

    /**
     * Index of the next band edge drawSlice will meet; counts down from bandIndexHighWatermark.
     */
    private int bandIndex;

    /**
     * Each row holds one band's projected screen y and its parity, written by buildBands.
     */
    public int[][] bandBuf;

    public int bandIndexHighWatermark;

    /**
     * Sets up scratch buffers and registers this object as the shared instance; trackEvents starts
     * as one empty row until initLevel replaces it.
     */
    public TrackRenderer() {
        new Vector3();
        zeroDistanceLoc = new Vector3();
        transformedWP = new Vector3();
        trackEvents = new int[][]{{}};
        lastPlayerLane = 1;
        lastFillY = 999;
        forward1Index = 0;
        forward2Index = -1;
        currentWP = new Vector3();
        new Vector3();
        new Vector3();
        clippedPolys = new int[64][4];

        bandIndex = 0;
        bandBuf = new int[48][2];

        TrackRenderer.instance = this;
    }

    /**
     * Points the event cursor at a given row, restarts the slot ring at 0 and empties the active
     * list, so the next spawnEvents call starts from that event.
     */
    public static final void setEventStart(final int trackEventIndex) {
        TrackRenderer.trackEventIndex = trackEventIndex;
        TrackRenderer.trackEventPositionIndex = 0;
        TrackRenderer.activeRenders = new Vector();
    }

    /**
     * Reads RaceTrack.trackEvents and then sets it to null, so that list must be filled again
     * before initLevel is called a second time. Race mode 0 turns on simple sky and band colors;
     * any other mode turns both off.
     */
    public final void initLevel(final RaceTrack level, final CarPhysics[] racers) {
        bands = new Vector();
        if (GameMenu.raceMode == 0) {
            this.simpleSky = true;
            TrackRenderer.useBandColors = true;
        } else {
            this.simpleSky = false;
            TrackRenderer.useBandColors = false;
        }
        int nearColor = RaceTrack.groundColor;
        int farColor = RaceTrack.farGroundColor;
        // blendColor returns farColor for index 0 and nearColor for the last index, so bandColors
        // runs from far to near as drawSlice moves down the screen.
        bandColors = new int[TrackRenderer.colorCount];
        for (int i = 0; i < bandColors.length; i++) {
            bandColors[i] = blendColor(nearColor, farColor, i, TrackRenderer.colorCount - 1);
        }

        for (int i = 0; i < TrackRenderer.trackEventArray.length; i++) {
            TrackRenderer.trackEventArray[i] = new ObjectRenderer();
        }

        rank = new int[racers.length];
        for (int i = 0; i < racers.length; i++) {
            rank[i] = i;
        }
        this.player = racers[0];
        // 8000 * 1024 is 8192000, which is 125 units, so bands begin 125 units behind the player's
        // base distance.
        nextBandProgress = this.player.baseDistance - 8000 * 1024L;
        this.backgroundColor = RaceTrack.groundColor;
        this.skyColor = level.skyColor;
        this.racers = racers;
        this.renderQueue = new CarPhysics[racers.length];
        this.level = level;
        TrackRenderer.activeRenders = new Vector();

        trackEvents = new int[RaceTrack.trackEvents.size()][];
        // Event distances are whole units. Walking down leaves trackEventIndex on the lowest event
        // past firstBand; if none is past it, the index keeps its old value.
        int firstBand = (int) (nextBandProgress >> 16);
        for (int i = trackEvents.length - 1; i >= 0; i--) {
            trackEvents[i] = (int[]) RaceTrack.trackEvents.elementAt(i);
            if (trackEvents[i][0] > firstBand) {
                TrackRenderer.trackEventIndex = i;
            }
        }
        RaceTrack.trackEvents = null;
        System.gc();
        horizonOffset = level.horizonOffset;
        horizonImg = null;
        System.gc();
        System.out.println("  xxxxxxxxxxxxxxxxxxxxxxxxx   ");
        System.out.println("  xxxxxxxxxxxxxxxxxxx   " +level.horizonImageId);
        // loadImage returns null when loading fails, so horizonImg can be null after this line.
        horizonImg = ImageLoader.loadImage("s" + (level.horizonImageId), ImageLoader.defaultMode);
        System.gc();
    }

    /**
     * Stores level.distanceDelta for a lookahead of 100 units and copies level.tmpDelta into
     * relativeOffset, which the two point methods below build on.
     */
    public final Vector3 cameraAt(final long distance) {
        this.zeroDistanceLoc.set(this.level.distanceDelta(distance, 6553600L));
        this.relativeOffset.set(this.level.tmpDelta);
        return this.zeroDistanceLoc;
    }

    /**
     * Rotating the cameraAt vector to (z, -x) gives a sideways direction in the ground plane;
     * scaling it to lateral and subtracting it from relativeOffset moves the point across the
     * track.
     */
    public final Vector3 screenPointAt(final long distance, final long lateral) {
        final Vector3 cameraAt = this.cameraAt(distance);
        TrackRenderer.dir.set(cameraAt.z, -cameraAt.x);
        TrackRenderer.dir.setLength(lateral);
        this.transformedWP.set(this.relativeOffset.x - TrackRenderer.dir.x, this.relativeOffset.y,
                this.relativeOffset.z - TrackRenderer.dir.y);
        return this.transformedWP;
    }

    /**
     * Works like screenPointAt but samples the track ahead units further on and lifts the result
     * by height.
     */
    public final Vector3 cameraPointAt(final long distance, final long lateral, final long height, final long ahead) {
        final Vector3 cameraAt = this.cameraAt(distance + ahead);
        TrackRenderer.dir.set(cameraAt.z, -cameraAt.x);
        TrackRenderer.dir.setLength(lateral);
        this.transformedWP.set(this.relativeOffset.x - TrackRenderer.dir.x, this.relativeOffset.y + height,
                this.relativeOffset.z - TrackRenderer.dir.y);
        return this.transformedWP;
    }

    /**
     * Racers for which isAfter(viewEnd, progress) holds move ahead of the rest. Among those,
     * the one whose progress isAfter the other's comes first. insertBodies walks rank in this
     * order.
     */
    public final void sortRenderOrder() {
        for (int i = 0; i < this.rank.length; i++) {
            for (int j = i + 1; j < this.rank.length; j++) {
                final int first = this.rank[i];
                final int second = this.rank[j];
                final long progress = this.racers[first].progress;
                final long progress2 = this.racers[second].progress;
                final boolean firstAhead = this.level.isAfter(this.viewEnd, progress);
                final boolean secondAhead = this.level.isAfter(this.viewEnd, progress2);
                boolean swap = false;
                if (firstAhead && secondAhead) {
                    if (this.level.isAfter(progress2, progress)) {
                        swap = true;
                    }
                } else if (secondAhead && !firstAhead) {
                    swap = true;
                }
                if (swap) {
                    this.rank[i] = second;
                    this.rank[j] = first;
                }
            }
        }
    }

    /**
     * The absolute value of nextInt taken modulo the range size; for min 0 and max 180 the modulus
     * is 181, giving 0 to 180.
     */
    public static final int randomInRange(final int min, final int max) {
        int nextInt;
        if ((nextInt = TrackRenderer.rng.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % (max + 1 - min) + min;
    }

    /**
     * Both factors are shifted right by 8 so their product stays within a long; the result is
     * centered on column 64. The caller must keep z nonzero, which computeSlice does.
     */
    public final int projectX(final Vector3 vector3) {
        return (int) ((-vector3.x >> 8) * (TrackRenderer.cameraScale >> 8) / vector3.z + 64L);
    }

    /**
     * Centered on row 95, which is 80 plus 15, so the horizon sits below mid-screen.
     */
    public final int projectY(final Vector3 vector3) {
        return (int) ((-vector3.y >> 8) * (TrackRenderer.horizonScale >> 8) / vector3.z + 80L + 15L);
    }

    /**
     * Releases every racer and sets each racers entry to null, so render cannot run again until
     * initLevel supplies new racers.
     */
    public final void clearLevel() {
        TrackRenderer.sprites = new TileMap[255];
        ImageStrip.clearCache();
        TileMap.clearCache();
        TrackRenderer.activeRenders = new Vector();
        this.trackEvents = null;
        TrackRenderer.horizonImg = null;
        for (int i = 0; i < this.racers.length; i++) {
            this.racers[i].release();
            this.racers[i] = null;
        }
        System.gc();
    }

    /**
     * Normalizes the smoothed camera vector so that buildViewMatrix gets a unit direction.
     */
    private void syncCamera() {
        cameraWP.set(CarPhysics.camSmoothed.x, CarPhysics.camSmoothed.y);
        cameraWP.normalize();
        camLoc.set(CarPhysics.cameraOffset);
        camSegment = this.player.cameraSegment;
    }

    /**
     * Builds a rotation about the vertical axis from the 2D direction, with the translation set to
     * minus the rotated camera position. The 16.16 products are shifted right by 16 to stay in
     * 16.16.
     */
    public static final void buildViewMatrix(final Matrix matrix, final Vec2 vec2, final Vector3 vector3) {
        matrix.m00 = (vec2.y);
        matrix.m01 = (0L);
        matrix.m02 = (-vec2.x);
        matrix.m03 = (-((vector3.x) * matrix.m00 + (vector3.z) * matrix.m02) >> 16);
        matrix.m10 = (0L);
        matrix.m11 = (65536L);
        matrix.m12 = (0L);
        matrix.m13 = (-vector3.y);
        matrix.m20 = (vec2.x);
        matrix.m21 = (0L);
        matrix.m22 = (vec2.y);
        matrix.m23 = (-((vector3.x) * matrix.m20 + (vector3.z) * matrix.m22) >> 16);
    }

    /**
     * The transposed rotation with the camera position as translation; it undoes buildViewMatrix
     * for the same unit direction and position.
     */
    public static final void buildInverseViewMatrix(final Matrix matrix, final Vec2 vec2, final Vector3 vector3) {
        matrix.m00 = (vec2.y);
        matrix.m01 = (0L);
        matrix.m02 = (vec2.x);
        matrix.m03 = (vector3.x);
        matrix.m10 = (0L);
        matrix.m11 = (65536L);
        matrix.m12 = (0L);
        matrix.m13 = (vector3.y);
        matrix.m20 = (-vec2.x);
        matrix.m21 = (0L);
        matrix.m22 = (vec2.y);
        matrix.m23 = (vector3.z);
    }

    /**
     * The matrix must be built before updateFrame, because buildBands projects bands through it.
     * updateFrame must finish before drawing, because drawObjects reads the list it rebuilds.
     */
    public final void render(final Graphics graphics) {
        syncCamera();
        this.viewEnd = this.viewStart = (this.player.cameraProgress);
        this.viewEnd += TrackRenderer.worldSize;

        ObjectRenderer.maxDepth = 0L;
        buildViewMatrix(this.viewMatrix, cameraWP, camLoc);
        this.updateFrame(this.viewStart, this.viewEnd);
        graphics.setClip(0, 0, 128, 160);

        // The road half width passed on is half of level.spanX times 20.
        this.updateSegments((this.level.spanX / 2L) * 20L, this.viewStart, this.viewEnd, this.trackEvents);

        this.drawObjects(graphics);
        if (this.player.nitroActive) {
            // Each call draws one random pair of rays, so nitro adds two pairs per frame.
            drawRays(graphics);
            drawRays(graphics);
        }
        if (this.player.lane != this.lastPlayerLane) {
            this.lastPlayerLane = this.player.lane;
        }
    }

    /**
     * Draws a pair of lines on opposite sides of the clip center, at a random angle between an
     * inner and an outer radius. For a 128 by 160 clip, the inner radius falls in 42 to 64 and the
     * outer in 64 to 106.
     */
    public static final void drawRays(final Graphics graphics) {
        graphics.setColor(15461355);
        final int innerRadius = randomInRange(graphics.getClipWidth() / 3, graphics.getClipWidth() / 2);
        final int outerRadius = randomInRange(graphics.getClipWidth() / 2, graphics.getClipHeight() / 3 * 2);
        final int centerX = graphics.getClipWidth() >> 1;
        final int centerY = graphics.getClipHeight() >> 1;

        int angle;
        // Angles below 90 give one line going up-left and one down-right. Angles above 90 are
        // mirrored to 180 minus the angle, giving up-right and down-left. An angle of exactly 90
        // draws nothing.
        if ((angle = randomInRange(0, 180)) < 90) {

            // degrees to 16.16 radians
            final long sin = GameInput.sin(angle * 205887L / 180L);
            final long cos = GameInput.cos(angle * 205887L / 180L);

            graphics.drawLine(centerX - (int) (innerRadius * cos >> 16), centerY - (int) (innerRadius * sin >> 16),
                    centerX - (int) (outerRadius * cos >> 16), centerY - (int) (outerRadius * sin >> 16));

            graphics.drawLine(centerX + (int) (innerRadius * cos >> 16), centerY + (int) (innerRadius * sin >> 16),
                    centerX + (int) (outerRadius * cos >> 16), centerY + (int) (outerRadius * sin >> 16));
        } else if (angle > 90) {

            angle = 180 - angle;

            final long sin = GameInput.sin(angle * 205887L / 180L);
            final long cos = GameInput.cos(angle * 205887L / 180L);


            graphics.drawLine(centerX + (int) (innerRadius * cos >> 16), centerY - (int) (innerRadius * sin >> 16),
                    centerX + (int) (outerRadius * cos >> 16), centerY - (int) (outerRadius * sin >> 16));
            graphics.drawLine(centerX - (int) (innerRadius * cos >> 16), centerY + (int) (innerRadius * sin >> 16),
                    centerX - (int) (outerRadius * cos >> 16), centerY + (int) (outerRadius * sin >> 16));
        }
    }

    /**
     * Slices are painted from the farthest pair inward. After each slice, the farthest remaining
     * object is drawn if it lies beyond the start of that slice's segment. Incrementing i then
     * revisits the same slice index to test the next object, and lastDrawn keeps that slice from
     * being painted twice.
     */
    public final void drawObjects(final Graphics graphics) {
        this.drawBackground = true;
        int i = this.numClippedPolys - 2;
        int lastDrawn = -1;
        int objectIndex = TrackRenderer.activeRenders.size() - 1;
        this.bandColorIndex = 0;
        // draw slices back to front, interleaving the objects that lie beyond each slice
        while (i >= 0) {
            if (i != lastDrawn) {

                final int[] nearSlice = this.clippedPolys[i];
                final int[] farSlice = this.clippedPolys[i + 1];
                System.currentTimeMillis();

                this.drawSlice(graphics, nearSlice, farSlice);

                System.currentTimeMillis();
            }
            lastDrawn = i;

            // Wraps modulo length - 1, the same segment count updateSegments uses.
            final int segment = (this.forward1Index + i) % (this.level.cumulativeDistances.length - 1);

            final long segmentDistance = this.level.cumulativeDistances[segment];
            --i;
            if (objectIndex < 0) {
                continue;
            }
            Object o;
            if ((o = TrackRenderer.activeRenders.elementAt(objectIndex)) instanceof CarPhysics) {
                CarPhysics carPhysics = null;
                if ((carPhysics = (CarPhysics) o) == this.player) {
                    // The player keeps its place in the list, so from here on every later slice
                    // test meets the player again. The player and all nearer objects are left for
                    // the loops after the slices.
                    continue;
                }
                final ObjectRenderer carRenderer = carPhysics.renderer;
                if (this.level.isAfter(carRenderer.progress, segmentDistance)) {
                    long offset;
                    // If an object is more than half a lap behind, it sits across the lap seam.
                    // With totalLength 1000 and the player at 990, an object at 10 gives -980, which
                    // becomes 20.
                    if ((offset = carRenderer.progress - this.player.progress) < -this.level.totalLength / 2L) {
                        offset = (offset + this.level.totalLength) % this.level.totalLength;
                    }

                    carRenderer.render(graphics, this.viewStart, offset);
                    --objectIndex;
                    ++i;
                }
            } else {
                final ObjectRenderer scenery = (ObjectRenderer) o;
                if (this.level.isAfter(scenery.progress, segmentDistance)) {
                    long offset;
                    if ((offset = scenery.progress - this.player.progress) < -this.level.totalLength / 2L) {
                        offset = (offset + this.level.totalLength) % this.level.totalLength;
                    }

                    scenery.render(graphics, this.viewStart, offset);
                    --objectIndex;
                    ++i;
                }
            }
        }

        int queued = 0;

        // Objects nearer than every slice start: scenery is drawn at once, while racers are queued
        // so they are drawn over it.
        for (int j = objectIndex; j >= 0; --j) {
            Object o2;
            if ((o2 = TrackRenderer.activeRenders.elementAt(j)) instanceof CarPhysics) {
                this.renderQueue[queued] = (CarPhysics) o2;
                ++queued;
            } else {
                final ObjectRenderer scenery = (ObjectRenderer) o2;
                long offset;
                if ((offset = scenery.progress - this.player.progress) < -this.level.totalLength / 2L) {
                    offset = (offset + this.level.totalLength) % this.level.totalLength;
                }

                scenery.render(graphics, this.viewStart, offset);
            }
        }
        if (queued != 0) {
            for (int k = 0; k < queued; ++k) {
                if (this.renderQueue[k] == this.player) {
                    // The player's car is drawn through its own render method, which is given this
                    // renderer.
                    this.renderQueue[k].render(graphics, this);
                } else {
                    final ObjectRenderer renderer = this.renderQueue[k].renderer;
                    long offset;
                    if ((offset = renderer.progress - this.player.progress) < -this.level.totalLength / 2L) {
                        offset = (offset + this.level.totalLength) % this.level.totalLength;
                    }
                    renderer.render(graphics, this.viewStart, offset);
                }
            }
        }
    }

    /**
     * Adds each event whose distance lies before the window end to the active list, advancing the
     * cursor even for skipped ids (-1, 200, 41 and 92). Sides 0 and 1 place the sprite at the
     * row's lateral offset, side 2 places it at both plus and minus that offset, and 65535 places
     * it at minus the offset. Other side values add nothing. Distances in whole units are shifted
     * into 16.16 by multiplying by 65536.
     */
    private void spawnEvents(final long from, final long to) {
        if (TrackRenderer.trackEventIndex == this.trackEvents.length) {
            return;
        }
        boolean b;
        for (b = this.level.isAfter(to, this.trackEvents[TrackRenderer.trackEventIndex][0] * 65536L); b; ) {
            int id;
            if ((id = this.trackEvents[TrackRenderer.trackEventIndex][2]) != -1 && id != 200 && id != 41 && id != 92) {
                final int side = this.trackEvents[TrackRenderer.trackEventIndex][3];
                Math.abs(side);

                switch (side) {
                    case 0:
                        TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex].initialize(TrackRenderer.sprites[id], this.trackEvents[TrackRenderer.trackEventIndex][0] * 65536L, this.trackEvents[TrackRenderer.trackEventIndex][1] * 65536L, this, false);
                        TrackRenderer.activeRenders.addElement(TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex]);
                        TrackRenderer.trackEventPositionIndex =
                                (TrackRenderer.trackEventPositionIndex + 1) % 8;
                        break;
                    case 1:
                        TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex].initialize(TrackRenderer.sprites[id], this.trackEvents[TrackRenderer.trackEventIndex][0] * 65536L, this.trackEvents[TrackRenderer.trackEventIndex][1] * 65536L, this, false);
                        TrackRenderer.activeRenders.addElement(TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex]);
                        TrackRenderer.trackEventPositionIndex =
                                (TrackRenderer.trackEventPositionIndex + 1) % 8;
                        break;
                    case 2:
                        // placed on both sides of the track
                        TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex].initialize(TrackRenderer.sprites[id], this.trackEvents[TrackRenderer.trackEventIndex][0] * 65536L, this.trackEvents[TrackRenderer.trackEventIndex][1] * 65536L, this, false);
                        TrackRenderer.activeRenders.addElement(TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex]);
                        TrackRenderer.trackEventPositionIndex =
                                (TrackRenderer.trackEventPositionIndex + 1) % 8;
                        TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex].initialize(TrackRenderer.sprites[id], this.trackEvents[TrackRenderer.trackEventIndex][0] * 65536L, (-this.trackEvents[TrackRenderer.trackEventIndex][1]) * 65536L, this, false);
                        TrackRenderer.activeRenders.addElement(TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex]);
                        TrackRenderer.trackEventPositionIndex =
                                (TrackRenderer.trackEventPositionIndex + 1) % 8;
                        break;

                    case 65535:
                        TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex].initialize(TrackRenderer.sprites[id], this.trackEvents[TrackRenderer.trackEventIndex][0] * 65536L, (-this.trackEvents[TrackRenderer.trackEventIndex][1]) * 65536L, this, false);
                        TrackRenderer.activeRenders.addElement(TrackRenderer.trackEventArray[TrackRenderer.trackEventPositionIndex]);
                        TrackRenderer.trackEventPositionIndex =
                                (TrackRenderer.trackEventPositionIndex + 1) % 8;
                        break;
                    default:
                        break;
                }
            }
            ++TrackRenderer.trackEventIndex;
            if (TrackRenderer.trackEventIndex == this.trackEvents.length) {
                b = false;
            } else {
                b = this.level.isAfter(to, this.trackEvents[TrackRenderer.trackEventIndex][0] * 65536L);
            }

        }
    }

    /**
     * Removes every racer each frame so that insertBodies can put them back in order. Scenery is
     * checked nearest first and is removed and released while it lies behind the window start.
     * After the first scenery item that is still in view, later scenery is no longer checked.
     */
    private void removeExpired(final long from, final long to) {
        boolean b = true;
        for (int i = 0; i < TrackRenderer.activeRenders.size(); i++) {

            Object o;
            if ((o = TrackRenderer.activeRenders.elementAt(i)) instanceof CarPhysics) {
                TrackRenderer.activeRenders.removeElement(o);
                i--;
            } else {
                if (!b) {
                    continue;
                }

                final ObjectRenderer scenery = (ObjectRenderer) o;
                if (b = this.level.isAfter(from, scenery.progress)) {
                    TrackRenderer.activeRenders.removeElement(scenery);
                    scenery.release();


                    i--;
                }
            }

        }
    }

    /**
     * Walks scenery from far to near and takes racers in rank order. A racer goes right after the
     * first scenery item it is beyond, and i is raised again so that item is compared with the
     * next racer. The cast holds because removeExpired dropped every racer and each racer is
     * inserted above i, which the downward walk has already passed.
     */
    private void insertBodies(final long from, final long to) {
        if (this.rank.length == 0) {

            return;
        }
        boolean b = false;
        int placed = 0;
        for (int i = TrackRenderer.activeRenders.size() - 1; i >= 0; i--) {
            if (placed >= this.rank.length) {


                return;
            }
            final ObjectRenderer scenery = (ObjectRenderer) TrackRenderer.activeRenders.elementAt(i);
            final CarPhysics carPhysics = this.racers[this.rank[placed]];
            // rank puts racers behind the window start last, so the first one found ends the whole
            // insertion.
            if ((b = this.level.isAfter(from, carPhysics.progress))) {

                return;
            }
            b = this.level.isAfter(to, carPhysics.progress);
            if (b) {
                b = this.level.isAfter(carPhysics.progress, scenery.progress);
                if (b) {

                    if (carPhysics.renderer != null) {
                        carPhysics.renderer.setStart(carPhysics.position, carPhysics.progress, this.level);

                    }
                    if (i + 1 >= TrackRenderer.activeRenders.size()) {
                        TrackRenderer.activeRenders.addElement(carPhysics);
                    } else {
                        TrackRenderer.activeRenders.insertElementAt(carPhysics, i + 1);
                    }
                    ++placed;
                    ++i;
                }
            } else {
                // This racer is past the window end and is not drawn; i is raised so the same
                // scenery item is tried against the next racer.
                ++placed;
                ++i;
            }
        }

        // Racers nearer than every scenery item go to the front of the list, which is the near
        // end.
        for (int j = placed; j < this.rank.length; ++j) {
            final CarPhysics carPhysics2 = this.racers[this.rank[j]];
            if ((b = this.level.isAfter(from, carPhysics2.progress))) {

                return;
            }

            if (carPhysics2.renderer != null) {
                carPhysics2.renderer.setStart(carPhysics2.position, carPhysics2.progress, this.level);

            }
            TrackRenderer.activeRenders.insertElementAt(carPhysics2, 0);
        }
    }

    /**
     * removeExpired runs before spawnEvents and insertBodies, so racers are cleared before they
     * are placed again. sortRenderOrder must run before insertBodies, which depends on rank order.
     */
    private void updateFrame(final long from, final long to) {
        if (TrackRenderer.useBandColors) {

            spawnBands(from, to);
            dropPassedBands(from, to);
            buildBands(from, to);
        }

        removeExpired(from, to);
        spawnEvents(from, to);
        sortRenderOrder();
        insertBodies(from, to);
    }

    /**
     * Makes one slice at the window start inside the camera segment, one for each track vertex up
     * to the segment holding the window end, and one at the end itself. With 21 cumulative
     * distances, forward1Index 18 and forward2Index 3, count is (3 - 18 + 20) % 20 = 5, giving
     * vertices 19, 0, 1, 2 and 3 and seven slices in total.
     */
    public final void updateSegments(final long halfWidth, final long from, final long to, final int[][] events) {

        this.numClippedPolys = 0;
        final int length = this.level.cumulativeDistances.length;


        this.forward1Index = TrackRenderer.camSegment;


        this.forward2Index = this.level.findSegment(to, this.forward1Index);

        this.currentWP.set(this.level.interpolatePosition(from, this.forward1Index));
        this.computeSlice(this.currentWP, this.clippedPolys[this.numClippedPolys++], halfWidth);
        final int count = (this.forward2Index - this.forward1Index + (length - 1)) % (length - 1);
        for (int i = 0; i < count; ++i) {
            final int vertex = (this.forward1Index + 1 + i) % (length - 1);
            this.currentWP.set(this.level.getVertex(vertex));
            this.computeSlice(this.currentWP, this.clippedPolys[this.numClippedPolys++], halfWidth);
        }

        this.currentWP.set(this.level.interpolatePosition(to, this.forward2Index));

        this.computeSlice(this.currentWP, this.clippedPolys[this.numClippedPolys], halfWidth);
        ++this.numClippedPolys;

    }

    /**
     * Transforms the caller's vector in place. Because projectX negates x, the plus halfWidth edge
     * lands in slot 0 as the left screen x and the minus edge lands in slot 2 as the right.
     */
    public final void computeSlice(final Vector3 vector3, final int[] array, final long halfWidth) {
        this.viewMatrix.transform(vector3);
        // near plane clamp
        if (vector3.z < 80L * 65536L) {
            // Keeping z at 80 units or more keeps the projection divisor positive and bounds the
            // screen coordinates for points at or behind the camera.
            vector3.z = 80L * 65536L;
        }
        array[3] = this.projectX(vector3);
        vector3.x += halfWidth;
        array[0] = this.projectX(vector3);
        array[1] = this.projectY(vector3);
        vector3.x -= halfWidth * 2L;
        array[2] = this.projectX(vector3);

    }

    public final void drawSlice(final Graphics graphics, final int[] nearSlice, final int[] farSlice) {
        final int nearLeft = nearSlice[0];
        final int nearRight = nearSlice[2];
        int nearY = nearSlice[1];
        final int farLeft = farSlice[0];
        final int farRight = farSlice[2];
        final int farY = farSlice[1];
        // Only the first slice of a frame, the farthest one, paints the sky above its far row and
        // fills the ground color below it.
        if (this.drawBackground) {
            this.drawBackground = false;
            graphics.setClip(0, 0, 128, 160);

            this.drawBackground(graphics, 128, farY);
            graphics.setColor(this.backgroundColor);

            this.lastFillY = 999;
            graphics.setClip(0, farY, 128, TrackRenderer.viewHeight);
            graphics.fillRect(0, farY, 128, TrackRenderer.viewHeight);
        }
        graphics.setClip(0, 0, 128, 160);
        final int height = nearY - farY;
        // A slice whose near row is not below its far row covers no screen rows.
        if (height <= 0) {
            return;
        }
        if (farY > TrackRenderer.viewHeight) {
            return;
        }
        // nearY is clamped after height is taken, so the edge slope still follows the full
        // unclamped slice.
        if (nearY > TrackRenderer.viewHeight) {
            nearY = TrackRenderer.viewHeight;
        }
        // 16.16 edge steps, one step per two scanlines
        final int step = 131072 / height;
        final int leftStep = (nearLeft - farLeft) * step;
        final int rightStep = (nearRight - farRight) * step;
        int left = farLeft << 16;
        int right = farRight << 16;
        int nextBandY = 0;
        int color = this.bandColors[this.bandColorIndex];
        graphics.setColor(color);

        if (TrackRenderer.useBandColors) {
            nextBandY = this.bandBuf[this.bandIndex][0];
            this.fillSpan(graphics, left, right, farY, nearY);
        }

        for (int y = farY; y < nearY; y += 2) {
            // Band edges are consumed from the far end as y moves down. Each one moves the color
            // one entry nearer, capped at the last entry, and fills the span from there. Band 0 is
            // never consumed.
            if (TrackRenderer.useBandColors && y > nextBandY && this.bandIndex > 0) {
                int colorIndex = ++this.bandColorIndex;
                if (colorIndex >= TrackRenderer.colorCount) {
                    this.bandColorIndex--;
                    colorIndex = TrackRenderer.colorCount - 1;
                }
                color = this.bandColors[colorIndex];
                graphics.setColor(color);
                this.fillSpan(graphics, left, right, y, nearY);
                this.bandIndex--;
                nextBandY = this.bandBuf[this.bandIndex][0];
            }
            if (y == farY) {
                graphics.setClip(0, farY, 128, height);
            }
            if (!this.simpleSky) {
                graphics.setColor(color);
                for (int k = 0; k < 2; k++) {
                    graphics.drawLine(0, y + k, 128, y + k);
                }
            }

            graphics.setColor(10066329);
            final int x1 = left >> 16;
            final int x2 = right >> 16;
            // lastY keeps the final pair of rows from running past nearY when the height is odd.
            final int lastY = Math.min(nearY, y + 2);
            for (int row = y; row < lastY; row++) {
                graphics.drawLine(x1, row, x2, row);
            }

            left += leftStep;
            right += rightStep;
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * For races (raceMode 1), horizonImg must be loaded, since loadImage may return null. The
     * tiles sit with their bottom edge on row horizonOffset.
     */
    private void drawBackground(final Graphics graphics, final int width, final int height) {
        if (GameMenu.raceMode == 0) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(this.skyColor);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        graphics.setClip(0, 0, width, height);
        graphics.setColor(this.skyColor);
        graphics.fillRect(0, 0, width, height);
        final int imageWidth = TrackRenderer.horizonImg.getWidth();
        final int imageHeight = TrackRenderer.horizonImg.getHeight();
        final int top = horizonOffset - imageHeight;
        // tile the horizon image across the screen
        for (int x = 0; x < 128; x += imageWidth) {
            graphics.drawImage(TrackRenderer.horizonImg, x, top, 0);
        }
    }

    /**
     * Used only with simple sky. The current span's top row is 182 minus y, so y = 100 gives 82.
     * When an earlier span exists, it fills between that span and this one: the full width from
     * row 28 once bottom reaches two rows above viewHeight, and otherwise only within the current
     * edges. It then records this span for the next call.
     */
    public final void fillSpan(final Graphics graphics, final int left, final int right, final int y, final int bottom) {
        if (this.simpleSky) {
            final int top = 160 - y + 22;
            final int x1 = left >> 16;
            final int x2 = right >> 16;
            if (TrackRenderer.spanX2 != 0) {
                if (bottom >= TrackRenderer.viewHeight - 2) {
                    graphics.setClip(0, 28, 128, TrackRenderer.spanY - 28);
                    graphics.fillRect(0, 28, 128, TrackRenderer.spanY - 28);
                    graphics.setClip(0, TrackRenderer.spanY, TrackRenderer.spanX1, y - TrackRenderer.spanY);
                    graphics.fillRect(0, TrackRenderer.spanY, TrackRenderer.spanX1, y - TrackRenderer.spanY);
                    graphics.setClip(TrackRenderer.spanX2, TrackRenderer.spanY, 128 - TrackRenderer.spanX2, y - TrackRenderer.spanY);
                    graphics.fillRect(TrackRenderer.spanX2, TrackRenderer.spanY, 128 - TrackRenderer.spanX2, y - TrackRenderer.spanY);
                } else {
                    graphics.setClip(x1, top, x2 - x1, TrackRenderer.spanY - top);
                    graphics.fillRect(x1, top, x2 - x1, TrackRenderer.spanY - top);
                    graphics.setClip(x1, TrackRenderer.spanY, TrackRenderer.spanX1 - x1, y - TrackRenderer.spanY);
                    graphics.fillRect(x1, TrackRenderer.spanY, TrackRenderer.spanX1 - x1, y - TrackRenderer.spanY);
                    graphics.setClip(TrackRenderer.spanX2, TrackRenderer.spanY, x2 - TrackRenderer.spanX2, y - TrackRenderer.spanY);
                    graphics.fillRect(TrackRenderer.spanX2, TrackRenderer.spanY, x2 - TrackRenderer.spanX2, y - TrackRenderer.spanY);
                }
                graphics.setClip(0, 0, 128, TrackRenderer.viewHeight);
            }
            TrackRenderer.spanX1 = x1;
            TrackRenderer.spanX2 = x2;
            TrackRenderer.spanY = top;
        }
    }

    /**
     * Bands are appended in track order, so the leading ones not yet past the window start are
     * counted and removed from the front.
     */
    private void dropPassedBands(final long from, final long to) {
        int passed;
        for (passed = 0; passed < bands.size(); passed++) {
            final long[] band = (long[]) bands.elementAt(passed);
            if (this.level.isAfter(band[4], from)) {
                break;
            }
        }
        for (int i = 0; i < passed; i++) {
            bands.removeElementAt(0);
        }
    }

    /**
     * Appends one band every 140 units (9175040) up to the window end, each holding the world
     * point and the distance it was made at. At more than 48 bands it returns without moving
     * nextBandProgress, so that band is tried again next frame.
     */
    private void spawnBands(final long from, final long to) {
        for (boolean b = this.level.isAfter(to, nextBandProgress); b; b = this.level.isAfter(to, nextBandProgress)) {
            final Vector3 point = this.level.locate(nextBandProgress, TrackRenderer.camSegment);
            if (bands.size() > 48) {
                return;
            }
            final long[] band = {point.x, point.y, point.z, this.backgroundTileUsed++ & 1, nextBandProgress};
            bands.addElement(band);
            nextBandProgress = (nextBandProgress + 9175040L) % this.level.totalLength;
        }
    }

    /**
     * Projects each band's world point through the current view matrix into a screen row.
     * bandIndex starts at the last band, the farthest, which drawSlice meets first while moving
     * down the screen.
     */
    private void buildBands(final long from, final long to) {
        this.bandIndexHighWatermark = bands.size() - 1;
        for (int i = bands.size() - 1; i >= 0; i--) {
            final long[] band = (long[]) bands.elementAt(i);
            relativeLoc.set(band[0], band[1], band[2]);
            this.viewMatrix.transform(relativeLoc);
            this.bandBuf[i][0] = projectY(relativeLoc);
            this.bandBuf[i][1] = (int) band[3];
        }
        this.bandIndex = this.bandIndexHighWatermark;
    }

    /**
     * Mixes each 8-bit channel separately, with step as the weight toward from. Red 200 against
     * 100 at step 3 of 9 gives 200*3/9 + 100*6/9 = 66 + 66 = 132, since each term truncates. Steps
     * at or beyond the ends return from or to unchanged.
     */
    public static final int blendColor(final int from, final int to, final int step, final int steps) {
        if (step >= steps) {
            return from;
        }
        if (step <= 0) {
            return to;
        }
        return (from & 255) * step / steps + (to & 255) * (steps - step) / steps + ((from >> 8 & 255) * step / steps + (to >> 8 & 255) * (steps - step) / steps << 8) +
                ((from >> 16 & 255) * step / steps + (to >> 16 & 255) * (steps - step) / steps << 16);
    }

    /**
     * Copies enabled straight into the hidden flag of sprite slot 7 and does nothing while that
     * slot is empty.
     */
    public static final void setMarkerEnabled(final int index, final boolean enabled) {
        if (sprites[7] != null) {
            sprites[7].hidden = enabled;
        }
    }

}
