/*
 * Renders one frame of the battle screen onto the GameScreen it is given, reading that object's
 * battle, battleState, battleController and dialog-list state and drawing through its helper
 * methods. paint is the entry point. When countdown is 1 or 14 it shows a black screen with a
 * fade. Otherwise it draws, in order, the background, the sprites, the top bar with floating
 * texts, the bottom info panel, and an overlay chosen by countdown. Painting also moves animation
 * state forward: it ages and removes floating texts, slides the result panel and steps the fade
 * counters, so each extra call to paint advances those animations one more step.
 */
import javax.microedition.lcdui.Image;

public final class ScreenPainter {
   /**
    * Single shared object that supplies every value read here and receives every drawing call; the
    * painter keeps no other state of its own.
    */
   private GameScreen canvas;

   public ScreenPainter(GameScreen canvas) {
      this.canvas = canvas;
   }

   /**
    * Uses countdown as the screen mode. Values 1 and 14 take the fade branch at the end. Every
    * other value draws the full battle scene, and the switch near the end adds that mode's
    * overlay.
    */
   public final void paint() {
      if (this.canvas.countdown != 1 && this.canvas.countdown != 14) {
         this.canvas.resetClip(false);
         this.canvas.setColor(15790320);
         this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         // Background choice falls back in order: selectIndex if it indexes frameDelays, then
         // battle.bgId, then the fixed index 532.
         int backgroundIndex = -1;
         if (this.canvas.selectIndex >= 0 && this.canvas.selectIndex < this.canvas.battleState.frameDelays.length) {
            backgroundIndex = this.canvas.selectIndex;
         }

         if (backgroundIndex < 0) {
            backgroundIndex = this.canvas.battle.bgId;
         }

         if (backgroundIndex < 0) {
            backgroundIndex = 532;
         }

         if (backgroundIndex >= 0) {
            // The frame number cycles from 1 to frameCount; for example, phaseTicks 7 with
            // frameCount 3 gives frame 7 % 3 + 1 = 2.
            byte frameCount = this.canvas.battleState.frameCount[backgroundIndex];
            this.canvas.drawSlotEffects((Image)null, backgroundIndex, this.canvas.phaseTicks % frameCount + 1, 0, 32, 0, 0);
         }

         // Fills the whole screen with the screen-effect colour over the background, so sprites
         // drawn afterwards stay visible on top of it.
         if (this.canvas.battle.screenEffectOn) {
            this.canvas.setColor(this.canvas.battle.screenEffectId);
            this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         }

         // Mode 9 hides all sprites. Otherwise the side that owns activeUnit is drawn second, so
         // the acting side's sprites overlap the other side's.
         if (this.canvas.countdown != 9) {
            if (this.canvas.activeUnit < this.canvas.battle.partySize) {
               this.drawEnemies();
               this.drawUnits();
            } else {
               this.drawUnits();
               this.drawEnemies();
            }
         }

         // Top bar, 32 pixels tall, holding the hint or the floating texts; drawSelection later
         // writes its captions inside this same band.
         this.canvas.drawPanelWithBorder(0, 0, this.canvas.screenWidth, 32, 8544828, 12889224, 2430743, false, 4, 4);
         // The hint appears only in command mode 2 and only while no floating text is queued.
         // Anchor 20 is TOP|LEFT from the MIDP Graphics constants.
         if (this.canvas.countdown == 2 && this.canvas.dialogList.size() == 0) {
            this.canvas.setColor(0);
            this.canvas.drawString("按7建重复上一次行动", this.canvas.scoreShortB, 30 - this.canvas.fontHeight >> 1, 20);
         } else {
            for(int i = 0; i < this.canvas.dialogList.size(); ++i) {
               FloatingText text;
               // A text whose elapsed count is at or above its lifetime is not drawn this frame,
               // but it still counts down below. This delays its appearance until elapsed drops
               // under lifetime.
               if ((text = (FloatingText)this.canvas.dialogList.elementAt(i)).elapsed < text.lifetime) {
                  // colours darken as the text ages
                  int fade = text.lifetime - text.elapsed << 2;
                  int fillColor = Math.max((text.color >> 16 & 255) - fade, 0) << 16 | Math.max((text.color >> 8 & 255) - fade, 0) << 8 | Math.max((text.color & 255) - fade, 0);
                  int outlineColor = Math.max(255 - fade, 0) << 16 | Math.max(255 - fade, 0) << 8 | Math.max(255 - fade, 0);
                  String label = text.text;
                  int baseX = text.x;
                  boolean isNumber;
                  // Any label containing "num" is drawn with image digits, and its first three
                  // characters are removed before the other checks run.
                  if ((isNumber = label.indexOf("num") != -1)) {
                     label = label.substring(3);
                  }

                  int markerIndex;
                  // A textYes marker in the label is replaced by cornerImage. The icon is centred
                  // on the marker's text width, and the remaining text is drawn as a
                  // sign-and-digits label after it.
                  if ((markerIndex = label.indexOf(this.canvas.textYes)) >= 0) {
                     int iconWidth = this.canvas.cornerImage.getWidth();
                     int labelX = Math.max(0, baseX + (this.canvas.font.stringWidth(this.canvas.textYes) - iconWidth >> 1));
                     String rest = label.substring(0, markerIndex) + label.substring(markerIndex + this.canvas.textYes.length());
                     int restWidth = this.measureLabel(rest);
                     // Shifts the icon and label left so they end at the right edge. For example,
                     // with a screen 240 wide, labelX 200, icon width 16 and rest width 40, the
                     // row would end at 256, so labelX becomes 184.
                     if (labelX + iconWidth + restWidth > this.canvas.screenWidth) {
                        labelX = this.canvas.screenWidth - iconWidth - restWidth;
                     }

                     this.canvas.drawImage2(this.canvas.cornerImage, labelX, text.y + (this.canvas.fontHeight - this.canvas.cornerImage.getHeight() >> 1), 20);
                     this.drawLabel(rest, labelX + iconWidth, text.y, outlineColor, fillColor);
                  } else if (label.indexOf(this.canvas.textNo) >= 0) {
                     int noIndex = label.indexOf(this.canvas.textNo);
                     int iconWidth = this.canvas.borderImage.getWidth();
                     int labelX = Math.max(0, baseX + (this.canvas.font.stringWidth(this.canvas.textNo) - iconWidth >> 1));
                     String rest = label.substring(0, noIndex) + label.substring(noIndex + this.canvas.textNo.length());
                     int restWidth = this.measureLabel(rest);
                     if (labelX + iconWidth + restWidth > this.canvas.screenWidth) {
                        labelX = this.canvas.screenWidth - iconWidth - restWidth;
                     }

                     this.canvas.drawImage2(this.canvas.borderImage, labelX, text.y + (this.canvas.fontHeight - this.canvas.borderImage.getHeight() >> 1), 20);
                     this.drawLabel(rest, labelX + iconWidth, text.y, outlineColor, fillColor);
                  } else if (isNumber) {
                     // A plain number label is clamped to the screen edges the same way, with no
                     // icon in front of it.
                     int labelX = Math.max(0, baseX);
                     int labelWidth = this.measureLabel(label);
                     if (labelX + labelWidth > this.canvas.screenWidth) {
                        labelX = this.canvas.screenWidth - labelWidth;
                     }

                     this.drawLabel(label, labelX, text.y, outlineColor, fillColor);
                  } else {
                     // Labels with no marker and no "num" are drawn as ordinary outlined text at
                     // their stored position, with no clamping.
                     this.canvas.drawOutlinedText(label, baseX, text.y, outlineColor, fillColor);
                  }
               }

               // Texts with floatUp 0 rise one pixel per painted frame; other values stay still.
               if (text.floatUp == 0) {
                  --text.y;
               }

               --text.elapsed;
               if (text.elapsed <= 0) {
                  // Stepping i back keeps the next element, which has just shifted down into slot
                  // i, from being skipped.
                  this.canvas.dialogList.removeElementAt(i);
                  --i;
               } else {
                  this.canvas.dialogList.setElementAt(text, i);
               }
            }
         }

         // turnIndex bounds the slots that get an info panel here and the slots drawUnits draws.
         byte count = this.canvas.battleController.turnIndex;
         // Mode 5 is target selection, so the panel prefers the target. The activeUnit fallback is
         // not checked against count.
         if (this.canvas.countdown == 5) {
            if (this.canvas.targetIndex < count) {
               this.drawUnitInfo(0, this.canvas.screenHeight - 80, this.canvas.targetIndex);
            } else {
               this.drawUnitInfo(0, this.canvas.screenHeight - 80, this.canvas.activeUnit);
            }
         } else if (this.canvas.activeUnit < count) {
            this.drawUnitInfo(0, this.canvas.screenHeight - 80, this.canvas.activeUnit);
         } else if (this.canvas.targetIndex < count) {
            this.drawUnitInfo(0, this.canvas.screenHeight - 80, this.canvas.targetIndex);
         } else {
            // No slot qualified, so an empty panel with the corner icon is drawn at the same place
            // drawUnitInfo would use.
            this.canvas.drawPanelWithBorder(0, this.canvas.screenHeight - 80, this.canvas.screenWidth, 80, 8544828, 10718052, 2430743, false, 4, 4);
            this.canvas.drawMirrored(this.canvas.icons[3], this.canvas.screenWidth - this.canvas.icons[3].getWidth(), this.canvas.screenHeight - 80);
         }

         switch(this.canvas.countdown) {
         case 2:
            // command pad with the selected direction highlighted
            int padX = this.canvas.screenWidth - 92 >> 1;
            int padY = (this.canvas.screenHeight - 114 >> 1) - 50;
            this.canvas.resetClip(false);
            this.canvas.drawImage2(this.canvas.icons[10], padX + 17, padY + 47, 20);
            // Each pad button shows frame 0–6 when tableWidth equals its code (5, 7, 9, 8, 11,
            // 14), and that frame plus 7 otherwise.
            this.canvas.drawImageFrame(padX + 32, padY + 30, 29, 30, this.canvas.tableWidth == 5 ? 5 : 12, this.canvas.icons[4]);
            this.canvas.drawImageFrame(padX, padY + 60, 29, 30, this.canvas.tableWidth == 7 ? 1 : 8, this.canvas.icons[4]);
            this.canvas.drawImageFrame(padX + 64, padY + 60, 29, 30, this.canvas.tableWidth == 9 ? 2 : 9, this.canvas.icons[4]);
            this.canvas.drawImageFrame(padX + 32, padY + 60, 29, 30, this.canvas.tableWidth == 8 ? 0 : 7, this.canvas.icons[4]);
            this.canvas.drawImageFrame(padX + 32, padY + 112, 29, 30, this.canvas.tableWidth == 11 ? 3 : 10, this.canvas.icons[4]);
            this.canvas.drawImageFrame(padX + 32, padY + 142, 29, 30, this.canvas.tableWidth == 14 ? 6 : 13, this.canvas.icons[4]);
            // The caption box sits below the centre button. Its inner frame, inset by 7 and 5,
            // names the command for the current tableWidth; any unlisted value leaves it empty.
            int captionY = padY + 30 + 60;
            int captionX = padX + 32 - 5;
            this.canvas.drawImage2(this.canvas.icons[8], captionX, captionY, 20);
            switch(this.canvas.tableWidth) {
            case 2:
               this.canvas.drawImageFrame(captionX + 7, captionY + 5, 25, 13, 6, this.canvas.icons[9]);
               break;
            case 5:
               this.canvas.drawImageFrame(captionX + 7, captionY + 5, 25, 13, 1, this.canvas.icons[9]);
               break;
            case 7:
               this.canvas.drawImageFrame(captionX + 7, captionY + 5, 25, 13, 2, this.canvas.icons[9]);
               break;
            case 8:
               this.canvas.drawImageFrame(captionX + 7, captionY + 5, 25, 13, 0, this.canvas.icons[9]);
               break;
            case 9:
               this.canvas.drawImageFrame(captionX + 7, captionY + 5, 25, 13, 5, this.canvas.icons[9]);
               break;
            case 11:
               this.canvas.drawImageFrame(captionX + 7, captionY + 5, 25, 13, 3, this.canvas.icons[9]);
               break;
            case 14:
               this.canvas.drawImageFrame(captionX + 7, captionY + 5, 25, 13, 4, this.canvas.icons[9]);
            }
            break;
         case 3:
            this.canvas.paintEntries();
            break;
         case 4:
            this.canvas.paintItemGrid();
            break;
         case 5:
            // Before drawing the selection markers, removes every floating text whose floatUp is
            // 1, stepping i back after each removal.
            for(int i = 0; i < this.canvas.dialogList.size(); ++i) {
               FloatingText text;
               if ((text = (FloatingText)this.canvas.dialogList.elementAt(i)).floatUp == 1) {
                  this.canvas.dialogList.removeElementAt(i);
                  --i;
               }
            }

            this.drawSelection();
            break;
         case 6:
            this.drawEffects();
            break;
         case 7:
         default:
            break;
         case 8:
            this.drawResultPanel();
         }
      } else {
         this.canvas.resetClip(false);
         this.canvas.setColor(0);
         this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         if (this.canvas.phaseTicks < 10) {
            this.drawFade(1);
         } else {
            this.drawFade(0);
         }

         this.canvas.loadLogoImages();
      }

   }

