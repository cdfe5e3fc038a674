/*
 * Plays through the headless Phone by reading and writing GameCanvas fields. put sets a jewel
 * straight into the 11-row, 6-column grid at its 17-pixel cell. drop recolours the falling column
 * and presses -2 until it lands. scores waits for the score and a new column, then empties the
 * grid so the next step starts on an empty well. A column with no sideways presses lands in column
 * 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public final class PlayTest {
	/** From the title's first item through the level caption into play. */
	private static void startGame(Phone phone) throws Exception {
		phone.press(-5);

		phone.waitForState(6);

		phone.waitForState(7);
	}

	private static Phone playing(String name) throws Exception {
		Phone phone = new Phone();

		phone.toTitle(name);

		startGame(phone);

		return phone;
	}

	private static Jewel[][] grid(Phone phone) throws Exception {
		return (Jewel[][]) phone.field("grid");
	}

	private static int score(Phone phone) throws Exception {
		return ((Integer) phone.field("score")).intValue();
	}

	private static Jewel put(Phone phone, int row, int col, int color) throws Exception {
		PlayArea area = (PlayArea) phone.field("playArea");

		// The constructor's random colour is replaced by setColor, and released must be set or
		// draw shows nothing.
		Jewel jewel = new Jewel((GameCanvas) phone.current(), (Image) phone.field("jewelImage"));

		jewel.setPosition(area.left + col * 17, area.top + row * 17);

		jewel.setColor(color);

		jewel.released = true;

		grid(phone)[row][col] = jewel;

		return jewel;
	}

	/** Colours the falling column, top first, and presses down until it lands or the game ends. */
	private static Jewel[] drop(Phone phone, int top, int middle, int bottom) throws Exception {
		Jewel[] column = (Jewel[]) phone.field("fallingColumn");

		// The jewels are copied out because the slots of column change when the next column
		// enters; the loop detects that by comparing column[2].
		Jewel[] dropped = { column[0], column[1], column[2] };

		dropped[0].setColor(top);

		dropped[1].setColor(middle);

		dropped[2].setColor(bottom);

		for (int i = 0; i < 100 && GameCanvas.screenState == 7 && column[2] == dropped[2] && !((Boolean) phone.field("columnLanded")).booleanValue(); ++i) {
			phone.press(-2);
		}

		return dropped;
	}

	/** Waits for the score, then for the column after the one that made it, on an emptied well. */
	private static void scores(Phone phone, int score, Jewel[] dropped) throws Exception {
		for (int i = 0; i < 250 && (score(phone) < score || ((Jewel[]) phone.field("fallingColumn"))[0] == dropped[0]); ++i) {
			Thread.sleep(20);
		}

		assertEquals(score, score(phone));

		for (int row = 0; row < 11; ++row) {
			for (int col = 0; col < 6; ++col) {
				grid(phone)[row][col] = null;
			}
		}
	}

	/** Waits until the falling column has moved from y, and says whether it did. */
	private static boolean falls(Phone phone, int y, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			if (((Jewel[]) phone.field("fallingColumn"))[2].y != y) {
				return true;
			}

			Thread.sleep(20);
		}

		return false;
	}

	@Test
	public void aColumnEntersMovesRotatesDropsAndLands() throws Exception {
		Phone phone = new Phone();

		phone.toTitle("ann");

		phone.press(-5);

		phone.waitForState(6);

		assertEquals(1, phone.field("level"));

		phone.waitForState(7);

		PlayArea area = (PlayArea) phone.field("playArea");

		Jewel[] column = (Jewel[]) phone.field("fallingColumn");

		Jewel lead = column[2];

		assertEquals("the column starts above the well", area.top - 17, lead.y);

		assertTrue(falls(phone, lead.y, 2000));

		assertEquals(area.top, lead.y);

		int x = lead.x;

		phone.press(-3);

		assertEquals(x - 17, lead.x);

		phone.press(-4);

		phone.press(-4);

		assertEquals(x + 17, column[0].x);

		int[] colors = { column[0].getColor(), column[1].getColor(), column[2].getColor() };

		// -5 rotates: the middle colour goes to the top and the top one to the bottom, so drop is
		// given colors[1], colors[2], colors[0] to keep them.
		phone.press(-5);

		assertEquals(colors[1], column[0].getColor());

		assertEquals(colors[0], lead.getColor());

		Jewel[] preview = (Jewel[]) phone.field("nextColumn");

		int[] next = { preview[0].getColor(), preview[1].getColor(), preview[2].getColor() };

		Jewel[] dropped = drop(phone, colors[1], colors[2], colors[0]);

		Jewel[][] grid = grid(phone);

		assertSame(dropped[2], grid[10][4]);

		assertSame(dropped[0], grid[8][4]);

		scores(phone, 0, dropped);

		for (int i = 0; i < 3; ++i) {
			assertEquals("it comes from the preview", next[i], column[i].getColor());
		}
	}

	@Test
	public void linesClearInARowAColumnADiagonalAndAChain() throws Exception {
		Phone phone = playing("ann");

		put(phone, 10, 1, 0);
		put(phone, 10, 2, 0);
		// Colour 0 at row 10 in columns 1 and 2, plus the dropped bottom 0 landing in column 3,
		// makes a row of three: 3 points.
		scores(phone, 3, drop(phone, 1, 2, 0));

		put(phone, 10, 3, 3);
		// The column lands on the 3 at row 10, its two 3s fill rows 9 and 8, and the three 3s in
		// column 3 score 3 more, for 6.
		scores(phone, 6, drop(phone, 1, 3, 3));

		put(phone, 8, 1, 4);
		put(phone, 9, 1, 0);
		put(phone, 10, 1, 1);
		put(phone, 9, 2, 4);
		put(phone, 10, 2, 2);
		// The column fills rows 8 to 10 of column 3 with its bottom 4 at row 10; together with the
		// 4s at row 8 column 1 and row 9 column 2, that makes a diagonal of three, for 9.
		scores(phone, 9, drop(phone, 5, 3, 4));

		// After the row at 1..3 clears, the ones above drop into a row at 0..2.
		put(phone, 10, 0, 1);
		put(phone, 10, 1, 0);
		put(phone, 10, 2, 0);
		put(phone, 9, 1, 1);
		put(phone, 9, 2, 1);
		// Each of the two clears gives 3, taking 9 to 15; the 3 and 2 from the column settle in
		// column 3 and match nothing.
		scores(phone, 15, drop(phone, 2, 3, 0));
	}

	@Test
	public void theMagicJewelClearsEveryJewelOfTheColourItLandsOn() throws Exception {
		Phone phone = playing("ann");

		put(phone, 10, 0, 2);
		Jewel fallen = put(phone, 9, 0, 4);
		Jewel other = put(phone, 10, 1, 1);
		put(phone, 10, 3, 2);
		put(phone, 10, 5, 2);

		// Colour 6 is colorCount - 1, the magic one. The 2 at row 10 stops column 3 in rows 7 to
		// 9, so the magic jewel sits on that 2 and clears the three colour-2 jewels together with
		// itself: 4 points.
		Jewel[] dropped = drop(phone, 0, 1, 6);

		Jewel[][] grid = grid(phone);

		for (int i = 0; i < 250 && score(phone) < 4; ++i) {
			Thread.sleep(20);
		}

		// The extra wait lets the jewels above fall: the 4 moves from row 9 to row 10 in column 0,
		// and the dropped colour 1 moves to row 10 in column 3.
		Thread.sleep(200);

		assertEquals("three of its colour and itself", 4, score(phone));

		assertSame(fallen, grid[10][0]);

		assertSame(other, grid[10][1]);

		assertNull(grid[10][5]);

		assertSame(dropped[1], grid[10][3]);
	}

	@Test
	public void theLevelEndsAt30PointsAndTheNextDropsFaster() throws Exception {
		Phone phone = playing("ann");

		// At 29 the column keeps falling in state 7; at 30 the level ends, through screen 9, into
		// the level caption 6 for level 2.
		phone.set("score", new Integer(29));

		Jewel[] column = (Jewel[]) phone.field("fallingColumn");

		assertTrue(falls(phone, column[2].y, 2000));

		assertEquals(7, GameCanvas.screenState);

		phone.set("score", new Integer(30));

		phone.waitForState(9);

		phone.waitForState(6);

		assertEquals(2, phone.field("level"));

		assertEquals(1480, phone.field("dropInterval"));
	}

	/**
	 * Colours 1 and 0 alternate down column 3 from row 3 to row 10, eight jewels with no three
	 * alike, so the next column has only rows 0 to 2 left.
	 */
	private static void fillToRow3(Phone phone) throws Exception {
		for (int row = 3; row < 11; ++row) {
			put(phone, row, 3, row % 2);
		}
	}

	@Test
	public void gameOverThenTheTableOrTheTitle() throws Exception {
		Phone phone = playing("gus");

		// At 20 the first game earns gus a row; the second game, whose score the test leaves
		// unset, is refused as a lower score for the same name.
		phone.set("score", new Integer(20));

		fillToRow3(phone);

		drop(phone, 2, 3, 4);

		phone.waitForState(8);

		phone.waitForState(12);

		ResultPanel table = (ResultPanel) phone.field("resultPanel");

		assertTrue("the new row is selected", table.getSelection() >= 0);

		phone.press(-5);

		phone.waitForState(5);

		startGame(phone);

		fillToRow3(phone);

		drop(phone, 2, 3, 4);

		phone.waitForState(8);

		assertEquals("a lower score of the same name", -1, table.getSelection());

		phone.waitForState(5);

		assertTrue(!((ScrollWheel) phone.field("menu")).focused);
	}

	@Test
	public void pauseAndResumeWithOnePressEach() throws Exception {
		Phone phone = playing("ann");

		phone.press(-7);

		assertEquals(Boolean.TRUE, phone.field("paused"));

		Jewel[] column = (Jewel[]) phone.field("fallingColumn");

		assertTrue("nothing falls while paused", !falls(phone, column[2].y, 1700));

		phone.press(-7);

		assertEquals(Boolean.FALSE, phone.field("paused"));

		assertTrue(falls(phone, column[2].y, 2000));
	}

	@Test
	public void theInGameMenu() throws Exception {
		Phone phone = playing("ann");

		ScrollWheel menu = (ScrollWheel) phone.field("menu");

		phone.press(-6);

		phone.waitForState(5);

		assertTrue(menu.focused);

		phone.press(-5);

		phone.waitForState(7);

		int[] items = { 1, 2, 3 };

		// Items 1 to 3 lead to screens 10, 3 and 16, and -7 leaves each one; on 16, the main-menu
		// question, -7 is no and returns to the focused menu.
		int[] screens = { 10, 3, 16 };

		for (int i = 0; i < items.length; ++i) {
			phone.press(-6);

			phone.waitForState(5);

			for (int j = 0; j < items[i]; ++j) {
				phone.press(-2);
			}

			phone.press(-5);

			phone.waitForState(screens[i]);

			phone.press(-7);
		}

		phone.waitForState(5);

		assertTrue("no from the main-menu question goes back to this menu", menu.focused);

		phone.press(-5);

		phone.waitForState(7);

		phone.press(-6);

		// -1 from item 0 wraps to the last item, which is the same question 16; there -6 is yes
		// and goes to the title.
		phone.press(-1);

		phone.press(-5);

		phone.waitForState(16);

		phone.press(-6);

		phone.waitForState(5);

		assertTrue("yes goes to the title", !menu.focused);
	}

	@Test
	public void aHiddenCanvasWaitsForAKey() throws Exception {
		Phone phone = playing("ann");

		GameCanvas canvas = (GameCanvas) phone.current();

		Display display = Display.getDisplay(phone.midlet);

		display.setCurrent(new Form("call"));

		phone.sync();

		display.setCurrent(canvas);

		phone.sync();

		assertTrue(canvas.suspended);

		Jewel[] column = (Jewel[]) phone.field("fallingColumn");

		int color = column[0].getColor();

		assertTrue("nothing falls while it waits", !falls(phone, column[2].y, 1700));

		phone.press(53);

		assertTrue(!canvas.suspended);

		assertEquals("the key only wakes it", color, column[0].getColor());

		assertEquals(7, GameCanvas.screenState);

		assertTrue(falls(phone, column[2].y, 2000));
	}
}
