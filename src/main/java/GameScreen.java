import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Shared state and helpers of every screen: drawing, layout, the party, the bag, the save slots,
 * and the shop and SMS purchase. The attribute index fields are static, set once from /Att by
 * initStatIndexes.
 */
public final class GameScreen {

	/**
	 * A text floating over the map (showFloatingText): altValue is x, count is y. capacity is its
	 * lifetime and baseHeight starts equal to it.
	 */
	static final class Slot {
		String label;
		int altValue;
		int count;
		int baseHeight;
		int capacity;
	}

	// Names of the attributes in /Att, in the order of the index fields they set.
	static final String[] STAT_NAMES = { "生命", "内力", "外攻", "外防", "内攻", "内防", "暴击", "闪避", "命中", "格挡", "行动", "等级", "经验" };

	/**
	 * Every store is opened with create set, so the first read of a missing store makes an empty
	 * one.
	 */
	static final String SAVE_STORE = "TiandaoSave";

	static final String SMS_STORE = "TiandaoSms";

	static final String OPTION_STORE = "TiandaoOption";

	GameCanvas gameCanvas;
	GameController canvas;
	ScriptRunner scriptRunner;
	LevelRunner questHandler;
	ItemContext sceneHost;
	BattleController battleController;
	ScreenPainter battlePainter;
	InputHandler inputHandler;
	ScreenRenderer screenRenderer;
	ToolbarRenderer toolbarRenderer;
	MapRenderer hud;
	GameHolder logoHolder;
	GameHolder loadingHolder;
	DialogState petData;
	TransitionEffects questData;
	StateHolder chatMenu;
	int screenState;
	int previousState;
	boolean dirty2;
	boolean painting;
	boolean confirmed;
	int animFrame;
	int logoPage = 1;
	int subState;
	int stageType;
	int platformOffset;
	int currentIndex;
	int startMapId;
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
	int linesPerPage;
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
	char[] phoneDigits = "***********".toCharArray();	// the phone number typed in menuState 700, '*' where no digit is yet
	/**
	 * The count of digits a phone number may have: the length of phoneDigits.
	 */
	int maxLevel = phoneDigits.length;
	int rewardId;			// digits typed so far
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
	int lastColumnX;
	int lastRowY;
	short[] cellOrder;
	short[] shortPool;
	int marginSteps = 1;
	String message2 = "";
	String subtitle = "";
	String title = "";
	String infoText = "";
	int selectIndex = -1;
	boolean hasMonsterZones;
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
	boolean touchingNpc;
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
	boolean isShop;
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
	// The special skill of the paid "杀" (/Skill).
	int awardSkill = 3;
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
	boolean battleWon;
	boolean showingVictory;
	boolean showingDrops;
	boolean showingLevelUp;
	boolean levelUpFlash;
	boolean showingSkillUps;
	Vector dropList = new Vector();
	int dropPage;
	int dropsPerPage = 4;
	int skillUpPage;
	int skillUpsPerPage = 2;
	int skillUpCount;
	int levelUpCount;
	int earnedMoney;
	int moneyMultiplier = 1;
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
	int lastMenuItem = 8;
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
	int popupX;
	int popupY;
	int optionHalfWidth = 30;
	// The entries of the action pop-up, by action id.
	static String[] actionNames = { "使用", "装备", "炼制", "强化", "出售", "丢弃", "查看", "更换", "卸下" };
	boolean locked;
	boolean detailOpen;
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
	// What the crafting screen says while a slot is empty.
	String helpText = "放入两件材料炼制新物品，\n或放入装备与宝石强化装备。\n确认键：选择材料\n左软键：开始炼制";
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
	int expDivisor = 2;
	int maxSteps = 1;
	int rewardKind;
	boolean[] seenFlags = new boolean[19];
	boolean[] unlockedFlags = new boolean[19];
	boolean keyDown;
	static int keyStepA = -6;
	static int keyStepB = -7;
	static int keyStepC = -21;
	static int keyStepD = -22;
	int scrollOffset;
	boolean inBattleView;

	public GameScreen(GameCanvas canvas) {
		gameCanvas = canvas;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		lineHeight = fontHeight;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		// Field initialisers have already run here, so flagCount is 14 when the array is made.
		featureFlags = new boolean[flagCount];
	}

	// An image from the jar, or null when it is missing.
	static Image createImage(String name) {
		// Every exception gives null, a missing file and a bad one alike. Callers draw through
		// null checks (drawImage2, drawImageClipped).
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
		// Record ids start at 1. An id past the last record gives null, as does any failure, so a
		// caller cannot tell an empty slot from a read error.
		try {
			rs = RecordStore.openRecordStore(store, true);
			return id <= rs.getNumRecords() ? rs.getRecord(id) : null;
		} catch (Exception e) {
			return null;
		} finally {
			// The store is always closed, and a failure while closing is ignored.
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
		// Before /Var is read defaultList is null and nothing is copied. Once it is set, altList
		// and baseList must hold at least 4 entries.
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
		// Worked numbers with 32-pixel tiles on a 240 x 320 screen: 8 columns + 2 gives a 320-wide
		// buffer, and 10 rows + 1 gives one 352 high.
		bufferWidth = ((screenWidth + tileWidth - 1) / tileWidth + 2) * tileWidth;
		bufferHeight = ((screenHeight + tileHeight - 1) / tileHeight + 1) * tileHeight;
		lastColumnX = bufferWidth - tileWidth;
		lastRowY = bufferHeight - tileHeight;
		backImage = null;
		// Five eighths of the screen height in lines of lineHeight + 2. A 320-high screen with a
		// 16-pixel font gives 200 / 18 = 11 lines.
		linesPerPage = ((screenHeight >> 1) + (screenHeight >> 3)) / (lineHeight + 2);
	}

	// Finds the attribute columns by their names in /Att.
	void initStatIndexes() {
		// A name not in STAT_NAMES changes nothing. An attribute whose name is missing keeps its
		// old index, 0 at first, and so reads column 0.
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

	// The summary of each save slot: the leader's level, when it was saved, the name of its map.
	int[] savedLevels;
	long[] savedTimes;
	String[] savedNames;

	// Reads the save slots' records: the size of each, its summary and its party.
	void loadRecords() {
		loadRmsData();
		// Slots run 0 .. maxSlot, so every table is one longer than maxSlot.
		savedNpcIds = new int[maxSlot + 1][];
		savedLevels = new int[maxSlot + 1];
		savedTimes = new long[maxSlot + 1];
		savedNames = new String[maxSlot + 1];
		for (int slot = 0; slot <= maxSlot; slot++) {
			savedNpcIds[slot] = new int[0];
			savedNames[slot] = "";
			// A record of 4 bytes or less counts as empty: the level alone is 4 bytes, and
			// writeRecord pads with 0-byte records.
			if (recordSizes[slot] > 4) {
				try {
					// Fields are read in writeSave's order: int level, long time, int length with
					// that many chars, short count with that many shorts.
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byteTable[slot]));
					savedLevels[slot] = dis.readInt();
					savedTimes[slot] = dis.readLong();
					int len = dis.readInt();
					for (int i = 0; i < len; i++) {
						savedNames[slot] += dis.readChar();
					}
					savedNpcIds[slot] = new int[dis.readShort()];
					for (int i = 0; i < savedNpcIds[slot].length; i++) {
						savedNpcIds[slot][i] = dis.readShort();
					}
				} catch (Exception e) {
					// A record cut short keeps what was read before the failure; the rest stays at
					// 0, "" or an empty party.
					System.out.println(e.toString());
				}
			}
		}
	}

	void loadOptions() {
		byte[] data = readRecord(OPTION_STORE, 1);
		// Only the first byte is read. A missing or empty record leaves soundOn as it was.
		if (data != null && data.length > 0) {
			soundOn = data[0] != 0;
		}
	}

	// The goods of the open shop or mall, the chosen row, and the screen it was opened from.
	int[] shopGoods;
	int shopCursor;
	int shopReturn;

	// Shop and mall keys (screenState 800): up / down choose the goods, right soft key goes back. In a shop
	// fire asks the quantity, then takes the money and adds the items, or refuses when the money is too
	// little; in the mall it opens the SMS purchase prompt of the item.
	void update() {
		// shopGoods must hold at least one item, since it is indexed before any key is looked at.
		// The quantity is the two digits, e.g. 2 and 5 give 25.
		int item = shopGoods[shopCursor];
		int price = itemInfo.rIndex[item];
		int quantity = quantityTens * 10 + ones;
		// While the message box is open the keys belong to it. Box step 7 is the quantity box
		// opened below; any other box, such as the refusal, closes on confirm or back.
		if (confirmSave) {
			if (dialogStep != 7) {
				confirmSave = !(seenFlags[12] || seenFlags[13] || seenFlags[18]);
			} else if (seenFlags[12] || seenFlags[18]) {
				confirmSave = false;
				// The whole price is price times quantity; with at most 99 pieces it stays far
				// inside int.
				if (getEffectValue(getMoneyId()) < price * quantity) {
					setTextLines(new String[] { "金钱不足！" }, 0, 0);
				} else {
					// addEffectValue subtracts, so this takes the money before the goods are
					// added.
					addEffectValue(getMoneyId(), price * quantity);
					tryApplyEffect(item, quantity);
				}
			} else if (seenFlags[13]) {
				confirmSave = false;
			} else {
				handleKeys();
				dialogLines[2] = "价格:" + price * (quantityTens * 10 + ones);
			}
		} else if (seenFlags[14] || seenFlags[15]) {
			// Adding length - 1 modulo length steps back with wrap-around: with 5 goods, up from
			// row 0 goes to row 4.
			shopCursor = (shopCursor + (seenFlags[14] ? shopGoods.length - 1 : 1)) % shopGoods.length;
		} else if (seenFlags[13]) {
			screenState = shopReturn;
		} else if ((seenFlags[12] || seenFlags[18]) && isShop) {
			// The quantity box starts at 1 with the ones digit chosen, and allows at most 99.
			quantityTens = 0;
			ones = 1;
			mode2 = 1;
			castTime = 99;
			setTextLines(new String[] { "购买数量", "", "价格:" + price, "确定购买？" }, 7, 0);
		} else if (seenFlags[12] || seenFlags[18]) {
			hoverCol = item;
			// indexOfName gives -1 for a missing name, and no item id equals -1, so a missing name
			// sets neither flag.
			canClaim = item != indexOfName("四倍经验") && item != indexOfName("作弊大礼包");
			currentIdx = item == indexOfName("四倍经验") ? 1 : 0;
			hoverRow = 0;
			// The purchase then runs in updateShop.
			screenState = 900;
		}
	}

