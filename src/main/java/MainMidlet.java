/*
 * Drives the MIDlet lifecycle: the first start loads saved settings, creates the score board and
 * game canvas and loads progress, and every start then shows the canvas and starts its thread.
 * Pausing opens the menu when the game state is 10, then reports the pause.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point; shows the game canvas and runs its thread.
 */
public class MainMidlet extends MIDlet implements CommandListener {
	public static Display display = null;
	private static Thread thread = null;
	private static GameCanvas game = null;
	public static boolean paused = false;
	public SavedData settings;
	public ScoreBoard scoreBoard;
	public static MainMidlet instance;
	
	public MainMidlet() {
		display = Display.getDisplay(this);
		MainMidlet.instance = this;
	}
	
    public void startApp() {
    	if (game == null) {
    		settings = SavedData.load(this);
    		scoreBoard = new ScoreBoard(this);
    		game = new GameCanvas(this);
    		GameCanvas.loadProgress();
		}
		display.setCurrent(game);
		startThread();
    }
    
    public void startThread(){
    	// The thread reference is never cleared, so a start after a pause does not create a second
    	// game thread.
    	if (thread == null) {
    		thread = new Thread(game);
    		thread.setPriority(Thread.MAX_PRIORITY);
    		thread.start();
    	}
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    	notifyDestroyed();
   	}
    
    public void pauseApp() {
    	if (GameCanvas.gameState == 10)
			GameCanvas.openMenu();
    	notifyPaused();
    }
    
    public void commandAction(Command c, Displayable d) {
	    
	}

}
