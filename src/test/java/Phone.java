import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: MicroEmulator's headless phone in this JVM, with the game started behind the
 * licence as the splash would hand it on.
 */
public final class Phone {
	private static boolean emulatorStarted;

	public final JewelFeverMIDlet midlet;

	/** Starts the emulator once per JVM; the start without the protected resource ends at the splash. */
	public static void startEmulator() {
		if (!emulatorStarted) {
			emulatorStarted = true;

			Headless.main(new String[] { "--usesystemclassloader", "JewelFeverMIDlet" });
		}
	}

	public Phone() throws Exception {
		startEmulator();

		MIDletBridge.setThreadMIDletContext(null);

		midlet = new JewelFeverMIDlet();

		MIDletBridge.setCurrentMIDlet(midlet);

		// The screen a new VM starts on.
		GameCanvas.screenState = 1;

		// Marks the licence as passed, as the splash would on a protected start.
		licenseField().setInt(null, 1);

		// The same two calls the splash makes to hand over, in the same order.
		midlet.releaseAudio();

		midlet.releaseImages();

		// 4 is the press-any-key screen.
		waitForState(4);
	}

	public static Field licenseField() throws Exception {
		return declared("licenseState");
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	private DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and lets go of a key, then waits until the phone has handled both. */
	public void press(int keyCode) throws Exception {
		access().keyPressed(keyCode);

		// The release is sent too, so no key is left held for the next press.
		access().keyReleased(keyCode);

		sync();
	}

	/**
	 * Queues a runnable behind every pending event and waits up to 5 s for it. The 60 ms after
	 * gives the game thread time to act on them.
	 */
	public void sync() throws Exception {
		final Object done = new Object();

		final boolean[] ran = { false };

		synchronized (done) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						ran[0] = true;

						done.notifyAll();
					}
				}
			});

			done.wait(5000);
		}

		assertTrue("the phone handles its events", ran[0]);

		Thread.sleep(60);
	}

	/** Lets the phone handle what is queued first, so a screen the game thread is about to leave does not count. */
	public void waitForState(int state) throws Exception {
		sync();

		// Polls up to 250 times at 20 ms, about 5 s.
		for (int i = 0; i < 250 && GameCanvas.screenState != state; ++i) {
			Thread.sleep(20);
		}

		assertTrue("screen " + state + ", not " + GameCanvas.screenState, GameCanvas.screenState == state);

		sync();
	}

	/** Chooses the name entry's OK command as the soft key would. */
	public void submitName(String name) throws Exception {
		ScreenManager box = (ScreenManager) current();

		box.setString(name);

		// getCommands is not public; reflection fetches the OK command, the only one the box adds.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");

		commands.setAccessible(true);

		access().commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);

		sync();
	}

	/** From the press-any-key screen through the name entry to the title menu. */
	public void toTitle(String name) throws Exception {
		press(-5);

		submitName(name);

		waitForState(5);
	}

	private static Field declared(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);

		field.setAccessible(true);

		return field;
	}

	public Object field(String name) throws Exception {
		// Reads a private GameCanvas field of the current screen, so the canvas must be showing.
		return declared(name).get(current());
	}

	public void set(String name, Object value) throws Exception {
		declared(name).set(current(), value);
	}

	/** Asks the game loop to end the MIDlet, as its exit keys do, and waits until it has. */
	public void end() throws Exception {
		midlet.m_bNeedExit = true;

		waitForEnd();
	}

	public void waitForEnd() throws Exception {
		for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(midlet) != null; ++i) {
			Thread.sleep(20);
		}

		assertTrue("the MIDlet has ended", MIDletBridge.getMIDletContext(midlet) == null);
	}
}
