import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose screens run as blocking loops over shared static state. Each loop polls pendingKey,
 * redraws, and sleeps until its exit condition is met. Negative key codes are device codes. 35 is
 * KEY_POUND, 42 is KEY_STAR, and 50 to 56 are the KEY_NUM2 to KEY_NUM8 digit codes.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {

    public static int fadeAlpha;
    public static int[][] cellData;
    public static int cellDataCount;
    public static int tileSize2;
    public static boolean hasExtraRow;
    public static boolean soundOn2;
    public static boolean paused;
    public static boolean blinkOn;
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
    public static final int[] rowHeights;
    public static final int[] levelNameCodes;
    public static final int[] boardOffsets;
    public static final int[] colOffsets;
    public static final int[] sizeTable;
    public static final int[] labelIds;
    public static String pendingUrl;
    public static int gameMode;
    public static int stageCount;
    public static int objectCount;
    private static int midiFileCount;
    private static int rootFileCount;
    public static int pageCount;
    public static int extraOffset;
    public static int[] extraValues;
    public static int[] colHeights;
    public static int scrollX;
    /**
     * Rows of the choice list from this index up count as locked in runGameLoop2 unless
     * hasExtraRow is set. It starts at 1, so only row 0 can be confirmed at first.
     */
    public static int firstLockedIndex;
    public static int[] itemValues;
    public static int itemCount;
    public static int lastTickY;
    private static int maxSpriteId;
    public static int frameCounter;
    public static int frameCounterLimit;
    public static boolean confirmDialog;
    public static int cursorX;
    public static int cursorY;
    public static int[][] tileTable;
    public static int[][] animTable;
    public static int[] levelIds;
    public static int animTick;
    public static int bankIndex;
    public static int[] cellWidths;
    public static int arrowHeight;
    public static int iconHeight;
    public static int iconWidth;
    public static Image arrowsImage;
    public static int arrowHalfHeight;
    public static int[][] cellDurations;
    public static int scrollDir;
    public static int[] colorPalette;
    public static boolean dragMode;
    public static boolean exitRequested;
    public static boolean dragging;
    public static boolean isScrollable;
    public static boolean isTouchMode;
    public static boolean loading;
    public static boolean isTouch;
    public static boolean hasHighScore;
    public static boolean cheatMode;
    public static boolean dirty;
    public static boolean isSaved;
    public static boolean compactMode;
    public static boolean finished;
    public static boolean frozen;
    public static boolean cheatEnabled;
    public static boolean hintShown;
    public static boolean flashing;
    public static boolean altLayout;
    public static boolean dialogPending;
    public static boolean autoScroll;
    public static boolean hasPendingAction;
    public static boolean animating;
    public static boolean isIntro;
    public static boolean checkFlag;
    public static boolean dirty2;
    public static boolean keyWasPressed;
    public static boolean bounce;
    public static boolean isHidden;
    public static boolean[] keyDown;
    public static boolean isEditing;
    public static boolean listVisible;
    public static boolean extraFlag;
    public static Image backgroundImage;
    public static Image fonImage;
    public static Image[] cardImages;
    public static int boardSizePx;
    public static int boardWidthPx;
    public static int boardX;
    public static int boardY;
    public static int frameCounter2;
    public static int delayTimer;
    public static int bgPosition;
    public static int barHeight;
    public static int flashPeriod;
    public static int angle;
    public static int bottomY;
    public static int bottomBarY;
    public static int frameIndex;
    public static int tickCount;
    public static int wobble;
    public static int idleTimer;
    public static int animDelay;
    public static int highlightOffset;
    public static int pulseStep;
    public static int pulseDelay;
    public static int paletteIndex;
    public static int idleTicks;
    public static int blink;
    public static int badgeIndex;
    public static int labelIndex;
    public static int cursorY2;
    public static int[] keyTimers;
    public static int tileSize;
    public static int[][] slotTimes;
    public static int timeBonus;
    public static boolean[][] slotFilled;
    private static int[][] altNodeTree;
    public static boolean busy;
    public static int helpWidth;
    public static int fontHeight;
    public static int cufruHeight;
    public static Image fontImage;
    public static int cufruWidth;
    public static int currentCount;
    public static int boardIndex;
    public static int levelCol;
    /**
     * Selection in runGameLoop2, kept between 0 and 9 by the arrow handlers.
     */
    public static int cursorRow;
    public static int menuCursor;
    public static int menuOffset;
    public static int menuScroll;
    public static Image bubbleImage;
    public static int bubbleHeight;
    public static int bubbleWidth;
    public static int camX;
    public static int dragIndex;
    public static int blankX;
    public static int panX;
    public static int blankY;
    public static int panY;
    public static int bottomMargin;
    public static int hitSize;
    public static int padding;
    public static boolean isGameOver;
    public static int cellHeight;
    public static int cellWidth;
    public static int blinkStep;
    public static int columnCount;
    public static Image badgeImage;
    public static Image[] effectImages;
    public static int effectCount;
    public static int effectCol;
    public static int effectRow;
    public static int effectHeight;
    public static int effectCols;
    public static int sideIconTick;
    public static int effectWidth;
    public static int deadZone;
    public static BitmapFont[] fonts;
    public static Font font;
    public static long freeMem;
    public Graphics bufferGraphics;
    public static boolean canClose;
    public static int scaleFactor;
    public static boolean narrowScreen;
    public static int screenHeight;
    public static int logoHeight;
    private static int screenHeight2;
    private static int centerX;
    public static int pressY;
    public static int maxScore;
    public static int altSlotLimit;
    public static int moveTotal;
    public static long timeMillis;
    public static int counterRows;
    public static int counterStep;
    public static Image bannerImage;
    public static int counterBoxHeight;
    public static int counterBoxWidth;
    public static int labelPadX;
    public static int counterBoxSize;
    public static int[] counterXs;
    public static int counterBaseX;
    public static int counterBaseY;
    public static int[] counterYs;
    public static int counterMode;
    public static int[] minuteDigits;
    public static int[] secondDigits;
    public static int counterValue;
    /**
     * Key waiting to be handled, with 0 meaning none. Loops clear it once a key is handled so it
     * is not acted on again next frame.
     */
    public static int pendingKey;
    public static int[] keySequence;
    public static boolean frameReady;
    public static boolean keyReleasedFlag;
    public static boolean screenLocked;
    public static int db;
    public static boolean inputBlocked;
    public static boolean inputDelayed;
    public static int lastX;
    public static int lastY;
    public static int[] lineStarts;
    public int[] encodedName = new int[] {1818492928};
    public static int loadTotal;
    public static boolean messageShowing;
    public static int barHeight2;
    public static Image bufferImage;
    public static int loadDone;
    public static int filledWidth;
    public static int loadRatio;
    public static String dialogText;
    public static long lastLoadTime;
    public static int barWidth;
    public static int barLeft;
    public static int barTop;
    public static boolean isFlipped;
    public static int scrollLimit;
    public static byte cheatState;
    public static boolean[] optionChecked;
    public static boolean isWrapped;
    public static int panelHeight;
    public static int[] lineOffsets;
    public static long lastKeyTime;
    public static int lineTotal;
    public static int dragOffset;
    public static boolean isCentered;
    public static int activeFont;
    public static String[] menuLabels;
    public static int[] lineHeights;
    public static int totalHeight;
    public static int scrollPos;
    public static int scrollDelta;
    public static int bounceOffset;
    public static int scrollVelocity;
    public static int panelWidth;
    public static int panelInnerHeight;
    public static int textWidth;
    public static int textX;
    public static int textY;
    public static int panelX;
    public static int panelY;
    public static Image[] loadImages;
    public static int loadHeight;
    public static int loadWidth;
    public Image logoImage;
    public static Image lockImage;
    private static Image splashImage;
    private static int splashHeight;
    private static int splashWidth;
    public static int scrollMax;
    public static int scrollMin;
    public static int arrowMargin;
    public static int innerPadding;
    public static int leftMargin;
    public static int topMargin;
    public int progressStart;
    public int progressEnd;
    public int progressValue;
    public int progressTotal;
    public static Image[] headerImages;
    public static Image footerImage;
    public static int[] cursor;
    public static int[] cursorOrigin;
    public static int levelCols;
    public static int colsCount;
    public static int tableRows;
    public static int columns;
    public static int maxTime;
    public static int animCycle;
    public static int maxDelay;
    public static int spawnRange;
    public static int bufferSize;
    public static boolean easyMode;
    public static int baseX;
    public static Image[] iconImages;
    public static int[] spriteWidths;
    public static int[] monsterWidths;
    public static int titleWidth;
    private static int[][] nodeTree;
    public static int scrollOffset;
    public static int scrollVelocity2;
    public static int scrollAcceleration;
    public static boolean hidden;
    public static int loadedLen;
    public static int dataOffset;
    public static int dataSize;
    public static int fontSelector;
    public static int activeFontIndex;
    public static Image backImage;
    public static int badgeOffset;
    public static Image[] buttonImages;
    public static boolean dirty3;
    private static int[][] branchOffsets;
    public static int[][] groupOffsets;
    public static int buttonCount;
    public static Image cachedImage;
    public static Image[] buttonImages2;
    public static int baseWidth;
    public static int countdown;
    public static byte layoutMode;
    public static int slotHeight;
    public static int slotWidth;
    /**
     * Selects the running screen loop. runLoadingLoop spins while it is 3, runResultLoop while it
     * is 12, loadSplash sets 16, and runGameLoop2 sets 1 on exit.
     */
    public static byte screenState;
    public static byte altMode;
    public static int cardHeight;
    public static int cardHalfWidth;
    public static boolean hadScroll;
    public static boolean wasTouched;
    public static boolean isShaking;
    public static int buttonHeight;
    public static int buttonWidth;
    public static int bestScore;
    public static Image[] buttonImages3;
    public static int recruitMaxHeight;
    public static int frameTop;
    public static int frameCount;
    public static int subFrame;
    public static int gapSize;
    public static int lineIndex;
    public static int colGap;
    public static int headerHeight;
    public static int labelWidth;
    public static int dialogHeight;
    public static int dialogTop;
    public static String dialogTitle;
    public static int dialogWidth;
    public static int bulletWidth;
    public static int iconWidth2;
    public static int dialogWidth2;
    public static int dialogX;
    public static int dialogY;
    public static boolean timeLimited;
    public String[] textLines;
    public static int cellWidth2;
    public static int cellHeight2;
    public static int cellOffset;
    public static int gridOffsetX;
    public static int gridWidth;
    public static int labelOffsetX;
    public static int labelIndexBase;
    public Image offscreenImage;
    public int bufferMode;
    public static Image bannerImage2;
    public static int bannerSrcX;
    public static int bannerSrcY;
    public static int bannerFlag;
    public static int titleHeight;
    public static Image begunokImage;
    public static int titleWidth2;
    public static int begunokHeight;
    public static int infoX;
    public static int infoY;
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
    public static int levelLabelWidth;
    public static int levelLabelX;
    public static int levelLabelHeight;
    public static String levelText;
    public static int levelNumber;
    public static String scoreText;
    public static int scoreValue;
    public static boolean buttonPressed;
    public static int gridPage;
    public static int gridPageCount;
    public static int listX;
    public static int listY;
    public static int gridPixelWidth;
    public static int gridX;
    public static int gridY;
    public static boolean gridActive;
    private static int tileDivisor;
    private static int memoryEstimate;
    private static int delayStep;
    /**
     * Frame period for runGameLoop2. At 33 ms it gives about 30 frames per second.
     */
    private static long frameDelay;
    public static int cursorFrame;
    public static Image cursorImage;
    public static Image cursorImage2;
    public static int bottomMargin2;
    public static int cursorPad;
    public static int cursorHeight;
    public static int cursorWidth;
    public static int boardSeed;
    public static boolean soundOn;
    public static int soundVolume;
    public static int lastEvent;
    public static boolean[] unlocked;
    public static int easing;
    public static int[] frameWidths;
    public static int[] frameHeights;
    public static int[] tileW;
    public static int[] tileH;
    public static Image[] borderImages;
    public static int[] tileKind;
    public static int[] tileDx;
    public static int[] tileDy;
    public static int mapScale;
    public static long timeoutMs;
    public static long lastLaunchTime;
    public static int[][][] tileLayers;
    public boolean destroyed;
    public static String[][] strings;
    public static String[][] textTable;
    public static String[][] optionLabels;
    public static int[] sectionSizes;
    public static String[][] helpText;
    public boolean firstPaint;
    public static boolean[] hidden2;
    public static int headerPad;
    public static int buttonHeight2;
    public static int buttonWidth2;
    public static int rowCount;
    public static int rowLimit;
    public static int[] rowValues;
    public static int rowCount2;
    public static Thread gameThread;
    private static long tickStart;
    private static long tickEnd;
    private static long tickElapsed;
    public static long lastFrameTime;
    public static long lastTickTime;
    private static long pauseStart;
    private static long pauseEnd;
    private static long pauseElapsed;
    private static long memoryFree;
    private static long memoryTotal;
    private static long memoryUsed;
    public static long totalMemory;
    public static long hideTime;
    public static long showTime;
    public int lastKeyCode;
    public static boolean isHeld;
    public static int offsetX;
    public static int offsetY;
    public int selectedIndex = -1;
    public static int menuMinHeight;
    public static int sprite5Width;
    public static boolean exitRequested2;
    public static boolean listDirty;
    public static boolean moved;
    public static boolean menuChanged;
    public static boolean menuFlag;
    public static int[][] menuTable;
    public static boolean hasOverlay;
    public static int listHeight;
    public static int listScroll;
    public static int cellSize;
    public static int currentNode;
    public static int menuItemIndex;
    public static int visibleRows;
    public static int visibleColumns;
    public static int itemSpacing;
    public static int itemHeight;
    public static int spanZ;
    public static String[] itemNames;
    public static int maxVisibleItems;
    public static int selectedItem;
    public static int rowStyle;
    public static int viewHalf;
    public static int listX2;
    public static int listTop;
    public static int originZ;
    private static int screenWidth;
    private static int canvasCenterX;
    public static int itemOffset;
    public static int itemSpacing2;
    public static int itemHeight2;
    public static int itemSize;
    public static int itemCount2;
    public static int visibleItemCount;
    public static int footerHeight;
    public static int recruitWidth;
    public static int topBarHeight;
    public static int innerHeight;
    public static int innerWidth;
    public static int marginX;
    public static int marginY;
    public static int mouseX;
    public static int pressX;
    public static int faceState;
    public static int mouseY;
    public static int pressY2;

    static {
        inMenu = true;
        fading = true;
        dialogOpen = true;
        firstRun2 = true;
        // About 30 frames per second, since 1000 / 33 is roughly 30.
        frameDelay = 33L;
        // Text is wrapped to screenWidth minus this value, so a 240-pixel screen gives lines up to
        // 230 pixels wide.
        padding = 10;
        bottomMargin = 1;
        checkFlag = true;
        menuOpen = false;
        // Must be set before itemValues below, which takes its length from it.
        pageCount = 3;
        // One value per page, 3 entries.
        itemValues = new int[pageCount];
        bufferSize = 500;
        timeBonus = 0;
        dirty2 = false;
        extraFlag = false;
        scaleFactor = 1;
        gridActive = false;
        isGameOver = false;
        pendingUrl = null;
        isEditing = false;
        frameCounter = 0;
        frameCounterLimit = 9;
        pendingKey = 0;
        lastEvent = 0;
        hidden = false;
        idleTicks = 0;
        keyWasPressed = false;
        keySequence = new int[5];
        confirmDialog = false;
        dirty3 = false;
        timeLimited = false;
        wasTouched = false;
        isShaking = false;
        hadScroll = false;
        lastTickY = 3;
        bgPosition = 8;
        maxDelay = 99999;
        itemCount = 11;
        blinkStep = -1;
        rowCount2 = 3;
        rowLimit = 3;
        // hidden2 takes its length from this table, so adding or removing an entry keeps the two
        // in step.
        rowValues = new int[] { 54, 56, 60, 66, 72, 77, 83, 89, 91 };
        hidden2 = new boolean[rowValues.length];
        effectCount = 4;
        effectCols = 3;
        counterRows = 3;
        flashPeriod = 8;
        extraOffset = 4;
        cursorX = 5;
        cursorPad = 5;
        keyTimers = new int[2];
        keyDown = new boolean[2];
        cellWidths = new int[] { 0, 1, 2, 1, 0, 3, 4, 3 };
        // animCycle is the length of cellWidths, 8 here, so editing that table changes the cycle
        // length too.
        animCycle = cellWidths.length;
        colorPalette = new int[] { 0, 1, 2, -1, 0, 1, 2 };
        // spawnRange is the length of colorPalette, 7 here, and follows any edit to it.
        spawnRange = colorPalette.length;
        currentLevel = 1;
        easing = 1;
        unlocked = new boolean[3];
        menuScroll = 0;
        maxTime = 5;
        // Ten rows of four entries each. Code reading it should keep to that shape.
        animTable = new int[][] { new int[] { 0, 0, 0, 0 },
                                  new int[] { 1, 1, 1, 1 },
                                  new int[] { 2, 2, 2, 2 },
                                  new int[] { 3, 3, 3, 3 },
                                  new int[] { 5, 4, 4, 4 },
                                  new int[] { 1, 5, 5, 0 },
                                  new int[] { 6, 6, 6, 6 },
                                  new int[] { 4, 7, 7, 4 },
                                  new int[] { 8, 8, 8, 8 },
                                  new int[] { 5, 9, 9, 5 } };
        pulseStep = -1;
        cellDataCount = 40;
        // 40 rows of 13 ints each, 3 plus 10.
        cellData = new int[cellDataCount][3 + 10];
        gridSize = 6;
        levelCol = 0;
        // Only row 0 of the choice list starts unlocked.
        firstLockedIndex = 1;
        dataSize = 0;
        dataOffset = 3;
        // Rows have different lengths, so code walking this table must not assume a fixed row
        // width.
        nodeTree = new int[][] { new int[] { 0, -1, 6, 0, 20, 16, 5, 12, 13, 7 },
                           new int[] { 0, 6, 4, 0, 8, 33, 9, 4 },
                           new int[] { 3, 17, 0, 1 },
                           new int[] { 0, 5, 2, 0, 14, 2 },
                           new int[] { 3, 1, 0, 1 },
                           new int[] { 3, 6, 1, 1 },
                           new int[] { 3, 5, 2, 1 },
                           new int[] { 3, 2, 3, 1 },
                           new int[] { 2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 },
                           new int[] { 2, 2, 0, 1, 13, 14 },
                           new int[] { 3, 17, 17, 1 },
                           new int[] { 3, 4, 40, 1 },
                           new int[] { 1, 7, 1 },
                           new int[] { 1, 8, 1 },
                           new int[] { 1, 16, 1 },
                           new int[] { 1, 33, 1 },
                           new int[] { 3, 18, 17, 1 },
                           new int[] { 0, 46, 3, 0, 34, 35, 36 },
                           new int[] { 3, 3, 19, 1 },
                           new int[] { 0, 3, 2, 0, 10, 16 },
                           new int[] { 1, 3, 1 },
                           new int[] { 2, 2, 0, 1, 17, 18 },
                           new int[] { 1, 52, 1 },
                           new int[] { 0, 16, 2, 0, 22, 24 },
                           new int[] { 3, 1, 1, 1 },
                           new int[] { 3, 19, 23, 1 },
                           new int[] { 1, 35, 1 },
                           new int[] { 1, 39, 1 },
                           new int[] { 1, 40, 1 },
                           new int[] { 3, 15, 30, 1 },
                           new int[] { 0, 15, 3, 0, 31, 39, 4 },
                           new int[] { 1, 15, 1 },
                           new int[] { 2, 2, 0, 1, 42, 42 },
                           new int[] { 2, 2, 0, 1, 44, 45 },
                           new int[] { 1, 47, 1 },
                           new int[] { 1, 48, 1 },
                           new int[] { 1, 49, 1 },
                           new int[] { 2, 2, 0, 1, 50, 51 },
                           new int[] { 1, 34, 1 },
                           new int[] { 1, 32, 1 },
                           new int[] { 0, 3, 0, 0 },
                           new int[] { 1, 4, 1 },
                           new int[] { 1, 35, 1 },
                           new int[] { 1, 41, 1 } };
        // Rows vary in length here as well, independent of nodeTree.
        altNodeTree = new int[][] { new int[] { 0, -1, 6, 0, 2, 3, 15, 12, 7, 9 },
                           new int[] { 2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 },
                           new int[] { 1, 0, 1 },
                           new int[] { 1, 5, 1 },
                           new int[] { 1, 1, 1 },
                           new int[] { 1, 1, 1 },
                           new int[] { 0, 25, 2, 0, 4, 22 },
                           new int[] { 3, 6, 6, 1 },
                           new int[] { 0, 26, 2, 0, 5, 22 },
                           new int[] { 3, 7, 8, 1 },
                           new int[] { 3, 9, 0, 1 },
                           new int[] { 1, 21, 1 },
                           new int[] { 3, 22, 13, 1 },
                           new int[] { 0, 22, 4, 0, 1, 18, 21, 10 },
                           new int[] { 1, 23, 1 },
                           new int[] { 1, 24, 1 },
                           new int[] { 1, 25, 1 },
                           new int[] { 2, 2, 0, 1, 26, 27 },
                           new int[] { 2, 2, 0, 1, 29, 30 },
                           new int[] { 1, 27, 1 },
                           new int[] { 2, 2, 0, 1, 28, 28 },
                           new int[] { 2, 2, 0, 1, 31, 32 },
                           new int[] { 3, 2, 0, 1 } };
        timeoutMs = 1000L;
        scrollX = 17;
        columnCount = 5;
        mapScale = 3;
        narrowScreen = false;
        screenHeight = 1;
        isHidden = false;
        counterMode = 1;
        tileDivisor = 7;
        inputBlocked = false;
        inputDelayed = false;
        screenLocked = false;
        tableRows = 250;
        tileSize = 3;
        maxSpriteId = 39;
        // 16 rows, most of them empty. Code indexing a row must handle length 0.
        cellDurations = new int[][] { new int[0], new int[] { -1, 2 }, new int[] { -1, 2, 3, 4 }, new int[0], new int[0], new int[0], new int[] { -1, 2 }, new int[] { 0, 1 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0] };
        bestScore = 0;
        arrowHeight = 11;
        animTick = 16777215;
        bankIndex = 9953532;
        levelCount = 2;
        levelIndex = 4;
        maxVisibleItems = 5;
        cursorY = 10;
        // Evaluates to 256.
        scrollLimit = (256 * 1) / 1;
        titleWidth2 = 4;
        db = 13;
        defaultPalette = 0;
        centerSlot = 1;
        fontIndex = 2;
        (new int[1])[0] = 796160768;
        rowHeights = new int[] { 795042560 };
        baseColumns = new int[] { 794914304 };
        (new int[1])[0] = 1836409088;
        (new int[1])[0] = 2003398144;
        columnWidths = new int[] { 1660944384 };
        (new int[1])[0] = 1650917376;
        (new int[1])[0] = 795672576;
        int[] firstSpareCode = new int[] { 795046446, 1886283520 };
        (new int[1])[0] = 795344896;
        (new int[1])[0] = 1751384064;
        int[] secondSpareCode = new int[] { 795356784, 1852243968 };
        labelIds = new int[] { 796161070, 1886283520 };
        (new int[1])[0] = 1668638208;
        (new int[1])[0] = 1735327744;
        (new int[1])[0] = 1936486144;
        (new int[1])[0] = 1869766502;
        (new int[1])[0] = 1795162112;
        colOffsets = new int[] { 1869742080 };
        (new int[1])[0] = 1986134016;
        int[] thirdSpareCode = new int[] { 796143662, 1886283520 };
        // These encoded values are passed to Resources.decode. loadSplash joins the decoded
        // boardOffsets and sizeTable to form the splash image path.
        boardOffsets = new int[] { 795638272 };
        sizeTable = new int[] { 779120231 };
        (new int[1])[0] = 1912602624;
        (new int[1])[0] = 778727527;
        (new int[1])[0] = 778922340;
        (new int[1])[0] = 778136946;
        int[] fourthSpareCode = new int[] { 794914350, 1886283520 };
        int[] fifthSpareCode = new int[] { 796225070, 1886283520 };
        (new int[1])[0] = 1936684544;
        levelNameCodes = new int[] { 1818588672 };
        int[] sixthSpareCode = new int[] { 1852142687, 1818851937, 1919156224 };
        (new int[1])[0] = 1852571648;
        // Runs last in the static block. toFixedPoint is a method of this class, so anything it
        // reads must already be set above.
        deadZone = toFixedPoint(1);
    }

    public GameCanvas() {
        // -1 means no key has been recorded yet.
        this.lastKeyCode = -1;
        this.destroyed = true;
        // -1 marks the offscreen buffer mode as not chosen yet. offscreenImage and bufferGraphics
        // start null to match.
        this.bufferMode = -1;
        this.offscreenImage = null;
        this.bufferGraphics = null;
        this.firstPaint = true;
        // The thread is created here but not started. The Runnable target is this canvas.
        this.gameThread = new Thread(this);
        this.font = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    /**
     * Asks a yes/no question from strings[0][12] and sets sound on or off from the answer. The
     * loop keeps going while screenState stays 3. This method never changes screenState itself, so
     * the calls made for an accepted key must move it on.
     */
    private final void runLoadingLoop() {
        // Shows a text prompt until one of the answer keys is pressed
        if (cachedImage == null) {
            // Without a cached image the fade starts from 0.
            this.fadeAlpha = 0;
        }

        screenState = 3;
        listVisible = true;

        // The screen must be prepared for state 3 before the text is wrapped and drawn.
        this.prepareScreen(3, true);

        this.loadSoft();

        this.fontSelector = defaultPalette;
        String text = strings[0][12];
        // Wrapped once before the loop. The wrap width depends on screenWidth and padding, so they
        // must already be set.
        this.menuLabels = Resources.textLayout.wrap(text, fonts[this.fontSelector], screenWidth - padding, true);

        // Doubles bottomMargin2 before the conversion: 5 becomes 10.
        boardSeed = toFixedPoint(bottomMargin2 << 1);

        this.resetPaintFlags();
        // Clears any key pressed before the prompt appeared, so it cannot answer the question.
        pendingKey = 0;
        while (screenState == 3) {
            try {
                refreshRender();
                decayRecoil(true);

                // Key timers are updated before the key is read so repeat handling sees the
                // current frame.
                tickKeyTimers();
                // Catch the keys
                switch (pendingKey) {
                    // These keys answer "off": soft key -7, -4, KEY_POUND and KEY_NUM6.
                    case -7:
                    case -4:
                    case 35:
                    case 54:
                        // A refused key is dropped here. An accepted one is left in pendingKey for
                        // the called code to handle.
                        if (!this.consumeKey(pendingKey)) {
                            pendingKey = 0;
                        } else {
                            this.setSoundOn(false);
                        }

                        break;

                    // These keys answer "on": soft key -6, -5, -3, KEY_NUM4 and KEY_NUM5.
                    case -6:
                    case -5:
                    case -3:
                    case 52:
                    case 53:
                        if (!this.consumeKey(pendingKey)) {
                            pendingKey = 0;
                        } else {
                            this.setSoundOn(true);
                        }

                        break;
                }

                // 50 ms per pass, about 20 polls per second. Exceptions are swallowed so one
                // failed frame or an interrupt does not end the prompt.
                Thread.sleep(100 / 2);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the core data, then fades the splash in, shows it, and fades it out. Any failure while
     * showing the splash quits the application.
     */
    private final void loadSplash() {
        // Display the splash screen
        if (checkFlag) {
            try {
                checkFlag = this.checkSupport();
            } catch (Exception e) {
                checkFlag = false;
            }
        }

        // Data, scale and strings are loaded before the splash, so later screens can rely on them
        // once this returns.
        this.loadTileData();
        this.loadTable();
        this.configureScale();
        this.loadStrings();

        // A quit requested during loading skips the splash entirely.
        if (exitRequested) {
            return;
        }

        screenState = 16;
        // Load the splash screen image
        try {
           splashImage = Resources.loadImage(
        		   new StringBuffer().append(Resources.decode(boardOffsets)).append(Resources.decode(sizeTable)).toString()
           );
           splashWidth = splashImage.getWidth();
           splashHeight = splashImage.getHeight();

           // Clamped to the screen. A 240×320 image on a 176×208 screen is drawn as 176×208.
           splashWidth = splashWidth > screenWidth ? screenWidth : splashWidth;
           splashHeight = splashHeight > screenHeight2 ? screenHeight2 : splashHeight;


        // Positive step fades in and the negative step fades out again, around the splash display.
        this.fadeScreen(10);
        this.showSplash();
        this.fadeScreen(-10);
        // Released right after display so its memory can be reclaimed.
        splashImage = null;
        // Inside the try, so a failed save also quits the application.
        this.saveState((byte) 0);
        } catch (Exception e) {
            // Any load, decode or display error ends the application. exitRequested is set so
            // callers stop too.
            NET_Lizard.quit();
            exitRequested = true;
        }
    }

	/**
	 * Choice loop over rows 0 to 9. Cancel sets isTouch true and confirm sets it false. Confirming
	 * a locked row shows notice 18 and pulls the cursor back to the last unlocked row. On exit it
	 * closes the menu and sets screenState to 1.
	 */
	private static void runGameLoop2() {
        // Moves the selection cursor between 0 and 9 until a choice is confirmed or cancelled
        resetPaintFlags();
        // Sprites are released before the loop starts drawing this screen.
        releaseSprites();

        boolean running = true;

        pendingKey = 0;
        while (running) {
            try {
                tickKeyTimers();

                // Three quarters of bubbleWidth: a width of 40 gives 30.
                setAngles(0, bubbleWidth - (bubbleWidth >> 2));
                frameCounter2++;
                NET_Lizard.canvas.refreshRender();
                switch (pendingKey) {
                    // Cancel: soft key -7 or KEY_POUND.
                    case -7:
                    case 35:
                        if (!consumeKey(pendingKey)) {
                            pendingKey = 0;
                            break;
                        }
                        isTouch = true;
                        running = false;
                        pendingKey = 0;
                        break;

                    // Confirm: soft keys -6 and -5, KEY_STAR or KEY_NUM5.
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        if (!consumeKey(pendingKey)) {
                            pendingKey = 0;
                            break;
                        }
                        // Confirming a locked row never selects it. While isGameOver is set the
                        // loop keeps running with no notice shown.
                        if (cursorRow >= firstLockedIndex && !hasExtraRow) {
                            pendingKey = 0;
                            listDirty = true;
                            if (!isGameOver) {
                                showNotice(18);
                                hasHighScore = true;
                                running = false;
                                // Moves to the last unlocked row. With firstLockedIndex at 1 this
                                // is row 0.
                                cursorRow = firstLockedIndex - 1;
                            }
                            pendingKey = 0;
                            break;
                        }
                        isTouch = false;
                        running = false;
                        pendingKey = 0;
                        break;

                    case -4:
                    case 54:
                        // Right
                        if (!acceptCursorKey()) {
                            break;
                        }
                        // Right and Down both advance the selection, and Left and Up both move it
                        // back. The list is treated as one line of 10 rows.
                        if (cursorRow < 9) {
                            cursorRow++;
                            // Restarts the selection animation on every move.
                            wobble = 0;
                        }
                        pendingKey = 0;
                        break;

                    case -3:
                    case 52:
                        // Left
                        if (!acceptCursorKey()) {
                            break;
                        }
                        if (cursorRow > 0) {
                            cursorRow--;
                            wobble = 0;
                        }
                        pendingKey = 0;
                        break;

                    case -2:
                    case 56:
                        // Down
                        if (!acceptCursorKey()) {
                            break;
                        }
                        if (cursorRow < 9) {
                            cursorRow++;
                            wobble = 0;
                        }
                        pendingKey = 0;
                        break;

                    case -1:
                    case 50:
                        // Up
                        if (!acceptCursorKey()) {
                            break;
                        }
                        if (cursorRow > 0) {
                            cursorRow--;
                            wobble = 0;
                        }
                        pendingKey = 0;
                        break;
                }
                // Marks the frame as processed.
                frameReady = true;
                // Once the key is released, any key left unhandled is dropped so it does not fire
                // on the next frame.
                if (keyReleasedFlag) {
                    pendingKey = 0;
                    keyReleasedFlag = false;
                }

                // Exceptions are swallowed so an interrupted sleep or a failed frame keeps the
                // loop running.
                Thread.sleep(frameDelay);   // Game FPS
            } catch (Exception e) {
            }
        }
        // Runs only after running is cleared by cancel, confirm, or the locked-row notice.
        closeMenu();
        screenState = 1;
    }

    /**
     * Shows strings[0][10] when hasPendingAction is set, otherwise strings[0][9]. It loops in
     * state 12 until a fire key sets state 0.
     */
    private final void runResultLoop() {
        // Shows a text page until it is closed with the fire key

        this.idleTimer = 0;
            // State 12 must be set before the loop below, which runs only while it holds.
            screenState = 12;
            this.activeFontIndex = defaultPalette;

            this.loadSoft();

            // The screen must be prepared before the text is wrapped and the first frame drawn.
            this.prepareScreen(12, true);

            String text = strings[0][hasPendingAction ? 10 : 9];
            this.menuLabels = Resources.textLayout.wrap(text, fonts[this.activeFontIndex], screenWidth - padding, true);
            this.resetPaintFlags();
            pendingKey = 0;
            while (screenState == 12) {
                // Counts frames shown on this page.
                this.idleTimer++;
                this.decayRecoil(true);
                this.refreshRender();
                switch (pendingKey) {
                    // Fire keys close the page: soft keys -6, -5 and KEY_NUM5. Other keys stay in
                    // pendingKey untouched.
                    case -6:
                    case -5:
                    case 53:
                        // Set to -1 so the last frame, drawn on the next line, can tell the page
                        // is closing.
                        this.idleTimer = -1;
                        this.refreshRender();
                        screenState = 0;
                        pendingKey = 0;
                        break;
                }
                try {
                    // 50 ms per pass, about 20 frames per second. An interrupted sleep is ignored.
                    Thread.sleep(100 / 2);
                } catch (Exception e) {
                }
            }
    }


}
