/*
 * Checks the in-game menu's quest log, the party status screen and the system screen on a new
 * game. It opens the help text and scrolls it, then goes back to the title and starts a new game
 * from there. A potion count taken first proves that the new game does not keep the state of the
 * one that was left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuQuestsAndSystemTest {

	@Test
	public void questLogStatusAndSystemHelpAndBackToTheTitle() {
		GameScreen game = Phone.openMenu();
		// The count is read before five potions are added, so the last assertion only passes if
		// the new game starts over.
		int potions = game.getEffectValue(1);
		game.tryApplyEffect(1, 5);
		Phone.chooseEntry(0);
		assertTrue(game.confirmSave);
		assertEquals("no quest taken yet", "当前无任务", game.dialogLines[0]);
		Phone.tap(Phone.FIRE);
		// Setting the first quest's status while the message box is open means the next FIRE opens
		// the log with that quest listed.
		game.eventSteps[0].status = 1;
		Phone.tap(Phone.FIRE);
		assertEquals(31, game.gridCellW);
		assertArrayEquals(new int[] { 0 }, game.itemIds);
		assertTrue("the quest's text", game.eventSteps[0].name.startsWith(game.lines[0]));
		assertEquals(-1, game.getIndexedValue(1, 0, game.lineWidth, game.entryCount));
		Phone.tap(Phone.RIGHT_SOFT);

		game.addMember(1);
		Phone.chooseEntry(1);
		assertEquals(3, game.gridCellW);
		// LEFT and RIGHT step between party members, so a second member has to be added first.
		Phone.tap(Phone.LEFT);
		assertEquals("the other member", 1, game.rowSpanY);
		Phone.tap(Phone.RIGHT);
		assertEquals(0, game.rowSpanY);
		Phone.tap(Phone.RIGHT_SOFT);

		Phone.chooseEntry(8);
		assertEquals(34, game.gridCellW);
		Phone.tap(Phone.FIRE);
		assertTrue("help", ScreenRenderer.inBattleView);
		Phone.tap(Phone.DOWN);
		assertEquals("scrolls", 1, game.topLine);
		Phone.tap(Phone.RIGHT_SOFT);
		assertFalse(ScreenRenderer.inBattleView);
		// DOWN then FIRE picks the system screen's second entry, which asks whether to go back to
		// the title.
		Phone.tap(Phone.DOWN, Phone.FIRE);
		assertTrue("back to the title?", ScreenRenderer.overlayVisible);
		Phone.tap(Phone.RIGHT_SOFT);
		assertFalse(ScreenRenderer.overlayVisible);
		assertEquals(34, game.gridCellW);
		// FIRE opens the question again and the left soft key accepts it, unlike the right soft
		// key used just before.
		Phone.tap(Phone.FIRE, Phone.LEFT_SOFT);
		assertEquals("the title", 100, game.screenState);
		assertEquals(0, game.menuState);
		Phone.press(Phone.FIRE);
		Phone.waitForControl();
		assertEquals("a new game, not the one left", potions, game.getEffectValue(1));
	}
}
