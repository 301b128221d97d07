/*
 * Hides the canvas so the game pauses (scene 994) and its music stops. OK leads through the wait
 * screen (scene 1888) back to play with looping music. Pausing from the in-game menu returns there
 * without music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
	/**
	 * Making an empty Form current hides the canvas, which pauses the game; the canvas is then
	 * made current again.
	 */
	static void hide() {
		Display.getDisplay(Phone.midlet).setCurrent(new Form(""));
		Phone.waitUntil("the game is paused", () -> Phone.num("currentScene") == 994);
		Display.getDisplay(Phone.midlet).setCurrent(Phone.canvas);
	}

	/** OK on the pause screen shows the wait screen, whose ten seconds the game loop sleeps. */
	static void ok() {
		Phone.key("keyPressed", Phone.LSK);
		Phone.waitUntil("the wait screen", () -> Phone.num("currentScene") == 1888);
		Phone.key("keyReleased", Phone.LSK);
	}

	@Test
	public void hidingPausesAndTenSecondsAfterOkTheGameGoesOnWithItsMusic() {
		Phone.stage();
		hide();
		assertNull("the music stopped", Phone.player());
		assertEquals("确定", Phone.get("leftLabel"));
		hide();
		// This hide comes while already paused, and savedScene must still be 2, the play scene,
		// not the pause scene.
		assertEquals("a second hide keeps the scene to return to", 2, Phone.num("savedScene"));
		ok();
		Phone.waitUntil("back in play with its music", () -> Phone.num("currentScene") == 2 && Phone.player() != null);
		Phone.frames(1);
		assertEquals("菜单", Phone.get("leftLabel"));
		assertEquals("射绳", Phone.get("rightLabel"));
		assertEquals(Player.STARTED, Phone.player().getState());
		assertEquals("looping", -1, Phone.loops());

		Phone.frames(2);
		Phone.press(Phone.LSK);
		hide();
		ok();
		Phone.waitUntil("back in the in-game menu", () -> Phone.num("currentScene") == 996);
		Phone.frames(1);
		assertEquals("返回", Phone.get("rightLabel"));
		assertNull("no music in the menu", Phone.player());
	}
}
