import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: the start, with the language menu on the first run, a saved language or a forced one. */
public class StartTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void firstRunPicksLanguageThenLogosLeadToMainMenu() throws Exception {
        Object midlet = Host.start(home.getRoot());
        Host.waitForScreen(midlet, "MenuScreen");
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitForScreen(midlet, "LogoScreen");
        Host.waitForPage(midlet, 0);
        assertEquals(2, Host.get(midlet, "languageIndex"));
        assertEquals("Hauptmen\u00fc", Host.text(midlet, 123));
    }
}
