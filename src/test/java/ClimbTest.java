/*
 * Fires the wire with '#' and pulls up on it with UP until hanging (state 32). Holding UP then
 * climbs onto the ledge at y 210. Walking right off the ledge falls (state 128) and lands on the
 * floor at y 270.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClimbTest {
	@Test
	public void upPullsTheHookedWireThenClimbsTheLedgeAndWalkingOffItFalls() {
		Phone.stage();
		Phone.press('#');
		Phone.waitUntil("the wire hooks", () -> Phone.num("ropeState") == 32768);
		Phone.press(Phone.UP);
		Phone.waitUntil("hanging after the pull", () -> Phone.num("playerState") == 32);
		Phone.holdUntil(Phone.UP, "climbing", () -> Phone.num("playerState") == 1);
		assertEquals("standing on the ledge", 210, Phone.num("playerY"));
		Phone.holdUntil(Phone.RIGHT, "walking off the ledge", () -> Phone.num("playerState") == 128);
		Phone.waitUntil("landing on the floor", () -> Phone.num("playerState") == 1);
		assertEquals(270, Phone.num("playerY"));
	}
}
