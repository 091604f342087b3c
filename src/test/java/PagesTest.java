/*
 * Opens help and about from the main menu and checks that each loads its text and scrolls with
 * wrap. It then steps through a new game's story and help pages to the walk-in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The help and about pages opened from the main menu, and the story at the start of a game. */
public class PagesTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	private static void scrollsAndGoesBack(int item, int screen, int text) {
		Phone.open(item);
		Phone.screen(screen);
		assertNotNull(GameScreen.texts[text]);
		// The page has one item for each line of its text.
		assertEquals(Main.countLines(GameScreen.texts[text]), GameScreen.itemCount);
		Phone.scrollsWithWrapThenBack();
	}

	@Test
	public void helpPageScrollsWithWrapAndGoesBack() {
		scrollsAndGoesBack(1, 5, 0);
	}

	@Test
	public void aboutPageScrollsWithWrapAndGoesBack() {
		scrollsAndGoesBack(3, 8, 1);
	}

	@Test
	public void storyThenHelpPagesThenWalkIn() {
		// With firstStory set, backing out of the story shows the paged help text before the
		// walk-in.
		GameScene.firstStory = true;
		Phone.open(0);
		Phone.scene(8);
		assertNotNull(GameScreen.texts[3]);
		Phone.back();
		assertEquals(1, GameScreen.subState);
		assertNotNull(GameScreen.texts[2]);
		assertTrue(GameScreen.pageCount > 1);
		for (int page = 1; page < GameScreen.pageCount; page++) {
			Phone.fire();
			assertEquals(page, GameScreen.pageIndex);
			assertEquals(8, GameScene.currentState);
		}
		// Fire on the last page leaves the story scene for the walk-in.
		Phone.fire();
		Phone.scene(9);
	}
}
