#!/usr/bin/env python3
"""Writes the game's data files and placeholder pictures into src/main/resources.

The data is the plainest content that lets the game run: the settings (/Var), the picture table (/Pic),
the animation table (/Orz), the attribute names (/Att), the interface table (/MenuUI) and the texts.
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
    data = i(1)                             # platform
    for n in range(1, 86):
        data += istr(records[n])
    return data


# ---------------------------------------------------------------- /Pic: the picture table

PIC_COUNT = 270
# picture id -> (width, height, colour)
PICTURES = {
    1: (240, 320, DARK),                    # title background
    2: (150, 50, BROWN),                    # title
    3: (16, 16, GREY),                      # small placeholder
}


def pic():
    blobs = []
    entries = []
    offsets = {}
    header = 8 + PIC_COUNT * 24
    for pid in range(PIC_COUNT):
        w, h, colour = PICTURES.get(pid, (16, 16, GREY))
        key = (w, h, colour)
        if key not in offsets:
            data = png(w, h, [colour])
            offsets[key] = (header + sum(len(x) for x in blobs), len(data))
            blobs.append(data)
        offset, size = offsets[key]
        entries.append(s(pid) + i(offset) + i(size) + s(w) + s(h) + s(0) + s(0) + s(0) + s(0) + s(0))
    return i(0) + i(PIC_COUNT) + b''.join(entries) + b''.join(blobs)


# ---------------------------------------------------------------- /Orz: the animation table

ORZ_COUNT = 533
# animation id -> (width, height, frames, delay, loops, [(picture, frame, x, y)])
ANIMATIONS = {
    506: (240, 320, 1, 100, -1, [(1, 0, 0, 0)]),      # title background
    507: (150, 50, 1, 100, -1, [(2, 0, 0, 0)]),       # title
}


def orz():
    data = s(ORZ_COUNT)
    for aid in range(ORZ_COUNT):
        w, h, frames, delay, loops, parts = ANIMATIONS.get(aid, (16, 16, 1, 100, -1, [(3, 0, 0, 0)]))
        data += s(aid) + s(w) + s(h) + s(frames) + s(delay) + s(loops)
        data += s(len(parts)) + s(0) + s(0) + s(w) + s(h) + s(0)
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
    data += i(len(preload))
    for a in preload:
        data += i(a) + i(0) + i(0)
    return data


# ---------------------------------------------------------------- texts (readTextFile: one istr)

HELP = (
    '《御剑伏魔录之天道》是一款角色扮演游戏。你将行走江湖，与各路人物交谈，接受任务，'
    '在地图上遭遇游荡的妖魔并与之回合制战斗，招揽同伴，收集装备、武功与炼制的物品。\n'
    '按键说明：\n'
    '方向键：行走、移动光标\n'
    '确认键(5)：对话、调查、确认\n'
    '左软键：游戏菜单、确认\n'
    '右软键：商城、返回\n'
    '0键：骑马(拥有汗血宝马时)\n'
    '菜单中可查看状态、装备、物品、武功、炼制、任务，并可存档与读档。\n'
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


def main():
    os.makedirs(OUT, exist_ok=True)
    write('Var', var())
    write('Pic', pic())
    write('Orz', orz())
    write('Att', att())
    write('MenuUI', menu_ui())
    texts()
    images()


if __name__ == '__main__':
    main()
