import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite: a set of modules (small palette-indexed pictures), frames built from
 * modules, animations built from frames, and a bitmap font drawn with the frames.
 *
 * <h3>Byte format</h3>
 * Every number is a signed 16-bit little-endian value ("s16", low byte first, like
 * GameEngine.readShort), except pixel bytes, which are unsigned 8-bit colour indices.
 * A payload may end early: every section that is missing counts as empty.
 *
 * <pre>
 * load(byte[]) -- an entry's payload, after the type byte that seekEntry has taken:
 *   s16 C                    colours per palette
 *   s16 P                    palette count
 *   P*C x s16                colours, palette by palette, as 0xARGB (4 bits each; A = 0 is
 *                            transparent, A = 0xF opaque). Example: 0xF000 black, 0xFFFF white.
 *   s16 M                    module count
 *   M x module:
 *     s16 w, s16 h           size in pixels
 *     s16 fill               0..C-1: the whole module is this one colour index (no pixel bytes);
 *                            -1: w*h pixel bytes follow, row by row, one colour index each
 *     [w*h x u8]             only when fill = -1
 *   s16 F                    frame count
 *   F x frame:
 *     s16 N                  part count
 *     N x { s16 module, s16 x, s16 y, s16 flags }
 *                            module: index in the list above;
 *                            x, y: top-left of the module relative to the frame's anchor;
 *                            flags: bit 0 mirror (left-right), bit 1 flip (up-down), bit 2 turn
 *                            90 degrees (MIDP transform: 0 NONE, 1 MIRROR, 2 MIRROR_ROT180,
 *                            3 ROT180, 4 ROT90, 5 MIRROR_ROT270, 6 MIRROR_ROT90, 7 ROT270)
 *   s16 A                    animation count
 *   A x animation:
 *     s16 K                  step count (at most 255 frame ids: frames above 255 can't be used)
 *     K x { s16 frame, s16 x, s16 y, s16 flags, s16 time }
 *                            x, y move the frame; flags: bit 0 mirrors the frame about its
 *                            anchor, bit 1 flips it; time in ticks of 66 ms (0 = the step holds)
 *   font section (only for font sprites; absent = no bitmap glyphs):
 *   s16 G                    glyph count
 *   G x { s16 char, s16 frame }   UTF-16 code of the character and the frame drawn for it; the
 *                            frame's anchor is the top-left of the character cell, its
 *                            advance is the frame width
 *   s16 ascent, s16 descent, s16 lineGap
 *                            line height = ascent + descent; lineGap is the extra space between
 *                            lines (ascent is taken as at least 1, the others as at least 0)
 *
 * setFrameData(set, byte[]) -- a *_MM payload: the pixels of image set 'set' (selected with
 * setVariant) for the modules of this sprite, in module order, sizes as in load():
 *   M' x { s16 fill, [w*h x u8 when fill = -1] }     (M' <= M; modules not given use set 0)
 * load() itself gives set 0.
 *
 * setPalette(short[]) -- e.g. the font's /3 entry 0: colours in the same 0xARGB form, cut into
 * palettes of C colours (all of them one palette when C is 0); they replace the loaded ones.
 * </pre>
 * The palette is chosen with setFrame(index); an index the sprite lacks draws with palette 0,
 * and a colour index the palette lacks (or a sprite with no palette) draws opaque white.
 *
 * <h3>Text</h3>
 * A character with a glyph is drawn as its frame in the current palette. A character without
 * one (all characters when the font section is absent) is drawn with the small MIDP system
 * font, in colour 1 of the current palette (colour 0 if the palette has one colour, white if
 * there is none), and measured with that font; without a font section the line metrics are
 * that font's too. So a placeholder font needs no glyphs to show readable text.
 * '\n' breaks a line.
 */
final class Sprite {
    /** Frame and step flags (0..7) as MIDP transforms, the same table Actor2.drawSprite uses. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 4, 7, 6};

    /** Set by layoutLines: [0] line count, then per line its end index, width and start index. */
    static short[] wrapBuffer = new short[500];

    /** Width, height and line count of the text last given to setText. */
    private static int lastWidth;
    private static int lastHeight;
    private static int lastLines;

    private static int[] scratch;
    private static Font systemFont;

    /** Sizes and remap values of the sprite groups (init, setRemap) and the selected group. */
    private static int[] groupSizes = new int[6];
    private static int[] groupRemaps = new int[6];
    private static int group;

