import java.util.Vector;

// The battle table (GameScreen.battle), created once by ResourceLoader.loadFight.
// Slots 0 .. partySize-1 are the party, partySize .. partySize+extraSlots-1 the enemies.
// The per-slot arrays are allocated and initialised by loadFight; party slots keep their
// values between battles (and are saved), enemy slots are reset by BattleController.setupBattle.
public final class BattleState {
	int partySize;			// party slots (= GameScreen.battleSlotCount)
	int extraSlots = 4;		// enemy slots; setupBattle lays out at most 4 enemies

	// unit, animation and position per slot
	int[] slotUnit;			// npc id, -1 = empty (saved)
	int[] slotAction;		// current animation id
	int[] slotSavedAction;		// animation kept for the next hit of a multi-hit skill
	int[] slotTicks;		// frame of the current animation (1-based)
	int[] slotDelay;		// frames to wait before the animation runs
	int[] slotMaxStep;		// start delay
	int[] slotStep;			// start delay counter
	int[] posX;			// bottom-centre x of the unit
	int[] slotY;			// bottom-centre y of the unit

	// effect sprites (spawned by drawSprite, one per slot index)
	int[] slotEffect;		// animation id, -1 = free
	int[] slotActionTimer;		// frame (1-based)
	int[] slotRepeat;		// loops played
	int[] slotWait;			// ticks before it shows
	int[] slotLimit;		// ticks per frame
	int[] slotTick;			// tick inside the frame
	int[] effectX;			// top-left of the sprite
	int[] effectY;

	// per-slot action state
	int[] slotMaxActs;		// hits of the multi-hit skill in use
	int[] slotActCount;		// hits done
	byte[] slotState;		// 1 after an attack (written only)
	int[] slotActionsDone;		// written only
	int[] slotSkillIndex;		// last row chosen in the skill list, -1 = none
	int[] slotBase;			// max HP before a max-HP status changed it
	byte[] slotGroup;
	byte[] slotCounter;

	boolean[] slotPending;		// hit waits for the end of the target's animation
	boolean[] slotRetaliate;	// pending state kept for the next hit of a multi-hit skill
	boolean[] slotDodged;
	boolean[] slotBoosted;		// blocked: damage halved
	boolean[] slotCritical;		// marked for an instant kill
	boolean[] slotGuarded;		// defending: next damage halved
	boolean[] slotSilenced;		// no skills (saved)
	boolean[] slotCharged;		// critical hit

	// attributes [slot][GameScreen attribute index] and statuses [slot][11]
	int[][] slotValues;		// current values ([expIndex] = exp of this battle)
	int[][] slotMaxValues;		// maximum values ([expIndex] = total exp)
	int[][] slotMods;		// status values (0 max HP, 1 crit, 2 hit, 3 evade, 4 block, 5 regen/poison, 6-9 atk/def, 10 confusion)
	int[][] slotStatusA;		// status durations in rounds, -1 = permanent

	// replay of the last action, [actionIndex][party slot], -1 = none
	byte[][] actionTypes2D;
	short[][] actionSkills;
	byte[][] actionTargets;
	int actionIndex;		// action number inside the actor's turn
	boolean replayRequested;	// key 7 pressed

	// results, per party slot
	int[][] slotPendingLevelUps;	// pairs (skill id, skill exp)
	int[][] skillPairs;		// pairs (old, new) skill id upgraded in this battle
	Vector[] newSkills;		// Integer skill ids learned at the level-up

	boolean canFlee;
	SkillTable currentAction;	// skill being used
	boolean screenEffectOn;		// full-screen skill flash
	int screenEffectId;		// its colour

	// animation ids from /Fight; all are loaded for the battle screen, bgId is the default background
	int bgId;
	int bgmId;
	int titleId;
	int mainSlot;
	int iconId;
	int sfxId;
	int maxTurns;
	int maxRounds;
	int menuId;
	int shopId;
	int listId;
	int tileId;
	int cursorId;

	// exp a unit of level lv needs for the next level
	static int expNeeded(int lv) {
		// Worked numbers: level 1 needs 200, level 2 needs 300, level 3 needs 500, level 10 needs
		// 4700. The product overflows int only for levels in the thousands.
		return 200 + lv * 50 * (lv - 1);
	}

	/**
	 * Keeps only the low 8 bits of v, so 300 is stored as 44.
	 */
	static void fillBytes(byte[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			a[i] = (byte) v;
		}
	}

	/**
	 * Keeps only the low 16 bits of v.
	 */
	static void fillShorts(short[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			a[i] = (short) v;
		}
	}

	// starts effect animation anim at top-left (x, y) after wait ticks, limit ticks per frame
	void drawSprite(int anim, int wait, int limit, int x, int y) {
		// The position arrays follow slotEffect's length. They are allocated on the first call and
		// again only when that length changes.
		if (effectX == null || effectX.length != slotEffect.length) {
			effectX = new int[slotEffect.length];
			effectY = new int[slotEffect.length];
		}
		// The first free entry (-1) takes the sprite. When every entry is busy the request is
		// dropped without notice.
		for (int k = 0; k < slotEffect.length; k++) {
			if (slotEffect[k] < 0) {
				slotEffect[k] = anim;
				slotWait[k] = wait;
				slotLimit[k] = limit;
				slotTick[k] = 0;
				// Both counters are 1-based, like slotTicks.
				slotRepeat[k] = 1;
				slotActionTimer[k] = 1;
				effectX[k] = x;
				effectY[k] = y;
				return;
			}
		}
	}
}
