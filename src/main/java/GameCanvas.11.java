import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	public static boolean isEnabled(int index) {
		return true;
	}

	public static void resetMatrix() {
		matrixSize = 0;
		isEnabled(1);
	}

	public static Timer timer;
	private static Graphics screenGraphics;
	private static int cameraX;
	private static int cameraY;
	private static int offsetX;
	private static int offsetY;
	private static int nextScene;
	private static Image[] images = null;
	private static Image bufferImage;
	private static int loadProgress;
	private String[] labels = null;
	private static int[][] objectStates = new int[136][20];
	private static int[] statCounts = new int[136];
	public static byte[] keyBuffer = new byte[4];
	private static int cursorX;
	private static boolean musicOn = true;
	private int messageX;
	private int messageY;
	public MidiPlayer players = new MidiPlayer(6, soundFiles);
	boolean running2;
	public static int keyState = 0;
	static int frameCount2;
	public Bionic bionic;
	byte[] codes;
	public static int keyDown2 = 1049088;
	public static int keyAux = 64;
	private static short[][] routeTable;
	private static int mapWidth;
	private static int mapHeight2;
	public static int bitM = 32;
	public static int bitN = 64;
	public static int bitO = 128;
	public static int bitP = 256;
	public static int bitQ = 512;
	public static int keyOk = 2097152;
	private static int[][] matrix = new int[2][3];
	private static int matrixSize;
	public static int selected = 0;
	String leftLabel;
	String footerText;
	String[] dataFiles;

	String[] helpLabels;

	String[] aboutLabels;

	String[] creditLabels;
	
	String[] errorLabels;
	Image cachedImage;

	private void saveStatCounts() {
		// Only field 0 of each object is saved, and restoreStatCounts puts back only that field.
		for (int i = 0; i < 136; i++) {
			statCounts[i] = objectStates[i][0];
		}
	}

	private void restoreStatCounts() {
		for (int i = 0; i < 136; i++) {
			objectStates[i][0] = statCounts[i];
		}
	}

	private void clearObjectStates() {
		int[] zeros = new int[20];
		cursorX = 0;
		while (cursorX < 136) {
			// Every field of all 136 objects is zeroed, so each object becomes inactive because
			// field 0 is 0.
			System.arraycopy(zeros, 0, objectStates[cursorX], 0, 20);
			cursorX++;
		}
	}

	public int advanceCounters(int index) {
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
		// When musicOn is false, a centred logo on black is shown instead of the object list. A
		// missing logo leaves the screen black.
		if (musicOn) {
			screenGraphics
					.setClip(0, 0, this.getWidth(), this.getHeight());
			screenGraphics.setColor(0);

			screenGraphics.fillRect(-offsetX, -offsetY, cameraX, cameraY);

			// Objects are drawn in index order, so higher indices paint on top. Indices 40 to 95
			// are clipped to the band below y = 30, and the full screen is restored from 96.
			for (int i = 0; i < 136; i++) {
				if (i == 40)
					screenGraphics.setClip(0, 30, 240, 210);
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
						if (nextScene == 1)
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
							drawSprite(screenGraphics, bufferImage,
									objectStates[i][11] + objectStates[i][9],
									objectStates[i][12] + objectStates[i][10],
									objectStates[i][5], objectStates[i][6],
									objectStates[i][7], objectStates[i][8]);
						} else {
							screenGraphics.drawImage(bufferImage,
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
			screenGraphics.setClip(0, 0, 240, 240);
		}
	}

	private void unusedHook(int first, int second) {
	}

	private void startMove(int soundId, int mode) {
		matrix[0][2] = mode;
		isEnabled(0);
		int i1;
		if (mode == 1)
			i1 = -1;
		else
			i1 = 1;
		// Playback starts only when keyBuffer[1] is zero, but the mode is recorded in matrix
		// either way. Mode 1 plays once, and any other mode passes 1.
		if (keyBuffer[1] == 0) {
			this.messageX = soundId;
			messageY = i1;
			players.play(soundId, i1);
		}
	}

	private void resetSelection() {
		selected = 0;
		isEnabled(0);
	}

	private void loadBaseImages() throws IOException {
		byte[] unused = null;
		for (int i = 0; i < 94; i++) {
			images[i] = Image.createImage("/" + helpLabels[i]);
			// loadProgress is a percentage. After image 47 of 94 it is 47 * 100 / 94 = 50.
			loadProgress = (i + 1) * 100 / 94;
		}
	}

	private void loadExtraImages(int index) throws IOException {
		byte[] indices = null;
		indices = loadBytes("biob", index);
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
					+ helpLabels[(int) readUnsigned(indices, k * 2, 2)]);
			loadProgress = (k + 1) * 100 / i;
		}
	}

	private void clearMatrixSize(int index) {
		matrixSize = 0;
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
	 * inside routeTable. The top 4 bits of the entry pick the flag bit, so entry 0x3abc gives 1 <<
	 * 3 = 8.
	 */
	private int tileFlag(int x, int y) {
		if (x < 0)
			x = 0;
		if (x > (mapWidth - 1) * 15)
			x = (mapWidth - 1) * 15;
		if (y < 0)
			y = 0;
		if (y > (mapHeight2 - 1) * 15)
			y = (mapHeight2 - 1) * 15;
		return 1 << ((routeTable[x / 15][y / 15] & 0xf000) >>> 12);
	}

	// Steps along the tile line from (x0, y0) to (x1, y1) and returns the flag
	// and pixel position of the first tile whose flag is not 1.
	private int[] traceTile(int x0, int y0, int x1, int y1) {
		int[] result = new int[3];
		if (x0 < 0)
			x0 = 0;
		if (x0 > mapWidth - 1)
			x0 = mapWidth - 1;
		if (y0 < 0)
			y0 = 0;
		if (y0 > mapHeight2 - 1)
			y0 = mapHeight2 - 1;
		if (x1 < 0)
			x1 = 0;
		if (x1 > mapWidth - 1)
			x1 = mapWidth - 1;
		if (y1 < 0)
			y1 = 0;
		if (y1 > mapHeight2 - 1)
			y1 = mapHeight2 - 1;
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		// The start tile is tested before the loop, so a blocked start returns at once with its
		// pixel position, which is the tile index times 15.
		result[0] = 1 << ((routeTable[x0][y0] & 0xf000) >>> 12);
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
					result[0] = 1 << ((routeTable[x0][y0] & 0xf000) >>> 12);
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
					result[0] = 1 << ((routeTable[x0][y0] & 0xf000) >>> 12);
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
					result[0] = 1 << ((routeTable[x0][y0] & 0xf000) >>> 12);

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
					result[0] = 1 << ((routeTable[x0][y0] & 0xf000) >>> 12);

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
		byte[] buffer = (byte[]) null;
		int i = 0;
		long l = 0L;

		byte[] single = new byte[1];
		int j = 0;
		int k = 0;

		byte[] data;
		if (kind.equals("biob"))
			data = readResource("/" + dataFiles[index]);
		else if (kind.equals("biot"))
			data = readResource("/" + aboutLabels[index]);
		else if (kind.equals("biom"))
			data = readResource("/" + creditLabels[index]);
		else if (kind.equals("biop"))
			data = readResource("/" + errorLabels[index]);
		else if (kind.equals("bioi"))
			data = readResource("/" + helpLabels[index]);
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
			runSafely();
		} while (true);
	}

	private void setText(int slot, String text) {
		// A null or empty text becomes a single space. Slot 1 sets the left label, and any other
		// slot sets the footer.
		if (text == null)
			text = " ";
		if (text.length() == 0)
			text = " ";
		if (slot == 1)
			leftLabel = text;
		else
			footerText = text;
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

	public void drawSpriteTransformed(Graphics g, Image image, int x, int y,
			int sx, int sy, int w, int h, int transform) {
		g.drawRegion(image, x, y, w, h, transform, sx, sy, 16 | 4);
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
			inputstream = getClass().getResourceAsStream(aboutLabels[index]);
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
		byte[] data = (byte[]) null;
		System.gc();
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream(1);
			DataInputStream stream2 = new DataInputStream("a".getClass()
					.getResourceAsStream(path));
			int readFlag = -1;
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
		int readFlag = -1;
		int imgWidth = 16;
		byte[] png = (byte[]) null;
		byte[] palette = (byte[]) null;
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
						byte r = colors[3 * q + 0];
						byte g = colors[3 * q + 1];
						byte b = colors[3 * q + 2];
						palette[4 + q * 3 + 0] = r;
						palette[4 + q * 3 + 1] = g;
						palette[4 + q * 3 + 2] = b;
					}
					// The new type, data and CRC overwrite the chunk in place after its length
					// field, so the file size stays the same.
					System.arraycopy(appendCrc(palette, 3 * count1 + 4), 0, png, j,
							3 * count1 + 4 + 4);
					palette = (byte[]) null;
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
			long previous = crc;
			byte value = data[k];
			crc = table[(int) (previous ^ (long) value & 255L) & 255]
					^ crc >> 8;
		}
		crc ^= 0xffffffffL;
		crcBytes[0] = (byte) (int) (0xffL & crc >>> 24);
		crcBytes[1] = (byte) (int) (0xffL & crc >>> 16);
		crcBytes[2] = (byte) (int) (0xffL & crc >>> 8);
		crcBytes[3] = (byte) (int) (0xffL & crc);
		System.arraycopy(crcBytes, 0, result, length, crcBytes.length);
		table = (long[]) null;
		crcBytes = (byte[]) null;

		return result;
	}

	public void drawControls(Graphics g) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// The control image is loaded once and kept in cachedImage.
		if (cachedImage == null)
			try {
				cachedImage = Image.createImage("/Ctrl.png");
			} catch (Exception e) {
			}
		g.drawImage(cachedImage, 0, 55, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 240);
	}
}
