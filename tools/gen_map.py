"""The chapters' maps ("/mN"), actors ("/aN") and scripts ("/sN"), called by gen_data.py.

Layouts are the ones MapEngine.loadMap and SaveManager.loadData / loadScript read. Also writes the
blank art the map draws: tiles, the walkers "/cN.png", portraits "/fN.png", cutscene "/cg1.png".
"""
import struct
import zlib

# Names of the people etc. ("/z"): gen_data's five, then the map's.
NAMES = ["铁匠", "存档点", "说书人", "术士", "老者", "小童", "石磊", "野狼"]

ENEMY, PERSON, CHEST, SHOP, SAVE = range(5)
UP, DOWN, LEFT, RIGHT = range(4)

CH3 = [
    "####################",
    "#T.......#.......T.#",
    "#........#.........#",
    "#...T.........T....#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#########...########",
    "#..#####...........#",
    "#..#####.....T.....#",
    "#..#####...........#",
    "#..................#",
    "#....T.............#",
    "#..................#",
    "#..................#",
    "#T.................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#....T.............#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..T..........T....#",
    "#..................#",
    "#..................#",
    "####################",
]

CH4 = [
    "################",
    "#..T........T..#",
    "#..............#",
    "#......TT......#",
    "#..............#",
    "#..............#",
    "#..T........T..#",
    "#..............#",
    "#..............#",
    "#..............#",
    "#..............#",
    "#..............#",
    "################",
]


class Script:
    """Texts and scripts of one chapter: each command is (op, params...)."""

    def __init__(self):
        self.texts, self.scripts = [], []

    def s(self, text):
        if text not in self.texts:
            self.texts.append(text)
        return self.texts.index(text)

    def add(self, commands):
        """Labels are strings in the list; a parameter that is a string names a label."""
        labels, out = {}, []
        for c in commands:
            if isinstance(c, str):
                labels[c] = len(out)
            else:
                out.append(c)
        labels.setdefault("end", len(out))
        self.scripts.append([tuple(labels[p] if isinstance(p, str) else p for p in c) for c in out])


def strip(g, name, w, h, colours):
    """A picture of frames side by side, each of one colour."""
    fw = w // len(colours)
    row = b"\0" + b"".join(bytes(c) * fw for c in colours)
    body = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    g["write"](name, b"\x89PNG\r\n\x1a\n" + body(b"IHDR", struct.pack(">IIBBBBB", fw * len(colours), h, 8, 2, 0, 0, 0))
               + body(b"IDAT", zlib.compress(row * h)) + body(b"IEND", b""))


