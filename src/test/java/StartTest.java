import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public final class StartTest {
	@Test
	public void startEndsAtTheSplashWithoutTheProtectedResource() throws Exception {
		// Without the protected resource the splash ends the MIDlet.
		Phone.startEmulator();

		// The MIDlet has ended and the emulator's launcher has taken its place.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof JewelFeverMIDlet);

		// Longer than the splash would run: nothing passes the licence.
		Thread.sleep(2500);

		// 0 means the licence never passed.
		assertEquals(0, Phone.licenseField().getInt(null));
	}
}
