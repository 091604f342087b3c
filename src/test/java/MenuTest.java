/*
 * Checks that the five main-menu items wrap at both ends, that left and right move like up and
 * down, and that the rank screen reloads its names from the record store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the rank screen. */
public class MenuTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void arrowsMoveAndWrapAndFireOrLeftSoftKeyOpens() {
		Phone.menu();
		assertEquals(0, GameScreen.menuIndex);
		Phone.up();
		// Up from the first item wraps to the last, item 4.
		assertEquals(4, GameScreen.menuIndex);
		Phone.down();
		assertEquals(0, GameScreen.menuIndex);
		Phone.left();
		assertEquals(4, GameScreen.menuIndex);
		Phone.right();
		Phone.right();
		assertEquals(1, GameScreen.menuIndex);
		// The left soft key opens the selected item like fire does; here that is item 1, help.
		Phone.key(Phone.SOFT_LEFT);
		Phone.screen(5);
		Phone.back();
		Phone.screen(3);
		Phone.down();
		Phone.down();
		Phone.fire();
		Phone.screen(4);
	}

	@Test
	public void rankListsTheStoreScrollsWithWrapAndGoesBack() {
		GameScreen.rankNames[3] = "X";
		Phone.open(2);
		Phone.screen(4);
		// The "X" set in memory is replaced by the stored name when the screen opens.
		assertEquals("Tomb", GameScreen.rankNames[3]);
		assertEquals(15, GameScreen.itemCount);
		Phone.scrollsWithWrapThenBack();
	}
}
