/*
 * Runs the whole application on one full-screen canvas, driven by a background loop and a byte
 * state machine. Each pass of run calls enterState, which does a one-time setup when nextState
 * differs from state, then pauses and calls tick, which advances the current screen and asks for a
 * repaint. paint, keyPressed and keyReleased all dispatch on the same state value. Screens ask for
 * a change only by writing nextState, so the switch happens on the next loop pass. Screens share
 * data through static fields, and state 6 hands ticks, drawing and keys to Main.controller.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

	private Main midlet;
	private Display display;
	/**
	 * running ends the loop in run. paused is set by hideNotify and cleared by showNotify, and is
	 * read by the game thread, hence volatile.
	 */
	public static volatile boolean running, paused;
	/**
	 * state is the screen now active and nextState the one requested. loadTarget is the state
	 * entered once loading (state 1) finishes, and loadMoreFun also reads it to decide how many
	 * images to load.
	 */
	public static byte state, nextState, loadTarget;
	/**
	 * keyAction and releasedKeyAction hold the remapped key code being handled, or -1. frameTicks
	 * counts ticks since the last state change. splashIndex is the splash page in state 0 and the
	 * next image slot in state 1.
	 */
	public static int keyAction, releasedKeyAction, frameTicks, splashIndex, imageCount;
	public static int width, height, halfWidth, halfHeight;
	public static int score, lives;
	public static boolean enabled = true;

	/**
	 * progressWidth is the number of filled pixel columns in the loading bar. barLeft is the bar's
	 * margin from the left, right and bottom edges, and barPadding insets the fill inside it.
	 */
	private static int progressWidth = 0;
	private static byte barPadding = 2;
	private static byte barLeft = 10;
	private static byte barHeight = 12;

	public static Image[] images;
	public static Image splashImage;
	public static String[] texts;
	/**
	 * The help, about and rank pages share these fields: first visible line or entry, total
	 * entries, and entries per screen. Each page's init method resets them.
	 */
	public static int scrollOffset, itemCount, pageSize;

	public static String[] menuItems;
	public static byte menuIndex, menuSize, menuChoice;
	public static byte subState;
	public static int pageIndex, pageCount;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;

	/**
	 * columnCount is width / cellWidth, for example 176 / 12 = 14.
	 */
	public static byte cellWidth;
	public static byte fontHeight;
	public static byte columnCount;

	public static String[] rankNames;
	public static int[] rankScores;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public GameScreen(Main midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
		running = true;
		paused = false;
		// state starts at -1 so that it differs from nextState 0, which makes the first enterState
		// load the splash.
		state = -1;
		nextState = 0;
		// 35 slots match the imageCount of 35 that loadMoreFun sets, so loading fills /0.png to
		// /34.png.
		images = new Image[35];
		texts = new String[9];
		width = getWidth();
		height = getHeight();
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		font = smallFont;
		cellWidth = 12;
		fontHeight = 12;
		columnCount = (byte) (width / cellWidth);
		rankNames = new String[15];
		rankScores = new int[15];
	}

	/**
	 * Each pass runs the init for any pending state change, then Main.sleep(70), then one tick, so
	 * tick runs only after its state's setup.
	 */
	public final void run() {
		while (running) {
			if (!paused) {
				enterState();
				Main.sleep(70L);
				tick();
			}
		}
	}

	private void enterState() {
		// In the game state, controller.changeState runs on every pass before the transition
		// check, not only on entry.
		if (state == 6 && Main.controller != null)
			Main.controller.changeState();
		if (state == nextState)
			return;
		// Resetting these per screen makes each new state start at tick 0 with no pending key and
		// no loaded-image count.
		frameTicks = 0;
		splashIndex = 0;
		imageCount = 0;
		keyAction = -1;
		releasedKeyAction = -1;
		switch (nextState) {
			case 0:
				loadLegalImages();
			break;
			case 1:
				loadMoreFun();
			break;
			case 6:
				startGame();
			break;
			case 3:
				initMenu();
			break;
			case 5:
				initHelpPage();
			break;
			case 9:
				openNameInput();
			break;
			case 8:
				initAboutPage();
			break;
			case 7:
				quitGame();
			break;
			case 4:
				initRank();
			break;
			default:
			break;
		}
		// state is switched only after the init ran, so paint and key handlers keep using the old
		// screen until the new one is ready.
		state = nextState;
	}

	private void tick() {
		// Wraps to 0 after 65535 instead of growing without bound.
		frameTicks = frameTicks < 65535 ? frameTicks + 1 : 0;
		switch (state) {
			case 0:
				updateSplash();
			break;
			case 1:
				loadNextImage();
			break;
			case 6:
				updateGame();
			break;
			default:
			break;
		}
		repaint();
	}

	public final void paint(Graphics g) {
		switch (state) {
			case 0:
				paintSplash(g);
			break;
			case 1:
				paintProgress(g);
			break;
			case 2:
				paintPressAnyKey(g);
			break;
			case 6:
				paintGame(g);
			break;
			case 3:
				paintMenu(g);
			break;
			case 5:
				paintHelpPage(g);
			break;
			case 8:
				paintAboutPage(g);
			break;
			case 7:
				paintQuit(g);
			break;
			case 4:
				paintRank(g);
			break;
			default:
			break;
		}
		System.gc();
	}

	public final void keyPressed(int keyCode) {
		// Game actions map to internal codes: up 100, down 101, left 102, right 103, fire 104.
		keyAction = getGameAction(keyCode);
		switch (keyAction) {
			case 1:
			case 50:
				keyAction = 100;
			break;
			case 2:
			case 52:
				keyAction = 102;
			break;
			case 5:
			case 54:
				keyAction = 103;
			break;
			case 6:
			case 56:
				keyAction = 101;
			break;
			case 8:
			case 53:
				keyAction = 104;
			break;
			default:
			break;
		}
		// This switch runs on the raw key code after the game-action mapping and overrides it. -6
		// becomes 105, -7 becomes 106, and digits 0, 1, 3, 7 and 9 become 110 plus the digit (key
		// '7', code 55, gives 117).
		switch (keyCode) {
			case -7:
				keyAction = 106;
			break;
			case -6:
				keyAction = 105;
			break;
			case 48:
				keyAction = 110;
			break;
			case 49:
				keyAction = 111;
			break;
			case 51:
				keyAction = 113;
			break;
			case 55:
				keyAction = 117;
			break;
			case 57:
				keyAction = 119;
			break;
			default:
			break;
		}
		if (keyAction == -1)
			return;
		switch (state) {
			case 0:
				advanceSplash();
			break;
			case 6:
				handleGameKey();
			break;
			case 3:
				handleMenuKey();
			break;
			case 5:
				handleHelpPageKey();
			break;
			case 4:
				handleRankKey();
			break;
			case 8:
				handleAboutPageKey();
			break;
			case 2:
				goToMenu();
			break;
			default:
			break;
		}
		// Cleared after dispatch so a handler sees each press only once.
		keyAction = -1;
	}

	public final void keyReleased(int keyCode) {
		// The two switches run in the opposite order from keyPressed. The result is the same
		// because the 1xx codes set by the raw-code switch match no case in the game-action
		// switch.
		releasedKeyAction = getGameAction(keyCode);
		switch (keyCode) {
			case -7:
				releasedKeyAction = 106;
			break;
			case -6:
				releasedKeyAction = 105;
			break;
			case 48:
				releasedKeyAction = 110;
			break;
			case 49:
				releasedKeyAction = 111;
			break;
			case 51:
				releasedKeyAction = 113;
			break;
			case 55:
				releasedKeyAction = 117;
			break;
			case 57:
				releasedKeyAction = 119;
			break;
			default:
			break;
		}
		switch (releasedKeyAction) {
			case 1:
			case 50:
				releasedKeyAction = 100;
			break;
			case 2:
			case 52:
				releasedKeyAction = 102;
			break;
			case 5:
			case 54:
				releasedKeyAction = 103;
			break;
			case 6:
			case 56:
				releasedKeyAction = 101;
			break;
			case 8:
			case 53:
				releasedKeyAction = 104;
			break;
			default:
			break;
		}
		if (releasedKeyAction == -1)
			return;
		// Only the game state gets key releases.
		switch (state) {
			case 6:
				handleGameKeyReleased();
			break;
			default:
			break;
		}
		releasedKeyAction = -1;
	}

	/**
	 * Stops enterState and tick from running while another displayable, such as the name form,
	 * covers the canvas.
	 */
	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		// The first showNotify creates and starts the game thread. Later ones resume the loop. If
		// the scene was in its state 9, 1 or 10, they save that state in returnState and send the
		// scene to its state 6.
		if (Main.gameThread == null) {
			Main.gameThread = new Thread(this);
			display.setCurrent(this);
			Main.gameThread.start();
		} else {
			paused = false;
			switch (GameScene.currentState) {
				case 9:
				case 1:
				case 10:
					GameScene.returnState = GameScene.currentState;
					GameScene.nextState = 6;
				break;
				default:
				break;
			}
		}
	}

	/**
	 * Slots 0 and 1 hold the two splash pages. If a load fails the slot stays null, and
	 * paintSplash skips null slots.
	 */
	private static void loadLegalImages() {
		releaseImages();
		try {
			images[0] = Image.createImage("/legal.png");
			images[1] = Image.createImage("/box.png");
		} catch (Exception ignored) {
		}
	}

	/**
	 * Each page stays until frameTicks exceeds 20, that is 21 ticks. Page 0 resets the counter for
	 * page 1. After page 1, loading starts with loadTarget 2, so the press-any-key screen follows.
	 */
	private static void updateSplash() {
		switch (splashIndex) {
			case 0:
				if (frameTicks > 20) {
					Main.collectGarbage(images[0]);
					frameTicks = 0;
					splashIndex++;
				}
			break;
			case 1:
				if (frameTicks > 20) {
					Main.collectGarbage(images[1]);
					loadTarget = 2;
					nextState = 1;
				}
			break;
			default:
			break;
		}
	}

	private static void paintSplash(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0xffffff);
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
		switch (splashIndex) {
			case 0:
				if (images[0] != null)
					g.drawImage(images[0], width - images[0].getWidth() >> 1, height - images[0].getHeight() >> 1,
							Graphics.TOP | Graphics.LEFT);
			break;
			case 1:
				if (images[1] != null)
					g.drawImage(images[1], width - images[1].getWidth() >> 1, height - images[1].getHeight() >> 1,
							Graphics.TOP | Graphics.LEFT);
			break;
			default:
			break;
		}
	}

	/**
	 * Any key jumps to page 1 with frameTicks at 20. The next tick makes it 21, so updateSplash
	 * starts loading at once.
	 */
	private static void advanceSplash() {
		if (keyAction != -1) {
			splashIndex = 1;
			frameTicks = 20;
		}
	}

	/**
	 * releaseImages also drops the splash pages before the loading picture is read. Only target 2
	 * sets imageCount to 35. Any other target keeps the 0 set by enterState, so loadNextImage
	 * finishes on its first tick.
	 */
	private static void loadMoreFun() {
		releaseImages();
		try {
			splashImage = Image.createImage("/morefun.png");
		} catch (Exception ignored) {
		}
		switch (loadTarget) {
			case 0:
			return;
			case 2:
				imageCount = 35;
		}
	}

	/**
	 * Loads one image per tick so the progress bar repaints between loads. The file name is the
	 * slot index.
	 */
	private static void loadNextImage() {
		if (splashIndex < imageCount) {
			try {
				images[splashIndex] = Image.createImage("/" + splashIndex + ".png");
			} catch (Exception ignored) {
			}
			splashIndex++;
			// barPadding + barLeft << 1 is (2 + 10) * 2 = 24, so the fill spans width - 24 pixels.
			// At width 176 after 10 of 35 images: 10 * 152 / 35 = 43.
			progressWidth = splashIndex * (width - (barPadding + barLeft << 1)) / imageCount;
		} else {
			// When every slot is done, the loading picture is dropped, Main.initScores runs, and
			// the target state follows.
			splashImage = null;
			Main.initScores();
			nextState = loadTarget;
		}
	}

	private static void paintProgress(Graphics g) {
		if (splashImage == null)
			return;
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		int imgW = splashImage.getWidth();
		int imgH = splashImage.getHeight();
		int imgX = (width - imgW >> 1);
		int imgY = (height - imgH >> 1);
		g.drawImage(splashImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
		int barY = height - barHeight - barLeft;
		g.setColor(0x955d1f);
		g.fillRect(barLeft, barY, width - (barLeft << 1), barHeight);
		// The fill is drawn one column at a time from barLeft + barPadding. When full, the 152
		// columns at width 176 end 12 pixels from the right edge, inside the 156-pixel bar.
		for (int i = 0; i < progressWidth; i++) {
			g.setColor(0xffc464);
			g.fillRect(barLeft + barPadding + i, barY + barPadding, 1, barHeight - (barPadding << 1));
		}
	}

	private static void paintPressAnyKey(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		if (images[19] != null)
			g.drawImage(images[19], 0, 0, Graphics.TOP | Graphics.LEFT);
		// The prompt is hidden on every tick that is a multiple of 4, so it blinks and shows on
		// three ticks out of four.
		if (frameTicks % 4 != 0) {
			int x = ((width - font.stringWidth("请按任意键")) >> 1);
			int y = (height << 1) / 3;
			g.setFont(font);
			g.drawString("请按任意键", x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void goToMenu() {
		nextState = 3;
	}

	private static void initMenu() {
		keyAction = releasedKeyAction = -1;
		menuSize = 5;
		menuIndex = 0;
		menuItems = new String[menuSize];
		menuItems[0] = "游戏";
		menuItems[1] = "帮助";
		menuItems[2] = "排行";
		menuItems[3] = "关于";
		menuItems[4] = "退出";
	}

	private static void paintMenu(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		if (images[19] != null)
			g.drawImage(images[19], 0, 0, Graphics.TOP | Graphics.LEFT);
		paintMenuItem(g);
	}

	/**
	 * Up and left step back, down and right step forward, and both wrap: up at item 0 goes to item
	 * 4. Fire or code 105 opens game, help, rank, about or quit for items 0 to 4.
	 */
	private static void handleMenuKey() {
		switch (keyAction) {
			case 100:
				menuIndex = (menuIndex > 0) ? (byte) (menuIndex - 1) : (byte)(menuSize - 1);
			break;
			case 101:
				menuIndex = (menuIndex < (menuSize - 1)) ? (byte) (menuIndex + 1) : 0;
			break;
			case 102:
				menuIndex = (menuIndex > 0) ? (byte) (menuIndex - 1) : (byte)(menuSize - 1);
			break;
			case 103:
				menuIndex = (menuIndex < (menuSize - 1)) ? (byte) (menuIndex + 1) : 0;
			break;
			case 105:
			case 104:
				switch (menuIndex) {
					case 0:
						// Sets the scene's own next state to 0 before entering the game state.
						GameScene.nextState = 0;
						nextState = 6;
					break;
					case 4:
						nextState = 7;
					break;
					case 1:
						nextState = 5;
					break;
					case 3:
						nextState = 8;
					break;
					case 2:
						nextState = 4;
					break;
					default:
					break;
				}
			break;
			case 106:
			default:
			break;
		}
	}

	/**
	 * Draws only the selected item, on a 96x23 panel three quarters of the way down. The clip
	 * limits images[0] to the panel area. Text is centred vertically: (23 - 12) >> 1 = 5. Nothing
	 * is drawn while images[0] is null.
	 */
	public static void paintMenuItem(Graphics g) {
		if (images[0] != null) {
			int panelW = 96, panelH = 23;
			int panelX = (width - panelW >> 1);
			int panelY = height - (height >> 2);
			g.setClip(panelX, panelY, panelW, panelH);
			g.drawImage(images[0], panelX, panelY, Graphics.TOP | Graphics.LEFT);
			int textX = (width - font.stringWidth(menuItems[menuIndex]) >> 1);
			int textY = panelY + ((panelH - fontHeight) >> 1);
			Main.drawOutlinedText(g, font, menuItems[menuIndex], 0x733d00, 0xffffff, textX, textY);
		}
	}

	private static void initRank() {
		Main.loadScores(rankNames, rankScores);
		scrollOffset = 0;
		itemCount = 15;
		// Rows start at y = 30 and are 15 px apart, so height 208 gives (208 - 30) / 15 = 11 rows.
		pageSize = (height - 30) / 15;
	}

	private static void paintRank(Graphics g) {
		drawRankList(g);
	}

	/**
	 * Scrolling wraps. With 15 entries and 11 rows, offsets run from 0 to 4: down at 4 goes to 0
	 * and up at 0 goes to 4. When the list fits on one screen, the offset stays 0.
	 */
	private static void handleRankKey() {
		switch (keyAction) {
			case 100:
				scrollOffset = (scrollOffset > 0) ? (byte) (scrollOffset - 1) : ((itemCount > pageSize) ?
						(byte) (itemCount - pageSize) : 0);
			break;
			case 101:
				scrollOffset = (scrollOffset < (itemCount - pageSize)) ?
						(byte) ((itemCount > pageSize) ? (byte) (scrollOffset + 1) : 0) : 0;
			break;
			case 102:
				scrollOffset = (scrollOffset > 0) ? (byte) (scrollOffset - 1) : ((itemCount > pageSize) ?
						(byte) (itemCount - pageSize) : 0);
			break;
			case 103:
				scrollOffset = (scrollOffset < (itemCount - pageSize)) ?
						(byte) ((itemCount > pageSize) ? (byte) (scrollOffset + 1) : 0) : 0;
			break;
			case 106:
				texts[8] = null;
				nextState = 3;
			break;
			default:
			break;
		}
	}

	/**
	 * Bubble sort over the fixed 15 entries, highest score first. Names are swapped with their
	 * scores so pairs stay aligned. The strict < keeps tied entries in their current order.
	 */
	public static void sortRanks() {
		if (rankNames == null || rankScores == null)
			return;
		for (byte i = 0; i < 15 - 1; ++i) {
			for (byte j = 0; j < 15 - 1 - i; ++j) {
				if (rankScores[j] < rankScores[j + 1]) {
					int tempscore = rankScores[j];
					rankScores[j] = rankScores[j + 1];
					rankScores[j + 1] = tempscore;
					String tempstr = rankNames[j];
					rankNames[j] = rankNames[j + 1];
					rankNames[j + 1] = tempstr;
				}
			}
		}
	}

	private static void drawRankList(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		// The bottom 15 px are left out of the clip, leaving room for the labels drawn by
		// Main.drawLabels.
		g.setClip(0, 0, width, height - 15);
		g.setFont(font);
		g.drawString("排行榜", (width - font.stringWidth("排行榜")) >> 1, 2, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < pageSize && i + scrollOffset < itemCount; i++) {
			// Ranks 1 to 9 get two spaces and 10 and up get one, so names line up. Scores are
			// right-aligned 10 px from the edge.
			g.drawString((i + scrollOffset + 1) + "." + ((i + scrollOffset < 9) ? "  " : " ") + rankNames[i + scrollOffset], 10, 30 + i * 15, Graphics.TOP | Graphics.LEFT);
			g.drawString(rankScores[i + scrollOffset] + "", width - font.stringWidth(rankScores[i + scrollOffset] + "") - 10, 30 + i * 15, Graphics.TOP | Graphics.LEFT);
		}
		Main.drawLabels(g, font, 0xffffff, -1, (byte) 2, "", "返回");
	}

	private static void initHelpPage() {
		texts[0] = Main.loadTextResource((byte) 0);
		scrollOffset = 0;
		itemCount = Main.countLines(texts[0]);
		// paintText draws lines at 15 * i from the top, so height / 15 lines fit on one screen.
		pageSize = height / 15;
	}

	private static void paintHelpPage(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		paintText(g, texts[0], 0xffffff);
		Main.drawLabels(g, font, 0xffffff, -1, (byte) 2, "", "返回");
	}

	private static void handleHelpPageKey() {
		switch (keyAction) {
			case 100:
				scrollOffset = (scrollOffset > 0) ? (byte) (scrollOffset - 1) : ((itemCount > pageSize)
						? (byte) (itemCount - pageSize) : 0);
			break;
			case 101:
				scrollOffset = (scrollOffset < (itemCount - pageSize)) ? (byte)
						((itemCount > pageSize) ? (byte) (scrollOffset + 1) : 0) : 0;
			break;
			case 102:
				scrollOffset = (scrollOffset > 0) ? (byte) (scrollOffset - 1) : ((itemCount > pageSize)
						? (byte) (itemCount - pageSize) : 0);
			break;
			case 103:
				scrollOffset = (scrollOffset < (itemCount - pageSize)) ? (byte)
						((itemCount > pageSize) ? (byte) (scrollOffset + 1) : 0) : 0;
			break;
			case 106:
				// If GameScene.runInit is set, the back key returns to the menu. Otherwise it goes
				// back into the game at GameScene.returnState.
				if (GameScene.runInit) {
					texts[0] = null;
					nextState = 3;
				} else {
					texts[0] = null;
					GameScene.nextState = GameScene.returnState;
					nextState = 6;
				}
			break;
			default:
			break;
		}
	}

	/**
	 * Each visible line runs from Main.findLineStart to the next "\n". Drawing stops when the
	 * entries run out or no newline follows.
	 */
	private static void paintText(Graphics g, String text, int color) {
		if (text == null)
			return;
		g.setColor(color);
		g.setFont(font);
		for (int i = 0; i < pageSize; i++) {
			if (i + scrollOffset >= itemCount)
				return;
			int start = Main.findLineStart(text, i + scrollOffset);
			int endIndex;
			if ((endIndex = text.indexOf("\n", start)) == -1)
				return;
			String substring;
			// endIndex points at a newline, so this branch runs and also drops the character just
			// before it, such as the '\r' of a CRLF line end.
			if (text.charAt(endIndex) == 10 || text.charAt(endIndex) == 13) {
				substring = text.substring(start, endIndex - 1);
			} else
				substring = text.substring(start, endIndex);
			g.drawString(substring, (width - font.stringWidth(substring)) >> 1, 15 * i, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void startGame() {
		Main.controller.changeState();
	}

	private static void updateGame() {
		Main.controller.tickState();
	}

	private static void paintGame(Graphics g) {
		Main.controller.paintState(g);
	}

	private static void handleGameKey() {
		Main.controller.handleKeyPressed();
	}

	private static void handleGameKeyReleased() {
		Main.controller.handleKeyReleased();
	}

	/**
	 * Images are released before the MIDlet is destroyed.
	 */
	private void quitGame() {
		releaseImages();
		midlet.destroyApp(true);
	}

	private static void paintQuit(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.drawString("STATE_QUIT", 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same layout as the help page, using text slot 1.
	 */
	private static void initAboutPage() {
		texts[1] = Main.loadTextResource((byte) 1);
		scrollOffset = 0;
		itemCount = Main.countLines(texts[1]);
		pageSize = height / 15;
	}

	private static void paintAboutPage(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		paintText(g, texts[1], 0xffffff);
		Main.drawLabels(g, font, 0xffffff, -1, (byte) 2, "", "返回");
	}

	private static void handleAboutPageKey() {
		switch (keyAction) {
			case 100:
				scrollOffset = (scrollOffset > 0) ? (byte) (scrollOffset - 1) : ((itemCount > pageSize)
						? (byte) (itemCount - pageSize) : 0);
			break;
			case 101:
				scrollOffset = (scrollOffset < (itemCount - pageSize)) ? (byte)
						((itemCount > pageSize) ? (byte) (scrollOffset + 1) : 0) : 0;
			break;
			case 102:
				scrollOffset = (scrollOffset > 0) ? (byte) (scrollOffset - 1) : ((itemCount > pageSize)
						? (byte) (itemCount - pageSize) : 0);
			break;
			case 103:
				scrollOffset = (scrollOffset < (itemCount - pageSize)) ? (byte)
						((itemCount > pageSize) ? (byte) (scrollOffset + 1) : 0) : 0;
			break;
			// Back behaves as on the help page: to the menu when GameScene.runInit is set,
			// otherwise back into the game at GameScene.returnState.
			case 106:
				if (GameScene.runInit) {
					texts[1] = null;
					nextState = 3;
				} else {
					texts[1] = null;
					GameScene.nextState = GameScene.returnState;
					nextState = 6;
				}
			break;
			default:
			break;
		}
	}

	/**
	 * Showing the form replaces the canvas, so hideNotify pauses the loop until the canvas is
	 * shown again.
	 */
	private void openNameInput() {
		NameEntryForm form = new NameEntryForm(display, this, 9, 
				"请输入您的名字", 2, -1);
		display.setCurrent(form);
	}

	/**
	 * Nulls every image slot and the loading picture before System.gc so their memory can be
	 * reclaimed, then waits Main.sleep(20).
	 */
	private static void releaseImages() {
		for (byte i = 0; i < images.length; i++) {
			images[i] = null;
		}
		splashImage = null;
		System.gc();
		Main.sleep(20L);
	}
}
