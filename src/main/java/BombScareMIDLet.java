/*
 * Launches the game: the first startApp builds the canvas with Restart and Exit commands, and each
 * startApp or Restart calls start(), which lays new mines and returns to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BombScareMIDLet extends MIDlet implements CommandListener {
	
	private OCanvas canvas;
	
	public void startApp() {
		// The canvas is built once, so a later startApp reuses it instead of adding its commands
		// again.
		if (canvas == null) {
			canvas = new OCanvas(Display.getDisplay(this));
			Command cmdRestart = new Command("Restart", Command.OK, 0);
			canvas.addCommand(cmdRestart);
			Command cmdExit = new Command("Exit", Command.EXIT, 1);
			canvas.addCommand(cmdExit);
			canvas.setCommandListener(this);
		}
		canvas.start();
	}
		
	public void pauseApp() {
		
	}
	
	public void destroyApp(boolean unconditional) {
		
	}
		
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT)
	      {
	        destroyApp(true);
	        notifyDestroyed();
	      }
		if (c.getCommandType() == Command.OK)
		{
			canvas.start();
		}
	}
}