    private int colorCount;
    private int[][] palettes;

    private short[] moduleWidth;
    private short[] moduleHeight;
    /** Per image set and module: the fill colour index, -1 for pixels, -2 when the set lacks it. */
    private short[][] moduleFill;
    private byte[][][] modulePixels;
    /** Per image set, palette and module; built on first use, by buildPaletteImages, and kept after finish. */
    private Image[][][] cache;

    private short[] firstPart;
    private short[] partModule;
    private short[] partOffsetX;
    private short[] partOffsetY;
    private byte[] partFlags;
    private short[] boxX;
    private short[] boxY;
    private short[] boxWidth;
    private short[] boxHeight;

    /** First step of each animation (one entry more than there are animations). */
    short[] firstStep;
    /** Frame id of each animation step. */
    byte[] stepFrames;
    private short[] stepX;
    private short[] stepY;
    private byte[] stepFlags;
    private short[] stepTime;

    private boolean hasFont;
    private char[] glyphChars;
    private short[] glyphFrames;
    private int ascent;
    private int descent;
    private int gap;

    private int palette;
    private int variant;
    private int mode;

    private byte[] in;
    private int at;

    private int s16() {
        if (at + 1 >= in.length) {
            at += 2;
            return 0;
        }
        int v = (short) ((in[at] & 0xff) | ((in[at + 1] & 0xff) << 8));
        at += 2;
        return v;
    }

    private boolean more() {
        return at + 1 < in.length;
    }

