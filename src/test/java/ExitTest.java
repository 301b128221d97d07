/*
 * RSK on the main menu opens the exit question (scene 1000). There, LSK answers no and returns to
 * the menu, while RSK answers yes and opens the exit screen (scene 999) with its loaded image. RSK
 * on the exit screen ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksFirstThenTheExitScreenEndsTheMidlet() {
		Phone.menu();
		Phone.press(Phone.RSK);
		assertEquals(1000, Phone.num("currentScene"));
		assertEquals("否", Phone.get("leftLabel"));
		assertEquals("是", Phone.get("rightLabel"));
		Phone.press(Phone.LSK);
		assertEquals("no returns to the menu", 1, Phone.num("currentScene"));
		Phone.press(Phone.RSK);
		Phone.press(Phone.RSK);
		assertEquals(999, Phone.num("currentScene"));
		assertNotNull("the exit screen loaded its image", Phone.get("exitImage"));
		Phone.press(Phone.RSK);
		Phone.waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
