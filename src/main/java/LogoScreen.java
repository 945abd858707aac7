/*
 * Drives a splash sequence as a small state machine held in the byte state. update() advances it
 * once per tick, and paint() draws whichever screen the current state selects. In state 0 a
 * loading bar is shown; begin() switches to the pub_logo image (state 2), which after logoDuration
 * gives way to lic_logo (state 3) and then the main menu. States 4 to 7 animate world or altWorld,
 * slide the game logo in and show a blinking prompt, where a key press captures a darkened render
 * and passes it to showMainMenu. time is derived from frame on every tick, so all timeouts count
 * ticks of 100 ms.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class LogoScreen implements Scene {

    private GameMidlet midlet;

    private GameCanvas2 canvas;

    private World world;

    private World altWorld;

    private Camera camera;
    private Transform transform;
    private Group firstGroup;
    private Group secondGroup;
    private Mesh firstMesh;
    private Mesh secondMesh;

    /**
     * Replaced by loadLogo() according to state; it keeps the previous image when a load fails.
     */
    private Image logoImage;

    private Node[] firstNodes;
    private Node[] secondNodes;

    private float[] position;
    private String[] messageLines;

    /**
     * Percent shown by the loading bar; drawProgressBar raises it by one per paint in state 0,
     * never past midlet.progress.
     */
    private int progress;
    /**
     * Current key code, or the sentinel -9999 when no key is held.
     */
    private int key;
    private int lastKey;
    /**
     * Ticks the current key has been held; it is reset when key changes, so update() reacts only
     * on the first tick.
     */
    private int keyHoldCount;
    private int altSceneDuration;
    private int logoDuration;
    private int frame;
    private int animationEnd;
    /**
     * Scene time in milliseconds, recomputed from frame at the end of each update: frame*100, or
     * frame*400 in state 6.
     */
    private int time;
    /**
     * Horizontal centre of the game logo, because it is drawn with HCENTER|TOP anchoring.
     */
    private int logoX;
    private int slideDelay;
    /**
     * 0 loading, 1 message page, 2 and 3 the two splash logos, 4 and 6 the 3D scenes, 5 logo
     * slide-in, 7 final prompt.
     */
    private byte state;

    /**
     * paint() draws nothing while this is set, so the offscreen capture is not disturbed.
     */
    private boolean capturing;

    private boolean running;

    /**
     * Starts in state 0 so that loadLogo() picks pub_logo; the durations are milliseconds compared
     * against time.
     */
    public LogoScreen(GameMidlet midlet, GameCanvas2 canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.key = -9999;
        this.lastKey = -9999;
        this.frame = 0;
        this.progress = 0;
        this.position = new float[4];
        this.transform = new Transform();
        this.state = 0;
        this.logoDuration = 3000;
        this.altSceneDuration = 16000;
        loadLogo();
    }

    /**
     * Resets the timers and shows the publisher logo the constructor already loaded, while playing
     * sound id 3.
     */
    public final void begin() {
        this.frame = 0;
        this.time = 0;
        this.state = 2;
        this.midlet.playSound((byte) 3);
    }

    /**
     * Draws nothing while capturing or stopped. Every state other than 1 begins with a black fill,
     * which states 4 and 6 leave as it is. States 0, 2 and 3 then repaint the whole screen, and
     * both splash logos are centred with HCENTER|VCENTER.
     */
    public final void paint(Graphics g) {
        if (!this.capturing && this.running) {
            if (this.state != 1) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                switch (this.state) {
                    case 0:
                        g.setColor(16777215);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        drawProgressBar(g, null);
                        return;
                    case 2:
                        g.setColor(16777215);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.drawImage(this.logoImage, getWidth() / 2, getHeight() / 2, 3);
                        return;
                    case 3:
                        g.setColor(0);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.drawImage(this.logoImage, getWidth() / 2, getHeight() / 2, 3);
                        return;
                    case 4:
                    case 6:
                    default:
                        return;
                    case 5:
                        g.drawImage(this.logoImage, this.logoX, 5, 17);
                        return;
                    case 7:
                        drawProgressBar(g, GameResources.getString(19));
                        g.drawImage(this.logoImage, this.logoX, 5, 17);
                        return;
                }
            }
            // State 1 shows the wrapped message lines stacked one font height plus one pixel apart
            // from y=1, with string 7 anchored to the bottom-right corner.
            g.setColor(16777215);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(GameResources.getFont());
            g.setColor(0);
            for (int i = 0; i < this.messageLines.length; i++) {
                g.drawString(this.messageLines[i], getWidth() / 2, 1 + (i * (GameResources.getFont().getHeight() + 1)), 17);
            }
            g.drawString(GameResources.getString(7), getWidth() - 2, getHeight() - 1, 40);
        }
    }

    public final void setKeyCode(int key) {
        this.key = key;
    }

    /**
     * Detaches both groups through GameResources and drops every reference for the garbage
     * collector; getWidth() needs canvas, so the screen cannot be drawn afterwards.
     */
    public final void release() {
        this.midlet = null;
        this.canvas = null;
        if (this.firstGroup != null) {
            GameResources.resetAndDetach(this.firstGroup);
        }
        if (this.secondGroup != null) {
            GameResources.resetAndDetach(this.secondGroup);
        }
        this.firstGroup = null;
        this.secondGroup = null;
        this.world = null;
        this.altWorld = null;
        this.camera = null;
        this.transform = null;
        this.firstMesh = null;
        this.secondMesh = null;
        this.logoImage = null;
        this.firstNodes = null;
        this.secondNodes = null;
        this.position = null;
        this.messageLines = null;
        Runtime.getRuntime().gc();
    }

    public final void start() {
        this.running = true;
        this.midlet.resumeSound();
    }

    public final void stop() {
        this.running = false;
    }

    public final int getWidth() {
        return this.canvas.width;
    }

    public final int getHeight() {
        return this.canvas.height;
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * The argument is ignored; any key release clears key to the -9999 sentinel.
     */
    public final void clearKeyCode(int i) {
        this.key = -9999;
    }

    /**
     * One tick handles the first tick of a key press, then the state's timeout, then the
     * animation, and last derives time from frame. Because time is set after the checks, tick n
     * sees (n-1)*100: with logoDuration 3000 the logo state changes on tick 31.
     */
    public final void update() {
        if (!this.running) {
            return;
        }
        this.frame++;
        if (this.key != -9999) {
            try {
                this.canvas.getGameAction(this.key);
            } catch (Exception e) {
            }
        }
        if (this.lastKey != this.key) {
            this.keyHoldCount = 0;
        }
        this.lastKey = this.key;
        // React only on the first tick of a key press
        if (this.key != -9999 && this.keyHoldCount++ == 0) {
            switch (this.state) {
                // On the message page any key quits the application.
                case 1:
                    this.running = false;
                    this.midlet.quit();
                    return;
                // Skips the intro. The game logo is centred and the world is posed at its last
                // animation time, with the groups moved onto their meshes as in the per-tick step.
                case 4:
                case 5:
                    this.state = 7;
                    loadLogo();
                    this.frame = 0;
                    this.logoX = getWidth() / 2;
                    this.world.setActiveCamera(this.camera);
                    this.world.animate(this.animationEnd - 1);
                    GameResources.transformPoint(this.firstMesh, this.world, this.transform, 0.0f, 0.0f, 0.0f, this.position);
                    this.firstGroup.setTranslation(this.position[0], this.position[1], this.position[2]);
                    GameResources.transformPoint(this.secondMesh, this.world, this.transform, 0.0f, 0.0f, 0.0f, this.position);
                    this.secondGroup.setTranslation(this.position[0], this.position[1], this.position[2]);
                    return;
                case 7:
                    // capturing stays set after a successful capture, so this screen draws nothing
                    // more once the menu takes over.
                    this.capturing = true;
                    try {
                        this.midlet.showMainMenu(captureScreen(getWidth(), getHeight()));
                        return;
                    } catch (OutOfMemoryError e2) {
                        this.capturing = false;
                        this.state = 1;
                        this.world = null;
                        this.logoImage = null;
                        Runtime.getRuntime().gc();
                        this.messageLines = GameResources.wrapTextWithFont(GameResources.getString(230), getWidth() - 2);
                        return;
                    }
                default:
                    break;
            }
        }
        switch (this.state) {
            case 2:
                if (this.time >= this.logoDuration) {
                    this.state = 3;
                    loadLogo();
                    this.time = 0;
                    this.frame = 0;
                    break;
                }
                break;
            case 3:
                // After the second logo the main menu is opened with no background image.
                if (this.time >= this.logoDuration) {
                    this.midlet.showMainMenu(null);
                    loadLogo();
                    this.time = 0;
                    this.frame = 0;
                    break;
                }
                break;
            case 4:
                // After 4000 ms the world scene moves to the slide-in, with the logo centre
                // starting half a width left of the screen edge.
                if (this.time >= 4000) {
                    this.world.setActiveCamera(this.camera);
                    this.state = 5;
                    this.time = 0;
                    this.frame = 0;
                    this.logoX = (-getWidth()) / 2;
                    break;
                }
                break;
            case 5:
                // Once frame reaches slideDelay, the logo moves 6 px per tick and stops at the
                // centre. On a 176 px screen it goes from -88 to 88 in 30 ticks, the last step
                // clamped.
                if (this.frame >= this.slideDelay) {
                    this.logoX += 6;
                    if (this.logoX > getWidth() / 2) {
                        this.logoX = getWidth() / 2;
                    }
                }
                // The slide ends by time rather than position, and state 7 draws the logo at
                // whatever logoX the slide reached.
                if (this.time >= this.animationEnd) {
                    this.state = 7;
                    loadLogo();
                    break;
                }
                break;
            case 6:
                // With time at frame*400, 16000 ms is reached after 40 ticks; the early return
                // keeps time at 0 for state 5's first tick.
                if (this.time >= this.altSceneDuration) {
                    this.state = 5;
                    this.time = 0;
                    this.frame = 0;
                    this.logoX = (-getWidth()) / 2;
                    return;
                }
                break;
            default:
                break;
        }
        if (this.state == 6) {
            this.altWorld.animate(this.time);
        } else if (this.state == 4 || this.state == 5) {
            this.world.animate(this.time);
            // Both node arrays need indexes 0 to 2; each tick turns those nodes a further 30
            // degrees about the axis (-1, 0, 0).
            for (int i2 = 0; i2 < 3; i2++) {
                this.firstNodes[i2].preRotate(30.0f, -1.0f, 0.0f, 0.0f);
                this.secondNodes[i2].preRotate(30.0f, -1.0f, 0.0f, 0.0f);
            }
            // Each group follows its mesh. The point GameResources.transformPoint computes for the
            // mesh origin against world is written into position, and its first three values
            // become the group's translation.
            GameResources.transformPoint(this.firstMesh, this.world, this.transform, 0.0f, 0.0f, 0.0f, this.position);
            this.firstGroup.setTranslation(this.position[0], this.position[1], this.position[2]);
            GameResources.transformPoint(this.secondMesh, this.world, this.transform, 0.0f, 0.0f, 0.0f, this.position);
            this.secondGroup.setTranslation(this.position[0], this.position[1], this.position[2]);
        }
        // Animation time in ms from the frame counter; state 6 runs four times faster
        this.time = this.frame * 100;
        if (this.state == 6) {
            this.time *= 4;
        }
    }

    /**
     * Picks the image from the current state, so callers set state first: pub_logo for 0 and 2,
     * lic_logo for 3, game_logo otherwise. Load failures are swallowed and leave logoImage
     * unchanged.
     */
    private void loadLogo() {
        String objName;
        switch (this.state) {
            case 0:
            case 2:
                objName = "pub_logo";
                break;
            case 3:
                objName = "lic_logo";
                break;
            default:
                objName = "game_logo";
                break;
        }
        try {
            this.logoImage = GameResources.loadImage("/" + objName + ".png");
            if (this.state == 7 || this.state == 0) {
                GameResources.loadImage("/pub_logo.png");
            }
        } catch (Exception e) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Renders world into a new mutable image of the given size. Any target still bound to
     * Graphics3D is released first, because bindTarget rejects an already bound instance. The
     * finally block releases it again even when rendering throws.
     */
    private Image captureScreen(int width, int height) {
        Image image = null;
        Graphics g = null;
        Graphics3D gr3d = null;
        try {
            image = Image.createImage(width, height);
            g = image.getGraphics();
            gr3d = Graphics3D.getInstance();
            try {
                gr3d.releaseTarget();
            } catch (Exception e2) {
            }
            gr3d.bindTarget(g);
            gr3d.render(this.world);
        } catch (Exception e3) {
        } finally {
            if (gr3d != null) {
                gr3d.releaseTarget();
            }
        }
        // Darken the rendered frame with a translucent black overlay
        int[] rgb = new int[width * height];
        for (int i2 = 0; i2 < rgb.length; i2++) {
            rgb[i2] = 1593835520;
        }
        // processAlpha true blends the overlay over the render instead of replacing its pixels.
        g.drawRGB(rgb, 0, width, 0, 0, width, height, true);
        Runtime.getRuntime().gc();
        return image;
    }

    /**
     * Draws a 19 px black strip along the bottom with a 17 px bar inset by one pixel; outside
     * state 0 the bar spans the full width.
     */
    private void drawProgressBar(Graphics g, String str) {
        int width;
        g.setColor(0);
        g.fillRect(0, getHeight() - 19, getWidth(), 19);
        if (this.state == 0) {
            // The loading bar creeps up one percent per paint but never passes
            // midlet.progress.
            this.progress++;
            if (this.progress >= this.midlet.progress) {
                this.progress = this.midlet.progress;
            }
            // Example: a 176 px screen with progress 50 gives an 88 px bar.
            width = (getWidth() * this.progress) / 100;
        } else {
            width = getWidth();
        }
        g.setColor(16724805);
        g.fillRect(0, (getHeight() - 19) + 1, width, 17);
        // The text blinks, shown on 4 ticks out of every 8, with its top 1 px below the strip's
        // top edge.
        if (str != null && this.frame % 8 < 4) {
            g.setFont(GameResources.getFont());
            g.setColor(16777215);
            g.drawString(str, getWidth() / 2, (getHeight() - 19) + 5 - 4, 17);
        }
    }
}
