/*
 * Reads an item record from a data stream: the shared name and description, then five shorts
 * giving its id, type, sub type, sell-back gold and shop price.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 背包与商店中的物品：id、类型、子类型、回收价、售价
 */
public class Item extends NamedEntity {

    public short id;
    public short type;
    public short subType;
    /** Gold paid back when one is sold. */
    public int value;
    /** List price in a shop. */
    public int price;

    /** Record: name, description, then shorts id, type, subType, value, price. */
    protected void readItem(DataInputStream stream) throws IOException {
        readText(stream);
        id = stream.readShort();
        type = stream.readShort();
        subType = stream.readShort();
        // value and price are ints but are read as shorts, so each lies between -32768 and 32767.
        value = stream.readShort();
        price = stream.readShort();
    }
}
