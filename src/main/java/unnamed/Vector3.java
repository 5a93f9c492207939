/*
 * Three-component vector of longs in 16.16 fixed point, where normalize yields a length of 65536.
 * Length, scaling and dot product compare the largest component against a bound to choose between
 * two multiply paths, and distanceTo reuses one static scratch vector instead of allocating.
 */
package unnamed;

public final class Vector3 {

	public long x;
	public long y;
	public long z;
	/**
	 * Shared by every instance; distanceTo overwrites it on each call, so its contents hold only
	 * until the next call.
	 */
	private static Vector3 scratch;

	static {
		scratch = new Vector3();
	}

	public Vector3() {
	}

	public Vector3(long x, long y, long z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3(Vector3 other) {
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}

	public final void set(Vector3 other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public final void set(long newX, long newY, long newZ) {
		x = newX;
		y = newY;
		z = newZ;
	}

	public final void normalize() {
		long length = length();
		// A zero vector has no direction and is left unchanged, which also avoids dividing by
		// zero.
		if (length == 0) {
			return;
		}
		long maxComponent = Math.abs(x) > Math.abs(z) ? Math.abs(x) : Math.abs(z);
		// 2^47 is the bound above which shifting left by 16 would overflow a long, so large
		// vectors divide by the length shifted down instead.
		if ((maxComponent = maxComponent > Math.abs(y) ? maxComponent : Math.abs(y)) > 140737488355328L) {
			this.x = x / (length >> 16);
			this.z = z / (length >> 16);
			this.y = y / (length >> 16);
		} else {
			// Example: (3, 0, 4) with length 5 becomes x = 196608 / 5 = 39321 and z = 262144 / 5 =
			// 52428, about 0.6 and 0.8.
			this.x = (x << 16) / length;
			this.z = (z << 16) / length;
			this.y = (y << 16) / length;
		}
	}

	public final long length() {
		long maxComponent = Math.abs(x) > Math.abs(z) ? Math.abs(x) : Math.abs(z);
		if ((maxComponent = maxComponent > Math.abs(y) ? maxComponent : Math.abs(y)) > -2147483648L) {
			// Components are divided down below 2^30 before squaring, so three squares fit in a
			// long, and the root is scaled back; for example, a largest component of 2^33 gives
			// divisor 9.
			long divisor = (maxComponent >> 30) + 1;
			long scaledX = x / divisor;
			long scaledZ = z / divisor;
			long scaledY = y / divisor;
			return GameInput.sqrt(scaledX * scaledX + scaledZ * scaledZ + scaledY * scaledY)
					* divisor;
		}
		return GameInput.sqrt(x * x + z * z + y * y);
	}

	public final long distanceTo(Vector3 other) {
		Vector3 delta = scratch;
		// The delta points from this vector to other; its length is the same either way.
		delta.set(other.x - this.x, other.y - this.y, other.z - this.z);
		return delta.length();
	}

	public final void scale(long scalar) {
		long xMax = Math.abs(x) > Math.abs(z) ? Math.abs(x) : Math.abs(z);
		long maxComponent = xMax > Math.abs(y) ? xMax : Math.abs(y);
		long largest = maxComponent > Math.abs(scalar) ? maxComponent : Math.abs(scalar);
		if (largest > -2147483648L) {
			x = GameInput.fixedMul(x, scalar);
			y = GameInput.fixedMul(y, scalar);
			z = GameInput.fixedMul(z, scalar);
		} else {
			x *= scalar;
			y *= scalar;
			z *= scalar;
			// Raw products carry 32 fractional bits, so shifting right by 16 brings them back to
			// 16.16.
			x >>= 16;
			y >>= 16;
			z >>= 16;
		}
	}

	public final long dot(Vector3 other) {
		long xThis = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
		long xMaxComponent = xThis > Math.abs(this.y) ? xThis : Math.abs(this.y);
		long xOther = Math.abs(other.x) > Math.abs(other.z) ? Math.abs(other.x) : Math.abs(other.z);
		long maxOther = xOther > Math.abs(other.y) ? xOther : Math.abs(other.y);
		long maxCombined = xMaxComponent > maxOther ? xMaxComponent : maxOther;
		if (maxCombined > -2147483648L) {
			return GameInput.fixedMul(this.x, other.x) + GameInput.fixedMul(this.y, other.y)
					+ GameInput.fixedMul(this.z, other.z);
		}
		return (this.x * other.x + this.y * other.y + this.z * other.z) >> 16;
	}

	public final void add(Vector3 other) {
		x += other.x;
		y += other.y;
		z += other.z;
	}

	public final void subtract(Vector3 other) {
		x -= other.x;
		y -= other.y;
		z -= other.z;
	}
}
