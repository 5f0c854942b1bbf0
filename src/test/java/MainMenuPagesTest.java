/*
 * Opens help and about from the title menu and checks help's scrolling: topLine stays within 0 ..
 * lineCount - linesPerPage, and the right soft key leaves either page back to menuState 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuPagesTest {

	@Test
	public void helpScrollsBetweenItsEndsAndAboutShowsTheGame() {
		GameScreen game = Phone.start();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(3, game.Dialog_Count);
		Phone.press(Phone.FIRE);
		assertEquals("help", 300, game.menuState);
		assertTrue(game.lines[0].startsWith("《御剑伏魔录之天道》"));
		assertTrue("a page holds lines", game.linesPerPage > 0);
		assertTrue("the help text is longer than a page", game.lineCount > game.linesPerPage);

		Phone.press(Phone.UP);
		assertEquals("stops at the first line", 0, game.topLine);
		// last is the top line of the final page; for example 20 lines at 8 per page give last 12.
		int last = game.lineCount - game.linesPerPage;
		// Down is pressed last + 2 times, two more than needed, so the test shows topLine is held
		// at last.
		for (int i = 0; i < last + 2; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals("stops at the last page", last, game.topLine);
		assertFalse(game.canScrollForward());
		Phone.press(Phone.UP);
		assertEquals(last - 1, game.topLine);

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("back to the menu", 0, game.menuState);
		assertEquals("", game.menu.subtitle);

		// From the next entry the left soft key opens about (400), whose topLine starts again at
		// 0.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("about", 400, game.menuState);
		assertEquals(0, game.topLine);
		boolean version = false;
		for (int i = 0; i < game.lineCount; i++) {
			version |= game.lines[i].trim().equals("1.0.0");
		}
		assertTrue(version);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, game.menuState);
	}
}
