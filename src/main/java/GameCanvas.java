/*
 * Runs a puzzle game on a fixed 176x220 canvas, in which three-jewel columns fall into an 11-row
 * by 6-column grid, preceded by a timed splash phase. While licenseState is below 1, run() and
 * paint() show a splash whose logo comes from a bundled resource; the resource is decrypted with
 * an in-class RC4-style cipher and checked with an in-class SHA-1. After the splash, a game thread
 * repaints at most once per 20 ms. paint() dispatches on the static screenState, and game logic
 * such as drops, clearing and level changes advances inside painting, using frameDelta. Key
 * handlers change screenState and move or rotate the falling column. Grid cells are 17 pixels
 * square, and columnFromX/rowFromY map pixel positions onto them.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
	/**
	 * Owning MIDlet, used for quitting, for the exit flag polled by run(), for link() on the exit
	 * screen and for saving preferences.
	 */
	private JewelFeverMIDlet midlet;

	private Display display;

	/**
	 * Timestamp of the previous game-loop tick; frameDelta is measured from it.
	 */
	private long lastTickTime;
	
	/**
	 * run() keeps looping only while the thread executing it is this one.
	 */
	private volatile Thread gameThread;
	
	/**
	 * Milliseconds since the previous tick. Every on-screen timer in paint() adds it, so those
	 * timers only advance while frames are painted.
	 */
	private long frameDelta;
	
	/**
	 * Toggled by the -7 key during play; it stops drops, moves, rotation and the drop timer, and
	 * shows a blinking message.
	 */
	private boolean paused;

	/**
	 * Loaded lazily by loadBackground(); setting it to null forces a reload before the next play
	 * screen.
	 */
	public Image background;
	
	public Image titleImage;
	
	public Image jewelImage;
	
	private Image offscreenImage;

	private Font smallFont;

	
	private Font scoreFont;
	
	private Font messageFont;
	
	private Random random;

	/**
	 * Counts time on the stage-intro screen (state 6); past 3000 ms, play begins.
	 */
	private long stageTimer;

	/**
	 * Counts time on the level-clear screen (state 9).
	 */
	private long levelTimer;
	
	/**
	 * Counts time on the end-of-game screen (state 8).
	 */
	private long endTimer;

	/**
	 * blinkTimer and blinkOn flip text visibility each time more than 500 ms pass.
	 */
	private long blinkTimer;

	private boolean blinkOn;
	
	/**
	 * When menu.focused is true, the menu was opened from a running game with the -6 key, so most
	 * handlers return to play (state 7) rather than to the title.
	 */
	private ScrollWheel menu;
	
	private ResultPanel resultPanel;

	private ScreenManager screenManager;

	/**
	 * Set on a -7 press in play and cleared on release, so a held key toggles pause only once.
	 */
	private boolean pauseKeyHeld;

	/**
	 * Allows one special-color preview per stage; startStage clears it.
	 */
	private boolean bonusUsed;
	
	/**
	 * Set when the falling column is written into the grid. The next drop tick spawns a fresh
	 * column, and until then moves and rotation are refused.
	 */
	private boolean columnLanded;

	/**
	 * Pixel bounds of the well; initLevelUi shifts them by offsetX/offsetY.
	 */
	private PlayArea playArea;

	/**
	 * Indexed grid[row][col], with row 0 at the top. It holds landed jewels, and null marks an
	 * empty cell.
	 */
	private Jewel[][] grid;

	/**
	 * Index 0 is the top jewel and index 2 the bottom one; the bottom jewel leads every collision
	 * and move check.
	 */
	private Jewel[] fallingColumn;
	
	/**
	 * Preview of the next column; spawnColumns copies its colors into the new falling column and
	 * then rerolls them.
	 */
	private Jewel[] nextColumn;
	
	/**
	 * Cell under a landed magic jewel. The next drawGameField pass marks every cell of its color,
	 * then clears the field.
	 */
	private Jewel landingCell;
	
	/**
	 * Spawn x of new columns: playArea.left + 51 is column 3, because 51 / 17 = 3.
	 */
	private int columnX;
	
	/**
	 * Increases by one for each jewel whose clear animation finishes.
	 */
	private int score;
	
	private int level;
	
	/**
	 * dropTimer accumulates frameDelta; the column steps down once it exceeds dropInterval.
	 */
	private long dropTimer;
	
	/**
	 * Milliseconds between drops: 1500 at level 1, then 20 less per level, so level 2 uses 1480.
	 */
	private int dropInterval;
	
	private int lastDropInterval;
	
	/**
	 * Count of unmatched cells from the last drawGameField pass; at 50 or more, spawnColumns may
	 * use the bonus colors.
	 */
	private int occupiedCells;
	
	private int offsetX;

	private int offsetY;

	/**
	 * Icon index shown on the selection screen; it alternates between 6 and 7.
	 */
	public int selectedIndex;

	/**
	 * The down key forces a step only while this is true. It is set on each timed drop and cleared
	 * whenever a cell finishes clearing.
	 */
	public boolean dropReady;

	/**
	 * Set when the end-of-game screen times out; the results screen then returns to the title.
	 */
	public boolean stageFinished;

	public static boolean soundEnabled;

	public static MidiPlayer bgMusic;

	/**
	 * Set by hideNotify; paint shows a press-any-key prompt and the next key press resumes.
	 */
	public boolean suspended;
	
	/**
	 * The game loop repaints only while this is true; showNotify and hideNotify set it.
	 */
	public boolean repaintPending;
	
	public static boolean resumeToTitle;

	private Image[] icons;

	/**
	 * Counts repainted frames and wraps back to 0 after passing 100000.
	 */
	private int idleCounter;
	
	private int decodedCount = 0;

	/**
	 * frameDelayMs, durationMs and elapsedMs time the splash loop. elapsedMs is static and is also
	 * used by the isTamperedString checks.
	 */
	private int frameDelayMs;

	private long durationMs; 

	private static long elapsedMs;

	private static MIDlet hostMidlet;

	private Image logoImage;

	/**
	 * Game-phase constructor. It sets fonts, the well rectangle and defaults only; startGame must
	 * run before any frame, because it creates the offscreen image, screens and thread.
	 */
	public GameCanvas(JewelFeverMIDlet midlet, Display display) {
		gameThread = null;

		paused = false;

		offscreenImage = null;

		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		stageTimer = 0L;

		levelTimer = 0L;

		endTimer = 0L;

		blinkTimer = 0L;

		blinkOn = true;

		pauseKeyHeld = false;

		playArea = new PlayArea(6, 2, 108, 188);

		offsetX = 0;

		offsetY = 0;

		// 6 is the first of the two icons that the selection screen alternates between.
		selectedIndex = 6;

		dropReady = false;

		stageFinished = false;

		suspended = false;
		
		repaintPending = false;

		icons = null;

		idleCounter = 0;
		this.setFullScreenMode(true);
		repaint();
		scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		
		messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

		
		

		this.midlet = midlet;

		this.display = display;

		lastTickTime = 0L;

		random = new Random();
	}

	/**
	 * Allocates an empty 11x6 grid, an empty falling column and a fresh preview column. The
	 * preview jewels sit at x = offsetX + 131, with y values 86, 103 and 120, 17 pixels apart.
	 */
	private void createInitialColumns() {
		int i, j;

		grid = new Jewel[11][6];

		fallingColumn = new Jewel[3];

		nextColumn = new Jewel[3];

		for (i = 0; i < 11; ++i) {
			for (j = 0; j < 6; ++j) {
				grid[i][j] = null;
			}
		}

		for (i = 0; i < 3; ++i) {
			fallingColumn[i] = null;
		}

		nextColumn[0] = new Jewel(this, jewelImage);

		nextColumn[0].setPosition(offsetX + 131, offsetY + 86);

		nextColumn[1] = new Jewel(this, jewelImage);

		nextColumn[1].setPosition(offsetX + 131, offsetY + 86 + 17);

		nextColumn[2] = new Jewel(this, jewelImage);

		nextColumn[2].setPosition(offsetX + 131, offsetY + 86 + 17 + 17);

		// randomInt(colorCount - 1) yields 0..colorCount-2, so a preview made here never uses the
		// last color index. The loop rerolls the top jewel until the three colors are not all
		// equal.
		while (nextColumn[0].getColor() == nextColumn[1].getColor() && nextColumn[1].getColor() == nextColumn[2].getColor()) {
			nextColumn[0].setColor(randomInt(nextColumn[0].colorCount - 1));
		}

		// Preview jewels are marked released, so markMatches does not skip them.
		nextColumn[0].released = true;

		nextColumn[1].released = true;

		nextColumn[2].released = true;
	}

	/**
	 * Must run only once: each call adds offsetX/offsetY to playArea again, so a second call would
	 * shift the well by another 6 pixels.
	 */
	private void initLevelUi() {
		// This player is only created here; the title flow later replaces it with the looping
		// background music.
		bgMusic = new MidiPlayer("/logo.mid", 0, 1);

		idleCounter = 0;

		
		createOffscreen(176, 220);

		offsetX = 0;

		offsetY = 6;

		playArea.left += offsetX;

		playArea.top += offsetY;

		playArea.right += offsetX;

		playArea.bottom += offsetY;

		screenManager = new ScreenManager(display, this);

		resultPanel = new ResultPanel(screenManager, 176, 220, smallFont);
	}

	private void createOffscreen(int width, int height) {
		offscreenImage = Image.createImage(width, height);

		Graphics graphics;

		graphics = offscreenImage.getGraphics();

		graphics.setColor(0);

		graphics.fillRect(0, 0, width, height);
	}

	/**
	 * Builds the screens, then starts run() on gameThread. lastTickTime comes from getTimeOrZero,
	 * which is 0 while the splash phase is active.
	 */
	public synchronized final void startGame() {
		initLevelUi();

		gameThread = new Thread(this);
		
		lastTickTime = GameCanvas.getTimeOrZero();

		gameThread.start();
	}

	/**
	 * Two phases share this thread body: the splash loop when licenseState < 1, and otherwise the
	 * game loop, which runs until exit.
	 */
	public final void run() {
		// Splash screen loop shown before the game proper starts.
		if (licenseState < 1) {
			// elapsedMs grows only while the canvas is shown, so time spent hidden does not count
			// toward durationMs; while hidden, the loop spins without sleeping.
			while (elapsedMs < durationMs) {
				if (isShown()) {
					long startTime = System.currentTimeMillis();

					updateSplash();

					repaint();

					serviceRepaints();

					int spent = (int) (System.currentTimeMillis() - startTime);

					// Sleeps for whatever remains of the frame. With frameDelayMs 64 and 10 ms
					// spent, it sleeps 54 ms; elapsedMs still advances by the full 64 ms.
					if (spent < frameDelayMs) {
						try {
							Thread.sleep(frameDelayMs - spent);
						} catch (Exception e) {
						}
					}

					elapsedMs += frameDelayMs;
				}
			}

			// After the splash, licenseState moves to 1, the host's audio and images are released,
			// and this thread ends.
			advanceLicenseState();

			try {
				shutdownGame();
			} catch (Exception e) {
			}
			return;
		}

				screenState = 1;

				repaintPending = true;

				suspended = false;
				
				try {
					while (true) {
						Thread thread = Thread.currentThread();

						// Exit path: when the executing thread is no longer gameThread, or the
						// MIDlet has asked to exit (for example from state 14), resources are
						// freed and the MIDlet quits.
						if (thread != gameThread || thread == null || midlet.m_bNeedExit) {
							releaseResources();

							if (midlet != null) {
								midlet.quit();
							}
							break;
						}

						long currentTime = System.currentTimeMillis();

						frameDelta = currentTime - lastTickTime;

						// Avoids a zero frameDelta; the loop spins until the clock changes.
						if (frameDelta == 0L) {
							continue;
						}

						lastTickTime = currentTime;

						if (repaintPending && !suspended) {
							// serviceRepaints blocks until paint() returns, so the game logic
							// inside paint() finishes before the next tick.
							repaint(0, 0, 176, 220);
							serviceRepaints();

							if (++idleCounter > 100000) {
								idleCounter = 0;
							}
						}

						// Caps the loop at about 50 ticks per second: a 5 ms tick waits 15 ms,
						// while a tick of 20 ms or more only yields.
						if (frameDelta < 20L) {
							synchronized (this) {
								wait(20L - frameDelta);
							}
						} else if (thread != null) {
							Thread.yield();
						}
					}
				} catch (InterruptedException e) {
				}
	}

	private static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);

		graphics.fillRect(0, 0, 176, 220);
	}

	/**
	 * Draws the splash while licenseState < 1. Afterwards it draws the prompt when suspended, or
	 * the screen for screenState, updating timers and game state as it goes.
	 */
	public final void paint(Graphics graphics) {
		if (licenseState < 1) {
			// Each splash paint converts one more of the 20 decodedStrings entries, so all 20 are
			// done after 20 paints.
			if (decodedCount < 20) {
				decodedStrings[decodedCount] = decodeString(decodedStrings[decodedCount]);

				decodedCount++;
			}

			graphics.setColor(0);

			graphics.fillRect(0, 0, getWidth(), getHeight());

			graphics.setColor(16777215);

			graphics.setColor(51, 255, 51);

			graphics.drawString("\u84dd\u5929\u5de5\u4f5c\u5ba4", 88, 50, Graphics.HCENTER | Graphics.TOP);

			graphics.setColor(51, 255, 51);

			graphics.drawString("portal.example", 88, 100, Graphics.HCENTER | Graphics.TOP);

			graphics.setColor(51, 255, 51);

			graphics.drawString("\u624b\u673a\u6e38\u620f\u95e8\u6237", 88, 80, Graphics.HCENTER | Graphics.TOP);

			// logoImage is null if loadStrings failed; in that case only the text is drawn.
			if (logoImage != null) {
				graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		
				if (suspended) {
					fillScreen(graphics, 0);

					graphics.setColor(16777215);

					graphics.setFont(smallFont);

					graphics.drawString("\u4efb\u610f\u952e\u7ee7\u7eed", 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.TOP);
				} else {
					switch (screenState) {
					case 1:
						// State 1 only waits for Preferences.firstRun to be false. It then applies
						// the saved sound setting, starts the looping music if sound is on, and
						// moves to state 4. Otherwise it stays in state 1, where keyPressed
						// ignores keys.
						if (!Preferences.firstRun) {
							soundEnabled = Preferences.soundOn;

							bgMusic = new MidiPlayer("/back.mid", 0, -1);

							if (soundEnabled) {
								bgMusic.play();
							}

							startIntroBlink();

							idleCounter = 0;

							break;
						}

						break;

					case 4:
						drawPressAnyKey(graphics);

						break;

					// Sound toggle confirmation: the prompt depends on whether sound is currently
					// on. icons[2] and icons[1] mark the left and right soft keys.
					case 3:
						fillScreen(graphics, 0);

						graphics.setColor(16777215);

						graphics.setFont(smallFont);

						if (soundEnabled) {
							graphics.drawString("\u5173\u95ed\u58f0\u97f3\uff1f", 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.TOP);
						} else {
							graphics.drawString("\u5f00\u542f\u58f0\u97f3\uff1f", 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.TOP);
						}

						graphics.drawImage(icons[2], 0, 220, Graphics.LEFT | Graphics.BOTTOM);

						graphics.drawImage(icons[1], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);

						break;

					case 5:
						graphics.setColor(0);

						graphics.fillRect(0, 0, 176, 220);

						// The title image is dropped when a stage starts, so it is reloaded here
						// on return to the menu.
						if (titleImage == null) {
							titleImage = JewelFeverMIDlet.loadImage("title");
						}

						// The title image is hidden when the menu was opened from a running game.
						if (!menu.focused && titleImage != null) {
							graphics.drawImage(titleImage, 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.VCENTER);
						}

						menu.paint(graphics);

						if (menu.focused) {
							graphics.drawImage(icons[2], 0, 220, Graphics.LEFT | Graphics.BOTTOM);

							graphics.drawImage(icons[1], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
						}

						break;

					case 6:
						fillScreen(graphics, 0);

						drawOutlinedText(graphics, GameText.getText(9) + " "+ level, scoreFont);

						// Stage intro lasts just over 3000 ms of painted frames before play
						// starts.
						stageTimer += frameDelta;

						if (stageTimer > 3000L) {
							stageTimer = 0L;

							enterPlayState();
						}

						break;

					case 7:
						drawGameField(graphics);

						if (!paused) {
							graphics.drawImage(icons[9], 0, 220, Graphics.LEFT | Graphics.BOTTOM);

							graphics.drawImage(icons[10], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
						}

						break;

					case 8:
						drawGameField(graphics);

						if (!paused) {
							
							// End-of-game screen. After 3 seconds it opens the results screen
							// (state 12) if resultPanel reports a selection other than -1, and
							// otherwise returns to the title.
							drawOutlinedText(graphics, GameText.getText(10), messageFont);
							
							endTimer += frameDelta;

							if (endTimer > 3000L) {
								stageFinished = true;

								endTimer = 0L;

								if (resultPanel.getSelection() != -1) {
									screenState = 12;
								} else {
									menu.focused = false;

									showTitleMenu(0);
								}
							}
						}

						break;

					case 9:
						drawGameField(graphics);

						if (!paused) {

							
							// Level 50 shows a different message and then leads to state 11,
							// instead of starting the next stage.
							if (level == 50) {
								drawOutlinedText(graphics, GameText.getText(11), messageFont);
							} else {

								drawOutlinedText(graphics, GameText.getText(12), messageFont);
							}
							 

							levelTimer += frameDelta;

							if (levelTimer > 3000L) {
								levelTimer = 0L;

								if (level == 50) {
									enterBonusState();
								} else {
									// The drop interval shrinks by 20 ms per cleared level.
									// startStage keeps score and interval for any stage other than
									// 1.
									dropInterval = lastDropInterval-20;

									lastDropInterval = dropInterval;

									startStage(level + 1);
								}
							}
						}
						break;

					case 10:
						drawSelectionScreen(graphics);

						break;

					case 11:
						drawHelpScreen(graphics);

						break;

					case 12:
						fillScreen(graphics, 0);

						resultPanel.paint(graphics);

						graphics.drawImage(icons[2], 0, 220, Graphics.LEFT | Graphics.BOTTOM);

						graphics.drawImage(icons[1], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);

						break;

					case 13:
						fillScreen(graphics, 0);

						graphics.setColor(16777215);

						graphics.setFont(smallFont);

						graphics.drawString("\u786e\u5b9a\u9000\u51fa\uff1f", 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.TOP);

						graphics.drawImage(icons[2], 0, 220, Graphics.LEFT | Graphics.BOTTOM);

						graphics.drawImage(icons[1], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);

						break;

					case 14:
						fillScreen(graphics, 0);

						// The exit image is loaded on the first paint of state 14 and drawn from
						// the next paint onward.
						if (icons[11] == null) {
							icons[11] = JewelFeverMIDlet.loadImage("last");
						} else {
							graphics.drawImage(icons[11], 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.VCENTER);
						}

						graphics.drawImage(icons[2], 0, 220, Graphics.LEFT | Graphics.BOTTOM);

						graphics.drawImage(icons[12], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);

						break;

					case 16:
						fillScreen(graphics, 0);

						graphics.setColor(16777215);

						graphics.setFont(smallFont);

						graphics.drawString("\u8fd4\u5230\u4e3b\u83dc\u5355\uff1f", 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.TOP);

						graphics.drawImage(icons[2], 0, 220, Graphics.LEFT | Graphics.BOTTOM);

						graphics.drawImage(icons[1], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
					}
				}
			
	}

	/**
	 * Shared screen state read by paint and the key handlers: 1 start, 3 sound prompt, 4
	 * press-any-key, 5 menu, 6 stage intro, 7 play, 8 end of game, 9 level clear, 10 selection
	 * screen, 11 help image, 12 results, 13 exit prompt, 14 exit screen, 16 return-to-menu prompt.
	 */
	public static int screenState = 1;

	private static int getState() {
		return screenState;
	}

	/**
	 * Restarts the blink cycle visible, so the prompt appears on the first frame of state 4.
	 */
	private void startIntroBlink() {
		blinkTimer = 0L;

		blinkOn = true;

		screenState = 4;
	}

	private void drawPressAnyKey(Graphics graphics) {
		fillScreen(graphics, 0);

		if (blinkOn) {
			graphics.setFont(smallFont);

			graphics.setColor(16777215);

			// The text bottom sits one font height above the screen bottom.
			graphics.drawString(GameText.getText(13), 88, 220 - smallFont.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
		}

		blinkTimer += frameDelta;

		if (blinkTimer > 500L) {
			blinkOn = !blinkOn;

			blinkTimer = 0L;
		}
	}

	private void drawBlinkingMessage(Graphics graphics, String message, Font font) {
		if (blinkOn) {
			drawOutlinedText(graphics, message, font);
		}

		blinkTimer += frameDelta;

		if (blinkTimer > 500L) {
			blinkOn = !blinkOn;

			blinkTimer = 0L;
		}
	}

	/**
	 * Centers text on the 176x220 screen: a 100-pixel-wide string starts at x = (176 - 100) / 2 =
	 * 38.
	 */
	private static void drawOutlinedText(Graphics graphics, String text, Font font) {
		int textX = (176 - font.stringWidth(text)) / 2;

		int textY = (220 - font.getHeight()) / 2;

		graphics.setFont(font);

		graphics.setColor(64, 32, 0);

		// The dark copy is drawn first and the orange one a pixel right and down, giving a shadow.
		graphics.drawString(text, textX, textY, Graphics.LEFT | Graphics.TOP);

		graphics.setColor(255, 128, 0);

		graphics.drawString(text, textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP);
	}

	private void drawHelpScreen(Graphics graphics) {
		fillScreen(graphics, 0);

		graphics.drawImage(icons[8], 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.VCENTER);

		graphics.drawImage(icons[1], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void drawSelectionScreen(Graphics graphics) {
		fillScreen(graphics, 0);

		graphics.drawImage(icons[selectedIndex], 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.VCENTER);

		graphics.drawImage(icons[3], 0, 220, Graphics.LEFT | Graphics.BOTTOM);

		graphics.drawImage(icons[1], 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Resets the board for a stage. Score and drop speed are reset only for stage 1, so later
	 * stages carry them over. Ends in the stage intro (state 6).
	 */
	private void startStage(int stage) {
		int i, j;

		loadBackground();

		if (jewelImage == null) {
			jewelImage = JewelFeverMIDlet.loadImage("jewels");
		}

		// createInitialColumns replaces the preview jewels, so their colors are rolled again just
		// below.
		createInitialColumns();

		level = stage;

		paused = false;

		if (level == 1) {
			dropTimer = 0L;

			dropInterval = 1500;

			lastDropInterval = dropInterval;

			score = 0;
		}

		stageTimer = 0L;

		stageFinished = false;

		

		for (i = 0; i < 11; ++i) {
			for (j = 0; j < 6; ++j) {
				grid[i][j] = null;
			}
		}

		for (i = 0; i < 3; ++i) {
			fallingColumn[i] = null;
		}

		nextColumn[0].setColor(randomInt(nextColumn[0].colorCount - 1));

		nextColumn[1].setColor(randomInt(nextColumn[1].colorCount - 1));

		nextColumn[2].setColor(randomInt(nextColumn[2].colorCount - 1));

		while (nextColumn[0].getColor() == nextColumn[1].getColor() && nextColumn[1].getColor() == nextColumn[2].getColor()) {
			nextColumn[0].setColor(randomInt(nextColumn[0].colorCount - 1));
		}

		bonusUsed = false;

		occupiedCells = 0;

		columnLanded = false;

		landingCell = null;

		// Spawn column 3 of 0..5; spawnColumns places the new jewels there above the well.
		columnX = playArea.left + 51;

		spawnColumns();

		screenState = 6;
	}

	private void enterPlayState() {
		loadBackground();

		screenState = 7;
	}

	/**
	 * bound must be positive (zero throws ArithmeticException); for ordinary draws the result is
	 * 0..bound-1, for example 0..4 for bound 5.
	 */
	public final int randomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	public final void loadBackground() {
		if (background == null) {
			background = JewelFeverMIDlet.loadImage("bkg");
		}
	}

	/**
	 * Entered when a column cannot land inside the well: records the score and shows the
	 * end-of-game screen. Resetting lastTickTime keeps the next frameDelta short.
	 */
	private void showScoreResult() {
		loadBackground();

		resultPanel.setScore(score);

		resultPanel.recordScore();

		endTimer = 0L;

		this.lastTickTime = GameCanvas.getTimeOrZero();

		screenState = 8;
	}

	private void enterBonusState() {
		screenState = 11;
	}

	/**
	 * Records the score and shows the level-clear screen (state 9), whose timer then starts the
	 * next stage.
	 */
	private void showLevelResult() {
		resultPanel.setScore(score);

		resultPanel.recordScore();

		levelTimer = 0L;

		this.lastTickTime = GameCanvas.getTimeOrZero();

		screenState = 9;
	}

	/**
	 * Synchronized paint-time game step. It draws the field, finishes cleared cells, propagates a
	 * magic landing, and then either settles the grid or advances the drop timer. Score and level
	 * are drawn last with the digit sprite.
	 */
	private synchronized void drawGameField(Graphics graphics) {
		boolean flagMatched = false;

		boolean flagCleared = false;

		int cellCount = 0;

		int row;
		int col;

		fillScreen(graphics, 0);

		if (background == null) {
			background = JewelFeverMIDlet.loadImage("bkg");
		}

		graphics.drawImage(background, 176 / 2, 220 / 2, Graphics.HCENTER | Graphics.VCENTER);

		if (nextColumn[0] != null && nextColumn[1] != null && nextColumn[2] != null) {
			nextColumn[0].draw(graphics);

			nextColumn[1].draw(graphics);

			nextColumn[2].draw(graphics);
		}

		if (fallingColumn[0] != null && fallingColumn[1] != null && fallingColumn[2] != null) {
			fallingColumn[0].draw(graphics);

			fallingColumn[1].draw(graphics);

			fallingColumn[2].draw(graphics);
		}

		for (row = 0; row < 11; ++row) {
			for (col = 0; col < 6; ++col) {
				if (grid[row][col] != null) {
					// A finished cell scores a point and leaves the grid; after the pass,
					// settleCells lets the cells above it fall.
					if (grid[row][col].isFinished()) {
						++score;

						grid[row][col] = null;

						flagCleared = true;

						dropReady = false;
					} else {
						// Matched cells still animating block drops in this frame but are not
						// counted as occupied.
						if (grid[row][col].matched) {
							flagMatched = true;
						} else {
							++cellCount;

							// While landingCell is set, every unmatched cell that isMagic() or
							// shares its color is marked in this single pass.
							if (landingCell != null && (grid[row][col].isMagic() || grid[row][col].getColor() == landingCell.getColor())) {
								grid[row][col].matched = true;

								flagMatched = true;
							}
						}

						grid[row][col].update(frameDelta);

						grid[row][col].draw(graphics);
					}
				}
			}
		}

		occupiedCells = cellCount;

		// landingCell acts for a single pass only.
		landingCell = null;

		if (getState() == 7 && !paused) {
			if (flagCleared) {
				// Clearing takes priority: the drop timer does not advance in a frame where cells
				// were removed.
				settleCells();
			} else if (!flagMatched) {
				dropTimer += frameDelta;

				if (dropTimer > dropInterval) {
					
					
					
					// The level target is 30 points per level, so level 3 ends at 90. The drop
					// below still runs in the same tick.
					if (score >= level*30) {
						showLevelResult();
					}
					
					// A landed column is replaced only on the next timed drop, which gives clears
					// and settling time to run first.
					if (columnLanded) {
						spawnColumns();

						columnLanded = false;
					}

					dropReady = true;

					advanceFallingColumn();

					dropTimer = 0L;
				}
			}
		}

		// Level is drawn as 2 digits with a 1-pixel gap, and score as 5 digits with no gap.
		drawNumber(graphics, icons[0], offsetX + 132, offsetY + 41, 6, 9, 2, level, 1);

		drawNumber(graphics, icons[0], offsetX + 123, offsetY + 176, 6, 9, 5, score, 0);

		if (paused) {
			drawBlinkingMessage(graphics, GameText.getText(24), scoreFont);
		}
	}

	/**
	 * soundChoice 1 restarts the music when sound is on. Clearing background makes the next play
	 * screen reload it.
	 */
	public final void showTitleMenu(int soundChoice) {
		suspended = false;

		if (soundChoice == 1 && bgMusic != null && soundEnabled) {
			bgMusic.stop();

			bgMusic.play();
		}

		if (!menu.focused && titleImage == null) {
			titleImage = JewelFeverMIDlet.loadImage("title");
		}

		menu.reset();

		screenState = 5;

		background = null;
	}

	/**
	 * With menu.focused (the menu opened from play), item 0 resumes and items 1..3 open the
	 * selection, sound and return prompts. On the title menu, item 0 starts stage 1 and items 1..5
	 * open the results, selection, sound, help and exit screens.
	 */
	public final void handleMenuSelection(int item) {
		if (menu.focused) {
			switch (item) {
			case 0:
				loadBackground();

				screenState = 7;
				break;

			case 1:
				screenState = 10;

				break;

			case 2:
				screenState = 3;

				break;

			case 3:
				screenState = 16;

				break;

			}

		} else {
			switch (item) {
			case 0:
				// The title image is released once a game starts; state 5 reloads it.
				startStage(1);

				titleImage = null;

				break;

			case 1:
				menu.focused = false;

				screenState = 12;

				break;

			case 2:
				menu.focused = false;

				screenState = 10;

				break;

			case 3:
				menu.focused = false;

				screenState = 3;

				break;

			case 4:
				menu.focused = false;

				screenState = 11;

				break;

			case 5:
				menu.focused = false;

				screenState = 13;

				break;
			}

		}
	}

	public final void commandAction(Command command, Displayable screen) {
	}

	/**
	 * Play-state keys: each action has a negative code and a numeric key. -6 opens the in-game
	 * menu, which keeps the board intact.
	 */
	private void handleGameKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case KEY_NUM2:
			rotateColumn();

			break;

		case -3:
		case KEY_NUM4:
			moveColumnLeft();

			break;

		case -2:
		case KEY_NUM8:
			// The down key only advances when a timed drop has allowed it since the last cleared
			// cell.
			if (dropReady) {
				advanceFallingColumn();
			}

			break;

		case -4:
		case KEY_NUM6:
			moveColumnRight();

			break;

		case -5:
		case KEY_NUM5:
			rotateColumn();

			break;

		case -6:
			menu.focus();

			screenState = 5;

			background = null;

			break;

		case -7:
			// Pause flips on each press; keyReleased clears pauseKeyHeld when the key is let go.
			if (!pauseKeyHeld) {
				pauseKeyHeld = true;

				paused = !paused;

				if (paused) {
					blinkTimer = 0L;

					blinkOn = true;
				}
			} else {
				pauseKeyHeld = false;
			}
		}
	}

	public final void keyPressed(int keyCode) {
		
			// Any key resumes after suspension. resumeToTitle sends the resume to the menu, and
			// the music restarts from the beginning when sound is on.
			if (suspended) {
				if (resumeToTitle) {
					screenState = 5;

					resumeToTitle = false;
				}

				suspended = false;

				if (bgMusic != null && soundEnabled) {
					bgMusic.stop();

					bgMusic.play();
				}
			} else {
				switch (screenState) {
				case 1:
					return;
				case 3:
					if (!menu.focused) {
						// On the title-menu sound prompt, -6 and -5 toggle sound, and -7 returns
						// to the menu; from the in-game menu, -7 returns to play instead.
						if (keyCode == -6 || keyCode == -5) {
							soundEnabled = !soundEnabled;

							if (bgMusic != null) {
								if (soundEnabled) {
									bgMusic.play();
								} else {
									bgMusic.stop();
								}
							}
						} else if (keyCode == -7) {
							showTitleMenu(0);
						}
					} else if (keyCode == -6 || keyCode == -5) {
						soundEnabled = !soundEnabled;

						if (bgMusic != null) {
							if (soundEnabled) {
								bgMusic.play();
							} else {
								bgMusic.stop();
							}
						}
					} else if (keyCode == -7) {
						loadBackground();

						screenState = 7;
					}

					break;
				case 5:
					menu.handleKey(this, keyCode);

					break;
				case 7:
					handleGameKey(keyCode);

					break;
				case 10:
					if (menu.focused) {
						if (keyCode == -6) {
							++selectedIndex;
					
							// Alternates between icons 6 and 7: 6 becomes 7, and 7 becomes 8,
							// which is over 7, so it becomes 6.
							selectedIndex = selectedIndex > 7 ? 6 : 7;
						} else if (keyCode == -7) {
							selectedIndex = 6;

							loadBackground();

							screenState = 7;
						}
					} else if (keyCode == -6) {
						++selectedIndex;
						
						selectedIndex = selectedIndex > 7 ? 6 : 7;
					} else if (keyCode == -7) {
						selectedIndex = 6;

						showTitleMenu(0);
					}

					break;
				case 11:
					if (menu.focused) {
						loadBackground();

						screenState = 7;
					} else {
						showTitleMenu(0);
					}

					break;
				case 12:
					if (menu.focused) {
						if (stageFinished) {
							stageFinished = false;

							menu.focused = false;

							showTitleMenu(0);
						} else {
							loadBackground();

							screenState = 7;
						}
					} else {
						menu.focused = false;

						showTitleMenu(0);
					}

					break;
				case 13:
					switch (keyCode) {
					case -6:
						// Confirming exit closes the music for good before the exit screen.
						if (bgMusic != null) {
							bgMusic.stop();

							bgMusic.close();

							bgMusic = null;
						}

						screenState = 14;

						break;

					case -7:
						if (menu.focused) {
							loadBackground();

							screenState = 5;
						} else {
							showTitleMenu(0);
						}
					}
					break;

				case 14:
					switch (keyCode) {
					case -6:
						midlet.link();

						break;

					case -7:
						// run() polls this flag and quits on its next tick.
						midlet.m_bNeedExit = true;
					}

					break;
				case 16:
					switch (keyCode) {
					case -7:
						menu.focus();

						screenState = 5;

						break;

					case -6:
						menu.focused = false;

						if (titleImage == null) {
							titleImage = JewelFeverMIDlet.loadImage("title");
						}

						// Abandoning the game replaces the menu with a fresh, unfocused one, so
						// later screens take the title-menu paths.
						menu = new ScrollWheel(icons[4], icons[5]);

						showTitleMenu(0);
					}
					break;
				}
			}
		
	}

	/**
	 * Release of the key that ends state 4 saves preferences, loads icons, builds the menu and
	 * switches the display to screenManager.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode == -7) {
			pauseKeyHeld = false;
		}
		switch (screenState) {
	case 4:
		midlet.preferences.save();
		
		loadIcons();

		menu = new ScrollWheel(icons[4], icons[5]);

		display.setCurrent(screenManager);

		break;
		}
	}

	/**
	 * Creates the falling column from the preview colors and then rerolls the preview. The jewels
	 * stack one, two and three sizes above playArea.top, so the whole column starts above the
	 * well.
	 */
	private void spawnColumns() {
		Jewel spawned0 = new Jewel(this, jewelImage);

		Jewel spawned1 = new Jewel(this, jewelImage);

		Jewel spawned2 = new Jewel(this, jewelImage);

		spawned0.setPosition(columnX, playArea.top - spawned0.size * 3);

		spawned1.setPosition(columnX, playArea.top - spawned1.size * 2);

		spawned2.setPosition(columnX, playArea.top - spawned2.size);

		spawned0.setColor(nextColumn[0].getColor());

		spawned1.setColor(nextColumn[1].getColor());

		spawned2.setColor(nextColumn[2].getColor());

		// Once 50 or more cells are occupied, one preview per stage may use colorCount - 1, which
		// randomInt(colorCount - 1) cannot return. bonusUsed is reset only in startStage.
		if (occupiedCells >= 50 && !bonusUsed) {
			
			nextColumn[0].setColor(randomInt(nextColumn[0].colorCount));

			// If the first preview jewel is magic, the second avoids the last color index; if
			// neither of the first two is magic, the third is set to that last index outright.
			if (nextColumn[0].isMagic()) {
				nextColumn[1].setColor(randomInt(nextColumn[1].colorCount - 1));
			} else {
				nextColumn[1].setColor(randomInt(nextColumn[1].colorCount));
			}

			if (nextColumn[0].isMagic() || nextColumn[1].isMagic()) {
				nextColumn[2].setColor(randomInt(nextColumn[2].colorCount - 1));
			} else {
				nextColumn[2].setColor(nextColumn[2].colorCount - 1);
			}
			 
			bonusUsed = true;
		} else {

			nextColumn[0].setColor(randomInt(nextColumn[0].colorCount - 1));

			nextColumn[1].setColor(randomInt(nextColumn[1].colorCount - 1));

			nextColumn[2].setColor(randomInt(nextColumn[2].colorCount - 1));

			// Same all-equal reroll as in createInitialColumns, so a normal preview never has
			// three identical colors.
			while (nextColumn[0].getColor() == nextColumn[1].getColor() && nextColumn[1].getColor() == nextColumn[2].getColor()) {
				nextColumn[0].setColor(randomInt(nextColumn[0].colorCount - 1));
			}
		}
		
		
		fallingColumn[0] = spawned0;

		fallingColumn[1] = spawned1;

		fallingColumn[2] = spawned2;
	}

	/**
	 * One drop step. The bottom jewel moves first and the upper two follow; landing happens when
	 * the bottom jewel reaches the floor or an occupied cell.
	 */
	private void advanceFallingColumn() {
		int outside = 0;
		int bottom = 0;
		boolean landed0 = false;
		boolean landed1 = false;
		boolean landed2 = false;

		if (paused == true) {
			return;
		}

		if (fallingColumn[0] == null || fallingColumn[1] == null || fallingColumn[2] == null) {
			return;
		}

		// Next step would reach or pass the floor: the whole column is written into the grid at
		// its current cells.
		if ((bottom = fallingColumn[2].y + fallingColumn[2].getFallStep()) >= playArea.bottom) {
			setCell(fallingColumn[2].x, fallingColumn[2].y, fallingColumn[2]);

			setCell(fallingColumn[1].x, fallingColumn[1].y, fallingColumn[1]);

			setCell(fallingColumn[0].x, fallingColumn[0].y, fallingColumn[0]);

			landed0 = markMatches(fallingColumn[0]);

			landed1 = markMatches(fallingColumn[1]);

			landed2 = markMatches(fallingColumn[2]);

			columnLanded = true;

			return;
		}

		if (fallingColumn[2].released) {
			if (getCell(fallingColumn[2].x, bottom) != null) {
				setCell(fallingColumn[2].x, fallingColumn[2].y, fallingColumn[2]);

				outside = 0;

				// Jewels not yet released are left out of grid, and outside flags that one of them was
				// still outside.
				if (fallingColumn[1].released) {
					setCell(fallingColumn[1].x, fallingColumn[1].y, fallingColumn[1]);
				} else {
					outside = 1;
				}

				if (fallingColumn[0].released) {
					setCell(fallingColumn[0].x, fallingColumn[0].y, fallingColumn[0]);
				} else {
					outside = 1;
				}

				landed0 = markMatches(fallingColumn[0]);
				
				landed1 = markMatches(fallingColumn[1]);
	                                     
				landed2 = markMatches(fallingColumn[2]);

				// The column lands when any jewel matched, or when all three are inside and the
				// top one is below row 0. Every other case ends the game.
				if (!(outside != 0 || rowFromY(fallingColumn[0].y) == 0) || landed0 || landed1 || landed2) {
					
					if(rowFromY(fallingColumn[0].y) != 0 || landed0 || landed1 || landed2)
					{
					columnLanded = true;}
					else
					{
						showScoreResult();
					}
					
				} else {
					showScoreResult();
				}
				
				return;
			}
		} else if (getCell(fallingColumn[2].x, bottom) == null) {
			if (!fallingColumn[2].released) {
				fallingColumn[2].released = true;
			}
		}
		fallingColumn[2].setPosition(fallingColumn[2].x, bottom);

		// The upper jewels sit above the bottom one, so these floor checks only stop a step that
		// would leave the well.
		if ((bottom = fallingColumn[1].y + fallingColumn[1].getFallStep()) >= playArea.bottom) {
			return;
		}
		// Upper jewels are released as they cross playArea.top, so jewels still above the well are
		// excluded from grid writes and match checks.
		if (bottom >= playArea.top && !fallingColumn[1].released) {
			fallingColumn[1].released = true;
		}
		fallingColumn[1].setPosition(fallingColumn[1].x, bottom);

		if ((bottom = fallingColumn[0].y + fallingColumn[0].getFallStep()) >= playArea.bottom) {
			return;
		}

		if (bottom >= playArea.top) {
			if (!fallingColumn[0].released) {
				fallingColumn[0].released = true;
			}
		}
		fallingColumn[0].setPosition(fallingColumn[0].x, bottom);
	}

	/**
	 * Marks every three-in-a-row near jewel. It returns true if one was found, or if jewel
	 * isMagic() with a cell below it, which sets landingCell for drawGameField. Null and
	 * unreleased jewels are ignored.
	 */
	private boolean markMatches(Jewel jewel) {
		int row = 0;
		int col = 0;
		int maxRow = 0;
		int maxCol = 0;
		int centerRow = 0;
		int centerCol = 0;
		boolean matchFound = false;

		if (jewel == null)
			return false;
		if (!jewel.released) {
			return false;
		}

		// A magic jewel in the floor row has no cell below it, and it counts as a match only when
		// it is above the floor.
		if (jewel.isMagic()) {
			if (jewel.y + jewel.getFallStep() >= playArea.bottom) {
				landingCell = null;
			} else {
				landingCell = getCell(jewel.x, jewel.y + jewel.getFallStep());

				matchFound = true;
			}
		}

		row = rowFromY(jewel.y);

		// The horizontal window is two columns either side of jewel's, clamped to 0..5. For column
		// 1 that covers columns 0..3, with triples starting at 0 and 1.
		col = columnFromX(jewel.x) - 2;

		if (col < 0) {
			col = 0;
		}
		maxCol = columnFromX(jewel.x) + 2;

		if (maxCol >= 6) {
			maxCol = 5;
		}
		for (int c = col; c <= maxCol - 2; ++c) {
			if (grid[row][c] == null || grid[row][c + 1] == null || grid[row][c + 2] == null || grid[row][c].getColor() != grid[row][c + 1].getColor() || grid[row][c + 1].getColor() != grid[row][c + 2].getColor())
				continue;
			if (!grid[row][c].matched) {
				grid[row][c].matched = true;
			}
			if (!grid[row][c + 1].matched) {
				grid[row][c + 1].matched = true;
			}
			if (!grid[row][c + 2].matched) {
				grid[row][c + 2].matched = true;
			}
			matchFound = true;
		}

		// Vertical check: with maxRow = row + 2, the loop tests only the triple starting at the
		// jewel's row and going down. At row 9 the clamp gives maxRow 10, so nothing is tested.
		centerRow = rowFromY(jewel.y);

		if (centerRow < 0) {
			centerRow = 0;
		}
		maxRow = rowFromY(jewel.y) + 2;

		if (maxRow >= 11) {
			maxRow = 10;
		}
		centerCol = columnFromX(jewel.x);
		for (int r = centerRow; r <= maxRow - 2; ++r) {
			if (grid[r][centerCol] == null || grid[r + 1][centerCol] == null || grid[r + 2][centerCol] == null || grid[r][centerCol].getColor() != grid[r + 1][centerCol].getColor() || grid[r + 1][centerCol].getColor() != grid[r + 2][centerCol].getColor())
				continue;
			if (!grid[r][centerCol].matched) {
				grid[r][centerCol].matched = true;
			}
			if (!grid[r + 1][centerCol].matched) {
				grid[r + 1][centerCol].matched = true;
			}
			if (!grid[r + 2][centerCol].matched) {
				grid[r + 2][centerCol].matched = true;
			}
			matchFound = true;
		}

		// Diagonal windows cover rows row-2..row+2 and columns col-2..col+2, both clamped to the
		// grid. A jewel at row 1, column 0 tests down-right triples starting at rows 0..1, column
		// 0.
		centerRow = rowFromY(jewel.y) - 2;

		if (centerRow < 0) {
			centerRow = 0;
		}
		maxRow = rowFromY(jewel.y) + 2;

		if (maxRow >= 11) {
			maxRow = 10;
		}
		centerCol = columnFromX(jewel.x) - 2;

		if (centerCol < 0) {
			centerCol = 0;
		}
		maxCol = columnFromX(jewel.x) + 2;

		if (maxCol >= 6) {
			maxCol = 5;
		}
		for (int r = centerRow; r <= maxRow - 2; ++r) {
			for (int c = centerCol; c <= maxCol - 2; ++c) {
				if (grid[r][c] == null || grid[r + 1][c + 1] == null || grid[r + 2][c + 2] == null || grid[r][c].getColor() != grid[r + 1][c + 1].getColor() || grid[r + 1][c + 1].getColor() != grid[r + 2][c + 2].getColor())
					continue;
				if (!grid[r][c].matched) {
					grid[r][c].matched = true;
				}
				if (!grid[r + 1][c + 1].matched) {
					grid[r + 1][c + 1].matched = true;
				}
				if (!grid[r + 2][c + 2].matched) {
					grid[r + 2][c + 2].matched = true;
				}
				matchFound = true;
			}
		}

		// Anti-diagonal pass: it starts at the right column and steps down and left within the
		// same window.
		for (int r = centerRow; r <= maxRow - 2; ++r) {
			for (int c = maxCol; c >= centerCol + 2; --c) {
				if (grid[r][c] == null || grid[r + 1][c - 1] == null || grid[r + 2][c - 2] == null || grid[r][c].getColor() != grid[r + 1][c - 1].getColor() || grid[r + 1][c - 1].getColor() != grid[r + 2][c - 2].getColor())
					continue;
				if (!grid[r][c].matched) {
					grid[r][c].matched = true;
				}
				if (!grid[r + 1][c - 1].matched) {
					grid[r + 1][c - 1].matched = true;
				}
				if (!grid[r + 2][c - 2].matched) {
					grid[r + 2][c - 2].matched = true;
				}
				matchFound = true;
			}
		}

		return matchFound;
	}

	/**
	 * Drops jewel cell by cell while the next cell is inside the well and empty, clearing each
	 * cell it leaves. It returns jewel so the result can go straight into markMatches.
	 */
	private Jewel fallToBottom(Jewel jewel) {
		int nextY = 0;

		while ((nextY = jewel.y + jewel.getFallStep()) < playArea.bottom && getCell(jewel.x, nextY) == null) {
			setCell(jewel.x, jewel.y, null);

			jewel.setPosition(jewel.x, nextY);
		}

		setCell(jewel.x, jewel.y, jewel);

		return jewel;
	}

	/**
	 * Scans from the bottom row up, so lower jewels fall before the ones resting on them. Matched
	 * jewels, which are still animating, and unreleased ones are left in place.
	 */
	private void settleCells() {
		int row = 0;
		int col = 0;

		for (row = 10; row >= 0; --row) {
			for (col = 0; col < 6; ++col) {
				if (grid[row][col] != null && !grid[row][col].matched && grid[row][col].released) {
					markMatches(fallToBottom(grid[row][col]));
				}
			}
		}
	}

	/**
	 * Moves all three jewels one column left, checking only the bottom jewel's target cell, and
	 * only after that jewel has entered the well.
	 */
	private void moveColumnLeft() {
		int nextX = 0;

		if (paused == true) {
			return;
		}
		if (columnLanded == true) {
			return;
		}

		if (fallingColumn[0] == null || fallingColumn[1] == null || fallingColumn[2] == null) {
			return;
		}

		if (fallingColumn[2].released && (nextX = fallingColumn[2].x - fallingColumn[2].getWidth()) >= playArea.left && nextX < playArea.right && getCell(nextX, fallingColumn[2].y) == null) {
			fallingColumn[2].setPosition(nextX, fallingColumn[2].y);

			fallingColumn[1].setPosition(nextX, fallingColumn[1].y);

			fallingColumn[0].setPosition(nextX, fallingColumn[0].y);
		}
	}

	private void moveColumnRight() {
		int nextX = 0;

		if (paused == true) {
			return;
		}
		if (columnLanded == true) {
			return;
		}

		if (fallingColumn[0] == null || fallingColumn[1] == null || fallingColumn[2] == null) {
			return;
		}

		if (fallingColumn[2].released && (nextX = fallingColumn[2].x + fallingColumn[2].getWidth()) >= playArea.left && nextX < playArea.right && getCell(nextX, fallingColumn[2].y) == null) {
			fallingColumn[2].setPosition(nextX, fallingColumn[2].y);

			fallingColumn[1].setPosition(nextX, fallingColumn[1].y);

			fallingColumn[0].setPosition(nextX, fallingColumn[0].y);
		}
	}

	/**
	 * Cycles colors one place upward: top, middle and bottom colors A, B, C become B, C, A.
	 */
	private void rotateColumn() {
		int savedColor = 0;

		if (paused == true) {
			return;
		}
		if (columnLanded == true) {
			return;
		}
		savedColor = fallingColumn[0].getColor();

		fallingColumn[0].setColor(fallingColumn[1].getColor());

		fallingColumn[1].setColor(fallingColumn[2].getColor());

		fallingColumn[2].setColor(savedColor);
	}

	/**
	 * 17-pixel columns: x = left + 51 gives 3. Division truncates toward zero, so x = left - 5
	 * gives 0.
	 */
	private int columnFromX(int x) {
		return (x - playArea.left) / 17;
	}

	private int rowFromY(int y) {
		return (y - playArea.top) / 17;
	}

	/**
	 * No bounds check: x and y must fall inside the 11x6 grid, or the array access throws.
	 */
	private Jewel getCell(int x, int y) {
		int col = 0;
		int row = 0;

		col = columnFromX(x);

		row = rowFromY(y);

		return grid[row][col];
	}

	private void setCell(int x, int y, Jewel jewel) {
		int col = 0;
		int row = 0;

		col = columnFromX(x);

		row = rowFromY(y);

		grid[row][col] = jewel;
	}

	/**
	 * Loads icons 0..10 by number, leaves 11 for the exit screen to load on demand, and loads the
	 * exit icon into 12.
	 */
	private void loadIcons() {
		int i;

		icons = new Image[13];
		for (i = 0; i < icons.length - 2; ++i) {
			icons[i] = JewelFeverMIDlet.loadImage("" + i);
		}
		icons[11] = null;

		icons[12] = JewelFeverMIDlet.loadImage("exit");

		titleImage = JewelFeverMIDlet.loadImage("title");
	}

	/**
	 * sprite is a horizontal strip of digits. Each digit is drawn through a one-cell clip, with
	 * the strip shifted left by digit * cellWidth.
	 */
	private static void drawNumber(Graphics graphics, Image sprite, int x, int y, int cellWidth, int cellHeight, int digitCount, int value, int padding) {
		int divisor;

		// divisor becomes 10^digitCount. For 123 with 5 digits the divisor starts at 100000,
		// giving digits 0,0,1,2,3; values with more digits show only their low digits.
		divisor = 10;
		for (int i = 0; i < digitCount - 1; ++i) {
			divisor *= 10;
		}
		for (int i = 0; i < digitCount; ++i) {
			graphics.setClip(x + i * cellWidth + i * padding, y, cellWidth, cellHeight);

			graphics.drawImage(sprite, x + i * cellWidth - cellWidth * (value % divisor / (divisor / 10)) + i * padding, y, Graphics.LEFT | Graphics.TOP);

			divisor /= 10;
		}
		// Restores the full-screen clip for later drawing.
		graphics.setClip(0, 0, 176, 220);
	}

	private void releaseResources() {
		if (icons != null) {
			for (int i = 0; i < icons.length; ++i) {
				icons[i] = null;
			}

			icons = null;
		}

		if (bgMusic != null) {
			bgMusic.stop();

			bgMusic.close();

			bgMusic = null;
		}
	}

	/**
	 * Maps numeric keys onto the negative codes used in play (2 to -1, 4 to -3, 5 to -5, 6 to -4,
	 * 8 to -2). It passes -1..-7 through and returns 0 for any other code.
	 */
	public static int normalizeKey(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return -1;

		case KEY_NUM4:
			return -3;

		case KEY_NUM5:
			return -5;

		case KEY_NUM6:
			return -4;

		case KEY_NUM8:
			return -2;

			
		case -1:
			return -1;

		case -2:
			return -2;

		case -3:
			return -3;

		case -4:
			return -4;

		case -5:
			return -5;

		case -6:
			return -6;

		case -7:
			return -7;
			
		}

		return 0;
	}

	public final void showNotify() {
		repaintPending = true;
	}

	/**
	 * While licenseState is 1, the first hide only advances it to 2. Later hides suspend the game
	 * and stop the music.
	 */
	public final void hideNotify() {
		
				if (licenseState == 1) {
					licenseState ++;
					return;
				}
				repaintPending = true;

				suspended = true;

				if (bgMusic != null && soundEnabled) {
					bgMusic.stop();
				}
			}
		
	
	private final byte[] rc4Box = new byte[256];
	
	private int rc4I, rc4J;
	
	private int hashA, hashB, hashC, hashD, hashE;
	
	private long hashByteCount;
	
	private int hashBufferLength;
	
	private byte[] hashBuffer;
	
	private int[] hashWords;

	/**
	 * RC4-style key schedule: an identity permutation is shuffled by key bytes used cyclically,
	 * then both stream indices are reset.
	 */
	private void initRc4(byte[] key) {
		byte[] box = rc4Box;
		int keyLen = key.length;
		int i, j, k;

		for (i = 0; i < 256; i++) {
			box[i] = (byte) i;
		}

		j = 0;
		for (i = 0; i < 256; i++) {
			j = (j + box[i] + key[i % keyLen]) & 0xFF;
			k = box[i];
			box[i] = box[j];
			box[j] = (byte) k;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Folds the platform-encoded bytes from last to first: value = value * 147 ^ byte, starting at
	 * 147. One byte b gives 21609 ^ b.
	 */
	private static final int hashString(String str) {
	    byte[] bytes = str.getBytes();
	    int value = 147;
	    try {
	        for (int i = bytes.length; i > 0; i--) {
	            value = value * 147 ^ bytes[i - 1];
	        }
	    } catch (Exception e) {}
	    return value;
	}

	/**
	 * Returns 0 until the splash has finished.
	 */
	public static long getTimeOrZero() {
		if (licenseState >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Compares a stored constant with hashString(decodedStrings[1]) - elapsedMs. After a full
	 * splash, elapsedMs ends at exactly 2048, because 2048 is a multiple of 64.
	 */
	public static boolean isTamperedString1() {
        return checkValue1 != GameCanvas.hashString(decodedStrings[1]) - elapsedMs;
    }
	
	public static boolean isTamperedString6() {
        return checkValue6 != GameCanvas.hashString(decodedStrings[6]) - elapsedMs;
    }

    public static boolean isTamperedString18() {
        return checkValue18 != GameCanvas.hashString(decodedStrings[18]) - elapsedMs;
    }

	/**
	 * Returns null during the splash. With an owner it uses that class's loader. Without one it
	 * adds a leading slash, so the name resolves from the root.
	 */
	public static InputStream openResource(Class owner, String name) {
		if (licenseState >= 1) {
			if (owner != null) {
		        return owner.getResourceAsStream(name);
		    }
		    String resourceName = name;
		    if (!resourceName.startsWith("/")) {
		        resourceName = "/" + resourceName;
		    }
		    return "".getClass().getResourceAsStream(resourceName);
		}
		return null;
	}

	/**
	 * 0 during the splash, 1 after it, and 2 after the next hideNotify. It selects the splash
	 * branches and gates time, resources and the current displayable.
	 */
	private static int licenseState = 0;
	
    /**
     * Returns null while nothing is current or while the splash is active.
     */
    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(hostMidlet).getCurrent() == null ? null : licenseState < 1 ? null : Display.getDisplay(hostMidlet).getCurrent();
    }

    private void advanceLicenseState() {
        ++licenseState;
    }
	
	/**
	 * Big-endian read: bytes 0, 0, 1, 2 give 258.
	 */
	private static int readInt(byte[] data, int off) {
		return (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16 | (data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
	}

	/**
	 * Fixed-size buffer filled once by the static initializer; loadStrings replaces it with the
	 * decrypted bytes and then drops it.
	 */
	private static byte[] data = new byte[3213];

	// Reads the encrypted splash resource bundled with the application.
	static {
		try {
			InputStream resourceStream = "".getClass().getResourceAsStream("/_bb");
			// A single read call stores whatever the stream delivers. A missing resource throws,
			// and the exception is swallowed.
			resourceStream.read(data);
			resourceStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The layout is 8 header bytes, then a ciphertext that decrypts to two size words, the payload
	 * and a 20-byte SHA-1 digest. The RC4 key is SHA-1(header bytes 1..7 + key), and the digest
	 * covers the header plus everything decrypted before it.
	 */
	private byte[] decryptData(byte[] key, byte[] data) {
		int length = data.length;
		if (length >= 36 && data[0] == formatVersion) {
			sha1Init();
			sha1Update(data, 1, 7);
			sha1Update(key, 0, key.length);
			byte[] hash1 = sha1Digest();
			initRc4(hash1);
			byte[] step2 = new byte[length - 8];
			rc4Crypt(data, 8, step2, 0, length - 8);
			sha1Init();
			sha1Update(data, 0, 8);
			sha1Update(step2, 0, length - 28);
			byte[] hash3 = sha1Digest();
			for (int i = 0; i < 20; ++i) {
				// Any digest byte mismatch rejects the input with IllegalArgumentException.
				if (hash3[i] != step2[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			int size1 = readInt(step2, 0);
			int size2 = readInt(step2, 4);
			byte[] result = new byte[size1];
			// The second size word must be -1. The payload is the decrypted data after the two
			// size words, length - 36 bytes, where 36 = 8 header + 8 size + 20 digest; it must fit
			// within size1.
			if (size2 == -1) {
				System.arraycopy(step2, 8, result, 0, length - 36);
				return result;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Joins the first 8 bytes of two decoded strings into a 16-byte key. Any failure returns null,
	 * which loadStrings turns into an exception.
	 */
	private byte[] decryptResource() {
		try {
			byte[] k1 = decodeString("e7e<8a?f").getBytes();
			byte[] k2 = decodeString("e9b6bgee").getBytes();
			byte[] key = new byte[16];
			System.arraycopy(k1, 0, key, 0, 8);
			System.arraycopy(k2, 0, key, 8, 8);
			return decryptData(key, data);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The decrypted block starts with 20 big-endian ints, stored as decimal strings in
	 * decodedStrings and occupying bytes 0..79. The image data follows at offset 80.
	 */
	private void loadStrings() {

		try {
			data = decryptResource();
			int offset = 0;
			for (int i = 0; i < decodedStrings.length; ++i) {
				int length = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
				decodedStrings[i] = "" + length;
				offset += 4;
			}
			logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (logoImage == null) {
				hostMidlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			// Without the splash data the MIDlet is destroyed.
			hostMidlet.notifyDestroyed();
		}
	}

	/**
	 * Each char becomes (char - 1) XOR its index: char 100 at index 2 gives 99 ^ 2 = 97.
	 */
	private String decodeString(String str) {
		char[] chars = new char[str.length()];
		str.getChars(0, str.length(), chars, 0);
		char xorKey = 0;
		for (int i = 0; i < chars.length; ++i) {
			chars[i] = (char) ((chars[i] - 1) ^ xorKey++);
		}
		return new String(chars);
	}

	/**
	 * Stream step: each output byte is an input byte XORed with the next keystream byte. Indices
	 * persist between calls, so consecutive calls continue one stream.
	 */
	private void rc4Crypt(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		byte[] box = rc4Box;
		int i = rc4I;
		int j = rc4J;

		for (int a = 0; a < length; a++) {
			i = (i + 1) & 0xff;
			j = (j + box[i]) & 0xff;
			int t = box[i];
			box[i] = box[j];
			box[j] = (byte) t;

			int k = box[(box[i] + box[j]) & 0xff];
			dest[destPos + a] = (byte) (src[srcPos + a] ^ k);

		}

		rc4I = i;
		rc4J = j;
	}

	/**
	 * Resets the hash state and buffers. It must precede each hash, because sha1Finish releases
	 * the buffers.
	 */
	private final void sha1Init() {
		hashA = 0x67452301;
		hashB = 0xefcdab89;
		hashC = 0x98badcfe;
		hashD = 0x10325476;
		hashE = 0;

		hashByteCount = 0L;
		hashBufferLength = 0;
		// This assignment replaces the 0 above as the fifth starting word.
		hashE = 0xC3D2E1F0;
		hashBuffer = new byte[64];
		hashWords = new int[80];
	}

	private static void writeInt(byte[] dest, int offset, int value) {
		dest[offset] = (byte) (value >>> 24);
		dest[offset + 1] = (byte) (value >>> 16);
		dest[offset + 2] = (byte) (value >>> 8);
		dest[offset + 3] = (byte) (value);
	}

	/**
	 * Compresses one 64-byte block: 16 big-endian words are expanded to 80, then four 20-step
	 * rounds run. The negative round constants are the same 32-bit values as the standard ones
	 * written unsigned.
	 */
	private void sha1Block(byte[] data, int offset) {
		int a, b, c, d, e, i, t;
		int[] w = hashWords;
		for (i = 0; i < 16; i++) {
			w[i] = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
			offset += 4;
		}

		for (i = 16; i < 80; i++) {
			t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = (t << 1) | (t >>> 31);
		}

		a = this.hashA;
		b = this.hashB;
		c = this.hashC;
		d = this.hashD;
		e = this.hashE;

		for (i = 0; i < 20; i++) {
			t = (a << 5) | (a >>> 27);
			t += (b & c) | (~b & d);
			t += e + w[i] + 0x5A827999;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}

		for (i = 20; i < 40; i++) {
			t = (a << 5) | (a >>> 27);
			t += b ^ c ^ d;
			t += e + w[i] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}

		for (i = 40; i < 60; i++) {
			t = (a << 5) | (a >>> 27);
			t += (b & c) | (b & d) | (c & d);
			t += e + w[i] - 0x70E44324;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}

		for (i = 60; i < 80; i++) {
			t = (a << 5) | (a >>> 27);
			t += b ^ c ^ d;
			t += e + w[i] - 0x359D3E2A;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}

		this.hashA += a;
		this.hashB += b;
		// Grows by 512 per block, so it counts bits, which is how sha1Finish adds the buffered
		// bytes times 8.
		this.hashByteCount += 512;
		this.hashC += c;
		this.hashD += d;
		this.hashE += e;

	}

	/**
	 * Pads with 0x80 and zeros to byte 56, then appends the 64-bit bit length. If more than 55
	 * bytes were buffered, the padding spills into an extra block. Later calls skip padding and
	 * only write out the state.
	 */
	private final void sha1Finish(byte[] result, int offset) {
		byte[] buf = hashBuffer;
		int idx = hashBufferLength;

		if (buf != null) {
			int totalBits = idx << 3;
			long lengthInBits = hashByteCount + totalBits;
			buf[idx++] = (byte) 0x80;
			if (idx > 56) {
				while (idx < 64) {
					buf[idx++] = 0;
				}
				sha1Block(buf, 0);
				idx = 0;
			}
			while (idx < 56) {
				buf[idx++] = 0;
			}
			writeInt(buf, 56, (int) (lengthInBits >> 32));
			writeInt(buf, 60, (int) lengthInBits);
			sha1Block(buf, 0);
			hashBuffer = null;
			hashWords = null;
		}
		writeInt(result, offset, hashA);
		writeInt(result, offset + 4, hashB);
		writeInt(result, offset + 8, hashC);
		writeInt(result, offset + 12, hashD);
		writeInt(result, offset + 16, hashE);
	}

	private final byte[] sha1Digest() {
		byte[] tmp = new byte[20];
		sha1Finish(tmp, 0);
		return tmp;
	}

	/**
	 * First tops up a partly filled buffer. If the input completes it, that block is hashed, then
	 * whole 64-byte blocks are hashed straight from data. With 7 bytes buffered, 10 more bytes
	 * simply make 17 buffered.
	 */
	private final void sha1Update(byte[] data, int offset, int length) {
		if (hashBufferLength > 0) {
			int offs = 64 - hashBufferLength;
			if (length >= offs) {
				System.arraycopy(data, offset, hashBuffer, hashBufferLength, offs);
				sha1Block(hashBuffer, 0);
				hashBufferLength = 0;
				offset += offs;
				length -= offs;
			}
		}

		while (length >= 64) {
			sha1Block(data, offset);
			offset += 64;
			length -= 64;
		}

		System.arraycopy(data, offset, hashBuffer, hashBufferLength, length);
		hashBufferLength += length;
	}

	/**
	 * The first byte of the encrypted resource must equal this value.
	 */
	private byte formatVersion = 2;

	private static String[] decodedStrings = new String[20];

	/**
	 * Draws black copies one pixel up, down, left and right, then white text on top, giving a
	 * 1-pixel outline.
	 */
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0);
		g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(16777215);
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	private void updateSplash() {
	}

    /**
     * Splash-phase constructor: 64 ms frames for 2048 ms, which is 32 frames. It decrypts the
     * splash data and makes this canvas current.
     */
    public GameCanvas(MIDlet host, int width, int height) {
        frameDelayMs = 64;
        durationMs = 2048L;
        elapsedMs = 0L;

        hostMidlet = host;

        loadStrings();

        this.setFullScreenMode(true);

        Display.getDisplay(hostMidlet).setCurrent((Displayable) this);

        }
	
    
    /**
     * Runs run() on a new thread without setting gameThread; the splash branch does not check
     * gameThread.
     */
    public void startThread() {
		new Thread(this).start();
	}
    
    /**
     * Frees the host's audio and images when the splash ends; host must be a JewelFeverMIDlet or
     * the cast fails.
     */
    public void shutdownGame() throws Exception {
        ((JewelFeverMIDlet) hostMidlet).releaseAudio();
        ((JewelFeverMIDlet) hostMidlet).releaseImages();
    }

	private static long checkValue1 = -72193853;
	private static int checkValue6 = -779149751;
	private static int checkValue18 = -136150828;

}
