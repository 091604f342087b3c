/*
 * Selects the last main-menu item, which goes to screen 7. It checks that MicroEmulator no longer
 * reports the game's MIDlet as current.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	@Test
	public void quitDestroysTheMidlet() {
		Phone.start();
		Phone.open(4);
		Phone.screen(7);
		Phone.waitUntil("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Main.app);
		assertNotSame(Main.app, MIDletBridge.getCurrentMIDlet());
	}
}
