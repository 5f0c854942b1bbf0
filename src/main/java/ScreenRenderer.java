/**
 * Draws each menu page of the game onto a GameScreen and reads all its state from it; the screen's
 * gridCellW value picks which page paint draws. paint first tiles the background, then draws the
 * page from the screen's fields through GameScreen's drawing helpers, then puts at most one popup
 * on top. Private helpers such as drawHeroCard, drawItemSlot, drawMemberCard, drawStatRow and
 * drawAttributeTable build pieces that several pages reuse. Some pages also advance animation
 * state stored on the screen (slide offsets, frame counters, the growing dialog rectangle), so
 * paint is meant to run once per frame. drawItemSlot records popupX and popupY for the selected
 * slot, and the option list drawn later in the same paint call reads them, so page drawing must
 * come before the popups.
 */
public final class ScreenRenderer {
    /**
     * The screen this renderer draws on and takes every value from; set once by the constructor.
     */
    private GameScreen screen;
    /**
     * Static, so all renderers share it; when true, page 34 draws the exit dialog over its menu.
     */
    public static boolean overlayVisible = false;
    /**
     * Static and shared; when true, page 34 drops its header and adds a title frame and a toolbar
     * panel.
     */
    public static boolean inBattleView = false;

    public ScreenRenderer(GameScreen gameScreen) {
        this.screen = gameScreen;
    }

