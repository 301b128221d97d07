import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

	public MidiPlayer menu = new MidiPlayer(6, playerSetting);
	public Bionic bionic;
	public static Timer timer;
	private static Graphics screenGraphics;
	private static int nextScene;
	private static int gameState;
	private static int fromScreen;
	private static int mapHeight;
	private static int effectA;
	private static int effectB;
	private static int softKeyMode;
	private static int loadProgress;
	private String[] labels = null;
	private static int[][] objectStates = new int[136][20];
	public static byte[] keyBuffer = new byte[4];
	private static byte[] keyDown = new byte[4];
	private static byte[] saveBuffer = new byte[64];
	private static int cursorX;
	private static int actorType;
	private static int cellIndex;
	private int returnState;
	boolean running2;
	public static int keyState = 0;
	private static byte hasSaveData = 0;
	private static int[][] actionScripts = new int[84][];
	private static String[] texts = new String[20];
	private static String[] charTable = new String[20];
	private static int loadedCount;
	private static short[][] cursorPos;
	private static byte[][] itemLinks;
	private static byte[] mapFlags;
	private static int cursor;
	private byte[] saveData;
	static int frameCount2;
	private static short[][] animTable;
	byte[] codes;
	public static int frame;
	public static int flagMaskK = 131078;
	public static int flagMaskL = 524672;
	public static int flagMaskM = 65552;
	public static int flagMaskN = 262176;
	public static int keyDown2 = 1049088;
	public static int keyAux = 64;
	private static int bagIndex = 0;
	private static byte[] eventFlags = new byte[20];
	private static int stageId;
	private static int cameraZoom;
	private static short bossHp;
	private static byte[][] actionTable;
	private static short currentStage;
	private static int countdownTicks;
	private static int countdownSecs;
	private static int[] keyCollected = new int[2];
	private static int coinCount;
	private static int gold;
	private static int power;
	private static int fadeAlpha;
	private static byte[][] cooldownTable = new byte[4][5];
	private static int ammo;
	private static int extraLifeUsed;
	private static int healthCount;
	private static byte[] optionFlags;
	private static short[] expTable = new short[9];
	private static short[][] actorDefs;
	private static short[] lootTable;
	private static short[][] levelIndex;
	private static short[][] skillSlots;
	private static byte[] animData;
	private static short[][] animSheet;
	private static short[] layoutOffsets = new short[18];
	private static byte[][] animData2;
	private static byte[][] defenseData;
	private static short[][] encounterTable;
	private static byte[][] battleScripts;
	private static byte[] battleBg;
	private static short[][] bossStats;
	private static byte[][] animSeqA;
	private static byte[][] animFrames;
	private static byte[] lookupTable;
	private static byte[] lookupTableAlt;
	static byte[] buffer;
	static int[] scratch = new int[256];
	static int[] cosTable = new int[512];
	static int[] tanTable = new int[512];
	public static int bitL = 16;
	public static int bitM = 32;
	public static int bitQ = 512;
	public static int keyOk = 2097152;
	public static int keyCancel = 4194304;
	public static int flagS = 0;
	boolean ready;

	private void updateMenu() {
		switch (gameState) {
		case 0:
			setSoftKey(1, null);
			setSoftKey(2, null);

			if (keyState == 0) {
				showProgress("\u8f7d\u5165\u4e2d", 6);
				loadResource(19);
				advanceProgress();
				loadTables();
				advanceProgress();
				animTable = loadShortTable(281, 7);
				this.codes = readAsset("biob", 270);
				byte[] data = readAsset("biob", 299);
				for (cursorX = 0; cursorX < 9; cursorX++) {
					// Each expTable entry is a 2-byte value, so the asset must hold at least 18
					// bytes for the 9 entries.
					expTable[cursorX] = (short) readValue(data, cursorX * 2, 2);
				}
				actionTable = loadByteTable(302, 2);
				battleScripts = loadByteTable(283, 2);
				animSeqA = loadByteTable(284, 8);
				animFrames = loadByteTable(285, 8);
				defenseData = loadByteTable(287, 9);
				encounterTable = loadShortTable(288, 8);
				optionFlags = readAsset("biob", 298);
				bossStats = loadShortTable(295, 2);
				battleBg = readAsset("biob", 294);
				advanceProgress();
				animData2 = loadByteTable(286, 5);
				byte[] data1 = readAsset("biob", 289);
				for (cursorX = 0; cursorX < 18; cursorX++) {
					layoutOffsets[cursorX] = (short) readValue(data1, cursorX * 2, 2);
				}
				lookupTableAlt = readAsset("biob", 296);
				lookupTable = readAsset("biob", 297);
				actorDefs = loadShortTable(279, 18);
				skillSlots = loadShortTable(280, 4);
				levelIndex = loadShortTable(291, 2);
				byte[] data2 = readAsset("biob", 290);
				// One loot entry per 2 bytes; a 10-byte asset gives 5 entries, and an odd trailing
				// byte is ignored.
				actorType = data2.length >> 1;
				lootTable = new short[actorType];
				for (cursorX = 0; cursorX < actorType; cursorX++) {
					lootTable[cursorX] = (short) readValue(data2, cursorX * 2, 2);
				}
				animSheet = loadShortTable(293, 2);
				animData = readAsset("biob", 292);
				advanceProgress();
				buffer = readAsset("biob", 303);
				// Script assets are read at consecutive ids from 304; an absent asset leaves its
				// actionScripts slot null.
				for (cursorX = 0; cursorX < 84; cursorX++) {
					byte[] data4 = readAsset("biob", 304 + cursorX);
					if (data4 != null) {
						// Entries are 4 bytes each, so trailing bytes past a multiple of 4 are
						// dropped.
						cellIndex = data4.length / 4;
						actionScripts[cursorX] = new int[cellIndex];
						// actorType and cellIndex are shared static fields reused here as loop
						// counters, so their earlier values are lost.
						for (actorType = 0; actorType < cellIndex; actorType++) {
							actionScripts[cursorX][actorType] = (int) readValue(data4, actorType * 4, 4);
						}
					}
					// Percentage of scripts read; after the 42nd script (cursorX 41) this is
					// 42*100/84 = 50.
					loadProgress = (cursorX + 1) * 100 / 84;
				}
				advanceProgress();
				// Marks the tables as loaded, so a later pass through this state takes the short
				// path and skips the reload.
				keyState = 1;
			} else {
				showProgress("\u8f7d\u5165\u4e2d", 1);
			}
			loadObjectTable(readAsset("biob", 265));
			// A stored save switches on the Continue entry; without one, saveBuffer keeps its
			// zero-filled 64 bytes.
			byte[] data3 = loadBlob(64, "save_data");
			if (data3 != null) {
				hasSaveData = 1;
				saveBuffer = data3;
			}
			loadSection(261);
			advanceProgress();
			texts[0] = new String(readTextBytes("biot", 81));
			labels[0] = "\u8f7d\u5165\u5b8c\u6210";

			// Horizontal centering on a 240-pixel-wide line: a 100-pixel label gets x = (240 -
			// 100) / 2 = 70.
			objectStates[133][11] = (240 - screenGraphics.getFont().stringWidth(labels[0])) / 2;
			nextScene = 11;
			softKeyMode = 5;
			fromScreen = 1;
			mapHeight = 1;
			break;
		case 1:
			showError();
			nextScene = 11;
			softKeyMode = 1;
			fromScreen = 1;
			mapHeight = 2;
			break;
		case 2:
			// display main menu
			clearObjectTable();
			loadObjectTable(readAsset("biob", 301));
			showText(texts[0], 0);
			if (hasSaveData == 0) {
				objectStates[97][4] = 0;
			} else {
				objectStates[97][4] = 1;
			}
			objectStates[97][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[97][4]])) / 2;
			objectStates[100][11] = (240 - screenGraphics.getFont().stringWidth(labels[5])) / 2;
			setSoftKey(1, "\u786e\u5b9a");
			setSoftKey(2, "\u9000\u51fa");
			gameState = 3;
			break;
		case 3:
			// main menu key handler
			objectStates[98][3] = (objectStates[98][3] + 1) % 10000;
			if (objectStates[98][3] % 10 < 6) {
				objectStates[98][0] = 1;
				objectStates[99][0] = 1;
			} else {
				objectStates[98][0] = 0;
				objectStates[99][0] = 0;
			}

			if (isPressed(flagMaskM)) {
				// Post-decrement wrap over entries 0..5: moving up from 0 lands on 5.
				if (objectStates[97][4]-- <= 0) {
					objectStates[97][4] = 5;
				}
				objectStates[97][5] = 7;
				// Entry 1 (Continue) gets the alternate look when there is no save data.
				if ((hasSaveData == 0) && (objectStates[97][4] == 1)) {
					objectStates[97][5] = 8;
				}

				objectStates[98][3] = 0;
				playSfx(8, 0);
			}

			if (isPressed(flagMaskN)) {
				// Post-increment wrap: moving down from 5 lands on 0.
				if (objectStates[97][4]++ >= 5) {
					objectStates[97][4] = 0;
				}
				objectStates[97][5] = 7;
				if ((hasSaveData == 0) && (objectStates[97][4] == 1)) {
					objectStates[97][5] = 8;
				}

				objectStates[98][3] = 0;
				playSfx(8, 0);
			}
			objectStates[97][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[97][4]])) / 2;

			if (isPressed(keyDown2) || isPressed(keyOk)) {
				// The OK bit is cleared at once so the next state does not also react to this
				// press.
				frame &= ~keyOk;
				if (objectStates[97][4] < 4 && hasSaveData != 1 && objectStates[97][4] != 1) {
					for (int idx = 0; idx < 6; idx++) {
						labels[idx] = "";
					}
				}
				objectStates[98][3] = 0;

				if (objectStates[97][4] == 2) {
					startExitTask();
				}

				if (objectStates[97][4] == 4) {
					setSoftKey(1, null);
					setSoftKey(2, "\u8fd4\u56de");
					// Remembers the menu scene so the screen opened here can return to it.
					returnState = nextScene;
					nextScene = 998;
				}

				if (objectStates[97][4] == 5) {
					setSoftKey(1, null);
					setSoftKey(2, "\u8fd4\u56de");
					nextScene = 997;
				}

				if (objectStates[97][4] == 0) {
					// New Game chosen
					coinCount = 3;
					gold = 0;
					power = 0;
					healthCount = 0;
					byte[] zeroBuf = new byte[20];
					// Only 5 bytes of the 20-byte zero buffer are copied per row; eventFlags below
					// uses all 20.
					System.arraycopy(zeroBuf, 0, cooldownTable[0], 0, 5);
					System.arraycopy(zeroBuf, 0, cooldownTable[1], 0, 5);
					System.arraycopy(zeroBuf, 0, cooldownTable[2], 0, 5);
					System.arraycopy(zeroBuf, 0, cooldownTable[3], 0, 5);
					// A new game starts with the first slot of rows 0 and 2 set.
					cooldownTable[0][0] = 1;
					cooldownTable[2][0] = 1;
					System.arraycopy(zeroBuf, 0, eventFlags, 0, 20);
					for (cursorX = 0; cursorX < animTable.length; cursorX++) {
						animTable[cursorX][6] = 0;
					}
					stageId = 0;
					bagIndex = 0;
					currentStage = 0;
					nextScene = 4;
					gameState = 10;
					playSfx(8, 0);
				}
				if (hasSaveData == 1 && objectStates[97][4] == 1) {
					// Continue chosen: restore the saved state
					for (int idx = 0; idx < 6; idx++) {
						labels[idx] = "";
					}
					// The save layout read here must match the writer in updateOptions case 6.
					// Byte 0 is bagIndex, bytes 1-2 are gold, byte 3 is power and byte 4 is
					// coinCount. Bytes 5-24 hold cooldownTable as 4 rows of 5, and bytes 25-44
					// hold eventFlags. Bytes 45-47 hold column 6 of animTable rows 15, 26 and 36,
					// so 48 of the 64 bytes are used.
					bagIndex = saveBuffer[0];
					// The 2-byte value is narrowed to short, so gold stays within the short range.
					gold = (short) readValue(saveBuffer, 1, 2);
					power = saveBuffer[3];
					coinCount = saveBuffer[4];
					healthCount = 0;
					cellIndex = 5;
					for (cursorX = 0; cursorX < 4; cursorX++) {
						System.arraycopy(saveBuffer, cellIndex, cooldownTable[cursorX], 0, 5);
						cellIndex += 5;
					}
					System.arraycopy(saveBuffer, cellIndex, eventFlags, 0, 20);
					cellIndex += 20;
					animTable[15][6] = saveBuffer[(cellIndex++)];
					animTable[26][6] = saveBuffer[(cellIndex++)];
					animTable[36][6] = saveBuffer[(cellIndex++)];
					stageId = 0;
					nextScene = 3;
					gameState = 15;
					playSfx(8, 0);
				}
				if (objectStates[97][4] == 3) {
					// Records where to go back to; updateOptions returns to nextScene effectA and
					// state effectB.
					effectA = nextScene;
					effectB = 2;
					setSoftKey(1, "\u786e\u5b9a");
					setSoftKey(2, "\u8fd4\u56de");
					nextScene = 995;
					gameState = 0;
					playSfx(8, 0);
				}
			}
			if (isPressed(keyCancel)) {
				frame &= ~keyCancel;
				nextScene = 1000;
				setSoftKey(1, "\u5426");
				setSoftKey(2, "\u662f");
			}

			break;
		default:
			break;
		}

		// Drops any OK or Cancel bits left over, so a press is handled for one frame only.
		frame &= (keyOk ^ 0xffffffff);
		frame &= (keyCancel ^ 0xffffffff);
	}

	private void updateOptions() {
		switch (gameState) {
		case 0:
			setSoftKey(1, null);
			setSoftKey(2, null);
			if (fromScreen != 10) {
				restoreDefaults();
			}

			fromScreen = 0;
			clearObjectTable();
			// Snapshot of the first three option bytes, used later to tell whether anything
			// changed before writing.
			System.arraycopy(keyBuffer, 0, keyDown, 0, 3);
			saveData = readAsset("biob", 263);
			texts[2] = new String(readTextBytes("biot", 71));
			nextScene = 6;
			gameState = 2;
			break;
		case 2:
			loadObjectTable(saveData);
			// Vertically centers the title text in a 26-pixel band starting at y = 34.
			objectStates[99][12] = 34 + (26 - screenGraphics.getFont().getHeight()) / 2;
			objectStates[100][12] = 125;
			objectStates[101][12] = 125 + screenGraphics.getFont().getHeight();
			objectStates[102][12] = 125 + screenGraphics.getFont().getHeight() * 2;
			objectStates[103][12] = 125 + screenGraphics.getFont().getHeight() * 3;
			objectStates[104][12] = 125;
			objectStates[105][12] = 125 + screenGraphics.getFont().getHeight();
			objectStates[106][12] = 125 + screenGraphics.getFont().getHeight() * 4;

			showText(texts[2], 0);
			objectStates[99][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;

			if (effectA != 3) {
				objectStates[103][5] = 8;
			}

			objectStates[104][4] = 5 + keyBuffer[0];
			objectStates[105][4] = 8 + keyBuffer[1];

			cursor = 0;
			gameState = 3;
			setSoftKey(1, "\u8fd4\u56de");
			setSoftKey(2, null);
			if (effectA == 3) {
				setSoftKey(2, "\u9996\u9875");
			}
			if (effectA == 2) {
				setSoftKey(2, "\u64a4\u9000");
			}
			break;
		case 3:
			// Highest cursor index: 2 normally, 3 when opened from effectA 3, which adds one more
			// item.
			cursorX = effectA != 3 ? 2 : 3;

			objectStates[106][0] = 0;

			if (isPressed(flagMaskK)) {
				// Cursor wraps in both directions within 0..cursorX.
				if (--cursor < 0) {
					cursor = cursorX;
				}
				playSfx(8, 0);
			}

			if (isPressed(flagMaskL)) {
				if (++cursor > cursorX) {
					cursor = 0;
				}
				playSfx(8, 0);
			}

			objectStates[111][12] = cursor * (screenGraphics.getFont().getHeight()) + 113;

			if (isPressed(flagMaskM | flagMaskN | keyDown2)) {
				if (cursor < 2) {
					if (cursor == 1) {
						// Post-increment cycle over 0, 1 and 2: a value of 2 becomes 3 and is then
						// reset to 0.
						if (keyBuffer[1]++ > 1) {
							keyBuffer[1] = 0;
						}
					} else {
						// Option 0 is a boolean and toggles between 0 and 1.
						keyBuffer[cursor] = (byte) (keyBuffer[cursor] ^ 1);
					}
					playSfx(8, 0);
				}
				if (isPressed(keyDown2)) {
					if (cursor == 2) {
						gameState = 8;
					}
					if (cursor == 3) {
						gameState = 6;
					}
					playSfx(8, 0);
				}
			} else if (isPressed(keyOk | keyCancel)) {
				if (isPressed(keyOk)) {
					nextScene = effectA;
					gameState = effectB;
					frame &= (keyOk ^ 0xffffffff);
				}
				if (isPressed(keyCancel)) {
					switch (effectA) {
					case 2:
						nextScene = 3;
						gameState = 15;
						break;
					case 3:
						nextScene = 1;
						gameState = 0;
						break;
					default:
						break;
					}
					frame &= (keyCancel ^ 0xffffffff);
				}
				// Options are saved on every exit except Cancel when effectA is 1.
				if ((effectA != 1) || !isPressed(keyCancel)) {
					// persist the options only when they changed
					for (cursorX = 0; cursorX < 3; cursorX++) {
						if (keyBuffer[cursorX] != keyDown[cursorX]) {
							// Byte 3 is set to -1 in the stored record before it is written.
							keyBuffer[3] = -1;
							saveBlob(keyBuffer, "option_data");
							// One write is enough, so the loop stops at the first changed byte.
							break;
						}
					}
					playSfx(8, 0);
					frame &= (keyCancel ^ 0xffffffff);
				}
			}

			objectStates[104][4] = 5 + keyBuffer[0];
			objectStates[105][4] = 8 + keyBuffer[1];
			break;
		case 6:
			// Writes the save record in the same layout that main menu Continue reads back.
			saveBuffer[0] = (byte) bagIndex;
			// gold is stored in 2 bytes, so only its low 16 bits survive the round trip.
			writeValue(gold, saveBuffer, 1, 2);
			saveBuffer[3] = (byte) power;
			saveBuffer[4] = (byte) coinCount;
			cellIndex = 5;
			for (cursorX = 0; cursorX < 4; cursorX++) {
				for (actorType = 0; actorType < 5; actorType++) {
					saveBuffer[(cellIndex++)] = cooldownTable[cursorX][actorType];
				}
			}

			for (cursorX = 0; cursorX < 20; cursorX++) {
				saveBuffer[(cellIndex++)] = eventFlags[cursorX];
			}

			saveBuffer[(cellIndex++)] = (byte) animTable[15][6];
			saveBuffer[(cellIndex++)] = (byte) animTable[26][6];
			saveBuffer[(cellIndex++)] = (byte) animTable[36][6];

			saveBlob(saveBuffer, "save_data");
			gameState = 7;
			break;
		case 7:
			objectStates[106][0] = 1;
			nextScene = 11;
			softKeyMode = 10;
			fromScreen = 6;
			mapHeight = 3;
			break;
		case 8:
			setSoftKey(1, "\u8fd4\u56de");
			setSoftKey(2, null);
			ready = true;
			clearObjectTable();
			loadObjectTable(readAsset("biob", 276));
			objectStates[99][12] = 34 + (26 - screenGraphics.getFont().getHeight()) / 2;

			objectStates[100][12] = 75;
			objectStates[101][12] = 75 + screenGraphics.getFont().getHeight();
			objectStates[102][12] = 75 + screenGraphics.getFont().getHeight() * 2;
			objectStates[103][12] = 75 + screenGraphics.getFont().getHeight() * 3;
			objectStates[104][12] = 75 + screenGraphics.getFont().getHeight() * 4;
			objectStates[105][12] = 75 + screenGraphics.getFont().getHeight() * 5;
			objectStates[106][12] = 75 + screenGraphics.getFont().getHeight() * 6;
			objectStates[107][12] = 75 + screenGraphics.getFont().getHeight() * 7;
			objectStates[108][12] = 75 + screenGraphics.getFont().getHeight() * 8;
			objectStates[109][12] = 75 + screenGraphics.getFont().getHeight() * 9;
			objectStates[110][12] = 75 + screenGraphics.getFont().getHeight() * 10;

			texts[2] = new String(readTextBytes("biot", 79));
			showText(texts[2], 0);
			objectStates[99][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			gameState = 9;
			break;
		case 9:
			if (isPressed(keyOk)) {
				ready = false;
				// Coming back from the help page must keep the edited option values.
				fromScreen = 10; // keeps case 0 from calling restoreDefaults()
				gameState = 0;
				playSfx(8, 0);
				frame &= (keyOk ^ 0xffffffff);
			}
			break;
		case 10:
			setSoftKey(1, "\u786e\u5b9a");
			setSoftKey(2, null);
			clearObjectTable();
			loadObjectTable(readAsset("biob", 266));
			texts[0] = new String(readTextBytes("biot", 70));

			objectStates[99][12] = 34 + (26 - screenGraphics.getFont().getHeight()) / 2;

			objectStates[100][12] = 118;
			objectStates[101][12] = 118 + screenGraphics.getFont().getHeight();
			objectStates[102][12] = 118 + screenGraphics.getFont().getHeight() * 2;
			objectStates[103][12] = 118 + screenGraphics.getFont().getHeight() * 3;
			objectStates[104][12] = 118 + screenGraphics.getFont().getHeight() * 4;

			showText(texts[0], 0);
			objectStates[99][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			// Blocks where column 3 equals 4 clear the first label.
			if (animTable[currentStage][3] == 4) {
				labels[0] = "";
			}

			nextScene = 4;
			gameState = 11;
			break;
		case 11:
			actorType = animTable[currentStage][1];
			for (cursorX = 0; cursorX < actorType; cursorX++) {
				// Texts for the block are read from consecutive ids starting at column 0. The
				// count in column 1 must not exceed 20, the size of texts.
				texts[cursorX] = new String(readTextBytes("biot", animTable[currentStage][0] + cursorX));
			}
			cursorX = 0;
			flagS = 3;
			gameState = 12;
			break;
		case 12:
			if ((stageId == 0) && (cameraZoom == 1)) {
				bossHp = 0;
			}
			if ((stageId == 9) && (cameraZoom == 1)) {
				bossHp = 0;
			}
			// The bits 2 and 4 are collected across these two stage checks; once bits 1, 2 and 4
			// are all set (7), bossHp resets to 0.
			if ((stageId == 22) && (cameraZoom == 3) && (bossHp != 0)) {
				bossHp = (short) (bossHp | 2);
				if (bossHp == 7) {
					bossHp = 0;
				}
			}
			if ((stageId == 23) && (cameraZoom == 2) && (bossHp != 0)) {
				bossHp = (short) (bossHp | 4);
				if (bossHp == 7) {
					bossHp = 0;
				}
			}
			// After the last text of the block, a nonzero column 4 chains to the block that far
			// ahead. The finished block is marked with column 6 = 1.
			if (animTable[currentStage][1] <= cursorX) {
				if (animTable[currentStage][4] != 0) {
					animTable[currentStage][6] = 1;
					currentStage = (short) (currentStage + animTable[currentStage][4]);
					gameState = 11;
				} else {
					// Block 1 leads into the map select loader rather than back to the caller.
					if (currentStage == 1) {
						nextScene = 3;
						gameState = 15;
					} else {
						nextScene = effectA;
						gameState = effectB;
					}
				}
			} else {
				showText(texts[cursorX], 1);

				if (animTable[currentStage][2] != -1) {
					objectStates[112][0] = 1;
					objectStates[112][4] = animTable[currentStage][2];
				} else
					objectStates[112][0] = 0;

				if (isPressed(keyDown2 | keyOk)) {
					frame &= (keyOk ^ 0xffffffff);
					cursorX++;
					flagS = 3;
					gameState = 12;
					playSfx(8, 0);
				} else {
					if (animTable[currentStage][3] == 4) {
						setSoftKey(1, "\u786e\u5b9a");
					} else {
						setSoftKey(1, "\u786e\u5b9a");
						if (isPressed(keyOk)) {
							nextScene = effectA;
							gameState = effectB;
							playSfx(8, 0);
							frame &= (keyOk ^ 0xffffffff);
						}
					}
					setSoftKey(2, null);
				}
			}
			break;
		case 15:
			setSoftKey(1, null);
			setSoftKey(2, null);
			showProgress("\u8f7d\u5165\u4e2d", 3);
			loadSection(260);
			advanceProgress();
			texts[0] = new String(readTextBytes("biot", 74));
			texts[1] = new String(readTextBytes("biot", 75));
			for (cursorX = 0; cursorX < 20; cursorX++) {
				// The text must be at least 40 characters long; it is split into 20 two-character
				// cells.
				charTable[cursorX] = texts[1].substring(cursorX * 2, cursorX * 2 + 2);
			}
			advanceProgress();
			cursorPos = loadShortTable(272, 2);
			mapFlags = readAsset("biob", 273);
			itemLinks = loadByteTable(274, 4);

			advanceProgress();
			labels[0] = "\u8f7d\u5165\u5b8c\u6210";
			objectStates[133][11] = (240 - screenGraphics.getFont().stringWidth(labels[0])) / 2;
			nextScene = 11;
			softKeyMode = 5;
			fromScreen = 3;
			mapHeight = 16;
			break;
		case 16:
			showError();
			nextScene = 11;
			softKeyMode = 1;
			fromScreen = 3;
			mapHeight = 17;
			break;
		case 17:
			clearObjectTable();
			loadObjectTable(readAsset("biob", 271));
			objectStates[99][12] = 34 + (26 - screenGraphics.getFont().getHeight()) / 2;
			showText(texts[0], 0);
			objectStates[99][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			cursor = 0;
			objectStates[112][11] = cursorPos[bagIndex][0];
			objectStates[112][12] = cursorPos[bagIndex][1];
			setMenuState(5, 1);
			gameState = 18;
			break;
		case 18:
			// map select menu key handler
			setSoftKey(1, "\u786e\u5b9a");
			objectStates[99][4] = 0;
			objectStates[99][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			loadedCount = -1;
			// loadedCount -1 means no move. When several direction keys are pressed, the later
			// checks override the earlier ones, and -1 in itemLinks blocks that direction.
			if (isPressed(flagMaskK) && (itemLinks[bagIndex][0] != -1)) {
				loadedCount = itemLinks[bagIndex][0];
			}
			if (isPressed(flagMaskN) && (itemLinks[bagIndex][1] != -1)) {
				loadedCount = itemLinks[bagIndex][1];
			}
			if (isPressed(flagMaskL) && (itemLinks[bagIndex][2] != -1)) {
				loadedCount = itemLinks[bagIndex][2];
			}
			if (isPressed(flagMaskM) && (itemLinks[bagIndex][3] != -1)) {
				loadedCount = itemLinks[bagIndex][3];
			}
			if (loadedCount != -1) {
				playSfx(8, 0);
				// Locked destinations do not move the cursor; they show a notice through state 21
				// instead.
				if ((loadedCount == 2) && (cooldownTable[3][1] == 0)) {
					gameState = 21;
					break;
				}
				if ((loadedCount == 3) && (cooldownTable[2][1] == 0)) {
					gameState = 21;
					break;
				}
				if ((loadedCount == 15) && (cooldownTable[3][2] == 0)) {
					gameState = 21;
					break;
				}
				if ((loadedCount == 7) && (((eventFlags[5] & 1) == 0) || (cooldownTable[2][2] == 0))) {
					gameState = 21;
					break;
				}
				if ((loadedCount == 10) && (((eventFlags[9] & 1) == 0) || (cooldownTable[2][3] == 0))) {
					gameState = 21;
					break;
				}
				if ((loadedCount == 12) && (((eventFlags[10] & 1) == 0) || ((eventFlags[11] & 1) == 0))) {
					gameState = 21;
					break;
				}
				bagIndex = loadedCount;
			}
			objectStates[112][0] = 1;
			objectStates[112][11] = cursorPos[bagIndex][0];
			objectStates[112][12] = cursorPos[bagIndex][1];
			if (isPressed(keyDown2 | keyOk)) {
				frame &= (keyOk ^ 0xffffffff);
				if (bagIndex != 0) {
					// For destination 12 with stageId in 47..49, the current stage is kept and a
					// 60-second countdown starts.
					if ((bagIndex == 12) && (stageId >= 47) && (stageId <= 49)) {
						countdownSecs = 60;
						countdownTicks = 1;
					} else {
						stageId = mapFlags[bagIndex];
					}
					cameraZoom = 0;
					bossHp = 1;
					// Later checks override earlier ones, so a set cooldownTable[1][2] gives 5
					// whatever the others hold.
					ammo = cooldownTable[1][0];
					if (cooldownTable[1][1] != 0) {
						ammo = 3;
					}
					if (cooldownTable[1][2] != 0) {
						ammo = 5;
					}
					extraLifeUsed = 0;
					keyCollected[0] = 0;
					keyCollected[1] = 0;
					fadeAlpha = power + 2;
					playSfx(8, 0);
					enterStage();
					nextScene = 2;
					gameState = 0;
				}
			}
			break;
		case 21:
			setSoftKey(1, null);
			setSoftKey(2, null);
			objectStates[112][0] = 0;
			objectStates[99][4] = 1;
			objectStates[99][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			nextScene = 11;
			softKeyMode = 10;
			fromScreen = 3;
			mapHeight = 18;
			break;
		case 22:
			setSoftKey(1, null);
			setSoftKey(2, null);
			clearObjectTable();
			saveData = readAsset("biob", 275);
			texts[0] = new String(readTextBytes("biot", 76));
			texts[1] = new String(readTextBytes("biot", 77));
			texts[2] = new String(readTextBytes("biot", 78));
			showText(texts[0], 0);
			setMenuState(4, 0);
			frameCount2 = 0;
			gameState = 23;
			break;
		case 23:
		case 24:
		case 25:
			clearObjectTable();
			loadObjectTable(saveData);
			if (gameState == 23) {
				frameCount2++;
				objectStates[108][12] = 126;
				// The first text shows for 73 frames before the second text appears and input is
				// accepted.
				if (frameCount2 >= 73) {
					showText(texts[1], 0);
					objectStates[108][12] = 76;
					gameState = 24;
				}
			} else if (gameState == 24) {
				if (isPressed(keyDown2)) {
					gameState = 25;
					playSfx(8, 0);
				}
			} else if (gameState == 25) {
				showText(texts[2], 0);
				objectStates[108][12] = 126;
				if (isPressed(keyDown2)) {
					nextScene = 1;
					gameState = 0;
					playSfx(8, 0);
				}
			}
			objectStates[108][11] = (240 - screenGraphics.getFont().stringWidth(labels[0])) / 2;
			objectStates[109][11] = (240 - screenGraphics.getFont().stringWidth(labels[1])) / 2;
			objectStates[110][11] = (240 - screenGraphics.getFont().stringWidth(labels[2])) / 2;
			objectStates[111][11] = (240 - screenGraphics.getFont().stringWidth(labels[3])) / 2;
			objectStates[112][11] = (240 - screenGraphics.getFont().stringWidth(labels[4])) / 2;
			objectStates[113][11] = (240 - screenGraphics.getFont().stringWidth(labels[5])) / 2;
			break;
		default:
			break;
		}

		// Clears unconsumed OK and Cancel bits so they do not carry into the next frame.
		frame &= (keyOk ^ 0xffffffff);
		frame &= (keyCancel ^ 0xffffffff);
	}

}
