// M3G stand-in (JSR 184): keeps the format and the source image.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    private final int format;
    private final Object image;

    public Image2D(int format, Object image) {
        // Any source, null included, is kept here; M3G rejects null or non-image sources.
        this.format = format;
        this.image = image;
    }

    public int getFormat() {
        return format;
    }

    Object3D copy() {
        return new Image2D(format, image);
    }
}
