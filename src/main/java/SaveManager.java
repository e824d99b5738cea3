import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 地图上的角色管理：读取、更新、绘制、对话与存档
 */
public class SaveManager {

    public Actor[] actors = new Actor[0];
    public Actor controller = new Actor();
    public int slot;
    public int mapIndex;
    public int facing;
    public short sceneKey;
    private final MapEngine map;
    private final String[] strings;

    public SaveManager(MapEngine map, String[] strings) {
        this.map = map;
        this.strings = strings;
        PlayerState.actorManager = this;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void loadData(String prefix, boolean first) {
    }

    public void loadScript(String prefix, int chapter) {
    }

    public void init() {
    }

    public void reset() {
    }

    public void reload() {
    }

    public void prepare() {
    }

    public void clearData() {
    }

    public void applyState() {
    }

    public int[] readPosition(int index) {
        return new int[]{0, 0};
    }

    public void updateActors() {
    }

    public void drawActors(boolean moving) {
    }

    public void writeActors(DataOutputStream stream) throws IOException {
    }

    public void readActors(DataInputStream stream) throws IOException {
    }

    public static void writeData(DataOutputStream stream) throws IOException {
    }

    public static void readData(DataInputStream stream) throws IOException {
    }

    public static void clearAll() {
    }
}
