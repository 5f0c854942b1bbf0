/*
 * Draws the map view for a game screen held in GameScreen and works in one of two modes chosen by
 * stageType. For stage types 13, 9 and 6 it paints map entries straight to the screen each frame.
 * For all other stages it keeps a back buffer (backImage) that wraps in both axes. Only newly
 * exposed tile columns or rows are redrawn into it as the camera scrolls, and it is copied to the
 * screen in up to four pieces. cursor2 and cursorY are shared with GameScreen and hold the
 * tile-aligned world origin of the buffer's content. update then layers depth-sorted units,
 * effects, floating labels and HUD items over the map, and drawStoryText paints a story panel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

	private GameScreen game = null;

	public MapRenderer(GameScreen g) {
		this.game = g;
	}

	/**
	 * Called to rebuild the view from scratch. The buffer is created lazily and cleared to black
	 * before updateViewOrigin repaints it, so nothing from an earlier map can show through.
	 */
	public final void reset() {
		if (game.stageType != 13 && game.stageType != 9 && game.stageType != 6) {
			if (game.backImage == null) {
				// Runs a collection first, so memory from the old buffer can be reclaimed before a
				// full-size image is allocated.
				System.gc();
				game.backImage = Image.createImage(game.bufferWidth, game.bufferHeight);
			}
			Graphics bufferGraphics = game.backImage.getGraphics();
			bufferGraphics.setColor(0);
			bufferGraphics.setClip(0, 0, game.bufferWidth, game.bufferHeight);
			bufferGraphics.fillRect(0, 0, game.bufferWidth, game.bufferHeight);
		}
		updateViewOrigin();
	}

	/**
	 * Snaps the buffer origin to the tile grid and redraws the whole buffer. For example, with
	 * tileWidth 16 and cameraX 37, cursor2 becomes 32.
	 */
	private void updateViewOrigin() {
		int alignedX = game.cameraX / game.tileWidth * game.tileWidth;
		int alignedY = game.cameraY / game.tileHeight * game.tileHeight;
		game.cursor2 = alignedX;
		game.cursorY = alignedY;
		drawRegion(game.cameraX, game.cameraY, game.bufferWidth, game.bufferHeight);
	}

	// Maps a coordinate into the range of the wrapping back buffer.
	private static int wrapCoord(int value, int size) {
		int abs = Math.abs(value);
		int wrapped = abs % size;
		if (value < 0) {
			wrapped = (size - abs) % size;
		}
		return wrapped;
	}

	/**
	 * Paints the map entries that fall inside a world rectangle. The rectangle's corner is first
	 * rounded down to the tile grid, and entries are tested against that rounded rectangle.
	 */
	private void drawRegion(int x, int y, int width, int height) {
		x = x / game.tileWidth * game.tileWidth;
		y = y / game.tileHeight * game.tileHeight;
		if (game.stageType == 13 || game.stageType == 9 || game.stageType == 6) {
			Graphics screenGraphics;
			(screenGraphics = game.graphics).setColor(0);
			game.resetClip(false);
			screenGraphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
			// The loop stops at the first entry with a positive type code, so entries after it are
			// never drawn here. Those entries are drawn on top by update through cellOrder.
			short count = game.mapData.count;
			for (int i = 0; i < count; ++i) {
				short spriteId = game.mapData.ids[i];
				if (game.mapData.typeCodes[i] > 0) {
					break;
				}
				if (game.mapData.ids[i] >= 0
						&& !game.mapData.disabled[i]
						&& game.mapData.kinds[i] != 3
						&& game.mapData.posX[i] >= x
						&& game.mapData.posX[i] < x + width
						&& game.mapData.posY[i] >= y
						&& game.mapData.posY[i] < y + height) {
					game.drawUnitSlot(screenGraphics, spriteId, game.mapData.posX[i] - game.cameraX, game.mapData.posY[i] - game.cameraY,
							width, height);
				}
			}
			return;
		}
		// The world rectangle is mapped to buffer space. Where it crosses the right or bottom
		// edge, it is split into pieces that wrap to x 0 or y 0.
		int offsetX = wrapCoord(x, game.bufferWidth);
		int offsetY = wrapCoord(y, game.bufferHeight);
		Graphics bufferGraphics = game.backImage.getGraphics();
		// Up to four rectangles (x, y, w, h) where the region wraps around the buffer edges
		int[] rects = new int[16];
		int i = 0;
		while (i < rects.length) {
			rects[i] = 0;
			++i;
		}
		rects[0] = offsetX;
		rects[1] = offsetY;
		rects[2] = Math.min(width, game.bufferWidth - rects[0]);
		rects[3] = Math.min(height, game.bufferHeight - rects[1]);
		// Example: bufferWidth 200, offsetX 170, width 64. The first piece is 30 wide, at x 170.
		// The second starts at x 0 and is (170+64)%200 = 34 wide. Pieces that are not needed keep
		// width and height 0, so their fillRect draws nothing.
		if (offsetX + width > game.bufferWidth) {
			rects[4] = 0;
			rects[5] = offsetY;
			rects[6] = (offsetX + width) % game.bufferWidth;
			rects[7] = rects[3];
		}
		if (offsetY + height > game.bufferHeight) {
			rects[8] = offsetX;
			rects[9] = 0;
			rects[10] = rects[2];
			rects[11] = (offsetY + height) % game.bufferHeight;
		}
		// The corner piece is needed only when the region wraps in both axes at once.
		if (offsetX + width > game.bufferWidth && offsetY + height > game.bufferHeight) {
			rects[12] = 0;
			rects[13] = 0;
			rects[14] = rects[6];
			rects[15] = rects[11];
		}
		bufferGraphics.setColor(0);
		bufferGraphics.setClip(0, 0, game.bufferWidth, game.bufferHeight);
		i = 0;
		while (i < 16) {
			bufferGraphics.fillRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
			i += 4;
		}
		short count = game.mapData.count;
		i = 0;
		while (i < count) {
			short spriteId = game.mapData.ids[i];
			if (game.mapData.typeCodes[i] > 0) {
				break;
			}
			if (game.mapData.ids[i] >= 0
					&& !game.mapData.disabled[i]
					&& game.mapData.kinds[i] != 3
					&& game.mapData.posX[i] >= x
					&& game.mapData.posX[i] < x + width
					&& game.mapData.posY[i] >= y
					&& game.mapData.posY[i] < y + height) {
				// The entry's world position is shifted by the same offset as the region and then
				// wrapped, so it lands where the screen copy in update will read it.
				game.drawUnitSlot(bufferGraphics, spriteId, (game.mapData.posX[i] - x + offsetX) % game.bufferWidth,
						(game.mapData.posY[i] - y + offsetY) % game.bufferHeight, width, height);
			}
			++i;
		}
	}

	/**
	 * Called once per frame. The buffer must already exist for stages other than 13, 9 and 6,
	 * because it is copied here without a null check.
	 */
	public final void update() {
		if (game == null || game.mapData == null) {
			return;
		}
		if (game.stageType == 13 || game.stageType == 9 || game.stageType == 6) {
			drawRegion(game.cameraX, game.cameraY, game.screenWidth + game.tileWidth, game.screenHeight + game.tileHeight);
		} else {
			// With no buffer yet, the origin is synced to the camera so no scroll is detected.
			if (game.backImage == null) {
				game.cursor2 = game.cameraX / game.tileWidth * game.tileWidth;
				game.cursorY = game.cameraY / game.tileHeight * game.tileHeight;
			}
			int alignedX = game.cameraX / game.tileWidth * game.tileWidth;
			int alignedY = game.cameraY / game.tileHeight * game.tileHeight;
			int scrollX = 0;
			int scrollY = 0;
			// A scroll value of 1 means the camera moved before the buffered origin and 2 means it
			// moved past it. Each case redraws one tile-wide strip on that side.
			if (game.cameraX < game.cursor2) {
				scrollX = 1;
			} else if (game.cameraX - game.cursor2 > game.tileWidth) {
				scrollX = 2;
			}
			if (game.cameraY < game.cursorY) {
				scrollY = 1;
			} else if (game.cameraY + game.screenHeight > game.cursorY + game.bufferHeight) {
				scrollY = 2;
			}
			if (scrollX > 0 || scrollY > 0) {
				// If the camera jumped more than one tile since the last sync, one strip would
				// leave gaps. In that case the whole buffer is redrawn instead.
				if (Math.abs(alignedX - game.cursor2) > game.tileWidth || Math.abs(alignedY - game.cursorY) > game.tileHeight) {
					updateViewOrigin();
				} else {
					if (scrollX == 1) {
						drawRegion(game.cameraX, game.cursorY, game.tileWidth, game.bufferHeight);
						game.cursor2 = alignedX;
					} else if (scrollX == 2) {
						// lastColumnX and lastRowY are offsets from the camera where the trailing
						// strip is placed.
						drawRegion(game.cameraX + game.lastColumnX, game.cursorY, game.tileWidth, game.bufferHeight);
						game.cursor2 = alignedX;
					}
					if (scrollY == 1) {
						drawRegion(game.cursor2, game.cameraY, game.bufferWidth, game.tileHeight);
						game.cursorY = alignedY;
					} else if (scrollY == 2) {
						drawRegion(game.cursor2, game.cameraY + game.lastRowY, game.bufferWidth, game.tileHeight);
						game.cursorY = alignedY;
					}
				}
			}
			game.resetClip(false);
			// The back buffer wraps, so the screen is drawn from up to four pieces of it
			int offsetX = wrapCoord(game.cameraX, game.bufferWidth);
			int offsetY = wrapCoord(game.cameraY, game.bufferHeight);
			// Example: screenWidth 176, bufferWidth 200, offsetX 170. The first piece shows buffer
			// columns 170 to 199 in screen x 0 to 29. The remaining 146 columns are drawn from
			// buffer x 0 at screen x 30.
			int firstWidth = Math.min(game.screenWidth, game.bufferWidth - offsetX);
			int firstHeight = Math.min(game.screenHeight, game.bufferHeight - offsetY);
			game.setClip(0, 0, firstWidth, firstHeight);
			game.drawImage2(game.backImage, -offsetX, -offsetY, 20);
			int restWidth = game.screenWidth - firstWidth;
			if (restWidth != 0 && firstHeight != 0) {
				game.setClip(firstWidth, 0, restWidth, firstHeight);
				game.drawImage2(game.backImage, firstWidth, -offsetY, 20);
			}
			int restHeight = game.screenHeight - firstHeight;
			if (firstWidth != 0 && restHeight != 0) {
				game.setClip(0, firstHeight, firstWidth, restHeight);
				game.drawImage2(game.backImage, -offsetX, firstHeight, 20);
			}
			if (restWidth != 0 && restHeight != 0) {
				game.setClip(firstWidth, firstHeight, restWidth, restHeight);
				game.drawImage2(game.backImage, firstWidth, firstHeight, 20);
			}
		}
		int viewX = game.cameraX;
		int viewY = game.cameraY;
		int viewWidth = game.screenWidth;
		int viewHeight = game.screenHeight;
		// cellOrder gives the drawing order of overlay entries. Each entry is raised by posZ and
		// culled if its full sprite box lies off screen.
		if (game.cellOrder != null && game.mapData != null) {
			int length = game.cellOrder.length;
			for (int i = 0; i < length; ++i) {
				short cell = game.cellOrder[i];
				if (game.mapData.ids[cell] >= 0
						&& !game.mapData.disabled[cell]
						&& game.mapData.typeCodes[cell] != 0) {
					short spriteId = game.mapData.ids[cell];
					int drawX = game.mapData.posX[cell] - viewX;
					int drawY = game.mapData.posY[cell] - viewY - game.mapData.posZ[cell];
					int width = game.mapData.getWidthOf(game, spriteId);
					int height = game.mapData.getHeightOf(game, spriteId);
					if (game.mapData.typeCodes[cell] != 0 && drawX >= -width && drawX < viewWidth && drawY >= -height && drawY < viewHeight) {
						if (game.logEnabled) {
							// Each codeTable slot ties a one-shot effect to a cell. codeBytes
							// counts its frames, and the slot is released by setting it to -1
							// after twice the effect's frame count.
							for (int j = 0; j < game.codeTable.length; ++j) {
								if (cell == game.codeTable[j]) {
									// The effect is centred horizontally over the cell and sits
									// just above it.
									game.drawSlotEffects(null, game.codeBuffer[j],
											game.animFrame % game.battleState.frameCount[game.codeBuffer[j]] + 1,
											game.mapData.posX[cell] - game.cameraX
													+ (game.mapData.getWidthOf(game, cell) >> 1)
													- (game.battleState.rowWidths[game.codeBuffer[j]] >> 1),
											game.mapData.posY[cell] - game.cameraY
													- game.battleState.heights[game.codeBuffer[j]],
											0, 0);
									game.codeBytes[j]++;
									if (game.codeBytes[j] >= game.battleState.frameCount[game.codeBuffer[j]] << 1) {
										game.codeTable[j] = -1;
									}
									break;
								}
							}
						}
						// eventState holds a looping effect id that is drawn over the cell while
						// it is positive.
						if (game.mapData.eventState[cell] > 0 && game.dialogId != 403) {
							short linkedId = game.mapData.eventState[cell];
							game.drawSlotEffects(null,
									linkedId, game.animFrame % game.battleState.frameCount[linkedId] + 1,
									game.mapData.posX[cell] - game.cameraX
											+ (game.mapData.getWidthOf(game, cell) >> 1)
											- (game.battleState.rowWidths[linkedId] >> 1),
									game.mapData.posY[cell] - game.cameraY
											- game.battleState.heights[linkedId],
									0, 0);
						}
						if (game.mapData.kinds[cell] == 1 && game.mapData.targets[cell] == 296) {
							// Entries of kind 1 with target 296 are drawn as a solid rectangle
							// instead of a sprite.
							game.setClip(drawX, drawY, width, height);
							game.setColor(3616682);
							game.fillRect(drawX, drawY, width, height);
						} else {
							game.drawUnitSlot((Graphics)null, (int)game.mapData.ids[cell], drawX, drawY, width, height);
						}
					}
				}
			}
		}
		if (game.codeReady) {
			game.setColor(game.codeV);
			game.fillRect(game.codeX - game.cameraX, game.codeY - game.cameraY, game.codeZ, game.codeW);
		}
		// Floating labels age by one frame per call. baseHeight counts down, and the label is
		// removed once it reaches -2. Decrementing i after a removal keeps the next element from
		// being skipped.
		for (int i = 0; i < game.dialogItems.size(); ++i) {
			GameScreen.Slot item = (GameScreen.Slot)game.dialogItems.elementAt(i);
			--item.baseHeight;
			++item.altValue;
			if (item.baseHeight <= -2) {
				game.dialogItems.removeElementAt(i);
				--i;
			} else {
				// count acts as the label's world y. It is moved by an amount that depends on
				// which quarter of capacity baseHeight is in.
				int quarter = item.capacity >> 2;
				if (item.baseHeight < item.capacity) {
					if (item.baseHeight > quarter * 3) {
						item.count -= item.baseHeight - quarter * 3;
					} else if (item.baseHeight > quarter << 1) {
						item.count -= item.baseHeight - quarter * 3;
					} else if (item.baseHeight > quarter) {
						item.count -= item.baseHeight - quarter >> 1;
					} else if (item.baseHeight > 0) {
						item.count -= item.baseHeight - quarter >> 1;
					}
					int textX = item.altValue - game.cameraX;
					String label = item.label;
					// Labels that start with itemInfo.prefix get an 11x11 icon from
					// backgroundImage2, and the prefix itself is removed from the text that is
					// drawn.
					if (label.startsWith(game.itemInfo.prefix)) {
						game.drawImageClipped(93, 17, 11, 11,
								textX, item.count - game.cameraY + 10 + (game.lineHeight - 11 >> 1), game.backgroundImage2);
						textX += 11;
						String text = label.substring(game.itemInfo.prefix.length());
						game.resetClip(false);
						game.drawOutlinedText(text, textX, item.count - game.cameraY + 10, 16777215, 0);
					} else {
						game.resetClip(false);
						game.drawOutlinedText(label, textX, item.count - game.cameraY + 10, 16777215, 16711680);
					}
				}
				game.dialogItems.setElementAt(item, i);
			}
		}
		if (game.dialogId != 401 || game.petData.kind != 1) {
			int iconX = game.screenWidth - game.getValueWidth() - 2;
			int iconY = game.screenHeight - 10 - 2;
			game.drawLevelIcon(iconX, iconY, 0);
		}
		// The message is compared with the literal string "null", not with a null reference, and
		// is right-aligned on the top edge.
		if (!game.message2.equals("null")) {
			game.drawOutlinedText(game.message2, game.screenWidth - game.font.stringWidth(game.message2), 0, 0, 16777215);
		}
	}

	/**
	 * Draws the story panel. When scoreKind is 1, the black box grows over successive calls, and
	 * the text appears only once mode has reached 7.
	 */
	public final void drawStoryText() {
		if (game.scoreKind == 1) {
			int percent = 100;
			int width = 0;
			// Each call moves mode forward one step through fixed percentages. Example:
			// bubbleWidth 200 at mode 1 gives percent 50 and width 100, so left is bubbleX + 100 −
			// 50. At mode 6 the box is full size and mode becomes 7, so the text is drawn on that
			// same call.
			if (game.mode < 7) {
				if (game.mode == 0) {
					percent = 20;
				} else if (game.mode == 1) {
					percent = 50;
				} else if (game.mode == 2) {
					percent = 80;
				} else if (game.mode == 3) {
					percent = 94;
				} else if (game.mode == 4) {
					percent = 98;
				} else if (game.mode == 5) {
					percent = 99;
				} else if (game.mode == 6) {
					percent = 100;
				}
				++game.mode;
			}
			width = percent * game.bubbleWidth / 100;
			int height = percent * game.bubbleHeight / 100;
			int left = game.bubbleX + (game.bubbleWidth >> 1) - (width >> 1);
			int top = game.bubbleY + (game.bubbleHeight >> 1) - (height >> 1);
			game.resetClip(false);
			game.setClip(left, top, width, height);
			game.setColor(0);
			game.fillRect(left, top, width, height);
			if (game.mode >= 7) {
				game.resetClip(false);
				game.setColor(game.scoreBonus);
				// Every line uses the centred x of the first line, while the other branch centres
				// each line on its own.
				int textX = game.screenWidth - game.measureText(game.lines[0]) >> 1;
				int line = 0;
				while (line < game.lineCount) {
					game.drawString(game.lines[line], textX, game.bubbleTextY + line * game.lineHeight, 20);
					++line;
				}
			}
		} else {
			game.setColor(game.scoreBonus);
			int line = 0;
			while (line < game.lineCount) {
				int textX = game.screenWidth - game.measureText(game.lines[line]) >> 1;
				game.drawString(game.lines[line], textX, game.bubbleTextY + line * game.lineHeight, 20);
				++line;
			}
		}
		// The prompt is drawn right-aligned just above the bottom edge on every call, whichever
		// branch ran.
		String continueText = "\u7ee7\u7eed";
		game.drawOutlinedText(continueText, game.screenWidth - game.measureText(continueText), game.screenHeight - game.lineHeight - 2, 16777215, 0);
	}
}
