/*
 * Calls the static helpers of Main and GameScreen directly on the running MIDlet, with hand-made
 * input. The expected values spell out each rule: lines padded to a fixed width, row and line
 * counts, a text resource's first line, escaped names, record ids in a store, and a sort of the
 * ranking that keeps ties in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the screens: text layout, text resources, the record store and the ranking. */
public class MainHelpersTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void textLayout() {
		// Each line is padded with spaces to the width of 4. A line that is already 4 wide, such
		// as "abcd", gets a whole row of spaces after it.
		assertEquals("ab  cd  e", Main.padLines("ab\ncd\ne", (byte) 4));
		assertEquals("abcd    e", Main.padLines("abcd\ne", (byte) 4));
		// At 4 per row, 9 characters need 3 rows and 8 need exactly 2.
		assertEquals(3, Main.countRows("abcdefghi", (byte) 4));
		assertEquals(2, Main.countRows("abcdefgh", (byte) 4));
		// A trailing newline counts as one more, empty line, and an empty string has none.
		assertEquals(3, Main.countLines("a\nb\n"));
		assertEquals(0, Main.countLines(""));
		assertEquals(0, Main.findLineStart("ab\ncd\n", 0));
		assertEquals(3, Main.findLineStart("ab\ncd\n", 1));
		// A line index past the last line gives -1.
		assertEquals(-1, Main.findLineStart("ab\ncd\n", 3));
	}

	@Test
	public void textResourceSkipsTheMarkAndTurnsCrIntoASpace() {
		String help = Main.loadTextResource((byte) 0);
		assertEquals("【操作说明】 \n", help.substring(0, Main.findLineStart(help, 1)));
		assertEquals(' ', help.charAt(help.length() - 2));
		assertNull(Main.loadTextResource((byte) 99));
	}

	@Test
	public void escapedNamesComeBack() {
		String name = "A\t\u0101阿强";
		assertEquals("\\u0041\\u009\\u101\\u963f\\u5f3a", Main.escapeUnicode(name));
		// Escaping and unescaping give back the same string for ASCII, a control character and CJK
		// characters.
		assertEquals(name, Main.unescapeUnicode(Main.escapeUnicode(name)));
		assertEquals("", Main.unescapeUnicode(new String()));
	}

	@Test
	public void recordsOverwriteAndMissingOnesReadAsNull() {
		// Record ids start at 1 and saving id 1 again overwrites it. An id beyond the store's end
		// is given the next id, 2.
		int id = Main.saveRecord("test", 1, new byte[] { 1 });
		assertEquals(1, id);
		assertEquals(1, Main.saveRecord("test", 1, new byte[] { 2, 3 }));
		assertArrayEquals(new byte[] { 2, 3 }, Main.loadRecord("test", 1));
		assertEquals(2, Main.saveRecord("test", 7, new byte[] { 4 }));
		assertNull(Main.loadRecord("test", 9));
	}

	@Test
	public void anEmptyNameInTheScoreStoreLoadsAsEmpty() {
		String[] names = new String[15];
		int[] scores = new int[15];
		Arrays.fill(names, "Tomb");
		names[3] = "";
		scores[3] = 7;
		Main.saveScores(names, scores);
		Arrays.fill(names, null);
		Main.loadScores(names, scores);
		assertEquals("", names[3]);
		assertEquals("Tomb", names[4]);
		assertEquals(7, scores[3]);
	}

	@Test
	public void ranksSortHighestFirstAndKeepTiesInOrder() {
		for (int i = 0; i < 15; i++) {
			GameScreen.rankNames[i] = "n" + i;
			GameScreen.rankScores[i] = 100 - i;
		}
		// The new entry replaces the last one and ties n5 at 95. The sort places it after n5, so
		// every lower entry moves down one place and 87 becomes the last score.
		GameScreen.rankScores[14] = 95;
		GameScreen.rankNames[14] = "new";
		GameScreen.sortRanks();
		assertEquals("n5", GameScreen.rankNames[5]);
		assertEquals("new", GameScreen.rankNames[6]);
		assertEquals(95, GameScreen.rankScores[6]);
		assertEquals("n6", GameScreen.rankNames[7]);
		assertEquals(87, GameScreen.rankScores[14]);
	}
}
