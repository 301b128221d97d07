import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletShowsTheGameCanvasAndRunsItsLoop() {
		assertEquals("GameCanvas", Phone.start().getClass().getName());
		int frame = Phone.num("frameCounter");
		Phone.waitUntil("the game loop ticks", () -> Phone.num("frameCounter") > frame + 3);
		assertTrue("the first paint ran initLayout", Phone.get("menuView") != null);
	}
}