   /**
    * Draws target markers over the scene. Slots with 0 HP get markers only when the pending item
    * has a revive flag (action mode 4) or the current action affects dead units (action mode 2).
    */
   private void drawSelection() {
      boolean showAll = false;
      if (this.canvas.battleController.actionMode == 4) {
         int itemId = this.canvas.itemIds[this.canvas.cursorIndex];
         if (this.canvas.itemInfo.hasFlag(itemId, this.canvas.itemInfo.reviveFlags)) {
            showAll = true;
         }
      }

      if (this.canvas.battleController.actionMode == 2 && this.canvas.battle.currentAction.affectsDead) {
         showAll = true;
      }

      for(int slot = 0; slot < this.canvas.battle.slotUnit.length; ++slot) {
         // A slot needs a unit (index 0 or more) and, unless showAll is set, HP above zero.
         if (this.canvas.battle.slotUnit[slot] >= 0 && (showAll || this.canvas.battle.slotValues[slot][GameScreen.hpIndex] > 0)) {
            int type = this.canvas.battle.slotAction[slot];
            int halfWidth = this.canvas.battleState.rowWidths[type] >> 1;
            short height = this.canvas.battleState.heights[type];
            int left = this.canvas.battle.posX[slot] - halfWidth;
            int top = this.canvas.battle.slotY[slot] - height;
            // When pageDirty is set, every qualifying slot on the target's side is marked, not
            // only targetIndex.
            if (this.canvas.pageDirty) {
               if (this.canvas.targetIndex < this.canvas.battle.partySize) {
                  if (slot < this.canvas.battle.partySize) {
                     // Party markers sit just left of the sprite. They jump 2 pixels on one frame
                     // in five (animFrame % 5 == 3) to give a bob.
                     this.canvas.drawImage2(this.canvas.icons[0], left - this.canvas.icons[0].getWidth() + (this.canvas.animFrame % 5 == 3 ? 2 : 0), top, 20);
                  }
               } else {
                  if (slot >= this.canvas.battle.partySize) {
                     this.canvas.drawMirrored(this.canvas.icons[0], left + (halfWidth << 1) + (this.canvas.animFrame % 5 == 3 ? 2 : 0), top + (height - 15 >> 1));
                  }

                  // In the enemy-side branch this caption and drawUnitSlot run for each qualifying
                  // slot, including party slots; only the arrow is limited to enemies.
                  this.canvas.setColor(0);
                  this.canvas.drawString("全体攻击", this.canvas.screenWidth >> 1, 32 - this.canvas.fontHeight >> 1, 17);
                  this.canvas.drawUnitSlot(left + (halfWidth << 1) + this.canvas.icons[0].getWidth(), top + (height - 15 >> 1), slot);
               }
            } else if (this.canvas.targetIndex == slot) {
               if (slot < this.canvas.battle.partySize) {
                  this.canvas.drawImage2(this.canvas.icons[0], left - this.canvas.icons[0].getWidth() + (this.canvas.animFrame % 5 == 3 ? 2 : 0), top, 20);
               } else {
                  int unitId = this.canvas.battle.slotUnit[slot];
                  this.canvas.setColor(0);
                  // A single enemy target gets its name and level centred in the top bar (anchor
                  // 17 is TOP|HCENTER), a mirrored arrow to its right, and its slot details after
                  // the arrow.
                  this.canvas.drawString(this.canvas.npcData.names[unitId] + " " + this.canvas.battle.slotValues[slot][GameScreen.levelIndex] + "级", this.canvas.screenWidth >> 1, 32 - this.canvas.fontHeight >> 1, 17);
                  this.canvas.drawMirrored(this.canvas.icons[0], left + (halfWidth << 1) + (this.canvas.animFrame % 5 == 3 ? 2 : 0), top + (height - 15 >> 1));
                  this.canvas.drawUnitSlot(left + (halfWidth << 1) + this.canvas.icons[0].getWidth(), top + (height - 15 >> 1), slot);
               }
            }
         }
      }

   }

