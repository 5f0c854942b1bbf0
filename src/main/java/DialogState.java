import javax.microedition.lcdui.Image;

// The dialog box of the map. Its entries are pages; in a choice (kind 1) the entries that carry an
// event id in 'values' are the options, shown together after the pages (dialogId 411). The keys that
// turn the pages and pick an option are global events (ops 4-8).
public final class DialogState {
	GameScreen game;
	int kind;			// 1 = choice (4 options), 2 = plain message, 0 = talk
	boolean waiting;		// waits for the player; otherwise closes by itself once read
	StringBuffer[] options = new StringBuffer[2];	// option labels; never null (ScriptRunner.fillDialog)
	StringBuffer[] texts;		// one entry per page, null or empty = no dialog
	byte[] faces;
	short[] icons;
	short[] ids;
	short[] extras;
	short[] values;
	short[] masks;
	byte[] styles;
	int cursor;			// characters shown of the current page
	int cursorMax;			// characters of the current page
	int selected;			// current page/option
	int chosen;			// chosen option, -1 none
	boolean running;		// LevelRunner counts ticks while true
	int ticks;
	String[] lines;			// the current page wrapped to the box
	int topLine;			// first line shown
	int optionCount;
	int firstOption;		// entry of the first option

	static final int LINES = 3;
	static final int FACE_WIDTH = 40;

	public DialogState(GameScreen game) {
		this.game = game;
	}

	// paints the dialog box (dialogId 403/411): the face, the speaker, the typed page and the options
	public final void tick() {
		if (texts == null) {
			return;
		}
		if (cursor < cursorMax) {
			cursor = Math.min(cursorMax, cursor + ticks);
			ticks = 0;
		} else if (!waiting && ticks > 15 && game.dialogId == 403) {
			selected++;
			cursor = 0;
			refresh();
			return;
		}
		GameScreen g = game;
		int pitch = g.fontHeight + 2;
		int h = LINES * pitch + 8;
		int y = g.screenHeight - h - 2;
		int page = selected;
		if (game.dialogId == 411) {
			y -= optionCount * pitch + 6;
			page = Math.max(0, firstOption - 1);
		}
		g.resetClip(false);
		int x = 2;
		if (faces[page] > 0) {
			x += FACE_WIDTH;
			drawFace(faces[page], icons[page], 2, y + h);
		}
		g.drawPanelWithBorder(x, y, g.screenWidth - x - 2, h, 8544828, 12889224, 2430743, false, 6, 6);
		String speaker = speaker(page);
		if (speaker != null) {
			g.drawOutlinedText(speaker, x + 4, y - pitch, 0, 16776960);
		}
		int shown = cursor;
		for (int i = 0; i < topLine + LINES && i < lines.length && shown > 0; i++) {
			String line = lines[i].length() > shown ? lines[i].substring(0, shown) : lines[i];
			shown -= lines[i].length();
			if (i >= topLine) {
				g.drawOutlinedText(line, x + 4, y + 4 + (i - topLine) * pitch, 0, 16777215);
			}
		}
		if (game.dialogId == 411) {
			int oy = y + h + 2;
			g.drawPanelWithBorder(2, oy, g.screenWidth - 4, optionCount * pitch + 4, 8544828, 12889224, 2430743, false, 6, 6);
			for (int i = 0; i < optionCount; i++) {
				g.drawOutlinedText(options[i].toString(), 16, oy + 2 + i * pitch, 0, i == chosen ? 16776960 : 16777215);
			}
			g.drawRightButton(5, oy + 2 + chosen * pitch + (g.fontHeight - 9 >> 1), 16776960);
		}
	}

	// The face beside the box, standing on its bottom edge: a picture (1) or an animation (2).
	private void drawFace(int face, int id, int x, int bottom) {
		if (face == 1) {
			Image image = game.buffState.images[id];
			if (image != null) {
				game.graphics.drawImage(image, x, bottom - image.getHeight(), 0);
			}
		} else if (id < game.battleState.heights.length) {
			game.drawAnimation(game.graphics, id, 1, x, bottom - game.battleState.heights[id]);
		}
	}

	// The name of the person the page is anchored to on this map, if any.
	private String speaker(int page) {
		int unit = extras[page];
		if (ids[page] != game.currentIndex || unit < 0 || unit >= game.mapData.kinds.length
				|| game.mapData.kinds[unit] != 3) {
			return null;
		}
		return game.npcData.names[game.mapData.targets[unit]];
	}

	// lays out the current page; past the last page the box closes, at the options of a choice it offers them
	public final void refresh() {
		if (texts == null) {
			return;
		}
		selected = Math.max(0, selected);
		if (selected >= texts.length) {
			close();
			return;
		}
		ticks = 0;
		running = true;
		if (kind == 1 && values[selected] > 0) {
			firstOption = selected;
			optionCount = Math.min(options.length, texts.length - selected);
			for (int i = 0; i < optionCount; i++) {
				options[i] = texts[selected + i];
			}
			chosen = 0;
			if (selected == 0) {
				lines = new String[0];
			}
			cursor = cursorMax;
			game.dialogId = 411;
			return;
		}
		lines = game.splitLines(texts[selected].toString(), game.screenWidth - 16 - (faces[selected] > 0 ? FACE_WIDTH : 0));
		cursorMax = texts[selected].length();
		topLine = 0;
	}

	private void close() {
		texts = null;
		selected = 0;
		running = false;
		game.dialogId = 401;
	}

	// the previous option of a choice, or the previous lines of a long page
	public final void prevPage() {
		if (game.dialogId == 411) {
			chosen = (chosen + optionCount - 1) % optionCount;
		} else if (topLine > 0) {
			topLine -= LINES;
		}
	}

	// the next option of a choice, or the next lines of a long page
	public final void nextPage() {
		if (game.dialogId == 411) {
			chosen = (chosen + 1) % optionCount;
		} else if (lines != null && topLine + LINES < lines.length) {
			topLine += LINES;
		}
	}

	// event id of the chosen option, -1 none; choosing closes the box
	public final int selectedIndex() {
		if (texts == null || game.dialogId != 411) {
			return -1;
		}
		int event = values[firstOption + chosen];
		close();
		return event;
	}
}
