/*
 * Loads tables of UTF-8 strings from a resource stream into up to 64 slots, reads single entries
 * back, and fills "%s0".."%s9" placeholders in them. It also keeps one byte record per RecordStore
 * name, fills clipped rectangles with a cached four-int pattern in 2x2 blocks, and sends pixel
 * buffers through Sprite with an optional transform. All state is static and shared. loadResource
 * must run before loadToSlot, because it allocates the slot tables. setPattern must run before
 * fillClipped, because it allocates tempPixels.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
implements InputHandler, RenderHandler, Runnable {

public static int frameCount;
private static int[] offsetsY;
private static int animFrame;
private static int flags;
private static boolean busy;
public static int baseIndex;
private static String lastName;
private static Actor2 currentMenu2;
private static Actor2 cursorTile;
private static Image[] images;
private static String currentName;
public static boolean forceExit;
public static boolean debugFlag;
private static long lastGcTime;
public static Graphics graphics = null;


private static final int MAX_SLOTS = 0x40;
private static String CHARSET = "UTF-8";
private static InputStream dataStream;
/**
 * Maps a requested slot to the slot number that readSlot returned for it; -1 means nothing is
 * loaded.
 */
private static int[] slotIndex;
private static byte[][] slotData;
private static int[] slotSize;
/**
 * Per slot, slotSize+1 ascending byte offsets into slotData; index 0 stays 0, so entry e spans
 * offsets[e] to offsets[e+1].
 */
private static int[][] slotOffsets;
private static RecordStore store;
private static int lastFill;
/**
 * The four ints written by setPattern and passed to fillPattern on every fill.
 */
private static int[] tempPixels;

private static int drawFlags;
static boolean flipped;
/**
 * outWidth and outHeight publish the dimensions after the last transformPixels call, swapped when
 * the transform rotates.
 */
static int outWidth;
static int outHeight;
private static int activeA;
private static int activeB;

/**
 * True when either activeA or activeB is nonzero.
 */
private static boolean hasActiveTy() {
	if (activeB == 0 && activeA == 0) {
		return false;
	}

	return true;
}

static final int getFlagBits() {
	// getFlagBits and clearFlagBits use the same mask, so clearing removes exactly the bits this
	// returns.
	return drawFlags & 0xde0;
}

static final void clearFlagBits() {
	drawFlags &= ~0xde0;
}

static final int[] loadPixels(final Image image, final int width, final int height, final int transform, final boolean flip) {
	final int[] buf = Sprite.getBuffer();
	// Reads the image's RGB into the shared Sprite buffer, using width as the scanline length, so
	// rows are packed with no padding.
	getImageRgb(image, buf, width, width, height);
	return transformPixels(buf, width, height, transform, flip);
}

static final int[] transformPixels(int[] pixels, int width, int height, final int transform, final boolean flip) {
	flipped = flip;
	outWidth = width;
	outHeight = height;
	// When none of the 0xd80 bits are set, pixels go to Sprite.render untouched and transform is
	// ignored.
	if ((drawFlags & 0xd80) != 0) {
		// Bit 4 of the transform swaps width and height
		if ((transform & 4) != 0) {
			outWidth = height;
			outHeight = width;
			width = outWidth;
			// The local width and height are swapped too, so Sprite.transform and Sprite.render
			// both get the rotated dimensions.
			height = outHeight;
		}
		pixels = Sprite.transform(pixels, width, height, transform);
	}
	Sprite.render(pixels, width, height);
	// The result is drawn through Sprite.render rather than returned, so callers always receive
	// null.
	return null;
}


/**
 * Reads a complete slot from the given data stream and returns its number
 */
private static int readSlot(final InputStream stream) {
	int i = 0;
	try {
		// Read slot number
		final int slot = readStreamByte(stream);
		i = slot;

		// Read number of entries
		slotSize[slot] = readStreamInt(stream);

		// Capping at 0x100 keeps every entry addressable by the 8-bit entry field that readString
		// decodes.
		if (slotSize[slot] > 0x100) {
			slotSize[slot] = 0x100;
		}

		// Read offsets of entries
		slotOffsets[slot] = new int[slotSize[slot] + 1];
		for (int entry = 1; entry < slotSize[slot] + 1; entry++) {
			slotOffsets[slot][entry] = readStreamInt(stream);
		}

		// Create linear array containing the data of all entries
		slotData[slot] = new byte[slotOffsets[slot][slotSize[slot]]];
		readStreamFully(stream, slotData[slot], slotData[slot].length);
	} catch (final Exception ex) {
		new StringBuffer().append("exception during loading ").append(ex);
	}

	// Returns 0 if the slot byte itself could not be read; otherwise it returns the slot number
	// read, even if later reads failed.
	return i;
}

