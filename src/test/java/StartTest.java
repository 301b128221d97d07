/*
 * Two start-up checks through the test harness. The started app shows a GameCanvas whose loop
 * advances frameCounter and whose first paint sets menuView. The first load finishes six of six
 * progress steps, fills the first 94 images and the tables, and ends on the main menu labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletShowsTheGameCanvasAndRunsItsLoop() {
		assertEquals("GameCanvas", Phone.start().getClass().getName());
		// A baseline read before waiting: more than three frames past it shows the loop keeps
		// running.
		int frame = Phone.num("frameCounter");
		Phone.waitUntil("the game loop ticks", () -> Phone.num("frameCounter") > frame + 3);
		assertTrue("the first paint ran initLayout", Phone.get("menuView") != null);
	}

	@Test
	public void theFirstLoadRunsItsSixStepsAndShowsTheMainMenu() {
		Phone.menu();
		assertEquals(6, Phone.num("progressTotal"));
		assertEquals(6, Phone.num("progressDone"));
		assertEquals("the progress bar ended full", 200, Phone.objects()[132][7]);
		assertEquals("the tables were loaded", 1, Phone.num("tablesLoaded"));
		Object[] images = (Object[]) Phone.get("images");
		for (int i = 0; i < 94; i++) assertNotNull("image " + i, images[i]);
		assertEquals(300, ((short[]) Phone.get("expTable"))[8]);
		assertEquals("确定", Phone.get("leftLabel"));
		assertEquals("退出", Phone.get("rightLabel"));
		assertEquals("开始游戏", ((String[]) Phone.get("labels"))[0]);
	}
}
