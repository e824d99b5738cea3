/*
 * Reads a skill record: name and description through readText, two more texts, then icon, mp cost
 * and power. A read error stops it silently and leaves the rest at their defaults.
 */
import java.io.DataInputStream;

/**
 * 技能
 */
public class Effect2 extends NamedEntity {

    public static Effect2[] list;

    public short iconIndex;
    /** 进阶条件 and 下级介绍 texts. */
    public String useInfo = "";
    public String extraInfo = "";
    /** Mp a use costs, and the damage (or, when negative, healing) it deals. */
    public int mpCost;
    public int power;

    /** Record: name, description, useInfo, extraInfo, then shorts iconIndex, mpCost, power. */
    public void read(DataInputStream stream) {
        try {
            readText(stream);
            useInfo = stream.readUTF();
            extraInfo = stream.readUTF();
            iconIndex = stream.readShort();
            mpCost = stream.readShort();
            power = stream.readShort();
        } catch (Exception e) {
        }
    }
}
