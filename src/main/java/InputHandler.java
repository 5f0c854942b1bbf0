/*
 * Turns key presses into menu actions, one call per frame. update() tests a chain of modal flags
 * on the shared GameScreen: the confirmation dialog, the action list, the target picker, the
 * detail view and the equipment picker. Only when none of them is set does it dispatch on
 * gridCellW to the current menu page, such as the main page, items, equipment, skills, crafting or
 * the event-step list. Every branch reads keys from the FlagSet and edits GameScreen fields
 * directly, and the private helpers rebuild the on-screen lists (item ids, slots, learned skills,
 * action codes, equipment candidates) and reset or clamp their cursors. Several flows span calls:
 * buildActionMenu fills intArray for the action list, openToolMenu fills colWidths and sets locked
 * for the picker, and crafting keeps its ingredients in damageTable for the confirm and result
 * steps.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Holds no state of its own beyond three references. Every cursor, list and mode flag it reads or
 * writes lives on GameScreen, so any other code reading those same fields sees the changes made
 * here.
 */
public final class InputHandler {
    /**
     * Used only in the overlay branch of page 34, where its canvas field is cast to a MIDP Canvas
     * to force repaints.
     */
    private GameLoop host = null;
    /**
     * Shared game state that every branch of update() reads and mutates in place.
     */
    private GameScreen game = null;
    /**
     * Queried through isSelected with small byte key codes. The same code can lead to different
     * actions depending on which branch of update() is active.
     */
    private FlagSet keys = null;

    /**
     * Stores the three collaborators as given. Nothing is checked here, so a null argument only
     * fails when update() first dereferences it.
     */
    public InputHandler(GameLoop host, GameScreen game, FlagSet keys) {
        this.host = host;
        this.game = game;
        this.keys = keys;
    }

    /**
     * Called only from the main page on key 13. Images are released before screenState is set to
     * 300.
     */
    private void closeMenu() {
        this.game.releaseImages();
        this.game.screenState = 300;
    }

