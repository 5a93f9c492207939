/*
 * Builds a looping track from packed binary data and answers position queries along it. When
 * loading, one byte array is read twice: buildPath takes its leading block of 16-bit x/z pairs,
 * and loadHeader skips that block to parse event, range and key tables into static fields that
 * every instance shares. A second array supplies road settings. Geometry is kept in 16.16 fixed
 * point: buildPath stores vertices and running distances, then findTurns, mergeTurns and
 * buildSamples run in that order to mark curved segments and plan lateral offsets. Queries map a
 * distance to a segment through findSegment's one-segment cache and return shared scratch vectors
 * that the next call overwrites.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class RaceTrack {

    public long     startDistance;
    public static long     finishDistance;
    /**
     * Filled by loadHeader with int[4] entries {position, value, command code, extra}, in the
     * order their 50-step time tick is reached; fixed entries keep 0 as extra.
     */
    public static Vector trackEvents;
    public static int[] frameIndices;
    public static int[] lookup;
    public static byte[] rawData;
    /**
     * Size of the groups table that loadHeader allocates; groups is set back to null at the end of
     * that load.
     */
    private static byte MAX_GROUPS = 64;
    public static int[][] groups = new int[0][];
    public static int[] ranges;
    public static String[] names;
    public int[] promptRanges;
    public long  roadWidth;
    public long  shoulder;
    public long  spanX;
    public long  offRoadDrag;
    public long  offRoadSpeed;
    public int horizonOffset = 0;
    public int horizonImageId = 0;
    public static int groundColor;
    public static int farGroundColor;
    public int skyColor;
    /**
     * Three shorts per vertex (x, y, z), with y always 0 as buildPath fills it; the getters shift
     * them into 16.16.
     */
    public short[] trackPoints;
    /**
     * Running path length up to each vertex: entry 0 stays 0 and the last equals totalLength, so
     * the array never decreases and findSegment can walk it.
     */
    public long[] cumulativeDistances;
    /**
     * Static scratch returned by getVertex; every call overwrites it, so callers that need two
     * vertices copy the first.
     */
    private static Vector3 tmpVec = new Vector3();
    public long totalLength;
    /**
     * Start/end vertex pairs of curved runs, alive only between findTurns and mergeTurns.
     */
    private int[] breakpoints;
    private long[] breakpointValues;
    public long[] sampleTimes;
    public long[] sampleOffsets;
    public byte[] sampleTypes;
    public long[] sampleLaterals;
    /**
     * Per vertex, -1 or 1 when the segment lies in a turn of that radius sign, 0 otherwise.
     */
    public byte[] segmentFlags;
    private Vector3 tmpPosition;
    public  Vector3 tmpDelta;
    /**
     * findSegment's last answer, a segment index with its [start, end) distance range; both ends
     * start at 0, so the first lookup always searches.
     */
    private int cachedIndex;
    private long  cachedStart;
    private long  cachedEnd;
    /**
     * Segment last found by locate or interpolatePosition; positionAtDistance uses it as its
     * search hint.
     */
    private int currentIndex;
    private Vec2 tmpVector2;
    /**
     * Static result of lerpPoint, shared by all instances and overwritten by every position query.
     */
    private static Vector3 interpolated;
    private static Vec2 scratchA;
    private static Vec2 scratchB;
    public static int[] rangeTypes;
    public static int[][] keySequences;
    public static boolean enabled;
    public static int keyCount;
    static {
        new Vec2();
        new Vec2();
        interpolated = new Vector3();
        scratchA     = new Vec2();
        scratchB     = new Vec2();
    }

    /**
     * Parses the header block and turns its event data into trackEvents. Any exception while
     * reading stops parsing silently, and arrays already read keep their contents.
     */
    public final void loadHeader(byte[] data)
    {
        groups = new int[MAX_GROUPS][];
        short[] commands = null;
        int[] pathRefs = null;
        int[][] rangeLists = null;
        byte[] commandIndices = null;
        int[] pathPoints = null;
        int duration = 0;
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteStream);
            // The data opens with the coordinate block buildPath reads, a count followed by that
            // many shorts, so skipping twice the count in bytes lands on the header.
            int skip = 2 * in.readShort();
            in.skipBytes(skip);

            // read command codes
            commands = new short[in.readShort()];
            for (int i = 0; i < commands.length; i++)
                commands[i] = (short)(in.readByte() & 0xFF);

            // read the start and finish distances, converted to 16.16 fixed point
            this.startDistance = in.readInt() * 65536L;
            finishDistance = in.readInt() * 65536L;

            // read range lists
            rangeLists = new int[in.readShort()][];
            for (int i = 0; i < rangeLists.length; i++) {
                rangeLists[i] = new int[in.readShort()];
                for (int j = 0; j < rangeLists[i].length; j++)
                    rangeLists[i][j] = in.readShort() & 0xFFFF;
            }

            // read path references, four values per entry
            pathRefs = new int[in.readShort()];
            for (int i = 0; i < pathRefs.length; i++)
                pathRefs[i] = in.readShort() & 0xFFFF;

            // read path points, unsigned and signed values alternating
            pathPoints = new int[in.readShort()];
            for (int i = 0; i < pathPoints.length; ++i) {
                // Even slots hold the position used for timing, odd slots the value later copied
                // to entry[1].
                if ((i + 2) % 2 == 0)
                    pathPoints[i] = in.readShort() & 0xFFFF;
                else
                    pathPoints[i] = in.readShort();
            }

            // read command index of each path point pair
            commandIndices = new byte[in.readShort()];
            // One byte per pathPoints pair, used as an index into commands.
            in.read(commandIndices);

            // read duration
            duration = in.readInt();

            // read frame indices
            frameIndices = new int[in.readShort()];
            for (int i = 0; i < frameIndices.length; i++)
                frameIndices[i] = in.readShort() & 0xFFFF;

            // read lookup table
            lookup = new int[in.readShort()];
            for (int i = 0; i < lookup.length; i++)
                lookup[i] = in.readShort() & 0xFFFF;

            // read raw data
            rawData = new byte[in.readShort()];
            for (int i = 0; i < rawData.length; i++)
                rawData[i] = in.readByte();

            // read ranges
            ranges = new int[in.readShort()];
            for (int i = 0; i < ranges.length; i++)
                ranges[i] = in.readShort() & 0xFFFF;

            // read names, parsed later as key definitions
            names = new String[in.readShort()];
            for (int i = 0; i < names.length; i++)
                names[i] = in.readUTF();

            // read the start and end of each key prompt
            promptRanges = new int[in.readShort()];
            for (int i = 0; i < promptRanges.length; i++)
                promptRanges[i] = in.readShort() & 0xFFFF;

            in.close();
        } catch (Exception ignored) {}

        { // create scene objects for the command codes
            trackEvents = new Vector();
            // Codes are read as unsigned bytes, so the else branch sees only 0; code 200 is passed
            // over here and createObject ignores codes of 128 and above, so only codes 1 to 127
            // get an object.
            for (int i = 0; i < commands.length; i++)
                if (commands[i] > 0) {
                    if (commands[i] != 200)
                        createObject(commands[i]);
                } else {
                    int group = Math.abs(commands[i]);
                    for (int j = 0; groups[group] != null && j < groups[group].length; j = j + 2)
                        createObject(groups[group][j]);
                }
        }

        {
            int pairIndex = 0;
            Vector fixedEntries = new Vector();
            short command;
            // Each pathPoints pair whose command is positive becomes {position, value, command,
            // 0}. They are later emitted front to back with a break at the first one not yet due,
            // so this relies on positions ascending.
            for (int i = 0; i < pathPoints.length; i = i + 2) {
                if ((command = commands[commandIndices[pairIndex]]) > 0) {
                    int[] entry = new int[4];
                    entry[0] = pathPoints[i];
                    entry[1] = pathPoints[i + 1];
                    entry[2] = command;
                    fixedEntries.addElement(entry);
                }
                pairIndex++;
            }
            Vector spawners = new Vector();
            Vector spawnerRanges = new Vector();
            int refIndex = 0;
            // Each range list pairs with four pathRefs values: command index, step, value and
            // extra. Only spawners with a positive command are kept, their range list stored at
            // the same index.
            for (int i = 0; i < rangeLists.length; i++) {
                if (commands[pathRefs[refIndex + 0]] > 0) {
                    int[] spawner = new int[4];
                    spawner[0] = commands[pathRefs[(refIndex + 0)]];
                    spawner[1] = pathRefs[(refIndex + 1)];
                    spawner[2] = pathRefs[(refIndex + 2)];
                    spawner[3] = pathRefs[(refIndex + 3)];
                    spawners.addElement(spawner);
                    spawnerRanges.addElement(rangeLists[i]);
                }
                refIndex += 4;
            }

            int[][] spawnerTable = new int[spawners.size()][4];
            int[][] rangeTable = new int[spawnerRanges.size()][];
            for (int i = 0; i < spawners.size(); i++)
                spawnerTable[i] = (int[])spawners.elementAt(i);
            for (int i = 0; i < spawnerRanges.size(); i++)
                rangeTable[i] = (int[])spawnerRanges.elementAt(i);
            // Each spawner's next position, starting at 0.
            int[] spawnPositions = new int[spawnerTable.length];
            // walk the timeline in steps of 50 and emit the entries that become due
            for (int time = 0; time < duration; time = time + 50) {
                for (int s = 0; s < spawnerTable.length; s++) {
                    // The position advances one step per tick but only stays advanced once the
                    // tick time has passed it; otherwise the else branch takes the step back. With
                    // step 30: at time 0 the trial 30 is undone, at 50 it is kept, at 100 it
                    // becomes 60, so a spawner emits at most one entry per tick.
                    spawnPositions[s] += spawnerTable[s][1];
                    boolean found = false;
                    if (time > spawnPositions[s]) {
                        // Ranges are (start, end) pairs with strict bounds. A position less than
                        // one step past a range start is snapped back to it, e.g. range (100,
                        // 400), step 30, position 120 becomes 100; a position in no range advances
                        // and emits nothing.
                        for (int r = 0; r < rangeTable[s].length; r += 2)
                            if (rangeTable[s][r] < spawnPositions[s] && spawnPositions[s] < rangeTable[s][r + 1]) {
                                if (spawnPositions[s] - rangeTable[s][r] < spawnerTable[s][1])
                                    spawnPositions[s] = rangeTable[s][r];
                                found = true;
                                break;
                            }
                        if (found) {
                            int[] entry = new int[4];
                            entry[0] = spawnPositions[s];
                            entry[1] = spawnerTable[s][2];
                            entry[2] = spawnerTable[s][0];
                            entry[3] = spawnerTable[s][3];
                            trackEvents.addElement(entry);
                        }
                    } else {
                        spawnPositions[s] -= spawnerTable[s][1];
                    }
                }

                // Removing with e-- keeps the index on the following entry; entries no tick before
                // duration has passed are never emitted.
                for (int e = 0; e < fixedEntries.size(); e++) {
                    int[] entry = (int[])fixedEntries.elementAt(e);
                    if (time > entry[0]) {
                        trackEvents.addElement(entry);
                        fixedEntries.removeElementAt(e--);
                    }
                    else {
                        break;
                    }
                }
            }
        }

        // groups serves only during loading and is released here.
        groups = null;
        System.gc();
    }
    private void createObject(int id)
    {
        // Only ids below 128 get an object: id 5 stores a TileMap built from the name "obj5" in
        // TrackRenderer.sprites[5].
        if (id < 128)
            TrackRenderer.sprites[id] = new TileMap("obj" + id);
    }
    public RaceTrack() {
        new Vector3();
        new Vector3();
        tmpPosition = new Vector3();
        tmpDelta    = new Vector3();
        currentIndex = 0;
        tmpVector2 = new Vec2();
    }

    /**
     * loadHeader has to run before loadSettings, because loadSettings hands the static names it
     * fills to parseKeys.
     */
    public RaceTrack(byte[] pathData, byte[] settingsData, boolean skipLoading)
    {
        new Vector3();
        new Vector3();
        tmpPosition = new Vector3();
        tmpDelta    = new Vector3();
        currentIndex = 0;
        tmpVector2 = new Vec2();

        if (!skipLoading)
            loadHeader(pathData);
        loadSettings(pathData, settingsData, skipLoading);
    }

    private void loadSettings(byte[] pathData, byte[] settingsData, boolean skipLoading) {
        if (!skipLoading)
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(settingsData);
                DataInputStream in = new DataInputStream(byteStream);
                // Values are read as shorts, moved to 16.16 and divided by 20, with roadWidth and
                // spanX then doubled. A stored 100 gives roadWidth 655360 (10.0) and shoulder
                // 327680 (5.0).
                this.roadWidth   = in.readShort() * 65536L / 20L * 2L;
                this.shoulder    = in.readShort() * 65536L / 20L;
                this.spanX       = in.readShort() * 65536L / 20L * 2L;
                this.skyColor    = in.readInt();
                groundColor      = in.readInt();
                farGroundColor   = in.readInt();
                // This int is read only to reach the fields after it.
                in.readInt();
                this.horizonImageId = in.readByte();
                this.horizonOffset = in.readShort();
                this.offRoadDrag = (in.readByte() * 65536L);
                this.offRoadSpeed = (in.readByte() * 65536L);
                // The stored value is multiplied by 1000 before going into the static
                // RaceCanvas.timeLimit.
                RaceCanvas.timeLimit = in.readInt() * 1000;
                System.out.println("  tttttt  " + RaceCanvas.timeLimit);
                in.close();
            }
            catch (Exception ignored)
            {
            }
        // This runs even when skipLoading is true, using the current roadWidth and the static
        // names from any earlier load.
        buildPath(pathData, this.roadWidth, this.shoulder);
        parseKeys(names);
    }
    /**
     * Strict comparison: equal values give false.
     */
    public final boolean isAfter(long first, long second) {
        boolean bool = false;
        if (first > second)
            bool = true;
        return bool;
    }

    /**
     * A left shift by 16 turns a stored short into 16.16, so 3 becomes 196608.
     */
    public final Vector3 getVertex(int index)
    {
        tmpVec.set((long) this.trackPoints[index * 3 + 0] << 16, (long) this.trackPoints[index * 3 + 1] << 16, (long) this.trackPoints[index * 3 + 2] << 16);
        return tmpVec;
    }

    /**
     * Same conversion as getVertex, but these leave tmpVec unchanged.
     */
    public final long getVertexX(int index) {
        return (long) this.trackPoints[index * 3 + 0] << 16;
    }

    public final long getVertexY(int index) {
        return (long) this.trackPoints[index * 3 + 1] << 16;
    }

    public final long getVertexZ(int index) {
        return (long) this.trackPoints[index * 3 + 2] << 16;
    }

    /**
     * Reads a count and that many shorts as x, z pairs; count is coords.length / 2, so a trailing
     * odd short is left out. Vertex 0 sits at distance 0 and each later vertex adds its distance
     * from the one before.
     */
    public final void buildPath(byte[] data, long width, long height)
    {
        short[] coords = null;
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteStream);
            coords = new short[in.readShort()];
            for (int i = 0; i < coords.length; i++)
                coords[i] = in.readShort();
            in.close();
        } catch (Exception ignored) {}

        int count = coords.length / 2;
        this.trackPoints = new short[count * 3];
        this.cumulativeDistances = new long[count];
        int j = 0;
        int k = 0;
        for (int i = 0; i < this.trackPoints.length; i += 3) {
            this.trackPoints[j * 3 + 0] = coords[k];
            k++;
            this.trackPoints[j * 3 + 1] = 0;
            this.trackPoints[j * 3 + 2] = coords[k];
            k++;
            if (j >= 1)
            {
                // getVertex returns the shared tmpVec, so each result is copied into its own
                // Vector3 before the next call.
                Vector3 previous = new Vector3(getVertex(j - 1));
                Vector3 current = new Vector3(getVertex(j));
                long  distance   = previous.distanceTo(current);
                this.totalLength += distance;
                this.cumulativeDistances[j] = this.totalLength;
            }
            j++;
        }
        new Vector3(getVertex(0));
        new Vector3(getVertex(this.trackPoints.length / 3 - 1));
        System.out.println(" totalDistance_cycle" + "totalDistance_cycle " + (this.totalLength >> 16));
        // Order matters: mergeTurns reads the breakpoints findTurns leaves, and buildSamples reads
        // the segmentFlags mergeTurns builds.
        findTurns();
        mergeTurns();
        buildSamples(width);
    }
    /**
     * Takes the signed radius of the circle through each interior vertex and its neighbours; a
     * magnitude below straightLimit (393216000, that is 6000.0 in 16.16) counts as curved. Curved
     * runs become start/end pairs in breakpoints with one radius each in breakpointValues, and a
     * run still open at the end leaves an unpaired start. Returns the breakpoint count.
     */
    private int findTurns() {
        // radius above which a section counts as straight
        long straightLimit = 393216000L;
        int count = this.trackPoints.length / 3;
        int[] turnPoints = new int[2 * count];
        long[] turnValues = new long[count];
        int pointCount = 0;
        int valueCount = 0;
        // Starting as straight means a curve at vertex 1 opens a run at vertex 0.
        long previous = 393216000L;
        int samples = 0;
        long turnValue = 0L;
        for (int k = 1; k < count - 1; k++)
        {
            long curvature = computeCurvature(new Vector3(getVertex(k - 1)), new Vector3(getVertex(k)), new Vector3(getVertex(k + 1)));
            if (Math.abs(curvature) >= straightLimit) {
                if (Math.abs(previous) < straightLimit) {
                    turnPoints[(pointCount++)] = k;
                    // samples is only ever set to 1, so the stored value is the radius taken when
                    // the run opened.
                    turnValues[(valueCount++)] = (turnValue / samples);
                }
            } else {
                if (Math.abs(previous) >= straightLimit) {
                    turnPoints[(pointCount++)] = (k - 1);
                    samples = 1;
                    turnValue = curvature;
                }
                else
                if (previous * curvature < 0L) {
                    // On a sign change the run closes at k and curvature is stored as straight, so
                    // the next curved vertex opens a new run at k; the two runs then share vertex
                    // k.
                    turnPoints[(pointCount++)] = k;
                    turnValues[(valueCount++)] = (turnValue / samples);
                    curvature = 393216000L;
                }
            }
            previous = curvature;
        }
        this.breakpoints = new int[pointCount];
        for (int k = 0; k < pointCount; k++)
            this.breakpoints[k] = turnPoints[k];
        this.breakpointValues = new long[valueCount];
        for (int k = 0; k < valueCount; k++)
            this.breakpointValues[k] = turnValues[k];
        turnPoints = null;
        turnValues = null;
        System.gc();
        return pointCount;
    }
    /**
     * Works in the x/z plane: the centre is where the perpendicular bisectors of p1-p2 and p2-p3
     * meet, and the result is its distance from p1.
     */
    private long computeCurvature(Vector3 prev, Vector3 current, Vector3 next) {
        Vec2 p1 = new Vec2(prev.x, prev.z);
        Vec2 p2 = new Vec2(current.x, current.z);
        Vec2 p3 = new Vec2(next.x, next.z);
        Vec2 dir1 = new Vec2(p2);
        dir1.subtract(p1);
        Vec2 mid1 = new Vec2(p1);
        mid1.add(p2);
        mid1.scaleBy(32768L);
        Vec2 origin = new Vec2(mid1);
        Vec2 bisector1 = new Vec2(mid1);
        bisector1.add(dir1.perpendicular());
        Vec2 dir2 = new Vec2(p3);
        dir2.subtract(p2);
        Vec2 mid2 = new Vec2(p2);
        mid2.add(p3);
        mid2.scaleBy(32768L);
        Vec2 mid2Copy = new Vec2(mid2);
        Vec2 bisector2 = new Vec2(mid2);
        bisector2.add(dir2.perpendicular());
        Vec2 axis = new Vec2(bisector1);
        axis.subtract(origin);
        Vec2 toMid2 = new Vec2(mid2Copy);
        toMid2.subtract(origin);
        dir2.normalize();
        // The second bisector is every point whose projection on dir2 equals mid2's, so factor =
        // midDot / axisDot places origin + factor·axis on it.
        long axisDot = axis.dot(dir2);
        long midDot = toMid2.dot(dir2);
        // Parallel bisectors mean the three points are collinear; 3932160000 is ten times
        // straightLimit, so the vertex counts as straight.
        if (axisDot == 0L)
        {
            return 3932160000L;
        }
        // circle center lies on the first bisector where it meets the second one
        long factor = (midDot << 16) / axisDot;
        Vec2 center = new Vec2(axis);
        center.scaleBy(factor);
        center.add(origin);
        center.subtract(p1);
        long radius = center.length();
        // The sign of factor becomes the sign of the result, so bends in opposite directions give
        // opposite signs.
        if (factor > 0L)
            radius = -radius;
        return radius;
    }
    private void mergeTurns()
    {
        // join adjacent turns that bend the same way
        for (int i = 0; i < this.breakpoints.length / 2 - 1; i++) {
            // Runs touch when one ends where the next starts, as findTurns produces at a sign
            // change; with equal signs both inner breakpoints become -1 and the two read as one
            // run.
            int end = this.breakpoints[(i * 2 + 1)];
            long value = this.breakpointValues[i];
            int next = i + 1;
            int nextStart = this.breakpoints[(next * 2 + 0)];
            long nextValue = this.breakpointValues[next];
            if ((end == nextStart) && (((value < 0L) && (nextValue < 0L)) || ((value > 0L) && (nextValue > 0L)))) {
                this.breakpoints[(i * 2 + 1)] = -1;
                this.breakpoints[(next * 2 + 0)] = -1;
            }
        }
        this.segmentFlags = new byte[this.trackPoints.length / 3];
        for (int i = 0; i < this.segmentFlags.length; i++)
            this.segmentFlags[i] = 0;
        // Take a start, skip -1 markers to the next real end, flag vertices [start, end).
        // [3,7,7,12] with two negative values becomes [3,-1,-1,12] and flags vertices 3 to 11 as
        // -1, using the first run's value. An unpaired last start is not flagged.
        int i = 0;
        while (i < this.breakpoints.length - 1) {
            long value = this.breakpointValues[(i / 2)];
            int start = this.breakpoints[(i++)];
            int end;
            for (end = -1; end < 0; end = this.breakpoints[(i++)]) {}
            for (int k = start; k < end; k++) {
                if (value < 0L)
                    this.segmentFlags[k] = -1;
                if (value > 0L)
                    this.segmentFlags[k] = 1;
            }
        }
        this.breakpointValues = null;
        this.breakpoints = null;
        System.gc();
    }
    /**
     * One sample per 131072000 (2000.0 in 16.16) of length, plus one at 0, so a length of 10000.0
     * gives 6 samples. maxLateral is 20 times half the width minus 1.0: a width of 10.0 gives 20 ×
     * 262144 = 5242880.
     */
    private void buildSamples(long width) {
        long maxLateral = 20L * ((width / 2L - 65536L));
        int count = (int)(this.totalLength / 131072000L) + 1;
        this.sampleTimes = new long[count];
        this.sampleOffsets = new long[count];
        this.sampleTypes = new byte[count];
        this.sampleLaterals = new long[count];
        int segment = 0;
        for (int j = 0; j < count; j++) {
            long offset = j * 131072000L;
            this.sampleOffsets[j] = offset;
            // Offsets rise, so the previous segment is a close search hint.
            segment = findSegment(offset, segment);

            byte flag = this.segmentFlags[segment];
            // The offset is scaled by (randomInt(30) + 70) / 100 and signed by the segment flag, so
            // samples on straights get 0. sampleTimes and sampleTypes are left zero here.
            long value = maxLateral * (GameInput.randomInt(30) + 70) / 100L * flag;
            this.sampleLaterals[j] = value;
        }
    }
    /**
     * Returns the direction of the segment holding distance, next vertex minus this one, in
     * tmpPosition rather than a point.
     */
    public final Vector3 positionOnTrack(long distance, int hint)
    {
        hint = findSegment(distance, hint);
        return segmentVector(hint);
    }

    public final Vector3 segmentVector(int index) {
        // The modulo makes the last vertex's segment run back to vertex 0.
        int next = (index + 1) % (this.trackPoints.length / 3);
        this.tmpPosition.set(getVertex(next));
        this.tmpPosition.subtract(getVertex(index));
        return this.tmpPosition;
    }

    /**
     * locate returns the static interpolated vector, so the first point's coordinates go to locals
     * before the second call overwrites it. tmpDelta keeps the first point and the returned
     * tmpPosition holds the change over step.
     */
    public final Vector3 segmentDelta(long distance, int hint, long step)
    {
        Vector3 point = locate(distance, hint);
        this.tmpDelta.set(point);
        long x1 = point.x;
        long y1 = point.y;
        long z1 = point.z;
        point = locate(distance + step, hint);
        long x2 = point.x;
        long y2 = point.y;
        long z2 = point.z;
        this.tmpPosition.x = (x2 - x1);
        this.tmpPosition.y = (y2 - y1);
        this.tmpPosition.z = (z2 - z1);
        return this.tmpPosition;
    }

    /**
     * Like segmentDelta, but both lookups use currentIndex as hint, which the first lookup
     * updates.
     */
    public final Vector3 distanceDelta(long distance, long step)
    {
        Vector3 point = positionAtDistance(distance);
        this.tmpDelta.set(point);
        long x1 = point.x;
        long y1 = point.y;
        long z1 = point.z;
        point = positionAtDistance(distance + step);
        long x2 = point.x;
        long y2 = point.y;
        long z2 = point.z;
        this.tmpPosition.x = (x2 - x1);
        this.tmpPosition.y = (y2 - y1);
        this.tmpPosition.z = (z2 - z1);
        return this.tmpPosition;
    }
    /**
     * Adding totalLength before the modulo wraps distances from -totalLength upward into [0,
     * totalLength): -100 on a track of 1000 gives 900.
     */
    public final int findSegment(long distance, int hint) {
        long wrapped = (distance + this.totalLength) % this.totalLength;
        if ((wrapped >= this.cachedStart) && (wrapped < this.cachedEnd)) {
            return this.cachedIndex;
        }
        int last = this.trackPoints.length / 3 - 1;
        // Clamping keeps cumulativeDistances[hint + 1] inside the array.
        if (last <= hint)
            hint = this.trackPoints.length / 3 - 2;
        if (hint <= 0)
            hint = 1;
        long start = this.cumulativeDistances[hint];
        // The backward walk stops once the segment start is at most 1.0 (65536) past wrapped;
        // cumulativeDistances[0] = 0 stops it at 0 at the latest.
        if (start > wrapped) {
            while (start - 65536L > wrapped)
            {
                hint--;
                start = this.cumulativeDistances[hint];
            }
        } else {
            // wrapped stays below totalLength, the last cumulative distance, so the forward walk
            // stops at the second-to-last vertex at the latest.
            boolean past;
            do {
                past = wrapped > this.cumulativeDistances[(hint + 1)];
                if (past)
                    hint++;
            } while (past);
        }
        // Cache the range as [start, end) for the next call.
        this.cachedIndex = hint;
        this.cachedStart = this.cumulativeDistances[hint];
        this.cachedEnd = this.cumulativeDistances[(hint + 1)];
        return hint;
    }
    public final Vector3 positionAtDistance(long distance) {
        return locate(distance, this.currentIndex);
    }

    public final Vector3 locate(long distance, int hint)
    {
        this.currentIndex = findSegment(distance, hint);
        return interpolatePosition(distance, this.currentIndex);
    }

    public final Vector3 interpolatePosition(long distance, int index)
    {
        this.currentIndex = index;
        long wrapped = (distance + this.totalLength) % this.totalLength;
        long length = this.cumulativeDistances[(this.currentIndex + 1)] - this.cumulativeDistances[(this.currentIndex + 0)];
        // Shift binds looser than minus, so t is ((wrapped − start) << 16) / length, a 16.16
        // fraction: a segment from 1000 to 3000 with wrapped 1500 gives 500·65536/2000 = 16384, or
        // 0.25. Two equal consecutive vertices give length 0 and an ArithmeticException.
        long t = (wrapped - this.cumulativeDistances[this.currentIndex] << 16) / length;
        return lerpPoint(this.currentIndex, t);
    }
    /**
     * Signed side distance of (x, z) from the line through vertex index and index + 1; index + 1
     * is not wrapped, so index must be below the last vertex.
     */
    public final long lateralOf(long x, long z, int index) {
        return signedCross(x, z, getVertexX(index + 0), getVertexZ(index + 0), getVertexX(index + 1), getVertexZ(index + 1));
    }

    public final Vec2 normalAt(long distance, int hint)
    {
        hint = findSegment(distance, hint);
        return normalOfSegment(hint);
    }

    /**
     * Perpendicular of the segment direction, wrapping the last vertex to vertex 0, written into
     * this instance's tmpVector2.
     */
    public final Vec2 normalOfSegment(int index)
    {
        int start = index;
        int end = start + 1;
        if (end >= this.trackPoints.length / 3)
            end = 0;
        this.tmpVector2.set(getVertexX(end) - getVertexX(start), getVertexZ(end) - getVertexZ(start));
        this.tmpVector2.copyFrom(this.tmpVector2.perpendicular());
        return this.tmpVector2;
    }

    /**
     * The normal lives in tmpVector2 and the point in interpolated, so the two calls don't clash;
     * the normal's y component is added to z.
     */
    public final Vector3 offsetPosition(long distance, long offset, int hint)
    {
        Vec2 normal = normalAt(distance, hint);
        Vector3 result = locate(distance, hint);
        normal.setLength(offset);
        result.x += (normal.x);
        result.z += (normal.y);
        return result;
    }
    private Vector3 lerpPoint(int index, long t)
    {
        // Multiplying before the shift keeps precision: t = 16384 (0.25) moves the point a quarter
        // of the way to vertex index + 1.
        interpolated.x = (getVertexX(index) + ((getVertexX(index + 1) - getVertexX(index)) * t >> 16));
        interpolated.y = (getVertexY(index) + ((getVertexY(index + 1) - getVertexY(index)) * t >> 16));
        interpolated.z = (getVertexZ(index) + ((getVertexZ(index + 1) - getVertexZ(index)) * t >> 16));
        return interpolated;
    }

    /**
     * Normalizing the direction first makes the cross product depend on the point's offset and not
     * on the segment's length; the sign is flipped on return.
     */
    public final long signedCross(long pointX, long pointZ, long startX, long startZ, long endX, long endZ)
    {
        scratchA.set(endX - startX, endZ - startZ);
        scratchB.set(pointX - startX, pointZ - startZ);
        scratchA.normalize();
        long cross = scratchA.cross(scratchB);
        return -cross;
    }

    /**
     * The first character picks the type: '0' takes one following character code, '1' four, '2'
     * two, so "2ab" gives type 50 and codes {97, 98}. Another first character leaves type 0 and a
     * null sequence; an empty string throws at charAt(0).
     */
    public static final void parseKeys(String[] keys)
    {
        if (keys == null) {
            enabled = false;
            return;
        }
        if (keys.length == 0) {
            enabled = false;
            return;
        }
        enabled = true;
        keyCount = keys.length;
        rangeTypes = new int[keyCount];
        keySequences = new int[keyCount][];
        for (int i = 0; i < keyCount; i++)
        	switch (keys[i].charAt(0)) {
        	case 48:
        		rangeTypes[i] = 48;
        		keySequences[i] = new int[1];
        		keySequences[i][0] = keys[i].charAt(1);
        		break;
        	case 49:
        		rangeTypes[i] = 49;
        		keySequences[i] = new int[4];
        		keySequences[i][0] = keys[i].charAt(1);
        		keySequences[i][1] = keys[i].charAt(2);
        		keySequences[i][2] = keys[i].charAt(3);
        		keySequences[i][3] = keys[i].charAt(4);
        		break;
        	case 50:
        		rangeTypes[i] = 50;
        		keySequences[i] = new int[2];
        		keySequences[i][0] = keys[i].charAt(1);
        		keySequences[i][1] = keys[i].charAt(2);
        		break;
        	default:
        		break;
        	}
    }

    /**
     * ranges holds inclusive (low, high) pairs; returns the index of the first pair containing
     * value, or -1. With {100, 200, 300, 400}, 350 gives 1.
     */
    public static final int findRangeIndex(long value)
    {
    	int length = ranges.length;
        for (int i = 0; i < length; i += 2)
            if ((value >= ranges[i]) && (value <= ranges[(i + 1)]))
                return i >> 1;
        return -1;
    }

    /**
     * Same search with both bounds lowered by TrackRenderer.worldSize shifted right by 16.
     */
    public static final int findRangeIndexShifted(long value)
    {
    	int length = ranges.length;
        for (int i = 0; i < length; i += 2)
            if ((value >= ranges[i] - (TrackRenderer.worldSize >> 16)) && (value <= ranges[(i + 1)] - (TrackRenderer.worldSize >> 16)))
                return i >> 1;
        return -1;
    }
}
