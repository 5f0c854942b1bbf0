/*
 * Checks equipping from the in-game menu on a fresh game. It grants a sword and two ornaments,
 * then equips them from the bag's equipment and ornament tabs. Through the equipment screen it
 * inspects the sword, takes it off and puts it back on through the empty-slot picker, and tries an
 * empty armour slot. Attack and bag counts are read before and after each step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuEquipmentTest {

	@Test
	public void equipmentGoesOnFromTheBagOrThePickerAndComesOffAgain() {
		GameScreen game = Phone.openMenu();
		int atk = GameScreen.physicalAttackIndex;
		int bare = game.battle.slotValues[0][atk];
		// This is the same array the game edits, so a later write into the hero's equipment shows
		// up here without reading it again.
		short[] worn = game.npcData.equip[game.battle.slotUnit[0]];
		// One item 8 and two item 13 go into the bag; the two ornaments are what let both ornament
		// slots fill.
		game.tryApplyEffect(8, 1);
		game.tryApplyEffect(13, 2);

		Phone.chooseEntry(3);
		Phone.tap(51);
		assertArrayEquals("equipment tab", new int[] { 8 }, game.itemIds);
		Phone.tap(Phone.FIRE);
		assertEquals("equip first", 1, game.intArray[0]);
		Phone.tap(Phone.FIRE, Phone.FIRE);
		assertEquals("the sword in the weapon slot", 8, worn[0]);
		assertEquals("attack +10", bare + 10, game.battle.slotValues[0][atk]);
		assertEquals(0, game.getEffectValue(8));
		// Three presses of key 51 move from the equipment tab to the ornament tab.
		Phone.tap(51, 51, 51);
		assertArrayEquals("ornament tab", new int[] { 13 }, game.itemIds);
		// Each pass of three FIRE presses equips one ornament, so two passes use up both.
		for (int i = 0; i < 2; i++) {
			Phone.tap(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		}
		assertEquals("the second ornament takes the slot beside the first", 13, worn[5]);
		assertEquals(13, worn[6]);

		Phone.tap(Phone.RIGHT_SOFT);
		Phone.chooseEntry(4);
		assertEquals(4, game.gridCellW);
		Phone.tap(Phone.FIRE);
		assertArrayEquals("inspect, change, take off", new int[] { 6, 7, 8 }, game.intArray);
		Phone.tap(Phone.FIRE);
		assertTrue("the item's text", game.detailOpen && game.lines[0].startsWith("铁剑"));
		// The item's text is closed, the action list opens, and UP moves from the third action to
		// the second before it is chosen.
		Phone.tap(Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("taken off", -1, worn[0]);
		assertEquals(bare, game.battle.slotValues[0][atk]);
		assertEquals("back in the bag", 1, game.getEffectValue(8));

		// With the weapon slot now empty, FIRE opens the picker, which previews the attack gain
		// before anything is worn.
		Phone.tap(Phone.FIRE);
		assertTrue("an empty slot opens the picker", game.locked);
		assertArrayEquals(new int[] { 8 }, game.colWidths);
		assertEquals("the preview", bare + 10, game.previewStats[atk]);
		assertEquals(bare, game.battle.slotValues[0][atk]);
		Phone.tap(Phone.FIRE);
		assertFalse(game.locked);
		assertEquals(8, worn[0]);
		assertEquals(bare + 10, game.battle.slotValues[0][atk]);

		// RIGHT moves to the next slot; with no item of its kind in the bag, FIRE shows a message
		// box instead of the picker.
		Phone.tap(Phone.RIGHT, Phone.FIRE);
		assertTrue("nothing for the armour slot", game.confirmSave);
		assertEquals("无此类道具", game.dialogLines[0]);
		Phone.tap(Phone.FIRE, Phone.RIGHT_SOFT);
		assertEquals(2, game.gridCellW);
	}
}
