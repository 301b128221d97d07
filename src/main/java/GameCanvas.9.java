import java.util.Timer;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    public MidiPlayer menu = new MidiPlayer(6, resourceNames);
    public Bionic bionic;
    public static Timer timer;
    private static int frameCounter;
    private static int nextScene;
    private static int gameState;
    private static int effectA;
    private static int effectB;
    // オブジェクトのステート
    private static int[][] objectStates = new int[136][20];
    private static int cooldown = 0;
    private static int cursorX;
    private static int actorType;
    private static int cellIndex;
    private static int actorKind;
    private static int[][] actionScripts = new int[84][];
    private static short[][] animTable;
    private static int bombCount;
    private static int stageId;
    private static int cameraZoom;
    private static short currentStage;
    private static int countdownTicks;
    private static int countdownSecs;
    private static int pauseState;
    private static int gaugeValue;
    private static int playerX;
    private static int playerY;
    private static int actionFlags;
    private static int cooldown2;
    private static int optionCursor;
    private static int fadeAlpha;
    private static int bombCount3;
    private static int gateOpen;
    private static int enemyCount2;
    private static short[][] actorDefs;
    private static short[][] effectSheet;
    private static int[][] animTable2 = new int[60][27];
    private static byte[] animData;
    private static short[][] animSheet;
    private static int[][] animSlots = new int[6][7];
    private static byte[][] animData2;
    private static int[][] objLinks = new int[60][4];
    static int[] scratch = new int[256];
    private static int viewX;
    private static int viewY;
    public static int step = 1;
    public static int gridSize = 16;
    public static int rangeLimit = 512;

    // Per-frame update of the game's objects: walks each active object, runs its type-specific
    // behaviour and script, and then ticks its actions.
    private void updateEntities() {
        // ユニット毎のループ
        for (cursorX = 0; cursorX < enemyCount2 + 5; cursorX++) {
            int[] obj = animTable2[cursorX];
            // A zero in obj[1] marks a free slot. Its state and link rows are not touched at all.
            if (obj[1] != 0) // 未使用はスキップ
            {
                // obj[4] holds the index of the first state row owned by this object. Further rows
                // follow in obj[5] onward and are ticked by the loop at the end.
                int[] objState = objectStates[obj[4]];
                int[] objLink = objLinks[cursorX];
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
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (actorKind == 43) {
                    objState[4] = actorDefs[actorKind][2] + 0;
                    objState[9] = -225;
                    objState[10] = -30;
                    // Once obj[11] reaches zero this kind runs a two-step exit. On the first frame
                    // it arms the next two objects with a 30-frame count, pushes the five after
                    // them into state 512 and sets objLink[3]. From then on it counts objLink[1]
                    // down and switches scene when it reaches zero. This writes rows cursorX + 1
                    // to cursorX + 7, so those slots must belong to this group.
                    if (obj[11] <= 0) {
                        objectStates[93][0] = 0;
                        if (objLink[3] == 0) {
                            animTable2[cursorX + 1][3] = 1;
                            objLinks[cursorX + 1][1] = 30;
                            animTable2[cursorX + 2][3] = 1;
                            objLinks[cursorX + 2][1] = 30;
                            objLink[3] = 1;
                            objLink[1] = 30;
                            animTable2[cursorX + 3][3] = 512;
                            animTable2[cursorX + 4][3] = 512;
                            animTable2[cursorX + 5][3] = 512;
                            animTable2[cursorX + 6][3] = 512;
                            animTable2[cursorX + 7][3] = 512;
                            cooldown2 = 51;
                        } else {
                            objLink[1]--;
                            if (objLink[1] <= 0) {
                                obj[0] = 0;
                                // The level is cleared and reset only after the countdown ends.
                                // The next scene is selected through stageId, nextScene and
                                // gameState set just before.
                                stageId = 8 * 6;
                                cameraZoom = 0;
                                nextScene = 2;
                                gameState = 0;
                                clearObjectTable();
                                resetLevel();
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
                                applyEffect(7, 0);
                            }
                        }
                    }
                }
                // Script-driven actors: copy the object's slots into scratch, run the script, copy them back
                if (obj[2] == 22) {
                    // The scripted actors all share one scratch layout. The object's 27 slots go
                    // to 10..36, its state row to 40..59, its link row to 80..83, the player
                    // position to 37/38, the base frame to 39 and the view origin to 84/85. The
                    // script addresses fields only by these offsets, so changing a copy offset or
                    // length breaks every script for that kind.
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[obj[2]]);
                    // Copy back only after the script returns, because it edits scratch in place.
                    // Any write made to obj, objState or objLink while the script runs would be
                    // overwritten here.
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    // The sprite lookup runs after the copy-back so it sees the frame the script
                    // just chose in objState[4]. The frame's distance from the kind's base frame
                    // indexes pairs in animData. For example, with animSheet start 100, base 10
                    // and frame 12, it reads animData[104] and animData[105] into slots 9 and 10.
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (actorKind == 23) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    // effectSheet is indexed by the object slot, not by the kind, so its rows line
                    // up with animTable2.
                    scratch[250] = effectSheet[cursorX][3];
                    // Slots 8/9 and 251..255 carry shared game values in and out of this kind's
                    // script. Each one is written back to its global after the script, so the
                    // script owns them for this call.
                    scratch[8] = gateOpen;
                    scratch[9] = objLink[3];
                    scratch[251] = fadeAlpha;
                    scratch[252] = pauseState;
                    scratch[253] = gaugeValue;
                    scratch[254] = optionCursor;
                    scratch[255] = objectStates[92][0];
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    // This runs after the bulk copy-back and takes scratch[9], not scratch[83]. A
                    // script that wants to change objLink[3] must write slot 9.
                    objLink[3] = scratch[9];
                    fadeAlpha = scratch[251];
                    pauseState = scratch[252];
                    gaugeValue = scratch[253];
                    optionCursor = scratch[254];
                    objectStates[92][0] = scratch[255];
                    bombCount = animSheet[actorKind][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (obj[2] == 27) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    // The next two objects are passed to the script at 126 and 163. Only their
                    // first 21 slots are copied, so the script cannot change slots 21..26 of those
                    // rows.
                    System.arraycopy(animTable2[cursorX + 1], 0, scratch, 126, 21);
                    System.arraycopy(animTable2[cursorX + 2], 0, scratch, 163, 21);
                    scratch[39] = actorDefs[actorKind][2];
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    System.arraycopy(scratch, 126, animTable2[cursorX + 1], 0, 21);
                    System.arraycopy(scratch, 163, animTable2[cursorX + 2], 0, 21);
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (obj[2] == 28) {
                    if (obj[3] == 0x400) {
                        objState[0] = 1;
                        objState[4] = actorDefs[actorKind][2] + 0;
                        obj[12] = 3;
                        obj[3] = 2;
                        // obj[17] is a relative slot offset to a linked object, and its position
                        // becomes the start point here. The offset must keep cursorX + obj[17]
                        // inside animTable2.
                        objState[11] = animTable2[cursorX + obj[17]][8];
                        objState[12] = animTable2[cursorX + obj[17]][9];
                        if (obj[10] == 0) {
                            // The horizontal velocity is ±700 (5 * 140), with its sign taken from
                            // the facing in obj[10]. The 10000 is passed unchanged as the duration
                            // argument.
                            setTimedVelocity(cursorX, -5 * 140, 10000);
                        } else {
                            setTimedVelocity(cursorX, 5 * 140, 10000);
                        }
                        obj[3] = 2;
                    } else if (obj[3] == 1) {
                        obj[0] = 0;
                        objState[0] = 2;

                    }
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (obj[2] == 29) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    System.arraycopy(animTable2[cursorX + 1], 0, scratch, 126, 21);
                    // The state row of the following object is looked up through its obj[4] and
                    // exposed at 147. Only 16 of its 20 values are copied each way.
                    System.arraycopy(objectStates[animTable2[cursorX + 1][4]], 0, scratch, 147, 16);
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[251] = objLink[3];
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    System.arraycopy(scratch, 126, animTable2[cursorX + 1], 0, 21);
                    System.arraycopy(scratch, 147, objectStates[animTable2[cursorX + 1][4]], 0, 16);
                    // The link flag travels through scratch[251], not through the link block. It
                    // is restored after the bulk copy so the script's value wins.
                    objLink[3] = scratch[251];
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }

                if (obj[2] == 30) {
                    if (obj[3] == 0x400) {
                        objState[0] = 1;
                        objState[4] = actorDefs[actorKind][2] + 0 + obj[10];
                        obj[12] = 2;
                        // The position comes from the previous slot, so this kind relies on the
                        // object before it being its anchor. Facing right (obj[10] = 1) shifts x
                        // by 15, from -8 to +7.
                        objState[12] = animTable2[cursorX - 1][9] + 5;
                        objState[11] = animTable2[cursorX - 1][8] - 8 + ((15) * obj[10]);
                        if (obj[10] == 0) {
                            assignTimedState(cursorX, -5 * 140, 5 * 140, 10000);
                        } else {
                            assignTimedState(cursorX, 5 * 140, 5 * 140, 10000);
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
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }

                if (obj[2] == 33) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = objectStates[92][11];
                    scratch[38] = objectStates[92][12];
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[237] = actionFlags;
                    scratch[249] = effectSheet[cursorX][2];
                    scratch[250] = effectSheet[cursorX][3];
                    scratch[251] = bombCount3;
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    // This kind's script may move the object in row 92. Its position comes in
                    // through 37/38 and goes back out here.
                    objectStates[92][11] = scratch[37];
                    objectStates[92][12] = scratch[38];
                    bombCount3 = scratch[251];
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (obj[2] == 37) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[86] = frameCounter;
                    scratch[249] = effectSheet[cursorX][2];
                    scratch[250] = effectSheet[cursorX][3];
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (obj[2] == 38) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = objectStates[92][11];
                    scratch[38] = objectStates[92][12];
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[237] = actionFlags;
                    scratch[238] = pauseState;
                    scratch[249] = effectSheet[cursorX][2];
                    scratch[250] = effectSheet[cursorX][3];
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    pauseState = scratch[238];
                    objectStates[92][11] = scratch[37];
                    objectStates[92][12] = scratch[38];
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (obj[2] == 41) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    // The object's second state row (obj[5]) is exposed at 60..79 so the script
                    // can drive both rows.
                    System.arraycopy(objectStates[obj[5]], 0, scratch, 60, 20);
                    System.arraycopy(animTable2[cursorX + 1], 0, scratch, 126, 21);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[86] = frameCounter;
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    System.arraycopy(scratch, 60, objectStates[obj[5]], 0, 20);
                    System.arraycopy(scratch, 126, animTable2[cursorX + 1], 0, 21);
                }
                if (obj[2] == 78) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    // The linked object chosen by obj[17] is read into scratch at 89 but never
                    // copied back, so the script only reads it.
                    System.arraycopy(animTable2[cursorX + obj[17]], 0, scratch, 89, 21);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (obj[2] == 44) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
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
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }

                if (obj[2] == 51) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[86] = frameCounter;
                    scratch[88] = animTable[36][6];
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                if (obj[2] == 52) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[86] = frameCounter;
                    scratch[87] = animTable[26][6];
                    scratch[88] = animTable[36][6];
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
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
                        resetSlot(cursorX, 4, actorDefs[actorKind][2], 1);
                        objState[9] = -9;
                        objState[10] = 14;
                    } else if (obj[3] == 0x200) {
                        objState[0] = 0;
                        obj[0] = 0;
                    }
                }
                if (obj[2] == 57) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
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
                            currentStage = (4 * 7);
                            effectA = 2;
                            effectB = 3;
                            nextScene = 8;
                            gameState = 0;
                            resetLevel();
                            objLink[3] = 1;
                        } else if (objLink[3] == 1) {
                            animTable2[cursorX + 1][3] = 1;
                            objLinks[cursorX + 1][1] = 30;
                            animTable2[cursorX + 2][3] = 1;
                            objLinks[cursorX + 2][1] = 30;
                            objLink[3] = 2;
                            objLink[1] = 30;
                            cooldown2 = 51;
                        } else {
                            objLink[1]--;
                            if (objLink[1] <= 0) {
                                obj[0] = 0;
                                stageId = 8 * 6 + 1;
                                cameraZoom = 0;
                                countdownSecs = 60;
                                countdownTicks = 1;
                                cooldown = 0;
                                nextScene = 2;
                                gameState = 0;
                            }
                        }
                    }
                }

                if (obj[2] == 79) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    System.arraycopy(objectStates[obj[5]], 0, scratch, 60, 20);
                    System.arraycopy(animTable2[cursorX + obj[17]], 0, scratch, 89, 21);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    System.arraycopy(scratch, 60, objectStates[obj[5]], 0, 20);
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                    // The second state row is re-resolved with the same base frame as the first.
                    // Both rows therefore share this kind's animSheet entry.
                    bombCount = animSheet[obj[2]][0] + ((objectStates[obj[5]][4] - actorDefs[actorKind][2]) * 2);
                    objectStates[obj[5]][9] = animData[bombCount];
                    objectStates[obj[5]][10] = animData[bombCount + 1];
                }
                if (obj[2] == 80) {
                    System.arraycopy(obj, 0, scratch, 10, 27);
                    System.arraycopy(objState, 0, scratch, 40, 20);
                    System.arraycopy(objLink, 0, scratch, 80, 4);
                    System.arraycopy(animTable2[cursorX + obj[17]], 0, scratch, 89, 21);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = actorDefs[actorKind][2];
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[obj[2]]);
                    System.arraycopy(scratch, 10, obj, 0, 27);
                    System.arraycopy(scratch, 40, objState, 0, 20);
                    System.arraycopy(scratch, 80, objLink, 0, 4);
                    bombCount = animSheet[obj[2]][0] + ((objState[4] - actorDefs[actorKind][2]) * 2);
                    objState[9] = animData[bombCount];
                    objState[10] = animData[bombCount + 1];
                }
                // アクティブアクターの処理
                for (actorType = 0; actorType < actorDefs[actorKind][1]; actorType++) {
                    updateActor(obj[4 + actorType]);
                }
                // Counts down to zero and stops there, so it never goes negative.
                if (obj[18] != 0) {
                    obj[18]--;
                }
            }
        }

        // アニメーションのエントリ毎のループ
        for (cursorX = 0; cursorX < animSlots.length; cursorX++) {
            // Animation slot i drives state row 80 + i. The six slots use rows 80..85, so objects
            // must not be given those rows.
            actorType = 80 + cursorX;
            cellIndex = animSlots[cursorX][0];
            // animSlots[i][6] is the current frame step, added to 1 to pick the cell's frame
            // column.
            objectStates[actorType][4] = animData2[cellIndex][1 + animSlots[cursorX][6]];
            objectStates[actorType][9] = animData2[cellIndex][3];
            objectStates[actorType][9] = animData2[cellIndex][4];
            updateActor(actorType);
        }
    }
}
