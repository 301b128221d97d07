import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;



// Full-screen MIDP canvas of the game.
public class GameCanvas extends Canvas implements Runnable {


    /**
     * Seven background tracks come first (positions 0 to 6), then the sound effects from position
     * 7. An entry's position is its index, so inserting or reordering shifts every later index.
     */
    private String[] soundFiles = {
   		 "bgm_battle1.MID",
   		 "bgm_battle2.MID",
   		 "bgm_battle3.MID",
   		 "bgm_boss.MID",
   		 "bgm_clear.MID",
   		 "bgm_map.MID",
   		 "bgm_tyuritu.MID",
   		 "se_bomb.MID",
   		 "se_cursor.MID",
   		 "se_damage.MID",
   		 "se_dead.MID",
   		 "se_item.MID",
   		 "se_laser.MID",
   		 "se_reflection.MID",
   		 "se_slyme.MID",
   		 "se_weapon1.MID",
   		 "se_weapon2.MID",
   		 "se_wire1.MID",
   		 "se_wire2.MID"
    };

    /** BGMを操作する変数。 */
    /**
     * Field initializers run in textual order, so soundFiles must stay declared above this line or
     * the player would receive null.
     */
    public MidiPlayer soundPlayer = new MidiPlayer(6, soundFiles);
    /////////////////////////////////////////////////
    // ユーザーパブリック                          //
    /////////////////////////////////////////////////
    /** インスタンス参照用の変数。 */
    public Bionic bionic;

    public static Timer timer;

    /** フレーム数をカウントする変数。 */
    //帧计数器
    private static int frameCounter;
    /** フレーム数をカウントする変数。 */
    private static int frameTicks;

    public static int skipInput = 0;

    /** 画面描画用のGraphics変数。 */
    private static Graphics screenGraphics;
    /** ダブルバッファリングを使う場合のGraphics変数。 */
    private static Graphics mapBufferGraphics;
    private static Graphics specialTileGraphics;
    /** ゲームの描画先範囲を決める変数。 */
    private static int canvasWidth;
    /** ゲームの描画先範囲を決める変数。 */
    private static int canvasHeight;
    /** ゲームの描画先範囲を決める変数。 */
    private static int offsetX;
    /** ゲームの描画先範囲を決める変数。 */
    private static int offsetY;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** ゲームのシーンを分岐させる為の変数。 */
    //下一交互区域
    private static int currentScene;

    /** 今何処のゲーム状態を遊んでいるかを把握する為の変数。 */
    //游戏状态
    private static int gameState;

    /** 今何処のゲーム状態を遊んでいるかを把握する為の変数。 */
    private static int delayedScene;

    /** 今何処のゲーム状態を遊んでいるかを把握する為の変数。 */
    private static int delayedState;

    private static int callerScene;
    /** 今何処のゲーム状態を遊んでいるかを把握する為の変数。 */
    private static int callerState;

    /** 今何処のゲーム状態を遊んでいるかを把握する為の変数。 */
    private static int delayFrames;

    /** 表示用の各種画像群。 */
    private static Image[] images = null;

    /** バッファ用画像。 */
    private static Image mapBufferImage;
    /** バッファ用画像。 */
    private static Image specialTileImage;
    /** 進捗表示用のフラグ群。 */
    private static byte progressFlags;
    /** 読み込み進捗用の変数。 */
    private static int progressTotal;
    /** 読み込み進捗用の変数。 */
    private static int progressPercent;
    /** 読み込み進捗用の変数。 */
    private static int progressDone;
    /** 読み込み進捗用の変数。 */
    private static int loadProgress;

    /** 表示テキスト。 */
    private String[] labels = null;
    /** ゲームの管理テーブルの内容を設定する為の変数達。 */
    /**
     * 136 object records of 20 ints each. Slot 92 is the object that other actors follow, and slot
     * 93 is used by the guardian for its blinking effect.
     */
    //游戏物件
    // オブジェクトのステート
    /**
     * The 136 rows here line up with the 136 entries of savedVisibility. Resizing one without the
     * other breaks that pairing.
     */
    private static int[][] objectStates = new int[136][20];
    private static int[] savedVisibility = new int[136];

    /** 設定値。[1]はBGMのオン(0)/オフ(2)。 */
    /**
     * Four bytes, the width of one Java int.
     */
    public static byte[] settings = new byte[4];
    private static byte[] settingsSnapshot = new byte[4];

    /** セーブデータ書き出し用バッファ。 */
    private static byte[] saveBuffer = new byte[64];

    private static int cooldown = 0;

    // shared scratch counters; scratchI is also the actor slot the script is working on
    private static int scratchI;
    private static int scratchJ;
    private static int scratchK;
    //当前操作演员类型
    private static int actorKind;

    /** 乱数生成器。 */
    private static Random random;

    /** アプリ実行継続フラグ */
    private static boolean running = true;
    private static boolean logoDone = true;

    /**
     * Size of the game field, the whole screen that the game draws on.
     */
    private final int fieldWidth = 240;
    private final int fieldHeight = 240;
    /**
     * These scene ids are final with constant initializers, so Java treats them as compile-time
     * constants, and the scene switches use them as case labels.
     */
    private final short sceneExitConfirm = 1000;
    private final short sceneExitScreen = 999;

    /**
     * This is null at construction, so any code that draws it before it is assigned must allow for
     * null.
     */
    /** 終了画面の背景画像。 */
    private Image exitImage = null;

    private final short sceneHelp = 998;
    private final short sceneInfo = 997;
    /**
     * This is null until something assigns it, so code that uses it must allow for null.
     */
    private MenuView menuView = null;
    /** 説明画面から戻る先のシーン。 */
    private int returnScene;
    private final short scenePaused = 994;
    /** 一時停止前の状態。 */
    private int savedScene;

    private String savedLeftLabel;
    private String savedRightLabel;

    private int pausedMusic;
    private int pausedMusicMode;
    private final short sceneResumeWait = 1888;
    private final short sceneSoundToggle = 995;
    private final short sceneGameMenu = 996;
    /** オプションメニューのカーソル位置。 */
    private byte menuCursor;
    /** 「保存成功」表示中フラグ。 */
    private boolean saveNotice = false;
    private int saveNoticeTimer;
    /////////////////////////////////////////////////
    // メニュー                                  //
    /////////////////////////////////////////////////
    private String[] menuItems = {
        "声音：",
        "帮助",
        "存储",
        "返回主菜单",
    };
    /**
     * Derived from the array length, so it tracks the menu: four items give 3, the highest valid
     * cursor index. This works only because menuItems is declared above. Instance initializers run
     * in textual order, so moving this line above the array would read a null array and throw a
     * NullPointerException during construction.
     */
    private final byte lastMenuItem = (byte)(menuItems.length - 1);
    private final short sceneReturnConfirm = 993;
    /** 次の描画時にレイアウトを初期化するフラグ。 */
    boolean needsInit = true;
    private static int errorCode;
    private static String baseUrl;
    public static int tablesLoaded = 0;
    private static byte hasSaveData = 0;
    /**
     * Indexed by actor kind, so kinds 0..83 are valid.
     */
    //行为动作脚本
    private static int[][] actionScripts = new int[84][];
    /** 読み込み表示開始済みフラグ。 */
    private boolean progressShown = false;
    private static String[] texts = new String[20];
    private static String[] nodeNames = new String[20];
    private static int targetNode;
    private static short[][] cursorPos;
    private static byte[][] nodeLinks;
    private static byte[] nodeStages;
    private static int cursor;
    private byte[] spriteLayout;
    //帧计数器2
    static int endingFrames;
    private static short[][] eventTable;
    byte[] clearRewards;
    public static int heldKeys;

    // 方向キー上
    /**
     * Combined masks: up or 1 or 2. Down is down or 7 or 8, left is left or 4, right is right or
     * 5, the rope is the right soft key or #, and fire is fire or 9.
     */
    // Key masks combining a key with the number keys that do the same
    public static int inputUp = 131078;
    // 方向キー下
    /**
     * 524672 is keyDown (524288) plus key7 (128) plus key8 (256), so any of
     * the three keys counts as down.
     */
    public static int inputDown = 524672;
    /**
     * 65552 is keyLeft (65536) plus key4 (16).
     */
    public static int inputLeft = 65552;
    /**
     * 262176 is keyRight (262144) plus key5 (32).
     */
    public static int inputRight = 262176;
    /**
     * 4196352 is keySoftRight (4194304) plus keyPound (2048).
     */
    public static int inputRope = 4196352;
    /**
     * 1049088 is keyFire (1048576) plus key9 (512).
     */
    public static int inputFire = 1049088;
    // weapon change
    /**
     * This equals key6 alone, with no direction key.
     */
    public static int inputNextWeapon = 64;

    private static int boxLeft;
    private static int workX;
    private static int workEndX;
    private static int targetRight;
    private static int boxTop;
    private static int workY;
    private static int workEndY;
    private static int targetBottom;
    private static int tileBits;
    private static int[] traceHit;
    private static int mapNode = 0;
    private static byte[] nodeFlags = new byte[20];
    //当前关卡ID
    private static int stageId;
    private static int entryIndex;
    private static short doorLock;
    private static short[] areaHeader;
    private static short[][] doorTable;
    private static byte[][] itemTable;
    private static short eventIndex;
    private static int countdownTicks;
    private static int countdownSecs;
    private static int[] guardianDefeated = new int[2];
    private static int playerState;
    private static int playerFacing;
    private static int stateTimer;
    private static int frameId;
    private static int playerX;
    private static int playerY;
    private static int ropeState;
    //受伤后的无敌时间
    private static int invincibleTimer;
    //站在物体上
    private static int onPlatform;
    private static int sinking;
    private static int hideOnDeath;
    private static int livesLeft;
    private static int experience;
    private static int playerLevel;
    private static int health;
    //按键锁定
    private static int keysLocked;
    private static int slimeState;
    private static byte[] m_lWeaponLevel = new byte[4];
    /**
     * One row of 5 owned-item flags for each of the 4 item groups: weapons, armour, items, others.
     */
    private static byte[][] ownedItems = new byte[4][5];
    private static int stageMode;
    private static int shieldCharges;
    private static int extraLifeUsed;
    private static int weaponIndex;
    private static int[][] shotStates = new int[5][8];
    private static byte[] shotLimits;
    private static int burstIndex;
    private static int burstLeft;
    private static int invincible;
    private static short[] expTable = new short[9];
    private static int ropeDirection;
    private static int ropeVariant;
    private static int animIndex;
    private static int ropeCooldown;
    private static int ropeTipX;
    private static int ropeTipY;
    private static int prevTipX;
    private static int prevTipY;
    private static int anchorX;
    private static int anchorY;
    private static int swingScale;
    private static int blockedFlag;
    private static int frameHold = 0;
    private static int cameraMode;
    private static int enemySetSize;
    private static short[][] actorDefs;
    private static short[] stageBaseFrames;
    private static short[][] stageBaseFramesIndex;
    private static short[][] enemySet;
    private static short[][] spawnAreas;
    /**
     * One row of 27 ints per active slot. [1] marks the slot as live, [2] holds the kind, [3] the
     * state, [4] the object index and [17] the offset to a linked slot.
     */
    //动画表
    /**
     * There are 60 object slots, each a row of 27 ints. m_lObjectInit is also 27 long, and
     * actorVars has one 4-int row per slot, so the slot count and the row width must change
     * together.
     */
    private static int[][] actorSlots = new int[60][27];
    private static byte[] actorFrameOffsets;
    private static short[][] actorFrameOffsetIndex;
    private static int[][] enemyShots = new int[6][7];
    private static short[] coreShotVelocities = new short[18];
    private static byte[][] enemyShotTypes;
    private static byte[][] weaponStats;
    private static short[][] weaponShotVelocities;
    private static byte[][] playerFrameOffsets;
    private static byte[] wireFrames;
    private static short[][] wireFrameRanges;
    private static byte[][] swingFrames;
    private static byte[][] rollFrames;
    private static int[][] actorVars = new int[60][4];
    private static byte[] lookupTable;
    private static int[] m_lObjectInit = new int[27];
    private static byte[] sineTable;
    // number of operands that follow each script opcode
    static byte[] operandCounts;
    /**
     * Shared by all scripts. Its content is valid only between the copy-in and copy-out around a
     * single runScript call.
     */
    //脚本执行时的数据交换区
    static int[] scriptRegisters = new int[256];
    /**
     * The call stack and the value stack of runScript, 512 entries each.
     */
    static int[] callStack = new int[512];
    static int[] valueStack = new int[512];
    private static int viewX;
    private static int viewY;
    private static int prevViewX;
    private static int prevViewY;
    private static int bufferX;
    private static int bufferY;
    private static int prevBufferX;
    private static int prevBufferY;
    // tile bits: 0xff tile number, 0x300 tileset, 0x400 and 0x800 mirroring
    private static short[][] mapTiles;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * The three tileset arrays each hold 4 entries, one per tileset (tile bits 0x300), so a tileset
     * number above 3 would overrun them.
     */
    private static int[] tilesetImages = new int[4];
    private static int[] tilesetPalettes = new int[4];
    private static int[] tilesPerRow = new int[4];
    private static int mapHeaderFlags;

    // Key bit flags, one bit per key code
    public static int keyUp = 131072;
    public static int keyDown = 524288;
    public static int keyLeft = 65536;
    public static int keyRight = 262144;
    public static int keyFire = 1048576;
    public static int keyStar = 1024;
    public static int keyPound = 2048;
    public static int key0 = 1;
    public static int key1 = 2;
    public static int key2 = 4;
    public static int key3 = 8;
    public static int key4 = 16;
    public static int key5 = 32;
    public static int key6 = 64;
    public static int key7 = 128;
    public static int key8 = 256;
    public static int key9 = 512;
    public static int keySoftLeft = 2097152;
    public static int keySoftRight = 4194304;

    /**
     * These hold key states as bitwise ORs of the key* bits, tested against those bits and
     * the input* masks.
     */
    public static int keys = 0;
    public static int previousKeys = 0;
    public static int newKeys = 0;
    public static int latchedKeys = 0;
    public static int inputDelay = 0;
    private static int[][] channelModes = new int[2][3];
    private static int[][] soundSlots;
    private static int effectChannelState;
    public static int musicChannelState = 0;
    String leftLabel;
    String rightLabel;
    /**
     * Cell width and height stay package-private and final, so other classes in the package read
     * them but cannot change them.
     */
    final int cellWidth = 1;
    final int cellHeight = 2;
    /**
     * Resource names kept in a fixed order. Any code that reaches an entry by position depends on
     * this order, so inserting or removing an entry shifts every later index. Add new names at the
     * end unless every index user is updated as well. Some entries are bare numbers rather than
     * file names; they still hold their positions.
     */
    String[] dataFiles = {
        "area_01a.dat"
        , "area_01b.dat"
        , "area_01boss.dat"
        , "area_02a.dat"
        , "area_02b.dat"
        , "area_02boss.dat"
        , "area_03a.dat"
        , "area_03b.dat"
        , "area_03boss.dat"
        , "area_04.dat"
        , "area_04boss.dat"
        , "area_05a.dat"
        , "area_05b.dat"
        , "area_05c.dat"
        , "area_05boss.dat"
        , "area_06a.dat"
        , "area_06b.dat"
        , "area_06boss.dat"
        , "area_07.dat"
        , "area_07boss.dat"
        , "area_08a.dat"
        , "area_08b.dat"
        , "area_08c.dat"
        , "area_08d.dat"
        , "area_08e.dat"
        , "area_08f1.dat"
        , "area_08f2.dat"
        , "area_08f3.dat"
        , "area_08f4.dat"
        , "area_08f5.dat"
        , "area_08f6.dat"
        , "area_08f7.dat"
        , "area_08f8.dat"
        , "area_08boss.dat"
        , "area_09.dat"
        , "area_09boss.dat"
        , "area_10.dat"
        , "area_10boss.dat"
        , "area_11.dat"
        , "area_11boss.dat"
        , "area_12a.dat"
        , "area_12b.dat"
        , "area_12c1.dat"
        , "area_12d.dat"
        , "area_12falseboss.dat"
        , "area_12e.dat"
        , "area_12c2.dat"
        , "area_12g.dat"
        , "area_12h.dat"
        , "area_end01.dat"
        , "area_end02.dat"
        , "area_13a.dat"
        , "area_13b.dat"
        , "area_13c.dat"
        , "area_14a.dat"
        , "area_14b.dat"
        , "area_14c.dat"
        , "area_15a.dat"
        , "area_15b.dat"
        , "area_15c.dat"
        , "area_16a.dat"
        , "area_16b.dat"
        , "area_16c.dat"
        , "door_01a.dat"
        , "door_01b.dat"
        , "door_01boss.dat"
        , "door_02a.dat"
        , "door_02b.dat"
        , "door_02boss.dat"
        , "door_03a.dat"
        , "door_03b.dat"
        , "door_03boss.dat"
        , "door_04.dat"
        , "door_04boss.dat"
        , "door_05a.dat"
        , "door_05b.dat"
        , "door_05c.dat"
        , "door_05boss.dat"
        , "door_06a.dat"
        , "door_06b.dat"
        , "door_06boss.dat"
        , "door_07.dat"
        , "door_07boss.dat"
        , "door_08a.dat"
        , "door_08b.dat"
        , "door_08c.dat"
        , "door_08d.dat"
        , "door_08e.dat"
        , "door_08f1.dat"
        , "door_08f2.dat"
        , "door_08f3.dat"
        , "door_08f4.dat"
        , "door_08f5.dat"
        , "door_08f6.dat"
        , "door_08f7.dat"
        , "door_08f8.dat"
        , "door_08boss.dat"
        , "door_09.dat"
        , "door_09boss.dat"
        , "door_10.dat"
        , "door_10boss.dat"
        , "door_11.dat"
        , "door_11boss.dat"
        , "door_12a.dat"
        , "door_12b.dat"
        , "door_12c1.dat"
        , "door_12d.dat"
        , "door_12falseboss.dat"
        , "door_12e.dat"
        , "door_12c2.dat"
        , "door_12g.dat"
        , "door_12h.dat"
        , "door_end01.dat"
        , "door_end02.dat"
        , "door_13a.dat"
        , "door_13b.dat"
        , "door_13c.dat"
        , "door_14a.dat"
        , "door_14b.dat"
        , "door_14c.dat"
        , "door_15a.dat"
        , "door_15b.dat"
        , "door_15c.dat"
        , "door_16a.dat"
        , "door_16b.dat"
        , "door_16c.dat"
        , "enemy_set_01a_0.dat"
        , "enemy_set_01b_0.dat"
        , "enemy_set_01b_1.dat"
        , "enemy_set_01boss_0.dat"
        , "enemy_set_02a_0.dat"
        , "enemy_set_02b_0.dat"
        , "enemy_set_02boss_0.dat"
        , "enemy_set_03a_0.dat"
        , "enemy_set_03b_0.dat"
        , "enemy_set_03boss_0.dat"
        , "enemy_set_04_0.dat"
        , "enemy_set_04boss_0.dat"
        , "enemy_set_05a_0.dat"
        , "enemy_set_05b_0.dat"
        , "enemy_set_05c_0.dat"
        , "enemy_set_05boss_0.dat"
        , "enemy_set_06a_0.dat"
        , "enemy_set_06b_0.dat"
        , "enemy_set_06boss_0.dat"
        , "enemy_set_07_0.dat"
        , "enemy_set_07boss_0.dat"
        , "enemy_set_08a_0.dat"
        , "enemy_set_08b_0.dat"
        , "enemy_set_08b_1.dat"
        , "enemy_set_08b_2.dat"
        , "enemy_set_08c_0.dat"
        , "enemy_set_08d_0.dat"
        , "enemy_set_08e_0.dat"
        , "enemy_set_08e_1.dat"
        , "enemy_set_08e_2.dat"
        , "enemy_set_08f1_0.dat"
        , "enemy_set_08f2_0.dat"
        , "enemy_set_08f3_0.dat"
        , "enemy_set_08f4_0.dat"
        , "enemy_set_08f5_0.dat"
        , "enemy_set_08f6_0.dat"
        , "enemy_set_08f7_0.dat"
        , "enemy_set_08f8_0.dat"
        , "enemy_set_08boss_0.dat"
        , "enemy_set_09_0.dat"
        , "enemy_set_09boss_0.dat"
        , "enemy_set_10_0.dat"
        , "enemy_set_10boss_0.dat"
        , "enemy_set_11_0.dat"
        , "enemy_set_11boss_0.dat"
        , "enemy_set_12a_0.dat"
        , "enemy_set_12a_1.dat"
        , "enemy_set_12a_2.dat"
        , "enemy_set_12b_0.dat"
        , "enemy_set_12c1_0.dat"
        , "enemy_set_12d_0.dat"
        , "enemy_set_12falseboss_0.dat"
        , "enemy_set_12e_0.dat"
        , "enemy_set_12e_1.dat"
        , "enemy_set_12c2_0.dat"
        , "enemy_set_12g_0.dat"
        , "enemy_set_12h_0.dat"
        , "enemy_set_end01_0.dat"
        , "enemy_set_end02_0.dat"
        , "enemy_set_13a_0.dat"
        , "enemy_set_13b_0.dat"
        , "enemy_set_13c_0.dat"
        , "enemy_set_14a_0.dat"
        , "enemy_set_14b_0.dat"
        , "enemy_set_14c_0.dat"
        , "enemy_set_15a_0.dat"
        , "enemy_set_15b_0.dat"
        , "enemy_set_15c_0.dat"
        , "enemy_set_16a_0.dat"
        , "enemy_set_16b_0.dat"
        , "enemy_set_16c_0.dat"
        , "img_area_01a.dat"
        , "img_area_01b.dat"
        , "img_area_01boss.dat"
        , "img_area_02a.dat"
        , "img_area_02b.dat"
        , "img_area_02boss.dat"
        , "img_area_03a.dat"
        , "img_area_03b.dat"
        , "img_area_03boss.dat"
        , "img_area_04.dat"
        , "img_area_04boss.dat"
        , "img_area_05a.dat"
        , "img_area_05b.dat"
        , "img_area_05c.dat"
        , "img_area_05boss.dat"
        , "img_area_06a.dat"
        , "img_area_06b.dat"
        , "img_area_06boss.dat"
        , "img_area_07.dat"
        , "img_area_07boss.dat"
        , "img_area_08a.dat"
        , "img_area_08b.dat"
        , "img_area_08c.dat"
        , "img_area_08d.dat"
        , "img_area_08e.dat"
        , "img_area_08f1.dat"
        , "img_area_08f2.dat"
        , "img_area_08f3.dat"
        , "img_area_08f4.dat"
        , "img_area_08f5.dat"
        , "img_area_08f6.dat"
        , "img_area_08f7.dat"
        , "img_area_08f8.dat"
        , "img_area_08boss.dat"
        , "img_area_09.dat"
        , "img_area_09boss.dat"
        , "img_area_10.dat"
        , "img_area_10boss.dat"
        , "img_area_11.dat"
        , "img_area_11boss.dat"
        , "img_area_12a.dat"
        , "img_area_12b.dat"
        , "img_area_12c1.dat"
        , "img_area_12d.dat"
        , "img_area_12falseboss.dat"
        , "img_area_12e.dat"
        , "img_area_12c2.dat"
        , "img_area_12g.dat"
        , "img_area_12h.dat"
        , "img_area_end01.dat"
        , "img_area_end02.dat"
        , "img_area_13a.dat"
        , "img_area_13b.dat"
        , "img_area_13c.dat"
        , "img_area_14a.dat"
        , "img_area_14b.dat"
        , "img_area_14c.dat"
        , "img_area_15a.dat"
        , "img_area_15b.dat"
        , "img_area_15c.dat"
        , "img_area_16a.dat"
        , "img_area_16b.dat"
        , "img_area_16c.dat"
        , "img_stage.dat"
        , "img_title.dat"
        , "spr_general_0.dat"
        , "spr_option_0.dat"
        , "spr_option_1.dat"
        , "spr_status.dat"
        , "spr_comm_0.dat"
        , "spr_dialog_0.dat"
        , "spr_equip_0.dat"
        , "spr_stage_clr_0.dat"
        , "clear_item_list.dat"
        , "spr_stage_sel_0.dat"
        , "move_cur_pos.dat"
        , "stage_start.dat"
        , "move_list.dat"
        , "spr_ending_1.dat"
        , "spr_control_0.dat"
        , "spr_game_0.dat"
        , "spr_game_over_0.dat"
        , "enemy_data.dat"
        , "gene_area.dat"
        , "event_list.dat"
        , "sound_priority.dat"
        , "pl_img_offset.dat"
        , "pl_swing.dat"
        , "pl_roll.dat"
        , "enemy_weapon.dat"
        , "player_weapon.dat"
        , "player_wp_speed.dat"
        , "core_bullet_rand_posi.dat"
        , "enemy_img_st.dat"
        , "enemy_img_st_idx.dat"
        , "em_img_offset.dat"
        , "em_img_offset_idx.dat"
        , "wire_img_offset.dat"
        , "wire_img_offset_idx.dat"
        , "tbl_sin.dat"
        , "tbl_tm.dat"
        , "weapon_lim.dat"
        , "exp_tbl.dat"
        , "map_di_spr_0.dat"
        , "title_spr_0.dat"
        , "item_tbl.dat"
        , "code_size.dat"
        , "enemy_ippan.bin"
        , "enemy_ippan2.bin"
        , "306"
        , "enemy_sogeki.bin"
        , "308"
        , "309"
        , "enemy_baria.bin"
        , "enemy_baria2.bin"
        , "312"
        , "313"
        , "enemy_taityou.bin"
        , "315"
        , "316"
        , "enemy_heli.bin"
        , "enemy_kikou.bin"
        , "enemy_bit.bin"
        , "320"
        , "321"
        , "enemy_touteki.bin"
        , "enemy_debu.bin"
        , "324"
        , "enemy_wire.bin"
        , "enemy_kumo.bin"
        , "enemy_syokujin.bin"
        , "enemy_crane.bin"
        , "enemy_crane_chain.bin"
        , "330"
        , "enemy_suihei.bin"
        , "332"
        , "enemy_naname_base.bin"
        , "334"
        , "enemy_ball.bin"
        , "336"
        , "enemy_slyme.bin"
        , "338"
        , "339"
        , "enemy_truck.bin"
        , "enemy_denki.bin"
        , "enemy_floor.bin"
        , "343"
        , "344"
        , "enemy_guard.bin"
        , "enemy_biosol.bin"
        , "347"
        , "enemy_fire.bin"
        , "349"
        , "350"
        , "351"
        , "352"
        , "353"
        , "354"
        , "enemy_sokkin.bin"
        , "enemy_wise.bin"
        , "357"
        , "358"
        , "359"
        , "360"
        , "enemy_item_exp.bin"
        , "362"
        , "363"
        , "364"
        , "365"
        , "366"
        , "367"
        , "368"
        , "369"
        , "370"
        , "371"
        , "372"
        , "373"
        , "374"
        , "375"
        , "376"
        , "377"
        , "378"
        , "379"
        , "380"
        , "381"
        , "enemy_guard_sub.bin"
        , "enemy_explode.bin"
        , "enemy_explode2.bin"
        , "385"
        , "386"
        , "enemy_taityou.bin"
    };
    /**
     * Image names in load order. The blank lines and the group comments only help reading; order
     * alone sets each name's position. "st_0.png" appears both first and again before "st_1.png",
     * so the two copies sit at different positions.
     */
    String[] imageFiles = {
        "st_0.png"
        , "rad_0010_stand1_l.png"
        , "rad_0010_stand1_r.png"
        , "rad_0020_move1_l.png"
        , "rad_0020_move1_r.png"
        , "rad_0020_move2_l.png"
        , "rad_0020_move2_r.png"
        , "rad_0030_sit1_l.png"
        , "rad_0030_sit1_r.png"
        , "rad_0031_sit3_l.png"
        , "rad_0031_sit3_r.png"
        , "rad_0040_throw1_l.png"
        , "rad_0040_throw1_r.png"
        , "rad_0041_pick1_l.png"
        , "rad_0041_pick1_r.png"
        , "rad_0050_throw2_l.png"
        , "rad_0050_throw2_r.png"
        , "rad_0051_pick2_l.png"
        , "rad_0051_pick2_r.png"
        , "rad_0052_swing1_l.png"
        , "rad_0052_swing1_r.png"
        , "rad_0052_swing2_l.png"
        , "rad_0052_swing2_r.png"
        , "rad_0052_swing3_l.png"
        , "rad_0052_swing3_r.png"
        , "rad_0053_swingup1_l.png"
        , "rad_0053_swingup1_r.png"
        , "rad_0053_swingup2_l.png"
        , "rad_0053_swingup2_r.png"
        , "rad_0061_hang_l.png"
        , "rad_0061_hang_r.png"
        , "rad_0070_damage_l.png"
        , "rad_0070_damage_r.png"
        , "rad_0071_dead_l.png"
        , "rad_0071_dead_r.png"
        , "wire_0.png"
        , "wire_1.png"
        , "wire_2.png"
        , "wire_3.png"
        , "wire_4.png"
        , "wire_5.png"
        , "wire_6.png"
        , "wire_7.png"
        , "wire_8.png"
        , "bullet_3way_l.png"
        , "bullet_3way_r.png"
        , "bullet_guard.png"
        , "bullet_nor_green.png"
        , "bullet_nor_red.png"
        , "bullet_rocket.png"
        , "cursor.png"
        , "st_0.png"
        , "st_1.png"
        , "st_2.png"
        , "st_3.png"
        , "st_4.png"
        , "st_5.png"
        , "st_6.png"
        , "st_7.png"
        , "st_8.png"
        , "st_9.png"
        , "st_exp.png"
        , "st_lifepoint_player.png"
        , "shutter.png"

        , "it_area_exp.png"
        , "it_area_1up.png"
        , "it_area_pow.png"
        , "it_bougu_pendant.png"
        , "it_bougu_helmet.png"
        , "it_bougu_tyokki.png"

        , "it_buki_normal.png"
        , "it_buki_rocket.png"
        , "it_buki_wide.png"
        , "it_buki_machine.png"
        , "it_buki_3way.png"

        , "it_etc_syomei.png"
        , "it_etc_kusuri.png"
        , "it_etc_kyokasyo.png"
        , "it_etc_boots.png"
        , "it_etc_rensya.png"

        , "it_tusin_alfa.png"
        , "it_tusin_beta.png"
        , "it_tusin_gamma.png"
        , "it_tusin_delta.png"

        , "st_boxlong.png"
        , "face_bio.png"
        , "face_joe.png"
        , "face_mikata.png"
        , "face_rad.png"
        , "face_shirei.png"
        , "face_taityo.png"
        , "face_teki.png"
        , "face_tyuritu.png"
        , "face_wise.png"
        , "title.png"
        , "map.png"

        , "f_0.png"
        , "para2_l.png"
        , "para2_r.png"

        // ippan
        , "ippan_1010_stand_l.png"
        , "ippan_1010_stand_r.png"
        , "ippan_1020_move1_l.png"
        , "ippan_1020_move1_r.png"
        , "ippan_1020_move2_l.png"
        , "ippan_1020_move2_r.png"
        , "ippan_1030_sit_l.png"
        , "ippan_1030_sit_r.png"
        , "ippan_1040_jump_l.png"
        , "ippan_1040_jump_r.png"
        , "ippan_1050_damage_l.png"
        , "ippan_1050_damage_r.png"
        , "ippan_gre_1010_stand_l.png"
        , "ippan_gre_1010_stand_r.png"
        , "ippan_whi_1010_stand_l.png"
        , "ippan_whi_1010_stand_r.png"

        // sogeki
        , "sogeki_1100_stand_l.png"
        , "sogeki_1100_stand_r.png"
        , "sogeki_1110_sit_l.png"
        , "sogeki_1110_sit_r.png"

        // bazooka explosion
        , "bazooka_1222_explode1.png"
        , "bazooka_1222_explode2.png"

        // heli
        , "heli_1400_move_l.png"
        , "heli_1400_move_r.png"
        , "heli_1410_attack.png"
        , "heli_1411_spark1.png"
        , "heli_1411_spark2.png"
        , "heli_1420_pro1.png"
        , "heli_1420_pro2.png"
        , "heli_1430_explode1.png"
        , "heli_1430_explode2.png"

        // kikou
        , "kikou_1500_stand.png"
        , "kikou_1510_attack.png"
        , "kikou_1511_bit1.png"
        , "kikou_1511_bit2.png"
        , "kikou_1520_explode.png"

        // tou
        , "tou_1800_throw1_l.png"
        , "tou_1800_throw1_r.png"
        , "tou_1800_throw2_l.png"
        , "tou_1800_throw2_r.png"
        , "tou_1800_throw3_l.png"
        , "tou_1800_throw3_r.png"
        , "tou_1800_throw4_l.png"
        , "tou_1800_throw4_r.png"
        , "tou_1810_dead_l.png"
        , "tou_1810_dead_r.png"

        // debu
        , "debu_1900_move1_l.png"
        , "debu_1900_move1_r.png"
        , "debu_1900_move2_l.png"
        , "debu_1900_move2_r.png"
        , "debu_1910_panch1_l.png"
        , "debu_1910_panch1_r.png"
        , "debu_1910_panch2_l.png"
        , "debu_1910_panch2_r.png"

        // wire
        , "wire_2100_parts.png"
        , "wire_2100_stand_l.png"
        , "wire_2100_stand_r.png"
        , "wire_2110_move1_l.png"
        , "wire_2110_move1_r.png"
        , "wire_2110_move2_l.png"
        , "wire_2110_move2_r.png"
        , "wire_2120_attack_l.png"
        , "wire_2120_attack_r.png"

        // kumo
        , "kumo_2200_move1.png"
        , "kumo_2200_move2.png"
        , "kumo_2210_damage.png"

        // syokujin
        , "syokujin_2300_sign.png"
        , "syokujin_2310_eat1.png"
        , "syokujin_2310_eat2.png"

        // crane
        , "crane_2400_move1_l.png"
        , "crane_2400_move1_r.png"
        , "crane_2400_move2.png"
        , "crane_2410_chain.png"

        // barrier
        , "barrier_2600_stay.png"

        // suihei
        , "suihei_2700_stay.png"
        , "suihei_2710_laser.png"

        // naname
        , "naname_2800_stay_l.png"
        , "naname_2800_stay_r.png"
        , "naname_2810_laser_l.png"
        , "naname_2810_laser_r.png"

        // ball
        , "ball_4000_move1.png"
        , "ball_4000_move2.png"

        // slyme
        , "slyme_4200_out1.png"
        , "slyme_4200_out2.png"
        , "slyme_4210_yoko.png"
        , "slyme_4220_tate_l.png"
        , "slyme_4220_tate_r.png"
        , "slyme_4230_wall_l.png"
        , "slyme_4230_wall_r.png"
        , "slyme_4240_corner1_l.png"
        , "slyme_4240_corner1_r.png"
        , "slyme_4250_corner2_l.png"
        , "slyme_4250_corner2_r.png"

        // stoper
        , "stoper_4300_stay.png"

        // truck
        , "truck_4500_stay.png"

        // denki
        , "denki_4600_move1.png"
        , "denki_4600_move2.png"

        // ele
        , "ele_4700_stay.png"

        // floor
        , "floor_4800_stay.png"

        // taityo
        , "taityo_6000_command1_l.png"
        , "taityo_6000_command1_r.png"
        , "taityo_6000_command2_l.png"
        , "taityo_6000_command2_r.png"

        // guard
        , "guard_6200_move1.png"
        , "guard_6200_move2.png"

        // bio
        , "bio_6300_stand.png"
        , "bio_6310_move.png"
        , "bio_6320_sit.png"
        , "bio_6330_wire1.png"
        , "bio_6331_wire2.png"
        , "bio_6332_wire3.png"
        , "bio_6340_dead1.png"
        , "bio_6340_dead2.png"
        , "bio_6340_piece1.png"
        , "bio_6340_piece2.png"

        // alba
        , "alba_6400_stay.png"
        , "alba_6430_explode1.png"
        , "alba_6430_explode2.png"
        , "alba_6430_explode3.png"

        // sokkin
        , "sokkin_7200_move1.png"
        , "sokkin_7200_move2.png"

        // wise
        , "wise_7300_stand.png"
        , "wise_7310_move1.png"
        , "wise_7310_move2.png"

        // map images
        , "a00_map.png"
        , "a01_map.png"
        , "a02_map.png"
        , "a03_map.png"
        , "a04_map.png"
        , "a05_map.png"
        , "a06_map.png"
        , "a07_map.png"
        , "a08_map.png"
        , "a09_map.png"
        , "a10_map.png"
        , "a11_map.png"
        , "a12_map.png"
        , "a13_map.png"
        , "a14_map.png"
        , "a15_map.png"
        , "a16_map.png"
        , "a17_map.png"
        , "a18_map.png"
        , "a19_map.png"
        , "a20_map.png"
        , "a21_map.png"
        , "a22_map.png"
        , "a23_map.png"
        , "a24_map.png"
        , "a25_map.png"
        , "a26_map.png"
    };
    /**
     * Text resource names in a fixed order. The blank lines group them by the number prefix and
     * have no effect on the array.
     */
    String[] textFiles = {
        "000_0.txt"
        , "000_1.txt"
        , "000_2.txt"
        , "000_3.txt"

        , "010_0.txt"
        , "010_1.txt"

        , "011_0.txt"
        , "011_1.txt"
        , "011_2.txt"

        , "012_0.txt"

        , "020_0.txt"
        , "021_0.txt"

        , "030_0.txt"
        , "030_1.txt"
        , "031_0.txt"

        , "040_0.txt"
        , "040_1.txt"
        , "041_0.txt"

        , "050_0.txt"
        , "051_0.txt"
        , "051_1.txt"

        , "060_0.txt"

        , "070_0.txt"
        , "071_0.txt"
        , "072_0.txt"
        , "072_1.txt"
        , "072_2.txt"
        , "072_3.txt"
        , "072_4.txt"

        , "080_0.txt"
        , "080_1.txt"
        , "081_0.txt"

        , "090_0.txt"
        , "091_0.txt"

        , "100_0.txt"

        , "110_0.txt"
        , "110_1.txt"
        , "111_0.txt"

        , "120_0.txt"
        , "120_1.txt"
        , "121_0.txt"
        , "121_1.txt"
        , "122_0.txt"
        , "122_1.txt"
        , "123_0.txt"
        , "123_1.txt"
        , "124_0.txt"
        , "124_1.txt"
        , "125_0.txt"
        , "126_0.txt"
        , "127_0.txt"

        , "130_0.txt"
        , "131_0.txt"
        , "131_1.txt"
        , "132_0.txt"
        , "133_0.txt"

        , "140_0.txt"
        , "140_1.txt"
        , "141_0.txt"
        , "142_0.txt"

        , "150_0.txt"
        , "151_0.txt"
        , "152_0.txt"
        , "152_1.txt"

        , "160_0.txt"
        , "161_0.txt"
        , "162_0.txt"

        , "200_0.txt"
        , "200_1.txt"
        , "200_2.txt"

        , "comm_0.txt"
        , "option_0.txt"
        , "stage_clr_0.txt"
        , "stage_clr_1.txt"
        , "stage_sel_0.txt"
        , "stage_sel_1.txt"
        , "ending_0.txt"
        , "ending_1.txt"
        , "ending_2.txt"
        , "control_0.txt"
        , "game_over_0.txt"
        , "title_0.txt"
    };
    /**
     * Map names in a fixed order. The entry "18" holds a position like any file name, so removing
     * it would shift every later map by one.
     */
    String[] mapFiles = {
        "area_01a.map"
        , "area_01b.map"

        , "area_02a.map"
        , "area_02b.map"

        , "area_03a.map"
        , "area_03b.map"

        , "area_04.map"

        , "area_05a.map"
        , "area_05b.map"
        , "area_05c.map"

        , "area_06a.map"
        , "area_06b.map"

        , "area_07.map"

        , "area_08a.map"
        , "area_08b.map"
        , "area_08c.map"
        , "area_08d.map"
        , "area_08e.map"
        , "18"
        , "area_09.map"

        , "area_10.map"

        , "area_11.map"

        , "area_12a.map"
        , "area_12b.map"
        , "area_12c.map"
        , "area_12d.map"
        , "area_12e.map"
        , "area_12g.map"
        , "area_12h.map"

        , "area_boss.map"
        , "end_01.map"

        , "t_area.map"
        , "t_room.map"
    };
    /**
     * Ninety-six names where the entry at index i is "pal" followed by i as two digits. For
     * example, index 7 is "pal07.dat" and index 95 is "pal95.dat". Keep that pattern if the list
     * changes, because an index past 99 would no longer fit two digits.
     */
    String[] paletteFiles = {
        "pal00.dat"
        , "pal01.dat"
        , "pal02.dat"
        , "pal03.dat"
        , "pal04.dat"
        , "pal05.dat"
        , "pal06.dat"
        , "pal07.dat"
        , "pal08.dat"
        , "pal09.dat"
        , "pal10.dat"
        , "pal11.dat"
        , "pal12.dat"
        , "pal13.dat"
        , "pal14.dat"
        , "pal15.dat"
        , "pal16.dat"
        , "pal17.dat"
        , "pal18.dat"
        , "pal19.dat"
        , "pal20.dat"
        , "pal21.dat"
        , "pal22.dat"
        , "pal23.dat"
        , "pal24.dat"
        , "pal25.dat"
        , "pal26.dat"
        , "pal27.dat"
        , "pal28.dat"
        , "pal29.dat"
        , "pal30.dat"
        , "pal31.dat"
        , "pal32.dat"
        , "pal33.dat"
        , "pal34.dat"
        , "pal35.dat"
        , "pal36.dat"
        , "pal37.dat"
        , "pal38.dat"
        , "pal39.dat"
        , "pal40.dat"
        , "pal41.dat"
        , "pal42.dat"
        , "pal43.dat"
        , "pal44.dat"
        , "pal45.dat"
        , "pal46.dat"
        , "pal47.dat"
        , "pal48.dat"
        , "pal49.dat"
        , "pal50.dat"
        , "pal51.dat"
        , "pal52.dat"
        , "pal53.dat"
        , "pal54.dat"
        , "pal55.dat"
        , "pal56.dat"
        , "pal57.dat"
        , "pal58.dat"
        , "pal59.dat"
        , "pal60.dat"
        , "pal61.dat"
        , "pal62.dat"
        , "pal63.dat"
        , "pal64.dat"
        , "pal65.dat"
        , "pal66.dat"
        , "pal67.dat"
        , "pal68.dat"
        , "pal69.dat"
        , "pal70.dat"
        , "pal71.dat"
        , "pal72.dat"
        , "pal73.dat"
        , "pal74.dat"
        , "pal75.dat"
        , "pal76.dat"
        , "pal77.dat"
        , "pal78.dat"
        , "pal79.dat"
        , "pal80.dat"
        , "pal81.dat"
        , "pal82.dat"
        , "pal83.dat"
        , "pal84.dat"
        , "pal85.dat"
        , "pal86.dat"
        , "pal87.dat"
        , "pal88.dat"
        , "pal89.dat"
        , "pal90.dat"
        , "pal91.dat"
        , "pal92.dat"
        , "pal93.dat"
        , "pal94.dat"
        , "pal95.dat"
    };
    Image controlsImage;
    boolean controlsShown;

/**
 * コンストラクタ
 */
    public GameCanvas(Bionic midlet)
    {
        // The controls page stays hidden until the options screen shows it.
        controlsShown = false;
        // Keeps the owning MIDlet so the canvas can reach it after construction. This is the only
        // place the field is assigned here.
        bionic = midlet;

        //フルスクリーンにする
        setFullScreenMode(true);
    }

