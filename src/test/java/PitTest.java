/*
 * Walking left from the entry drops the player into the pit (state 128), and dying below the map
 * gives state 512. The stage then restarts at x 120, y 270 with one life fewer, shown on the HUD
 * as 51 plus 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PitTest {
	@Test
	public void fallingBelowTheMapCostsALifeAndRestartsAtTheEntry() {
		Phone.stage();
		Phone.holdUntil(Phone.LEFT, "falling into the pit", () -> Phone.num("playerState") == 128);
		Phone.waitUntil("dying below the map", () -> Phone.num("playerState") == 512);
		Phone.waitUntil("the stage restarts", () -> Phone.num("currentScene") == 2 && Phone.num("gameState") == 3 && Phone.num("playerState") == 1);
		Phone.frames(1);
		assertEquals(2, Phone.num("livesLeft"));
		assertEquals(51 + 2, Phone.objects()[5][4]);
		assertEquals(120, Phone.num("playerX"));
		assertEquals(270, Phone.num("playerY"));
	}
}
