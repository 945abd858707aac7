/*
 * Plays whole races through Host: it picks a quick race from the menus, drives the player's car by
 * steering toward the lap line or by holding keys, and reads the race state, the cars and the HUD
 * text by reflection. The race states the tests rely on are 3 while driving, 4 once the race is
 * decided, 6 for the pause menu, 7 for the results and 20 for the error page. Some tests set
 * fields such as the remaining time or the last input time directly to reach a case quickly. The
 * last test damages resource files under target/classes and puts them back in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8, 9, 12 and 14: races, the pause menu, the attract demo, the host's pause. */
public class RaceTest {

    private static Object car(Object race) throws Exception {
        return Host.get(race, "playerCar");
    }

    /**
     * Enters the first cheat sequence, practice mode, and returns to the main menu. The checkpoint
     * and no-contact tests need it, since practice mode opens no-contact races that RulesTest
     * finds shut in a new garage.
     */
    private static void practice(Object midlet) throws Exception {
        Host.go(midlet, 18, Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.UP, Host.DOWN, Host.UP, Host.DOWN);
        Host.go(midlet, 0, Host.SOFT_LEFT);
    }

    @Test
    public void sprintIsDrivenToTheFinishAndANewBestTimeTakesAName() throws Exception {
        Object midlet = Host.startInEnglish(true);
        // Type row 0, direction 0, race 0, and -1 to skip the rival page; with two cars, the
        // player starts first of two.
        final Object race = Host.quickRace(midlet, 0, 0, 0, -1);
        assertEquals("1/2", Host.get(race, "positionText"));
        // A check that never holds lets drive run until the race leaves state 3.
        Host.drive(race, new Host.Check() {
            public boolean done() {
                return false;
            }
        });
        assertEquals(4, Host.state(race));
        // Finishing needs lap to reach 3. The field place holds the finish time in milliseconds,
        // so it must lie between 20 and 60 seconds.
        assertEquals(3, Host.get(car(race), "lap"));
        assertTrue((Boolean) Host.get(race, "playerWon"));
        int time = (Integer) Host.get(car(race), "place");
        assertTrue(time > 20000 && time < 60000);
        Host.leaveRace(midlet, race);
        Host.waitForScreen(midlet, "MessageScreen");
        // Digit keys go as their character codes, which MIDP uses for the number keys ('2' is 50).
        // The keys typed here must yield the name AK, and SOFT_LEFT confirms and leads back to
        // page 3.
        Host.go(midlet, 3, '2', '2', Host.SOFT_RIGHT, '2', '5', '5', Host.SOFT_LEFT);
        assertEquals("AK", ((String[]) Host.get(midlet, "bestNames"))[0]);
        assertEquals(time, ((int[]) Host.get(midlet, "bestTimes"))[0]);
        Host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        Host.exit(midlet);
        // The restart reads the records back: the holder of slot 0 is row 1 of the best times
        // page.
        midlet = Host.startInEnglish(false);
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 13, Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals("AK", ((Object[]) Host.get(Host.screen(midlet), "items"))[1]);
    }

    @Test
    public void checkpointGatesAddTimeAndRunningOutOfTimeLoses() throws Exception {
        Object midlet = Host.startInEnglish(true);
        practice(midlet);
        final Object race = Host.quickRace(midlet, 1, 0, 0, -1);
        // Type row 1 gives game mode 1, the checkpoint race.
        assertEquals(1, ((Number) Host.get(race, "gameMode")).intValue());
        final float before = (Float) Host.get(race, "timeRemaining");
        // drive stops once the car's checkpoint counter reaches 2, by which time a gate must have
        // added time.
        Host.drive(race, new Host.Check() {
            public boolean done() throws Exception {
                return (Integer) Host.get(car(race), "checkpoint") == 2;
            }
        });
        float after = (Float) Host.get(race, "timeRemaining");
        assertTrue(after > before);
        assertEquals("Time extended!", Host.get(race, "hudMessage"));
        // Leaving 0.1 seconds makes the clock run out within a few frames, rather than after the
        // full allowance.
        Host.set(race, "timeRemaining", 0.1F);
        Host.waitFor("the time to run out", new Host.Check() {
            public boolean done() throws Exception {
                return Host.state(race) == 4;
            }
        });
        assertEquals("Time is up!", Host.get(race, "hudMessage"));
        Host.leaveRace(midlet, race);
        // A lost race leads back to the quick race page 3, with lastRaceWon false.
        Host.waitForPage(midlet, 3);
        assertFalse((Boolean) Host.get(midlet, "lastRaceWon"));
    }

