/**
 * Started from the exit screen's OK and from the main menu's "more games" entry: ends the game
 * off the game thread, as scene -1 does.
 */
class ExitTask extends Thread {
	private GameCanvas canvas;

	ExitTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		// destroyApp runs first so the sound stops before the MIDlet ends.
		canvas.bionic.destroyApp(true);
		canvas.bionic.notifyDestroyed();
	}
}
