import javax.microedition.lcdui.Image;

/**
 * The whole game state lives in static fields. The methods here run loading, per-tick updates and
 * touch handling.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int selectedLevel;
    public static int[][] blocks;
    public static int tileSize;
    public static boolean debug;
    public static boolean soundEnabled;
    public static boolean noSound;
    public static byte menuLevel;
    public static byte fontIndex;
    public static int targetBlock;
    public static int[][] grid;
    public static int gridSize;
    public static boolean vibrationEnabled;
    public static boolean firstLaunch = true;
    public static boolean levelLoaded;
    public static boolean paused;
    public static boolean[][] solvedLevels;
    public static final int[] levelFileName;
    public static final int[] frameFileName;
    public static final int[] imageFileName;
    public static final int[] textFileName;
    public static int gameMode;
    public static int spriteCount;
    public static int blockCount;
    public static int groupCount;
    public static int[] groupSizes;
    public static int resumeState;
    public static int levelNumber;
    public static int levelPack;
    private static int imageCount;
    public static int bestMoves;
    public static int[][] levelRecords;
    public static int scoreValue;
    public static int starCount;
    public static int[][] imageGroups;
    public static int totalMoves;
    public static int[] packProgress;
    public static boolean keysLocked;
    public static boolean loadFailed;
    public static boolean keyControl;
    public static boolean loading;
    public static boolean hintShown;
    public static boolean levelReady;
    public static boolean redrawBoard;
    public static boolean animating;
    public static boolean redrawMenu;
    public static boolean redrawStatus;
    public static boolean gameOver;
    public static boolean overlayActive;
    public static boolean newRecord;
    public static boolean resultShown;
    public static boolean confirmExit;
    public static boolean altControls;
    public static boolean showHelp;
    public static boolean musicPlaying;
    public static boolean touchEnabled;
    public static boolean exiting;
    public static boolean levelCleared;
    public static boolean bonusUnlocked;
    public static boolean statsChanged;
    public static boolean shaking;
    public static boolean[] keyDown;
    public static Image backgroundImage;
    public static int boardHeight;
    public static int boardX;
    public static int boardY;
    public static int hintCount;
    public static int overlayTimer;
    public static int cooldown;
    public static int wobblePhase;
    public static int wobbleX;
    public static int wobbleY;
    public static int animStep;
    public static int tickCount;
    public static int blinkCounter;
    public static int completeDelay;
    public static int bobOffset;
    public static int bobStep;
    public static int bobTimer;
    public static int blinkTimer;
    public static int swayOffset;
    public static int recoilX;
    public static int recoilY;
    public static int messageTimer;
    public static int[] keyTimers;
    public static boolean menuOpen;
    public static int optionTextWidth;
    public static int selectedBlock;
    public static int slidingBlock;
    public static int cursorCol;
    public static int cursorX;
    public static int cursorRow;
    public static int cursorY;
    public static int swayStep;
    public static int stopThreshold;
    public static BitmapFont[] fonts;
    public static boolean compactLayout;
    public static int progressBarHeight;
    private static int screenHeight;
    public static int moveCount;
    public static long playTime;
    public static Image bonusImage;
    public static int[] softKeyY;
    public static int[] softKeyX;
    public static int pendingKey;
    public static boolean wideFrameHeight;
    public static boolean wideFrameX;
    public static boolean wideFrameY;
    public static int lastPointerX;
    public static int lastPointerY;
    public static int progressTotal;
    public static int progressValue;
    public static int progressWidth;
    public static int progressPercent;
    public static long lastProgressTime;
    public static int progressBarWidth;
    public static int[] exitCell;
    public static int listHeight;
    public static int animSteps;
    public static int moveLimit;
    public static int blinkPeriod;
    public static boolean suspended;
    public static Image[] blockImages;
    public static int menuTextWidth;
    public static Image menuImage;
    public static Image helpImage;
    public static Image[] effectImages;
    public static int idleTimer;
    public static byte displayState;
    public static byte previousDisplayState;
    public static boolean pointerReleased;
    public static int contentHeight;
    public static int overlayFrame;
    public static int overlayTick;
    public static int menuColumns;
    public static int menuRows;
    private static int frameRecordSize;
    private static int loadingSteps;
    public static Image boardImage;
    public static Image borderImage;
    public static int bottomBarHeight;
    public static boolean[] helpSeen;
    public static int easeDivisor;
    public static int[] frameHeight;
    public static int[] frameWidth;
    public static int[] frameX;
    public static int[] frameY;
    public static Image[] images;
    public static int[] frameImageIndex;
    public static int[] frameOffsetX;
    public static int[] frameOffsetY;
    public static String[][] texts;
    public static String[][] workerTexts;
    public static String[][] helpTexts;
    public static boolean[] levelFlags;
    private static long lastTimeMillis;
    public static boolean selectionChanged;
    public static int[][] menuItems;
    public static boolean menuWrap;
    public static int menuItemHeight;
    public static int menuSelected;
    public static int menuSelectedId;
    public static int menuPadding;
    public static int menuSpacing;
    public static int menuVisibleCount;
    public static String[] menuLabels;
    public static int menuWidth;
    public static int menuHalfWidth;
    public static int menuX;
    public static int menuY;
    public static int menuScrollY;
    private static int screenWidth;
    public static int pointerX;
    public static int pressX;
    public static int blinkFrame;
    public static int pointerY;
    public static int pressY;

    // A group lists image ids, a negative entry separates the first part from the second.
    private static void loadImageGroup(int groupId, boolean first) {
        int loaded = 0;
        // A second-part pass keeps the array so that first-part images stay loaded.
        if (images == null || first) {
            images = new Image[imageCount];
        }
        int[] entries;
        int length;
        if ((length = (entries = imageGroups[groupId]).length) <= 0) {
            return;
        }
        int firstCount = 0;
        int secondCount = 0;
        int[] firstIds = null;
        int[] secondIds = null;
        int inFirst = 1;
        for (int idx = 0; idx < length; idx++) {
            if (entries[idx] < 0) {
                inFirst = 0;
            } else if (inFirst != 0) {
                firstCount++;
            } else {
                secondCount++;
            }
        }
        if (firstCount > 0) {
            firstIds = new int[firstCount];
            System.arraycopy(entries, 0, firstIds, 0, firstCount);
        }
        if (secondCount > 0) {
            secondIds = new int[secondCount];
            // The second part starts right after the separator at index firstCount, hence the +1.
            System.arraycopy(entries, firstCount + 1, secondIds, 0, secondCount);
        }
        int count = first ? firstCount : secondCount;
        int[] ids = first ? firstIds : secondIds;
        for (int n = 0; n < count; n++) {
            switch (groupId) {
                case 1:
                case 2:
                    // Only groups 1 and 2 advance the loading bar, one step per image.
                    advanceProgress(1);
                    break;
                default:
                    break;
            }
            // Ids beyond the array are skipped, and an id already loaded, even a duplicate in the
            // list, is loaded only once.
            if (ids[n] < images.length && images[ids[n]] == null) {
                if (first) {
                    loadImage(ids[n]);
                } else {
                    tryLoadImage(ids[n]);
                }
            }
        }
    }

    // The record size grows by one byte for every field that needs two bytes.
    private static void loadFrameTable() {
        int pos = 0;
        byte[] data;
        // The record size grows by one byte per wide field, tried in a fixed order: Y first, then
        // X, then height. If it starts at 7, a 90-byte table fails at 7 and 8 and fits at 9 (ten
        // records), so Y and X are wide. If no size fits, the spare trailing bytes are skipped.
        int count = (data = Util.res.loadBytes(Util.decode(frameFileName), -1)).length / frameRecordSize;
        if (data.length != count * frameRecordSize) {
            // This changes frameRecordSize and the wide flags with no reset, so the method expects
            // them at their starting values.
            frameRecordSize++;
            count = data.length / frameRecordSize;
            wideFrameY = true;
            if (data.length != count * frameRecordSize) {
                frameRecordSize++;
                count = data.length / frameRecordSize;
                wideFrameX = true;
                if (data.length != count * frameRecordSize) {
                    frameRecordSize++;
                    count = data.length / frameRecordSize;
                    wideFrameHeight = true;
                }
            }
        }
        frameX = new int[count];
        frameY = new int[count];
        frameWidth = new int[count];
        frameHeight = new int[count];
        frameOffsetX = new int[count];
        frameOffsetY = new int[count];
        frameImageIndex = new int[count];
        for (int n = 0; n < count; n++) {
            frameX[n] = data[pos++] & 0xff;
            if (wideFrameX) {
                frameX[n] = (frameX[n] << 8) + (data[pos++] & 0xff);
            }
            frameY[n] = data[pos++] & 0xff;
            if (wideFrameY) {
                frameY[n] = (frameY[n] << 8) + (data[pos++] & 0xff);
            }
            frameWidth[n] = data[pos++] & 0xff;
            frameHeight[n] = data[pos++] & 0xff;
            if (wideFrameHeight) {
                frameHeight[n] = (frameHeight[n] << 8) + (data[pos++] & 0xff);
            }
            // Offsets and the image index are read as signed bytes, unlike the masked fields
            // above.
            frameOffsetX[n] = data[pos++];
            frameOffsetY[n] = data[pos++];
            frameImageIndex[n] = data[pos++];
            // This keeps imageCount one above the highest image index, so loadImageGroup can size
            // the images array to cover every frame.
            if (imageCount <= frameImageIndex[n]) {
                imageCount = frameImageIndex[n] + 1;
            }
        }
    }

    private static void loadTexts() {
        texts = Util.res.loadStrings(Util.decode(textFileName));
        workerTexts = Util.res.loadStrings("t_worker");
        helpTexts = Util.res.loadStrings("sov");
        // The worker and help texts are loaded even when the main texts fail.
        if (texts == null) {
            NET_Lizard.showError();
            loadFailed = true;
            return;
        }
        int row = 1;
        while (row <= 2) {
            int maxWidth = 0;
            String[] lines = texts[row];
            int idx = 0;
            while (true) {
                if (idx >= lines.length) {
                    switch (row) {
                        case 1:
                            menuTextWidth = maxWidth;
                            break;
                        case 2:
                            optionTextWidth = maxWidth;
                            break;
                        default:
                            break;
                    }
                    row++;
                    break;
                }
                int width;
                // Widths are measured with the current font. Row 1 sets the menu width and row 2
                // the option width.
                if ((width = fonts[fontIndex].stringWidth(lines[idx])) > maxWidth) {
                    maxWidth = width;
                }
                idx++;
            }
        }
    }

    private static void advanceProgress(int amount) {
        // Without a total there is nothing to show, and the division below would fail.
        if (progressTotal == 0) {
            return;
        }
        if ((progressValue += amount) > progressTotal) {
            progressValue = progressTotal;
        }
        if (debug) {
            System.out.println(progressValue);
        }
        // Example: 3 of 12 steps gives 25 percent and a width of 30 on a 120 px bar.
        progressPercent = progressValue * 100 / progressTotal;
        progressWidth = progressValue * progressBarWidth / progressTotal;
        NET_Lizard.canvas.repaintNow();
        try {
            Thread.sleep(7L);
        } catch (Exception ignored) {}
        long currentTimeMillis;
        // After the 7 ms pause, this waits further so that updates come at least about 5 ms apart.
        if ((currentTimeMillis = System.currentTimeMillis()) - lastProgressTime <= 5L) {
            try {
                Thread.sleep(5L - (currentTimeMillis - lastProgressTime));
            } catch (Exception ignored) {}
        }
        lastProgressTime = currentTimeMillis;
    }

    private static void loadStep(int step) {
        switch (step) {
            case 0:
                initSettings();
                return;
            case 1:
                {
                    if (!noSound && SoundManager.player == null) {
                        SoundManager.init(NET_Lizard.canvas);
                    }
                    // resumeState is read before setScreen and put back afterwards when it is
                    // above 1.
                    int savedState = resumeState;
                    // The total budget is 15 fixed steps, plus 3 per sprite, 5 per group entry and
                    // 2 per group.
                    loadingSteps = 15 + levelFlags.length + helpSeen.length;
                    loadingSteps += spriteCount << 1;
                    loadingSteps += spriteCount;
                    for (int group = 0; group < groupCount; group++) {
                        loadingSteps += groupSizes[group] << 2;
                        loadingSteps += groupSizes[group];
                    }
                    loadingSteps += groupCount << 1;
                    setScreen((byte) 0);
                    if (savedState > 1) {
                        resumeState = savedState;
                        return;
                    }
                    break;
                }
            case 2:
                menuRows = 3;
                menuColumns = compactLayout ? 2 : 3;
                return;
            case 3:
                softKeyX = new int[2];
                softKeyY = new int[2];
                // Landscape gives up a sixth of the height and portrait a quarter. For example,
                // 320 high portrait leaves 240, and 240 high landscape leaves 200.
                contentHeight = screenWidth > screenHeight ? screenHeight - screenHeight / 6 : screenHeight - screenHeight / 4;
                listHeight = calcListHeight(true);
                return;
            case 4:
                initMenus();
                return;
            case 5:
                initMainMenu();
                return;
            case 6:
                initLevelSelect();
                return;
            case 7:
                initGameScreen();
                break;
            default:
                break;
        }
    }

    private static void reloadLevel() {
        // Old level images are dropped before the reload starts.
        effectImages = null;
        blockImages = null;
        borderImage = null;
        boardImage = null;
        backgroundImage = null;
        menuImage = null;
        images = null;
        resetState();
        levelReady = false;
        loading = true;
        displayState = 5;
        startLoading(8, 0, screenHeight - progressBarHeight, screenWidth, progressBarHeight, texts[0][6]);
        // Eight advanceProgress calls follow. Group 7 is neither 1 nor 2, so loading it adds no
        // steps of its own.
        advanceProgress(1);
        loadImageGroup(7, true);
        advanceProgress(1);
        loadLevelData();
        advanceProgress(1);
        loadBoardImages();
        advanceProgress(1);
        prepareLevel(1);
        advanceProgress(1);
        loadBackground();
        advanceProgress(1);
        buildBlocks();
        advanceProgress(1);
        placeBlocks();
        advanceProgress(1);
        // State 5 covers the load and state 7 the new level.
        displayState = 7;
        startLevel();
        loading = false;
    }

    private static void updateGame() {
        // Nothing advances while suspended or while a menu is open.
        if (!suspended && !menuOpen) {
            tickCount++;
            // While an overlay shows, only its timer and animation run, and game logic is skipped.
            if (overlayActive) {
                if (overlayTimer > 0) {
                    overlayTimer--;
                }
                updateOverlay();
                return;
            }
            showHelpIfNeeded();
            updatePlayTime();
            updateBob();
            updateCursor(true);
            handlePointer();
            updateBlocks();
            checkSolved();
            if (cooldown > 0) {
                cooldown--;
            }
            if (moveCount > moveLimit) {
                moveCount = moveLimit;
            }
            // completeLevel fires once, on the tick the delay reaches zero.
            if (completeDelay > 0) {
                completeDelay--;
                if (completeDelay == 0) {
                    completeLevel();
                }
                return;
            }
            return;
        }
    }

    private static void updateBlocks() {
        if (updateExit()) {
            return;
        }
        animating = false;
        // Slot 0 of blocks is never used, and the loops start at 1.
        for (int n = 1; n < blocks.length; n++) {
            int[] block;
            // block[7] is the block's cell count. Blocks with none are skipped.
            if ((block = blocks[n])[7] != 0) {
                if (slidingBlock > 0 && slidingBlock == n) {
                    // When moveBlock reports true, the fling speed is zeroed at once.
                    if (moveBlock(n, block[4] + fromFixed(block[5]))) {
                        block[5] = 0;
                    }
                    // The speed decays by easeStep(speed, 3) each tick and snaps to zero inside
                    // plus or minus stopThreshold, which ends the slide.
                    block[5] -= easeStep(block[5], 3);
                    if (block[5] >= -stopThreshold && block[5] <= stopThreshold) {
                        block[5] = 0;
                        stopBlock(slidingBlock);
                        slidingBlock = 0;
                    }
                } else {
                    int targetX = toFixed(block[0] * tileSize);
                    int targetY = toFixed(block[1] * tileSize);
                    if (targetX != block[2]) {
                        if (isClose(targetX, block[2])) {
                            block[2] = targetX;
                            // Once a block settles on its cell, tile mode and touch without key
                            // control drop the selection.
                            if (gameMode == 1) {
                                selectedBlock = 0;
                            }
                            if (touchEnabled && !keyControl) {
                                selectedBlock = 0;
                            }
                        } else {
                            block[2] += easeStep(targetX - block[2], easeDivisor);
                            animating = true;
                        }
                    }
                    if (targetY != block[3]) {
                        if (isClose(targetY, block[3])) {
                            block[3] = targetY;
                            if (gameMode == 1) {
                                selectedBlock = 0;
                            }
                            if (touchEnabled && !keyControl) {
                                selectedBlock = 0;
                            }
                        } else {
                            block[3] += easeStep(targetY - block[3], easeDivisor);
                            animating = true;
                        }
                    }
                }
            }
        }
    }

    private static void updateCursor(boolean smooth) {
        wobblePhase += 4;
        // The 90 degree offset starts the bob at its peak.
        int angle = (wobblePhase + 90) % 360;
        wobbleX = 0;
        // The >>16 removes the sine's fixed-point scale, giving a swing of a quarter tile. For
        // example, 32 px tiles swing 8 px.
        wobbleY = Util.sin(angle) * (tileSize >> 2) >> 16;
        // The cursor aims at the centre of its cell, in fixed point.
        int targetX = toFixed(cursorCol * tileSize + (tileSize >> 1));
        int targetY = toFixed(cursorRow * tileSize + (tileSize >> 1));
        if (smooth) {
            if (isClose(targetX, cursorX)) {
                cursorX = targetX;
            } else {
                cursorX += easeStep(targetX - cursorX, easeDivisor);
            }
            if (!isClose(targetY, cursorY)) {
                cursorY += easeStep(targetY - cursorY, easeDivisor);
                return;
            }
            cursorY = targetY;
        } else {
            cursorX = targetX;
            cursorY = targetY;
        }
    }

    private static void updateOverlay() {
        overlayTick++;
        // The overlay frame advances every third tick.
        if (overlayTick > 2) {
            overlayTick = 0;
            overlayFrame++;
        }
        animStep++;
        if (animStep >= animSteps) {
            animStep = 0;
        }
        blinkTimer++;
        if (blinkTimer >= blinkPeriod) {
            // A negative restart adds a pause of 10 to 20 ticks before the next blink period.
            blinkTimer = -Util.random(10, 20);
        }
    }

    private static void handlePointer() {
        if (!touchEnabled) {
            return;
        }
        if (overlayActive) {
            return;
        }
        if (gameMode == 1) {
            handleTileTap();
            return;
        }
        if (isPointerPressed(0, 0, screenWidth, screenHeight)) {
            lastPointerX = pointerX;
            lastPointerY = pointerY;
            int stopped;
            if ((stopped = slidingBlock) == 0) {
                stopped = selectedBlock;
            }
            // A new press stops whatever is sliding, or else the held block, before a new pick.
            stopBlock(stopped);
            slidingBlock = 0;
            onPointerPressed();
        }
        selectNearestBlock();
        if (selectedBlock == 0) {
            return;
        }
        int[] block = blocks[selectedBlock];
        if (isPointerDragged(0, 0, screenWidth, screenHeight)) {
            int dragX = pointerX - pressX;
            int dragY = pointerY - pressY;
            // block[6] selects the axis: 0 drags along x, anything else along y, measured from the
            // press point.
            moveBlock(selectedBlock, block[6] == 0 ? dragX : dragY);
        }
        if (pointerReleased) {
            slidingBlock = selectedBlock;
            selectedBlock = 0;
            // The fling speed is the pointer's movement since the last tick along the block's
            // axis, stored in fixed point. For example, 6 px between ticks gives toFixed(6).
            block[5] = toFixed(block[6] == 0 ? pointerX - lastPointerX : pointerY - lastPointerY);
        }
        // This is updated every call, so the release speed above covers one tick of movement.
        lastPointerX = pointerX;
        lastPointerY = pointerY;
    }

    private static void handleTileTap() {
        int originX = boardX;
        int originY = boardY;
        for (int n = 1; n <= blockCount; n++) {
            int[] block = blocks[n];
            if (isPointerPressed(originX + fromFixed(block[2]), originY + fromFixed(block[3]), tileSize, tileSize)) {
                cursorCol = block[0];
                cursorRow = block[1];
                // Every block under the press moves the selected tile.
                moveSelectedTile();
                if (touchEnabled) {
                    keyControl = false;
                }
                selectionChanged = true;
            }
        }
    }

    // Picks the block whose cell lies closest to the press point.
    private static void selectNearestBlock() {
        int maxSide;
        // The best distance starts at the square of the longer screen side.
        int bestDistance = (maxSide = screenWidth > screenHeight ? screenWidth : screenHeight) * maxSide;
        int size = tileSize;
        int bottom;
        if ((bottom = boardY + boardHeight) < screenHeight - bottomBarHeight) {
            bottom = screenHeight - bottomBarHeight;
        }
        for (int n = 1; n <= blockCount; n++) {
            int[] block = blocks[n];
            int left = boardX + fromFixed(block[2]);
            int top = boardY + fromFixed(block[3]);
            // The hit area reaches one tile beyond the block on every side. It is cut at the board
            // bottom, or at the top of the bottom bar when that is lower.
            int areaHeight = block[11] + (size << 1);
            if (top - size + areaHeight > bottom) {
                areaHeight = bottom - (top - size);
            }
            if (isPointerPressed(left - size, top - size, block[10] + (size << 1), areaHeight)) {
                int cellX = left + (tileSize >> 1);
                int cellY = top + (tileSize >> 1);
                // Distance is measured to the centre of each cell of the block, stepping along its
                // axis.
                for (int cell = 0; cell < block[7]; cell++) {
                    int dx = Util.abs(pressX - cellX);
                    int dy = Util.abs(pressY - cellY);
                    int distance = dx * dx + dy * dy;
                    // If nothing is closer, selectedBlock keeps its earlier value.
                    if (bestDistance > distance) {
                        bestDistance = distance;
                        selectedBlock = n;
                        cursorCol = block[0];
                        cursorRow = block[1];
                        if (touchEnabled) {
                            keyControl = false;
                        }
                    }
                    if (block[6] == 0) {
                        cellX += tileSize;
                    } else {
                        cellY += tileSize;
                    }
                }
            }
        }
    }

    private static void updateSway() {
        swayOffset += swayStep;
        // The sway bounces between about -3 and 3.
        if (Util.abs(swayOffset) >= 3) {
            swayStep = -swayStep;
        }
    }

    private static void updateWobble(int mode, int amplitude) {
        int angleX = 0;
        int angleY = 0;
        // Mode 0 moves x and y a quarter turn apart. Mode 1 moves both on the same angle, five
        // times as fast. Any other mode leaves both angles at 0.
        switch (mode) {
            case 0:
                wobblePhase += 4;
                angleX = wobblePhase % 360;
                angleY = (wobblePhase + 90) % 360;
                break;
            case 1:
                wobblePhase += 20;
                angleX = wobblePhase % 360;
                angleY = wobblePhase % 360;
                break;
            default:
                break;
        }
        wobbleX = Util.sin(angleX) * amplitude >> 16;
        wobbleY = Util.sin(angleY) * amplitude >> 16;
        blinkCounter++;
        int phase;
        // Out of every 32 ticks, the first three show blink frames 1, 2 and 1, and all other ticks
        // show 0.
        switch (phase = blinkCounter & 0x1f) {
            case 0:
            case 2:
                blinkFrame = 1;
                return;
            case 1:
                blinkFrame = 2;
                return;
            default:
                blinkFrame = 0;
                return;
        }
    }

    // Moves the target block out through the exit; true while that runs.
    private static boolean updateExit() {
        if (gameMode != 0) {
            return false;
        }
        if (!exiting) {
            return false;
        }
        int[] block = blocks[targetBlock];
        int start = 0;
        int targetX;
        if (exitCell[0] == 0) {
            // An exit in column 0 leaves two tiles past the left edge. Any other exit leaves
            // through the right screen edge.
            targetX = -toFixed(tileSize << 1);
        } else {
            targetX = toFixed(screenWidth);
        }
        if (isClose(targetX, block[2])) {
            block[2] = targetX;
            completeLevel();
        } else {
            block[2] += easeStep(targetX - block[2], easeDivisor);
        }
        // Returning true keeps updateBlocks from moving the other blocks while the exit runs.
        return true;
    }

    private static void decayRecoilX() {
        if (recoilX != 0) {
            recoilX -= easeStep(recoilX, 3);
            if (recoilX > -stopThreshold && recoilX < stopThreshold) {
                recoilX = 0;
            }
        }
    }

    private static void decayRecoilY(boolean updateIdle) {
        int moving = 0;
        // Only positive recoil decays, and shaking ends once none is left.
        if (recoilY > 0) {
            moving = 1;
            recoilY -= easeStep(recoilY, 2);
            if (recoilY < stopThreshold && -recoilY > -stopThreshold) {
                recoilY = 0;
            }
        }
        if (moving == 0) {
            shaking = false;
        }
        if (updateIdle) {
            idleTimer--;
            if (idleTimer < 0) {
                // The idle timer restarts at a random count once it drops below zero.
                idleTimer = Util.random(6, 30);
            }
        }
    }

    private static void updateBob() {
        if (gameMode != 0) {
            return;
        }
        bobTimer++;
        // The bob steps every second tick and turns at plus or minus 2.
        if (bobTimer >= 2) {
            bobTimer = 0;
            bobOffset += bobStep;
            if (Util.abs(bobOffset) >= 2) {
                bobStep = -bobStep;
            }
        }
    }

    public static void updateKeyRepeat() {
        for (int key = 0; key < 2; key++) {
            if (keyTimers[key] > 0) {
                keyTimers[key]--;
                // A delayed soft-key press fires when its timer reaches zero. It is dropped for
                // key 0 in state 2 or while the loader is busy.
                if (keyTimers[key] == 0 && (key != 0 || displayState != 2) && !Loader.isBusy()) {
                    keyDown[key] = true;
                    // Key 0 posts -6 and key 1 posts -7.
                    pendingKey = key == 0 ? -6 : -7;
                }
            }
        }
    }

    private static void showHelpIfNeeded() {
        if (showHelp) {
            previousDisplayState = displayState;
            displayState = 13;
            int boxHeight = screenHeight / 3;
            int boxWidth = screenWidth;
            int boxX = screenWidth - boxWidth >> 1;
            int boxY = screenHeight - boxHeight;
            int height = boxHeight;
            String text = "";
            // The help text is built as: mode rules, a blank line, the touch or key control line,
            // a blank line, the key rows, then three bonus lines when a bonus image exists.
            int modeRow = gameMode == 0 ? 0 : 1;
            for (int line = 0; line < helpTexts[modeRow].length; line++) {
                text = new StringBuffer().append(text).append(helpTexts[modeRow][line]).append("\r\n").toString();
            }
            text = new StringBuffer().append(text).append("\r\n").toString();
            int controlRow = touchEnabled ? 5 : 4;
            text = new StringBuffer().append(text).append(helpTexts[controlRow][0]).append("\r\n").toString();
            text = new StringBuffer().append(text).append("\r\n").toString();
            int keysRow = altControls ? 3 : 2;
            for (int line = 0; line < helpTexts[keysRow].length; line++) {
                text = new StringBuffer().append(text).append(helpTexts[keysRow][line]).append("\r\n").toString();
            }
            if (bonusImage != null) {
                text = new StringBuffer().append(text).append("\r\n").toString();
                int bonusRow = 6;
                int added = 0;
                while (added < 3) {
                    text = new StringBuffer().append(text).append(helpTexts[bonusRow][0]).append("\r\n").toString();
                    added++;
                    bonusRow++;
                }
            }
            showTextBox(text, boxX, boxY, boxWidth, height, true, true, true, 128, false, true);
            waitDialog();
            resumeTimer();
            helpImage = null;
            // After the dialog the state is always 2, whatever was saved in previousDisplayState.
            displayState = 2;
            helpSeen[helpIndex()] = true;
            showHelp = false;
            return;
        }
    }

    private static void updatePlayTime() {
        if (overlayActive) {
            return;
        }
        if (completeDelay > 0) {
            return;
        }
        long elapsed;
        // The first call only sets the baseline. After that, lastTimeMillis tracks the clock so
        // that each interval is counted once.
        if (lastTimeMillis == 0L) {
            elapsed = 0L;
            lastTimeMillis = System.currentTimeMillis();
        } else {
            elapsed = System.currentTimeMillis() - lastTimeMillis;
            lastTimeMillis += elapsed;
        }
        playTime += elapsed;
    }

    private static void checkSolved() {
        switch (gameMode) {
            case 0:
                // The grid is indexed [row][col], while exitCell holds {col, row}.
                if (grid[exitCell[1]][exitCell[0]] == targetBlock) {
                    startExit();
                    return;
                }
                break;
            case 1:
                {
                    // Solving is judged only once no block is still easing into place.
                    if (animating) {
                        return;
                    }
                    int expected = 1;
                    int correct = 0;
                    for (int row = 0; row < gridSize; row++) {
                        for (int col = 0; col < gridSize; col++) {
                            if (expected == grid[row][col]) {
                                correct++;
                            }
                            expected++;
                        }
                    }
                    // the empty cell counts as correct
                    correct++;
                    if (correct == gridSize * gridSize) {
                        completeLevel();
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void openMenu(int[][] items, String[] labels, int x, int y, int width, int itemHeight, int spacing, int padding, boolean wrap) {
        // Clearing keys keeps an earlier press from acting on the new menu.
        clearKeys();
        pendingKey = 0;
        menuItems = items;
        menuLabels = labels;
        menuX = x;
        menuY = y;
        menuScrollY = y;
        menuWidth = width;
        menuHalfWidth = width >> 1;
        menuItemHeight = itemHeight;
        menuSpacing = spacing;
        menuPadding = padding;
        menuSelected = 0;
        // Column 3 of an item is its id, so the list needs at least one item.
        menuSelectedId = menuItems[menuSelected][3];
        menuWrap = wrap;
        menuVisibleCount = countMenuItems(menuLevel);
        layoutMenu();
    }

    private static void closeMenu() {
        menuItemHeight = 0;
        menuWidth = 0;
        menuItems = null;
        menuLabels = null;
        menuImage = null;
    }
}
