/*
 * MIDlet lifecycle glue: the first startApp runs a loader GameCanvas, built with this MIDlet, on
 * its own thread, and later starts call showGame. showGame builds the game canvas once, shows it
 * and starts its thread; later calls show it again and resume the game. Pause and destroy act only
 * once that canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {
    public static M instance;
    public static GameCanvas canvas;
    private static Thread gameThread;
    private static int startCount = 0;

    public final void startApp() {
        /* The first start runs the loader, later starts bring the game back */
        if (startCount == 0) {
            GameCanvas loader = new GameCanvas(this);
            new Thread(loader).start();
            startCount++;
            return;
        }
        showGame();
    }

    public final void pauseApp() {
        if (canvas != null) {
            GameCanvas.pauseGame();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.running = false;
        }
    }

    public static void showGame() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(instance).setCurrent(canvas);
            gameThread = new Thread(canvas);
            gameThread.start();
            return;
        }
        Display.getDisplay(instance).setCurrent(canvas);
        GameCanvas.resumeGame();
        // The resume timestamp is the current time only when timerMode is 1 or more, otherwise 0.
        GameCanvas.resumeTime = GameCanvas.timerMode >= 1 ? System.currentTimeMillis() : 0L;
    }
}
