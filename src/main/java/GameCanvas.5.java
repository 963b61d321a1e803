import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
	public static int frameCounter;
	public static boolean hasExtraRow;
	public static boolean paused;
	public static boolean inMenu;
	public static boolean inGame;
	public static boolean gameOver;
	public static byte fontIndex;
	public static byte defaultPalette;
	public static byte centerSlot;
	public static int selectedItem;
	public static int scrollOffset;
	public static int[][] levelData;
	public static int stateTimer;
	public static int stateStep;
	public static boolean needsRepaint;
	public static boolean loading;
	public static boolean firstRun = true;
	public static boolean showHelp;
	public static boolean soundEnabled = true;
	public static boolean[][] visitedCells;
	public static int[][] starCounts;
	public static final int[] keyCodes;
	public static int lastKey;
	public static int keyRepeat;
	public static int firstLockedIndex;
	public static int[] itemValues;
	public static int[][] tileTable;
	public static boolean isTouchMode;
	public static boolean altLayout;
	public static boolean running;
	public static int tickCount;
	public static int animationFrame;
	public static int cursorY2;
	public static int[] keyTimers;
	public static int[][] slotCounts;
	public static boolean[][] slotFilled;
	public static int currentCount;
	public static int boardIndex;
	public static int cursorRow;
	public static int hitSize;
	public static int padding;
	public static Image badgeImage;
	public static int deadZone;
	public static BitmapFont[] fonts;
	public static boolean narrowScreen;
	private static int screenHeight2;
	private static int canvasCenterX;
	public static int hoverIndex;
	public static int pendingKey;
	public static int panelHeight;
	public static int activeFont;
	public static String[] menuLabels;
	public static int[] lineHeights;
	public static int panelWidth;
	public static int textWidth;
	public static int textX;
	public static int textY;
	public static int panelX;
	public static int panelY;
	public static int columns;
	public static int maxTime;
	public static Image[] iconImages;
	public static int[] spriteWidths;
	public static int[] monsterWidths;
	public static byte layoutMode;
	public static byte screenState;
	public static byte altMode;
	public static int buttonHeight;
	public static int bestScore;
	public static Image[] buttonImages3;
	public static int recruitMaxHeight;
	public static int frameTop;
	public static int cellWidth2;
	public static int cellHeight2;
	public static int gridOffsetX;
	public static int labelOffsetX;
	public static int labelIndexBase;
	public static int cellWidth3;
	public static int cellsPerColumn;
	public static int cellsPerRow;
	public static int cellGap;
	public static int cellPadding;
	public static int descriptionHeight;
	public static int cellHeightPx;
	public static int cellWidthPx;
	public static int sprite9Height;
	public static int leftPad;
	public static int sprite9Width;
	public static int pageRow;
	public static int gridGap;
	public static int gridHeight;
	public static int levelLabelHeight;
	public static int levelLabelWidth;
	public static int infoBarHeight;
	public static String levelText;
	public static int levelNumber;
	public static String scoreText;
	public static int scoreValue;
	public static boolean buttonPressed;
	public static int gridPage;
	public static int gridPageCount;
	public static int listX;
	public static int listY;
	public static int gridX;
	public static int gridY;
	public static Image cursorImage;
	public static Image cursorImage2;
	public static int cursorImageHeight;
	public static int cursorHeight;
	public static int cursorShift;
	public static int boardSeed;
	public static int[] frameHeights;
	public static int[] frameWidths;
	public static int[] frameSourceX;
	public static int[] frameSourceY;
	public static Image[] borderImages;
	public static int[] tileKind;
	public static int[] tileDx;
	public static int[] tileDy;
	public static String[][] strings;
	public static String[][] textTable;
	public static boolean[] hidden2;
	public static int helpFrame;
	public static int sprite5Width;
	public static int rowCount;
	public static int rowY;
	public static int[] rowValues;
	public static int menuMinHeight;
	public static int sprite5FrameWidth;
	public static boolean listDirty;
	public static boolean moved;
	private static int screenWidth;
	private static int centerX;
	public static int itemMargin;
	public static int itemSpacing2;
	public static int helpFont;
	public static int itemSize;
	public static int visibleItemCount;
	public static int footerHeight;
	public static int recruitWidth;
	public static int topBarHeight;
	public static int innerHeight;
	public static int innerWidth;
	public static int marginX;
	public static int marginY;
	public static int faceState;

	private static void paintScreen2(Graphics g) {
		tickAnimation();
		drawBackground(g);
		if (altLayout) {
			drawTitle(g);
		} else {
			drawButton(g, listX, listY, buttonPressed);
			drawPageCounter(g);
		}
		drawPageArrows(g);
		drawCellGrid(g);
		drawInfoBar(g);
		drawSlots(g, gridPage, gridPageCount);
		drawSlotPair(g, 0, 2);
	}

	private static void drawCellGrid(Graphics g) {
		// Cells are drawn around their centres, so positions start half a cell in.
		int rowY = gridY + (cellHeightPx >> 1);
		int idx = 0;
		int baseId = 1;
		// baseId = 1 + gridPage * cellWidth3. With gridPage 2 and cellWidth3 12 it is 25, so the
		// first cell gets cellId 24 and shows label 25.
		for (int p = 0; p < gridPage; p++) baseId += cellWidth3;
		int labelW = getSpriteHeight(altLayout ? 16 : 6);
		int labelH = getSpriteWidth(altLayout ? 16 : 6);
		for (int r = 0; r < cellsPerColumn; r++) {
			int cx = gridX + (cellWidthPx >> 1) + labelOffsetX + sinScaled(labelIndexBase);
			// The horizontal scroll offset is applied with the opposite sign depending on whether
			// cellWidth2 is negative.
			if (cellWidth2 < 0) cx += gridOffsetX - cellHeight2;
			else cx += cellHeight2 - gridOffsetX;
			for (int c = 0; c < cellsPerRow; c++, idx++) {
				boolean sel = !buttonPressed && pageRow == idx;
				int cellId = baseId + idx - 1;
				// touch input is only accepted while the grid is not scrolling
				if (gridOffsetX == 0 && cellHeight2 == 0 && labelIndexBase == 0) {
					// hitCell only moves the highlight; hitBox queues key 53 (Canvas.KEY_NUM5),
					// the same as pressing select.
					if (hitCell(cx - (cellWidthPx >> 1), rowY - (cellHeightPx >> 1), cellWidthPx, cellHeightPx)) pageRow = idx;
					if (hitBox(cx - (cellWidthPx >> 1), rowY - (cellHeightPx >> 1), cellWidthPx, cellHeightPx)) {
						pendingKey = 53;
						moved = true;
					}
				}
				boolean locked;
				// In altLayout each cell locks from index itemValues[boardIndex] on. Otherwise the
				// whole grid locks when cursorRow is at or past firstLockedIndex. hasExtraRow
				// unlocks everything.
				if (altLayout) locked = cellId >= itemValues[boardIndex] && !hasExtraRow;
				else locked = cursorRow >= firstLockedIndex && !hasExtraRow;
				drawCell(g, cellId + 1, cx, rowY, sel, locked);
				int spriteW = labelW;
				int spriteH = labelH;
				int lx = cx - (cellWidthPx >> 1) + (spriteW >> 1);
				int ly = rowY + (cellHeightPx >> 1) - (spriteH >> 1);
				int count = altLayout ? starCounts[boardIndex][cellId] : slotCounts[cursorRow][cellId];
				boolean paintedStars = altLayout ? visitedCells[boardIndex][cellId] : slotFilled[cursorRow][cellId];
				// maxTime icons are drawn; the first count use frame 1 (earned) and the rest frame
				// 0.
				if (paintedStars) {
					for (int s = 0; s < maxTime; s++) {
						if (altLayout) drawSmallIconAlt(g, s < count ? 1 : 0, lx, ly);
						else drawIconRow6(g, s < count ? 1 : 0, lx, ly);
						lx += descriptionHeight;
					}
				}
				cx += cellWidthPx + cellPadding;
			}
			rowY += cellHeightPx + cellGap;
		}
	}

	private static void drawPageArrows(Graphics g) {
		int leftX = gridX >> 1;
		int midY = gridY + (gridHeight >> 1);
		// Arrows appear only when there is a previous or a next page. The right arrow mirrors the
		// left around the screen width.
		if (gridPage > 0) drawSelectionFrame(g, 2, leftX, midY);
		int rightX = screenWidth - leftX;
		if (gridPage < gridPageCount - 1) drawSelectionFrame(g, 3, rightX, midY);
	}

	private static void drawCell(Graphics g, int levelNum, int cx, int cy, boolean sel, boolean locked) {
		int x = cx - (cellWidthPx >> 1), y = cy - (cellHeightPx >> 1);
		if (iconImages == null || iconImages[2] == null) {
			g.setColor(locked ? 0x251323 : 0x2c37a1);
			if (sel) g.setColor(0x76ccfb);
			g.fillRect(x, y, cellWidthPx, cellHeightPx);
			g.setColor(0xffffff);
			int etching = 0;
			for (int e = 1; e >= 0; e--) g.drawRect(x + e, y + e, cellWidthPx - (e << 1) - 1, cellHeightPx - (e << 1) - 1);
		} else {
			// The cell image holds two frames side by side; the selected one is the second,
			// cellWidthPx further right.
			int offX = sel ? cellWidthPx : 0;
			g.setClip(x, y, cellWidthPx, cellHeightPx);
			g.drawImage(iconImages[2], x - offX, y, 20);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		int fi = fontSlot(defaultPalette);
		if (iconImages == null || iconImages[9] == null) fonts[fi].drawString(g, Integer.toString(levelNum), cx, cy, 3);
		else drawImageText(g, iconImages[9], sprite9Width, sprite9Height, leftPad, Integer.toString(levelNum), cx, cy, 3);
		if (locked && iconImages != null && iconImages[3] != null) {
			// shake the lock icon of the cell that was just chosen
			if (hoverIndex == levelNum - 1 && cursorY2 > 0) {
				cursorY2--;
				cx += ResourceLoader.randomBetween(-hitSize, hitSize);
				cy += ResourceLoader.randomBetween(-hitSize, hitSize);
			}
			g.drawImage(iconImages[3], cx, cy, 3);
		}
	}

	private static void drawPageCounter(Graphics g) {
		String title = new StringBuffer().append(currentCount).append("/").append(columns).toString();
		int fi = fontSlot(centerSlot);
		int jj = fonts[fi].stringWidth("0");
		int trend = getSpriteWidth(6);
		int gap = trend == 0 ? 0 : jj;
		// Box width = text + icon + gap + one digit width of padding on each side. The gap is 0
		// when the icon has no width.
		int boxW = fonts[fi].stringWidth(title) + trend + gap + (jj << 1);
		int cellH = menuMinHeight;
		int cx = screenWidth - (boxW >> 1);
		int titleY = listY - (sprite5Width >> 1) + (menuMinHeight >> 1);
		// In state 9 the counter is skipped when it would reach into the area above frameTop -
		// recruitMaxHeight, and always on narrow screens.
		if (screenState == 9 && (titleY + (menuMinHeight >> 1) > frameTop - recruitMaxHeight || narrowScreen)) return;
		if (iconImages != null) drawButtonImpl(g, iconImages[5], sprite5FrameWidth, menuMinHeight, cx, titleY, boxW, cellH, false, 0xcb8f00, 0x007cd5);
		int toolX = cx - (boxW >> 1), iconX = toolX + jj, textLeft = iconX + (trend >> 1);
		drawIconRow6(g, 1, textLeft, titleY);
		fonts[fi].drawString(g, title, textLeft + ((trend >> 1) + gap), titleY, 6);
	}

	private static void drawTitle(Graphics g) {
		int ox = centerX, oy = gridGap + (levelLabelHeight >> 1);
		drawLabelBox(g, ox, oy, levelLabelWidth, levelLabelHeight, true);
		int fi = fontSlot(fontIndex);
		// Board titles start at index 47 in strings[1].
		fonts[fi].drawString(g, strings[1][47 + boardIndex], ox, oy, 3);
	}

	private static void drawInfoBar(Graphics g) {
		if (!altLayout) return;
		// Shown only in altLayout, and only when levelNumber or scoreValue is non-zero.
		if (levelNumber == 0) if (scoreValue == 0) return;
		int fi = fontSlot(centerSlot);
		int jj = fonts[fi].stringWidth("0");
		int cellH = menuMinHeight;
		int halfPad = padding >> 1;
		int trend = getSpriteHeight(16);
		int gap = trend == 0 ? 0 : jj;
		int boxW = fonts[fi].stringWidth(levelText) + trend + gap + (jj << 1);
		int cxx = halfPad + (boxW >> 1), y = gridY + gridHeight + gridGap + (infoBarHeight >> 1);
		if (iconImages != null) if (iconImages[5] != null) drawButtonImpl(g, iconImages[5], sprite5FrameWidth, menuMinHeight, cxx, y, boxW, cellH, false, 0xcb8f00, 0x007cd5);
		int toolX = cxx - (boxW >> 1), textLeft = toolX + (jj + (trend >> 1));
		drawSmallIconAlt(g, 1, textLeft, y);
		fonts[fi].drawString(g, levelText, textLeft + ((trend >> 1) + gap), y, 6);
		int lw = fonts[fi].stringWidth(scoreText) + (jj << 1);
		// The score box is right-aligned to the same half-padding margin the level box uses on the
		// left.
		int lx = screenWidth - halfPad - (lw >> 1);
		if (iconImages != null) if (iconImages[5] != null) drawButtonImpl(g, iconImages[5], sprite5FrameWidth, menuMinHeight, lx, y, lw, cellH, false, 0xcb8f00, 0x007cd5);
		fonts[fi].drawString(g, scoreText, lx, y, 3);
	}

	private static void drawPanels(Graphics g) {
		int ox = centerX, oy = canvasCenterX;
		int highlightX = 0, highlightY = 0;
		// Draws the base sprite of all 10 entries first, so the extra sprites of every entry land
		// on top. tileTable must hold at least 10 rows, each laid out as dx, dy, sprite and then
		// dx, dy, sprite triples.
		for (int ui = 0; ui < 10; ui++) drawSpriteIndex(g, tileTable[ui][2], ox + (tileTable[ui][0]), oy - (tileTable[ui][1]));
		for (int ui = 0; ui < 10; ui++) {
			int[] panels = tileTable[ui];
			int steps = panels.length;
			int j = 1;
			int ii = 3;
			while (ii < steps) {
				/* sprite */ int dx = panels[ii++], dy = panels[ii++], id = panels[ii++];
				// The selected entry's sprites are raised by faceState. y grows downwards, so dy
				// is subtracted.
				drawSpriteIndex(g, id, ox + dx, oy - dy - (cursorRow == ui ? faceState : 0));
				// The first triple is the tap target and the anchor for the highlight.
				if (j == 1) {
					if (hitBox(ox + dx, oy - dy, frameWidths[id], frameHeights[id])) {
						cursorRow = ui;
						pendingKey = 53;
						moved = true;
					}
					if (cursorRow == ui) {
						highlightX = ox + dx + (frameWidths[id] >> 1);
						highlightY = oy - dy + (frameHeights[id] >> 1);
					}
				}
				// The second triple is the lock overlay. It is shown only for entries at or past
				// firstLockedIndex while hasExtraRow is false.
				if (j == 2) {
					boolean draw;
					if (ui >= firstLockedIndex) {
						if (hasExtraRow) {
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = false;
					}
					if (draw) drawImageAt(g, ox + dx, oy - dy, 3);
				}
				j++;
			}
		}
		paintHighlight(g, highlightX, highlightY);
	}

	private static void drawOptions(Graphics g, int off, int x, int y, boolean on) {
		if (cursorImage == null) return;
		// A pressed label falls back to the normal strip when there is no pressed image.
		if (on) if (cursorImage2 == null) on = false;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int shift = 0;
		// shift = off * cursorHeight, selecting frame off of the cursor strip. The clip is
		// cursorHeight wide, so only that frame shows.
		for (int i = 0; i < off; i++) shift += cursorHeight;
		if (setClipRect(g, x, y, cursorHeight, cursorImageHeight, clipX, clipY, clipW, clipH)) {
			g.drawImage(on ? cursorImage2 : cursorImage, x - shift, y, 20);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static void drawSlotPair(Graphics g, int leftLabel, int rightLabel) {
		if (running) return;
		// ease the offsets back towards zero
		if (boardSeed != 0) {
			boardSeed -= shiftRightSigned(boardSeed, 2);
			if (boardSeed < deadZone) if (boardSeed > -deadZone) boardSeed = 0;
		}
		if (cursorShift != 0) {
			cursorShift -= shiftRightSigned(cursorShift, 2);
			if (cursorShift < deadZone) if (cursorShift > -deadZone) cursorShift = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight2);
		int lh = getCursorWidth();
		for (int i = 0; i < 2; i++) {
			int bottom = screenHeight2;
			int edge;
			int side;
			if (i == 0) {
				edge = 0;
				side = leftLabel;
			} else {
				edge = screenWidth;
				side = rightLabel;
			}
			int xSide = edge - sinScaled(cursorShift);
			int ySide = bottom + sinScaled(boardSeed);
			if (side >= 0) {
				boolean on = keyTimers[i] > 0;
				int kk = getLabelWidth(side, i);
				drawOptions(g, side, i, xSide, ySide, on);
				// A tap on a corner label acts as a soft key: the left corner (i == 0) gives -6
				// and the right gives -7. It is only queued while SoftKeys does not report that
				// key disabled.
				if (hitBox(edge - kk, bottom - lh, lh + (kk << 1), lh)) {
					int key = i == 0 ? -6 : -7;
					if (!SoftKeys.isDisabled(key)) pendingKey = key;
					moved = true;
					resetPaintFlags();
				}
			}
		}
	}

	private static void drawOptions(Graphics g, int side, int corner, int cx, int cy, boolean on) {
		int w = getLabelWidth(side, corner);
		int lh = getCursorWidth();
		// The right label is anchored at its right edge and both labels sit on the bottom edge.
		if (corner == 1) cx -= w;
		cy -= lh;
		if (cursorImage != null) {
			drawOptions(g, side, cx, cy, on);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (setClipRect(g, cx, cy, w, lh, clipX, clipY, clipW, clipH)) {
			String name = getLabelText(side, corner);
			int fill = 0x79d0e4;
			g.setColor(on ? fill : 0x26567a);
			g.fillRect(cx, cy, w, lh);
			g.setColor(fill);
			g.drawRect(cx, cy, w - 1, lh - 1);
			fonts[defaultPalette].drawString(g, name, cx + (w >> 1), cy + (lh >> 1), 3);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws one frame of a sprite sheet: the clip is narrowed to the frame's on-screen rectangle
	 * and the whole sheet is drawn shifted by frameSourceX/Y, so only that frame shows. Sprite 0,
	 * an index past tileKind, a negative kind or a null image draws nothing. The caller's clip is
	 * restored.
	 */
	private static void drawSprite(Graphics g, int sprite, int ox, int oy, Image openImage) {
		if (!(sprite != 0)) return;
		if (!(sprite < tileKind.length)) return;
		if (!(tileKind[sprite] >= 0)) return;
		if (openImage == null) return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int ppX = ox + tileDx[sprite];
		int ppY = oy + tileDy[sprite];
		int spriteW = frameWidths[sprite];
		int spriteH = frameHeights[sprite];
		if (!(ppX < screenWidth)) return;
		if (!(ppY < screenHeight2)) return;
		if (!(ppX + spriteW >= 0)) return;
		if (!(ppY + spriteH >= 0)) return;
		// intersect the sprite frame with the current clip
		int drawX = ppX;
		int drawY = ppY;
		int drawW = spriteW;
		int drawH = spriteH;
		// Cut the frame to the caller's clip so setClip never widens it. If the overlap is empty,
		// nothing is drawn.
		if (drawX < clipX) {
			drawW -= clipX - drawX;
			drawX = clipX;
		}
		if (drawY < clipY) {
			drawH -= clipY - drawY;
			drawY = clipY;
		}
		if (drawX + drawW > clipX + clipW) drawW = clipX + clipW - drawX;
		if (drawY + drawH > clipY + clipH) drawH = clipY + clipH - drawY;
		if (drawW > 0) if (drawH > 0) {
			g.setClip(drawX, drawY, drawW, drawH);
			g.drawImage(openImage, ppX - frameSourceX[sprite], ppY - frameSourceY[sprite], 20);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawSpriteIndex(Graphics g, int sprite, int x, int y) {
		if (!(sprite != 0)) return;
		if (!(sprite < tileKind.length)) return;
		if (!(tileKind[sprite] >= 0)) return;
		drawSprite(g, sprite, x, y, borderImages[tileKind[sprite]]);
	}

	private static void drawSmallIcon(Graphics g, int i, int x, int y) {
		drawSprite2(g, 14, i, x, y);
	}

	private static void drawLife(Graphics g, int lives, int cx, int cy) {
		if (iconImages == null) return;
		// A missing strip or a negative count falls back to frame 0 of sprite 14.
		if (iconImages[15] == null || lives < 0) {
			drawSmallIcon(g, 0, cx, cy);
			return;
		}
		int k, shift = 0;
		// shift = lives * monsterWidths[15], choosing frame number lives from a horizontal strip.
		// With 3 lives and a width of 10, the strip is drawn 30 px to the left.
		for (k = lives - 1; k >= 0; k--) shift += monsterWidths[15];
		int w = monsterWidths[15];
		int h = spriteWidths[15];
		int ox = cx - (w >> 1), oy = cy - (h >> 1);
		g.setClip(ox, oy, w, h);
		g.drawImage(iconImages[15], ox - shift, oy, 20);
		g.setClip(0, 0, screenWidth, screenHeight2);
	}

	private static void drawSmallIconAlt(Graphics g, int frame, int x, int y) {
		drawSprite2(g, 16, frame, x, y);
	}

	private static void drawOptions2(Graphics g) {
		tickAnimation2();
		drawBackground(g);
		drawPageCounter(g);
		drawContent(g);
		drawSlots(g, rowCount, rowY);
		drawSlotPair(g, 0, 2);
	}

	private static void flushScreen() {
		byte saved = screenState;
		// screenState is switched to 15 only for the repaint. Any Exception is swallowed so the
		// saved state is always put back.
		screenState = 15;
		try {
			NET_Lizard.instance.repaintAll();
		} catch (Exception e) {
		}
		screenState = saved;
	}

	private static void drawBanner(Graphics g, String s) {
		int pad = 3;
		// Banner height is the font height plus pad on each side; a 12 px font with pad 3 gives
		// 18.
		if (layoutMode == 3) pad = 6;
		int fg = defaultPalette;
		int lineH = fonts[fg].getHeight() + (pad << 1);
		int y = screenHeight2 - lineH - 1;
		drawFrame(g, 0, y, screenWidth, lineH, 0, 160);
		fonts[fg].drawString(g, s, centerX, y + (lineH >> 1), 3);
	}

	private static void drawResults(Graphics g) {
		byte saved = screenState;
		// Paints the screen that altMode names underneath the panel, then restores the state.
		screenState = altMode;
		NET_Lizard.instance.paintCurrent(g);
		screenState = saved;
		drawPanel(g, panelX, panelY, panelWidth, panelHeight);
		int tx = textX + (textWidth >> 1), y = textY;
		for (int i = 0; i < menuLabels.length; i++) {
			if (menuLabels[i] != null) {
				String s = menuLabels[i];
				// In touch mode, a line starting with "00000" is replaced by the best score.
				if (isTouchMode && s.startsWith("00000")) drawTextWithFont(g, Integer.toString(bestScore), tx, y + (lineHeights[i] >> 1), 3);
				else fonts[activeFont].drawString(g, s, tx, y + (lineHeights[i] >> 1), 3);
			}
			// Null labels are skipped but still take up their line height. menuLabels must not be
			// empty, since the last height is read below.
			y += lineHeights[i];
		}
		y -= (lineHeights[menuLabels.length - 1] >> 1);
		String s = strings[0][11];
		int fi = fontSlot(fontIndex);
		int cellW = fonts[fi].stringWidth(s) + (padding << 1);
		int lh = fonts[fi].getHeight();
		if (lh < buttonHeight) lh = buttonHeight;
		int by = y + (itemMargin + (lh >> 1));
		int bx = panelX + (panelWidth >> 1);
		// In touch mode no button is drawn: a tap anywhere on the panel queues -7. Otherwise a tap
		// queues select (53) and marks the list dirty.
		if (isTouchMode) {
			drawSlotPair(g, 0, 1);
			if (hitBox(panelX, panelY, panelWidth, panelHeight)) {
				pendingKey = -7;
				moved = true;
			}
			return;
		}
		drawLabelBox(g, bx, by, cellW, lh, true);
		fonts[fi].drawString(g, s, bx, by, 3);
		if (hitBox(panelX, panelY, panelWidth, panelHeight)) {
			pendingKey = 53;
			listDirty = true;
		}
	}

	private static void drawHelp(Graphics g) {
		drawBackground(g);
		fillTiled(g, badgeImage, marginX, marginY, innerWidth, innerHeight);
		int frameY = topBarHeight + (footerHeight >> 1);
		int lines = visibleItemCount;
		drawFrameImage(g, helpFrame, rowCount, centerX, frameY);
		int fi = helpFont;
		int y = frameY + (footerHeight >> 1) + (itemSpacing2 + (itemSize >> 1)), step = itemSize + itemSpacing2;
		int aw = fonts[fi].stringWidth("0");
		int lh = fonts[fi].getHeight();
		int right = marginX + aw;
		fonts[fi].drawString(g, textTable[0][0], centerX, y, 3);
		y += step;
		int idx = computeHeaderHeight();
		int valueRow = (2 + idx);
		int last = 0;
		// Draws lines - 2 rows: a description on the left, wrapped to fit beside the right-aligned
		// value (anchor 10 is RIGHT|VCENTER) taken from row 2 + idx.
		while (last < lines - 2) {
			int valueW = fonts[fi].stringWidth(textTable[valueRow][last]);
			fonts[fi].drawString(g, textTable[valueRow][last], screenWidth - right, y, 10);
			ResourceLoader.drawTextBox(g, fonts[fi], textTable[1][last], right, y - lh, screenWidth - (right << 1) - valueW - aw, lh << 1, false, right, y, 6);
			y += step;
			last++;
		}
		fonts[fi].drawString(g, textTable[1][7], right, y, 6);
		// The last line is always the price from rowValues[idx].
		fonts[fi].drawString(g, new StringBuffer().append("$").append(rowValues[idx]).toString(), screenWidth - right, y, 10);
		if (!hidden2[idx]) drawTooltip(g, 0, 0, screenHeight2);
		drawSlotPair(g, -1, 2);
	}

	private static void drawFrameImage(Graphics g, int col, int row, int tx, int ty) {
		if (buttonImages3 == null || buttonImages3[8] == null) return;
		if (buttonImages3[9] != null) g.drawImage(buttonImages3[9], tx, ty, 3);
		int ox = tx - (recruitWidth >> 1), oy = ty - (footerHeight >> 1);
		int mx = 0, my = 0;
		// Picks cell (col, row) from a grid sheet. For col 2 with recruitWidth 40, the sheet
		// shifts 80 px left.
		for (int i = 0; i < col; i++) mx += recruitWidth;
		for (int i = 0; i < row; i++) my += footerHeight;
		if (buttonImages3[8] != null) {
			g.setClip(ox, oy, recruitWidth, footerHeight);
			g.drawImage(buttonImages3[8], ox - mx, oy - my, 20);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
	}

}
