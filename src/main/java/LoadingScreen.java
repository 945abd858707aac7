/*
 * Builds a small M3G world in the constructor (grey background, a light, a raised camera tilted
 * down, and a copy of the chosen car's group), then lets the scene loop drive it. update turns the
 * copy and acts once per new key press, buy rewrites two bits of the part word and charges the
 * profile, and paint draws the title bar, the 3D view, the cash and one row per slot. All three do
 * nothing until start sets the active flag; stop and dispose clear it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.World;

/**
 * The garage's car screen: the car chosen on the model-choice page turns above a list of the part
 * slots of the part bits (see GameResources.updateVisibleParts). Up and down pick a slot, left and
 * right pick what goes in it, select buys and fits it with the profile's cash, and the right soft
 * key returns to the garage page.
 */
public final class LoadingScreen implements Scene {

    /** Each slot's bit shift, and its price for each of its values 1 to 3 (0 is the default). */
    private static final int[] SHIFTS = { 0, 6, 4, 2, 8, 10 };
    /**
     * Indexed by slot like SHIFTS; a choice of n costs n times the slot's price, so slot 0 at
     * value 3 costs 1500 * 3 = 4500.
     */
    private static final int[] PRICES = { 1500, 1200, 1000, 800, 300, 200 };
    private static final int SLOT_TEXT = 190, TITLE_TEXT = 189, SHORT_TEXT = 196, FITTED_TEXT = 197, NONE_TEXT = 202;

    private GameMidlet midlet;
    private GameCanvas2 canvas;
    private Image background;
    private Graphics3D graphics3D;
    private World world;
    private Group model;
    private String message = "";
    private int parts;
    private int slot;
    private int choice;
    /**
     * -9999 marks no key; keyCode is the key now held, lastKeyCode the one the previous update
     * saw.
     */
    private int keyCode = -9999;
    private int lastKeyCode = -9999;
    private boolean active;

