import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas
        extends BaseCanvas
        implements Runnable {
    public static int fadeAlpha;
    public static int menuSelection;
    public static boolean firstLinkVisited;
    public static boolean secondLinkVisited;
    public static boolean thirdLinkVisited;
    public static boolean backlightOn;
    public static boolean keyRepeat;
    public static byte menuFontIndex;
    public static byte textFontIndex;
    public static int lastKeyCode;
    public static int keyStates;
    public static int scrollPosition;
    public static boolean controlOptionAvailable;
    public static boolean gameMusicAvailable;
    public static boolean soundSupported = true;
    public static boolean demoMode;
    public static boolean vibrationSupported = true;
    public static boolean bonusAvailable;
    public static boolean[][] packCompleted;
    public static int[][] packMoves;
    public static int[][] packTimes;
    public static final int[] tileColors;
    public static final int[] pieceColors;
    public static final int[] borderColors;
    public static final int[] moveDeltaX;
    public static final int[] moveDeltaY;
    public static final int[] softKeyCodes;
    public static String extraLinkText;
    public static int boardLeft;
    public static int pageCount;
    public static int boardTop;
    public static int[] packLevelCounts;
    public static int[] stageLevelCounts;
    public static int boardSize;
    public static int unlockedCount;
    public static int[] itemValues;
    public static boolean menuAccepted;
    public static int selectedPiece;
    public static int[][] boardCells;
    public static int menuMargin;
    public static Image backgroundImage;
    public static boolean quitRequested;
    public static boolean needsKeyCheck;
    public static boolean simpleLoadingBar;
    public static boolean gameMusicOn;
    public static boolean cursorVisible;
    public static boolean pieceMoving;
    public static boolean creditsMode;
    public static boolean packMode;
    public static boolean keyWasPressed;
    public static boolean alternateHelp;
    public static boolean fadeEnabled;
    public static boolean hudVisible;
    public static boolean timerVisible;
    public static boolean movesVisible;
    public static boolean drawingToBuffer;
    public static boolean[] softKeyArmed;
    public static boolean gamePaused;
    public static boolean redrawAll;
    public static boolean keyLocked;
    public static Image logoImage;
    public static Image screenBuffer;
    public static int animationStep;
    public static int touchTime;
    public static int texturePageH;
    public static int menuCacheK;
    public static int texturePageW;
    public static int selectedRow;
    public static int selectedCol;
    public static int targetRow;
    public static int targetCol;
    public static int subFrame;
    public static int menuTop;
    public static int menuBottom;
    public static int[] softKeyTimers;
    public static int[][] bestScores;
    public static int bestScoreCount;
    public static boolean[][] bestScoreFlags;
    private static int[][] pauseMenuItems;
    public static boolean pauseMenuActive;
    public static int pauseMenuWidth;
    public static int packIndex;
    public static int levelIndex;
    public static int stageIndex;
    public static int frameIndex;
    public static int colorScheme;
    public static int titleMargin;
    public static int menuPadding;
    public static boolean platformMenuEnabled;
    public static int snapDistance;
    public static BitmapFont[] fonts;
    public static boolean gameRunning;
    public static int titleHeight;
    private static int screenHeight;
    private static int screenCenterY;
    public static int scrollX;
    public static int counterMode;
    public static long timeMillis;
    public static int controlMode;
    public static int frameCounter;
    public static boolean resetFrameCounter;
    public static int currentVolume;
    public static int levelCol_;
    public static int selectedPieceIndex;
    public static int[] refreshs;
    public static int loadingStage;
    public static boolean loadingDone;
    public static int loadingBarHeight;
    public static Image percentImage;
    public static int loadingBarFill;
    public static int loadingPercent;
    public static String loadingMessage;
    public static int loadingBarWidth;
    public static int loadingBarX;
    public static int loadingBarY;
    public static boolean[] linkVisited;
    public static Image[] progressBarImages;
    public static int progressBarHeight;
    public static int progressBarWidth;
    public static boolean mainMenuActive;
    public static Image[] loadingImages;
    public static int mainMenuWidth;
    private static int[][] mainMenuItems;
    public static boolean soundSuspended;
    public static int currentTrack;
    public static int lastTrack;
    public static int firstTrack;
    public static int nextWeaponId;
    public static Image splashImage;
    public static Image[] titleImages;
    public static byte layoutType;
    public static byte screenMode;
    public static int menuItemHeight;
    public static int solvedCount;
    public static int quitLabelY;
    public static int dragOffset;
    public String[] rotationMessageLines;
    public static boolean shareAvailable;
    private static int progressRecordSize;
    private static int optionsRecordSize;
    private static long frameDuration;
    public static int softKeyBarHeight;
    public static int textLineStep;
    public static boolean soundOn;
    public static int volume;
    public static int musicTicks;
    public static boolean[] keyDown;
    public boolean paintPending;
    public static String[][] strings;
    public boolean bonusClaimed;
    public static boolean[] unlocked;
    private static long frameTime;
    private static long updateTime;
    private static long paintTime;
    private static long frameBudget;
    private static long fadeFrameStart;
    private static long updateEnd;
    private static long paintEnd;
    private static long frameStart;
    public static boolean vibrationOn;
    public static int progressResetFlag;
    private static int screenWidth;
    private static int screenCenterX;

    /**
     * draws one of three loading views: a message-only screen while loadingStage is 0, a flat
     * two-color bar, or the image bar with a percentage box; only the third touches percentImage
     */
    private static void drawLoadingScreen(Graphics graphics) {
        if (loadingStage == 0 && loadingMessage != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // the message baseline sits two font heights above the bottom edge
            fonts[textFontIndex].drawString(graphics, loadingMessage, screenWidth >> 1, screenHeight - fonts[textFontIndex].getHeight() - fonts[textFontIndex].getHeight(), 17);
            return;
        }
        if (simpleLoadingBar) {
            graphics.setClip(loadingBarX, loadingBarY, loadingBarWidth, loadingBarHeight);
            graphics.setColor(16777215);
            graphics.fillRect(loadingBarX, loadingBarY, loadingBarWidth, loadingBarHeight);
            graphics.setColor(7983473);
            // the filled part is loadingBarFill pixels wide, drawn over the full-width background
            graphics.fillRect(loadingBarX, loadingBarY, loadingBarFill, loadingBarHeight);
            return;
        }
        int centerX = screenWidth >> 1;
        int barBottom = loadingBarY + (loadingBarHeight >> 1) + (progressBarHeight >> 1);
        int percentWidth = fonts[textFontIndex].stringWidth("100%");
        int percentHeight = fonts[textFontIndex].getHeight();
        // the percentage box sits a quarter of the way from the bar to the bottom edge and the
        // message halfway, e.g. barBottom 200 on a 320-high screen puts the message at 260 and the
        // box centered on 230
        int percentY = barBottom + (screenHeight - barBottom >> 2) - (percentHeight >> 1);
        int percentX = screenCenterX - (percentWidth >> 1);
        int messageY = barBottom + (screenHeight - barBottom >> 1);
        // runs once: the flag is cleared below, so later calls only repaint the bar and percentage
        if (loadingDone) {
            graphics.setColor(1216492);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            int fontIndex = fontFor(textFontIndex);
            fonts[fontIndex].drawString(graphics, loadingMessage, centerX, messageY, 3);
            if (screenBuffer != null) {
                // keep the background behind the percentage so it can be redrawn
                try {
                    percentImage = Image.createImage(percentWidth, percentHeight);
                    // negative offsets shift the buffer so the area at (percentX, percentY) lands
                    // at the image origin
                    percentImage.getGraphics().drawImage(screenBuffer, -percentX, -percentY, 20);
                } catch (OutOfMemoryError e) {
                    // without the copy, the percentage is drawn on a plain filled box instead
                    percentImage = null;
                }
            }
            // the buffer, message and loading images are released here, so this branch must not
            // need them again
            screenBuffer = null;
            loadingMessage = null;
            loadingDone = false;
            loadingImages = null;
            freeMemory();
        }
        int barCenterY = loadingBarY + (loadingBarHeight >> 1);
        graphics.setClip(loadingBarX, loadingBarY, loadingBarWidth, loadingBarHeight);
        // the empty bar image is clipped to the full bar, then the full bar image is clipped to
        // the filled width, so both share the same position and size
        drawStretchedBar(graphics, progressBarImages[1], progressBarWidth, progressBarHeight, centerX, barCenterY, loadingBarWidth, loadingBarHeight, true, 13340416, 31957);
        graphics.setClip(loadingBarX, loadingBarY, loadingBarFill, loadingBarHeight);
        drawStretchedBar(graphics, progressBarImages[0], progressBarWidth, progressBarHeight, centerX, barCenterY, loadingBarWidth, loadingBarHeight, true, 13340416, 31957);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(8421504);
        if (percentImage != null) {
            graphics.drawImage(percentImage, percentX, percentY, 20);
        } else {
            graphics.fillRect(percentX, percentY, percentWidth, percentHeight);
        }
        fonts[textFontIndex].drawString(graphics, new StringBuffer().append(loadingPercent).append("%").toString(), percentX + (percentWidth >> 1), percentY + (percentHeight >> 1), 3);
    }

    // moves a value a step towards its target and snaps once it is close enough
    private static int approach(int value, int divisor, int target) {
        // snaps only when strictly within snapDistance on either side; with snapDistance 0 or less
        // the target is reached only if the step lands on it exactly
        if (value != target && (value -= fraction(value - target, divisor)) > target - snapDistance && value < target + snapDistance) {
            value = target;
        }
        return value;
    }

    private static void applyVolume(int level, boolean useCurrent) {
        // does nothing while sound is off or suspended, so a later call is needed to apply the
        // level
        if (soundOn && !soundSuspended) {
            if (SoundPlayer.player == null) {
                // the player is rebuilt lazily when it is missing, with playback stopped first
                stopSound();
                SoundPlayer.init(NET_Lizard.instance);
            }
            if (useCurrent) {
                level = currentVolume;
            }
            SoundPlayer.setVolume(level);
        }
    }

    public final void pointerDragged(int x, int y) {
        dragAt(x, y);
    }

    private static void dragAt(int x, int y) {
        // each pointer event reaches handlePointer with exactly one of press, release or drag set
        handlePointer(x, y, false, false, true);
    }

    public final void pointerPressed(int x, int y) {
        pressAt(x, y);
    }

    private static void pressAt(int x, int y) {
        handlePointer(x, y, true, false, false);
    }

    public final void pointerReleased(int x, int y) {
        releaseAt(x, y);
    }

    private static void releaseAt(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    /**
     * resets per-level play state; called before loading or restarting a level
     */
    private static void clearBlobState() {
        pieceMoving = false;
        frameBudget = 0L;
        counterMode = 0;
        timeMillis = 0L;
        subFrame = 0;
        // keyWasPressed starts as the opposite of the stored keyDown flag for the current level
        keyWasPressed = !keyDown[currentLevelIndex()];
        refreshs = new int[3];
        scrollX = 0;
        // both values start at five times the texture page size
        menuCacheK = texturePageW * 5;
        touchTime = texturePageH * 5;
        quitLabelY = 0;
        dragOffset = 0;
        // -1 is outside every valid index
        selectedPieceIndex = -1;
        levelCol_ = -1;
        needsKeyCheck = false;
        nextWeaponId = 0;
        frameIndex = 0;
    }

    // a soft key only acts on its second press; the first one arms it
    public static boolean confirmSoftKey(int keyCode) {
        int softKey = -1;
        switch (keyCode) {
            // key codes for the right soft key: 35 and 54 are the '#' and '6' number-pad codes
            case -7:
            case 35:
            case 54:
                softKey = 1;
                break;
            // key codes for the left soft key: 42 and 52 are the '*' and '4' number-pad codes
            case -6:
            case 42:
            case 52:
                softKey = 0;
                break;
            case -5:
            case 53:
                // mode 13 is the text screen, where fire and '5' act as the right soft key
                if (screenMode == 13) {
                    softKey = 1;
                    break;
                }
                softKey = 0;
                break;
            default:
                break;
        }
        // keys that map to no soft key pass straight through
        if (softKey == -1) {
            return true;
        }
        if (!softKeyArmed[softKey]) {
            // the first press only starts a three-tick timer; softKeyArmed has to be set elsewhere
            // for the next press to pass
            softKeyTimers[softKey] = 3;
            return false;
        }
        // a confirmed press disarms the key, so the press after it needs arming again
        softKeyArmed[softKey] = false;
        return true;
    }

    private static void updateMusic() {
        // runs only every second tick; the counter is reset before any other check
        if (musicTicks < 2) {
            return;
        }
        musicTicks = 0;
        try {
            if (!soundOn) {
                return;
            }
            if (!mainMenuActive) {
                if (!mainMenuActive && gameMusicOn) {
                    playGameMusic();
                }
                return;
            }
            playMenuMusic();
        } catch (Exception e) {}
    }

    private static void restartLevel() {
        if (gameMusicOn) {
            // a new random track is picked before the state is reset; the order after that is
            // state, board, then timer
            currentTrack = GameData.random(firstTrack, lastTrack);
            playGameMusic();
        }
        clearBlobState();
        resetBoard(false);
        restartTimer();
    }

    private static boolean loadRecord(byte type) {
        boolean loaded = false;
        switch (type) {
            case 0:
                // a missing options record gets defaults that are written at once, so the next
                // start reads them; this path still returns false
                if (!GameData.open("NLUNBLOCK2_opt", optionsRecordSize)) {
                    // no saved options yet: use the defaults and store them
                    if (vibrationSupported) {
                        vibrationOn = true;
                    } else {
                        vibrationOn = false;
                    }
                    gameMusicOn = false;
                    controlMode = 1;
                    volume = SoundPlayer.defaultVolume;
                    alternateHelp = false;
                    // allocated only when missing, but every entry is reset to 1
                    if (itemValues == null) {
                        itemValues = new int[pageCount];
                    }
                    for (int i = 0; i < pageCount; i++) {
                        itemValues[i] = 1;
                    }
                    saveRecord((byte) 0);
                    break;
                }
                // the read order must stay the exact reverse of the write order in saveRecord; a
                // new field needs a matching place in both
                controlMode = GameData.readInt(1);
                alternateHelp = GameData.readBoolean();
                volume = GameData.readInt(1);
                vibrationOn = GameData.readBoolean();
                gameMusicOn = GameData.readBoolean();
                colorScheme = GameData.readInt(1);
                // array lengths come from the arrays already in place, so they must be allocated
                // before loading
                keyDown = GameData.readBooleans(keyDown.length);
                unlockedCount = GameData.readInt(1);
                solvedCount = GameData.readInt(1);
                // ten score rows, matching the 9..0 loop in saveRecord
                for (int i = 0; i < 10; i++) {
                    bestScores[i] = GameData.readInts(bestScores[i].length);
                    bestScoreFlags[i] = GameData.readBooleans(bestScoreFlags[i].length);
                }
                bestScoreCount = GameData.readInt(1);
                unlocked = GameData.readBooleans(unlocked.length);
                for (int i = 0; i < pageCount; i++) {
                    packMoves[i] = GameData.readInts(packLevelCounts[i]);
                    packTimes[i] = GameData.readInts(packLevelCounts[i]);
                    packCompleted[i] = GameData.readBooleans(packLevelCounts[i]);
                }
                itemValues = GameData.readInts(pageCount);
                GameData.close();
                loaded = true;
                break;
            case 1:
                // only counterMode is kept in the progress record, and the size is recomputed
                // before opening
                progressRecordSize = computeProgressRecordSize();
                if (GameData.exists("NLUNBLOCK2_con")) {
                    GameData.open("NLUNBLOCK2_con", progressRecordSize);
                    counterMode = GameData.readInt(1);
                    GameData.close();
                    loaded = true;
                }
                break;
            default:
                break;
        }
        return loaded;
    }

    // values are written in reverse order of reading
    private static void saveRecord(byte type) {
        switch (type) {
            case 0:
                {
                    GameData.create(optionsRecordSize);
                    GameData.write(GameData.toBytes(itemValues));
                    // the per-pack loop runs backwards and writes each pack's fields in reverse,
                    // mirroring the forward reads in loadRecord
                    for (int i = pageCount - 1; i >= 0; i--) {
                        GameData.write(GameData.toBytes(packCompleted[i]));
                        GameData.write(GameData.toBytes(packTimes[i]));
                        GameData.write(GameData.toBytes(packMoves[i]));
                    }
                    GameData.write(GameData.toBytes(unlocked));
                    GameData.write(GameData.intToBytes(bestScoreCount));
                    for (int i = 9; i >= 0; i--) {
                        GameData.write(GameData.toBytes(bestScoreFlags[i]));
                        GameData.write(GameData.toBytes(bestScores[i]));
                    }
                    GameData.write(GameData.intToBytes(solvedCount));
                    GameData.write(GameData.intToBytes(unlockedCount));
                    GameData.write(GameData.toBytes(keyDown));
                    GameData.write(GameData.intToBytes(colorScheme));
                    GameData.write(GameData.toBytes(gameMusicOn));
                    GameData.write(GameData.toBytes(vibrationOn));
                    GameData.write(GameData.intToBytes(volume));
                    GameData.write(GameData.toBytes(alternateHelp));
                    GameData.write(GameData.intToBytes(controlMode));
                    GameData.commit("NLUNBLOCK2_opt");
                    GameData.close();
                    return;
                }
            case 1:
                {
                    progressRecordSize = computeProgressRecordSize();
                    GameData.create(progressRecordSize);
                    GameData.write(GameData.intToBytes(counterMode));
                    GameData.commit("NLUNBLOCK2_con");
                    GameData.close();
                    break;
                }
            default:
                break;
        }
    }

    // shows a notice while the device is held in an unsupported orientation
    private final boolean drawRotationWarning(Graphics graphics, int color, BitmapFont font) {
        int width = getWidth();
        int height = getHeight();
        // counts as rotated when the logical width is nearer the canvas height than its width and
        // the logical height nearer the canvas width, e.g. logical 240x320 on a 320x240 canvas; a
        // square canvas never counts
        boolean rotated = Math.abs(logicalWidth() - height) < Math.abs(logicalWidth() - width)
                && Math.abs(logicalHeight() - width) < Math.abs(logicalHeight() - height);
        if (!rotated) {
            return false;
        }
        int areaWidth = logicalWidth();
        int areaHeight = logicalHeight();
        // the wrapped lines are built once and cached; text is wrapped to three quarters of the
        // logical width, e.g. 180 of 240
        if (rotationMessageLines == null || rotationMessageLines.length <= 0) {
            try {
                rotationMessageLines = GameData.texts.wrap(GameData.texts.get("rot_scr_err"), font, areaWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        // falls back to built-in text when the lookup fails or wraps to nothing
        if (rotationMessageLines == null || rotationMessageLines.length <= 0) {
            try {
                rotationMessageLines = GameData.texts.wrap("This screen orientation is not supported.  Please adjust your screen position to continue.",
                        font, areaWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        graphics.setClip(0, 0, areaWidth, areaHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, areaWidth, areaHeight);
        if (rotationMessageLines != null) {
            int lineHeight = font.getHeight() * 2;
            // lines are spaced two font heights apart and the trailing gap after the last line is
            // dropped before centering, e.g. height 10, gap 2, three lines: 60 - 12 = 48 tall,
            // starting at (320 - 48) / 2 = 136
            int y = areaHeight - (lineHeight * rotationMessageLines.length - (lineHeight - (font.getHeight() - font.lineGap))) >> 1;
            for (int i = 0; i < rotationMessageLines.length; i++) {
                int x = areaWidth - font.stringWidth(rotationMessageLines[i]) >> 1;
                font.drawString(graphics, rotationMessageLines[i], x, y, 20);
                y += lineHeight;
            }
            return true;
        }
        // the notice covers the screen even with no text, so the caller still treats it as shown
        return true;
    }

    public final void run() {
        paintPending = false;
        quitRequested = false;
        initialize();
        BitmapFont font;
        try {
            // the platform layer gets its own font, falling back to the first game font when
            // loading fails
            font = BitmapFont.load("3", "3");
        } catch (Exception e) {
            font = fonts[0];
        }
        Platform.init(this, font);
        platformMenuEnabled = Platform.isMenuEnabled();
        // the platform may end the app before any resources are loaded
        if (Platform.shouldExit()) {
            NET_Lizard.quit();
            return;
        }
        Platform.frameColor = Platform.rgb(39, 85, 118);
        Platform.textColor = Platform.rgb(255, 255, 255);
        Platform.buttonColor = Platform.rgb(42, 111, 143);
        Platform.highlightTextColor = Platform.rgb(255, 255, 230);
        Platform.accentColor = Platform.rgb(41, 198, 214);
        Platform.selectColor = Platform.rgb(10, 164, 228);
        Platform.shadowColor = Platform.rgb(14, 65, 101);
        Platform.layout = computeLayout();
        if (extraLinkText == null) {
            extraLinkText = Platform.getLinkText();
        }
        shareAvailable = Platform.isShareAvailable();
        // must follow initialize, which is where the text fonts are expected to be ready
        Achievements.init(this, GameData.fonts[textFontIndex]);
        freeMemory();
        loadResources();
        // loading may itself request a quit
        if (quitRequested) {
            return;
        }
        createMenus();
        if (hasSavedSettings()) {
            applySettings();
        }
        if (soundSupported) {
            loadSounds();
        }
        // splash and title images are only needed during loading and are dropped to free memory
        splashImage = null;
        titleImages = null;
        stopSound();
        mainMenuActive = true;
        while (!quitRequested) {
            if (mainMenuActive) {
                screenMode = 1;
                // the menus block until closed; the play loop below only runs if one of them sets
                // gameRunning
                showMainMenu();
            } else if (pauseMenuActive) {
                screenMode = 1;
                showPauseMenu();
            }
            screenMode = 2;
            while (gameRunning) {
                // the platform overlay can take over; the game then goes back to the main menu
                // with keys cleared
                if (platformMenuEnabled && Platform.update(mainMenuActive)) {
                    clearKeys();
                    frameCounter = 0;
                    gameRunning = false;
                    mainMenuActive = true;
                    break;
                }
                // while interrupted only repaints continue, every 7 ms, with no game updates
                if (Platform.isInterrupted()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                }
                frameStart = System.currentTimeMillis();
                processInput();
                if (resetFrameCounter) {
                    frameCounter = 0;
                    resetFrameCounter = false;
                }
                if (!gameRunning) {
                    break;
                }
                // input is still read while suspended, but updating and painting are skipped
                if (Platform.isSuspended()) {
                    continue;
                }
                updateGame();
                updateEnd = System.currentTimeMillis();
                updateTime = updateEnd - frameStart;
                paintFrame();
                paintEnd = System.currentTimeMillis();
                paintTime = paintEnd - updateEnd;
                frameTime = paintEnd - frameStart;
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
                // keep a steady frame rate
                if (frameTime < frameDuration) {
                    try {
                        Thread.sleep(frameDuration - frameTime);
                    } catch (Exception e) {}
                    frameTime = frameDuration;
                }
            }
        }
        shutdown();
        NET_Lizard.quit();
    }

    private static void finishLevel(boolean solved) {
        splashImage = null;
        pieceMoving = false;
        // the level count comes from the current pack or stage depending on packMode
        int levelCount = packMode ? packLevelCounts[packIndex] : stageLevelCounts[stageIndex];
        if (solved) {
            clearBlobState();
            levelIndex++;
            // after the last level the index wraps to 0 and play returns to the pack or stage
            // menu; stage mode also moves to the next stage
            if (levelIndex >= levelCount) {
                levelIndex = 0;
                gameRunning = false;
                mainMenuActive = true;
                stopSound();
                if (packMode) {
                    showPackMenu();
                    return;
                }
                stageIndex++;
                showStageMenu();
                return;
            }
            loadCurrentLevel();
            return;
        }
        // a failed level is replayed with fresh state
        restartLevel();
    }

    private static void showPauseMenu() {
        pauseMenuActive = true;
        frameCounter = 0;
        clearKeys();
        menuAccepted = false;
        // slot 2 of an item holds the value it shows, e.g. volume 70 shows as 7; for vibration 0
        // means on
        pauseMenuItems[1][2] = soundOn ? volume / 10 : 0;
        pauseMenuItems[18][2] = vibrationOn ? 0 : 1;
        pauseMenuItems[20][2] = colorScheme;
        pauseMenuItems[21][2] = controlMode;
        if (!soundSupported) {
            pauseMenuItems[13] = removeMenuItem(pauseMenuItems[13], 1);
        }
        if (!vibrationSupported) {
            pauseMenuItems[13] = removeMenuItem(pauseMenuItems[13], 18);
        }
        if (!controlOptionAvailable) {
            pauseMenuItems[13] = removeMenuItem(pauseMenuItems[13], 21);
        }
        // item 14 is always taken out of the pause menu's first list
        pauseMenuItems[0] = removeMenuItem(pauseMenuItems[0], 14);
        int fontIndex = fontFor(menuFontIndex);
        int fontHeight = fonts[fontIndex].getHeight();
        // touch layouts use the fixed item height and overlap items by an eighth of it; otherwise
        // items are 1.5 font heights with a quarter-height gap, e.g. font 16 gives 24 and 4
        int itemHeight = hasTouchLayout(0) ? menuItemHeight : fontHeight + (fontHeight >> 1);
        int itemSpacing = hasTouchLayout(0) ? -(menuItemHeight >> 3) : fontHeight >> 2;
        // layouts 0 and 1 always use the quarter-height gap
        if (layoutType == 1 || layoutType == 0) {
            itemSpacing = fontHeight >> 2;
        }
        int menuWidth;
        // the width stays between half and all of the screen, e.g. 60 + 2 * 10 = 80 on a 240-wide
        // screen becomes 120
        if ((menuWidth = pauseMenuWidth + (menuPadding << 1)) > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < screenWidth >> 1) {
            menuWidth = screenWidth >> 1;
        }
        int menuX = screenCenterX - (menuWidth >> 1);
        int margin = menuMargin + 2;
        int menuHeight;
        int menuY;
        switch (layoutType) {
            case 3:
                // layout 3 leaves no room for a soft key bar
                menuHeight = screenHeight - (margin << 1);
                menuY = screenCenterY - (menuHeight >> 1);
                break;
            default:
                menuHeight = screenHeight - softKeyBarHeight - (margin << 1);
                menuY = screenCenterY - (menuHeight >> 1);
                break;
        }
        setupMenu(pauseMenuItems, strings[2], menuX, menuY, menuWidth, menuHeight, itemHeight, itemSpacing, true);
        int repeat = 1;
        while (repeat != 0) {
            int selection = runMenu();
            repeat = 0;
            switch (selection) {
                case 3:
                    gameRunning = true;
                    restartLevel();
                    // continue skips the resume below and, with repeat already 0, ends the loop;
                    // every choice closes the menu after one selection
                    continue;
                case 4:
                    showOptions();
                    continue;
                case 5:
                    stopSound();
                    gameRunning = false;
                    quitRequested = true;
                    // quitting from the pause menu saves both records, progress first
                    saveRecord((byte) 1);
                    saveRecord((byte) 0);
                    disposeMenus();
                    continue;
                case 15:
                    // choice 15 marks a key as pressed before play resumes
                    keyWasPressed = true;
                    break;
                default:
                    break;
            }
            gameRunning = true;
        }
        hideMenu();
        pauseMenuActive = false;
        frameCounter = 0;
    }

    private static void startGame() {
        mainMenuActive = false;
        gameRunning = true;
        // menus are released before per-level state is cleared and the level is loaded
        disposeMenus();
        clearBlobState();
        loadCurrentLevel();
    }

    private final void fade(int step) {
        if (!fadeEnabled) {
            return;
        }
        // a positive step fades from 255 down, any other from 0 up; a step of 0 never leaves the
        // range
        if (step > 0) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        while (fadeAlpha >= 0 && fadeAlpha <= 255) {
            fadeFrameStart = System.currentTimeMillis();
            fadeAlpha -= step;
            paintFrame();
            long now;
            // each fade frame lasts at least 50 ms, e.g. a step of 51 takes six frames, about 300
            // ms
            if ((now = System.currentTimeMillis()) - fadeFrameStart < 50L) {
                try {
                    Thread.sleep(50L - (now - fadeFrameStart));
                } catch (Exception e) {}
            }
        }
    }

    private void showMainMenu() {
        mainMenuActive = true;
        Platform.update(mainMenuActive);
        updateMenuTexts();
        // slot 2 carries the shown value: volume in tenths, vibration and help with 0 meaning on
        mainMenuItems[8][2] = soundOn ? volume / 10 : 0;
        mainMenuItems[9][2] = vibrationOn ? 0 : 1;
        mainMenuItems[33][2] = gameMusicOn ? 1 : 0;
        mainMenuItems[32][2] = colorScheme;
        mainMenuItems[37][2] = alternateHelp ? 0 : 1;
        if (!soundSupported) {
            mainMenuItems[1] = removeMenuItem(mainMenuItems[1], 8);
        }
        if (!vibrationSupported) {
            mainMenuItems[1] = removeMenuItem(mainMenuItems[1], 9);
        }
        // without game music the setting is forced off as well as hidden
        if (!gameMusicAvailable) {
            gameMusicOn = false;
            mainMenuItems[1] = removeMenuItem(mainMenuItems[1], 33);
        }
        // item 27 is inserted before 28 and 43, whose anchor lists include it
        if (platformMenuEnabled) {
            int[] anchors = {20, 16};
            mainMenuItems[0] = insertMenuItem(mainMenuItems[0], 27, anchors);
        } else {
            mainMenuItems[0] = removeMenuItem(mainMenuItems[0], 27);
        }
        if (extraLinkText != null) {
            int[] anchors = {20, 16, 27};
            mainMenuItems[0] = insertMenuItem(mainMenuItems[0], 28, anchors);
        }
        if (shareAvailable) {
            int[] anchors = {20, 16, 27, 28};
            mainMenuItems[0] = insertMenuItem(mainMenuItems[0], 43, anchors);
        }
        // item 25 is offered only while the progress record exists; choice 22 removes both
        if (GameData.exists("NLUNBLOCK2_con")) {
            int[] anchors = {8, 33, 9, 32};
            mainMenuItems[1] = insertMenuItem(mainMenuItems[1], 25, anchors);
        }
        if (bonusAvailable) {
            int[] anchors = {11, 20, 16, 27, 28, 6};
            if (bonusClaimed) {
                mainMenuItems[0] = insertMenuItem(mainMenuItems[0], 31, anchors);
            } else {
                mainMenuItems[0] = insertMenuItem(mainMenuItems[0], 15, anchors);
            }
        }
        int fontIndex = fontFor(menuFontIndex);
        int fontHeight = fonts[fontIndex].getHeight();
        int itemHeight = hasTouchLayout(0) ? menuItemHeight : fontHeight + (fontHeight >> 1);
        int itemSpacing = hasTouchLayout(0) ? -(menuItemHeight >> 3) : fontHeight >> 2;
        if (layoutType == 1 || layoutType == 0) {
            itemSpacing = fontHeight >> 2;
        }
        int menuWidth;
        if ((menuWidth = mainMenuWidth + (menuPadding << 1)) > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < screenWidth >> 1) {
            menuWidth = screenWidth >> 1;
        }
        int menuX = screenCenterX - (menuWidth >> 1);
        int margin = menuMargin;
        int availableHeight = screenHeight - (margin << 1);
        int menuY = margin;
        // with a title logo the menu starts below three quarters of the logo's height, e.g. 60 of
        // 80
        if (titleImages != null) {
            int logo = logoHeight();
            int logoSpace = logo - (logo >> 2);
            availableHeight -= logoSpace;
            menuY = logoSpace + margin;
        }
        int menuHeight = availableHeight - (titleHeight + (titleMargin << 1));
        frameCounter = 0;
        clearKeys();
        menuAccepted = false;
        setupMenu(mainMenuItems, strings[1], menuX, menuY, menuWidth, menuHeight, itemHeight, itemSpacing, false);
        while (true) {
            if (!mainMenuActive) {
                hideMenu();
                return;
            }
            int selection;
            switch (selection = runMenu()) {
                case 12:
                    showTextScreen(false);
                    continue;
                case 13:
                    showTextScreen(true);
                    continue;
                case 14:
                    gameRunning = false;
                    mainMenuActive = false;
                    quitRequested = true;
                    // quitting from the main menu saves only the options record
                    saveRecord((byte) 0);
                    continue;
                case 15:
                case 38:
                    showOffer();
                    continue;
                case 20:
                    packMode = false;
                    showStageMenu();
                    continue;
                case 22:
                    // resetting clears progress, scores, stages and achievements, deletes the
                    // progress record and takes items 25 and 11 out of the menu
                    clearProgress();
                    mainMenuItems[1] = removeMenuItem(mainMenuItems[1], 25);
                    progressResetFlag = 1;
                    clearScores();
                    GameData.delete("NLUNBLOCK2_con");
                    clearStages();
                    Achievements.reset();
                    mainMenuItems[0] = removeMenuItem(mainMenuItems[0], 11);
                    continue;
                case 27:
                    openPlatformMenu();
                    continue;
                case 28:
                    openLink();
                    continue;
                case 31:
                case 39:
                    claimOffer();
                    updateMenuTexts();
                    continue;
                case 34:
                case 35:
                case 36:
                    // selections 34 to 36 map to packs 0 to 2
                    packIndex = selection - 34;
                    packMode = true;
                    showPackMenu();
                    continue;
                case 42:
                case 43:
                    continue;
                default:
                    // any other selection closes the menu and leaves the play loop to decide what
                    // follows
                    gameRunning = false;
                    mainMenuActive = false;
                    continue;
            }
        }
    }

    // shows the credits or the help text until it is closed
    private static void showTextScreen(boolean credits) {
        creditsMode = credits;
        byte previousMode = screenMode;
        screenMode = 13;
        int width = screenWidth - 0;
        int top;
        // the text area starts at least one menu item height from the top
        if ((top = GameData.fonts[menuFontIndex].getHeight()) < menuItemHeight) {
            top = menuItemHeight;
        }
        int height = screenHeight - top - footerHeight();
        // the footer height is passed doubled to lineStep
        textLineStep = lineStep(footerHeight() << 1);
        String textName;
        if (credits) {
            textName = "cr";
        } else {
            // the help text is "h", or "h1" when alternateHelp is set
            textName = "h";
            if (alternateHelp) {
                textName = new StringBuffer().append(textName).append("1").toString();
            }
        }
        prepareBuffer();
        if (screenBuffer != null) {
            // with a buffer, the panel is drawn once into it and later drawing goes there
            drawPanel(screenBuffer.getGraphics(), 0, top, width, height);
            drawingToBuffer = true;
        }
        showText(textName, 0, top, width, height, true, false, true, 256, true, false);
        waitForClose();
        // visited links are only ever set from here, never cleared
        if (credits) {
            if (linkVisited[0]) {
                firstLinkVisited = true;
            }
            if (linkVisited[1]) {
                secondLinkVisited = true;
            }
            if (linkVisited[2]) {
                thirdLinkVisited = true;
            }
        }
        restoreScreen();
        drawingToBuffer = false;
        // the buffer is thrown away and recreated, so the text screen's contents do not carry over
        screenBuffer = null;
        prepareBuffer();
        screenMode = previousMode;
        creditsMode = false;
    }
}
