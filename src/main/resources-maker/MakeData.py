#!/usr/bin/env python3
"""Writes the game's data files into ../resources (python3, standard library only).

    python3 src/main/resources-maker/MakeData.py

Placeholder data only: flat one-colour art, texts that name their own id, one-note sounds, and a
first level with a hero, two characters, an object, a gate to a second screen and a script
section. Formats (all little-endian), as the readers in GameEngine, Actor, Sprite and
DialogNavigator take them:

pack    u16 entry count N, u16 chunk count (1), u16 first entry of chunk 0 (0),
        u32 offset[N+1] (absolute file positions), entry bytes. Every entry starts with one type
        byte that seekEntry drops; only sounds use it (content type for Manager.createPlayer).
text    entry n of a language pack: u8 slot n, u32 count, u32 end[count], UTF-8 bytes.
        Text id = slot << 8 | entry.
level   entry 0 of /107../118: records u8 op, s16 id, s16 x, s16 y, s16 argc, s16 arg[argc];
        op 0x65 opens a script chunk: u16 label, u8 0, then commands u8 code, u8 argc, s16 args.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def u8(*v): return bytes(x & 0xFF for x in v)
def s16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def s32(*v): return b''.join(struct.pack('<I', x & 0xFFFFFFFF) for x in v)


def pack(entries, kind=0):
    """A one-chunk pack; each entry gets the type byte `kind` in front."""
    body = [u8(kind) + e for e in entries]
    off, offs = 6 + 4 * (len(body) + 1), []
    for e in body:
        offs.append(off)
        off += len(e)
    offs.append(off)
    return s16(len(body), 1, 0) + struct.pack('<%dI' % len(offs), *offs) + b''.join(body)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- texts ---------------------------------------------------------------------------------
def text_slot(slot, count):
    """Entry `slot` of a language pack: `count` texts, each naming its own slot and entry."""
    texts = [('T%d.%d' % (slot, e)).encode() for e in range(count)]
    ends, end = [], 0
    for t in texts:
        end += len(t)
        ends.append(end)
    return u8(slot) + s32(count, *ends) + b''.join(texts)

# slots 0-3, 32, 33 (start-up, step 30) and 4-10 (the stage slots of screens 19-30, step 144)
FULL_SLOTS = set(range(11)) | {32, 33}
LANGUAGE = 'RU'    # getLanguageCode(levelIndex), and levelIndex is always 10


def string_table(count):
    """/0: u8 count, then count x (u8 length, UTF-8 bytes); read by getString (script 159)."""
    out = u8(count)
    for i in range(count):
        t = ('S%d' % i).encode()
        out += u8(len(t)) + t
    return out


# ---- images --------------------------------------------------------------------------------
def png(w, h, rgb):
    """A flat one-colour RGB PNG."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# ---- sprites (format: the top comment of Sprite.java) --------------------------------------
def argb(rgb):
    """0xRGB (4 bits each) as an opaque 0xARGB colour."""
    return 0xF000 | rgb


def sprite(w, h, rgb, frames=1, anims=1, anchor=(0, 0), tiles=None, palettes=1, time=0):
    """A blank sprite: one flat module (or one per tile colour), `frames` frames that each show
    one module with its top-left at `anchor`, `anims` one-step animations (animation i shows
    frame i mod frames) of `time` ticks each (0 holds the step: a played-once animation never
    finishes). Colour 0 is transparent; module j is filled with colour j + 1."""
    colours = tiles or [rgb]
    out = s16(len(colours) + 1, palettes) + s16(*([0] + [argb(c) for c in colours]) * palettes)
    out += s16(len(colours)) + b''.join(s16(w, h, j + 1) for j in range(len(colours)))
    out += s16(frames) + b''.join(s16(1, i % len(colours), anchor[0], anchor[1], 0)
                                  for i in range(frames))
    out += s16(anims) + b''.join(s16(1, i % frames, 0, 0, 0, time) for i in range(anims))
    return out


