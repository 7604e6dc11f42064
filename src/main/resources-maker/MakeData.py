#!/usr/bin/env python3
"""Writes the game's data files into ../resources (python3, standard library only).

    python3 src/main/resources-maker/MakeData.py

Placeholder data only: flat one-colour art, texts that name their own id, one-note sounds, and a
first level with a hero, characters, objects, trigger zones, a gate to a second screen (with a
chasing enemy) and script sections. Formats (all little-endian), as the readers in GameEngine, Actor, Sprite and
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
    texts = [('T%d.%d' % (slot, e) + FORMATTED.get(text(slot, e), '')).encode() for e in range(count)]
    ends, end = [], 0
    for t in texts:
        end += len(t)
        ends.append(end)
    return u8(slot) + s32(count, *ends) + b''.join(texts)

# the slots formatMessage fills, after the id: text 107 (About and the credits) takes the
# MIDlet-Version as %s0, on a row of its own, and 13 more rows: the scroller shows two pages at
# once and wants three or more (layoutHelpText's 75 px pages hold 5 to 7 rows); layoutHelpText
# drops a trailing newline, so the one it ends in adds no row
FORMATTED = {107: '\n%s0' + ''.join('\nT0.107:%d' % row for row in range(3, 16)) + '\n'}

# slots 0-3, 32, 33 (start-up, step 30) and 4-10 (the stage slots of screens 19-30, step 144)
FULL_SLOTS = set(range(11)) | {32, 33}
LANGUAGE = 'RU'    # getLanguageCode(languageIndex), and languageIndex is always 10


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


def sprite(w, h, rgb, frames=1, anims=1, anchor=(0, 0), tiles=None, palettes=1, time=0, shows={}):
    """A blank sprite: one flat module (or one per tile colour), `frames` frames that each show
    one module with its top-left at `anchor`, `anims` one-step animations (animation i shows
    frame i mod frames) of `time` ticks each (0 holds the step: a played-once animation never
    finishes; `shows` maps an animation to another frame). Colour 0 is transparent; module j is
    filled with colour j + 1."""
    colours = tiles or [rgb]
    out = s16(len(colours) + 1, palettes) + s16(*([0] + [argb(c) for c in colours]) * palettes)
    out += s16(len(colours)) + b''.join(s16(w, h, j + 1) for j in range(len(colours)))
    out += s16(frames) + b''.join(s16(1, i % len(colours), anchor[0], anchor[1], 0)
                                  for i in range(frames))
    out += s16(anims) + b''.join(s16(1, shows.get(i, i % frames), 0, 0, 0, time) for i in range(anims))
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

# the script of a panel that has none of its own: label 99, which nothing triggers, a line of the
# hero. Play reads the active panel's script from its start until a level has been left
IDLE = chunk(99, (151, text(4, 99), 1, 0, -1, -1, -1))


def npc(kind, talk):
    """Args of a type-2 character (Actor2.createActor): kind, frame-table row 0, variant 0,
    subKind 0, talk script label `talk`, no route (-1), no one-liner, shown, no palette (-1)."""
    return (kind, 0, 0, 0, 0, talk, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1)


def section(panel):
    """The records of one more panel of a screen: those of level(panel) after its op 40, i.e. the
    op-41 section with the hero, the camera area and IDLE."""
    return level(panel)[len(rec(40, 0, 0, 0, panel)):]


def level(panel, *records):
    """Op 40 names the screen's panel, op 41 opens the records of that panel (no bound script),
    then the hero (id 1; kind 0 = /GIRL_MM, variant 0, subKind 0), the camera area the view is
    kept in (op 58, id 9: the whole map, attribute 10 = 1 makes it the current one) and
    `records`, or IDLE where there are none."""
    return (rec(40, 0, 0, 0, panel) + rec(41, 0, 0, 0, panel, -1)
            + rec(1, 1, 100, 100, 0, 0, 0, 0)
            + rec(58, 9, 0, 0, 19 * 12, 19 * 12, 0, 0, 0, 0, 0, 0, 0, 0, 1) + b''.join(records or (IDLE,)))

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
    # journal: label 50 turns on the HUD counter (139: mode 1, item 0, target 2), then queues two
    # notices (141: widget type, name, title, message, 1 s, no sub-entries) that become inbox
    # entries: a type-2 request (accept moves it to the archive) and a type-3 find of item text
    # 258 (take counts item 0)
    chunk(50, (139, 1, 0, 2), (141, 2, text(4, 100), text(4, 101), text(4, 102), 1, *[-1] * 15),
          (141, 3, -1, text(4, 103), 258, 1, *[-1] * 15)),
    rec(52, 50, 55, 12, 1, 25, 23, 50),        # zone along the top wall, left of character 6: label 50
    # label 20 = conversation 1 of /DIA (153: /DIA entry, base label 0, reward bit 3)
    chunk(20, (153, 1, 0, 3)),
    rec(2, 20, 150, 40, *npc(1, 20)),          # up-right, out of the hero's select reach: character, talk label 20
    # scripted scene: zone 30 below-left of the hero runs label 30: the letterbox
    # on (146), a marker of text 4.60 over character 3 (140: actor, text, add, x and y offset),
    # layout slot 31 at (40, 60) on this panel, made the active one (121), which type-25 marker 32
    # follows, the distance target (40, 60) (212), a 30 s wait that the right soft key skips
    # (166), the letterbox off, the scene page 1 (170), then a button-mash challenge (164: key 11, select,
    # 3 presses within 6 s, 1 lost every 3 s, success label 31, failure label 32, no early fail)
    chunk(30, (146, 1), (140, 3, text(4, 60), 1, 0, 0),
          (121, 31, 1, 40, 60, -1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0),
          (212, 40, 60), (166, 30000), (146, 0), (170, 1), (164, 0, 11, 3, 6000, 1, 3000, 31, 32, -1, 0)),
    chunk(31, (151, text(4, 61), 3, 0, -1, -1, -1)),           # the challenge won: a line
    chunk(32, (151, text(4, 62), 3, 0, -1, -1, -1)),           # the challenge lost: a line
    rec(52, 30, 60, 120, 1, 20, 20, 30),                       # zone 30: active, 20 x 20 px, label 30
    rec(25, 32, 40, 60, 0, 0, 0, 0),                           # type-25 marker of the layout slot
    # zone 34 below zone 30 runs label 33: character 3 asks (159: prompt, options S1 and
    # S2 of /0, -, -, speaker 3, the reply to the first, -, the reply to the second)
    chunk(33, (159, text(4, 63), 1, 2, 0, 0, 3, text(4, 64), 0, text(4, 65))),
    rec(52, 34, 58, 142, 1, 24, 16, 33),                       # zone 34: active, 24 x 16 px, label 33
    # saving and Continue: label 10 = character 10 says a line, earns reward-grid bit 3 with its
    # scene page (170), moves object 11 to (140, 20) (201: actor id, x, y) and saves (132);
    # label 11 = character 12 saves (132). All three stand in corners, more than 57 px (select's
    # reach) from the hero's start on one axis
    chunk(10, (151, text(4, 20), 10, 0, -1, -1, -1), (170, 3), (201, 11, 140, 20), (132,)),
    chunk(11, (132,)),
    rec(2, 10, 30, 30, *npc(1, 10)),           # up-left of the hero: character, talk label 10
    rec(2, 12, 20, 160, *npc(1, 11)),          # down-left, below character 3: talk label 11
    # object with no one-liner and no script: select passes it by (it would take the select meant
    # for character 20 next to it)
    rec(7, 11, 160, 20, 1, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0))

# the second screen (through the gate): a chasing enemy
SECOND = level(2,
    # label 40 = enemy 40 chases the hero (137: AI state 8, kill-count
    # script label 41); label 41 = after its second hit it halts (137 state 5) and says a line
    chunk(40, (137, 40, 8, 41, 0)),
    chunk(41, (137, 40, 5, 0, 0), (151, text(5, 80), 40, 0, -1, -1, -1)),
    # enemy (type 10) of kind 3 (/DEMON_MM), variant 0, subKind 0, no tile marks, no route
    rec(10, 40, 30, 150, 3, 0, 0, 0, 0, -1),
    # zone (type 52) up-left of the hero: active, 30 x 30 px, runs label 40 on entry
    rec(52, 41, 20, 20, 1, 30, 30, 40))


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


def meter_dialog():
    """Conversation 1: a line, then a choice of two options that move the meter (function 7,
    the mood the HUD bar follows) and the relationship marker (function 14) up or down, then a
    closing line (while it is read the meter eases to its new value); labels 0 (start) and 1-4
    (the result pages: 2 when the meter is full, 4 when it is low and the marker at 0). The start
    node (9) sets the meter's range (function 11: 100) and its start (13: 50)."""
    nodes = [node(0, [call(4, text(4, 40))], [1]),
             node(1, [call(4, text(4, 41))], [2, 3]),
             node(0, [call(4, text(4, 42)), call(7, 50), call(14, 50)], [8]),
             node(0, [call(4, text(4, 43)), call(7, -50), call(14, -50)], [8])]
    nodes += [node(0, [call(4, text(4, 44 + p))]) for p in range(4)]
    nodes += [node(0, [call(4, text(4, 48))]), node(0, [call(11, 100), call(13, 50)])]
    labels = [(0, 0), (1, 4), (2, 5), (3, 6), (4, 7)]
    return (s16(len(nodes)) + b''.join(nodes) + s16(9) + u8(len(labels))
            + b''.join(s32(line) + s16(block) for line, block in labels))