/**
 * Loads strings from the specified resource and stores them in slot 0
 */
private static void loadResource(final String resource) {
	// Frees whatever slot 0 previously mapped to before it is overwritten.
	clearSlot(0);
	openResource(resource);
	seekEntry(0);

	if (slotIndex == null) {
		// Initialize index of loaded slots
		slotIndex = new int[MAX_SLOTS];
		for (	int i = 0
			; i < MAX_SLOTS
			; i++
			)
		{
			slotIndex[i] = -1;
		}

		slotData = new byte[MAX_SLOTS][];
		slotOffsets = new int[MAX_SLOTS][];
		slotSize = new int[MAX_SLOTS];
	}

	slotIndex[0] = readSlot(dataStream);
	closeChunk();
}

private static void loadToSlot(final String resource, final int slot) {
	// Does nothing until loadResource has allocated the tables.
	if (slotIndex == null || slotData == null) {
		return;
	}

	openResource(resource);
	seekEntry(slot);

	slotIndex[slot] = readSlot(dataStream);
	closeChunk();
}

/**
 * Reads a string from one of the loaded slots.
 * Strings are addressed as <i>slot</i><<8 | <i>entry</i>
 */
private static String readString(final int slotAndEntry) {
	final int slot = slotAndEntry >> 8;
	final int entry = slotAndEntry & 0xff;

	String entryString = null;

	try {
		// Get length of entry to read
		final int entryLength = slotOffsets[slot][entry + 1] - slotOffsets[slot][entry];

		// A zero-length entry gives null, not an empty string.
		if (entryLength == 0) {
			entryString = null;
			return entryString;
		}

		// Extract entry to read from linear buffer and convert it to a string according to the encoding
		entryString = new String(slotData[slot], slotOffsets[slot][entry], entryLength, CHARSET);
	} catch (final Exception exception) {
		entryString = null;
	}

	return entryString;
}

/**
 * Clears a slot if it is loaded
 */
private static void clearSlot(final int slot) {
	if (slotIndex == null) {
		return;
	}

	final int loadedSlot;

	if ((loadedSlot = slotIndex[slot]) == -1) {
		return;
	} else {
		// Frees the storage slot that slotIndex points at, which need not equal the requested slot
		// number.
		slotOffsets[loadedSlot] = null;
		slotData[loadedSlot] = null;
		slotSize[loadedSlot] = 0;
		slotIndex[slot] = -1;
	}
}

/**
 * Replaces "%s0", "%s1", ..., "%s9" within a string with strings from a given array of strings
 */
private static String formatMessage(final String message, final String[] args) {
	String replacedString = "";

	// Shortcut: no % symbol within message to format
	if (message.indexOf('%') < 0) {
		return message;
	}

	int replacedStringBegin = 0;
	int lastIncomplete = 0;

	do {
		// A '%' in the last position, or no '%' left, ends the loop and appends the remaining text
		// unchanged.
		if ((lastIncomplete = message.indexOf('%', lastIncomplete)) >= 0 && lastIncomplete != message.length() - 1) {
			// Could be potential replacement
			if (message.charAt(lastIncomplete + 1) == 's') {
				int charAfterSForStringIndex = -1;

				// The character after "%s" may be the numeric index of the replacement
				if (lastIncomplete + 2 < message.length()) {
					charAfterSForStringIndex = message.charAt(lastIncomplete + 2) - 48;
				}

				if (charAfterSForStringIndex >= 0 && charAfterSForStringIndex <= 9) {
					// Append the text before the placeholder and the replacement string
					final String remainingString = new StringBuffer().append(replacedString).append(message.substring(replacedStringBegin, lastIncomplete)).toString();
					replacedString = new StringBuffer().append(remainingString).append(args[charAfterSForStringIndex]).toString();

					// Skips the three characters of the placeholder, so the replacement text is
					// never scanned again.
					lastIncomplete = replacedStringBegin = lastIncomplete + 3;
				} else {
					// False alarm, continue searching with the next character
					lastIncomplete++;
				}
			} else {
				lastIncomplete++;
			}
		} else {
			// Append remaining part of message and finish
			replacedString = new StringBuffer().append(replacedString).append(message.substring(replacedStringBegin)).toString();
			lastIncomplete = -1;
		}
	} while (lastIncomplete >= 0);

	return replacedString;
}