def image_set(modules, fill=1):
    """A *_MM payload: the image set of every module, as the flat colour `fill`."""
    return s16(*[fill] * modules)

UI = 0x888


# ---- levels --------------------------------------------------------------------------------
def rec(op, ident, x, y, *args):
    return u8(op) + s16(ident, x, y, len(args), *args)


def chunk(label, *commands):
    """A script chunk: 0x65, u16 label, u8 0 (no payload), then (code, args...) commands."""
    out = u8(0x65) + s16(label) + u8(0)
    for code, *args in commands:
        out += u8(code, len(args)) + s16(*args)
    return out


def text(slot, entry):
    return slot << 8 | entry


def npc(kind, talk):
    """Args of a type-2 character (Actor2.createActor): kind, frame-table row 0, variant 0,
    subKind 0, talk script label `talk`, no route (-1), no one-liner, shown, no palette (-1)."""
    return (kind, 0, 0, 0, 0, talk, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1)


def level(panel, *records):
    """Op 40 names the screen's panel, op 41 opens the records of that panel (no bound script),
    then the hero (id 1; kind 0 = /GIRL_MM, variant 0, subKind 0), the camera area the view is
    kept in (op 58, id 9: the whole map, attribute 10 = 1 makes it the current one) and
    `records`."""
    return (rec(40, 0, 0, 0, panel) + rec(41, 0, 0, 0, panel, -1)
            + rec(1, 1, 100, 100, 0, 0, 0, 0)
            + rec(58, 9, 0, 0, 19 * 12, 19 * 12, 0, 0, 0, 0, 0, 0, 0, 0, 1) + b''.join(records))

FIRST = level(1,
    # script section: label 1 = character 2 speaks a line (151: text, speaker id, -, no
    # animation, no turn animation, no focus) and starts conversation 0 of /DIA (153: /DIA entry,
    # base label 0, reward -1); label 2 = character 3 speaks a line and follows the hero (137:
    # actor id, AI state 3, no target)
    chunk(1, (151, text(4, 0), 2, 0, -1, -1, -1), (153, 0, 0, -1)),
    chunk(2, (151, text(4, 1), 3, 0, -1, -1, -1), (137, 3, 3, 0, 0)),
    # label 3 = character 6 asks a two-option question (161: prompt text, the two options, the
    # trigger of the first (label 4) and of the second (label 5), speaker id); label 4 = a line;
    # label 5 = a line, reward bit 2 and its panel (171), a save (132), the box of command 154
    # (text, widget value 0, fifth argument 1 = act, no other text), then the ending (216)
    chunk(3, (161, text(4, 11), text(4, 12), text(4, 13), 4, 5, 6)),
    chunk(4, (151, text(4, 14), 6, 0, -1, -1, -1)),
    chunk(5, (151, text(4, 15), 6, 0, -1, -1, -1), (171, 2), (132,), (154, text(4, 16), 0, 0, 0, 1, -1),
          (216,)),
    # right of the hero, left of it and below it, 45 px away (select reaches 57 px ahead)
    rec(2, 2, 145, 100, *npc(1, 1)),           # character, kind 1 (/BOY_MM)
    rec(2, 3, 55, 100, *npc(2, 2)),            # character, kind 2 (/GHOST_MM)
    rec(2, 6, 100, 55, *npc(1, 3)),            # above it: character, kind 1, talk label 3
    # object (type 7: select reaches type 6 scenery through no action) of kind 0: shown,
    # animation 0, layer 100, no script, one-liner text 4.2, palette 0
    rec(7, 4, 100, 145, 1, 0, 0, 0, 100, 0, 0, text(4, 2), 0, 0, 0),
    # gate: active, 30 x 30 px; to panel 2 of screen 1 + 19 = 20
    rec(55, 5, 130, 130, 1, 30, 30, 2, -1, -1, 0, 0, 1),
    # saving and Continue: label 10 = character 10 says a line, earns reward-grid bit 3 with its
    # scene page (170), moves object 11 to (140, 20) (201: actor id, x, y) and saves (132);
    # label 11 = character 12 saves (132). All three stand in corners, more than 57 px (select's
    # reach) from the hero's start on one axis
    chunk(10, (151, text(4, 20), 10, 0, -1, -1, -1), (170, 3), (201, 11, 140, 20), (132,)),
    chunk(11, (132,)),
    rec(2, 10, 30, 30, *npc(1, 10)),           # up-left of the hero: character, talk label 10
    rec(2, 12, 20, 160, *npc(1, 11)),          # down-left, below character 3: talk label 11
    rec(7, 11, 160, 20, 1, 0, 0, 0, 100, 0, 0, text(4, 21), 0, 0, 0))   # object, one-liner 4.21


