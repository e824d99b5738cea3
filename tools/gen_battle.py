"""Battle part of the data generator; gen_data.py calls main(globals())."""

# Battles by index: the monster ids that fight. 0 is the map enemy's fight, 1 the scripted battle.
BATTLES = [(0, 1), (2, 0)]


def main(g):
    # BattleData.bin: short count, then per battle a short count and the monster ids.
    g['write']("BattleData.bin", g['shorts'](len(BATTLES)) + b"".join(g['shorts'](len(b), *b) for b in BATTLES))
    for n, rgb in enumerate([(70, 110, 70), (90, 80, 60), (60, 60, 100)]):
        g['png']("bat_%d.png" % (n + 1), 240, 320, rgb)
    # Faces in the party panel by characterId, and each monster's picture by monster id.
    for n, rgb in enumerate([(90, 120, 200), (220, 120, 160), (150, 110, 70)]):
        g['png']("bf_%d.png" % n, 35, 17, rgb)
    for n, rgb in enumerate([(150, 60, 40), (120, 120, 120), (200, 40, 40)]):
        g['png']("mon_%d.png" % n, 40, 40, rgb)
