/*
 * Runs a mobile racing game as a MIDlet: startup puts a canvas on screen, starts a frame thread
 * that ticks and repaints whatever screen the canvas holds, and loads language, sound,
 * screen-size, frame-rate and key settings from app properties and JAR text resources. Screens
 * move in sequence (language menu, logo, main menu, loading, race, message) through
 * canvas.setScreen, and the screens being left are released, usually followed by a
 * garbage-collection request. Persistent data sits in single-record RMS stores named "0" (sound
 * and steering settings), "1" (profile), "2" (best times and names), "3" (garage), "4" and "5"
 * (language index). Race results come back through onRaceFinished, which updates profile, garage
 * and best times before going to the menu or to name entry. Key bindings parsed from
 * keymappings.txt are held in keyMappings and queried by the screens through matchesKey,
 * hasKeyBinding and getKeyBindings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implementing Runnable lets this object act both as the MIDlet lifecycle target and as the body
 * of the frame thread that startGameThread creates.
 */
public class GameMidlet extends MIDlet implements Runnable {
    public static final int[][] CHEAT_SEQUENCES = {
        { 7, 7, 8, 8, 7, 8, 7, 8 }, { 8, 8, 7, 7, 8, 7, 8, 7 }, { 7, 10, 8, 9, 7, 10, 8, 9 },
        { 7, 9, 8, 10, 7, 9, 8, 10 }, { 7, 7, 9, 9, 7, 7, 10, 10 } };
    /** Control indices listed, in this order, in the controls help text. */
    private static final int[] CONTROL_IDS = { 2, 3, 1, 4, 6, 5, 14, 15, 16, 17 };

    /**
     * Non-null from the start of a race until showMainMenu or releaseScreens disposes it; after a
     * new best time it stays set behind the message screen, so showMainMenu can still read
     * isQuickRace.
     */
    private RaceScene raceScene;
    public PlayerProfile profile;
    public GarageMenu garage;
    private LoadingScreen loadingScreen;
    private MenuScreen2 mainMenu;
    private LogoScreen logoScreen;
    private MenuScreen languageScreen;
    private MessageScreen messageScreen;
    private GameCanvas2 canvas;
    private SoundManager sound;
    private Thread gameThread = null;
    private Image backgroundImage;
    private Image landscapeImage;
    private Image portraitImage;
    private RecordStore recordStore = null;
    public String forcedLanguage = null;
    /**
     * Indexed [control 0..17][input type][n], where input type 0 holds raw key codes, 1 holds game
     * actions and 2 holds key-state bits; loadKeyMappings replaces the whole array, so anyone
     * holding the old reference must be given the new one.
     */
    private int[][][] keyMappings;
    /**
     * Four lap times in milliseconds, two per track (forward, reversed); 0 marks an empty slot.
     * bestNames runs parallel to it.
     */
    public int[] bestTimes;
    public String[] bestNames;
    public String[] controlHelpLines;
    public float steeringSensitivity;
    public float fps;
    /**
     * frameTimeAccum sums frame-to-frame gaps over 20 frames to compute fps; currentTime and
     * lastTime are the clock readings either side of each gap.
     */
    private long frameTimeAccum;
    private long currentTime;
    private long lastTime;
    /**
     * Length of the single sleep the run loop takes while paused, plus 5 ms; read from Sound_Pause
     * in soundproperties.txt, default 0.
     */
    private long soundPauseMs;
    /**
     * Target milliseconds per frame from FPS_Limit; the run loop never goes below 50 ms whatever
     * this holds.
     */
    public int frameDelay;
    private int frameCount;
    public int languageIndex;
    public boolean landscape;
    /**
     * Slot written by the most recent new best time, so setBestName can attach the entered name to
     * it.
     */
    private int bestTimeSlot;
    private int screenWidth;
    private int screenHeight;
    public int carModel;
    public int progress;
    public boolean vibrationSupported;
    public boolean soundSupported;
    public boolean networkSupported;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean vibrationOn;
    private boolean lastRaceWon;
    public boolean practiceMode;
    private boolean noTimeLimit;
    private boolean noDamage;
    private boolean endlessNitro;
    private boolean skipKeyOff;
    public boolean letterbox;
    private boolean careerCompleted;
    private boolean paused;
    /**
     * Set when a garage record existed at load time or a career race starts; saveSettings writes
     * record 3 only while it is true.
     */
    private boolean garageLoaded;
    /**
     * True from the moment a race scene is created until initGame has loaded its assets; pauseApp
     * uses it to tell a loading race from a running one.
     */
    private boolean inGame;

