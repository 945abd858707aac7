// M3G stand-in (JSR 184): a 4x4 row-major matrix applied to column vectors.
package javax.microedition.m3g;

public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform t) {
        set(t);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = i % 5 == 0 ? 1F : 0F;
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++)
                    s += m[i * 4 + k] * t.m[k * 4 + j];
                r[i * 4 + j] = s;
            }
        set(r);
    }

    public void postTranslate(float x, float y, float z) {
        Transform t = new Transform();
        t.m[3] = x;
        t.m[7] = y;
        t.m[11] = z;
        postMultiply(t);
    }

    public void postScale(float x, float y, float z) {
        Transform t = new Transform();
        t.m[0] = x;
        t.m[5] = y;
        t.m[10] = z;
        postMultiply(t);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis is ignored here, while M3G throws IllegalArgumentException when the axis is
        // zero and the angle is not.
        if (angle == 0 || len == 0)
            return;
        ax /= len;
        ay /= len;
        az /= len;
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t1 = 1 - c;
        Transform r = new Transform();
        r.set(new float[] { t1 * ax * ax + c, t1 * ax * ay - s * az, t1 * ax * az + s * ay, 0,
                t1 * ax * ay + s * az, t1 * ay * ay + c, t1 * ay * az - s * ax, 0,
                t1 * ax * az - s * ay, t1 * ay * az + s * ax, t1 * az * az + c, 0, 0, 0, 0, 1 });
        postMultiply(r);
    }

    public void invert() {
        float[] a = new float[16], inv = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int i = 0; i < 16; i++)
            inv[i] = i % 5 == 0 ? 1F : 0F;
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++)
                if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c]))
                    p = r;
            if (a[p * 4 + c] == 0)
                throw new ArithmeticException("singular transform");
            for (int k = 0; k < 4; k++) {
                float t = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = inv[c * 4 + k]; inv[c * 4 + k] = inv[p * 4 + k]; inv[p * 4 + k] = t;
            }
            float d = a[c * 4 + c];
            for (int k = 0; k < 4; k++) {
                a[c * 4 + k] /= d;
                inv[c * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++)
                if (r != c) {
                    float f = a[r * 4 + c];
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[c * 4 + k];
                        inv[r * 4 + k] -= f * inv[c * 4 + k];
                    }
                }
        }
        set(inv);
    }

    public void transform(float[] v) {
        float[] r = new float[4];
        for (int i = 0; i < v.length; i += 4) {
            for (int j = 0; j < 4; j++)
                r[j] = m[j * 4] * v[i] + m[j * 4 + 1] * v[i + 1] + m[j * 4 + 2] * v[i + 2] + m[j * 4 + 3] * v[i + 3];
            System.arraycopy(r, 0, v, i, 4);
        }
    }

    public void transform(VertexArray in, float[] out, boolean w) {
        int n = in.getVertexCount();
        short[] s = new short[n * 3];
        in.get(0, n, s);
        for (int i = 0; i < n; i++) {
            out[i * 4] = s[i * 3];
            out[i * 4 + 1] = s[i * 3 + 1];
            out[i * 4 + 2] = s[i * 3 + 2];
            out[i * 4 + 3] = w ? 1F : 0F;
        }
        transform(out);
    }
}
