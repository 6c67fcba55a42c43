/*
 * Runs a card game on a full-screen MIDP canvas. A thread ticks every 50 ms, updating the current
 * screen and then repainting it. keyPressed only latches flags, which the next tick reads and
 * clears. The constructor loads the string table from /strings.txt and the saved records from the
 * record store, and refreshRecords writes those records back. The menu builds a PatienceBoard into
 * state and hands it the card images; the public helpers here (labels, text measuring and
 * wrapping, drawing, records, random numbers) serve the screens. setScreen clears every latched
 * key, so a press never carries into the next screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the game: its loop thread, the keys, the
 * screens (main menu, a deal, help), the resources, text and records.
 */
public final class MainCanvas extends Canvas implements Runnable {

	/**
	 * Screen ids, as passed to setScreen and held in screen.
	 */
	static final int MENU_SCREEN = 8;
	static final int HELP_SCREEN = 9;
	static final int GAME_SCREEN = 11;
	/**
	 * Ids into the string table read from /strings.txt.
	 */
	private static final int TITLE_STRING = 0;
	private static final int NEW_GAME_STRING = 1;
	private static final int HELP_TITLE_STRING = 2;
	private static final int EXIT_STRING = 3;
	/** The menu items, by their string ids, in the order shown. */
	private static final int[] MENU_ITEMS = { NEW_GAME_STRING, HELP_TITLE_STRING, EXIT_STRING };
	private static final int MENU_STRING = 4;
	private static final int BACK_STRING = 5;
	private static final int OK_STRING = 6;
	private static final int HELP_STRING = 7;
	/**
	 * All records are kept as one record, id 1, in this store.
	 */
	private static final String RECORD_STORE = "patience";

	boolean started;
	/**
	 * Set when Exit is chosen; it ends the loop in run.
	 */
	boolean destroyRequested;
	/**
	 * The sound that hideNotify stops and showNotify plays again.
	 */
	SoundPlayer activeSound;
	/**
	 * The deal in play; updateMenu builds it before setScreen(GAME_SCREEN), which needs it.
	 */
	PatienceBoard state;

	int screenWidth;
	int screenHeight;
	int whiteColor = 0xFFFFFF;
	int redColor = 0xCC0000;
	int deckColor = 0x005000;
	private int backColor = 0x006A00;
	int lineHeight;
	/**
	 * Incremented once per loop tick; Host.ticks waits on it to count ticks.
	 */
	int frameCounter;
	int animationTick;

	/**
	 * Latched by keyPressed and cleared only by the code that handles them or by setScreen. The go
	 * flags come from game actions, the alt flags from the number keys 2, 8, 4, 6 and 5.
	 */
	boolean goUpKeyPressed;
	boolean goDownKeyPressed;
	boolean goLeftKeyPressed;
	boolean goRightKeyPressed;
	boolean enterKeyPressed;
	boolean altUpKeyPressed;
	boolean altDownKeyPressed;
	boolean altLeftKeyPressed;
	boolean altRightKeyPressed;
	boolean altFireKeyPressed;
	/**
	 * Set by the number keys 1, 0 and 3.
	 */
	boolean takeStackKeyPressed;
	boolean cancelKeyPressed;
	boolean foundationKeyPressed;
	/** Held while the up/down key is down: read by ScrollingText. */
	boolean upPressed;
	/**
	 * Unlike the latched flags, these stay set only until any key is released.
	 */
	boolean downPressed;
	boolean altUp;
	boolean altDown;

	/** Saved records: 5 set once a picture is reached, 12 the picture reached, 19 the number of pictures, 60.. recordTimes. */
	int[] records = new int[61];
	/** 0: deals played. */
	int[] recordTimes = new int[1];
	String[] pictureNames = { "P1", "P2", "P3" };

