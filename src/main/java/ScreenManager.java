import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The name entry. OK with a name goes back to the canvas and its title menu; an empty name keeps
 * the box up. The name it holds is the one the high-score table records.
 */
public final class ScreenManager extends TextBox implements CommandListener {
	private Display display;

	private GameCanvas canvas;

	public ScreenManager(Display display, GameCanvas canvas) {
		// The box takes at most 8 characters of any kind.
		super("\u8bf7\u8f93\u5165\u540d\u5b57", "", 8, TextField.ANY);

		this.display = display;

		this.canvas = canvas;

		addCommand(new Command("\u786e\u5b9a", Command.OK, 1));

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable screen) {
		// OK with nothing typed does nothing, so the box stays up until a name is given.
		if (getString().length() > 0) {
			display.setCurrent(canvas);

			canvas.showTitleMenu(1);
		}
	}
}
