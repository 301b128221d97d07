import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable
{
  public MidiPlayer menu = new MidiPlayer(6, menuLabels);
  public Bionic bionic;
  private static int[][] objectStates;
  public static byte[] keyBuffer;
  private static int cursorX;
  private static int actorType;
  private static int cellIndex;
  private static int actorKind;
  boolean running2;
  public static int keyState;
  static int frameCount2;
  byte[] codes;
  public static int frame;
  public static int flagMaskK;
  public static int flagMaskL;
  public static int flagMaskM;
  public static int flagMaskN;
  private static int bagIndex;
  private static byte[] eventFlags;
  private static int stageId;
  private static byte[][] actionTable;
  private static int[] keyCollected;
  private static int pauseState;
  private static int playerX;
  private static int playerY;
  private static int actionFlags;
  private static int cooldown2;
  private static int coinCount;
  private static int gold;
  private static int power;
  private static int fadeAlpha;
  private static byte[][] cooldownTable;
  private static int healthCount;
  private static int[][] enemyStates;
  private static int gateOpen;
  private static short[] expTable;
  private static int actionKind;
  private static int animIndex;
  private static int missileCount;
  private static int enemyCount2;
  private static short[][] actorDefs;
  private static short[][] effectSheet;
  private static short[][] skillSlots;
  private static int[][] animTable2;
  private static int[][] animSlots;
  private static int[][] objLinks;
  public static int bitD;
  public static int keyFire;
  public static int bitF;

  private void updateRecoil()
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

  private void applyPickup(int paramInt)
  {
    int i = animTable2[paramInt][2];

    if (i == 57) {
      gold += 1;
      if (gold > 300) gold = 300;
    }
    if (i == 58) {
      coinCount += 1;
      if (coinCount > 9) coinCount = 9;
      // Records the collection so loadObject will not respawn this coin in the bag.
      eventFlags[bagIndex] = (byte)(eventFlags[bagIndex] | 0x2);
    }
    if (i == 59) {
      cooldown2 = 80;
      gateOpen = 1;
    }
    if (i == 61) cooldownTable[1][1] = 1;
    if (i == 66) cooldownTable[0][4] = 1;
    if (i == 68) cooldownTable[3][1] = 1;
    if (i == 69) fadeAlpha = (power + 2);
    // Types 74..76 map to columns 1..3 of row 2.
    if ((i == 74) || (i == 75) || (i == 76))
      cooldownTable[2][(animTable2[paramInt][2] - 73)] = 1;
    // 512 marks the pickup as taken; updateTriggers then deactivates it once off screen and its
    // column 11 is not positive.
    animTable2[paramInt][3] = 512;
    scheduleEvent(11, 0);
  }

  private void resetCombo()
  {
    if (actionFlags != 0) {
      // State 32 becomes 128; states containing bits 0x20000 or 0x80 are kept; anything else
      // returns to 1.
      if (pauseState == 32) {
        pauseState = 128;
      }
      else if ((pauseState & 0x20080) == 0) {
        pauseState = 1;
      }
      actionFlags = 0;
      actionKind = 0;
      animIndex = 0;
      missileCount = 1;
      objectStates[91][0] = 0;
    }
  }

  private void updateTriggers(int paramInt1, int paramInt2)
  {
    // Covers the enemyCount2 level actors plus the five spare slots that spawnChild fills.
    for (int i = 0; i < enemyCount2 + 5; i++) {
      int j = actorDefs[animTable2[i][2]][1];
      actorType = 0;
      if (animTable2[i][16] == 2) {
        cursorX = effectSheet[i][6];
        // Trigger type 2 activates once the player position falls inside the slot rectangle
        // [x0..x2] x [y1..y3]; actorType = 1 keeps it from being culled in the same pass.
        if ((objectStates[92][11] >= skillSlots[cursorX][0]) && 
          (objectStates[92][11] <= skillSlots[cursorX][2]) && 
          (objectStates[92][12] >= skillSlots[cursorX][1]) && 
          (objectStates[92][12] <= skillSlots[cursorX][3]) && 
          (animTable2[i][0] == 0)) {
          animTable2[i][0] = 1;
          animTable2[i][3] = 1024;
          actorType = 1;
        }
      }
      if (animTable2[i][0] == 1)
      {
        // Off-screen test against a 240x210 view with a 50 margin on the sides and bottom but none
        // above. Actors flagged in actorDefs column 17 are never deactivated this way.
        if (((animTable2[i][8] < paramInt1 - 50) || 
          (animTable2[i][8] > paramInt1 + 240 + 50) || 
          (animTable2[i][9] < paramInt2) || 
          (animTable2[i][9] > paramInt2 + 210 + 50)) && 
          (actorDefs[animTable2[i][2]][17] == 0) && 
          (actorType == 0)) {
          if (animTable2[i][16] == 2) {
            animTable2[i][0] = 0;
          }
          if ((animTable2[i][2] == 57) || (animTable2[i][2] == 28)) {
            animTable2[i][0] = 0;
          }
          if (((animTable2[i][3] & 0x300) != 0) && (animTable2[i][11] <= 0)) {
            animTable2[i][0] = 0;
          }
          // Only actors currently shown (column 1 set) have their cells hidden, so cells are
          // cleared once per exit, not every frame.
          if ((actorDefs[animTable2[i][2]][17] != 0) || 
            (animTable2[i][1] == 0))
            continue;
          animTable2[i][1] = 0;
          for (int k = 0; k < j; k++) {
            cellIndex = animTable2[i][(4 + k)];
            objectStates[cellIndex][0] = 0;
          }
        }
        else
        {
          // Type 33 uses a tighter margin (20 sides, 30 below) and marks its link with 99 while
          // near the edge.
          if ((animTable2[i][2] == 33) && 
            ((animTable2[i][8] < paramInt1 - 20) || 
            (animTable2[i][8] > paramInt1 + 240 + 20) || 
            (animTable2[i][9] < paramInt2) || 
            (animTable2[i][9] > paramInt2 + 210 + 30))) {
            objLinks[i][3] = 99;
          }

          // Cells are made visible only on the transition from hidden to shown.
          if (animTable2[i][1] != 0) continue;
          animTable2[i][1] = 1;
          if ((animTable2[i][2] == 55) && 
            (bagIndex != 12)) {
            animTable2[i][3] = 1024;
          }
          for (int k = 0; k < j; k++) {
            cellIndex = animTable2[i][(4 + k)];
            objectStates[cellIndex][0] = 1;
            // Kind 3 actors start their cells at frame 2; all others at frame 0.
            if (actorDefs[animTable2[i][2]][0] == 3)
              objectStates[cellIndex][1] = 2;
            else
              objectStates[cellIndex][1] = 0;
          }
        }
      }
      else if (animTable2[i][1] != 0) {
        animTable2[i][1] = 0;
        if (animTable2[i][2] == 57) {
          animTable2[i][0] = 0;
        }
        for (int k = 0; k < j; k++) {
          cellIndex = animTable2[i][(4 + k)];
          objectStates[cellIndex][0] = 0;
        }
      }
    }
  }

  private void loadObject(int paramInt)
  {
    short s = effectSheet[paramInt][0];
    if (effectSheet[paramInt][5] == 3) {
      animTable2[paramInt][0] = 0;
    }
    else if (effectSheet[paramInt][5] == 2) {
      animTable2[paramInt][0] = 0;
    }
    else animTable2[paramInt][0] = 1;

    animTable2[paramInt][2] = s;
    if (effectSheet[paramInt][5] == 0) {
      animTable2[paramInt][3] = effectSheet[paramInt][1];
    }
    else if (animTable2[paramInt][2] == 1) {
      animTable2[paramInt][3] = 2048;
    }
    else {
      animTable2[paramInt][3] = 1024;
    }
    animTable2[paramInt][8] = effectSheet[paramInt][2];
    animTable2[paramInt][9] = effectSheet[paramInt][3];
    animTable2[paramInt][10] = effectSheet[paramInt][4];
    animTable2[paramInt][11] = actorDefs[s][7];
    animTable2[paramInt][14] = actorDefs[s][14];
    animTable2[paramInt][16] = effectSheet[paramInt][5];
    animTable2[paramInt][17] = effectSheet[paramInt][8];

    // Type 58 stays hidden once bit 0x2 of this bag's event flags is set, which applyPickup sets
    // on collection.
    if ((s == 58) && ((eventFlags[bagIndex] & 0x2) != 0)) {
      animTable2[paramInt][0] = 0;
    }
    // Items 60..76 (except 69) are suppressed when their cooldownTable entry, found through
    // actionTable, is already set, so collected items do not respawn.
    int i = 60;
    while (i <= 76) {
      if ((s == i) && (s != 69)) {
        actorType = (s - 60);
        if (cooldownTable[actionTable[actorType][0]][actionTable[actorType][1]] != 0)
        {
          animTable2[paramInt][0] = 0;
        }
      }
      i++;
    }
    if (((stageId == 15) || (stageId == 18)) && ((eventFlags[bagIndex] & 0x4) != 0) && 
      (animTable2[paramInt][2] == 34))
    {
      // This clears the entry indexed by cursorX, not paramInt.
      animTable2[cursorX][0] = 0;
    }

    if ((stageId == 40) && (keyCollected[0] == 1) && (animTable2[paramInt][2] == 7))
    {
      animTable2[cursorX][0] = 0;
    }

    if ((stageId == 45) && (keyCollected[1] == 1) && (animTable2[paramInt][2] == 7))
    {
      animTable2[cursorX][0] = 0;
    }
  }

  private void spawnChild(int paramInt)
  {
    // Only the five spare slots after the level actors are used; when all are busy nothing spawns.
    for (int i = enemyCount2; i < enemyCount2 + 5; i++) {
      if (animTable2[i][0] == 0) {
        animTable2[i][0] = 1;
        animTable2[i][8] = animTable2[paramInt][8];
        animTable2[i][9] = animTable2[paramInt][9];
        animTable2[i][3] = 1024;
        break;
      }
    }
  }

  /**
   * Manhattan distance, not Euclidean.
   */
  private int distanceToPlayer(int paramInt)
  {
    return Math.abs(objectStates[92][11] - animTable2[paramInt][8]) + 
      Math.abs(objectStates[92][12] - animTable2[paramInt][9]);
  }

  private void refreshHud()
  {
    cursorX = 4;
    while (cursorX <= 38) {
      objectStates[cursorX][0] = 1;
      cursorX++;
    }
    // Slots 26..37 are the item icons; they are turned off here and re-enabled below only for
    // items held in cooldownTable.
    cursorX = 26;
    while (cursorX < 38) {
      objectStates[cursorX][0] = 0;
      cursorX++;
    }
    // Digit sprites start at frame 51, so 51 + d shows digit d. With gold = 247: hundreds 2, tens
    // (247 - 200) / 10 = 4, units 247 - 240 = 7.
    objectStates[5][4] = (51 + coinCount);
    objectStates[6][4] = (51 + gold / 100);
    objectStates[7][4] = (51 + (gold - gold / 100 * 100) / 10);
    objectStates[8][4] = (51 + gold - gold / 10 * 10);
    // Levels up while gold reaches the next threshold; stops at the last table entry. Gold is
    // capped at 300 elsewhere, so the break at 300 exits when the final threshold is met and power
    // can no longer rise; any other gold value at or above the last threshold with power maxed
    // would loop forever.
    while (gold >= expTable[power]) {
      if (power < expTable.length - 1) {
        power += 1;
        fadeAlpha = (power + 2);
      }
      if (gold == 300)
        break;
    }
    cursorX = expTable[power];
    objectStates[9][4] = (51 + cursorX / 100);
    objectStates[10][4] = (51 + (cursorX - cursorX / 100 * 100) / 10);
    objectStates[11][4] = (51 + cursorX - cursorX / 10 * 10);
    cursorX = 12;
    // Slots 12..21 form a ten-cell bar; the first fadeAlpha cells are lit. With fadeAlpha = 5,
    // slots 12..16 show.
    while (cursorX < 22) {
      if (cursorX < fadeAlpha + 12)
        objectStates[cursorX][0] = 1;
      else
        objectStates[cursorX][0] = 0;
      cursorX++;
    }
    cursorX = 0;
    while (cursorX < 4) {
      actorType = 0;
      while (actorType < 5) {
        if (cooldownTable[cursorX][actorType] != 0) {
          if (cursorX == 0) {
            objectStates[(26 + actorType)][0] = 1;
          }
          if (cursorX == 1) {
            objectStates[31][0] = 1;
            objectStates[31][4] = (67 + actorType);
          }
          if (cursorX == 2) {
            objectStates[32][0] = 1;
            objectStates[32][4] = (80 + actorType);
          }
          if (cursorX == 3) {
            objectStates[(33 + actorType)][0] = 1;
          }
        }
        actorType++;
      }
      cursorX++;
    }
    // Width grows by 20 per health unit plus a 5 margin; healthCount 3 gives 65.
    objectStates[38][11] = (healthCount * 20 + 5);
  }

  private int tickMovement(int paramInt)
  {
    int i = 0;
    animTable2[paramInt][19] -= 1;

    int j;
    // Probes 15 units ahead in the movement direction: a solid tile there returns 2; a missing
    // tile 15 above (no ledge) returns 3; timer expiry returns 1 and overrides both.
    if (objectStates[animTable2[paramInt][4]][14] < 0)
      j = (animTable2[paramInt][8] - 15);
    else {
      j = (animTable2[paramInt][8] + 15);
    }
    if (checkTile(j, animTable2[paramInt][9]) == 1)
      i = 2;
    else if (checkTile(j, animTable2[paramInt][9] - 15) != 1) {
      i = 3;
    }

    if (i != 0) {
      objectStates[animTable2[paramInt][4]][14] = 0;
      objectStates[animTable2[paramInt][4]][15] = 0;
    }

    if (animTable2[paramInt][19] <= 0) {
      objectStates[animTable2[paramInt][4]][14] = 0;
      objectStates[animTable2[paramInt][4]][15] = 0;
      i = 1;
    }
    return i;
  }

  private void setTimedVelocity(int paramInt1, int paramInt2, int paramInt3)
  {
    animTable2[paramInt1][19] = paramInt3;
    objectStates[animTable2[paramInt1][4]][14] = paramInt2;
  }

  private int tryDescend(int paramInt) {
    objectStates[animTable2[paramInt][4]][4] = (actorDefs[actorKind][2] + 8 + animTable2[paramInt][10]);
    animTable2[paramInt][19] -= 1;
    if (animTable2[paramInt][19] <= 0) {
      animTable2[paramInt][12] = 0;
      // The landing check runs only after the timer expires: no floor directly below and the cell
      // more than 5 below its anchor switches to falling (state 3).
      if ((checkTile(animTable2[paramInt][8], animTable2[paramInt][9] + 1) != 1) && 
        (objLinks[paramInt][2] + 5 < objectStates[animTable2[paramInt][4]][12]))
      {
        animTable2[paramInt][18] = 3;
        animTable2[paramInt][19] = 3;
        animTable2[paramInt][3] = 1;
        animTable2[paramInt][12] = 0;
        return 1;
      }
    }
    return 0;
  }

  private int tryStrike(int paramInt) {
    // Strikes only when the player is within 90 horizontally and below, and the actor stands on a
    // tile; the countdown then launches it upward at -800.
    if ((Math.abs(objectStates[animTable2[paramInt][4]][11] - objectStates[92][11]) < 90) && 
      (objectStates[animTable2[paramInt][4]][12] < objectStates[92][12]))
    {
      if (checkTile(objectStates[animTable2[paramInt][4]][11], 
        objectStates[animTable2[paramInt][4]][12] + 16) == 1)
      {
        if (animTable2[paramInt][19]-- <= 0) {
          animTable2[paramInt][3] = 8;
          animTable2[paramInt][12] = 2;
          animTable2[paramInt][18] = 15;
          objectStates[animTable2[paramInt][4]][14] = 0;
          objectStates[animTable2[paramInt][4]][15] = -800;
          animTable2[paramInt][19] = 15;
          return 1;
        }
      }
    }
    return 0;
  }

  private void resetSlot(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    objectStates[animTable2[paramInt1][paramInt2]][14] = 0;
    objectStates[animTable2[paramInt1][paramInt2]][15] = 0;
    if (paramInt3 != -1) objectStates[animTable2[paramInt1][paramInt2]][4] = paramInt3;
    if (paramInt4 != -1) objectStates[animTable2[paramInt1][paramInt2]][0] = paramInt4; 
  }

  private void pickFrame(int paramInt) {
    // Even counters show frame 2 and odd ones frame 1, giving a blink.
    if (animTable2[paramInt][18] % 2 == 0) {
      objectStates[animTable2[paramInt][4]][0] = 2;
    }
    else
    {
      objectStates[animTable2[paramInt][4]][0] = 1;
    }
  }

  private void assignTimedState(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Acts on the actor at cursorX; paramInt1 is ignored.
    animTable2[cursorX][19] = paramInt4;
    objectStates[animTable2[cursorX][4]][14] = paramInt2;
    objectStates[animTable2[cursorX][4]][15] = paramInt3;
  }

  private int tickTimer(int paramInt) {
    int i = 0;
    animTable2[paramInt][19] -= 1;
    if (animTable2[paramInt][19] <= 0) {
      objectStates[animTable2[paramInt][4]][14] = 0;
      objectStates[animTable2[paramInt][4]][15] = 0;
      i = 1;
    }
    return i;
  }

  private boolean isBlockedByHazard(int paramInt)
  {
    for (int i = 0; i < 5; i++) {
      if ((enemyStates[i][1] == 1) && 
        (Math.abs(enemyStates[i][3] - playerY) < 40)) {
        int j = animTable2[paramInt][8] - playerX;
        // True when a live hazard within 40 vertically moves toward this actor's side of the
        // player.
        if (((j > 0) && (objectStates[(86 + i)][14] > 0)) || (
          (j < 0) && (objectStates[(86 + i)][14] < 0)))
          return true;
      }
    }
    return false;
  }

  private int registerProjectile(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    int i = 0;
    // Takes the first free slot; returns 0 when all six are busy. Slot i drives display cell 80 +
    // i.
    while (i < animSlots.length)
    {
      if (animSlots[i][1] == 1) {
        i++;
      } else {
        animSlots[i][1] = 1;
        animSlots[i][0] = paramInt1;
        animSlots[i][6] = paramInt2;
        // Start and current positions begin equal.
        animSlots[i][4] = (animSlots[i][2] = paramInt3);
        animSlots[i][5] = (animSlots[i][3] = paramInt4);
        objectStates[(80 + i)][11] = paramInt3;
        objectStates[(80 + i)][12] = paramInt4;
        objectStates[(80 + i)][14] = paramInt5;
        objectStates[(80 + i)][15] = paramInt6;
        objectStates[(80 + i)][0] = 1;
        return 1;
      }
    }
    return 0;
  }

  static
  {
    GameCanvas.objectStates = new int[136][20];
    GameCanvas.keyBuffer = new byte[4];
    GameCanvas.keyState = 0;
    GameCanvas.flagMaskK = 131078;
    GameCanvas.flagMaskL = 524672;
    GameCanvas.flagMaskM = 65552;
    GameCanvas.flagMaskN = 262176;
    GameCanvas.bagIndex = 0;
    GameCanvas.eventFlags = new byte[20];
    GameCanvas.keyCollected = new int[2];
    GameCanvas.cooldownTable = new byte[4][5];
    GameCanvas.enemyStates = new int[5][8];
    GameCanvas.expTable = new short[9];
    GameCanvas.animTable2 = new int[60][27];
    GameCanvas.animSlots = new int[6][7];
    GameCanvas.objLinks = new int[60][4];
    GameCanvas.bitD = 262144;
    GameCanvas.keyFire = 1048576;
    GameCanvas.bitF = 1024;
  }
}
