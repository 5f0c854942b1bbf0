public final class DialogState {
	GameScreen game;
	int kind;			// 1 = choice (4 options), 2 = plain message, 0 = talk
	boolean waiting;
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

	public DialogState(GameScreen game) {
		this.game = game;
	}

	// paints the dialog box (dialogId 403/411); map-events feature
	public final void tick() {
	}

	// lays out the current page; map-events feature
	public final void refresh() {
	}

	public final void prevPage() {
	}

	public final void nextPage() {
	}

	// event id of the chosen option, -1 none; map-events feature
	public final int selectedIndex() {
		return -1;
	}
}
