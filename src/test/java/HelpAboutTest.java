/*
 * Opens the help (entry 4) and about (entry 5) pages from the main menu. DOWN and UP must page
 * through each without passing the first or last page, and back must return to the menu's input
 * state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
	/**
	 * MenuView is read from the canvas, and its page and last-page fields are reached by name
	 * through reflection on that object's own class.
	 */
	static Object view() {
		return Phone.get("menuView");
	}

	static int page() throws Exception {
		java.lang.reflect.Field f = view().getClass().getDeclaredField("page");
		f.setAccessible(true);
		return f.getInt(view());
	}

	static int last(String name) throws Exception {
		java.lang.reflect.Field f = view().getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(view());
	}

	/** Opens an entry, pages to the end and back to the start, then leaves with back. */
	static void pageThrough(int entry, int scene, String lastPage) throws Exception {
		Phone.menu();
		while (Phone.objects()[97][4] != entry) Phone.press(Phone.RIGHT);
		Phone.press(Phone.LSK);
		assertEquals(scene, Phone.num("currentScene"));
		assertEquals("返回", Phone.get("rightLabel"));
		int last = last(lastPage);
		// One press more than there are page steps proves that paging stops rather than wraps;
		// help has three pages, so lastHelpPage is 2, and three DOWN presses must leave page at 2.
		for (int i = 0; i <= last; i++) Phone.press(Phone.DOWN);
		assertEquals("paging stops at the last page", last, page());
		for (int i = 0; i <= last; i++) Phone.press(Phone.UP);
		assertEquals("paging stops at the first page", 0, page());
		Phone.press(Phone.RSK);
		assertEquals(1, Phone.num("currentScene"));
		assertEquals(3, Phone.num("gameState"));
	}

	@Test
	public void helpPagesAreBoundedAndBackReturnsToTheMenu() throws Exception {
		pageThrough(4, 998, "lastHelpPage");
		assertEquals("the keys take more than one page", true, last("lastHelpPage") > 0);
	}

	@Test
	public void aboutPagesAreBoundedAndBackReturnsToTheMenu() throws Exception {
		pageThrough(5, 997, "lastInfoPage");
	}
}
