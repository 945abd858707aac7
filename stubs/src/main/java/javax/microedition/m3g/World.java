// M3G stand-in (JSR 184): the root group with an active camera and a background.
package javax.microedition.m3g;

public class World extends Group {
    private Camera activeCamera;
    private Background background;

    /**
     * Null accepted here; M3G throws NullPointerException.
     */
    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    Object3D copy() {
        World w = new World();
        copyChildren(w);
        w.background = background;
        return w;
    }
}
