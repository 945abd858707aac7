/*
 * Earns cash with one race, spends it on the garage car screen, then restarts to check that the
 * part word and cash were saved and how the raced car's nodes render.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the garage car screen buys and fits parts and paint with the career's cash. */
public class GarageTest {

    private static int cash(Object midlet) throws Exception {
        return (Integer) Host.call(Host.get(midlet, "profile"), "getCash");
    }

    @Test
    public void partsAreBoughtWithRaceCashAndKeptAfterARestart() throws Exception {
        Object midlet = Host.startInEnglish(true);
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 2, Host.DOWN, Host.FIRE);
        Host.go(midlet, 10, Host.FIRE);
        Host.go(midlet, 11, Host.FIRE);
        Host.press(Host.FIRE);
        Object race = Host.race(midlet);
        Host.drive(race, new Host.Check() {
            public boolean done() {
                return false;
            }
        });
        Host.leaveRace(midlet, race);
        Host.waitForScreen(midlet, "MessageScreen");
        Host.go(midlet, 12, Host.SOFT_LEFT);
        int cash = cash(midlet);
        // The bounds make the buys below come out as checked: at least 4500 pays for slot 0 at
        // value 3, and less than 8100 = 4500 + 3600 leaves too little for slot 1 at value 3.
        assertTrue("cash " + cash, cash > 4500 && cash < 8100);
        Host.go(midlet, 2, Host.FIRE);
        Host.go(midlet, 22, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitForScreen(midlet, "LoadingScreen");
        Object screen = Host.screen(midlet);
        // Three RIGHT presses take slot 0 from its default 0 to 3, so the fit costs 1500 * 3 =
        // 4500.
        Host.press(Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.FIRE);
        assertEquals("Fitted!", Host.get(screen, "message"));
        assertEquals(cash - 4500, cash(midlet));
        Host.press(Host.DOWN, Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertEquals(3600, Host.call(screen, "price"));
        Host.press(Host.FIRE);
        assertEquals("Not enough cash!", Host.get(screen, "message"));
        assertEquals(cash - 4500, cash(midlet));
        // Four DOWN presses move from slot 1 to slot 5 (shift 10), dropping the unbought choice;
        // one RIGHT picks 1 for 200, so 4700 is spent in all.
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.RIGHT, Host.FIRE);
        // Slot 0's value 3 in the low bits and slot 5's value 1 at bit 10: 1027.
        int parts = 3 | 1 << 10;
        assertEquals(parts, Host.get(Host.get(midlet, "profile"), "currentPart"));
        assertEquals(cash - 4700, cash(midlet));
        Host.go(midlet, 2, Host.SOFT_RIGHT);
        Host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.exit(midlet);

        midlet = Host.startInEnglish(false);
        assertEquals(parts, Host.get(Host.get(midlet, "profile"), "currentPart"));
        assertEquals(cash - 4700, cash(midlet));
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 2, Host.DOWN, Host.FIRE);
        Host.go(midlet, 10, Host.FIRE);
        Host.go(midlet, 11, Host.FIRE);
        Host.press(Host.FIRE);
        race = Host.race(midlet);
        Object car = Host.get(race, "playerGroup");
        // With the saved parts, node 2000 of the raced player group renders and node 2001 does
        // not.
        assertTrue((Boolean) Host.call(Host.call(car, "find", 2000), "isRenderingEnabled"));
        assertFalse((Boolean) Host.call(Host.call(car, "find", 2001), "isRenderingEnabled"));
    }
}
