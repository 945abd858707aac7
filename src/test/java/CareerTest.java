/*
 * Drives the game end to end through the Host helper, starting the midlet, pressing keys and
 * reading the shown items and garage values, and checks them against the English strings.
 * raceFromBriefing is the shared step every race goes through, and toGarage is the opening key
 * path. Tests that need a second run exit and start the midlet again, so saved data is checked
 * across starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10, 7 and 13: the career, the quick-race lists, records across restarts and practice mode. */
public class CareerTest {

    /**
     * The opening key path to the garage list, whose three items the career test checks first.
     */
    private static void toGarage(Object midlet) throws Exception {
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 2, Host.DOWN, Host.FIRE);
    }

    /** From the briefing: details, the race ended with the '0' key, the panels, the page after. */
    private static void raceFromBriefing(Object midlet) throws Exception {
        Host.go(midlet, 11, Host.FIRE);
        Host.press(Host.FIRE);
        Object race = Host.race(midlet);
        Host.press('0');
        Host.leaveRace(midlet, race);
        Host.waitForPage(midlet, 12);
    }

    private static int garage(Object midlet, String member) throws Exception {
        return ((Number) Host.call(Host.get(midlet, "garage"), member)).intValue();
    }

    @Test
    public void careerGoesThroughItsStagesToTheCompletionMessage() throws Exception {
        Object midlet = Host.startInEnglish(true);
        toGarage(midlet);
        assertArrayEquals(new Object[] { "New career", "My car", "Progress" }, Host.items(midlet));
        Host.go(midlet, 10, Host.FIRE);
        // Before any win the career offers only the first stage's car, Harbour sprint.
        assertEquals("Harbour sprint", Host.call(Host.get(midlet, "garage"), "getCarName"));
        Host.go(midlet, 11, Host.FIRE);
        assertArrayEquals(new Object[] { "Harbour", "2 laps", "Race", "No rival", "Start time: 60 s" }, Host.items(midlet));
        Host.press(Host.SOFT_RIGHT);
        raceFromBriefing(midlet);
        assertEquals("You won! Pick your", Host.items(midlet)[0]);
        Host.go(midlet, 2, Host.FIRE);
        assertEquals("Continue", Host.items(midlet)[0]);
        Host.go(midlet, 10, Host.FIRE);
        // The first win opens a stage with two variants, and RIGHT and LEFT move between them by
        // name.
        assertEquals(2, garage(midlet, "getVariantCount"));
        Host.press(Host.RIGHT);
        assertEquals("Harbour gates", Host.call(Host.get(midlet, "garage"), "getCarName"));
        Host.press(Host.LEFT);
        assertEquals("Harbour duel", Host.call(Host.get(midlet, "garage"), "getCarName"));
        // One race before the loop and eight in it make nine; after the eighth there is no return
        // to the garage, and the completion message follows.
        for (int race = 1; race < 9; race++) {
            raceFromBriefing(midlet);
            Host.press(Host.FIRE);
            if (race < 8) {
                Host.waitForPage(midlet, 2);
                Host.go(midlet, 10, Host.FIRE);
            }
        }
        Host.waitForPage(midlet, 28);
        assertTrue(((String) Host.items(midlet)[0]).startsWith("You have won every"));
        Host.go(midlet, 26, Host.FIRE);
        assertEquals("100% complete", Host.items(midlet)[1]);
        // Together these key paths reset the career: progress goes back to 0 and the first stage's
        // car is offered again.
        Host.go(midlet, 2, Host.SOFT_RIGHT);
        Host.go(midlet, 9, Host.DOWN, Host.FIRE);
        Host.go(midlet, 2, Host.SOFT_RIGHT);
        Host.go(midlet, 9, Host.DOWN, Host.FIRE);
        Host.go(midlet, 10, Host.SOFT_LEFT);
        assertEquals(0, garage(midlet, "getProgressPercent"));
        assertEquals("Harbour sprint", Host.call(Host.get(midlet, "garage"), "getCarName"));
    }

    @Test
    public void quickRaceListsComeFromTheTableAndWhatIsUnlocked() throws Exception {
        Object midlet = Host.startInEnglish(true);
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 3, Host.FIRE);
        assertArrayEquals(new Object[] { "Race", "Checkpoints", "No contact" }, Host.items(midlet));
        Host.go(midlet, 24, Host.DOWN, Host.FIRE);
        Host.go(midlet, 3, Host.SOFT_RIGHT);
        Host.go(midlet, 23, Host.FIRE);
        // Before any wins each list holds only what is open from the start: Forward, Your car, two
        // races and Rico.
        assertArrayEquals(new Object[] { "Forward" }, Host.items(midlet));
        Host.go(midlet, 14, Host.FIRE);
        assertArrayEquals(new Object[] { "Your car" }, Host.items(midlet));
        Host.go(midlet, 15, Host.FIRE);
        assertArrayEquals(new Object[] { "Harbour sprint", "Harbour duel" }, Host.items(midlet));
        Host.go(midlet, 16, Host.DOWN, Host.FIRE);
        assertArrayEquals(new Object[] { "Rico" }, Host.items(midlet));
        Host.go(midlet, 1, Host.SOFT_RIGHT, Host.SOFT_RIGHT, Host.SOFT_RIGHT, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.go(midlet, 0, Host.SOFT_RIGHT);
        // Win the first stage and the canal duel: track 2, checkpoints, nitro and Jade unlock.
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 2, Host.DOWN, Host.FIRE);
        Host.press(Host.FIRE);
        // Four races run back to back, each ended with the '0' key through raceFromBriefing.
        for (int race = 0; race < 4; race++) {
            Host.waitForPage(midlet, 10);
            raceFromBriefing(midlet);
            Host.go(midlet, 2, Host.FIRE);
            Host.press(Host.FIRE);
        }
        Host.waitForPage(midlet, 10);
        Host.go(midlet, 1, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.go(midlet, 3, Host.FIRE);
        Host.go(midlet, 23, Host.FIRE);
        Host.go(midlet, 14, Host.FIRE);
        Host.go(midlet, 15, Host.FIRE);
        // The won canal duel joins the two races offered before, and Jade joins Rico.
        assertArrayEquals(new Object[] { "Harbour sprint", "Harbour duel", "Canal duel" }, Host.items(midlet));
        Host.go(midlet, 16, Host.DOWN, Host.FIRE);
        assertArrayEquals(new Object[] { "Rico", "Jade" }, Host.items(midlet));
        Host.go(midlet, 3, Host.SOFT_RIGHT, Host.SOFT_RIGHT, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.go(midlet, 23, Host.DOWN, Host.FIRE);
        Host.go(midlet, 0, Host.SOFT_RIGHT, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.exit(midlet);
        // On a screen one row high the list rotates, and the race on that row is the one raced.
        midlet = Host.startInEnglishWith("Screen_Height: 90");
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 3, Host.FIRE);
        Host.go(midlet, 23, Host.FIRE);
        Host.go(midlet, 14, Host.FIRE);
        Host.go(midlet, 15, Host.FIRE);
        Host.go(midlet, 16, Host.DOWN, Host.FIRE);
    }

    @Test
    public void recordsSurviveARestartAndPracticeModeUndoesItsChanges() throws Exception {
        Object midlet = Host.startInEnglish(true);
        toGarage(midlet);
        Host.go(midlet, 10, Host.FIRE);
        raceFromBriefing(midlet);
        Host.go(midlet, 2, Host.FIRE);
        Host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.exit(midlet);

        // false keeps what the first run stored: the 11 here is the single win, one ninth of 100
        // rounded down.
        midlet = Host.startInEnglish(false);
        assertEquals(11, garage(midlet, "getProgressPercent"));
        // After this UP and DOWN sequence three cars are owned; the same sequence later brings the
        // count back to one.
        Host.go(midlet, 18, Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.UP, Host.DOWN, Host.UP, Host.DOWN);
        assertEquals(3, ((byte[]) Host.call(Host.get(midlet, "garage"), "getOwnedCars")).length);
        Host.go(midlet, 0, Host.SOFT_LEFT);
        toGarage(midlet);
        Host.go(midlet, 10, Host.FIRE);
        raceFromBriefing(midlet);
        Host.go(midlet, 2, Host.FIRE);
        // The race run after the sequence lifts progress to 22, two ninths of 100 rounded down.
        assertEquals(22, garage(midlet, "getProgressPercent"));
        Host.go(midlet, 0, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.go(midlet, 18, Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.UP, Host.DOWN, Host.UP, Host.DOWN);
        // After the second sequence the win from that race is gone and progress is back at the 11
        // saved before, while record 3 exists.
        assertEquals(11, garage(midlet, "getProgressPercent"));
        assertEquals(1, ((byte[]) Host.call(Host.get(midlet, "garage"), "getOwnedCars")).length);
        assertTrue((Boolean) Host.call(midlet, "hasRecord", "3"));
    }
}
