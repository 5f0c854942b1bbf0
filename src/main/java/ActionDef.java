// One enemy AI rule (GameScreen.actionDefs), read by ResourceLoader.loadAi from /AI and
// tried in order by BattleController (npcData.aiActions[unit] lists the rule indices).
public final class ActionDef {
	boolean checkSelf;		// test the acting unit
	boolean hasTarget;		// its HP is targetKind .. targetParam % of max
	byte targetKind;
	byte targetParam;
	boolean hasEffect;		// its MP is effectKind .. effectParam % of max
	byte effectKind;
	byte effectParam;
	boolean hasCondition;		// it has one of these statuses
	byte[] conditions;

	boolean checkTarget;		// test a target
	byte targetSlot;		// slot, 3 = any party member
	boolean targetHpCheck;
	byte targetHpMin;
	byte targetHpMax;
	boolean targetMpCheck;
	byte targetMpMin;
	byte targetMpMax;
	boolean targetStatusCheck;
	byte[] targetStatuses;

	boolean hasStep;		// only in rounds minRound .. maxRound
	byte minRound;
	byte maxRound;

	/**
	 * A Java byte, so only 0 .. 127 fit as a positive percent.
	 */
	byte chance;			// percent
	/**
	 * Negative values are codes, so a real slot here is always 0 or more.
	 */
	byte fixedTarget;		// target when checkTarget is off: -1 self, -2 random party member, else slot
	byte mode;			// 1 attack, 2 skill
	boolean flag;
	short skillId;			// skill of mode 2
}
