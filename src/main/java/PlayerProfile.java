import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player's cash and the part bits of the player's car (bit layout: see
 * GameResources.updateVisibleParts). Saved as record "1".
 */
public final class PlayerProfile {

    /** What the garage lets a practice player spend; nothing of it is saved. */
    private static final int PRACTICE_CASH = 99999;

    public int currentPart;
    private int cash;
    private boolean practiceMode;
    /** The profile as practice found it: what is saved while practising. */
    private int keptCash;
    private int keptPart;

    public final int getCash() {
        // In practice the garage sees a fixed sum, whatever cash holds.
        return practiceMode ? PRACTICE_CASH : cash;
    }

    /** Adds the cash a race paid out. */
    public final void recordRace(int raceCash) {
        // Also called with a negative amount to pay for parts.
        cash += raceCash;
    }

    /** A new career: no cash and the default parts. */
    public final void clearPending() {
        cash = 0;
        currentPart = 0;
    }

    public final void setPracticeMode(boolean practice) {
        // Only entering practice stores the values, so a repeated call cannot overwrite them with
        // practice changes.
        if (practice && !practiceMode) {
            keptCash = cash;
            keptPart = currentPart;
        }
        practiceMode = practice;
    }

    public final void load(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // A short or failed read is swallowed. Fields read before the failure keep their
                // new values and the rest keep their old ones; for example, 4 bytes set only cash.
                cash = dis.readInt();
                currentPart = dis.readInt();
            } finally {
                dis.close();
            }
        } catch (Exception ex) {
        }
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // While practising, the stored values are written, so practice never changes the saved
            // record.
            dos.writeInt(practiceMode ? keptCash : cash);
            dos.writeInt(practiceMode ? keptPart : currentPart);
            dos.close();
        } catch (Exception ex) {
        }
        // If writing fails, the bytes written so far are returned.
        return bos.toByteArray();
    }
}