	public void startThread() {
		new Thread(this).start();
	}

	/** 画面サイズやバッファ、テーブルの初期化。 */
	private void initLayout() {
		// カメラ設定。
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		offsetX = 0;
		offsetY = 0;

		screenGraphics.setColor(0, 0, 0);
		screenGraphics.fillRect((0-offsetX), (0-offsetY), getWidth(), getHeight());
		screenGraphics.setClip(0, 0, fieldWidth, fieldHeight);
		mapBufferImage = Image.createImage(255, 225);
		mapBufferGraphics = mapBufferImage.getGraphics();

		specialTileImage = Image.createImage(240, 30);
		specialTileGraphics = specialTileImage.getGraphics();

		// 画像配列作成。
		images = new Image[160];
		soundSlots = new int[20][2];
		for (int row = 0; row < soundSlots.length; row++) {
			soundSlots[row][0] = -1;
			soundSlots[row][1] = 0;
		}
		effectChannelState = 0;
		musicChannelState = 0;
		random = new Random();

		// オブジェクトデータテクスト格納用の変数初期化。
		labels = new String[20];
		// ゲームの画面構成を構築する時に使うデータテーブルの初期化。
		clearObjectStates();

		// ゲームの各画面ロゴテクスト。
		scratchI = 0;
		// Slots 104..107 hold the four logo text lines; their y positions are set just after the
		// loop.
		while (scratchI < 4) {
			objectStates[scratchI + 104][1] = 1;
			objectStates[scratchI + 104][4] = scratchI;
			objectStates[scratchI + 104][5] = 7;
			scratchI += 1;
		}
		objectStates[104][12] = 147;
		objectStates[105][12] = 105;
		objectStates[106][12] = 119;
		objectStates[107][12] = 147;

		currentScene = 0;
		gameState = 5;

		menuView = new MenuView(canvasWidth, canvasHeight);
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
	 * goes to sceneExitScreen; if loading fails the screen stays black.
	 */
	private void handleConfirmExit() {
		if (isKeyPressed(keySoftLeft)) {
			heldKeys &= ~keySoftLeft;
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(2, "退出");
			currentScene = 1;
		} else if (isKeyPressed(keySoftRight)) {
			heldKeys &= ~keySoftRight;
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(2, "退出");
			try {
				exitImage = Image.createImage("/exitbg.png");
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			currentScene = sceneExitScreen;
		}
	}

	private void drawExitConfirm(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(-1);
		graphics.drawString("是否退出游戏", 120, 120, 17);
	}

	/**
	 * Left soft key starts ExitTask; right soft key ends the MIDlet straight away.
	 */
	private void handleExitChoice() {
		if (isKeyPressed(keySoftLeft)) {
			heldKeys &= ~keySoftLeft;
			startExitTask();
		} else if (isKeyPressed(keySoftRight)) {
			heldKeys &= ~keySoftRight;
			bionic.notifyDestroyed();
		}
	}

	private void drawExitImage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		if (exitImage != null) {
			graphics.drawImage(exitImage, canvasWidth >> 1, canvasHeight >> 1, 3);
		}
	}

	private void startExitTask() {
		new ExitTask(this).start();
	}

	private void handleHelpPage() {
		if (isKeyPressed(inputUp)) {
			// The pre-decrement writes menuView.page before the clamp, so the page is held between
			// 0 and the last page.
			menuView.page = --menuView.page < 0 ? 0 : menuView.page;
		} else if (isKeyPressed(inputDown)) {
			menuView.page = ++menuView.page > menuView.lastHelpPage ? menuView.lastHelpPage : menuView.page;
		} else if (isKeyPressed(keySoftRight)) {
			heldKeys &= ~keySoftRight;
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(2, "退出");
			currentScene = returnScene;
			if (currentScene == sceneGameMenu) {
				setSoftKeyLabel(2, "返回");
			}
			menuView.page = 0;
		}
	}

	private void handleInfoPage() {
		if (isKeyPressed(inputUp)) {
			menuView.page = --menuView.page < 0 ? 0 : menuView.page;
		} else if (isKeyPressed(inputDown)) {
			menuView.page = ++menuView.page > menuView.lastInfoPage ? menuView.lastInfoPage : menuView.page;
		} else if (isKeyPressed(keySoftRight)) {
			heldKeys &= ~keySoftRight;
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(2, "退出");
			currentScene = 1;
			menuView.page = 0;
		}
	}

	protected void hideNotify() {
		// Already paused: returning here keeps the scene saved before the first pause, so a second
		// hide cannot overwrite it with scenePaused.
		if (currentScene == scenePaused) {
			return;
		}
		heldKeys = 0;
		// When hidden during the 10-second wait, savedScene already holds the scene to return to
		// and must not be replaced by sceneResumeWait.
		if (currentScene != sceneResumeWait) {
			savedScene = currentScene;
			savedLeftLabel = leftLabel;
			savedRightLabel = rightLabel;
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(2, null);
		}
		currentScene = scenePaused;
		soundPlayer.stopCurrent();
	}

	/** 10秒待ってから一時停止前の状態に戻す。 */
	private void resumeAfterPause() {
		try {
			Thread.sleep(10000L);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}
		heldKeys &= ~keySoftLeft;
		setSoftKeyLabel(1, savedLeftLabel);
		setSoftKeyLabel(2, savedRightLabel);
		currentScene = savedScene;
		// Music only resumes when BGM is enabled (settings[1] == 0) and the restored scene is 2
		// or 3.
		if (settings[1] == 0 && (currentScene == 2 || currentScene == 3)) {
			playMusic(pausedMusic, pausedMusicMode);
		}
	}

	private void drawPauseWait(Graphics graphics) {
		drawBackground(graphics);
		graphics.setColor(-1);
		int centerX = canvasWidth >> 1;
		int centerY = canvasHeight >> 1;
		graphics.drawString("请耐心等待", centerX, centerY - MenuView.lineHeight - 2, 17);
		graphics.drawString("大约10秒后", centerX, centerY, 17);
		graphics.drawString("返回游戏。", centerX, centerY + MenuView.lineHeight + 2, 17);
	}

	private void handlePausePrompt() {
		if (isKeyPressed(keySoftLeft)) {
			setSoftKeyLabel(1, null);
			setSoftKeyLabel(2, null);
			currentScene = sceneResumeWait;
		}
	}

	/** 上下に帯のある背景を描画する。 */
	private void drawBackground(Graphics graphics) {
		int barHeight = 25;
		graphics.setColor(39168);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(26112);
		graphics.fillRect(0, 0, canvasWidth, barHeight);
		graphics.setColor(-1);
		graphics.drawLine(0, barHeight, canvasWidth, barHeight);
		graphics.setColor(26112);
		graphics.fillRect(0, canvasHeight - barHeight, canvasWidth, barHeight);
		graphics.setColor(-1);
		graphics.drawLine(0, canvasHeight - barHeight, canvasWidth, canvasHeight - barHeight);
	}

	private void drawPaused(Graphics graphics) {
		drawBackground(graphics);
		graphics.setColor(-1);
		graphics.drawString("游戏已暂停", canvasWidth >> 1, canvasHeight >> 1, 17);
	}

	private void handleSoundToggle() {
		if (isKeyPressed(keySoftLeft | inputFire)) {
			heldKeys &= ~keySoftLeft;
			if (settings[1] == 0) {
				settings[1] = 2;
				soundPlayer.stopCurrent();
			} else {
				settings[1] = 0;
			}
		} else if (isKeyPressed(keySoftRight)) {
			heldKeys &= ~keySoftRight;
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(2, "退出");
			currentScene = 1;
			gameState = 2;
		}
	}

	private void drawSoundState(Graphics graphics) {
		int centerX = canvasWidth >> 1;
		int centerY = canvasHeight >> 1;
		drawBackground(graphics);
		if (settings[1] == 0) {
			graphics.drawString("音乐：开", centerX, centerY, 17);
		} else if (settings[1] == 2) {
			graphics.drawString("音乐：关", centerX, centerY, 17);
		}
	}

	private void handleOptionsMenu() {
		if (!saveNotice) {
			if (isKeyPressed(inputUp)) {
				// The cursor wraps at both ends: going up from 0 lands on lastMenuItem, and going
				// down past lastMenuItem returns to 0.
				menuCursor = --menuCursor < 0 ? lastMenuItem : menuCursor;
				if (menuCursor == 0) {
					setSoftKeyLabel(1, "确定");
				} else {
					setSoftKeyLabel(1, "确定");
				}
			} else if (isKeyPressed(inputDown)) {
				menuCursor = ++menuCursor > lastMenuItem ? 0 : menuCursor;
				if (menuCursor == 0) {
					setSoftKeyLabel(1, "确定");
				} else {
					setSoftKeyLabel(1, "确定");
				}
			} else if (isKeyPressed(keySoftLeft | inputFire)) {
				heldKeys &= ~keySoftLeft;
				switch (menuCursor) {
				case 0:
					// BGMのオンオフ切り替え。
					if (settings[1] == 0) {
						settings[1] = 2;
						soundPlayer.stopCurrent();
						break;
					}
					settings[1] = 0;
					break;
				case 1:
					setSoftKeyLabel(1, null);
					setSoftKeyLabel(2, "返回");
					returnScene = currentScene;
					currentScene = sceneHelp;
					break;
				case 2:
					// セーブデータを組み立てて保存する。
					saveBuffer[0] = (byte) mapNode;
					writeUnsigned(experience, saveBuffer, 1, 2);
					saveBuffer[3] = (byte) playerLevel;
					saveBuffer[4] = (byte) livesLeft;
					scratchK = 5;
					scratchI = 0;
					while (scratchI < 4) {
						scratchJ = 0;
						while (scratchJ < 5) {
							saveBuffer[scratchK++] = ownedItems[scratchI][scratchJ];
							scratchJ++;
						}
						scratchI++;
					}
					scratchI = 0;
					while (scratchI < 20) {
						saveBuffer[scratchK++] = nodeFlags[scratchI];
						scratchI++;
					}
					saveBuffer[scratchK++] = (byte) eventTable[15][6];
					saveBuffer[scratchK++] = (byte) eventTable[26][6];
					saveBuffer[scratchK++] = (byte) eventTable[36][6];
					saveRecord(saveBuffer, "save_data");
					saveNotice = true;
					saveNoticeTimer = 0;
					break;
				case 3:
					setSoftKeyLabel(1, "是");
					setSoftKeyLabel(2, "否");
					currentScene = sceneReturnConfirm;
					break;
				default:
					break;
				}
			} else if (isKeyPressed(keySoftRight)) {
				heldKeys &= ~keySoftRight;
				setSoftKeyLabel(1, "菜单");
				setSoftKeyLabel(2, "射绳");
				// Music is only restarted for a valid track id, and on stage 48 only while
				// eventTable[28][6] is 0.
				if (areaHeader[4] != -1 && (stageId != 48 || eventTable[28][6] == 0)) {
					playMusic(areaHeader[4], 1);
				}
				currentScene = 2;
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
		int x = canvasWidth - MenuView.charWidth * 5 >> 1;
		int y = (canvasHeight >> 1) - lineHeight * 3;
		if (settings[1] == 0) {
			graphics.drawString(menuItems[0] + "开", x, y, 20);
		} else if (settings[1] == 2) {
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
			graphics.fillRect(0, y, canvasWidth, MenuView.lineHeight + 10);
			graphics.setColor(-1);
			graphics.drawString("保存成功", canvasWidth >> 1, y, 17);
		}
	}

	private void drawReturnConfirm(Graphics graphics) {
		drawBackground(graphics);
		graphics.setColor(-1);
		graphics.setFont(MenuView.font);
		graphics.drawString("是否返回主菜单", canvasWidth >> 1, canvasHeight >> 1, 17);
	}

	private void handleReturnConfirm() {
		if (isKeyPressed(keySoftLeft)) {
			heldKeys &= ~keySoftLeft;
			currentScene = 1;
			gameState = 0;
		} else if (isKeyPressed(keySoftRight)) {
			heldKeys &= ~keySoftRight;
			setSoftKeyLabel(1, "确定");
			setSoftKeyLabel(2, "返回");
			currentScene = sceneGameMenu;
			menuCursor = 0;
		}
	}

	/**
	 * Each pass updates the current scene, repaints, then sleeps 100 ms, which gives about 10
	 * frames per second; an interrupt during the sleep ends the loop for good.
	 */
	private void runLoop() throws IOException {
		long t1 = 0;
		while (running) {
			// logoDone is set back to true once more than one second has passed since t1 was first
			// recorded; t1 is never reset.
			if (!logoDone) {
				if (t1 == 0) {
					t1 = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - t1 > 1000L) {
					logoDone = true;
				}
			}
			if (settings[0x00] == 0x00) {
			}
			if (cooldown != 0) {
				cooldown--;
			}
			frameTicks = 0;
			updateKeys();

			switch (currentScene) {
			case 0:
				updateStartup();
				break;
			case 1:
				updateMenu();
				break;
			case 2:// 状態メイン
				updateStage();
				break;
			case 3:// 諸状態
			case 4:
			case 6:
			case 9:
				updateMapAndEvents();
				break;
			case 7:
				updateStageClear();
				break;
			case 8:
				updateDialog();
				break;
			// Scene 11 counts delayFrames frames down, then jumps to delayedScene with gameState set
			// to delayedState. With delayFrames 1 the switch comes on the second frame.
			case 11:
				if (delayFrames == 0) {
					currentScene = delayedScene;
					gameState = delayedState;
				}
				delayFrames--;
				break;
			// This is the only place running is set to false; the loop exits after this pass's
			// repaint and sleep.
			case -1:// アプリ終了指示。
				running = false;
				bionic.destroyApp(true);
				bionic.notifyDestroyed();
				break;
			case sceneReturnConfirm:
				handleReturnConfirm();
				break;
			case scenePaused:
				handlePausePrompt();
				break;
			case sceneSoundToggle:
				handleSoundToggle();
				break;
			case sceneGameMenu:
				handleOptionsMenu();
				break;
			case sceneInfo:
				handleInfoPage();
				break;
			case sceneHelp:
				handleHelpPage();
				break;
			case sceneExitScreen:
				handleExitChoice();
				break;
			case sceneExitConfirm:
				handleConfirmExit();
				break;
			case sceneResumeWait:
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
			if ((progressFlags & 4) != 0) {
				return;
			}
			if ((progressFlags & 2) != 0) {
				progressFlags |= 4;
				// Progress shown is the finished-step share (progressPercent, 0..100) plus the fraction of
				// the current step; the *200/100 doubles it into a bar width of 0..200, so 50%
				// gives 100 pixels, matching the 200-wide frame set in showProgress.
				objectStates[132][7] = (progressPercent + loadProgress / progressTotal) * 200 / 100;
				labels[1] = "" + (progressPercent + loadProgress / progressTotal) + "%";
				objectStates[134][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[1])) / 2;
				if (frameCounter % 5 == 0) {
					objectStates[133][0] = 0;
				}
				if (frameCounter % 5 >= 3 || objectStates[132][7] == 200) {
					objectStates[133][0] = 1;
				}
				// Bit 4 is a reentrancy guard: it is set before the update and cleared here, and
				// while it is set both tick branches return without work.
				progressFlags &= 0xfffffffb;
			} else if ((progressFlags & 8) != 0) {
				for (int slot = 131; slot < 135; slot++) {
					objectStates[slot][0] = 2;
				}
				progressFlags &= 0xfffffff7;
				return;
			}
		} else if ((progressFlags & 4) == 0 && (progressFlags & 1) != 0) {
			progressFlags |= 4;
			drawScene();
			progressFlags &= 0xfffffffb;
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

		drawScene();
		// 描画処理。
		if (controlsShown) drawControls(screenGraphics);
		// リソースを開放。
		if (!controlsShown) {
			if (controlsImage != null) {
				controlsImage = null;
				System.gc();
			}
		}
		switch (currentScene) {
		case sceneInfo:
			menuView.drawInfo(screenGraphics);
			break;
		case sceneHelp:
			menuView.drawHelp(screenGraphics);
			break;
		case sceneSoundToggle:
			drawSoundState(screenGraphics);
			break;
		case sceneExitScreen:
			drawExitImage(screenGraphics);
			break;
		case sceneExitConfirm:
			drawExitConfirm(screenGraphics);
			break;
		case sceneGameMenu:
			drawOptionsMenu(screenGraphics);
			break;
		case scenePaused:
			drawPaused(screenGraphics);
			break;
		case sceneResumeWait:
			drawPauseWait(screenGraphics);
			break;
		case sceneReturnConfirm:
			drawReturnConfirm(screenGraphics);
			break;
		}

		// The wait text shows until showProgress first sets progressShown.
		if(!progressShown){
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawString("请稍候", canvasWidth>>1, canvasHeight>>1, Graphics.HCENTER|Graphics.TOP);
		}
		// The clip is widened so the soft-key labels can reach the real screen corners, then
		// narrowed back to the 240x240 game area.
		screenGraphics.setClip(0, 0, getWidth(), getHeight());
		screenGraphics.setColor(255, 255, 255);
		if (leftLabel != null) screenGraphics.drawString(leftLabel, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
		if (rightLabel != null) screenGraphics.drawString(rightLabel, getWidth(), getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
		screenGraphics.setClip(0, 0, fieldWidth, fieldHeight);
	}

	private void updateStartup() {
		switch (gameState) {
		case 0:
			hideAllSprites();
			labels[0x0] = "≫";
			labels[0x2] = "会员认证中です";
			labels[0x3] = "‐ 通信中 ‐";
			// Centers the text in the 240-pixel width by storing (240 - text width) / 2 as its x
			// position.
			objectStates[0x6a][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0x2])) / 2;
			objectStates[0x6b][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0x3])) / 2;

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
			hideAllSprites();
			objectStates[0x68][0] = 1;
			objectStates[0x69][0] = 1;
			objectStates[0x6a][0] = 1;
			objectStates[0x6b][0] = 1;
			labels[0x0] = "≫";
			labels[0x1] = "本ｱﾌﾟﾘのご利用には";
			labels[0x2] = "ｶﾌﾟｺﾝﾊﾟｰﾃｨの登録が必要です";
			labels[0x3] = "登録　　　终了";
			objectStates[0x69][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0x1])) / 2;
			objectStates[0x6a][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0x2])) / 2;
			objectStates[0x6b][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0x3])) / 2;
			objectStates[0x68][11] = 66;
			gameState = 3;
			break;
		case 3:
			// The cursor x of 66 or 126 marks the selection; fire acts on whichever is currently
			// held.
			if (isKeyPressed(keyLeft)) objectStates[0x68][11] = 66;
			if (isKeyPressed(keyRight)) objectStates[0x68][11] = 126;
			if (isKeyPressed(keyFire)) {
				if (objectStates[0x68][11] == 66) {
					String[] args = new String[1];
					args[0] = baseUrl + "/i/party/?uid=NULLGWDOCOMO";
				} else {
					currentScene = -1;
				}
			}
			break;
		case 4:
			hideAllSprites();
			objectStates[0x6b][0] = 1;
			labels[0x3] = "通信エラー[" + errorCode + "]";
			objectStates[0x6b][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0x3])) / 2;
			if (isKeyPressed(keyFire)) {
				currentScene = -1;
			}
			break;
		case 5:
			currentScene = 1;
			gameState = 0;
			break;
		case 6:
			hideProgress();
			currentScene = 11;
			delayFrames = 1;
			delayedScene = 1;
			delayedState = 0;
			break;
		case 7:
			hideAllSprites();
			objectStates[0x68][0] = 1;
			objectStates[0x6a][0] = 1;
			objectStates[0x6b][0] = 1;
			labels[0x0] = "≫";
			labels[0x2] = "通信に失败しました";
			labels[0x3] = "再接続　　　终了";
			objectStates[0x6a][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0x2])) / 2;
			objectStates[0x6b][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0x3])) / 2;
			objectStates[0x68][11] = 60;
			gameState = 8;
			break;
		case 8:
			if (isKeyPressed(keyLeft)) objectStates[0x68][11] = 60;
			if (isKeyPressed(keyRight)) objectStates[0x68][11] = 131;
			if (isKeyPressed(keyFire)) {
				if (objectStates[0x68][11] == 60) {
					gameState = callerState;
				} else {
					currentScene = -1;
				}
			}
			break;
		}
	}

	/** 進捗バーとテキストを設定して読み込み表示を開始する。 */
	private void showProgress(String caption, int stepCount) {
		hideAllSprites();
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

		labels[0] = caption;
		labels[1] = "0%";
		objectStates[0x85][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0])) / 2;
		objectStates[0x85][12] = 116;
		objectStates[0x86][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[1])) / 2;
		objectStates[0x86][12] = 143;
		progressDone = 0;
		progressTotal = stepCount;
		progressPercent = 0;
		loadProgress = 0;
		// Bits 1 and 2 enable the display refresh on odd ticks and the bar update on even ticks;
		// advanceProgress and hideProgress rely on these same bits.
		progressFlags |= 3;
		progressShown = true;
		repaint();
	}

	private void advanceProgress() {
		soundPlayer.stopCurrent();
		// Bit 2 is cleared before the counters change and set again after, so a tick running in
		// between never reads half-updated progress.
		progressFlags &= 0xfffffffd;
		progressDone++;
		// Integer division: with progressTotal 3, finishing the first step gives 33 and the second
		// 66. A progressTotal of zero throws ArithmeticException here and in tick.
		progressPercent = (100 * progressDone) / progressTotal;
		loadProgress = 0;
		progressFlags |= 2;
		repaint();
		tick(timer);
	}

	private void hideProgress() {
		loadProgress = 0;
		// Clearing bits 1 and 2 stops the bar updates; bit 8 makes the next even tick hide slots
		// 131..134 once and then clear itself.
		progressFlags &= 0xfffffffc;
		progressFlags |= 8;
		repaint();
		tick(timer);
	}

	private void updateMenu() throws IOException {
		switch (gameState) {
		case 0:
			setSoftKeyLabel(1, null);
			setSoftKeyLabel(2, null);

			if (tablesLoaded == 0) {
				showProgress("\u8f7d\u5165\u4e2d", 6);
				initSounds(19);
				advanceProgress();
				loadBaseImages();
				advanceProgress();
				eventTable = readShortMatrix(281, 7);
				this.clearRewards = loadBytes("biob", 270);
				byte[] data = loadBytes("biob", 299);
				for (scratchI = 0; scratchI < 9; scratchI++) {
					// Each expTable entry is a 2-byte value, so the asset must hold at least 18
					// bytes for the 9 entries.
					expTable[scratchI] = (short) readUnsigned(data, scratchI * 2, 2);
				}
				itemTable = readByteMatrix(302, 2);
				playerFrameOffsets = readByteMatrix(283, 2);
				swingFrames = readByteMatrix(284, 8);
				rollFrames = readByteMatrix(285, 8);
				weaponStats = readByteMatrix(287, 9);
				weaponShotVelocities = readShortMatrix(288, 8);
				shotLimits = loadBytes("biob", 298);
				wireFrameRanges = readShortMatrix(295, 2);
				wireFrames = loadBytes("biob", 294);
				advanceProgress();
				enemyShotTypes = readByteMatrix(286, 5);
				byte[] data1 = loadBytes("biob", 289);
				for (scratchI = 0; scratchI < 18; scratchI++) {
					coreShotVelocities[scratchI] = (short) readUnsigned(data1, scratchI * 2, 2);
				}
				sineTable = loadBytes("biob", 296);
				lookupTable = loadBytes("biob", 297);
				actorDefs = readShortMatrix(279, 18);
				spawnAreas = readShortMatrix(280, 4);
				stageBaseFramesIndex = readShortMatrix(291, 2);
				byte[] data2 = loadBytes("biob", 290);
				// One base-frame entry per 2 bytes; a 10-byte asset gives 5 entries, and an odd trailing
				// byte is ignored.
				scratchJ = data2.length >> 1;
				stageBaseFrames = new short[scratchJ];
				for (scratchI = 0; scratchI < scratchJ; scratchI++) {
					stageBaseFrames[scratchI] = (short) readUnsigned(data2, scratchI * 2, 2);
				}
				actorFrameOffsetIndex = readShortMatrix(293, 2);
				actorFrameOffsets = loadBytes("biob", 292);
				advanceProgress();
				operandCounts = loadBytes("biob", 303);
				// Script assets are read at consecutive ids from 304; an absent asset leaves its
				// actionScripts slot null.
				for (scratchI = 0; scratchI < 84; scratchI++) {
					byte[] data4 = loadBytes("biob", 304 + scratchI);
					if (data4 != null) {
						// Entries are 4 bytes each, so trailing bytes past a multiple of 4 are
						// dropped.
						scratchK = data4.length / 4;
						actionScripts[scratchI] = new int[scratchK];
						// scratchJ and scratchK are shared static fields reused here as loop
						// counters, so their earlier values are lost.
						for (scratchJ = 0; scratchJ < scratchK; scratchJ++) {
							actionScripts[scratchI][scratchJ] = (int) readUnsigned(data4, scratchJ * 4, 4);
						}
					}
					// Percentage of scripts read; after the 42nd script (scratchI 41) this is
					// 42*100/84 = 50.
					loadProgress = (scratchI + 1) * 100 / 84;
				}
				advanceProgress();
				// Marks the tables as loaded, so a later pass through this state takes the short
				// path and skips the reload.
				tablesLoaded = 1;
			} else {
				showProgress("\u8f7d\u5165\u4e2d", 1);
			}
			loadSpriteLayout(loadBytes("biob", 265));
			// A stored save switches on the Continue entry; without one, saveBuffer keeps its
			// zero-filled 64 bytes.
			byte[] data3 = loadRecord(64, "save_data");
			if (data3 != null) {
				hasSaveData = 1;
				saveBuffer = data3;
			}
			loadExtraImages(261);
			advanceProgress();
			texts[0] = new String(readTextResource("biot", 81));
			labels[0] = "\u8f7d\u5165\u5b8c\u6210";

			// Horizontal centering on a 240-pixel-wide line: a 100-pixel label gets x = (240 -
			// 100) / 2 = 70.
			objectStates[133][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0])) / 2;
			currentScene = 11;
			delayFrames = 5;
			delayedScene = 1;
			delayedState = 1;
			break;
		case 1:
			hideProgress();
			currentScene = 11;
			delayFrames = 1;
			delayedScene = 1;
			delayedState = 2;
			break;
		case 2:
			// display main menu
			hideAllSprites();
			loadSpriteLayout(loadBytes("biob", 301));
			setLabels(texts[0], 0);
			if (hasSaveData == 0) {
				objectStates[97][4] = 0;
			} else {
				objectStates[97][4] = 1;
			}
			objectStates[97][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[97][4]])) / 2;
			objectStates[100][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[5])) / 2;
			setSoftKeyLabel(1, "\u786e\u5b9a");
			setSoftKeyLabel(2, "\u9000\u51fa");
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

			if (isKeyPressed(inputLeft)) {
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
				playSoundEffect(8, 0);
			}

			if (isKeyPressed(inputRight)) {
				// Post-increment wrap: moving down from 5 lands on 0.
				if (objectStates[97][4]++ >= 5) {
					objectStates[97][4] = 0;
				}
				objectStates[97][5] = 7;
				if ((hasSaveData == 0) && (objectStates[97][4] == 1)) {
					objectStates[97][5] = 8;
				}

				objectStates[98][3] = 0;
				playSoundEffect(8, 0);
			}
			objectStates[97][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[97][4]])) / 2;

			if (isKeyPressed(inputFire) || isKeyPressed(keySoftLeft)) {
				// The left soft key bit is cleared at once so the next state does not also react to this
				// press.
				heldKeys &= ~keySoftLeft;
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
					setSoftKeyLabel(1, null);
					setSoftKeyLabel(2, "\u8fd4\u56de");
					// Remembers the menu scene so the screen opened here can return to it.
					returnScene = currentScene;
					currentScene = sceneHelp;
				}

				if (objectStates[97][4] == 5) {
					setSoftKeyLabel(1, null);
					setSoftKeyLabel(2, "\u8fd4\u56de");
					currentScene = sceneInfo;
				}

				if (objectStates[97][4] == 0) {
					// New Game chosen
					livesLeft = 3;
					experience = 0;
					playerLevel = 0;
					weaponIndex = 0;
					byte[] zeroBuf = new byte[20];
					// Only 5 bytes of the 20-byte zero buffer are copied per row; nodeFlags below
					// uses all 20.
					System.arraycopy(zeroBuf, 0, ownedItems[0], 0, 5);
					System.arraycopy(zeroBuf, 0, ownedItems[1], 0, 5);
					System.arraycopy(zeroBuf, 0, ownedItems[2], 0, 5);
					System.arraycopy(zeroBuf, 0, ownedItems[3], 0, 5);
					// A new game starts with the first slot of rows 0 and 2 set.
					ownedItems[0][0] = 1;
					ownedItems[2][0] = 1;
					System.arraycopy(zeroBuf, 0, nodeFlags, 0, 20);
					for (scratchI = 0; scratchI < eventTable.length; scratchI++) {
						eventTable[scratchI][6] = 0;
					}
					stageId = 0;
					mapNode = 0;
					eventIndex = 0;
					currentScene = 4;
					gameState = 10;
					playSoundEffect(8, 0);
				}
				if (hasSaveData == 1 && objectStates[97][4] == 1) {
					// Continue chosen: restore the saved state
					for (int idx = 0; idx < 6; idx++) {
						labels[idx] = "";
					}
					// The save layout read here must match the writer in updateMapAndEvents case 6.
					// Byte 0 is mapNode, bytes 1-2 are experience, byte 3 is playerLevel and byte 4 is
					// livesLeft. Bytes 5-24 hold ownedItems as 4 rows of 5, and bytes 25-44
					// hold nodeFlags. Bytes 45-47 hold column 6 of eventTable rows 15, 26 and 36,
					// so 48 of the 64 bytes are used.
					mapNode = saveBuffer[0];
					// The 2-byte value is narrowed to short, so experience stays within the short range.
					experience = (short) readUnsigned(saveBuffer, 1, 2);
					playerLevel = saveBuffer[3];
					livesLeft = saveBuffer[4];
					weaponIndex = 0;
					scratchK = 5;
					for (scratchI = 0; scratchI < 4; scratchI++) {
						System.arraycopy(saveBuffer, scratchK, ownedItems[scratchI], 0, 5);
						scratchK += 5;
					}
					System.arraycopy(saveBuffer, scratchK, nodeFlags, 0, 20);
					scratchK += 20;
					eventTable[15][6] = saveBuffer[(scratchK++)];
					eventTable[26][6] = saveBuffer[(scratchK++)];
					eventTable[36][6] = saveBuffer[(scratchK++)];
					stageId = 0;
					currentScene = 3;
					gameState = 15;
					playSoundEffect(8, 0);
				}
				if (objectStates[97][4] == 3) {
					// Records the caller in callerScene and callerState; the sound screen itself goes
					// back to scene 1, state 2.
					callerScene = currentScene;
					callerState = 2;
					setSoftKeyLabel(1, "\u786e\u5b9a");
					setSoftKeyLabel(2, "\u8fd4\u56de");
					currentScene = sceneSoundToggle;
					gameState = 0;
					playSoundEffect(8, 0);
				}
			}
			if (isKeyPressed(keySoftRight)) {
				heldKeys &= ~keySoftRight;
				currentScene = sceneExitConfirm;
				setSoftKeyLabel(1, "\u5426");
				setSoftKeyLabel(2, "\u662f");
			}

			break;
		default:
			break;
		}

		// Drops any soft key bits left over, so a press is handled for one frame only.
		heldKeys &= (keySoftLeft ^ 0xffffffff);
		heldKeys &= (keySoftRight ^ 0xffffffff);
	}

	private void updateMapAndEvents() throws IOException {
		switch (gameState) {
		case 0:
			setSoftKeyLabel(1, null);
			setSoftKeyLabel(2, null);
			if (delayedScene != 10) {
				saveSpriteVisibility();
			}

			delayedScene = 0;
			hideAllSprites();
			// Snapshot of the first three option bytes, used later to tell whether anything
			// changed before writing.
			System.arraycopy(settings, 0, settingsSnapshot, 0, 3);
			spriteLayout = loadBytes("biob", 263);
			texts[2] = new String(readTextResource("biot", 71));
			currentScene = 6;
			gameState = 2;
			break;
		case 2:
			loadSpriteLayout(spriteLayout);
			// Vertically centers the title text in a 26-pixel band starting at y = 34.
			objectStates[99][12] = 34 + (26 - screenGraphics.getFont().getHeight()) / 2;
			objectStates[100][12] = 125;
			objectStates[101][12] = 125 + screenGraphics.getFont().getHeight();
			objectStates[102][12] = 125 + screenGraphics.getFont().getHeight() * 2;
			objectStates[103][12] = 125 + screenGraphics.getFont().getHeight() * 3;
			objectStates[104][12] = 125;
			objectStates[105][12] = 125 + screenGraphics.getFont().getHeight();
			objectStates[106][12] = 125 + screenGraphics.getFont().getHeight() * 4;

			setLabels(texts[2], 0);
			objectStates[99][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;

			if (callerScene != 3) {
				objectStates[103][5] = 8;
			}

			objectStates[104][4] = 5 + settings[0];
			objectStates[105][4] = 8 + settings[1];

			cursor = 0;
			gameState = 3;
			setSoftKeyLabel(1, "\u8fd4\u56de");
			setSoftKeyLabel(2, null);
			if (callerScene == 3) {
				setSoftKeyLabel(2, "\u9996\u9875");
			}
			if (callerScene == 2) {
				setSoftKeyLabel(2, "\u64a4\u9000");
			}
			break;
		case 3:
			// Highest cursor index: 2 normally, 3 when opened from callerScene 3, which adds one more
			// item.
			scratchI = callerScene != 3 ? 2 : 3;

			objectStates[106][0] = 0;

			if (isKeyPressed(inputUp)) {
				// Cursor wraps in both directions within 0..scratchI.
				if (--cursor < 0) {
					cursor = scratchI;
				}
				playSoundEffect(8, 0);
			}

			if (isKeyPressed(inputDown)) {
				if (++cursor > scratchI) {
					cursor = 0;
				}
				playSoundEffect(8, 0);
			}

			objectStates[111][12] = cursor * (screenGraphics.getFont().getHeight()) + 113;

			if (isKeyPressed(inputLeft | inputRight | inputFire)) {
				if (cursor < 2) {
					if (cursor == 1) {
						// Post-increment cycle over 0, 1 and 2: a value of 2 becomes 3 and is then
						// reset to 0.
						if (settings[1]++ > 1) {
							settings[1] = 0;
						}
					} else {
						// Option 0 is a boolean and toggles between 0 and 1.
						settings[cursor] = (byte) (settings[cursor] ^ 1);
					}
					playSoundEffect(8, 0);
				}
				if (isKeyPressed(inputFire)) {
					if (cursor == 2) {
						gameState = 8;
					}
					if (cursor == 3) {
						gameState = 6;
					}
					playSoundEffect(8, 0);
				}
			} else if (isKeyPressed(keySoftLeft | keySoftRight)) {
				if (isKeyPressed(keySoftLeft)) {
					currentScene = callerScene;
					gameState = callerState;
					heldKeys &= (keySoftLeft ^ 0xffffffff);
				}
				if (isKeyPressed(keySoftRight)) {
					switch (callerScene) {
					case 2:
						currentScene = 3;
						gameState = 15;
						break;
					case 3:
						currentScene = 1;
						gameState = 0;
						break;
					default:
						break;
					}
					heldKeys &= (keySoftRight ^ 0xffffffff);
				}
				// Options are saved on every exit except the right soft key when callerScene is 1.
				if ((callerScene != 1) || !isKeyPressed(keySoftRight)) {
					// persist the options only when they changed
					for (scratchI = 0; scratchI < 3; scratchI++) {
						if (settings[scratchI] != settingsSnapshot[scratchI]) {
							// Byte 3 is set to -1 in the stored record before it is written.
							settings[3] = -1;
							saveRecord(settings, "option_data");
							// One write is enough, so the loop stops at the first changed byte.
							break;
						}
					}
					playSoundEffect(8, 0);
					heldKeys &= (keySoftRight ^ 0xffffffff);
				}
			}

			objectStates[104][4] = 5 + settings[0];
			objectStates[105][4] = 8 + settings[1];
			break;
		case 6:
			// Writes the save record in the same layout that main menu Continue reads back.
			saveBuffer[0] = (byte) mapNode;
			// experience is stored in 2 bytes, so only its low 16 bits survive the round trip.
			writeUnsigned(experience, saveBuffer, 1, 2);
			saveBuffer[3] = (byte) playerLevel;
			saveBuffer[4] = (byte) livesLeft;
			scratchK = 5;
			for (scratchI = 0; scratchI < 4; scratchI++) {
				for (scratchJ = 0; scratchJ < 5; scratchJ++) {
					saveBuffer[(scratchK++)] = ownedItems[scratchI][scratchJ];
				}
			}

			for (scratchI = 0; scratchI < 20; scratchI++) {
				saveBuffer[(scratchK++)] = nodeFlags[scratchI];
			}

			saveBuffer[(scratchK++)] = (byte) eventTable[15][6];
			saveBuffer[(scratchK++)] = (byte) eventTable[26][6];
			saveBuffer[(scratchK++)] = (byte) eventTable[36][6];

			saveRecord(saveBuffer, "save_data");
			gameState = 7;
			break;
		case 7:
			objectStates[106][0] = 1;
			currentScene = 11;
			delayFrames = 10;
			delayedScene = 6;
			delayedState = 3;
			break;
		case 8:
			setSoftKeyLabel(1, "\u8fd4\u56de");
			setSoftKeyLabel(2, null);
			controlsShown = true;
			hideAllSprites();
			loadSpriteLayout(loadBytes("biob", 276));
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

			texts[2] = new String(readTextResource("biot", 79));
			setLabels(texts[2], 0);
			objectStates[99][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			gameState = 9;
			break;
		case 9:
			if (isKeyPressed(keySoftLeft)) {
				controlsShown = false;
				// Coming back from the help page must keep the edited option values.
				delayedScene = 10; // keeps case 0 from calling saveSpriteVisibility()
				gameState = 0;
				playSoundEffect(8, 0);
				heldKeys &= (keySoftLeft ^ 0xffffffff);
			}
			break;
		case 10:
			setSoftKeyLabel(1, "\u786e\u5b9a");
			setSoftKeyLabel(2, null);
			hideAllSprites();
			loadSpriteLayout(loadBytes("biob", 266));
			texts[0] = new String(readTextResource("biot", 70));

			objectStates[99][12] = 34 + (26 - screenGraphics.getFont().getHeight()) / 2;

			objectStates[100][12] = 118;
			objectStates[101][12] = 118 + screenGraphics.getFont().getHeight();
			objectStates[102][12] = 118 + screenGraphics.getFont().getHeight() * 2;
			objectStates[103][12] = 118 + screenGraphics.getFont().getHeight() * 3;
			objectStates[104][12] = 118 + screenGraphics.getFont().getHeight() * 4;

			setLabels(texts[0], 0);
			objectStates[99][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			// Blocks where column 3 equals 4 clear the first label.
			if (eventTable[eventIndex][3] == 4) {
				labels[0] = "";
			}

			currentScene = 4;
			gameState = 11;
			break;
		case 11:
			scratchJ = eventTable[eventIndex][1];
			for (scratchI = 0; scratchI < scratchJ; scratchI++) {
				// Texts for the block are read from consecutive ids starting at column 0. The
				// count in column 1 must not exceed 20, the size of texts.
				texts[scratchI] = new String(readTextResource("biot", eventTable[eventIndex][0] + scratchI));
			}
			scratchI = 0;
			inputDelay = 3;
			gameState = 12;
			break;
		case 12:
			if ((stageId == 0) && (entryIndex == 1)) {
				doorLock = 0;
			}
			if ((stageId == 9) && (entryIndex == 1)) {
				doorLock = 0;
			}
			// The bits 2 and 4 are collected across these two stage checks; once bits 1, 2 and 4
			// are all set (7), doorLock resets to 0.
			if ((stageId == 22) && (entryIndex == 3) && (doorLock != 0)) {
				doorLock = (short) (doorLock | 2);
				if (doorLock == 7) {
					doorLock = 0;
				}
			}
			if ((stageId == 23) && (entryIndex == 2) && (doorLock != 0)) {
				doorLock = (short) (doorLock | 4);
				if (doorLock == 7) {
					doorLock = 0;
				}
			}
			// After the last text of the block, a nonzero column 4 chains to the block that far
			// ahead. The finished block is marked with column 6 = 1.
			if (eventTable[eventIndex][1] <= scratchI) {
				if (eventTable[eventIndex][4] != 0) {
					eventTable[eventIndex][6] = 1;
					eventIndex = (short) (eventIndex + eventTable[eventIndex][4]);
					gameState = 11;
				} else {
					// Block 1 leads into the map select loader rather than back to the caller.
					if (eventIndex == 1) {
						currentScene = 3;
						gameState = 15;
					} else {
						currentScene = callerScene;
						gameState = callerState;
					}
				}
			} else {
				setLabels(texts[scratchI], 1);

				if (eventTable[eventIndex][2] != -1) {
					objectStates[112][0] = 1;
					objectStates[112][4] = eventTable[eventIndex][2];
				} else
					objectStates[112][0] = 0;

				if (isKeyPressed(inputFire | keySoftLeft)) {
					heldKeys &= (keySoftLeft ^ 0xffffffff);
					scratchI++;
					inputDelay = 3;
					gameState = 12;
					playSoundEffect(8, 0);
				} else {
					if (eventTable[eventIndex][3] == 4) {
						setSoftKeyLabel(1, "\u786e\u5b9a");
					} else {
						setSoftKeyLabel(1, "\u786e\u5b9a");
						if (isKeyPressed(keySoftLeft)) {
							currentScene = callerScene;
							gameState = callerState;
							playSoundEffect(8, 0);
							heldKeys &= (keySoftLeft ^ 0xffffffff);
						}
					}
					setSoftKeyLabel(2, null);
				}
			}
			break;
		case 15:
			setSoftKeyLabel(1, null);
			setSoftKeyLabel(2, null);
			showProgress("\u8f7d\u5165\u4e2d", 3);
			loadExtraImages(260);
			advanceProgress();
			texts[0] = new String(readTextResource("biot", 74));
			texts[1] = new String(readTextResource("biot", 75));
			for (scratchI = 0; scratchI < 20; scratchI++) {
				// The text must be at least 40 characters long; it is split into 20 two-character
				// cells.
				nodeNames[scratchI] = texts[1].substring(scratchI * 2, scratchI * 2 + 2);
			}
			advanceProgress();
			cursorPos = readShortMatrix(272, 2);
			nodeStages = loadBytes("biob", 273);
			nodeLinks = readByteMatrix(274, 4);

			advanceProgress();
			labels[0] = "\u8f7d\u5165\u5b8c\u6210";
			objectStates[133][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0])) / 2;
			currentScene = 11;
			delayFrames = 5;
			delayedScene = 3;
			delayedState = 16;
			break;
		case 16:
			hideProgress();
			currentScene = 11;
			delayFrames = 1;
			delayedScene = 3;
			delayedState = 17;
			break;
		case 17:
			hideAllSprites();
			loadSpriteLayout(loadBytes("biob", 271));
			objectStates[99][12] = 34 + (26 - screenGraphics.getFont().getHeight()) / 2;
			setLabels(texts[0], 0);
			objectStates[99][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			cursor = 0;
			objectStates[112][11] = cursorPos[mapNode][0];
			objectStates[112][12] = cursorPos[mapNode][1];
			playMusic(5, 1);
			gameState = 18;
			break;
		case 18:
			// map select menu key handler
			setSoftKeyLabel(1, "\u786e\u5b9a");
			objectStates[99][4] = 0;
			objectStates[99][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			targetNode = -1;
			// targetNode -1 means no move. When several direction keys are pressed, the later
			// checks override the earlier ones, and -1 in nodeLinks blocks that direction.
			if (isKeyPressed(inputUp) && (nodeLinks[mapNode][0] != -1)) {
				targetNode = nodeLinks[mapNode][0];
			}
			if (isKeyPressed(inputRight) && (nodeLinks[mapNode][1] != -1)) {
				targetNode = nodeLinks[mapNode][1];
			}
			if (isKeyPressed(inputDown) && (nodeLinks[mapNode][2] != -1)) {
				targetNode = nodeLinks[mapNode][2];
			}
			if (isKeyPressed(inputLeft) && (nodeLinks[mapNode][3] != -1)) {
				targetNode = nodeLinks[mapNode][3];
			}
			if (targetNode != -1) {
				playSoundEffect(8, 0);
				// Locked destinations do not move the cursor; they show a notice through state 21
				// instead.
				if ((targetNode == 2) && (ownedItems[3][1] == 0)) {
					gameState = 21;
					break;
				}
				if ((targetNode == 3) && (ownedItems[2][1] == 0)) {
					gameState = 21;
					break;
				}
				if ((targetNode == 15) && (ownedItems[3][2] == 0)) {
					gameState = 21;
					break;
				}
				if ((targetNode == 7) && (((nodeFlags[5] & 1) == 0) || (ownedItems[2][2] == 0))) {
					gameState = 21;
					break;
				}
				if ((targetNode == 10) && (((nodeFlags[9] & 1) == 0) || (ownedItems[2][3] == 0))) {
					gameState = 21;
					break;
				}
				if ((targetNode == 12) && (((nodeFlags[10] & 1) == 0) || ((nodeFlags[11] & 1) == 0))) {
					gameState = 21;
					break;
				}
				mapNode = targetNode;
			}
			objectStates[112][0] = 1;
			objectStates[112][11] = cursorPos[mapNode][0];
			objectStates[112][12] = cursorPos[mapNode][1];
			if (isKeyPressed(inputFire | keySoftLeft)) {
				heldKeys &= (keySoftLeft ^ 0xffffffff);
				if (mapNode != 0) {
					// For destination 12 with stageId in 47..49, the current stage is kept and a
					// 60-second countdown starts.
					if ((mapNode == 12) && (stageId >= 47) && (stageId <= 49)) {
						countdownSecs = 60;
						countdownTicks = 1;
					} else {
						stageId = nodeStages[mapNode];
					}
					entryIndex = 0;
					doorLock = 1;
					// Later checks override earlier ones, so a set ownedItems[1][2] gives 5
					// whatever the others hold.
					shieldCharges = ownedItems[1][0];
					if (ownedItems[1][1] != 0) {
						shieldCharges = 3;
					}
					if (ownedItems[1][2] != 0) {
						shieldCharges = 5;
					}
					extraLifeUsed = 0;
					guardianDefeated[0] = 0;
					guardianDefeated[1] = 0;
					health = playerLevel + 2;
					playSoundEffect(8, 0);
					stopMusicChannel();
					currentScene = 2;
					gameState = 0;
				}
			}
			break;
		case 21:
			setSoftKeyLabel(1, null);
			setSoftKeyLabel(2, null);
			objectStates[112][0] = 0;
			objectStates[99][4] = 1;
			objectStates[99][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[99][4]])) / 2;
			currentScene = 11;
			delayFrames = 10;
			delayedScene = 3;
			delayedState = 18;
			break;
		case 22:
			setSoftKeyLabel(1, null);
			setSoftKeyLabel(2, null);
			hideAllSprites();
			spriteLayout = loadBytes("biob", 275);
			texts[0] = new String(readTextResource("biot", 76));
			texts[1] = new String(readTextResource("biot", 77));
			texts[2] = new String(readTextResource("biot", 78));
			setLabels(texts[0], 0);
			playMusic(4, 0);
			endingFrames = 0;
			gameState = 23;
			break;
		case 23:
		case 24:
		case 25:
			hideAllSprites();
			loadSpriteLayout(spriteLayout);
			if (gameState == 23) {
				endingFrames++;
				objectStates[108][12] = 126;
				// The first text shows for 73 frames before the second text appears and input is
				// accepted.
				if (endingFrames >= 73) {
					setLabels(texts[1], 0);
					objectStates[108][12] = 76;
					gameState = 24;
				}
			} else if (gameState == 24) {
				if (isKeyPressed(inputFire)) {
					gameState = 25;
					playSoundEffect(8, 0);
				}
			} else if (gameState == 25) {
				setLabels(texts[2], 0);
				objectStates[108][12] = 126;
				if (isKeyPressed(inputFire)) {
					currentScene = 1;
					gameState = 0;
					playSoundEffect(8, 0);
				}
			}
			objectStates[108][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0])) / 2;
			objectStates[109][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[1])) / 2;
			objectStates[110][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[2])) / 2;
			objectStates[111][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[3])) / 2;
			objectStates[112][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[4])) / 2;
			objectStates[113][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[5])) / 2;
			break;
		default:
			break;
		}

		// Clears unconsumed soft key bits so they do not carry into the next frame.
		heldKeys &= (keySoftLeft ^ 0xffffffff);
		heldKeys &= (keySoftRight ^ 0xffffffff);
	}

  /*===== 舞台状态机：对话 =====*/
  private void updateDialog() {
    switch (gameState) {
      case 0:
        // 清空两侧软键标签
        setSoftKeyLabel(1, null);
        setSoftKeyLabel(2, null);
        saveSpriteVisibility();
        loadSpriteLayout(loadBytes("biob", 267));
        // Description rows are stacked one font height apart from y 68. With a 16-pixel font they
        // sit at 68, 84, 100, 116 and 132.
        objectStates[100][12] = 4 + 64;
        objectStates[101][12] = 4 + 64 + screenGraphics.getFont().getHeight();
        objectStates[102][12] = 4 + 64 + screenGraphics.getFont().getHeight() * 2;
        objectStates[103][12] = 4 + 64 + screenGraphics.getFont().getHeight() * 3;
        objectStates[104][12] = 4 + 64 + screenGraphics.getFont().getHeight() * 4;
        objectStates[97][8] = 4 + 6 + screenGraphics.getFont().getHeight() * 5;
        labels[0] = "";
        labels[1] = "";
        labels[2] = "";
        labels[3] = "";
        labels[4] = "";
        gameState = 1;
        break;
      case 1:
        // 读出此段文字的信息
        scratchJ = eventTable[eventIndex][1];
        // cursor is borrowed as the loop index here, so it must be reset to 0 before paging
        // starts.
        for (scratchI = 0; scratchI < scratchJ; scratchI++) {
          texts[scratchI] = new String(readTextResource("biot", eventTable[eventIndex][0] + scratchI));
        }
        scratchI = 0;
        gameState = 2;
        break;
      case 2:
        // 打字阶段
        if (eventIndex == 27) {
          stageMode = 2;
        }
        // Once every line of this segment is shown, a nonzero column 4 chains to another segment.
        // Otherwise control returns to the scene and state saved beforehand in callerScene and
        // callerState.
        if ((eventTable[eventIndex][1] <= scratchI)) {
          if (eventTable[eventIndex][4] != 0) {
            // Column 4 is a relative offset. Event 10 with an offset of 2 continues at event 12
            // and reloads its text in state 1.
            eventIndex += eventTable[eventIndex][4];
            gameState = 1;
            break;
          }
          hideAllSprites();
          restoreSpriteVisibility();
          currentScene = callerScene;
          gameState = callerState;
          setSoftKeyLabel(1, "菜单");
          setSoftKeyLabel(2, "射绳");
          break;
        }
        setLabels(texts[scratchI], 0);
        // 指针动画
        if (eventTable[eventIndex][2] != -1) {
          objectStates[112][0] = 1;
          objectStates[112][4] = eventTable[eventIndex][2];
        } else {
          objectStates[112][0] = 0;
        }
        // 标记此段已显示
        eventTable[eventIndex][6] = 1;
        if (isKeyPressed(inputFire)) {
          scratchI++;
          gameState = 2;
          playSoundEffect(8, 0);
        }
        break;
      default:
        break;
    }

  }

  /*===== 舞台状态机：过关 =====*/
  private void updateStageClear() {
    switch (gameState) {
      case 0:
        setSoftKeyLabel(1, null);
        setSoftKeyLabel(2, null);
        for (scratchI = 0; scratchI < 2; scratchI++) {
          texts[scratchI] = new String(readTextResource("biot", 72 + scratchI));
        }
        setLabels(texts[0], 0);
        gameState = 1;
        playMusic(4, 0);
        break;
      case 1:
        loadSpriteLayout(loadBytes("biob", 269));
        // 设置target的描述位置
        objectStates[100][12] = 4 + 64 + 14;
        objectStates[101][12] = 4 + 64 + 14 + screenGraphics.getFont().getHeight();
        objectStates[102][12] = 4 + 64 + 14 + screenGraphics.getFont().getHeight() * 2;
        // 输出介绍文字
        setLabels(texts[1], 13);
        // String.valueOf turns a null label into the text "null".
        labels[13] = new StringBuffer(String.valueOf(labels[13])).append(nodeNames[mapNode]).append(labels[14]).toString();
        // clearRewards holds three bytes per slot. Slot 2 starts at index 6. A first byte of -1 means no
        // picture, and the next two bytes pick the ownedItems row and column.
        scratchI = (mapNode) * 3;
        //   如果处理过那么就不用再出现图了
        if (((nodeFlags[mapNode] & 1) == 0) && (clearRewards[scratchI] != -1)) {
          labels[16] = new StringBuffer(String.valueOf(labels[16])).append(labels[mapNode]).toString();
          objectStates[102][0] = 1;
          ownedItems[clearRewards[scratchI + 1]][clearRewards[scratchI + 2]] = 1;
        }
        // 文字水平居中
        objectStates[100][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[100][4]])) / 2;
        // Experience grows by 10 on every visit, even repeated ones, and is capped at 300.
        experience +=10;
        if (experience > 300) {
          experience = 300;
        };
        // Bit 0 marks the slot as handled, so the picture and cooldown mark are skipped next time.
        nodeFlags[mapNode] |= 1;
        refreshHud();
        // 进入等待按键状态
        gameState = 3;
        break;
      case 3:
        if (isKeyPressed(inputFire)) {
           // Slot 9 first routes into the unseen stage 15 text, then resumes scene 3 at state 15
           // through callerScene and callerState.
           if ((mapNode == 9) && (eventTable[15][6] == 0)) {
              eventIndex = 15;
              currentScene = 4;
              gameState = 10;
              callerScene = 3;
              callerState = 15;
            } else {
              currentScene = 3;
              gameState = 15;
            }
            stopMusicChannel();
          playSoundEffect(8, 0);
        }
        break;
      default:
        break;
    }

  }

	/**
	 * Runs one tick of the in-game state machine selected by gameState. States 0 to 2 load and set
	 * up a stage, 3 is live play, 4 refills after a death or a stage change, 5 and 6 are the pause
	 * screen, and 7 and 8 are the continue prompt. Case 3 converts sprite rows 80 to 92 from
	 * screen to world coordinates at its start and back to screen coordinates at its end, so every
	 * test in between works in world pixels.
	 */
	private void updateStage() throws IOException {

		switch (gameState) {

		case 0:
			{
				setSoftKeyLabel(1, null);
				setSoftKeyLabel(2, null);

				showProgress("载入中", 3);

				// Each table is dropped and gc is requested before the new one is allocated, so
				// the old and new copies never have to fit in the heap together.
				areaHeader = null;
				System.gc();
				byte[] mapData = loadBytes("biob", 0 + stageId);
				// The stage header is a run of 2-byte values. A 12-byte resource gives 6 entries.
				// Entry 0 selects the backdrop, entry 1 the map, and entry 4 the music, where -1
				// means no music.
				scratchJ = mapData.length >> 1;
				areaHeader = new short[scratchJ];
				for (scratchI = 0; scratchI < scratchJ; scratchI++) {
					areaHeader[scratchI] = (short) readUnsigned(mapData, scratchI * 2, 2);
				}

				loadExtraImages(areaHeader[0]);
				advanceProgress();

				loadMap(areaHeader[1]);
				advanceProgress();

				doorTable = null;
				System.gc();
				doorTable = readShortMatrix(63 + stageId, 9);

				loadSpriteLayout(loadBytes("biob", 265));
				scratchK = stageBaseFramesIndex[stageId][0];
				// The base-frame list holds (actor type, base frame) pairs, stageBaseFramesIndex[stageId][1] of them,
				// starting at stageBaseFramesIndex[stageId][0]. Each pair overwrites column 2 of that actor
				// definition for this stage only.
				for (scratchI = 0; scratchI < stageBaseFramesIndex[stageId][1]; scratchI++) {
					scratchJ = stageBaseFrames[scratchK + scratchI * 2];
					actorDefs[scratchJ][2] = stageBaseFrames[scratchK + scratchI * 2 + 1];
				}

				advanceProgress();

				labels[0] = "载入完成";

				// Centres the label on the 240-pixel-wide screen. A label 60 pixels wide gets x =
				// (240 - 60) / 2 = 90.
				objectStates[133][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[0])) / 2;

				currentScene = 11;
				delayFrames = 5;
				delayedScene = 2;
				delayedState = 1;

			}
			break;
		case 1:
			{
				hideProgress();

				currentScene = 11;
				delayFrames = 1;
				delayedScene = 2;
				delayedState = 2;

			}
			break;
		case 2: {
			loadSpriteLayout(loadBytes("biob", 277));

			objectStates[94][12] = 142 - screenGraphics.getFont().getHeight() - 1;
			objectStates[94][8] = screenGraphics.getFont().getHeight() + 2;

			// doorTable stores entry points in 15-pixel tiles. Multiplying by 15 gives pixels,
			// so tile 4 becomes x = 60.
			playerX = doorTable[entryIndex][3] * 15;
			playerY = doorTable[entryIndex][4] * 15;
			viewX = doorTable[entryIndex][5] * 15;
			viewY = doorTable[entryIndex][6] * 15;
			// Stored relative to the view because row 92 holds screen coordinates outside case 3.
			objectStates[92][11] = playerX - viewX;
			objectStates[92][12] = playerY - viewY;
			objectStates[92][14] = 0;
			objectStates[92][15] = 0;

			frameId = 2;
			objectStates[92][4] = frameId;
			objectStates[92][9] = playerFrameOffsets[frameId][0];
			objectStates[92][10] = playerFrameOffsets[frameId][1];

			drawMap();

			objectStates[92][0] = 1;
			playerState = 1;
			playerFacing = 1;
			ropeState = 0;
			invincibleTimer = 0;
			onPlatform = 0;
			hideOnDeath = 0;

			stateTimer = 0;

			ropeDirection = 0;

			// Clears all five shot slots, both the logic flag in shotStates and the sprite row
			// from 86, so no shot survives a stage change.
			for (scratchI = 0; scratchI < shotStates.length; scratchI++) {
				shotStates[scratchI][1] = 0;
				objectStates[86 + scratchI][0] = 0;
			}

			burstIndex = 0;
			burstLeft = 0;
			invincible = 0;

			slimeState = 0;

			refreshHud();

			enemySet = null;
			System.gc();
			enemySet = readShortMatrix(doorTable[entryIndex][7], 9);

			actorSlots = null;
			System.gc();
			actorSlots = new int[60][27];

			// Sprite rows are handed out one after another from row 40: first every part of each
			// placed object, then the five extra type-57 objects. Rows 80 and above belong to
			// projectiles, shots, the rope and the player, so the running total has to stay below
			// 80.
			actorKind = 40;

			for (scratchI = 0; scratchI < enemySet.length; scratchI++) {
				loadObject(scratchI);

				actorVars[scratchI][0] = 0;
				actorVars[scratchI][1] = 0;
				actorVars[scratchI][2] = 0;
				actorVars[scratchI][3] = 0;

				scratchK = enemySet[scratchI][0];

				// actorDefs[type][1] is how many sprite rows that type needs. actorSlots[obj][4 +
				// k] records which row belongs to part k.
				for (int idx = 0; idx < actorDefs[scratchK][1]; idx++) {
					actorSlots[scratchI][4 + idx] = actorKind;
					objectStates[actorKind][4] = actorDefs[scratchK][2];

					actorKind++;
				}
			}

			enemySetSize = enemySet.length;

			// Five extra object entries follow the placed ones, so every loop over objects runs to
			// enemySetSize + 5.
			for (scratchI = enemySetSize; scratchI < enemySetSize + 5; scratchI++) {

				scratchJ = 57;

				actorSlots[scratchI][2] = scratchJ;
				actorSlots[scratchI][3] = 1;
				actorSlots[scratchI][11] = actorDefs[scratchJ][7];
				actorSlots[scratchI][14] = actorDefs[scratchJ][14];

				actorSlots[scratchI][4] = actorKind;
				objectStates[actorKind][4] = actorDefs[scratchJ][2];

				actorKind++;
			}

			for (scratchI = 0; scratchI < enemyShots.length; scratchI++) {
				enemyShots[scratchI][1] = 0;
			}

			for (scratchI = 0; scratchI < eventTable.length; scratchI++) {
				// Entries 15, 26, 36 and 48 keep their column-6 flag across stage entry. Every
				// other entry is re-armed.
				if (scratchI != 15 && scratchI != 26 && scratchI != 36 && scratchI != 48) {
					eventTable[scratchI][6] = 0;
				}
			}

			if (areaHeader[4] != -1) {
				playMusic(areaHeader[4], 1);
			}

			setSoftKeyLabel(1, "菜单");
			setSoftKeyLabel(2, "射绳");

			gameState = 3;
		}
			break;

		case 3: {
			// The previous tick ended by writing screen coordinates into these rows. Writing the
			// world positions back first keeps collision and physics in world pixels.
			objectStates[92][11] = playerX;
			objectStates[92][12] = playerY;
			objectStates[91][11] = prevTipX = ropeTipX;
			objectStates[91][12] = prevTipY = ropeTipY;

			for (scratchI = 0; scratchI < 5; scratchI++) {
				// Columns 4 and 5 keep last tick's position, so hit tests can sweep the whole path
				// a shot moved along, not only its end point.
				shotStates[scratchI][4] = shotStates[scratchI][2];
				shotStates[scratchI][5] = shotStates[scratchI][3];

				objectStates[86 + scratchI][11] = shotStates[scratchI][2];
				objectStates[86 + scratchI][12] = shotStates[scratchI][3];
			}

			updateActorActivation(viewX, viewY);

			for (scratchI = 0; scratchI < enemySetSize + 5; scratchI++) {
				if (actorSlots[scratchI][1] != 0) {
					scratchJ = actorSlots[scratchI][4];

					if (scratchJ != 0) {
						objectStates[scratchJ][11] = actorSlots[scratchI][8];
						objectStates[scratchJ][12] = actorSlots[scratchI][9];
					}

					scratchJ = actorSlots[scratchI][5];

					if (scratchJ != 0) {
						objectStates[scratchJ][11] = actorSlots[scratchI][21];
						objectStates[scratchJ][12] = actorSlots[scratchI][22];
					}
				}
			}

			for (scratchI = 0; scratchI < enemyShots.length; scratchI++) {
				enemyShots[scratchI][4] = enemyShots[scratchI][2];
				enemyShots[scratchI][5] = enemyShots[scratchI][3];

				objectStates[80 + scratchI][11] = enemyShots[scratchI][2];
				objectStates[80 + scratchI][12] = enemyShots[scratchI][3];
			}

			for (scratchI = 0; scratchI < 5; scratchI++) {
				scratchJ = 86 + scratchI;
				scratchK = shotStates[scratchI][0];

				if (shotStates[scratchI][1] != 0) {
					objectStates[scratchJ][0] = 1;
				}

				// A lifetime of -1 means the shot never expires. Otherwise it counts down each
				// tick, and the shot disappears on the tick it reaches 0.
				if (shotStates[scratchI][7] != -1) {
					shotStates[scratchI][7] = shotStates[scratchI][7] - 1;

					if (shotStates[scratchI][7] <= 0) {
						shotStates[scratchI][1] = 0;
						objectStates[scratchJ][0] = 0;
					}
				}

				objectStates[scratchJ][4] = weaponStats[scratchK][1 + shotStates[scratchI][6]];
				objectStates[scratchJ][9] = weaponStats[scratchK][3];
				objectStates[scratchJ][10] = weaponStats[scratchK][4];
				applyVelocity(scratchJ);
			}

			// playerState always holds exactly one power-of-two value, so the masks below test
			// membership in a group of states. 0x8003 accepts states 1 and 2, and 0x8007 accepts
			// 1, 2 and 4.
			if (isKeyDown(inputDown)) {
				if ((playerState & 0x8003) != 0 && ropeState == 0 && sinking == 0) {
					playerState = 4;
				}
			} else if (isKeyDown(inputLeft)) {
				if ((playerState & 0x8007) != 0 && ropeState == 0) {
					if (playerState != 4) {
						// playerFacing is the facing: 0 faces left and 1 faces right. When state 4
						// is held, facing only changes through the second test below.
						playerFacing = 0;
					}

					playerState = 2;
				}

				if ((playerState & 0x200b0) != 0 && ropeState == 0) {
					playerFacing = 0;
				}
			} else if (isKeyDown(inputRight)) {
				if ((playerState & 0x8007) != 0 && ropeState == 0) {
					if (playerState != 4) {
						playerFacing = 1;
					}

					playerState = 2;
				}

				if ((playerState & 0x200b0) != 0 && ropeState == 0) {
					playerFacing = 1;
				}
			} else if (ropeState == 0 && (playerState & 6) != 0) {
				playerState = 1;
				objectStates[92][14] = 0;
				objectStates[92][15] = 0;
			}

			// shoot the rope
			if (isKeyPressed(inputRope) && ropeState == 0 && ropeCooldown == 0 && (playerState & 0x20097) != 0) {
				ropeDirection = 4;
				ropeState = 16384;

				// Starting at frame 1 means frame 0 of the rope extension table is never shown for
				// a fresh shot.
				animIndex = 1;

				if (sinking == 0) {
					if (isKeyDown(inputLeft | inputRight) && (playerState & 0x20090) == 0) {
						ropeDirection = 2;
					}

					if (playerState == 4) {
						ropeDirection = 2;
					}
				}

				if (isKeyDown(inputUp) && (playerState & 0x20091) != 0) {
					ropeDirection = 1;
				}

				playSoundEffect(17, 0);
			}

			if (isKeyPressed(inputNextWeapon) && stageId != 48) {
				// Cycles the selected weapon through 0 to 4 and skips slots whose ownedItems[0]
				// entry is zero. Slot 0 must stay non-zero for the loop to end.
				do {
					weaponIndex++;
					if (weaponIndex > 4) {
						weaponIndex = 0;
					}
				}

				while (ownedItems[0][weaponIndex] == 0);
			}

			scratchJ = 0;

			if ((playerState & 0x200b7) != 0 && (ropeState & 0x14000) == 0 && isKeyPressed(inputFire)) {
				// Weapons 1 and 3 fire a volley into several slots, so they fire only when all
				// shotLimits[weapon] of their slots are free. The count of free slots must equal
				// the volley size for the spawn block below to run.
				if (weaponIndex == 1 || weaponIndex == 3) {
					scratchJ = 0;
					for (scratchI = 0; scratchI < shotLimits[weaponIndex]; scratchI++) {
						if (shotStates[scratchI][1] == 0) {
							scratchJ++;
						}
					}

				} else {
					scratchJ = shotLimits[weaponIndex];
				}

				// Weapon 4 fires a burst: three shots, one per tick, driven by burstLeft even
				// after the key is released.
				if (weaponIndex == 4 && burstLeft == 0) {
					burstIndex = 0;
					burstLeft = 3;
				}
			}

			if (burstLeft > 0) {
				scratchJ = shotLimits[weaponIndex];
				burstLeft--;
			}

			// scratchJ is reused here as an index into the weaponShotVelocities velocity pairs. It
			// steps by 2 per spawned shot, so shot k takes columns 2k and 2k + 1.
			if (scratchJ == shotLimits[weaponIndex]) {
				scratchJ = 0;

				for (scratchI = 0; scratchI < shotLimits[weaponIndex]; scratchI++) {

					if (shotStates[scratchI][1] == 0) {
						shotStates[scratchI][1] = 1;
						shotStates[scratchI][0] = weaponIndex;

						scratchK = 1;

						if (playerFacing == 0) {
							scratchK = -1;
						}

						shotStates[scratchI][6] = playerFacing;

						// Facing decides the side the shot spawns on: +20 pixels to the right or
						// -20 to the left of the player. The previous position is set 18 pixels
						// out, so the first swept hit test covers a 2-pixel segment.
						shotStates[scratchI][2] = playerX + 20 * scratchK;
						shotStates[scratchI][4] = playerX + 18 * scratchK;

						objectStates[86 + scratchI][0] = 1;

						if (weaponIndex == 4) {
							// The burst picks velocity pairs at offsets 0, 2, 4, 1, 3 in turn,
							// because burstIndex steps by 2 modulo 5. Horizontal speed is mirrored
							// by the facing sign.
							objectStates[86 + scratchI][14] = weaponShotVelocities[weaponIndex][0 + burstIndex] * scratchK;
							objectStates[86 + scratchI][15] = weaponShotVelocities[weaponIndex][1 + burstIndex];

							if (scratchI == 1) {
								objectStates[86 + scratchI][0] = 2;
							}

						} else {
							objectStates[86 + scratchI][14] = weaponShotVelocities[weaponIndex][0 + scratchJ] * scratchK;
							objectStates[86 + scratchI][15] = weaponShotVelocities[weaponIndex][1 + scratchJ];
						}

						// The spawn height is 15 pixels above the feet in state 4 and 21 pixels in
						// every other state.
						if (playerState == 4) {
							shotStates[scratchI][3] = playerY - 15;
						} else {
							shotStates[scratchI][3] = playerY - 21;
						}

						shotStates[scratchI][5] = shotStates[scratchI][3];
						shotStates[scratchI][7] = weaponStats[weaponIndex][8];

						objectStates[86 + scratchI][11] = shotStates[scratchI][2];
						objectStates[86 + scratchI][12] = shotStates[scratchI][3];
						objectStates[86 + scratchI][4] = weaponStats[weaponIndex][1 + playerFacing];

						objectStates[86 + scratchI][9] = weaponStats[weaponIndex][3];
						objectStates[86 + scratchI][10] = weaponStats[weaponIndex][4];
						playSoundEffect(weaponStats[weaponIndex][7], 0);

						scratchJ += 2;
						burstIndex = (burstIndex + 2) % 5;

						// Only weapons 1 and 3 fill several slots. Every other weapon stops after
						// the first free slot.
						if (weaponIndex != 1 && weaponIndex != 3) {
							break;
						}
					}

				}
			}

			cameraMode = 1;

			// invincibleTimer counts the frames of post-hit invulnerability. invincible is cleared only
			// once it reaches 0.
			if (invincibleTimer != 0) {
				invincibleTimer--;
			} else {
				invincible = 0;
			}

			if (invincibleTimer > 0 && (playerState & 0x200) == 0) {
				// Flicker while invulnerable. With (invincibleTimer + 1) % 3, the sprite uses mode 2 on
				// one tick in three and mode 1 on the other two.
				if ((invincibleTimer + 1) % 3 > 0) {
					objectStates[92][0] = 1;
				} else {
					objectStates[92][0] = 2;
				}
			} else if (stageId != 6) {
				objectStates[92][0] = 1;
			}

			switch (playerState) {
			case 1:

				stateTimer = 0;

				frameId = 1 + playerFacing;

				break;
			case 2:
				// Walking speed is plus or minus 600, signed by facing (playerFacing * 2 - 1). The
				// walk animation toggles between two frames on bit 0 of stateTimer, and the modulo
				// keeps the counter from overflowing.
				objectStates[92][14] = 600 * (playerFacing * 2 - 1);
				objectStates[92][15] = 0;
				frameId = 3 + playerFacing + (stateTimer & 1) * 2;
				stateTimer = (stateTimer + 1) % 10000;
				break;
			case 4:
				objectStates[92][14] = 0;
				objectStates[92][15] = 0;
				stateTimer = 0;
				frameId = 7 + playerFacing;
				break;
			case 8:
				objectStates[91][0] = 1;
				objectStates[92][14] = 0;
				objectStates[92][15] = 0;
				stateTimer = 0;
				cameraMode = 2;

				// State 8 plays the swing sequence in swingFrames. Each row gives the rope image, the
				// player frame, x and y offsets, a y adjustment, the facing, and a hold time in
				// ticks. The offsets are scaled by swingScale as a percentage, so a scale of 50
				// halves them.
				objectStates[91][4] = swingFrames[animIndex][0];
				frameId = swingFrames[animIndex][1];
				playerFacing = swingFrames[animIndex][6];

				if (frameHold <= 0) {
					frameHold = swingFrames[animIndex][7];
				}

				objectStates[91][5] = 0;
				objectStates[91][6] = 0;
				objectStates[91][7] = images[swingFrames[animIndex][0]].getWidth();
				// The rope's visible height follows the swing scale. An image 40 pixels high at
				// scale 50 gives 40 * 50 / 100 + 3 = 23.
				objectStates[91][8] = images[swingFrames[animIndex][0]].getHeight() * swingScale / 100 + 3;
				objectStates[91][11] = anchorX;
				objectStates[91][12] = anchorY;
				objectStates[91][10] = 0;
				objectStates[92][11] = anchorX + swingFrames[animIndex][2] * swingScale / 100;

				// Images below index 39 are drawn extending left from the anchor, so their x
				// offset is the negative width plus 3. Higher indices sit 3 pixels left of the
				// anchor.
				if (swingFrames[animIndex][0] < 39) {
					objectStates[91][9] = -objectStates[91][7] + 3;
				} else {
					objectStates[91][9] = -3;
				}

				objectStates[92][12] = anchorY + swingFrames[animIndex][3] * swingScale / 100 + swingFrames[animIndex][5];

				if (isKeyPressed(inputRope | inputUp)) {
					playerState = 1;
					ropeState = 65536;
				} else {
					frameHold--;

					if (frameHold <= 0) {
						animIndex = (animIndex + 1) % swingFrames.length;
					}
				}

				// The player can let go of the swing only at swing frames 6 (facing left, left
				// held) or 13 (facing right, right held). Letting go launches at (plus or minus
				// 500, -800).
				if (isKeyDown(inputLeft) && playerFacing == 0 && animIndex == 6) {
					playerState = 16;
					ropeState = 0;
					ropeDirection = 0;
					objectStates[92][14] = -500;
					objectStates[92][15] = -800;
				} else if (isKeyDown(inputRight) && playerFacing != 0 && animIndex == 13) {
					playerState = 16;
					ropeState = 0;
					ropeDirection = 0;
					objectStates[92][14] = 500;
					objectStates[92][15] = -800;
				} else if (isKeyDown(inputDown) && ropeCooldown == 0) {
					playerState = 16;
					ropeState = 0;
					ropeDirection = 0;
					objectStates[92][14] = 500 * (playerFacing * 2 - 1);
					objectStates[92][15] = -600;
				}

				break;
			case 16:
				frameId = 1 + playerFacing;
				break;
			case 32:
				if (isKeyDown(inputUp)) {
					// Climbing off the top needs an empty tile two tiles above the anchor, a rope
					// shorter than 21 pixels, and the rope still attached.
					if (tileFlag(anchorX, anchorY - 15 - 30) == 1 && objectStates[91][8] <= 20 && ropeState == 32768) {
						playerState = 64;
						ropeState = 0;
						stateTimer = 0;
					}
				} else if (isKeyPressed(inputDown)) {
					playerState = 128;
					ropeState = 0;
				} else if (isKeyDown(inputLeft)) {
					playerFacing = 0;
					frameId = 29;
					objectStates[92][11] = anchorX - 2;
				} else if (isKeyDown(inputRight)) {
					playerFacing = 1;
					frameId = 30;
					objectStates[92][11] = anchorX + 1;
				}
				break;
			case 64:
				frameId = 7 + playerFacing;
				// Snaps the feet to a whole tile two tiles above the anchor row. An anchor at y =
				// 100 gives (100 / 15 - 2) * 15 = 75.
				objectStates[92][12] = (anchorY / 15 - 2) * 15;
				playerState = 1;
				break;
			case 128:
			case 131072:
				frameId = 1 + playerFacing;
				break;
			case 256:
				// One reserve refill is allowed per life, if ownedItems[3][0] is set.
				// extraLifeUsed is cleared only by the refill in case 4.
				if (health < 0 && ownedItems[3][0] != 0 && extraLifeUsed == 0) {
					health = playerLevel + 2;
					extraLifeUsed = 1;
				}

				// stateTimer counts down the knockback time. The post-decrement means a value of 5
				// gives 6 ticks before the state changes.
				if (stateTimer-- <= 0 && health >= 0) {
					playerState = 131072;
				}

				frameId = 31 + playerFacing;
				break;
			case 512:
				objectStates[92][14] = 0;
				objectStates[92][15] = 0;

				// Death sequence: the scene is reset when stateTimer is 10, and at 0 one life
				// (livesLeft) is spent. With none left the game moves to state 7, otherwise the
				// stage restarts through state 4.
				if (stateTimer == 10) {
					stopEffectChannel();
					stopMusicChannel();
					playSoundEffect(10, 0);
				}

				if (stateTimer-- <= 0) {
					if (livesLeft-- <= 0) {
						gameState = 7;
						livesLeft = 0;
					} else {
						gameState = 4;
					}
				}

				if (sinking != 0 || hideOnDeath != 0 || stateTimer <= 0) {
					objectStates[92][0] = 2;
				}

				frameId = 33 + playerFacing;
				break;
			default:
				break;
			}

			if (ropeCooldown != 0) {
				ropeCooldown--;
			}

			// Set by the pull and wall checks this tick. It cancels the rope after object physics.
			blockedFlag = 0;

			// rope states
			switch (ropeState) {
			// Rope action values: 16384 means the rope is extending, 32768 means it is anchored
			// and waiting, and 65536 means the player is pulling or swinging along it. ropeDirection
			// picks the direction: 4 diagonal, 2 horizontal, 1 vertical.
			case 16384:
				objectStates[91][0] = 1;

				if (playerState != 16 && playerState != 128 && playerState != 131072 && playerState != 1) {
					objectStates[92][14] = 0;
					objectStates[92][15] = 0;
				}

				stateTimer = 0;

				if ((playerState & 0x20094) == 0) {
					playerState = 1;
				}

				if (ropeDirection == 4) {
					if (playerFacing == 0) {
						objectStates[91][4] = 41;
					} else {
						objectStates[91][4] = 37;
					}

					ropeVariant = playerFacing;
					frameId = 15 + playerFacing;
				}

				if (ropeDirection == 2) {
					if (playerState == 4) {
						if (playerFacing == 0) {
							objectStates[91][4] = 43;
						} else {
							objectStates[91][4] = 35;
						}

						ropeVariant = 4 + playerFacing;
						frameId = 9 + playerFacing;
					} else {
						if (playerFacing == 0) {
							objectStates[91][4] = 43;
						} else {
							objectStates[91][4] = 35;
						}

						ropeVariant = 2 + playerFacing;
						frameId = 11 + playerFacing;
					}
				}

				if (ropeDirection == 1) {
					objectStates[91][4] = 39;
					ropeVariant = 6 + playerFacing;
					frameId = 29 + playerFacing;
				}

				// Each extension frame takes 8 bytes of wireFrames, starting at the offset
				// wireFrameRanges[ropeVariant][0] for this shot variant. They hold tip x and y, draw
				// offsets, and the clip rectangle. wireFrameRanges[ropeVariant][1] is the frame count.
				scratchI = wireFrameRanges[ropeVariant][0] + animIndex * 8;

				objectStates[91][11] = wireFrames[scratchI + 0];
				objectStates[91][12] = wireFrames[scratchI + 1];
				objectStates[91][9] = wireFrames[scratchI + 2];
				objectStates[91][10] = wireFrames[scratchI + 3];
				objectStates[91][5] = wireFrames[scratchI + 4];
				objectStates[91][6] = wireFrames[scratchI + 5];
				objectStates[91][7] = wireFrames[scratchI + 6];
				objectStates[91][8] = wireFrames[scratchI + 7];

				animIndex++;

				if (animIndex >= wireFrameRanges[ropeVariant][1]) {
					animIndex = 0;
					ropeState = 0;
					ropeDirection = 0;

					// On a miss the rope retracts, and ropeCooldown blocks a new shot for one
					// tick.
					ropeCooldown = 1;
				}

				break;
			case 32768:
				if (playerState != 8) {
					if (ropeDirection == 2) {
						if (playerState == 4) {
							frameId = 9 + playerFacing;
						} else {
							frameId = 13 + playerFacing;
							playerState = 1;
						}

						if ((isKeyDown(inputLeft) && playerFacing != 0) || (isKeyDown(inputRight) && playerFacing == 0)) {
							ropeState = 0;
							ropeDirection = 0;
						} else if (isKeyPressed(inputRope)) {
							ropeState = 65536;
						}
					}

					if (ropeDirection == 1) {
						frameId = 29 + playerFacing;

						if (isKeyDown(inputLeft)) {
							playerFacing = 0;
							frameId = 29;
							objectStates[92][11] = anchorX - 2;
						}

						if (isKeyDown(inputRight)) {
							playerFacing = 1;
							frameId = 30;
							objectStates[92][11] = anchorX + 1;
						}

						objectStates[92][14] = 0;
						objectStates[92][15] = 0;

						if (isKeyPressed(inputDown)) {
							playerState = 128;
							ropeState = 0;
							ropeDirection = 0;
							break;
						}

						if (isKeyPressed(inputRope | inputUp)) {
							ropeState = 65536;
							// Each new pull on the vertical rope shortens the next swing to 75 per
							// cent of its scale, and the diagonal rope (below) to 65 per cent.
							swingScale = swingScale * 75 / 100;
						}
					}

					if (ropeDirection == 4) {
						frameId = 17 + playerFacing;

						if (isKeyPressed(inputDown)) {
							ropeState = 0;
							ropeDirection = 0;
							break;
						}

						if ((isKeyDown(inputLeft) && playerFacing == 0) || (isKeyDown(inputRight) && playerFacing != 0)) {
							playerState = 8;
							frameHold = 1;
							// Converts the current rope height into a swing scale. A 39-pixel rope
							// gives 39 * 57 / 39 = 57.
							swingScale = objectStates[91][8] * 57 / 39;
							break;
						}

						if (isKeyPressed(inputRope | inputUp)) {
							ropeState = 65536;
							swingScale = swingScale * 65 / 100;
						}
					}
				}

				break;
			case 65536:
				if (playerState != 8) {
					switch (ropeDirection) {
					case 1:
						// Probes the tiles just left and right of the anchor, 30 pixels up. Bit 2
						// in either result stops the climb.
						tileBits = tileFlag(anchorX - 1, objectStates[92][12] - 30);
						tileBits |= tileFlag(anchorX + 1, objectStates[92][12] - 30);

						if ((tileBits & 2) != 0) {
							playerState = 32;
							ropeState = 32768;
						} else if (objectStates[91][8] < 20) {
							playerState = 32;
							ropeState = 32768;
						} else {
							// Climbs 8 pixels per tick. If that would leave less than 20 pixels of
							// rope, the player is pushed back so exactly 20 remain, for example 16
							// becomes 20.
							objectStates[92][12] -= 8;
							objectStates[91][8] -= 8;

							if (objectStates[91][8] < 20) {
								if (playerState == 32) {
									objectStates[92][12] += 20 - objectStates[91][8];
									objectStates[91][8] += 20 - objectStates[91][8];
								}

								playerState = 32;
								ropeState = 32768;
							}
						}

						frameId = 29 + playerFacing;
						break;
					case 2:
						if (playerFacing == 0) {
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
						stateTimer = 0;
						cameraMode = 2;

						objectStates[91][4] = rollFrames[animIndex][0];
						frameId = rollFrames[animIndex][1];
						playerFacing = rollFrames[animIndex][6];

						if (frameHold <= 0) {
							frameHold = rollFrames[animIndex][7];
						}

						objectStates[91][5] = 0;
						objectStates[91][6] = 0;
						objectStates[91][7] = images[rollFrames[animIndex][0]].getWidth();
						objectStates[91][8] = images[rollFrames[animIndex][0]].getHeight() * swingScale / 100 + 3;

						objectStates[91][11] = anchorX;
						objectStates[91][12] = anchorY;

						objectStates[91][10] = 0;

						if (rollFrames[animIndex][0] < 39) {
							objectStates[91][9] = -objectStates[91][7] + 3;

							objectStates[92][11] = anchorX + rollFrames[animIndex][2] * swingScale / 100;
						} else {
							objectStates[91][9] = -3;
							objectStates[92][11] = anchorX + rollFrames[animIndex][2] * swingScale / 100;
						}

						objectStates[92][12] = anchorY + rollFrames[animIndex][3] * swingScale / 100 + rollFrames[animIndex][5];

						// The swing shrinks by 3 each tick until the scale drops to 20 or below.
						// After that, reaching frame 3 or 10 turns the swing into a vertical hang.
						if (swingScale <= 20) {
							if (animIndex == 3 || animIndex == 10) {
								playerState = 32;
								ropeState = 32768;
								ropeDirection = 1;

								if (playerFacing == 0) {
									objectStates[92][11] = anchorX - 2;
								} else {
									objectStates[92][11] = anchorX + 2;
								}
							}
						} else {
							swingScale -= 3;
						}

						if (isKeyDown(inputLeft) && playerFacing == 0 && animIndex == 6) {
							playerState = 16;
							ropeState = 0;
							ropeDirection = 0;
							objectStates[92][14] = -500;
							objectStates[92][15] = -800;
						}

						if (isKeyDown(inputRight) && playerFacing != 0 && animIndex == 13) {
							playerState = 16;
							ropeState = 0;
							ropeDirection = 0;
							objectStates[92][14] = 500;
							objectStates[92][15] = -800;
						}

						if (isKeyPressed(inputDown)) {
							playerState = 128;
							ropeState = 0;
							ropeDirection = 0;
						}

						frameHold--;

						if (frameHold <= 0) {
							animIndex = (animIndex + 1) % rollFrames.length;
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

			// Consumes the right soft key so it acts only once.
			heldKeys &= ~keySoftRight;

			if (ropeState == 0) {
				objectStates[91][0] = 0;
			}

			if (sinking == 0) {
				applyVelocity(92);
			}

			// The player frame is written last, after every branch that may have changed it.
			// Columns 9 and 10 come from playerFrameOffsets for that frame.
			objectStates[92][4] = frameId;
			objectStates[92][9] = playerFrameOffsets[frameId][0];
			objectStates[92][10] = playerFrameOffsets[frameId][1];
			keysLocked = 0;

			updateObjects();
			updateEntities();

			onPlatform = 0;

			for (scratchI = 0; scratchI < enemySetSize + 5; scratchI++) {
				if (actorSlots[scratchI][1] != 0) {
					// bullets against objects
					for (scratchJ = 0; scratchJ < 5; scratchJ++) {
						// Shots cannot hit objects whose definition type is 2 or 4 (the doors and
						// pickups handled below) or objects that are disabled.
						if (shotStates[scratchJ][1] != 0 && actorDefs[actorSlots[scratchI][2]][0] != 2 && actorDefs[actorSlots[scratchI][2]][0] != 4 && actorSlots[scratchI][0] != 0) {
							// Weapon 3 shots get a 6-pixel margin. The box covers the segment from
							// last tick's position to this one, so fast shots cannot pass through
							// an object between ticks.
							if (shotStates[scratchJ][0] == 3) {
								scratchK = 6;
							} else {
								scratchK = 0;
							}

							if (objectStates[86 + scratchJ][11] > shotStates[scratchJ][4]) {
								boxLeft = shotStates[scratchJ][4];
								workX = objectStates[86 + scratchJ][11] + scratchK;
							} else {
								boxLeft = objectStates[86 + scratchJ][11] - scratchK;
								workX = shotStates[scratchJ][4];
							}

							if (objectStates[86 + scratchJ][12] > shotStates[scratchJ][5]) {
								boxTop = shotStates[scratchJ][5];
								workY = objectStates[86 + scratchJ][12] + scratchK;
							} else {
								boxTop = objectStates[86 + scratchJ][12] - scratchK;
								workY = shotStates[scratchJ][5];
							}

							int mode = shotStates[scratchJ][6];

							// State 4 objects use the second size pair in actorDefs, columns 5 and
							// 6, instead of 3 and 4.
							if (actorSlots[scratchI][3] == 4) {
								scratchK = 2;
							} else {
								scratchK = 0;
							}

							// Object box: x within plus or minus the half width, y from the base
							// up by the height. The base y is the bottom edge.
							workEndX = objectStates[actorSlots[scratchI][4]][11] - actorDefs[actorSlots[scratchI][2]][3 + scratchK];
							targetRight = objectStates[actorSlots[scratchI][4]][11] + actorDefs[actorSlots[scratchI][2]][3 + scratchK];
							workEndY = objectStates[actorSlots[scratchI][4]][12] - actorDefs[actorSlots[scratchI][2]][4 + scratchK];
							targetBottom = objectStates[actorSlots[scratchI][4]][12];

							if (boxLeft <= targetRight && workX >= workEndX && boxTop <= targetBottom && workY >= workEndY) {

								if (stageId == 15 && weaponIndex == 2 && actorSlots[scratchI][2] == 34) {
									actorSlots[scratchI][0] = 0;
									objectStates[actorSlots[scratchI][4]][0] = 0;
									nodeFlags[mapNode] |= 4;
								}

								if (stageId == 18 && weaponIndex == 3 && actorSlots[scratchI][2] == 34) {
									actorSlots[scratchI][0] = 0;
									objectStates[actorSlots[scratchI][4]][0] = 0;
									nodeFlags[mapNode] |= 4;
								}

								// Bit 1 or bit 4 in column 12 makes an object ignore shots.
								if ((actorSlots[scratchI][12] & 5) == 0) {
									scratchK = 0;

									// Type 42 is hit only below its top 32 pixels, with the top
									// edge moved down 3 pixels. A hit outside that zone counts as
									// deflected.
									if (actorSlots[scratchI][2] == 42) {
										workEndY += 3;
										targetBottom -= 32;

										if (boxLeft <= targetRight && workX >= workEndX && boxTop <= targetBottom && workY >= workEndY) {
											scratchK = 0;
										} else {
											scratchK = 1;
										}
									} else if (actorDefs[actorSlots[scratchI][2]][15] != 0) {
										scratchK = 1;
									}

									if (scratchK == 0) {
										// A shot is used up unless weaponStats[weapon][5] is set.
										// Against type 42 it is always used up.
										if (weaponStats[weaponIndex][5] == 0 || actorSlots[scratchI][2] == 42) {
											shotStates[scratchJ][1] = 0;
											objectStates[86 + scratchJ][0] = 0;
										}

										actorSlots[scratchI][11] -= weaponStats[shotStates[scratchJ][0]][0];
										actorSlots[scratchI][18] = 10;
										actorSlots[scratchI][3] = 256;

										if (actorSlots[scratchI][11] <= 0) {
											if (actorSlots[scratchI][2] == 22) {
												// Type 22 records the facing of the shot that
												// finished it instead of being knocked back.
												actorSlots[scratchI][10] = mode;
											} else {
												actorSlots[scratchI][12] = 1;

												if (actorSlots[scratchI][14] == 0) {
													objectStates[actorSlots[scratchI][4]][15] = -400;
													objectStates[actorSlots[scratchI][4]][14] = 300 * (mode * 2 - 1);
													actorSlots[scratchI][10] = 1 - mode;

													applyVelocity(actorSlots[scratchI][4]);
												}
											}
										}
									} else {
										// A deflected shot flies back the other way and is pushed
										// with vertical speed 1800.
										objectStates[86 + scratchJ][14] *= -1;
										objectStates[86 + scratchJ][15] = 1800;
										shotStates[scratchJ][1] = 0;
										playSoundEffect(13, 0);
									}
								}
							}
						}
					}

					// player against objects
					objectContact: {
						// Objects in states 512 or 256 cannot touch the player.
						if (actorSlots[scratchI][0] == 1 && actorSlots[scratchI][3] != 512 && actorSlots[scratchI][3] != 256) {
							// Standing on a type-36 platform: the player rides it 21 pixels above
							// its base.
							if (actorSlots[scratchI][2] == 36 && health >= 0 && actorSlots[scratchI][20] != 0) {
								onPlatform = 1;

								if (playerState != 4) {
									playerState = 1;
								}

								objectStates[92][12] = objectStates[actorSlots[scratchI][4]][12] - 21;
								playerY = objectStates[92][12];
							}

							if ((playerState & 0x300) == 0) {
								if ((actorSlots[scratchI][3] == 4 && actorDefs[actorSlots[scratchI][2]][5] == -1) || (actorSlots[scratchI][12] & 4) != 0) {
									break objectContact;
								}

								if (actorSlots[scratchI][3] == 4) {
									scratchK = 2;
								} else {
									scratchK = 0;
								}

								workEndX = objectStates[actorSlots[scratchI][4]][11] - actorDefs[actorSlots[scratchI][2]][3 + scratchK];
								targetRight = objectStates[actorSlots[scratchI][4]][11] + actorDefs[actorSlots[scratchI][2]][3 + scratchK];
								workEndY = objectStates[actorSlots[scratchI][4]][12] - actorDefs[actorSlots[scratchI][2]][4 + scratchK];
								targetBottom = objectStates[actorSlots[scratchI][4]][12];

								if (playerState == 4) {
									scratchK = 13;
								} else {
									scratchK = 28;
								}

								// The player box is 14 pixels wide (plus or minus 7). It is 28
								// pixels tall, or 13 in state 4.
								if (objectStates[92][11] - 7 <= targetRight && objectStates[92][11] + 7 >= workEndX && objectStates[92][12] - scratchK <= targetBottom && objectStates[92][12] >= workEndY) {
									switch (actorDefs[actorSlots[scratchI][2]][0]) {
									case 0:
									case 1:
										// Definition types 0 and 1 are solid or harmful objects.
										// Column 12 set to 0 means standable, and column 13 means
										// it can be landed on.
										if ((playerState != 8 && (ropeState != 65536 || ropeDirection != 4)) || actorDefs[actorSlots[scratchI][2]][10] != 1) {
											if (actorDefs[actorSlots[scratchI][2]][12] == 0) {
												if (actorDefs[actorSlots[scratchI][2]][13] != 0 && actorSlots[scratchI][20] != 2 && (playerState & 0x20097) != 0) {
													// A platform that is not carrying the player hurts
													// when touched from its side. invincible keeps one
													// contact from costing more than one point.
													if (actorSlots[scratchI][2] == 36 && actorSlots[scratchI][20] == 0 && actorSlots[scratchI][9] - 10 < playerY && actorSlots[scratchI][3] != 4 && actorSlots[scratchI][3] != 1024) {
														cancelRope();

														if (invincible == 0) {
															// health acts as the remaining hit points. Below
															// 0 a life is lost.
															health--;
															playerState = 256;
															cooldown = 5;
															playSoundEffect(9, 0);
														}

														if (health >= 0) {
															invincibleTimer = 10;
															playerFacing = 0;
															stateTimer = 1;

															if (actorSlots[scratchI][8] < playerX) {
																objectStates[92][11] -= 2;
															} else {
																objectStates[92][11] += 2;
															}

															objectStates[92][12] = objectStates[actorSlots[scratchI][4]][12] - 21;
														}
													}

													// Lands the player on top, stops all motion, and
													// reverses a jump that was heading into it.
													if (health >= 0) {
														if ((ropeState & 0x18000) == 0) {
															onPlatform = 1;

															if ((playerState & 0x20010) != 0) {
																objectStates[92][14] *= -1;
																applyVelocity(92);
															}

															if (playerState != 4) {
																playerState = 1;
															}

															actorSlots[scratchI][15] = 1;

															if (actorSlots[scratchI][2] == 38) {
																if (actorSlots[scratchI][20] == 0) {
																	if (actorSlots[scratchI][8] < playerX) {
																		objectStates[92][11] -= 2;
																	} else {
																		objectStates[92][11] += 2;
																	}
																}

																actorSlots[scratchI][20] = 1;
															}

															objectStates[92][14] = 0;
															objectStates[92][15] = 0;

															if (actorSlots[scratchI][2] == 36) {
																actorSlots[scratchI][20] = 1;
																break;
															}

															objectStates[92][12] = objectStates[actorSlots[scratchI][4]][12];
														}

														break;
													}

													if (actorSlots[scratchI][2] == 36) {
														invincibleTimer = 20;
														stateTimer = 5;
														playerFacing = 0;
														objectStates[92][15] = -800;
														objectStates[92][14] = 500 * (1 - playerFacing * 2);
														applyVelocity(92);
													}
												}

												break;
											}

											// scratchJ is reused as a flag meaning "this contact
											// hurts". A stomp from more than 14 pixels above
											// either hurts (column 9 is 0) or bounces the player
											// off.
											scratchJ = 0;

											if (playerState != 8 && (ropeState != 65536 || ropeDirection != 4)) {
												if ((playerState & 0x20090) != 0) {
													if (objectStates[actorSlots[scratchI][4]][12] - objectStates[92][12] > 14) {
														if (actorDefs[actorSlots[scratchI][2]][9] == 0) {
															scratchJ = 1;
														} else if ((actorSlots[scratchI][12] & 1) == 0) {
															playerState = 131072;
															objectStates[actorSlots[scratchI][4]][14] = 0;
															objectStates[actorSlots[scratchI][4]][15] = 0;
															actorSlots[scratchI][18] = 10;
															actorSlots[scratchI][3] = 256;
															objectStates[92][15] = -800;
															objectStates[92][14] = 500 * (playerFacing * 2 - 1);
															applyVelocity(92);
														}
													} else {
														scratchJ = 1;
													}
												} else {
													scratchJ = 1;
												}
											} else if (ownedItems[3][3] != 0 && actorDefs[actorSlots[scratchI][2]][10] == 0) {
												if (actorSlots[scratchI][3] != 256 && (actorSlots[scratchI][12] & 1) == 0) {
													actorSlots[scratchI][11] -= 3;
													actorSlots[scratchI][18] = 10;
													actorSlots[scratchI][3] = 256;

													if (actorSlots[scratchI][2] == 3 || actorSlots[scratchI][2] == 14) {
														objectStates[actorSlots[scratchI][4]][15] = -400;
														objectStates[actorSlots[scratchI][4]][14] = 300 * (playerFacing * 2 - 1);
														actorSlots[scratchI][10] = 1 - playerFacing;
														applyVelocity(actorSlots[scratchI][4]);
													}
												}
											} else {
												scratchJ = 1;
											}

											// Damage counts only when invincibleTimer is 0. The
											// knockback points away from the object, except for
											// types 31 and 32, which keep the current facing.
											if (scratchJ != 0 && invincibleTimer == 0) {
												if (actorDefs[actorSlots[scratchI][2]][12] == 1) {
													if (playerState == 8) {
														if (actorDefs[actorSlots[scratchI][2]][10] == 2) {
															health--;
															invincibleTimer = 20;
														}
													} else {
														health--;
														invincibleTimer = 20;
													}
												}

												cancelRope();
												playerState = 256;
												stateTimer = 5;
												cooldown = 5;
												objectStates[92][15] = -800;

												if (actorSlots[scratchI][2] != 31 && actorSlots[scratchI][2] != 32) {
													scratchK = objectStates[92][11] - objectStates[actorSlots[scratchI][4]][11];

													if (playerFacing == 0) {
														if (scratchK < 0) {
															playerFacing = 1;
														}
													} else if (scratchK > 0) {
														playerFacing = 0;
													}
												}

												objectStates[92][14] = 500 * (1 - playerFacing * 2);

												applyVelocity(92);
												playSoundEffect(9, 0);
											}

											break;
										}

										if (actorSlots[scratchI][3] != 256 && (actorSlots[scratchI][12] & 1) == 0) {
											if (ownedItems[3][3] != 0) {
												actorSlots[scratchI][11] -= 3;
											}

											actorSlots[scratchI][18] = 10;
											actorSlots[scratchI][3] = 256;
											objectStates[actorSlots[scratchI][4]][15] = -400;
											objectStates[actorSlots[scratchI][4]][14] = 300 * (playerFacing * 2 - 1);
											actorSlots[scratchI][10] = 1 - playerFacing;

											applyVelocity(actorSlots[scratchI][4]);
										}

										break;
									case 2:
										// doors
										if (playerState == 1 && isKeyPressed(inputUp)) {
											// For doors, actorSlots[obj][3] indexes a row of
											// doorTable: column 0 is the kind, column 1 the
											// target stage, column 2 the target entry point.
											scratchJ = actorSlots[scratchI][3];

											if (doorTable[scratchJ][0] == 1) {
												eventIndex = enemySet[scratchI][7];

												// A door to another stage reloads through the
												// transition. A door within this stage reuses the
												// stage and only moves to entry point scratchJ.
												if (doorTable[scratchJ][1] != stageId) {
													callerScene = 2;
													callerState = 0;

													stageId = doorTable[scratchJ][1];

													entryIndex = doorTable[scratchJ][2];
												} else {
													entryIndex = scratchJ;
													callerScene = 2;
													callerState = 4;
												}

												currentScene = 4;
												gameState = 10;

												// Returns at once: the object tables were just
												// cleared, so the loop must not touch them again.
												hideAllSprites();
												stopMusicChannel();

												return;
											}

											// Kind 2 doors need column 8 to be 0 or doorLock to be
											// 0. Stages 42, 46 and 44 also need their key or
											// object condition.
											if (doorTable[scratchJ][0] == 2 && (doorTable[scratchJ][8] == 0 || doorLock == 0)) {
												scratchK = 0;

												if (stageId == 42 && guardianDefeated[0] == 0) {
													scratchK = 1;
												}

												if (stageId == 46 && guardianDefeated[1] == 0) {
													scratchK = 1;
												}

												if (stageId == 44 && actorSlots[1][0] != 0) {
													scratchK = 1;
												}

												if (scratchK == 0) {
													stageId = doorTable[scratchJ][1];
													entryIndex = doorTable[scratchJ][2];
													currentScene = 2;
													gameState = 0;

													hideAllSprites();
													stopMusicChannel();

													return;
												}
											}
										}

										break;
									case 4:
										applyPickup(scratchI);

										break;
									case 5:
										// Talk triggers: enemySet column 7 names an eventTable
										// event. It re-arms when its column 5 is 0 and its kind is
										// not 2, and fires with the up input only when armed and
										// of kind 1.
										if (enemySet[scratchI][7] != 0) {
											scratchK = enemySet[scratchI][7];

											if (eventTable[scratchK][5] == 0 && eventTable[scratchK][3] != 2) {
												eventTable[scratchK][6] = 0;
											}

											if (eventTable[scratchK][6] == 0 && eventTable[scratchK][3] == 1 && isKeyPressed(inputUp)) {
												eventIndex = (short) scratchK;
												callerScene = 2;
												callerState = 3;
												currentScene = 8;
												gameState = 0;
											}
										}

										break;
									default:
										break;
									}
								} else if (actorDefs[actorSlots[scratchI][2]][0] == 5 && scratchI < enemySetSize && enemySet[scratchI][7] != 0) {
									scratchK = enemySet[scratchI][7];

									if (eventTable[scratchK][5] == 0 && eventTable[scratchK][3] != 2) {
										eventTable[scratchK][6] = 0;
									}
								}
							}
						}

						// events triggered by distance
						if (scratchI < enemySetSize && enemySet[scratchI][7] != 0) {
							scratchK = enemySet[scratchI][7];

							// Kind 2 events fire by distance: they trigger inside radius
							// enemySet[obj][6] and re-arm outside it.
							if (eventTable[scratchK][3] == 2) {
								if (enemySet[scratchI][6] > distanceToPlayer(scratchI) && eventTable[scratchK][6] == 0) {
									eventIndex = (short) scratchK;
									callerScene = 2;
									callerState = 3;
									currentScene = 8;
									gameState = 0;

									// This break leaves only the object loop. The rest of the tick
									// still runs while the cut-scene is pending.
									break;
								}

								if (enemySet[scratchI][6] < distanceToPlayer(scratchI) && eventTable[scratchK][5] == 0) {
									eventTable[scratchK][6] = 0;
								}
							}
						}

						// Once the stage's key condition holds, type-55 objects are switched to
						// state 4096.
						if (stageId == 42 && guardianDefeated[0] == 1 && actorSlots[scratchI][2] == 55) {
							actorSlots[scratchI][3] = 4096;
						}

						if (stageId == 46 && guardianDefeated[1] == 1 && actorSlots[scratchI][2] == 55) {
							actorSlots[scratchI][3] = 4096;
						}

						if (stageId == 44 && actorSlots[1][0] == 0 && actorSlots[scratchI][2] == 55) {
							actorSlots[scratchI][3] = 4096;
						}
					}
				}
			}

			if ((playerState & 0x300) == 0 && invincibleTimer == 0) {
				for (scratchI = 0; scratchI < enemyShots.length; scratchI++) {
					if (enemyShots[scratchI][1] != 0) {
						scratchK = 30;

						if (playerState == 4) {
							scratchK = 15;
						}

						// Projectile box against the player: 8 pixels wide (plus or minus 4), 3
						// pixels tall, with the player height 30 (15 in state 4). It is only
						// checked when the player is not invulnerable and not in the 256 or 512
						// states.
						if (objectStates[92][11] - 7 <= objectStates[80 + scratchI][11] + 4 && objectStates[92][11] + 7 >= objectStates[80 + scratchI][11] - 4 && objectStates[92][12] - scratchK <= objectStates[80 + scratchI][12] + 3 && objectStates[92][12] - 3 >= objectStates[80 + scratchI][12]) {
							// On stage 48 any projectile hit kills outright, because health is
							// set to -1.
							if (stageId == 48) {
								cancelRope();
								playerState = 256;
								health = -1;
								stateTimer = 5;
								cooldown = 5;
								invincibleTimer = 20;
								objectStates[92][15] = -800;
								objectStates[92][14] = 500 * (enemyShots[scratchI][6] * 2 - 1);
								playerFacing = 1 - enemyShots[scratchI][6];

								applyVelocity(92);
								playSoundEffect(9, 0);

								break;
							}

							// Each shield charge reflects one projectile back and costs no health. A
							// still projectile is given speed 600 in the facing direction.
							if (shieldCharges > 0) {
								shieldCharges--;
								objectStates[80 + scratchI][14] *= -1;

								if (objectStates[80 + scratchI][14] == 0) {
									objectStates[80 + scratchI][14] = 600 * (playerFacing * 2 - 1);
								}

								objectStates[80 + scratchI][15] = 600;

								enemyShots[scratchI][1] = 0;

								break;
							}

							enemyShots[scratchI][1] = 0;
							objectStates[80 + scratchI][0] = 0;

							cancelRope();
							playerState = 256;
							health--;
							stateTimer = 5;
							cooldown = 5;
							invincibleTimer = 20;
							objectStates[92][15] = -800;
							objectStates[92][14] = 500 * (enemyShots[scratchI][6] * 2 - 1);
							playerFacing = 1 - enemyShots[scratchI][6];

							applyVelocity(92);
							playSoundEffect(9, 0);

							break;
						}
					}
				}
			}

			for (scratchI = 0; scratchI < 5; scratchI++) {
				// Shots with weaponStats[weapon][6] of 0 stop on walls. A swept tile sample whose
				// first result is not 1 removes the shot.
				if (weaponStats[weaponIndex][6] == 0 && shotStates[scratchI][1] != 0) {
					workX = shotStates[scratchI][4] / 15;
					workEndX = objectStates[86 + scratchI][11] / 15;
					workY = shotStates[scratchI][5] / 15;
					workEndY = objectStates[86 + scratchI][12] / 15;

					traceHit = traceTileLine(workX, workY, workEndX, workEndY);

					if (traceHit[0] != 1) {
						shotStates[scratchI][1] = 0;
						objectStates[86 + scratchI][0] = 0;
					}
				}
			}

			for (scratchI = 0; scratchI < enemyShots.length; scratchI++) {
				if (enemyShots[scratchI][0] != 2 && enemyShots[scratchI][1] != 0) {
					workX = enemyShots[scratchI][4] / 15;
					workEndX = objectStates[80 + scratchI][11] / 15;
					workY = enemyShots[scratchI][5] / 15;
					workEndY = objectStates[80 + scratchI][12] / 15;

					traceHit = traceTileLine(workX, workY, workEndX, workEndY);

					if (traceHit[0] != 1) {
						enemyShots[scratchI][1] = 0;
						objectStates[80 + scratchI][0] = 0;
					}
				}
			}

			// walls in front of the player
			int facing;
			// A moving player faces the direction of motion, and a still one keeps playerFacing. dir
			// is -1 or +1.
			if (objectStates[92][14] == 0) {
				facing = playerFacing;
			} else if (objectStates[92][14] < 0) {
				facing = 0;
			} else {
				facing = 1;
			}

			int dir = facing * 2 - 1;
			workX = objectStates[92][11] + 7 * dir;
			// Probes the tile 7 pixels ahead at body height. A probe result of exactly 1 means the
			// tile is clear.
			workY = objectStates[92][12] - 15 + objectStates[92][12] % 15;
			tileBits = tileFlag(workX, workY);

			if (ropeState == 0 && (playerState & 0x20138) == 0 && tileBits != 1 && (sinking == 0 || (tileBits & 0x80) == 0)) {
				// Snaps the player back to the centre of the column behind the blocked tile.
				// Moving right at x = 55 gives (55 - 7) / 15 * 15 + 7 = 52.
				objectStates[92][11] = (objectStates[92][11] - 7 * dir) / 15 * 15 + 7;
			}

			if (tileBits != 1 && ropeState == 65536 && ropeDirection == 2) {
				blockedFlag = 1;
			}

			tileBits |= tileFlag(workX, workY - 15);

			if (playerState != 8 && (ropeState != 65536 || ropeDirection != 4)) {
				tileBits |= tileFlag(workX, workY + 15);

				// Step-up logic: when the tile ahead has bit 2, a clear tile one column beyond
				// lets the player be moved a further column forward.
				if ((tileBits & 2) != 0 && playerState != 32 && ((ropeState != 65536 && ropeState != 32768) || ropeDirection != 1)) {
					objectStates[92][11] = (objectStates[92][11] - 7 * dir) / 15 * 15 + 7;
					workX = objectStates[92][11] - 16 * dir;

					if (tileFlag(workX, workY) == 1) {
						workX = objectStates[92][11];
						tileBits = tileFlag(workX, workY);

						if (tileBits == 2) {
							objectStates[92][11] = (objectStates[92][11] - 15 * dir) / 15 * 15 + 7 + 7;
						}
					}
				}
			} else if ((tileBits & 2) != 0) {
				// A wall hit during a swing knocks the player back away from it.
				cancelRope();
				playerState = 256;
				stateTimer = 5;
				cooldown = 5;
				objectStates[92][15] = -800;
				objectStates[92][11] = (objectStates[92][11] - 7 * dir) / 15 * 15 + 7;
				objectStates[92][14] = -500 * dir;

				applyVelocity(92);
			}

			// ground under the player
			workX = (objectStates[92][11] - 2) / 15;
			workEndX = (objectStates[92][11] + 2) / 15;
			workY = objectStates[92][12] / 15;
			tileBits = 0;
			scratchK = workEndX - workX + 1;

			// Falling below the map's last row starts the death sequence, and the player is
			// treated as falling.
			if (workY < mapHeight) {
				for (scratchI = 0; scratchI < scratchK; scratchI++) {
					tileBits |= tileFlag((workX + scratchI) * 15, workY * 15);
				}
			} else {
				if (playerState != 512) {
					cancelRope();
					objectStates[92][0] = 2;
					playerState = 512;
					stateTimer = 10;
					hideOnDeath = 1;
				}

				tileBits = 1;
			}

			if (tileBits != 1 && tileFlag(objectStates[92][11], objectStates[92][12] - 15 - 15) == 2) {
				tileBits = 1;
			}

			// Tiles with bit 0x80 clip the sprite height by how far below y = 630 the player is
			// (42 tiles) and halve sideways speed. sinking marks the player as inside.
			if ((tileBits & 0x80) != 0 && (playerState & 8) == 0 && (ropeState != 65536 || ropeDirection != 4)) {
				objectStates[92][2] = 10;
				objectStates[92][7] = images[objectStates[92][4]].getWidth();

				scratchI = images[objectStates[92][4]].getHeight() - (objectStates[92][12] - 630);

				if (scratchI < 0) {
					scratchI = 0;
				}

				objectStates[92][8] = scratchI;
				objectStates[92][14] = 0;

				if (ropeState != 32768 && ropeState != 65536) {
					if (playerState == 2) {
						objectStates[92][14] = 300 * (playerFacing * 2 - 1);
					}

					objectStates[92][15] = 50;

					playerState = 1;

					applyVelocity(92);
				} else {
					objectStates[92][15] = 0;
				}

				sinking = 1;

				tileBits = 1;
			} else {
				objectStates[92][2] = 2;
				sinking = 0;
			}

			// A result of 1 means nothing underneath. Outside the jump states this starts a fall.
			// While anchored, it turns the rope into a swing.
			if (tileBits == 1 && (playerState & 0x68) == 0 && sinking == 0) {
				if (ropeState != 32768 && ropeState != 65536) {
					if (onPlatform == 0) {
						if ((playerState & 0x20311) != 0) {
							applyPlayerGravity();
						} else {
							playerState = 128;
							stateTimer = 0;
							objectStates[92][14] = 0;
							objectStates[92][15] = 0;
							objectStates[92][12] += 10;
						}
					}
				} else if (playerState != 512) {
					if (ropeDirection == 1) {
						objectStates[92][14] = 0;
						objectStates[92][15] = 0;
						playerState = 1;
					} else if (ropeState != 65536 || ropeDirection != 4) {
						if (ropeDirection == 4) {
							swingScale = objectStates[91][8] * 57 / 39;
						} else {
							// Converts the horizontal rope length to a swing scale: 49 pixels
							// gives 65.
							swingScale = objectStates[91][7] * 65 / 49;
						}

						playerState = 8;
						ropeDirection = 4;
						frameHold = 1;
						ropeCooldown = 1;
					}
				}

				workX = (objectStates[92][11] - 2) / 15;
				workEndX = (objectStates[92][11] + 2) / 15;
				workY = objectStates[92][12] / 15;
				scratchK = workEndX - workX + 1;
				tileBits = 0;

				if (workY < mapHeight) {
					for (scratchI = 0; scratchI < scratchK; scratchI++) {
						tileBits |= tileFlag((workX + scratchI) * 15, workY * 15);
					}
				} else {
					workY = mapHeight - 1;
					tileBits = 1;
				}
			}

			// Hazard bits: 0x420 costs 1 point and 0x840 costs 3. When points are already below 0
			// the death sequence starts instead.
			if ((tileBits & 0xc60) != 0 && playerState != 512) {
				if (health < 0) {
					cancelRope();
					playerState = 512;
					stateTimer = 10;
				} else {
					cancelRope();
					playerState = 256;

					if ((tileBits & 0x420) != 0) {
						health--;
					} else {
						health -= 3;
					}

					stateTimer = 5;
					cooldown = 5;
					invincibleTimer = 20;
					objectStates[92][15] = -800;
					objectStates[92][14] = 500 * (1 - playerFacing * 2);

					applyVelocity(92);
					playSoundEffect(9, 0);

					tileBits = 1;
				}
			}

			// Bits 0x108 bounce the player up with vertical speed -1150.
			if ((tileBits & 0x108) != 0 && (playerState & 0x68) == 0 && (ropeState != 65536 || ropeDirection != 4) && health >= 0) {
				if (ropeState != 0) {
					cancelRope();
				}

				playerState = 131072;
				objectStates[92][15] = -1150;
				objectStates[92][14] = 500 * (playerFacing * 2 - 1);

				tileBits = 1;
			}

			if (tileBits != 1 && (playerState & 0x68) == 0 && ropeState != 65536) {
				if ((tileBits & 2) == 0) {
					// Landing: the feet are snapped to the tile boundary, and the player is lifted
					// one tile if that tile is not solid and the head has room.
					if (tileFlag(objectStates[92][11], objectStates[92][12] - 15 - 15) != 2) {
						if (tileFlag(objectStates[92][11], objectStates[92][12] - 15) != 2) {
							scratchI = objectStates[92][12] % 15;

							if (scratchI != 0) {
								objectStates[92][12] -= scratchI;
							}

							scratchJ = 0;

							if (playerState != 512) {
								if (health < 0) {
									cancelRope();
									playerState = 512;
									stateTimer = 10;
								} else if ((playerState & 0x20191) != 0) {
									// Keeps the knockback going while it is still moving upward.
									if (playerState == 256 && objectStates[92][15] < 0) {
										scratchJ = 1;
									} else {
										playerState = 1;

										objectStates[92][14] = 0;
										objectStates[92][15] = 0;
									}
								}
							}

							if (playerState != 512 && scratchJ == 0) {
								tileBits = tileFlag(objectStates[92][11], objectStates[92][12] - 15);

								if (tileBits != 1 && tileBits != 2 && tileFlag(objectStates[92][11], objectStates[92][12] - 15 - 15) != 2) {
									objectStates[92][12] -= 15;
								}
							}
						} else {
							applyPlayerGravity();
						}
					} else {
						applyPlayerGravity();
					}
				} else {
					applyPlayerGravity();
				}
			}

			// On stages 51 and up that are multiples of 3, coming within 2 tiles of either side
			// edge leaves the stage.
			if (stageId >= 51 && stageId % 3 == 0 && (objectStates[92][11] < 30 || objectStates[92][11] > (mapWidth - 2) * 15)) {
				currentScene = 3;
				gameState = 15;

				hideAllSprites();
				stopMusicChannel();
			}

			// Stages 40 and 45 are joined vertically: falling past y = 630 on 40 enters 45, and
			// rising above 30 on 45 returns to entry 4 of 40.
			if (stageId == 40 && objectStates[92][12] > 630) {
				stageId = 45;
				entryIndex = 0;
				currentScene = 2;
				gameState = 0;

				hideAllSprites();
				stopMusicChannel();
			}

			if (stageId == 45 && objectStates[92][12] < 30) {
				stageId = 40;
				entryIndex = 4;
				currentScene = 2;
				gameState = 0;

				hideAllSprites();
				stopMusicChannel();
			}

			if (stageId == 49 && objectStates[92][12] < 60) {
				eventIndex = 46;
				currentScene = 4;
				gameState = 10;

				callerScene = 9;
				callerState = 22;

				stopMusicChannel();
			}

			if (ropeState == 16384) {
				// The rope tip offsets are relative to the player until here, then turned into
				// world positions.
				objectStates[91][11] += objectStates[92][11];
				objectStates[91][12] += objectStates[92][12];
				playerY = objectStates[92][12];
			}

			// rope tip against the map
			if (ropeState == 16384) {
				// The tip segment starts at frame 2. From then on prevTipX and prevTipY keep the
				// previous tip, so the sample below sweeps from the old tip to the new one.
				if (animIndex == 2) {
					if (ropeDirection == 2) {
						prevTipX = objectStates[91][11] - (playerFacing * 2 - 1) * 2;
						prevTipY = objectStates[91][12];
					}

					if (ropeDirection == 4) {
						prevTipX = objectStates[91][11] - (playerFacing * 2 - 1) * 2;
						prevTipY = objectStates[91][12] + 2;
					}

					if (ropeDirection == 1) {
						prevTipX = objectStates[91][11];
						prevTipY = objectStates[91][12] + 2;
					}
				}

				workX = prevTipX / 15;
				workEndX = objectStates[91][11] / 15;
				// The 30-pixel offset matches the one the rope sprite carries. Its positions are
				// 30 pixels below map y.
				workY = (prevTipY - 30) / 15;
				workEndY = (objectStates[91][12] - 30) / 15;

				traceHit = traceTileLine(workX, workY, workEndX, workEndY);

				// Bits 0xf04 anchor the rope, and bits 0x7a cancel it. traceTileLine returns the
				// tile hit and its pixel position in entries 1 and 2.
				if ((traceHit[0] & 0xf04) != 0) {
					ropeState = 32768;
					objectStates[92][14] = 0;
					objectStates[92][15] = 0;
					scratchK = wireFrameRanges[ropeVariant][0];

					scratchI = Math.abs(wireFrames[scratchK + 0] + objectStates[92][11] - (traceHit[1] + 7));
					scratchJ = Math.abs(wireFrames[scratchK + 1] + objectStates[92][12] - 30 - (traceHit[2] + 7));

					switch (ropeVariant) {
					case 0:
					case 1:
						// The scale comes from the distance from shoulder to hooked tile centre,
						// as a percentage of 39 and capped at 100. dx = 30 and dy = 48 give 78 *
						// 100 / 2 / 39 = 100.
						swingScale = (scratchI + scratchJ) * 100 / 2 / 39;

						if (swingScale > 100) {
							swingScale = 100;
						}

						scratchK = wireFrameRanges[ropeVariant][0] + 40;

						objectStates[91][12] = wireFrames[scratchK + 1] * swingScale / 100;
						objectStates[91][11] = objectStates[91][12] * (playerFacing * -2 + 1) + (playerFacing * 2 - 1) * 13;
						objectStates[91][9] = wireFrames[scratchK + 2] * swingScale / 100;
						objectStates[91][10] = wireFrames[scratchK + 3] * swingScale / 100;

						if (playerFacing == 0) {
							objectStates[91][5] = wireFrames[scratchK + 4] * swingScale / 100;
						} else {
							objectStates[91][5] = 53 + wireFrames[scratchK + 2] * swingScale / 100;
						}

						objectStates[91][6] = wireFrames[scratchK + 5] * swingScale / 100;
						objectStates[91][7] = wireFrames[scratchK + 6] * swingScale / 100;
						objectStates[91][8] = wireFrames[scratchK + 7] * swingScale / 100;

						break;
					case 2:
					case 3:
					case 4:
					case 5:
						swingScale = (scratchI + 6) * 100 / 49;

						if (swingScale > 100) {
							swingScale = 100;
						}

						scratchK = wireFrameRanges[ropeVariant][0] + 32;

						objectStates[91][11] = wireFrames[scratchK + 0] * swingScale / 100;
						objectStates[91][12] = wireFrames[scratchK + 1];
						objectStates[91][9] = wireFrames[scratchK + 2] * swingScale / 100;
						objectStates[91][10] = wireFrames[scratchK + 3];

						if (playerFacing == 0) {
							objectStates[91][5] = wireFrames[scratchK + 4] * swingScale / 100;
						} else {
							objectStates[91][5] = 49 + wireFrames[scratchK + 2] * swingScale / 100;
						}

						objectStates[91][6] = wireFrames[scratchK + 5];
						objectStates[91][7] = wireFrames[scratchK + 6] * swingScale / 100;
						objectStates[91][8] = wireFrames[scratchK + 7];

						break;
					case 6:
					case 7:
						swingScale = scratchJ * 100 / 56;

						if (swingScale > 100) {
							swingScale = 100;
						}

						scratchK = wireFrameRanges[ropeVariant][0] + 24;

						objectStates[91][11] = wireFrames[scratchK + 0];
						objectStates[91][12] = wireFrames[scratchK + 1] * swingScale / 100;
						objectStates[91][9] = wireFrames[scratchK + 2];
						objectStates[91][10] = wireFrames[scratchK + 3] * swingScale / 100;
						objectStates[91][5] = wireFrames[scratchK + 4];
						objectStates[91][6] = wireFrames[scratchK + 5] * swingScale / 100;
						objectStates[91][7] = wireFrames[scratchK + 6];
						objectStates[91][8] = wireFrames[scratchK + 7] * swingScale / 100;

						break;
					default:
						break;
					}

					objectStates[91][11] += objectStates[92][11];
					objectStates[91][12] += objectStates[92][12];

					anchorX = objectStates[91][11];
					anchorY = objectStates[91][12];

					// The swing starts on frame 0 when facing left or frame 7 when facing right.
					animIndex = playerFacing * 7;
					playSoundEffect(18, 0);
				} else if ((traceHit[0] & 0x7a) != 0) {
					animIndex = 0;
					ropeState = 0;
					ropeDirection = 0;
					ropeCooldown = 1;
					objectStates[91][0] = 0;
				}
			}

			// rope against objects
			if (ropeState != 0) {
				int ropeSide;

				if (ropeState == 16384) {
					if (playerFacing == 0) {
						boxLeft = objectStates[91][11];
						workX = prevTipX;
					} else {
						boxLeft = prevTipX;
						workX = objectStates[91][11];
					}

					// While extending, the hit box is the segment between the old and new tips.
					// Once anchored, it is an 8 by 8 box at the anchor.
					ropeSide = playerFacing;

					if (objectStates[91][12] > prevTipY) {
						boxTop = prevTipY - 3;
						workY = objectStates[91][12] + 2;
					} else {
						boxTop = objectStates[91][12] - 3;
						workY = prevTipY + 2;
					}
				} else {
					ropeSide = 0;
					boxLeft = anchorX - 4;
					workX = anchorX + 4;
					boxTop = anchorY;
					workY = anchorY + 8;
				}

				boxTop -= 30;
				workY -= 30;

				for (scratchI = 0; scratchI < enemySetSize + 5; scratchI++) {
					if (actorSlots[scratchI][1] != 0 && actorDefs[actorSlots[scratchI][2]][13] == 0 && (actorSlots[scratchI][12] & 4) == 0 && actorSlots[scratchI][0] != 0) {
						scratchJ = 0;
						if (actorSlots[scratchI][3] == 4) {
							scratchJ = 2;
						}
						workEndX = objectStates[actorSlots[scratchI][4]][11] - actorDefs[actorSlots[scratchI][2]][3 + scratchJ];
						targetRight = objectStates[actorSlots[scratchI][4]][11] + actorDefs[actorSlots[scratchI][2]][3 + scratchJ];
						workEndY = objectStates[actorSlots[scratchI][4]][12] - actorDefs[actorSlots[scratchI][2]][4 + scratchJ];
						targetBottom = objectStates[actorSlots[scratchI][4]][12];
						if (boxLeft <= targetRight && workX >= workEndX && boxTop <= targetBottom && workY >= workEndY) {
							switch (actorDefs[actorSlots[scratchI][2]][0]) {
								case 0:
								case 1:
								if (ropeState == 16384) {
									// Only objects with column 11 set are knocked back by the
									// rope. Every touch also calls cancelRope, which ends the rope
									// action.
									if ((actorSlots[scratchI][12] & 1) == 0 && actorDefs[actorSlots[scratchI][2]][11] != 0) {
										actorSlots[scratchI][18] = 10;
										actorSlots[scratchI][3] = 256;
										objectStates[actorSlots[scratchI][4]][15] = -400;
										objectStates[actorSlots[scratchI][4]][12] -= 4;
										objectStates[actorSlots[scratchI][4]][14] = 300 * (ropeSide * 2 - 1);
										actorSlots[scratchI][10] = 1 - ropeSide;
										applyVelocity(actorSlots[scratchI][4]);
									}
									cancelRope();
								}
								else if (actorSlots[scratchI][2] != 0) {
									cancelRope();
								}
								break;
								case 4:
								applyPickup(scratchI);
								break;
								default:
								break;
							}
						}
					}
				}

				for (scratchI = 0; scratchI < enemyShots.length; scratchI++) {
					if (enemyShots[scratchI][1] != 0) {
						workEndX = objectStates[80 + scratchI][11] - 3;
						targetRight = objectStates[80 + scratchI][11] + 3;
						workEndY = objectStates[80 + scratchI][12] - 6;
						targetBottom = objectStates[80 + scratchI][12];

						// Only a rope that is still extending can hit projectiles. Each one is
						// sent back upward with vertical speed 680.
						if (boxLeft <= targetRight && workX >= workEndX && boxTop <= targetBottom && workY >= workEndY && ropeState == 16384) {
							objectStates[80 + scratchI][14] *= -1;

							if (objectStates[80 + scratchI][14] == 0) {
								objectStates[80 + scratchI][14] = 600 * (playerFacing * 2 - 1);
							}

							objectStates[80 + scratchI][15] = 680;

							enemyShots[scratchI][1] = 0;
						}

					}

				}

			}

			// object physics
			for (scratchI = 0; scratchI < (enemySetSize + 5); scratchI++) {
				if (actorSlots[scratchI][1] != 0) {

					actorKind = actorSlots[scratchI][4];

					// Column 8 of actorDefs turns physics on. Bit 0 adds wall checks and bit 1
					// lets the object climb up.
					if (actorDefs[actorSlots[scratchI][2]][8] != 0) {
						if (objectStates[actorKind][11] < 0) {
							objectStates[actorKind][11] = 0;
						}

						if (objectStates[actorKind][11] > mapWidth * 15) {
							objectStates[actorKind][11] = mapWidth * 15;
						}

						if (objectStates[actorKind][12] < 0) {
							objectStates[actorKind][12] = 0;
						}

						if (objectStates[actorKind][12] > mapHeight * 15) {
							objectStates[actorKind][12] = mapHeight * 15;
						}

						if ((actorSlots[scratchI][12] & 2) == 0 && (actorDefs[actorSlots[scratchI][2]][8] & 1) != 0) {
							int objFacing;
							if (objectStates[actorKind][14] == 0) {
								objFacing = actorSlots[scratchI][10];
							} else if (objectStates[actorKind][14] < 0) {
								objFacing = 0;
							} else {
								objFacing = 1;
							}

							int objDir = objFacing * 2 - 1;
							workX = objectStates[actorKind][11] + actorDefs[actorSlots[scratchI][2]][3] * objDir;
							workY = objectStates[actorKind][12] - 15;
							tileBits = tileFlag(workX, workY);

							if (tileBits != 1) {
								// Snaps against the wall to 2 pixels inside the object's
								// half-width.
								objectStates[actorKind][11] = objectStates[actorKind][11] / 15 * 15 + actorDefs[actorSlots[scratchI][2]][3] - 2 * objDir;
							}
						}

						workX = (objectStates[actorKind][11] - actorDefs[actorSlots[scratchI][2]][3]) / 15;
						workEndX = (objectStates[actorKind][11] + actorDefs[actorSlots[scratchI][2]][3]) / 15;
						workY = objectStates[actorKind][12] / 15;
						tileBits = 0;
						scratchK = workEndX - workX + 1;

						if (workY < mapHeight) {
							for (scratchJ = 0; scratchJ < scratchK; scratchJ++) {
								tileBits |= tileFlag((workX + scratchJ) * 15, workY * 15);
							}
						} else {
							// Objects that fall out of the map are disabled, except type 32, which
							// is put into state 4.
							if (actorSlots[scratchI][3] != 512) {
								if (actorSlots[scratchI][2] == 32) {
									actorSlots[scratchI][3] = 4;
								} else {
									actorSlots[scratchI][0] = 0;
								}
							}

							tileBits = 1;
						}

						// Gravity adds 200 per tick, capped at 800. Sideways speed drops by 10 per
						// tick but never below a size of 10, so a thrown object keeps drifting.
						if (tileBits == 1 && actorSlots[scratchI][14] == 0) {
							if ((actorSlots[scratchI][3] & 0xb18) != 0) {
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
								actorSlots[scratchI][3] = 128;
								objectStates[actorKind][14] = 0;
								objectStates[actorKind][15] = 0;
								objectStates[actorKind][12] += 10;
							}

							workX = (objectStates[actorKind][11] - actorDefs[actorSlots[scratchI][2]][3]) / 15;
							workEndX = (objectStates[actorKind][11] + actorDefs[actorSlots[scratchI][2]][3]) / 15;
							workY = objectStates[actorKind][12] / 15;
							scratchK = workEndX - workX + 1;
							tileBits = 0;

							if (workY < mapHeight) {
								for (scratchJ = 0; scratchJ < scratchK; scratchJ++) {
									tileBits |= tileFlag((workX + scratchJ) * 15, workY * 15);
								}
							} else {
								workY = mapHeight - 1;
								tileBits = 1;
							}

							// A type-36 platform carrying the player moves the player with it.
							if (actorSlots[scratchI][2] == 36 && actorSlots[scratchI][20] == 1) {
								objectStates[92][12] = objectStates[actorKind][12] - 21;
							}
						}

						actorSlots[scratchI][13] = tileBits;

						if ((actorSlots[scratchI][12] & 2) == 0) {
							if ((actorDefs[actorSlots[scratchI][2]][8] & 2) != 0 && tileBits != 1) {
								scratchJ = objectStates[actorKind][12] % 15;

								if (scratchJ != 0) {
									objectStates[actorKind][12] -= scratchJ;
								}

								if (actorSlots[scratchI][3] == 128 || actorSlots[scratchI][3] == 8) {
									actorSlots[scratchI][3] = 1;
								}

								if (actorSlots[scratchI][3] == 256 && actorSlots[scratchI][18] != 10) {
									if (actorSlots[scratchI][11] <= 0) {
										actorSlots[scratchI][3] = 512;
										actorSlots[scratchI][18] = 10;
									} else if (objectStates[actorKind][14] != 0) {
										if (actorSlots[scratchI][2] == 0 || actorSlots[scratchI][2] == 1) {
											actorSlots[scratchI][3] = 1;
											objectStates[actorKind][14] = 0;
											objectStates[actorKind][15] = 0;
										}
									} else {
										if (actorSlots[scratchI][18] <= 0) {
											actorSlots[scratchI][3] = 1;
											objectStates[actorKind][14] = 0;
											objectStates[actorKind][15] = 0;
										}
									}
								}

								tileBits = tileFlag(objectStates[actorKind][11], objectStates[actorKind][12] - 1);

								if (tileBits != 1 && tileBits != 2) {
									objectStates[actorKind][12] -= 15;
								}

								if (actorSlots[scratchI][2] == 36 && actorSlots[scratchI][20] == 1) {
									objectStates[92][12] = objectStates[actorKind][12] - 21;
								}
							}

							// Keeps an extending rope attached to the player when the platform
							// moves them.
							if (actorSlots[scratchI][2] == 36 && actorSlots[scratchI][20] == 1 && ropeState == 16384) {
								objectStates[91][12] += objectStates[92][12] - playerY;
							}
						}
					}
				}
			}

			// Rope blocked this tick. A swing is exempt.
			if (blockedFlag != 0 && playerState != 8) {
				ropeState = 0;
				objectStates[91][0] = 0;
			}

			// camera
			workX = objectStates[92][11] - viewX;
			workY = objectStates[92][12] - viewY;
			workEndX = anchorX - viewX;

			prevViewX = viewX;
			prevViewY = viewY;

			switch (cameraMode) {
			case 1:
				// Keeps the player between x = 107 and 133 and at y = 150 in the view. The view
				// moves at most 10 pixels per tick, so a player at x = 160 moves it by 10, not 27.
				if (workX > 133) {
					if (workX - 133 > 10) {
						viewX += 10;
					} else {
						viewX += workX - 133;
					}
				}

				if (workX < 107) {
					if (workX - 107 < -10) {
						viewX -= 10;
					} else {
						viewX += workX - 107;
					}
				}

				if (workY > 150) {
					if (workY - 150 > 10) {
						viewY += 10;
					} else {
						viewY += workY - 150;
					}
				}

				if (workY < 150) {
					if (workY - 150 < -10) {
						viewY -= 10;
					} else {
						viewY += workY - 150;
					}
				}

				break;
			case 2:
				// While swinging, the camera follows the anchor and keeps it between x = 115 and
				// 125.
				if (workEndX > 125) {
					if (workEndX - 125 > 10) {
						viewX += 10;
					} else {
						viewX += workEndX - 125;
					}
				}

				if (workEndX < 115) {
					if (115 - workEndX > 10) {
						viewX -= 10;
					} else {
						viewX += workEndX - 115;
					}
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
			if (viewX + fieldWidth > mapWidth * 15) {
				viewX = mapWidth * 15 - fieldWidth;
			}

			if (viewY < 0) {
				viewY = 0;
			}

			if (viewY + 210 > mapHeight * 15) {
				viewY = mapHeight * 15 - 210;
			}

			// Keeps the player one tile from the left edge and one column from the right. Hitting
			// an edge during a swing ends it.
			if (objectStates[92][11] < 15) {
				objectStates[92][11] = 15;

				if (playerState == 8 || (ropeState == 65536 && ropeDirection == 4)) {
					cancelRope();
				}
			}

			if (objectStates[92][11] > (mapWidth - 1) * 15) {
				objectStates[92][11] = (mapWidth - 1) * 15;

				if (playerState == 8 || (ropeState == 65536 && ropeDirection == 4)) {
					cancelRope();
				}
			}

			if (objectStates[92][12] < 0) {
				objectStates[92][12] = 0;

				if (ropeState != 0) {
					cancelRope();
				}
			}

			if (objectStates[92][12] > mapHeight * 15) {
				objectStates[92][12] = mapHeight * 15;

				if (ropeState != 0) {
					cancelRope();
				}
			}

			playerX = objectStates[92][11];
			playerY = objectStates[92][12];

			if (ropeState != 0) {
				ropeTipX = objectStates[91][11];
				ropeTipY = objectStates[91][12];
			}

			for (scratchI = 0; scratchI < 5; scratchI++) {
				shotStates[scratchI][2] = objectStates[86 + scratchI][11];
				shotStates[scratchI][3] = objectStates[86 + scratchI][12];
			}

			for (scratchI = 0; scratchI < enemySetSize + 5; scratchI++) {
				if (actorSlots[scratchI][1] != 0) {
					scratchJ = actorSlots[scratchI][4];

					if (scratchJ != 0) {
						actorSlots[scratchI][8] = objectStates[scratchJ][11];
						actorSlots[scratchI][9] = objectStates[scratchJ][12];
					}

					scratchJ = actorSlots[scratchI][5];

					if (scratchJ != 0) {
						actorSlots[scratchI][21] = objectStates[scratchJ][11];
						actorSlots[scratchI][22] = objectStates[scratchJ][12];
					}
				}
			}

			for (scratchI = 0; scratchI < enemyShots.length; scratchI++) {
				enemyShots[scratchI][2] = objectStates[80 + scratchI][11];
				enemyShots[scratchI][3] = objectStates[80 + scratchI][12];
			}

			// world to screen coordinates
			objectStates[92][11] = playerX - viewX;
			objectStates[92][12] = playerY - viewY;
			objectStates[91][11] = ropeTipX - viewX;
			objectStates[91][12] = ropeTipY - viewY;

			for (scratchI = 0; scratchI < 5; scratchI++) {
				objectStates[86 + scratchI][11] = shotStates[scratchI][2] - viewX;
				// Shots are drawn 30 pixels lower than map y. Any shot whose screen position
				// leaves 0 to 240 on either axis is removed.
				objectStates[86 + scratchI][12] = shotStates[scratchI][3] - viewY + 30;

				if (objectStates[86 + scratchI][11] < 0 || objectStates[86 + scratchI][11] > fieldWidth || objectStates[86 + scratchI][12] < 0 || objectStates[86 + scratchI][12] > fieldHeight) {
					shotStates[scratchI][1] = 0;
					objectStates[86 + scratchI][0] = 0;
				}
			}

			for (scratchI = 0; scratchI < enemySetSize + 5; scratchI++) {
				if (actorSlots[scratchI][1] != 0) {
					scratchJ = actorSlots[scratchI][4];

					if (scratchJ != 0) {
						objectStates[scratchJ][11] = actorSlots[scratchI][8] - viewX;
						objectStates[scratchJ][12] = actorSlots[scratchI][9] - viewY;
					}

					scratchJ = actorSlots[scratchI][5];

					if (scratchJ != 0) {
						objectStates[scratchJ][11] = actorSlots[scratchI][21] - viewX;
						objectStates[scratchJ][12] = actorSlots[scratchI][22] - viewY;
					}
				}
			}

			for (scratchI = 0; scratchI < enemyShots.length; scratchI++) {
				objectStates[80 + scratchI][11] = enemyShots[scratchI][2] - viewX;
				objectStates[80 + scratchI][12] = enemyShots[scratchI][3] - viewY + 30;

				if (objectStates[80 + scratchI][11] < 0 || objectStates[80 + scratchI][11] > fieldWidth || objectStates[80 + scratchI][12] < 0 || objectStates[80 + scratchI][12] > fieldHeight) {
					enemyShots[scratchI][1] = 0;
					objectStates[80 + scratchI][0] = 0;
				}
			}

			scrollMap();

			refreshHud();

			// Stage 49 countdown: the seconds drop once per 10 ticks and reaching zero starts the
			// death sequence. countdownTicks starts at 1, so the first second lasts 9 ticks.
			if (stageId == 49 && eventTable[30][6] == 1) {
				labels[12] = new StringBuffer("距离爆炸还有").append(countdownSecs).append("秒").toString();

				if (countdownTicks++ % 10 == 0) {
					if (countdownSecs > 0) {
						countdownSecs--;
					} else if (playerState != 512) {
						cancelRope();
						playerState = 512;
						stateTimer = 10;
						hideOnDeath = 1;
					}
				}

				objectStates[129][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[129][4]])) / 2;

				objectStates[128][0] = 1;
				objectStates[129][0] = 1;
			}

			if (isKeyPressed(keySoftLeft)) {
				heldKeys &= ~keySoftLeft;

				// Opens the pause menu only during play and not while dying. The key is consumed
				// first, so it does not reach the menu as well.
				if (currentScene == 2 && gameState == 3 && playerState != 512) {
					setSoftKeyLabel(1, "确定");
					setSoftKeyLabel(2, "返回");

					currentScene = sceneGameMenu;
					menuCursor = 0;

					soundPlayer.stopCurrent();

					stopEffectChannel();
					stopMusicChannel();

					playSoundEffect(8, 0);
				}
			}

			break;
		}
		case 4:
			hideAllSprites();

			if (playerState == 512) {
				// After a death, health and shieldCharges are refilled. shieldCharges starts from
				// ownedItems[1][0] and is raised to 3 or 5 by upgrades, with the later check
				// taking priority.
				health = playerLevel + 2;

				shieldCharges = ownedItems[1][0];

				if (ownedItems[1][1] != 0) {
					shieldCharges = 3;
				}

				if (ownedItems[1][2] != 0) {
					shieldCharges = 5;
				}

				extraLifeUsed = 0;
			}

			refreshHud();

			// Resets the stage 49 countdown to 60 seconds.
			countdownSecs = 60;
			countdownTicks = 1;

			currentScene = 11;
			delayFrames = 5;
			delayedScene = 2;
			delayedState = 2;

			break;

		case 5:
			hideAllSprites();
			restoreSpriteVisibility();

			labels[10] = "暂停";

			objectStates[95][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[95][4]])) / 2;

			objectStates[94][0] = 1;
			objectStates[95][0] = 1;

			gameState = 6;

			break;
		case 6:
			setSoftKeyLabel(1, "开始");
			setSoftKeyLabel(2, null);

			// Blinks the pause label: hidden for 4 of every 10 frames.
			if (frameCounter % 10 >= 6) {
				objectStates[95][0] = 0;
			} else {
				objectStates[95][0] = 1;
			}

			if (isKeyPressed(keySoftLeft)) {
				objectStates[94][0] = 0;
				objectStates[95][0] = 0;

				gameState = 3;

				setSoftKeyLabel(1, "菜单");
				setSoftKeyLabel(2, "射绳");

				playSoundEffect(8, 0);

				// Music resumes unless stage 48's event 28 is active.
				if (areaHeader[4] != -1 && (stageId != 48 || eventTable[28][6] == 0)) {
					playMusic(areaHeader[4], 1);
				}

				heldKeys &= ~keySoftLeft;
			}

			break;
		case 7:
			hideAllSprites();

			setSoftKeyLabel(1, null);
			setSoftKeyLabel(2, null);

			loadSpriteLayout(loadBytes("biob", 278));

			objectStates[104][12] = 105;
			objectStates[105][12] = 105 + screenGraphics.getFont().getHeight() * 3;
			objectStates[105][11] = 88;
			objectStates[106][12] = 105 + screenGraphics.getFont().getHeight() * 2;
			objectStates[107][12] = 105 + screenGraphics.getFont().getHeight() * 3;
			objectStates[107][11] = 142;
			objectStates[111][12] = 105 + screenGraphics.getFont().getHeight() * 2 + 2;

			texts[0] = new String(readTextResource("biot", 80));

			setLabels(texts[0], 1);

			objectStates[104][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[104][4]])) / 2;
			objectStates[106][11] = (fieldWidth - screenGraphics.getFont().stringWidth(labels[objectStates[106][4]])) / 2;

			gameState = 8;

			break;
		case 8:
			// The cursor x position stores the choice: 60 means continue and 114 means quit.
			if (isKeyPressed(inputLeft) && objectStates[111][11] != 60) {
				objectStates[111][11] = 60;

				playSoundEffect(8, 0);
			}

			if (isKeyPressed(inputRight) && objectStates[111][11] != 114) {
				objectStates[111][11] = 114;

				playSoundEffect(8, 0);
			}

			if (isKeyPressed(inputFire)) {
				if (objectStates[111][11] == 60) {
					// Continuing gives 3 lives and full health. nodeFlags keeps only bits 0
					// and 2.
					livesLeft = 3;
					health = playerLevel + 2;

					for (scratchI = 0; scratchI < nodeFlags.length; scratchI++) {
						nodeFlags[scratchI] &= 5;
					}

					currentScene = 3;
					gameState = 15;
				} else {
					currentScene = 1;
					gameState = 0;

					clearObjectStates();
				}

				playSoundEffect(8, 0);
			}

			break;
		default:
			break;
		}

	}

  private void applyPlayerGravity()
  {
    // Gravity: vertical speed grows by 200 per tick, capped at 800 for falling.
    objectStates[92][15] += 200;
    if (objectStates[92][15] > 800) {
      objectStates[92][15] = 800;
    }
    // Horizontal speed moves 10 toward zero per tick but never below magnitude 10; zero stays
    // zero.
    if (objectStates[92][14] != 0) {
      if (objectStates[92][14] < 0) {
        objectStates[92][14] += 10;
        if (objectStates[92][14] > -10) objectStates[92][14] = -10;
      }
      else {
        objectStates[92][14] -= 10;
        if (objectStates[92][14] < 10) objectStates[92][14] = 10;
      }
    }
  }

  private void applyPickup(int slot)
  {
    int i = actorSlots[slot][2];

    if (i == 57) {
      experience += 1;
      if (experience > 300) experience = 300;
    }
    if (i == 58) {
      livesLeft += 1;
      if (livesLeft > 9) livesLeft = 9;
      // Records the collection so loadObject will not respawn this 1-up on this map node.
      nodeFlags[mapNode] = (byte)(nodeFlags[mapNode] | 0x2);
    }
    if (i == 59) {
      invincibleTimer = 80;
      invincible = 1;
    }
    if (i == 61) ownedItems[1][1] = 1;
    if (i == 66) ownedItems[0][4] = 1;
    if (i == 68) ownedItems[3][1] = 1;
    if (i == 69) health = (playerLevel + 2);
    // Types 74..76 map to columns 1..3 of row 2.
    if ((i == 74) || (i == 75) || (i == 76))
      ownedItems[2][(actorSlots[slot][2] - 73)] = 1;
    // 512 marks the pickup as taken; updateActorActivation then deactivates it once off screen and its
    // column 11 is not positive.
    actorSlots[slot][3] = 512;
    playSoundEffect(11, 0);
  }

  private void cancelRope()
  {
    if (ropeState != 0) {
      // State 32 becomes 128; states containing bits 0x20000 or 0x80 are kept; anything else
      // returns to 1.
      if (playerState == 32) {
        playerState = 128;
      }
      else if ((playerState & 0x20080) == 0) {
        playerState = 1;
      }
      ropeState = 0;
      ropeDirection = 0;
      animIndex = 0;
      ropeCooldown = 1;
      objectStates[91][0] = 0;
    }
  }

  private void updateActorActivation(int viewLeft, int viewTop)
  {
    // Covers the enemySetSize level actors plus the five spare slots that spawnChild fills.
    for (int i = 0; i < enemySetSize + 5; i++) {
      int j = actorDefs[actorSlots[i][2]][1];
      scratchJ = 0;
      if (actorSlots[i][16] == 2) {
        scratchI = enemySet[i][6];
        // Trigger type 2 activates once the player position falls inside the slot rectangle
        // [x0..x2] x [y1..y3]; scratchJ = 1 keeps it from being culled in the same pass.
        if ((objectStates[92][11] >= spawnAreas[scratchI][0]) && 
          (objectStates[92][11] <= spawnAreas[scratchI][2]) && 
          (objectStates[92][12] >= spawnAreas[scratchI][1]) && 
          (objectStates[92][12] <= spawnAreas[scratchI][3]) && 
          (actorSlots[i][0] == 0)) {
          actorSlots[i][0] = 1;
          actorSlots[i][3] = 1024;
          scratchJ = 1;
        }
      }
      if (actorSlots[i][0] == 1)
      {
        // Off-screen test against a 240x210 view with a 50 margin on the sides and bottom but none
        // above. Actors flagged in actorDefs column 17 are never deactivated this way.
        if (((actorSlots[i][8] < viewLeft - 50) || 
          (actorSlots[i][8] > viewLeft + fieldWidth + 50) || 
          (actorSlots[i][9] < viewTop) || 
          (actorSlots[i][9] > viewTop + 210 + 50)) && 
          (actorDefs[actorSlots[i][2]][17] == 0) && 
          (scratchJ == 0)) {
          if (actorSlots[i][16] == 2) {
            actorSlots[i][0] = 0;
          }
          if ((actorSlots[i][2] == 57) || (actorSlots[i][2] == 28)) {
            actorSlots[i][0] = 0;
          }
          if (((actorSlots[i][3] & 0x300) != 0) && (actorSlots[i][11] <= 0)) {
            actorSlots[i][0] = 0;
          }
          // Only actors currently shown (column 1 set) have their cells hidden, so cells are
          // cleared once per exit, not every frame.
          if ((actorDefs[actorSlots[i][2]][17] != 0) || 
            (actorSlots[i][1] == 0))
            continue;
          actorSlots[i][1] = 0;
          for (int k = 0; k < j; k++) {
            scratchK = actorSlots[i][(4 + k)];
            objectStates[scratchK][0] = 0;
          }
        }
        else
        {
          // Type 33 uses a tighter margin (20 sides, 30 below) and marks its link with 99 while
          // near the edge.
          if ((actorSlots[i][2] == 33) && 
            ((actorSlots[i][8] < viewLeft - 20) || 
            (actorSlots[i][8] > viewLeft + fieldWidth + 20) || 
            (actorSlots[i][9] < viewTop) || 
            (actorSlots[i][9] > viewTop + 210 + 30))) {
            actorVars[i][3] = 99;
          }

          // Cells are made visible only on the transition from hidden to shown.
          if (actorSlots[i][1] != 0) continue;
          actorSlots[i][1] = 1;
          if ((actorSlots[i][2] == 55) && 
            (mapNode != 12)) {
            actorSlots[i][3] = 1024;
          }
          for (int k = 0; k < j; k++) {
            scratchK = actorSlots[i][(4 + k)];
            objectStates[scratchK][0] = 1;
            // Kind 3 actors start their cells at frame 2; all others at frame 0.
            if (actorDefs[actorSlots[i][2]][0] == 3)
              objectStates[scratchK][1] = 2;
            else
              objectStates[scratchK][1] = 0;
          }
        }
      }
      else if (actorSlots[i][1] != 0) {
        actorSlots[i][1] = 0;
        if (actorSlots[i][2] == 57) {
          actorSlots[i][0] = 0;
        }
        for (int k = 0; k < j; k++) {
          scratchK = actorSlots[i][(4 + k)];
          objectStates[scratchK][0] = 0;
        }
      }
    }
  }

  private void loadObject(int slot)
  {
    short s = enemySet[slot][0];
    if (enemySet[slot][5] == 3) {
      actorSlots[slot][0] = 0;
    }
    else if (enemySet[slot][5] == 2) {
      actorSlots[slot][0] = 0;
    }
    else actorSlots[slot][0] = 1;

    actorSlots[slot][2] = s;
    if (enemySet[slot][5] == 0) {
      actorSlots[slot][3] = enemySet[slot][1];
    }
    else if (actorSlots[slot][2] == 1) {
      actorSlots[slot][3] = 2048;
    }
    else {
      actorSlots[slot][3] = 1024;
    }
    actorSlots[slot][8] = enemySet[slot][2];
    actorSlots[slot][9] = enemySet[slot][3];
    actorSlots[slot][10] = enemySet[slot][4];
    actorSlots[slot][11] = actorDefs[s][7];
    actorSlots[slot][14] = actorDefs[s][14];
    actorSlots[slot][16] = enemySet[slot][5];
    actorSlots[slot][17] = enemySet[slot][8];

    // Type 58 stays hidden once bit 0x2 of this map node's flags is set, which applyPickup sets
    // on collection.
    if ((s == 58) && ((nodeFlags[mapNode] & 0x2) != 0)) {
      actorSlots[slot][0] = 0;
    }
    // Items 60..76 (except 69) are suppressed when their ownedItems entry, found through
    // itemTable, is already set, so collected items do not respawn.
    int i = 60;
    while (i <= 76) {
      if ((s == i) && (s != 69)) {
        scratchJ = (s - 60);
        if (ownedItems[itemTable[scratchJ][0]][itemTable[scratchJ][1]] != 0)
        {
          actorSlots[slot][0] = 0;
        }
      }
      i++;
    }
    if (((stageId == 15) || (stageId == 18)) && ((nodeFlags[mapNode] & 0x4) != 0) && 
      (actorSlots[slot][2] == 34))
    {
      // This clears the entry indexed by scratchI, not the slot argument.
      actorSlots[scratchI][0] = 0;
    }

    if ((stageId == 40) && (guardianDefeated[0] == 1) && (actorSlots[slot][2] == 7))
    {
      actorSlots[scratchI][0] = 0;
    }

    if ((stageId == 45) && (guardianDefeated[1] == 1) && (actorSlots[slot][2] == 7))
    {
      actorSlots[scratchI][0] = 0;
    }
  }

  private void spawnChild(int parentSlot)
  {
    // Only the five spare slots after the level actors are used; when all are busy nothing spawns.
    for (int i = enemySetSize; i < enemySetSize + 5; i++) {
      if (actorSlots[i][0] == 0) {
        actorSlots[i][0] = 1;
        actorSlots[i][8] = actorSlots[parentSlot][8];
        actorSlots[i][9] = actorSlots[parentSlot][9];
        actorSlots[i][3] = 1024;
        break;
      }
    }
  }

  /**
   * Manhattan distance, not Euclidean.
   */
  private int distanceToPlayer(int slot)
  {
    return Math.abs(objectStates[92][11] - actorSlots[slot][8]) + 
      Math.abs(objectStates[92][12] - actorSlots[slot][9]);
  }

  private void refreshHud()
  {
    scratchI = 4;
    while (scratchI <= 38) {
      objectStates[scratchI][0] = 1;
      scratchI++;
    }
    // Slots 26..37 are the item icons; they are turned off here and re-enabled below only for
    // items held in ownedItems.
    scratchI = 26;
    while (scratchI < 38) {
      objectStates[scratchI][0] = 0;
      scratchI++;
    }
    // Digit sprites start at frame 51, so 51 + d shows digit d. With experience = 247: hundreds 2, tens
    // (247 - 200) / 10 = 4, units 247 - 240 = 7.
    objectStates[5][4] = (51 + livesLeft);
    objectStates[6][4] = (51 + experience / 100);
    objectStates[7][4] = (51 + (experience - experience / 100 * 100) / 10);
    objectStates[8][4] = (51 + experience - experience / 10 * 10);
    // Levels up while experience reaches the next threshold; stops at the last table entry. Experience is
    // capped at 300 elsewhere, so the break at 300 exits when the final threshold is met and playerLevel
    // can no longer rise; any other experience value at or above the last threshold with playerLevel maxed
    // would loop forever.
    while (experience >= expTable[playerLevel]) {
      if (playerLevel < expTable.length - 1) {
        playerLevel += 1;
        health = (playerLevel + 2);
      }
      if (experience == 300)
        break;
    }
    scratchI = expTable[playerLevel];
    objectStates[9][4] = (51 + scratchI / 100);
    objectStates[10][4] = (51 + (scratchI - scratchI / 100 * 100) / 10);
    objectStates[11][4] = (51 + scratchI - scratchI / 10 * 10);
    scratchI = 12;
    // Slots 12..21 form a ten-cell bar; the first health cells are lit. With health = 5,
    // slots 12..16 show.
    while (scratchI < 22) {
      if (scratchI < health + 12)
        objectStates[scratchI][0] = 1;
      else
        objectStates[scratchI][0] = 0;
      scratchI++;
    }
    scratchI = 0;
    while (scratchI < 4) {
      scratchJ = 0;
      while (scratchJ < 5) {
        if (ownedItems[scratchI][scratchJ] != 0) {
          if (scratchI == 0) {
            objectStates[(26 + scratchJ)][0] = 1;
          }
          if (scratchI == 1) {
            objectStates[31][0] = 1;
            objectStates[31][4] = (67 + scratchJ);
          }
          if (scratchI == 2) {
            objectStates[32][0] = 1;
            objectStates[32][4] = (80 + scratchJ);
          }
          if (scratchI == 3) {
            objectStates[(33 + scratchJ)][0] = 1;
          }
        }
        scratchJ++;
      }
      scratchI++;
    }
    // The weapon cursor moves 20 per weapon from a 5 margin; weaponIndex 3 gives 65.
    objectStates[38][11] = (weaponIndex * 20 + 5);
  }

  private int tickTimedWalk(int slot)
  {
    int i = 0;
    actorSlots[slot][19] -= 1;

    int j;
    // Probes 15 units ahead in the movement direction: an empty tile there returns 2; a
    // non-empty tile 15 above returns 3; timer expiry returns 1 and overrides both.
    if (objectStates[actorSlots[slot][4]][14] < 0)
      j = (actorSlots[slot][8] - 15);
    else {
      j = (actorSlots[slot][8] + 15);
    }
    if (tileFlag(j, actorSlots[slot][9]) == 1)
      i = 2;
    else if (tileFlag(j, actorSlots[slot][9] - 15) != 1) {
      i = 3;
    }

    if (i != 0) {
      objectStates[actorSlots[slot][4]][14] = 0;
      objectStates[actorSlots[slot][4]][15] = 0;
    }

    if (actorSlots[slot][19] <= 0) {
      objectStates[actorSlots[slot][4]][14] = 0;
      objectStates[actorSlots[slot][4]][15] = 0;
      i = 1;
    }
    return i;
  }

  private void setTimedVelocity(int slot, int velocityX, int frames)
  {
    actorSlots[slot][19] = frames;
    objectStates[actorSlots[slot][4]][14] = velocityX;
  }

  private int tryDescend(int slot) {
    objectStates[actorSlots[slot][4]][4] = (actorDefs[actorKind][2] + 8 + actorSlots[slot][10]);
    actorSlots[slot][19] -= 1;
    if (actorSlots[slot][19] <= 0) {
      actorSlots[slot][12] = 0;
      // The landing check runs only after the timer expires: no floor directly below and the cell
      // more than 5 below its anchor switches to falling (state 3).
      if ((tileFlag(actorSlots[slot][8], actorSlots[slot][9] + 1) != 1) && 
        (actorVars[slot][2] + 5 < objectStates[actorSlots[slot][4]][12]))
      {
        actorSlots[slot][18] = 3;
        actorSlots[slot][19] = 3;
        actorSlots[slot][3] = 1;
        actorSlots[slot][12] = 0;
        return 1;
      }
    }
    return 0;
  }

  private int tryStrike(int slot) {
    // Strikes only when the player is within 90 horizontally and below, and the actor stands on a
    // tile; the countdown then launches it upward at -800.
    if ((Math.abs(objectStates[actorSlots[slot][4]][11] - objectStates[92][11]) < 90) && 
      (objectStates[actorSlots[slot][4]][12] < objectStates[92][12]))
    {
      if (tileFlag(objectStates[actorSlots[slot][4]][11], 
        objectStates[actorSlots[slot][4]][12] + 16) == 1)
      {
        if (actorSlots[slot][19]-- <= 0) {
          actorSlots[slot][3] = 8;
          actorSlots[slot][12] = 2;
          actorSlots[slot][18] = 15;
          objectStates[actorSlots[slot][4]][14] = 0;
          objectStates[actorSlots[slot][4]][15] = -800;
          actorSlots[slot][19] = 15;
          return 1;
        }
      }
    }
    return 0;
  }

  private void resetSlot(int slot, int cellColumn, int frame, int displayState) {
    objectStates[actorSlots[slot][cellColumn]][14] = 0;
    objectStates[actorSlots[slot][cellColumn]][15] = 0;
    if (frame != -1) objectStates[actorSlots[slot][cellColumn]][4] = frame;
    if (displayState != -1) objectStates[actorSlots[slot][cellColumn]][0] = displayState; 
  }

  private void blinkActor(int slot) {
    // Even counters set display state 2 (hidden) and odd ones 1 (shown), giving a blink.
    if (actorSlots[slot][18] % 2 == 0) {
      objectStates[actorSlots[slot][4]][0] = 2;
    }
    else
    {
      objectStates[actorSlots[slot][4]][0] = 1;
    }
  }

  private void setTimedVelocityXY(int unusedSlot, int velocityX, int velocityY, int frames) {
    // Acts on the actor at scratchI; unusedSlot is ignored.
    actorSlots[scratchI][19] = frames;
    objectStates[actorSlots[scratchI][4]][14] = velocityX;
    objectStates[actorSlots[scratchI][4]][15] = velocityY;
  }

  private int tickTimer(int slot) {
    int i = 0;
    actorSlots[slot][19] -= 1;
    if (actorSlots[slot][19] <= 0) {
      objectStates[actorSlots[slot][4]][14] = 0;
      objectStates[actorSlots[slot][4]][15] = 0;
      i = 1;
    }
    return i;
  }

  private boolean isShotIncoming(int slot)
  {
    for (int i = 0; i < 5; i++) {
      if ((shotStates[i][1] == 1) && 
        (Math.abs(shotStates[i][3] - playerY) < 40)) {
        int j = actorSlots[slot][8] - playerX;
        // True when a live player shot within 40 vertically moves toward this actor's side of the
        // player.
        if (((j > 0) && (objectStates[(86 + i)][14] > 0)) || (
          (j < 0) && (objectStates[(86 + i)][14] < 0)))
          return true;
      }
    }
    return false;
  }

  private int registerProjectile(int type, int facing, int x, int y, int velocityX, int velocityY)
  {
    int i = 0;
    // Takes the first free slot; returns 0 when all six are busy. Slot i drives display cell 80 +
    // i.
    while (i < enemyShots.length)
    {
      if (enemyShots[i][1] == 1) {
        i++;
      } else {
        enemyShots[i][1] = 1;
        enemyShots[i][0] = type;
        enemyShots[i][6] = facing;
        // Start and current positions begin equal.
        enemyShots[i][4] = (enemyShots[i][2] = x);
        enemyShots[i][5] = (enemyShots[i][3] = y);
        objectStates[(80 + i)][11] = x;
        objectStates[(80 + i)][12] = y;
        objectStates[(80 + i)][14] = velocityX;
        objectStates[(80 + i)][15] = velocityY;
        objectStates[(80 + i)][0] = 1;
        return 1;
      }
    }
    return 0;
  }

  static
  {
    GameCanvas.objectStates = new int[136][20];
    GameCanvas.settings = new byte[4];
    GameCanvas.tablesLoaded = 0;
    GameCanvas.inputUp = 131078;
    GameCanvas.inputDown = 524672;
    GameCanvas.inputLeft = 65552;
    GameCanvas.inputRight = 262176;
    GameCanvas.mapNode = 0;
    GameCanvas.nodeFlags = new byte[20];
    GameCanvas.guardianDefeated = new int[2];
    GameCanvas.ownedItems = new byte[4][5];
    GameCanvas.shotStates = new int[5][8];
    GameCanvas.expTable = new short[9];
    GameCanvas.actorSlots = new int[60][27];
    GameCanvas.enemyShots = new int[6][7];
    GameCanvas.actorVars = new int[60][4];
    GameCanvas.keyRight = 262144;
    GameCanvas.keyFire = 1048576;
    GameCanvas.keyStar = 1024;
  }

	//逐个更新活动演员：把状态拷入交换区，执行行为脚本，再拷回
	private void updateObjects()
    {
        int prevState;
        int tile;
        int childOffset;
        int[] anim;
        int[] obj;
        prevState = 0;
        // scratchI is a static field, not a local, so helpers called inside the loop such as
        // resetSlot and distanceToPlayer see the slot being updated. The loop covers enemySetSize +
        // 5 slots, and every slot in that range must have rows in actorSlots, actorVars and
        // enemySet.
        for(scratchI = 0; scratchI < enemySetSize + 5; scratchI++)
        {
            anim = actorSlots[scratchI];
            if(anim[1] != 0)
            {
                obj = objectStates[anim[4]];
                int link[] = actorVars[scratchI];
                actorKind = anim[2];
                prevState = anim[3];
                if(anim[2] == 3)
                {
                    // Layout of the exchange area that the scripts rely on: anim goes to 10..36,
                    // obj to 40..59, a partner object to 60..79, link to 80..83, the target
                    // position to 37/38, the base frame to 39, and the view origin to 84/85.
                    // Moving any of these offsets breaks every script.
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    // Only the ranges copied back afterwards survive the script. Anything else a
                    // script writes into scriptRegisters is dropped, or is overwritten by the next slot.
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    // Looks up the frame's draw offset pair in actorFrameOffsets. Example: if
                    // actorFrameOffsetIndex[kind][0] is 100 and obj[4] is 3 past the base frame, the index is
                    // 106, so obj[9] and obj[10] take actorFrameOffsets[106] and actorFrameOffsets[107].
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    obj[10] = (actorFrameOffsets[tileBits + 1]);
                }
                if(anim[2] == 6)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    // Only the first 21 entries of the next slot are exposed, at 126..146. Entries
                    // 21..26 of that slot are neither read nor restored.
                    System.arraycopy(actorSlots[scratchI + 1], 0, scriptRegisters, 126, 21);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 126, actorSlots[scratchI + 1], 0, 21);
                }
                if(anim[2] == 7)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    // anim[17] is a slot offset to a linked child, not an absolute index.
                    childOffset = anim[17];
                    // Only 16 entries of the child's object state are exposed, at 110..125. They
                    // are read-only here and are never copied back.
                    System.arraycopy((objectStates[(actorSlots[scratchI + childOffset][4])]), 0, scriptRegisters, 110, 16);
                    // Kind 7 targets the object in slot 92 rather than the player. Of that target,
                    // only x (scriptRegisters[37]) is written back.
                    scriptRegisters[37] = (objectStates[92][11]);
                    scriptRegisters[38] = (objectStates[92][12]);
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[86] = frameCounter;
                    scriptRegisters[255] = stageId;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    objectStates[92][11] = scriptRegisters[37];
                }
                if(anim[2] == 8)
                {
                    if(anim[3] == 1)
                    {
                        anim[12] = 1;
                        anim[3] = 2;
                        resetSlot(scratchI, 4, actorDefs[actorKind][2], 1);
                        obj[9] = -15;
                        obj[10] = 30;
                        anim[15] = 0;
                    } else
                    if(anim[3] == 2)
                    {
                        // Input is ignored while either bit of mask 0x18000 in ropeState is set,
                        // and also while anim[15] is clear. anim[15] is cleared again at the end
                        // of every frame, so it has to be set anew each frame.
                        if(anim[15] != 0 && (ropeState & 0x18000) == 0)
                        {
                            // The object only follows input while slot 92 is within 9 pixels
                            // horizontally. Its y is then mirrored into slot 92 so that both move
                            // together.
                            if(Math.abs(obj[11] - objectStates[92][11]) < 9)
                            {
                                if(isKeyDown(inputUp) && tileFlag(obj[11], obj[12] - 30) == 1)
                                {
                                    obj[12] -= 6;
                                    objectStates[92][12] = obj[12];
                                }
                                if(isKeyDown(inputDown) && playerState != 256)
                                {
                                    obj[12] += 6;
                                    if(tileFlag(obj[11], obj[12]) == 4)
                                        obj[12] = (obj[12] - obj[12] % 15 - 5);
                                    objectStates[92][12] = obj[12];
                                }
                            }
                        }
                        anim[15] = 0;
                    }
                }
                if(anim[2] == 9)
                {
                    if(anim[3] == 1)
                    {
                        anim[12] = 1;
                        resetSlot(scratchI, 4, actorDefs[actorKind][2], 1);
                        obj[9] = -15;
                        obj[10] = 30;
                        // Kind 9 only starts to move once it has been touched this frame within 4
                        // pixels horizontally of slot 92.
                        if(anim[15] != 0 && Math.abs(obj[11] - objectStates[92][11]) < 4)
                            anim[3] = 2;
                        anim[15] = 0;
                    } else
                    if(anim[3] == 2)
                    {
                        // Probes the tile 15 pixels below. Any tile other than 1 ends the fall at
                        // state 512, but the 10-pixel step still happens in this frame.
                        tile = tileFlag(obj[11], obj[12] + 15);
                        if(tile != 1)
                            anim[3] = 512;
                        obj[12] += 10;
                        if(anim[15] != 0)
                            objectStates[92][12] = obj[12];
                        anim[15] = 0;
                    } else
                    if(anim[3] == 512)
                    {
                        // State 512 deactivates the slot; resetSlot with last argument 0 clears
                        // its display.
                        anim[0] = 0;
                        resetSlot(scratchI, 4, actorDefs[actorKind][2], 0);
                    }
                }
                if(anim[2] == 10 || anim[2] == 83)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    obj[10] = (actorFrameOffsets[tileBits + 1]);
                }
                if(anim[2] == 11)
                {
                    if(anim[3] == 1)
                    {
                        // On stages 42 and 46 the guardian stays inactive once the matching key
                        // flag in guardianDefeated has been set.
                        if(stageId == 42 && guardianDefeated[0] == 1 || stageId == 46 && guardianDefeated[1] == 1)
                        {
                            anim[0] = 0;
                            obj[0] = 2;
                        } else
                        {
                            anim[0] = 1;
                            obj[0] = 2;
                            if(stageId == 8 || stageId == 19 || stageId == 33 || stageId == 35 || stageId == 37 || stageId == 39 || stageId == 42 || stageId == 46)
                            {
                                // link[1] counts down frames between volleys and reloads to 55.
                                // link[3] picks one of three patterns, 0..2, because Math.abs of
                                // nextInt() % 3 can never reach 3.
                                link[1] = link[1] - 1;
                                if(link[1] < 0)
                                {
                                    link[1] = 55;
                                    link[3] = Math.abs(random.nextInt() % 3);
                                    // Each pattern holds 6 entries in coreShotVelocities, one velocity
                                    // pair per projectile. Pattern 2 reads entries 12..17, so
                                    // coreShotVelocities must keep at least 18 entries.
                                    registerProjectile(2, 0, anim[8] - 45, anim[9] - 60, (coreShotVelocities[6 * link[3]]), (coreShotVelocities[6 * link[3] + 1]));
                                    registerProjectile(2, 0, anim[8] - 45, anim[9] - 60, (coreShotVelocities[6 * link[3] + 2]), (coreShotVelocities[6 * link[3] + 3]));
                                    registerProjectile(2, 0, anim[8] - 45, anim[9] - 60, (coreShotVelocities[6 * link[3] + 4]), (coreShotVelocities[6 * link[3] + 5]));
                                }
                            }
                        }
                    } else
                    if(anim[3] == 256)
                    {
                        if(stageId == 42 && guardianDefeated[0] == 1 || stageId == 46 && guardianDefeated[1] == 1)
                        {
                            anim[0] = 1;
                            obj[0] = 2;
                        } else
                        {
                            anim[0] = 1;
                            objectStates[93][0] = 0;
                            // While anim[18] stays above 8, the effect in slot 93 is shown on even
                            // counts only, which makes it blink. When anim[18] runs out, the state
                            // drops back to 1.
                            if(anim[18] > 8)
                            {
                                if(anim[18] % 2 == 0)
                                {
                                    objectStates[93][0] = 1;
                                    objectStates[93][1] = 2;
                                    objectStates[93][5] = 7;
                                    objectStates[93][11] = 0;
                                    objectStates[93][12] = 30;
                                    objectStates[93][7] = fieldWidth;
                                    objectStates[93][8] = 210;
                                    playSoundEffect(7, 0);
                                }
                            } else
                            {
                                anim[3] = 1;
                            }
                            // When anim[11] reaches 0 or less, the two slots right after this one
                            // are restarted at state 1 with a 30-frame timer, and invincibleTimer is set
                            // to 51. Both child slots must exist at scratchI + 1 and scratchI + 2.
                            if(anim[11] <= 0)
                            {
                                anim[3] = 512;
                                anim[18] = 30;
                                actorSlots[scratchI + 1][3] = 1;
                                actorVars[scratchI + 1][1] = 30;
                                actorSlots[scratchI + 2][3] = 1;
                                actorVars[scratchI + 2][1] = 30;
                                invincibleTimer = 51;
                            }
                        }
                    } else
                    if(anim[3] == 512)
                    {
                        objectStates[93][0] = 0;
                        // State 512 waits for anim[18] to reach zero. Stages 42 and 46 only record
                        // their key. Every other stage finishes and switches to scene 7 with
                        // gameState 0.
                        if(anim[18] <= 0)
                        {
                            anim[0] = 0;
                            if(stageId == 42)
                                guardianDefeated[0] = 1;
                            else
                            if(stageId == 46)
                                guardianDefeated[1] = 1;
                            else
                            {
                                stopMusicChannel();
                                currentScene = 7;
                                gameState = 0;
                            }
                        }
                    }
                }
                if(anim[2] == 54)
                {
                    scratchJ = anim[3];
                    // Kind 54 is hidden (resetSlot with 2) when its door-table column 8 is zero or
                    // doorLock is open.
                    if(doorTable[scratchJ][8] == 0 || doorLock == 0)
                    {
                        resetSlot(scratchI, 4, -1, 2);
                    } else
                    {
                        resetSlot(scratchI, 4, actorDefs[actorKind][2], 1);
                        obj[9] = -11;
                        obj[10] = 9;
                    }
                } else
                if(anim[2] == 55)
                {
                    if(anim[3] == 1024)
                    {
                        anim[12] = 1;
                        resetSlot(scratchI, 4, -1, 1);
                        obj[5] = 0;
                        obj[7] = 0;
                        obj[8] = 30;
                        obj[9] = 15;
                        scratchJ = anim[17];
                        // Walks the chain of linked slots through their anim[17] offsets, each
                        // offset relative to the slot before it. Every member is set to 2048 and
                        // deactivated. The walk stops at the first member whose offset is 0 or
                        // negative.
                        for(scratchK = scratchI; scratchJ > 0; ){
                            actorSlots[scratchK + scratchJ][3] = 2048;
                            actorSlots[scratchK + scratchJ][0] = 0;
                            (objectStates[actorSlots[scratchK + scratchJ][4]])[0] = 0;
                            scratchK += scratchJ;
                            scratchJ = actorSlots[scratchK][17];
                        }
                        // The sequence starts only when the player is within 100 units.
                        if(distanceToPlayer(scratchI) < 100)
                            anim[3] = 4096;
                    } else
                    if(anim[3] == 4)
                    {
                        anim[12] = 1;
                        resetSlot(scratchI, 4, -1, 1);
                        obj[5] = 0;
                        obj[7] = 0;
                        obj[8] = 30;
                        obj[9] = 15;
                        link[3] = 1;
                    } else
                    if(anim[3] == 4096)
                    {
                        if(obj[7] >= 15)
                        {
                            // This return leaves updateObjects at once. The slots after this one
                            // are skipped for the frame, and this slot's link[0] change flag is
                            // not updated.
                            if(link[3] == 1)
                                return;
                            else
                            {
                                anim[18] = 5;
                                anim[3] = 2048;
                            }
                        } else
                        {
                            // Grows 3 per frame up to 15, which takes 5 frames from 0, while
                            // obj[9] moves up by the same amount to stay anchored.
                            obj[7] += 3;
                            obj[9] -= 3;
                        }
                    } else
                    if(anim[3] == 2048)
                    {
                        if(anim[18] <= 0)
                        {
                            anim[3] = 8192;
                            // After the 5-frame pause, control passes to the next slot in the
                            // chain, which is then activated in state 1024.
                            actorSlots[scratchI + anim[17]][3] = 1024;
                            actorSlots[scratchI + anim[17]][0] = 1;
                        }
                    } else
                    if(anim[3] == 8192)
                    {
                        obj[7] -= 3;
                        obj[9] += 3;
                        if(obj[7] <= 0)
                            anim[3] = 1;
                    }
                }
                if(anim[2] == 0)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    // anim[5] is an absolute index into objectStates for a second object owned by
                    // this slot. It is copied in and out, and its frame offsets are looked up
                    // against the same base frame.
                    System.arraycopy((objectStates[(anim[5])]), 0, scriptRegisters, 60, 20);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 60, (objectStates[(anim[5])]), 0, 20);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    obj[10] = (actorFrameOffsets[tileBits + 1]);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + ((objectStates[(anim[5])][4]) - actorDefs[actorKind][2]) * 2);
                    (objectStates[(anim[5])])[9] = (actorFrameOffsets[tileBits]);
                    (objectStates[(anim[5])])[10] = (actorFrameOffsets[tileBits + 1]);
                }
                if(anim[2] == 1)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scriptRegisters, 60, 20);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[86] = frameCounter;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 60, (objectStates[(anim[5])]), 0, 20);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    obj[10] = (actorFrameOffsets[tileBits + 1]);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + ((objectStates[(anim[5])][4]) - actorDefs[actorKind][2]) * 2);
                    (objectStates[(anim[5])])[9] = (actorFrameOffsets[tileBits]);
                    (objectStates[(anim[5])])[10] = (actorFrameOffsets[tileBits + 1]);
                }
                if(anim[2] == 31 || anim[2] == 32)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    if(anim[2] == 31)
                        System.arraycopy((objectStates[(anim[5])]), 0, scriptRegisters, 60, 20);
                    else
                    {
                        System.arraycopy(actorSlots[scratchI + anim[17]], 0, scriptRegisters, 89, 21);
                        System.arraycopy((objectStates[(actorSlots[scratchI + anim[17]][4])]), 0, scriptRegisters, 110, 16);
                    }
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[86] = frameCounter;
                    scriptRegisters[237] = playerFacing;
                    scriptRegisters[249] = mapWidth * 15;
                    scriptRegisters[250] = mapHeight * 15;
                    // Kinds 31 and 32 share script 31. For kind 32, the linked child at anim[17]
                    // is exposed at 89 and 110 but is read-only. The map size in pixels (tiles
                    // times 15) goes to 249/250.
                    runScript(actionScripts[31]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    if(anim[2] == 31)
                        System.arraycopy(scriptRegisters, 60, (objectStates[(anim[5])]), 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                }
                if(anim[2] == 42)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy((objectStates[(anim[5])]), 0, scriptRegisters, 60, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[251] = (objectStates[92][11]);
                    scriptRegisters[252] = (objectStates[92][12]);
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    // Kind 42 drives the four slots that follow it, so those slots must belong to
                    // it. The script can also move the player and slot 92, which is why
                    // playerX/playerY and slot 92 are written back.
                    scriptRegisters[241] = actorSlots[scratchI + 4][3];
                    scriptRegisters[242] = (actorVars[scratchI + 1][1]);
                    scriptRegisters[243] = (actorVars[scratchI + 2][1]);
                    scriptRegisters[244] = (actorVars[scratchI + 3][1]);
                    scriptRegisters[245] = (actorVars[scratchI + 4][1]);
                    scriptRegisters[255] = playerState;
                    System.arraycopy(actorSlots[scratchI + 1], 0, scriptRegisters, 126, 21);
                    System.arraycopy(actorSlots[scratchI + 2], 0, scriptRegisters, 163, 21);
                    System.arraycopy(actorSlots[scratchI + 3], 0, scriptRegisters, 200, 21);
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 60, (objectStates[(anim[5])]), 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 126, actorSlots[scratchI + 1], 0, 21);
                    System.arraycopy(scriptRegisters, 163, actorSlots[scratchI + 2], 0, 21);
                    System.arraycopy(scriptRegisters, 200, actorSlots[scratchI + 3], 0, 21);
                    playerX = (scriptRegisters[37]);
                    playerY = (scriptRegisters[38]);
                    objectStates[92][11] = scriptRegisters[251];
                    objectStates[92][12] = scriptRegisters[252];
                    actorSlots[scratchI + 4][3] = scriptRegisters[241];
                    actorVars[scratchI + 1][1] = (scriptRegisters[242]);
                    actorVars[scratchI + 2][1] = (scriptRegisters[243]);
                    actorVars[scratchI + 3][1] = (scriptRegisters[244]);
                    actorVars[scratchI + 4][1] = (scriptRegisters[245]);
                    // link[2] == 1 from the script locks the keys and cancels the rope.
                    if(link[2] == 1)
                    {
                        keysLocked = 1;
                        cancelRope();
                    }
                } else
                if(anim[2] == 81)
                {
                    if(anim[3] == 1)
                    {
                        // Kind 81 shows two adjacent frames: the base frame, and base + 1 on the
                        // partner object.
                        obj[4] = (actorDefs[actorKind][2] + 0);
                        (objectStates[(anim[5])])[4] = actorDefs[actorKind][2] + 1;
                        (objectStates[(anim[5])])[11] = (obj[11]);
                        (objectStates[(anim[5])])[12] = (obj[12]);
                        obj[0] = 2;
                        (objectStates[(anim[5])])[0] = 2;
                        anim[12] = 3;
                    } else
                    if(anim[3] == 2)
                    {
                        (obj[15])+=150;
                        (objectStates[(anim[5])])[15] = (objectStates[(anim[5])])[15] +150;
                    } else
                    if(anim[3] == 1024)
                    {
                        obj[0] = 1;
                        (objectStates[(anim[5])])[0] = 1;
                        obj[14] = -300;
                        (objectStates[(anim[5])])[14] = 300;
                        obj[15] = -800;
                        (objectStates[(anim[5])])[15] = -800;
                        // Spawns relative to the owner: the slot 3 back if that slot is kind 42,
                        // otherwise the slot 4 back. In the first case the parts are placed 10 and
                        // 20 pixels apart, in the second 20 and 40.
                        if(actorSlots[scratchI - 3][2] == 42)
                        {
                            obj[11] = (actorSlots[scratchI - 3][8] - 10);
                            (objectStates[(anim[5])])[11] = obj[11] + 20;
                            obj[12] = (actorSlots[scratchI - 3][9] - 20);
                        } else
                        {
                            obj[11] = (actorSlots[scratchI - 4][8] - 20);
                            (objectStates[(anim[5])])[11] = obj[11] + 40;
                            obj[12] = (actorSlots[scratchI - 4][9] - 20);
                        }
                        (objectStates[(anim[5])])[12] = (obj[12]);
                        anim[3] = 2;
                    }
                }
                if(anim[2] == 24)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scriptRegisters, 60, 20);
                    System.arraycopy(actorSlots[scratchI + 1], 0, scriptRegisters, 126, 21);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 60, (objectStates[(anim[5])]), 0, 20);
                    System.arraycopy(scriptRegisters, 126, actorSlots[scratchI + 1], 0, 21);
                }
                if(anim[2] == 25)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    System.arraycopy(actorSlots[scratchI - 1], 0, scriptRegisters, 89, 21);
                    System.arraycopy((objectStates[(actorSlots[scratchI - 1][4])]), 0, scriptRegisters, 110, 16);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                }
                if(anim[2] == 19)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[237] = playerState;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    obj[10] = (actorFrameOffsets[tileBits + 1]);
                    // Pushes the offset by facing. With anim[10] = 1, obj[9] drops by 15. With
                    // anim[10] = 0, it rises by 15.
                    if(anim[3] == 32 && link[2] == 1 && playerState != 4)
                        obj[9] -= (anim[10] * 2 - 1) * 15;
                }
                if(anim[2] == 13)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scriptRegisters, 60, 20);
                    System.arraycopy(actorSlots[scratchI + 1], 0, scriptRegisters, 126, 21);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[237] = playerFacing;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 60, (objectStates[(anim[5])]), 0, 20);
                    System.arraycopy(scriptRegisters, 126, actorSlots[scratchI + 1], 0, 21);
                    // anim[20] counts the frames this slot has run as kind 13.
                    anim[20]++;
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    // Both parts of kind 13 draw 20 pixels lower than the table entry.
                    obj[10] = (actorFrameOffsets[tileBits + 1] + 20);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + ((objectStates[(anim[5])][4]) - actorDefs[actorKind][2]) * 2);
                    (objectStates[(anim[5])])[9] = (actorFrameOffsets[tileBits]);
                    (objectStates[(anim[5])])[10] = (actorFrameOffsets[tileBits + 1] + 20);
                } else
                if(anim[2] == 14)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    System.arraycopy(actorSlots[scratchI + 1], 0, scriptRegisters, 126, 21);
                    System.arraycopy(actorSlots[scratchI + 2], 0, scriptRegisters, 163, 21);
                    System.arraycopy(actorSlots[scratchI + 3], 0, scriptRegisters, 200, 21);
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 126, actorSlots[scratchI + 1], 0, 21);
                    System.arraycopy(scriptRegisters, 163, actorSlots[scratchI + 2], 0, 21);
                    System.arraycopy(scriptRegisters, 200, actorSlots[scratchI + 3], 0, 21);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    obj[10] = (actorFrameOffsets[tileBits + 1]);
                } else
                if(anim[2] == 15)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    childOffset = anim[17];
                    System.arraycopy(actorSlots[scratchI + childOffset], 0, scriptRegisters, 89, 21);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                }
                if(anim[2] == 18)
                {
                    // This writes into the shared definitions table on every frame, so it affects
                    // every kind-18 actor, not just this one.
                    actorDefs[18][5] = -1;
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scriptRegisters, 60, 20);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    // The state fields of the three following slots are exposed at 251..253 and
                    // are written back, so the script can switch those slots. The stage id goes to
                    // scriptRegisters[7].
                    scriptRegisters[251] = (actorSlots[scratchI + 1][3]);
                    scriptRegisters[252] = (actorSlots[scratchI + 2][3]);
                    scriptRegisters[253] = (actorSlots[scratchI + 3][3]);
                    scriptRegisters[7] = (stageId);
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 60, (objectStates[(anim[5])]), 0, 20);
                    actorSlots[scratchI + 1][3] = (scriptRegisters[251]);
                    actorSlots[scratchI + 2][3] = (scriptRegisters[252]);
                    actorSlots[scratchI + 3][3] = (scriptRegisters[253]);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    obj[10] = (actorFrameOffsets[tileBits + 1]);
                }
                if(anim[2] == 36)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = objectStates[92][11];
                    scriptRegisters[38] = objectStates[92][12];
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    // enemySet is indexed by slot rather than by kind, so it needs a row for
                    // every slot this actor can occupy.
                    scriptRegisters[8] = enemySet[scratchI][2];
                    scriptRegisters[9] = enemySet[scratchI][3];
                    scriptRegisters[248] = ropeState;
                    scriptRegisters[255] = onPlatform;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    objectStates[92][11] = scriptRegisters[37];
                    objectStates[92][12] = scriptRegisters[38];
                    // The script can change onPlatform, and the change persists.
                    onPlatform = scriptRegisters[255];
                }
                if(anim[2] == 21)
                {
                    System.arraycopy(anim, 0, scriptRegisters, 10, 27);
                    System.arraycopy(obj, 0, scriptRegisters, 40, 20);
                    System.arraycopy(link, 0, scriptRegisters, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scriptRegisters, 60, 20);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = (actorDefs[actorKind][2]);
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[anim[2]]);
                    System.arraycopy(scriptRegisters, 10, anim, 0, 27);
                    System.arraycopy(scriptRegisters, 40, obj, 0, 20);
                    System.arraycopy(scriptRegisters, 80, link, 0, 4);
                    System.arraycopy(scriptRegisters, 60, (objectStates[(anim[5])]), 0, 20);
                    tileBits = (actorFrameOffsetIndex[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (actorFrameOffsets[tileBits]);
                    obj[10] = (actorFrameOffsets[tileBits + 1]);
                    (objectStates[(anim[5])])[9] = (-4 - anim[20] * 4);
                    (objectStates[(anim[5])])[10] = -30;
                }
                //记录本帧状态是否改变
                if(anim[2] == 42)
                    link[0] = anim[3];
                else
                if(prevState != anim[3])
                    link[0] = 1;
                else
                    link[0] = 0;
            }
        }

    }

    // Per-frame update of the game's objects: walks each active object, runs its type-specific
    // behaviour and script, and then ticks its actions.
    private void updateEntities() {
        // ユニット毎のループ
        for (scratchI = 0; scratchI < enemySetSize + 5; scratchI++) {
            int[] obj = actorSlots[scratchI];
            // A zero in obj[1] marks a free slot. Its state and link rows are not touched at all.
            if (obj[1] != 0) // 未使用はスキップ
            {
                // obj[4] holds the index of the first state row owned by this object. Further rows
                // follow in obj[5] onward and are ticked by the loop at the end.
                int[] objState = objectStates[obj[4]];
                int[] objLink = actorVars[scratchI];
                /*
				 * 以下各アクターの個別固有処理
				 */
                actorKind = obj[2];
                if (actorKind == 34) {
                    if (obj[3] == 1) {
                        obj[12] = 1;
                        objState[4] = actorDefs[actorKind][2] + 0;
                        // The player is only hit when within 19 units horizontally and 15
                        // vertically of this object. The damage is taken from
                        // objectStates[92][11].
                        if (Math.abs(obj[8] - playerX) < 19 && Math.abs(obj[9] - playerY) < 15) {
                            objectStates[92][11] -= 6;
                        }
                    }
                    // The same frame-to-offset lookup as the scripted kinds use. It must come
                    // after objState[4] is set above, or the offsets lag one frame behind.
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (actorKind == 43) {
                    objState[4] = actorDefs[actorKind][2] + 0;
                    objState[9] = -225;
                    objState[10] = -30;
                    // Once obj[11] reaches zero this kind runs a two-step exit. On the first frame
                    // it arms the next two objects with a 30-frame count, pushes the five after
                    // them into state 512 and sets objLink[3]. From then on it counts objLink[1]
                    // down and switches scene when it reaches zero. This writes rows scratchI + 1
                    // to scratchI + 7, so those slots must belong to this group.
                    if (obj[11] <= 0) {
                        objectStates[93][0] = 0;
                        if (objLink[3] == 0) {
                            actorSlots[scratchI + 1][3] = 1;
                            actorVars[scratchI + 1][1] = 30;
                            actorSlots[scratchI + 2][3] = 1;
                            actorVars[scratchI + 2][1] = 30;
                            objLink[3] = 1;
                            objLink[1] = 30;
                            actorSlots[scratchI + 3][3] = 512;
                            actorSlots[scratchI + 4][3] = 512;
                            actorSlots[scratchI + 5][3] = 512;
                            actorSlots[scratchI + 6][3] = 512;
                            actorSlots[scratchI + 7][3] = 512;
                            invincibleTimer = 51;
                        } else {
                            objLink[1]--;
                            if (objLink[1] <= 0) {
                                obj[0] = 0;
                                // The level is cleared and reset only after the countdown ends.
                                // The next scene is selected through stageId, currentScene and
                                // gameState set just before.
                                stageId = 8 * 6;
                                entryIndex = 0;
                                currentScene = 2;
                                gameState = 0;
                                hideAllSprites();
                                stopMusicChannel();
                                cooldown = 0;
                            }
                        }
                    } else {
                        if (obj[3] == 0x100) {
                            objectStates[93][0] = 0;
                            // obj[18] is decremented once per frame at the end of the loop. This
                            // fires on every other frame while that counter is still above 8.
                            if (obj[18] > 8 && obj[18] % 2 == 0) {
                                objectStates[93][0] = 1;
                                objectStates[93][1] = 2;
                                objectStates[93][5] = 7;
                                objectStates[93][11] = 0;
                                objectStates[93][12] = 15 * 2;
                                objectStates[93][7] = 120 * 2;
                                objectStates[93][8] = 105 * 2;
                                playSoundEffect(7, 0);
                            }
                        }
                    }
                }
                // Script-driven actors: copy the object's slots into scriptRegisters, run the script, copy them back
                if (obj[2] == 22) {
                    // The scripted actors all share one register layout. The object's 27 slots go
                    // to 10..36, its state row to 40..59, its link row to 80..83, the player
                    // position to 37/38, the base frame to 39 and the view origin to 84/85. The
                    // script addresses fields only by these offsets, so changing a copy offset or
                    // length breaks every script for that kind.
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[obj[2]]);
                    // Copy back only after the script returns, because it edits the registers in place.
                    // Any write made to obj, objState or objLink while the script runs would be
                    // overwritten here.
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    // The sprite lookup runs after the copy-back so it sees the frame the script
                    // just chose in objState[4]. The frame's distance from the kind's base frame
                    // indexes pairs in actorFrameOffsets. For example, with actorFrameOffsetIndex start 100, base 10
                    // and frame 12, it reads actorFrameOffsets[104] and actorFrameOffsets[105] into slots 9 and 10.
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (actorKind == 23) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    // enemySet is indexed by the object slot, not by the kind, so its rows line
                    // up with actorSlots.
                    scriptRegisters[250] = enemySet[scratchI][3];
                    // Slots 8/9 and 251..255 carry shared game values in and out of this kind's
                    // script. Each one is written back to its global after the script, so the
                    // script owns them for this call.
                    scriptRegisters[8] = invincible;
                    scriptRegisters[9] = objLink[3];
                    scriptRegisters[251] = health;
                    scriptRegisters[252] = playerState;
                    scriptRegisters[253] = stateTimer;
                    scriptRegisters[254] = hideOnDeath;
                    scriptRegisters[255] = objectStates[92][0];
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    // This runs after the bulk copy-back and takes scriptRegisters[9], not scriptRegisters[83]. A
                    // script that wants to change objLink[3] must write slot 9.
                    objLink[3] = scriptRegisters[9];
                    health = scriptRegisters[251];
                    playerState = scriptRegisters[252];
                    stateTimer = scriptRegisters[253];
                    hideOnDeath = scriptRegisters[254];
                    objectStates[92][0] = scriptRegisters[255];
                    tileBits = actorFrameOffsetIndex[actorKind][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 27) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    // The next two objects are passed to the script at 126 and 163. Only their
                    // first 21 slots are copied, so the script cannot change slots 21..26 of those
                    // rows.
                    System.arraycopy(actorSlots[scratchI + 1], 0, scriptRegisters, 126, 21);
                    System.arraycopy(actorSlots[scratchI + 2], 0, scriptRegisters, 163, 21);
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    System.arraycopy(scriptRegisters, 126, actorSlots[scratchI + 1], 0, 21);
                    System.arraycopy(scriptRegisters, 163, actorSlots[scratchI + 2], 0, 21);
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 28) {
                    if (obj[3] == 0x400) {
                        objState[0] = 1;
                        objState[4] = actorDefs[actorKind][2] + 0;
                        obj[12] = 3;
                        obj[3] = 2;
                        // obj[17] is a relative slot offset to a linked object, and its position
                        // becomes the start point here. The offset must keep scratchI + obj[17]
                        // inside actorSlots.
                        objState[11] = actorSlots[scratchI + obj[17]][8];
                        objState[12] = actorSlots[scratchI + obj[17]][9];
                        if (obj[10] == 0) {
                            // The horizontal velocity is ±700 (5 * 140), with its sign taken from
                            // the facing in obj[10]. The 10000 is passed unchanged as the duration
                            // argument.
                            setTimedVelocity(scratchI, -5 * 140, 10000);
                        } else {
                            setTimedVelocity(scratchI, 5 * 140, 10000);
                        }
                        obj[3] = 2;
                    } else if (obj[3] == 1) {
                        obj[0] = 0;
                        objState[0] = 2;

                    }
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 29) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    System.arraycopy(actorSlots[scratchI + 1], 0, scriptRegisters, 126, 21);
                    // The state row of the following object is looked up through its obj[4] and
                    // exposed at 147. Only 16 of its 20 values are copied each way.
                    System.arraycopy(objectStates[actorSlots[scratchI + 1][4]], 0, scriptRegisters, 147, 16);
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[251] = objLink[3];
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    System.arraycopy(scriptRegisters, 126, actorSlots[scratchI + 1], 0, 21);
                    System.arraycopy(scriptRegisters, 147, objectStates[actorSlots[scratchI + 1][4]], 0, 16);
                    // The link flag travels through scriptRegisters[251], not through the link block. It
                    // is restored after the bulk copy so the script's value wins.
                    objLink[3] = scriptRegisters[251];
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }

                if (obj[2] == 30) {
                    if (obj[3] == 0x400) {
                        objState[0] = 1;
                        objState[4] = actorDefs[actorKind][2] + 0 + obj[10];
                        obj[12] = 2;
                        // The position comes from the previous slot, so this kind relies on the
                        // object before it being its anchor. Facing right (obj[10] = 1) shifts x
                        // by 15, from -8 to +7.
                        objState[12] = actorSlots[scratchI - 1][9] + 5;
                        objState[11] = actorSlots[scratchI - 1][8] - 8 + ((15) * obj[10]);
                        if (obj[10] == 0) {
                            setTimedVelocityXY(scratchI, -5 * 140, 5 * 140, 10000);
                        } else {
                            setTimedVelocityXY(scratchI, 5 * 140, 5 * 140, 10000);
                        }
                        obj[3] = 2;
                    }
                    if (obj[3] == 2) {
                        // Keeps the frame locked to the base frame plus the facing while moving.
                        // This stops anything else from advancing it.
                        objState[4] = actorDefs[actorKind][2] + 0 + obj[10];
                    }
                    if (obj[3] == 1) {
                        obj[0] = 0;
                        objState[0] = 2;
                        objState[4] = actorDefs[actorKind][2] + 0 + obj[10];
                    }
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }

                if (obj[2] == 33) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = objectStates[92][11];
                    scriptRegisters[38] = objectStates[92][12];
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[237] = ropeState;
                    scriptRegisters[249] = enemySet[scratchI][2];
                    scriptRegisters[250] = enemySet[scratchI][3];
                    scriptRegisters[251] = slimeState;
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    // This kind's script may move the object in row 92. Its position comes in
                    // through 37/38 and goes back out here.
                    objectStates[92][11] = scriptRegisters[37];
                    objectStates[92][12] = scriptRegisters[38];
                    slimeState = scriptRegisters[251];
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 37) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[86] = frameCounter;
                    scriptRegisters[249] = enemySet[scratchI][2];
                    scriptRegisters[250] = enemySet[scratchI][3];
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 38) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = objectStates[92][11];
                    scriptRegisters[38] = objectStates[92][12];
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[237] = ropeState;
                    scriptRegisters[238] = playerState;
                    scriptRegisters[249] = enemySet[scratchI][2];
                    scriptRegisters[250] = enemySet[scratchI][3];
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    playerState = scriptRegisters[238];
                    objectStates[92][11] = scriptRegisters[37];
                    objectStates[92][12] = scriptRegisters[38];
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 41) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    // The object's second state row (obj[5]) is exposed at 60..79 so the script
                    // can drive both rows.
                    System.arraycopy(objectStates[obj[5]], 0, scriptRegisters, 60, 20);
                    System.arraycopy(actorSlots[scratchI + 1], 0, scriptRegisters, 126, 21);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    scriptRegisters[86] = frameCounter;
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    System.arraycopy(scriptRegisters, 60, objectStates[obj[5]], 0, 20);
                    System.arraycopy(scriptRegisters, 126, actorSlots[scratchI + 1], 0, 21);
                }
                if (obj[2] == 78) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    // The linked object chosen by obj[17] is read into scriptRegisters at 89 but never
                    // copied back, so the script only reads it.
                    System.arraycopy(actorSlots[scratchI + obj[17]], 0, scriptRegisters, 89, 21);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 44) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                }

                if (obj[2] == 48) {
                    // Faces the player on entry to state 1 or 0x1000. The facing then picks the
                    // frame as base frame plus direction.
                    if (obj[3] == 1 || obj[3] == 0x1000) {
                        obj[12] = 1;
                        if (obj[8] < playerX) {
                            obj[10] = 1;
                        } else {
                            obj[10] = 0;
                        }
                        objState[4] = actorDefs[actorKind][2] + 0 + obj[10];
                    }
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }

                if (obj[2] == 51) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[86] = frameCounter;
                    scriptRegisters[88] = eventTable[36][6];
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 52) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[86] = frameCounter;
                    scriptRegisters[87] = eventTable[26][6];
                    scriptRegisters[88] = eventTable[36][6];
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 58 ||
                        obj[2] == 59 ||
                        obj[2] == 66 ||
                        obj[2] == 61 ||
                        obj[2] == 68 ||
                        obj[2] == 69 ||
                        obj[2] == 74 ||
                        obj[2] == 75 ||
                        obj[2] == 76) {
                    if (obj[3] == 0x400) {
                        // Kinds in this list get a fixed offset of (-9, 14) on entering 0x400.
                        // They free both their slot and their state row on 0x200.
                        resetSlot(scratchI, 4, actorDefs[actorKind][2], 1);
                        objState[9] = -9;
                        objState[10] = 14;
                    } else if (obj[3] == 0x200) {
                        objState[0] = 0;
                        obj[0] = 0;
                    }
                }
                if (obj[2] == 57) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                }
                if (obj[2] == 77) {
                    objState[0] = 2;
                    if (obj[3] == 1) {
                        objLink[2] = 0;
                        objLink[1] = 0;
                        objLink[3] = 0;
                        obj[3] = 0x20;
                    } else if (obj[3] == 0x20) {
                        // fires every third frame, cycling through four directions
                        if (objLink[1] == 0) {
                            if (objLink[2] == 0) {
                                // Velocities are scaled by 120 and truncated to int. For example,
                                // 2.2 * 120 gives 264 and -8.75 * 120 gives -1050.
                                registerProjectile(3, 0, obj[8] + 10, obj[9] + 60, (-12 * 120), (int) (2.2 * 120));
                            } else if (objLink[2] == 1) {
                                registerProjectile(3, 0, obj[8] + 10, obj[9] + 60, -1420, (int) (5.0 * 120));
                            } else if (objLink[2] == 2) {
                                registerProjectile(3, 0, obj[8] + 10, obj[9] + 60, (int) (-8.75 * 120), (int) (8.75 * 120));
                            } else {
                                registerProjectile(3, 0, obj[8] + 10, obj[9] + 60, (int) (-5.25 * 120), (int) (11.25 * 120));
                            }
                            objLink[2]++;
                            if (objLink[2] >= 4) {
                                objLink[2] = 0;
                            }
                        }
                        objLink[1]++;
                        if (objLink[1] >= 3) {
                            objLink[1] = 0;
                        }
                    } else if (obj[3] == 0x100 || obj[3] == 0x200) {
                        // objLink[3] runs through three phases. At 0 the level is reset into scene
                        // 8. At 1 the next two objects are armed and a 30-frame count starts. At 2
                        // the count runs down and then switches to scene 2 with a 60-second
                        // countdown.
                        if (objLink[3] == 0) {
                            eventIndex = (4 * 7);
                            callerScene = 2;
                            callerState = 3;
                            currentScene = 8;
                            gameState = 0;
                            stopMusicChannel();
                            objLink[3] = 1;
                        } else if (objLink[3] == 1) {
                            actorSlots[scratchI + 1][3] = 1;
                            actorVars[scratchI + 1][1] = 30;
                            actorSlots[scratchI + 2][3] = 1;
                            actorVars[scratchI + 2][1] = 30;
                            objLink[3] = 2;
                            objLink[1] = 30;
                            invincibleTimer = 51;
                        } else {
                            objLink[1]--;
                            if (objLink[1] <= 0) {
                                obj[0] = 0;
                                stageId = 8 * 6 + 1;
                                entryIndex = 0;
                                countdownSecs = 60;
                                countdownTicks = 1;
                                cooldown = 0;
                                currentScene = 2;
                                gameState = 0;
                            }
                        }
                    }
                }

                if (obj[2] == 79) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    System.arraycopy(objectStates[obj[5]], 0, scriptRegisters, 60, 20);
                    System.arraycopy(actorSlots[scratchI + obj[17]], 0, scriptRegisters, 89, 21);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    System.arraycopy(scriptRegisters, 60, objectStates[obj[5]], 0, 20);
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                    // The second state row is re-resolved with the same base frame as the first.
                    // Both rows therefore share this kind's actorFrameOffsetIndex entry.
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objectStates[obj[5]][4] - actorDefs[actorKind][2]) * 2);
                    objectStates[obj[5]][9] = actorFrameOffsets[tileBits];
                    objectStates[obj[5]][10] = actorFrameOffsets[tileBits + 1];
                }
                if (obj[2] == 80) {
                    System.arraycopy(obj, 0, scriptRegisters, 10, 27);
                    System.arraycopy(objState, 0, scriptRegisters, 40, 20);
                    System.arraycopy(objLink, 0, scriptRegisters, 80, 4);
                    System.arraycopy(actorSlots[scratchI + obj[17]], 0, scriptRegisters, 89, 21);
                    scriptRegisters[37] = playerX;
                    scriptRegisters[38] = playerY;
                    scriptRegisters[39] = actorDefs[actorKind][2];
                    scriptRegisters[84] = viewX;
                    scriptRegisters[85] = viewY;
                    runScript(actionScripts[obj[2]]);
                    System.arraycopy(scriptRegisters, 10, obj, 0, 27);
                    System.arraycopy(scriptRegisters, 40, objState, 0, 20);
                    System.arraycopy(scriptRegisters, 80, objLink, 0, 4);
                    tileBits = actorFrameOffsetIndex[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = actorFrameOffsets[tileBits];
                    objState[10] = actorFrameOffsets[tileBits + 1];
                }
                // アクティブアクターの処理
                for (scratchJ = 0; scratchJ < actorDefs[actorKind][1]; scratchJ++) {
                    applyVelocity(obj[4 + scratchJ]);
                }
                // Counts down to zero and stops there, so it never goes negative.
                if (obj[18] != 0) {
                    obj[18]--;
                }
            }
        }

        // アニメーションのエントリ毎のループ
        for (scratchI = 0; scratchI < enemyShots.length; scratchI++) {
            // Animation slot i drives state row 80 + i. The six slots use rows 80..85, so objects
            // must not be given those rows.
            scratchJ = 80 + scratchI;
            scratchK = enemyShots[scratchI][0];
            // enemyShots[i][6] is the facing (0 or 1), added to 1 to pick the cell's frame
            // column.
            objectStates[scratchJ][4] = enemyShotTypes[scratchK][1 + enemyShots[scratchI][6]];
            objectStates[scratchJ][9] = enemyShotTypes[scratchK][3];
            objectStates[scratchJ][10] = enemyShotTypes[scratchK][4];
            applyVelocity(scratchJ);
        }
    }

    // Runs compiled script code; jump targets are byte offsets, hence the division by 4.
    private void runScript(int[] code) {
        // The link is a one-slot return address. Opcode 30 stores the following instruction in it
        // and opcode 31 jumps back to it, so nested use needs the save done by opcode 17.
        int link = 0;
        int zero = 0;
        int negative = 0;
        int callDepth = 0;
        int stackDepth = 0;
        int pc = 0;
        // A negative pc is the only way out, so every script must reach opcode 0.
        while (pc >= 0) {
            int opcode = code[pc];
            // This is the fall-through address and is computed before the switch. Branches
            // overwrite it, and opcodes 17 and 30 save it as their return point.
            int next = pc + 1 + operandCounts[opcode];
            switch (opcode) {
                case 0:
                    pc = -1;
                    break;
                case 2:
                    {
                        // Only opcode 2 and opcode 21 change the flags. Other arithmetic leaves
                        // the flags from the last comparison.
                        int difference = scriptRegisters[code[pc + 1]] - code[pc + 2];
                        zero = difference == 0 ? 1 : 0;
                        negative = difference < 0 ? 1 : 0;
                        break;
                    }
                case 3:
                    // Branches when not equal.
                    if (zero == 0) {
                        next = code[pc + 1] / 4;
                    }
                    break;
                case 4:
                    // Branches when equal.
                    if (zero != 0) {
                        next = code[pc + 1] / 4;
                    }
                    break;
                case 5:
                    // Branches when less than.
                    if (zero == 0 && negative != 0) {
                        next = code[pc + 1] / 4;
                    }
                    break;
                case 6:
                    // Branches when less than or equal: it falls through only when the result was
                    // greater.
                    if (zero == 0 && negative == 0) {
                        break;
                    }
                    next = code[pc + 1] / 4;
                    break;
                case 7:
                    // Branches when greater than.
                    if (zero == 0 && negative == 0) {
                        next = code[pc + 1] / 4;
                    }
                    break;
                case 8:
                    // Branches when greater than or equal: it falls through only when the result
                    // was less.
                    if (zero == 0 && negative != 0) {
                        break;
                    }
                    next = code[pc + 1] / 4;
                    break;
                case 9:
                    next = code[pc + 1] / 4;
                    // Unlike opcode 16, this jump drops every pending call frame.
                    callDepth = 0;
                    break;
                case 16:
                    next = code[pc + 1] / 4;
                    break;
                case 17:
                    // Each call takes two slots, the return address and the caller's link, so
                    // opcode 18 must pop them in the reverse order.
                    callStack[callDepth++] = next;
                    callStack[callDepth++] = link;
                    next = code[pc + 1] / 4;
                    break;
                case 18:
                    link = callStack[--callDepth];
                    next = callStack[--callDepth];
                    break;
                case 19:
                    scriptRegisters[code[pc + 1]] = valueStack[--stackDepth];
                    break;
                case 20:
                    {
                        int right = valueStack[--stackDepth];
                        int left = valueStack[--stackDepth];
                        valueStack[stackDepth++] = left + right;
                        break;
                    }
                case 21:
                    {
                        int right = valueStack[--stackDepth];
                        // The left operand is under the right one, so this is left minus right.
                        // Only this arithmetic opcode also sets the flags.
                        int result = valueStack[--stackDepth] - right;
                        valueStack[stackDepth++] = result;
                        zero = result == 0 ? 1 : 0;
                        negative = result < 0 ? 1 : 0;
                        break;
                    }
                case 22:
                    {
                        int right = valueStack[--stackDepth];
                        int left = valueStack[--stackDepth];
                        valueStack[stackDepth++] = left * right;
                        break;
                    }
                case 23:
                    {
                        int right = valueStack[--stackDepth];
                        int left = valueStack[--stackDepth];
                        // Division by zero pushes 0 instead of throwing.
                        if (right != 0) {
                            valueStack[stackDepth++] = left / right;
                            break;
                        }
                        valueStack[stackDepth++] = 0;
                        break;
                    }
                case 24:
                    valueStack[stackDepth++] = code[pc + 1];
                    break;
                case 25:
                    valueStack[stackDepth++] = scriptRegisters[code[pc + 1]];
                    break;
                case 30:
                    link = next;
                    break;
                case 31:
                    next = link;
                    break;
                case 32:
                    {
                        // an operand of -1 is taken from the value stack
                        int function = code[pc + 1];
                        int argument = code[pc + 2];
                        // The first -1 means the function number is in the second operand and the
                        // argument comes off the value stack. A second -1 in that operand pops one
                        // more value, so both can come from the stack.
                        if (function == -1) {
                            function = argument;
                            argument = valueStack[--stackDepth];
                        }
                        if (function == -1) {
                            function = argument;
                            argument = valueStack[--stackDepth];
                        }
                        callNative(function, argument);
                        break;
                    }
                case 33:
                    {
                        int right = valueStack[--stackDepth];
                        int left = valueStack[--stackDepth];
                        valueStack[stackDepth++] = left & right;
                        break;
                    }
                case 34:
                    {
                        int right = valueStack[--stackDepth];
                        int left = valueStack[--stackDepth];
                        valueStack[stackDepth++] = left | right;
                        break;
                    }
                case 35:
                    {
                        int right = valueStack[--stackDepth];
                        int left = valueStack[--stackDepth];
                        valueStack[stackDepth++] = left ^ right;
                        break;
                    }
                case 36:
                    {
                        int right = valueStack[--stackDepth];
                        int left = valueStack[--stackDepth];
                        valueStack[stackDepth++] = left % right;
                        break;
                    }
                default:
                    break;
            }
            // After opcode 0 the pc stays at -1 so the loop ends.
            if (pc >= 0) {
                pc = next;
            }
        }
    }

    /**
     * Results go to register 0, and actor calls work on the actor in the shared index. Actor
     * fields are mirrored into registers at an offset of 10: field 3 goes to register 13, field 12
     * to register 22, field 18 to register 28 and field 19 to register 29.
     */
    void callNative(int function, int argument) {
        if (function == 1) {
            // An argument of 0 gives the full int range, negative values included. A positive n
            // gives 0 to n-1; for example, n = 6 gives 0 to 5.
            if (argument == 0) {
                scriptRegisters[0] = random.nextInt();
            } else {
                scriptRegisters[0] = Math.abs(random.nextInt() % argument);
            }
        } else if (function == 2) {
            scriptRegisters[0] = Math.abs(scriptRegisters[0]);
        } else if (function == 3) {
            scriptRegisters[0] = tileFlag(scriptRegisters[0], scriptRegisters[1]);
        } else if (function == 4) {
            scriptRegisters[0] = lookupTable[scriptRegisters[0]];
        } else if (function == 5) {
            setTimedVelocity(scratchI, scriptRegisters[0], scriptRegisters[1]);
            scriptRegisters[29] = actorSlots[scratchI][19];
            // Registers 54 and 55 carry fields 14 and 15 of the actor's current animation.
            scriptRegisters[54] = objectStates[actorSlots[scratchI][4]][14];
        } else if (function == 6) {
            scriptRegisters[0] = tickTimedWalk(scratchI);
            scriptRegisters[29] = actorSlots[scratchI][19];
            // These are cleared when the motion call returns nonzero or field 19 has reached 0 or
            // less.
            if (scriptRegisters[0] != 0) {
                scriptRegisters[54] = 0;
                scriptRegisters[55] = 0;
            }
            if (actorSlots[scratchI][19] <= 0) {
                scriptRegisters[54] = 0;
                scriptRegisters[55] = 0;
            }
        } else if (function == 7) {
            scriptRegisters[0] = registerProjectile(scriptRegisters[0], scriptRegisters[1], scriptRegisters[2], scriptRegisters[3], scriptRegisters[4], scriptRegisters[5]);
        } else if (function == 8) {
            scriptRegisters[0] = isShotIncoming(scratchI) ? 1 : 0;
        } else if (function == 9) {
            spawnChild(scratchI);
        } else if (function == 10) {
            setTimedVelocityXY(scratchI, scriptRegisters[0], scriptRegisters[1], scriptRegisters[2]);
            scriptRegisters[29] = actorSlots[scratchI][19];
            scriptRegisters[54] = objectStates[actorSlots[scratchI][4]][14];
            scriptRegisters[55] = objectStates[actorSlots[scratchI][4]][15];
        } else if (function == 11) {
            scriptRegisters[0] = tryStrike(scratchI);
            if (scriptRegisters[0] == 1) {
                scriptRegisters[22] = actorSlots[scratchI][12];
                scriptRegisters[13] = actorSlots[scratchI][3];
                scriptRegisters[28] = actorSlots[scratchI][18];
                scriptRegisters[29] = actorSlots[scratchI][19];
                scriptRegisters[54] = objectStates[actorSlots[scratchI][4]][14];
                scriptRegisters[55] = objectStates[actorSlots[scratchI][4]][15];
            }
        } else if (function == 12) {
            scriptRegisters[0] = tryDescend(scratchI);
            scriptRegisters[29] = actorSlots[scratchI][19];
            scriptRegisters[44] = objectStates[actorSlots[scratchI][4]][4];
            if (scriptRegisters[0] == 1) {
                scriptRegisters[28] = actorSlots[scratchI][18];
                scriptRegisters[13] = actorSlots[scratchI][3];
                scriptRegisters[22] = actorSlots[scratchI][12];
            }
        } else if (function == 13) {
            // Register 40 is written into field 0 of the animation and read back, so
            // blinkActor sees the script's value and may change it.
            objectStates[actorSlots[scratchI][4]][0] = scriptRegisters[40];
            blinkActor(scratchI);
            scriptRegisters[40] = objectStates[actorSlots[scratchI][4]][0];
        } else if (function == 14) {
            scriptRegisters[0] = distanceToPlayer(scratchI);
        } else if (function == 15) {
            // Field 19 is taken from register 29 first, so a script change to it counts for the
            // hit.
            actorSlots[scratchI][19] = scriptRegisters[29];
            scriptRegisters[0] = tickTimer(scratchI);
            scriptRegisters[29] = actorSlots[scratchI][19];
            if (scriptRegisters[0] == 1) {
                scriptRegisters[54] = 0;
                scriptRegisters[55] = 0;
            }
        } else if (function == 16) {
            scriptRegisters[0] = sineTable[scriptRegisters[0]];
        } else if (function == 18) {
            playSoundEffect(scriptRegisters[0], scriptRegisters[1]);
        } else if (function == 20) {
            loadObject(scratchI);
            // Copies all 27 actor fields into registers 10 to 36.
            System.arraycopy(actorSlots[scratchI], 0, scriptRegisters, 10, 27);
        } else if (function == 21) {
            cancelRope();
        }
    }

    // Redraws the whole visible part of the map into the map buffer.
    private void drawMap() {
        // The view is 17 columns by 15 rows of 15-pixel tiles, which is the 255 by 225 buffer that
        // scrollMap wraps.
        loadSpriteLayout(loadBytes("biob", 300));
        int startColumn = viewX / 15;
        int startRow = viewY / 15;
        actorKind = 0;
        scratchJ = startRow;
        while (scratchJ < startRow + 15) {
            scratchK = 0;
            scratchI = startColumn;
            while (scratchI < startColumn + 17) {
                // Cells past the map edge are not drawn and keep whatever pixels were there
                // before.
                if (scratchI < mapWidth && scratchJ < mapHeight) {
                    if ((mapTiles[scratchI][scratchJ] & 0x400) == 0 && (mapTiles[scratchI][scratchJ] & 0x800) == 0) {
                        int sourceX = (mapTiles[scratchI][scratchJ] & 0xff) % tilesPerRow[(mapTiles[scratchI][scratchJ] & 0x300) >>> 8] * 15;
                        int sourceY = (mapTiles[scratchI][scratchJ] & 0xff) / tilesPerRow[(mapTiles[scratchI][scratchJ] & 0x300) >>> 8] * 15;
                        drawSprite(mapBufferGraphics, images[tilesetImages[(mapTiles[scratchI][scratchJ] & 0x300) >>> 8]], (scratchI - startColumn) * 15, (scratchJ - startRow) * 15, sourceX, sourceY, 15, 15);
                    } else {
                        int sourceX = (mapTiles[scratchI][scratchJ] & 0xff) % 16 * 15;
                        int sourceY = (mapTiles[scratchI][scratchJ] & 0xff) / 16 * 15;
                        drawSprite(mapBufferGraphics, specialTileImage, (scratchI - startColumn) * 15, (scratchJ - startRow) * 15, sourceX, sourceY, 15, 15);
                    }
                    scratchK += 15;
                }
                scratchI++;
            }
            actorKind += 15;
            scratchJ++;
        }
        // A full redraw puts the buffer origin back at the top left, so scrolling starts over from
        // 0,0.
        bufferX = 0;
        bufferY = 0;
    }

    private void loadMap(int mapId) {
        int[] specialTiles = new int[32];
        // The old map is dropped and collected before the new one is read, so two maps are never
        // held at once.
        mapTiles = null;
        System.gc();
        byte[] data = loadBytes("biom", mapId);
        // Header: width and height, two bytes each, then four tileset image bytes and four palette
        // bytes, each stored in swapped pairs, then two flag bytes. Tiles start at byte 14.
        mapWidth = (int) readUnsigned(data, 0, 2);
        mapHeight = (int) readUnsigned(data, 2, 2);
        tilesetImages[0] = (int) readUnsigned(data, 5, 1);
        tilesetImages[1] = (int) readUnsigned(data, 4, 1);
        tilesetImages[2] = (int) readUnsigned(data, 7, 1);
        tilesetImages[3] = (int) readUnsigned(data, 6, 1);
        tilesetPalettes[0] = (int) readUnsigned(data, 9, 1);
        tilesetPalettes[1] = (int) readUnsigned(data, 8, 1);
        tilesetPalettes[2] = (int) readUnsigned(data, 11, 1);
        tilesetPalettes[3] = (int) readUnsigned(data, 10, 1);
        mapHeaderFlags = (int) readUnsigned(data, 12, 2);
        mapTiles = new short[mapWidth][mapHeight];
        scratchK = 14;
        scratchJ = 0;
        while (scratchJ < mapHeight) {
            scratchI = 0;
            while (scratchI < mapWidth) {
                // Tiles are stored row by row at two bytes each. A 20 by 10 map therefore needs 14
                // + 400 bytes.
                mapTiles[scratchI][scratchJ] = (short) readUnsigned(data, scratchK, 2);
                scratchK += 2;
                scratchI++;
            }
            scratchJ++;
        }
        scratchJ = 0;
        while (scratchJ < 4) {
            // A negative image or palette number leaves that tileset unloaded and its entry
            // unchanged.
            if (tilesetImages[scratchJ] >= 0 && tilesetPalettes[scratchJ] >= 0) {
                byte[] imageData = loadBytes("bioi", tilesetImages[scratchJ] + 223);
                byte[] paletteData = loadBytes("biop", tilesetPalettes[scratchJ]);
                byte[] pngData = recolorPng(imageData, paletteData);
                try {
                    images[scratchJ + 104] = Image.createImage(pngData, 0, pngData.length);
                    imageData = null;
                    paletteData = null;
                    System.gc();
                } catch (Exception e1) {
                    System.out.println(e1);
                }
                // From here on tilesetImages holds image slots 104 to 107 rather than resource
                // numbers.
                tilesetImages[scratchJ] = scratchJ + 104;
            }
            scratchJ++;
        }
        scratchI = 0;
        while (scratchI < 4) {
            // Each tileset image is assumed to be 16 tiles wide.
            tilesPerRow[scratchI] = 16;
            scratchI++;
        }
        scratchI = 0;
        while (scratchI < specialTiles.length) {
            specialTiles[scratchI] = -1;
            scratchI++;
        }
        // mirrored tiles are renumbered to slots in the special tile image
        scratchJ = 0;
        while (scratchJ < mapHeight) {
            scratchI = 0;
            while (scratchI < mapWidth) {
                if ((mapTiles[scratchI][scratchJ] & 0x400) != 0 || (mapTiles[scratchI][scratchJ] & 0x800) != 0) {
                    scratchK = 0;
                    while (scratchK < specialTiles.length) {
                        // The whole value, flag and tileset bits included, must match. A plain
                        // tile with the same number but other mirroring gets its own slot.
                        if (mapTiles[scratchI][scratchJ] == specialTiles[scratchK]) {
                            // The mirroring bits stay and the tileset bits are cleared, because
                            // the slot number now indexes the special tile image.
                            mapTiles[scratchI][scratchJ] = (short) ((mapTiles[scratchI][scratchJ] & 0xfc00) + scratchK);
                            break;
                        }
                        if (specialTiles[scratchK] == -1) {
                            specialTiles[scratchK] = mapTiles[scratchI][scratchJ];
                            mapTiles[scratchI][scratchJ] = (short) ((mapTiles[scratchI][scratchJ] & 0xfc00) + scratchK);
                            break;
                        }
                        scratchK++;
                    }
                }
                scratchI++;
            }
            scratchJ++;
        }
        // Slots are filled in order, so the first -1 marks the end.
        for (int slot = 0; slot < specialTiles.length && specialTiles[slot] != -1; slot++) {
            buildSpecialTile(specialTiles[slot], slot);
        }
    }

    private void buildSpecialTile(int tile, int slot) {
        if ((tile & 0x400) != 0 || (tile & 0x800) != 0) {
            int sourceX = (tile & 0xff) % tilesPerRow[(tile & 0x300) >>> 8] * 15;
            int sourceY = (tile & 0xff) / tilesPerRow[(tile & 0x300) >>> 8] * 15;
            drawSprite(mapBufferGraphics, images[tilesetImages[(tile & 0x300) >>> 8]], 0, 0, sourceX, sourceY, 15, 15);
            // 2 mirrors, 1 mirrors and turns by 180 degrees, 3 turns by 180 degrees
            int transform = 0;
            if ((tile & 0x400) != 0 && (tile & 0x800) == 0) {
                transform = 2;
            }
            if ((tile & 0x400) == 0 && (tile & 0x800) != 0) {
                transform = 1;
            }
            if ((tile & 0x400) != 0 && (tile & 0x800) != 0) {
                transform = 3;
            }
            // The slot is placed in a 16-wide grid; for example, slot 18 goes to x 30, y 15.
            drawSpriteTransformed(specialTileGraphics, images[tilesetImages[(tile & 0x300) >>> 8]], sourceX, sourceY, slot % 16 * 15, slot / 16 * 15, 15, 15, transform);
        }
    }

    // Moves the wrapping 255x225 map buffer with the camera and draws the newly exposed column and row.
    private void scrollMap() {
        int wrapX = 0;
        int wrapY = 0;
        prevBufferX = bufferX;
        prevBufferY = bufferY;
        // The camera delta is applied before wrapping, so the direction compares unwrapped
        // positions.
        bufferX += viewX - prevViewX;
        bufferY += viewY - prevViewY;
        int directionX;
        if (bufferX > prevBufferX) {
            directionX = 1;
        } else if (bufferX < prevBufferX) {
            directionX = -1;
        } else {
            directionX = 0;
        }
        int directionY;
        if (bufferY > prevBufferY) {
            directionY = 1;
        } else if (bufferY < prevBufferY) {
            directionY = -1;
        } else {
            directionY = 0;
        }
        // Wrapping is done only once, so the camera must move less than a full buffer per frame.
        if (bufferX >= 255) {
            bufferX -= 255;
        }
        if (bufferX < 0) {
            bufferX += 255;
        }
        if (bufferY >= 225) {
            bufferY -= 225;
        }
        if (bufferY < 0) {
            bufferY += 225;
        }
        int column = bufferX / 15;
        int tileRow = bufferY / 15;
        int prevColumn = prevBufferX / 15;
        int prevRow = prevBufferY / 15;
        // Example: at bufferX 30 the view runs to 270, past 255. The left piece is then 225 wide
        // and the right piece 15 wide, taken from x 0.
        if (bufferX + 240 > 255) {
            wrapX = 1;
        }
        if (bufferY + 210 > 225) {
            wrapY = 1;
        }
        int topLeftWidth;
        int topRightWidth;
        int bottomLeftWidth;
        int bottomRightWidth;
        int topLeftHeight;
        int topRightHeight;
        int bottomLeftHeight;
        int bottomRightHeight;
        if (wrapX == 1 && wrapY == 1) {
            topLeftWidth = 255 - bufferX;
            topRightWidth = 240 - topLeftWidth;
            bottomLeftWidth = topLeftWidth;
            bottomRightWidth = topRightWidth;
            topLeftHeight = 225 - bufferY;
            topRightHeight = topLeftHeight;
            bottomLeftHeight = 210 - topLeftHeight;
            bottomRightHeight = bottomLeftHeight;
        } else if (wrapX == 1) {
            topLeftWidth = 255 - bufferX;
            topRightWidth = 240 - topLeftWidth;
            bottomLeftWidth = 0;
            bottomRightWidth = 0;
            topLeftHeight = 210;
            topRightHeight = 210;
            bottomLeftHeight = 0;
            bottomRightHeight = 0;
        } else if (wrapY == 1) {
            topLeftWidth = 240;
            topRightWidth = 0;
            bottomLeftWidth = 240;
            bottomRightWidth = 0;
            topLeftHeight = 225 - bufferY;
            topRightHeight = 0;
            bottomLeftHeight = 210 - topLeftHeight;
            bottomRightHeight = 0;
        } else {
            topLeftWidth = 240;
            topRightWidth = 0;
            bottomLeftWidth = 0;
            bottomRightWidth = 0;
            topLeftHeight = 210;
            topRightHeight = 0;
            bottomLeftHeight = 0;
            bottomRightHeight = 0;
        }
        // Animation entries 0 to 3 describe the four buffer pieces to draw: top left, top right,
        // bottom left and bottom right. Field 11 is the screen x of the right pieces, and field 12
        // is the screen y of the bottom pieces, 30 below the top ones.
        objectStates[0][5] = bufferX;
        objectStates[0][6] = bufferY;
        objectStates[0][7] = topLeftWidth;
        objectStates[0][8] = topLeftHeight;
        objectStates[1][11] = topLeftWidth;
        objectStates[1][6] = bufferY;
        objectStates[1][7] = topRightWidth;
        objectStates[1][8] = topRightHeight;
        objectStates[2][12] = topLeftHeight + 30;
        objectStates[2][5] = bufferX;
        objectStates[2][7] = bottomLeftWidth;
        objectStates[2][8] = bottomLeftHeight;
        objectStates[3][11] = topLeftWidth;
        objectStates[3][12] = topLeftHeight + 30;
        objectStates[3][7] = bottomRightWidth;
        objectStates[3][8] = bottomRightHeight;
        if (column != prevColumn) {
            // Rows start at the view's top buffer row and wrap after 14.
            scratchJ = tileRow;
            int sourceColumn;
            if (directionX == 1) {
                // Moving right redraws the buffer column just beyond the view, (column + 16) mod
                // 17. The matching map column is clamped to the last one.
                scratchK = column + 16;
                if (scratchK >= 17) {
                    scratchK -= 17;
                }
                sourceColumn = viewX / 15 + 16;
                if (sourceColumn >= mapWidth) {
                    sourceColumn = mapWidth - 1;
                }
            } else {
                // Moving left redraws the buffer column at the left edge of the view.
                scratchK = column;
                sourceColumn = viewX / 15;
            }
            scratchI = 0;
            while (scratchI < 15) {
                int sourceRow = viewY / 15 + scratchI;
                if (sourceRow >= mapHeight) {
                    sourceRow = mapHeight - 1;
                }
                if ((mapTiles[sourceColumn][sourceRow] & 0x400) == 0 && (mapTiles[sourceColumn][sourceRow] & 0x800) == 0) {
                    int sourceX = (mapTiles[sourceColumn][sourceRow] & 0xff) % tilesPerRow[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8] * 15;
                    int sourceY = (mapTiles[sourceColumn][sourceRow] & 0xff) / tilesPerRow[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8] * 15;
                    drawSprite(mapBufferGraphics, images[tilesetImages[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8]], scratchK * 15, scratchJ * 15, sourceX, sourceY, 15, 15);
                } else {
                    int sourceX = (mapTiles[sourceColumn][sourceRow] & 0xff) % 16 * 15;
                    int sourceY = (mapTiles[sourceColumn][sourceRow] & 0xff) / 16 * 15;
                    drawSprite(mapBufferGraphics, specialTileImage, scratchK * 15, scratchJ * 15, sourceX, sourceY, 15, 15);
                }
                scratchJ++;
                if (scratchJ > 14) {
                    scratchJ = 0;
                }
                scratchI++;
            }
        }
        if (tileRow != prevRow) {
            // Columns start at the view's left buffer column and wrap after 16.
            scratchJ = column;
            int sourceRow;
            if (directionY == 1) {
                // Moving down redraws buffer row (tileRow + 14) mod 15. Moving up redraws the top
                // row.
                scratchK = tileRow + 14;
                if (scratchK >= 15) {
                    scratchK -= 15;
                }
                sourceRow = viewY / 15 + 14;
                if (sourceRow >= mapHeight) {
                    sourceRow = mapHeight - 1;
                }
            } else {
                scratchK = tileRow;
                sourceRow = viewY / 15;
            }
            scratchI = 0;
            while (scratchI < 17) {
                int sourceColumn = viewX / 15 + scratchI;
                if (sourceColumn >= mapWidth) {
                    sourceColumn = mapWidth - 1;
                }
                if ((mapTiles[sourceColumn][sourceRow] & 0x400) == 0 && (mapTiles[sourceColumn][sourceRow] & 0x800) == 0) {
                    int sourceX = (mapTiles[sourceColumn][sourceRow] & 0xff) % tilesPerRow[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8] * 15;
                    int sourceY = (mapTiles[sourceColumn][sourceRow] & 0xff) / tilesPerRow[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8] * 15;
                    drawSprite(mapBufferGraphics, images[tilesetImages[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8]], scratchJ * 15, scratchK * 15, sourceX, sourceY, 15, 15);
                } else {
                    int sourceX = (mapTiles[sourceColumn][sourceRow] & 0xff) % 16 * 15;
                    int sourceY = (mapTiles[sourceColumn][sourceRow] & 0xff) / 16 * 15;
                    drawSprite(mapBufferGraphics, specialTileImage, scratchJ * 15, scratchK * 15, sourceX, sourceY, 15, 15);
                }
                scratchJ++;
                if (scratchJ > 16) {
                    scratchJ = 0;
                }
                scratchI++;
            }
        }
    }

    public void updateKeys() {
        previousKeys = keys;
        // Latched digit keys count for this frame even when they were pressed and released between
        // frames.
        keys = readKeys() | latchedKeys;
        if (keysLocked != 0 && currentScene == 2) {
            // While keysLocked is set in scene 2, only the left soft key gets through.
            keys &= keySoftLeft;
        }
        // Only keys that went from up to down in this frame are set here.
        newKeys = (previousKeys ^ keys) & keys;
        // Each pending delay frame swallows new presses but keeps the held state, so no edge fires
        // once the delay ends.
        if (inputDelay > 0) {
            previousKeys = keys;
            newKeys = 0;
            inputDelay--;
        }
        if (skipInput != 0) {
            previousKeys = keys;
            newKeys = 0;
            skipInput = 0;
        }
        // A latch lasts only one frame.
        latchedKeys = 0;
    }

    private int readKeys() {
        return heldKeys;
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            // The soft keys are checked before getGameAction, so they never become game actions.
            case -7:
                heldKeys |= keySoftRight;
                return;
            case -6:
                heldKeys |= keySoftLeft;
                return;
            default:
                // other device keys are mapped to game actions (1 up, 2 left, 5 right, 6 down, 8 fire)
                if (keyCode < 0) {
                    keyCode = getGameAction(keyCode);
                }
                switch (keyCode) {
                    case 1:
                        heldKeys |= keyUp;
                        break;
                    case 2:
                        heldKeys |= keyLeft;
                        break;
                    case 5:
                        heldKeys |= keyRight;
                        break;
                    case 6:
                        heldKeys |= keyDown;
                        break;
                    case 8:
                        heldKeys |= keyFire;
                        break;
                    // The codes 35, 42 and 48 to 57 are the characters '#', '*' and '0' to '9'.
                    case 35:
                        heldKeys |= keyPound;
                        latchedKeys = keyPound;
                        break;
                    case 42:
                        heldKeys |= keyStar;
                        latchedKeys = keyStar;
                        break;
                    case 48:
                        heldKeys |= key0;
                        latchedKeys = key0;
                        break;
                    case 49:
                        heldKeys |= key1;
                        latchedKeys = key1;
                        break;
                    case 50:
                        heldKeys |= key2;
                        latchedKeys = key2;
                        break;
                    case 51:
                        heldKeys |= key3;
                        latchedKeys = key3;
                        break;
                    case 52:
                        heldKeys |= key4;
                        latchedKeys = key4;
                        break;
                    case 53:
                        heldKeys |= key5;
                        latchedKeys = key5;
                        break;
                    case 54:
                        heldKeys |= key6;
                        latchedKeys = key6;
                        break;
                    case 55:
                        heldKeys |= key7;
                        latchedKeys = key7;
                        break;
                    case 56:
                        heldKeys |= key8;
                        latchedKeys = key8;
                        break;
                    case 57:
                        heldKeys |= key9;
                        latchedKeys = key9;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                heldKeys &= ~keySoftRight;
                return;
            case -6:
                heldKeys &= ~keySoftLeft;
                return;
            default:
                if (keyCode < 0) {
                    keyCode = getGameAction(keyCode);
                }
                switch (keyCode) {
                    case 1:
                        heldKeys &= ~keyUp;
                        break;
                    case 2:
                        heldKeys &= ~keyLeft;
                        break;
                    case 5:
                        heldKeys &= ~keyRight;
                        break;
                    case 6:
                        heldKeys &= ~keyDown;
                        break;
                    case 8:
                        heldKeys &= ~keyFire;
                        break;
                    case 35:
                        heldKeys &= ~keyPound;
                        break;
                    case 42:
                        heldKeys &= ~keyStar;
                        break;
                    case 48:
                        heldKeys &= ~key0;
                        break;
                    case 49:
                        heldKeys &= ~key1;
                        break;
                    case 50:
                        heldKeys &= ~key2;
                        break;
                    case 51:
                        heldKeys &= ~key3;
                        break;
                    case 52:
                        heldKeys &= ~key4;
                        break;
                    case 53:
                        heldKeys &= ~key5;
                        break;
                    case 54:
                        heldKeys &= ~key6;
                        break;
                    case 55:
                        heldKeys &= ~key7;
                        break;
                    case 56:
                        heldKeys &= ~key8;
                        break;
                    case 57:
                        heldKeys &= ~key9;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * True while any key in the mask is held.
     */
    public boolean isKeyDown(int mask) {
        if ((keys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in the frame where a key in the mask went down.
     */
    public boolean isKeyPressed(int mask) {
        if ((newKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    // Each record holds 21 two-byte values: the sprite number followed by its 20 fields.
    private void loadSpriteLayout(byte[] data) {
        // Each record is 42 bytes. A trailing partial record is ignored, and sprite numbers
        // must be below 136.
        int count = data.length / 21 / 2;
        int position = 0;
        for (int record = 0; record < count; record++) {
            int sprite = (int) readUnsigned(data, position, 2);
            position += 2;
            for (int field = 1; field < 21; field++) {
                objectStates[sprite][field - 1] = (int) readUnsigned(data, position, 2);
                position += 2;
            }
        }
    }

    /**
     * Only field 0 of each of the 136 sprites is reset. All other fields stay.
     */
    private void hideAllSprites() {
        for (int sprite = 0; sprite < 136; sprite++) {
            objectStates[sprite][0] = 0;
        }
    }

	public static boolean stopChannel(int index) {
		return true;
	}

	public static void stopEffectChannel() {
		effectChannelState = 0;
		stopChannel(1);
	}

	private void saveSpriteVisibility() {
		// Only field 0 of each object is saved, and restoreSpriteVisibility puts back only that field.
		for (int i = 0; i < 136; i++) {
			savedVisibility[i] = objectStates[i][0];
		}
	}

	private void restoreSpriteVisibility() {
		for (int i = 0; i < 136; i++) {
			objectStates[i][0] = savedVisibility[i];
		}
	}

	private void clearObjectStates() {
		int[] zeros = new int[20];
		scratchI = 0;
		while (scratchI < 136) {
			// Every field of all 136 objects is zeroed, so each object becomes inactive because
			// field 0 is 0.
			System.arraycopy(zeros, 0, objectStates[scratchI], 0, 20);
			scratchI++;
		}
	}

	public int applyVelocity(int index) {
		int count1 = 0;
		// Only objects with flag bit 2 set and field 0 non-zero move. The result bits are 1 when
		// either velocity is non-zero, 2 when a whole pixel was applied, 0x80 when the x step
		// count ran out and 0x40 when the y step count ran out.
		if ((objectStates[index][2] & 2) != 0 && objectStates[index][0] != 0) {
			if (objectStates[index][14] != 0) {
				count1 |= 1;
				objectStates[index][16] += objectStates[index][14];
				// Fields 14 and 15 are per-tick velocities in hundredths of a pixel, and 16 and 17
				// carry the fractional remainder. A velocity of 250 adds 2 to the position and
				// leaves 50, because Java division and % truncate toward zero, which keeps the
				// remainder's sign.
				if (Math.abs(objectStates[index][16]) >= 100) {
					count1 |= 2;
					objectStates[index][11] += objectStates[index][16] / 100;
					objectStates[index][16] %= 100;
					// Fields 18 and 19 count whole-pixel steps left. Zero or less means the motion
					// has no limit. Reaching zero stops that axis by clearing its velocity.
					if (objectStates[index][18] > 0) {
						objectStates[index][18]--;
						if (objectStates[index][18] == 0) {
							count1 |= 0x80;
							objectStates[index][14] = 0;
						}
					}
				}
			}
			if (objectStates[index][15] != 0) {
				count1 |= 1;
				objectStates[index][17] += objectStates[index][15];
				if (Math.abs(objectStates[index][17]) >= 100) {
					count1 |= 2;
					objectStates[index][12] += objectStates[index][17] / 100;
					objectStates[index][17] %= 100;
					if (objectStates[index][19] > 0) {
						objectStates[index][19]--;
						if (objectStates[index][19] == 0) {
							count1 |= 0x40;
							objectStates[index][15] = 0;
						}
					}
				}
			}
			return count1;
		} else {
			return count1;
		}
	}

	private void drawScene() {
		// When logoDone is false, a centred logo on black is shown instead of the object list. A
		// missing logo leaves the screen black.
		if (logoDone) {
			screenGraphics
					.setClip(0, 0, this.getWidth(), this.getHeight());
			screenGraphics.setColor(0);

			screenGraphics.fillRect(-offsetX, -offsetY, canvasWidth, canvasHeight);

			// Objects are drawn in index order, so higher indices paint on top. Indices 40 to 95
			// are clipped to the band below y = 30, and the full screen is restored from 96.
			for (int i = 0; i < 136; i++) {
				if (i == 40)
					screenGraphics.setClip(0, 30, fieldWidth, 210);
				if (i == 96)
					screenGraphics.setClip(0, 0, this.getWidth(),
							this.getHeight());
				if (objectStates[i][0] == 1) {

					switch (objectStates[i][1]) {
					case 0:
						if ((objectStates[i][2] & 8) != 0) {
							drawSprite(screenGraphics, images[objectStates[i][4]],
									objectStates[i][11] + objectStates[i][9],
									objectStates[i][12] + objectStates[i][10],
									objectStates[i][5], objectStates[i][6],
									objectStates[i][7], objectStates[i][8]);
						} else {
							screenGraphics.drawImage(images[objectStates[i][4]],
									objectStates[i][11] + objectStates[i][9],
									objectStates[i][12] + objectStates[i][10],
									16 | 4);
						}
						break;
					case 1:
						if (labels[objectStates[i][4]].equals("更多游戏"))
							screenGraphics.setColor(0xff0000);
						else
							setPaletteColor(screenGraphics, objectStates[i][5]);

						// In scene 1, slots 98 to 100 draw arrow markers or a centred label in
						// place of their own text.
						if (currentScene == 1)
							if (i == 98) {
								screenGraphics
										.drawString(
												"<<",
												objectStates[i][11]
														+ objectStates[i][9]
														- 5,
												objectStates[i][12]
														+ objectStates[i][10],
												32 | 4);
							} else if (i == 99 && objectStates[i][4] == 4) {
								screenGraphics
										.drawString(
												">>",
												objectStates[i][11]
														+ objectStates[i][9]
														+ 5,
												objectStates[i][12]
														+ objectStates[i][10],
												32 | 4);
							} else if (i == 100 && objectStates[i][4] == 5) {
								screenGraphics.drawString(labels[8], 120,
										objectStates[i][12] + objectStates[i][10],
										16 | 1);
							} else {
								screenGraphics
										.drawString(
												labels[objectStates[i][4]],
												objectStates[i][11]
														+ objectStates[i][9],
												objectStates[i][12]
														+ objectStates[i][10],
												32 | 4);
							}
						else
							screenGraphics
									.drawString(
											labels[objectStates[i][4]],
											objectStates[i][11]
													+ objectStates[i][9],
											objectStates[i][12]
													+ objectStates[i][10],
											32 | 4);
						break;
					case 2:
						setPaletteColor(screenGraphics, objectStates[i][5]);
						screenGraphics.fillRect(objectStates[i][11]
								+ objectStates[i][9], objectStates[i][12]
								+ objectStates[i][10], objectStates[i][7],
								objectStates[i][8]);
						break;
					case 3:
						if ((objectStates[i][2] & 8) != 0) {
							drawSprite(screenGraphics, mapBufferImage,
									objectStates[i][11] + objectStates[i][9],
									objectStates[i][12] + objectStates[i][10],
									objectStates[i][5], objectStates[i][6],
									objectStates[i][7], objectStates[i][8]);
						} else {
							screenGraphics.drawImage(mapBufferImage,
									objectStates[i][11] + objectStates[i][9],
									objectStates[i][12] + objectStates[i][10],
									16 | 4);
						}
						break;
					case 4:
						setPaletteColor(screenGraphics, objectStates[i][5]);
						// Outline rectangles use the bare position without the 9 and 10 offsets
						// that the other kinds add.
						screenGraphics.drawRect(objectStates[i][11],
								objectStates[i][12], objectStates[i][7],
								objectStates[i][8]);
						break;
					}
				}
			}

			screenGraphics
					.setClip(0, 0, this.getWidth(), this.getHeight());
		} else {
			screenGraphics.setClip(0, 0,
					this.getWidth(), this.getHeight());
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, this.getWidth(),
					this.getHeight());
			try {
				Image image = Image.createImage("/capcomlogo.png");
				screenGraphics
						.drawImage(
								image,
								(this.getWidth() - image
										.getWidth()) / 2,
								(this.getHeight() - image
										.getHeight()) / 2,
								16 | 4);
			} catch (Exception exception) { 
			}
			screenGraphics.setClip(0, 0, fieldWidth, fieldHeight);
		}
	}

	private void playSoundEffect(int soundId, int mode) {
	}

	private void playMusic(int soundId, int mode) {
		channelModes[0][2] = mode;
		stopChannel(0);
		int i1;
		if (mode == 1)
			i1 = -1;
		else
			i1 = 1;
		// Playback starts only when settings[1] is zero, but the mode is recorded in matrix
		// either way. Mode 1 loops (-1), and any other mode passes 1. The mode is kept so that
		// a resume after a pause can play the track the same way.
		if (settings[1] == 0) {
			this.pausedMusic = soundId;
			pausedMusicMode = mode;
			soundPlayer.play(soundId, i1);
		}
	}

	private void stopMusicChannel() {
		musicChannelState = 0;
		stopChannel(0);
	}

	private void loadBaseImages() throws IOException {
		for (int i = 0; i < 94; i++) {
			images[i] = Image.createImage("/" + imageFiles[i]);
			// loadProgress is a percentage. After image 47 of 94 it is 47 * 100 / 94 = 50.
			loadProgress = (i + 1) * 100 / 94;
		}
	}

	private void loadExtraImages(int index) throws IOException {
		byte[] indices = loadBytes("biob", index);
		// The index file holds 2-byte little-endian entries, one per image. Each is loaded into
		// consecutive slots from 108.
		int i = indices.length / 2;
		for (int l = 104; l < 160; l++)
			if (images[l] != null) {
				images[l] = null;
			}
		System.gc();
		for (int k = 0; k < i; k++) {
			images[k + 108] = Image.createImage("/"
					+ imageFiles[(int) readUnsigned(indices, k * 2, 2)]);
			loadProgress = (k + 1) * 100 / i;
		}
	}

	private void initSounds(int index) {
		effectChannelState = 0;
	}

	private byte[][] readByteMatrix(int index, int rowLength) {
		byte[] data = loadBytes("biob", index);
		// Trailing bytes that do not fill a whole row are ignored. Seven bytes with a row length
		// of 3 give 2 rows.
		int i = data.length / rowLength;
		int j = 0;
		byte[][] rows = new byte[i][rowLength];
		for (int k = 0; k < i; k++) {
			System.arraycopy(data, j, rows[k], 0, rowLength);
			j += rowLength;
		}

		return rows;
	}

	private short[][] readShortMatrix(int index, int columns) {
		short[][] table = null;
		try {
			byte[] data = loadBytes("biob", index);
			// Each cell is a 2-byte little-endian value cast to short. Values of 0x8000 and above
			// come out negative.
			int i = data.length / 2 / columns;

			int k = 0;
			table = new short[i][columns];
			for (int l = 0; l < i; l++) {
				for (int i1 = 0; i1 < columns; i1++) {
					table[l][i1] = (short) this.readUnsigned(data, k * 2, 2);
					k++;
				}
			}

			return table;
		} catch (Exception exception) {
		}
		return table;
	}

	/**
	 * Each label drops the character just before its newline, which fits lines ending in "\r\n".
	 * Text with no newline makes i equal -1, and the substring call then throws.
	 */
	private void setLabels(String text, int start) {
		int i = text.indexOf("\n");

		labels[start++] = text.substring(0, i - 1);
		while (i + 1 < text.length()) {
			text = text.substring(i + 1);
			i = text.indexOf("\n");
			labels[start++] = text.substring(0, i - 1);
			// Labels are written only up to index 19.
			if (start >= 20)
				break;
		}
	}

	/**
	 * Pixel coordinates are clamped to the last tile's origin, so x / 15 and y / 15 always index
	 * inside mapTiles. The top 4 bits of the entry pick the flag bit, so entry 0x3abc gives 1 <<
	 * 3 = 8.
	 */
	private int tileFlag(int x, int y) {
		if (x < 0)
			x = 0;
		if (x > (mapWidth - 1) * 15)
			x = (mapWidth - 1) * 15;
		if (y < 0)
			y = 0;
		if (y > (mapHeight - 1) * 15)
			y = (mapHeight - 1) * 15;
		return 1 << ((mapTiles[x / 15][y / 15] & 0xf000) >>> 12);
	}

	// Steps along the tile line from (x0, y0) to (x1, y1) and returns the flag
	// and pixel position of the first tile whose flag is not 1.
	private int[] traceTileLine(int x0, int y0, int x1, int y1) {
		int[] result = new int[3];
		if (x0 < 0)
			x0 = 0;
		if (x0 > mapWidth - 1)
			x0 = mapWidth - 1;
		if (y0 < 0)
			y0 = 0;
		if (y0 > mapHeight - 1)
			y0 = mapHeight - 1;
		if (x1 < 0)
			x1 = 0;
		if (x1 > mapWidth - 1)
			x1 = mapWidth - 1;
		if (y1 < 0)
			y1 = 0;
		if (y1 > mapHeight - 1)
			y1 = mapHeight - 1;
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		// The start tile is tested before the loop, so a blocked start returns at once with its
		// pixel position, which is the tile index times 15.
		result[0] = 1 << ((mapTiles[x0][y0] & 0xf000) >>> 12);
		if (result[0] != 1) {
			result[1] = x0 * 15;
			result[2] = y0 * 15;
			return result;
		}
		int b = 0;
		if (dx > dy) {
			int step = 0;
			if (y0 < y1)
				step = 1;
			else
				step = -1;
			b = dx >> 1;
			if (x0 < x1) {
				while (true) {
					x0++;

					if (x0 > x1)
						break;
					b -= dy;

					if (b < 0) {
						b += dx;
						y0 += step;
					}
					result[0] = 1 << ((mapTiles[x0][y0] & 0xf000) >>> 12);
					if (result[0] != 1) {
						result[1] = x0 * 15;
						result[2] = y0 * 15;
						return result;
					}
				}
			} else {
				while (true) {
					x0--;
					if (x0 < x1)
						break;
					b -= dy;

					if (b < 0) {
						b += dx;
						y0 += step;
					}
					result[0] = 1 << ((mapTiles[x0][y0] & 0xf000) >>> 12);
					if (result[0] != 1) {
						result[1] = x0 * 15;
						result[2] = y0 * 15;
						return result;
					}
				}
			}
		} else {
			int step = 0;
			if (x0 < x1)
				step = 1;
			else
				step = -1;
			b = dy >> 1;
			if (y0 < y1) {
				while (true) {
					y0++;
					if (y0 > y1)
						break;
					b -= dx;

					if (b < 0) {
						b += dy;
						x0 += step;
					}
					result[0] = 1 << ((mapTiles[x0][y0] & 0xf000) >>> 12);

					if (result[0] != 1) {
						result[1] = x0 * 15;
						result[2] = y0 * 15;
						return result;
					}
				}
			} else {
				while (true) {
					y0--;
					if (y0 < y1)
						break;
					b -= dx;

					if (b < 0) {
						b += dy;
						x0 += step;
					}
					result[0] = 1 << ((mapTiles[x0][y0] & 0xf000) >>> 12);

					if (result[0] != 1) {
						result[1] = x0 * 15;
						result[2] = y0 * 15;
						return result;
					}
				}
			}
		}
		// If every tile is clear, result[0] holds 1 from the last tile tested and the positions
		// stay 0.
		return result;
	}

	public byte[] loadBytes(String kind, int index) {
		byte[] data;
		if (kind.equals("biob"))
			data = readResource("/" + dataFiles[index]);
		else if (kind.equals("biot"))
			data = readResource("/" + textFiles[index]);
		else if (kind.equals("biom"))
			data = readResource("/" + mapFiles[index]);
		else if (kind.equals("biop"))
			data = readResource("/" + paletteFiles[index]);
		else if (kind.equals("bioi"))
			data = readResource("/" + imageFiles[index]);
		else
			data = readResource("/" + dataFiles[index]);
		return data;
	}

	/**
	 * Bytes are little-endian, so {0x34, 0x12} at length 2 reads as 0x1234. At most 8 bytes fit in
	 * the long.
	 */
	public long readUnsigned(byte[] data, int offset, int length) {
		long value = 0L;
		byte shift = 0;
		for (int i = 0; i < length; i++) {
			value += (long) (0xff & data[offset + i]) << shift;
			shift += 8;
		}

		return value;
	}

	/**
	 * This is the inverse of readUnsigned: the lowest byte is written first. Bits above length * 8
	 * are dropped.
	 */
	public void writeUnsigned(long value, byte[] data, int offset, int length) {
		byte shift = 0;
		for (int i = 0; i < length; i++) {
			data[offset + i] = (byte) (0xff & value >>> shift);
			shift += 8;
		}

	}

	/**
	 * This polls every 100 ms and stops when the sleep is interrupted.
	 */
	public void run() {
		do {
			try {
				Thread.sleep(100L);
			} catch (Throwable throwable) {
				return;
			}
			runGame();
		} while (true);
	}

	private void setSoftKeyLabel(int slot, String text) {
		// A null or empty text becomes a single space. Slot 1 sets the left label, and any other
		// slot sets the right label.
		if (text == null)
			text = " ";
		if (text.length() == 0)
			text = " ";
		if (slot == 1)
			leftLabel = text;
		else
			rightLabel = text;
	}

	public void drawSprite(Graphics g, Image image, int x, int y, int sx,
			int sy, int w, int h) {
		// The source region is limited to the image size, but the source offset is not checked.
		if (h > image.getHeight())
			h = image.getHeight();
		if (w > image.getWidth())
			w = image.getWidth();
		g.drawRegion(image, sx, sy, w, h, 0, x, y, 16 | 4);
	}

	public void drawSpriteTransformed(Graphics g, Image image, int sx, int sy,
			int x, int y, int w, int h, int transform) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, 16 | 4);
	}

	public void setPaletteColor(Graphics g, int colorIndex) {
		switch (colorIndex) {
		case 0:
			g.setColor(0, 0, 0);
			break;

		case 1:
			g.setColor(0, 0, 255);
			break;

		case 2:
			g.setColor(0, 128, 0);
			break;

		case 3:
			g.setColor(0, 255, 255);
			break;

		case 4:
			g.setColor(255, 0, 0);

			break;
		case 5:
			g.setColor(128, 0, 128);
			break;

		case 6:
			g.setColor(255, 255, 0);
			break;

		case 7:
			g.setColor(255, 255, 255);
			break;

		case 8:
			g.setColor(128, 128, 128);
			break;

		case 9:
			g.setColor(0, 0, 128);
			break;

		case 10:
			g.setColor(0, 128, 0);
			break;

		case 11:
			g.setColor(0, 128, 128);
			break;

		case 12:
			g.setColor(128, 0, 0);
			break;

		case 13:
			g.setColor(128, 0, 128);
			break;

		case 14:
			g.setColor(128, 128, 0);
			break;

		case 15:
			g.setColor(192, 192, 192);
			break;
		}
	}

	private static byte[] loadRecord(int size, String name) {
		byte[] buffer = new byte[size];

		try {
			RecordStore recordstore = RecordStore.openRecordStore(name, true);
			int i = recordstore.getNumRecords();
			// Only the newest record is read. When the store is empty, or it fails to open, the
			// buffer stays all zeros.
			if (i != 0) {
				recordstore.getRecord(i, buffer, 0);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("ex: " + exception.toString());
		}
		byte[] copy = new byte[size];

		System.arraycopy(buffer, 0, copy, 0, size);
		// For "save_data", a record whose first 64 bytes are all zero counts as no save and
		// returns null. size must therefore be at least 64.
		if (name.equals("save_data")) {
			boolean flag = true;
			for (int j = 0; j < 64; j++)
				if (copy[j] != 0)
					flag = false;
			if (flag)
				return null;
			else
				return copy;
		} else {
			return copy;
		}
	}

	private static void saveRecord(byte[] data, String name) {
		int i = data.length;
		byte[] buffer = new byte[i];
		try {
			RecordStore recordstore = RecordStore.openRecordStore(name, true);
			int j = recordstore.getNumRecords();
			if (j != 0) {
				recordstore.getRecord(j, buffer, 0);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("ex: " + exception.toString());
		}
		try {
			// The existing record is read first and then fully overwritten by data, so only data's
			// length and contents are saved.
			System.arraycopy(data, 0, buffer, 0, i);
		} catch (Exception exception1) {
			System.out.println("ex: " + exception1.toString());
		}
		try {
			RecordStore recordstore1 = RecordStore.openRecordStore(name, true);

			// With exactly one record, that record is overwritten. Otherwise a new record is
			// added, which a later load will then read as the newest.
			if (recordstore1.getNumRecords() == 1)
				recordstore1.setRecord(1, buffer, 0, i);
			else
				recordstore1.addRecord(buffer, 0, i);
			recordstore1.closeRecordStore();
		} catch (Exception exception2) {
			System.out.println("ex=" + exception2.toString());
		}
	}

	public String readTextResource(String kind, int index) {
		InputStream inputstream = null;
		InputStreamReader inputstreamreader = null;
		int i = 0;
		StringBuffer stringbuffer = new StringBuffer();
		String s = new String();
		try {
			inputstream = getClass().getResourceAsStream(textFiles[index]);
			inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
			// The text is decoded as UTF-8 one character at a time. On failure, whatever was read
			// so far is lost and an empty string is returned.
			while ((i = inputstreamreader.read()) != -1)
				stringbuffer.append((char) i);
			s = stringbuffer.toString();
			inputstreamreader.close();
			inputstreamreader = null;
			return s;
		} catch (Exception exception) {
		}
		return s;
	}

	public byte[] readResource(String path) {
		byte[] data = null;
		System.gc();
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream(1);
			DataInputStream stream2 = new DataInputStream("a".getClass()
					.getResourceAsStream(path));
			int read;

			// The stream is read byte by byte until end of stream. A missing resource makes the
			// loop throw, and null is returned.
			while ((read = stream2.read()) != -1)
				stream.write(read);
			stream2.close();
			stream2 = null;
			data = stream.toByteArray();
			stream.reset();
			stream = null;
			return data;
		} catch (Exception exception) {
		}
		return data;
	}

	// Copies a PNG and overwrites the colours of its PLTE chunk with the
	// given RGB triples, recomputing the chunk's CRC.
	public byte[] recolorPng(byte[] source, byte[] colors) {
		byte[] png = null;
		byte[] palette = null;
		try {
			System.gc();
			png = new byte[source.length];
			for (int k = 0; k < source.length; k++) {
				png[k] = source[k];
			}
			int j = 8;
			do {
				int chunkLength = png[j] << 24 | png[j + 1] << 16
						| (png[j + 2] & 0xff) << 8 | png[j + 3] & 0xff;
				j += 4;
				if ((png[j] & 0xff) == 80 && (png[j + 1] & 0xff) == 76
						&& (png[j + 2] & 0xff) == 84
						&& (png[j + 3] & 0xff) == 69) {
					// The palette length is taken from only the low 16 bits of the chunk length
					// and divided by 3. A 48-byte PLTE gives 16 entries.
					int count1 = (((png[j - 2] & 0xff) << 8) | (png[j - 1] & 0xff))
							/ 3;
					ByteArrayOutputStream outStream = new ByteArrayOutputStream(
							3 * count1 + 4);
					outStream.write("PLTE".getBytes());
					for (int q = 0; q < count1 * 3; q++)
						outStream.write(png[j + 4 + q]);
					palette = outStream.toByteArray();
					outStream.reset();
					outStream = null;
					// colors replaces the entries from the start. It must hold no more triples
					// than the palette has, or the writes run past the palette array.
					for (int q = 0; q < colors.length / 3; q++) {
						palette[4 + q * 3 + 0] = colors[3 * q + 0];
						palette[4 + q * 3 + 1] = colors[3 * q + 1];
						palette[4 + q * 3 + 2] = colors[3 * q + 2];
					}
					// The new type, data and CRC overwrite the chunk in place after its length
					// field, so the file size stays the same.
					System.arraycopy(appendCrc(palette, 3 * count1 + 4), 0, png, j,
							3 * count1 + 4 + 4);
					palette = null;
					System.gc();
					return png;
				}
				// A file with no PLTE chunk eventually indexes past the end, and the catch then
				// returns the unmodified copy.
				j += 4 + chunkLength + 4;
			} while (true);
		} catch (Exception exception) {
		}
		return png;
	}

	// Returns the first length bytes of data followed by their CRC-32.
	public byte[] appendCrc(byte[] data, int length) {
		byte[] crcBytes = new byte[4];
		long[] table = new long[256];
		// This builds the standard reflected CRC-32 table with polynomial 0xedb88320, as PNG
		// chunks require.
		for (int j = 0; j < 256; j++) {
			long l = j;
			for (int l1 = 0; l1 < 8; l1++)
				if ((l & 1L) != 0L) {
					l = 0xedb88320L ^ l >> 1;
				} else {
					l >>= 1;
				}

			table[j] = l;
		}

		// The CRC starts as all ones and is inverted at the end. It is stored big-endian, the byte
		// order PNG expects.
		long crc = 4294967295L;
		byte[] result = new byte[length + 4];

		System.arraycopy(data, 0, result, 0, length);
		int k = 0;
		for (k = 0; k < length; k++) {
			crc = table[(int) (crc ^ data[k] & 255L) & 255]
					^ crc >> 8;
		}
		crc ^= 0xffffffffL;
		crcBytes[0] = (byte) (0xffL & crc >>> 24);
		crcBytes[1] = (byte) (0xffL & crc >>> 16);
		crcBytes[2] = (byte) (0xffL & crc >>> 8);
		crcBytes[3] = (byte) (0xffL & crc);
		System.arraycopy(crcBytes, 0, result, length, crcBytes.length);
		table = null;
		crcBytes = null;

		return result;
	}

	public void drawControls(Graphics g) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// The control image is loaded once and kept in controlsImage.
		if (controlsImage == null)
			try {
				controlsImage = Image.createImage("/Ctrl.png");
			} catch (Exception e) {
			}
		g.drawImage(controlsImage, 0, 55, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, fieldWidth, fieldHeight);
	}
}
