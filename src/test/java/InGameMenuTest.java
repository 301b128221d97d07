/*
 * In play, LSK opens the in-game menu (scene 996), which stops the music. The cursor wraps over
 * four items, OK toggles sound, and help returns to this menu. Back resumes play with looping
 * stage music. The title item asks first (scene 993), where RSK says no, before leaving for the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class InGameMenuTest {
	static int cursor() {
		return Phone.num("menuCursor");
	}

	@Test
	public void theMenuStopsTheMusicTogglesSoundShowsHelpAndResumesOrReturnsToTheTitle() {
		Phone.stage();
		assertEquals(Player.STARTED, Phone.player().getState());
		Phone.press(Phone.LSK);
		assertEquals(996, Phone.num("currentScene"));
		assertNull("the music stopped", Phone.player());
		assertEquals("确定", Phone.get("leftLabel"));
		assertEquals("返回", Phone.get("rightLabel"));
		Phone.press(Phone.UP);
		// Cursor 3 after UP from 0 shows four items, indices 0 to 3.
		assertEquals("up from the first item wraps to the last", 3, cursor());
		Phone.press(Phone.DOWN);
		assertEquals("down from the last wraps to the first", 0, cursor());
		Phone.press(Phone.LSK);
		// settings[1] holds sound: 2 for off, 0 for on; LSK and FIRE both act as OK here.
		assertEquals("sound off", 2, ((byte[]) Phone.get("settings"))[1]);
		Phone.press(Phone.FIRE);
		assertEquals("sound on", 0, ((byte[]) Phone.get("settings"))[1]);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.LSK);
		assertEquals("help", 998, Phone.num("currentScene"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RSK);
		assertEquals("back to this menu", 996, Phone.num("currentScene"));
		assertEquals("返回", Phone.get("rightLabel"));

		Phone.press(Phone.RSK);
		Phone.play();
		assertEquals("菜单", Phone.get("leftLabel"));
		assertEquals("射绳", Phone.get("rightLabel"));
		assertEquals("the stage's music again", Player.STARTED, Phone.player().getState());
		assertEquals("looping", -1, Phone.loops());

		Phone.press(Phone.LSK);
		Phone.press(Phone.UP);
		Phone.press(Phone.LSK);
		assertEquals("asks first", 993, Phone.num("currentScene"));
		assertEquals("是", Phone.get("leftLabel"));
		Phone.press(Phone.RSK);
		assertEquals("no returns to the menu", 996, Phone.num("currentScene"));
		Phone.press(Phone.UP);
		Phone.press(Phone.LSK);
		Phone.press(Phone.LSK);
		Phone.menu();
	}
}
