import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleRulesTest {

	static GameScreen game;

	/** The battle an event's op 9 starts: one bandit of this level. */
	static void eventBattle(int level, boolean story) {
		game.scriptRunner.startBattle(-1, new int[] { 0 }, new int[] { 0 }, new int[] { 10 }, new int[] { level }, false, story);
		BattleTest.waitForPhase(2);
	}

	static int[] values(int slot) {
		return game.battle.slotValues[slot];
	}

	/** The hero defends; the bandit takes its turn. */
	static void defend() {
		// Picks the defend entry that the next FIRE confirms.
		game.tableWidth = 9;
		BattleTest.fire();
		Phone.waitFor("the bandit's turn", new Phone.Condition() {
			public boolean holds() {
				// Either the turn has passed off the hero, or phase 8 has ended the battle.
				return game.activeUnit != 0 || game.countdown == 8;
			}
		});
		Phone.waitFor("the hero's turn or the end", new Phone.Condition() {
			public boolean holds() {
				// Stops on leaving the battle screen, on the end phase, or when the hero's turn is
				// back in phase 2.
				return game.screenState != 500 || game.countdown == 8 || game.countdown == 2 && game.activeUnit == 0;
			}
		});
	}

	@Test
	public void enemyAiFleeRuleRewardsLevelUpSkillGrowthAndDefeat() {
		game = BattleTest.game = Phone.newGame();
		// fought on the second map, whose first visit plays a scene
		MapTravelAndPartyTest.walkOut(game, 228, 336, 2);
		Phone.waitForDialog(415);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForControl();
		eventBattle(2, false);
		int bandit = game.battle.partySize;
		int[] hero = values(0);
		assertEquals("level 2 of its profession", 80, values(bandit)[GameScreen.hpIndex]);
		assertEquals(25, values(bandit)[GameScreen.mpIndex]);

		// the AI: hurt to half or less, the bandit heals itself one time in two (and then a little each round)
		for (int i = 0; i < 20 && values(bandit)[GameScreen.mpIndex] == 25; i++) {
			values(bandit)[GameScreen.hpIndex] = 10;
			defend();
		}
		// 25 - 8 = 17.
		assertEquals("回春术 costs 8 MP", 17, values(bandit)[GameScreen.mpIndex]);
		assertTrue(values(bandit)[GameScreen.hpIndex] >= 40);
		assertEquals("5 % a round", 50, game.battle.slotMods[bandit][5]);
		// healthy, it attacks
		values(bandit)[GameScreen.hpIndex] = 80;
		// With the hero's block at 0, any drop in the hero's HP shows that the bandit attacked.
		values(bandit)[GameScreen.evadeIndex] = 1000;
		hero[GameScreen.hitIndex] = hero[GameScreen.blockIndex] = 0;
		int hp = hero[GameScreen.hpIndex];
		defend();
		assertTrue(hero[GameScreen.hpIndex] < hp);
		assertEquals(17, values(bandit)[GameScreen.mpIndex]);
		// hurt and out of MP for its heal, it attacks the hero instead
		values(bandit)[GameScreen.hpIndex] = 10;
		values(bandit)[GameScreen.mpIndex] = 0;
		byte chance = game.actionDefs[1].chance;
		// Forced to 100 so the outcome does not depend on a roll. It is restored below because the
		// later steps share actionDefs.
		game.actionDefs[1].chance = 100;
		hp = hero[GameScreen.hpIndex];
		defend();
		assertTrue(hero[GameScreen.hpIndex] < hp);
		game.actionDefs[1].chance = chance;

		// an event's battle cannot be fled
		game.tableWidth = 14;
		assertTrue(BattleTest.pressShows(Phone.FIRE, "无法逃跑"));
		assertEquals(2, game.countdown);
		assertEquals(500, game.screenState);

		// victory: exp, money, a level-up that learns 回春术, and 破风剑 grown into 破风剑二式 by its third use
		// (wearing the sword, which the level-up keeps)
		game.npcData.equip[game.battle.slotUnit[0]][0] = 8;
		game.battle.slotMaxValues[0][GameScreen.expIndex] = 195;
		game.battle.slotPendingLevelUps[0][1] = 2;
		int money = game.getEffectValue(game.getMoneyId());
		// With 1 HP and no hit, the bandit falls to the hero's first blow and cannot hurt the hero
		// first.
		values(bandit)[GameScreen.hpIndex] = 1;
		values(bandit)[GameScreen.hitIndex] = 0;
		hero[GameScreen.evadeIndex] = 1000;
		game.tableWidth = 7;
		BattleTest.fire();
		BattleTest.fire();
		BattleTest.fire();
		BattleTest.waitForPhase(8);
		assertTrue(game.battleWon);
		assertTrue(game.showingVictory);
		// 20 + 4 × (2 - 1) = 24.
		assertEquals("20 + 4 a level above 1", 24, game.earnedMoney);
		assertTrue(hero[GameScreen.expIndex] > 0);
		assertEquals(2, hero[GameScreen.levelIndex]);
		assertEquals("the profession's values at level 2", 175, game.battle.slotMaxValues[0][GameScreen.hpIndex]);
		// The level-up refills HP to the new maximum.
		assertEquals(175, hero[GameScreen.hpIndex]);
		int atk = GameScreen.physicalAttackIndex;
		int[] level2 = game.growthData(game.npcData.parentIds[game.battle.slotUnit[0]], 2).stats;
		assertEquals("attack +10", level2[atk] + 10, game.battle.slotMaxValues[0][atk]);
		assertTrue(game.showingLevelUp);
		assertEquals(new Integer(1), game.battle.newSkills[0].elementAt(0));
		assertTrue(game.showingSkillUps);
		assertEquals(2, game.battle.skillPairs[0][1]);
		// Taps through the victory, level-up and skill pages, up to 10 taps 300 ms apart.
		for (int i = 0; i < 10 && game.screenState == 500; i++) {
			Phone.sleep(300);
			BattleTest.tap(Phone.FIRE);
		}
		assertEquals("back on the map", 300, game.screenState);
		// The money is credited once, on returning to the map.
		assertEquals(money + 24, game.getEffectValue(game.getMoneyId()));
		int[] skills = game.learnedSkills(0);
		assertEquals(2, skills.length);
		assertEquals("破风剑二式", game.getSkill(skills[0]).name);
		assertEquals("回春术", game.getSkill(skills[1]).name);

		// a story battle cannot be lost: defeat goes back to the map
		eventBattle(6, true);
		// With 1 HP, a single bandit hit ends the battle.
		hero[GameScreen.hpIndex] = 1;
		values(bandit)[GameScreen.evadeIndex] = 1000;
		hero[GameScreen.hitIndex] = hero[GameScreen.blockIndex] = 0;
		defend();
		Phone.waitFor("the map", new Phone.Condition() {
			public boolean holds() {
				return game.screenState == 300;
			}
		});
		// A story defeat leaves the hero at 1 HP instead of 0.
		assertEquals("the hero stands up", 1, hero[GameScreen.hpIndex]);

		// any other battle lost: the defeat banner, then the game-over page
		eventBattle(6, false);
		hero[GameScreen.hpIndex] = 1;
		values(bandit)[GameScreen.evadeIndex] = 1000;
		hero[GameScreen.hitIndex] = hero[GameScreen.blockIndex] = 0;
		defend();
		BattleTest.waitForPhase(8);
		assertFalse("the defeat banner", game.battleWon);
		Phone.sleep(300);
		BattleTest.fire();
		assertEquals("the title screen", 100, game.screenState);
		assertEquals("the game-over page", 400, game.menuState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("the main menu", 0, game.menuState);

		// a new game starts afresh on the start map
		Phone.press(Phone.FIRE);
		Phone.waitForControl();
		assertEquals(1, game.currentIndex);
		assertEquals("the second map's scene not seen", 0, game.byteBuffer[10]);
	}
}
