/*
 * Loads the monster ids of one battle from the bundled battle table and makes an array to hold its
 * monsters.
 */
import java.io.DataInputStream;

/**
 * 一场战斗的怪物
 */
public class BattleSetup {

    public short[] monsterIds;
    public Monster[] monsters;

    /** Battle index of "/BattleData.bin": short count, then per battle a short count and the monster ids. */
    public BattleSetup(int index) {
        try {
            DataInputStream stream = new DataInputStream("/BattleData.bin".getClass().getResourceAsStream("/BattleData.bin"));
            stream.readShort();
            // The leading count is skipped. Records are read in order and each replaces the last,
            // so index 2 keeps the third record.
            for (int i = 0; i <= index; i++) {
                monsterIds = new short[stream.readShort()];
                for (int j = 0; j < monsterIds.length; j++) {
                    monsterIds[j] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e) {
        }
        // Only the array is made here; its entries start out null.
        monsters = new Monster[monsterIds.length];
    }
}
