/*
 * Opens the settings entry (scene 995), toggles sound between 0 and 2 with LSK and FIRE, and
 * leaves it off. RSK returns to the rebuilt menu. A stage then started with sound off must have no
 * MIDI player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest {
	static int setting() {
		return ((byte[]) Phone.get("settings"))[1];
	}

	@Test
	public void soundTogglesAndWhenOffNoMusicStarts() {
		Phone.menu();
		while (Phone.objects()[97][4] != 3) Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(995, Phone.num("currentScene"));
		assertEquals(0, setting());
		Phone.press(Phone.LSK);
		assertEquals("off", 2, setting());
		Phone.press(Phone.FIRE);
		assertEquals("on", 0, setting());
		Phone.press(Phone.LSK);
		assertEquals("off", 2, setting());
		Phone.press(Phone.RSK);
		Phone.waitUntil("the rebuilt menu", () -> Phone.num("currentScene") == 1 && Phone.num("gameState") == 3);
		assertEquals("开始游戏", ((String[]) Phone.get("labels"))[0]);
		Phone.stage();
		assertNull("no music was started", Phone.player());
	}
}
