/*
 * Checks a loaded stage through the test harness. The tileset, map, player and HUD are set, along
 * with the soft-key labels. The player starts at 120,270. Holding right scrolls the camera,
 * holding left walks back, and holding down keeps playerState at 4 until the key is released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {
	static int x() {
		return Phone.num("playerX");
	}

	@Test
	public void theStageLoadsThenWalkingMovesThePlayerAndTheCameraAndDownCrouches() {
		Phone.stage();
		assertNotNull("the tileset", ((Object[]) Phone.get("images"))[104]);
		assertEquals("the map buffer shows", 1, Phone.objects()[0][0]);
		assertEquals("the player shows", 1, Phone.objects()[92][0]);
		assertEquals("the HUD shows the lives", 1, Phone.objects()[5][0]);
		assertEquals(51 + 3, Phone.objects()[5][4]);
		assertEquals("菜单", Phone.get("leftLabel"));
		assertEquals("射绳", Phone.get("rightLabel"));
		assertEquals("the stage's music", 0, Phone.num("pausedMusic"));
		assertEquals(120, x());
		assertEquals(270, Phone.num("playerY"));

		// Read before walking, so the scroll is measured against the starting camera position,
		// whatever it is.
		int view = Phone.num("viewX");
		Phone.holdUntil(Phone.RIGHT, "the camera scrolls", () -> Phone.num("viewX") > view + 20);
		assertTrue(x() > 150);
		int right = x();
		Phone.holdUntil(Phone.LEFT, "walking back", () -> x() < right - 20);
		Phone.key("keyPressed", Phone.DOWN);
		Phone.waitUntil("crouching", () -> Phone.num("playerState") == 4);
		Phone.key("keyReleased", Phone.DOWN);
		Phone.waitUntil("standing", () -> Phone.num("playerState") == 1);
	}
}
