/*
 * Reads an equipment record: the common item fields, then its slot, five combat stats, the hp
 * bonus while worn, and the gender, character and level needed to wear it.
 */
import java.io.DataInputStream;

/**
 * 装备：部位、五项属性、气血加成与穿戴要求
 */
public class ArmTemplate extends Item {

    public static ArmTemplate[] list;

    /** Slot 0-3; the item type of an arm is its slot too. */
    public short slot;
    /** Minimum attack, maximum attack, defence, dodge and critical (the last two x100). */
    public int[] stats = new int[5];
    /** Hp added while worn. */
    public int extraStat;
    /** 2 fits any gender, 4 any character. */
    public short genderReq;
    public short characterReq;
    public short levelReq;

    /** Item record, then shorts slot, five stats, extraStat, genderReq, characterReq, levelReq. */
    public void read(DataInputStream stream) {
        // A read error ends the record silently and leaves the later fields at their defaults.
        try {
            readItem(stream);
            slot = stream.readShort();
            // type is set from the slot, so an arm's type is always its slot.
            type = slot;
            for (int i = 0; i < stats.length; i++) {
                stats[i] = stream.readShort();
            }
            extraStat = stream.readShort();
            genderReq = stream.readShort();
            characterReq = stream.readShort();
            levelReq = stream.readShort();
        } catch (Exception e) {
        }
    }
}
