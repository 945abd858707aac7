// M3G stand-in (JSR 184): binds a target and viewport; render draws no geometry, only clears the
// viewport to the world's background colour.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int x, y, width = -1, height = -1;

    public static synchronized Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public synchronized void bindTarget(Object target) {
        if (this.target != null)
            throw new IllegalStateException("already bound");
        // Only a Graphics target is accepted here; M3G also accepts an Image2D.
        if (!(target instanceof Graphics))
            throw new IllegalArgumentException();
        Graphics g = (Graphics) target;
        this.target = g;
        x = g.getClipX();
        y = g.getClipY();
        width = g.getClipWidth();
        height = g.getClipHeight();
    }

    public synchronized void releaseTarget() {
        target = null;
    }

    /**
     * No checks here, unlike M3G, which rejects a width or height of zero or less.
     */
    public synchronized void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public synchronized void render(World world) {
        if (target == null)
            throw new IllegalStateException("no target");
        if (world.getActiveCamera() == null)
            throw new IllegalStateException("no active camera");
        Background b = world.getBackground();
        target.setColor(b == null ? 0 : b.getColor());
        target.fillRect(x, y, width, height);
    }
}
