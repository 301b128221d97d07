import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
  public OptionList optionList = new OptionList(6, optionNames);
  public Bionic bionic;
  private static Graphics screenGraphics;
  private static int nextScene;
  private static int gameState;
  private static int effectA;
  private static int effectB;
  private String[] labels = null;
  private static int[][] objectStates = new int[136][20];
  public static byte[] statusBytes = new byte[4];
  private static int cursor;
  private static int lineCount;
  private static String[] texts = new String[20];
  private static String[] charTable = new String[20];
  private static short[][] animTable;
  byte[] codes;
  public static int keyDown2 = 1049088;
  private static int inventorySlot = 0;
  private static byte[] eventFlags = new byte[20];
  private static short currentStage;
  private static int gold;
  private static byte[][] cooldownTable = new byte[4][5];
  private static int stageMode;
  public static int keyBit17 = 131072;
  public static int keyBit19 = 524288;
  public static int keyBit10 = 1024;
  public static int keyBit4 = 16;
  public static int keyBit5 = 32;
  public static int keyBit6 = 64;
  public static int keyBit9 = 512;

  /*===== 舞台状态机：开场 =====*/
  private void updateStageStart() {
    switch (gameState) {
      case 0:
        // 清空两侧软键标签
        setLabel(1, null);
        setLabel(2, null);
        resetLayout();
        loadObjectTable(loadObjectBytes("biob", 267));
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
        lineCount = animTable[currentStage][1];
        // cursor is borrowed as the loop index here, so it must be reset to 0 before paging
        // starts.
        for (cursor = 0; cursor < lineCount; cursor++) {
          texts[cursor] = new String(readBytes("biot", animTable[currentStage][0] + cursor));
        }
        cursor = 0;
        gameState = 2;
        break;
      case 2:
        // 打字阶段
        if (currentStage == 27) {
          stageMode = 2;
        }
        // Once every line of this segment is shown, a nonzero column 4 chains to another segment.
        // Otherwise control returns to the scene and state saved beforehand in effectA and
        // effectB.
        if ((animTable[currentStage][1] <= cursor)) {
          if (animTable[currentStage][4] != 0) {
            // Column 4 is a relative offset. Stage 10 with an offset of 2 continues at stage 12
            // and reloads its text in state 1.
            currentStage += animTable[currentStage][4];
            gameState = 1;
            break;
          }
          clearObjectTable();
          clearSelection();
          nextScene = effectA;
          gameState = effectB;
          setLabel(1, "菜单");
          setLabel(2, "射绳");
          break;
        }
        showText(texts[cursor], 0);
        // 指针动画
        if (animTable[currentStage][2] != -1) {
          objectStates[112][0] = 1;
          objectStates[112][4] = animTable[currentStage][2];
        } else {
          objectStates[112][0] = 0;
        }
        // 标记此段已显示
        animTable[currentStage][6] = 1;
        if (isPressed(keyDown2)) {
          cursor++;
          gameState = 2;
          queueKey(8, 0);
        }
        break;
      default:
        break;
    }

  }

  /*===== 舞台状态机：背包变更 =====*/
  private void updateStageBag() {
    switch (gameState) {
      case 0:
        setLabel(1, null);
        setLabel(2, null);
        for (cursor = 0; cursor < 2; cursor++) {
          texts[cursor] = new String(readBytes("biot", 72 + cursor));
        }
        showText(texts[0], 0);
        gameState = 1;
        moveCursor(4, 0);
        break;
      case 1:
        loadObjectTable(loadObjectBytes("biob", 269));
        // 设置target的描述位置
        objectStates[100][12] = 4 + 64 + 14;
        objectStates[101][12] = 4 + 64 + 14 + screenGraphics.getFont().getHeight();
        objectStates[102][12] = 4 + 64 + 14 + screenGraphics.getFont().getHeight() * 2;
        // 输出介绍文字
        showText(texts[1], 13);
        // String.valueOf turns a null label into the text "null".
        labels[13] = new StringBuffer(String.valueOf(labels[13])).append(charTable[inventorySlot]).append(labels[14]).toString();
        // codes holds three bytes per slot. Slot 2 starts at index 6. A first byte of -1 means no
        // picture, and the next two bytes pick the cooldownTable row and column.
        cursor = (inventorySlot) * 3;
        //   如果处理过那么就不用再出现图了
        if (((eventFlags[inventorySlot] & 1) == 0) && (codes[cursor] != -1)) {
          labels[16] = new StringBuffer(String.valueOf(labels[16])).append(labels[inventorySlot]).toString();
          objectStates[102][0] = 1;
          cooldownTable[codes[cursor + 1]][codes[cursor + 2]] = 1;
        }
        // 文字水平居中
        objectStates[100][11] = (240 - screenGraphics.getFont().stringWidth(labels[objectStates[100][4]])) / 2;
        // Gold grows by 10 on every visit, even repeated ones, and is capped at 300.
        gold +=10;
        if (gold > 300) {
          gold = 300;
        };
        // Bit 0 marks the slot as handled, so the picture and cooldown mark are skipped next time.
        eventFlags[inventorySlot] |= 1;
        refreshHud();
        // 进入等待按键状态
        gameState = 3;
        break;
      case 3:
        if (isPressed(keyDown2)) {
           // Slot 9 first routes into the unseen stage 15 text, then resumes scene 3 at state 15
           // through effectA and effectB.
           if ((inventorySlot == 9) && (animTable[15][6] == 0)) {
              currentStage = 15;
              nextScene = 4;
              gameState = 10;
              effectA = 3;
              effectB = 15;
            } else {
              nextScene = 3;
              gameState = 15;
            }
            advanceStage();
          queueKey(8, 0);
        }
        break;
      default:
        break;
    }

  }
}
