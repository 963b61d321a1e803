import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so every drawing helper reads and changes the same shared
 * values; helpers that change the clip reset it to the full screen or to the clip they saved on
 * entry.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int activeFontIndex;
    public static boolean altLayout;
    public static int altSlotLimit;
    public static int animDelay;
    public static int badgeIndex;
    public static int badgeOffset;
    public static boolean blinkOn;
    public static int boardX, boardY;
    public static Image[] borderImages;
    public static Image[] buttonImages2;
    public static int buttonHeight, buttonWidth;
    public static Image[] buttonImages3;
    public static int bulletWidth;
    public static Image cachedImage;
    public static int camX;
    public static Image[] cardImages;
    public static int[][] cellData;
    public static int cellHeight2, cellWidth2;
    public static int[] cellWidths;
    public static int colGap;
    public static int[] colorPalette;
    public static int columns;
    public static int countdown;
    public static int glyphHeight, glyphWidth;
    public static boolean busy, compactMode;
    public static int currentCount, currentLevel;
    public static byte defaultPalette;
    public static int delayTimer;
    public static int bottomMargin, padding, pendingKey, menuCursor;
    public static int dialogWidth, dialogHeight, dialogTop;
    public static String dialogTitle;
    public static int dialogX, dialogY, dialogWidth2, iconWidth2;
    public static boolean exitRequested2, finished;
    public static byte fontIndex;
    public static byte extraIndex;
    public static int fontHeight;
    public static Image fontImage;
    public static BitmapFont[] fonts;
    public static int[] frameHeights;
    public static int frameIndex;
    public static int[] frameWidths;
    public static int frameCount, frameTop;
    public static boolean frozen, hasExtraRow;
    public static boolean[] hidden2;
    public static int firstLockedIndex, gapSize, lineIndex, headerPad;
    public static Image backImage;
    public static int bgPosition;
    private static int screenHeight2;
    public static int logoHeight;
    public static boolean moved;
    public static int blink, idleTimer;
    public static Image[] iconImages;
    public static boolean exiting, isTouchMode, listDirty, narrowScreen;
    public static int labelIndex;
    public static int gameMode, levelIndex, levelCount, maxTime, lastTickY;
    public static long timeMillis;
    public static String[] menuLabels;
    public static int moveTotal;
    public static int objectCount, paletteIndex;
    public static boolean paused;
    public static int labelWidth, headerHeight, pressY;
    public static int rowCount, rowCount2, rowsValue;
    public static int[] rowValues;
    public static int[] spriteWidths, monsterWidths;
    public static String[][] strings, optionLabels;
    public static int[] sectionSizes;
    public static int slotWidth, slotHeight;
    private static int screenWidth, centerX;
    public static int cardHeight, cardHalfWidth;
    public static int labelOffsetX, gridOffsetX, labelIndexBase, bottomMargin2;
    public static boolean soundOn2;
    public static int tileSize2;

    /**
     * Draws frame count of the strip iconImages[index], centred on (x, y); returns false only when
     * no image is loaded for that index.
     */
    private static boolean drawSprite2(Graphics graphics, int index, int count, int x, int y) {
        if (iconImages == null || iconImages[index] == null) {
            return false;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Horizontal offset of the requested frame inside the sprite strip
        int totalWidth = 0;
        for (int count2 = count - 1; count2 >= 0; count2--) {
            totalWidth += monsterWidths[index];
        }
        // Frame width comes from monsterWidths and frame height from spriteWidths. With width 16
        // and count 3, the strip is drawn 48 pixels to the left so frame 3 falls inside the clip.
        int width = monsterWidths[index];
        int height = spriteWidths[index];
        int x1 = x - (width >> 1);
        int y1 = y - (height >> 1);
        if (setClipRect(graphics, x1, y1, width, height, clipX, clipY, clipWidth, clipHeight)) {
            graphics.drawImage(iconImages[index], x1 - totalWidth, y1, Graphics.LEFT | Graphics.TOP);
        }
        // The saved clip is restored even when setClipRect reported false, so the caller's clip is
        // always kept.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    private static void drawBadge(Graphics graphics) {
        if (!busy && backImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight2);
            // The badge rests half a logo height above the bottom margin, raised by badgeOffset,
            // and sinScaled(badgeIndex) moves it up and down from there.
            int baseY = (screenHeight2 - bottomMargin) - (logoHeight >> 1) - badgeOffset;
            int y = baseY + sinScaled(badgeIndex);
            graphics.drawImage(backImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void fillPanel(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        if (cachedImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            graphics.drawImage(cachedImage, 0, 0, 20);
        }
        drawTabs(graphics, 0);
    }

    private static void drawTabs(Graphics graphics, int y) {
        if (buttonImages2 == null) {
            return;
        }
        int index = 0;
        // Countdown 0 or 2 selects image 1, 1 selects image 2, and any other value keeps image 0.
        switch (countdown) {
            case 0:
            case 2:
                index = 1;
                break;
            case 1:
                index = 2;
                break;
        }
        if (buttonImages2[index] != null) {
            int baseWidth = getBaseWidth();
            graphics.drawImage(buttonImages2[index], centerX, y + (baseWidth >> 1) - sinScaled(labelIndex), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawSlots(Graphics graphics, int selected, int count) {
        if (iconImages == null || iconImages[4] == null) {
            return;
        }
        // Row width is count slots with half-slot gaps between them. With slotWidth 20 and 3 slots
        // it is -10 + 3 * 30 = 80, which is 3 * 20 + 2 * 10. A count of 0 draws nothing.
        int half = -(slotWidth >> 1);
        for (int count2 = count - 1; count2 >= 0; count2--) {
            half += slotWidth + (slotWidth >> 1);
        }
        int cursorWidth = getCursorWidth();
        int x = centerX - (half >> 1);
        int y = screenHeight2 - (cursorWidth >> 1);
        int y2 = y - (slotHeight >> 1);
        for (int slotIndex = 0, left = x; slotIndex < count; slotIndex++) {
            // The selected slot shows the first frame of the two-frame strip, and the others show
            // the second.
            int offset = (slotIndex == selected) ? 0 : slotWidth;
            graphics.setClip(left, y2, slotWidth, slotHeight);
            graphics.drawImage(iconImages[4], left - offset, y2, Graphics.LEFT | Graphics.TOP);
            left += slotWidth + (slotWidth >> 1);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight2);
    }

    private static void drawNodes(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight2);
        int baseX = boardX;
        int baseY = boardY;
        // Indices run from 1 to objectCount inclusive, so cellData must have objectCount + 1 rows
        // and row 0 is never drawn.
        for (int i = 1; i <= objectCount; i++) {
            int[] cell = cellData[i];
            int x = baseX + sinScaled(cell[2]);
            int y = baseY + sinScaled(cell[3]);
            int centerX2 = x + (tileSize2 >> 1);
            int centerY = y + (tileSize2 >> 1);
            int drawX = centerX2 - (cardHalfWidth >> 1);
            int drawY = centerY - (cardHeight >> 1);
            // Because indices start at 1, camX 0 means no card is selected.
            boolean selected = camX != 0 && camX == i;
            int imgIndex = selected ? 5 : 4;
            if (cardImages != null && cardImages[3] != null) {
                int offset = selected ? 0 : cardHalfWidth;
                graphics.setClip(drawX, drawY, cardHalfWidth, cardHeight);
                graphics.drawImage(cardImages[3], drawX - offset, drawY, Graphics.LEFT | Graphics.TOP);
                // The full-screen clip is restored before the counter, so the counter may extend
                // beyond the card.
                graphics.setClip(0, 0, screenWidth, screenHeight2);
                drawCounter(graphics, cardImages[imgIndex], cell[12] - 1, centerX2, centerY);
            }
        }
    }

    private static void drawFramedBox(Graphics graphics, int frame, int color, int accent, int x, int y, int w, int h) {
        if (borderImages != null && borderImages[frame] != null) {
            // The corner width is read from frameHeights and the corner height from frameWidths;
            // edge tiles are assumed to match these sizes.
            int cornerWidth = frameHeights[23];
            int cornerHeight = frameWidths[23];
            // The height is raised to two corner heights so the top and bottom corners never
            // overlap.
            if (h < (cornerHeight << 1)) {
                h = cornerHeight << 1;
            }
            graphics.setClip(x, y, w, h);
            // Sprites 23, 25, 28 and 30 are the four corners; 24 and 29 are the top and bottom
            // edges; 26 and 27 are the left and right edges.
            drawSprite(graphics, 23, x, y, borderImages[frame]);
            drawSprite(graphics, 25, x + w - cornerWidth, y, borderImages[frame]);
            drawSprite(graphics, 28, x, y + h - cornerHeight, borderImages[frame]);
            drawSprite(graphics, 30, x + w - cornerWidth, y + h - cornerHeight, borderImages[frame]);
            // The clip is narrowed to the span between the corners, so the last edge tile is cut
            // off rather than drawn over a corner.
            graphics.setClip(x + cornerWidth, y, w - (cornerWidth << 1), h);
            for (int px = x + cornerWidth; px < x + w - cornerWidth; px += cornerWidth) {
                drawSprite(graphics, 24, px, y, borderImages[frame]);
                drawSprite(graphics, 29, px, y + h - cornerHeight, borderImages[frame]);
            }
            graphics.setClip(x, y + cornerHeight, w, h - (cornerHeight << 1));
            for (int py = y + cornerHeight; py < y + h - cornerHeight; py += cornerHeight) {
                drawSprite(graphics, 26, x, py, borderImages[frame]);
                drawSprite(graphics, 27, x + w - cornerWidth, py, borderImages[frame]);
            }
            graphics.setClip(x + cornerWidth, y + cornerHeight, w - (cornerWidth << 1), h - (cornerHeight << 1));
            fillShaded(graphics, x + cornerWidth, y + cornerHeight, w - (cornerWidth << 1), h - (cornerHeight << 1), color, accent);
        } else {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight2);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        drawFramedBox(graphics, levelCount, 0xA3248, 0xCC, x, y, w, h);
    }

    private static void drawPanelAlt(Graphics graphics, int x, int y, int w, int h) {
        drawFramedBox(graphics, levelIndex, 0x000000, 0x72, x, y, w, h);
    }

    private static void drawList(Graphics graphics) {
        if (idleTimer < 0) {
            return;
        }
        int index = activeFontIndex;
        int lineHeight = fonts[index].getHeight();
        int count = menuLabels.length;
        int spacing = lineHeight >> 1;
        // Total height is one leading gap plus one line and gap per label. With line height 12 and
        // 3 labels it is 6 + 3 * 18 = 60.
        int totalHeight = spacing;
        for (int c = 0; c < count; c++) {
            totalHeight += lineHeight + spacing;
        }
        int cursorWidth = getCursorWidth();
        // The box sits two cursor widths above the bottom edge.
        int y = screenHeight2 - (cursorWidth << 1) - totalHeight;
        fillShaded(graphics, 0, y, screenWidth, totalHeight, 0, 0xC0);
        int textY = y + (spacing + (lineHeight >> 1));
        // While idleTimer is between 0 and 5 only the shaded box is drawn, without labels.
        if (idleTimer > 5) {
            for (int i = 0; i < count; i++) {
                fonts[index].drawString(graphics, menuLabels[i], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);
                textY += spacing + lineHeight;
            }
        }
        // After passing 20, the timer is set back to 0 here.
        if (idleTimer > 20) {
            idleTimer = 0;
        }
    }

    public static int drawButton(Graphics graphics, int x, int y, int w, int h, boolean selected) {
        return drawButtonImpl(graphics, iconImages == null ? null : iconImages[selected ? 1 : 0],
                buttonWidth, buttonHeight, x, y, w, h, selected, 0xA75201, 0x26567A);
    }

    // Tiles a horizontal button from an image strip, or draws a plain colored box without one.
    private static int drawButtonImpl(Graphics graphics, Image image, int imgW, int imgH,
            int x, int y, int w, int h, boolean selected, int selColor, int normColor) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (image != null && imgH > 0) {
            // With an image, the height always becomes the image height and the h argument is
            // ignored.
            h = imgH;
        }
        int left = x - (w >> 1);
        int right = x + (w >> 1);
        int top = y - (h >> 1);
        int bottom = y + (h >> 1);
        // The strip holds three frames: left cap, middle and right cap. The right cap is drawn 2 *
        // imgW to the left so its third frame falls inside the clip.
        setClipRect(graphics, left, top, w, h, clipX, clipY, clipWidth, clipHeight);
        if (image != null) {
            if (setClipRect(graphics, left, top, imgW, imgH, clipX, clipY, clipWidth, clipHeight)) {
                graphics.drawImage(image, left, top, 20);
            }
            int innerLeft = left + imgW;
            int innerRight = right - imgW;
            if (setClipRect(graphics, innerRight, top, imgW, imgH, clipX, clipY, clipWidth, clipHeight)) {
                graphics.drawImage(image, innerRight - (imgW << 1), top, 20);
            }
            for (int px = innerLeft; px < innerRight; px += imgW) {
                int remaining = innerRight - px;
                // The last middle tile is narrowed to the space left before the right cap.
                int width = (remaining < imgW) ? remaining : imgW;
                if (setClipRect(graphics, px, top, width, imgH, clipX, clipY, clipWidth, clipHeight)) {
                    graphics.drawImage(image, px - imgW, top, 20);
                }
            }
        } else if (setClipRect(graphics, left, top, w, h, clipX, clipY, clipWidth, clipHeight)) {
            // Without an image, the black fill shows as a 1-pixel edge on the bottom and right,
            // the white fill as an edge on the top and left, and the state color fills the inside.
            graphics.setColor(0);
            graphics.fillRect(left, top, right - left, bottom - top);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(left, top, right - left - 1, bottom - top - 1);
            int inset = 0;
            graphics.setColor(selected ? selColor : normColor);
            graphics.fillRect(left + 1, top + 1, right - left - 2 - 1, bottom - top - 2 - 1);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Returns the requested width, not the drawn width.
        return w;
    }

    // Tiles a vertical bar from an image strip, or draws a plain outlined box without one.
    private static int drawFrame(Graphics graphics, Image image, int frameW, int frameH,
            int x, int y, int w, int h, boolean filled) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setClipRect(graphics, 0, 0, screenWidth, screenHeight2, clipX, clipY, clipWidth, clipHeight);
        // This is the vertical counterpart of drawButtonImpl: the height is at least two cap
        // heights, and with an image the width becomes frameW. The bottom cap uses the strip's
        // third frame and the middle tiles use the second.
        if (h < (frameH << 1)) {
            h = frameH << 1;
        }
        if (image != null && frameW > 0) {
            w = frameW;
        }
        int left = x - (w >> 1);
        int right = x + (w >> 1);
        int top = y - (h >> 1);
        int bottom = y + (h >> 1);
        if (image != null) {
            graphics.setClip(left, top, frameW, frameH);
            graphics.drawImage(image, left, top, 20);
            int px = top + frameH;
            int py = bottom - frameH;
            graphics.setClip(left, py, frameW, frameH);
            graphics.drawImage(image, left, py - (frameH << 1), 20);
            for (; px < py; px += frameH) {
                int width = (py - px < frameH) ? (py - px) : frameH;
                graphics.setClip(left, px, frameW, width);
                graphics.drawImage(image, left, px - frameH, 20);
            }
        } else {
            if (filled) {
                graphics.setColor(0xFF);
                graphics.fillRect(left, top, right - left, bottom - top);
            } else {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(left, top, right - left, bottom - top);
                graphics.setColor(0xFF);
                graphics.drawRect(left, top, right - left - 1, bottom - top - 1);
                graphics.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Returns frameW instead of the requested width when an image is used.
        return w;
    }

    private static void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight2);
        fillShaded(graphics, 0, 0, screenWidth, screenHeight2, 0, 0x80);
        // A quarter of the height left after the button and both sections becomes the spacing
        // unit.
        int spacing = screenHeight2 - buttonHeight - sectionSizes[0] - sectionSizes[1];
        spacing >>= 2;
        int y = spacing + (buttonHeight >> 1);
        // Falls back to the default font when the selected font has no glyphs.
        byte fontSel = (fonts[fontIndex].glyphs != null) ? fontIndex : defaultPalette;
        String scoreText = new StringBuffer().append(getScore()).append("").toString();
        int width = fonts[defaultPalette].stringWidth(scoreText) + (padding << 1);
        // The score box is never narrower than half the screen.
        if (width < centerX) {
            width = centerX;
        }
        int lineH = fonts[defaultPalette].getHeight();
        drawButton(graphics, centerX, y, width, lineH, false);
        fonts[defaultPalette].drawString(graphics, scoreText, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
        int rowY = y + (buttonHeight + lineH >> 1);
        if (optionLabels == null) {
            // With no option labels, neither the soft-key taps nor the status row below are
            // handled.
            return;
        }
        int gap = 0;
        for (int col = 0; col < 2; col++) {
            if (col == 1) {
                rowY += spacing << 1;
            }
            if (optionLabels[col] == null) {
                continue;
            }
            int length = optionLabels[col].length;
            for (int row = 0; row < length; row++) {
                String label = optionLabels[col][row];
                fonts[fontSel].drawString(graphics, label, centerX, rowY, Graphics.HCENTER | Graphics.VCENTER);
                rowY += lineH;
            }
        }
        // A tap on the left half of the screen queues key -6, and a tap on the right half queues
        // key -7.
        if (isPointerInside(0, 0, centerX, screenHeight2)) {
            pendingKey = -6;
            exitRequested2 = true;
        }
        if (isPointerInside(centerX, 0, centerX, screenHeight2)) {
            pendingKey = -7;
            exitRequested2 = true;
        }
        drawStatusRow(graphics, 0, 1);
    }

    private static void drawOptions(Graphics graphics) {
        if (buttonImages3 == null) {
            return;
        }
        int top = frameTop;
        int height = screenHeight2 - bottomMargin2 - top;
        int minHeight = imageOrTextWidth(fontImage, glyphHeight);
        // When the space is too short, the block is raised by the shortfall. Height 30 with a
        // minimum of 40 moves top up by 10.
        if (height < minHeight) {
            top += height - minHeight;
            height = minHeight;
        }
        int centerY = top + (height >> 1);
        // Column width is a quarter of the smaller screen side, and 1.5 times that on narrow
        // screens.
        int viewportWidth = (screenWidth > screenHeight2) ? screenHeight2 : screenWidth;
        int colWidth = viewportWidth >> 2;
        if (narrowScreen) {
            colWidth += colWidth >> 1;
        }
        int x = centerX - colWidth;
        int columns2 = rowCount2;
        int imageIndex = 0;
        int valueIndex = 0;
        // Each page before rowCount holds rowCount2 values and two images (normal and locked), so
        // the indices skip to the current page.
        for (int col = 0; col < rowCount; col++) {
            valueIndex += columns2;
            imageIndex += 2;
        }
        int sliderStart = 0;
        int selectedX = 0;
        int selectedY = 0;
        if (buttonImages3[6] != null && !compactMode) {
            graphics.drawImage(buttonImages3[6], centerX, top, Graphics.HCENTER | Graphics.VCENTER);
        }
        int valueH = 0;
        int alignment = getSpriteHeight(6);
        for (int row = 0; row < columns2; row++) {
            // Row 0 is placed left, row 1 right and row 2 centre, while values are taken in the
            // order 0, 2, 1. Rows past 2 keep the previous row's position and value.
            switch (row) {
                case 0:
                    valueH = 0;
                    x = centerX - colWidth;
                    break;
                case 1:
                    valueH = 2;
                    x = centerX + colWidth;
                    break;
                case 2:
                    valueH = 1;
                    x = centerX;
                    break;
            }
            int centerX2 = x + labelOffsetX + sinScaled(labelIndexBase);
            // The direction of the shift depends on the sign of cellWidth2.
            x = centerX2 + ((cellWidth2 < 0) ? gridOffsetX - cellHeight2 : cellHeight2 - gridOffsetX);
            // Sprite frames for option values start at index 32.
            int spriteIndex = valueIndex + valueH + 32;
            int spriteH = frameHeights[spriteIndex];
            int spriteW = frameWidths[spriteIndex];
            String valueText = new StringBuffer().append(rowValues[valueIndex + valueH]).append("").toString();
            int textW = measureText(valueText, fontImage, glyphWidth, fontHeight);
            int totalW = textW + getSpriteHeight(6);
            int cachedImage2 = imageIndex;
            boolean locked = false;
            // Locked entries use the next image, or fall back to the normal one with a lock marker
            if (valueIndex + valueH >= firstLockedIndex && !hasExtraRow) {
                cachedImage2++;
                if (buttonImages3 != null && buttonImages3[cachedImage2] == null) {
                    cachedImage2--;
                    locked = true;
                }
            }
            int labelYOffset = (spriteW >> 1) + (spriteW >> 2);
            if (compactMode) {
                labelYOffset = spriteW >> 1;
            }
            if (buttonImages3 != null && buttonImages3[cachedImage2] != null) {
                drawSprite(graphics, spriteIndex, x - (spriteH >> 1), top - spriteW, buttonImages3[cachedImage2]);
            } else {
                drawFrameImage(graphics, valueH, rowCount, x, top - labelYOffset);
            }
            if (locked) {
                // blink offsets the lock marker vertically.
                drawImageAt(graphics, x, (top - labelYOffset) + blink, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (hidden2[valueIndex + valueH] && buttonImages3 != null && buttonImages3[7] != null) {
                graphics.drawImage(buttonImages3[7], x, top - (spriteW >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            int textX = x - (totalW >> 1);
            if (iconImages != null && iconImages[6] != null) {
                drawIconRow6(graphics, 1, textX + (alignment >> 1), centerY);
                textX += alignment;
            }
            drawTextWithFont(graphics, valueText, textX, centerY, Graphics.LEFT | Graphics.VCENTER);
            if (isPointerInside(x - (colWidth >> 1), top - spriteW, colWidth, spriteW)) {
                headerPad = valueH;
                // 0x35 is Canvas.KEY_NUM5. A tap selects the cell and queues the same key as
                // pressing 5.
                pendingKey = 0x35;
                moved = true;
            }
            if (headerPad == valueH) {
                selectedX = x;
                selectedY = top - labelYOffset;
            }
        }
        // If headerPad matches no drawn cell, the highlight is drawn at (0, 0).
        paintHighlight(graphics, selectedX, selectedY);
    }

    private static void drawSlot(Graphics graphics, int index, int x, int y, boolean active) {
        int imgIndex = active ? 12 : 11;
        if (iconImages == null) {
            return;
        }
        boolean fallback = false;
        // When the active image is missing, the normal image is used and a highlight marks the
        // active slot.
        if (active && iconImages[imgIndex] == null) {
            imgIndex = 11;
            fallback = true;
        }
        int left = x - (iconWidth2 >> 1);
        int top = y - (bulletWidth >> 1);
        if (iconImages[imgIndex] != null) {
            int offset = 0;
            // Frames sit side by side in the strip, so slot index starts at index * iconWidth2.
            for (int count = index - 1; count >= 0; count--) {
                offset += iconWidth2;
            }
            graphics.setClip(left, top, iconWidth2, bulletWidth);
            graphics.drawImage(iconImages[imgIndex], left - offset, top, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight2);
            if (fallback) {
                paintHighlight(graphics, left + (iconWidth2 >> 1), top + (bulletWidth >> 1));
            }
        } else {
            graphics.setColor(fallback ? 0x4EB2C1 : 0x1267AA);
            graphics.fillRect(left, top, iconWidth2, bulletWidth);
            graphics.setColor(0);
            graphics.drawRect(left, top, iconWidth2 - 1, bulletWidth - 1);
            fonts[defaultPalette].drawString(graphics, strings[10][index],
                    left + (iconWidth2 >> 1), top + (bulletWidth >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawHud(Graphics graphics) {
        // The HUD is drawn only while frozen, outside touch mode, and after animDelay has run out.
        if (!frozen) {
            return;
        }
        if (isTouchMode) {
            return;
        }
        if (animDelay > 0) {
            return;
        }
        drawPanel(graphics, dialogX, dialogY, dialogWidth2, dialogHeight);
        int leftFont = fontIndexFor(fontIndex);
        int rightFont = fontIndexFor(defaultPalette);
        int titleH = fonts[leftFont].getHeight();
        // A title in the default font gets a doubled row height.
        if (leftFont == defaultPalette) {
            titleH <<= 1;
        }
        int valueH = fonts[rightFont].getHeight();
        int gap = gapSize;
        int rowY = dialogY + gapSize;
        if (!altLayout) {
            int spriteH = getSpriteHeight(6);
            int spriteW = getSpriteWidth(6);
            int iconY = rowY + (spriteW >> 1);
            // Counter blinks while the delay timer runs
            if (delayTimer <= 0 || (delayTimer & bgPosition) > (bgPosition >> 1)) {
                int rightX = dialogX + dialogWidth2 - gap;
                String countText = new StringBuffer().append(currentCount).append("/").append(columns).toString();
                int countFont = fontIndexFor(defaultPalette);
                int countX = rightX - fonts[countFont].stringWidth(countText);
                fonts[countFont].drawString(graphics, countText, countX, iconY, Graphics.LEFT | Graphics.VCENTER);
                drawIconRow6(graphics, 1, countX - ((spriteH >> 1) + 2), iconY);
            }
            rowY = iconY + ((spriteW >> 1) + lineIndex);
        }
        int titleY = rowY + (dialogTop >> 1);
        int cx = centerX;
        drawButtonImpl(graphics, iconImages == null ? null : iconImages[1],
                buttonWidth, buttonHeight, cx, titleY, dialogWidth, titleH, true, 0x4EB2C1, 0x26567A);
        fonts[leftFont].drawString(graphics, dialogTitle, cx, titleY, Graphics.HCENTER | Graphics.VCENTER);
        int listY = titleY + ((dialogTop >> 1) + lineIndex);
        int rowsY = listY + (headerHeight >> 1);
        int startX = dialogX + (dialogWidth2 >> 1) - (labelWidth >> 1);
        int iconIndex = altLayout ? 14 : 10;
        // Falls back to icon sets 16 or 6 when 14 or 10 has no image.
        if (!hasImage(iconIndex)) {
            iconIndex = altLayout ? 16 : 6;
        }
        int iconH = getSpriteHeight(iconIndex);
        int iconX = startX + (iconH >> 1);
        int slotLimit = altLayout ? altSlotLimit : pressY;
        // filled is the smaller of frameCount and the slot limit; the first filled of the maxTime
        // icons are drawn as full.
        int filled = frameCount < slotLimit ? frameCount : slotLimit;
        for (int i = 0; i < maxTime; i++) {
            if (altLayout) {
                if (hasImage(14)) {
                    if (i >= filled) {
                        drawSmallIcon(graphics, 1, iconX, rowsY);
                    } else {
                        // A negative paletteIndex passes colour -1 instead of reading
                        // colorPalette.
                        int lifeColor = paletteIndex < 0 ? -1 : colorPalette[paletteIndex];
                        drawLife(graphics, lifeColor, iconX, rowsY);
                    }
                } else {
                    drawSmallIconAlt(graphics, i >= filled ? 0 : 1, iconX, rowsY);
                }
            } else if (hasImage(10)) {
                if (i >= filled) {
                    drawIconRow10(graphics, 1, iconX, rowsY);
                } else {
                    drawIconRow(graphics, cellWidths[frameIndex], iconX, rowsY);
                }
            } else {
                drawIconRow6(graphics, i >= filled ? 0 : 1, iconX, rowsY);
            }
            iconX += iconH + colGap;
        }
        int valueY = rowsY + ((headerHeight >> 1) + lineIndex);
        int row2Y = valueY + (valueH >> 1);
        int leftTextX = dialogX + (gap << 1);
        fonts[rightFont].drawString(graphics, strings[7][0], leftTextX, row2Y,
                Graphics.LEFT | Graphics.VCENTER);
        int rightTextX = dialogX + dialogWidth2 - (gap << 1);
        fonts[rightFont].drawString(graphics, new StringBuffer().append(moveTotal).append("").toString(),
                rightTextX, row2Y, Graphics.RIGHT | Graphics.VCENTER);
        int row3Y = row2Y + (valueH + lineIndex);
        int leftTextX2 = dialogX + (gap << 1);
        fonts[rightFont].drawString(graphics, strings[7][1], leftTextX2, row3Y,
                Graphics.LEFT | Graphics.VCENTER);
        int rightTextX2 = dialogX + dialogWidth2 - (gap << 1);
        fonts[rightFont].drawString(graphics, formatTime(timeMillis), rightTextX2, row3Y,
                Graphics.RIGHT | Graphics.VCENTER);
        int itemY = row3Y + ((valueH >> 1) + lineIndex + (bulletWidth >> 1));
        // When finished, items stack vertically down the centre line. Otherwise they run
        // rightward, starting one step left of centre.
        int itemX = finished ? centerX : centerX - (iconWidth2 + gapSize);
        for (int item = 0; item < lastTickY; item++) {
            if (isPointerInside(itemX - (iconWidth2 >> 1), itemY - (bulletWidth >> 1),
                    iconWidth2, bulletWidth)) {
                menuCursor = item;
                pendingKey = 0x35;
                listDirty = true;
            }
            drawSlot(graphics, item, itemX, itemY, item == menuCursor);
            if (finished) {
                itemY += bulletWidth + lineIndex;
            } else {
                itemX += iconWidth2 + gapSize;
            }
        }
    }
}
