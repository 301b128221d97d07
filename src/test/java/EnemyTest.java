import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
	static int life() {
		return Phone.num("health");
	}

	/** Life cells 12..21 of the HUD: the first health of them show. */
	static int cellsShown() {
		int shown = 0;
		for (int slot = 12; slot < 22; slot++) shown += Phone.objects()[slot][0];
		return shown;
	}

	@Test
	public void enemiesMoveTakeShotsAndDieAndTheirShotsAndTouchCostLife() {
		Phone.area2();
		assertEquals(2, life());
		// A native flyer (kind 30) swoops down at the player, who shoots it out of the air.
		Phone.walkTo(420);
		int[] flyer = Phone.actor(5);
		// For actors, field 9 is y, field 11 is life, and field 0 is non-zero while the actor
		// exists.
		Phone.waitUntil("the flyer comes down", () -> flyer[9] >= 239);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the shot brings it down", () -> flyer[11] <= 0);
		Phone.waitUntil("it is gone", () -> flyer[0] == 0);
		assertEquals(2, life());
		// The scripted sniper (kind 3) walks up and fires; its shot costs a life point.
		Phone.walkTo(580);
		int[] sniper = Phone.actor(6);
		// Field 8 is x, and below 720 the sniper has already moved.
		assertTrue("the sniper walks toward the player", sniper[8] < 720);
		Phone.waitUntil("the sniper fires", () -> ((int[][]) Phone.get("enemyShots"))[0][1] == 1);
		Phone.frames(1);
		// Object 80 draws the enemy shot, and fields 9 and 10 are its draw offsets.
		assertEquals("its shot is drawn with enemy_weapon's x offset", -3, Phone.objects()[80][9]);
		assertEquals("and its y offset", -3, Phone.objects()[80][10]);
		Phone.waitUntil("the sniper's shot hits", () -> life() == 1);
		Phone.frames(1);
		// With life 1, only the first of the ten HUD cells shows.
		assertEquals(1, cellsShown());
		while (sniper[0] != 0) Phone.press(Phone.FIRE);
		assertTrue("it took three shots", sniper[11] <= 0);
		// The second flyer is left alone: touching it costs a life point.
		Phone.walkTo(840);
		Phone.waitUntil("the second flyer hits", () -> life() == 0);
		Phone.frames(1);
		assertEquals(0, cellsShown());
	}
}
