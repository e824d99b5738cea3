/*
 * Loads a chapter's grid of cells, answers whether a tile can be walked on, and keeps a 240 by 320
 * pixel view following an actor. loadMap must run before prepareMap and drawing, and nothing is
 * drawn until the view is placed (viewY is -1 until then). Drawing takes two passes: render clears
 * the screen and lays every ground and wall tile, then renderOverlay draws the tree tops. Actors
 * drawn between the two passes therefore go under trees.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图引擎：章节地图的读取、绘制与卷动
 */
public class MapEngine {

    /** Tile edge in pixels. */
    public static final int TILE = 16;

    public Actor focusActor;
    public boolean restartPending;
    /** The chapter whose map is loaded; the view's top left corner in map pixels. */
    public int chapter, viewX, viewY = -1;
    private final GameCanvas canvas;
    private final String[] strings;
    private int width, height;
    /** Cells by row: 0 ground, 1 wall, 2 tree (drawn again by renderOverlay). */
    private byte[] cells;
    private Image tiles;
    private boolean paused;

    public MapEngine(GameCanvas canvas, String[] strings) {
        this.canvas = canvas;
        this.strings = strings;
    }

    /** Drops the loaded map; a pending restart also gives the view back to the leader. */
    public void reload(boolean full) {
        cells = null;
        if (full) {
            tiles = null;
        }
        if (restartPending) {
            focusActor = null;
            restartPending = false;
        }
    }

    /** Record: short width, short height, then one byte a cell, row by row. */
    public void loadMap(String prefix, int chapter) {
        this.chapter = chapter;
        try {
            // The resource name is the prefix followed by the chapter number. A failed read is
            // only printed, and width, height and cells keep whatever was set before the failure.
            DataInputStream stream = new DataInputStream(prefix.getClass().getResourceAsStream(prefix + chapter));
            width = stream.readShort();
            height = stream.readShort();
            cells = new byte[width * height];
            stream.readFully(cells);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Readies the loaded map: the tile picture, the view on the leader, running when start. */
    public void prepareMap(boolean start) {
        if (tiles == null) {
            tiles = Assets.loadImage("/tile.png");
        }
        focusActor = null;
        // Resetting viewY makes the next update jump the view straight onto the focus instead of
        // scrolling to it.
        viewY = -1;
        paused = !start;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** True where nothing may walk: walls, trees and everything off the map. */
    public boolean isBlocked(int x, int y) {
        // Cells are stored by row, so tile (x, y) sits at y * width + x; the bounds checks come
        // first, so that index is only used when in range.
        return cells == null || x < 0 || y < 0 || x >= width || y >= height || cells[y * width + x] != 0;
    }

    /** Scrolls the view toward the focus, 8 pixels a frame, straight onto it the first time. */
    public void update(boolean input) {
        Actor focus = focusActor != null ? focusActor : Actor.leader;
        if (paused || cells == null || focus == null) {
            return;
        }
        // Centres the focus's tile by taking its pixel plus half a tile minus half the view, kept
        // between 0 and the last position that still fills the screen. Example: a map 30 tiles
        // wide is 480 pixels, so x stays between 0 and 240, and a focus at pixel 400 gives 400 + 8
        // - 120 = 288, clamped to 240.
        int x = Assets.clamp(focus.pixelX() + TILE / 2 - 120, 0, Math.max(0, width * TILE - 240));
        int y = Assets.clamp(focus.pixelY() + TILE / 2 - 160, 0, Math.max(0, height * TILE - 320));
        if (viewY == -1) {
            viewX = x;
            viewY = y;
        }
        // On the first call the jump above makes x - viewX 0, so no step is taken.
        viewX += Assets.clamp(x - viewX, -8, 8);
        viewY += Assets.clamp(y - viewY, -8, 8);
    }

    /** Draws the cells in view; full also moves the view along with the focus first. */
    public void render(boolean full) {
        Graphics g = canvas.graphics;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (full) {
            update(false);
        }
        drawCells(false);
    }

    /** Draws what stands on the ground cells (the tree tops). */
    public void renderOverlay() {
        drawCells(true);
    }

    private void drawCells(boolean overlay) {
        if (paused || cells == null || tiles == null || viewY == -1) {
            return;
        }
        // Rows run from the one holding the view's top pixel to the one holding its bottom pixel
        // (viewY + 319), clipped to the map height; with viewY 24 that is rows 1 to 21.
        for (int ty = viewY / TILE; ty <= (viewY + 319) / TILE && ty < height; ty++) {
            for (int tx = viewX / TILE; tx <= (viewX + 239) / TILE && tx < width; tx++) {
                int cell = cells[ty * width + tx];
                int x = tx * TILE - viewX, y = ty * TILE - viewY;
                if (!overlay) {
                    // The source x picks the tile: wall cells take the second 16-pixel tile, and
                    // every other cell, trees included, takes the first.
                    canvas.drawImagePart(canvas.graphics, tiles, cell == 1 ? TILE : 0, 0, TILE, TILE, 0, x, y, Graphics.TOP | Graphics.LEFT);
                } else if (cell == 2) {
                    // Tree tops come from the third tile, drawn 3 pixels in on each side as a 10
                    // by 10 square.
                    canvas.drawImagePart(canvas.graphics, tiles, 2 * TILE + 3, 3, TILE - 6, TILE - 6, 0, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
