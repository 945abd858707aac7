/*
 * Runs the menu scene as a state machine of pages: each frame update() turns the current key code
 * into a game action, moves the selection or scroll position, and calls activateItem() or goBack()
 * to pick the next page. paint() then draws the page for the current state. A page change goes
 * through setState() and applyState(), which reset the scroll position, call loadItems() to
 * rebuild the items array, and prepare extra content such as wrapped text or the M3G model preview
 * from initRenderer(). items, selectedIndex, scrollOffset, scrollAnim and transitionPhase are
 * shared by the drawing, input and state code. The constructor leaves the scene inactive, so
 * start() must run before update() and paint() do anything, and release() drops every reference at
 * the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * MenuScreen2 — the menu scene with all of its pages.
 *
 * <p>Which page is shown is driven by the {@code state} field; each page has
 * its own item list, drawing code, input handling and back target.</p>
 */
public final class MenuScreen2 implements Scene, CommandListener {

	// Rendering dimensions
	private final int lineHeight;         // list row height in pixels
	/**
	 * The four bar and row metrics are fixed at construction from the font line height, each with
	 * a small pixel pad (+1 to +3).
	 */
	private final int itemSpacing;        // spacing between wrapped text lines
	private final int titleBarHeight;
	private final int progressBarHeight;

	/**
	 * Reused two-slot argument array for GameResources.formatMessage in loadItems, so no array is
	 * allocated each time a page with a formatted line is built.
	 */
	private final Object[] formatArgs = new Object[2];

	// 3D rendering objects
	private Graphics3D graphics3D;
	/**
	 * Rebuilt by initRenderer whenever the model pages open or the shown model changes; paint
	 * renders it into a clipped viewport.
	 */
	private World world;
	/**
	 * Duplicated model node inside world; update() rotates it a little each frame while a model
	 * page is shown.
	 */
	private Group modelRoot;

	// Parent references
	private GameMidlet midlet;
	private GameCanvas2 screen;
	/**
	 * When null, paint clears the screen to black instead of drawing an image.
	 */
	public Image backgroundImage;

	// UI images
	private Image logoImage;
	/**
	 * Sprite sheet whose frames sit side by side; spriteFrameWidth is half the sheet width, and a
	 * frame is picked by clipping to one frame and shifting the sheet left by index × frame width.
	 */
	private Image spriteSheet;
	private Image cursorLeftImage;
	private Image cursorRightImage;

	// Text layout
	private Vector wrappedLines;          // wrapped text lines (about and help pages)
	private String title;                 // current state's title text
	private String hint;                  // bottom hint text

	// Menu items for the current state
	private String[] items;
	/**
	 * Owned car ids for the model pages, parallel to items: row i shows the label for itemIds[i].
	 */
	private byte[] itemIds;               // item IDs for state-specific menus
	/**
	 * One counter per cheat sequence in GameMidlet.CHEAT_SEQUENCES; five sequences are tracked.
	 */
	private int[] cheatProgress;          // matched key count per cheat sequence
	/**
	 * One ARGB value repeated for every pixel, drawn with alpha over the preview box; reallocated
	 * when the layout width changes.
	 */
	private int[] previewPixels;          // translucent backdrop behind the description text

	// Input handling
	private long lastInputTime;
	/**
	 * Raw key code from setKeyCode; -9999 marks that no key is held.
	 */
	private int keyCode;
	/**
	 * Key code seen on the previous update, used to detect a change of key.
	 */
	private int lastKeyCode;
	/**
	 * Frames since the last key change; actions fire only when this is 0, so holding a key
	 * triggers once per press.
	 */
	private int keyHoldFrames;

	// Geometry
	private int titleHeight;
	/**
	 * Number of wrapped text lines or centred message lines that fit between the title bar and the
	 * soft-key bar.
	 */
	private int visibleLines;
	/**
	 * Meaning depends on the page: highlighted row within the visible window for lists, first
	 * shown line for text pages, or slider position -5..5.
	 */
	private int selectedIndex;
	/**
	 * Index of the item shown in the first visible row; lists longer than the window wrap around,
	 * so this cycles through 0..items.length-1.
	 */
	private int scrollOffset;
	/**
	 * min(maxVisibleRows, items.length), recomputed by loadItems each time items changes.
	 */
	private int visibleCount;

	// Selection state
	private int selectedId;
	/**
	 * Row picked on the race list, kept so the rival page can rebuild the same race level.
	 */
	private int chosenSlot;
	/**
	 * Rival frame picked on the rival page, passed to startQuickRace.
	 */
	private int chosenSubIndex;
	private int scrollAnim;               // frame counter for slide transitions and hint scrolling
	private int rowHeight;
	private int viewportWidth;
	private int viewportHeight;
	private int spriteFrameWidth;
	private int titleBarTop;
	private int listTop;
	private int titleY;
	private int cheatIndex;
	private int maxVisibleRows;
	private int previewWidth;
	private int previewHeight;
	private int previewRows;
	private int progressBarWidth;
	private int spriteX;
	private int previewBoxWidth;
	private int sliderWidth;

	// State tracking
	private byte state;
	/**
	 * Page requested by setState; applyState copies it into state after loading its items.
	 */
	private byte nextState;
	private byte transitionPhase;         // 0=slide-in, 1=normal, 2=slide-out
	/**
	 * 0, 1 or 2 as picked on the race type page, passed to the garage race queries.
	 */
	private byte raceType;
	/**
	 * Row picked on the mode page (0 or 1), passed to the garage race queries next to raceType.
	 */
	private byte reversed;

	// Flags
	private boolean active;
	/**
	 * While true, the main page slides in; it is cleared once the main page is left or showPrompt
	 * runs.
	 */
	private boolean firstRun;
	/**
	 * Set while wrappedLines is being rebuilt so paint skips the text pages during that time.
	 */
	private boolean buildingList;
	/**
	 * Passed to garage.getPartsList when the prompt page builds its list.
	 */
	private boolean raceWon;
	/**
	 * Set only on confirming a language; applyState applies the new language when it sees this on
	 * return to options.
	 */
	private boolean languageChanged;
	/**
	 * When set, confirming the prompt page leads to the prompt info page instead of the garage.
	 */
	private boolean careerCompleted;
	/**
	 * True when the screen is at least 230 pixels tall; it picks between two strings for the
	 * steering entry and slider title.
	 */
	private boolean wideScreen;

	/**
	 * @param midlet          back-reference to the running GameMidlet.
	 * @param screen          the GameCanvas2 hosting the menu.
	 * @param backgroundImage optional background image.
	 */
	public MenuScreen2(GameMidlet midlet, GameCanvas2 screen, Image backgroundImage) {
		// Row heights scale with the font line height so the layout fits whatever font
		// GameResources loaded.
		lineHeight = GameResources.getLineHeight() + 2;
		itemSpacing = GameResources.getLineHeight() + 3;
		titleBarHeight = GameResources.getLineHeight() + 1;
		progressBarHeight = GameResources.getLineHeight() + 2;

		this.midlet = midlet;
		this.screen = screen;
		this.backgroundImage = backgroundImage;
		// Both start at the no-key sentinel, so the first update sees no change and no action.
		keyCode = -9999;
		lastKeyCode = -9999;
		firstRun = true;
		scrollOffset = 0;
		selectedIndex = 0;
		GameResources.setTightSpacing(false);
		logoImage = GameResources.loadImage("/game_logo.png");
		cursorLeftImage = GameResources.loadImage("/cursorleft.png");
		cursorRightImage = GameResources.loadImage("/cursorright.png");
		spriteSheet = GameResources.loadImage("/characters.png");
		// The logo is drawn at y=5, so the title bar starts 4 pixels below the bottom of the logo.
		titleBarTop = logoImage.getHeight() + 5 + 4;
		// The list starts half a row below the title bar.
		listTop = titleBarTop + titleBarHeight + lineHeight / 2;
		titleY = titleBarTop;
		rowHeight = cursorLeftImage.getHeight() + 2;
		titleHeight = GameResources.getTextHeight() + 1;
		// Rows that fit above the soft-key bar; for a 320-pixel screen with titleHeight 15,
		// listTop 80 and rowHeight 20 this gives (320-15-80)/20 = 11.
		maxVisibleRows = (getHeight() - titleHeight - listTop) / rowHeight;
		visibleLines = (getHeight() - titleHeight - listTop) / lineHeight;
		viewportWidth = getWidth();
		// Height of the 3D model viewport: the list area minus a 10-pixel gap, the name bar under
		// the model, and half a row.
		viewportHeight = getHeight() - listTop - titleHeight - 10 - titleBarHeight - lineHeight / 2;
		// The preview text box starts one pixel right of the single sprite frame, which itself
		// sits 5 pixels from the left edge.
		spriteFrameWidth = spriteSheet.getWidth() / 2;
		spriteX = 5 + spriteFrameWidth + 1;
		previewWidth = getWidth() - spriteX - 5;
		previewHeight = spriteSheet.getHeight();
		previewRows = previewHeight / lineHeight;
		previewBoxWidth = getWidth() - spriteX - 5;
		progressBarWidth = getWidth() - 20;
		// Loads the main page items now so the first paint has a list; this reads midlet, so it
		// must come after the field assignments above.
		setState(STATE_MAIN);
		cheatProgress = new int[5];
		// The pixel buffer matches the preview box size and is filled with one constant colour
		// value.
		previewPixels = new int[previewWidth * previewHeight];
		for (int i = 0; i < previewPixels.length; i++)
			previewPixels[i] = -2002869338;

		sliderWidth = getWidth() - 20;
		wideScreen = getHeight() >= 230;
	}

