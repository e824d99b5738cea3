/*
 * Reads an item record and the fields its use needs: a book's skill and a medicine's hp and mp. A
 * read error leaves the later fields at 0.
 */
import java.io.DataInputStream;

/**
 * 物品：药品(类型0)、秘籍(类型1)、任务物品(类型2)
 */
public class Effect extends Item {

    public static Effect[] list;

    /** Skill a book teaches or raises. */
    public short skillId;
    /** Hp and mp a medicine gives back. */
    public int hp;
    public int mp;

    /** Item record, then shorts skillId, hp, mp. */
    public void read(DataInputStream stream) {
        try {
            readItem(stream);
            skillId = stream.readShort();
            hp = stream.readShort();
            mp = stream.readShort();
        } catch (Exception e) {
        }
    }
}
