/*
 * In area 2, walking onto the 1-up at x 205 adds a life that the HUD shows. The wire fired at x
 * 252 takes weapon 4 from the air into ownedItems[0][4]. After a trip back to area 1 and a return,
 * both actor slots are expected to stay empty.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest {
	static byte owned(int row, int column) {
		return ((byte[][]) Phone.get("ownedItems"))[row][column];
	}

	@Test
	public void pickupsByTouchAndByWireShowOnTheHudAndDoNotComeBack() {
		Phone.area2();
		assertEquals(3, Phone.num("livesLeft"));
		Phone.walkTo(205);
		Phone.waitUntil("the 1-up is taken", () -> Phone.num("livesLeft") == 4);
		Phone.frames(1);
		// Object slot 5's index 4 is expected to be 51 plus the lives left, here 51 + 4.
		assertEquals("the HUD shows it", 51 + 4, Phone.objects()[5][4]);
		assertEquals("no weapon 4 yet", 0, Phone.objects()[30][0]);
		Phone.walkTo(252);
		Phone.press('#');
		Phone.waitUntil("the wire takes the weapon up in the air", () -> owned(0, 4) == 1);
		Phone.waitUntil("the HUD shows weapon 4", () -> Phone.objects()[30][0] == 1);

		Phone.walkTo(126);
		Phone.press(Phone.UP);
		Phone.waitUntil("back in area 1", () -> Phone.num("stageId") == 0);
		Phone.play();
		Phone.press(Phone.UP);
		Phone.waitUntil("the talk", () -> Phone.num("currentScene") == 4);
		while (Phone.num("currentScene") == 4) Phone.press(Phone.FIRE);
		Phone.play();
		assertEquals(1, Phone.num("stageId"));
		assertEquals("the 1-up stays taken", 0, Phone.actor(2)[0]);
		assertEquals("the weapon stays taken", 0, Phone.actor(3)[0]);
	}
}
