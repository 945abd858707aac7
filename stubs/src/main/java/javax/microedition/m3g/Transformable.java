// M3G stand-in (JSR 184): translation, orientation, scale and a generic matrix, composed as T R S M.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    private final float[] scale = { 1F, 1F, 1F };
    private final float[] orientation = new float[4];
    private final Transform matrix = new Transform();

    public void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void translate(float x, float y, float z) {
        setTranslation(translation[0] + x, translation[1] + y, translation[2] + z);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }

    public void getScale(float[] xyz) {
        System.arraycopy(scale, 0, xyz, 0, 3);
    }

    /**
     * Any axis is stored here, unlike M3G, which throws IllegalArgumentException when the axis is
     * zero and the angle is not.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    public void getOrientation(float[] angleAxis) {
        System.arraycopy(orientation, 0, angleAxis, 0, 4);
    }

    /** Turns the orientation by the given rotation after the current one. */
    public void postRotate(float angle, float ax, float ay, float az) {
        combine(angle, ax, ay, az, false);
    }

    /** Turns the orientation by the given rotation before the current one. */
    public void preRotate(float angle, float ax, float ay, float az) {
        combine(angle, ax, ay, az, true);
    }

    private void combine(float angle, float ax, float ay, float az, boolean before) {
        float[] q1 = quaternion(orientation[0], orientation[1], orientation[2], orientation[3]);
        float[] q2 = quaternion(angle, ax, ay, az);
        float[] a = before ? q2 : q1, b = before ? q1 : q2;
        float w = a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3];
        float x = a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2];
        float y = a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1];
        float z = a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0];
        float s = (float) Math.sqrt(x * x + y * y + z * z);
        if (s < 1e-6F) {
            setOrientation(0F, 0F, 0F, 0F);
        } else {
            setOrientation((float) Math.toDegrees(2 * Math.atan2(s, w)), x / s, y / s, z / s);
        }
    }

    private static float[] quaternion(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis makes the rotation count as none, where M3G's postRotate and preRotate throw
        // IllegalArgumentException for a zero axis with a nonzero angle.
        if (angle == 0 || len == 0)
            return new float[] { 1F, 0F, 0F, 0F };
        double h = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(h) / len;
        return new float[] { (float) Math.cos(h), ax * s, ay * s, az * s };
    }

    public void setTransform(Transform t) {
        if (t == null)
            matrix.setIdentity();
        else
            matrix.set(t);
    }

    public void getTransform(Transform t) {
        t.set(matrix);
    }

    public void getCompositeTransform(Transform t) {
        t.setIdentity();
        t.postTranslate(translation[0], translation[1], translation[2]);
        t.postRotate(orientation[0], orientation[1], orientation[2], orientation[3]);
        t.postScale(scale[0], scale[1], scale[2]);
        t.postMultiply(matrix);
    }

    void copyTo(Transformable other) {
        System.arraycopy(translation, 0, other.translation, 0, 3);
        System.arraycopy(scale, 0, other.scale, 0, 3);
        System.arraycopy(orientation, 0, other.orientation, 0, 4);
        other.matrix.set(matrix);
    }
}