    /**
     * Renders one frame. Values of gridCellW with no case here draw only the tiled background and
     * any popup. Page drawing comes first because the popups read positions that drawItemSlot
     * stores while the page is drawn.
     */
    public final void paint() {
        // Page 1 shows only the loading text, so it skips the tiled background.
        if (this.screen.gridCellW != 1) {
            paintBackground();
        }
        switch (this.screen.gridCellW) {
            case 1:
                // The text is centred on both axes: x = (screenWidth - textWidth) >> 1 and y =
                // (screenHeight - fontHeight) >> 1. For example, a 48-pixel string on a 240-wide
                // screen starts at x 96.
                String str = "载入中";
                ScreenRenderer screenRenderer2 = this;
                screenRenderer2.screen.drawOutlinedText(str, (screenRenderer2.screen.screenWidth - screenRenderer2.screen.font.stringWidth(str)) >> 1, (screenRenderer2.screen.screenHeight - screenRenderer2.screen.fontHeight) >> 1, 0, 16777215);
                break;
            // Party page. Each party slot gets a 163×88 card at x 10, with cards stacked 92 pixels
            // apart from y 15, so slot 2 starts at 15 + 184 = 199. The nine-entry menu column sits
            // to the right of the cards.
            case 2:
                ScreenRenderer screenRenderer3 = this;
                for (int slot = 0; slot < screenRenderer3.screen.battle.partySize; slot++) {
                    int unitId = screenRenderer3.screen.battle.slotUnit[slot];
                    int cardHeight = 88;
                    int cardWidth = 163;
                    int cardY = 15 + (slot * 92);
                    int cardX = 10;
                    int npcIndex = slot;
                    ScreenRenderer screenRenderer4 = screenRenderer3;
                    // A slotUnit value of -1 marks an empty slot. It gets a blank bordered card
                    // with a filled block where the portrait would be.
                    if (unitId == -1) {
                        screenRenderer3.screen.drawPanelWithBorder(10, cardY, 163, 88, 8544828, 12889224, 0, true, 4, 4);
                        screenRenderer3.screen.setColor(8544828);
                        screenRenderer3.screen.fillRect(26, cardY + 13, 56, 65);
                    } else {
                        // A filled slot shows the portrait card, then the level badge, the
                        // experience bar, and the HP and MP bars in the card's right half.
                        screenRenderer3.drawHeroCard(10, cardY, 163, 88, unitId);
                        screenRenderer4.drawCellIcon(90, cardY + 37, npcIndex);
                        screenRenderer4.screen.drawStatBar(npcIndex, 36, 118 + 7, cardY + 37 + 4, GameScreen.expIndex, 2851840);
                        int barY = cardY + 51;
                        screenRenderer4.screen.drawImage2(screenRenderer4.screen.icons[12], 90, barY, 20);
                        // The HP bar is clipped from a 37-pixel sprite row in proportion to
                        // current/max. For example, 120 of 200 HP gives 120*37/200 = 22 pixels.
                        // Integer division rounds down, and the max value is a divisor, so it must
                        // not be zero for any slot shown.
                        screenRenderer4.screen.drawImageClipped(0, 0, (screenRenderer4.screen.battle.slotValues[npcIndex][GameScreen.hpIndex] * 37) / screenRenderer4.screen.battle.slotMaxValues[npcIndex][GameScreen.hpIndex], 6, 118, barY + 8, screenRenderer4.screen.icons[13]);
                        // MP uses the second 6-pixel row of the same sprite (source y 6), drawn 14
                        // pixels below the HP bar and scaled the same way.
                        screenRenderer4.screen.drawImageClipped(0, 6, (screenRenderer4.screen.battle.slotValues[npcIndex][GameScreen.mpIndex] * 37) / screenRenderer4.screen.battle.slotMaxValues[npcIndex][GameScreen.mpIndex], 12, 118, barY + 22, screenRenderer4.screen.icons[13]);
                    }
                    screenRenderer3 = screenRenderer4;
                }
                // The highlight goes behind the selected menu entry. coinCount is used as the row
                // index in the 30-pixel column, so entry 3 puts it at y 23 + 90 = 113.
                screenRenderer3.screen.drawImage2(screenRenderer3.screen.backgroundImage, 179, 23 + (30 * screenRenderer3.screen.coinCount), 20);
                // Nine menu labels, frames 0 to 8 of gameMenuImage, each 45×24 and spaced 30
                // pixels apart to match the highlight rows above.
                for (int item = 0; item < 9; item++) {
                    screenRenderer3.screen.drawImageFrame(180, 20 + (item * 30), 45, 24, item, screenRenderer3.screen.gameMenuImage);
                }
                screenRenderer3.screen.drawTextList((screenRenderer3.screen.screenWidth >> 1) + 20, screenRenderer3.screen.screenHeight - 17, 0);
                screenRenderer3.screen.drawBottomBar();
                screenRenderer3.screen.drawFooter();
                break;
            // Detail page for the party member at index rowSpanY: a centred portrait card, a stat
            // panel, and the attribute table.
            case 3:
                ScreenRenderer screenRenderer6 = this;
                screenRenderer6.screen.drawHeader();
                int unused = 0;
                // The card is three quarters of the screen width and centred. On a 240-wide
                // screen, cardWidth = 60*3 = 180 and cardX = (240-180)>>1 = 30.
                int cardWidth = (screenRenderer6.screen.screenWidth >> 2) * 3;
                int cardX = (screenRenderer6.screen.screenWidth - cardWidth) >> 1;
                // Paging arrows sit 10 pixels outside the card and appear only when activeCount is
                // above zero. drawPartyOverlay draws activeCount + 1 columns, so zero means a
                // single member.
                if (screenRenderer6.screen.activeCount > 0) {
                    screenRenderer6.screen.drawImageClipped(50, 15, 16, 12, (cardX - 10) - 16, 68, screenRenderer6.screen.backgroundImage2);
                    screenRenderer6.screen.drawImageClipped(66, 15, 16, 12, cardX + cardWidth + 10, 68, screenRenderer6.screen.backgroundImage2);
                }
                // npcIds maps the page index to a unit id. The unit's xs entry then indexes
                // battleState.rowWidths, which places the text beside the portrait.
                int npcId = screenRenderer6.screen.npcIds[screenRenderer6.screen.rowSpanY];
                screenRenderer6.drawHeroCard(cardX, 30, cardWidth, 88, npcId);
                short s = screenRenderer6.screen.npcData.xs[npcId];
                // A member with zero or less HP gets the "dead" label, centred over the portrait's
                // width rowWidths[s].
                if (screenRenderer6.screen.battle.slotValues[screenRenderer6.screen.rowSpanY][GameScreen.hpIndex] <= 0) {
                    String str_Swap = "死亡";
                    screenRenderer6.screen.drawOutlinedText(str_Swap, cardX + ((screenRenderer6.screen.battleState.rowWidths[s] - screenRenderer6.screen.measureText(str_Swap)) >> 1), 97, 16777215, 16711680);
                }
                // The level badge, the multiplier label and the stat icons all start at the
                // portrait's right edge, cardX + rowWidths[s].
                screenRenderer6.drawCellIcon(cardX + screenRenderer6.screen.battleState.rowWidths[s], 97, screenRenderer6.screen.rowSpanY);
                // The label is the experience-multiplier text followed by the difficulty value.
                String str2 = new StringBuffer().append("经验倍数x").append(screenRenderer6.screen.difficulty).toString();
                screenRenderer6.screen.setColor(6174996);
                screenRenderer6.screen.drawString(str2, cardX + screenRenderer6.screen.battleState.rowWidths[s], 74, 20);
                // The stat icons are placed 69 pixels in from the card's right edge, one font line
                // plus 2 pixels below the multiplier label.
                screenRenderer6.screen.drawStatIcons(((cardX + cardWidth) - 69), 74 + screenRenderer6.screen.fontHeight + 2, screenRenderer6.screen.rowSpanY);
                int panelWidth = screenRenderer6.screen.screenWidth - 20;
                // Lower panel, 35 pixels tall: HP and MP rows on the left half, experience on the
                // right half.
                screenRenderer6.screen.drawPanelWithBorder(10, 124, panelWidth, 35, 8544828, 12889224, 0, false, 4, 4);
                screenRenderer6.screen.drawImageClipped(0, 0, 24, 12, 29, 127, screenRenderer6.screen.backgroundImage2);
                // HP row at y 130 and MP row 14 pixels lower at 144, each drawn as "current/max"
                // beside its label sprite.
                screenRenderer6.drawStatRow(58, 127 + 3, GameScreen.hpIndex, screenRenderer6.screen.rowSpanY);
                screenRenderer6.screen.drawImageClipped(0, 14, 24, 12, 29, 141, screenRenderer6.screen.backgroundImage2);
                screenRenderer6.drawStatRow(58, 127 + 3 + 14, GameScreen.mpIndex, screenRenderer6.screen.rowSpanY);
                // The experience label starts at the panel's middle. With panelWidth 220 that is x
                // 120, and its numbers start 44 pixels further right.
                screenRenderer6.screen.drawImageClipped(24, 0, 39, 14, 10 + (panelWidth >> 1), 134, screenRenderer6.screen.backgroundImage2);
                screenRenderer6.drawStatRow(54 + (panelWidth >> 1), 134, GameScreen.expIndex, screenRenderer6.screen.rowSpanY);
                screenRenderer6.screen.drawStatBar(screenRenderer6.screen.rowSpanY, 54, 54 + (panelWidth >> 1), 145 - 2, GameScreen.expIndex, 2851840);
                // The attribute table starts at y 164, just under the 35-pixel panel that begins
                // at y 124.
                screenRenderer6.drawAttributeTable(10, 164, panelWidth, 140, screenRenderer6.screen.rowSpanY);
                screenRenderer6.screen.drawFooter();
                break;
            // Equipment page: the member card with paging arrows, a 100-wide equipment panel
            // starting at screen centre, and the attribute table below.
            case 4:
                ScreenRenderer screenRenderer7 = this;
                screenRenderer7.screen.drawHeader();
                int unused1 = 0;
                int unused2 = 0;
                int unused3 = 0;
                screenRenderer7.drawMemberCard(58, 30, 86, 127, screenRenderer7.screen.rowSpanY, true);
                int centerX = screenRenderer7.screen.screenWidth >> 1;
                screenRenderer7.screen.drawPanelWithBorder(centerX, 30, 100, 127, 4534553, 8544828, 0, false, 4, 4);
                int unitId = screenRenderer7.screen.battle.slotUnit[screenRenderer7.screen.rowSpanY];
                // Seven equipment slots in rows of 2, 3 and 2 at y 49, 80 and 111. Each slot
                // passes its own index as iconFrame, so an empty slot shows its placeholder. A
                // slot is highlighted only when the cursor is on it and locked is false; while
                // locked, the selection moves to the candidate strip.
                screenRenderer7.drawItemSlot((centerX + 33) - 10, 49, screenRenderer7.screen.npcData.equip[unitId][0], 0, !screenRenderer7.screen.locked && screenRenderer7.screen.cursorIndex == 0);
                screenRenderer7.drawItemSlot((centerX + 66) - 10, 49, screenRenderer7.screen.npcData.equip[unitId][1], 1, !screenRenderer7.screen.locked && screenRenderer7.screen.cursorIndex == 1);
                screenRenderer7.drawItemSlot((centerX + 25) - 10, 80, screenRenderer7.screen.npcData.equip[unitId][2], 2, !screenRenderer7.screen.locked && screenRenderer7.screen.cursorIndex == 2);
                screenRenderer7.drawItemSlot((centerX + 50) - 10, 80, screenRenderer7.screen.npcData.equip[unitId][3], 3, !screenRenderer7.screen.locked && screenRenderer7.screen.cursorIndex == 3);
                screenRenderer7.drawItemSlot((centerX + 75) - 10, 80, screenRenderer7.screen.npcData.equip[unitId][4], 4, !screenRenderer7.screen.locked && screenRenderer7.screen.cursorIndex == 4);
                screenRenderer7.drawItemSlot((centerX + 33) - 10, 111, screenRenderer7.screen.npcData.equip[unitId][5], 5, !screenRenderer7.screen.locked && screenRenderer7.screen.cursorIndex == 5);
                screenRenderer7.drawItemSlot((centerX + 66) - 10, 111, screenRenderer7.screen.npcData.equip[unitId][6], 6, !screenRenderer7.screen.locked && screenRenderer7.screen.cursorIndex == 6);
                // While locked, the table shows previewStats with rise and fall arrows instead of
                // the member's current values.
                screenRenderer7.drawAttributeTable(10, 162, screenRenderer7.screen.screenWidth - 20, 140, screenRenderer7.screen.rowSpanY);
                if (screenRenderer7.screen.detailOpen || screenRenderer7.screen.locked) {
                    if (screenRenderer7.screen.locked) {
                        // Locked state: the panel is sized for four text rows plus 12 pixels of
                        // padding. For example, fontHeight 12 gives 4*14 + 12 = 68.
                        int listHeight = (4 * (screenRenderer7.screen.fontHeight + 2)) + 12;
                        int listWidth = screenRenderer7.screen.screenWidth - 20;
                        screenRenderer7.screen.drawPanel(10, 70, listWidth + 10, listHeight + 70, true);
                        // drawPagedList puts its strip at fixed coordinates, so only the width and
                        // listCount matter in this call.
                        screenRenderer7.drawPagedList(10, 34, listWidth, 35, screenRenderer7.screen.listCount);
                    } else {
                        // The detail panel is at least four lines tall. A two-line text with
                        // fontHeight 12 still gets 4*14 = 56 pixels of lines.
                        int linesHeight = (screenRenderer7.screen.lineCount >= 4 ? screenRenderer7.screen.lineCount : 4) * (screenRenderer7.screen.fontHeight + 2);
                        int listWidth = screenRenderer7.screen.screenWidth - 20;
                        screenRenderer7.screen.drawPanel(10, 70, listWidth + 10, linesHeight + 12 + 70, true);
                    }
                }
                screenRenderer7.screen.drawBottomBar();
                screenRenderer7.screen.drawFooter();
                break;
            case 5:
                // Page 5 is drawn entirely by drawTabBar: tabs, item grid, bottom bar and footer.
                drawTabBar();
                break;
            case 6:
                ScreenRenderer screenRenderer5 = this;
                screenRenderer5.screen.drawHeader();
                screenRenderer5.screen.paintEntries();
                // Narrow member card centred in the space right of x 165. Its height grows 30
                // pixels per entry plus 16, so three entries give 106. The card has no number
                // hints on its arrows.
                screenRenderer5.drawMemberCard(165 + ((screenRenderer5.screen.screenWidth - 165) >> 1), 44, 40, 30 * screenRenderer5.screen.entryCount + 16, screenRenderer5.screen.rowSpanY, false);
                screenRenderer5.screen.drawBottomBar();
                screenRenderer5.screen.drawFooter();
                break;
            // Page with two item slots that slide together, flash, and leave one result slot.
            case 11:
                ScreenRenderer screenRenderer8 = this;
                screenRenderer8.screen.drawHeader();
                int unused4 = 0;
                int panelWidth2 = screenRenderer8.screen.screenWidth - 40;
                screenRenderer8.screen.drawPanelWithBorder(20, 30, panelWidth2, 60, 8544828, 12889224, 0, true, 4, 4);
                screenRenderer8.screen.setColor(8544828);
                screenRenderer8.screen.fillRect(26, 55, panelWidth2 - 12, 10);
                int slotCenterX = 20 + (panelWidth2 >> 1);
                // The two slots slide toward the center, halving the distance each frame
                if (screenRenderer8.screen.isMaxed) {
                    // attrCount is each slot's horizontal offset from the centre. While isMaxed is
                    // set it shrinks by half, but by at least 1 per frame, so 40 goes 20, 10, 5,
                    // 3, 2, 1, 0.
                    int half = screenRenderer8.screen.attrCount / 2;
                    int step = half > 1 ? half : 1;
                    screenRenderer8.screen.attrCount -= step;
                    // Clamps at zero so the offset never goes negative.
                    if (screenRenderer8.screen.attrCount <= 0) {
                        screenRenderer8.screen.attrCount = 0;
                    }
                }
                // While the offset is non-zero, the two inputs are drawn mirrored about the
                // centre, and critValue 0 or 1 picks which one is highlighted.
                if (screenRenderer8.screen.attrCount != 0) {
                    screenRenderer8.drawItemSlot((slotCenterX + (-screenRenderer8.screen.attrCount)) - 10, 48, screenRenderer8.screen.damageTable[0], -1, screenRenderer8.screen.critValue == 0);
                    screenRenderer8.drawItemSlot((slotCenterX + screenRenderer8.screen.attrCount) - 10, 48, screenRenderer8.screen.damageTable[1], -1, screenRenderer8.screen.critValue == 1);
                } else if (screenRenderer8.screen.isMaxed) {
                    screenRenderer8.screen.drawImageFrame(slotCenterX - 10, 48, 17, 25, screenRenderer8.screen.cooldown, screenRenderer8.screen.imgIcon11);
                    screenRenderer8.screen.cooldown++;
                    if (screenRenderer8.screen.cooldown >= 2) {
                        screenRenderer8.screen.cooldown = 0;
                        screenRenderer8.screen.isMaxed = false;
                    }
                } else {
                    // At rest with an offset of 0, a single unselected slot at the centre shows
                    // damageBonus.
                    screenRenderer8.drawItemSlot((slotCenterX + (-screenRenderer8.screen.attrCount)) - 10, 48, screenRenderer8.screen.damageBonus, -1, false);
                }
                screenRenderer8.screen.drawPanel(3, 100, screenRenderer8.screen.screenWidth - 3, screenRenderer8.screen.screenHeight - 18, true);
                // The bottom bar is drawn only when both inputs are filled; -1 marks an empty
                // input.
                if (screenRenderer8.screen.damageTable[0] != -1 && screenRenderer8.screen.damageTable[1] != -1) {
                    screenRenderer8.screen.drawBottomBar();
                }
                screenRenderer8.screen.drawFooter();
                break;
            // Task list. Each row is a 28-pixel slot, and the selected row opens a detail panel
            // underneath that pushes the later rows down.
            case 31:
                ScreenRenderer screenRenderer9 = this;
                screenRenderer9.screen.drawHeader();
                // Each frame, frameX is stepped toward 0 and the detail height frameY is stepped
                // toward rowsY, which gives a slide-in and an expanding panel.
                screenRenderer9.screen.frameX = GameScreen.stepTowardZero(screenRenderer9.screen.frameX, 0);
                // rowsY = (1 + fontHeight) * 4 + 20. For example, fontHeight 12 gives 72.
                int rowsY = ((1 + screenRenderer9.screen.fontHeight) << 2) + 20;
                screenRenderer9.screen.frameY = GameScreen.stepTowardLimit(screenRenderer9.screen.frameY, rowsY);
                int y = 37;
                int st
                        =0;
                int temp1 = 0;
                // pos is lineIndex minus frameW, where frameW is the selected row's position
                // within the visible rows. getIndexedValue turns each row into a step index, or -1
                // when there is none.
                int pos = screenRenderer9.screen.lineIndex - screenRenderer9.screen.frameW;
                for (int entry = 0; entry < screenRenderer9.screen.entryCount; entry++) {
                    int stepIndex = screenRenderer9.screen.getIndexedValue(entry, pos, screenRenderer9.screen.lineWidth, screenRenderer9.screen.entryCount);
                    // Only the selected row gets a detail height; every other row adds nothing
                    // below its slot.
                    int detailHeight = screenRenderer9.screen.frameW == entry ? screenRenderer9.screen.frameY : 0;
                    int slotX = screenRenderer9.screen.frameX;
                    boolean selected = screenRenderer9.screen.frameW == entry;
                    int rowY = y + 5;
                    // Slots are three quarters of the screen wide. Labels are centred in the part
                    // of the slot right of a 13-pixel margin.
                    screenRenderer9.screen.drawSlot(slotX, rowY, (screenRenderer9.screen.screenWidth >> 2) * 3, selected);
                    screenRenderer9.screen.setColor(0);
                    // A step index of -1 shows the "no task" text instead of a step label.
                    if (stepIndex == -1) {
                        screenRenderer9.screen.drawString("无任务", slotX + 13 + ((((screenRenderer9.screen.screenWidth >> 2) * 3) - 13) >> 1), rowY + ((28 - screenRenderer9.screen.fontHeight) >> 1), 17);
                        rowY += 28;
                    } else {
                        screenRenderer9.screen.drawString(screenRenderer9.screen.eventSteps[stepIndex].label, slotX + 13 + ((((screenRenderer9.screen.screenWidth >> 2) * 3) - 13) >> 1), rowY + ((28 - screenRenderer9.screen.fontHeight) >> 1), 17);
                        rowY += 28;
                        if (selected) {
                            screenRenderer9.screen.drawPanelWithBorder(slotX + 2, rowY, screenRenderer9.screen.screenWidth - 4, detailHeight, 8544828, 12889224, 0, false, 4, 4);
                            // Detail text is drawn only once the panel reaches its full height
                            // rowsY, so it never shows inside a panel that is still opening.
                            if (detailHeight == rowsY) {
                                screenRenderer9.screen.drawStepDetail((slotX + 2) + 6, rowY + 8, detailHeight - 8);
                            }
                        }
                        // Adding the detail height here is what shifts every later row down by the
                        // open panel's height.
                        rowY += detailHeight;
                    }
                    y = rowY;
                }
                // When lineWidth is at least entryCount, arrows from icons[7] are drawn above the
                // first row and below the last row.
                if (screenRenderer9.screen.lineWidth >= screenRenderer9.screen.entryCount) {
                    screenRenderer9.screen.drawImageFrame(screenRenderer9.screen.frameX + 76, 11, 12, 16, 0, screenRenderer9.screen.icons[7]);
                    screenRenderer9.screen.drawImageFrame(screenRenderer9.screen.frameX + 76, y + 10, 12, 16, 1, screenRenderer9.screen.icons[7]);
                }
                screenRenderer9.screen.drawFooter();
                break;
            // Pages 32 and 33 both hand all drawing to paintSaveSlots.
            case 32:
                ScreenRenderer screenRenderer10 = this;
                screenRenderer10.screen.paintSaveSlots();
                break;
            case 33:
                ScreenRenderer screenRenderer11 = this;
                screenRenderer11.screen.paintSaveSlots();
                break;
            case 34:
                ScreenRenderer screenRenderer12 = this;
                // mm is the total height of the three-row menu, and the menu is centred
                // vertically. With screenHeight 320, top = (320-108)>>1 = 106.
                int mm=108;
                if (!inBattleView) {
                    screenRenderer12.screen.drawHeader();
                }
                // critValue 0 highlights row 1, critValue 1 highlights row 2, and any other value
                // highlights row 0. The highlight bar moves 36 pixels per row from top - 1.
                int wangXuanGeShi = 0;
                if (screenRenderer12.screen.critValue == 0) {
                    wangXuanGeShi = 1;
                } else if (screenRenderer12.screen.critValue == 1) {
                    wangXuanGeShi = 2;
                }
                int top = (screenRenderer12.screen.screenHeight - mm) >> 1;
                screenRenderer12.screen.drawPanelWithBorder((screenRenderer12.screen.screenWidth - 100) >> 1, (top - 1) + (wangXuanGeShi * 36), 100, 21, 10056777, 12889224, 0, false, 2, 1);
                // The two option images sit in rows 2 and 1, 36 and 72 pixels below top.
                screenRenderer12.screen.drawImageFrame((screenRenderer12.screen.screenWidth - 72) >> 1, top + 36 + 36, 72, 19, 1, screenRenderer12.screen.imgIcon14);
                screenRenderer12.screen.drawImageFrame(((screenRenderer12.screen.screenWidth - 72) >> 1) + 1, top + 36, 69, 19, 0, screenRenderer12.screen.imgIcon13);
                if (overlayVisible) {
                    screenRenderer12.screen.drawExitDialog();
                }
                // The battle view adds a title frame at y 10 and a toolbar panel that fills the
                // screen apart from 35-pixel bands at the top and bottom.
                if (inBattleView) {
                    screenRenderer12.screen.drawImageFrame(((screenRenderer12.screen.screenWidth - 72) >> 1) + 1, 10, 69, 19, 0, screenRenderer12.screen.imgIcon13);
                    screenRenderer12.screen.toolbarRenderer.drawPanel(5, 20 + 15, screenRenderer12.screen.screenWidth - 10, screenRenderer12.screen.screenHeight - 35 - 35);
                }
                screenRenderer12.screen.drawBottomBar();
                screenRenderer12.screen.drawFooter();
                break;
        }
        // Popups are mutually exclusive and drawn after the page. The option list wins and returns
        // early, then the message box, then the party overlay.
        if (this.screen.storyDone) {
            drawOptionList(this.screen.popupX, this.screen.popupY);
            return;
        }
        if (this.screen.confirmSave) {
            drawMessageBox(this.screen.dialogLines);
        } else if (this.screen.gridOn) {
            drawPartyOverlay();
        }
    }