	/**
	 * Renders the current menu state. Dispatches to per-state drawing routines
	 * based on the {@code state} field.
	 */
	public final void paint(Graphics g) {
		// Nothing is drawn while the scene is inactive.
		if (!active)
			return;
		int halfWidth = getWidth() / 2;
		if (backgroundImage == null) {
			g.setColor(COLOR_BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else
			g.drawImage(backgroundImage, 0, 0, 20);
		// Anchor 17 is HCENTER|TOP, centring the logo horizontally at y=5.
		g.drawImage(logoImage, halfWidth, 5, 17);
		switch (state) {

		case STATE_MAIN:
		case STATE_PLAY:
		case STATE_GARAGE:
		case STATE_RACE_TYPE:
		case STATE_MODE_SELECT:
			drawTitle(g, titleY);
			drawItems(g);
			// The race type page adds a ticker: the hint moves left 3 pixels per frame from the
			// right edge, e.g. width 240 and scrollAnim 20 put it at x=180; update resets
			// scrollAnim once it has fully left.
			if (state == STATE_RACE_TYPE) {
				g.setColor(COLOR_BLACK);
				g.fillRect(0, getHeight() - 5 - GameResources.getLineHeight() - 1 - titleHeight, getWidth(), lineHeight);
				GameResources.drawTextAligned(g, hint, getWidth() - scrollAnim * 3, getHeight() - 5 - titleHeight, 36);
			}
			break;

		case STATE_OPTIONS:
			drawTitle(g, titleY);
			drawItems(g);
			int toggle_x = 0;
			// For each visible row, the index wraps past the end of items like drawItems does, and
			// sound, vibration and music rows get a checkbox 4 pixels right of their centred text.
			for (int i = 0; i < visibleCount; i++) {
				int index;
				if ((index = scrollOffset + i) >= items.length)
					index -= items.length;
				if (items[index].equals(GameResources.getString(14)) || items[index].equals(GameResources.getString(158))
						|| items[index].equals(GameResources.getString(15)))
					toggle_x = getWidth() / 2 + GameResources.getTextWidth(items[index]) / 2 + 4;
				// Centres the checkbox vertically within the cursor image height used for the row.
				int toggle_y = listTop + i * rowHeight
						+ (cursorLeftImage.getHeight() - 6) / 2;
				if (items[index].equals(GameResources.getString(14)))
					drawCheckbox(g, toggle_x, toggle_y, midlet.soundEnabled, i == selectedIndex);
				else if (items[index].equals(GameResources.getString(15)))
					drawCheckbox(g, toggle_x, toggle_y, midlet.vibrationOn, i == selectedIndex);
				else if (items[index].equals(GameResources.getString(158)))
					drawCheckbox(g, toggle_x, toggle_y, midlet.musicEnabled, i == selectedIndex);
			}
			break;

		case STATE_HELP:
		case STATE_ITEM_LIST:
		case STATE_LANGUAGE_SELECT:
			drawTitle(g, titleY);
			drawItems(g);
			break;

		case STATE_ABOUT:
		case STATE_HELP_PAGE:
			drawTitle(g, titleY);

			// Text pages draw wrapped lines starting at selectedIndex; update keeps selectedIndex
			// + visible lines within the vector size.
			if (!buildingList) {
				for (int i = 0; i < Math.min(visibleLines, wrappedLines.size()); i++)
					GameResources.drawText(g, (String) wrappedLines.elementAt(i + selectedIndex), 6, listTop + i * lineHeight);

				// The scrollbar gets one position per possible first line: size - visibleLines +
				// 1.
				if (visibleLines < wrappedLines.size())
					drawScrollbar(g, wrappedLines.size() - visibleLines + 1, selectedIndex);
			}
			break;

		case STATE_EXIT:
		case STATE_NEW_GAME:
		case STATE_CLEAR_TIMES:
		case STATE_CHEAT_MESSAGE:
		case STATE_HELP_TEXT:
		case STATE_LOCKED:
		case STATE_PROMPT_INFO:
			drawTitle(g, titleY);
			// Message pages show wrapped lines centred, itemSpacing apart, starting at line
			// selectedIndex.
			for (int j1 = 0; j1 < Math.min(visibleLines, items.length); j1++) {
				int k5 = j1 + selectedIndex;
				GameResources.drawTextAligned(g, items[k5], halfWidth, listTop + j1 * itemSpacing, 17);
			}

			if (visibleLines < items.length)
				drawScrollbar(g, items.length - visibleLines + 1, selectedIndex);
			break;

		case STATE_CAR_INFO:
		case STATE_CAR_DETAILS:
		case STATE_PROMPT:
			// The prompt page shows the car from the parts record, the two car pages the current
			// car; the index picks both the rival name and the sprite frame.
			byte byte0 = state != STATE_CAR_DETAILS && state != STATE_CAR_INFO ? midlet.garage.getPartsCarIndex()
					: midlet.garage.getCarIndex();
			int infoHeight = 0;
			int top = listTop;
			int bottom = top + spriteSheet.getHeight() + 10;
			// Centres previewRows text lines vertically in the preview box, with a 3-pixel top
			// pad.
			int aTextTop = top + 3 + (previewHeight - previewRows * lineHeight) / 2;
			GameResources.drawBorderBar(g, titleY, titleBarHeight, getWidth());
			GameResources.drawTextAligned(g, GameResources.getRivalName(byte0), getWidth() / 2,
					titleY + 1, 17);
			// Clipping to one frame and shifting the sheet left by byte0 frames shows only that
			// car's frame.
			g.setClip(5, top, spriteFrameWidth, spriteSheet.getHeight());
			g.drawImage(spriteSheet, 5 - byte0 * spriteFrameWidth, top, 20);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(COLOR_FRAME);
			g.drawRect(spriteX, top, previewBoxWidth, spriteSheet.getHeight() - 1);
			// The translucent pixel buffer is drawn over the framed box, with alpha processing on,
			// before the text.
			g.drawRGB(previewPixels, 0, previewWidth, spriteX, top, previewWidth, previewHeight, true);
			GameResources.drawBorderBar(g, bottom, titleBarHeight, getWidth());

			// Shows previewRows wrapped lines starting at selectedIndex; update limits
			// selectedIndex to items.length - previewRows.
			for (int k2 = 0; k2 < Math.min(previewRows, items.length); k2++) {
				int k6 = k2 + selectedIndex;
				GameResources.drawText(g, items[k6], spriteX + 2, aTextTop + k2 * lineHeight);
			}

			if (state == STATE_CAR_INFO)
				GameResources.drawTextAligned(g, midlet.garage.getCarName(), halfWidth, bottom + 1, 17);
			// Variant arrows appear only when there is more than one variant, and each side is
			// hidden at its end of the range.
			if (state == STATE_CAR_INFO && midlet.garage.getVariantCount() > 1) {
				int l6 = bottom + titleBarHeight / 2;
				int i7 = 0;
				g.setColor(COLOR_WHITE);
				if (!midlet.garage.isAtStart())
					g.fillTriangle(2, l6, 7, l6 + 5, 7, l6 - 5);
				int j7 = getWidth() - 2;
				if (!midlet.garage.isAtEnd())
					g.fillTriangle(j7, l6, j7 - 5, l6 + 5, j7 - 5, l6 - 5);
			}
			// Up and down arrows in the preview box show that more lines exist above or below the
			// shown window.
			if (items.length > previewRows) {
				int k7 = spriteX + previewBoxWidth / 2;
				if (selectedIndex > 0) {
					int i8 = top + 1;
					g.setColor(COLOR_WHITE);
					g.fillTriangle(k7, i8, k7 - 5, i8 + 5, k7 + 5, i8 + 5);
				}
				if (selectedIndex < items.length - previewRows) {
					int j8 = (top + spriteSheet.getHeight()) - 1;
					g.setColor(COLOR_WHITE);
					g.fillTriangle(k7, j8, k7 - 5, j8 - 5, k7 + 5, j8 - 5);
				}
			}
			break;

		case STATE_BEST_TIMES:
			drawTitle(g, titleY);
			// Each best time entry takes three strings (track, name, time) drawn over two lines
			// plus half a line of gap; e.g. lineHeight 12 gives 30 pixels, and 225 spare pixels
			// fit 7 entries, capped at items.length/3 = 4.
			int k1 = Math.min((getHeight() - titleHeight - listTop)
					/ (GameResources.getLineHeight() * 2 + GameResources.getLineHeight() / 2), items.length / 3);
			int l7 = listTop;
			for (int j8 = 0; j8 < k1; j8++) {
				int k8 = (selectedIndex + j8) * 3;
				// The track name is at the left; on the next line the name is left-anchored at
				// x=10 and the time right-anchored 10 pixels from the right edge.
				GameResources.drawText(g, items[k8], wideScreen ? 10 : 2, l7);
				l7 += GameResources.getLineHeight() + 0;
				GameResources.drawTextAligned(g, items[k8 + 1], 10, l7, 20);
				GameResources.drawTextAligned(g, items[k8 + 2], getWidth() - 10, l7, 24);
				l7 += GameResources.getLineHeight() + GameResources.getLineHeight() / 2;
			}

			if (k1 < items.length / 3)
				drawScrollbar(g, items.length / 3 - k1 + 1, selectedIndex);
			break;

		case STATE_MODEL_SELECT:
		case STATE_MODEL_CHOICE:
			drawTitle(g, titleY);
			// The model name bar sits 10 pixels above the soft-key bar, under the 3D viewport.
			int l2 = getHeight() - titleHeight - titleBarHeight - 10;
			GameResources.drawBorderBar(g, l2, titleBarHeight, getWidth());
			GameResources.drawTextAligned(g, items[selectedIndex], halfWidth, l2 + 1, 17);
			// The 3D world renders into a clip matching the viewport; any render exception is
			// swallowed, and finally releases the target and restores the full clip, so the 2D
			// drawing after this still works.
			try {
				g.setClip(halfWidth - viewportWidth / 2, listTop, viewportWidth, viewportHeight);
				graphics3D.bindTarget(g);
				graphics3D.render(world);
			} catch (Exception e) {
			} finally {
				graphics3D.releaseTarget();
				g.setClip(0, 0, getWidth(), getHeight());
			}
			// Both cycle arrows appear whenever there is more than one model to choose from.
			if (items.length > 1) {
				int j3 = l2 + titleBarHeight / 2;
				int l8 = 0;
				g.setColor(COLOR_WHITE);
				g.fillTriangle(2, j3, 7, j3 + 5, 7, j3 - 5);
				int k9 = getWidth() - 2;
				g.fillTriangle(k9, j3, k9 - 5, j3 + 5, k9 - 5, j3 - 5);
			}
			break;

		case STATE_SPRITE_SELECT:
			drawTitle(g, titleY);
			int i3 = listTop;
			int i9 = i3 + spriteSheet.getHeight() + 10;
			GameResources.drawBorderBar(g, i9, titleBarHeight, getWidth());
			GameResources.drawTextAligned(g, items[selectedIndex], halfWidth, i9 + 1, 17);
			// The rival page shows one sprite frame centred horizontally, picked by selectedIndex.
			int i4 = (getWidth() - spriteFrameWidth) / 2;
			g.setClip(i4, i3, spriteFrameWidth, spriteSheet.getHeight());
			g.drawImage(spriteSheet, i4 - selectedIndex * spriteFrameWidth, i3, 20);
			g.setClip(0, 0, getWidth(), getHeight());
			if (midlet.garage.getRivalChoices() > 1) {
				int j4 = i9 + titleBarHeight / 2;
				int j9 = 0;
				g.setColor(COLOR_WHITE);
				g.fillTriangle(2, j4, 7, j4 + 5, 7, j4 - 5);
				int k3 = getWidth() - 2;
				g.fillTriangle(k3, j4, k3 - 5, j4 + 5, k3 - 5, j4 - 5);
			}
			break;

		case STATE_PROGRESS:
			drawTitle(g, titleY);
			// The cash line (label, 4-pixel gap, dollar icon, number) is measured first so the
			// whole group is centred; anchor 6 is VCENTER|LEFT.
			int barX = (getWidth() - progressBarWidth) / 2;
			int cashY = listTop + GameResources.dollarImage.getHeight() / 2;
			int cashWidth = GameResources.getTextWidth(GameResources.getString(53))
					+ 4 + GameResources.dollarImage.getWidth()
					+ GameResources.getNumberWidth(midlet.profile.getCash());
			int cashX = (getWidth() - cashWidth) / 2;
			GameResources.drawTextAligned(g, GameResources.getString(53), cashX, cashY, 6);
			int iconX = cashX + (GameResources.getTextWidth(GameResources.getString(53)) + 4);
			g.drawImage(GameResources.dollarImage, iconX, cashY, 6);
			int numberX = iconX + GameResources.dollarImage.getWidth();
			GameResources.drawNumber(g, midlet.profile.getCash(), numberX,
					cashY - GameResources.getDigitHeight() / 2);
			int l5 = cashY + GameResources.dollarImage.getHeight();
			// Filled width is percent × bar width / 100, multiplying first so small values are not
			// cut to 0; e.g. 45% of 220 gives 99 pixels.
			int l10 = midlet.garage.getProgressPercent() * progressBarWidth / 100;
			GameResources.drawTextAligned(g, items[0], halfWidth, l5, 17);
			int barY = l5 + lineHeight;
			g.setColor(COLOR_WHITE);
			// White bar background, coloured fill, a 2-pixel dark strip at the bottom of the fill,
			// then a black outline on top.
			g.fillRect(barX, barY, progressBarWidth, progressBarHeight);
			g.setColor(COLOR_BAR);
			g.fillRect(barX, barY, l10, progressBarHeight);
			g.setColor(COLOR_BAR_DARK);
			g.fillRect(barX, barY + progressBarHeight - 2, l10, 2);
			g.setColor(COLOR_BLACK);
			g.drawRect(barX, barY, progressBarWidth, progressBarHeight);
			GameResources.drawTextAligned(g, items[1], halfWidth, barY + 2, 17);
			break;

		case STATE_SLIDER:
			drawTitle(g, titleY);
			GameResources.drawTextAligned(g, GameResources.getString(209), 2, listTop, 20);
			GameResources.drawTextAligned(g, GameResources.getString(208), getWidth() - 2, listTop, 24);
			int k11 = listTop + lineHeight;
			int l9 = 0;
			g.setColor(COLOR_WHITE);
			g.drawLine(10, k11, 10 + sliderWidth, k11);
			g.drawLine(10, k11 - 1, 10, k11 + 1);
			g.drawLine(10 + sliderWidth, k11 - 1, 10 + sliderWidth, k11 + 1);
			// The knob moves sliderWidth/10 pixels per step from the centre; with sliderWidth 220,
			// position -5 puts it at 10+110-110 = 10, the left end, and the -1 centres the 3-pixel
			// knob.
			g.fillRect((10 + sliderWidth / 2) + selectedIndex * (sliderWidth / 10) - 1, k11 - 3, 3, 6);
			break;

		case STATE_ORIENTATION:
			drawTitle(g, titleY);
			drawItems(g);
			break;
		}
		// Soft-key labels are drawn last so they sit on top of every page.
		drawSoftKeys(g);
	}

	/** Transitions to the garage submenu. */
	public final void showGarage() {
		setState(STATE_GARAGE);
	}

	/** Transitions to the race type selection state. */
	public final void showRaceTypes() {
		setState(STATE_RACE_TYPE);
	}

	public final void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public final void clearKeyCode(int keyCode) {
		this.keyCode = -9999;
	}

	/** Drops all references and hints the GC. */
	public final void release() {
		active = false;
		midlet = null;
		screen = null;
		backgroundImage = null;
		logoImage = null;
		spriteSheet = null;
		cursorLeftImage = null;
		cursorRightImage = null;
		wrappedLines = null;
		items = null;
		graphics3D = null;
		world = null;
		modelRoot = null;
		itemIds = null;
		cheatProgress = null;
		title = null;
		previewPixels = null;
		hint = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Main per-frame update. Handles key repeat suppression, transitions
	 * between states, list navigation, cheat code detection, and activates
	 * items by calling {@code activateItem()}.
	 * Also drives the idle timeout on the main menu (45 s → startAttract())
	 * and spins the 3D model in the model selection pages.
	 */
	public final void update() {
		if (!active)
			return;
		// Counts frames for the slide animation and the hint ticker; states reset it to 0.
		scrollAnim++;
		// Game action of the held key, or -9999 when no key is held or getGameAction throws.
		int i = -9999;
		if (keyCode != -9999)
			try {
				i = screen.getGameAction(keyCode);
			} catch (Exception _ex) {
			}
		// Any change of key, including release, restarts the hold count and the idle timer.
		if (lastKeyCode != keyCode) {
			keyHoldFrames = 0;
			lastInputTime = System.currentTimeMillis();
		}
		lastKeyCode = keyCode;
		// Confirm (action 12) and back (action 13) fire only on the first frame of a press; the
		// post-increment both tests and bumps keyHoldFrames, so the navigation block below is
		// skipped in that frame.
		if (transitionPhase == 1) {
			if (midlet.matchesKey(12, keyCode, i) && keyHoldFrames++ == 0)
				activateItem();
			else if (midlet.matchesKey(13, keyCode, i) && keyHoldFrames++ == 0)
				goBack();
		}
		// Navigation runs once after each key change, while the page is not sliding; later frames
		// of a held key see a non-zero count and do nothing.
		if (transitionPhase == 1 && keyHoldFrames++ == 0) {
			// Cheat input is read only on the main page and only for a real key.
			if (state == STATE_MAIN && keyCode != -9999)
				checkCheatCode(keyCode, i);
			// Action 11 also confirms the highlighted item.
			if (midlet.matchesKey(11, keyCode, i))
				activateItem();
			switch (state) {
			case STATE_MAIN:
			case STATE_PLAY:
			case STATE_GARAGE:
			case STATE_RACE_TYPE:
			case STATE_OPTIONS:
			case STATE_HELP:
			case STATE_ITEM_LIST:
			case STATE_LANGUAGE_SELECT:
			case STATE_MODE_SELECT:
			case STATE_ORIENTATION:
				// List pages move the highlight with actions 7 and 8; on the race type page the
				// hint text follows the row and its ticker restarts.
				if (midlet.matchesKey(7, keyCode, i)) {
					scrollUp();
					if (state == STATE_RACE_TYPE) {
						scrollAnim = 0;
						updateHint();
					}
				} else if (midlet.matchesKey(8, keyCode, i)) {
					scrollDown();
					if (state == STATE_RACE_TYPE) {
						scrollAnim = 0;
						updateHint();
					}
				}
				break;

			case STATE_ABOUT:
			case STATE_HELP_PAGE:
				// Text pages scroll the first shown line, clamped to 0..size-visibleLines; e.g. 30
				// lines with 12 visible allows 0..18.
				if (midlet.matchesKey(7, keyCode, i)) {
					if (--selectedIndex < 0)
						selectedIndex = 0;
				} else if (midlet.matchesKey(8, keyCode, i) && visibleLines < wrappedLines.size())
					if (++selectedIndex >= wrappedLines.size() - visibleLines)
						selectedIndex = wrappedLines.size() - visibleLines;
				break;

			case STATE_EXIT:
			case STATE_NEW_GAME:
			case STATE_CLEAR_TIMES:
			case STATE_CHEAT_MESSAGE:
			case STATE_HELP_TEXT:
				if (midlet.matchesKey(7, keyCode, i)) {
					if (--selectedIndex < 0)
						selectedIndex = 0;
				} else if (midlet.matchesKey(8, keyCode, i) && visibleLines < items.length)
					if (++selectedIndex >= items.length - visibleLines)
						selectedIndex = items.length - visibleLines;
				break;

			case STATE_CAR_INFO:
			case STATE_CAR_DETAILS:
			case STATE_PROMPT:
				// Actions 9 and 10 step through car variants on the car page, restarting the list
				// at its top and rewrapping the new text.
				if (state == STATE_CAR_INFO && midlet.garage.getVariantCount() > 1) {
					if (midlet.matchesKey(9, keyCode, i) && !midlet.garage.isAtStart()) {
						midlet.garage.nextVariant();
						selectedIndex = 0;
						loadItems(STATE_CAR_INFO);
					} else if (midlet.matchesKey(10, keyCode, i) && !midlet.garage.isAtEnd()) {
						midlet.garage.previousVariant();
						selectedIndex = 0;
						loadItems(STATE_CAR_INFO);
					}
				}
				// The preview list scrolls only when it is longer than the preview box.
				if (items.length > previewRows)
					if (midlet.matchesKey(7, keyCode, i)) {
						if (--selectedIndex < 0)
							selectedIndex = 0;
					} else if (midlet.matchesKey(8, keyCode, i))
						if (++selectedIndex >= items.length - previewRows)
							selectedIndex = items.length - previewRows;
				break;

			case STATE_BEST_TIMES:
				if (midlet.matchesKey(7, keyCode, i)) {
					if (--selectedIndex < 0)
						selectedIndex = 0;
				} else if (midlet.matchesKey(8, keyCode, i)) {
					// Page length is measured as three line heights per entry, and the first entry
					// index is capped below entries - rows.
					int rows = Math.min(
							(getHeight() - titleHeight - listTop) / (GameResources.getLineHeight() * 3),
							items.length / 3);
					if (rows < items.length / 3)
						if (++selectedIndex >= items.length / 3 - rows - 1)
							selectedIndex = items.length / 3 - rows - 1;
				}
				break;

			case STATE_MODEL_SELECT:
			case STATE_MODEL_CHOICE:
				// Changing model rebuilds the whole 3D world for the newly highlighted id.
				if (itemIds.length > 1 && midlet.matchesKey(9, keyCode, i)) {
					scrollDown();
					initRenderer();
				} else if (itemIds.length > 1 && midlet.matchesKey(10, keyCode, i)) {
					scrollUp();
					initRenderer();
				}
				break;

			case STATE_SPRITE_SELECT:
				if (midlet.matchesKey(9, keyCode, i))
					scrollDown();
				else if (midlet.matchesKey(10, keyCode, i))
					scrollUp();
				break;

			// The slider position runs from -5 to 5. activateItem stores it as
			// steeringSensitivity = 2 * position (-10..10), and applyState divides by 2 when
			// reopening. For example, position 3 gives steeringSensitivity 6.
			case STATE_SLIDER:
				// Action 9 lowers and action 10 raises the slider position, clamped to -5..5.
				if (midlet.matchesKey(9, keyCode, i)) {
					if (--selectedIndex < -5)
						selectedIndex = -5;
				} else if (midlet.matchesKey(10, keyCode, i))
					if (++selectedIndex > 5)
						selectedIndex = 5;
				break;

			default:
				break;
			}
		}
		// Each slide lasts 10 frames: phase 0 then becomes normal, and phase 2 applies the pending
		// state.
		if (transitionPhase == 0 && scrollAnim >= 10)
			transitionPhase = 1;
		else if (transitionPhase == 2 && scrollAnim >= 10)
			applyState();
		long now;
		// If the main page is idle for 45 s with no key held, the attract demo starts. lastInputTime
		// is refreshed on every key change and in start().
		if ((now = System.currentTimeMillis()) - lastInputTime > 45000L && state == STATE_MAIN && keyCode == -9999)
			midlet.startAttract();
		if (state == STATE_MODEL_SELECT || state == STATE_MODEL_CHOICE) {
			// Rotates the model 10 degrees per frame about the -Y axis, one full turn every 36
			// frames.
			modelRoot.postRotate(10F, 0.0F, -1F, 0.0F);
		} else if (state == STATE_RACE_TYPE)
			if (getWidth() - scrollAnim * 3
					+ GameResources.getTextWidth(hint) < 0)
				scrollAnim = 0;
	}

	/** Shows the prompt page with its parts list. */
	public final void showPrompt(boolean raceWon, boolean careerCompleted) {
		// raceWon is read by loadItems for the parts list; careerCompleted decides where
		// confirming this page leads.
		this.raceWon = raceWon;
		this.careerCompleted = careerCompleted;
		firstRun = false;
		setState(STATE_PROMPT);
	}

	/** Activates the menu screen and resumes sound. */
	public final void start() {
		// Restarting the idle timer stops the attract demo from firing at once after a return to
		// the menu.
		lastInputTime = System.currentTimeMillis();
		active = true;
		midlet.resumeSound();
	}

	/** Deactivates the menu screen. */
	public final void stop() {
		active = false;
	}

	public final int getWidth() {
		// Size comes from the hosting canvas, so it follows orientation changes.
		return screen.width;
	}

	public final int getHeight() {
		return screen.height;
	}

	public final boolean isActive() {
		return active;
	}

	public final void commandAction(Command c, Displayable s) {
		// Resetting the hold count makes the current key count as a new press on the next update.
		keyHoldFrames = 0;
	}

	/** Draws the centred title bar for the given Y coordinate. */
	private void drawTitle(Graphics g, int y) {
		// Picks the title string for the state; states with no entry here (launch and prompt) get
		// no title bar from this method.
		title = null;
		switch (state) {
		case STATE_MAIN:
			title = GameResources.getString(123);
			break;
		case STATE_PLAY:
			title = GameResources.getString(160);
			break;
		case STATE_GARAGE:
			title = GameResources.getString(65);
			break;
		case STATE_RACE_TYPE:
			title = GameResources.getString(1);
			break;
		case STATE_OPTIONS:
			title = GameResources.getString(4);
			break;
		case STATE_HELP:
			title = GameResources.getString(5);
			break;
		case STATE_ABOUT:
			title = GameResources.getString(6);
			break;
		case STATE_EXIT:
			title = GameResources.getString(7);
			break;
		case STATE_NEW_GAME:
			title = GameResources.getString(16);
			break;
		case STATE_CAR_INFO:
		case STATE_CAR_DETAILS:
			title = GameResources.getString(65);
			break;
		case STATE_BEST_TIMES:
			title = GameResources.getString(66);
			break;
		case STATE_MODEL_SELECT:
		case STATE_MODEL_CHOICE:
			title = GameResources.getString(68);
			break;
		case STATE_ITEM_LIST:
			title = GameResources.getString(72);
			break;
		case STATE_SPRITE_SELECT:
			title = GameResources.getString(73);
			break;
		case STATE_CLEAR_TIMES:
			title = GameResources.getString(85);
			break;
		case STATE_CHEAT_MESSAGE:
			title = GameResources.getString(124);
			break;
		case STATE_HELP_TEXT:
			title = GameResources.getString(88);
			break;
		case STATE_HELP_PAGE:
			title = GameResources.getString(89);
			break;
		case STATE_LANGUAGE_SELECT:
			title = GameResources.getString(110);
			break;
		case STATE_MODE_SELECT:
			title = GameResources.getString(168);
			break;
		case STATE_LOCKED:
			title = GameResources.getString(166);
			break;
		case STATE_PROGRESS:
			title = GameResources.getString(161);
			break;
		case STATE_SLIDER:
			title = wideScreen ? GameResources.getString(207) : GameResources.getString(215);
			break;
		case STATE_PROMPT_INFO:
			title = GameResources.getString(210);
			break;
		case STATE_ORIENTATION:
			title = GameResources.getString(233);
			break;
		}
		if (title != null) {
			// Draws the bar first, then the title centred one pixel below its top.
			GameResources.drawBorderBar(g, y, titleBarHeight, getWidth());
			GameResources.drawTextAligned(g, title, getWidth() / 2, y + 1, 17);
		}
	}

	/** Draws a checkbox at (x,y). */
	private void drawCheckbox(Graphics g, int x, int y, boolean active,
			boolean selected) {
		// Draws a 6×6 outlined box, crossed with two diagonals when the flag is on.
		g.setColor(COLOR_YELLOW);
		g.drawRect(x, y, 6, 6);
		if (active) {
			g.drawLine(x, y, x + 6, y + 6);
			g.drawLine(x, y + 6, x + 6, y);
		}
	}

	/** Draws the visible rows, the value selector, and the scrollbar. */
	private void drawItems(Graphics g) {
		// The selected item's real index wraps past the end like every row index in a circular
		// list.
		int halfWidth = getWidth() / 2;
		int item_idx;
		if ((item_idx = scrollOffset + selectedIndex) >= items.length)
			item_idx -= items.length;
		// speed is the slide step per frame: one tenth of the larger of the screen width and the
		// selected row's full width, so ten frames cover the whole distance; checkbox rows add 20
		// pixels; e.g. width 240 and a 96-pixel row give 24 pixels per frame.
		int speed;
		if (state == STATE_OPTIONS
				&& (items[item_idx].equals(GameResources.getString(14)) || items[item_idx]
						.equals(GameResources.getString(158)) || items[item_idx]
						.equals(GameResources.getString(15))))
			speed = Math.max(getWidth(), cursorLeftImage.getWidth() + cursorRightImage.getWidth()
					+ GameResources.getTextWidth(items[item_idx]) + 20) / 10;
		else
			speed = Math.max(getWidth(), cursorLeftImage.getWidth() + cursorRightImage.getWidth()
					+ GameResources.getTextWidth(items[item_idx])) / 10;
		for (int k1 = 0; k1 < visibleCount; k1++) {
			int list_idx;
			if ((list_idx = scrollOffset + k1) >= items.length)
				list_idx -= items.length;
			// Slide-in starts at least 1.5 screen widths right and moves left; with width 240,
			// anim_x = 360, and after 10 frames 360 - 10×24 = 120, the screen centre.
			if (transitionPhase == 0) {
				int anim_x = Math.max(getWidth() + halfWidth, halfWidth + cursorLeftImage.getWidth()
						+ cursorRightImage.getWidth() + GameResources.getTextWidth(items[item_idx]));
				if (k1 == selectedIndex)
					drawValueSelector(g, GameResources.getTextWidth(items[list_idx]), anim_x - speed
							* scrollAnim, listTop + rowHeight * k1);
				GameResources.drawTextAligned(g, items[list_idx], anim_x
						- speed * scrollAnim, 3 + listTop + rowHeight * k1, 17);
			} else if (transitionPhase == 2) {
				if (k1 == selectedIndex)
					drawValueSelector(g, GameResources.getTextWidth(items[list_idx]), halfWidth + speed
							* scrollAnim, listTop + rowHeight * k1);
				GameResources.drawTextAligned(g, items[list_idx], halfWidth
						+ speed * scrollAnim, 3 + listTop + rowHeight * k1, 17);
			} else {
				if (k1 == selectedIndex)
					drawValueSelector(g, GameResources.getTextWidth(items[list_idx]), halfWidth, listTop + rowHeight
							* k1);
				GameResources.drawTextAligned(g, items[list_idx], halfWidth, 3 + listTop + rowHeight
						* k1, 17);
				// The scrollbar position is the selected item's real index modulo items.length.
				if (items.length > maxVisibleRows)
					drawScrollbar(g, items.length, (selectedIndex + scrollOffset) % items.length);
			}
		}

	}

	/** Draws the left/right arrows and the highlight bar behind the selected row. */
	private void drawValueSelector(Graphics g, int itemWidth, int centerX, int y) {
		// Widens the highlight by 20 pixels on checkbox rows so the box sits inside it, matching
		// the width used in drawItems.
		int i;
		if ((i = scrollOffset + selectedIndex) >= items.length)
			i -= items.length;
		if (state == STATE_OPTIONS
				&& (items[i].equals(GameResources.getString(14)) || items[i]
						.equals(GameResources.getString(158)) || items[i]
						.equals(GameResources.getString(15))))
			itemWidth += 20;
		// Left cursor is anchored TOP|RIGHT and right cursor TOP|LEFT, so both sit just outside
		// the bar, which has a light top line and a dark bottom line.
		int half = itemWidth / 2;
		g.drawImage(cursorLeftImage, centerX - half, y, 24);
		g.drawImage(cursorRightImage, centerX + half, y, 20);
		g.setColor(COLOR_BAR);
		g.fillRect(centerX - half, y + 1, itemWidth, cursorLeftImage.getHeight() - 2);
		g.setColor(COLOR_BAR_LIGHT);
		g.drawLine(centerX - half, y + 1, centerX + half, y + 1);
		g.setColor(COLOR_BAR_DARK);
		g.drawLine(centerX - half, y + cursorLeftImage.getHeight() - 2, centerX
				+ half, y + cursorLeftImage.getHeight() - 2);
	}

	/** Draws the vertical scrollbar for list navigation. */
	private void drawScrollbar(Graphics g, int totalItems, int offset) {
		// Thumb height is track height / totalItems and its top is offset thumb heights down; e.g.
		// a 200-pixel track with 10 items gives 20 pixels, and offset 3 puts it 60 pixels down,
		// with at least 1 pixel shown.
		int barHeight = getHeight() - titleHeight - listTop - 10;
		float itemHeight = (float) barHeight / totalItems;
		int barX = getWidth() - 4;
		int barY = listTop + 5;
		g.setColor(COLOR_YELLOW);
		g.drawLine(barX + 1, barY, barX + 1, barY + barHeight - 1);
		g.fillRect(barX, (int) (barY + itemHeight * offset), 3,
				(int) Math.max(itemHeight, 1.0F));
	}

	/** Scrolls the list selection upward. */
	private void scrollUp() {
		// Long lists keep the highlight on the top row and rotate scrollOffset backwards, wrapping
		// to the last item; short lists wrap the highlight itself to the bottom row.
		if (items.length > maxVisibleRows) {
			if (--selectedIndex < 0) {
				selectedIndex = 0;
				if (--scrollOffset < 0)
					scrollOffset = items.length - 1;
			}
		} else if (--selectedIndex < 0)
			selectedIndex = visibleCount - 1;
	}

	/** Scrolls the list selection downward. */
	private void scrollDown() {
		// Long lists keep the highlight on the bottom row and rotate scrollOffset forwards,
		// wrapping to 0; short lists wrap the highlight to the top row.
		if (items.length > maxVisibleRows) {
			if (++selectedIndex >= visibleCount) {
				selectedIndex = visibleCount - 1;
				if (++scrollOffset >= items.length)
					scrollOffset = 0;
			}
		} else if (++selectedIndex >= visibleCount)
			selectedIndex = 0;
	}

	/** Activates the selected item based on the current state. */
	private void activateItem() {
		// Real item index of the highlighted row in the circular list.
		int actualIndex;
		if ((actualIndex = scrollOffset + selectedIndex) >= items.length)
			actualIndex -= items.length;
		switch (state) {
		case STATE_MAIN:
			// Rows are matched by their shown text, not by position, because the set of rows
			// depends on saved records and device features.
			if (items[actualIndex].equals(GameResources.getString(38))) {
				midlet.stopMusic();
				midlet.startNewGame();
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(160))) {
				setState(STATE_PLAY);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(4))) {
				setState(STATE_OPTIONS);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(6))) {
				setState(STATE_ABOUT);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(5))) {
				setState(STATE_HELP);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(7))) {
				setState(STATE_EXIT);
				return;
			}
			break;

