/*
 * Walks to the door at x 222, where UP shows a talk (scene 4). Area 2 then loads at its entry x
 * 120. There, UP at x 160 opens the ally's two-page dialog (scene 8) with its face. After the
 * dialog, play resumes with the menu and wire soft-key labels.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorTest {
	@Test
	public void theTalkingDoorLeadsToArea2WhereTheAllyTalksInTheDialog() {
		Phone.stage();
		Phone.walkTo(222);
		Phone.press(Phone.UP);
		Phone.waitUntil("the talk before the door", () -> "前面是第二区。".equals(Phone.label(1)));
		assertEquals(4, Phone.num("currentScene"));
		Phone.press(Phone.FIRE);
		Phone.play();
		assertEquals("area 2", 1, Phone.num("stageId"));
		assertEquals("its entry point", 120, Phone.num("playerX"));

		Phone.walkTo(160);
		Phone.press(Phone.UP);
		Phone.waitUntil("the dialog", () -> Phone.num("currentScene") == 8 && "你终于来了！".equals(Phone.label(0)));
		Phone.frames(1);
		assertEquals("the ally's face", 87, Phone.objects()[112][4]);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the second page", () -> "空中的道具".equals(Phone.label(0)));
		Phone.press(Phone.FIRE);
		Phone.play();
		assertEquals("菜单", Phone.get("leftLabel"));
		assertEquals("射绳", Phone.get("rightLabel"));
	}
}
