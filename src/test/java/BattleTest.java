import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each helper below reads the static game, so every test must set it before calling one.
 */
public class BattleTest {

	static GameScreen game;

	/** A key pressed and let go at once: the next battle tick sees it, the one after no longer does. */
	static void tap(int key) {
		Phone.canvas.keyPressed(key);
		Phone.canvas.keyReleased(key);
		Phone.sleep(60);
	}

	/** Fire: the battle goes on to another phase (pressed again if a busy machine let the press slip by). */
	static void fire() {
		int phase = game.countdown;
		// At most three taps; it stops once the phase changes or the screen leaves the battle
		// (500), so a press that did land is never repeated.
		for (int i = 0; i < 3 && game.screenState == 500 && game.countdown == phase; i++) {
			tap(Phone.FIRE);
		}
	}

	/** Moves the command pad's cursor with a key (again if a busy machine let the press slip by). */
	static void pad(int key, int to) {
		// At most three taps; the assertion then fails at once if the cursor never got there.
		for (int i = 0; i < 3 && game.tableWidth != to; i++) {
			tap(key);
		}
		assertEquals(to, game.tableWidth);
	}

	static void waitForPhase(final int phase) {
		Phone.waitFor("battle phase " + phase + " (at " + game.countdown + ")", new Phone.Condition() {
			public boolean holds() {
				return game.screenState == 500 && game.countdown == phase;
			}
		});
	}

	/** Presses a key and watches the battle's texts for a while (they last only a few dozen frames). */
	static boolean pressShows(int key, String text) {
		Phone.canvas.keyPressed(key);
		Phone.canvas.keyReleased(key);
		// At least 300 polls with a 1 ms sleep each, searching every floating text for the
		// substring.
		for (int n = 0; n < 300; n++) {
			for (int i = 0; i < game.dialogList.size(); i++) {
				if (((FloatingText) game.dialogList.elementAt(i)).text.indexOf(text) >= 0) {
					return true;
				}
			}
			Phone.sleep(1);
		}
		return false;
	}

	/** The hero always hits and is never hit; nobody blocks or deals critical hits; the bandits last long
	 * and only attack (their healing is BattleRulesTest's). */
	static void makeHitsCertain() {
		for (int slot = 0; slot < game.battle.slotUnit.length; slot++) {
			int[] values = game.battle.slotValues[slot];
			// 1000 at slot 0 and 0 for everyone else; the defend step later sets the bandits'
			// value to 1000 so their blows land.
			values[GameScreen.evadeIndex] = slot == 0 ? 1000 : 0;
			values[GameScreen.hitIndex] = values[GameScreen.critIndex] = values[GameScreen.blockIndex] = 0;
			if (slot > 0) {
				// The max is raised too, so the 500 HP stays within it.
				values[GameScreen.hpIndex] = game.battle.slotMaxValues[slot][GameScreen.hpIndex] = 500;
			}
		}
		game.npcData.dataBlocks[10] = new byte[] { 0 };
	}

	static int hp(int slot) {
		return game.battle.slotValues[slot][GameScreen.hpIndex];
	}

