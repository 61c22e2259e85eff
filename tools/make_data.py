#!/usr/bin/env python3
"""Writes the game's data files as blank placeholders into src/main/resources.

Every file is in the exact format the game parses (see ItemTable, SpriteResource, LocalizedText
and WhackAMoleGame.loadLevel); the art is flat colour, the texts are short labels naming what the
code uses each text id for. Run from the project root: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

TYPE_MIDI, TYPE_SPRITE, TYPE_LOCALE = 3, 5, 9
WHITE = 0xFFFFFF

# Font char map: ' ' at 0, '0'..'9' at 1..10, '-' at 17 (the code relies on these three).
CHAR_MAP = " 0123456789.,:!?'-" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + '"/()'


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png_body(width, height, rgb):
    """A flat-colour PNG without its 8-byte signature and IEND chunk, as the sprite stream holds it."""
    row = b"\0" + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * width
    ihdr = chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    return ihdr + chunk(b"IDAT", zlib.compress(row * height, 9))


def sprite(frames, width, height, rgb, animations=(), coords=None, char_map=None):
    """frames flat frames of width x height, each one colour (rgb, or a list of one per frame);
    animations: list of (ticks, [frame numbers])."""
    entries = []
    if coords:
        body = b"".join(struct.pack(">hh", x, y) for x, y in coords)
        entries.append(struct.pack(">bH", 2, len(coords) * 2) + body)
    if animations:
        body = struct.pack(">H", len(animations))
        for ticks, seq in animations:
            body += struct.pack(">Hh", ticks, len(seq)) + bytes(f & 255 for f in seq)
        entries.append(struct.pack(">bi", -1, len(body)) + body)
    if char_map:
        body = char_map.encode("utf-16-le")
        entries.append(struct.pack(">bi", -3, len(body)) + body)
    out = struct.pack(">Hii", frames, width, height) + struct.pack(">H", len(entries)) + b"".join(entries)
    colours = rgb if isinstance(rgb, list) else [rgb]
    for f in range(frames):
        image = png_body(width, height, colours[f % len(colours)])
        out += struct.pack(">hhH", 0, 0, 0) + struct.pack(">i", len(image)) + image
    return out


def pack(entries):
    """entries: list of (type, id, bytes). Index of {u24 size, u8 type, u16 id}, then the data."""
    index = b"".join(struct.pack(">I", len(d))[1:] + struct.pack(">BH", t, i) for t, i, d in entries)
    return struct.pack(">H", len(index)) + index + b"".join(d for _, _, d in entries)


def anims(count, length, ticks, frames):
    return [(ticks, [1 + (a + k) % frames for k in range(length)]) for a in range(count)]


def glyphs(text):
    return bytes(0xFF if c == "\n" else CHAR_MAP.index(c) for c in text)


def locale(key, labels):
    data = [glyphs(labels.get(i, "Text %d" % i)) for i in range(82)]
    offsets, pos = [], 0
    for d in data:
        offsets.append(pos)
        pos += len(d)
    return (key.encode("utf-16-le") + struct.pack(">HH", len(data), pos)
            + b"".join(struct.pack(">H", o) for o in offsets) + b"".join(data))


def bitmaps(groups):
    """groups: list of (w, h); each a solid 1-bit block, rows low bit first."""
    out = bytes([len(groups)])
    for w, h in groups:
        n = (w * h + 7) // 8
        out += struct.pack(">iii", w, h, n) + b"\xff" * n
    return out


def silent_midi(ticks):
    """A blank sound: a one-track MIDI file with no notes, ticks long (96 a beat, 120 beats a
    minute, so 192 ticks are one second)."""
    delay = bytes([0x80 | (ticks >> 7), ticks & 0x7F]) if ticks > 127 else bytes([ticks])
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + delay + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


LABELS = {
    0: "English", 1: "Paused", 3: "Exit", 4: "Options", 5: "Sound", 6: "Hidden", 7: "Vibration",
    8: "Language", 9: "Reset", 10: "On", 11: "Off", 12: "Quit", 13: "Resume",
    14: "Reset all?", 15: "Quit game?", 16: "Exit game?", 17: "Enable sound?", 18: "Yes", 19: "No",
    20: "Help", 22: "About", 23: "About line", 24: "Version", 25: "About text", 27: "Play",
    28: "Modes", 33: "Easy", 34: "Normal", 35: "Hard", 36: "High scores", 38: "Enter name",
    39: "ABCDEFGHIJKLMNOPQRSTUVWXYZ", 40: "-", 41: "OK", 46: "More games", 47: "Classic",
    48: "Timed", 49: "Sequence", 50: "Duel", 54: "Watch", 55: "Wrong", 56: "Ready",
    57: "Round clear", 58: "Time up", 59: "Combo", 60: "Miss", 61: "Idle", 62: "Bonus",
    66: "PLAYER", 78: "Instructions", 79: "Difficulty", 80: "Rotate", 81: "Score mode",
}
LABELS.update({i: "Help %d" % (i - 66) for i in range(67, 78)})


def main():
    files = {
        "all": pack([(TYPE_SPRITE, 0, sprite(4, 12, 12, 0xFFCC00)),
                     (TYPE_SPRITE, 1, sprite(3, 6, 6, WHITE))]),
        "splash": pack([(TYPE_SPRITE, 1, sprite(2, 100, 60, 0x3366CC))]),
        "font": pack([(TYPE_SPRITE, 0, sprite(len(CHAR_MAP) - 1, 5, 8, WHITE,
                                              coords=[(1, 10), (0, 1)], char_map=CHAR_MAP))]),
        "txt": pack([(TYPE_LOCALE, 0, locale("en-us", LABELS)),
                     (TYPE_LOCALE, 1, locale("xx-xx", {**LABELS, 0: "Second"}))]),
        "menu": pack([(TYPE_SPRITE, 0, sprite(2, 16, 20, 0x224488)),
                      (TYPE_SPRITE, 1, sprite(7, 120, 40, 0x99CC33)),
                      (TYPE_MIDI, 11, silent_midi(192))]),
        "game": pack([(TYPE_SPRITE, 11, sprite(4, 16, 16, 0xFF8800, anims(3, 4, 2, 4))),
                      (TYPE_SPRITE, 12, sprite(4, 30, 20, 0xCC3333, anims(5, 4, 2, 4))),
                      (TYPE_SPRITE, 13, sprite(2, 60, 12, 0x555555)),
                      (TYPE_SPRITE, 14, sprite(1, 16, 16, 0x777777))]
                     + [(TYPE_MIDI, i, silent_midi(48)) for i in range(10)]),
        "pickup": pack([(TYPE_SPRITE, i, sprite(4, 20, 20, c, anims(4, 4, 2, 4)))
                        for i, c in ((1, 0x33CC33), (2, 0x3399FF), (9, 0xCC33CC), (10, 0xFFFF33))]),
        # Frame 1 is the empty hole; the others show the mole (5 is the tough one).
        "moles": pack([(TYPE_SPRITE, 4, sprite(4, 40, 30, [0x442211, 0xCC9966], anims(8, 4, 2, 4))),
                       (TYPE_SPRITE, 5, sprite(4, 40, 30, [0x442211, 0xAA3322], anims(8, 4, 2, 4)))]),
        "machine": pack([(TYPE_SPRITE, 3, sprite(1, 88, 200, 0x446644))]),
        "mallet": pack([(TYPE_SPRITE, i, sprite(4, 30, 30, c, anims(3, 4, 1, 4)))
                        for i, c in ((6, 0xAAAAAA), (7, 0xDDDDDD), (8, 0x888888))]),
        "07": bitmaps([(6, 6)] * 9),
        "08": bitmaps([(5, 7)] * 11),
        "09": bitmaps([(8, 8)] * 2),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
