/*
 * Checks the SMS mall opened with the right soft key. It reads the three offers in order and opens
 * the first once without buying. It then walks each offer: the prompt, the number of messages, a
 * failed send, a second failed send and the return to the mall. In the end no item is granted and
 * no paid record exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SmsPurchaseTest {

	@Test
	public void everyMallOfferAsksItsPriceAndEndsUnpaidWithNothingGranted() {
		final GameScreen game = Phone.newGame();
		Phone.press(Phone.RIGHT_SOFT);
		ShopTest.waitForState(game, 800);
		assertFalse("the mall, not a shop", game.isShop);
		int exp = game.indexOfName("四倍经验");
		int horse = game.indexOfName("汗血宝马");
		int gift = game.indexOfName("作弊大礼包");
		assertArrayEquals("the SMS goods, cheapest first", new int[] { exp, horse, gift }, game.shopGoods);

		// The first offer is opened and dismissed once, so the loop below starts from the mall as
		// it stands after a visit.
		Phone.press(Phone.FIRE);
		ShopTest.waitForState(game, 900);
		Phone.press(Phone.RIGHT_SOFT);
		ShopTest.waitForState(game, 800);

		// The expected currentIdx for each offer in turn; -1 marks an offer that uses its own
		// prompt, so no currentIdx is checked for it.
		int[] offers = { 1, -1, 0 };
		for (int i = 0; i < offers.length; i++) {
			Phone.press(Phone.FIRE);
			ShopTest.waitForState(game, 900);
			assertEquals(0, game.hoverRow);
			assertEquals(game.shopGoods[i], game.hoverCol);
			assertEquals("the 4x exp and the gift pack have their own prompt", offers[i] < 0, game.canClaim);
			if (offers[i] >= 0) {
				assertEquals(offers[i], game.currentIdx);
			}
			Phone.press(Phone.FIRE);
			Phone.waitFor("the outcome", new Phone.Condition() {
				public boolean holds() {
					return game.hoverRow == 2;
				}
			});
			// The message count is the item's price halved; for example a price of 6 gives 3
			// messages.
			assertEquals("one SMS per 2 yuan", game.itemInfo.rIndex[game.hoverCol] / 2, game.maxSteps);
			assertEquals("the phone sent nothing", 0, game.rewardKind);
			// The left soft key on the outcome tries to send again, which must also fail.
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor("the outcome again", new Phone.Condition() {
				public boolean holds() {
					return game.hoverRow == 2;
				}
			});
			assertEquals("sending again sends nothing", 0, game.rewardKind);
			Phone.press(Phone.RIGHT_SOFT);
			ShopTest.waitForState(game, 800);
			// DOWN moves to the next offer before the loop presses FIRE again.
			Phone.press(Phone.DOWN);
		}
		assertEquals(0, game.getEffectValue(exp) + game.getEffectValue(horse) + game.getEffectValue(gift));
		assertNull("no paid record", GameScreen.readRecord(GameScreen.SMS_STORE, 1));
		Phone.press(Phone.RIGHT_SOFT);
		ShopTest.waitForState(game, 300);
	}
}
