// M3G stand-in (JSR 184): keeps the blending mode.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private int blending = 68;

    public void setBlending(int mode) {
        // Any mode is accepted; M3G rejects unknown values.
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    Object3D copy() {
        CompositingMode c = new CompositingMode();
        c.blending = blending;
        return c;
    }
}
