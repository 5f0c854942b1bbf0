/*
 * Sets up a level and then drives it one tick at a time, with every change written into the shared
 * GameScreen fields. enterLevel either restores a level from flags it kept, or runs a full load:
 * it reads the item table, loads the data tables and save data, applies granted effects, and ends
 * in free-roam dialog state 401. updateSprites runs once per tick. It advances map animations,
 * then runs one of three things: the level-up acknowledgement, the scrolling text of dialog 415,
 * or roaming units, encounters and the script-driven states. sortSprites builds the ordered pool
 * shortPool, and notifyChanged reorders it when needed and derives cellOrder from it. cellOrder is
 * the on-screen list that updateSprites walks and that later overlap checks use.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * The class holds only references to shared objects. All lasting state lives in the GameScreen it
 * was built with, so two runners on one game would share everything.
 */
public final class LevelRunner {

    /**
     * The loop object whose canvas field is cast to an LCDUI Canvas at the end of enterLevel to
     * force a repaint.
     */
    private GameLoop canvas = null;
    
    /**
     * The shared game state that every method reads and writes. Nearly every branch below is
     * chosen by one of its fields.
     */
    private GameScreen game = null;
    
    /**
     * The key state, asked per tick with byte key codes through isSelected, and through isFlagged
     * for the held scroll key of dialog 415.
     */
    private FlagSet keys = null;

    /**
     * Stores the three references as given, with no null checks. A null argument first fails when
     * a method uses it.
     */
    public LevelRunner(GameLoop canvas, GameScreen game, FlagSet keys) {
        this.canvas = canvas;
        this.game = game;
        this.keys = keys;
    }
    