	private MIDlet midlet;
	/**
	 * The current screen id; run and paint switch on it.
	 */
	private int screen;
	private int menuIndex;
	/**
	 * -1 draws no label.
	 */
	private int leftLabel = -1;
	private int centreLabel = -1;
	/** The left soft key leads back to the main menu. */
	private boolean leftLeadsToMenu;
	private boolean hidden;
	private Random random = new Random();
	/**
	 * Only font 0 exists, so every font index passed in must be 0.
	 */
	private Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
	/** The string table: line "n=text" of /strings.txt is string n. */
	private String[] strings = new String[256];
	/**
	 * Each image is /name.png from the jar, or null when absent; these loads run before the
	 * constructor body.
	 */
	private Image cardImage = loadImage("CA");
	private Image suitImage = loadImage("SU");
	private Image rankImage = loadImage("RA");
	private Image foundationImage = loadImage("FO");
	private Image handImage = loadImage("HA");
	private Image handBackImage = loadImage("HB");
	private Image handFrontImage = loadImage("HF");
	private Image flipImage = loadImage("FL");
	private ScrollingText helpText;
	private SoundPlayer music;

	public MainCanvas() {
		lineHeight = fonts[0].getHeight();
		try {
			// Each line "n=text" sets strings[n], so "3=Exit" gives strings[3] = "Exit". A line
			// with no '=', or one that starts with '=', is skipped. An exception, such as a
			// missing file or an index that does not parse, ends the reading and keeps the strings
			// read so far.
			DataReader table = new DataReader(getClass().getResourceAsStream("/strings.txt"));
			String text = new String(table.data, 0, table.length, "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				int equals = text.indexOf('=', start);
				if (equals > start && equals < end) {
					strings[Integer.parseInt(text.substring(start, equals))] = text.substring(equals + 1, end);
				}
				start = end + 1;
			}
		} catch (Exception e) {
		}
		try {
			// Opened without create, so when no store exists yet this throws and every record
			// stays 0.
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			for (int i = 0; i < records.length; i++) {
				records[i] = in.readInt();
			}
		} catch (Exception e) {
		}
		// recordTimes mirrors records from index 60 on.
		for (int i = 0; i < recordTimes.length; i++) {
			recordTimes[i] = records[60 + i];
		}
		// Set after loading, so it always holds the current number of pictures, not the saved one.
		records[19] = pictureNames.length;
		music = new SoundPlayer(this, "/music.mid");
	}

