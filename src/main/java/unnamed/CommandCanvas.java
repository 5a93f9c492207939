/*
 * Base canvas that turns its two soft key commands into keyPressed calls with codes -6 and -7, so
 * subclasses handle both input paths in one place.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class CommandCanvas extends Canvas implements CommandListener {

	public Command softKeyLeft;
	public Command softKeyRight;

	public final void commandAction(Command command, Displayable d) {
		if (command == softKeyLeft) {
			keyPressed(-6);
		} else if (command == softKeyRight) {
			keyPressed(-7);
		}
	}
}
