import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuCraftingTest {

	static void craft(final GameScreen game, final int step) {
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("确定炼制？", game.dialogLines[0]);
		Phone.press(Phone.FIRE);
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
		Phone.press(Phone.FIRE);
		assertEquals("the bag picks an ingredient", 5, game.gridCellW);
		Phone.press(Phone.FIRE);
		assertEquals(11, game.gridCellW);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertArrayEquals("what goes with a recipe ingredient", new int[] { 14, 15 }, game.itemIds);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertArrayEquals(new int[] { 14, 15 }, game.damageTable);
		craft(game, 5);
		assertEquals("炼制成功！", game.dialogLines[0]);
		assertEquals(1, game.getEffectValue(1));
		Phone.press(Phone.FIRE);
		assertEquals("batch", 4, game.dialogStep);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals("批量炼制成功！", game.dialogLines[0]);
		assertEquals(3, game.getEffectValue(1));
		assertEquals(0, game.getEffectValue(14));
		Phone.press(Phone.FIRE);

		game.tryApplyEffect(14, 1);
		game.tryApplyEffect(15, 1);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertArrayEquals("the other order", new int[] { 15, 14 }, game.damageTable);
		craft(game, 0);
		assertEquals("炼制失败！", game.dialogLines[0]);
		assertEquals("used up", 0, game.getEffectValue(14) + game.getEffectValue(15));
		Phone.press(Phone.FIRE);

		game.tryApplyEffect(8, 1);
		game.tryApplyEffect(16, 1);
		Phone.press(Phone.FIRE);
		Phone.press(51);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertArrayEquals("a gem goes with equipment", new int[] { 16 }, game.itemIds);
		Phone.press(Phone.FIRE);
		craft(game, 0);
		assertEquals("强化成功！", game.dialogLines[0]);
		int upgraded = game.itemInfo.ids.length;
		assertArrayEquals(new int[] { 8, 16 }, game.chains[0]);
		assertEquals(1, game.getEffectValue(upgraded));
		Phone.press(Phone.FIRE);

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, game.gridCellW);
		Phone.chooseEntry(3);
		Phone.press(51);
		assertArrayEquals(new int[] { upgraded }, game.itemIds);
		Phone.press(Phone.FIRE);
		assertTrue("the bag acts again, it picks no ingredient", game.storyDone);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		int atk = GameScreen.physicalAttackIndex;
		assertEquals("the sword and its gem", game.growthData(0, 1).cost[atk] + 15, game.battle.slotValues[0][atk]);
		assertFalse(game.gridOn);
	}
}
