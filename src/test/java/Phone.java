import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MainMIDlet on a headless MicroEmulator phone of 240 x 320 and presses its keys through the canvas. */
final class Phone {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	static MIDlet midlet;
	static GameCanvas canvas;
	static GameScreen game;
	static GameLoop loop;

	interface Condition {
		boolean holds();
	}

	/** Starts the game and waits for its main menu. */
	static GameScreen start() {
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMIDlet" });
		waitFor("the canvas", new Condition() {
			public boolean holds() {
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

	/** Starts a new game and waits until the hero on the start map takes the keys. */
	static GameScreen newGame() {
		final GameScreen game = start();
		press(FIRE);
		waitFor("the hero on the start map", new Condition() {
			public boolean holds() {
				return game.screenState == 300 && game.shakeDir > 3;
			}
		});
		return game;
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
			canvas.keyPressed(keyCodes[k]);
			waitFor("the key to be taken", new Condition() {
				public boolean holds() {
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

	/** Presses and releases a key, giving the game a few ticks to see it. */
	static void press(int keyCode) {
		hold(keyCode, 120);
	}

	/** Holds a key down for a while; like the phone, key events stop when the MIDlet is destroyed. */
	static void hold(int keyCode, long millis) {
		canvas.keyPressed(keyCode);
		sleep(millis);
		if (!ended()) {
			canvas.keyReleased(keyCode);
		}
		sleep(80);
	}

	/** The game has ended: its loops stopped and MainMIDlet.destroyApp let go of the canvas's parts. */
	static boolean ended() {
		return !canvas.running && canvas.keyHandler == null && !loop.isAlive();
	}

	static void waitFor(String what, Condition condition) {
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
			throw new RuntimeException(e);
		}
	}
}
