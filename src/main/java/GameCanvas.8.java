import javax.microedition.lcdui.Image;

/**
 * Static screen state plus asset loaders. Each loader catches load and memory failures, so a
 * missing asset leaves its field null, and the sizes derived from it keep their earlier values.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int tileSize2;
    public static boolean running;
    public static byte fontIndex;
    public static byte defaultPalette;
    public static byte centerSlot;
    public static int[][] grid;
    public static int gridSize;
    public static int bottomPad;
    public static boolean needsRepaint;
    public static boolean menuVisible;
    public static boolean[][] cellFlags;
    public static final int[] levelNameCodes;
    public static final int[] frameNameCodes;
    public static int gameMode;
    public static int pageCount;
    public static int counterFrameCount;
    public static int[] pageSizes;
    public static int menuImageCount;
    public static int selectedItem;
    public static int[] itemValues;
    public static int recruitImageCount;
    public static int softKeyFrameCount;
    public static int[][] animTable;
    public static int[] levelIds;
    public static int hintIndex;
    public static int[] hintValues;
    public static int scoreValue;
    public static int iconHeight;
    public static int iconWidth;
    public static Image splashImage;
    public static int splashTimer;
    public static int[][] loadStepTable;
    public static int menuIndex;
    public static int[] menuItems;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean gamePaused;
    public static boolean levelCompleted;
    public static boolean gameOver;
    public static boolean loading;
    public static boolean inputLocked;
    public static boolean hintShown;
    public static boolean isSaved;
    public static boolean recruitImagesMissing;
    public static boolean frozen;
    public static boolean altLayout;
    public static Image fonImage;
    public static Image[] cardImages;
    public static int animationFrame;
    public static int animationTimer;
    public static int animationStep;
    public static int nlOffset;
    public static int frameOffset;
    public static int profileOffsetSmall;
    public static int cufruHeight;
    public static Image fontImage;
    public static int cufruWidth;
    public static int boardIndex;
    public static int levelCol;
    public static int cursorRow;
    public static Image bubbleImage;
    public static int bubbleHeight;
    public static int bubbleWidth;
    public static int profileStep;
    public static int padding;
    public static int cellHeight;
    public static int cellWidth;
    public static int columnCount;
    public static Image badgeImage;
    public static Image[] effectImages;
    public static int effectCount;
    public static int effectCol;
    public static int effectRow;
    public static int effectHeight;
    public static int effectCols;
    public static int effectWidth;
    public static BitmapFont[] fonts;
    public static int messageBarHeight;
    public static int nlImageHeight;
    private static int screenHeight;
    public static int moveTotal;
    public static long timeMillis;
    public static Image counterImage;
    public static int counterBoxHeight;
    public static int counterBoxWidth;
    public static Image[] loadImages;
    public static int loadHeight;
    public static int loadWidth;
    public static Image lockImage;
    public static Image[] levelTileImages;
    public static Image mapImage;
    public static int[] cursor;
    public static int[] cursorOrigin;
    public static int levelCols;
    public static int colsCount;
    public static Image[] iconImages;
    public static int[] iconHeights;
    public static int[] iconWidths;
    public static int selectedIndex;
    public static int dataOffset;
    public static int dataSize;
    public static Image nlImage;
    public static int profileScale;
    private static int[][] levelOffsets;
    public static int[][] groupOffsets;
    public static Image frameBackgroundImage;
    public static Image[] frameImages;
    public static int frameHeight;
    public static int frameMargin;
    public static byte deviceProfile;
    public static int slotHeight;
    public static int slotWidth;
    public static byte screenState;
    public static int cardHeight;
    public static int cardHalfWidth;
    public static int iconHeight2;
    public static int iconWidth2;
    public static Image[] recruitImages;
    public static int recruitImageHeight;
    public static int bulletHeight;
    public static int bulletWidth;
    public static Image scrollImage;
    public static int scrollFrameHeight;
    public static int scrollWidth;
    public static Image sliderImage;
    public static int sliderHeight;
    public static int cellsPerRow;
    public static int cellHeightPx;
    public static int cellWidthPx;
    public static int sprite9Height;
    public static int profileOffsetLarge;
    public static int sprite9Width;
    public static Image softKeyImage;
    public static Image softKeyImageAlt;
    public static int softKeyHeight;
    public static int softKeyWidth;
    public static int cursorHeight;
    public static int[] deviceInfo;
    public static int mapScale;
    public static String[][] strings;
    public static int buttonHeight2;
    public static int buttonWidth2;
    private static long hideTimestamp;
    public static int menuMinHeight;
    public static int sprite5Width;
    private static int screenWidth;
    public static int recruitFrameHeight;
    public static int recruitFrameWidth;

    private static void loadLevelImages() {
        final int levelImageCount = gameMode == 0 ? 4 : 8;
        cardImages = new Image[levelImageCount];

        int i = cursorRow;
        if (altLayout) {
            // choose the image set by how far the current level lies within all pages
            int amax = 0;
            int amin = 0;
            for (int j = 0; j < pageCount; j++) {
                int asz = pageSizes[j];
                amax += asz;
                if (j < boardIndex) {
                    amin += asz;
                }
                if (j == boardIndex) {
                    amin += levelCol;
                }
            }
            int step = amax / levelIds.length;
            int bound = 0;
            for (int j = 0; j < levelIds.length; j++) {
                bound += step;
                if (amin < bound) {
                    i = levelIds[j];
                    break;
                }
            }
        }
        try {
            try {
                // Slot 3 is loaded first, with its alpha mask, from column 3 of the chosen
                // animTable row. A row shorter than 4 throws inside the inner try, so slot 3 stays
                // null and the loop below retries it with the column-1 fallback.
                String f = "/l" + animTable[i][3] + "_" + 3;
                cardImages[3] = ResourceLoader.loadAlphaImage(f + ".png", f + "_a.png");
            } catch (Exception ex2) {
            }
        } catch (OutOfMemoryError error) {
        }
        if (gameMode == 1) {
            if (cardImages[3] != null) {
                cardHalfWidth = cardImages[3].getWidth() >> 1;
                cardHeight = cardImages[3].getHeight();
            }
        }

        for (int j = 0; j < levelImageCount; j++) {
            if (cardImages[j] == null) {
                try {
                    try {
                        // Rows shorter than the slot index fall back to column 1. For example, j=5
                        // on a 4-entry row reads animTable[i][1].
                        int ikd = j < animTable[i].length ? j : 1;
                        int imid = animTable[i][ikd];
                        switch (j) {
                            case 0:
                            case 1:
                            case 2:
                                cardImages[j] = ResourceLoader.loadRawImage("l" + imid + "_" + j);
                                break;
                            default:
                                cardImages[j] = ResourceLoader.loadImage("l" + imid + "_" + j);
                                break;
                        }
                    } catch (Exception ex2) {
                    }
                } catch (OutOfMemoryError error) {
                }
            }
            // Slots 0–2 are replaced by copyImage's result. If that runs out of memory, the loaded
            // image is kept as is.
            if (cardImages[j] != null) {
                try {
                    switch (j) {
                        case 0:
                        case 1:
                        case 2:
                            cardImages[j] = copyImage(cardImages[j]);
                    }
                } catch (OutOfMemoryError oce) {
                }
            }
            if (gameMode == 1) {
                if (cardImages[4] != null) {
                    // The slot-4 strip holds gridSize*gridSize-1 equal frames. For example,
                    // gridSize 4 and a 300px width give 15 frames of 20px. gridSize must be at
                    // least 2, or the divisor is zero. This only runs in mode 1, the only mode
                    // with 8 slots.
                    cellWidth = cardImages[4].getWidth() / ((gridSize * gridSize) - 1);
                    cellHeight = cardImages[4].getHeight();
                }
            }
        }

    }

    private static void loadCufru() {

        try {
            try {
                fontImage = ResourceLoader.loadAlphaImage("/cufru.png", "/cufru_a.png");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            fontImage = null;
        }

        if (fontImage != null) {
            // The strip holds 11 equal frames. For example, 110px gives 10px each. A failed load
            // leaves the previous sizes unchanged.
            cufruWidth = fontImage.getWidth() / 11;
            cufruHeight = fontImage.getHeight();
        }
    }

    private static void loadCursor(int i) {

        try {
            try {
                bubbleImage = ResourceLoader.loadImage("cursor" + i);
            } catch (Exception ex) {
            }
        } catch (OutOfMemoryError error) {
        }
        // If the load call throws, bubbleImage keeps its previous value. A 15×15 box is used only
        // when it ends up null.
        if (bubbleImage != null) {
            bubbleWidth = bubbleImage.getWidth();
            bubbleHeight = bubbleImage.getHeight();
        } else {
            bubbleWidth = 15;
            bubbleHeight = 15;
        }
    }

    private static void loadBg2() {

        try {
            try {
                badgeImage = ResourceLoader.loadImage("bg2");
            } catch (Exception ex) {
            }
        } catch (OutOfMemoryError error) {
        }

        if (badgeImage != null) {
            try {
                badgeImage = copyImage(badgeImage);
            } catch (OutOfMemoryError error2) {
            }
        }
    }

    private static void loadEffects() {

        if (gameMode != 0) {
            return;
        }
        int i;
        effectImages = new Image[effectCount];
        // Loading runs from the last index down, so ef0, which sets the frame metrics, is read
        // last. These images exist only in mode 0.
        for (i = effectCount - 1; i >= 0; i--) {

            try {
                try {
                    effectImages[i] = ResourceLoader.loadAlphaImage("/ef" + i + ".png",
                            "/ef" + i + "_a.png");
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError error) {
            }
            if (i == 0 && effectImages != null && effectImages[i] != null) {
                effectWidth = effectImages[i].getWidth() / effectCols;
                effectHeight = effectImages[i].getHeight();
                effectCol = 0;
                effectRow = 1;
            }
        }
    }

    private static void loadFonts() {

        int[] fa = new int[2];
        // At most two fonts are loaded, and the default palette's index is skipped. If centerSlot
        // equals fontIndex, the second pass finds it already loaded.
        fa[0] = centerSlot;
        fa[1] = fontIndex;
        int af = fa.length;

        for (int i = 0; i < af; i++) {

            if (fonts[fa[i]] == null) {
                if (defaultPalette != fa[i]) {
                    try {
                        try {
                            fonts[fa[i]] = BitmapFont.load(Integer.toString(fa[i]), Integer.toString(fa[i]));
                        } catch (Exception ex) {
                        }
                    } catch (OutOfMemoryError error) {
                    }
                }
            }
        }
        ResourceLoader.releaseMemory();
    }

    private static void reloadResources() {
        int j;
        // Clearing iconImages makes loadMonster allocate fresh arrays. Clearing softKeyImageAlt
        // means a missing soft0 leaves no alternate image behind.
        softKeyImageAlt = null;
        softKeyImage = null;
        iconImages = null;
        fonImage = null;

        // This is the step total handed to the progress display. Each advanceProgress(1) below
        // moves it by one.
        j = 10 + loadStepTable[2].length;

        if (loading) {
            screenState = 5;
            showMessage(j, 0, screenHeight - messageBarHeight, screenWidth, messageBarHeight, strings[0][6]);
        } else {
            drawResultDialog(j);
        }
        advanceProgress(1);

        resetLevelData();

        loadLevelImages();
        advanceProgress(1);

        loadLevel(true);

        advanceProgress(1);

        // The level is loaded first, so parseLevel has already set the cursor before initCursor
        // runs.
        loadCursor(0);
        initCursor();

        advanceProgress(1);

        // This runs before loadFonts. Any font read by loadMonster's fallback sizing must already
        // be present in fonts.
        loadMonsterSet(2);

        advanceProgress(1);

        loadSoft();

        // This needs softKeyHeight, so it must follow loadSoft.
        cursorHeight = toFixedPoint((softKeyHeight << 1));

        advanceProgress(1);

        loadTiles(2, false);
        advanceProgress(1);

        loadFonts();
        advanceProgress(1);

        loadIntImage();
        advanceProgress(1);

        loadEffects();
        advanceProgress(1);

        loadCufru();
        layoutLabels();

        advanceProgress(1);

        finishLoad();
        initLevelState();
        if (isSaved) {
            selectedIndex = ResourceLoader.selectIndex(dataSize, dataOffset);
            applySavedState();
        }
        screenState = 2;
        if (!loading) {
            long currentTimeMillis;
            // The deadline passed is 500 ms after the current time. This only happens when not in
            // the loading state.
            sleepRemaining((currentTimeMillis = System.currentTimeMillis()) + 500L, currentTimeMillis);
        }
    }

    private static void loadIntImage() {

        try {
            try {
                counterImage = ResourceLoader.loadAlphaImage("/int0.png", "/int0_a.png");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
        if (counterImage != null) {
            counterBoxWidth = counterImage.getWidth() / counterFrameCount;
            counterBoxHeight = counterImage.getHeight();
        }
    }

    private static void loadLevel(boolean surface) {

        // Per-level counters and the freeze state are reset before the new level is parsed.
        moveTotal = 0;
        frozen = false;
        hideTimestamp = 0;
        timeMillis = 0;

        byte[] dq, dr;

        String k = ResourceLoader.decodeString(levelNameCodes) + (altLayout ? "s" + boardIndex : "" + cursorRow);
        int[] d = altLayout ? groupOffsets[boardIndex] : levelOffsets[cursorRow];
        int levelIndex = levelCol;

        dq = ResourceLoader.archive.readBytes(k, -1);

        // Level n occupies bytes d[n] up to, but not including, d[n+1] of the archive entry, so d
        // needs at least levelCol+2 entries. For example, d={0,40,95} with levelCol 1 copies 55
        // bytes starting at offset 40.
        dr = new byte[d[levelIndex + 1] - d[levelIndex]];

        System.arraycopy(dq, d[levelIndex], dr, 0, dr.length);

        parseLevel(dr);

        layoutBoard(surface);
    }

    private static void loadMonsterSet(int i) {
        // o is sized by menuImageCount, so menuImageCount must be at least 17 to fit every index
        // used here. An unlisted set number loads nothing.
        int[] o = new int[menuImageCount];
        int q = 0;

        switch (i) {
            case 1:
                o[q++] = 0;
                o[q++] = 1;
                break;
            case 2:
                o[q++] = 11;
                o[q++] = 12;
                o[q++] = 0;
                o[q++] = 1;
                if (altLayout) {
                    o[q++] = 14;
                    o[q++] = 15;
                } else {
                    o[q++] = 10;
                    o[q++] = 6;
                    o[q++] = 13;
                }
                break;
            case 6:
                o[q++] = 1;
                break;
            case 8:
                o[q++] = 2;
                o[q++] = 3;
                o[q++] = 7;
                o[q++] = 5;
                o[q++] = 8;
                o[q++] = 4;
                o[q++] = 9;
                if (altLayout) {
                    o[q++] = 16;
                } else {
                    o[q++] = 6;
                }
                break;
            case 9:
                o[q++] = 6;
                o[q++] = 5;
                o[q++] = 4;
                break;
        }
        for (int j = 0; j < q; j++) {
            loadMonster(o[j]);
        }
    }

    private static void loadMonster(int j) {

        if (iconImages == null) {
            iconImages = new Image[menuImageCount];
            iconWidths = new int[menuImageCount];
            iconHeights = new int[menuImageCount];
        }

        try {
            try {
                iconImages[j] = ResourceLoader.loadAlphaImage("/m" + j + ".png", "/m" + j + "_a.png");
            } catch (Exception ex) {
            }
        } catch (OutOfMemoryError error) {
            iconImages[j] = null;
        }

        // This is the number of frames laid side by side in the image. It defaults to 1, and frame
        // width is the image width divided by it.
        int i3 = 1;
        if (iconImages[j] != null) {
            // number of frames laid out horizontally in the image
            switch (j) {
                case 0:
                case 5:
                case 11:
                    i3 = 3;
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10:
                case 14:
                case 16:
                    i3 = 2;
                    break;
                case 9:
                    i3 = 10;
                    break;
                case 13:
                    i3 = columnCount;
                    break;
                case 15:
                    i3 = mapScale;
                    break;
            }
            if (j == 0) {
                i3 = 3;
            } else if (j == 2) {
                i3 = 2;
            }
            iconWidths[j] = iconImages[j].getWidth() / i3;

            iconHeights[j] = iconImages[j].getHeight() / 1;

        } else if (j == 0) {
            if (iconHeights[j] == 0) {
                iconHeights[j] = fonts[fontIndexFor(fontIndex)].getHeight();
                iconHeights[j] = iconHeights[j] + (iconHeights[j] >> 1);
            }
        } else if (j == 2) {
            // The fallback cell is square, the smaller screen side over twice cellsPerRow. For
            // example, 240 with 8 per row gives 15.
            int i2 = screenWidth < screenHeight ? screenWidth : screenHeight;

            iconWidths[j] = (i2 / (cellsPerRow << 1));

            iconHeights[j] = iconWidths[j];
        } else if (j == 7) {
            iconWidths[j] = fonts[fontIndex].stringWidth(strings[15][0]) + (padding << 1);

            iconHeights[j] = fonts[fontIndex].getHeight() + (padding << 1);

        } else if (j == 5) {
            iconHeights[j] = (fonts[defaultPalette].getHeight() << 1);

        }

        switch (j) {
            case 0:
                if (iconImages[j] != null) {

                    iconWidth2 = iconImages[j].getWidth() / 3;

                    iconHeight2 = iconImages[j].getHeight();

                } else if (iconHeight2 == 0) {

                    iconHeight2 = fonts[fontIndexFor(fontIndex)].getHeight();

                    iconHeight2 = iconHeight2 + (iconHeight2 >> 1);

                }
                break;
            case 2:
                if (iconImages[j] != null) {

                    cellWidthPx = iconImages[j].getWidth() >> 1;
                    cellHeightPx = iconImages[j].getHeight();

                } else {

                    int w = screenWidth < screenHeight ? screenWidth : screenHeight;

                    cellWidthPx = w / (cellsPerRow << 1);

                    cellHeightPx = cellWidthPx;

                }
                break;
            case 4:
                if (iconImages[j] != null) {

                    slotWidth = iconImages[j].getWidth() >> 1;

                    slotHeight = iconImages[j].getHeight();

                }
                break;
            case 5:
                if (iconImages[j] != null) {
                    sprite5Width = iconImages[j].getWidth() / 3;
                    menuMinHeight = iconImages[j].getHeight();
                } else {

                    menuMinHeight = (fonts[defaultPalette].getHeight() << 1);
                }
                break;
            case 7:

                if (iconImages[j] != null) {

                    buttonWidth2 = iconImages[j].getWidth() >> 1;

                    buttonHeight2 = iconImages[j].getHeight();

                } else {

                    buttonWidth2 = (fonts[fontIndex].stringWidth(strings[15][0])) + padding;

                    buttonHeight2 = (fonts[fontIndex].getHeight()) + padding;

                }
                break;
            case 8:
                if (iconImages[j] != null) {

                    iconWidth = iconImages[j].getWidth() >> 1;

                    iconHeight = iconImages[j].getHeight();

                }
                break;
            case 9:
                if (iconImages[j] != null) {

                    sprite9Width = iconImages[j].getWidth() / 10;

                    sprite9Height = iconImages[j].getHeight();

                }
                break;
            case 11:

                if (iconImages[j] != null) {

                    bulletWidth = iconImages[j].getWidth() / 3;

                    bulletHeight = iconImages[j].getHeight();

                    // With an image present, the fallback sizing below is skipped.
                    break;

                }
                // without an image, size the box to the widest label, capped at 3/4 of the smaller screen side
                int i81 = 0;

                for (int l = 0; l < strings[10].length; l++) {

                    int rx = fonts[defaultPalette].stringWidth(strings[10][l]);

                    if (i81 < rx) {

                        i81 = rx;

                    }
                }
                int ne = screenWidth < screenHeight ? screenWidth : screenHeight;

                int maxSize = ne - (ne >> 2);

                if (i81 > maxSize) {

                    i81 = maxSize;

                }
                int i9 = fonts[defaultPalette].stringWidth("0") >> 1;

                bulletWidth = i81 + (i9 << 1);

                bulletHeight = fonts[defaultPalette].getHeight() + (i9 << 1);

                break;
        }
    }

    private static void loadLoadingImages() {

        loadImages = new Image[2];

        for (int i2 = 0; i2 < 2; i2++) {

            try {
                loadImages[i2] = ResourceLoader.loadImage("load" + (i2 == 0 ? "" : "2"));
            } catch (OutOfMemoryError ce) {
            }

            if (loadImages[i2] != null) {

                // Both loading images are taken to hold 3 frames across. When both load, the
                // second one's size wins. Only OutOfMemoryError is caught here.
                loadWidth = loadImages[i2].getWidth() / 3;
                loadHeight = loadImages[i2].getHeight();

            }

        }

    }

    private static void loadLock() {

        try {
            lockImage = ResourceLoader.loadImage("lock");
        } catch (Exception ex) {
            return;
        } catch (OutOfMemoryError error) {
        }

    }

    private static void loadLevelTiles() {

        // If the map image already matches the screen size exactly, the tiles are not loaded at
        // all.
        if (mapImage != null && mapImage.getWidth() == screenWidth && mapImage.getHeight() == screenHeight) {
            return;
        }

        levelTileImages = new Image[2];

        for (int i = 0; i < 2; i++) {

            try {
                try {
                    levelTileImages[i] = ResourceLoader.loadRawImage("l0_" + (i + 1));
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError error) {
                // When memory runs out, the whole tile array is dropped, not just the failed slot.
                levelTileImages = null;
                return;
            }

        }
    }

    private static void loadMap() {

        try {
            try {
                mapImage = ResourceLoader.loadRawImage("map");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError error) {
        }

        if (mapImage != null) {

            try {
                mapImage = copyImage(mapImage);
            } catch (OutOfMemoryError err) {
            }
        }


    }

    /**
     * Level record layout: byte 0 is the side length N of a square N×N grid, then N*N cell bytes
     * row by row, then one byte for bottomPad. The record is therefore N*N+2 bytes long. For
     * example, N=5 needs 27 bytes.
     */
    private static void parseLevel(byte[] ths) {
        int r = 0;
        int s = 0;
        r++;
        levelCols = colsCount = ths[s];

        grid = new int[levelCols][colsCount];

        cursor = new int[2];

        cursorOrigin = new int[2];

        for (int i = 0; i < levelCols; i++) {
            for (int j = 0; j < colsCount; j++) {
                // the high bit marks the cursor's start cell
                if ((ths[r] & (byte) 128) != 0) {

                    // This writes into the caller's array. loadLevel passes dr, a fresh copy, so
                    // the archive bytes in dq are not changed.
                    ths[r] = ths[r] &= 127;

                    // cursor holds {column, row}. cursorOrigin's y is the row times tileSize2. For
                    // example, row 3 with tileSize2 16 gives 48.
                    cursor[0] = j;
                    cursor[1] = i;
                    cursorOrigin[0] = 0;
                    cursorOrigin[1] = i * tileSize2;
                }
                int value = ths[r++];
                grid[i][j] = value;
            }
        }

        bottomPad = ths[r];
    }

    private static void loadFon() {

        // Loaded once. reloadResources clears fonImage to force a fresh load on the next call.
        if (fonImage != null) {
            return;
        }
        String k = "fon";

        try {
            try {
                try {
                    fonImage = ResourceLoader.loadRawImage(k);
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError error) {
            }
            try {
                fonImage = copyImage(fonImage);

            } catch (OutOfMemoryError oce) {
            }
        } catch (OutOfMemoryError oce) {
            fonImage = null;

        }


    }

    private static void loadNlImage() {

        try {
            try {
                nlImage = ResourceLoader.loadImage("nl");
            } catch (Exception ex) {
            }
        } catch (OutOfMemoryError error) {
        }
        if (nlImage != null) {
            nlImageHeight = nlImage.getHeight();
            // nlOffset is derived from softKeyHeight, so loadSoft must run first for it to be
            // nonzero.
            nlOffset = toFixedPoint(softKeyHeight << 1);
        }
    }

    private static void loadFrameImages() {

        frameImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            try {
                try {
                    frameImages[i] = ResourceLoader.loadAlphaImage("/or_f" + i + ".png", "/or_f" + i + "_a.png");
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError error) {
                // Dropping the array makes the remaining iterations throw inside the inner try, so
                // nothing more loads. frameHeight only grows and keeps the tallest frame seen,
                // even across calls.
                frameImages = null;
            }
            if (frameImages != null && frameImages[i] != null && frameHeight < frameImages[i].getHeight()) {
                frameHeight = frameImages[i].getHeight();
            }
        }
        // This is computed even when no frame loaded, from whatever frameHeight already holds.
        frameOffset = toFixedPoint(frameHeight);
        frameMargin = 20;
    }

    private static void configureDeviceProfile() {

        // deviceInfo[1] selects one of profiles 0–4, and unknown values use profile 3. A 320×240
        // screen forces profile 2 regardless of that value.
        switch (deviceInfo[1]) {
            case 10:
                deviceProfile = 0;
                break;
            case 26:
                deviceProfile = 1;
                break;
            case 37:
                deviceProfile = 2;
                break;
            case 48:
                deviceProfile = 3;
                break;
            case 126:
                deviceProfile = 4;
                break;
            default:
                deviceProfile = 3;
                break;
        }
        if (screenWidth == 320 && screenHeight == 240) {
            deviceProfile = 2;
        }
        ResourceLoader.releaseMemory();
        // Per-profile spacing values. Only profiles 0–4 are set, so the fields keep earlier values
        // for any other number.
        switch (deviceProfile) {
            case 0:
                padding = 8;
                messageBarHeight = 1;
                profileOffsetLarge = -2;
                profileOffsetSmall = -1;
                profileStep = 1;
                profileScale = 1;
                break;
            case 1:
                padding = 10;
                messageBarHeight = 1;
                profileOffsetLarge = -2;
                profileOffsetSmall = -1;
                profileStep = 1;
                profileScale = 1;
                break;
            case 2:
                padding = 30;
                messageBarHeight = 1;
                profileOffsetLarge = -2;
                profileOffsetSmall = -2;
                profileStep = 2;
                profileScale = 1;
                break;
            case 3:
                padding = 45;
                messageBarHeight = 2;
                profileOffsetLarge = -7;
                profileOffsetSmall = -2;
                profileStep = 3;
                profileScale = 2;
                break;
            case 4:
                padding = 150;
                messageBarHeight = 2;
                profileOffsetLarge = -7;
                profileOffsetSmall = -2;
                profileStep = 8;
                profileScale = 2;
                break;
        }
    }

    private static void loadRecruitImages() {

        if (recruitImages == null) {
            recruitImages = new Image[recruitImageCount];
        }
        // image groups; a missing image in the first or last group drops that whole group
        int[][] groups = {{0, 2, 4}, {8, 7, 10, 6, 9}, {1, 3, 5}};
        recruitImagesMissing = false;
        for (int g = 0; g < groups.length; g++) {
            for (int k = 0; k < groups[g].length; k++) {
                int index = groups[g][k];
                try {
                    try {
                        recruitImages[index] = ResourceLoader.loadAlphaImage("/recrute" + index + ".png",
                                "/recrute" + index + "_a.png");
                    } catch (Exception ex) {
                    }
                } catch (OutOfMemoryError error) {
                }
                // A missing image in the first or last group clears every image of that group,
                // including ones loaded earlier, and skips the rest of it. Only a gap in the first
                // group sets recruitImagesMissing. Gaps in the middle group are tolerated one by
                // one.
                if (recruitImages[index] == null && (g == 0 || g == 2)) {
                    if (g == 0) {
                        recruitImagesMissing = true;
                    }
                    for (int n = 0; n < groups[g].length; n++) {
                        recruitImages[groups[g][n]] = null;
                    }
                    break;
                }
                // Only indices below 6, meaning the first and last groups, feed
                // recruitImageHeight. It only ever grows and is never reset here.
                if (recruitImages[index] != null && index < 6) {
                    int height = recruitImages[index].getHeight();
                    if (recruitImageHeight < height) {
                        recruitImageHeight = height;
                    }
                }
                if (index == 8 && recruitImages[index] != null) {
                    try {
                        recruitImages[index] = copyImage(recruitImages[index]);
                    } catch (OutOfMemoryError error) {
                    }
                    if (recruitImages[index] != null) {
                        // Image 8 is a 3×3 frame sheet. For example, 96×96 gives 32×32 frames.
                        recruitFrameWidth = recruitImages[index].getWidth() / 3;
                        recruitFrameHeight = recruitImages[index].getHeight() / 3;
                    }
                }
            }
        }
    }

    private static void loadScrollImages() {

        try {
            scrollImage = ResourceLoader.loadImage("scroll");
        } catch (OutOfMemoryError error) {
        }
        if (scrollImage != null) {
            scrollWidth = scrollImage.getWidth();
            // The scroll image stacks 3 frames vertically.
            scrollFrameHeight = scrollImage.getHeight() / 3;
        }
        try {
            sliderImage = ResourceLoader.loadImage("begunok");
        } catch (OutOfMemoryError error) {
        }
        if (sliderImage != null) {
            sliderHeight = sliderImage.getHeight();
        }
    }

    private static void loadSoft() {

        try {
            try {
                softKeyImage = ResourceLoader.loadAlphaImage("/soft0.png", "/soft0_a.png");
            } catch (Exception ex) {
            }
        } catch (OutOfMemoryError error) {
        }
        if (softKeyImage != null) {
            // The soft-key strip holds softKeyFrameCount frames. The alternate image is tried only
            // after the primary loads.
            softKeyWidth = softKeyImage.getWidth() / softKeyFrameCount;
            softKeyHeight = softKeyImage.getHeight();
            try {
                softKeyImageAlt = ResourceLoader.loadAlphaImage("/soft1.png", "/soft1_a.png");
            } catch (Exception ex) {
                return;
            } catch (OutOfMemoryError error) {
            }
        }
    }

    private static void loadFrameBackground(boolean withFrames) {

        // The background is loaded once. The frame images are reloaded on every call with
        // withFrames set.
        if (frameBackgroundImage == null) {
            try {
                try {
                    frameBackgroundImage = ResourceLoader.loadRawImage(ResourceLoader.decodeString(frameNameCodes));
                } catch (Exception ex) {
                }
                try {
                    frameBackgroundImage = copyImage(frameBackgroundImage);
                } catch (OutOfMemoryError error) {
                }
            } catch (OutOfMemoryError error) {
                frameBackgroundImage = null;
            }
        }
        if (withFrames) {
            loadFrameImages();
        }
    }

}
