/*
 * Renders a pseudo-3D road each frame, using 20-bit fixed point where 1048576 is one unit. render
 * copies the player's heading and position into the camera and builds the view matrix.
 * updateObjects then refreshes two shared static lists: visibleObjects holds ground stripe samples
 * and drawList holds roadside models and cars. computeBands projects the track from the camera out
 * to farPos into bandBuffers, and drawSegments paints those bands from far to near, drawing each
 * drawList object once the bands beyond it are painted. setup must run before render, because it
 * fills segments, the renderer pool, the colour gradient and the ground images.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most of the state is static, with the current view published through instance, so segments,
 * drawList, visibleObjects and the renderer pool are shared by every RoadView object.
 */
public final class RoadView {
	private int fovAngle;
    public Track track;
    public static RoadView instance;
    public static int viewHeight;
    public static int centerOffset;
    /**
     * Read only when focalY is computed, so changing it later has no effect on the projection.
     */
    private static long cameraAngle;
    /**
     * Vertical projection scale used by screenY; it grows as the tangent of the angle derived from
     * cameraAngle shrinks.
     */
    public static final long focalY;
    /**
     * focalY rescaled by 120/160, the ratio of the horizontal to the vertical screen centre used
     * in screenX and screenY.
     */
    public static final long focalX;
    private static int roadSegments;
    /**
     * View distance ahead of the camera: 20 * 104857600 = 2097152000, which is 2000 units. render
     * adds it to cameraPos to get farPos.
     */
    public static final long roadLength;
    public static long halfStep;
    public static long stepSize;
    public Car player;
    public Car[] cars;
    public int bgColor;
    public static Sprite[] sprites;
    /**
     * Ground stripe samples, each a long[5] of x, y, z, ground texture index (0 or 1) and track
     * position, appended in track order by addSections and trimmed from the front by trimVisible.
     */
    public static ObjectList visibleObjects;
    /**
     * Index into screenRows of the ground stripe drawStrip is currently painting; it starts at the
     * farthest entry and counts down toward the camera.
     */
    private int frontIndex;
    /**
     * Track position of the next ground stripe to append. It advances by 146800640 (140 units) per
     * stripe, wrapped by the track length.
     */
    public static long nextSegmentPos;
    /**
     * Sprite id that spawnFromSegments skips while set; updateEffect sets it to effectId or to -1.
     */
    public static int activeEffect;
    public static int effectId;
    /**
     * Race place bound: the effect applies while the player's place is at least 1 and below this
     * value.
     */
    public static int activationLevel;
    /**
     * Scratch array that drawSegments fills with the cars still left after the bands are drawn; it
     * is sized to the car count in setup.
     */
    public Car[] sortedCars;
    /**
     * Index into gradientColors. drawSegments resets it to 0, and drawStrip advances it at each
     * stripe boundary up to gradientSteps - 1.
     */
    public int colorIndex;
    public int[] gradientColors;
    /**
     * False when both ground ids given to loadGround are equal; in that case the stripe list and
     * the per-stripe colour changes are skipped entirely.
     */
    private static boolean twoRoads;
    private long cameraPos;
    /**
     * Track position one view distance ahead of the camera, wrapped. It bounds spawning, stripe
     * sampling and car sorting.
     */
    public long farPos;
    public Marker matrix;
    private Point3 camPos;
    public static final int gradientSteps;
    public static long camHeight;
    public static long camBack;
    private int frameParity;
    public static int[] spareA;
    /**
     * Per sky row scroll factors. They are divided by 100 with integer division, so 250 scrolls a
     * row at twice the heading angle and anything below 100 does not scroll it.
     */
    public static int[] skyOffsets;
    /**
     * Screen y of each tiled sky row, used as a vertical centre.
     */
    public static int[] skyRows;
    public static int[] spareD;
    public static int spareE;
    /**
     * Index 0 is the tile drawSky repeats across each sky row; loadSign fills entries only when
     * the array already exists.
     */
    public static Image[] signImages;
    /**
     * Value 49 together with detail level 0 replaces the tiled sky with a flat skyColor fill.
     */
    public static int skyMode;
    public int skyColor;
    /**
     * projA and projB are the return objects of the toCamera helpers, so each call overwrites what
     * the previous call returned.
     */
    private Point3 projA;
    private Point3 projB;
    private static Vec2Fixed tmpVec2;
    public int[] order;
    public static int curSegment;
    /**
     * Roadside entries as int arrays: [0] track position in units, [1] lateral offset in units,
     * [2] sprite id or -1, [3] placement code.
     */
    public static int[][] segments;
    public static ObjectList drawList;
    public static Random rng;
    public boolean needsBackground;
    private static Vec2Fixed cameraDir;
    private static Point3 camPoint;
    /**
     * Track segment index the player is on, copied each frame. computeBands starts its bands
     * there.
     */
    private static int cameraSegment;
    private static long baseTime;
    public int minModelY;
    /**
     * Ring of 32 reusable renderers. poolIndex wraps modulo 32, so the 33rd spawned object
     * reconfigures the first renderer again.
     */
    private static ModelRenderer[] segmentPool;
    public static int poolIndex;
    /**
     * Per ground stripe: [0] projected screen y, [1] texture index. 48 rows bound how many entries
     * visibleObjects may hold; about 15 fit in the view distance.
     */
    public int[][] screenRows;
    public int topIndex;
    public static Point3 tmpVec3;
    /**
     * First and last track segment indices covered by the bands of the current frame.
     */
    private int baseIndex;
    private int endIndex;
    public Point3 cursor;
    /**
     * One row per projected track point: [0] left edge x, [1] screen y, [2] right edge x, [3]
     * centre x. 96 rows limit the band count.
     */
    private int[][] bandBuffers;
    /**
     * Number of rows filled in bandBuffers; band n lies between rows n and n + 1, so there are
     * pointCount - 1 bands.
     */
    private int pointCount;
    /**
     * Per texture, the entry at index k is a 2-pixel-high ground strip whose width is k rounded
     * down to a multiple of 4, so a span in pixels can index it directly.
     */
    private Image[][] groundImages;
    /**
     * Pixels of one ground row followed by its mirror image, sampled by scanLine for rows wider
     * than groundImages can hold.
     */
    private int[] skyline;
    public static int lineWidth;
    /**
     * Output buffer of scanLine, 240 entries, one per screen column; lineWidth is the number of
     * entries filled by the last call.
     */
    public static int[] lineBuffer;
    public static boolean lowDetail;
    /**
     * These carry the left, right and horizon edges of the previous drawSegmentBackground call into
     * the next one. A prevRight of 0 is taken to mean there was no previous band.
     */
    public static int clipTop;
    public static int prevLeft;
    public static int prevRight;
    public static int prevHorizon;
    
