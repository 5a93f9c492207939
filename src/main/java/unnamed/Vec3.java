/*
 * Three-component vector with long components in fixed point with 20 fraction bits, so 1 << 20
 * stands for 1.0. add, subtract, set and copyFrom work in place, while length, normalize, scale,
 * dot and cross bring products back to this format. distanceTo and cross work in static scratch
 * vectors, and cross returns that shared vector. Its result is therefore replaced by the next
 * cross call on any instance.
 */
package unnamed;

public final class Vec3 {
   public long x;
   public long y;
   public long z;
   /**
    * Scratch vector for distanceTo, overwritten on each call.
    */
   private static Vec3 tempVec;
   /**
    * Returned by cross; copy it if the value must survive another cross call.
    */
   private static Vec3 crossResult;

   static {
      new Vec2();
      tempVec = new Vec3();
      crossResult = new Vec3();
   }

   public Vec3() {
   }

   public Vec3(long x, long y, long z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public Vec3(Vec3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public final void copyFrom(Vec3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public final void set(long x, long y, long z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   /**
    * Scales the vector in place to length 1 << 20; a zero-length vector is left unchanged.
    */
   public final void normalize() {
      long len = this.length();
      if (len != 0L) {
         long maxXZ = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
         long maxAbs = maxXZ > Math.abs(this.y) ? maxXZ : Math.abs(this.y);

         // 8796093022208 is 2^43, the largest magnitude that can be shifted left 20 bits without
         // reaching 2^63.
         if (maxAbs > 8796093022208L) {
            // shifting such large components left by 20 would overflow, so the divisor is shifted instead
            long oldX = this.x;
            long oldZ = this.z;
            long oldY = this.y;
            this.x = oldX / (len >> 20);
            this.z = oldZ / (len >> 20);
            this.y = oldY / (len >> 20);
         } else {
            long shiftedX = this.x << 20;
            long shiftedZ = this.z << 20;
            long shiftedY = this.y << 20;
            // With len 5 and x 3, x becomes (3 << 20) / 5 = 629145, about 0.6 in this format.
            this.x = shiftedX / len;
            this.z = shiftedZ / len;
            this.y = shiftedY / len;
         }
      }

   }

   public final long length() {
      long sum;
      if ((sum = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z)) > -2147483648L) {
         // scale the components down so their squares cannot overflow
         long divisor = (sum >> 31) + 1L;
         long scaledX = this.x / divisor;
         long scaledZ = this.z / divisor;
         long scaledY = this.y / divisor;
         return FixedMath.sqrt(scaledX * scaledX + scaledZ * scaledZ + scaledY * scaledY) * divisor;
      } else {
         return FixedMath.sqrt(this.x * this.x + this.z * this.z + this.y * this.y);
      }
   }

   public final long distanceTo(Vec3 other) {
      tempVec.set(other.x - this.x, other.y - this.y, other.z - this.z);
      return tempVec.length();
   }

   public final void scale(long factor) {
      long magnitude;
      if ((magnitude = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(factor)) > -2147483648L) {
         this.x = FixedMath.mul(this.x, factor);
         this.y = FixedMath.mul(this.y, factor);
         this.z = FixedMath.mul(this.z, factor);
      } else {
         // The raw products are shifted right by 20, so a factor of 1 << 20 leaves the components
         // unchanged and 1 << 19 halves them.
         this.x *= factor;
         this.y *= factor;
         this.z *= factor;
         this.x >>= 20;
         this.y >>= 20;
         this.z >>= 20;
      }

   }

   public final long dot(Vec3 other) {
      long result;
      if ((result = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z)) > -2147483648L) {
         result = FixedMath.mul(this.x, other.x) + FixedMath.mul(this.y, other.y) + FixedMath.mul(this.z, other.z);
      } else {
         // Each product carries 40 fraction bits, so shifting by 20 returns the sum to the
         // vector's format.
         result = (this.x * other.x + this.y * other.y + this.z * other.z) >> 20;
      }

      return result;
   }

   public final void add(Vec3 other) {
      this.x += other.x;
      this.y += other.y;
      this.z += other.z;
   }

   public final void subtract(Vec3 other) {
      this.x -= other.x;
      this.y -= other.y;
      this.z -= other.z;
   }

   public final Vec3 cross(Vec3 other) {
      long magnitude;
      if ((magnitude = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z)) > -2147483648L) {
         long crossX = FixedMath.mul(this.y, other.z) - FixedMath.mul(this.z, other.y);
         long crossY = FixedMath.mul(this.z, other.x) - FixedMath.mul(this.x, other.z);
         long crossZ = FixedMath.mul(this.x, other.y) - FixedMath.mul(this.y, other.x);
         crossResult.set(crossX, crossY, crossZ);
      } else {
         // Same formula as the branch above, computed on raw products and shifted back by 20 bits.
         long crossX = (this.y * other.z - this.z * other.y) >> 20;
         long crossY = (this.z * other.x - this.x * other.z) >> 20;
         long crossZ = (this.x * other.y - this.y * other.x) >> 20;
         crossResult.set(crossX, crossY, crossZ);
      }

      return crossResult;
   }
}