# ---- panel layers --------------------------------------------------------------------------
COLS = ROWS = 19    # 361 cells, within PathFinder's 400; op 19 is no record type, so e0 read as
                    # a record stream makes nothing


def layer():
    """/89../106 and /68../79: e0 u16 columns, u16 rows (+5 zero bytes: read as a record it is
    op 19 with no args), e1 tile per cell (0 floor, 1 wall round the edge), e2 attribute per
    cell."""
    cells = bytes(1 if x in (0, COLS - 1) or y in (0, ROWS - 1) else 0
                  for y in range(ROWS) for x in range(COLS))
    return pack([s16(COLS, ROWS) + bytes(5), cells, bytes(COLS * ROWS)])


# ---- conversations (/DIA, read by DialogNavigator.load and ExpressionEvaluator.load) --------
def call(fn, *args):
    """Postfix tokens of one expression: the integer arguments, then function `fn`."""
    return [0x10000000 | (a & 0x8FFFFFFF) for a in args] + [0x60000000 | len(args) << 16 | fn]


def exprs(*lists):
    """An evaluator list: u8 count, then per evaluator s16 token count and s32 tokens."""
    return u8(len(lists)) + b''.join(s16(len(t)) + s32(*t) for t in lists)


def node(choice, calls, targets=()):
    """u16 0, u8 loaded (1 = waits for a choice), u8 changed (0), the node's expressions,
    u8 branch count, per branch s16 target node and an empty condition list (always true)."""
    return (s16(0) + u8(choice, 0) + exprs(*calls) + u8(len(targets))
            + b''.join(s16(t) + exprs() for t in targets))


def dialog():
    """Conversation 0: a line leads to a choice of two options, each with a value (function 7);
    labels 0 (start) and 1-4 (the result pages). Function 4 gives the text id of a line or an
    option (MenuModel.getTextId, getColumn(4))."""
    nodes = [node(0, [call(4, text(4, 3))], [1]),
             node(1, [call(4, text(4, 4))], [2, 3]),
             node(0, [call(4, text(4, 5)), call(7, 10)]),
             node(0, [call(4, text(4, 6)), call(7, -10)])]
    nodes += [node(0, [call(4, text(4, 7 + p))]) for p in range(4)]
    labels = [(0, 0), (1, 4), (2, 5), (3, 6), (4, 7)]
    return (s16(len(nodes)) + b''.join(nodes) + s16(-1) + u8(len(labels))
            + b''.join(s32(line) + s16(block) for line, block in labels))


# ---- sounds --------------------------------------------------------------------------------
SOUND_TYPE = 0      # the type byte that GameEngine.getContentType maps to the player's type
SOUND_IDS = (2, 3, 4, 5, 8, 9, 11, 12, 16, 17, 18, 27, 28, 30, 31, 39, 44)   # visited[] in openMenu


