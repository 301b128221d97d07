/*
 * Adds an all-zero 64-byte save_data record before the menu reads it, which must count as no save.
 * LEFT and RIGHT must wrap over the six entries held in object slot 97, index 4. Continue (entry
 * 1) must be drawn in colour 8 rather than 7, and FIRE on it must leave the menu as it is.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void leftAndRightWrapOverTheSixEntriesAndContinueIsGreyAndInertWithoutASave() throws Exception {
		Phone.start();
		assertEquals("the record is written before the menu reads it", true, Phone.num("progressDone") < 5);
		RecordStore store = RecordStore.openRecordStore("save_data", true);
		store.addRecord(new byte[64], 0, 64);
		store.closeRecordStore();
		Phone.menu();
		assertEquals("an all-zero record is no save", 0, Phone.num("hasSaveData"));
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
		assertEquals("Continue without a save stays in the menu", 1, Phone.num("currentScene"));
		assertEquals(3, Phone.num("gameState"));
	}
}