   /**
    * Draws slots 0 to turnIndex − 1. Each sprite is anchored by its bottom centre (posX, slotY),
    * and its size comes from the current animation type's row width and height.
    */
   private void drawUnits() {
      byte count = this.canvas.battleController.turnIndex;

      for(int slot = 0; slot < count; ++slot) {
         int type = this.canvas.battle.slotAction[slot];
         int unitId = this.canvas.battle.slotUnit[slot];
         int x = this.canvas.battle.posX[slot];
         int y = this.canvas.battle.slotY[slot];
         int halfWidth = this.canvas.battleState.rowWidths[type] >> 1;
         short height = this.canvas.battleState.heights[type];
         int left = x - halfWidth;
         int top = y - height;
         // When the current animation equals the unit's colors entry, the sprite is moved beside
         // another unit instead of its own spot, and no gauges are drawn.
         if (this.canvas.battle.slotAction[slot] == this.canvas.npcData.colors[unitId]) {
            if (this.canvas.targetIndex >= this.canvas.battle.partySize) {
               int targetType = this.canvas.battle.slotAction[this.canvas.targetIndex];
               int targetHalfWidth = this.canvas.battleState.rowWidths[targetType] >> 1;
               // Puts the sprite's left edge 30 pixels inside the target's right edge; its bottom
               // stays on the target's baseline.
               left = this.canvas.battle.posX[this.canvas.targetIndex] + targetHalfWidth - 30;
               top = this.canvas.battle.slotY[this.canvas.targetIndex] - height;
            } else {
               int actorId = this.canvas.battle.slotUnit[this.canvas.activeUnit];
               short linkType = this.canvas.npcData.idleAnim[actorId];
               int linkHalfWidth = this.canvas.battleState.rowWidths[linkType] >> 1;
               // Otherwise the sprite's right edge is aligned with the point that is half the
               // acting unit's idleAnim width to the right of this slot's position.
               left = this.canvas.battle.posX[slot] + linkHalfWidth - (halfWidth << 1);
            }
         } else if (type == this.canvas.npcData.hurtAnim[unitId] && this.canvas.activeUnit < this.canvas.battle.partySize && this.canvas.activeUnit != slot) {
            int actorType = this.canvas.battle.slotAction[this.canvas.activeUnit];
            int actorHalfWidth = this.canvas.battleState.rowWidths[actorType] >> 1;
            left = this.canvas.battle.posX[this.canvas.activeUnit] - actorHalfWidth - 30;
            top = this.canvas.battle.slotY[this.canvas.activeUnit] - height;
         } else if (this.canvas.battle.slotValues[slot][GameScreen.hpIndex] > 0) {
            // Living units in normal poses get two vertical 27-pixel gauges, HP and then MP, 23
            // and 29 pixels right of the sprite's centre.
            this.canvas.drawGauge(slot, 27, left + halfWidth + 23, top + (height - 27 >> 1), GameScreen.hpIndex, 13049374);
            this.canvas.drawGauge(slot, 27, left + halfWidth + 29, top + (height - 27 >> 1), GameScreen.mpIndex, 3953309);
         }

         // Frames start at 1. The per-slot tick is shifted down by one before the modulo, so for
         // example tick 5 with 4 frames gives frame 1.
         this.canvas.drawSlotEffects((Image)null, type, (this.canvas.battle.slotTicks[slot] - 1) % this.canvas.battleState.frameCount[type] + 1, left, top, 0, 0);
      }

   }

