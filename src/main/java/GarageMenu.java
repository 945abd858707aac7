import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The career and the race table. The career runs its races in three stages; within a stage the
 * player picks any race not yet won (the variants). Winning a race unlocks what its row gives, and
 * winning every race of a stage opens the next. Saved as record "3".
 */
public final class GarageMenu {

    // What a race gives when it is won (the unlock screens of RaceScene, states 9 to 15).
    private static final int NITRO = 1, RIVAL = 2, RACE_TYPE = 4, CAR = 8, REVERSED = 16, TRACK = 32;

    /**
     * One row a level: track, reversed, game mode, laps, rival count, rival character (the
     * briefer when there is no rival), stage, sectors, checkpoint stride, what a win gives.
     */
    private static final byte[][] RACES = {
        { 1, 0, 0, 2, 0, 0, 1, 0, 1, NITRO },
        { 1, 0, 0, 3, 1, 0, 1, 0, 1, TRACK },
        { 1, 0, 1, 2, 0, 1, 1, 0, 4, RACE_TYPE },
        { 2, 0, 0, 2, 1, 1, 2, 1, 1, RIVAL },
        { 1, 1, 2, 2, 1, 0, 2, 0, 1, RACE_TYPE | REVERSED },
        { 2, 0, 1, 2, 0, 0, 2, 1, 4, CAR },
        { 2, 1, 0, 3, 1, 1, 3, 1, 1, 0 },
        { 1, 1, 1, 2, 0, 1, 3, 0, 4, CAR },
        { 2, 1, 2, 3, 1, 1, 3, 1, 1, 0 } };

    /**
     * Seconds: [0] the start time, then what each lap (or, in checkpoint races, each checkpoint of
     * a row of stride entries a lap) adds.
     */
    public static final byte[][] penaltyTables = {
        { 60, 50 },
        { 60, 50, 50 },
        { 30, 8, 8, 8, 20, 8, 8, 8 },
        { 70, 60 },
        { 65, 55 },
        { 35, 9, 9, 9, 25, 9, 9, 9 },
        { 70, 60, 60 },
        { 30, 8, 8, 8, 20, 8, 8, 8 },
        { 75, 65, 65 } };

    private static final int STAGES = 3;
    /**
     * A nitro win gives 3 seconds.
     */
    private static final int NITRO_MS = 3000;
    private static final int BONUS_RATE = 100;
    private static final int MAX_CASH = 9900;
    /**
     * String ids are bases: NAME_TEXT + level, BRIEFING_TEXT + level, TRACK_TEXT + slot,
     * TAUNT_TEXT + key * 3 + pick.
     */
    private static final int NAME_TEXT = 134, BRIEFING_TEXT = 143, TRACK_TEXT = 173, LAPS_TEXT = 177,
            START_TIME_TEXT = 180,
            RIVAL_TEXT = 178, NO_RIVAL_TEXT = 179, WON_TEXT = 181, LOST_TEXT = 182, TAUNT_TEXT = 183;

    /** Bit n set: race n won. */
    private int won;
    /** The picked variant: its place among the unwon races of the current stage. */
    private int variant;
    /** The last career race run, for the page after it. */
    private int lastLevel;
    private boolean practiceMode;
    /** The career as practice found it: what is saved while practising. */
    private byte[] kept;

    public final void setPracticeMode(boolean practice) {
        // The snapshot is taken only on entering practice. toBytes returns it while practising, so
        // practice unlocks are never saved.
        if (practice && !practiceMode)
            kept = toBytes();
        practiceMode = practice;
    }

    // --- The race table ---

    public final byte getTrackNumber(int level) {
        return RACES[level][0];
    }

    public final boolean isReversed(int level) {
        return RACES[level][1] == 1;
    }

    public final byte getGameMode(int level) {
        return RACES[level][2];
    }

    public final byte getLapCount(int level) {
        return RACES[level][3];
    }

    /** 0 or 1. */
    public final int getRivalCount(int level) {
        return RACES[level][4];
    }

    public final boolean hasSectorsFor(int level) {
        return RACES[level][7] == 1;
    }

    public final int getPenaltyStride(int level) {
        return RACES[level][8];
    }

    /** The rival's character picks the taunts. */
    public final int getNoticeKey(int level) {
        return RACES[level][5];
    }

    public final String pickNotice(int key, byte pick) {
        // Three taunts per character: key 1, pick 2 gives TAUNT_TEXT + 5.
        return GameResources.getString(TAUNT_TEXT + key * 3 + pick);
    }

    public final String getOptionName(int level) {
        return GameResources.getString(NAME_TEXT + level);
    }

    /** Best-time slot i: track i / 2 + 1, reversed when i is odd. */
    public final String getTrackName(int slot) {
        // slot is (track - 1) * 2 + reversed.
        return GameResources.getString(TRACK_TEXT + slot);
    }