    /** Reads a payload in the format described at the top of this class. */
    void load(byte[] data) {
        in = data;
        at = 0;
        colorCount = Math.max(0, s16());
        int count = Math.max(0, s16());
        palettes = new int[count][colorCount];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < colorCount; c++) {
                palettes[p][c] = argb(s16());
            }
        }
        count = Math.max(0, s16());
        moduleWidth = new short[count];
        moduleHeight = new short[count];
        moduleFill = new short[1][];
        modulePixels = new byte[1][][];
        readModules(0, true);
        count = Math.max(0, s16());
        firstPart = new short[count + 1];
        int parts = 0;
        int mark = at;
        for (int f = 0; f < count; f++) {
            int n = Math.max(0, s16());
            at += n * 8;
            parts += n;
        }
        at = mark;
        partModule = new short[parts];
        partOffsetX = new short[parts];
        partOffsetY = new short[parts];
        partFlags = new byte[parts];
        boxX = new short[count];
        boxY = new short[count];
        boxWidth = new short[count];
        boxHeight = new short[count];
        parts = 0;
        for (int f = 0; f < count; f++) {
            firstPart[f] = (short) parts;
            int n = Math.max(0, s16());
            int left = 0, top = 0, right = 0, bottom = 0;
            for (int i = 0; i < n; i++, parts++) {
                int m = s16();
                partModule[parts] = (short) m;
                partOffsetX[parts] = (short) s16();
                partOffsetY[parts] = (short) s16();
                partFlags[parts] = (byte) (s16() & 7);
                if (m < 0 || m >= moduleWidth.length) {
                    continue;
                }
                int w = (partFlags[parts] & 4) != 0 ? moduleHeight[m] : moduleWidth[m];
                int h = (partFlags[parts] & 4) != 0 ? moduleWidth[m] : moduleHeight[m];
                if (i == 0 || partOffsetX[parts] < left) left = partOffsetX[parts];
                if (i == 0 || partOffsetY[parts] < top) top = partOffsetY[parts];
                if (i == 0 || partOffsetX[parts] + w > right) right = partOffsetX[parts] + w;
                if (i == 0 || partOffsetY[parts] + h > bottom) bottom = partOffsetY[parts] + h;
            }
            boxX[f] = (short) left;
            boxY[f] = (short) top;
            boxWidth[f] = (short) (right - left);
            boxHeight[f] = (short) (bottom - top);
        }
        firstPart[count] = (short) parts;
        count = Math.max(0, s16());
        firstStep = new short[count + 1];
        int steps = 0;
        mark = at;
        for (int a = 0; a < count; a++) {
            int n = Math.max(0, s16());
            at += n * 10;
            steps += n;
        }
        at = mark;
        stepFrames = new byte[steps];
        stepX = new short[steps];
        stepY = new short[steps];
        stepFlags = new byte[steps];
        stepTime = new short[steps];
        steps = 0;
        for (int a = 0; a < count; a++) {
            firstStep[a] = (short) steps;
            int n = Math.max(0, s16());
            for (int i = 0; i < n; i++, steps++) {
                stepFrames[steps] = (byte) s16();
                stepX[steps] = (short) s16();
                stepY[steps] = (short) s16();
                stepFlags[steps] = (byte) (s16() & 7);
                stepTime[steps] = (short) s16();
            }
        }
        firstStep[count] = (short) steps;
        hasFont = more();
        count = Math.max(0, s16());
        glyphChars = new char[count];
        glyphFrames = new short[count];
        for (int i = 0; i < count; i++) {
            glyphChars[i] = (char) s16();
            glyphFrames[i] = (short) s16();
        }
        ascent = Math.max(1, s16());
        descent = Math.max(0, s16());
        gap = Math.max(0, s16());
        cache = new Image[1][][];
        in = null;
    }

    /** Reads the modules of one image set; when sized, each module starts with its w and h. */
    private void readModules(int set, boolean sized) {
        int count = moduleWidth.length;
        short[] fills = new short[count];
        byte[][] pixels = new byte[count][];
        for (int m = 0; m < count; m++) {
            if (sized) {
                moduleWidth[m] = (short) Math.max(0, s16());
                moduleHeight[m] = (short) Math.max(0, s16());
            }
            if (!more()) {
                fills[m] = -2;
                continue;
            }
            fills[m] = (short) s16();
            if (fills[m] < 0) {
                fills[m] = -1;
                int size = moduleWidth[m] * moduleHeight[m];
                pixels[m] = new byte[size];
                int n = Math.max(0, Math.min(size, in.length - at));
                System.arraycopy(in, at, pixels[m], 0, n);
                at += size;
            }
        }
        moduleFill[set] = fills;
        modulePixels[set] = pixels;
    }

    /** Gives image set 'set' its module pixels from a *_MM payload. */
    void setFrameData(int set, byte[] data) {
        if (set < 0 || moduleWidth == null) {
            return;
        }
        if (set >= moduleFill.length) {
            short[][] fills = new short[set + 1][];
            byte[][][] pixels = new byte[set + 1][][];
            Image[][][] images = new Image[set + 1][][];
            System.arraycopy(moduleFill, 0, fills, 0, moduleFill.length);
            System.arraycopy(modulePixels, 0, pixels, 0, modulePixels.length);
            System.arraycopy(cache, 0, images, 0, cache.length);
            moduleFill = fills;
            modulePixels = pixels;
            cache = images;
        }
        in = data;
        at = 0;
        readModules(set, false);
        cache[set] = null;
        in = null;
    }

    /** 0xARGB (4 bits each) to a MIDP colour. */
    private static int argb(int c) {
        return ((c >> 12) & 15) * 0x11000000 | ((c >> 8) & 15) * 0x110000 | ((c >> 4) & 15) * 0x1100 | (c & 15) * 0x11;
    }

    /** Loads palette data: the colours cut into palettes of this sprite's colour count. */
    void setPalette(short[] data) {
        if (data == null) {
            return;
        }
        if (colorCount <= 0) {
            colorCount = Math.max(1, data.length);
        }
        palettes = new int[data.length / colorCount][colorCount];
        for (int i = 0; i < palettes.length * colorCount; i++) {
            palettes[i / colorCount][i % colorCount] = argb(data[i]);
        }
        if (cache != null) {
            cache = new Image[cache.length][][];
        }
    }

    /** Selects the palette used from now on; an index the sprite lacks draws with palette 0. */
    void setFrame(int index) {
        palette = index;
    }

    /** Selects the image set (0 = from load, others from setFrameData). */
    void setVariant(int set) {
        variant = set;
    }

    int getVariant() {
        return variant;
    }

    void setMode(int value) {
        mode = value;
    }

    /** 0 (the default): tile layers draw with drawTile, flipped inside the tile; else with draw. */
    int getDrawMode() {
        return mode;
    }

    private int paletteIndex(int index) {
        return palettes != null && index >= 0 && index < palettes.length ? index : 0;
    }

    private int setIndex(int set, int m) {
        if (set > 0 && set < moduleFill.length && moduleFill[set] != null && moduleFill[set][m] != -2) {
            return set;
        }
        return 0;
    }

    /** The ARGB pixels of one module, or null when its pixels have been dropped by finish. */
    private int[] moduleRgb(int set, int pal, int m) {
        if (moduleFill[set] == null || moduleFill[set][m] == -2) {
            return null;
        }
        int size = moduleWidth[m] * moduleHeight[m];
        int[] rgb = new int[size];
        int[] colors = palettes != null && pal < palettes.length ? palettes[pal] : null;
        byte[] pixels = modulePixels[set][m];
        for (int i = 0; i < size; i++) {
            int c = pixels != null ? pixels[i] & 0xff : moduleFill[set][m];
            rgb[i] = colors != null && c < colors.length ? colors[c] : 0xffffffff;
        }
        return rgb;
    }

    /** The image of module m in the current image set and palette, made once and cached. */
    private Image moduleImage(int m) {
        if (m < 0 || m >= moduleWidth.length || moduleWidth[m] == 0 || moduleHeight[m] == 0 || cache == null) {
            return null;
        }
        int set = setIndex(variant, m);
        int pal = paletteIndex(palette);
        Image image = cached(set, pal, m);
        if (image == null) {
            int[] rgb = moduleRgb(set, pal, m);
            if (rgb == null) {
                // finished: use any palette that was cached
                for (int p = 0; image == null && cache[set] != null && p < cache[set].length; p++) {
                    image = cached(set, p, m);
                }
                return image;
            }
            image = Image.createRGBImage(rgb, moduleWidth[m], moduleHeight[m], true);
            if (cache[set] == null) {
                cache[set] = new Image[Math.max(1, palettes.length)][];
            }
            if (cache[set][pal] == null) {
                cache[set][pal] = new Image[moduleWidth.length];
            }
            cache[set][pal][m] = image;
        }
        return image;
    }

    private Image cached(int set, int pal, int m) {
        return cache[set] != null && pal < cache[set].length && cache[set][pal] != null ? cache[set][pal][m] : null;
    }

    /** Builds the images of palette pal for every image set now. */
    void buildPaletteImages(int pal) {
        int saved = palette, savedSet = variant;
        palette = pal;
        for (int set = 0; set < moduleFill.length; set++) {
            variant = set;
            for (int m = 0; m < moduleWidth.length; m++) {
                if (setIndex(set, m) == set) {
                    moduleImage(m);
                }
            }
        }
        palette = saved;
        variant = savedSet;
    }

    /** Drops the module pixels; only the images built so far remain (setFrameData can add more). */
    void finish() {
        moduleFill = new short[moduleFill.length][];
        modulePixels = new byte[modulePixels.length][][];
    }

    /** True when images of palette pal have been built. */
    boolean hasPaletteImages(int pal) {
        for (int set = 0; cache != null && set < cache.length; set++) {
            if (cache[set] != null && pal >= 0 && pal < cache[set].length && cache[set][pal] != null) {
                return true;
            }
        }
        return false;
    }

    /** Drops the images of palette pal. */
    void dropPaletteImages(int pal) {
        for (int set = 0; cache != null && set < cache.length; set++) {
            if (cache[set] != null && pal >= 0 && pal < cache[set].length) {
                cache[set][pal] = null;
            }
        }
    }

    /** Drops all images and pixels. */
    void release() {
        cache = new Image[1][][];
        moduleFill = new short[1][];
        modulePixels = new byte[1][][];
    }

    private boolean isFrame(int f) {
        return firstPart != null && f >= 0 && f < boxX.length;
    }

    /**
     * Draws frame f with its anchor at x, y. flags bit 0 mirrors it about x, bit 1 flips it
     * about y; nothing is drawn for a frame the sprite lacks.
     */
    void draw(Graphics g, int f, int x, int y, int flags) {
        if (!isFrame(f)) {
            return;
        }
        flags &= 3;
        for (int i = firstPart[f]; i < firstPart[f + 1]; i++) {
            Image image = moduleImage(partModule[i]);
            if (image == null) {
                continue;
            }
            int w = (partFlags[i] & 4) != 0 ? image.getHeight() : image.getWidth();
            int h = (partFlags[i] & 4) != 0 ? image.getWidth() : image.getHeight();
            int px = (flags & 1) != 0 ? -partOffsetX[i] - w : partOffsetX[i];
            int py = (flags & 2) != 0 ? -partOffsetY[i] - h : partOffsetY[i];
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[partFlags[i] ^ flags],
                    x + px, y + py, Graphics.TOP | Graphics.LEFT);
        }
    }

    void draw(Graphics g, int f, int x, int y) {
        draw(g, f, x, y, 0);
    }

    /** Draws frame f with flags bits 0 and 1 flipping it inside its own box instead of about x, y. */
    void drawTile(Graphics g, int f, int x, int y, int flags) {
        if (!isFrame(f)) {
            return;
        }
        if ((flags & 1) != 0) {
            x += 2 * boxX[f] + boxWidth[f];
        }
        if ((flags & 2) != 0) {
            y += 2 * boxY[f] + boxHeight[f];
        }
        draw(g, f, x, y, flags);
    }

    /** Draws step 'step' of animation 'anim': its frame moved by the step offset, flags combined. */
    void drawFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        int i = stepIndex(anim, step);
        if (i < 0) {
            return;
        }
        x += (flags & 1) != 0 ? -stepX[i] : stepX[i];
        y += (flags & 2) != 0 ? -stepY[i] : stepY[i];
        draw(g, stepFrames[i] & 0xff, x, y, stepFlags[i] ^ flags);
    }

    /** Draws frame f into an image (an opaque mutable one takes the frame as it is). */
    void renderInto(Image target, int f, int x, int y, int flags) {
        draw(target.getGraphics(), f, x, y, flags);
    }

    int offsetX(int f) {
        return isFrame(f) ? boxX[f] : 0;
    }

    int offsetY(int f) {
        return isFrame(f) ? boxY[f] : 0;
    }

    int widthOf(int f) {
        return isFrame(f) ? boxWidth[f] : 0;
    }

    int heightOf(int f) {
        return isFrame(f) ? boxHeight[f] : 0;
    }

    /** The rectangles of a frame are its parts: rectCount gives how many, getRect one as x, y, w, h. */
    int rectCount(int f) {
        return isFrame(f) ? firstPart[f + 1] - firstPart[f] : 0;
    }

    void getRect(int f, int i, int[] rect) {
        int p = firstPart[f] + i;
        int m = partModule[p];
        boolean turned = (partFlags[p] & 4) != 0;
        rect[0] = partOffsetX[p];
        rect[1] = partOffsetY[p];
        rect[2] = m < 0 || m >= moduleWidth.length ? 0 : turned ? moduleHeight[m] : moduleWidth[m];
        rect[3] = m < 0 || m >= moduleWidth.length ? 0 : turned ? moduleWidth[m] : moduleHeight[m];
    }

    /** Number of animations. */
    int animationCount() {
        return firstStep == null ? 0 : firstStep.length - 1;
    }

    private int stepIndex(int anim, int step) {
        if (anim < 0 || anim >= animationCount() || step < 0 || step >= getStepCount(anim)) {
            return -1;
        }
        return firstStep[anim] + step;
    }

    /** Number of steps of an animation (0 for one the sprite lacks). */
    int getStepCount(int anim) {
        return anim < 0 || anim >= animationCount() ? 0 : firstStep[anim + 1] - firstStep[anim];
    }

    /** Frame id of an animation step, -1 for a step the sprite lacks. */
    int frameOfStep(int anim, int step) {
        int i = stepIndex(anim, step);
        return i < 0 ? -1 : stepFrames[i] & 0xff;
    }

    /** Duration of an animation step in 66 ms ticks; 0 holds the step. */
    int getFrameDuration(int anim, int step) {
        int i = stepIndex(anim, step);
        return i < 0 ? 0 : stepTime[i];
    }

    int frameFlags(int anim, int step) {
        int i = stepIndex(anim, step);
        return i < 0 ? 0 : stepFlags[i];
    }

    /** Offsets of animation step i, counted over all animations (firstStep[anim] + step). */
    int stepOffsetX(int i) {
        return i >= 0 && i < stepX.length ? stepX[i] : 0;
    }

    int stepOffsetY(int i) {
        return i >= 0 && i < stepY.length ? stepY[i] : 0;
    }

    /** Number of frames, the ids image() takes. */
    int imageCount() {
        return boxX == null ? 0 : boxX.length;
    }

    /** Frame f as one image, its top-left at offsetX(f), offsetY(f), in the current set and palette. */
    Image image(int f) {
        int w = Math.max(1, widthOf(f));
        int h = Math.max(1, heightOf(f));
        int[] out = new int[w * h];
        for (int i = isFrame(f) ? firstPart[f] : 0; isFrame(f) && i < firstPart[f + 1]; i++) {
            Image image = moduleImage(partModule[i]);
            if (image == null) {
                continue;
            }
            int mw = image.getWidth(), mh = image.getHeight();
            int[] rgb = new int[mw * mh];
            image.getRGB(rgb, 0, mw, 0, 0, mw, mh);
            boolean turned = (partFlags[i] & 4) != 0;
            int tw = turned ? mh : mw, th = turned ? mw : mh;
            rgb = transformPixels(rgb, tw, th, TRANSFORMS[partFlags[i]]);
            int ox = partOffsetX[i] - boxX[f], oy = partOffsetY[i] - boxY[f];
            for (int yy = 0; yy < th; yy++) {
                for (int xx = 0; xx < tw; xx++) {
                    int c = rgb[yy * tw + xx];
                    if ((c >>> 24) != 0 && ox + xx >= 0 && ox + xx < w && oy + yy >= 0 && oy + yy < h) {
                        out[(oy + yy) * w + ox + xx] = c;
                    }
                }
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    // ---- bitmap font ----

    private static Font font() {
        if (systemFont == null) {
            systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return systemFont;
    }

    private int glyph(char c) {
        for (int i = 0; glyphChars != null && i < glyphChars.length; i++) {
            if (glyphChars[i] == c) {
                return isFrame(glyphFrames[i]) ? glyphFrames[i] : -1;
            }
        }
        return -1;
    }

    private int advance(char c) {
        int f = glyph(c);
        return f >= 0 ? boxWidth[f] : font().charWidth(c);
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    /** Width of a character ('M'). */
    int getWidth() {
        return Math.max(1, advance('M'));
    }

    int getAscent() {
        return hasFont ? ascent : font().getBaselinePosition();
    }

    int getDescent() {
        return hasFont ? descent : font().getHeight() - font().getBaselinePosition();
    }

    /** Height of a line of text (at least 1). */
    int getHeight() {
        return getAscent() + getDescent();
    }

    /** Extra space between lines. */
    int lineGap() {
        return hasFont ? gap : 0;
    }

    /** Measures text ('\n' breaks lines); the results are read with textWidth, getTextHeight, getLineCount. */
    void setText(String s) {
        lastWidth = 0;
        lastLines = 0;
        lastHeight = 0;
        if (s == null) {
            return;
        }
        for (int from = 0; from <= s.length(); lastLines++) {
            int to = s.indexOf('\n', from);
            if (to < 0) {
                to = s.length();
            }
            lastWidth = Math.max(lastWidth, width(s, from, to));
            from = to + 1;
        }
        lastHeight = lastLines * getHeight() + (lastLines - 1) * lineGap();
    }

    /** Width of the text last measured by setText. */
    static int textWidth() {
        return lastWidth;
    }

    /** Height of the text last measured by setText. */
    static int getTextHeight() {
        return lastHeight;
    }

    /** Line count of the text last measured by setText. */
    static int getLineCount() {
        return lastLines;
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can and at '\n' always.
     * Fills and returns wrapBuffer: [0] line count, then for each line its end index (the break
     * character, not part of either line), its width and its start index.
     */
    short[] layoutLines(String s, int width) {
        short[] lines = wrapBuffer;
        int n = 0;
        int len = s.length();
        int start = 0;
        while (n < (lines.length - 1) / 3) {
            int end;
            int lineWidth = 0;
            int space = -1;
            for (int i = start; ; i++) {
                if (i >= len || s.charAt(i) == '\n') {
                    end = i;
                    break;
                }
                char c = s.charAt(i);
                if (c == ' ') {
                    space = i;
                }
                lineWidth += advance(c);
                if (lineWidth > width && i > start) {
                    end = space > start ? space : i;
                    break;
                }
            }
            lines[n * 3 + 1] = (short) end;
            lines[n * 3 + 2] = (short) width(s, start, end);
            lines[n * 3 + 3] = (short) start;
            n++;
            if (end >= len) {
                break;
            }
            start = s.charAt(end) == '\n' || s.charAt(end) == ' ' ? end + 1 : end;
        }
        lines[0] = (short) n;
        return lines;
    }

    /** The text with '\n' at the breaks layoutLines chooses. */
    String wrapText(String s, int width) {
        if (s == null || s.equals("")) {
            return s;
        }
        short[] lines = layoutLines(s, width);
        StringBuffer out = new StringBuffer();
        for (int j = 0; j < lines[0]; j++) {
            if (j > 0) {
                out.append('\n');
            }
            out.append(s.substring(lines[j * 3 + 3], lines[j * 3 + 1]));
        }
        return out.toString();
    }

    /** Draws one line of text with its top-left at x, y. */
    private void drawLine(Graphics g, String s, int from, int to, int x, int y) {
        Font f = font();
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            int frame = glyph(c);
            if (frame >= 0) {
                draw(g, frame, x, y, 0);
                x += boxWidth[frame];
            } else {
                g.drawChar(c, x, y + getAscent() - f.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
                x += f.charWidth(c);
            }
        }
    }

    /** Colour 1 of the current palette (0 if it has one colour, white if there is none). */
    private int ink() {
        int[] colors = palettes != null && palettes.length > 0 ? palettes[paletteIndex(palette)] : null;
        return colors == null || colors.length == 0 ? 0xffffff : colors[Math.min(1, colors.length - 1)] & 0xffffff;
    }

    /** Draws text, '\n' breaking lines, placed by a MIDP anchor (0 is TOP | LEFT). */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        int color = g.getColor();
        Font saved = g.getFont();
        g.setColor(ink());
        g.setFont(font());
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        int height = lines * getHeight() + (lines - 1) * lineGap();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= getAscent();
        }
        for (int from = 0; from <= s.length(); from++) {
            int to = s.indexOf('\n', from);
            if (to < 0) {
                to = s.length();
            }
            int w = width(s, from, to);
            int lx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            drawLine(g, s, from, to, lx, y);
            y += getHeight() + lineGap();
            from = to;
        }
        g.setColor(color);
        g.setFont(saved);
    }

    /**
     * Draws count lines of text from line first, as split by a layoutLines table, left-aligned at
     * x, the first at the top of the clip.
     */
    void drawWrapped(Graphics g, String s, short[] lines, int x, int first, int count) {
        int color = g.getColor();
        Font saved = g.getFont();
        g.setColor(ink());
        g.setFont(font());
        int y = g.getClipY();
        for (int j = Math.max(0, first); j < first + count && j < lines[0]; j++) {
            int from = Math.min(lines[j * 3 + 3], s.length());
            drawLine(g, s, from, Math.max(from, Math.min(lines[j * 3 + 1], s.length())), x, y);
            y += getHeight() + lineGap();
        }
        g.setColor(color);
        g.setFont(saved);
    }

    // ---- static helpers ----

    /** Shared scratch buffer (176 * 208 ints) for pixels and parsed record fields. */
    static int[] getIntBuffer() {
        if (scratch == null) {
            scratch = new int[176 * 208];
        }
        return scratch;
    }

    /**
     * Applies a MIDP transform to pixels; width and height are those of the result (swapped
     * already for transforms with bit 4). Returns a new array.
     */
    static int[] transformPixels(int[] pixels, int width, int height, int transform) {
        boolean turned = (transform & 4) != 0;
        int sw = turned ? height : width;
        int sh = turned ? width : height;
        int[] out = new int[width * height];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int sx = (transform & 2) != 0 ? sw - 1 - x : x;
                int sy = (transform & 1) != 0 ? sh - 1 - y : y;
                out[turned ? sx * width + sy : sy * width + sx] = pixels[y * sw + x];
            }
        }
        return out;
    }

    /** Draws pixels (with alpha) at the top-left of the engine's screen graphics. */
    static void render(int[] pixels, int width, int height) {
        GameEngine.graphics.drawRGB(pixels, 0, width, 0, 0, width, height, true);
    }

    /** Clears the sprite group tables. */
    static void reset() {
        groupSizes = new int[6];
        groupRemaps = new int[6];
        group = 0;
    }

    /** Records the slot count of a sprite group (0 to 5). */
    static void init(int g, int size) {
        groupSizes[g] = size;
    }

    static void select(int g) {
        group = g;
    }

    static void setRemap(int g, int value) {
        groupRemaps[g] = value;
    }
}
