// M3G stand-in (JSR 184): compositing mode and textures of a submesh.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private CompositingMode compositingMode;
    /**
     * Two texture units are fixed here; M3G reports a per-device count.
     */
    private final Texture2D[] textures = new Texture2D[2];

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public Texture2D getTexture(int unit) {
        return textures[unit];
    }

    public void setTexture(int unit, Texture2D texture) {
        textures[unit] = texture;
    }

    Object3D copy() {
        Appearance a = new Appearance();
        a.compositingMode = compositingMode;
        System.arraycopy(textures, 0, a.textures, 0, textures.length);
        return a;
    }
}
