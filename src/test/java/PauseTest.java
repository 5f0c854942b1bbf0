/*
 * Checks pausing. hideNotify sets the pause flag and the game loop stops advancing frames until
 * the right soft key resumes it. A second hide and show pair on the map lifts the pause at once
 * and leaves the game on the in-game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	@Test
	public void aCallPausesTheGameAndOnTheMapTheMenuOpensOnReturn() {
		final GameScreen game = Phone.newGame();
		Phone.canvas.hideNotify();
		assertTrue("paused", game.confirmed);
		// Frames are counted before and after a 300 ms sleep to prove the loop does not advance
		// while paused.
		final int frame = game.animFrame;
		Phone.sleep(300);
		assertEquals("the game loop waits", frame, game.animFrame);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse("the right soft key resumes", game.confirmed);
		Phone.waitFor("the game to go on", new Phone.Condition() {
			public boolean holds() {
				return game.animFrame > frame;
			}
		});
		assertEquals(300, game.screenState);

		// This time showNotify comes back without a key press, and it lands on the menu, not on
		// the map.
		Phone.canvas.hideNotify();
		Phone.canvas.showNotify();
		assertFalse(game.confirmed);
		assertEquals("back from the call, the in-game menu", 600, game.screenState);
	}
}