    /**
     * Tiles menuBgImage over the whole screen from the origin. One extra row and column cover any
     * remainder: a 240-wide screen with 64-pixel tiles gets 240/64 + 1 = 4 columns, covering 256
     * pixels. The image must have a non-zero width and height, because both are divisors.
     */
    public final void paintBackground() {
        ScreenRenderer screenRenderer = this;
        // Draw background
        int backGroundWidth = screenRenderer.screen.menuBgImage.getWidth();
        int backGroundHeight = screenRenderer.screen.menuBgImage.getHeight();
        int rowNum = (screenRenderer.screen.screenHeight / backGroundHeight) + 1;
        int colNum = (screenRenderer.screen.screenWidth / backGroundWidth) + 1;

        for (int i = 0; i < rowNum; i++) {
            for (int j = 0; j < colNum; j++) {
                screenRenderer.screen.drawImage2(screenRenderer.screen.menuBgImage, j * backGroundWidth, i * backGroundHeight, 20);
            }
        }
    }

    /**
     * Bordered card with the unit's portrait resting on the card's bottom edge at y + h -
     * heights[s], plus a 57×22 name-plate box at x + 97, y + 10.
     */
    private void drawHeroCard(int x, int y, int w, int h, int unit) {
        ScreenRenderer screenRenderer3 = this;
        screenRenderer3.screen.drawPanelWithBorder(x, y, w, h, 8544828, 12889224, 0, true, 4, 4);
        short s = screenRenderer3.screen.npcData.xs[unit];
        screenRenderer3.screen.drawSlotEffects((String) null, s, 1, x, (y + h) - screenRenderer3.screen.battleState.heights[s], 0, 0);
        ScreenRenderer screenRenderer4 = screenRenderer3;
        screenRenderer4.screen.setColor(8544828);
        int labelX = x + 118 - 21;
        int labelY = y + 10;
        screenRenderer4.screen.fillRect(labelX, labelY, 57, 22);
        // Four specific unit names each get a frame of imgIcon5 centred in the box, and two of
        // them share frame 2. Any other name leaves the box empty. Vertical centring uses one
        // third of the image height, while horizontal centring uses the full image width.
        if (screen.npcData.names[unit].equals("岳亮")) {
            labelY = labelY + ((22 - (screenRenderer4.screen.imgIcon5.getHeight() / 3)) >> 1);
            screenRenderer4.screen.drawImageFrame(labelX + ((57 - screenRenderer4.screen.imgIcon5.getWidth()) >> 1), labelY, 39, 16, 0, screenRenderer4.screen.imgIcon5);
        } else if (screenRenderer4.screen.npcData.names[unit].equals("高玥")) {
            labelY = labelY + ((22 - (screenRenderer4.screen.imgIcon5.getHeight() / 3)) >> 1);
            screenRenderer4.screen.drawImageFrame(labelX + ((57 - screenRenderer4.screen.imgIcon5.getWidth()) >> 1), labelY, 39, 16, 1, screenRenderer4.screen.imgIcon5);
        } else if (screenRenderer4.screen.npcData.names[unit].equals("完颜馨")) {
            labelY = labelY + ((22 - (screenRenderer4.screen.imgIcon5.getHeight() / 3)) >> 1);
            screenRenderer4.screen.drawImageFrame(labelX + ((57 - screenRenderer4.screen.imgIcon5.getWidth()) >> 1), labelY, 39, 16, 2, screenRenderer4.screen.imgIcon5);
        } else if (screenRenderer4.screen.npcData.names[unit].equals("陆馨")) {
            labelY = labelY + ((22 - (screenRenderer4.screen.imgIcon5.getHeight() / 3)) >> 1);
            screenRenderer4.screen.drawImageFrame(labelX + ((57 - screenRenderer4.screen.imgIcon5.getWidth()) >> 1), labelY, 39, 16, 2, screenRenderer4.screen.imgIcon5);
        }
    }

