#!/usr/bin/env python3
"""Writes the game's data files and placeholder pictures into src/main/resources.

The data is the plainest content that lets the game run: the settings (/Var), the picture table (/Pic),
the animation table (/Orz), the attribute names (/Att), the interface table (/MenuUI), the texts, and the
test content a new game loads (LevelRunner.enterLevel): /Tips, /Item.Orz, /Item, /Profession, /Skill, /AI, /Npc,
/Fight, /VisMongen, /Task, /Event-1, /Event1, /Event2, /1.map and /2.map.
Every picture is a blank placeholder: a flat colour of the size the code draws it at.
Run it from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- encodings (big-endian DataInputStream)

def b(v): return struct.pack('>b', v)
def z(v): return struct.pack('>?', v)
def s(v): return struct.pack('>h', v)
def us(v): return struct.pack('>H', v)
def i(v): return struct.pack('>i', v)


def chars(text):
    return text.encode('utf-16-be')


def bstr(text):
    """byte length, then UTF-16 chars"""
    return b(len(text)) + chars(text)


def istr(text):
    """int length, then UTF-16 chars (readUtf, readIntString, readIntArray, readTextFile)"""
    return i(len(text)) + chars(text)


def png(width, height, colours, cell_height=None):
    """A flat-colour PNG; with cell_height, each cell of a vertical strip takes the next colour."""
    rows = []
    for y in range(height):
        colour = colours[(y // cell_height) % len(colours)] if cell_height else colours[0]
        rows.append(b'\0' + bytes(colour) * width)
    raw = zlib.compress(b''.join(rows))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


GREY = (96, 96, 96)
DARK = (32, 40, 64)
BROWN = (130, 98, 60)
TAN = (196, 172, 136)
SHADES = [(70, 70, 110), (90, 90, 140), (110, 110, 170), (130, 130, 200), (150, 150, 230)]

# ---------------------------------------------------------------- /Var: the settings

def var():
    records = [''] * 86                     # records #1..#85 (index 0 unused)
    records[13] = '1'                       # start map
    records[18] = '1'                       # rowCount  } fontHeight = rowCount * buttonWidth + 10
    records[20] = '5'                       # buttonWidth }
    records[21] = '0'                       # hero npc id
    records[51] = '20'                      # animation of the roaming monsters
    records[56] = ''                        # animations of the objects the player can use (none yet)
    records[57] = '119,120,121,122,'        # riding action poses, facing 2, 4, 6, 8
    records[58] = '115,116,117,118,'        # riding stand poses, facing 2, 4, 6, 8
    records[62] = '%d,' % ITEM_HERB          # recipes: first ingredients  } 草药 + 清水 = 金创药
    records[63] = '%d,' % ITEM_WATER         # second ingredients          } (crafting, GameLoop attrArrays)
    records[64] = '%d,' % ITEM_POTION        # results                     }
    data = i(1)                             # platform
    for n in range(1, 86):
        data += istr(records[n])
    return data


# ---------------------------------------------------------------- /Pic: the picture table

NO_BOX = (0, 0, 0, 0, 0)                    # collision box x, y, w, h, depth: none

PIC_COUNT = 270                             # ids 0..269: 269 is /269.png, 236 is loaded by the battle

GREEN = (70, 140, 60)
OLIVE = (110, 150, 70)
WALL = (128, 128, 128)
TREE = (20, 90, 30)
ROCK = (110, 100, 90)
BLACK = (0, 0, 0)
HORSE = (120, 80, 40)

# picture ids (all < 270, none is 236 or 269; 20 is avoided because a map unit whose target is /Var #51 does
# not block the leader, ScriptRunner.checkCollision)
P_GRASS, P_FLOOR, P_WALL, P_TREE, P_ROCK = 10, 11, 12, 13, 14
P_HERO, P_HERO2 = 30, 31                    # people: 24 x 32, the second one is the walking step
P_CHIEF, P_CHIEF2 = 32, 33
P_WAITER, P_WAITER2 = 34, 35
P_DOCTOR, P_DOCTOR2 = 36, 37
P_BANDIT, P_BANDIT2 = 38, 39
P_MARK = 40                                 # 6 x 6 mark showing the facing
P_HORSE = 41                                # 32 x 24
P_B_HERO, P_B_CHIEF, P_B_WAITER, P_B_DOCTOR, P_B_BANDIT = 42, 43, 44, 45, 46    # battle bodies 32 x 48
P_CARD, P_PORTRAIT = 47, 48                 # the hero's menu card 80 x 80, portrait 36 x 80
P_FALLEN = 49                               # a fallen unit in battle, 32 x 24
P_BATTLE_BG = 50                            # 240 x 288
P_SMOKE1, P_SMOKE2, P_SMOKE3 = 51, 52, 53
P_BUBBLE1, P_BUBBLE2 = 54, 55
P_QUEST1, P_QUEST2, P_QUEST_RUN = 56, 57, 58
P_FX1, P_FX2, P_FX3 = 59, 60, 61
P_HEAL1, P_HEAL2, P_HEAL3 = 62, 63, 64
P_I_MONEY, P_I_POTION, P_I_HORSE, P_I_EXP, P_I_EXP2, P_I_GIFT, P_I_KEY, P_I_HOE = 70, 71, 72, 73, 74, 75, 76, 77
P_GENERIC = 80                              # 32 x 32, animation 226 and the unnamed ids of /Fight
P_CHEST, P_CHEST_OPEN, P_TABLET, P_SIGN, P_EMOTE = 81, 82, 83, 84, 85     # map objects used by events, emote icon

# picture id -> (width, height, colour[, collision box (x, y, w, h, depth) relative to the unit's top-left])
# A box with depth 0 never collides (ScriptRunner.rectsOverlap compares z .. z + depth).
PICTURES = {
    1: (240, 320, DARK),                    # title background
    2: (150, 50, BROWN),                    # title
    3: (16, 16, GREY),                      # small placeholder
    P_GRASS: (32, 32, GREEN),
    P_FLOOR: (32, 32, OLIVE),
    P_WALL: (32, 32, WALL, (0, 0, 32, 32, 32)),
    P_TREE: (32, 48, TREE, (8, 32, 16, 16, 48)),
    P_ROCK: (32, 32, ROCK, (0, 12, 32, 20, 24)),
    P_HERO: (24, 32, (40, 80, 200)), P_HERO2: (24, 32, (90, 130, 240)),
    P_CHIEF: (24, 32, (150, 100, 50)), P_CHIEF2: (24, 32, (185, 135, 80)),
    P_WAITER: (24, 32, (235, 235, 220)), P_WAITER2: (24, 32, (200, 200, 185)),
    P_DOCTOR: (24, 32, (140, 60, 160)), P_DOCTOR2: (24, 32, (175, 95, 195)),
    P_BANDIT: (24, 32, (200, 40, 40)), P_BANDIT2: (24, 32, (235, 90, 90)),
    P_MARK: (6, 6, BLACK),
    P_HORSE: (32, 24, HORSE),
    P_B_HERO: (32, 48, (40, 80, 200)),
    P_B_CHIEF: (32, 48, (150, 100, 50)),
    P_B_WAITER: (32, 48, (235, 235, 220)),
    P_B_DOCTOR: (32, 48, (140, 60, 160)),
    P_B_BANDIT: (32, 48, (200, 40, 40)),
    P_CARD: (80, 80, (40, 80, 200)),
    P_PORTRAIT: (36, 80, (40, 80, 200)),
    P_FALLEN: (32, 24, (110, 110, 110)),
    P_BATTLE_BG: (240, 288, (40, 70, 40)),
    P_SMOKE1: (24, 32, (200, 200, 200)), P_SMOKE2: (24, 32, (225, 225, 225)), P_SMOKE3: (24, 32, (245, 245, 245)),
    P_BUBBLE1: (16, 16, (255, 255, 255)), P_BUBBLE2: (16, 16, (210, 210, 210)),
    P_QUEST1: (12, 16, (250, 220, 0)), P_QUEST2: (12, 16, (250, 160, 0)), P_QUEST_RUN: (12, 16, (160, 160, 160)),
    P_FX1: (32, 32, (255, 140, 0)), P_FX2: (32, 32, (255, 200, 0)), P_FX3: (32, 32, (255, 240, 120)),
    P_HEAL1: (32, 32, (80, 220, 80)), P_HEAL2: (32, 32, (150, 240, 150)), P_HEAL3: (32, 32, (210, 255, 210)),
    P_I_MONEY: (20, 20, (230, 190, 30)),
    P_I_POTION: (20, 20, (220, 50, 50)),
    P_I_HORSE: (20, 20, (150, 90, 40)),
    P_I_EXP: (20, 20, (150, 80, 200)),
    P_I_EXP2: (20, 20, (180, 110, 230)),
    P_I_GIFT: (20, 20, (240, 120, 180)),
    P_I_KEY: (20, 20, (180, 120, 60)),
    P_I_HOE: (20, 20, (90, 140, 60)),
    P_GENERIC: (32, 32, (240, 240, 240)),
    P_CHEST: (32, 32, (160, 110, 40), (0, 8, 32, 24, 24)),
    P_CHEST_OPEN: (32, 32, (90, 60, 20), (0, 8, 32, 24, 24)),
    P_TABLET: (32, 32, (150, 150, 170), (0, 8, 32, 24, 32)),
    P_SIGN: (32, 32, (200, 160, 90), (0, 16, 32, 16, 24)),
    P_EMOTE: (16, 16, (255, 80, 80)),
}
assert all(0 <= p < PIC_COUNT and p not in (236, 269, 20) for p in PICTURES)


def pic():
    blobs = []
    entries = []
    offsets = {}
    header = 8 + PIC_COUNT * 24
    for pid in range(PIC_COUNT):
        entry = PICTURES.get(pid, (16, 16, GREY))
        w, h, colour = entry[:3]
        box = entry[3] if len(entry) > 3 else NO_BOX
        key = (w, h, colour)
        if key not in offsets:
            data = png(w, h, [colour])
            offsets[key] = (header + sum(len(x) for x in blobs), len(data))
            blobs.append(data)
        offset, size = offsets[key]
        entries.append(s(pid) + i(offset) + i(size) + s(w) + s(h) + b''.join(s(v) for v in box))
    return i(0) + i(PIC_COUNT) + b''.join(entries) + b''.join(blobs)


# ---------------------------------------------------------------- /Orz: the animation table

ORZ_COUNT = 533                             # ids 0..532: 532 is the battle background fallback

FEET = (4, 24, 16, 8, 32)                   # collision box of a 24 x 32 person: at the feet, 32 high
PERSON_FEET = (0, 16, 24, 16, 32)           # of the others: wider and taller than the hero's, so a hero a few
                                            # pixels off a person's centre is stopped facing him, not slid past
RIDING_FEET = (4, 32, 24, 8, 32)            # of a 32 x 40 rider
# fixed animation ids used by the code
A_MONSTER = 20                              # /Var #51: the roaming monsters on the maps
A_GENERIC = 226                             # always loaded by loadEvents
A_VANISH = 252                              # a defeated roaming monster (and the followers when the leader mounts)
A_TALK = 253                                # marker over a person the leader touches
A_VANISH_ARENA = 301
A_TITLE_BG, A_TITLE = 506, 507
A_BATTLE_BG = 532                           # battle background (the maps' battle background and /Fight bgId)

# per person: a block of animation ids (offsets below)
HERO_ANIMS, CHIEF_ANIMS, WAITER_ANIMS, DOCTOR_ANIMS, BANDIT_ANIMS = 100, 130, 160, 190, 260
STAND, WALK, RIDE, BATTLE, CARD, PORTRAIT, RIDE_STAND, RIDE_ACTION = 0, 4, 8, 12, 13, 14, 15, 19
B_ATTACK, B_CAST, B_HURT, B_DEAD = 23, 24, 25, 26   # battle: attack, cast (skill, item), hurt (also block), fallen
FACINGS = (2, 8, 4, 6)                      # the /Npc order of the four facings: 2 up, 8 down, 4 left, 6 right
MARK_AT = {2: (9, 1), 8: (9, 10), 4: (1, 8), 6: (17, 8)}

# other animations
A_ICON_MONEY, A_ICON_POTION, A_ICON_HORSE, A_ICON_EXP, A_ICON_EXP2, A_ICON_GIFT, A_ICON_KEY, A_ICON_HOE = range(310, 318)
A_SKILL_CAST, A_SKILL_HIT, A_SKILL_HEAL = 320, 321, 322
A_QUEST_OPEN, A_QUEST_RUNNING = 330, 331
A_EMOTE = 332                               # emote icon over a unit (event op 30)

# animation id -> (width, height, frames, delay ms, loops (-1 endless), collision box, [(picture, frame, x, y)])
# frame 0 = the part is shown in every frame, else the 1-based frame it belongs to
ANIMATIONS = {
    A_TITLE_BG: (240, 320, 1, 100, -1, (0, 0, 240, 320, 0), [(1, 0, 0, 0)]),
    A_TITLE: (150, 50, 1, 100, -1, (0, 0, 150, 50, 0), [(2, 0, 0, 0)]),
    A_MONSTER: (24, 32, 2, 200, -1, FEET, [(P_BANDIT, 1, 0, 0), (P_BANDIT2, 2, 0, 0)]),
    A_GENERIC: (32, 32, 1, 100, -1, NO_BOX, [(P_GENERIC, 0, 0, 0)]),
    A_VANISH: (24, 32, 3, 100, 1, NO_BOX, [(P_SMOKE1, 1, 0, 0), (P_SMOKE2, 2, 0, 0), (P_SMOKE3, 3, 0, 0)]),
    A_VANISH_ARENA: (24, 32, 3, 100, 1, NO_BOX, [(P_SMOKE1, 1, 0, 0), (P_SMOKE2, 2, 0, 0), (P_SMOKE3, 3, 0, 0)]),
    A_TALK: (16, 16, 2, 300, -1, NO_BOX, [(P_BUBBLE1, 1, 0, 0), (P_BUBBLE2, 2, 0, 0)]),
    A_BATTLE_BG: (240, 288, 1, 100, -1, NO_BOX, [(P_BATTLE_BG, 0, 0, 0)]),
    A_ICON_MONEY: (20, 20, 1, 100, -1, NO_BOX, [(P_I_MONEY, 0, 0, 0)]),
    A_ICON_POTION: (20, 20, 1, 100, -1, NO_BOX, [(P_I_POTION, 0, 0, 0)]),
    A_ICON_HORSE: (20, 20, 1, 100, -1, NO_BOX, [(P_I_HORSE, 0, 0, 0)]),
    A_ICON_EXP: (20, 20, 1, 100, -1, NO_BOX, [(P_I_EXP, 0, 0, 0)]),
    A_ICON_EXP2: (20, 20, 1, 100, -1, NO_BOX, [(P_I_EXP2, 0, 0, 0)]),
    A_ICON_GIFT: (20, 20, 1, 100, -1, NO_BOX, [(P_I_GIFT, 0, 0, 0)]),
    A_ICON_KEY: (20, 20, 1, 100, -1, NO_BOX, [(P_I_KEY, 0, 0, 0)]),
    A_ICON_HOE: (20, 20, 1, 100, -1, NO_BOX, [(P_I_HOE, 0, 0, 0)]),
    # battle effects must end (loops 1): BattleController keeps an effect sprite until its loops are played
    A_SKILL_CAST: (32, 32, 3, 100, 1, NO_BOX, [(P_FX3, 1, 0, 0), (P_FX2, 2, 0, 0), (P_FX1, 3, 0, 0)]),
    A_SKILL_HIT: (32, 32, 3, 100, 1, NO_BOX, [(P_FX1, 1, 0, 0), (P_FX2, 2, 0, 0), (P_FX3, 3, 0, 0)]),
    A_SKILL_HEAL: (32, 32, 3, 100, 1, NO_BOX, [(P_HEAL1, 1, 0, 0), (P_HEAL2, 2, 0, 0), (P_HEAL3, 3, 0, 0)]),
    # quest markers over a person (drawn centred above the unit)
    A_QUEST_OPEN: (12, 16, 2, 300, -1, NO_BOX, [(P_QUEST1, 1, 0, 0), (P_QUEST2, 2, 0, 0)]),
    A_QUEST_RUNNING: (12, 16, 1, 100, -1, NO_BOX, [(P_QUEST_RUN, 0, 0, 0)]),
    A_EMOTE: (16, 16, 2, 200, 3, NO_BOX, [(P_EMOTE, 0, 0, 0), (P_BUBBLE1, 2, 4, 4)]),
}


def person_animations(base, body, step, battle, card=None, portrait=None, hero=False):
    """The animations of one person, at base + STAND/WALK/RIDE (+ facing index in 2, 8, 4, 6 order), BATTLE..."""
    feet = FEET if hero else PERSON_FEET
    for n, facing in enumerate(FACINGS):
        mx, my = MARK_AT[facing]
        ANIMATIONS[base + STAND + n] = (24, 32, 1, 100, -1, feet, [(body, 0, 0, 0), (P_MARK, 0, mx, my)])
        ANIMATIONS[base + WALK + n] = (24, 32, 2, 150, -1, feet,
                                       [(body, 1, 0, 0), (step, 2, 0, 0), (P_MARK, 0, mx, my)])
        ANIMATIONS[base + RIDE + n] = (32, 40, 2, 150, -1, RIDING_FEET,
                                       [(P_HORSE, 0, 0, 16), (body, 1, 4, 0), (step, 2, 4, 0), (P_MARK, 0, mx + 4, my)])
    ANIMATIONS[base + BATTLE] = (32, 48, 1, 100, -1, NO_BOX, [(battle, 0, 0, 0)])
    # BattleController tells the poses apart by their ids (the attacker is drawn beside its target)
    ANIMATIONS[base + B_ATTACK] = (32, 48, 4, 100, 1, NO_BOX, [(battle, 0, 0, 0), (P_FX3, 3, 0, 8)])
    ANIMATIONS[base + B_CAST] = (32, 48, 4, 100, 1, NO_BOX, [(battle, 0, 0, 0), (P_FX2, 2, 0, 8), (P_FX1, 3, 0, 8)])
    ANIMATIONS[base + B_HURT] = (32, 48, 3, 100, 1, NO_BOX, [(battle, 0, 0, 0), (P_SMOKE1, 2, 4, 8)])
    ANIMATIONS[base + B_DEAD] = (32, 48, 1, 100, -1, NO_BOX, [(P_FALLEN, 0, 0, 24)])
    if hero:
        ANIMATIONS[base + CARD] = (80, 80, 1, 100, -1, NO_BOX, [(card, 0, 0, 0)])
        ANIMATIONS[base + PORTRAIT] = (36, 80, 1, 100, -1, NO_BOX, [(portrait, 0, 0, 0)])
        # riding stand and riding action of the leader, in GameScreen.constShortC / constShortB order 2, 4, 6, 8
        for n, facing in enumerate((2, 4, 6, 8)):
            mx, my = MARK_AT[facing]
            ANIMATIONS[base + RIDE_STAND + n] = (32, 40, 1, 100, -1, RIDING_FEET,
                                                 [(P_HORSE, 0, 0, 16), (body, 0, 4, 0), (P_MARK, 0, mx + 4, my)])
            ANIMATIONS[base + RIDE_ACTION + n] = (32, 40, 2, 150, -1, RIDING_FEET,
                                                  [(P_HORSE, 0, 0, 16), (step, 1, 4, 0), (body, 2, 4, 0),
                                                   (P_MARK, 0, mx + 4, my)])


person_animations(HERO_ANIMS, P_HERO, P_HERO2, P_B_HERO, P_CARD, P_PORTRAIT, hero=True)
person_animations(CHIEF_ANIMS, P_CHIEF, P_CHIEF2, P_B_CHIEF)
person_animations(WAITER_ANIMS, P_WAITER, P_WAITER2, P_B_WAITER)
person_animations(DOCTOR_ANIMS, P_DOCTOR, P_DOCTOR2, P_B_DOCTOR)
person_animations(BANDIT_ANIMS, P_BANDIT, P_BANDIT2, P_B_BANDIT)
assert all(0 < a < ORZ_COUNT for a in ANIMATIONS)
assert all(frames >= 1 and all(0 <= f <= frames and p in PICTURES for p, f, x, y in parts)
           for w, h, frames, delay, loops, box, parts in ANIMATIONS.values())


def orz():
    data = s(ORZ_COUNT)
    for aid in range(ORZ_COUNT):
        w, h, frames, delay, loops, box, parts = ANIMATIONS.get(
            aid, (16, 16, 1, 100, -1, (0, 0, 16, 16, 0), [(3, 0, 0, 0)]))
        data += s(aid) + s(w) + s(h) + s(frames) + s(delay) + s(loops)
        data += s(len(parts)) + b''.join(s(v) for v in box)
        for picture, frame, x, y in parts:
            data += s(0) + s(picture) + s(frame) + s(x) + s(y) + s(0) + s(0) + s(0) + z(False)
    return data


# ---------------------------------------------------------------- /Att: attribute names

ATTRIBUTES = ['生命', '内力', '外攻', '外防', '内攻', '内防', '暴击', '闪避', '命中', '格挡', '行动', '等级', '经验']


def att():
    return b(len(ATTRIBUTES)) + b''.join(bstr(n) for n in ATTRIBUTES)


# ---------------------------------------------------------------- /MenuUI: the interface table

def menu_ui():
    counts = [(0, 0, 0)] * 26
    counts[1] = (506, 0, 0)                 # title background animation
    counts[6] = (507, 0, 0)                 # title animation (its height sets the help page size)
    data = i(0) + bstr('御剑伏魔录之天道')
    for a, b_, c in counts:
        data += i(a) + i(b_) + i(c)
    preload = [0] * 74                      # animations loaded with the title (and kept)
    preload[0] = 507
    # reloaded with every map (ResourceLoader.loadMap: 49-52, 67, 68, 72, 73): quest markers, emote, touch marker
    preload[49], preload[50], preload[51], preload[52] = A_QUEST_OPEN, A_QUEST_RUNNING, A_EMOTE, A_TALK
    data += i(len(preload))
    for a in preload:
        data += i(a) + i(0) + i(0)
    return data


# ---------------------------------------------------------------- game data (LevelRunner.enterLevel, new game)
# Read in this order: /Tips, /Item.Orz, /Profession, /Item, /VisMongen, /Npc, /Fight, /Skill, /Event-1, /AI, /Task,
# then /Event<start map> and /<start map>.map.

HP, MP, ATK, DEF, MATK, MDEF, CRIT, EVADE, HIT, BLOCK, ACTIONS, LEVEL, EXP = range(13)   # the /Att columns


def sstr(text):
    """short length, then UTF-16 chars (/Task)"""
    return s(len(text)) + chars(text)


# ---- /Tips (loadTips): i count, count x i self-relative offset, the tips as istr; one is shown while loading

TIPS = [
    '靠近村民按确认键(5)可以与其交谈。',
    '地图上游荡的山贼靠近时会与你战斗，打败它们可获得经验和金钱。',
    '拥有汗血宝马后按0键可以骑马，骑马时行走更快。',
]


def tips():
    texts = [istr(t) for t in TIPS]
    data = i(len(texts))
    start = 4 + 4 * len(texts)
    for r, t in enumerate(texts):
        data += i(start - (8 + 4 * r))      # loadTips: skip 4r, read rel (now at 8 + 4r), skip rel
        start += len(t)
    return data + b''.join(texts)


# ---- items: /Item.Orz (LevelRunner.enterLevel: i count, count x (s id, bstr name)) and /Item (loadItems)
# The ids are dense and in file order: loadItems and ItemCache.loadItem index /Item by position.
# types: 0 usable, 1/4 equipment, 2 material (InputHandler notes); 3 is used here for money and special goods.
# mData = target side in battle (0 own side, 1 other side, 2 self), mAltData 1 = all of that side,
# rIndex = price, flagBytes bit 0x80 >> f (f: 1 recipe, 2 upgradable, 4 sellable, 5 revives), keySlots = icon animation.
# Detail: name = description; effects = (attribute, formula) pairs of the second list (the first list, costs, is empty).
MALL = 0x80 >> 7                    # flag 7: sold in the mall by SMS (GameScreen.enterMenu); its price is in yuan

ITEM_MONEY, ITEM_POTION, ITEM_HORSE, ITEM_EXP4, ITEM_EXP4B, ITEM_GIFT, ITEM_HOE, ITEM_KEY = range(8)
ITEM_SWORD, ITEM_ROBE, ITEM_HAT, ITEM_BRACER, ITEM_SHOES, ITEM_JADE, ITEM_HERB, ITEM_WATER, ITEM_WHETSTONE = range(8, 17)
SELLABLE = 0x80 >> 4
GEM, RECIPE, UPGRADABLE = -0x80, 0x80 >> 1, 0x80 >> 2   # flag 0 (bit 0x80, a signed byte): set into equipment; 1: a recipe ingredient
LEVEL_CAPS = {ITEM_SWORD: 2}                # gems an upgradable item takes (levelCaps)
SHOP_GOODS = [ITEM_POTION, ITEM_KEY] + list(range(ITEM_SWORD, ITEM_WHETSTONE + 1))     # the waiter's shop

# id: (name, type, category, target side, all, price, flags, icon, description, [(attribute, formula)])
ITEMS = [
    ('金钱', 3, 0, 0, 0, 1, 0, A_ICON_MONEY, '行走江湖的盘缠。', []),
    ('金创药', 0, 0, 0, 0, 50, SELLABLE, A_ICON_POTION, '恢复100点生命。', [(HP, '100')]),
    ('汗血宝马', 3, 0, 0, 0, 6, MALL, A_ICON_HORSE, '日行千里的宝马，按0键骑乘。', []),
    ('四倍经验', 3, 0, 0, 0, 4, MALL, A_ICON_EXP, '战斗获得的经验变为四倍。', []),
    ('四倍经验2', 3, 0, 0, 0, 300, 0, A_ICON_EXP2, '战斗获得的经验再变为四倍。', []),
    ('作弊大礼包', 3, 0, 0, 0, 8, MALL, A_ICON_GIFT, '宝马、经验、金钱与钥匙一应俱全。', []),
    ('神农锄', 3, 0, 0, 0, 2, 0, A_ICON_HOE, '可以采集草药的锄头。', []),
    ('青铜钥匙', 3, 0, 0, 0, 10, 0, A_ICON_KEY, '可以打开青铜宝箱。', []),
    # equipment, category = slot: 0 weapon, 1 armour, 2 head, 3 wrists, 4 feet, 5 (and 6) ornament
    ('铁剑', 1, 0, 0, 0, 100, SELLABLE | UPGRADABLE, A_ICON_HOE, '普通的铁剑。外攻+10', [(ATK, '10')]),
    ('布衣', 1, 1, 0, 0, 60, SELLABLE, A_ICON_GIFT, '粗布衣裳。外防+5', [(DEF, '5')]),
    ('头巾', 1, 2, 0, 0, 30, SELLABLE, A_ICON_GIFT, '青布头巾。内防+3', [(MDEF, '3')]),
    ('护腕', 1, 3, 0, 0, 30, SELLABLE, A_ICON_GIFT, '皮护腕。外防+2', [(DEF, '2')]),
    ('布鞋', 1, 4, 0, 0, 30, SELLABLE, A_ICON_GIFT, '千层底布鞋。闪避+20', [(EVADE, '20')]),
    ('玉佩', 4, 5, 0, 0, 200, SELLABLE, A_ICON_KEY, '温润的玉佩。内攻+5', [(MATK, '5')]),
    # crafting: 草药 + 清水 = 金创药 (the recipes of /Var); 磨剑石 upgrades the sword
    ('草药', 2, 0, 0, 0, 10, SELLABLE | RECIPE, A_ICON_POTION, '山间采来的草药，可以炼药。', []),
    ('清水', 2, 0, 0, 0, 5, SELLABLE | RECIPE, A_ICON_POTION, '山泉清水，可以炼药。', []),
    ('磨剑石', 2, 0, 0, 0, 80, SELLABLE | GEM, A_ICON_KEY, '镶入兵器。外攻+5', [(ATK, '5')]),
]


def detail(name, costs=(), effects=(), per_target=True, statuses=()):
    """ItemDetail block: bstr name; b n + n x (b attribute, s 0, b 0); bstr formulas 'f1,f2,';
    b n + n x (b attribute, s 0, b 0, z per target); bstr formulas; b n + n x (b status, b value)
    (GameScreen.applyGrowth)."""
    data = bstr(name) + b(len(costs))
    for attribute, formula in costs:
        data += b(attribute) + s(0) + b(0)
    data += bstr(''.join(f + ',' for a, f in costs)) + b(len(effects))
    for attribute, formula in effects:
        data += b(attribute) + s(0) + b(0) + z(per_target)
    data += bstr(''.join(f + ',' for a, f in effects)) + b(len(statuses))
    return data + b''.join(b(kind) + b(value) for kind, value in statuses)


def item_orz():
    return i(len(ITEMS)) + b''.join(s(n) + bstr(item[0]) for n, item in enumerate(ITEMS))


def item():
    entries = []
    for n, (name, kind, category, side, all_, price, flags, icon, text, effects) in enumerate(ITEMS):
        new_data = b''                      # newData: none
        head = (b(kind) + b(category) + b(side) + b(all_) + i(price) + i(0)
                + b(LEVEL_CAPS.get(n, 0)) + b(0) + b(flags) + s(icon) + b(len(new_data)) + new_data)
        entries.append(s(2 + len(head)) + head + detail(text, effects=effects))
    data = b''
    start = 4 * len(entries)
    for k, entry in enumerate(entries):
        data += i(start - 4 * k)            # ItemCache.loadItem: skip 4k, read rel, skip rel - 4
        start += len(entry)
    return data + b''.join(entries)


# ---- /Profession (loadProfessions): s count; per profession s id, bstr name, s n + n x s skill ids (learned at the
# skill's minimum level), s top level, then per /Att column: base value (i for HP and MP, s for the others) and
# s growth per level. GameScreen.growthData(profession, level) turns them into the unit's attributes.

PROF_HERO, PROF_VILLAGER, PROF_BANDIT = range(3)
SKILL_SWORD, SKILL_HEAL, SKILL_SWORD2, SKILL_KILL = range(4)

# Crit, evade, hit and block are per mille. BattleController.canHit takes the attacker's 闪避 (EVADE) column
# less the target's 命中 (HIT) column as the chance to hit, so EVADE holds the accuracy and HIT the dodge.
#            HP      MP     ATK    DEF    MATK   MDEF  CRIT   EVADE   HIT    BLOCK  ACT    LEVEL  EXP
PROFESSIONS = [
    ('侠客', [SKILL_SWORD, SKILL_HEAL], 30,
     [(150, 25), (50, 10), (20, 4), (10, 2), (15, 3), (10, 2), (50, 0), (900, 0), (80, 0), (30, 0), (1, 0), (1, 1), (0, 0)]),
    ('村民', [], 10,
     [(80, 10), (20, 2), (8, 1), (5, 1), (5, 1), (5, 1), (10, 0), (800, 0), (50, 0), (10, 0), (1, 0), (1, 1), (0, 0)]),
    ('山贼', [SKILL_HEAL], 20,
     [(60, 20), (20, 5), (12, 3), (5, 1), (5, 1), (5, 1), (30, 0), (850, 0), (100, 0), (20, 0), (1, 0), (1, 1), (0, 0)]),
]


def profession():
    data = s(len(PROFESSIONS))
    for n, (name, skills, top, values) in enumerate(PROFESSIONS):
        assert len(values) == len(ATTRIBUTES)
        data += s(n) + bstr(name) + s(len(skills)) + b''.join(s(k) for k in skills) + s(top)
        for j, (base, growth) in enumerate(values):
            data += (i(base) if j < 2 else s(base)) + s(growth)
    return data


# ---- /Skill (loadSkills): i count; per skill a 43 + 2 * len(name) byte header, then an ItemDetail block whose
# absolute file offset is the header's second short (SkillTable.prepare skips to it).
# Costs (first list) and effects (second list) are formulas per attribute: a plain signed number here
# (negative = damage / cost), for GameScreen.tryEscape to evaluate.

# (name, target side, all, physical 0 / internal 1, caster anim, target anim, learned at level, description,
#  costs, effects, statuses, (next form, uses to grow into it) or None)
# 破风剑 grows into 破风剑二式 after three uses (the battle's result pages show it); 回春术 also heals 5 % of the
# maximum HP each round for three rounds (status 5, per mille).
SKILLS = [
    ('破风剑', 1, 0, 0, A_SKILL_CAST, A_SKILL_HIT, 1, '以剑气伤敌。', [(MP, '-5')], [(HP, '-20')], [],
     (SKILL_SWORD2, 3)),
    ('回春术', 0, 0, 1, A_SKILL_CAST, A_SKILL_HEAL, 2, '恢复一名同伴的生命。', [(MP, '-8')], [(HP, '30')], [(5, 50)],
     None),
    ('破风剑二式', 1, 0, 0, A_SKILL_CAST, A_SKILL_HIT, 99, '更强的剑气。', [(MP, '-8')], [(HP, '-40')], [], None),
    # the paid "杀" (GameScreen.awardSkill): effect 25 is the instant kill, sure to land while the purchase holds
    ('杀', 1, 0, 0, A_SKILL_CAST, A_SKILL_HIT, 99, '瞬间秒杀敌人。', [], [], [(25, 100)], None),
]


def skill():
    data = i(len(SKILLS))
    for n, (name, side, all_, internal, cast, hit, level, text, costs, effects, statuses, grows) in enumerate(SKILLS):
        nxt, uses = grows or (n, 100)
        header_size = 43 + 2 * len(name)
        offset = len(data) + header_size
        assert offset < 32768
        data += s(n) + s(offset) + bstr(name)
        data += s(0) + s(nxt) + s(0)        # -, version (the skill it grows into), -
        data += b(side) + b(all_)
        data += b(0) + s(-1)                # screen effect: order 0, none
        data += b(1) + s(cast)              # on the caster: first
        data += b(2) + s(hit)               # on the target: second
        data += b(internal) + b(0) + z(False)
        data += z(False) + z(side == 0) + z(False)  # affects the fallen, usable out of battle (own side), multi-hit
        data += b(1) + z(grows is not None)  # hits, upgradable
        data += i(level) + i(uses)          # learned at level, skill exp to upgrade
        data += z(False) + i(0)             # screen flash, its colour
        assert len(data) == offset
        data += detail(text, costs, effects, per_target=True, statuses=statuses)
    return data


# ---- /AI (loadAi): b count; rule 0: no condition, 100 %, a random party member, plain attack;
# rule 1: when its own HP is at most half, one time in two the unit heals itself with 回春术 (if its profession
# knows it)

AI_ATTACK, AI_HEAL = range(2)


def ai():
    return (b(2)
            + b(0) + z(False) + z(False) + z(False)     # -, check self, check target, round limits
            + b(100) + b(-2) + b(1) + z(False)          # chance %, target (-2 random party member), mode 1 attack
            + b(0) + z(True) + z(True) + b(0) + b(50)   # -, check self: HP 0 .. 50 %
            + z(False) + z(False) + z(False) + z(False)  # no MP, no status; check target, round limits
            + b(50) + b(-1) + b(2) + z(False) + s(1))   # chance %, target -1 self, mode 2 skill 1 (回春术)


# ---- /Npc (loadNpcs): i count; ids 0..count-1 (loadNpcs indexes by the id, so every id below count is written)

NPC_HERO, NPC_CHIEF, NPC_WAITER, NPC_DOCTOR, NPC_BANDIT = 0, 1, 2, 3, 10
NPC_COUNT = 11


def npc_shorts(base, hero=False):
    """The 28 animation shorts of /Npc (EntityTable.java) for a person whose animations start at base."""
    stand = [base + STAND + n for n in range(4)]            # 2, 8, 4, 6
    walk = [base + WALK + n for n in range(4)]
    ride = [base + RIDE + n for n in range(4)]
    battle = base + BATTLE
    attack, cast, hurt, dead = base + B_ATTACK, base + B_CAST, base + B_HURT, base + B_DEAD
    card = base + CARD if hero else battle
    portrait = base + PORTRAIT if hero else battle
    return ([stand[1]]                      # current map action: standing, facing down
            + stand
            + [battle, attack, cast, cast, hurt, battle, battle, cast]  # battle stand / portrait, attack, cast,
            + walk                                                      # spell, block, move, victory, item
            + [card, portrait]
            + ride
            + [battle, hurt, card, battle, dead])           # defend, hurt, 3rd menu image, idle, dead


# id: (name, profession, kind (0 = hero), animation base, AI rules, drops [(item, chance per million, amount)])
NPCS = {
    NPC_HERO: ('李逍遥', PROF_HERO, 0, HERO_ANIMS, [], []),
    NPC_CHIEF: ('村长', PROF_VILLAGER, 1, CHIEF_ANIMS, [], []),
    NPC_WAITER: ('店小二', PROF_VILLAGER, 1, WAITER_ANIMS, [], []),
    NPC_DOCTOR: ('郎中', PROF_VILLAGER, 1, DOCTOR_ANIMS, [], []),
    NPC_BANDIT: ('山贼', PROF_BANDIT, 2, BANDIT_ANIMS, [AI_HEAL, AI_ATTACK],
                 [(ITEM_MONEY, 1000000, 20), (ITEM_POTION, 300000, 1)]),
}


def npc():
    data = i(NPC_COUNT)
    for n in range(NPC_COUNT):
        # ids 4..9 are not used: plain villagers that look like the chief
        name, prof, kind, base, rules, drops = NPCS.get(n, ('路人', PROF_VILLAGER, 1, CHIEF_ANIMS, [], []))
        shorts = npc_shorts(base, hero=(kind == 0))
        assert len(shorts) == 28 and all(0 < a < ORZ_COUNT and ANIMATIONS[a][2] >= 1 for a in shorts)
        data += s(n) + bstr(name) + b(prof) + b(kind) + b(1) + i(n) + b(0)   # battle unit = itself, rank normal
        data += b''.join(s(a) for a in shorts)
        data += b(len(rules)) + b''.join(b(r) for r in rules)
        data += s(len(drops)) + b''.join(s(it) + i(chance) + i(amount) for it, chance, amount in drops)
    return data


# ---- /Fight (loadFight): i (ignored: the party size is GameScreen.battleSlotCount), 13 x i animation ids:
# background, -, -, main (its width sets startOffsetX), -, -, -, -, -, -, -, -, -. All are loaded for a battle.

def fight():
    ids = [A_BATTLE_BG, A_GENERIC, A_GENERIC, A_BATTLE_BG] + [A_GENERIC] * 9
    return i(3) + b''.join(i(a) for a in ids)


# ---- /VisMongen (loadMonsterZones): zones until the end of the file; per zone bstr npc ids 'a,b', bstr their
# levels, s map, s x, s y, s z (the monster's start, top-left), s s roam area w h and s s alert area w h (both
# centred on the monster), s min s max enemies, s respawn ms, s move type (1 = stands), s event needed (-1 none)

def vismongen():
    return (bstr('%d,%d' % (NPC_BANDIT, NPC_BANDIT)) + bstr('1,2')
            + s(1) + s(96) + s(288) + s(0)
            + s(160) + s(64) + s(192) + s(128)
            + s(1) + s(2) + s(10000) + s(0) + s(-1))


# ---- /Task (loadTasks): s count; per quest s map, s unit (map unit index of the quest giver), s marker while
# running, s marker when done, s marker when open, s event that starts it, s event that ends it, s event that
# opens it, sstr title, sstr text. Event ids index GameScreen.byteBuffer (/Event-1).

def task():
    return (s(1) + s(1) + s(MAP1_CHIEF_UNIT) + s(A_QUEST_RUNNING) + s(0) + s(A_QUEST_OPEN)
            + s(E_QUEST_ACCEPT) + s(E_QUEST_DONE) + s(E_OPENING)
            + sstr('拜访郎中') + sstr('村长请你去村外拜访郎中，再回来复命。'))


# ---- events (loadEvents): /Event-1 = s count, s size of the event-state buffer - 1, events; /Event<map> = s count
# Each event: its conditions (absent = -1), then its ops. Conditions used here: the dialog state (job: 0 walking,
# 2 dialog box open, 10 choice open), the map, the key just pressed (5 fire, 2 up, 8 down, 4 left), events
# finished / never run (listing itself in never_run makes it run once), variables or items >= a value, an area
# {map, centre x, width, centre y, height, z}, touching a unit (map, unit), facing a picture or a person (fire).

EVENT_STATES = 64
E_OPENING, E_CHIEF, E_QUEST_ACCEPT, E_QUEST_DONE, E_CHIEF_NO, E_CHEST, E_TABLET, E_SIGN, E_TO_MAP2 = range(9)
E_MAP2_SCENE, E_DOCTOR, E_PASSER, E_TO_MAP1, E_DOCTOR_JOINS, E_FIGHT, E_STORY_FIGHT = range(10, 17)
E_SHOP = 20
E_KEYS = 40                                 # the dialog keys: 40 .. 45
VAR_DOCTOR_MET = 1000                       # a script variable (ids above the items')


def event(eid, ops, map_id=-1, never_run=(), area=None, job=-1, key=-1, done=(), at_least=(), touch=None,
          picture=-1, person=-1):
    data = s(eid) + s(0)
    data += s(touch[0]) + s(touch[1]) if touch else s(-1)
    data += b(job) + s(map_id) + b(-1)                              # dialog state, map, maps excluded
    data += b(len(at_least)) + b''.join(s(v) + i(n) for v, n in at_least) if at_least else b(-1)
    data += b(-1) + b(-1) + b(key)                                  # values <, key held, key pressed
    data += b(len(done)) + b''.join(s(e) for e in done) if done else b(-1)
    data += b(len(never_run)) + b''.join(s(e) for e in never_run) if never_run else b(-1)
    data += s(area[0]) + b''.join(s(v) for v in area[1:]) if area else s(-1)
    data += s(picture) + s(-1) + s(person) + b(-1)                  # facing a picture / animation / person, use
    return data + ops + b(-1)


def op_dialog(kind, waiting, entries):
    """op 0: entries (face kind 1 picture / 2 animation / 0 none, face id, text, box): box = (map (0 = this map),
    npc, event of the option, -, style) or None; in a choice (kind 1) the entries with an event are the options"""
    data = b(0) + b(kind) + b(1 if waiting else 0) + us(len(entries))
    for face, face_id, text, box in entries:
        data += b(face) + s(face_id) + b(1 if box else 0)
        if box:
            data += b''.join(s(v) for v in box[:4]) + b(box[4])
        data += istr(text)
    return data


def op_object(unit, kind, target, map_id=0):
    """op 1: a map object shows another picture (kind 1) or animation (2); the unit found by the trigger if any"""
    return b(1) + b(0) + b(0) + s(map_id) + s(unit) + b(kind) + s(target) + b(0)


def op_npc_anim(npc, anim, loops=0):
    """op 2: an npc shows an animation (waiting for it to play 'loops' times)"""
    return b(2) + b(0) + b(0) + s(npc) + b(2) + s(anim) + b(loops)


def op_move(target, x, y, mode=1, map_id=0, speed=4, follow=0):
    """op 3: mode 0 puts the unit (npc id, -1 leader) at x, y (of map_id: teleport with the loading screen);
    mode 1 walks it there (target -2: pans the view to centre x, y)"""
    return (b(3) + s(0) + s(target) + s(map_id) + s(-2) + b(mode) + s(speed) + b(0) + b(0) + b(0)
            + s(x) + s(y) + s(0) + b(follow))


def op(code):
    return b(code)


def op_items(*items):
    """op 15: items given for sure: (item, amount)"""
    data = b(15) + b(0) + i(1) + i(1) + b(len(items)) + b(0) + s(len(items))
    for item_id, amount in items:
        data += b(0) + s(item_id) + i(amount) + i(1000000)
    return data


def op_values(*changes):
    """op 16: variables or items less the value (a negative value adds): (id, value)"""
    return b(16) + s(len(changes)) + b''.join(s(v) + i(n) + s(1000) for v, n in changes)


def op_join(npc, level=1):
    return b(18) + s(npc) + s(level) + b(0)


def op_leave(npc):
    return b(19) + s(npc) + b(1)


def op_effects(*features):
    """op 20: screen effects (0 fade in from black, 1 fade out to black, 3 shake, 4 rain, 5 flash, 6 wait for the
    back key, 7 stop the weather, 11 stop shaking)"""
    return b(20) + s(len(features)) + b''.join(s(f) for f in features)


def op_battle(story, enemies):
    """op 9: a battle against [(npc, level)] in enemy slots 0, 1 ...; a story battle cannot be lost (no
    game over) and no op 9 battle can be fled."""
    return (b(9) + b(1 if story else 0) + s(len(enemies))
            + b''.join(b(0) + b(n) + s(npc) + s(level) for n, (npc, level) in enumerate(enemies)))


def op_wait(ms):
    return b(21) + s(ms)


def op_skill(npc, skill, change=False):
    """op 24: the npc learns a skill; op 28: its skill that grows into this one becomes it"""
    return b(28 if change else 24) + s(npc) + s(skill)


def op_link(url):
    return b(25) + istr(url)


def op_follow(npc, follow):
    return b(27 if follow else 26) + s(npc)


def op_story(text, bubble=False):
    """op 29: the story text rising over the whole screen, or a box of text at the bottom that the right soft key
    closes; both in white"""
    if bubble:
        return b(29) + i(0xffffff) + b(1) + b(1) + s(-1) + s(60) + b(2) + istr(text)
    return b(29) + i(0xffffff) + b(0) + b(0) + istr(text)


def op_emote(npc, anim):
    return b(30) + b(1) + s(npc) + s(anim)


def op_rectangle(on, x=0, y=0, w=0, h=0, rgb=0):
    if not on:
        return b(31) + b(0)
    return b(31) + b(1) + s(x) + s(y) + s(w) + s(h) + i(rgb)


def op_rename(npc, name):
    return b(32) + s(npc) + istr(name)


FACE_HERO = (2, HERO_ANIMS + PORTRAIT)
FACE_CHIEF = (2, CHIEF_ANIMS + BATTLE)
FACE_DOCTOR = (2, DOCTOR_ANIMS + BATTLE)


def say(face, text, option=None):
    return face + (text, None if option is None else (-1, -1, option, -1, 0))


def events():
    keys = [event(E_KEYS, op(5), job=2, key=5),                    # fire: the rest of the page, or the next one
            event(E_KEYS + 1, op(4), job=2, key=4),                # left: the page before
            event(E_KEYS + 2, op(6), job=2, key=2),                # up / down: the lines of a long page
            event(E_KEYS + 3, op(7), job=2, key=8),
            event(E_KEYS + 4, op(6), job=10, key=2),               # up / down: the option
            event(E_KEYS + 5, op(7), job=10, key=8),
            event(E_KEYS + 6, op(8), job=10, key=5)]               # fire: run the option's event
    write('Event-1', s(len(keys)) + s(EVENT_STATES - 1) + b''.join(keys))
    chief = dict(job=0, key=5, person=NPC_CHIEF)
    map1 = [
        # on arrival the screen fades in from black, once (it also opens the quest)
        event(E_OPENING, op_effects(0), map_id=1, never_run=(E_OPENING,)),
        # the chief asks for help until the quest is taken: two pages and a choice
        event(E_CHIEF, op_dialog(1, True, [say(FACE_CHIEF, '少侠，村外的郎中许久没有消息了。'),
                                           say(FACE_CHIEF, '你能替我去村外看看他吗？'),
                                           (0, 0, '愿意', (-1, -1, E_QUEST_ACCEPT, -1, 0)),
                                           (0, 0, '不愿意', (-1, -1, E_CHIEF_NO, -1, 0))]),
              never_run=(E_QUEST_ACCEPT,), **chief),
        event(E_QUEST_ACCEPT, op_dialog(0, True, [say(FACE_CHIEF, '多谢少侠！出村往南走便是。')])
              + op_emote(NPC_CHIEF, A_EMOTE)),
        event(E_CHIEF_NO, op_dialog(0, True, [say(FACE_CHIEF, '唉，那就算了。')])),
        # back with the doctor: the quest ends, the doctor goes home, the reward
        event(E_QUEST_DONE, op_dialog(0, True, [say(FACE_CHIEF, '郎中平安无事，太好了！这些银两请收下。'),
                                                say(FACE_DOCTOR, '我就在村里住下了。临别教你一招回春术。'),
                                                say(FACE_CHIEF, '老夫也把破风剑的第二式传给你。')])
              + op_leave(NPC_DOCTOR) + op_items((ITEM_MONEY, 100))
              + op_skill(NPC_HERO, SKILL_HEAL) + op_skill(NPC_HERO, SKILL_SWORD2, change=True),
              done=(E_QUEST_ACCEPT,), never_run=(E_QUEST_DONE,), at_least=((VAR_DOCTOR_MET, 1),), **chief),
        # a chest that gives two potions once, then shows open
        event(E_CHEST, op_items((ITEM_POTION, 2)) + op_object(-1, 1, P_CHEST_OPEN),
              never_run=(E_CHEST,), job=0, key=5, picture=P_CHEST),
        # the stone tablet opens the game menu
        event(E_TABLET, op(14), job=0, key=5, picture=P_TABLET),
        # the notice board: a plain message, then the game's web page
        event(E_SIGN, op_dialog(2, True, [(0, 0, '告示：更多精彩游戏，请访问官方网站。', None)])
              + op_link('http://wap.portal.example/'), job=0, key=5, picture=P_SIGN),
        # the waiter (face him, fire): his shop (potions, the key, the equipment and the crafting materials),
        # then the 神农锄 by SMS, then the mall; the waits let each screen close before the next op runs
        event(E_SHOP, b(13) + s(len(SHOP_GOODS)) + b''.join(s(g) for g in SHOP_GOODS) + op_wait(1) + b(23)
              + op_wait(1) + b(22),
              job=0, key=5, person=NPC_WAITER),
        # the south exit leads to the second map
        event(E_TO_MAP2, op_move(-1, 144, 48, mode=0, map_id=2, follow=1), area=(1, 240, 64, 376, 16, 0)),
    ]
    write('Event1', s(len(map1)) + b''.join(map1))
    map2 = [
        # the first arrival: the view pans to the doctor, rain and a flash, the doctor turns, the view comes back,
        # a fade to black and back, the story text
        event(E_MAP2_SCENE, op_move(-2, 140, 112) + op_effects(4) + op_wait(600) + op_effects(5, 3)
              + op_npc_anim(NPC_DOCTOR, DOCTOR_ANIMS + WALK + 1) + op_rectangle(True, 96, 80, 96, 64, 0xff0000)
              + op_wait(600) + op_rectangle(False) + op_npc_anim(NPC_DOCTOR, DOCTOR_ANIMS + STAND + 1)
              + op_effects(7, 11) + op(11) + op_effects(1) + op_effects(0)
              + op_story('郎中正在林边采药，全然不知山贼就在附近。'),
              map_id=2, never_run=(E_MAP2_SCENE,)),
        # the doctor agrees; once the box is closed he joins the party, walks a little on his own, then follows
        event(E_DOCTOR, op_dialog(0, True, [say(FACE_DOCTOR, '村长托你来找我？好，我随你回村。'),
                                            say(FACE_HERO, '山路不太平，我们一起走。')]),
              never_run=(E_DOCTOR,), job=0, key=5, person=NPC_DOCTOR),
        event(E_DOCTOR_JOINS, op_values((VAR_DOCTOR_MET, -1)) + op_join(NPC_DOCTOR)
              + op_follow(NPC_DOCTOR, False) + op_move(NPC_DOCTOR, 128, 160) + op_follow(NPC_DOCTOR, True)
              + op_story('郎中加入了队伍。', bubble=True) + op_rename(NPC_DOCTOR, '神医'),
              done=(E_DOCTOR,), never_run=(E_DOCTOR_JOINS,), job=0),
        # a passer-by says a word when touched, once, and a "back" wait ends it
        event(E_PASSER, op_dialog(2, False, [(0, 0, '路人：小心山贼！', None)]) + op_effects(6),
              never_run=(E_PASSER,), job=0, touch=(2, MAP2_PASSER_UNIT)),
        # the lower left corner starts a fixed battle against two bandits, the lower right corner a story battle
        # against a strong one
        event(E_FIGHT, op_battle(False, [(NPC_BANDIT, 1), (NPC_BANDIT, 2)]), map_id=2, never_run=(E_FIGHT,),
              area=(2, 48, 64, 272, 64, 0)),
        event(E_STORY_FIGHT, op_battle(True, [(NPC_BANDIT, 6)]), map_id=2, never_run=(E_STORY_FIGHT,),
              area=(2, 288, 64, 272, 64, 0)),
        # the path at the bottom leads back to the village
        event(E_TO_MAP1, op_move(-1, 240, 320, mode=0, map_id=1, follow=1), area=(2, 160, 320, 312, 16, 0)),
    ]
    write('Event2', s(len(map2)) + b''.join(map2))


# ---- maps (loadMap): us id, bstr -, us width, us height, z -, bstr name (shown on the map), bstr title,
# s battle background animation, s unit count, then per unit (14 bytes): us id (= its index), s kind
# (1 picture, 2 animation, 3 npc), s x, s y, s z (x, y = top-left of the sprite), s layer (0 = ground, baked into
# the back buffer, all first; 1 = thing; 2 = person), s picture / animation / npc id.

def map_file(map_id, name, width, height, ground, things, people):
    units = []
    for y in range(0, height, 32):
        for x in range(0, width, 32):
            units.append((1, x, y, 0, 0, ground))
    units += [(1, x, y, 0, 1, p) for p, x, y in things]
    units += [(3, x, y, 0, 2, n) for n, x, y in people]
    data = us(map_id) + bstr(name) + us(width) + us(height) + z(False) + bstr(name) + bstr(name)
    data += s(A_BATTLE_BG) + s(len(units))
    for n, (kind, x, y, z_, layer, target) in enumerate(units):
        data += us(n) + s(kind) + s(x) + s(y) + s(z_) + s(layer) + s(target)
    return data, units


MAP1_THINGS = ([(P_WALL, x, 0) for x in range(0, 480, 32)]
               + [(P_TREE, 32, 96), (P_TREE, 416, 160), (P_TREE, 416, 304), (P_ROCK, 32, 224), (P_ROCK, 288, 256),
                  (P_CHEST, 352, 192), (P_TABLET, 96, 160), (P_SIGN, 192, 32)])
MAP1_PEOPLE = [(NPC_CHIEF, 128, 96), (NPC_WAITER, 320, 96), (NPC_HERO, 224, 224)]
MAP1_CHIEF_UNIT = 15 * 12 + len(MAP1_THINGS)        # after the ground and the things
MAP2_THINGS = [(P_WALL, x, 0) for x in range(0, 320, 32)] + [(P_WALL, 160, 192), (P_WALL, 192, 192)]
MAP2_PEOPLE = [(NPC_DOCTOR, 128, 96), (4, 224, 192)]
MAP2_PASSER_UNIT = 10 * 10 + len(MAP2_THINGS) + 1


def maps():
    data, units = map_file(1, '新手村', 480, 384, P_GRASS, MAP1_THINGS, MAP1_PEOPLE)
    assert units[MAP1_CHIEF_UNIT] == (3, 128, 96, 0, 2, NPC_CHIEF)
    write('1.map', data)
    data, units = map_file(2, '村外', 320, 320, P_FLOOR, MAP2_THINGS, MAP2_PEOPLE)
    assert units[MAP2_PASSER_UNIT] == (3, 224, 192, 0, 2, 4)
    write('2.map', data)


def game_data():
    write('Tips', tips())
    write('Item.Orz', item_orz())
    write('Item', item())
    write('Profession', profession())
    write('Skill', skill())
    write('AI', ai())
    write('Npc', npc())
    write('Fight', fight())
    write('VisMongen', vismongen())
    write('Task', task())
    events()
    maps()


# ---------------------------------------------------------------- texts (readTextFile: one istr)

HELP = (
    '《御剑伏魔录之天道》是一款角色扮演游戏。你将行走江湖，与各路人物交谈，接受任务，'
    '在地图上遭遇游荡的妖魔并与之回合制战斗，招揽同伴，收集装备、武功与炼制的物品。\n'
    '【按键】\n'
    '方向键：行走、移动光标\n'
    '确认键(5)：对话、调查、确认\n'
    '左软键：游戏菜单、确认\n'
    '右软键：商城、返回\n'
    '0键：骑马(拥有汗血宝马时)\n'
    '【交谈与事件】\n'
    '面对村民或物品按确认键即可交谈或调查，走进某些地方也会发生事情。对话中按确认键翻页，'
    '出现选项时用上下键选择。头上有标记的人物有任务可接，任务的进度可在任务日志中查看。\n'
    '【战斗】\n'
    '在地图上碰到游荡的山贼即进入战斗。轮到己方时可选择攻击、武功、防御、物品或逃跑，再选择目标；'
    '7键重复上一次的行动。武功要消耗内力，防御可减少所受伤害，逃跑不一定成功，有些战斗无法逃跑。'
    '战斗胜利可获得经验、金钱和物品，经验足够时等级提升并可能学会新的武功；全军覆没则游戏结束。\n'
    '【骑马】\n'
    '拥有汗血宝马后按0键上马，再按一次下马。骑马时行走更快，碰到山贼时直接击败它们并获得经验。\n'
    '【游戏菜单】\n'
    '状态：查看同伴的各项属性。\n'
    '装备：穿上、更换或卸下装备，并比较属性的变化。\n'
    '物品：使用、出售、丢弃或查看背包里的物品。\n'
    '武功：查看、使用或升级武功。\n'
    '炼制：用两种材料炼制新的物品，或升级物品。\n'
    '任务：查看已接受和已完成的任务。\n'
    '存档、读档：共有三个存档位置，存档保存在手机中，下次可从主菜单的继续游戏读取。\n'
    '系统：查看帮助或返回标题画面。\n'
    '【商城】\n'
    '在地图上按右软键进入商城，可购买道具。部分道具需要以短信付费购买，确认后才会发送短信。\n'
)


def texts():
    write('Help', istr(HELP))             # the game drops the last character
    write('Search', istr(''))
    write('GamQui', istr('确定要退出游戏吗？'))


# ---------------------------------------------------------------- pictures opened by name

def images():
    write('269.png', png(16, 16, [GREY]))
    write('logo.png', png(120, 40, [BROWN]))
    write('game.png', png(100, 30, [TAN]))
    write('yes.png', png(40, 20, [TAN]))
    write('no.png', png(40, 20, [BROWN]))
    write('vol0.png', png(240, 320, [DARK]))
    for n in range(1, 5):
        write('vol%d.png' % n, png(30, 20, [SHADES[n]]))
    write('ui.png', png(136, 40, [TAN]))
    write('button.png', png(72, 19 * 6, SHADES + [GREY], 19))
    write('more.png', png(72, 19, [GREY]))
    write('quit.png', png(72, 19, [BROWN]))
    write('exit.png', png(160, 60, [BROWN]))
    write('frame.png', png(220, 30, [TAN]))
    write('choice.png', png(36, 19 * 10, SHADES * 2, 19))
    write('exitpage.png', png(240, 320, [DARK]))
    # the in-game menu (GameScreen.loadGameMenuImages)
    write('menubg.png', png(40, 40, [DARK]))
    write('menucursor.png', png(47, 30, [(230, 200, 60)]))
    write('menuicons.png', png(45, 24 * 9, SHADES, 24))
    write('slots.png', png(16, 16 * 6, [GREY]))
    write('attrs.png', png(31, 17 * 10, [BROWN, TAN], 17))
    write('tabs.png', png(21, 20 * 10, [TAN, BROWN], 20))
    write('names.png', png(39, 16 * 3, [TAN]))
    write('flash.png', png(17, 25 * 2, [(255, 255, 255), TAN], 25))
    write('help.png', png(69, 19, [TAN]))
    write('totitle.png', png(72, 19 * 2, [TAN]))
    # the battle (BattleController.setupBattle): ui<i>.png are GameScreen.icons[i], cut as ScreenPainter cuts them
    battle_ui = [
        (12, 15),           # 0 target arrow
        (5 * 10, 7),        # 1 small digits 5 x 7
        (20, 28),           # 2 item slot
        (16, 80),           # 3 bottom panel ornament
        None,               # 4 command buttons, below
        (16, 16), (16, 16), # 5, 6 (unused)
        (12 * 2, 16),       # 7 menu list arrows 12 x 16
        (39, 23),           # 8 command caption frame
        None,               # 9 command captions, below
        (60, 60),           # 10 command pad
        (9 * 10, 13),       # 11 digits 9 x 13
        (67, 31),           # 12 HP / MP bar frames 67 x 17 and 67 x 14
        (37, 18),           # 13 HP bar 37 x 6 over MP bar 37 x 12
    ]
    for n, size in enumerate(battle_ui):
        if size:
            write('ui%d.png' % n, png(size[0], size[1], [SHADES[n % 5]]))
    # command buttons 29 x 30 in a column: 7 lit ones (the one under the cursor), then 7 dim ones
    write('ui4.png', png(29, 30 * 14, [TAN] * 7 + [SHADES[0]] * 7, 30))
    # command captions 25 x 13 in a column, one shade each: attack, up, skill, item, flee, defend, -
    write('ui9.png', png(25, 13 * 7, SHADES + [GREY, BROWN], 13))
    write('buf.png', png(16, 16, [GREY]))
    write('sha.png', png(20, 17, [BROWN]))      # critical mark
    write('parry.png', png(20, 17, [TAN]))      # block mark
    write('win.png', png(80, 30, [TAN]))        # victory banner
    write('false.png', png(100, 40, [BROWN]))   # defeat banner
    write('fightNum.png', png(13 * 12, 17, [TAN]))  # digits 13 x 17, then + and -
    write('max.png', png(16, 16, [GREY]))


def main():
    os.makedirs(OUT, exist_ok=True)
    write('Var', var())
    write('Pic', pic())
    write('Orz', orz())
    write('Att', att())
    write('MenuUI', menu_ui())
    texts()
    images()
    game_data()


if __name__ == '__main__':
    main()