    public LoadingScreen(GameMidlet midlet, GameCanvas2 canvas, int parts, Image background) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.parts = parts;
        this.background = background;
        choice = value(0);
        graphics3D = Graphics3D.getInstance();
        world = new World();
        Background back = new Background();
        back.setColor(0x7F7F7F);
        world.setBackground(back);
        Light light = new Light();
        light.setMode(128);
        world.addChild(light);
        Camera camera = new Camera();
        camera.setPerspective(50.0F, canvas.width / (canvas.height / 2.0F), CameraSettings.nearClip, CameraSettings.farClip);
        camera.setTranslation(0.0F, 2.0F, 5.5F);
        camera.postRotate(19.98F, -1.0F, 0.0F, 0.0F);
        world.addChild(camera);
        world.setActiveCamera(camera);
        showModel();
    }

    /**
     * The shown copy is what update rotates, so a fresh duplicate also starts again from the
     * group's own orientation.
     */
    private void showModel() {
        if (model != null)
            world.removeChild(model);
        model = (Group) GameResources.playerGroups[midlet.carModel].duplicate();
        world.addChild(model);
    }

    /** The slot's value in the part bits, 0 to 3. */
    private int value(int s) {
        // Example: with parts 1027 (3 | 1 << 10), slot 0 reads 3 and slot 5, shift 10, reads 1.
        return (parts >> SHIFTS[s]) & 3;
    }

    /** What the choice costs: nothing for what is fitted or for the default. */
    private int price() {
        // Choosing the fitted value or 0 is free, so a slot can go back to its default at no cost;
        // otherwise slot 1 at choice 3 costs 1200 * 3 = 3600, whatever is fitted now.
        return choice == value(slot) || choice == 0 ? 0 : PRICES[slot] * choice;
    }

    public final void update() {
        if (!active)
            return;
        model.postRotate(10.0F, 0.0F, -1.0F, 0.0F);
        int key = keyCode;
        // A held key stays in keyCode, so it acts only on the first update that sees it; a release
        // writes -9999, which resets lastKeyCode and lets the same key act again.
        if (key == lastKeyCode || key == -9999) {
            lastKeyCode = key;
            return;
        }
        lastKeyCode = key;
        int action = -9999;
        try {
            action = canvas.getGameAction(key);
        } catch (Exception ex) {
        }
        if (midlet.matchesKey(13, key, action)) {
            active = false;
            midlet.returnToMainMenu();
        } else if (midlet.matchesKey(12, key, action) || midlet.matchesKey(11, key, action)) {
            buy();
        } else if (midlet.matchesKey(7, key, action)) {
            // Adding the length before the modulo keeps the result non-negative: from slot 0 it
            // wraps to slot 5, and the unbought choice is dropped for that slot's fitted value.
            slot = (slot + SHIFTS.length - 1) % SHIFTS.length;
            choice = value(slot);
            message = "";
        } else if (midlet.matchesKey(8, key, action)) {
            slot = (slot + 1) % SHIFTS.length;
            choice = value(slot);
            message = "";
        } else if (midlet.matchesKey(9, key, action)) {
            choice = (choice + 3) % 4;
            message = "";
        } else if (midlet.matchesKey(10, key, action)) {
            choice = (choice + 1) % 4;
            message = "";
        }
    }

    /** Fits the choice if the cash covers it, and pays for it. */
    private void buy() {
        int price = price();
        if (price > midlet.profile.getCash()) {
            message = GameResources.getString(SHORT_TEXT);
            return;
        }
        int old = parts;
        // Shifts bind tighter than &, and & tighter than |, so the slot's two bits are cleared and
        // then set to the choice: parts 3, slot 5 (shift 10), choice 1 gives 3 | 1024 = 1027.
        parts = parts & ~(3 << SHIFTS[slot]) | choice << SHIFTS[slot];
        // recordRace adds its argument to the cash, so a negative price pays for the part; a free
        // choice leaves the cash as it is.
        midlet.profile.recordRace(-price);
        midlet.profile.currentPart = parts;
        // Group 2 gets the new bits along with the old ones; the shown copy was duplicated
        // earlier, so it is rebuilt only when model 2 is the one on screen.
        GameResources.updateVisibleParts(GameResources.playerGroups[2], parts, old, false);
        if (midlet.carModel == 2)
            showModel();
        message = GameResources.getString(FITTED_TEXT);
        midlet.playSound((byte) 0);
    }

    public final void paint(Graphics g) {
        if (!active)
            return;
        int width = canvas.width;
        int height = canvas.height;
        int line = GameResources.getLineHeight() + 2;
        if (background == null) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        } else {
            g.drawImage(background, 0, 0, 20);
        }
        GameResources.setTightSpacing(false);
        GameResources.drawBorderBar(g, 0, line, width);
        GameResources.drawTextAligned(g, GameResources.getString(TITLE_TEXT), width / 2, 1, 17);
        int viewHeight = height / 3;
        try {
            // The 3D view is clipped to the band under the title bar, a third of the screen tall.
            g.setClip(0, line, width, viewHeight);
            graphics3D.bindTarget(g);
            graphics3D.render(world);
        } catch (Exception ex) {
        } finally {
            // Released in finally so the Graphics is not left bound if render throws, and the full
            // clip is restored for the 2D drawing after it.
            graphics3D.releaseTarget();
            g.setClip(0, 0, width, height);
        }
        int y = line + viewHeight + 2;
        g.drawImage(GameResources.dollarImage, 4, y, 20);
        GameResources.drawNumber(g, midlet.profile.getCash(), 6 + GameResources.dollarImage.getWidth(), y);
        y += Math.max(GameResources.dollarImage.getHeight(), GameResources.getDigitHeight()) + 2;
        for (int s = 0; s < SHIFTS.length; s++) {
            // Only the selected row shows the pending choice; the others show what is fitted.
            int shown = s == slot ? choice : value(s);
            String text = GameResources.getString(SLOT_TEXT + s) + ": "
                    + (shown == 0 ? GameResources.getString(NONE_TEXT) : Integer.toString(shown));
            if (s == slot) {
                g.setColor(0x007898);
                g.fillRect(0, y - 1, width, line);
                if (price() > 0)
                    GameResources.drawTextAligned(g, "$" + price(), width - 4, y, 24);
            }
            GameResources.drawText(g, text, 4, y);
            y += line;
        }
        GameResources.drawTextAligned(g, message, width / 2, y + 2, 17);
        int barHeight = GameResources.getTextHeight() + 1;
        g.setColor(0xFFFFFF);
        g.fillRect(0, height - barHeight, width, barHeight);
        g.setFont(GameResources.getFont());
        g.setColor(0);
        // Soft key labels in the bottom corners: anchor 36 is BOTTOM | LEFT, 40 is BOTTOM | RIGHT.
        g.drawString(GameResources.getString(200), 2, height - 1, 36);
        g.drawString(GameResources.getString(11), width - 2, height - 1, 40);
    }

    public final void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public final void clearKeyCode(int keyCode) {
        this.keyCode = -9999;
    }

    public final void start() {
        active = true;
        midlet.resumeSound();
    }

    public final void stop() {
        active = false;
    }

    /**
     * With active false, update and paint return before touching the nulled references.
     */
    public final void dispose() {
        active = false;
        midlet = null;
        canvas = null;
        background = null;
        graphics3D = null;
        world = null;
        model = null;
    }
}
