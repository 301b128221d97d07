import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	public GameMenu menu = new GameMenu(6, menuStyle);
	public Bionic midlet;
	public static Timer timer;
	private static int frameCounter;
	private static Graphics screenGraphics;
	private static int nextScene;
	private static int gameState;
	private static int fromScreen;
	private static int mapHeight;
	private static int effectA;
	private static int effectB;
	private static int softKeyMode;
	private static Image[] images = null;

	private String[] labels = null;
	private static int[][] objectStates = new int[136][20];

	public static byte[] keyBuffer = new byte[4];
	private static int cooldown = 0;
	private static int cursorX;
	private static int actorType;
	private static int cellIndex;
	private static int actorKind;
	private byte cursor2;
	boolean running2;
	public static int keyState = 0;
	private static String[] texts = new String[20];
	static int frameCount2;
	private static short[][] animTable;
	byte[] codes;
	public static int frame;
	public static int flagMaskK = 0x20006;
	public static int flagMaskL = 0x80180;
	public static int flagMaskM = 0x10010;
	public static int flagMaskN = 0x40020;
	public static int keyAction = 0x400800;
	public static int keyDown2 = 0x100200;
	public static int keyAux = 64;// item change

	private static int bulletCount;
	private static int enemyCount;
	private static int itemCount;
	private static int bossTimer;
	private static int hitCount;
	private static int comboCount;
	private static int killCount;
	private static int probeBottom;
	private static int bombCount;

	private static int[] enemyTypes;
	private static int bagIndex = 0;
	private static byte[] eventFlags = new byte[20];
	private static int stageId;
	private static int cameraZoom;
	private static short bossHp;
	private static short[] bossParts;
	private static short[][] bulletPaths;
	private static short currentStage;
	private static int countdownTicks;
	private static int countdownSecs;
	private static int[] keyCollected = new int[2];
	private static int pauseState;
	private static int bombCount2;
	private static int gaugeValue;
	private static int frameId;
	private static int playerX;
	private static int playerY;
	private static int actionFlags;
	private static int cooldown2;
	private static int continueCount;
	private static int pauseCursor;
	private static int optionCursor;
	private static int coinCount;
	private static int power;
	private static int fadeAlpha;
	private static int fadeTimer;
	private static int bombCount3;

	private static byte[][] cooldownTable = new byte[4][5];
	private static int ammo;
	private static int extraLifeUsed;
	private static int healthCount;
	private static int[][] enemyStates = new int[5][8];
	private static byte[] optionFlags;
	private static int burstIndex;
	private static int burstLeft;
	private static int damageLatch;

	private static int actionKind;
	private static int laserMax;
	private static int animIndex;
	private static int missileCount;
	private static int savedX;
	private static int savedY;
	private static int lastX;
	private static int lastY;
	private static int attackX;
	private static int attackY;
	private static int attackScale;
	private static int blockedFlag;
	private static int pendingLoad = 0;
	private static int lastInput;

	private static int enemyCount2;

	private static short[][] actorDefs;

	private static short[] lootTable;

	private static short[][] levelIndex;

	private static short[][] effectSheet;

	private static int[][] animTable2 = new int[60][27];
	private static int[][] animSlots = new int[6][7];

	private static byte[][] defenseData;

	private static short[][] encounterTable;

	private static byte[][] battleScripts;

	private static byte[] battleBg;

	private static short[][] bossStats;

	private static byte[][] animSeqA;
	private static byte[][] animFrames;
	private static int[][] objLinks = new int[60][4];

	static byte[] buffer;

	static int[] scratch = new int[256];

	private static int viewX;
	private static int viewY;
	private static int prevViewX;
	private static int prevViewY;

	private static int mapWidth;
	private static int mapHeight2;

	public static int bitC = 0x10000;
	public static int bitD = 0x40000;
	public static int keyFire = 0x100000;
	public static int bitF = 0x400;
	public static int bitG = 0x800;
	public static int bitH = 1;
	public static int bitI = 2;
	public static int bitJ = 4;
	public static int bitL = 16;
	public static int bitN = 64;
	public static int bitO = 128;
	public static int bitQ = 512;
	public static int keyOk = 0x200000;
	public static int keyCancel = 0x400000;

	/**
	 * Runs one tick of the in-game state machine selected by gameState. States 0 to 2 load and set
	 * up a stage, 3 is live play, 4 refills after a death or a stage change, 5 and 6 are the pause
	 * screen, and 7 and 8 are the continue prompt. Case 3 converts sprite rows 80 to 92 from
	 * screen to world coordinates at its start and back to screen coordinates at its end, so every
	 * test in between works in world pixels.
	 */
	private void updateState() {

		switch (gameState) {

		case 0:
			{
				setSoftKey(1, null);
				setSoftKey(2, null);

				showProgress("载入中", 3);

				// Each table is dropped and gc is requested before the new one is allocated, so
				// the old and new copies never have to fit in the heap together.
				bossParts = null;
				System.gc();
				byte[] mapData = loadResource("biob", 0 + stageId);
				// The stage header is a run of 2-byte values. A 12-byte resource gives 6 entries.
				// Entry 0 selects the backdrop, entry 1 the map, and entry 4 the music, where -1
				// means no music.
				actorType = mapData.length >> 1;
				bossParts = new short[actorType];
				for (cursorX = 0; cursorX < actorType; cursorX++) {
					bossParts[cursorX] = (short) readValue(mapData, cursorX * 2, 2);
				}

				loadBackdrop(bossParts[0]);
				advanceProgress();

				loadMap(bossParts[1]);
				advanceProgress();

				bulletPaths = null;
				System.gc();
				bulletPaths = loadShortTable(63 + stageId, 9);

				loadObjectTable(loadResource("biob", 265));
				cellIndex = levelIndex[stageId][0];
				// The loot list holds (actor type, value) pairs, levelIndex[stageId][1] of them,
				// starting at levelIndex[stageId][0]. Each pair overwrites column 2 of that actor
				// definition for this stage only.
				for (cursorX = 0; cursorX < levelIndex[stageId][1]; cursorX++) {
					actorType = lootTable[cellIndex + cursorX * 2];
					actorDefs[actorType][2] = lootTable[cellIndex + cursorX * 2 + 1];
				}

				advanceProgress();

				labels[0] = "载入完成";

				// Centres the label on the 240-pixel-wide screen. A label 60 pixels wide gets x =
				// (240 - 60) / 2 = 90.
				objectStates[133][11] = (240 - screenGraphics.getFont().stringWidth(labels[0])) / 2;

				nextScene = 11;
				softKeyMode = 5;
				fromScreen = 2;
				mapHeight = 1;

			}
			break;
		case 1:
			{
				showError();

				nextScene = 11;
				softKeyMode = 1;
				fromScreen = 2;
				mapHeight = 2;

			}
			break;
		case 2: {
			loadObjectTable(loadResource("biob", 277));

			objectStates[94][12] = 142 - screenGraphics.getFont().getHeight() - 1;
			objectStates[94][8] = screenGraphics.getFont().getHeight() + 2;

			// bulletPaths stores entry points in 15-pixel tiles. Multiplying by 15 gives pixels,
			// so tile 4 becomes x = 60.
			playerX = bulletPaths[cameraZoom][3] * 15;
			playerY = bulletPaths[cameraZoom][4] * 15;
			viewX = bulletPaths[cameraZoom][5] * 15;
			viewY = bulletPaths[cameraZoom][6] * 15;
			// Stored relative to the view because row 92 holds screen coordinates outside case 3.
			objectStates[92][11] = playerX - viewX;
			objectStates[92][12] = playerY - viewY;
			objectStates[92][14] = 0;
			objectStates[92][15] = 0;

			frameId = 2;
			objectStates[92][4] = frameId;
			objectStates[92][9] = battleScripts[frameId][0];
			objectStates[92][10] = battleScripts[frameId][1];

			drawTileArea();

			objectStates[92][0] = 1;
			pauseState = 1;
			bombCount2 = 1;
			actionFlags = 0;
			cooldown2 = 0;
			continueCount = 0;
			optionCursor = 0;

			gaugeValue = 0;

			actionKind = 0;

			// Clears all five shot slots, both the logic flag in enemyStates and the sprite row
			// from 86, so no shot survives a stage change.
			for (cursorX = 0; cursorX < enemyStates.length; cursorX++) {
				enemyStates[cursorX][1] = 0;
				objectStates[86 + cursorX][0] = 0;
			}

			burstIndex = 0;
			burstLeft = 0;
			damageLatch = 0;

			bombCount3 = 0;

			refreshHud();

			effectSheet = null;
			System.gc();
			effectSheet = loadShortTable(bulletPaths[cameraZoom][7], 9);

			animTable2 = null;
			System.gc();
			animTable2 = new int[60][27];

			// Sprite rows are handed out one after another from row 40: first every part of each
			// placed object, then the five extra type-57 objects. Rows 80 and above belong to
			// projectiles, shots, the rope and the player, so the running total has to stay below
			// 80.
			actorKind = 40;

			for (cursorX = 0; cursorX < effectSheet.length; cursorX++) {
				loadObject(cursorX);

				objLinks[cursorX][0] = 0;
				objLinks[cursorX][1] = 0;
				objLinks[cursorX][2] = 0;
				objLinks[cursorX][3] = 0;

				cellIndex = effectSheet[cursorX][0];

				// actorDefs[type][1] is how many sprite rows that type needs. animTable2[obj][4 +
				// k] records which row belongs to part k.
				for (int idx = 0; idx < actorDefs[cellIndex][1]; idx++) {
					animTable2[cursorX][4 + idx] = actorKind;
					objectStates[actorKind][4] = actorDefs[cellIndex][2];

					actorKind++;
				}
			}

			enemyCount2 = effectSheet.length;

			// Five extra object entries follow the placed ones, so every loop over objects runs to
			// enemyCount2 + 5.
			for (cursorX = enemyCount2; cursorX < enemyCount2 + 5; cursorX++) {

				actorType = 57;

				animTable2[cursorX][2] = actorType;
				animTable2[cursorX][3] = 1;
				animTable2[cursorX][11] = actorDefs[actorType][7];
				animTable2[cursorX][14] = actorDefs[actorType][14];

				animTable2[cursorX][4] = actorKind;
				objectStates[actorKind][4] = actorDefs[actorType][2];

				actorKind++;
			}

			for (cursorX = 0; cursorX < animSlots.length; cursorX++) {
				animSlots[cursorX][1] = 0;
			}

			for (cursorX = 0; cursorX < animTable.length; cursorX++) {
				// Entries 15, 26, 36 and 48 keep their column-6 flag across stage entry. Every
				// other entry is re-armed.
				if (cursorX != 15 && cursorX != 26 && cursorX != 36 && cursorX != 48) {
					animTable[cursorX][6] = 0;
				}
			}

			if (bossParts[4] != -1) {
				startBgm(bossParts[4], 1);
			}

			setSoftKey(1, "菜单");
			setSoftKey(2, "射绳");

			gameState = 3;
		}
			break;

		case 3: {
			// The previous tick ended by writing screen coordinates into these rows. Writing the
			// world positions back first keeps collision and physics in world pixels.
			objectStates[92][11] = playerX;
			objectStates[92][12] = playerY;
			objectStates[91][11] = lastX = savedX;
			objectStates[91][12] = lastY = savedY;

			for (cursorX = 0; cursorX < 5; cursorX++) {
				// Columns 4 and 5 keep last tick's position, so hit tests can sweep the whole path
				// a shot moved along, not only its end point.
				enemyStates[cursorX][4] = enemyStates[cursorX][2];
				enemyStates[cursorX][5] = enemyStates[cursorX][3];

				objectStates[86 + cursorX][11] = enemyStates[cursorX][2];
				objectStates[86 + cursorX][12] = enemyStates[cursorX][3];
			}

			updateTriggers(viewX, viewY);

			for (cursorX = 0; cursorX < enemyCount2 + 5; cursorX++) {
				if (animTable2[cursorX][1] != 0) {
					actorType = animTable2[cursorX][4];

					if (actorType != 0) {
						objectStates[actorType][11] = animTable2[cursorX][8];
						objectStates[actorType][12] = animTable2[cursorX][9];
					}

					actorType = animTable2[cursorX][5];

					if (actorType != 0) {
						objectStates[actorType][11] = animTable2[cursorX][21];
						objectStates[actorType][12] = animTable2[cursorX][22];
					}
				}
			}

			for (cursorX = 0; cursorX < animSlots.length; cursorX++) {
				animSlots[cursorX][4] = animSlots[cursorX][2];
				animSlots[cursorX][5] = animSlots[cursorX][3];

				objectStates[80 + cursorX][11] = animSlots[cursorX][2];
				objectStates[80 + cursorX][12] = animSlots[cursorX][3];
			}

			for (cursorX = 0; cursorX < 5; cursorX++) {
				actorType = 86 + cursorX;
				cellIndex = enemyStates[cursorX][0];

				if (enemyStates[cursorX][1] != 0) {
					objectStates[actorType][0] = 1;
				}

				// A lifetime of -1 means the shot never expires. Otherwise it counts down each
				// tick, and the shot disappears on the tick it reaches 0.
				if (enemyStates[cursorX][7] != -1) {
					enemyStates[cursorX][7] = enemyStates[cursorX][7] - 1;

					if (enemyStates[cursorX][7] <= 0) {
						enemyStates[cursorX][1] = 0;
						objectStates[actorType][0] = 0;
					}
				}

				objectStates[actorType][4] = defenseData[cellIndex][1 + enemyStates[cursorX][6]];
				objectStates[actorType][9] = defenseData[cellIndex][3];
				objectStates[actorType][10] = defenseData[cellIndex][4];
				updateSprite(actorType);
			}

			// pauseState always holds exactly one power-of-two value, so the masks below test
			// membership in a group of states. 0x8003 accepts states 1 and 2, and 0x8007 accepts
			// 1, 2 and 4.
			if (isHeld(flagMaskL)) {
				if ((pauseState & 0x8003) != 0 && actionFlags == 0 && pauseCursor == 0) {
					pauseState = 4;
				}
			} else if (isHeld(flagMaskM)) {
				if ((pauseState & 0x8007) != 0 && actionFlags == 0) {
					if (pauseState != 4) {
						// bombCount2 is the facing: 0 faces left and 1 faces right. When state 4
						// is held, facing only changes through the second test below.
						bombCount2 = 0;
					}

					pauseState = 2;
				}

				if ((pauseState & 0x200b0) != 0 && actionFlags == 0) {
					bombCount2 = 0;
				}
			} else if (isHeld(flagMaskN)) {
				if ((pauseState & 0x8007) != 0 && actionFlags == 0) {
					if (pauseState != 4) {
						bombCount2 = 1;
					}

					pauseState = 2;
				}

				if ((pauseState & 0x200b0) != 0 && actionFlags == 0) {
					bombCount2 = 1;
				}
			} else if (actionFlags == 0 && (pauseState & 6) != 0) {
				pauseState = 1;
				objectStates[92][14] = 0;
				objectStates[92][15] = 0;
			}

			// shoot the rope
			if (isPressed(keyAction) && actionFlags == 0 && missileCount == 0 && (pauseState & 0x20097) != 0) {
				actionKind = 4;
				actionFlags = 16384;

				// Starting at frame 1 means frame 0 of the rope extension table is never shown for
				// a fresh shot.
				animIndex = 1;

				if (pauseCursor == 0) {
					if (isHeld(flagMaskM | flagMaskN) && (pauseState & 0x20090) == 0) {
						actionKind = 2;
					}

					if (pauseState == 4) {
						actionKind = 2;
					}
				}

				if (isHeld(flagMaskK) && (pauseState & 0x20091) != 0) {
					actionKind = 1;
				}

				playEffect(17, 0);
			}

			if (isPressed(keyAux) && stageId != 48) {
				// Cycles the selected weapon through 0 to 4 and skips slots whose cooldownTable[0]
				// entry is zero. Slot 0 must stay non-zero for the loop to end.
				do {
					healthCount++;
					if (healthCount > 4) {
						healthCount = 0;
					}
				}

				while (cooldownTable[0][healthCount] == 0);
			}

			actorType = 0;

			if ((pauseState & 0x200b7) != 0 && (actionFlags & 0x14000) == 0 && isPressed(keyDown2)) {
				// Weapons 1 and 3 fire a volley into several slots, so they fire only when all
				// optionFlags[weapon] of their slots are free. The count of free slots must equal
				// the volley size for the spawn block below to run.
				if (healthCount == 1 || healthCount == 3) {
					actorType = 0;
					for (cursorX = 0; cursorX < optionFlags[healthCount]; cursorX++) {
						if (enemyStates[cursorX][1] == 0) {
							actorType++;
						}
					}

				} else {
					actorType = optionFlags[healthCount];
				}

				// Weapon 4 fires a burst: three shots, one per tick, driven by burstLeft even
				// after the key is released.
				if (healthCount == 4 && burstLeft == 0) {
					burstIndex = 0;
					burstLeft = 3;
				}
			}

			if (burstLeft > 0) {
				actorType = optionFlags[healthCount];
				burstLeft--;
			}

			// actorType is reused here as an index into the encounterTable velocity pairs. It
			// steps by 2 per spawned shot, so shot k takes columns 2k and 2k + 1.
			if (actorType == optionFlags[healthCount]) {
				actorType = 0;

				for (cursorX = 0; cursorX < optionFlags[healthCount]; cursorX++) {

					if (enemyStates[cursorX][1] == 0) {
						enemyStates[cursorX][1] = 1;
						enemyStates[cursorX][0] = healthCount;

						cellIndex = 1;

						if (bombCount2 == 0) {
							cellIndex = -1;
						}

						enemyStates[cursorX][6] = bombCount2;

						// Facing decides the side the shot spawns on: +20 pixels to the right or
						// -20 to the left of the player. The previous position is set 18 pixels
						// out, so the first swept hit test covers a 2-pixel segment.
						enemyStates[cursorX][2] = playerX + 20 * cellIndex;
						enemyStates[cursorX][4] = playerX + 18 * cellIndex;

						objectStates[86 + cursorX][0] = 1;

						if (healthCount == 4) {
							// The burst picks velocity pairs at offsets 0, 2, 4, 1, 3 in turn,
							// because burstIndex steps by 2 modulo 5. Horizontal speed is mirrored
							// by the facing sign.
							objectStates[86 + cursorX][14] = encounterTable[healthCount][0 + burstIndex] * cellIndex;
							objectStates[86 + cursorX][15] = encounterTable[healthCount][1 + burstIndex];

							if (cursorX == 1) {
								objectStates[86 + cursorX][0] = 2;
							}

						} else {
							objectStates[86 + cursorX][14] = encounterTable[healthCount][0 + actorType] * cellIndex;
							objectStates[86 + cursorX][15] = encounterTable[healthCount][1 + actorType];
						}

						// The spawn height is 15 pixels above the feet in state 4 and 21 pixels in
						// every other state.
						if (pauseState == 4) {
							enemyStates[cursorX][3] = playerY - 15;
						} else {
							enemyStates[cursorX][3] = playerY - 21;
						}

						enemyStates[cursorX][5] = enemyStates[cursorX][3];
						enemyStates[cursorX][7] = defenseData[healthCount][8];

						objectStates[86 + cursorX][11] = enemyStates[cursorX][2];
						objectStates[86 + cursorX][12] = enemyStates[cursorX][3];
						objectStates[86 + cursorX][4] = defenseData[healthCount][1 + bombCount2];

						objectStates[86 + cursorX][9] = defenseData[healthCount][3];
						objectStates[86 + cursorX][10] = defenseData[healthCount][4];
						playEffect(defenseData[healthCount][7], 0);

						actorType += 2;
						burstIndex = (burstIndex + 2) % 5;

						// Only weapons 1 and 3 fill several slots. Every other weapon stops after
						// the first free slot.
						if (healthCount != 1 && healthCount != 3) {
							break;
						}
					}

				}
			}

			lastInput = 1;

			// cooldown2 counts the frames of post-hit invulnerability. damageLatch is cleared only
			// once it reaches 0.
			if (cooldown2 != 0) {
				cooldown2--;
			} else {
				damageLatch = 0;
			}

			if (cooldown2 > 0 && (pauseState & 0x200) == 0) {
				// Flicker while invulnerable. With (cooldown2 + 1) % 3, the sprite uses mode 2 on
				// one tick in three and mode 1 on the other two.
				if ((cooldown2 + 1) % 3 > 0) {
					objectStates[92][0] = 1;
				} else {
					objectStates[92][0] = 2;
				}
			} else if (stageId != 6) {
				objectStates[92][0] = 1;
			}

			switch (pauseState) {
			case 1:

				gaugeValue = 0;

				frameId = 1 + bombCount2;

				break;
			case 2:
				// Walking speed is plus or minus 600, signed by facing (bombCount2 * 2 - 1). The
				// walk animation toggles between two frames on bit 0 of gaugeValue, and the modulo
				// keeps the counter from overflowing.
				objectStates[92][14] = 600 * (bombCount2 * 2 - 1);
				objectStates[92][15] = 0;
				frameId = 3 + bombCount2 + (gaugeValue & 1) * 2;
				gaugeValue = (gaugeValue + 1) % 10000;
				break;
			case 4:
				objectStates[92][14] = 0;
				objectStates[92][15] = 0;
				gaugeValue = 0;
				frameId = 7 + bombCount2;
				break;
			case 8:
				objectStates[91][0] = 1;
				objectStates[92][14] = 0;
				objectStates[92][15] = 0;
				gaugeValue = 0;
				lastInput = 2;

				// State 8 plays the swing sequence in animSeqA. Each row gives the rope image, the
				// player frame, x and y offsets, a y adjustment, the facing, and a hold time in
				// ticks. The offsets are scaled by attackScale as a percentage, so a scale of 50
				// halves them.
				objectStates[91][4] = animSeqA[animIndex][0];
				frameId = animSeqA[animIndex][1];
				bombCount2 = animSeqA[animIndex][6];

				if (pendingLoad <= 0) {
					pendingLoad = animSeqA[animIndex][7];
				}

				objectStates[91][5] = 0;
				objectStates[91][6] = 0;
				objectStates[91][7] = images[animSeqA[animIndex][0]].getWidth();
				// The rope's visible height follows the swing scale. An image 40 pixels high at
				// scale 50 gives 40 * 50 / 100 + 3 = 23.
				objectStates[91][8] = images[animSeqA[animIndex][0]].getHeight() * attackScale / 100 + 3;
				objectStates[91][11] = attackX;
				objectStates[91][12] = attackY;
				objectStates[91][10] = 0;
				objectStates[92][11] = attackX + animSeqA[animIndex][2] * attackScale / 100;

				// Images below index 39 are drawn extending left from the anchor, so their x
				// offset is the negative width plus 3. Higher indices sit 3 pixels left of the
				// anchor.
				if (animSeqA[animIndex][0] < 39) {
					objectStates[91][9] = -objectStates[91][7] + 3;
				} else {
					objectStates[91][9] = -3;
				}

				objectStates[92][12] = attackY + animSeqA[animIndex][3] * attackScale / 100 + animSeqA[animIndex][5];

				if (isPressed(keyAction | flagMaskK)) {
					pauseState = 1;
					actionFlags = 65536;
				} else {
					pendingLoad--;

					if (pendingLoad <= 0) {
						animIndex = (animIndex + 1) % animSeqA.length;
					}
				}

				// The player can let go of the swing only at swing frames 6 (facing left, left
				// held) or 13 (facing right, right held). Letting go launches at (plus or minus
				// 500, -800).
				if (isHeld(flagMaskM) && bombCount2 == 0 && animIndex == 6) {
					pauseState = 16;
					actionFlags = 0;
					actionKind = 0;
					objectStates[92][14] = -500;
					objectStates[92][15] = -800;
				} else if (isHeld(flagMaskN) && bombCount2 != 0 && animIndex == 13) {
					pauseState = 16;
					actionFlags = 0;
					actionKind = 0;
					objectStates[92][14] = 500;
					objectStates[92][15] = -800;
				} else if (isHeld(flagMaskL) && missileCount == 0) {
					pauseState = 16;
					actionFlags = 0;
					actionKind = 0;
					objectStates[92][14] = 500 * (bombCount2 * 2 - 1);
					objectStates[92][15] = -600;
				}

				break;
			case 16:
				frameId = 1 + bombCount2;
				break;
			case 32:
				if (isHeld(flagMaskK)) {
					// Climbing off the top needs an empty tile two tiles above the anchor, a rope
					// shorter than 21 pixels, and the rope still attached.
					if (probeTile(attackX, attackY - 15 - 30) == 1 && objectStates[91][8] <= 20 && actionFlags == 32768) {
						pauseState = 64;
						actionFlags = 0;
						gaugeValue = 0;
					}
				} else if (isPressed(flagMaskL)) {
					pauseState = 128;
					actionFlags = 0;
				} else if (isHeld(flagMaskM)) {
					bombCount2 = 0;
					frameId = 29;
					objectStates[92][11] = attackX - 2;
				} else if (isHeld(flagMaskN)) {
					bombCount2 = 1;
					frameId = 30;
					objectStates[92][11] = attackX + 1;
				}
				break;
			case 64:
				frameId = 7 + bombCount2;
				// Snaps the feet to a whole tile two tiles above the anchor row. An anchor at y =
				// 100 gives (100 / 15 - 2) * 15 = 75.
				objectStates[92][12] = (attackY / 15 - 2) * 15;
				pauseState = 1;
				break;
			case 128:
			case 131072:
				frameId = 1 + bombCount2;
				break;
			case 256:
				// One reserve refill is allowed per life, if cooldownTable[3][0] is set.
				// extraLifeUsed is cleared only by the refill in case 4.
				if (fadeAlpha < 0 && cooldownTable[3][0] != 0 && extraLifeUsed == 0) {
					fadeAlpha = power + 2;
					extraLifeUsed = 1;
				}

				// gaugeValue counts down the knockback time. The post-decrement means a value of 5
				// gives 6 ticks before the state changes.
				if (gaugeValue-- <= 0 && fadeAlpha >= 0) {
					pauseState = 131072;
				}

				frameId = 31 + bombCount2;
				break;
			case 512:
				objectStates[92][14] = 0;
				objectStates[92][15] = 0;

				// Death sequence: the scene is reset when gaugeValue is 10, and at 0 one continue
				// (coinCount) is spent. With none left the game moves to state 7, otherwise the
				// stage restarts through state 4.
				if (gaugeValue == 10) {
					clearEffects();
					reloadState();
					playEffect(10, 0);
				}

				if (gaugeValue-- <= 0) {
					if (coinCount-- <= 0) {
						gameState = 7;
						coinCount = 0;
					} else {
						gameState = 4;
					}
				}

				if (pauseCursor != 0 || optionCursor != 0 || gaugeValue <= 0) {
					objectStates[92][0] = 2;
				}

				frameId = 33 + bombCount2;
				break;
			default:
				break;
			}

			if (missileCount != 0) {
				missileCount--;
			}

			// Set by the pull and wall checks this tick. It cancels the rope after object physics.
			blockedFlag = 0;

			// rope states
			switch (actionFlags) {
			// Rope action values: 16384 means the rope is extending, 32768 means it is anchored
			// and waiting, and 65536 means the player is pulling or swinging along it. actionKind
			// picks the direction: 4 diagonal, 2 horizontal, 1 vertical.
			case 16384:
				objectStates[91][0] = 1;

				if (pauseState != 16 && pauseState != 128 && pauseState != 131072 && pauseState != 1) {
					objectStates[92][14] = 0;
					objectStates[92][15] = 0;
				}

				gaugeValue = 0;

				if ((pauseState & 0x20094) == 0) {
					pauseState = 1;
				}

				if (actionKind == 4) {
					if (bombCount2 == 0) {
						objectStates[91][4] = 41;
					} else {
						objectStates[91][4] = 37;
					}

					laserMax = bombCount2;
					frameId = 15 + bombCount2;
				}

				if (actionKind == 2) {
					if (pauseState == 4) {
						if (bombCount2 == 0) {
							objectStates[91][4] = 43;
						} else {
							objectStates[91][4] = 35;
						}

						laserMax = 4 + bombCount2;
						frameId = 9 + bombCount2;
					} else {
						if (bombCount2 == 0) {
							objectStates[91][4] = 43;
						} else {
							objectStates[91][4] = 35;
						}

						laserMax = 2 + bombCount2;
						frameId = 11 + bombCount2;
					}
				}

				if (actionKind == 1) {
					objectStates[91][4] = 39;
					laserMax = 6 + bombCount2;
					frameId = 29 + bombCount2;
				}

				// Each extension frame takes 8 bytes of battleBg, starting at the offset
				// bossStats[laserMax][0] for this shot variant. They hold tip x and y, draw
				// offsets, and the clip rectangle. bossStats[laserMax][1] is the frame count.
				cursorX = bossStats[laserMax][0] + animIndex * 8;

				objectStates[91][11] = battleBg[cursorX + 0];
				objectStates[91][12] = battleBg[cursorX + 1];
				objectStates[91][9] = battleBg[cursorX + 2];
				objectStates[91][10] = battleBg[cursorX + 3];
				objectStates[91][5] = battleBg[cursorX + 4];
				objectStates[91][6] = battleBg[cursorX + 5];
				objectStates[91][7] = battleBg[cursorX + 6];
				objectStates[91][8] = battleBg[cursorX + 7];

				animIndex++;

				if (animIndex >= bossStats[laserMax][1]) {
					animIndex = 0;
					actionFlags = 0;
					actionKind = 0;

					// On a miss the rope retracts, and missileCount blocks a new shot for one
					// tick.
					missileCount = 1;
				}

				break;
			case 32768:
				if (pauseState != 8) {
					if (actionKind == 2) {
						if (pauseState == 4) {
							frameId = 9 + bombCount2;
						} else {
							frameId = 13 + bombCount2;
							pauseState = 1;
						}

						if ((isHeld(flagMaskM) && bombCount2 != 0) || (isHeld(flagMaskN) && bombCount2 == 0)) {
							actionFlags = 0;
							actionKind = 0;
						} else if (isPressed(keyAction)) {
							actionFlags = 65536;
						}
					}

					if (actionKind == 1) {
						frameId = 29 + bombCount2;

						if (isHeld(flagMaskM)) {
							bombCount2 = 0;
							frameId = 29;
							objectStates[92][11] = attackX - 2;
						}

						if (isHeld(flagMaskN)) {
							bombCount2 = 1;
							frameId = 30;
							objectStates[92][11] = attackX + 1;
						}

						objectStates[92][14] = 0;
						objectStates[92][15] = 0;

						if (isPressed(flagMaskL)) {
							pauseState = 128;
							actionFlags = 0;
							actionKind = 0;
							break;
						}

						if (isPressed(keyAction | flagMaskK)) {
							actionFlags = 65536;
							// Each new pull on the vertical rope shortens the next swing to 75 per
							// cent of its scale, and the diagonal rope (line 889) to 65 per cent.
							attackScale = attackScale * 75 / 100;
						}
					}

					if (actionKind == 4) {
						frameId = 17 + bombCount2;

						if (isPressed(flagMaskL)) {
							actionFlags = 0;
							actionKind = 0;
							break;
						}

						if ((isHeld(flagMaskM) && bombCount2 == 0) || (isHeld(flagMaskN) && bombCount2 != 0)) {
							pauseState = 8;
							pendingLoad = 1;
							// Converts the current rope height into a swing scale. A 39-pixel rope
							// gives 39 * 57 / 39 = 57.
							attackScale = objectStates[91][8] * 57 / 39;
							break;
						}

						if (isPressed(keyAction | flagMaskK)) {
							actionFlags = 65536;
							attackScale = attackScale * 65 / 100;
						}
					}
				}

				break;
			case 65536:
				if (pauseState != 8) {
					switch (actionKind) {
					case 1:
						// Probes the tiles just left and right of the anchor, 30 pixels up. Bit 2
						// in either result stops the climb.
						bombCount = probeTile(attackX - 1, objectStates[92][12] - 30);
						bombCount |= probeTile(attackX + 1, objectStates[92][12] - 30);

						if ((bombCount & 2) != 0) {
							pauseState = 32;
							actionFlags = 32768;
						} else if (objectStates[91][8] < 20) {
							pauseState = 32;
							actionFlags = 32768;
						} else {
							// Climbs 8 pixels per tick. If that would leave less than 20 pixels of
							// rope, the player is pushed back so exactly 20 remain, for example 16
							// becomes 20.
							objectStates[92][12] -= 8;
							objectStates[91][8] -= 8;

							if (objectStates[91][8] < 20) {
								if (pauseState == 32) {
									objectStates[92][12] += 20 - objectStates[91][8];
									objectStates[91][8] += 20 - objectStates[91][8];
								}

								pauseState = 32;
								actionFlags = 32768;
							}
						}

						frameId = 29 + bombCount2;
						break;
					case 2:
						if (bombCount2 == 0) {
							if (objectStates[91][7] < 15) {
								blockedFlag = 1;
								break;
							}

							// The horizontal pull also moves 8 pixels per tick and stops at 15
							// pixels of rope. Facing right, the clip and draw offsets move with
							// the player so the far end stays in place.
							objectStates[92][11] -= 8;
							objectStates[91][7] -= 8;

							if (objectStates[91][7] < 15) {
								objectStates[92][11] += 15 - objectStates[91][7];
								objectStates[91][7] += 15 - objectStates[91][7];
								blockedFlag = 1;
							}
						} else {
							if (objectStates[91][7] < 15) {
								blockedFlag = 1;
								break;
							}

							objectStates[92][11] += 8;
							objectStates[91][9] += 8;
							objectStates[91][5] += 8;
							objectStates[91][7] -= 8;

							if (objectStates[91][7] < 15) {
								objectStates[92][11] -= 15 - objectStates[91][7];
								objectStates[91][9] -= 15 - objectStates[91][7];
								objectStates[91][5] -= 15 - objectStates[91][7];
								objectStates[91][7] += 15 - objectStates[91][7];
								blockedFlag = 1;
							}
						}

						break;
					case 4:
						objectStates[91][0] = 1;
						objectStates[92][14] = 0;
						objectStates[92][15] = 0;
						gaugeValue = 0;
						lastInput = 2;

						objectStates[91][4] = animFrames[animIndex][0];
						frameId = animFrames[animIndex][1];
						bombCount2 = animFrames[animIndex][6];

						if (pendingLoad <= 0) {
							pendingLoad = animFrames[animIndex][7];
						}

						objectStates[91][5] = 0;
						objectStates[91][6] = 0;
						objectStates[91][7] = images[animFrames[animIndex][0]].getWidth();
						objectStates[91][8] = images[animFrames[animIndex][0]].getHeight() * attackScale / 100 + 3;

						objectStates[91][11] = attackX;
						objectStates[91][12] = attackY;

						objectStates[91][10] = 0;

						if (animFrames[animIndex][0] < 39) {
							objectStates[91][9] = -objectStates[91][7] + 3;

							objectStates[92][11] = attackX + animFrames[animIndex][2] * attackScale / 100;
						} else {
							objectStates[91][9] = -3;
							objectStates[92][11] = attackX + animFrames[animIndex][2] * attackScale / 100;
						}

						objectStates[92][12] = attackY + animFrames[animIndex][3] * attackScale / 100 + animFrames[animIndex][5];

						// The swing shrinks by 3 each tick until the scale drops to 20 or below.
						// After that, reaching frame 3 or 10 turns the swing into a vertical hang.
						if (attackScale <= 20) {
							if (animIndex == 3 || animIndex == 10) {
								pauseState = 32;
								actionFlags = 32768;
								actionKind = 1;

								if (bombCount2 == 0) {
									objectStates[92][11] = attackX - 2;
								} else {
									objectStates[92][11] = attackX + 2;
								}
							}
						} else {
							attackScale -= 3;
						}

						if (isHeld(flagMaskM) && bombCount2 == 0 && animIndex == 6) {
							pauseState = 16;
							actionFlags = 0;
							actionKind = 0;
							objectStates[92][14] = -500;
							objectStates[92][15] = -800;
						}

						if (isHeld(flagMaskN) && bombCount2 != 0 && animIndex == 13) {
							pauseState = 16;
							actionFlags = 0;
							actionKind = 0;
							objectStates[92][14] = 500;
							objectStates[92][15] = -800;
						}

						if (isPressed(flagMaskL)) {
							pauseState = 128;
							actionFlags = 0;
							actionKind = 0;
						}

						pendingLoad--;

						if (pendingLoad <= 0) {
							animIndex = (animIndex + 1) % animFrames.length;
						}

						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}

			// Consumes the cancel key so it acts only once.
			frame &= ~keyCancel;

			if (actionFlags == 0) {
				objectStates[91][0] = 0;
			}

			if (pauseCursor == 0) {
				updateSprite(92);
			}

			// The player frame is written last, after every branch that may have changed it.
			// Columns 9 and 10 come from battleScripts for that frame.
			objectStates[92][4] = frameId;
			objectStates[92][9] = battleScripts[frameId][0];
			objectStates[92][10] = battleScripts[frameId][1];
			fadeTimer = 0;

			updateObjects();
			updateEntities();

			continueCount = 0;

			for (cursorX = 0; cursorX < enemyCount2 + 5; cursorX++) {
				if (animTable2[cursorX][1] != 0) {
					// bullets against objects
					for (actorType = 0; actorType < 5; actorType++) {
						// Shots cannot hit objects whose definition type is 2 or 4 (the doors and
						// pickups handled below) or objects that are disabled.
						if (enemyStates[actorType][1] != 0 && actorDefs[animTable2[cursorX][2]][0] != 2 && actorDefs[animTable2[cursorX][2]][0] != 4 && animTable2[cursorX][0] != 0) {
							// Weapon 3 shots get a 6-pixel margin. The box covers the segment from
							// last tick's position to this one, so fast shots cannot pass through
							// an object between ticks.
							if (enemyStates[actorType][0] == 3) {
								cellIndex = 6;
							} else {
								cellIndex = 0;
							}

							if (objectStates[86 + actorType][11] > enemyStates[actorType][4]) {
								bulletCount = enemyStates[actorType][4];
								enemyCount = objectStates[86 + actorType][11] + cellIndex;
							} else {
								bulletCount = objectStates[86 + actorType][11] - cellIndex;
								enemyCount = enemyStates[actorType][4];
							}

							if (objectStates[86 + actorType][12] > enemyStates[actorType][5]) {
								hitCount = enemyStates[actorType][5];
								comboCount = objectStates[86 + actorType][12] + cellIndex;
							} else {
								hitCount = objectStates[86 + actorType][12] - cellIndex;
								comboCount = enemyStates[actorType][5];
							}

							int mode = enemyStates[actorType][6];

							// State 4 objects use the second size pair in actorDefs, columns 5 and
							// 6, instead of 3 and 4.
							if (animTable2[cursorX][3] == 4) {
								cellIndex = 2;
							} else {
								cellIndex = 0;
							}

							// Object box: x within plus or minus the half width, y from the base
							// up by the height. The base y is the bottom edge.
							itemCount = objectStates[animTable2[cursorX][4]][11] - actorDefs[animTable2[cursorX][2]][3 + cellIndex];
							bossTimer = objectStates[animTable2[cursorX][4]][11] + actorDefs[animTable2[cursorX][2]][3 + cellIndex];
							killCount = objectStates[animTable2[cursorX][4]][12] - actorDefs[animTable2[cursorX][2]][4 + cellIndex];
							probeBottom = objectStates[animTable2[cursorX][4]][12];

							if (bulletCount <= bossTimer && enemyCount >= itemCount && hitCount <= probeBottom && comboCount >= killCount) {

								if (stageId == 15 && healthCount == 2 && animTable2[cursorX][2] == 34) {
									animTable2[cursorX][0] = 0;
									objectStates[animTable2[cursorX][4]][0] = 0;
									eventFlags[bagIndex] |= 4;
								}

								if (stageId == 18 && healthCount == 3 && animTable2[cursorX][2] == 34) {
									animTable2[cursorX][0] = 0;
									objectStates[animTable2[cursorX][4]][0] = 0;
									eventFlags[bagIndex] |= 4;
								}

								// Bit 1 or bit 4 in column 12 makes an object ignore shots.
								if ((animTable2[cursorX][12] & 5) == 0) {
									cellIndex = 0;

									// Type 42 is hit only below its top 32 pixels, with the top
									// edge moved down 3 pixels. A hit outside that zone counts as
									// deflected.
									if (animTable2[cursorX][2] == 42) {
										killCount += 3;
										probeBottom -= 32;

										if (bulletCount <= bossTimer && enemyCount >= itemCount && hitCount <= probeBottom && comboCount >= killCount) {
											cellIndex = 0;
										} else {
											cellIndex = 1;
										}
									} else if (actorDefs[animTable2[cursorX][2]][15] != 0) {
										cellIndex = 1;
									}

									if (cellIndex == 0) {
										// A shot is used up unless defenseData[weapon][5] is set.
										// Against type 42 it is always used up.
										if (defenseData[healthCount][5] == 0 || animTable2[cursorX][2] == 42) {
											enemyStates[actorType][1] = 0;
											objectStates[86 + actorType][0] = 0;
										}

										animTable2[cursorX][11] -= defenseData[enemyStates[actorType][0]][0];
										animTable2[cursorX][18] = 10;
										animTable2[cursorX][3] = 256;

										if (animTable2[cursorX][11] <= 0) {
											if (animTable2[cursorX][2] == 22) {
												// Type 22 records the facing of the shot that
												// finished it instead of being knocked back.
												animTable2[cursorX][10] = mode;
											} else {
												animTable2[cursorX][12] = 1;

												if (animTable2[cursorX][14] == 0) {
													objectStates[animTable2[cursorX][4]][15] = -400;
													objectStates[animTable2[cursorX][4]][14] = 300 * (mode * 2 - 1);
													animTable2[cursorX][10] = 1 - mode;

													updateSprite(animTable2[cursorX][4]);
												}
											}
										}
									} else {
										// A deflected shot flies back the other way and is pushed
										// with vertical speed 1800.
										objectStates[86 + actorType][14] *= -1;
										objectStates[86 + actorType][15] = 1800;
										enemyStates[actorType][1] = 0;
										playEffect(13, 0);
									}
								}
							}
						}
					}

					// player against objects
					objectContact: {
						// Objects in states 512 or 256 cannot touch the player.
						if (animTable2[cursorX][0] == 1 && animTable2[cursorX][3] != 512 && animTable2[cursorX][3] != 256) {
							// Standing on a type-36 platform: the player rides it 21 pixels above
							// its base.
							if (animTable2[cursorX][2] == 36 && fadeAlpha >= 0 && animTable2[cursorX][20] != 0) {
								continueCount = 1;

								if (pauseState != 4) {
									pauseState = 1;
								}

								objectStates[92][12] = objectStates[animTable2[cursorX][4]][12] - 21;
								playerY = objectStates[92][12];
							}

							if ((pauseState & 0x300) == 0) {
								if ((animTable2[cursorX][3] == 4 && actorDefs[animTable2[cursorX][2]][5] == -1) || (animTable2[cursorX][12] & 4) != 0) {
									break objectContact;
								}

								if (animTable2[cursorX][3] == 4) {
									cellIndex = 2;
								} else {
									cellIndex = 0;
								}

								itemCount = objectStates[animTable2[cursorX][4]][11] - actorDefs[animTable2[cursorX][2]][3 + cellIndex];
								bossTimer = objectStates[animTable2[cursorX][4]][11] + actorDefs[animTable2[cursorX][2]][3 + cellIndex];
								killCount = objectStates[animTable2[cursorX][4]][12] - actorDefs[animTable2[cursorX][2]][4 + cellIndex];
								probeBottom = objectStates[animTable2[cursorX][4]][12];

								if (pauseState == 4) {
									cellIndex = 13;
								} else {
									cellIndex = 28;
								}

								// The player box is 14 pixels wide (plus or minus 7). It is 28
								// pixels tall, or 13 in state 4.
								if (objectStates[92][11] - 7 <= bossTimer && objectStates[92][11] + 7 >= itemCount && objectStates[92][12] - cellIndex <= probeBottom && objectStates[92][12] >= killCount) {
									switch (actorDefs[animTable2[cursorX][2]][0]) {
									case 0:
									case 1:
										// Definition types 0 and 1 are solid or harmful objects.
										// Column 12 set to 0 means standable, and column 13 means
										// it can be landed on.
										if ((pauseState != 8 && (actionFlags != 65536 || actionKind != 4)) || actorDefs[animTable2[cursorX][2]][10] != 1) {
											if (actorDefs[animTable2[cursorX][2]][12] == 0) {
												if (actorDefs[animTable2[cursorX][2]][13] != 0 && animTable2[cursorX][20] != 2 && (pauseState & 0x20097) != 0) {
													// A platform that is not carrying the player hurts
													// when touched from its side. damageLatch keeps one
													// contact from costing more than one point.
													if (animTable2[cursorX][2] == 36 && animTable2[cursorX][20] == 0 && animTable2[cursorX][9] - 10 < playerY && animTable2[cursorX][3] != 4 && animTable2[cursorX][3] != 1024) {
														resetCombo();

														if (damageLatch == 0) {
															// fadeAlpha acts as the remaining hit points. Below
															// 0 a life is lost.
															fadeAlpha--;
															pauseState = 256;
															cooldown = 5;
															playEffect(9, 0);
														}

														if (fadeAlpha >= 0) {
															cooldown2 = 10;
															bombCount2 = 0;
															gaugeValue = 1;

															if (animTable2[cursorX][8] < playerX) {
																objectStates[92][11] -= 2;
															} else {
																objectStates[92][11] += 2;
															}

															objectStates[92][12] = objectStates[animTable2[cursorX][4]][12] - 21;
														}
													}

													// Lands the player on top, stops all motion, and
													// reverses a jump that was heading into it.
													if (fadeAlpha >= 0) {
														if ((actionFlags & 0x18000) == 0) {
															continueCount = 1;

															if ((pauseState & 0x20010) != 0) {
																objectStates[92][14] *= -1;
																updateSprite(92);
															}

															if (pauseState != 4) {
																pauseState = 1;
															}

															animTable2[cursorX][15] = 1;

															if (animTable2[cursorX][2] == 38) {
																if (animTable2[cursorX][20] == 0) {
																	if (animTable2[cursorX][8] < playerX) {
																		objectStates[92][11] -= 2;
																	} else {
																		objectStates[92][11] += 2;
																	}
																}

																animTable2[cursorX][20] = 1;
															}

															objectStates[92][14] = 0;
															objectStates[92][15] = 0;

															if (animTable2[cursorX][2] == 36) {
																animTable2[cursorX][20] = 1;
																break;
															}

															objectStates[92][12] = objectStates[animTable2[cursorX][4]][12];
														}

														break;
													}

													if (animTable2[cursorX][2] == 36) {
														cooldown2 = 20;
														gaugeValue = 5;
														bombCount2 = 0;
														objectStates[92][15] = -800;
														objectStates[92][14] = 500 * (1 - bombCount2 * 2);
														updateSprite(92);
													}
												}

												break;
											}

											// actorType is reused as a flag meaning "this contact
											// hurts". A stomp from more than 14 pixels above
											// either hurts (column 9 is 0) or bounces the player
											// off.
											actorType = 0;

											if (pauseState != 8 && (actionFlags != 65536 || actionKind != 4)) {
												if ((pauseState & 0x20090) != 0) {
													if (objectStates[animTable2[cursorX][4]][12] - objectStates[92][12] > 14) {
														if (actorDefs[animTable2[cursorX][2]][9] == 0) {
															actorType = 1;
														} else if ((animTable2[cursorX][12] & 1) == 0) {
															pauseState = 131072;
															objectStates[animTable2[cursorX][4]][14] = 0;
															objectStates[animTable2[cursorX][4]][15] = 0;
															animTable2[cursorX][18] = 10;
															animTable2[cursorX][3] = 256;
															objectStates[92][15] = -800;
															objectStates[92][14] = 500 * (bombCount2 * 2 - 1);
															updateSprite(92);
														}
													} else {
														actorType = 1;
													}
												} else {
													actorType = 1;
												}
											} else if (cooldownTable[3][3] != 0 && actorDefs[animTable2[cursorX][2]][10] == 0) {
												if (animTable2[cursorX][3] != 256 && (animTable2[cursorX][12] & 1) == 0) {
													animTable2[cursorX][11] -= 3;
													animTable2[cursorX][18] = 10;
													animTable2[cursorX][3] = 256;

													if (animTable2[cursorX][2] == 3 || animTable2[cursorX][2] == 14) {
														objectStates[animTable2[cursorX][4]][15] = -400;
														objectStates[animTable2[cursorX][4]][14] = 300 * (bombCount2 * 2 - 1);
														animTable2[cursorX][10] = 1 - bombCount2;
														updateSprite(animTable2[cursorX][4]);
													}
												}
											} else {
												actorType = 1;
											}

											// Damage counts only when cooldown2 is 0. The
											// knockback points away from the object, except for
											// types 31 and 32, which keep the current facing.
											if (actorType != 0 && cooldown2 == 0) {
												if (actorDefs[animTable2[cursorX][2]][12] == 1) {
													if (pauseState == 8) {
														if (actorDefs[animTable2[cursorX][2]][10] == 2) {
															fadeAlpha--;
															cooldown2 = 20;
														}
													} else {
														fadeAlpha--;
														cooldown2 = 20;
													}
												}

												resetCombo();
												pauseState = 256;
												gaugeValue = 5;
												cooldown = 5;
												objectStates[92][15] = -800;

												if (animTable2[cursorX][2] != 31 && animTable2[cursorX][2] != 32) {
													cellIndex = objectStates[92][11] - objectStates[animTable2[cursorX][4]][11];

													if (bombCount2 == 0) {
														if (cellIndex < 0) {
															bombCount2 = 1;
														}
													} else if (cellIndex > 0) {
														bombCount2 = 0;
													}
												}

												objectStates[92][14] = 500 * (1 - bombCount2 * 2);

												updateSprite(92);
												playEffect(9, 0);
											}

											break;
										}

										if (animTable2[cursorX][3] != 256 && (animTable2[cursorX][12] & 1) == 0) {
											if (cooldownTable[3][3] != 0) {
												animTable2[cursorX][11] -= 3;
											}

											animTable2[cursorX][18] = 10;
											animTable2[cursorX][3] = 256;
											objectStates[animTable2[cursorX][4]][15] = -400;
											objectStates[animTable2[cursorX][4]][14] = 300 * (bombCount2 * 2 - 1);
											animTable2[cursorX][10] = 1 - bombCount2;

											updateSprite(animTable2[cursorX][4]);
										}

										break;
									case 2:
										// doors
										if (pauseState == 1 && isPressed(flagMaskK)) {
											// For doors, animTable2[obj][3] indexes a row of
											// bulletPaths: column 0 is the kind, column 1 the
											// target stage, column 2 the target entry point.
											actorType = animTable2[cursorX][3];

											if (bulletPaths[actorType][0] == 1) {
												currentStage = effectSheet[cursorX][7];

												// A door to another stage reloads through the
												// transition. A door within this stage reuses the
												// stage and only moves to entry point actorType.
												if (bulletPaths[actorType][1] != stageId) {
													effectA = 2;
													effectB = 0;

													stageId = bulletPaths[actorType][1];

													cameraZoom = bulletPaths[actorType][2];
												} else {
													cameraZoom = actorType;
													effectA = 2;
													effectB = 4;
												}

												nextScene = 4;
												gameState = 10;

												// Returns at once: the object tables were just
												// cleared, so the loop must not touch them again.
												clearObjectTable();
												reloadState();

												return;
											}

											// Kind 2 doors need column 8 to be 0 or bossHp to be
											// 0. Stages 42, 46 and 44 also need their key or
											// object condition.
											if (bulletPaths[actorType][0] == 2 && (bulletPaths[actorType][8] == 0 || bossHp == 0)) {
												cellIndex = 0;

												if (stageId == 42 && keyCollected[0] == 0) {
													cellIndex = 1;
												}

												if (stageId == 46 && keyCollected[1] == 0) {
													cellIndex = 1;
												}

												if (stageId == 44 && animTable2[1][0] != 0) {
													cellIndex = 1;
												}

												if (cellIndex == 0) {
													stageId = bulletPaths[actorType][1];
													cameraZoom = bulletPaths[actorType][2];
													nextScene = 2;
													gameState = 0;

													clearObjectTable();
													reloadState();

													return;
												}
											}
										}

										break;
									case 4:
										applyPickup(cursorX);

										break;
									case 5:
										// Talk triggers: effectSheet column 7 names an animTable
										// event. It re-arms when its column 5 is 0 and its kind is
										// not 2, and fires with the up input only when armed and
										// of kind 1.
										if (effectSheet[cursorX][7] != 0) {
											cellIndex = effectSheet[cursorX][7];

											if (animTable[cellIndex][5] == 0 && animTable[cellIndex][3] != 2) {
												animTable[cellIndex][6] = 0;
											}

											if (animTable[cellIndex][6] == 0 && animTable[cellIndex][3] == 1 && isPressed(flagMaskK)) {
												currentStage = (short) cellIndex;
												effectA = 2;
												effectB = 3;
												nextScene = 8;
												gameState = 0;
											}
										}

										break;
									default:
										break;
									}
								} else if (actorDefs[animTable2[cursorX][2]][0] == 5 && cursorX < enemyCount2 && effectSheet[cursorX][7] != 0) {
									cellIndex = effectSheet[cursorX][7];

									if (animTable[cellIndex][5] == 0 && animTable[cellIndex][3] != 2) {
										animTable[cellIndex][6] = 0;
									}
								}
							}
						}

						// events triggered by distance
						if (cursorX < enemyCount2 && effectSheet[cursorX][7] != 0) {
							cellIndex = effectSheet[cursorX][7];

							// Kind 2 events fire by distance: they trigger inside radius
							// effectSheet[obj][6] and re-arm outside it.
							if (animTable[cellIndex][3] == 2) {
								if (effectSheet[cursorX][6] > distanceToPlayer(cursorX) && animTable[cellIndex][6] == 0) {
									currentStage = (short) cellIndex;
									effectA = 2;
									effectB = 3;
									nextScene = 8;
									gameState = 0;

									// This break leaves only the object loop. The rest of the tick
									// still runs while the cut-scene is pending.
									break;
								}

								if (effectSheet[cursorX][6] < distanceToPlayer(cursorX) && animTable[cellIndex][5] == 0) {
									animTable[cellIndex][6] = 0;
								}
							}
						}

						// Once the stage's key condition holds, type-55 objects are switched to
						// state 4096.
						if (stageId == 42 && keyCollected[0] == 1 && animTable2[cursorX][2] == 55) {
							animTable2[cursorX][3] = 4096;
						}

						if (stageId == 46 && keyCollected[1] == 1 && animTable2[cursorX][2] == 55) {
							animTable2[cursorX][3] = 4096;
						}

						if (stageId == 44 && animTable2[1][0] == 0 && animTable2[cursorX][2] == 55) {
							animTable2[cursorX][3] = 4096;
						}
					}
				}
			}

			if ((pauseState & 0x300) == 0 && cooldown2 == 0) {
				for (cursorX = 0; cursorX < animSlots.length; cursorX++) {
					if (animSlots[cursorX][1] != 0) {
						cellIndex = 30;

						if (pauseState == 4) {
							cellIndex = 15;
						}

						// Projectile box against the player: 8 pixels wide (plus or minus 4), 3
						// pixels tall, with the player height 30 (15 in state 4). It is only
						// checked when the player is not invulnerable and not in the 256 or 512
						// states.
						if (objectStates[92][11] - 7 <= objectStates[80 + cursorX][11] + 4 && objectStates[92][11] + 7 >= objectStates[80 + cursorX][11] - 4 && objectStates[92][12] - cellIndex <= objectStates[80 + cursorX][12] + 3 && objectStates[92][12] - 3 >= objectStates[80 + cursorX][12]) {
							// On stage 48 any projectile hit kills outright, because fadeAlpha is
							// set to -1.
							if (stageId == 48) {
								resetCombo();
								pauseState = 256;
								fadeAlpha = -1;
								gaugeValue = 5;
								cooldown = 5;
								cooldown2 = 20;
								objectStates[92][15] = -800;
								objectStates[92][14] = 500 * (animSlots[cursorX][6] * 2 - 1);
								bombCount2 = 1 - animSlots[cursorX][6];

								updateSprite(92);
								playEffect(9, 0);

								break;
							}

							// Each ammo point reflects one projectile back and costs no health. A
							// still projectile is given speed 600 in the facing direction.
							if (ammo > 0) {
								ammo--;
								objectStates[80 + cursorX][14] *= -1;

								if (objectStates[80 + cursorX][14] == 0) {
									objectStates[80 + cursorX][14] = 600 * (bombCount2 * 2 - 1);
								}

								objectStates[80 + cursorX][15] = 600;

								animSlots[cursorX][1] = 0;

								break;
							}

							animSlots[cursorX][1] = 0;
							objectStates[80 + cursorX][0] = 0;

							resetCombo();
							pauseState = 256;
							fadeAlpha--;
							gaugeValue = 5;
							cooldown = 5;
							cooldown2 = 20;
							objectStates[92][15] = -800;
							objectStates[92][14] = 500 * (animSlots[cursorX][6] * 2 - 1);
							bombCount2 = 1 - animSlots[cursorX][6];

							updateSprite(92);
							playEffect(9, 0);

							break;
						}
					}
				}
			}

			for (cursorX = 0; cursorX < 5; cursorX++) {
				// Shots with defenseData[weapon][6] of 0 stop on walls. A swept tile sample whose
				// first result is not 1 removes the shot.
				if (defenseData[healthCount][6] == 0 && enemyStates[cursorX][1] != 0) {
					enemyCount = enemyStates[cursorX][4] / 15;
					itemCount = objectStates[86 + cursorX][11] / 15;
					comboCount = enemyStates[cursorX][5] / 15;
					killCount = objectStates[86 + cursorX][12] / 15;

					enemyTypes = sampleCollision(enemyCount, comboCount, itemCount, killCount);

					if (enemyTypes[0] != 1) {
						enemyStates[cursorX][1] = 0;
						objectStates[86 + cursorX][0] = 0;
					}
				}
			}

			for (cursorX = 0; cursorX < animSlots.length; cursorX++) {
				if (animSlots[cursorX][0] != 2 && animSlots[cursorX][1] != 0) {
					enemyCount = animSlots[cursorX][4] / 15;
					itemCount = objectStates[80 + cursorX][11] / 15;
					comboCount = animSlots[cursorX][5] / 15;
					killCount = objectStates[80 + cursorX][12] / 15;

					enemyTypes = sampleCollision(enemyCount, comboCount, itemCount, killCount);

					if (enemyTypes[0] != 1) {
						animSlots[cursorX][1] = 0;
						objectStates[80 + cursorX][0] = 0;
					}
				}
			}

			// walls in front of the player
			int facing;
			// A moving player faces the direction of motion, and a still one keeps bombCount2. dir
			// is -1 or +1.
			if (objectStates[92][14] == 0) {
				facing = bombCount2;
			} else if (objectStates[92][14] < 0) {
				facing = 0;
			} else {
				facing = 1;
			}

			int dir = facing * 2 - 1;
			enemyCount = objectStates[92][11] + 7 * dir;
			// Probes the tile 7 pixels ahead at body height. A probe result of exactly 1 means the
			// tile is clear.
			comboCount = objectStates[92][12] - 15 + objectStates[92][12] % 15;
			bombCount = probeTile(enemyCount, comboCount);

			if (actionFlags == 0 && (pauseState & 0x20138) == 0 && bombCount != 1 && (pauseCursor == 0 || (bombCount & 0x80) == 0)) {
				// Snaps the player back to the centre of the column behind the blocked tile.
				// Moving right at x = 55 gives (55 - 7) / 15 * 15 + 7 = 52.
				objectStates[92][11] = (objectStates[92][11] - 7 * dir) / 15 * 15 + 7;
			}

			if (bombCount != 1 && actionFlags == 65536 && actionKind == 2) {
				blockedFlag = 1;
			}

			bombCount |= probeTile(enemyCount, comboCount - 15);

			if (pauseState != 8 && (actionFlags != 65536 || actionKind != 4)) {
				bombCount |= probeTile(enemyCount, comboCount + 15);

				// Step-up logic: when the tile ahead has bit 2, a clear tile one column beyond
				// lets the player be moved a further column forward.
				if ((bombCount & 2) != 0 && pauseState != 32 && ((actionFlags != 65536 && actionFlags != 32768) || actionKind != 1)) {
					objectStates[92][11] = (objectStates[92][11] - 7 * dir) / 15 * 15 + 7;
					enemyCount = objectStates[92][11] - 16 * dir;

					if (probeTile(enemyCount, comboCount) == 1) {
						enemyCount = objectStates[92][11];
						bombCount = probeTile(enemyCount, comboCount);

						if (bombCount == 2) {
							objectStates[92][11] = (objectStates[92][11] - 15 * dir) / 15 * 15 + 7 + 7;
						}
					}
				}
			} else if ((bombCount & 2) != 0) {
				// A wall hit during a swing knocks the player back away from it.
				resetCombo();
				pauseState = 256;
				gaugeValue = 5;
				cooldown = 5;
				objectStates[92][15] = -800;
				objectStates[92][11] = (objectStates[92][11] - 7 * dir) / 15 * 15 + 7;
				objectStates[92][14] = -500 * dir;

				updateSprite(92);
			}

			// ground under the player
			enemyCount = (objectStates[92][11] - 2) / 15;
			itemCount = (objectStates[92][11] + 2) / 15;
			comboCount = objectStates[92][12] / 15;
			bombCount = 0;
			cellIndex = itemCount - enemyCount + 1;

			// Falling below the map's last row starts the death sequence, and the player is
			// treated as falling.
			if (comboCount < mapHeight2) {
				for (cursorX = 0; cursorX < cellIndex; cursorX++) {
					bombCount |= probeTile((enemyCount + cursorX) * 15, comboCount * 15);
				}
			} else {
				if (pauseState != 512) {
					resetCombo();
					objectStates[92][0] = 2;
					pauseState = 512;
					gaugeValue = 10;
					optionCursor = 1;
				}

				bombCount = 1;
			}

			if (bombCount != 1 && probeTile(objectStates[92][11], objectStates[92][12] - 15 - 15) == 2) {
				bombCount = 1;
			}

			// Tiles with bit 0x80 clip the sprite height by how far below y = 630 the player is
			// (42 tiles) and halve sideways speed. pauseCursor marks the player as inside.
			if ((bombCount & 0x80) != 0 && (pauseState & 8) == 0 && (actionFlags != 65536 || actionKind != 4)) {
				objectStates[92][2] = 10;
				objectStates[92][7] = images[objectStates[92][4]].getWidth();

				cursorX = images[objectStates[92][4]].getHeight() - (objectStates[92][12] - 630);

				if (cursorX < 0) {
					cursorX = 0;
				}

				objectStates[92][8] = cursorX;
				objectStates[92][14] = 0;

				if (actionFlags != 32768 && actionFlags != 65536) {
					if (pauseState == 2) {
						objectStates[92][14] = 300 * (bombCount2 * 2 - 1);
					}

					objectStates[92][15] = 50;

					pauseState = 1;

					updateSprite(92);
				} else {
					objectStates[92][15] = 0;
				}

				pauseCursor = 1;

				bombCount = 1;
			} else {
				objectStates[92][2] = 2;
				pauseCursor = 0;
			}

			// A result of 1 means nothing underneath. Outside the jump states this starts a fall.
			// While anchored, it turns the rope into a swing.
			if (bombCount == 1 && (pauseState & 0x68) == 0 && pauseCursor == 0) {
				if (actionFlags != 32768 && actionFlags != 65536) {
					if (continueCount == 0) {
						if ((pauseState & 0x20311) != 0) {
							updateRecoil();
						} else {
							pauseState = 128;
							gaugeValue = 0;
							objectStates[92][14] = 0;
							objectStates[92][15] = 0;
							objectStates[92][12] += 10;
						}
					}
				} else if (pauseState != 512) {
					if (actionKind == 1) {
						objectStates[92][14] = 0;
						objectStates[92][15] = 0;
						pauseState = 1;
					} else if (actionFlags != 65536 || actionKind != 4) {
						if (actionKind == 4) {
							attackScale = objectStates[91][8] * 57 / 39;
						} else {
							// Converts the horizontal rope length to a swing scale: 49 pixels
							// gives 65.
							attackScale = objectStates[91][7] * 65 / 49;
						}

						pauseState = 8;
						actionKind = 4;
						pendingLoad = 1;
						missileCount = 1;
					}
				}

				enemyCount = (objectStates[92][11] - 2) / 15;
				itemCount = (objectStates[92][11] + 2) / 15;
				comboCount = objectStates[92][12] / 15;
				cellIndex = itemCount - enemyCount + 1;
				bombCount = 0;

				if (comboCount < mapHeight2) {
					for (cursorX = 0; cursorX < cellIndex; cursorX++) {
						bombCount |= probeTile((enemyCount + cursorX) * 15, comboCount * 15);
					}
				} else {
					comboCount = mapHeight2 - 1;
					bombCount = 1;
				}
			}

			// Hazard bits: 0x420 costs 1 point and 0x840 costs 3. When points are already below 0
			// the death sequence starts instead.
			if ((bombCount & 0xc60) != 0 && pauseState != 512) {
				if (fadeAlpha < 0) {
					resetCombo();
					pauseState = 512;
					gaugeValue = 10;
				} else {
					resetCombo();
					pauseState = 256;

					if ((bombCount & 0x420) != 0) {
						fadeAlpha--;
					} else {
						fadeAlpha -= 3;
					}

					gaugeValue = 5;
					cooldown = 5;
					cooldown2 = 20;
					objectStates[92][15] = -800;
					objectStates[92][14] = 500 * (1 - bombCount2 * 2);

					updateSprite(92);
					playEffect(9, 0);

					bombCount = 1;
				}
			}

			// Bits 0x108 bounce the player up with vertical speed -1150.
			if ((bombCount & 0x108) != 0 && (pauseState & 0x68) == 0 && (actionFlags != 65536 || actionKind != 4) && fadeAlpha >= 0) {
				if (actionFlags != 0) {
					resetCombo();
				}

				pauseState = 131072;
				objectStates[92][15] = -1150;
				objectStates[92][14] = 500 * (bombCount2 * 2 - 1);

				bombCount = 1;
			}

			if (bombCount != 1 && (pauseState & 0x68) == 0 && actionFlags != 65536) {
				if ((bombCount & 2) == 0) {
					// Landing: the feet are snapped to the tile boundary, and the player is lifted
					// one tile if that tile is not solid and the head has room.
					if (probeTile(objectStates[92][11], objectStates[92][12] - 15 - 15) != 2) {
						if (probeTile(objectStates[92][11], objectStates[92][12] - 15) != 2) {
							cursorX = objectStates[92][12] % 15;

							if (cursorX != 0) {
								objectStates[92][12] -= cursorX;
							}

							actorType = 0;

							if (pauseState != 512) {
								if (fadeAlpha < 0) {
									resetCombo();
									pauseState = 512;
									gaugeValue = 10;
								} else if ((pauseState & 0x20191) != 0) {
									// Keeps the knockback going while it is still moving upward.
									if (pauseState == 256 && objectStates[92][15] < 0) {
										actorType = 1;
									} else {
										pauseState = 1;

										objectStates[92][14] = 0;
										objectStates[92][15] = 0;
									}
								}
							}

							if (pauseState != 512 && actorType == 0) {
								bombCount = probeTile(objectStates[92][11], objectStates[92][12] - 15);

								if (bombCount != 1 && bombCount != 2 && probeTile(objectStates[92][11], objectStates[92][12] - 15 - 15) != 2) {
									objectStates[92][12] -= 15;
								}
							}
						} else {
							updateRecoil();
						}
					} else {
						updateRecoil();
					}
				} else {
					updateRecoil();
				}
			}

			// On stages 51 and up that are multiples of 3, coming within 2 tiles of either side
			// edge leaves the stage.
			if (stageId >= 51 && stageId % 3 == 0 && (objectStates[92][11] < 30 || objectStates[92][11] > (mapWidth - 2) * 15)) {
				nextScene = 3;
				gameState = 15;

				clearObjectTable();
				reloadState();
			}

			// Stages 40 and 45 are joined vertically: falling past y = 630 on 40 enters 45, and
			// rising above 30 on 45 returns to entry 4 of 40.
			if (stageId == 40 && objectStates[92][12] > 630) {
				stageId = 45;
				cameraZoom = 0;
				nextScene = 2;
				gameState = 0;

				clearObjectTable();
				reloadState();
			}

			if (stageId == 45 && objectStates[92][12] < 30) {
				stageId = 40;
				cameraZoom = 4;
				nextScene = 2;
				gameState = 0;

				clearObjectTable();
				reloadState();
			}

			if (stageId == 49 && objectStates[92][12] < 60) {
				currentStage = 46;
				nextScene = 4;
				gameState = 10;

				effectA = 9;
				effectB = 22;

				reloadState();
			}

			if (actionFlags == 16384) {
				// The rope tip offsets are relative to the player until here, then turned into
				// world positions.
				objectStates[91][11] += objectStates[92][11];
				objectStates[91][12] += objectStates[92][12];
				playerY = objectStates[92][12];
			}

			// rope tip against the map
			if (actionFlags == 16384) {
				// The tip segment starts at frame 2. From then on lastX and lastY keep the
				// previous tip, so the sample below sweeps from the old tip to the new one.
				if (animIndex == 2) {
					if (actionKind == 2) {
						lastX = objectStates[91][11] - (bombCount2 * 2 - 1) * 2;
						lastY = objectStates[91][12];
					}

					if (actionKind == 4) {
						lastX = objectStates[91][11] - (bombCount2 * 2 - 1) * 2;
						lastY = objectStates[91][12] + 2;
					}

					if (actionKind == 1) {
						lastX = objectStates[91][11];
						lastY = objectStates[91][12] + 2;
					}
				}

				enemyCount = lastX / 15;
				itemCount = objectStates[91][11] / 15;
				// The 30-pixel offset matches the one the rope sprite carries. Its positions are
				// 30 pixels below map y.
				comboCount = (lastY - 30) / 15;
				killCount = (objectStates[91][12] - 30) / 15;

				enemyTypes = sampleCollision(enemyCount, comboCount, itemCount, killCount);

				// Bits 0xf04 anchor the rope, and bits 0x7a cancel it. sampleCollision returns the
				// tile hit and its pixel position in entries 1 and 2.
				if ((enemyTypes[0] & 0xf04) != 0) {
					actionFlags = 32768;
					objectStates[92][14] = 0;
					objectStates[92][15] = 0;
					cellIndex = bossStats[laserMax][0];

					cursorX = Math.abs(battleBg[cellIndex + 0] + objectStates[92][11] - (enemyTypes[1] + 7));
					actorType = Math.abs(battleBg[cellIndex + 1] + objectStates[92][12] - 30 - (enemyTypes[2] + 7));

					switch (laserMax) {
					case 0:
					case 1:
						// The scale comes from the distance from shoulder to hooked tile centre,
						// as a percentage of 39 and capped at 100. dx = 30 and dy = 48 give 78 *
						// 100 / 2 / 39 = 100.
						attackScale = (cursorX + actorType) * 100 / 2 / 39;

						if (attackScale > 100) {
							attackScale = 100;
						}

						cellIndex = bossStats[laserMax][0] + 40;

						objectStates[91][12] = battleBg[cellIndex + 1] * attackScale / 100;
						objectStates[91][11] = objectStates[91][12] * (bombCount2 * -2 + 1) + (bombCount2 * 2 - 1) * 13;
						objectStates[91][9] = battleBg[cellIndex + 2] * attackScale / 100;
						objectStates[91][10] = battleBg[cellIndex + 3] * attackScale / 100;

						if (bombCount2 == 0) {
							objectStates[91][5] = battleBg[cellIndex + 4] * attackScale / 100;
						} else {
							objectStates[91][5] = 53 + battleBg[cellIndex + 2] * attackScale / 100;
						}

						objectStates[91][6] = battleBg[cellIndex + 5] * attackScale / 100;
						objectStates[91][7] = battleBg[cellIndex + 6] * attackScale / 100;
						objectStates[91][8] = battleBg[cellIndex + 7] * attackScale / 100;

						break;
					case 2:
					case 3:
					case 4:
					case 5:
						attackScale = (cursorX + 6) * 100 / 49;

						if (attackScale > 100) {
							attackScale = 100;
						}

						cellIndex = bossStats[laserMax][0] + 32;

						objectStates[91][11] = battleBg[cellIndex + 0] * attackScale / 100;
						objectStates[91][12] = battleBg[cellIndex + 1];
						objectStates[91][9] = battleBg[cellIndex + 2] * attackScale / 100;
						objectStates[91][10] = battleBg[cellIndex + 3];

						if (bombCount2 == 0) {
							objectStates[91][5] = battleBg[cellIndex + 4] * attackScale / 100;
						} else {
							objectStates[91][5] = 49 + battleBg[cellIndex + 2] * attackScale / 100;
						}

						objectStates[91][6] = battleBg[cellIndex + 5];
						objectStates[91][7] = battleBg[cellIndex + 6] * attackScale / 100;
						objectStates[91][8] = battleBg[cellIndex + 7];

						break;
					case 6:
					case 7:
						attackScale = actorType * 100 / 56;

						if (attackScale > 100) {
							attackScale = 100;
						}

						cellIndex = bossStats[laserMax][0] + 24;

						objectStates[91][11] = battleBg[cellIndex + 0];
						objectStates[91][12] = battleBg[cellIndex + 1] * attackScale / 100;
						objectStates[91][9] = battleBg[cellIndex + 2];
						objectStates[91][10] = battleBg[cellIndex + 3] * attackScale / 100;
						objectStates[91][5] = battleBg[cellIndex + 4];
						objectStates[91][6] = battleBg[cellIndex + 5] * attackScale / 100;
						objectStates[91][7] = battleBg[cellIndex + 6];
						objectStates[91][8] = battleBg[cellIndex + 7] * attackScale / 100;

						break;
					default:
						break;
					}

					objectStates[91][11] += objectStates[92][11];
					objectStates[91][12] += objectStates[92][12];

					attackX = objectStates[91][11];
					attackY = objectStates[91][12];

					// The swing starts on frame 0 when facing left or frame 7 when facing right.
					animIndex = bombCount2 * 7;
					playEffect(18, 0);
				} else if ((enemyTypes[0] & 0x7a) != 0) {
					animIndex = 0;
					actionFlags = 0;
					actionKind = 0;
					missileCount = 1;
					objectStates[91][0] = 0;
				}
			}

			// rope against objects
			if (actionFlags != 0) {
				int ropeSide;

				if (actionFlags == 16384) {
					if (bombCount2 == 0) {
						bulletCount = objectStates[91][11];
						enemyCount = lastX;
					} else {
						bulletCount = lastX;
						enemyCount = objectStates[91][11];
					}

					// While extending, the hit box is the segment between the old and new tips.
					// Once anchored, it is an 8 by 8 box at the anchor.
					ropeSide = bombCount2;

					if (objectStates[91][12] > lastY) {
						hitCount = lastY - 3;
						comboCount = objectStates[91][12] + 2;
					} else {
						hitCount = objectStates[91][12] - 3;
						comboCount = lastY + 2;
					}
				} else {
					ropeSide = 0;
					bulletCount = attackX - 4;
					enemyCount = attackX + 4;
					hitCount = attackY;
					comboCount = attackY + 8;
				}

				hitCount -= 30;
				comboCount -= 30;

				for (cursorX = 0; cursorX < enemyCount2 + 5; cursorX++) {
					if (animTable2[cursorX][1] != 0 && actorDefs[animTable2[cursorX][2]][13] == 0 && (animTable2[cursorX][12] & 4) == 0 && animTable2[cursorX][0] != 0) {
						actorType = 0;
						if (animTable2[cursorX][3] == 4) {
							actorType = 2;
						}
						itemCount = objectStates[animTable2[cursorX][4]][11] - actorDefs[animTable2[cursorX][2]][3 + actorType];
						bossTimer = objectStates[animTable2[cursorX][4]][11] + actorDefs[animTable2[cursorX][2]][3 + actorType];
						killCount = objectStates[animTable2[cursorX][4]][12] - actorDefs[animTable2[cursorX][2]][4 + actorType];
						probeBottom = objectStates[animTable2[cursorX][4]][12];
						if (bulletCount <= bossTimer && enemyCount >= itemCount && hitCount <= probeBottom && comboCount >= killCount) {
							switch (actorDefs[animTable2[cursorX][2]][0]) {
								case 0:
								case 1:
								if (actionFlags == 16384) {
									// Only objects with column 11 set are knocked back by the
									// rope. Every touch also calls resetCombo, which ends the rope
									// action.
									if ((animTable2[cursorX][12] & 1) == 0 && actorDefs[animTable2[cursorX][2]][11] != 0) {
										animTable2[cursorX][18] = 10;
										animTable2[cursorX][3] = 256;
										objectStates[animTable2[cursorX][4]][15] = -400;
										objectStates[animTable2[cursorX][4]][12] -= 4;
										objectStates[animTable2[cursorX][4]][14] = 300 * (ropeSide * 2 - 1);
										animTable2[cursorX][10] = 1 - ropeSide;
										updateSprite(animTable2[cursorX][4]);
									}
									resetCombo();
								}
								else if (animTable2[cursorX][2] != 0) {
									resetCombo();
								}
								break;
								case 4:
								applyPickup(cursorX);
								break;
								default:
								break;
							}
						}
					}
				}

				for (cursorX = 0; cursorX < animSlots.length; cursorX++) {
					if (animSlots[cursorX][1] != 0) {
						itemCount = objectStates[80 + cursorX][11] - 3;
						bossTimer = objectStates[80 + cursorX][11] + 3;
						killCount = objectStates[80 + cursorX][12] - 6;
						probeBottom = objectStates[80 + cursorX][12];

						// Only a rope that is still extending can hit projectiles. Each one is
						// sent back upward with vertical speed 680.
						if (bulletCount <= bossTimer && enemyCount >= itemCount && hitCount <= probeBottom && comboCount >= killCount && actionFlags == 16384) {
							objectStates[80 + cursorX][14] *= -1;

							if (objectStates[80 + cursorX][14] == 0) {
								objectStates[80 + cursorX][14] = 600 * (bombCount2 * 2 - 1);
							}

							objectStates[80 + cursorX][15] = 680;

							animSlots[cursorX][1] = 0;
						}

					}

				}

			}

			// object physics
			for (cursorX = 0; cursorX < (enemyCount2 + 5); cursorX++) {
				if (animTable2[cursorX][1] != 0) {

					actorKind = animTable2[cursorX][4];

					// Column 8 of actorDefs turns physics on. Bit 0 adds wall checks and bit 1
					// lets the object climb up.
					if (actorDefs[animTable2[cursorX][2]][8] != 0) {
						if (objectStates[actorKind][11] < 0) {
							objectStates[actorKind][11] = 0;
						}

						if (objectStates[actorKind][11] > mapWidth * 15) {
							objectStates[actorKind][11] = mapWidth * 15;
						}

						if (objectStates[actorKind][12] < 0) {
							objectStates[actorKind][12] = 0;
						}

						if (objectStates[actorKind][12] > mapHeight2 * 15) {
							objectStates[actorKind][12] = mapHeight2 * 15;
						}

						if ((animTable2[cursorX][12] & 2) == 0 && (actorDefs[animTable2[cursorX][2]][8] & 1) != 0) {
							int objFacing;
							if (objectStates[actorKind][14] == 0) {
								objFacing = animTable2[cursorX][10];
							} else if (objectStates[actorKind][14] < 0) {
								objFacing = 0;
							} else {
								objFacing = 1;
							}

							int objDir = objFacing * 2 - 1;
							enemyCount = objectStates[actorKind][11] + actorDefs[animTable2[cursorX][2]][3] * objDir;
							comboCount = objectStates[actorKind][12] - 15;
							bombCount = probeTile(enemyCount, comboCount);

							if (bombCount != 1) {
								// Snaps against the wall to 2 pixels inside the object's
								// half-width.
								objectStates[actorKind][11] = objectStates[actorKind][11] / 15 * 15 + actorDefs[animTable2[cursorX][2]][3] - 2 * objDir;
							}
						}

						enemyCount = (objectStates[actorKind][11] - actorDefs[animTable2[cursorX][2]][3]) / 15;
						itemCount = (objectStates[actorKind][11] + actorDefs[animTable2[cursorX][2]][3]) / 15;
						comboCount = objectStates[actorKind][12] / 15;
						bombCount = 0;
						cellIndex = itemCount - enemyCount + 1;

						if (comboCount < mapHeight2) {
							for (actorType = 0; actorType < cellIndex; actorType++) {
								bombCount |= probeTile((enemyCount + actorType) * 15, comboCount * 15);
							}
						} else {
							// Objects that fall out of the map are disabled, except type 32, which
							// is put into state 4.
							if (animTable2[cursorX][3] != 512) {
								if (animTable2[cursorX][2] == 32) {
									animTable2[cursorX][3] = 4;
								} else {
									animTable2[cursorX][0] = 0;
								}
							}

							bombCount = 1;
						}

						// Gravity adds 200 per tick, capped at 800. Sideways speed drops by 10 per
						// tick but never below a size of 10, so a thrown object keeps drifting.
						if (bombCount == 1 && animTable2[cursorX][14] == 0) {
							if ((animTable2[cursorX][3] & 0xb18) != 0) {
								objectStates[actorKind][15] += 200;

								if (objectStates[actorKind][15] > 800) {
									objectStates[actorKind][15] = 800;
								}

								if (objectStates[actorKind][14] != 0) {
									if (objectStates[actorKind][14] < 0) {
										objectStates[actorKind][14] += 10;

										if (objectStates[actorKind][14] > -10) {
											objectStates[actorKind][14] = -10;
										}
									} else {
										objectStates[actorKind][14] -= 10;

										if (objectStates[actorKind][14] < 10) {
											objectStates[actorKind][14] = 10;
										}
									}
								}
							} else {
								animTable2[cursorX][3] = 128;
								objectStates[actorKind][14] = 0;
								objectStates[actorKind][15] = 0;
								objectStates[actorKind][12] += 10;
							}

							enemyCount = (objectStates[actorKind][11] - actorDefs[animTable2[cursorX][2]][3]) / 15;
							itemCount = (objectStates[actorKind][11] + actorDefs[animTable2[cursorX][2]][3]) / 15;
							comboCount = objectStates[actorKind][12] / 15;
							cellIndex = itemCount - enemyCount + 1;
							bombCount = 0;

							if (comboCount < mapHeight2) {
								for (actorType = 0; actorType < cellIndex; actorType++) {
									bombCount |= probeTile((enemyCount + actorType) * 15, comboCount * 15);
								}
							} else {
								comboCount = mapHeight2 - 1;
								bombCount = 1;
							}

							// A type-36 platform carrying the player moves the player with it.
							if (animTable2[cursorX][2] == 36 && animTable2[cursorX][20] == 1) {
								objectStates[92][12] = objectStates[actorKind][12] - 21;
							}
						}

						animTable2[cursorX][13] = bombCount;

						if ((animTable2[cursorX][12] & 2) == 0) {
							if ((actorDefs[animTable2[cursorX][2]][8] & 2) != 0 && bombCount != 1) {
								actorType = objectStates[actorKind][12] % 15;

								if (actorType != 0) {
									objectStates[actorKind][12] -= actorType;
								}

								if (animTable2[cursorX][3] == 128 || animTable2[cursorX][3] == 8) {
									animTable2[cursorX][3] = 1;
								}

								if (animTable2[cursorX][3] == 256 && animTable2[cursorX][18] != 10) {
									if (animTable2[cursorX][11] <= 0) {
										animTable2[cursorX][3] = 512;
										animTable2[cursorX][18] = 10;
									} else if (objectStates[actorKind][14] != 0) {
										if (animTable2[cursorX][2] == 0 || animTable2[cursorX][2] == 1) {
											animTable2[cursorX][3] = 1;
											objectStates[actorKind][14] = 0;
											objectStates[actorKind][15] = 0;
										}
									} else {
										if (animTable2[cursorX][18] <= 0) {
											animTable2[cursorX][3] = 1;
											objectStates[actorKind][14] = 0;
											objectStates[actorKind][15] = 0;
										}
									}
								}

								bombCount = probeTile(objectStates[actorKind][11], objectStates[actorKind][12] - 1);

								if (bombCount != 1 && bombCount != 2) {
									objectStates[actorKind][12] -= 15;
								}

								if (animTable2[cursorX][2] == 36 && animTable2[cursorX][20] == 1) {
									objectStates[92][12] = objectStates[actorKind][12] - 21;
								}
							}

							// Keeps an extending rope attached to the player when the platform
							// moves them.
							if (animTable2[cursorX][2] == 36 && animTable2[cursorX][20] == 1 && actionFlags == 16384) {
								objectStates[91][12] += objectStates[92][12] - playerY;
							}
						}
					}
				}
			}

			// Rope blocked this tick. A swing is exempt.
			if (blockedFlag != 0 && pauseState != 8) {
				actionFlags = 0;
				objectStates[91][0] = 0;
			}

			// camera
			enemyCount = objectStates[92][11] - viewX;
			comboCount = objectStates[92][12] - viewY;
			itemCount = attackX - viewX;

			prevViewX = viewX;
			prevViewY = viewY;

			switch (lastInput) {
			case 1:
				// Keeps the player between x = 107 and 133 and at y = 150 in the view. The view
				// moves at most 10 pixels per tick, so a player at x = 160 moves it by 10, not 27.
				if (enemyCount > 133) {
					if (enemyCount - 133 > 10) {
						viewX += 10;
					} else {
						viewX += enemyCount - 133;
					}
				}

				if (enemyCount < 107) {
					if (enemyCount - 107 < -10) {
						viewX -= 10;
					} else {
						viewX += enemyCount - 107;
					}
				}

				if (comboCount > 150) {
					if (comboCount - 150 > 10) {
						viewY += 10;
					} else {
						viewY += comboCount - 150;
					}
				}

				if (comboCount < 150) {
					if (comboCount - 150 < -10) {
						viewY -= 10;
					} else {
						viewY += comboCount - 150;
					}
				}

				break;
			case 2:
				// While swinging, the camera follows the anchor and keeps it between x = 115 and
				// 125.
				if (itemCount > 125) {
					if (itemCount - 125 > 10) {
						viewX += 10;
					} else {
						viewX += itemCount - 125;
					}
				}

				if (itemCount < 115) {
					if (115 - itemCount > 10) {
						viewX -= 10;
					} else {
						viewX += itemCount - 115;
					}
				}

				if (animIndex - 1 < 0) {
					int lastFrame = animSeqA.length - 1;
				}
				break;
			default:
				break;
			}

			if (viewX < 0) {
				viewX = 0;
			}

			// Clamps the 240 by 210 view inside the map. A map narrower than 16 tiles would give a
			// negative x.
			if (viewX + 240 > mapWidth * 15) {
				viewX = mapWidth * 15 - 240;
			}

			if (viewY < 0) {
				viewY = 0;
			}

			if (viewY + 210 > mapHeight2 * 15) {
				viewY = mapHeight2 * 15 - 210;
			}

			// Keeps the player one tile from the left edge and one column from the right. Hitting
			// an edge during a swing ends it.
			if (objectStates[92][11] < 15) {
				objectStates[92][11] = 15;

				if (pauseState == 8 || (actionFlags == 65536 && actionKind == 4)) {
					resetCombo();
				}
			}

			if (objectStates[92][11] > (mapWidth - 1) * 15) {
				objectStates[92][11] = (mapWidth - 1) * 15;

				if (pauseState == 8 || (actionFlags == 65536 && actionKind == 4)) {
					resetCombo();
				}
			}

			if (objectStates[92][12] < 0) {
				objectStates[92][12] = 0;

				if (actionFlags != 0) {
					resetCombo();
				}
			}

			if (objectStates[92][12] > mapHeight2 * 15) {
				objectStates[92][12] = mapHeight2 * 15;

				if (actionFlags != 0) {
					resetCombo();
				}
			}

			playerX = objectStates[92][11];
			playerY = objectStates[92][12];

			if (actionFlags != 0) {
				savedX = objectStates[91][11];
				savedY = objectStates[91][12];
			}

			for (cursorX = 0; cursorX < 5; cursorX++) {
				enemyStates[cursorX][2] = objectStates[86 + cursorX][11];
				enemyStates[cursorX][3] = objectStates[86 + cursorX][12];
			}

			for (cursorX = 0; cursorX < enemyCount2 + 5; cursorX++) {
				if (animTable2[cursorX][1] != 0) {
					actorType = animTable2[cursorX][4];

					if (actorType != 0) {
						animTable2[cursorX][8] = objectStates[actorType][11];
						animTable2[cursorX][9] = objectStates[actorType][12];
					}

					actorType = animTable2[cursorX][5];

					if (actorType != 0) {
						animTable2[cursorX][21] = objectStates[actorType][11];
						animTable2[cursorX][22] = objectStates[actorType][12];
					}
				}
			}

			for (cursorX = 0; cursorX < animSlots.length; cursorX++) {
				animSlots[cursorX][2] = objectStates[80 + cursorX][11];
				animSlots[cursorX][3] = objectStates[80 + cursorX][12];
			}

			// world to screen coordinates
			objectStates[92][11] = playerX - viewX;
			objectStates[92][12] = playerY - viewY;
			objectStates[91][11] = savedX - viewX;
			objectStates[91][12] = savedY - viewY;

			for (cursorX = 0; cursorX < 5; cursorX++) {
				objectStates[86 + cursorX][11] = enemyStates[cursorX][2] - viewX;
				// Shots are drawn 30 pixels lower than map y. Any shot whose screen position
				// leaves 0 to 240 on either axis is removed.
				objectStates[86 + cursorX][12] = enemyStates[cursorX][3] - viewY + 30;

				if (objectStates[86 + cursorX][11] < 0 || objectStates[86 + cursorX][11] > 240 || objectStates[86 + cursorX][12] < 0 || objectStates[86 + cursorX][12] > 240) {
					enemyStates[cursorX][1] = 0;
					objectStates[86 + cursorX][0] = 0;
				}
			}

			for (cursorX = 0; cursorX < enemyCount2 + 5; cursorX++) {
				if (animTable2[cursorX][1] != 0) {
					actorType = animTable2[cursorX][4];

					if (actorType != 0) {
						objectStates[actorType][11] = animTable2[cursorX][8] - viewX;
						objectStates[actorType][12] = animTable2[cursorX][9] - viewY;
					}

					actorType = animTable2[cursorX][5];

					if (actorType != 0) {
						objectStates[actorType][11] = animTable2[cursorX][21] - viewX;
						objectStates[actorType][12] = animTable2[cursorX][22] - viewY;
					}
				}
			}

			for (cursorX = 0; cursorX < animSlots.length; cursorX++) {
				objectStates[80 + cursorX][11] = animSlots[cursorX][2] - viewX;
				objectStates[80 + cursorX][12] = animSlots[cursorX][3] - viewY + 30;

				if (objectStates[80 + cursorX][11] < 0 || objectStates[80 + cursorX][11] > 240 || objectStates[80 + cursorX][12] < 0 || objectStates[80 + cursorX][12] > 240) {
					animSlots[cursorX][1] = 0;
					objectStates[80 + cursorX][0] = 0;
				}
			}

			scrollMap();

			refreshHud();

			// Stage 49 countdown: the seconds drop once per 10 ticks and reaching zero starts the
			// death sequence. countdownTicks starts at 1, so the first second lasts 9 ticks.
			if (stageId == 49 && animTable[30][6] == 1) {
				labels[12] = new StringBuffer("距离爆炸还有").append(countdownSecs).append("秒").toString();

				if (countdownTicks++ % 10 == 0) {
					if (countdownSecs > 0) {
						countdownSecs--;
					} else if (pauseState != 512) {
						resetCombo();
						pauseState = 512;
						gaugeValue = 10;
						optionCursor = 1;
					}
				}

				objectStates[129][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[129][4]])) / 2;

				objectStates[128][0] = 1;
				objectStates[129][0] = 1;
			}

			if (isPressed(keyOk)) {
				frame &= ~keyOk;

				// Opens the pause menu only during play and not while dying. The key is consumed
				// first, so it does not reach the menu as well.
				if (nextScene == 2 && gameState == 3 && pauseState != 512) {
					setSoftKey(1, "确定");
					setSoftKey(2, "返回");

					nextScene = 996;
					cursor2 = 0;

					menu.stopCurrent();

					clearEffects();
					reloadState();

					playEffect(8, 0);
				}
			}

			break;
		}
		case 4:
			clearObjectTable();

			if (pauseState == 512) {
				// After a death, health and ammo are refilled. ammo starts from
				// cooldownTable[1][0] and is raised to 3 or 5 by upgrades, with the later check
				// taking priority.
				fadeAlpha = power + 2;

				ammo = cooldownTable[1][0];

				if (cooldownTable[1][1] != 0) {
					ammo = 3;
				}

				if (cooldownTable[1][2] != 0) {
					ammo = 5;
				}

				extraLifeUsed = 0;
			}

			refreshHud();

			// Resets the stage 49 countdown to 60 seconds.
			countdownSecs = 60;
			countdownTicks = 1;

			nextScene = 11;
			softKeyMode = 5;
			fromScreen = 2;
			mapHeight = 2;

			break;

		case 5:
			clearObjectTable();
			prepareMenu();

			labels[10] = "暂停";

			objectStates[95][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[95][4]])) / 2;

			objectStates[94][0] = 1;
			objectStates[95][0] = 1;

			gameState = 6;

			break;
		case 6:
			setSoftKey(1, "开始");
			setSoftKey(2, null);

			// Blinks the pause label: hidden for 4 of every 10 frames.
			if (frameCounter % 10 >= 6) {
				objectStates[95][0] = 0;
			} else {
				objectStates[95][0] = 1;
			}

			if (isPressed(keyOk)) {
				objectStates[94][0] = 0;
				objectStates[95][0] = 0;

				gameState = 3;

				setSoftKey(1, "菜单");
				setSoftKey(2, "射绳");

				playEffect(8, 0);

				// Music resumes unless stage 48's event 28 is active.
				if (bossParts[4] != -1 && (stageId != 48 || animTable[28][6] == 0)) {
					startBgm(bossParts[4], 1);
				}

				frame &= ~keyOk;
			}

			break;
		case 7:
			clearObjectTable();

			setSoftKey(1, null);
			setSoftKey(2, null);

			loadObjectTable(loadResource("biob", 278));

			objectStates[104][12] = 105;
			objectStates[105][12] = 105 + screenGraphics.getFont().getHeight() * 3;
			objectStates[105][11] = 88;
			objectStates[106][12] = 105 + screenGraphics.getFont().getHeight() * 2;
			objectStates[107][12] = 105 + screenGraphics.getFont().getHeight() * 3;
			objectStates[107][11] = 142;
			objectStates[111][12] = 105 + screenGraphics.getFont().getHeight() * 2 + 2;

			texts[0] = new String(loadText("biot", 80));

			showText(texts[0], 1);

			objectStates[104][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[104][4]])) / 2;
			objectStates[106][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[106][4]])) / 2;

			gameState = 8;

			break;
		case 8:
			// The cursor x position stores the choice: 60 means continue and 114 means quit.
			if (isPressed(flagMaskM) && objectStates[111][11] != 60) {
				objectStates[111][11] = 60;

				playEffect(8, 0);
			}

			if (isPressed(flagMaskN) && objectStates[111][11] != 114) {
				objectStates[111][11] = 114;

				playEffect(8, 0);
			}

			if (isPressed(keyDown2)) {
				if (objectStates[111][11] == 60) {
					// Continuing gives 3 continues and full health. eventFlags keeps only bits 0
					// and 2.
					coinCount = 3;
					fadeAlpha = power + 2;

					for (cursorX = 0; cursorX < eventFlags.length; cursorX++) {
						eventFlags[cursorX] &= 5;
					}

					nextScene = 3;
					gameState = 15;
				} else {
					nextScene = 1;
					gameState = 0;

					returnToTitle();
				}

				playEffect(8, 0);
			}

			break;
		default:
			break;
		}

	}

}
