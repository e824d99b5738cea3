/*
 * Builds a party member from a character record: level-1 stats, gains per level, mp figures,
 * default skills and default arms. recalcStats derives the stats from the level and the worn arms
 * and keeps current hp and mp within the new limits. addExp and equip both call it, so any other
 * change to level or arms must be followed by it. equip moves arms between the member and
 * PlayerState.current's bag, so the total number of each arm stays the same.
 */
import java.io.DataInputStream;

/**
 * 队友
 */
public class Mate extends Sprite {

    public static Mate[] list;

    public short characterId;
    /** 0 male, 1 female. */
    public short gender;
    public int currentExp;
    public int nextExp;
    /** Armour worn in slots 0-3, -1 for none; defaultArms is what a new game starts with. */
    public short[] equipIds = {-1, -1, -1, -1};
    public short[] defaultArms = new short[0];
    public short[] defaultSkills = new short[0];
    /** Hp and mp as they were before the last item, for the bars that grow to the new values. */
    public int prevHp;
    public int prevMp;
    public boolean unlocked;
    public int stateTimer;
    /** Stats at level 1 and what each level adds. */
    private final int[] baseStats = new int[6];
    private final int[] growth = new int[6];
    private int baseMp;
    private int mpGrowth;

    /**
     * Record: name, description, shorts characterId, gender, six base stats, six gains per level,
     * base mp, mp per level, then a short count and the default skills, and four default arms.
     */
    public void read(DataInputStream stream) {
        try {
            readText(stream);
            characterId = stream.readShort();
            gender = stream.readShort();
            for (int i = 0; i < 6; i++) {
                baseStats[i] = stream.readShort();
            }
            for (int i = 0; i < 6; i++) {
                growth[i] = stream.readShort();
            }
            baseMp = stream.readShort();
            mpGrowth = stream.readShort();
            // The skill count comes before the skills; if anything in the record fails, reading
            // stops with the later fields as they were.
            defaultSkills = new short[stream.readShort()];
            for (int i = 0; i < defaultSkills.length; i++) {
                defaultSkills[i] = stream.readShort();
            }
            defaultArms = new short[4];
            for (int i = 0; i < 4; i++) {
                defaultArms[i] = stream.readShort();
            }
            // skills shares the array with defaultSkills rather than copying it.
            skills = defaultSkills;
            // equipIds gets its own array, so later equipping never changes defaultArms.
            equipIds = new short[4];
            Assets.copy(defaultArms, 0, equipIds, 0, 4);
        } catch (Exception e) {
        }
    }

    /** Builds the stats from the level and the armour worn; refill fills hp and mp again. */
    public void recalcStats() {
        for (int i = 0; i < 6; i++) {
            // Example: base 10 and a gain of 3 at level 4 give 10 + 3 * 3 = 19 before arms.
            stats[i] = baseStats[i] + growth[i] * (level - 1);
        }
        for (int slot = 0; slot < equipIds.length; slot++) {
            if (equipIds[slot] != -1) {
                ArmTemplate arm = ArmTemplate.list[equipIds[slot]];
                // Each arm stat adds to the same index, so an arm's stats array may be shorter
                // than six but not longer.
                for (int i = 0; i < arm.stats.length; i++) {
                    stats[i] += arm.stats[i];
                }
                stats[5] += arm.extraStat;
            }
        }
        maxMp = baseMp + mpGrowth * (level - 1);
        // Past the end of the level table nextExp is 0, which stops addExp from raising the level
        // further.
        nextExp = level < Assets.levelExp.length ? Assets.levelExp[level] : 0;
        // Hp is kept aside because only indices 0-4 are copied from stats; hp is then refilled or
        // clamped to the new limit.
        int hpNow = currentStats[5];
        Assets.copy(stats, 0, currentStats, 0, 5);
        currentStats[5] = refill ? stats[5] : Assets.clamp(hpNow, 0, stats[5]);
        currentMp = refill ? maxMp : Assets.clamp(currentMp, 0, maxMp);
        active = currentStats[5] > 0;
        // refill works once: it is cleared after use, so only the next recalcStats fills up.
        refill = false;
    }

    /** Battle experience: each nextExp gathered leaves the level for the next one. */
    public void addExp(int gain) {
        currentExp += gain;
        // Example: nextExp 100, currentExp 90 and a gain of 250 make 340; one level leaves 240,
        // and more levels follow while the nextExp set by recalcStats allows.
        while (nextExp > 0 && currentExp >= nextExp) {
            currentExp -= nextExp;
            level++;
            recalcStats();
        }
    }

    public void addHp(int gain) {
        currentStats[5] = Assets.clamp(currentStats[5] + gain, 0, stats[5]);
    }

    public void clearStatus() {
        active = currentStats[5] > 0;
    }

    /** Wears arm id in slot (-1 takes it off); the arm leaves the bag and the old one goes back. */
    public void equip(int slot, int id) {
        PlayerState party = PlayerState.current;
        if (equipIds[slot] != -1) {
            // The old arm goes back to the bag before the new one is taken out, so swapping an arm
            // for the same id leaves its count unchanged.
            party.addArmor(equipIds[slot], (short) 1);
        }
        if (id != -1) {
            party.addArmor((short) id, (short) -1);
        }
        equipIds[slot] = (short) id;
        recalcStats();
    }

    /** Row 0 of the armour list takes the slot off; row n wears ids[n - 1]. */
    public void equip(int slot, int row, short[] ids) {
        // Example: with ids {5, 8}, row 2 wears arm 8 and row 0 empties the slot.
        equip(slot, row == 0 ? -1 : ids[row - 1]);
    }
}
