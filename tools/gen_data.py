#!/usr/bin/env python3
"""Writes the game's data files and blank placeholder art into src/main/resources.

Run from the repository root: python3 tools/gen_data.py
Record layouts are the ones the game's read methods expect (see each class's read method).
Parts for the map (gen_map.py) and the battles (gen_battle.py) sit beside this file.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def shorts(*values):
    return b"".join(struct.pack(">h", v) for v in values)


def table(strings):
    return shorts(len(strings)) + b"".join(utf(s) for s in strings)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, w, h, rgb=(229, 234, 213)):
    """A blank image of one colour."""
    row = b"\0" + bytes(rgb) * w
    raw = zlib.compress(row * h)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def records(name, recs):
    """name.bin: short count then the records; name.png: int count then each record's offset."""
    body = shorts(len(recs))
    offsets = []
    for r in recs:
        offsets.append(len(body))
        body += r
    write(name + ".bin", body)
    write(name + ".png", struct.pack(">i", len(offsets)) + b"".join(struct.pack(">H", o) for o in offsets))


def item(name, desc, id, type, sub, value, price):
    return utf(name) + utf(desc) + shorts(id, type, sub, value, price)


# Items: item record, skillId, hp, mp. Type 0 medicine (subType 0 one member, 2 whole party),
# 1 skill book, 2 quest item.
ITEMS = [
    ("金创药", "恢复单人气血80", 0, 0, 10, 30, -1, 80, 0),
    ("大还丹", "全体恢复气血150内力50", 0, 2, 40, 120, -1, 150, 50),
    ("剑气秘籍", "领悟剑气", 1, 0, 50, 200, 6, 0, 0),
    ("通关令牌", "出入关卡的凭证", 2, 0, 0, 0, -1, 0, 0),
    ("回气散", "恢复单人内力60", 0, 0, 15, 40, -1, 0, 60),
    ("野果", "恢复单人气血20", 0, 0, 0, 5, -1, 20, 0),
    ("剑气二重", "剑气升到二级", 1, 0, 60, 300, 7, 0, 0),
]

# Arms: item record (type is the slot), slot, min/max attack, defence, dodge x100, critical x100,
# extra hp, gender (2 any), character (4 any), level.
ARMS = [
    ("铁剑", "普通的铁剑", 0, 20, 60, 5, 9, 0, 0, 0, 0, 2, 4, 1),
    ("布衣", "粗布衣服", 1, 15, 40, 0, 0, 4, 0, 0, 0, 2, 4, 1),
    ("头巾", "青色头巾", 2, 10, 30, 0, 0, 2, 100, 0, 0, 2, 4, 1),
    ("玉佩", "温润的玉佩", 3, 25, 80, 0, 0, 0, 0, 200, 20, 2, 4, 1),
    ("罗裙", "女子穿的长裙", 1, 30, 100, 0, 0, 6, 100, 0, 0, 1, 4, 1),
    ("飞刀", "叶开专用的飞刀", 0, 50, 150, 8, 14, 0, 0, 300, 0, 2, 0, 3),
]

# Skills, six ids (grades) per skill: name, description, useInfo, extraInfo, icon, mp cost, power.
SKILLS = []
for base, (sname, icon, cost, power) in enumerate([("飞刀", 0, 6, 20), ("剑气", 1, 8, 26)]):
    for grade in range(6):
        SKILLS.append(("%s%d重" % (sname, grade + 1), "%s第%d重" % (sname, grade + 1),
                       "秘籍升至%d重" % (grade + 2), "下一重威力更大" if grade < 5 else "已是最高一重",
                       icon, cost + grade * 2, power + grade * 8))

# Mates: name, description, characterId, gender, six base stats, six gains per level, mp, mp per
# level, skills, four default arms.
MATES = [
    ("叶开", "浪迹江湖的少年", 0, 0, (6, 10, 3, 500, 500, 120), (2, 3, 1, 0, 0, 20), 30, 5, (0,), (0, 1, -1, -1)),
    ("林小雨", "精通剑法的少女", 1, 1, (4, 8, 2, 800, 300, 90), (2, 2, 1, 0, 0, 15), 50, 8, (6,), (-1, -1, -1, -1)),
    ("石磊", "力大无穷的汉子", 2, 0, (8, 12, 5, 200, 200, 160), (3, 4, 2, 0, 0, 25), 20, 3, (), (-1, -1, -1, -1)),
]

# Monsters: name, description, level, six stats, max mp, exp, gold.
MONSTERS = [
    ("山贼", "拦路的山贼", 1, (3, 6, 1, 300, 300, 40), 0, 12, 20),
    ("野狼", "饥饿的野狼", 1, (4, 7, 1, 800, 500, 30), 0, 10, 5),
    ("山贼头目", "山贼的头领", 3, (7, 12, 3, 300, 800, 120), 20, 60, 100),
]