def chapter3(sc):
    s = sc.s
    # 0: opening, once per game (flag 1)
    sc.add([(9, 1, 1, "end"), (62, 16, 2, 3), (64, s("第三章 小镇风波"), 40), (1, 30), (63, 16, 2, 3),
            (2, s("叶开"), s("这里就是传说中的小镇了。|先去找村长问问情况吧。"), 0, 0), (17, 7, 1), (11, 1, 1)])
    # 1: 村长: talk, yes/no, banner, gold, item, experience, gems, a flag shown in text
    sc.add([(38, 20), (9, 24, 1, "again"),
            (2, s("村长"), s("少侠来得正好，后山的山贼|常来村里闹事，抢走粮食。|你愿意帮忙吗？"), 1, 0),
            (20, 21, s("愿意帮忙赶走山贼吗？")), (9, 21, 1, "no"),
            (3, s("村长很高兴"), 4, 20), (54, 0, 100, 22), (34, 0), (15, 4, 50), (24, 0, 3), (23, 23),
            (26, s("现有宝石"), 23, s("颗"), 2), (17, 7, 2), (11, 24, 1), (45, 20, DOWN), (12, "end"),
            "no", (2, s("村长"), s("那就算了，改日再来吧。"), 1, 0), (12, "end"),
            "again", (2, s("村长"), s("后山的山贼就拜托你了。"), 1, 0)])
    # 2: 说书人: the screen's effects, moved people, the cutscene, a found book
    sc.add([(38, 25), (2, s("说书人"), s("且听我讲一段江湖往事。"), 2, 0), (33, 1, 0, s("多年以前，|一位刀客独闯后山，|从此再无音讯。")),
            (61, 3, 1), (6,), (1, 5), (7,), (51, 1), (1, 5), (51, 0),
            (4, 9, 12, 23, 4, 0, 0, 0), (30,), (60, 9, 2, 4, 2), (30,), (53, 9), (1, 5),
            (66, 1, 9, 10), (67, 2, 9, 10), (41, 0, 25, 10), (11, 26, 9), (46, 26, 1, 4, 1), (30,), (59, 9, UP),
            (45, 26, DOWN), (50, 9), (49, 9, DOWN, 10, 23), (32, 26), (18, 26, DOWN, 10, 23),
            (5, DOWN, 1, 1), (5, UP, 1, 0), (11, 18, 1), (3, s("获得江湖志"), 3, 20)])
    # 3: 术士: the SMS unlocks and the difficulty
    sc.add([(2, s("术士"), s("我这里有些秘术，|可惜需要付出些代价。"), 4, 0),
            (13, 30, s("想学妙手空空吗？")), (39, 30), (20, 31, s("开启宝石清怪功能？")), (40, 31),
            (71, 32), (26, s("当前难度"), 32, s("级"), 4), (20, 33, s("提高难度吗？")), (9, 33, 1, "end"), (72, 32, 1)])
    # 4: 老者: save, the scripted battle, the next chapter, a restart, the ending, the web page
    sc.add([(20, 40, s("要存档吗？")), (9, 40, 1, "fight"), (70,),
            "fight", (20, 41, s("要和山贼头目决战吗？")), (9, 41, 1, "go"), (31, 1, 42), (26, s("战斗结果"), 42, s("号"), 2),
            (42, 43, ENEMY), (47,), (3, s("山贼都逃走了"), 2, 20),
            "go", (20, 44, s("去往后山吗？")), (9, 44, 1, "again"), (8, 4),
            "again", (20, 45, s("重新开始本章吗？")), (9, 45, 1, "ending"), (37,),
            "ending", (20, 46, s("要听结局吗？")), (9, 46, 1, "web"), (19, s("江湖路远，后会有期。|（完）")),
            "web", (20, 47, s("访问官方网站吗？")), (9, 47, 1, "end"), (69, 0)])
    # 5: 小童: bag checks, arms, gems up to 99, chance, battle mode
    sc.add([(2, s("小童"), s("大哥哥，我有好多宝石！"), 2, 0), (24, 0, 100), (24, 1, 1),
            (57, 0, 5, 50), (9, 50, 1, "nofruit"), (58, 0, 5), "nofruit", (35, 5), (36, 0),
            (43, 51), (26, s("主角兵器编号"), 51, s("号"), 4), (44,),
            (55, 52), (56, 52, 0, 50, 53), (9, 53, 1, "bad"), (3, s("运气不错"), 3, 10), (12, "mode"),
            "bad", (3, s("运气一般"), 2, 10), "mode", (28,)])
    # 6: 石磊 joins the party
    sc.add([(2, s("石磊"), s("山贼？算我一个！"), 0, 0), (14, 2, 2), (16, 2, 7), (52, 2, 2, 9, 14, 6, 200, 200, 185),
            (48,), (50, 10), (34, 5), (3, s("石磊加入队伍"), 3, 20)])


def chapter4(sc):
    s = sc.s
    sc.add([(9, 2, 1, "end"), (2, s("叶开"), s("这里就是后山了，|小心山贼。"), 0, 0), (17, 7, 3), (11, 2, 1)])
    sc.add([(2, s("山贼头目"), s("你竟敢闯到这里来！"), 3, 0), (20, 60, s("要看结局吗？")), (9, 60, 1, "end"),
            (65, s("山贼头目被打败了。|小镇恢复了平静。|叶开又踏上了旅途。"), 1)])


