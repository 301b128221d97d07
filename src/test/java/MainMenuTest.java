import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void leftAndRightWrapOverTheSixEntriesAndContinueIsGreyAndInertWithoutASave() {
		Phone.menu();
		int[] entry = Phone.objects()[97];
		assertEquals(0, entry[4]);
		for (int expected : new int[] { 1, 2, 3, 4, 5, 0 }) {
			Phone.press(Phone.RIGHT);
			assertEquals(expected, entry[4]);
			assertEquals("colour of entry " + expected, expected == 1 ? 8 : 7, entry[5]);
		}
		Phone.press(Phone.LEFT);
		assertEquals(5, entry[4]);
		while (entry[4] != 1) Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals("Continue without a save stays in the menu", 1, Phone.num("nextScene"));
		assertEquals(3, Phone.num("gameState"));
	}
}
