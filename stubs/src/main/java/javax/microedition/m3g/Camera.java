// M3G stand-in (JSR 184): a camera node that keeps its perspective settings.
package javax.microedition.m3g;

public class Camera extends Node {
    private final float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspect, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspect;
        perspective[2] = near;
        perspective[3] = far;
    }

    public int getProjection(float[] params) {
        if (params != null)
            System.arraycopy(perspective, 0, params, 0, 4);
        // Fixed value, unlike M3G, which returns the projection type last set.
        return 49;
    }

    Object3D copy() {
        Camera c = new Camera();
        copyTo(c);
        System.arraycopy(perspective, 0, c.perspective, 0, 4);
        return c;
    }
}
