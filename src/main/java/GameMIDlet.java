/*
 * Shows the single game canvas on a separate thread started by the constructor and ends the MIDlet
 * once the loop returns; the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements Runnable {
	public GameCanvas game;
	public Display display;
	public Thread thread;
	
	
	public GameMIDlet() {
		game = GameCanvas.getInstance();
		thread = new Thread(this);
		thread.start();
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		
	}
	public void pauseApp() {
		
	}	
	public void startApp() throws MIDletStateChangeException {
		
	}
	public void run() {
		display = Display.getDisplay(this);
		display.setCurrent(game);
		// Blocks this thread until the loop returns, so notifyDestroyed runs only afterwards.
		game.gameLoop();
		notifyDestroyed();
	}

}
