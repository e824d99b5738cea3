import javax.microedition.lcdui.Image;

/**
 * 战斗
 */
public class Battle {

    public static boolean normalMode = true;
    public Image background;
    /** 1 when the party lost. */
    public int result;

    public Battle(GameScreen game, PlayerState party, BattleSetup setup, int mode, int x, int y, boolean flag,
                  Monster[] monsters, Effect2[] skills, Effect[] items) {
    }

    public void load() {
    }

    public void prepare() {
    }

    public void start() {
    }

    public void run() {
    }
}
