/**
 * 地图引擎：章节地图的读取、绘制与卷动
 */
public class MapEngine {

    public Actor focusActor;
    public boolean restartPending;
    private final GameCanvas canvas;
    private final String[] strings;

    public MapEngine(GameCanvas canvas, String[] strings) {
        this.canvas = canvas;
        this.strings = strings;
    }

    public void reload(boolean full) {
    }

    public void loadMap(String prefix, int chapter) {
    }

    public void prepareMap(boolean start) {
    }

    public void setPaused(boolean paused) {
    }

    public void update(boolean input) {
    }

    public void render(boolean full) {
    }

    public void renderOverlay() {
    }
}
