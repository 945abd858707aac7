// M3G stand-in (JSR 184): an image with a blending function.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private final Image2D image;
    private int blending = 227;

    public Texture2D(Image2D image) {
        // Takes any image; M3G rejects null and sizes that are not powers of two.
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public int getBlending() {
        return blending;
    }

    Object3D copy() {
        Texture2D t = new Texture2D(image);
        copyTo(t);
        t.blending = blending;
        return t;
    }
}
