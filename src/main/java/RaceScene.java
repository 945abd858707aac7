/*
 * Runs a single race: the constructor reads level settings from midlet.garage and sizes the
 * centred info panel, and loadAssets builds the M3G world, both cars, their spline sets and the
 * HUD images while stepping a loading bar, then sets gameState to 1. After start sets isRunning,
 * each update call advances a numeric state machine from the held key code that setKeyCode and
 * clearKeyCode maintain: intro camera (1), countdown (2), racing (3), race decided (4), the result
 * and unlock panels (7 to 15), the pause and settings menus (6, 16 to 19, 21) and an error screen
 * (20). paint draws the same state: a loading banner, the error text, or the rendered world with
 * HUD, panels or menus on top. Both car types receive this scene in their constructors, and the
 * public hooks such as setStatus, applyPenalty, announceGap, onCrash and finishRace change race
 * state from there. dispose detaches the shared model groups and drops every reference, after
 * which the object cannot run again.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.World;

/**
 * gameState selects both the update logic and the paint layout, while transitionPhase (0 opening,
 * 1 open, 2 closing) and returnState drive the three-tick panel animation that the result panels
 * and menus share; commandAction is empty, so soft-key commands have no effect here.
 */
public final class RaceScene implements Scene, CommandListener {

    /**
     * rowHeight is one pixel taller than a text line; listTop leaves one row plus 10 px for a
     * panel heading, and checkboxSize keeps a checkbox 5 px shorter than a row so it fits inside
     * the highlight bar.
     */
    private final int rowHeight = GameResources.getLineHeight() + 1;
    private final int listTop = rowHeight + 10;
    private final int checkboxSize = rowHeight - 5;
    /**
     * Two-slot argument buffer shared by every formatMessage call in this class; each caller fills
     * both slots right before formatting, so no value survives between callers.
     */
    private final Object[] formatArgs = new Object[2];
    private GameMidlet midlet;
    private GameCanvas2 display;
    private World world;
    private Graphics3D renderer;
    private Group playerGroup;
    private Group rivalGroup;
    /**
     * Spline queried with findSector; the returned index is halved before it selects a visibility
     * pattern in setSectorMask.
     */
    private Spline sectorTracker;
    private Car playerCar;
    private AiCar rivalCar;
    private Image speedMeterBack;
    private Image nitroFill;
    private Image damageMeterBack;
    private Image damageFill;
    private Image distanceMeter;
    private Image playerMarker;
    private Image rivalMarker;
    private Image girlPortrait;
    private Image cashIcon;
    private Image characterIcons;
    private Image unlockedTrackMap;
    private Image stageIcons;
    private Image background;
    private Image trackMap;
    private Image textPanel;
    private CameraConfig cameraRig;
    private String statusText;
    private String hudMessage;
    private String positionText;
    private String notice;
    private String rivalLabel;
    /**
     * Source for showTaunt's choice among three notices.
     */
    private Random random = new Random();
    private Image[] positionIcons;
    /**
     * matrixBuf receives the rival's 4x4 transform for the precise collision test; pointBuf
     * receives spline points, with x in slot 0 and z in slot 1 as every getPoint caller reads
     * them.
     */
    private float[] matrixBuf;
    /**
     * Cumulative distance along one lap at every second lap-line point; the last entry is the full
     * lap length and serves as the per-lap distance everywhere.
     */
    private float[] segmentLengths;
    private float[] pointBuf;
    /**
     * Per-level time table: entry 0 sets the starting time, and later entries are added to
     * timeRemaining on lap completion and by applyPenalty, indexed by lap and checkpoint.
     */
    private byte[] penaltyTable;
    /**
     * Indexed as [car][kind][i]; hasKeyBinding treats kind 2 entries as bit masks and every other
     * kind as exact codes.
     */
    public int[][][] keyMappings;
    /**
     * X boundaries of the icons inside pos.png, read from pospositions.txt; n offsets yield n-1
     * icons, each spanning from one offset to the next.
     */
    private short[] positionOffsets;
    public String[] controlHelpLines;
    private String[] wrappedLines;
    private String[] menuItems;
    private Mesh[] sectorMeshes;
    private Image[] turnArrows;
    /**
     * lapCount times the lap length; the distance meter divides a car's covered distance by this
     * to place its marker.
     */
    private float trackLength;
    /**
     * Seconds since the last racing frame, capped at 0.12 so a long pause or slow frame cannot
     * move the cars a large step at once.
     */
    private float frameSeconds;
    private float distToRivalSq;
    /**
     * Seconds left on the clock; the race is lost once it reaches -1, and the HUD shows (int)
     * timeRemaining + 1.
     */
    private float timeRemaining;
    private float contactRadiusSq;  // squared contact radius between car meshes
    /**
     * Track edges found by ray picks at the start line, each 2 units beyond the hit point, or 0
     * when the pick finds nothing.
     */
    public float trackLeftEdge;
    public float trackRightEdge;
    private float trackCenterX;
    /**
     * Z of the first start-line spline point; the finish-line mesh, grid slots and camera start
     * are all placed relative to it.
     */
    public float startZ;
    private long nowMillis;
    private long lastFrameMillis;
    private int pressedKey;   // raw key code currently held
    private int lastKey;   // previous frame's key
    private int keyRepeatCount;   // ticks the key has been held (gate for repeat)
    private int hudHeight;  // height of the soft-key bar
    /**
     * Loading bar: setProgress sets progressTargetPx, and each drawBanner call moves progressPx
     * one pixel toward it.
     */
    private int progressTargetPx;
    private int progressPx;
    private int stateTicks;   // ticks elapsed in the current state
    private int partBits;
    /**
     * Countdown value starting at 2999 and lowered by 100 per update in state 2; drawHud shows
     * countdownTicks / 1000 + 1, so 3, 2, 1.
     */
    private int countdownTicks;
    /**
     * Model indexes into GameResources.playerGroups and GameResources.meshSizes.
     */
    private int playerModel;
    private int rivalModel;
    private int cashEarned;   // total prize for this race
    private int cashSpent;        // running total shown on the payout screen
    private int positionIconHeight;
    private int panelHeight;    // height of the centered info panel
    private int panelTop;    // y where the info panel starts
    private int panelWidth;    // width of the centered info panel
    private int menuCursor;    // currently highlighted menu row
    private int visibleRows;   // rows of the info panel the text can use
    /**
     * Half of the sector index last found for the player car; the visibility masks are only
     * rewritten when this changes.
     */
    private int sectorIndex;
    /**
     * Scroll step counter for the notice; reset to 0 by showTaunt and advanced by both update and
     * drawHud.
     */
    private int ticker;
    private int noticeWidth;
    private int menuTextWidth;
    private int paidSoFar;    // seconds of remaining time already turned into cash
    /**
     * Vertical placement of the 3D viewport; with letterbox on, 38 px bands are left at top and
     * bottom.
     */
    private int viewportY;
    private int viewportHeight;
    /**
     * Current scene state; see the overview for the meaning of each value.
     */
    private byte gameState;
    /**
     * State that becomes current when a closing transition (phase 2) finishes its three ticks.
     */
    private byte returnState;
    private byte previousState;  // state to return to when the menu closes
    private byte trackNumber;
    /**
     * Both values are capped at 127 so they fit the signed byte they are stored in.
     */
    private byte maxMenuWidth;
    private byte menuGap;
    public byte gameMode;
    public byte lapCount;
    public byte levelIndex;
    public byte idleTicks;  // ticks since the HUD message was set
    public byte transitionPhase; // 0=in, 1=hold, 2=out
    /**
     * Whether the track runs in its reversed direction; it decides which splines.dat records load
     * and the sign of the start offsets.
     */
    public boolean reversed;
    private boolean isRunning;
    public boolean isAttract;  // true: spectator-only attract demo
    private boolean playerWon;
    public boolean isQuickRace;
    public boolean noDamage;
    private boolean noTimeLimit;  // no time limit
    private boolean endlessNitro;
    private boolean soundOn;  // sound effects are played
    private boolean bonusActive;
    private boolean hasRival;   // true: a rival AI car participates
    private boolean hasSectors;   // true when this track has sector meshes
    private boolean isWide;  // screen is at least 280 px tall (wide layout)
    private boolean raceSkipped;  // true: player skipped to the end of the race
    /**
     * Action flags recomputed from the held key on every update once loading is over (gameState
     * not 0).
     */
    public boolean keyNitro;
    public boolean keyNitroLeft;
    public boolean keyNitroRight;
    public boolean keyBrakeLeft;
    public boolean keyBrakeRight;
    private boolean keyLookBehind;
    private boolean warnedLowTime;  // true: low-time warning already issued
    /**
     * Set by requestRestart; loadAssets consumes it after loading by opening the pause menu.
     */
    private boolean pendingRestart;

    /**
     * Copies the race options, reads track, mode, direction, lap and rival settings for levelIndex
     * from midlet.garage, and builds the panel background image; assets come later from
     * loadAssets.
     */
    public RaceScene(
            GameMidlet midlet,
            GameCanvas2 display,
            Image background,
            int[][][] keyMappings,
            int partBits,
            byte playerModel,
            byte rivalModel,
            byte levelIndex,
            boolean isAttract,
            boolean isQuickRace,
            boolean noDamage,
            boolean noTimeLimit,
            boolean endlessNitro) {

        this.midlet = midlet;
        this.display = display;
        this.background = background;
        this.keyMappings = keyMappings;
        this.partBits = partBits;
        this.levelIndex = levelIndex;
        this.trackNumber = midlet.garage.getTrackNumber(levelIndex);
        this.gameMode = midlet.garage.getGameMode(levelIndex);
        this.reversed = midlet.garage.isReversed(levelIndex);
        this.isAttract = isAttract;
        this.isQuickRace = isQuickRace;
        this.playerModel = playerModel;
        this.rivalModel = rivalModel;
        this.noDamage = noDamage;
        this.noTimeLimit = noTimeLimit;
        this.endlessNitro = endlessNitro;
        this.lapCount = midlet.garage.getLapCount(levelIndex);
        this.hasRival = midlet.garage.getRivalCount(levelIndex) > 0;

        // Tight spacing is switched off around the read of the help lines and left on afterwards,
        // which is the setting the HUD code expects when it is not drawing text that needs normal
        // spacing.
        GameResources.setTightSpacing(false);
        this.controlHelpLines = midlet.controlHelpLines;
        GameResources.setTightSpacing(true);
        this.gameState = 0;
        // -9999 is the "no key" sentinel used throughout update and clearKeyCode.
        this.pressedKey = -9999;
        this.lastKey = -9999;
        this.stateTicks = 0;
        this.cashEarned = 0;
        this.paidSoFar = 0;
        // Start value chosen so the countdown beeps at 2999, 2099 and 1099 and reaches zero on the
        // 30th update; see the state 2 branch in update.
        this.countdownTicks = 2999;
        this.playerWon = false;
        this.warnedLowTime = false;
        this.raceSkipped = false;
        this.keyNitro = false;
        this.keyNitroLeft = false;
        this.keyNitroRight = false;
        this.keyBrakeLeft = false;
        this.keyBrakeRight = false;
        this.hudMessage = new String();
        this.statusText = new String();
        this.positionText = new String();
        this.maxMenuWidth = (byte) Math.min(this.getScreenWidth() - 20, 127);
        this.menuGap = (byte) Math.min(this.getScreenWidth() / 5, 40);
        this.matrixBuf = new float[16];
        this.pointBuf = new float[4];
        // Sound plays only when the player enabled it and the device supports it; the settings
        // menu can toggle soundOn later.
        this.soundOn = midlet.soundEnabled && midlet.soundSupported;
        // Graphics3D is a per-application singleton in M3G, so this only keeps a reference to it.
        this.renderer = Graphics3D.getInstance();
        this.hasSectors = midlet.garage.hasSectorsFor(levelIndex);
        // A failed image load is caught and leaves the field null; the track map is only needed by
        // the loading banner.
        try {
            this.girlPortrait = Image.createImage("/girl.png");
            this.trackMap = Image.createImage(new StringBuffer().append("/track").append(this.trackNumber).append(".png").toString());
        } catch (Exception ignored) {
        }
        {
            final int[] pixels;

            this.hudHeight = GameResources.getTextHeight() + 1;
            // Panel height is the larger of help lines plus two rows (plus 2 px) and one row plus
            // the portrait height plus 4, limited to the screen minus the soft-key bar and 10 px;
            // for example rowHeight 15, six help lines and a 100 px portrait give max(122, 119) =
            // 122, under a limit of 296 on a 320 px screen with a 14 px bar.
            this.panelHeight = Math.min(Math.max(2 + (this.controlHelpLines.length + 2) * this.rowHeight, this.rowHeight + 4 + this.girlPortrait.getHeight()), this.getScreenHeight() - (this.hudHeight + 10));
            // Panel width is the screen minus 10, capped at 166; the steering slider uses the
            // panel width minus 20.
            this.panelWidth = Math.min(this.getScreenWidth() - 10, 166);
            this.menuTextWidth = this.panelWidth - 20;
            // Every pixel gets the same ARGB value and the image is created with alpha processing,
            // so the panel is one uniform, possibly translucent, fill.
            pixels = new int[this.panelWidth * this.panelHeight];
            for (int i1 = 0; i1 < pixels.length; i1++) {
                pixels[i1] = -2434342;
            }
            this.textPanel = Image.createRGBImage(pixels, this.panelWidth, this.panelHeight, true);
            // At 280 px and taller the wide layout draws the portrait, unlock pictures and the
            // help box beside the text.
            this.isWide = this.getScreenHeight() >= 280;
            // With letterbox on, 38 px are reserved above and below the 3D view, so its height is
            // the screen height minus 76.
            if (midlet.letterbox) {
                this.viewportY = 38;
                this.viewportHeight = this.getScreenHeight() - 76;
            } else {
                this.viewportY = 0;
                this.viewportHeight = this.getScreenHeight();
            }
        }
    }

