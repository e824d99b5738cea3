/**
 * 一场战斗的怪物
 */
public class BattleSetup {

    public short[] monsterIds;
    public Monster[] monsters;

    public BattleSetup(int index) {
        monsterIds = new short[]{0};
        monsters = new Monster[monsterIds.length];
    }
}
