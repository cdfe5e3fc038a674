import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score table: five rows of name and score, best first, kept in one record. A free row
 * has an empty name.
 */
public final class ResultPanel {
	private ScreenManager screenManager;

	private int width;

	private int height;

	private Font font;

	private String[] names = { "", "", "", "", "" };

	private int[] scores = new int[5];

	private int score;

	private int selection = -1;

	public ResultPanel(ScreenManager screenManager, int width, int height, Font font) {
		this.screenManager = screenManager;

		this.width = width;

		this.height = height;

		this.font = font;

		try {
			RecordStore store = RecordStore.openRecordStore("scores", true);

			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

				// A short or broken record stops the reading here; the rows not yet read keep
				// their defaults.
				for (int i = 0; i < 5; ++i) {
					names[i] = in.readUTF();

					scores[i] = in.readInt();
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final void setScore(int score) {
		this.score = score;
	}

	/**
	 * Puts the score in the table under the entered name. A name keeps one row, raised when the
	 * score is not lower; a new name takes the last row when it beats it or the row is free.
	 */
	public final void recordScore() {
		String name = screenManager.getString();

		// Without a row of the same name, a new entry competes only for the last row.
		int row = 4;

		// No break: if a name appears twice, the last match wins.
		for (int i = 0; i < 5; ++i) {
			if (names[i].equals(name)) {
				row = i;
			}
		}

		// Turns away a lower score of the same name, and a score no better than an occupied last
		// row. An equal score of the same name is written again and selected.
		if (names[row].equals(name) ? score < scores[row] : names[row].length() > 0 && score <= scores[row]) {
			selection = -1;

			return;
		}

		names[row] = name;

		scores[row] = score;

		// Moves the entry up past free rows and strictly lower scores, so it stays below equal
		// ones. With 60, 40, 30, 20, 10 and a new 35 in row 4, it stops at row 2.
		while (row > 0 && (names[row - 1].length() == 0 || scores[row - 1] < score)) {
			names[row] = names[row - 1];

			scores[row] = scores[row - 1];

			names[--row] = name;

			scores[row] = score;
		}

		selection = row;

		save();
	}

	public final int getSelection() {
		return selection;
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(bytes);

			for (int i = 0; i < 5; ++i) {
				out.writeUTF(names[i]);

				out.writeInt(scores[i]);
			}

			byte[] record = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore("scores", true);

			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		int rowHeight = font.getHeight() + 6;

		int top = (height - rowHeight * 5) / 2;

		g.setFont(font);

		for (int i = 0; i < 5; ++i) {
			g.setColor(i == selection ? 0xFFCC00 : 0xFFFFFF);

			g.drawString((i + 1) + ". " + names[i], 16, top + i * rowHeight, Graphics.LEFT | Graphics.TOP);

			g.drawString("" + scores[i], width - 16, top + i * rowHeight, Graphics.RIGHT | Graphics.TOP);
		}
	}
}
