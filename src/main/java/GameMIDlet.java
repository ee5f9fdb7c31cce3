/*
 * Starts the game, loads everything it draws and reads, and serves the scenes from one shared
 * instance. On the first startApp, load reads the number tables, images and text lines, then a
 * GameCanvas is made with the main menu as its first scene. Resource parsing runs from readLines
 * through split into readTables and readNumbers. Hint lines are split into zone places and text
 * pages, which loadMessages and loadMessageTargets filter by zone. drawText, playSound and the
 * progress record in the phone's record store are the helpers the scenes call.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMIDlet extends MIDlet {

	/**
	 * The one running MIDlet, set by the constructor; quit and the tests reach the game through
	 * it.
	 */
	static GameMIDlet instance;

	// drawText's styles: the width of a glyph in the font image
	static final int largeFont = 6;
	static final int smallFont = 4;
	static final int storyStyle = 4;
	static final int promptStyle = 6;

	/**
	 * The 85 tables of data.txt, indexed by the number after each '@' line; a table that no '@'
	 * line names stays null.
	 */
	short[][][] data;
	/**
	 * The 4 tables of frames.txt, read the same way as data.
	 */
	short[][][] spriteFrames;
	Image spriteImage, uiImage, introSheet, tileImage, playerImage, effectSheet, backgroundTile, endingImage, font;
	Image[] fadeTiles;
	Image[] wipeImages;
	boolean soundEnabled = true;
	boolean unarmedStart;
	String[] creditLines;
	short[][] hintPlaces; // {zone, col, row} of each hint
	String[][] hintTexts;
	GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}

	/**
	 * startApp runs again after every pauseApp. A null canvas marks the first call, so loading and
	 * the menu happen once, and a resume only shows the canvas and restarts the loop thread that
	 * pauseApp stopped.
	 */
	protected final void startApp() {
		if (canvas == null) {
			try {
				load();
			} catch (Exception e) {
				// A missing resource or a word that is not a number in a table ends up here as an
				// unchecked exception out of startApp.
				throw new RuntimeException("the game data did not load: " + e);
			}
			canvas = new GameCanvas();
			canvas.screen = new MenuScreen(canvas);
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected final void pauseApp() {
		canvas.stop();
	}

	protected final void destroyApp(boolean unconditional) {
		// The host may destroy the MIDlet before startApp has made the canvas.
		if (canvas != null)
			canvas.stop();
	}

	static final void quit() {
		// notifyDestroyed does not call destroyApp, so quit calls it first to end the loop thread.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	final void load() throws Exception {
		data = readTables("/data.txt", 85);
		spriteFrames = readTables("/frames.txt", 4);
		spriteImage = Image.createImage("/sprites.png");
		uiImage = Image.createImage("/ui.png");
		introSheet = Image.createImage("/intro.png");
		tileImage = Image.createImage("/tiles.png");
		playerImage = Image.createImage("/player.png");
		effectSheet = Image.createImage("/effects.png");
		backgroundTile = Image.createImage("/background.png");
		endingImage = Image.createImage("/ending.png");
		font = Image.createImage("/font.png");
		fadeTiles = new Image[4];
		wipeImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			fadeTiles[i] = Image.createImage("/fade" + i + ".png");
			wipeImages[i] = Image.createImage("/wipe" + i + ".png");
		}
		String[] lines = readLines("/text.txt");
		// Two passes: the first counts credit and hint lines so the arrays have exact sizes, and
		// the second fills them in file order. Lines with any other opening are ignored.
		int credits = 0, hints = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("credit "))
				credits++;
			else if (lines[i].startsWith("hint "))
				hints++;
		}
		creditLines = new String[credits];
		hintPlaces = new short[hints][];
		hintTexts = new String[hints][];
		credits = hints = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("credit ")) {
				creditLines[credits++] = lines[i].substring(7);
			} else if (lines[i].startsWith("hint ")) {
				// "hint zone col row|first line|second line..."
				String[] parts = split(lines[i].substring(5), '|');
				// For "hint 3 5 7|Look up|Jump", parts are "3 5 7", "Look up" and "Jump". The
				// place becomes {3, 5, 7} and the text becomes {"Look up", "Jump"}.
				// loadMessageTargets reads indexes 1 and 2 of the place.
				hintPlaces[hints] = readNumbers(parts[0]);
				hintTexts[hints] = new String[parts.length - 1];
				System.arraycopy(parts, 1, hintTexts[hints++], 0, parts.length - 1);
			}
		}
	}

	// each hint's lines, for the zone's hints in the order of text.txt
	final String[][] loadMessages(int zone) {
		// Gives null rather than an empty array for a zone with no hints. Both loaders walk
		// hintPlaces in the same order, so index i of the messages and of the targets is the same
		// hint.
		int count = countHints(zone);
		if (count == 0)
			return null;
		String[][] messages = new String[count][];
		count = 0;
		for (int i = 0; i < hintPlaces.length; i++) {
			if (hintPlaces[i][0] == zone)
				messages[count++] = hintTexts[i];
		}
		return messages;
	}

	// the {col, row} that shows each of the zone's hints
	final short[][] loadMessageTargets(int zone) {
		int count = countHints(zone);
		if (count == 0)
			return null;
		short[][] targets = new short[count][];
		count = 0;
		for (int i = 0; i < hintPlaces.length; i++) {
			if (hintPlaces[i][0] == zone)
				targets[count++] = new short[] { hintPlaces[i][1], hintPlaces[i][2] };
		}
		return targets;
	}

	private final int countHints(int zone) {
		int count = 0;
		for (int i = 0; i < hintPlaces.length; i++) {
			if (hintPlaces[i][0] == zone)
				count++;
		}
		return count;
	}

	// text in the bitmap font held in the image: the glyphs of ' ' to '~' stand in one row from (gx, gy), style pixels wide each;
	// the clip is left on the last glyph
	static final void drawText(Graphics g, Image fontImage, String text, int x, int y, int gx, int gy, int style, int height, int align) {
		// Align 1 centres the text on x: "GO" in style 6 starts 6 pixels left of x.
		if (align == 1)
			x -= text.length() * style / 2;
		for (int i = 0; i < text.length(); i++, x += style) {
			int glyph = text.charAt(i) - ' ';
			// Glyph 0, the space, draws nothing, and characters outside ' '..'~' are skipped too;
			// all of them still advance x by one cell.
			if (glyph <= 0 || glyph > 94)
				continue;
			g.setClip(x, y, style, height);
			// The whole font image is shifted so that the glyph's cell sits under the one-cell
			// clip. For 'A' (glyph 33) in style 6, the image is drawn at x - gx - 198.
			g.drawImage(fontImage, x - gx - glyph * style, y - gy, Graphics.TOP | Graphics.LEFT);
		}
	}

	// one tone each: 0 zone start, 2 an enemy is alerted, 3 a shot, 4 a punch
	final void playSound(int id) {
		if (!soundEnabled)
			return;
		int[] notes = { 72, 0, 79, 60, 48 };
		try {
			// Plays each tone for 120 ms at volume 80. An id outside 0..4 throws inside the try
			// and is dropped, the same as a failed tone.
			Manager.playTone(notes[id], 120, 80);
		} catch (Exception e) {
			// no audio device: the game goes on without sound
		}
	}

	final void saveProgress(int zone) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("progress", true);
			// One byte holds the zone. The first save adds a record, and later saves overwrite
			// record 1, the id the record store gives its first record.
			byte[] record = { (byte) zone };
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, 1);
			else
				store.setRecord(1, record, 0, 1);
		} catch (Exception e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// the zone kept by saveProgress, or 1 when none is kept
	final int loadProgress() {
		int zone = 1;
		try {
			// Opening with create set makes an empty store on a first run, so the default of 1 is
			// returned.
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0)
				zone = store.getRecord(1)[0];
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return zone;
	}

	private final String[] readLines(String name) throws Exception {
		InputStream in = getClass().getResourceAsStream(name);
		byte[] buffer = new byte[4096];
		int length = 0, n;
		// Each read fills the buffer from length onward. When the buffer is full it is doubled
		// with its bytes kept, so the next read always has room and the loop stops only when read
		// returns -1 at the end of the stream.
		while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
			length += n;
			if (length == buffer.length) {
				byte[] old = buffer;
				buffer = new byte[old.length * 2];
				System.arraycopy(old, 0, buffer, 0, length);
			}
		}
		in.close();
		// Lines are split on '\n' alone. A final newline gives an empty last line, which
		// readTables skips and load ignores.
		return split(new String(buffer, 0, length, "UTF-8"), '\n');
	}

	// a table starts at a line "@index"; each line after it is a row of numbers; '#' starts a comment line
	private final short[][][] readTables(String name, int count) throws Exception {
		String[] lines = readLines(name);
		short[][][] tables = new short[count][][];
		int table = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			if (line.charAt(0) == '@') {
				// The index must be below count or the array store throws. A second '@' with the
				// same index starts that table over, empty.
				table = Integer.parseInt(line.substring(1).trim());
				tables[table] = new short[0][];
				continue;
			}
			// Each row copies the table into one a row longer, so rows keep their file order.
			short[][] old = tables[table];
			tables[table] = new short[old.length + 1][];
			System.arraycopy(old, 0, tables[table], 0, old.length);
			tables[table][old.length] = readNumbers(line);
		}
		return tables;
	}

	private static final short[] readNumbers(String line) {
		// Runs of spaces give empty words, which both passes skip: "3  5 7" gives {3, 5, 7}.
		// Short.parseShort throws on any other text or on a value outside the short range.
		String[] words = split(line.trim(), ' ');
		int count = 0;
		for (int i = 0; i < words.length; i++) {
			if (words[i].length() > 0)
				count++;
		}
		short[] numbers = new short[count];
		count = 0;
		for (int i = 0; i < words.length; i++) {
			if (words[i].length() > 0)
				numbers[count++] = Short.parseShort(words[i]);
		}
		return numbers;
	}

	private static final String[] split(String text, char separator) {
		// There is one more part than there are separators. "a|b|" gives {"a", "b", ""}, and ""
		// gives {""}.
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator)
				count++;
		}
		String[] parts = new String[count];
		int start = 0;
		count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				parts[count++] = text.substring(start, i);
				start = i + 1;
			}
		}
		parts[count] = text.substring(start);
		return parts;
	}
}
