import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its thread on the first start; a later start
 * (after a pause) only shows the canvas again, whose hideNotify has already paused the game.
 */
public class Bionic extends MIDlet {
	GameCanvas canvas;

	public void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	/**
	 * Nothing is done here, because the canvas's hideNotify has already paused the game when the
	 * canvas was hidden.
	 */
	public void pauseApp() {
	}

	/** GameCanvas calls this directly before notifyDestroyed, so it declares no exception. */
	public void destroyApp(boolean unconditional) {
		// Both exit paths, GameCanvas's own and ExitTask's, call this before notifyDestroyed, so
		// the sound always stops first.
		canvas.soundPlayer.stopCurrent();
	}
}
