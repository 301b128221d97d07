/*
 * Dies in area 2 and checks the restart at the entry: one life fewer, x 120 and full health. With
 * no lives left, the game-over screen's continue returns to the map with 3 lives on node 1. A
 * second game over then uses quit, which leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
	/**
	 * Holding LEFT from the entry leads to death (state 512), and the hold ends as soon as that
	 * state shows.
	 */
	static void die() {
		Phone.holdUntil(Phone.LEFT, "death", () -> Phone.num("playerState") == 512);
	}

	@Test
	public void deathCostsALifeAndWithoutLivesTheGameOverScreenContinuesOrQuits() {
		Phone.area2();
		die();
		Phone.waitUntil("a restart at the entry", () -> Phone.num("currentScene") == 2 && Phone.num("gameState") == 3 && Phone.num("playerState") == 1);
		Phone.frames(1);
		assertEquals(2, Phone.num("livesLeft"));
		assertEquals(120, Phone.num("playerX"));
		assertEquals("full life again", 2, Phone.num("health"));

		Phone.set("livesLeft", 0);
		die();
		Phone.waitUntil("game over", () -> Phone.num("gameState") == 8 && "游戏结束".equals(Phone.label(1)));
		Phone.press(Phone.RIGHT);
		assertEquals("quit chosen", 114, Phone.objects()[111][11]);
		Phone.press(Phone.LEFT);
		assertEquals("continue chosen", 60, Phone.objects()[111][11]);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the map", () -> Phone.num("currentScene") == 3 && Phone.num("gameState") == 18);
		Phone.frames(1);
		assertEquals(3, Phone.num("livesLeft"));

		assertEquals("the cursor is on node 1", 1, Phone.num("mapNode"));
		Phone.press(Phone.FIRE);
		Phone.play();
		Phone.set("livesLeft", 0);
		die();
		Phone.waitUntil("game over", () -> Phone.num("gameState") == 8);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.menu();
	}
}
