/*
 * Drives the running game the way a player would, so the test classes can share one MIDlet in one
 * JVM. start launches MicroEmulator headless only on its first call, and later test classes reuse
 * that game through the static started flag. waitFor polls GameScreen.currentScreen, and press
 * feeds a key to GameScreen.display. Both then sleep a fixed number of frames, so callers see the
 * game after it has reacted. field reads a private member of GameScreen.instance by reflection.
 */
import javax.microedition.lcdui.Canvas;

/** Starts the real MIDlet in MicroEmulator's headless launcher and plays it through its keys. */
public class Play {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2,
            DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, KEY7 = Canvas.KEY_NUM7,
            KEY9 = Canvas.KEY_NUM9;

    private static boolean started;

    /** Starts the game once per test JVM and waits for the screen. */
    public static void start(int screen) {
        if (!started) {
            started = true;
            // Record stores are kept in memory, so every test JVM starts with no saves. The system
            // class loader means the statics the tests read, such as GameScreen.currentScreen,
            // belong to the game's own classes.
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        }
        waitFor(screen);
    }

    /** Answers the music prompt with cancel and waits for the title. */
    public static void toTitle() {
        start(14);
        press(SOFT_RIGHT);
        waitFor(13);
    }

    public static void waitFor(int screen) {
        // Gives up after 20 s and names the screen it found, which shows where a key sequence went
        // astray.
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.currentScreen != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + GameScreen.currentScreen + ", waited for " + screen);
            }
            sleep(20);
        }
        // Two further frames let the new screen run before the test presses keys on it.
        frames(2);
    }

    /** Presses a key and lets the game play three frames. */
    public static void press(int keyCode) {
        GameScreen.display.keyPressed(keyCode);
        frames(3);
    }

    public static void frames(int count) {
        // Time stands in for frames at 85 ms each, so press waits 3 × 85 = 255 ms.
        sleep(count * 85L);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a private field of the running GameScreen. */
    public static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            // The read fails with a wrapped exception when the name is not a declared field of
            // GameScreen or when no instance is running.
            return f.get(GameScreen.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
