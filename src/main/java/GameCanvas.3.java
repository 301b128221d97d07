import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
	/** BGMを操作する変数。 */
	public MidiPlayer menu = new MidiPlayer(6, soundFiles);
	/** インスタンス参照用の変数。 */
	public Bionic bionic;

	public static Timer timer;
	/** フレーム数をカウントする変数。 */
	private static int frameCounter, frameTicks;
	/** 画面描画用のGraphics変数。 */
	private static Graphics screenGraphics;
	/** ダブルバッファリングを使う場合のGraphics変数。 */
	private static Graphics backBuffer;
	private static Graphics barGraphics;

	/** ゲームの描画先範囲を決める変数。 */
	private static int cameraX, cameraY, offsetX, offsetY;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** ゲームのシーンを分岐させる為の変数。 */
	private static int nextScene;
	/** 今何処のゲーム状態を遊んでいるかを把握する為の変数。 */
	private static int gameState, fromScreen, mapHeight, effectB, softKeyMode;
	/** 表示用の各種画像群。 */
	private static Image[] images = null;
	/** バッファ用画像。 */
	private static Image bufferImage, barImage;
	/** 進捗表示用のフラグ群。 */
	private static byte flags;
	/** 読み込み進捗用の変数。 */
	private static int progressTotal, lives, progressDone, loadProgress;
	/** 表示テキスト。 */
	private String[] labels = null;
	/** ゲームの管理テーブルの内容を設定する為の変数達。 */
	private static int[][] objectStates = new int[136][20];
	/** 設定値。[1]はBGMのオン(0)/オフ(2)。 */
	public static byte[] keyBuffer = new byte[4];
	/** セーブデータ書き出し用バッファ。 */
	private static byte[] saveData = new byte[64];
	private static int cooldown = 0;
	private static int cursorX;
	private static int actorType;
	private static int cellIndex;
	/** 乱数生成器。 */
	private static Random random;
	/** アプリ実行継続フラグ */
	private static boolean running = true;
	private static boolean musicOn = true;
	/** 終了画面の背景画像。 */
	private Image exitImage;
	private MenuView menuView;
	/** 説明画面から戻る先のシーン。 */
	private int returnScene;
	/** 一時停止前の状態。 */
	private int savedScene;
	private String savedLeftLabel;
	private String savedRightLabel;
	private int pausedMusic;
	private int pausedMusicMode;
	/** オプションメニューのカーソル位置。 */
	private byte menuCursor;
	/** 「保存成功」表示中フラグ。 */
	private boolean saveNotice;
	private int saveNoticeTimer;
	private String[] menuItems;
	private final byte lastMenuItem;
	/** 次の描画時にレイアウトを初期化するフラグ。 */
	boolean needsInit;
	private static int errorCode;
	private static String baseUrl;
	public static int keyState = 0;
	/** 読み込み表示開始済みフラグ。 */
	private boolean dirty;
	static int frameCount;
	private static short[][] animTable;
	byte[] codes;
	public static int frame;
	public static int upKeyMask = 131078;// 方向キー上
	public static int downKeyMask = 524672;// 方向キー下
	public static int leftKeyMask = 65552;
	public static int rightKeyMask = 262176;
	public static int softRightKeyMask = 4196352;
	public static int fireKeyMask = 1049088;
	public static int keyBit64 = 64;
	private static int bagIndex = 0;
	private static byte[] eventFlags = new byte[20];
	private static int stageId;
	private static short[] bossParts;
	private static int coinCount;
	private static int gold;
	private static int power;
	private static byte[][] cooldownTable = new byte[4][5];
	static byte[] buffer;
	static int[] scratch = new int[256];
	static int[] cosTable = new int[512], tanTable = new int[512];
	public static int keyUp = 131072;
	public static int keyDown = 524288;
	public static int keyLeft = 65536;
	public static int keyRight = 262144;
	public static int keyFire = 1048576;
	public static int keyBit16 = 16;
	public static int keyBit128 = 128;
	public static int keyBit256 = 256;
	public static int keySoftLeft = 2097152;
	public static int keySoftRight = 4194304;
	private static int[][] matrixB;
	private static int matrixSize;
	public static int selected;
	String leftLabel, footerText;
	Image cachedImage;
	boolean ready;

	public void startThread() {
		new Thread(this).start();
	}

	/** 画面サイズやバッファ、テーブルの初期化。 */
	private void initLayout() {
		// カメラ設定。
		cameraX = getWidth();
		cameraY = getHeight();
		offsetX = 0;
		offsetY = 0;

		screenGraphics.setColor(0, 0, 0);
		screenGraphics.fillRect((0-offsetX), (0-offsetY), getWidth(), getHeight());
		screenGraphics.setClip(0, 0, 240, 240);
		bufferImage = Image.createImage(255, 225);
		backBuffer = bufferImage.getGraphics();

		barImage = Image.createImage(240, 30);
		barGraphics = barImage.getGraphics();

		// 画像配列作成。
		images = new Image[160];
		matrixB = new int[20][2];
		for (int row = 0; row < matrixB.length; row++) {
			matrixB[row][0] = -1;
			matrixB[row][1] = 0;
		}
		matrixSize = 0;
		selected = 0;
		random = new Random();

		// オブジェクトデータテクスト格納用の変数初期化。
		labels = new String[20];
		// ゲームの画面構成を構築する時に使うデータテーブルの初期化。
		resetTables();

		// ゲームの各画面ロゴテクスト。
		cursorX = 0;
		// Slots 104..107 hold the four logo text lines; their y positions are set just after the
		// loop.
		while (cursorX < 4) {
			objectStates[cursorX + 104][1] = 1;
			objectStates[cursorX + 104][4] = cursorX;
			objectStates[cursorX + 104][5] = 7;
			cursorX += 1;
		}
		objectStates[104][12] = 147;
		objectStates[105][12] = 105;
		objectStates[106][12] = 119;
		objectStates[107][12] = 147;

		nextScene = 0;
		gameState = 5;

		menuView = new MenuView(cameraX, cameraY);
		needsInit = false;
	}

	/** メインループを実行し、例外発生時は内容を表示する。 */
	public void runGame() {
		try {
			runLoop();
		} catch (Exception exception) {
			System.out.println("メインループ内で例外発生！ :: " + exception);
		}
	}

	/**
	 * Left soft key returns to the menu (scene 1). Right soft key loads the exit background and
	 * goes to scene 999; if loading fails the screen stays black.
	 */
	private void handleConfirmExit() {
		if (isPressed(keySoftLeft)) {
			frame &= ~keySoftLeft;
			setSoftKey(1, "确定");
			setSoftKey(2, "退出");
			nextScene = 1;
		} else if (isPressed(keySoftRight)) {
			frame &= ~keySoftRight;
			setSoftKey(1, "确定");
			setSoftKey(2, "退出");
			try {
				exitImage = Image.createImage("/exitbg.png");
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			nextScene = 999;
		}
	}

	private void drawExitConfirm(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, cameraX, cameraY);
		graphics.setColor(-1);
		graphics.drawString("是否退出游戏", 120, 120, 17);
	}

	/**
	 * Left soft key starts ExitTask; right soft key ends the MIDlet straight away.
	 */
	private void handleExitChoice() {
		if (isPressed(keySoftLeft)) {
			frame &= ~keySoftLeft;
			startExitTask();
		} else if (isPressed(keySoftRight)) {
			frame &= ~keySoftRight;
			((MIDlet)bionic).notifyDestroyed();
		}
	}

	private void drawExitImage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, cameraX, cameraY);
		if (exitImage != null) {
			graphics.drawImage(exitImage, cameraX >> 1, cameraY >> 1, 3);
		}
	}

	private void startExitTask() {
		new ExitTask(this).start();
	}

	private void handleSlotSelect() {
		if (isPressed(upKeyMask)) {
			// The pre-decrement writes menuView.page before the clamp, so the page is held between
			// 0 and the last page.
			menuView.page = --menuView.page < 0 ? 0 : menuView.page;
		} else if (isPressed(downKeyMask)) {
			menuView.page = ++menuView.page > menuView.lastHelpPage ? menuView.lastHelpPage : menuView.page;
		} else if (isPressed(keySoftRight)) {
			frame &= ~keySoftRight;
			setSoftKey(1, "确定");
			setSoftKey(2, "退出");
			nextScene = returnScene;
			if (nextScene == 996) {
				setSoftKey(2, "返回");
			}
			menuView.page = 0;
		}
	}

	private void handleSlotCancel() {
		if (isPressed(upKeyMask)) {
			menuView.page = --menuView.page < 0 ? 0 : menuView.page;
		} else if (isPressed(downKeyMask)) {
			menuView.page = ++menuView.page > menuView.lastInfoPage ? menuView.lastInfoPage : menuView.page;
		} else if (isPressed(keySoftRight)) {
			frame &= ~keySoftRight;
			setSoftKey(1, "确定");
			setSoftKey(2, "退出");
			nextScene = 1;
			menuView.page = 0;
		}
	}

	protected void hideNotify() {
		// Already paused: returning here keeps the scene saved before the first pause, so a second
		// hide cannot overwrite it with 994.
		if (nextScene == 994) {
			return;
		}
		frame = 0;
		// When hidden during the 10-second wait, savedScene already holds the scene to return to
		// and must not be replaced by 1888.
		if (nextScene != 1888) {
			savedScene = nextScene;
			savedLeftLabel = leftLabel;
			savedRightLabel = footerText;
			setSoftKey(1, "确定");
			setSoftKey(2, null);
		}
		nextScene = 994;
		menu.stop();
	}

	/** 10秒待ってから一時停止前の状態に戻す。 */
	private void resumeAfterPause() {
		try {
			Thread.sleep(10000L);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}
		frame &= ~keySoftLeft;
		setSoftKey(1, savedLeftLabel);
		setSoftKey(2, savedRightLabel);
		nextScene = savedScene;
		// Music only resumes when BGM is enabled (keyBuffer[1] == 0) and the restored scene is 2
		// or 3.
		if (keyBuffer[1] == 0 && (nextScene == 2 || nextScene == 3)) {
			playMusic(pausedMusic, pausedMusicMode);
		}
	}

	private void drawPauseWait(Graphics graphics) {
		drawBackground(graphics);
		graphics.setColor(-1);
		int centerX = cameraX >> 1;
		int centerY = cameraY >> 1;
		graphics.drawString("请耐心等待", centerX, centerY - MenuView.lineHeight - 2, 17);
		graphics.drawString("大约10秒后", centerX, centerY, 17);
		graphics.drawString("返回游戏。", centerX, centerY + MenuView.lineHeight + 2, 17);
	}

	private void handlePausePrompt() {
		if (isPressed(keySoftLeft)) {
			setSoftKey(1, null);
			setSoftKey(2, null);
			nextScene = 1888;
		}
	}

	/** 上下に帯のある背景を描画する。 */
	private void drawBackground(Graphics graphics) {
		int barHeight = 25;
		graphics.setColor(39168);
		graphics.fillRect(0, 0, cameraX, cameraY);
		graphics.setColor(26112);
		graphics.fillRect(0, 0, cameraX, barHeight);
		graphics.setColor(-1);
		graphics.drawLine(0, barHeight, cameraX, barHeight);
		graphics.setColor(26112);
		graphics.fillRect(0, cameraY - barHeight, cameraX, barHeight);
		graphics.setColor(-1);
		graphics.drawLine(0, cameraY - barHeight, cameraX, cameraY - barHeight);
	}

	private void drawPaused(Graphics graphics) {
		drawBackground(graphics);
		graphics.setColor(-1);
		graphics.drawString("游戏已暂停", cameraX >> 1, cameraY >> 1, 17);
	}

	private void handleSoundToggle() {
		if (isPressed(keySoftLeft | fireKeyMask)) {
			frame &= ~keySoftLeft;
			if (keyBuffer[1] == 0) {
				keyBuffer[1] = 2;
				menu.stop();
			} else {
				keyBuffer[1] = 0;
			}
		} else if (isPressed(keySoftRight)) {
			frame &= ~keySoftRight;
			setSoftKey(1, "确定");
			setSoftKey(2, "退出");
			nextScene = 1;
			gameState = 2;
		}
	}

	private void drawSoundState(Graphics graphics) {
		int centerX = cameraX >> 1;
		int centerY = cameraY >> 1;
		drawBackground(graphics);
		if (keyBuffer[1] == 0) {
			graphics.drawString("音乐：开", centerX, centerY, 17);
		} else if (keyBuffer[1] == 2) {
			graphics.drawString("音乐：关", centerX, centerY, 17);
		}
	}

	private void handleOptionsMenu() {
		if (!saveNotice) {
			if (isPressed(upKeyMask)) {
				// The cursor wraps at both ends: going up from 0 lands on lastMenuItem, and going
				// down past lastMenuItem returns to 0.
				menuCursor = --menuCursor < 0 ? lastMenuItem : menuCursor;
				if (menuCursor == 0) {
					setSoftKey(1, "确定");
				} else {
					setSoftKey(1, "确定");
				}
			} else if (isPressed(downKeyMask)) {
				menuCursor = ++menuCursor > lastMenuItem ? (byte) 0 : menuCursor;
				if (menuCursor == 0) {
					setSoftKey(1, "确定");
				} else {
					setSoftKey(1, "确定");
				}
			} else if (isPressed(keySoftLeft | fireKeyMask)) {
				frame &= ~keySoftLeft;
				switch (menuCursor) {
				case 0:
					// BGMのオンオフ切り替え。
					if (keyBuffer[1] == 0) {
						keyBuffer[1] = 2;
						menu.stop();
						break;
					}
					keyBuffer[1] = 0;
					break;
				case 1:
					setSoftKey(1, null);
					setSoftKey(2, "返回");
					returnScene = nextScene;
					nextScene = 998;
					break;
				case 2:
					// セーブデータを組み立てて保存する。
					saveData[0] = (byte) bagIndex;
					writeInt(gold, saveData, 1, 2);
					saveData[3] = (byte) power;
					saveData[4] = (byte) coinCount;
					cellIndex = 5;
					cursorX = 0;
					while (cursorX < 4) {
						actorType = 0;
						while (actorType < 5) {
							saveData[cellIndex++] = cooldownTable[cursorX][actorType];
							actorType++;
						}
						cursorX++;
					}
					cursorX = 0;
					while (cursorX < 20) {
						saveData[cellIndex++] = eventFlags[cursorX];
						cursorX++;
					}
					saveData[cellIndex++] = (byte) animTable[15][6];
					saveData[cellIndex++] = (byte) animTable[26][6];
					saveData[cellIndex++] = (byte) animTable[36][6];
					saveRecord(saveData, "save_data");
					saveNotice = true;
					saveNoticeTimer = 0;
					break;
				case 3:
					setSoftKey(1, "是");
					setSoftKey(2, "否");
					nextScene = 993;
					break;
				default:
					break;
				}
			} else if (isPressed(keySoftRight)) {
				frame &= ~keySoftRight;
				setSoftKey(1, "菜单");
				setSoftKey(2, "射绳");
				// Music is only restarted for a valid track id, and on stage 48 only while
				// animTable[28][6] is 0.
				if (bossParts[4] != -1 && (stageId != 48 || animTable[28][6] == 0)) {
					playMusic(bossParts[4], 1);
				}
				nextScene = 2;
				gameState = 3;
			}
		}
	}

	private void drawOptionsMenu(Graphics graphics) {
		drawBackground(graphics);
		graphics.setColor(-1);
		graphics.setFont(MenuView.font);
		int lineHeight = MenuView.lineHeight + 5;
		// Centers a five-character-wide column: (screen width - 5 chars) / 2, since - binds
		// tighter than >>.
		int x = cameraX - MenuView.charWidth * 5 >> 1;
		int y = (cameraY >> 1) - lineHeight * 3;
		if (keyBuffer[1] == 0) {
			graphics.drawString(menuItems[0] + "开", x, y, 20);
		} else if (keyBuffer[1] == 2) {
			graphics.drawString(menuItems[0] + "关", x, y, 20);
		}
		for (byte row = 1; row < menuItems.length; row++) {
			graphics.drawString(menuItems[row], x, y + lineHeight * row, 20);
		}
		int arrowX = x - 15;
		graphics.setColor(13056);
		graphics.drawString("→", arrowX, y + lineHeight * menuCursor, 20);
		// The notice counter advances once per paint, so the notice stays for about 21 repaints,
		// roughly two seconds at the loop's pace. While it shows, handleOptionsMenu ignores all
		// input.
		if (saveNotice) {
			saveNoticeTimer++;
			if (saveNoticeTimer > 20) {
				saveNotice = false;
			}
			graphics.setColor(26112);
			graphics.fillRect(0, y, cameraX, MenuView.lineHeight + 10);
			graphics.setColor(-1);
			graphics.drawString("保存成功", cameraX >> 1, y, 17);
		}
	}

	private void drawReturnConfirm(Graphics graphics) {
		drawBackground(graphics);
		graphics.setColor(-1);
		graphics.setFont(MenuView.font);
		graphics.drawString("是否返回主菜单", cameraX >> 1, cameraY >> 1, 17);
	}

	private void handleReturnConfirm() {
		if (isPressed(keySoftLeft)) {
			frame &= ~keySoftLeft;
			nextScene = 1;
			gameState = 0;
		} else if (isPressed(keySoftRight)) {
			frame &= ~keySoftRight;
			setSoftKey(1, "确定");
			setSoftKey(2, "返回");
			nextScene = 996;
			menuCursor = 0;
		}
	}

	/**
	 * Each pass updates the current scene, repaints, then sleeps 100 ms, which gives about 10
	 * frames per second; an interrupt during the sleep ends the loop for good.
	 */
	private void runLoop() {
		long t1 = 0, t2 = 0;
		while (running) {
			// musicOn is set back to true once more than one second has passed since t1 was first
			// recorded; t1 is never reset.
			if (!musicOn) {
				if (t1 == 0) {
					t1 = System.currentTimeMillis();
				}
				t2 = System.currentTimeMillis();
				if (t2 - t1 > 1000L) {
					musicOn = true;
				}
			}
			if (keyBuffer[0x00] == 0x00) {
			}
			if (cooldown != 0) {
				cooldown--;
			}
			frameTicks = 0;
			updateInputState();

			switch (nextScene) {
			case 0:
				updateSubState();
				break;
			case 1:
				updateMenu();
				break;
			case 2:// 状態メイン
				updateState();
				break;
			case 3:// 諸状態
			case 4:
			case 6:
			case 9:
				updateOptions();
				break;
			case 7:
				updateFailure();
				break;
			case 8:
				updateRetry();
				break;
			// Scene 11 counts softKeyMode frames down, then jumps to fromScreen with gameState set
			// to mapHeight. With softKeyMode 1 the switch comes on the second frame.
			case 11:
				if (softKeyMode == 0) {
					nextScene = fromScreen;
					gameState = mapHeight;
				}
				softKeyMode--;
				break;
			// This is the only place running is set to false; the loop exits after this pass's
			// repaint and sleep.
			case -1:// アプリ終了指示。
				running = false;
				bionic.destroyApp(true);
				((MIDlet)bionic).notifyDestroyed();
				break;
			case 993:
				handleReturnConfirm();
				break;
			case 994:
				handlePausePrompt();
				break;
			case 995:
				handleSoundToggle();
				break;
			case 996:
				handleOptionsMenu();
				break;
			case 997:
				handleSlotCancel();
				break;
			case 998:
				handleSlotSelect();
				break;
			case 999:
				handleExitChoice();
				break;
			case 1000:
				handleConfirmExit();
				break;
			case 1888:
				resumeAfterPause();
				break;
			}

			repaint();
			try {
				Thread.sleep(100);
			} catch (Throwable exception) {
				return;
			}

			tick(timer);
		}
	}

	/** フレームごとに進捗表示を更新する。 */
	public void tick(Timer gameTimer) {
		frameTicks++;
		// The counter wraps at 10000 so it never overflows; 10000 is divisible by both 2 and 5, so
		// the even/odd and %5 cadences stay unbroken across the wrap.
		frameCounter = (frameCounter + 1) % 10000;
		if (frameCounter % 2 == 0) {
			if ((flags & 4) != 0) {
				return;
			}
			if ((flags & 2) != 0) {
				flags |= 4;
				// Progress shown is the finished-step share (lives, 0..100) plus the fraction of
				// the current step; the *200/100 doubles it into a bar width of 0..200, so 50%
				// gives 100 pixels, matching the 200-wide frame set in showProgress.
				objectStates[132][7] = (lives + loadProgress / progressTotal) * 200 / 100;
				labels[1] = "" + (lives + loadProgress / progressTotal) + "%";
				objectStates[134][11] = (240 - screenGraphics.getFont().stringWidth(labels[1])) / 2;
				if (frameCounter % 5 == 0) {
					objectStates[133][0] = 0;
				}
				if (frameCounter % 5 >= 3 || objectStates[132][7] == 200) {
					objectStates[133][0] = 1;
				}
				// Bit 4 is a reentrancy guard: it is set before the update and cleared here, and
				// while it is set both tick branches return without work.
				flags &= 0xfffffffb;
			} else if ((flags & 8) != 0) {
				for (int slot = 131; slot < 135; slot++) {
					objectStates[slot][0] = 2;
				}
				flags &= 0xfffffff7;
				return;
			}
		} else if ((flags & 4) == 0 && (flags & 1) != 0) {
			flags |= 4;
			updateDisplay();
			flags &= 0xfffffffb;
		}
	}

	/** 画面描画メソッド。 */
	public void paint(Graphics graphics) {
		// The first Graphics handed to paint is kept and reused for all later drawing and text
		// measuring.
		if (screenGraphics == null) screenGraphics = graphics;
		screenGraphics.setFont(font);
		// 本処理が始まる前に行う初期化処理。
		if (needsInit) initLayout();

		updateDisplay();
		// 描画処理。
		if (ready) drawScene(screenGraphics);
		// リソースを開放。
		if (!ready) {
			if (cachedImage != null) {
				cachedImage = null;
				System.gc();
			}
		}
		switch (nextScene) {
		case 997:
			menuView.drawInfo(screenGraphics);
			break;
		case 998:
			menuView.drawHelp(screenGraphics);
			break;
		case 995:
			drawSoundState(screenGraphics);
			break;
		case 999:
			drawExitImage(screenGraphics);
			break;
		case 1000:
			drawExitConfirm(screenGraphics);
			break;
		case 996:
			drawOptionsMenu(screenGraphics);
			break;
		case 994:
			drawPaused(screenGraphics);
			break;
		case 1888:
			drawPauseWait(screenGraphics);
			break;
		case 993:
			drawReturnConfirm(screenGraphics);
			break;
		}

		// The wait text shows until showProgress first sets dirty.
		if(!dirty){
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawString("请稍候", cameraX>>1, cameraY>>1, Graphics.HCENTER|Graphics.TOP);
		}
		// The clip is widened so the soft-key labels can reach the real screen corners, then
		// narrowed back to the 240x240 game area.
		screenGraphics.setClip(0, 0, getWidth(), getHeight());
		screenGraphics.setColor(255, 255, 255);
		if (leftLabel != null) screenGraphics.drawString(leftLabel, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
		if (footerText != null) screenGraphics.drawString(footerText, getWidth(), getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
		screenGraphics.setClip(0, 0, 240, 240);
	}

	private void updateSubState() {
		switch (gameState) {
		case 0:
			clearObjectTable();
			labels[0x0] = "≫";
			labels[0x2] = "会员认证中です";
			labels[0x3] = "‐ 通信中 ‐";
			// Centers the text in the 240-pixel width by storing (240 - text width) / 2 as its x
			// position.
			objectStates[0x6a][11] = (240 - screenGraphics.getFont().stringWidth(labels[0x2])) / 2;
			objectStates[0x6b][11] = (240 - screenGraphics.getFont().stringWidth(labels[0x3])) / 2;

			gameState = 1;
			objectStates[0x6a][0] = 1;
			objectStates[0x6b][0] = 1;

			// gameState is set to 1 and then straight to 5 in the same pass, so state 1 is never
			// seen by the loop.
			gameState = 5;
			break;
		case 1:
			gameState = 5;
			break;
		case 2:
			clearObjectTable();
			objectStates[0x68][0] = 1;
			objectStates[0x69][0] = 1;
			objectStates[0x6a][0] = 1;
			objectStates[0x6b][0] = 1;
			labels[0x0] = "≫";
			labels[0x1] = "本ｱﾌﾟﾘのご利用には";
			labels[0x2] = "ｶﾌﾟｺﾝﾊﾟｰﾃｨの登録が必要です";
			labels[0x3] = "登録　　　终了";
			objectStates[0x69][11] = (240 - screenGraphics.getFont().stringWidth(labels[0x1])) / 2;
			objectStates[0x6a][11] = (240 - screenGraphics.getFont().stringWidth(labels[0x2])) / 2;
			objectStates[0x6b][11] = (240 - screenGraphics.getFont().stringWidth(labels[0x3])) / 2;
			objectStates[0x68][11] = 66;
			gameState = 3;
			break;
		case 3:
			// The cursor x of 66 or 126 marks the selection; fire acts on whichever is currently
			// held.
			if (isPressed(keyLeft)) objectStates[0x68][11] = 66;
			if (isPressed(keyRight)) objectStates[0x68][11] = 126;
			if (isPressed(keyFire)) {
				if (objectStates[0x68][11] == 66) {
					String[] args = new String[1];
					args[0] = baseUrl + "/i/party/?uid=NULLGWDOCOMO";
				} else {
					nextScene = -1;
				}
			}
			break;
		case 4:
			clearObjectTable();
			objectStates[0x6b][0] = 1;
			labels[0x3] = "通信エラー[" + errorCode + "]";
			objectStates[0x6b][11] = (240 - screenGraphics.getFont().stringWidth(labels[0x3])) / 2;
			if (isPressed(keyFire)) {
				nextScene = -1;
			}
			break;
		case 5:
			nextScene = 1;
			gameState = 0;
			break;
		case 6:
			showError();
			nextScene = 11;
			softKeyMode = 1;
			fromScreen = 1;
			mapHeight = 0;
			break;
		case 7:
			clearObjectTable();
			objectStates[0x68][0] = 1;
			objectStates[0x6a][0] = 1;
			objectStates[0x6b][0] = 1;
			labels[0x0] = "≫";
			labels[0x2] = "通信に失败しました";
			labels[0x3] = "再接続　　　终了";
			objectStates[0x6a][11] = (240 - screenGraphics.getFont().stringWidth(labels[0x2])) / 2;
			objectStates[0x6b][11] = (240 - screenGraphics.getFont().stringWidth(labels[0x3])) / 2;
			objectStates[0x68][11] = 60;
			gameState = 8;
			break;
		case 8:
			if (isPressed(keyLeft)) objectStates[0x68][11] = 60;
			if (isPressed(keyRight)) objectStates[0x68][11] = 131;
			if (isPressed(keyFire)) {
				if (objectStates[0x68][11] == 60) {
					gameState = effectB;
				} else {
					nextScene = -1;
				}
			}
			break;
		}
	}

	/** 進捗バーとテキストを設定して読み込み表示を開始する。 */
	private void showProgress(String s, int i) {
		clearObjectTable();
		objectStates[0x83][0] = 1;
		objectStates[0x83][1] = 2;
		objectStates[0x83][11] = 20;
		objectStates[0x83][12] = 119;
		objectStates[0x83][7] = 200;
		objectStates[0x83][8] = 3;
		objectStates[0x83][5] = 8;

		objectStates[0x84][0] = 1;
		objectStates[0x84][1] = 2;
		objectStates[0x84][11] = 20;
		objectStates[0x84][12] = 119;
		objectStates[0x84][7] = 0;
		objectStates[0x84][8] = 3;
		objectStates[0x84][5] = 2;

		objectStates[0x85][0] = 1;
		objectStates[0x85][1] = 1;
		objectStates[0x85][4] = 0;
		objectStates[0x85][5] = 2;

		objectStates[0x86][0] = 1;
		objectStates[0x86][1] = 1;
		objectStates[0x86][4] = 1;
		objectStates[0x86][5] = 2;

		labels[0] = s;
		labels[1] = "0%";
		objectStates[0x85][11] = (240 - screenGraphics.getFont().stringWidth(labels[0])) / 2;
		objectStates[0x85][12] = 116;
		objectStates[0x86][11] = (240 - screenGraphics.getFont().stringWidth(labels[1])) / 2;
		objectStates[0x86][12] = 143;
		progressDone = 0;
		progressTotal = i;
		lives = 0;
		loadProgress = 0;
		// Bits 1 and 2 enable the display refresh on odd ticks and the bar update on even ticks;
		// advanceProgress and showError rely on these same bits.
		flags |= 3;
		dirty = true;
		repaint();
	}

	private void advanceProgress() {
		menu.stop();
		// Bit 2 is cleared before the counters change and set again after, so a tick running in
		// between never reads half-updated progress.
		flags &= 0xfffffffd;
		progressDone++;
		// Integer division: with progressTotal 3, finishing the first step gives 33 and the second
		// 66. A progressTotal of zero throws ArithmeticException here and in tick.
		lives = (100 * progressDone) / progressTotal;
		loadProgress = 0;
		flags |= 2;
		repaint();
		tick(timer);
	}

	private void showError() {
		loadProgress = 0;
		// Clearing bits 1 and 2 stops the bar updates; bit 8 makes the next even tick hide slots
		// 131..134 once and then clear itself.
		flags &= 0xfffffffc;
		flags |= 8;
		repaint();
		tick(timer);
	}
}