# Blank art, at the size its callers cut from it.
ART = {
    "logo1.png": (120, 60, (255, 255, 255)), "logo.png": (120, 60, (200, 200, 200)),
    "u_01.png": (6, 6), "u_02.png": (6, 6), "u_04.png": (90, 32, (180, 200, 230)),
    "u_05.png": (40, 66, (120, 120, 120)), "u_06.png": (60, 16, (200, 160, 90)), "u_07.png": (16, 16, (90, 160, 90)),
    "u_08.png": (12, 12, (220, 60, 60)), "u_09.png": (32, 16, (160, 160, 160)),
    "u_11.png": (40, 40, (120, 150, 200)), "u_12.png": (40, 40, (200, 140, 160)), "u_13.png": (40, 40, (150, 120, 90)),
    "u_14.png": (66, 7, (60, 60, 60)), "u_15.png": (66, 7, (60, 60, 60)), "u_16.png": (13, 52, (160, 120, 80)),
    "u_17.png": (16, 48, (100, 140, 200)), "u_18.png": (16, 16, (90, 200, 220)), "u_19.png": (12, 24, (200, 180, 60)),
    "u_20.png": (16, 16, (230, 200, 60)), "u_21.png": (30, 14, (90, 160, 90)), "u_22.png": (30, 14, (200, 90, 90)),
    "u_23.png": (8, 10, (120, 120, 120)), "u_24.png": (12, 8, (230, 200, 60)), "u_26.png": (200, 12, (90, 160, 220)),
    "u_28.png": (200, 40, (180, 170, 140)), "u_29.png": (12, 6, (220, 60, 60)), "u_30.png": (240, 320, (40, 50, 70)),
}

TEXTS = [
    ["行走江湖，多备些药品总没有错", "按9键可以消耗宝石清除全图的敌人", "按7键可以查看剧情提示"],
    # hints: 0 is the box's title, then one per story step (GameVars.vars[7])
    ["提示", "去村里找村长说话", "村长让你去后山看看", "后山的山贼挡住了去路", "打败山贼头目"],
    ["？？？", "？？？", "？？？"],
    ["江湖志", "剑谱残页", "山贼日记"],
    ["江湖之大，无奇不有。|行走江湖，需知进退。|遇强则避，遇弱则让。|饥时莫贪，饱时莫懒。|药要多备，钱要省用。|刀剑无眼，小心为上。|朋友可交，小人须防。|宝石难得，危时再用。|存档勤记，免得重来。|此志传与后来之人。", "剑气者，以气御剑。|先练一重，再求精进。", "今日又劫了一个商队。|明日去后山藏宝。"],
    ["序章", "第一章", "第二章", "第三章 小镇风波", "第四章 后山", "第五章"],
    ["五颗宝石"],
    ["(七折)", "(四九折)", "您已拥有最优惠的打折卡片"],
]

STRINGS = ["叶开", "村长", "宝箱", "山贼", "店小二"]


def main():
    os.makedirs(OUT, exist_ok=True)
    write("z", table(STRINGS))
    write("r.bin", b"".join(table(t) for t in TEXTS))
    records("ItemData", [item(n, d, i, t, s, v, p) + shorts(sk, hp, mp)
                         for i, (n, d, t, s, v, p, sk, hp, mp) in enumerate(ITEMS)])
    records("ArmData", [item(a[0], a[1], i, a[2], 0, a[3], a[4]) + shorts(*a[2:3] + a[5:])
                        for i, a in enumerate(ARMS)])
    records("SkillData", [utf(n) + utf(d) + utf(u) + utf(x) + shorts(ic, c, p) for n, d, u, x, ic, c, p in SKILLS])
    write("MateData.bin", shorts(len(MATES)) + b"".join(
        utf(n) + utf(d) + shorts(c, g, *base) + shorts(*grow) + shorts(mp, mpg, len(sk), *sk) + shorts(*arms)
        for n, d, c, g, base, grow, mp, mpg, sk, arms in MATES))
    records("MonsterData", [utf(n) + utf(d) + shorts(lv, *st) + shorts(mp, ex, gd) for n, d, lv, st, mp, ex, gd in MONSTERS])
    # The team: members, gold, (item, count) pairs, (arm, count) pairs, keys.
    items = [(0, 3), (1, 1), (2, 1), (3, 1), (5, 2)]
    arms = [(1, 1), (4, 1), (5, 1)]
    write("OwnTeam.bin", shorts(2, 0, 1) + struct.pack(">i", 500) + shorts(len(items)) + b"".join(shorts(*p) for p in items)
          + shorts(len(arms)) + b"".join(shorts(*p) for p in arms) + shorts(0))
    for name, spec in ART.items():
        png(name, *spec)
    for part in ("gen_map", "gen_battle"):
        if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), part + ".py")):
            __import__(part).main(globals())


if __name__ == "__main__":
    main()
