/*
 * Plays game sounds through a two-row table of MMAPI players. Row 0 holds three WAV effects for
 * ids 0 to 2. Row 1 uses only slot 0, holding either the MIDI intro (id 3) or the low tone (id 4),
 * as recorded by introPlaying. One current sound is tracked by playing, currentGroup and
 * currentIndex: play starts a sound only when nothing is playing, while playCollision stops the
 * current one first. Player events clear playing, and an end of media can restart an intro that a
 * collision cut off, while releaseAll and reload free and rebuild every player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
    private GameMidlet midlet;
    /**
     * Indexed [group][slot], where getGroup gives the group and the slot is the id minus the
     * group's first id.
     */
    private Player[][] players;
    private Display display;
    private int sfxCount = 3; // count of sfx sounds available (ids 0..2)
    private int musicCount = 3; // count of music slots
    /**
     * The group and slot of the player last started, which playCollision stops while playing is
     * set.
     */
    private byte currentIndex;
    private byte currentGroup;
    private boolean playing;
    private boolean introPlaying;
    /**
     * Set when a collision interrupts the intro, so that endOfMedia plays the intro again.
     */
    private boolean pendingRestart;
    /**
     * While released, the slot arrays stay allocated but empty, so reload can refill them.
     */
    public boolean released;

    public SoundManager(GameMidlet gameMidlet) {
        midlet = gameMidlet;
        display = Display.getDisplay(midlet);
        playing = false;
        released = false;
        players = new Player[2][];
        players[0] = new Player[sfxCount];

        for (int i = 0; i < players[0].length; i++) {
            players[0][i] = createPlayer(0 + i);
        }

        players[1] = new Player[musicCount];
        playIntro();
    }

    // Replace current music track with intro theme
    public final void playIntro() {
        try {
            // stop and remove current music player
            try {
                // Each music player is stopped and rewound before it is deallocated and closed;
                // afterwards only slot 0 is refilled, since min(3, 1) = 1.
                for (int i = 0; i < players[1].length; i++) {
                    if (players[1][i] != null) {
                        rewind(players[1][i]);
                        players[1][i].deallocate();
                        players[1][i].close();
                        players[1][i] = null;
                    }
                }
            } catch (Exception e) {
            }

            // recreate music players using intro theme
            for (int i = 0; i < Math.min(musicCount, 1); i++) {
                players[1][i] = createPlayer(3 + i);
            }
        } catch (Exception e) {
        }

        // Set even if creating the player failed, so play still treats id 3 as the valid music id.
        introPlaying = true;
    }

    public final void playLowTone() {
        try {
            // stop and remove current music player
            try {
                for (int i = 0; i < players[1].length; i++) {
                    if (players[1][i] != null) {
                        rewind(players[1][i]);
                        players[1][i].deallocate();
                        players[1][i].close();
                        players[1][i] = null;
                    }
                }
            } catch (Exception e) {
            }

            // recreate music players using low tone
            for (int i = 0; i < Math.min(musicCount, 1); i++) {
                players[1][i] = createPlayer(4 + i);
            }
        } catch (Exception e) {
        }

        introPlaying = false;
    }

    public final void dispose() {
        for (int i = 0; i < players.length; i++) {
            for (int j = 0; j < players[i].length; j++) {
                if (players[i][j] != null) {
                    rewind(players[i][j]);
                    players[i][j].deallocate();
                    players[i][j].close();
                    players[i][j] = null;
                }
            }
        }

        display = null;
        // From here on players is null, so no other method may be called on this object.
        players = null;
        midlet = null;
        Runtime.getRuntime().gc();
    }

    public final void playCollision() {
        byte id = 0;
        byte index = 0;

        byte group = getGroup(id);

        // If something is playing, stop it immediately and, if it's the intro theme, request a restart
        if (playing) {
            try {
                players[currentGroup][currentIndex].stop();
                // Only an interrupted intro is marked for a restart; any other sound is simply cut
                // off.
                if (introPlaying && currentGroup == 1) {
                    pendingRestart = true;
                }
            } catch (Exception e) {
            }
            playing = false;
        }

        try {
            currentIndex = index;
            currentGroup = group;
            playing = true;
            // If this throws, for example because the slot is null, both playing and the restart
            // request are cleared.
            players[group][index].start();
        } catch (Exception e) {
            playing = false;
            pendingRestart = false;
        }
    }

    public final synchronized void play(byte id) {
        byte group = getGroup(id);
        boolean valid = false;
        byte index;

        // Check SFX grouping - cap by actual sfxCount length
        if (group == 0) {
            index = (byte) (id - 0);
            valid = index >= 0 && index < Math.min(sfxCount, 3);
        } else {
            // music grouping: if intro is loaded, respect intro ids; otherwise respect low tone ids
            if (introPlaying) {
                index = (byte) (id - 3);
                valid = index >= 0 && index < Math.min(musicCount, 1);
            } else {
                index = (byte) (id - 4);
                valid = index >= 0 && index < Math.min(musicCount, 1);
            }
        }

        // A request made while another sound is playing is dropped, not queued; playCollision
        // interrupts instead.
        if (!playing && valid) {
            try {
                currentIndex = index;
                currentGroup = group;
                playing = true;
                players[group][index].start();
            } catch (Throwable t) {
                playing = false;
            }
        }
    }

    public final void releaseAll() {
        released = true;

        for (int i = 0; i < players.length; i++) {
            for (int j = 0; j < players[i].length; j++) {
                if (players[i][j] != null) {
                    // Each call has its own try, so a failing stop or deallocate still lets close
                    // and the slot reset run.
                    try {
                        players[i][j].stop();
                    } catch (Exception e) {
                    }
                    try {
                        players[i][j].deallocate();
                    } catch (Exception e) {
                    }
                    try {
                        players[i][j].close();
                    } catch (Exception e) {
                    }
                    players[i][j] = null;
                }
            }
        }

        playing = false;
    }

    public final void reload() {
        if (released) {
            released = false;

            // recreate SFX
            for (int i = 0; i < players[0].length; i++) {
                players[0][i] = createPlayer(0 + i);
            }

            // recreate music according to current intro state
            if (introPlaying) {
                playIntro();
            } else {
                playLowTone();
            }
        }
    }

    public final void rewindAll() {
        for (int i = 0; i < players.length; i++) {
            for (int column = 0; column < players[i].length; column++) {
                // Rewind all SFX players; music only when the intro theme is not loaded
                if (i == 0 && players[i][column] != null) {
                    rewind(players[i][column]);
                } else if (i == 1) {
                    if (!introPlaying && players[i][column] != null) {
                        rewind(players[i][column]);
                    }
                }
            }
        }
    }

    public final void rewindTrack() {
        if (players[1][0] != null) {
            rewind(players[1][0]);
        }
    }

    public final void vibrate() {
        try {
            display.vibrate(500);
        } catch (Exception e) {
        }
    }

    // Checks whether the given sound id is the intro theme
    public final boolean isIntroId(int id) {
        switch (id) {
            case 3:
                return true;
            default:
                return false;
        }
    }

    private void rewind(Player player) {
        if (player != null) {
            try {
                // stop and the rewind each have their own try, so a player that rejects stop is
                // still reset to time 0.
                player.stop();
            } catch (Exception e) {
            }

            try {
                player.setMediaTime(0L);
            } catch (Exception e) {
            }
        }

    }

    private Player createPlayer(int id) {
        byte group = getGroup(id);
        // For example, id 2 gives /skid.wav with audio/x-wav, and id 4 gives /lowtone.mid with
        // audio/midi; ids other than 0 to 4 and 6 map to hightone.
        String path = new StringBuffer()
                .append("/")
                .append(getFileName(id))
                .append(".")
                .append(getExtension(group))
                .toString();
        String mime = getMimeType(group);
        return loadPlayer(path, mime);
    }

    private Player loadPlayer(String resource, String mime) {
        Player player = null;
        InputStream stream = null;
        try {
            // Returns null if the stream or player cannot be created; a failure after that, such
            // as a missing VolumeControl, returns the player with the remaining steps skipped.
            stream = getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(stream, mime);
            player.addPlayerListener(this);
            // Prefetch acquires resources ahead of start; each play is one pass, at volume 65 on
            // the 0 to 100 scale.
            player.prefetch();
            player.setLoopCount(1);
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(65);
        } catch (Exception ex) {
        }

        return player;
    }

    private String getFileName(int id) {
        switch (id) {
            case 0:
                return "collision";
            case 1:
                return "nos";
            case 2:
                return "skid";
            case 3:
                return "introtheme";
            case 4:
                return "lowtone";
            case 6:
                return "warningtone";
            default:
                return "hightone";
        }
    }

    private byte getGroup(int id) {
        // Ids 0 to 2 are effects; every other id, including negative ones, is music.
        switch (id) {
            case 0:
            case 1:
            case 2:
                return 0;
            default:
                return 1;
        }
    }

    private String getMimeType(int group) {
        switch (group) {
            case 0:
                return "audio/x-wav";
            default:
                return "audio/midi";
        }
    }

    private String getExtension(int group) {
        switch (group) {
            case 0:
                return "wav";
            default:
                return "mid";
        }
    }

    public final void playerUpdate(Player player, String info, Object object) {
        if (info.equals("stopped")) {
            playing = false;
        } else if (info.equals("endOfMedia")) {
            playing = false;

            // If intro was interrupted by a collision, restart it once collision finishes.
            if (pendingRestart && midlet.soundEnabled && midlet.soundSupported && introPlaying) {
                pendingRestart = false;
                play((byte) 3);
            }
        }
    }

}
