/*
 * Drives the fight scene with Phone's key helpers and reads GameScene's private fields by
 * reflection. Each test starts from the walk-in of a new game. The assertions fix the game's
 * numbers: a new enemy has 44 hp, a kill scores 10, a special takes 35 hp and scores 100, and the
 * clear screen adds twice the health plus the power.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fight: walk-in, strike, shot, special, kills, stages and the clear screen. */
public class FightTest {

	/**
	 * Phone.start launches the MIDlet only if it is not running, so all test classes share one
	 * MIDlet.
	 */
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/**
	 * Each test gets its own game at the walk-in, so stages and enemies don't carry over from
	 * another test.
	 */
	@Before
	public void newGame() {
		Phone.newGame();
	}

	@Test
	public void walkInScrollsTheBackgroundUntilTheFight() {
		int x = Phone.num("playerX");
		Phone.walkIn();
		assertTrue(Phone.num("playerX") > x);
		// The fight starts only after the background has scrolled at least one screen width.
		assertTrue(Phone.num("scrollPos") >= GameScreen.width);
	}

	@Test
	public void strikeDamagesAnEnemyInReachAndAKillScoresAndEndsTheStage() {
		Phone.walkIn();
		Phone.closeIn();
		Phone.strike();
		// A new enemy has 44 hp, so any hit shows as less than that.
		assertTrue(Phone.enemyHp(0) < 44);
		// Strikes until the enemy has 5 hp or less, so that the strike after the loop is the one
		// that kills.
		while (Phone.enemyHp(0) > 5) {
			Phone.closeIn();
			Phone.strike();
		}
		// The enemy keeps moving, so the player closes in and turns to face it again before every
		// strike.
		Phone.closeIn();
		int score = GameScreen.score;
		Phone.strike();
		// Enemy state 4 follows the kill, and the kill adds 10 to the score.
		assertEquals(4, Phone.enemyState(0));
		assertEquals(score + 10, GameScreen.score);
		// With its only enemy dead the stage ends, and the walk-in comes back for stage 1, which
		// has two enemies.
		Phone.scene(9);
		assertEquals(1, Phone.num("stageIdx"));
		assertEquals(2, ((int[]) Phone.get("enemyHp")).length);
	}

	@Test
	public void shotCosts49AndFlies() {
		int power = Phone.num("power");
		Phone.key(Phone.KEY_SHOOT);
		assertEquals(-1, GameScreen.keyAction);
		assertTrue(Phone.num("power") <= power - 48);
		byte[] dir = (byte[]) Phone.get("projDir");
		// A shot fired facing right has direction +8; the left-facing test below expects -8.
		assertEquals(8, dir[0]);
		int x = ((int[]) Phone.get("projX"))[0];
		Phone.waitUntil("the shot flying", () -> ((int[]) Phone.get("projX"))[0] > x + 8);
	}

	@Test
	public void aShotFlyingLeftIsDrawnOnEachFrame() {
		Phone.walkIn();
		// Moves the player near the right edge so that a shot fired left crosses most of the
		// screen.
		while (Phone.num("playerX") < GameScreen.width - 40)
			Phone.hold(Canvas.RIGHT);
		Phone.left();
		// Left only turns the player, and the shot is sent once stateMode is back to 0.
		Phone.waitUntil("the player idle", () -> Phone.num("stateMode") == 0);
		Phone.key(Phone.KEY_SHOOT);
		assertEquals(-8, ((byte[]) Phone.get("projDir"))[0]);
		int[] shot = new int[1], pixel = new int[1];
		// The first pixel of images[21] is the colour the shot should leave on screen.
		GameScreen.images[21].getRGB(shot, 0, 1, 0, 0, 1, 1);
		Image screen = Image.createImage(GameScreen.width, GameScreen.height);
		Graphics g = screen.getGraphics();
		boolean lastFrameSeen = false;
		while (((int[]) Phone.get("projX"))[0] >= 0) {
			int frame = ((byte[]) Phone.get("projFrame"))[0], x = ((int[]) Phone.get("projX"))[0];
			// Paints onto the test's own image while the game thread keeps ticking.
			Main.controller.paintState(g);
			// If a tick happened during the paint, the frame and x read before it may not be what
			// was drawn, so that sample is skipped.
			if (frame != ((byte[]) Phone.get("projFrame"))[0] || x != ((int[]) Phone.get("projX"))[0])
				continue;
			// 5 px down the shot's frame, above the player and an enemy on the player's row.
			screen.getRGB(pixel, 0, 1, x + 10, ((int[]) Phone.get("projY"))[0] + 5, 1, 1);
			assertEquals("frame " + frame, shot[0], pixel[0]);
			// Frame 5 must be sampled at least once, so the shot's last frame is shown to be drawn
			// too.
			lastFrameSeen |= frame == 5;
		}
		assertTrue(lastFrameSeen);
	}

	@Test
	public void aShotHitsAFarEnemyOnlyWhenItGetsThere() {
		// Starts new games until the first enemy begins at a non-negative x.
		while (((int[]) Phone.get("enemyX"))[0] < 0)
			Phone.newGame();
		Phone.walkIn();
		Phone.waitUntil("the enemy on the player's row", () -> ((int[]) Phone.get("enemyY"))[0] == Phone.num("playerY"));
		Phone.key(Phone.KEY_SHOOT);
		Phone.waitUntil("the enemy hit", () -> Phone.enemyHp(0) < 44);
		// The hit pushes the enemy 2 px on.
		assertTrue(((int[]) Phone.get("projX"))[0] + 13 >= ((int[]) Phone.get("enemyX"))[0] - 2);
	}

	@Test
	public void specialCosts88AndHitsEveryEnemyWhenItEnds() {
		Phone.walkIn();
		int power = Phone.num("power"), score = GameScreen.score;
		Phone.key(Phone.KEY_SPECIAL);
		// The special costs at least 87 power and holds the player in stateMode 4, and the enemy
		// keeps all 44 hp until it ends.
		assertTrue(Phone.num("power") <= power - 87);
		assertEquals(4, Phone.num("stateMode"));
		assertEquals(44, Phone.enemyHp(0));
		Phone.waitUntil("the special over", () -> Phone.num("stateMode") != 4);
		assertEquals(44 - 35, Phone.enemyHp(0));
		// At 9 hp left the enemy survives, so the special scores 100 but killCount stays 0.
		assertEquals(score + 100, GameScreen.score);
		assertEquals(0, Phone.num("killCount"));
	}

	@Test
	public void clearScreenCountsTheBonusThenTheNextLevelStory() {
		Phone.walkIn();
		int score = GameScreen.score;
		// For example, 100 health and 50 power give a bonus of 2*100+50 = 250.
		int bonus = 2 * Phone.num("health") + Phone.num("power");
		// Setting nextState skips the stage's enemies and opens the clear screen.
		GameScene.nextState = 5;
		Phone.scene(5);
		// The first back ends the count-up: nothing is left to animate and the displayed score
		// already holds the bonus.
		Phone.back();
		assertEquals(0, Phone.num("scoreAnimLeft"));
		assertEquals(score + bonus, Phone.num("displayedScore"));
		// The second back goes on to the next level's story, which loads texts[4]. Level 1 has 8
		// stages.
		Phone.back();
		Phone.scene(8);
		assertEquals(score + bonus, GameScreen.score);
		assertEquals(1, Phone.num("level"));
		assertEquals(8, Phone.num("stageCount"));
		assertNotNull(GameScreen.texts[4]);
	}
}