   /**
    * The panel is always placed at the top given. The portrait and bars are positioned from
    * screenHeight, which matches only because the callers pass screenHeight − 80.
    */
   private void drawUnitInfo(int unused, int top, int slot) {
      this.canvas.drawPanelWithBorder(0, top, this.canvas.screenWidth, 80, 8544828, 10718052, 2430743, false, 4, 4);
      this.canvas.drawMirrored(this.canvas.icons[3], this.canvas.screenWidth - this.canvas.icons[3].getWidth(), top);
      int unitId = this.canvas.battle.slotUnit[slot];
      short portrait = this.canvas.npcData.bounds[unitId];
      // The portrait uses the unit's bounds entry as an animation type and shows its first frame,
      // 4 pixels in from the bottom-left.
      this.canvas.drawSlotEffects((Image)null, portrait, 1, 4, this.canvas.screenHeight - 4 - this.canvas.battleState.heights[portrait], 0, 0);
      int barX = this.canvas.screenWidth - this.canvas.icons[12].getWidth() >> 1;
      int barY = this.canvas.screenHeight - 45;
      this.canvas.drawImageClipped(0, 0, 67, 17, barX, barY, this.canvas.icons[12]);
      // The bar fill is 37 pixels at full HP and scales down with integer division; for example,
      // 50 of 200 gives 9 pixels. The maximum must be non-zero.
      int hpWidth = this.canvas.battle.slotValues[slot][GameScreen.hpIndex] * 37 / this.canvas.battle.slotMaxValues[slot][GameScreen.hpIndex];
      this.canvas.drawImageClipped(0, 0, hpWidth, 6, barX + 28, barY + 8, this.canvas.icons[13]);
      this.canvas.drawNumber(this.canvas.icons[1], this.canvas.battle.slotValues[slot][GameScreen.hpIndex], barX + 35, barY - 3, 5, 7);
      // The lower half of icons[12], from row 17, is the MP bar frame. Its fill comes from row 6
      // of icons[13], while the HP fill comes from row 0.
      this.canvas.drawImageClipped(0, 17, 67, 14, barX, barY + 24, this.canvas.icons[12]);
      int mpWidth = this.canvas.battle.slotValues[slot][GameScreen.mpIndex] * 37 / this.canvas.battle.slotMaxValues[slot][GameScreen.mpIndex];
      this.canvas.drawImageClipped(0, 6, mpWidth, 12, barX + 28, barY + 29, this.canvas.icons[13]);
      this.canvas.drawNumber(this.canvas.icons[1], this.canvas.battle.slotValues[slot][GameScreen.mpIndex], barX + 35, barY + 19, 5, 7);
      this.canvas.setColor(8544828);
      // Clears a 63×58 area in the panel colour before drawUnitSlot draws there, so nothing from
      // earlier frames shows through.
      this.canvas.fillRect(this.canvas.screenWidth - 75, this.canvas.screenHeight - 68, 63, 58);
      this.canvas.drawUnitSlot(this.canvas.screenWidth - 75, this.canvas.screenHeight - 68, slot);
   }

