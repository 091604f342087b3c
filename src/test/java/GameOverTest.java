/*
 * Checks both ends of the game-over path. A score below the last of the 15 ranks returns to press
 * any key. A score that reaches it opens a name form, which the test drives through
 * MicroEmulator's DisplayAccess with the form's private OK command. It checks that a blank name is
 * refused and that a real name is sorted into the ranking and saved to the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Losing all health, the game-over screen, and the high-score name form. */
public class GameOverTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/** Waits while the enemies beat the idle player, then leaves the game-over screen. */
	private static void dieAndGoBack() {
		Phone.walkIn();
		// The player stands still, so the enemies' hits use up all the health.
		Phone.waitUntil("health gone", () -> Phone.num("health") == 0);
		Phone.scene(2);
		Phone.back();
	}

	@Test
	public void aLowScoreGoesToPressAnyKey() {
		Phone.newGame();
		assertTrue(GameScreen.score < GameScreen.rankScores[14]);
		dieAndGoBack();
		Phone.screen(2);
		Phone.fire();
		Phone.screen(3);
	}

	@Test
	public void aHighScoreEntersTheNameInTheRanking() throws Exception {
		Phone.newGame();
		Phone.nextLevel();
		Phone.nextLevel();
		Phone.back();
		int score = GameScreen.score;
		// Two cleared levels without a fight give 600. Against the default ranking of 1000 down to
		// 300 in steps of 50, this ties index 8 and is placed after it, at 9.
		assertEquals(600, score);
		dieAndGoBack();
		Phone.screen(9);
		Phone.waitUntil("the name form", () -> Main.display.getCurrent() instanceof NameEntryForm);
		NameEntryForm form = (NameEntryForm) Main.display.getCurrent();
		TextField name = (TextField) form.get(0);
		// okCommand is private, so it is read by reflection to send the same command its soft key
		// would.
		Field ok = NameEntryForm.class.getDeclaredField("okCommand");
		ok.setAccessible(true);

		DisplayAccess phone = MIDletBridge.getMIDletAccess().getDisplayAccess();

		// A blank name brings up an alert and leaves the screen state at the name entry, 9.
		name.setString(" ");
		phone.commandAction((Command) ok.get(form), form);
		Phone.waitUntil("the alert", () -> Main.display.getCurrent() instanceof Alert);
		assertEquals(9, GameScreen.nextState);
		phone.commandAction(Alert.DISMISS_COMMAND, Main.display.getCurrent());
		Phone.waitUntil("the form back", () -> Main.display.getCurrent() == form);

		name.setString("阿强");
		phone.commandAction((Command) ok.get(form), form);
		Phone.screen(2);
		assertSame(Main.canvas, Main.display.getCurrent());
		assertEquals("阿强", GameScreen.rankNames[9]);
		assertEquals(score, GameScreen.rankScores[9]);
		// The new entry pushed 300 off the bottom, so 350 is last.
		assertEquals(350, GameScreen.rankScores[14]);
		String[] names = new String[15];
		int[] scores = new int[15];
		Main.loadScores(names, scores);
		assertEquals("阿强", names[9]);
		assertEquals(score, scores[9]);

		// Clearing the name in memory shows that the rank screen reloads it from the record store.
		GameScreen.rankNames[9] = null;
		Phone.open(2);
		Phone.screen(4);
		assertEquals("阿强", GameScreen.rankNames[9]);
	}
}
