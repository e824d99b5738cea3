/*
 * Starts the game once: the first startApp makes the GameScreen, shows its display and runs it on
 * its own thread, and later calls after a pause do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口
 */
public class MainMidlet extends MIDlet {

    public static MainMidlet instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            GameScreen game = new GameScreen(this);
            Display.getDisplay(this).setCurrent(GameScreen.display);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
