/*
 * Runs one turn-based battle over the slot arrays in game.battle, where indices below partySize
 * are party members and the rest are enemies. tick is called once per frame: it advances every
 * slot's animation and effect sprites, resolves hits whose animations have finished, then steps a
 * phase machine kept in game.countdown (1 intro and setupBattle, 2 command menu, 3 skill list, 4
 * item list, 5 target choice, 15 execute, 6 wait for animations, 7 enemy AI, 8 result dialogs).
 * Player and AI choices both end in phase 15, which calls applyActionEffects to mark targets
 * pending; later frames apply the numbers, and decideNextPhase then settles the battle or calls
 * advanceTurn for the next actor. settleBattle computes experience, levels, drops and money, and
 * endBattle releases battle data and returns to the map or the game-over screen. The enemy spawn
 * arrays must be filled before phase 1 runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Keeps only turn bookkeeping (round, action counts, current command) and the enemy spawn list;
 * every per-unit value is read and written through game.battle, so the GameScreen passed in owns
 * the battle state.
 */
public final class BattleController { // battle flow/state machine

    /**
     * Used for the 100 ms pauses before enemy turns and after a failed escape, and for the
     * synchronous repaint in endBattle.
     */
    private GameLoop canvas = null;

    GameScreen game = null;

    FlagSet input = null;

    /**
     * Spawn list read by setupBattle, parallel to actionSlots, unitIds and actionArgs and indexed
     * the same way; its length sets how many entries are read. An entry is placed only when its
     * type is 0.
     */
    int[] actionTypes;

    /**
     * Enemy slot offset per spawn entry; partySize is added to it, so 0 means the first enemy
     * slot.
     */
    int[] actionSlots;

    /**
     * Unit id per spawn entry; the first negative id ends setupBattle early.
     */
    int[] unitIds;

    /**
     * Enemy level per spawn entry of type 0; it fills the level stat, picks the growth row and
     * sets the experience the enemy is worth through calcLevelCost.
     */
    int[] actionArgs;

    /**
     * Copied into game.battle.canFlee by setupBattle; tryEscape reads only that copy.
     */
    boolean fleeAllowed;

    /**
     * While true, the cell-2 command and two named items are refused, result dialogs advance
     * without a key press, and endBattle restores the saved map state; endBattle sets it back to
     * false.
     */
    boolean retreating = false;

    /**
     * Index into game.allyArray of the map object tied to this battle, or -1 for none;
     * settleBattle and endBattle disable that object and schedule its respawn.
     */
    int selectedSlot;

    /**
     * Number of placed enemies; selects the enemy column layout in setupBattle (1 to 4).
     */
    private byte actionCount = 0;

    /**
     * Count of occupied party slots, set in setupBattle; it picks the party layout and bounds
     * random party targets in chooseEnemyAction, which draws indices 0 to turnIndex-1.
     */
    byte turnIndex = 0;

    /**
     * Round number starting at 1; advanceTurn raises it each time the actor search wraps past the
     * last slot, and enemy action definitions compare it with their minRound and maxRound.
     */
    private byte roundCount = 0;

    /**
     * Command chosen for the active unit: 0 none, 1 attack, 2 skill, 3 defend, 4 item, 5 escape.
     * tick reads it when resolving pending hits, and advanceTurn resets it to 0.
     */
    byte actionMode = 0;

    /**
     * Only stores the three references; images, slots and counters are prepared later, when phase
     * 1 of tick calls setupBattle.
     */
    public BattleController(GameLoop gameLoop, GameScreen screen, FlagSet flags) {
        canvas = gameLoop;
        game = screen;
        input = flags;
    }

    /**
     * Prepares a battle on the first intro tick: loads UI images, empties enemy slots, fills them
     * from the spawn arrays, refreshes party slots, prepares skills, lays out sprite positions and
     * finally loads every resource id queued with addUniqueId. Party slots must already hold unit
     * ids and max stats.
     */
    private void setupBattle() {
        game.randomSeed = 0;
        ResourceLoader loader = new ResourceLoader(game);
        // Any image failure only prints a message; setup goes on with whatever images were created
        // before the exception.
        try {
            int length = loader.game.icons.length;
            for (int i = 0; i < length; i++) {
                loader.game.icons[i] = Image.createImage(new StringBuffer().append("/ui").append(i).append(".png").toString());
            }
            loader.game.bgImage = Image.createImage("/buf.png");
            loader.game.cornerImage = Image.createImage("/sha.png");
            loader.game.borderImage = Image.createImage("/parry.png");
            loader.game.iconImage = Image.createImage("/win.png");
            loader.game.bannerImage = Image.createImage("/false.png");
            loader.game.imgIcon21 = Image.createImage("/fightNum.png");
            // The button image is kept between battles, so it is created only the first time.
            if (loader.game.buttonImage == null) {
                loader.game.buttonImage = Image.createImage("/max.png");
            }
            loader.loadImage(236);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("error at readImageUi ").append(exception).toString());
        }
        // For non-zero stage types the map's buffState.loaded flags are moved into blockedFlags
        // and cleared; endBattle copies them back and reloads images on victory or retreat.
        if (game.stageType != 0) {
            int length = game.buffState.picIds.length;
            game.blockedFlags = new boolean[length];
            for (int i = 0; i < length; i++) {
                game.blockedFlags[i] = game.buffState.loaded[i];
                game.buffState.loaded[i] = false;
            }
        }
        game.gridScroll = 0;
        game.menuOpen = true;
        game.pageDirty = false;
        actionCount = 0;
        turnIndex = 0;
        // Rounds count from 1, so enemy action windows (minRound to maxRound) see the first round
        // as 1.
        roundCount = 1;
        actionMode = 0;
        game.battle.actionIndex = 0;
        // Ids passed to addUniqueId are queued; loadOrzDetail and reloadImages at the end of this
        // method load what was queued, so anything the battle draws has to be queued before that
        // point.
        loader.addUniqueId(game.selectIndex);
        loader.addUniqueId(game.battle.bgId);
        loader.addUniqueId(game.battle.bgmId);
        loader.addUniqueId(game.battle.titleId);
        loader.addUniqueId(game.battle.iconId);
        loader.addUniqueId(game.battle.sfxId);
        loader.addUniqueId(game.battle.maxTurns);
        loader.addUniqueId(game.battle.maxRounds);
        loader.addUniqueId(game.battle.menuId);
        loader.addUniqueId(game.battle.shopId);
        loader.addUniqueId(game.battle.listId);
        loader.addUniqueId(game.battle.tileId);
        loader.addUniqueId(game.battle.cursorId);
        int idCount = game.menu.indexA.length;
        for (int j = 0; j < idCount; j++) {
            loader.addUniqueId(game.menu.indexA[j]);
        }
        game.battle.canFlee = fleeAllowed;
        game.dialogList.removeAllElements();
        // Every enemy slot (partySize to the end) is reset to empty: unit and action -1, counters
        // to idle values, status and stat arrays zeroed, so values from an earlier battle do not
        // carry over.
        for (int k = game.battle.partySize; k < game.battle.slotUnit.length; k++) {
            game.battle.slotUnit[k] = -1;
            game.battle.slotAction[k] = -1;
            game.battle.slotSavedAction[k] = -1;
            // Animation counters start at 1, as at every other place that switches an animation;
            // tick treats the animation as finished once slotTicks reaches that animation's
            // frameCount.
            game.battle.slotTicks[k] = 1;
            game.battle.slotDelay[k] = 0;
            // slotStep must climb to slotMaxStep before slotTicks starts advancing, so this limit
            // delays the start of each new animation by that many ticks.
            game.battle.slotMaxStep[k] = 3;
            game.battle.slotStep[k] = 0;
            GameScreen.fillInts(game.battle.slotStatusA[k], 0);
            GameScreen.fillInts(game.battle.slotMods[k], 0);
            GameScreen.fillInts(game.battle.slotValues[k], 0);
            GameScreen.fillInts(game.battle.slotMaxValues[k], 0);
            game.battle.slotEffect[k] = -1;
            game.battle.slotActionTimer[k] = 1;
            game.battle.slotRepeat[k] = 1;
            game.battle.slotWait[k] = 0;
            game.battle.slotLimit[k] = 1;
            game.battle.slotTick[k] = 0;
            game.battle.slotMaxActs[k] = 0;
            game.battle.slotActCount[k] = 0;
            game.battle.slotState[k] = 0;
            game.battle.slotActionsDone[k] = 0;
            game.battle.slotPending[k] = false;
            game.battle.slotRetaliate[k] = false;
            game.battle.slotSilenced[k] = false;
        }
        int unitCount = actionTypes.length;
        // Spawn entries are read in order; each placed enemy gets its level, growth stats, idle
        // animation and the skills it knows at that level.
        for (int k = 0; k < unitCount; k++) {
            // A negative unit id ends setup at once with menuOpen false, leaving party refresh,
            // layout and resource loading undone for this call.
            if (unitIds[k] < 0) {
                game.menuOpen = false;
                return;
            }
            int unit = unitIds[k];
            loader.addUniqueId(game.npcData.bounds[unit]);
            loader.addUniqueId(game.npcData.idleAnim[unit]);
            loader.addUniqueId(game.npcData.colors[unit]);
            loader.addUniqueId(game.npcData.tiles[unit]);
            loader.addUniqueId(game.npcData.hurtAnim[unit]);
            loader.addUniqueId(game.npcData.deadAnim[unit]);
            loader.addUniqueId(game.npcData.hitBoxes[unit]);
            loader.addUniqueId(game.npcData.delays[unit]);
            loader.addUniqueId(game.npcData.scores[unit]);
            loader.addUniqueId(game.npcData.modes[unit]);
            loader.addUniqueId(game.npcData.tiles[unit]);
            loader.addUniqueId(game.npcData.hitBoxes[unit]);
            loader.addUniqueId(game.npcData.hurtAnim[unit]);
            loader.addUniqueId(game.npcData.hurtAnim[unit]);
            loader.addUniqueId(game.npcData.pageIds[unit]);
            loader.addUniqueId(game.npcData.slots[unit]);
            SearchState growth = null;
            int slot = -1;
            if (actionTypes[k] == 0) {
                actionCount++;
                // Example: actionSlots[k] of 1 with partySize 3 fills slot 4.
                slot = actionSlots[k] + game.battle.partySize;
                game.battle.slotValues[slot][GameScreen.levelIndex] = actionArgs[k];
                game.battle.slotMaxValues[slot][GameScreen.levelIndex] = actionArgs[k];
                growth = game.growthData(game.npcData.parentIds[unit], actionArgs[k]);
                // The enemy's experience field holds what it is worth, calcLevelCost of its level
                // (335 at level 10); settleBattle splits this among living party members.
                game.battle.slotValues[slot][GameScreen.expIndex] = calcLevelCost(actionArgs[k]);
                game.battle.slotMaxValues[slot][GameScreen.expIndex] = calcLevelCost(actionArgs[k]);
            }
            game.battle.slotUnit[slot] = unitIds[k];
            // All attributes other than level and experience come from the growth row for the
            // unit's parent id at this level; current and max start equal.
            for (int j1 = 0; j1 < game.attrNames.length; j1++) {
                if (j1 != GameScreen.levelIndex && j1 != GameScreen.expIndex) {
                    game.battle.slotValues[slot][j1] = growth.stats[j1];
                    game.battle.slotMaxValues[slot][j1] = growth.stats[j1];
                }
            }
            game.battle.slotAction[slot] = game.npcData.idleAnim[unit];
            // Skills the enemy knows at its level are prepared through applyEffect, and their
            // screen, caster and target animations are queued.
            int skills[] = game.skillsAtLevel(unitIds[k], game.battle.slotValues[slot][GameScreen.levelIndex]);
            for (int k1 = 0; k1 < skills.length; k1++) {
                applyEffect(skills[k1]);
                SkillTable skill = game.getSkill(skills[k1]);
                loader.addUniqueId(skill.screenAnim);
                loader.addUniqueId(skill.casterAnim);
                loader.addUniqueId(skill.targetAnim);
            }
        }