   /**
    * Draws the slots from partySize to the end of slotUnit. Empty slots (unit −1) and slots with a
    * negative animation type are skipped.
    */
   private void drawEnemies() {
      for(int slot = this.canvas.battle.partySize; slot < this.canvas.battle.slotUnit.length; ++slot) {
         if (this.canvas.battle.slotUnit[slot] != -1) {
            int unitId = this.canvas.battle.slotUnit[slot];
            int type = this.canvas.battle.slotAction[slot];
            int x = this.canvas.battle.posX[slot];
            int y = this.canvas.battle.slotY[slot];
            if (type < 0) {
               continue;
            }

            byte frameCount = this.canvas.battleState.frameCount[type];
            int halfWidth = this.canvas.battleState.rowWidths[type] >> 1;
            short height = this.canvas.battleState.heights[type];
            int left = x - halfWidth;
            int top = y - height;
            boolean showGauge = false;
            // Mirrors the party-side placement in drawUnits. When the target is in the party, this
            // sprite's right edge lands 30 pixels inside the target's left edge.
            if (type == this.canvas.npcData.colors[unitId]) {
               if (this.canvas.targetIndex < this.canvas.battle.partySize) {
                  int targetType = this.canvas.battle.slotAction[this.canvas.targetIndex];
                  int targetHalfWidth = this.canvas.battleState.rowWidths[targetType] >> 1;
                  left = this.canvas.battle.posX[this.canvas.targetIndex] - targetHalfWidth - (halfWidth << 1) + 30;
                  top = this.canvas.battle.slotY[this.canvas.targetIndex] - height;
               } else {
                  int actorId = this.canvas.battle.slotUnit[this.canvas.activeUnit];
                  short linkType = this.canvas.npcData.idleAnim[actorId];
                  int linkHalfWidth = this.canvas.battleState.rowWidths[linkType] >> 1;
                  // Otherwise the sprite's left edge is half the acting unit's idleAnim width to
                  // the left of this slot's position.
                  left = this.canvas.battle.posX[slot] - linkHalfWidth;
               }
            } else if (type == this.canvas.npcData.hurtAnim[unitId] && this.canvas.activeUnit >= this.canvas.battle.partySize && this.canvas.activeUnit != slot) {
               int actorType = this.canvas.battle.slotAction[this.canvas.activeUnit];
               int actorHalfWidth = this.canvas.battleState.rowWidths[actorType] >> 1;
               left = this.canvas.battle.posX[this.canvas.activeUnit] + actorHalfWidth;
               top = this.canvas.battle.slotY[this.canvas.activeUnit] - height;
            } else if (this.canvas.battle.slotValues[slot][GameScreen.hpIndex] > 0) {
               showGauge = true;
            }

            this.canvas.drawSlotEffects((Image)null, type, (this.canvas.battle.slotTicks[slot] - 1) % frameCount + 1, left, top, 0, 0);
            if (showGauge) {
               // Enemies get only an HP gauge, placed on the sprite's left side, and only when no
               // positional override applied.
               this.canvas.drawGauge(slot, 27, left + halfWidth - 27, top + (height - 27 >> 1), GameScreen.hpIndex, 13049374);
            }
         }
      }

   }

   /**
    * Draws each active effect slot (type 0 or more) once its wait counter has reached zero, using
    * the same 1-based frame rule as the sprites.
    */
   private void drawEffects() {
      for(int i = 0; i < this.canvas.battle.slotEffect.length; ++i) {
         int type;
         if ((type = this.canvas.battle.slotEffect[i]) >= 0 && this.canvas.battle.slotWait[i] <= 0) {
            this.canvas.drawSlotEffects((Image)null, type, (this.canvas.battle.slotActionTimer[i] - 1) % this.canvas.battleState.frameCount[type] + 1, this.canvas.battle.effectX[i], this.canvas.battle.effectY[i], 0, 0);
         }
      }

   }

   /**
    * mode selects the effect, and a negative mode falls back to weightTotal. weightMax is the step
    * counter and weightMin its end value. Finished effects set weightTotal to −1.
    */
   private void drawFade(int mode) {
      if (mode < 0) {
         mode = this.canvas.weightTotal;
      }

      if (mode >= 0) {
         switch(mode) {
         case 0: {
            // black overlay fading out
            int alpha = Math.max(0, 255 - (this.canvas.weightMax << 5)) << 24 & ~0xffffff;
            this.canvas.resetClip(false);
            // Allocates and fills a full-screen pixel array on every call. The array's scan length
            // equals screenWidth, so it covers the screen row by row.
            int[] pixels = new int[this.canvas.screenWidth * this.canvas.screenHeight];
            for(int i = 0; i < pixels.length; ++i) {
               pixels[i] = alpha;
            }

            this.canvas.graphics.drawRGB(pixels, 0, this.canvas.screenWidth, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, true);
            // Each call advances one step until weightMax reaches weightMin. At that point
            // weightTotal is cleared, so a mode −1 call would then do nothing.
            if (this.canvas.weightMax < this.canvas.weightMin) {
               ++this.canvas.weightMax;
               return;
            }

            this.canvas.weightTotal = -1;
            return;
         }
         case 1: {
            // black overlay fading in
            int alpha = Math.min(255, this.canvas.weightMax << 5) << 24 & ~0xffffff;
            this.canvas.resetClip(false);
            int[] pixels = new int[this.canvas.screenWidth * this.canvas.screenHeight];
            for(int i = 0; i < pixels.length; ++i) {
               pixels[i] = alpha;
            }

            this.canvas.graphics.drawRGB(pixels, 0, this.canvas.screenWidth, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, true);
            if (this.canvas.weightMax < this.canvas.weightMin) {
               ++this.canvas.weightMax;
               return;
            }

            return;
         }
         case 2:
            this.canvas.weightTotal = -1;
            return;
         case 3:
            this.canvas.weightTotal = -1;
            return;
         case 4:
            return;
         case 5:
            // Covers the screen in white and jumps the counter to its end in a single call, then
            // falls through to clear weightTotal.
            this.canvas.resetClip(false);
            this.canvas.setColor(16777215);
            this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            this.canvas.weightMax = this.canvas.weightMin;
            break;
         case 6:
            // Draws a white-on-black caption in the bottom-left corner and leaves the fade state
            // unchanged.
            this.canvas.drawOutlinedText("返回", 2, this.canvas.screenHeight - this.canvas.fontHeight - 2, 16777215, 0);
            return;
         case 7:
            this.canvas.weightTotal = -1;
            return;
         case 8:
            return;
         default:
            break;
         }

         this.canvas.weightTotal = -1;
      }
   }

