/*
 * Crafts through the menu: ingredients are picked on the bag page (gridCellW 5) into the crafting
 * page (11), and craft confirms and waits for the result. Items 14 then 15 make item 1, once and
 * then in a batch; the reverse order fails yet uses both up; item 8 with 16 makes a new item whose
 * id is itemInfo.ids.length, recorded in chains[0], which the bag then equips.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuCraftingTest {

	/**
	 * The left soft key asks for confirmation and fire crafts; the result is polled, and step
	 * tells outcomes apart: 5 after the recipe's success, where a batch is offered, and 0 after a
	 * failure or an upgrade.
	 */
	static void craft(final GameScreen game, final int step) {
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals("确定炼制？", game.dialogLines[0]);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the result", new Phone.Condition() {
			public boolean holds() {
				return game.confirmSave && game.dialogStep == step;
			}
		});
	}

	@Test
	public void twoIngredientsGiveTheRecipesResultInBatchesWrongOnesFailAndAGemUpgrades() {
		final GameScreen game = Phone.openMenu();
		game.tryApplyEffect(14, 3);
		game.tryApplyEffect(15, 3);
		Phone.chooseEntry(5);
		assertEquals(11, game.gridCellW);
		Phone.tap(Phone.FIRE);
		assertEquals("the bag picks an ingredient", 5, game.gridCellW);
		Phone.tap(Phone.FIRE);
		assertEquals(11, game.gridCellW);
		Phone.tap(Phone.RIGHT, Phone.FIRE);
		assertArrayEquals("what goes with a recipe ingredient", new int[] { 14, 15 }, game.itemIds);
		Phone.tap(Phone.RIGHT, Phone.FIRE);
		assertArrayEquals(new int[] { 14, 15 }, game.damageTable);
		craft(game, 5);
		assertEquals("炼制成功！", game.dialogLines[0]);
		assertEquals(1, game.getEffectValue(1));
		Phone.tap(Phone.FIRE);
		assertEquals("batch", 4, game.dialogStep);
		// One up then fire crafts the batch: 3 of each at start less one craft leaves 2 more, so
		// item 1 reaches 3 and item 14 reaches 0.
		Phone.tap(Phone.UP, Phone.FIRE);
		assertEquals("批量炼制成功！", game.dialogLines[0]);
		assertEquals(3, game.getEffectValue(1));
		assertEquals(0, game.getEffectValue(14));
		Phone.tap(Phone.FIRE);

		game.tryApplyEffect(14, 1);
		game.tryApplyEffect(15, 1);
		Phone.tap(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		assertArrayEquals("the other order", new int[] { 15, 14 }, game.damageTable);
		craft(game, 0);
		assertEquals("炼制失败！", game.dialogLines[0]);
		assertEquals("used up", 0, game.getEffectValue(14) + game.getEffectValue(15));
		Phone.tap(Phone.FIRE);

		game.tryApplyEffect(8, 1);
		game.tryApplyEffect(16, 1);
		// 51 is the digit key 3, the equipment tab, where item 8 is picked before the gem.
		Phone.tap(Phone.FIRE, 51, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		assertArrayEquals("a gem goes with equipment", new int[] { 16 }, game.itemIds);
		Phone.tap(Phone.FIRE);
		craft(game, 0);
		assertEquals("强化成功！", game.dialogLines[0]);
		int upgraded = game.itemInfo.ids.length;
		assertArrayEquals(new int[] { 8, 16 }, game.chains[0]);
		assertEquals(1, game.getEffectValue(upgraded));
		Phone.tap(Phone.FIRE);

		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(2, game.gridCellW);
		Phone.chooseEntry(3);
		Phone.tap(51);
		assertArrayEquals(new int[] { upgraded }, game.itemIds);
		Phone.tap(Phone.FIRE);
		assertTrue("the bag acts again, it picks no ingredient", game.storyDone);
		Phone.tap(Phone.FIRE, Phone.FIRE);
		int atk = GameScreen.physicalAttackIndex;
		// Equipping the upgraded item adds 15 to the attack of growthData(0, 1).
		assertEquals("the sword and its gem", game.growthData(0, 1).stats[atk] + 15, game.battle.slotValues[0][atk]);
		assertFalse(game.gridOn);
	}
}
