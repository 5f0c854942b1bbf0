/*
 * Hosts the game as a MIDlet. The constructor gets the Display, builds a GameCanvas and starts it
 * on its own thread, so the game runs before startApp is called. destroyApp stops the game loop
 * and drops the canvas's references; pauseApp forwards to the canvas's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet
{
	private static Display display = null;
	private static GameCanvas gameController = null;
	private Thread gameThread = null;

	public MainMIDlet()
	{
		display = Display.getDisplay(this);
		gameController = new GameCanvas(this, display);
		this.gameThread = new Thread(gameController);
		this.gameThread.start();
	}

	/**
	 * There is nothing to start here, since the constructor has already launched the game thread.
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		return;
	}

	public final void DelayGameCanvas(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return;
	}

	public final void Exit()
	{
		this.destroyApp(true);
		return;
	}

	protected void destroyApp(boolean unconditional)
	{
		display.setCurrent(null);

		if (gameController != null)
		{
			// Clearing running lets the loop thread leave after its current frame.
			gameController.gameLoop.running = false;
			gameController.gameLoop = null;
			gameController.GameView = null;
			gameController.keyHandler = null;
			gameController = null;
		}

		this.notifyDestroyed();
		return;
	}

	protected void pauseApp()
	{
		gameController.hideNotify();
		this.notifyPaused();
		return;
	}
}
