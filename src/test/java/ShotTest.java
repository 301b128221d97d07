/*
 * Faces left and fires: shotStates[0][1] is 1 while the shot flies and 0 once it stops at the
 * wall, with x below 15. With weapon 2 marked owned, key '6' moves to it, then back to 0 since
 * weapons 3 and 4 are not owned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotTest {
	static int[] shot() {
		return ((int[][]) Phone.get("shotStates"))[0];
	}

	@Test
	public void aShotFliesUntilTheWallAndKey6SwitchesBetweenOwnedWeapons() {
		Phone.stage();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the shot flies", () -> shot()[1] == 1);
		Phone.waitUntil("the shot stops at the wall", () -> shot()[1] == 0);
		assertTrue("it reached the wall at the left edge", shot()[2] < 15);
		((byte[][]) Phone.get("ownedItems"))[0][2] = 1;
		Phone.press('6');
		assertEquals("the next owned weapon", 2, Phone.num("weaponIndex"));
		Phone.press('6');
		assertEquals("weapons 3 and 4 are not owned", 0, Phone.num("weaponIndex"));
	}
}
