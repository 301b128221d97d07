import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChainTest {
	/**
	 * A kind-55 head that comes into view sets the rest of its chain aside (state 2048, inactive).
	 * Each member's anim[17] is the offset from the member before it: slots 2, 3, then 5.
	 */
	@Test
	public void aChainHeadSetsAsideEachMemberItLinksTo() {
		Phone.stage();
		// Slot 4 lies between first and second. The head's offset 1 reaches slot 3, and first's
		// offset 2 reaches slot 5, so slot 6 is outside the chain.
		int[] head = Phone.actor(2), first = Phone.actor(3), second = Phone.actor(5), other = Phone.actor(6);
		int[][] members = { first, Phone.actor(4), second, other };
		for (int i = 0; i < members.length; i++) {
			members[i][2] = 55;
			members[i][3] = 1;
			members[i][4] = 71 + i;
			// Members start far off to the left and out of view, so only the head's arrival can
			// set them aside.
			members[i][8] = -1000;
		}
		first[17] = 2;
		head[2] = 55;
		head[4] = 70;
		head[8] = Phone.num("viewX") + 200;
		head[9] = Phone.num("viewY") + 100;
		head[17] = 1;
		// Field 0 is set last, so the head activates only after all its fields are in place.
		head[0] = 1;
		Phone.waitUntil("the head shows", () -> head[1] == 1);
		Phone.frames(1);
		assertEquals(2048, first[3]);
		assertEquals("the member two slots after the first", 2048, second[3]);
		assertEquals("the slot after it is left alone", 1, other[3]);
	}
}