	// The shop or mall page: the goods with their prices, the money owned, and the quantity or
	// refusal box over them.
	void render() {
		resetClip(false);
		graphics.setColor(12889224);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawHeader();
		String title = isShop ? "商店" : "商城";
		// Minus binds tighter than the shift, so this is (screenWidth - width) / 2, the centring
		// x.
		drawOutlinedText(title, screenWidth - measureText(title) >> 1, 15 - (fontHeight >> 1), 0, 16777215);
		int row = fontHeight + 6;
		for (int i = 0; i < shopGoods.length; i++) {
			// Rows start under the 30-pixel header, each fontHeight + 6 high; the list does not
			// scroll.
			int y = 36 + i * row;
			if (i == shopCursor) {
				drawPanelWithBorder(4, y, screenWidth - 8, row, 8544828, 16777215, 0, true, 4, 4);
			}
			// Mall goods are priced in 元 with SMS, shop goods in the game's money.
			String price = itemInfo.rIndex[shopGoods[i]] + (isShop ? "" : "元");
			graphics.setColor(0);
			drawString(itemInfo.names[shopGoods[i]].toString(), 10, y + 3, Graphics.TOP | Graphics.LEFT);
			drawString(price, screenWidth - 10, y + 3, Graphics.TOP | Graphics.RIGHT);
		}
		if (isShop) {
			drawString("金钱:" + getEffectValue(getMoneyId()), 10, screenHeight - 2 * fontHeight - 10, Graphics.TOP | Graphics.LEFT);
		}
		drawBottomBar();
		drawFooter();
		// Drawn last so the box covers the list.
		if (confirmSave) {
			screenRenderer.drawMessageBox(dialogLines);
		}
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
		// Cells are laid out row by row. A 80-wide strip of 16-wide cells has 5 columns, so frame
		// 7 is at x 32 in the second row. A strip narrower than one cell counts as one column.
		int columns = Math.max(1, strip.getWidth() / w);
		drawImageClipped(frame % columns * w, frame / columns * h, w, h, x, y, strip);
	}