    static {
        RoadView.viewHeight = 320;
        RoadView.centerOffset = 20;
        RoadView.cameraAngle = 45L;
        // The tangent argument scales cameraAngle by 3294198/360, the same factor of 3294198 that
        // drawRoadLines applies to degrees before calling sin and cos.
        focalY = 175921860444160L / GaugeMath.tan(RoadView.cameraAngle * 3294198L / 360L);
        focalX = RoadView.focalY / 160L * 120L;
        roadSegments = 20;
        roadLength = RoadView.roadSegments * 104857600L;
        RoadView.halfStep = RoadView.roadLength >> 4;
        RoadView.stepSize = RoadView.roadLength * 2L / 72L;
        RoadView.sprites = new Sprite[255];
        RoadView.visibleObjects = new ObjectList();
        // 2097152000 / 146800640 truncates to 14. addSections advances by the same 146800640, so
        // there is one gradient colour per ground stripe that fits in the view distance.
        gradientSteps = (int)(RoadView.roadLength / 146800640L);
        RoadView.camHeight = 26214400L;
        RoadView.camBack = 314572800L;
        RoadView.spareA = null;
        RoadView.skyOffsets = null;
        RoadView.skyRows = null;
        RoadView.spareD = null;
        RoadView.spareE = 1;
        RoadView.signImages = null;
        RoadView.skyMode = 1;
        RoadView.tmpVec2 = new Vec2Fixed();
        // A single empty entry stands in until setup replaces the array from CarTable.
        RoadView.segments = new int[][] { new int[0] };
        RoadView.rng = new Random();
        RoadView.cameraDir = new Vec2Fixed();
        RoadView.camPoint = new Point3();
        RoadView.segmentPool = new ModelRenderer[32];
        RoadView.tmpVec3 = new Point3();
        RoadView.lineBuffer = new int[240];
        RoadView.clipTop = 0;
    }
    
    /**
     * minModelY starts at 999, the same value drawStrip resets it to. groundImages is replaced in
     * loadGround.
     */
    public RoadView() {
        this.fovAngle = 45;
        this.frontIndex = 0;
        this.matrix = new Marker();
        this.camPos = new Point3();
        this.skyColor = 16777215;
        this.projA = new Point3();
        this.projB = new Point3();
        this.minModelY = 999;
        // One row per ground stripe; see the screenRows field for the layout.
        this.screenRows = new int[48][2];
        this.baseIndex = 0;
        this.endIndex = -1;
        this.cursor = new Point3();
        this.bandBuffers = new int[96][4];
        this.groundImages = new Image[2][432];
    }
    
    /**
     * Publishes this view as instance and resets the sprite table, the sprite cache and
     * visibleObjects, then asks for garbage collection.
     */
    public final void init() {
        RoadView.instance = this;
        RoadView.sprites = new Sprite[255];
        Sprite.reset();
        SpriteCache.clear();
        RoadView.visibleObjects = new ObjectList();
        System.gc();
    }
    
    /**
     * Reads camera.cfg and the given config, then builds the renderer pool, the car order, the
     * colour gradient, the roadside table and the ground images. render depends on all of these.
     * It also picks the player: the last car whose driverType is 0.
     */
    public final void setup(final Track track, final Car[] cars, final ConfigFile config, final RaceController race) {
        if (GameConfig.detailLevel == 0) {
            RoadView.lowDetail = true;
        }
        else {
            RoadView.lowDetail = false;
        }
        final ConfigFile camCfg = new ConfigFile("/camera.cfg");
        RoadView.centerOffset = camCfg.getInt("cenOff");
        // Config values are whole units; multiplying by 1048576 converts them into the fixed point
        // used throughout.
        RoadView.camBack = camCfg.getInt("camBack") * 1048576L;
        RoadView.camHeight = camCfg.getInt("camH") * 1048576L;
        RoadView.effectId = config.getInt("es");
        RoadView.activeEffect = -1;
        RoadView.activationLevel = race.gapMode;
        ModelRenderer.resetPool();
        RoadView.viewHeight = 320;
        // viewHeight becomes 320 minus (displayHeight - hudOffset). For example, a displayHeight
        // of 320 and a hudOffset of 290 give 290, and drawStrip never paints below that row.
        RoadView.viewHeight -= GameConfig.displayHeight - RaceController.hudOffset;
        // The pool is recreated on every setup because release replaces it with an array of nulls.
        for (int ix = 0; ix < RoadView.segmentPool.length; ++ix) {
            RoadView.segmentPool[ix] = new ModelRenderer();
        }
        // order starts as the identity permutation 0..n-1; sortCars then reorders it in place
        // every frame.
        this.order = new int[cars.length];
        for (int i = 0; i < cars.length; ++i) {
            if (cars[i].driverType == 0) {
                this.player = cars[i];
            }
            this.order[i] = i;
        }
        this.sortedCars = new Car[cars.length];
        final int at = config.getInt("Color1");
        final int at2 = config.getInt("Color0");
        this.gradientColors = new int[RoadView.gradientSteps];
        System.out.println("  SHADOWFOOLOR     " + RoadView.gradientSteps);
        // Entry 0 is Color0 and the last entry is Color1, because blendColor returns its second
        // argument at weight 0 and its first at full weight. With 14 steps, entry 13 is Color1.
        for (int j = 0; j < this.gradientColors.length; ++j) {
            this.gradientColors[j] = blendColor(at, at2, j, RoadView.gradientSteps - 1);
        }
        this.bgColor = config.getInt("BColor");
        this.skyColor = config.getInt("skyColor");
        try {
            this.cars = cars;
            this.track = track;
            RoadView.drawList = new ObjectList();
            RoadView.segments = new int[CarTable.entries.size()][];
            // The loop runs downward, so curSegment ends at the lowest index whose position
            // satisfies isAhead against nextSegmentPos. If none does, curSegment keeps its
            // previous value.
            for (int k = RoadView.segments.length - 1; k >= 0; --k) {
                RoadView.segments[k] = (int[])CarTable.entries.elementAt(k);
                if (track.isAhead(RoadView.segments[k][0] * 1048576L, RoadView.nextSegmentPos)) {
                    RoadView.curSegment = k;
                }
            }
            // The source list is emptied after copying, so a second setup without refilling
            // CarTable yields an empty segments array.
            CarTable.entries.removeAllElements();
            System.gc();
            this.loadGround(config.getInt("roadIDA"), config.getInt("roadIDB"));
        }
        catch (Exception ex) {}
        System.gc();
    }
    