        // Party slots keep their unit ids from outside this class; each occupied slot is counted
        // into turnIndex, has its resources queued and is refreshed for the new battle.
        for (int k = 0; k < game.battle.partySize; k++) {
            if (game.battle.slotUnit[k] >= 0) {
                turnIndex++;
                int j2 = game.battle.slotUnit[k];
                loader.addUniqueId(game.npcData.bounds[j2]);
                loader.addUniqueId(game.npcData.idleAnim[j2]);
                loader.addUniqueId(game.npcData.colors[j2]);
                loader.addUniqueId(game.npcData.tiles[j2]);
                loader.addUniqueId(game.npcData.hurtAnim[j2]);
                loader.addUniqueId(game.npcData.deadAnim[j2]);
                loader.addUniqueId(game.npcData.hitBoxes[j2]);
                loader.addUniqueId(game.npcData.delays[j2]);
                loader.addUniqueId(game.npcData.scores[j2]);
                loader.addUniqueId(game.npcData.modes[j2]);
                loader.addUniqueId(game.npcData.tiles[j2]);
                loader.addUniqueId(game.npcData.hitBoxes[j2]);
                loader.addUniqueId(game.npcData.hurtAnim[j2]);
                loader.addUniqueId(game.npcData.hurtAnim[j2]);
                loader.addUniqueId(game.npcData.pageIds[j2]);
                loader.addUniqueId(game.npcData.slots[j2]);
                // The slot's unit value is replaced by the npc's timers entry, and every later
                // lookup in this battle uses the replaced value.
                game.battle.slotUnit[k] = game.npcData.timers[j2];
                // Attributes from index 2 to length-3 are refilled from their max; the first two
                // and last two keep their current values.
                for (int k3 = 2; k3 < game.attrNames.length - 2; k3++) {
                    game.battle.slotValues[k][k3] = game.battle.slotMaxValues[k][k3];
                }
                // Experience shown for this battle starts at 0; settleBattle adds to it and phase
                // 8 clears it again.
                game.battle.slotValues[k][GameScreen.expIndex] = 0;
                game.battle.skillPairs[k] = null;
                // A member already at 0 HP enters in its dead animation; tick keeps it there until
                // HP rises above 0.
                if (game.battle.slotValues[k][GameScreen.hpIndex] <= 0) {
                    game.battle.slotAction[k] = game.npcData.deadAnim[j2];
                    game.battle.slotTicks[k] = 1;
                } else {
                    game.battle.slotAction[k] = game.npcData.idleAnim[j2];
                    game.battle.slotTicks[k] = 1;
                }
                // Runs once per occupied member, and each call walks all party slots, dropping
                // every non-permanent status; see resetUnitStats.
                resetUnitStats();
                int ai3[] = game.learnedSkills(j2);
                for (int l1 = 0; l1 < ai3.length; l1++) {
                    applyEffect(ai3[l1]);
                    SkillTable skill = game.getSkill(ai3[l1]);
                    loader.addUniqueId(skill.screenAnim);
                    loader.addUniqueId(skill.casterAnim);
                    loader.addUniqueId(skill.targetAnim);
                }
            }
        }

        // The award skill is prepared and its animations queued in every battle, besides the
        // units' own skills.
        applyEffect(game.awardSkill);
        SkillTable awarded = game.getSkill(game.awardSkill);
        loader.addUniqueId(awarded.screenAnim);
        loader.addUniqueId(awarded.casterAnim);
        loader.addUniqueId(awarded.targetAnim);
        // k counts placed party members so each one takes the next row; x is fixed 40 px from the
        // right edge.
        int k = 0;
        for (int k2 = 0; k2 < game.battle.partySize; k2++) {
            if (game.battle.slotUnit[k2] >= 0) {
                int l3 = game.battle.slotAction[k2];
                game.battle.posX[k2] = game.screenWidth - 40;
                short word0 = game.battleState.heights[l3];
                // y depends on the number of party members (turnIndex), plus half the animation
                // height. With one member it is 140; with two the rows are 113 and 166; with three
                // they are 100, 140 and 180. Other counts leave slotY unchanged.
                switch (turnIndex) {
                    default:
                        break;

                    case 1: // '\001'
                        game.battle.slotY[k2] = 140 + (word0 >> 1);
                        break;

                    case 2: // '\002'
                        game.battle.slotY[k2] = 60 + 53 * (k + 1) + (word0 >> 1);
                        break;

                    case 3: // '\003'
                        game.battle.slotY[k2] = 60 + 40 * (k + 1) + (word0 >> 1);
                        break;
                }
                k++;
            }
        }

        // Enemy layout reads width and height from the animation of slot 0, not from each enemy,
        // so every enemy row gets the same half-height offset.
        int l3 = game.battle.slotAction[0];
        short word1 = game.battleState.rowWidths[l3];
        short word2 = game.battleState.heights[l3];
        int l = 0;
        for (int i4 = game.battle.partySize; i4 < game.battle.slotUnit.length; i4++) {
            if (game.battle.slotUnit[i4] >= 0) {
                // Layout follows the number of placed enemies; all stand at x 40, and with four
                // the first and fourth move right by the slot-0 animation width plus 30, giving a
                // staggered column. With more than four no position is set.
                switch (actionCount) {
                    default:
                        break;

                    case 1: // '\001'
                        game.battle.slotY[i4] = 140 + (word2 >> 1);
                        game.battle.posX[i4] = 40;
                        break;

                    case 2: // '\002'
                        game.battle.slotY[i4] = 60 + 53 * (l + 1) + (word2 >> 1);
                        game.battle.posX[i4] = 40;
                        break;

                    case 3: // '\003'
                        game.battle.slotY[i4] = 60 + 40 * (l + 1) + (word2 >> 1);
                        game.battle.posX[i4] = 40;
                        break;

                    case 4: // '\004'
                        game.battle.slotY[i4] = 60 + 32 * (l + 1) + (word2 >> 1);
                        if (l == 0 || l == 3) {
                            game.battle.posX[i4] = (word1 + 40) - 10;
                        } else {
                            game.battle.posX[i4] = 40;
                        }
                        break;
                }
                l++;
            }
        }