# Actors: kind, look, x, y, facing, hp (0: a gem clears it), script, value, mode, name ("/z").
ACTORS3 = [
    (PERSON, 3, 5, 14, DOWN, -1, 1, 0, 0, 1),    # 0 村长
    (CHEST, 4, 8, 18, DOWN, -1, 0, 4, 0, 2),     # 1 chest: 回气散
    (ENEMY, 5, 10, 5, DOWN, 0, 0, 0, 0, 3),      # 2 山贼: battle 0
    (SHOP, 6, 12, 17, DOWN, -1, 0, 0, 1, 4),     # 3 店小二: shop 0, items
    (SHOP, 6, 15, 17, DOWN, -1, 0, 1, 0, 5),     # 4 铁匠: shop 1, arms
    (SAVE, 7, 3, 21, DOWN, -1, 0, 0, 0, 6),      # 5 save point
    (PERSON, 3, 15, 23, LEFT, -1, 2, 0, 0, 7),   # 6 说书人
    (PERSON, 8, 3, 16, RIGHT, -1, 3, 0, 0, 8),   # 7 术士
    (PERSON, 3, 16, 13, DOWN, -1, 4, 0, 0, 9),   # 8 老者
    (PERSON, 9, 10, 23, DOWN, -1, 5, 0, 0, 10),  # 9 小童
    (PERSON, 2, 17, 20, LEFT, -1, 6, 0, 0, 11),  # 10 石磊
    (ENEMY, 5, 14, 5, DOWN, 1, 0, 0, 0, 12),     # 11 野狼: a gem does not clear it (hp 1)
]
ACTORS4 = [(ENEMY, 5, 8, 8, DOWN, 0, 0, 0, 0, 3), (PERSON, 5, 4, 4, DOWN, -1, 1, 0, 0, 3)]


def main(g):
    shorts = g["shorts"]
    g["write"]("z", g["table"](g["STRINGS"] + NAMES))
    for ch, rows, entry, actors, build in ((3, CH3, (6, 20, UP), ACTORS3, chapter3), (4, CH4, (8, 10, UP), ACTORS4, chapter4)):
        assert all(len(r) == len(rows[0]) for r in rows)
        g["write"]("m%d" % ch, shorts(len(rows[0]), len(rows)) + bytes(".#T".index(c) for r in rows for c in r))
        g["write"]("a%d" % ch, shorts(ch, 1, *entry) + shorts(len(actors)) + b"".join(shorts(*a) for a in actors))
        sc = Script()
        build(sc)
        g["write"]("s%d" % ch, shorts(len(sc.texts)) + b"".join(g["utf"](t) for t in sc.texts) + shorts(len(sc.scripts))
                   + b"".join(shorts(len(c)) + b"".join(shorts(op[0], len(op) - 1, *op[1:]) for op in c) for c in sc.scripts))
    strip(g, "tile.png", 48, 16, [(120, 180, 90), (110, 90, 70), (30, 100, 40)])
    strip(g, "c4.png", 32, 16, [(230, 190, 40), (140, 100, 40)])
    looks = {0: (60, 90, 220), 1: (230, 120, 170), 2: (150, 100, 50), 3: (70, 160, 160), 5: (210, 40, 40),
             6: (150, 70, 200), 8: (240, 240, 240), 9: (250, 150, 40)}
    for look, rgb in looks.items():
        g["png"]("c%d.png" % look, 14, 20, rgb)
    g["png"]("c7.png", 16, 16, (60, 220, 230))
    for i, rgb in enumerate([(60, 90, 220), (70, 160, 160), (70, 160, 160), (180, 180, 180), (240, 240, 240)]):
        g["png"]("f%d.png" % i, 40, 40, rgb)
    g["png"]("cg1.png", 240, 200, (90, 70, 110))