    /**
     * Level badge from backgroundImage2, followed 17 pixels later by the slot's level in 9×13
     * digits. An index of -1 draws the badge with no number.
     */
    private void drawCellIcon(int x, int y, int npcIndex) {
        ScreenRenderer screenRenderer2 = this;
        screenRenderer2.screen.drawImageClipped(63, 0, 15, 13, x, y, screenRenderer2.screen.backgroundImage2);
        if (npcIndex == -1) {
            return;
        }
        screenRenderer2.screen.drawNumber(screenRenderer2.screen.icons[11], screenRenderer2.screen.battle.slotValues[npcIndex][GameScreen.levelIndex], x + 17, y, 9, 13);
    }

    /**
     * Centred row of 21-pixel tabs, one per listValues entry. Five tabs on a 240-wide screen start
     * at (240-105)>>1 = 67. The selected tab (spdValue) uses even frame tab*2, and the others use
     * odd frame tab*2+1.
     */
    private void drawTabBar() {
        ScreenRenderer screenRenderer = this;
        // Tab bar drawing
        screenRenderer.screen.drawHeader();
        int tagCount = screenRenderer.screen.listValues.length;
        int startX = (screenRenderer.screen.screenWidth - (tagCount * 21)) >> 1;
        for (int tab = 0; tab < tagCount; tab++) {
            if (tab == screenRenderer.screen.spdValue) {
                screenRenderer.screen.drawImageFrame(startX + (tab * 21), 23, 21, 20, tab << 1, screenRenderer.screen.itemClassImage);
            } else {
                screenRenderer.screen.drawImageFrame(startX + (tab * 21), 23, 21, 20, (tab << 1) + 1, screenRenderer.screen.itemClassImage);
            }
        }
        // Paging arrows with number hints appear only when there is more than one tab to switch
        // to.
        if (tagCount > 1) {
            screenRenderer.drawPageLeft((startX - 10) - 16, 29, 1);
            screenRenderer.drawPageRight((tagCount * 21) + startX + 12, 29, 3);
        }

        screenRenderer.screen.paintItemGrid();
        screenRenderer.screen.drawBottomBar();
        screenRenderer.screen.drawFooter();
    }

