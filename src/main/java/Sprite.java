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
 *                            x, y: top-left of the module relative to the frame's anchor;
 *                            flags: bit 0 mirror (left-right), bit 1 flip (up-down), bit 2 turn
 *                            90 degrees (MIDP transform: 0 NONE, 1 MIRROR, 2 MIRROR_ROT180,
 *                            3 ROT180, 4 ROT90, 5 MIRROR_ROT270, 6 MIRROR_ROT90, 7 ROT270)
 *   s16 A                    animation count
 *   A x animation:
 *     s16 K                  step count (at most 255 frame ids: frames above 255 can't be used)
 *     K x { s16 frame, s16 x, s16 y, s16 flags, s16 time }
 *                            x, y move the frame; flags as above; time in ticks of 66 ms
 *                            (0 = the step holds)
 *   font section (only for font sprites; absent = no bitmap glyphs):
 *   s16 G                    glyph count
 *   G x { s16 char, s16 frame }   UTF-16 code of the character and the frame drawn for it; the
 *                            frame's anchor is the top-left of the character cell, its
 *                            advance is the frame width
 *   s16 ascent, s16 descent, s16 lineGap
 *                            line height = ascent + descent (taken as 1 if below 1); lineGap is
 *                            the extra space between lines
 *
 * setFrameData(set, byte[]) -- a *_MM payload: the pixels of image set 'set' (selected with
 * setVariant) for the modules of this sprite, in module order, sizes as in load():
 *   M' x { s16 fill, [w*h x u8 when fill = -1] }     (M' <= M; modules not given use set 0)
 * load() itself gives set 0.
 * </pre>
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
}
