import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MainMIDlet on a headless MicroEmulator phone of 240 x 320 and presses its keys through the canvas. */
final class Phone {

	/**
	 * Device key codes for the soft keys, the pad and fire; tests pass character keys such as '0'
	 * as they are.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	static MIDlet midlet;
	/**
	 * Set by start() and read by every helper, so only one game runs in the JVM.
	 */
	static GameCanvas canvas;
	static GameScreen game;
	static GameLoop loop;

	interface Condition {
		boolean holds();
	}

	/** Starts the game and waits for its main menu. */
	static GameScreen start() {
		// The screen is fixed at 240 x 320, and the system class loader lets tests read the
		// running game's own classes and static fields.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMIDlet" });
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				// Read again on every poll, because the MIDlet may not exist yet right after
				// Headless starts.
				midlet = MIDletBridge.getCurrentMIDlet();
				return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
			}
		});
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		game = canvas.GameView.game;
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return game.screenState == 100;
			}
		});
		loop = canvas.gameLoop;
		return game;
	}

	/** Starts the game, chooses new game and waits until the hero can walk on the start map. */
	static GameScreen newGame() {
		start();
		press(FIRE);
		waitForControl();
		return game;
	}

	/** Waits until the player has control on the map: no event, dialog, fade or wait running. */
	static void waitForControl() {
		waitFor("control on the map", new Condition() {
			public boolean holds() {
				return game.screenState == 300 && game.dialogId == 401 && game.shakeDir > 3 && game.mapX == 0;
			}
		});
	}

	/** Waits for the map's dialog state (401 walking, 403 dialog box, 411 choice, 415 story text). */
	static void waitForDialog(final int dialogId) {
		waitFor("dialog state " + dialogId, new Condition() {
			public boolean holds() {
				return game.dialogId == dialogId;
			}
		});
	}

	/**
	 * Puts the leader below a unit of the map, dx to the right, and holds the up key until he has walked up
	 * against it and stands still facing it, or touching it started an event.
	 */
	static void walkUpTo(int unit, int dx) {
		final short leader = game.mapData.party[0];
		// Starting 40 below the unit leaves him room to walk before he meets it.
		final int startY = game.mapData.posY[unit] + 40;
		game.mapData.setPosition(leader, game.mapData.posX[unit] + dx, startY, 0);
		game.questHandler.notifyChanged(leader);
		pressBetweenTicks(UP);
		waitFor("the leader to walk", new Condition() {
			public boolean holds() {
				return game.mapData.posY[leader] != startY;
			}
		});
		int y = game.mapData.posY[leader];
		long still = System.currentTimeMillis();
		// He counts as stopped once his y has not changed for 300 ms. A dialog id other than 401
		// means touching the unit started an event, and that also ends the wait.
		while (game.dialogId == 401 && System.currentTimeMillis() - still < 300) {
			sleep(20);
			if (game.mapData.posY[leader] != y) {
				y = game.mapData.posY[leader];
				still = System.currentTimeMillis();
			}
		}
		canvas.keyReleased(UP);
		sleep(80);
	}

	/** Waits for a dialog box whose page is typed out, then presses the key. */
	static void pressWhenTyped(int keyCode) {
		waitFor("the page typed out", new Condition() {
			public boolean holds() {
				return game.petData.texts != null && game.petData.cursor >= game.petData.cursorMax;
			}
		});
		press(keyCode);
	}

	/** Starts a new game and opens the in-game menu from the start map with the left soft key. */
	static GameScreen openMenu() {
		final GameScreen game = newGame();
		tap(LEFT_SOFT);
		waitFor("the in-game menu", new Condition() {
			public boolean holds() {
				return game.screenState == 600 && game.gridCellW == 2 && game.actionTimer > 0;
			}
		});
		return game;
	}

	/** Chooses an entry of the in-game menu's main screen. */
	static void chooseEntry(int entry) {
		while (game.coinCount != entry) {
			tap(DOWN);
		}
		tap(FIRE);
	}

	/** Presses keys one after the other, each released once a tick of the game has taken it. */
	static void tap(int... keyCodes) {
		for (int k = 0; k < keyCodes.length; k++) {
			pressBetweenTicks(keyCodes[k]);
			waitFor("the key to be taken", new Condition() {
				public boolean holds() {
					// A key counts as taken once every seenFlags entry has been cleared again.
					for (int i = 0; i < game.seenFlags.length; i++) {
						if (game.seenFlags[i]) {
							return false;
						}
					}
					return true;
				}
			});
			canvas.keyReleased(keyCodes[k]);
		}
	}

	/**
	 * Presses a key while the game loop is not running a tick: a key that comes in during a tick is cleared
	 * unread at its end, as on the phone.
	 */
	static void pressBetweenTicks(int keyCode) {
		long end = System.currentTimeMillis() + 1000;
		// A loop thread that is not RUNNABLE is between ticks. After one second the key is pressed
		// anyway, so a loop that never sleeps cannot hang the test.
		while (loop.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		canvas.keyPressed(keyCode);
	}

	/** Presses and releases a key, giving the game a few ticks to see it. */
	static void press(int keyCode) {
		hold(keyCode, 120);
	}

	/** Holds a key down for a while; like the phone, key events stop when the MIDlet is destroyed. */
	static void hold(int keyCode, long millis) {
		pressBetweenTicks(keyCode);
		sleep(millis);
		if (!ended()) {
			canvas.keyReleased(keyCode);
		}
		// Gives a few ticks to see the release before the next key comes.
		sleep(80);
	}

	/** The game has ended: its loops stopped and MainMIDlet.destroyApp let go of the canvas's parts. */
	static boolean ended() {
		// All three must hold; keyHandler cleared while the loop is still alive is not yet an end.
		return !canvas.running && canvas.keyHandler == null && !loop.isAlive();
	}

	static void waitFor(String what, Condition condition) {
		// Polls every 20 ms for up to 20 s, then fails the test with what it was waiting for.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Turns an interrupt into an unchecked exception, so the test fails and callers need
			// no throws clause.
			throw new RuntimeException(e);
		}
	}
}
