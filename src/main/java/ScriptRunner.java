/*
 * Runs the map's event scripts and moves the lead and its followers, working only through the
 * shared GameScreen state. checkTriggers either drains a circular queue of pending script ids kept
 * in game.tileMap (head mapY, count mapX), or, when that queue is empty and dialogId is 401, 403
 * or 411, tests each event's conditions and queues and runs those that match. runActions
 * interprets one script's opcodes, reading operands from four parallel streams whose cursors live
 * in game (viewY bytes, moveDir shorts, moveSteps ints, encounterRate texts) next to the opcode
 * cursor viewX, so a script paused with -2 resumes where it stopped. Moves go through issueOrder,
 * moveUnit, checkCollision, tryMoveTo and rectsOverlap on six-int boxes, drag followers along
 * recorded paths, and are logged through queueCommand. Per-script progress sits in game.byteBuffer
 * as 0 not started, 1 running, 2 finished, and trigger conditions and onFinished both read it.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class ScriptRunner {
    /**
     * Used for its canvas, which is repainted while loading and supplies the MIDlet for platform
     * requests.
     */
    private GameLoop loop = null;
    /**
     * The shared state every method here reads and writes; none of the queue, cursor or path data
     * is kept in this class.
     */
    GameScreen game = null;
    /**
     * Key state, read with isFlagged and isSelected and wiped with clearAllFlags after a key-based
     * trigger fires.
     */
    FlagSet flags = null;

    /**
     * Wires the subsystems that share the game state; it must run before any other method here
     * because battleController and questData are used without null checks later.
     */
    public ScriptRunner(GameLoop loop, GameScreen game, FlagSet flags) {
        this.loop = loop;
        this.game = game;
        this.flags = flags;
        // The transition helper is created only when absent, so an existing one and its state are
        // kept.
        if (this.game.questData == null) {
            this.game.questData = new TransitionEffects(this.game);
        }
        // Starts with feature 1 on and load stage 8; op 20 and map loading later rewrite both.
        this.game.featureFlags[1] = true;
        this.game.loadStage = 8;
        // The battle controller, battle painter and input handler are always replaced, each bound
        // to this loop, screen and flag set.
        this.game.battleController = new BattleController(this.loop, this.game, this.flags);
        this.game.battlePainter = new ScreenPainter(this.game);
        this.game.inputHandler = new InputHandler(this.loop, this.game, this.flags);
    }

    /**
     * Does one round of event work. A non-empty queue is drained first; only when nothing is
     * queued are event conditions scanned, so a paused script blocks every new trigger until it
     * finishes.
     */
    public final void checkTriggers() {
        if (game.mapX > 0) {
            // readQueued gives the head id or -1 for an empty queue; runActions returns -1 for
            // that, -2 when a script pauses, or the id it ran once that script finished, so
            // scripts run back to back until one pauses or none remain.
            while (runActions(readQueued(game.mapY)) >= 0) {}
        } else if (game.mapX <= 0 && (game.dialogId == 401 || game.dialogId == 403 || game.dialogId == 411)) {
            // Cleared before the scan and set again only by a proximity condition that is touching
            // now, so it describes this scan alone.
            game.touchingNpc = false;
            // Becomes 1 when a matched script pauses, which ends the scan so later events wait for
            // that script.
            int stop = 0;
            for (int k = 0; stop == 0 && k < game.playerData.length; k++) {
                // Events marked isOnline are skipped; onFinished sets that mark for one-shot
                // events, so they are never tested again.
                if (!game.playerData[k].isOnline) {
                    PlayerData trigger = game.playerData[k];
                    // flag turns true only when some condition is present and passes, so an event
                    // whose condition fields are all negative never matches.
                    boolean flag = false;
                    // Set to 1 once a key condition passes; the key flags are then cleared before
                    // the event's script is queued.
                    int inputUsed = 0;
                    boolean matched;
                    // Each condition is skipped when its field is negative. The first one that
                    // fails leaves the block with matched false; if none fails, matched takes the
                    // value of flag.
                    check: {
                        if (trigger.job >= 0) {
                            // dialogId must equal 401 plus job, so job 0 fires on 401, job 2 on
                            // 403 and job 10 on 411.
                            if (!(flag = game.dialogId == trigger.job + 401)) {
                                matched = false;
                                break check;
                            }
                        }
                        // Area condition: agility is the map index, the trigger box is centred on
                        // (radiusBonus, deathSec) and sized jobBonus by memBonus, and stamina must
                        // equal the lead's sprite z.
                        if (trigger.agility >= 0) {
                            int[] rect;
                            // Without a sprite rect for the lead the area condition cannot pass.
                            if ((rect = game.mapData.getSpriteRect(game, game.mapData.party[0])) == null) {
                                matched = false;
                                break check;
                            }
                            int[] spriteRect = rect;
                            // A sprite rect whose corners coincide has no area, so the body rect
                            // is used instead.
                            if (rect[0] == rect[2] && rect[1] == rect[3]) {
                                rect = game.mapData.getBodyRect(game, game.mapData.party[0]);
                            }
                            // With hasGate the body rect is shrunk to its lower middle: for a 32
                            // by 48 body, halfW 16 and halfH 24 move each side in by 8 and the top
                            // down by 12 + 6 = 18. This replaces any rect chosen above.
                            if (game.hasGate) {
                                int halfW = (rect = game.mapData.getBodyRect(game, game.mapData.party[0]))[2] - rect[0] >> 1;
                                int halfH = rect[3] - rect[1] >> 1;
                                rect[0] += halfW >> 1;
                                rect[2] -= halfW >> 1;
                                rect[1] += (halfH >> 1) + (halfH >> 2);
                            }
                            if (rect == null) {
                                matched = false;
                                break check;
                            }
                            // Fails unless the lead is on the agility map, its box overlaps the
                            // trigger box strictly on both axes and its z equals stamina;
                            // radiusBonus 100 with jobBonus 40 spans 80 to 120, so a box whose
                            // left edge is 120 misses.
                            if (game.currentIndex != trigger.agility
                                    || trigger.radiusBonus + (trigger.jobBonus >> 1) <= rect[0]
                                    || trigger.radiusBonus - (trigger.jobBonus >> 1) >= rect[2]
                                    || trigger.deathSec + (trigger.memBonus >> 1) <= rect[1]
                                    || trigger.deathSec - (trigger.memBonus >> 1) >= rect[3]
                                    || spriteRect[4] != trigger.stamina) {
                                matched = false;
                                break check;
                            }
                            flag = true;
                        }
                        // Every one of the first gender ids in buffIds must be in state 2 in
                        // byteBuffer, that is, those scripts have finished.
                        if (trigger.gender >= 0) {
                            int done = 0;
                            for (int n = 0; n < trigger.gender; n++) {
                                if (game.byteBuffer[trigger.buffIds[n]] == 2) {
                                    done++;
                                }
                            }
                            if (done != trigger.gender) {
                                matched = false;
                                break check;
                            }
                            flag = true;
                        }
                        // Every one of the first weaponId ids in armorIds must still be in state
                        // 0, never started.
                        if (trigger.weaponId >= 0) {
                            int idle = 0;
                            for (int n = 0; n < trigger.weaponId; n++) {
                                if (game.byteBuffer[trigger.armorIds[n]] == 0) {
                                    idle++;
                                }
                                // Listing the event's own id here marks it isBlocked, which
                                // onFinished turns into isOnline, so such an event runs only once.
                                if (trigger.armorIds[n] == trigger.slotIndex) {
                                    trigger.isBlocked = true;
                                }
                            }
                            if (idle != trigger.weaponId) {
                                matched = false;
                                break check;
                            }
                            flag = true;
                        }
                        // Requires the current map index to equal attack.
                        if (trigger.attack >= 0) {
                            if (game.currentIndex != trigger.attack) {
                                matched = false;
                                break check;
                            }
                            flag = true;
                        }
                        // Requires the current map index to differ from each of the first defense
                        // entries of skillLevels.
                        if (trigger.defense >= 0) {
                            int other = 0;
                            for (int n = 0; n < trigger.defense; n++) {
                                if (game.currentIndex != trigger.skillLevels[n]) {
                                    other++;
                                }
                            }
                            if (other != trigger.defense) {
                                matched = false;
                                break check;
                            }
                            flag = true;
                        }
                        // Every listed effect must reach its threshold: luck {5} with expTable {3}
                        // passes when effect 5 is 3 or more.
                        if (trigger.speed >= 0) {
                            int enough = 0;
                            for (int n = 0; n < trigger.speed; n++) {
                                short effectId = trigger.luck[n];
                                if (game.getEffectValue(effectId) >= trigger.expTable[n]) {
                                    enough++;
                                }
                            }
                            if (enough != trigger.speed) {
                                matched = false;
                                break check;
                            }
                            flag = true;
                        }
                        // The opposite test: every listed effect must stay below its itemCounts
                        // bound, and the first one at or above it fails the event.
                        if (trigger.equipSlot >= 0) {
                            boolean below = true;
                            for (int n = 0; n < trigger.equipSlot; n++) {
                                short effectId = trigger.itemIds[n];
                                if (game.getEffectValue(effectId) >= trigger.itemCounts[n]) {
                                    below = false;
                                    break;
                                }
                            }
                            flag = below;
                            if (!below) {
                                matched = false;
                                break check;
                            }
                        }
                        // Adjacency conditions, of which only the first non-negative one is
                        // checked: an object of kind 1, 2 or 3 showing the given animation must
                        // lie one probe step ahead of the lead. Its id is kept in configSlotCount,
                        // where op 1 picks it up.
                        if (trigger.leftNpc >= 0) {
                            int[] found;
                            // tryFindAdjacent returns 1 in slot 0 with the id in slot 1 on a hit,
                            // and 0 in slot 0 otherwise.
                            if ((found = tryFindAdjacent(1, trigger.leftNpc, -1))[0] == 0) {
                                flag = false;
                            } else if (found[0] == 1) {
                                flag = true;
                                trigger.configSlotCount = (short) found[1];
                            }
                            if (!flag) {
                                matched = false;
                                break check;
                            }
                        } else if (trigger.bitRow >= 0) {
                            int[] found;
                            if ((found = tryFindAdjacent(2, trigger.bitRow, -1))[0] == 0) {
                                flag = false;
                            } else if (found[0] == 1) {
                                flag = true;
                                trigger.configSlotCount = (short) found[1];
                            }
                            if (!flag) {
                                matched = false;
                                break check;
                            }
                        } else if (trigger.bitCol >= 0) {
                            int[] found;
                            if ((found = tryFindAdjacent(3, trigger.bitCol, -1))[0] == 0) {
                                flag = false;
                            } else if (found[0] == 1) {
                                flag = true;
                                trigger.configSlotCount = (short) found[1];
                            }
                            if (!flag) {
                                matched = false;
                                break check;
                            }
                        } else if (trigger.slotMax >= 0) {
                            if (trigger.slotMax == game.kindByte) {
                                game.kindByte = -1;
                                matched = true;
                                break check;
                            }
                            matched = false;
                            break check;
                        }
                        // Proximity condition: on map hp the lead's body must touch the body of
                        // nearNpc.
                        near: {
                            if (trigger.hp >= 0) {
                                if (game.currentIndex == trigger.hp) {
                                    short lead = game.mapData.party[0];
                                    short npc = trigger.nearNpc;
                                    // The NPC box is widened horizontally by half the margin per
                                    // side: -10 shrinks it by 5 on each side, while forceStop
                                    // raises the margin to +10 and grows it by 5.
                                    int margin = -10;
                                    boolean touching;
                                    test: {
                                        if (lead >= 0 && npc >= 0) {
                                            if (game.forceStop) {
                                                margin += 20;
                                            }
                                            short widen = (short) margin;
                                            int[] rect;
                                            if ((rect = game.mapData.getBodyRect(game, lead)) != null) {
                                                // When forceStop and hasGate are both set, the
                                                // lead's body is shrunk to its lower middle as in
                                                // the area test.
                                                if (lead == game.mapData.party[0] && game.forceStop && game.hasGate) {
                                                    int halfW = (rect = game.mapData.getBodyRect(game, game.mapData.party[0]))[2]
                                                            - rect[0] >> 1;
                                                    int halfH = rect[3] - rect[1] >> 1;
                                                    rect[0] += halfW >> 1;
                                                    rect[2] -= halfW >> 1;
                                                    rect[1] += (halfH >> 1) + (halfH >> 2);
                                                }
                                                int[] npcRect;
                                                if ((npcRect = game.mapData.getBodyRect(game, npc)) != null) {
                                                    // Six-element copies of both boxes; a box with no
                                                    // area is replaced by a fresh body rect, and a
                                                    // missing one means no touch.
                                                    int[] own = new int[6];
                                                    int[] other = new int[6];
                                                    for (int n = 0; n < 6; n++) {
                                                        own[n] = rect[n];
                                                        other[n] = npcRect[n];
                                                    }
                                                    if (own[0] == own[2] && own[1] == own[3]) {
                                                        int[] alt;
                                                        if ((alt = game.mapData.getBodyRect(game, lead)) == null) {
                                                            touching = false;
                                                            break test;
                                                        }
                                                        for (int n = 0; n < alt.length; n++) {
                                                            own[n] = alt[n];
                                                        }
                                                    }
                                                    if (other[0] == other[2] && other[1] == other[3]) {
                                                        int[] alt;
                                                        if ((alt = game.mapData.getBodyRect(game, npc)) == null) {
                                                            touching = false;
                                                            break test;
                                                        }
                                                        for (int n = 0; n < alt.length; n++) {
                                                            other[n] = alt[n];
                                                        }
                                                    }
                                                    // Only left and right move; top, bottom and the z
                                                    // range of the NPC are kept.
                                                    short half = (short) (widen >> 1);
                                                    int[] box = new int[6];
                                                    box[0] = other[0] - half;
                                                    box[1] = other[1];
                                                    box[2] = other[2] + half;
                                                    box[3] = other[3];
                                                    box[4] = other[4];
                                                    box[5] = other[5];
                                                    // rectsOverlap also demands that the z ranges
                                                    // intersect.
                                                    touching = rectsOverlap(own, box) == 1;
                                                } else {
                                                    touching = false;
                                                }
                                            } else {
                                                touching = false;
                                            }
                                        } else {
                                            touching = false;
                                        }
                                    }
                                    // On touch, an NPC whose typeCodes entry is 2 and whose
                                    // eventState is 0 or less gets the marker 253; a later key
                                    // press or leaving range puts it back to 0.
                                    if (touching) {
                                        if (game.mapData.eventState[trigger.nearNpc] <= 0
                                                && game.mapData.typeCodes[trigger.nearNpc] == 2) {
                                            game.mapData.eventState[trigger.nearNpc] = 253;
                                        }
                                        game.touchingNpc = true;
                                        flag = true;
                                        break near;
                                    }
                                }
                                // Being out of reach, or on another map, clears the marker 253 set
                                // above and fails the event.
                                if (game.mapData.eventState[trigger.nearNpc] == 253) {
                                    game.mapData.eventState[trigger.nearNpc] = 0;
                                }
                                matched = false;
                                break check;
                            }
                        }
                        // Key condition on isFlagged. Codes 2, 4, 5, 6 and 8 also accept the
                        // alternate codes 14, 16, 18, 17 and 15; codes above 13 never match.
                        if (trigger.keyPress >= 0) {
                            boolean pressed;
                            // craftCount 2 blocks every key condition; a hit sets craftCount to 1.
                            if (game.craftCount != 2) {
                                switch (trigger.keyPress) {
                                    case 0:
                                        if (flags.isFlagged((byte) 0)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 1:
                                        if (flags.isFlagged((byte) 1)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 2:
                                        if (!flags.isFlagged((byte) 2) && !flags.isFlagged((byte) 14)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 3:
                                        if (flags.isFlagged((byte) 3)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 4:
                                        if (!flags.isFlagged((byte) 4) && !flags.isFlagged((byte) 16)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 5:
                                        if (!flags.isFlagged((byte) 5) && !flags.isFlagged((byte) 18)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 6:
                                        if (!flags.isFlagged((byte) 6) && !flags.isFlagged((byte) 17)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 7:
                                        if (flags.isFlagged((byte) 7)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 8:
                                        if (!flags.isFlagged((byte) 8) && !flags.isFlagged((byte) 15)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 9:
                                        if (flags.isFlagged((byte) 9)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 10:
                                        if (flags.isFlagged((byte) 10)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 11:
                                        if (flags.isFlagged((byte) 11)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 12:
                                        if (flags.isFlagged((byte) 12)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 13:
                                        if (flags.isFlagged((byte) 13)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    default:
                                        pressed = false;
                                        break;
                                }
                            } else {
                                pressed = false;
                            }
                            // flag follows the key result alone, so a failed key overrides
                            // conditions that passed before it.
                            flag = pressed;
                            if (!pressed) {
                                matched = false;
                                break check;
                            }
                            inputUsed = 1;
                            // A pressed key turns the proximity marker 253 back to 0.
                            if (game.mapData.eventState[trigger.nearNpc] == 253) {
                                game.mapData.eventState[trigger.nearNpc] = 0;
                            }
                        }
                        // Same mapping on isSelected, except that codes 9 and 11 may defer to
                        // checkPathClear.
                        if (trigger.keySelect >= 0) {
                            boolean pressed;
                            if (game.craftCount != 2) {
                                switch (trigger.keySelect) {
                                    case 0:
                                        if (flags.isSelected((byte) 0)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 1:
                                        if (flags.isSelected((byte) 1)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 2:
                                        if (!flags.isSelected((byte) 2) && !flags.isSelected((byte) 14)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 3:
                                        if (flags.isSelected((byte) 3)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 4:
                                        if (!flags.isSelected((byte) 4) && !flags.isSelected((byte) 16)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 5:
                                        if (!flags.isSelected((byte) 5) && !flags.isSelected((byte) 18)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 6:
                                        if (!flags.isSelected((byte) 6) && !flags.isSelected((byte) 17)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 7:
                                        if (flags.isSelected((byte) 7)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 8:
                                        if (!flags.isSelected((byte) 8) && !flags.isSelected((byte) 15)) {
                                            pressed = false;
                                            break;
                                        }
                                        game.craftCount = 1;
                                        pressed = true;
                                        break;
                                    case 9:
                                        if (flags.isSelected((byte) 9)) {
                                            // On stage type 4, code 9 fires only when
                                            // checkPathClear reports the lead's foot area clear.
                                            if (game.stageType == 4) {
                                                pressed = checkPathClear();
                                                break;
                                            }
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 10:
                                        if (flags.isSelected((byte) 10)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 11:
                                        if (flags.isSelected((byte) 11)) {
                                            // Code 11 defers to checkPathClear on every stage type
                                            // except 4, the reverse of code 9.
                                            if (game.stageType != 4) {
                                                pressed = checkPathClear();
                                                break;
                                            }
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 12:
                                        if (flags.isSelected((byte) 12)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    case 13:
                                        if (flags.isSelected((byte) 13)) {
                                            game.craftCount = 1;
                                            pressed = true;
                                            break;
                                        }
                                        pressed = false;
                                        break;
                                    default:
                                        pressed = false;
                                        break;
                                }
                            } else {
                                pressed = false;
                            }
                            flag = pressed;
                            if (!pressed) {
                                matched = false;
                                break check;
                            }
                            inputUsed = 1;
                            if (game.mapData.eventState[trigger.nearNpc] == 253) {
                                game.mapData.eventState[trigger.nearNpc] = 0;
                            }
                        }
                        // Clears every key flag after any key condition passed, before this
                        // event's script runs.
                        if (inputUsed != 0) {
                            flags.clearAllFlags();
                        }
                        // Reached only when every present condition passed.
                        matched = flag;
                    }
                    if (matched) {
                        // The event's id joins the queue and the queue is drained at once, running
                        // this script and anything it queues.
                        enqueue(game.playerData[k].slotIndex);
                        int status;
                        // 反复执行，直到队列中的事件都执行完
                        while ((status = runActions(readQueued(game.mapY))) >= 0) {}
                        // A paused script ends the scan; unscanned events wait for a later call.
                        if (status == -2) {
                            stop = 1;
                        }
                    }
                }
            }
        }
        // Counts idle calls on dialogId 401 while no wait and no queued script remain, up to 4.
        // handleLeaderKeys acts only once shakeDir exceeds 3, and op 0 and pushEvent reset it to
        // 0, so movement waits four such calls after a dialog or event.
        if (game.dialogId == 401 && game.waitTime == 0L && game.mapX <= 0 && game.shakeDir <= 3) {
            game.shakeDir++;
        }
    }

    /**
     * Returns the queue entry at index i, or -1 when tileMap is missing or the count mapX is 0;
     * callers pass the head index mapY.
     */
    private int readQueued(int i) {
        if (game.tileMap != null && game.mapX > 0) {
            return game.tileMap[i];
        }
        return -1;
    }

    /**
     * Switches screenState to 500 and hands the fight to the battle controller; the four arrays
     * are stored by reference, index i becomes the selected slot, and allowEscape and previewMode
     * set fleeAllowed and retreating.
     */
    public final void startBattle(int i, int[] kinds, int[] sides, int[] ids, int[] levels, boolean allowEscape,
            boolean previewMode) {
        game.screenState = 500;
        BattleController controller = game.battleController;
        controller.selectedSlot = i;
        controller.actionTypes = kinds;
        controller.actionSlots = sides;
        controller.unitIds = ids;
        controller.actionArgs = levels;
        controller.fleeAllowed = allowEscape;
        controller.retreating = previewMode;
        // Tiles are released through a fresh ResourceLoader before the battle starts.
        new ResourceLoader(controller.game).releaseUnloadedTiles();
        controller.game.phaseTicks = 0;
        controller.game.countdown = 1;
        // With forceStop set, handleNpcAction runs for selectedTab as part of the setup.
        if (game.forceStop) {
            game.handleNpcAction(game.selectedTab);
        }
    }

    /**
     * Shows s as a single page with kind 2 and no waiting; every optional per-page array is null,
     * so face and icon become -1 and ids, extras, values, masks and styles keep their defaults.
     */
    public final void showText(String s) {
        StringBuffer[] texts = new StringBuffer[1];
        texts[0] = new StringBuffer(s);
        fillDialog(2, false, 1, null, null, null, null, null, null, null, texts);
    }

    /**
     * Opens the dialog and appends count pages to its eight parallel arrays, which always keep
     * equal lengths.
     */
    private void fillDialog(int kind, boolean waiting, int count, byte[] faces, short[] icons, short[] ids,
            short[] extras, short[] values, short[] masks, byte[] styles, StringBuffer[] texts) {
        game.dialogId = 403;                         //打开对话框
        game.petData.kind = kind;
        game.petData.waiting = waiting;
        // Kind 1 needs four option slots and every other kind two; the array is replaced only when
        // its length differs, which also drops the options it held.
        if (kind == 1) {
            if (game.petData.options.length != 4) {
                game.petData.options = null;
                game.petData.options = new StringBuffer[4];
            }
        } else if (game.petData.options.length != 2) {
            game.petData.options = null;
            game.petData.options = new StringBuffer[2];
        }

        int start = 0;
        // With no pages yet, the arrays are allocated at exactly count and the reveal cursor
        // restarts at 0; ids, extras, values and masks start at -1 and styles at 0.
        if (game.petData.texts == null || game.petData.texts.length <= 0) {
            game.petData.cursor = 0;
            game.petData.texts = new StringBuffer[count];
            game.petData.faces = new byte[count];
            game.petData.icons = new short[count];
            game.petData.ids = new short[count];
            game.petData.extras = new short[count];
            game.petData.values = new short[count];
            game.petData.masks = new short[count];
            game.petData.styles = new byte[count];
            GameScreen.fillWithMinusOne(game.petData.ids, (short) -1);
            GameScreen.fillWithMinusOne(game.petData.extras, (short) -1);
            GameScreen.fillWithMinusOne(game.petData.values, (short) -1);
            GameScreen.fillWithMinusOne(game.petData.masks, (short) -1);
            GameScreen.clearBytes(game.petData.styles, (byte) 0);
        } else {
            start = game.petData.texts.length;
            int total = start + count;
            StringBuffer[] newTexts = new StringBuffer[total];
            byte[] newFaces = new byte[total];
            short[] newIcons = new short[total];
            short[] newIds = new short[total];
            short[] newExtras = new short[total];
            short[] newValues = new short[total];
            short[] newMasks = new short[total];
            byte[] newStyles = new byte[total];
            GameScreen.fillWithMinusOne(newIds, (short) -1);
            GameScreen.fillWithMinusOne(newExtras, (short) -1);
            GameScreen.fillWithMinusOne(newValues, (short) -1);
            GameScreen.fillWithMinusOne(newMasks, (short) -1);
            GameScreen.clearBytes(newStyles, (byte) 0);
            for (int n = 0; n < start; n++) {
                newTexts[n] = game.petData.texts[n];
                newFaces[n] = game.petData.faces[n];
                newIcons[n] = game.petData.icons[n];
                newIds[n] = game.petData.ids[n];
                newExtras[n] = game.petData.extras[n];
                newValues[n] = game.petData.values[n];
                newMasks[n] = game.petData.masks[n];
                newStyles[n] = game.petData.styles[n];
            }

            game.petData.texts = newTexts;
            game.petData.faces = newFaces;
            game.petData.icons = newIcons;
            game.petData.ids = newIds;
            game.petData.extras = newExtras;
            game.petData.values = newValues;
            game.petData.masks = newMasks;
            game.petData.styles = newStyles;
        }
        int end = count + start;
        int src = 0;
        // New pages are filled from source index 0; texts must hold count entries, while a null
        // face or icon array gives -1 and any other null array leaves its default.
        for (int n = start; n < end; n++) {
            if (faces == null)
                game.petData.faces[n] = -1;
            else
                game.petData.faces[n] = faces[src];
            if (icons == null)
                game.petData.icons[n] = -1;
            else
                game.petData.icons[n] = icons[src];
            if (ids != null)
                game.petData.ids[n] = ids[src];
            if (extras != null)
                game.petData.extras[n] = extras[src];
            if (values != null)
                game.petData.values[n] = values[src];
            if (masks != null)
                game.petData.masks[n] = masks[src];
            if (styles != null)
                game.petData.styles[n] = styles[src];
            game.petData.texts[n] = texts[src];
            src++;
        }

        // While forceStop is set, a kind 0 dialog whose page id equals the current map and whose
        // extra names a follower snaps every follower onto the lead's position and facing. This
        // path needs ids and extras to be non-null.
        if (game.forceStop && kind == 0) {
            for (int n = 0; n < extras.length; n++) {
                if (ids[n] == game.currentIndex) {
                    for (int m = 1; m < game.npcCount; m++) {
                        if (game.mapData.party[m] == extras[n]) {
                            short lead = game.mapData.party[0];
                            for (int p = 1; p < game.npcCount; p++) {
                                short member = game.mapData.party[p];
                                game.mapData.posX[member] = game.mapData.posX[lead];
                                game.mapData.posY[member] = game.mapData.posY[lead];
                                game.mapData.posZ[member] = game.mapData.posZ[lead];
                                game.mapData.facing[member] = game.mapData.facing[lead];
                            }
                        }
                    }
                }
            }
        }
        // chosen -1 means no option is picked yet; refresh runs last, after every array is in
        // place.
        game.petData.chosen = -1;
        game.petData.refresh();
    }

    /**
     * Runs the script for queued id i from the opcode at viewX. intPool maps the id to its script
     * in playerData, and the script's byteBuffer slot holds 1 while it runs. An op that must wait
     * sets ret to -2; the loop then stops after stepping past it. Returns -1 for an empty queue,
     * -2 when paused, otherwise i after onFinished.
     */
    private int runActions(int i) {
        if (i < 0)
            return -1;
        PlayerData script = game.playerData[game.intPool[i]];
        int ret = i;
        int eventId = script.slotIndex;
        // Grows byteBuffer to eventId + 1 when it is missing or too short, keeping old states and
        // zeroing new slots: length 3 with eventId 5 gives length 6, slots 3 to 5 at 0.
        if (game.byteBuffer == null || eventId >= game.byteBuffer.length) {
            int oldLength = 0;
            if (game.byteBuffer != null)
                oldLength = game.byteBuffer.length;
            byte[] saved = new byte[oldLength];
            for (int n = 0; n < oldLength; n++)
                saved[n] = game.byteBuffer[n];

            game.byteBuffer = new byte[eventId + 1];
            for (int n = 0; n < oldLength; n++)
                game.byteBuffer[n] = saved[n];

            int newLength = game.byteBuffer.length;
            for (int n = oldLength; n < newLength; n++)
                game.byteBuffer[n] = 0;
        }
        game.byteBuffer[eventId] = 1;        //运行
        if (eventId >= 0 && game.intPool[eventId] >= game.intPool.length) {}
        // Each op must consume exactly its operands from each stream; reading one too few or too
        // many shifts every later op of the same script.
        int opLength = script.codes.length;
        while (ret >= 0 && game.viewX < opLength) {
            byte op = script.codes[game.viewX];
            switch (op) {
            case 0: {                         //显示对话
                // Operands: kind and waiting bytes, a page count, then per page a face byte, an
                // icon short and a flag byte; when the flag is 1, id, extra, value and mask shorts
                // and a style byte follow. Each page's text is the next entry of notes.
                byte kind = script.questFlags[game.viewY];
                game.viewY++;
                boolean waiting = script.questFlags[game.viewY] == 1;
                game.viewY++;
                short count = script.titles[game.moveDir];
                game.moveDir++;
                byte[] faces = new byte[count];
                short[] icons = new short[count];
                short[] ids = new short[count];
                short[] extras = new short[count];
                short[] values = new short[count];
                short[] masks = new short[count];
                byte[] styles = new byte[count];
                StringBuffer[] texts = new StringBuffer[count];
                for (int n = 0; n < count; n++) {
                    faces[n] = script.questFlags[game.viewY];
                    icons[n] = script.titles[game.moveDir];
                    game.viewY++;
                    game.moveDir++;
                    if (script.questFlags[game.viewY++] == 1) {
                        ids[n] = script.titles[game.moveDir];
                        game.moveDir++;
                        extras[n] = script.titles[game.moveDir];
                        game.moveDir++;
                        // An id of 0 stands for the current map, and the extra is then converted
                        // through loadItem with mode 3.
                        if (ids[n] == 0) {
                            ids[n] = (short) game.currentIndex;
                            extras[n] = (short) game.mapData.loadItem(extras[n], 3);
                        }
                        values[n] = script.titles[game.moveDir];
                        game.moveDir++;
                        masks[n] = script.titles[game.moveDir];
                        game.moveDir++;
                        styles[n] = script.questFlags[game.viewY++];
                    }
                    // The text is the StringBuffer held in the script, shared rather than copied.
                    texts[n] = new StringBuffer();
                    texts[n] = script.notes[game.encounterRate];
                    game.encounterRate++;
                }

                fillDialog(kind, waiting, count, faces, icons, ids, extras, values, masks, styles, texts);
                // Restarts the idle count, so leader keys stay inactive for four calls after the
                // dialog closes.
                game.shakeDir = 0;
                break;
            }

            case 1: {
                // Operands: removeAfter and removeSource bytes, map and unit shorts, an animation
                // type byte, an animation id short and an event type byte.
                byte removeAfter = script.questFlags[game.viewY];
                game.viewY++;
                byte removeSource = script.questFlags[game.viewY];
                game.viewY++;
                int mapId = script.titles[game.moveDir];
                game.moveDir++;
                short unit = script.titles[game.moveDir];
                game.moveDir++;
                byte animType = script.questFlags[game.viewY];
                game.viewY++;
                short animId = script.titles[game.moveDir];
                game.moveDir++;
                byte eventType = script.questFlags[game.viewY++];
                boolean local = false;
                // For adjacency triggers the map and unit become the current map and the object
                // found while triggering. For charm triggers they become the object tryUseItem
                // found; its stored ids are consumed and local keeps the change out of itemList.
                if (script.leftNpc >= 0) {
                    mapId = game.currentIndex;
                    unit = script.configSlotCount;
                } else if (script.bitRow >= 0) {
                    mapId = game.currentIndex;
                    unit = script.configSlotCount;
                } else if (script.bitCol >= 0) {
                    mapId = game.currentIndex;
                    unit = script.configSlotCount;
                } else if (script.slotMax >= 0) {
                    mapId = game.currentIndex;
                    unit = game.kindShort;
                    game.kindShort = -1;
                    game.kindByte = -1;
                    local = true;
                }
                setObjectAnim(removeAfter, removeSource, mapId, unit, animType, animId, eventType, local);
                break;
            }

            case 2: {
                // Operands: removeAfter and removeSource bytes, a target npc, an animation type
                // byte, an animation id short and an event type byte.
                byte removeAfter = script.questFlags[game.viewY];
                game.viewY++;
                byte removeSource = script.questFlags[game.viewY];
                game.viewY++;
                short target = script.titles[game.moveDir];
                game.moveDir++;
                byte animType = script.questFlags[game.viewY];
                game.viewY++;
                short animId = script.titles[game.moveDir];
                game.moveDir++;
                byte eventType = script.questFlags[game.viewY++];
                // handleNpcAction runs on the target before its animation changes.
                game.handleNpcAction(target);
                setUnitState(removeAfter, removeSource, target, animType, animId, eventType);
                break;
            }

            case 3: {
                // Operands, in order: controller, target, map and anchor shorts, an axis byte, a
                // speed short, three step bytes, three coordinate shorts and a follow byte.
                short controller = script.titles[game.moveDir];
                game.moveDir++;
                short target = script.titles[game.moveDir];
                game.moveDir++;
                short map = script.titles[game.moveDir];
                game.moveDir++;
                short anchor = script.titles[game.moveDir];
                game.moveDir++;
                byte axis = script.questFlags[game.viewY];
                game.viewY++;
                short speed = script.titles[game.moveDir];
                game.moveDir++;
                byte stepX = script.questFlags[game.viewY];
                game.viewY++;
                byte stepY = script.questFlags[game.viewY];
                game.viewY++;
                byte stepZ = script.questFlags[game.viewY];
                game.viewY++;
                short x = script.titles[game.moveDir];
                game.moveDir++;
                short y = script.titles[game.moveDir];
                game.moveDir++;
                short z = script.titles[game.moveDir];
                game.moveDir++;
                // issueOrder returns false for the camera orders of axis 1 and 2, and the script
                // then pauses on them.
                if (!issueOrder(controller, target, map, anchor, axis, speed, stepX, stepY, stepZ, x, y, z,
                        script.questFlags[game.viewY++]))
                    ret = -2;
                break;
            }

            case 4: {
                DialogState dialog = game.petData;
                // Acts only while the dialog is open: the first press completes the text being
                // revealed, and only the next one moves the selection back and restarts the
                // reveal.
                if (dialog.game.dialogId == 403) {
                    if (dialog.cursor < dialog.cursorMax) {
                        dialog.cursor = dialog.cursorMax;
                        break;
                    }
                    dialog.selected--;
                    dialog.cursor = 0;
                    dialog.refresh();
                }
                break;
            }

            case 5: {
                // Mirror of op 4 that moves the selection forward.
                DialogState dialog = game.petData;
                if (dialog.game.dialogId == 403) {
                    if (dialog.cursor < dialog.cursorMax) {
                        dialog.cursor = dialog.cursorMax;
                        break;
                    }
                    dialog.selected++;
                    dialog.cursor = 0;
                    dialog.refresh();
                }
                break;
            }

            case 6:
                // Ops 6 and 7 only turn the dialog page and read no operands.
                game.petData.prevPage();
                break;

            case 7:
                game.petData.nextPage();
                break;

            case 8:
                // Queues the script chosen in the dialog and pauses this one; the queue is first
                // in, first out, so the chosen script runs after the rest of this one.
                enqueue(game.petData.selectedIndex());
                ret = -2;
                break;

            case 9: {
                // Operands: a preview byte, a unit count, then per unit kind and side bytes and id
                // and level shorts.
                boolean preview = script.questFlags[game.viewY++] == 1;
                short count = script.titles[game.moveDir];
                game.moveDir++;
                int[] kinds = new int[count];
                int[] sides = new int[count];
                int[] ids = new int[count];
                int[] levels = new int[count];
                for (int n = 0; n < count; n++) {
                    kinds[n] = script.questFlags[game.viewY];
                    game.viewY++;
                    sides[n] = script.questFlags[game.viewY];
                    game.viewY++;
                    ids[n] = script.titles[game.moveDir];
                    game.moveDir++;
                    levels[n] = script.titles[game.moveDir];
                    game.moveDir++;
                }

                // Script battles pass slot -1 and never allow escape.
                startBattle(-1, kinds, sides, ids, levels, false, preview);
                break;
            }

            case 10: {
                // Consumes a count and then one byte and one short per entry without acting on
                // them, keeping both cursors aligned.
                short count = script.titles[game.moveDir];
                game.moveDir++;
                for (int n = 0; n < count; n++) {
                    game.viewY++;
                    game.moveDir++;
                }

                break;
            }

            case 11: {
                // Pauses and sets a camera target that centres the lead: a lead at x 200 and 32
                // wide on a 240-wide screen gives targetIndex 200 + 16 - 120 = 96.
                ret = -2;
                game.skillIndex = -1;
                game.autoMode = true;
                short lead = game.mapData.getPartyId(0);
                game.targetIndex = game.mapData.posX[lead] + (game.mapData.getWidthOf(game, lead) >> 1)
                        - (game.screenWidth >> 1);
                game.attackerIndex = game.mapData.posY[lead] + (game.mapData.getHeightOf(game, lead) >> 1)
                        - (game.screenHeight >> 1);
                game.comboIndex = game.mapData.posZ[lead];
                // comboCount 6 with comboIndex set to the lead's z; dialogId 414 follows.
                game.comboCount = 6;
                game.dialogId = 414;
                break;
            }

            case 13: {
                // Operands: a count and that many shorts, stored as the active list before the
                // menu opens.
                short count = script.titles[game.moveDir];
                game.activeList = new int[count];
                game.moveDir++;
                for (int n = 0; n < count; n++) {
                    game.activeList[n] = script.titles[game.moveDir];
                    game.moveDir++;
                }

                game.isShop = true;
                // The repaint and serviceRepaints below draw the screen with isShop set before the
                // slower loading work.
                game.gridCellW = 1;
                ((Canvas) loop.canvas).repaint();
                ((Canvas) loop.canvas).serviceRepaints();
                ResourceLoader loader = new ResourceLoader(game);
                // Collects the resource ids to load: every non-zero code in menu.indexA, plus
                // three npcData ids for each occupied party slot.
                int codeCount = game.menu.indexA.length;
                for (int n = 0; n < codeCount; n++) {
                    if (game.menu.indexA[n] != 0)
                        loader.addUniqueId(game.menu.indexA[n]);
                }
                for (int n = 0; n < game.battle.partySize; n++) {
                    int slot;
                    if ((slot = game.battle.slotUnit[n]) >= 0) {
                        loader.addUniqueId(game.npcData.xs[slot]);
                        loader.addUniqueId(game.npcData.ys[slot]);
                        loader.addUniqueId(game.npcData.orders[slot]);
                    }
                }

                // Loads those resources and reloads images before entering the menu with the
                // active list.
                loader.loadOrzDetail(false);
                loader.reloadImages();
                game.enterMenu(game.activeList);
                break;
            }

            case 14:
                // Only switches screenState to 600 and sets gridCellW to 1.
                game.screenState = 600;
                game.gridCellW = 1;
                break;

            case 15: {                        //获得物品
                // Operands: source byte, group chance and range ints, a guaranteed-count byte, one
                // skipped byte, an item count, then per item a random-amount byte, an item id
                // short and amount and item chance ints.
                byte source = script.questFlags[game.viewY];
                game.viewY++;
                int chance = script.achievements[game.moveSteps];
                game.moveSteps++;
                int range = script.achievements[game.moveSteps];
                game.moveSteps++;
                byte guaranteed = script.questFlags[game.viewY];
                game.viewY++;
                game.viewY++;
                short count = script.titles[game.moveDir];
                game.moveDir++;
                // One group roll decides whether unforced items may drop at all; each of them then
                // needs its own roll of itemChance over 1000000.
                boolean groupHit = game.canHit(chance, range);
                int given = 0;
                for (int n = 0; n < count; n++) {
                    byte randomAmount = script.questFlags[game.viewY];
                    game.viewY++;
                    short itemId = script.titles[game.moveDir];
                    game.moveDir++;
                    int amount = script.achievements[game.moveSteps];
                    game.moveSteps++;
                    int itemChance = script.achievements[game.moveSteps];
                    game.moveSteps++;
                    int forced = 0;
                    // Forces the item when the items left are no more than the guaranteed drops
                    // still owed: 3 items with 1 guaranteed and none given forces only the last.
                    if (guaranteed - given > 0 && count - n <= guaranteed - given)
                        forced = 1;
                    if (forced != 0 || groupHit) {
                        boolean itemHit = game.canHit(itemChance, 1000000);
                        if (forced != 0 || itemHit) {
                            given++;
                            // A random amount is drawn by randomInt with the stored amount as its
                            // bound and raised to at least 1.
                            if (randomAmount == 1)
                                amount = Math.max(1, game.randomInt(amount));
                            // Items are granted at the lead's x and y with the source byte passed
                            // through.
                            game.grantItem(game.mapData.posX[game.mapData.getPartyId(0)],
                                    game.mapData.posY[game.mapData.getPartyId(0)], itemId, amount, source);
                        }
                    }
                }

                break;
            }

            case 16: {
                // Operands: a count, then per entry an effect id short, a value int and a chance
                // short rolled over 1000; only entries that hit add their value.
                short count = script.titles[game.moveDir];
                game.moveDir++;
                for (int n = 0; n < count; n++) {
                    short effectId = script.titles[game.moveDir];
                    game.moveDir++;
                    int value = script.achievements[game.moveSteps];
                    game.moveSteps++;
                    short chance = script.titles[game.moveDir];
                    game.moveDir++;
                    if (game.canHit(chance, 1000))
                        game.addEffectValue(effectId, value);
                }

                break;
            }

            case 17:
                // Skips one byte and one text without acting.
                game.viewY++;
                game.encounterRate++;
                break;

            case 18: {
                // Operands: npc and item shorts and a flag byte; when the flag is 1 seven custom
                // value shorts follow, otherwise all seven values stay 0.
                short npc = script.titles[game.moveDir];
                game.moveDir++;
                short item = script.titles[game.moveDir];
                game.moveDir++;
                byte hasValues = script.questFlags[game.viewY];
                game.viewY++;
                boolean custom = hasValues == 1;
                int[] values = new int[7];
                if (custom) {
                    for (int n = 0; n < values.length; n++) {
                        values[n] = script.titles[game.moveDir];
                        game.moveDir++;
                    }
                }
                // handleNpcAction runs on the npc before it is added.
                game.handleNpcAction(npc);
                game.addMemberAtLevel(npc, item, custom, values);
                break;
            }

            case 19: {
                // Operands: an npc short and a clear byte; handleNpcAction runs first, row cells
                // are cleared only when the byte is 1, and the member is saved before removal.
                short npc = script.titles[game.moveDir];
                game.moveDir++;
                game.handleNpcAction(npc);
                byte clear = script.questFlags[game.viewY];
                game.viewY++;
                if (clear == 1)
                    game.clearRowCells(npc);
                game.saveNpc(npc);
                game.removeNpc(npc);
                break;
            }

            case 20: {
                // Operands: a count and that many feature codes.
                short count = script.titles[game.moveDir];
                game.moveDir++;
                int fade = 0;
                for (int n = 0; n < count; n++) {
                    short feature;
                    // Codes 0, 1 and 6 request a fade, which pauses the script once all codes are
                    // read.
                    if ((feature = script.titles[game.moveDir]) == 0 || feature == 1 || feature == 6)
                        fade = 1;
                    // Code 11 clears feature 3 instead of setting entry 11; every other code sets
                    // its own entry.
                    if (feature == 11)
                        game.featureFlags[3] = false;
                    else
                        game.featureFlags[feature] = true;
                    game.moveDir++;
                }

                // Load stage goes back to 0 whatever codes were given.
                game.loadStage = 0;
                // Features 0 and 1 are made exclusive through the transition helper's game, each
                // switching the other off.
                if (game.featureFlags[0]) {
                    TransitionEffects effects = game.questData;
                    effects.game.featureFlags[0] = true;
                    effects.game.featureFlags[1] = false;
                    effects.game.loadStage = 0;
                }
                if (game.featureFlags[1]) {
                    TransitionEffects effects = game.questData;
                    effects.game.featureFlags[0] = false;
                    effects.game.featureFlags[1] = true;
                    effects.game.loadStage = 0;
                }
                // Feature 7 switches features 4 and 8 off.
                if (game.featureFlags[7]) {
                    game.featureFlags[4] = false;
                    game.featureFlags[8] = false;
                }
                if (fade != 0) {
                    game.questData.fading = true;
                    ret = -2;
                    break;
                }
                game.questData.fading = false;
                break;
            }

            case 21:                          //等待
                // Pauses for the given number of milliseconds from now; waitUntil is the deadline,
                // and checkTriggers tests waitTime before counting idle calls.
                game.waitTime = script.titles[game.moveDir];
                game.waitUntil = System.currentTimeMillis() + game.waitTime;
                game.moveDir++;
                ret = -2;
                break;

            case 22:
                // Op 22 opens the menu with no active list.
                game.enterMenu(null);
                break;

            case 23:
                // Switches to screenState 900 with the hover row at 0 and menuBack set.
                game.screenState = 900;
                game.hoverRow = 0;
                game.menuBack = true;
                break;

            case 24: {
                // Operands: npc and skill shorts; op 24 links with mode 1, while op 28 links with
                // mode 0 and also applies the skill's key effect.
                short npc = script.titles[game.moveDir];
                game.moveDir++;
                short skill = script.titles[game.moveDir];
                game.moveDir++;
                game.setLinkedSkill(npc, skill, 1);
                break;
            }

            case 25: {                        //打开网址
                // Asks the platform to open the next text as a URL; a ConnectionNotFoundException
                // is only printed.
                StringBuffer url = script.notes[game.encounterRate];
                try {
                    ((MIDlet) loop.canvas.midlet).platformRequest(url.toString());
                } catch (ConnectionNotFoundException cnfex) {
                    cnfex.printStackTrace();
                }
                // The text cursor advances whether or not the request worked.
                game.encounterRate++;
                break;
            }

            case 26: {
                // Clears the active flag of the first member slot holding this npc, so moveUnit no
                // longer walks it along the path.
                short npc = script.titles[game.moveDir];
                game.moveDir++;
                for (int n = 0; n < game.npcIds.length; n++) {
                    if (game.npcIds[n] == npc) {
                        game.flagArray[n] = false;
                        break;
                    }
                }

                game.handleNpcAction(npc);
                break;
            }

            case 27: {
                // Sets the active flag again and drops the recorded follow paths, so they are
                // rebuilt from empty.
                short npc = script.titles[game.moveDir];
                game.moveDir++;
                for (int n = 0; n < game.npcIds.length; n++) {
                    if (game.npcIds[n] == npc) {
                        game.flagArray[n] = true;
                        game.tripleTable = null;
                        break;
                    }
                }

                game.handleNpcAction(npc);
                break;
            }

            case 28: {
                // Same operands as op 24.
                short npc = script.titles[game.moveDir];
                game.moveDir++;
                short skill = script.titles[game.moveDir];
                game.moveDir++;
                game.setLinkedSkill(npc, skill, 0);
                game.applyKeyEffect(npc, game.skills[skill], 1);
                break;
            }

            case 29: {                        //对话气泡
                short width = 0;
                short height = 0;
                byte align = 0;
                // Operands: a duration int, centered and sized bytes; when sized is 1, width and
                // height shorts and an align byte follow, with -1 meaning the full screen size.
                // The text is the next note.
                int duration = script.achievements[game.moveSteps++];
                byte centered = script.questFlags[game.viewY++];
                byte sized;
                if ((sized = script.questFlags[game.viewY++]) == 1) {
                    width = script.titles[game.moveDir++];
                    height = script.titles[game.moveDir++];
                    align = script.questFlags[game.viewY++];
                }
                StringBuffer text = script.notes[game.encounterRate++];
                game.dialogId = 415;
                game.scoreActive = centered == 1;
                game.scoreBonus = duration;
                game.scoreKind = sized;
                // Width and height stay 0 when unsized and are then replaced by the screen size
                // below.
                if (width == -1)
                    game.bubbleWidth = (short) game.screenWidth;
                else
                    game.bubbleWidth = width;
                if (height == -1)
                    game.bubbleHeight = (short) game.screenHeight;
                else
                    game.bubbleHeight = height;
                game.bubbleText = text;
                game.scoreValue = 2;
                game.mode = 0;
                // align 0 puts the box at the top, 1 in the middle and 2 at the bottom, each
                // centred horizontally, with bubbleTextY at the box bottom; other align values
                // keep the previous position.
                if (sized == 1) {
                    if (align == 0) {
                        game.bubbleX = (short) (game.screenWidth - game.bubbleWidth >> 1);
                        game.bubbleY = 0;
                        game.bubbleTextY = game.bubbleHeight;
                    } else if (align == 1) {
                        game.bubbleX = (short) (game.screenWidth - game.bubbleWidth >> 1);
                        game.bubbleY = (short) (game.screenHeight - game.bubbleHeight >> 1);
                        game.bubbleTextY = (short) (game.bubbleY + game.bubbleHeight);
                    } else if (align == 2) {
                        game.bubbleX = (short) (game.screenWidth - game.bubbleWidth >> 1);
                        game.bubbleY = (short) (game.screenHeight - game.bubbleHeight);
                        game.bubbleTextY = (short) game.screenHeight;
                    }
                } else {
                    // Unsized bubbles cover the whole screen.
                    game.bubbleX = 0;
                    game.bubbleY = 0;
                    game.bubbleWidth = (short) game.screenWidth;
                    game.bubbleHeight = (short) game.screenHeight;
                    game.bubbleTextY = (short) game.screenHeight;
                }
                String message = game.bubbleText.toString();
                // Text is wrapped 20 pixels narrower than the box, which fills lineCount.
                game.wrapText(message, game.bubbleWidth - 20);
                // A box 100 high with 3 lines of 16 holds a 48-pixel block starting 26 below the
                // box top; a block taller than the box starts half the overflow below the top
                // instead.
                if (centered == 1) {
                    if (game.bubbleHeight > game.lineHeight * game.lineCount) {
                        game.bubbleTextY = (short) (game.bubbleY
                                + (game.bubbleHeight - game.lineHeight * game.lineCount >> 1));
                        break;
                    }
                    game.bubbleTextY = (short) (game.bubbleY
                            + (game.lineHeight * game.lineCount - game.bubbleHeight >> 1));
                }
                break;
            }

            case 30: {
                // Operands: an isItem byte, then reward id and count shorts.
                byte isItem = script.questFlags[game.viewY++];
                short rewardId = script.titles[game.moveDir++];
                short rewardCount = script.titles[game.moveDir++];
                game.logEnabled = true;
                // The first script to log a reward owns the log: logCount keeps its queued id, and
                // later entries are appended only while that script runs.
                if (game.logCount == -1)
                    game.logCount = i;
                // The first entry creates one-element tables; reward flags in codeBytes start at
                // 0.
                if (game.codeTable == null) {
                    game.codeTable = new short[1];
                    game.codeBuffer = new short[1];
                    game.codeBytes = new byte[1];
                    // Items are converted through loadItem with mode 3; other rewards keep their
                    // raw id.
                    if (isItem == 1)                   //物品
                        game.codeTable[0] = (short) game.mapData.loadItem(rewardId, 3);
                    else
                        game.codeTable[0] = rewardId;
                    game.codeBuffer[0] = rewardCount;
                    game.codeBytes[0] = 0;
                } else if (game.logCount == i) {
                    // Grows all three tables by one, copying the old entries, and writes the new
                    // reward at the end.
                    int oldLength = game.codeTable.length;
                    short[] savedTable = new short[oldLength];
                    short[] savedBuffer = new short[oldLength];
                    byte[] savedBytes = new byte[oldLength];
                    for (int n = 0; n < oldLength; n++) {
                        savedTable[n] = game.codeTable[n];
                        savedBuffer[n] = game.codeBuffer[n];
                        savedBytes[n] = game.codeBytes[n];
                    }

                    game.codeTable = null;
                    game.codeTable = new short[oldLength + 1];
                    game.codeBuffer = null;
                    game.codeBuffer = new short[oldLength + 1];
                    game.codeBytes = null;
                    game.codeBytes = new byte[oldLength + 1];
                    for (int n = 0; n < oldLength; n++) {
                        game.codeTable[n] = savedTable[n];
                        game.codeBuffer[n] = savedBuffer[n];
                        game.codeBytes[n] = savedBytes[n];
                    }

                    if (isItem == 1)
                        game.codeTable[oldLength] = (short) game.mapData.loadItem(rewardId, 3);
                    else
                        game.codeTable[oldLength] = rewardId;
                    game.codeBuffer[oldLength] = rewardCount;
                    game.codeBytes[oldLength] = 0;
                }
                break;
            }

            case 31: {
                byte enabled;
                // When enabled, four shorts and one int are read and codeReady is set; otherwise
                // only the byte is read and all five values are zeroed.
                if ((enabled = script.questFlags[game.viewY++]) == 1) {
                    game.codeReady = true;
                    game.codeX = script.titles[game.moveDir++];
                    game.codeY = script.titles[game.moveDir++];
                    game.codeZ = script.titles[game.moveDir++];
                    game.codeW = script.titles[game.moveDir++];
                    game.codeV = script.achievements[game.moveSteps++];
                    break;
                }
                game.codeReady = false;
                game.codeX = 0;
                game.codeY = 0;
                game.codeZ = 0;
                game.codeW = 0;
                game.codeV = 0;
                break;
            }

            case 32: {
                // Renames the npc to the next text.
                short npc = script.titles[game.moveDir++];
                String label = script.notes[game.encounterRate++].toString();
                game.npcData.names[npc] = label;
                break;
            }

            // Unknown codes read no operands.
            default:
                break;
            }
            // viewX advances even past an op that paused the script, so a resumed script starts at
            // the next op.
            game.viewX++;
        }
        // Only a script that ran its last op is finished and dequeued.
        if (game.viewX >= script.codes.length)
            onFinished(i);
        return ret;
    }

    /**
     * Appends i to the circular queue in tileMap, whose head is mapY and count mapX.
     */
    private void enqueue(int i) {
        // First use allocates tileCount slots and resets head and count.
        if (game.tileMap == null) {
            game.tileMap = new short[game.tileCount];
            game.mapY = 0;
            game.mapX = 0;
        }
        int j = game.tileMap.length;
        // A full queue grows by tileCount and is unrolled so the head lands at 0: length 4, head 2
        // and count 4 copy slots 2, 3, 0, 1 into a length-8 array, and i then goes to slot 4.
        if (game.mapX >= j) {
            short[] grown = new short[game.tileCount + j];
            int l = 0;
            for (int n = game.mapY; n < j; n++) {
                grown[l] = game.tileMap[n];
                l++;
            }

            for (int n = 0; n < game.mapY; n++) {
                grown[l] = game.tileMap[n];
                l++;
            }

            game.mapY = 0;
            game.tileMap = grown;
            j = game.tileMap.length;
        }
        // The tail slot is head plus count, wrapped by the length.
        int k = (game.mapY + game.mapX) % j;
        game.tileMap[k] = (short) i;
        game.mapX++;
    }

    /**
     * Moves unit by direction times step or to an absolute point, after checkCollision has clipped
     * the request, and returns whether any step component survived. The lead also drags its
     * followers and may take poison damage, and every move is logged through queueCommand with
     * mapId and count.
     */
    public final boolean moveUnit(int mapId, int unit, int count, int dirX, int dirY, int dirZ, int x, int y, int z,
            boolean collide, byte follow) {
        boolean moved = false;
        // step holds the clipped [dirX, dirY, dirZ, stepX, stepY, stepZ].
        int[] step = checkCollision(unit, dirX, dirY, dirZ, x, y, z, collide);
        int relative = 0;
        // relative is set when any direction component is non-zero; otherwise the steps are an
        // absolute point.
        for (int n = 0; n < 6; n++) {
            if (step[n] != 0 && n < 3) {
                relative = 1;
            }
        }
        for (int n = 3; n < 6; n++) {
            if (step[n] != 0) {
                moved = true;
                // Kind 3 units face their direction: negative x gives 4, positive 6, negative y 2,
                // positive y 8; on a diagonal the y facing is written last and wins.
                if (relative != 0 && game.mapData.kinds[unit] == 3) {
                    short anim = (short) unit;
                    if (n == 3) {
                        if (step[0] < 0) {
                            game.mapData.facing[anim] = 4;
                        } else if (step[0] > 0) {
                            game.mapData.facing[anim] = 6;
                        }
                    } else if (n == 4) {
                        if (step[1] < 0) {
                            game.mapData.facing[anim] = 2;
                        } else if (step[1] > 0) {
                            game.mapData.facing[anim] = 8;
                        }
                    }
                }
            }
        }
        update: {
            if (relative != 0) {
                // Relative moves add direction times step on each axis.
                game.mapData.posX[unit] += step[0] * step[3];
                game.mapData.posY[unit] += step[1] * step[4];
                game.mapData.posZ[unit] += step[2] * step[5];
                int dx = step[0] * step[3];
                int dy = step[1] * step[4];
                if (game.mapData.party[0] == unit) {
                    // With forceStop set, followers are stacked on the lead instead of walking its
                    // path, and the poison check is skipped.
                    if (game.forceStop) {
                        short lead = game.mapData.party[0];
                        updateFormation(lead, game.mapData.posX[lead], game.mapData.posY[lead], game.mapData.posZ[lead]);
                    } else {
                        // Step length feeds the lead's counter for the poison check below.
                        if (dx != 0) {
                            game.stepCounters[0] += Math.abs(dx);
                        } else if (dy != 0) {
                            game.stepCounters[0] += Math.abs(dy);
                        }
                        // The path history is created on first use with one table per follower
                        // slot.
                        if (game.tripleTable == null) {
                            game.tripleTable = new short[game.battle.partySize - 1][game.weightShort][5];
                        }
                        // A move shorter than 5 pixels on its axis skips the followers and the
                        // poison check.
                        if (dx != 0 && Math.abs(dx) < 5 || dy != 0 && Math.abs(dy) < 5) {
                            break update;
                        }
                        // Followers trail along recorded paths: the lead's position goes into
                        // history slot 0, and each active follower m takes the oldest entry of
                        // slot m - 1 and records itself in slot m for the one behind it.
                        if (game.npcCount > 1) {
                            recordPath(0, unit);
                            for (int m = 1; m < game.npcCount; m++) {
                                if (game.flagArray[m]) {
                                    int npc = game.npcIds[m];
                                    short prev = game.mapData.party[m - 1];
                                    short cur = game.mapData.party[m];
                                    // Once a follower is within 24 pixels (Manhattan) of the
                                    // member ahead, it and every later follower stay put for this
                                    // move.
                                    if (Math.abs(game.mapData.posX[prev] - game.mapData.posX[cur])
                                            + Math.abs(game.mapData.posY[prev] - game.mapData.posY[cur]) < 24) {
                                        break;
                                    }
                                    if (dx != 0) {
                                        game.stepCounters[m] += Math.abs(dx);
                                    } else if (dy != 0) {
                                        game.stepCounters[m] += Math.abs(dy);
                                    }
                                    int n = 0;
                                    // Finds the first used entry, or the last index if none is
                                    // used.
                                    while (n < game.tripleTable[m - 1].length - 1 && game.tripleTable[m - 1][n][0] == 0) {
                                        if (n < game.tripleTable[m - 1].length) {
                                            n++;
                                        }
                                    }
                                    // An entry at (0, 0) means no history yet and ends the whole
                                    // update, poison check included.
                                    if (game.tripleTable[m - 1][n][1] == 0 && game.tripleTable[m - 1][n][2] == 0) {
                                        break update;
                                    }
                                    // The follower takes the recorded position and facing; entries
                                    // are not removed here, so it keeps that spot until the
                                    // history fills and starts shifting.
                                    game.mapData.posX[cur] = game.tripleTable[m - 1][n][1];
                                    game.mapData.posY[cur] = game.tripleTable[m - 1][n][2];
                                    game.mapData.posZ[cur] = game.tripleTable[m - 1][n][3];
                                    game.mapData.facing[cur] = (byte) game.tripleTable[m - 1][n][4];
                                    // Picks the follower's walking animation for its new facing
                                    // from the same four npcData arrays the lead uses on foot.
                                    if (game.mapData.facing[cur] == 2) {
                                        setUnitState(0, 0, npc, 3, game.npcData.spriteIds[npc], (byte) 0);
                                    } else if (game.mapData.facing[cur] == 4) {
                                        setUnitState(0, 0, npc, 3, game.npcData.lifetimes[npc], (byte) 0);
                                    } else if (game.mapData.facing[cur] == 6) {
                                        setUnitState(0, 0, npc, 3, game.npcData.mapIds[npc], (byte) 0);
                                    } else if (game.mapData.facing[cur] == 8) {
                                        setUnitState(0, 0, npc, 3, game.npcData.levels[npc], (byte) 0);
                                    }
                                    recordPath(m, cur);
                                }
                            }
                        }
                    }
                    // 中毒状态下行走扣血
                    for (int m = 0; m < game.battle.partySize; m++) {
                        // A member whose slot modifier 5 is negative is hurt each time its counter
                        // passes 60: -100, -150 and -200 deal up to 20, 35 and 50, capped at HP
                        // minus 1 so it stays at 1 or more; HP 15 at -150 loses 14.
                        if (game.battle.slotUnit[m] >= 0 && game.battle.slotMods[m][5] < 0 && game.stepCounters[m] > 60) {
                            game.stepCounters[m] = 0;
                            int damage = 0;
                            if (game.battle.slotMods[m][5] == -100) {
                                damage = -Math.min(game.battle.slotValues[m][GameScreen.hpIndex] - 1, 20);
                            } else if (game.battle.slotMods[m][5] == -150) {
                                damage = -Math.min(game.battle.slotValues[m][GameScreen.hpIndex] - 1, 35);
                            } else if (game.battle.slotMods[m][5] == -200) {
                                damage = -Math.min(game.battle.slotValues[m][GameScreen.hpIndex] - 1, 50);
                            }
                            // Other negative modifiers, and members already at 1 HP, deal nothing.
                            if (damage != 0) {
                                game.adjustValue(m, GameScreen.hpIndex, damage, false);
                                short textX = game.mapData.posX[game.mapData.party[m]];
                                short textY = game.mapData.posY[game.mapData.party[m]];
                                // Shows a fixed label with the damage at the member's position in
                                // colour 16773120 (0xFFF000).
                                game.showFloatingText(new StringBuffer().append("\u4e2d\u6bd2 ").append(damage).toString(),
                                        16773120, textX, textY);
                            }
                        }
                    }
                }
            } else {
                // Absolute moves place the unit at the clipped point, which checkCollision turned
                // from a centre into a top-left corner.
                game.mapData.posX[unit] = (short) step[3];
                game.mapData.posY[unit] = (short) step[4];
                game.mapData.posZ[unit] = (short) step[5];
                // Stacks the followers when the unit is the lead.
                updateFormation(unit, step[3], step[4], step[5]);
            }
        }
        // follow 1 keeps the camera on the unit; an absolute jump also triggers notifyChanged(-1).
        if (follow == 1) {
            if (unit == game.mapData.party[0]) {
                game.centerView(true, 0, 0);
            } else {
                game.centerView(false, game.mapData.posX[unit], game.mapData.posY[unit]);
            }
            if (relative == 0) {
                game.questHandler.notifyChanged(-1);
            }
        }
        // Every move notifies the unit, then logs a visible record with the new position, state
        // and level -1.
        game.questHandler.notifyChanged(unit);
        ItemRecord record;
        (record = new ItemRecord()).rowIndex = (short) mapId;
        record.columnIndex = (short) unit;
        record.state = -1;
        record.level = -1;
        record.visible = true;
        record.count = (short) count;
        record.startIndex = game.mapData.posX[unit];
        record.endIndex = game.mapData.posY[unit];
        record.sizeSlot = game.mapData.posZ[unit];
        queueCommand(record);
        return moved;
    }

    /**
     * Executes a movement order. After axis the parameters are, as op 3 and handleLeaderKeys pass
     * them, speed, three step components, three coordinates and the follow flag. Axis 0 moves or
     * teleports a unit, loading another map when needed, and returns true; axes 1 and 2 set a
     * camera target and return false; any other axis does nothing and returns true.
     */
    private boolean issueOrder(int controller, int target, int map, int anchor, int axis, int ref, int primary,
            int secondary, int mode, int workerId, int usageId, int sideCode, byte pushDown) {
        boolean flag = true;
        int centerOnly = 0;
        if (axis == 0) {
            int mapLoaded = 0;
            //非当前地图
            if (game.currentIndex != map && map != 0 && map != -1) {
                // For a unit that is neither -1 nor the active leader, the order only saves its
                // new position on that map and ends without moving anything here.
                if (target != game.npcIds[game.craftIndex] && target != -1) {
                    System.out.println("\u975e\u7b2c\u4e00\u4e3b\u89d2\u6362\u5730\u56fe");
                    int item = game.mapData.loadItem(target, 3);
                    if (game.savePosition(item, map, workerId, usageId, sideCode, true)) {
                        System.out.println("\u4fdd\u5b58\u8be5\u4fe1\u606f\u6210\u529f");
                    } else {
                        System.out.println("\u4e0d\u4fdd\u5b58\u8be5\u4fe1\u606f");
                    }
                    return true;
                }
                // mapChanged makes onFinished skip the one-shot mark for the script that changed
                // maps.
                game.mapChanged = true;
                mapLoaded = 1;
                game.dialogId = 413;          //载入地图提示
                ResourceLoader loader = new ResourceLoader(game);
                loader.clearLoadedFlags();
                // Loading order: header, transition flags, a paint showing the prompt, tips,
                // events, map data, resource details, images.
                loader.readMapHeader("" + map);
                TransitionEffects effects = game.questData;
                effects.game.featureFlags[9] = true;
                effects.game.featureFlags[10] = false;
                effects.game.loadStage = 8;
                ((Canvas) loop.canvas).repaint();
                ((Canvas) loop.canvas).serviceRepaints();
                loader.loadTips();
                // Stage types 6 and 7 also release unloaded tiles and run System.gc before the
                // events and map load.
                if (game.stageType == 6 || game.stageType == 7) {
                    loader.releaseUnloadedTiles();
                    System.gc();
                }
                loader.loadEvents(map);              //加载事件
                loader.loadMap("" + map);            //加载地图数据
                loader.loadOrzDetail(true);
                System.gc();
                loader.reloadImages();
            }
            // For controller 0, target -2 moves only the camera, -1 means the lead, and any other
            // value is an id converted through loadItem mode 3.
            if (controller == 0) {
                if (target == -2)
                    centerOnly = 1;
                else if (target == -1)
                    target = game.mapData.party[0];
                else
                    target = game.mapData.loadItem(target, 3);
            }
            // After a map load only anchors above -1 apply. The point becomes the anchor's
            // position plus offset times step, and the steps are zeroed so moveUnit treats it as
            // absolute: anchor x 100, offset 2 and step 8 give 116. An unresolved anchor ends the
            // order.
            if (mapLoaded == 0 && anchor != -2 || mapLoaded != 0 && anchor > -1) {
                int anchorIndex;
                if ((anchorIndex = resolveTarget(map, anchor)) == -1)
                    return true;
                workerId = game.mapData.posX[anchorIndex] + workerId * primary;
                usageId = game.mapData.posY[anchorIndex] + usageId * secondary;
                sideCode = game.mapData.posZ[anchorIndex] + sideCode * mode;
                primary = 0;
                secondary = 0;
                mode = 0;
            }
            // A camera-only order centres the view on the point and moves no unit.
            if (centerOnly != 0) {
                game.centerView(false, workerId, usageId);
            } else {
                // Controller 0 logs the move under the current map; the map argument fills
                // moveUnit's count slot.
                int owner = controller;
                if (controller == 0)
                    owner = game.currentIndex;
                moveUnit(owner, target, map, primary, secondary, mode, workerId, usageId, sideCode, true, pushDown);
            }
            // After a load with a HUD present, the view is centred on the lead and the HUD is
            // rebuilt before the map is shown.
            if (mapLoaded != 0 && game.hud != null) {
                // With forceStop set the target is raised 9 pixels.
                if (game.forceStop)
                    game.mapData.posY[target] -= 9;

                game.centerView(true, 0, 0);

                // Some stage types collect garbage first, and types 2, 3, 9, 10 and 12 reset the
                // HUD twice.
                if (game.stageType == 2 || game.stageType == 3 || game.stageType == 10 || game.stageType == 9
                        || game.stageType == 12 || game.stageType == 6 || game.stageType == 7 || game.stageType == 8)
                    System.gc();
                game.hud.reset();
                if (game.stageType == 2 || game.stageType == 3 || game.stageType == 10 || game.stageType == 9
                        || game.stageType == 12)
                    game.hud.reset();
                game.hud.update();
                ((Canvas) loop.canvas).repaint();
                ((Canvas) loop.canvas).serviceRepaints();
                game.questData.resetTransition();
                // Returns to dialogId 401 and refreshes every object, then the lead.
                game.dialogId = 401;
                game.questHandler.notifyChanged(-1);
                game.questHandler.notifyChanged(game.mapData.party[0]);
            }
        } else if (axis == 1) {
            // Camera pan: skillIndex names the unit to follow, or -1 for a bare point.
            flag = false;
            if (controller == 0) {
                if (target == -2)
                    centerOnly = 1;
                else if (target == -1)
                    target = game.mapData.party[0];
                else
                    target = game.mapData.loadItem(target, 3);
            }
            if (controller == 0 && target == -2)
                game.skillIndex = -1;
            else
                game.skillIndex = target;
            game.autoMode = false;
            // The destination is the anchor plus offset times step; for a bare point, half the
            // anchor's size is added to aim at its centre.
            if (anchor != -2) {
                int anchorIndex;
                if ((anchorIndex = resolveTarget(map, anchor)) == -1)
                    return true;
                workerId = game.mapData.posX[anchorIndex] + workerId * primary;
                usageId = game.mapData.posY[anchorIndex] + usageId * secondary;
                sideCode = game.mapData.posZ[anchorIndex] + sideCode * mode;
                if (centerOnly != 0) {
                    workerId += game.mapData.getWidthOf(game, anchorIndex) >> 1;
                    usageId += game.mapData.getHeightOf(game, anchorIndex) >> 1;
                }
            }
            game.targetIndex = workerId;
            game.attackerIndex = usageId;
            // A bare point is turned into a view origin by subtracting half the screen; otherwise
            // the view is centred on the target first.
            if (centerOnly != 0) {
                game.targetIndex -= game.screenWidth >> 1;
                game.attackerIndex -= game.screenHeight >> 1;
            } else if (target != game.mapData.party[0]) {
                game.centerView(false, target);
            }
            game.comboIndex = sideCode;
            // comboCount takes the speed, at least 6 when following the lead; difficulty2 keeps
            // the follow byte and dialogId 412 starts the pan.
            if (target == game.mapData.party[0])
                game.comboCount = Math.max(6, ref);
            else
                game.comboCount = ref;
            game.difficulty2 = pushDown;
            game.dialogId = 412;
        } else if (axis == 2) {
            // Same as axis 1 but with autoMode set and the speed used as given.
            flag = false;
            if (controller == 0) {
                if (target == -2)
                    centerOnly = 1;
                else if (target == -1)
                    target = game.mapData.party[0];
                else
                    target = game.mapData.loadItem(target, 3);
            }
            if (controller == 0 && target == -2)
                game.skillIndex = -1;
            else
                game.skillIndex = target;
            game.autoMode = true;
            if (anchor != -2) {
                int anchorIndex;
                if ((anchorIndex = resolveTarget(map, anchor)) == -1)
                    return true;
                workerId = game.mapData.posX[anchorIndex] + workerId * primary;
                usageId = game.mapData.posY[anchorIndex] + usageId * secondary;
                sideCode = game.mapData.posZ[anchorIndex] + sideCode * mode;
                if (centerOnly != 0) {
                    workerId += game.mapData.getWidthOf(game, anchorIndex) >> 1;
                    usageId += game.mapData.getHeightOf(game, anchorIndex) >> 1;
                }
            }
            game.targetIndex = workerId;
            game.attackerIndex = usageId;
            if (centerOnly != 0) {
                game.targetIndex -= game.screenWidth >> 1;
                game.attackerIndex -= game.screenHeight >> 1;
            } else if (target != game.mapData.party[0]) {
                game.centerView(false, target);
            }
            game.comboIndex = sideCode;
            game.comboCount = ref;
            game.difficulty2 = pushDown;
            game.dialogId = 412;
        }
        return flag;
    }

    /**
     * For map -1 the anchor is an id, -1 meaning the lead, converted through loadItem mode 3; for
     * any other map it is already a unit index and comes back unchanged, so -1 there means
     * unresolved.
     */
    private int resolveTarget(int i, int j) {
        int k = 0;
        if (i == -1)
            k = j != -1 ? game.mapData.loadItem(j, 3) : game.mapData.getPartyId(0);
        else
            k = j;
        return k;
    }

    /**
     * Returns [dirX, dirY, dirZ, stepX, stepY, stepZ] after clipping. With a direction and
     * allowSlide, the step is clamped to the content area, z is dropped, and an overlap with a
     * neighbour zeroes all steps, possibly returning a one-pixel slide instead. Without a
     * direction the steps are a centre point.
     */
    private int[] checkCollision(int targetIndex, int deltaX, int deltaY, int deltaZ, int stepX, int stepY, int stepZ,
            boolean allowSlide) {
        int[] ai = new int[6];
        ai[0] = deltaX;
        ai[1] = deltaY;
        ai[2] = deltaZ;
        ai[3] = stepX;
        ai[4] = stepY;
        ai[5] = stepZ;

        int moving = 0;
        for (int n = 0; n < 3; n++)
            if (ai[n] != 0) {
                moving = 1;
                break;
            }
        if (moving != 0) {
            boolean flag = false;           //是否发生碰撞
            int moveX = stepX * deltaX;
            int moveY = stepY * deltaY;
            int moveZ = stepZ * deltaZ;
            int[] rect = game.mapData.getSpriteRect(game, targetIndex);
            // Without sliding or a sprite rect the request is returned unclipped.
            if (!allowSlide || rect == null) {
                return ai;
            }

            // Left edge: a box at 3 moving left by 8 gets a step of 3 and ends at 0; the right,
            // top and bottom edges work the same against contentWidth and contentHeight.
            if (rect[0] + moveX < 0 && ai[0] < 0)
                ai[3] = rect[0];
            else if (rect[2] + moveX > game.contentWidth && ai[0] > 0)
                ai[3] = game.contentWidth - rect[2];
            if (rect[1] + moveY < 0 && ai[1] < 0)
                ai[4] = rect[1];
            else if (rect[3] + moveY > game.contentHeight && ai[1] > 0)
                ai[4] = game.contentHeight - rect[3];
            // The z step is always dropped on relative moves.
            ai[5] = 0;
            int count = game.cellOrder.length;
            int pos;
            // Finds the unit's place in cellOrder; neighbours are then tested alternately left and
            // right of it, nearest first, until one blocks or both ends are passed.
            for (pos = 0; pos < count && targetIndex != game.cellOrder[pos]; pos++) {}
            if (pos != -1) {
                int left = pos - 1;
                int right = pos + 1;
                int side = 0;
                short hit = -1;
                short other = -1;
                while (!flag) {
                    side = side == 0 ? 1 : 0;
                    if (left < 0)
                        side = 1;
                    else if (right >= count)
                        side = 0;
                    int pick;
                    if (side == 0) {
                        pick = left;
                        left--;
                    } else {
                        pick = right;
                        right++;
                    }
                    if (pick < 0 || pick >= count)      //整个数组搜完
                        break;
                    other = hit = game.cellOrder[pick];
                    // The lead and the selected unit never block each other.
                    if (targetIndex == game.mapData.party[0] && game.mapData.targets[other] == game.selectedIndex
                            || targetIndex == game.selectedIndex && game.mapData.targets[other] == game.mapData.party[0])
                        flag = false;
                    else
                        flag = tryMoveTo(targetIndex, other, (short) moveX, (short) moveY, (short) moveZ, false);
                    if (flag)
                        break;
                }

                if (flag) {
                    ai[3] = 0;
                    ai[4] = 0;
                    ai[5] = 0;
                    // Slides only for single-axis moves. For a vertical move the box is placed
                    // beside the obstacle on the side where it sticks out more, stretched by the
                    // move, and must stay in bounds; if nothing else overlaps there, a one-pixel
                    // sideways step is returned. Horizontal moves slide up or down the same way.
                    if (allowSlide && hit >= 0 && other >= 0) {
                        int[] own = game.mapData.getSpriteRect(game, targetIndex);
                        int[] block = game.mapData.getSpriteRect(game, other);
                        int slide;
                        if (own != null && block != null) {
                            int axes = 0;
                            if (moveX != 0)
                                axes++;
                            if (moveY != 0)
                                axes++;
                            if (axes == 1) {
                                int leftGap = block[0] - own[0];
                                int rightGap = own[2] - block[2];
                                int topGap = block[1] - own[1];
                                int bottomGap = own[3] - block[3];
                                if (moveX == 0) {
                                    if (leftGap > 0 && leftGap >= rightGap) {
                                        own[0] = (short) (block[0] - (own[2] - own[0]));
                                        own[2] = (short) block[0];
                                        if (moveY > 0)
                                            own[3] += moveY;
                                        else
                                            own[1] += moveY;
                                        // findNearbyFree returns true on an overlap, so the slide
                                        // needs it false.
                                        slide = own[0] >= 0 && !findNearbyFree(targetIndex, own) ? 4 : 0;
                                    } else if (rightGap > 0 && rightGap >= leftGap) {
                                        own[2] = (short) (block[2] + (own[2] - own[0]));
                                        own[0] = (short) block[2];
                                        if (moveY > 0)
                                            own[3] += moveY;
                                        else
                                            own[1] += moveY;
                                        slide = own[2] <= game.contentWidth && !findNearbyFree(targetIndex, own) ? 6 : 0;
                                    } else {
                                        slide = 0;
                                    }
                                } else if (moveY == 0) {
                                    if (topGap > 0 && topGap >= bottomGap) {
                                        own[1] = (short) (block[1] - (own[3] - own[1]));
                                        own[3] = (short) block[1];
                                        if (moveX > 0)
                                            own[2] += moveX;
                                        else
                                            own[0] += moveX;
                                        slide = own[1] >= 0 && !findNearbyFree(targetIndex, own) ? 2 : 0;
                                    } else if (bottomGap > 0 && bottomGap >= topGap) {
                                        own[3] = (short) (block[3] + (own[3] - own[1]));
                                        own[1] = (short) block[3];
                                        if (moveX > 0)
                                            own[2] += moveX;
                                        else
                                            own[0] += moveX;
                                        slide = own[3] <= game.contentHeight && !findNearbyFree(targetIndex, own) ? 8 : 0;
                                    } else {
                                        slide = 0;
                                    }
                                } else {
                                    slide = 0;
                                }
                            } else {
                                slide = 0;
                            }
                        } else {
                            slide = 0;
                        }
                        // The recursive calls pass allowSlide false, so they return the one-pixel
                        // step untested: 2 is y - 1, 4 is x - 1, 6 is x + 1, 8 is y + 1.
                        switch (slide) {
                        case 2:
                            return checkCollision(targetIndex, 1, -1, 1, 0, 1, 0, false);

                        case 4:
                            return checkCollision(targetIndex, -1, 1, 1, 1, 0, 0, false);

                        case 6:
                            return checkCollision(targetIndex, 1, 1, 1, 1, 0, 0, false);

                        case 8:
                            return checkCollision(targetIndex, 1, 1, 1, 0, 1, 0, false);

                        default:
                            return ai;
                        }
                    }
                }
                return ai;
            }
        } else {
            // Centre to corner: a 20 by 40 body at (100, 100) gives (90, 80); without a body rect
            // the point is kept.
            int[] body;
            if ((body = game.mapData.getBodyRect(game, targetIndex)) != null) {
                int width = body[2] - body[0];
                int height = body[3] - body[1];
                ai[3] -= width >> 1;
                ai[4] -= height >> 1;
            }
        }
        return ai;
    }

    /**
     * Returns true when rect overlaps the sprite of some other object listed in mapData.ids,
     * testing indexes i + 1, i - 1, i + 2, i - 2 and so on, and false when both ends are passed or
     * rect is null.
     */
    private boolean findNearbyFree(int i, int[] ai) {
        if (ai == null)
            return false;
        boolean flag = false;
        int count = game.mapData.ids.length;
        int k = 1;
        // For the last index the search starts on the left.
        if (i + 1 >= count)
            k = -1;
        if (i + k < 0)
            return false;
        int l = i + k;
        while (true) {
            short neighbor = game.mapData.ids[l];
            // Skips slot i itself and empty slots.
            if (l != i && neighbor >= 0) {
                int[] rect = game.mapData.getSpriteRect(game, neighbor);
                if (rect != null && rectsOverlap(ai, rect) == 1)
                    return true;
            }
            // Alternates sides and widens after each positive offset: 1, -1, 2, -2, 3.
            if ((k = -k) > 0)
                k++;
            // Past one end the search goes on along the other side only, and stops when that side
            // ends too.
            if (i + k < 0) {
                k = -k + 1;
                if (i + k >= count)
                    return flag;
            } else if (i + k >= count) {
                k = -k;
                if (i + k < 0)
                    return flag;
            }
            l = i + k;
        }
    }

    /**
     * Logs a change so it outlives the current map. Changes on the current map, or with a negative
     * map, go to savePosition first, and the lead is never logged. Anything not saved is merged
     * into itemList, which keeps at most one record per map and unit.
     */
    private void queueCommand(ItemRecord record) {
        boolean flag = false;
        if (record.rowIndex < 0 || game.currentIndex == record.rowIndex) {
            if (record.columnIndex == game.mapData.party[0])
                return;
            flag = game.savePosition(record.columnIndex, record.rowIndex, record.startIndex, record.endIndex,
                    record.sizeSlot, record.visible);
        }
        if (!flag) {
            boolean found = false;
            for (int j = 0; j < game.itemList.size(); j++) {
                ItemRecord existing = (ItemRecord) game.itemList.elementAt(j);
                // A matching record takes the new count; move records replace the position,
                // animation records replace state and level, so one entry can hold both.
                if (existing.rowIndex == record.rowIndex && existing.columnIndex == record.columnIndex) {
                    found = true;
                    existing.rowIndex = record.rowIndex;
                    existing.columnIndex = record.columnIndex;
                    existing.count = record.count;
                    if (record.visible) {
                        existing.visible = record.visible;
                        existing.startIndex = record.startIndex;
                        existing.endIndex = record.endIndex;
                        existing.sizeSlot = record.sizeSlot;
                    } else {
                        existing.state = record.state;
                        existing.level = record.level;
                    }
                    game.itemList.setElementAt(existing, j);
                    break;
                }
            }

            // Only a pair not seen before adds a record.
            if (!found)
                game.itemList.addElement(record);
        }
    }

    /**
     * Changes the animation of map objects and logs it. A negative mapId selects every object of
     * kind |mapId| showing animation unit; otherwise unit is the object's id. local skips the log.
     */
    public final void setObjectAnim(int removeAfter, int removeSource, int mapId, int unit, int animType, int animId,
            byte eventType, boolean local) {
        ItemRecord record;
        (record = new ItemRecord()).rowIndex = (short) mapId;
        record.columnIndex = (short) unit;
        record.state = (byte) animType;
        record.level = (short) animId;
        // Level -1 marks removal: always when the source is removed, and for remove-after-play
        // only when the map is not the current one.
        if (removeSource == 1 || removeAfter == 1 && game.currentIndex != mapId)
            record.level = -1;
        record.visible = false;
        record.count = -1;
        record.startIndex = -1;
        record.endIndex = -1;
        record.sizeSlot = -1;
        // A removal on a map shown now empties the slot at once.
        if (record.level < 0) {
            if (mapId < 0 || game.currentIndex == mapId)
                game.mapData.ids[unit] = -1;
        } else if (mapId < 0 || game.currentIndex == mapId) {
            int count = game.mapData.ids.length;
            int kind = Math.abs(mapId);
            int n = 0;
            // On the current map the scan starts at unit and stops at the first slot whose id
            // equals unit; for a negative map it runs to the end and changes every match.
            if (game.currentIndex == mapId)
                n = unit;
            for (; n < count; n++) {
                if (game.currentIndex == mapId && game.mapData.ids[n] == unit
                        || mapId < 0 && game.mapData.kinds[n] == kind && game.mapData.targets[n] == unit) {
                    // removeAfter flags the object for deletion once played; removeSource disables
                    // it and empties its id.
                    if (removeAfter == 1) {
                        game.mapData.deleteAfterPlay[n] = true;
                        System.out.println("播放完删除");
                    } else {
                        game.mapData.deleteAfterPlay[n] = false;
                    }
                    if (removeSource == 1) {
                        System.out.println("删除源动画");
                        game.mapData.disabled[n] = true;
                        game.mapData.ids[n] = -1;
                    } else {
                        game.mapData.disabled[n] = false;
                    }
                    game.mapData.kinds[n] = (byte) animType;
                    game.mapData.targets[n] = (short) animId;
                    // Frame level restarts at 1 and both cached extras are dropped.
                    game.mapData.levels[n] = 1;
                    game.mapData.extraA[n] = null;
                    game.mapData.extraB[n] = null;
                    if (mapId >= 0)
                        break;
                }
            }
            game.questHandler.notifyChanged(unit);
            // pushEvent gets the slot where the scan stopped: the match for a single object,
            // otherwise the array length.
            pushEvent(eventType, n);
        }
        if (!local)
            queueCommand(record);
    }

    /**
     * Sets the animation of a unit named by npc id, -1 meaning the lead. Party members are found
     * through targets; others are resolved through loadItem mode 3 and, unlike members, are
     * notified and logged in itemList. Type 1 writes kind and animation directly; other types go
     * through npcData.slotTypes and the key effect.
     */
    public final void setUnitState(int removeAfter, int removeSource, int target, int animType, int animId,
            byte eventType) {
        int inParty = 0;
        int unit = -1;
        if (target != -1) {
            for (int n = 0; n < game.npcCount; n++) {
                short member = game.mapData.getPartyId(n);
                if (target == game.mapData.targets[member]) {
                    inParty = 1;
                    unit = member;
                    break;
                }
            }
        } else {
            // -1 picks the lead and its npc id from targets.
            inParty = 1;
            target = game.mapData.targets[game.mapData.getPartyId(0)];
            unit = game.mapData.getPartyId(0);
        }
        int npc = target;
        if (inParty != 0) {
            // For the selectedTab member, any animation outside the four constShortB entries
            // clears hasGate.
            if (target == game.selectedTab) {
                boolean flag = false;
                for (int n = 0; n < game.constShortB.length; n++) {
                    if (animId == game.constShortB[n]) {
                        flag = true;
                        break;
                    }
                }
                if (!flag)
                    game.hasGate = false;
            }
        } else {
            unit = game.mapData.loadItem(target, 3);
        }
        // unit must be valid here; a non-member target relies on loadItem resolving it.
        if (removeAfter == 1)
            game.mapData.deleteAfterPlay[unit] = true;
        else
            game.mapData.deleteAfterPlay[unit] = false;
        // Removing the source disables the unit and empties its id, and no animation is set.
        if (removeSource == 1) {
            game.mapData.disabled[unit] = true;
            game.mapData.ids[unit] = -1;
        } else {
            game.mapData.disabled[unit] = false;
            if (animType == 1) {
                game.mapData.kinds[unit] = (byte) animType;
                game.mapData.targets[unit] = (short) animId;
                game.mapData.extraA[unit] = null;
                game.mapData.extraB[unit] = null;
            } else {
                // Only a changed animation restarts the frame level and drops the cached extras,
                // so repeating the same walking animation every step does not restart it.
                if (game.npcData.slotTypes[npc] != (short) animId) {
                    game.mapData.levels[unit] = 1;
                    game.npcData.slotTypes[npc] = (short) animId;
                    game.mapData.extraA[unit] = null;
                    game.mapData.extraB[unit] = null;
                }
                // With forceStop set, switching the selectedTab member to an animation outside the
                // four npcData direction entries and the constShortB and constShortC sets clears
                // forceStop.
                if (game.forceStop && target == game.selectedTab && animId != game.npcData.heights[target]
                        && animId != game.npcData.widths[target] && animId != game.npcData.slotRanks[target]
                        && animId != game.npcData.slotFlags[target] && animId != game.constShortB[0]
                        && animId != game.constShortB[1] && animId != game.constShortB[2]
                        && animId != game.constShortB[3] && animId != game.constShortC[0]
                        && animId != game.constShortC[1] && animId != game.constShortC[2]
                        && animId != game.constShortC[3])
                    game.forceStop = false;
                game.applyKeyEffect(animId, npc, unit);
            }
        }
        // pushEvent runs for members and non-members alike.
        pushEvent(eventType, unit);
        if (inParty == 0) {
            game.questHandler.notifyChanged(unit);
            ItemRecord record;
            (record = new ItemRecord()).rowIndex = (short) game.currentIndex;
            record.columnIndex = (short) unit;
            // Logged with state 1 for type 1 and 3 otherwise; removal logs level -1.
            record.state = (byte) (animType == 1 ? 1 : 3);
            record.level = (short) animId;
            if (removeSource == 1 || removeAfter == 1)
                record.level = -1;
            record.visible = false;
            record.count = -1;
            record.startIndex = -1;
            record.endIndex = -1;
            record.sizeSlot = -1;
            queueCommand(record);
        }
    }

    /**
     * Marks a script finished and dequeues it. Negative ids are ignored.
     */
    private void onFinished(int index) {
        if (index < 0)
            return;
        // State 2 is what gender conditions wait for.
        game.byteBuffer[index] = 2;
        // The one-shot mark is skipped once for a script that changed maps, and the map-change
        // flag is cleared.
        if (!game.mapChanged) {
            if (game.playerData[game.intPool[index]].isBlocked)
                game.playerData[game.intPool[index]].isOnline = true;
        } else {
            game.mapChanged = false;
        }

        int count = game.eventSteps.length;

        // Each unfinished step watches three ids: charCount sets status 0, byteCount status 1 and
        // slotIndex status 2, and on the current map the NPC's eventState takes posY, lineHeight
        // or posX. Steps at status 2 never change again.
        for (int i = 0; i < count; i++) {
            if (game.eventSteps[i].status != 2) {
                if (game.eventSteps[i].charCount == index) {
                    game.eventSteps[i].status = 0;
                    if (game.eventSteps[i].mapId == game.currentIndex)
                        game.mapData.eventState[game.eventSteps[i].npcIndex] = game.eventSteps[i].posY;
                }
                if (game.eventSteps[i].byteCount == index) {
                    game.eventSteps[i].status = 1;
                    if (game.eventSteps[i].mapId == game.currentIndex)
                        game.mapData.eventState[game.eventSteps[i].npcIndex] = game.eventSteps[i].lineHeight;
                }
                if (game.eventSteps[i].slotIndex == index) {
                    game.eventSteps[i].status = 2;
                    if (game.eventSteps[i].mapId == game.currentIndex)
                        game.mapData.eventState[game.eventSteps[i].npcIndex] = game.eventSteps[i].posX;
                }
            }
        }
        // Without a queue there is nothing to pop.
        if (game.tileMap == null)
            return;
        // Pops the head: count down, head forward with wrap, so head 7 of 8 becomes 0; all cursors
        // restart for the next script.
        game.mapX--;
        game.mapY = (game.mapY + 1) % game.tileMap.length;
        game.viewX = 0;
        game.viewY = 0;
        game.moveDir = 0;
        game.moveSteps = 0;
        game.encounterRate = 0;
    }

    /**
     * Returns true when targetIndex's box, shifted by the deltas, overlaps j's box. Negative
     * indexes, a missing rect, an active follower as mover or any follower as obstacle give false.
     */
    public final boolean tryMoveTo(int targetIndex, int j, short deltaX, short deltaY, short deltaZ, boolean flag) {
        if (targetIndex >= 0 && j >= 0) {
            for (int k = 1; k < game.npcCount; k++)
                if (game.flagArray[k] && game.mapData.party[k] == targetIndex || game.mapData.party[k] == j)
                    return false;
            int[] ai;
            if ((ai = game.mapData.getSpriteRect(game, targetIndex)) == null)
                return false;
            int[] ai3;
            if ((ai3 = game.mapData.getSpriteRect(game, j)) == null)
                return false;

            // With hasGate the lead uses its sprite rect when flag is set, else its body shrunk:
            // for 32 by 48, 8 off each side and the top down by 6 << 1 = 12.
            if (game.hasGate) {
                if (targetIndex == game.mapData.getPartyId(0)) {
                    if (flag) {
                        if ((ai = game.mapData.getSpriteRect(game, targetIndex)) == null)
                            return false;
                    } else {
                        if ((ai = game.mapData.getBodyRect(game, targetIndex)) == null)
                            return false;
                        int halfW = ai[2] - ai[0] >> 1;
                        int halfH = ai[3] - ai[1] >> 1;
                        ai[0] += halfW >> 1;
                        ai[2] -= halfW >> 1;
                        ai[1] += halfH >> 2 << 1;
                    }
                } else if (j == game.mapData.getPartyId(0)) {
                    if (flag) {
                        if ((ai3 = game.mapData.getSpriteRect(game, j)) == null)
                            return false;
                    } else {
                        if ((ai3 = game.mapData.getBodyRect(game, j)) == null)
                            return false;
                        int halfW = ai3[2] - ai3[0] >> 1;
                        int halfH = ai3[3] - ai3[1] >> 1;
                        ai3[0] += halfW >> 1;
                        ai3[2] -= halfW >> 1;
                        ai3[1] += halfH >> 2 << 1;
                    }
                }
            }

            // Works on copies, so the returned rects stay untouched.
            int[] ai1 = new int[6];
            int[] ai4 = new int[6];
            for (int n = 0; n < 6; n++) {
                ai1[n] = ai[n];
                ai4[n] = ai3[n];
            }

            // Zero-area sprite rects fall back to the body rect.
            if (ai1[0] == ai1[2] && ai1[1] == ai1[3]) {
                int[] ai2;
                if ((ai2 = game.mapData.getBodyRect(game, targetIndex)) == null)
                    return false;
                for (int n = 0; n < ai2.length; n++)
                    ai1[n] = ai2[n];
            }
            if (ai4[0] == ai4[2] && ai4[1] == ai4[3]) {
                int[] ai5;
                if ((ai5 = game.mapData.getBodyRect(game, j)) == null)
                    return false;
                for (int n = 0; n < ai5.length; n++)
                    ai4[n] = ai5[n];
            }
            // Both x edges move by deltaX, both y edges by deltaY, and z and depth both by deltaZ.
            int[] ai6;
            (ai6 = new int[6])[0] = ai1[0] + deltaX;
            ai6[1] = ai1[1] + deltaY;
            ai6[2] = ai1[2] + deltaX;
            ai6[3] = ai1[3] + deltaY;
            ai6[4] = ai1[4] + deltaZ;
            ai6[5] = ai1[5] + deltaZ;
            if (rectsOverlap(ai6, ai4) == 1)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Boxes are [left, top, right, bottom, z, depth]; returns 1 only when both rectangles and the
     * z ranges overlap strictly, so shared edges do not count: a right edge of 10 against a left
     * edge of 10 gives 0.
     */
    public static int rectsOverlap(int[] a, int[] b) {
        if (a[2] > b[0] && a[0] < b[2] && a[3] > b[1] && a[1] < b[3] && a[4] < b[4] + b[5] && a[4] + a[5] > b[4]) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks whether the lead's foot area is free, returning true only with craftCount left at 1.
     */
    private boolean checkPathClear() {
        game.craftCount = 1;
        // Without a positive value for effect itemInfo.extraId there is no check: speed becomes 8
        // and the result is true.
        if (game.getEffectValue(game.itemInfo.extraId) > 0) {
            boolean flag = false;
            int[] spriteRect;
            if ((spriteRect = game.mapData.getSpriteRect(game, game.mapData.party[0])) == null)
                return false;
            int[] area = new int[6];
            int[] body;
            if ((body = game.mapData.getBodyRect(game, game.mapData.party[0])) == null)
                return false;
            // The strip is the lower quarter of the body, a third in from each side: a 30 by 40
            // body at the origin gives [10, 30, 20, 40].
            int w = (body[2] - body[0]) / 3;
            int h = body[3] - body[1] >> 2;
            // weightFlag uses a fixed 18 by 8 box 23 right and 39 down from the body corner
            // instead.
            if (game.weightFlag) {
                w = 18;
                h = 8;
            }
            area[0] = (short) (body[0] + w);
            area[1] = (short) (body[3] - h);
            area[2] = (short) (body[2] - w);
            area[3] = (short) body[3];
            area[4] = (short) spriteRect[4];
            area[5] = (short) spriteRect[5];
            if (game.weightFlag) {
                area[0] = (short) (body[0] + 23);
                area[1] = (short) (body[1] + 39);
                area[2] = (short) (area[0] + w);
                area[3] = (short) (area[1] + h);
            }
            // Any active object whose sprite overlaps the strip and has positive depth blocks it;
            // a missing sprite rect returns false with craftCount still 1.
            if (game.cellOrder != null) {
                int count = game.cellOrder.length;
                for (int n = 0; n < count; n++) {
                    short cell = game.cellOrder[n];
                    if (game.mapData.ids[cell] >= 0 && !game.mapData.disabled[cell]) {
                        int[] rect;
                        if ((rect = game.mapData.getSpriteRect(game, game.mapData.ids[cell])) == null)
                            return false;
                        if (rect[0] < area[2] && rect[1] < area[3] && rect[2] > area[0] && rect[3] > area[1]
                                && rect[5] > 0 && rect[4] + rect[5] > 0) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
            // A blocked strip sets craftCount 0 and returns false; a clear one sets speed 6.
            if (flag)
                game.craftCount = 0;
            else
                game.moveSpeed = 6;
        } else {
            game.moveSpeed = 8;
        }
        if (game.craftCount == 1)
            return true;
        else
            return false;
    }

    /**
     * Stacks every active follower on the lead's new point with the facing of the member ahead;
     * does nothing for other units or a party of one.
     */
    private void updateFormation(int leader, int x, int y, int z) {
        if (game.mapData.party[0] != leader) {
            return;
        }
        // The path history is created if needed but not cleared.
        if (game.tripleTable == null) {
            game.tripleTable = new short[game.battle.partySize - 1][game.weightShort][5];
        }
        if (game.npcCount <= 1) {
            return;
        }
        for (int count = 1; count < game.npcCount; count++) {
            if (!game.flagArray[count]) {
                continue;
            }
            short source = game.mapData.party[count - 1];
            short target = game.mapData.party[count];
            game.mapData.facing[target] = game.mapData.facing[source];
            game.mapData.posX[target] = (short) x;
            game.mapData.posY[target] = (short) y;
            game.mapData.posZ[target] = (short) z;
        }
    }

    /**
     * Adds the unit's position and facing to history slot, a table of weightShort entries [used,
     * x, y, z, facing].
     */
    private void recordPath(int slot, int unit) {
        // The last party slot keeps no history, as no member follows it.
        if (slot == game.battle.partySize - 1) {
            return;
        }
        if (game.tripleTable == null) {
            game.tripleTable = new short[game.battle.partySize - 1][game.weightShort][5];
        }
        // pos is the first free entry, or the last index when none is free; a table whose last
        // entry is the first free one is handled as full.
        int last = game.weightShort - 1;
        for (int n = 0; n < game.tripleTable[slot].length; n++) {
            if (game.tripleTable[slot][n][0] == 0) {
                last = n;
                break;
            }
        }

        int pos = last;
        if (last != game.weightShort - 1) {
            // Turning opposite to the newest entry's facing (2 against 8, 4 against 6) erases that
            // entry instead of recording, so the follower does not walk the reversal.
            if (last != 0 && (game.tripleTable[slot][pos - 1][4] == 2 && game.mapData.facing[unit] == 8
                    || game.tripleTable[slot][pos - 1][4] == 8 && game.mapData.facing[unit] == 2
                    || game.tripleTable[slot][pos - 1][4] == 6 && game.mapData.facing[unit] == 4
                    || game.tripleTable[slot][pos - 1][4] == 4 && game.mapData.facing[unit] == 6)) {
                game.tripleTable[slot][pos - 1][0] = 0;
                game.tripleTable[slot][pos - 1][1] = 0;
                game.tripleTable[slot][pos - 1][2] = 0;
                game.tripleTable[slot][pos - 1][3] = 0;
                game.tripleTable[slot][pos - 1][4] = 0;
                return;
            }
            // Otherwise the new entry is written at the first free place.
            game.tripleTable[slot][pos][0] = 1;
            game.tripleTable[slot][pos][1] = game.mapData.posX[unit];
            game.tripleTable[slot][pos][2] = game.mapData.posY[unit];
            game.tripleTable[slot][pos][3] = game.mapData.posZ[unit];
            game.tripleTable[slot][pos][4] = (short) game.mapData.facing[unit];
            return;
        }
        // A full table applies the same reversal rule to its last entry.
        if (game.tripleTable[slot][pos][4] == 2 && game.mapData.facing[unit] == 8
                || game.tripleTable[slot][pos][4] == 8 && game.mapData.facing[unit] == 2
                || game.tripleTable[slot][pos][4] == 6 && game.mapData.facing[unit] == 4
                || game.tripleTable[slot][pos][4] == 4 && game.mapData.facing[unit] == 6) {
            game.tripleTable[slot][pos][0] = 0;
            game.tripleTable[slot][pos][1] = 0;
            game.tripleTable[slot][pos][2] = 0;
            game.tripleTable[slot][pos][3] = 0;
            game.tripleTable[slot][pos][4] = 0;
            return;
        }
        // Otherwise the oldest entry is dropped, the rest move down one place, and the newest goes
        // at the end, so followers trail a fixed number of entries behind.
        game.tripleTable[slot][0][0] = 0;
        game.tripleTable[slot][0][1] = 0;
        game.tripleTable[slot][0][2] = 0;
        game.tripleTable[slot][0][3] = 0;
        game.tripleTable[slot][0][4] = 0;
        for (int n = 1; n < game.tripleTable[slot].length; n++) {
            game.tripleTable[slot][n - 1][0] = 1;
            game.tripleTable[slot][n - 1][1] = game.tripleTable[slot][n][1];
            game.tripleTable[slot][n - 1][2] = game.tripleTable[slot][n][2];
            game.tripleTable[slot][n - 1][3] = game.tripleTable[slot][n][3];
            game.tripleTable[slot][n - 1][4] = game.tripleTable[slot][n][4];
        }

        game.tripleTable[slot][pos][0] = 1;
        game.tripleTable[slot][pos][1] = game.mapData.posX[unit];
        game.tripleTable[slot][pos][2] = game.mapData.posY[unit];
        game.tripleTable[slot][pos][3] = game.mapData.posZ[unit];
        game.tripleTable[slot][pos][4] = (short) game.mapData.facing[unit];
    }

    /**
     * Turns leader input into orders, only while dialogId is 401.
     */
    public final void handleLeaderKeys() {
        switch (game.dialogId) {
        case 401:
            // Acts only after four idle calls, counted in checkTriggers.
            if (game.shakeDir > 3) {
                if (game.npcIds == null)
                    return;
                // npc is the first member's npc id; its npcData entries give the walking and
                // mounted animations.
                int npc = game.npcIds[0];
                byte facing = game.mapData.facing[game.mapData.party[0]];
                short partyId = game.mapData.party[0];
                int walk = 1;
                short normalA = game.npcData.slotTypes[npc];
                // The lead's position is saved so a blocked mounted turn can be undone.
                short cx = game.mapData.posX[partyId];
                short cy = game.mapData.posY[partyId];
                short cDir = game.mapData.posZ[partyId];
                // Without any direction flag the step counters restart from 0, so the poison
                // counter only grows while walking.
                if (!flags.isFlagged((byte) 14) && !flags.isFlagged((byte) 15) && !flags.isFlagged((byte) 16)
                        && !flags.isFlagged((byte) 17))
                    GameScreen.fillInts(game.stepCounters, 0);
                if (flags.isFlagged((byte) 14)) {
                    // Mounted: the lead is anchored at its bottom centre while its animation
                    // changes. A turn from a horizontal facing is checked with scanForTarget; if
                    // the lead stays blocked, position and animation are restored and it does not
                    // walk, otherwise charms ahead are probed.
                    if (game.forceStop) {
                        nudgeUnit(partyId);
                        setUnitState(0, 0, -1, 3, game.npcData.widths[npc], (byte) 0);
                        unnudgeUnit(partyId);
                        if (facing == 4 || facing == 6) {
                            if (scanForTarget((byte) 2)) {
                                walk = 0;
                                game.mapData.posX[partyId] = cx;
                                game.mapData.posY[partyId] = cy;
                                game.mapData.posZ[partyId] = cDir;
                                setUnitState(0, 0, -1, 3, normalA, (byte) 0);
                            } else {
                                tryUseItem(facing);
                            }
                        }
                    } else {
                        // On foot the walking animation for negative y is set.
                        setUnitState(0, 0, -1, 3, game.npcData.spriteIds[npc], (byte) 0);
                    }
                    // Walks one step of moveSpeed along -y through axis 0, with no anchor and the
                    // camera following.
                    if (walk != 0)
                        issueOrder(0, -1, 0, -2, 0, 0, 0, -1, 0, 0, game.moveSpeed, 0, (byte) 1);
                    // With enhancing or the same code selected, charms in the facing direction are
                    // probed and the method ends; otherwise the switch ends.
                    if (!game.enhancing && !flags.isSelected((byte) 14))
                        break;
                    tryUseItem(-1);
                    return;
                }
                // Code 15 mirrors 14 along +y, using the heights and levels animations and turn
                // check 8.
                if (flags.isFlagged((byte) 15)) {
                    if (game.forceStop) {
                        nudgeUnit(partyId);
                        setUnitState(0, 0, -1, 3, game.npcData.heights[npc], (byte) 0);
                        unnudgeUnit(partyId);
                        if (facing == 4 || facing == 6) {
                            if (scanForTarget((byte) 8)) {
                                walk = 0;
                                game.mapData.posX[partyId] = cx;
                                game.mapData.posY[partyId] = cy;
                                game.mapData.posZ[partyId] = cDir;
                                setUnitState(0, 0, -1, 3, normalA, (byte) 0);
                            } else {
                                tryUseItem(facing);
                            }
                        }
                    } else {
                        setUnitState(0, 0, -1, 3, game.npcData.levels[npc], (byte) 0);
                    }
                    if (walk != 0)
                        issueOrder(0, -1, 0, -2, 0, 0, 0, 1, 0, 0, game.moveSpeed, 0, (byte) 1);
                    if (!game.enhancing && !flags.isSelected((byte) 15))
                        break;
                    tryUseItem(-1);
                    return;
                }
                // Code 16 walks along -x; a mounted turn from a vertical facing is checked with
                // scanForTarget(4).
                if (flags.isFlagged((byte) 16)) {
                    if (game.forceStop) {
                        nudgeUnit(partyId);
                        setUnitState(0, 0, -1, 3, game.npcData.slotRanks[npc], (byte) 0);
                        unnudgeUnit(partyId);
                        if (facing == 2 || facing == 8) {
                            if (scanForTarget((byte) 4)) {
                                walk = 0;
                                game.mapData.posX[partyId] = cx;
                                game.mapData.posY[partyId] = cy;
                                game.mapData.posZ[partyId] = cDir;
                                setUnitState(0, 0, -1, 3, normalA, (byte) 0);
                            } else {
                                tryUseItem(facing);
                            }
                        }
                    } else {
                        setUnitState(0, 0, -1, 3, game.npcData.lifetimes[npc], (byte) 0);
                    }
                    if (walk != 0)
                        issueOrder(0, -1, 0, -2, 0, 0, -1, 0, 0, game.moveSpeed, 0, 0, (byte) 1);
                    if (!game.enhancing && !flags.isSelected((byte) 16))
                        break;
                    tryUseItem(-1);
                    return;
                }
                // Code 17 walks along +x, using the slotFlags and mapIds animations and turn check
                // 6.
                if (flags.isFlagged((byte) 17)) {
                    if (game.forceStop) {
                        nudgeUnit(partyId);
                        setUnitState(0, 0, -1, 3, game.npcData.slotFlags[npc], (byte) 0);
                        unnudgeUnit(partyId);
                        if (facing == 2 || facing == 8) {
                            if (scanForTarget((byte) 6)) {
                                walk = 0;
                                game.mapData.posX[partyId] = cx;
                                game.mapData.posY[partyId] = cy;
                                game.mapData.posZ[partyId] = cDir;
                                setUnitState(0, 0, -1, 3, normalA, (byte) 0);
                            } else {
                                tryUseItem(facing);
                            }
                        }
                    } else {
                        setUnitState(0, 0, -1, 3, game.npcData.mapIds[npc], (byte) 0);
                    }
                    if (walk != 0)
                        issueOrder(0, -1, 0, -2, 0, 0, 1, 0, 0, game.moveSpeed, 0, 0, (byte) 1);
                    if (!game.enhancing && !flags.isSelected((byte) 17))
                        break;
                    tryUseItem(-1);
                    return;
                }
                // Selection 18 probes for charms first; the gate animation for the facing needs
                // forceStop and no NPC touched in the last trigger scan.
                if (flags.isSelected((byte) 18)) {
                    tryUseItem(-1);
                    if (game.forceStop && !game.touchingNpc) {
                        game.hasGate = true;
                        switch (facing) {
                        case 2:
                            setUnitState(0, 0, -1, 3, game.constShortB[0], (byte) 0);
                            game.hasGate = true;
                            return;

                        case 4:
                            setUnitState(0, 0, -1, 3, game.constShortB[1], (byte) 0);
                            game.hasGate = true;
                            return;

                        case 6:
                            setUnitState(0, 0, -1, 3, game.constShortB[2], (byte) 0);
                            game.hasGate = true;
                            return;

                        case 8:
                            setUnitState(0, 0, -1, 3, game.constShortB[3], (byte) 0);
                            game.hasGate = true;
                            break;

                        default:
                            break;
                        }
                        return;
                    }
                    break;
                }
                // Toggling forceStop needs the effect looked up by its literal name to be positive
                // and the active leader to be selectedTab.
                if (flags.isSelected((byte) 0)) {
                    if (game.getEffectValue(game.indexOfName("汗血宝马")) <= 0)
                        return;
                    if (game.npcIds[game.craftIndex] != game.selectedTab)
                        return;
                    // The old value is kept so a refused mount can be undone.
                    boolean wasMounted = game.forceStop;
                    nudgeUnit(partyId);
                    game.forceStop = !game.forceStop;
                    if (game.forceStop) {
                        switch (facing) {      //上马
                        case 2:
                            setUnitState(0, 0, -1, 3, game.constShortC[0], (byte) 0);
                            break;

                        case 4:
                            setUnitState(0, 0, -1, 3, game.constShortC[1], (byte) 0);
                            break;

                        case 6:
                            setUnitState(0, 0, -1, 3, game.constShortC[2], (byte) 0);
                            break;

                        case 8:
                            setUnitState(0, 0, -1, 3, game.constShortC[3], (byte) 0);
                            break;

                        default:
                            break;
                        }
                        unnudgeUnit(partyId);
                        // If the mounted sprite overlaps anything, a message is shown and the old
                        // forceStop, position and animation return; otherwise every follower gets
                        // animation 252.
                        if (scanForTarget((byte) -1)) {
                            showText("请在空旷处上马！");
                            setUnitState(0, 0, -1, 3, normalA, (byte) 0);
                            game.forceStop = wasMounted;
                            game.mapData.posX[partyId] = cx;
                            game.mapData.posY[partyId] = cy;
                            game.mapData.posZ[partyId] = cDir;
                        } else {
                            for (int n = 1; n < game.npcCount; n++) {
                                int member = game.npcIds[n];
                                setUnitState(0, 0, member, 3, 252, (byte) 0);
                            }

                            game.questHandler.notifyChanged(partyId);
                        }
                    } else {
                        // Dismounting gives each member the standing animation for the facing,
                        // pushes the lead clear, clears the path history and stacks the followers
                        // on the lead.
                        switch (facing) {
                        case 2:
                            for (int n = 0; n < game.npcCount; n++)
                                setUnitState(0, 0, game.npcIds[n], 3, game.npcData.layers[game.npcIds[n]], (byte) 0);
                            break;

                        case 4:
                            for (int n = 0; n < game.npcCount; n++)
                                setUnitState(0, 0, game.npcIds[n], 3, game.npcData.healths[game.npcIds[n]], (byte) 0);
                            break;

                        case 6:
                            for (int n = 0; n < game.npcCount; n++)
                                setUnitState(0, 0, game.npcIds[n], 3, game.npcData.speeds[game.npcIds[n]], (byte) 0);
                            break;

                        case 8:
                            for (int n = 0; n < game.npcCount; n++)
                                setUnitState(0, 0, game.npcIds[n], 3, game.npcData.groupIds[game.npcIds[n]], (byte) 0);
                            break;

                        default:
                            break;
                        }
                        unnudgeUnit(partyId);
                        scanForTarget(facing);
                        game.tripleTable = null;
                        short lead = game.mapData.party[0];          //主角id
                        for (int n = 1; n < game.npcCount; n++) {
                            short member = game.mapData.party[n];
                            game.mapData.posX[member] = game.mapData.posX[lead];
                            game.mapData.posY[member] = game.mapData.posY[lead];
                            game.mapData.posZ[member] = game.mapData.posZ[lead];
                            game.mapData.facing[member] = game.mapData.facing[lead];
                        }

                        game.questHandler.notifyChanged(partyId);
                    }
                    // Mounted speed is 8 and speed on foot 6.
                    if (game.forceStop) {
                        game.moveSpeed = 8;
                        return;
                    }
                    game.moveSpeed = 6;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Moves the unit's point from the top-left to the bottom centre of its current body;
     * unnudgeUnit undoes it with the body after an animation change, so a resized sprite keeps its
     * bottom centre: 20 by 30 then 40 by 30 nets x - 10, y 0. The body rect must exist.
     */
    public final void nudgeUnit(int targetIndex) {
        int[] rect = game.mapData.getBodyRect(game, targetIndex);
        game.mapData.posX[targetIndex] += rect[2] - rect[0] >> 1;
        game.mapData.posY[targetIndex] += rect[3] - rect[1];
    }

    /**
     * Reverses nudgeUnit with the body rect current at the time of the call.
     */
    public final void unnudgeUnit(int j) {
        int[] rect = game.mapData.getBodyRect(game, j);
        game.mapData.posX[j] -= rect[2] - rect[0] >> 1;
        game.mapData.posY[j] -= rect[3] - rect[1];
    }

    /**
     * Pushes the lead out of its neighbours in cellOrder, ignoring charm animations and the
     * selected unit. Returns false once nothing overlaps; with -1 it only reports whether
     * something does. Each push is followed by a rescan; an object met again switches to the other
     * axis, a second repeat gives up with true, and so does a push leaving the content area.
     */
    public final boolean scanForTarget(byte maxSlash) {
        // Remembers up to four objects already pushed against.
        short[] record = new short[4];
        GameScreen.fillWithMinusOne(record, (short) -1);
        byte direction = 0;      //向左还是向上检测
        while (true) {
            short partyId = game.mapData.party[0];
            boolean flag = false;
            int count = game.cellOrder.length;
            int l;
            for (l = 0; l < count && partyId != game.cellOrder[l]; l++) {}
            int left = l - 1;
            int right = l + 1;
            int side = 0;
            if (l != -1) {
                // Neighbours are tested alternately left and right of the lead, nearest first.
                while (!flag) {
                    side = side == 0 ? 1 : 0;
                    if (left < 0)
                        side = 1;
                    else if (right >= count)
                        side = 0;
                    int pick;
                    if (side == 0) {
                        pick = left;
                        left--;
                    } else {
                        pick = right;
                        right++;
                    }
                    if (pick < 0 || pick >= count)
                        return false;
                    short other = game.cellOrder[pick];
                    boolean excluded = false;
                    for (int n = 0; n < game.charmList.length; n++) {
                        if (game.mapData.targets[other] == game.charmList[n]) {
                            excluded = true;
                            break;
                        }
                    }
                    // Tests the current overlap, with no shift.
                    if (!excluded && game.mapData.targets[other] != game.selectedIndex)
                        flag = tryMoveTo(partyId, other, (short) 0, (short) 0, (short) 0, false);
                    else
                        flag = false;
                    if (flag) {
                        int[] self = game.mapData.getSpriteRect(game, partyId);
                        int[] box = game.mapData.getSpriteRect(game, other);
                        if (maxSlash == -1)
                            return true;
                        // Facings 4 and 6 push horizontally first, then vertically; 2 and 8 the
                        // reverse. Second-axis pushes must be under 30 pixels.
                        if (maxSlash != 2 && maxSlash != 8) {
                            if (maxSlash == 4 || maxSlash == 6) {
                                if (direction == 0) {
                                    // Pushes right past the box's right edge: self 10 to 30
                                    // against box 0 to 20 moves x by 11, so it starts at 21.
                                    if (self[0] > box[0] && self[0] < box[2] && self[2] > box[2]) {
                                        game.mapData.posX[partyId] += box[2] - self[0] + 1;
                                    } else if (self[2] > box[0] && self[2] < box[2] && self[0] < box[0]) {
                                        game.mapData.posX[partyId] -= self[2] - box[0] + 1;
                                    }
                                } else if (direction == 1) {
                                    if (self[1] < box[3] && self[1] > box[1] && self[3] > box[3]) {
                                        if (box[3] - self[1] + 1 < 30)
                                            game.mapData.posY[partyId] += box[3] - self[1] + 1;
                                    } else if (self[3] > box[1] && box[3] > self[3] && self[1] < box[1]
                                            && self[3] - box[1] + 1 < 30) {
                                        game.mapData.posY[partyId] -= self[3] - box[1] + 1;
                                    }
                                }
                            }
                        } else if (direction == 0) {
                            if (self[1] < box[3] && self[1] > box[1] && self[3] > box[3]) {
                                game.mapData.posY[partyId] += box[3] - self[1] + 1;
                            } else if (self[3] > box[1] && box[3] > self[3] && self[1] < box[1]) {
                                game.mapData.posY[partyId] -= self[3] - box[1] + 1;
                            }
                        } else if (direction == 1) {
                            if (self[0] > box[0] && self[0] < box[2] && self[2] > box[2]) {
                                if (box[2] - self[0] + 1 < 30)
                                    game.mapData.posX[partyId] += box[2] - self[0] + 1;
                            } else if (self[2] > box[0] && self[2] < box[2] && self[0] < box[0]
                                    && self[2] - box[0] + 1 < 30) {
                                game.mapData.posX[partyId] -= self[2] - box[0] + 1;
                            }
                        }
                        int[] moved;
                        // A push that leaves the content area gives up with true.
                        if ((moved = game.mapData.getSpriteRect(game, partyId))[0] >= 0 && moved[2] <= game.contentWidth) {
                            if (moved[1] >= 0 && moved[3] <= game.contentHeight) {
                                boolean seen = false;
                                // An object met again moves to the other axis; the second repeat
                                // gives up.
                                for (int n = 0; n < record.length; n++) {
                                    if (other == record[n]) {
                                        seen = true;
                                        direction++;
                                        break;
                                    }
                                }
                                if (direction >= 2)
                                    return true;
                                if (!seen) {
                                    for (int n = 0; n < record.length; n++) {
                                        if (record[n] == -1) {
                                            record[n] = other;
                                            break;
                                        }
                                    }
                                }
                                // Rescans from the new position.
                                break;
                            }
                            return true;
                        }
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Probes ahead of the lead and returns {1, id} for the first object in cellOrder of the given
     * kind and animation that the shifted lead would overlap, else {0, -1}; without cellOrder {0,
     * 0}.
     */
    private int[] tryFindAdjacent(int kind, int targetAnim, int dir) {
        // The probe is 8 pixels, or 12 with forceStop set.
        int step = 8;
        if (game.forceStop)
            step = 12;
        int dx = 0;
        int dy = 0;
        // dir -1 uses the lead's facing; facings other than 2, 4, 6 and 8 probe in place.
        if (dir == -1)
            dir = game.mapData.facing[game.mapData.getPartyId(0)];
        switch (dir) {
        case 2:
            dy = -step;
            break;

        case 4:
            dx = -step;
            break;

        case 6:
            dx = step;
            break;

        case 8:
            dy = step;
            break;

        default:
            break;
        }
        boolean found = false;
        short match = -1;
        int[] result;
        if (game.cellOrder != null) {
            int count = game.cellOrder.length;
            for (int n = 0; n < count; n++) {
                short cell = game.cellOrder[n];
                short link;
                if ((link = game.mapData.ids[cell]) >= 0 && game.mapData.kinds[cell] == kind
                        && game.mapData.targets[cell] == targetAnim
                        && (found = tryMoveTo(game.mapData.party[0], link, (short) dx, (short) dy, (short) 0, false))) {
                    match = link;
                    break;
                }
            }

            int[] pair = {0, -1};
            if (found) {
                pair[0] = 1;
                pair[1] = match;
            }
            result = pair;
        } else {
            result = new int[2];
        }
        return result;
    }

    /**
     * Looks for a kind 2 object showing any charm animation in direction key (-1 for facing); the
     * first hit stores the charm index plus one in kindByte and the object in kindShort for charm
     * triggers and op 1.
     */
    private void tryUseItem(int key) {
        int count = game.charmList.length;
        for (int n = 0; n < count; n++) {
            int[] found;
            if ((found = tryFindAdjacent(2, game.charmList[n], key))[0] == 1) {
                game.kindByte = (byte) (n + 1);
                game.kindShort = (short) found[1];
                return;
            }
        }
    }

    /**
     * For a positive type, switches to dialogId 416, restarts the idle count and appends row
     * [index, 0, type] to codeMatrix, growing it by one row; types 0 or less do nothing.
     */
    private void pushEvent(byte type, int index) {
        if (type > 0) {
            game.dialogId = 416;                      //触发事件
            game.shakeDir = 0;
            if (game.codeMatrix == null) {
                game.codeMatrix = new short[1][3];
                game.codeMatrix[0][0] = (short) index;
                game.codeMatrix[0][1] = 0;
                game.codeMatrix[0][2] = (short) type;
                return;
            }
            // The matrix is copied into a new one a row longer.
            int oldLen = game.codeMatrix.length;
            short[][] temp = new short[oldLen][3];
            for (int k = 0; k < oldLen; k++)
                GameScreen.copyShorts(game.codeMatrix[k], temp[k]);

            game.codeMatrix = null;
            game.codeMatrix = new short[oldLen + 1][3];
            for (int k = 0; k < oldLen; k++)
                GameScreen.copyShorts(temp[k], game.codeMatrix[k]);

            game.codeMatrix[oldLen][0] = (short) index;
            game.codeMatrix[oldLen][1] = 0;
            game.codeMatrix[oldLen][2] = (short) type;
        }
    }
}
