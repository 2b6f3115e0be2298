#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources/res, as placeholders.

- Images: plain single-colour PNGs of the sizes the code's arithmetic needs (menu_frame, drawn
  over the menu rows, is fully transparent).
- Sprites (.dat, the SpriteAnimation.loadData format): one region per shape, each frame one part
  anchored at the bottom centre unless noted, every animation a run of frames of 2 ticks.
- Levels (.dat tile tables and .mdb maps with their objects): 24 px tiles; tile 1 ground (128),
  tile 2 one-way platform (64).
- Sounds: the silent type-0 MIDI file (one 2 s rest).

Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---- images ---------------------------------------------------------------------------------

def png(path, w, h, rgba):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes(rgba) * w
    body = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
    body += chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b"")
    write(path + ".png", body)


UI = (0x50, 0x60, 0x90, 255)        # menu frames, bars, buttons
UI_LIGHT = (0xC0, 0xA0, 0x40, 255)  # arrows, cursors, small marks
SKY = (0x20, 0x40, 0x70, 255)       # full-screen pictures and backgrounds
HUD = (0x30, 0x30, 0x30, 255)
CLEAR = (0, 0, 0, 0)

IMAGES = [
    ("ui/intro", 320, 240, SKY), ("ui/flash", 320, 240, SKY), ("ui/exit", 200, 100, UI),
    ("ui/loading", 64, 32, UI_LIGHT), ("ui/title_bar", 320, 24, UI),
    ("ui/logo", 320, 70, (0x80, 0x20, 0x20, 255)), ("ui/logo_ani", 160, 24, UI),
    ("ui/bottom_bt2", 160, 30, UI), ("ui/bg", 160, 100, (0x30, 0x38, 0x50, 255)),
    ("ui/menu_frame", 120, 100, CLEAR), ("ui/select_bt", 160, 30, UI),
    ("ui/chain", 16, 50, UI_LIGHT), ("ui/chain_small", 8, 40, UI_LIGHT), ("ui/light", 32, 32, UI_LIGHT),
    ("ui/footer", 24, 30, UI), ("ui/arrow_left", 8, 12, UI_LIGHT), ("ui/arrow_right", 8, 12, UI_LIGHT),
    ("ui/flower", 12, 12, UI_LIGHT), ("ui/lock", 80, 100, (0x60, 0x60, 0x60, 255)),
    ("ui/up", 16, 10, UI_LIGHT), ("ui/down", 16, 10, UI_LIGHT),
    ("ui/cursor_up", 8, 8, UI_LIGHT), ("ui/cursor_down", 8, 8, UI_LIGHT),
    ("ui/cloud_light", 40, 16, (0x90, 0x98, 0xA8, 255)), ("ui/cloud_dark", 40, 16, (0x58, 0x60, 0x70, 255)),
    ("ui/title_tile", 16, 30, UI), ("ui/title_corner", 30, 30, UI), ("ui/footer_corner", 30, 20, UI),
    ("ui/button_bar", 200, 40, UI), ("ui/small_map", 360, 90, (0x40, 0x70, 0x40, 255)),
    ("hud_bar", 320, 16, HUD), ("map_icon", 40, 8, (0xF0, 0xF0, 0x40, 255)), ("hud_panel", 90, 24, HUD),
    ("hud_stamina", 6, 4, (0x40, 0xC0, 0xF0, 255)), ("transport", 32, 8, (0x40, 0xC0, 0xF0, 255)),
    ("prop", 24, 24, (0xF0, 0x80, 0x20, 255)), ("bonus", 20, 20, (0x40, 0xF0, 0xF0, 255)),
    ("effect", 24, 32, (0xF0, 0xF0, 0xF0, 255)), ("npc", 16, 16, (0x90, 0x50, 0x20, 255)),
    ("npc_bomb", 16, 16, (0xF0, 0x50, 0x20, 255)), ("platform", 72, 8, (0x90, 0x70, 0x50, 255)),
    ("meteor", 16, 16, (0xF0, 0x60, 0x20, 255)),
]
BODY_COLOURS = [(0xE0, 0x30, 0x30, 255), (0x30, 0x30, 0xE0, 255), (0xE0, 0xE0, 0xE0, 255), (0xE0, 0x30, 0xE0, 255)]
for i in range(4):
    IMAGES.append(("ui/body%d" % (i + 1), 80, 100, BODY_COLOURS[i]))
    IMAGES.append(("player%d" % (i + 1), 16, 32, BODY_COLOURS[i]))
    IMAGES.append(("gun%d" % i, 12, 6, (0x20, 0x20, 0x20, 255)))
    IMAGES.append(("shot%d" % i, 6, 6, (0xF0, 0xF0, 0x60, 255)))
    IMAGES.append(("shot_bomb%d" % i, 12, 12, (0xF0, 0xA0, 0x30, 255)))
for i in range(6):
    IMAGES.append(("head%d" % (i + 1), 24, 24, BODY_COLOURS[i % 4]))