    @Test
    public void noContactRaceIsLostByTouchingTheRival() throws Exception {
        Object midlet = Host.startInEnglish(true);
        practice(midlet);
        // Type row 2, direction row 1 and rival 0 give a reversed no-contact race, mode 2.
        final Object race = Host.quickRace(midlet, 2, 1, 0, 0);
        assertTrue((Boolean) Host.get(race, "reversed"));
        assertEquals(2, ((Number) Host.get(race, "gameMode")).intValue());
        // Holding up and right with no steering correction drives into the rival; the first change
        // from state 3 must be the loss, state 4, with damage on the player's car.
        Host.hold(Host.UP);
        Host.hold(Host.RIGHT);
        Host.waitFor("contact", new Host.Check() {
            public boolean done() throws Exception {
                return Host.state(race) != 3;
            }
        });
        assertEquals(4, Host.state(race));
        assertTrue((Float) Host.call(car(race), "getDamageFraction") > 0);
        Host.release(Host.RIGHT);
        Host.release(Host.UP);
        Host.waitFor("the results", new Host.Check() {
            public boolean done() throws Exception {
                return Host.state(race) == 7;
            }
        });
        // The first wrapped results line explains the loss.
        assertTrue(((String[]) Host.get(race, "wrappedLines"))[0].startsWith("You touched"));
    }

