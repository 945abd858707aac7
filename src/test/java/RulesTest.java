/*
 * Checks the rule code directly rather than through the screens. It builds a GarageMenu and calls
 * its career methods, and it reads the key map on the game object. In a running race, it sets
 * splits, laps and damage to test gap messages, ranking and wrecks. All calls go through
 * Host.call, which picks a method by name and argument count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: the career table and unlocks, the key map, the cars' race rules. */
public class RulesTest {

    private static Object call(Object o, String name, Object... args) throws Exception {
        return Host.call(o, name, args);
    }

    /**
     * Goes through Number so that methods returning any numeric type can be compared as int.
     */
    private static int num(Object o, String name, Object... args) throws Exception {
        return ((Number) Host.call(o, name, args)).intValue();
    }

    private static boolean flag(Object o, String name) throws Exception {
        return (Boolean) Host.call(o, name);
    }

    /**
     * One career win: advance, then registerWin.
     */
    private static void win(Object garage) throws Exception {
        call(garage, "advance");
        call(garage, "registerWin");
    }

    @Test
    public void careerVariantsUnlocksListsAndRecord() throws Exception {
        Object midlet = Host.startInEnglish(true);
        // GarageMenu is loaded through the game's class loader, which the host fills from
        // target/classes, and built with its no-argument constructor; the game must be started
        // first for that loader to exist.
        Object garage = midlet.getClass().getClassLoader().loadClass("GarageMenu").newInstance();
        assertEquals(3, num(garage, "getVariantCount"));
        assertTrue(flag(garage, "hasNitroUnlock"));
        assertFalse(flag(garage, "hasStageUnlock"));
        assertEquals(2, num(garage, "countRaces", 0, 0));
        // Stepping to the previous variant must give career level 1 and a track unlock.
        call(garage, "previousVariant");
        assertEquals(1, num(garage, "getCareerLevel"));
        assertTrue(flag(garage, "hasTrackUnlock"));
        // Each win moves the expected state on: first level 0 with three races for type 0, then a
        // stage unlock at stage 2, then checkpoint races at level 3 and 33 percent.
        win(garage);
        assertEquals(0, num(garage, "getCareerLevel"));
        assertEquals(3, num(garage, "countRaces", 0, 0));
        assertEquals(3, num(garage, "getRaceLevel", 0, 2, 0));
        win(garage);
        assertTrue(flag(garage, "hasStageUnlock"));
        assertEquals(2, num(garage, "getStage"));
        assertFalse(flag(garage, "hasCheckpointRaces"));
        win(garage);
        assertTrue(flag(garage, "hasCheckpointRaces"));
        assertFalse(flag(garage, "hasNoContactRaces"));
        assertEquals(3, num(garage, "getCareerLevel"));
        assertEquals(33, num(garage, "getProgressPercent"));
        assertEquals(1, ((byte[]) call(garage, "getOwnedCars")).length);

        // toBytes and load must round-trip: a new garage loaded from the saved bytes reports the
        // same 33 percent and level 3.
        byte[] saved = (byte[]) call(garage, "toBytes");
        Object loaded = garage.getClass().newInstance();
        call(loaded, "load", (Object) saved);
        assertEquals(33, num(loaded, "getProgressPercent"));
        assertEquals(3, num(loaded, "getCareerLevel"));

        // Practice mode lists owned cars 2, 0 and 1, allows two rivals and opens no-contact races.
        // A win in it leaves toBytes unchanged, yet after practice is switched off progress reads
        // 44, eleven above the saved 33.
        call(garage, "setPracticeMode", true);
        assertArrayEquals(new byte[] { 2, 0, 1 }, (byte[]) call(garage, "getOwnedCars"));
        assertEquals(2, num(garage, "getRivalChoices"));
        assertTrue(flag(garage, "hasNoContactRaces"));
        win(garage);
        assertArrayEquals(saved, (byte[]) call(garage, "toBytes"));
        call(garage, "setPracticeMode", false);
        assertEquals(44, num(garage, "getProgressPercent"));

        // Each level's penalty table holds penaltyStride entries per lap, so its length is
        // lapCount times stride.
        byte[][] tables = (byte[][]) Host.get(garage, "penaltyTables");
        for (int level = 0; level < tables.length; level++)
            assertEquals(num(garage, "getLapCount", level) * num(garage, "getPenaltyStride", level), tables[level].length);
    }