for k in range(1, 4):
    IMAGES.append(("level/mapCell%d" % k, 72, 24, [(0x70, 0x50, 0x30, 255), (0x60, 0x60, 0x68, 255), (0xD0, 0xD8, 0xE8, 255)][k - 1]))
    IMAGES.append(("level/mapBack%d" % k, 320, 240, [(0x30, 0x50, 0x80, 255), (0x50, 0x40, 0x40, 255), (0x80, 0x90, 0xA8, 255)][k - 1]))


# ---- sprites --------------------------------------------------------------------------------

def sprite(name, regions, frames, anims):
    """regions: (x, y, w, h) on the sheet; frames: (region, dx, dy, bounds, offsets), boxes as
    (left, top, right, bottom); anims: lists of frame ids, 2 ticks each."""
    out = struct.pack(">hhi", 0, 0, 0) + struct.pack(">H", 0)
    out += struct.pack(">h", len(regions)) + b"".join(struct.pack(">4h", *r) for r in regions)
    out += struct.pack(">h", len(frames))
    for region, dx, dy, _, _ in frames:
        out += struct.pack(">H4h", 1, region, 0, dx, dy)
    out += b"".join(struct.pack(">4b", *f[3]) for f in frames)
    out += b"".join(struct.pack(">4b", *f[4]) for f in frames)
    out += struct.pack(">H", len(anims))
    for anim in anims:
        out += struct.pack(">H", len(anim)) + b"".join(struct.pack(">hh", f, 2) for f in anim)
    out += bytes(len(anims)) + bytes(8 * len(anims))
    write(name + ".dat", out)


def runs(lengths, frame=0):
    return [[frame] * n for n in lengths]


# Bodies: 25 animations; 4 (hurt or death throw) and 23 (flag pickup) play for a while, 24
# (reload) needs a frame 2. The frame offsets are the weapon mount.
BODY = [(0, -8, -32, (-8, -32, 8, 0), (8, -20, 8, -16))]
BODY_RUNS = [2] * 25
BODY_RUNS[4] = 4
BODY_RUNS[23] = 3
BODY_RUNS[24] = 3
for i in range(1, 5):
    sprite("player%d" % i, [(0, 0, 16, 32)], BODY, runs(BODY_RUNS))
# Guns: 0-6 aim, 7 reload, 8 no aim; the frame offsets are the muzzle and melee box.
for i in range(4):
    sprite("gun%d" % i, [(0, 0, 12, 6)], [(0, 0, -3, (0, -3, 12, 3), (0, -4, 12, 4))], runs([1] * 7 + [2, 1]))
    # Shots: a type 1 shot lives as long as its animation 0.
    sprite("shot%d" % i, [(0, 0, 6, 6)], [(0, -1, -1, (-1, -1, 5, 5), (0, 0, 0, 0))], runs([8] + [1] * 6))
    sprite("shot_bomb%d" % i, [(0, 0, 12, 12)], [(0, -6, -6, (-6, -6, 6, 6), (0, 0, 0, 0))], runs([3]))
# Effects: 0 recovery (frame 3 is forced), 4 respawn and 5 capture play once.
sprite("effect", [(0, 0, 24, 32)], [(0, -12, -32, (-12, -32, 12, 0), (0, 0, 0, 0))], runs([4, 2, 2, 2, 4, 4, 2, 2, 2]))
# BOX modes: bases are low bars, flags are poles, item boxes are squares.
sprite("prop", [(0, 0, 24, 6), (0, 0, 6, 20), (0, 0, 12, 12)],
       [(0, -12, -6, (-12, -6, 12, 0), (0, 0, 0, 0)), (1, -3, -20, (-3, -20, 3, 0), (0, 0, 0, 0)),
        (2, -6, -12, (-6, -12, 6, 0), (0, 0, 0, 0))],
       [[0], [0], [1], [1], [2], [2], [2]])
# Bonus diamond: 6 idle, 7 opening, 8 waiting to be touched.
sprite("bonus", [(0, 0, 20, 20)], [(0, -10, -20, (-10, -20, 10, 0), (0, 0, 0, 0))], runs([1] * 6 + [2, 4, 2]))
sprite("npc", [(0, 0, 16, 16)], [(0, -8, -16, (-8, -16, 8, 0), (-8, -16, 8, 0))], runs([2] * 8))
sprite("npc_bomb", [(0, 0, 16, 16)], [(0, -8, -16, (-8, -16, 8, 0), (0, 0, 0, 0))], runs([3]))
# Moving platform: the top edge at the anchor is the ride surface; the bounds reach above it so a
# falling unit is caught.
sprite("platform", [(0, 0, 72, 8)], [(0, -36, 0, (-36, -16, 36, 8), (0, 0, 0, 0))], runs([1]))
sprite("meteor", [(0, 0, 16, 16)], [(0, -8, -8, (-8, -8, 8, 8), (0, 0, 0, 0))], runs([4]))
# Menu sprite on ui/logo_ani: 0 and 1 titles, 2 arrows, 3 menu row. The menu compares a row's
# frame id with its frame count, so the row's frames are ids 0 to 3 in order: two entering, then
# the resting and the selected looks. The row bounds place the row's label.
ROW = (0, -4, 0, 0)
sprite("ui/button", [(0, 0, 100, 12), (0, 0, 120, 16), (0, 0, 140, 20), (0, 0, 160, 24), (0, 0, 24, 16), (0, 0, 8, 8)],
       [(0, -50, -6, ROW, (0, 0, 0, 0)), (1, -60, -8, ROW, (0, 0, 0, 0)), (2, -70, -10, ROW, (0, 0, 0, 0)),
        (3, -80, -12, ROW, (0, 0, 0, 0)), (4, -12, -8, (0, 0, 0, 0), (0, 0, 0, 0)), (5, -4, -4, (0, 0, 0, 0), (0, 0, 0, 0))],
       [[4, 4], [4, 4], [5, 5], [0, 1, 2, 3]])