    public final int getBonusRate() {
        return BONUS_RATE;
    }

    public final int getMaxCash() {
        return MAX_CASH;
    }

    /** The attract demo's race: the first with these laps, mode and direction and a rival. */
    public final byte chooseAttractLevel(byte laps, int mode, byte reversed) {
        for (int i = 0; i < RACES.length; i++)
            if (RACES[i][3] == laps && RACES[i][2] == mode && RACES[i][1] == reversed && RACES[i][4] > 0)
                return (byte) i;
        return 0;
    }

    // --- The career ---

    /** A new career. */
    public final void clearSelection() {
        won = 0;
        variant = 0;
        lastLevel = 0;
    }

    public final boolean isCompleted() {
        // True when all nine bits are set, 511.
        return won == (1 << RACES.length) - 1;
    }

    public final int getProgressPercent() {
        int count = 0;
        for (int i = 0; i < RACES.length; i++)
            if (isWon(i))
                count++;
        // Integer percent: 4 of 9 gives 44.
        return count * 100 / RACES.length;
    }

    /** 1 to 3: the stage a win of the current race reaches. */
    public final int getStage() {
        int level = getCareerLevel();
        // The race's stage, plus one if winning it opens the next stage.
        return RACES[level][6] + (hasStageUnlock() ? 1 : 0);
    }

    /** 1 to 3: the first stage with a race not yet won. */
    private int currentStage() {
        for (int stage = 1; stage <= STAGES; stage++)
            for (int i = 0; i < RACES.length; i++)
                if (RACES[i][6] == stage && !isWon(i))
                    return stage;
        // With every race won, stays at the last stage.
        return STAGES;
    }

    /** After every career race. */
    public final void advance() {
        lastLevel = getCareerLevel();
    }

    /** After a won career race. */
    public final void registerWin() {
        // Marks lastLevel, so advance must run before this.
        won |= 1 << lastLevel;
        // Back to the first variant, since the won race leaves the list.
        variant = 0;
    }

    /** The race picked for the next career race. */
    public final byte getCareerLevel() {
        int[] races = variants();
        // variant is clamped only here, so a stale or out-of-range value still picks a listed
        // race.
        return (byte) races[Math.min(variant, races.length - 1)];
    }

    /** The rival character of the next career race. */
    public final byte getCareerRival() {
        return RACES[getCareerLevel()][5];
    }

    public final int getVariantCount() {
        return variants().length;
    }

    public final boolean isAtStart() {
        return variant == 0;
    }

    public final boolean isAtEnd() {
        return variant >= getVariantCount() - 1;
    }

    public final void nextVariant() {
        variant--;
    }

    public final void previousVariant() {
        variant++;
    }

    /** The character on the briefing pages. */
    public final byte getCarIndex() {
        return RACES[getCareerLevel()][5];
    }

    /** The character on the page after a race. */
    public final byte getPartsCarIndex() {
        return RACES[lastLevel][5];
    }

    public final String getCarName() {
        return getOptionName(getCareerLevel());
    }

    public final String getCarList() {
        return GameResources.getString(BRIEFING_TEXT + getCareerLevel());
    }

    public final String getPaintList() {
        int level = getCareerLevel();
        Object[] args = new Object[1];
        args[0] = Integer.toString(getLapCount(level));
        String laps = GameResources.formatMessage(GameResources.getString(LAPS_TEXT), args);
        args[0] = Integer.toString(penaltyTables[level][0]);
        String time = GameResources.formatMessage(GameResources.getString(START_TIME_TEXT), args);
        String rival = getRivalCount(level) > 0
                ? GameResources.getString(RIVAL_TEXT) + " " + GameResources.getRivalName(RACES[level][5])
                : GameResources.getString(NO_RIVAL_TEXT);
        return getTrackName((getTrackNumber(level) - 1) * 2 + RACES[level][1]) + " \n " + laps + " \n "
                + GameResources.getString(165 - getGameMode(level)) + " \n " + rival + " \n " + time;
    }

    public final String getPartsList(boolean raceWon) {
        return GameResources.getString(raceWon ? WON_TEXT : LOST_TEXT);
    }

    /** The unwon races of the current stage, in table order. */
    private int[] variants() {
        int stage = currentStage();
        int count = 0;
        int[] races = new int[RACES.length];
        for (int i = 0; i < RACES.length; i++)
            if (RACES[i][6] == stage && !isWon(i))
                races[count++] = i;
        // With the career complete, the list holds the last race so it is never empty.
        if (count == 0)
            races[count++] = RACES.length - 1;
        int[] result = new int[count];
        System.arraycopy(races, 0, result, 0, count);
        return result;
    }

    private boolean isWon(int level) {
        return (won & 1 << level) != 0;
    }

    // --- What the current career race gives if it is won ---

