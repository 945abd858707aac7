/*
 * Keeps the typed name in a StringBuffer capped at eight characters. update takes one action per
 * new key press: raw digit codes go to tap, which runs a multi-tap cycle timed by the clock, and
 * the other keys go through the midlet's key matching to erase, finish, step or append. paint
 * draws the wrapped prompt, the name with a blinking underscore and the soft key bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The name entry after a new best time. The keypad spells the name: 2 to 9 step through their
 * letters (the same key again within a second changes the last letter), up and down change the
 * last letter, right starts a new letter and 0 adds a space; the right soft key erases a letter
 * and select or the left soft key ends the entry with midlet.setBestName.
 */
public final class MessageScreen implements Scene {

    /**
     * Indexed by digit: 1 has no letters, so tap ignores it, and 0 gives a space.
     */
    private static final String[] KEY_LETTERS = { " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
    private static final int MAX_LENGTH = 8;
    private static final long MULTI_TAP_MS = 1000L;

    private GameMidlet midlet;
    private GameCanvas2 canvas;
    private String[] promptLines;
    private StringBuffer name = new StringBuffer();
    private int keyCode = -9999;
    private int lastKeyCode = -9999;
    private int lastTapKey = -1;
    private long lastTapTime;
    private int frame;
    private boolean active;

    public MessageScreen(GameMidlet midlet, GameCanvas2 canvas, String prompt) {
        this.midlet = midlet;
        this.canvas = canvas;
        GameResources.setTightSpacing(false);
        // Same spacing setting as paint uses, so the wrapped widths match the drawn text; ten
        // pixels of margin in all.
        promptLines = GameResources.wrapText(prompt, canvas.width - 10);
    }

    public final void update() {
        if (!active)
            return;
        frame++;
        int key = keyCode;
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
        // Raw digit codes are tested before any game action, so a digit types a letter even where
        // the device also maps it to a direction.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            tap(key - Canvas.KEY_NUM0);
        } else if (midlet.matchesKey(13, key, action)) {
            if (name.length() > 0)
                name.setLength(name.length() - 1);
            // Forgetting the tap key makes the next press of the same digit start a new letter
            // instead of changing the one before it.
            lastTapKey = -1;
        } else if (midlet.matchesKey(12, key, action) || midlet.matchesKey(11, key, action)) {
            active = false;
            // Trimmed, so leading and trailing spaces are dropped; the name passed on may be
            // empty.
            midlet.setBestName(name.toString().trim());
        } else if (midlet.matchesKey(7, key, action)) {
            stepLetter(1);
        } else if (midlet.matchesKey(8, key, action)) {
            stepLetter(-1);
        } else if (midlet.matchesKey(10, key, action)) {
            lastTapKey = -1;
            if (name.length() < MAX_LENGTH)
                name.append('A');
        }
    }

    /** A digit key: a new letter, or the next letter of the same key within the tap time. */
    private void tap(int digit) {
        String letters = KEY_LETTERS[digit];
        if (letters.length() == 0)
            return;
        long now = System.currentTimeMillis();
        // Example: 2 gives A, 2 again within 1000 ms gives B, then C, then A again, since the
        // index wraps mod 3; a full name still cycles its last letter, as that replaces rather
        // than appends.
        if (digit == lastTapKey && now - lastTapTime < MULTI_TAP_MS && name.length() > 0) {
            // If the last letter is not in this key's set, indexOf gives -1 and the cycle restarts
            // at the set's first letter.
            int next = (letters.indexOf(name.charAt(name.length() - 1)) + 1) % letters.length();
            name.setCharAt(name.length() - 1, letters.charAt(next));
        } else if (name.length() < MAX_LENGTH) {
            name.append(letters.charAt(0));
        }
        lastTapKey = digit;
        lastTapTime = now;
    }

    /** Up and down run the last letter through A to Z. */
    private void stepLetter(int step) {
        lastTapKey = -1;
        if (name.length() == 0) {
            name.append('A');
            return;
        }
        char c = name.charAt(name.length() - 1);
        // Adding 26 keeps the remainder non-negative: A stepped by -1 gives Z, Z stepped by +1
        // gives A; a space or other non-letter becomes A.
        c = c < 'A' || c > 'Z' ? 'A' : (char) ('A' + (c - 'A' + step + 26) % 26);
        name.setCharAt(name.length() - 1, c);
    }

    public final void paint(Graphics g) {
        if (!active)
            return;
        int width = canvas.width;
        int height = canvas.height;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        GameResources.setTightSpacing(false);
        int y = 20;
        for (int i = 0; i < promptLines.length; i++) {
            GameResources.drawTextAligned(g, promptLines[i], width / 2, y, 17);
            y += GameResources.getLineHeight() + 2;
        }
        y += 10;
        GameResources.drawBorderBar(g, y, GameResources.getLineHeight() + 6, width);
        // The underscore shows for 4 of every 8 frames, and frame only advances in an active
        // update.
        String shown = name.toString() + (frame % 8 < 4 ? "_" : "");
        GameResources.drawTextAligned(g, shown, width / 2, y + 3, 17);
        int barHeight = GameResources.getTextHeight() + 1;
        g.setColor(0xFFFFFF);
        g.fillRect(0, height - barHeight, width, barHeight);
        g.setFont(GameResources.getFont());
        g.setColor(0);
        g.drawString(GameResources.getString(22), 2, height - 1, 36);
        g.drawString(GameResources.getString(217), width - 2, height - 1, 40);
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

    public final void dispose() {
        active = false;
        midlet = null;
        canvas = null;
        promptLines = null;
        name = null;
    }
}