	@Test
	public void aRoamingBanditStartsABattleWhereEveryCommandDoesWhatItSays() {
		game = Phone.newGame();
		final MapRegion zone = game.allyArray[0];
		// Walks toward the zone's sprite until the map screen (300) gives way to the battle; 100
		// holds of 100 ms at most.
		for (int i = 0; i < 100 && game.screenState == 300; i++) {
			short leader = game.mapData.party[0];
			int dx = game.mapData.posX[zone.spriteId] - game.mapData.posX[leader];
			int dy = game.mapData.posY[zone.spriteId] - game.mapData.posY[leader];
			// Steps along the axis with the larger distance; ties go vertical.
			Phone.hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Phone.LEFT : Phone.RIGHT) : (dy < 0 ? Phone.UP : Phone.DOWN), 100);
		}
		waitForPhase(2);
		assertEquals("the hero's turn, cursor on attack", 0, game.activeUnit);
		assertEquals(8, game.tableWidth);
		// Enemy slots come right after the party's slots.
		int enemy = game.battle.partySize;
		assertEquals("a bandit of the zone", 10, game.battle.slotUnit[enemy]);
		assertTrue("its stats from its profession at its level", hp(enemy) == 60 || hp(enemy) == 80);
		makeHitsCertain();
		int[] hero = game.battle.slotValues[0];

		// attack: the target's HP falls by attack less defence
		int before = hp(enemy);
		fire();
		assertEquals("choose a target", 5, game.countdown);
		assertEquals(enemy, game.targetIndex);
		fire();
		waitForPhase(2);
		int[] bandit = game.battle.slotValues[enemy];
		assertEquals(before - (hero[GameScreen.physicalAttackIndex] - bandit[GameScreen.physicalDefenseIndex]), hp(enemy));
		// 150 is the hero's untouched HP: the bandit's blow missed.
		assertEquals("the bandit missed", 150, hp(0));

		// key 7 repeats the last action
		final int again = hp(enemy) - (hero[GameScreen.physicalAttackIndex] - bandit[GameScreen.physicalDefenseIndex]);
		Phone.hold('7', 40);
		Phone.waitFor("the same blow again", new Phone.Condition() {
			public boolean holds() {
				return hp(game.battle.partySize) == again;
			}
		});
		waitForPhase(2);

		// a skill costs its MP and adds its damage; not enough MP refuses it
		pad(Phone.LEFT, 7);
		fire();
		assertEquals("the skill list", 3, game.countdown);
		assertEquals("破风剑", game.skills[game.itemIds[game.rowOffset]].name);
		// 4 MP is one short of the skill's cost of 5 (50 falls to 45 below).
		hero[GameScreen.mpIndex] = 4;
		fire();
		assertEquals("back to the commands", 2, game.countdown);
		assertEquals("nothing spent", 4, hero[GameScreen.mpIndex]);
		hero[GameScreen.mpIndex] = 50;
		fire();
		// Holding the key checks that one press from the list does not also pick the target.
		Phone.press(Phone.FIRE);
		assertEquals("a key held from the list does not choose the target too", 5, game.countdown);
		int target = game.targetIndex;
		before = hp(target);
		fire();
		waitForPhase(2);
		assertEquals("MP cost", 45, hero[GameScreen.mpIndex]);
		int[] foe = game.battle.slotValues[target];
		int damage = hero[GameScreen.physicalAttackIndex] - foe[GameScreen.physicalDefenseIndex] + 20;
		assertEquals(before - damage, hp(target));
		assertEquals("one use towards its next form", 1, game.battle.slotPendingLevelUps[0][1]);

		// an item from the bag heals and is used up
		game.tryApplyEffect(game.indexOfName("金创药"), 2);
		// 30 + 100 from the potion = 130, under the hero's 150.
		game.battle.slotValues[0][GameScreen.hpIndex] = 30;
		pad(Phone.RIGHT, 8);
		pad(Phone.DOWN, 11);
		fire();
		assertEquals("the item grid", 4, game.countdown);
		assertEquals(game.indexOfName("金创药"), game.itemIds[game.cursorIndex]);
		fire();
		assertEquals("on himself", 0, game.targetIndex);
		fire();
		waitForPhase(2);
		assertEquals(130, hp(0));
		assertEquals(1, game.getEffectValue(game.indexOfName("金创药")));

		// defend halves the next blow; the bandits' blows land now
		int blows = 0;
		for (int slot = enemy; slot < game.battle.slotUnit.length; slot++) {
			int[] other = game.battle.slotValues[slot];
			if (game.battle.slotUnit[slot] >= 0 && other[GameScreen.hpIndex] > 0) {
				other[GameScreen.evadeIndex] = 1000;
				int blow = Math.max(1, other[GameScreen.physicalAttackIndex] - hero[GameScreen.physicalDefenseIndex]);
				// Every blow does at least 1, and only the first is halved, again to at least 1: a
				// blow of 7 first counts 3.
				blows += blows == 0 ? Math.max(1, blow / 2) : blow;
			}
		}
		// Pad cells step by 1 sideways and by 3 up or down: 7 skill, 8 attack, 9 defend, 11 item,
		// 14 flee.
		pad(Phone.UP, 8);
		pad(Phone.RIGHT, 9);
		before = hp(0);
		fire();
		assertTrue(game.battle.slotGuarded[0]);
		waitForPhase(2);
		assertEquals("the first blow is halved", before - blows, hp(0));
		assertFalse(game.battle.slotGuarded[0]);

		// flee: fails now and then (20 % per bandit), else the battle ends and the bandit goes away
		pad(Phone.LEFT, 8);
		pad(Phone.DOWN, 11);
		pad(Phone.DOWN, 14);
		// Up to 30 tries. A failed flight gives the bandits a turn, so this waits for the map or
		// another unit's turn, then for phase 2.
		for (int i = 0; i < 30 && game.screenState == 500; i++) {
			fire();
			Phone.waitFor("the flight or the bandits' turn", new Phone.Condition() {
				public boolean holds() {
					return game.screenState == 300 || game.activeUnit != 0;
				}
			});
			if (game.screenState == 500) {
				waitForPhase(2);
			}
		}
		assertEquals("back on the map", 300, game.screenState);
		assertFalse("the bandits are gone", zone.spawned);
	}
}
