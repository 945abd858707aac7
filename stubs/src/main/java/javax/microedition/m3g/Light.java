// M3G stand-in (JSR 184): a light node that keeps its mode and colour.
package javax.microedition.m3g;

public class Light extends Node {
    private int mode = 129;
    private int color = 0xFFFFFF;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    Object3D copy() {
        Light l = new Light();
        copyTo(l);
        l.mode = mode;
        l.color = color;
        return l;
    }
}
