import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/** Jobs 2 to 6: the main menu and exit, options, help and about, best times, the cheats. */
public class MenuTest {

    private Object start(boolean fresh) throws Exception {
        Object midlet = Host.start(fresh, "UNITYFORCELANGUAGE: EN");
        Host.waitForPage(midlet, 0);
        return midlet;
    }

    private static Object[] items(Object midlet) throws Exception {
        return (Object[]) Host.get(Host.screen(midlet), "items");
    }

    @Test
    public void mainMenuListsItsPagesAndExitAsksFirst() throws Exception {
        Object midlet = start(true);
        assertArrayEquals(new Object[] { "Play", "Options", "Help", "About", "Exit" }, items(midlet));
        Host.press(Host.FIRE);
        Host.waitForPage(midlet, 1);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForPage(midlet, 0);
        Host.press(Host.UP, Host.FIRE);
        Host.waitForPage(midlet, 8);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForPage(midlet, 0);
        Host.exit(midlet);
    }

    @Test
    public void optionsToggleAndAreKeptAcrossARestart() throws Exception {
        Object midlet = Host.start(true);
        Host.waitForScreen(midlet, "MenuScreen");
        Host.press(Host.FIRE);
        Host.waitForPage(midlet, 0);
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitForPage(midlet, 5);
        assertArrayEquals(new Object[] { "Sound", "Music", "Vibration", "Language", "Steering", "Screen orientation" }, items(midlet));
        Host.press(Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN, Host.FIRE);
        assertFalse((Boolean) Host.get(midlet, "soundEnabled"));
        assertFalse((Boolean) Host.get(midlet, "sfxEnabled"));
        assertFalse((Boolean) Host.get(midlet, "vibrationOn"));
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitForPage(midlet, 27);
        Host.press(Host.RIGHT, Host.RIGHT, Host.FIRE);
        Host.waitForPage(midlet, 5);
        assertEquals(4.0F, Host.get(midlet, "volume"));
        Host.press(Host.UP, Host.FIRE);
        Host.waitForPage(midlet, 29);
        int width = (Integer) Host.get(Host.get(midlet, "canvas"), "width");
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitForPage(midlet, 5);
        assertTrue((Boolean) Host.get(midlet, "landscape"));
        Host.press(Host.UP, Host.UP, Host.UP, Host.FIRE);
        Host.waitForPage(midlet, 21);
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitForPage(midlet, 5);
        assertEquals("Son", items(midlet)[0]);
        Host.press(Host.SOFT_RIGHT);
        Host.exit(midlet);

        midlet = Host.start(false);
        Host.waitForPage(midlet, 0);
        assertEquals(1, Host.get(midlet, "languageIndex"));
        assertEquals(4.0F, Host.get(midlet, "volume"));
        assertFalse((Boolean) Host.get(midlet, "soundEnabled"));
        assertFalse((Boolean) Host.get(midlet, "sfxEnabled"));
        assertFalse((Boolean) Host.get(midlet, "vibrationOn"));
    }

    @Test
    public void helpShowsTheKeyMapAndAboutTheVersion() throws Exception {
        Object midlet = start(true);
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitForPage(midlet, 6);
        Host.press(Host.FIRE);
        Host.waitForPage(midlet, 19);
        Object[] lines = items(midlet);
        assertEquals("Steer left Left", lines[0]);
        assertEquals("Nitro 5 or Fire", lines[3]);
        assertEquals("Brake and right 9", lines[9]);
        assertTrue(lines.length > 10);
        Host.press(Host.SOFT_RIGHT, Host.DOWN, Host.FIRE);
        Host.waitForPage(midlet, 20);
        assertTrue(((Vector) Host.get(Host.screen(midlet), "wrappedLines")).size() > 3);
        Host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.waitForPage(midlet, 0);
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitForPage(midlet, 7);
        assertTrue(((Vector) Host.get(Host.screen(midlet), "wrappedLines")).contains("v1.0.0"));
    }

    @Test
    public void bestTimesShowAndClearAfterConfirming() throws Exception {
        Object midlet = start(true);
        ((int[]) Host.get(midlet, "bestTimes"))[2] = 75430;
        ((String[]) Host.get(midlet, "bestNames"))[2] = "ACE";
        Host.press(Host.FIRE);
        Host.waitForPage(midlet, 1);
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitForPage(midlet, 13);
        Object[] rows = items(midlet);
        assertEquals("Canal", rows[6]);
        assertEquals("ACE", rows[7]);
        assertEquals("01:15:43", rows[8]);
        assertEquals("--:--:--", rows[2]);
        Host.press(Host.SOFT_LEFT);
        Host.waitForPage(midlet, 17);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForPage(midlet, 13);
        assertEquals("01:15:43", items(midlet)[8]);
        Host.press(Host.SOFT_LEFT);
        Host.waitForPage(midlet, 17);
        Host.press(Host.SOFT_LEFT);
        Host.waitForPage(midlet, 13);
        assertEquals("--:--:--", items(midlet)[8]);
        Host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.exit(midlet);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) Host.call(midlet, "readRecord", "2")));
        assertEquals(0, in.readInt() + in.readInt() + in.readInt() + in.readInt());
    }

    @Test
    public void cheatSequencesToggleTheFiveOptions() throws Exception {
        Object midlet = start(true);
        int[][] sequences = { { Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.UP, Host.DOWN, Host.UP, Host.DOWN },
            { Host.DOWN, Host.DOWN, Host.UP, Host.UP, Host.DOWN, Host.UP, Host.DOWN, Host.UP },
            { Host.UP, Host.RIGHT, Host.DOWN, Host.LEFT, Host.UP, Host.RIGHT, Host.DOWN, Host.LEFT },
            { Host.UP, Host.LEFT, Host.DOWN, Host.RIGHT, Host.UP, Host.LEFT, Host.DOWN, Host.RIGHT },
            { Host.UP, Host.UP, Host.LEFT, Host.LEFT, Host.UP, Host.UP, Host.RIGHT, Host.RIGHT } };
        String[] names = { "Practice mode", "No time limit", "No damage", "Endless nitro", "Skip key off" };
        for (int i = 0; i < sequences.length; i++) {
            Host.press(sequences[i]);
            Host.waitForPage(midlet, 18);
            assertTrue((Boolean) Host.call(midlet, "isOptionSet", i));
            assertEquals(names[i] + " on", items(midlet)[0]);
            Host.press(Host.SOFT_LEFT);
            Host.waitForPage(midlet, 0);
        }
        Host.press(sequences[1]);
        Host.waitForPage(midlet, 18);
        assertFalse((Boolean) Host.call(midlet, "isOptionSet", 1));
        assertEquals("No time limit off", items(midlet)[0]);
    }
}
