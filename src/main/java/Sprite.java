/*
 * Holds the combat numbers that party members and monsters share: base stats, a current copy of
 * them, mp, level, known skill ids and a strip of animation frames. setStats writes the same
 * values into both stat arrays. applyEffect changes only the current copy or the skills list when
 * a medicine or book is used. draw cuts one frame out of the image by index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗单位：队友与怪物共有的属性
 */
public class Sprite extends NamedEntity {

    /** Minimum attack, maximum attack, defence, dodge x100, critical x100 and maximum hp. */
    public int[] stats = new int[6];
    /** The same six as they stand now; currentStats[5] is the hp left. */
    public int[] currentStats = new int[6];
    /** Mp now and its maximum. */
    public int currentMp;
    /**
     * applyEffect clamps mp into 0..maxMp.
     */
    public int maxMp;
    /**
     * Stays 1 until setStats is called.
     */
    public int level = 1;
    /**
     * Starts empty; applyEffect replaces the whole array when a new skill is learned.
     */
    public short[] skills = new short[0];
    /** Can still act: cleared when hp reaches 0. */
    public boolean active = true;
    /**
     * When false, draw returns without painting.
     */
    public boolean visible = true;
    /** Set to have recalcStats fill hp and mp again. */
    public boolean refill;
    /** Frames side by side, each as high as the image. */
    public Image image;

    /**
     * Uses a medicine or a book. 0 used, 1 skill level too low, 2 skill already known, 3 cannot be
     * learned, 4 dead, 5 new skill learned.
     */
    public int applyEffect(Effect effect) {
        // This check runs before the effect type is looked at, so a fallen sprite gets 4 even for
        // a book.
        if (currentStats[5] <= 0) {
            return 4;
        }
        if (effect.type == 0) {
            // For example, hp 50 of 120 plus a +20 medicine gives 70, and a +100 medicine stops at
            // 120.
            currentStats[5] = Assets.clamp(currentStats[5] + effect.hp, 0, stats[5]);
            currentMp = Assets.clamp(currentMp + effect.mp, 0, maxMp);
            return 0;
        }
        // Skill ids come six to a skill, one per grade; a book teaches grade 1 or raises the grade
        // below it by one.
        int id = effect.skillId;
        for (int i = 0; i < skills.length; i++) {
            // Integer division groups the ids, so 6..11 are one skill. With 6 known, book 7 gives
            // 6/6 == 7/6, and 6 == 7 - 1, so the entry becomes 7 and the result is 0. Book 8 would
            // return 1.
            if (skills[i] / 6 == id / 6) {
                if (skills[i] >= id) {
                    return 2;
                }
                if (skills[i] != id - 1) {
                    return 1;
                }
                skills[i] = (short) id;
                return 0;
            }
        }
        // With no entry for that skill yet, only grade 1 (an id that is a multiple of 6) can start
        // it. For example, id 7 returns 3.
        if (id % 6 != 0) {
            return 3;
        }
        // The array grows by one slot and the new id goes last, so each skill keeps at most one
        // entry.
        short[] grown = new short[skills.length + 1];
        Assets.copy(skills, 0, grown, 0, skills.length);
        grown[skills.length] = (short) id;
        skills = grown;
        return 5;
    }

    /** Sets the level and the base of the five fighting stats and hp. */
    public void setStats(int newLevel, int minAttack, int maxAttack, int defence, int dodge, int critical, int hp) {
        // Copying hp into currentStats[5] also leaves the sprite at full hp.
        level = newLevel;
        int[] values = {minAttack, maxAttack, defence, dodge, critical, hp};
        for (int i = 0; i < values.length; i++) {
            stats[i] = values[i];
            currentStats[i] = values[i];
        }
    }

    /** Draws frame number frame with its bottom centre at (x, y). */
    public void draw(GameCanvas canvas, int x, int y, boolean flipH, boolean flipV, int frame) {
        if (image == null || !visible) {
            return;
        }
        int h = image.getHeight();
        // A 96×32 strip gives w 32 and count 3, so frame 4 wraps to 4 % 3 = 1 and is read from x
        // 32.
        int w = Math.min(h, image.getWidth());
        int count = image.getWidth() / w;
        // These values match the MIDP game Sprite transforms: TRANS_MIRROR is 2,
        // TRANS_MIRROR_ROT180 is 1, and both flips XOR to 3, which is TRANS_ROT180.
        int transform = (flipH ? 2 : 0) ^ (flipV ? 1 : 0);
        canvas.drawImagePart(canvas.graphics, image, (frame % count) * w, 0, w, h, transform, x,
                y, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
