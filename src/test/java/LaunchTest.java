/*
 * Launches the MIDlet and checks the default ranking of 15 "Tomb" entries scored 1000 down to 300.
 * Fire then leaves press any key for the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void passesSplashAndLoadingToPressAnyKeyThenMenu() {
		Phone.start();
		Phone.screen(2);
		assertEquals(15, GameScreen.rankNames.length);
		for (int i = 0; i < 15; i++) {
			assertEquals("Tomb", GameScreen.rankNames[i]);
			assertEquals(1000 - i * 50, GameScreen.rankScores[i]);
		}
		Phone.fire();
		Phone.screen(3);
	}
}