	public void setMidlet(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Shows the canvas; at the first start also full screen, the main menu and the loop thread. */
	public void setRunning(boolean starting) {
		// Later starts only show the canvas again; the menu and the thread are created just once,
		// when starting is true.
		Display.getDisplay(midlet).setCurrent(this);
		if (starting) {
			started = true;
			setFullScreenMode(true);
			// Read after full screen is set, so the sizes cover the whole display.
			screenWidth = getWidth();
			screenHeight = getHeight();
			setScreen(MENU_SCREEN);
			new Thread(this).start();
		}
	}

	/** The loop: 20 ticks a second. */
	public void run() {
		while (!destroyRequested) {
			long tickStart = System.currentTimeMillis();
			frameCounter++;
			animationTick++;
			if (screen == GAME_SCREEN) {
				state.updateGame();
			} else if (screen == HELP_SCREEN) {
				helpText.update();
				// Fire leaves help here; the left soft key also leaves it, through keyPressed.
				if (enterKeyPressed || altFireKeyPressed) {
					setScreen(MENU_SCREEN);
				}
			} else if (screen == MENU_SCREEN) {
				updateMenu();
			}
			repaint();
			// serviceRepaints makes paint finish within this tick, before the next update changes
			// anything.
			serviceRepaints();
			// Each tick lasts at least 50 ms: 20 ms of work leaves a 30 ms sleep, and a tick over
			// 50 ms starts the next one at once.
			long wait = 50 - (System.currentTimeMillis() - tickStart);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void updateMenu() {
		if (goUpKeyPressed || altUpKeyPressed) {
			goUpKeyPressed = altUpKeyPressed = false;
			// Adding the length before the modulo keeps the index non-negative. From 0, up gives
			// (0 + 3 - 1) % 3 = 2, the last item.
			menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
		}
		if (goDownKeyPressed || altDownKeyPressed) {
			goDownKeyPressed = altDownKeyPressed = false;
			menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
		}
		// The fire flags are not cleared here; setScreen clears them, and Exit ends the loop.
		if (enterKeyPressed || altFireKeyPressed) {
			switch (MENU_ITEMS[menuIndex]) {
				case NEW_GAME_STRING:
					// Every new game gets a fresh board. Once records[5] is 1, the board starts at
					// the index saved in records[12].
					state = new PatienceBoard(this);
					if (records[5] == 1) {
						state.imageIndex = records[12];
					}
					setScreen(GAME_SCREEN);
					break;
				case HELP_TITLE_STRING:
					setScreen(HELP_SCREEN);
					break;
				default:
					destroyRequested = true;
					midlet.notifyDestroyed();
			}
		}
	}

	/** 8: the main menu; 9: help; 11: a new deal on the board in state. */
	public void setScreen(int n) {
		// Clearing every latched press first keeps the press that changed the screen from acting
		// again, e.g. the Fire that chose New game.
		goUpKeyPressed = goDownKeyPressed = goLeftKeyPressed = goRightKeyPressed = enterKeyPressed = false;
		altUpKeyPressed = altDownKeyPressed = altLeftKeyPressed = altRightKeyPressed = altFireKeyPressed = false;
		takeStackKeyPressed = cancelKeyPressed = foundationKeyPressed = false;
		if (n == MENU_SCREEN) {
			menuIndex = 0;
			setLabels(-1, -1, -1, false);
			music.playLooped(-1);
		} else if (n == HELP_SCREEN) {
			helpText = new ScrollingText(this);
			// The text box starts 4 px in and two lines down, and is three lines shorter than the
			// screen, so its bottom edge meets the label row.
			helpText.init_list_scrollable(readString(HELP_STRING), 4, lineHeight << 1, screenWidth - 8,
					screenHeight - 3 * lineHeight, 0, 0, 0, 0);
			// Back on the left soft key leads to the menu.
			setLabels(BACK_STRING, -1, -1, true);
		} else if (n == GAME_SCREEN) {
			// Needs state already built, as updateMenu does; images that failed to load are passed
			// as null.
			state.startGame(screenWidth, screenHeight, 0, false, cardImage, suitImage, rankImage, null,
					foundationImage, handImage, handBackImage, handFrontImage, flipImage, null, null, null);
		}
		// screen is changed last, so run and paint see the new screen only once its objects exist.
		screen = n;
	}

	/** Soft-key labels of a board state: 3 in a game, 1 won, 2 lost. */
	public void activateMenu(int n) {
		// In play, the left soft key shows Menu and returns to the menu. Any other state shows
		// only OK in the centre, and the left soft key does nothing.
		if (n == 3) {
			setLabels(MENU_STRING, -1, -1, true);
		} else {
			setLabels(-1, -1, OK_STRING, false);
		}
	}

	/** String ids of the left, right and centre soft-key labels (-1: none); no screen here labels the right one. */
	public void setLabels(int left, int right, int centre, boolean leftToMenu) {
		// The right label is not stored.
		leftLabel = left;
		centreLabel = centre;
		leftLeadsToMenu = leftToMenu;
	}

	protected void paint(Graphics g) {
		if (screen == GAME_SCREEN) {
			state.paint(g);
		} else if (screen == HELP_SCREEN) {
			drawBackdrop(g, readString(HELP_TITLE_STRING), true);
			helpText.paint(g);
		} else {
			drawBackdrop(g, readString(TITLE_STRING), true);
			// Items start a third of the way down, two lines apart. With screenHeight 320 and
			// lineHeight 16 they sit at 106, 138 and 170, the chosen one on a red bar.
			int top = screenHeight / 3;
			for (int i = 0; i < MENU_ITEMS.length; i++) {
				if (i == menuIndex) {
					g.setColor(redColor);
					g.fillRect(0, top + 2 * i * lineHeight, screenWidth, lineHeight);
				}
				drawText(g, readString(MENU_ITEMS[i]), screenWidth >> 1, top + 2 * i * lineHeight, 0,
						Graphics.TOP | Graphics.HCENTER, 0, 0);
			}
		}
		// The clip goes back to the whole screen before the labels on the bottom line are drawn,
		// whatever clip the screen's own painting left.
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = screenHeight - lineHeight;
		if (leftLabel >= 0) {
			drawText(g, readString(leftLabel), 2, y, 0, Graphics.TOP | Graphics.LEFT, 0, 0);
		}
		if (centreLabel >= 0) {
			drawText(g, readString(centreLabel), screenWidth >> 1, y, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
		}
	}

	protected void keyPressed(int keyCode) {
		// Key codes are matched first, so the number keys and the left soft key (-6) return before
		// getGameAction, which may map 2, 8, 4, 6 and 5 to directions and FIRE. A number key
		// therefore never sets a go flag.
		switch (keyCode) {
			case KEY_NUM2:
				altUpKeyPressed = altUp = true;
				return;
			case KEY_NUM8:
				altDownKeyPressed = altDown = true;
				return;
			case KEY_NUM4:
				altLeftKeyPressed = true;
				return;
			case KEY_NUM6:
				altRightKeyPressed = true;
				return;
			case KEY_NUM5:
				altFireKeyPressed = true;
				return;
			case KEY_NUM1:
				takeStackKeyPressed = true;
				return;
			case KEY_NUM0:
				cancelKeyPressed = true;
				return;
			case KEY_NUM3:
				foundationKeyPressed = true;
				return;
			case -6:
				// Acts at once, in the event thread, rather than through a flag, and only when the
				// labels allow it.
				if (leftLeadsToMenu) {
					setScreen(MENU_SCREEN);
				}
				return;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				goUpKeyPressed = upPressed = true;
				break;
			case DOWN:
				goDownKeyPressed = downPressed = true;
				break;
			case LEFT:
				goLeftKeyPressed = true;
				break;
			case RIGHT:
				goRightKeyPressed = true;
				break;
			case FIRE:
				enterKeyPressed = true;
				break;
		}
	}

	protected void keyReleased(int keyCode) {
		// Any release clears every held flag, whichever key it was.
		upPressed = downPressed = altUp = altDown = false;
	}

	protected void hideNotify() {
		hidden = true;
		if (activeSound != null) {
			activeSound.stop();
		}
	}

	protected void showNotify() {
		// hidden guards the first showNotify, when nothing was stopped, so a sound plays again
		// only after a hide.
		if (hidden && activeSound != null) {
			activeSound.play();
		}
		hidden = false;
	}

	/** 0 <= r < n. */
	public int nextInt(int n) {
		// n must be positive.
		return random.nextInt(n);
	}

	/** The jar's image /name.png, or null where there is none. */
	public Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	public DataReader loadSound(String path) {
		try {
			// Reads the whole resource; returns null when it is missing or unreadable.
			return new DataReader(getClass().getResourceAsStream(path));
		} catch (Exception e) {
			return null;
		}
	}

	public String readString(int n) {
		return strings[n];
	}

	/** Writes the records to the record store. */
	public void refreshRecords() {
		RecordStore store = null;
		try {
			// 61 ints, 244 bytes, written as one record.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < records.length; i++) {
				out.writeInt(records[i]);
			}
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(RECORD_STORE, true);
			// The first write adds the record, which gets id 1 in a new store (the id the
			// constructor reads); later writes replace it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			// Failures are dropped, and the store is closed whatever happened.
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	public int measureText(String s, int font) {
		return fonts[font].stringWidth(s);
	}

	/** Where the first wholly visible character of s starts when s is drawn shifted by offset pixels. */
	public int measureText(String s, int offset, int font, int style) {
		// offset is negative for text shifted left. With offset -10 and 6 px characters, two
		// characters are skipped and 2 is returned. style is not used.
		return offset + fonts[font].substringWidth(s, 0, firstVisible(s, offset, font));
	}

	/** The characters of s, shifted by offset pixels, that are wholly visible within width. */
	public String clipText(String s, int offset, int font, int style, int width) {
		int first = firstVisible(s, offset, font);
		int end = first;
		// Grows the end while the text still fits: with width 20 and 6 px characters it stops at
		// three characters (18 px), since four would take 24.
		while (end < s.length() && fonts[font].substringWidth(s, first, end + 1 - first) <= width) {
			end++;
		}
		return s.substring(first, end);
	}

	private int firstVisible(String s, int offset, int font) {
		int first = 0;
		// Skips characters that start left of 0, where the start is offset plus the width of the
		// text before them; with offset >= 0 nothing is skipped.
		while (first < s.length() && offset + fonts[font].substringWidth(s, 0, first) < 0) {
			first++;
		}
		return first;
	}

	/** Word wrap to width; the two characters \N are a line break. */
	public String[] wrapText(String text, int width, int font) {
		// One slot more than the text has characters; the result is trimmed to count at the end.
		String[] lines = new String[text.length() + 1];
		int count = 0;
		StringBuffer line = new StringBuffer();
		int pos = 0;
		// <= lets the loop visit the end of the text and emit the last line, so even an empty text
		// gives one empty line.
		while (pos <= text.length()) {
			int end = pos;
			while (end < text.length() && text.charAt(end) != ' ' && !text.startsWith("\\N", end)) {
				end++;
			}
			String word = text.substring(pos, end);
			if (word.length() > 0) {
				// A word that would push the line past width starts a new line; a single word
				// wider than width stays whole on its own line.
				if (line.length() > 0 && measureText(line + " " + word, font) > width) {
					lines[count++] = line.toString();
					line.setLength(0);
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			// Each \N emits the line as it stands, empty lines included, so "won \N \N fire" gives
			// "won", "" and "fire".
			boolean lineBreak = text.startsWith("\\N", end);
			if (lineBreak || end == text.length()) {
				lines[count++] = line.toString();
				line.setLength(0);
			}
			// A break skips its two characters; a space, or the end, skips one.
			pos = end + (lineBreak ? 2 : 1);
		}
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	public void drawText(Graphics g, String s, int x, int y, int font, int anchor, int extra1_ignored,
	                     int extra2_ignored) {
		// Always white; the two trailing ints are not used.
		g.setFont(fonts[font]);
		g.setColor(whiteColor);
		g.drawString(s, x, y, anchor);
	}

	/** The text wrapped to width, centred in a box on the frame image. */
	public void drawWrappedImageText(Graphics g, Image frame, String text, int width) {
		String[] lines = wrapText(text, width, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (frame != null) {
			g.drawImage(frame, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		// The block is centred vertically: 3 lines of 16 px on a 320 px screen start at (320 - 48)
		// >> 1 = 136.
		int top = (screenHeight - lines.length * lineHeight) >> 1;
		for (int i = 0; i < lines.length; i++) {
			drawText(g, lines[i], screenWidth >> 1, top + i * lineHeight, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
		}
	}

	/** Clears the screen to its background (when fill) and draws the title at its top. */
	public void drawBackdrop(Graphics g, String title, boolean fill) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (fill) {
			g.setColor(backColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		// The title's top sits half a line below the top of the screen.
		drawText(g, title, screenWidth >> 1, lineHeight >> 1, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
	}

}
