/*
 * A five-row menu drawn on a canvas, with its labels read once from a text resource into a
 * five-by-four table. Nothing happens until start sets the visible flag. setKeyCode and
 * clearKeyCode store the current key, and each update turns it into at most one action per press:
 * moving the wrapping selection, passing the selected row to changeLanguage, or quitting. paint
 * draws the rows, a highlight bar and a footer with the selected row's two soft-key texts.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Scene, CommandListener {

    /**
     * Column 0 of each row is the menu entry, and columns 2 and 3 are the left and right footer
     * texts shown while that row is selected.
     */
    public static final String[][] labels = loadLabels();
    private Font font;
    private GameMidlet midlet;
    private GameCanvas2 view;
    private int footerHeight;
    private int selected;
    private int keyCode;
    private int lastKey;
    /**
     * Counts the updates for which the current key has been seen; an action fires only while it is
     * 0, so a held key acts once.
     */
    private int repeatCount;
    private boolean visible;

    public MenuScreen(GameMidlet gameMidlet, GameCanvas2 canvas) {
        Command[][] optionCommands = {
            {new Command(labels[0][2], 4, 0), new Command(labels[0][3], 7, 0)},
            {new Command(labels[1][2], 4, 0), new Command(labels[1][3], 7, 0)},
            {new Command(labels[2][2], 4, 0), new Command(labels[2][3], 7, 0)},
            {new Command(labels[3][2], 4, 0), new Command(labels[3][3], 7, 0)},
            {new Command(labels[4][2], 4, 0), new Command(labels[4][3], 7, 0)}
        };

        font = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 16);
        midlet = gameMidlet;
        view = canvas;
        // -9999 means no key; lastKey starts at the same value, so the first real press counts as
        // a change.
        keyCode = -9999;
        lastKey = -9999;
        footerHeight = font.getHeight() + 1;
    }

    public final void dispose() {
        // Cleared first so that update and paint return early instead of using the references
        // nulled below.
        visible = false;
        midlet = null;
        font = null;
        view = null;
    }

    public final void update() {
        if (!visible) {
            return;
        }

        int gameAction = -9999;

        if (keyCode != -9999) {
            // getGameAction throws for a code that is not a valid key, and gameAction then stays
            // -9999.
            try {
                gameAction = view.getGameAction(keyCode);
            } catch (Exception ignored) {
            }
        }

        // A different key from the last update, including a release to -9999, restarts the count,
        // so a newly pressed key acts at once.
        if (lastKey != keyCode) {
            repeatCount = 0;
        }
        lastKey = keyCode;

        // Each branch acts only when repeatCount was 0 before its increment. For example, a key
        // held for three updates acts on the first and is ignored on the next two. Keys 12 and 13
        // are tested ahead of the navigation keys.
        if (midlet.matchesKey(12, keyCode, gameAction) && repeatCount++ == 0) {
            selectOption();
        } else if (midlet.matchesKey(13, keyCode, gameAction) && repeatCount++ == 0) {
            confirm();
        } else if (repeatCount++ == 0) {
            if (midlet.matchesKey(11, keyCode, gameAction)) {
                selectOption();
            } else if (midlet.matchesKey(7, keyCode, gameAction)) {
                // Moving past either end wraps: from row 0 this gives -1, which becomes 4; in the
                // branch below, row 4 gives 5, which becomes 0.
                if (--selected < 0) {
                    selected = 4;
                }
            } else if (midlet.matchesKey(8, keyCode, gameAction) && ++selected >= 5) {
                selected = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }

        // For example, with a 240x320 view and a 14-pixel font, the menu is 200 wide at x 20, the
        // highlight is 16 high with a 1-pixel offset, rows are 18 apart, and the first row starts
        // at y (320 - 90) / 2 = 115.
        int menuWidth = getWidth() - 40;
        int menuX = (getWidth() - menuWidth) / 2;
        int selectionHeight = font.getHeight() + 2;
        int selectionYOffset = (selectionHeight - font.getHeight()) / 2;
        int lineSpacing = font.getHeight() + 4;
        int menuY = (getHeight() - 5 * lineSpacing) / 2;

        // Clear background
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setFont(font);

        // Draw selection highlight
        g.setColor(255);
        g.fillRect(menuX, menuY - selectionYOffset + selected * lineSpacing, menuWidth, selectionHeight);

        // Draw menu options
        for (int i = 0; i < 5; i++) {
            if (i == selected) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.drawString(labels[i][0], getWidth() / 2, menuY + i * lineSpacing, Graphics.HCENTER | Graphics.TOP);
        }

        drawFooter(g);
    }

    public final void setKeyCode(int key) {
        keyCode = key;
    }

    public final void clearKeyCode(int key) {
        keyCode = -9999;
    }

    public final void start() {
        visible = true;
    }

    public final void stop() {
        visible = false;
    }

    public final boolean isActive() {
        return visible;
    }

    public final int getWidth() {
        return view.width;
    }

    public final int getHeight() {
        return view.height;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    private void selectOption() {
        midlet.changeLanguage(selected);
    }

    private void confirm() {
        midlet.quit();
    }

    private void drawFooter(Graphics g) {
        g.setFont(GameResources.getFont());
        g.setColor(16777215);
        g.fillRect(0, getHeight() - footerHeight, getWidth(), footerHeight);
        g.setColor(0);
        g.drawLine(0, getHeight() - footerHeight - 1, getWidth(), getHeight() - footerHeight - 1);

        g.setFont(font);
        // The selected row's soft-key texts sit on the bottom edge, aligned left and right.
        g.drawString(labels[selected][2], 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(labels[selected][3], getWidth() - 2, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static String[][] loadLabels() {
        String[][] result = new String[5][4];
        // Lines are used in row order, so row i, column j comes from line i * 4 + j; with fewer
        // than 20 lines the indexing throws during class initialization.
        String[] lines = readLines("/languagetext.txt");

        int lineIndex = 0;
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = lines[lineIndex++];
            }
        }

        Runtime.getRuntime().gc();
        return result;
    }

    private static String[] readLines(String resourcePath) {
        InputStream stream = null;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();

        // Any exception, such as a missing resource, ends reading silently, and the lines
        // collected so far are returned.
        try {
            stream = new Object().getClass().getResourceAsStream(resourcePath);

            int b = stream.read();
            // Each byte becomes one char, with no multi-byte decoding.
            char c = (char) b;

            while (b != -1) {
                if (c == '\n') {
                    // On a line feed, store the trimmed line and start a new one
                    lines.addElement(line.toString().trim());
                    line = new StringBuffer();
                } else {
                    line.append(c);
                }
                b = stream.read();
                c = (char) b;
            }

            // Add the last line
            String lastLine = line.toString().trim();
            // The text after the final line feed is always added, so a file ending in a newline
            // yields an empty last entry.
            lines.addElement(lastLine);

            stream.close();
        } catch (Exception e) {
        }

        // Convert Vector to String array
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }
}
