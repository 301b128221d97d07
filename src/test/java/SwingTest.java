/*
 * Fires the wire with '#' from the stage start and expects a diagonal hook. Holding right makes
 * the player swing and move, then down releases the wire and he lands back at y 270.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwingTest {
	@Test
	public void theDiagonalWireHooksTheLedgeSwingsAndLetsGo() {
		Phone.stage();
		Phone.press('#');
		Phone.waitUntil("the wire hooks", () -> Phone.num("ropeState") == 32768);
		assertEquals("diagonal", 4, Phone.num("ropeDirection"));
		Phone.holdUntil(Phone.RIGHT, "the swing", () -> Phone.num("playerState") == 8);
		int x = Phone.num("playerX");
		Phone.waitUntil("swinging moves the player", () -> Math.abs(Phone.num("playerX") - x) > 10);
		Phone.press(Phone.DOWN);
		assertEquals("down lets go", 0, Phone.num("ropeState"));
		Phone.waitUntil("landing on the floor", () -> Phone.num("playerState") == 1);
		assertEquals(270, Phone.num("playerY"));
	}
}
