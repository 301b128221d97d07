import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public MidiPlayer midiPlayer = new MidiPlayer(6, soundFiles);
    public Bionic bionic;
    public static Timer timer;
    public static int skipInput = 0;
    private static Graphics mapGraphics;
    private static Graphics specialTileGraphics;
    private static int gameMode;
    private static Image[] images = null;
    private static Image specialTileImage;
    private static int[][] animations = new int[136][20];
    // shared scratch counters; index is also the actor the script is working on
    private static int index;
    private static int counter;
    private static int offset;
    private static int rowPixel;
    private static Random random;
    boolean active;
    public static int stage = 0;
    static int state;
    byte[] buffer;
    public static int keyState;
    /**
     * Combined masks: up or 1 or 2. Down is down or 7 or 8, left is left or 4, right is right or
     * 5, and back is cancel or #.
     */
    public static int upKeys = 131078;
    public static int downKeys = 524672;
    public static int leftKeys = 65552;
    public static int rightKeys = 262176;
    public static int backKeys = 4196352;
    private static int messageShowing;
    private static int[][] actors = new int[60][27];
    private static byte[] lookupTable;
    private static byte[] secondLookupTable;
    // number of operands that follow each script opcode
    static byte[] opcodeSizes;
    static int[] registers = new int[256];
    static int[] callStack = new int[512];
    static int[] valueStack = new int[512];
    private static int cameraX;
    private static int cameraY;
    private static int lastCameraX;
    private static int lastCameraY;
    private static int bufferX;
    private static int bufferY;
    private static int prevBufferX;
    private static int prevBufferY;
    // tile bits: 0xff tile number, 0x300 tileset, 0x400 and 0x800 mirroring
    private static short[][] mapTiles;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] tilesetImages = new int[4];
    private static int[] tilesetPalettes = new int[4];
    private static int[] tilesPerRow = new int[4];
    private static int mapFlags;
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
    public static int keyOk = 2097152;
    public static int keyCancel = 4194304;
    public static int keys = 0;
    public static int previousKeys = 0;
    public static int newKeys = 0;
    public static int latchedKeys = 0;
    public static int inputDelay = 0;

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
            int next = pc + 1 + opcodeSizes[opcode];
            switch (opcode) {
                case 0:
                    pc = -1;
                    break;
                case 2:
                    {
                        // Only opcode 2 and opcode 21 change the flags. Other arithmetic leaves
                        // the flags from the last comparison.
                        int difference = registers[code[pc + 1]] - code[pc + 2];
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
                    registers[code[pc + 1]] = valueStack[--stackDepth];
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
                    valueStack[stackDepth++] = registers[code[pc + 1]];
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
                registers[0] = random.nextInt();
            } else {
                registers[0] = Math.abs(random.nextInt() % argument);
            }
        } else if (function == 2) {
            registers[0] = Math.abs(registers[0]);
        } else if (function == 3) {
            registers[0] = calculate(registers[0], registers[1]);
        } else if (function == 4) {
            registers[0] = lookupTable[registers[0]];
        } else if (function == 5) {
            moveActorTo(index, registers[0], registers[1]);
            registers[29] = actors[index][19];
            // Registers 54 and 55 carry fields 14 and 15 of the actor's current animation.
            registers[54] = animations[actors[index][4]][14];
        } else if (function == 6) {
            registers[0] = updateActorMotion(index);
            registers[29] = actors[index][19];
            // These are cleared when the motion call returns nonzero or field 19 has reached 0 or
            // less.
            if (registers[0] != 0) {
                registers[54] = 0;
                registers[55] = 0;
            }
            if (actors[index][19] <= 0) {
                registers[54] = 0;
                registers[55] = 0;
            }
        } else if (function == 7) {
            registers[0] = checkOverlap(registers[0], registers[1], registers[2], registers[3], registers[4], registers[5]);
        } else if (function == 8) {
            registers[0] = isActorVisible(index) ? 1 : 0;
        } else if (function == 9) {
            removeActor(index);
        } else if (function == 10) {
            launchActor(index, registers[0], registers[1], registers[2]);
            registers[29] = actors[index][19];
            registers[54] = animations[actors[index][4]][14];
            registers[55] = animations[actors[index][4]][15];
        } else if (function == 11) {
            registers[0] = stepActorPath(index);
            if (registers[0] == 1) {
                registers[22] = actors[index][12];
                registers[13] = actors[index][3];
                registers[28] = actors[index][18];
                registers[29] = actors[index][19];
                registers[54] = animations[actors[index][4]][14];
                registers[55] = animations[actors[index][4]][15];
            }
        } else if (function == 12) {
            registers[0] = animateActor(index);
            registers[29] = actors[index][19];
            registers[44] = animations[actors[index][4]][4];
            if (registers[0] == 1) {
                registers[28] = actors[index][18];
                registers[13] = actors[index][3];
                registers[22] = actors[index][12];
            }
        } else if (function == 13) {
            // Register 40 is written into field 0 of the animation and read back, so
            // applyAnimation sees the script's value and may change it.
            animations[actors[index][4]][0] = registers[40];
            applyAnimation(index);
            registers[40] = animations[actors[index][4]][0];
        } else if (function == 14) {
            registers[0] = getActorState(index);
        } else if (function == 15) {
            // Field 19 is taken from register 29 first, so a script change to it counts for the
            // hit.
            actors[index][19] = registers[29];
            registers[0] = hitActor(index);
            registers[29] = actors[index][19];
            if (registers[0] == 1) {
                registers[54] = 0;
                registers[55] = 0;
            }
        } else if (function == 16) {
            registers[0] = secondLookupTable[registers[0]];
        } else if (function == 18) {
            triggerEvent(registers[0], registers[1]);
        } else if (function == 20) {
            refreshActor(index);
            // Copies all 27 actor fields into registers 10 to 36.
            System.arraycopy(actors[index], 0, registers, 10, 27);
        } else if (function == 21) {
            finishScene();
        }
    }

    // Redraws the whole visible part of the map into the map buffer.
    private void drawMap() {
        // The view is 17 columns by 15 rows of 15-pixel tiles, which is the 255 by 225 buffer that
        // scrollMap wraps.
        loadAnimations(loadResource("biob", 300));
        int startColumn = cameraX / 15;
        int startRow = cameraY / 15;
        rowPixel = 0;
        counter = startRow;
        while (counter < startRow + 15) {
            offset = 0;
            index = startColumn;
            while (index < startColumn + 17) {
                // Cells past the map edge are not drawn and keep whatever pixels were there
                // before.
                if (index < mapWidth && counter < mapHeight) {
                    if ((mapTiles[index][counter] & 0x400) == 0 && (mapTiles[index][counter] & 0x800) == 0) {
                        int sourceX = (mapTiles[index][counter] & 0xff) % tilesPerRow[(mapTiles[index][counter] & 0x300) >>> 8] * 15;
                        int sourceY = (mapTiles[index][counter] & 0xff) / tilesPerRow[(mapTiles[index][counter] & 0x300) >>> 8] * 15;
                        drawRegion(mapGraphics, images[tilesetImages[(mapTiles[index][counter] & 0x300) >>> 8]], (index - startColumn) * 15, (counter - startRow) * 15, sourceX, sourceY, 15, 15);
                    } else {
                        int sourceX = (mapTiles[index][counter] & 0xff) % 16 * 15;
                        int sourceY = (mapTiles[index][counter] & 0xff) / 16 * 15;
                        drawRegion(mapGraphics, specialTileImage, (index - startColumn) * 15, (counter - startRow) * 15, sourceX, sourceY, 15, 15);
                    }
                    offset += 15;
                }
                index++;
            }
            rowPixel += 15;
            counter++;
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
        byte[] data = loadResource("biom", mapId);
        // Header: width and height, two bytes each, then four tileset image bytes and four palette
        // bytes, each stored in swapped pairs, then two flag bytes. Tiles start at byte 14.
        mapWidth = (int) readNumber(data, 0, 2);
        mapHeight = (int) readNumber(data, 2, 2);
        tilesetImages[0] = (int) readNumber(data, 5, 1);
        tilesetImages[1] = (int) readNumber(data, 4, 1);
        tilesetImages[2] = (int) readNumber(data, 7, 1);
        tilesetImages[3] = (int) readNumber(data, 6, 1);
        tilesetPalettes[0] = (int) readNumber(data, 9, 1);
        tilesetPalettes[1] = (int) readNumber(data, 8, 1);
        tilesetPalettes[2] = (int) readNumber(data, 11, 1);
        tilesetPalettes[3] = (int) readNumber(data, 10, 1);
        mapFlags = (int) readNumber(data, 12, 2);
        mapTiles = new short[mapWidth][mapHeight];
        offset = 14;
        counter = 0;
        while (counter < mapHeight) {
            index = 0;
            while (index < mapWidth) {
                // Tiles are stored row by row at two bytes each. A 20 by 10 map therefore needs 14
                // + 400 bytes.
                mapTiles[index][counter] = (short) (int) readNumber(data, offset, 2);
                offset += 2;
                index++;
            }
            counter++;
        }
        counter = 0;
        while (counter < 4) {
            // A negative image or palette number leaves that tileset unloaded and its entry
            // unchanged.
            if (tilesetImages[counter] >= 0 && tilesetPalettes[counter] >= 0) {
                byte[] imageData = loadResource("bioi", tilesetImages[counter] + 223);
                byte[] paletteData = loadResource("biop", tilesetPalettes[counter]);
                byte[] pngData = applyPalette(imageData, paletteData);
                try {
                    int length = pngData.length;
                    images[counter + 104] = Image.createImage(pngData, 0, length);
                    imageData = null;
                    paletteData = null;
                    System.gc();
                } catch (Exception e1) {
                    System.out.println(e1);
                }
                // From here on tilesetImages holds image slots 104 to 107 rather than resource
                // numbers.
                tilesetImages[counter] = counter + 104;
            }
            counter++;
        }
        index = 0;
        while (index < 4) {
            // Each tileset image is assumed to be 16 tiles wide.
            tilesPerRow[index] = 16;
            index++;
        }
        index = 0;
        while (index < specialTiles.length) {
            specialTiles[index] = -1;
            index++;
        }
        // mirrored tiles are renumbered to slots in the special tile image
        counter = 0;
        while (counter < mapHeight) {
            index = 0;
            while (index < mapWidth) {
                if ((mapTiles[index][counter] & 0x400) != 0 || (mapTiles[index][counter] & 0x800) != 0) {
                    offset = 0;
                    while (offset < specialTiles.length) {
                        // The whole value, flag and tileset bits included, must match. A plain
                        // tile with the same number but other mirroring gets its own slot.
                        if (mapTiles[index][counter] == specialTiles[offset]) {
                            // The mirroring bits stay and the tileset bits are cleared, because
                            // the slot number now indexes the special tile image.
                            mapTiles[index][counter] = (short) ((mapTiles[index][counter] & 0xfc00) + offset);
                            break;
                        }
                        if (specialTiles[offset] == -1) {
                            specialTiles[offset] = mapTiles[index][counter];
                            mapTiles[index][counter] = (short) ((mapTiles[index][counter] & 0xfc00) + offset);
                            break;
                        }
                        offset++;
                    }
                }
                index++;
            }
            counter++;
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
            drawRegion(mapGraphics, images[tilesetImages[(tile & 0x300) >>> 8]], 0, 0, sourceX, sourceY, 15, 15);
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
            drawTransformedRegion(specialTileGraphics, images[tilesetImages[(tile & 0x300) >>> 8]], sourceX, sourceY, slot % 16 * 15, slot / 16 * 15, 15, 15, transform);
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
        bufferX += cameraX - lastCameraX;
        bufferY += cameraY - lastCameraY;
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
        animations[0][5] = bufferX;
        animations[0][6] = bufferY;
        animations[0][7] = topLeftWidth;
        animations[0][8] = topLeftHeight;
        animations[1][11] = topLeftWidth;
        animations[1][6] = bufferY;
        animations[1][7] = topRightWidth;
        animations[1][8] = topRightHeight;
        animations[2][12] = topLeftHeight + 30;
        animations[2][5] = bufferX;
        animations[2][7] = bottomLeftWidth;
        animations[2][8] = bottomLeftHeight;
        animations[3][11] = topLeftWidth;
        animations[3][12] = topLeftHeight + 30;
        animations[3][7] = bottomRightWidth;
        animations[3][8] = bottomRightHeight;
        if (column != prevColumn) {
            // Rows start at the view's top buffer row and wrap after 14.
            counter = tileRow;
            int sourceColumn;
            if (directionX == 1) {
                // Moving right redraws the buffer column just beyond the view, (column + 16) mod
                // 17. The matching map column is clamped to the last one.
                offset = column + 16;
                if (offset >= 17) {
                    offset -= 17;
                }
                sourceColumn = cameraX / 15 + 16;
                if (sourceColumn >= mapWidth) {
                    sourceColumn = mapWidth - 1;
                }
            } else {
                // Moving left redraws the buffer column at the left edge of the view.
                offset = column;
                sourceColumn = cameraX / 15;
            }
            index = 0;
            while (index < 15) {
                int sourceRow = cameraY / 15 + index;
                if (sourceRow >= mapHeight) {
                    sourceRow = mapHeight - 1;
                }
                if ((mapTiles[sourceColumn][sourceRow] & 0x400) == 0 && (mapTiles[sourceColumn][sourceRow] & 0x800) == 0) {
                    int sourceX = (mapTiles[sourceColumn][sourceRow] & 0xff) % tilesPerRow[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8] * 15;
                    int sourceY = (mapTiles[sourceColumn][sourceRow] & 0xff) / tilesPerRow[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8] * 15;
                    drawRegion(mapGraphics, images[tilesetImages[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8]], offset * 15, counter * 15, sourceX, sourceY, 15, 15);
                } else {
                    int sourceX = (mapTiles[sourceColumn][sourceRow] & 0xff) % 16 * 15;
                    int sourceY = (mapTiles[sourceColumn][sourceRow] & 0xff) / 16 * 15;
                    drawRegion(mapGraphics, specialTileImage, offset * 15, counter * 15, sourceX, sourceY, 15, 15);
                }
                counter++;
                if (counter > 14) {
                    counter = 0;
                }
                index++;
            }
        }
        if (tileRow != prevRow) {
            // Columns start at the view's left buffer column and wrap after 16.
            counter = column;
            int sourceRow;
            if (directionY == 1) {
                // Moving down redraws buffer row (tileRow + 14) mod 15. Moving up redraws the top
                // row.
                offset = tileRow + 14;
                if (offset >= 15) {
                    offset -= 15;
                }
                sourceRow = cameraY / 15 + 14;
                if (sourceRow >= mapHeight) {
                    sourceRow = mapHeight - 1;
                }
            } else {
                offset = tileRow;
                sourceRow = cameraY / 15;
            }
            index = 0;
            while (index < 17) {
                int sourceColumn = cameraX / 15 + index;
                if (sourceColumn >= mapWidth) {
                    sourceColumn = mapWidth - 1;
                }
                if ((mapTiles[sourceColumn][sourceRow] & 0x400) == 0 && (mapTiles[sourceColumn][sourceRow] & 0x800) == 0) {
                    int sourceX = (mapTiles[sourceColumn][sourceRow] & 0xff) % tilesPerRow[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8] * 15;
                    int sourceY = (mapTiles[sourceColumn][sourceRow] & 0xff) / tilesPerRow[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8] * 15;
                    drawRegion(mapGraphics, images[tilesetImages[(mapTiles[sourceColumn][sourceRow] & 0x300) >>> 8]], counter * 15, offset * 15, sourceX, sourceY, 15, 15);
                } else {
                    int sourceX = (mapTiles[sourceColumn][sourceRow] & 0xff) % 16 * 15;
                    int sourceY = (mapTiles[sourceColumn][sourceRow] & 0xff) / 16 * 15;
                    drawRegion(mapGraphics, specialTileImage, counter * 15, offset * 15, sourceX, sourceY, 15, 15);
                }
                counter++;
                if (counter > 16) {
                    counter = 0;
                }
                index++;
            }
        }
    }

    public void updateKeys() {
        previousKeys = keys;
        // Latched digit keys count for this frame even when they were pressed and released between
        // frames.
        keys = readKeys() | latchedKeys;
        if (messageShowing != 0 && gameMode == 2) {
            // While a message shows in mode 2, only OK gets through.
            keys &= keyOk;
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
        return keyState;
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            // The soft keys are checked before getGameAction, so they never become game actions.
            case -7:
                keyState |= keyCancel;
                return;
            case -6:
                keyState |= keyOk;
                return;
            default:
                // other device keys are mapped to game actions (1 up, 2 left, 5 right, 6 down, 8 fire)
                if (keyCode < 0) {
                    keyCode = getGameAction(keyCode);
                }
                switch (keyCode) {
                    case 1:
                        keyState |= keyUp;
                        break;
                    case 2:
                        keyState |= keyLeft;
                        break;
                    case 5:
                        keyState |= keyRight;
                        break;
                    case 6:
                        keyState |= keyDown;
                        break;
                    case 8:
                        keyState |= keyFire;
                        break;
                    // The codes 35, 42 and 48 to 57 are the characters '#', '*' and '0' to '9'.
                    case 35:
                        keyState |= keyPound;
                        latchedKeys = 2048;
                        break;
                    case 42:
                        keyState |= keyStar;
                        latchedKeys = 1024;
                        break;
                    case 48:
                        keyState |= key0;
                        latchedKeys = 1;
                        break;
                    case 49:
                        keyState |= key1;
                        latchedKeys = 2;
                        break;
                    case 50:
                        keyState |= key2;
                        latchedKeys = 4;
                        break;
                    case 51:
                        keyState |= key3;
                        latchedKeys = 8;
                        break;
                    case 52:
                        keyState |= key4;
                        latchedKeys = 16;
                        break;
                    case 53:
                        keyState |= key5;
                        latchedKeys = 32;
                        break;
                    case 54:
                        keyState |= key6;
                        latchedKeys = 64;
                        break;
                    case 55:
                        keyState |= key7;
                        latchedKeys = 128;
                        break;
                    case 56:
                        keyState |= key8;
                        latchedKeys = 256;
                        break;
                    case 57:
                        keyState |= key9;
                        latchedKeys = 512;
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
                keyState &= ~keyCancel;
                return;
            case -6:
                keyState &= ~keyOk;
                return;
            default:
                if (keyCode < 0) {
                    keyCode = getGameAction(keyCode);
                }
                switch (keyCode) {
                    case 1:
                        keyState &= ~keyUp;
                        break;
                    case 2:
                        keyState &= ~keyLeft;
                        break;
                    case 5:
                        keyState &= ~keyRight;
                        break;
                    case 6:
                        keyState &= ~keyDown;
                        break;
                    case 8:
                        keyState &= ~keyFire;
                        break;
                    case 35:
                        keyState &= ~keyPound;
                        break;
                    case 42:
                        keyState &= ~keyStar;
                        break;
                    case 48:
                        keyState &= ~key0;
                        break;
                    case 49:
                        keyState &= ~key1;
                        break;
                    case 50:
                        keyState &= ~key2;
                        break;
                    case 51:
                        keyState &= ~key3;
                        break;
                    case 52:
                        keyState &= ~key4;
                        break;
                    case 53:
                        keyState &= ~key5;
                        break;
                    case 54:
                        keyState &= ~key6;
                        break;
                    case 55:
                        keyState &= ~key7;
                        break;
                    case 56:
                        keyState &= ~key8;
                        break;
                    case 57:
                        keyState &= ~key9;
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

    // Each record holds 21 two-byte values: the animation number followed by its 20 fields.
    private void loadAnimations(byte[] data) {
        // Each record is 42 bytes. A trailing partial record is ignored, and animation numbers
        // must be below 136.
        int count = data.length / 21 / 2;
        int position = 0;
        for (int record = 0; record < count; record++) {
            int animation = (int) readNumber(data, position, 2);
            position += 2;
            for (int field = 1; field < 21; field++) {
                animations[animation][field - 1] = (int) readNumber(data, position, 2);
                position += 2;
            }
        }
    }

    /**
     * Only field 0 of each of the 136 animations is reset. All other fields stay.
     */
    private void clearAnimationStates() {
        for (int animation = 0; animation < 136; animation++) {
            animations[animation][0] = 0;
        }
    }
}