/**
 * Checks if a given slot has been loaded from the resource
 */
private static boolean isSlotLoaded(final int slot) {
	if (slotIndex == null) {
		return false;
	} else {
		if (slot >= MAX_SLOTS) {
			return false;
		}

		// Has an entry in the index
		if (slotIndex[slot] >= 0) {
			return true;
		} else {
			return false;
		}
	}
}

private static void closeStore() {

	if (store == null) {
		return;
	}

	try {
		store.closeRecordStore();
	} catch (final RecordStoreException recordStoreException) {
	}
	store = null;
}

private static void openStore(final String storeName) throws RecordStoreException {
	// Passing true creates the store if it does not exist yet.
	store = RecordStore.openRecordStore(storeName, true);
}

private static byte[] readRecord(final String recordName) {
	byte[] data = null;

	try {
		openStore(recordName);
		if (store.getNumRecords() > 0) {
			// Only record 1 is used; a store with no records yields null.
			data = store.getRecord(1);
		}
	} catch (final RecordStoreException exception) {
		new StringBuffer().append("ERROR! Failed reading from RMS: ").append(exception);
		data = null;
	}

	// The store is closed even after a failed read; any failure returns null.
	closeStore();

	return data;
}

private static void writeRecord(final String recordName, final byte[] data) {
	final int length = data.length;
	final byte[] arrayBuffer = data;
	final String recordsName = recordName;
	try {
		openStore(recordsName);
		// Overwrites record 1 if present, otherwise adds it, so each name keeps a single record;
		// failures are ignored.
		if (store.getNumRecords() > 0) {
			store.setRecord(1, arrayBuffer, 0, length);
		} else {
			store.addRecord(arrayBuffer, 0, length);
		}
	} catch (final RecordStoreException exception) {
	}
	closeStore();
}

public static void setPattern(final int fill) {
	// lastFill starts at 0 and tempPixels at null, so the first call always fills the array, even
	// with fill 0.
	if (fill != lastFill || tempPixels == null) {
		lastFill = fill;
		if (tempPixels == null) {
			tempPixels = new int[4];
		}
		int i = 4;
		while (i > 0) {
			final int[] pattern = tempPixels;
			i--;
			pattern[i] = fill;
		}
	}
}

public static void fillClipped(final Graphics g, final int x, final int y, final int w, final int h) {
	int clip_x = g.getClipX();
	int clip_y = g.getClipY();
	int clip_width = g.getClipWidth();
	int clip_height = g.getClipHeight();
	// Intersects the rectangle with the current clip. Example: clip (0,0,10,10) and rect (8,8,5,5)
	// give fill (8,8) with width min(13,10)-8=2 and height 2.
	int fill_x = x > clip_x ? x : clip_x;
	int fill_y = y > clip_y ? y : clip_y;
	int fill_width = (x + w < clip_x + clip_width ? x + w : clip_x + clip_width) - fill_x;
	int fill_height = (y + h < clip_y + clip_height ? y + h : clip_y + clip_height) - fill_y;
	if (fill_width <= 0 || fill_height <= 0) return;
	setClip(g, fill_x, fill_y, fill_width, fill_height);
	// Areas under 4 pixels, such as 1x3, are drawn with one fillPattern call; larger areas step in
	// 2x2 blocks, and the clip set above trims blocks that overhang odd edges.
	if (fill_width * fill_height < 4) {
		fillPattern(g, tempPixels, fill_width, fill_x, fill_y, fill_width, fill_height, true);
	} else {
		// Fill the area in 2x2 blocks
		int width = fill_width + fill_x;
		int height = fill_height + fill_y;
		for (int i = fill_x; i < width; i += 2) {
			for (int j = fill_y; j < height; j += 2) {
				fillPattern(g, tempPixels, 2, i, j, 2, 2, true);
			}
		}
	}
	// Restores the caller's original clip.
	setClip(g, clip_x, clip_y, clip_width, clip_height);
}
}