    /**
     * Left arrow sprite with the small number 1 drawn 9 pixels to its right.
     */
    private void drawPageLeft(int x, int y, int dir) {
        screen.drawImageClipped(104, 19, 9, 8, x, y, screen.backgroundImage2);
        screen.drawNumber(screen.icons[1], 1, x + 9, y, 5, 7);
    }

    /**
     * The small number 3 with the right arrow sprite 5 pixels to its right, mirroring
     * drawPageLeft.
     */
    private void drawPageRight(int x, int y, int dir) {
        screen.drawImageClipped(113, 19, 9, 8, x + 5, y, screen.backgroundImage2);
        screen.drawNumber(screen.icons[1], 3, x, y, 5, 7);
    }

    /**
     * Horizontal strip of visibleCount item slots spread evenly across the width: step =
     * width/(visibleCount+1) + 1. For width 220 and 5 slots, step is 37 and slot k sits at x 10 +
     * (k+1)*37 - 18.
     */
    private void drawPagedList(int x, int y, int width, int height, int visibleCount) {
        ScreenRenderer screenRenderer = this;
        screenRenderer.screen.drawPanelWithBorder(10, 34, width, 35, 8544828, 12889224, 0, false, 4, 4);
        int step = (width / (visibleCount + 1)) + 1;
        // firstIndex is the list index of the leftmost visible slot: the selected item's index
        // minus the cursor's position in the window.
        int firstIndex = screenRenderer.screen.sortKey - screenRenderer.screen.cursor;
        int itemId = 0;
        ScreenRenderer screenRenderer2 = screenRenderer;
        for (int slot = 0; slot < visibleCount; slot++) {
            // With fewer items than slots, the strip starts at index 0. Slot indices up to and
            // including count read colWidths directly, and later slots pass -1, which draws an
            // empty frame.
            if (screenRenderer2.screen.count < visibleCount) {
                itemId = slot <= screenRenderer2.screen.count ? screenRenderer2.screen.colWidths[slot] : -1;
            } else {
                // With at least as many items as slots, the window reads colWidths from firstIndex
                // onward.
                itemId = screenRenderer2.screen.colWidths[firstIndex + slot];
            }
            screenRenderer2.drawItemSlot(10 + ((slot + 1) * step) - (step / 2), 39, itemId, -1, screenRenderer2.screen.cursor == slot);
        }
        // Scroll arrows appear only when the list fills the strip. The left arrow shows when
        // firstIndex is past 0, and the right arrow shows when firstIndex + visibleCount is still
        // at most count.
        if (screenRenderer2.screen.count >= visibleCount) {
            int arrowX = 10 + (step / 2);
            if (firstIndex != 0) {
                screenRenderer2.screen.drawImageClipped(104, 19, 9, 8, arrowX - 14, 47, screenRenderer2.screen.backgroundImage2);
            }
            if (firstIndex + visibleCount <= screenRenderer2.screen.count) {
                screenRenderer2.screen.drawImageClipped(113, 19, 9, 8, arrowX + (visibleCount * step), 47, screenRenderer2.screen.backgroundImage2);
            }
        }
    }

    /**
     * Draws one 20-pixel item frame. getFirstIndex resolves id to an itemInfo index, or -1 when
     * nothing is found. When selected, the slot also stores popupX/popupY at (x+22, y+28), where
     * drawOptionList later opens.
     */
    public final void drawItemSlot(int x, int y, int id, int iconFrame, boolean selected) {
        int iItem = this.screen.getFirstIndex(id);
        if (selected) {
            this.screen.setColor(16318327);
            this.screen.fillRect(x - 2, y - 2, 24, 32);
            this.screen.popupX = (x - 2) + 24;
            this.screen.popupY = (y - 2) + 30;
        }
        this.screen.drawImage2(this.screen.icons[2], x, y, 20);

        if (iItem != -1) {
            // The item sprite is inset 2 pixels inside the frame, using the item's keySlots entry.
            short s = this.screen.itemInfo.keySlots[iItem];
            this.screen.drawSlotEffects((String) null, s, 1, x + 2, y + 2, 0, 0);
            // Level pips are 5 pixels apart on the row at y + 24. When id differs from the
            // resolved index, chain pips (chain length minus one) are drawn over the same row
            // afterwards. So with 3 level pips and a 3-long chain, 2 chain pips cover the first
            // two level pips.
            if (this.screen.itemInfo.levelCaps[iItem] > 0) {
                byte b = this.screen.itemInfo.levelCaps[iItem];
                for (int i = 0; i < b; i++) {
                    this.screen.drawImageClipped(127, 22, 5, 4, x + (i * 5), y + 24, this.screen.backgroundImage2);
                }
                int chainLength = 0;
                if (this.screen.chains != null && iItem != id) {
                    int iBaseChain = this.screen.getBaseIndex(id);
                    chainLength = this.screen.chains[iBaseChain].length - 1;
                }
                for (int link = 0; link < chainLength; link++) {
                    this.screen.drawImageClipped(127, 17, 5, 4, x + (link * 5), y + 24, this.screen.backgroundImage2);
                }
            }
        } else if (iconFrame != -1) {
            // An empty slot with an iconFrame shows a placeholder from attImage. Frame 6 is mapped
            // to 5, so equipment slots 5 and 6 share a placeholder.
            this.screen.drawImageFrame(x + 2, y + 2, 16, 16, iconFrame == 6 ? 5 : iconFrame, this.screen.attImage);
        }
    }

