/*
 * Runs the game through Host and checks which language it shows after each kind of start: a start
 * with true shows a menu screen where two downs and fire lead to German text, later starts with
 * false skip that screen and keep index 2, and a UNITYFORCELANGUAGE setting switches to Italian. A
 * second test leaves the menu with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start, with the language menu on the first run, a saved language or a forced one. */
public class StartTest {

    @Test
    public void firstRunAsksLanguageThenSavedOrForcedLanguageSkipsIt() throws Exception {
        Object midlet = Host.start(true);
        Host.waitForScreen(midlet, "MenuScreen");
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitForScreen(midlet, "LogoScreen");
        Host.waitForPage(midlet, 0);
        assertEquals("Hauptmen\u00fc", Host.text(midlet, 123));
        Host.exit(midlet);

        midlet = Host.start(false);
        Host.waitForPage(midlet, 0);
        assertNull(Host.get(midlet, "languageScreen"));
        assertEquals(2, Host.get(midlet, "languageIndex"));
        Host.exit(midlet);

        midlet = Host.start(false, "UNITYFORCELANGUAGE: it");
        Host.waitForPage(midlet, 0);
        assertEquals("IT", Host.get(midlet, "forcedLanguage"));
        assertEquals("Menu principale", Host.text(midlet, 123));
        Host.exit(midlet);

        // A limit of five frames a second slows the game thread to it.
        midlet = Host.startInEnglishWith("FPS_Limit: 5");
        int frames = (Integer) Host.get(midlet, "frameCount");
        Thread.sleep(2000);
        // At five frames a second, two seconds give about ten frames; the bound of 20 leaves room
        // for timing jitter yet still fails an unlimited loop.
        assertTrue((Integer) Host.get(midlet, "frameCount") - frames < 20);
    }

    @Test
    public void languageMenuRightSoftKeyQuits() throws Exception {
        Object midlet = Host.start(true);
        Host.waitForScreen(midlet, "MenuScreen");
        Host.press(Host.SOFT_RIGHT);
        Host.waitForExit(midlet);
        assertFalse((Boolean) Host.call(midlet, "hasRecord", "5"));
    }
}
