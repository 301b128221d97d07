import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable
{
	public MidiPlayer menu = new MidiPlayer(6, trackNames);
	public Bionic bionic;

	private static int frameCounter;//帧计数器
	private static int nextScene;//下一交互区域
	private static int gameState;//游戏状态
	/**
	 * 136 object records of 20 ints each. Slot 92 is the object that other actors follow, and slot
	 * 93 is used by the guardian for its blinking effect.
	 */
	private static int[][] objectStates = new int[136][20];//游戏物件

	private static int cursorX;
	private static int actorType;
	private static int cellIndex;
	private static int actorKind;//当前操作演员类型

	private static Random random;
	/**
	 * Indexed by actor kind, so kinds 0..83 are valid.
	 */
	private static int[][] actionScripts = new int[84][];//行为动作脚本
	static int frameCount2;//帧计数器2
	byte[] codes;
	public static int flagMaskK = 131078;
	public static int flagMaskL = 524672;
	private static int bombCount;
	private static int stageId;//当前关卡ID
	private static short bossHp;
	private static short[][] bulletPaths;
	private static int[] keyCollected = new int[2];

	private static int pauseState;

	private static int bombCount2;
	private static int playerX;
	private static int playerY;
	private static int actionFlags;
	private static int cooldown2;//冷却2
	private static int continueCount;//续关次数
	private static int fadeTimer;//淡入
	private static int enemyCount2;
	private static short[][] actorDefs;
	private static short[][] effectSheet;
	/**
	 * One row of 27 ints per active slot. [1] marks the slot as live, [2] holds the kind, [3] the
	 * state, [4] the object index and [17] the offset to a linked slot.
	 */
	private static int[][] animTable2 = new int[60][27];//动画表
	private static byte[] animData;
	private static short[][] animSheet;
	private static short[] layoutOffsets = new short[18];
	private static int[][] objLinks = new int[60][4];
	/**
	 * Shared by all scripts. Its content is valid only between the copy-in and copy-out around a
	 * single executeScript call.
	 */
	static int[] scratch = new int[256];//脚本执行时的数据交换区
	private static int viewX;
	private static int viewY;
	private static int mapWidth;
	private static int mapHeight2;
	public static int keyFire = 1048576;
	public static int bitG = 2048;
	public static int bitQ = 512;

	//逐个更新活动演员：把状态拷入交换区，执行行为脚本，再拷回
	private void updateObjects()
    {
        int prevState;
        int tile;
        int childOffset;
        int[] anim;
        int objIndex;
        int[] obj;
        prevState = 0;
        // cursorX is a static field, not a local, so helpers called inside the loop such as
        // resetSlot and distanceToPlayer see the slot being updated. The loop covers enemyCount2 +
        // 5 slots, and every slot in that range must have rows in animTable2, objLinks and
        // effectSheet.
        for(cursorX = 0; cursorX < enemyCount2 + 5; cursorX++)
        {
            anim = animTable2[cursorX];
            if(anim[1] != 0)
            {
                objIndex = anim[4];
                obj = (objectStates[objIndex]);
                int link[] = objLinks[cursorX];
                actorKind = anim[2];
                prevState = anim[3];
                if(anim[2] == 3)
                {
                    // Layout of the exchange area that the scripts rely on: anim goes to 10..36,
                    // obj to 40..59, a partner object to 60..79, link to 80..83, the target
                    // position to 37/38, the base frame to 39, and the view origin to 84/85.
                    // Moving any of these offsets breaks every script.
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    // Only the ranges copied back afterwards survive the script. Anything else a
                    // script writes into scratch is dropped, or is overwritten by the next slot.
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    // Looks up the frame's draw offset pair in animData. Example: if
                    // animSheet[kind][0] is 100 and obj[4] is 3 past the base frame, the index is
                    // 106, so obj[9] and obj[10] take animData[106] and animData[107].
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    obj[10] = (animData[bombCount + 1]);
                }
                if(anim[2] == 6)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    // Only the first 21 entries of the next slot are exposed, at 126..146. Entries
                    // 21..26 of that slot are neither read nor restored.
                    System.arraycopy(animTable2[cursorX + 1], 0, scratch, 126, 21);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 126, animTable2[cursorX + 1], 0, 21);
                }
                if(anim[2] == 7)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    // anim[17] is a slot offset to a linked child, not an absolute index.
                    childOffset = anim[17];
                    // Only 16 entries of the child's object state are exposed, at 110..125. They
                    // are read-only here and are never copied back.
                    System.arraycopy((objectStates[(animTable2[cursorX + childOffset][4])]), 0, scratch, 110, 16);
                    // Kind 7 targets the object in slot 92 rather than the player. Of that target,
                    // only x (scratch[37]) is written back.
                    scratch[37] = (objectStates[92][11]);
                    scratch[38] = (objectStates[92][12]);
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[86] = frameCounter;
                    scratch[255] = stageId;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    objectStates[92][11] = scratch[37];
                }
                if(anim[2] == 8)
                {
                    if(anim[3] == 1)
                    {
                        anim[12] = 1;
                        anim[3] = 2;
                        resetSlot(cursorX, 4, actorDefs[actorKind][2], 1);
                        obj[9] = -15;
                        obj[10] = 30;
                        anim[15] = 0;
                    } else
                    if(anim[3] == 2)
                    {
                        // Input is ignored while either bit of mask 0x18000 in actionFlags is set,
                        // and also while anim[15] is clear. anim[15] is cleared again at the end
                        // of every frame, so it has to be set anew each frame.
                        if(anim[15] != 0 && (actionFlags & 0x18000) == 0)
                        {
                            // The object only follows input while slot 92 is within 9 pixels
                            // horizontally. Its y is then mirrored into slot 92 so that both move
                            // together.
                            if(Math.abs(obj[11] - objectStates[92][11]) < 9)
                            {
                                if(isHeld(flagMaskK) && probeTile(obj[11], obj[12] - 30) == 1)
                                {
                                    obj[12] -= 6;
                                    objectStates[92][12] = obj[12];
                                }
                                if(isHeld(flagMaskL) && pauseState != 256)
                                {
                                    obj[12] += 6;
                                    if(probeTile(obj[11], obj[12]) == 4)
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
                        resetSlot(cursorX, 4, actorDefs[actorKind][2], 1);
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
                        tile = probeTile(obj[11], obj[12] + 15);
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
                        resetSlot(cursorX, 4, actorDefs[actorKind][2], 0);
                    }
                }
                if(anim[2] == 10 || anim[2] == 83)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    obj[10] = (animData[bombCount + 1]);
                }
                if(anim[2] == 11)
                {
                    if(anim[3] == 1)
                    {
                        // On stages 42 and 46 the guardian stays inactive once the matching key
                        // flag in keyCollected has been set.
                        if(stageId == 42 && keyCollected[0] == 1 || stageId == 46 && keyCollected[1] == 1)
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
                                link[1] = ((int) link[1] - 1);
                                if(link[1] < 0)
                                {
                                    link[1] = 55;
                                    link[3] = Math.abs(random.nextInt() % 3);
                                    // Each pattern holds 6 entries in layoutOffsets, one velocity
                                    // pair per projectile. Pattern 2 reads entries 12..17, so
                                    // layoutOffsets must keep at least 18 entries.
                                    registerProjectile(2, 0, anim[8] - 45, anim[9] - 60, (layoutOffsets[6 * link[3]]), (layoutOffsets[6 * link[3] + 1]));
                                    registerProjectile(2, 0, anim[8] - 45, anim[9] - 60, (layoutOffsets[6 * link[3] + 2]), (layoutOffsets[6 * link[3] + 3]));
                                    registerProjectile(2, 0, anim[8] - 45, anim[9] - 60, (layoutOffsets[6 * link[3] + 4]), (layoutOffsets[6 * link[3] + 5]));
                                }
                            }
                        }
                    } else
                    if(anim[3] == 256)
                    {
                        if(stageId == 42 && keyCollected[0] == 1 || stageId == 46 && keyCollected[1] == 1)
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
                                    objectStates[93][7] = 240;
                                    objectStates[93][8] = 210;
                                    spawnEffect(7, 0);
                                }
                            } else
                            {
                                anim[3] = 1;
                            }
                            // When anim[11] reaches 0 or less, the two slots right after this one
                            // are restarted at state 1 with a 30-frame timer, and cooldown2 is set
                            // to 51. Both child slots must exist at cursorX + 1 and cursorX + 2.
                            if(anim[11] <= 0)
                            {
                                anim[3] = 512;
                                anim[18] = 30;
                                int firstChild = cursorX + 1;
                                animTable2[firstChild][3] = 1;
                                int secondChild = cursorX + 2;
                                objLinks[cursorX + 1][1] = 30;
                                animTable2[secondChild][3] = 1;
                                objLinks[cursorX + 2][1] = 30;
                                cooldown2 = 51;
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
                                keyCollected[0] = 1;
                            else
                            if(stageId == 46)
                                keyCollected[1] = 1;
                            else
                            {
                                finishStage();
                                nextScene = 7;
                                gameState = 0;
                            }
                        }
                    }
                }
                if(anim[2] == 54)
                {
                    actorType = anim[3];
                    // Kind 54 is hidden (resetSlot with 2) when its bullet path entry 8 is zero or
                    // the boss has no hp left.
                    if(bulletPaths[actorType][8] == 0 || bossHp == 0)
                    {
                        resetSlot(cursorX, 4, -1, 2);
                    } else
                    {
                        resetSlot(cursorX, 4, actorDefs[actorKind][2], 1);
                        obj[9] = -11;
                        obj[10] = 9;
                    }
                } else
                if(anim[2] == 55)
                {
                    if(anim[3] == 1024)
                    {
                        anim[12] = 1;
                        resetSlot(cursorX, 4, -1, 1);
                        obj[5] = 0;
                        obj[7] = 0;
                        obj[8] = 30;
                        obj[9] = 15;
                        actorType = anim[17];
                        // Walks the chain of linked slots through their anim[17] offsets, each
                        // offset relative to the slot before it. Every member is set to 2048 and
                        // deactivated. The walk stops at the first member whose offset is 0 or
                        // negative.
                        for(cellIndex = cursorX; actorType > 0; ){
                            animTable2[cellIndex + actorType][3] = 2048;
                            animTable2[cellIndex + actorType][0] = 0;
                            (objectStates[animTable2[cellIndex + actorType][4]])[0] = 0;
                            actorType = animTable2[cellIndex + actorType][17];
                            cellIndex += actorType;
                        }
                        // The sequence starts only when the player is within 100 units.
                        if(distanceToPlayer(cursorX) < 100)
                            anim[3] = 4096;
                    } else
                    if(anim[3] == 4)
                    {
                        anim[12] = 1;
                        resetSlot(cursorX, 4, -1, 1);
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
                            animTable2[cursorX + anim[17]][3] = 1024;
                            animTable2[cursorX + anim[17]][0] = 1;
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
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    // anim[5] is an absolute index into objectStates for a second object owned by
                    // this slot. It is copied in and out, and its frame offsets are looked up
                    // against the same base frame.
                    System.arraycopy((objectStates[(anim[5])]), 0, scratch, 60, 20);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 60, (objectStates[(anim[5])]), 0, 20);
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    obj[10] = (animData[bombCount + 1]);
                    bombCount = (animSheet[anim[2]][0] + ((objectStates[(anim[5])][4]) - actorDefs[actorKind][2]) * 2);
                    (objectStates[(anim[5])])[9] = (animData[bombCount]);
                    (objectStates[(anim[5])])[10] = (animData[bombCount + 1]);
                }
                if(anim[2] == 1)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scratch, 60, 20);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[86] = frameCounter;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 60, (objectStates[(anim[5])]), 0, 20);
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    obj[10] = (animData[bombCount + 1]);
                    bombCount = (animSheet[anim[2]][0] + ((objectStates[(anim[5])][4]) - actorDefs[actorKind][2]) * 2);
                    (objectStates[(anim[5])])[9] = (animData[bombCount]);
                    (objectStates[(anim[5])])[10] = (animData[bombCount + 1]);
                }
                if(anim[2] == 31 || anim[2] == 32)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    if(anim[2] == 31)
                        System.arraycopy((objectStates[(anim[5])]), 0, scratch, 60, 20);
                    else
                    {
                        System.arraycopy(animTable2[cursorX + anim[17]], 0, scratch, 89, 21);
                        System.arraycopy((objectStates[(animTable2[cursorX + anim[17]][4])]), 0, scratch, 110, 16);
                    }
                    System.arraycopy(link, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[86] = frameCounter;
                    scratch[237] = bombCount2;
                    scratch[249] = mapWidth * 15;
                    scratch[250] = mapHeight2 * 15;
                    // Kinds 31 and 32 share script 31. For kind 32, the linked child at anim[17]
                    // is exposed at 89 and 110 but is read-only. The map size in pixels (tiles
                    // times 15) goes to 249/250.
                    executeScript(actionScripts[31]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    if(anim[2] == 31)
                        System.arraycopy(scratch, 60, (objectStates[(anim[5])]), 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                }
                if(anim[2] == 42)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy((objectStates[(anim[5])]), 0, scratch, 60, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[251] = (objectStates[92][11]);
                    scratch[252] = (objectStates[92][12]);
                    scratch[39] = (actorDefs[actorKind][2]);
                    // Kind 42 drives the four slots that follow it, so those slots must belong to
                    // it. The script can also move the player and slot 92, which is why
                    // playerX/playerY and slot 92 are written back.
                    scratch[241] = animTable2[cursorX + 4][3];
                    scratch[242] = (objLinks[cursorX + 1][1]);
                    scratch[243] = (objLinks[cursorX + 2][1]);
                    scratch[244] = (objLinks[cursorX + 3][1]);
                    scratch[245] = (objLinks[cursorX + 4][1]);
                    scratch[255] = pauseState;
                    System.arraycopy(animTable2[cursorX + 1], 0, scratch, 126, 21);
                    System.arraycopy(animTable2[cursorX + 2], 0, scratch, 163, 21);
                    System.arraycopy(animTable2[cursorX + 3], 0, scratch, 200, 21);
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 60, (objectStates[(anim[5])]), 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 126, animTable2[cursorX + 1], 0, 21);
                    System.arraycopy(scratch, 163, animTable2[cursorX + 2], 0, 21);
                    System.arraycopy(scratch, 200, animTable2[cursorX + 3], 0, 21);
                    playerX = (scratch[37]);
                    playerY = (scratch[38]);
                    objectStates[92][11] = scratch[251];
                    objectStates[92][12] = scratch[252];
                    animTable2[cursorX + 4][3] = scratch[241];
                    objLinks[cursorX + 1][1] = (scratch[242]);
                    objLinks[cursorX + 2][1] = (scratch[243]);
                    objLinks[cursorX + 3][1] = (scratch[244]);
                    objLinks[cursorX + 4][1] = (scratch[245]);
                    // link[2] == 1 from the script starts the fade and resets the combo.
                    if(link[2] == 1)
                    {
                        fadeTimer = 1;
                        resetCombo();
                    }
                } else
                if(anim[2] == 81)
                {
                    if(anim[3] == 1)
                    {
                        // Kind 81 shows two adjacent frames: the base frame, and base + 1 on the
                        // partner object.
                        obj[4] = (actorDefs[actorKind][2] + 0);
                        (objectStates[(anim[5])])[4] = ((int) (actorDefs[actorKind][2] + 1));
                        (objectStates[(anim[5])])[11] = (obj[11]);
                        (objectStates[(anim[5])])[12] = (obj[12]);
                        obj[0] = 2;
                        (objectStates[(anim[5])])[0] = 2;
                        anim[12] = 3;
                    } else
                    if(anim[3] == 2)
                    {
                        (obj[15])+=150;
                        (objectStates[(anim[5])])[15] = ((int) (objectStates[(anim[5])])[15] +150);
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
                        if(animTable2[cursorX - 3][2] == 42)
                        {
                            obj[11] = (animTable2[cursorX - 3][8] - 10);
                            (objectStates[(anim[5])])[11] = ((int) (obj[11]) + 20);
                            obj[12] = (animTable2[cursorX - 3][9] - 20);
                        } else
                        {
                            obj[11] = (animTable2[cursorX - 4][8] - 20);
                            (objectStates[(anim[5])])[11] = ((int) (obj[11]) + 40);
                            obj[12] = (animTable2[cursorX - 4][9] - 20);
                        }
                        (objectStates[(anim[5])])[12] = (obj[12]);
                        anim[3] = 2;
                    }
                }
                if(anim[2] == 24)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scratch, 60, 20);
                    System.arraycopy(animTable2[cursorX + 1], 0, scratch, 126, 21);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 60, (objectStates[(anim[5])]), 0, 20);
                    System.arraycopy(scratch, 126, animTable2[cursorX + 1], 0, 21);
                }
                if(anim[2] == 25)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    System.arraycopy(animTable2[cursorX - 1], 0, scratch, 89, 21);
                    System.arraycopy((objectStates[(animTable2[cursorX - 1][4])]), 0, scratch, 110, 16);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                }
                if(anim[2] == 19)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[237] = pauseState;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    obj[10] = (animData[bombCount + 1]);
                    // Pushes the offset by facing. With anim[10] = 1, obj[9] drops by 15. With
                    // anim[10] = 0, it rises by 15.
                    if(anim[3] == 32 && link[2] == 1 && pauseState != 4)
                        obj[9] -= (anim[10] * 2 - 1) * 15;
                }
                if(anim[2] == 13)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scratch, 60, 20);
                    System.arraycopy(animTable2[cursorX + 1], 0, scratch, 126, 21);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    scratch[237] = bombCount2;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 60, (objectStates[(anim[5])]), 0, 20);
                    System.arraycopy(scratch, 126, animTable2[cursorX + 1], 0, 21);
                    // anim[20] counts the frames this slot has run as kind 13.
                    anim[20]++;
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    // Both parts of kind 13 draw 20 pixels lower than the table entry.
                    obj[10] = (animData[bombCount + 1] + 20);
                    bombCount = (animSheet[anim[2]][0] + ((objectStates[(anim[5])][4]) - actorDefs[actorKind][2]) * 2);
                    (objectStates[(anim[5])])[9] = (animData[bombCount]);
                    (objectStates[(anim[5])])[10] = (animData[bombCount + 1] + 20);
                } else
                if(anim[2] == 14)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    System.arraycopy(animTable2[cursorX + 1], 0, scratch, 126, 21);
                    System.arraycopy(animTable2[cursorX + 2], 0, scratch, 163, 21);
                    System.arraycopy(animTable2[cursorX + 3], 0, scratch, 200, 21);
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 126, animTable2[cursorX + 1], 0, 21);
                    System.arraycopy(scratch, 163, animTable2[cursorX + 2], 0, 21);
                    System.arraycopy(scratch, 200, animTable2[cursorX + 3], 0, 21);
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    obj[10] = (animData[bombCount + 1]);
                } else
                if(anim[2] == 15)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    childOffset = anim[17];
                    System.arraycopy(animTable2[cursorX + childOffset], 0, scratch, 89, 21);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                }
                if(anim[2] == 18)
                {
                    // This writes into the shared definitions table on every frame, so it affects
                    // every kind-18 actor, not just this one.
                    actorDefs[18][5] = -1;
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scratch, 60, 20);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    // The state fields of the three following slots are exposed at 251..253 and
                    // are written back, so the script can switch those slots. The stage id goes to
                    // scratch[7].
                    scratch[251] = (animTable2[cursorX + 1][3]);
                    scratch[252] = (animTable2[cursorX + 2][3]);
                    scratch[253] = (animTable2[cursorX + 3][3]);
                    scratch[7] = (stageId);
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 60, (objectStates[(anim[5])]), 0, 20);
                    animTable2[cursorX + 1][3] = (scratch[251]);
                    animTable2[cursorX + 2][3] = (scratch[252]);
                    animTable2[cursorX + 3][3] = (scratch[253]);
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    obj[10] = (animData[bombCount + 1]);
                }
                if(anim[2] == 36)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    scratch[37] = (int) (objectStates[92][11]);
                    scratch[38] = (int) (objectStates[92][12]);
                    scratch[39] = (actorDefs[actorKind][2]);
                    // effectSheet is indexed by slot rather than by kind, so it needs a row for
                    // every slot this actor can occupy.
                    scratch[8] = (int) (effectSheet[cursorX][2]);
                    scratch[9] = (int) (effectSheet[cursorX][3]);
                    scratch[248] = actionFlags;
                    scratch[255] = continueCount;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    objectStates[92][11] = (int) (scratch[37]);
                    objectStates[92][12] = (int) (scratch[38]);
                    // The script can change continueCount, and the change persists.
                    continueCount = (int) (scratch[255]);
                }
                if(anim[2] == 21)
                {
                    System.arraycopy(anim, 0, scratch, 10, 27);
                    System.arraycopy(obj, 0, scratch, 40, 20);
                    System.arraycopy(link, 0, scratch, 80, 4);
                    System.arraycopy((objectStates[(anim[5])]), 0, scratch, 60, 20);
                    scratch[37] = playerX;
                    scratch[38] = playerY;
                    scratch[39] = (actorDefs[actorKind][2]);
                    scratch[84] = viewX;
                    scratch[85] = viewY;
                    executeScript(actionScripts[anim[2]]);
                    System.arraycopy(scratch, 10, anim, 0, 27);
                    System.arraycopy(scratch, 40, obj, 0, 20);
                    System.arraycopy(scratch, 80, link, 0, 4);
                    System.arraycopy(scratch, 60, (objectStates[(anim[5])]), 0, 20);
                    bombCount = (animSheet[anim[2]][0] + (obj[4] - actorDefs[actorKind][2]) * 2);
                    obj[9] = (animData[bombCount]);
                    obj[10] = (animData[bombCount + 1]);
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
}
