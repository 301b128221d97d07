/*
 * On the stage-select map the cursor moves only along links: LEFT from node 0 and UP from node 1
 * do nothing, and RIGHT reaches node 1 at x 110. RIGHT onto locked node 2 shows its message in
 * labels[1] and leaves the cursor on node 1. FIRE on node 1 loads stage 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {
	static int node() {
		return Phone.num("mapNode");
	}

	@Test
	public void theCursorFollowsTheLinksAndALockedNodeRefuses() {
		Phone.map();
		assertEquals(0, node());
		Phone.press(Phone.LEFT);
		assertEquals("no link to the left", 0, node());
		Phone.press(Phone.RIGHT);
		assertEquals(1, node());
		assertEquals("the cursor stands on node 1", 110, Phone.objects()[112][11]);
		Phone.press(Phone.UP);
		assertEquals("no link upwards", 1, node());
		Phone.press(Phone.RIGHT);
		assertEquals("node 2 refuses with its message", 1, Phone.objects()[99][4]);
		assertEquals("此区域尚未开放", ((String[]) Phone.get("labels"))[1]);
		Phone.waitUntil("back on the map with its title", () -> Phone.num("currentScene") == 3 && Phone.objects()[99][4] == 0);
		assertEquals(1, node());
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the stage of node 1", () -> Phone.num("currentScene") == 2 && Phone.num("gameState") == 3);
		assertEquals(0, Phone.num("stageId"));
	}
}
