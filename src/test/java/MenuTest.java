/*
 * Drives the menus through Host as a player would. Each test starts the game, presses keys and
 * waits for a menu page by its state number, then reads rows and settings from the game's fields
 * by reflection. Every test's first start wipes the saved records, so it begins from defaults.
 * Starting again without wiping reloads what the earlier run wrote, which is how the settings and
 * best-time records are checked.
 */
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

    @Test
    public void mainMenuListsItsPagesAndExitAsksFirst() throws Exception {
        Object midlet = Host.startInEnglish(true);
        assertArrayEquals(new Object[] { "Play", "Options", "Help", "About", "Exit" }, Host.items(midlet));
        // A host pause must free the sound, read from the released flag of the game's sound
        // object; startApp then resumes the game so the key presses below are handled.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) Host.get(Host.get(midlet, "sound"), "released"));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 0, Host.SOFT_RIGHT);
        // UP from the first row, Play, wraps to Exit, whose page 8 asks first. SOFT_RIGHT there
        // declines and returns to page 0. Host.exit takes the same path but confirms with
        // SOFT_LEFT.
        Host.go(midlet, 8, Host.UP, Host.FIRE);
        Host.go(midlet, 0, Host.SOFT_RIGHT);
        Host.exit(midlet);
    }

    @Test
    public void optionsToggleAndAreKeptAcrossARestart() throws Exception {
        Object midlet = Host.start(true);
        // Without the forced language, the game opens on a MenuScreen first, and FIRE there leads
        // to the main menu, page 0.
        Host.waitForScreen(midlet, "MenuScreen");
        Host.go(midlet, 0, Host.FIRE);
        Host.go(midlet, 5, Host.DOWN, Host.FIRE);
        assertArrayEquals(new Object[] { "Sound", "Music", "Vibration", "Language", "Steering", "Screen orientation" }, Host.items(midlet));
        // The cursor starts on Sound: FIRE, DOWN, FIRE, DOWN, FIRE switches off the first three
        // rows in turn, leaving the cursor on Vibration.
        Host.press(Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN, Host.FIRE);
        assertFalse((Boolean) Host.get(midlet, "soundEnabled"));
        assertFalse((Boolean) Host.get(midlet, "musicEnabled"));
        assertFalse((Boolean) Host.get(midlet, "vibrationOn"));
        // Two DOWNs from Vibration reach Steering, page 27; two RIGHTs and FIRE there give a
        // sensitivity of 4.0 and return to the options.
        Host.go(midlet, 27, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.go(midlet, 5, Host.RIGHT, Host.RIGHT, Host.FIRE);
        assertEquals(4.0F, Host.get(midlet, "steeringSensitivity"));
        // UP from where the cursor was left opens page 29; DOWN and FIRE there turn landscape on.
        Host.go(midlet, 29, Host.UP, Host.FIRE);
        int width = (Integer) Host.get(Host.get(midlet, "canvas"), "width");
        Host.go(midlet, 5, Host.DOWN, Host.FIRE);
        assertTrue((Boolean) Host.get(midlet, "landscape"));
        // Page 21 lists the languages; DOWN and FIRE pick the second, after which the first
        // options row reads Son instead of Sound.
        Host.go(midlet, 21, Host.UP, Host.UP, Host.UP, Host.FIRE);
        Host.go(midlet, 5, Host.DOWN, Host.FIRE);
        assertEquals("Son", Host.items(midlet)[0]);
        Host.press(Host.SOFT_RIGHT);
        Host.exit(midlet);

        // Started without wiping and without the forced language, so languageIndex 1 and the other
        // values can only come from the records saved in the first run.
        midlet = Host.start(false);
        Host.waitForPage(midlet, 0);
        assertEquals(1, Host.get(midlet, "languageIndex"));
        assertEquals(4.0F, Host.get(midlet, "steeringSensitivity"));
        assertFalse((Boolean) Host.get(midlet, "soundEnabled"));
        assertFalse((Boolean) Host.get(midlet, "musicEnabled"));
        assertFalse((Boolean) Host.get(midlet, "vibrationOn"));
    }

    @Test
    public void helpShowsTheKeyMapAndAboutTheVersion() throws Exception {
        Object midlet = Host.startInEnglish(true);
        Host.go(midlet, 6, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.go(midlet, 19, Host.FIRE);
        Object[] lines = Host.items(midlet);
        assertEquals("Steer left Left", lines[0]);
        assertEquals("Nitro 5 or Fire", lines[3]);
        assertEquals("Brake and right 9", lines[9]);
        assertTrue(lines.length > 10);
        // SOFT_RIGHT goes back to page 6, then the second row opens page 20, whose text must wrap
        // into more than three lines.
        Host.go(midlet, 20, Host.SOFT_RIGHT, Host.DOWN, Host.FIRE);
        assertTrue(((Vector) Host.get(Host.screen(midlet), "wrappedLines")).size() > 3);
        Host.go(midlet, 0, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        // From Play, three DOWNs reach About; its text must carry v1.0.0, from the MIDlet-Version
        // 1.0.0 that Host.start writes into the descriptor.
        Host.go(midlet, 7, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        assertTrue(((Vector) Host.get(Host.screen(midlet), "wrappedLines")).contains("v1.0.0"));
    }

    @Test
    public void bestTimesShowAndClearAfterConfirming() throws Exception {
        // Best times are milliseconds shown as minutes, seconds and hundredths: the 75430 put into
        // slot 2 below reads 01:15:43. Rows come three to a track (name, holder, time), so slot 2
        // fills rows 6 to 8.
        Object midlet = Host.startInEnglish(true);
        ((int[]) Host.get(midlet, "bestTimes"))[2] = 75430;
        ((String[]) Host.get(midlet, "bestNames"))[2] = "ACE";
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 13, Host.DOWN, Host.DOWN, Host.FIRE);
        Object[] rows = Host.items(midlet);
        assertEquals("Canal", rows[6]);
        assertEquals("ACE", rows[7]);
        assertEquals("01:15:43", rows[8]);
        assertEquals("--:--:--", rows[2]);
        // SOFT_LEFT asks on page 17; SOFT_RIGHT there cancels and the time stays, while SOFT_LEFT
        // twice confirms the clear.
        Host.go(midlet, 17, Host.SOFT_LEFT);
        assertEquals("Are you sure?", Host.items(midlet)[0]);
        Host.go(midlet, 13, Host.SOFT_RIGHT);
        assertEquals("01:15:43", Host.items(midlet)[8]);
        Host.go(midlet, 17, Host.SOFT_LEFT);
        Host.go(midlet, 13, Host.SOFT_LEFT);
        assertEquals("--:--:--", Host.items(midlet)[8]);
        Host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.exit(midlet);
        // The record is read through the game's own readRecord after the game has ended, so the
        // clear must have reached the record store and not only the arrays.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) Host.call(midlet, "readRecord", "2")));
        assertEquals(0, in.readInt() + in.readInt() + in.readInt() + in.readInt());
    }

    @Test
    public void cheatSequencesToggleTheFiveOptions() throws Exception {
        Object midlet = Host.startInEnglish(true);
        int[][] sequences = { { Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.UP, Host.DOWN, Host.UP, Host.DOWN },
            { Host.DOWN, Host.DOWN, Host.UP, Host.UP, Host.DOWN, Host.UP, Host.DOWN, Host.UP },
            { Host.UP, Host.RIGHT, Host.DOWN, Host.LEFT, Host.UP, Host.RIGHT, Host.DOWN, Host.LEFT },
            { Host.UP, Host.LEFT, Host.DOWN, Host.RIGHT, Host.UP, Host.LEFT, Host.DOWN, Host.RIGHT },
            { Host.UP, Host.UP, Host.LEFT, Host.LEFT, Host.UP, Host.UP, Host.RIGHT, Host.RIGHT } };
        String[] names = { "Practice mode", "No time limit", "No damage", "Endless nitro", "Skip key off" };
        // Each eight-key sequence on the main menu opens page 18, sets option i and names it with
        // on; SOFT_LEFT returns to page 0 before the next sequence.
        for (int i = 0; i < sequences.length; i++) {
            Host.go(midlet, 18, sequences[i]);
            assertTrue((Boolean) Host.call(midlet, "isOptionSet", i));
            assertEquals(names[i] + " on", Host.items(midlet)[0]);
            Host.go(midlet, 0, Host.SOFT_LEFT);
        }
        // Entering the second sequence again switches its option back off.
        Host.go(midlet, 18, sequences[1]);
        assertFalse((Boolean) Host.call(midlet, "isOptionSet", 1));
        assertEquals("No time limit off", Host.items(midlet)[0]);
    }
}
