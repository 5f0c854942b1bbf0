/*
 * Checks saving and loading. A 4-byte record in slot 1 must not count as a save, so continue stays
 * hidden. A new game's party state is then changed and saved to slot 1, then changed again. The
 * save is loaded from the in-game load screen and, after a trip to the title, through continue.
 * The state string and a map object must both come back as saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

	static final int POTION = 1;

	// an event that runs only when the player opens the chest (the arrival event would run again if unmarked)
	static final int CHEST_EVENT = 5;

	/** The party's state that a save keeps. */
	static String state(GameScreen game) {
		// Builds one string of the map, position, facing, pose, party size, potions, level, HP,
		// weapon, chest event flag, first quest status and first map object, so two states compare
		// with a single assertEquals.
		short leader = game.mapData.party[0];
		int hero = game.npcIds[0];
		ItemRecord record = (ItemRecord) game.itemList.elementAt(0);
		return "map " + game.currentIndex + " at " + game.mapData.posX[leader] + "," + game.mapData.posY[leader]
				+ " facing " + game.mapData.facing[leader] + " pose " + game.npcData.slotTypes[hero]
				+ " party " + game.npcCount + " potions " + game.getEffectValue(POTION)
				+ " level " + game.battle.slotValues[0][GameScreen.levelIndex] + " hp " + game.battle.slotValues[0][GameScreen.hpIndex]
				+ " weapon " + game.npcData.equip[hero][0] + " event " + game.byteBuffer[CHEST_EVENT] + " quest " + game.eventSteps[0].status
				+ " object " + record.rowIndex + "/" + record.columnIndex + "/" + record.state + "/" + record.level;
	}

	/**
	 * For the map state 300 it also waits for walking control, so the next key press is not lost.
	 */
	static void waitFor(final GameScreen game, String what, final int screenState) {
		Phone.waitFor(what, () -> game.screenState == screenState
				&& (screenState != 300 || game.dialogId == 401 && game.shakeDir > 3));
	}

	/** Opens the in-game menu on the map and chooses an entry. */
	static void menuEntry(GameScreen game, int entry) {
		Phone.press(Phone.LEFT_SOFT);
		waitFor(game, "the in-game menu", 600);
		Phone.chooseEntry(entry);
	}

	@Test
	public void aSavedGameComesBackFromItsSlotInTheGameAndThroughContinue() throws Exception {
		final GameScreen game = Phone.start();
		// Slot 1 gets a record too short to hold a save, so the title must still see every slot as
		// empty.
		GameScreen.writeRecord(GameScreen.SAVE_STORE, 1, new byte[] { 1, 2, 3, 4 });
		game.loadRecords();
		assertTrue("a record of 4 bytes holds no save", game.isAllSlotsEmpty());
		Phone.press(Phone.RIGHT);
		assertEquals("continue is hidden", 2, game.Dialog_Count);
		Phone.press(Phone.LEFT);

		Phone.press(Phone.FIRE);
		waitFor(game, "the start map", 300);
		assertEquals("the arrival event has run", 2, game.byteBuffer[0]);
		Phone.hold(Phone.RIGHT, 300);
		Phone.hold(Phone.DOWN, 300);
		int hero = game.npcIds[0];
		game.tryApplyEffect(POTION, 3);
		game.battle.slotValues[0][GameScreen.levelIndex] = 4;
		game.battle.slotValues[0][GameScreen.hpIndex] = 37;
		game.npcData.equip[hero][0] = 5;
		game.eventSteps[0].status = 1;
		// An extra object record is added so the save has to keep it and give it back.
		ItemRecord opened = new ItemRecord();
		opened.rowIndex = 1;
		opened.columnIndex = 190;
		opened.state = 4;
		opened.level = 0;
		game.itemList.addElement(opened);
		String saved = state(game);

		menuEntry(game, 6);
		assertEquals("the save screen", 32, game.gridCellW);
		// DOWN moves the save cursor from slot 0 to slot 1.
		Phone.press(Phone.DOWN);
		assertEquals(1, game.critValue);
		Phone.press(Phone.FIRE);
		assertEquals("asks before saving", 6, game.dialogStep);
		// The right soft key declines the question, so slot 1's size must still read 0.
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(game.confirmSave);
		assertEquals("no saves nothing", 0, game.recordSizes[1]);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the box", () -> game.confirmSave);
		Phone.press(Phone.FIRE);
		Phone.waitFor("saved", () -> game.recordSizes[1] > 4);
		assertEquals("says so", "保存成功", game.dialogLines[0]);
		assertEquals("新手村", game.savedNames[1]);
		assertEquals(4, game.savedLevels[1]);
		assertTrue(Math.abs(System.currentTimeMillis() - game.savedTimes[1]) < 60000);
		assertArrayEquals("the party", new int[] { hero }, game.savedNpcIds[1]);

		// play on, then load it on the in-game load screen
		Phone.press(Phone.FIRE);
		Phone.waitFor("the box closed", () -> !game.confirmSave);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> game.gridCellW == 2);
		Phone.press(Phone.RIGHT_SOFT);
		waitFor(game, "the map", 300);
		// Each value is changed after saving so a load is seen to restore it, not merely leave it
		// unchanged.
		Phone.hold(Phone.LEFT, 400);
		game.addEffectValue(POTION, 2);
		game.battle.slotValues[0][GameScreen.levelIndex] = 9;
		game.battle.slotValues[0][GameScreen.hpIndex] = 1;
		game.npcData.equip[hero][0] = -1;
		game.byteBuffer[CHEST_EVENT] = 2;
		game.eventSteps[0].status = 2;
		game.itemList.removeAllElements();
		game.itemList.addElement(new ItemRecord());
		menuEntry(game, 7);
		assertEquals("the load screen", 33, game.gridCellW);
		// Slot 0 holds nothing, so FIRE leaves the menu open.
		Phone.press(Phone.FIRE);
		assertEquals("the empty slot cannot be loaded", 600, game.screenState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		waitFor(game, "the saved map", 300);
		assertEquals(saved, state(game));
		// The restored object record names column 190, and the map then shows -1 at that column.
		assertEquals("the map object is as saved", -1, game.mapData.ids[190]);

		// back to the title (system, 返回标题), continue shows the slots and loads
		game.byteBuffer[CHEST_EVENT] = 2;
		// Changing state again proves that continue loads the save, not what was in memory.
		game.addEffectValue(POTION, 3);
		menuEntry(game, 8);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("返回标题画面？", () -> ScreenRenderer.overlayVisible);
		Phone.press(Phone.LEFT_SOFT);
		waitFor(game, "the title", 100);
		Phone.press(Phone.RIGHT);
		assertEquals("continue", 1, game.Dialog_Count);
		Phone.press(Phone.FIRE);
		assertEquals("the slots", 100, game.menuState);
		// FIRE on the slot under the cursor leaves the title in place; two UPs then move the
		// cursor to slot 1.
		Phone.press(Phone.FIRE);
		assertEquals("a short record cannot be loaded", 100, game.screenState);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(1, game.critValue);
		Phone.press(Phone.FIRE);
		waitFor(game, "the saved map", 300);
		assertEquals(saved, state(game));
	}
}
