/*
 * Checks that the left soft key, hiding the canvas and pausing the MIDlet each lead to the pause
 * menu without resetting the scene under it, and that the exit menu ends the game.
 * GameScene.returnState holds the scene that Continue goes back to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu, hiding and showing the game, and the exit menu. */
public class InGameMenusTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/** Starts a game and scrolls part of the walk-in, which the walk-in's init would undo. */
	private static int startAndScroll() {
		Phone.newGame();
		// Holds right by hand rather than with walkIn so the walk-in stays partly scrolled.
		Main.canvas.keyPressed(Phone.code(Canvas.RIGHT));
		Phone.waitUntil("some scrolling", () -> Phone.num("animOffset") >= 30);
		Main.canvas.keyReleased(Phone.code(Canvas.RIGHT));
		// animOffset is read only once the player is idle, so that later reads compare against a
		// settled value.
		Phone.waitUntil("the player idle", () -> Phone.num("stateMode") == 0);
		return Phone.num("animOffset");
	}

	private static void pause() {
		Phone.key(Phone.SOFT_LEFT);
		Phone.scene(6);
		assertEquals(9, GameScene.returnState);
	}

	@Test
	public void pauseMenuContinuesWithNothingResetAndOpensHelpAndAbout() {
		int scrolled = startAndScroll();
		int x = Phone.num("playerX");
		pause();
		Phone.fire();
		Phone.scene(9);
		assertEquals(scrolled, Phone.num("animOffset"));
		assertEquals(x, Phone.num("playerX"));
		for (int item = 1; item <= 2; item++) {
			pause();
			for (int i = 0; i < item; i++)
				Phone.down();
			Phone.fire();
			// Item 1 opens help, screen 5, and item 2 opens about, screen 8. Back returns to the
			// walk-in at the same scroll.
			Phone.screen(item == 1 ? 5 : 8);
			Phone.back();
			Phone.scene(9);
			assertEquals(scrolled, Phone.num("animOffset"));
		}
	}

	@Test
	public void hiddenAndShownAgainComesBackInThePauseMenu() {
		int scrolled = startAndScroll();
		Main.canvas.hideNotify();
		Main.canvas.showNotify();
		Phone.scene(6);
		assertEquals(9, GameScene.returnState);
		Phone.back();
		Phone.scene(9);
		assertEquals(scrolled, Phone.num("animOffset"));
		Phone.walkIn();
		// Pausing the MIDlet during the fight sets GameScreen.paused, and starting it again opens
		// the pause menu with the fight, scene 1, to return to.
		Main.app.pauseApp();
		assertTrue(GameScreen.paused);
		Main.app.startApp();
		Phone.scene(6);
		assertEquals(1, GameScene.returnState);
	}

	@Test
	public void exitMenuEndsTheGameAtPressAnyKey() {
		Phone.newGame();
		Phone.back();
		Phone.scene(7);
		Phone.fire();
		Phone.screen(2);
		Phone.fire();
		Phone.screen(3);
	}
}
