import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas that shows the current scene. width and height are the size the scenes
 * lay out for; GameMidlet swaps them for the orientation.
 */
public final class GameCanvas2 extends GameCanvas {

    public Scene currentScreen;
    public int width;
    public int height;

    public GameCanvas2(GameMidlet midlet) {
        // Passing false keeps key events coming to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        // Read after full-screen mode is set, so the size is the full screen.
        setScreenSize(-1, -1);
    }

    /** -1 stands for the canvas' own width or height. */
    public final void setScreenSize(int w, int h) {
        width = w == -1 ? getWidth() : w;
        height = h == -1 ? getHeight() : h;
    }

    public final void setScreen(Scene scene) {
        // The old scene is stopped before the new one starts.
        if (currentScreen != null)
            currentScreen.stop();
        currentScreen = scene;
        if (scene != null)
            scene.start();
    }

    public final void tick() {
        // The field is read once, so the null check and the call use the same scene.
        Scene scene = currentScreen;
        if (scene != null)
            scene.update();
    }

    public final void paint(Graphics g) {
        Scene scene = currentScreen;
        if (scene != null)
            scene.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        Scene scene = currentScreen;
        if (scene != null)
            scene.setKeyCode(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        Scene scene = currentScreen;
        if (scene != null)
            scene.clearKeyCode(keyCode);
    }

    public final void release() {
        currentScreen = null;
    }
}
