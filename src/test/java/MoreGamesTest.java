/*
 * Presses RIGHT once on the title to reach the more-games entry at cursor 2, then chooses it and
 * waits until the game's loops have stopped and its parts are released.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {

	@Test
	public void moreGamesOpensThePortalAndEndsTheGame() {
		GameScreen game = Phone.start();
		Phone.press(Phone.RIGHT);
		assertEquals(2, game.Dialog_Count);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game to end", new Phone.Condition() {
			public boolean holds() {
				return Phone.ended();
			}
		});
	}
}
