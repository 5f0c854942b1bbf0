/*
 * Checks riding. Key 0 mounts only when the horse item is in the bag, and riding sets the move
 * speed to 8. The mounted hero is steered into the first bandit zone until it is cleared; the
 * fight is settled without a battle screen. The exp and money gained, the level-up and its panel
 * are then checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RidingTest {

	@Test
	public void ridingIntoTheBanditsSettlesTheFightOnTheMap() {
		final GameScreen game = Phone.newGame();
		// The character '0' is passed as the key code, as a phone's digit key sends it.
		Phone.press('0');
		assertFalse("no horse in the bag, no riding", game.forceStop);
		game.tryApplyEffect(game.indexOfName("汗血宝马"), 1);
		Phone.press('0');
		assertTrue("mounted", game.forceStop);
		assertEquals(8, game.moveSpeed);

		// A small exp maximum makes the exp from the bandits enough to reach level 2.
		game.battle.slotMaxValues[0][GameScreen.expIndex] = 195;
		int money = game.getEffectValue(game.getMoneyId());
		MapRegion zone = game.allyArray[0];
		// At most 100 steps, each a short move along the axis with the larger distance to the
		// zone's sprite, then FIRE; for example dx = -30 and dy = 10 picks LEFT.
		for (int i = 0; i < 100 && zone.spawned; i++) {
			short leader = game.mapData.party[0];
			int dx = game.mapData.posX[zone.spriteId] - game.mapData.posX[leader];
			int dy = game.mapData.posY[zone.spriteId] - game.mapData.posY[leader];
			Phone.hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Phone.LEFT : Phone.RIGHT) : (dy < 0 ? Phone.UP : Phone.DOWN), 60);
			Phone.press(Phone.FIRE);
			assertEquals("no battle screen", 300, game.screenState);
		}
		assertFalse("the bandits are beaten", zone.spawned);
		int exp = game.battle.slotValues[0][GameScreen.expIndex];
		assertTrue(exp > 0);
		assertEquals("the exp and the money rise over the hero", 2, game.dialogItems.size());
		assertEquals("经验 x " + exp, ((GameScreen.Slot) game.dialogItems.elementAt(0)).label);
		// The money gain must be between 1 and 5.
		assertTrue("the riding money, a tenth of a battle's", game.earnedMoney > 0 && game.earnedMoney <= 5);
		assertEquals(money + game.earnedMoney, game.getEffectValue(game.getMoneyId()));
		assertEquals(2, game.battle.slotValues[0][GameScreen.levelIndex]);
		assertTrue("the level-up panel", game.showingLevelUp);
		Phone.press(Phone.FIRE);
		assertFalse(game.showingLevelUp);
	}
}