   // draws "prefix-number" or "prefix+number" as text followed by a sign icon and digits
   private void drawLabel(String text, int x, int y, int outlineColor, int fillColor) {
      // A dash takes priority over a plus. A dash at index 0 draws no prefix; everything after the
      // dash must parse as the number.
      int dashIndex = text.indexOf("-");
      int offset = 0;
      if (dashIndex != -1) {
         if (dashIndex != 0) {
            String prefix = text.substring(0, dashIndex);
            this.canvas.drawOutlinedText(prefix, x, y, outlineColor, fillColor);
            offset = this.canvas.font.stringWidth(prefix);
         }

         int value = GameScreen.parseIntSafe(text.substring(dashIndex + 1));
         // Frame 11 of imgIcon21 is the minus sign. Digits start 12 pixels after it, in 13×17
         // cells.
         this.canvas.drawImageFrame(x + offset, y, 13, 17, 11, this.canvas.imgIcon21);
         this.canvas.drawNumber(this.canvas.imgIcon21, value, x + offset + 12, y, 13, 17);
         return;
      }

      int plusIndex;
      // With no sign character, the whole text is parsed and drawn after frame 10, the plus icon,
      // with no prefix.
      if ((plusIndex = text.indexOf("+")) != -1) {
         String prefix = text.substring(0, plusIndex);
         this.canvas.drawOutlinedText(prefix, x, y, outlineColor, fillColor);
         offset = this.canvas.font.stringWidth(prefix);
         text = text.substring(plusIndex + 1);
      }

      int value = GameScreen.parseIntSafe(text);
      this.canvas.drawImageFrame(x + offset, y, 13, 17, 10, this.canvas.imgIcon21);
      this.canvas.drawNumber(this.canvas.imgIcon21, value, x + 12 + offset, y, 13, 17);
   }

   /**
    * Gives the width drawLabel will use: prefix width, plus 12 for the sign icon, plus 13 per
    * digit. For example, "+250" gives 0 + 12 + 3·13 = 51.
    */
   private int measureLabel(String text) {
      int width = 0;
      int dashIndex;
      int total;
      if ((dashIndex = text.indexOf("-")) != -1) {
         if (dashIndex != 0) {
            width = 0 + this.canvas.font.stringWidth(text.substring(0, dashIndex));
         }

         width += 12;
         total = width + GameScreen.countDigits(GameScreen.parseIntSafe(text.substring(dashIndex + 1))) * 13;
      } else {
         int plusIndex;
         if ((plusIndex = text.indexOf("+")) != -1) {
            width = 0 + this.canvas.font.stringWidth(text.substring(0, plusIndex));
         }

         width += 12;
         // If there is no plus, plusIndex is −1, so substring(0) parses the whole text, as
         // drawLabel does.
         total = width + GameScreen.countDigits(GameScreen.parseIntSafe(text.substring(plusIndex + 1))) * 13;
      }

      return total;
   }

