/*
 * Starts a new game on the stage of map node 1, enters the door at x 252 straight into the boss
 * area (stage 2), and shoots the boss down. It then checks the stage-clear screen with its labels
 * and reward, that the reward is added, and that experience has grown by 10. Finally, on the map,
 * RIGHT must reach node 2, which the pass opens.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTest {
	@Test
	public void theStraightDoorLeadsToTheBossWhoseFallClearsTheStage() {
		Phone.stage();
		Phone.walkTo(252);
		Phone.press(Phone.UP);
		Phone.waitUntil("straight into the boss area", () -> Phone.num("stageId") == 2);
		Phone.play();
		int[] boss = Phone.actor(0);
		// Index 11 of the boss slot is expected to start at 5 and be 0 once the boss has fallen.
		assertEquals(5, boss[11]);
		Phone.walkTo(310);
		while (Phone.num("currentScene") == 2) Phone.press(Phone.FIRE);
		assertEquals("the boss fell", 0, boss[11]);
		Phone.waitUntil("the stage-clear screen", () -> Phone.num("currentScene") == 7 && Phone.num("gameState") == 3);
		Phone.frames(1);
		assertEquals("第一区攻略完成", Phone.label(13));
		assertEquals("获得：通行证", Phone.label(16));
		assertEquals("the reward shows", 1, Phone.objects()[102][0]);
		assertEquals("the reward is added", 1, ((byte[][]) Phone.get("ownedItems"))[3][1]);
		assertEquals("experience +10", 10, Phone.num("experience"));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the map", () -> Phone.num("currentScene") == 3 && Phone.num("gameState") == 18);
		Phone.press(Phone.RIGHT);
		assertEquals("the pass opens node 2", 2, Phone.num("mapNode"));
	}
}