    /**
     * Centred message box. Three or more lines get (lines + 2) * (fontHeight + 1) of height, and
     * fewer get 80; four lines at fontHeight 12 give 78. growRectToward animates
     * curX/curY/curW/curH toward that rectangle across frames, and text is drawn only on frames
     * where it returns true.
     */
    public final void drawMessageBox(String[] mesStrings) {
        int height;
        int mesLength = mesStrings.length;
        int h = mesLength >= 3 ? (mesLength + 2) * (this.screen.fontHeight + 1) : 80;
        // The side margin is min(20, dialogInset - 4), used for both the left edge and the width
        // reduction.
        boolean opened = this.screen.growRectToward(Math.min(20, this.screen.dialogInset - 4), (this.screen.screenHeight - h) >> 1, this.screen.screenWidth - (Math.min(20, this.screen.dialogInset - 4) << 1), h, true);
        this.screen.drawPanelWithBorder(this.screen.curX, this.screen.curY, this.screen.curW, this.screen.curH, 8544828, 12889224, 0, false, 4, 4);
        if (opened) {
            this.screen.setColor(0);
            int unused = 0;
            // Text starts so the block of lines is vertically centred. A single line is centred by
            // fontHeight alone.
            if (mesStrings.length == 1) {
                height = (this.screen.screenHeight - this.screen.fontHeight) >> 1;
            } else {
                height = (this.screen.screenHeight - ((this.screen.fontHeight + 1) * mesStrings.length)) >> 1;
            }

            // storyOffset 0 centres each line on the screen. Values 1 and 2 draw at storyPos with
            // different anchor values. Any other value draws no text.
            if (this.screen.storyOffset == 0) {
                for (int line = 0; line < mesStrings.length; line++) {
                    String str = mesStrings[line];
                    this.screen.drawString(str, this.screen.screenWidth >> 1, height + (line * (this.screen.fontHeight + 1)), 17);
                }
            } else if (this.screen.storyOffset == 1) {
                for (int line = 0; line < mesStrings.length; line++) {
                    String str2 = mesStrings[line];
                    this.screen.drawString(str2, this.screen.storyPos, height + (line * (this.screen.fontHeight + 1)), 17 + 3);
                }
            } else if (this.screen.storyOffset == 2) {
                for (int line = 0; line < mesStrings.length; line++) {
                    String str3 = mesStrings[line];
                    this.screen.drawString(str3, this.screen.storyPos, height + (line * (this.screen.fontHeight + 1)), 17 + 3 + 4);
                }
            }
            // Steps 1, 4 and 7 add a two-digit quantity picker just after the prompt text.
            if (this.screen.dialogStep == 1 || this.screen.dialogStep == 4 || this.screen.dialogStep == 7) {
                int numberX = 0;
                if (this.screen.dialogStep == 1) {
                    // numberX is the right end of the centred prompt: its left edge plus its
                    // width. For step 4, centring uses the prompt with trailing spaces but
                    // advances by the prompt without them, which leaves a gap before the digits.
                    numberX = ((this.screen.screenWidth - this.screen.font.stringWidth(this.screen.dialogLines[0])) >> 1) + this.screen.font.stringWidth(this.screen.dialogLines[0]);
                } else if (this.screen.dialogStep == 4) {
                    numberX = ((this.screen.screenWidth - this.screen.font.stringWidth("按此配方继续炼制    ")) >> 1) + this.screen.font.stringWidth("按此配方继续炼制");
                } else if (this.screen.dialogStep == 7) {
                    numberX = ((this.screen.screenWidth - this.screen.font.stringWidth("购买数量")) >> 1) + this.screen.font.stringWidth("购买数量");
                }

                // The tens digit goes at numberX and the ones digit 9 pixels further right, both
                // 9×13.
                this.screen.drawNumber(this.screen.icons[11], this.screen.quantityTens, numberX, height, 9, 13);
                this.screen.drawNumber(this.screen.icons[11], this.screen.ones, numberX + 9, height, 9, 13);

                // castTime is the upper limit of the quantity. For example, 35 gives maxTens = 3.
                int maxTens = this.screen.castTime / 10;
                // With mode2 at 0 the tens column is active. An arrow above the tens digit appears
                // when tens is non-zero, and one below appears while tens is under maxTens.
                if (this.screen.mode2 == 0) {
                    if (this.screen.quantityTens != 0) {
                        this.screen.drawImageClipped(124, 1, 8, 9, numberX + 1, height - 10, this.screen.backgroundImage2);
                    }
                    if (this.screen.quantityTens < maxTens) {
                        this.screen.drawImageClipped(116, 1, 8, 9, numberX + 1, height + 14, this.screen.backgroundImage2);
                    }
                } else {
                    // Otherwise the ones column is active and the arrows follow the full value
                    // tens*10 + ones. The arrow above shows when the value is above 1, and the one
                    // below shows while it is under castTime, so the value ranges from 1 to
                    // castTime.
                    if ((this.screen.ones + (this.screen.quantityTens * 10)) > 1) {
                        this.screen.drawImageClipped(124, 1, 8, 9, numberX + 10, height - 10, this.screen.backgroundImage2);
                    }
                    if ((this.screen.ones + (this.screen.quantityTens * 10)) < this.screen.castTime) {
                        this.screen.drawImageClipped(116, 1, 8, 9, numberX + 10, height + 14, this.screen.backgroundImage2);
                    }
                }
            }
        }
    }

    /**
     * Popup list of tableFlag + 1 action names opened at the last selected slot. It is
     * 2*optionHalfWidth wide, and each row is fontHeight + 2 tall.
     */
    private void drawOptionList(int x, int y) {
        ScreenRenderer screenRenderer = this;
        int listWidth = screenRenderer.screen.optionHalfWidth << 1;
        int listHeight = (screenRenderer.screen.fontHeight + 2) * (screenRenderer.screen.tableFlag + 1);
        // If the list would pass the right edge, it moves left to min(x - listWidth, screenWidth -
        // listWidth). For example, x 200 and width 60 on a 240-wide screen gives min(140, 180) =
        // 140.
        if (x + 4 + listWidth > screenRenderer.screen.screenWidth) {
            x = Math.min(x - listWidth, screenRenderer.screen.screenWidth - listWidth);
        }
        screenRenderer.screen.drawPanelWithBorder(x, y, listWidth + 8, listHeight + 8, 4534553, 8544828, 0, false, 2, 2);
        int rowHeight = screenRenderer.screen.fontHeight + 2;
        screenRenderer.screen.setColor(12889224);
        // Highlights the row tableSlot inside the 4-pixel border.
        screenRenderer.screen.fillRect(x + 2, y + 4 + (screenRenderer.screen.tableSlot * rowHeight), listWidth + 4, rowHeight);
        screenRenderer.screen.setColor(0);
        // Rows run 0 to tableFlag inclusive. intArray maps each row to an index into
        // GameScreen.actionNames.
        for (int row = 0; row <= screenRenderer.screen.tableFlag; row++) {
            int id = screenRenderer.screen.intArray[row];
            screenRenderer.screen.drawString(GameScreen.actionNames[id], x + 4, y + 4 + (row * rowHeight), 20);
        }
    }

