/*
 * Keeps the party: its members, gold, keys, and a bag of items and arms with their counts. read
 * keeps the raw team record and reset rebuilds the whole party from it, so a new game can start
 * any number of times. Items and arms are each two parallel arrays of ids and counts, changed only
 * through change, which keeps each id once, caps counts at 99 and drops entries that fall to zero.
 * change returns the new counts and leaves the new ids in the ids field, so callers must read ids
 * right after each call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * 队伍：成员、金钱、背包中的物品与装备、钥匙
 */
public class PlayerState {

    /** Stack limit of one bag entry. */
    public static final int BAG_LIMIT = 99;
    public static SaveManager actorManager;
    /** The team the game is playing with. */
    public static PlayerState current;

    public Mate[] members = new Mate[0];
    public short[] memberIds = new short[0];
    public int memberCount;
    public int gold;
    public short[] itemIds = new short[0];
    public int[] itemQuantities = new int[0];
    public short[] armIds = new short[0];
    public int[] armCounts = new int[0];
    public short[] keyIds = new short[0];
    /**
     * The raw team record, kept unparsed; each reset reads it again from the start.
     */
    private byte[] start;

    /** Keeps the team record ("/OwnTeam.bin") so a new game can start from it again. */
    public void read(DataInputStream stream) {
        try {
            // available() is taken as the record's full length, so the whole stream is read in one
            // go.
            start = new byte[stream.available()];
            stream.readFully(start);
        } catch (Exception e) {
            start = new byte[0];
        }
        current = this;
        reset();
    }

    /**
     * Record: short count and member ids, int gold, short count and (item id, count) pairs, the
     * same for arms, then short count and key ids.
     */
    public void reset() {
        // Every mate, member or not, goes back to level 1 with no experience and full hp and mp
        // before the record is read.
        for (int i = 0; i < Mate.list.length; i++) {
            Mate.list[i].level = 1;
            Mate.list[i].currentExp = 0;
            Mate.list[i].refill = true;
            Mate.list[i].recalcStats();
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(start));
            memberIds = new short[stream.readShort()];
            for (int i = 0; i < memberIds.length; i++) {
                memberIds[i] = stream.readShort();
            }
            setMembers();
            gold = stream.readInt();
            // The bag is emptied first, so the recorded pairs rebuild it rather than add to what
            // was there; a repeated id adds to one entry.
            itemIds = new short[0];
            itemQuantities = new int[0];
            // Counts pass through change, so a recorded count above 99 becomes 99 and a count of 0
            // or less adds nothing.
            for (int i = stream.readShort(); i > 0; i--) {
                addEffect(stream.readShort(), stream.readShort());
            }
            armIds = new short[0];
            armCounts = new int[0];
            for (int i = stream.readShort(); i > 0; i--) {
                addArmor(stream.readShort(), stream.readShort());
            }
            keyIds = new short[stream.readShort()];
            for (int i = 0; i < keyIds.length; i++) {
                keyIds[i] = stream.readShort();
            }
        } catch (Exception e) {
        }
    }

    private void setMembers() {
        memberCount = memberIds.length;
        members = new Mate[memberCount];
        for (int i = 0; i < memberCount; i++) {
            // Member ids index Mate.list directly, so each id must be a valid mate index.
            members[i] = Mate.list[memberIds[i]];
        }
    }

    /** Puts mate id in party place index, or adds it when index is past the last member. */
    public void setEntry(int index, int id) {
        // Example: with 3 members, setEntry(7, id) grows the ids to 4 and puts id at place 3,
        // while setEntry(1, id) replaces the second member.
        if (index >= memberCount) {
            short[] grown = new short[memberCount + 1];
            Assets.copy(memberIds, 0, grown, 0, memberCount);
            memberIds = grown;
            index = memberCount;
        }
        memberIds[index] = (short) id;
        setMembers();
    }

    public void addItem(int id) {
        addEffect((short) id, (short) 1);
    }

    public void removeItem(int id) {
        addEffect((short) id, (short) -1);
    }

    /** Takes one item from the bag (script command 58). */
    public void takeItem(short id) {
        removeItem(id);
    }

    public void giveArm(int id) {
        addArmor((short) id, (short) 1);
    }

    public void removeKey(short id) {
        // Every copy of id is removed; an id not held leaves the same keys in a new array.
        short[] rest = new short[keyIds.length];
        int count = 0;
        for (int i = 0; i < keyIds.length; i++) {
            if (keyIds[i] != id) {
                rest[count++] = keyIds[i];
            }
        }
        keyIds = new short[count];
        Assets.copy(rest, 0, keyIds, 0, count);
    }

    public void addEffect(short id, short count) {
        itemQuantities = change(itemIds, itemQuantities, id, count);
        // change leaves the new ids array in the ids field, so it is read straight after the call.
        itemIds = ids;
    }

    public void addArmor(short id, short count) {
        armCounts = change(armIds, armCounts, id, count);
        armIds = ids;
    }

    /** How many more of goods id (itemKind 1 items, 0 arms) the bag can take. */
    public int roomFor(short id, int kind) {
        // kind 1 means the item lists; any other value means the arm lists.
        short[] list = kind == 1 ? itemIds : armIds;
        int[] counts = kind == 1 ? itemQuantities : armCounts;
        for (int i = 0; i < list.length; i++) {
            if (list[i] == id) {
                // Gives 0 when the entry is already full.
                return BAG_LIMIT - counts[i];
            }
        }
        return BAG_LIMIT;
    }

    private short[] ids;

    /** Adds count (negative takes away) to entry id; an entry that reaches 0 leaves the lists. */
    private int[] change(short[] list, int[] counts, short id, int count) {
        // The last match wins, though change never stores an id twice.
        int at = -1;
        for (int i = 0; i < list.length; i++) {
            if (list[i] == id) {
                at = i;
            }
        }
        if (at == -1) {
            // Taking away something not in the bag is ignored.
            if (count <= 0) {
                ids = list;
                return counts;
            }
            ids = new short[list.length + 1];
            int[] grown = new int[list.length + 1];
            Assets.copy(list, 0, ids, 0, list.length);
            Assets.copy(counts, 0, grown, 0, list.length);
            ids[list.length] = id;
            // A new entry also starts capped at 99.
            grown[list.length] = Math.min(count, BAG_LIMIT);
            return grown;
        }
        // Example: 97 held plus 5 gives min(102, 99) = 99; 3 held minus 5 gives -2, which is not
        // above 0, so the entry is removed.
        counts[at] = Math.min(counts[at] + count, BAG_LIMIT);
        if (counts[at] > 0) {
            ids = list;
            return counts;
        }
        ids = new short[list.length - 1];
        int[] shrunk = new int[list.length - 1];
        // Removal copies everything before at, then everything after it one place down, keeping
        // the order.
        Assets.copy(list, 0, ids, 0, at);
        Assets.copy(list, at + 1, ids, at, list.length - at - 1);
        Assets.copy(counts, 0, shrunk, 0, at);
        Assets.copy(counts, at + 1, shrunk, at, list.length - at - 1);
        return shrunk;
    }
}