   /**
    * Draws the result overlay for mode 8. After a loss it shows only the banner. After a win it
    * shows the first screen whose flag is set, checked in this order: victory summary, item drops,
    * level-ups, skill upgrades.
    */
   private void drawResultPanel() {
      int imageWidth;
      int imageHeight;
      if (this.canvas.battleWon) {
         imageWidth = this.canvas.iconImage.getWidth();
         imageHeight = this.canvas.iconImage.getHeight();
      } else {
         imageWidth = this.canvas.bannerImage.getWidth();
         imageHeight = this.canvas.bannerImage.getHeight();
      }

      // panelX is read before dialogW is updated, so each frame draws at the previous frame's
      // slide position.
      int panelX = this.canvas.dialogW;
      // Three quarters of the screen width; for example, 240 gives 120 + 60 = 180.
      int panelWidth = (this.canvas.screenWidth >> 1) + (this.canvas.screenWidth >> 2);
      int panelHeight;
      if (this.canvas.battleWon) {
         int members = 0;

         for(int i = 0; i < this.canvas.battle.partySize; ++i) {
            if (this.canvas.battle.slotUnit[i] >= 0) {
               ++members;
            }
         }

         // Room for the image, one line per party member plus three more lines (the two headings
         // and the money amount), and 30 pixels of padding.
         panelHeight = imageHeight + (this.canvas.fontHeight + 2) * (members + 3) + 30;
      } else {
         panelHeight = imageHeight << 1;
      }

      int panelY = this.canvas.screenHeight - panelHeight >> 1;
      int step = this.canvas.screenWidth >> 2;
      int targetX = this.canvas.screenWidth - panelWidth >> 1;
      // slide the panel in from the left
      if (this.canvas.dialogW < targetX) {
         // Moves a quarter screen per frame and snaps back if it passes the target. For example,
         // with a 240 screen and target 30, dialogW goes 0 → 60 → 30.
         this.canvas.dialogW += Math.max(1, step);
      } else if (this.canvas.dialogW > targetX) {
         this.canvas.dialogW = targetX;
      }

      if (!this.canvas.battleWon) {
         this.canvas.resetClip(false);
         this.canvas.drawImage2(this.canvas.bannerImage, panelX + (panelWidth - imageWidth >> 1), this.canvas.screenHeight - imageHeight >> 1, 20);
         return;
      }

      if (this.canvas.showingVictory) {
         this.canvas.resetClip(false);
         this.canvas.drawPanelWithBorder(panelX, panelY, panelWidth, panelHeight, 8544828, 12889224, 2430743, false, 4, 4);
         int iconY = panelY + 14;
         this.canvas.drawImage2(this.canvas.iconImage, panelX + (panelWidth - imageWidth >> 1), iconY, 20);
         int textX = panelX;
         int textY = iconY + imageHeight + 2;
         this.canvas.resetClip(false);
         this.canvas.setColor(0);
         String expLabel = "获得经验:";
         // Multipliers above 1 are appended to the heading in brackets; a value of 1 or less shows
         // the plain heading.
         if (this.canvas.difficulty > 1) {
            expLabel = expLabel + "(" + this.canvas.difficulty + "倍)";
         }

         textX += 8;
         textY += 8;
         this.canvas.drawOutlinedText(expLabel, textX, textY, 0, 16559881);
         // Names are indented by shadowOffset, and the name text is moved back by the same amount.
         // This puts its left edge at textX while the experience digits follow the name's measured
         // width.
         int nameX = textX + this.canvas.shadowOffset;

         for(int i = 0; i < this.canvas.battle.partySize; ++i) {
            int unitId;
            if ((unitId = this.canvas.battle.slotUnit[i]) >= 0) {
               textY += this.canvas.fontHeight + 2;
               int shift = 0;
               // Values above six digits pull the whole row left by one font height so the longer
               // number still fits in the panel.
               if (this.canvas.battle.slotValues[i][GameScreen.expIndex] > 999999) {
                  shift = 0 - this.canvas.fontHeight;
               }

               this.canvas.drawOutlinedText(this.canvas.npcData.names[unitId], nameX + shift - this.canvas.shadowOffset, textY, 0, 16777215);
               this.canvas.drawNumber(this.canvas.icons[11], this.canvas.battle.slotValues[i][GameScreen.expIndex], nameX + shift + this.canvas.measureText(this.canvas.npcData.names[unitId]) + 2, textY + (this.canvas.fontHeight - 13 >> 1), 9, 13);
            }
         }

         String moneyLabel = "获得金钱:";
         if (this.canvas.moneyMultiplier > 1) {
            moneyLabel = moneyLabel + "(" + this.canvas.moneyMultiplier + "倍)";
         }

         int moneyX = panelX + 8;
         int moneyY = textY + (this.canvas.fontHeight + 2);
         this.canvas.drawOutlinedText(moneyLabel, moneyX, moneyY, this.canvas.colorDark, 16559881);
         // The money amount goes on the next line, indented by two font heights.
         int amountX = moneyX + (this.canvas.fontHeight << 1);
         this.canvas.drawNumber(this.canvas.icons[11], this.canvas.earnedMoney, amountX, moneyY + (this.canvas.fontHeight + 2), 9, 13);
         return;
      }

      // Shows one page of dropList: up to dropsPerPage entries starting at dropPage. The box size
      // is measured in a first pass over the same entries before anything is drawn.
      if (this.canvas.showingDrops) {
         this.canvas.resetClip(false);
         int boxWidth = 0;
         int boxHeight = this.canvas.fontHeight + 16;
         int index = this.canvas.dropPage;

         for(int shown = 0; shown < this.canvas.dropsPerPage && index < this.canvas.dropList.size(); ++shown) {
            String line = (String)this.canvas.dropList.elementAt(index);
            // Each line is measured with two font heights of indent allowance, which matches the
            // one font-height indent applied when drawing plus margin.
            int lineWidth = this.canvas.measureText(line) + (this.canvas.fontHeight << 1);
            if (boxWidth < lineWidth) {
               boxWidth = lineWidth;
            }

            boxHeight += this.canvas.fontHeight + 2;
            ++index;
         }

         int boxX = this.canvas.screenWidth - boxWidth >> 1;
         int boxY = this.canvas.screenHeight - boxHeight >> 1;
         this.canvas.resetClip(false);
         // The border gets 4 pixels of outer margin and extra width on the right. Text is inset 8
         // pixels from the measured box.
         this.canvas.drawPanelWithBorder(boxX - 4, boxY - 4, boxWidth + 8 + 8, boxHeight + 8, 8544828, 12889224, 2430743, false, 4, 4);
         this.canvas.setColor(0);
         String title = "获得道具:";
         boxX += 8;
         boxY += 8;
         this.canvas.drawOutlinedText(title, boxX, boxY, 0, 16559881);
         int lineX = boxX + this.canvas.fontHeight;
         int lineIndex = this.canvas.dropPage;

         for(int shown = 0; shown < this.canvas.dropsPerPage && lineIndex < this.canvas.dropList.size(); ++shown) {
            String line = (String)this.canvas.dropList.elementAt(lineIndex);
            // boxY is advanced before each line is drawn, so the first entry lands one line below
            // the title.
            this.canvas.drawOutlinedText(line, lineX, boxY += this.canvas.fontHeight + 2, 0, 16777215);
            ++lineIndex;
         }

         // arrow hinting at more entries
         if (this.canvas.dropPage + this.canvas.dropsPerPage < this.canvas.dropList.size()) {
            int arrowX = this.canvas.screenWidth - boxWidth >> 1;
            int arrowY = this.canvas.screenHeight - boxHeight >> 1;
            this.canvas.drawImageClipped(116, 1, 8, 9, arrowX + boxWidth - 2, arrowY + boxHeight - 9 - 8 + this.canvas.animFrame % 2, this.canvas.backgroundImage2);
         }

         return;
      }

      if (this.canvas.showingLevelUp) {
         this.drawLevelUp();
         return;
      }

      if (this.canvas.showingSkillUps) {
         this.drawSkillUpgrade();
      }

   }

   /**
    * Lists each party member whose level value differs from its slotMaxValues level entry. Each
    * listed member gets a "raised to level" line, one line per newly learned skill, and a blank
    * line.
    */
   public final void drawLevelUp() {
      int panelWidth = (this.canvas.screenWidth >> 1) + (this.canvas.screenWidth >> 2);
      int panelX = this.canvas.screenWidth - panelWidth >> 1;
      int panelHeight = 0;

      for(int i = 0; i < this.canvas.battle.partySize; ++i) {
         if (this.canvas.battle.slotUnit[i] >= 0 && this.canvas.battle.slotValues[i][GameScreen.levelIndex] != this.canvas.battle.slotMaxValues[i][GameScreen.levelIndex]) {
            // Height per listed member is (skills + 2) lines, which matches the header line plus
            // the trailing gap added in the drawing loop.
            panelHeight += (this.canvas.battle.newSkills[i].size() + 2) * (this.canvas.fontHeight + 2);
         }
      }

      int panelY = this.canvas.screenHeight - panelHeight >> 1;
      this.canvas.drawPanelWithBorder(panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8, 8544828, 12889224, 2430743, false, 4, 4);
      int y = panelY + (this.canvas.fontHeight + 2 >> 1);

      for(int i = 0; i < this.canvas.battle.partySize; ++i) {
         int unitId;
         if ((unitId = this.canvas.battle.slotUnit[i]) >= 0 && this.canvas.battle.slotValues[i][GameScreen.levelIndex] != this.canvas.battle.slotMaxValues[i][GameScreen.levelIndex]) {
            String line = this.canvas.npcData.names[unitId] + "提升至" + this.canvas.battle.slotValues[i][GameScreen.levelIndex] + "级";
            // The level line is centred on the screen, while skill lines are centred on the panel;
            // both are centred because the panel itself is centred.
            this.canvas.drawOutlinedText(line, this.canvas.screenWidth - this.canvas.measureText(line) >> 1, y, 0, 16777215);
            int lineY = y + (this.canvas.fontHeight + 2);
            if (this.canvas.battle.newSkills[i].size() > 0) {
               for(int j = 0; j < this.canvas.battle.newSkills[i].size(); ++j) {
                  // newSkills holds Integer skill ids, unboxed here and resolved through getSkill
                  // for their names.
                  int skillId = (Integer)this.canvas.battle.newSkills[i].elementAt(j);
                  String skillLine = "习得技能:" + this.canvas.getSkill(skillId).name;
                  this.canvas.drawOutlinedText(skillLine, panelX + (panelWidth - this.canvas.measureText(skillLine) >> 1), lineY, 0, 16777215);
                  lineY += this.canvas.fontHeight + 2;
               }
            }

            y = lineY + (this.canvas.fontHeight + 2);
         }
      }

   }

