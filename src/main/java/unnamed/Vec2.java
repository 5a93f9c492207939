/*
 * A two-component vector of long values with fixed-point helpers. normalize returns components
 * scaled so that 65536 is length 1. length, dot, cross and scaleBy compare the absolute sum of the
 * inputs against a bound to pick a computation, and length divides large components down before
 * squaring them.
 */
package unnamed;

public final class Vec2 {
    public long x;
    public long y;
    private static Vec2 scratch;

    public Vec2() {
        this.x = 0L;
        this.y = 0L;
    }

    public Vec2(final long x, final long y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(final Vec2 rhs) {
        this.y = rhs.y;
        this.x = rhs.x;
    }

    public final void set(final long x, final long y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(final Vec2 rhs) {
        this.x = rhs.x;
        this.y = rhs.y;
    }

    public final void add(final Vec2 rhs) {
        this.x += rhs.x;
        this.y += rhs.y;
    }

    public final void subtract(final Vec2 rhs) {
        this.x -= rhs.x;
        this.y -= rhs.y;
    }

    public final long length() {
        final long safetyFactor;
        // s is 1 while the absolute sum is below 2^31. Example: a sum of 3 * 2^31 gives s = 4, so
        // the components are divided by 4 and the root multiplied by 4, at the cost of the low
        // bits.
        if ((safetyFactor = Math.abs(this.x) + Math.abs(this.y)) > -2147483648L) {
            final long s = (safetyFactor >> 31) + 1L;
            final long tx = this.x / s;
            final long ty = this.y / s;
            return GameInput.sqrt(tx * tx + ty * ty) * s;
        }
        return GameInput.sqrt(this.x * this.x + this.y * this.y);
    }

    public final long dot(final Vec2 rhs) {
        long sf = 0L;
        sf = Math.abs(this.x) + Math.abs(this.y) + Math.abs(rhs.x) + Math.abs(rhs.y);
        if (sf > -2147483648L) {
            // Uses GameInput.fixedMul for both products. The other branch uses the plain product
            // shifted right by 16.
            return GameInput.fixedMul(this.x, rhs.x) + GameInput.fixedMul(this.y, rhs.y);
        }
        return this.x * rhs.x + this.y * rhs.y >> 16;
    }

    public final long cross(final Vec2 rhs) {
        long sf = 0L;
        sf = Math.abs(this.x) + Math.abs(this.y) + Math.abs(rhs.x) + Math.abs(rhs.y);
        if (sf > -2147483648L) {
            // The result is y*rhs.x - x*rhs.y, the opposite sign of the usual x*rhs.y - y*rhs.x.
            return GameInput.fixedMul(this.y, rhs.x) - GameInput.fixedMul(this.x, rhs.y);
        }
        return (rhs.x * this.y - rhs.y * this.x) >> 16;
    }

    public final void normalize() {
        long l = 0L;
        // A zero vector is left unchanged. Example: (3, 4) has length 5 and becomes (3<<16)/5 =
        // 39321 and (4<<16)/5 = 52428.
        if ((l = this.length()) != 0L) {
            long max = 0L;
            max = ((Math.abs(this.x) > Math.abs(this.y)) ? Math.abs(this.x) : Math.abs(this.y));
            // Above 2^47, shifting left by 16 would pass 2^63, so the length is shifted down
            // instead. Either way the result has length 1.0, that is 65536.
            if (max > 140737488355328L) {
                final long cx = this.x;
                final long cy = this.y;
                this.x = cx / (l >> 16);
                this.y = cy / (l >> 16);
            }
            else {
                final long cx = this.x << 16;
                final long cy = this.y << 16;
                this.x = cx / l;
                this.y = cy / l;
            }
        }
    }

    public final void setLength(final long length) {
        long l = 0L;
        if ((l = this.length()) != 0L) {
            // length is shifted left by 16, so it must stay below 2^47. A zero vector is left
            // unchanged.
            final long ln = length << 16;
            // iLength is the target-to-current ratio with 16 fraction bits. Example: a current
            // length of 10 and a target of 5 give 32768, which halves each component. The division
            // truncates, so the result can come out slightly short.
            final long iLength = ln / l;
            this.x = this.x * iLength >> 16;
            this.y = this.y * iLength >> 16;
        }
    }

    public final void scaleBy(final long factor) {
        long sf = 0L;
        sf = Math.abs(this.x) + Math.abs(this.y) + Math.abs(factor);
        if (sf > -2147483648L) {
            this.x = GameInput.fixedMul(this.x, factor);
            this.y = GameInput.fixedMul(this.y, factor);
        }
        else {
            // Here factor has 16 fraction bits, so 131072 doubles each component.
            this.x = this.x * factor >> 16;
            this.y = this.y * factor >> 16;
        }
    }

    // Returns a shared instance that is overwritten by the next call.
    public final Vec2 perpendicular() {
        // Gives (y, -x), a quarter turn. Example: (1, 0) becomes (0, -1).
        Vec2.scratch.set(this.y, -this.x);
        return Vec2.scratch;
    }

    static {
        Vec2.scratch = new Vec2();
    }
}
