/*
 * Unit checks with no key input: 16.16 math and vectors, the random range, key latching, segment
 * lookup and geometry on level 2, parsing of a changed level and of level 1's zones, and a car's
 * config read into fixed point.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceRulesTest {

    /**
     * In 16.16 fixed point, ONE is 1.0 and PI is pi, the same as GameInput's constant.
     */
    static final long ONE = 65536L, PI = 205887L;

    static RaceTrack track(int id) {
        return new RaceTrack(GameInput.loadResource("s" + id + ".level"), GameInput.loadResource("s" + id + ".cfg"),
                false);
    }

    @Test
    public void fixedPointMathIs16Dot16() {
        assertEquals(0, GameInput.sin(0));
        assertEquals(ONE, GameInput.sin(PI / 2), 40);
        assertEquals(0, GameInput.sin(PI), 40);
        assertEquals(-ONE, GameInput.sin(-PI / 2), 40);
        // 2*PI + PI/6 wraps to PI/6, and sin gives 0.5, that is 32768, within the 40-unit
        // tolerance left by the series.
        assertEquals(ONE / 2, GameInput.sin(2 * PI + PI / 6), 40);
        assertEquals(ONE, GameInput.cos(0), 40);
        assertEquals(-ONE, GameInput.cos(PI), 40);
        // tan(pi/8) is about 0.4142, which is 27146 in 16.16. It is a quotient of two rounded
        // values, so the tolerance is wider, at 100.
        assertEquals(27146, GameInput.tan(PI / 8), 100);
        // sqrt takes a raw long. 1<<32, which is 1.0 squared in 32.32, gives 65536. 15 rounds down
        // to 3. Long.MAX_VALUE gives floor(sqrt(2^63-1)), which is 3037000499, without overflow.
        assertEquals(ONE, GameInput.sqrt(1L << 32));
        assertEquals(3, GameInput.sqrt(15));
        assertEquals(3037000499L, GameInput.sqrt(Long.MAX_VALUE));
        // fixedMul(3.0, 0.5) is 196608*32768 >> 16, which is 98304, that is 1.5.
        assertEquals(3 * ONE / 2, GameInput.fixedMul(3 * ONE, ONE / 2));

        // A 3-4-5 triangle: length 5.0, and scaled to 10.0 the components become 6.0 and 8.0,
        // within 2 units of rounding.
        Vec2 v = new Vec2(3 * ONE, 4 * ONE);
        assertEquals(5 * ONE, v.length());
        v.setLength(10 * ONE);
        assertEquals(6 * ONE, v.x, 2);
        assertEquals(8 * ONE, v.y, 2);
        v.normalize();
        assertEquals(ONE, v.length(), 2);

        // Squaring three components near 2^31 gives about 1.4e19, more than a long holds. The
        // length must still come out near sqrt(3)*2147483647, which is about 3719550785.
        // Normalized, x is 1/sqrt(3), about 0.57735, which is 37837.
        long big = Integer.MAX_VALUE;
        Vector3 far = new Vector3();
        far.set(big, big, big);
        assertEquals(3719550785L, far.length(), 4);
        far.normalize();
        assertEquals(37837, far.x, 2);
    }

    @Test
    public void randomIntCoversZeroToNInclusive() {
        // 2000 draws of randomInt(3) must hit each of 0 to 3, showing that n itself can be
        // returned.
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 2000; i++) {
            seen[GameInput.randomInt(3)] = true;
        }
        assertArrayEquals(new boolean[] { true, true, true, true }, seen);
    }

    @Test
    public void keysStayLatchedUntilReleasedOrCleared() {
        // The masks are the ones Emulator.keyFor maps: 4096 LEFT, 8192 RIGHT, 1024 UP. Releasing
        // RIGHT leaves LEFT latched, and clearKeys drops the rest.
        GameInput.heldKeys = 4096 | 8192 | 1024;
        GameInput.releaseKey(8192);
        assertTrue(GameInput.wasPressed(4096));
        assertFalse(GameInput.wasPressed(8192));
        GameInput.clearKeys();
        assertFalse(GameInput.wasPressed(4096 | 1024));
    }

    @Test
    public void segmentLookupWrapsAndOffsetsArePerpendicular() {
        RaceTrack level = track(2);
        long[] at = level.cumulativeDistances;
        assertEquals(at[at.length - 1], level.totalLength);
        assertEquals(600 * ONE, level.startDistance);
        assertEquals(12000 * ONE, RaceTrack.finishDistance);
        // For each inner segment, a midpoint distance is found from a near hint. The same midpoint
        // moved a whole lap forward or back is found from a far hint, so findSegment folds
        // distances by totalLength.
        for (int segment = 1; segment < at.length - 2; segment++) {
            long middle = (at[segment] + at[segment + 1]) / 2;
            assertEquals(segment, level.findSegment(middle, 1));
            assertEquals(segment, level.findSegment(middle + level.totalLength, at.length - 2));
            assertEquals(segment, level.findSegment(middle - level.totalLength, 1));
        }

        long middle = (at[3] + at[4]) / 2;
        // At a midpoint, locate returns the point halfway between vertices 3 and 4, within 1.0 on
        // x and z.
        Vector3 centre = new Vector3(level.locate(middle, 3));
        Vector3 start = new Vector3(level.getVertex(3));
        Vector3 end = new Vector3(level.getVertex(4));
        assertEquals((start.x + end.x) / 2, centre.x, ONE);
        assertEquals((start.z + end.z) / 2, centre.z, ONE);

        // offsetPosition moves 50.0 sideways. The offset has length 50 and a near-zero dot product
        // with the unit direction, so it is perpendicular. lateralOf then gives opposite signs for
        // the two mirrored points.
        Vector3 aside = new Vector3(level.offsetPosition(middle, 50 * ONE, 3));
        Vector3 along = new Vector3(end);
        along.subtract(start);
        along.normalize();
        aside.subtract(centre);
        assertEquals(50 * ONE, aside.length(), ONE);
        assertEquals(0, aside.dot(along), ONE / 100);
        long side = level.lateralOf(centre.x + aside.x, centre.z + aside.z, 3);
        long otherSide = level.lateralOf(centre.x - aside.x, centre.z - aside.z, 3);
        assertTrue(side * otherSide < 0);

        // segmentDelta must give the same x and z from the first and the last hint as from the
        // correct segment 3.
        Vector3 delta = new Vector3(level.segmentDelta(middle, 3, 10 * ONE));
        for (int hint : new int[] { 1, at.length - 2 }) {
            Vector3 fromHint = level.segmentDelta(middle, hint, 10 * ONE);
            assertEquals(delta.x, fromHint.x);
            assertEquals(delta.z, fromHint.z);
        }
    }

    @Test
    public void aLevelLoadsWithAnEmptyObjectCodeAndAMissingObjectFile() {
        byte[] data = GameInput.loadResource("s2.level");
        // The first two bytes are a big-endian count, and the object codes start 4 + 2*count bytes
        // in. Writing 0 then 99 there gives an empty code and names object 99, for which no file
        // is loaded.
        int codes = 4 + 2 * (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        data[codes] = 0;
        data[codes + 1] = 99;
        RaceTrack level = new RaceTrack(data, GameInput.loadResource("s2.cfg"), false);
        assertTrue(level.totalLength > 0);
        // The missing object still gets a TileMap, with no commands and no vertices.
        TileMap missing = TrackRenderer.sprites[99];
        assertEquals(null, missing.readCommand(0));
        assertEquals(0, missing.vertices.length);
    }

    @Test
    public void zoneCodesAndRangesAreParsedFromTheLevel() {
        // Loading level 1 enables the zones and fills the static fields: range types and key
        // sequences as character codes. findRangeIndex includes 900 and returns -1 at 901, and
        // findRangeIndexShifted finds the same range 1 from a position lowered by the world size.
        // The level also sets RaceCanvas.timeLimit to 120000.
        RaceTrack level = track(1);
        assertTrue(RaceTrack.enabled);
        assertArrayEquals(new int[] { '2', '1', '1', '1' }, RaceTrack.rangeTypes);
        assertArrayEquals(new int[] { '1', '0' }, RaceTrack.keySequences[0]);
        assertArrayEquals(new int[] { '7', '2', '0', '0' }, RaceTrack.keySequences[1]);
        assertEquals(0, RaceTrack.findRangeIndex(700));
        assertEquals(0, RaceTrack.findRangeIndex(900));
        assertEquals(-1, RaceTrack.findRangeIndex(901));
        assertEquals(1, RaceTrack.findRangeIndex(3100));
        assertEquals(1, RaceTrack.findRangeIndexShifted(3100 - TrackRenderer.worldSize / ONE));
        assertEquals(4700, level.promptRanges[1]);
        assertEquals(120000, RaceCanvas.timeLimit);

        // These fields are static, and loading level 2 afterwards disables the zones again.
        track(2);
        assertFalse(RaceTrack.enabled);
        assertEquals(-1, RaceTrack.findRangeIndex(700));
    }

    @Test
    public void carConfigIsReadInFixedPoint() {
        CarPhysics car = new CarPhysics();
        car.attachTrack(track(2), GameInput.loadResource("c2.cfg"));
        assertEquals(20 * ONE, car.mass);
        // topSpeed is 195 km/h turned into m/s by *10/36, which is 195*65536*10/36, that is
        // 3550037 in 16.16.
        assertEquals(195 * ONE * 10 / 36, car.topSpeed);
        assertEquals(6, car.gearCount);
        assertEquals(45 * ONE / 1000, car.tireFactor);
        assertEquals(20 * ONE, car.traction);
        assertEquals(20 * ONE, car.drag);
        // 5.5 s to 100 km/h: 27.8 m/s over 5.5 s is 5.05 m/s^2
        GameMenu.raceMode = 1;
        // From rest with second argument ONE, the target is 330989, which is 5.0505 in 16.16, the
        // acceleration worked out above. At topSpeed the target stays at topSpeed.
        assertEquals(330989, car.computeSpeedTarget(0, ONE));
        assertEquals(car.topSpeed, car.computeSpeedTarget(car.topSpeed, ONE));
    }
}
