import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameCanvas2 shows the current scene: it updates it once a frame, paints
 * it and hands it the keys.
 */
public interface Scene {

    void update();

    void paint(Graphics g);

    void setKeyCode(int keyCode);

    /**
     * The shown scenes drop the held key whatever code is passed.
     */
    void clearKeyCode(int keyCode);

    void start();

    void stop();
}
