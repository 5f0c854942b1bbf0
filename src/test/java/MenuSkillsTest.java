/*
 * Checks a healing skill from the in-game menu's skill screen. It uses the skill, checks the MP
 * and HP rules that refuse it, and pushes the skill into an upgrade. It then moves to a member
 * without skills, where FIRE does nothing. The hero's stat row is edited directly to set up each
 * case.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuSkillsTest {

	/**
	 * Presses FIRE, expects a box whose first line is the given text, then presses FIRE again to
	 * close it.
	 */
	static void expectMessage(GameScreen game, String text) {
		Phone.tap(Phone.FIRE);
		assertTrue(text, game.confirmSave);
		assertEquals(text, game.dialogLines[0]);
		Phone.tap(Phone.FIRE);
	}

	@Test
	public void aHealingSkillCostsMpAndHealsAndUpgradesWhenPracticed() {
		GameScreen game = Phone.openMenu();
		int hp = GameScreen.hpIndex;
		int mp = GameScreen.mpIndex;
		int[] values = game.battle.slotValues[0];
		game.learnSkill(game.battle.slotUnit[0], 1, 1);
		values[hp] = 10;
		Phone.chooseEntry(2);
		assertEquals(6, game.gridCellW);
		assertArrayEquals(new int[] { 0, 1 }, game.itemIds);
		// The first listed skill cannot be used from the menu, so only the refusal box appears.
		expectMessage(game, "此时无法使用!");

		Phone.tap(Phone.DOWN);
		assertEquals(1, game.rowOffset);
		Phone.tap(Phone.FIRE);
		assertTrue(game.gridOn);
		assertEquals("one member", 0, game.gridSize);
		Phone.tap(Phone.FIRE);
		// HP goes from 10 to 40, and MP ends at 42, which is 50 less the cost of 8.
		assertEquals("heals 30", 40, values[hp]);
		assertEquals("costs 8", 42, values[mp]);
		assertEquals("practice", 1, game.getSkillLevel(0, 1));

		// 7 MP is one short of the cost of 8, so the skill is refused; the HP of 0 below is
		// refused with a different message.
		values[mp] = 7;
		expectMessage(game, "武技值不足！");
		values[mp] = 50;
		values[hp] = 0;
		expectMessage(game, "无法使用武功！");
		values[hp] = 10;

		// Pending level-ups are set one below the skill's maximum, so one more use upgrades it to
		// its next form.
		game.battle.slotPendingLevelUps[0][3] = game.skills[1].maxLevel - 1;
		Phone.tap(Phone.FIRE, Phone.FIRE);
		assertEquals("武功升级！", game.dialogLines[0]);
		assertEquals("its next form, no practice yet", 0, game.getSkillLevel(0, game.skills[1].nextSkillId));
		Phone.tap(Phone.FIRE);

		game.addMember(1);
		Phone.tap(Phone.RIGHT);
		assertEquals("a member without skills", 1, game.rowSpanY);
		assertEquals(-1, game.rowOffset);
		Phone.tap(Phone.FIRE);
		assertFalse(game.confirmSave || game.gridOn);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(2, game.gridCellW);
	}
}
