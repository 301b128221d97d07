import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless phone (one per test JVM) and reaches the game's
 * members by reflection, since the emulator loads the game with its own class loader.
 */
class Phone {
	/**
	 * Negative key codes as the emulator sends them for soft keys, arrows and select.
	 */
	static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static MIDlet midlet;
	static Canvas canvas;

	static Canvas start() {
		// One MIDlet per JVM: later calls reuse it, so each test goes on from the state the
		// previous test left.
		if (canvas == null) {
			// RMS is kept in memory, so every JVM starts without a save record.
			Headless.main(new String[] { "--rms", "memory", "Bionic" });
			midlet = MIDletBridge.getCurrentMIDlet();
			waitUntil("the game canvas shows", () -> Display.getDisplay(midlet).getCurrent() instanceof Canvas);
			canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		}
		return canvas;
	}

	/** Starts the game and waits for the main menu's input state (scene 1, state 3). */
	static Canvas menu() {
		start();
		waitUntil("the main menu shows", () -> num("currentScene") == 1 && num("gameState") == 3);
		frames(1);
		return canvas;
	}

	/** From the main menu: a new game, through the briefing, to the stage-select map. */
	static void map() {
		menu();
		press(FIRE);
		waitUntil("the briefing", () -> num("currentScene") == 4 && num("gameState") == 12);
		while (num("currentScene") == 4) press(FIRE);
		waitUntil("the map", () -> num("currentScene") == 3 && num("gameState") == 18);
	}

	/** A new game to the stage of map node 1. */
	static void stage() {
		map();
		press(RIGHT);
		press(FIRE);
		play();
	}

	/** Waits until the stage has loaded and play runs. */
	static void play() {
		waitUntil("play", () -> num("currentScene") == 2 && num("gameState") == 3);
		frames(1);
	}

	/** A new game to area 2: through the first area's talking door. */
	static void area2() {
		stage();
		walkTo(222);
		press(UP);
		waitUntil("the talk before area 2", () -> num("currentScene") == 4);
		while (num("currentScene") == 4) press(FIRE);
		play();
	}

	/**
	 * Waits for the game loop to run the given number of frames (its counter wraps at 10000), so
	 * that the frame in which a waited-for value changed has also set the rest.
	 */
	static void frames(int count) {
		int start = num("frameCounter");
		// 10000 is added before the modulo so a wrap still counts: start 9999 and now 1 give (1 -
		// 9999 + 10000) % 10000 = 2.
		waitUntil(count + " frames", () -> (num("frameCounter") - start + 10000) % 10000 >= count);
	}

	/** Walks until the player's x passes the given x. */
	static void walkTo(int x) {
		// Stops at or just past x, so tests get approximate positions.
		if (x > num("playerX")) holdUntil(RIGHT, "walking right to " + x, () -> num("playerX") >= x);
		else holdUntil(LEFT, "walking left to " + x, () -> num("playerX") <= x);
	}

	static int[] actor(int index) {
		return ((int[][]) get("actorSlots"))[index];
	}

	static String label(int index) {
		return ((String[]) get("labels"))[index];
	}

	static int[][] objects() {
		return (int[][]) get("objectStates");
	}

	static Field field(String name) {
		try {
			// The canvas's own class is the game's class from the emulator's loader, so
			// getDeclaredField reaches its private fields.
			Field f = canvas.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(name);
		}
	}

	static Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static int num(String name) {
		// Going through Number accepts byte, short and int fields alike.
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits out the game's input delay (which swallows presses), then holds the key for two game
	 * frames, so the game loop sees it go down, and lets it go for a frame.
	 */
	static void press(int keyCode) {
		// Presses made while inputDelay is non-zero are swallowed.
		waitUntil("the input delay ends", () -> num("inputDelay") == 0);
		key("keyPressed", keyCode);
		// Two frames, so at least one whole frame sees the key down wherever in a frame the press
		// lands.
		frames(2);
		key("keyReleased", keyCode);
		frames(1);
	}

	/** Holds the key until the condition holds. */
	static void holdUntil(int keyCode, String what, BooleanSupplier condition) {
		key("keyPressed", keyCode);
		try {
			waitUntil(what, condition);
		} finally {
			key("keyReleased", keyCode);
		}
	}

	/** The MIDI player that MidiPlayer last created, or null. */
	static Player player() {
		try {
			// Loaded through the game's class loader; the same name from the test's loader would
			// be a different class with its own static.
			Field f = canvas.getClass().getClassLoader().loadClass("MidiPlayer").getDeclaredField("currentPlayer");
			f.setAccessible(true);
			return (Player) f.get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The loop count that the current MIDI player was given (-1 loops for ever). */
	static int loops() {
		try {
			// iLoopCount is a private field of the emulator's player class.
			Field f = player().getClass().getDeclaredField("iLoopCount");
			f.setAccessible(true);
			return f.getInt(player());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void key(String method, int keyCode) {
		try {
			// getMethod also finds keyPressed and keyReleased inherited from Canvas.
			Method m = canvas.getClass().getMethod(method, int.class);
			m.invoke(canvas, keyCode);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		// Every wait gives up after 20 seconds and polls every 50 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