    /**
     * Builds, for each of up to two ground textures, 107 resized 2-pixel-high strips at widths 4,
     * 8, ... 428. Each strip samples a different source row, so a strip's width and its texture
     * row move together. When both ids are equal, the second slot aliases the first and twoRoads
     * is cleared. The last strip built is then mirrored into skyline.
     */
    private void loadGround(final int n, final int n2) {
        RoadView.twoRoads = true;
        this.groundImages = new Image[2][432];
        Image image = null;
        try {
            int at = n;
            for (int i = 0; i < 2; ++i) {
                if (i == 1) {
                    if (n == n2) {
                        RoadView.twoRoads = false;
                        this.groundImages[1] = this.groundImages[0];
                        break;
                    }
                    at = n2;
                }
                final Image d = Resources.loadImage("ground" + at);
                final int width = d.getWidth();
                final int height = d.getHeight();
                image = Image.createImage(width, 2);
                final Graphics graphics = image.getGraphics();
                // Source rows advanced per strip, in 8.8 fixed point: height * 256 / 108. A
                // 216-pixel texture gives 512, so strip n6 starts at row 2 * n6.
                final int n4 = (height << 8) / 108;
                int n5 = 1;
                int n6 = 0;
                while (n5 < 429) {
                    // True only for multiples of 4, so strips are built at widths 4 to 428.
                    // Indices 0 to 3 remain null.
                    if ((n5 + 4) % 4 == 0) {
                        final int n7 = n6 * n4 >> 8;
                        graphics.setClip(0, 0, width, 2);
                        graphics.drawImage(d, 0, -n7, 0);
                        // The strip stored at width w is reused for widths w + 1 to w + 3, so any
                        // span from 4 to 431 finds an image whose width is at most the span and
                        // within 3 pixels of it.
                        this.groundImages[i][n5] = ImageUtil.resize(image, n5, 2, 0);
                        for (int l = 1; l < 4; ++l) {
                            this.groundImages[i][n5 + l] = this.groundImages[i][n5];
                        }
                        ++n6;
                    }
                    ++n5;
                }
            }
            final Image image2;
            final Graphics graphics2;
            (graphics2 = (image2 = Image.createImage(image.getWidth() * 2, 1)).getGraphics()).drawImage(image, 0, 0, 0);
            graphics2.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, image.getWidth(), 0, 0);
            this.skyline = ImageUtil.getPixels(image2);
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }
    
