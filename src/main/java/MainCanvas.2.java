import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends BaseCanvas implements Runnable {
    public static int[][] cellData;
    public static int tileSize;
    public static boolean started;
    public static boolean useScreenOffset;
    public static boolean soundBlocked;
    public static byte titleFontIndex;
    public static byte mainFontIndex;
    public static byte smallFontIndex;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static int[][] grid;
    public static int boardSize;
    public static int stepCounter;
    public static boolean inMenu;
    public static boolean firstRun = true;
    public static boolean showHints;
    public static boolean levelLoaded;
    public static boolean[][] marked;
    public static int[][] startLayouts;
    public static int[][] targetLayouts;
    public static final int[] tileColors;
    public static final int[] frameDelays;
    public static final int[] packSizes;
    public static int packType;
    public static int[] customLevelCounts;
    public static int[] packLevelCounts;
    public static int firstLockedIndex;
    public static int scoreValue;
    public static boolean pointerActive;
    public static int[][] pathTable;
    public static int[] regularPacks;
    public static int[] bonusValues;
    public static int menuIndex;
    public static int bestScore;
    public static int timerValue;
    public static boolean confirmMode;
    public static boolean loading;
    public static boolean skipToCustom;
    public static boolean skipToPacks;
    public static boolean menuScrollable;
    public static boolean streamSound;
    public static boolean backPressed;
    public static boolean confirmed;
    public static boolean customMode;
    public static boolean packChosen;
    public static boolean swipeEnabled;
    public static boolean feedbackGiven;
    public static boolean dialogOpen;
    public static boolean helpShown;
    public static boolean rotated;
    public static Image titleImage;
    public static Image backgroundImage;
    public static Image[] digitImages;
    public static int offsetLeft;
    public static int offsetTop;
    public static int offsetRight;
    public static int offsetBottom;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int spacingX;
    public static int spacingY;
    public static int frameX;
    public static int frameY;
    public static int frameWidth;
    public static int frameHeight;
    public static int iconX;
    public static int iconY;
    public static int iconWidth;
    public static int iconHeight;
    public static int labelX;
    public static int labelY;
    public static int labelWidth;
    public static int labelHeight;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int[] digitWidths;
    public static int hintIndex;
    public static int customPackIndex;
    public static int levelIndex;
    public static int packIndex;
    public static int historyPos;
    public static Image bubbleImage;
    public static int selectedTile;
    public static int blankX;
    public static int blankY;
    public static int padding;
    public static boolean randomLevel;
    public static int deadZone;
    public static BitmapFont[] fonts;
    public static boolean landscape;
    public static int footerHeight;
    private static int screenHeight;
    public static int moveCount;
    public static int pendingKey;
    public static int soundCount;
    public static int lastX;
    public static int[] lastMove;
    public int[] splashData = {1818492928};
    public static int panelHeight;
    public static boolean isCentered;
    public static int textHeight;
    public static int scrollPos;
    public static int panelWidth;
    public static int panelInnerHeight;
    public static int textWidth;
    public static int textX;
    public static int textY;
    public static int panelX;
    public static int panelY;
    public Image logoImage;
    public static int scrollMax;
    public static int scrollMin;
    public int splashTarget;
    public int splashStep;
    public int progressValue;
    public int splashFrame;
    public static int boardCols;
    public static int boardRows;
    public static int rowCenterX;
    public static Image[] iconImages;
    public static int rowWidth;
    public static boolean hidden;
    public static int musicTrack;
    public static boolean cancelTouch;
    public static int historyEnd;
    public static Image[] buttonImages;
    public static byte screenState;
    public static byte savedState;
    public static boolean pointerSeen;
    public static boolean wasPressed;
    public static boolean wasReleased;
    public static int minButtonHeight;
    public static boolean releasePending;
    public static int slideDirection;
    public static int slideReturn;
    public static int slideSpeed;
    public static int slideProgress;
    public static int slideDistance;
    public static int dragDelta;
    public static int inertia;
    public static int thumbY;
    public static int thumbHeight;
    public static int trackHeight;
    public static int trackTop;
    public static int levelsPerPage;
    public static int pageSelection;
    public static int arrowHeight;
    public static boolean packMenuRequested;
    public static int page;
    public static int pageCount;
    public static int arrowWidth;
    public static int arrowY;
    public static int scrollOffset;
    public static Image cursorImage;
    public static Image cursorImageAlt;
    public static int bottomMargin;
    public static boolean reverseOnTap;
    public static int interruptState;
    public static int[] tileSizes;
    public static int[][][] history;
    public static String[][] strings;
    public static boolean[] levelsDone;
    public static int scrollIndex;
    public static int scrollCount;
    public static long pressTime;
    public static long releaseTime;
    public static long lastTickStart;
    public static long sleepEnd;
    public int flyPhoneState;
    public static int offsetX;
    public static int offsetY;
    public int alphaSupport = -1;
    public static boolean vibrateMedium;
    public static boolean vibrateTap;
    public static boolean vibrateEdge;
    public static boolean vibrateLong;
    public static boolean vibrationEnabled;
    public static int[][] menuTable;
    public static int listHeight;
    public static int listScroll;
    public static int listAreaHeight;
    public static int currentNode;
    public static int menuSelection;
    public static int visibleCount;
    public static int visibleRows;
    public static int itemSpacing;
    public static int itemHeight;
    public static int menuFontIndex;
    public static String[] menuStrings;
    public static int menuTitleId;
    public static int listHalfWidth;
    public static int listX;
    public static int listTop;
    public static int listAreaTop;
    private static int screenWidth;
    public static int textPad;
    public static int mouseX;
    public static int pressX;
    public static int mouseY;
    public static int pressY;

    // Shows the splash logo while a progress value climbs to a quarter of the screen width.
    private void runSplashProgress() {
        progressValue = 0;
        splashFrame = 0;
        splashTarget = screenWidth >> 2;
        // The target is reached in about 40 steps of fixed-point progress. For example, a 240-wide
        // screen gives a target of 60.
        splashStep = toFixed(splashTarget) / 40;

        try {
            logoImage = Utils.createImage(Utils.decodeString(splashData));
        } catch (Exception ignored) {
        }

        long last = System.currentTimeMillis();
        long now = last;

        while (fromFixed(progressValue) < splashTarget) {
            runState(splashFrame);
            refreshRender();

            try {
                Thread.sleep(7);
            } catch (Exception ignored) {
            }

            progressValue += splashStep;
            splashFrame++;

            now = System.currentTimeMillis();
            // Tops each frame up to about 100 ms, so the splash lasts roughly four seconds.
            if (now - last < 100) {
                try {
                    Thread.sleep(100 - (now - last));
                } catch (Exception ignored) {
                }
            }
            last = now;
        }

        // Leaves progress at full width and drops the logo image once the splash ends.
        progressValue = toFixed(screenWidth);
        logoImage = null;
    }

    private void refreshRender() {
        // While hidden, nothing is painted; the short sleep keeps loops that call this from
        // spinning.
        if (hidden) {
            try {
                Thread.sleep(33);
            } catch (Exception ignored) {
            }
            return;
        }

        flushVibration();
        landscape = screenWidth > screenHeight;
        repaint();
        // Painting is forced to finish before the caller continues its loop.
        serviceRepaints();

        try {
            Thread.sleep(1);
        } catch (Exception ignored) {
        }
    }

    private static boolean containsSequence(String s, String seq, boolean ignoreCase) {
        if (s == null || seq == null) {
            return false;
        }
        if (s.length() < seq.length()) {
            return false;
        }

        int idx = 0;
        for (int i = 0; i < s.length() && idx < seq.length(); i++) {
            if (charsEqual(s.charAt(i), seq.charAt(idx), ignoreCase)) {
                idx++;
                if (idx >= seq.length()) {
                    return true;
                }
            } else {
                // restart the match one character after where it began
                i -= idx;
                idx = 0;
            }
        }
        return false;
    }

    // Swipe paging with arrow areas at both screen edges.
    private static void applyScrollFling() {
        if (!swipeEnabled) {
            return;
        }

        // One cell is a sixteenth of the screen width, for example 15 px on a 240-wide screen. A
        // drag of one cell starts a slide.
        int cell = screenWidth >> 4;
        boolean handled = false;

        if (slideProgress == 0 && slideReturn == 0) {
            int edge = arrowWidth;

            if (pressedIn(0, arrowY, edge, arrowHeight)) {
                handled = true;
                // An arrow press acts like a full one-cell drag, so it always triggers a slide.
                dragDelta = -cell;
                lastX = mouseX;
            }

            if (pressedIn(screenWidth - edge, arrowY, edge, arrowHeight)) {
                handled = true;
                dragDelta = cell;
                lastX = mouseX;
            }

            if (!handled) {
                if (inRect(0, 0, screenWidth, screenHeight - bottomMargin)) {
                    dragDelta = mouseX - pressX;
                }

                if (wasReleased) {
                    inertia = toFixed(dragDelta);
                    dragDelta = 0;
                }

                if (inertia != 0) {
                    // Inertia loses a quarter each frame and is zeroed once it falls inside
                    // deadZone.
                    inertia -= shiftRightSigned(inertia, 2);
                    if (inertia > -deadZone && inertia < deadZone) {
                        inertia = 0;
                    }
                }
            }
        }

        if (slideReturn > 0) {
            slideReturn -= slideSpeed;
            if (slideReturn < 0) {
                slideReturn = 0;
                slideDirection = 0;
            }
        }

        if (slideProgress > 0) {
            slideProgress += slideSpeed;
            // Once the slide covers slideDistance, the page changes and slideReturn counts back
            // down by the same speed.
            if (slideProgress >= slideDistance) {
                slideReturn = slideDistance;
                slideProgress = 0;
                page += slideDirection;
                clampScroll();
            }
        }

        int step = cell << 1;
        if (Utils.abs(dragDelta) >= cell) {
            // Dragging left (a negative delta) moves to the next page.
            slideDirection = (dragDelta < 0) ? 1 : -1;

            if (page + slideDirection >= 0 && page + slideDirection < pageCount) {
                // Slide speed follows the finger's movement since the last frame, but never less
                // than two cells per frame.
                slideSpeed = Utils.abs(mouseX - lastX);
                if (slideSpeed < step) {
                    slideSpeed = step;
                }
                slideProgress = Utils.abs(dragDelta);
                dragDelta = 0;
            } else if (handled) {
                // At the first or last page, an arrow press gives edge feedback instead of
                // sliding.
                vibrateEdge = true;
            }
        }

        lastX = mouseX;
    }

    private static void loadGameScreen() {
        // State 5 and the loading flag cover the whole load. Each step advances the progress bar
        // once.
        loading = true;
        screenState = 5;

        showMessage(6, 0, screenHeight - footerHeight, screenWidth, footerHeight, strings[0][6]);
        advanceProgress(1);

        loadTiles(8, true);
        advanceProgress(1);

        loadSprites(8);
        advanceProgress(1);

        loadBackground(customMode ? 3 : 0);
        advanceProgress(1);

        loadFonts();
        advanceProgress(1);

        loadSoftKeys();
        computeLayout();
        loadCursor(0);
        advanceProgress(1);

        screenState = 8;
        finishLoad();
        loading = false;
    }

    private static void showConfirmDialog() {
        // Confirm mode drops the button row and records the answer in confirmed.
        confirmMode = true;
        showStringDialog(17);
        confirmMode = false;
    }

    private static void collectRegularPacks() {
        // Packs 0..9 minus the special ones, kept in order.
        int[] tmp = new int[10];
        int count = 0;

        for (int i = 0; i < 10; i++) {
            if (!isSpecialPack(i)) {
                tmp[count++] = i;
            }
        }

        regularPacks = new int[count];
        System.arraycopy(tmp, 0, regularPacks, 0, count);
    }

    public static int fallbackFont(int index) {
        // The title and small fonts fall back to the main font when they are not loaded.
        if (index == titleFontIndex || index == smallFontIndex) {
            if (fonts[index] == null) {
                index = mainFontIndex;
            }
        }
        return index;
    }

    private static void updateFirstLocked() {
        int i = 0;
        while (i < levelsDone.length && levelsDone[i]) i++;
        // Stores one past the first unfinished level. For example, {true, true, false} gives 3,
        // and all done gives length + 1.
        firstLockedIndex = i + 1;
    }

    private static void updateScrollThumb() {
        thumbY = trackTop;
        if (scrollMax - scrollMin != 0) {
            // scrollPos carries 8 fractional bits. Example: range 0..100, track 200, thumb 40 and
            // position 50 give trackTop + 80. A zero range leaves the thumb at the top.
            thumbY += ((scrollPos >> 8) - scrollMin) * (trackHeight - thumbHeight) / (scrollMax - scrollMin);
        }
    }

    private static void setVolume(int level) {
        SoundPlayer.volume = level;
        SoundPlayer.applyVolume();
    }

    private static void setupBoardSize() {
        int sizeIndex;
        if (isSpecialPack(packIndex)) {
            packType = 1;
            // Pack 8 uses a 4x4 board and other special packs 3x3; both always start at level 0.
            // Regular packs use 6.
            boardSize = packIndex == 8 ? 4 : 3;
            sizeIndex = boardSize - 1;
            levelIndex = 0;
        } else {
            packType = 0;
            boardSize = 6;
            sizeIndex = 1;
        }
        tileSize = tileSizes[sizeIndex];
    }

    public final void showNotify() {
        hidden = false;
        // Interrupt state 1 moves to 2 when the canvas becomes visible again.
        if (interruptState == 1) {
            interruptState++;
        }

        super.showNotify();
    }

    private static void playEffect(int index) {
        // Indices below soundCount are effects; index soundCount is the music, played by
        // playMusic.
        if (index >= soundCount || streamSound) {
            return;
        }
        playSound(index, false);
    }

    private static void stopSound() {
        SoundPlayer.stop();
    }

    private static void playMusic() {
        if (hidden || interruptState != 0) {
            return;
        }
        playSound(soundCount, true);
    }

    private static void releaseSound() {
        SoundPlayer.release();
    }

    private static void startStreamSound() {
        if (hidden || interruptState != 0 || soundBlocked) {
            return;
        }

        // The player is attached on first use, and its players are created only once.
        if (streamSound) {
            if (SoundPlayer.owner == null) {
                SoundPlayer.attach(NET_Lizard.canvas);

                if (SoundPlayer.players == null) {
                    SoundPlayer.createPlayers();
                }
            }

            if (!hidden) {
                SoundPlayer.play(musicTrack);
            }
        }
    }

    private static void playEffectIfAny(int index) {
        if (index >= 0) {
            playEffect(index);
        }
    }

    private static void runMainFlow() {
        runMainMenu();
        if (skipToPacks) {
            runPackFlow();
            return;
        }
        if (skipToCustom) {
            startCustomGame();
            return;
        }
        runLevelFlow();
    }

    private static void runLevelFlow() {
        if (randomLevel) {
            int min, max;

            if (customMode) {
                // A random level comes from the upper half of the pack. For example, 30 levels
                // gives the range 15..29.
                min = customLevelCounts[customPackIndex] >> 1;
                max = customLevelCounts[customPackIndex] - 1;
            } else {
                int count = regularPacks.length;
                packIndex = regularPacks[Utils.random(0, count - 1)];
                min = packLevelCounts[packIndex] >> 1;
                max = packLevelCounts[packIndex] - 1;
            }

            levelIndex = Utils.random(min, max);
            startLevel();
            return;
        }

        backPressed = false;
        // Special packs skip level selection.
        if (!customMode && isSpecialPack(packIndex)) {
            startLevel();
            return;
        }

        runLevelSelect();

        if (backPressed) {
            if (!customMode) {
                runMainFlow();
                return;
            }
            startCustomGame();
        } else if (packMenuRequested) {
            runPackFlow();
        } else {
            // Example: page 2 with 12 levels per page and selection 3 gives level 27.
            levelIndex = pageSelection + levelsPerPage * page;
            startLevel();
        }
    }

    private static void runPackFlow() {
        runPackSelect();
        if (packChosen) {
            runLevelFlow();
        } else {
            runPackOptionsFlow();
        }
    }

    // Modal text dialog; blocks until a soft key or the centre key closes it.
    private static void showStringDialog(int idx) {
        savedState = screenState;
        screenState = 6;
        dialogOpen = true;

        loadTiles(6, false);
        loadSprites(6);

        int count = strings[idx].length;
        String text = "";
        for (int i = 0; i < count; i++) {
            // Lines are joined with CRLF.
            text += ((i == 0) ? "" : "\r\n") + strings[idx][i];
        }

        // The inner padding is the width of "0" on each side.
        textPad = fonts[mainFontIndex].stringWidth("0");
        panelWidth = screenWidth - padding;
        textWidth = panelWidth - (textPad << 1);
        isCentered = true;

        loadText(text, false);
        layoutText();

        panelInnerHeight = textHeight;
        panelHeight = panelInnerHeight + (textPad << 1);

        // Plain dialogs reserve a button row at least minButtonHeight tall; confirm dialogs do
        // not.
        if (!confirmMode) {
            int bh = fonts[titleFontIndex].getHeight();
            if (bh < minButtonHeight) {
                bh = minButtonHeight;
            }
            panelHeight += bh + textPad;
        }

        panelX = (screenWidth - panelWidth) >> 1;
        panelY = (screenHeight - panelHeight) >> 1;

        textX = panelX + textPad;
        textY = panelY + textPad;

        // Polls every 50 ms. The loop ends as soon as anything moves screenState away from 6, and
        // the previous state is then restored.
        while (screenState == 6) {
            try {
                NET_Lizard.canvas.refreshRender();

                switch (pendingKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        screenState = 0;
                        if (confirmMode) {
                            // Key -7 answers no; -6, -5 and 53 answer yes.
                            confirmed = (pendingKey != -7);
                        }
                        pendingKey = 0;
                        break;
                    default:
                        break;
                }

                Thread.sleep(50);
            } catch (Exception ignored) {
            }
        }

        dialogOpen = false;
        screenState = savedState;
    }

    private static void runPackOptionsFlow() {
        runPackOptions();
        runPackFlow();
    }

    private static int wrapIndex(int i) {
        // Wraps by a single step only, which is enough because callers move the index by one at a
        // time.
        if (i < 0) {
            i = 99;
        } else if (i >= 100) {
            i = 0;
        }
        return i;
    }

    // Undo history is a ring buffer of 100 board snapshots.
    private static void pushHistory() {
        if (grid != null) {
            if (history == null) {
                history = new int[100][boardRows][boardCols];
            }
            for (int i = 0; i < boardRows; i++) {
                System.arraycopy(grid[i], 0, history[historyPos][i], 0, grid[i].length);
            }
        }

        historyPos = wrapIndex(++historyPos);
        // When the write position catches up with the oldest entry, the oldest is dropped, so at
        // most 99 undo steps are kept.
        if (historyPos == historyEnd) {
            historyEnd = wrapIndex(++historyEnd);
        }
    }

    private static void recordMove(int tile, int dx, int dy) {
        // Repeating the same tile and direction neither counts a move nor pushes history, so
        // consecutive identical moves form one undo step.
        if (lastMove[0] != tile || lastMove[1] != dx || lastMove[2] != dy) {
            playEffectIfAny(1);
            moveCount++;
            pushHistory();
        }

        lastMove[0] = tile;
        lastMove[1] = dx;
        lastMove[2] = dy;

        // The snapshot is pushed before the tile moves, so undo returns to the board as it was
        // before this move.
        moveTile(tile, dx, dy);
    }

    private static void popHistory() {
        selectedTile = 0;
        // Nothing to undo: plays sound 6 and leaves the board unchanged.
        if (historyPos == historyEnd) {
            playEffectIfAny(6);
            return;
        }

        historyPos = wrapIndex(--historyPos);
        if (grid != null) {
            for (int i = 0; i < boardRows; i++) {
                System.arraycopy(history[historyPos][i], 0, grid[i], 0, grid[i].length);
            }
        }

        // Clearing the last move makes the next move always count and push a snapshot.
        lastMove[0] = lastMove[1] = lastMove[2] = 0;
        layoutBoard(false);
    }

    private static void applyListFling() {
        if (!swipeEnabled) {
            return;
        }

        int cell = screenWidth >> 4;

        if (slideProgress == 0 && slideReturn == 0) {
            if (inRect(0, 0, screenWidth, screenHeight - bottomMargin)) {
                dragDelta = mouseX - pressX;
            }

            if (wasReleased) {
                inertia = toFixed(dragDelta);
                dragDelta = 0;
            }

            if (inertia != 0) {
                inertia -= shiftRightSigned(inertia, 2);
                if (inertia > -deadZone && inertia < deadZone) {
                    inertia = 0;
                }
            }
        }

        if (slideReturn > 0) {
            slideReturn -= slideSpeed;
            if (slideReturn < 0) {
                slideReturn = 0;
                slideDirection = 0;
            }
        }

        if (slideProgress > 0) {
            slideProgress += slideSpeed;
            if (slideProgress >= slideDistance) {
                slideReturn = slideDistance;
                slideProgress = 0;
                scrollIndex += slideDirection;
            }
        }

        int step = cell << 1;
        if (Utils.abs(dragDelta) >= cell) {
            slideDirection = (dragDelta < 0) ? 1 : -1;

            // Works like the page swipe but changes scrollIndex, has no arrow areas and no clamp.
            if (scrollIndex + slideDirection >= 0 && scrollIndex + slideDirection < scrollCount) {
                slideSpeed = Utils.abs(mouseX - lastX);
                if (slideSpeed < step) {
                    slideSpeed = step;
                }
                slideProgress = Utils.abs(dragDelta);
                dragDelta = 0;
            }
        }

        lastX = mouseX;
    }

    private static void loadMenuScreen() {
        // Returning from state 10 reuses the loaded menu without reloading it.
        if (savedState == 10) {
            savedState = 0;
            screenState = 9;
            return;
        }

        // Game images are released before the menu assets load.
        buttonImages = null;
        iconImages = null;
        cursorImageAlt = null;
        cursorImage = null;
        bubbleImage = null;
        backgroundImage = null;

        releaseTiles();

        loading = true;
        screenState = 5;

        showMessage(9, 0, screenHeight - footerHeight, screenWidth, footerHeight, strings[0][6]);
        advanceProgress(1);

        loadMenuImages();
        advanceProgress(1);

        loadBackground(1);
        advanceProgress(1);

        loadBg2();
        advanceProgress(1);

        loadFonts();
        advanceProgress(1);

        loadCursor(1);
        advanceProgress(1);

        loadSprites(9);
        advanceProgress(1);

        loadDigits();
        advanceProgress(1);

        loadSoftKeys();
        loadLock();
        advanceProgress(1);

        screenState = 9;
        finishLoad();
        loading = false;
    }

    // Draws a half-transparent pixel over white and checks that the result is blended.
    private boolean supportsAlpha() {
        // A negative alphaSupport means not yet tested.
        if (alphaSupport < 0) {
            alphaSupport = 0;
            try {
                Image im = Image.createImage(1, 1);
                Graphics handle = im.getGraphics();
                handle.setColor(0xFFFFFF);
                handle.fillRect(0, 0, 1, 1);
                BaseCanvas.fillRectAlpha(handle, 0, 0, 1, 1, 0, 0x7F);

                int[] rgb = new int[1];
                im.getRGB(rgb, 0, 1, 0, 0, 1, 1);

                // Half-transparent black over white should give a channel near 0x80. A value in
                // 0x61..0x9F counts as real blending.
                int i = rgb[0] & 0xFF;
                if (i > 0x60 && i < 0xA0) {
                    alphaSupport = 1;
                }

                // Blending must also be backed by more than two display alpha levels. The result
                // is cached, and any exception reads as unsupported.
                if (alphaSupport > 0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
                    alphaSupport = 1;
                } else {
                    alphaSupport = 0;
                }
            } catch (Exception ignored) {
                alphaSupport = 0;
            }
        }

        return alphaSupport > 0;
    }

    private boolean isFlyPhone() {
        // A negative flyPhoneState means not yet checked. The checked string is a fixed literal.
        if (flyPhoneState < 0) {
            flyPhoneState = 0;
            if (containsSequence("Nokia_S40.2_240x320", "Fly", false)) {
                flyPhoneState = 1;
            }
        }
        return flyPhoneState > 0;
    }

    public final static boolean inRect(int x, int y, int w, int h) {
        // The rectangle is half-open: x..x+w-1 and y..y+h-1.
        return pointerActive && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    // True when a short tap both started and ended inside the rectangle.
    public final static boolean wasTapped(int x, int y, int w, int h) {
        // A tap allows at most 10 px of movement on each axis and at most 410 ms between press and
        // release.
        return wasReleased &&
                pressX >= x && pressX < x + w && pressY >= y && pressY < y + h &&
                mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h &&
                Math.abs(mouseX - pressX) <= 10 && Math.abs(mouseY - pressY) <= 10 &&
                releaseTime - pressTime <= 410;
    }

    public final static boolean pressedIn(int x, int y, int w, int h) {
        // Tests the press position, not the current one, so dragging out of the area still counts.
        return pointerActive && wasPressed && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h;
    }

    private boolean supportsPointer() {
        try {
            // Any failure, including errors, reads as no pointer support.
            return hasPointerEvents();
        } catch (Exception ignored) {
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void markTime() {
        lastTickStart = System.currentTimeMillis();
    }

    private static void sleepTo(long target) {
        try {
            Thread.sleep(7);
        } catch (Exception ignored) {
        }

        sleepEnd = System.currentTimeMillis();
        // Sleeps at least 7 ms, then tops up so ticks are target ms apart. For example, with
        // target 50 and 30 ms elapsed, it sleeps 20 ms more.
        if (sleepEnd - lastTickStart < target) {
            try {
                Thread.sleep(target - sleepEnd + lastTickStart);
            } catch (Exception ignored) {
            }
        }

        lastTickStart = sleepEnd;
    }

    private static final void handlePointer(int x, int y, boolean down, boolean up, boolean refresh) {
        if (down || refresh) {
            // The first pointer event ever seen is treated as a press, even without a down flag.
            if (!pointerSeen) {
                down = true;
            }
            pointerSeen = true;

            mouseX = x;
            mouseY = y + scrollOffset;

            if (useScreenOffset) {
                mouseX -= offsetX;
                mouseY -= offsetY;
            }

            // keep the pointer inside the screen by shifting the scroll offset
            if (mouseY < 0) {
                scrollOffset += -mouseY;
                mouseY = y + scrollOffset;
            }

            try {
                int maxH = screenHeight - 1;
                if (maxH > 0 && mouseY > maxH) {
                    scrollOffset -= mouseY - maxH;
                    mouseY = y + scrollOffset;
                }
            } catch (Exception ignored) {
            }

            if (down) {
                pointerActive = true;
                cancelTouch = false;
                releasePending = false;
                wasPressed = true;
            }

            if (down) {
                pressX = mouseX;
                pressY = mouseY;
                pressTime = System.currentTimeMillis();
            }

            onPointerUpdate();
        }

        if (up) {
            wasReleased = true;
            releaseTime = System.currentTimeMillis();

            // A cancelled touch ends without leaving a release pending.
            if (cancelTouch) {
                pointerActive = false;
                return;
            }
            releasePending = true;
        }
    }

    // Snaps a dragged tile to the nearest cell and records the move.
    private static void applyDrag(int n) {
        if (n == 0) {
            return;
        }

        int[] data = cellData[n];
        int v = toFixed(data[4]);
        // data[6] selects the axis: 0 adds the drag offset to x, anything else adds it to y.
        data[2] = data[2] + (data[6] == 0 ? v : 0);
        data[3] = data[3] + (data[6] == 0 ? 0 : v);

        int cx = fromFixed(data[2]);
        int cy = fromFixed(data[3]);
        int col = cx / tileSize;
        int row = cy / tileSize;

        // A tile moves on to the next cell only when it is more than half a tile past the cell
        // edge. With tileSize 40, cx 61 gives 61 % 40 = 21 > 20, so col becomes 2; exactly 20
        // stays put.
        if (cx % tileSize > (tileSize >> 1)) {
            col++;
        }
        if (cy % tileSize > (tileSize >> 1)) {
            row++;
        }

        if (data[0] != col || data[1] != row) {
            int dx = col - data[0];
            int dy = row - data[1];
            blankX += dx;
            blankY += dy;
            recordMove(n, dx, dy);
        }

        // Clears the drag offsets so the next drag starts from the snapped cell.
        data[4] = data[5] = 0;
    }

    // Turns the pending feedback flags into one vibration, in milliseconds.
    private void flushVibration() {
        if (isFlyPhone()) {
            return;
        }

        if (vibrateEdge || vibrateTap || vibrateMedium || vibrateLong) {
            // Durations in milliseconds: 36 for edge and tap, 77 for medium and 130 for long. The
            // longest pending one wins.
            int duration = 0x24;
            if (vibrateMedium) {
                duration = 0x4D;
            }
            if (vibrateLong) {
                duration = 0x82;
            }

            if (vibrationEnabled) {
                try {
                    SoundPlayer.vibrate(duration);
                } catch (Exception ignored) {
                }
            }

            // Flags are cleared even when vibration is disabled, so they never pile up.
            vibrateLong = false;
            vibrateMedium = false;
            vibrateTap = false;
            vibrateEdge = false;
        }
    }

    // Works out how many menu rows fit and centres them vertically.
    private static void computeMenuLayout() {
        menuTitleId = menuTable[currentNode][1];
        visibleRows = 0;
        listScroll = 0;

        // Starting at minus one spacing means n rows take n*itemHeight + (n-1)*itemSpacing, with
        // no gap after the last row. For example, with height 30, spacing 10 and area 150, four
        // rows fit exactly: 4*30 + 3*10 = 150.
        int offset = -itemSpacing;
        int step = itemHeight + itemSpacing;
        int count = menuTable[currentNode][2];
        int areaHeight = listAreaHeight;
        int i = 0;

        while (offset + step <= areaHeight && i < count) {
            i++;
            offset += step;
            visibleRows++;
        }

        visibleCount = visibleRows;
        listTop = listAreaTop + ((areaHeight - offset) >> 1);
        listHeight = offset;

        if (menuSelection >= visibleCount) {
            // Scrolls just far enough that the selected row is the last visible one. The byte cast
            // limits the value to the byte range.
            listScroll = (byte) (menuSelection - visibleCount + 1);
        }

        if (count > visibleCount) {
            menuScrollable = true;
            return;
        }
        menuScrollable = false;
    }

    private static void drawMenuRow(Graphics g, int startX, int rowY, int width, int slot, boolean selected) {
        int n = resolveItemText(slot);
        String text = menuStrings[n];

        int pad = padding;
        int maxTextW = screenWidth - (pad << 1);
        int textW = fonts[menuFontIndex].stringWidth(text);
        // The row width is capped so the button fits the screen minus padding on both sides.
        if (textW > maxTextW) {
            textW = maxTextW;
        }

        rowWidth = textW + (pad << 1);

        int rowHeight = itemHeight;
        int cx = listX + listHalfWidth;
        int cy = rowY + (itemHeight >> 1);
        drawButton(g, cx, cy, rowWidth, rowHeight, selected);

        if (n >= 0) {
            Utils.drawText(g, fonts[menuFontIndex], text, pad, rowY, screenWidth - (pad << 1), itemHeight, selected, listX + listHalfWidth, rowY + (itemHeight >> 1), 3);
        }

        rowCenterX = listX + listHalfWidth;
        if (pressedIn(startX, rowY, width, itemHeight)) {
            menuSelection = slot;
        }

        if (wasTapped(startX, rowY, width, itemHeight)) {
            if (isOptionItem(menuSelection)) {
                // right half of an option row steps forward
                if (pressX >= listX + listHalfWidth) {
                    pendingKey = 54;
                    vibrateMedium = true;
                    return;
                }
                pendingKey = reverseOnTap ? 52 : 54;
                vibrateMedium = true;
            } else {
                // Other rows act as the select key.
                pendingKey = 53;
                vibrateMedium = true;
            }
        }
    }

    // Returns the text index of a menu entry, or a negative value for entries outside the table.
    private static int resolveItemText(int slot) {
        // Entry ids for a node start at column 4 of its row.
        int n = menuTable[currentNode][slot + 4];
        int textId = -1;

        if (menuTable.length <= n) {
            return (byte) -n;
        }

        switch (menuTable[n][0]) {
            case 1:
                textId = menuTable[n][1];
                break;
            case 2:
                // Type 2 shows its current choice: column 2 indexes the texts from column 4.
                textId = menuTable[n][menuTable[n][2] + 4];
                break;
            case 3:
                textId = menuTable[n][1];
                break;
            default:
                break;
        }

        return textId;
    }

    private static void vibrateOnce() {
        // feedbackGiven latches, so only the first call vibrates until the flag is cleared.
        if (feedbackGiven) {
            return;
        }

        vibrateMedium = true;
        feedbackGiven = true;
    }

    private static void enterEndState() {
        screenState = 10;
        handleStateChange();
    }
}
