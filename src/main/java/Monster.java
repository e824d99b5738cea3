/*
 * Reads a monster template from the data file and makes the copies used as fighters. load fills
 * both the stat and the current stat arrays, so a template starts at full strength. duplicate
 * gives each fighter its own stat arrays, so damage to one copy leaves the template as it was; the
 * skills array and the image are shared.
 */
import java.io.DataInputStream;

/**
 * 怪物
 */
public class Monster extends Sprite {

    public static Monster[] templates;

    /** Experience and gold the party gets for beating it. */
    public int exp;
    public int gold;

    /** Record: name, description, shorts level, six stats, max mp, exp, gold. */
    public void load(DataInputStream stream) {
        try {
            readText(stream);
            level = stream.readShort();
            for (int i = 0; i < 6; i++) {
                stats[i] = stream.readShort();
            }
            maxMp = stream.readShort();
            exp = stream.readShort();
            gold = stream.readShort();
            // Current stats start equal to the full ones, hp at index 5 included.
            Assets.copy(stats, 0, currentStats, 0, 6);
            currentMp = maxMp;
        } catch (Exception e) {
        }
    }

    /** A fresh fighter with this template's values. */
    public Object duplicate() {
        Monster copy = new Monster();
        copy.name = name;
        copy.description = description;
        copy.level = level;
        Assets.copy(stats, 0, copy.stats, 0, 6);
        Assets.copy(stats, 0, copy.currentStats, 0, 6);
        copy.maxMp = maxMp;
        copy.currentMp = maxMp;
        copy.skills = skills;
        copy.exp = exp;
        copy.gold = gold;
        copy.image = image;
        return copy;
    }
}