    /**
     * Loads everything the race needs in order: collision radius, the 3D scene, HUD images,
     * optional unlock pictures, panel metrics, position icons and the time table, stepping the
     * loading bar between groups; any Throwable switches to the error screen (20), or returns to
     * the main menu in attract mode.
     */
    public final void loadAssets() {
        System.out.println("Enter init");
        try {
            // The third mesh size component less 0.5 is squared so update can compare it with a
            // squared distance without a square root; a size of 2.5 gives 2.0, so 4.0.
            this.contactRadiusSq = GameResources.meshSizes[this.playerModel][2] - 0.5F;
            this.contactRadiusSq *= this.contactRadiusSq;
            this.loadScene();
            this.cashIcon = GameResources.loadImage("/cash.png");
            this.speedMeterBack = GameResources.loadImage("/nosmeter.png");
            this.nitroFill = GameResources.loadImage("/nosfill.png");
            this.damageMeterBack = GameResources.loadImage("/damagemeter.png");
            this.damageFill = GameResources.loadImage("/damagefill.png");
            this.distanceMeter = GameResources.loadImage("/distancemeter.png");
            this.playerMarker = GameResources.loadImage("/marker1.png");
            this.rivalMarker = GameResources.loadImage("/marker2.png");
            // The arrow sheet holds four frames of equal width side by side; each is copied into
            // its own image through one reused pixel buffer.
            final Image arrowSheet = GameResources.loadImage("/turnarrows.png");
            final int arrowWidth = arrowSheet.getWidth() / 4;
            final int[] rgb = new int[arrowWidth * arrowSheet.getHeight()];
            this.turnArrows = new Image[4];
            for (int i = 0; i < this.turnArrows.length; ++i) {
                arrowSheet.getRGB(rgb, 0, arrowWidth, i * arrowWidth, 0, arrowWidth, arrowSheet.getHeight());
                this.turnArrows[i] = Image.createRGBImage(rgb, arrowWidth, arrowSheet.getHeight(), true);
            }
            this.setProgress(90);
            // The stage picture is only needed for the unlock panel, which quick and attract races
            // never show; stages.png holds three columns and column getStage() - 1 is kept.
            if (!this.isQuickRace && !this.isAttract && this.midlet.garage.hasStageUnlock()) {
                final Image stageSheet = GameResources.loadImage("/stages.png");
                final int stageWidth = stageSheet.getWidth() / 3;
                final int[] stageRgb = new int[stageWidth * stageSheet.getHeight()];
                stageSheet.getRGB(stageRgb, 0, stageWidth, (this.midlet.garage.getStage() - 1) * stageWidth, 0, stageWidth, stageSheet.getHeight());
                this.stageIcons = Image.createRGBImage(stageRgb, stageWidth, stageSheet.getHeight(), true);
                Runtime.getRuntime().gc();
            }
            // Drawing the two-column character sheet at -offsetX into a one-column mutable image
            // keeps just the unlocked character's column.
            if (!this.isQuickRace && !this.isAttract && this.midlet.garage.hasRivalUnlock()) {
                final Image characterSheet = GameResources.loadImage("/characters.png");
                final int characterWidth = characterSheet.getWidth() / 2;
                final int offsetX = this.midlet.garage.getUnlockedRival() * characterWidth;
                this.characterIcons = Image.createImage(characterWidth, characterSheet.getHeight());
                this.characterIcons.getGraphics().drawImage(characterSheet, -offsetX, 0, 20);
                Runtime.getRuntime().gc();
            }
            // When the unlocked track is the one being raced, the already-loaded map is copied,
            // because trackMap itself is set to null once loading ends.
            if (!this.isQuickRace && !this.isAttract && this.midlet.garage.hasTrackUnlock()) {
                final byte trackNumber = this.midlet.garage.getTrackNumber(this.midlet.garage.getTrackUnlockLevel());
                if (trackNumber == this.trackNumber) {
                    this.unlockedTrackMap = Image.createImage(this.trackMap);
                } else {
                    this.unlockedTrackMap = GameResources.loadImage(new StringBuffer().append("/track").append(trackNumber).append(".png").toString());
                }
            }
            // Rows left below the heading for scrolling text; a 122 px panel with listTop 25 and
            // rowHeight 15 gives (122 - 25) / 15 = 6.
            this.visibleRows = (this.panelHeight - this.listTop) / this.rowHeight;
            // Centres the panel vertically in the area above the soft-key bar.
            this.panelTop = (this.getScreenHeight() - this.hudHeight - this.panelHeight) / 2;
            this.loadPositions();
            if (!this.isAttract) {
                // Attract races have no clock, so the table stays null there and every
                // time-related path checks isAttract before using it.
                this.penaltyTable = GarageMenu.penaltyTables[this.levelIndex];
                // The clock starts at the first table entry less 0.1 s.
                this.timeRemaining = this.penaltyTable[0] - 0.1F;
            }
            // Lap text reads "current/total" with the current lap clamped to the total.
            this.formatArgs[0] = Integer.toString(Math.min(this.playerCar.lap, this.lapCount));
            this.formatArgs[1] = Integer.toString(this.lapCount);
            this.positionText = GameResources.formatMessage("{0}/{1}", this.formatArgs);
            this.setProgress(100);
            // The rival label pairs the rival's name with string 206 and is drawn to the left of
            // the scrolling notice.
            if (this.hasRival) {
                this.formatArgs[0] = GameResources.getRivalName(this.rivalModel);
                this.formatArgs[1] = GameResources.getString(206);
                this.rivalLabel = GameResources.formatMessage("{0}{1}", this.formatArgs);
            }
            this.gameState = 1;
        } catch (Throwable throwable) {
            this.gameState = 20;
            if (this.isAttract) {
                this.returnToMenu();
                return;
            }
            this.wrappedLines = GameResources.wrapTextWithFont(throwable.toString(), this.getScreenWidth() - 2);
            this.girlPortrait = null;
            this.trackMap = null;
            this.textPanel = null;
            this.world = null;
        }
        // The track map is only used by the loading banner, so it is dropped on both the success
        // and the failure path.
        this.trackMap = null;
        Runtime.getRuntime().gc();
        // One update runs here; it returns at once unless start has already set isRunning.
        this.update();
        // A restart requested while loading opens the pause menu with its opening animation;
        // openPauseMenu only acts in states 1 to 4, which holds after a successful load.
        if (this.pendingRestart) {
            this.openPauseMenu(true);
            this.pendingRestart = false;
        }
    }

    private void returnToMenu() {
        this.midlet.returnToMainMenu();
    }

    /**
     * Passes the race outcome to the midlet, which takes over from this scene.
     */
    private void reportResult(boolean won, int cash, int track, int place, byte mode) {
        this.midlet.onRaceFinished(won, cash, track, place, mode);
    }

