#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources.

Run from the project's root: python3 tools/make_resources.py
The art is a placeholder: every image is a flat picture of one colour.
The formats are those that MathUtils, TextRenderer, SpriteSheet and
SoundPlayer read (big-endian, as DataInputStream reads them).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ----- images: IHDR, PLTE, tRNS, IDAT as (short length, data, CRC), -1 where absent
def chunk(kind, data):
    crc = zlib.crc32(kind + data) & 0xFFFFFFFF
    return struct.pack(">h", len(data)) + data + struct.pack(">I", crc)


def image(name, width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    idat = zlib.compress(row * height, 9)
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    no_chunk = struct.pack(">h", -1)
    write(name, chunk(b"IHDR", ihdr) + no_chunk + no_chunk + chunk(b"IDAT", idat))


def colour(value):
    return ((value >> 16) & 255, (value >> 8) & 255, value & 255)


# ----- font ft: two styles over the same characters, one character a line
CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?'-()/+%"
STYLES = [  # glyph width, height (baseline), space width, letter spacing, colour
    (5, 12, 4, 1, 0xF0D8A8),
    (5, 10, 4, 1, 0xFFFFFF),
]
PER_ROW = 16


def font():
    out = struct.pack(">b", len(STYLES))
    for style, (w, h, space, spacing, rgb) in enumerate(STYLES):
        n = len(CHARS)
        out += struct.pack(">B", n)
        out += bytes((i % PER_ROW) * w for i in range(n))
        out += bytes((i // PER_ROW) * h for i in range(n))
        out += bytes([w] * n)
        out += struct.pack(">bbb", h, space, spacing)
        image(str(style), PER_ROW * w, (n + PER_ROW - 1) // PER_ROW * h, colour(rgb))
    out += b"\xff\xfe" + "".join(c + "\n" for c in CHARS).encode("utf-16-le")
    write("ft", out)


# ----- text table t0: glyph codes; -1 space, -2 line break, -3 version, -4 name,
# -5 level, -6 survival seconds, -7 kills, -8 level time, -9 score, -10 play time
SPECIAL = {"{version}": -3, "{name}": -4, "{level}": -5, "{seconds}": -6, "{kills}": -7,
           "{time}": -8, "{score}": -9, "{playtime}": -10}

TEXTS = [
    "English",
    "Shield Defender",
    "Continue",
    "Play",
    "Load game",
    "New game",
    "Options",
    "Help",
    "About",
    "More games",
    "Exit",
    "Do you want to exit the game?",
    "Do you want to play with sound?",
    "",
    "Enemies walk in lanes and shoot at you. Move your shield left and right with the keys, "
    "or tap left or right of it, and send their shots back.\n"
    "The part of the shield that a shot hits sets the angle it flies back at. "
    "Each shot you send back earns a coin, and each enemy it beats earns more.\n"
    "Shots that reach the ground cost you lives.\n"
    "Catch what the carrier drops: full lives, a big shield, double damage, a barrier, "
    "slow shots, frozen enemies or a helper.\n"
    "Beat every enemy of a kill level, or stay alive until the time of a survival level is up.\n"
    "The right soft key pauses the game.",
    "{name}\nVersion {version}\n\n"
    "A shield against the shots of the enemies.\n"
    "Fifteen levels of two kinds: beat every enemy, or survive until the time is up.\n"
    "Coins for every shot sent back and every enemy beaten.\n"
    "Keys: left and right, or 4 and 6, move the shield; fire or 5 chooses; "
    "the soft keys do what their labels say.\n"
    "Your game is saved after each level.\n"
    "Thanks for playing!",
    "Yes",
    "No",
    "Back",
    "",
    "Menu",
    "Continue",
    "Pause",
    "Difficulty",
    "Sound",
    "Language",
    "Easy",
    "Normal",
    "Hard",
    "Level {level}\nSurvive for {seconds} seconds.",
    "Level {level}\nBeat every enemy.",
    "Level complete!\nKills: {kills}\nTime: {time} s\nScore: {score}",
    "Game over!\nThe shots broke through.",
    "",
    "",
    "All levels done!\nScore: {score}\nPlay time: {playtime} s",
]


def encode(text):
    codes = []
    i = 0
    while i < len(text):
        if text[i] == "{":
            end = text.index("}", i) + 1
            codes.append(SPECIAL[text[i:end]])
            i = end
            continue
        c = text[i]
        codes.append(-1 if c == " " else -2 if c == "\n" else CHARS.index(c))
        i += 1
    return codes


def text_table():
    data = []
    offsets = [0]
    for text in TEXTS:
        data += encode(text)
        offsets.append(len(data))
    out = struct.pack(">H", len(offsets)) + struct.pack(">%dh" % len(offsets), *offsets)
    out += struct.pack(">H", len(data)) + struct.pack(">%db" % len(data), *data)
    write("t0", out)


# ----- sprite sheet ch
# images of the sprites: id -> colour
IMAGES = {
    2: 0x2E5E2E,   # terrain, background type 0
    3: 0x6E5A32,   # terrain, background type 1
    4: 0x7A6A58,   # strips and ground row
    5: 0x9A3A2A,   # bottom strip, lives below half
    6: 0xC8C8D8,   # background flyers
    7: 0x40A0FF,   # shield
    8: 0xC03030,   # enemies
    9: 0x801010,   # boss
    10: 0xA040C0,  # boss damaged
    11: 0xFFE040,  # shots
    12: 0x40E0E0,  # items
    13: 0xFF9020,  # explosion, spark, deflect flash
    14: 0xE0E0E0,  # HUD icons
    15: 0x30C090,  # barrier
    16: 0xA0E0FF,  # freeze
    17: 0xFF60C0,  # helper, double damage
    18: 0x2040A0,  # player's body
    19: 0x808000,  # item carrier
}
SPRITES = {  # index: (image, width, height)
    0: (6, 12, 6), 1: (6, 10, 5), 2: (6, 14, 6), 3: (6, 8, 4),
    4: (2, 16, 16), 5: (3, 16, 16),
    7: (4, 16, 20), 8: (4, 16, 20),
    9: (4, 16, 12), 10: (5, 16, 12), 11: (4, 16, 12), 12: (5, 16, 12),
    14: (14, 12, 12), 15: (14, 12, 12), 16: (14, 12, 12), 17: (14, 12, 12), 18: (14, 12, 12), 19: (14, 12, 12),
    23: (15, 22, 6),
    24: (7, 10, 6), 25: (7, 8, 6), 26: (7, 6, 6),     # normal shield: middle, inner, outer
    27: (7, 16, 6), 28: (7, 10, 6), 29: (7, 8, 6),    # big shield
    30: (18, 14, 24),                                 # player's body
    31: (8, 18, 16),                                  # enemy
    32: (9, 30, 16), 33: (10, 30, 16),                # boss, boss damaged
    34: (11, 5, 5),                                   # shot
    35: (12, 8, 8),                                   # item
    36: (19, 20, 10),                                 # item carrier
    37: (13, 16, 16), 38: (13, 6, 6),                 # explosion, spark
    39: (16, 20, 18),                                 # freeze marker
    40: (17, 8, 8), 41: (17, 6, 6),                   # helper, double damage
    42: (13, 38, 3), 43: (13, 52, 3),                 # deflect flash, normal and big shield
    95: (14, 10, 10), 96: (14, 10, 10),               # enemies left, time left
}
SPRITE_COUNT = 97


def centred(sprite):
    _, w, h = SPRITES[sprite]
    return [(0, sprite, -(w // 2), -(h // 2))]


def player(mid, inner, outer):
    """Six parts: middle, right inner, left inner, right outer, left outer, body."""
    wm, wi, wo = SPRITES[mid][1], SPRITES[inner][1], SPRITES[outer][1]
    y = -16
    return [
        (0, mid, -(wm // 2), y),
        (0, inner, wm // 2, y),
        (0, inner, -(wm // 2) - wi, y),
        (0, outer, wm // 2 + wi, y),
        (0, outer, -(wm // 2) - wi - wo, y),
        (0, 30, -7, -10),
    ]


GROUP_COUNT = 101
GROUPS = {
    21: centred(34),                       # shot
    22: centred(37),                       # explosion
    23: centred(38),                       # spark
    24: centred(32), 25: centred(33),      # boss, boss damaged
    26: [(0, 41, -3, -30)],                # double damage, above the shield
    27: [(0, 42, -19, -19)],               # deflect flash, normal shield
    28: [(0, 43, -26, -19)],               # deflect flash, big shield
    72: centred(23),                       # barrier
    73: centred(36),                       # item carrier
    76: centred(39),                       # freeze marker
    77: player(24, 25, 26),                # player walking
    78: player(24, 25, 26),                # player
    79: player(27, 28, 29),                # player with the big shield
    100: [(0, 40, -19, -28), (0, 40, 11, -28)],  # helper, beside the player
}
for kind in range(7):
    for pose in range(3):
        GROUPS[kind * 3 + pose] = centred(31)
for item in range(7):
    GROUPS[63 + item] = centred(35)

ANIMATIONS = [  # frames, each a group
    [21], [21], [21], [21], [21], [21], [21],  # 0-6 shots
    [24], [25],                                 # 7 boss, 8 boss damaged
    [63], [64], [65], [66], [67], [68], [69],   # 9-15 falling items
    [22, 22, 22, 22],                           # 16 enemy explosion
    [23, 23],                                   # 17 hit spark
    [78, 78, 78],                               # 18 player stopping
    [78, 79, 78, 79],                           # 19 shield growing
    [78, 78, 78],                               # 20 player at level end
    [79, 78, 79, 78],                           # 21 shield shrinking
    [26],                                       # 22 double damage
    [72, 72, 72],                               # 23 barrier rising
    [100, 100, 100],                            # 24 helper arriving
    [23],                                       # 25 (not used)
    [28, 28],                                   # 26 deflect flash, big shield
    [27, 27],                                   # 27 deflect flash, normal shield
    [76, 76],                                   # 28 freeze
    [72, 72, 72],                               # 29 barrier going
]


def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


def sprite_sheet():
    table = [SPRITES.get(i, (2, 1, 1)) for i in range(SPRITE_COUNT)]
    out = struct.pack(">hh", SPRITE_COUNT, 0)
    out += shorts([t[0] for t in table])
    out += bytes(SPRITE_COUNT) + bytes(SPRITE_COUNT)  # every sprite starts at its image's corner
    out += shorts([t[1] for t in table]) + shorts([t[2] for t in table])
    starts, parts = [0], []
    for g in range(GROUP_COUNT):
        parts += GROUPS.get(g, [])
        starts.append(len(parts))
    out += struct.pack(">h", len(starts)) + shorts(starts)
    out += struct.pack(">h", len(parts))
    out += shorts([kind << 13 | index for kind, index, _, _ in parts])
    out += shorts([p[2] for p in parts]) + shorts([p[3] for p in parts])
    starts, frames = [0], []
    for animation in ANIMATIONS:
        frames += [1 << 13 | group for group in animation]
        starts.append(len(frames))
    out += struct.pack(">h", len(starts)) + shorts(starts)
    out += struct.pack(">h", len(frames)) + shorts(frames)
    write("ch", out)
    for img, rgb in IMAGES.items():
        used = [t for t in table if t[0] == img]
        image(str(img), max(t[1] for t in used), max(t[2] for t in used), colour(rgb))


# ----- music 0.mid: a MIDI file whose one track is empty
def music():
    track = b"\x00\xff\x2f\x00"
    write("0.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    font()
    text_table()
    sprite_sheet()
    image("l0", 120, 40, colour(0x203060))
    music()
