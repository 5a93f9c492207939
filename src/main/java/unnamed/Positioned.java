package unnamed;

public class Positioned {

    /**
     * The defaults are in 20-bit fixed point, with 1048576 equal to 1.0.
     */
    public Point3 right = new Point3(1048576L, 0L, 0L);
    public Point3 position = new Point3(0L, 0L, -1048576L);
    public static final Point3 upAxis = new Point3(0L, 1048576L, 0L);
    public Point3 offset = new Point3();
    public int parentIndex = -1;

    private static Vec2Fixed tmpVec;

    static {
        new Point3();
        new Point3();
        new Point3();
        tmpVec = new Vec2Fixed();
    }

    public void update(long dt) {
    }

    /**
     * Stores the normalized direction from offset to (x, y, z), then rebuilds right from it.
     */
    public final void setPosition(long x, long y, long z) {
        position.set(x, y, z);
        position.subtract(offset);
        position.normalize();
        updateTransform();
    }

    public final void updateTransform() {
        // right is perpendicular to both position and the shared upAxis.
        right.copyFrom(position.cross(upAxis));
        right.normalize();
        long angle = GaugeMath.atan2(position.z, position.x);
        tmpVec.setXY(position.x, position.z);
        long posLen = tmpVec.length();
        angle = GaugeMath.atan2(position.y, posLen);
    }
}
