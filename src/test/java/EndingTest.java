/*
 * From the map, RIGHT then DOWN picks the final area (stage 49). Firing '#' while UP is held aims
 * the wire upward, a second '#' pulls the player up to hang, and holding UP climbs out into the
 * last message (scene 4). Its FIRE leads through three ending pages (scene 9) to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
	@Test
	public void climbingOutOfTheFinalAreaShowsTheThreeEndingPagesThenTheMenu() {
		Phone.map();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.play();
		assertEquals(49, Phone.num("stageId"));
		Phone.key("keyPressed", Phone.UP);
		Phone.press('#');
		Phone.key("keyReleased", Phone.UP);
		Phone.waitUntil("the wire hooks the ledge above", () -> Phone.num("ropeState") == 32768);
		Phone.press('#');
		Phone.waitUntil("hanging", () -> Phone.num("playerState") == 32);
		Phone.holdUntil(Phone.UP, "the last message", () -> Phone.num("currentScene") == 4);
		Phone.waitUntil("its page", () -> "干得好！".equals(Phone.label(1)));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the first ending page", () -> Phone.num("currentScene") == 9 && "任务完成".equals(Phone.label(0)));
		Phone.waitUntil("the second page", () -> Phone.num("gameState") == 24);
		assertEquals("你击退了敌军，", Phone.label(0));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the third page", () -> "感谢游玩".equals(Phone.label(0)));
		Phone.press(Phone.FIRE);
		Phone.menu();
	}
}