    /**
     * Handles one round of input. Modal states are tested in a fixed priority: confirmSave, then
     * storyDone, gridOn, detailOpen and locked. Only when all are false does gridCellW pick the
     * page handler. Because this is an if/else chain, a set flag hides every layer below it. For
     * example, while confirmSave is true the equipment picker gets no keys even if locked is also
     * true. Most branches return right after acting, so each call typically handles a single key.
     */
    public final void update() {
        // Built on every call but used only by page 34 to read the Help text file.
        ResourceLoader loader = new ResourceLoader(this.game);
        if(this.game.confirmSave) {
            // dialogStep picks the open dialog. Its case numbers equal the second argument passed
            // to setTextLines where this file opens dialogs: 0 for plain messages, 1 sale, 2
            // discard, 3 craft confirm, 4 batch craft, 5 craft success.
            switch(this.game.dialogStep) {
                case 0:
                    // A plain message is dismissed by any of keys 12, 13 or 18. If it was raised
                    // on the crafting page (gridCellW 11), attrCount goes back to 60 and the help
                    // text is rewrapped to the screen height minus 20.
                    if(this.keys.isSelected((byte)12) || this.keys.isSelected((byte)13) || this.keys.isSelected((byte)18)) {
                        this.game.confirmSave = false;
                        if(this.game.gridCellW == 11) {
                            this.game.attrCount = 60;
                            this.game.wrapText(this.game.helpText, this.game.screenHeight - 20);
                        }
                    }
                    break;
                case 1: {
                    // Sale dialog. Key 13 cancels without selling. Any other key that is not 12 or
                    // 18 goes to handleKeys, and the price line is rebuilt only afterwards.
                    if(!this.keys.isSelected((byte)12) && !this.keys.isSelected((byte)18)) {
                        if(this.keys.isSelected((byte)13)) {
                            this.game.confirmSave = false;
                            return;
                        }

                        this.game.handleKeys();
                        // Leaves unless key 14 was pressed, or key 15 with dialog lines present.
                        // Otherwise the third dialog line is recomputed from the quantity as it
                        // now stands.
                        if(!this.keys.isSelected((byte)14) && (!this.keys.isSelected((byte)15) || this.game.dialogLines == null)) {
                            break;
                        }

                        int itemId = this.game.itemIds[this.game.cursorIndex];
                        int index = this.game.getFirstIndex(itemId);
                        // Quantity is kept as two digits. quantityTens 2 and ones 3 give 23, and
                        // with a unit price rIndex of 15 the line shows 345.
                        int quantity = this.game.quantityTens * 10 + this.game.ones;
                        this.game.dialogLines[2] = new StringBuffer().append("出售价格:").append(this.game.itemInfo.rIndex[index] * quantity).toString();
                        return;
                    }

                    // Confirmed sale. The total, unit price times quantity, goes to tryApplyEffect
                    // for the money item, and the sold quantity goes to addEffectValue for the
                    // item. This is the same give/take pairing the equip code uses: tryApplyEffect
                    // for the piece returning to the pack, addEffectValue for the one leaving it.
                    // The list is then rebuilt without resetting the cursor, and loadItemList
                    // clamps it if the list got shorter.
                    int itemId = this.game.itemIds[this.game.cursorIndex];
                    int index = this.game.getFirstIndex(itemId);
                    int price = this.game.itemInfo.rIndex[index];
                    int quantity = this.game.quantityTens * 10 + this.game.ones;
                    this.game.tryApplyEffect(this.game.getMoneyId(), price * quantity);
                    this.game.addEffectValue(itemId, quantity);
                    this.game.confirmSave = false;
                    this.loadItemList(0, false);
                    return;
                }
                case 2: {
                    // Discard dialog. Keys 12 or 18 pass one unit of the item to addEffectValue
                    // and refresh the list. Key 13 closes, and other keys do nothing.
                    if(!this.keys.isSelected((byte)12) && !this.keys.isSelected((byte)18)) {
                        if(this.keys.isSelected((byte)13)) {
                            this.game.confirmSave = false;
                            return;
                        }
                        break;
                    }

                    int itemId = this.game.itemIds[this.game.cursorIndex];
                    this.game.addEffectValue(itemId, 1);
                    this.game.confirmSave = false;
                    this.loadItemList(0, false);
                    return;
                }
                case 3: {
                    // Craft confirmation. The first ingredient decides the path. An item that is
                    // neither type 1 nor flag 0 goes to a recipe lookup; otherwise the pair builds
                    // an upgrade chain. isBoss ends true only when a result id was found, isElite
                    // marks the upgrade path, and damageBonus receives the result id that the
                    // crafting page later hands out.
                    if(!this.keys.isSelected((byte)12) && !this.keys.isSelected((byte)18)) {
                        if(this.keys.isSelected((byte)13)) {
                            this.game.confirmSave = false;
                            return;
                        }
                        break;
                    }

                    int firstId = this.game.damageTable[0];
                    int index = this.game.getFirstIndex(firstId);
                    if(this.game.itemInfo.types[index] != 1 && !this.game.itemInfo.hasFlag(index, (byte)0)) {
                        // Look the ingredient pair up in the recipe table
                        boolean found = false;
                        this.game.isElite = false;
                        this.game.isBoss = false;
                        // Rows 0 through damageValue are tried. Row r holds the ingredient
                        // searched for and row (r+1)%2 its partner, so when damageValue is 1 both
                        // orders of the pair are checked.
                        int row = 0;

                        while(!found && row <= this.game.damageValue) {
                            int otherRow = (row + 1) % 2;
                            int pos = 0;

                            // Scans the row for each occurrence of the first ingredient, searching
                            // again just past each miss, until indexOfShort yields a negative
                            // position. Example: attrArrays[0]={5,7}, [1]={9,3}, [2]={20,21} with
                            // table {7,3}: row 0 finds 7 at position 1, row 1 holds 3 there, so
                            // damageBonus is 21. With table {3,7}, row 0 has no 3, so row 1 is
                            // tried, 3 is found at position 1 and row 0 holds 7, again giving 21.
                            while(true) {
                                if((pos = GameScreen.indexOfShort(this.game.attrArrays[row], (short)this.game.damageTable[0], pos)) >= 0 && this.game.attrArrays[otherRow][pos] == (short)this.game.damageTable[1]) {
                                    found = true;
                                    this.game.damageBonus = this.game.attrArrays[2][pos];
                                    this.game.isBoss = true;
                                } else {
                                    if(pos >= 0) {
                                        ++pos;
                                    }

                                    if(pos >= 0) {
                                        continue;
                                    }
                                }

                                // Reached both on a match and when the row is exhausted. The next
                                // row is tried unless found already ends the outer loop.
                                ++row;
                                break;
                            }
                        }
                    } else {
                        // Upgrade: reuse an existing chain or register a new one
                        this.game.isElite = true;
                        // On this path isBoss is always true, because a chain id is produced in
                        // every branch below.
                        this.game.isBoss = true;
                        if(this.game.chains != null) {
                            int baseId;
                            int addedId;
                            // The type-1 item is the chain base and the other ingredient is
                            // appended to it. When the first item got here through flag 0 instead,
                            // the second slot holds the base.
                            if(this.game.itemInfo.types[index] == 1) {
                                baseId = firstId;
                                addedId = this.game.damageTable[1];
                            } else {
                                baseId = this.game.damageTable[1];
                                addedId = this.game.damageTable[0];
                            }

                            int baseIndex;
                            int[] chain;
                            // getBaseIndex returning the id itself means the base is a plain item,
                            // so a new two-element chain starts. Otherwise the result is the row
                            // of an existing chain, which appendInt extends with the new
                            // ingredient.
                            if((baseIndex = this.game.getBaseIndex(baseId)) == baseId) {
                                chain = new int[]{baseId, addedId};
                            } else {
                                chain = GameScreen.appendInt(this.game.chains[baseIndex], addedId);
                            }

                            // Looks for a stored chain with identical contents, so the same
                            // upgrade maps to the same derived id. same is reset for each row, and
                            // a length mismatch counts as different.
                            boolean same = true;

                            for(int row = 0; row < this.game.chains.length; ++row) {
                                if(this.game.chains[row].length == chain.length) {
                                    same = true;

                                    for(int pos = 0; pos < chain.length; ++pos) {
                                        if(this.game.chains[row][pos] != chain[pos]) {
                                            same = false;
                                            break;
                                        }
                                    }

                                    if(same) {
                                        // Derived ids continue after the static item table. With
                                        // 120 static items, chain row 2 is id 122.
                                        this.game.damageBonus = row + this.game.itemInfo.ids.length;
                                        break;
                                    }
                                } else {
                                    same = false;
                                }
                            }

                            // No identical chain exists, so the new one is appended. With 120
                            // static items and 3 existing rows, it becomes row 3 and the result id
                            // is 123.
                            if(!same) {
                                this.game.chains = GameScreen.appendRow(this.game.chains, chain);
                                this.game.damageBonus = this.game.chains.length - 1 + this.game.itemInfo.ids.length;
                            }
                        } else {
                            // First chain of all. pairFor builds it from the first ingredient's
                            // index, and it takes id ids.length, the first derived id.
                            this.game.chains = new int[1][];
                            this.game.chains[0] = this.game.pairFor(index);
                            this.game.damageBonus = this.game.itemInfo.ids.length;
                        }
                    }

                    // The crafting page reports the outcome only while isMaxed is false and
                    // attrCount is 0. Until then it just keeps the stored result.
                    this.game.isMaxed = true;
                    this.game.gridCellW = 11;
                    this.game.confirmSave = false;
                    return;
                }
                case 4: {
                    // Batch craft. The chosen quantity of each ingredient goes to addEffectValue
                    // and the same quantity of the result to tryApplyEffect. Both table slots are
                    // then cleared to -1 and the slot cursor is reset to 0.
                    if(this.keys.isSelected((byte)12) || this.keys.isSelected((byte)18)) {
                        int quantity = this.game.quantityTens * 10 + this.game.ones;
                        int firstId = this.game.damageTable[0];
                        int secondId = this.game.damageTable[1];
                        int resultId = this.game.damageBonus;
                        this.game.addEffectValue(firstId, quantity);
                        this.game.addEffectValue(secondId, quantity);
                        this.game.tryApplyEffect(resultId, quantity);
                        String[] lines = new String[]{"批量炼制成功！"};
                        this.game.setTextLines(lines, 0, 0);
                        GameScreen.fillInts(this.game.damageTable, -1);
                        this.game.critValue = 0;
                        return;
                    }

                    // Key 13 abandons the batch, clears the table and restores the help text. Any
                    // other key goes to handleKeys.
                    if(this.keys.isSelected((byte)13)) {
                        GameScreen.fillInts(this.game.damageTable, -1);
                        this.game.attrCount = 60;
                        this.game.confirmSave = false;
                        this.game.wrapText(this.game.helpText, this.game.screenHeight - 20);
                        return;
                    }

                    this.game.handleKeys();
                    return;
                }
                case 5:
                    // Offers to repeat the recipe. castTime is the smaller of the two ingredient
                    // counts, capped at 99: counts 150 and 40 give 40, counts 300 and 200 give 99.
                    // With at least one repeat possible, the batch dialog opens with quantity 01.
                    // With none, the table is cleared and the help text shown.
                    if(this.keys.isSelected((byte)12) || this.keys.isSelected((byte)18)) {
                        int firstId = this.game.damageTable[0];
                        int secondId = this.game.damageTable[1];
                        int resultId = this.game.damageBonus;
                        this.game.castTime = Math.min(this.game.getEffectValue(firstId), this.game.getEffectValue(secondId));
                        this.game.castTime = Math.min(99, this.game.castTime);
                        if(this.game.castTime > 0) {
                            String[] lines = new String[]{"按此配方继续炼制    ", "", new StringBuffer().append((Object)this.game.itemInfo.names[firstId]).append(" + ").append((Object)this.game.itemInfo.names[secondId]).toString(), new StringBuffer().append("= ").append((Object)this.game.itemInfo.names[resultId]).toString()};
                            this.game.setTextLines(lines, 4, 0);
                            this.game.quantityTens = 0;
                            this.game.ones = 1;
                            this.game.mode2 = 1;
                            return;
                        }

                        GameScreen.fillInts(this.game.damageTable, -1);
                        this.game.confirmSave = false;
                        this.game.attrCount = 60;
                        this.game.wrapText(this.game.helpText, this.game.screenHeight - 20);
                        return;
                    } else if(this.keys.isSelected((byte)13)) {
                        GameScreen.fillInts(this.game.damageTable, -1);
                        this.game.attrCount = 60;
                        this.game.confirmSave = false;
                        this.game.wrapText(this.game.helpText, this.game.screenHeight - 20);
                        return;
                    }
                    break;
                case 6:
                    // Step 6 is handled entirely by GameScreen.confirmSave().
                    this.game.confirmSave();
                    break;
                default:
                    break;
            }

        } else if(this.game.storyDone) {
            // Action list built by buildActionMenu. Keys 14 and 15 move tableSlot over
            // 0..tableFlag with wrap: from 0, key 14 goes to tableFlag, and from tableFlag, key 15
            // goes to 0.
            if(this.keys.isSelected((byte)14)) {
                --this.game.tableSlot;
                if(this.game.tableSlot < 0) {
                    this.game.tableSlot = this.game.tableFlag;
                    return;
                }
            } else if(this.keys.isSelected((byte)15)) {
                ++this.game.tableSlot;
                if(this.game.tableSlot > this.game.tableFlag) {
                    this.game.tableSlot = 0;
                    return;
                }
            } else {
                if(!this.keys.isSelected((byte)12) && !this.keys.isSelected((byte)18)) {
                    if(this.keys.isSelected((byte)13)) {
                        this.game.storyDone = false;
                        return;
                    }
                } else {
                    // Keys 12 or 18 close the list and run the chosen action code on the item
                    // under cursorIndex. buildActionMenu produces codes 0 to 4 on the item page
                    // and 6 to 8 on the equipment page.
                    this.game.storyDone = false;
                    int action = this.game.intArray[this.game.tableSlot];
                    int itemId = this.game.itemIds[this.game.cursorIndex];
                    int index = this.game.getFirstIndex(itemId);
                    switch(action) {
                        // Codes 0 and 1 both open the target picker. The picker reads the code
                        // again from intArray at tableSlot when it confirms.
                        case 0:
                        case 1:
                            this.game.gridOn = true;
                            this.game.initCursor(false);
                            return;
                        case 2:
                        // Codes 2 and 3 start crafting with this item already in slot 0, and one
                        // unit of it goes to addEffectValue. coinCount 5 is the crafting entry of
                        // the main page, and levelValue 1 gives the two slots 0 and 1.
                        case 3:
                            this.game.damageTable[0] = itemId;
                            this.game.critValue = 0;
                            this.game.addEffectValue(itemId, 1);
                            this.game.coinCount = 5;
                            this.game.gridCellW = 11;
                            this.game.critValue = 0;
                            this.game.levelValue = 1;
                            this.game.showSkillDetail(this.game.damageTable[this.game.critValue]);
                            return;
                        case 4: {
                            // Sale setup. The owned count is capped at 99, and the price line
                            // starts at the unit price because quantity begins at 1.
                            this.game.castTime = this.game.getEffectValue(itemId);
                            this.game.castTime = Math.min(99, this.game.castTime);
                            this.game.quantityTens = 0;
                            this.game.ones = 1;
                            this.game.mode2 = 1;
                            int price = this.game.itemInfo.rIndex[index];
                            String[] lines = new String[]{"数量:", "", new StringBuffer().append("出售价格:").append(price).toString(), "确定出售？"};
                            this.game.setTextLines(lines, 1, 1);
                            return;
                        }
                        case 5: {
                            // The 2 passed here is the discard case of the dialogStep switch.
                            String[] lines = new String[]{"确定丢弃？"};
                            this.game.setTextLines(lines, 2, 0);
                            return;
                        }
                        case 6:
                            this.game.detailOpen = true;
                            this.game.showSkillDetail(this.game.itemIds[this.game.cursorIndex]);
                            return;
                        case 7:
                            this.openToolMenu();
                            return;
                        case 8: {
                            // Unequip. The slot is the equipment-page cursor and the unit belongs
                            // to the member at rowSpanY. The piece goes back through
                            // tryApplyEffect. Both the stored equipment and the shown slot become
                            // -1, the empty marker that loadSlots and buildActionMenu rely on.
                            int slot = this.game.cursorIndex;
                            int npc = this.game.battle.slotUnit[this.game.rowSpanY];
                            short equipped = this.game.npcData.equip[npc][slot];
                            this.game.tryApplyEffect(equipped, 1);
                            this.game.npcData.equip[npc][slot] = -1;
                            this.game.itemIds[slot] = -1;
                            this.game.clampAllStats();
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
            }
        } else if(this.game.gridOn) {
            // Target picker. gridSize is the chosen party index, or -1 when every member is hit;
            // only a single target can be moved. Key 13 cancels.
            if(!this.keys.isSelected((byte)12) && !this.keys.isSelected((byte)18)) {
                if(this.keys.isSelected((byte)13)) {
                    this.game.gridOn = false;
                    return;
                }

                if(this.game.gridSize != -1) {
                    if(this.keys.isSelected((byte)16)) {
                        // Keys 16 and 17 wrap the target: below craftIndex it goes to activeCount,
                        // and above activeCount back to craftIndex.
                        --this.game.gridSize;
                        if(this.game.gridSize < this.game.craftIndex) {
                            this.game.gridSize = this.game.activeCount;
                            return;
                        }
                    } else if(this.keys.isSelected((byte)17)) {
                        ++this.game.gridSize;
                        if(this.game.gridSize > this.game.activeCount) {
                            this.game.gridSize = this.game.craftIndex;
                            return;
                        }
                    }
                }
            } else {
                this.game.gridOn = false;
                // Outside the skill page (6), the picker came from the item action list, so the
                // stored action code decides between use and equip.
                if(this.game.gridCellW != 6) {
                    int action = this.game.intArray[this.game.tableSlot];
                    int itemId = this.game.itemIds[this.game.cursorIndex];
                    int index = this.game.getFirstIndex(itemId);
                    switch(action) {
                        case 0:
                            // Use. The four-argument useItem must return 0 before the
                            // three-argument call is made, and the list is rebuilt only when that
                            // second call returns true.
                            if(this.game.useItem(itemId, this.game.rowSpanY, this.game.gridSize, false) == 0 && this.game.useItem(itemId, this.game.rowSpanY, this.game.gridSize)) {
                                this.loadItemList(0, false);
                                return;
                            }
                            break;
                        case 1:
                            // Equip. Once the four-argument useItem returns 0 for the chosen
                            // target, the item's category serves as the slot number on that
                            // member.
                            if(this.game.useItem(itemId, this.game.rowSpanY, this.game.gridSize, true) == 0) {
                                int slot = this.game.itemInfo.categories[index];
                                int npc = this.game.battle.slotUnit[this.game.gridSize];
                                short equipped = this.game.npcData.equip[npc][slot];
                                // Slot 5 has a second slot next to it
                                if(slot == 5 && equipped != -1) {
                                    // With slot 5 taken, slot 6 is used instead, and whatever sits
                                    // in slot 6 is handed back below.
                                    equipped = this.game.npcData.equip[npc][slot + 1];
                                    ++slot;
                                }

                                if(equipped != -1) {
                                    this.game.tryApplyEffect(equipped, 1);
                                }

                                // The old piece is handed back before the new one is stored and
                                // passed to addEffectValue. The list is then refreshed and
                                // clampAllStats runs.
                                this.game.npcData.equip[npc][slot] = (short)itemId;
                                this.game.addEffectValue(itemId, 1);
                                this.loadItemList(0, false);
                                this.game.clampAllStats();
                            }
                            break;
                        default:
                            break;
                    }

                    return;
                }

                // Skill use from page 6, with rowSpanY as the caster and rowOffset as the chosen
                // row. tryEscape turns the stored MP cost into a value for the caster, and its
                // absolute value is subtracted, so MP drops whichever sign the result has.
                int skillId = this.game.itemIds[this.game.rowOffset];
                int cost = Math.abs(this.game.tryEscape(this.game.skills[skillId].costs[GameScreen.mpIndex], GameScreen.mpIndex, this.game.rowSpanY));
                this.game.battle.slotValues[this.game.rowSpanY][GameScreen.mpIndex] -= cost;
                int targetCount = 1;
                int firstTarget = this.game.gridSize;
                // gridSize -1 means every member: targets 0 through activeCount, so activeCount 2
                // gives three targets.
                if(this.game.gridSize == -1) {
                    firstTarget = 0;
                    targetCount = this.game.activeCount + 1;
                }

                for(int target = firstTarget; target < firstTarget + targetCount; ++target) {
                    // Targets with HP 0 or less are skipped unless the skill has affectsDead. For
                    // HP and MP separately, targetBased chooses whether tryEscape gets the target
                    // or the caster.
                    if(this.game.battle.slotValues[target][GameScreen.hpIndex] > 0 || this.game.skills[skillId].affectsDead) {
                        int hpChange = this.game.tryEscape(this.game.skills[skillId].effectValues[GameScreen.hpIndex], (byte)GameScreen.hpIndex, this.game.skills[skillId].targetBased[GameScreen.hpIndex]?target:this.game.rowSpanY);
                        int mpChange = this.game.tryEscape(this.game.skills[skillId].effectValues[GameScreen.mpIndex], (byte)GameScreen.mpIndex, this.game.skills[skillId].targetBased[GameScreen.mpIndex]?target:this.game.rowSpanY);
                        this.game.adjustValue(target, GameScreen.hpIndex, hpChange, false);
                        this.game.adjustValue(target, GameScreen.mpIndex, mpChange, false);
                        this.game.applyGrowth(this.game.skills[skillId].typeArray, this.game.skills[skillId].valueArray, target);
                    }
                }

                // Each use raises the skill level. Below maxLevel only the info panel is
                // refreshed.
                this.game.levelUpSkill(this.game.rowSpanY, skillId);
                if(this.game.getSkillLevel(this.game.rowSpanY, skillId) < this.game.skills[skillId].maxLevel) {
                    this.game.showSkillInfo(skillId, this.game.rowSpanY, this.game.rowOffset);
                    return;
                }

                // At maxLevel the skill is reset and nextSkillId takes over. A message names both
                // skills, the next one is prepared, the list reloads keeping the current row, and
                // addSkillUpdate is called for the caster with the old skill.
                this.game.resetSkill(this.game.rowSpanY, skillId);
                short nextId = this.game.skills[skillId].nextSkillId;
                String[] lines = new String[]{"武功升级！", this.game.skills[skillId].name, "升级为", this.game.skills[nextId].name};
                this.game.setTextLines(lines, 0, 0);
                this.game.skills[nextId].prepare(this.game);
                this.selectItems(false);
                this.game.addSkillUpdate(this.game.rowSpanY, this.game.skills[skillId], 0);
            }
        } else if(this.game.detailOpen) {
            // The detail view closes on key 12, 13 or 18 and ignores other keys.
            if(this.keys.isSelected((byte)12) || this.keys.isSelected((byte)13) || this.keys.isSelected((byte)18)) {
                this.game.detailOpen = false;
                return;
            }
        } else if(this.game.locked) {
            // Equipment picker opened by openToolMenu. colWidths holds candidate ids, sortKey
            // indexes it, and cursor is the row shown.
            if(this.keys.isSelected((byte)12) || this.keys.isSelected((byte)18)) {
                int itemId = this.game.colWidths[this.game.sortKey];
                // useItem must return 0 with the member as both user and target; on failure the
                // picker stays open. On success the previous piece is handed back, and the new id
                // is stored in the member's slot and mirrored into itemIds, so the slot list
                // matches without calling loadSlots.
                if(this.game.useItem(itemId, this.game.rowSpanY, this.game.rowSpanY, true) == 0) {
                    int slot = this.game.cursorIndex;
                    int npc = this.game.battle.slotUnit[this.game.rowSpanY];
                    short equipped;
                    if((equipped = this.game.npcData.equip[npc][slot]) != -1) {
                        this.game.tryApplyEffect(equipped, 1);
                    }

                    this.game.npcData.equip[npc][slot] = (short)itemId;
                    this.game.itemIds[slot] = (short)itemId;
                    this.game.addEffectValue(itemId, 1);
                    this.game.locked = false;
                    this.game.clampAllStats();
                }

                return;
            }

            if(this.keys.isSelected((byte)13)) {
                // Cancel. clampAllStats also runs here, after any applyNpcBonus calls made while
                // browsing.
                this.game.locked = false;
                this.game.clampAllStats();
                return;
            }

            // Key 16 moves up one candidate and stops at 0 instead of wrapping; applyNpcBonus runs
            // for each new candidate. cursor moves separately and also stops at 0.
            if(this.keys.isSelected((byte)16)) {
                --this.game.sortKey;
                if(this.game.sortKey < 0) {
                    this.game.sortKey = 0;
                } else {
                    this.game.showSkillDetail(this.game.colWidths[this.game.sortKey]);
                    this.game.applyNpcBonus(this.game.colWidths[this.game.sortKey], this.game.rowSpanY, this.game.cursorIndex);
                }

                --this.game.cursor;
                if(this.game.cursor < 0) {
                    this.game.cursor = 0;
                    return;
                }
            } else if(this.keys.isSelected((byte)17)) {
                // Key 17 stops at count, the last candidate. cursor is capped at min(listCount -
                // 1, count): with listCount 5 and count 8, cursor stops on row 4 while sortKey
                // goes on to 8.
                ++this.game.sortKey;
                if(this.game.sortKey > this.game.count) {
                    this.game.sortKey = this.game.count;
                } else {
                    this.game.showSkillDetail(this.game.colWidths[this.game.sortKey]);
                    this.game.applyNpcBonus(this.game.colWidths[this.game.sortKey], this.game.rowSpanY, this.game.cursorIndex);
                }

                ++this.game.cursor;
                int lastVisible = Math.min(this.game.listCount - 1, this.game.count);
                if(this.game.cursor > lastVisible) {
                    this.game.cursor = lastVisible;
                }
                return;
            }
        } else {
            // No modal state is active, so gridCellW selects the page.
            switch(this.game.gridCellW) {
                case 1: {
                    // Menu entry runs once, because the page becomes 2 first. Resource ids for
                    // each party slot with a unit of 0 or more, and for each non-zero menu.indexA
                    // entry, are queued on a new loader; the menu ids use addUniqueId. Everything
                    // is then loaded in one pass before the menu images load and stats are
                    // clamped.
                    this.game.gridCellW = 2;
                    this.game.actionTimer = 0;
                    ResourceLoader preloader = new ResourceLoader(this.game);

                    for(int member = 0; member < this.game.battle.partySize; ++member) {
                        int npc;
                        if((npc = this.game.battle.slotUnit[member]) >= 0) {
                            preloader.addId(this.game.npcData.xs[npc]);
                            preloader.addId(this.game.npcData.ys[npc]);
                            preloader.addId(this.game.npcData.orders[npc]);
                        }
                    }

                    int length = this.game.menu.indexA.length;

                    for(int i = 0; i < length; ++i) {
                        if(this.game.menu.indexA[i] != 0) {
                            preloader.addUniqueId(this.game.menu.indexA[i]);
                        }
                    }

                    // On stage types 6 and 7 a garbage collection is requested before loading.
                    if(this.game.stageType == 6 || this.game.stageType == 7) {
                        System.gc();
                    }

                    preloader.loadOrzDetail(false);
                    preloader.reloadImages();
                    this.game.loadGameMenuImages();
                    this.game.clampAllStats();
                    return;
                }
                case 2:
                    // Main page. coinCount is the highlighted entry and wraps over 0..lastMenuItem
                    // with keys 14 and 15, and scrollStart is reset on every move. actionTimer
                    // counts calls on this page and is zeroed when an entry is chosen.
                    ++this.game.actionTimer;
                    if(this.keys.isSelected((byte)14)) {
                        this.game.scrollStart = 0;
                        if(this.game.coinCount == 0) {
                            this.game.coinCount = this.game.lastMenuItem;
                            return;
                        }

                        --this.game.coinCount;
                        return;
                    }

                    if(this.keys.isSelected((byte)15)) {
                        this.game.scrollStart = 0;
                        if(this.game.coinCount == this.game.lastMenuItem) {
                            this.game.coinCount = 0;
                            return;
                        }

                        ++this.game.coinCount;
                        return;
                    }

                    if(this.keys.isSelected((byte)13)) {
                        this.closeMenu();
                        return;
                    }

                    // Choosing needs activeCount 0 or more. Each entry sets up its page's fields
                    // and then sets gridCellW.
                    if((this.keys.isSelected((byte)18) || this.keys.isSelected((byte)12)) && this.game.activeCount >= 0) {
                        this.game.actionTimer = 0;
                        switch(this.game.coinCount) {
                            case 0:
                                // Entry 0 takes the ids from findValueStepIndexes as the list.
                                // lineIndex is the selected entry, lineWidth the last index,
                                // frameW the row shown, and frameX starts at minus the screen
                                // height. Page 31 does the browsing. An empty list only shows a
                                // message and stays on this page.
                                this.game.itemIds = this.game.findValueStepIndexes();
                                if(this.game.itemIds.length > 0) {
                                    this.game.frameX = -this.game.screenHeight;
                                    this.game.frameY = 0;
                                    this.game.lineIndex = 0;
                                    this.game.lineWidth = this.game.itemIds.length - 1;
                                    this.game.gridCellW = 31;
                                    this.game.frameW = 0;
                                    int stepId = this.game.itemIds[this.game.lineIndex];
                                    this.game.wrapText(this.game.eventSteps[stepId].name, this.game.screenHeight - 20);
                                } else {
                                    String[] lines = new String[]{"当前无任务"};
                                    this.game.setTextLines(lines, 0, 0);
                                }
                                return;
                            case 1:
                                this.game.clampAllStats();
                                this.game.gridCellW = 3;
                                this.game.initCursor(false);
                                return;
                            case 2:
                                // Entry 2 opens the skill page for the member at rowSpanY, with
                                // skillPanelY starting at -165. The party's skills are loaded
                                // before that member's list is built.
                                this.game.initCursor(false);
                                this.game.gridCellW = 6;
                                this.game.skillPanelY = -165;
                                this.game.battleController.loadPartySkills();
                                this.selectItems(true);
                                return;
                            case 3:
                                // Entry 3 opens the item page with five tabs holding categories 0
                                // to 4 in order. Tab 0 is shown first and unfiltered.
                                this.game.gridCellW = 5;
                                this.game.spdValue = 0;
                                this.game.gridScroll = 0;
                                this.game.listValues = null;
                                this.game.listValues = new int[5];
                                this.game.listValues[0] = 0;
                                this.game.listValues[1] = 1;
                                this.game.listValues[2] = 2;
                                this.game.listValues[3] = 3;
                                this.game.listValues[4] = 4;
                                this.loadItemList(0, true);
                                this.game.clampAllStats();
                                return;
                            case 4:
                                // Entry 4 opens the equipment page with the seven slots of the
                                // current member.
                                this.game.gridCellW = 4;
                                this.game.initCursor(false);
                                this.loadSlots();
                                return;
                            case 5:
                                // Entry 5 opens crafting with both slots empty (-1), slot cursor
                                // critValue 0 and last slot levelValue 1. attrCount 60 is set
                                // along with the help text.
                                this.game.critValue = 0;
                                this.game.levelValue = 1;
                                GameScreen.fillInts(this.game.damageTable, -1);
                                this.game.wrapText(this.game.helpText, this.game.screenHeight - 20);
                                this.game.attrCount = 60;
                                this.game.gridCellW = 11;
                                return;
                            case 6:
                                // Entries 6 to 8 set the same two-row cursor (0..1) before
                                // switching to pages 32, 33 and 34.
                                this.game.critValue = 0;
                                this.game.levelValue = 1;
                                this.game.gridCellW = 32;
                                return;
                            case 7:
                                this.game.critValue = 0;
                                this.game.levelValue = 1;
                                this.game.gridCellW = 33;
                                return;
                            case 8:
                                this.game.critValue = 0;
                                this.game.levelValue = 1;
                                this.game.gridCellW = 34;
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                case 3:
                    // Page 3: key 13 returns to the main page, and any other input goes to
                    // navigateCursor.
                    ++this.game.actionTimer;
                    if(this.keys.isSelected((byte)13)) {
                        this.game.actionTimer = 0;
                        this.game.gridCellW = 2;
                        return;
                    }

                    this.game.navigateCursor();
                    break;
                case 4:
                    // Equipment page. Keys 1 and 3 change member with wrap over 0..activeCount.
                    // Slots are reloaded only when there is more than one member; with one member
                    // the index stays 0.
                    if(this.keys.isSelected((byte)1)) {
                        --this.game.rowSpanY;
                        if(this.game.rowSpanY < 0) {
                            this.game.rowSpanY = this.game.activeCount;
                        }

                        if(this.game.activeCount > 0) {
                            this.loadSlots();
                        }

                        this.game.gridScroll = 0;
                        return;
                    }

                    if(this.keys.isSelected((byte)3)) {
                        ++this.game.rowSpanY;
                        if(this.game.rowSpanY > this.game.activeCount) {
                            this.game.rowSpanY = 0;
                        }

                        if(this.game.activeCount > 0) {
                            this.loadSlots();
                        }

                        this.game.gridScroll = 0;
                        return;
                    }

                    // Keys 16 and 17 step through slots 0..gridMax with wrap. Keys 14 and 15 jump
                    // by three and clamp at the ends instead of wrapping.
                    if(this.keys.isSelected((byte)16)) {
                        --this.game.cursorIndex;
                        if(this.game.cursorIndex < 0) {
                            this.game.cursorIndex = this.game.gridMax;
                            return;
                        }
                    } else if(this.keys.isSelected((byte)17)) {
                        ++this.game.cursorIndex;
                        if(this.game.cursorIndex > this.game.gridMax) {
                            this.game.cursorIndex = 0;
                            return;
                        }
                    } else if(this.keys.isSelected((byte)14)) {
                        this.game.cursorIndex -= 3;
                        if(this.game.cursorIndex < 0) {
                            this.game.cursorIndex = 0;
                            return;
                        }
                    } else if(this.keys.isSelected((byte)15)) {
                        this.game.cursorIndex += 3;
                        if(this.game.cursorIndex > this.game.gridMax) {
                            this.game.cursorIndex = this.game.gridMax;
                            return;
                        }
                    } else if(!this.keys.isSelected((byte)12) && !this.keys.isSelected((byte)18)) {
                        if(this.keys.isSelected((byte)13)) {
                            this.game.actionTimer = 0;
                            this.game.gridCellW = 2;
                            return;
                        }
                    } else {
                        // Confirm on a slot. buildActionMenu offers inspect, swap and unequip for
                        // an occupied slot and sets storyDone. For an empty slot it opens nothing,
                        // so the equipment picker opens directly.
                        this.buildActionMenu();
                        if(!this.game.storyDone) {
                            this.openToolMenu();
                            return;
                        }
                    }
                    break;
                case 5:
                    // Item page. spdValue is the tab and defValue the last tab index, set by
                    // loadItemList. Keys 1 and 3 wrap over the tabs and reload only when there is
                    // more than one tab, using filter 4 while an ingredient is being picked
                    // (backAction 11).
                    if(this.keys.isSelected((byte)1)) {
                        if(this.game.spdValue == 0) {
                            this.game.spdValue = this.game.defValue;
                        } else {
                            --this.game.spdValue;
                        }

                        if(this.game.defValue > 0) {
                            if(this.game.backAction == 11) {
                                this.loadItemList(4, true);
                                return;
                            }

                            this.loadItemList(0, true);
                            return;
                        }
                    } else if(this.keys.isSelected((byte)3)) {
                        if(this.game.spdValue == this.game.defValue) {
                            this.game.spdValue = 0;
                        } else {
                            ++this.game.spdValue;
                        }

                        if(this.game.defValue > 0) {
                            if(this.game.backAction == 11) {
                                this.loadItemList(4, true);
                                return;
                            }

                            this.loadItemList(0, true);
                            return;
                        }
                    } else if((this.keys.isSelected((byte)12) || this.keys.isSelected((byte)18)) && this.game.cursorIndex != -1) {
                        // Ingredient pick. An item already in the active slot is handed back
                        // before the new one is placed and one unit is passed to addEffectValue;
                        // then control returns to the crafting page.
                        if(this.game.backAction == 11) {
                            int itemId = this.game.itemIds[this.game.cursorIndex];
                            if(this.game.damageTable[this.game.critValue] != -1) {
                                this.game.tryApplyEffect(this.game.damageTable[this.game.critValue], 1);
                            }

                            this.game.damageTable[this.game.critValue] = itemId;
                            this.game.addEffectValue(itemId, 1);
                            this.game.gridCellW = 11;
                            return;
                        }

                        this.buildActionMenu();
                        return;
                    } else {
                        this.game.handleListKeys();
                        return;
                    }
                    break;
                case 6:
                    // Skill page. Keys 16 and 17 change member, wrapping between craftIndex and
                    // activeCount, and rebuild the list with the cursor reset. Other non-confirm
                    // keys go to navigateRows.
                    if(!this.keys.isSelected((byte)12) && !this.keys.isSelected((byte)18)) {
                        if(this.keys.isSelected((byte)16)) {
                            --this.game.rowSpanY;
                            if(this.game.rowSpanY < this.game.craftIndex) {
                                this.game.rowSpanY = this.game.activeCount;
                            }

                            if(this.game.activeCount > 0) {
                                this.selectItems(true);
                                return;
                            }
                        } else if(this.keys.isSelected((byte)17)) {
                            ++this.game.rowSpanY;
                            if(this.game.rowSpanY > this.game.activeCount) {
                                this.game.rowSpanY = this.game.craftIndex;
                            }

                            if(this.game.activeCount > 0) {
                                this.selectItems(true);
                                return;
                            }
                        } else {
                            this.game.navigateRows();
                            return;
                        }
                    } else if(this.game.rowOffset >= 0) {
                        int skillId = this.game.itemIds[this.game.rowOffset];
                        if(this.game.skills[skillId].isLearned) {
                            int cost = Math.abs(this.game.tryEscape(this.game.skills[skillId].costs[GameScreen.mpIndex], GameScreen.mpIndex, this.game.rowSpanY));
                            if(this.game.battle.slotValues[this.game.rowSpanY][GameScreen.hpIndex] <= 0) {
                                String[] lines = new String[]{"无法使用武功！"};
                                this.game.setTextLines(lines, 0, 0);
                            } else if(cost <= this.game.battle.slotValues[this.game.rowSpanY][GameScreen.mpIndex]) {
                                this.game.gridOn = true;
                                boolean singleTarget;
                                if(this.game.skills[skillId].rangeType == 1) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }

                                this.game.initCursor(singleTarget);
                            } else {
                                String[] lines = new String[]{"武技值不足！"};
                                this.game.setTextLines(lines, 0, 0);
                            }
                        } else {
                            String[] lines = new String[]{"此时无法使用!"};
                            this.game.setTextLines(lines, 0, 0);
                        }
                    }
                    break;
                case 11:
                    // Show the result of a finished crafting run
                    if(!this.game.isMaxed && this.game.attrCount == 0) {
                        if(this.game.isBoss) {
                            if(this.game.isElite) {
                                String[] lines = new String[]{"强化成功！"};
                                this.game.setTextLines(lines, 0, 0);
                                GameScreen.fillInts(this.game.damageTable, -1);
                            } else {
                                String[] lines = new String[]{"炼制成功！", new StringBuffer().append("获得 ").append((Object)this.game.itemInfo.names[this.game.damageBonus]).append(" x 1").toString()};
                                this.game.setTextLines(lines, 5, 0);
                            }

                            this.game.critValue = 0;
                            this.game.tryApplyEffect(this.game.damageBonus, 1);
                            this.game.showSkillDetail(this.game.damageBonus);
                        } else {
                            String[] lines = new String[]{"炼制失败！"};
                            this.game.setTextLines(lines, 0, 0);
                            this.game.damageBonus = -1;
                            GameScreen.fillInts(this.game.damageTable, -1);
                            this.game.critValue = 0;
                        }
                    }

                    // Keys 16 and 17 move between slots 0..levelValue with wrap. An empty slot
                    // (-1) shows the help text, and a filled one shows its item detail.
                    if(this.keys.isSelected((byte)16)) {
                        --this.game.critValue;
                        if(this.game.critValue < 0) {
                            this.game.critValue = this.game.levelValue;
                        }

                        if(this.game.damageTable[this.game.critValue] == -1) {
                            this.game.wrapText(this.game.helpText, this.game.screenHeight - 20);
                            return;
                        }

                        this.game.showSkillDetail(this.game.damageTable[this.game.critValue]);
                        return;
                    }

                    if(this.keys.isSelected((byte)17)) {
                        ++this.game.critValue;
                        if(this.game.critValue > this.game.levelValue) {
                            this.game.critValue = 0;
                        }

                        if(this.game.damageTable[this.game.critValue] == -1) {
                            this.game.wrapText(this.game.helpText, this.game.screenHeight - 20);
                            return;
                        }

                        this.game.showSkillDetail(this.game.damageTable[this.game.critValue]);
                        return;
                    }

                    // Key 12 asks for confirmation only when both slots are filled; the 3 passed
                    // is the craft case of the dialogStep switch.
                    if(this.keys.isSelected((byte)12)) {
                        if(this.game.damageTable[0] != -1 && this.game.damageTable[1] != -1) {
                            String[] lines = new String[]{"确定炼制？"};
                            this.game.setTextLines(lines, 3, 0);
                        }
                    } else if(this.keys.isSelected((byte)18)) {
                        // Key 18 opens the item page to fill the slot at critValue, with tabs and
                        // filter chosen from what is already on the table. listValues is {2, 1},
                        // so spdValue 0 starts on category 2 and spdValue 1 on category 1.
                        this.game.gridCellW = 5;
                        this.game.backAction = 11;
                        int firstId = this.game.damageTable[0];
                        int secondId = this.game.damageTable[1];
                        if(firstId == -1 && secondId == -1) {
                            this.game.spdValue = 0;
                            this.game.listValues = null;
                            this.game.listValues = new int[2];
                            this.game.listValues[1] = 1;
                            this.game.listValues[0] = 2;
                            this.loadItemList(4, true);
                        } else if(this.game.critValue == 0 && firstId != -1 && secondId == -1) {
                            // Replacing the only ingredient: a type 2 item starts on the
                            // category-1 tab, and anything else on category 2.
                            int index = this.game.getFirstIndex(firstId);
                            this.game.spdValue = 0;
                            if(this.game.itemInfo.types[index] == 2) {
                                this.game.spdValue = 1;
                            }

                            this.game.listValues = null;
                            this.game.listValues = new int[2];
                            this.game.listValues[1] = 1;
                            this.game.listValues[0] = 2;
                            this.loadItemList(4, true);
                        } else if(this.game.critValue == 1 && secondId != -1 && firstId == -1) {
                            int index = this.game.getFirstIndex(secondId);
                            this.game.spdValue = 0;
                            if(this.game.itemInfo.types[index] == 2) {
                                this.game.spdValue = 1;
                            }

                            this.game.listValues = null;
                            this.game.listValues = new int[2];
                            this.game.listValues[1] = 1;
                            this.game.listValues[0] = 2;
                            this.loadItemList(4, true);
                        } else {
                            // The other slot is filled here, so the list is narrowed to partners
                            // for it. Next to a type 1 item, only category 2 with filter 1 (flag 0
                            // items). Next to a flag 0 item, only category 1 with filter 4.
                            // Otherwise, only category 2 with filter 2 (recipe items without flag
                            // 0).
                            int otherId = this.game.damageTable[(this.game.critValue + 1) % 2];
                            int index = this.game.getFirstIndex(otherId);
                            if(this.game.itemInfo.types[index] == 1) {
                                this.game.listValues = null;
                                this.game.listValues = new int[1];
                                this.game.listValues[0] = 2;
                                this.game.spdValue = 0;
                                this.loadItemList(1, true);
                            } else {
                                this.game.spdValue = 0;
                                if(this.game.itemInfo.hasFlag(index, (byte)0)) {
                                    this.game.listValues = null;
                                    this.game.listValues = new int[1];
                                    this.game.listValues[0] = 1;
                                    this.loadItemList(4, true);
                                } else {
                                    this.game.listValues = null;
                                    this.game.listValues = new int[1];
                                    this.game.listValues[0] = 2;
                                    this.loadItemList(2, true);
                                }
                            }
                        }
                    } else if(this.keys.isSelected((byte)13)) {
                        // Key 13 hands both placed ingredients back before handleBack(11) leaves
                        // the page.
                        if(this.game.damageTable[0] != -1) {
                            this.game.tryApplyEffect(this.game.damageTable[0], 1);
                        }

                        if(this.game.damageTable[1] != -1) {
                            this.game.tryApplyEffect(this.game.damageTable[1], 1);
                        }

                        this.game.handleBack(11);
                    }
                    break;
                case 31:
                    // Event-step browsing. lineIndex wraps over 0..lineWidth while frameW moves
                    // within 0..entryCount-1. Wrapping to the end puts frameW at min(entryCount -
                    // 1, lineWidth): entryCount 4 and lineWidth 9 give lineIndex 9 and frameW 3.
                    // frameY is reset on each move when there is more than one entry, and the new
                    // entry's name is wrapped.
                    if(this.keys.isSelected((byte)14)) {
                        if(this.game.frameW > 0) {
                            --this.game.frameW;
                        }

                        if(this.game.lineIndex == 0) {
                            this.game.lineIndex = this.game.lineWidth;
                            this.game.frameW = Math.min(this.game.entryCount - 1, this.game.lineWidth);
                        } else {
                            --this.game.lineIndex;
                        }

                        if(this.game.lineWidth != 0) {
                            this.game.frameY = 0;
                        }

                        int stepId = this.game.itemIds[this.game.lineIndex];
                        this.game.wrapText(this.game.eventSteps[stepId].name, this.game.screenHeight - 20);
                        return;
                    }

                    if(this.keys.isSelected((byte)15)) {
                        if(this.game.frameW < this.game.entryCount - 1) {
                            ++this.game.frameW;
                        }

                        if(this.game.lineIndex == this.game.lineWidth) {
                            this.game.lineIndex = 0;
                            this.game.frameW = 0;
                        } else {
                            ++this.game.lineIndex;
                        }

                        if(this.game.lineWidth != 0) {
                            this.game.frameY = 0;
                        }

                        int stepId = this.game.itemIds[this.game.lineIndex];
                        this.game.wrapText(this.game.eventSteps[stepId].name, this.game.screenHeight - 20);
                        return;
                    }

                    if(this.keys.isSelected((byte)13)) {
                        this.game.gridCellW = 2;
                        return;
                    }
                    break;
                case 32:
                // Pages 32 and 33 share navigateSave.
                case 33:
                    this.game.navigateSave();
                    break;
                case 34:
                    // Page 34 has two sub-views held in static ScreenRenderer flags. In
                    // inBattleView, keys 12 and 13 close it and keys 14 and 15 scroll. In
                    // overlayVisible, key 13 closes it and key 12 reinitialises the menu.
                    if(ScreenRenderer.inBattleView) {
                        if(this.keys.isSelected((byte)13)) {
                            ScreenRenderer.inBattleView = false;
                            return;
                        }

                        if(this.keys.isSelected((byte)12)) {
                            ScreenRenderer.inBattleView = false;
                            return;
                        }

                        if(this.keys.isSelected((byte)14)) {
                            this.game.scrollBack();
                            return;
                        }

                        if(this.keys.isSelected((byte)15)) {
                            this.game.scrollForward();
                            return;
                        }
                        break;
                    }

                    if(ScreenRenderer.overlayVisible) {
                        if(this.keys.isSelected((byte)13)) {
                            ScreenRenderer.overlayVisible = false;
                            return;
                        }

                        if(this.keys.isSelected((byte)12)) {
                            // questData is paused around initMenuState. repaint followed by
                            // serviceRepaints forces a full paint both before and after it, since
                            // serviceRepaints blocks until pending paint requests are serviced.
                            this.game.questData.setPaused(true);
                            ((Canvas)this.host.canvas).repaint();
                            ((Canvas)this.host.canvas).serviceRepaints();
                            this.game.initMenuState();
                            ((Canvas)this.host.canvas).repaint();
                            ((Canvas)this.host.canvas).serviceRepaints();
                            this.game.questData.setPaused(false);
                            return;
                        }
                        break;
                    }

                    // Otherwise keys 14 and 15 choose row 0 or 1 with wrap, and on row 0 keys 16
                    // and 17 toggle cursorIndex between 0 and 1.
                    if(this.keys.isSelected((byte)14)) {
                        --this.game.critValue;
                        if(this.game.critValue < 0) {
                            this.game.critValue = this.game.levelValue;
                            return;
                        }
                    } else if(this.keys.isSelected((byte)15)) {
                        ++this.game.critValue;
                        if(this.game.critValue > this.game.levelValue) {
                            this.game.critValue = 0;
                            return;
                        }
                    } else if(!this.keys.isSelected((byte)12) && !this.keys.isSelected((byte)18)) {
                        if(this.keys.isSelected((byte)13)) {
                            this.game.actionTimer = 0;
                            this.game.gridCellW = 2;
                            return;
                        }

                        if(this.game.critValue == 0 && (this.keys.isSelected((byte)16) || this.keys.isSelected((byte)17))) {
                            this.game.cursorIndex = (this.game.cursorIndex + 1) % 2;
                        }
                    } else {
                        // Row 0 opens the Help view. The text file is read through the loader and
                        // wrapped to screenWidth minus a sixteenth of it minus 14 (240 gives 240 -
                        // 15 - 14 = 211), with 4 lines per page. Row 1 opens the overlay.
                        switch(this.game.critValue) {
                            case 0:
                                ScreenRenderer.inBattleView = true;
                                this.game.linesPerPage = 4;
                                this.game.menu.subtitle = loader.readTextFile("Help");
                                this.game.wrapText(this.game.menu.subtitle, this.game.screenWidth - (this.game.screenWidth >> 4) - 14);
                                break;
                            case 1:
                                ScreenRenderer.overlayVisible = true;
                                break;
                            default:
                                break;
                        }

                        return;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Rebuilds the skill list for the member at rowSpanY and shows the info for the current row.
     * With resetCursor false, rowOffset is used as it stands. An empty list sets cursor and
     * rowOffset to -1, which the skill page checks before confirming.
     */
    private void selectItems(boolean resetCursor) {
        int npc = this.game.battle.slotUnit[this.game.rowSpanY];
        this.game.itemIds = null;
        this.game.itemIds = this.game.learnedSkills(npc);
        this.game.rowLimit = this.game.itemIds.length - 1;
        if(this.game.rowLimit >= 0) {
            if(resetCursor) {
                this.game.rowOffset = 0;
                this.game.cursor = 0;
            }

            int skillId = this.game.itemIds[this.game.rowOffset];
            this.game.showSkillInfo(skillId, this.game.rowSpanY, this.game.rowOffset);
        } else {
            this.game.cursor = -1;
            this.game.rowOffset = -1;
        }

    }

    /**
     * Fills itemIds from the current tab's category, then clamps the list cursor. Filter 0 keeps
     * every candidate. Filters 1 and 2 act only on category 2: filter 1 keeps flag 0 items, filter
     * 2 keeps recipe items without flag 0, and for other categories itemIds is left as it was.
     * Filter 4 keeps recipe or flag 0 items, plus capped items whose chain is still below their
     * cap. defValue is set to the last tab index.
     */
    private void loadItemList(int filter, boolean resetCursor) {
        int category = this.game.listValues[this.game.spdValue];
        this.game.defValue = this.game.listValues.length - 1;
        int[] candidates = this.game.collectUsableEffects(category);
        switch(filter) {
            case 0:
                this.game.itemIds = candidates;
                break;
            case 1:
                if(category == 2) {
                    // Each filter counts matches first and then fills an array of exactly that
                    // size.
                    int matchCount = 0;

                    for(int i = 0; i < candidates.length; ++i) {
                        int index = this.game.getFirstIndex(candidates[i]);
                        if(this.game.itemInfo.hasFlag(index, (byte)0)) {
                            ++matchCount;
                        }
                    }

                    this.game.itemIds = null;
                    this.game.itemIds = new int[matchCount];
                    int next = 0;

                    for(int i = 0; i < candidates.length; ++i) {
                        int index = this.game.getFirstIndex(candidates[i]);
                        if(this.game.itemInfo.hasFlag(index, (byte)0)) {
                            this.game.itemIds[next] = candidates[i];
                            ++next;
                        }
                    }
                }
                break;
            case 2:
                if(category == 2) {
                    int matchCount = 0;

                    for(int i = 0; i < candidates.length; ++i) {
                        int index = this.game.getFirstIndex(candidates[i]);
                        if(!this.game.itemInfo.hasFlag(index, (byte)0) && this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagRecipe)) {
                            ++matchCount;
                        }
                    }

                    this.game.itemIds = null;
                    this.game.itemIds = new int[matchCount];
                    int next = 0;

                    for(int i = 0; i < candidates.length; ++i) {
                        int index = this.game.getFirstIndex(candidates[i]);
                        if(!this.game.itemInfo.hasFlag(index, (byte)0) && this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagRecipe)) {
                            this.game.itemIds[next] = candidates[i];
                            ++next;
                        }
                    }
                }
                break;
            case 4: {
                int matchCount = 0;

                for(int i = 0; i < candidates.length; ++i) {
                    int index = this.game.getFirstIndex(candidates[i]);
                    if(!this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagRecipe) && !this.game.itemInfo.hasFlag(index, (byte)0)) {
                        // A capped item qualifies only while getChainLength is below its cap: with
                        // cap 3, chain length 2 stays and length 3 drops out.
                        if(this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagCapped) && this.game.getChainLength(candidates[i]) < this.game.itemInfo.levelCaps[index]) {
                            ++matchCount;
                        }
                    } else {
                        ++matchCount;
                    }
                }

                this.game.itemIds = null;
                this.game.itemIds = new int[matchCount];
                int next = 0;

                for(int i = 0; i < candidates.length; ++i) {
                    int index = this.game.getFirstIndex(candidates[i]);
                    if(!this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagRecipe) && !this.game.itemInfo.hasFlag(index, (byte)0)) {
                        if(this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagCapped) && this.game.getChainLength(candidates[i]) < this.game.itemInfo.levelCaps[index]) {
                            this.game.itemIds[next] = candidates[i];
                            ++next;
                        }
                    } else {
                        this.game.itemIds[next] = candidates[i];
                        ++next;
                    }
                }
                break;
            }
            default:
                break;
        }

        // resetCursor true starts at the top. false keeps the cursor but clamps it, for example
        // from 5 to 3 when the list shrinks to four items. An empty list sets cursorIndex -1,
        // which the item page checks before acting.
        this.game.gridMax = this.game.itemIds.length - 1;
        if(this.game.gridMax >= 0) {
            if(resetCursor) {
                this.game.cursorIndex = 0;
            } else if(this.game.cursorIndex > this.game.gridMax) {
                this.game.cursorIndex = this.game.gridMax;
            }

            this.game.showSkillDetail(this.game.itemIds[this.game.cursorIndex]);
        } else {
            this.game.cursorIndex = -1;
        }
    }

    /**
     * Copies the seven equipment slots (0..6) of the member at rowSpanY into itemIds, where -1
     * marks an empty slot, and puts the cursor on slot 0.
     */
    private void loadSlots() {
        this.game.gridMax = 6;
        this.game.cursorIndex = 0;
        this.game.itemIds = null;
        this.game.itemIds = new int[this.game.gridMax + 1];
        int npc = this.game.battle.slotUnit[this.game.rowSpanY];

        for(int slot = 0; slot <= this.game.gridMax; ++slot) {
            this.game.itemIds[slot] = this.game.npcData.equip[npc][slot];
        }

    }

    /**
     * Builds the action list for the item or slot under cursorIndex and opens it by setting
     * storyDone; when no action applies, nothing changes. Enabled codes are stored in the fixed
     * order 0, 1, 2, 3, 4, 6, 7, 8. Example: a sellable type 1 item with the capped flag and chain
     * length 2 under cap 3 gets {1, 3, 4} and tableFlag 2.
     */
    private void buildActionMenu() {
        int canUse = 0;
        int canEquip = 0;
        boolean canCraft = false;
        boolean canUpgrade = false;
        boolean canRefine = false;
        boolean canSell = false;
        int canInspect = 0;
        int canSwap = 0;
        int canUnequip = 0;
        int optionCount = 0;
        if(this.game.gridCellW == 5) {
            int itemId = this.game.itemIds[this.game.cursorIndex];
            int index = this.game.getFirstIndex(itemId);
            // Use needs type 0 with gData 0, and equip needs type 1 or 4.
            if(this.game.itemInfo.types[index] == 0 && this.game.itemInfo.gData[index] == 0) {
                canUse = 1;
                ++optionCount;
            }

            if(this.game.itemInfo.types[index] == 1 || this.game.itemInfo.types[index] == 4) {
                canEquip = 1;
                ++optionCount;
            }

            if(canCraft = this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagRecipe)) {
                ++optionCount;
            }

            // The capped flag takes precedence. A capped item already at its cap gets no code 3,
            // because flag 0 is tested only when the capped flag is absent.
            if(canUpgrade = this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagCapped)) {
                if(this.game.getChainLength(itemId) < this.game.itemInfo.levelCaps[index]) {
                    ++optionCount;
                } else {
                    canUpgrade = false;
                }
            } else if(canRefine = this.game.itemInfo.hasFlag(index, (byte)0)) {
                ++optionCount;
            }

            if(canSell = this.game.itemInfo.hasFlag(index, this.game.itemInfo.flagSellable)) {
                ++optionCount;
            }
        } else if(this.game.gridCellW == 4) {
            // On the equipment page, an occupied slot gets all three slot actions and an empty one
            // gets none.
            int npc = this.game.battle.slotUnit[this.game.rowSpanY];
            if(this.game.npcData.equip[npc][this.game.cursorIndex] != -1) {
                canInspect = 1;
                canSwap = 1;
                canUnequip = 1;
                optionCount = 3;
            }
        }

        if(optionCount > 0) {
            this.game.storyDone = true;
            this.game.tableSlot = 0;
            this.game.tableFlag = optionCount - 1;
            this.game.intArray = null;
            this.game.intArray = new int[optionCount];
            int next = 0;
            if(canUse != 0) {
                this.game.intArray[0] = 0;
                ++next;
            }

            if(canEquip != 0) {
                this.game.intArray[next] = 1;
                ++next;
            }

            if(canCraft) {
                this.game.intArray[next] = 2;
                ++next;
            }

            if(canUpgrade || canRefine) {
                this.game.intArray[next] = 3;
                ++next;
            }

            if(canSell) {
                this.game.intArray[next] = 4;
                ++next;
            }

            if(canInspect != 0) {
                this.game.intArray[next] = 6;
                ++next;
            }

            if(canSwap != 0) {
                this.game.intArray[next] = 7;
                ++next;
            }

            if(canUnequip != 0) {
                this.game.intArray[next] = 8;
            }
        }

    }

