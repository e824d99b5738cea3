/*
 * Full-screen canvas with a 240x320 off-screen image that the game draws into; it also turns key
 * events into bits read once per frame. keyPressed, on the event thread, ORs bits into latched
 * under the class lock. beginFrame moves them to pressed and clears latched, and endFrame clears
 * pressed, so a press counts in one frame. flush then copies the buffer to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画板：240x320 离屏缓冲，按帧锁存按键
 */
public class GameCanvas extends Canvas {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static GameCanvas screen;
    /** Set on handsets whose left and right soft keys arrive the other way round. */
    public static boolean softKeysSwapped = false;

    /** Key bits: 1 up, 16 down, 64 left, 4 right, 128 fire/5, 32 key 7, 8 key 9, 4096/8192 soft keys. */
    private static int latched = 0;
    private static int pressed = 0;

    public Graphics graphics;
    private final Image buffer;

    public GameCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        graphics = buffer.getGraphics();
        screen = this;
    }

    /** Takes the keys pressed since the last frame; they count for this frame only. */
    public static void beginFrame() {
        synchronized (GameCanvas.class) {
            pressed = latched;
            latched = 0;
        }
    }

    public static void endFrame() {
        pressed = 0;
    }

    public static boolean isKeyPressed(int bit) {
        return (pressed & bit) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressed != 0;
    }

    public static boolean isConfirmPressed() {
        // Confirm is fire or the left soft key, or fire and the right soft key when the soft keys
        // are swapped; cancel is the other soft key.
        return isKeyPressed(softKeysSwapped ? 128 | 8192 : 128 | 4096);
    }

    public static boolean isCancelPressed() {
        return isKeyPressed(softKeysSwapped ? 4096 : 8192);
    }

    protected void keyPressed(int keyCode) {
        int bit;
        switch (keyCode) {
            // Soft keys -6 and -7 and the number keys map straight to bits. Any other key goes by
            // its game action, and an unknown one sets bit 2, which is none of the named keys.
            case -6: bit = 4096; break;
            case -7: bit = 8192; break;
            case KEY_NUM2: bit = 1; break;
            case KEY_NUM8: bit = 16; break;
            case KEY_NUM4: bit = 64; break;
            case KEY_NUM6: bit = 4; break;
            case KEY_NUM5: bit = 128; break;
            case KEY_NUM7: bit = 32; break;
            case KEY_NUM9: bit = 8; break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP: bit = 1; break;
                    case DOWN: bit = 16; break;
                    case LEFT: bit = 64; break;
                    case RIGHT: bit = 4; break;
                    case FIRE: bit = 128; break;
                    default: bit = 2; break;
                }
        }
        synchronized (GameCanvas.class) {
            latched |= bit;
        }
    }

    public void drawImagePart(Graphics g, Image image, int sx, int sy, int sw, int sh, int transform, int x, int y,
                              int anchor) {
        g.drawRegion(image, sx, sy, sw, sh, transform, x, y, anchor);
    }

    /** Shows the off-screen buffer now. */
    public void flush() {
        repaint();
        // serviceRepaints waits until paint has copied the buffer, so the frame is on screen
        // before the loop moves on.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
