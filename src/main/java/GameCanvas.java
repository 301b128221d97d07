import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;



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

    /**
     * Field initializers run in textual order, so soundFiles must stay declared above this line or
     * the player would receive null.
     */
    public MidiPlayer menu = new MidiPlayer(6, soundFiles);
    public Bionic bionic;

    public static Timer timer;

    private static int f_nFrame;
    private static int f_nTime;

    public static int f_nTotalFrame = 0;

    private static Graphics g_pGraphics;
    private static Graphics g_pBufGraphics;
    private static Graphics g_pBackGraphics;
    private static int SCROLL_OX;
    private static int SCROLL_OY;
    private static int GAP_LEFT_X;
    private static int GAP_TOP_Y;
    private static Font m_pFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int m_nScene;

    private static int m_nSceneStatus;

    private static int m_nBeforeScene;

    private static int m_nLineHeight;

    private static int m_nBlend1;
    private static int m_nBlend2;

    private static int m_nDecideKey;

    private static Image[] m_pImage = null;

    private static Image m_pBufImage;
    private static Image FONT_IMAGE_RED;
    private static byte m_bInitialFlag;
    private static int m_nAllImageCount;
    private static int m_nLoadImageCount;
    private static int m_nLoadCount;
    private static int m_nImageCount;

    private String[] title0 = null;
    /**
     * The 136 rows here line up with the 136 entries of m_lMonsterIndex. Resizing one without the
     * other breaks that pairing.
     */
    private static int[][] m_lMonsterStatus = new int[136][20];
    private static int[] m_lMonsterIndex = new int[136];

    /**
     * Four bytes, the width of one Java int.
     */
    public static byte[] m_lReadBuf = new byte[4];
    private static byte[] m_lBaseBuf = new byte[4];

    private static byte[] m_pWorkSave = new byte[64];

    private static int m_nMapListIndex = 0;

    private static int m_nScrollCntX;
    private static int m_nScrollCntY;
    private static int m_nScrollCntBX;
    private static int m_nScrollCntBY;

    private static Random m_pRandom;

    private static boolean isRunning = true;
    private static boolean LogRelease = true;

    private final int m_nScreenWidth;
    private final int m_nScreenHeight;
    private final short m_sWindowWidth;
    private final short m_sWindowHeight;

    private Image WINDOW;

    private final short m_sWindowX;
    private final short m_sWindowY;
    private GameData m_pGameData;
    private int m_nSaveY;
    private final short m_sLineSpace;
    private int cur_offset_y;

    private String title1;
    private String title2;

    private int cur_offset_x;
    private int m_nSelectIndex;
    private final short m_sCursorWidth;
    private final short m_sCursorHeight;
    private final short m_sCursorGap;
    private byte nextpai;
    private boolean m_bShowWindow;
    private int m_nMenuIndex;
    private String[] title;
    private final byte m_bMenuMax;
    private final short m_sTextWidth;
    boolean m_bRedraw;
    private static int m_nKeyCounter;
    private static String m_sMessage;
    public static int m_CommandID = 0;
    private static byte m_bFinishFlag = 0;
    private static int[][] m_lMap1 = new int[84][];
    private boolean m_bMapLoaded;
    private static String[] m_sNameList = new String[20];
    private static String[] m_sTextList = new String[20];
    private static int m_nTextCount;
    private static short[][] m_ldata;
    private static byte[][] m_lMapLayer;
    private static byte[] m_pSave;
    private static int m_nSaveCount;
    private byte[] m_pLoadBuf;
    static int m_nUnder_Number;
    private static short[][] m_lMapData;
    byte[] m_pReadData;
    public static int m_nKeyState;

    // Key masks combining a direction key with its number keys
    public static int INPUT_UP = 131078;
    /**
     * 524672 is KEY_DOWN_BIT (524288) plus KEY_NUM7_BIT (128) plus KEY_NUM8_BIT (256), so any of
     * the three keys counts as down.
     */
    public static int INPUT_DOWN = 524672;
    /**
     * 65552 is KEY_LEFT_BIT (65536) plus KEY_NUM4_BIT (16).
     */
    public static int INPUT_LEFT = 65552;
    /**
     * 262176 is KEY_RIGHT_BIT (262144) plus KEY_NUM5_BIT (32).
     */
    public static int INPUT_RIGHT = 262176;
    /**
     * 4196352 is KEY_SOFT2_BIT (4194304) plus KEY_POUND_BIT (2048).
     */
    public static int INPUT_SOFT2 = 4196352;
    /**
     * 1049088 is KEY_SELECT_BIT (1048576) plus KEY_NUM9_BIT (512).
     */
    public static int INPUT_SELECT = 1049088;
    /**
     * This equals KEY_NUM6_BIT alone, with no direction key.
     */
    public static int INPUT_NUM6 = 64;

    private static int mhprev;
    private static int mhstock;
    private static int mhold;
    private static int mhkey;
    private static int nKey;
    private static int m_nXPos;
    private static int m_nYPos;
    private static int m_nXSize;
    private static int m_nYSize;
    private static int[] m_lStageList;
    private static int m_nStageNum = 0;
    private static byte[] m_lStageClear = new byte[20];
    private static int m_nLife;
    private static int m_nStageBackNum;
    private static short m_sMapWidth;
    private static short[] m_lMapRow;
    private static short[][] m_lMapTile;
    private static byte[][] m_lMapHit;
    private static short m_sMapHeight;
    private static int m_nMapBackCountX;
    private static int m_nMapBackCountY;
    private static int[] m_lCameraPos = new int[2];
    private static int m_nPlayerAtukCount;
    private static int m_nPlayerAtukAtk;
    private static int PLAYER_ID;
    private static int PLAYER_Z_LEV;
    private static int COMMAND_ID;
    private static int m_nPlayerCount;
    private static int m_nBulletCount;
    private static int m_nEnemyCount;
    private static int m_nEnemyAtkCount;
    private static int m_nItemCount;
    private static int m_nMissileCount;
    private static int m_nEnemyCountCnt;
    private static int m_nCount;
    private static int m_nTreatCount;
    private static int m_nBallCount;
    private static int m_nStageSetB;
    private static int m_nBossTimer;
    private static byte[] m_lWeaponLevel = new byte[4];
    /**
     * There is one 5-byte parameter row for each of the 4 entries in m_lWeaponLevel.
     */
    private static byte[][] m_lWeaponParam = new byte[4][5];
    private static int m_manyNumber;
    private static int m_nOption;
    private static int m_nItemNum;
    private static int[][] m_lOptionTable = new int[5][8];
    private static byte[] m_lItemFlag;
    private static int m_nOptionMainNum;
    private static int m_nSoundCount;
    private static int m_lComboNum;
    private static short[] m_lPlayerParam = new short[9];
    private static int X_HANTEI;
    private static int Y_HANTEI;
    private static int m_lStageCount;
    private static int m_nTitleCounter;
    private static int m_anAlpha;
    private static int l_nSaveY;
    private static int r_nSaveY;
    private static int m_nCountAlpha;
    private static int m_nPlayerX;
    private static int m_nPlayerY;
    private static int m_nPlayerDir;
    private static int m_nPlayerState;
    private static int m_nPlayerAnim = 0;
    private static int m_nPlayerHp;
    private static int m_nPlayerMaxHp;
    private static short[][] m_lEnemyData;
    private static short[] m_lEnemyIndex;
    private static short[][] m_lEnemyPattern;
    private static short[][] m_lEnemyMove;
    private static short[][] m_lEnemyShot;
    /**
     * There are 60 object slots, each a row of 27 ints. m_lObjectInit is also 27 long, and
     * m_lObjectHit has one 4-int row per slot, so the slot count and the row width must change
     * together.
     */
    private static int[][] m_lObject = new int[60][27];
    private static byte[] m_lObjectFlag;
    private static short[][] m_lItemData;
    private static int[][] m_lEffect = new int[6][7];
    private static short[] m_lSpriteParam = new short[18];
    private static byte[][] m_lAnimFrame;
    private static byte[][] m_lAnimWait;
    private static short[][] m_lSpriteRect;
    private static byte[][] m_lSpriteImage;
    private static byte[] m_lSpriteCount;
    private static short[][] m_lHitRect;
    private static byte[][] m_lActPattern;
    private static byte[][] m_lActWait;
    private static int[][] m_lObjectHit = new int[60][4];
    private static byte[] m_lActCount;
    private static int[] m_lObjectInit = new int[27];
    private static byte[] m_lDrawOrder;
    static byte[] m_pResource;
    static int[] m_lTable = new int[256];
    /**
     * The X and Y work buffers are the same length, 512, so one index addresses a matching pair.
     */
    static int[] m_lWorkX = new int[512];
    static int[] m_lWorkY = new int[512];
    private static int m_nBgX;
    private static int m_nBgY;
    private static int m_nBgSpeed;
    private static int m_nShakeX;
    private static int m_nShakeY;
    private static int m_nShakeCount;
    private static int m_nFlashCount;
    private static int m_nFadeCount;
    private static short[][] m_lBgData;
    private static int m_nBgWidth;
    private static int m_nBgHeight;
    /**
     * The three background layer arrays each hold 4 entries, one per layer, so a layer count above
     * 4 would overrun them.
     */
    private static int[] m_lBgLayerX = new int[4];
    private static int[] m_lBgLayerY = new int[4];
    private static int[] m_lBgLayerSpeed = new int[4];
    private static int m_nBgLayerCount;

    // Key bit flags, one bit per key code
    public static int KEY_UP_BIT = 131072;
    public static int KEY_DOWN_BIT = 524288;
    public static int KEY_LEFT_BIT = 65536;
    public static int KEY_RIGHT_BIT = 262144;
    public static int KEY_SELECT_BIT = 1048576;
    public static int KEY_STAR_BIT = 1024;
    public static int KEY_POUND_BIT = 2048;
    public static int KEY_NUM0_BIT = 1;
    public static int KEY_NUM1_BIT = 2;
    public static int KEY_NUM2_BIT = 4;
    public static int KEY_NUM3_BIT = 8;
    public static int KEY_NUM4_BIT = 16;
    public static int KEY_NUM5_BIT = 32;
    public static int KEY_NUM6_BIT = 64;
    public static int KEY_NUM7_BIT = 128;
    public static int KEY_NUM8_BIT = 256;
    public static int KEY_NUM9_BIT = 512;
    public static int KEY_SOFT1_BIT = 2097152;
    public static int KEY_SOFT2_BIT = 4194304;

    /**
     * These hold key states as bitwise ORs of the KEY_*_BIT flags, tested against those flags and
     * the INPUT_* masks.
     */
    public static int m_nKeyNow = 0;
    public static int m_nKeyTrigger = 0;
    public static int m_nKeyRelease = 0;
    public static int m_nKeyRepeat = 0;
    public static int m_nKeyPrev = 0;
    private static int[][] m_lBossParam = new int[2][3];
    private static int[][] m_lBossPattern;
    private static int m_nBossState;
    public static int m_nGameMode;
    String m_sHelpTitle;
    String m_sHelpText;
    final int m_nHelpWidth;
    final int m_nHelpHeight;
    String[] m_sHelpPages;
    String[] m_sStoryText;
    String[] m_sMenuText;
    String[] m_sOptionText;
    String[] m_sResultText;
    Image g_pLoadImage;
    boolean m_bHelpShown;
}
