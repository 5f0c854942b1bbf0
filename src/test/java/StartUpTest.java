/*
 * Starts the game to its title menu with no save and moves the cursor. Entries 1, 5 and 6 are
 * skipped when moving right, and the cursor wraps from 7 to 0 and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

	@Test
	public void theGameStartsToItsMainMenuWhoseCursorMoves() {
		GameScreen game = Phone.start();
		assertEquals(0, game.menuState);
		assertEquals(0, game.Dialog_Count);
		assertTrue("no save exists yet", game.isAllSlotsEmpty());

		// With no save the cursor goes from 0 straight to 2; three more RIGHTs give 3, 4 and then
		// 7.
		Phone.press(Phone.RIGHT);
		assertEquals("continue is skipped without a save", 2, game.Dialog_Count);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals("5 and 6 are skipped", 7, game.Dialog_Count);
		Phone.press(Phone.RIGHT);
		assertEquals("the cursor wraps", 0, game.Dialog_Count);
		Phone.press(Phone.LEFT);
		assertEquals(7, game.Dialog_Count);
		// LEFT from 7 skips 6 and 5 and lands on 4.
		Phone.press(Phone.LEFT);
		assertEquals(4, game.Dialog_Count);
	}
}
