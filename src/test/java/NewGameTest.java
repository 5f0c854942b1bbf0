/*
 * Starts a new game and waits for the start map, then walks the hero right and up. It checks that
 * he moves, that the camera follows, that his walking pose matches the map's, and that a wall
 * along the top holds his y still.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameLoadsTheStartMapWhereTheHeroWalksAndWallsStopHim() {
		final GameScreen game = Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the start map", new Phone.Condition() {
			public boolean holds() {
				return game.screenState == 300 && game.shakeDir > 3;
			}
		});
		// The loading bar's current value has to equal its maximum once the map is shown.
		assertEquals("the bar reached 100%", game.hpMax, game.mpCurrent);
		assertTrue("a tip was read", game.menu.description.length() > 0);
		assertEquals("the start map of /Var", 1, game.currentIndex);
		assertEquals(401, game.dialogId);
		short leader = game.mapData.party[0];
		assertEquals("the hero leads", game.currentTurn, game.mapData.targets[leader]);
		int x = game.mapData.posX[leader];
		int y = game.mapData.posY[leader];
		Phone.waitForControl();
		int cameraX = game.cameraX;

		Phone.hold(Phone.RIGHT, 400);
		assertTrue("walks right", game.mapData.posX[leader] > x);
		assertEquals(y, game.mapData.posY[leader]);
		assertTrue("the view follows", game.cameraX > cameraX);
		assertEquals("walking animation to the right", game.npcData.mapIds[game.npcIds[0]], game.npcData.slotTypes[game.npcIds[0]]);

		// A long hold on UP carries him to the wall; a further hold must leave his y unchanged.
		Phone.hold(Phone.UP, 2500);
		int stopped = game.mapData.posY[leader];
		assertTrue("walked up", stopped < y);
		Phone.hold(Phone.UP, 500);
		assertEquals("the wall along the top stops him", stopped, game.mapData.posY[leader]);
		// His y plus 24 must be at least 32.
		assertTrue("before the wall's lower edge", stopped + 24 >= 32);
	}
}
