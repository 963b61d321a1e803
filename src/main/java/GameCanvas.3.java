import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen and game state live in static fields shared by every drawing and input helper below. Most
 * helpers accept null images and draw a fallback or nothing.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int[][] tiles;
    public static int boardInnerHeight;
    public static boolean started;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static boolean needsRepaint;
    public static byte palette;
    public static byte fontIndex;
    public static int selectedMenuItem;
    public static int[][] grid;
    public static int gridSize;
    public static boolean levelLoaded;
    public static int[][] savedTiles;
    public static int[][] levelLayouts;
    public static final int[] LEVEL_SIZES;
    public static final int[] LEVEL_SHUFFLES;
    public static final int[] SCORE_LIMITS;
    public static final int[] TIME_LIMITS;
    public static int transitionStep;
    public static int tileCount;
    public static int recordMoves;
    public static int iconFrameHeight;
    public static int iconFrameWidth;
    public static Image arrowImage;
    public static int arrowOffset;
    public static boolean pointerVisible;
    public static boolean actionPending;
    public static boolean messageShown;
    public static boolean transitionDone;
    public static boolean softKeysHidden;
    public static boolean tutorialMode;
    public static boolean levelSolved;
    public static boolean textVisible;
    public static Image backgroundImage;
    public static Image titleImage;
    public static Image[] gameImages;
    public static int boardHeight;
    public static int boardWidth;
    public static int boardX;
    public static int boardY;
    public static int frameTick;
    public static int levelBlink;
    public static int blinkPeriod;
    public static int pointerOffsetX;
    public static int pointerOffsetY;
    public static int slideOffset;
    public static boolean inputLocked;
    public static int digitSpacing;
    public static int digitHeight;
    public static Image digitImage;
    public static int digitWidth;
    public static int levelIndex;
    public static Image pointerImage;
    public static int pointerHeight;
    public static int pointerWidth;
    public static int movingTile;
    public static int selectedCol;
    public static int pointerCol;
    public static int selectedRow;
    public static int pointerRow;
    public static int margin;
    public static int tileHeight;
    public static int tileWidth;
    public static Image boxImage;
    public static Image[] sideImages;
    public static int sideImageCount;
    public static int sideFrame;
    public static int sideStep;
    public static int sideHeight;
    public static int sideFrameCount;
    public static int sideTick;
    public static int sideWidth;
    public static BitmapFont[] fonts;
    public static boolean landscape;
    private static int screenHeight;
    private static int centerY;
    public static int moveCount;
    public static long elapsedTime;
    public static int statusItemCount;
    public static int panelHeight;
    public static Image statusIcons;
    public static int iconHeight;
    public static int iconWidth;
    public static int panelWidth;
    public static int[] statusXs;
    public static int statusX;
    public static int statusY;
    public static int[] statusYs;
    public static int shadowMode;
    public static int pendingKey;
    public static String[] textLines;
    public static int messageWidth;
    public static Image badgeImage;
    public static Image[] menuImages;
    public static Image logoImage;
    public static int[] boardInsets;
    public static Image[] sprites;
    public static int textFont;
    public static byte screenState;
    public static Image[] levelImages;
    public static boolean buttonConfirmed;
    public static int[] pieceHeights;
    public static int[] pieceWidths;
    public static Image[] previewImages;
    public static String[][] texts;
    public static int buttonHeight;
    public static int buttonWidth;
    public static boolean textTapped;
    public static boolean buttonTapped;
    private static int screenWidth;
    private static int centerX;

    private static void releaseBackground() {
        backgroundImage = null;
    }

    /**
     * Drops these references so the images can be reclaimed once nothing else holds them.
     * titleImage, gameImages, sprites and the menu images are kept.
     */
    private static void releaseImages() {
        backgroundImage = null;
        levelImages = null;
        previewImages = null;
        pointerImage = null;
        digitImage = null;
        boxImage = null;
        badgeImage = null;
    }

    // Slides the selected tile into the first adjacent empty cell.
    private static void moveSelectedTile() {
        // A pending action is cancelled even when no neighbour is empty and nothing moves.
        // moveCount grows only on a real move.
        if (actionPending) {
            cancelPendingAction();
            actionPending = false;
        }
        // Neighbours are tried left, up, right, then down. When several cells around are empty,
        // the first one in this order gets the tile.
        int[][] directions = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        for (int dir = 0; dir < directions.length; dir++) {
            int col = selectedCol + directions[dir][0];
            int row = selectedRow + directions[dir][1];
            // Bounds are checked before indexing. grid is indexed [row][col], and 0 marks the
            // empty cell.
            if (col >= 0 && row >= 0 && col < gridSize && row < gridSize && grid[row][col] == 0) {
                int tile = grid[selectedRow][selectedCol];
                grid[row][col] = tile;
                grid[selectedRow][selectedCol] = 0;
                selectedCol = col;
                selectedRow = row;
                // tiles[tile] stores the column, then the row. grid and tiles must change together
                // or they disagree about where the tile is.
                tiles[tile][0] = col;
                tiles[tile][1] = row;
                movingTile = tile;
                startSlide(1);
                moveCount++;
                return;
            }
        }
    }

    private static void drawTextScreen(Graphics graphics) {
        fillArea(graphics, 0, 0, screenWidth, screenHeight, 2864871);
        if (textVisible) {
            int font = textFont;
            int lineHeight = fonts[font].getHeight();
            int lineCount = textLines.length;
            int gap;
            int blockHeight = gap = lineHeight >> 1;
            // Block height is one gap on top plus lineHeight + gap per line. With lineHeight 12
            // and 3 lines this gives 6 + 3 * 18 = 60.
            for (int line = 0; line < lineCount; line++) {
                blockHeight += lineHeight + gap;
            }
            int barHeight = softKeyBarHeight();
            // The text block sits directly above a strip twice the soft key bar height.
            int top = screenHeight - (barHeight << 1) - blockHeight;
            fillTranslucent(graphics, 0, top, screenWidth, blockHeight, 0, 192);
            // y is the vertical centre of each line, so the first centre lies gap + lineHeight / 2
            // below the block top.
            int y = top + (gap + (lineHeight >> 1));
            for (int line = 0; line < lineCount; line++) {
                fonts[font].drawString(graphics, textLines[line], screenWidth >> 1, y, 3);
                y += gap + lineHeight;
            }
        }
        // A tap anywhere on the screen is reported as key code 53, the MIDP code of the 5 key.
        if (isTapped(0, 0, screenWidth, screenHeight)) {
            pendingKey = 53;
            textTapped = true;
        }
        drawSoftKeys(graphics, 0, 1);
    }

    private static void drawArrow(Graphics graphics, int direction, int x, int y, int outlineColor, int fillColor, boolean bounce, int size) {
        // Directions are 0 up, 1 down, 2 left and 3 right. During ticks 9 to 15 of every 16-tick
        // cycle, the bounce pushes the arrow two pixels the way it points.
        if (bounce && (frameTick & 0xf) > 8) {
            switch (direction) {
                case 0:
                    y -= 2;
                    break;
                case 1:
                    y += 2;
                    break;
                case 2:
                    x -= 2;
                    break;
                case 3:
                    x += 2;
                    break;
                default:
                    break;
            }
        }
        if (arrowImage != null) {
            int width = arrowImage.getWidth();
            int halfHeight = arrowImage.getHeight() >> 1;
            // A nonzero arrowOffset is applied once, then cleared. A negative value goes to the
            // next up arrow and a positive one to the next down arrow.
            if (arrowOffset != 0 && (arrowOffset < 0 && direction == 0 || arrowOffset > 0 && direction == 1)) {
                y += arrowOffset;
                arrowOffset = 0;
            }
            // arrowImage holds the up arrow in its top half and the down arrow in its bottom half.
            // Left and right never use it and always fall through to the line drawing.
            switch (direction) {
                case 0:
                    {
                        int left = x - (width >> 1);
                        int top = y - halfHeight;
                        graphics.setClip(left, top, width, halfHeight);
                        graphics.drawImage(arrowImage, left, top, 20);
                        return;
                    }
                case 1:
                    {
                        int left = x - (width >> 1);
                        int top = y;
                        graphics.setClip(left, top, width, halfHeight);
                        graphics.drawImage(arrowImage, left, top - halfHeight, 20);
                        return;
                    }
                default:
                    break;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        // The arrow is built from lines that shrink by two pixels per step, each one pixel further
        // toward the tip, so the widest line sits at (x, y). With size 7 the spans are 7, 5, 3 and
        // 1 at distances 0, 1, 2 and 3. A zero or negative size draws nothing.
        for (int span = size; span > 0; span -= 2) {
            switch (direction) {
                case 0:
                    x2 = -(x1 = -(span >> 1));
                    y1 = y2 = -(size - span >> 1);
                    break;
                case 1:
                    x2 = -(x1 = -(span >> 1));
                    y1 = y2 = size - span >> 1;
                    break;
                case 2:
                    x1 = x2 = -(size - span >> 1);
                    y2 = -(y1 = -(span >> 1));
                    break;
                case 3:
                    x1 = x2 = size - span >> 1;
                    y2 = -(y1 = -(span >> 1));
                    break;
                default:
                    break;
            }
            graphics.setColor(outlineColor);
            graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
            // The first, widest line stays solid outline colour. Every later line is redrawn one
            // pixel shorter at each end in fill colour, which leaves a one-pixel outline. A line
            // too short to shorten ends the drawing.
            if (span != size) {
                switch (direction) {
                    case 0:
                    case 1:
                        if (x1 == 0) {
                            return;
                        }
                        x1++;
                        x2--;
                        break;
                    case 2:
                    case 3:
                        if (y1 == 0) {
                            return;
                        }
                        y1++;
                        y2--;
                        break;
                    default:
                        break;
                }
                graphics.setColor(fillColor);
                graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
            }
        }
    }

    private static void drawToggleIcon(Graphics graphics, int state, int x, int y) {
        if (sprites != null && sprites[8] != null) {
            // sprites[8] is a two-frame strip. State 2 shows the first frame, and any other state
            // shows the second.
            int frameX = state == 2 ? 0 : iconFrameWidth;
            int left = x - (iconFrameWidth >> 1);
            int top = y - (iconFrameHeight >> 1);
            graphics.setClip(left, top, iconFrameWidth, iconFrameHeight);
            graphics.drawImage(sprites[8], left - frameX, top, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * The fill comes first so the screen is still covered after backgroundImage is released.
     */
    public static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(2200530);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
    }

    private static void drawTitleScreen(Graphics graphics) {
        graphics.setColor(2200530);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (titleImage == null) {
            return;
        }
        graphics.drawImage(titleImage, 0, 0, 20);
    }

    private static void drawTiles(Graphics graphics, boolean shadows) {
        if (shadowMode == 0 && shadows) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int originX = boardX;
        int originY = boardY;
        // Only entries 1 to tileCount are drawn. data[9] selects the shadow piece and data[8] the
        // piece itself.
        for (int tile = 1; tile <= tileCount; tile++) {
            int[] data = tiles[tile];
            int slideX = 0;
            int slideY = 0;
            if (movingTile != 0 && movingTile == tile) {
                // data[6] picks the axis. At 0, data[4] and the slide offset apply horizontally;
                // any other value applies them vertically.
                if (data[6] == 0) {
                    slideX = slideOffset;
                } else {
                    slideY = slideOffset;
                }
            }
            int left = originX + cellToPixel(data[2]) + (data[6] == 0 ? data[4] : 0);
            int top = originY + cellToPixel(data[3]) + (data[6] == 0 ? 0 : data[4]);
            int piece = shadows ? data[9] : data[8];
            // Each piece is centred in a data[10] by data[11] box. A 30-pixel piece in a 40-pixel
            // box sits 5 pixels in.
            int pieceX = left + (data[10] - pieceWidths[piece] >> 1);
            int pieceY = top + (data[11] - pieceHeights[piece] >> 1);
            if (shadows) {
                drawPieceShadow(graphics, piece, pieceX + slideX, pieceY + slideY);
            } else if (gameImages != null && gameImages[3] != null) {
                drawTilePiece(graphics, piece, pieceX + slideX, pieceY + slideY, gameImages[3]);
            }
        }
    }

    private static void drawGameBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int boardCenterX = boardX + (boardWidth >> 1);
        int boardCenterY = boardY + (boardHeight >> 1);
        if (gameImages != null) {
            if (gameImages[1] != null) {
                // Anchors 17, 33 and 3 place the images top-centre, bottom-centre and centred on
                // the board.
                graphics.drawImage(gameImages[1], centerX, 0, 17);
            }
            if (gameImages[2] != null) {
                graphics.drawImage(gameImages[2], centerX, screenHeight, 33);
            }
            if (gameImages[0] != null) {
                graphics.drawImage(gameImages[0], boardCenterX, boardCenterY, 3);
            }
        }
    }

    // Draws text with a digit strip image: glyphs 0-9, then ':' and '/'.
    private static void drawDigits(Graphics graphics, Image image, int charWidth, int charHeight, int spacing, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        // Without a digit strip the text falls back to the bitmap font at the same anchor. Numbers
        // still show after digitImage is released.
        if (image == null) {
            fonts[fontIndex].drawString(graphics, text, x, y, anchor);
            return;
        }
        // The caller's clip is saved because each glyph narrows the clip to its own cell.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int length = text.length();
        int textWidth = measureDigits(text, image, charWidth, spacing);
        int textHeight = charHeight;
        // Anchor bits follow Graphics: 1 centres horizontally, 8 aligns right, 2 centres
        // vertically and 32 aligns to the bottom. With none of these set, x and y are the top-left
        // corner.
        if ((anchor & 1) > 0) {
            x -= textWidth >> 1;
        }
        if ((anchor & 8) > 0) {
            x -= textWidth;
        }
        if ((anchor & 2) > 0) {
            y -= textHeight >> 1;
        }
        if ((anchor & 0x20) > 0) {
            y -= textHeight;
        }
        for (int index = 0; index < length; index++) {
            char ch;
            int glyph;
            if ((ch = text.charAt(index)) == ':') {
                glyph = 10;
            } else if (ch == '/') {
                glyph = 11;
            } else {
                glyph = ch - 48;
            }
            // The frame starts glyph * charWidth into the strip. With 8-pixel glyphs, ':' starts
            // 80 pixels in.
            int offset = 0;
            for (int step = 0; step < glyph; step++) {
                offset += charWidth;
            }
            graphics.setClip(x, y, charWidth, charHeight);
            graphics.drawImage(image, x - offset, y, 20);
            x += charWidth + spacing;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawNumber(Graphics graphics, String text, int x, int y, int anchor) {
        drawDigits(graphics, digitImage, digitWidth, digitHeight, digitSpacing, text, x, y, anchor);
    }

    private static void drawPointer(Graphics graphics, int x, int y) {
        // The pointer is hidden while a message is shown, input is locked or the level is solved.
        // In tutorial mode, screen state 2 also needs pointerVisible.
        if (!messageShown && !inputLocked && !levelSolved) {
            if (tutorialMode) {
                switch (screenState) {
                    case 2:
                        if (pointerVisible) {
                            break;
                        }
                        return;
                    default:
                        break;
                }
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int left = x + pointerOffsetX;
            int top = y + pointerOffsetY;
            // The pointer image is drawn with a full-screen clip. The fallback shape is limited to
            // the caller's saved clip, which is restored afterwards.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (pointerImage != null) {
                graphics.drawImage(pointerImage, left, top, 20);
            } else {
                graphics.setColor(16777215);
                int width;
                int height = width = pointerWidth;
                if (clipToIntersection(graphics, left, top, width, height, clipX, clipY, clipWidth, clipHeight)) {
                    // The fallback pointer is two 3-pixel bars forming a corner, each three
                    // quarters of pointerWidth long, plus a 3-pixel diagonal. Width 16 gives
                    // 12-pixel bars.
                    int arm = width - (width >> 2);
                    graphics.fillRect(left, top, arm, 3);
                    graphics.fillRect(left, top, 3, arm);
                    for (int offset = 0; offset < 3; offset++) {
                        graphics.drawLine(left + offset, top, left + width + offset, top + height);
                        graphics.drawLine(left, top + offset, left + width, top + height + offset);
                    }
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    private static void showWaitMessage() {
        // State 14 is set only around repaintNow and is restored before the pause. Repaints during
        // the wait show the previous screen.
        byte previousState = screenState;
        screenState = 14;
        messageWidth = screenWidth - (margin << 2);
        setMessage(texts[4][0], false);
        NET_Lizard.canvas.repaintNow();
        screenState = previousState;
        // This blocks the calling thread for 2.5 seconds. An interruption just ends the wait
        // early.
        try {
            Thread.sleep(2500L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawTileNumber(Graphics graphics, Image image, int number, int x, int y) {
        if (image != null) {
            int left = x - (tileWidth >> 1);
            int top = y - (tileHeight >> 1);
            int offset = 0;
            // Frames are zero-based at number * tileWidth, while the font fallback prints number +
            // 1. Frame 0 shows as "1".
            for (int step = 0; step < number; step++) {
                offset += tileWidth;
            }
            graphics.setClip(left, top, tileWidth, tileHeight);
            graphics.drawImage(image, left - offset, top, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        int font = fontFor(palette);
        fonts[font].drawString(graphics, new StringBuffer().append("").append(number + 1).toString(), x, y, 3);
    }

    private static void drawMarkSprite(Graphics graphics, int frame, int x, int y) {
        drawSprite(graphics, 10, frame, x, y);
    }

    private static void drawSpriteStrip(Graphics graphics, int frame, int x, int y) {
        if (sprites == null) {
            return;
        }
        // Without strip 13, mark frame 0 is shown whatever frame was asked for.
        if (sprites[13] == null) {
            drawMarkSprite(graphics, 0, x, y);
            return;
        }
        int width = spriteWidth(13);
        int height = spriteHeight(13);
        int offset = 0;
        // Frame n starts n * width into the strip. Frame 0 or below uses offset 0.
        for (int step = frame - 1; step >= 0; step--) {
            offset += width;
        }
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        graphics.setClip(left, top, width, height);
        graphics.drawImage(sprites[13], left - offset, top, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawFlagSprite(Graphics graphics, int frame, int x, int y) {
        drawSprite(graphics, 6, frame, x, y);
    }

    private static void fillTiled(Graphics graphics, Image image, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The image repeats from (x, y) across the area, and the clip cuts the partial copies at
        // the right and bottom edges.
        graphics.setClip(x, y, width, height);
        if (image != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            for (int row = y; row < y + height; row += imageHeight) {
                for (int col = x; col < x + width; col += imageWidth) {
                    graphics.drawImage(image, col, row, 20);
                }
            }
        } else {
            graphics.setColor(10122309);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawSideAnimation(Graphics graphics) {
        if (sideImages == null) {
            return;
        }
        // The animation is placed against the right screen edge, or against the right edge of
        // gameImages[0] centred on the board when that image exists.
        int x = screenWidth - sideWidth;
        if (gameImages != null && gameImages[0] != null) {
            x = boardX + (boardWidth >> 1) + (gameImages[0].getWidth() >> 1) - sideWidth;
        }
        drawSideFrame(graphics, x, false);
        if (landscape) {
            drawSideFrame(graphics, x + sideWidth, true);
        }
        // The frame changes only on every second call. sideTick must reach 2, or -2 while running
        // backwards, before sideFrame steps. With 4 frames, each end frame shows for four calls
        // and inner frames for two.
        sideTick += sideStep;
        if (sideTick >= 2 || sideTick <= -2) {
            sideTick = 0;
            sideFrame += sideStep;
        }
        // Bounce the frame index between the first and last frame.
        if (sideStep > 0 && sideFrame >= sideFrameCount) {
            sideStep = -sideStep;
            sideFrame += sideStep;
            return;
        }
        if (sideStep < 0 && sideFrame < 0) {
            sideStep = -sideStep;
            sideFrame += sideStep;
        }
    }

    private static void drawSideFrame(Graphics graphics, int x, boolean rightSide) {
        if (sideImages == null) {
            return;
        }
        // The animation is centred vertically on the inner board area, which starts boardInsets[1]
        // below boardY.
        int y = boardY + boardInsets[1] + (boardInnerHeight >> 1) - (sideHeight >> 1);
        int offset = 0;
        int baseIndex;
        if (levelSolved) {
            baseIndex = 0;
            // The right-hand copy runs its frames in reverse. With 4 frames, frame 1 on the left
            // is frame 2 on the right.
            int frame = rightSide ? sideFrameCount - sideFrame - 1 : sideFrame;
            for (int step = 0; step < frame; step++) {
                offset += sideWidth;
            }
        } else {
            // Before the level is solved the offset stays 0, so only the first frame of strip 1 or
            // 3 shows.
            baseIndex = 1;
        }
        int imageIndex;
        // Strips 0 and 1 serve the left side, and the right side adds 2. Indexes past
        // sideImageCount are skipped.
        if ((imageIndex = baseIndex + (rightSide ? 2 : 0)) < sideImageCount && sideImages[imageIndex] != null) {
            graphics.setClip(x, y, sideWidth, sideHeight);
            graphics.drawImage(sideImages[imageIndex], x - offset, y, 20);
        }
    }

    private static void drawGameScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawGameBackground(graphics);
        drawStatusPanel(graphics);
        // While a transition runs, it replaces the tiles and the side animation.
        if (!transitionDone && transitionStep != 0) {
            drawTransition(graphics);
        } else {
            // All shadows are drawn before any piece, so no shadow covers a neighbouring piece.
            drawTiles(graphics, true);
            drawTiles(graphics, false);
            drawSideAnimation(graphics);
        }
        drawPointer(graphics, boardX + cellToPixel(pointerCol), boardY + cellToPixel(pointerRow));
        if (!softKeysHidden && !messageShown) {
            drawSoftKeys(graphics, tutorialMode ? 2 : 0, 4);
        }
        // The overlay is drawn last so it lies above the board, the pointer and the soft keys.
        drawOverlay(graphics);
    }

    private static void drawStatusPanel(Graphics graphics) {
        // Landscape stacks the items in a column at statusX, each centred on its statusYs entry.
        // Portrait lines them up on statusY, each left-aligned at its statusXs entry.
        int anchor = landscape ? 3 : 6;
        for (int item = 0; item < statusItemCount; item++) {
            int x = landscape ? statusX : statusXs[item];
            int y = landscape ? statusYs[item] : statusY;
            switch (item) {
                case 0:
                    // The level number is hidden while levelBlink is positive and levelBlink
                    // masked by blinkPeriod is at most half of blinkPeriod. With levelBlink at 0
                    // it always shows.
                    if (levelBlink > 0 && (levelBlink & blinkPeriod) <= blinkPeriod >> 1) {
                        break;
                    }
                    if (landscape) {
                        drawPanel(graphics, x - (panelWidth >> 1), y - (panelHeight >> 1), panelWidth, panelHeight);
                        int panelTop;
                        // Moves y from the panel centre to the icon centre in the top part of the
                        // panel.
                        y = (panelTop = y - (panelHeight >> 1)) + (iconHeight >> 1);
                    }
                    drawStatusIcon(graphics, 0, x, y, anchor);
                    if (landscape) {
                        // The number goes half of both heights below the icon centre. An icon of
                        // 16 and digits of 10 put it 13 pixels down, so the two just touch.
                        y += iconHeight + digitHeight >> 1;
                    } else {
                        // In portrait the number starts one icon width right of where the icon
                        // starts.
                        x += iconWidth;
                    }
                    drawNumber(graphics, Integer.toString(levelIndex + 1), x, y, anchor);
                    break;
                case 1:
                    if (landscape) {
                        drawPanel(graphics, x - (panelWidth >> 1), y - (panelHeight >> 1), panelWidth, panelHeight);
                        int panelTop;
                        y = (panelTop = y - (panelHeight >> 1)) + (iconHeight >> 1);
                    }
                    drawStatusIcon(graphics, 1, x, y, anchor);
                    if (landscape) {
                        y += iconHeight + digitHeight >> 1;
                    } else {
                        x += iconWidth;
                    }
                    drawNumber(graphics, Integer.toString(moveCount), x, y, anchor);
                    break;
                case 2:
                    if (landscape) {
                        drawPanel(graphics, x - (panelWidth >> 1), y - (panelHeight >> 1), panelWidth, panelHeight);
                        int panelTop;
                        y = (panelTop = y - (panelHeight >> 1)) + (iconHeight >> 1);
                    }
                    // In portrait the time has no icon and is drawn at the slot position itself.
                    if (landscape) {
                        drawStatusIcon(graphics, 2, x, y, anchor);
                        y += iconHeight + digitHeight >> 1;
                    }
                    drawNumber(graphics, formatTime(elapsedTime), x, y, anchor);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawStatusIcon(Graphics graphics, int index, int x, int y, int anchor) {
        if (statusIcons == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if ((anchor & 0x20) > 0) {
            y -= iconHeight;
        }
        if ((anchor & 2) > 0) {
            y -= iconHeight >> 1;
        }
        if ((anchor & 8) > 0) {
            x -= iconWidth;
        }
        if ((anchor & 1) > 0) {
            x -= iconWidth >> 1;
        }
        int offset = 0;
        for (int step = index - 1; step >= 0; step--) {
            offset += iconWidth;
        }
        if (clipToIntersection(graphics, x, y, iconWidth, iconHeight, clipX, clipY, clipWidth, clipHeight)) {
            graphics.drawImage(statusIcons, x - offset, y, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawBadge(Graphics graphics, int x, int y, int anchor) {
        if (badgeImage == null) {
            return;
        }
        graphics.drawImage(badgeImage, x, y, anchor);
    }

    private static void drawMenuScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawMenuBackground(graphics);
        drawMenuItems(graphics);
        drawSoftKeys(graphics, 0, 2);
    }

    private static void drawMenuBackground(Graphics graphics) {
        graphics.setColor(2047866);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (menuImages != null) {
            if (menuImages[0] != null) {
                graphics.drawImage(menuImages[0], centerX, 0, 17);
            }
            if (menuImages[1] != null) {
                graphics.drawImage(menuImages[1], centerX, screenHeight, 33);
            }
        }
        if (logoImage != null) {
            graphics.drawImage(logoImage, centerX, centerY, 3);
        }
    }

    private static void drawButton(Graphics graphics, int x, int y, boolean pressed) {
        int width = buttonWidth;
        int height = buttonHeight;
        // Sprite 7 holds the normal frame, then the pressed one. When drawSprite returns false, a
        // rectangle labelled texts[15][0] stands in.
        if (!drawSprite(graphics, 7, pressed ? 1 : 0, x, y)) {
            String label = texts[15][0];
            int font = fontFor(palette);
            graphics.setColor(pressed ? 8900055 : 6138566);
            graphics.fillRect(x - (width >> 1), y - (height >> 1), width, height);
            graphics.setColor(pressed ? 16750592 : 15990784);
            // width - 1 and height - 1 keep the outline on the same pixels as the fill.
            graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
            fonts[font].drawString(graphics, label, x, y, 3);
        }
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        // Puts the pointer's box inside the button's bottom-right corner, before pointerOffsetX
        // and pointerOffsetY are added.
        drawPointer(graphics, left + width - pointerWidth, top + height - pointerHeight);
        // A tap inside the button confirms it and also queues key code 53.
        if (isTapped(left, top, width, height)) {
            buttonConfirmed = true;
            pendingKey = 53;
            buttonTapped = true;
        }
    }
}
