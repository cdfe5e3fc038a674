import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One tune from a resource. play() starts it from startTime, so stop() then play() restarts it.
 * Where the phone cannot play it, every call does nothing and the game goes on silent.
 */
public final class MidiPlayer {
	private Player player;

	private long startTime;

	public MidiPlayer(String name, long startTime, int loopCount) {
		this.startTime = startTime;

		try {
			player = Manager.createPlayer(GameCanvas.openResource(MidiPlayer.class, name), "audio/midi");

			player.realize();

			player.setLoopCount(loopCount);
		} catch (Exception e) {
			// With a null player, play and stop throw inside their own catch and do nothing.
			player = null;
		}
	}

	public final void play() {
		try {
			// Rewinding first makes every play start at startTime.
			player.setMediaTime(startTime);

			player.start();
		} catch (Exception e) {
		}
	}

	public final void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public final void close() {
		if (player != null) {
			player.close();

			player = null;
		}
	}
}
