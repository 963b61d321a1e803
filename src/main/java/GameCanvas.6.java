import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and loop; nearly all state is static and shared by the drawing, input and layout
 * code. Block positions are fixed-point with 8 fractional bits, so toFixed and fromFixed convert
 * between them and pixels.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    // per block: [0] col, [1] row, [2]/[3] fixed-point position, [6] orientation, [7] length,
    // [8]/[9] image indices, [10]/[11] size in pixels, [12] id
    public static int[][] blocks;
    public static int cellSize;
    public static boolean settingsChanged;
    public static boolean allLevelsMode;
    public static boolean helpShown;
    public static boolean soundLoaded;
    public static byte titleFont;
    public static byte fontIndex;
    public static byte languageIndex;
    public static int selectedBlock;
    public static int menuIndex;
    public static int[][] grid;
    public static int boardCells;
    public static int minMoves;
    public static boolean keyRepeat;
    public static boolean hasMenuMusic;
    public static boolean musicAvailable = true;
    public static boolean firstStart = true;
    public static boolean[][] customSolved;
    public static int[][] customScores;
    public static int[][] customTimes;
    public static final int[] levelPathCode;
    public static final int[] titleCode;
    public static final int[] vendorCode;
    public static final int[] urlCode;
    public static final int[] textCode;
    public static String linkUrl;
    public static int gameMode;
    public static int totalLevels;
    public static int blockCount;
    private static int menuTrackCount;
    private static int gameTrackCount;
    public static int customPackCount;
    public static int customLevelIndex;
    public static int[] customLevelCounts;
    public static int[] levelCounts;
    public static int scrollX;
    public static int scrollY;
    public static int[] customUnlocked;
    public static int infoX;
    public static int infoLineCount;
    public static int infoY;
    public static int[] packIcons;
    public static int[][] packRects;
    public static boolean menuVisible;
    public static boolean positionsDirty;
    public static boolean textRating;
    public static boolean levelComplete;
    public static boolean customMode;
    public static boolean useCanvasDraw;
    public static boolean needsSave;
    public static Image levelImage;
    public static Image[] boardImages;
    public static int boardHeight;
    public static int boardWidth;
    public static int boardX;
    public static int boardY;
    public static int dragOffset;
    public static int frameCount;
    public static int[] buttonPressed;
    public static int[][] levelScores;
    public static int scoreBase;
    public static boolean[][] levelSolved;
    public static boolean pausedByHide;
    public static int digitSpacing;
    public static int digitPadding;
    public static Image digitImage;
    public static int digitWidth;
    public static int totalScore;
    public static int customPack;
    public static int currentLevel;
    public static int currentPack;
    public static int resultState;
    public static int badgeOffsetY;
    public static int badgeOffsetX;
    public static int dragSpeed;
    public static int dragCol;
    public static int viewWidthFixed;
    public static int dragRow;
    public static int viewHeightFixed;
    public static int textPadding;
    public static BitmapFont[] fonts;
    public static boolean running;
    public static boolean sidePanel;
    private static int screenHeight;
    private static int halfHeight;
    public static int levelScore;
    public static int customScore;
    public static int moveCount;
    public static long elapsedTime;
    public static int counterCount;
    public static int counterRowHeight;
    public static int counterHeight;
    public static int counterLabelWidth;
    public static int counterMargin;
    public static int counterMaxWidth;
    public static int[] counterXs;
    public static int panelCenterX;
    public static int panelCenterY;
    public static int[] counterYs;
    public static int[] minuteDigits;
    public static int[] secondDigits;
    public static int pendingKey;
    public static int gridRows;
    public static int gridCols;
    public static int maxLevelScore;
    public static int maxLevelsPerPack;
    public static boolean paused;
    public static Image[] iconImages;
    public static int[] iconWidths;
    public static int[] iconHeights;
    public static boolean hidden;
    private static int[][] levelOffsets;
    public static int[][] customLevelOffsets;
    public static int itemHeight;
    public static byte screenState;
    public static int buttonHeight;
    public static int statusValue;
    public static Image[] buttonImages;
    public static int lineHeight;
    public static int lineSpacing;
    public static int iconGap;
    public static int iconRowHeight;
    public static int iconRowWidth;
    public static int dialogHeight;
    public static int headerHeight;
    public static String resultTitle;
    public static int resultTitleWidth;
    public static int infoLineHeight;
    public static int dialogWidth;
    public static int dialogX;
    public static int dialogY;
    public static Image menuButtonImage;
    public static int menuButtonHeight;
    public static int menuButtonPadding;
    public static int menuButtonWidth;
    public static int hideState;
    public static long launchTime;
    public static String[][] texts;
    public static int listPadding;
    public static int listItemCount;
    public static int listItemHeight;
    public static Thread gameThread;
    private static long lastTickTime;
    public static boolean softButtonTapped;
    private static int screenWidth;
    private static int halfWidth;

    private static void drawSoftButton(Graphics graphics, int frame, int x, int bottom) {
        int width;
        int height;
        // The image branch is used only when the soft-button image is loaded; otherwise a framed
        // text label is drawn, so the button always appears.
        if (buttonImages != null && buttonImages[10] != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // the image holds two frames side by side
            width = buttonImages[10].getWidth() >> 1;
            height = buttonImages[10].getHeight();
            // From here on, bottom is the top edge of the image, and the hit test below uses that
            // edge.
            bottom -= height;
            // While the button is held, the second frame is forced so the pressed look shows
            // regardless of the caller's frame.
            if (buttonPressed[0] > 0) {
                frame = 1;
            }
            int frameOffset = frame == 0 ? 0 : width;
            if (clipTo(graphics, x, bottom, width, height, clipX, clipY, clipWidth, clipHeight)) {
                // Drawing shifted left by one frame width, under the clip set above, leaves only
                // the chosen half visible. Anchor 20 is TOP|LEFT.
                graphics.drawImage(buttonImages[10], x - frameOffset, bottom, 20);
                drawBadge(graphics, x + width - badgeOffsetX, bottom + height - badgeOffsetY);
            }
            // The saved clip is restored even when clipTo refused to draw, so later drawing is not
            // cut to the button.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            int padding = textPadding >> 1;
            String label = texts[15][1];
            width = fonts[fontIndex].stringWidth(label) + (padding << 1);
            height = fonts[fontIndex].getHeight() + (padding << 1);
            graphics.setColor(buttonPressed[0] > 0 ? 8900055 : 6138566);
            graphics.fillRect(x, bottom - height, width, height);
            graphics.setColor(buttonPressed[0] > 0 ? 16750592 : 15990784);
            graphics.drawRect(x, bottom - height, width - 1, height - 1);
            // Anchor 3 is HCENTER|VCENTER, so the label is centred in the box.
            fonts[fontIndex].drawString(graphics, label, x + (width >> 1), bottom - (height >> 1), 3);
        }
        // A tap is turned into key code -6 and handled like a key press on the next key pass.
        if (isPressed(x, bottom, width, height)) {
            pendingKey = -6;
            softButtonTapped = true;
        }
    }

    /**
     * Snaps every block's fixed-point position back onto its grid cell. Block 0 and blocks of
     * length 0 are left as they are.
     */
    private static void updateBlockPositions() {
        for (int index = 1; index < blocks.length; index++) {
            int[] block;
            if ((block = blocks[index])[7] != 0) {
                int fixedX = toFixed(block[0] * cellSize);
                int fixedY = toFixed(block[1] * cellSize);
                block[2] = fixedX;
                block[3] = fixedY;
            }
        }
        positionsDirty = false;
    }

    private static void drawImageRegion(Graphics graphics, int x, int y, int width, int height, int sourceX, int sourceY) {
        if (useCanvasDraw) {
            BaseCanvas.drawRegion(graphics, x, y, width, height, sourceX, sourceY);
            return;
        }
        Resources.drawRegion(graphics, x, y, width, height, sourceX, sourceY);
    }

    private static void resumeGame() {
        paused = false;
        running = true;
        Engine.resume();
    }

    private static void leaveDialog() {
        Dialogs.setArea(0, screenHeight);
        Dialogs.setContent(null);
        resetKeys();
        pendingKey = 0;
    }

    /**
     * If platformRequest throws, the URL is shown in a dialog instead. If that also fails, the
     * error is dropped. launchTime is stamped only when the request succeeds.
     */
    private static void openLink() {
        try {
            NET_Lizard.instance.platformRequest(linkUrl);
            launchTime = System.currentTimeMillis();
            return;
        } catch (Exception e1) {
            try {
                Dialogs.show(null, new StringBuffer().append(Dialogs.strings[9][0]).append(linkUrl).toString());
                return;
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Order matters: the level is cleared and dialog and key state reset before the menu is
     * reloaded, so the menu starts with no held buttons.
     */
    private static void resetToMenu() {
        clearLevel();
        Dialogs.setArea(0, screenHeight);
        Dialogs.setImage((Image) null);
        Dialogs.clear();
        resetKeys();
        pendingKey = 0;
        for (int index = buttonPressed.length - 1; index >= 0; index--) {
            buttonPressed[index] = 0;
        }
        levelImage = null;
        if (screenState == 2) {
            reloadMenu();
        }
    }

    public final void showAndStart() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        // Thread.start throws if called twice, so this may run only once for gameThread.
        gameThread.start();
    }

    private static int getStatusValue() {
        return statusValue;
    }

    // counts numbered sound files (prefix0, prefix1, ...) in any supported format
    private static int countSoundFiles(String prefix) {
        int count;
        for (count = 0; Resources.loader.getSize(new StringBuffer().append(prefix).append(count).append(".mid").toString()) > 0
                || Resources.loader.getSize(new StringBuffer().append(prefix).append(count).append(".amr").toString()) > 0
                || Resources.loader.getSize(new StringBuffer().append(prefix).append(count).append(".mp3").toString()) > 0
                || Resources.loader.getSize(new StringBuffer().append(prefix).append(count).append(".wav").toString()) > 0; count++) {}
        return count;
    }

    /**
     * Returns -1 in mode 1, meaning no image. Block 1 has its own images, and in packs 4 and 7 a
     * different highlighted one.
     */
    private static int getBlockImageIndex(int blockId, boolean highlighted) {
        if (gameMode == 1) {
            return -1;
        }
        if (blockId == 1) {
            if (highlighted) {
                if (currentPack == 4) {
                    return 43;
                }
                if (currentPack == 7) {
                    return 42;
                }
                return 44;
            }
            return 4;
        }
        // Index = base + orientation + 2*(length-2). A vertical block of length 3 that is not
        // highlighted gets 5 + 1 + 2 = 8.
        return (highlighted ? 44 : 5) + blocks[blockId][6] + (blocks[blockId][7] - 2 << 1);
    }

    /**
     * Sums over all 10 packs, using levelCounts, which must already be loaded. A bonus pack's
     * scores count levelCounts[0] times. The player's total (maxScores false) has scoreBase taken
     * off.
     */
    private static int computeTotalScore(boolean maxScores) {
        int total = 0;
        int pack = 0;
        while (true) {
            if (pack >= 10) {
                if (!maxScores) {
                    total -= scoreBase;
                }
                return total;
            }
            for (int level = 0; level < levelCounts[pack]; level++) {
                int score = maxScores ? maxLevelScore : levelScores[pack][level];
                if (isBonusPack(pack)) {
                    score *= levelCounts[0];
                }
                total += score;
            }
            pack++;
        }
    }

    private static int getDigitHeight(Image image, int height) {
        if (image == null) {
            return fonts[fontIndex].getHeight();
        }
        return height;
    }

    private static int getDigitStringWidth(String text, Image image, int charWidth, int spacing) {
        if (text == null) {
            return 0;
        }
        int length;
        if ((length = text.length()) <= 0) {
            return 0;
        }
        if (image == null) {
            return fonts[fontIndex].stringWidth(text);
        }
        // Width is n glyphs plus n-1 gaps. "00:00" with charWidth 8 and spacing 1 gives 5*8 + 4 =
        // 44.
        int width = -spacing;
        for (int index = 0; index < length; index++) {
            width += charWidth + spacing;
        }
        return width;
    }

    private static int getListHeight() {
        int height = 0;
        for (int index = 0; index < listItemCount; index++) {
            height += listItemHeight;
        }
        int result;
        return result = height + listPadding;
    }

    /**
     * Works on the magnitude so that negative values mirror positive ones. 3 becomes 768 and -3
     * becomes -768.
     */
    public static int toFixed(int value) {
        if (value >= 0) {
            return value << 8;
        }
        return -(-value << 8);
    }

    private static int getIconWidth(int index) {
        if (iconImages != null && iconImages[index] != null) {
            return iconWidths[index];
        }
        return 0;
    }

    private static int getIconHeight(int index) {
        if (iconImages != null && iconImages[index] != null) {
            return iconHeights[index];
        }
        return 0;
    }

    private static int getItemHeight() {
        if (sidePanel) {
            // The side panel layout uses three quarters of the item height, so 40 becomes 30.
            return itemHeight - (itemHeight >> 2);
        }
        return itemHeight;
    }

    /**
     * Rounds toward zero, unlike >> on negative numbers. shiftRight(-5, 1) is -2, whereas -5 >> 1
     * is -3.
     */
    public static int shiftRight(int value, int bits) {
        if (value >= 0) {
            return value >> bits;
        }
        return -(-value >> bits);
    }

    /**
     * Truncates toward zero. 300 gives 1 and -300 gives -1, where -300 >> 8 would give -2.
     */
    public static int fromFixed(int value) {
        if (value >= 0) {
            return value >> 8;
        }
        return -(-value >> 8);
    }

    private static int sumCustomScores(int pack) {
        int sum = 0;
        int count = customLevelCounts[pack];
        for (int index = 0; index < count; index++) {
            sum += customScores[pack][index];
        }
        return sum;
    }

    private static int sumCustomTimes(int pack) {
        int sum = 0;
        int count = customLevelCounts[pack];
        for (int index = 0; index < count; index++) {
            sum += customTimes[pack][index];
        }
        return sum;
    }

    private static int getSpacingUnit() {
        return 2;
    }

    private static int getMenuButtonHeight() {
        if (menuButtonImage != null) {
            return menuButtonHeight;
        }
        return fonts[fontIndex].getHeight() + (menuButtonPadding << 1);
    }

    private static String getMenuLabel(int item, int subItem) {
        // On screen 3 the labels come from texts[0], starting at entry 2, and item is ignored.
        if (screenState == 3) {
            return texts[0][subItem + 2];
        }
        return texts[9][item];
    }

    private static int getMenuButtonWidth(int item, int subItem) {
        if (menuButtonImage != null) {
            return menuButtonWidth;
        }
        return fonts[fontIndex].stringWidth(getMenuLabel(item, subItem)) + (menuButtonPadding << 1);
    }

    private static String formatTime(long millis) {
        int totalSeconds;
        // Hours are dropped. 3725000 ms is 3725 s, which gives 5 s and 120 s within the hour,
        // shown as "02:05".
        int seconds = (totalSeconds = (int) (millis / 1000L)) % 60;
        int wholeMinutes;
        int withinHour;
        int minutes = (withinHour = (wholeMinutes = totalSeconds - seconds) % 3600) / 60;
        // Side effect: the digit arrays, which must hold at least 2 entries, keep the split digits
        // for image-based drawing.
        minuteDigits[1] = minutes % 10;
        minuteDigits[0] = minutes / 10;
        secondDigits[1] = seconds % 10;
        secondDigits[0] = seconds / 10;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(minuteDigits[0]);
        buffer.append(minuteDigits[1]);
        buffer.append(":");
        buffer.append(secondDigits[0]);
        buffer.append(secondDigits[1]);
        return buffer.toString();
    }

    private static int getModeIndex() {
        // Custom mode takes precedence over gameMode.
        if (customMode) {
            return 2;
        }
        if (gameMode == 0) {
            return 0;
        }
        return 1;
    }

    private static void pauseGame() {
        onPause();
        paused = true;
        running = false;
        setKeyMode((byte) 1);
        refresh();
    }

    public final void hideNotify() {
        hidden = true;
        hideState = 1;
        if (launchTime != 0L) {
            launchTime = 0L;
        }
        // Play is paused only while a level is running and not yet finished. It is also left alone
        // while Engine reports busy.
        if (running && !levelComplete) {
            lastTickTime = 0L;
            if (!Engine.isBusy()) {
                pausedByHide = true;
                running = false;
            }
        }
        onHide();
        // The superclass is notified last, after the game's own hide handling.
        super.hideNotify();
    }

    public static final String getExtraText() {
        return "";
    }

    public static final int getStatus() {
        return getStatusValue();
    }

    private void initScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        Resources.init(this, screenWidth, screenHeight);
        fonts = Resources.fonts;
    }

    private static void resetDrag() {
        dragOffset = 0;
        dragSpeed = 0;
        // The selected block's current cell becomes the drag origin. The view size is also kept in
        // fixed point so it can be compared with block positions.
        dragCol = blocks[selectedBlock][0];
        dragRow = blocks[selectedBlock][1];
        viewWidthFixed = toFixed(screenWidth);
        viewHeightFixed = toFixed(screenHeight);
    }

    private static void layoutBlocks(boolean resetPositions) {
        boardWidth = boardCells * cellSize;
        boardHeight = boardCells * cellSize;
        // Subtraction binds tighter than >>, so this is (screenWidth - boardWidth) / 2, which
        // centres the board.
        boardX = screenWidth - boardWidth >> 1;
        boardY = screenHeight - boardHeight >> 1;
        blockCount = 0;
        // Every block is cleared, including block 0. Positions and slots 4 and 5 are cleared only
        // when resetPositions is set.
        for (int index = blocks.length - 1; index >= 0; index--) {
            blocks[index][0] = 0;
            blocks[index][1] = 0;
            blocks[index][6] = 0;
            blocks[index][7] = 0;
            if (resetPositions) {
                blocks[index][2] = 0;
                blocks[index][3] = 0;
                blocks[index][4] = 0;
                blocks[index][5] = 0;
            }
        }
        // Grid ids must be below blocks.length, and 0 means an empty cell. The scan is row by row,
        // so a block's first cell is its top-left one.
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (grid[row][col] != 0) {
                    int id = grid[row][col];
                    blocks[id][12] = id;
                    int[] target;
                    int slot;
                    int value;
                    // The first cell found sets the block's row. Every further cell sets the
                    // orientation: 0 if it shares the top row (horizontal), otherwise 1
                    // (vertical).
                    if (blocks[id][7] == 0) {
                        blocks[id][0] = col;
                        target = blocks[id];
                        slot = 1;
                        value = row;
                    } else {
                        if (blocks[id][0] > col) {
                            blocks[id][0] = col;
                        }
                        if (blocks[id][1] > row) {
                            blocks[id][1] = row;
                        }
                        target = blocks[id];
                        slot = 6;
                        value = blocks[id][1] == row ? 0 : 1;
                    }
                    target[slot] = value;
                    // The length ends up as the number of grid cells with this id.
                    blocks[id][7]++;
                }
            }
        }
        int index = 1;
        while (true) {
            if (index >= blocks.length) {
                if (!resetPositions) {
                    return;
                }
                for (int id = 1; id < blocks.length; id++) {
                    if (blocks[id][7] != 0) {
                        blocks[id][2] = toFixed(blocks[id][0] * cellSize);
                        blocks[id][3] = toFixed(blocks[id][1] * cellSize);
                        blocks[id][8] = getBlockImageIndex(id, false);
                        blocks[id][9] = getBlockImageIndex(id, true);
                        // A horizontal block of length 2 with cellSize 20 measures 40x20 pixels,
                        // and a vertical one 20x40.
                        blocks[id][10] = blocks[id][6] == 0 ? blocks[id][7] * cellSize : cellSize;
                        blocks[id][11] = blocks[id][6] == 0 ? cellSize : blocks[id][7] * cellSize;
                    }
                }
                return;
            }
            if (blocks[index][7] > 0) {
                blockCount++;
            }
            index++;
        }
    }

    /**
     * Samples size the three counters: "00" and "000" plus a label, and "00:00" for time. A
     * counter past index 2 reuses the previous sample.
     */
    private static void layoutCounters() {
        counterXs = new int[counterCount];
        counterYs = new int[counterCount];
        int[] widths = new int[counterCount];
        int totalWidth = 0;
        String sample = "";
        for (int index = 0; index < counterCount; index++) {
            switch (index) {
                case 0:
                    sample = "00";
                    widths[index] += counterLabelWidth;
                    break;
                case 1:
                    sample = "000";
                    widths[index] += counterLabelWidth;
                    break;
                case 2:
                    sample = "00:00";
                    break;
                default:
                    break;
            }
            int textWidth = getDigitStringWidth(sample, digitImage, digitWidth, digitSpacing);
            widths[index] += textWidth;
            totalWidth += widths[index];
            // counterMaxWidth only grows here and is never reset.
            if (counterMaxWidth < textWidth) {
                counterMaxWidth = textWidth;
            }
        }
        int rowHeight;
        counterRowHeight = rowHeight = counterHeight + digitPadding;
        int rowsHeight = rowHeight * counterCount;
        int rowGap = (screenHeight - rowsHeight - menuButtonHeight) / (counterCount + 1);
        counterMargin = fonts[fontIndex].stringWidth("0");
        int freeWidth;
        int columnGap;
        // When the counters and two margins don't fit, the leftover width is split evenly, so
        // margins equal gaps. Otherwise the gaps share the free width, and counterCount must be at
        // least 2.
        if ((freeWidth = screenWidth - totalWidth - (counterMargin << 1)) < 0) {
            int remainingWidth;
            counterMargin = columnGap = (remainingWidth = screenWidth - totalWidth) / (counterCount + 1);
        } else {
            columnGap = freeWidth / (counterCount - 1);
        }
        int x = counterMargin;
        int y = rowGap + (rowHeight >> 1);
        for (int index = 0; index < counterCount; index++) {
            counterXs[index] = x;
            counterYs[index] = y;
            x += widths[index] + columnGap;
            y += rowGap + rowHeight;
        }
        int top = 0;
        if (boardImages != null && boardImages[0] != null) {
            top = halfHeight - (boardImages[0].getHeight() >> 1);
        }
        if (top < digitPadding) {
            top = digitPadding;
        }
        panelCenterY = top >> 1;
        // boardImages[0] must be loaded here, even though the check above allows null.
        int width = boardImages[0].getWidth();
        panelCenterX = halfWidth - (width >> 1) >> 1;
        if (sidePanel) {
            // With a side panel, the board is shifted so its image starts right of the widest
            // counter and still ends inside the screen.
            if (boardX + (boardWidth - width >> 1) < counterMaxWidth) {
                boardX = counterMaxWidth - (boardWidth - width >> 1);
            }
            if (boardX + (boardWidth + width >> 1) > screenWidth) {
                boardX = screenWidth - (boardWidth + width >> 1);
            }
            panelCenterX = boardX + (boardWidth - width >> 1) >> 1;
            if (panelCenterX < counterMaxWidth >> 1) {
                panelCenterX = counterMaxWidth >> 1;
            }
        }
    }

    private static void loadLevelIndex() {
        totalLevels = 0;
        levelCounts = new int[10];
        levelScores = new int[10][];
        levelSolved = new boolean[10][];
        levelOffsets = new int[10][maxLevelsPerPack];
        for (int pack = 0; pack < 10; pack++) {
            byte[] data;
            // A pack file holds level records each ending in a 0xFF byte. Entry k of the offsets
            // is where level k starts, and entry 0 stays 0.
            int length = (data = Resources.loader.load(new StringBuffer().append(Resources.decode(levelPathCode)).append(pack).toString(), -1)).length;
            for (int pos = 0; pos < length; pos++) {
                // a 0xFF byte ends each level record
                if ((data[pos] & 0xff) == 255) {
                    levelCounts[pack]++;
                    // At most maxLevelsPerPack - 1 records fit per pack, because entry count + 1
                    // must exist.
                    levelOffsets[pack][levelCounts[pack]] = pos + 1;
                }
            }
            // Trimmed to count + 1 entries, so the last entry is one past the final record.
            int[] offsets = new int[levelCounts[pack] + 1];
            System.arraycopy(levelOffsets[pack], 0, offsets, 0, offsets.length);
            levelOffsets[pack] = offsets;
            totalLevels += levelCounts[pack];
            levelScores[pack] = new int[levelCounts[pack]];
            levelSolved[pack] = new boolean[levelCounts[pack]];
        }
        customLevelOffsets = new int[customPackCount][maxLevelsPerPack];
        customLevelCounts = new int[customPackCount];
        customTimes = new int[customPackCount][];
        for (int pack = 0; pack < customPackCount; pack++) {
            byte[] data;
            // Custom pack files use the same format, with "s" added before the pack number. Their
            // offset tables are not trimmed.
            int length = (data = Resources.loader.load(new StringBuffer().append(Resources.decode(levelPathCode)).append("s").append(pack).toString(), -1)).length;
            for (int pos = 0; pos < length; pos++) {
                if ((data[pos] & 0xff) == 255) {
                    customLevelCounts[pack]++;
                    customLevelOffsets[pack][customLevelCounts[pack]] = pos + 1;
                }
            }
        }
        customTimes = new int[customPackCount][];
        customScores = new int[customPackCount][];
        customSolved = new boolean[customPackCount][];
        for (int pack = 0; pack < customPackCount; pack++) {
            customTimes[pack] = new int[customLevelCounts[pack]];
            customScores[pack] = new int[customLevelCounts[pack]];
            customSolved[pack] = new boolean[customLevelCounts[pack]];
        }
    }

    private static void showMessageDialog(int dialogId) {
        changeState(5, true);
        closeMenus();
        clearButtons();
        screenState = 5;
        int boxHeight;
        // The box is at least an eighth of the screen height, at least a button tall, and at least
        // three text lines tall.
        if ((boxHeight = screenHeight >> 3) < buttonHeight) {
            boxHeight = buttonHeight;
        }
        int textHeight = fonts[fontIndex].getHeight();
        if (boxHeight < textHeight + (textHeight << 1)) {
            boxHeight = textHeight + (textHeight << 1);
        }
        int buttonRowHeight = buttonHeight;
        // In portrait it is seven eighths of the width; otherwise it is as wide as the screen is
        // tall.
        int boxWidth = screenWidth < screenHeight ? screenWidth - (screenWidth >> 3) : screenHeight;
        openDialog(dialogId, screenWidth - boxWidth >> 1, screenHeight - buttonRowHeight - boxHeight, boxWidth, buttonRowHeight, texts[0][6]);
    }

    private static void detectMusic() {
        menuTrackCount = countSoundFiles("/mm");
        gameTrackCount = countSoundFiles("/");
        hasMenuMusic = menuTrackCount != 0;
        // Music counts as unavailable only when there are no menu tracks, no game tracks and no
        // /mm.mid.
        if (Resources.loader.getSize("/mm.mid") <= 0 && gameTrackCount == 0 && menuTrackCount == 0) {
            musicAvailable = false;
            return;
        }
        musicAvailable = true;
    }

    private static void finishLevel() {
        levelComplete = true;
        resultState = 2;
        int counter = 0;
        playSound(2);
        int score;
        // In mode 1, pack 2 loses a point per extra move, pack 6 one per 3 and pack 8 one per 6,
        // and other packs lose nothing.
        if (gameMode == 1) {
            int penalty = 0;
            switch (currentPack) {
                case 2:
                    penalty = moveCount - minMoves;
                    break;
                case 6:
                    penalty = (moveCount - minMoves) / 3;
                    break;
                case 8:
                    penalty = (moveCount - minMoves) / 6;
                    break;
                default:
                    break;
            }
            score = maxLevelScore - penalty;
        } else {
            // Otherwise half the extra moves, rounded up, are taken off. With 3 extra moves and a
            // maximum of 3, the score is 3 - 2 = 1.
            score = maxLevelScore - (moveCount - minMoves + 1 >> 1);
        }
        if (score < 0) {
            score = 0;
        }
        if (customMode) {
            customSolved[customPack][currentLevel] = true;
            customScore = score;
            if (customScores[customPack][currentLevel] < customScore) {
                customScores[customPack][currentLevel] = customScore;
            }
            if (customTimes[customPack][currentLevel] < elapsedTime) {
                customTimes[customPack][currentLevel] = (int) elapsedTime;
            }
            // Unlocks the level after this one: customUnlocked holds how many levels can be
            // played, so finishing level index 4 makes it 6.
            if (customUnlocked[customPack] <= currentLevel + 1) {
                customUnlocked[customPack] = currentLevel + 2;
            }
        } else {
            levelSolved[currentPack][currentLevel] = true;
            levelScore = score;
            // In this mode, finishing one level gives every level of the pack the maximum score.
            if (allLevelsMode) {
                for (int level = 0; level < levelCounts[currentPack]; level++) {
                    levelScores[currentPack][level] = maxLevelScore;
                }
            } else {
                levelScores[currentPack][currentLevel] = levelScore;
            }
            totalScore = computeTotalScore(false);
        }
        // Progress is saved before the result dialog is laid out.
        saveProgress();
        int titleFontIndex = getFont(titleFont);
        int textFontIndex = getFont(fontIndex);
        int titleHeight = fonts[titleFontIndex].getHeight();
        // When title and text share a font, the title is given double height.
        if (titleFontIndex == fontIndex) {
            titleHeight <<= 1;
        }
        int textHeight;
        lineHeight = textHeight = fonts[textFontIndex].getHeight();
        resultTitle = new StringBuffer().append(texts[0][4]).append(" ").append(currentLevel + 1).toString();
        resultTitleWidth = fonts[titleFontIndex].stringWidth(resultTitle) + (textPadding << 1);
        headerHeight = hasIcon(0) ? buttonHeight : titleHeight;
        int iconIndex;
        // Falls back to another icon when the preferred one is not loaded: 10 to 6, or 14 to 16 in
        // custom mode.
        if (!hasIcon(iconIndex = customMode ? 14 : 10)) {
            iconIndex = customMode ? 16 : 6;
        }
        int iconHeight = getIconHeight(iconIndex);
        int iconWidth = getIconWidth(iconIndex);
        iconGap = iconHeight >> 2;
        iconRowWidth = (iconHeight + iconGap) * maxLevelScore - iconGap;
        iconRowHeight = iconWidth;
        int shortSide;
        int contentWidth;
        if ((contentWidth = (shortSide = screenWidth < screenHeight ? screenWidth : screenHeight) - (lineHeight << 2)) < resultTitleWidth) {
            contentWidth = resultTitleWidth;
        }
        if (contentWidth < iconRowWidth) {
            contentWidth = iconRowWidth;
        }
        dialogWidth = contentWidth + (lineHeight << 1);
        textRating = !hasIcon(11);
        int lines = textRating ? infoLineCount : 1;
        int infoHeight = infoLineHeight * lines;
        if (customMode) {
            dialogHeight = headerHeight + iconRowHeight + (textHeight << 1) + infoHeight + (lineHeight << 1);
            lines += 4;
        } else {
            dialogHeight = getIconWidth(6) + headerHeight + iconRowHeight + (textHeight << 1) + infoHeight + (lineHeight << 1);
            lines += 5;
        }
        // Starts one above lineHeight so the first pass of the loop tries lineHeight itself.
        lineSpacing = lineHeight;
        lineSpacing++;
        int step = 0;
        int spacingTotal;
        // shrink the line spacing until the dialog fits on screen
        do {
            lineSpacing--;
            spacingTotal = lineSpacing * (lines - 1);
        } while (dialogHeight + spacingTotal > screenHeight);
        dialogHeight += spacingTotal;
        dialogX = screenWidth - dialogWidth >> 1;
        dialogY = screenHeight - dialogHeight >> 1;
    }
}
