import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {
    public GameCanvas screen;

    public static Midlet instance;

    public Midlet() {
        instance = this;
    }

    /**
     * Destroys the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Pause this application by calling MIDlet.notifyPaused().
     */
    public void pauseApp() {
        notifyPaused();
    }

    /**
     * Creates the game canvas once, shows it and starts its thread.
     */
    public void startApp() throws MIDletStateChangeException {
        if (screen == null) {
            screen = GameCanvas.getInstance();
            Display.getDisplay(this).setCurrent(screen);

            new Thread(screen).start();
        }
    }
}