    /**
     * One 44×148 column per member (activeCount + 1 of them), centred on the screen. With
     * activeCount 2 the columns are 132 wide and start at x 54 on a 240-wide screen.
     */
    private void drawPartyOverlay() {
        ScreenRenderer screenRenderer2 = this;
        // Draw party slots overlay
        int panelWidth = 44 * (screenRenderer2.screen.activeCount + 1);
        int panelX = (screenRenderer2.screen.screenWidth - panelWidth) >> 1;
        int panelY = (screenRenderer2.screen.screenHeight - 148) >> 1;

        for (int slot = 0; slot <= screenRenderer2.screen.activeCount; slot++) {
            screenRenderer2.screen.drawPanelWithBorder(panelX + (slot * 44), panelY, 44, 148, 4534553, 8544828, 0, false, 4, 4);
            // gridSize -1 highlights every column, and otherwise only column gridSize is
            // highlighted. The colour left set by each branch also fills the bar backing strip
            // drawn below.
            if (screenRenderer2.screen.gridSize == -1) {
                screenRenderer2.screen.setColor(12889224);
                screenRenderer2.screen.fillRect(panelX + 4 + (slot * 44), panelY + 4, 40 - 4, 148 - 8);
                screenRenderer2.screen.setColor(8544828);
            } else if (slot == screenRenderer2.screen.gridSize) {
                screenRenderer2.screen.setColor(12889224);
                screenRenderer2.screen.fillRect(panelX + 4 + (slot * 44), panelY + 4, 40 - 4, 148 - 8);
                screenRenderer2.screen.setColor(8544828);
            } else {
                screenRenderer2.screen.setColor(4534553);
            }
            int unused = 0;
            int npcId = screenRenderer2.screen.npcIds[slot];
            // Columns use the unit's ys sprite index, as page 6 does, rather than the xs index
            // used by the cards.
            short s = screenRenderer2.screen.npcData.ys[npcId];
            screenRenderer2.screen.drawSlotEffects((String) null, s, 1, panelX + (slot * 44) + 4, panelY + 8, 0, 0);
            screenRenderer2.screen.fillRect(panelX + (slot * 44) + 4 + 1, panelY + 96, 40 - 6, 24);
            // HP and MP bars are 30 pixels wide, 8 pixels apart, on the backing strip at panelY +
            // 96.
            screenRenderer2.screen.drawStatBar(slot, 44 - 14, panelX + (slot * 44) + 4 + 2, panelY + 102, GameScreen.hpIndex, 16711680);
            screenRenderer2.screen.drawStatBar(slot, 44 - 14, panelX + (slot * 44) + 4 + 2, panelY + 110, GameScreen.mpIndex, 4468425);
            screenRenderer2.screen.drawStatIcons(panelX + (slot * 44) + 4, panelY + 148 - 25, slot);
            // Members with zero or less HP get the "dead" label centred in the column, 20 pixels
            // above the bar strip.
            if (screenRenderer2.screen.battle.slotValues[slot][GameScreen.hpIndex] <= 0) {
                String str = "死亡";
                screenRenderer2.screen.drawOutlinedText(str, (panelX + (slot * 44)) + ((44 - screenRenderer2.screen.measureText(str)) >> 1), (panelY + 96) - 20, 16777215, 16711680);
            }
        }
        // Side arrows appear only when there is more than one member and a single column is
        // selected.
        if (screenRenderer2.screen.activeCount > 0 && screenRenderer2.screen.gridSize != -1) {
            screenRenderer2.screen.drawImageClipped(104, 19, 9, 8, panelX - 14, panelY + 70, screenRenderer2.screen.backgroundImage2);
            screenRenderer2.screen.drawImageClipped(113, 19, 9, 8, panelX + panelWidth + 5, panelY + 70, screenRenderer2.screen.backgroundImage2);
        }
    }

    /**
     * Card centred on centerX, with a level strip in its bottom 30 pixels. With showArrows set,
     * the side arrows come with number hints through drawPageLeft/Right; without it, plain arrows
     * sit 5 pixels further out on the right.
     */
    private void drawMemberCard(int centerX, int y, int w, int h, int unitIndex, boolean showArrows) {
        ScreenRenderer screenRenderer2 = this;
        screenRenderer2.screen.drawPanelWithBorder(centerX - (w / 2), y, w, h, 8544828, 12889224, 0, false, 4, 4);
        screenRenderer2.screen.setColor(8544828);
        screenRenderer2.screen.fillRect((centerX - (w / 2)) + 5, (y + h) - 30, w - 10, 24);
        int unused = 0;
        screenRenderer2.drawCellIcon(centerX - 15, (y + h) - 25, unitIndex);
        if (screenRenderer2.screen.activeCount > 0) {
            if (showArrows) {
                screenRenderer2.drawPageLeft((centerX - (w / 2)) - 14, y + ((h - 8) >> 1), 1);
                screenRenderer2.drawPageRight((centerX + (w / 2)), y + ((h - 8) >> 1), 3);
            } else {
                screenRenderer2.screen.drawImageClipped(104, 19, 9, 8, (centerX - (w / 2)) - 14, y + ((h - 8) >> 1), screenRenderer2.screen.backgroundImage2);
                screenRenderer2.screen.drawImageClipped(113, 19, 9, 8, centerX + (w / 2) + 5, y + ((h - 8) >> 1), screenRenderer2.screen.backgroundImage2);
            }
        }

        // unitIndex is a party slot, and slotUnit turns it into the unit id used for the sprite
        // lookup.
        int npcIndex = screenRenderer2.screen.battle.slotUnit[unitIndex];

        // Page 6 shows the ys sprite and a "dead" label for members with no HP. Every other page
        // uses the xs sprite with no label.
        if (screenRenderer2.screen.gridCellW == 6) {
            short s = screenRenderer2.screen.npcData.ys[npcIndex];
            screenRenderer2.screen.drawSlotEffects((String) null, s, 1, (centerX - (w / 2)) + 2, y + 8, 0, 0);
            if (screenRenderer2.screen.battle.slotValues[unitIndex][GameScreen.hpIndex] <= 0) {
                String str = "死亡";
                screenRenderer2.screen.drawOutlinedText(str, (centerX - (screenRenderer2.screen.measureText(str) >> 1)), (y + 96) - 20, 16777215, 16711680);
            }
        } else {
            short s2 = screenRenderer2.screen.npcData.xs[npcIndex];
            screenRenderer2.screen.drawSlotEffects((String) null, s2, 1, (centerX - (w / 2)) + 2, y + 8, 0, 0);
        }
    }

    /**
     * Draws "a/b" in 5×7 digits, with frame 10 of icons[1] as the separator. drawNumber returns
     * the drawn width, which places the separator, and the second number starts 5 pixels after it.
     * For experience, a is slotMaxValues[exp] and b is BattleState.expNeeded at the slot's level.
     * Other stats show current over max.
     */
    private void drawStatRow(int x, int y, int n, int units) {
        int unused = 0;
        if (n == GameScreen.expIndex) {
            int width = screen.drawNumber(screen.icons[1], screen.battle.slotMaxValues[units][n], x, y, 5, 7);
            screen.drawImageFrame(x + width, y, 5, 7, 10, screen.icons[1]);
            screen.drawNumber(screen.icons[1], BattleState.expNeeded(screen.battle.slotValues[units][GameScreen.levelIndex]), x + width + 5, y, 5, 7);
            return;
        } else {
            int width = screen.drawNumber(screen.icons[1], screen.battle.slotValues[units][n], x, y, 5, 7);
            screen.drawImageFrame(x + width, y, 5, 7, 10, screen.icons[1]);
            screen.drawNumber(screen.icons[1], screen.battle.slotMaxValues[units][n], x + width + 5, y, 5, 7);
        }
    }