    @Test
    public void pauseMenuResumesChangesSettingsAndQuits() throws Exception {
        Object midlet = Host.startInEnglish(true);
        final Object race = Host.quickRace(midlet, 0, 0, 1, 0);
        // SOFT_LEFT during the race opens the pause menu, state 6; transitionPhase 1 marks it as
        // settled, as Host checks for menu pages.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("the pause menu", new Host.Check() {
            public boolean done() throws Exception {
                return Host.state(race) == 6 && ((Number) Host.get(race, "transitionPhase")).intValue() == 1;
            }
        });
        // The clock must hold still for half a second while paused.
        float clock = (Float) Host.get(race, "timeRemaining");
        Thread.sleep(500);
        assertEquals(clock, Host.get(race, "timeRemaining"));
        // FIRE on the first row resumes the race.
        Host.press(Host.FIRE);
        Host.waitFor("the race again", new Host.Check() {
            public boolean done() throws Exception {
                return Host.state(race) == 3;
            }
        });
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("the pause menu", new Host.Check() {
            public boolean done() throws Exception {
                return Host.state(race) == 6 && ((Number) Host.get(race, "transitionPhase")).intValue() == 1;
            }
        });
        // DOWN and FIRE open the settings page 16. On it, the next row toggles vibration and the
        // one after opens steering, 19, where LEFT and FIRE set -2.0.
        Host.press(Host.DOWN, Host.FIRE);
        // States are checked right after press with no wait, because press returns only after two
        // frames have begun past the key's release.
        assertEquals(16, Host.state(race));
        Host.press(Host.DOWN, Host.FIRE);
        assertFalse((Boolean) Host.get(midlet, "vibrationOn"));
        Host.press(Host.DOWN, Host.FIRE);
        assertEquals(19, Host.state(race));
        Host.press(Host.LEFT, Host.FIRE);
        assertEquals(-2.0F, Host.get(midlet, "steeringSensitivity"));
        // Three DOWNs from there reach the language page 21; two SOFT_RIGHTs climb back to the
        // pause menu.
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(21, Host.state(race));
        Host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        assertEquals(6, Host.state(race));
        // Two rows down is page 17. After SOFT_RIGHT back, three rows down opens the quit
        // confirmation 18, and SOFT_RIGHT declines it.
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(17, Host.state(race));
        Host.press(Host.SOFT_RIGHT, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(18, Host.state(race));
        assertEquals("Are you sure?", ((String[]) Host.get(race, "menuItems"))[0]);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(6, Host.state(race));
        // Three rows down, FIRE, then SOFT_LEFT confirms quitting, which returns to the quick race
        // page 3.
        Host.go(midlet, 3, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE, Host.SOFT_LEFT);
    }

    @Test
    public void idleMainMenuStartsTheDemoAndAKeyEndsIt() throws Exception {
        Object midlet = Host.startInEnglish(true);
        // Backdating the main menu's last input by 46 seconds makes it idle long enough to start
        // the attract demo without waiting.
        Host.set(Host.screen(midlet), "lastInputTime", System.currentTimeMillis() - 46000);
        Host.waitForScreen(midlet, "RaceScene");
        final Object race = Host.screen(midlet);
        assertTrue((Boolean) Host.get(race, "isAttract"));
        // Both cars above speed 5 with no keys held shows the demo is driving itself.
        Host.waitFor("both cars to drive", new Host.Check() {
            public boolean done() throws Exception {
                return (Float) Host.get(car(race), "forwardSpeed") > 5 && (Float) Host.get(Host.get(race, "rivalCar"), "forwardSpeed") > 5;
            }
        });
        // A key ends the demo; FIRE must bring back the main menu.
        Host.go(midlet, 0, Host.FIRE);
    }

    @Test
    public void hostPauseOpensThePauseMenuAndABrokenTrackOrSplineFileShowsTheErrorPage() throws Exception {
        Object midlet = Host.startInEnglish(true);
        final Object race = Host.quickRace(midlet, 0, 0, 0, -1);
        // The host pause switches the race to the pause menu, state 6, before pauseApp returns, so
        // no wait is needed.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(6, Host.state(race));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Host.press(Host.FIRE);
        Host.waitFor("the race again", new Host.Check() {
            public boolean done() throws Exception {
                return Host.state(race) == 3;
            }
        });
        Host.press(Host.SOFT_LEFT);
        // Quits the race back to page 3, the race type page that errorPage starts from.
        Host.go(midlet, 3, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE, Host.SOFT_LEFT);
        java.io.File track = new java.io.File("target/classes/track1.m3g");
        java.io.File moved = new java.io.File("target/track1.m3g.moved");
        // Moving the track file out of target/classes, where the host loads the game from, makes
        // the next race fail to load. The finally block puts the file back for the other tests
        // even if a check fails.
        assertTrue(track.renameTo(moved));
        try {
            errorPage(midlet);
        } finally {
            moved.renameTo(track);
        }
        // errorPage ends the game, so it is started again, without wiping, for the second broken
        // file.
        midlet = Host.startInEnglish(false);
        Host.go(midlet, 1, Host.FIRE);
        Host.go(midlet, 3, Host.FIRE);
        java.nio.file.Path splines = java.nio.file.Paths.get("target/classes/splines.dat");
        byte[] whole = java.nio.file.Files.readAllBytes(splines);
        // Only the first 200 bytes of the spline data are kept, so reading it fails part way; the
        // full bytes are written back afterwards.
        java.nio.file.Files.write(splines, java.util.Arrays.copyOf(whole, 200));
        try {
            errorPage(midlet);
        } finally {
            java.nio.file.Files.write(splines, whole);
        }
    }

    /** From the race type page, starts the first race, which fails to load; the error page quits. */
    private static void errorPage(Object midlet) throws Exception {
        // The race type, direction and race pages are each confirmed with FIRE on their first row,
        // as quickRace does with every row at 0.
        Host.go(midlet, 23, Host.FIRE);
        Host.go(midlet, 14, Host.FIRE);
        Host.go(midlet, 15, Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitForScreen(midlet, "RaceScene");
        final Object broken = Host.screen(midlet);
        Host.waitFor("the error page", new Host.Check() {
            public boolean done() throws Exception {
                // State 20 is the error page; its SOFT_RIGHT quits the game, which waitForExit
                // confirms.
                return Host.state(broken) == 20;
            }
        });
        Host.press(Host.SOFT_RIGHT);
        Host.waitForExit(midlet);
    }
}