    @Test
    public void keyMapParsesEachKindAndMatchesKeysStatesAndActions() throws Exception {
        Object midlet = Host.startInEnglish(true);
        // The first index picks an entry and the second a kind of binding: entry 4 holds key code
        // 53 (the 5 key in MIDP) as its first kind and game action 8 (Canvas.FIRE) as its second.
        int[][][] map = (int[][][]) Host.get(midlet, "keyMappings");
        assertArrayEquals(new int[] { 53 }, map[4][0]);
        assertArrayEquals(new int[] { 8 }, map[4][1]);
        assertArrayEquals(new int[] { 2 }, map[0][2]);
        assertArrayEquals(new int[] { -7 }, map[13][0]);
        // hasKeyBinding needs bit 2 in the mask: 2 | 64 is 66 and matches, while 64 alone does
        // not.
        assertTrue((Boolean) call(midlet, "hasKeyBinding", 0, 2, 2 | 64));
        assertFalse((Boolean) call(midlet, "hasKeyBinding", 0, 2, 64));
        // matchesKey accepts either a key code or a game action. -5 with action 8 matches entry
        // 11, and 53 matches it even with an unknown action, while 56 with action 6 does not match
        // entry 7.
        assertTrue((Boolean) call(midlet, "matchesKey", 11, -5, 8));
        assertTrue((Boolean) call(midlet, "matchesKey", 11, 53, -9999));
        assertFalse((Boolean) call(midlet, "matchesKey", 7, 56, 6));
        assertEquals(10, ((String[]) Host.get(midlet, "controlHelpLines")).length);
    }

    @Test
    public void lapsGapsRankAndCrash() throws Exception {
        Object midlet = Host.startInEnglish(true);
        // Quick race row 1 with rival 0, so two cars race.
        final Object race = Host.quickRace(midlet, 0, 0, 1, 0);
        final Object player = Host.get(race, "playerCar");
        final Object rival = Host.get(race, "rivalCar");
        // Driving stops just past z 10, over the start line.
        Host.drive(race, new Host.Check() {
            public boolean done() throws Exception {
                return (Float) Host.get(player, "z") > 10;
            }
        });
        assertEquals("the start line before half a lap is no lap", 1, Host.get(player, "lap"));

        ((int[][]) Host.get(player, "splits"))[1] = new int[] { 5000, 12000 };
        ((int[][]) Host.get(rival, "splits"))[1] = new int[] { 5600, 12900 };
        ((int[][]) Host.get(player, "splits"))[2] = new int[] { 4000, 0 };
        ((int[][]) Host.get(rival, "splits"))[2] = new int[] { 4100, 0 };
        // Row 1 of the splits: the player's 5000 against the rival's 5600 is 600 ms, shown as
        // -00:00:60 in minutes, seconds and hundredths.
        call(race, "announceGap", true, 1, 0);
        assertEquals("Gap -00:00:60", Host.get(race, "hudMessage"));
        // With the first argument false and row 2, the expected gap is a whole second, +00:01:00.
        call(race, "announceGap", false, 2, 0);
        assertEquals("Gap +00:01:00", Host.get(race, "hudMessage"));

        // Rank follows laps: raising only the player's lap to 2 puts the player first within a few
        // frames, and swapping the laps puts the rival ahead.
        Host.set(player, "lap", 2);
        Host.waitFor("the player to lead", new Host.Check() {
            public boolean done() throws Exception {
                return (Integer) Host.get(player, "rank") == 1 && (Integer) Host.get(rival, "rank") == 2;
            }
        });
        Host.set(player, "lap", 1);
        Host.set(rival, "lap", 2);
        Host.waitFor("the rival to lead", new Host.Check() {
            public boolean done() throws Exception {
                return (Integer) Host.get(player, "rank") == 2;
            }
        });

        // Seven impacts with zero arguments must wreck the car; the race then ends in state 4 with
        // the wreck message.
        for (int i = 0; i < 7; i++)
            call(player, "applyImpact", 0.0F, 0.0F, 0.0F);
        assertTrue((Boolean) call(player, "isCrashed"));
        Host.waitFor("the wreck to end the race", new Host.Check() {
            public boolean done() throws Exception {
                return Host.state(race) == 4;
            }
        });
        assertEquals("Your car is wrecked!", Host.get(race, "hudMessage"));
    }
}
