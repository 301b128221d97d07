/*
 * Two RIGHT presses from the first entry reach "more games", whose FIRE must end the MIDlet
 * through ExitTask.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTaskTest {
	@Test
	public void moreGamesStartsExitTaskWhichEndsTheGame() {
		Phone.menu();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("ExitTask ends the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
