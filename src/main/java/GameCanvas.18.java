/*
 * Runs one game frame per paint call: it copies the key bitmasks gathered by keyPressed and
 * keyReleased into per-frame fields, works out a clamped frame delta, then draws either a popup
 * dialog or the normal message and soft keys, and fills the strip below the 149-pixel play area
 * with black. Static helpers provide 8-bit fixed-point arithmetic, key-to-action mapping, thin
 * Graphics wrappers and a little-endian resource reader. The reader keeps one shared stream,
 * position and chunk table, so openResource must run before seekEntry, readEntry or readObject.
 * loadStringTable must fill the string table before getString is used.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the key callbacks, paint and the static helpers share one set of
 * input bitmasks, timing values and reader fields.
 */
public final class GameCanvas extends Canvas implements InputHandler,
		RenderHandler, Runnable {

	// ////////////////////////////////////////////////////////////////////
	// DISPLAY / GRAPHICS STATE
	// ////////////////////////////////////////////////////////////////////

	public static Graphics graphics = null;
	/**
	 * Holds the Graphics passed to paint; a frame that runs to the end sets it back to null.
	 */
	private static Graphics backBuffer = null;

	/**
	 * When true, paint returns at once, so input is not latched and time does not advance.
	 */
	static boolean paused = false;
	/**
	 * Milliseconds since the previous processed frame, clamped to 0..1000; it also counts down
	 * repeatTimer.
	 */
	static int frameDelta;
	/**
	 * The 128 by 149 size matches the constants paint uses for the dialog clip and the black
	 * strip.
	 */
	private static int screenWidth = 128;

	private static int canvasHeight = 149;
	private static int elapsedTime2;

	// fixed-point scale (8 fractional bits)
	private static int fixedScale = 256;
	private static int frameCount2;
	/**
	 * Lower edge of the strip that paint fills black below y = 149; the strip's height is
	 * screenBottom - 149, so nothing is drawn when screenBottom is 149 or less.
	 */
	private static short screenBottom;

	// ////////////////////////////////////////////////////////////////////
	// INPUT STATE (bitmask model: bit N = key/action N)
	// key codes are mapped to action indices via keyMap/defaultKeyMap
	// ////////////////////////////////////////////////////////////////////

	private static int pressedNow; // keys pressed since the previous frame
	private static int pressedPrev; // keys released since the previous frame
	private static int heldPrev; // keys held at the start of this frame
	private static int held; // keys held in current frame (live)
	private static int pressedBits; // keys pressed, collected until the next frame
	private static int releasedBits; // keys released, collected until the next frame

	// while positive, all input is discarded every frame
	private static int repeatTimer;

	/**
	 * Maps an Integer key code, made positive, to an Integer action index; getKeyMapping checks it
	 * before defaultKeyMap.
	 */
	private static Hashtable keyMap;

	private static Hashtable defaultKeyMap;

	public static String[] labels;
	private static String[][] stringTable;
	public static int choice;
	private static int keyCode;
	private static int errorCode;
	private static String currentName;
	private static boolean paused2;
	private static int[] defaultItems;
	private static boolean needsVibrate;
	private static int[][] layoutTable;
	private static int cursorX1;
	private static int cursorX2;
	private static int cursorY1;
	private static int cursorY2;
	private static int[] cellFlags;
	private static String noticeMessage;
	private static String sampleText;
	private static int[] defaultItems2;

	private static Graphics cachedGraphics;
	private static int itemCount;

	private static boolean gameOver;
	private static boolean activated;
	private static int dialogType;
	private static boolean dialogOpen;
	private static boolean[] visited;
	public static boolean drawOverlay;
	private static byte[] collisionMap;
	public static int levelTick;
	private static Actor2 currentDisplay;
	public static int bonusTime;
	private static Actor2 backgroundImage;
	private static short[] barValues;
	private static Actor2[] itemTable;
	static int[][] levelTable;
	private static String currentLabel2;
	static Actor2 hero;
	static Actor2[] enemyTiles;
	static Actor2 currentActor;
	private static Actor2 cachedActor;
	private static String titleText;
	private static short frameSkip;
	public static int choice2;
	public static int titleAnimDir;
	private static Image[] images;
	public static Sprite[] sprites;
	private static Sprite currentSprite;
	public static boolean[] flagArray;
	private static boolean needsRedraw;
	public static int[] counters;
	private static Actor[] scoreButtons;
	/**
	 * Starts at 0, so the first processed frame always runs a garbage-collection pass.
	 */
	private static long lastGcTime;
	private long gcNow;

	// ////////////////////////////////////////////////////////////////////
	// PAINT LOOP
	// ////////////////////////////////////////////////////////////////////

	public final void paint(Graphics g) {
		// Stored before the pause check, so it is set even when the frame is skipped.
		backBuffer = g;

		// firstRun is true only while a frame is being processed, so a nested paint during that
		// time returns without doing anything.
		if (paused || firstRun)
			return;
		firstRun = true;


		// latch the input collected since the previous frame
		pressedNow = pressedBits;
		pressedPrev = releasedBits;
		heldPrev = held;
		pressedBits = 0;
		releasedBits = 0;


		// input is discarded while the timer runs
		if (repeatTimer > 0) {

			// Integer.MAX_VALUE blocks input with no time limit because it is never decremented;
			// other values count down by the previous frame's delta, since frameDelta is only
			// recomputed below.
			if (repeatTimer != Integer.MAX_VALUE) {
				repeatTimer -= frameDelta;

			}
			// This also clears the live held mask, so a key kept down while input is blocked has
			// to be pressed again to register.
			resetInputState();
		}

		// time delta, clamped to 0..1000 ms
		if ((frameDelta = (int) ((nowMillis = System.currentTimeMillis()) - lastFrameTime)) < 0) {
			frameDelta = 0;
		}
		if (frameDelta > 1000) {
			frameDelta = 1000;
		}

		lastFrameTime = nowMillis;

		elapsedTime2 = elapsedTime2 + frameDelta;
		frameCount2++;



		try {


			// With fastPath on and hasActive() true, drawing goes to headerGraphics, and the end
			// of the frame copies headerImage to the screen when headerShown is set.
			if (fastPath && hasActive())
				graphics = headerGraphics;
			else
				graphics = g;


			if (activated) {
				// needsRedraw is set true at the end of this branch, so once the dialog has been
				// drawn it is drawn again on every later frame while activated stays true.
				if (needsRedraw || needsRepaint) {



					// draw popup over all
					handleMessage(2);



					// The clip is reset to the full play area after handleMessage, so the dialog
					// is drawn over the whole area whatever clip was in force before.
					setClipRect(0, 0, 128, 149);
					// Type 0 shows currentName alone; type 1 adds the two texts from
					// getErrorText(6) and getErrorText(7).
					if (dialogType == 0) {
						showMessage(currentName, null, null);

						needsRedraw = true;

					} else if (dialogType == 1) {

						showMessage(currentName, getErrorText(6), getErrorText(7));
					}


					// The current soft-key arguments are saved so they can be passed back to
					// setSoftKeys once the dialog's own soft keys have been drawn.
					final int _ok = itemCount;
					final int _cancel = keyCode;
					final boolean _state = gameOver;

					boolean ok = true;


					// Type 1 with dialogOpen gives keys (2, 0), and with items it gives (-1, 0).
					// With neither it gives (-1, -1) and draws a blinking text instead of soft
					// keys. Every other type gives (-1, -1).
					if (dialogType == 1) {

						if (dialogOpen) {

							setSoftKeys(2, 0, true);

						} else if (_ok > 0) {

							setSoftKeys(-1, 0, true);

						} else {
							ok = false;
							setSoftKeys(-1, -1, true);
						}
					} else {

						setSoftKeys(-1, -1, true);
					}

					if (ok) {
						drawSoftKeys();
					} else if (((System.currentTimeMillis()) & 256) != 0) {

						drawText(23, 4, getErrorText(439), 64, 148, 33);
					}

					setSoftKeys(_cancel, _ok, _state);

					needsRedraw = true;

					needsVibrate = false;

				}
			} else {
				handleMessage(2);
				// Outside the dialog, soft keys are drawn only while paused2 is false.
				if (!paused2)
					drawSoftKeys();
			}

			// The strip below the play area is painted black every frame, and the clip is then set
			// back to the 128 by 149 area.
			graphics.setColor(0);
			graphics.setClip(0, 149, 128, (screenBottom - 149));
			graphics.fillRect(0, 149, 128, (screenBottom - 149));
			graphics.setClip(0, 0, 128, 149);

			// every 10 seconds give the VM a chance to collect garbage
			gcNow = System.currentTimeMillis();


			// The gap between passes is at least 10000 ms. If sleep or gc throws, the pass is
			// tried again, up to ten times (loop 15 down to 6); the first attempt that succeeds
			// ends it.
			if ((gcNow - lastGcTime) > 10000) {

				int loop = 15;

				while (loop >= 6) {

					try {

						Thread.sleep(1);
						System.gc();
						Thread.sleep(1);

					} catch (Throwable t) {
						loop--;
						continue;
					}

					break;
				}

				lastGcTime = gcNow;

			}


			if (fastPath) {
				// copy the off-screen image to the screen
				if (headerShown && hasActive()) {

					g.drawImage(headerImage, 0, 0, 20);

					// Cleared each time the header image is copied to the screen.
					headerTimer = 0;
				}
			}

		} catch (Exception e) {
			// Any exception while drawing is caught and recorded as -1, so the lines below still
			// clear firstRun and backBuffer.
			errorCode = -1;
		}

		firstRun = false;
		backBuffer = null;
	}

	// ////////////////////////////////////////////////////////////////////
	// KEY INPUT
	// ////////////////////////////////////////////////////////////////////

	protected final void keyPressed(int keyCode) {

		// Unknown keys map to action 0, so they set bit 0. An action index must stay within 0..31
		// for the shift to make sense, and the highest-bit helpers only look at bits 0..23.
		int action = getKeyMapping(keyCode);
		int bit = (1 << action);
		pressedBits = pressedBits | bit;

		held = held | bit;

	}

	protected final void keyReleased(int keyCode) {
		int action = getKeyMapping(keyCode);


		int bit = (1 << action);
		releasedBits = releasedBits | bit;
		// A release is recorded in releasedBits and also clears the bit from the live held mask
		// straight away.
		held = held & ~bit;
	}

	/**
	 * keyMap entries take priority over defaultKeyMap. Lookups turn negative codes positive, so a
	 * negative key code has to be stored as its absolute value to be found.
	 */
	private static void setKeyMapping(int key, int value) {
		Integer var_key = new Integer(key);
		Integer var_val;
		if ((var_val = (Integer) keyMap.get(var_key)) != null) {
			keyMap.remove(var_key);
		}
		keyMap.put(var_key, new Integer(value));
	}
	/**
	 * For example, key -6 is looked up as 6. If keyMap is null the result is 0 and defaultKeyMap
	 * is not checked. Mapped values are cut down to a byte.
	 */
	private static byte getKeyMapping(int key) {

		if (key < 0) {
			key = -key;
		}

		Integer var_key = new Integer(key);
		Integer var_val;

		if (keyMap == null) {
			return 0;
		}

		if ((var_val = (Integer) keyMap.get(var_key)) != null) {
			return var_val.byteValue();

		}


		if ((var_val = (Integer) defaultKeyMap.get(var_key)) != null) {

			return var_val.byteValue();
		}
		return 0;

	}

	private static void resetInputState() {
		pressedNow = 0;
		pressedPrev = 0;
		heldPrev = 0;
		held = 0;
		pressedBits = 0;
		releasedBits = 0;
	}

	/**
	 * Scans from bit 23 down and returns the highest action held at the start of the frame, or -1;
	 * for example, heldPrev 0b1010 gives 3.
	 */
	public static int highestHeldBit() {
		int bit = 24;
		for (; --bit >= 0;) {
			if ((heldPrev & (1 << bit)) != 0)
				return bit;
		}

		return -1;
	}

	public static boolean isHeldPrev(int i) {
		return ((heldPrev & (1 << i)) != 0);
	}

	/**
	 * Like highestHeldBit, but for keys newly pressed this frame, with an early -1 when none were
	 * pressed.
	 */
	private static int highestPressedNow() {
		int bit;
		if (pressedNow == 0)
			return -1;
		bit = 24;
		while (--bit >= 0) {
			if ((pressedNow & (1 << bit)) != 0)
				return bit;
		}

		return -1;
	}

	private static int highestPressedPrev() {
		int bit;
		if (pressedPrev == 0)
			return -1;
		bit = 24;
		while (--bit >= 0) {
			if ((pressedPrev & (1 << bit)) != 0)
				return bit;
		}

		return -1;

	}

	public static boolean isPressedNow(int i) {
		return ((pressedNow & (1 << i)) != 0);
	}

	public static boolean isPressedPrev(int i) {
		return ((pressedPrev & (1 << i)) != 0);
	}

	// ////////////////////////////////////////////////////////////////////
	// ARITHMETIC HELPERS
	// ////////////////////////////////////////////////////////////////////
	static final int toFixed(int value) {
		// For example, 3 becomes 768, since 256 stands for 1.0.
		return value << 8;
	}

	static final int fromFixed(int fixedValue) {
		// Adding half of fixedScale before the shift rounds to the nearest integer, because +
		// binds tighter than >>. For example, 384 (1.5) gives 2 and 383 gives 1.
		return fixedValue + (fixedScale >> 1) >> 8;
	}

	private static Random random;
	
	/**
	 * Returns a value in [min, max) when max > min, and max itself when they are equal. random has
	 * no initial value here, so it must be assigned before the first call. For example, (2, 5)
	 * gives 2 + r % 3, which is 2..4.
	 */
	static int randomRange(int min, int max) {
		if (max == min) {
			return max;
		}
		int r = (int) (random.nextInt());
		if (r < 0) {
			r = -r;
		}
		return min + (r % (max - min));
	}

	/**
	 * Each rectangle is {left, top, right, bottom} with the edges included, so rectangles that
	 * only touch count as intersecting; for example, A.right = 10 and B.left = 10 gives true.
	 */
	static boolean rectsIntersect(int[] rectA, int[] rectB) {

		if (rectA[2] < rectB[0]) {
			return false;
		} else if (rectA[0] > rectB[2]) {
			return false;
		}

		if (rectA[3] < rectB[1]) {
			return false;
		} else if (rectA[1] > rectB[3]) {
			return false;
		}

		return true;
	}


	static final int fixedAdd(int val, int val2) {
		return (val + val2);
	}

	static final int fixedSub(int val, int val2) {
		return val - val2;
	}
	/** fixed multiply, rounded */
	static int fixedMultiply(int val, int val2) {
		// The product is formed in a long to avoid overflow, then rounded by adding 128 before the
		// shift; for example, 384 × 512 (1.5 × 2.0) gives (196608 + 128) >> 8 = 768, which is 3.0.
		return (int) (((long) val * (long) val2 + (long) (fixedScale >> 1)) >> 8);
	}

	
	/** fixed divide, rounded */
	static int fixedDivide(int val, int val2) {
		// Shifting by 9 instead of 8 keeps one extra bit, which is used for rounding: +1 and then
		// >> 1. For example, 768 / 512 gives ((393216 / 512) + 1) >> 1 = 384, which is 1.5. A zero
		// divisor throws ArithmeticException.
		return (int) ((((long) val << 8 << 1) / val2) + 1L) >> 1;
	}

	/* fixed-point square */
	static final int fixedSquare(int val) {
		return fixedMultiply(val, val);
	}

	/* caps the value at 75 */
	static final int clampToLimit(int val) {
		return Math.min(75, val);
	}



	// ////////////////////////////////////////////////////////////////////
	// RESOURCE READING
	// a resource starts with its total entry count and a table of chunk
	// start indices; chunk k > 0 lives in "<name>.k"
	// ////////////////////////////////////////////////////////////////////

	private static String currentResource;
	/**
	 * The stream that every reader method uses. dataPosition counts the bytes taken from it, which
	 * lets seekEntry skip forward or reopen the stream to go back.
	 */
	private static InputStream dataStream; 
	/**
	 * 1 reads a class resource and 3 reads dataBuffer from dataOffset; 2 makes openStream return
	 * null. openResource always selects 1.
	 */
	private static int dataSource;
	private static byte[] dataBuffer; 
	private static int dataOffset; 
	private static int dataPosition; 

	/**
	 * chunkTableLength is the total entry count, and chunkStarts holds the first entry index of
	 * each chunk. chunkOffsets2 holds the current chunk's entry byte offsets plus one closing
	 * offset.
	 */
	private static short chunkTableLength; 
	private static int chunkOffsets2[]; 
	private static short chunkCount2; 
	private static short chunkStarts[];  
	private static int chunkIndex; 
	static int lastByte; 
	private static byte skipBuffer[]; 

	private static byte[][] dataTables; 
	/**
	 * Reading the same name again keeps the open stream. Otherwise the header is read: total
	 * count, chunk count, chunk start shorts, then chunk 0's offset table. Because dataPosition
	 * includes these header bytes, the offsets are positions from the start of the file.
	 */
	static void openResource(String res) {
		dataSource = 1; 
		if (currentResource != null && res != null && res.compareTo(currentResource) == 0) {
		} else {	
			closeChunk(); 
			currentResource = res;
			dataBuffer = null;
			dataOffset = 0;			
			dataStream = openStream(currentResource);
			chunkTableLength = (short) readShort(); 
			chunkCount2 = (short) readShort();	
			chunkStarts = new short[chunkCount2];
			for (int i = 0; i < chunkCount2; i++) {					
				chunkStarts[i] = (short) readShort();
			}
			chunkIndex = 0;		
			readChunkTable();
		}
	}
	private static InputStream openStream(String chunkname) {
		InputStream s = null; 
		if (dataSource == 3) {
			s = new ByteArrayInputStream(dataBuffer, dataOffset, dataBuffer.length - dataOffset);
		} else if (dataSource == 2) { 
		} else if (dataSource == 1) {			
		// The name is resolved the way Class.getResourceAsStream resolves it for String's class.
		s = ("".getClass().getResourceAsStream(chunkname));
		}
		return s;
	}
	/** reads the entry offsets of the current chunk */
	private static void readChunkTable() {
		int size;
		if (chunkIndex == chunkCount2 - 1) 	
			size = chunkTableLength - chunkStarts[chunkIndex];	
		else		
			size = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
		chunkOffsets2 = new int[size + 1];
		for (int i = 0; i < size + 1; i++) { 

			chunkOffsets2[i] = readInt();
		} 
	}
	private static void closeChunk() {
		closeStream(); 
		if (dataSource == 3) {
			dataBuffer = null;
		}
	}
	 
	/**
	 * Resetting dataPosition keeps it equal to the number of bytes read from whatever stream is
	 * opened next.
	 */
	private static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {}
			dataStream = null; 
		}
		dataPosition = 0;	
	}

	/**
	 * Positions the stream at the given entry and returns its remaining
	 * length; the entry's first byte is read into lastByte.
	 */
	static int seekEntry( int index ) {
		int i; 
		for( i = chunkCount2 - 1; i >= 0 && chunkStarts[i] > index; i-- );
		if( chunkIndex != i ) {
			chunkIndex = i;
			closeChunk();
			if( chunkIndex == 0 ) {
				String tmp = currentResource;
				currentResource = null;
				openResource( tmp );
			} else {		
				dataStream = openStream(currentResource + "." + chunkIndex);			
				readChunkTable();
			}
		} else if( dataStream == null ) {
			if( chunkIndex == 0 ) {
				String tmp = currentResource;
				currentResource = null;
				openResource( tmp );
			} else {
				dataStream = openStream(currentResource + "." + chunkIndex);		
			}
		}
		i = index - chunkStarts[chunkIndex];
		index = chunkOffsets2[i];
		int len = chunkOffsets2[i + 1] - chunkOffsets2[i];
		if (dataPosition != index) {
			if (dataPosition > index) {
				closeStream();
				if ( chunkIndex == 0 ) {
					dataStream = openStream(currentResource);
				} else {
					dataStream = openStream(currentResource + "." + chunkIndex);				
				}
			} else {					
				index -= dataPosition;
			}
			skipBytes(index);
		}
		// An empty entry returns 0 without reading; otherwise the first byte goes into lastByte
		// and the remaining length is returned.
		if( len > 0 ) {
			lastByte = readUnsignedByte() & 0xff;
			return len - 1;
		} 
		return len;
		
	}
	/**
	 * The returned array holds the entry without its first byte, which is in lastByte; a 5-byte
	 * entry gives a 4-byte array.
	 */
	static byte[] readEntry(int index) {
		final byte[] d = new byte[seekEntry( index )];
		readFully(d, d.length);
		return d;

	}
	/**
	 * For an in-memory source, dataPosition is advanced here and stream.skip is used. Otherwise
	 * the bytes are read through a 256-byte scratch buffer, and readFully advances the position;
	 * for example, 600 bytes are read as 256, 256 and 88.
	 */
	private static void skipBytes(int size) {
		if (size == 0) {
			return;
		}
		if (dataSource == 3) { 
			dataPosition = dataPosition + (int) size;
			try {
				while (size > 0) {
					size -= dataStream.skip(size);
				}
			} catch (Exception e) {}
		} else {
			if (skipBuffer == null) { 
				skipBuffer = new byte[256];
			}
			while (size > 256){	
				readFully(skipBuffer, 256); size -= 256;
			}
			if (size > 0) { 
				readFully(skipBuffer, (int) size);
			}
		}
	}
	/**
	 * The position is advanced even when read returns -1 at the end of the stream.
	 */
	static int readUnsignedByte() {
		int b = 0;
		try {
			b = dataStream.read();		
		} catch (Exception e) {}
		dataPosition = dataPosition + 1;
		return b;
	}
	static int readShort() {
		// Little-endian: the bytes 0x34, 0x12 give 0x1234, an unsigned value from 0 to 65535 that
		// callers cast to short.
		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
	}
	static int readInt() {
		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8) | ((readUnsignedByte() & 0xff) << 16)
				| ((readUnsignedByte() & 0xff) << 24);
	}
	private static int readFully(byte data[], int len) {
		int current = 0;
		int remaining = len;
		int actualLen = 0;
		try {
			while (remaining > 0) {
				int l = dataStream.read(data, current, remaining);
				remaining -= l;
				current += l;
			}
		} catch (Exception e) {
		}
		dataPosition += len;
		return len;
	}

	/**
	 * The entry's first byte has already gone into lastByte, so the tagged data starts at the
	 * second byte. readTagged reads dataStream directly, and readCount is added afterwards to keep
	 * dataPosition in step.
	 */
	private static Object readObject(int index) {
		seekEntry(index);
		readCount = 0;
		Object obj = readTagged(dataStream);
		dataPosition += readCount;
		return obj;
	}

	/** loads the length-prefixed string entries of the given resource once */
	private static void loadStringTable(String chunk) {
		if (dataTables == null) {
			InputStream s = dataStream;
			dataStream = openStream(chunk);
			final int count = readUnsignedByte();
			dataTables = new byte[count][];
			for (int i = 0; i < count; ++i) {
				final int len = readUnsignedByte();
				dataTables[i] = new byte[len];
				readFully(dataTables[i], len);
			}

			try {
				dataStream.close();
			} catch (Exception e) {
			}

			dataStream = s;
		}
	}
	/**
	 * Returns "" when the index is beyond the table or the bytes cannot be decoded as UTF-8.
	 */
	static String getString(int index) {
		if (index >= dataTables.length) {
			return "";
		}
		try {
			return ""
					+ new String(dataTables[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	// ////////////////////////////////////////////////////////////////////
	// GRAPHICS HELPERS
	// ////////////////////////////////////////////////////////////////////

	static final int getScreenWidth() {
		return screenWidth;
	}

	static final int getScreenHeight() {
		return canvasHeight;
	}

	static final void setClipRect(int x, int y, int w, int h) {
		setClip(graphics, x, y, w, h);
	}
	/**
	 * get clip information from graphics
	 */

	static final int getClipX(Graphics graphic) {
		return graphic.getClipX();
	}

	static final int getClipY(Graphics graphic) {
		return graphic.getClipY();
	}

	static final int getClipWidth(Graphics graphic) {
		return graphic.getClipWidth();
	}

	static final int getClipHeight(Graphics graphic) {
		return graphic.getClipHeight();
	}
	/**
	 * intersects the clip of the graphics with the given rectangle
	 */
	static final void clipRect(Graphics g, int a, int b, int c, int d) {
		g.clipRect(a, b, c, d);

	}
	/**
	 * sets the clip of the graphics
	 */
	static final void setClip(Graphics g, int a, int b, int c, int d) {
		g.setClip(a, b, c, d);

	}
	static final boolean hasGraphics(Graphics graphics) {

		return (graphics != null);

	}

	private static void fillRectOnScreen(int i, int j, int k, int l) {
		fillRect(graphics, i, j, k, l);
	}

	static final void fillRect(Graphics g, int i, int j, int k, int l) {
		g.fillRect(i, j, k, l);
	}

	static final void drawRectOnScreen(int i, int j, int k, int l) {
		graphics.drawRect(i, j, k, l);
	}

	private static void fillRoundRectOnScreen(int i, int j, int k, int l, int i1, int j1) {
		graphics.fillRoundRect(i, j, k, l, i1, j1);
	}

	private static void drawImageSafe(Image img, int imgX, int imgY, int imgA) {
		try {
			graphics.drawImage(img, imgX, imgY, imgA);
		} catch (Exception ex) {
		}
	}
	private static void fillTriangleOnScreen(int i, int j, int k, int l, int i1, int j1) {
		graphics.fillTriangle(i, j, k, l, i1, j1);
	}

	static final Image createRgbImage(int[] i, int j, int k, boolean flag) {
		return Image.createRGBImage(i, j, k, flag);
	}

	static final void drawRgbPixels(Graphics g, int ai[], int i, int j, int k, int l, int i1, boolean flag) {
		drawRgbPixelsTransformed(g, ai, i, j, k, l, i1, flag, 0);
	}

	static final void drawRgbPixelsTransformed(Graphics graphics, int[] pix, int scanlength, int x, int y, int width,
			int height, boolean processAlpha, int transform) {
		if (transform != 0) {
			// transforms with bit 4 swap width and height
			if ((transform & 4) != 0) {
				int swap = width;
				width = height;
				height = swap;
				// The drawn rows then use the swapped width as their stride.
				scanlength = width;
			}
			pix = Sprite.transformPixels(pix, width, height, transform);
		}
		graphics.drawRGB(pix, 0, scanlength, x, y, width, height, processAlpha);
	}

	static final int getTransparentColor() {
		// Asks the display which color it would actually show for magenta 0xFF00FF; on displays
		// with fewer colors the result can differ.
		return graphics.getDisplayColor(255 << 16 | 0 << 8 | 255);
	}

	public static final Image createImage(int width, int height) {
		return Image.createImage(width, height);
	}

	public static final Graphics getImageGraphics(Image image) {
		return image.getGraphics();
	}

	public static final void getImageRgb(Image image, int[] rgbData, int scanlength, int width, int height) {
		image.getRGB(rgbData, 0, scanlength, 0, 0, width, height);
	}

	/**
	 * Write a short value to a byte array in little-endian format.
	 * 
	 * @return The new offset after writing 2 bytes.
	 */
	private static int writeShort(byte[] buf, int off, short v) {
		// For example, v = 0x1234 writes 0x34 and then 0x12, and returns off + 2.
		buf[off++] = (byte) (v);
		buf[off++] = (byte) (v >>> 8);
		return off;
	}
	/**
	 * Reads a 16-bit value from the specified byte array at the given offset in little-endian byte order.
	 * 
	 * @param b the byte array from which to read
	 * @param offset the offset in the array at which to start reading
	 * @return the 16-bit value read from the byte array
	 */
	static short readShortLittleEndian(byte[] b, int offset) {
		final int c1 = b[offset++] & 0xFF;
		final int c2 = b[offset] & 0xFF;
		return (short) (c1 | (c2 << 8));
	}
	/**
	 * Copies the first len elements of the source array into the
	 * destination array.
	 * 
	 * @param src
	 *            The source array.
	 * @param dest
	 *            The destination array.
	 * @param len
	 *            The number of elements to be copied.
	 */
	static void copyArray(Object src, Object dest, int len) {
		System.arraycopy(src, 0, dest, 0, len);
	}
	/**
	 * Reads a tagged array: the high nibble of the tag gives the element
	 * width, the low bits the array type, bit 8 a two-byte length.
	 */
	private static Object readTagged(final InputStream input) {
		Object result = null;
		try {
			final int tag = readStreamByte(input);
			final int id = tag >> 4, type = tag & 0x7;
			final int len = (tag & 8) != 0 ? readStreamUnsignedShort(input) : readStreamByte(input);
			switch (type) {
			case 0:
				final byte[] ab = new byte[len];
				for (int i = 0; i < len; ++i) {
					ab[i] = (byte) readStreamByte(input);
				}
				result = ab;
				break;

			case 1:
				final short[] as = new short[len];
				if (id == 0) {
					for (int i = 0; i < len; ++i) {
						as[i] = (byte) readStreamByte(input);
					}
				} else {
					for (int i = 0; i < len; ++i) {
						as[i] = (short) readStreamUnsignedShort(input);
					}
				}
				result = as;
				break;

			case 2:
				final int[] ai = new int[len];

				if (id == 0) {
					for (int i = 0; i < len; ++i) {
						ai[i] = (byte) readStreamByte(input);
					}
				} else if (id == 1) {
					for (int i = 0; i < len; ++i) {
						ai[i] = (short) readStreamUnsignedShort(input);
					}
				} else {
					for (int i = 0; i < len; ++i) {
						ai[i] = readStreamInt(input);
					}
				}
				result = ai;
				break;

			default:
				final Object[] ao;
				switch (type & 0x3) {
				case 0:
					ao = (id == 2) ? (Object[]) new byte[len][] : (Object[]) new byte[len][][];
					break;
				case 1:
					ao = (id == 2) ? (Object[]) new short[len][] : (Object[]) new short[len][][];
					break;
				default:
					ao = (id == 2) ? (Object[]) new int[len][] : (Object[]) new int[len][][];
					break;
				}
				for (int i = 0; i < len; ++i) {
					ao[i] = readTagged(input);
				}
				result = ao;
				break;
			}
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Counts the bytes actually returned, so -1 at the end of the stream is not counted;
	 * readObject resets it to 0.
	 */
	private static int readCount = 0;
	private static int readStreamByte(InputStream s) throws IOException {
		final int n = s.read();
		if (n >= 0)
			++readCount;
		return n;
	}
	private static int readStreamUnsignedShort(InputStream s) throws IOException {
		return (readStreamByte(s) & 0xff) | ((readStreamByte(s) & 0xff) << 8);
	}
	private static int readStreamInt(InputStream s) throws IOException {
		return (readStreamByte(s) & 0xff) | ((readStreamByte(s) & 0xff) << 8) | ((readStreamByte(s) & 0xff) << 16)
				| ((readStreamByte(s) & 0xff) << 24);
	}
	/**
	 * Adds len to readCount whether or not that many bytes arrived.
	 */
	private static int readStreamFully(InputStream dataStream, byte bData[], int len) {
		int current = 0;
		int actualLen = 0;

		try {
			int remaining = len;
			while (remaining > 0) {
				int l = dataStream.read(bData, current, remaining);
				remaining -= l;
				current += l;
			}
		} catch (Exception e) {
		}
		actualLen += len;
		readCount += len;
		return actualLen;
	}

	private static String langEN = "EN";
	private static String langDE = "DE";
	private static String langFR = "FR";
	private static String langIT = "IT";
	private static String langES = "ES";
	private static String langBR = "BR";
	private static String langPT = "PT";
	private static String langJP = "JP";
	private static String langCN = "CN";
	private static String langKR = "KR";
	private static String langRU = "RU";
	private static String langTR = "TR";
	private static String langPL = "PL";
	private static String langCZ = "CZ";
	private static String langNL = "NL";

	/**
	 * Indices 0..14 map to two-letter language codes in the order of the fields above; any other
	 * value gives null.
	 */
	private static String getLanguageCode(int lang) {
		String langCode =null;

		switch (lang) {
		case 0:
			langCode = langEN;
			break;
		case 1:
			langCode = langDE;
			break;
		case 2:
			langCode = langFR;
			break;
		case 3:
			langCode = langIT;
			break;
		case 4:
			langCode = langES;
			break;
		case 5:
			langCode = langBR;
			break;
		case 6:
			langCode = langPT;
			break;
		case 7:
			langCode = langJP;
			break;
		case 8:
			langCode = langCN;
			break;
		case 9:
			langCode = langKR;
			break;
		case 10:
			langCode = langRU;
			break;
		case 11:
			langCode = langTR;
			break;
		case 12:
			langCode = langPL;
			break;
		case 13:
			langCode = langCZ;
			break;
		case 14:
			langCode = langNL;
			break;
		}
		return langCode;
	}
	private static boolean firstRun;
	private static long nowMillis;
	private static long lastFrameTime;
	private static boolean needsRepaint;
	/**
	 * While this is false, its initial value, drawing always goes to the paint Graphics and the
	 * header image is never copied.
	 */
	private static boolean fastPath = false;
	private static boolean headerShown;
	private static Image headerImage;
	private static Graphics headerGraphics;
	private static int headerTimer;


}
