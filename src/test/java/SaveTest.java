/*
 * Sets experience, lives, an owned item, a node flag and an event entry, then saves with the
 * in-game menu's third item. It clears them all, quits to the title and continues, then checks
 * that each value comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
	static byte[][] items() {
		return (byte[][]) Phone.get("ownedItems");
	}

	static byte[] flags() {
		return (byte[]) Phone.get("nodeFlags");
	}

	static short[][] events() {
		return (short[][]) Phone.get("eventTable");
	}

	@Test
	public void theSavedRecordIsWhatContinueRestores() {
		Phone.stage();
		Phone.set("experience", 123);
		Phone.set("livesLeft", 7);
		items()[3][2] = 1;
		flags()[5] = 3;
		events()[26][6] = 1;
		// The HUD is expected to take 123 experience to level 6; waiting here means the level is
		// set before saving, and it must come back as 6 after being zeroed.
		Phone.waitUntil("the HUD takes the experience up to level 6", () -> Phone.num("playerLevel") == 6);

		Phone.press(Phone.LSK);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LSK);
		assertTrue("the saved notice shows", (Boolean) Phone.get("saveNotice"));
		Phone.press(Phone.DOWN);
		// While the saved notice shows, DOWN is ignored, so the cursor stays on item 2.
		assertEquals("keys wait for the notice", 2, Phone.num("menuCursor"));
		Phone.waitUntil("the notice ends", () -> !(Boolean) Phone.get("saveNotice"));

		Phone.set("experience", 0);
		Phone.set("playerLevel", 0);
		Phone.set("livesLeft", 1);
		items()[3][2] = 0;
		flags()[5] = 0;
		events()[26][6] = 0;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LSK);
		Phone.press(Phone.LSK);
		Phone.menu();
		assertEquals("the menu opens on Continue", 1, Phone.objects()[97][4]);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.RIGHT);
		assertEquals("Continue is not grey", 7, Phone.objects()[97][5]);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the map", () -> Phone.num("currentScene") == 3 && Phone.num("gameState") == 18);
		Phone.frames(1);
		assertEquals(1, Phone.num("mapNode"));
		assertEquals(123, Phone.num("experience"));
		assertEquals(6, Phone.num("playerLevel"));
		assertEquals(7, Phone.num("livesLeft"));
		assertEquals(1, items()[3][2]);
		assertEquals(1, items()[0][0]);
		assertEquals(3, flags()[5]);
		assertEquals(1, events()[26][6]);
	}
}
