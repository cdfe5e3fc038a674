/*
 * Walks the title side of the game on the headless Phone, waiting on GameCanvas.screenState after
 * each key. choose presses -2 item times and then -5, so it counts from item 0, the item the title
 * menu opens on.
 */
import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public final class MenuTest {
	private static void choose(Phone phone, int item) throws Exception {
		for (int i = 0; i < item; ++i) {
			phone.press(-2);
		}

		phone.press(-5);
	}

	@Test
	public void pressAnyKeyNameEntryAndTitleMenuWrap() throws Exception {
		Phone phone = new Phone();

		phone.press(53);

		assertTrue(phone.current() instanceof ScreenManager);

		phone.submitName("");

		assertTrue("an empty name keeps the box up", phone.current() instanceof ScreenManager);

		phone.submitName("ann");

		phone.waitForState(5);

		assertTrue(phone.current() instanceof GameCanvas);

		ScrollWheel menu = (ScrollWheel) phone.field("menu");

		assertEquals(0, menu.selectedIndex);

		phone.press(-1);

		assertEquals("up from the first item wraps to the last", 5, menu.selectedIndex);

		phone.press(56);

		assertEquals("down from the last item wraps to the first", 0, menu.selectedIndex);
	}

	@Test
	public void eachTitleItemAndTheWayBack() throws Exception {
		Phone phone = new Phone();

		phone.toTitle("ann");

		// Each item's screen is left again before the next choose, so every choose starts at the
		// title on item 0 and its press count stays right.
		choose(phone, 1);

		phone.waitForState(12);

		phone.press(-5);

		phone.waitForState(5);

		choose(phone, 2);

		phone.waitForState(10);

		phone.press(-6);

		assertEquals("the left soft key turns the page", 7, phone.field("selectedIndex"));

		phone.press(-6);

		assertEquals(6, phone.field("selectedIndex"));

		phone.press(-7);

		phone.waitForState(5);

		choose(phone, 3);

		phone.waitForState(3);

		phone.press(-7);

		phone.waitForState(5);

		choose(phone, 4);

		phone.waitForState(11);

		phone.press(-5);

		phone.waitForState(5);

		choose(phone, 5);

		phone.waitForState(13);

		phone.press(-7);

		phone.waitForState(5);

		choose(phone, 0);

		phone.waitForState(6);
	}

	@Test
	public void soundOnAndOff() throws Exception {
		Phone phone = new Phone();

		phone.toTitle("ann");

		choose(phone, 3);

		phone.waitForState(3);

		boolean before = GameCanvas.soundEnabled;

		phone.press(-6);

		assertEquals(!before, GameCanvas.soundEnabled);

		phone.press(-5);

		assertEquals(before, GameCanvas.soundEnabled);
	}

	@Test
	public void settingsLastToTheNextStart() throws Exception {
		Phone phone = new Phone();

		phone.toTitle("ann");

		choose(phone, 3);

		phone.waitForState(3);

		phone.press(-6);

		boolean chosen = GameCanvas.soundEnabled;

		phone.end();

		// The static is flipped after the MIDlet has ended, so the assertion passes only if the
		// next start reads the chosen value back from the record store.
		GameCanvas.soundEnabled = !chosen;

		new Phone();

		assertEquals(chosen, GameCanvas.soundEnabled);
	}

	@Test
	public void highScoreTableFromTheTitle() throws Exception {
		Phone phone = new Phone();

		phone.toTitle("ann");

		ResultPanel table = (ResultPanel) phone.field("resultPanel");

		ScreenManager names = (ScreenManager) phone.field("screenManager");

		// Traced from an empty table: ann with 30 takes free row 4 and climbs past the empty rows
		// to row 0; 60 is not lower, so the same row is raised; 50 is lower than 60 and is
		// refused.
		table.setScore(30);

		table.recordScore();

		assertEquals(0, table.getSelection());

		table.setScore(60);

		table.recordScore();

		assertEquals("one game keeps one row, raised", 0, table.getSelection());

		table.setScore(50);

		table.recordScore();

		assertEquals("a lower score of the same name does not make the table", -1, table.getSelection());

		String[] others = { "bo", "cy", "di", "ed" };

		// Each name enters at row 4 and climbs past empty rows and lower scores, leaving ann 60,
		// ed 40, di 30, cy 20, bo 10.
		for (int i = 0; i < others.length; ++i) {
			names.setString(others[i]);

			table.setScore(10 + i * 10);

			table.recordScore();
		}

		assertEquals("a better score goes above the lower rows", 1, table.getSelection());

		// fay's 10 only ties bo's 10 in the full last row and is refused; 15 beats it and takes
		// row 4, because cy's 20 above is not lower.
		names.setString("fay");

		table.setScore(10);

		table.recordScore();

		assertEquals("a full table keeps its rows against a score no better than the last", -1, table.getSelection());

		table.setScore(15);

		table.recordScore();

		assertEquals(4, table.getSelection());

		names.setString("ann");

		// The new panel reads back the saved record, so refusing ann's 50 shows that ann's 60 was
		// stored.
		ResultPanel stored = new ResultPanel(names, 176, 220, Font.getDefaultFont());

		stored.setScore(50);

		stored.recordScore();

		assertEquals("the table is read back from the record store", -1, stored.getSelection());

		choose(phone, 1);

		phone.waitForState(12);

		phone.press(-7);

		phone.waitForState(5);
	}

	@Test
	public void exitQuestionThenTheLastScreenWhoseKeysEachEndTheGame() throws Exception {
		int[] keys = { -7, -6 };

		for (int i = 0; i < keys.length; ++i) {
			Phone phone = new Phone();

			phone.toTitle("ann");

			choose(phone, 5);

			phone.waitForState(13);

			phone.press(-6);

			phone.waitForState(14);

			// The pause gives the game loop time to act, so the check shows the last screen does
			// not end the MIDlet before a key comes.
			Thread.sleep(200);

			assertTrue("the last screen waits for a key", !phone.midlet.m_bNeedExit);

			phone.press(keys[i]);

			phone.waitForEnd();
		}
	}
}
