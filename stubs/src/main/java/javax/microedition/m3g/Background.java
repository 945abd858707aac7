// M3G stand-in (JSR 184): the colour a render clears to.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    Object3D copy() {
        Background b = new Background();
        b.color = color;
        return b;
    }
}