    public static final void loadSign(final String s, final int n) {
        if (RoadView.signImages != null) {
            try {
                RoadView.signImages[n] = Resources.loadImage("/" + s + ".png");
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * n is the width, n2 the clip height and n3 the horizon y. The whole area above the horizon is
     * first filled with bgColor, and then either a flat sky or tiled sky rows are drawn over it.
     * The clip is restored to 240 wide before returning.
     */
    private void drawSky(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(this.bgColor);
        graphics.setClip(0, 0, n, n3);
        graphics.fillRect(0, 0, n, n3);
        graphics.setClip(0, 0, n, n2);
        if (RoadView.skyMode == 49 && GameConfig.detailLevel == 0) {
            graphics.setColor(this.skyColor);
            graphics.fillRect(0, 0, n, n3);
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final long n5 = 6588396L;
        final int[] skyRows = RoadView.skyRows;
        int n6 = 0;
        final int[] skyOffsets = RoadView.skyOffsets;
        final Image image;
        final int width2 = (image = RoadView.signImages[0]).getWidth();
        final long a;
        // The negated player heading angle drives the horizontal scroll of every sky row.
        final long n7 = -(a = GaugeMath.angle(this.player.heading.yComponent, this.player.heading.xComponent));
        for (int i = 0; i < skyRows.length; ++i) {
            final long n8 = n7 * (skyOffsets[i] / 100);
            // The double modulo keeps the scaled angle in [0, 6588396) even when it is negative,
            // and the result is mapped onto [0, width2).
            final int n9 = clipX + (int)((n8 % n5 + n5) % n5 * width2 / n5);
            final int n10 = n9 % width2;
            // Tiling starts at minus the offset so the first tile is cut at the left edge and the
            // row stays continuous as the angle changes.
            for (n6 = -n10; n6 < 240; n6 += width2) {
                graphics.drawImage(image, n6, skyRows[i], Graphics.LEFT | Graphics.VCENTER);
            }
        }
        graphics.setClip(clipX, clipY, 240, clipHeight);
    }
    
    /**
     * Returns the track direction at position n, sampled over 104857600 (100 units), and stores
     * the track's basePoint in camPos so the offset helpers can combine the two.
     */
    public final Point3 toCamera(final long n) {
        this.projA.set(this.track.directionAt(n, 104857600L));
        this.camPos.set(this.track.basePoint);
        return this.projA;
    }
    
    /**
     * Moves sideways from camPos by n2 along the perpendicular (z, -x) of the track direction. The
     * result is the shared projB, which the next call overwrites.
     */
    public final Point3 toCameraOffset(final long n, final long n2) {
        final Point3 camera = this.toCamera(n);
        RoadView.tmpVec2.setXY(camera.z, -camera.x);
        RoadView.tmpVec2.setLength(n2);
        this.projB.set(this.camPos.x - RoadView.tmpVec2.xComponent, this.camPos.y, this.camPos.z - RoadView.tmpVec2.yComponent);
        return this.projB;
    }
    
    /**
     * Like toCameraOffset, but samples the direction at n + n4 and raises the point by n3.
     */
    public final Point3 toCameraOffsetFull(final long n, final long n2, final long n3, final long n4) {
        final Point3 camera = this.toCamera(n + n4);
        RoadView.tmpVec2.setXY(camera.z, -camera.x);
        RoadView.tmpVec2.setLength(n2);
        this.projB.set(this.camPos.x - RoadView.tmpVec2.xComponent, this.camPos.y + n3, this.camPos.z - RoadView.tmpVec2.yComponent);
        return this.projB;
    }
    
    /**
     * Exchange sort of order over car track positions. Cars for which isAhead(farPos, pos) holds
     * are moved ahead of those for which it fails. Within the first group, a pair is swapped when
     * the later car's position isAhead of the earlier one's. assignCars consumes the result in
     * this order.
     */
    public final void sortCars() {
        for (int i = 0; i < this.order.length; ++i) {
            for (int j = i + 1; j < this.order.length; ++j) {
                final int n = this.order[i];
                final int n2 = this.order[j];
                final long p = this.cars[n].trackPos;
                final long p2 = this.cars[n2].trackPos;
                final boolean b = this.track.isAhead(this.farPos, p);
                final boolean b2 = this.track.isAhead(this.farPos, p2);
                int n3 = 0;
                if (b && b2) {
                    if (this.track.isAhead(p2, p)) {
                        n3 = 1;
                    }
                }
                else if (b2 && !b) {
                    n3 = 1;
                }
                if (n3 != 0) {
                    this.order[i] = n2;
                    this.order[j] = n;
                }
            }
        }
    }
    
    /**
     * Returns a value in [n, n2], both ends inclusive. For example, randomRange(0, 180) takes
     * nextInt modulo 181.
     */
    public static final int randomRange(final int n, final int n2) {
        int nextInt;
        if ((nextInt = RoadView.rng.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % (n2 + 1 - n) + n;
    }
    
    public final int screenX(final Point3 point3) {
        // Both factors are shifted down by 10 before multiplying so the product of two 20-bit
        // values fits in a long. Screen x is 120 minus the scaled x, so positive camera x lands
        // left of centre. z must be nonzero, which projectPoint ensures.
        return (int)(120L + (-point3.x >> 10) * (RoadView.focalX >> 10) / point3.z);
    }
    
    public final int screenY(final Point3 point3) {
        // A point at camera height (y = 0) lands on row 160 + centerOffset; with centerOffset 20
        // that is row 180.
        return (int)(160L + centerOffset + (-point3.y >> 10) * (RoadView.focalY >> 10) / point3.z);
    }
    
    /**
     * Drops the ground images, the segment table, the sign images and the sprite and renderer
     * tables, and frees each car's resources. setup and init must run again before the next
     * render.
     */
    public final void release() {
        this.groundImages = null;
        RoadView.segments = null;
        System.out.println("   clean  Res!!!");
        RoadView.sprites = new Sprite[255];
        SpriteCache.clear();
        Sprite.reset();
        RoadView.drawList = new ObjectList();
        RoadView.visibleObjects = new ObjectList();
        RoadView.signImages = null;
        RoadView.segmentPool = new ModelRenderer[32];
        for (int i = 0; i < RoadView.sprites.length; ++i) {
            RoadView.sprites[i] = null;
        }
        for (int j = 0; j < this.cars.length; ++j) {
            this.cars[j].freeResources();
        }
        System.gc();
    }
    
    /**
     * Snapshots the player's heading, position, segment and frame time into the static camera
     * fields, so the whole frame uses one consistent camera.
     */
    private void updateCamera() {
        RoadView.cameraDir.setXY(this.player.heading.xComponent, this.player.heading.yComponent);
        RoadView.camPoint.set(this.player.position);
        RoadView.cameraSegment = this.player.segment;
        RoadView.baseTime = this.player.frameTime;
    }
    
    /**
     * Builds a rotation about the vertical axis from a heading vector plus a translation that
     * moves the camera point to the origin. The translation rows are shifted down by 20 because
     * each product multiplies two fixed-point values. Vertical is an identity scale with a pure
     * offset of -y.
     */
    public static final void buildViewMatrix(final Marker marker, final Vec2Fixed vec2Fixed, final Point3 point3) {
        marker.m00 = vec2Fixed.yComponent;
        marker.m02 = -vec2Fixed.xComponent;
        marker.m01 = 0L;
        marker.m03 = -(point3.x * marker.m00 + point3.z * marker.m02) >> 20;
        marker.m13 = -point3.y;
        marker.m12 = 0L;
        marker.m11 = 1048576L;
        marker.m10 = 0L;
        marker.m22 = vec2Fixed.yComponent;
        marker.m20 = vec2Fixed.xComponent;
        marker.m21 = 0L;
        marker.m23 = -(point3.x * marker.m20 + point3.z * marker.m22) >> 20;
    }
    
    /**
     * Builds the reverse of buildViewMatrix: the transposed rotation and the point itself as
     * translation, which places local coordinates at that point facing the heading.
     */
    public static final void buildInverseMatrix(final Marker marker, final Vec2Fixed vec2Fixed, final Point3 point3) {
        marker.m00 = vec2Fixed.yComponent;
        marker.m01 = 0L;
        marker.m02 = vec2Fixed.xComponent;
        marker.m03 = point3.x;
        marker.m13 = point3.y;
        marker.m12 = 0L;
        marker.m11 = 1048576L;
        marker.m10 = 0L;
        marker.m22 = vec2Fixed.yComponent;
        marker.m20 = -vec2Fixed.xComponent;
        marker.m21 = 0L;
        marker.m23 = point3.z;
    }
    
    /**
     * The order of steps matters. The camera and the view matrix must be current before
     * updateObjects, whose updateScreenRows projects through the matrix. computeBands must run
     * before drawSegments. updateEffect runs last, so a changed activeEffect only affects spawning
     * on the next frame.
     */
    public final void render(final Graphics graphics) {
        this.updateCamera();
        this.cameraPos = this.wrapPos(this.player.distance);
        // cameraPos is already wrapped; wrapping again keeps farPos inside the track after adding
        // the view distance.
        this.farPos = this.wrapPos(this.cameraPos + RoadView.roadLength);
        ModelRenderer.maxDepth = 0L;
        buildViewMatrix(this.matrix, RoadView.cameraDir, RoadView.camPoint);
        this.updateObjects(this.cameraPos, this.farPos);
        // The road edge offset passed to projectPoint is half the track width times 20.
        this.computeBands(this.track.width / 2L * 20L, this.cameraPos, this.farPos, RoadView.segments);
        graphics.setClip(0, 0, 240, 320);
        this.drawSegments(graphics);
        this.updateEffect();
        // Two calls draw two random streak pairs per frame while the player is boosting and not
        // crashed.
        if (this.player.boosting && !this.player.crashed) {
            drawRoadLines(graphics);
            drawRoadLines(graphics);
        }
    }
    
    /**
     * The effect applies only while the player's place is between 1 and activationLevel - 1;
     * otherwise -1 disables skipping in spawnFromSegments.
     */
    private void updateEffect() {
        if (this.player.place < RoadView.activationLevel && this.player.place >= 1) {
            RoadView.activeEffect = RoadView.effectId;
        }
        else {
            RoadView.activeEffect = -1;
        }
    }
    
    /**
     * Draws two opposite streaks through the clip centre at a random angle from 0 to 180 degrees.
     * On a 240x320 clip the inner radius is 80 to 120 and the outer radius is 120 to 212, so the
     * inner radius never exceeds the outer one.
     */
    public static final void drawRoadLines(final Graphics graphics) {
        graphics.setColor(15461355);
        final int randomRange = randomRange(graphics.getClipWidth() / 3, graphics.getClipWidth() / 2);
        final int randomRange2 = randomRange(graphics.getClipWidth() / 2, graphics.getClipHeight() / 3 * 2);
        final int n = graphics.getClipWidth() >> 1;
        final int n2 = graphics.getClipHeight() >> 1;
        final int randomRange3 = randomRange(0, 180);
        // Angles below 90 use the angle directly and angles above 90 use 180 minus the angle with
        // x mirrored. Exactly 90 draws nothing.
        if (randomRange3 < 90) {
            final long a = GaugeMath.sin(randomRange3 * 3294198L / 180L);
            final long b = GaugeMath.cos(randomRange3 * 3294198L / 180L);
            graphics.drawLine(n - (int)(randomRange * b >> 20), n2 - (int)(randomRange * a >> 20), n - (int)(randomRange2 * b >> 20), n2 - (int)(randomRange2 * a >> 20));
            graphics.drawLine(n + (int)(randomRange * b >> 20), n2 + (int)(randomRange * a >> 20), n + (int)(randomRange2 * b >> 20), n2 + (int)(randomRange2 * a >> 20));
            return;
        }
        if (randomRange3 > 90) {
            final long a2 = GaugeMath.sin((180 - randomRange3) * 3294198L / 180L);
            final long b2 = GaugeMath.cos((180 - randomRange3) * 3294198L / 180L);
            graphics.drawLine(n + (int)(randomRange * b2 >> 20), n2 - (int)(randomRange * a2 >> 20), n + (int)(randomRange2 * b2 >> 20), n2 - (int)(randomRange2 * a2 >> 20));
            graphics.drawLine(n - (int)(randomRange * b2 >> 20), n2 + (int)(randomRange * a2 >> 20), n - (int)(randomRange2 * b2 >> 20), n2 + (int)(randomRange2 * a2 >> 20));
        }
    }
    
    /**
     * Paints the bands from the farthest (pointCount - 2) to the nearest (0). After each band, the
     * drawList entry at n3 is drawn if its position lies beyond that band's start node. Otherwise
     * the next band is drawn first. This gives back-to-front order. Entries nearer than every node
     * are drawn after the bands: models in list order, then collected cars, with the player drawn
     * through drawPlayer.
     */
    public final void drawSegments(final Graphics graphics) {
        this.needsBackground = true;
        int n = this.pointCount - 2;
        int n2 = -1;
        int n3 = RoadView.drawList.size - 1;
        this.colorIndex = 0;
        while (n >= 0) {
            // n2 remembers the last band painted. When an object was drawn, n is incremented back
            // to the same band so the next object can be tested against it without painting the
            // band twice.
            if (n != n2) {
                this.drawStrip(graphics, this.bandBuffers[n], this.bandBuffers[n + 1]);
            }
            n2 = n;
            // Node positions are indexed modulo length - 1, the same wrap computeBands uses when
            // walking nodes.
            final long n4 = this.track.nodePositions[(this.baseIndex + n) % (this.track.nodePositions.length - 1)];
            --n;
            if (n3 < 0) {
                continue;
            }
            final Object a;
            if ((a = RoadView.drawList.get(n3)) instanceof Car) {
                final Car car;
                // The player is never drawn between bands. Because n3 is not decremented here,
                // reaching the player stops interleaving for the rest of the frame, and the player
                // plus everything before it in the list falls to the final pass.
                if ((car = (Car)a) == this.player || !this.track.isAhead(car.trackPos, n4)) {
                    continue;
                }
                car.draw(graphics, this.cameraPos, RoadView.baseTime, this, car.model);
                --n3;
                ++n;
                continue;
            }
            final ModelRenderer modelRenderer = (ModelRenderer)a;
            if (this.track.isAhead(modelRenderer.trackPos, n4)) {
                long j;
                // Relative distance to the player, unwrapped when the model appears more than half
                // a lap behind. With a track length of 1000, a model at 10 and the player at 990
                // give -980, which becomes 20.
                if ((j = modelRenderer.trackPos - this.player.trackPos) < -this.track.totalLength / 2L) {
                    j = (j + this.track.totalLength) % this.track.totalLength;
                }
                modelRenderer.draw(graphics, this.cameraPos, j, RoadView.baseTime, null);
                --n3;
                ++n;
            }
        }
        int n5 = 0;
        for (int k = n3; k >= 0; --k) {
            final Object a2 = RoadView.drawList.get(k);
            if (a2 instanceof Car) {
                this.sortedCars[n5] = (Car)a2;
                ++n5;
            }
            else {
                final ModelRenderer modelRenderer2;
                long l;
                if ((l = (modelRenderer2 = (ModelRenderer)a2).trackPos - this.player.trackPos) < -this.track.totalLength / 2L) {
                    l = (l + this.track.totalLength) % this.track.totalLength;
                }
                modelRenderer2.draw(graphics, this.cameraPos, l, RoadView.baseTime, null);
            }
        }
        if (n5 != 0) {
            for (int n6 = 0; n6 < n5; ++n6) {
                if (this.sortedCars[n6] == this.player) {
                    this.sortedCars[n6].drawPlayer(graphics, this);
                }
                else {
                    this.sortedCars[n6].draw(graphics, this.cameraPos, RoadView.baseTime, this, this.sortedCars[n6].model);
                }
            }
        }
    }
    
    /**
     * Finds the first stripe for which isAhead(entry position, camera position) holds and passes
     * the entries before it to removeRange. Entries in that order stay, and nothing is removed
     * when the first entry already qualifies.
     */
    private void trimVisible(final long n, final long n2) {
        int i;
        for (i = 0; i < RoadView.visibleObjects.size; ++i) {
            if (this.track.isAhead(((long[])RoadView.visibleObjects.get(i))[4], n)) {
                break;
            }
        }
        if (i != 0) {
            RoadView.visibleObjects.removeRange(0, i - 1);
        }
    }
    
    /**
     * Appends stripe samples while nextSegmentPos still satisfies isAhead against farPos, so the
     * list always reaches the far end of the view. frameParity alternates the texture index
     * between 0 and 1 from stripe to stripe.
     */
    private void addSections(final long n, final long n2) {
        for (boolean b = this.track.isAhead(n2, RoadView.nextSegmentPos); b; b = this.track.isAhead(n2, RoadView.nextSegmentPos)) {
            final Point3 c = this.track.samplePoint(RoadView.nextSegmentPos, RoadView.cameraSegment);
            // x, y, z, ground texture index, track position
            final long[] array = { c.x, c.y, c.z, this.frameParity++ & 0x1, RoadView.nextSegmentPos };
            RoadView.visibleObjects.add(array);
            // Wrapping by totalLength keeps the next stripe position on the track across the lap
            // boundary.
            RoadView.nextSegmentPos = (RoadView.nextSegmentPos + 146800640L) % this.track.totalLength;
        }
    }
    
    /**
     * Restarts spawning at the given entry and empties drawList, rewinding the renderer ring to
     * slot 0.
     */
    public static final void resetSegments(final int curSegment) {
        RoadView.curSegment = curSegment;
        RoadView.poolIndex = 0;
        drawList = new ObjectList();
    }
    
    /**
     * True when obj appears in Track.effectIds; a null or empty array yields false.
     */
    public final boolean hasEffect(final int obj) {
        if (Track.effectIds == null) {
            return false;
        }
        final int length;
        if ((length = Track.effectIds.length) == 0) {
            return false;
        }
        for (int i = 0; i < Track.effectIds.length; ++i) {
            if (obj == Track.effectIds[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Maps a track sprite number through Track.spriteMap to a slot in sprites and toggles that
     * sprite's enabled flag.
     */
    public static final void setSpriteFlag(final int n, final boolean c) {
        RoadView.sprites[Track.spriteMap[n]].enabled = c;
    }
    
    /**
     * Walks segments from curSegment while entry positions satisfy isAhead against farPos. Each
     * eligible entry is configured on a pooled renderer and appended to drawList. It stops at the
     * end of the array, and later calls return at once until resetSegments rewinds curSegment.
     */
    private void spawnFromSegments(final long n, final long n2) {
        if (RoadView.curSegment == RoadView.segments.length) {
            return;
        }
        boolean b = this.track.isAhead(n2, RoadView.segments[RoadView.curSegment][0] * 1048576L);
        while (b) {
            final int n3 = RoadView.segments[RoadView.curSegment][2];
            // An entry whose sprite equals the active effect is skipped. Here curSegment wraps to
            // 0 instead of stopping at the end, unlike the normal advance below.
            if (n3 == RoadView.activeEffect) {
                RoadView.curSegment = (RoadView.curSegment + 1) % RoadView.segments.length;
                b = this.track.isAhead(n2, RoadView.segments[RoadView.curSegment][0] * 1048576L);
                continue;
            }
            if (n3 != -1) {
                final boolean hasEffect = this.hasEffect(n3);
                // Placement codes with a magnitude above 10 (±11, 12) set this flag on the
                // renderer. Codes differing by 10 are otherwise placed the same way.
                final boolean b2 = Math.abs(RoadView.segments[RoadView.curSegment][3]) > 10;
                // -1 and -11 place the sprite at the negated lateral offset, 0, 1 and 11 at the
                // offset as stored, and 2 and 12 on both sides using two renderers. Any other code
                // spawns nothing, but the entry is still consumed.
                switch (RoadView.segments[RoadView.curSegment][3]) {
                    case -11:
                    case -1: {
                        RoadView.drawList.add(RoadView.segmentPool[RoadView.poolIndex].configure(RoadView.sprites[n3], RoadView.segments[RoadView.curSegment][0] * 1048576L, -RoadView.segments[RoadView.curSegment][1] * 1048576L, this, b2, hasEffect));
                        RoadView.poolIndex = (RoadView.poolIndex + 1) % 32;
                        break;
                    }
                    case 0: {
                        RoadView.drawList.add(RoadView.segmentPool[RoadView.poolIndex].configure(RoadView.sprites[n3], RoadView.segments[RoadView.curSegment][0] * 1048576L, RoadView.segments[RoadView.curSegment][1] * 1048576L, this, b2, hasEffect));
                        RoadView.poolIndex = (RoadView.poolIndex + 1) % 32;
                        break;
                    }
                    case 1:
                    case 11: {
                        RoadView.drawList.add(RoadView.segmentPool[RoadView.poolIndex].configure(RoadView.sprites[n3], RoadView.segments[RoadView.curSegment][0] * 1048576L, RoadView.segments[RoadView.curSegment][1] * 1048576L, this, b2, hasEffect));
                        RoadView.poolIndex = (RoadView.poolIndex + 1) % 32;
                        break;
                    }
                    case 2:
                    case 12: {
                        RoadView.drawList.add(RoadView.segmentPool[RoadView.poolIndex].configure(RoadView.sprites[n3], RoadView.segments[RoadView.curSegment][0] * 1048576L, RoadView.segments[RoadView.curSegment][1] * 1048576L, this, b2, hasEffect));
                        RoadView.poolIndex = (RoadView.poolIndex + 1) % 32;
                        RoadView.drawList.add(RoadView.segmentPool[RoadView.poolIndex].configure(RoadView.sprites[n3], RoadView.segments[RoadView.curSegment][0] * 1048576L, -RoadView.segments[RoadView.curSegment][1] * 1048576L, this, b2, hasEffect));
                        RoadView.poolIndex = (RoadView.poolIndex + 1) % 32;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            if (++RoadView.curSegment == RoadView.segments.length) {
                b = false;
            }
            else {
                b = this.track.isAhead(n2, RoadView.segments[RoadView.curSegment][0] * 1048576L);
            }
        }
    }
    
    /**
     * Projects every stripe sample through the current view matrix and records its screen y and
     * texture index. drawStrip uses these rows to switch texture and colour as it walks down the
     * screen. Both frontIndex and topIndex start at the farthest stripe.
     */
    private void updateScreenRows(final long n, final long n2) {
        this.frontIndex = (this.topIndex = RoadView.visibleObjects.size - 1);
        for (int i = RoadView.visibleObjects.size - 1; i >= 0; --i) {
            final long[] array;
            RoadView.tmpVec3.set((array = (long[])RoadView.visibleObjects.get(i))[0], array[1], array[2]);
            // transform works in place on tmpVec3, which screenY then reads.
            this.matrix.transform(RoadView.tmpVec3);
            this.screenRows[i][0] = this.screenY(RoadView.tmpVec3);
            this.screenRows[i][1] = (int)array[3];
        }
    }
    
    /**
     * Removes every car from drawList, since assignCars reinserts the cars each frame. Models are
     * removed only from the front: each one for which isAhead(camera position, model position)
     * holds has its cache released, and the first model that fails ends model removal.
     */
    private void removeBehind(final long n, final long n2) {
        boolean b = true;
        for (int i = 0; i < RoadView.drawList.size; ++i) {
            final Object a;
            if ((a = RoadView.drawList.get(i)) instanceof Car) {
                RoadView.drawList.remove(a);
                --i;
            }
            else if (b) {
                final ModelRenderer modelRenderer = (ModelRenderer)a;
                final boolean b2;
                if (b2 = this.track.isAhead(n, modelRenderer.trackPos)) {
                    RoadView.drawList.remove(modelRenderer);
                    modelRenderer.releaseCached();
                    --i;
                }
                else {
                    b = false;
                }
            }
        }
    }
    
    /**
     * Inserts cars into drawList in the order given by sortCars. The list is walked from its end;
     * a car goes just after the last model whose position it isAhead of, and cars left over are
     * inserted at the front. It stops at the first car for which isAhead(camera position, car
     * position) holds.
     */
    private void assignCars(final long n, final long n2) {
        if (this.order.length == 0) {
            return;
        }
        int carIndex = 0;
        for (int i = RoadView.drawList.size - 1; i >= 0; --i) {
            if (carIndex >= this.order.length) {
                return;
            }
            // This cast relies on removeBehind having removed all cars. Inserted cars land at i +
            // 1, above the downward-moving index, so they are never revisited.
            final ModelRenderer modelRenderer = (ModelRenderer)RoadView.drawList.get(i);
            final int n3;
            final Car car = this.cars[n3 = this.order[carIndex]];
            final long n4;
            if (this.track.isAhead(n, n4 = car.trackPos)) {
                return;
            }
            // A car that fails isAhead against farPos is skipped. i is incremented back so the
            // same model is tested against the next car.
            if (!this.track.isAhead(n2, n4)) {
                ++carIndex;
                ++i;
            }
            else if (this.track.isAhead(n4, modelRenderer.trackPos)) {
                if (car.attachments != null) {
                    for (int j = 0; j < car.attachments.length; ++j) {
                        car.attachments[j].update(car.orientation, car.trackPos, this.track);
                    }
                }
                // Appends when i is the last index; otherwise inserts just after the model. The
                // model then stays at i and is rechecked against the next car.
                if (i + 1 >= RoadView.drawList.size) {
                    RoadView.drawList.add(car);
                }
                else {
                    RoadView.drawList.insert(i + 1, car);
                }
                ++carIndex;
                ++i;
            }
        }
        while (carIndex < this.order.length) {
            final Car car2;
            final long p;
            if (this.track.isAhead(n, p = (car2 = this.cars[this.order[carIndex]]).trackPos)) {
                return;
            }
            if (car2.attachments != null) {
                for (int k = 0; k < car2.attachments.length; ++k) {
                    car2.attachments[k].update(car2.orientation, car2.trackPos, this.track);
                }
            }
            RoadView.drawList.insert(0, car2);
            ++carIndex;
        }
    }
    
    /**
     * Ground stripes are maintained only when twoRoads is set. removeBehind must run before
     * assignCars, since it clears the cars that assignCars reinserts, and sortCars must run just
     * before assignCars.
     */
    private void updateObjects(final long n, final long n2) {
        if (RoadView.twoRoads) {
            this.addSections(n, n2);
            this.trimVisible(n, n2);
            this.updateScreenRows(n, n2);
        }
        this.removeBehind(n, n2);
        this.spawnFromSegments(n, n2);
        this.sortCars();
        this.assignCars(n, n2);
    }
    
    public final long wrapPos(final long n) {
        // Valid for n from -totalLength upward. With a length of 1000, -30 becomes 970 and 1030
        // becomes 30.
        return (n + this.track.totalLength) % this.track.totalLength;
    }
    
    /**
     * Projects a point at the camera position on the camera's segment, every node up to endIndex,
     * and a point at farPos on the end segment. This produces pointCount rows of left, centre and
     * right screen x plus screen y. Node indices wrap modulo length - 1.
     */
    public final void computeBands(final long n, final long n2, final long n3, final int[][] array) {
        this.pointCount = 0;
        final int length = this.track.nodePositions.length;
        this.baseIndex = RoadView.cameraSegment;
        this.endIndex = this.track.segmentIndex(n3, this.baseIndex);
        this.cursor.set(this.track.pointOnSegment(n2, this.baseIndex));
        this.projectPoint(this.cursor, this.bandBuffers[this.pointCount++], n);
        // Counts the nodes between the two segments. With 11 nodes, base 8 and end 2, (2 - 8 + 10)
        // % 10 = 4, so nodes 9, 0, 1 and 2 are projected, giving 6 points in all.
        for (int n4 = (this.endIndex - this.baseIndex + (length - 1)) % (length - 1), i = 0; i < n4; ++i) {
            final int n5 = (this.baseIndex + 1 + i) % (length - 1);
            this.cursor.set(this.track.node(n5));
            this.projectPoint(this.cursor, this.bandBuffers[this.pointCount++], n);
        }
        this.cursor.set(this.track.pointOnSegment(n3, this.endIndex));
        this.projectPoint(this.cursor, this.bandBuffers[this.pointCount], n);
        ++this.pointCount;
    }
    
    /**
     * Transforms the point in place, so the caller's point is left in camera space and shifted by
     * -n on x afterwards.
     */
    public final void projectPoint(final Point3 point3, final int[] array, final long n) {
        this.matrix.transform(point3);
        // Clamping depth to 80 units keeps screenX and screenY from dividing by zero or flipping
        // for points at or behind the camera.
        if (point3.z < 83886080L) {
            point3.z = 83886080L;
        }
        array[3] = this.screenX(point3);
        point3.x += n;
        // screenX negates x, so x + n gives the left edge and x - n the right edge. screen y does
        // not depend on x.
        array[0] = this.screenX(point3);
        array[1] = this.screenY(point3);
        point3.x -= n * 2L;
        array[2] = this.screenX(point3);
    }
    
    /**
     * Fills the screen rows between a near band edge (array) and a far band edge (array2) two
     * scanlines at a time. The first call of a frame draws the sky and the base fill. Each row
     * pair gets a full-width line in the current gradient colour, then a left ground strip and its
     * mirrored right strip. Rows too wide for the strip table are filled by resampling skyline.
     */
    public final void drawStrip(final Graphics graphics, final int[] array, final int[] array2) {
        final int n = array[0];
        final int n2 = array[2];
        final int n3 = array[1];
        final int n4 = array2[0];
        final int n5 = array2[2];
        final int n6 = array2[1];
        final int n7 = array[3];
        final int n8 = array2[3];
        // needsBackground is set by drawSegments, so the sky and base fill are drawn once per
        // frame, behind the farthest band.
        if (this.needsBackground) {
            this.needsBackground = false;
            graphics.setClip(0, 0, 240, 320);
            this.drawSky(graphics, 240, 320, n6);
            this.minModelY = 999;
            graphics.setColor(this.gradientColors[0]);
            graphics.fillRect(0, n6, 240, 320);
            graphics.setClip(0, 0, 240, 320);
        }
        final int n9;
        // The far edge must lie above the near edge; bands facing away or of zero height are
        // skipped.
        if ((n9 = n3 - n6) <= 0) {
            return;
        }
        if (n6 > RoadView.viewHeight) {
            return;
        }
        int n10 = n3;
        if (n3 > RoadView.viewHeight) {
            n10 = RoadView.viewHeight;
        }
        // edge positions are 16.16 fixed point, stepped every two scanlines
        final int n11 = 131072 / n9;
        // Edges are interpolated from the far values toward the near values. For example, a far
        // left of 100, a near left of 20 and a height of 40 give n11 = 3276 and a step of about -4
        // pixels per row pair.
        final int n12 = (n - n4) * n11;
        final int n13 = (n2 - n5) * n11;
        final int n14 = (n7 - n8) * n11;
        int n15 = n4 << 16;
        int n16 = n5 << 16;
        int n17 = n8 << 16;
        int n18 = 0;
        int n19 = 0;
        graphics.setColor(this.gradientColors[this.colorIndex]);
        if (RoadView.twoRoads) {
            final int[] array3;
            n18 = (array3 = this.screenRows[this.frontIndex])[0];
            n19 = array3[1];
            this.drawSegmentBackground(graphics, n15, n16, n6, n10);
        }
        Image[] array4 = this.groundImages[n19];
        final int length = array4.length;
        for (int n21 = n6; n21 < n10; n21 += 2) {
            // Crossing a stripe's screen row moves to the next nearer stripe, switching its
            // texture and advancing the gradient colour, clamped at the last entry.
            if (RoadView.twoRoads && n21 > n18 && this.frontIndex > 0) {
                --this.frontIndex;
                final int[] array6;
                n18 = (array6 = this.screenRows[this.frontIndex])[0];
                array4 = this.groundImages[array6[1]];
                int colorIndex = ++this.colorIndex;
                if (colorIndex >= RoadView.gradientSteps) {
                    --this.colorIndex;
                    colorIndex = RoadView.gradientSteps - 1;
                }
                graphics.setColor(this.gradientColors[colorIndex]);
                this.drawSegmentBackground(graphics, n15, n16, n21, n10);
            }
            if (n21 == n6) {
                graphics.setClip(0, n6, 240, n9);
            }
            // Pixel widths from the left edge to the centre and from the centre to the right edge,
            // used directly as strip table indices.
            final int leftSpan = n17 - n15 >> 16;
            final int rightSpan = n16 - n17 >> 16;
            for (int i = 0; i < 2; ++i) {
                graphics.drawLine(0, n21 + i, 240, n21 + i);
            }
            int n25;
            int n26;
            // n25 carries the rounding remainder (0 to 3) of the left strip into the right index,
            // and n26 is the x where the mirrored right half begins.
            if (leftSpan < length) {
                final int n27 = n15 >> 16;
                final Image image = array4[leftSpan];
                final int width = image.getWidth();
                image.getHeight();
                n25 = leftSpan - width;
                n26 = n27 + width;
                graphics.drawImage(image, n27, n21, 0);
            }
            else {
                final int n27 = n17 >> 16;
                final Image image = array4[length - 1];
                final int width = image.getWidth();
                final int height = image.getHeight();
                n25 = length - width - 1;
                n26 = n27 - width + width;
                graphics.setClip(0, n21, 240, height);
            }
            // A right span plus remainder inside the table draws the mirrored strip; anything
            // wider falls back to skyline resampling.
            final int n28 = rightSpan + n25;
            if (n28 < length) {
                final Image image2 = array4[n28];
                final int width2 = image2.getWidth();
                graphics.drawRegion(image2, 0, 0, width2, image2.getHeight(), 2, n26, n21, 0);
            }
            else {
                final int left = n15 >> 16;
                final int span = leftSpan + n28;
                // For a road starting off-screen left, sampling begins at the hidden fraction. For
                // example, left -60 and span 400 give from = 9830 and to = 49152, covering 240
                // columns.
                if (left < 0) {
                    final int abs = Math.abs(left);
                    final int from = (abs << 16) / span;
                    final int right = span + left;
                    int end;
                    int to;
                    if (right > 240) {
                        end = Math.abs(left) + 240;
                        to = (end << 16) / span;
                    }
                    else {
                        end = span;
                        to = 65536;
                    }
                    final int count = Math.abs(end - abs);
                    final int[] pixels;
                    if ((pixels = scanLine(this.skyline, from, to, count)) != null) {
                        for (int i = 0; i < 2; ++i) {
                            graphics.drawRGB(pixels, 0, RoadView.lineWidth, 0, n21 + i, RoadView.lineWidth, 1, true);
                        }
                    }
                }
                else {
                    int end;
                    int to;
                    if (span + left > 240) {
                        end = 240 - left;
                        to = (end << 16) / span;
                    }
                    else {
                        end = span;
                        to = 65536;
                    }
                    final int count = Math.abs(end);
                    final int[] pixels;
                    if ((pixels = scanLine(this.skyline, 0, to, count)) != null) {
                        for (int i = 0; i < 2; ++i) {
                            graphics.drawLine(0, n21 + i, 240, n21 + i);
                            graphics.drawRGB(pixels, 0, RoadView.lineWidth, left, n21 + i, RoadView.lineWidth, 1, true);
                        }
                    }
                }
            }
            n15 += n12;
            n16 += n13;
            n17 += n14;
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Fills lineBuffer with n3 samples of the source row taken between fractions n and n2 of its
     * length, in 16.16. It returns null for an empty count, a start at or past the end, or a
     * negative end. The returned array is the shared static buffer and lineWidth holds the count.
     */
    private static int[] scanLine(final int[] lineBuffer, final int n, final int n2, final int n3) {
        if (n >= 65536 || n2 < 0 || n3 <= 0) {
            return null;
        }
        final int n4 = (lineBuffer.length == 0) ? 0 : lineBuffer.length;
        final int n5 = n4 * n;
        // Step per output pixel in 16.16 source indices. Because n2 is at most 65536 in every
        // caller, the last index read stays below the source length.
        final int n6 = (n4 * n2 - n5) / n3;
        int i = 0;
        int n7 = n5;
        // The main loop copies eight samples per pass; the loop below copies the remaining n3 % 8.
        while (i < n3 / 8 * 8) {
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
        }
        while (i < n3) {
            RoadView.lineBuffer[i++] = lineBuffer[n7 >> 16];
            n7 += n6;
        }
        RoadView.lineWidth = n3;
        return RoadView.lineBuffer;
    }
    
    /**
     * Blends the low three bytes per channel with weight n3/n4 for n and the rest for n2; the top
     * byte is dropped. For example, blendColor(255, 0, 1, 4) gives a blue value of 63. n3 values
     * outside (0, n4) return an endpoint without dividing.
     */
    public static final int blendColor(final int n, final int n2, final int n3, final int n4) {
        if (n3 >= n4) {
            return n;
        }
        if (n3 <= 0) {
            return n2;
        }
        return (n & 0xFF) * n3 / n4 + (n2 & 0xFF) * (n4 - n3) / n4 + (((n >> 8 & 0xFF) * n3 / n4 + (n2 >> 8 & 0xFF) * (n4 - n3) / n4) << 8) + (((n >> 16 & 0xFF) * n3 / n4 + (n2 >> 16 & 0xFF) * (n4 - n3) / n4) << 16);
    }
    
    /**
     * Active only when lowDetail is set (detail level 0). It fills the side areas between the
     * previous band's edges, kept in the prev fields, and this band's edges, then stores this
     * band's edges for the next call.
     */
    public final void drawSegmentBackground(final Graphics graphics, final int x1, final int x2, final int y, final int yBottom) {
        if (RoadView.lowDetail) {
            // The fill line is derived from the band's top y. With centerOffset 20 and y = 200,
            // horizon is 320 - 200 + 30 = 150.
            final int horizon = 320 - y + RoadView.centerOffset * 3 / 2;
            final int leftX = x1 >> 16;
            final int rightX = x2 >> 16;
            if (RoadView.prevRight != 0) {
                // Once the band reaches the bottom of the view, the area above the previous fill
                // line and the sides outside the previous edges are filled full width. Above that,
                // only the gaps between the previous and current edges are filled. Both fills use
                // the colour drawStrip last set.
                if (yBottom >= RoadView.viewHeight - 2) {
                    graphics.setClip(0, RoadView.clipTop, 240, RoadView.prevHorizon - RoadView.clipTop);
                    graphics.fillRect(0, RoadView.clipTop, 240, RoadView.prevHorizon - RoadView.clipTop);
                    graphics.setClip(0, RoadView.prevHorizon, RoadView.prevLeft, y - RoadView.prevHorizon);
                    graphics.fillRect(0, RoadView.prevHorizon, RoadView.prevLeft, y - RoadView.prevHorizon);
                    graphics.setClip(RoadView.prevRight, RoadView.prevHorizon, 240 - RoadView.prevRight, y - RoadView.prevHorizon);
                    graphics.fillRect(RoadView.prevRight, RoadView.prevHorizon, 240 - RoadView.prevRight, y - RoadView.prevHorizon);
                }
                else {
                    graphics.setClip(leftX, horizon, rightX - leftX, RoadView.prevHorizon - horizon);
                    graphics.fillRect(leftX, horizon, rightX - leftX, RoadView.prevHorizon - horizon);
                    graphics.setClip(leftX, RoadView.prevHorizon, RoadView.prevLeft - leftX, y - RoadView.prevHorizon);
                    graphics.fillRect(leftX, RoadView.prevHorizon, RoadView.prevLeft - leftX, y - RoadView.prevHorizon);
                    graphics.setClip(RoadView.prevRight, RoadView.prevHorizon, rightX - RoadView.prevRight, y - RoadView.prevHorizon);
                    graphics.fillRect(RoadView.prevRight, RoadView.prevHorizon, rightX - RoadView.prevRight, y - RoadView.prevHorizon);
                }
                graphics.setClip(0, 0, 240, RoadView.viewHeight);
            }
            RoadView.prevLeft = leftX;
            RoadView.prevRight = rightX;
            RoadView.prevHorizon = horizon;
        }
    }
}
