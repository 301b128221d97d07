/*
 * Starts a new game from the main menu's first entry and pages through the briefing with FIRE.
 * Each page's text is read from labels[1], and the face in object slot 112, index 4, changes from
 * 89 to 88 for the answer. The last page leads to the map with its music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class BriefingTest {
	static String line() {
		return ((String[]) Phone.get("labels"))[1];
	}

	@Test
	public void newGameShowsTheBriefingPageByPageThenTheMapWithItsMusic() {
		Phone.menu();
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the first page", () -> "各位注意：".equals(line()));
		Phone.frames(1);
		assertEquals(4, Phone.num("currentScene"));
		assertEquals("the face shows", 1, Phone.objects()[112][0]);
		assertEquals(89, Phone.objects()[112][4]);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the second page", () -> "钢索可以钩住天花板，".equals(line()));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the answer of block 1", () -> "明白，".equals(line()));
		Phone.frames(1);
		assertEquals(88, Phone.objects()[112][4]);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the map", () -> Phone.num("currentScene") == 3 && Phone.num("gameState") == 18);
		// pausedMusic holds track 5 for the map, and the player that MidiPlayer made for it must
		// be started.
		assertEquals("bgm_map plays", 5, Phone.num("pausedMusic"));
		Player player = Phone.player();
		assertNotNull("MidiPlayer made a player for the music", player);
		assertEquals(Player.STARTED, player.getState());
	}
}