    /**
     * Four rows 30 pixels apart from y + 16, each holding two label-and-number pairs. The left
     * edge is fixed at 10 and the height at 140, whatever x and h are. Labels use frames row*2 and
     * row*2+1. Row 3 instead puts frames 8 and 9 side by side on its right half.
     */
    private void drawAttributeTable(int x, int y, int w, int h, int unit) {
        screen.drawPanelWithBorder(10, y, w, 140, 8544828, 12889224, 0, true, 4, 4);
        for (int row = 0; row < 4; row++) {
            screen.setColor(8544828);
            screen.fillRect(10 + 7, (y + 16) + (row * 30), w - 14, 18);
            screen.drawImageFrame(10 + 7 + 5, (y + 16) + (row * 30), 31, 17, row << 1, screen.attrLabelImage);
            if (row == 3) {
                screen.drawImageFrame(10 + (w >> 1), (y + 16) + (row * 30), 31, 17, (row << 1) + 2, screen.attrLabelImage);
                screen.drawImageFrame(10 + (w >> 1) + 31, (y + 16) + (row * 30), 31, 17, (row << 1) + 3, screen.attrLabelImage);
            } else {
                screen.drawImageFrame(10 + (w >> 1), (y + 16) + (row * 30), 31, 17, (row << 1) + 1, screen.attrLabelImage);
            }
            // While previewing equipment, arrows show whether each stat would rise or fall
            if (row == 0) {
                // While locked, numbers come from previewStats, and otherwise from the slot's
                // current values. An arrow 5 pixels after a number uses source x 24 when the
                // preview is higher and 37 when it is lower; equal values get no arrow.
                int width = screen.drawNumber(screen.icons[11], screen.locked ? screen.previewStats[GameScreen.physicalAttackIndex] : screen.battle.slotValues[unit][GameScreen.physicalAttackIndex], 10 + 43 + 10, (y + 16) + 2 + (row * 30), 9, 13);
                int width2 = screen.drawNumber(screen.icons[11], screen.locked ? screen.previewStats[GameScreen.physicalDefenseIndex] : screen.battle.slotValues[unit][GameScreen.physicalDefenseIndex], 10 + (w >> 1) + 31 + 10, (y + 16) + 2 + (row * 30), 9, 13);
                if (screen.locked) {
                    if (screen.previewStats[GameScreen.physicalAttackIndex] > screen.battle.slotValues[unit][GameScreen.physicalAttackIndex]) {
                        screen.drawImageClipped(24, 14, 13, 15, 10 + 43 + 10 + width + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    } else if (screen.previewStats[GameScreen.physicalAttackIndex] < screen.battle.slotValues[unit][GameScreen.physicalAttackIndex]) {
                        screen.drawImageClipped(37, 14, 13, 15, 10 + 43 + 10 + width + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    }
                    if (screen.previewStats[GameScreen.physicalDefenseIndex] > screen.battle.slotValues[unit][GameScreen.physicalDefenseIndex]) {
                        screen.drawImageClipped(24, 14, 13, 15, 10 + (w >> 1) + 31 + 10 + width2 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    } else if (screen.previewStats[GameScreen.physicalDefenseIndex] < screen.battle.slotValues[unit][GameScreen.physicalDefenseIndex]) {
                        screen.drawImageClipped(37, 14, 13, 15, 10 + (w >> 1) + 31 + 10 + width2 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    }
                }
            } else if (row == 1) {
                int width3 = screen.drawNumber(screen.icons[11], screen.locked ? screen.previewStats[GameScreen.magicAttackIndex] : screen.battle.slotValues[unit][GameScreen.magicAttackIndex], 10 + 43 + 10, (y + 16) + 2 + (row * 30), 9, 13);
                int width4 = screen.drawNumber(screen.icons[11], screen.locked ? screen.previewStats[GameScreen.magicDefenseIndex] : screen.battle.slotValues[unit][GameScreen.magicDefenseIndex], 10 + (w >> 1) + 31 + 10, (y + 16) + 2 + (row * 30), 9, 13);
                if (screen.locked) {
                    if (screen.previewStats[GameScreen.magicAttackIndex] > screen.battle.slotValues[unit][GameScreen.magicAttackIndex]) {
                        screen.drawImageClipped(24, 14, 13, 15, 10 + 43 + 10 + width3 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    } else if (screen.previewStats[GameScreen.magicAttackIndex] < screen.battle.slotValues[unit][GameScreen.magicAttackIndex]) {
                        screen.drawImageClipped(37, 14, 13, 15, 10 + 43 + 10 + width3 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    }
                    if (screen.previewStats[GameScreen.magicDefenseIndex] > screen.battle.slotValues[unit][GameScreen.magicDefenseIndex]) {
                        screen.drawImageClipped(24, 14, 13, 15, 10 + (w >> 1) + 31 + 10 + width4 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    } else if (screen.previewStats[GameScreen.magicDefenseIndex] < screen.battle.slotValues[unit][GameScreen.magicDefenseIndex]) {
                        screen.drawImageClipped(37, 14, 13, 15, 10 + (w >> 1) + 31 + 10 + width4 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    }
                }
            } else if (row == 2) {
                // Crit and evade are shown divided by 10 and followed by a 10-pixel suffix frame,
                // so their arrows shift right by 10. The comparisons use the undivided values, so
                // 125 against 129 shows the same 12 but still gets an arrow.
                int width5 = screen.drawNumber(screen.icons[11], (screen.locked ? screen.previewStats[GameScreen.critIndex] : screen.battle.slotValues[unit][GameScreen.critIndex]) / 10, 10 + 43 + 10, (y + 16) + 2 + (row * 30), 9, 13);
                screen.drawImageFrame(10 + 43 + 10 + width5, (y + 16) + 2 + (row * 30), 10, 13, 9, screen.icons[11]);
                int paddedWidth5 = width5 + 10;
                int width6 = screen.drawNumber(screen.icons[11], (screen.locked ? screen.previewStats[GameScreen.evadeIndex] : screen.battle.slotValues[unit][GameScreen.evadeIndex]) / 10, 10 + (w >> 1) + 31 + 10, (y + 16) + 2 + (row * 30), 9, 13);
                screen.drawImageFrame(10 + (w >> 1) + 31 + 10 + width6, (y + 16) + 2 + (row * 30), 10, 13, 9, screen.icons[11]);
                int paddedWidth6 = width6 + 10;
                if (screen.locked) {
                    if (screen.previewStats[GameScreen.critIndex] > screen.battle.slotValues[unit][GameScreen.critIndex]) {
                        screen.drawImageClipped(24, 14, 13, 15, 10 + 43 + 10 + paddedWidth5 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    } else if (screen.previewStats[GameScreen.critIndex] < screen.battle.slotValues[unit][GameScreen.critIndex]) {
                        screen.drawImageClipped(37, 14, 13, 15, 10 + 43 + 10 + paddedWidth5 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    }
                    if (screen.previewStats[GameScreen.evadeIndex] > screen.battle.slotValues[unit][GameScreen.evadeIndex]) {
                        screen.drawImageClipped(24, 14, 13, 15, 10 + (w >> 1) + 31 + 10 + paddedWidth6 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    } else if (screen.previewStats[GameScreen.evadeIndex] < screen.battle.slotValues[unit][GameScreen.evadeIndex]) {
                        screen.drawImageClipped(37, 14, 13, 15, 10 + (w >> 1) + 31 + 10 + paddedWidth6 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    }
                }
            } else if (row == 3) {
                // Block is shown like crit, divided by 10 with the suffix. The action count is
                // shown as the raw value with no suffix.
                int width7 = screen.drawNumber(screen.icons[11], (screen.locked ? screen.previewStats[GameScreen.blockIndex] : screen.battle.slotValues[unit][GameScreen.blockIndex]) / 10, 10 + 43 + 10, (y + 16) + 2 + (row * 30), 9, 13);
                screen.drawImageFrame(10 + 43 + 10 + width7, (y + 16) + 2 + (row * 30), 10, 13, 9, screen.icons[11]);
                int paddedWidth7 = width7 + 10;
                int width8 = screen.drawNumber(screen.icons[11], screen.locked ? screen.previewStats[GameScreen.actionCountIndex] : screen.battle.slotValues[unit][GameScreen.actionCountIndex], 10 + (w >> 1) + 31 + 10, (y + 16) + 2 + (row * 30), 9, 13);
                if (screen.locked) {
                    if (screen.previewStats[GameScreen.blockIndex] > screen.battle.slotValues[unit][GameScreen.blockIndex]) {
                        screen.drawImageClipped(24, 14, 13, 15, 10 + 43 + 10 + paddedWidth7 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    } else if (screen.previewStats[GameScreen.blockIndex] < screen.battle.slotValues[unit][GameScreen.blockIndex]) {
                        screen.drawImageClipped(37, 14, 13, 15, 10 + 43 + 10 + paddedWidth7 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    }
                    if (screen.previewStats[GameScreen.actionCountIndex] > screen.battle.slotValues[unit][GameScreen.actionCountIndex]) {
                        screen.drawImageClipped(24, 14, 13, 15, 10 + (w >> 1) + 31 + 10 + width8 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    } else if (screen.previewStats[GameScreen.actionCountIndex] < screen.battle.slotValues[unit][GameScreen.actionCountIndex]) {
                        screen.drawImageClipped(37, 14, 13, 15, 10 + (w >> 1) + 31 + 10 + width8 + 5, (y + 16) + 2 + (row * 30), screen.backgroundImage2);
                    }
                }
            }
        }
    }
}