		case STATE_PLAY:
			if (items[actualIndex].equals(GameResources.getString(65))) {
				setState(STATE_GARAGE);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(1))) {
				setState(STATE_RACE_TYPE);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(66))) {
				setState(STATE_BEST_TIMES);
				return;
			}
			break;

		case STATE_GARAGE:
			if (items[actualIndex].equals(GameResources.getString(38))) {
				setState(STATE_CAR_INFO);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(16))) {
				// When a saved career exists, starting over first asks for confirmation.
				if (midlet.canContinue())
					setState(STATE_NEW_GAME);
				else
					setState(STATE_CAR_INFO);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(2))) {
				setState(STATE_MODEL_CHOICE);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(161))) {
				setState(STATE_PROGRESS);
				return;
			}
			break;

		case STATE_RACE_TYPE:
			if (items[actualIndex].equals(GameResources.getString(165))) {
				raceType = 0;
				setState(STATE_MODE_SELECT);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(164))) {
				// Checkpoint and no-contact races open the mode page only when the garage reports
				// them available, otherwise the locked message.
				if (midlet.garage.hasCheckpointRaces()) {
					raceType = 1;
					setState(STATE_MODE_SELECT);
				} else
					setState(STATE_LOCKED);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(163))) {
				if (midlet.garage.hasNoContactRaces()) {
					raceType = 2;
					setState(STATE_MODE_SELECT);
				} else
					setState(STATE_LOCKED);
				return;
			}
			break;

		case STATE_OPTIONS:
			if (items[actualIndex].equals(GameResources.getString(14))) {
				midlet.setSoundEnabled(!midlet.soundEnabled);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(158))) {
				midlet.setMusicEnabled(!midlet.musicEnabled);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(15))) {
				midlet.setVibrationEnabled(!midlet.vibrationOn);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(110))) {
				setState(STATE_LANGUAGE_SELECT);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(207))
					|| items[actualIndex].equals(GameResources.getString(215))) {
				setState(STATE_SLIDER);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(233))) {
				setState(STATE_ORIENTATION);
				return;
			}
			break;

		case STATE_HELP:
			if (items[actualIndex].equals(GameResources.getString(88))) {
				setState(STATE_HELP_TEXT);
				return;
			}
			if (items[actualIndex].equals(GameResources.getString(89))) {
				setState(STATE_HELP_PAGE);
				return;
			}
			break;

		case STATE_EXIT:
			// Deactivates the scene before quitting so no later update or paint runs.
			active = false;
			midlet.quit();
			return;

		case STATE_NEW_GAME:
			// The current part is read before clearing so updateVisibleParts can switch the model
			// in player group 2 from the old part to the new one.
			int oldParts = midlet.profile.currentPart;
			midlet.profile.clearPending();
			midlet.garage.clearSelection();
			midlet.clearGarageRecord();
			GameResources.updateVisibleParts(GameResources.playerGroups[2],
					midlet.profile.currentPart, oldParts, false);
			setState(STATE_CAR_INFO);
			return;

		case STATE_CAR_INFO:
			setState(STATE_CAR_DETAILS);
			return;

		case STATE_CAR_DETAILS:
			midlet.stopMusic();
			midlet.startCareerRace();
			return;

		case STATE_PROMPT:
			if (careerCompleted) {
				setState(STATE_PROMPT_INFO);
				return;
			}
			setState(STATE_GARAGE);
			return;

		case STATE_BEST_TIMES:
			setState(STATE_CLEAR_TIMES);
			return;

		case STATE_MODEL_SELECT:
			// The chosen model id is kept in selectedId for the later startQuickRace call. After
			// that, itemIds is dropped.
			selectedId = itemIds[selectedIndex];
			itemIds = null;
			setState(STATE_ITEM_LIST);
			return;

		case STATE_ITEM_LIST:
			// The race level comes from raceType, this slot and reversed; the slot is kept for the
			// rival page.
			chosenSlot = actualIndex;
			byte level = midlet.garage.getRaceLevel(raceType,
					chosenSlot, reversed);
			// A race with a rival goes through the rival page first. Otherwise the race starts at
			// once with rival 0.
			if (midlet.garage.getRivalCount(level) > 0) {
				setState(STATE_SPRITE_SELECT);
				return;
			}
			midlet.stopMusic();
			midlet.startQuickRace(level, (byte) 0, (byte) selectedId);
			return;

		case STATE_SPRITE_SELECT:
			// The highlighted rival frame becomes the rival index for the race, with the same
			// level as on the race list.
			chosenSubIndex = selectedIndex;
			midlet.stopMusic();
			midlet.startQuickRace(midlet.garage.getRaceLevel(raceType, chosenSlot,
					reversed), (byte) chosenSubIndex, (byte) selectedId);
			return;

		case STATE_CLEAR_TIMES:
			midlet.resetBestTimes();
			setState(STATE_BEST_TIMES);
			return;

		case STATE_CHEAT_MESSAGE:
			setState(STATE_MAIN);
			return;

		case STATE_LANGUAGE_SELECT:
			// Only the flag is set here; the language row stays in selectedIndex and applyState
			// applies it on return to options.
			languageChanged = true;
			midlet.saveSoundSettings();
			setState(STATE_OPTIONS);
			return;

		case STATE_MODEL_CHOICE:
			// The chosen model id becomes midlet.carModel. The model choice page then preselects
			// this id the next time it opens.
			midlet.carModel = itemIds[selectedIndex];
			// The launch state has no page; applyState shows the loading screen for it.
			setState(STATE_LAUNCH);
			return;

		case STATE_MODE_SELECT:
			// Row 0 or 1 of the mode page becomes reversed for the race queries.
			reversed = (byte) selectedIndex;
			setState(STATE_MODEL_SELECT);
			return;

		case STATE_SLIDER:
			float f = 2.0F * selectedIndex;
			midlet.steeringSensitivity = f;
			setState(STATE_OPTIONS);
			return;

		case STATE_PROMPT_INFO:
			setState(STATE_PROGRESS);
			return;

		case STATE_ORIENTATION:
			// Orientation changes only when the chosen row differs from the current mode.
			if (items[actualIndex].equals(GameResources.getString(234))) {
				if (midlet.landscape)
					midlet.setLandscape(false);
			} else if (items[actualIndex].equals(GameResources.getString(235))
					&& !midlet.landscape)
				midlet.setLandscape(true);
			// Screen size may have changed, so the layout is recomputed
			maxVisibleRows = (getHeight() - titleHeight - listTop) / rowHeight;
			visibleLines = (getHeight() - titleHeight - listTop) / lineHeight;
			viewportWidth = getWidth();
			viewportHeight = getHeight() - listTop - titleHeight
					- 10 - titleBarHeight - lineHeight / 2;
			spriteFrameWidth = spriteSheet.getWidth() / 2;
			spriteX = 5 + spriteFrameWidth + 1;
			previewWidth = getWidth() - spriteX - 5;
			previewRows = previewHeight / lineHeight;
			previewBoxWidth = getWidth() - spriteX - 5;
			progressBarWidth = getWidth() - 20;
			// The preview pixel buffer is reallocated because previewWidth depends on the screen
			// width; previewHeight stays the sprite height.
			previewPixels = new int[previewWidth * previewHeight];
			for (int i = 0; i < previewPixels.length; i++)
				previewPixels[i] = -2002869338;

			sliderWidth = getWidth() - 20;
			wideScreen = getHeight() >= 230;
			setState(STATE_OPTIONS);
			return;

		default:
			return;
		}
	}

	/** Goes back to the previous menu state. */
	private void goBack() {
		// Maps each page to its parent; back on the main page opens the exit confirmation, and
		// pages not listed ignore back.
		switch (state) {
		case STATE_MAIN:
			setState(STATE_EXIT);
			return;
		case STATE_PLAY:
		case STATE_OPTIONS:
		case STATE_HELP:
		case STATE_EXIT:
			setState(STATE_MAIN);
			return;
		case STATE_GARAGE:
		case STATE_RACE_TYPE:
			setState(STATE_PLAY);
			return;
		case STATE_ABOUT:
			// The about text is dropped and garbage collection requested, since the lines are
			// rebuilt next time the page opens.
			wrappedLines = null;
			Runtime.getRuntime().gc();
			setState(STATE_MAIN);
			return;
		case STATE_NEW_GAME:
		case STATE_CAR_INFO:
		case STATE_MODEL_CHOICE:
		case STATE_PROGRESS:
			setState(STATE_GARAGE);
			return;
		case STATE_CAR_DETAILS:
			setState(STATE_CAR_INFO);
			return;
		case STATE_BEST_TIMES:
			setState(STATE_PLAY);
			return;
		case STATE_MODEL_SELECT:
			setState(STATE_MODE_SELECT);
			return;
		case STATE_ITEM_LIST:
			setState(STATE_MODEL_SELECT);
			return;
		case STATE_SPRITE_SELECT:
			setState(STATE_ITEM_LIST);
			return;
		case STATE_CLEAR_TIMES:
			setState(STATE_BEST_TIMES);
			return;
		// The help page frees its wrapped lines and then falls through to return to the help list,
		// like the help text page.
		case STATE_HELP_PAGE:
			wrappedLines = null;
			Runtime.getRuntime().gc();
		case STATE_HELP_TEXT:
			setState(STATE_HELP);
			return;
		case STATE_LANGUAGE_SELECT:
			// Clearing the flag makes applyState skip the language load, so the old language
			// stays.
			languageChanged = false;
			setState(STATE_OPTIONS);
			return;
		case STATE_MODE_SELECT:
			setState(STATE_RACE_TYPE);
			return;
		case STATE_LOCKED:
			setState(STATE_RACE_TYPE);
			return;
		case STATE_SLIDER:
			setState(STATE_OPTIONS);
			return;
		// Leaving orientation also clears the language flag before returning to options.
		case STATE_ORIENTATION:
			languageChanged = false;
			setState(STATE_OPTIONS);
			return;
		default:
			return;
		}
	}

	/** Loads menu items for the given state constant. */
	private void loadItems(int type) {
		// Builds the rows for the given state; every branch ends in the shared visibleCount update
		// below.
		switch (type) {
		case STATE_MAIN:
			// The main page has 5 fixed rows, plus continue when a saved record exists and the
			// network row when supported, so up to 7.
			int count = 5;
			if (midlet.hasRecordFour())
				count++;
			if (midlet.networkSupported)
				count++;
			items = new String[count];
			int index = 0;
			if (midlet.hasRecordFour())
				items[index++] = GameResources.getString(38);
			items[index++] = GameResources.getString(160);
			if (midlet.networkSupported)
				items[index++] = GameResources.getString(67);
			items[index++] = GameResources.getString(4);
			items[index++] = GameResources.getString(5);
			items[index++] = GameResources.getString(6);
			items[index] = GameResources.getString(7);
			break;
		case STATE_PLAY:
			items = (new String[] { GameResources.getString(1), GameResources.getString(65), GameResources.getString(66) });
			break;
		case STATE_GARAGE:
			if (midlet.canContinue())
				items = (new String[] { GameResources.getString(38), GameResources.getString(16), GameResources.getString(2),
						GameResources.getString(161) });
			else
				items = (new String[] { GameResources.getString(16), GameResources.getString(2), GameResources.getString(161) });
			break;
		case STATE_RACE_TYPE:
			items = new String[] { GameResources.getString(165), GameResources.getString(164), GameResources.getString(163) };
			break;
		case STATE_OPTIONS:
			// Starts at 2 for the steering and orientation entries, which are always last. Sound
			// adds two rows (sound and music), vibration adds one, and language adds one unless a
			// fixed language is set.
			int index2 = 2;
			if (midlet.soundSupported) {
				index2++;
				index2++;
			}
			if (midlet.vibrationSupported)
				index2++;
			if (midlet.forcedLanguage == null)
				index2++;
			items = new String[index2];
			int n2 = 0;
			if (midlet.soundSupported) {
				items[n2++] = GameResources.getString(14);
				items[n2++] = GameResources.getString(158);
			}
			if (midlet.vibrationSupported)
				items[n2++] = GameResources.getString(15);
			if (midlet.forcedLanguage == null)
				items[n2++] = GameResources.getString(110);
			items[n2++] = wideScreen ? GameResources.getString(207) : GameResources.getString(215);
			items[n2] = GameResources.getString(233);
			break;
		case STATE_HELP:
			items = new String[] { GameResources.getString(88), GameResources.getString(89) };
			break;
		case STATE_EXIT:
			// Confirmation and message pages wrap one string to the screen width minus 2 pixels.
			items = GameResources.wrapText(GameResources.getString(13), getWidth() - 2);
			break;
		case STATE_NEW_GAME:
			items = GameResources.wrapText(GameResources.getString(216), getWidth() - 2);
			break;
		case STATE_CAR_INFO:
			// Preview lists wrap to the box width minus 10; when the text overflows, one row fewer
			// is shown, e.g. 64/12 = 5 rows drop to 4 for 8 lines.
			items = GameResources.wrapText(midlet.garage.getCarList(), previewWidth - 10);
			previewRows = previewHeight / lineHeight;
			if (items.length > previewRows)
				previewRows--;
			break;
		case STATE_CAR_DETAILS:
			items = GameResources.wrapText(midlet.garage.getPaintList(), previewWidth - 10);
			previewRows = previewHeight / lineHeight;
			if (items.length > previewRows)
				previewRows--;
			break;
		case STATE_PROMPT:
			items = GameResources.wrapText(midlet.garage.getPartsList(raceWon), previewWidth - 10);
			previewRows = previewHeight / lineHeight;
			if (items.length > previewRows)
				previewRows--;
			break;
		case STATE_BEST_TIMES:
			// Twelve strings hold four tracks of track name, best name and time; a stored time of
			// 0 shows as dashes.
			items = new String[12];
			int[] best_times = midlet.bestTimes;
			String[] best_names = midlet.bestNames;
			for (int i = 0; i < items.length; i++)
				if (i % 3 == 0) {
					items[i] = midlet.garage.getTrackName(i / 3);
				} else if (i % 3 == 1) {
					items[i] = best_names[i / 3];
				} else if (best_times[i / 3] == 0) {
					items[i] = "--:--:--";
				} else {
					items[i] = GameResources.formatTime(best_times[i / 3]);
				}

			break;
		case STATE_MODEL_SELECT:
		case STATE_MODEL_CHOICE:
			// Row labels are built from the owned car ids that applyState loaded into itemIds just
			// before.
			items = new String[itemIds.length];
			for (int i = 0; i < items.length; i++)
				items[i] = GameResources.getCharacterLabel(itemIds[i]);

			break;
		case STATE_ITEM_LIST:
			// One row per race the garage counts for the chosen type and mode, each named from its
			// race level.
			items = new String[midlet.garage.countRaces(raceType,
					reversed)];
			for (int i = 0; i < items.length; i++)
				items[i] = midlet.garage.getOptionName(midlet.garage
						.getRaceLevel(raceType, i, reversed));

			break;
		case STATE_SPRITE_SELECT:
			// One row per rival choice, named by rival index; paint uses the same index to pick
			// the sprite frame.
			items = new String[midlet.garage.getRivalChoices()];
			for (int i = 0; i < items.length; i++)
				items[i] = GameResources.getRivalName(i);

			break;
		case STATE_CLEAR_TIMES:
			items = GameResources.wrapText(GameResources.getString(18), getWidth() - 2);
			break;
		case STATE_CHEAT_MESSAGE:
			// The message is the cheat name followed by one of two strings picked by the option's
			// current state after toggling.
			formatArgs[0] = GameResources.getCheatName(cheatIndex);
			formatArgs[1] = midlet.isOptionSet(cheatIndex) ? GameResources.getString(102)
					: GameResources.getString(103);
			items = GameResources.wrapText(GameResources.formatMessage("{0} {1}", formatArgs), getWidth() - 2);
			break;
		case STATE_HELP_TEXT:
			// Help text is the control help lines followed by string 228 wrapped to 166 pixels.
			String items1[] = midlet.controlHelpLines;
			items = new String[items1.length + 1];
			for (int i = 0; i < items1.length; i++)
				items[i] = items1[i];

			String items2[] = GameResources.wrapText(GameResources.getString(228), 166);
			items = new String[items1.length + items2.length];
			for (int i = 0; i < items1.length; i++)
				items[i] = items1[i];

			for (int i = items1.length, j = 0; i < items.length; i++)
				items[i] = items2[j++];

			break;
		case STATE_LANGUAGE_SELECT:
			// Five language rows, each taken from the first column of MenuScreen.labels.
			items = new String[5];
			for (int i = 0; i < items.length; i++)
				items[i] = MenuScreen.labels[i][0];

			break;
		case STATE_MODE_SELECT:
			// The mode page has one row, plus a second when the garage reports upgrades.
			int n = 1;
			if (midlet.garage.getUpgradeCount() > 0)
				n++;
			items = new String[n];
			items[0] = GameResources.getString(169);
			if (midlet.garage.getUpgradeCount() > 0)
				items[1] = GameResources.getString(170);
			break;
		case STATE_LOCKED:
			items = GameResources.wrapText(GameResources.getString(167), getWidth() - 2);
			break;
		case STATE_PROGRESS:
			// Row 0 is the caption above the bar; row 1 is the percentage followed by a suffix
			// string, drawn on the bar.
			items = new String[2];
			items[0] = GameResources.getString(198);
			formatArgs[0] = Integer.toString(midlet.garage.getProgressPercent());
			formatArgs[1] = GameResources.getString(172);
			items[1] = GameResources.formatMessage("{0}{1}", formatArgs);
			break;
		case STATE_PROMPT_INFO:
			items = GameResources.wrapText(GameResources.getString(211), getWidth() - 2);
			break;
		case STATE_ORIENTATION:
			items = new String[] { GameResources.getString(234), GameResources.getString(235) };
			break;
		}
		// visibleCount must be recomputed whenever items changes, since drawItems and scrolling
		// loop over it.
		visibleCount = Math.min(maxVisibleRows, items.length);
	}

	/** Switches to a new state. */
	private void setState(byte newState) {
		// Clears the animation counter before applying; the state changes at once in this call.
		scrollAnim = 0;
		nextState = newState;
		applyState();
	}

	/** Applies the pending state: resets the selection, loads its items and prepares its content. */
	private void applyState() {
		// Every page change starts with the list unscrolled and the animation reset.
		scrollOffset = 0;
		scrollAnim = 0;
		int prevSelected = selectedIndex;
		// The highlight is kept only when returning from language select to options, so
		// prevSelected still holds the chosen language row for the branch below.
		if (nextState != STATE_OPTIONS || state != STATE_LANGUAGE_SELECT) {
			selectedIndex = 0;
		}
		if (nextState == STATE_MODEL_SELECT) {
			// The model select page preselects the row whose id is 2, if owned; initRenderer needs
			// itemIds and selectedIndex set first.
			itemIds = midlet.garage.getOwnedCars();
			for (int i = 0; i < itemIds.length; i++)
				if (itemIds[i] == 2)
					selectedIndex = i;

			initRenderer();
		} else if (nextState == STATE_LANGUAGE_SELECT) {
			// The language page opens on the current language.
			selectedIndex = midlet.languageIndex;
		} else if (nextState == STATE_MODEL_CHOICE) {
			// Same as the model select page, except the preselected row is the one whose id equals
			// midlet.carModel. If none matches, the first row stays selected.
			itemIds = midlet.garage.getOwnedCars();
			for (int i = 0; i < itemIds.length; i++)
				if (itemIds[i] == midlet.carModel)
					selectedIndex = i;

			initRenderer();
		} else if (nextState == STATE_OPTIONS
				&& state == STATE_LANGUAGE_SELECT && languageChanged) {
			// Applies the chosen language before loadItems runs, so the options rows are built in
			// the new language.
			midlet.languageIndex = prevSelected;
			GameResources.loadLanguageSection(prevSelected);
			midlet.refreshControlHelpLines();
			selectedIndex = 0;
		}
		else if (state == STATE_MAIN
				&& nextState != STATE_MAIN) {
			firstRun = false;
		}
		else if (nextState == STATE_SLIDER) {
			// Reopens the slider at half the stored sensitivity, cut toward zero by the int cast.
			selectedIndex = (int) (midlet.steeringSensitivity / 2.0F);
		}
		// Items load for nextState before state is updated; loadItems reads its argument, not
		// state.
		loadItems(nextState);
		state = nextState;
		switch (state) {
		case STATE_RACE_TYPE:
			updateHint();
			break;
		case STATE_LAUNCH:
			midlet.showLoadingScreen();
			break;
		// buildingList brackets the text rebuild so paint skips the text page meanwhile.
		case STATE_ABOUT:
			buildingList = true;
			buildLanguageMenu();
			buildingList = false;
			break;
		case STATE_HELP_PAGE:
			buildingList = true;
			wrapText(getWidth() - 12, 231);
			buildingList = false;
			break;
		}
		// Only the first main page slides in; every other page appears in the normal phase at
		// once.
		if (state == STATE_MAIN && firstRun) {
			transitionPhase = 0;
			return;
		}
		transitionPhase = 1;
	}

	/** Builds the about text: header lines, version string, a blank line, then the body text. */
	private void buildLanguageMenu() {
		// Wraps the body text, then inserts at the front a blank line, the version string and the
		// header lines in reverse order, so the result reads header, version, blank line, body.
		wrapText(getWidth() - 12, 232);
		wrappedLines.insertElementAt("", 0);
		wrappedLines.insertElementAt(midlet.getVersionString(), 0);
		String lines[] = GameResources.wrapText(GameResources
				.getString(12),
				getWidth() - 12);
		for (int i = lines.length - 1; i >= 0; i--)
			wrappedLines.insertElementAt(lines[i], 0);

	}

	/** Wraps a text string to fit the given pixel width; "\n" in the text forces a line break. */
	private void wrapText(int windowWidth, int textId) {
		// Greedy word wrap into a new wrappedLines vector: words are read up to each space, added
		// to the current line while it fits, and the line is pushed when it does not.
		String text = GameResources.getString(textId);
		wrappedLines = new Vector();
		StringBuffer tempBuffer = new StringBuffer();
		StringBuffer mainBuffer = new StringBuffer();
		int nextIndex = 0;
		boolean forceNewLine = false;
		for (int index = 0; index < text.length();) {
			// A backslash followed by the letter n, as two characters in the string, ends the word
			// and forces a line break after it.
			for (; index < text.length() && text.charAt(index) != ' '; index++) {
				if (text.charAt(index) == '\\' && index + 1 < text.length()
						&& text.charAt(index + 1) == 'n') {
					forceNewLine = true;
					nextIndex = index += 2;
					break;
				}
				tempBuffer.append(text.charAt(index));
			}

			if (forceNewLine) {
				// On a forced break the word joins the current line if it fits, otherwise the line
				// is pushed and the word starts its own line; either way that line is then pushed
				// and both buffers restart.
				if (GameResources.getTextWidth((new StringBuffer()).append(mainBuffer.toString()).append(" ").append(tempBuffer.toString()).toString()) < windowWidth)
					mainBuffer.append((new StringBuffer()).append(mainBuffer.length() == 0 ? "" : " ").append(tempBuffer.toString()).toString());
				else {
					wrappedLines.addElement(mainBuffer.toString());
					mainBuffer = new StringBuffer(tempBuffer.toString());
				}
				wrappedLines.addElement(mainBuffer.toString());
				index = nextIndex;
				tempBuffer = new StringBuffer();
				mainBuffer = new StringBuffer();
				forceNewLine = false;
			} else if (GameResources.getTextWidth((new StringBuffer()).append(mainBuffer.toString()).append(" ").append(tempBuffer.toString()).toString()) < windowWidth) {
				mainBuffer.append((new StringBuffer()).append(mainBuffer.length() == 0 ? "" : " ").append(tempBuffer.toString()).toString());
				if (index == text.length() - 1)
					wrappedLines.addElement(mainBuffer.toString());
				else {
					index++;
					nextIndex = index;
					tempBuffer = new StringBuffer();
				}
			} else if (GameResources.getTextWidth(tempBuffer.toString()) > windowWidth) {
				// A single word wider than the line is split
				String substring2;
				// Finds the first prefix wider than the window and cuts one character before it;
				// the head goes to the current line and the rest stays as the pending word.
				int i2 = (substring2 = tempBuffer.toString()).length() - 1;
				for (int k1 = 0; k1 < substring2.length(); k1++)
					if (GameResources.getTextWidth(substring2.substring(0, k1)) > windowWidth) {
						i2 = k1;
						break;
					}

				wrappedLines.addElement(mainBuffer.toString());
				mainBuffer = new StringBuffer(substring2.substring(0, i2 - 1));
				tempBuffer = new StringBuffer(substring2.substring(i2 - 1));
			} else {
				// A word that does not fit pushes the current line and starts the next one.
				wrappedLines.addElement(mainBuffer.toString());
				mainBuffer = new StringBuffer(tempBuffer.toString());
				tempBuffer = new StringBuffer();
			}
		}

		// Text left over after the last word becomes the final line.
		if (mainBuffer.length() != 0)
			wrappedLines.addElement(mainBuffer.toString());

		Runtime.getRuntime().gc();
	}

	/** Initialises the shared M3G render objects for the model preview. */
	private void initRenderer() {
		// Builds a fresh M3G world on each call: background, light, camera and a duplicate of the
		// player group for the highlighted id.
		graphics3D = Graphics3D.getInstance();
		world = new World();
		Background background;
		(background = new Background()).setColor(8355711);
		Light light;
		(light = new Light()).setMode(128);
		light.setColor(16777215);
		Camera camera = new Camera();
		// 50-degree perspective with the viewport aspect ratio, so the model is not stretched when
		// the viewport shape changes.
		camera.setPerspective(50.0F, viewportWidth / (viewportHeight * 1.0F), CameraSettings.nearClip, CameraSettings.farClip);
		// The camera sits 2 units up and 5.5 back, tilted 19.98 degrees about the negative X axis
		// to look down at the model.
		camera.setTranslation(0.0F, 2.0F, 5.5F);
		camera.postRotate(19.98F, -1.0F, 0.0F, 0.0F);
		// duplicate() gives the preview its own node tree, so the per-frame rotation does not move
		// the shared player group.
		modelRoot = (Group) ((Object3D) GameResources.playerGroups[itemIds[selectedIndex]]).duplicate();
		world.setBackground(background);
		world.addChild(light);
		world.addChild(modelRoot);
		world.addChild(camera);
		world.setActiveCamera(camera);
		Runtime.getRuntime().gc();
	}

	/** Checks the cheat-code input sequence and toggles the matching option. */
	private void checkCheatCode(int keyCode, int keyAction) {
		// Each sequence advances on a matching key and restarts at 0 on any other key; when one
		// completes, its option toggles, the message page opens and all counters reset.
		for (int i = 0; i < cheatProgress.length; i++) {
			if (midlet.matchesKey(GameMidlet.CHEAT_SEQUENCES[i][cheatProgress[i]], keyCode, keyAction)) {
				if (++cheatProgress[i] >= GameMidlet.CHEAT_SEQUENCES[i].length) {
					cheatIndex = i;
					midlet.toggleOption(i);
					setState(STATE_CHEAT_MESSAGE);
					for (int j = 0; j < cheatProgress.length; j++)
						cheatProgress[j] = 0;
					return;
				}
			} else
				cheatProgress[i] = 0;
		}
	}

	/** Draws the soft-key labels at the very bottom of the canvas. */
	private void drawSoftKeys(Graphics g) {
		// In landscape the soft-key area is cleared and outlined before the labels are drawn.
		if (midlet.landscape) {
			g.setColor(COLOR_WHITE);
			g.fillRect(0, getHeight() - titleHeight, getWidth(), titleHeight);
			g.setColor(COLOR_BLACK);
			g.drawLine(0, getHeight() - titleHeight - 1, getWidth(), getHeight() - titleHeight - 1);
		}
		// Label string ids per page; -1 leaves that side empty.
		switch (state) {
		case STATE_MAIN:
			drawSoftKeyLabels(g, 10, 7);
			return;
		case STATE_PLAY:
		case STATE_GARAGE:
		case STATE_RACE_TYPE:
		case STATE_OPTIONS:
		case STATE_HELP:
		case STATE_CAR_INFO:
		case STATE_CAR_DETAILS:
		case STATE_MODEL_SELECT:
		case STATE_ITEM_LIST:
		case STATE_SPRITE_SELECT:
		case STATE_LANGUAGE_SELECT:
		case STATE_MODEL_CHOICE:
		case STATE_MODE_SELECT:
		case STATE_SLIDER:
		case STATE_ORIENTATION:
			drawSoftKeyLabels(g, 10, 11);
			return;
		case STATE_ABOUT:
		case STATE_HELP_TEXT:
		case STATE_HELP_PAGE:
		case STATE_LOCKED:
		case STATE_PROGRESS:
			drawSoftKeyLabels(g, -1, 11);
			return;
		case STATE_EXIT:
		case STATE_NEW_GAME:
		case STATE_CLEAR_TIMES:
			drawSoftKeyLabels(g, 8, 9);
			break;
		case STATE_PROMPT:
		case STATE_CHEAT_MESSAGE:
		case STATE_PROMPT_INFO:
			drawSoftKeyLabels(g, 22, -1);
			return;
		case STATE_BEST_TIMES:
			drawSoftKeyLabels(g, 171, 11);
			return;
		}
	}

	/** Draws the left and right softkey labels. */
	private void drawSoftKeyLabels(Graphics g, int leftLabel, int rightLabel) {
		// Fills the bottom bar, draws its top line, then the left label BOTTOM|LEFT (36) and the
		// right label BOTTOM|RIGHT (40).
		g.setFont(GameResources.getFont());
		g.setColor(COLOR_WHITE);
		g.fillRect(0, getHeight() - titleHeight, getWidth(), titleHeight);
		g.setColor(COLOR_BLACK);
		g.drawLine(0, getHeight() - titleHeight - 1, getWidth(),
				getHeight() - titleHeight - 1);
		g.setFont(GameResources.getFont());
		if (leftLabel != -1)
			g.drawString(GameResources.getString(leftLabel), 2,
					getHeight() - 1, 36);
		if (rightLabel != -1)
			g.drawString(GameResources.getString(rightLabel), getWidth() - 2,
					getHeight() - 1, 40);
	}

	/** Updates the bottom hint text based on the selected item index. */
	private void updateHint() {
		// Rows 0 to 2 of the race type page map to strings 212 to 214; any other index leaves the
		// previous hint.
		switch (selectedIndex) {
		case 0:
			hint = GameResources.getString(212);
			return;
		case 1:
			hint = GameResources.getString(213);
			return;
		case 2:
			hint = GameResources.getString(214);
			break;
		}
	}

	/**
	 * Colours are 0xRRGGBB values passed to Graphics.setColor.
	 */
	private static final int COLOR_BLACK = 0x000000;
	private static final int COLOR_WHITE = 0xFFFFFF;
	private static final int COLOR_YELLOW = 0xFFFF00;
	private static final int COLOR_FRAME = 0x5CCAE3;
	private static final int COLOR_BAR = 0x007898;
	private static final int COLOR_BAR_LIGHT = 0x00A0C0;
	private static final int COLOR_BAR_DARK = 0x004C5F;

	/**
	 * Page ids stored in state and nextState; STATE_LAUNCH has no page of its own and only shows
	 * the loading screen.
	 */
	private static final byte STATE_MAIN = 0;
	private static final byte STATE_PLAY = 1;
	private static final byte STATE_GARAGE = 2;
	private static final byte STATE_RACE_TYPE = 3;
	private static final byte STATE_LAUNCH = 4;
	private static final byte STATE_OPTIONS = 5;
	private static final byte STATE_HELP = 6;
	private static final byte STATE_ABOUT = 7;
	private static final byte STATE_EXIT = 8;
	private static final byte STATE_NEW_GAME = 9;
	private static final byte STATE_CAR_INFO = 10;
	private static final byte STATE_CAR_DETAILS = 11;
	private static final byte STATE_PROMPT = 12;
	private static final byte STATE_BEST_TIMES = 13;
	private static final byte STATE_MODEL_SELECT = 14;
	private static final byte STATE_ITEM_LIST = 15;
	private static final byte STATE_SPRITE_SELECT = 16;
	private static final byte STATE_CLEAR_TIMES = 17;
	private static final byte STATE_CHEAT_MESSAGE = 18;
	private static final byte STATE_HELP_TEXT = 19;
	private static final byte STATE_HELP_PAGE = 20;
	private static final byte STATE_LANGUAGE_SELECT = 21;
	private static final byte STATE_MODEL_CHOICE = 22;
	private static final byte STATE_MODE_SELECT = 23;
	private static final byte STATE_LOCKED = 24;
	private static final byte STATE_PROGRESS = 26;
	private static final byte STATE_SLIDER = 27;
	private static final byte STATE_PROMPT_INFO = 28;
	private static final byte STATE_ORIENTATION = 29;

}
