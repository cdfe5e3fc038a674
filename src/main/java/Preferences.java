/*
 * Keeps the sound switch in the first record of the settings store. The constructor reads that
 * record's first byte into soundOn and clears firstRun. save writes GameCanvas.soundEnabled back
 * as one byte, replacing record 1 or adding it when the store is empty. Any store failure is
 * caught and ignored.
 */
import javax.microedition.rms.RecordStore;

/**
 * The stored settings: one record holding the sound switch.
 */
public final class Preferences {
	public static boolean soundOn = true;

	public static boolean firstRun = true;

	public Preferences() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);

			if (store.getNumRecords() > 0) {
				soundOn = store.getRecord(1)[0] != 0;
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

		firstRun = false;
	}

	public final void save() {
		byte[] record = { (byte) (GameCanvas.soundEnabled ? 1 : 0) };

		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);

			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, 1);
			} else {
				store.addRecord(record, 0, 1);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