# ---- levels ---------------------------------------------------------------------------------

# The floor is row 11; the rows below it are ground too, so that the camera, which stops at the
# map's bottom edge, can centre a unit standing on the floor.
COLS, ROWS, FLOOR = 40, 16, 11
SELF, ENEMY, BONUS, BOX, TURRET = 0, 2, 3, 5, 14


def level(name, platforms, objects):
    """platforms: (row, first col, last col) of tile 2; objects: (type, kind, col, row, payload)."""
    write("level/%s.dat" % name, struct.pack(">bbbbb", 24, 24, 0, 0, 3) + bytes(6)
          + struct.pack(">3h", 0, 128, 64) + bytes(2))
    grid = [[-1] * COLS for _ in range(ROWS)]
    for row in range(FLOOR, ROWS):
        grid[row] = [1] * COLS
    for row, first, last in platforms:
        for c in range(first, last + 1):
            grid[row][c] = 2
    out = struct.pack(">bb", COLS, ROWS) + b"".join(struct.pack(">%db" % COLS, *r) for r in grid)
    out += struct.pack(">hb", 0, len(objects))
    for i in (1, 2, 3):
        out += bytes(o[i] for o in objects)
    for kind, _, _, _, payload in objects:
        out += bytes([kind]) + payload + b"\0"
    write("level/%s.mdb" % name, out)


def enemy(character, runner):
    # [1..11] PathController tuning; [3] > [4] - [3] makes a flag runner.
    return bytes([character, 20, 5, 80 if runner else 20, 100, 20, 20, 20, 30, 10, 20, 30])


GROUND = FLOOR
for n in range(1, 10):
    # Platforms two rows apart; the ground between the low ones stays open to shoot along.
    shift = n % 3
    platforms = [(9, 9 + shift, 13 + shift), (9, 26 - shift, 30 - shift), (7, 13, 17), (7, 22, 26), (5, 17, 22)]
    objects = [(SELF, 0, 3, GROUND, b"\0\0"),
               (BOX, 0, 2, GROUND, b"\0"), (BOX, 3, 6, GROUND, b"\0"),
               (BOX, 1, 37, GROUND, b"\0"), (BOX, 2, 34, GROUND, b"\0"),
               (BOX, 4, 20, 5, b"\0"), (BOX, 5, 15, 7, b"\0"), (BOX, 6, 25, 7, b"\0"),
               (BONUS, 0, 11 + shift, 9, b"")]
    for i, col in enumerate((30, 33, 36)):
        objects.append((ENEMY, 0, col, GROUND, enemy((n + i) % 4 + 1, n > 3 and i == 0)))
    if n % 3 == 0:
        # moving platform between the low platforms, 2 tiles each way along x
        objects.append((TURRET, 0, 17, 9, bytes([0, 1, 2, 2, 0, 0, 0, 0])))
    level(str(n), platforms, objects)

# Training: no enemies; a platform with ground two rows below it for dropping through, open sky for
# the double jump, the boxes its steps name and a bonus diamond.
level("99", [(9, 8, 14), (9, 20, 26)],
      [(SELF, 0, 4, GROUND, b"\0\0"),
       (BOX, 0, 2, GROUND, b"\0"), (BOX, 3, 6, GROUND, b"\0"),
       (BOX, 1, 37, GROUND, b"\0"), (BOX, 2, 34, GROUND, b"\0"),
       (BOX, 5, 12, 9, b"\0"), (BOX, 4, 24, 9, b"\0"), (BONUS, 0, 17, GROUND, b"")])


# ---- sounds ---------------------------------------------------------------------------------

SILENT_MIDI = bytes.fromhex("4D546864000000060000000100604D54726B0000000583 00FF2F00".replace(" ", ""))
for track in ["splash.MID", "level1.MID", "level2.MID", "level3.MID", "level4.MID", "arrow_move.mid",
              "confirm.mid", "level_complete.mid", "mission_failed.mid"]:
    write("sound/" + track, SILENT_MIDI)

for name, w, h, colour in IMAGES:
    png(name, w, h, colour)
