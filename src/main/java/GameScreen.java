import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

	static final class Slot {
		String label;
		int altValue;
		int count;
		int baseHeight;
		int capacity;
	}

	// Names of the attributes in /Att, in the order of the index fields they set.
	static final String[] STAT_NAMES = { "生命", "内力", "外攻", "外防", "内攻", "内防", "暴击", "闪避", "命中", "格挡", "行动", "等级", "经验" };

	static final String SAVE_STORE = "TiandaoSave";

	static final String SMS_STORE = "TiandaoSms";

	static final String OPTION_STORE = "TiandaoOption";

	GameCanvas canvas2;
	GameController canvas;
	ScriptRunner battleHandler;
	LevelRunner questHandler;
	ItemContext sceneHost;
	BattleController craftMenu;
	ScreenPainter bagData;
	InputHandler equipMenu;
	ScreenRenderer dialogPanel;
	ToolbarRenderer battleData;
	MapRenderer hud;
	GameHolder heroData;
	GameHolder mapData2;
	DialogState petData;
	TransitionEffects questData;
	StateHolder chatMenu;
	int screenState;
	int playerGold;
	boolean dirty2;
	boolean dragging;
	boolean confirmed;
	int animFrame;
	int selectedHero = 1;
	int subState;
	int stageType;
	int platformOffset;
	int currentIndex;
	int maxSlots;
	int rowCount;
	int itemPerPage;
	int buttonWidth;
	int currentTurn;
	int selectedTab;
	int touchX;
	int touchY;
	int touchIndex;
	int touchItem;
	int caseIndex;
	int maxValue;
	boolean needRedraw;
	int selectedIndex;
	boolean soundOn;
	boolean vibrateOn;
	int[] defaultList;
	int[] altList;
	int[] baseList;
	short[][] attrArrays = new short[3][];
	int colorLight;
	int colorDark;
	String message;
	Graphics graphics;
	boolean clipActive;
	Font font;
	int fontHeight;
	int lineHeight;
	int screenWidth;
	int screenHeight;
	int shadowOffset = 1;
	int curX;
	int curY;
	int curW;
	int curH;
	Image[] icons = new Image[14];
	Image backgroundImage;
	Image backgroundImage2;
	Image backgroundImageIngame;
	Image finishImage;
	Image quitImage;
	Image exitImage;
	Image imgFrame;
	Image yesImage;
	Image imgNo;
	Image imgYes;
	Image imgLogo;
	Image imgGame;
	Image imgExit;
	Image imgVolume0;
	Image imgVolume1;
	Image imgVolume2;
	Image imgVolume3;
	Image imgVolume4;
	Image imgIcon13;
	Image imgIcon14;
	Image imgIcon5;
	Image imgIcon11;
	Image menuBgImage;
	Image gameMenuImage;
	Image attImage;
	Image attrLabelImage;
	Image itemClassImage;
	Image[] buttonImages;
	Image bgImage;
	Image cornerImage;
	Image borderImage;
	Image iconImage;
	Image bannerImage;
	Image imgIcon21;
	Image buttonImage;
	Image battleBackground;
	Image backImage;
	int menuState;
	int Dialog_Count;
	int Dialog_Count2;
	int topLine;
	int menuColumns;
	int menuRows;
	int saveSlot;
	String[] storyTexts;
	ItemSettings menu;
	String[] lines;
	int lineCount;
	String blank;
	boolean finished;
	int maxLevel;
	int rewardId;
	ItemTable mapData;
	int cameraX;
	int cameraY;
	int viewWidth;
	int viewHeight;
	int contentWidth;
	int contentHeight;
	int tileWidth = 32;
	int tileHeight = 32;
	int bufferWidth;
	int bufferHeight;
	int cursor2;
	int cursorY;
	int hoverIndex;
	int pressedIndex;
	short[] cellOrder;
	short[] shortPool;
	int columnCount = 1;
	String message2 = "";
	String subtitle = "";
	String title = "";
	String infoText = "";
	int selectIndex = -1;
	boolean confirmDialog;
	MapRegion[] enemyArray;
	MapRegion[] allyArray;
	int[] npcIds;
	int npcCount;
	int craftIndex;
	boolean[] flagArray = new boolean[3];
	int[] stepCounters = new int[3];
	short[][][] tripleTable;
	int weightShort = 12;
	boolean forceStop;
	int moveSpeed = 6;
	boolean hasGate;
	short[] constShortB = new short[4];
	short[] constShortC = new short[4];
	boolean enhancing;
	int[] charmList = new int[0];
	byte kindByte = -1;
	short kindShort = -1;
	boolean weightFlag;
	Vector dialogItems = new Vector();
	PlayerData[] playerData;
	int eventCount;
	int[] intPool;
	byte[] byteBuffer;
	short[] tileMap;
	int tileCount = 8;
	int mapX;
	int mapY;
	int viewX;
	int viewY;
	int moveDir;
	int moveSteps;
	int encounterRate;
	boolean mapChanged;
	int dialogId = 401;
	int shakeDir;
	long waitTime;
	long waitUntil;
	int craftCount;
	boolean hasPrize;
	int logCount = -1;
	boolean logEnabled;
	short[] codeTable;
	short[] codeBuffer;
	byte[] codeBytes;
	short[][] codeMatrix;
	boolean codeReady;
	short codeX;
	short codeY;
	short codeZ;
	short codeW;
	int codeV;
	int skillIndex = -1;
	int attackerIndex;
	int comboIndex;
	int comboCount;
	boolean autoMode;
	byte difficulty2;
	short bubbleTextY;
	byte scoreKind;
	boolean scoreActive;
	int scoreValue = 1;
	int scoreBonus;
	short bubbleX;
	short bubbleY;
	short bubbleWidth;
	short bubbleHeight;
	int mode;
	StringBuffer bubbleText;
	boolean autoShowQuest;
	boolean[] featureFlags;
	int flagCount = 14;
	int loadStage;
	java.util.Random random = new java.util.Random();
	NamedEntry[] eventSteps;
	int[] activeList;
	boolean isCustomSequence;
	void applyKeyEffect(short npc, SkillTable skill, int mode) {
	}

	boolean confirmSave;
	int dialogStep;
	String[] dialogLines;
	int storyOffset;
	int storyPos;
	int dialogInset = 4;
	int quantityTens;
	int ones = 1;
	int castTime;
	int mode2;
	int countdown;
	int phaseTicks;
	int activeUnit;
	int targetIndex;
	boolean pageDirty;
	int tableWidth = 8;
	int scoreShortB;
	boolean hasFlag;
	int awardSkill;
	boolean menuOpen;
	int gridScroll;
	int randomSeed;
	boolean arenaMode;
	BattleState battle;
	RowTable battleState = new RowTable();
	ActionDef[] actionDefs;
	SkillTable[] skills;
	String[] attrNames;
	boolean[] blockedFlags;
	Vector dialogList = new Vector();
	String textYes = "会心";
	String textNo = "格挡";
	int weightMax;
	int weightMin = 8;
	int weightTotal = -1;
	int dialogW;
	boolean dialogOpen;
	boolean showingVictory;
	boolean showingDrops;
	boolean showingLevelUp;
	boolean levelUpFlash;
	boolean showingSkillUps;
	Vector dropList = new Vector();
	int dropPage;
	int messageIndex = 4;
	int skillUpPage;
	int errorCode = 2;
	int skillUpCount;
	int levelUpCount;
	int earnedMoney;
	int gameMode = 1;
	int difficulty = 1;
	int iconSize = 16;
	int skillPanelY;
	int dialogX;
	boolean continueAllowed;
	int battleSlotCount = 3;
	int startOffsetX;
	static int hpIndex;
	static int mpIndex;
	static int levelIndex;
	static int expIndex;
	static int physicalAttackIndex;
	static int physicalDefenseIndex;
	static int magicAttackIndex;
	static int magicDefenseIndex;
	static int critIndex;
	static int evadeIndex;
	static int hitIndex;
	static int blockIndex;
	static int actionCountIndex;
	ImageData buffState = new ImageData();
	EntityTable npcData;
	boolean[] slotFilled;
	SearchState[] skillGroups;
	int gridCellW;
	int coinCount;
	int hpValue = 8;
	int actionTimer;
	int scrollStart;
	int activeCount;
	int rowSpanY;
	int gridSize;
	boolean gridOn;
	int[] itemIds;
	int cursorIndex;
	int gridMax;
	int rowOffset;
	int rowLimit;
	int cursor;
	int entryCount = 6;
	int spdValue;
	int defValue;
	int[] listValues;
	int backAction;
	boolean storyDone;
	int tableSlot;
	int tableFlag;
	int[] intArray;
	int gridRow;
	int gridCol;
	int optionHalfWidth = 30;
	static String[] actionNames;
	boolean locked;
	boolean busy2;
	int[] colWidths;
	int sortKey;
	int count;
	int listCount = 4;
	int[] previewStats;
	int frameX;
	int frameY;
	int frameW;
	int lineIndex;
	int lineWidth;
	int levelValue;
	ItemCache itemInfo;
	int primaryItemId;
	int bonusItemId;
	int extraItemId;
	int[][] chains;
	int[] damageTable = {-1, -1};
	int critValue;
	int damageBonus = -1;
	boolean isBoss;
	boolean isElite;
	boolean isMaxed;
	int attrCount = 60;
	int cooldown;
	int damageValue;
	String helpText;
	boolean grantHorse;
	boolean grantQuadExp;
	boolean exiting;
	byte[][] byteTable;
	int[] recordSizes;
	int maxSlot = 2;
	boolean drawLocked;
	int[][] savedNpcIds;
	short[] effectIds;
	int[] effectValues;
	Vector itemList = new Vector();
	Vector fightNpcs = new Vector();
	String craftName;
	int stackIndex;
	short[] slotBuffer;
	int hpMax = 100;
	int currentHp;
	int damageTaken = 25;
	int mpCurrent;
	int hoverRow;
	int hoverCol;
	boolean menuBack;
	boolean pendingPurchase;
	boolean canClaim = true;
	int currentIdx;
	int expDivisor = 1;
	int maxSteps = 1;
	int rewardKind;
	boolean[] seenFlags = new boolean[19];
	boolean[] unlockedFlags = new boolean[19];
	boolean wonBattle;
	static int keyStepA = -6;
	static int keyStepB = -7;
	static int keyStepC = -21;
	static int keyStepD = -22;
	int scrollOffset;
	boolean inBattleView;

	public GameScreen(GameCanvas canvas) {
		canvas2 = canvas;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		lineHeight = fontHeight;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		featureFlags = new boolean[flagCount];
	}

	// An image from the jar, or null when it is missing.
	static Image createImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			System.out.println("no image " + name);
			return null;
		}
	}

	// One record of a record store, or null when there is none.
	static byte[] readRecord(String store, int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			return id <= rs.getNumRecords() ? rs.getRecord(id) : null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	// Fills the state that the first paint and the start-up loaders read; after /Var, the lists it
	// holds: the animations of the objects that can be used, and the riding poses per facing.
	void reset2() {
		menuState = 0;
		Dialog_Count = 0;
		topLine = 0;
		confirmSave = false;
		if (defaultList != null) {
			charmList = defaultList;
			for (int i = 0; i < 4; i++) {
				constShortB[i] = (short) altList[i];
				constShortC[i] = (short) baseList[i];
			}
		}
	}

	// Layout that depends on the screen size and the font. The back buffer holds the screen plus a
	// column of tiles on each side and a row below, so that scrolling redraws one column or row.
	void initLayout() {
		lineHeight = font.getHeight();
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		bufferWidth = ((screenWidth + tileWidth - 1) / tileWidth + 2) * tileWidth;
		bufferHeight = ((screenHeight + tileHeight - 1) / tileHeight + 1) * tileHeight;
		hoverIndex = bufferWidth - tileWidth;
		pressedIndex = bufferHeight - tileHeight;
		backImage = null;
		Dialog_Count2 = ((screenHeight >> 1) + (screenHeight >> 3)) / (lineHeight + 2);
	}

	// Finds the attribute columns by their names in /Att.
	void initStatIndexes() {
		for (int i = 0; i < attrNames.length; i++) {
			String name = attrNames[i];
			if (name.equals(STAT_NAMES[0])) hpIndex = i;
			else if (name.equals(STAT_NAMES[1])) mpIndex = i;
			else if (name.equals(STAT_NAMES[2])) physicalAttackIndex = i;
			else if (name.equals(STAT_NAMES[3])) physicalDefenseIndex = i;
			else if (name.equals(STAT_NAMES[4])) magicAttackIndex = i;
			else if (name.equals(STAT_NAMES[5])) magicDefenseIndex = i;
			else if (name.equals(STAT_NAMES[6])) critIndex = i;
			else if (name.equals(STAT_NAMES[7])) evadeIndex = i;
			else if (name.equals(STAT_NAMES[8])) hitIndex = i;
			else if (name.equals(STAT_NAMES[9])) blockIndex = i;
			else if (name.equals(STAT_NAMES[10])) actionCountIndex = i;
			else if (name.equals(STAT_NAMES[11])) levelIndex = i;
			else if (name.equals(STAT_NAMES[12])) expIndex = i;
		}
	}

	void loadSplashImages() {
		imgLogo = createImage("/logo.png");
		imgGame = createImage("/game.png");
		imgYes = createImage("/yes.png");
		imgNo = createImage("/no.png");
	}

	void loadVolumeImages() {
		imgVolume0 = createImage("/vol0.png");
		imgVolume1 = createImage("/vol1.png");
		imgVolume2 = createImage("/vol2.png");
		imgVolume3 = createImage("/vol3.png");
		imgVolume4 = createImage("/vol4.png");
	}

	// The interface sheet shared by the title pages and the battle; loaded once.
	void loadLogoImages() {
		if (backgroundImage2 == null) {
			backgroundImage2 = createImage("/ui.png");
		}
	}

	void loadMainMenuImages() {
		backgroundImage = createImage("/button.png");
		backgroundImageIngame = createImage("/more.png");
		finishImage = createImage("/button.png");
		quitImage = createImage("/quit.png");
		exitImage = createImage("/exit.png");
		imgFrame = createImage("/frame.png");
		yesImage = createImage("/yes.png");
		imgNo = createImage("/no.png");
		imgIcon13 = createImage("/choice.png");
	}

	// Reads the save slots' records: the size of each and the party of each.
	void loadRecords() {
		loadRmsData();
		savedNpcIds = new int[maxSlot + 1][];
		for (int slot = 0; slot <= maxSlot; slot++) {
			savedNpcIds[slot] = new int[0];
			if (recordSizes[slot] > 4) {
				try {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byteTable[slot]));
					dis.readInt();
					dis.readLong();
					int len = dis.readInt();
					for (int i = 0; i < len; i++) {
						dis.readChar();
					}
					savedNpcIds[slot] = new int[dis.readShort()];
					for (int i = 0; i < savedNpcIds[slot].length; i++) {
						savedNpcIds[slot][i] = dis.readShort();
					}
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		}
	}

	void loadOptions() {
		byte[] data = readRecord(OPTION_STORE, 1);
		if (data != null && data.length > 0) {
			soundOn = data[0] != 0;
		}
	}

	void update() {
	}

	void render() {
	}

	void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
		clipActive = true;
	}

	void resetClip(boolean keep) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}

	void drawImage2(Image image, int x, int y, int anchor) {
		if (image != null) {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	// Draws cell 'frame' of a strip of w x h cells, row by row.
	void drawImageFrame(int x, int y, int w, int h, int frame, Image strip) {
		if (strip == null) {
			return;
		}
		int columns = Math.max(1, strip.getWidth() / w);
		drawImageClipped(frame % columns * w, frame / columns * h, w, h, x, y, strip);
	}

	void drawImageClipped(int sx, int sy, int w, int h, int x, int y, Image image) {
		if (image == null || w <= 0 || h <= 0 || sx + w > image.getWidth() || sy + h > image.getHeight()) {
			return;
		}
		graphics.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void drawOutlinedText(String text, int x, int y, int outline, int fill) {
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(fill);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// A panel filled with 'fill', framed with 'border' and a 'light' inner line (twice when 'thick').
	void drawPanelWithBorder(int x, int y, int w, int h, int border, int light, int fill, boolean thick, int arcW, int arcH) {
		graphics.setColor(fill);
		graphics.fillRoundRect(x, y, w, h, arcW, arcH);
		graphics.setColor(border);
		graphics.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
		graphics.setColor(light);
		graphics.drawRoundRect(x + 1, y + 1, w - 3, h - 3, arcW, arcH);
		if (thick) {
			graphics.setColor(border);
			graphics.drawRoundRect(x + 2, y + 2, w - 5, h - 5, arcW, arcH);
			graphics.setColor(light);
		}
	}

	// Draws frame 'frame' (from 1) of animation 'anim': each part of the row that belongs to that frame
	// (or to every frame, 0) is a picture at its offset in the animation's box.
	void drawSlotEffects(Object unused, int anim, int frame, int x, int y, int dx, int dy) {
		drawAnimation(graphics, anim, frame, x + dx, y + dy);
	}

	// A map unit into g (null: the screen), clipped to w x h: a picture, or the current frame of its animation.
	void drawUnitSlot(Graphics g, int unit, int x, int y, int w, int h) {
		if (g == null) {
			g = graphics;
			clipActive = true;
		}
		g.setClip(x, y, w, h);
		short id = mapData.targets[unit];
		switch (mapData.kinds[unit]) {
		case 1:
			if (buffState.images[id] != null) {
				g.drawImage(buffState.images[id], x, y, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 2:
			drawAnimation(g, id, mapData.levels[unit], x, y);
			break;
		case 3:
			drawAnimation(g, npcData.slotTypes[id], mapData.levels[unit], x, y);
			break;
		}
	}

	int measureText(String text) {
		return font.stringWidth(text);
	}

	// Draws a number with a strip of digit cells w x h (cell d is the digit d); returns its width.
	int drawNumber(Image digits, int value, int x, int y, int w, int h) {
		String text = String.valueOf(Math.abs(value));
		for (int i = 0; i < text.length(); i++) {
			drawImageFrame(x + i * w, y, w, h, text.charAt(i) - '0', digits);
		}
		return text.length() * w;
	}

	// The title bar of the menu pages.
	void drawHeader() {
		resetClip(false);
		drawPanelWithBorder(0, 0, screenWidth, 30, 8544828, 12889224, 2430743, false, 4, 4);
	}

	// The soft-key bar: confirm on the left, back on the right.
	void drawBottomBar() {
		resetClip(false);
		int y = screenHeight - fontHeight - 4;
		drawOutlinedText("确定", 4, y, 0, 16777215);
		drawOutlinedText("返回", screenWidth - measureText("返回") - 4, y, 0, 16777215);
	}

	// The frame along the bottom edge.
	void drawFooter() {
		resetClip(false);
		graphics.setColor(8544828);
		graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
	}

	void drawLeftButton(int x, int y, int color) {
		graphics.setColor(color == -1 ? 16777215 : color);
		graphics.fillTriangle(x, y + 4, x + 8, y, x + 8, y + 9);
	}

	void drawRightButton(int x, int y, int color) {
		graphics.setColor(color == -1 ? 16777215 : color);
		graphics.fillTriangle(x + 8, y + 4, x, y, x, y + 9);
	}

	// The tip of the loading screen, above the progress bar.
	void drawLoading() {
		resetClip(false);
		String[] tip = splitLines(menu.description, screenWidth - 20);
		int y = screenHeight - 16 - (tip.length + 1) * (fontHeight + 2);
		drawOutlinedText("小提示", 10, y, 0, 16776960);
		for (int i = 0; i < tip.length; i++) {
			drawOutlinedText(tip[i], 10, y + (i + 1) * (fontHeight + 2), 0, 16777215);
		}
	}

	// The label of the right soft key (the mall) in the corner of the map.
	int getValueWidth() {
		return measureText("商城");
	}

	void drawLevelIcon(int x, int y, int unused) {
		resetClip(false);
		drawOutlinedText("商城", x, y - fontHeight + 10, 0, 16777215);
	}

	// Draws a picture mirrored left to right, top-left at x, y (the battle's arrow beside an enemy).
	void drawBackground(Image image, int x, int y) {
		if (image != null) {
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// A standing bar h high beside a unit in battle, filled from the bottom by the share of the
	// attribute's maximum that unit 'slot' has left.
	void drawGauge(int slot, int h, int x, int y, int stat, int rgb) {
		int max = battle.slotMaxValues[slot][stat];
		int filled = max <= 0 ? 0 : battle.slotValues[slot][stat] * h / max;
		setColor(0);
		fillRect(x, y, 4, h);
		setColor(rgb);
		fillRect(x, y + h - filled, 4, filled);
	}

	// The statuses of unit 'slot' in its box at x, y: a mark for each one in force, green when it helps,
	// red when it harms.
	void drawUnitSlot(int x, int y, int slot) {
		int shown = 0;
		for (int k = 0; k < battle.slotMods[slot].length; k++) {
			if (battle.slotMods[slot][k] != 0) {
				setColor(battle.slotMods[slot][k] > 0 ? 3381555 : 13369344);
				fillRect(x + 2 + shown % 6 * 10, y + 2 + shown / 6 * 10, 8, 8);
				shown++;
			}
		}
	}

	void drawStatBar(int unit, int w, int x, int y, int stat, int rgb) {
	}

	void drawStatIcons(int x, int y, int unit) {
	}

	void drawTextList(int x, int y, int n) {
	}

	void drawPanel(int x1, int y1, int x2, int y2, boolean framed) {
	}

	void drawSlot(int x, int y, int w, boolean sel) {
	}

	void drawStepDetail(int x, int y, int h) {
	}

	void drawExitDialog() {
	}

	boolean growRectToward(int x, int y, int w, int h, boolean restart) {
		return false;
	}

	// The text under the skill list or the item grid (showSkillInfo, showSkillDetail), from y down.
	private void drawTextLines(int x, int y) {
		for (int i = 0; lines != null && i < lineCount; i++) {
			drawOutlinedText(lines[i], x, y + i * (fontHeight + 2), 0, 16777215);
		}
	}

	// The skill list of the battle and of the in-game menu: entryCount rows of 30 from the skill
	// rowOffset - cursor, the chosen row marked, then the text of the chosen skill. It slides in from
	// skillPanelY.
	void paintEntries() {
		resetClip(false);
		skillPanelY /= 2;
		int x = 10 + skillPanelY;
		drawPanelWithBorder(x, 44, 150, 30 * entryCount + 6, 8544828, 12889224, 2430743, true, 4, 4);
		for (int row = 0; row < entryCount; row++) {
			int index = rowOffset - cursor + row;
			if (index < 0 || index > rowLimit) {
				continue;
			}
			int y = 47 + row * 30;
			if (row == cursor) {
				setColor(10056777);
				fillRect(x + 3, y, 144, 30);
			}
			drawOutlinedText(skills[itemIds[index]].name, x + 10, y + (30 - fontHeight) / 2, 0, row == cursor ? 16776960 : 16777215);
		}
		drawTextLines(x, 60 + 30 * entryCount);
	}

	// The bag grid of the battle and of the in-game menu: rows of 24 x 32 slots with the number owned,
	// scrolled so that the chosen slot (cursorIndex) shows; drawItemSlot marks it and keeps its corner in
	// gridRow, gridCol for the menu's pop-up. Under it the text of the chosen item.
	void paintItemGrid() {
		resetClip(false);
		int columns = (screenWidth - 20) / 24;
		int rows = 4;
		if (cursorIndex >= 0 && cursorIndex / columns < gridScroll) {
			gridScroll = cursorIndex / columns;
		} else if (cursorIndex / columns >= gridScroll + rows) {
			gridScroll = cursorIndex / columns - rows + 1;
		}
		drawPanelWithBorder(6, 44, screenWidth - 12, rows * 32 + 8, 8544828, 12889224, 2430743, true, 4, 4);
		for (int k = gridScroll * columns; k <= gridMax && k < (gridScroll + rows) * columns; k++) {
			int x = 12 + k % columns * 24;
			int y = 50 + (k / columns - gridScroll) * 32;
			dialogPanel.drawItemSlot(x, y, itemIds[k], -1, k == cursorIndex);
			setColor(16777215);
			drawString(String.valueOf(getEffectValue(itemIds[k])), x + 21, y + 30, Graphics.BOTTOM | Graphics.RIGHT);
		}
		drawTextLines(10, 60 + rows * 32);
	}

	static int stepTowardZero(int value, int target) {
		return value + (target - value) / 2;
	}

	static int stepTowardLimit(int value, int limit) {
		return value < limit ? Math.min(limit, value + Math.max(1, limit - value >> 1)) : limit;
	}

	// Frees the pictures of the title and of the in-game menu.
	void releaseImages() {
		backgroundImage = null;
		backgroundImageIngame = null;
		finishImage = null;
		quitImage = null;
		exitImage = null;
		imgFrame = null;
		yesImage = null;
		imgNo = null;
		imgYes = null;
		imgLogo = null;
		imgGame = null;
		imgExit = null;
		imgIcon13 = null;
		imgIcon14 = null;
		imgIcon5 = null;
		imgIcon11 = null;
		menuBgImage = null;
		gameMenuImage = null;
		attImage = null;
		attrLabelImage = null;
		itemClassImage = null;
	}

	void loadGameImages() {
		loadLogoImages();
	}

	void loadGameMenuImages() {
	}

	void loadExitImage() {
		imgExit = createImage("/exitpage.png");
	}

	void wrapText(String text, int width) {
		lines = splitLines(text, width);
		lineCount = lines.length;
		topLine = 0;
	}

	void scrollBack() {
		if (canScrollBack()) {
			topLine--;
		}
	}

	void scrollForward() {
		if (canScrollForward()) {
			topLine++;
		}
	}

	boolean canScrollBack() {
		return topLine > 0;
	}

	boolean canScrollForward() {
		return topLine + Dialog_Count2 < lineCount;
	}

	boolean isAllSlotsEmpty() {
		for (int slot = 0; slot <= maxSlot; slot++) {
			if (recordSizes[slot] > 4) {
				return false;
			}
		}
		return true;
	}

	void initMenuState() {
	}

	// The view origin kept inside the map.
	void clampView() {
		cameraX = Math.max(0, Math.min(contentWidth - viewWidth, cameraX));
		cameraY = Math.max(0, Math.min(contentHeight - viewHeight, cameraY));
	}

	// Centres the view on the leader, or on the map point x, y.
	void centerView(boolean onLeader, int x, int y) {
		if (onLeader) {
			short leader = mapData.party[0];
			x = mapData.posX[leader] + (mapData.getWidthOf(this, leader) >> 1);
			y = mapData.posY[leader] - mapData.posZ[leader] + (mapData.getHeightOf(this, leader) >> 1);
		}
		cameraX = x - (viewWidth >> 1);
		cameraY = y - (viewHeight >> 1);
		clampView();
	}

	// Centres the view on a unit, or back on the leader.
	void centerView(boolean onLeader, int unit) {
		centerView(onLeader, mapData.posX[unit] + (mapData.getWidthOf(this, unit) >> 1),
				mapData.posY[unit] + (mapData.getHeightOf(this, unit) >> 1));
	}

	void scrollBy(int dx, int dy) {
		cameraX += dx;
		cameraY += dy;
	}

	void setViewX(int x) {
		cameraX = x;
	}

	void setViewY(int y) {
		cameraY = y;
	}

	// A zone template made live on the current map.
	static void copyState(MapRegion from, MapRegion to) {
		to.enemyIds = from.enemyIds;
		to.enemyLevels = from.enemyLevels;
		to.slotSkip = from.slotSkip;
		to.x = from.x;
		to.y = from.y;
		to.z = from.z;
		to.centerX = from.centerX;
		to.centerY = from.centerY;
		to.roamArea = from.roamArea;
		to.boxB = from.boxB;
		to.minEnemies = from.minEnemies;
		to.maxEnemies = from.maxEnemies;
		to.respawnDelay = from.respawnDelay;
		to.moveType = from.moveType;
		to.requirement = from.requirement;
		to.spawned = true;
		to.chasing = false;
		to.pickNewDirection = true;
		to.cooldown = 0;
		to.direction = 0;
		to.stepsLeft = 0;
		to.blockedDirection = 0;
		to.speed = 2;
		to.lastTime = 0;
		to.respawnTime = 0;
	}

	int randomInRange(int min, int max) {
		return min + randomInt(max - min + 1);
	}

	// A zone chases only after the event it names (if any) has finished.
	boolean meetsRequirement(int requirement) {
		return requirement < 0 || requirement < byteBuffer.length && byteBuffer[requirement] == 2;
	}

	// True when a unit moved by dx, dy, dz would run into a unit in view other than the party.
	boolean canMove(int sprite, int dx, int dy, int dz) {
		for (int i = 0; i < cellOrder.length; i++) {
			short other = cellOrder[i];
			if (other != sprite && mapData.typeCodes[other] != 2 && !mapData.disabled[other]
					&& battleHandler.tryMoveTo(sprite, other, (short) dx, (short) dy, (short) dz, false)) {
				return true;
			}
		}
		return false;
	}

	// Puts the party members that have no unit on this map beside the leader, after the last unit used.
	void addNpcSprites(int actorId, int slot, ResourceLoader loader) {
		mapData.count = (short) mapData.ids.length;
		short leader = mapData.party[0];
		for (int i = 0; i < npcCount; i++) {
			if (mapData.party[i] >= 0 || slot + 1 >= mapData.ids.length) {
				continue;
			}
			int unit = mapData.loadItem(npcIds[i], 3);
			if (unit < 0) {
				unit = ++slot;
				mapData.ids[unit] = (short) unit;
				mapData.kinds[unit] = 3;
				mapData.targets[unit] = (short) npcIds[i];
				mapData.levels[unit] = 1;
				if (leader >= 0) {
					mapData.setPosition(unit, mapData.posX[leader], mapData.posY[leader], mapData.posZ[leader]);
					mapData.facing[unit] = mapData.facing[leader];
				}
			}
			mapData.party[i] = (short) unit;
			mapData.typeCodes[unit] = 2;
			if (i == 0) {
				leader = (short) unit;
			}
			preloadNpc(npcIds[i], loader);
		}
	}

	// A member of a loaded party: back in its slot (its state comes from the save).
	void loadNpcSprite(int npcId, ResourceLoader loader) {
		joinParty(npcId);
		preloadNpc(npcId, loader);
	}

	// The npc takes the next party slot; returns the slot.
	int joinParty(int npcId) {
		if (npcIds == null) {
			npcIds = new int[battle.partySize];
			fillInts(npcIds, -1);
		}
		int slot = npcCount++;
		npcIds[slot] = npcId;
		flagArray[slot] = true;
		activeCount = npcCount - 1;
		return slot;
	}

	// The npc's map animations are loaded with the map.
	void preloadNpc(int npcId, ResourceLoader loader) {
		short[] ids = npcData.getIds(npcId);
		for (int i = 0; i < ids.length; i++) {
			loader.addUniqueId(ids[i]);
		}
	}

	// The npc joins the party: its slot in battle starts at level 1 of its profession, with the skills
	// learned by then.
	void selectItem(int npcId) {
		int slot = joinParty(npcId);
		battle.slotUnit[slot] = npcId;
		SearchState growth = growthData(npcData.parentIds[npcId], 1);
		for (int j = 0; j < attrNames.length; j++) {
			battle.slotValues[slot][j] = growth.cost[j];
			battle.slotMaxValues[slot][j] = growth.cost[j];
		}
		battle.slotValues[slot][levelIndex] = battle.slotMaxValues[slot][levelIndex] = 1;
		battle.slotValues[slot][expIndex] = battle.slotMaxValues[slot][expIndex] = 0;
		int[] known = skillsForGrowth(npcData.parentIds[npcId], 1);
		for (int i = 0; i < known.length; i++) {
			learnSkill(npcId, known[i], 1);
		}
	}

	int countActive() {
		return npcCount;
	}

	// Quest markers over the people of this map, by the state of each quest.
	void applyEventSteps() {
		for (int i = 0; i < eventSteps.length; i++) {
			NamedEntry step = eventSteps[i];
			if (step.mapId == currentIndex && step.npcIndex >= 0 && step.npcIndex < mapData.eventState.length) {
				switch (step.status) {
				case 0:
					mapData.eventState[step.npcIndex] = step.posY;
					break;
				case 1:
					mapData.eventState[step.npcIndex] = step.lineHeight;
					break;
				case 2:
					mapData.eventState[step.npcIndex] = step.posX;
					break;
				}
			}
		}
	}

	// The run queue of events starts empty.
	void clearStack() {
		mapX = 0;
		mapY = 0;
		viewX = 0;
		viewY = 0;
		moveDir = 0;
		moveSteps = 0;
		encounterRate = 0;
	}

	boolean savePosition(int unit, int map, int x, int y, int z, boolean party) {
		return false;
	}

	void handleNpcAction(int npcId) {
	}

	void applyKeyEffect(int animId, int npcId, int unit) {
	}

	// A text that rises over the map at x, y and fades.
	void showFloatingText(String text, int rgb, int x, int y) {
		Slot slot = new Slot();
		slot.label = text;
		slot.altValue = x;
		slot.count = y;
		slot.capacity = 24;
		slot.baseHeight = slot.capacity;
		dialogItems.addElement(slot);
	}

	// Gives an item, and shows it over the map at x, y (money with the coin in front).
	void grantItem(int x, int y, int itemId, int amount, int source) {
		tryApplyEffect(itemId, amount);
		if (itemId == itemInfo.primaryId) {
			showFloatingText(itemInfo.prefix + amount, 16777215, x, y);
		} else {
			showFloatingText(itemInfo.names[itemId] + " x" + amount, 16777215, x, y);
		}
	}

	void onQuestClosed() {
	}

	void enterMenu(int[] list) {
	}

	// The list of the battle's up command: the script's current list.
	int[] getCurrentArray() {
		return activeList;
	}

	void selectItemAt(short npc, short item, boolean custom, int[] values) {
	}

	void clearRowCells(short npc) {
	}

	void saveNpc(short npc) {
	}

	void removeNpc(short npc) {
	}

	void setLinkedSkill(short npc, short skill, int mode) {
	}

	static void fillWithMinusOne(short[] values, short value) {
		for (int i = 0; i < values.length; i++) {
			values[i] = value;
		}
	}

	static void clearBytes(byte[] values, byte value) {
		for (int i = 0; i < values.length; i++) {
			values[i] = value;
		}
	}

	static void copyShorts(short[] src, short[] dst) {
		System.arraycopy(src, 0, dst, 0, dst.length);
	}

	void confirmSave() {
	}

	void setTextLines(String[] lines, int step, int align) {
	}

	void handleKeys() {
	}

	// A text that rises from above unit 'slot' in battle; texts for the same unit follow each other.
	void addMessage(int slot, String text) {
		int x = battle.posX[slot] - 12;
		int delay = 0;
		for (int i = 0; i < dialogList.size(); i++) {
			FloatingText other = (FloatingText) dialogList.elementAt(i);
			if (other.floatUp == 0 && other.x == x) {
				delay = Math.max(delay, other.elapsed - other.lifetime + 9);
			}
		}
		int y = battle.slotY[slot] - battleState.heights[battle.slotAction[slot]] - fontHeight;
		dialogList.addElement(new FloatingText(text, x, y, 16777215, 30, delay, 0));
	}

	// A text in the battle's top bar, in place of the one shown before.
	void addSystemMessage(String text) {
		for (int i = dialogList.size() - 1; i >= 0; i--) {
			if (((FloatingText) dialogList.elementAt(i)).floatUp == 1) {
				dialogList.removeElementAt(i);
			}
		}
		dialogList.addElement(new FloatingText(text, (screenWidth - measureText(text)) / 2, (32 - fontHeight) / 2, 16777215, 40, 0, 1));
	}

	SkillTable getSkill(int id) {
		return skills[id];
	}

	// The skills of a party member (its npc id): the skill ids of its pairs (skill, skill experience)
	// in battle.slotPendingLevelUps.
	int[] learnedSkills(int npc) {
		for (int slot = 0; slot < battle.partySize; slot++) {
			int[] pairs = battle.slotPendingLevelUps[slot];
			if (battle.slotUnit[slot] == npc && pairs != null) {
				int[] ids = new int[pairs.length / 2];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = pairs[i * 2];
				}
				return ids;
			}
		}
		return new int[0];
	}

	// The text of a member's skill under the skill list: its description, its MP cost and, when it can
	// grow, the skill experience gathered towards its next form.
	void showSkillInfo(int skill, int unit, int row) {
		SkillTable s = getSkill(skill);
		s.prepare(this);
		String text = s.loadedName + "\n内力 " + Math.abs(tryEscape(s.costs[mpIndex], mpIndex, unit));
		if (s.isActive) {
			text += "  熟练 " + getSkillLevel(unit, skill) + "/" + s.maxLevel;
		}
		lines = splitLines(text, screenWidth - 20);
		lineCount = lines.length;
	}

	// Keys on the battle's skill list: up and down move through the skills (the list scrolls under a
	// fixed number of rows), back returns to the commands.
	void updateSkillMenu() {
		FlagSet keys = craftMenu.input;
		if (keys.isSelected((byte) 13)) {
			countdown = 2;
			return;
		}
		int move = keys.isSelected((byte) 14) ? -1 : keys.isSelected((byte) 15) ? 1 : 0;
		if (move == 0 || rowOffset + move < 0 || rowOffset + move > rowLimit) {
			return;
		}
		rowOffset += move;
		cursor = Math.max(0, Math.min(entryCount - 1, cursor + move));
		showSkillInfo(itemIds[rowOffset], activeUnit, rowOffset);
	}

	// The items in the bag of one type (0: the ones used from the bag), in the order they were got.
	int[] usableItems(int category) {
		int[] ids = new int[0];
		for (int i = 0; effectIds != null && i < effectIds.length; i++) {
			int id = effectIds[i];
			if (id < itemInfo.types.length && effectValues[i] > 0 && itemInfo.types[id] == category) {
				ids = appendInt(ids, id);
			}
		}
		return ids;
	}

	// The text of an item for the detail panels: its name, the number owned and its description
	// (none for no item, -1).
	void showSkillDetail(int itemId) {
		lines = new String[0];
		if (itemId >= 0) {
			itemInfo.loadItem(this, itemId);
			lines = splitLines(itemInfo.names[itemId] + " x" + getEffectValue(itemId) + "\n" + itemInfo.currentName, screenWidth - 20);
		}
		lineCount = lines.length;
	}

	// Keys on the battle's item grid: the arrows move through the items (rows as paintItemGrid lays
	// them out), back returns to the commands.
	void updateItemMenu() {
		FlagSet keys = craftMenu.input;
		if (keys.isSelected((byte) 13)) {
			countdown = 2;
			return;
		}
		int columns = (screenWidth - 20) / 24;
		int move = keys.isSelected((byte) 16) ? -1 : keys.isSelected((byte) 17) ? 1
				: keys.isSelected((byte) 14) ? -columns : keys.isSelected((byte) 15) ? columns : 0;
		if (move == 0 || cursorIndex + move < 0 || cursorIndex + move > gridMax) {
			return;
		}
		cursorIndex += move;
		showSkillDetail(itemIds[cursorIndex]);
	}

	// Uses an item of the bag from unit 'user' on unit 'target', or on every unit of the target's side
	// when the item is for all: each attribute changes by the item's formula, its status effects apply,
	// and one is used up. False when it reaches nobody (fallen units take only items that revive).
	boolean useItem(int item, int user, int target) {
		itemInfo.loadItem(this, item);
		int first = target;
		int last = target;
		if (itemInfo.mAltData[item] == 1) {
			first = target < battle.partySize ? 0 : battle.partySize;
			last = target < battle.partySize ? battle.partySize - 1 : battle.slotUnit.length - 1;
		}
		boolean used = false;
		for (int t = first; t <= last; t++) {
			if (battle.slotUnit[t] < 0 || useItem(item, user, t, false) != 0) {
				continue;
			}
			for (int j = 0; j < attrNames.length; j++) {
				if (itemInfo.currentOptions[j] != null) {
					adjustValue(t, j, tryEscape(itemInfo.currentOptions[j], j, t), true);
				}
			}
			applyGrowth(itemInfo.currentRefs, itemInfo.currentCodes, t);
			used = true;
		}
		if (used) {
			addEffectValue(item, 1);
		}
		return used;
	}

	boolean canHit(int chance, int range) {
		return randomInt(range) < chance;
	}

	int randomInt(int n) {
		return n <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % n;
	}

	// The value of a skill's or an item's formula for one attribute of unit 'slot': a signed number
	// (negative: damage or cost); no formula is 0.
	int tryEscape(String formula, int stat, int slot) {
		return formula == null ? 0 : parseIntSafe(formula);
	}

	// The status effects of a skill or an item on unit 'slot': effect t below 11 sets status t of
	// battle.slotMods (0 max HP in per cent, 1 crit, 2 hit, 3 evade, 4 block, 5 regen or poison per mille
	// a round, 6-9 attack and defence, 10 confusion) to the value for three rounds. Effect 25, the
	// instant kill, is playHitEffect's.
	void applyGrowth(byte[] types, byte[] values, int slot) {
		for (int k = 0; types != null && k < types.length; k++) {
			int t = types[k];
			if (t >= battle.slotMods[slot].length) {
				continue;
			}
			if (t == 0) {
				if (battle.slotMods[slot][0] == 0) {
					battle.slotBase[slot] = battle.slotMaxValues[slot][hpIndex];
				}
				battle.slotMaxValues[slot][hpIndex] = battle.slotBase[slot] + battle.slotBase[slot] * values[k] / 100;
			}
			battle.slotMods[slot][t] = values[k];
			battle.slotStatusA[slot][t] = 3;
		}
	}

	// Marks unit 'slot' for an instant kill when the skill has that effect (25); the battle then rolls
	// the skill's chance.
	void playHitEffect(byte[] types, int slot) {
		for (int k = 0; types != null && k < types.length; k++) {
			if (types[k] == 25) {
				battle.slotCritical[slot] = true;
			}
		}
	}

	// Adds delta to an attribute of unit 'slot', kept within 0 .. its maximum; 'show' puts the number
	// over the unit in battle.
	void adjustValue(int slot, int stat, int delta, boolean show) {
		int value = battle.slotValues[slot][stat] + delta;
		battle.slotValues[slot][stat] = Math.max(0, Math.min(battle.slotMaxValues[slot][stat], value));
		if (show && delta != 0 && screenState == 500) {
			addMessage(slot, "num" + (delta > 0 ? "+" : "") + delta);
		}
	}

	// Profession 'type' at 'level': each attribute is its base plus its growth for every level above 1.
	SearchState growthData(int type, int level) {
		SearchState growth = skillGroups[type];
		if (growth.cost == null) {
			growth.cost = new int[attrNames.length];
		}
		for (int j = 0; j < attrNames.length; j++) {
			growth.cost[j] = growth.parents[j] + growth.visited[j] * (level - 1);
		}
		return growth;
	}

	// The skills of a unit at a level: those of its profession.
	int[] skillsAtLevel(int unit, int level) {
		return skillsForGrowth(npcData.parentIds[unit], level);
	}

	// The skills of a profession that are learned by a level.
	int[] skillsForGrowth(int growth, int level) {
		int[] path = skillGroups[growth].path;
		int[] ids = new int[0];
		for (int i = 0; path != null && i < path.length; i++) {
			if (skills[path[i]].minLevel <= level) {
				ids = appendInt(ids, path[i]);
			}
		}
		return ids;
	}

	// A party member (slot) used a skill: one more point of skill experience in its pair (skill, skill
	// experience) of battle.slotPendingLevelUps. Enemies gather none.
	void levelUpSkill(int slot, int skill) {
		int[] pairs = slot < battle.partySize ? battle.slotPendingLevelUps[slot] : null;
		for (int i = 0; pairs != null && i < pairs.length; i += 2) {
			if (pairs[i] == skill) {
				pairs[i + 1]++;
			}
		}
	}

	// A party member (its npc id) learns a skill: a new pair (skill, 0) in its slot's list.
	void learnSkill(int unit, int skill, int n) {
		for (int slot = 0; slot < battle.partySize; slot++) {
			if (battle.slotUnit[slot] == unit) {
				int[] pairs = battle.slotPendingLevelUps[slot];
				for (int i = 0; pairs != null && i < pairs.length; i += 2) {
					if (pairs[i] == skill) {
						return;
					}
				}
				battle.slotPendingLevelUps[slot] = appendInt(appendInt(pairs, skill), 0);
				return;
			}
		}
	}

	// A member's skill grew into its next form (skill.version): the action kept for key 7 uses the new
	// form, which is made ready.
	void addSkillUpdate(int slot, SkillTable skill, int from) {
		for (int k = 0; k < battle.actionSkills.length; k++) {
			if (battle.actionSkills[k][slot] == skill.id) {
				battle.actionSkills[k][slot] = skill.version;
			}
		}
		skills[skill.version].prepare(this);
	}

	// After a level-up: the maximum attributes of every party member are those of its profession at
	// its new level.
	void onLevelUp() {
		for (int slot = 0; slot < battle.partySize; slot++) {
			int unit = battle.slotUnit[slot];
			if (unit < 0) {
				continue;
			}
			SearchState growth = growthData(npcData.parentIds[unit], battle.slotValues[slot][levelIndex]);
			for (int j = 0; j < attrNames.length; j++) {
				if (j != levelIndex && j != expIndex) {
					battle.slotMaxValues[slot][j] = growth.cost[j];
				}
			}
		}
	}

	// The money item.
	int getCurrentId() {
		return indexOfName("金钱");
	}

	// A battle's reward goes into the bag (money too, as the money item).
	void tryApplyEffectFlag(int item, int n, boolean show) {
		tryApplyEffect(item, n);
	}

	// After a story battle, won or lost, the story goes on: fallen members stand up with 1 HP.
	void restoreMapState() {
		for (int slot = 0; slot < battle.partySize; slot++) {
			if (battle.slotUnit[slot] >= 0 && battle.slotValues[slot][hpIndex] <= 0) {
				battle.slotValues[slot][hpIndex] = 1;
			}
		}
	}

	// The battle's texts are gone when it ends.
	void clearBattleSprites() {
		dialogList.removeAllElements();
	}

	// The battle's effect sprites and its screen flash end with it.
	void clearBattleEffects() {
		fillInts(battle.slotEffect, -1);
		battle.screenEffectOn = false;
	}

	// The lost game is dropped: a new game or a loaded one starts from fresh tables (the loaders fill
	// those that are null).
	void resetAfterDefeat() {
		battle = null;
		npcIds = null;
		npcCount = 0;
		effectIds = null;
		effectValues = null;
		enemyArray = null;
		forceStop = false;
		moveSpeed = 6;
		difficulty = 1;
	}

	// The game-over page on the title screen, with the title's pictures loaded again as at start-up; back
	// leads to the main menu.
	void showGameOver() {
		ResourceLoader loader = new ResourceLoader(this);
		loader.clearLoadedFlags();
		loader.addUniqueId(menu.countsA[1]);
		loader.addUniqueId(menu.countsA[6]);
		loader.loadOrzDetail(true);
		loader.reloadImages();
		loadMainMenuImages();
		loadRecords();
		Dialog_Count = 0;
		wrapText("胜败乃兵家常事，大侠请重新来过。", screenWidth - (screenWidth >> 4) - 14);
		menuState = 400;
		screenState = 100;
	}

	static void fillInts(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			values[i] = value;
		}
	}

	static void copyInts(int[] src, int[] dst) {
		System.arraycopy(src, 0, dst, 0, dst.length);
	}

	static void copyBooleans(boolean[] src, boolean[] dst) {
		System.arraycopy(src, 0, dst, 0, dst.length);
	}

	static int countDigits(int value) {
		return String.valueOf(Math.abs(value)).length();
	}

	static int parseIntSafe(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	void initCursor(boolean all) {
	}

	void navigateCursor() {
	}

	int[] collectUsableEffects(int category) {
		return null;
	}

	void handleListKeys() {
	}

	void navigateRows() {
	}

	void handleBack(int from) {
	}

	void applyNpcBonus(int item, int member, int slot) {
	}

	void clampAllStats() {
	}

	boolean matchesCategory(int npc, int idx) {
		return false;
	}

	// Whether unit 'target' may take the item: 0 yes, 1 when it has fallen and the item does not revive.
	// Equipment is not refused here.
	int useItem(int item, int user, int target, boolean equip) {
		if (!equip && battle.slotValues[target][hpIndex] <= 0 && !itemInfo.hasFlag(item, itemInfo.reviveFlags)) {
			return 1;
		}
		return 0;
	}

	int[] findValueStepIndexes() {
		return null;
	}

	int getIndexedValue(int entry, int first, int last, int visible) {
		return 0;
	}

	// The id of the item with this name, -1 if there is none.
	int indexOfName(String name) {
		for (int i = 0; i < itemInfo.names.length; i++) {
			if (itemInfo.names[i] != null && itemInfo.names[i].toString().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	// Amount owned of an item or value of a script variable.
	int getEffectValue(int id) {
		int index = effectIndex(id);
		return index < 0 ? 0 : effectValues[index];
	}

	// Adds n of an item or to a variable.
	void tryApplyEffect(int id, int n) {
		if (id < 0) {
			return;
		}
		int index = effectIndex(id);
		if (index < 0) {
			index = effectIds == null ? 0 : effectIds.length;
			short[] ids = new short[index + 1];
			int[] values = new int[index + 1];
			if (index > 0) {
				System.arraycopy(effectIds, 0, ids, 0, index);
				System.arraycopy(effectValues, 0, values, 0, index);
			}
			ids[index] = (short) id;
			effectIds = ids;
			effectValues = values;
		}
		effectValues[index] += n;
	}

	// Takes n of an item or from a variable.
	void addEffectValue(int id, int n) {
		tryApplyEffect(id, -n);
	}

	int getFirstIndex(int id) {
		return 0;
	}

	int getBaseIndex(int id) {
		return 0;
	}

	int getChainLength(int id) {
		return 0;
	}

	int[] pairFor(int index) {
		return null;
	}

	static int[] appendInt(int[] values, int value) {
		int[] result = new int[values == null ? 1 : values.length + 1];
		if (values != null) {
			System.arraycopy(values, 0, result, 0, values.length);
		}
		result[result.length - 1] = value;
		return result;
	}

	static int[][] appendRow(int[][] rows, int[] row) {
		int[][] result = new int[rows == null ? 1 : rows.length + 1][];
		if (rows != null) {
			System.arraycopy(rows, 0, result, 0, rows.length);
		}
		result[result.length - 1] = row;
		return result;
	}

	static int indexOfShort(short[] values, short value, int from) {
		for (int i = from; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	int getSkillLevel(int member, int skill) {
		return 0;
	}

	void resetSkill(int member, int skill) {
	}

	void applyStepValue() {
	}

	void navigateSave() {
	}

	void paintSaveSlots() {
	}

	void loadRmsData() {
		byteTable = new byte[maxSlot + 1][];
		recordSizes = new int[maxSlot + 1];
		for (int slot = 0; slot <= maxSlot; slot++) {
			byteTable[slot] = readRecord(SAVE_STORE, slot + 1);
			recordSizes[slot] = byteTable[slot] == null ? 0 : byteTable[slot].length;
		}
	}

	// End of a load: the player gets control once the events have settled.
	void finish() {
		shakeDir = 0;
		activeCount = npcCount - 1;
	}

	void setLoadProgress(int max, int step) {
		hpMax = max;
		damageTaken = step;
		currentHp = 0;
		mpCurrent = 0;
	}

	void stepLoadProgress() {
		currentHp = Math.min(hpMax, currentHp + damageTaken);
	}

	void restoreFull() {
		currentHp = hpMax;
		mpCurrent = hpMax;
	}

	// The purchases that the phone confirmed: one byte per offer.
	void readSmsByte(int index) {
		byte[] data = readRecord(SMS_STORE, 1);
		if (data != null && index < data.length) {
			grantHorse = (data[index] & 1) != 0;
			grantQuadExp = (data[index] & 2) != 0;
			exiting = (data[index] & 4) != 0;
		}
	}

	void updateShop() {
	}

	void showChargeConfirm(String prompt, int price) {
	}

	void showDialog(String text, boolean wait) {
	}

	void showMessage(String text) {
	}

	static void fillStrings(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			values[i] = value;
		}
	}

	static void clearFlags(boolean[] values, boolean value) {
		for (int i = 0; i < values.length; i++) {
			values[i] = value;
		}
	}

	void drawAnimation(Graphics g, int anim, int frame, int x, int y) {
		if (anim < 0 || anim >= battleState.rows.length || battleState.rows[anim] == null) {
			return;
		}
		RowTable.Row row = battleState.rows[anim];
		for (int j = 0; j < row.widths.length; j++) {
			if (row.heights[j] == 0 || row.heights[j] == frame) {
				Image image = buffState.images[row.widths[j]];
				if (image != null) {
					g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), row.levels[j],
							x + row.xs[j], y + row.ys[j], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	// Splits text into lines no wider than width; '\n' ends a line.
	String[] splitLines(String text, int width) {
		Vector rows = new Vector();
		StringBuffer row = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				rows.addElement(row.toString());
				row = new StringBuffer();
			} else if (c != '\r') {
				if (font.stringWidth(row.toString() + c) > width) {
					rows.addElement(row.toString());
					row = new StringBuffer();
				}
				row.append(c);
			}
		}
		if (row.length() > 0) {
			rows.addElement(row.toString());
		}
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}

	int effectIndex(int id) {
		if (effectIds != null) {
			for (int i = 0; i < effectIds.length; i++) {
				if (effectIds[i] == id) {
					return i;
				}
			}
		}
		return -1;
	}
}
