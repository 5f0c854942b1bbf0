/*
 * Checks the shop of the waiter unit on the start map. It reads the goods list and buys with too
 * little money, with enough for two potions, for a key and for a sword. Leaving the shop moves to
 * the hoe's SMS prompt; the emulated phone sends nothing, so no hoe is granted. The prompt then
 * gives way to the mall, which returns to the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

	/**
	 * Passed to mapData.loadItem to get the waiter's unit on the map.
	 */
	static final int WAITER = 2;

	/**
	 * Polls until screenState equals the given value, failing after Phone.waitFor's timeout.
	 */
	static void waitForState(final GameScreen game, final int state) {
		Phone.waitFor("screenState " + state, new Phone.Condition() {
			public boolean holds() {
				return game.screenState == state;
			}
		});
	}

	@Test
	public void theWaitersShopSellsForMoneyAndRefusesTooLittleThenOffersTheHoeAndTheMall() {
		final GameScreen game = Phone.newGame();
		// The leader is put 4 to the left of the waiter and walks up to him, so FIRE talks to him.
		Phone.walkUpTo(game.mapData.loadItem(WAITER, 3), -4);
		Phone.press(Phone.FIRE);
		waitForState(game, 800);
		assertTrue("a shop, not the mall", game.isShop);
		int potion = game.indexOfName("金创药");
		String[] goods = { "金创药", "青铜钥匙", "铁剑", "布衣", "头巾", "护腕", "布鞋", "玉佩", "草药", "清水", "磨剑石" };
		int[] ids = new int[goods.length];
		for (int i = 0; i < goods.length; i++) {
			ids[i] = game.indexOfName(goods[i]);
		}
		// Each name is turned into its item id, and the shop's goods must be those ids in the same
		// order.
		assertArrayEquals("the goods of the event: potions, the key, equipment, crafting materials", ids, game.shopGoods);
		int money = game.getMoneyId();

		Phone.press(Phone.FIRE);
		assertTrue("the quantity box", game.confirmSave);
		assertEquals(7, game.dialogStep);
		assertEquals("购买数量", game.dialogLines[0]);
		// With no money, confirming the default quantity is refused and nothing is added.
		Phone.press(Phone.FIRE);
		assertEquals("refused without money", "金钱不足！", game.dialogLines[0]);
		assertEquals(0, game.getEffectValue(potion));
		Phone.press(Phone.FIRE);
		assertFalse(game.confirmSave);

		game.tryApplyEffect(money, 120);
		Phone.press(Phone.FIRE);
		// UP raises the quantity to 2, and the box shows 100, so one potion costs 50.
		Phone.press(Phone.UP);
		assertEquals("two cost twice the price", "价格:100", game.dialogLines[2]);
		Phone.press(Phone.FIRE);
		assertFalse(game.confirmSave);
		// 120 less 100 leaves 20.
		assertEquals("the price is taken", 20, game.getEffectValue(money));
		assertEquals("the items are added", 2, game.getEffectValue(potion));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("20 does not buy one at 50", "金钱不足！", game.dialogLines[0]);
		Phone.press(Phone.FIRE);
		// DOWN moves to the key; 20 less its price of 10 leaves 10.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("a key at 10", 10, game.getEffectValue(money));
		assertEquals(1, game.getEffectValue(game.indexOfName("青铜钥匙")));
		// The quantity box is opened and then cancelled with the right soft key, so no money is
		// taken.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("cancelled", 10, game.getEffectValue(money));
		// 10 plus 100 is 110, and the sword at 100 brings it back to 10.
		game.tryApplyEffect(money, 100);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("a sword at 100", 10, game.getEffectValue(money));
		assertEquals(1, game.getEffectValue(ids[2]));

		Phone.press(Phone.RIGHT_SOFT);
		waitForState(game, 900);
		assertTrue("the hoe's SMS prompt", game.menuBack);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the outcome", new Phone.Condition() {
			public boolean holds() {
				// Row 2 of the prompt is the outcome, reached once the send has been tried.
				return game.hoverRow == 2;
			}
		});
		assertEquals("the phone sent nothing", 0, game.rewardKind);
		assertEquals("so no hoe", 0, game.getEffectValue(game.indexOfName("神农锄")));
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(game, 800);
		assertFalse("then the mall", game.isShop);
		assertEquals("the mall goes back to the map", 300, game.shopReturn);
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(game, 300);
	}
}
