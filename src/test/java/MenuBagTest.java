/*
 * Works the in-game menu's bag through taps: the hero is set to 10 HP and given three of item 1,
 * uses one on himself, sells the other two and then finds nothing to act on. The test reads the
 * menu cursor from coinCount, the page shown from gridCellW, the action pop-up from storyDone, the
 * party list from gridOn and the quantity dialog from confirmSave.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuBagTest {

	@Test
	public void theBagUsesAPotionOnAMemberAndSellsWithinTheNumberOwned() {
		GameScreen game = Phone.openMenu();
		assertNotNull("the menu's pictures", game.menuBgImage);
		Phone.tap(Phone.UP);
		assertEquals("the cursor wraps to the last entry", 8, game.coinCount);
		Phone.tap(Phone.DOWN);
		assertEquals(0, game.coinCount);

		int hp = GameScreen.hpIndex;
		game.battle.slotValues[0][hp] = 10;
		game.tryApplyEffect(1, 3);
		// Id 1000 is given too, so the itemIds check below shows the bag lists only the potion.
		game.tryApplyEffect(1000, 1);	// a script variable beside the items (the doctor met)
		Phone.chooseEntry(3);
		assertEquals(5, game.gridCellW);
		assertArrayEquals("the potion on the first tab; money is not in the bag", new int[] { 1 }, game.itemIds);
		// Keys 51 and 49 are the digits 3 and 1 as key codes; they switch tabs, and an empty tab
		// leaves cursorIndex at -1.
		Phone.tap(51);
		assertEquals("tab 2: equipment, none", -1, game.cursorIndex);
		Phone.tap(49);
		assertEquals(0, game.cursorIndex);

		Phone.tap(Phone.FIRE);
		assertTrue("the action pop-up", game.storyDone);
		assertArrayEquals("use, sell", new int[] { 0, 4 }, game.intArray);
		Phone.tap(Phone.FIRE);
		assertTrue("the party to choose from", game.gridOn);
		Phone.tap(Phone.FIRE);
		// 10 + 100 = 110 HP, and the count falls from 3 to 2.
		assertEquals("the potion heals 100", 110, game.battle.slotValues[0][hp]);
		assertEquals(2, game.getEffectValue(1));

		Phone.tap(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertTrue(game.confirmSave);
		assertEquals("sell quantity", 1, game.dialogStep);
		// Two ups would raise the quantity from 1 to 3; it stops at the 2 owned.
		Phone.tap(Phone.UP, Phone.UP);
		assertEquals("no more than the two owned", 2, game.quantityTens * 10 + game.ones);
		assertEquals("出售价格:100", game.dialogLines[2]);
		Phone.tap(Phone.FIRE);
		assertEquals("sold for money", 100, game.getEffectValue(game.getMoneyId()));
		assertEquals(0, game.getEffectValue(1));
		assertEquals("the bag is empty", -1, game.cursorIndex);

		Phone.tap(Phone.FIRE);
		assertFalse("nothing to act on", game.storyDone);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(2, game.gridCellW);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals("back on the map", 300, game.screenState);
	}
}
