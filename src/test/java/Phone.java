import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM, as the phone does, through MicroEmulator, and sends it keys.
 */
final class Phone {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_SHOOT = Canvas.KEY_NUM7, KEY_SPECIAL = Canvas.KEY_NUM9;

	private Phone() {
	}

	/** Starts the MIDlet if it is not running and waits for press any key. */
	static void start() {
		if (Main.app == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		}
		waitUntil("press any key", () -> Main.canvas != null && GameScreen.state >= 2);
	}

	static int code(int gameAction) {
		return Main.canvas.getKeyCode(gameAction);
	}

	/** Presses and releases a key. */
	static void key(int keyCode) {
		Main.canvas.keyPressed(keyCode);
		Main.canvas.keyReleased(keyCode);
	}

	static void up() { key(code(Canvas.UP)); }
	static void down() { key(code(Canvas.DOWN)); }
	static void left() { key(code(Canvas.LEFT)); }
	static void right() { key(code(Canvas.RIGHT)); }
	static void fire() { key(code(Canvas.FIRE)); }
	static void back() { key(SOFT_RIGHT); }

	/** Holds a key for about one tick. */
	static void hold(int gameAction) {
		Main.canvas.keyPressed(code(gameAction));
		sleep(75);
		Main.canvas.keyReleased(code(gameAction));
	}

	/**
	 * Plays the boss round until the target is destroyed. The player waits on the top row, out of
	 * the arms' reach and off the centre, and goes for the target while it shows, back in time.
	 */
	static void bossRound() {
		scene(10);
		long end = System.currentTimeMillis() + 400000;
		while (GameScene.currentState == 10 && num("targetHp") > 0) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the boss round did not end");
			int tx = num("targetX"), ty = num("targetY"), px = num("playerX"), py = num("playerY");
			int centre = px + 16 - GameScreen.halfWidth;
			boolean inCentre = Math.abs(centre) <= 25;
			int ticksBack = (py - 70 + 3) / 4 + (inCentre ? (31 - Math.abs(centre)) / 6 : 0);
			boolean faceRight = tx >= 20;
			int want = faceRight ? tx - 20 : tx + 30;
			if (tx == -1 || num("phaseTimer") <= ticksBack + 3) {
				if (py > 70)
					hold(Canvas.UP);
				else if (inCentre)
					hold(centre < 0 ? Canvas.LEFT : Canvas.RIGHT);
				else
					sleep(70);
			} else if (py < ty - 3)
				hold(Canvas.DOWN);
			else if (py > ty + 1)
				hold(Canvas.UP);
			else if (px < want - 10 || px > want + 10)
				hold(px < want ? Canvas.RIGHT : Canvas.LEFT);
			else if ((num("facing") == 3) != faceRight)
				key(code(faceRight ? Canvas.RIGHT : Canvas.LEFT));
			else {
				fire();
				sleep(70);
			}
		}
	}

	/** Holds the right key through the walk-in until the fight starts. */
	static void walkIn() {
		scene(9);
		Main.canvas.keyPressed(code(Canvas.RIGHT));
		scene(1);
		Main.canvas.keyReleased(code(Canvas.RIGHT));
	}

	/** Waits until the player and the enemy are close enough to fight, and faces the enemy. */
	static void closeIn() {
		waitUntil("an enemy in reach", () -> enemyState(0) == 2 || enemyState(0) == 3);
		if (((int[]) get("enemyX"))[0] < num("playerX") != (num("facing") == 2))
			key(code(num("facing") == 2 ? Canvas.RIGHT : Canvas.LEFT));
		waitUntil("the player idle", () -> num("stateMode") == 0);
	}

	/** Strikes once and waits until the strike is over. */
	static void strike() {
		fire();
		waitUntil("the strike over", () -> num("stateMode") != 2);
	}

	static int enemyState(int i) {
		return ((byte[]) get("enemyState"))[i];
	}

	static int enemyHp(int i) {
		return ((int[]) get("enemyHp"))[i];
	}

	/** Waits for the screen and, in the game, for the scene state. */
	static void screen(int state) {
		waitUntil("screen " + state, () -> GameScreen.state == state && GameScreen.nextState == state);
	}

	static void scene(int state) {
		screen(6);
		waitUntil("scene " + state, () -> GameScene.currentState == state && GameScene.nextState == state);
	}

	/** Opens the main menu from any outer screen. */
	static void menu() {
		if (GameScreen.state != 3) {
			GameScreen.nextState = 3;
			screen(3);
		}
	}

	/** Opens a main menu item by moving down to it. */
	static void open(int item) {
		menu();
		while (GameScreen.menuIndex != item)
			down();
		fire();
	}

	/** Starts a game from the main menu, skips the story and help pages and waits for the walk-in. */
	static void newGame() {
		open(0);
		scene(8);
		back();
		while (GameScene.currentState == 8) {
			fire();
			sleep(100);
		}
		scene(9);
	}

	/** On a scrolling screen: up from the top wraps to the end, down from the end back to the top. */
	static void scrollsWithWrapThenBack() {
		int last = GameScreen.itemCount - GameScreen.pageSize;
		assertTrue("longer than a page", last > 0);
		up();
		assertEquals(last, GameScreen.scrollOffset);
		down();
		assertEquals(0, GameScreen.scrollOffset);
		right();
		assertEquals(1, GameScreen.scrollOffset);
		back();
		screen(3);
	}

	/** Clears the level from its clear screen, as its last stage does, to the next level's story. */
	static void nextLevel() {
		GameScene.nextState = 5;
		scene(5);
		back();
		back();
		scene(8);
	}

	/** Reads a private field of the game controller. */
	static Object get(String name) {
		try {
			Field f = GameScene.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(Main.controller);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	interface Condition {
		boolean holds();
	}

	static void waitUntil(String what, Condition c) {
		long end = System.currentTimeMillis() + 120000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
