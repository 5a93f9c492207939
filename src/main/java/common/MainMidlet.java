/*
 * MIDlet entry point that owns one race canvas, shows it on start, and on pause sets the shared
 * paused flag and sends the canvas back to its menu.
 */
package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameInput;
import unnamed.RaceCanvas;

public class MainMidlet extends MIDlet {

	public RaceCanvas gameScreen = new RaceCanvas(this);
	public Display display = Display.getDisplay(this);
	
	public final void destroyApp(boolean unconditional) {
	}

	public final void pauseApp() {
		GameInput.paused = true;
		gameScreen.returnToMenu();
	}
	
	public final void startApp() {
		display.setCurrent(gameScreen);
	}
}