# ---- sounds --------------------------------------------------------------------------------
SOUND_TYPE = 0      # the type byte that GameEngine.getContentType maps to the player's type
SOUND_IDS = (2, 3, 4, 5, 8, 9, 11, 12, 16, 17, 18, 27, 28, 30, 31, 39, 44)   # hasSound[] in startSound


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
    # The attack animations 14 and 15 (Actor2.dirTable rows 6-9) show frames 11 and 12, the
    # frames on which an enemy's hit lands (Actor2.stepAi state 6).
    write('58', pack([sprite(16, 24, 0xC40, 13, 253, (-8, -24), time=1, shows={14: 11, 15: 12})
                      for k in range(7)]))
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
        body = FIRST if screen == 19 else SECOND if screen == 20 else level(1)
        # the chapter select's chapters 2 (screen 19, panel 3) and 5 (screen 22, panel 11)
        body += {19: section(3), 22: section(11)}.get(screen, b'')
        write(str(107 + screen - 19), pack([body]))
    for name in list(range(89, 107)) + [68, 69, 71, 72, 74, 75, 79]:
        write(str(name), layer())
    write('DIA', pack([dialog(), meter_dialog()]))
    write(LANGUAGE, pack([text_slot(n, 256 if n in FULL_SLOTS else 0) for n in range(64)]))
    write('0', string_table(16))
    for sound in SOUND_IDS:
        write(str(sound + 4), pack([midi()], SOUND_TYPE))


if __name__ == '__main__':
    main()