	void drawImageClipped(int sx, int sy, int w, int h, int x, int y, Image image) {
		// A source region past the image's edge is skipped rather than drawn, since drawRegion
		// throws IllegalArgumentException for it.
		if (image == null || w <= 0 || h <= 0 || sx + w > image.getWidth() || sy + h > image.getHeight()) {
			return;
		}
		graphics.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void drawOutlinedText(String text, int x, int y, int outline, int fill) {
		// The outline is the text drawn one pixel off in four directions, and the fill goes over
		// it. The anchor is always top-left, whatever the caller's position means.
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(fill);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// A panel filled with 'fill', framed with 'border' and an inner line 'light' (twice when 'thick'). The
	// fill is the second colour: the menu's message box and the battle's title bar put black text on it.
	void drawPanelWithBorder(int x, int y, int w, int h, int border, int fill, int light, boolean thick, int arcW, int arcH) {
		graphics.setColor(fill);
		graphics.fillRoundRect(x, y, w, h, arcW, arcH);
		graphics.setColor(border);
		// drawRoundRect covers w + 1 by h + 1 pixels, hence the w - 1 and h - 1 to stay inside the
		// filled area.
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
		// Without a Graphics the screen is used, and its clip is reset to the full screen at the
		// end. A Graphics that is passed in keeps the box as its clip.
		if (g == null) {
			g = graphics;
			clipActive = true;
		}
		g.setClip(x, y, w, h);
		short id = mapData.targets[unit];
		// Kind 1 is a picture by id, kind 2 an animation by id, kind 3 the npc's animation
		// (slotTypes). levels holds the frame, and other kinds draw nothing.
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
		if (g == graphics) {
			resetClip(false);
		}
	}

	int measureText(String text) {
		return font.stringWidth(text);
	}

	// Draws a number with a strip of digit cells w x h (cell d is the digit d); returns its width.
	int drawNumber(Image digits, int value, int x, int y, int w, int h) {
		// The sign is dropped: -305 draws 3, 0, 5 and returns 3 * w.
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
	void drawMirrored(Image image, int x, int y) {
		if (image != null) {
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// A standing bar h high beside a unit in battle, filled from the bottom by the share of the
	// attribute's maximum that unit 'slot' has left.
	void drawGauge(int slot, int h, int x, int y, int stat, int rgb) {
		int max = battle.slotMaxValues[slot][stat];
		// Integer share of h: 37 of 120 in a 30-high bar fills 9 pixels. A maximum of 0 or less
		// shows an empty bar.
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
				// Six marks a row, 10 pixels apart; the 11 statuses take at most two rows.
				fillRect(x + 2 + shown % 6 * 10, y + 2 + shown / 6 * 10, 8, 8);
				shown++;
			}
		}
	}

	// A bar of width w for a member's attribute against its maximum (experience: against the next level).
	void drawStatBar(int unit, int w, int x, int y, int stat, int rgb) {
		int value = battle.slotValues[unit][stat];
		int max = battle.slotMaxValues[unit][stat];
		// Experience shows the total gathered (kept in slotMaxValues) against what the current
		// level needs. Level 3 with 250 gathered fills half, since that level needs 500.
		if (stat == expIndex) {
			value = max;
			max = BattleState.expNeeded(battle.slotValues[unit][levelIndex]);
		}
		setColor(0);
		fillRect(x, y, w, 4);
		setColor(rgb);
		// Clamped to 0 .. w, so a negative value or one over the maximum stays inside the bar.
		fillRect(x, y, max <= 0 ? 0 : Math.min(w, Math.max(0, value) * w / max), 4);
	}

	// A mark in a row from x, y for each status the member is under, green when it helps, red when it harms.
	void drawStatIcons(int x, int y, int unit) {
		for (int k = 0; k < battle.slotMods[unit].length; k++) {
			if (battle.slotMods[unit][k] != 0) {
				setColor(battle.slotMods[unit][k] > 0 ? 3381555 : 13369344);
				fillRect(x, y, 5, 5);
				x += 6;
			}
		}
	}

	// Names of the main menu's entries.
	static final String[] MENU_NAMES = { "任务", "状态", "武功", "物品", "装备", "炼制", "存档", "读档", "系统" };

	// The line under the party cards: the chosen entry and the money.
	void drawTextList(int x, int y, int n) {
		// coinCount must be 0 .. 8, the entries of MENU_NAMES.
		String text = MENU_NAMES[coinCount] + "  金钱:" + getEffectValue(getMoneyId());
		drawOutlinedText(text, x - (measureText(text) >> 1), y - fontHeight - 2 + n, 0, 16777215);
	}

	// A panel from x1, y1 to x2, y2 with the wrapped lines in it.
	void drawPanel(int x1, int y1, int x2, int y2, boolean framed) {
		resetClip(false);
		drawPanelWithBorder(x1, y1, x2 - x1, y2 - y1, 8544828, 12889224, 0, framed, 4, 4);
		// Lines start at topLine and stop at the first one that would pass the panel's bottom;
		// each takes fontHeight + 2.
		for (int i = topLine; i < lineCount && 6 + (i - topLine + 1) * (fontHeight + 2) <= y2 - y1; i++) {
			drawOutlinedText(lines[i], x1 + 6, y1 + 6 + (i - topLine) * (fontHeight + 2), 0, 16777215);
		}
	}

	// The background of a row of the quest log.
	void drawSlot(int x, int y, int w, boolean sel) {
		drawPanelWithBorder(x, y, w, 28, 8544828, sel ? 16318327 : 12889224, 4534553, false, 4, 4);
	}

	// The wrapped text of the chosen quest, as much as fits in height h.
	void drawStepDetail(int x, int y, int h) {
		for (int i = 0; i < lineCount && (i + 1) * (fontHeight + 1) <= h; i++) {
			drawOutlinedText(lines[i], x, y + i * (fontHeight + 1), 0, 16777215);
		}
	}

	// The box asking whether to go back to the title.
	void drawExitDialog() {
		int h = fontHeight * 2 + 24;
		int y = screenHeight - h >> 1;
		drawPanelWithBorder(20, y, screenWidth - 40, h, 8544828, 12889224, 0, true, 4, 4);
		String text = "返回标题画面？";
		drawOutlinedText(text, screenWidth - measureText(text) >> 1, y + 8, 0, 16777215);
		drawOutlinedText("确定", 28, y + h - fontHeight - 6, 0, 16776960);
		drawOutlinedText("返回", screenWidth - 28 - measureText("返回"), y + h - fontHeight - 6, 0, 16776960);
	}

	// The message box opens from its centre toward x, y, w, h; true once it is fully open.
	boolean growRectToward(int x, int y, int w, int h, boolean fromCentre) {
		// setTextLines resets curW and curH to 0, so each new box opens again. See stepTowardLimit
		// for the steps.
		curW = stepTowardLimit(curW, w);
		curH = stepTowardLimit(curH, h);
		curX = fromCentre ? x + (w - curW >> 1) : x;
		curY = fromCentre ? y + (h - curH >> 1) : y;
		return curW == w && curH == h;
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
		// Halved on every paint, so the panel slides in from skillPanelY in halving steps: 80, 40,
		// 20, 10, 5, 2, 1, 0.
		skillPanelY /= 2;
		int x = 10 + skillPanelY;
		drawPanelWithBorder(x, 44, 150, 30 * entryCount + 6, 8544828, 12889224, 2430743, true, 4, 4);
		for (int row = 0; row < entryCount; row++) {
			// Row 'cursor' shows skill rowOffset, and the rows above and below show its
			// neighbours. Indexes outside 0 .. rowLimit stay blank, and itemIds must hold skill
			// ids here.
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
	// popupX, popupY for the menu's pop-up. Under it the text of the chosen item, none when the list is empty.
	void paintItemGrid() {
		resetClip(false);
		// Must match the column count of updateItemMenu and handleListKeys: a 240-wide screen
		// gives 220 / 24 = 9 columns.
		int columns = (screenWidth - 20) / 24;
		int rows = 4;
		// Scrolls just enough to keep the cursor's row among the 4 shown. With cursorIndex -1
		// (empty list) neither branch moves the scroll.
		if (cursorIndex >= 0 && cursorIndex / columns < gridScroll) {
			gridScroll = cursorIndex / columns;
		} else if (cursorIndex / columns >= gridScroll + rows) {
			gridScroll = cursorIndex / columns - rows + 1;
		}
		drawPanelWithBorder(6, 44, screenWidth - 12, rows * 32 + 8, 8544828, 12889224, 2430743, true, 4, 4);
		// gridMax is the last valid index; at most 4 rows of items are drawn.
		for (int k = gridScroll * columns; k <= gridMax && k < (gridScroll + rows) * columns; k++) {
			int x = 12 + k % columns * 24;
			int y = 50 + (k / columns - gridScroll) * 32;
			screenRenderer.drawItemSlot(x, y, itemIds[k], -1, k == cursorIndex);
			setColor(16777215);
			drawString(String.valueOf(getEffectValue(itemIds[k])), x + 21, y + 30, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (cursorIndex >= 0) {
			drawTextLines(10, 60 + rows * 32);
		}
	}

	static int stepTowardZero(int value, int target) {
		// Integer halving stops once within 1 of the target: 0 toward 10 gives 5, 7, 8, 9, 9.
		return value + (target - value) / 2;
	}

	static int stepTowardLimit(int value, int limit) {
		// Halves the remaining distance, at least 1 a step, so the limit is always reached: 0
		// toward 100 gives 50, 75, 87, 93, 96, 98, 99, 100. A value at or above the limit snaps to
		// it at once.
		return value < limit ? Math.min(limit, value + Math.max(1, limit - value >> 1)) : limit;
	}

	// Frees the pictures of the title and of the in-game menu.
	void releaseImages() {
		// Only the title and menu pictures are let go; backgroundImage2 and icons, shared with the
		// battle, stay loaded.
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

	// The pictures of the in-game menu, and the interface strips it shares with the battle.
	void loadGameMenuImages() {
		loadLogoImages();
		for (int i = 0; i < icons.length; i++) {
			// The icons are loaded once and kept; the other menu pictures are loaded again on
			// every call.
			if (icons[i] == null) {
				icons[i] = createImage("/ui" + i + ".png");
			}
		}
		menuBgImage = createImage("/menubg.png");
		backgroundImage = createImage("/menucursor.png");
		gameMenuImage = createImage("/menuicons.png");
		attImage = createImage("/slots.png");
		attrLabelImage = createImage("/attrs.png");
		itemClassImage = createImage("/tabs.png");
		imgIcon5 = createImage("/names.png");
		imgIcon11 = createImage("/flash.png");
		imgIcon13 = createImage("/help.png");
		imgIcon14 = createImage("/totitle.png");
	}

	void loadExitImage() {
		imgExit = createImage("/exitpage.png");
	}

	void wrapText(String text, int width) {
		lines = splitLines(text, width);
		lineCount = lines.length;
		// A new text always starts at its first line.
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
		return topLine + linesPerPage < lineCount;
	}

	boolean isAllSlotsEmpty() {
		for (int slot = 0; slot <= maxSlot; slot++) {
			// Uses the same more-than-4-bytes rule as loadRecords, so loadRmsData must have run
			// first.
			if (recordSizes[slot] > 4) {
				return false;
			}
		}
		return true;
	}

	// Back to the title: the game is dropped as a lost one is; the title's pictures and background
	// animation, the save slots and the main menu.
	void initMenuState() {
		ResourceLoader loader = new ResourceLoader(this);
		// The game's pictures go first, so the title set is not loaded while they are still held.
		// The game's tables are dropped only at the end, after the title's resources are loaded.
		releaseImages();
		reset2();
		loadRecords();
		loadMainMenuImages();
		loader.addUniqueId(menu.countsA[1]);
		loader.loadOrzDetail(false);
		loader.reloadImages();
		screenState = 100;
		resetAfterDefeat();
	}

	// The view origin kept inside the map.
	void clampView() {
		// A map smaller than the view makes the upper bound negative, and the outer max then puts
		// the origin at 0.
		cameraX = Math.max(0, Math.min(contentWidth - viewWidth, cameraX));
		cameraY = Math.max(0, Math.min(contentHeight - viewHeight, cameraY));
	}

	// Centres the view on the leader, or on the map point x, y.
	void centerView(boolean onLeader, int x, int y) {
		if (onLeader) {
			short leader = mapData.party[0];
			x = mapData.posX[leader] + (mapData.getWidthOf(this, leader) >> 1);
			// posZ lifts the unit on screen, so the centre is taken where it is drawn.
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
		// The arrays are shared, not copied: changing a live zone's enemy lists changes the
		// template too. The motion fields start fresh every time.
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
		// Both ends are included: 3 .. 5 draws randomInt(3). With max below min the result is min.
		return min + randomInt(max - min + 1);
	}

	// A zone chases only after the event it names (if any) has finished.
	boolean meetsRequirement(int requirement) {
		// A negative requirement means none. Otherwise byteBuffer must be loaded, and an index
		// past its end is never met.
		return requirement < 0 || requirement < byteBuffer.length && byteBuffer[requirement] == 2;
	}

	// True when a unit moved by dx, dy, dz would run into a unit in view other than the party.
	boolean collides(int sprite, int dx, int dy, int dz) {
		// Only units in cellOrder are tested. Party units (typeCodes 2) and disabled ones never
		// block.
		for (int i = 0; i < cellOrder.length; i++) {
			short other = cellOrder[i];
			if (other != sprite && mapData.typeCodes[other] != 2 && !mapData.disabled[other]
					&& scriptRunner.tryMoveTo(sprite, other, (short) dx, (short) dy, (short) dz, false)) {
				return true;
			}
		}
		return false;
	}

	// Puts the party members that have no unit on this map beside the leader, after the last unit used.
	void addNpcSprites(int actorId, int slot, ResourceLoader loader) {
		// actorId is not read. Members that already have a unit are skipped, and spare units stop
		// once slot + 1 reaches the end of the units.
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
			// The first member placed becomes the leader whose place the later ones take.
			if (i == 0) {
				leader = (short) unit;
			}
			preloadNpc(npcIds[i], loader);
		}
	}

	// A member of a loaded party: back in its slot (its state comes from the save) with its unit on the
	// loaded map, or one of the spare units at the end of the map's units (addNpcSprites). The unit
	// turns to the facing of the saved pose (standing, walking or riding: 2 up, 8 down, 4 left, 6 right).
	void loadNpcSprite(int npcId, ResourceLoader loader) {
		// joinParty runs inside the argument, so npcCount already counts the new member. The spare
		// unit of party slot s is ids.length - partySize + s: with 40 units and a party of 3, slot
		// 1 gets unit 38.
		addNpcSprites(0, mapData.ids.length - battle.partySize + joinParty(npcId) - 1, loader);
		int unit = mapData.party[npcCount - 1];
		short[][] poses = { npcData.layers, npcData.groupIds, npcData.healths, npcData.speeds, npcData.spriteIds,
				npcData.levels, npcData.lifetimes, npcData.mapIds, npcData.widths, npcData.heights, npcData.slotRanks,
				npcData.slotFlags };
		// The pose lists cycle through up, down, left and right, so i % 4 gives the facing. The
		// first list whose entry equals the npc's current animation wins, and no match leaves the
		// facing unchanged.
		for (int i = 0; unit >= 0 && i < poses.length; i++) {
			if (poses[i][npcId] == npcData.slotTypes[npcId]) {
				mapData.facing[unit] = (byte) (i % 4 == 0 ? 2 : i % 4 == 1 ? 8 : i % 4 == 2 ? 4 : 6);
				return;
			}
		}
	}

	// The npc takes the next party slot; returns the slot.
	int joinParty(int npcId) {
		// npcIds is made on the first join, sized to the party. npcCount must be below
		// battle.partySize and flagArray's length before a join.
		if (npcIds == null) {
			npcIds = new int[battle.partySize];
			fillInts(npcIds, -1);
		}
		int slot = npcCount++;
		npcIds[slot] = npcId;
		flagArray[slot] = true;
		// activeCount is the last member's slot.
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
	void addMember(int npcId) {
		addMemberAtLevel((short) npcId, (short) 1, false, null);
	}

	// The npc joins the party at 'level' of its profession, or with the first attributes given, or as it
	// was when it left (saveNpc); its unit on this map follows the leader.
	void addMemberAtLevel(short npc, short level, boolean custom, int[] values) {
		int slot = joinParty(npc);
		battle.slotUnit[slot] = npc;
		// A level below 1 is raised to 1.
		level = (short) Math.max(1, level);
		SearchState growth = growthData(npcData.parentIds[npc], level);
		for (int j = 0; j < attrNames.length; j++) {
			// The && stops before 'values' is read, so values may be null when custom is false.
			// Custom values cover the first values.length attributes; the rest come from the
			// profession.
			battle.slotValues[slot][j] = custom && j < values.length ? values[j] : growth.stats[j];
			battle.slotMaxValues[slot][j] = battle.slotValues[slot][j];
		}
		battle.slotValues[slot][levelIndex] = battle.slotMaxValues[slot][levelIndex] = level;
		battle.slotValues[slot][expIndex] = battle.slotMaxValues[slot][expIndex] = 0;
		// A member that left keeps its saved state (saveNpc). That state replaces everything set
		// above, level and experience included, and also replaces its skill pairs.
		if (npcData.eventCodes[npc] != null) {
			copyInts(npcData.eventCodes[npc], battle.slotValues[slot]);
			copyInts(npcData.flagSets[npc], battle.slotMaxValues[slot]);
			battle.slotPendingLevelUps[slot] = new int[npcData.attrIds[npc].length];
			for (int i = 0; i < npcData.attrIds[npc].length; i++) {
				battle.slotPendingLevelUps[slot][i] = npcData.attrIds[npc][i];
			}
		} else {
			int[] known = skillsForGrowth(npcData.parentIds[npc], level);
			for (int i = 0; i < known.length; i++) {
				learnSkill(npc, known[i], 1);
			}
		}
		int unit = mapData.loadItem(npc, 3);
		if (unit >= 0) {
			mapData.party[slot] = (short) unit;
			mapData.typeCodes[unit] = 2;
			// tripleTable is dropped whenever the party's units change (also in removeNpc and
			// handleNpcAction).
			tripleTable = null;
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
				// Statuses other than 0, 1 and 2 leave the marker as it was.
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

	// The place of a party member is not kept: it follows the leader (true: nothing more to record).
	// Any other unit's is recorded by the caller.
	boolean savePosition(int unit, int map, int x, int y, int z, boolean party) {
		return partySlotOfUnit(unit) >= 0;
	}

	int partySlotOfUnit(int unit) {
		for (int i = 0; i < npcCount; i++) {
			if (mapData.party[i] == unit) {
				return i;
			}
		}
		return -1;
	}

	// An event is about to act on a party member: a riding leader gets off the horse first, and the
	// party stands together on the leader's place.
	void handleNpcAction(int npcId) {
		// Acts only while forceStop holds and the npc is a member; otherwise nothing changes.
		if (!forceStop || indexOfInt(npcIds, npcId) < 0) {
			return;
		}
		short lead = mapData.party[0];
		for (int n = 0; n < npcCount; n++) {
			int npc = npcIds[n];
			short stand;
			// Facing 8 and any other facing take the standing-down pose.
			switch (mapData.facing[lead]) {
			case 2:
				stand = npcData.layers[npc];
				break;
			case 4:
				stand = npcData.healths[npc];
				break;
			case 6:
				stand = npcData.speeds[npc];
				break;
			default:
				stand = npcData.groupIds[npc];
				break;
			}
			scriptRunner.setUnitState(0, 0, npc, 3, stand, (byte) 0);
			short member = mapData.party[n];
			mapData.setPosition(member, mapData.posX[lead], mapData.posY[lead], mapData.posZ[lead]);
			mapData.facing[member] = mapData.facing[lead];
		}
		forceStop = false;
		hasGate = false;
		// The move speed goes back to its starting value of 6.
		moveSpeed = 6;
		tripleTable = null;
		questHandler.notifyChanged(lead);
	}

	static int indexOfInt(int[] values, int value) {
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	// A party member's unit shows a new action: its cached boxes are made again from that action.
	void applyKeyEffect(int animId, int npcId, int unit) {
		mapData.extraA[unit] = null;
		mapData.extraB[unit] = null;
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
		// The item is given before it is shown. Money shows itemInfo.prefix in front of the amount
		// instead of a name.
		tryApplyEffect(itemId, amount);
		if (itemId == itemInfo.primaryId) {
			showFloatingText(itemInfo.prefix + amount, 16777215, x, y);
		} else {
			showFloatingText(itemInfo.names[itemId] + " x" + amount, 16777215, x, y);
		}
	}

	// The player pressed "返回" to end a wait of the screen effects.
	void onQuestClosed() {
		featureFlags[6] = false;
	}

	// Opens a shop with these goods, or with null the mall: the goods sold by SMS (flag 7), cheapest first.
	void enterMenu(int[] list) {
		isShop = list != null;
		if (list == null) {
			list = new int[0];
			for (int i = 0; i < itemInfo.rIndex.length; i++) {
				if (itemInfo.hasFlag(i, itemInfo.TYPE_SEVEN)) {
					int at = list.length;
					// Insertion sort: the strict > stops at an equal price, so goods with the same
					// price keep their id order. Inserting a price of 8 into [5, 10] puts it at
					// position 1.
					while (at > 0 && itemInfo.rIndex[list[at - 1]] > itemInfo.rIndex[i]) {
						at--;
					}
					int[] goods = new int[list.length + 1];
					System.arraycopy(list, 0, goods, 0, at);
					goods[at] = i;
					System.arraycopy(list, at, goods, at + 1, list.length - at);
					list = goods;
				}
			}
		}
		// The mall needs at least one flag-7 item, since update indexes the list.
		shopGoods = list;
		shopCursor = 0;
		// The screen to go back to when the shop closes.
		shopReturn = screenState;
		loadGameMenuImages();
		screenState = 800;
	}

	// The list of the battle's up command: the script's current list.
	int[] getCurrentArray() {
		return activeList;
	}

	// A leaving member's equipment goes back to the bag.
	void clearRowCells(short npc) {
		short[] equip = npcData.equip[npc];
		for (int i = 0; equip != null && i < equip.length; i++) {
			if (equip[i] >= 0) {
				// Each worn piece goes back as one item, and its slot is emptied (-1).
				tryApplyEffect(equip[i], 1);
				equip[i] = -1;
			}
		}
	}

	// A leaving member's state is kept with the npc (and saved with the game) for when it joins again.
	void saveNpc(short npc) {
		// npc must be a member: a slot of -1 would fail on the array reads below.
		int slot = indexOfInt(npcIds, npc);
		// Fresh arrays, so later changes to the battle slot do not reach the kept state.
		npcData.eventCodes[npc] = new int[attrNames.length];
		npcData.flagSets[npc] = new int[attrNames.length];
		copyInts(battle.slotValues[slot], npcData.eventCodes[npc]);
		copyInts(battle.slotMaxValues[slot], npcData.flagSets[npc]);
		int[] skills = battle.slotPendingLevelUps[slot];
		npcData.attrIds[npc] = new short[skills == null ? 0 : skills.length];
		for (int i = 0; i < npcData.attrIds[npc].length; i++) {
			// Skill ids and skill experience are stored as shorts, so a value of 70000 would come
			// back as 4464.
			npcData.attrIds[npc][i] = (short) skills[i];
		}
		IndexTable state = new IndexTable();
		state.nextSlot = npc;
		state.slotType = npcData.slotTypes[npc];
		// The equipment array itself is shared with npcData, not copied.
		state.slotIds = npcData.equip[npc];
		state.attrIds = npcData.attrIds[npc];
		state.eventCodes = npcData.eventCodes[npc];
		state.flagSets = npcData.flagSets[npc];
		state.firstSlot = npcData.alphas[npc];
		state.caseSlot = npcData.offsets[npc];
		state.byteSlot = npcData.prices[npc];
		state.trySlot = npcData.costs[npc];
		// Any older entry for the same npc is removed first, so fightNpcs holds at most one per
		// npc.
		for (int i = fightNpcs.size() - 1; i >= 0; i--) {
			if (((IndexTable) fightNpcs.elementAt(i)).nextSlot == npc) {
				fightNpcs.removeElementAt(i);
			}
		}
		fightNpcs.addElement(state);
	}

	// The member leaves the party: the later members move up a slot; its unit stays on the map.
	void removeNpc(short npc) {
		int slot = indexOfInt(npcIds, npc);
		// The leader (slot 0) and an npc not in the party (-1) are never removed.
		if (slot <= 0) {
			return;
		}
		// Per-slot arrays move by reference, so each member keeps its own arrays. The freed last
		// slot gets new zeroed arrays.
		for (int i = slot; i < npcCount - 1; i++) {
			npcIds[i] = npcIds[i + 1];
			flagArray[i] = flagArray[i + 1];
			mapData.party[i] = mapData.party[i + 1];
			battle.slotUnit[i] = battle.slotUnit[i + 1];
			battle.slotValues[i] = battle.slotValues[i + 1];
			battle.slotMaxValues[i] = battle.slotMaxValues[i + 1];
			battle.slotPendingLevelUps[i] = battle.slotPendingLevelUps[i + 1];
		}
		npcCount--;
		npcIds[npcCount] = -1;
		flagArray[npcCount] = false;
		mapData.party[npcCount] = -1;
		battle.slotUnit[npcCount] = -1;
		battle.slotValues[npcCount] = new int[attrNames.length];
		battle.slotMaxValues[npcCount] = new int[attrNames.length];
		battle.slotPendingLevelUps[npcCount] = null;
		activeCount = npcCount - 1;
		tripleTable = null;
	}

	// Op 24 (mode 1): the member learns the skill. Op 28 (mode 0): the member's skill that grows into this
	// one becomes it, its skill experience starting again.
	void setLinkedSkill(short npc, short skill, int mode) {
		if (mode == 1) {
			learnSkill(npc, skill, 0);
			return;
		}
		// The npc must be a member. Every pair whose skill grows into 'skill' is changed, and its
		// experience starts again at 0.
		int[] pairs = battle.slotPendingLevelUps[indexOfInt(npcIds, npc)];
		for (int i = 0; pairs != null && i < pairs.length; i += 2) {
			if (skills[pairs[i]].nextSkillId == skill) {
				pairs[i] = skill;
				pairs[i + 1] = 0;
			}
		}
	}

	// Op 28: the member's actions kept for key 7 use the changed skill, which is made ready.
	void applyKeyEffect(short npc, SkillTable skill, int mode) {
		int slot = indexOfInt(npcIds, npc);
		for (int k = 0; k < battle.actionSkills.length; k++) {
			// Row k is action number k of the turn. Entries of -1 (no action) are skipped.
			short kept = battle.actionSkills[k][slot];
			if (kept >= 0 && skills[kept].nextSkillId == skill.id) {
				battle.actionSkills[k][slot] = skill.id;
			}
		}
		skill.prepare(this);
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

	// A list of shorts as the save holds it: the count, then the shorts (none for a missing list).
	static void writeShorts(DataOutputStream dos, short[] values) throws IOException {
		// A null list and an empty one are written alike, so a reader cannot tell them apart.
		dos.writeShort(values == null ? 0 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			dos.writeShort(values[i]);
		}
	}

	// The running game in the layout ResourceLoader.loadSaveData reads back. First the slot's summary
	// (leader's level, time of saving, name of the map, the party), then the items, the upgraded items,
	// the map objects' changes, the quests, the people (the party and those left on other maps), the
	// map and the leader's place, the party members, the event states, the battle slots (stats and
	// levels), the multipliers, the heroes' attributes, the screen flags and the load stage.
	byte[] writeSave() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		// The first fields are also read by loadRecords for the slot summary, so their order and
		// sizes must match it: int level, long time, int length with that many chars, short count
		// with that many shorts.
		dos.writeInt(battle.slotValues[0][levelIndex]);
		dos.writeLong(System.currentTimeMillis());
		dos.writeInt(message2.length());
		// Two bytes per char; loadRecords reads them back with readChar.
		dos.writeChars(message2);
		dos.writeShort(npcCount);
		for (int j = 0; j < npcCount; j++) {
			dos.writeShort(npcIds[j]);
		}
		int count = effectIds == null ? 0 : effectIds.length;
		dos.writeShort(count);
		for (int i = 0; i < count; i++) {
			dos.writeShort(effectIds[i]);
			dos.writeInt(effectValues[i]);
		}
		// A null chain table is written as -1 and an empty one as 0, so the reader can tell the
		// two apart.
		dos.writeShort(chains == null ? -1 : chains.length);
		for (int i = 0; chains != null && i < chains.length; i++) {
			dos.writeShort(chains[i].length);
			for (int j = 0; j < chains[i].length; j++) {
				dos.writeShort(chains[i][j]);
			}
		}
		dos.writeShort(itemList.size());
		for (int i = 0; i < itemList.size(); i++) {
			ItemRecord record = (ItemRecord) itemList.elementAt(i);
			dos.writeShort(record.rowIndex);
			dos.writeShort(record.columnIndex);
			dos.writeByte(record.state);
			dos.writeShort(record.level);
			dos.writeBoolean(record.visible);
			dos.writeShort(record.count);
			dos.writeShort(record.startIndex);
			dos.writeShort(record.endIndex);
			dos.writeShort(record.sizeSlot);
		}
		// No count is written; the reader must use the same /Task quest count.
		for (int i = 0; i < eventSteps.length; i++) {
			dos.writeByte(eventSteps[i].status);
		}
		Vector people = new Vector();
		for (int j = 0; j < npcCount; j++) {
			people.addElement(new Integer(npcIds[j]));
		}
		for (int i = 0; i < fightNpcs.size(); i++) {
			Integer npc = new Integer(((IndexTable) fightNpcs.elementAt(i)).nextSlot);
			if (!people.contains(npc)) {
				people.addElement(npc);
			}
		}
		dos.writeInt(people.size());
		for (int i = 0; i < people.size(); i++) {
			int npc = ((Integer) people.elementAt(i)).intValue();
			dos.writeShort(npc);
			dos.writeShort(npcData.slotTypes[npc]);
			writeShorts(dos, npcData.equip[npc]);
			writeShorts(dos, npcData.attrIds[npc]);
			dos.writeShort(npcData.eventCodes[npc] == null ? 0 : 1);
			for (int j = 0; npcData.eventCodes[npc] != null && j < attrNames.length; j++) {
				dos.writeInt(npcData.eventCodes[npc][j]);
				dos.writeInt(npcData.flagSets[npc][j]);
			}
			dos.writeShort(npcData.alphas[npc]);
			dos.writeShort(npcData.offsets[npc]);
			dos.writeShort(npcData.prices[npc]);
			dos.writeShort(npcData.costs[npc]);
		}
		dos.writeShort(currentIndex);
		dos.writeShort(craftIndex);
		// The leader must have a unit on the map (party[0] at 0 or more).
		short leader = mapData.party[0];
		dos.writeShort(mapData.posX[leader]);
		dos.writeShort(mapData.posY[leader]);
		dos.writeShort(mapData.posZ[leader]);
		for (int j = 0; j < npcCount; j++) {
			// The leader's flag is not written.
			if (j != 0) {
				dos.writeBoolean(flagArray[j]);
			}
			int[] levelUps = battle.slotPendingLevelUps[j];
			// The length goes in one byte, so only its low 8 bits survive: a list of more than 255
			// entries cannot be read back.
			dos.writeByte(levelUps == null ? 0 : levelUps.length);
			for (int i = 0; levelUps != null && i < levelUps.length; i++) {
				dos.writeShort(levelUps[i]);
			}
		}
		dos.writeInt(byteBuffer.length);
		dos.write(byteBuffer);
		for (int i = 0; i < battle.slotUnit.length; i++) {
			dos.writeShort(battle.slotUnit[i]);
			// No per-slot attribute count is written; the reader must use the same /Att attribute
			// count.
			for (int j = 0; j < battle.slotValues[i].length; j++) {
				dos.writeInt(battle.slotValues[i][j]);
				dos.writeInt(battle.slotMaxValues[i][j]);
			}
			dos.writeBoolean(battle.slotSilenced[i]);
			// Of the statuses only 5, the regen or poison, is saved.
			dos.writeInt(battle.slotMods[i][5]);
		}
		dos.writeShort(difficulty);
		dos.writeShort(moneyMultiplier);
		for (int i = 0; i < npcData.entityIds.length; i++) {
			// Only entities of kind 0 have their attributes written.
			for (int j = 0; npcData.kinds[i] == 0 && j < attrNames.length; j++) {
				dos.writeInt(npcData.attributes[i][j]);
			}
		}
		// flagCount is not written, so the reader must use the same count.
		for (int i = 0; i < flagCount; i++) {
			dos.writeBoolean(featureFlags[i]);
		}
		dos.writeByte(loadStage);
		return bytes.toByteArray();
	}

	// Puts data into record id of a record store, adding empty records before it as needed.
	static void writeRecord(String store, int id, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			// Record ids are handed out in sequence from 1. Empty records are added until record
			// id exists: with none yet, id 3 adds records 1, 2 and 3, then fills 3. The 0-byte
			// fillers count as empty slots.
			while (rs.getNumRecords() < id) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	// The box asking to save into the slot under the cursor (save screen 32): yes writes the game into
	// that slot (record slot + 1 of SAVE_STORE), reads the slots again and says so; no closes the box.
	void confirmSave() {
		if (canvas.input.isSelected((byte) 12) || canvas.input.isSelected((byte) 18)) {
			confirmSave = false;
			try {
				// critValue is the slot under the cursor; record ids are one higher. loadRecords
				// then refreshes the summaries drawn on the slots.
				writeRecord(SAVE_STORE, critValue + 1, writeSave());
				loadRecords();
				setTextLines(new String[] { "保存成功" }, 0, 0);
			} catch (Exception e) {
				System.out.println("save " + e.toString());
				setTextLines(new String[] { "保存失败" }, 0, 0);
			}
		} else if (canvas.input.isSelected((byte) 13)) {
			confirmSave = false;
		}
	}

	// Opens the message box with these lines (align 0 centred, 1 left, 2 right); 'step' picks what its keys do.
	void setTextLines(String[] lines, int step, int align) {
		dialogLines = lines;
		dialogStep = step;
		storyOffset = align;
		// Only align 1 takes the left margin; every other align, the centred one too, starts from
		// the right margin.
		storyPos = align == 1 ? 30 : screenWidth - 30;
		curW = 0;
		curH = 0;
		// confirmSave is the flag that the message box is open; update and the keys read it.
		confirmSave = true;
	}

	// The quantity in the message box: left / right pick the tens or the ones, up / down change it
	// within 1 .. castTime.
	void handleKeys() {
		// mode2 0 steps the tens, 1 the ones.
		int step = mode2 == 0 ? 10 : 1;
		int quantity = quantityTens * 10 + ones;
		if (seenFlags[16] || seenFlags[17]) {
			// With at most 9 pieces the tens cannot be chosen, so the ones stay chosen.
			mode2 = castTime >= 10 ? 1 - mode2 : 1;
		} else if (seenFlags[14]) {
			// Up to castTime: 95 with the tens chosen and castTime 99 gives 99.
			quantity = Math.min(castTime, quantity + step);
		} else if (seenFlags[15]) {
			quantity = Math.max(1, quantity - step);
		}
		// Split back into the two digits drawn in the box.
		quantityTens = quantity / 10;
		ones = quantity % 10;
	}

	// A text that rises from above unit 'slot' in battle; texts for the same unit follow each other.
	void addMessage(int slot, String text) {
		int x = battle.posX[slot] - 12;
		int delay = 0;
		for (int i = 0; i < dialogList.size(); i++) {
			FloatingText other = (FloatingText) dialogList.elementAt(i);
			// Only rising texts (floatUp 0) at the same x count. The new text's delay is the
			// largest elapsed - lifetime + 9 among them, never below 0.
			if (other.floatUp == 0 && other.x == x) {
				delay = Math.max(delay, other.elapsed - other.lifetime + 9);
			}
		}
		// Starts above the unit's current animation, one font height higher.
		int y = battle.slotY[slot] - battleState.heights[battle.slotAction[slot]] - fontHeight;
		dialogList.addElement(new FloatingText(text, x, y, 16777215, 30, delay, 0));
	}

	// A text in the battle's top bar, in place of the one shown before.
	void addSystemMessage(String text) {
		// All bar texts (floatUp 1) are removed first, so at most one bar text exists.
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
		// The first slot holding the npc is used. An odd last entry of the pair list is left out
		// by the division.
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
		// Costs are negative formulas, shown as positive numbers.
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
		FlagSet keys = battleController.input;
		if (keys.isSelected((byte) 13)) {
			// countdown 2 returns the battle to its commands.
			countdown = 2;
			return;
		}
		int move = keys.isSelected((byte) 14) ? -1 : keys.isSelected((byte) 15) ? 1 : 0;
		// Moves past either end are ignored, so this list never wraps (the menu's list does, in
		// navigateRows).
		if (move == 0 || rowOffset + move < 0 || rowOffset + move > rowLimit) {
			return;
		}
		rowOffset += move;
		// The cursor stays within the shown rows, so at an edge the list scrolls instead.
		cursor = Math.max(0, Math.min(entryCount - 1, cursor + move));
		showSkillInfo(itemIds[rowOffset], activeUnit, rowOffset);
	}

	// The items in the bag of one type (0: the ones used from the bag), in the order they were got.
	int[] usableItems(int category) {
		int[] ids = new int[0];
		for (int i = 0; effectIds != null && i < effectIds.length; i++) {
			int id = effectIds[i];
			// Ids past the item types (upgraded items, script variables) and items owned 0 times
			// or fewer are left out.
			if (id < itemInfo.types.length && effectValues[i] > 0 && itemInfo.types[id] == category) {
				ids = appendInt(ids, id);
			}
		}
		return ids;
	}

	// The text of an item for the detail panels: its name, the number owned and its description
	// (none for no item, -1); an upgraded item has those of its base item.
	void showSkillDetail(int itemId) {
		lines = new String[0];
		if (itemId >= 0) {
			itemInfo.loadItem(this, getFirstIndex(itemId));
			// The name comes from the base item, but the number owned is that of the id itself.
			lines = splitLines(itemInfo.names[getFirstIndex(itemId)] + " x" + getEffectValue(itemId) + "\n" + itemInfo.currentName, screenWidth - 20);
		}
		lineCount = lines.length;
	}

	// Keys on the battle's item grid: the arrows move through the items (rows as paintItemGrid lays
	// them out), back returns to the commands.
	void updateItemMenu() {
		FlagSet keys = battleController.input;
		if (keys.isSelected((byte) 13)) {
			countdown = 2;
			return;
		}
		int columns = (screenWidth - 20) / 24;
		int move = keys.isSelected((byte) 16) ? -1 : keys.isSelected((byte) 17) ? 1
				: keys.isSelected((byte) 14) ? -columns : keys.isSelected((byte) 15) ? columns : 0;
		// The index is linear, so left from a row's first slot goes to the end of the row above.
		// Moves outside 0 .. gridMax are ignored.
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
		// An item for all reaches every slot of the target's side: party slots 0 .. partySize - 1,
		// or the enemy slots after them.
		if (itemInfo.mAltData[item] == 1) {
			first = target < battle.partySize ? 0 : battle.partySize;
			last = target < battle.partySize ? battle.partySize - 1 : battle.slotUnit.length - 1;
		}
		boolean used = false;
		for (int t = first; t <= last; t++) {
			// Empty slots and refused targets (fallen units with an item that does not revive) are
			// skipped.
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
		// One item is used up however many units it reached.
		if (used) {
			addEffectValue(item, 1);
		}
		return used;
	}

	boolean canHit(int chance, int range) {
		// True for chance draws out of range: canHit(30, 100) holds for 30 of the 100 draws.
		return randomInt(range) < chance;
	}

	int randomInt(int n) {
		// The mask clears the sign bit, so the remainder is 0 .. n - 1. Zero or negative n gives
		// 0.
		return n <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % n;
	}

	// The value of a skill's or an item's formula for one attribute of unit 'slot': a signed number
	// (negative: damage or cost); no formula is 0.
	int tryEscape(String formula, int stat, int slot) {
		// The formula is a plain number. Text that does not parse counts as 0.
		return formula == null ? 0 : parseIntSafe(formula);
	}

	// The status effects of a skill or an item on unit 'slot': effect t below 11 sets status t of
	// battle.slotMods (0 max HP in per cent, 1 crit, 2 hit, 3 evade, 4 block, 5 regen or poison per mille
	// a round, 6-9 attack and defence, 10 confusion) to the value for three rounds. Effect 25, the
	// instant kill, is playHitEffect's.
	void applyGrowth(byte[] types, byte[] values, int slot) {
		for (int k = 0; types != null && k < types.length; k++) {
			int t = types[k];
			// Effects 11 and up (25 among them) have no status here.
			if (t >= battle.slotMods[slot].length) {
				continue;
			}
			if (t == 0) {
				// The base maximum is taken only while no max-HP status is in force, so a new one
				// does not stack. Base 200 with 25 gives 250, and a later -10 gives 180. Current
				// HP is not changed.
				if (battle.slotMods[slot][0] == 0) {
					battle.slotBase[slot] = battle.slotMaxValues[slot][hpIndex];
				}
				battle.slotMaxValues[slot][hpIndex] = battle.slotBase[slot] + battle.slotBase[slot] * values[k] / 100;
			}
			battle.slotMods[slot][t] = values[k];
			// Three rounds, replacing what was left of the old duration, a permanent -1 too.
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
		// Clamped to 0 .. the maximum.
		battle.slotValues[slot][stat] = Math.max(0, Math.min(battle.slotMaxValues[slot][stat], value));
		// The number shows only in battle (screen 500) and only for a real change.
		if (show && delta != 0 && screenState == 500) {
			addMessage(slot, "num" + (delta > 0 ? "+" : "") + delta);
		}
	}

	// Profession 'type' at 'level': each attribute is its base plus its growth for every level above 1.
	SearchState growthData(int type, int level) {
		SearchState growth = skillGroups[type];
		// The stats array belongs to the profession and is rewritten by every call. A caller that
		// keeps it must copy it before calling again.
		if (growth.stats == null) {
			growth.stats = new int[attrNames.length];
		}
		for (int j = 0; j < attrNames.length; j++) {
			// Base 100 with growth 12 at level 5 gives 148.
			growth.stats[j] = growth.parents[j] + growth.visited[j] * (level - 1);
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
			// Kept in the profession's path order.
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
				// A skill already known is not added again. n is not read, and an npc that is not
				// a member learns nothing.
				for (int i = 0; pairs != null && i < pairs.length; i += 2) {
					if (pairs[i] == skill) {
						return;
					}
				}
				// The pair list grows by two entries and is a new array.
				battle.slotPendingLevelUps[slot] = appendInt(appendInt(pairs, skill), 0);
				return;
			}
		}
	}

	// A member's skill grew into its next form (skill.nextSkillId): the action kept for key 7 uses the new
	// form, which is made ready.
	void addSkillUpdate(int slot, SkillTable skill, int from) {
		// 'from' is not read.
		for (int k = 0; k < battle.actionSkills.length; k++) {
			if (battle.actionSkills[k][slot] == skill.id) {
				battle.actionSkills[k][slot] = skill.nextSkillId;
			}
		}
		skills[skill.nextSkillId].prepare(this);
	}

	// After a level-up: the maximum attributes of every party member are those of its profession at
	// its new level with its equipment.
	void onLevelUp() {
		for (int slot = 0; slot < battle.partySize; slot++) {
			if (battle.slotUnit[slot] < 0) {
				continue;
			}
			int[] stats = statsWith(slot, -1, -1);
			for (int j = 0; j < attrNames.length; j++) {
				// Only the maxima change; current values, the level and the experience stay.
				if (j != levelIndex && j != expIndex) {
					battle.slotMaxValues[slot][j] = stats[j];
				}
			}
		}
	}

	// The money item.
	int getMoneyId() {
		// Searched by name on every call. With no such item it is -1, which tryApplyEffect ignores
		// and getEffectValue counts as 0.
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
	// those that are null) and a new game on the start map of /Var.
	void resetAfterDefeat() {
		currentIndex = startMapId;
		// The loaders refill these null tables before they are read again; battle stays null until
		// then.
		byteBuffer = null;
		itemList.removeAllElements();
		fightNpcs.removeAllElements();
		battle = null;
		npcIds = null;
		npcCount = 0;
		effectIds = null;
		effectValues = null;
		enemyArray = null;
		forceStop = false;
		// Back to the starting values of the fields.
		moveSpeed = 6;
		difficulty = 1;
	}

	// The game-over page on the title screen, with the title's pictures loaded again as at start-up; back
	// leads to the main menu.
	void showGameOver() {
		ResourceLoader loader = new ResourceLoader(this);
		// The loaded flags are cleared first, so the title's resources load again even if they
		// were loaded before.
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
			// Null fails on trim and also gives 0.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// The party cursor: on all members, or on the first one; a screen of the menu opens on that member.
	void initCursor(boolean all) {
		// gridSize -1 marks all members. The shown member changes only while the grid is off.
		gridSize = all ? -1 : craftIndex;
		if (!gridOn) {
			rowSpanY = craftIndex;
		}
	}

	// Status screen: left / right show the previous / next member.
	void navigateCursor() {
		if (seenFlags[16]) {
			// Wraps between the first member (craftIndex) and the last (activeCount).
			rowSpanY = rowSpanY <= craftIndex ? activeCount : rowSpanY - 1;
		} else if (seenFlags[17]) {
			rowSpanY = rowSpanY >= activeCount ? craftIndex : rowSpanY + 1;
		}
	}

	// The ids of the items in the bag of this kind (types), in the order they were got.
	int[] collectUsableEffects(int category) {
		int[] ids = new int[0];
		for (int i = 0; effectIds != null && i < effectIds.length; i++) {
			int index = getFirstIndex(effectIds[i]);
			// Money, script variables (base -1) and items owned 0 or fewer times are left out. An
			// upgraded item counts under its base item's type.
			if (effectValues[i] > 0 && index >= 0 && index < itemInfo.types.length && effectIds[i] != getMoneyId()
					&& itemInfo.types[index] == category) {
				ids = appendInt(ids, effectIds[i]);
			}
		}
		return ids;
	}

	// Bag: the arrows move over the grid (rows as paintItemGrid lays them out; the chosen item's text is
	// shown); back leaves the bag, for the crafting screen when the bag was opened to choose an ingredient.
	void handleListKeys() {
		int columns = (screenWidth - 20) / 24;
		if (seenFlags[13]) {
			actionTimer = 0;
			// backAction 11 means the bag was opened from crafting and returns there; otherwise it
			// returns to the main menu (2).
			gridCellW = backAction == 11 ? 11 : 2;
			return;
		}
		// An empty bag (-1) ignores the arrows.
		if (cursorIndex < 0) {
			return;
		}
		if (seenFlags[16]) {
			// Left and right wrap over the whole list; up and down stop at its ends.
			cursorIndex = cursorIndex == 0 ? gridMax : cursorIndex - 1;
		} else if (seenFlags[17]) {
			cursorIndex = cursorIndex == gridMax ? 0 : cursorIndex + 1;
		} else if (seenFlags[14]) {
			cursorIndex = Math.max(0, cursorIndex - columns);
		} else if (seenFlags[15]) {
			cursorIndex = Math.min(gridMax, cursorIndex + columns);
		} else {
			return;
		}
		showSkillDetail(itemIds[cursorIndex]);
	}

	// Skill list: up / down move the chosen skill (the list scrolls by entryCount rows) and show its
	// text; back returns to the main menu.
	void navigateRows() {
		if (seenFlags[13]) {
			actionTimer = 0;
			gridCellW = 2;
			return;
		}
		if (rowLimit < 0 || !seenFlags[14] && !seenFlags[15]) {
			return;
		}
		if (seenFlags[14]) {
			// Wrapping to the end puts the cursor on the last shown row. With 10 skills and 6
			// rows, up from the first gives rowOffset 9 and cursor 5.
			rowOffset = rowOffset == 0 ? rowLimit : rowOffset - 1;
			cursor = rowOffset == rowLimit ? Math.min(entryCount - 1, rowLimit) : Math.max(0, cursor - 1);
		} else {
			rowOffset = rowOffset == rowLimit ? 0 : rowOffset + 1;
			cursor = rowOffset == 0 ? 0 : Math.min(entryCount - 1, cursor + 1);
		}
		showSkillInfo(itemIds[rowOffset], rowSpanY, rowOffset);
	}

	// Leaves a screen of the menu for the main menu, its entry still chosen; the bag no longer picks
	// ingredients.
	void handleBack(int from) {
		actionTimer = 0;
		backAction = 0;
		gridCellW = 2;
	}

	// The attributes a member's equipment adds: each item's effects, and those of the gems set in an
	// upgraded item.
	int[] equipmentBonus(int npc, int slot, int item) {
		int[] bonus = new int[attrNames.length];
		for (int s = 0; s < npcData.equip[npc].length; s++) {
			// The given slot is shown holding 'item' in place of what is worn there, for the
			// preview.
			int id = s == slot ? item : npcData.equip[npc][s];
			// An upgraded item's chain holds its base item first and then its gems, and every part
			// adds its effects.
			int[] parts = id >= itemInfo.ids.length ? chains[getBaseIndex(id)] : new int[] { id };
			for (int p = 0; id >= 0 && p < parts.length; p++) {
				itemInfo.loadItem(this, parts[p]);
				for (int j = 0; j < bonus.length; j++) {
					// A missing formula counts as 0.
					bonus[j] += parseIntSafe(itemInfo.currentOptions[j]);
				}
			}
		}
		return bonus;
	}

	// A member's attributes at its level with its equipment, 'item' put in 'slot' (slot -1: as worn).
	int[] statsWith(int member, int slot, int item) {
		// 'member' is a party slot, not an npc id.
		int npc = battle.slotUnit[member];
		int[] stats = new int[attrNames.length];
		int[] base = growthData(npcData.parentIds[npc], battle.slotValues[member][levelIndex]).stats;
		int[] bonus = equipmentBonus(npc, slot, item);
		for (int j = 0; j < stats.length; j++) {
			stats[j] = base[j] + bonus[j];
		}
		stats[levelIndex] = battle.slotValues[member][levelIndex];
		return stats;
	}

	// The picker's preview: the member's attributes with the item in the slot, HP and MP as they are.
	void applyNpcBonus(int item, int member, int slot) {
		previewStats = statsWith(member, slot, item);
		previewStats[hpIndex] = battle.slotValues[member][hpIndex];
		previewStats[mpIndex] = battle.slotValues[member][mpIndex];
	}

	// The party's attributes again from their level and equipment; HP and MP kept within their maximum.
	void clampAllStats() {
		for (int m = 0; m < battle.partySize; m++) {
			if (battle.slotUnit[m] < 0) {
				continue;
			}
			int[] stats = statsWith(m, -1, -1);
			for (int j = 0; j < stats.length; j++) {
				if (j == hpIndex || j == mpIndex) {
					battle.slotMaxValues[m][j] = stats[j];
					// Other attributes are reset to the new maximum, so changes to their current
					// values are lost.
					battle.slotValues[m][j] = Math.min(battle.slotValues[m][j], stats[j]);
				} else if (j != levelIndex && j != expIndex) {
					battle.slotMaxValues[m][j] = stats[j];
					battle.slotValues[m][j] = stats[j];
				}
			}
		}
	}

	// Whether the npc may wear the item: every member may wear every piece of equipment.
	boolean matchesCategory(int npc, int idx) {
		return true;
	}

	// Whether unit 'target' may take the item: 0 yes, 1 when it has fallen and the item does not revive.
	// Equipment is not refused here.
	int useItem(int item, int user, int target, boolean equip) {
		// Only a fallen target is refused, and only for a use, never for equipment.
		if (!equip && battle.slotValues[target][hpIndex] <= 0 && !itemInfo.hasFlag(item, itemInfo.reviveFlags)) {
			return 1;
		}
		return 0;
	}

	// The quests taken on (running or done), in /Task order.
	int[] findValueStepIndexes() {
		int[] ids = new int[0];
		for (int i = 0; i < eventSteps.length; i++) {
			if (eventSteps[i].status > 0) {
				ids = appendInt(ids, i);
			}
		}
		return ids;
	}

	// The quest in row 'entry' of the quest log whose first row shows quest 'first'; -1 past the last.
	int getIndexedValue(int entry, int first, int last, int visible) {
		// With first 3 and entry 2 this is itemIds[5], when 5 is at most 'last' and 2 is below
		// 'visible'.
		return first + entry <= last && entry < visible ? itemIds[first + entry] : -1;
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
		// A negative id (such as a missing name) changes nothing.
		if (id < 0) {
			return;
		}
		int index = effectIndex(id);
		// A new id goes at the end, so the bag keeps the order items were first got. Ids are
		// stored as shorts.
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
		// There is no floor: an amount can go below 0. Entries at 0 stay in the list.
		effectValues[index] += n;
	}

	// Takes n of an item or from a variable.
	void addEffectValue(int id, int n) {
		tryApplyEffect(id, -n);
	}

	// The item an id is: itself, or for an upgraded item the base item of its chain; -1 for a script
	// variable (an id past the chains).
	int getFirstIndex(int id) {
		int chain = id - itemInfo.ids.length;
		// With 50 base items, id 52 is chains[2][0]. An id past the last chain gives -1.
		return chain < 0 ? id : chains != null && chain < chains.length ? chains[chain][0] : -1;
	}

	// The chain row of an upgraded item; a base item gives its own id.
	int getBaseIndex(int id) {
		return id < itemInfo.ids.length ? id : id - itemInfo.ids.length;
	}

	// How many gems are set in an item.
	int getChainLength(int id) {
		// A chain's first entry is its base item, so the gems are one fewer than its length.
		return id < itemInfo.ids.length ? 0 : chains[id - itemInfo.ids.length].length - 1;
	}

	// The first upgrade chain: the equipment in the crafting slots, then the gem; 'index' is slot 0's item.
	int[] pairFor(int index) {
		return itemInfo.types[index] == 1 ? new int[] { damageTable[0], damageTable[1] }
				: new int[] { damageTable[1], damageTable[0] };
	}

	static int[] appendInt(int[] values, int value) {
		// null counts as an empty list. Every call makes a new array one longer.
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

	// The experience a member has gathered with a skill (the pairs of skill id and experience).
	int getSkillLevel(int member, int skill) {
		int[] pairs = battle.slotPendingLevelUps[member];
		for (int k = 0; pairs != null && k < pairs.length; k += 2) {
			if (pairs[k] == skill) {
				return pairs[k + 1];
			}
		}
		// A skill the member does not know has 0.
		return 0;
	}

	// The member's skill becomes the one it upgrades to, with no experience yet.
	void resetSkill(int member, int skill) {
		int[] pairs = battle.slotPendingLevelUps[member];
		for (int k = 0; pairs != null && k < pairs.length; k += 2) {
			if (pairs[k] == skill) {
				pairs[k] = skills[skill].nextSkillId;
				pairs[k + 1] = 0;
			}
		}
	}

	void applyStepValue() {
	}

	// Keys of the save slots (the title's continue, menuState 100; the in-game save 32 and load 33):
	// up and down move the cursor over the slots; confirm on the save screen asks to save there, else it
	// loads a slot that holds a save (the party is formed again from the save); back returns to the title
	// menu or to the in-game menu.
	void navigateSave() {
		FlagSet keys = canvas.input;
		if (keys.isSelected((byte) 14)) {
			// The cursor wraps over slots 0 .. maxSlot.
			critValue = critValue == 0 ? maxSlot : critValue - 1;
		} else if (keys.isSelected((byte) 15)) {
			critValue = critValue == maxSlot ? 0 : critValue + 1;
		} else if (keys.isSelected((byte) 13)) {
			if (screenState == 100) {
				menuState = 0;
			} else {
				gridCellW = 2;
			}
		} else if (keys.isSelected((byte) 12) || keys.isSelected((byte) 18)) {
			// Saving happens only on the in-game save screen (600 with gridCellW 32); every other
			// confirm loads.
			if (screenState == 600 && gridCellW == 32) {
				setTextLines(new String[] { "保存到进度" + (critValue + 1) + "？" }, 6, 0);
			} else if (recordSizes[critValue] > 4) {
				// The party is emptied so the load at screen 200 can form it again from the save.
				npcCount = 0;
				npcIds = null;
				drawLocked = true;
				screenState = 200;
			}
		}
	}

	// Two digits of a date or a time.
	static String twoDigits(int value) {
		return value < 10 ? "0" + value : "" + value;
	}

	// The save slots: on each the name of its map, the leader's level and when it was saved, or that
	// it is empty; the cursor's slot is lit. The title says save or load.
	void paintSaveSlots() {
		drawHeader();
		String title = screenState == 600 && gridCellW == 32 ? "保存进度" : "读取进度";
		drawOutlinedText(title, (screenWidth - measureText(title)) >> 1, (30 - fontHeight) >> 1, 0, 16777215);
		int h = (fontHeight + 2) * 3 + 8;
		for (int slot = 0; slot <= maxSlot; slot++) {
			int y = 40 + slot * (h + 6);
			drawPanelWithBorder(10, y, screenWidth - 20, h, 8544828, slot == critValue ? 10056777 : 2430743, 12889224, slot == critValue, 4, 4);
			drawOutlinedText("进度" + (slot + 1), 18, y + 4, 0, 16776960);
			if (recordSizes[slot] > 4) {
				Calendar time = Calendar.getInstance();
				// The phone's default time zone applies. MONTH counts from 0, hence the + 1 below.
				time.setTime(new Date(savedTimes[slot]));
				drawOutlinedText(savedNames[slot], 18 + measureText("进度0  "), y + 4, 0, 16777215);
				drawOutlinedText("等级 " + savedLevels[slot], 18, y + 6 + fontHeight, 0, 16777215);
				drawOutlinedText(time.get(Calendar.YEAR) + "-" + twoDigits(time.get(Calendar.MONTH) + 1) + "-"
						+ twoDigits(time.get(Calendar.DAY_OF_MONTH)) + " " + twoDigits(time.get(Calendar.HOUR_OF_DAY)) + ":"
						+ twoDigits(time.get(Calendar.MINUTE)), 18, y + 8 + 2 * fontHeight, 0, 16777215);
			} else {
				drawOutlinedText("空", 18, y + 6 + fontHeight, 0, 16777215);
			}
		}
		drawBottomBar();
		drawFooter();
	}

	void loadRmsData() {
		byteTable = new byte[maxSlot + 1][];
		recordSizes = new int[maxSlot + 1];
		for (int slot = 0; slot <= maxSlot; slot++) {
			// Slot s is record s + 1.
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
		// A missing record or index leaves the three flags as they were.
		if (data != null && index < data.length) {
			grantHorse = (data[index] & 1) != 0;
			grantQuadExp = (data[index] & 2) != 0;
			exiting = (data[index] & 4) != 0;
		}
	}

	// Sends one purchase SMS through the phone (to the SmsNumber property of the JAD); true only when
	// the phone reports it sent. MicroEmulator's SMS connection opens as null, so nothing is ever sent.
	private boolean sendPurchaseSms() {
		return GameController.sendSms(gameCanvas.midlet.getAppProperty("SmsNumber"), "TD" + hoverCol);
	}

	// A purchase whose SMS the phone all reported sent: the horse, the 4x exp and the gift pack are kept
	// in the SMS record (bits 1, 2, 4, granted on entering a map), other goods are added now. The "杀"
	// is used at once: back in the battle the hero's turn goes on with the special skill (awardSkill) on
	// every enemy, sure to land while hasFlag holds (BattleController, phase 15).
	private void grantPurchase() {
		if (pendingPurchase) {
			// The battle's "杀": targetIndex is the first enemy slot, and phase 15 takes over from
			// here.
			hasFlag = true;
			battle.currentAction = getSkill(awardSkill);
			battleController.actionMode = 2;
			targetIndex = battle.partySize;
			countdown = 15;
			phaseTicks = 0;
			return;
		}
		int item = menuBack ? indexOfName("神农锄") : hoverCol;
		int bit = item == indexOfName("汗血宝马") ? 1 : item == indexOfName("四倍经验") ? 2 : item == indexOfName("作弊大礼包") ? 4 : 0;
		if (bit == 0) {
			tryApplyEffect(item, 1);
		} else {
			byte[] data = readRecord(SMS_STORE, 1);
			// Without a record a one-byte one is made; only byte 0 is used.
			data = data == null ? new byte[1] : data;
			data[0] |= bit;
			try {
				writeRecord(SMS_STORE, 1, data);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			// The flags are read back from the store, so a write that failed leaves them as
			// stored.
			readSmsByte(0);
		}
	}

	// The SMS purchase (screenState 900): page 0 asks, left soft key or fire confirms and right soft key
	// goes back; page 1 sends the next SMS; page 2 tells the outcome: the left soft key sends the SMS still
	// due, the right soft key (any key once paid) goes back to the map, the battle or the mall.
	void updateShop() {
		boolean back;
		if (hoverRow == 0) {
			back = seenFlags[13];
			if (seenFlags[12] || seenFlags[18]) {
				if (!pendingPurchase) {
					// One SMS for each expDivisor of price, rounded up: a price of 5 with
					// expDivisor 2 takes 3 SMS.
					int price = itemInfo.rIndex[menuBack ? indexOfName("神农锄") : hoverCol];
					maxSteps = (price + expDivisor - 1) / expDivisor;
				}
				// Each purchase counts its SMS from 0 again.
				rewardKind = 0;
				hoverRow = 1;
			}
		} else if (hoverRow == 1) {
			back = false;
			if (sendPurchaseSms()) {
				rewardKind++;
				// The == makes the goods come exactly once, when the last SMS due is sent.
				if (rewardKind == maxSteps) {
					grantPurchase();
				}
			}
			hoverRow = 2;
		} else {
			// Once everything is paid, confirm goes back too; before that, only back leaves.
			back = seenFlags[13] || rewardKind == maxSteps && (seenFlags[12] || seenFlags[18]);
			if (seenFlags[12] && !back) {
				hoverRow = 1;
			}
		}
		if (back) {
			// 300 is the menu the 神农锄 purchase came from, 500 the battle of the "杀", 800 the mall.
			screenState = menuBack ? 300 : pendingPurchase ? 500 : 800;
			menuBack = false;
			pendingPurchase = false;
		}
	}

	// A box in the middle of a cleared screen with the text wrapped in it, and the soft keys when asked.
	private void drawChargeBox(String text, boolean keys) {
		resetClip(false);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		String[] rows = splitLines(text, screenWidth - 32);
		// Two lines more than the text, for the margins above and below.
		int h = (rows.length + 2) * (fontHeight + 2);
		int y = screenHeight - h >> 1;
		drawPanelWithBorder(8, y, screenWidth - 16, h, 8544828, 12889224, 4534553, false, 4, 4);
		for (int i = 0; i < rows.length; i++) {
			drawOutlinedText(rows[i], 16, y + (i + 1) * (fontHeight + 2), 0, 16777215);
		}
		if (keys) {
			drawBottomBar();
		}
	}

	// Page 0 of the SMS purchase: what is bought and its price.
	void showChargeConfirm(String prompt, int price) {
		drawChargeBox(prompt + "\n资费" + price + "元(不含通信费)，确认后发送短信。", true);
	}

	// Pages 1 and 2 of the SMS purchase: sending, paid.
	void showDialog(String text, boolean wait) {
		drawChargeBox(text, wait);
	}

	// Page 2 of the SMS purchase while SMS are still due.
	void showMessage(String text) {
		drawChargeBox(text, true);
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
		// An unknown or unloaded animation draws nothing.
		if (anim < 0 || anim >= battleState.rows.length || battleState.rows[anim] == null) {
			return;
		}
		RowTable.Row row = battleState.rows[anim];
		for (int j = 0; j < row.widths.length; j++) {
			// A part with frame 0 shows in every frame. widths holds the picture, levels the
			// drawRegion transform, and xs and ys the offset.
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
		// Lines break at any character, so words are not kept together. '\r' is dropped, and an
		// empty line between two '\n' is kept.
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
		// A trailing empty line is not added.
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
				// A short is compared against the int id, so ids above 32767 never match and must
				// not be used.
				if (effectIds[i] == id) {
					return i;
				}
			}
		}
		return -1;
	}
}
