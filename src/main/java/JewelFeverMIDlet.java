/*
 * Runs the game as a MIDlet: startApp builds the first GameCanvas and starts its thread only while
 * the display shows nothing, so a later startApp call does not build a second one. The splash then
 * calls releaseAudio, which closes the shared background music, and releaseImages, which loads the
 * stored settings and puts a new canvas on screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the splash, then puts the game canvas in its place when the splash calls
 * releaseAudio() and releaseImages().
 */
public final class JewelFeverMIDlet extends MIDlet {
	public boolean m_bNeedExit;

	public Preferences preferences;

	private Display display = Display.getDisplay(this);

	protected final void startApp() {
		if (display.getCurrent() == null) {
			new GameCanvas(this, 176, 220).startThread();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		releaseAudio();
	}

	public final void releaseAudio() {
		if (GameCanvas.bgMusic != null) {
			GameCanvas.bgMusic.close();

			GameCanvas.bgMusic = null;
		}
	}

	public final void releaseImages() {
		preferences = new Preferences();

		GameCanvas canvas = new GameCanvas(this, display);

		display.setCurrent(canvas);

		canvas.startGame();
	}

	/**
	 * Needs releaseImages to have run first, since preferences is only assigned there.
	 */
	public final void quit() {
		preferences.save();

		notifyDestroyed();
	}

	public final void link() {
		try {
			platformRequest("http://portal.example");
		} catch (Exception e) {
		}

		m_bNeedExit = true;
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage(GameCanvas.openResource(JewelFeverMIDlet.class, "/" + name + ".png"));
		} catch (Exception e) {
			return null;
		}
	}
}
