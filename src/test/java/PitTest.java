import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PitTest {
	@Test
	public void fallingBelowTheMapCostsALifeAndRestartsAtTheEntry() {
		Phone.stage();
		Phone.holdUntil(Phone.LEFT, "falling into the pit", () -> Phone.num("pauseState") == 128);
		Phone.waitUntil("dying below the map", () -> Phone.num("pauseState") == 512);
		Phone.waitUntil("the stage restarts", () -> Phone.num("currentScene") == 2 && Phone.num("gameState") == 3 && Phone.num("pauseState") == 1);
		Phone.frames(1);
		assertEquals(2, Phone.num("coinCount"));
		assertEquals(51 + 2, Phone.objects()[5][4]);
		assertEquals(120, Phone.num("playerX"));
		assertEquals(270, Phone.num("playerY"));
	}
}