    /**
     * One logic tick: translates the held key into actions, applies the edge-triggered key
     * handlers, runs the per-state logic, then updates the camera and releases the key in
     * non-driving states; it returns early while not running, during the intro and on any path
     * that leaves the scene.
     */
    public final void update() {
        int gameAction;
        int keyStates;
        if (!this.isRunning) return;
        this.stateTicks++;
        // A key code the canvas cannot map makes getGameAction throw, which is treated like no
        // key.
        gameAction = -9999;
        if (this.pressedKey != -9999) {
            try {
                gameAction = this.display.getGameAction(this.pressedKey);
            } catch (Exception exception) {
                gameAction = -9999;
            }
        }
        // keyRepeatCount restarts only when the held code changes. Every "keyRepeatCount++ == 0"
        // test below both checks and increments it, so within one update only the first matching
        // test fires, and it fires only on the first update of a press.
        if (this.lastKey != this.pressedKey) this.keyRepeatCount = 0;
        this.lastKey = this.pressedKey;
        if (this.gameState != 0) {
            // Actions 4, 5 and 14 to 17 are level-sensitive: they stay true for as long as the key
            // is held.
            this.keyLookBehind = this.isKeyDown(5, this.pressedKey, gameAction);
            this.keyNitro = this.isKeyDown(4, this.pressedKey, gameAction);
            this.keyNitroLeft = this.isKeyDown(14, this.pressedKey, gameAction);
            this.keyNitroRight = this.isKeyDown(15, this.pressedKey, gameAction);
            this.keyBrakeLeft = this.isKeyDown(16, this.pressedKey, gameAction);
            this.keyBrakeRight = this.isKeyDown(17, this.pressedKey, gameAction);
        }
        switch (this.gameState) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // On a result panel, action 12 or 11 advances the panel chain; advanceTransition
                // ignores the press while the panel is still opening or closing.
                if ((this.isKeyDown(12, this.pressedKey, gameAction) || this.isKeyDown(11, this.pressedKey, gameAction)) && this.keyRepeatCount++ == 0) {
                    this.advanceTransition(this.gameState);
                }
                break;
        }
        // Action 13 steps back one menu level, or quits the application on the error screen; in
        // other states it consumes the press and does nothing.
        if (this.isKeyDown(13, this.pressedKey, gameAction) && this.keyRepeatCount++ == 0) {
            if (this.gameState == 20) {
                this.isRunning = false;
                this.midlet.quit();
                return;
            }
            if (this.isMenuState()) this.goBack();
        } else {
            // Action 12 quits from the error screen, leaves an attract demo, opens the pause menu
            // from any non-menu state (openPauseMenu ignores states it does not accept) or
            // activates the highlighted menu item.
            if (this.isKeyDown(12, this.pressedKey, gameAction) && this.keyRepeatCount++ == 0) {
                if (this.gameState == 20) {
                    this.isRunning = false;
                    this.midlet.quit();
                    return;
                }
                if (this.isAttract) {
                    this.display.removeCommand(GameResources.secondaryCommand);
                    this.returnToMenu();
                    return;
                }
                if (!this.isMenuState()) {
                    this.openPauseMenu(true); // confirm opens the pause menu
                } else {
                    this.activateMenuItem();
                }
            }
        }
        // General first-tick handler for any press outside loading; because the tests above may
        // already have consumed the first tick, a press handled there does not also reach this
        // block.
        if (this.gameState != 0 && this.pressedKey != -9999 && this.keyRepeatCount++ == 0) {
            // In an attract demo any key ends the demo and returns to the menu.
            if (this.isAttract) {
                this.display.removeCommand(GameResources.secondaryCommand);
                this.returnToMenu();
                return;
            }
            if (this.gameState == 20) {
                this.isRunning = false;
                this.midlet.quit();
                return;
            }
            // During the intro, action 4 or 11 skips the camera fly-in and starts the countdown
            // immediately.
            if (this.gameState == 1) {
                if ((this.isKeyDown(4, this.pressedKey, gameAction) || this.isKeyDown(11, this.pressedKey, gameAction))) {
                    this.cameraRig.start();
                    this.cameraRig.track(this.world, this.playerCar);
                    this.stateTicks = 0;
                    this.gameState = 2;
                }
            } else {
                if (this.isKeyDown(6, this.pressedKey, gameAction)) {
                    this.cameraRig.cycleView();
                } else {
                    // Action 8 moves down: the help screen (17) scrolls and stops at the last full
                    // page, for example 10 lines and 6 visible rows allow cursor values 0 to 4,
                    // while list menus wrap to the top; the slider (19) ignores it.
                    if (this.isMenuState() && this.isKeyDown(8, this.pressedKey, gameAction) && this.gameState != 19) {
                        if (this.gameState == 17) {
                            if (this.controlHelpLines.length > this.visibleRows) {
                                if (++this.menuCursor >= this.controlHelpLines.length - this.visibleRows) {
                                    this.menuCursor = this.controlHelpLines.length - this.visibleRows;
                                }
                            }
                        } else {
                            if (++this.menuCursor >= this.menuItems.length) {
                                this.menuCursor = 0;
                            }
                        }
                    } else {
                        // Action 7 moves up: the help screen stops at 0, while list menus wrap to
                        // the last item.
                        if (this.isMenuState() && this.isKeyDown(7, this.pressedKey, gameAction) && this.gameState != 19) {
                            if (this.gameState == 17) {
                                if (this.controlHelpLines.length > this.visibleRows) {
                                    if (--this.menuCursor < 0) {
                                        this.menuCursor = 0;
                                    }
                                }
                            } else {
                                if (--this.menuCursor < 0) {
                                    this.menuCursor = this.menuItems.length - 1;
                                }
                            }
                        } else {
                            if (this.gameState == 19 && this.isKeyDown(9, this.pressedKey, gameAction)) {
                                // The steering slider holds -5..5. activateMenuItem stores
                                // midlet.steeringSensitivity = 2 * cursor, which gives -10..10, and
                                // opening the slider maps back with midlet.steeringSensitivity / 2.
                                if (--this.menuCursor < -5) {
                                    this.menuCursor = -5;
                                }
                            } else {
                                // Action 10 moves the slider right, stopping at 5.
                                if (this.gameState == 19 && this.isKeyDown(10, this.pressedKey, gameAction)) {
                                    if (++this.menuCursor > 5) {
                                        this.menuCursor = 5;
                                    }
                                } else {
                                    // Action 11 activates the highlighted item, like action 12
                                    // does above when that test fired first.
                                    if (this.isMenuState() && this.isKeyDown(11, this.pressedKey, gameAction)) {
                                        this.activateMenuItem();
                                    } else {
                                        // Key code 48 is the MIDP code for the numeric key 0; when
                                        // option 4 is off, it moves straight to the decided state
                                        // with raceSkipped set, which keeps cashEarned and selects
                                        // the finished-race layout on the result panel.
                                        if (!this.isMenuState() && !this.midlet.isOptionSet(4) && this.pressedKey == 48) {
                                            this.gameState = 4;
                                            this.raceSkipped = true;
                                            this.playerWon = true;                            // key 0 ends the race as a win
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The rig is told every update whether the look-behind key is held.
        this.cameraRig.lookBehindHeld = this.keyLookBehind;
        // The notice scrolls left 3 px per ticker step and is dropped once its right edge has
        // passed x = 0. drawHud also advances ticker, so the scroll speed depends on
        // both calls.
        if (this.notice != null && this.getScreenWidth() - ++this.ticker * 3 + this.noticeWidth < 0) this.notice = null;
        // The elapsed time is measured on every update, but lastFrameMillis only advances outside
        // menus, so the first frame after closing a menu measures the whole pause and the 0.12 s
        // cap limits it; for example a 300 ms gap gives 0.3, which becomes 0.12.
        this.nowMillis = System.currentTimeMillis();
        this.frameSeconds = (nowMillis - lastFrameMillis) / 1000.0F;
        this.frameSeconds = Math.min(this.frameSeconds, 0.12F);
        if (!this.isMenuState()) {
            this.lastFrameMillis = this.nowMillis;
            // An attract demo keeps both groups framed by the camera.
            if (this.isAttract) this.cameraRig.trackBoth(this.world, this.playerGroup, this.rivalGroup);
        }
        // Raw key states from the canvas, passed to the player car as its steering input while
        // racing.
        keyStates = this.display.getKeyStates();
        stateSwitch:
        {
            switch (this.gameState) {
                // While the intro camera is still moving, the method returns here, skipping camera
                // tracking and the key release at the end.
                case 1:
                    if (this.cameraRig.updateIntro()) {
                        this.stateTicks = 0;
                        this.gameState = 2;
                        break stateSwitch;
                    }
                    return;
                case 2:
                    // A beep plays on the first tick and whenever the next decrement will cross a
                    // thousand boundary: at 2099, 99 < 999 beeps, while at 99 the next value is
                    // -1, whose remainder -1 is not above 99, so there are three beeps (2999,
                    // 2099, 1099) and then the start sound when the value reaches -1.
                    if (this.countdownTicks == 2999) {
                        this.playSound((byte) 4);
                    } else if (this.countdownTicks % 1000 < (this.countdownTicks - 100) % 1000) {
                        this.playSound((byte) 4);
                    }
                    if ((this.countdownTicks -= 100) <= 0) {
                        this.playSound((byte) 5);
                        this.gameState = 3;
                        this.setStatus(GameResources.getString(25));
                        this.stateTicks = 0;
                        if (this.hasRival) {
                            // Only the rival starts in an attract demo; the AI player car is
                            // started 15 ticks into racing below.
                            this.rivalCar.start();
                        }
                        if (!this.isAttract) {
                            this.playerCar.start();
                        }
                    }
                    break stateSwitch;
                case 3: {
                    if (this.isAttract && !this.playerCar.hasStarted() && this.stateTicks == 15) {
                        this.playerCar.start();
                    }
                    if (this.isAttract) {
                        ((AiCar) this.playerCar).drive(this.frameSeconds, this.rivalCar, true);
                        this.rivalCar.drive(this.frameSeconds, this.playerCar, true);
                    } else {
                        this.playerCar.update(this.frameSeconds, keyStates, null);
                        if (this.hasRival) {
                            this.rivalCar.drive(this.frameSeconds, this.playerCar, false);
                        }
                    }
                    // Race order, collision and rival visibility are only computed when a rival
                    // exists; otherwise the player is always ranked first.
                    if (this.hasRival) {
                        this.computeRaceGap();
                        final float dx = this.playerCar.getX() - this.rivalCar.getX();
                        final float dz = this.playerCar.getZ() - this.rivalCar.getZ();
                        this.distToRivalSq = dx * dx + dz * dz;
                        // The rival is drawn only within sqrt(5000), about 70.7 units, of the
                        // player.
                        this.rivalGroup.setRenderingEnable(this.distToRivalSq < 5000.0F);
                        // The cheap squared-distance test against contactRadiusSq gates the
                        // precise collidesWith check, which uses the rival's current transform.
                        if (this.distToRivalSq <= this.contactRadiusSq) {
                            this.rivalCar.getTransform(this.matrixBuf);
                            if (this.playerCar.collidesWith(this.matrixBuf, this.rivalGroup)) {
                                // finishRace ends the race as a loss only in mode 2, so contact is
                                // fatal there; every other mode just takes the sound and the
                                // impulses.
                                this.finishRace();
                                this.onCrash();
                                final float angle = this.getAngleToRival();
                                this.rivalCar.applyImpact(angle, this.playerCar.getHeadingX(), this.playerCar.getHeadingZ());
                                // The player's impact direction is the rival's angle turned by pi
                                // radians and reduced modulo 2 pi, so the two cars are pushed
                                // apart in opposite directions.
                                final float reverseAngle = (float) ((float) (angle + Math.toRadians(180.0)) % Math.toRadians(360.0));
                                this.playerCar.applyImpact(reverseAngle, this.rivalCar.getHeadingX(), this.rivalCar.getHeadingZ());
                            }
                        }
                        final boolean ahead = this.playerCar.isAheadOf(this.rivalCar);
                        this.playerCar.rank = ahead ? 1 : 2;
                        this.rivalCar.rank = ahead ? 2 : 1;
                    } else {
                        this.playerCar.rank = 1;
                    }
                    // Completing a lap updates the lap text, pays time bonus and may end the race;
                    // the low-time warning is re-armed for the new lap.
                    if (this.playerCar.lapCompleted) {
                        this.onRoundEnd();
                        this.warnedLowTime = false;
                    }
                    int sector;
                    // Sector visibility is recomputed only when the halved sector index changes,
                    // so meshes are not toggled every frame.
                    if (this.hasSectors && (sector = this.sectorTracker.findSector(this.playerCar.getX(), this.playerCar.getZ()) / 2) != this.sectorIndex) {
                        this.sectorIndex = sector;
                        this.setSectorMask(this.sectorIndex);
                    }
                    // The player car raises alertPending and this shows string 26 as the HUD
                    // message.
                    if (this.playerCar.alertPending) {
                        this.setStatus(GameResources.getString(26));
                    }
                    // Outside attract and no-time-limit races the clock runs down and the race is
                    // decided once it reaches -1; above that, the warning sound and message fire
                    // once when less than 5 s remain.
                    if (!this.isAttract && !this.noTimeLimit && (this.timeRemaining -= this.frameSeconds) <= -1.0F) {
                        this.gameState = 4;
                        this.playerCar.setFinished(true);
                        this.setStatus(GameResources.getString(27));
                        this.stateTicks = 0;
                    } else if (!this.isAttract && this.timeRemaining < 5.0F && !this.warnedLowTime) {
                        this.playSound((byte) 6);
                        this.setStatus(GameResources.getString(28));
                        this.warnedLowTime = true;
                    }
                    // With damage enabled, a crashed player car decides the race at once.
                    if (!this.isAttract && this.playerCar.isCrashed() && !this.noDamage) {
                        this.gameState = 4;
                        this.playerCar.setFinished(true);
                        this.setStatus(GameResources.getString(87));
                        this.stateTicks = 0;
                    }
                    break stateSwitch;
                }
                case 4: {
                    if (this.isAttract) {
                        ((AiCar) this.playerCar).drive(this.frameSeconds, this.rivalCar, true);
                        this.rivalCar.drive(this.frameSeconds, this.playerCar, true);
                    } else {
                        // After the race is decided the player car gets this fixed input in place
                        // of the real keys until its forward speed reaches 0.
                        this.playerCar.update(this.frameSeconds, GameCanvas.DOWN_PRESSED, null);
                        if (this.hasRival) {
                            this.rivalCar.drive(this.frameSeconds, this.playerCar, false);
                        }
                    }
                    int sector;
                    if (this.hasSectors && (sector = this.sectorTracker.findSector(this.playerCar.getX(), this.playerCar.getZ()) / 2) != this.sectorIndex) {
                        this.sectorIndex = sector;
                        this.setSectorMask(this.sectorIndex);
                    }
                    // A decided race can resume: after a lap completes in modes other than 2,
                    // after a lap completes in mode 2 with no damage fraction left, or in mode 1
                    // while the car is still moving, not crashed, with time above -1 and laps
                    // remaining; a completed lap is then processed normally.
                    if (this.playerCar.lapCompleted && this.gameMode != 2
                            || this.playerCar.lapCompleted && this.gameMode == 2 && this.playerCar.getDamageFraction() <= 0.0F
                            || this.gameMode == 1 && !this.playerCar.isCrashed() && this.timeRemaining > -1.0F && this.playerCar.forwardSpeed > 0.0F && this.playerCar.lap <= this.lapCount) {
                        this.gameState = 3;
                        this.playerCar.setFinished(false);
                        if (this.playerCar.lapCompleted) {
                            this.hudMessage = null;
                            this.onRoundEnd();
                        }
                        break stateSwitch;
                    }
                    // Once the player car has stopped, the result text for panel 7 is built; an
                    // unfinished race (laps remaining and not skipped) forfeits its cash and gets
                    // a beep.
                    if (this.playerCar.forwardSpeed <= 0.0F) {
                        this.formatArgs[0] = Integer.toString(this.cashEarned);
                        this.buildMenuText(7);
                        if (this.playerCar.lap <= this.lapCount && !this.raceSkipped) {
                            this.cashEarned = 0;
                        }
                        this.gameState = 7;
                        this.transitionPhase = 0;
                        this.stateTicks = 0;
                        if (this.playerCar.lap <= this.lapCount) {
                            this.playSound((byte) 4);
                        }
                    }
                    break stateSwitch;
                }
                // These states leave the switch with a plain break so the panel transition code
                // below runs for them; state 8 first advances its payout count.
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    break;
                case 8:
                    // While the payout panel is open the shown amount rises by 100 per tick and
                    // snaps to the total on the tick it would pass it; 250 shows 100, 200, then
                    // 250.
                    if (this.transitionPhase == 1 && this.bonusActive) {
                        if (this.cashSpent + 100 > this.cashEarned) {
                            this.cashSpent = this.cashEarned;
                            this.bonusActive = false;
                            break;
                        }
                        this.cashSpent += 100;
                    }
                    break;
                // Other states, including the settings menus 16 to 19 and 21, skip the transition
                // code; they open and close without animation.
                default:
                    break stateSwitch;
            }
            // Opening takes three ticks and then the panel is fully open, which on the payout
            // panel starts the count; closing takes three ticks and then returnState becomes
            // current, opening again from phase 0 except for the pause menu, which appears already
            // open.
            if (this.transitionPhase == 0) {
                if (this.stateTicks >= 3) {
                    this.transitionPhase = 1;
                    if (this.gameState == 8) this.bonusActive = true;
                }
            } else if (this.transitionPhase == 2 && this.stateTicks >= 3) {
                this.gameState = this.returnState;
                if (this.gameState == 6) {
                    this.transitionPhase = 1;
                } else {
                    this.transitionPhase = 0;
                }
                this.stateTicks = 0;
            }
        }
        // Outside menus and the intro the camera follows whichever car the rig is following, and
        // the HUD message clears 25 ticks after its last setStatus except while the race is
        // decided.
        if (!this.isMenuState() && this.gameState != 1) {
            this.cameraRig.track(this.world, this.cameraRig.isFollowing(this.playerGroup) ? this.playerCar : this.rivalCar);
            this.cameraRig.applySpeed(this.playerCar.speed);
            if (this.gameState != 4 && ++this.idleTicks > 25) {
                this.hudMessage = "";
            }
        }
        if (this.gameState != 0 && this.gameState != 1 && this.gameState != 2 && this.gameState != 3 && this.gameState != 4 && this.gameState != 5) {
            // Outside the driving states (0 to 5) a press is consumed after one update, so menus
            // step once per press. In driving states the key stays held until clearKeyCode
            // clears it.
            this.pressedKey = -9999;
        }
    }

    /**
     * Maps a raw key code to a MIDP game action through the canvas.
     */
    public final int toGameAction(int keyCode) {
        return this.display.getGameAction(keyCode);
    }

    /**
     * Paints nothing while stopped; state 0 shows the loading banner and state 20 the wrapped
     * error text, and every other state draws the 3D view under the HUD.
     */
    public final void paint(final Graphics graphics) {
        if (!this.isRunning) return;
        if (this.gameState == 0) {
            drawBanner(graphics, GameResources.getString(20));
            return;
        }
        if (this.gameState == 20) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            graphics.setFont(GameResources.getFont());
            graphics.setColor(0);
            for (int i1 = 0; i1 < this.wrappedLines.length; ++i1)
                graphics.drawString(this.wrappedLines[i1], this.getScreenWidth() / 2, 1 + i1 * (GameResources.getFont().getHeight() + 1), 17);
            this.drawKeyHints(graphics, -1, 7);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        this.renderWorld(graphics);
        this.drawHud(graphics);
    }

    /**
     * The newest press replaces any held key; update decides whether it is a new press by
     * comparing with lastKey.
     */
    public final void setKeyCode(int keyCode) {
        this.pressedKey = keyCode;
    }

    /**
     * Only during loading and driving is the key released here; in the other states update
     * releases it after one tick. The released code is not compared, so any release clears the
     * held key.
     */
    public final void clearKeyCode(int keyCode) {
        if (this.gameState == 0 || this.gameState == 1 || this.gameState == 2 || this.gameState == 3 || this.gameState == 4 || this.gameState == 5) {
            // The key bound first to action 12 stays held after release, so a tap that starts and
            // ends between two updates still reaches update and opens the pause menu, which then
            // releases it as a menu state.
            if (this.pressedKey != this.midlet.getFirstKeyBinding(12)) {
                this.pressedKey = -9999;
            }
        }
    }

    /**
     * Game sounds are muted in attract demos and when sound is off.
     */
    public final void playSound(byte code) {
        if (this.soundOn && !this.isAttract) this.midlet.playSound(code);
    }

    public final void onSkid() {
        this.playSound((byte) 2);
    }

    /**
     * The second call goes straight to the midlet, so it depends only on isAttract, not on
     * soundOn.
     */
    public final void onNitro() {
        this.playSound((byte) 1);
        if (!this.isAttract) this.midlet.playSound((byte) -1);
    }

    /**
     * Only mode 2 races end here, and only once: the race is decided as a loss unless it is
     * already in the decided state.
     */
    public final void finishRace() {
        if (this.gameState != 4) {
            if (this.gameMode == 2) {
                this.gameState = 4;
                this.playerCar.setFinished(true);
                this.playerWon = false;
            }
        }
    }

    public final void onCrash() {
        this.playSound((byte) 0);
        if (!this.isAttract) this.midlet.playSound((byte) -1);
    }

    /**
     * Shows the time gap at a split: each car's costs for all completed laps (split 1) are added
     * to its cost at this lap and split, and the absolute difference follows a minus when ahead
     * and a plus when behind; player laps 500 and rival 520 plus split costs 250 and 260 give |750
     * - 780| = 30, shown as "-" and the formatted 30.
     */
    public final void announceGap(boolean ahead, int lap, int split) {
        int sumPlayer;
        int sumRival;
        int i1;
        int gap;
        sumPlayer = 0;
        sumRival = 0;
        if (ahead) {
            // Nothing is shown if the car being measured (the player when ahead) has no recorded
            // cost at this split yet.
            if (this.playerCar.segmentCost(lap, split) == 0) return;
            for (i1 = 1; i1 < lap; i1++) {
                sumPlayer += this.playerCar.segmentCost(i1, 1);
                sumRival += this.rivalCar.segmentCost(i1, 1);
            }
            gap = Math.abs(sumPlayer + this.playerCar.segmentCost(lap, split) - (sumRival + this.rivalCar.segmentCost(lap, split)));
            this.formatArgs[0] = GameResources.getString(98);
            this.formatArgs[1] = new StringBuffer().append("-").append(GameResources.formatTime(gap)).toString();
            this.setStatus(GameResources.formatMessage("{0} {1}", this.formatArgs));
        } else {
            if (this.rivalCar.segmentCost(lap, split) == 0) return;
            for (i1 = 1; i1 < lap; i1++) {
                sumPlayer += this.playerCar.segmentCost(i1, 1);
                sumRival += this.rivalCar.segmentCost(i1, 1);
            }
            gap = Math.abs(sumPlayer + this.playerCar.segmentCost(lap, split) - (sumRival + this.rivalCar.segmentCost(lap, split)));
            this.formatArgs[0] = GameResources.getString(98);
            this.formatArgs[1] = new StringBuffer().append("+").append(GameResources.formatTime(gap)).toString();
            this.setStatus(GameResources.formatMessage("{0} {1}", this.formatArgs));
        }
    }

    /**
     * A new notice is chosen only when none is scrolling; it starts at the right edge with ticker
     * reset to 0 and is dropped by update once it has scrolled off.
     */
    public final void showTaunt() {
        if (this.notice == null) {
            final byte pick = (byte) (Math.abs(this.random.nextInt()) % 3);
            this.notice = this.midlet.garage.pickNotice(this.midlet.garage.getNoticeKey(this.levelIndex), pick);
            this.noticeWidth = GameResources.getTextWidth(this.notice);
            this.ticker = 0;
        }
    }

    /**
     * Adds the table entry for this lap and checkpoint to the clock unless the car is crashed;
     * with stride 4, lap 2 and checkpoint 3 the entry is (2 - 1) * 4 + 3 = 7.
     */
    public final void applyPenalty(final int checkpoint) {
        if (!this.playerCar.isCrashed()) {
            this.setStatus(GameResources.getString(30));
            final int index = (this.playerCar.lap - 1) * this.midlet.garage.getPenaltyStride(this.levelIndex) + checkpoint;
            this.timeRemaining += this.penaltyTable[index];
            this.playSound((byte) 5);
        }
    }

    /**
     * Resetting idleTicks keeps the message on screen for 25 more ticks before update clears it.
     */
    public final void setStatus(final String hudMessage) {
        this.hudMessage = hudMessage;
        this.idleTicks = 0;
    }

    /**
     * Attract demos ignore restart requests.
     */
    public final void requestRestart() {
        if (!this.isAttract) this.pendingRestart = true;
    }

    /**
     * Opens the pause menu only from the intro, countdown, racing or decided states and remembers
     * that state so resuming returns to it; animate chooses between the three-tick opening and an
     * instant open.
     */
    public final void openPauseMenu(final boolean animate) {
        if (this.gameState == 3 || this.gameState == 1 || this.gameState == 4 || this.gameState == 2) {
            this.previousState = this.gameState;
            this.gameState = 6;
            this.menuCursor = 0;
            if (animate) {
                this.stateTicks = 0;
                this.transitionPhase = 0;
            } else this.transitionPhase = 1;
            this.buildMenuItems();
        }
    }

    /**
     * The model groups are reset and detached before the references are dropped, because GameResources.playerGroups
     * is shared with later races.
     */
    public final void dispose() {
        // Stopping first makes update and paint return early for any call that still arrives.
        this.isRunning = false;
        this.midlet = null;
        this.display = null;
        this.background = null;
        this.renderer = null;
        if (this.playerGroup != null) GameResources.resetAndDetach(this.playerGroup);
        // The rival group is only handled when a rival took part, since the field is otherwise
        // never set.
        if (this.hasRival && this.rivalGroup != null) GameResources.resetAndDetach(this.rivalGroup);
        if (this.playerCar != null) {
            this.playerCar.release();
            this.playerCar = null;
        }
        if (this.hasRival) {
            if (this.rivalCar != null) {
                this.rivalCar.release();
                this.rivalCar = null;
            }
        }
        this.playerGroup = null;
        this.rivalGroup = null;
        this.world = null;
        this.speedMeterBack = null;
        this.nitroFill = null;
        this.damageMeterBack = null;
        this.damageFill = null;
        this.distanceMeter = null;
        this.playerMarker = null;
        this.rivalMarker = null;
        this.turnArrows = null;
        this.girlPortrait = null;
        this.cashIcon = null;
        this.characterIcons = null;
        this.stageIcons = null;
        if (this.cameraRig != null) {
            this.cameraRig.release();
            this.cameraRig = null;
        }
        this.statusText = null;
        this.hudMessage = null;
        this.positionText = null;
        this.positionIcons = null;
        this.matrixBuf = null;
        this.segmentLengths = null;
        this.pointBuf = null;
        this.textPanel = null;
        this.penaltyTable = null;
        this.keyMappings = null;
        this.positionOffsets = null;
        this.controlHelpLines = null;
        this.wrappedLines = null;
        this.menuItems = null;
        this.notice = null;
        this.rivalLabel = null;
        this.trackMap = null;
        this.unlockedTrackMap = null;
        this.random = null;
        this.sectorMeshes = null;
        if (this.sectorTracker != null) {
            this.sectorTracker.release();
            this.sectorTracker = null;
        }
    }

    /**
     * Sound is resumed before the scene runs again.
     */
    public final void start() {
        this.midlet.resumeSound();
        this.isRunning = true;
    }

    public final void stop() {
        this.isRunning = false;
    }

    public final int getScreenWidth() {
        return this.display.width;
    }

    public final int getScreenHeight() {
        return this.display.height;
    }

    public final boolean isActive() {
        return this.isRunning;
    }

    /**
     * Kind 2 entries are bit masks and match when they share any set bit with value, for example
     * mask 12 and value 4; other kinds need an exact match.
     */
    public final boolean hasKeyBinding(final int car, final int kind, final int value) {
        for (int i1 = 0; i1 < this.keyMappings[car][kind].length; ++i1) {
            if (kind == 2) {
                if ((value & this.keyMappings[car][kind][i1]) > 0) return true;
            } else if (value == this.keyMappings[car][kind][i1]) return true;
        }
        return false;
    }

    /**
     * The key test is delegated to the midlet, which decides from both the raw code and its game
     * action.
     */
    public final boolean isKeyDown(final int actionId, final int keyCode, final int gameAction) {
        return this.midlet.matchesKey(actionId, keyCode, gameAction);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
    }

    /**
     * Builds the scene in a fixed order: camera rig, world, light colours, the spline records for
     * this track and direction, car groups and cars, their spline sets, start-line edges, grid
     * positions, finish line, optional checkpoint gates, lap distance table and sector meshes; the
     * loaded spline originals are released at the end because each car holds copies.
     */
    private void loadScene() throws Throwable {
        System.out.println("Enter load scene");
        System.gc();
        Object3D marker;
        this.cameraRig = new CameraConfig(this.reversed);
        this.setProgress(10);
        this.world = GameResources.findWorld(GameResources.loadModels("/track" + this.trackNumber + ".m3g"));
        System.gc();
        // Nodes with user ID 7000 are removed first. Checkpoint gates added later reuse that ID
        // (for checkpoint races), so this clears any such nodes that ship in the track file.
        while ((marker = this.world.find(7000)) != null) {
            this.world.removeChild((Node) marker);
        }
        this.setProgress(20);
        GameResources.resetGroupAppearance(this.world);
        // Every light directly under the world root is set to the same colour.
        for (int i1 = 0; i1 < this.world.getChildCount(); i1++) {
            if (this.world.getChild(i1) instanceof Light) ((Light) this.world.getChild(i1)).setColor(15658734);
        }
        this.cameraRig.setup(this.world.getActiveCamera(), this.getScreenWidth(), this.viewportHeight);
        // Slots are indexed by spline id; ids that parseSplineId rejects stay null.
        final Spline[] splines = new Spline[13];
        // The file is a sequence of records, each a UTF name, a short byte length and that many
        // bytes; the loop ends when readUTF hits end of file.
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/splines.dat"));
        try {
            String utf = null;
            boolean eof = false;
            try {
                utf = dataInputStream.readUTF();
            } catch (EOFException endOfData) {
                eof = true;
            }
            while (!eof && utf != null) {
                final byte splineId = this.parseSplineId(utf);
                final short length = dataInputStream.readShort();
                if (splineId != -1) {
                    final byte[] data = new byte[length];
                    dataInputStream.readFully(data);
                    splines[splineId] = new Spline(data, splineId);
                } else {
                    // The whole record of the declared length is read past, so the next readUTF
                    // lands on the following record.
                    dataInputStream.readFully(new byte[length]);
                }
                try {
                    utf = dataInputStream.readUTF();
                } catch (EOFException endOfData) {
                    eof = true;
                }
            }
        } finally {
            dataInputStream.close();
        }
        this.setProgress(30);
        // Groups come from a shared array, so dispose must detach them before another race can use
        // them.
        this.playerGroup = GameResources.playerGroups[this.playerModel];
        this.world.addChild(this.playerGroup);
        GameResources.addShadow(this.playerGroup, this.playerModel, false);
        if (this.isAttract) {
            this.playerCar = new AiCar(this, this.midlet, this.playerModel, this.playerGroup, this.world, this.partBits, this.reversed);
        } else {
            this.playerCar = new Car(this, this.midlet, this.playerModel, this.playerGroup, this.world, null, this.partBits, this.reversed, this.endlessNitro);
        }
        if (this.hasRival) {
            // An M3G node can have only one parent, so a rival of the same model needs its own
            // duplicate of the group before it is added to the world.
            if (this.rivalModel == this.playerModel) {
                this.rivalGroup = (Group) GameResources.playerGroups[this.rivalModel].duplicate();
            } else {
                this.rivalGroup = GameResources.playerGroups[this.rivalModel];
            }
            GameResources.addShadow(this.rivalGroup, this.rivalModel, false);
            this.world.addChild(this.rivalGroup);
            this.rivalCar = new AiCar(this, this.midlet, this.rivalModel, this.rivalGroup, this.world, 0, this.reversed);
        }
        // Only tracks numbered below 3 fill slot 2 of the player's spline set; on other tracks
        // that slot stays null.
        final boolean hasShortcut = this.trackNumber < 3;
        // Mode 1 adds a tenth slot filled from spline 12, the race line that the checkpoint gates
        // are placed along.
        final Spline[] playerSplines = new Spline[10 - (this.gameMode == 1 ? 0 : 1)];
        final int direction = this.reversed ? 2 : 1;
        // Slot layout of the player's set: 0 and 1 come from splines 0 and 1, 3 to 7 from splines
        // 6 to 10, and slot 8 repeats spline 10.
        playerSplines[0] = new Spline(splines[0]);
        playerSplines[1] = new Spline(splines[1]);
        playerSplines[3] = new Spline(splines[6]);
        playerSplines[4] = new Spline(splines[7]);
        playerSplines[5] = new Spline(splines[8]);
        playerSplines[6] = new Spline(splines[9]);
        playerSplines[7] = new Spline(splines[10]);
        playerSplines[8] = new Spline(splines[10]);
        if (hasShortcut) {
            playerSplines[2] = new Spline(splines[4]);
        }
        if (this.gameMode == 1) {
            playerSplines[9] = new Spline(splines[12]);
        }
        // Only the first two slots are shifted for the car model.
        playerSplines[0].applyCarOffset(this.playerModel);
        playerSplines[1].applyCarOffset(this.playerModel);
        this.playerCar.splines = playerSplines;
        // The attract demo on track 1 in the forward direction gives the AI player car the demo
        // path from spline 3.
        if (this.isAttract && this.trackNumber == 1 && direction == 1) {
            final Spline demoPath = new Spline(splines[3]);
            this.playerCar.setSpline(demoPath, 8);
        }
        if (this.hasRival) {
            // The rival's set matches the player's except that slot 2 stays null and slot 8 is the
            // start-line spline 2.
            final Spline[] rivalSplines = new Spline[9];
            rivalSplines[0] = new Spline(splines[0]);
            rivalSplines[1] = new Spline(splines[1]);
            rivalSplines[3] = new Spline(splines[6]);
            rivalSplines[4] = new Spline(splines[7]);
            rivalSplines[5] = new Spline(splines[8]);
            rivalSplines[6] = new Spline(splines[9]);
            rivalSplines[7] = new Spline(splines[10]);
            rivalSplines[8] = new Spline(splines[2]);
            rivalSplines[0].applyCarOffset(this.rivalModel);
            rivalSplines[1].applyCarOffset(this.rivalModel);
            this.rivalCar.splines = rivalSplines;
        }
        this.setProgress(40);
        final Spline startLine = new Spline(splines[2]);
        final RayIntersection intersection = new RayIntersection();
        startLine.getPoint(0, this.pointBuf);
        this.startZ = this.pointBuf[1];
        // Cast rays sideways from the start point to find the track edges
        if (this.world.pick(-1, this.pointBuf[0], 0.5F, this.pointBuf[1], -1.0F, 0.0F, 0.0F, intersection)) {
            // The edge lies 2 units beyond the hit point; with a start at x 10 and hits 6 units
            // away on each side, the edges are 2 and 18 and the centre is 10.
            this.trackLeftEdge = this.pointBuf[0] - intersection.getDistance() - 2.0F;
        } else {
            this.trackLeftEdge = 0.0F;
        }
        if (this.world.pick(-1, this.pointBuf[0], 0.5F, this.pointBuf[1], 1.0F, 0.0F, 0.0F, intersection)) {
            this.trackRightEdge = this.pointBuf[0] + intersection.getDistance() + 2.0F;
        } else {
            this.trackRightEdge = 0.0F;
        }
        this.trackCenterX = this.trackLeftEdge + (this.trackRightEdge - this.trackLeftEdge) / 2.0F;
        final int sign;
        if (this.reversed) {
            sign = -1;
        } else {
            sign = 1;
        }
        // The camera starts 2.5 units up and 50 units from the start line, on the side given by
        // the race direction.
        this.cameraRig.cameraNode.setTranslation(this.trackCenterX, 2.5F, this.startZ + sign * 50.0F);
        this.cameraRig.setTarget(this.playerGroup, this.world);
        if (this.isAttract && this.trackNumber == 1 && direction == 1) {
            final Spline introPath = new Spline(splines[5]);
            this.cameraRig.introPath = introPath;
        }
        this.setProgress(50);
        if (this.hasRival) {
            // With a rival the cars sit 2.5 units either side of the centre, 2.75 units on the far
            // side of the line from the camera; a lone player sits on the centre line.
            this.playerGroup.setTranslation(this.trackCenterX - 2.5F, 0.5F, this.startZ - sign * 2.75F);
            this.playerCar.syncPosition();
            this.rivalGroup.setTranslation(this.trackCenterX + 2.5F, 0.5F, this.startZ - sign * 2.75F);
            this.rivalCar.syncPosition();
        } else {
            this.playerGroup.setTranslation(this.trackCenterX, 0.5F, this.startZ - sign * 2.75F);
            this.playerCar.syncPosition();
        }
        // The finish line is a line mesh stretched to the full track width and raised slightly
        // above the road.
        final Mesh finishLine = GameResources.createLineMesh(16777215);
        finishLine.setScale(this.trackRightEdge - this.trackLeftEdge, 1.0F, 0.2F);
        finishLine.setTranslation(this.trackCenterX, 0.25F, this.startZ);
        this.world.addChild(finishLine);
        this.playerCar.setFinishLine(this.trackCenterX, this.startZ);
        if (this.hasRival) {
            this.rivalCar.setFinishLine(this.trackCenterX, this.startZ);
        }
        this.setProgress(60);
        // Mode 1 places a gate at every sixth race-line point, facing the direction to the point
        // four steps ahead and scaled by that distance; the gates get user ID 7000 like the nodes
        // removed at the start.
        if (this.gameMode == 1) {
            final Object3D checkpoint = (Mesh) GameResources.loadModels("/checkpoint.m3g")[0].duplicate();
            checkpoint.setUserID(7000);
            final Spline raceLine = this.playerCar.getRaceLine();
            for (int point = 0; point < raceLine.pointCount; point += 6) {
                raceLine.getPoint(point, this.pointBuf);
                final float x = this.pointBuf[0];
                final float z = this.pointBuf[1];
                final Mesh gate = (Mesh) checkpoint.duplicate();
                gate.setTranslation(x, 0.1F, z);
                raceLine.getPoint(point + 4, this.pointBuf);
                final float dx = x - this.pointBuf[0];
                final float dz = z - this.pointBuf[1];
                // The heading toward the next point is turned a further 90 degrees about the Y
                // axis so the gate lies across the road.
                gate.setOrientation(GameResources.atan2Degrees(dx, dz, false) + 90.0F, 0.0F, 1.0F, 0.0F);
                final float length = (float) Math.sqrt(dx * dx + dz * dz);
                gate.setScale(length, 1.0F, length);
                this.world.addChild(gate);
            }
        }
        this.setProgress(70);
        // The lap line's end is moved onto the start point so the table closes the loop. Entry i
        // is the cumulative distance from the start to point 2i, and the final entry, past the
        // last point, adds the way back to the start; 6 points give 4 entries for points 0, 2, 4
        // and the start.
        final Spline lapLine = new Spline(splines[10]);
        lapLine.setEnd(this.trackCenterX, this.startZ);
        this.segmentLengths = new float[lapLine.pointCount / 2 + 1];
        float lastPointX = this.trackCenterX;
        float lastPointY = this.startZ;
        // Cumulative distance along the lap at every second spline point
        for (int i = 0; i < this.segmentLengths.length; i++) {
            final int point;
            if ((point = i * 2) < lapLine.pointCount) {
                lapLine.getPoint(point, this.pointBuf);
            } else {
                this.pointBuf[0] = this.trackCenterX;
                this.pointBuf[1] = this.startZ;
            }
            final float dx = this.pointBuf[0] - lastPointX;
            final float dz = this.pointBuf[1] - lastPointY;
            if (i > 0) {
                this.segmentLengths[i] = this.segmentLengths[i - 1];
            }
            this.segmentLengths[i] = (float) (this.segmentLengths[i] + Math.sqrt(dx * dx + dz * dz));
            lastPointX = this.pointBuf[0];
            lastPointY = this.pointBuf[1];
        }
        // The whole race distance is the lap length times the number of laps.
        this.trackLength = this.lapCount * this.segmentLengths[this.segmentLengths.length - 1];
        lapLine.release();
        this.setProgress(80);
        // The six sector meshes are found by user IDs 9000 to 9005, and the starting sector's mask
        // is applied at once.
        if (this.hasSectors) {
            this.sectorMeshes = new Mesh[6];
            for (int i = 0; i < this.sectorMeshes.length; i++) {
                this.sectorMeshes[i] = (Mesh) this.world.find(9000 + i);
            }
            this.sectorTracker = new Spline(splines[11]);
            this.sectorIndex = this.sectorTracker.findSector(this.playerCar.getX(), this.playerCar.getZ());
            this.sectorIndex /= 2;
            this.setSectorMask(this.sectorIndex);
        }
        for (int i = 0; i < splines.length; i++) {
            if (splines[i] != null) {
                splines[i].release();
                splines[i] = null;
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Reads a record name: the first character is the track digit, the third the direction digit,
     * and the characters from index 4 up to the first dot are the spline id. For this track, a
     * record in the race's direction keeps any id, while a record in the other direction keeps
     * only ids 0, 1 and 11; everything else returns -1 and is skipped by the reader.
     */
    private byte parseSplineId(final String s) {
        final int trackId = Integer.parseInt(s.substring(0, 1));
        final int direction = Integer.parseInt(s.substring(2, 3));
        final byte splineId = (byte) Integer.parseInt(s.substring(4, s.indexOf(".")));
        if (trackId == this.trackNumber) {
            if ((!this.reversed || direction != 2) && (this.reversed || direction != 1)) {
                if (splineId == 0 || splineId == 1 || splineId == 11) return splineId;
            } else {
                return splineId;
            }
        }
        return -1;
    }

    /**
     * Returns the player's lead along the race in distance units: laps done times lap length, plus
     * the table distance at the car's halved sector, minus the remaining distance to that point,
     * which is squared and so takes a root. In the last segment the distance to the finish point
     * is used instead; at lap length 1000, the player at 300 with 20 to go (1280) leads the rival
     * at 320 with 60 to go (1260) by 20.
     */
    private float computeRaceGap() {
        float playerLaps = 0.0F + (this.playerCar.lap - 1) * this.segmentLengths[this.segmentLengths.length - 1];
        float rivalLaps = 0.0F + (this.rivalCar.lap - 1) * this.segmentLengths[this.segmentLengths.length - 1];
        float playerDistance = playerLaps + this.segmentLengths[this.playerCar.sector / 2];
        float rivalDistance = rivalLaps + this.segmentLengths[this.rivalCar.sector / 2];
        float playerProgress;
        float rivalProgress;
        if (this.playerCar.sector / 2 == this.segmentLengths.length - 2) {
            this.pointBuf[0] = this.trackCenterX;
            this.pointBuf[1] = this.startZ;
            playerProgress = (float) (playerDistance - Math.sqrt(this.playerCar.distSqTo(this.pointBuf[0], this.pointBuf[1])));
        } else {
            playerProgress = (float) (playerDistance - Math.sqrt(this.playerCar.remainingDistance()));
        }
        if (this.rivalCar.sector / 2 == this.segmentLengths.length - 2) {
            this.pointBuf[0] = this.trackCenterX;
            this.pointBuf[1] = this.startZ;
            rivalProgress = (float) (rivalDistance - Math.sqrt(this.rivalCar.distSqTo(this.pointBuf[0], this.pointBuf[1])));
        } else {
            rivalProgress = (float) (rivalDistance - Math.sqrt(this.rivalCar.remainingDistance()));
        }
        return playerProgress - rivalProgress;
    }

    /**
     * Handles a completed lap: refreshes the lap text, pays the time bonus, and either ends the
     * race or adds the next lap's time from the table.
     */
    private void onRoundEnd() {
        if (!this.isAttract) this.playSound((byte) 5);
        this.formatArgs[0] = Integer.toString(Math.min(this.playerCar.lap, this.lapCount));
        this.formatArgs[1] = Integer.toString(this.lapCount);
        this.positionText = GameResources.formatMessage("{0}/{1}", this.formatArgs);
        if (!this.isQuickRace) {
            // Only whole seconds not paid before are turned into cash, so each second pays once
            // per race; 42.7 s left with 30 already paid gives 12 new seconds, and at a rate of 50
            // that is 600.
            final int newSeconds = Math.max(0, (int) Math.max(0.0F, this.timeRemaining) - this.paidSoFar);
            final int bonus = this.midlet.garage.getBonusRate() * newSeconds;
            this.paidSoFar += newSeconds;
            this.cashEarned += bonus;
        }
        // After the last lap, an attract demo returns to the menu; otherwise the winner is decided
        // by race order, cash is capped by the garage limit and the race enters the decided state.
        if (this.playerCar.lap > this.lapCount) {
            if (this.isAttract) {
                this.display.removeCommand(GameResources.secondaryCommand);
                this.returnToMenu();
                return;
            }
            if (this.hasRival) {
                this.playerWon = this.playerCar.isAheadOf(this.rivalCar);
            } else {
                this.playerWon = true;
            }
            if (!this.isQuickRace) this.cashEarned = Math.min(this.cashEarned, this.midlet.garage.getMaxCash());
            this.gameState = 4;
            this.playerCar.setFinished(true);
            this.setStatus(GameResources.getString(29));
            this.stateTicks = 0;
            return;
        }
        this.setStatus(GameResources.getString(30));
        if (!this.isAttract) {
            // In mode 1 the next lap's time comes from the checkpoint-strided table position and
            // the car is stopped; other modes index the table by lap alone.
            if (this.gameMode == 1) {
                this.timeRemaining += this.penaltyTable[(this.playerCar.lap - 1) * this.midlet.garage.getPenaltyStride(this.levelIndex)];
                this.playerCar.stop();
                return;
            }
            this.timeRemaining += this.penaltyTable[this.playerCar.lap - 1];
        }
    }

    /**
     * Renders the world into the viewport; an IllegalStateException skips only this frame, while
     * any other failure switches to the error screen or leaves an attract demo, and the target is
     * released in every case.
     */
    private void renderWorld(final Graphics graphics) {
        try {
            this.renderer.bindTarget(graphics);
            this.renderer.setViewport(0, this.viewportY, this.getScreenWidth(), this.viewportHeight);
            this.renderer.render(this.world);
        } catch (IllegalStateException ex) {
            return;
        } catch (Throwable ex) {
            if (this.isAttract) {
                this.returnToMenu();
                return;
            }
            this.girlPortrait = null;
            this.trackMap = null;
            this.textPanel = null;
            Runtime.getRuntime().gc();
            this.gameState = 20;
            this.wrappedLines = GameResources.wrapTextWithFont(GameResources.getString(230), this.getScreenWidth() - 2);
            this.world = null;
        } finally {
            this.renderer.releaseTarget();
        }
    }

    /**
     * The bar first jumps to the previous target and the screen is repainted synchronously, then
     * the new target is set; at 320 px wide, setProgress(50) sets the target to 160 px, which
     * later banners approach one pixel per paint.
     */
    private void setProgress(final int percent) {
        this.progressPx = this.progressTargetPx;
        this.display.repaint();
        this.display.serviceRepaints();
        this.progressTargetPx = this.getScreenWidth() * percent / 100;
    }

    /**
     * Draws the loading screen: background or black, an 18 px progress strip at the bottom, the
     * message on it, and outside attract mode the help box and track map on tall screens or just
     * the map on short ones.
     */
    private void drawBanner(final Graphics graphics, final String message) {
        GameResources.setTightSpacing(false);
        if (this.background == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        } else {
            graphics.drawImage(this.background, 0, 0, 20);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, this.getScreenHeight() - 18, this.getScreenWidth(), 18);
        ++this.progressPx;
        if (this.progressPx > this.progressTargetPx) this.progressPx = this.progressTargetPx;
        graphics.setColor(16724805);
        graphics.fillRect(0, this.getScreenHeight() - 18 + 1, this.progressPx, 16);
        if (!this.isAttract) {
            if (this.getScreenHeight() >= 280) {
                final int boxHeight = (this.controlHelpLines.length + 1) * this.rowHeight + 5;
                final int boxX = (this.getScreenWidth() - this.panelWidth) / 2;
                graphics.setClip(boxX, 5, this.panelWidth, boxHeight);
                graphics.drawImage(this.textPanel, boxX, 5, 20);
                graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                graphics.setColor(41152);
                graphics.drawRect(boxX, 5, this.panelWidth, boxHeight);
                if (this.trackMap != null) {
                    // The map is centred in the space between the help box and the progress strip.
                    final int mapY = 5 + boxHeight + (this.getScreenHeight() - 5 - boxHeight - 18) / 2;
                    graphics.drawImage(this.trackMap, this.getScreenWidth() / 2, mapY, 3);
                }
                GameResources.drawTextAligned(graphics, GameResources.getString(88), this.getScreenWidth() / 2, 6, 17);
                for (int i = 0; i < this.controlHelpLines.length; ++i)
                    GameResources.drawTextAligned(graphics, this.controlHelpLines[i], this.getScreenWidth() / 2, 6 + this.rowHeight + i * this.rowHeight, 17);
            } else if (this.trackMap != null) {
                final int mapY = (this.getScreenHeight() - 18) / 2;
                graphics.drawImage(this.trackMap, this.getScreenWidth() / 2, mapY, 3);
            }
        }
        GameResources.setTightSpacing(true);
        graphics.setFont(GameResources.getFont());
        graphics.setColor(0);
        graphics.drawString(message, this.getScreenWidth() / 2, this.getScreenHeight() - 18 + 5 - 4, 17);
    }

    /**
     * Draws the racing HUD: lap and time at the top, rank when racing a rival, speed, nitro and
     * damage meters at the bottom, the distance meter with both markers at the right edge, then
     * the state-specific overlay (countdown digit, hint arrow, messages, notice, panels or menus)
     * and finally the soft-key bar.
     */
    private void drawHud(final Graphics graphics) {
        final int centerX = this.getScreenWidth() / 2;
        final int arrowY = GameResources.getLineHeight() + GameResources.getDigitHeight() + 4;
        final int messageY = arrowY + this.turnArrows[0].getHeight() + 4;
        final int tickerY = this.getScreenHeight() - this.damageMeterBack.getHeight() - 2 * GameResources.getLineHeight() - 4;
        if (this.isAttract) {
            // Attract demos only blink string 3, visible for 4 of every 8 ticks.
            if (this.stateTicks % 8 < 4) GameResources.drawTextAligned(graphics, GameResources.getString(3), centerX, 15, 17);
            return;
        }
        String label = this.playerCar.getLabel();
        // On screens narrower than 150 px the first character of the label is dropped.
        if (this.getScreenWidth() < 150) label = label.substring(1);
        GameResources.drawText(graphics, label, 1, 1);
        GameResources.drawTextAligned(graphics, GameResources.getString(34), centerX, 1, 17);
        GameResources.drawNumber(graphics, (int) this.timeRemaining + 1, (this.getScreenWidth() - GameResources.getNumberWidth((int) this.timeRemaining + 1)) / 2, GameResources.getLineHeight() + 1);
        if (this.hasRival) {
            if (this.playerCar.rank == 1) {
                this.statusText = GameResources.getString(35);
                final int iconX = this.getScreenWidth() - Math.max(GameResources.getTextWidth(this.statusText), 10) - 2;
                graphics.drawImage(this.positionIcons[0], iconX, 2, 24);
            } else {
                this.statusText = GameResources.getString(36);
                final int iconX = this.getScreenWidth() - Math.max(GameResources.getTextWidth(this.statusText), 10) - 2;
                graphics.drawImage(this.positionIcons[1], iconX, 2, 24);
            }
            GameResources.drawTextAligned(graphics, this.statusText, this.getScreenWidth() - Math.max(GameResources.getTextWidth(this.statusText), 10), 1, 20);
            GameResources.drawTextAligned(graphics, GameResources.getString(108), this.getScreenWidth() - 1, GameResources.getLineHeight() + 1, 24);
        }
        GameResources.drawTextAligned(graphics, GameResources.getString(107), this.getScreenWidth() - 1, this.getScreenHeight() - this.speedMeterBack.getHeight() - 2, 40);
        GameResources.drawNumber(graphics, this.playerCar.getSpeed(), this.getScreenWidth() - 5 - GameResources.getNumberWidth(this.playerCar.getSpeed()) - GameResources.getTextWidth(GameResources.getString(107)), this.getScreenHeight() - this.speedMeterBack.getHeight() - GameResources.getDigitHeight() - 2);
        // The nitro fill is anchored at its bottom-right corner and clipped to its width times the
        // nitro fraction, measured from the right; a 40 px fill at half nitro shows its right 20
        // px.
        graphics.setClip(this.getScreenWidth() - 9 - (int) (this.nitroFill.getWidth() * this.playerCar.getNitroFraction()), this.getScreenHeight() - 4 - this.nitroFill.getHeight(), (int) (this.nitroFill.getWidth() * this.playerCar.getNitroFraction()), this.nitroFill.getHeight());
        graphics.drawImage(this.nitroFill, this.getScreenWidth() - 9, this.getScreenHeight() - 4, 40);
        graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
        graphics.drawImage(this.speedMeterBack, this.getScreenWidth() - 1, this.getScreenHeight() - 1, 40);
        if (!this.noDamage) {
            // The damage fill grows from the left edge at x 5 in proportion to the damage
            // fraction.
            graphics.setClip(5, this.getScreenHeight() - 5 - this.damageFill.getHeight(), (int) (this.damageFill.getWidth() * this.playerCar.getDamageFraction()), this.damageFill.getHeight());
            graphics.drawImage(this.damageFill, 5, this.getScreenHeight() - 5, 36);
            graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
        }
        graphics.drawImage(this.damageMeterBack, 1, this.getScreenHeight() - 1, 36);
        GameResources.drawTextAligned(graphics, GameResources.getString(86), 1, this.getScreenHeight() - this.damageMeterBack.getHeight() - 2, 36);
        GameResources.drawText(graphics, this.positionText, 1, 2 + GameResources.getLineHeight());
        graphics.drawImage(this.distanceMeter, this.getScreenWidth() - 1, this.getScreenHeight() / 2, 10);
        final int lapSpacing = this.distanceMeter.getHeight() / this.lapCount;
        final int meterBottom = this.getScreenHeight() / 2 + this.distanceMeter.getHeight() / 2;
        graphics.setColor(0);
        for (int i = 0; i < this.lapCount - 1; ++i) {
            final int lineY = meterBottom - (i + 1) * lapSpacing;
            graphics.drawLine(this.getScreenWidth() - 1 - this.distanceMeter.getWidth(), lineY, this.getScreenWidth() - 2, lineY);
        }
        if (this.hasRival) {
            final float rivalDistance = (this.rivalCar.lap - 1) * this.segmentLengths[this.segmentLengths.length - 1] + this.segmentLengths[this.rivalCar.sector / 2];
            // The marker height is the car's covered distance over trackLength times the meter
            // height, clamped by half a marker so the icon stays on the meter; halfway through the
            // race on a 120 px meter puts it 60 px up.
            final int rivalOffset = (int) (rivalDistance / this.trackLength * this.distanceMeter.getHeight());
            final int rivalY = Math.min(Math.max(rivalOffset, this.playerMarker.getHeight() / 2), this.distanceMeter.getHeight() - this.playerMarker.getHeight() / 2);
            graphics.drawImage(this.rivalMarker, this.getScreenWidth() - 2, meterBottom - rivalY, 10);
        }
        final float playerDistance = (this.playerCar.lap - 1) * this.segmentLengths[this.segmentLengths.length - 1] + this.segmentLengths[this.playerCar.sector / 2];
        final int playerOffset = (int) (playerDistance / this.trackLength * this.distanceMeter.getHeight());
        final int playerY = Math.min(Math.max(playerOffset, this.playerMarker.getHeight() / 2), this.distanceMeter.getHeight() - this.playerMarker.getHeight() / 2);
        graphics.drawImage(this.playerMarker, this.getScreenWidth() - 2, meterBottom - playerY, 10);
        switch (this.gameState) {
            case 2:
                GameResources.drawNumber(graphics, this.countdownTicks / 1000 + 1, centerX - GameResources.getNumberWidth(this.countdownTicks / 1000 + 1) / 2, messageY);
                break;
            case 3: {
                final int arrowX = centerX - this.turnArrows[0].getWidth() / 2;
                // Only one hint shows at a time: left turn, then right turn, then brake, then
                // boost.
                if (this.playerCar.turnLeft) {
                    graphics.drawImage(this.turnArrows[0], arrowX, arrowY, 20);
                } else if (this.playerCar.turnRight) {
                    graphics.drawImage(this.turnArrows[2], arrowX, arrowY, 20);
                } else if (this.playerCar.brakeHint) {
                    graphics.drawImage(this.turnArrows[1], arrowX, arrowY, 20);
                } else if (this.playerCar.boostHint) {
                    graphics.drawImage(this.turnArrows[3], arrowX, arrowY, 20);
                }
                GameResources.setTightSpacing(false);
                if (this.hudMessage.length() > 0) GameResources.drawTextAligned(graphics, this.hudMessage, centerX, messageY, 17);
                if (this.notice != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, tickerY - this.rowHeight - 1, this.getScreenWidth(), GameResources.getLineHeight() + 2);
                    // The notice moves 3 px left per paint and is drawn over a black band, and the
                    // rival label is painted over its left end so the scrolling text passes under
                    // it.
                    GameResources.drawTextAligned(graphics, this.notice, this.getScreenWidth() - ++this.ticker * 3, tickerY - this.rowHeight, 20);
                    graphics.fillRect(0, tickerY - this.rowHeight - 1, GameResources.getTextWidth(this.rivalLabel) + 2, GameResources.getLineHeight() + 2);
                    GameResources.drawTextAligned(graphics, this.rivalLabel, 1, tickerY - this.rowHeight, 20);
                }
                GameResources.setTightSpacing(true);
                break;
            }
            case 4:
                GameResources.setTightSpacing(false);
                if (this.hudMessage.length() > 0) {
                    GameResources.drawTextAligned(graphics, this.hudMessage, centerX, messageY, 17);
                }
                GameResources.setTightSpacing(true);
                break;
            case 6:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
                this.drawMenu(graphics);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                // The panel opens from its middle in three steps of panelHeight / 6 per side; a
                // 120 px panel shows a 40 px band after one tick and the full height after three,
                // and closing reverses this from the edges.
                final int step = this.panelHeight / 2 / 3;
                final int left = (this.getScreenWidth() - this.panelWidth) / 2;
                int clipY;
                int clipHeight;
                if (this.transitionPhase == 0) {
                    clipY = this.panelTop + this.panelHeight / 2 - this.stateTicks * step;
                    clipHeight = step * this.stateTicks * 2;
                } else if (this.transitionPhase == 2) {
                    clipY = this.panelTop + this.stateTicks * step;
                    clipHeight = this.panelHeight - step * this.stateTicks * 2;
                } else {
                    clipY = this.panelTop;
                    clipHeight = this.panelHeight;
                }
                graphics.setClip(left, clipY, this.panelWidth, clipHeight);
                graphics.drawImage(this.textPanel, left, this.panelTop, 20);
                if (this.transitionPhase == 1) {
                    if (this.gameState == 7) {
                        if (this.isWide) {
                            graphics.drawImage(this.girlPortrait, left + this.panelWidth, this.panelTop + this.panelHeight, 40);
                            // The finished-race layout shows the title only for a win, the rank
                            // icon with its text, and string 126 below; on wide screens it is
                            // centred in the space left of the portrait.
                            if (this.gameMode == 0 && (this.playerCar.lap > this.lapCount || this.raceSkipped)) {
                                final int titleY = this.panelTop + 5;
                                if (this.playerWon)
                                    GameResources.drawTextAligned(graphics, GameResources.getString(125), centerX, titleY + 0, 17);
                                final int rowY = this.panelTop + (this.panelHeight - this.rowHeight * 3) / 2;
                                int textX;
                                if (this.playerWon) {
                                    this.statusText = GameResources.getString(229);
                                    final int iconX = left + (this.panelWidth - this.girlPortrait.getWidth() - (2 + this.positionIcons[0].getWidth() + GameResources.getTextWidth(this.statusText))) / 2;
                                    graphics.drawImage(this.positionIcons[0], iconX, rowY, 20);
                                    textX = iconX + (this.positionIcons[0].getWidth() + 2);
                                } else {
                                    this.statusText = GameResources.getString(36);
                                    final int iconX = left + (this.panelWidth - this.girlPortrait.getWidth() - (2 + this.positionIcons[1].getWidth() + GameResources.getTextWidth(this.statusText))) / 2;
                                    graphics.drawImage(this.positionIcons[1], iconX, rowY, 20);
                                    textX = iconX + (this.positionIcons[1].getWidth() + 2);
                                }
                                GameResources.drawTextAligned(graphics, this.statusText, textX, rowY + (this.positionIconHeight - GameResources.getLineHeight()), 20);
                                final int noteY = rowY + this.rowHeight * 2;
                                GameResources.drawTextAligned(graphics, GameResources.getString(126), left + (this.panelWidth - this.girlPortrait.getWidth()) / 2, noteY, 17);
                            } else if (this.playerCar.lap <= this.lapCount && !this.raceSkipped) {
                                final int top = this.panelTop + (this.panelHeight - this.rowHeight * this.wrappedLines.length) / 2;
                                for (int i = 0; i < this.wrappedLines.length; ++i)
                                    GameResources.drawTextAligned(graphics, this.wrappedLines[i], left + 5, top + i * (this.rowHeight + 1), 20);
                            } else {
                                final int top = this.panelTop + (this.panelHeight - this.rowHeight * this.wrappedLines.length) / 2;
                                for (int i = 0; i < this.wrappedLines.length; ++i)
                                    GameResources.drawTextAligned(graphics, this.wrappedLines[i], left + 4, top + i * (this.rowHeight + 1), 20);
                            }
                        } else if (this.gameMode == 0 && (this.playerCar.lap > this.lapCount || this.raceSkipped)) {
                            final int titleY = this.panelTop + 2;
                            if (this.playerWon)
                                GameResources.drawTextAligned(graphics, GameResources.getString(125), centerX, titleY + 0, 17);
                            final int rowY = this.panelTop + (this.panelHeight - this.rowHeight * 3) / 2;
                            int textX;
                            if (this.playerWon) {
                                this.statusText = GameResources.getString(229);
                                final int iconX = left + (this.panelWidth - (2 + this.positionIcons[0].getWidth() + GameResources.getTextWidth(this.statusText))) / 2;
                                graphics.drawImage(this.positionIcons[0], iconX, rowY, 20);
                                textX = iconX + (this.positionIcons[0].getWidth() + 2);
                            } else {
                                this.statusText = GameResources.getString(36);
                                final int iconX = left + (this.panelWidth - (2 + this.positionIcons[1].getWidth() + GameResources.getTextWidth(this.statusText))) / 2;
                                graphics.drawImage(this.positionIcons[1], iconX, rowY, 20);
                                textX = iconX + (this.positionIcons[1].getWidth() + 2);
                            }
                            GameResources.drawTextAligned(graphics, this.statusText, textX, rowY + (this.positionIconHeight - GameResources.getLineHeight()), 20);
                            final int noteY = rowY + this.rowHeight * 2;
                            GameResources.drawTextAligned(graphics, GameResources.getString(126), left + this.panelWidth / 2, noteY, 17);
                        } else if (this.playerCar.lap <= this.lapCount && !this.raceSkipped) {
                            final int top = this.panelTop + (this.panelHeight - this.rowHeight * this.wrappedLines.length) / 2;
                            for (int i = 0; i < this.wrappedLines.length; ++i)
                                GameResources.drawTextAligned(graphics, this.wrappedLines[i], left + this.panelWidth / 2, top + i * this.rowHeight, 17);
                        } else {
                            final int top = this.panelTop + (this.panelHeight - this.rowHeight * this.wrappedLines.length) / 2;
                            for (int i = 0; i < this.wrappedLines.length; ++i)
                                GameResources.drawTextAligned(graphics, this.wrappedLines[i], left + this.panelWidth / 2, top + i * this.rowHeight, 17);
                        }
                    } else if (this.gameState == 8) {
                        // The payout panel lists string 41 and the running amount beside the
                        // dollar image, with the cash icon at the panel's right edge.
                        final int top = this.panelTop + this.panelHeight / 2 - (this.rowHeight + GameResources.dollarImage.getHeight()) / 2;
                        graphics.drawImage(this.cashIcon, left + this.panelWidth, this.panelTop + this.panelHeight / 2, 10);
                        final int textX = left + 5;
                        GameResources.drawTextAligned(graphics, GameResources.getString(41), textX, top, 20);
                        final int amountY = top + this.rowHeight;
                        graphics.drawImage(GameResources.dollarImage, textX, amountY, 20);
                        final int numberX = textX + (GameResources.dollarImage.getWidth() + 1);
                        final int numberY = amountY + (GameResources.dollarImage.getHeight() - GameResources.getDigitHeight()) / 2;
                        GameResources.drawNumber(graphics, this.cashSpent, numberX, numberY);
                    } else if (this.gameState != 9 && this.gameState != 11 && this.gameState != 12 && this.gameState != 13) {
                        if (this.gameState == 15) {
                            if (this.isWide) {
                                final int top = this.panelTop + (this.panelHeight - this.rowHeight * this.wrappedLines.length) / 2;
                                graphics.drawImage(this.unlockedTrackMap, left + this.panelWidth, this.panelTop + this.panelHeight / 2, 10);
                                for (int i = 0; i < this.wrappedLines.length; ++i)
                                    GameResources.drawTextAligned(graphics, this.wrappedLines[i], left + 5, top + i * (this.rowHeight + 1), 20);
                            } else {
                                final int top = this.panelTop + (this.panelHeight - (this.rowHeight + 1) * this.wrappedLines.length) / 2;
                                for (int i = 0; i < this.wrappedLines.length; ++i)
                                    GameResources.drawTextAligned(graphics, this.wrappedLines[i], left + this.panelWidth / 2, top + i * (this.rowHeight + 1), 17);
                            }
                        } else if (this.gameState == 10) {
                            if (this.isWide) {
                                final int top = this.panelTop + (this.panelHeight - this.wrappedLines.length * this.rowHeight) / 2;
                                graphics.drawImage(this.characterIcons, left + this.panelWidth - 5 + 1, this.panelTop + this.panelHeight / 2, 10);
                                for (int i = 0; i < this.wrappedLines.length; ++i)
                                    GameResources.drawTextAligned(graphics, this.wrappedLines[i], left + 5 - 1, top + (this.rowHeight + 1) * i, 20);
                            } else {
                                final int top = this.panelTop + (this.panelHeight - this.wrappedLines.length * this.rowHeight) / 2;
                                for (int i = 0; i < this.wrappedLines.length; ++i)
                                    GameResources.drawTextAligned(graphics, this.wrappedLines[i], left + this.panelWidth / 2, top + (this.rowHeight + 1) * i, 17);
                            }
                        } else if (this.gameState == 14) {
                            if (this.isWide) {
                                int blockHeight;
                                int margin;
                                // On wide screens the text and stage picture are centred together
                                // unless they would not fit in the panel less 20 px, in which case
                                // fixed 10 px margins are used.
                                if ((blockHeight = (this.rowHeight + 1) * this.wrappedLines.length + this.stageIcons.getHeight()) > this.panelHeight - 20) {
                                    margin = 10;
                                } else {
                                    margin = (this.panelHeight - blockHeight) / 2;
                                }
                                final int top = this.panelTop + margin;
                                graphics.drawImage(this.stageIcons, centerX, this.panelTop + this.panelHeight - margin, 33);
                                for (int i = 0; i < this.wrappedLines.length; ++i)
                                    GameResources.drawTextAligned(graphics, this.wrappedLines[i], centerX, top + (this.rowHeight + 1) * i, 17);
                            } else {
                                final int top = this.panelTop + (this.panelHeight - this.wrappedLines.length * this.rowHeight) / 2;
                                for (int i = 0; i < this.wrappedLines.length; ++i)
                                    GameResources.drawTextAligned(graphics, this.wrappedLines[i], centerX, top + 2 + (this.rowHeight + 1) * i, 17);
                            }
                        }
                    } else {
                        final int top = this.panelTop + (this.panelHeight - this.rowHeight * this.wrappedLines.length) / 2;
                        for (int i = 0; i < this.wrappedLines.length; ++i)
                            GameResources.drawTextAligned(graphics, this.wrappedLines[i], centerX, top + i * (this.rowHeight + 1), 17);
                    }
                }
                graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                graphics.setColor(11861831);
                graphics.drawRect(left, clipY, this.panelWidth, clipHeight);
                break;
            }
            default:
                break;
        }
        this.drawControls(graphics);
    }

    /**
     * Cuts pos.png into icons using the offsets read from pospositions.txt; any failure is caught
     * and leaves positionIcons null.
     */
    private void loadPositions() {
        try {
            final String[] lines = GameResources.readAllLines("/pospositions.txt");
            this.positionOffsets = new short[lines.length];
            for (int i = 0; i < this.positionOffsets.length; ++i)
                this.positionOffsets[i] = (short) Integer.parseInt(lines[i]);
            final Image image = Image.createImage("/pos.png");
            this.positionIconHeight = image.getHeight();
            this.positionIcons = new Image[this.positionOffsets.length - 1];
            for (int j = 0; j < this.positionIcons.length; ++j) {
                final int width = this.positionOffsets[j + 1] - this.positionOffsets[j];
                final int[] rgb = new int[width * this.positionIconHeight];
                image.getRGB(rgb, 0, width, this.positionOffsets[j], 0, width, this.positionIconHeight);
                this.positionIcons[j] = Image.createRGBImage(rgb, width, this.positionIconHeight, true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Angle from the player to the rival computed from the difference of their heading vectors.
     */
    private float getAngleToRival() {
        final float angle = GameResources.atan2Degrees(this.rivalCar.getHeadingX() - this.playerCar.getHeadingX(), this.rivalCar.getHeadingZ() - this.playerCar.getHeadingZ(), true);
        return angle;
    }

    /**
     * Wraps the text for a result or unlock panel; on wide screens the wrap width leaves room for
     * the picture shown beside the text.
     */
    private void buildMenuText(final int state) {
        switch (state) {
            case 7:
                // An unfinished race shows one of three reasons: in mode 2 with damage still left
                // string 199, after running out of time string 27, otherwise string 87.
                if (this.playerCar.lap <= this.lapCount && !this.raceSkipped) {
                    if (this.gameMode == 2 && this.playerCar.getDamageFraction() > 0.0F) {
                        if (this.isWide) {
                            this.wrappedLines = GameResources.wrapText(GameResources.getString(199), this.panelWidth - this.girlPortrait.getWidth());
                            return;
                        } else {
                            this.wrappedLines = GameResources.wrapText(GameResources.getString(199), this.panelWidth - 4);
                            return;
                        }
                    } else if (this.timeRemaining <= -1.0F) {
                        if (this.isWide) {
                            this.wrappedLines = GameResources.wrapText(GameResources.getString(27), this.panelWidth - this.girlPortrait.getWidth());
                            return;
                        } else {
                            this.wrappedLines = GameResources.wrapText(GameResources.getString(27), this.panelWidth - 4);
                            return;
                        }
                    } else if (this.isWide) {
                        this.wrappedLines = GameResources.wrapText(GameResources.getString(87), this.panelWidth - this.girlPortrait.getWidth());
                        return;
                    } else {
                        this.wrappedLines = GameResources.wrapText(GameResources.getString(87), this.panelWidth - 4);
                        return;
                    }
                } else if (this.isWide) {
                    this.wrappedLines = GameResources.wrapText(GameResources.getString(125) + " \n " + GameResources.getString(29), this.panelWidth - this.girlPortrait.getWidth());
                    return;
                } else {
                    this.wrappedLines = GameResources.wrapText(GameResources.getString(125) + " \n " + GameResources.getString(29), this.panelWidth - 4);
                    return;
                }
            case 9:
                this.wrappedLines = GameResources.wrapText(GameResources.getString(127) + " \n " + GameResources.formatTime(this.midlet.garage.getNitroUnlockTime()), this.panelWidth - 4);
                return;
            case 10:
                if (this.isWide) {
                    this.wrappedLines = GameResources.wrapText(GameResources.getString(129) + " \n " + GameResources.getRivalName(this.midlet.garage.getUnlockedRival()), this.panelWidth - 10 - this.characterIcons.getWidth());
                    return;
                } else {
                    this.wrappedLines = GameResources.wrapText(GameResources.getString(129) + " \n " + GameResources.getRivalName(this.midlet.garage.getUnlockedRival()), this.panelWidth - 4);
                    return;
                }
            case 11:
                this.wrappedLines = GameResources.wrapText(GameResources.getString(130), this.panelWidth - 4);
                return;
            case 12:
                this.wrappedLines = GameResources.wrapText(GameResources.getString(131), this.panelWidth - 4);
                return;
            case 13:
                this.wrappedLines = GameResources.wrapText(GameResources.getString(132), this.panelWidth - 4);
                return;
            case 14:
                this.formatArgs[0] = GameResources.getString(133);
                this.formatArgs[1] = GameResources.getString(56 + (this.midlet.garage.getStage() - 1));
                this.wrappedLines = GameResources.wrapText(GameResources.formatMessage("{0} {1}", this.formatArgs), this.panelWidth - 4);
                break;
            case 15:
                if (this.isWide) {
                    this.wrappedLines = GameResources.wrapText(GameResources.getString(128) + " \n " + this.midlet.garage.getUnlockedTrackName(), this.panelWidth - this.unlockedTrackMap.getWidth());
                    return;
                } else {
                    this.wrappedLines = GameResources.wrapText(GameResources.getString(128) + " \n " + this.midlet.garage.getUnlockedTrackName(), this.panelWidth - 4);
                    return;
                }
        }
    }

    /**
     * Walks the result chain once the current panel is fully open: panel 7 leads to the payout
     * panel 8, where a first press finishes the count and a second either reports a loss or walks
     * the unlock panels 9 to 15. Each unlock panel is shown only if the garage reports that unlock
     * and it is not already showing; otherwise the chain moves to the next, and after 15 the
     * result is reported.
     */
    private void advanceTransition(final int state) {
        if (this.transitionPhase == 1) {
            switch (state) {
                case 7:
                    // Quick races report right away and show no payout screen.
                    if (this.isQuickRace) {
                        this.reportResult(this.playerWon, this.cashEarned, this.trackNumber, this.playerCar.place, this.gameMode);
                        return;
                    } else {
                        this.returnState = 8;
                        this.transitionPhase = 2;
                        this.stateTicks = 0;
                        this.playSound((byte) 5);
                        return;
                    }
                case 8:
                    // While the payout count is still running, the press only finishes it.
                    if (this.bonusActive) {
                        this.cashSpent = this.cashEarned;
                        this.bonusActive = false;
                        return;
                    }
                    if (!this.playerWon) {
                        this.midlet.onRaceFinished(this.playerWon, this.cashEarned, this.trackNumber, this.playerCar.place, this.gameMode);
                        return;
                    } else {
                        this.advanceTransition(9);
                        return;
                    }
                case 9:
                    // The check against the current state makes the next press on an unlock panel
                    // move on to the following unlock instead of reopening the same one.
                    if (this.midlet.garage.hasNitroUnlock() && this.gameState != 9) {
                        this.returnState = 9;
                        this.transitionPhase = 2;
                        this.stateTicks = 0;
                        this.buildMenuText(this.returnState);
                        this.playSound((byte) 5);
                        return;
                    } else {
                        this.advanceTransition(10);
                        return;
                    }
                case 10:
                    if (this.midlet.garage.hasRivalUnlock() && this.gameState != 10) {
                        this.returnState = 10;
                        this.transitionPhase = 2;
                        this.stateTicks = 0;
                        this.buildMenuText(this.returnState);
                        this.playSound((byte) 5);
                        return;
                    } else {
                        this.advanceTransition(11);
                        return;
                    }
                case 11:
                    if (this.midlet.garage.hasRaceUnlock() && this.gameState != 11) {
                        this.returnState = 11;
                        this.transitionPhase = 2;
                        this.stateTicks = 0;
                        this.buildMenuText(this.returnState);
                        this.playSound((byte) 5);
                        return;
                    } else {
                        this.advanceTransition(12);
                        return;
                    }
                case 12:
                    if (this.midlet.garage.hasCarUnlock() && this.gameState != 12) {
                        this.returnState = 12;
                        this.transitionPhase = 2;
                        this.stateTicks = 0;
                        this.buildMenuText(this.returnState);
                        this.playSound((byte) 5);
                        return;
                    } else {
                        this.advanceTransition(13);
                        return;
                    }
                case 13:
                    if (this.midlet.garage.hasReversedUnlock() && this.gameState != 13) {
                        this.returnState = 13;
                        this.transitionPhase = 2;
                        this.stateTicks = 0;
                        this.buildMenuText(this.returnState);
                        this.playSound((byte) 5);
                        return;
                    } else {
                        this.advanceTransition(14);
                        return;
                    }
                case 14:
                    if (this.midlet.garage.hasStageUnlock() && this.gameState != 14) {
                        this.returnState = 14;
                        this.transitionPhase = 2;
                        this.stateTicks = 0;
                        this.buildMenuText(this.returnState);
                        this.playSound((byte) 5);
                        return;
                    } else {
                        this.advanceTransition(15);
                        return;
                    }
                case 15:
                    if (this.midlet.garage.hasTrackUnlock() && this.gameState != 15) {
                        this.returnState = 15;
                        this.transitionPhase = 2;
                        this.stateTicks = 0;
                        this.buildMenuText(this.returnState);
                        this.playSound((byte) 5);
                        return;
                    }
                    this.midlet.onRaceFinished(this.playerWon, this.cashEarned, this.trackNumber, this.playerCar.place, this.gameMode);
                    break;
            }
        }
    }

    /**
     * Draws the current menu inside the same animated panel as the result screens; content appears
     * only when fully open, and the portrait is drawn for every menu except the help screen.
     */
    private void drawMenu(Graphics graphics) {
        final int step = this.panelHeight / 2 / 3;
        final int left = (this.getScreenWidth() - this.panelWidth) / 2;
        final int centerX = left + this.panelWidth / 2;
        int clipY;
        int clipHeight;
        if (this.transitionPhase == 0) {
            clipY = this.panelTop + this.panelHeight / 2 - this.stateTicks * step;
            clipHeight = step * this.stateTicks * 2;
        } else if (this.transitionPhase == 2) {
            clipY = this.panelTop + this.stateTicks * step;
            clipHeight = this.panelHeight - step * this.stateTicks * 2;
        } else {
            clipY = this.panelTop;
            clipHeight = this.panelHeight;
        }
        graphics.setClip(left, clipY, this.panelWidth, clipHeight);
        graphics.drawImage(this.textPanel, left, this.panelTop, 20);
        graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
        graphics.setColor(11861831);
        graphics.drawRect(left, clipY, this.panelWidth, clipHeight);
        if (this.transitionPhase == 1) {
            if (this.gameState != 17) {
                graphics.drawImage(this.girlPortrait, left + this.panelWidth, this.panelTop + this.panelHeight, 40);
            }
            GameResources.setTightSpacing(false);
            final int listY = this.panelTop + this.listTop;
            switch (this.gameState) {
                case 6: {
                    GameResources.drawTextAligned(graphics, GameResources.getString(37), centerX, this.panelTop + 2, 17);
                    // Item lists are centred vertically in the panel with a black highlight bar
                    // behind the selected item.
                    final int top = this.panelTop + (this.panelHeight - this.menuItems.length * this.rowHeight) / 2;
                    graphics.setColor(0);
                    final int highlightWidth = GameResources.getTextWidth(this.menuItems[this.menuCursor]) + 4;
                    graphics.fillRect(left + 2, top + this.menuCursor * this.rowHeight - 1, highlightWidth, this.rowHeight);
                    for (int i = 0; i < this.menuItems.length; ++i)
                        GameResources.drawTextAligned(graphics, this.menuItems[i], left + 4, top + i * this.rowHeight, 20);
                    break;
                }
                case 16: {
                    GameResources.drawTextAligned(graphics, GameResources.getString(4), centerX, this.panelTop + 2, 17);
                    final int highlightWidth = GameResources.getTextWidth(this.menuItems[this.menuCursor]) + 8 + this.checkboxSize;
                    final int top = this.panelTop + (this.panelHeight - this.menuItems.length * this.rowHeight) / 2;
                    graphics.setColor(0);
                    graphics.fillRect(left + 2, top + this.menuCursor * this.rowHeight - 1, highlightWidth, this.rowHeight);
                    for (int i = 0; i < this.menuItems.length; ++i) {
                        GameResources.drawTextAligned(graphics, this.menuItems[i], left + 4, top + i * this.rowHeight, 20);
                        boolean checked;
                        // The sound item shows the sound setting and any other checkbox item the
                        // vibration setting; the steering and orientation items get no checkbox.
                        if (this.menuItems[i].equals(GameResources.getString(14))) {
                            checked = this.midlet.soundEnabled;
                        } else {
                            checked = this.midlet.vibrationOn;
                        }
                        if (!this.menuItems[i].equals(GameResources.getString(207)) && !this.menuItems[i].equals(GameResources.getString(233))
                                && !this.menuItems[i].equals(GameResources.getString(215))) {
                            final int boxX = left + GameResources.getTextWidth(this.menuItems[i]) + 4 + 2;
                            final int boxY = top - 1 + i * this.rowHeight + (this.rowHeight - this.checkboxSize) / 2;
                            if (i == this.menuCursor) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(0);
                            }
                            graphics.drawRect(boxX, boxY, this.checkboxSize, this.checkboxSize);
                            if (checked) {
                                graphics.drawLine(boxX, boxY, boxX + this.checkboxSize, boxY + this.checkboxSize);
                                graphics.drawLine(boxX, boxY + this.checkboxSize, boxX + this.checkboxSize, boxY);
                            }
                        }
                    }
                    break;
                }
                case 17:
                    GameResources.drawTextAligned(graphics, GameResources.getString(5), centerX, this.panelTop + 2, 17);
                    // The help screen shows visibleRows lines starting at menuCursor, which the
                    // scroll handlers keep within range.
                    for (int i = 0; i < Math.min(this.controlHelpLines.length, this.visibleRows); ++i)
                        GameResources.drawTextAligned(graphics, this.controlHelpLines[i + this.menuCursor], left + this.panelWidth / 2, listY + i * this.rowHeight, 17);
                    break;
                case 18:
                    GameResources.drawTextAligned(graphics, GameResources.getString(159), centerX, this.panelTop + 2, 17);
                    for (int i = 0; i < this.menuItems.length; ++i)
                        GameResources.drawTextAligned(graphics, this.menuItems[i], left + 4, listY + i * this.rowHeight, 20);
                    break;
                case 19: {
                    GameResources.drawTextAligned(graphics, this.isWide ? GameResources.getString(207) : GameResources.getString(215), centerX, this.panelTop + 2, 17);
                    final int labelY = this.panelTop + this.rowHeight * 2;
                    GameResources.drawTextAligned(graphics, GameResources.getString(209), left + 2, labelY, 20);
                    GameResources.drawTextAligned(graphics, GameResources.getString(208), left + this.panelWidth - 2, labelY, 24);
                    final int sliderY = labelY + (this.rowHeight + 4);
                    final int sliderX = left + 10;
                    graphics.setColor(0);
                    graphics.drawLine(sliderX, sliderY, sliderX + this.menuTextWidth, sliderY);
                    graphics.drawLine(sliderX, sliderY - 1, sliderX, sliderY + 1);
                    graphics.drawLine(sliderX + this.menuTextWidth, sliderY - 1, sliderX + this.menuTextWidth, sliderY + 1);
                    // The knob sits at the slider centre plus cursor times a tenth of the width,
                    // so -5 to 5 spans the full slider; a 146 px slider moves 14 px per step and
                    // reaches 143 at 5.
                    graphics.fillRect(sliderX + this.menuTextWidth / 2 + this.menuCursor * (this.menuTextWidth / 10) - 1, sliderY - 3, 3, 6);
                    break;
                }
                case 21: {
                    GameResources.drawTextAligned(graphics, GameResources.getString(233), centerX, this.panelTop + 2, 17);
                    final int top = this.panelTop + (this.panelHeight - this.menuItems.length * this.rowHeight) / 2;
                    graphics.setColor(0);
                    final int highlightWidth = GameResources.getTextWidth(this.menuItems[this.menuCursor]) + 4;
                    graphics.fillRect(left + 2, top + this.menuCursor * this.rowHeight - 1, highlightWidth, this.rowHeight);
                    for (int i = 0; i < this.menuItems.length; ++i)
                        GameResources.drawTextAligned(graphics, this.menuItems[i], left + 4, top + i * this.rowHeight, 20);
                    break;
                }
                default:
                    break;
            }
            GameResources.setTightSpacing(true);
        }
    }

    /**
     * States that count as menus: here the racing clock stops, and the key handlers treat up, down
     * and confirm as menu navigation.
     */
    private boolean isMenuState() {
        return this.gameState == 6 || this.gameState == 16 || this.gameState == 21 || this.gameState == 17 || this.gameState == 18 || this.gameState == 19;
    }

    /**
     * Builds the item list for the current menu; the settings list always ends with the steering
     * and orientation items, preceded by sound and vibration only where the device supports them.
     */
    private void buildMenuItems() {
        switch (this.gameState) {
            case 6:
                this.menuItems = new String[4];
                this.menuItems[0] = GameResources.getString(157);
                this.menuItems[1] = GameResources.getString(4);
                this.menuItems[2] = GameResources.getString(5);
                this.menuItems[3] = GameResources.getString(159);
                return;
            case 16:
                int count = 2;
                if (this.midlet.soundSupported) ++count;
                if (this.midlet.vibrationSupported) ++count;
                this.menuItems = new String[count];
                int index = 0;
                if (this.midlet.soundSupported) this.menuItems[index++] = GameResources.getString(14);
                if (this.midlet.vibrationSupported) this.menuItems[index++] = GameResources.getString(15);
                this.menuItems[index++] = this.isWide ? GameResources.getString(207) : GameResources.getString(215);
                this.menuItems[index] = GameResources.getString(233);
                return;
            case 18:
                this.menuItems = GameResources.wrapText(GameResources.getString(18), this.panelWidth - 2);
                break;
            case 21:
                this.menuItems = new String[]{GameResources.getString(234), GameResources.getString(235)};
                return;
        }
    }

    /**
     * Items are matched by their display strings because the settings list changes with device
     * features, so positions alone would not identify them.
     */
    private void activateMenuItem() {
        switch (this.gameState) {
            case 6:
                if (this.menuItems[this.menuCursor].equals(GameResources.getString(157))) {
                    this.returnState = this.previousState;
                    this.transitionPhase = 2;
                    this.stateTicks = 0;
                    return;
                } else if (this.menuItems[this.menuCursor].equals(GameResources.getString(4))) {
                    this.gameState = 16;
                    this.buildMenuItems();
                    this.menuCursor = 0;
                    return;
                } else if (this.menuItems[this.menuCursor].equals(GameResources.getString(5))) {
                    this.gameState = 17;
                    this.menuCursor = 0;
                    return;
                } else if (this.menuItems[this.menuCursor].equals(GameResources.getString(159))) {
                    this.gameState = 18;
                    this.buildMenuItems();
                    this.menuCursor = 0;
                    return;
                }
                break;
            case 16:
                if (this.menuItems[this.menuCursor].equals(GameResources.getString(14))) {
                    this.midlet.setSoundEnabled(!this.midlet.soundEnabled);
                    // Toggling sound also switches the state codes sent by playSound.
                    this.soundOn = this.midlet.soundEnabled;
                    return;
                } else if (this.menuItems[this.menuCursor].equals(GameResources.getString(15))) {
                    this.midlet.setVibrationEnabled(!this.midlet.vibrationOn);
                    return;
                } else if (this.menuItems[this.menuCursor].equals(GameResources.getString(233))) {
                    this.gameState = 21;
                    this.menuCursor = 0;
                    this.buildMenuItems();
                    return;
                }
                if (!this.menuItems[this.menuCursor].equals(GameResources.getString(207)) && !this.menuItems[this.menuCursor].equals(GameResources.getString(215))) {
                    break;
                }
                this.gameState = 19;
                // The float-to-int cast truncates toward zero, so an odd midlet.steeringSensitivity such as 3
                // opens the slider at 1.
                this.menuCursor = (int) (this.midlet.steeringSensitivity / 2.0F);
                return;
            // Leaving the race from this screen reports a loss with no cash.
            case 18:
                this.reportResult(false, 0, this.trackNumber, this.playerCar.place, this.gameMode);
                break;
            case 19: {
                final float offset = 2.0F * this.menuCursor;
                this.midlet.steeringSensitivity = offset;
                this.playerCar.applySettings();
                this.gameState = 16;
                this.menuCursor = 0;
                this.buildMenuItems();
                return;
            }
            // After a possible orientation change, every layout value the constructor derives from
            // the screen size is recomputed and the camera viewport is set up again before
            // returning to settings.
            case 21: {
                if (this.menuItems[this.menuCursor].equals(GameResources.getString(234))) {
                    if (this.midlet.landscape) {
                        this.midlet.setLandscape(false);
                    }
                } else if (this.menuItems[this.menuCursor].equals(GameResources.getString(235)) && !this.midlet.landscape) {
                    this.midlet.setLandscape(true);
                }
                this.maxMenuWidth = (byte) Math.min(this.getScreenWidth() - 20, 127);
                this.menuGap = (byte) Math.min(this.getScreenWidth() / 5, 40);
                this.panelHeight = Math.min(Math.max(2 + (this.controlHelpLines.length + 2) * this.rowHeight, this.rowHeight + 4 + this.girlPortrait.getHeight()), this.getScreenHeight() - (this.hudHeight + 10));
                this.panelWidth = Math.min(this.getScreenWidth() - 10, 166);
                this.menuTextWidth = this.panelWidth - 20;
                final int[] pixels = new int[this.panelWidth * this.panelHeight];
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = -2434342;
                this.textPanel = Image.createRGBImage(pixels, this.panelWidth, this.panelHeight, true);
                this.isWide = this.getScreenHeight() >= 280;
                if (this.midlet.letterbox) {
                    this.viewportY = 38;
                    this.viewportHeight = this.getScreenHeight() - 76;
                } else {
                    this.viewportY = 0;
                    this.viewportHeight = this.getScreenHeight();
                }
                this.cameraRig.setup(this.world.getActiveCamera(), this.getScreenWidth(), this.viewportHeight);
                this.gameState = 16;
                this.menuCursor = 0;
                this.buildMenuItems();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Steps one menu level back: the pause menu closes with its animation and returns to the state
     * it interrupted, its submenus return to it, and the slider and orientation screens return to
     * settings.
     */
    private void goBack() {
        switch (this.gameState) {
            case 6:
                this.returnState = this.previousState;
                this.transitionPhase = 2;
                this.stateTicks = 0;
                return;
            case 16:
            case 17:
            case 18:
                this.gameState = 6;
                this.menuCursor = 0;
                this.buildMenuItems();
                return;
            case 19:
            case 21:
                this.gameState = 16;
                this.menuCursor = 0;
                this.buildMenuItems();
                break;
            default:
                break;
        }
    }

    /**
     * Bit i of the pattern for the sector enables sector mesh i, so pattern 5 shows meshes 0 and 2
     * and hides the rest; attract demos leave all meshes as loaded.
     */
    private void setSectorMask(final int sector) {
        if (!this.isAttract) {
            for (int i1 = 0; i1 < 6; ++i1) {
                if ((GameResources.bitPatterns[sector] & 1 << i1) > 0) {
                    ((Node) this.sectorMeshes[i1]).setRenderingEnable(true);
                } else {
                    ((Node) this.sectorMeshes[i1]).setRenderingEnable(false);
                }
            }
        }
    }

    /**
     * Chooses the soft-key labels for the current state; states not listed draw no bar.
     */
    private void drawControls(final Graphics graphics) {
        switch (this.gameState) {
            case 6:
            case 16:
            case 19:
            case 21:
                this.drawKeyHints(graphics, 10, 11);
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                this.drawKeyHints(graphics, 22, -1);
                break;
            case 18:
                this.drawKeyHints(graphics, 8, 9);
                return;
            case 17:
                this.drawKeyHints(graphics, -1, 11);
                return;
        }
    }

    /**
     * Draws the soft-key bar with a divider line above it; a label of -1 leaves that side empty.
     */
    private void drawKeyHints(final Graphics graphics, final int leftLabel, final int rightLabel) {
        graphics.setColor(16777215);
        graphics.fillRect(0, this.getScreenHeight() - this.hudHeight, this.getScreenWidth(), this.hudHeight);
        graphics.setColor(0);
        graphics.drawLine(0, this.getScreenHeight() - this.hudHeight - 1, this.getScreenWidth(), this.getScreenHeight() - this.hudHeight - 1);
        graphics.setFont(GameResources.getFont());
        if (leftLabel != -1) {
            graphics.drawString(GameResources.getString(leftLabel), 2, this.getScreenHeight() - 1, 36);
        }
        if (rightLabel != -1) {
            graphics.drawString(GameResources.getString(rightLabel), this.getScreenWidth() - 2, this.getScreenHeight() - 1, 40);
        }
    }
}
