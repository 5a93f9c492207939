/*
 * Two-component vector in fixed point with 20 fractional bits, whose operations change the
 * receiver in place. length, dot, cross and scaleBy choose between GaugeMath helpers and plain
 * long arithmetic by the size of the summed magnitudes. perpendicular hands back one shared static
 * instance that its next call overwrites.
 */
package unnamed;

public final class Vec2Fixed {

    public long xComponent;
    public long yComponent;
    /**
     * Shared result of perpendicular.
     */
    private static Vec2Fixed scratch;

    static {
        new Vec2Fixed();
        scratch = new Vec2Fixed();
    }

    public Vec2Fixed() {
        xComponent = 0L;
        yComponent = 0L;
    }

    public Vec2Fixed(long x, long y) {
        xComponent = x;
        yComponent = y;
    }

    public Vec2Fixed(Vec2Fixed other) {
        yComponent = other.yComponent;
        xComponent = other.xComponent;
    }

    public final void setXY(long x, long y) {
        xComponent = x;
        yComponent = y;
    }

    public final void copyFrom(Vec2Fixed other) {
        xComponent = other.xComponent;
        yComponent = other.yComponent;
    }

    public final void add(Vec2Fixed other) {
        xComponent = xComponent + other.xComponent;
        yComponent = yComponent + other.yComponent;
    }

    public final void subtract(Vec2Fixed other) {
        xComponent = xComponent - other.xComponent;
        yComponent = yComponent - other.yComponent;
    }

    public final long length() {
        long absSum = Math.abs(xComponent) + Math.abs(yComponent);
        if (absSum > -2147483648L) {
            // scale shrinks the components so each stays below 2^31 and its square fits in a long.
            // Example: an absSum of 3 * 2^31 gives scale 4, at the cost of the low bits.
            long scale = (absSum >> 31) + 1L;
            long scaledX = xComponent / scale;
            long scaledY = yComponent / scale;
            long sumSq = scaledX * scaledX + scaledY * scaledY;
            long sqrtVal = GaugeMath.sqrt(sumSq);
            return sqrtVal * scale;
        } else {
            long sumSq = xComponent * xComponent + yComponent * yComponent;
            return GaugeMath.sqrt(sumSq);
        }
    }

    public final long dot(Vec2Fixed other) {
        long absSum = Math.abs(xComponent) + Math.abs(yComponent)
                + Math.abs(other.xComponent) + Math.abs(other.yComponent);
        if (absSum > -2147483648L) {
            return GaugeMath.mul(xComponent, other.xComponent)
                    + GaugeMath.mul(yComponent, other.yComponent);
        } else {
            return xComponent * other.xComponent + yComponent * other.yComponent >> 20;
        }
    }

    /**
     * Computes y * other.x - x * other.y, scaled back by 2^20.
     */
    public final long cross(Vec2Fixed other) {
        long absSum = Math.abs(xComponent) + Math.abs(yComponent)
                + Math.abs(other.xComponent) + Math.abs(other.yComponent);
        if (absSum > -2147483648L) {
            return GaugeMath.mul(yComponent, other.xComponent)
                    - GaugeMath.mul(xComponent, other.yComponent);
        } else {
            return (other.xComponent * yComponent - other.yComponent * xComponent) >> 20;
        }
    }

    public final void normalize() {
        long len = length();
        // A zero vector is left unchanged.
        if (len == 0L) return;
        long maxVal = Math.abs(xComponent) > Math.abs(yComponent)
                ? Math.abs(xComponent) : Math.abs(yComponent);
        // large components would overflow when shifted, so divide by the reduced length instead
        if (maxVal > 8796093022208L) {
            long savedX = xComponent;
            long savedY = yComponent;
            xComponent = savedX / (len >> 20);
            yComponent = savedY / (len >> 20);
        } else {
            // Shifting the numerator keeps 20 fractional bits in the quotient. Example: (3 << 20,
            // 4 << 20) has length 5 << 20, so x becomes 0.6 * 2^20, about 629145.
            long savedX = xComponent << 20;
            long savedY = yComponent << 20;
            xComponent = savedX / len;
            yComponent = savedY / len;
        }
    }

    public final void setLength(long newLen) {
        long len = length();
        if (len == 0L) return;
        // ratio is newLen / len in fixed point; example: length 2 units and newLen 1 unit give
        // ratio 0.5, halving both components. A zero vector is left unchanged.
        long ratio = (newLen << 20) / len;
        xComponent = xComponent * ratio >> 20;
        yComponent = yComponent * ratio >> 20;
    }

    public final void scaleBy(long factor) {
        long absSum = Math.abs(xComponent) + Math.abs(yComponent) + Math.abs(factor);
        if (absSum > -2147483648L) {
            xComponent = GaugeMath.mul(xComponent, factor);
            yComponent = GaugeMath.mul(yComponent, factor);
        } else {
            xComponent = xComponent * factor >> 20;
            yComponent = yComponent * factor >> 20;
        }
    }

    public final Vec2Fixed perpendicular() {
        // Returns (y, -x) in the shared scratch vector, so callers must copy it before calling
        // again.
        scratch.setXY(yComponent, -xComponent);
        return scratch;
    }
}
