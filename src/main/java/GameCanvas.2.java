import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the screen, menu and board state in static fields shared by the blocking loop methods
 * below. Each loop runs on the calling thread until one of its exit keys is handled.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int fadeAlpha;
    public static int[][] cellData;
    public static int tileSize2;
    public static boolean hasExtraRow;
    public static boolean soundOn2;
    public static boolean paused;
    public static boolean menuOpen;
    public static byte fontIndex;
    public static byte defaultPalette;
    public static byte centerSlot;
    public static int currentLevel;
    public static int levelCount;
    public static int levelIndex;
    public static int[][] grid;
    public static int gridSize;
    public static int bottomPad;
    public static boolean inMenu;
    public static boolean dialogOpen;
    public static boolean firstRun = true;
    public static boolean fading;
    public static boolean active = true;
    public static boolean firstRun2;
    public static boolean[][] visitedCells;
    public static int[][] tileMap;
    public static int[][] bestScores;
    public static final int[] baseColumns;
    public static final int[] columnWidths;
    public static final int[] levelNameCodes;
    public static String pendingUrl;
    public static int stageCount;
    public static int objectCount;
    public static int[] rowLimits;
    public static int[] colHeights;
    public static int firstLockedIndex;
    public static int[] itemValues;
    private static int maxSpriteId;
    public static int frameCounter;
    public static int frameCounterLimit;
    public static int cursorY;
    public static int arrowHalfHeight;
    public static boolean isSaved;
    public static boolean cheatEnabled;
    public static boolean hintShown;
    public static boolean flashing;
    public static boolean altLayout;
    public static boolean autoScroll;
    public static boolean hasPendingAction;
    public static boolean bounce;
    public static boolean listVisible;
    public static boolean menuRunning;
    public static Image[] cardImages;
    public static int boardSizePx;
    public static int boardWidthPx;
    public static int boardX;
    public static int boardY;
    public static int frameCounter2;
    public static int delayTimer;
    public static int areaIndex;
    public static int angle;
    public static int bottomY;
    public static int pulseDelay;
    public static int cursorY2;
    public static int[] keyTimers;
    public static int tileSize;
    public static int timeBonus;
    public static boolean busy;
    public static Image fontImage;
    public static int currentCount;
    public static int boardIndex;
    public static int cursorRow;
    public static Image bubbleImage;
    public static int bubbleWidth;
    public static int camX;
    public static int dragIndex;
    public static Image[] effectImages;
    public static BitmapFont[] fonts;
    private static int screenHeight2;
    public static Image bannerImage;
    public static int counterMode;
    public static int targetPos;
    public static int pendingKey;
    public static int[] keySequence;
    public static boolean frameReady;
    public static boolean keyReleasedFlag;
    public static int loadTotal;
    public static boolean messageShowing;
    public static int barHeight2;
    public static Image bufferImage;
    public static int loadDone;
    public static int filledWidth;
    public static int loadRatio;
    public static String dialogText;
    public static int barWidth;
    public static int barLeft;
    public static int barTop;
    public static byte cheatState;
    public static boolean[] optionChecked;
    public static long lastKeyTime;
    public static String[] menuLabels;
    public static Image[] loadImages;
    public static Image lockImage;
    public static Image[] headerImages;
    public static Image footerImage;
    public static boolean easyMode;
    public static Image cachedImage;
    public static byte screenState;
    public static byte altMode;
    public static int bestScore;
    public static int cellWidth3;
    public static int cellsPerColumn;
    public static int cellsPerRow;
    public static int pageRow;
    public static boolean buttonPressed;
    public static int gridPage;
    public static int gridPageCount;
    private static long frameDelay;
    public static Image cursorImage;
    public static Image cursorImage2;
    public static boolean soundOn;
    public static int soundVolume;
    public static boolean[] unlocked;
    public static Image[] borderImages;
    public static boolean[] hidden2;
    public static int headerPad;
    public static int rowCount;
    public static int rowCountLimit;
    public static int[] rowValues;
    public static int rowCount2;
    private static long frameEndTime;
    private static long frameStartTime;
    public static boolean exitRequested2;
    public static boolean moved;
    public static boolean menuFlag;
    public static int[][] menuTable;
    public static boolean hasOverlay;
    public static int currentNode;
    public static int menuItemIndex;
    private static int screenWidth;

    /**
     * Blocking level-select loop; screenState is 8 after it returns.
     */
    private static void runLevelSelect() {
        resetPaintFlags();

        initLevelSelectScreen();

        int endLevel = cellsPerRow * cellsPerColumn;
        boolean keepRunning = true;

        pendingKey = 0;
        // Any exception in a frame is swallowed and the next frame runs; only the exit keys end
        // the loop.
        while (keepRunning == true) {
            try {
                tickKeyTimers();
                setAngles(1, bubbleWidth >> 2);
                frameCounter2++;
                NET_Lizard.canvas.refreshRender();
                // Each case pairs a negative device key code with the ASCII code of a keypad key:
                // 35 '#', 42 '*', 53 '5', 54 '6', 52 '4', 56 '8', 50 '2'.
                switch (pendingKey) {
                case -7:
                case 35:
                    // A key that consumeKey rejects is dropped. The '#' exit leaves hintShown true
                    // and a confirmed selection leaves it false, so the two exits can be told
                    // apart.
                    if (consumeKey(pendingKey) == false) {
                        pendingKey = 0;
                        break;
                    }
                    hintShown = true;
                    pendingKey = 0;
                    keepRunning = false;
                    break;
                case -6:
                case -5:
                case 42:
                case 53: {
                    int i, j;
                    j = 0;
                    // Flat index of the highlighted cell, gridPage * cellWidth3 + pageRow, the
                    // same value clampScroll computes.
                    for (i = 0; i < gridPage; i++) {
                        j += cellWidth3;
                    }
                    j += pageRow;

                    if (consumeKey(pendingKey) == false) {
                        // On a cell at or beyond itemValues[boardIndex], in altLayout without
                        // hasExtraRow, a rejected key still records the cell in targetPos and sets
                        // moved. An accepted key keeps the loop running instead of exiting.
                        if (altLayout == true && j >= itemValues[boardIndex] && hasExtraRow == false) {
                            moved = true;
                            cursorY2 = 5;
                            targetPos = j;
                        }
                        pendingKey = 0;
                        break;
                    }
                    else {
                        if (altLayout == true && j >= itemValues[boardIndex] && hasExtraRow == false) {
                            pendingKey = 0;
                            break;
                        }
                        else {
                            hintShown = false;
                            pendingKey = 0;
                            keepRunning = false;
                        }
                    }
                    break;
                }
                case -4:
                case 54:
                    // When checkTimeout returns false the key stays in pendingKey and is retried
                    // next frame, unlike a rejected consumeKey, which clears it.
                    if (checkTimeout() == false) {
                        break;
                    }
                    // pageRow is a flat index inside a page of cellsPerRow x cellsPerColumn cells.
                    // Stepping off the right column moves to the next page in the same row: with
                    // cellsPerRow 3, pageRow 2 becomes 3, then gridPage + 1 and pageRow 0. On the
                    // last page the step is undone.
                    if (buttonPressed != true) {
                        pageRow++;
                        if (pageRow % cellsPerRow == 0) {
                            gridPage++;
                            if (gridPage >= gridPageCount) {
                                gridPage--;
                                pageRow--;
                            }
                            else {
                                pageRow -= cellsPerRow;
                            }
                        }
                    }
                    pendingKey = 0;
                    break;
                case -3:
                case 52:
                    if (checkTimeout() == false) {
                        break;
                    }
                    if (buttonPressed != true) {
                        pageRow--;
                        // Mirror of the right step. With cellsPerRow 3, pageRow 3 becomes 2, and
                        // since (2 + 1) % 3 == 0 this gives gridPage - 1 and pageRow 5, the same
                        // row on the previous page.
                        if ((pageRow + 1) % cellsPerRow == 0) {
                            gridPage--;
                            if (gridPage < 0) {
                                gridPage++;
                                pageRow++;
                            }
                            else {
                                pageRow += cellsPerRow;
                            }
                        }
                    }
                    pendingKey = 0;
                    break;
                case -2:
                case 56:
                    if (checkTimeout() == false) {
                        break;
                    }
                    // buttonPressed marks the position reached by moving Up from the top row
                    // outside altLayout. There, Down only clears it, and Left, Right and Up leave
                    // pageRow alone.
                    if (buttonPressed != true) {
                        pageRow += cellsPerRow;
                        if (pageRow >= endLevel) {
                            pageRow -= cellsPerRow;
                        }
                    }
                    else {
                        buttonPressed = false;
                    }
                    pendingKey = 0;
                    break;
                case -1:
                case 50:
                    if (checkTimeout() == false) {
                        break;
                    }
                    if (buttonPressed != true) {
                        pageRow -= cellsPerRow;
                        if (pageRow < 0) {
                            // In altLayout the top row is a hard stop. Otherwise leaving it sets
                            // buttonPressed and keeps pageRow on the top row.
                            if (altLayout == true) {
                                pageRow += cellsPerRow;
                            }
                            else {
                                buttonPressed = true;
                                pageRow += cellsPerRow;
                            }
                        }
                    }
                    pendingKey = 0;
                    break;
                }
                frameReady = true;
                if (keyReleasedFlag) {
                    pendingKey = 0;
                    keyReleasedFlag = false;
                }
                Thread.sleep(frameDelay);
            }
            catch (Exception ex) {
            }
        }
        clearBackgroundImage();
        screenState = 8;
    }

    /**
     * showSplashLoop
     */
    private final boolean runSplashLoop() {
        // Returns false at once when no cached image is loaded. Otherwise it waits at least one
        // second after the fade, in 50 ms frames, and returns only while bounce is false, so it
        // keeps looping as long as bounce stays true.
        screenState = 4;
        loadLockedImage(true);
        loadTiles(4, true);
        if (cachedImage != null) {
            fadeScreen(10);
            frameStartTime = System.currentTimeMillis();
            while (true) {
                decayRecoil(true);
                refreshRender();
                frameEndTime = System.currentTimeMillis();
                try {
                    Thread.sleep(50);
                }
                catch (Exception e) {
                }
                if ((frameEndTime - frameStartTime) >= 1000 && bounce == false) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Blocking stage-select loop. (rowCount, headerPad) is a two-level cursor, with headerPad in
     * 0..rowCount2-1 and rowCount in 0..rowCountLimit-1.
     */
    private static void runStageSelect() {
        resetPaintFlags();

        initStageSelectScreen();
        boolean running = true;

        pendingKey = 0;
        while (running == true) {
            try {
                setAngles(0, bubbleWidth);
                tickKeyTimers();
                toggleBlink();
                frameCounter2++;
                NET_Lizard.canvas.refreshRender();
                switch (pendingKey) {
                    case -7:
                    case 35:
                        if (consumeKey(pendingKey) == false) {
                            pendingKey = 0;
                            break;
                        }
                        autoScroll = true;
                        pendingKey = 0;
                        running = false;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53: {
                        if (consumeKey(pendingKey) == false) {
                            pendingKey = 0;
                            break;
                        }
                        int num;
                        // Entries from firstLockedIndex on cannot be chosen unless hasExtraRow is
                        // set; selecting one only sets exitRequested2 and the loop continues.
                        if ((num = computeHeaderHeight()) >= firstLockedIndex && hasExtraRow == false) {
                            exitRequested2 = true;
                            pendingKey = 0;
                            break;
                        }
                        autoScroll = false;
                        pendingKey = 0;
                        running = false;
                        break;
                    }
                    case -4:
                    case 54:
                        // Example with rowCount2 4: headerPad 3 becomes 4, so rowCount goes up by
                        // 1 and headerPad resets to 0. At the last rowCount both steps are undone.
                        headerPad++;
                        if (headerPad >= rowCount2) {
                            rowCount++;
                            if (rowCount >= rowCountLimit) {
                                rowCount--;
                                headerPad--;
                            }
                            else {
                                headerPad = 0;
                            }
                        }
                        pendingKey = 0;
                        break;
                    case -3:
                    case 52:
                        headerPad--;
                        if (headerPad < 0) {
                            rowCount--;
                            if (rowCount < 0) {
                                rowCount++;
                                headerPad++;
                            }
                            else {
                                headerPad = rowCount2 - 1;
                            }
                        }
                        pendingKey = 0;
                        break;
                    case -2:
                    case 56:
                        pendingKey = 0;
                        break;
                    case -1:
                    case 50:
                        if (checkTimeout() == false) {
                            break;
                        }
                        pendingKey = 0;
                        break;
                }
                frameReady = true;
                if (keyReleasedFlag) {
                    pendingKey = 0;
                    keyReleasedFlag = false;
                }
                Thread.sleep(frameDelay);
            }
            catch (Exception ex) {
            }
        }

        // Images are released only on the '#' exit, where autoScroll is true.
        if (autoScroll == true) {
            releaseImages();
        }
        screenState = 1;
    }

    /**
     * While the fade is still running, hasPendingAction is set true. Once updateFading reports the
     * end, the method returns and hasPendingAction keeps its last value.
     */
    private final void layoutMenu() {
        if (fading == true) {
            fading = updateFading();
        }
        if (fading == false) {
            return;
        }
        hasPendingAction = fading;
    }

    private static void runShop() {
        resetPaintFlags();

        initShopScreen();
        boolean running = true;

        pendingKey = 0;
        while (running == true) {
            try {
                setAngles(1, bubbleWidth >> 2);
                tickKeyTimers();
                frameCounter2++;
                NET_Lizard.canvas.refreshRender();
                switch (pendingKey) {
                    case -7:
                    case 35:
                        if (consumeKey(pendingKey) == false) {
                            pendingKey = 0;
                            break;
                        }
                        pendingKey = 0;
                        running = false;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53: {
                        if (consumeKey(pendingKey) == false) {
                            pendingKey = 0;
                            break;
                        }

                        // hidden2 marks items already bought; choosing one again does nothing and
                        // the shop stays open.
                        int num = computeHeaderHeight();
                        if (hidden2[num] == true) {
                            pendingKey = 0;
                            break;
                        }

                        pendingKey = 0;
                        int total = computeTotalTime(false);
                        int cost = rowValues[num];
                        // A purchase adds the cost to timeBonus and marks the item before
                        // currentCount is recomputed, then saves. With too little total an alert
                        // is shown instead. Either way the shop closes.
                        if (total >= cost) {
                            timeBonus += cost;
                            hidden2[num] = true;
                            currentCount = computeTotalTime(false);
                            onItemPurchased();
                            saveState((byte) 0);
                        }
                        else {
                            showAlert(16);
                        }
                        running = false;
                        pendingKey = 0;
                        break;
                    }
                    case -4:
                    case 54:
                        pendingKey = 0;
                        break;
                    case -3:
                    case 52:
                        pendingKey = 0;
                        break;
                    case -2:
                    case 56:
                        pendingKey = 0;
                        break;
                    case -1:
                    case 50:
                        if (checkTimeout() == false) {
                            break;
                        }
                        pendingKey = 0;
                        break;
                }
                frameReady = true;
                if (keyReleasedFlag) {
                    pendingKey = 0;
                    keyReleasedFlag = false;
                }
                Thread.sleep(frameDelay);
            }
            catch (Exception ex) {
            }
        }
        altMode = screenState;
    }

    /**
     * Renders one frame with the list hidden before applying the change. Turning sound on restores
     * NetClient.defaultVolume only when the volume is 0, so a nonzero level is kept; turning it
     * off zeroes it.
     */
    private void setSoundOn(boolean on) {
        menuRunning = true;
        listVisible = false;
        refreshRender();
        menuRunning = false;
        soundOn = on;
        if (on == true) {
            if (soundVolume == 0) {
                soundVolume = NetClient.defaultVolume;
            }
        }
        else {
            soundVolume = 0;
        }
        setVolume(soundVolume);
        screenState = 0;
    }

    // Inserts value right after the last of the given keys found in arr (from index 4 on) and bumps the count at index 2.
    private static int[] insertElement(int[] arr, int value, int[] keys) {
        for (int i = 4; i < arr.length; i++) {
            if (arr[i] == value) {
                return arr;
            }
        }
        // The insert position defaults to 4, the first list slot; when keys[0] is -1 the key
        // search is skipped and the value goes to the front. Example: arr {a, b, 2, c, 10, 20},
        // value 30 and keys {10} give {a, b, 3, c, 10, 30, 20}.
        int count = 4;
        if (keys[0] != -1) {
            for (int i = 0; i < keys.length; i++) {
                for (int j = 4; j < arr.length; j++) {
                    if (arr[j] == keys[i]) {
                        if (count < j + 1) {
                            count = j + 1;
                        }
                    }
                }
            }
        }
        int[] result = new int[arr.length + 1];
        System.arraycopy(arr, 0, result, 0, count);
        result[2]++;
        // The byte cast keeps only the low 8 bits, so only values in -128..127 are stored as
        // given.
        result[count] = (byte) value;
        System.arraycopy(arr, count, result, count + 1, arr.length - count);
        return result;
    }

    /**
     * Splits the move into steps of at most tileSize2 pixels, so a long drag cannot pass through a
     * block thinner than the total distance. dx is cumulative: with tileSize2 16 and dist 40,
     * tryMoveBlock is called with 16, 32, then 40, and the loop stops at the first collision. A
     * dist of 0 makes no call and returns false.
     */
    private static boolean slideUntilBlocked(int id, int dist) {
        int dx = 0;
        boolean collided = false;
        boolean proceed = false;
        do {
            proceed = false;
            if (dist != 0) {
                if (ResourceLoader.abs(dist) < tileSize2) {
                    dx += dist;
                    dist = 0;
                }
                else {
                    dx += dist > 0 ? tileSize2 : -tileSize2;
                    dist += (dist > 0 ? -tileSize2 : tileSize2);
                }
                proceed = true;
            }
            if (proceed == true) {
                collided = tryMoveBlock(id, dx);
                proceed = !collided;
            }
        }
        while (proceed == true);
        return collided;
    }

    /**
     * Checks whether the selected block camX can shift by dx, dy cells on grid. A horizontal block
     * (field 6 is 0) may not move vertically, and a vertical one (1) may not move horizontally.
     * camX 0 means nothing is selected, but cellData[camX] is read before that check, so row 0
     * must exist. Cells holding camX itself count as free, so a block can slide over its own old
     * cells.
     */
    private static boolean canPlaceAt(int dx, int dy) {
        if ((cellData[camX][6] == 0 && dy != 0) || (cellData[camX][6] == 1 && dx != 0)) {
            return false;
        }
        else if (camX != 0) {
            int[] block = cellData[camX];
            int x = block[0] + dx;
            int y = block[1] + dy;
            if (block[6] == 0) {
                for (int t = x; t < x + block[7]; t++) {
                    if (y >= 0 && y < grid.length && t >= 0 && t < grid[0].length && (grid[y][t] == 0 || grid[y][t] == camX)) {
                        continue;
                    }
                    return false;
                }
            }
            else {
                for (int t = y; t < y + block[7]; t++) {
                    if (t >= 0 && t < grid.length && x >= 0 && x < grid[0].length && (grid[t][x] == 0 || grid[t][x] == camX)) {
                        continue;
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * In menuTable, a node row keeps its selected index in column 3 and item ids from column 4. An
     * item row has its type in column 0, number of states in 1, current state in 2, and 0 in
     * column 3 when disabled. Only type 2 items react. Returns true when the volume changed or one
     * of the gated items 9, 18, 21 or 33 changed a setting.
     */
    private static boolean toggleMenuOption(boolean dir, int keyCode) {
        int itemId;
        int tmpSoundLevel;
        boolean changed = false;
        menuTable[currentNode][3] = menuItemIndex;
        itemId = menuTable[currentNode][menuItemIndex + 4];
        switch (menuTable[itemId][0]) {
            case 2:
                if (menuTable[itemId][3] == 0) {
                    break;
                }
                tmpSoundLevel = soundVolume;
                // The volume item is 8 normally and 1 when hasOverlay is set. It moves in steps of
                // 10 within 0..100, and past 100 key 53 wraps to 0 while any other key clamps.
                // Example: 95 up gives 0 with key 53 and 100 with another key.
                if ((itemId == 8 && hasOverlay == false)
                        || (itemId == 1 && hasOverlay == true)) {
                    if (dir) {
                        if (menuTable[itemId][2] < menuTable[itemId][1] - 1) {
                            menuTable[itemId][2]++;
                        }
                        soundVolume += 10;
                        if (soundVolume > 100) {
                            if (keyCode == 53) {
                                soundVolume = 0;
                                menuTable[itemId][2] = 0;
                            }
                            else {
                                soundVolume = 100;
                            }
                        }
                    }
                    else {
                        if (menuTable[itemId][2] > 0) {
                            menuTable[itemId][2]--;
                        }
                        soundVolume -= 10;
                        if (soundVolume < 0) {
                            soundVolume = 0;
                        }
                    }
                    setVolume(soundVolume);
                    // Crossing from 0 to a positive level turns sound on, creates the player if
                    // needed, and starts music only in easyMode. Dropping to 0 turns sound off and
                    // stops music.
                    if (tmpSoundLevel == 0 && soundVolume > 0) {
                        soundOn = true;
                        if (NetClient.player == null) {
                            initSound();
                        }
                        if (easyMode == true) {
                            startMusic();
                        }
                    }
                    if (tmpSoundLevel != 0 && soundVolume == 0) {
                        soundOn = false;
                        stopMusic();
                    }
                    return true;
                }
                // Other type 2 items cycle their state and wrap to 0 after the last.
                if (menuTable[itemId][2] < menuTable[itemId][1] - 1) {
                    menuTable[itemId][2]++;
                }
                else {
                    menuTable[itemId][2] = 0;
                }
                if ((itemId == 9 && easyMode == true)
                        || (itemId == 18 && busy == true)) {
                    changed = true;
                    // State 0 sets menuFlag and stops NetClient; any other state clears menuFlag.
                    if (menuTable[itemId][2] == 0) {
                        menuFlag = true;
                        NetClient.stop();
                    }
                    else {
                        menuFlag = false;
                    }
                }
                if (itemId == 33 && easyMode == true) {
                    changed = true;
                    if (menuTable[itemId][2] == 0) {
                        isSaved = false;
                    }
                    else {
                        isSaved = true;
                    }
                }
                if (itemId == 21 && busy == true) {
                    changed = true;
                    counterMode = menuTable[itemId][2];
                }
                break;
            default:
        }
        return changed;
    }

    /**
     * The new key is appended only when more than 1000 ms have passed since lastKeyTime, which
     * this method reads but never sets. The pattern is '#' at index 0, then '2', '7', '8' or '9'
     * at index 1, choosing optionChecked[0..3], and the level argument must be '5'. Example: '#',
     * '8', then level '5' sets optionChecked[2].
     */
    private static void checkCheatCode(int level) {
        if (cheatEnabled == false) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean shift = false;
        if (hasPendingAction == true) {
            if ((now - (lastKeyTime)) > 1000) {
                shift = true;
            }
        }
        else {
            if ((now - (lastKeyTime)) > 1000) {
                shift = true;
            }
        }
        if (shift == true) {
            for (int i = 0; i < keySequence.length - 1; i++) {
                keySequence[i] = keySequence[i + 1];
            }
            keySequence[keySequence.length - 1] = level;
        }
        cheatState = 0;

        for (int i = 0; i < keySequence.length; i++) {
            switch (i) {
                case 0: {
                    if (keySequence[i] == '#') {
                        cheatState = 1;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    // After index 1, cheatState is no longer 1, so indices 2 and 3 never change
                    // it.
                    if (cheatState == 1) {
                        switch (keySequence[i]) {
                            case '2': {
                                cheatState = 10;
                                break;
                            }
                            case '7': {
                                cheatState = 11;
                                break;
                            }
                            case '8': {
                                cheatState = 12;
                                break;
                            }
                            case '9': {
                                cheatState = 13;
                                break;
                            }
                            default:
                                cheatState = 0;
                                break;
                        }
                    }
                    break;
                }
                case 4: {
                    if (cheatState >= 10 && level == '5') {
                        optionChecked[cheatState - 10] = true;
                        cheatState = 0;
                    }
                    break;
                }
                default:
            }
        }
    }

    /**
     * Runs only when firstRun2 is set and altLayout is not. Each new best counts toward
     * frameCounterLimit, and reaching it resets the counter and calls onLevelWon. Every new best
     * is saved.
     */
    private static void updateScore() {
        if (firstRun2 == false) {
            return;
        }
        if (altLayout == true) {
            return;
        }
        int score = computeTotalTime(false);
        if (bestScore < score) {
            bestScore = score;
            frameCounter++;
            if (frameCounter >= frameCounterLimit) {
                frameCounter = 0;
                onLevelWon();
                if (flashing == true) {
                    // resetGame repeats while Loader.state stays 1, then loadIntImage runs.
                    do {
                        resetGame();
                    }
                    while (Loader.state == 1);
                    loadIntImage();
                }
            }
            saveState((byte) 0);
        }
    }

    /**
     * Intersects x, y, w, h with the area cx, cy, cw, ch and sets the clip only when the result is
     * non-empty. Example: x -5, w 20, cx 0 and cw 100 give x 0, w 15. Returns false without
     * touching g when nothing remains or the rectangle lies wholly off screen.
     */
    private static boolean setClipRect(Graphics g, int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        if (x >= screenWidth || y >= screenHeight2 || x + w < 0 || y + h < 0) {
            return false;
        }
        if (x < cx) {
            w -= cx - x;
            x = cx;
        }
        if (y < cy) {
            h -= cy - y;
            y = cy;
        }
        if (x + w > cx + cw) {
            w = (cx + cw - x);
        }
        if (y + h > cy + ch) {
            h = (cy + ch - y);
        }
        if (w > 0 && h > 0) {
            g.setClip(x, y, w, h);
            return true;
        }
        return false;
    }

    /**
     * Tests moving block id by delta pixels from its base position. b[6] == 0 means horizontal,
     * otherwise vertical, and b[10]/b[11] are width and height. Leaves in b[4] the offset actually
     * allowed and returns true when an edge or another block cut the move short.
     */
    private static boolean tryMoveBlock(int id, int delta) {
        int[] b = cellData[id];
        int x = sinScaled(b[2]);
        int y = sinScaled(b[3]);

        if (b[6] == 0) {
            x += delta;
        }
        else {
            y += delta;
        }
        int w = b[10], h = b[11];
        int rx = x + w, by = y + h;

        if (b[6] == 0) {
            if (x < 0) {
                b[4] = -sinScaled(b[2]);
                return true;
            }
            else {
                // Example: boardWidthPx 120, base x 80, w 30 and delta 20 give rx 130, so b[4]
                // becomes 120 - 80 - 30 = 10, flush with the edge. Only the block whose id equals
                // currentLevel leaves the board here, and the drag and selection are cleared
                // before the win check.
                if (rx > boardWidthPx) {
                    b[4] = boardWidthPx - sinScaled(b[2]) - w;
                    if (id == currentLevel) {
                        onBlockExit(id);
                        dragIndex = 0;
                        camX = 0;
                        onLevelWonOrRefresh();
                    }
                    return true;
                }
            }
        }
        else {
            if (y < 0) {
                b[4] = -sinScaled(b[3]);
                return true;
            }
            else {
                if (by > boardSizePx) {
                    b[4] = boardSizePx - sinScaled(b[3]) - h;
                    return true;
                }
            }
        }

        // Index 0 is skipped, so cellData rows 1..objectCount are the blocks, and rows whose field
        // 7 is 0 are ignored. The overlap test is strict, so blocks that only touch edges do not
        // collide. Only the first overlapping block found sets the stop offset.
        for (int j = 1; j <= objectCount; j++) {
            if (j == id || cellData[j][7] == 0) {
                continue;
            }
            int ox = sinScaled(cellData[j][2]);
            int oy = sinScaled(cellData[j][3]);
            int ow = cellData[j][10], oh = cellData[j][11];
            int orx = ox + ow, oby = oy + oh;
            if (!(x < orx && rx > ox && y < oby && by > oy)) {
                continue;
            }
            if (b[6] == 0) {
                if (delta < 0) {
                    // Stops flush against the obstacle. Moving left, the block's left edge lands
                    // on the obstacle's right edge; moving right, its right edge lands on the
                    // obstacle's left edge.
                    b[4] = (orx - sinScaled(b[2]));
                    return true;
                }
                else {
                    b[4] = (ox - sinScaled(b[2]) - w);
                    return true;
                }
            }
            else {
                if (delta < 0) {
                    b[4] = (oby - sinScaled(b[3]));
                    return true;
                }
                else {
                    b[4] = (oy - sinScaled(b[3]) - h);
                    return true;
                }
            }
        }
        b[4] = delta;
        return false;
    }

    /**
     * Moves pageRow back until the flat index is below the limit: rowLimits[boardIndex] in
     * altLayout, colHeights[cursorRow] otherwise. Example: cellWidth3 6, gridPage 1, pageRow 4 and
     * limit 8 give pageRow 1.
     */
    private static void clampScroll() {
        int i;
        i = cellWidth3 * gridPage;
        int progress = i + pageRow;
        int limit = altLayout == true
                ? rowLimits[boardIndex]
                : colHeights[cursorRow];
        while (progress >= limit) {
            progress--;
            pageRow--;
        }
    }

    /**
     * Case-insensitive matching covers only ASCII letters and the Cyrillic range U+0410..U+044F;
     * any other pair must match exactly.
     */
    private static boolean charsEqual(char ch1, char ch2, boolean ignoreCase) {
        if (ch1 == ch2) {
            return true;
        }
        if (ignoreCase) {
            // 'A' vs 'a'
            if ((ch1 >= 65 && ch1 <= 90) && (ch2 >= 97 && ch2 <= 122) && (ch1 - 65) == (ch2 - 97)) {
                return true;
            }
            if ((ch1 >= 97 && ch1 <= 122) && (ch2 >= 65 && ch2 <= 90) && (ch1 - 97) == (ch2 - 65)) {
                return true;
            }
            // Cyrillic upper vs lower case
            if ((ch1 >= 1040 && ch1 <= 1071) && (ch2 >= 1072 && ch2 <= 1103) && (ch1 - 1040) == (ch2 - 1072)) {
                return true;
            }
            if ((ch1 >= 1072 && ch1 <= 1103) && (ch2 >= 1040 && ch2 <= 1071) && (ch1 - 1072) == (ch2 - 1040)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when ResourceLoader.font is null. Otherwise starts a message with loadTotal set
     * to index and its progress counters back at 0.
     */
    private static void showMessage(int index, int x, int y, int barWidth, int barHeight, String msg) {
        if (ResourceLoader.font == null) {
            return;
        }
        loadTotal = index;
        filledWidth = 0;
        loadDone = 0;
        dialogText = msg;
        barLeft = x;
        barTop = y;
        GameCanvas.barWidth = barWidth;
        barHeight2 = barHeight;
        messageShowing = true;
        filledWidth = 0;
        loadRatio = 0;
    }

    /**
     * borderImages is created lazily with maxSpriteId slots, so index must be below maxSpriteId.
     * The image and its "_a" companion share the decoded prefix. Returns false on OutOfMemoryError
     * or a null image; other exceptions reach the caller.
     */
    private static boolean loadSpriteImage(int index) {
        if (borderImages == null) {
            borderImages = new Image[maxSpriteId];
        }
        String t = ResourceLoader.decodeText(columnWidths);
        try {
            borderImages[index] = ResourceLoader.loadImage(new StringBuffer().append(t).append(index).append(".png").toString(), new StringBuffer().append(t).append(index).append("_a.png").toString());
            // The load is logged only when soundOn2 is set.
            if (soundOn2) {
                System.out.println(new StringBuffer().append("spr_f_").append(index).toString());
            }
        }
        catch (java.lang.OutOfMemoryError e) {
            return false;
        }
        if (borderImages[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Same load, but any Exception is ignored and nothing is returned. OutOfMemoryError is an
     * Error, not an Exception, so it is not caught here.
     */
    private static void loadSpriteQuietly(int index) {
        if (borderImages == null) {
            borderImages = new Image[maxSpriteId];
        }
        String t = ResourceLoader.decodeText(columnWidths);
        try {
            borderImages[index] = ResourceLoader.loadImage(new StringBuffer().append(t).append(index).append(".png").toString(), new StringBuffer().append(t).append(index).append("_a.png").toString());
            if (soundOn2) {
                System.out.println(new StringBuffer().append("spr_n_").append(index).toString());
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Removes the last occurrence of value at index 4 or above and decrements the count at index
     * 2, mirroring insertElement. Returns arr itself when value is absent. Example: {a, b, 3, c,
     * 10, 30, 20} without 30 gives {a, b, 2, c, 10, 20}.
     */
    private static int[] removeElement(int[] arr, int value) {
        int idx = -1;
        for (int i = 4; i < arr.length; i++) {
            if (arr[i] == value) {
                idx = i;
            }
        }
        if (idx == -1) {
            return arr;
        }
        int[] result = new int[arr.length - 1];
        System.arraycopy(arr, 0, result, 0, idx);
        result[2]--;
        System.arraycopy(arr, idx + 1, result, idx, result.length - idx);
        return result;
    }

    /**
     * Sleeps for the rest of budget and not at all once elapsed reaches it; an interrupt is
     * ignored.
     */
    private static void sleepRemaining(long budget, long elapsed) {
        if (elapsed < budget) {
            try {
                Thread.sleep(budget - elapsed);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Resets the best score and every unlocked flag; nothing is saved here.
     */
    private static void clearCompleted() {
        bestScore = 0;
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = false;
        }
    }

    /**
     * The font in slot defaultPalette is always kept; centerSlot and fontIndex are cleared unless
     * they equal it.
     */
    private static void releaseTiles() {
        int[] slots = {centerSlot, fontIndex};
        for (int i = 0; i < slots.length; i++) {
            if (defaultPalette != slots[i]) {
                fonts[slots[i]] = null;
            }
        }
    }

    /**
     * Drops the references so the images can be collected; later code must not assume these fields
     * are non-null.
     */
    private static void releaseImages2() {
        cursorImage2 = null;
        cursorImage = null;
        borderImages = null;
        effectImages = null;
        fontImage = null;
        bannerImage = null;
        bubbleImage = null;
        cardImages = null;
    }

    private static void releaseDialogData() {
        menuLabels = null;
        optionChecked = null;
    }

    private static void releaseDialogState() {
        dialogText = null;
        loadDone = 0;
        loadTotal = 0;
        messageShowing = true;
        bufferImage = null;
        loadImages = null;
    }

    private static void releaseSprites() {
        footerImage = null;
        borderImages = null;
        lockImage = null;
        bubbleImage = null;
        headerImages = null;
    }

}