    /**
     * Loads the level in one of two ways chosen by game.finished, then centres the view, builds
     * the visible list and repaints. It always returns 1.
     */
    public final int enterLevel() {
        // Marks the loading state first. Nothing else in this method changes screenState, so it
        // still holds this value when the method returns.
        game.screenState = 200;
        // One loader serves both branches. Its loadedIds collection builds up through addUniqueId
        // and is emptied only at the end of the full load.
        ResourceLoader loader = new ResourceLoader(game);
        // Held true for the whole load and cleared once the view and sprite lists are rebuilt,
        // below.
        game.dirty2 = true;
        // Tips load before the old images are released, so they are available while the new image
        // set loads.
        loader.loadTips();
        game.releaseImages();
        game.loadGameImages();
        // The restore path rebuilds from flags kept in blockedFlags and slotFilled instead of
        // rereading the data tables.
        if (game.finished) {
            game.restoreFull();
            // Copies one kept flag per picture id into buffState.loaded. blockedFlags must
            // therefore hold at least picIds.length entries.
            int length = game.buffState.picIds.length;
            for (int i = 0; i < length; i++) {
                game.buffState.loaded[i] = game.blockedFlags[i];
            }
            // Stage types 7 and 3 also reload detail data for the code of every filled slot.
            // addUniqueId means two slots with the same code queue it once.
            if (game.stageType == 7 || game.stageType == 3) {
                int length1 = game.slotFilled.length;
                for (int i = 0; i < length1; i++) {
                    if (game.slotFilled[i]) {
                        short resourceId = game.battleState.slotCodes[i];
                        loader.addUniqueId(resourceId);
                    }
                }
                loader.loadOrzDetail(true);
            }
            // After the images reload, both kept arrays are dropped. A later restore needs them
            // set again, or the loop at 30 would meet a null array.
            loader.reloadImages();
            game.blockedFlags = null;
            game.slotFilled = null;
        } else {
            // The full load reports progress in steps. stepLoadProgress is called here and after
            // the item table, the event load and the granted effects.
            game.setLoadProgress(100, 25);
            game.stepLoadProgress();
            // Every full load starts with a fresh DialogState. updateSprites later counts its
            // ticks while it is running.
            game.petData = new DialogState(game);
            loader.clearLoadedFlags();
            // Stage types 6 and 7 ask for a collection before the item table is read; other types
            // skip it.
            if (game.stageType == 6 || game.stageType == 7) {
                System.gc();
            }
            // Item table: count, then per item its id, name length and name characters
            try {
                // stream stays null when the resource is missing. The whole table is then skipped
                // and itemInfo keeps whatever it held before.
                DataInputStream stream = null;
                InputStream resourceAsStream;
                if ((resourceAsStream = loader.getClass().getResourceAsStream("/Item.Orz")) != null) {
                    stream = new DataInputStream(resourceAsStream);
                }
                if (stream != null) {
                    loader.game.itemInfo = new ItemCache();
                    // The item count sizes both arrays. If count is 0, both arrays are empty and
                    // the loop reads nothing more.
                    int count = stream.readInt();
                    ItemCache info = loader.game.itemInfo;
                    info.ids = new short[count];
                    info.names = new StringBuffer[count];
                    for (int n = 0; n < count; n++) {
                        short id = stream.readShort();
                        // Each entry is stored at the index given by the id it read, not the loop
                        // index, so the ids must lie in 0..count-1. An id outside that range
                        // throws, and the catch below abandons the rest of the table.
                        loader.game.itemInfo.ids[id] = id;
                        // nameLength is a signed byte and each character takes two bytes through
                        // readChar. A length of 3 reads 6 bytes, and a negative length reads no
                        // characters.
                        byte nameLength = stream.readByte();
                        StringBuffer buffer = new StringBuffer();
                        for (int c = 0; c < nameLength; c++) {
                            buffer.append(stream.readChar());
                        }
                        loader.game.itemInfo.names[id] = buffer;
                        String name = buffer.toString();
                        // When this item's id equals the game's primary item id, the id and its
                        // name are copied into the cache as primaryId and prefix. If no entry
                        // matches, those fields keep their ItemCache defaults.
                        if (loader.game.primaryItemId == loader.game.itemInfo.ids[id]) {
                            loader.game.itemInfo.primaryId = loader.game.primaryItemId;
                            loader.game.itemInfo.prefix = name;
                        }
                        // The bonus and extra ids are recorded only when an entry with that exact
                        // id exists. tryApplyEffect at 129 uses the bonus id captured here.
                        if (loader.game.itemInfo.ids[id] == loader.game.bonusItemId) {
                            loader.game.itemInfo.bonusId = loader.game.bonusItemId;
                        }
                        if (loader.game.itemInfo.ids[id] == loader.game.extraItemId) {
                            loader.game.itemInfo.extraId = loader.game.extraItemId;
                        }
                    }
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {}
            game.stepLoadProgress();
            // The tables load in a fixed order ending with the save data. So the effect checks
            // that follow see values the save already holds, and an effect the save already has
            // (value above 0) is not granted again.
            loader.loadProfessions();
            loader.loadItems();
            loader.loadMonsterZones();
            loader.loadNpcs();
            loader.loadFight();
            loader.loadSkills();
            System.gc();
            // -1 is passed as the event selector for the full-level load.
            loader.loadEvents(-1);
            game.stepLoadProgress();
            loader.loadAi();
            loader.loadTasks();
            loader.loadSaveData();
            // Each grant looks up an effect by its name and applies it once, only when its current
            // value is 0 or less.
            if (game.grantHorse) {
                System.out.println("添加汗血宝马");
                if (game.getEffectValue(game.indexOfName("汗血宝马")) <= 0) {
                    game.tryApplyEffect(game.indexOfName("汗血宝马"), 1);
                }
            }
            if (game.grantQuadExp) {
                System.out.println("四倍经验");
                if (game.getEffectValue(game.indexOfName("四倍经验")) <= 0) {
                    game.tryApplyEffect(game.indexOfName("四倍经验"), 1);
                    // Difficulty is multiplied by 4 and capped at iconSize. For example 3 becomes
                    // 12, then 10 if iconSize is 10.
                    game.difficulty = Math.min(game.iconSize, game.difficulty << 2);
                }
            }
            // The exiting flag applies a bundle of effects, but only when the bundle's own named
            // effect is not held yet.
            if (game.exiting) {
                System.out.println("作弊大礼包");
                if (game.getEffectValue(game.indexOfName("作弊大礼包")) <= 0) {
                    game.tryApplyEffect(game.indexOfName("作弊大礼包"), 1);
                    if (game.getEffectValue(game.indexOfName("汗血宝马")) <= 0) {
                        game.tryApplyEffect(game.indexOfName("汗血宝马"), 1);
                    }
                    game.tryApplyEffect(game.indexOfName("四倍经验2"), 1);
                    // This quadrupling is separate from the one at 117. With both flags set,
                    // difficulty 2 goes to 8 and then to 32, still capped at iconSize.
                    game.difficulty = Math.min(game.iconSize, game.difficulty << 2);
                    // Five of the bonus item captured from the item table are granted. The named
                    // effect below also sets enhancing, but only when that effect was not held
                    // before.
                    game.tryApplyEffect(game.itemInfo.bonusId, 5);
                    if (game.getEffectValue(game.indexOfName("神农锄")) <= 0) {
                        game.tryApplyEffect(game.indexOfName("神农锄"), 1);
                        game.enhancing = true;
                    }
                    game.applyStepValue();
                    // Money is granted through the id returned by getMoneyId, with the fixed
                    // amount 1000000.
                    game.tryApplyEffect(game.getMoneyId(), 1000000);
                    game.tryApplyEffect(game.indexOfName("青铜钥匙"), 50);
                }
            }
            game.stepLoadProgress();
            System.gc();
            // Detail data and images load only after every table and grant, with collections in
            // between. Emptying loadedIds afterwards means the next load's addUniqueId starts from
            // nothing.
            loader.loadOrzDetail(true);
            System.gc();
            loader.reloadImages();
            loader.loadedIds.removeAllElements();
            game.restoreFull();
            // The full load clears any quest fade and enters dialog 401, the free-roam state in
            // which updateSprites handles leader keys and triggers.
            game.questData.fading = false;
            game.dialogId = 401;
        }
        // Runs for both paths: the view is centred before the sprite lists are rebuilt, so the
        // visible list uses the new camera.
        game.centerView(true, 0, 0);
        // The -1 call builds shortPool if needed and creates cellOrder. The leader call after it
        // relies on that cellOrder for its overlap test.
        notifyChanged(-1);
        // Passing the leader re-sorts the draw pool if the leader's body overlaps any sprite on
        // screen.
        notifyChanged(game.mapData.party[0]);
        game.dirty2 = false;
        game.hud.reset();
        // For stage types 2, 3, 9, 10 and 12 the HUD reset runs a second time before the update.
        if (game.stageType == 2 || game.stageType == 3 || game.stageType == 10 || game.stageType == 9 || game.stageType == 12){
            game.hud.reset();
        }
        game.hud.update();
        ((Canvas) canvas.canvas).repaint();
        ((Canvas) canvas.canvas).serviceRepaints();
        // When autoShowQuest is set, the quest transition is reset so it starts again.
        if (game.autoShowQuest){
            game.questData.resetTransition();
        }
        return 1;
    }
    
    /**
     * One game tick. First it ends finished emote playback and advances map animations. Then it
     * runs exactly one of three things: the level-up screen, the dialog 415 text scroll, or
     * roaming units, encounters and the script states.
     */
    public final void updateSprites() {
        // The alias is the same object as this; both spellings are used below.
        LevelRunner level = this;
        // Emote playback is over once every codeTable entry is -1. An empty table counts as
        // finished at once. Until then, the dialog switch near the end is skipped.
        if (game.logEnabled) {
            int allDone = 1;
            for (int j = 0; j < level.game.codeTable.length; j++) {
                if (level.game.codeTable[j] != -1) {
                    allDone = 0;
                    break;
                }
            }
            if (allDone != 0) {
                System.out.println("表情播放完毕");
                level.game.logEnabled = false;
                level.game.logCount = -1;
                level.game.codeTable = null;
                level.game.codeBuffer = null;
                level.game.codeBytes = null;
            }
        }
        // Only sprites in cellOrder, the list of sprites near the camera, animate. Sprites off
        // screen keep their frame until they come back into view.
        int length = level.game.cellOrder.length;
        // The clock is masked to a non-negative int so it can be stored in extraInts and
        // subtracted from it.
        int now = (int) (System.currentTimeMillis() & 0x7fffffffL);
        for (int idx = 0; idx < length; idx++) {
            short id = level.game.cellOrder[idx];
            short slot;
            // Only live entries (id 0 or more) of kind 2 or 3 animate. Kind 2 uses its target
            // directly as the animation index; kind 3 uses the current slotType of its target NPC.
            if ((slot = level.game.mapData.ids[id]) >= 0 && (level.game.mapData.kinds[id] == 2 || level.game.mapData.kinds[id] == 3)) {
                short skill = -1;
                short npc = -1;
                if (level.game.mapData.kinds[id] == 2) {
                    short target;
                    skill = target = level.game.mapData.targets[id];
                } else if (level.game.mapData.kinds[id] == 3) {
                    short target;
                    npc = target = level.game.mapData.targets[id];
                    short action;
                    skill = action = level.game.npcData.slotTypes[npc];
                }
                // A frame advances once the time since the last stamp reaches the frame delay.
                // With a delay of 100, a stamp of 5000 and now at 5100, it advances. levels holds
                // the current frame, counted from 1.
                if (now - level.game.mapData.extraInts[id] >= level.game.battleState.frameDelays[skill]) {
                    if (level.game.mapData.levels[id] < level.game.battleState.frameCount[skill]) {
                        level.game.mapData.levels[id]++;
                    } else {
                        // At the last frame of a kind-3 animation, the NPC's current action is
                        // checked against its own action fields. For the riding leader it is also
                        // checked against the constShortB values.
                        if (level.game.mapData.kinds[id] == 3) {
                            int matches = 0;
                            short current = level.game.npcData.slotTypes[npc];
                            if (npc == level.game.npcIds[0] && level.game.forceStop && (current == level.game.constShortB[0] || current == level.game.constShortB[1] || current == level.game.constShortB[2] || current == level.game.constShortB[3] || current == level.game.npcData.widths[npc] || current == level.game.npcData.heights[npc] || current == level.game.npcData.slotRanks[npc] || current == level.game.npcData.slotFlags[npc])) {
                                matches = 1;
                            }
                            // Any of these eight NPC fields matching also counts. matches only
                            // ever goes from 0 to 1, so the order of the two tests does not change
                            // the result.
                            if (matches == 0 && current == level.game.npcData.spriteIds[npc] || current == level.game.npcData.levels[npc] || current == level.game.npcData.lifetimes[npc] || current == level.game.npcData.mapIds[npc] || current == level.game.npcData.layers[npc] || current == level.game.npcData.groupIds[npc] || current == level.game.npcData.healths[npc] || current == level.game.npcData.speeds[npc]) {
                                matches = 1;
                            }
                            if (matches != 0) {
                                // hasGate is cleared whenever a listed action ends. Under
                                // forceStop, the encounter test at 487 then stays off until
                                // something sets hasGate again.
                                level.game.hasGate = false;
                                int isLeader = 0;
                                if (npc == level.game.npcIds[0] && level.game.forceStop) {
                                    isLeader = 1;
                                }
                                short next = current;
                                // Facing 2, 4, 6 and 8 picks the next action: one of four
                                // constShortC values for the riding leader, or one of the NPC's
                                // own fields otherwise. Any other facing keeps the current action.
                                switch (level.game.mapData.facing[id]) {
                                    case 2:
                                        if (isLeader != 0) {
                                            next = level.game.constShortC[0];
                                            break;
                                        } else {
                                            next = level.game.npcData.layers[npc];
                                            break;
                                        }
                                    case 4:
                                        if (isLeader != 0) {
                                            next = level.game.constShortC[1];
                                            break;
                                        } else {
                                            next = level.game.npcData.healths[npc];
                                            break;
                                        }
                                    case 6:
                                        if (isLeader != 0) {
                                            next = level.game.constShortC[2];
                                            break;
                                        } else {
                                            next = level.game.npcData.speeds[npc];
                                            break;
                                        }
                                    case 8:
                                        if (isLeader != 0) {
                                            next = level.game.constShortC[3];
                                            break;
                                        } else {
                                            next = level.game.npcData.groupIds[npc];
                                            break;
                                        }
                                    default: break;
                                }
                                // Only a real change of action restarts at frame 1 and clears
                                // extraA and extraB. Both boxes are rebuilt because the new action
                                // can have a different size.
                                if (next != level.game.npcData.slotTypes[npc]) {
                                    level.game.mapData.levels[id] = 1;
                                    level.game.npcData.slotTypes[npc] = (short) next;
                                    level.game.mapData.extraA[id] = null;
                                    level.game.mapData.extraB[id] = null;
                                    level.game.mapData.rebuildCollisionBox(level.game, id);
                                    level.game.mapData.rebuildSpriteBox(level.game, id);
                                }
                            }
                            // Every kind-3 animation that reaches its end hides its NPC entry,
                            // whether or not the action changed.
                            level.game.npcData.visible[npc] = false;
                        }
                        // A loop count of -1 repeats forever. Otherwise counts climbs once per
                        // finished loop and the frame resets until the count is reached. With
                        // loopCounts 2, the first end gives count 1 and restarts; the second gives
                        // 2 and holds the last frame.
                        if (level.game.battleState.loopCounts[skill] != -1) {
                            level.game.mapData.counts[id]++;
                            if (level.game.mapData.counts[id] < level.game.battleState.loopCounts[skill]) {
                                level.game.mapData.levels[id] = 1;
                            }
                        } else {
                            level.game.mapData.levels[id] = 1;
                        }
                        // Dialog 416 waits on codeMatrix rows of the form [sprite id, plays done,
                        // plays wanted]. A matching row still below its target is counted up and
                        // keeps the wait going. The dialog ends only when a matching row is full
                        // and the scan meets no unfinished matching row.
                        if (level.game.dialogId == 416) {
                            int finished = 0;
                            for (int row = 0; row < level.game.codeMatrix.length; row++) {
                                if (level.game.codeMatrix[row][0] == id) {
                                    finished = 1;
                                    if (level.game.codeMatrix[row][1] < level.game.codeMatrix[row][2]) {
                                        level.game.codeMatrix[row][1]++;
                                        finished = 0;
                                        break;
                                    }
                                }
                            }
                            if (finished != 0) {
                                level.game.codeMatrix = null;
                                level.game.dialogId = 401;
                            }
                        }
                    }
                    // The stamp moves on whenever the delay has passed, even if the animation was
                    // held on its last frame, so the next check measures from now.
                    level.game.mapData.extraInts[id] = now;
                    byte loops;
                    // A finite animation that has used up its loops on a sprite marked
                    // delete-after-play is removed by setting its id to -1. The index steps back,
                    // so the same slot is read again and skipped because its id is now -1.
                    if ((loops = level.game.battleState.loopCounts[skill]) != -1 && level.game.mapData.counts[id] >= loops && level.game.mapData.deleteAfterPlay[id]) {
                        System.out.println("执行播放完删除");
                        level.game.mapData.ids[id] = -1;
                        idx--;
                    }
                }
            }
        }
        // While the level-up notice shows, key 18 dismisses it. Each occupied party slot then has
        // its experience zeroed and its maximum level raised to its current level.
        if (game.showingLevelUp) {
            if (keys.isSelected((byte) 18)) {
                game.showingLevelUp = false;
                game.levelUpFlash = false;
                for (int idx = 0; idx < game.battle.partySize; idx++) {
                    if (game.battle.slotUnit[idx] >= 0) {
                        game.battle.slotValues[idx][GameScreen.expIndex] = 0;
                        game.battle.slotMaxValues[idx][GameScreen.levelIndex] = game.battle.slotValues[idx][GameScreen.levelIndex];
                    }
                }
            }
        } else if (game.dialogId == 415) {
            // Free scroll of dialog 415: holding key 15 speeds the scroll by 1 per tick up to 16,
            // key 13 leaves at once, and any other input drops the speed back to 1.
            if (!game.scoreActive) {
                if (keys.isSelected((byte) 15) || keys.isFlagged((byte) 15)) {
                    if (game.scoreValue < 16) {
                        game.scoreValue++;
                    }
                } else if (keys.isSelected((byte) 13)) {
                    game.dialogId = 401;
                } else {
                    game.scoreValue = 1;
                }
                // The scroll ends when the last line has moved above bubbleY. For example, with a
                // top of 100, 5 lines and a line height of 20, the last line is at 180, so the
                // scroll ends once 180 is less than bubbleY.
                if (game.bubbleTextY + (game.lineCount - 1) * game.lineHeight < game.bubbleY) {
                    game.dialogId = 401;
                }
                // Text moves only for score kind 0, or for kind 1 when mode is 7 or more.
                if (game.scoreKind == 1 && game.mode >= 7) {
                    game.bubbleTextY -= game.scoreValue;
                } else if (game.scoreKind == 0) {
                    game.bubbleTextY -= game.scoreValue;
                }
            } else if (game.scoreValue > 30 || keys.isSelected((byte) 13)) {
                game.dialogId = 401;
            }
        } else {
            // Roaming units are reached through the chat menu's game reference. Each spawned unit
            // moves only while its box, sized by the selectedIndex row, overlaps the camera view.
            if (game.hasMonsterZones) {
                StateHolder chatMenu = game.chatMenu;
                for (int idx = 0; idx < chatMenu.game.allyArray.length; idx++) {
                    int dirX;
                    int dirY;
                    if (chatMenu.game.allyArray[idx].spawned) {
                        // cooldown counts down one per tick to 0. An encounter can start only at
                        // 0, so a freshly respawned unit waits 5 ticks.
                        if (chatMenu.game.allyArray[idx].cooldown != 0) {
                            chatMenu.game.allyArray[idx].cooldown--;
                        }
                        // A unit whose map sprite is marked delete-after-play is frozen: it
                        // neither moves nor can start an encounter.
                        if (!chatMenu.game.mapData.deleteAfterPlay[chatMenu.game.allyArray[idx].spriteId]) {
                            short rowWidth;
                            short rowHeight;
                            if (chatMenu.game.allyArray[idx].x > chatMenu.game.cameraX - (rowWidth = chatMenu.game.battleState.rowWidths[chatMenu.game.selectedIndex]) && chatMenu.game.allyArray[idx].x < chatMenu.game.cameraX + chatMenu.game.viewWidth && chatMenu.game.allyArray[idx].y > chatMenu.game.cameraY - (rowHeight = chatMenu.game.battleState.heights[chatMenu.game.selectedIndex]) && chatMenu.game.allyArray[idx].y < chatMenu.game.cameraY + chatMenu.game.viewHeight) {
                                // Move type 1 units stand still. Direction 0 matches no case in
                                // the movement switch below.
                                if (chatMenu.game.allyArray[idx].moveType == 1) {
                                    chatMenu.game.allyArray[idx].direction = 0;
                                } else {
                                    // The chase rules run only in free roam (dialog 401), with
                                    // shakeDir at least 3 and the leader not riding. They compare
                                    // the leader's centre and this unit's centre, each found as
                                    // position plus half the size.
                                    if (!chatMenu.game.forceStop && chatMenu.game.dialogId == 401 && chatMenu.game.shakeDir >= 3) {
                                        short leader = chatMenu.game.mapData.party[0];
                                        int leaderX = chatMenu.game.mapData.posX[leader] + (chatMenu.game.mapData.getWidthOf(chatMenu.game, leader) >> 1);
                                        int leaderY = chatMenu.game.mapData.posY[leader] + (chatMenu.game.mapData.getHeightOf(chatMenu.game, leader) >> 1);
                                        int unitX = chatMenu.game.allyArray[idx].x + (rowWidth >> 1);
                                        int unitY = chatMenu.game.allyArray[idx].y + (rowHeight >> 1);
                                        // Leader inside the alert area starts a chase; a unit outside its roam area keeps chasing
                                        if (leaderX > chatMenu.game.allyArray[idx].boxB[0] && leaderX < chatMenu.game.allyArray[idx].boxB[0] + chatMenu.game.allyArray[idx].boxB[2] && leaderY > chatMenu.game.allyArray[idx].boxB[1] && leaderY < chatMenu.game.allyArray[idx].boxB[1] + chatMenu.game.allyArray[idx].boxB[3]) {
                                            // Inside the alert box, a chase starts only if the
                                            // unit's requirement is met. A unit that is already
                                            // chasing is left as it is.
                                            if (!chatMenu.game.allyArray[idx].chasing && chatMenu.game.meetsRequirement(chatMenu.game.allyArray[idx].requirement)) {
                                                chatMenu.game.allyArray[idx].chasing = true;
                                                chatMenu.game.allyArray[idx].speed = 2;
                                            }
                                        } else if (!chatMenu.game.allyArray[idx].chasing && unitX > chatMenu.game.allyArray[idx].roamArea[0] && unitX < chatMenu.game.allyArray[idx].roamArea[0] + chatMenu.game.allyArray[idx].roamArea[2] && unitY > chatMenu.game.allyArray[idx].roamArea[1] && unitY < chatMenu.game.allyArray[idx].roamArea[1] + chatMenu.game.allyArray[idx].roamArea[3]) {
                                            chatMenu.game.allyArray[idx].speed = 2;
                                            chatMenu.game.allyArray[idx].chasing = false;
                                        } else {
                                            chatMenu.game.allyArray[idx].chasing = true;
                                            chatMenu.game.allyArray[idx].speed = 2;
                                        }
                                    }
                                    // Chase direction codes match the movement switch: 3 is left,
                                    // 4 is right, 1 is up, 2 is down. The unit's top-left corner
                                    // is compared with the leader's centre.
                                    if (chatMenu.game.allyArray[idx].chasing) {
                                        short leader = chatMenu.game.mapData.party[0];
                                        int leaderX = chatMenu.game.mapData.posX[leader] + (chatMenu.game.mapData.getWidthOf(chatMenu.game, leader) >> 1);
                                        int leaderY = chatMenu.game.mapData.posY[leader] + (chatMenu.game.mapData.getHeightOf(chatMenu.game, leader) >> 1);
                                        if (chatMenu.game.allyArray[idx].x > leaderX) {
                                            dirX = 3;
                                        } else if (chatMenu.game.allyArray[idx].x < leaderX) {
                                            dirX = 4;
                                        } else {
                                            dirX = 0;
                                        }
                                        if (chatMenu.game.allyArray[idx].y > leaderY) {
                                            dirY = 1;
                                        } else if (chatMenu.game.allyArray[idx].y < leaderY) {
                                            dirY = 2;
                                        } else {
                                            dirY = 0;
                                        }
                                        // The horizontal step wins while the x gap is larger than
                                        // the speed and the move is not blocked. Speed is cut to
                                        // the remaining gap, so the unit does not overshoot. With
                                        // x 50, a leader at 48 and speed 2, the gap of 2 is not
                                        // larger than 2, so a vertical step is taken instead.
                                        if (Math.abs(chatMenu.game.allyArray[idx].x - leaderX) > chatMenu.game.allyArray[idx].speed && dirX != chatMenu.game.allyArray[idx].blockedDirection) {
                                            chatMenu.game.allyArray[idx].direction = (short) dirX;
                                            chatMenu.game.allyArray[idx].speed = (short) Math.min(chatMenu.game.allyArray[idx].speed, Math.abs(chatMenu.game.allyArray[idx].x - leaderX));
                                        } else if (dirY != chatMenu.game.allyArray[idx].blockedDirection) {
                                            chatMenu.game.allyArray[idx].direction = (short) dirY;
                                            chatMenu.game.allyArray[idx].speed = (short) Math.min(chatMenu.game.allyArray[idx].speed, Math.abs(chatMenu.game.allyArray[idx].y - leaderY));
                                        }
                                        // The block is forgotten after one chase choice, so a
                                        // blocked direction is only avoided for a single tick.
                                        chatMenu.game.allyArray[idx].blockedDirection = 0;
                                    } else if (chatMenu.game.allyArray[idx].pickNewDirection) {
                                        // A wandering unit picks a random direction from
                                        // randomInRange(0, 4). If it equals the blocked direction
                                        // it moves on by one, wrapping past 4 to 1. A step budget
                                        // comes from randomInRange(1, 6).
                                        chatMenu.game.allyArray[idx].direction = (short) chatMenu.game.randomInRange(0, 4);
                                        if (chatMenu.game.allyArray[idx].direction == chatMenu.game.allyArray[idx].blockedDirection) {
                                            chatMenu.game.allyArray[idx].direction++;
                                            if (chatMenu.game.allyArray[idx].direction > 4) {
                                                chatMenu.game.allyArray[idx].direction = 1;
                                            }
                                        }
                                        chatMenu.game.allyArray[idx].stepsLeft = (short) chatMenu.game.randomInRange(1, 6);
                                        chatMenu.game.allyArray[idx].pickNewDirection = false;
                                    }
                                }
                                // Moves stay inside the roam area. The usable range is the area
                                // size minus the unit size, so the whole unit stays in. With an
                                // area starting at x 100 and 80 wide, and a 16-wide unit, x is
                                // capped at 164.
                                short left = chatMenu.game.allyArray[idx].roamArea[0];
                                short top = chatMenu.game.allyArray[idx].roamArea[1];
                                short rangeX = (short) (chatMenu.game.allyArray[idx].roamArea[2] - rowWidth);
                                short rangeY = (short) (chatMenu.game.allyArray[idx].roamArea[3] - rowHeight);
                                switch (chatMenu.game.allyArray[idx].direction) {
                                    case 1:
                                        // Each move first asks collides with the step as an
                                        // offset. A blocked move records its direction so the next
                                        // choice avoids it. A successful move copies the new
                                        // position to the map sprite.
                                        if (!chatMenu.game.collides(chatMenu.game.allyArray[idx].spriteId, 0, -chatMenu.game.allyArray[idx].speed, 0)) {
                                            chatMenu.game.allyArray[idx].y -= chatMenu.game.allyArray[idx].speed;
                                            // Reaching an edge clamps the position, ends any chase
                                            // and uses up the step budget, so a new wander
                                            // direction is chosen next.
                                            if (chatMenu.game.allyArray[idx].y < top) {
                                                chatMenu.game.allyArray[idx].chasing = false;
                                                chatMenu.game.allyArray[idx].y = top;
                                                chatMenu.game.allyArray[idx].stepsLeft = 0;
                                            }
                                            chatMenu.game.mapData.setPosition(chatMenu.game.allyArray[idx].spriteId, chatMenu.game.allyArray[idx].x, chatMenu.game.allyArray[idx].y, chatMenu.game.allyArray[idx].z);
                                            break;
                                        } else {
                                            chatMenu.game.allyArray[idx].blockedDirection = 1;
                                            break;
                                        }
                                    case 2:
                                        if (!chatMenu.game.collides(chatMenu.game.allyArray[idx].spriteId, 0, chatMenu.game.allyArray[idx].speed, 0)) {
                                            chatMenu.game.allyArray[idx].y += chatMenu.game.allyArray[idx].speed;
                                            if (chatMenu.game.allyArray[idx].y > top + rangeY) {
                                                chatMenu.game.allyArray[idx].chasing = false;
                                                chatMenu.game.allyArray[idx].y = (short) (top + rangeY);
                                                chatMenu.game.allyArray[idx].stepsLeft = 0;
                                            }
                                            chatMenu.game.mapData.setPosition(chatMenu.game.allyArray[idx].spriteId, chatMenu.game.allyArray[idx].x, chatMenu.game.allyArray[idx].y, chatMenu.game.allyArray[idx].z);
                                            break;
                                        } else {
                                            chatMenu.game.allyArray[idx].blockedDirection = 2;
                                            break;
                                        }
                                    case 3:
                                        if (!chatMenu.game.collides(chatMenu.game.allyArray[idx].spriteId, -chatMenu.game.allyArray[idx].speed, 0, 0)) {
                                            chatMenu.game.allyArray[idx].x -= chatMenu.game.allyArray[idx].speed;
                                            if (chatMenu.game.allyArray[idx].x < left) {
                                                chatMenu.game.allyArray[idx].chasing = false;
                                                chatMenu.game.allyArray[idx].x = left;
                                                chatMenu.game.allyArray[idx].stepsLeft = 0;
                                            }
                                            chatMenu.game.mapData.setPosition(chatMenu.game.allyArray[idx].spriteId, chatMenu.game.allyArray[idx].x, chatMenu.game.allyArray[idx].y, chatMenu.game.allyArray[idx].z);
                                            break;
                                        } else {
                                            chatMenu.game.allyArray[idx].blockedDirection = 3;
                                            break;
                                        }
                                    case 4:
                                        if (!chatMenu.game.collides(chatMenu.game.allyArray[idx].spriteId, chatMenu.game.allyArray[idx].speed, 0, 0)) {
                                            chatMenu.game.allyArray[idx].x += chatMenu.game.allyArray[idx].speed;
                                            if (chatMenu.game.allyArray[idx].x > left + rangeX) {
                                                chatMenu.game.allyArray[idx].chasing = false;
                                                chatMenu.game.allyArray[idx].x = (short) (left + rangeX);
                                                chatMenu.game.allyArray[idx].stepsLeft = 0;
                                            }
                                            chatMenu.game.mapData.setPosition(chatMenu.game.allyArray[idx].spriteId, chatMenu.game.allyArray[idx].x, chatMenu.game.allyArray[idx].y, chatMenu.game.allyArray[idx].z);
                                            break;
                                        } else {
                                            chatMenu.game.allyArray[idx].blockedDirection = 4;
                                            break;
                                        }
                                }
                                // A wandering unit asks for a new direction once its steps run
                                // out. Otherwise it spends one step and clears the block.
                                if (!chatMenu.game.allyArray[idx].chasing) {
                                    if (chatMenu.game.allyArray[idx].stepsLeft <= 0) {
                                        chatMenu.game.allyArray[idx].pickNewDirection = true;
                                        chatMenu.game.allyArray[idx].stepsLeft = 0;
                                    } else {
                                        chatMenu.game.allyArray[idx].blockedDirection = 0;
                                        chatMenu.game.allyArray[idx].stepsLeft--;
                                    }
                                }
                                // Encounters need shakeDir above 3, which is stricter than the 3
                                // or more of the chase rules, along with free roam and a finished
                                // cooldown.
                                if (chatMenu.game.dialogId == 401 && chatMenu.game.shakeDir > 3) {
                                    short leaderSprite = chatMenu.game.mapData.getPartyId(0);
                                    if (chatMenu.game.allyArray[idx].cooldown == 0) {
                                        boolean encountered = false;
                                        // While riding, contact is tested only when hasGate is
                                        // set, and the last argument true is passed to tryMoveTo.
                                        // On foot it is always tested.
                                        if (chatMenu.game.forceStop) {
                                            if (chatMenu.game.hasGate) {
                                                encountered = chatMenu.game.scriptRunner.tryMoveTo(chatMenu.game.allyArray[idx].spriteId, leaderSprite, (short) 0, (short) 0, (short) 0, true);
                                            }
                                        } else {
                                            encountered = chatMenu.game.scriptRunner.tryMoveTo(chatMenu.game.allyArray[idx].spriteId, leaderSprite, (short) 0, (short) 0, (short) 0, false);
                                        }
                                        if (encountered) {
                                            // The enemy count is random between the unit's minimum
                                            // and maximum. Each enemy picks a random index and
                                            // takes the id and level stored at that same index.
                                            int enemyCount = chatMenu.game.randomInRange(chatMenu.game.allyArray[idx].minEnemies, chatMenu.game.allyArray[idx].maxEnemies);
                                            int[] zeros = new int[enemyCount];
                                            int[] indices = new int[enemyCount];
                                            int[] unitIds = new int[enemyCount];
                                            int[] handles = new int[enemyCount];
                                            for (int k = 0; k < enemyCount; k++) {
                                                zeros[k] = 0;
                                                indices[k] = k;
                                                int pick = chatMenu.game.randomInRange(0, chatMenu.game.allyArray[idx].enemyIds.length - 1);
                                                unitIds[k] = chatMenu.game.allyArray[idx].enemyIds[pick];
                                                handles[k] = chatMenu.game.allyArray[idx].enemyLevels[pick];
                                            }
                                            if (chatMenu.game.forceStop) {
                                                // Riding: the encounter is settled at once instead of opening a battle
                                                BattleController craft = chatMenu.game.battleController;
                                                // The encounter arrays are handed to the battle
                                                // controller, and enemy k is written into battle row
                                                // partySize + k. With a party of 3, enemy 0 fills
                                                // row 3.
                                                craft.selectedSlot = idx;
                                                craft.actionTypes = zeros;
                                                craft.actionSlots = indices;
                                                craft.unitIds = unitIds;
                                                craft.actionArgs = handles;
                                                int length1 = zeros.length;
                                                int index;
                                                for (index = 0; index < length1; index++) {
                                                    // Filling stops at the first negative unit id. In
                                                    // that case the party adjustment after the loop does
                                                    // not run.
                                                    if (unitIds[index] < 0) {
                                                        break;
                                                    }
                                                    int unitId = unitIds[index];
                                                    SearchState search = null;
                                                    int row = -1;
                                                    if (zeros[index] == 0) {
                                                        row = indices[index] + craft.game.battle.partySize;
                                                        // Level comes from the encounter entry and
                                                        // experience from calcLevelCost of that level. Every
                                                        // other attribute comes from growthData for the
                                                        // unit's parent id at that level.
                                                        craft.game.battle.slotValues[row][GameScreen.levelIndex] = handles[index];
                                                        craft.game.battle.slotMaxValues[row][GameScreen.levelIndex] = handles[index];
                                                        search = craft.game.growthData(craft.game.npcData.parentIds[unitId], handles[index]);
                                                        craft.game.battle.slotValues[row][GameScreen.expIndex] = BattleController.calcLevelCost(handles[index]);
                                                        craft.game.battle.slotMaxValues[row][GameScreen.expIndex] = BattleController.calcLevelCost(handles[index]);
                                                    }
                                                    craft.game.battle.slotUnit[row] = unitIds[index];
                                                    for (int attr = 0; attr < craft.game.attrNames.length; attr++) {
                                                        if (attr != GameScreen.levelIndex && attr != GameScreen.expIndex) {
                                                            craft.game.battle.slotValues[row][attr] = search.stats[attr];
                                                            craft.game.battle.slotMaxValues[row][attr] = search.stats[attr];
                                                        }
                                                    }
                                                }
                                                // Only when every enemy was filled: each occupied
                                                // party slot swaps its unit id for the
                                                // npcData.timers entry of the old id. Its attributes
                                                // from 2 up to length - 3 are refilled from their
                                                // maxima, and its experience is zeroed.
                                                if (index >= length1) {
                                                    for (int member = 0; member < craft.game.battle.partySize; member++) {
                                                        if (craft.game.battle.slotUnit[member] >= 0) {
                                                            int oldId = craft.game.battle.slotUnit[member];
                                                            craft.game.battle.slotUnit[member] = craft.game.npcData.timers[oldId];
                                                            for (int attr = 2; attr < craft.game.attrNames.length - 2; attr++) {
                                                                craft.game.battle.slotValues[member][attr] = craft.game.battle.slotMaxValues[member][attr];
                                                            }
                                                            craft.game.battle.slotValues[member][GameScreen.expIndex] = 0;
                                                        }
                                                    }
                                                }
                                                // arenaMode is set only around settleBattle(true).
                                                // The results are read back from party slot 0's
                                                // experience and from earnedMoney.
                                                chatMenu.game.arenaMode = true;
                                                chatMenu.game.battleController.settleBattle(true);
                                                chatMenu.game.arenaMode = false;
                                                int exp = chatMenu.game.battle.slotValues[0][GameScreen.expIndex];
                                                int dialogIndex = chatMenu.game.earnedMoney;
                                                if (exp != 0) {
                                                    // Earned experience is shown as floating text at the
                                                    // leader's position. Earned money is granted at the
                                                    // same spot through the money id.
                                                    chatMenu.game.showFloatingText(new StringBuffer().append("经验 x ").append(exp).toString(), 16559881, chatMenu.game.mapData.posX[leaderSprite], chatMenu.game.mapData.posY[leaderSprite]);
                                                }
                                                if (dialogIndex != 0) {
                                                    chatMenu.game.grantItem(chatMenu.game.mapData.posX[leaderSprite], chatMenu.game.mapData.posY[leaderSprite], chatMenu.game.getMoneyId(), dialogIndex, 2);
                                                }
                                            } else {
                                                // On foot the encounter opens a full battle through
                                                // the script runner with the same arrays.
                                                chatMenu.game.scriptRunner.startBattle(idx, zeros, indices, unitIds, handles, true, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Outside screen state 300, the first unspawned unit found ends the whole
                        // unit loop, so units after it are not processed this tick.
                        if (chatMenu.game.screenState != 300) {
                            break;
                        }
                        if (chatMenu.game.allyArray[idx].respawnDelay != 0) {
                            // Each tick adds 100 to lastTime. For example, from 0 with a
                            // respawnTime of 1000, the 11th tick reaches 1100 and respawns the
                            // unit.
                            chatMenu.game.allyArray[idx].lastTime += 100L;
                            if (chatMenu.game.allyArray[idx].lastTime > chatMenu.game.allyArray[idx].respawnTime) {
                                chatMenu.game.allyArray[idx].spawned = true;
                                chatMenu.game.allyArray[idx].chasing = false;
                                chatMenu.game.allyArray[idx].cooldown = 5;
                                chatMenu.game.mapData.disabled[chatMenu.game.allyArray[idx].spriteId] = false;
                                // Respawn also clears the chase flag, sets the cooldown and
                                // re-enables the map sprite before its animation is set.
                                chatMenu.game.scriptRunner.setObjectAnim(0, 0, chatMenu.game.currentIndex, chatMenu.game.allyArray[idx].spriteId, 2, chatMenu.game.selectedIndex, (byte) 0, true);
                            }
                        }
                    }
                }
            }
            ScriptRunner runner;
            // The pet dialog's tick counter advances only while it is running.
            if ((runner = game.scriptRunner).game.petData.running) {
                runner.game.petData.ticks++;
            }
            // During a quest fade, input is ignored except key 12. That key closes the quest, but
            // only when feature flag 6 is on.
            if (runner.game.questData.fading) {
                if (runner.game.featureFlags[6] && runner.flags.isSelected((byte) 12)) {
                    runner.game.questData.fading = false;
                    runner.game.onQuestClosed();
                }
            } else if (runner.game.waitTime > 0L) {
                runner.game.shakeDir = 0;
                if (System.currentTimeMillis() >= runner.game.waitUntil) {
                    runner.game.waitTime = 0L;
                }
            } else {
                // In free roam with shakeDir above 3, key 12 switches to screen state 600 and key
                // 13 opens the menu. Otherwise the dialog-specific handling runs, unless emotes
                // are playing.
                if (runner.flags.isSelected((byte) 12)) {
                    if (runner.game.dialogId == 401 && runner.game.shakeDir > 3) {
                        runner.game.screenState = 600;
                        runner.game.gridCellW = 1;
                    }
                } else if (runner.flags.isSelected((byte) 13)) {
                    if (runner.game.dialogId == 401 && runner.game.shakeDir > 3) {
                        runner.game.enterMenu(null);
                    }
                } else if (!runner.game.logEnabled) {
                    switch (runner.game.dialogId) {
                        case 401:
                            runner.handleLeaderKeys();
                            runner.checkTriggers();
                            break;
                        // Dialogs 412 and 414 move something towards the target point
                        // (targetIndex, attackerIndex, comboIndex) by at most comboCount per tick.
                        // They move the camera when skillIndex is negative and the map entry it
                        // names otherwise.
                        case 412:
                        case 414:
                            runner.game.shakeDir = 0;
                            int doneX = 0;
                            int doneY = 0;
                            int doneZ = 0;
                            if (runner.game.skillIndex < 0) {
                                if (runner.game.targetIndex > runner.game.cameraX) {
                                    runner.game.scrollBy(Math.min(runner.game.comboCount, runner.game.targetIndex - runner.game.cameraX), 0);
                                } else if (runner.game.targetIndex < runner.game.cameraX) {
                                    runner.game.scrollBy(-Math.min(runner.game.comboCount, runner.game.cameraX - runner.game.targetIndex), 0);
                                } else {
                                    doneX = 1;
                                }
                                if (runner.game.attackerIndex > runner.game.cameraY) {
                                    runner.game.scrollBy(0, Math.min(runner.game.comboCount, runner.game.attackerIndex - runner.game.cameraY));
                                } else if (runner.game.attackerIndex < runner.game.cameraY) {
                                    runner.game.scrollBy(0, -Math.min(runner.game.comboCount, runner.game.cameraY - runner.game.attackerIndex));
                                } else {
                                    doneY = 1;
                                }
                                // The camera is held inside the content: max(0, min(contentWidth -
                                // viewWidth, cameraX)). With content 800, view 240 and camera 600,
                                // it becomes 560, and that axis then counts as done.
                                int max = Math.max(0, Math.min(runner.game.contentWidth - runner.game.viewWidth, runner.game.cameraX));
                                if (runner.game.cameraX != max) {
                                    runner.game.setViewX(max);
                                    doneX = 1;
                                }
                                int maxY = Math.max(0, Math.min(runner.game.contentHeight - runner.game.viewHeight, runner.game.cameraY));
                                if (runner.game.cameraY != maxY) {
                                    runner.game.setViewY(maxY);
                                    doneY = 1;
                                }
                                if (doneX != 0 && doneY != 0) {
                                    runner.game.dialogId = 401;
                                }
                                // Refreshes the visible list after each camera step so cellOrder
                                // follows the pan.
                                runner.game.questHandler.notifyChanged(-1);
                            } else {
                                int signX = 1;
                                int signY = 1;
                                int signZ = 1;
                                int stepX = 0;
                                int stepY = 0;
                                int stepZ = 0;
                                int unit = runner.game.skillIndex;
                                if (runner.game.targetIndex > runner.game.mapData.posX[unit]) {
                                    signX = 1;
                                    stepX = Math.min(runner.game.comboCount, runner.game.targetIndex - runner.game.mapData.posX[unit]);
                                } else if (runner.game.targetIndex < runner.game.mapData.posX[unit]) {
                                    signX = -1;
                                    stepX = Math.min(runner.game.comboCount, runner.game.mapData.posX[unit] - runner.game.targetIndex);
                                } else {
                                    doneX = 1;
                                }
                                if (runner.game.attackerIndex > runner.game.mapData.posY[unit]) {
                                    signY = 1;
                                    stepY = Math.min(runner.game.comboCount, runner.game.attackerIndex - runner.game.mapData.posY[unit]);
                                } else if (runner.game.attackerIndex < runner.game.mapData.posY[unit]) {
                                    signY = -1;
                                    stepY = Math.min(runner.game.comboCount, runner.game.mapData.posY[unit] - runner.game.attackerIndex);
                                } else {
                                    doneY = 1;
                                }
                                if (runner.game.comboIndex > runner.game.mapData.posZ[unit]) {
                                    signZ = 1;
                                    stepZ = Math.min(runner.game.comboCount, runner.game.comboIndex - runner.game.mapData.posZ[unit]);
                                } else if (runner.game.comboIndex < runner.game.mapData.posZ[unit]) {
                                    signZ = -1;
                                    stepZ = Math.min(runner.game.comboCount, runner.game.mapData.posZ[unit] - runner.game.comboIndex);
                                } else {
                                    doneZ = 1;
                                }
                                // Outside auto mode only one axis moves per tick: x first, then y,
                                // then z. Auto mode steps all three at once.
                                if (!runner.game.autoMode) {
                                    if (stepX != 0) {
                                        stepY = 0;
                                        stepZ = 0;
                                    } else if (stepY != 0) {
                                        stepZ = 0;
                                    }
                                }
                                if (runner.game.mapData.kinds[unit] == 3) {
                                    short npc = runner.game.mapData.targets[unit];
                                    int direction = -1;
                                    // Moving the NPC shown on the selected tab turns riding off
                                    // and sets moveSpeed to 6.
                                    if (npc == runner.game.selectedTab) {
                                        runner.game.forceStop = false;
                                        runner.game.moveSpeed = 6;
                                    }
                                    // A walk action is chosen with the same numbering as facing at
                                    // 222: 4 left, 6 right, 2 up, 8 down. Only the first
                                    // unfinished of x and y decides it.
                                    if (doneX == 0) {
                                        if (signX < 0) {
                                            direction = 4;
                                        } else {
                                            direction = 6;
                                        }
                                    } else if (doneY == 0) {
                                        if (signY < 0) {
                                            direction = 2;
                                        } else {
                                            direction = 8;
                                        }
                                    }
                                    short walkAction = -1;
                                    switch (direction) {
                                        case 2:
                                            walkAction = runner.game.npcData.spriteIds[npc];
                                            break;
                                        case 4:
                                            walkAction = runner.game.npcData.lifetimes[npc];
                                            break;
                                        case 6:
                                            walkAction = runner.game.npcData.mapIds[npc];
                                            break;
                                        case 8:
                                            walkAction = runner.game.npcData.levels[npc];
                                            break;
                                        default: break;
                                    }
                                    if (walkAction >= 0 && npc >= 0) {
                                        runner.setUnitState(0, 0, npc, 3, walkAction, (byte) 0);
                                    }
                                }
                                // moveUnit runs while any axis is still short of the target. Once
                                // all three are reached, the dialog returns to 401 and the view
                                // recentres on the unit unless it is the leader.
                                if (doneX == 0 || doneY == 0 || doneZ == 0) {
                                    runner.moveUnit(runner.game.currentIndex, runner.game.skillIndex, runner.game.currentIndex, signX, signY, signZ, stepX, stepY, stepZ, false, runner.game.difficulty2);
                                }
                                if (doneX != 0 && doneY != 0 && doneZ != 0) {
                                    runner.game.dialogId = 401;
                                    if (unit != runner.game.mapData.party[0]) {
                                        runner.game.centerView(true, unit);
                                    }
                                }
                            }
                            break;
                        // Dialogs 403 and 411 take the same leader keys and triggers as free roam.
                        case 403:
                        case 411:
                            runner.handleLeaderKeys();
                            runner.checkTriggers();
                            break;
                        default: break;
                    }
                }
            }
        }
    }
    
    /**
     * Builds shortPool, the ordered pool of sprites from firstSprite onward whose ids are 0 or
     * more and whose body rect is non-null. Only the first count slots are filled; the rest keep
     * Java's default 0.
     */
    public final void sortSprites() {
        if (game.mapData == null) {
            return;
        }
        short first = game.mapData.firstSprite;
        int length;
        short[] order = new short[(length = game.mapData.ids.length) - first];
        int count = 0;
        for (short sprite = (short) first; sprite < length; sprite++) {
            int[] bounds;
            if (game.mapData.ids[sprite] >= 0 && (bounds = game.mapData.getBodyRect(game, game.mapData.ids[sprite])) != null) {
                order[count] = sprite;
                count++;
            }
        }
        int total = count;
        // Insertion sort in place. A sprite whose sprite rect has [0] equal to [2] or [1] equal to
        // [3] has zero size, and such sprites are not moved themselves.
        for (int n = 0; n < total; n++) {
            short sprite;
            int[] bounds;
            if ((sprite = order[n]) >= 0 && (bounds = game.mapData.getSpriteRect(game, sprite)) != null && bounds[0] != bounds[2] && bounds[1] != bounds[3]) {
                int j;
                int[] other;
                // Find the insertion point among the sprites already ordered before this one
                for (j = n - 1; j >= 0 && (order[j] < 0 || (other = game.mapData.getSpriteRect(game, order[j])) == null || other[0] == other[2] || other[1] == other[3] || (bounds[4] < other[4] + other[5] || (other[4] != other[5] || other[5] != 0) && (other[5] <= 0 || bounds[3] + bounds[4] <= other[1] + other[4] + other[5])) && (bounds[4] + bounds[5] <= other[4] || bounds[3] < other[3])); j--);
                if (j != n - 1) {
                    for (int k = n; k > j + 1; k--) {
                        order[k] = order[k - 1];
                    }
                }
                // Entries from the stop point up to n were shifted right by one, so the sprite
                // lands just after the stop point.
                order[j + 1] = (short) sprite;
            }
        }
        game.shortPool = null;
        game.shortPool = order;
    }
    
    /**
     * Keeps the draw pool and visible list current. i is a sprite to check for overlap, or -1 to
     * only rebuild the visible list from the current camera.
     */
    public final void notifyChanged(int i) {
        if (game.mapData == null) {
            return;
        }
        // The pool is built lazily on the first call, so cellOrder can always be derived from it.
        if (game.shortPool == null) {
            sortSprites();
        }
        int overlapping = 0;
        if (i != -1) {
            int[] bounds = game.mapData.getBodyRect(game, i);
            // The overlap test uses the visible list from before this call, so cellOrder must
            // already exist whenever i is not -1.
            int length = game.cellOrder.length;
            for (int n = 0; n < length; n++) {
                if (game.cellOrder[n] >= 0 && game.cellOrder[n] != i) {
                    int[] other = null;
                    // rectsOverlap reports overlap as 1. One overlap with any other visible body
                    // is enough to re-sort the whole pool.
                    if (ScriptRunner.rectsOverlap(other = game.mapData.getBodyRect(game, game.cellOrder[n]), bounds) == 1) {
                        overlapping = 1;
                        break;
                    }
                }
            }
            if (overlapping != 0) {
                short[] pool = game.shortPool;
                int length1 = game.shortPool.length;
                for (int n = 0; n < length1; n++) {
                    short sprite;
                    if ((sprite = pool[n]) >= 0) {
                        int[] spriteBounds;
                        // The riding leader is placed by its body rect; every other sprite by its
                        // sprite rect, as in sortSprites.
                        if (game.forceStop && sprite == game.mapData.party[0]) {
                            spriteBounds = game.mapData.getBodyRect(game, sprite);
                        } else {
                            spriteBounds = game.mapData.getSpriteRect(game, sprite);
                        }
                        if (spriteBounds != null && spriteBounds[0] != spriteBounds[2] && spriteBounds[1] != spriteBounds[3]) {
                            int j;
                            int[] other;
                            // Same insertion test as sortSprites, applied in place to the existing
                            // pool, so only entries out of order move.
                            for (j = n - 1; j >= 0 && (pool[j] < 0 || (other = game.mapData.getSpriteRect(game, pool[j])) == null || other[0] == other[2] || other[1] == other[3] || (spriteBounds[4] < other[4] + other[5] || (other[4] != other[5] || other[5] != 0) && (other[5] <= 0 || spriteBounds[3] + spriteBounds[4] <= other[1] + other[4] + other[5])) && (spriteBounds[4] + spriteBounds[5] <= other[4] || spriteBounds[3] < other[3])); j--);
                            if (j != n - 1) {
                                for (int k = n; k > j + 1; k--) {
                                    pool[k] = pool[k - 1];
                                }
                            }
                            pool[j + 1] = (short) sprite;
                        }
                    }
                }
                game.shortPool = null;
                game.shortPool = pool;
            }
        }
        short first = game.mapData.firstSprite;
        int length;
        // The visible window is the camera view widened on every side by moveSpeed times
        // marginSteps. With the camera at x 100, a view of 240, speed 4 and 3 steps, the margin is
        // 12, so x runs from 88 to 352.
        int margin = game.moveSpeed * game.marginSteps;
        int minX = game.cameraX - margin;
        int minY = game.cameraY - margin;
        int maxX = game.cameraX + game.viewWidth + margin;
        int maxY = game.cameraY + game.viewHeight + margin;
        short[] visible = new short[(length = game.mapData.ids.length) - first];
        int count = 0;
        int length1 = game.shortPool.length;
        for (int n = 0; n < length1; n++) {
            short sprite;
            if ((sprite = game.shortPool[n]) >= 0) {
                int[] bounds = null;
                // A sprite counts as visible when its body rect overlaps the widened window. Its
                // edges may sit exactly on the window border.
                if ((bounds = game.mapData.getBodyRect(game, game.mapData.ids[sprite])) != null && bounds[2] >= minX && bounds[3] >= minY && bounds[0] <= maxX && bounds[1] <= maxY) {
                    visible[count] = sprite;
                    count++;
                }
            }
        }
        // The visible list keeps the pool's order, so updateSprites and drawing meet sprites in
        // draw order.
        game.cellOrder = null;
        game.cellOrder = visible;
    }
}
