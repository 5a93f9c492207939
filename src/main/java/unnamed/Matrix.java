/*
 * Holds a transform as twelve long fields in which 65536 stands for 1.0. Columns 0 to 2 form the
 * linear part and column 3 the translation. Callers reset it with setIdentity or a new instance,
 * compose it with multiply, and apply it to Vector3 points in place with transform.
 */
package unnamed;

// 3x4 affine transform in 16.16 fixed point.
public final class Matrix
{
    public long m00;
    public long m01;
    public long m02;
    public long m03;
    public long m10;
    public long m11;
    public long m12;
    public long m13;
    public long m20;
    public long m21;
    public long m22;
    public long m23;
    
    /**
     * Starts as the identity. The diagonal is 1.0 (65536) and every other field keeps its default
     * of zero.
     */
    public Matrix() {
        this.m00 = 65536L;
        this.m11 = 65536L;
        this.m22 = 65536L;
    }
    
    public void copyFrom(final Matrix matrix) {
        this.m00 = matrix.m00;
        this.m01 = matrix.m01;
        this.m02 = matrix.m02;
        this.m03 = matrix.m03;
        this.m10 = matrix.m10;
        this.m11 = matrix.m11;
        this.m12 = matrix.m12;
        this.m13 = matrix.m13;
        this.m20 = matrix.m20;
        this.m21 = matrix.m21;
        this.m22 = matrix.m22;
        this.m23 = matrix.m23;
    }
    
    // Replaces this matrix with matrix * this.
    public void multiply(final Matrix matrix) {
        // Each product of two 16.16 values is in 32.32 format, so the sum is shifted right by 16
        // to return to 16.16. For example, 2.0 times 3.0 is 131072 * 196608 >> 16 = 393216, which
        // is 6.0. All twelve results are computed before any field is written, because every row
        // reads this matrix's original values.
        final long r00 = matrix.m00 * this.m00 + matrix.m01 * this.m10 + matrix.m02 * this.m20 >> 16;
        final long r01 = matrix.m00 * this.m01 + matrix.m01 * this.m11 + matrix.m02 * this.m21 >> 16;
        final long r02 = matrix.m00 * this.m02 + matrix.m01 * this.m12 + matrix.m02 * this.m22 >> 16;
        final long r03 = matrix.m00 * this.m03 + matrix.m01 * this.m13 + matrix.m02 * this.m23 >> 16;
        final long r10 = matrix.m10 * this.m00 + matrix.m11 * this.m10 + matrix.m12 * this.m20 >> 16;
        final long r11 = matrix.m10 * this.m01 + matrix.m11 * this.m11 + matrix.m12 * this.m21 >> 16;
        final long r12 = matrix.m10 * this.m02 + matrix.m11 * this.m12 + matrix.m12 * this.m22 >> 16;
        final long r13 = matrix.m10 * this.m03 + matrix.m11 * this.m13 + matrix.m12 * this.m23 >> 16;
        final long r20 = matrix.m20 * this.m00 + matrix.m21 * this.m10 + matrix.m22 * this.m20 >> 16;
        final long r21 = matrix.m20 * this.m01 + matrix.m21 * this.m11 + matrix.m22 * this.m21 >> 16;
        final long r22 = matrix.m20 * this.m02 + matrix.m21 * this.m12 + matrix.m22 * this.m22 >> 16;
        final long r23 = matrix.m20 * this.m03 + matrix.m21 * this.m13 + matrix.m22 * this.m23 >> 16;
        this.m00 = r00;
        this.m01 = r01;
        this.m02 = r02;
        // The argument's translation is added unshifted because the implied fourth row is
        // (0,0,0,1), which multiplies matrix.m03 by exactly 1.0.
        this.m03 = r03 + matrix.m03;
        this.m10 = r10;
        this.m11 = r11;
        this.m12 = r12;
        this.m13 = r13 + matrix.m13;
        this.m20 = r20;
        this.m21 = r21;
        this.m22 = r22;
        this.m23 = r23 + matrix.m23;
    }
    
    public void setIdentity() {
        this.m00 = 65536L;
        this.m01 = 0L;
        this.m02 = 0L;
        this.m03 = 0L;
        this.m10 = 0L;
        this.m11 = 65536L;
        this.m12 = 0L;
        this.m13 = 0L;
        this.m20 = 0L;
        this.m21 = 0L;
        this.m22 = 65536L;
        this.m23 = 0L;
    }
    
    // Rotates x/z about the y axis and translates; y is only translated.
    public void transform(final Vector3 vector3) {
        // The original coordinates are copied first because x is overwritten before z is computed
        // from it.
        final long x = vector3.x;
        final long y = vector3.y;
        final long z = vector3.z;
        // m01, m10, m11, m12 and m21 are never read here, so any scaling or coupling they hold has
        // no effect on the result.
        vector3.x = (x * this.m00 + z * this.m02 >> 16) + this.m03;
        vector3.y = y + this.m13;
        vector3.z = (x * this.m20 + z * this.m22 >> 16) + this.m23;
    }
}