    /**
     * The canvas is shown and painted before anything else loads so the display has content, and
     * the frame thread starts before initLanguage so the canvas keeps ticking while the blocking
     * loads run on this thread.
     */
    public final void startup() {
        progress = 0;
        garageLoaded = false;
        canvas = new GameCanvas2(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.repaint();
        canvas.serviceRepaints();
        startGameThread();
        initLanguage();
    }

    public final void initLanguage() {
        try {
            // With the property absent getAppProperty returns null, the equalsIgnoreCase call
            // throws, and the catch leaves forcedLanguage null. The loop does not break, so if
            // several labels match, the last index wins.
            String lang = getAppProperty("UNITYFORCELANGUAGE");
            for (int i = 0; i < MenuScreen.labels.length; i++)
                if (lang.equalsIgnoreCase(MenuScreen.labels[i][1])) {
                    forcedLanguage = lang.toUpperCase();
                    languageIndex = i;
                }
        } catch (Exception ex) {
        }
        boolean savedLanguage = false;
        // A forced language overrides the saved one; record 5 holds the language index in its
        // first byte.
        if (forcedLanguage == null && hasRecord("5")) {
            savedLanguage = true;
            languageIndex = readRecord("5")[0];
        }
        // Key mappings load before either branch, because loadGameData builds the control help
        // lines from them.
        loadKeyMappings();
        // With a known language it goes straight to loading; otherwise the language menu is shown
        // and changeLanguage later runs the same load sequence.
        if (forcedLanguage != null || savedLanguage) {
            showLogoScreen();
            setProgress(10);
            GameResources.loadLanguageSection(languageIndex);
            setProgress(20);
            loadGameData();
            return;
        } else {
            showLanguageMenu();
            return;
        }
    }

    /**
     * Runs on the caller's thread and steps the logo progress bar from 30 to 100 as each stage
     * finishes, so stages that come later can rely on earlier ones (sound manager before settings,
     * key mappings before help lines).
     */
    public final void loadGameData() {
        loadSoundProperties();
        setProgress(30);
        sound = new SoundManager(this);
        setProgress(40);
        GameResources.loadDigits();
        setProgress(50);
        loadScreenSize();
        canvas.setScreenSize(screenWidth, screenHeight);
        setProgress(60);
        loadFpsLimit();
        setProgress(70);
        // Needs keyMappings from loadKeyMappings, which initLanguage has already run.
        refreshControlHelpLines();
        setProgress(80);
        practiceMode = false;
        noTimeLimit = false;
        noDamage = false;
        endlessNitro = false;
        skipKeyOff = false;
        profile = new PlayerProfile();
        profile.setPracticeMode(practiceMode);
        // The part index from before loading is kept so updateVisibleParts can switch from the
        // default part to the one restored from record 1.
        int playerPart = profile.currentPart;
        if (hasRecord("1"))
            profile.load(readRecord("1"));
        GameResources.updateVisibleParts(GameResources.playerGroups[2], profile.currentPart, playerPart, false);
        garage = new GarageMenu();
        garage.setPracticeMode(practiceMode);
        // An existing garage record counts as a loaded garage, so saveSettings will keep rewriting
        // it.
        if (hasRecord("3")) {
            garageLoaded = true;
            garage.load(readRecord("3"));
        }
        loadBestTimes();
        setProgress(90);
        try {
            // Each capability flag needs the property to equal "Y" exactly; a missing property
            // throws on equals and the catch picks the default.
            soundSupported = getAppProperty("Sound-support").equals("Y");
        } catch (Exception ex) {
            soundSupported = false;
        }
        try {
            vibrationSupported = getAppProperty("Vibration").equals("Y");
        } catch (Exception ex) {
            vibrationSupported = false;
        }
        try {
            networkSupported = getAppProperty("Network-support").equals("Y");
        } catch (Exception ex) {
            networkSupported = false;
        }
        try {
            letterbox = getAppProperty("Letterbox-view").equals("Y");
        } catch (Exception ex) {
            // Unlike the other flags, letterbox defaults to true when the property is missing.
            letterbox = true;
        }
        // Saved settings from record 0 take precedence; the Sound-default property is only
        // consulted on a first run, and music then follows the sound choice.
        if (hasRecord("0")) {
            loadSettings(readRecord("0"));
        } else {
            try {
                soundEnabled = getAppProperty("Sound-default").equals("On");
            } catch (Exception ex) {
                soundEnabled = false;
            }
            musicEnabled = soundEnabled;
            vibrationOn = true;
            steeringSensitivity = 0.0F;
        }
        // The final step to 100 and logoScreen.begin happen only when a logo screen exists to
        // continue from there.
        if (logoScreen != null) {
            setProgress(100);
            logoScreen.begin();
        }
        // The garage starts on the player's own car, model 2.
        carModel = 2;
    }

    /**
     * Updates and synchronously repaints only while the logo screen is current; calls at any other
     * time leave progress unchanged.
     */
    public final void setProgress(int p) {
        if (logoScreen != null && (canvas.currentScreen instanceof LogoScreen)) {
            progress = p;
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Called with the index picked on the language menu; mirrors the saved-language path of
     * initLanguage, starting with the logo screen that also disposes the language menu.
     */
    public final void changeLanguage(int langIndex) {
        languageIndex = langIndex;
        showLogoScreen();
        setProgress(10);
        GameResources.loadLanguageSection(languageIndex);
        setProgress(20);
        loadGameData();
    }

    public final void showLanguageMenu() {
        languageScreen = new MenuScreen(this, canvas);
        canvas.setScreen(languageScreen);
    }

    /**
     * Landscape passes the canvas width and height as they are, portrait swaps them. Key mappings
     * and help lines are rebuilt for the new orientation, and a running race scene gets the new
     * arrays because loadKeyMappings replaces keyMappings rather than editing it.
     */
    public final void setLandscape(boolean b) {
        if (landscape != b) {
            landscape = b;
            if (landscape) {
                canvas.setScreenSize(canvas.getWidth(), canvas.getHeight());
                if (mainMenu != null)
                    mainMenu.backgroundImage = landscapeImage;
            } else {
                canvas.setScreenSize(canvas.getHeight(), canvas.getWidth());
                if (mainMenu != null)
                    mainMenu.backgroundImage = portraitImage;
            }
            loadKeyMappings();
            if (raceScene != null)
                raceScene.keyMappings = keyMappings;
            refreshControlHelpLines();
            if (raceScene != null)
                raceScene.controlHelpLines = controlHelpLines;
        }
    }

    /**
     * The language menu is released before the logo screen is built so its memory can be reclaimed
     * first.
     */
    public final void showLogoScreen() {
        if (languageScreen != null) {
            languageScreen.dispose();
            languageScreen = null;
            Runtime.getRuntime().gc();
        }
        logoScreen = new LogoScreen(this, canvas);
        canvas.setScreen(logoScreen);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * The main menu is stopped and released before the loading screen is built, which receives the
     * player's current part and the menu background image.
     */
    public final void showLoadingScreen() {
        if (mainMenu != null) {
            mainMenu.stop();
            mainMenu.release();
            mainMenu = null;
            Runtime.getRuntime().gc();
        }
        loadingScreen = new LoadingScreen(this, canvas, profile.currentPart, backgroundImage);
        canvas.setScreen(loadingScreen);
    }

    public final void returnToMainMenu() {
        showMainMenu(backgroundImage);
    }

    /**
     * Called when a race ends. Example: a forward run on track 2 gives index (2-1)*2 = 2; reversed
     * gives 3. A time is recorded only for gameType 0, a non-zero elapsedMs, and a slot that is
     * empty or slower.
     */
    public final void onRaceFinished(boolean didWin, int cash, int track, int elapsedMs, byte gameType) {
        lastRaceWon = didWin;
        profile.recordRace(cash);
        boolean quickRace = raceScene.isQuickRace;
        // Completion is sampled before advance and registerWin so the change caused by this race
        // can be detected.
        boolean wasCompleted = garage.isCompleted();
        careerCompleted = false;
        sound.playIntro();
        // Quick races neither advance the garage nor save anything; only real races change
        // records 1 and 3.
        if (!quickRace)
            garage.advance();
        if (didWin && !quickRace) {
            garage.registerWin();
            // careerCompleted is set only on the race that first moves the garage from not
            // completed to completed.
            if (!wasCompleted && garage.isCompleted())
                careerCompleted = true;
        }
        if (!quickRace) {
            writeRecord("1", profile.toBytes());
            writeRecord("3", garage.toBytes());
        }
        // Each track has two slots, forward and reversed: track 1 uses 0 and 1, track 2 uses 2
        // and 3. bestTimes holds four entries, so track must be 1 or 2.
        int index = (track - 1) * 2;
        if (raceScene.reversed)
            index++;
        // Kept for setBestName, which the message screen calls after the player enters a name.
        bestTimeSlot = index;
        // Example: stored 0 and elapsed 71000 records 71000; stored 65000 and elapsed 63000
        // replaces it; elapsed 0 never records. Best times are written to storage only by
        // saveSettings.
        if (gameType == 0 && (elapsedMs < bestTimes[index] || bestTimes[index] == 0) && elapsedMs != 0) {
            bestTimes[index] = elapsedMs;
            // The race scene is only stopped, not disposed, so it remains available behind the
            // message screen.
            raceScene.stop();
            showMessageScreen();
            return;
        } else {
            showMainMenu(backgroundImage);
            return;
        }
    }

    public final void showMessageScreen() {
        // The message screen shows localized string 83 and hands the entered text to setBestName.
        messageScreen = new MessageScreen(this, canvas, GameResources.getString(83));
        canvas.setScreen(messageScreen);
    }

    /**
     * Uses the slot from the last onRaceFinished; the name is held in memory until saveSettings
     * persists record 2.
     */
    public final void setBestName(String s) {
        bestNames[bestTimeSlot] = s;
        returnToMainMenu();
    }

    /**
     * The flags read from the current screen and raceScene must be taken first, since the release
     * steps below clear them.
     */
    public final void showMainMenu(Image image) {
        boolean finishWin = false;
        boolean finishContinue = false;
        // Coming back from the loading screen opens the garage view of the new menu.
        boolean finishUseGarage = canvas.currentScreen instanceof LoadingScreen;
        // Captured before any screen is released below, because the current screen and
        // raceScene are cleared further on.
        boolean returnToMenu = (canvas.currentScreen instanceof RaceScene) && raceScene != null && raceScene.isQuickRace
                || (canvas.currentScreen instanceof MessageScreen) && raceScene != null && raceScene.isQuickRace;
        backgroundImage = image;
        if (logoScreen != null) {
            logoScreen.stop();
            logoScreen.release();
            logoScreen = null;
            Runtime.getRuntime().gc();
        }
        if (messageScreen != null) {
            messageScreen.dispose();
            messageScreen = null;
            Runtime.getRuntime().gc();
        }
        if (loadingScreen != null) {
            loadingScreen.dispose();
            loadingScreen = null;
            Runtime.getRuntime().gc();
        }
        // Attract runs return silently; any other race restarts sound 3 through playSound, which
        // applies the music or sound settings.
        if (raceScene != null) {
            boolean notAttract = !raceScene.isAttract;
            // Only a finished normal race, neither attract nor quick, leads to the win or lose
            // prompt built from lastRaceWon and careerCompleted.
            finishContinue = !raceScene.isAttract && !raceScene.isQuickRace;
            raceScene.dispose();
            raceScene = null;
            Runtime.getRuntime().gc();
            if (notAttract)
                playSound((byte) 3);
        }
        mainMenu = new MenuScreen2(this, canvas, image);
        // Priority order: a finished normal race shows the prompt, a return from loading shows the
        // submenu, a quick race return shows the race types.
        if (finishContinue)
            mainMenu.showPrompt(lastRaceWon, careerCompleted);
        else if (finishUseGarage)
            mainMenu.showGarage();
        else if (returnToMenu)
            mainMenu.showRaceTypes();
        canvas.setScreen(mainMenu);
    }

    /**
     * inGame is set before initGame loads assets and cleared by it, so a pauseApp arriving during
     * loading asks the scene to restart instead of opening a pause menu.
     */
    public final void startQuickRace(byte level, byte rival, byte car) {
        System.out.println("Enter showArcadeGame");
        releaseScreens();
        raceScene = new RaceScene(this, canvas, backgroundImage, keyMappings, profile.currentPart, car, rival, level,
                false, true, noDamage, noTimeLimit, endlessNitro);
        canvas.setScreen(raceScene);
        inGame = true;
        sound.playLowTone();
        initGame();
    }

    /**
     * Same as a quick race but with car, rival and level all fixed at 0.
     */
    public final void startNewGame() {
        releaseScreens();
        raceScene = new RaceScene(this, canvas, backgroundImage, keyMappings, profile.currentPart, (byte) 0, (byte) 0,
                (byte) 0, false, true, noDamage, noTimeLimit, endlessNitro);
        canvas.setScreen(raceScene);
        inGame = true;
        sound.playLowTone();
        initGame();
    }

    /**
     * The attract run uses car 2, rival 1 and a level chosen by the garage, and plays no starting
     * tone.
     */
    public final void startAttract() {
        releaseScreens();
        raceScene = new RaceScene(this, canvas, backgroundImage, keyMappings, profile.currentPart, (byte) 2, (byte) 1,
                garage.chooseAttractLevel((byte) 3, 0, (byte) 0), true, false, noDamage, noTimeLimit, endlessNitro);
        canvas.setScreen(raceScene);
        inGame = true;
        initGame();
    }

    /**
     * Releases the loading screen, race scene and main menu without requesting garbage collection;
     * the logo and message screens are not touched here.
     */
    public final void releaseScreens() {
        if (loadingScreen != null) {
            loadingScreen.dispose();
            loadingScreen = null;
        }
        if (raceScene != null) {
            raceScene.dispose();
            raceScene = null;
        }
        if (mainMenu != null) {
            mainMenu.release();
            mainMenu = null;
        }
    }

    /**
     * garageLoaded is set so that the garage is saved from now on.
     */
    public final void startCareerRace() {
        garageLoaded = true;
        releaseScreens();
        // On a first career start (no garage record, not practice) in default mode, profile and
        // garage are saved at once, which creates record 3 and makes canContinue true afterwards.
        if (!canContinue() && isDefaultMode()) {
            writeRecord("1", profile.toBytes());
            writeRecord("3", garage.toBytes());
        }
        raceScene = new RaceScene(this, canvas, backgroundImage, keyMappings, profile.currentPart, (byte) 2, garage.getCareerRival(),
                garage.getCareerLevel(), false, false, noDamage, noTimeLimit, endlessNitro);
        canvas.setScreen(raceScene);
        inGame = true;
        sound.playLowTone();
        initGame();
    }

    /**
     * The loop exits once gameThread is cleared by stopGameThread; exceptions from a frame's tick
     * or paint are swallowed so one bad frame does not end the thread.
     */
    public final void run() {
        while (gameThread != null)
            if (paused) {
                if (frameCount % 5 == 0)
                    System.gc();
                try {
                    Thread.sleep(soundPauseMs + 5L);
                    paused = false;
                } catch (InterruptedException ex) {
                }
            } else {
                // Each frame is paced to frameDelay, read anew as the settings load, and to at
                // least 50 ms, so the loop never runs faster than 20 per second.
                long minFrame = Math.max(50L, frameDelay);
                long elapsed;
                frameCount++;
                currentTime = System.currentTimeMillis();
                frameTimeAccum += currentTime - lastTime;
                if (frameCount % 20 == 0) {
                    // Over 20 frames: accumulating 1000 ms gives 20000 / 1000 + 0.5 = 20.5, the
                    // 0.5 rounding the value up if it is later truncated.
                    fps = 20000F / (frameTimeAccum * 1.0F) + 0.5F;
                    frameTimeAccum = 0L;
                }
                lastTime = currentTime;
                if (canvas.currentScreen != null && !paused)
                    try {
                        canvas.tick();
                        canvas.repaint();
                        canvas.serviceRepaints();
                    } catch (Throwable th) {
                    }
                if (frameCount % 5 == 0)
                    System.gc();
                // If the frame's work already used the full budget, it still sleeps 5 ms to let
                // other threads run; otherwise it sleeps the remainder. Example: frameDelay 100
                // and 30 ms of work gives a 70 ms sleep.
                if ((elapsed = System.currentTimeMillis() - currentTime) >= minFrame && !paused)
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException ex) {
                    }
                else
                    try {
                        Thread.sleep(Math.max(5L, minFrame - elapsed));
                    } catch (InterruptedException ex) {
                    }
            }
    }

    /**
     * Joins localized string 43 with the MIDlet-Version property; returns null if either lookup or
     * the formatting throws.
     */
    public final String getVersionString() {
        String s = null;
        try {
            s = GameResources.formatMessage("{0}{1}", new Object[] { GameResources.getString(43), getAppProperty("MIDlet-Version") });
        } catch (Exception ex) {
        }
        return s;
    }

    public final void quit() {
        destroyApp(true);
    }

    /**
     * Id -1 means vibrate; ids the sound manager marks as intro music follow the music setting;
     * all other ids follow the sound setting. Playback also requires the matching capability flag
     * from the app properties.
     */
    public final void playSound(byte b) {
        if (b == -1) {
            if (vibrationOn && vibrationSupported)
                sound.vibrate();
        } else if (sound.isIntroId(b)) {
            if (musicEnabled && soundSupported)
                sound.play(b);
        } else {
            if (soundEnabled && soundSupported)
                sound.play(b);
        }
    }

    public final void stopSound() {
        sound.rewindAll();
    }

    public final void stopMusic() {
        sound.rewindTrack();
    }

    /**
     * Turning sound off rewinds every sound; turning it on calls playCollision directly rather
     * than through playSound.
     */
    public final void setSoundEnabled(boolean t) {
        soundEnabled = t;
        if (!soundEnabled)
            stopSound();
        else
            sound.playCollision();
    }

    /**
     * Re-enabling music restarts sound 3 only while the main menu is current; other screens start
     * their music themselves.
     */
    public final void setMusicEnabled(boolean t) {
        musicEnabled = t;
        if (!musicEnabled)
            stopMusic();
        else if (canvas.currentScreen instanceof MenuScreen2)
            playSound((byte) 3);
    }

    /**
     * Turning vibration on gives a single pulse through playSound, which still needs
     * vibrationSupported.
     */
    public final void setVibrationEnabled(boolean t) {
        vibrationOn = t;
        if (vibrationOn)
            playSound((byte) -1);
    }

    public final boolean hasRecordFour() {
        return hasRecord("4");
    }

    public final boolean hasRecordThree() {
        return hasRecord("3");
    }

    /**
     * Practice mode can always continue; otherwise a garage record must exist, which
     * clearGarageRecord removes.
     */
    public final boolean canContinue() {
        return practiceMode || hasRecordThree();
    }

    /**
     * skipKeyOff is not part of this test, so toggling it leaves saving behaviour unchanged.
     */
    public final boolean isDefaultMode() {
        return !practiceMode && !noTimeLimit && !noDamage && !endlessNitro;
    }

    public final void clearGarageRecord() {
        deleteRecord("3");
    }

    /**
     * Ids 0 to 4 toggle practice, no time limit, no damage, endless nitro and skipKeyOff; other
     * ids do nothing.
     */
    public final void toggleOption(int id) {
        switch (id) {
            case 0:
                practiceMode = !practiceMode;
                // Entering practice first saves the real profile and garage, so that leaving
                // practice can reload them from records 1 and 3 and drop what changed in memory
                // meanwhile.
                if (practiceMode) {
                    writeRecord("1", profile.toBytes());
                    writeRecord("3", garage.toBytes());
                }
                profile.setPracticeMode(practiceMode);
                garage.setPracticeMode(practiceMode);
                if (!practiceMode) {
                    // As in loadGameData, the part before reloading is passed so
                    // updateVisibleParts can switch to the restored part.
                    int playerPart = profile.currentPart;
                    if (hasRecord("1"))
                        profile.load(readRecord("1"));
                    GameResources.updateVisibleParts(GameResources.playerGroups[2], profile.currentPart, playerPart, false);
                    if (hasRecord("3"))
                        garage.load(readRecord("3"));
                }
                break;
            case 1:
                noTimeLimit = !noTimeLimit;
                break;
            case 2:
                noDamage = !noDamage;
                break;
            case 3:
                endlessNitro = !endlessNitro;
                break;
            case 4:
                skipKeyOff = !skipKeyOff;
                break;
        }
    }

    /**
     * Uses the same ids as toggleOption.
     */
    public final boolean isOptionSet(int option) {
        switch (option) {
            case 0:
                return practiceMode;
            case 1:
                return noTimeLimit;
            case 2:
                return noDamage;
            case 3:
                return endlessNitro;
            case 4:
                return skipKeyOff;
        }
        return skipKeyOff;
    }

    public final void refreshControlHelpLines() {
        // The wrap limit is the canvas width less 20, capped at 166: a width of 176 gives 156, a
        // width of 240 gives 166.
        controlHelpLines = buildControlHelpLines(Math.min(canvas.width - 20, 166));
    }

    /**
     * Returns the store's record 1, or null when the store is missing or empty or cannot be read;
     * it never creates the store.
     */
    public final byte[] readRecord(String storeName) {
        byte[] b = null;
        try {
            RecordStore s = RecordStore.openRecordStore(storeName, false);
            try {
                if (s.getNumRecords() > 0)
                    b = s.getRecord(1);
            } finally {
                s.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
        return b;
    }

    /**
     * The store is deleted and recreated so that the single record added gets id 1 in the fresh
     * store, which is the id readRecord asks for.
     */
    public final void writeRecord(String name, byte[] record) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
        try {
            RecordStore s = RecordStore.openRecordStore(name, true);
            try {
                s.addRecord(record, 0, record.length);
            } finally {
                s.closeRecordStore();
            }
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Opens with create set to true, so a missing name leaves an empty store behind; a missing
     * record 1 throws and is swallowed. In either case hasRecord then reports false.
     */
    public final void deleteRecord(String name) {
        try {
            openRecordStore(name);
            try {
                recordStore.deleteRecord(1);
            } finally {
                closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Also creates an empty store when none exists. This helper and deleteRecord share the
     * recordStore field, so only one store can be open through them at a time.
     */
    public final boolean hasRecord(String name) {
        boolean flag = false;
        try {
            openRecordStore(name);
            try {
                if (recordStore.getNumRecords() > 0)
                    flag = true;
            } finally {
                closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return flag;
    }

    /**
     * Clears only the in-memory arrays; record 2 changes on the next saveSettings.
     */
    public final void resetBestTimes() {
        for (int i = 0; i < bestNames.length; i++) {
            bestTimes[i] = 0;
            bestNames[i] = "";
        }
    }

    /**
     * Type 2 entries are key-state bits tested against keyCode as a bitmask, so a state of 36
     * (LEFT_PRESSED 4 plus RIGHT_PRESSED 32) matches a binding of 4; the other types need exact
     * equality. A control with no bindings of that type never matches.
     */
    public final boolean hasKeyBinding(int controlId, int inputType, int keyCode) {
        for (int i = 0; i < keyMappings[controlId][inputType].length; i++)
            if (inputType == 2) {
                if ((keyCode & keyMappings[controlId][inputType][i]) > 0)
                    return true;
            } else if (keyCode == keyMappings[controlId][inputType][i])
                return true;
        return false;
    }

    public final boolean matchesKey(int controlId, int keyCode, int gameAction) {
        // A raw key code is checked against type 0 bindings and a game action against type 1;
        // key-state bits are not consulted here.
        return hasKeyBinding(controlId, 0, keyCode) || hasKeyBinding(controlId, 1, gameAction);
    }

    public final int[] getKeyBindings(int controlId, int inputType) {
        return keyMappings[controlId][inputType];
    }

    public final int getFirstKeyBinding(int controlId) {
        // Assumes the control has at least one raw key-code binding; an empty list throws
        // ArrayIndexOutOfBoundsException.
        return keyMappings[controlId][0][0];
    }

    /**
     * Builds a display label for a binding of the given input type; type 0 uses literal characters
     * for digit, star and pound codes and the device key name otherwise.
     */
    public final String getKeyLabel(int keyCode, int inputType) {
        String s = null;
        if (inputType == 0) {
            switch (keyCode) {
                default:
                    s = canvas.getKeyName(keyCode);
                    break;

                // Key codes 48 to 57, 42 and 35 are the character codes of '0' to '9', '*' and
                // '#', which parseKeyCode assigns to the KEY_NUM, KEY_STAR and KEY_POUND names.
                case 48:
                    s = "0";
                    break;

                case 49:
                    s = "1";
                    break;

                case 50:
                    s = "2";
                    break;

                case 51:
                    s = "3";
                    break;

                case 52:
                    s = "4";
                    break;

                case 53:
                    s = "5";
                    break;

                case 54:
                    s = "6";
                    break;

                case 55:
                    s = "7";
                    break;

                case 56:
                    s = "8";
                    break;

                case 57:
                    s = "9";
                    break;

                case 42:
                    s = "*";
                    break;

                case 35:
                    s = "#";
                    break;
            }
        } else if (inputType == 1) {
            // Game action values follow the ones parseKeyCode gives for UP, DOWN, LEFT, RIGHT,
            // FIRE and GAME_A to GAME_D, each mapped to localized strings 111 to 119; any other
            // action is converted to a key code and named by the device.
            switch (keyCode) {
                default:
                    s = canvas.getKeyName(canvas.getKeyCode(keyCode));
                    break;

                case 1:
                    s = GameResources.getString(113);
                    break;

                case 6:
                    s = GameResources.getString(114);
                    break;

                case 2:
                    s = GameResources.getString(111);
                    break;

                case 5:
                    s = GameResources.getString(112);
                    break;

                case 8:
                    s = GameResources.getString(115);
                    break;

                case 9:
                    s = GameResources.getString(116);
                    break;

                case 10:
                    s = GameResources.getString(117);
                    break;

                case 11:
                    s = GameResources.getString(118);
                    break;

                case 12:
                    s = GameResources.getString(119);
                    break;
            }
        } else {
            // Key-state bits share those localized labels with the matching game actions; a bit
            // not listed here leaves the label null.
            switch (keyCode) {
                case 2:
                    s = GameResources.getString(113);
                    break;

                case 64:
                    s = GameResources.getString(114);
                    break;

                case 4:
                    s = GameResources.getString(111);
                    break;

                case 32:
                    s = GameResources.getString(112);
                    break;

                case 256:
                    s = GameResources.getString(115);
                    break;

                case 512:
                    s = GameResources.getString(116);
                    break;

                case 1024:
                    s = GameResources.getString(117);
                    break;

                case 2048:
                    s = GameResources.getString(118);
                    break;

                case 4096:
                    s = GameResources.getString(119);
                    break;
            }
        }
        return s;
    }

    public final void resumeSound() {
        if (sound != null && sound.released)
            sound.reload();
    }

    /**
     * The first start runs startup; a later resume re-shows the canvas and restarts sound 3 on the
     * logo, menu or loading screen. While the language menu is up, a resume changes nothing.
     */
    public final void startApp() {
        if (languageScreen == null && canvas != null) {
            if (!canvas.isShown())
                Display.getDisplay(this).setCurrent(canvas);
            if (((canvas.currentScreen instanceof LogoScreen) && logoScreen != null)
                    || ((canvas.currentScreen instanceof MenuScreen2) && mainMenu != null)
                    || ((canvas.currentScreen instanceof LoadingScreen) && loadingScreen != null))
                if (sound != null)
                    playSound((byte) 3);
        } else if (canvas == null)
            startup();
    }

    /**
     * Outside a race start, sound resources are released. During a race, a normal scene opens its
     * pause menu, an attract scene is left alone, and a scene still loading assets (inGame true)
     * is asked to restart.
     */
    public final void pauseApp() {
        if (canvas == null)
            return;
        if (!inGame && sound != null)
            sound.releaseAll();
        if (canvas.currentScreen instanceof RaceScene && raceScene != null)
            if (!inGame) {
                if (raceScene.isAttract)
                    return;
                raceScene.openPauseMenu(false);
            } else {
                raceScene.requestRestart();
            }
    }

    /**
     * With the language menu still open nothing has loaded, so it is only disposed and nothing is
     * saved; otherwise settings are saved and resources freed when the exit is unconditional.
     */
    public final void destroyApp(boolean unconditional) {
        if (languageScreen == null) {
            saveSettings();
            if (unconditional)
                releaseResources();
        } else {
            languageScreen.dispose();
            languageScreen = null;
        }
        notifyDestroyed();
    }

    /**
     * The language byte is stored only when no forced language applies. Profile and garage are
     * saved only in default mode, and the garage only once garageLoaded is set, so merely quitting
     * does not create record 3 and make canContinue true.
     */
    public final void saveSettings() {
        if (forcedLanguage == null)
            writeRecord("5", new byte[] { (byte) languageIndex });
        saveSoundSettings();
        if (isDefaultMode() && profile != null && garage != null) {
            writeRecord("1", profile.toBytes());
            if (garageLoaded)
                writeRecord("3", garage.toBytes());
        }
        if (bestTimes != null)
            saveBestTimes();
    }

    public final void saveSoundSettings() {
        writeRecord("0", encodeSettings());
    }

    /**
     * Uses the first colon: "Sound_Pause: 200" gives "200" and "a:b:c" gives "b:c". A colon in
     * last position or no colon gives null.
     */
    public static final String getValueAfterColon(String s) {
        String result = null;
        int i;
        if ((i = s.indexOf(":")) != -1 && i != s.length() - 1)
            result = s.substring(i + 1, s.length()).trim();
        return result;
    }

    /**
     * Returns the trimmed text before the first colon, under the same null rules as
     * getValueAfterColon.
     */
    public static final String getKeyBeforeColon(String s) {
        String result = null;
        int i;
        if ((i = s.indexOf(":")) != -1 && i != s.length() - 1)
            result = s.substring(0, i).trim();
        return result;
    }

    /**
     * Returns the value of the first line whose key equals the given key exactly, or null when no
     * line matches.
     */
    public static final String findProperty(String[] lines, String key) {
        String value = null;
        String name = null;
        for (int i = 0; i < lines.length; i++)
            if ((name = getKeyBeforeColon(lines[i])) != null && getKeyBeforeColon(lines[i]).equals(key)) {
                value = getValueAfterColon(lines[i]);
                break;
            }

        return value;
    }

    /**
     * Record 0 layout: a 4-byte float then three booleans, 7 bytes in all; a shorter record stops
     * at the failing read and leaves the later fields unchanged.
     */
    private void loadSettings(byte[] buf) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            try {
                steeringSensitivity = dis.readFloat();
                soundEnabled = dis.readBoolean();
                musicEnabled = dis.readBoolean();
                vibrationOn = dis.readBoolean();
            } finally {
                dis.close();
            }
        } catch (Exception ex) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * The write order must match loadSettings exactly. Returns null only if the streams throw.
     */
    private byte[] encodeSettings() {
        byte[] b = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeFloat(steeringSensitivity);
                dos.writeBoolean(soundEnabled);
                dos.writeBoolean(musicEnabled);
                dos.writeBoolean(vibrationOn);
                b = bos.toByteArray();
            } finally {
                dos.close();
            }
        } catch (Exception ex) {
        }
        return b;
    }

    /**
     * Stops the frame loop before tearing down the screens and canvas it touches; references are
     * cleared afterwards so the objects can be collected.
     */
    private void releaseResources() {
        stopGameThread();
        if (sound != null)
            stopSound();
        if (raceScene != null)
            raceScene.dispose();
        if (loadingScreen != null)
            loadingScreen.dispose();
        if (mainMenu != null)
            mainMenu.release();
        if (logoScreen != null)
            logoScreen.release();
        if (garage != null)
            garage.release();
        if (canvas != null)
            canvas.release();
        GameResources.clearCaches();
        garage = null;
        profile = null;
        raceScene = null;
        loadingScreen = null;
        mainMenu = null;
        logoScreen = null;
        canvas = null;
        if (sound != null) {
            sound.dispose();
            sound = null;
        }
        backgroundImage = null;
    }

    /**
     * Creates the store when it does not exist.
     */
    private void openRecordStore(String storeName) throws Exception {
        recordStore = RecordStore.openRecordStore(storeName, true);
    }

    private void closeRecordStore() throws Exception {
        recordStore.closeRecordStore();
        recordStore = null;
    }

    /**
     * Record 2 layout: four ints followed by four UTF strings. Without the record, times stay 0
     * and names become empty strings; a record that ends early leaves the later entries at 0 or
     * null.
     */
    private void loadBestTimes() {
        bestTimes = new int[4];
        bestNames = new String[4];
        if (hasRecord("2")) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readRecord("2")));
                try {
                    for (int i = 0; i < bestTimes.length; i++)
                        bestTimes[i] = dis.readInt();

                    for (int j = 0; j < bestNames.length; j++)
                        bestNames[j] = dis.readUTF();
                } finally {
                    dis.close();
                }
            } catch (Exception ex) {
            }
            Runtime.getRuntime().gc();
            return;
        }
        for (int k = 0; k < bestNames.length; k++)
            bestNames[k] = "";

    }

    /**
     * Writes the layout that loadBestTimes reads back, replacing record 2 as a whole.
     */
    private void saveBestTimes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                for (int i = 0; i < bestTimes.length; i++)
                    dos.writeInt(bestTimes[i]);

                for (int j = 0; j < bestNames.length; j++)
                    dos.writeUTF(bestNames[j]);

                writeRecord("2", bos.toByteArray());
            } finally {
                dos.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each line of keymappings.txt has the form "Control_Name: TOKEN; TOKEN; ...". Bytes are read
     * one at a time as characters, so the file is treated as single-byte text. Controls without a
     * line keep empty binding arrays, and a missing resource leaves all of them empty.
     */
    private void loadKeyMappings() {
        Vector lines = new Vector();
        StringBuffer buf = new StringBuffer();
        keyMappings = new int[18][3][0];
        try {
            InputStream is = getClass().getResourceAsStream("/keymappings.txt");
            int b = 0;
            char c;
            for (c = (char) (b = is.read()); b != -1; c = (char) (b = is.read())) {
                if (c == '\n') {
                    lines.addElement(buf.toString());
                    buf = new StringBuffer();
                    continue;
                }
                buf.append(c);
            }
            lines.addElement(buf.toString());
            is.close();
        } catch (Exception ex) {
        }
        for (int i = 0; i < lines.size(); i++) {
            int j = 0;
            Vector v1 = new Vector();
            Vector v2 = new Vector();
            Vector v3 = new Vector();
            String s;
            int k;
            // Parsing stops at the first line that has no colon; lines after it are ignored.
            if ((k = (s = (String) lines.elementAt(i)).indexOf(":")) == -1)
                return;
            // Tokens start two characters after the colon. Example "Game_FIRE: FIRE; KEY_NUM5":
            // the colon is at 9, so l = 11, the first ';' at 15 gives "FIRE"; l becomes 16, no
            // further ';' moves it to 17, and the final token is "KEY_NUM5". Control 4 then gets
            // game action 8 and key code 53.
            int l = k + 2;
            int control = controlIndex(s.substring(0, k));
            for (j = s.indexOf(";", l); j != -1; j = s.indexOf(";", l)) {
                String token = s.substring(l, j).trim();
                int category;
                if ((category = keyCategory(token)) == 0)
                    v1.addElement(token);
                else if (category == 1)
                    v2.addElement(token);
                else
                    v3.addElement(token);
                l = j + 1;
                if ((j = s.indexOf(";", l)) == -1)
                    l++;
            }

            String token = s.substring(l, s.length()).trim();
            int category;
            if ((category = keyCategory(token)) == 0)
                v1.addElement(token);
            else if (category == 1)
                v2.addElement(token);
            else
                v3.addElement(token);
            for (int type = 0; type < 3; type++) {
                Vector v = null;
                if (type == 0)
                    v = v1;
                else if (type == 1)
                    v = v2;
                else
                    v = v3;
                // Each input type gets an array sized to its token count, converted through
                // parseKeyCode.
                keyMappings[control][type] = new int[v.size()];
                for (int n = 0; n < v.size();) {
                    keyMappings[control][type][n] = parseKeyCode((String) v.elementAt(n));
                    n++;
                }

            }

        }

    }

    /**
     * The *_PRESSED names give GameCanvas key-state bits, the plain direction, FIRE and GAME names
     * give Canvas game actions, and the KEY_NUM, KEY_STAR and KEY_POUND names give their character
     * codes. LEFT and UP_PRESSED both give 2, and keyCategory keeps them in separate input types.
     */
    private int parseKeyCode(String s) {
        if (s.equals("UP_PRESSED"))
            return 2;
        if (s.equals("DOWN_PRESSED"))
            return 64;
        if (s.equals("LEFT_PRESSED"))
            return 4;
        if (s.equals("RIGHT_PRESSED"))
            return 32;
        if (s.equals("FIRE_PRESSED"))
            return 256;
        if (s.equals("GAME_A_PRESSED"))
            return 512;
        if (s.equals("GAME_B_PRESSED"))
            return 1024;
        if (s.equals("GAME_C_PRESSED"))
            return 2048;
        if (s.equals("GAME_D_PRESSED"))
            return 4096;
        if (s.equals("UP"))
            return 1;
        if (s.equals("DOWN"))
            return 6;
        if (s.equals("LEFT"))
            return 2;
        if (s.equals("RIGHT"))
            return 5;
        if (s.equals("FIRE"))
            return 8;
        if (s.equals("GAME_A"))
            return 9;
        if (s.equals("GAME_B"))
            return 10;
        if (s.equals("GAME_C"))
            return 11;
        if (s.equals("GAME_D"))
            return 12;
        if (s.equals("KEY_NUM0"))
            return 48;
        if (s.equals("KEY_NUM1"))
            return 49;
        if (s.equals("KEY_NUM2"))
            return 50;
        if (s.equals("KEY_NUM3"))
            return 51;
        if (s.equals("KEY_NUM4"))
            return 52;
        if (s.equals("KEY_NUM5"))
            return 53;
        if (s.equals("KEY_NUM6"))
            return 54;
        if (s.equals("KEY_NUM7"))
            return 55;
        if (s.equals("KEY_NUM8"))
            return 56;
        if (s.equals("KEY_NUM9"))
            return 57;
        if (s.equals("KEY_STAR"))
            return 42;
        if (s.equals("KEY_POUND"))
            return 35;
        if (s.equals("KEY_SOFTKEY1"))
            return -6;
        if (s.equals("KEY_SOFTKEY2"))
            return -7;
        if (s.equals("MIN_VALUE"))
            return 0x80000000;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return -9999;
        }
    }

    // 0 = key code, 1 = game action, 2 = key state bit
    private int keyCategory(String s) {
        // Anything that is neither a *_PRESSED name nor a plain game-action name, including
        // numbers, softkeys and MIN_VALUE, counts as a raw key code.
        if (s.equals("UP_PRESSED") || s.equals("DOWN_PRESSED") || s.equals("LEFT_PRESSED")
                || s.equals("RIGHT_PRESSED") || s.equals("FIRE_PRESSED") || s.equals("GAME_A_PRESSED")
                || s.equals("GAME_B_PRESSED") || s.equals("GAME_C_PRESSED") || s.equals("GAME_D_PRESSED"))
            return 2;
        return s.equals("UP") || s.equals("DOWN") || s.equals("LEFT") || s.equals("RIGHT") || s.equals("FIRE")
                || s.equals("GAME_A") || s.equals("GAME_B") || s.equals("GAME_C") || s.equals("GAME_D") ? 1 : 0;
    }

    /**
     * Maps a control name to its row in keyMappings; unknown names give -1.
     */
    private int controlIndex(String s) {
        if (s.equals("Game_UP"))
            return 0;
        if (s.equals("Game_DOWN"))
            return 1;
        if (s.equals("Game_LEFT"))
            return 2;
        if (s.equals("Game_RIGHT"))
            return 3;
        if (s.equals("Game_FIRE"))
            return 4;
        if (s.equals("Game_LOOK_BEHIND"))
            return 5;
        if (s.equals("Game_CHANGE_VIEW"))
            return 6;
        if (s.equals("Menu_UP"))
            return 7;
        if (s.equals("Menu_DOWN"))
            return 8;
        if (s.equals("Menu_LEFT"))
            return 9;
        if (s.equals("Menu_RIGHT"))
            return 10;
        if (s.equals("Menu_FIRE"))
            return 11;
        if (s.equals("Left_Softkey"))
            return 12;
        if (s.equals("Right_Softkey"))
            return 13;
        if (s.equals("Game_NOS_AND_LEFT"))
            return 14;
        if (s.equals("Game_NOS_AND_RIGHT"))
            return 15;
        if (s.equals("Game_BRAKE_AND_LEFT"))
            return 16;
        if (s.equals("Game_BRAKE_AND_RIGHT"))
            return 17;
        return -1;
    }

    /**
     * Positions 0 to 4 use strings 90 to 94, position 5 uses 105, and later positions count up
     * from 220 (0xdc), so 7 gives 221.
     */
    private String getControlName(int idx) {
        if (idx < 5)
            return GameResources.getString(90 + idx);
        if (idx == 5)
            return GameResources.getString(105);
        return GameResources.getString(0xdc + (idx - 6));
    }

    /**
     * For each entry of CONTROL_IDS, gathers labels for all bindings in type order (key codes,
     * game actions, state bits) and formats the control name with one, two or three labels joined
     * by localized string 104, then wraps the text to maxChars.
     */
    private String[] buildControlHelpLines(int maxChars) {
        String fmtLabel = "{0} {1}";
        String fmtBinding2 = "{0} {1} {2} {3}";
        String fmtBinding3 = "{0} {1} {2} {3} {4} {5}";
        // args is reused from one control to the next; each pattern reads only its own
        // placeholders, so values left over from a longer line are ignored.
        Object[] args = new Object[6];
        Vector lines = new Vector();
        String[] wrapped = null;
        for (int i = 0; i < CONTROL_IDS.length; i++) {
            Vector keys = new Vector();
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < getKeyBindings(CONTROL_IDS[i], j).length; k++)
                    keys.addElement(getKeyLabel(getKeyBindings(CONTROL_IDS[i], j)[k], j));

            // The name is looked up by position in CONTROL_IDS, not by control index.
            args[0] = getControlName(i);
            if (keys.size() == 3) {
                args[1] = keys.elementAt(0);
                args[2] = GameResources.getString(104);
                args[3] = keys.elementAt(1);
                args[4] = GameResources.getString(104);
                args[5] = keys.elementAt(2);
                wrapped = GameResources.wrapText(GameResources.formatMessage(fmtBinding3, args), maxChars);
            } else if (keys.size() == 2) {
                args[1] = keys.elementAt(0);
                args[2] = GameResources.getString(104);
                args[3] = keys.elementAt(1);
                wrapped = GameResources.wrapText(GameResources.formatMessage(fmtBinding2, args), maxChars);
            } else if (keys.size() == 1) {
                args[1] = keys.elementAt(0);
                wrapped = GameResources.wrapText(GameResources.formatMessage(fmtLabel, args), maxChars);
            } else {
                wrapped = new String[0];
            }
            for (int j = 0; j < wrapped.length; j++)
                lines.addElement(wrapped[j]);
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) lines.elementAt(i);

        Runtime.getRuntime().gc();
        return result;
    }

    /**
     * A missing resource keeps soundPauseMs at 0; lines that are not valid non-negative integers
     * are skipped, and a later valid Sound_Pause line overrides an earlier one.
     */
    private void loadSoundProperties() {
        soundPauseMs = 0L;
        Vector lines = new Vector();
        StringBuffer buf = new StringBuffer();
        try {
            InputStream is = getClass().getResourceAsStream("/soundproperties.txt");
            int b = 0;
            char c;
            for (c = (char) (b = is.read()); b != -1; c = (char) (b = is.read())) {
                if (c == '\n') {
                    lines.addElement(buf.toString());
                    buf = new StringBuffer();
                    continue;
                }
                buf.append(c);
            }
            lines.addElement(buf.toString());
            is.close();
        } catch (Exception ex) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            String s;
            String key = getKeyBeforeColon(s = (String) lines.elementAt(i));
            String value = getValueAfterColon(s);
            try {
                if (key != null && key.equals("Sound_Pause"))
                    if (value != null && Integer.parseInt(value) >= 0)
                        soundPauseMs = Integer.parseInt(value);
            } catch (Exception ex) {
            }
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Loads assets on the calling thread, removes record 4 for every race that is not an attract
     * run, and only then clears inGame.
     */
    private void initGame() {
        System.out.println("Enter initGame");
        raceScene.loadAssets();
        if (!raceScene.isAttract && hasRecordFour())
            deleteRecord("4");
        inGame = false;
    }

    private void startGameThread() {
        // The loop in run keeps going while gameThread is non-null.
        if (gameThread != null)
            stopGameThread();
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void stopGameThread() {
        gameThread = null;
    }

    private void loadFpsLimit() {
        String[] lines = GameResources.readAllLines("/properties.txt");
        String raw;
        if ((raw = findProperty(lines, "FPS_Limit")) == null) {
            frameDelay = 50; // default 20 FPS
        } else {
            try {
                // FPS_Limit 25 gives 1 / 25 * 1000 = 40 ms; a value that does not parse leaves the
                // 50 ms default.
                frameDelay = (int) (1.0F / Integer.parseInt(raw) * 1000F);
            } catch (Exception ex) {
                frameDelay = 50;
            }
        }
    }

    /**
     * Width and height stay -1 unless properties.txt gives a positive integer for Screen_Width or
     * Screen_Height; the result goes to canvas.setScreenSize.
     */
    private void loadScreenSize() {
        screenWidth = -1;
        screenHeight = -1;
        Vector lines = new Vector();
        StringBuffer buf = new StringBuffer();
        try {
            InputStream is = getClass().getResourceAsStream("/properties.txt");
            int b = 0;
            char c;
            for (c = (char) (b = is.read()); b != -1; c = (char) (b = is.read())) {
                if (c == '\n') {
                    lines.addElement(buf.toString());
                    buf = new StringBuffer();
                    continue;
                }
                buf.append(c);
            }
            lines.addElement(buf.toString());
            is.close();
        } catch (Exception ex) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            String s;
            String key = getKeyBeforeColon(s = (String) lines.elementAt(i));
            String value = getValueAfterColon(s);
            try {
                if (key != null && key.equals("Screen_Width"))
                    if (value != null && Integer.parseInt(value) > 0)
                        screenWidth = Integer.parseInt(value);
            } catch (Exception ex) {
            }
            try {
                if (key != null && key.equals("Screen_Height"))
                    if (value != null && Integer.parseInt(value) > 0)
                        screenHeight = Integer.parseInt(value);
            } catch (Exception ex) {
            }
        }

    }
}
