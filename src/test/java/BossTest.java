/*
 * Plays a game through two cleared levels into the boss round, where Phone.bossRound destroys the
 * 444-hp target. It then follows the clear screen and the ending to the name form, which opens
 * because the score reaches the last ranked score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 2's boss round, the clear screen, the ending and the name entry after it. */
public class BossTest {

	@Test
	public void destroyingTheTargetEndsTheRoundThenTheEndingThenNameEntry() {
		Phone.start();
		Phone.newGame();
		Phone.nextLevel();
		Phone.nextLevel();
		assertEquals(2, Phone.num("level"));
		Phone.back();
		Phone.walkIn();
		// Setting nextState jumps from the walk-in straight to the boss scene.
		GameScene.nextState = 10;
		Phone.scene(10);
		assertEquals(444, Phone.num("targetHp"));
		Phone.bossRound();
		assertEquals(0, Phone.num("targetHp"));
		Phone.scene(5);
		Phone.back();
		Phone.back();
		Phone.scene(3);
		Phone.waitUntil("the ending scrolled to its end", () -> GameScreen.subState == 1);
		assertTrue(GameScreen.score >= GameScreen.rankScores[14]);
		Phone.back();
		Phone.screen(9);
		Phone.waitUntil("the name form", () -> Main.display.getCurrent() instanceof NameEntryForm);
	}
}
