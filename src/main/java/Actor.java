import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Actor implements Runnable
{
	int posX;
	int posY;
	private int	transform;

	Sprite tileSet;
	private int  index;
	private int  frame;

	private int	timer;
	private int  loopsLeft;
	private boolean sequenceEnded;

	private static int	timeScale	 = 66;
	private int	drawVariant;


	private static final int CHANNEL_COUNT = 1;

	private static int soundSlots;
	private static boolean ready;

	private static byte[][]	soundData;
	private static int[]   soundTypes;

	private static Player[] players;
	private static int[] currentSound;
	private static int[] priorities;
	/**
	 * 0 no player, 1 realized and prefetched, 2 started, 3 paused by command 5.
	 */
	private static int[] playerStates;
	private static int[] volumes;
	private static int[] loopCounts;

	private static Thread worker;

	// Per-channel ring buffer of queued sound events
	private static int[] eventQueue;
	private static int[] queueHead;
	private static int[] queueSize;
	/**
	 * An event is five ints: command, sound, priority, volume, loop count. eventBuffer has one
	 * more slot for the queue size.
	 */
	private static final int EVENT_SIZE = 5;
	private static final int MAX_EVENTS = 7;
	private static int[] eventBuffer;

	private static boolean layersReady = false;
	private static int LAYER_COUNT = 1;

	private static int[] metrics;

	private static int[][] layerInfo;

	private static byte[][][] tileData;

	private static Image[][] tileImages;

	private static Graphics[][] tileGraphics;

	private static Sprite[] tileRenderers;

	private static int NO_INDEX = -1;

	Actor()
	{
		resetFields();
	}

	Actor(Sprite tile, int x, int y)
	{
		resetFields();
		posX = x;
		posY = y;
		setSprite(tile);
	}

	private void resetFields()
	{
		posX = 0;
		posY = 0;
		index = NO_INDEX;
		frame = 0;
		tileSet = null;
		transform = 0;
		timer = 0;
		loopsLeft = 1;
		drawVariant = -1;
		sequenceEnded = true;
	}

	final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	final void setPos(int x, int y)
	{
		setPosition(x, y);
	}

	final Sprite set()
	{
		return tileSet;
	}

	final Sprite getSprite()
	{
		return set();
	}

	final void setSprite(Sprite tile)
	{
		tileSet = tile;
		setAnimation(NO_INDEX, -1);
	}

	final void setFrame(int idx)
	{
		// Selecting NO_INDEX first forces the second call past the same-index check, so the
		// sequence always restarts at frame 0.
		setAnimation(NO_INDEX, 1);
		setAnimation(idx, 1);
	}

	final void setAnimation(int idx, int times)
	{
		// A finished sequence (sequenceEnded) can be selected again. A running one with the same
		// index keeps playing.
		if (!sequenceEnded && idx == index) return;

		index = idx;

		int newFrame = 0;

		if (index >= 0) {
			int limit = tileSet.getStepCount(index);

			while (newFrame > limit)
				newFrame -= limit;

			frame = newFrame;
			timer = 0;
		}

		// times 1 plays once (loopsLeft 0). times 0 or less loops forever.
		loopsLeft = times - 1;
		sequenceEnded = false;
	}

	final void setAnim(int idx, int times)
	{
		setAnimation(idx, times);
	}

	final void setFrame(int idx, int times)
	{
		setAnimation(idx, times);
	}

	final int frame()
	{
		return index;
	}

	final int frameOffset()
	{
		return frame;
	}

	final int getFrame()
	{
		if (tileSet != null && index != NO_INDEX)
			return tileSet.frameOfStep(index, frame);

		return -1;
	}

	final void setTransform(int t)
	{
		// Swaps codes 1 and 2, 4 and 5, 6 and 7. Values outside 0..7 leave the transform
		// unchanged.
		switch (t) {
			case 0:
				transform = 0;
				break;
			case 1:
				transform = 2;
				break;
			case 2:
				transform = 1;
				break;
			case 3:
				transform = 3;
				break;
			case 4:
				transform = 5;
				break;
			case 5:
				transform = 4;
				break;
			case 6:
				transform = 7;
				break;
			case 7:
				transform = 6;
				break;
		}
	}

	final int count()
	{
		return tileSet.animationCount();
	}

	/**
	 * No sequence counts as finished. An endless loop never finishes.
	 */
	final boolean finished()
	{
		if (index < 0)
			return true;

		if (loopsLeft < 0)
			return false;

		return sequenceEnded;
	}

	final void draw()
	{
		if (index < 0) return;

		// The variant is switched only for this draw and then restored, so other users of the same
		// tileSet are unaffected.
		if (drawVariant != -1) {
			int savedVariant = tileSet.getVariant();
			tileSet.setVariant(drawVariant);
			tileSet.drawFrame(GameEngine.graphics, index, frame, posX, posY, transform);
			tileSet.setVariant(savedVariant);
		} else {
			tileSet.drawFrame(GameEngine.graphics, index, frame, posX, posY, transform);
		}
	}

	final void update(int dt)
	{
		if (sequenceEnded || index < 0) return;

		int ms = 0;

		if (index >= 0) {
			// Frame durations are in 66 ms ticks, so a duration of 3 lasts 198 ms. A duration of 0
			// holds the frame.
			ms = tileSet.getFrameDuration(index, frame) * timeScale;
		}

		if (ms == 0) return;

		// The timer is compared before dt is added, so a frame change shows one call late. The
		// remainder carries over, and at most one frame advances per call.
		if (timer >= ms) {
			timer -= ms;

			if (frame < tileSet.getStepCount(index) - 1) {
				frame++;
			} else {
				// loopsLeft 0 ends the sequence on its last frame. A negative count loops forever,
				// since it is never decremented.
				if (loopsLeft == 0) {
					sequenceEnded = true;
				} else {
					if (loopsLeft > 0) loopsLeft--;
					frame = 0;
				}
			}
		}

		timer += dt;
	}

	private static final int wrapMod7(int v)
	{
		while (v >= MAX_EVENTS) v -= MAX_EVENTS;
		while (v < 0)           v += MAX_EVENTS;

		return v;
	}

	private static final int slotOffset(int ch, int slot)
	{
		return ch * MAX_EVENTS * EVENT_SIZE + slot * EVENT_SIZE;
	}

	private static void enqueueEvent(int ch, int cmd, int a, int b, int c, int d)
	{
		if (!ready)
			return;

		int head = queueHead [ch];
		int size = queueSize [ch];
		int start= wrapMod7(head + size);
		int pos;

		// Cancel pending events of the same command that this one supersedes
		for (int i = 0; i < size; i++) {
			pos = wrapMod7(start - i - 1);
			pos = slotOffset(ch, pos);

			// A pending event with the same command is blanked to command 0, which the dispatcher
			// ignores but which still holds its slot until dequeued. For commands 1 and 3 only
			// pending events whose priority value (field 2) is not below the new one are
			// cancelled, so a request with a lower value survives.
			if (eventQueue[pos] == cmd && (cmd != 3 && cmd != 1 || eventQueue[pos + 2] >= b))
				eventQueue[pos] = 0;
		}

		pos = wrapMod7(start);
		pos = slotOffset(ch, pos);

		eventQueue[pos]     = cmd;
		eventQueue[pos + 1] = a;
		eventQueue[pos + 2] = b;
		eventQueue[pos + 3] = c;
		eventQueue[pos + 4] = d;

		queueSize[ch]++;
	}

	private static void dequeueEvent(int ch, int[] dst)
	{
		// The slot after the event holds the queue size before removal. A 0 there means dst[0..4]
		// were not refreshed and still hold the previous event.
		dst[EVENT_SIZE] = queueSize[ch];

		if (queueSize[ch] > 0) {
			int offs = slotOffset(ch, queueHead[ch]);
			System.arraycopy(eventQueue, offs, dst, 0, EVENT_SIZE);
			queueHead[ch] = wrapMod7(queueHead[ch] + 1);
			queueSize[ch]--;
		}
	}

	static void reset()
	{
		players		= new Player[CHANNEL_COUNT];
		currentSound= new int[CHANNEL_COUNT];
		priorities	= new int[CHANNEL_COUNT];
		playerStates	= new int[CHANNEL_COUNT];
		volumes		= new int[CHANNEL_COUNT];
		loopCounts	= new int[CHANNEL_COUNT];

		eventQueue	= new int[CHANNEL_COUNT * MAX_EVENTS * EVENT_SIZE];
		queueHead	= new int[CHANNEL_COUNT];
		queueSize	= new int[CHANNEL_COUNT];
		eventBuffer	= new int[EVENT_SIZE + 1];

		for (int i = 0; i < CHANNEL_COUNT; i++) {
			currentSound[i] = -1;
			queueHead[i] = 0;
			queueSize[i] = 0;
		}

		soundSlots = 1;
		soundData  = new byte[soundSlots][];
		soundTypes = new int[soundSlots];

		// ready is set last, so enqueue and process calls do nothing until every array exists.
		ready = true;
	}

	static final void load(String name)
	{
		if (!ready)
			return;

		GameEngine.openResource(name);
		byte[] buf	= GameEngine.readEntry(0);
		int	   type = GameEngine.entryFirstByte;

		if (!ready)
			return;

		if (buf == null || buf.length <= 0)
			return;

		// There is one slot. Each load replaces the previous sound, while an empty or missing
		// resource keeps it.
		final int slot = 0;
		soundData[slot]  = buf;
		soundTypes[slot] = type;
	}

	static void play()
	{
		enqueueEvent(0, 3, 0, 0, 100, 1);
	}

	static final void stopChannel(int ch)
	{
		enqueueEvent(ch, 4, -1, -1, -1, -1);
	}

	static void prepare(int snd)
	{
		// load replaces the sound in its slot, while prepareSound keeps a player that already
		// holds the same slot. The player is released first, so the prepare builds a new one
		// from the loaded data.
		enqueueEvent(0, 2, -1, -1, -1, -1);
		enqueueEvent(0, 1, snd, 0, -1, -1);
	}

	static void release()
	{
		for (int ch = 0; ch < CHANNEL_COUNT; ch++)
			enqueueEvent(ch, 2, -1, -1, -1, -1);
	}

	private static void prepareSound(int ch, int snd, int p) throws Exception
	{
		// A lower priority value outranks a higher one. While a sound is playing, a request with a
		// higher value than the current one is ignored.
		if (playerStates[ch] == 2 && priorities[ch] < p)
			return;

		// A sound already loaded on this channel is reused without recreating the player.
		if (currentSound[ch] == snd && playerStates[ch] != 0)
			return;

		releasePlayer(ch);

		if (players[ch] == null) {
			if (soundData[snd] == null)
				return;

			ByteArrayInputStream bais = new ByteArrayInputStream(soundData[snd]);
			players[ch] = Manager.createPlayer(bais, GameEngine.getContentType(soundTypes[snd]));
			PlayerHolder.player = players[ch];
		}

		if (players[ch] == null)
			return;

		players[ch].realize();
		players[ch].prefetch();
		playerStates[ch] = 1;
		currentSound[ch] = snd;
	}

	static void tickAll()
	{
		processEvents();
	}

	private static void processEvents()
	{
		if (!ready)
			return;

		int ch;

		for (ch = 0; ch < CHANNEL_COUNT; ch++) {
			dequeueEvent(ch, eventBuffer);

			if (eventBuffer[EVENT_SIZE] <= 0)
				continue;

			// State 2 means started. If the player has left Player.STARTED, for example after
			// running out of loops, it is demoted to 1 so a new play request can start it again.
			if (playerStates[ch] == 2) {
				boolean ok;
				try {
					ok = isPlaying(ch);
				} catch (Exception e) {
					ok = false;
				}

				if (!ok)
					playerStates[ch] = 1;
			}

			for (;;) {
				if (eventBuffer[EVENT_SIZE] <= 0) break;

				// Each event runs in its own try, so a failing Player call drops only that event
				// and the drain continues.
				try {
					// Commands: 1 prepare, 2 release, 3 play, 4 stop and release, 5 pause, 6
					// resume. 0 is a cancelled event.
					switch (eventBuffer[0]) {
						case 1:
							prepareSound(ch, eventBuffer[1], eventBuffer[2]);
							break;

						case 2:
							releasePlayer(ch);
							break;

						case 3: {
								int snd = eventBuffer[1];
								int p  = eventBuffer[2];
								int loops = eventBuffer[4];
								int vol = eventBuffer[3];

								if (!GameEngine.soundEnabled)
									break;

								prepareSound(ch, snd, p);

								// Mute is checked again after the prepare, so a mute that takes
								// effect meanwhile still keeps the player from starting.
								if (!GameEngine.soundEnabled)
									break;

								if (playerStates[ch] != 1 || players[ch] == null)
									break;

								// A loop count of 0 in the event means endless play, which MMAPI
								// expresses as -1.
								if (loops == 0)
									players[ch].setLoopCount(-1);
								else
									players[ch].setLoopCount(loops);

								players[ch].start();
								playerStates[ch] = 2;

								volumes[ch]		= vol;
								loopCounts[ch] = loops;
								priorities[ch] = p;
								currentSound[ch] = snd;
							}
							break;

						case 4:
							if (players[ch] != null) {
								players[ch].stop();

								playerStates[ch] = 1;
								releasePlayer(ch);
							}
							break;

						case 5:
							if (playerStates[ch] != 2 || players[ch] == null)
								break;

							players[ch].stop();

							playerStates[ch] = 3;
							break;

						case 6:
							if (playerStates[ch] != 3 || players[ch] == null)
								break;

							try {
								players[ch].start();
								playerStates[ch] = 2;
							} catch (Exception e) {
							}
							break;
					}
				} catch (Exception e) {
				}

				dequeueEvent(ch, eventBuffer);
			}
		}

		return;
	}

	public final void run()
	{
		// The loop ends once worker is set to null. Events are drained every 66 ms.
		while (worker != null) {
			processEvents();

			try {
				Thread.sleep(66);
			} catch (Exception e) {
			}
		}
	}

	protected static boolean isPlaying(int ch)
	{
		if (!ready)
			return false;

		if (ch >= CHANNEL_COUNT || players[ch] == null)
			return false;

		if (players[ch].getState() != Player.STARTED)
			return false;

		return true;
	}

	private static void releasePlayer(int ch) throws Exception
	{
		if (!ready)
			return;

		// A player that closed itself at the end of its loops (MicroEmulator does so) throws on
		// stop, so it is only dropped.
		if (players[ch] != null && players[ch].getState() == Player.CLOSED)
			players[ch] = null;

		// The MMAPI lifecycle is walked down in order before the reference is dropped.
		if (players[ch] != null) {
			players[ch].stop();
			players[ch].deallocate();
			players[ch].close();

			players[ch] = null;
		}

		playerStates[ch] = 0;
	    currentSound[ch] = -1;
	}

	static void stopAll()
	{
		for (int ch = 0; ch < CHANNEL_COUNT; ch++)
			stopChannel(ch);

		// Processed at once so the stop does not wait for the worker's next tick.
		processEvents();
	}

	static void prepare()
	{
		metrics		= new int	[8];
		layerInfo	= new int[LAYER_COUNT][15];
		tileData	= new byte[LAYER_COUNT][2][];
		tileImages	= new Image	  [LAYER_COUNT][1];
		tileGraphics= new Graphics[LAYER_COUNT][1];
		tileRenderers= new Sprite[LAYER_COUNT];
		metrics[0]	= 176;
		metrics[1]	= 204;
		metrics[2]	= 12;
		metrics[4]	= 0;
		metrics[5]	= 12;
		metrics[7]	= 0;
		layersReady	= true;
	}

	private final static boolean hasFlag(int layer, int flag)
	{
		return (layerInfo[layer][14] & flag) != 0;
	}

	private final static void setFlag(int flag, boolean v)
	{
		int[] info = layerInfo[0];

		if (v)
			info[14] |= flag;
		else
			info[14] &= ~flag;
	}

	static void load(byte[] lay, byte[] map, byte[] att, Sprite ts)
	{
		if (!layersReady)
			return;

		int layer = 0;

		// false keeps the cache image, which is reused when the new size matches. resetAll
		// drops it.
		allocLayer(false);

		int[] info = layerInfo[layer];

		tileData[layer][0]	= map;
		tileData[layer][1]	= att;
		info[2] = GameEngine.readShort(lay, 0);
		info[3] = GameEngine.readShort(lay, 2);
		info[4] = metrics[2] * info[2];
		info[5] = metrics[5] * info[3];
		tileRenderers[layer]= ts;

		try {
			int res = metrics[0] % metrics[2];
			// The cache covers the screen rounded up to whole cells plus one spare cell. With
			// 176x204 and 12-pixel cells: 176 % 12 = 8, so 168 + 2*12 = 192; 204 % 12 = 0, so 204
			// + 12 = 216.
			info[6] = metrics[0] - res + (1 + (res != 0 ? 1 : 0)) * metrics[2];

			res = metrics[1] % metrics[5];
			info[7] = metrics[1] - res + (1 + (res != 0 ? 1 : 0)) * metrics[5];

			if (tileImages[layer][0] == null			 ||
				tileImages[layer][0].getWidth ()  != info[6] ||
				tileImages[layer][0].getHeight()  != info[7]) {
				tileImages[layer][0]		= Image.createImage	   (info[6], info[7]);
				tileGraphics[layer][0]	= tileImages[layer][0].getGraphics();
			}

			setFlag(4, true);
		} catch (Exception e) {
		}

		info[8] = -1;
		info[9] = -1;
		info[10] = -1;
		info[11] = -1;
		info[0] = 1;
		info[1] = 1;
		info[12] = 0;
		info[13] = 0;
		setFlag(1, false);
		// Defaults: columns and rows do not wrap (1, 2), scroll is clamped to the map (16, 32),
		// and there is no vertical flip (8).
		setFlag(16, true);
		setFlag(2, false);
		setFlag(32, true);
		setFlag(8, false);
	}

	static void resetAll()
	{
		allocLayer(true);
	}

	private static void allocLayer(boolean createImage)
	{
		if (!layersReady)
			return;

		layerInfo[0] = new int[15];

		if (createImage) {
			tileImages[0] = new Image	   [1];
			tileGraphics[0]= new Graphics[1];
		}

		tileData[0] = new byte[2][];

		tileRenderers[0] = null;
	}

	static final void drawLayer(Graphics g, int layer)
	{
		drawLayersAt(g, 0, 0, layer);
	}

	private static void drawLayersAt(Graphics g, int ox, int oy, int layer)
	{
		if (!layersReady)
			return;

		int screenW = metrics[0];
		int screenH = metrics[1];

		// Layer -1 draws every layer in order.
		if (layer == -1) {
			for (int i = 0; i < LAYER_COUNT; i++)
				drawLayersAt(g, ox, oy, i);
			return;
		}

		int[] info;

		info = layerInfo[layer];

		// Both info[0] and info[1] must be 1 for the layer to be drawn.
		if (info[0] != 1 || info[1] != 1)
			return;

		int scrollX	 = info[12];
		int scrollY	 = info[13];

		if (hasFlag(layer, 4)) {
			int clipTop	  = 0;
			int clipLeft	= 0;
			int clipBottom= 0;
			int clipRight = 0;

			if (GameEngine.hasGraphics(g)) {
				clipLeft	= GameEngine.getClipX(g);
				clipTop	  = GameEngine.getClipY(g);
				clipRight = GameEngine.getClipWidth(g);
				clipBottom= GameEngine.getClipHeight(g);
			}

			int baseX	 = scrollX;
			int baseY	 = scrollY;

			if (scrollX < 0)
				baseX = scrollX - metrics[2];

			if (scrollY < 0)
				baseY = scrollY - metrics[5];

			// Integer division truncates toward zero, so negative scrolls are pulled back one cell
			// first. A scroll of -5 gives -17 / 12 = -1 rather than 0.
			int cellX	 = baseX / metrics[2];
			int cellY	 = baseY / metrics[5];

			int endCellX  = cellX + (info[6] / metrics[2]) - 1;
			int endCellY  = cellY + (info[7] / metrics[5]) - 1;

			int topY   = 0;
			int bottomY= 0;
			int leftX  = 0;
			int rightX = 0;

			// Work out which rows of the cached image need redrawing after scrolling
			if (info[9] != cellY || info[11] != endCellY) {
				if (info[9] >= cellY && info[11] >= endCellY) {
					if (info[9] > endCellY) {
						topY	= cellY;
						bottomY = endCellY;
					} else {
						topY	= cellY;
						bottomY = info[9] - 1;
					}
				} else if (info[11] < cellY) {
					topY	= cellY;
					bottomY = endCellY;
				} else {
					topY	= info[11] + 1;
					bottomY = endCellY;
				}
			}

			if (info[8] != cellX || info[10] != endCellX) {
				if (info[8] >= cellX && info[10] >= endCellX) {
					if (info[8] > endCellX) {
						leftX	= cellX;
						rightX  = endCellX;
					} else {
						leftX	= cellX;
						rightX  = info[8] - 1;
					}
				} else if (info[10] < cellX) {
					leftX	= cellX;
					rightX  = endCellX;
				} else {
					leftX	= info[10] + 1;
					rightX  = endCellX;
				}

				// Rows already covered by the row strip below are removed from the column strip,
				// so the corner they share is painted once.
				int h = endCellY - cellY;
				int top	  = cellY;

				if (info[9] != cellY || info[11] != endCellY) {
					if (info[9] >= cellY && info[11] >= endCellY) {
						h	  -= (bottomY - topY) + 1;
						top  += (bottomY - topY) + 1;
					} else {
						h -= (bottomY - topY) + 1;
					}
				}

				if (h >= 0)
					drawTileRegion(tileGraphics[layer][0], layer, leftX, top, rightX - leftX, h, 0, 0);

				info[8] = cellX;
				info[10] = endCellX;
			}

			if (info[9] != cellY || info[11] != endCellY) {
				drawTileRegion(tileGraphics[layer][0], layer, cellX, topY, endCellX - cellX, bottomY - topY, 0, 0);
				info[9] = cellY;
				info[11] = endCellY;
			}

			if (g != null) {
				boolean shifted = false;

				// 17 tests flags 1 and 16 together. With neither set, the scroll is held inside
				// the map and the origin shifted by the excess. Setting shifted marks that blocks may
				// lie partly off-screen.
				if (!hasFlag(layer, 17)) {
					if (scrollX < 0) {
						ox -= scrollX;
						scrollX = 0;
						shifted = true;
					} else if (scrollX > info[4] - screenW) {
						ox -= scrollX - (info[4] - screenW);
						scrollX = info[4] - screenW;
						shifted = true;
					}
				} else {
					while (scrollX < 0)
						scrollX += info[6];
				}

				if (!hasFlag(layer, 34)) {
					if (scrollY < 0) {
						oy -= scrollY;
						scrollY = 0;
						shifted = true;
					} else if (scrollY > info[5] - screenH) {
						oy -= scrollY - (info[5] - screenH);
						scrollY = info[5] - screenH;
						shifted = true;
					}
				} else {
					while (scrollY < 0)
						scrollY += info[7];
				}

				int dx0 = scrollX % info[6];
				int dy0 = scrollY % info[7];
				int dx1 = (scrollX + screenW) % info[6];
				int dy1 = (scrollY + screenH) % info[7];
				// clipRect in drawTileBlock only narrows the clip, so the saved clip is restored
				// before every block.
				GameEngine.setClip(g, clipLeft, clipTop, clipRight, clipBottom);

				// The cached image wraps around, so the view may need up to four blits
				if (dx1 > dx0) {
					if (dy1 > dy0) {
						drawTileBlock(g, layer, dx0, dy0, screenW, screenH, ox, oy, shifted);
					} else {
						drawTileBlock(g, layer, dx0, dy0, screenW, screenH - dy1, ox, oy, shifted);
						GameEngine.setClip(g, clipLeft, clipTop, clipRight, clipBottom);
						drawTileBlock(g, layer, dx0, 0, screenW, dy1, ox, (screenH - dy1) + oy, shifted);
					}
				} else if (dy1 > dy0) {
					drawTileBlock(g, layer, dx0, dy0, screenW - dx1, screenH, ox, oy, shifted);
					GameEngine.setClip(g, clipLeft, clipTop, clipRight, clipBottom);
					drawTileBlock(g, layer, 0, dy0, dx1, screenH, (screenW - dx1) + ox, oy, shifted);
				} else {
					drawTileBlock(g, layer, dx0, dy0, screenW - dx1, screenH - dy1, ox, oy, shifted);
					GameEngine.setClip(g, clipLeft, clipTop, clipRight, clipBottom);
					drawTileBlock(g, layer, dx0, 0, screenW - dx1, dy1, ox, (screenH - dy1) + oy, shifted);
					GameEngine.setClip(g, clipLeft, clipTop, clipRight, clipBottom);
					drawTileBlock(g, layer, 0, dy0, dx1, screenH - dy1, (screenW - dx1) + ox, oy, shifted);
					GameEngine.setClip(g, clipLeft, clipTop, clipRight, clipBottom);
					drawTileBlock(g, layer, 0, 0, dx1, dy1, (screenW - dx1) + ox, (screenH - dy1) + oy, shifted);
				}

				GameEngine.setClip(g, clipLeft, clipTop, clipRight, clipBottom);
			}
		} else {
			if (g != null) {
				int drawX = scrollX;
				int drawY = scrollY;

				if (scrollX < 0)
					drawX = scrollX - metrics[2];

				if (scrollY < 0)
					drawY = scrollY - metrics[5];

				int cellX	 = drawX / metrics[2];
				int cellY	 = drawY / metrics[5];
				int width  = (screenW / metrics[2]) * metrics[2] < screenW ? (screenW / metrics[2]) + 1 : screenW / metrics[2];
				int height = (screenH / metrics[5]) * metrics[5] < screenH ? (screenH / metrics[5]) + 1 : screenH / metrics[5];
				drawTileRegion(g, layer, cellX, cellY, width, height,
					(cellX * metrics[2]) - scrollX + ox,
					(cellY * metrics[5]) - scrollY + oy);
			}

			return;
		}
	}

	private static void drawTileBlock(Graphics g, int layer, int ox, int oy, int w, int h, int x, int y, boolean shifted)
	{
		// When the origin was shifted, blocks wholly off-screen are skipped and drawing is also
		// clipped to the screen.
		if (shifted) {
			if (x <= GameEngine.getScreenWidth() && y <= GameEngine.getScreenHeight() && x + w >= 0 &&
				y + h >= 0) {
				GameEngine.clipRect(g, x, y, w, h);
				GameEngine.clipRect(g, 0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
				g.drawImage(tileImages[layer][0], x - ox, y - oy, 0);
			}
		} else {
			GameEngine.clipRect(g, x, y, w, h);
			g.drawImage(tileImages[layer][0], x - ox, y - oy, 0);
		}
	}

	static final void preload(int layer)
	{
		// A null Graphics refreshes the cache image only, without blitting to the screen.
		drawLayersAt(null, 0, 0, layer);
	}

	private static void drawTileRegion(Graphics g, int layer, int mapX, int mapY, int w, int h, int startX, int startY)
	{
		boolean		cached	   = hasFlag(layer, 4);
		boolean		wrapColumns  = hasFlag(layer, 1);
		boolean		wrapRows  = hasFlag(layer, 2);
		int			mapW	= layerInfo[layer][2];
		int			mapH	= layerInfo[layer][3];
		byte[]	  tilemap	= tileData[layer][0];
		byte[]	  attrmap	= tileData[layer][1];
		int			cellW	= metrics[2];
		int			cellH	= metrics[5];

		// With the cache (flag 4), positions are taken modulo the cache size, so a map cell always
		// lands on the same cache pixel. mapX 20 gives 240 % 192 = 48. mapX -1 gives -12,
		// corrected to 180.
		if (cached) {
			startX += ((mapX * metrics[2]) % layerInfo[layer][6]);
			startY += ((mapY * metrics[5]) % layerInfo[layer][7]);

			if (startX < 0)
				startX += layerInfo[layer][6];

			if (startY < 0)
				startY += layerInfo[layer][7];
		}

		if (wrapColumns) {
			while (mapX < 0)
				mapX += mapW;

			while (mapX >= mapW)
				mapX -= mapW;
		} else if (!hasFlag(layer, 16)) {
			if (mapX < 0) {
				startX -= (mapX * cellW);
				w += mapX;
				mapX = 0;

				if (cached && startX >= layerInfo[layer][6])
					startX -= startX;
			}

			if (mapX + w >= mapW)
				w = (mapW - mapX) - 1;

			if (w < 0)
				return;
		}

		if (wrapRows) {
			while (mapY < 0)
				mapY += mapH;

			while (mapY >= mapH)
				mapY -= mapH;
		} else if (!hasFlag(layer, 32)) {
			if (mapY < 0) {
				startY -= (mapY * cellH);
				h += mapY;
				mapY = 0;

				if (cached && startY >= layerInfo[layer][7])
					startY -= startY;
			}

			if (mapY + h >= mapH)
				h = (mapH - mapY) - 1;

			if (h < 0)
				return;
		}

		int col = 0;

		// w and h are last-minus-first, so the loops draw w+1 columns and h+1 rows. w = 0 draws
		// one column.
		while (h-- >= 0) {
			for (int x = startX, w0 = w, mx = mapX; w0-- >= 0;) {
				int pos = mx + (mapY * mapW);

				if (pos < tilemap.length) {
					int tile = tilemap[pos] & 0xff;

					// 255 marks an empty cell
					if (tile != 255) {
						int atType  = attrmap == null ? 0 : attrmap[pos] & 0xff;
						if (tileRenderers[layer].getDrawMode() == 0) {
							tileRenderers[layer].drawTile(g, tile, x, startY, atType);
						} else {
							int dx = x;
							int dy = startY;

							// In transformed mode, attribute bits 1 and 2 move the draw point one
							// cell right and one cell down.
							if ((atType & 1) != 0)
								dx += cellW;

							if ((atType & 2) != 0)
								dy += cellH;

							tileRenderers[layer].draw(g, tile, dx, dy, atType);
						}
					}
				}

				x += cellW;
				mx++;

				if (mx >= mapW) {
					if (!wrapColumns)
						break;

					mx = 0;
				}

				if (cached && x >= layerInfo[layer][6])
					x = 0;
			}

			startY += cellH;
			mapY++;

			if (mapY >= mapH) {
				if (!wrapRows)
					break;

				mapY = 0;
			}

			if (cached && startY >= layerInfo[layer][7])
				startY = 0;
		}
	}

	private final static int flipCoordinate(int layer, int c)
	{
		// With flag 8, y counts up from the bottom: pixel height minus screen height minus c.
		// scrollY applies the same mapping back.
		if (hasFlag(layer, 8))
			return layerInfo[layer][5] - metrics[1] - c;

		return c;
	}

	final static void setLayerPos(int layer, int scrollX, int scrollY)
	{
		layerInfo[layer][12] = scrollX;
		layerInfo[layer][13] = flipCoordinate(layer, scrollY);

		if (hasFlag(layer, 16)) {
			if (layerInfo[layer][12] < 0)
				layerInfo[layer][12] = 0;
			else if (layerInfo[layer][12] + metrics[0] > layerInfo[layer][4])
				layerInfo[layer][12] = layerInfo[layer][4] - metrics[0];
		}

		if (hasFlag(layer, 32)) {
			if (layerInfo[layer][13] < 0) {
				layerInfo[layer][13] = 0;
				return;
			}

			if (layerInfo[layer][13] + metrics[1] > layerInfo[layer][5])
				layerInfo[layer][13] = layerInfo[layer][5] - metrics[1];
		}
	}

	static final int scrollX()
	{
		return layerInfo[0][12];
	}

	static final int scrollY()
	{
		if (hasFlag(0, 8))
			return (layerInfo[0][5] - metrics[1]) - layerInfo [0][13];

		return layerInfo [0][13];
	}

	static final int viewWidth()
	{
		return layerInfo[0][4];
	}

	static final int viewHeight()
	{
		return layerInfo[0][5];
	}

	static final int mapWidth()
	{
		return layerInfo[0][2];
	}

	static final int mapHeight()
	{
		return layerInfo[0][3];
	}

	static final int tileAt(int layer, int x, int y)
	{
		y = flipCoordinate(layer, y);
		return tileData[layer][0][x + (y * layerInfo[layer][2])] & 0xff;
	}

	static final int tileFlags(int x, int y)
	{
		y = flipCoordinate(0, y);

		if (tileData[0][1] == null)
			return 0;

		return tileData[0][1][x + (y * layerInfo[0][2])] & 0xff;
	}

	static final Image getImage()
	{
		return tileImages[0][0];
	}

	static final Graphics getLayerGraphics()
	{
		return tileGraphics[0][0];
	}

	static void resetLayer(int layer)
	{
		if (!layersReady)
			return;

		// Marks the cached cell range unknown, so the next drawLayersAt recomputes which cells to
		// paint.
		layerInfo[layer][8] = -1;
		layerInfo[layer][9] = -1;
		layerInfo[layer][10] = -1;
		layerInfo[layer][11] = -1;
	}

	static void drawIntoCache(Sprite ts, int tile, int x, int y)
	{
		int[] info = layerInfo[0];

		int boxX	   = ts.offsetX(tile);
		int boxY	   = ts.offsetY(tile);
		int boxW   = ts.widthOf(tile);
		int boxH   = ts.heightOf(tile);
		y		   = flipCoordinate(0, y);
		int drawX = info[12];
		int drawY = info[13];

		// Java's % keeps the sign, so negative scrolls are corrected. drawX = -5 gives adjX 7 and
		// startX -12, the cell edge at or left of the scroll.
		int adjX  = drawX % metrics[2];
		int adjY  = drawY % metrics[5];

		if (drawX < 0)
			adjX = metrics[2] + adjX;

		if (drawY < 0)
			adjY = metrics[5] + adjY;

		int startX= drawX - adjX;
		int startY= drawY - adjY;
		x -= startX;
		y -= startY;

		if (hasFlag(0, 17) && startX < 0)
			startX = info[6] + (startX % info[6]);

		if (hasFlag(0, 34) && startY < 0)
			startY = info[7] + (startY % info[7]);

		int offsX = startX % info[6];
		int offsY = startY % info[7];
		int spanX	  = info[6] - offsX;
		int spanY= info[7] - offsY;
		Graphics g= tileGraphics[0][0];
		// The clip is saved here and restored before each quadrant, because clipRect only narrows
		// it.
		int clipX = GameEngine.getClipX(g);
		int clipY = GameEngine.getClipY(g);
		int clipW = GameEngine.getClipWidth(g);
		int clipH = GameEngine.getClipHeight(g);
		int runs  = 1;

		// Draw the tile into each quadrant of the wrapped cache image it overlaps
		while (--runs >= 0) {
			// spanX and spanY are the widths from the seam offsets to the cache's right and bottom
			// edges. Parts of the tile reaching past a seam are drawn again on the far side. An
			// offset of 0 means no seam, so those copies are skipped.
			if (x + boxX < spanX) {
				if (y + boxY < spanY) {
					GameEngine.setClip(g, clipX, clipY, clipW, clipH);
					GameEngine.clipRect(g, offsX, offsY, spanX, spanY);
					ts.draw(g, tile, offsX + x, offsY + y, 0);
				}

				if (y + boxY + boxH >= spanY && offsY != 0) {
					GameEngine.setClip(g, clipX, clipY, clipW, clipH);
					GameEngine.clipRect(g, offsX, 0, spanX, offsY);
					ts.draw(g, tile, offsX + x, y - spanY, 0);
				}
			}

			if (x + boxX + boxW >= spanX && offsX != 0) {
				if (y + boxY < spanY) {
					GameEngine.setClip(g, clipX, clipY, clipW, clipH);
					GameEngine.clipRect(g, 0, offsY, offsX, spanY);
					ts.draw(g, tile, x - spanX, offsY + y, 0);
				}

				if (y + boxY + boxH >= spanY && offsY != 0) {
					GameEngine.setClip(g, clipX, clipY, clipW, clipH);
					GameEngine.clipRect(g, 0, 0, offsX, offsY);
					ts.draw(g, tile, x - spanX, y - spanY, 0);
				}
			}
		}

		GameEngine.setClip(g, clipX, clipY, clipW, clipH);
	}
}
