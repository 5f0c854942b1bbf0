import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTravelAndPartyTest {

	static final int CHIEF = 1, DOCTOR = 3, PASSER = 4, MONEY = 0, DOCTOR_MET = 1000;

	/**
	 * Puts the leader at (x, y) and holds DOWN until the map index changes, so every step into the
	 * exit is taken.
	 */
	static void walkOut(final GameScreen game, int x, int y, final int toMap) {
		game.mapData.setPosition(game.mapData.party[0], x, y, 0);
		Phone.canvas.keyPressed(Phone.DOWN);
		Phone.waitFor("map " + toMap, new Phone.Condition() {
			public boolean holds() {
				return game.currentIndex == toMap;
			}
		});
		Phone.canvas.keyReleased(Phone.DOWN);
	}

	@Test
	public void theDoctorJoinsOnTheSecondMapAndLeavesWhenTheQuestIsDoneWithSkillsForTheHero() {
		final GameScreen game = Phone.newGame();
		NamedEntry quest = game.eventSteps[0];
		int chief = game.mapData.loadItem(CHIEF, 3);
		Phone.walkUpTo(chief, 3);
		Phone.press(Phone.FIRE);
		// The chief's two pages, the first option (accept), then the thanks, as in MapEventsTest.
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.waitForControl();
		assertEquals(1, quest.status);

		// the south exit: the second map, whose first visit plays a scene ending in the rising story text
		walkOut(game, 228, 336, 2);
		Phone.waitForDialog(415);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForControl();
		assertEquals("the scene ran to its end", 2, game.byteBuffer[10]);
		int doctor = game.mapData.loadItem(DOCTOR, 3);
		assertEquals("the doctor turned back to standing", game.npcData.groupIds[DOCTOR], game.npcData.slotTypes[DOCTOR]);
		assertFalse("the rain stopped", game.featureFlags[4]);
		assertFalse("the shaking stopped", game.featureFlags[3]);
		assertFalse("the red box is gone", game.codeReady);

		// talking to the doctor: once the box is closed he joins, walks by himself, then follows
		Phone.walkUpTo(doctor, -2);
		Phone.press(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.waitForDialog(415);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForControl();
		assertEquals(2, game.npcCount);
		assertEquals(DOCTOR, game.npcIds[1]);
		assertEquals(doctor, game.mapData.party[1]);
		assertTrue("follows again", game.flagArray[1]);
		assertEquals("walked to his place", 160, game.mapData.posY[doctor]);
		assertEquals("renamed", "神医", game.npcData.names[DOCTOR]);
		assertEquals(1, game.getEffectValue(DOCTOR_MET));

		// a step towards him and back, while he stands a few steps away: his path is empty again
		final short hero = game.mapData.party[0];
		// 28 pixels above the doctor, in line with him.
		final int startY = game.mapData.posY[doctor] - 28;
		game.mapData.setPosition(hero, game.mapData.posX[doctor], startY, 0);
		// Pressed between ticks so the hero takes exactly one step down.
		Phone.pressBetweenTicks(Phone.DOWN);
		Phone.waitFor("a step down", new Phone.Condition() {
			public boolean holds() {
				return game.mapData.posY[hero] > startY;
			}
		});
		Phone.canvas.keyReleased(Phone.DOWN);
		Phone.pressBetweenTicks(Phone.UP);
		Phone.waitFor("the way back", new Phone.Condition() {
			public boolean holds() {
				// Also ends if the loop thread has died, so a crash fails the assertion below
				// instead of waiting out the timeout.
				return game.mapData.posY[hero] <= startY || !Phone.loop.isAlive();
			}
		});
		Phone.canvas.keyReleased(Phone.UP);
		assertTrue("the game goes on", Phone.loop.isAlive());

		// touching the passer-by: his word, then a wait that the back key ends
		Phone.walkUpTo(game.mapData.loadItem(PASSER, 3), 4);
		Phone.waitForDialog(403);
		Phone.waitFor("the back key's wait", new Phone.Condition() {
			public boolean holds() {
				return game.dialogId == 401 && game.featureFlags[6];
			}
		});
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForControl();
		assertFalse(game.featureFlags[6]);

		// back in the village the doctor is still in the party; the chief ends the quest
		walkOut(game, 150, 290, 1);
		Phone.waitForControl();
		assertEquals(2, game.npcCount);
		assertTrue(game.mapData.party[1] >= 0);
		// 村外 again with him in the party, then back
		walkOut(game, 228, 336, 2);
		Phone.waitForControl();
		assertEquals(2, game.npcCount);
		assertTrue(game.mapData.party[1] >= 0);
		walkOut(game, 150, 290, 1);
		Phone.waitForControl();
		Phone.walkUpTo(chief, -3);
		Phone.press(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.pressWhenTyped(Phone.FIRE);
		Phone.waitForControl();
		assertEquals("the doctor went home", 1, game.npcCount);
		assertEquals("the reward", 100, game.getEffectValue(MONEY));
		assertEquals("the quest is done", 2, quest.status);
		assertEquals(quest.posX, game.mapData.eventState[chief]);
		// learnedSkills gives no fixed order, so the two ids are compared sorted.
		int[] skills = game.learnedSkills(0);
		assertEquals("the heal learned, the sword's first form became its second", "1,2",
				Math.min(skills[0], skills[1]) + "," + Math.max(skills[0], skills[1]));
	}
}