    private boolean gives(int what) {
        // A race gives nothing once it is won.
        return (RACES[getCareerLevel()][9] & what) != 0 && !isWon(getCareerLevel());
    }

    public final boolean hasNitroUnlock() {
        return gives(NITRO);
    }

    public final boolean hasRivalUnlock() {
        return gives(RIVAL);
    }

    public final boolean hasRaceUnlock() {
        return gives(RACE_TYPE);
    }

    public final boolean hasCarUnlock() {
        return gives(CAR);
    }

    public final boolean hasReversedUnlock() {
        return gives(REVERSED);
    }

    public final boolean hasTrackUnlock() {
        return gives(TRACK);
    }

    /** True when winning the current race finishes its stage and opens the next. */
    public final boolean hasStageUnlock() {
        int level = getCareerLevel();
        // Only when this is the stage's last unwon race and the stage is not the final one.
        return getVariantCount() == 1 && !isWon(level) && RACES[level][6] < STAGES;
    }

    /** The nitro boost a win gives, in ms. */
    public final int getNitroUnlockTime() {
        return NITRO_MS;
    }

    /** The character a win gives. */
    public final int getUnlockedRival() {
        return RACES[getCareerLevel()][5];
    }

    /** The first level on track 2, the track a win gives. */
    public final int getTrackUnlockLevel() {
        for (int i = 0; i < RACES.length; i++)
            if (RACES[i][0] == 2)
                return i;
        return 0;
    }

    /** The name of the track a win gives. */
    public final String getUnlockedTrackName() {
        return getTrackName((getTrackNumber(getTrackUnlockLevel()) - 1) * 2);
    }

    // --- What is unlocked (all of it in practice mode) ---

    private boolean unlocked(int what) {
        return unlockCount(what) > 0;
    }

    /** How many won races gave this; every kind counts as given twice in practice mode. */
    private int unlockCount(int what) {
        // The 2 makes every kind count as unlocked in practice, the second race type included.
        int count = practiceMode ? 2 : 0;
        for (int i = 0; i < RACES.length; i++)
            if (isWon(i) && (RACES[i][9] & what) != 0)
                count++;
        return count;
    }

    public final boolean hasNitro() {
        return unlocked(NITRO);
    }

    /** Race type 1 (checkpoints) in quick race. */
    public final boolean hasCheckpointRaces() {
        // Two races give RACE_TYPE: the first win opens checkpoints, the second no contact.
        return unlockCount(RACE_TYPE) >= 1;
    }

    /** Race type 2 (no contact) in quick race. */
    public final boolean hasNoContactRaces() {
        return unlockCount(RACE_TYPE) >= 2;
    }

    /** 1 or 2: the reversed direction in quick race. */
    public final int getUpgradeCount() {
        return unlocked(REVERSED) ? 1 : 0;
    }

    /** Rival characters to race in quick race. */
    public final int getRivalChoices() {
        return unlocked(RIVAL) ? 2 : 1;
    }

    /** The car models the player may drive: the player's own, then those won. */
    public final byte[] getOwnedCars() {
        // At most two won cars. Model 2 comes first, then models 0 and 1.
        int cars = Math.min(unlockCount(CAR), 2);
        byte[] ids = new byte[cars + 1];
        ids[0] = 2;
        for (int i = 0; i < cars; i++)
            ids[i + 1] = (byte) i;
        return ids;
    }

    /** Quick-race list: races of this mode and direction on the unlocked tracks. */
    public final int countRaces(int mode, int reversed) {
        int count = 0;
        for (int i = 0; i < RACES.length; i++)
            if (inQuickRace(i, mode, reversed))
                count++;
        return count;
    }

    public final byte getRaceLevel(int mode, int slot, int reversed) {
        for (int i = 0; i < RACES.length; i++)
            if (inQuickRace(i, mode, reversed) && slot-- == 0)
                return (byte) i;
        return 0;
    }

    private boolean inQuickRace(int level, int mode, int reversed) {
        // Track 1 is always listed, other tracks only after a TRACK win.
        return RACES[level][2] == mode && RACES[level][1] == reversed && (RACES[level][0] == 1 || unlocked(TRACK));
    }

    // --- Record "3" ---

    public final void load(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // Read in toBytes' order: an int, then two bytes. On short data, fields read
                // before the error keep their new values and the rest keep their old ones.
                won = dis.readInt();
                variant = dis.readByte();
                lastLevel = dis.readByte();
            } finally {
                dis.close();
            }
        } catch (Exception ex) {
        }
    }

    public final byte[] toBytes() {
        if (practiceMode)
            return kept;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(won);
            dos.writeByte(variant);
            dos.writeByte(lastLevel);
            // Closing flushes the stream before toByteArray reads it.
            dos.close();
        } catch (Exception ex) {
        }
        return bos.toByteArray();
    }

    public final void release() {
    }
}