    /**
     * Collects candidates for the slot under cursorIndex from the category 1 and category 4 usable
     * lists, joined in that order. An item is kept when its category equals the slot and
     * matchesCategory accepts it for the member. If any match, the locked picker opens on the
     * first one with its detail and applyNpcBonus; otherwise only a message is shown.
     */
    private void openToolMenu() {
        int[] firstGroup = this.game.collectUsableEffects(1);
        int[] secondGroup = this.game.collectUsableEffects(4);
        int[] candidates = new int[firstGroup.length + secondGroup.length];

        // With 3 and 2 entries, indexes 0 to 2 come from the first group and 3 to 4 from the
        // second.
        for(int i = 0; i < candidates.length; ++i) {
            if(i < firstGroup.length) {
                candidates[i] = firstGroup[i];
            } else {
                candidates[i] = secondGroup[i - firstGroup.length];
            }
        }

        int matchCount = 0;
        int npc = this.game.battle.slotUnit[this.game.rowSpanY];

        // The second accessory slot uses the same category as slot 5
        for(int i = 0; i < candidates.length; ++i) {
            int index = this.game.getFirstIndex(candidates[i]);
            boolean fits = this.game.matchesCategory(npc, index);
            if(this.game.itemInfo.categories[index] == (this.game.cursorIndex == 6?5:this.game.cursorIndex) && fits) {
                ++matchCount;
            }
        }

        // The second pass fills an array sized by the first count, so both passes must use the
        // same test.
        this.game.colWidths = null;
        this.game.colWidths = new int[matchCount];
        int next = 0;

        for(int i = 0; i < candidates.length; ++i) {
            int index = this.game.getFirstIndex(candidates[i]);
            boolean fits = this.game.matchesCategory(npc, index);
            if(this.game.itemInfo.categories[index] == (this.game.cursorIndex == 6?5:this.game.cursorIndex) && fits) {
                this.game.colWidths[next] = candidates[i];
                ++next;
            }
        }

        if(next > 0) {
            // count is the last candidate index, the upper bound the locked branch clamps sortKey
            // to.
            this.game.count = this.game.colWidths.length - 1;
            this.game.sortKey = 0;
            this.game.cursor = 0;
            this.game.locked = true;
            this.game.showSkillDetail(this.game.colWidths[this.game.sortKey]);
            this.game.applyNpcBonus(this.game.colWidths[this.game.sortKey], this.game.rowSpanY, this.game.cursorIndex);
        } else {
            String[] lines = new String[]{"无此类道具"};
            this.game.setTextLines(lines, 0, 0);
        }

    }
}
