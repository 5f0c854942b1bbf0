import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapEventsTest {

	/**
	 * CHIEF is a character id and POTION an item id; both are 1, in separate tables.
	 */
	static final int CHIEF = 1, POTION = 1, CHEST_OPEN = 82, TABLET = 83;

	@Test
	public void theChiefTalksInPagesAndOffersAChoiceThatRunsItsEventTheChestGivesOnceTheTabletOpensTheMenu() {
		final GameScreen game = Phone.newGame();
		NamedEntry quest = game.eventSteps[0];
		int chief = game.mapData.loadItem(CHIEF, 3);
		assertEquals("the opening opened the quest", 0, quest.status);
		// The chief's marker shows the quest state: posY while open, lineHeight while running,
		// posX when done.
		assertEquals("its marker over the chief", quest.posY, game.mapData.eventState[chief]);

		// facing the chief and pressing fire: two pages, the first again with left, then the options
		Phone.walkUpTo(chief, 3);
		Phone.press(Phone.FIRE);
		Phone.waitForDialog(403);
		assertEquals(4, game.petData.texts.length);
		Phone.pressWhenTyped(Phone.FIRE);
		assertEquals(1, game.petData.selected);
		Phone.pressWhenTyped(Phone.LEFT);
		assertEquals("the page before", 0, game.petData.selected);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.waitForDialog(411);
		assertEquals("愿意", game.petData.options[0].toString());
		assertEquals("不愿意", game.petData.options[1].toString());
		// Two DOWNs over two options come back to the first; UP then picks the refusal.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("the options wrap", 0, game.petData.chosen);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForDialog(403);
		assertEquals("the refusal's own page", "唉，那就算了。", game.petData.texts[0].toString());
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.waitForControl();
		assertEquals("refused: the quest is still open", 0, quest.status);

		// asked again (the talk repeats until the quest is taken): accepting starts the quest
		Phone.press(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		// taking it: the thanks, with one emote over the chief
		Phone.pressBetweenTicks(Phone.FIRE);
		short[] emotes;
		long end = System.currentTimeMillis() + 20000;
		// Polls without sleeping so the short-lived emote table is caught; after 20 s emotes stays
		// null and the test fails below.
		while ((emotes = game.codeTable) == null && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		Phone.canvas.keyReleased(Phone.FIRE);
		assertEquals("one emote", 1, emotes.length);
		assertEquals(chief, emotes[0]);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.waitForControl();
		assertEquals("accepted", 1, quest.status);
		assertEquals("the marker of a running quest", quest.lineHeight, game.mapData.eventState[chief]);
		Phone.press(Phone.FIRE);
		assertEquals("no more talk until the quest is done", 401, game.dialogId);

		// the chest: two potions and an open lid, once
		int chest = game.mapData.loadItem(81, 1);
		Phone.walkUpTo(chest, 4);
		Phone.press(Phone.FIRE);
		Phone.waitForControl();
		assertEquals(2, game.getEffectValue(POTION));
		assertEquals(CHEST_OPEN, game.mapData.targets[chest]);
		assertTrue("the gift rises over the map", game.dialogItems.size() > 0);
		// Fire on the open chest gives nothing more.
		Phone.press(Phone.FIRE);
		Phone.waitForControl();
		assertEquals("only once", 2, game.getEffectValue(POTION));

		// the stone tablet opens the in-game menu; the right soft key goes back to the map
		Phone.walkUpTo(game.mapData.loadItem(TABLET, 1), 4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the in-game menu", new Phone.Condition() {
			public boolean holds() {
				// 600 is the in-game menu screen, and gridCellW 2 its main list.
				return game.screenState == 600 && game.gridCellW == 2;
			}
		});
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitForControl();
	}
}