        // Loads everything queued above; it runs last so that every id is already known.
        loader.loadOrzDetail(true);
        loader.reloadImages();
    }

    /**
     * Experience an enemy of level i is worth: 200 + 50·i·(i-1) divided by a divisor that grows by
     * 1 per level up to 10, by 2 per level up to 20, then by 3. Level 1 gives 200/5 = 40; level 10
     * gives 4700/14 = 335; level 20 gives 19200/34 = 564; level 21 gives 21200/37 = 572, the
     * remainder dropped by integer division.
     */
    public static int calcLevelCost(int i) {
        int j = 0;
        int k = 0;
        int l = 0;
        if (i <= 10) {
            j += 5 + (i - 1);
        } else if (i <= 20) {
            j += 14 + (i - 10) * 2;
        } else {
            j += 34 + (i - 20) * 3;
        }
        k = 200 + i * 50 * (i - 1);
        l = k / j;
        return l;
    }

    /**
     * Per-frame driver. The first part advances animations, resolves finished hits, runs effect
     * sprites and multi-hit repeats, leaving flag1 true while anything is still moving or pending.
     * The second part increments phaseTicks and runs the phase in game.countdown, where phase 6
     * waits for flag1 to be false.
     */
    public final void tick() {
        boolean flag1 = false;
        // Slots with no unit or no animation are skipped; for the rest, either the animation has
        // finished (resolve and switch) or it advances one step.
        for (int i = 0; i < game.battle.slotUnit.length; i++) {
            int j = game.battle.slotUnit[i];
            if (j < 0) {
                continue;
            }
            int j2 = game.battle.slotAction[i];
            if (j2 < 0) {
                continue;
            }
            // The result for a pending target is applied at the moment its current animation ends,
            // which is the hurt, block or dodge reaction set in applyActionEffects when the target
            // reacts.
            if (game.battle.slotTicks[i] >= game.battleState.frameCount[j2]) {
                if (game.battle.slotPending[i]) {
                    // The attacker is always the active unit. k3 picks the outcome: 1 damage
                    // formula, 2 value applied as given, 3 nothing. Attacks use 1; skills derive
                    // it from their HP and MP effect values below.
                    int k1 = game.activeUnit;
                    byte byte0 = actionMode;
                    boolean flag4 = false;
                    int k3 = 0;
                    int l4 = 0;
                    int l3 = 0;
                    if (byte0 == 1) {
                        k3 = 1;
                    } else if (byte0 == 2) {
                        flag4 = game.battle.currentAction.affectsDead;
                    }
                    // The range covers only slot i itself; each pending target is resolved when
                    // its own animation finishes.
                    int k4 = i + 1;
                    for (int j5 = i; j5 < k4; j5++) {
                        int j6 = game.battle.slotUnit[j5];
                        if (j6 < 0) {
                            continue;
                        }
                        // Dead targets are skipped unless the skill affects the dead; such a skill
                        // first clears the dead target's modifiers, durations and silence.
                        if (!flag4 && game.battle.slotValues[j5][GameScreen.hpIndex] <= 0) {
                            continue;
                        }
                        if (flag4 && game.battle.slotValues[j5][GameScreen.hpIndex] <= 0) {
                            GameScreen.fillInts(game.battle.slotMods[j5], 0);
                            GameScreen.fillInts(game.battle.slotStatusA[j5], 0);
                            game.battle.slotSilenced[j5] = false;
                        }
                        // A dodge only shows a message; a slot already flagged critical loses all
                        // remaining HP, and the amount is shown.
                        if (game.battle.slotDodged[j5]) {
                            game.addMessage(j5, "回避");
                        } else if (game.battle.slotCritical[j5]) {
                            game.addMessage(j5, new StringBuffer().append("num必杀 -")
                                    .append(game.battle.slotValues[j5][GameScreen.hpIndex]).toString());
                            game.battle.slotValues[j5][GameScreen.hpIndex] = 0;
                        } else {
                            // For skills, game.tryEscape turns the HP and MP effect entries into
                            // numbers, computed against the target when targetBased is set for
                            // that stat and against the attacker otherwise. Any negative value
                            // selects the damage path; both 0 select nothing; otherwise the values
                            // are applied as they are.
                            if (byte0 == 2) {
                                l4 = game.tryEscape(game.battle.currentAction.effectValues[GameScreen.hpIndex], (byte) GameScreen.hpIndex,
                                        game.battle.currentAction.targetBased[GameScreen.hpIndex] ? j5 : k1);
                                l3 = game.tryEscape(game.battle.currentAction.effectValues[GameScreen.mpIndex], (byte) GameScreen.mpIndex,
                                        game.battle.currentAction.targetBased[GameScreen.mpIndex] ? j5 : k1);
                                if (l4 < 0 || l3 < 0) {
                                    k3 = 1;
                                } else if (l4 <= 0 && l3 <= 0) {
                                    k3 = 3;
                                } else {
                                    k3 = 2;
                                }
                            }
                            int i6 = 0;
                            int j7 = 0;
                            int k6 = 0;
                            // With game.hasFlag set the HP value is applied unchanged, skipping
                            // the formula, guard, block and crit.
                            if (game.hasFlag) {
                                k6 = l4;
                            } else if (k3 == 1) {
                                // Attacks and skills with flags 0 use physical attack plus
                                // modifier 6 against physical defense plus modifier 7; skills with
                                // flags 1 use magic attack plus modifier 8 against magic defense
                                // plus modifier 9. Other flag values leave both at 0.
                                if (byte0 == 1 || byte0 == 2 && game.battle.currentAction.flags == 0) {
                                    i6 = game.battle.slotValues[k1][GameScreen.physicalAttackIndex];
                                    j7 = game.battle.slotValues[j5][GameScreen.physicalDefenseIndex];
                                    i6 += game.battle.slotMods[k1][6];
                                    j7 += game.battle.slotMods[j5][7];
                                } else if (byte0 == 2 && game.battle.currentAction.flags == 1) {
                                    i6 = game.battle.slotValues[k1][GameScreen.magicAttackIndex];
                                    j7 = game.battle.slotValues[j5][GameScreen.magicDefenseIndex];
                                    i6 += game.battle.slotMods[k1][8];
                                    j7 += game.battle.slotMods[j5][9];
                                }
                                // The difference is floored at 1 and the skill's HP value is
                                // subtracted, so a negative value adds damage. Example: attack 50,
                                // defense 30, skill value -15 gives 20 + 15 = 35; a plain attack
                                // has value 0 and gives 20.
                                int damage = Math.max(1, i6 - j7) - l4;
                                // A guard halves the hit once and is used up; a block
                                // (slotBoosted, set in applyActionEffects) halves it again, so 35
                                // becomes 17, then 8 with both.
                                if (game.battle.slotGuarded[j5]) {
                                    game.battle.slotGuarded[j5] = false;
                                    damage /= 2;
                                }
                                if (game.battle.slotBoosted[j5]) {
                                    damage /= 2;
                                }
                                // The crit roll passes the attacker's crit stat plus its modifier
                                // 1 to game.canHit against 1000; a true result marks the target
                                // charged, which switches to the formula below.
                                if (!game.battle.slotCharged[j5]) {
                                    int critChance = game.battle.slotValues[k1][GameScreen.critIndex] + game.battle.slotMods[k1][1];
                                    if (game.canHit(critChance, 1000)) {
                                        game.battle.slotCharged[j5] = true;
                                    }
                                }
                                // Charged hits scale with the target's current HP and the level
                                // gap. When the target is more than 20 levels above the attacker,
                                // damage is 2% of its HP; otherwise (2·HP + (200 + 10·(attacker
                                // level − target level))·damage)/100. Example: HP 500, damage 35,
                                // levels 10 against 12: (1000 + 180·35)/100 = 73. The result is
                                // floored at 1.
                                if (game.battle.slotCharged[j5]) {
                                    int targetHp = game.battle.slotValues[j5][GameScreen.hpIndex];
                                    int attackerLevel = game.battle.slotValues[k1][GameScreen.levelIndex];
                                    int targetLevel = game.battle.slotValues[j5][GameScreen.levelIndex];
                                    int l5;
                                    if (targetLevel - attackerLevel > 20) {
                                        l5 = targetHp * 2 / 100;
                                    } else {
                                        l5 = (targetHp * 2 + (200 + (attackerLevel - targetLevel) * 10) * damage) / 100;
                                    }
                                    damage = Math.max(1, l5);
                                }
                                // HP changes are negative for damage, and max(1) keeps at least
                                // one point of loss even when the halvings reach 0.
                                k6 = -Math.max(1, damage);
                            } else if (k3 == 2) {
                                k6 = l4;
                            }
                            // The shown text gets a prefix: game.textYes for charged or hasFlag
                            // hits, game.textNo for blocked ones, '+' for gains, nothing for plain
                            // losses; the 'num' marker goes in front before addMessage.
                            if (k6 != 0) {
                                String s1;
                                if (game.battle.slotCharged[j5] || game.hasFlag) {
                                    s1 = new StringBuffer().append(game.textYes).append(k6).toString();
                                } else if (game.battle.slotBoosted[j5]) {
                                    s1 = new StringBuffer().append(game.textNo).append(k6).toString();
                                } else if (k6 > 0) {
                                    s1 = new StringBuffer().append("+").append(k6).toString();
                                } else {
                                    s1 = new StringBuffer().append("").append(k6).toString();
                                }
                                game.addMessage(j5, new StringBuffer().append("num").append(s1).toString());
                            }
                            // MP changes get their own message with the same sign rule.
                            if (l3 != 0) {
                                String s2;
                                if (l3 > 0) {
                                    s2 = new StringBuffer().append("+").append(l3).toString();
                                } else {
                                    s2 = new StringBuffer().append("").append(l3).toString();
                                }
                                game.addMessage(j5, new StringBuffer().append("num").append(s2).toString());
                            }
                            // Skills also apply their typeArray and valueArray to the target
                            // through game.applyGrowth before the HP and MP changes land.
                            if (byte0 == 2) {
                                game.applyGrowth(game.battle.currentAction.typeArray, game.battle.currentAction.valueArray, j5);
                            }
                            // Both changes go through adjustStat, which clamps each stat to 0 and
                            // its max.
                            adjustStat(j5, GameScreen.hpIndex, k6);
                            adjustStat(j5, GameScreen.mpIndex, l3);
                        }
                        // Per-hit flags are cleared for every resolved target, whether it dodged,
                        // was killed or was hit, so the next action starts with none set.
                        game.battle.slotCritical[j5] = false;
                        game.battle.slotDodged[j5] = false;
                        game.battle.slotGuarded[j5] = false;
                        game.battle.slotBoosted[j5] = false;
                        game.battle.slotCharged[j5] = false;
                    }

                    // Clearing pending here resolves each target once; phase 6 keeps waiting while
                    // any slot is still pending.
                    game.battle.slotPending[i] = false;
                }
                if (game.battle.slotStep[i] < game.battle.slotMaxStep[i]) {
                    game.battle.slotStep[i]++;
                }
                // When an animation finishes: a dead animation stays unless HP is back above 0,
                // which returns to idle; any other non-idle animation returns to idle or to dead
                // depending on HP; an idle animation restarts, or becomes dead if HP has reached
                // 0.
                if (j2 == game.npcData.deadAnim[j]) {
                    if (game.battle.slotValues[i][GameScreen.hpIndex] > 0) {
                        game.battle.slotStep[i] = 0;
                        game.battle.slotAction[i] = game.npcData.idleAnim[j];
                        game.battle.slotTicks[i] = 1;
                    }
                } else if (j2 != game.npcData.idleAnim[j]) {
                    if (game.battle.slotValues[i][GameScreen.hpIndex] > 0) {
                        game.battle.slotAction[i] = game.npcData.idleAnim[j];
                        game.battle.slotTicks[i] = 1;
                    } else {
                        game.battle.slotAction[i] = game.npcData.deadAnim[j];
                        game.battle.slotTicks[i] = 1;
                    }
                    if (!flag1) {
                        flag1 = false;
                    }
                } else if (j2 == game.npcData.idleAnim[j]) {
                    game.battle.slotStep[i] = 0;
                    game.battle.slotAction[i] = game.npcData.idleAnim[j];
                    game.battle.slotTicks[i] = 1;
                    if (game.battle.slotValues[i][GameScreen.hpIndex] <= 0) {
                        game.battle.slotAction[i] = game.npcData.deadAnim[j];
                        game.battle.slotTicks[i] = 1;
                    }
                }
                continue;
            }
            // Unfinished animation: slotDelay counts down first, then slotStep climbs to
            // slotMaxStep, and only then does slotTicks advance each tick. A target with
            // slotMaxStep 8 therefore starts five ticks after an attacker with 3.
            if (game.battle.slotDelay[i] > 0) {
                game.battle.slotDelay[i]--;
            } else if (game.battle.slotStep[i] < game.battle.slotMaxStep[i]) {
                game.battle.slotStep[i]++;
            } else {
                game.battle.slotTicks[i]++;
            }
            // Any unit not in its idle or dead animation keeps the battle busy.
            if (j2 != game.npcData.idleAnim[j] && j2 != game.npcData.deadAnim[j]) {
                flag1 = true;
            }
        }

        // Effect sprites use their own counters. While running, slotWait counts down first, then
        // slotTick climbs to slotLimit, then the frame advances and slotTick restarts, so each
        // frame lasts slotLimit + 1 ticks.
        for (int j1 = 0; j1 < game.battle.slotEffect.length; j1++) {
            int l2 = game.battle.slotEffect[j1];
            if (l2 < 0) {
                continue;
            }
            // After the last frame the effect holds for slotLimit ticks, then counts a repeat;
            // loopCounts -1 repeats forever, otherwise the effect is removed (-1) once slotRepeat
            // reaches the loop count.
            if (game.battle.slotActionTimer[j1] >= game.battleState.frameCount[l2]) {
                if (game.battle.slotTick[j1] < game.battle.slotLimit[j1]) {
                    flag1 = true;
                    game.battle.slotTick[j1]++;
                } else {
                    game.battle.slotTick[j1] = 0;
                    game.battle.slotRepeat[j1]++;
                    if (game.battleState.loopCounts[l2] == -1
                            || game.battle.slotRepeat[j1] < game.battleState.loopCounts[l2]) {
                        game.battle.slotActionTimer[j1] = 1;
                        flag1 = true;
                    } else {
                        if (!flag1) {
                            flag1 = false;
                        }
                        game.battle.slotEffect[j1] = -1;
                    }
                }
                continue;
            }
            flag1 = true;
            if (game.battle.slotWait[j1] > 0) {
                game.battle.slotWait[j1]--;
            } else if (game.battle.slotTick[j1] < game.battle.slotLimit[j1]) {
                game.battle.slotTick[j1]++;
            } else {
                game.battle.slotTick[j1] = 0;
                game.battle.slotActionTimer[j1]++;
            }
        }

        // A target still waiting for its hit keeps the battle busy even when no animation is
        // running.
        for (int k1 = 0; k1 < game.battle.slotUnit.length; k1++) {
            if (game.battle.slotPending[k1]) {
                flag1 = true;
                break;
            }
        }

        // Multi-hit skills: once everything is still, while the active unit's slotActCount is
        // below slotMaxActs − 1 and at least one snapshot target (slotRetaliate) is alive, the
        // snapshot animations and pending flags saved in phase 15 are restored and the effects
        // replayed. With slotMaxActs 3 this repeats twice, three hits in all.
        if (!flag1 && actionMode == 2
                && game.battle.slotActCount[game.activeUnit] < game.battle.slotMaxActs[game.activeUnit] - 1) {
            boolean flag3 = true;
            for (int j2 = 0; j2 < game.battle.slotUnit.length; j2++) {
                if (game.battle.slotRetaliate[j2] && game.battle.slotValues[j2][GameScreen.hpIndex] > 0) {
                    flag3 = false;
                    break;
                }
            }

            if (!flag3) {
                game.battle.slotActCount[game.activeUnit]++;
                for (int l1 = 0; l1 < game.battle.slotUnit.length; l1++) {
                    int k2 = game.battle.slotUnit[l1];
                    if (k2 >= 0 && game.battle.slotValues[l1][GameScreen.hpIndex] > 0) {
                        game.battle.slotAction[l1] = game.battle.slotSavedAction[l1];
                        game.battle.slotPending[l1] = game.battle.slotRetaliate[l1];
                        if (game.battle.slotPending[l1]) {
                            spawnSkillEffects(game.activeUnit, l1);
                        }
                        flag1 = true;
                    }
                }

            }
        }
        // phaseTicks counts ticks in the current phase; every phase change resets it to 0.
        game.phaseTicks++;
        switch (game.countdown) {
            default:
                break;

            // Intro: on its first tick an active unit is chosen and setupBattle runs; the phase
            // then waits until tick 9 before opening the command menu.
            case 1: // '\001'
                if (game.phaseTicks == 1) {
                    game.targetIndex = 0;
                    game.activeUnit = -1;
                    for (int i1 = 0; i1 < game.battle.partySize; i1++) {
                        if (game.battle.slotUnit[i1] >= 0
                                && game.battle.slotValues[i1][GameScreen.hpIndex] > 0) {
                            game.activeUnit = i1;
                            break;
                        }
                    }

                    // If no party member is alive at the start, every present member gets 1 HP, so
                    // the battle always begins with someone able to act.
                    if (game.activeUnit == -1) {
                        for (int j1 = 0; j1 < game.battle.partySize; j1++) {
                            if (game.battle.slotUnit[j1] >= 0) {
                                game.battle.slotValues[j1][GameScreen.hpIndex] = 1;
                            }
                        }

                        for (int k1 = 0; k1 < game.battle.partySize; k1++) {
                            if (game.battle.slotUnit[k1] >= 0
                                    && game.battle.slotValues[k1][GameScreen.hpIndex] > 0) {
                                game.activeUnit = k1;
                                break;
                            }
                        }

                    }
                    setupBattle();
                    return;
                }
                // For stage types 2, 3, 9, 10 and 12 a garbage collection is requested first. The
                // cursor starts on cell 8 (attack) and the hint text at mid-screen.
                if (game.phaseTicks >= 9) {
                    if (game.stageType == 2 || game.stageType == 3 || game.stageType == 10
                            || game.stageType == 9 || game.stageType == 12) {
                        System.gc();
                    }
                    game.countdown = 2;
                    game.phaseTicks = 0;
                    game.tableWidth = 8;
                    game.scoreShortB = game.screenWidth >> 1;
                    return;
                }
                break;

            // Command menu. The hint text scrolls left 2 px per tick and restarts at the right
            // edge once its whole measured width has passed the left edge.
            case 2: // '\002'
                game.scoreShortB -= 2;
                int l = game.measureText("按7建重复上一次行动");
                if (game.scoreShortB < -l) {
                    game.scoreShortB = game.screenWidth;
                }
                // Key 7 asks for a replay of the recorded action; the request is consumed here and
                // handed to replayAction.
                if (input.isFlagged((byte) 7)) {
                    game.battle.replayRequested = true;
                }
                if (game.battle.replayRequested) {
                    game.battle.replayRequested = false;
                    replayAction();
                } else if (input.isFlagged((byte) 16)) {
                    game.tableWidth--;
                    if (game.tableWidth == 1 || game.tableWidth == 4
                            || game.tableWidth == 10 || game.tableWidth == 13) {
                        game.tableWidth = 7;
                    } else if (game.tableWidth == 6) {
                        game.tableWidth = 9;
                    }
                } else if (input.isFlagged((byte) 17)) {
                    game.tableWidth++;
                    if (game.tableWidth == 3 || game.tableWidth == 6
                            || game.tableWidth == 12 || game.tableWidth == 15) {
                        game.tableWidth = 9;
                    } else if (game.tableWidth == 10) {
                        game.tableWidth = 7;
                    }
                } else if (input.isFlagged((byte) 14)) {
                    game.tableWidth -= 3;
                    if (game.tableWidth == 2) {
                        game.tableWidth = 14;
                    }
                    if (game.tableWidth == 4 || game.tableWidth == 6) {
                        game.tableWidth = 5;
                    } else if (game.tableWidth == -1) {
                        game.tableWidth = 14;
                    }
                } else if (input.isFlagged((byte) 15)) {
                    game.tableWidth += 3;
                    if (game.tableWidth == 10 || game.tableWidth == 12) {
                        game.tableWidth = 11;
                    } else if (game.tableWidth == 17) {
                        game.tableWidth = 2;
                    }
                    if (game.tableWidth == 2) {
                        game.tableWidth = 5;
                    }
                } 
                else if (input.isFlagged((byte) (18)) || input.isFlagged((byte) (12))) {
                    switch (game.tableWidth) {
                        // Attack targets the opposing side (side 1) and opens target choice.
                        case 8: // '\b'
                            actionMode = 1;
                            selectTarget(game.activeUnit, 1, false, false);
                            break;

                        case 5: // '\005'
                            game.enterMenu(game.getCurrentArray());
                            break;

                        // Skills: the list is the active unit's learned skills; an empty list or
                        // silence only shows a message and keeps the menu.
                        case 7: // '\007'
                            int j = game.battle.slotUnit[game.activeUnit];
                            game.itemIds = game.learnedSkills(j);
                            game.rowLimit = game.itemIds.length - 1;
                            if (game.rowLimit < 0) {
                                game.addSystemMessage("没有任何技能！");
                            } else if (!game.battle.slotSilenced[game.activeUnit]) {
                                actionMode = 2;
                                game.rowOffset = 0;
                                // The list reopens at the skill this member last used, clamped to
                                // the list. The cursor row inside the visible window of entryCount
                                // rows follows: near the top it equals the offset, near the end
                                // the last row lines up with the list end. Example: entryCount 5,
                                // rowLimit 9, offset 8 gives cursor 4 − 1 = 3.
                                if (game.battle.slotSkillIndex[game.activeUnit] >= 0) {
                                    game.rowOffset = game.battle.slotSkillIndex[game.activeUnit];
                                }
                                game.rowOffset = Math.min(game.rowLimit, game.rowOffset);
                                if (game.rowOffset < 0) {
                                    game.rowOffset = 0;
                                }
                                if (game.rowOffset <= game.entryCount - 1) {
                                    game.cursor = game.rowOffset;
                                } else if (game.rowOffset + game.entryCount - 1 > game.rowLimit) {
                                    game.cursor = (game.entryCount - 1) - (game.rowLimit - game.rowOffset);
                                } else {
                                    game.cursor = 0;
                                }
                                game.countdown = 3;
                                game.phaseTicks = 0;
                                game.skillPanelY = -165;
                                int k = game.itemIds[game.rowOffset];
                                game.showSkillInfo(k, game.activeUnit, game.rowOffset);
                            } else {
                                game.addSystemMessage("无法使用技能！");
                            }
                            break;

                        // Items: the list comes from game.usableItems(0); the cursor keeps its
                        // last position, clamped to the list.
                        case 11: // '\013'
                            actionMode = 4;
                            game.itemIds = game.usableItems(0);
                            game.gridMax = game.itemIds.length - 1;
                            if (game.gridMax < 0) {
                                game.addSystemMessage("没有任何道具");
                            } else {
                                game.cursorIndex = Math.min(game.gridMax, game.cursorIndex);
                                if (game.cursorIndex < 0) {
                                    game.cursorIndex = 0;
                                }
                                game.countdown = 4;
                                game.phaseTicks = 0;
                                game.showSkillDetail(game.itemIds[game.cursorIndex]);
                            }
                            break;

                        // Escape is resolved at once in tryEscape, with no target phase.
                        case 14: // '\016'
                            actionMode = 5;
                            tryEscape();
                            break;

                        // Cell 2 switches screenState to 900 with a pending purchase, and is
                        // refused while retreating. maxSteps is 2 divided by expDivisor in integer
                        // arithmetic: 1 for a divisor of 2, 0 above 2.
                        case 2: // '\002'
                            if (retreating) {
                                game.addSystemMessage("此时无法使用！");
                                break;
                            }
                            game.hoverRow = 0;
                            game.pendingPurchase = true;
                            game.screenState = 900;
                            game.maxSteps = 2 / game.expDivisor;
                            break;

                        // Defend needs no target and goes straight to execution.
                        case 9: // '\t'
                            actionMode = 3;
                            game.countdown = 15;
                            game.phaseTicks = 0;
                            break;
                    }
                }
                // All flags are cleared at the end of every tick in this phase, so each key flag
                // is handled by one tick only.
                input.clearAllFlags();
                break;

            // Skill list: on confirm the selected skill becomes currentAction and its MP and HP
            // costs are evaluated for the active unit. When either cost is negative, each
            // magnitude is compared with current MP and HP; a shortfall shows a message and
            // returns to the command menu.
            case 3: // '\003'
                if (input.isFlagged((byte) (18)) || input.isFlagged((byte) (12))) {
                    input.clearAllFlags();
                    game.dialogX = game.itemIds[game.rowOffset];
                    game.battle.currentAction = null;
                    game.battle.currentAction = game.getSkill(game.dialogX);
                    String i2 = game.battle.currentAction.costs[GameScreen.mpIndex];
                    int l2 = game.tryEscape(i2, GameScreen.mpIndex, game.activeUnit);
                    i2 = game.battle.currentAction.costs[GameScreen.hpIndex];
                    int k3 = game.tryEscape(i2, GameScreen.hpIndex, game.activeUnit);
                    if (l2 < 0 || k3 < 0) {
                        if (Math.abs(l2) > game.battle.slotValues[game.activeUnit][GameScreen.mpIndex]) {
                            game.countdown = 2;
                            game.addSystemMessage("武技值不够");
                            break;
                        }
                        if (Math.abs(k3) > game.battle.slotValues[game.activeUnit][GameScreen.hpIndex]) {
                            game.countdown = 2;
                            game.addSystemMessage("生命值不够");
                            break;
                        }
                    }
                    // Target side, all-target range (rangeType 1) and permission to target the
                    // dead all come from the skill.
                    selectTarget(game.activeUnit, game.battle.currentAction.targetSide,
                            game.battle.currentAction.rangeType == 1,
                            game.battle.currentAction.affectsDead);
                } else {
                    game.updateSkillMenu();
                }
                break;

            // Item list: on confirm the item's mData gives the side, mAltData 1 means all targets,
            // and the revive flag allows dead targets. Two items found by name are refused while
            // retreating.
            case 4: // '\004'
                if (input.isFlagged((byte) (12)) || input.isFlagged((byte) (18))) {
                    int j1 = game.itemIds[game.cursorIndex];
                    if (!retreating || game.indexOfName("乾坤阴阳符") != j1 && game.indexOfName("噬魂蛇之牙") != j1) {
                        boolean flag5 = game.itemInfo.hasFlag(j1, game.itemInfo.reviveFlags);
                        selectTarget(game.activeUnit, game.itemInfo.mData[j1], game.itemInfo.mAltData[j1] == 1, flag5);
                        game.countdown = 5;
                        game.phaseTicks = 0;
                    } else {
                        game.addSystemMessage("此时无法使用");
                    }
                    input.clearAllFlags();
                    break;
                }
                game.updateItemMenu();
                break;

            // Target choice: keys 14 and 15 step backwards and forwards within the side holding
            // the current target; key 13 returns to the list the command came from (skills for
            // cell 7, items for 11, the menu otherwise); confirm executes in phase 15.
            case 5: // '\005'
                if (input.isFlagged((byte) 14)) {
                    if (game.targetIndex < game.battle.partySize) {
                        game.targetIndex = findNextUnit(game.targetIndex, 1, 1);
                    } else {
                        game.targetIndex = findNextUnit(game.targetIndex, 0, 1);
                    }
                } else if (input.isFlagged((byte) 15)) {
                    if (game.targetIndex < game.battle.partySize) {
                        game.targetIndex = findNextUnit(game.targetIndex, 1, 2);
                    } else {
                        game.targetIndex = findNextUnit(game.targetIndex, 0, 2);
                    }
                } else if (input.isFlagged((byte) 13)) {
                    switch (game.tableWidth) {
                        case 7: // '\007'
                            game.countdown = 3;
                            break;

                        case 11: // '\013'
                            game.countdown = 4;
                            break;

                        default:
                            game.countdown = 2;
                            break;
                    }
                    game.phaseTicks = 0;
                } else if (input.isFlagged((byte) 12) || input.isFlagged((byte) 18)) {
                    game.countdown = 15;
                    game.phaseTicks = 0;
                }
                input.clearAllFlags();
                break;

            // Waits until every animation, effect and pending hit has finished, except after an
            // item, which does not wait; then decideNextPhase ends the battle or passes the turn.
            case 6: // '\006'
                if (flag1 && actionMode != 4) {
                    break;
                }
                decideNextPhase();
                return;

            // Executes actionMode for the active unit. flag6 turns false only when an item cannot
            // be used; flag7 marks a party actor, whose choice is recorded for replay.
            case 15: // '\017'
                boolean flag6 = true;
                boolean flag7 = game.activeUnit < game.battle.partySize;
                int i3 = game.battle.slotUnit[game.activeUnit];
                switch (actionMode) {
                    default:
                        break;

                    // Attack: marks the actor, sets up hits through applyActionEffects and reports
                    // attacker and target names.
                    case 1: // '\001'
                        game.battle.slotActionsDone[game.activeUnit] = 0;
                        game.battle.slotState[game.activeUnit] = 1;
                        applyActionEffects(actionMode);
                        int j3 = game.battle.slotUnit[game.targetIndex];
                        game.addSystemMessage(new StringBuffer().append(game.npcData.names[i3]).append("对")
                                .append(game.npcData.names[j3]).append("发起了进攻").toString());
                        break;

                    case 2: // '\002'
                        // With game.hasFlag the skill hits its whole side (pageDirty) and skips
                        // costs, recording of the list position and multi-hit setup.
                        if (game.hasFlag) {
                            game.pageDirty = true;
                            applyActionEffects(actionMode);
                            game.battle.slotActCount[game.activeUnit] = 0;
                            game.battle.slotMaxActs[game.activeUnit] = 1;
                            break;
                        }
                        if (game.battle.currentAction.rangeType == 1) {
                            game.pageDirty = true;
                        }
                        // The list position is remembered so the skill list reopens there next
                        // time.
                        if (game.activeUnit < game.battle.partySize) {
                            game.battle.slotSkillIndex[game.activeUnit] = game.rowOffset;
                        }
                        // Costs are evaluated again and added through adjustStat, so negative
                        // costs lower HP and MP, clamped at 0.
                        int k4 = game.tryEscape(game.battle.currentAction.costs[GameScreen.hpIndex], GameScreen.hpIndex, game.activeUnit);
                        int i5 = game.tryEscape(game.battle.currentAction.costs[GameScreen.mpIndex], GameScreen.mpIndex, game.activeUnit);
                        adjustStat(game.activeUnit, GameScreen.hpIndex, k4);
                        adjustStat(game.activeUnit, GameScreen.mpIndex, i5);
                        applyActionEffects(actionMode);
                        game.battle.slotActCount[game.activeUnit] = 0;
                        game.battle.slotMaxActs[game.activeUnit] = 1;
                        // Multi-hit skills store category as their hit count and snapshot every
                        // slot's animation and pending flag right after the first hit is set up;
                        // the repeat logic in the first part of tick restores from these
                        // snapshots.
                        if (game.battle.currentAction.isUnlocked) {
                            game.battle.slotMaxActs[game.activeUnit] = game.battle.currentAction.category;
                            GameScreen.copyInts(game.battle.slotAction, game.battle.slotSavedAction);
                            GameScreen.copyBooleans(game.battle.slotPending, game.battle.slotRetaliate);
                        }
                        game.addSystemMessage(new StringBuffer().append(game.npcData.names[i3]).append("使用")
                                .append(game.battle.currentAction.name).toString());
                        game.levelUpSkill(game.activeUnit, game.dialogX);
                        break;

                    case 3: // '\003'
                        game.battle.slotGuarded[game.activeUnit] = true;
                        game.addSystemMessage(new StringBuffer().append(game.npcData.names[i3]).append("防御").toString());
                        break;

                    // If useItem refuses, the target phase reopens and nothing is recorded.
                    case 4: // '\004'
                        int j4 = game.itemIds[game.cursorIndex];
                        if (!game.useItem(j4, game.activeUnit, game.targetIndex)) {
                            flag6 = false;
                            game.addSystemMessage("无法使用该道具！");
                            game.countdown = 5;
                            game.phaseTicks = 0;
                            break;
                        }
                        j4 = game.itemIds[game.cursorIndex];
                        game.addSystemMessage(new StringBuffer().append(game.npcData.names[i3]).append("使用")
                                .append((Object) game.itemInfo.names[j4]).toString());
                        break;
                }
                // Party choices are stored per action index and unit for replayAction. Items are
                // stored as an attack (type 1) on the first enemy slot, so a replay never repeats
                // an item.
                if (flag6) {
                    if (flag7 && !game.hasFlag) {
                        if (actionMode == 4) {
                            game.battle.actionTypes2D[game.battle.actionIndex][game.activeUnit] = 1;
                            game.battle.actionTargets[game.battle.actionIndex][game.activeUnit] = (byte) game.battle.partySize;
                        } else {
                            game.battle.actionTypes2D[game.battle.actionIndex][game.activeUnit] = actionMode;
                            if (actionMode == 2) {
                                game.battle.actionSkills[game.battle.actionIndex][game.activeUnit] = game.battle.currentAction.id;
                            }
                            game.battle.actionTargets[game.battle.actionIndex][game.activeUnit] = (byte) game.targetIndex;
                        }
                    }
                    // Defend passes the turn at once, having no animation to wait for; other
                    // commands wait in phase 6.
                    if (actionMode == 3) {
                        advanceTurn();
                    } else {
                        game.countdown = 6;
                        game.phaseTicks = 0;
                    }
                }
                break;

            // Enemy turn: the first action of the turn comes from chooseEnemyAction; if no
            // definition qualifies the phase stays 7 and tries again next tick. Later actions in
            // the same turn are plain attacks on the party, skipping target choice by setting
            // phase 15 directly.
            case 7: // '\007'
                int k = game.battle.slotUnit[game.activeUnit];
                if (game.battle.actionIndex == 0) {
                    chooseEnemyAction(k);
                    break;
                }
                actionMode = 1;
                selectTarget(game.activeUnit, 1, false, false);
                game.countdown = 15;
                game.phaseTicks = 0;
                break;

            // Result dialogs: nothing happens until dialogW is 0 or more. Each confirm, cancel or
            // back press, or every tick while retreating, moves through victory, drop pages,
            // level-up and skill-up pages in that order.
            case 8: // '\b'
                if (game.dialogW < 0) {
                    break;
                }
                if (input.isFlagged((byte) 18) || input.isFlagged((byte) (12))
                        || input.isFlagged((byte) 13) || retreating) {
                    if (game.showingVictory) {
                        game.showingVictory = false;
                    } else if (game.showingDrops) {
                        // Drops page by dropsPerPage: with 7 drops and 3 per page, pages start at
                        // 0, 3 and 6, and the next press closes the list.
                        if (game.dropPage + game.dropsPerPage < game.dropList.size()) {
                            game.dropPage += game.dropsPerPage;
                        } else {
                            game.dropPage = 0;
                            game.showingDrops = false;
                        }
                    } else if (game.showingLevelUp) {
                        game.levelUpFlash = false;
                        game.showingLevelUp = false;
                    } else if (game.showingSkillUps) {
                        if (game.skillUpPage + game.skillUpsPerPage < game.skillUpCount) {
                            game.skillUpPage += game.skillUpsPerPage;
                        } else {
                            game.skillUpPage = 0;
                            game.skillUpCount = 0;
                            game.showingDrops = false;
                            game.showingSkillUps = false;
                        }
                    }
                    // When no dialog is left, the shown experience is cleared, the reached level
                    // is stored as the level max, the dialog is moved off-screen and endBattle
                    // runs with the stored result.
                    if (!game.showingVictory
                            && !game.showingDrops
                            && !game.showingLevelUp
                            && !game.showingSkillUps) {
                        game.dropPage = 0;
                        game.levelUpCount = 0;
                        game.dialogW = -(game.screenWidth << 1);
                        for (int k1 = 0; k1 < game.battle.partySize; k1++) {
                            if (game.battle.slotUnit[k1] >= 0) {
                                game.battle.slotValues[k1][GameScreen.expIndex] = 0;
                                game.battle.slotMaxValues[k1][GameScreen.levelIndex] = game.battle.slotValues[k1][GameScreen.levelIndex];
                            }
                        }

                        endBattle(game.battleWon);
                    }
                    input.clearAllFlags();
                }
                break;
        }
    }

    /**
     * Prepares the learned skills of every occupied party slot through applyEffect, without
     * queuing their animations.
     */
    public final void loadPartySkills() {
        for (int i = 0; i < game.battle.partySize; i++) {
            if (game.battle.slotUnit[i] >= 0) {
                int j = game.battle.slotUnit[i];
                int ai[] = game.learnedSkills(j);
                for (int k = 0; k < ai.length; k++) {
                	applyEffect(ai[k]);
                }

            }
        }

    }

    private void decideNextPhase() { // end of turn phase detection
        // The hasFlag mode and the full-screen effect last for one action and are cleared here.
        game.hasFlag = false;
        game.battle.screenEffectOn = false;
        boolean flag1 = true;
        for (int i = 0; i < game.battle.partySize; i++) {
            if (game.battle.slotUnit[i] >= 0
                    && game.battle.slotValues[i][GameScreen.hpIndex] > 0) {
                flag1 = false;
                break;
            }
        }

        boolean flag2 = true;
        for (int j = game.battle.partySize; j < game.battle.slotUnit.length; j++) {
            if (game.battle.slotUnit[j] >= 0
                    && game.battle.slotValues[j][GameScreen.hpIndex] > 0) {
                flag2 = false;
                break;
            }
        }
        // Defeat is checked before victory, so if both sides fall in the same action the battle is
        // lost. A defeat also waits while game.dialogList holds entries; phase 6 calls this again
        // on later ticks.
        if (flag1) {
            if (game.dialogList.size() > 0) {
                return;
            }
            settleBattle(false);
        } else if (flag2) {
            settleBattle(true);
        } else {
            advanceTurn();
            game.phaseTicks = 0;
        }
    }

    private void advanceTurn() { // end of turn effects + next actor
        boolean flag = false;
        actionMode = 0;
        game.pageDirty = false;
        // actionIndex counts actions inside one unit's turn; only when it reaches the unit's
        // action-count stat does it go back to 0 and the actor change.
        game.battle.actionIndex++;
        if (game.battle.actionIndex == game.battle.slotValues[game.activeUnit][GameScreen.actionCountIndex]) {
            flag = true;
            game.battle.actionIndex = 0;
        }
        if (flag) {
            // The next actor is searched from the slot after the current one; the loop visits each
            // slot once, wrapping to 0.
            int i = game.activeUnit + 1;
            for (int k = 0; k < game.battle.slotUnit.length; k++, i++) {
                // Wrapping past the last slot starts a new round: roundCount rises and every
                // living unit's timed modifiers tick.
                if (i >= game.battle.slotUnit.length) {
                    i = 0;
                    roundCount++;
                    for (int i3 = 0; i3 < game.battle.slotMods.length; i3++) {
                        int i4 = game.battle.slotUnit[i3];
                        if (i4 < 0
                                || game.battle.slotValues[i3][GameScreen.hpIndex] <= 0) {
                            continue;
                        }
                        // For each nonzero modifier the remaining duration drops by 1 unless it is
                        // −1 (permanent). Modifier 5 changes HP each round by its magnitude in
                        // thousandths of max HP: 50 with max HP 800 heals 40, −50 takes 40.
                        for (int k4 = 0; k4 < game.battle.slotMods[i3].length; k4++) {
                            int i5 = game.battle.slotMods[i3][k4];
                            if (i5 != 0) {
                                if (game.battle.slotStatusA[i3][k4] != -1) {
                                    game.battle.slotStatusA[i3][k4]--;
                                }
                                if (k4 == 5) {
                                    int i7 = Math.abs(i5)
                                            * game.battle.slotMaxValues[i3][GameScreen.hpIndex] / 1000;
                                    game.adjustValue(i3, GameScreen.hpIndex, i5 > 0 ? i7 : -i7, false);
                                    if (i5 > 0) {
                                        game.addMessage(i3, new StringBuffer().append("num自疗+")
                                                .append(i5 > 0 ? i7 : -i7).toString());
                                    } else if (i5 < 0
                                            && game.battle.slotValues[i3][GameScreen.hpIndex] > 1) {
                                        i7 = Math.min(
                                                game.battle.slotValues[i3][k4] - 1, i7);
                                        game.addMessage(i3, new StringBuffer().append("num中毒")
                                                .append(i5 > 0 ? i7 : -i7).toString());
                                    }
                                }
                                // When a duration reaches 0 the modifier ends; modifier 0 also
                                // restores max HP from slotBase and clamps current HP to it.
                                if (game.battle.slotStatusA[i3][k4] == 0) {
                                    if (k4 == 0) {
                                        game.battle.slotMaxValues[i3][GameScreen.hpIndex] = game.battle.slotBase[i3];
                                        game.battle.slotValues[i3][GameScreen.hpIndex] = Math.min(
                                                game.battle.slotValues[i3][GameScreen.hpIndex], game.battle.slotMaxValues[i3][GameScreen.hpIndex]);
                                    }
                                    game.battle.slotStatusA[i3][k4] = 0;
                                    game.battle.slotMods[i3][k4] = 0;
                                }
                            }
                        }
                    }
                } else if (game.battle.slotUnit[i] < 0) {
                    continue;
                }
                if (game.battle.slotValues[i][GameScreen.hpIndex] > 0) {
                    game.activeUnit = i;
                    break;
                }
            }

        }
        // A nonzero modifier 10 takes control away: the unit attacks a random occupied, living
        // slot on either side (index drawn below partySize + extraSlots, then scanned forward with
        // wrap) and skips the menu.
        if (game.battle.slotMods[game.activeUnit][10] != 0) {
            actionMode = 1;
            game.targetIndex = game.randomInt(game.battle.partySize + game.battle.extraSlots);
            while (game.battle.slotUnit[game.targetIndex] < 0
                    || game.battle.slotValues[game.targetIndex][GameScreen.hpIndex] <= 0) {
                game.targetIndex++;
                if (game.targetIndex >= game.battle.partySize
                        + game.battle.extraSlots) {
                    game.targetIndex = 0;
                }
            }
            game.countdown = 15;
        } else if (game.activeUnit < game.battle.partySize) {
            game.countdown = 2;
        } else {
            game.countdown = 7;
            canvas.delay(100L);
        }
    }

    /**
     * Sets game.targetIndex and pageDirty (all targets) for actor i. Side j is relative to the
     * actor: 2 targets itself, 0 its own side, 1 the other side; flag1 allows dead targets. A
     * single target keeps the previous choice when it is still valid on that side, otherwise the
     * first occupied living slot. Always ends in phase 5.
     */
    private void selectTarget(int i, int j, boolean flag, boolean flag1) {
        if (j == 2) {
            game.pageDirty = false;
            game.targetIndex = i;
        } else if (i < game.battle.partySize && j == 0
                || i >= game.battle.partySize && j == 1) {
            if (flag) {
                game.pageDirty = true;
                game.targetIndex = 0;
            } else {
                game.pageDirty = false;
                // Party side: the old target is replaced when it lies outside 0 to partySize − 1,
                // or is dead while dead targets are not allowed.
                if (game.targetIndex < 0 || game.targetIndex >= game.battle.partySize
                        || !flag1
                        && game.battle.slotValues[game.targetIndex][GameScreen.hpIndex] <= 0) {
                    for (int j1 = 0; j1 < game.battle.partySize; j1++) {
                        if (game.battle.slotUnit[j1] >= 0
                                && game.battle.slotValues[j1][GameScreen.hpIndex] > 0) {
                            game.targetIndex = j1;
                            break;
                        }
                    }

                }
            }
        } else if (flag) {
            game.pageDirty = true;
            game.targetIndex = game.battle.partySize;
        } else {
            game.pageDirty = false;
            // Enemy side: replaced when below partySize, when there are no enemy slots, or dead
            // while not allowed; the search takes the first occupied living enemy.
            if (game.targetIndex < game.battle.partySize
                    || game.battle.partySize >= game.battle.slotUnit.length
                    || !flag1
                    && game.battle.slotValues[game.targetIndex][GameScreen.hpIndex] <= 0) {
                for (int k = game.battle.partySize; k < game.battle.slotUnit.length; k++) {
                    if (game.battle.slotUnit[k] >= 0
                            && game.battle.slotValues[k][GameScreen.hpIndex] > 0) {
                        game.targetIndex = k;
                        break;
                    }
                }

            }
        }
        game.countdown = 5;
        game.phaseTicks = 0;
    }

    /**
     * Moves the target cursor from slot i to the next occupied slot in direction k (1 backwards, 2
     * forwards) within side j (0 enemy slots, 1 party slots), wrapping at the ends. Dead slots are
     * passed over unless the item revives or the skill affects the dead. Example with partySize 3
     * and 6 slots: forwards from 5 wraps to 3.
     */
    private int findNextUnit(int i, int j, int k) {
        boolean flag = false;
        // All-target and self-target skills keep the cursor where it is.
        if (actionMode == 2
                && (game.pageDirty || game.battle.currentAction.targetSide == 2)) {
            return i;
        }
        if (actionMode == 4) {
            int l = game.itemIds[game.cursorIndex];
            if (game.itemInfo.hasFlag(l, game.itemInfo.reviveFlags)) {
                flag = true;
            }
        }
        if (actionMode == 2 && game.battle.currentAction.affectsDead) {
            flag = true;
        }
        do {
            if (k == 1) {
                i--;
            } else if (k == 2) {
                i++;
            }
            if (j == 0) {
                if (i < game.battle.partySize) {
                    i = game.battle.slotUnit.length - 1;
                } else if (i > game.battle.slotUnit.length - 1) {
                    i = game.battle.partySize;
                }
            } else if (j == 1) {
                if (i < 0) {
                    i = game.battle.partySize - 1;
                } else if (i > game.battle.partySize - 1) {
                    i = 0;
                }
            }
            if (game.battle.slotUnit[i] < 0) {
                continue;
            }
            if (flag
                    || game.battle.slotValues[i][GameScreen.hpIndex] > 0) {
                break;
            }
        } while (true);
        return i;
    }

    /**
     * Decides whether attacker i's blow lands on target j: the attacker's value at evadeIndex plus
     * its modifier 2, minus the target's value at hitIndex plus its modifier 3, is passed to
     * game.canHit against 1000. Example: 950 and 150 give 800.
     */
    private boolean canHit(int i, int j) {
        boolean flag = false;
        int k = game.battle.slotValues[i][GameScreen.evadeIndex];
        int l = game.battle.slotValues[j][GameScreen.hitIndex];
        k += game.battle.slotMods[i][2];
        l += game.battle.slotMods[j][3];
        int i1 = k - l;
        if (game.canHit(i1, 1000)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Starts the animations for the active unit's action and marks every affected slot pending,
     * deciding hit, miss, block and crit now; tick applies the numbers as each target's animation
     * finishes.
     */
    private void applyActionEffects(int i) {
        int j = game.activeUnit;
        int k = game.targetIndex;
        int l = game.battle.slotUnit[j];
        int j2 = 0;
        boolean flag2 = false;
        if (i == 2) {
            // Multi-target skills switch on the full-screen effect, which decideNextPhase clears.
            if (game.battle.currentAction.isMultiTarget) {
                game.battle.screenEffectOn = true;
                game.battle.screenEffectId = game.battle.currentAction.screenEffectId;
            } else {
                game.battle.screenEffectOn = false;
            }
        }
        // Attacks play the attacker's colors animation and make targets react; skills aimed at the
        // caster's own side play tiles and leave targets' animations alone, other skills play
        // pageIds and make targets react.
        if (i == 1) {
            game.battle.slotMaxStep[j] = 3;
            game.battle.slotStep[j] = 0;
            game.battle.slotAction[j] = game.npcData.colors[l];
            game.battle.slotTicks[j] = 1;
            j2 = 1;
        } else if (i == 2) {
            if (game.battle.currentAction.targetSide == 0) {
                game.battle.slotAction[j] = game.npcData.tiles[l];
            } else {
                j2 = 1;
                game.battle.slotAction[j] = game.npcData.pageIds[l];
            }
            flag2 = game.battle.currentAction.affectsDead;
        }
        // The range is the single target, or the whole side containing it when pageDirty is set.
        int i1 = k;
        k = i1 + 1;
        if (game.pageDirty) {
            if (i1 < game.battle.partySize) {
                i1 = 0;
                k = game.battle.partySize;
            } else {
                i1 = game.battle.partySize;
                k = game.battle.slotUnit.length;
            }
        }
        int k1 = i1;
        do {
            if (k1 >= k) {
                break;
            }
            int l1 = game.battle.slotUnit[k1];
            if (l1 < 0) {
                k1++;
            } else {
                // Only occupied slots that are alive, or any occupied slot when the skill affects
                // the dead, are marked pending.
                if (flag2 || game.battle.slotValues[k1][GameScreen.hpIndex] > 0) {
                    game.battle.slotPending[k1] = true;
                    boolean flag1 = false;
                    // Skills on the own side or self always land; others need canHit. After
                    // playHitEffect, a target flagged critical keeps the hit only if it has rank 0
                    // and randomInt(100) is at most bonusValue; other ranks are treated as a miss.
                    if (i == 2) {
                        if (game.battle.currentAction.targetSide == 0
                                || game.battle.currentAction.targetSide == 2) {
                            flag1 = true;
                        } else if (canHit(j, k1)) {
                            flag1 = true;
                        }
                        if (flag1) {
                            game.playHitEffect(game.battle.currentAction.typeArray, k1);
                            if (game.battle.slotCritical[k1]) {
                                if (game.npcData.rank[l1] == 0) {
                                    int i2 = game.randomInt(100);
                                    if (i2 <= game.battle.currentAction.bonusValue) {
                                        flag1 = true;
                                    } else {
                                        flag1 = false;
                                    }
                                } else {
                                    flag1 = false;
                                }
                            }
                        }
                    } else {
                        flag1 = canHit(j, k1);
                    }
                    // game.hasFlag forces a hit whatever the rolls gave.
                    if (game.hasFlag) {
                        flag1 = true;
                    }
                    if (i == 2) {
                        spawnSkillEffects(j, k1);
                    }
                    // A landed blow on a reacting target may be blocked: the target's block stat
                    // plus modifier 4 goes to game.canHit against 1000; a block sets slotBoosted
                    // (halved damage in tick) and the block animation, otherwise the hurt
                    // animation plays.
                    if (flag1) {
                        if (j2 != 0) {
                            int j3 = game.battle.slotValues[k1][GameScreen.blockIndex];
                            int l3 = 1000;
                            j3 += game.battle.slotMods[k1][4];
                            if (game.canHit(j3, l3)) {
                                game.battle.slotBoosted[k1] = true;
                                game.battle.slotAction[k1] = game.npcData.slots[l1];
                            } else {
                                game.battle.slotAction[k1] = game.npcData.hurtAnim[l1];
                            }
                            game.battle.slotTicks[k1] = 1;
                        }
                    } else {
                        game.battle.slotCritical[k1] = false;
                        game.battle.slotDodged[k1] = true;
                        game.battle.slotAction[k1] = game.npcData.hurtAnim[l1];
                    }
                    // Targets get 5 more hold steps than the attacker, so their reaction starts 5
                    // ticks later.
                    game.battle.slotMaxStep[k1] = game.battle.slotMaxStep[j] + 5;
                    game.battle.slotStep[k1] = 0;
                }
                k1++;
            }
        } while (true);
    }

    /**
     * Draws the current skill's optional screen, caster and target animations (−1 means none). The
     * screen one is centered on the screen; the others are centered on the caster or target, with
     * y raised by half the unit's current animation height so the effect sits on the body's
     * middle. Each gets its start delay from its sequence position.
     */
    private void spawnSkillEffects(int i, int j) {
        int l = game.battle.slotAction[i];
        int j1 = game.battle.slotAction[j];
        short word0 = game.battle.currentAction.screenAnim;
        if (word0 != -1) {
            int l2 = effectDelay(game.battle.currentAction.costType);
            game.battle.drawSprite(word0, l2, 0, (game.screenWidth - game.battleState.rowWidths[word0]) >> 1, (game.screenHeight - game.battleState.heights[word0]) >> 1);
        }
        word0 = game.battle.currentAction.casterAnim;
        if (word0 != -1) {
            int i3 = effectDelay(game.battle.currentAction.animationType);
            game.battle.drawSprite(word0, i3, 0, game.battle.posX[i]
                    - (game.battleState.rowWidths[word0] >> 1), game.battle.slotY[i]
                    - (game.battleState.heights[l] >> 1)
                    - (game.battleState.heights[word0] >> 1));
        }
        word0 = game.battle.currentAction.targetAnim;
        if (word0 != -1) {
            int j3 = effectDelay(game.battle.currentAction.cooldownType);
            game.battle.drawSprite(word0, j3, 0,
                    game.battle.posX[j] - (game.battleState.rowWidths[word0] >> 1),
                    game.battle.slotY[j] - (game.battleState.heights[j1] >> 1)
                    - (game.battleState.heights[word0] >> 1));
        }
    }

    /**
     * Start delay for an effect in sequence position i (1 to 3): position 1 starts at once,
     * position 2 after the frames of position 1, position 3 after both. Example: position 1 with 6
     * frames and position 2 with 4 frames start position 3 at 10. Other positions give 0.
     */
    private int effectDelay(int i) {
        int offset = 0;
        if (i == 1) {
            offset = 0;
        } else if (i == 2) {
            offset = 0;
            offset += effectFrames(1);
        } else if (i == 3) {
            offset = 0;
            offset += effectFrames(2) + effectFrames(1);
        }
        return offset;
    }

    /**
     * Frame count of whichever of the skill's three animations holds position i, checked in the
     * order screen, caster, target; 0 when none holds it or that one has no animation.
     */
    private int effectFrames(int i) {
        byte byte0 = 0;
        short word0 = -1;
        if (game.battle.currentAction.costType == i) {
            word0 = game.battle.currentAction.screenAnim;
        } else if (game.battle.currentAction.animationType == i) {
            word0 = game.battle.currentAction.casterAnim;
        } else if (game.battle.currentAction.cooldownType == i) {
            word0 = game.battle.currentAction.targetAnim;
        }
        if (word0 != -1) {
            byte0 = game.battleState.frameCount[word0];
        }
        return byte0;
    }

    private void chooseEnemyAction(int i) { // enemy AI: pick an action from the unit's action table
        // Definitions are tried in table order and the first that qualifies is used. One fails
        // when game.canHit(chance, 100) is false, outside its round window, or when its self or
        // target checks fail; self checks look at HP percent, MP percent or status flags, using
        // only the first enabled one.
        byte abyte0[] = game.npcData.dataBlocks[i];
        if (abyte0 != null) {
            for (int j = 0; j < abyte0.length; j++) {
                boolean flag;
                ActionDef l2 = game.actionDefs[abyte0[j]];
                if (!game.canHit(l2.chance, 100)) {
                    flag = false;
                } else if (l2.hasStep && (roundCount < l2.minRound || roundCount > l2.maxRound)) {
                    flag = false;
                } else if (l2.checkSelf && l2.hasTarget) {
                    flag = checkRange(game.activeUnit, GameScreen.hpIndex, l2.targetKind, l2.targetParam);
                } else if (l2.checkSelf && l2.hasEffect) {
                    flag = checkRange(game.activeUnit, GameScreen.mpIndex, l2.effectKind, l2.effectParam);
                } else if (l2.checkSelf && l2.hasCondition) {
                    flag = hasStatusFlag(game.activeUnit, l2.conditions);
                } else if (l2.checkTarget) {
                    byte byte0;
                    // Target slot 3 scans all living party members and keeps the last one passing
                    // every enabled check; it fails only when none passes.
                    if ((byte0 = l2.targetSlot) == 3) {
                        boolean flag1 = false;
                        for (int i1 = 0; i1 < game.battle.partySize; i1++) {
                            if (game.battle.slotUnit[i1] < 0
                                    || game.battle.slotValues[i1][GameScreen.hpIndex] <= 0) {
                                continue;
                            }
                            if (l2.targetHpCheck
                                    && !checkRange(i1, GameScreen.hpIndex, l2.targetHpMin, l2.targetHpMax)) {
                                continue;
                            }
                            if (l2.targetMpCheck
                                    && !checkRange(i1, GameScreen.mpIndex, l2.targetMpMin, l2.targetMpMax)) {
                                continue;
                            }
                            if (l2.targetStatusCheck && !hasStatusFlag(i1, l2.targetStatuses)) {
                                continue;
                            }
                            game.targetIndex = i1;
                            flag1 = true;
                        }

                        if (!flag1) {
                            flag = false;
                        } else {
                            flag = true;
                        }
                    } else if (game.battle.slotUnit[byte0] < 0
                            || game.battle.slotValues[byte0][GameScreen.hpIndex] <= 0) {
                        flag = false;
                    } else if (l2.targetHpCheck) {
                        flag = checkRange(byte0, GameScreen.hpIndex, l2.targetHpMin, l2.targetHpMax);
                    } else if (l2.targetMpCheck) {
                        flag = checkRange(byte0, GameScreen.mpIndex, l2.targetMpMin, l2.targetMpMax);
                    } else if (l2.targetStatusCheck) {
                        flag = hasStatusFlag(byte0, l2.targetStatuses);
                    } else {
                        game.targetIndex = byte0;
                        flag = true;
                    }
                    if (flag && byte0 != 3) {
                        game.targetIndex = byte0;
                    }
                } else {
                    flag = true;
                }
                if (!flag) {
                    continue;
                }
                // A skill is used only when it is in the list game.skillsForGrowth gives for the
                // unit's parent id and level and the unit is not silenced; otherwise the next
                // definition is tried.
                actionMode = game.actionDefs[abyte0[j]].mode;
                if (actionMode == 2) {
                    short i2 = game.actionDefs[abyte0[j]].skillId;
                    int ai[] = game.skillsForGrowth(game.npcData.parentIds[i], game.battle.slotValues[game.activeUnit][GameScreen.levelIndex]);
                    if (ai.length <= 0 || game.battle.slotSilenced[game.activeUnit]) {
                        continue;
                    }
                    boolean flag2 = false;
                    for (int j1 = 0; j1 < ai.length; j1++) {
                        if (ai[j1] != i2) {
                            continue;
                        }
                        flag2 = true;
                        break;
                    }

                    if (!flag2) {
                        continue;
                    }
                    game.dialogX = i2;
                    game.battle.currentAction = null;
                    game.battle.currentAction = game.getSkill(game.dialogX);
                    int l1 = Math.abs(game.tryEscape(game.battle.currentAction.costs[GameScreen.mpIndex], GameScreen.mpIndex, game.activeUnit));
                    // When the MP cost exceeds current MP the unit attacks instead, at a random
                    // living party slot drawn from 0 to turnIndex − 1 until one qualifies.
                    if (l1 > game.battle.slotValues[game.activeUnit][GameScreen.mpIndex]) {
                        actionMode = 1;
                        do {
                            game.targetIndex = game.randomInt(turnIndex);
                        } while (game.battle.slotUnit[game.targetIndex] < 0
                                || game.battle.slotValues[game.targetIndex][GameScreen.hpIndex] <= 0);
                        game.countdown = 15;
                        game.phaseTicks = 0;
                        return;
                    }
                }
                // Definitions without a target check use fixedTarget: −1 the unit itself, −2 a
                // random living party slot, any other value that slot.
                if (!game.actionDefs[abyte0[j]].checkTarget) {
                    if (game.actionDefs[abyte0[j]].fixedTarget == -1) {
                        game.targetIndex = game.activeUnit;
                    } else if (game.actionDefs[abyte0[j]].fixedTarget == -2) {
                        do {
                            game.targetIndex = game.randomInt(turnIndex);
                        } while (game.battle.slotUnit[game.targetIndex] < 0
                                || game.battle.slotValues[game.targetIndex][GameScreen.hpIndex] <= 0);
                    } else {
                        game.targetIndex = game.actionDefs[abyte0[j]].fixedTarget;
                    }
                }
                game.countdown = 15;
                game.phaseTicks = 0;
                return;
            }

        }
    }

    /**
     * True when slot i's stat j, as a whole percent of its max, lies in k to l inclusive. Example:
     * 37 of 120 gives 3700/120 = 30. An empty slot counts as 0%.
     */
    private boolean checkRange(int i, int j, int k, int l) {
        boolean flag = false;
        int i1 = 0;
        if (game.battle.slotUnit[i] >= 0) {
            i1 = (game.battle.slotValues[i][j] * 100) / game.battle.slotMaxValues[i][j];
        }
        if (i1 >= k && i1 <= l) {
            flag = true;
        }
        return flag;
    }

    /**
     * True when slot i shows any listed status code; each code tests the sign of one modifier (0
     * and 1 modifier 0, 2 and 9 modifier 5, 3 modifier 10, 5 and 6 modifier 1, 7 and 8 modifier 3,
     * 10 and 11 modifier 6, 12 and 13 modifier 7), 4 silence and 14 the critical flag. Unknown
     * codes never match; an empty list gives false.
     */
    private boolean hasStatusFlag(int i, byte abyte0[]) {
        for (int j = 0; j < abyte0.length; j++) {
            switch ((int) abyte0[j]) {
                default:
                    break;

                case 0: // '\0'
                    if (game.battle.slotMods[i][0] > 0) {
                        return true;
                    }
                    break;

                case 1: // '\001'
                    if (game.battle.slotMods[i][0] < 0) {
                        return true;
                    }
                    break;

                case 2: // '\002'
                    if (game.battle.slotMods[i][5] < 0) {
                        return true;
                    }
                    break;

                case 3: // '\003'
                    if (game.battle.slotMods[i][10] > 0) {
                        return true;
                    }
                    break;

                case 5: // '\005'
                    if (game.battle.slotMods[i][1] > 0) {
                        return true;
                    }
                    break;

                case 6: // '\006'
                    if (game.battle.slotMods[i][1] < 0) {
                        return true;
                    }
                    break;

                case 4: // '\004'
                    if (game.battle.slotSilenced[i]) {
                        return true;
                    }
                    break;

                case 7: // '\007'
                    if (game.battle.slotMods[i][3] > 0) {
                        return true;
                    }
                    break;

                case 9: // '\t'
                    if (game.battle.slotMods[i][5] > 0) {
                        return true;
                    }
                    break;

                case 8: // '\b'
                    if (game.battle.slotMods[i][3] < 0) {
                        return true;
                    }
                    break;

                case 10: // '\n'
                    if (game.battle.slotMods[i][6] > 0) {
                        return true;
                    }
                    break;

                case 11: // '\013'
                    if (game.battle.slotMods[i][6] < 0) {
                        return true;
                    }
                    break;

                case 12: // '\f'
                    if (game.battle.slotMods[i][7] > 0) {
                        return true;
                    }
                    break;

                case 13: // '\r'
                    if (game.battle.slotMods[i][7] < 0) {
                        return true;
                    }
                    break;

                case 14: // '\016'
                    if (game.battle.slotCritical[i]) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    private void replayAction() { // repeat the action recorded for this unit earlier in the battle
        // Records are kept per action index within a turn, so the second action of a turn repeats
        // the second one recorded; −1 means nothing recorded at this index.
        int i = game.battle.actionIndex;
        if (game.battle.actionTypes2D[i][game.activeUnit] != -1) {
            switch (game.battle.actionTypes2D[i][game.activeUnit]) {
                case 1: // '\001'
                    actionMode = 1;
                    break;

                case 2: // '\002'
                    actionMode = 2;
                    game.dialogX = game.battle.actionSkills[i][game.activeUnit];
                    game.battle.currentAction = null;
                    game.battle.currentAction = game.getSkill(game.dialogX);
                    String k = game.battle.currentAction.costs[GameScreen.mpIndex];
                    int i1 = game.tryEscape(k, GameScreen.mpIndex, game.activeUnit);
                    k = game.battle.currentAction.costs[GameScreen.hpIndex];
                    int j1 = game.tryEscape(k, GameScreen.hpIndex, game.activeUnit);
                    // A recorded skill is downgraded to an attack on the first enemy, and its
                    // record cleared, when paying its HP or MP cost would go below 0 or the unit
                    // is silenced.
                    if (game.battle.slotValues[game.activeUnit][GameScreen.hpIndex] + j1 < 0 || game.battle.slotValues[game.activeUnit][GameScreen.mpIndex] + i1 < 0 || game.battle.slotSilenced[game.activeUnit]) {
                        actionMode = 1;
                        game.battle.actionTargets[i][game.activeUnit] = (byte) game.battle.partySize;
                        game.dialogX = -1;
                        game.battle.actionSkills[i][game.activeUnit] = -1;
                    } else {
                        game.battle.slotActCount[game.activeUnit] = 0;
                    }
                    break;

                case 5: // '\005'
                    tryEscape();
                    break;

                case 3: // '\003'
                    actionMode = 3;
                    break;

                default:
                    actionMode = 1;
                    break;
            }
            // Attacks stored with a party-side target are sent to the first enemy slot. A dead
            // stored target steps backwards within its side, wrapping from the first enemy to the
            // last (partySize + extraSlots − 1) and from 0 to partySize − 1, and the living target
            // found is written back.
            game.targetIndex = game.battle.actionTargets[i][game.activeUnit];
            if (actionMode == 1 && game.targetIndex < game.battle.partySize) {
                game.targetIndex = game.battle.partySize;
            }
            if (game.targetIndex != -1) {
                while (game.battle.slotValues[game.targetIndex][GameScreen.hpIndex] <= 0) {
                    if (game.targetIndex == game.battle.partySize) {
                        game.targetIndex = (game.battle.partySize + game.battle.extraSlots) - 1;
                    } else if (game.targetIndex == 0) {
                        game.targetIndex = game.battle.partySize - 1;
                    } else {
                        game.targetIndex--;
                    }
                }
                game.battle.actionTargets[i][game.activeUnit] = (byte) game.targetIndex;
            }
            game.countdown = 15;
            game.phaseTicks = 0;
            return;
        }
        // With no record at this index, the previous index's record is copied and the method
        // retries; at index 0 it reports that nothing is recorded.
        if (i != 0) {
            game.battle.actionTypes2D[i][game.activeUnit] = game.battle.actionTypes2D[i - 1][game.activeUnit];
            game.battle.actionSkills[i][game.activeUnit] = game.battle.actionSkills[i - 1][game.activeUnit];
            game.battle.actionTargets[i][game.activeUnit] = game.battle.actionTargets[i - 1][game.activeUnit];
            replayAction();
            return;
        } else {
            game.addSystemMessage("无行动记录");
            game.battle.replayRequested = false;
            return;
        }
    }

    /**
     * Calls prepare on the skill with this id; used for every skill a unit brings into battle.
     */
    private void applyEffect(int i) {
        game.skills[i].prepare(game);
    }

    /**
     * Adds k to stat j of slot i and clamps to 0 to max. Example: HP 30 of 100 with −45 gives 0,
     * with +90 gives 100.
     */
    private void adjustStat(int i, int j, int k) {
        game.battle.slotValues[i][j] += k;
        if (game.battle.slotValues[i][j] < 0) {
            game.battle.slotValues[i][j] = 0;
        }
        game.battle.slotValues[i][j] = Math.min(
                game.battle.slotValues[i][j], game.battle.slotMaxValues[i][j]);
    }

    private void endBattle(boolean flag) { // end battle: show results
        // The map object tied to the battle is disabled, set to delete after its animation, and
        // given a respawn time of now plus its respawnDelay.
        if (selectedSlot != -1) {
            game.mapData.disabled[game.allyArray[selectedSlot].spriteId] = true;
            game.mapData.deleteAfterPlay[game.allyArray[selectedSlot].spriteId] = true;
            game.scriptRunner.setObjectAnim(0, 0, game.currentIndex, game.allyArray[selectedSlot].spriteId, 2, 252, (byte) 0, true);
            game.allyArray[selectedSlot].spawned = false;
            game.allyArray[selectedSlot].lastTime = System
                    .currentTimeMillis();
            game.allyArray[selectedSlot].respawnTime = game.allyArray[selectedSlot].lastTime
                    + game.allyArray[selectedSlot].respawnDelay;
        }
        // Phase 14 is painted synchronously: serviceRepaints returns after the pending paint has
        // run, before the battle data below is released.
        game.countdown = 14;
        ((Canvas) canvas.canvas).repaint();
        ((Canvas) canvas.canvas).serviceRepaints();
        // Timed statuses on party members are cleared, and per-battle skill data is dropped for
        // every skill.
        resetUnitStats();
        int length = game.skills.length;
        for (int i = 0; i < length; i++) {
            game.skills[i].loadedName = "";
            game.skills[i].targetBased = null;
            game.skills[i].typeArray = null;
            game.skills[i].valueArray = null;
            game.skills[i].costs = null;
            game.skills[i].effectValues = null;
        }
        game.clearBattleSprites();
        game.clearBattleEffects();
        // Victory or retreat returns to the map (screenState 300), restoring the buffState flags
        // saved in setupBattle for non-zero stage types; a defeat clears continueAllowed and shows
        // the game-over screen.
        if (flag || retreating) {
            game.menuOpen = false;
            if (retreating) {
                game.restoreMapState();
            }
            retreating = false;
            if (game.stageType != 0) {
                ResourceLoader loader = new ResourceLoader(game);
                int length1 = game.buffState.picIds.length;
                for (int j = 0; j < length1; j++) {
                    game.buffState.loaded[j] = game.blockedFlags[j];
                }

                loader.reloadImages();
            }
            game.screenState = 300;
            game.hud.reset();
            game.hud.update();
            game.blockedFlags = null;
            game.battleBackground = null;
        } else {
            game.continueAllowed = false;
            game.resetAfterDefeat();
            game.showGameOver();
        }
        System.currentTimeMillis();
        game.phaseTicks = 0;
        System.gc();
    }

    public final void settleBattle(boolean flag) { // exp/gold distribution, level-up detection
        // Outside arena mode the result is stored and phase 8 shows the dialogs; arena battles
        // keep their current phase.
        game.earnedMoney = 0;
        if (!game.arenaMode) {
            game.battleWon = flag;
            game.countdown = 8;
            game.dropList.removeAllElements();
        }
        for (int i = 0; i < game.battle.newSkills.length; i++) {
            game.battle.newSkills[i].removeAllElements();
        }

        if (selectedSlot != -1) {
            game.mapData.disabled[game.allyArray[selectedSlot].spriteId] = true;
            game.mapData.deleteAfterPlay[game.allyArray[selectedSlot].spriteId] = true;
            if (!game.arenaMode) {
                // The object's animation id differs between normal and arena battles.
                game.scriptRunner.setObjectAnim(0, 0, game.currentIndex,
                        game.allyArray[selectedSlot].spriteId, 2, 252, (byte) 0, true);
            } else {
                game.scriptRunner.setObjectAnim(0, 0,
                        game.currentIndex, game.allyArray[selectedSlot].spriteId, 2, 301,
                         (byte) 0, true);
            }
            game.allyArray[selectedSlot].spawned = false;
            game.allyArray[selectedSlot].lastTime = System
                    .currentTimeMillis();
            game.allyArray[selectedSlot].respawnTime = game.allyArray[selectedSlot].lastTime
                    + game.allyArray[selectedSlot].respawnDelay;
        }
        if (flag) {
            game.showingVictory = true;
            int i = 0;
            // Experience shares divide by the number of living party members; dead members get
            // nothing.
            for (int j = 0; j < game.battle.partySize; j++) {
                if (game.battle.slotUnit[j] >= 0
                        && game.battle.slotValues[j][GameScreen.hpIndex] > 0) {
                    i++;
                }
            }

            for (int j = 0; j < game.battle.partySize; j++) {
                if (game.battle.slotUnit[j] < 0
                        || game.battle.slotValues[j][GameScreen.hpIndex] <= 0) {
                    continue;
                }
                int j2 = j;
                for (int l1 = game.battle.partySize; l1 < game.battle.slotUnit.length; l1++) {
                    if (game.battle.slotUnit[l1] < 0) {
                        continue;
                    }
                    // Per living member and enemy: the enemy's worth is split evenly, multiplied
                    // by 20 for rank 1, then adjusted by 10% per level of difference, down when
                    // the member is higher and up when lower, limited to −90% and +200%, floored
                    // at 1 and multiplied by difficulty. Example: worth 335, two members, member
                    // level 12 against 10: 167 − 33 = 134.
                    int ex1 = game.battle.slotValues[l1][GameScreen.expIndex] / i;
                    if (game.npcData.rank[game.battle.slotUnit[l1]] == 1) {
                        ex1 *= 20;
                    }
                    int j1 = ex1;
                    int i1 = -ex1
                            * (game.battle.slotValues[j2][GameScreen.levelIndex] - game.battle.slotValues[l1][GameScreen.levelIndex])
                            / 10;
                    if (i1 < 0) {
                        i1 = Math.max(-j1 * 9 / 10, i1);
                    } else if (i1 > 0) {
                        i1 = Math.min(j1 << 1, i1);
                    }
                    int gained = Math.max(1, j1 + i1) * game.difficulty;
                    if (game.arenaMode) {
                        // Arena scaling: 10 + (member level − enemy level − 5) tenths, clamped to
                        // 0 to 10, so a gap of 5 or more keeps everything and a gap of 2 keeps
                        // 7/10 (134 becomes 93); the result is floored at 1.
                        int scale = 10 + (game.battle.slotValues[j2][GameScreen.levelIndex] - game.battle.slotValues[l1][GameScreen.levelIndex] - 5);
                        if (scale < 0) {
                            scale = 0;
                        }
                        if (scale > 10) {
                            scale = 10;
                        }
                        gained = gained * scale / 10;
                    }
                    gained = Math.max(1, gained);
                    // Both the shown experience (value) and the accumulated experience (max) grow;
                    // levels are checked against the accumulated one.
                    game.battle.slotValues[j2][GameScreen.expIndex] += gained;
                    game.battle.slotMaxValues[j2][GameScreen.expIndex] += gained;
                }

            }
            boolean flag3 = false;
            boolean ccz[] = new boolean[game.battle.partySize];
            for (int k1 = 0; k1 < game.battle.partySize; k1++) {
                if (game.battle.slotUnit[k1] < 0) {
                    continue;
                }
                int i2 = game.battle.slotUnit[k1];
                SearchState growth = game.growthData(game.npcData.parentIds[i2], game.battle.slotValues[k1][GameScreen.levelIndex]);
                // Levels are gained while accumulated experience covers BattleState.expNeeded for
                // the current level, each threshold being subtracted. At the cap from the growth
                // row (speed) the experience is pinned to the threshold instead. Each new level
                // teaches the path skills whose minLevel equals it.
                while (game.battle.slotMaxValues[k1][GameScreen.expIndex] >= BattleState.expNeeded(game.battle.slotValues[k1][GameScreen.levelIndex])) {
                    if (game.battle.slotValues[k1][GameScreen.levelIndex] >= growth.speed) {
                        game.battle.slotMaxValues[k1][GameScreen.expIndex] = BattleState.expNeeded(game.battle.slotValues[k1][GameScreen.levelIndex]);
                        break;
                    }
                    flag3 = true;
                    ccz[k1] = true;
                    game.battle.slotMaxValues[k1][GameScreen.expIndex] -= BattleState.expNeeded(game.battle.slotValues[k1][GameScreen.levelIndex]);
                    game.battle.slotValues[k1][GameScreen.levelIndex]++;
                    if (!game.arenaMode) {
                        game.levelUpCount++;
                    }
                    for (int i3 = 0; i3 < growth.path.length; i3++) {
                        SkillTable skill = game.getSkill(growth.path[i3]);

                        if (skill.minLevel == game.battle.slotValues[k1][GameScreen.levelIndex]) {
                            game.battle.newSkills[k1].addElement(new Integer(
                                    skill.id));
                            game.learnSkill(i2, skill.id, 1);
                        }
                    }

                }
            }

            // Members who gained a level are refilled to full HP and MP.
            if (flag3) {
                game.showingLevelUp = true;
                game.levelUpFlash = true;
                game.onLevelUp();
                for (int l1 = 0; l1 < game.battle.partySize; l1++) {
                    if (ccz[l1]) {
                        game.battle.slotValues[l1][GameScreen.hpIndex] = game.battle.slotMaxValues[l1][GameScreen.hpIndex];
                        game.battle.slotValues[l1][GameScreen.mpIndex] = game.battle.slotMaxValues[l1][GameScreen.mpIndex];
                    }
                }
            }

            awardRewards();
            if (!game.arenaMode) {
                levelUpSkills();
            }
        }
        game.phaseTicks = 0;
    }

    /**
     * Arena battles give only money: rank-0 enemies give 20 + 4·(level − 1), other ranks 0, times
     * moneyMultiplier, divided by 10. Example: level 6 with multiplier 1 gives 40/10 = 4.
     */
    private void awardRewards() {
        if (game.arenaMode) {
            for (int k = game.battle.partySize; k < game.battle.slotUnit.length; k++) {
                int i = 0;
                int j = game.battle.slotUnit[k];
                if (j < 0) {
                    continue;
                }
                if (game.npcData.rank[j] == 0) {
                    i = 20 + ((game.battle.slotValues[k][GameScreen.levelIndex] - 1) << 2);
                }
                i *= game.moneyMultiplier;
                if (game.arenaMode) {
                    i /= 10;
                }
                game.earnedMoney += i;
            }

            return;
        }
        for (int l = game.battle.partySize; l < game.battle.slotUnit.length; l++) {
            int j = game.battle.slotUnit[l];
            if (j < 0) {
                continue;
            }
            // Normal battles roll each enemy's drop entries with game.canHit against 1,000,000
            // using animData; paths gives the item id and frameData the amount.
            for (int l1 = 0; l1 < game.npcData.counters[j]; l1++) {
                if (!game.canHit(game.npcData.animData[j][l1], 1000000)) {
                    continue;
                }
                short word0 = game.npcData.paths[j][l1];
                int j1 = game.npcData.frameData[j][l1];
                if (word0 != game.getMoneyId()) {
                    boolean flag2 = false;
                    // Item drops merge into dropList text of the form name, ' x ', count: an
                    // existing 'Herb x 2' plus 3 becomes 'Herb x 5'; an unreadable count is taken
                    // as 0.
                    for (int k2 = 0; k2 < game.dropList.size(); k2++) {
                        String s = (String) game.dropList.elementAt(k2);
                        int j3 = s.indexOf(" x ");
                        String s4 = s.substring(0, j3);
                        int l3 = parseIntSafe(s.substring(j3 + 3));
                        if (!s4.equals(game.itemInfo.names[word0].toString())) {
                            continue;
                        }
                        flag2 = true;
                        String s2 = new StringBuffer().append(s.substring(0, j3 + 3)).append(l3 + j1).toString();
                        game.dropList.setElementAt(s2, k2);
                        break;
                    }

                    if (!flag2) {
                        game.dropList.addElement(new StringBuffer().append((Object) game.itemInfo.names[word0]).append(" x ").append(j1).toString());
                    }
                } else {
                    // For rank-0 enemies the money amount is replaced by 20 + 4·(level − 1) before
                    // the multiplier.
                    if (game.npcData.rank[j] == 0) {
                        j1 = 20 + ((game.battle.slotValues[l][GameScreen.levelIndex] - 1) << 2);
                    }
                    j1 *= game.moneyMultiplier;
                    game.earnedMoney += j1;
                }
                // Every drop that passes its roll, money included, is also handed to
                // game.tryApplyEffectFlag.
                game.tryApplyEffectFlag(word0, j1, false);
            }

        }

        if (game.dropList.size() > 0) {
            game.showingDrops = true;
        }
    }

    private void tryEscape() { // escape
        // The escape total is 20 per occupied enemy slot, so three enemies give 60; it is passed
        // to game.canHit against 100, and a true result means failure, which costs the turn.
        // Success calls endBattle(true), returning to the map without rewards or result dialogs.
        // When fleeing is not allowed only a message is shown and the menu stays.
        int i = 0;
        for (int j = game.battle.partySize; j < game.battle.slotUnit.length; j++) {
            if (game.battle.slotUnit[j] >= 0) {
                i += 20;
            }
        }
        if (game.battle.canFlee) {
            if (game.canHit(i, 100)) {
                game.addSystemMessage("逃跑失败");
                canvas.delay(100L);
                advanceTurn();
            } else {
                endBattle(true);
            }
        } else {
            game.addSystemMessage("无法逃跑");
        }
    }

    // upgrade party skills that have gathered enough experience
    private void levelUpSkills() {
        // slotPendingLevelUps holds pairs of skill id and progress. An active skill whose progress
        // has reached its maxLevel is replaced in place by nextSkillId with progress 0, announced
        // through addSkillUpdate, and the old and new ids are collected. Example: {12, 5} with
        // maxLevel 5 becomes {next id, 0}.
        for (int i = 0; i < game.battle.partySize; i++) {
            if (game.battle.slotUnit[i] < 0
                    || game.battle.slotPendingLevelUps[i] == null) {
                continue;
            }
            int j = game.battle.slotPendingLevelUps[i].length >> 1;
            int ai[] = new int[j << 1];
            int l = 0;
            for (int j1 = 0; j1 < j; j1++) {
                int l1 = game.battle.slotPendingLevelUps[i][j1 << 1];
                int j2 = game.battle.slotPendingLevelUps[i][(j1 << 1) + 1];
                SkillTable xgxd = game.getSkill(l1);
                if (xgxd.isActive && j2 >= xgxd.maxLevel) {
                    game.skillUpCount++;
                    game.addSkillUpdate(i, xgxd, 0);
                    ai[l] = l1;
                    ai[l + 1] = xgxd.nextSkillId;
                    l += 2;
                    game.battle.slotPendingLevelUps[i][j1 << 1] = xgxd.nextSkillId;
                    game.battle.slotPendingLevelUps[i][(j1 << 1) + 1] = 0;
                    game.showingSkillUps = true;
                }
                // Once any upgrade is collected, the member's skillPairs is rebuilt from the
                // collected old/new pairs; this runs after every pair, so it ends holding all of
                // the member's upgrades.
                if (l > 0) {
                    if (game.battle.skillPairs[i] != null) {
                        game.battle.skillPairs[i] = null;
                    }
                    game.battle.skillPairs[i] = new int[l];
                    GameScreen.copyInts(ai, game.battle.skillPairs[i]);
                    System.out.println(new StringBuffer().append("升级技能数量 ")
                            .append(game.skillUpCount).toString());
                }
            }
        }

    }

    private void resetUnitStats() { // clear timed status effects on party members
        for (int i = 0; i < game.battle.partySize; i++) {
            if (game.battle.slotUnit[i] < 0) {
                continue;
            }
            // Modifier 0, when set and a base max HP exists, is undone by restoring max HP from
            // slotBase and clamping HP. Every modifier with a duration other than −1 is then
            // removed; permanent ones stay, except on members at 0 HP, who lose all.
            for (int j = 0; j < game.battle.slotMods[i].length; j++) {
                if (j == 0
                        && game.battle.slotMods[i][j] != 0
                        && game.battle.slotBase[i] != 0) {
                    game.battle.slotMaxValues[i][GameScreen.hpIndex] = game.battle.slotBase[i];
                    game.battle.slotValues[i][GameScreen.hpIndex] = Math.min(
                            game.battle.slotValues[i][GameScreen.hpIndex], game.battle.slotMaxValues[i][GameScreen.hpIndex]);
                }
                if (game.battle.slotStatusA[i][j] != -1
                        || game.battle.slotValues[i][GameScreen.hpIndex] <= 0) {
                    game.battle.slotMods[i][j] = 0;
                    game.battle.slotStatusA[i][j] = 0;
                }
            }

        }

    }

    /**
     * Returns 0 for any string Integer.parseInt rejects, such as an empty or non-numeric count.
     */
    private static int parseIntSafe(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception exception) {
        }
        return i;
    }

}
