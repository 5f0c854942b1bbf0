/*
 * Drives the title menu's exit entry: fire on it asks the exit question (menuState 800), the left
 * soft key returns to the menu (0), the right soft key goes on to the exit page (1000) with the
 * canvas still running, and a second right soft key ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksThenShowsTheExitPageThenEndsTheGame() {
		GameScreen game = Phone.start();
		Phone.press(Phone.LEFT);
		assertEquals(7, game.Dialog_Count);
		Phone.press(Phone.FIRE);
		assertEquals("the exit question", 800, game.menuState);
		assertEquals("确定要退出游戏吗？", game.menu.quitText);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("left soft key returns to the menu", 0, game.menuState);

		Phone.press(Phone.FIRE);
		assertEquals(800, game.menuState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("the exit page", 1000, game.menuState);
		assertNotNull(game.imgExit);
		assertTrue(Phone.canvas.running);

		Phone.press(Phone.RIGHT_SOFT);
		// The end is polled, not asserted right after the press, so the press need not end the
		// game at once.
		Phone.waitFor("the game to end", new Phone.Condition() {
			public boolean holds() {
				return Phone.ended();
			}
		});
	}
}
