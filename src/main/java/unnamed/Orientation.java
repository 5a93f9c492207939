/*
 * Holds a position, a forward vector and a right vector, with 1048576 as unit length. lookAt
 * points forward at a target and rebuildBasis derives right from forward and the shared up vector.
 * update does nothing here.
 */
package unnamed;

public class Orientation {
    public Vec3 right;
    public Vec3 forward;
    public static final Vec3 up;
    public Vec3 position;
    public int slot;
    private static Vec2 tmp;

    public Orientation() {
        this.right = new Vec3(1048576L, 0L, 0L);
        this.forward = new Vec3(0L, 0L, -1048576L);
        this.position = new Vec3();
        this.slot = -1;
    }

    public void update(final long timestamp) {
    }

    public final void lookAt(final long p_x, final long p_y, final long p_z) {
        this.forward.set(p_x, p_y, p_z);
        this.forward.subtract(this.position);
        this.forward.normalize();
        this.rebuildBasis();
    }

    /**
     * right is forward crossed with up, then brought to unit length. forward itself is left
     * unchanged.
     */
    public final void rebuildBasis() {
        this.right.copyFrom(this.forward.cross(Orientation.up));
        this.right.normalize();
        FixedMath.atan2(this.forward.z, this.forward.x);
        Orientation.tmp.set(this.forward.x, this.forward.z);
        final long forwardXZ = Orientation.tmp.length();
        FixedMath.atan2(this.forward.y, forwardXZ);
    }

    static {
        up = new Vec3(0L, 1048576L, 0L);
        Orientation.tmp = new Vec2();
    }
}