   /**
    * skillPairs[i] holds consecutive from/to skill ids, so each even index j starts one upgrade.
    * Upgrade entries are numbered across all party members, and one page of skillUpsPerPage
    * entries starting at skillUpPage is shown. Each entry takes three lines, and a unit's first
    * pair also gets a title line.
    */
   private void drawSkillUpgrade() {
      int panelWidth = (this.canvas.screenWidth >> 1) + (this.canvas.screenWidth >> 2);
      int panelX = this.canvas.screenWidth - panelWidth >> 1;
      int contentHeight = 0;
      int counted = 0;
      boolean full = false;

      // height of the visible page of upgrade entries
      for(int i = 0; i < this.canvas.battle.partySize; ++i) {
         // The height pass counts from the first entry rather than from skillUpPage, stops adding
         // once skillUpsPerPage entries are counted, and adds a title line only while that limit
         // has not been reached.
         if (this.canvas.battle.slotUnit[i] >= 0 && this.canvas.battle.skillPairs[i] != null && this.canvas.battle.skillPairs[i].length > 0) {
            if (counted < this.canvas.skillUpsPerPage) {
               contentHeight += this.canvas.fontHeight + 2;
            }

            for(int j = 0; j < this.canvas.battle.skillPairs[i].length; j += 2) {
               if (counted >= this.canvas.skillUpsPerPage) {
                  full = true;
                  break;
               }

               contentHeight += 3 * (this.canvas.fontHeight + 2);
               ++counted;
            }

            if (full) {
               break;
            }
         }
      }

      int panelHeight = contentHeight + (this.canvas.fontHeight + 2);
      int panelY = this.canvas.screenHeight - panelHeight >> 1;
      this.canvas.drawPanelWithBorder(panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8, 8544828, 12889224, 2430743, false, 4, 4);
      int y = panelY + (this.canvas.fontHeight + 2 >> 1);
      int entryIndex = 0;

      for(int i = 0; i < this.canvas.battle.partySize; ++i) {
         int unitId;
         if ((unitId = this.canvas.battle.slotUnit[i]) >= 0 && this.canvas.battle.skillPairs[i] != null && this.canvas.battle.skillPairs[i].length > 0) {
            for(int j = 0; j < this.canvas.battle.skillPairs[i].length; j += 2) {
               // Only entries inside the current page are drawn. entryIndex still counts every
               // pair, so the page bounds line up with the global numbering.
               if (entryIndex >= this.canvas.skillUpPage && entryIndex < this.canvas.skillUpPage + this.canvas.skillUpsPerPage) {
                  // The unit title appears only when the page includes that unit's first pair (j
                  // == 0). A page that starts partway through a unit's pairs shows them without a
                  // title.
                  if (j == 0) {
                     String title = this.canvas.npcData.names[unitId] + "技能升级";
                     this.canvas.drawOutlinedText(title, this.canvas.screenWidth - this.canvas.measureText(title) >> 1, y, 16711680, 16777215);
                     y += this.canvas.fontHeight + 2;
                  }

                  int fromSkill = this.canvas.battle.skillPairs[i][j];
                  int toSkill = this.canvas.battle.skillPairs[i][j + 1];
                  String[] lines;
                  (lines = new String[3])[0] = this.canvas.getSkill(fromSkill).name;
                  lines[1] = "升级为";
                  lines[2] = this.canvas.getSkill(toSkill).name;

                  for(int k = 0; k < 3; ++k) {
                     // widen the panel when a line does not fit
                     if (this.canvas.measureText(lines[k]) > panelWidth) {
                        panelWidth = this.canvas.measureText(lines[k]);
                        this.canvas.drawPanelWithBorder(panelX - 4, (this.canvas.screenHeight - panelHeight >> 1) - 4, panelWidth + 8, panelHeight + 8, 8544828, 12889224, 2430743, false, 4, 4);
                     }

                     this.canvas.drawOutlinedText(lines[k], panelX + (panelWidth - this.canvas.measureText(lines[k]) >> 1), y, 0, 16777215);
                     y += this.canvas.fontHeight + 2;
                  }
               }

               ++entryIndex;
            }
         }
      }

      // skillUpCount is the total number of entries; the arrow shows while entries remain past
      // this page, and it uses the possibly widened panelWidth for its x position.
      if (this.canvas.skillUpPage + this.canvas.skillUpsPerPage < this.canvas.skillUpCount) {
         int arrowX = this.canvas.screenWidth - panelWidth >> 1;
         int arrowY = this.canvas.screenHeight - panelHeight >> 1;
         this.canvas.drawImageClipped(116, 1, 8, 9, arrowX + panelWidth - 10, arrowY + panelHeight - 9 - 8 + this.canvas.animFrame % 2, this.canvas.backgroundImage2);
      }

   }
}