def midi():
    """A format-0 MIDI file (getContentType gives "audio/midi" for type 0): one eighth note,
    middle C."""
    track = bytes([0, 0x90, 60, 64, 48, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    # user interface: splash 9 (/52 e0, centred), header 10, frames 11, 12, arrows 13, bar 14,
    # 21, menu buttons 22, loader 26; e6..e11 are read by no step. Frames 11 is the text panel
    # (buttons[1]): its opening and closing animations must finish, so its steps last a tick
    ui = {0: sprite(128, 149, 0x000, anchor=(-64, -74)), 1: sprite(128, 16, 0x335),
          2: sprite(8, 8, UI, 77, 52, time=1), 3: sprite(8, 8, UI, 9, 3), 4: sprite(8, 8, UI, 77, 52),
          5: sprite(8, 8, UI, 7), 12: sprite(8, 8, UI, 1, 6), 13: sprite(8, 8, UI, 21, 16),
          14: sprite(8, 8, UI, 11)}
    write('52', pack([ui.get(i, sprite(8, 8, UI)) for i in range(15)]))
    write('53', pack([sprite(128, 149, 0x112)]))                 # loading background
    write('1', pack([u8(0, 0), u8(0, 0)]))                       # two empty byte[] objects
    # /3: e0 the font palettes (tagged short[], 7 x (transparent, ink): 0 black, the shadow and
    # outline under palette 4 and the ink in white speech bubbles; 1-6 white), e1 the font sprite
    # 23/24/25 (no glyphs: the system font draws the text; frames 0-9 for the icons drawn with it)
    write('3', pack([u8(0x11, 14) + s16(0, argb(0x000), *[0, -1] * 6), sprite(8, 8, 0xFFF, 10)]))
    write('54', pack([png(128, 149, (0, 0, 64)), png(8, 8, (255, 255, 0))]))   # title, icon
    # sprite groups: 0 /56 ui slots 0 and 7; 1 /57 object kinds; 2 /58 character kinds
    # (frames 0-12, animations 0-252 of Actor2.frameTable, a tick each: a played-once animation,
    # such as a follower's entry, ends); 4 /60 tile sets (tile 0 floor,
    # tile 1 wall)
    write('56', pack([sprite(8, 8, UI, 8, 8) for i in range(8)]))
    write('57', pack([sprite(16, 16, 0x0A0, 1, 1, (-8, -16)) for k in range(28)]))
    write('58', pack([sprite(16, 24, 0xC40, 13, 253, (-8, -24), time=1) for k in range(7)]))
    write('60', pack([sprite(12, 12, 0, 2, 1, tiles=[0x464, 0x222]) for t in range(12)]))
    # /67: collision codes of the 12 tile sets, a nibble per tile (mapTileFlag): tile 0 floor 0
    # (free), tile 1 wall 12 (blocked)
    write('67', pack([u8(0x0C)] * 12))
    # image sets of the character (kinds 0, 1, 3) and object sprites, one module each
    write('GIRL_MM', pack([image_set(1)] * 6))
    write('BOY_MM', pack([image_set(1)] * 3))
    write('DEMON_MM', pack([image_set(1)]))
    write('OBJ_SPRITES_MM', pack([image_set(1)] * 56))
    write('88', pack([b'']))                                     # the empty "info" stream
    # screens 19..30: /107 the first level, /108 the second screen (panel 2), the rest a hero
    for screen in range(19, 31):
        body = FIRST if screen == 19 else level(2 if screen == 20 else 1)
        write(str(107 + screen - 19), pack([body]))
    for name in list(range(89, 107)) + [68, 69, 71, 72, 74, 75, 79]:
        write(str(name), layer())
    write('DIA', pack([dialog()]))
    write(LANGUAGE, pack([text_slot(n, 256 if n in FULL_SLOTS else 0) for n in range(64)]))
    write('0', string_table(16))
    for sound in SOUND_IDS:
        write(str(sound + 4), pack([midi()], SOUND_TYPE))


if __name__ == '__main__':
    main()
