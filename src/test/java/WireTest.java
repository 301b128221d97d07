/*
 * Covers both wire directions. Holding up while firing under the ledge hooks straight up, a second
 * '#' pulls until he hangs, and down drops him to the floor. Firing while walking right near the
 * block hooks sideways, and a second '#' pulls him right until the wire ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WireTest {
	@Test
	public void theWireGoesStraightUpWithUpAndSidewaysWhileWalking() {
		Phone.stage();
		Phone.holdUntil(Phone.RIGHT, "under the ledge", () -> Phone.num("playerX") > 140);
		// Up is held across the '#' press so the shot is taken with it, then released before
		// waiting for the hook.
		Phone.key("keyPressed", Phone.UP);
		Phone.press('#');
		Phone.key("keyReleased", Phone.UP);
		Phone.waitUntil("the wire hooks", () -> Phone.num("ropeState") == 32768);
		assertEquals("straight up", 1, Phone.num("ropeDirection"));
		Phone.press('#');
		Phone.waitUntil("hanging after the pull", () -> Phone.num("playerState") == 32);
		Phone.press(Phone.DOWN);
		Phone.waitUntil("down lets go and he lands", () -> Phone.num("playerState") == 1 && Phone.num("playerY") == 270);

		Phone.key("keyPressed", Phone.RIGHT);
		Phone.waitUntil("near the block", () -> Phone.num("playerX") > 265);
		Phone.press('#');
		Phone.key("keyReleased", Phone.RIGHT);
		Phone.waitUntil("the wire hooks", () -> Phone.num("ropeState") == 32768);
		assertEquals("sideways", 2, Phone.num("ropeDirection"));
		int x = Phone.num("playerX");
		Phone.press('#');
		Phone.waitUntil("the pull ends", () -> Phone.num("ropeState") == 0);
		assertTrue("pulled toward the block", Phone.num("playerX") > x);
	}
}
