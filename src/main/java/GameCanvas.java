import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose screens run as blocking loops over shared static state. Each loop polls pendingKey,
 * redraws, and sleeps until its exit condition is met. Negative key codes are device codes; the
 * others are the Canvas KEY_ codes of the keypad.
 * <p>
 * Most helpers accept null images and draw a fallback or nothing; helpers that change the clip
 * reset it to the full screen or to the clip they saved on entry. Block positions are fixed-point
 * with 8 fractional bits, so toFixed and fromFixed convert between them and pixels. Each asset
 * loader catches load and memory failures, so a missing asset leaves its field null, and the
 * sizes derived from it keep their earlier values.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {


    public static int fadeAlpha;
    public static int[][] cellData;
    public static int cellDataCount;
    public static int tileSize2;
    public static boolean hasExtraRow;
    public static boolean logSpriteLoads;
    public static boolean paused;
    public static boolean blinkOn;
    public static boolean menuOpen;
    public static byte fontIndex;
    public static byte mainFontSlot;
    public static byte smallFontSlot;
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
    public static boolean trackBestScore;
    public static boolean[][] visitedCells;
    public static int[][] tileMap;
    public static int[][] bestScores;
    public static final int[] tileFileName;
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
     * Rows of the choice list from this index up count as locked in runPackSelect and
     * runStageSelect unless hasExtraRow is set. It starts at 1, so only row 0 can be confirmed at
     * first.
     */
    public static int firstLockedIndex;
    public static int[] itemValues;
    public static int itemCount;
    public static int resultButtonCount;
    private static int maxSpriteId;
    public static int newBestCount;
    public static int newBestsPerOverlay;
    public static boolean confirmDialog;
    public static int cursorX;
    public static int cursorY;
    public static int[][] tileTable;
    public static int[][] animTable;
    public static int[] levelIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    public static int animTick;
    public static int bankIndex;
    public static int[] cellWidths;
    public static int arrowHeight;
    public static int iconHeight;
    public static int iconWidth;
    public static Image arrowsImage;
    public static int arrowHalfHeight;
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
    public static boolean overlayShown;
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
    public static int loopTick;
    public static int delayTimer;
    public static int counterBlinkMask;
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
    public static int lockShakeFrames;
    public static int[] keyTimers;
    public static int tileSize;
    public static int[][] slotTimes;
    public static int scoreSpent;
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
     * Row of the board cursor.
     */
    public static int cursorRow;
    public static int menuCursor;
    public static int menuOffset;
    public static int menuScroll;
    public static Image bubbleImage;
    public static int bubbleHeight;
    public static int bubbleWidth;
    public static int heldBlock;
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
    public static int effectFrame;
    public static int effectStep;
    public static int effectHeight;
    public static int effectFrameCount;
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
    public static int[] minuteDigits = new int[2];
    public static int[] secondDigits = new int[2];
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
    public static boolean isRolling;
    public static int rollSpeed;
    public static byte cheatState;
    public static boolean[] optionChecked;
    public static boolean textFromFile;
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
    public static Image logoImage;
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
    public static int progressValue;
    public static int progressTotal;
    public static Image[] headerImages;
    public static Image footerImage;
    public static int[] cursor;
    public static int[] cursorOrigin;
    public static int levelRows;
    public static int colsCount;
    public static int tableRows;
    public static int columns;
    public static int fullScore;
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
     * Selects the running screen loop. runSoundQuestion spins while it is 3, runResultLoop while it
     * is 12, loadSplash sets 16, and runPackSelect and runStageSelect set 1 on exit.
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
    public static int resultLineGap;
    public static int colGap;
    public static int headerHeight;
    public static int labelWidth;
    public static int dialogHeight;
    public static int dialogTop;
    public static String dialogTitle;
    public static int dialogTitleWidth;
    public static int bulletWidth;
    public static int iconWidth2;
    public static int dialogPanelWidth;
    public static int dialogX;
    public static int dialogY;
    public static boolean timeLimited;
    public static String[] textLines;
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
    public static int scrollBarWidth;
    public static int begunokHeight;
    public static int scrollBarX;
    public static int infoY;
    public static int pageCellCount;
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
    public static boolean headerButtonSelected;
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
     * Frame period of run() and the blocking screen loops. At 33 ms it gives about 30 frames per second.
     */
    private static long frameDelay;
    public static int cursorFrame;
    public static Image cursorImage;
    public static Image cursorImagePressed;
    public static int bottomMargin2;
    public static int cursorPad;
    public static int cursorFrameWidth;
    public static int cursorWidth;
    public static int softKeySlideY;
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
    public static boolean[] stageBought;
    public static int stageSlot;
    public static int headerButtonHeight;
    public static int headerButtonWidth;
    public static int stagePage;
    public static int rowLimit;
    public static int[] rowValues;
    public static int stagesPerPage;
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
    public static int lastKeyCode;
    public static boolean isHeld;
    public static int offsetX;
    public static int offsetY;
    public static int selectedIndex = -1;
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
    public static int shopLineSpacing;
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
    public static int[] rowLimits;
    public static boolean menuRunning;
    public static int areaIndex;
    public static int targetPos;
    public static int stagePageCount;
    private static long frameEndTime;
    private static long frameStartTime;
    public static int[][] tiles;
    public static int boardInnerHeight;
    public static boolean started;
    public static boolean vibraOn;
    public static boolean needsRepaint;
    public static byte palette;
    public static int selectedMenuItem;
    public static boolean levelLoaded;
    public static int[][] savedTiles;
    public static int[][] levelLayouts;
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
    public static boolean[][] levelSolved;
    public static boolean textVisible;
    public static Image titleImage;
    public static Image[] gameImages;
    public static int boardHeight;
    public static int boardWidth;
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
    public static boolean landscape;
    private static int centerY;
    public static int moveCount;
    public static long elapsedTime;
    public static int statusItemCount;
    public static Image statusIcons;
    public static int[] statusXs;
    public static int statusX;
    public static int statusY;
    public static int[] statusYs;
    public static int shadowMode;
    public static int messageWidth;
    public static Image[] menuImages;
    public static int[] boardInsets;
    public static Image[] sprites;
    public static int textFont;
    public static Image[] levelImages;
    public static boolean buttonConfirmed;
    public static int[] pieceHeights;
    public static int[] pieceWidths;
    public static Image[] previewImages;
    public static String[][] texts;
    public static boolean textTapped;
    public static boolean buttonTapped;
    public static int glyphHeight, glyphWidth;
    public static byte extraIndex;
    public static boolean exiting;
    public static int rowsValue;
	public static boolean inGame;
	public static boolean gameOver;
	public static int[][] levelData;
	public static int stateTimer;
	public static int stateStep;
	public static boolean showHelp;
	public static boolean soundEnabled = true;
	public static int[][] starCounts;
	public static int lastKey;
	public static int keyRepeat;
	public static boolean running;
	public static int animationFrame;
	public static int[][] slotCounts;
	public static int hoverIndex;
	public static int infoBarHeight;
	public static int cursorImageHeight;
	public static int softKeySlideX;
	public static int[] frameSourceX;
	public static int[] frameSourceY;
	public static int helpFrame;
	public static int rowY;
	public static int sprite5FrameWidth;
	public static int itemMargin;
	public static int helpFont;
    // per block: [0] col, [1] row, [2]/[3] fixed-point position, [6] orientation, [7] length,
    // [8]/[9] image indices, [10]/[11] size in pixels, [12] id
    public static int[][] blocks;
    public static boolean settingsChanged;
    public static boolean allLevelsMode;
    public static boolean helpShown;
    public static boolean soundLoaded;
    public static byte titleFont;
    public static byte languageIndex;
    public static int selectedBlock;
    public static int menuIndex;
    public static int boardCells;
    public static int minMoves;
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
    public static int totalLevels;
    public static int blockCount;
    private static int menuTrackCount;
    private static int gameTrackCount;
    public static int customPackCount = 3;
    public static int customLevelIndex;
    public static int[] customLevelCounts;
    public static int[] levelCounts;
    public static int scrollY;
    public static int[] customUnlocked;
    public static int infoLineCount;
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
    public static int[][] levelScores;
    public static int scoreBase;
    public static boolean pausedByHide;
    public static int digitPadding;
    public static int totalScore;
    public static int customPack;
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
    public static boolean sidePanel;
    private static int halfHeight;
    public static int levelScore;
    public static int customScore;
    public static int counterCount = 3;
    public static int counterRowHeight;
    public static int counterHeight;
    public static int counterLabelWidth;
    public static int counterMargin;
    public static int counterMaxWidth;
    public static int panelCenterX;
    public static int panelCenterY;
    public static int gridRows;
    public static int gridCols;
    public static int maxLevelScore;
    public static int maxLevelsPerPack = 100;
    public static int[] iconWidths;
    public static int[] iconHeights;
    private static int[][] levelOffsets;
    public static int[][] customLevelOffsets;
    public static int statusValue;
    public static int lineHeight;
    public static int lineSpacing;
    public static int iconGap;
    public static int iconRowHeight;
    public static int iconRowWidth;
    public static String resultTitle;
    public static int resultTitleWidth;
    public static int infoLineHeight;
    public static Image menuButtonImage;
    public static int menuButtonHeight;
    public static int menuButtonPadding;
    public static int menuButtonWidth;
    public static int hideState;
    public static long launchTime;
    public static int listPadding;
    public static int listItemCount;
    public static int listItemHeight;
    public static boolean softButtonTapped;
    private static int halfWidth;
    public static int gameState;
    public static boolean visible;
    public static boolean ready;
    public static boolean enabled;
    public static byte menuFontIndex;
    public static int stageIndex;
    public static int worldIndex;
    public static boolean initialized;
    public static boolean loaded;
    public static boolean[][] cellFlags;
    public static int phase;
    public static int[] itemCounts;
    public static int[][] savedTable;
    public static int[] scoreTable;
    public static int sideMargin;
    public static boolean showStats;
    public static boolean muted;
    public static int bonus;
    public static int roundCount;
    public static int listStart;
    public static int packIndex;
    public static int setIndex;
    public static int selectionX;
    public static int selectionY;
    public static int gridRight;
    public static int cellsPerPage;
    public static int gridColumns;
    public static int rowGap;
    public static int columnGap;
    public static int cellInset;
    public static int selectedCell;
    public static int verticalSpacing;
    public static int titleBoxWidth;
    public static int statsHeight;
    public static String statText;
    public static int statValue;
    public static String recordText;
    public static int recordValue;
    public static boolean needsLayout;
    public static int currentPage;
    public static int titleCenterX;
    public static int titleCenterY;
    public static int gridLeft;
    public static int gridTop;
    public static int menuBarHeight;
    public static int[][] menuItems;
    public static int titleBarHeight;
    public static int titleBarWidth;
    private static long hideTimestamp;
    public static int statsImageHeight;
    public static int menuFontSlot;
    public static int itemLimit;
    public static int visibleItems;
    public static int menuTopOffset;
    public static int screenMargin;
    public static int menuAreaHeight;
    public static int menuAreaWidth;
    public static int menuAreaX;
    public static int menuAreaY;
    public static final int[] frameNameCodes;
    public static int counterFrameCount;
    public static int[] pageSizes;
    public static int menuImageCount = 17;
    public static int recruitImageCount = 11;
    public static int softKeyFrameCount;
    public static int hintIndex;
    public static int[] hintValues;
    public static int splashTimer;
    public static int[][] loadStepTable;
    public static boolean vibrationEnabled;
    public static boolean gamePaused;
    public static boolean levelCompleted;
    public static boolean recruitImagesMissing;
    public static int animationTimer;
    public static int animationStep;
    public static int nlOffset;
    public static int frameOffset;
    public static int profileOffsetSmall;
    public static int profileStep;
    public static int messageBarHeight;
    public static int nlImageHeight;
    public static Image counterImage;
    public static Image[] levelTileImages;
    public static Image mapImage;
    public static Image nlImage;
    public static int profileScale;
    public static Image frameBackgroundImage;
    public static Image[] frameImages;
    public static int frameHeight;
    public static int frameMargin;
    public static byte deviceProfile;
    public static int iconHeight2;
    public static Image[] recruitImages;
    public static int recruitImageHeight;
    public static int bulletHeight;
    public static Image scrollImage;
    public static int scrollFrameHeight;
    public static int scrollWidth;
    public static Image sliderImage;
    public static int sliderHeight;
    public static int profileOffsetLarge;
    public static Image softKeyImage;
    public static Image softKeyImageAlt;
    public static int softKeyHeight;
    public static int softKeyWidth;
    public static int[] deviceInfo = { 0, 26 };

    public static int recruitFrameHeight;
    public static int recruitFrameWidth;
    public static int selectedLevel;
    public static boolean debug;
    public static boolean noSound;
    public static byte menuLevel;
    public static int targetBlock = 1;
    public static boolean firstLaunch = true;
    public static boolean[][] solvedLevels;
    public static final int[] levelFileName;
    public static final int[] frameFileName;
    public static final int[] imageFileName;
    public static final int[] textFileName;
    public static int spriteCount;
    public static int groupCount;
    public static int[] groupSizes;
    public static int resumeState;
    public static int levelPack;
    private static int imageCount;
    public static int bestMoves;
    public static int[][] levelRecords;
    public static int starCount;
    public static int[][] imageGroups;
    public static int totalMoves;
    public static int[] packProgress;
    public static boolean keysLocked;
    public static boolean loadFailed;
    public static boolean keyControl;
    public static boolean levelReady;
    public static boolean redrawBoard;
    public static boolean redrawMenu;
    public static boolean redrawStatus;
    public static boolean overlayActive;
    public static boolean newRecord;
    public static boolean resultShown;
    public static boolean confirmExit;
    public static boolean altControls;
    public static boolean musicPlaying;
    public static boolean touchEnabled;
    public static boolean levelCleared;
    public static boolean bonusUnlocked;
    public static boolean statsChanged;
    public static boolean shaking;
    public static int hintCount;
    public static int overlayTimer;
    public static int cooldown;
    public static int wobblePhase;
    public static int wobbleX;
    public static int wobbleY;
    public static int animStep;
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
    public static int optionTextWidth;
    public static int slidingBlock;
    public static int cursorCol;
    public static int swayStep;
    public static int stopThreshold;
    public static boolean compactLayout;
    public static int progressBarHeight;
    public static long playTime;
    public static Image bonusImage;
    public static int[] softKeyY;
    public static int[] softKeyX;
    public static boolean wideFrameHeight;
    public static boolean wideFrameX;
    public static boolean wideFrameY;
    public static int lastPointerX;
    public static int lastPointerY;
    public static int progressWidth;
    public static int progressPercent;
    public static long lastProgressTime;
    public static int progressBarWidth;
    public static int[] exitCell;
    public static int animSteps;
    public static int moveLimit = 999;
    public static boolean suspended;
    public static Image[] blockImages;
    public static int menuTextWidth;
    public static Image menuImage;
    public static Image helpImage;
    public static byte previousDisplayState;
    public static boolean pointerReleased;
    public static int contentHeight;
    public static int overlayFrame;
    public static int overlayTick;
    public static int menuColumns;
    public static int menuRows;
    private static int frameRecordSize = 7;
    private static int loadingSteps;
    public static Image boardImage;
    public static Image borderImage;
    public static int bottomBarHeight;
    public static boolean[] helpSeen = new boolean[2];
    public static int easeDivisor;
    public static Image[] images;
    public static int[] frameImageIndex;
    public static int[] frameOffsetX;
    public static int[] frameOffsetY;
    public static String[][] workerTexts;
    public static String[][] helpTexts;
    public static boolean[] levelFlags;
    private static long lastTimeMillis;
    public static boolean selectionChanged;
    public static boolean menuInPlay;
    public static int menuItemHeight;
    public static int menuSelected;
    public static int menuSelectedId;
    public static int menuPadding;
    public static int menuSpacing;
    public static int menuVisibleCount;
    public static int menuWidth;
    public static int menuHalfWidth;
    public static int menuX;
    public static int menuY;
    public static int menuScrollY;
    public static int pointerX;
    public static int blinkFrame;
    public static int pointerY;
    public static int menuSelection;
    public static boolean firstLinkVisited;
    public static boolean secondLinkVisited;
    public static boolean thirdLinkVisited;
    public static boolean backlightOn;
    public static byte textFontIndex;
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
    public static String extraLinkText;
    public static int boardLeft;
    public static int boardTop;
    public static int[] packLevelCounts;
    public static int[] stageLevelCounts;
    public static int boardSize;
    public static int unlockedCount;
    public static boolean menuAccepted;
    public static int selectedPiece;
    public static int menuMargin;
    public static boolean quitRequested;
    public static boolean needsKeyCheck;
    public static boolean simpleLoadingBar;
    public static boolean gameMusicOn;
    public static boolean cursorVisible;
    public static boolean pieceMoving;
    public static boolean creditsMode;
    public static boolean packMode;
    public static boolean alternateHelp;
    public static boolean fadeEnabled = true;
    public static boolean hudVisible;
    public static boolean timerVisible;
    public static boolean movesVisible;
    public static boolean drawingToBuffer;
    public static boolean[] softKeyArmed = new boolean[2];
    public static boolean redrawAll;
    public static boolean keyLocked;
    public static Image screenBuffer;
    public static int touchTime;
    public static int texturePageH;
    public static int menuCacheK;
    public static int texturePageW;
    public static int targetRow;
    public static int targetCol;
    public static int menuTop;
    public static int menuBottom;
    public static int[] softKeyTimers;
    public static int bestScoreCount;
    public static boolean[][] bestScoreFlags;
    private static int[][] pauseMenuItems;
    public static boolean pauseMenuActive;
    public static int pauseMenuWidth;
    public static int colorScheme;
    public static int titleMargin;
    public static boolean platformMenuEnabled;
    public static int snapDistance;
    public static boolean gameRunning;
    private static int screenCenterY;
    public static int controlMode;
    public static boolean resetNewBestCount;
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
    public static boolean mainMenuActive;
    public static Image[] loadingImages;
    public static int mainMenuWidth;
    private static int[][] mainMenuItems;
    public static boolean soundSuspended;
    public static int currentTrack;
    public static int lastTrack;
    public static int firstTrack;
    public static int nextWeaponId;
    public static Image[] titleImages;
    public static byte layoutType;
    public static int solvedCount;
    public static int quitLabelY;
    public String[] rotationMessageLines;
    public static boolean shareAvailable;
    private static int progressRecordSize;
    private static int optionsRecordSize;
    private static long frameDuration;
    public static int softKeyBarHeight;
    public static int textLineStep;
    public static int volume;
    public static int musicTicks;
    public boolean paintPending;
    public static boolean bonusClaimed;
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
    private static int screenCenterX;
    public static boolean useScreenOffset;
    public static boolean soundBlocked;
    public static byte titleFontIndex;
    public static byte mainFontIndex;
    public static byte smallFontIndex;
    public static int stepCounter;
    public static boolean showHints;
    public static boolean[][] marked;
    public static int[][] startLayouts;
    public static int[][] targetLayouts;
    public static int packType;
    public static boolean pointerActive;
    public static int[][] pathTable;
    public static int[] regularPacks;
    public static int[] bonusValues;
    public static int timerValue;
    public static boolean confirmMode;
    public static boolean skipToCustom;
    public static boolean skipToPacks;
    public static boolean menuScrollable;
    public static boolean streamSound;
    public static boolean backPressed;
    public static boolean confirmed;
    public static boolean packChosen;
    public static boolean swipeEnabled;
    public static boolean feedbackGiven;
    public static boolean rotated;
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
    public static int iconX;
    public static int iconY;
    public static int labelX;
    public static int labelY;
    public static int labelHeight;
    public static int barX;
    public static int barY;
    public static int[] digitWidths;
    public static int customPackIndex;
    public static int historyPos;
    public static int selectedTile;
    public static boolean randomLevel;
    public static int soundCount;
    public static int[] lastMove;
    public int[] splashData = {1818492928};
    public static int textHeight;
    public int splashTarget;
    public int splashStep;
    public int splashFrame;
    public static int boardCols;
    public static int boardRows;
    public static int rowCenterX;
    public static int rowWidth;
    public static int musicTrack;
    public static boolean cancelTouch;
    public static int historyEnd;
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
    public static boolean packMenuRequested;
    public static int page;
    public static int arrowWidth;
    public static int arrowY;
    public static Image cursorImageAlt;
    public static boolean reverseOnTap;
    public static int interruptState;
    public static int[] tileSizes;
    public static int[][][] history;
    public static boolean[] levelsDone;
    public static int scrollIndex;
    public static int scrollCount;
    public static long pressTime;
    public static long releaseTime;
    public static long lastTickStart;
    public static long sleepEnd;
    public int flyPhoneState;
    public int alphaSupport = -1;
    public static boolean vibrateMedium;
    public static boolean vibrateTap;
    public static boolean vibrateEdge;
    public static boolean vibrateLong;
    public static int listAreaHeight;
    public static int visibleCount;
    public static String[] menuStrings;
    public static int menuTitleId;
    public static int listHalfWidth;
    public static int listAreaTop;
    public static int textPad;

    static {
        inMenu = true;
        fading = true;
        dialogOpen = true;
        trackBestScore = true;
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
        scoreSpent = 0;
        dirty2 = false;
        extraFlag = false;
        scaleFactor = 1;
        gridActive = false;
        isGameOver = false;
        pendingUrl = null;
        isEditing = false;
        newBestCount = 0;
        newBestsPerOverlay = 9;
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
        resultButtonCount = 3;
        counterBlinkMask = 8;
        maxDelay = 99999;
        itemCount = 11;
        blinkStep = -1;
        stagesPerPage = 3;
        rowLimit = 3;
        // stageBought takes its length from this table, so adding or removing an entry keeps the two
        // in step.
        rowValues = new int[] { 54, 56, 60, 66, 72, 77, 83, 89, 91 };
        stageBought = new boolean[rowValues.length];
        effectCount = 4;
        effectFrameCount = 3;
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
        fullScore = 5;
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
        imageGroups = new int[][] { new int[0], new int[] { -1, 2 }, new int[] { -1, 2, 3, 4 }, new int[0], new int[0], new int[0], new int[] { -1, 2 }, new int[] { 0, 1 }, new int[0], new int[0], new int[0], new int[] { 0 }, new int[0], new int[0], new int[0], new int[0] };
        bestScore = 0;
        arrowHeight = 11;
        animTick = 16777215;
        bankIndex = 9953532;
        levelCount = 2;
        levelIndex = 4;
        maxVisibleItems = 5;
        cursorY = 10;
        rollSpeed = 256;
        scrollBarWidth = 4;
        db = 13;
        mainFontSlot = 0;
        smallFontSlot = 1;
        fontIndex = 2;
        (new int[1])[0] = 796160768;
        rowHeights = new int[] { 795042560 };
        tileFileName = new int[] { 794914304 };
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
        // These encoded values are passed to GameData.decode. loadSplash joins the decoded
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
        // The level file is named like the level archive. The other names have no encoded
        // value and take numbers of their own.
        levelPathCode = levelNameCodes;
        levelFileName = levelNameCodes;
        titleCode = new int[] { 101 };
        vendorCode = new int[] { 102 };
        urlCode = new int[] { 103 };
        textCode = new int[] { 104 };
        frameNameCodes = new int[] { 105 };
        frameFileName = new int[] { 106 };
        imageFileName = new int[] { 107 };
        textFileName = new int[] { 108 };
        int[] sixthSpareCode = new int[] { 1852142687, 1818851937, 1919156224 };
        (new int[1])[0] = 1852571648;
        // Runs last in the static block. toFixed is a method of this class, so anything it
        // reads must already be set above.
        deadZone = toFixed(1);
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
     * Asks a yes/no question from texts[0][12] and sets sound on or off from the answer. The
     * loop keeps going while screenState stays 3. This method never changes screenState itself, so
     * the calls made for an accepted key must move it on.
     */
    private final void runSoundQuestion() {
        // Shows a text prompt until one of the answer keys is pressed
        if (frameBackgroundImage == null) {
            // Without a cached image the fade starts from 0.
            this.fadeAlpha = 0;
        }

        screenState = 3;
        listVisible = true;

        // The screen must be prepared for state 3 before the text is wrapped and drawn.
        loadImageGroup(3, true);

        this.loadSoft();

        this.fontSelector = mainFontSlot;
        String text = texts[0][12];
        // Wrapped once before the loop. The wrap width depends on screenWidth and padding, so they
        // must already be set.
        this.menuLabels = GameData.loader.wrap(text, fonts[this.fontSelector], screenWidth - padding, true);

        // Doubles the soft-key strip height before the conversion: 5 becomes 10. This needs
        // cursorImageHeight, so it must follow loadSoft.
        softKeySlideY = toFixed(cursorImageHeight << 1);

        this.resetPointerFlags();
        // Clears any key pressed before the prompt appeared, so it cannot answer the question.
        pendingKey = 0;
        while (screenState == 3) {
            try {
                refreshRender();
                decayRecoilY(true);

                // Key timers are updated before the key is read so repeat handling sees the
                // current frame.
                updateKeyRepeat();
                // Catch the keys
                switch (pendingKey) {
                    // These keys answer "off": soft key -7, -4, KEY_POUND and KEY_NUM6.
                    case -7:
                    case -4:
                    case KEY_POUND:
                    case KEY_NUM6:
                        // A refused key is dropped here. An accepted one is left in pendingKey for
                        // the called code to handle.
                        if (!this.confirmSoftKey(pendingKey)) {
                            pendingKey = 0;
                        } else {
                            this.setSoundOn(false);
                        }

                        break;

                    // These keys answer "on": soft key -6, -5, -3, KEY_NUM4 and KEY_NUM5.
                    case -6:
                    case -5:
                    case -3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                        if (!this.confirmSoftKey(pendingKey)) {
                            pendingKey = 0;
                        } else {
                            this.setSoundOn(true);
                        }

                        break;
                }

                // 50 ms per pass, about 20 polls per second. Exceptions are swallowed so one
                // failed frame or an interrupt does not end the prompt.
                Thread.sleep(50);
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
        if (fadeEnabled) {
            try {
                fadeEnabled = this.supportsAlpha();
            } catch (Exception e) {
                fadeEnabled = false;
            }
        }

        // Data, scale and strings are loaded before the splash, so later screens can rely on them
        // once this returns.
        this.loadTileTable();
        this.loadLevelIndex();
        this.loadFrameTable();
        this.configureDeviceProfile();
        this.loadTexts();

        // A quit requested during loading skips the splash entirely.
        if (quitRequested) {
            return;
        }

        screenState = 16;
        // Load the splash screen image
        try {
           splashImage = GameData.loadImage(
        		   new StringBuffer().append(GameData.decode(boardOffsets)).append(GameData.decode(sizeTable)).toString()
           );
           splashWidth = splashImage.getWidth();
           splashHeight = splashImage.getHeight();

           // Clamped to the screen. A 240×320 image on a 176×208 screen is drawn as 176×208.
           splashWidth = splashWidth > screenWidth ? screenWidth : splashWidth;
           splashHeight = splashHeight > screenHeight ? screenHeight : splashHeight;


        // Positive step fades in and the negative step fades out again, around the splash display.
        this.fade(10);
        this.showSplash();
        this.fade(-10);
        // Released right after display so its memory can be reclaimed.
        splashImage = null;
        // Inside the try, so a failed load also quits the application. The saved options are
        // read here (a missing record is written with defaults).
        this.loadRecord((byte) 0);
        } catch (Exception e) {
            // Any load, decode or display error ends the application. quitRequested is set so
            // callers stop too.
            NET_Lizard.quit();
            quitRequested = true;
        }
    }

	/**
	 * Choice loop over rows 0 to 9. Cancel sets packChosen false and confirm sets it true. Confirming
	 * a locked row shows notice 18 and pulls the cursor back to the last unlocked row. On exit it
	 * closes the menu and sets screenState to 1.
	 */
	private static void runPackSelect() {
        // Moves the selection cursor between 0 and 9 until a choice is confirmed or cancelled
        resetPointerFlags();
        // Sprites are released before the loop starts drawing this screen.
        releaseSprites();
        // then the map's own: the pack sprites (image group 11), the lock drawPackMap puts on
        // locked packs and the pointer on the chosen one
        loadImageGroup(11, true);
        loadLock();
        loadCursor(0);
        // State 11 is painted by drawPackMap.
        screenState = 11;

        boolean running = true;

        pendingKey = 0;
        while (running) {
            try {
                updateKeyRepeat();

                // Three quarters of bubbleWidth: a width of 40 gives 30.
                updateWobble(0, bubbleWidth - (bubbleWidth >> 2));
                loopTick++;
                NET_Lizard.canvas.refreshRender();
                switch (pendingKey) {
                    // Cancel: soft key -7 or KEY_POUND.
                    case -7:
                    case KEY_POUND:
                        if (!confirmSoftKey(pendingKey)) {
                            pendingKey = 0;
                            break;
                        }
                        packChosen = false;
                        running = false;
                        pendingKey = 0;
                        break;

                    // Confirm: soft keys -6 and -5, KEY_STAR or KEY_NUM5.
                    case -6:
                    case -5:
                    case KEY_STAR:
                    case KEY_NUM5:
                        if (!confirmSoftKey(pendingKey)) {
                            pendingKey = 0;
                            break;
                        }
                        // Confirming a locked row never selects it. While isGameOver is set the
                        // loop keeps running with no notice shown.
                        if (packIndex >= firstLockedIndex && !hasExtraRow) {
                            pendingKey = 0;
                            listDirty = true;
                            if (!isGameOver) {
                                showStringDialog(18);
                                packChosen = false;
                                running = false;
                                // Moves to the last unlocked row. With firstLockedIndex at 1 this
                                // is row 0.
                                packIndex = firstLockedIndex - 1;
                            }
                            pendingKey = 0;
                            break;
                        }
                        packChosen = true;
                        running = false;
                        pendingKey = 0;
                        break;

                    case -4:
                    case KEY_NUM6:
                        // Right
                        if (!checkTimeout()) {
                            break;
                        }
                        // Right and Down both advance the selection, and Left and Up both move it
                        // back. The list is treated as one line of 10 rows.
                        if (packIndex < 9) {
                            packIndex++;
                            // Restarts the selection animation on every move.
                            wobblePhase = 0;
                        }
                        pendingKey = 0;
                        break;

                    case -3:
                    case KEY_NUM4:
                        // Left
                        if (!checkTimeout()) {
                            break;
                        }
                        if (packIndex > 0) {
                            packIndex--;
                            wobblePhase = 0;
                        }
                        pendingKey = 0;
                        break;

                    case -2:
                    case KEY_NUM8:
                        // Down
                        if (!checkTimeout()) {
                            break;
                        }
                        if (packIndex < 9) {
                            packIndex++;
                            wobblePhase = 0;
                        }
                        pendingKey = 0;
                        break;

                    case -1:
                    case KEY_NUM2:
                        // Up
                        if (!checkTimeout()) {
                            break;
                        }
                        if (packIndex > 0) {
                            packIndex--;
                            wobblePhase = 0;
                        }
                        pendingKey = 0;
                        break;
                }
                // Marks the frame as processed.
                frameReady = true;
                // a tap is used once: the release is consumed after the frame that saw it
                if (wasReleased) {
                    wasReleased = false;
                    wasPressed = false;
                    pointerActive = false;
                }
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
     * Clears the touch flags the pointer handler leaves behind, so a tap made on the previous
     * screen, or one already turned into a key, does not act again.
     */
    private static void resetPointerFlags() {
        wasPressed = false;
        wasReleased = false;
        releasePending = false;
    }

    /**
     * Shows texts[0][10] when hasPendingAction is set, otherwise texts[0][9]. It loops in
     * state 12 until a fire key sets state 0.
     */
    private final void runResultLoop() {
        // Shows a text page until it is closed with the fire key

        this.idleTimer = 0;
            // State 12 must be set before the loop below, which runs only while it holds.
            screenState = 12;
            this.activeFontIndex = mainFontSlot;

            this.loadSoft();

            // The screen must be prepared before the text is wrapped and the first frame drawn.
            loadImageGroup(12, true);

            String text = texts[0][hasPendingAction ? 10 : 9];
            this.menuLabels = GameData.loader.wrap(text, fonts[this.activeFontIndex], screenWidth - padding, true);
            this.resetPointerFlags();
            pendingKey = 0;
            while (screenState == 12) {
                // Counts frames shown on this page.
                this.idleTimer++;
                // false: idleTimer here counts the page's frames (drawList), so it is not also
                // counted down as the idle timer.
                this.decayRecoilY(false);
                this.refreshRender();
                switch (pendingKey) {
                    // Fire keys close the page: soft keys -6, -5 and KEY_NUM5. Other keys stay in
                    // pendingKey untouched.
                    case -6:
                    case -5:
                    case KEY_NUM5:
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
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
    }


    /**
     * Blocking level-select loop; screenState is 8 after it returns.
     */
    private static void runLevelSelect() {
        resetPointerFlags();

        layoutSelectionGrid();

        int endLevel = cellsPerRow * cellsPerColumn;
        boolean keepRunning = true;

        pendingKey = 0;
        // Any exception in a frame is swallowed and the next frame runs; only the exit keys end
        // the loop.
        while (keepRunning == true) {
            try {
                updateKeyRepeat();
                updateWobble(1, bubbleWidth >> 2);
                loopTick++;
                NET_Lizard.canvas.refreshRender();
                // Each case pairs a negative device key code with the code of a keypad key.
                switch (pendingKey) {
                case -7:
                case KEY_POUND:
                    // A key that confirmSoftKey rejects is dropped. The '#' exit leaves backPressed true
                    // and a confirmed selection leaves it false, so the two exits can be told
                    // apart.
                    if (confirmSoftKey(pendingKey) == false) {
                        pendingKey = 0;
                        break;
                    }
                    backPressed = true;
                    pendingKey = 0;
                    keepRunning = false;
                    break;
                case -6:
                case -5:
                case KEY_STAR:
                case KEY_NUM5: {
                    int i, j;
                    j = 0;
                    // Flat index of the highlighted cell, gridPage * pageCellCount + pageRow, the
                    // same value clampScroll computes.
                    for (i = 0; i < gridPage; i++) {
                        j += pageCellCount;
                    }
                    j += pageRow;

                    if (confirmSoftKey(pendingKey) == false) {
                        // On a cell at or beyond itemValues[packIndex], in packMode without
                        // hasExtraRow, a rejected key still records the cell in targetPos and sets
                        // moved. An accepted key keeps the loop running instead of exiting.
                        if (packMode == true && j >= itemValues[packIndex] && hasExtraRow == false) {
                            moved = true;
                            lockShakeFrames = 5;
                            targetPos = j;
                        }
                        pendingKey = 0;
                        break;
                    }
                    else {
                        if (packMode == true && j >= itemValues[packIndex] && hasExtraRow == false) {
                            pendingKey = 0;
                            break;
                        }
                        else {
                            backPressed = false;
                            // A confirm on the header button asks for the pack menu instead.
                            packMenuRequested = headerButtonSelected;
                            pendingKey = 0;
                            keepRunning = false;
                        }
                    }
                    break;
                }
                case -4:
                case KEY_NUM6:
                    // When checkTimeout returns false the key stays in pendingKey and is retried
                    // next frame, unlike a rejected confirmSoftKey, which clears it.
                    if (checkTimeout() == false) {
                        break;
                    }
                    // pageRow is a flat index inside a page of cellsPerRow x cellsPerColumn cells.
                    // Stepping off the right column moves to the next page in the same row: with
                    // cellsPerRow 3, pageRow 2 becomes 3, then gridPage + 1 and pageRow 0. On the
                    // last page the step is undone.
                    if (headerButtonSelected != true) {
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
                        // The last page may hold fewer levels than cells.
                        clampScroll();
                    }
                    pendingKey = 0;
                    break;
                case -3:
                case KEY_NUM4:
                    if (checkTimeout() == false) {
                        break;
                    }
                    if (headerButtonSelected != true) {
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
                case KEY_NUM8:
                    if (checkTimeout() == false) {
                        break;
                    }
                    // headerButtonSelected marks the position reached by moving Up from the top row
                    // outside packMode. There, Down only clears it, and Left, Right and Up leave
                    // pageRow alone.
                    if (headerButtonSelected != true) {
                        pageRow += cellsPerRow;
                        if (pageRow >= endLevel) {
                            pageRow -= cellsPerRow;
                        }
                        clampScroll();
                    }
                    else {
                        headerButtonSelected = false;
                    }
                    pendingKey = 0;
                    break;
                case -1:
                case KEY_NUM2:
                    if (checkTimeout() == false) {
                        break;
                    }
                    if (headerButtonSelected != true) {
                        pageRow -= cellsPerRow;
                        if (pageRow < 0) {
                            // In packMode the top row is a hard stop. Otherwise leaving it sets
                            // headerButtonSelected and keeps pageRow on the top row.
                            if (packMode == true) {
                                pageRow += cellsPerRow;
                            }
                            else {
                                headerButtonSelected = true;
                                pageRow += cellsPerRow;
                            }
                        }
                    }
                    pendingKey = 0;
                    break;
                }
                frameReady = true;
                // a tap is used once: the release is consumed after the frame that saw it
                if (wasReleased) {
                    wasReleased = false;
                    wasPressed = false;
                    pointerActive = false;
                }
                if (keyReleasedFlag) {
                    pendingKey = 0;
                    keyReleasedFlag = false;
                }
                Thread.sleep(frameDelay);
            }
            catch (Exception ex) {
            }
        }
        releaseBackground();
        screenState = 8;
    }

    /**
     * Shows the title picture (state 4) after its fade.
     */
    private final boolean showSplash() {
        // Returns false at once when no cached image is loaded. Otherwise it waits at least one
        // second after the fade, in 50 ms frames, and returns only while bounce is false, so it
        // keeps looping as long as bounce stays true.
        screenState = 4;
        loadFrameBackground(true);
        loadImageGroup(4, true);
        if (frameBackgroundImage != null) {
            fade(10);
            frameStartTime = System.currentTimeMillis();
            while (true) {
                decayRecoilY(true);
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
     * Blocking stage-select loop. (stagePage, stageSlot) is a two-level cursor, with stageSlot in
     * 0..stagesPerPage-1 and stagePage in 0..stagePageCount-1.
     */
    private static void runStageSelect() {
        resetPointerFlags();

        initStageSelectScreen();
        boolean running = true;

        pendingKey = 0;
        while (running == true) {
            try {
                updateWobble(0, bubbleWidth);
                updateKeyRepeat();
                updateLockSway();
                loopTick++;
                NET_Lizard.canvas.refreshRender();
                switch (pendingKey) {
                    case -7:
                    case KEY_POUND:
                        if (confirmSoftKey(pendingKey) == false) {
                            pendingKey = 0;
                            break;
                        }
                        autoScroll = true;
                        pendingKey = 0;
                        running = false;
                        break;
                    case -6:
                    case -5:
                    case KEY_STAR:
                    case KEY_NUM5: {
                        if (confirmSoftKey(pendingKey) == false) {
                            pendingKey = 0;
                            break;
                        }
                        // Entries from firstLockedIndex on cannot be chosen unless hasExtraRow is
                        // set; selecting one only sets exitRequested2 and the loop continues.
                        if (selectedStageIndex() >= firstLockedIndex && hasExtraRow == false) {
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
                    case KEY_NUM6:
                        // Example with stagesPerPage 4: stageSlot 3 becomes 4, so stagePage goes up by
                        // 1 and stageSlot resets to 0. At the last stagePage both steps are undone.
                        stageSlot++;
                        if (stageSlot >= stagesPerPage) {
                            stagePage++;
                            if (stagePage >= stagePageCount) {
                                stagePage--;
                                stageSlot--;
                            }
                            else {
                                stageSlot = 0;
                            }
                        }
                        pendingKey = 0;
                        break;
                    case -3:
                    case KEY_NUM4:
                        stageSlot--;
                        if (stageSlot < 0) {
                            stagePage--;
                            if (stagePage < 0) {
                                stagePage++;
                                stageSlot++;
                            }
                            else {
                                stageSlot = stagesPerPage - 1;
                            }
                        }
                        pendingKey = 0;
                        break;
                    case -2:
                    case KEY_NUM8:
                        pendingKey = 0;
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (checkTimeout() == false) {
                            break;
                        }
                        pendingKey = 0;
                        break;
                }
                frameReady = true;
                // a tap is used once: the release is consumed after the frame that saw it
                if (wasReleased) {
                    wasReleased = false;
                    wasPressed = false;
                    pointerActive = false;
                }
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
     * Flat index of the stage under the cursor: page stagePage holds stagesPerPage entries, so page 1
     * entry 2 with 3 per page gives 5.
     */
    private static int selectedStageIndex() {
        return stagePage * stagesPerPage + stageSlot;
    }

    /**
     * Sets up the stage list that drawStageSelectScreen paints: the page count for the paging in
     * runStageSelect (stagesPerPage entries per page), the money counter, and the line under the stage
     * pictures, which sit centred on the screen.
     */
    private static void initStageSelectScreen() {
        // 9 prices at 3 per page give 3 pages.
        stagePageCount = (rowValues.length + stagesPerPage - 1) / stagesPerPage;
        currentCount = computeTotalScore(false);
        frameTop = halfHeight + (recruitImageHeight >> 1);
    }

    /**
     * While the fade is still running, hasPendingAction is set true. Once updateFading reports the
     * end, the method returns and hasPendingAction keeps its last value.
     */
    private final void tickFade() {
        if (fading == true) {
            fading = updateFading();
        }
        if (fading == false) {
            return;
        }
        hasPendingAction = fading;
    }

    /**
     * One step of a fade that does not block: fadeAlpha moves 10 toward 0. Returns true while the
     * fade still has steps left.
     */
    private static boolean updateFading() {
        fadeAlpha -= 10;
        if (fadeAlpha <= 0) {
            fadeAlpha = 0;
            return false;
        }
        return true;
    }

    private static void runShop() {
        resetPointerFlags();

        initShopScreen();
        boolean running = true;

        pendingKey = 0;
        while (running == true) {
            try {
                updateWobble(1, bubbleWidth >> 2);
                updateKeyRepeat();
                loopTick++;
                NET_Lizard.canvas.refreshRender();
                switch (pendingKey) {
                    case -7:
                    case KEY_POUND:
                        if (confirmSoftKey(pendingKey) == false) {
                            pendingKey = 0;
                            break;
                        }
                        pendingKey = 0;
                        running = false;
                        break;
                    case -6:
                    case -5:
                    case KEY_STAR:
                    case KEY_NUM5: {
                        if (confirmSoftKey(pendingKey) == false) {
                            pendingKey = 0;
                            break;
                        }

                        // stageBought marks items already bought; choosing one again does nothing and
                        // the shop stays open.
                        int num = selectedStageIndex();
                        if (stageBought[num] == true) {
                            pendingKey = 0;
                            break;
                        }

                        pendingKey = 0;
                        int total = computeTotalScore(false);
                        int cost = rowValues[num];
                        // A purchase adds the cost to scoreSpent and marks the item before
                        // currentCount is recomputed, then saves. With too little total an alert
                        // is shown instead. Either way the shop closes.
                        if (total >= cost) {
                            scoreSpent += cost;
                            stageBought[num] = true;
                            currentCount = computeTotalScore(false);
                            updateFirstLocked();
                            saveRecord((byte) 0);
                        }
                        else {
                            showStringDialog(16);
                        }
                        running = false;
                        pendingKey = 0;
                        break;
                    }
                    case -4:
                    case KEY_NUM6:
                        pendingKey = 0;
                        break;
                    case -3:
                    case KEY_NUM4:
                        pendingKey = 0;
                        break;
                    case -2:
                    case KEY_NUM8:
                        pendingKey = 0;
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (checkTimeout() == false) {
                            break;
                        }
                        pendingKey = 0;
                        break;
                }
                frameReady = true;
                // a tap is used once: the release is consumed after the frame that saw it
                if (wasReleased) {
                    wasReleased = false;
                    wasPressed = false;
                    pointerActive = false;
                }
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
     * Lays out the shop page that drawShopScreen paints: a panel inset by half a font line, the stage
     * picture under the top bar, then the title, the value rows of the chosen stage and the price
     * line, spread over the height left above the soft keys.
     */
    private static void initShopScreen() {
        // State 17 is painted by drawShopScreen.
        screenState = 17;
        helpFont = fallbackFont(mainFontSlot);
        itemSize = fonts[helpFont].getHeight();
        marginX = itemSize >> 1;
        marginY = itemSize >> 1;
        innerWidth = screenWidth - (marginX << 1);
        innerHeight = screenHeight - getMenuButtonHeight() - (marginY << 1);
        topBarHeight = marginY + itemSize;
        visibleItemCount = workerTexts[2 + selectedStageIndex()].length + 2;
        int free = marginY + innerHeight - topBarHeight - recruitFrameHeight - visibleItemCount * itemSize;
        shopLineSpacing = free / (visibleItemCount + 1);
        if (shopLineSpacing < 0) {
            shopLineSpacing = 0;
        }
    }

    /**
     * Renders one frame with the list hidden before applying the change. Turning sound on restores
     * SoundPlayer.defaultVolume only when the volume is 0, so a nonzero level is kept; turning it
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
                soundVolume = SoundPlayer.defaultVolume;
            }
        }
        else {
            soundVolume = 0;
        }
        setVolume(soundVolume);
        screenState = 0;
    }

    // Inserts value right after the last of the given keys found in arr (from index 4 on) and bumps the count at index 2.
    private static int[] insertMenuItem(int[] arr, int value, int[] keys) {
        for (int i = 4; i < arr.length; i++) {
            if (arr[i] == value) {
                return arr;
            }
        }
        // The insert position defaults to 4, the first list slot; when keys[0] is -1 the key
        // search is skipped and the value goes to the front. Example: arr {a, b, 2, c, 10, 20},
        // value 30 and keys {10} give {a, b, 3, c, 10, 30, 20}.
        int insertPos = 4;
        if (keys[0] != -1) {
            for (int i = 0; i < keys.length; i++) {
                for (int j = 4; j < arr.length; j++) {
                    if (arr[j] == keys[i]) {
                        if (insertPos < j + 1) {
                            insertPos = j + 1;
                        }
                    }
                }
            }
        }
        int[] result = new int[arr.length + 1];
        System.arraycopy(arr, 0, result, 0, insertPos);
        result[2]++;
        // The byte cast keeps only the low 8 bits, so only values in -128..127 are stored as
        // given.
        result[insertPos] = (byte) value;
        System.arraycopy(arr, insertPos, result, insertPos + 1, arr.length - insertPos);
        return result;
    }

    /**
     * Splits the move into steps of at most tileSize pixels, so a long drag cannot pass through a
     * block thinner than the total distance. dx is cumulative: with tileSize 16 and dist 40,
     * tryMoveBlock is called with 16, 32, then 40, and the loop stops at the first collision. A
     * dist of 0 makes no call and returns false.
     */
    private static boolean moveBlock(int id, int dist) {
        int dx = 0;
        boolean collided = false;
        boolean proceed = false;
        do {
            proceed = false;
            if (dist != 0) {
                if (GameData.abs(dist) < tileSize) {
                    dx += dist;
                    dist = 0;
                }
                else {
                    dx += dist > 0 ? tileSize : -tileSize;
                    dist += (dist > 0 ? -tileSize : tileSize);
                }
                proceed = true;
            }
            if (proceed == true) {
                collided = tryMoveBlock(id, dx);
                proceed = !collided;
            }
        }
        while (proceed == true);
        // a block knocking on another block or a wall gives one vibration per gesture
        if (collided) {
            vibrateOnce();
        }
        return collided;
    }

    /**
     * Checks whether the selected block heldBlock can shift by dx, dy cells on grid. A horizontal block
     * (field 6 is 0) may not move vertically, and a vertical one (1) may not move horizontally.
     * heldBlock 0 means nothing is selected, but cellData[heldBlock] is read before that check, so row 0
     * must exist. Cells holding heldBlock itself count as free, so a block can slide over its own old
     * cells.
     */
    private static boolean canPlaceAt(int dx, int dy) {
        if ((cellData[heldBlock][6] == 0 && dy != 0) || (cellData[heldBlock][6] == 1 && dx != 0)) {
            return false;
        }
        else if (heldBlock != 0) {
            int[] block = cellData[heldBlock];
            int x = block[0] + dx;
            int y = block[1] + dy;
            if (block[6] == 0) {
                for (int t = x; t < x + block[7]; t++) {
                    if (y >= 0 && y < grid.length && t >= 0 && t < grid[0].length && (grid[y][t] == 0 || grid[y][t] == heldBlock)) {
                        continue;
                    }
                    return false;
                }
            }
            else {
                for (int t = y; t < y + block[7]; t++) {
                    if (t >= 0 && t < grid.length && x >= 0 && x < grid[0].length && (grid[t][x] == 0 || grid[t][x] == heldBlock)) {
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
                // 10 within 0..100, and past 100 KEY_NUM5 wraps to 0 while any other key clamps.
                // Example: 95 up gives 0 with KEY_NUM5 and 100 with another key.
                if ((itemId == 8 && hasOverlay == false)
                        || (itemId == 1 && hasOverlay == true)) {
                    if (dir) {
                        if (menuTable[itemId][2] < menuTable[itemId][1] - 1) {
                            menuTable[itemId][2]++;
                        }
                        soundVolume += 10;
                        if (soundVolume > 100) {
                            if (keyCode == KEY_NUM5) {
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
                        if (SoundPlayer.player == null) {
                            initSound();
                        }
                        if (easyMode == true) {
                            playMusic();
                        }
                    }
                    if (tmpSoundLevel != 0 && soundVolume == 0) {
                        soundOn = false;
                        stopSound();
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
                    // State 0 sets vibrationOn and stops the sound (the music starts again on the next
                    // updateMusic); any other state clears vibrationOn.
                    if (menuTable[itemId][2] == 0) {
                        vibrationOn = true;
                        stopSound();
                    }
                    else {
                        vibrationOn = false;
                    }
                }
                if (itemId == 33 && easyMode == true) {
                    changed = true;
                    if (menuTable[itemId][2] == 0) {
                        gameMusicOn = false;
                    }
                    else {
                        gameMusicOn = true;
                    }
                }
                if (itemId == 21 && busy == true) {
                    changed = true;
                    controlMode = menuTable[itemId][2];
                }
                break;
            default:
        }
        return changed;
    }

    /**
     * Creates the sound player for this canvas when sound is turned on from the menu and none
     * exists yet.
     */
    private static void initSound() {
        SoundPlayer.init(NET_Lizard.canvas);
    }

    /**
     * The new key is appended only when more than 1000 ms have passed since lastKeyTime, which
     * this method reads but never sets. The pattern is '#' at index 0, then '2', '7', '8' or '9'
     * at index 1, choosing optionChecked[0..3], and the keyCode argument must be '5'. Example: '#',
     * '8', then keyCode '5' sets optionChecked[2].
     */
    private static void checkCheatCode(int keyCode) {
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
            keySequence[keySequence.length - 1] = keyCode;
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
                    if (cheatState >= 10 && keyCode == '5') {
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
     * Runs only when trackBestScore is set and packMode is not. Each new best counts toward
     * newBestsPerOverlay, and reaching it resets the counter and calls onLevelWon. Every new best
     * is saved.
     */
    private static void updateScore() {
        if (trackBestScore == false) {
            return;
        }
        if (packMode == true) {
            return;
        }
        int score = computeTotalScore(false);
        if (bestScore < score) {
            bestScore = score;
            newBestCount++;
            if (newBestCount >= newBestsPerOverlay) {
                newBestCount = 0;
                onLevelWon();
                if (overlayShown == true) {
                    // waitOverlayFrame repeats while Platform.state stays 1, then loadIntImage runs.
                    do {
                        waitOverlayFrame();
                    }
                    while (Platform.state == 1);
                    loadIntImage();
                }
            }
            saveRecord((byte) 0);
        }
    }

    /**
     * Every newBestsPerOverlay-th new best gives the platform overlay a turn; overlayShown records that
     * it took over the screen.
     */
    private static void onLevelWon() {
        overlayShown = Platform.update(false);
    }

    /**
     * One idle frame while the platform overlay is busy: repaint and a short pause, as the play
     * loop does while interrupted.
     */
    private static void waitOverlayFrame() {
        NET_Lizard.canvas.refreshRender();
        try {
            Thread.sleep(7L);
        }
        catch (Exception e) {
        }
    }

    /**
     * Intersects x, y, w, h with the area cx, cy, cw, ch and sets the clip only when the result is
     * non-empty. Example: x -5, w 20, cx 0 and cw 100 give x 0, w 15. Returns false without
     * touching g when nothing remains or the rectangle lies wholly off screen.
     */
    private static boolean setClipRect(Graphics g, int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        if (x >= screenWidth || y >= screenHeight || x + w < 0 || y + h < 0) {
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
        int x = fromFixed(b[2]);
        int y = fromFixed(b[3]);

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
                b[4] = -fromFixed(b[2]);
                return true;
            }
            else {
                // Example: boardWidth 120, base x 80, w 30 and delta 20 give rx 130, so b[4]
                // becomes 120 - 80 - 30 = 10, flush with the edge. Only the block whose id equals
                // targetBlock leaves the board here, and the drag and selection are cleared
                // before the win check; its move to the edge is counted first.
                if (rx > boardWidth) {
                    b[4] = boardWidth - fromFixed(b[2]) - w;
                    if (id == targetBlock) {
                        applyDrag(id);
                        startExit();
                        dragIndex = 0;
                        heldBlock = 0;
                        checkSolved();
                    }
                    return true;
                }
            }
        }
        else {
            if (y < 0) {
                b[4] = -fromFixed(b[3]);
                return true;
            }
            else {
                if (by > boardHeight) {
                    b[4] = boardHeight - fromFixed(b[3]) - h;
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
            int ox = fromFixed(cellData[j][2]);
            int oy = fromFixed(cellData[j][3]);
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
                    b[4] = (orx - fromFixed(b[2]));
                    return true;
                }
                else {
                    b[4] = (ox - fromFixed(b[2]) - w);
                    return true;
                }
            }
            else {
                if (delta < 0) {
                    b[4] = (oby - fromFixed(b[3]));
                    return true;
                }
                else {
                    b[4] = (oy - fromFixed(b[3]) - h);
                    return true;
                }
            }
        }
        b[4] = delta;
        return false;
    }

    /**
     * Moves pageRow back until the flat index is below the limit: customLevelCounts[packIndex] in
     * packMode, levelCounts[packIndex] otherwise. Example: pageCellCount 6, gridPage 1, pageRow 4 and
     * limit 8 give pageRow 1.
     */
    private static void clampScroll() {
        int progress = pageCellCount * gridPage + pageRow;
        int limit = packMode == true
                ? customLevelCounts[packIndex]
                : levelCounts[packIndex];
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
     * Does nothing when GameData.font is null. Otherwise starts a message with progressTotal set
     * to stepTotal and its progress counters back at 0.
     */
    private static void showMessage(int stepTotal, int x, int y, int barWidth, int barHeight, String msg) {
        if (GameData.font == null) {
            return;
        }
        loadLoadingImages();
        progressTotal = stepTotal;
        loadingBarFill = 0;

        progressValue = 0;
        loadingMessage = msg;
        loadingBarX = x;
        loadingBarY = y;
        loadingBarWidth = barWidth;
        loadingBarHeight = barHeight;
        loadingDone = true;
        loadingBarFill = 0;
        loadingPercent = 0;
        // drawLoadingScreen shows the bar and percentage past stage 0 (the message-only view)
        loadingStage = 1;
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
        String t = GameData.decode(columnWidths);
        try {
            borderImages[index] = GameData.loadAlphaImage(new StringBuffer().append(t).append(index).append(".png").toString(), new StringBuffer().append(t).append(index).append("_a.png").toString());
            // The load is logged only when logSpriteLoads is set.
            if (logSpriteLoads) {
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
        String t = GameData.decode(columnWidths);
        try {
            borderImages[index] = GameData.loadAlphaImage(new StringBuffer().append(t).append(index).append(".png").toString(), new StringBuffer().append(t).append(index).append("_a.png").toString());
            if (logSpriteLoads) {
                System.out.println(new StringBuffer().append("spr_n_").append(index).toString());
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Removes the last occurrence of value at index 4 or above and decrements the count at index
     * 2, mirroring insertMenuItem. Returns arr itself when value is absent. Example: {a, b, 3, c,
     * 10, 30, 20} without 30 gives {a, b, 2, c, 10, 20}.
     */
    private static int[] removeMenuItem(int[] arr, int value) {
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
     * The font in slot mainFontSlot is always kept; smallFontSlot and fontIndex are cleared unless
     * they equal it.
     */
    private static void releaseFonts() {
        int[] slots = {smallFontSlot, fontIndex};
        for (int i = 0; i < slots.length; i++) {
            if (mainFontSlot != slots[i]) {
                fonts[slots[i]] = null;
            }
        }
    }

    /**
     * Drops the references so the images can be collected; later code must not assume these fields
     * are non-null.
     */
    private static void releaseImages2() {
        cursorImagePressed = null;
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

    private static void finishLoad() {
        loadingMessage = null;
        progressValue = 0;
        progressTotal = 0;
        loadingDone = false;
        screenBuffer = null;
        progressBarImages = null;
    }

    private static void releaseSprites() {
        footerImage = null;
        borderImages = null;
        lockImage = null;
        bubbleImage = null;
        headerImages = null;
    }


    private static void releaseBackground() {
        backgroundImage = null;
    }

    /**
     * Drops these references so the images can be reclaimed once nothing else holds them.
     * splashImage, cardImages, iconImages and the menu images are kept.
     */
    private static void releaseImages() {
        backgroundImage = null;
        levelImages = null;
        previewImages = null;
        bubbleImage = null;
        digitImage = null;
        boxImage = null;
        badgeImage = null;
    }

    // Slides the selected tile into the first adjacent empty cell.
    private static void moveSelectedTile() {
        // moveCount grows only on a real move.
        // Neighbours are tried left, up, right, then down. When several cells around are empty,
        // the first one in this order gets the tile.
        int[][] directions = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        for (int dir = 0; dir < directions.length; dir++) {
            int col = cursorCol + directions[dir][0];
            int row = cursorRow + directions[dir][1];
            // Bounds are checked before indexing. grid is indexed [row][col], and 0 marks the
            // empty cell.
            if (col >= 0 && row >= 0 && row < grid.length && col < grid[row].length && grid[row][col] == 0) {
                int tile = grid[cursorRow][cursorCol];
                grid[row][col] = tile;
                grid[cursorRow][cursorCol] = 0;
                cursorCol = col;
                cursorRow = row;
                // cellData[tile] stores the column, then the row. grid and cellData must change together
                // or they disagree about where the tile is.
                cellData[tile][0] = col;
                cellData[tile][1] = row;
                movingTile = tile;
                playEffectIfAny(1);
                moveCount++;
                return;
            }
        }
    }

    private static void drawTextScreen(Graphics graphics) {
        fillPanel(graphics, 0, 0, screenWidth, screenHeight, 2864871);
        if (listVisible) {
            int font = fontSelector;
            int lineHeight = fonts[font].getHeight();
            int lineCount = menuLabels.length;
            int gap;
            int blockHeight = gap = lineHeight >> 1;
            // Block height is one gap on top plus lineHeight + gap per line. With lineHeight 12
            // and 3 lines this gives 6 + 3 * 18 = 60.
            for (int line = 0; line < lineCount; line++) {
                blockHeight += lineHeight + gap;
            }
            int barHeight = getMenuButtonHeight();
            // The text block sits directly above a strip twice the soft key bar height.
            int top = screenHeight - (barHeight << 1) - blockHeight;
            BaseCanvas.fillRectAlpha(graphics, 0, top, screenWidth, blockHeight, 0, 192);
            // y is the vertical centre of each line, so the first centre lies gap + lineHeight / 2
            // below the block top.
            int y = top + (gap + (lineHeight >> 1));
            for (int line = 0; line < lineCount; line++) {
                fonts[font].drawString(graphics, menuLabels[line], screenWidth >> 1, y, 3);
                y += gap + lineHeight;
            }
        }
        // A tap anywhere on the screen is reported as KEY_NUM5, the code of the 5 key.
        if (wasTapped(0, 0, screenWidth, screenHeight)) {
            pendingKey = KEY_NUM5;
            textTapped = true;
        }
        drawSoftKeys(graphics, 0, 1);
    }

    private static void drawArrow(Graphics graphics, int direction, int x, int y, int outlineColor, int fillColor, boolean bounce, int size) {
        // Directions are 0 up, 1 down, 2 left and 3 right. During ticks 9 to 15 of every 16-tick
        // cycle, the bounce pushes the arrow two pixels the way it points.
        if (bounce && (loopTick & 0xf) > 8) {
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
        if (arrowsImage != null) {
            int width = arrowsImage.getWidth();
            int halfHeight = arrowsImage.getHeight() >> 1;
            // A nonzero scrollDir is applied once, then cleared. A negative value goes to the
            // next up arrow and a positive one to the next down arrow.
            if (scrollDir != 0 && (scrollDir < 0 && direction == 0 || scrollDir > 0 && direction == 1)) {
                y += scrollDir;
                scrollDir = 0;
            }
            // arrowsImage holds the up arrow in its top half and the down arrow in its bottom half.
            // Left and right never use it and always fall through to the line drawing.
            switch (direction) {
                case 0:
                    {
                        int left = x - (width >> 1);
                        int top = y - halfHeight;
                        graphics.setClip(left, top, width, halfHeight);
                        graphics.drawImage(arrowsImage, left, top, 20);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        return;
                    }
                case 1:
                    {
                        int left = x - (width >> 1);
                        int top = y;
                        graphics.setClip(left, top, width, halfHeight);
                        graphics.drawImage(arrowsImage, left, top - halfHeight, 20);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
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

    private static void drawSideArrow(Graphics graphics, int direction, int x, int y) {
        if (iconImages != null && iconImages[8] != null) {
            // iconImages[8] is a two-frame strip. Direction 2 (left) shows the first frame, and any
            // other direction shows the second.
            int frameX = direction == 2 ? 0 : iconWidth;
            int left = x - (iconWidth >> 1);
            int top = y - (iconHeight >> 1);
            graphics.setClip(left, top, iconWidth, iconHeight);
            graphics.drawImage(iconImages[8], left - frameX, top, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Without the strip the arrow is drawn from lines, pointing the same way.
            drawArrow(graphics, direction, x, y, 0, 16777215, true, 9);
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
        if (splashImage == null) {
            return;
        }
        graphics.drawImage(splashImage, 0, 0, 20);
    }

    private static void drawTiles(Graphics graphics, boolean shadows) {
        if (shadowMode == 0 && shadows) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int originX = boardX;
        int originY = boardY;
        // Only entries 1 to objectCount are drawn. data[9] selects the shadow piece and data[8] the
        // piece itself.
        for (int tile = 1; tile <= objectCount; tile++) {
            int[] data = cellData[tile];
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
            int left = originX + fromFixed(data[2]) + (data[6] == 0 ? data[4] : 0);
            int top = originY + fromFixed(data[3]) + (data[6] == 0 ? 0 : data[4]);
            int piece = shadows ? data[9] : data[8];
            // Each piece is centred in a data[10] by data[11] box. A 30-pixel piece in a 40-pixel
            // box sits 5 pixels in.
            int pieceX = left + (data[10] - frameWidths[piece] >> 1);
            int pieceY = top + (data[11] - frameHeights[piece] >> 1);
            if (shadows) {
                drawSpriteIndex(graphics, piece, pieceX + slideX, pieceY + slideY);
            } else if (cardImages != null && cardImages[3] != null) {
                drawSprite(graphics, piece, pieceX + slideX, pieceY + slideY, cardImages[3]);
            }
        }
    }

    private static void drawGameBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int boardCenterX = boardX + (boardWidth >> 1);
        int boardCenterY = boardY + (boardHeight >> 1);
        if (cardImages != null) {
            if (cardImages[1] != null) {
                // Anchors 17, 33 and 3 place the images top-centre, bottom-centre and centred on
                // the board.
                graphics.drawImage(cardImages[1], halfWidth, 0, 17);
            }
            if (cardImages[2] != null) {
                graphics.drawImage(cardImages[2], halfWidth, screenHeight, 33);
            }
            if (cardImages[0] != null) {
                graphics.drawImage(cardImages[0], boardCenterX, boardCenterY, 3);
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
            fonts[fallbackFont(fontIndex)].drawString(graphics, text, x, y, anchor);
            return;
        }
        // The caller's clip is saved because each glyph narrows the clip to its own cell.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int length = text.length();
        int textWidth = getDigitStringWidth(text, image, charWidth, spacing);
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
        if (!messageShowing && !inputLocked && !frozen) {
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
            int left = x + wobbleX;
            int top = y + wobbleY;
            // The pointer image is drawn with a full-screen clip. The fallback shape is limited to
            // the caller's saved clip, which is restored afterwards.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (bubbleImage != null) {
                graphics.drawImage(bubbleImage, left, top, 20);
            } else {
                graphics.setColor(16777215);
                int width;
                int height = width = bubbleWidth;
                if (setClipRect(graphics, left, top, width, height, clipX, clipY, clipWidth, clipHeight)) {
                    // The fallback pointer is two 3-pixel bars forming a corner, each three
                    // quarters of bubbleWidth long, plus a 3-pixel diagonal. Width 16 gives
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
        // State 14 is set only around refreshRender and is restored before the pause. Repaints during
        // the wait show the previous screen.
        byte previousState = screenState;
        screenState = 14;
        messageWidth = screenWidth - (margin << 2);
        setMessage(texts[4][0], false);
        NET_Lizard.canvas.refreshRender();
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

    // Keeps the notice for the state-14 screen; shown marks it as a message on screen.
    private static void setMessage(String text, boolean shown) {
        dialogText = text;
        messageShowing = shown;
    }

    private static void drawTileNumber(Graphics graphics, Image image, int number, int x, int y) {
        if (image != null) {
            int left = x - (cellWidth >> 1);
            int top = y - (cellHeight >> 1);
            int offset = 0;
            // Frames are zero-based at number * cellWidth, while the font fallback prints number +
            // 1. Frame 0 shows as "1".
            for (int step = 0; step < number; step++) {
                offset += cellWidth;
            }
            graphics.setClip(left, top, cellWidth, cellHeight);
            graphics.drawImage(image, left - offset, top, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        int font = fallbackFont(fontIndex);
        fonts[font].drawString(graphics, new StringBuffer().append("").append(number + 1).toString(), x, y, 3);
    }

    private static void drawMarkSprite(Graphics graphics, int frame, int x, int y) {
        drawIconFrame(graphics, 10, frame, x, y);
    }

    private static void drawSpriteStrip(Graphics graphics, int frame, int x, int y) {
        if (iconImages == null) {
            return;
        }
        // Without strip 13, mark frame 0 is shown whatever frame was asked for.
        if (iconImages[13] == null) {
            drawMarkSprite(graphics, 0, x, y);
            return;
        }
        int width = getIconWidth(13);
        int height = getIconHeight(13);
        int offset = 0;
        // Frame n starts n * width into the strip. Frame 0 or below uses offset 0.
        for (int step = frame - 1; step >= 0; step--) {
            offset += width;
        }
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        graphics.setClip(left, top, width, height);
        graphics.drawImage(iconImages[13], left - offset, top, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawFlagSprite(Graphics graphics, int frame, int x, int y) {
        drawIconFrame(graphics, 6, frame, x, y);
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
        if (effectImages == null) {
            return;
        }
        // The animation is placed against the right screen edge, or against the right edge of
        // cardImages[0] centred on the board when that image exists.
        int x = screenWidth - effectWidth;
        if (cardImages != null && cardImages[0] != null) {
            x = boardX + (boardWidth >> 1) + (cardImages[0].getWidth() >> 1) - effectWidth;
        }
        drawSideFrame(graphics, x, false);
        if (landscape) {
            drawSideFrame(graphics, x + effectWidth, true);
        }
        // The frame changes only on every second call. sideTick must reach 2, or -2 while running
        // backwards, before effectFrame steps. With 4 frames, each end frame shows for four calls
        // and inner frames for two.
        sideTick += effectStep;
        if (sideTick >= 2 || sideTick <= -2) {
            sideTick = 0;
            effectFrame += effectStep;
        }
        // Bounce the frame index between the first and last frame.
        if (effectStep > 0 && effectFrame >= effectFrameCount) {
            effectStep = -effectStep;
            effectFrame += effectStep;
            return;
        }
        if (effectStep < 0 && effectFrame < 0) {
            effectStep = -effectStep;
            effectFrame += effectStep;
        }
    }

    private static void drawSideFrame(Graphics graphics, int x, boolean rightSide) {
        if (effectImages == null) {
            return;
        }
        // The animation is centred vertically on the board area.
        int y = boardY + (boardHeight >> 1) - (effectHeight >> 1);
        int offset = 0;
        int baseIndex;
        if (frozen) {
            baseIndex = 0;
            // The right-hand copy runs its frames in reverse. With 4 frames, frame 1 on the left
            // is frame 2 on the right.
            int frame = rightSide ? effectFrameCount - effectFrame - 1 : effectFrame;
            for (int step = 0; step < frame; step++) {
                offset += effectWidth;
            }
        } else {
            // Before the level is solved the offset stays 0, so only the first frame of strip 1 or
            // 3 shows.
            baseIndex = 1;
        }
        int imageIndex;
        // Strips 0 and 1 serve the left side, and the right side adds 2. Indexes past
        // effectCount are skipped.
        if ((imageIndex = baseIndex + (rightSide ? 2 : 0)) < effectCount && effectImages[imageIndex] != null) {
            graphics.setClip(x, y, effectWidth, effectHeight);
            graphics.drawImage(effectImages[imageIndex], x - offset, y, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawGameScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawGameBackground(graphics);
        drawStatusPanel(graphics);
        // All shadows are drawn before any piece, so no shadow covers a neighbouring piece. In
        // tile mode (gameMode 1) the board is the numbered tiles of drawNodes.
        if (gameMode == 1) {
            drawNodes(graphics);
        } else {
            drawTiles(graphics, true);
            drawTiles(graphics, false);
        }
        drawSideAnimation(graphics);
        drawPointer(graphics, boardX + fromFixed(cursorX), boardY + fromFixed(cursorY));
        if (!softKeysHidden && !messageShowing) {
            drawSoftKeys(graphics, tutorialMode ? 2 : 0, 4);
        }
        // The overlay is drawn last so it lies above the board, the pointer and the soft keys.
        drawHud(graphics);
    }

    private static void drawStatusPanel(Graphics graphics) {
        // Landscape stacks the items in a column at panelCenterX, each centred on its counterYs entry.
        // Portrait lines them up on panelCenterY, each left-aligned at its counterXs entry.
        int anchor = landscape ? 3 : 6;
        for (int item = 0; item < counterCount; item++) {
            int x = landscape ? panelCenterX : counterXs[item];
            int y = landscape ? counterYs[item] : panelCenterY;
            switch (item) {
                case 0:
                    // The level number is hidden while levelBlink is positive and levelBlink
                    // masked by blinkPeriod is at most half of blinkPeriod. With levelBlink at 0
                    // it always shows.
                    if (levelBlink > 0 && (levelBlink & blinkPeriod) <= blinkPeriod >> 1) {
                        break;
                    }
                    if (landscape) {
                        drawPanel(graphics, x - (counterMaxWidth >> 1), y - (counterRowHeight >> 1), counterMaxWidth, counterRowHeight);
                        // Moves y from the panel centre to the icon centre in the top part of the
                        // panel.
                        y = y - (counterRowHeight >> 1) + (counterHeight >> 1);
                    }
                    drawStatusIcon(graphics, 0, x, y, anchor);
                    if (landscape) {
                        // The number goes half of both heights below the icon centre. An icon of
                        // 16 and digits of 10 put it 13 pixels down, so the two just touch.
                        y += counterHeight + digitHeight >> 1;
                    } else {
                        // In portrait the number starts one icon width right of where the icon
                        // starts.
                        x += counterLabelWidth;
                    }
                    drawNumber(graphics, Integer.toString(levelIndex + 1), x, y, anchor);
                    break;
                case 1:
                    if (landscape) {
                        drawPanel(graphics, x - (counterMaxWidth >> 1), y - (counterRowHeight >> 1), counterMaxWidth, counterRowHeight);
                        y = y - (counterRowHeight >> 1) + (counterHeight >> 1);
                    }
                    drawStatusIcon(graphics, 1, x, y, anchor);
                    if (landscape) {
                        y += counterHeight + digitHeight >> 1;
                    } else {
                        x += counterLabelWidth;
                    }
                    drawNumber(graphics, Integer.toString(moveCount), x, y, anchor);
                    break;
                case 2:
                    if (landscape) {
                        drawPanel(graphics, x - (counterMaxWidth >> 1), y - (counterRowHeight >> 1), counterMaxWidth, counterRowHeight);
                        y = y - (counterRowHeight >> 1) + (counterHeight >> 1);
                    }
                    // In portrait the time has no icon and is drawn at the slot position itself.
                    if (landscape) {
                        drawStatusIcon(graphics, 2, x, y, anchor);
                        y += counterHeight + digitHeight >> 1;
                    }
                    drawNumber(graphics, formatTime(timeMillis), x, y, anchor);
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
            y -= counterHeight;
        }
        if ((anchor & 2) > 0) {
            y -= counterHeight >> 1;
        }
        if ((anchor & 8) > 0) {
            x -= counterLabelWidth;
        }
        if ((anchor & 1) > 0) {
            x -= counterLabelWidth >> 1;
        }
        int offset = 0;
        for (int step = index - 1; step >= 0; step--) {
            offset += counterLabelWidth;
        }
        if (setClipRect(graphics, x, y, counterLabelWidth, counterHeight, clipX, clipY, clipWidth, clipHeight)) {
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

    private static void drawMainMenuScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // the pause menu lies over the paused game
        if (pauseMenuActive) {
            drawGameScreen(graphics);
        } else {
            drawMenuBackground(graphics);
        }
        drawMenuItems(graphics);
        drawSoftKeys(graphics, 0, 2);
        // a tap is used once: the rows and soft keys that saw the release consume it (pointer
        // events and paint share the event thread, so none comes in between)
        if (wasReleased) {
            wasReleased = false;
            wasPressed = false;
            pointerActive = false;
        }
    }

    private static void drawMenuBackground(Graphics graphics) {
        graphics.setColor(2047866);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (menuImages != null) {
            if (menuImages[0] != null) {
                graphics.drawImage(menuImages[0], halfWidth, 0, 17);
            }
            if (menuImages[1] != null) {
                graphics.drawImage(menuImages[1], halfWidth, screenHeight, 33);
            }
        }
        if (logoImage != null) {
            graphics.drawImage(logoImage, halfWidth, halfHeight, 3);
        }
    }

    private static void drawButton(Graphics graphics, int x, int y, boolean pressed) {
        int width = headerButtonWidth;
        int height = headerButtonHeight;
        // Sprite 7 holds the normal frame, then the pressed one. When drawIconFrame returns false, a
        // rectangle labelled texts[15][0] stands in.
        if (!drawIconFrame(graphics, 7, pressed ? 1 : 0, x, y)) {
            String label = texts[15][0];
            int font = fallbackFont(fontIndex);
            graphics.setColor(pressed ? 8900055 : 6138566);
            graphics.fillRect(x - (width >> 1), y - (height >> 1), width, height);
            graphics.setColor(pressed ? 16750592 : 15990784);
            // width - 1 and height - 1 keep the outline on the same pixels as the fill.
            graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
            fonts[font].drawString(graphics, label, x, y, 3);
        }
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        // Puts the pointer's box inside the button's bottom-right corner, before wobbleX
        // and wobbleY are added.
        drawPointer(graphics, left + width - bubbleWidth, top + height - bubbleHeight);
        // A tap inside the button selects it and also queues KEY_NUM5.
        if (wasTapped(left, top, width, height)) {
            headerButtonSelected = true;
            pendingKey = KEY_NUM5;
            buttonTapped = true;
        }
    }


    /**
     * Draws the given frame of the strip iconImages[index], centred on (x, y); returns false only when
     * no image is loaded for that index.
     */
    private static boolean drawIconFrame(Graphics graphics, int index, int frame, int x, int y) {
        if (iconImages == null || iconImages[index] == null) {
            return false;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Horizontal offset of the requested frame inside the sprite strip
        int totalWidth = 0;
        for (int step = frame - 1; step >= 0; step--) {
            totalWidth += iconWidths[index];
        }
        // Frame width comes from iconWidths and frame height from iconHeights. With width 16
        // and frame 3, the strip is drawn 48 pixels to the left so frame 3 falls inside the clip.
        int width = iconWidths[index];
        int height = iconHeights[index];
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
        if (!busy && nlImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The badge rests half a logo height above the bottom margin, raised by badgeOffset,
            // and fromFixed(nlOffset) moves it up and down from there.
            int baseY = (screenHeight - bottomMargin) - (nlImageHeight >> 1) - badgeOffset;
            int y = baseY + fromFixed(nlOffset);
            graphics.drawImage(nlImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void fillPanel(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        if (frameBackgroundImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            graphics.drawImage(frameBackgroundImage, 0, 0, 20);
        }
        drawTabs(graphics, 0);
    }

    private static void drawTabs(Graphics graphics, int y) {
        if (frameImages == null) {
            return;
        }
        int index = 0;
        // Blink phase 0 or 2 selects image 1, 1 selects image 2, and any other value keeps image 0.
        switch (blinkCounter & 0x1f) {
            case 0:
            case 2:
                index = 1;
                break;
            case 1:
                index = 2;
                break;
        }
        if (frameImages[index] != null) {
            graphics.drawImage(frameImages[index], halfWidth, y + (frameHeight >> 1) - fromFixed(recoilY), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawSlots(Graphics graphics, int selected, int count) {
        if (iconImages == null || iconImages[4] == null) {
            return;
        }
        // Row width is count slots with half-slot gaps between them. With slotWidth 20 and 3 slots
        // it is -10 + 3 * 30 = 80, which is 3 * 20 + 2 * 10. A count of 0 draws nothing.
        int slotsWidth = -(slotWidth >> 1);
        for (int count2 = count - 1; count2 >= 0; count2--) {
            slotsWidth += slotWidth + (slotWidth >> 1);
        }
        int menuKeyHeight = getMenuButtonHeight();
        int x = halfWidth - (slotsWidth >> 1);
        int y = screenHeight - (menuKeyHeight >> 1);
        int y2 = y - (slotHeight >> 1);
        for (int slotIndex = 0, left = x; slotIndex < count; slotIndex++) {
            // The selected slot shows the first frame of the two-frame strip, and the others show
            // the second.
            int offset = (slotIndex == selected) ? 0 : slotWidth;
            graphics.setClip(left, y2, slotWidth, slotHeight);
            graphics.drawImage(iconImages[4], left - offset, y2, Graphics.LEFT | Graphics.TOP);
            left += slotWidth + (slotWidth >> 1);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawNodes(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int baseX = boardX;
        int baseY = boardY;
        // Indices run from 1 to objectCount inclusive, so cellData must have objectCount + 1 rows
        // and row 0 is never drawn.
        for (int i = 1; i <= objectCount; i++) {
            int[] cell = cellData[i];
            int x = baseX + fromFixed(cell[2]);
            int y = baseY + fromFixed(cell[3]);
            int tileCenterX = x + (tileSize >> 1);
            int tileCenterY = y + (tileSize >> 1);
            int drawX = tileCenterX - (cardHalfWidth >> 1);
            int drawY = tileCenterY - (cardHeight >> 1);
            // Because indices start at 1, heldBlock 0 means no card is selected.
            boolean selected = heldBlock != 0 && heldBlock == i;
            int imgIndex = selected ? 5 : 4;
            if (cardImages != null && cardImages[3] != null) {
                int offset = selected ? 0 : cardHalfWidth;
                graphics.setClip(drawX, drawY, cardHalfWidth, cardHeight);
                graphics.drawImage(cardImages[3], drawX - offset, drawY, Graphics.LEFT | Graphics.TOP);
                // The full-screen clip is restored before the counter, so the counter may extend
                // beyond the card.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawTileNumber(graphics, cardImages[imgIndex], cell[12] - 1, tileCenterX, tileCenterY);
            }
        }
    }

    private static void drawFramedBox(Graphics graphics, int frame, int color, int accent, int x, int y, int w, int h) {
        if (borderImages != null && borderImages[frame] != null) {
            // The corner size is read from frame 23; edge tiles are assumed to match these sizes.
            int cornerWidth = frameWidths[23];
            int cornerHeight = frameHeights[23];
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
            BaseCanvas.fillRectAlpha(graphics, x + cornerWidth, y + cornerHeight, w - (cornerWidth << 1), h - (cornerHeight << 1), color, accent);
        } else {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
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
        int menuKeyHeight = getMenuButtonHeight();
        // The box sits two cursor widths above the bottom edge.
        int y = screenHeight - (menuKeyHeight << 1) - totalHeight;
        BaseCanvas.fillRectAlpha(graphics, 0, y, screenWidth, totalHeight, 0, 0xC0);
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
            // the white fill as a 1-pixel frame inside it, and the state color fills the inside.
            graphics.setColor(0);
            graphics.fillRect(left, top, right - left, bottom - top);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(left, top, right - left - 1, bottom - top - 1);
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
        setClipRect(graphics, 0, 0, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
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
            int tileY = top + frameH;
            int bottomCapY = bottom - frameH;
            graphics.setClip(left, bottomCapY, frameW, frameH);
            graphics.drawImage(image, left, bottomCapY - (frameH << 1), 20);
            for (; tileY < bottomCapY; tileY += frameH) {
                int sliceHeight = (bottomCapY - tileY < frameH) ? (bottomCapY - tileY) : frameH;
                graphics.setClip(left, tileY, frameW, sliceHeight);
                graphics.drawImage(image, left, tileY - frameH, 20);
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
        graphics.setClip(0, 0, screenWidth, screenHeight);
        BaseCanvas.fillRectAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, 0x80);
        // A quarter of the height left after the button and both sections becomes the spacing
        // unit.
        int spacing = screenHeight - buttonHeight - sectionSizes[0] - sectionSizes[1];
        spacing >>= 2;
        int y = spacing + (buttonHeight >> 1);
        // Falls back to the default font when the selected font has no glyphs.
        byte fontSel = (fonts[fontIndex].glyphs != null) ? fontIndex : mainFontSlot;
        String scoreText = new StringBuffer().append(computeTotalScore(false)).append("").toString();
        int width = fonts[mainFontSlot].stringWidth(scoreText) + (padding << 1);
        // The score box is never narrower than half the screen.
        if (width < halfWidth) {
            width = halfWidth;
        }
        int lineH = fonts[mainFontSlot].getHeight();
        drawButton(graphics, halfWidth, y, width, lineH, false);
        fonts[mainFontSlot].drawString(graphics, scoreText, halfWidth, y, Graphics.HCENTER | Graphics.VCENTER);
        int rowY = y + (buttonHeight + lineH >> 1);
        if (optionLabels == null) {
            // With no option labels, neither the soft-key taps nor the status row below are
            // handled.
            return;
        }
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
                fonts[fontSel].drawString(graphics, label, halfWidth, rowY, Graphics.HCENTER | Graphics.VCENTER);
                rowY += lineH;
            }
        }
        // A tap on the left half of the screen queues key -6, and a tap on the right half queues
        // key -7.
        if (wasTapped(0, 0, halfWidth, screenHeight)) {
            pendingKey = -6;
            exitRequested2 = true;
        }
        if (wasTapped(halfWidth, 0, halfWidth, screenHeight)) {
            pendingKey = -7;
            exitRequested2 = true;
        }
        drawSoftKeys(graphics, 0, 1);
    }

    private static void drawStageList(Graphics graphics) {
        if (recruitImages == null) {
            return;
        }
        int top = frameTop;
        int height = screenHeight - cursorImageHeight - top;
        int minHeight = getDigitHeight(fontImage, cufruHeight);
        // When the space is too short, the block is raised by the shortfall. Height 30 with a
        // minimum of 40 moves top up by 10.
        if (height < minHeight) {
            top += height - minHeight;
            height = minHeight;
        }
        int centerY = top + (height >> 1);
        // Column width is a quarter of the smaller screen side, and 1.5 times that on narrow
        // screens.
        int viewportWidth = (screenWidth > screenHeight) ? screenHeight : screenWidth;
        int colWidth = viewportWidth >> 2;
        if (narrowScreen) {
            colWidth += colWidth >> 1;
        }
        int x = halfWidth - colWidth;
        int imageIndex = 0;
        int valueIndex = 0;
        // Each page before stagePage holds stagesPerPage values and two images (normal and locked), so
        // the indices skip to the current page.
        for (int col = 0; col < stagePage; col++) {
            valueIndex += stagesPerPage;
            imageIndex += 2;
        }
        int selectedX = 0;
        int selectedY = 0;
        if (recruitImages[6] != null && !compactMode) {
            graphics.drawImage(recruitImages[6], halfWidth, top, Graphics.HCENTER | Graphics.VCENTER);
        }
        int place = 0;
        int flagSize = getIconHeight(6);
        for (int row = 0; row < stagesPerPage; row++) {
            // Row 0 is placed left, row 1 right and row 2 centre, while values are taken in the
            // order 0, 2, 1. Rows past 2 keep the previous row's position and value.
            switch (row) {
                case 0:
                    place = 0;
                    x = halfWidth - colWidth;
                    break;
                case 1:
                    place = 2;
                    x = halfWidth + colWidth;
                    break;
                case 2:
                    place = 1;
                    x = halfWidth;
                    break;
            }
            // The direction of the shift depends on the sign of slideDirection.
            x = x + dragDelta + fromFixed(inertia) + ((slideDirection < 0) ? slideProgress - slideReturn : slideReturn - slideProgress);
            // Sprite frames for option values start at index 32.
            int spriteIndex = valueIndex + place + 32;
            int spriteWidth = frameWidths[spriteIndex];
            int spriteHeight = frameHeights[spriteIndex];
            String valueText = new StringBuffer().append(rowValues[valueIndex + place]).append("").toString();
            int textW = getDigitStringWidth(valueText, fontImage, cufruWidth, fontHeight);
            int totalW = textW + getIconHeight(6);
            int imageSlot = imageIndex;
            boolean locked = false;
            // Locked entries use the next image, or fall back to the normal one with a lock marker
            if (valueIndex + place >= firstLockedIndex && !hasExtraRow) {
                imageSlot++;
                if (recruitImages != null && recruitImages[imageSlot] == null) {
                    imageSlot--;
                    locked = true;
                }
            }
            int labelYOffset = (spriteHeight >> 1) + (spriteHeight >> 2);
            if (compactMode) {
                labelYOffset = spriteHeight >> 1;
            }
            if (recruitImages != null && recruitImages[imageSlot] != null) {
                drawSprite(graphics, spriteIndex, x - (spriteWidth >> 1), top - spriteHeight, recruitImages[imageSlot]);
            } else {
                drawFrameImage(graphics, place, stagePage, x, top - labelYOffset);
            }
            if (locked) {
                // blink offsets the lock marker vertically.
                drawLockImage(graphics, x, (top - labelYOffset) + blink, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (stageBought[valueIndex + place] && recruitImages != null && recruitImages[7] != null) {
                graphics.drawImage(recruitImages[7], x, top - (spriteHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            int textX = x - (totalW >> 1);
            if (iconImages != null && iconImages[6] != null) {
                drawFlagSprite(graphics, 1, textX + (flagSize >> 1), centerY);
                textX += flagSize;
            }
            drawTextWithFont(graphics, valueText, textX, centerY, Graphics.LEFT | Graphics.VCENTER);
            if (wasTapped(x - (colWidth >> 1), top - spriteHeight, colWidth, spriteHeight)) {
                stageSlot = place;
                // A tap selects the cell and queues the same key as pressing 5.
                pendingKey = KEY_NUM5;
                moved = true;
            }
            if (stageSlot == place) {
                selectedX = x;
                selectedY = top - labelYOffset;
            }
        }
        // If stageSlot matches no drawn cell, the highlight is drawn at (0, 0).
        drawPointer(graphics, selectedX, selectedY);
    }

    // Draws the lock image at (x, y) with the given anchor, when it is loaded.
    private static void drawLockImage(Graphics graphics, int x, int y, int anchor) {
        if (lockImage != null) {
            graphics.drawImage(lockImage, x, y, anchor);
        }
    }

    // Draws digits and ':' from the cufru strip, or with the font when the strip is not loaded.
    private static void drawTextWithFont(Graphics graphics, String text, int x, int y, int anchor) {
        drawDigits(graphics, fontImage, cufruWidth, cufruHeight, 0, text, x, y, anchor);
    }

    /**
     * Returns a mutable copy of image (drawn onto a new image of the same size), or null for null.
     * OutOfMemoryError reaches the caller, which then keeps the original.
     */
    private static Image copyImage(Image image) {
        if (image == null) {
            return null;
        }
        Image copy = Image.createImage(image.getWidth(), image.getHeight());
        copy.getGraphics().drawImage(image, 0, 0, 20);
        return copy;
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
        int left = x - (bulletWidth >> 1);
        int top = y - (bulletHeight >> 1);
        if (iconImages[imgIndex] != null) {
            int offset = 0;
            // Frames sit side by side in the strip, so slot index starts at index * bulletWidth.
            for (int count = index - 1; count >= 0; count--) {
                offset += bulletWidth;
            }
            graphics.setClip(left, top, bulletWidth, bulletHeight);
            graphics.drawImage(iconImages[imgIndex], left - offset, top, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (fallback) {
                drawPointer(graphics, left + (bulletWidth >> 1), top + (bulletHeight >> 1));
            }
        } else {
            graphics.setColor(fallback ? 0x4EB2C1 : 0x1267AA);
            graphics.fillRect(left, top, bulletWidth, bulletHeight);
            graphics.setColor(0);
            graphics.drawRect(left, top, bulletWidth - 1, bulletHeight - 1);
            fonts[mainFontSlot].drawString(graphics, texts[10][index],
                    left + (bulletWidth >> 1), top + (bulletHeight >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawHud(Graphics graphics) {
        // The HUD is drawn only while frozen, outside touch mode, and after overlayTimer has run out.
        if (!frozen) {
            return;
        }
        if (isTouchMode) {
            return;
        }
        if (overlayTimer > 0) {
            return;
        }
        drawPanel(graphics, dialogX, dialogY, dialogPanelWidth, dialogHeight);
        int headingFont = fallbackFont(fontIndex);
        int bodyFont = fallbackFont(mainFontSlot);
        int titleH = fonts[headingFont].getHeight();
        // A title in the default font gets a doubled row height.
        if (headingFont == mainFontSlot) {
            titleH <<= 1;
        }
        int valueH = fonts[bodyFont].getHeight();
        int gap = gapSize;
        int rowY = dialogY + gapSize;
        if (!packMode) {
            int spriteH = getIconHeight(6);
            int spriteW = getIconWidth(6);
            int iconY = rowY + (spriteW >> 1);
            // Counter blinks while the delay timer runs
            if (delayTimer <= 0 || (delayTimer & counterBlinkMask) > (counterBlinkMask >> 1)) {
                int rightX = dialogX + dialogPanelWidth - gap;
                String countText = new StringBuffer().append(currentCount).append("/").append(computeTotalScore(true)).toString();
                int countFont = fallbackFont(mainFontSlot);
                int countX = rightX - fonts[countFont].stringWidth(countText);
                fonts[countFont].drawString(graphics, countText, countX, iconY, Graphics.LEFT | Graphics.VCENTER);
                drawFlagSprite(graphics, 1, countX - ((spriteH >> 1) + 2), iconY);
            }
            rowY = iconY + ((spriteW >> 1) + resultLineGap);
        }
        int titleY = rowY + (dialogTop >> 1);
        int cx = halfWidth;
        drawButtonImpl(graphics, iconImages == null ? null : iconImages[1],
                buttonWidth, buttonHeight, cx, titleY, dialogTitleWidth, titleH, true, 0x4EB2C1, 0x26567A);
        fonts[headingFont].drawString(graphics, dialogTitle, cx, titleY, Graphics.HCENTER | Graphics.VCENTER);
        int listY = titleY + ((dialogTop >> 1) + resultLineGap);
        int rowsY = listY + (headerHeight >> 1);
        int startX = dialogX + (dialogPanelWidth >> 1) - (labelWidth >> 1);
        int iconIndex = packMode ? 14 : 10;
        // Falls back to icon sets 16 or 6 when 14 or 10 has no image.
        if (!hasImage(iconIndex)) {
            iconIndex = packMode ? 16 : 6;
        }
        int iconH = getIconHeight(iconIndex);
        int iconX = startX + (iconH >> 1);
        int slotLimit = packMode ? customScore : levelScore;
        // filled is the smaller of overlayFrame and the slot limit; the first filled of the fullScore
        // icons are drawn as full.
        int filled = overlayFrame < slotLimit ? overlayFrame : slotLimit;
        for (int i = 0; i < fullScore; i++) {
            if (packMode) {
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
                    drawMarkSprite(graphics, 1, iconX, rowsY);
                } else {
                    drawSpriteStrip(graphics, cellWidths[frameIndex], iconX, rowsY);
                }
            } else {
                drawFlagSprite(graphics, i >= filled ? 0 : 1, iconX, rowsY);
            }
            iconX += iconH + colGap;
        }
        int valueY = rowsY + ((headerHeight >> 1) + resultLineGap);
        int row2Y = valueY + (valueH >> 1);
        int leftTextX = dialogX + (gap << 1);
        fonts[bodyFont].drawString(graphics, texts[7][0], leftTextX, row2Y,
                Graphics.LEFT | Graphics.VCENTER);
        int rightTextX = dialogX + dialogPanelWidth - (gap << 1);
        fonts[bodyFont].drawString(graphics, new StringBuffer().append(moveCount).append("").toString(),
                rightTextX, row2Y, Graphics.RIGHT | Graphics.VCENTER);
        int row3Y = row2Y + (valueH + resultLineGap);
        int leftTextX2 = dialogX + (gap << 1);
        fonts[bodyFont].drawString(graphics, texts[7][1], leftTextX2, row3Y,
                Graphics.LEFT | Graphics.VCENTER);
        int rightTextX2 = dialogX + dialogPanelWidth - (gap << 1);
        fonts[bodyFont].drawString(graphics, formatTime(timeMillis), rightTextX2, row3Y,
                Graphics.RIGHT | Graphics.VCENTER);
        int itemY = row3Y + ((valueH >> 1) + resultLineGap + (bulletHeight >> 1));
        // When finished, items stack vertically down the centre line. Otherwise they run
        // rightward, starting one step left of centre.
        int itemX = finished ? halfWidth : halfWidth - (bulletWidth + gapSize);
        for (int item = 0; item < resultButtonCount; item++) {
            if (wasTapped(itemX - (bulletWidth >> 1), itemY - (bulletHeight >> 1),
                    bulletWidth, bulletHeight)) {
                menuCursor = item;
                pendingKey = KEY_NUM5;
                listDirty = true;
            }
            drawSlot(graphics, item, itemX, itemY, item == menuCursor);
            if (finished) {
                itemY += bulletHeight + resultLineGap;
            } else {
                itemX += bulletWidth + gapSize;
            }
        }
    }


	private static void drawLevelSelectScreen(Graphics g) {
		applyScrollFling();
		drawBackground(g);
		if (packMode) {
			drawTitle(g);
		} else {
			drawButton(g, listX, listY, headerButtonSelected);
			drawPageCounter(g);
		}
		drawPageArrows(g);
		drawCellGrid(g);
		drawInfoBar(g);
		drawSlots(g, gridPage, gridPageCount);
		drawSoftKeys(g, 0, 2);
	}

	private static void drawCellGrid(Graphics g) {
		// Cells are drawn around their centres, so positions start half a cell in.
		int rowY = gridY + (cellHeightPx >> 1);
		int idx = 0;
		int baseId = 1;
		// baseId = 1 + gridPage * pageCellCount. With gridPage 2 and pageCellCount 12 it is 25, so the
		// first cell gets cellId 24 and shows label 25.
		for (int p = 0; p < gridPage; p++) baseId += pageCellCount;
		int labelW = getIconHeight(packMode ? 16 : 6);
		int labelH = getIconWidth(packMode ? 16 : 6);
		for (int r = 0; r < cellsPerColumn; r++) {
			int cx = gridX + (cellWidthPx >> 1) + dragDelta + fromFixed(inertia);
			// The horizontal scroll offset is applied with the opposite sign depending on whether
			// slideDirection is negative.
			if (slideDirection < 0) cx += slideProgress - slideReturn;
			else cx += slideReturn - slideProgress;
			for (int c = 0; c < cellsPerRow; c++, idx++) {
				boolean sel = !headerButtonSelected && pageRow == idx;
				int cellId = baseId + idx - 1;
				// A partial last page ends after the pack's last level.
				if (cellId >= (packMode ? customScores[packIndex].length : levelScores[packIndex].length)) break;
				// touch input is only accepted while the grid is not scrolling
				if (slideProgress == 0 && slideReturn == 0 && inertia == 0) {
					// pressedIn only moves the highlight; wasTapped queues KEY_NUM5,
					// the same as pressing select.
					if (pressedIn(cx - (cellWidthPx >> 1), rowY - (cellHeightPx >> 1), cellWidthPx, cellHeightPx)) pageRow = idx;
					if (wasTapped(cx - (cellWidthPx >> 1), rowY - (cellHeightPx >> 1), cellWidthPx, cellHeightPx)) {
						pendingKey = KEY_NUM5;
						moved = true;
					}
				}
				boolean locked;
				// In packMode each cell locks from index itemValues[packIndex] on. Otherwise the
				// whole grid locks when packIndex is at or past firstLockedIndex. hasExtraRow
				// unlocks everything.
				if (packMode) locked = cellId >= itemValues[packIndex] && !hasExtraRow;
				else locked = packIndex >= firstLockedIndex && !hasExtraRow;
				drawCell(g, cellId + 1, cx, rowY, sel, locked);
				int lx = cx - (cellWidthPx >> 1) + (labelW >> 1);
				int ly = rowY + (cellHeightPx >> 1) - (labelH >> 1);
				int count = packMode ? customScores[packIndex][cellId] : levelScores[packIndex][cellId];
				boolean paintedStars = packMode ? customSolved[packIndex][cellId] : levelSolved[packIndex][cellId];
				// fullScore icons are drawn; the first count use frame 1 (earned) and the rest frame
				// 0.
				if (paintedStars) {
					for (int s = 0; s < fullScore; s++) {
						if (packMode) drawSmallIconAlt(g, s < count ? 1 : 0, lx, ly);
						else drawFlagSprite(g, s < count ? 1 : 0, lx, ly);
						lx += cellInset;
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
		if (gridPage > 0) drawSideArrow(g, 2, leftX, midY);
		int rightX = screenWidth - leftX;
		if (gridPage < gridPageCount - 1) drawSideArrow(g, 3, rightX, midY);
	}

	private static void drawCell(Graphics g, int levelNum, int cx, int cy, boolean sel, boolean locked) {
		int x = cx - (cellWidthPx >> 1), y = cy - (cellHeightPx >> 1);
		if (iconImages == null || iconImages[2] == null) {
			g.setColor(locked ? 0x251323 : 0x2c37a1);
			if (sel) g.setColor(0x76ccfb);
			g.fillRect(x, y, cellWidthPx, cellHeightPx);
			g.setColor(0xffffff);
			for (int e = 1; e >= 0; e--) g.drawRect(x + e, y + e, cellWidthPx - (e << 1) - 1, cellHeightPx - (e << 1) - 1);
		} else {
			// The cell image holds two frames side by side; the selected one is the second,
			// cellWidthPx further right.
			int offX = sel ? cellWidthPx : 0;
			g.setClip(x, y, cellWidthPx, cellHeightPx);
			g.drawImage(iconImages[2], x - offX, y, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		int fi = fallbackFont(mainFontSlot);
		if (iconImages == null || iconImages[9] == null) fonts[fi].drawString(g, Integer.toString(levelNum), cx, cy, 3);
		else drawDigits(g, iconImages[9], sprite9Width, sprite9Height, leftPad, Integer.toString(levelNum), cx, cy, 3);
		if (locked && iconImages != null && iconImages[3] != null) {
			// shake the lock icon of the cell that was just chosen
			if (targetPos == levelNum - 1 && lockShakeFrames > 0) {
				lockShakeFrames--;
				cx += GameData.random(-hitSize, hitSize);
				cy += GameData.random(-hitSize, hitSize);
			}
			g.drawImage(iconImages[3], cx, cy, 3);
		}
	}

	private static void drawPageCounter(Graphics g) {
		String title = new StringBuffer().append(currentCount).append("/").append(computeTotalScore(true)).toString();
		int fi = fallbackFont(smallFontSlot);
		int zeroWidth = fonts[fi].stringWidth("0");
		int flagWidth = getIconWidth(6);
		int gap = flagWidth == 0 ? 0 : zeroWidth;
		// Box width = text + icon + gap + one digit width of padding on each side. The gap is 0
		// when the icon has no width.
		int boxW = fonts[fi].stringWidth(title) + flagWidth + gap + (zeroWidth << 1);
		int cellH = menuMinHeight;
		int cx = screenWidth - (boxW >> 1);
		int titleY = listY - (sprite5Width >> 1) + (menuMinHeight >> 1);
		// In state 9 the counter is skipped when it would reach into the area above frameTop -
		// recruitImageHeight, and always on narrow screens.
		if (screenState == 9 && (titleY + (menuMinHeight >> 1) > frameTop - recruitImageHeight || narrowScreen)) return;
		if (iconImages != null) drawButtonImpl(g, iconImages[5], sprite5Width, menuMinHeight, cx, titleY, boxW, cellH, false, 0xcb8f00, 0x007cd5);
		int boxLeft = cx - (boxW >> 1), iconX = boxLeft + zeroWidth, iconCenterX = iconX + (flagWidth >> 1);
		drawFlagSprite(g, 1, iconCenterX, titleY);
		fonts[fi].drawString(g, title, iconCenterX + ((flagWidth >> 1) + gap), titleY, 6);
	}

	private static void drawTitle(Graphics g) {
		int ox = halfWidth, oy = gridGap + (headerHeight >> 1);
		drawButton(g, ox, oy, titleBoxWidth, headerHeight, true);
		int fi = fallbackFont(fontIndex);
		// Board titles start at index 47 in texts[1].
		fonts[fi].drawString(g, texts[1][47 + packIndex], ox, oy, 3);
	}

	private static void drawInfoBar(Graphics g) {
		if (!packMode) return;
		// Shown only in packMode, and only when statValue or recordValue is non-zero.
		if (statValue == 0) if (recordValue == 0) return;
		int fi = fallbackFont(smallFontSlot);
		int zeroWidth = fonts[fi].stringWidth("0");
		int cellH = menuMinHeight;
		int halfPad = padding >> 1;
		int flagWidth = getIconHeight(16);
		int gap = flagWidth == 0 ? 0 : zeroWidth;
		int boxW = fonts[fi].stringWidth(statText) + flagWidth + gap + (zeroWidth << 1);
		int cxx = halfPad + (boxW >> 1), y = gridY + gridHeight + gridGap + (infoBarHeight >> 1);
		if (iconImages != null) if (iconImages[5] != null) drawButtonImpl(g, iconImages[5], sprite5Width, menuMinHeight, cxx, y, boxW, cellH, false, 0xcb8f00, 0x007cd5);
		int boxLeft = cxx - (boxW >> 1), textLeft = boxLeft + (zeroWidth + (flagWidth >> 1));
		drawSmallIconAlt(g, 1, textLeft, y);
		fonts[fi].drawString(g, statText, textLeft + ((flagWidth >> 1) + gap), y, 6);
		int lw = fonts[fi].stringWidth(recordText) + (zeroWidth << 1);
		// The score box is right-aligned to the same half-padding margin the level box uses on the
		// left.
		int lx = screenWidth - halfPad - (lw >> 1);
		if (iconImages != null) if (iconImages[5] != null) drawButtonImpl(g, iconImages[5], sprite5Width, menuMinHeight, lx, y, lw, cellH, false, 0xcb8f00, 0x007cd5);
		fonts[fi].drawString(g, recordText, lx, y, 3);
	}

	private static void drawPackMap(Graphics g) {
		int ox = halfWidth, oy = halfHeight;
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
				drawSpriteIndex(g, id, ox + dx, oy - dy - (packIndex == ui ? faceState : 0));
				// The first triple is the tap target and the anchor for the highlight.
				if (j == 1) {
					if (wasTapped(ox + dx, oy - dy, frameWidths[id], frameHeights[id])) {
						packIndex = ui;
						pendingKey = KEY_NUM5;
						moved = true;
					}
					if (packIndex == ui) {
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
					if (draw) drawLockImage(g, ox + dx, oy - dy, 3);
				}
				j++;
			}
		}
		drawPointer(g, highlightX, highlightY);
	}

	private static void drawSoftKeyImage(Graphics g, int frame, int x, int y, boolean on) {
		if (cursorImage == null) return;
		// A pressed label falls back to the normal strip when there is no pressed image.
		if (on) if (cursorImagePressed == null) on = false;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int shift = 0;
		// shift = frame * cursorFrameWidth, selecting that frame of the cursor strip. The clip is
		// cursorFrameWidth wide, so only that frame shows.
		for (int i = 0; i < frame; i++) shift += cursorFrameWidth;
		if (setClipRect(g, x, y, cursorFrameWidth, cursorImageHeight, clipX, clipY, clipW, clipH)) {
			g.drawImage(on ? cursorImagePressed : cursorImage, x - shift, y, 20);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static void drawSoftKeys(Graphics g, int leftLabel, int rightLabel) {
		if (softKeysHidden) return;
		// ease the offsets back towards zero
		if (softKeySlideY != 0) {
			softKeySlideY -= shiftRight(softKeySlideY, 2);
			if (softKeySlideY < deadZone) if (softKeySlideY > -deadZone) softKeySlideY = 0;
		}
		if (softKeySlideX != 0) {
			softKeySlideX -= shiftRight(softKeySlideX, 2);
			if (softKeySlideX < deadZone) if (softKeySlideX > -deadZone) softKeySlideX = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int lh = getMenuButtonHeight();
		for (int i = 0; i < 2; i++) {
			int bottom = screenHeight;
			int edge;
			int side;
			if (i == 0) {
				edge = 0;
				side = leftLabel;
			} else {
				edge = screenWidth;
				side = rightLabel;
			}
			int xSide = edge - fromFixed(softKeySlideX);
			int ySide = bottom + fromFixed(softKeySlideY);
			if (side >= 0) {
				boolean on = keyTimers[i] > 0;
				int keyWidth = getMenuButtonWidth(side, i);
				drawSoftKeyLabel(g, side, i, xSide, ySide, on);
				// A tap on a corner label acts as a soft key: the left corner (i == 0) gives -6
				// and the right gives -7. It is not queued while the platform layer owns the keys,
				// as with the delayed soft-key presses in updateKeyRepeat.
				if (wasTapped(edge - keyWidth, bottom - lh, lh + (keyWidth << 1), lh)) {
					int key = i == 0 ? -6 : -7;
					if (!Platform.isBusy()) pendingKey = key;
					moved = true;
					resetPointerFlags();
				}
			}
		}
	}

	private static void drawSoftKeyLabel(Graphics g, int side, int corner, int cx, int cy, boolean on) {
		int w = getMenuButtonWidth(side, corner);
		int lh = getMenuButtonHeight();
		// The right label is anchored at its right edge and both labels sit on the bottom edge.
		if (corner == 1) cx -= w;
		cy -= lh;
		if (cursorImage != null) {
			drawSoftKeyImage(g, side, cx, cy, on);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (setClipRect(g, cx, cy, w, lh, clipX, clipY, clipW, clipH)) {
			String name = getMenuLabel(side, corner);
			int fill = 0x79d0e4;
			g.setColor(on ? fill : 0x26567a);
			g.fillRect(cx, cy, w, lh);
			g.setColor(fill);
			g.drawRect(cx, cy, w - 1, lh - 1);
			fonts[mainFontSlot].drawString(g, name, cx + (w >> 1), cy + (lh >> 1), 3);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws one frame of a sprite sheet: the clip is narrowed to the frame's on-screen rectangle
	 * and the whole sheet is drawn shifted by frameSourceX/Y, so only that frame shows. Sprite 0,
	 * an index past frameImageIndex, a negative kind or a null image draws nothing. The caller's clip is
	 * restored.
	 */
	private static void drawSprite(Graphics g, int sprite, int ox, int oy, Image sheet) {
		if (!(sprite != 0)) return;
		if (!(sprite < frameImageIndex.length)) return;
		if (!(frameImageIndex[sprite] >= 0)) return;
		if (sheet == null) return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int ppX = ox + frameOffsetX[sprite];
		int ppY = oy + frameOffsetY[sprite];
		int spriteW = frameWidths[sprite];
		int spriteH = frameHeights[sprite];
		if (!(ppX < screenWidth)) return;
		if (!(ppY < screenHeight)) return;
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
			g.drawImage(sheet, ppX - frameSourceX[sprite], ppY - frameSourceY[sprite], 20);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawSpriteIndex(Graphics g, int sprite, int x, int y) {
		if (!(sprite != 0)) return;
		if (!(sprite < frameImageIndex.length)) return;
		if (!(frameImageIndex[sprite] >= 0)) return;
		drawSprite(g, sprite, x, y, borderImages[frameImageIndex[sprite]]);
	}

	private static void drawSmallIcon(Graphics g, int i, int x, int y) {
		drawIconFrame(g, 14, i, x, y);
	}

	private static void drawLife(Graphics g, int lives, int cx, int cy) {
		if (iconImages == null) return;
		// A missing strip or a negative count falls back to frame 0 of sprite 14.
		if (iconImages[15] == null || lives < 0) {
			drawSmallIcon(g, 0, cx, cy);
			return;
		}
		int k, shift = 0;
		// shift = lives * iconWidths[15], choosing frame number lives from a horizontal strip.
		// With 3 lives and a width of 10, the strip is drawn 30 px to the left.
		for (k = lives - 1; k >= 0; k--) shift += iconWidths[15];
		int w = iconWidths[15];
		int h = iconHeights[15];
		int ox = cx - (w >> 1), oy = cy - (h >> 1);
		g.setClip(ox, oy, w, h);
		g.drawImage(iconImages[15], ox - shift, oy, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawSmallIconAlt(Graphics g, int frame, int x, int y) {
		drawIconFrame(g, 16, frame, x, y);
	}

	private static void drawStageSelectScreen(Graphics g) {
		applyListFling();
		drawBackground(g);
		drawPageCounter(g);
		drawStageList(g);
		drawSlots(g, stagePage, stagePageCount);
		drawSoftKeys(g, 0, 2);
	}

	private static void flushScreen() {
		byte saved = screenState;
		// screenState is switched to 15 only for the repaint. Any Exception is swallowed so the
		// saved state is always put back.
		screenState = 15;
		try {
			NET_Lizard.canvas.refreshRender();
		} catch (Exception e) {
		}
		screenState = saved;
	}

	private static void drawBanner(Graphics g, String s) {
		int pad = 3;
		// Banner height is the font height plus pad on each side; a 12 px font with pad 3 gives
		// 18.
		if (layoutMode == 3) pad = 6;
		int fg = mainFontSlot;
		int lineH = fonts[fg].getHeight() + (pad << 1);
		int y = screenHeight - lineH - 1;
		BaseCanvas.fillRectAlpha(g, 0, y, screenWidth, lineH, 0, 160);
		fonts[fg].drawString(g, s, halfWidth, y + (lineH >> 1), 3);
	}

	private static void drawResults(Graphics g) {
		byte saved = screenState;
		// Paints the screen that savedState names underneath the panel, then restores the state.
		screenState = savedState;
		paintCurrent(g);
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
		String s = texts[0][11];
		int fi = fallbackFont(fontIndex);
		int cellW = fonts[fi].stringWidth(s) + (padding << 1);
		int lh = fonts[fi].getHeight();
		if (lh < buttonHeight) lh = buttonHeight;
		int by = y + (textPad + (lh >> 1));
		int bx = panelX + (panelWidth >> 1);
		// In touch mode no button is drawn: a tap anywhere on the panel queues -7. Otherwise a tap
		// queues select (KEY_NUM5) and marks the list dirty.
		if (isTouchMode) {
			drawSoftKeys(g, 0, 1);
			if (wasTapped(panelX, panelY, panelWidth, panelHeight)) {
				pendingKey = -7;
				moved = true;
			}
			return;
		}
		drawButton(g, bx, by, cellW, lh, true);
		fonts[fi].drawString(g, s, bx, by, 3);
		if (wasTapped(panelX, panelY, panelWidth, panelHeight)) {
			pendingKey = KEY_NUM5;
			listDirty = true;
		}
	}

	private static void drawShopScreen(Graphics g) {
		drawBackground(g);
		fillTiled(g, badgeImage, marginX, marginY, innerWidth, innerHeight);
		int frameY = topBarHeight + (recruitFrameHeight >> 1);
		int lines = visibleItemCount;
		drawFrameImage(g, stageSlot, stagePage, halfWidth, frameY);
		int fi = helpFont;
		int y = frameY + (recruitFrameHeight >> 1) + (shopLineSpacing + (itemSize >> 1)), step = itemSize + shopLineSpacing;
		int aw = fonts[fi].stringWidth("0");
		int lh = fonts[fi].getHeight();
		int right = marginX + aw;
		fonts[fi].drawString(g, workerTexts[0][0], halfWidth, y, 3);
		y += step;
		int idx = selectedStageIndex();
		int valueRow = (2 + idx);
		int last = 0;
		// Draws lines - 2 rows: a description on the left, wrapped to fit beside the right-aligned
		// value (anchor 10 is RIGHT|VCENTER) taken from row 2 + idx.
		while (last < lines - 2) {
			int valueW = fonts[fi].stringWidth(workerTexts[valueRow][last]);
			fonts[fi].drawString(g, workerTexts[valueRow][last], screenWidth - right, y, 10);
			GameData.drawTextBox(g, fonts[fi], workerTexts[1][last], right, y - lh, screenWidth - (right << 1) - valueW - aw, lh << 1, false, right, y, 6);
			y += step;
			last++;
		}
		fonts[fi].drawString(g, workerTexts[1][7], right, y, 6);
		// The last line is always the price from rowValues[idx].
		fonts[fi].drawString(g, new StringBuffer().append("$").append(rowValues[idx]).toString(), screenWidth - right, y, 10);
		if (!stageBought[idx]) drawSoftButton(g, 0, 0, screenHeight);
		drawSoftKeys(g, -1, 2);
	}

	private static void drawFrameImage(Graphics g, int col, int row, int tx, int ty) {
		if (recruitImages == null || recruitImages[8] == null) return;
		if (recruitImages[9] != null) g.drawImage(recruitImages[9], tx, ty, 3);
		int ox = tx - (recruitFrameWidth >> 1), oy = ty - (recruitFrameHeight >> 1);
		int mx = 0, my = 0;
		// Picks cell (col, row) from a grid sheet. For col 2 with recruitFrameWidth 40, the sheet
		// shifts 80 px left.
		for (int i = 0; i < col; i++) mx += recruitFrameWidth;
		for (int i = 0; i < row; i++) my += recruitFrameHeight;
		if (recruitImages[8] != null) {
			g.setClip(ox, oy, recruitFrameWidth, recruitFrameHeight);
			g.drawImage(recruitImages[8], ox - mx, oy - my, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}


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
            if (keyTimers[0] > 0) {
                frame = 1;
            }
            int frameOffset = frame == 0 ? 0 : width;
            if (setClipRect(graphics, x, bottom, width, height, clipX, clipY, clipWidth, clipHeight)) {
                // Drawing shifted left by one frame width, under the clip set above, leaves only
                // the chosen half visible. Anchor 20 is TOP|LEFT.
                graphics.drawImage(buttonImages[10], x - frameOffset, bottom, 20);
                drawBadge(graphics, x + width - badgeOffsetX, bottom + height - badgeOffsetY, 40);
            }
            // The saved clip is restored even when setClipRect refused to draw, so later drawing is not
            // cut to the button.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            int padding = textPadding >> 1;
            String label = texts[15][1];
            width = fonts[fontIndex].stringWidth(label) + (padding << 1);
            height = fonts[fontIndex].getHeight() + (padding << 1);
            graphics.setColor(keyTimers[0] > 0 ? 8900055 : 6138566);
            graphics.fillRect(x, bottom - height, width, height);
            graphics.setColor(keyTimers[0] > 0 ? 16750592 : 15990784);
            graphics.drawRect(x, bottom - height, width - 1, height - 1);
            // Anchor 3 is HCENTER|VCENTER, so the label is centred in the box.
            fonts[fontIndex].drawString(graphics, label, x + (width >> 1), bottom - (height >> 1), 3);
            // the hit test below takes the top edge, as in the image branch
            bottom -= height;
        }
        // A tap is turned into key code -6 and handled like a key press on the next key pass.
        if (wasTapped(x, bottom, width, height)) {
            pendingKey = -6;
            softButtonTapped = true;
        }
    }

    /**
     * Snaps every block's fixed-point position back onto its grid cell. Block 0 and cellData of
     * length 0 are left as they are.
     */
    private static void updateBlockPositions() {
        for (int index = 1; index < cellData.length; index++) {
            int[] block;
            if ((block = cellData[index])[7] != 0) {
                int fixedX = toFixed(block[0] * tileSize);
                int fixedY = toFixed(block[1] * tileSize);
                block[2] = fixedX;
                block[3] = fixedY;
            }
        }
        positionsDirty = false;
    }

    private static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        if (useCanvasDraw) {
            BaseCanvas.fillRectAlpha(graphics, x, y, width, height, color, alpha);
            return;
        }
        GameData.fillRectAlpha(graphics, x, y, width, height, color, alpha);
    }

    private static void resumeGame() {
        paused = false;
        running = true;
        // the time spent paused is not counted
        resumeTimer();
        Platform.resume();
    }

    private static void leaveDialog() {
        // the dialog panel gives back the whole screen and drops its text
        panelY = 0;
        panelHeight = screenHeight;
        releaseDialogData();
        clearKeys();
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
                // the address is shown in the canvas's text dialog until it is closed
                byte previousState = screenState;
                screenState = 13;
                showDialog(new StringBuffer().append(texts[8][0]).append(linkUrl).toString(), 0, 0, screenWidth, screenHeight, true, false, true, 256, false, false);
                runTextDialog();
                leaveDialog();
                screenState = previousState;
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
        resetPlayState();
        panelY = 0;
        panelHeight = screenHeight;
        releaseDialogData();
        clearKeys();
        pendingKey = 0;
        for (int index = keyTimers.length - 1; index >= 0; index--) {
            keyTimers[index] = 0;
        }
        levelImage = null;
        if (screenState == 2) {
            loadMenuScreen();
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
        for (count = 0; GameData.loader.getSize(new StringBuffer().append(prefix).append(count).append(".mid").toString()) > 0
                || GameData.loader.getSize(new StringBuffer().append(prefix).append(count).append(".amr").toString()) > 0
                || GameData.loader.getSize(new StringBuffer().append(prefix).append(count).append(".mp3").toString()) > 0
                || GameData.loader.getSize(new StringBuffer().append(prefix).append(count).append(".wav").toString()) > 0; count++) {}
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
                if (packIndex == 4) {
                    return 43;
                }
                if (packIndex == 7) {
                    return 42;
                }
                return 44;
            }
            return 4;
        }
        // Index = base + orientation + 2*(length-2). A vertical block of length 3 that is not
        // highlighted gets 5 + 1 + 2 = 8.
        return (highlighted ? 44 : 5) + cellData[blockId][6] + (cellData[blockId][7] - 2 << 1);
    }

    /**
     * Sums over all 10 packs, using levelCounts, which must already be loaded. A bonus pack's
     * scores count levelCounts[0] times. The player's total (maxScores false) has scoreSpent taken
     * off.
     */
    private static int computeTotalScore(boolean maxScores) {
        int total = 0;
        int pack = 0;
        while (true) {
            if (pack >= 10) {
                if (!maxScores) {
                    total -= scoreSpent;
                }
                return total;
            }
            for (int level = 0; level < levelCounts[pack]; level++) {
                int score = maxScores ? fullScore : levelScores[pack][level];
                if (isSpecialPack(pack)) {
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
        return height + listPadding;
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
        if (landscape) {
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
        if (cursorImage != null) {
            return cursorImageHeight;
        }
        return fonts[fontIndex].getHeight() + (padding << 1);
    }

    private static String getMenuLabel(int item, int subItem) {
        // On screen 3 the labels come from texts[0], starting at entry 2, and item is ignored.
        if (screenState == 3) {
            return texts[0][subItem + 2];
        }
        return texts[9][item];
    }

    private static int getMenuButtonWidth(int item, int subItem) {
        if (cursorImage != null) {
            return cursorFrameWidth;
        }
        return fonts[fontIndex].stringWidth(getMenuLabel(item, subItem)) + (padding << 1);
    }

    private static String formatTime(long millis) {
        int totalSeconds;
        // Hours are dropped. 3725000 ms is 3725 s, which gives 5 s and 120 s within the hour,
        // shown as "02:05".
        int seconds = (totalSeconds = (int) (millis / 1000L)) % 60;
        int minutes = (totalSeconds - seconds) % 3600 / 60;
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
        if (packMode) {
            return 2;
        }
        if (gameMode == 0) {
            return 0;
        }
        return 1;
    }

    // stops the sound before play is paused
    private static void onPause() {
        stopSound();
    }

    // sets the screen state read by the key and paint code (1 = menus)
    private static void setScreenState(byte mode) {
        screenState = mode;
    }

    private static void pauseGame() {
        onPause();
        paused = true;
        running = false;
        setScreenState((byte) 1);
        NET_Lizard.canvas.refreshRender();
    }

    public final void hideNotify() {
        hidden = true;
        hideState = 1;
        if (launchTime != 0L) {
            launchTime = 0L;
        }
        // Play is paused only while a level is running and not yet finished. It is also left alone
        // while Platform reports busy.
        if (running && !frozen) {
            lastTimeMillis = 0L;
            if (!Platform.isBusy()) {
                pausedByHide = true;
                running = false;
            }
        }
        onHide();
        // The superclass is notified last, after the game's own hide handling.
        super.hideNotify();
    }

    // marks the app interrupted so music does not start while hidden; showNotify advances it
    private static void onHide() {
        hideState = 1;
        stopSound();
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
        GameData.init(this, screenWidth, screenHeight);
        fonts = GameData.fonts;
    }

    private static void resetDrag() {
        dragOffset = 0;
        dragSpeed = 0;
        // The selected block's current cell becomes the drag origin. The view size is also kept in
        // fixed point so it can be compared with block positions.
        dragCol = cellData[selectedBlock][0];
        dragRow = cellData[selectedBlock][1];
        viewWidthFixed = toFixed(screenWidth);
        viewHeightFixed = toFixed(screenHeight);
    }

    private static void layoutBlocks(boolean resetPositions) {
        boardWidth = boardSize * tileSize;
        boardHeight = boardSize * tileSize;
        // Subtraction binds tighter than >>, so this is (screenWidth - boardWidth) / 2, which
        // centres the board.
        boardX = screenWidth - boardWidth >> 1;
        boardY = screenHeight - boardHeight >> 1;
        objectCount = 0;
        // Every block is cleared, including block 0. Positions and slots 4 and 5 are cleared only
        // when resetPositions is set.
        for (int index = cellData.length - 1; index >= 0; index--) {
            cellData[index][0] = 0;
            cellData[index][1] = 0;
            cellData[index][6] = 0;
            cellData[index][7] = 0;
            if (resetPositions) {
                cellData[index][2] = 0;
                cellData[index][3] = 0;
                cellData[index][4] = 0;
                cellData[index][5] = 0;
            }
        }
        // Grid ids must be below cellData.length, and 0 means an empty cell. The scan is row by row,
        // so a block's first cell is its top-left one.
        for (int row = 0; row < levelRows; row++) {
            for (int col = 0; col < colsCount; col++) {
                if (grid[row][col] != 0) {
                    int id = grid[row][col];
                    cellData[id][12] = id;
                    int[] target;
                    int slot;
                    int value;
                    // The first cell found sets the block's row. Every further cell sets the
                    // orientation: 0 if it shares the top row (horizontal), otherwise 1
                    // (vertical).
                    if (cellData[id][7] == 0) {
                        cellData[id][0] = col;
                        target = cellData[id];
                        slot = 1;
                        value = row;
                    } else {
                        if (cellData[id][0] > col) {
                            cellData[id][0] = col;
                        }
                        if (cellData[id][1] > row) {
                            cellData[id][1] = row;
                        }
                        target = cellData[id];
                        slot = 6;
                        value = cellData[id][1] == row ? 0 : 1;
                    }
                    target[slot] = value;
                    // The length ends up as the number of grid cells with this id.
                    cellData[id][7]++;
                }
            }
        }
        int index = 1;
        while (true) {
            if (index >= cellData.length) {
                if (!resetPositions) {
                    return;
                }
                for (int id = 1; id < cellData.length; id++) {
                    if (cellData[id][7] != 0) {
                        cellData[id][2] = toFixed(cellData[id][0] * tileSize);
                        cellData[id][3] = toFixed(cellData[id][1] * tileSize);
                        cellData[id][8] = getBlockImageIndex(id, false);
                        cellData[id][9] = getBlockImageIndex(id, true);
                        // A horizontal block of length 2 with tileSize 20 measures 40x20 pixels,
                        // and a vertical one 20x40.
                        cellData[id][10] = cellData[id][6] == 0 ? cellData[id][7] * tileSize : tileSize;
                        cellData[id][11] = cellData[id][6] == 0 ? tileSize : cellData[id][7] * tileSize;
                    }
                }
                return;
            }
            if (cellData[index][7] > 0) {
                objectCount++;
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
        int rowGap = (screenHeight - rowsHeight - cursorImageHeight) / (counterCount + 1);
        counterMargin = fonts[fontIndex].stringWidth("0");
        int freeWidth;
        int columnGap;
        // When the counters and two margins don't fit, the leftover width is split evenly, so
        // margins equal gaps. Otherwise the gaps share the free width, and counterCount must be at
        // least 2.
        if ((freeWidth = screenWidth - totalWidth - (counterMargin << 1)) < 0) {
            counterMargin = columnGap = (screenWidth - totalWidth) / (counterCount + 1);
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
        if (cardImages != null && cardImages[0] != null) {
            top = halfHeight - (cardImages[0].getHeight() >> 1);
        }
        if (top < digitPadding) {
            top = digitPadding;
        }
        panelCenterY = top >> 1;
        // without the board image the board itself gives the width
        int width = cardImages != null && cardImages[0] != null ? cardImages[0].getWidth() : boardWidth;
        panelCenterX = halfWidth - (width >> 1) >> 1;
        if (landscape) {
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
            int length = (data = GameData.loader.load(new StringBuffer().append(GameData.decode(levelPathCode)).append(pack).toString(), -1)).length;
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
            int length = (data = GameData.loader.load(new StringBuffer().append(GameData.decode(levelPathCode)).append("s").append(pack).toString(), -1)).length;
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

    // releases every soft button still shown pressed
    private static void clearButtons() {
        for (int index = keyTimers.length - 1; index >= 0; index--) {
            keyTimers[index] = 0;
        }
    }

    private static void showLoadingBar(int stepTotal) {
        loadImageGroup(5, true);
        closeMenu();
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
        showMessage(stepTotal, screenWidth - boxWidth >> 1, screenHeight - buttonRowHeight - boxHeight, boxWidth, buttonRowHeight, texts[0][6]);
    }

    private static void detectMusic() {
        menuTrackCount = countSoundFiles("/mm");
        gameTrackCount = countSoundFiles("/");
        hasMenuMusic = menuTrackCount != 0;
        // Music counts as unavailable only when there are no menu tracks, no game tracks and no
        // /mm.mid.
        if (GameData.loader.getSize("/mm.mid") <= 0 && gameTrackCount == 0 && menuTrackCount == 0) {
            musicAvailable = false;
            return;
        }
        musicAvailable = true;
    }

    private static void finishLevel() {
        frozen = true;
        resultState = 2;
        // the stars of the result dialog are revealed again from the first
        overlayFrame = 0;
        playEffect(2);
        int score;
        // In mode 1, pack 2 loses a point per extra move, pack 6 one per 3 and pack 8 one per 6,
        // and other packs lose nothing.
        if (gameMode == 1) {
            int penalty = 0;
            switch (packIndex) {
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
            score = fullScore - penalty;
        } else {
            // Otherwise half the extra moves, rounded up, are taken off. With 3 extra moves and a
            // maximum of 3, the score is 3 - 2 = 1.
            score = fullScore - (moveCount - minMoves + 1 >> 1);
        }
        if (score < 0) {
            score = 0;
        }
        if (packMode) {
            customSolved[packIndex][levelIndex] = true;
            customScore = score;
            if (customScores[packIndex][levelIndex] < customScore) {
                customScores[packIndex][levelIndex] = customScore;
            }
            // the best time is the shortest; 0 means no time yet
            if (customTimes[packIndex][levelIndex] == 0 || customTimes[packIndex][levelIndex] > timeMillis) {
                customTimes[packIndex][levelIndex] = (int) timeMillis;
            }
            // Unlocks the level after this one: itemValues holds how many levels can be
            // played, so finishing level index 4 makes it 6.
            if (itemValues[packIndex] <= levelIndex + 1) {
                itemValues[packIndex] = levelIndex + 2;
            }
        } else {
            levelSolved[packIndex][levelIndex] = true;
            levelScore = score;
            // In this mode, finishing one level gives every level of the pack the maximum score.
            if (allLevelsMode) {
                for (int level = 0; level < levelCounts[packIndex]; level++) {
                    levelScores[packIndex][level] = fullScore;
                }
            } else if (levelScores[packIndex][levelIndex] < levelScore) {
                // a worse replay keeps the best score
                levelScores[packIndex][levelIndex] = levelScore;
            }
            currentCount = computeTotalScore(false);
            // a new best total is kept in bestScore (and gives the platform overlay its turn)
            updateScore();
        }
        // Progress is saved before the result dialog is laid out: both records, progress first.
        saveRecord((byte) 1);
        saveRecord((byte) 0);
        int titleFontIndex = fallbackFont(fontIndex);
        int textFontIndex = fallbackFont(mainFontSlot);
        int titleHeight = fonts[titleFontIndex].getHeight();
        // When title and text share a font, the title is given double height.
        if (titleFontIndex == mainFontSlot) {
            titleHeight <<= 1;
        }
        int textHeight;
        gapSize = textHeight = fonts[textFontIndex].getHeight();
        dialogTitle = new StringBuffer().append(texts[0][4]).append(" ").append(levelIndex + 1).toString();
        dialogTitleWidth = fonts[titleFontIndex].stringWidth(dialogTitle) + (textPadding << 1);
        dialogTop = hasImage(0) ? buttonHeight : titleHeight;
        int iconIndex;
        // Falls back to another icon when the preferred one is not loaded: 10 to 6, or 14 to 16 in
        // custom mode.
        if (!hasImage(iconIndex = packMode ? 14 : 10)) {
            iconIndex = packMode ? 16 : 6;
        }
        int iconHeight = getIconHeight(iconIndex);
        int iconWidth = getIconWidth(iconIndex);
        colGap = iconHeight >> 2;
        labelWidth = (iconHeight + colGap) * fullScore - colGap;
        headerHeight = iconWidth;
        int contentWidth;
        if ((contentWidth = (screenWidth < screenHeight ? screenWidth : screenHeight) - (gapSize << 2)) < dialogTitleWidth) {
            contentWidth = dialogTitleWidth;
        }
        if (contentWidth < labelWidth) {
            contentWidth = labelWidth;
        }
        dialogPanelWidth = contentWidth + (gapSize << 1);
        finished = !hasImage(11);
        int lines = finished ? resultButtonCount : 1;
        int infoHeight = bulletHeight * lines;
        if (packMode) {
            dialogHeight = dialogTop + headerHeight + (textHeight << 1) + infoHeight + (gapSize << 1);
            lines += 4;
        } else {
            dialogHeight = getIconWidth(6) + dialogTop + headerHeight + (textHeight << 1) + infoHeight + (gapSize << 1);
            lines += 5;
        }
        // Starts one above gapSize so the first pass of the loop tries gapSize itself.
        resultLineGap = gapSize;
        resultLineGap++;
        int spacingTotal;
        // shrink the line spacing until the dialog fits on screen
        do {
            resultLineGap--;
            spacingTotal = resultLineGap * (lines - 1);
        } while (dialogHeight + spacingTotal > screenHeight);
        dialogHeight += spacingTotal;
        dialogX = screenWidth - dialogPanelWidth >> 1;
        dialogY = screenHeight - dialogHeight >> 1;
    }


    private static void layoutSelectionGrid()
    {
        listStart = firstUnsolvedIndex(false);
        needsLayout = false;

        // Leftover width is split into the gaps between columns plus 4 extra shares, then capped
        // at a quarter of a cell. With width 240, four 40-wide cells and sideMargin 10, this gives
        // 60 / 7 = 8, under the cap of 10.
        cellPadding = screenWidth - cellWidthPx * cellsPerRow - (sideMargin << 1);
        cellPadding /= cellsPerRow - 1 + 4;

        if (cellPadding > cellWidthPx >> 2)
        {
            cellPadding = cellWidthPx >> 2;
        }

        int titleFont = fallbackFont(fontIndex);
        titleBoxWidth = fonts[titleFont].stringWidth(texts[1][47 + packIndex]) + (padding << 1);

        if (iconImages != null && iconImages[1] != null)
        {
            headerHeight = buttonHeight;
        }
        else
        {
            headerHeight = fonts[titleFont].getHeight() << 1;
        }

        infoBarHeight = fonts[mainFontSlot].getHeight();
        int minHeight = getIconHeight(14);

        if (infoBarHeight < minHeight)
        {
            infoBarHeight = minHeight;
        }

        if (iconImages != null && iconImages[5] != null)
        {
            // A stats image sets the height outright, even below the font or icon minimum.
            infoBarHeight = statsImageHeight;
        }

        if (packMode)
        {
            statValue = sumCustomScores(packIndex);
            recordValue = sumCustomTimes(packIndex);
            statText = "" + statValue;
            recordText = formatTime(recordValue);
        }

        int buttonRowHeight = getMenuButtonHeight();
        int freeHeight;
        int gapCount;

        if (packMode)
        {
            // With both stat and record at zero, no stats line is reserved, leaving one fewer
            // vertical space.
            if (statValue == 0 && recordValue == 0)
            {
                freeHeight = screenHeight - headerHeight - cellHeightPx * cellsPerColumn - buttonRowHeight;
                gapCount = 3;
            }
            else
            {
                freeHeight = screenHeight - headerHeight - cellHeightPx * cellsPerColumn - infoBarHeight - buttonRowHeight;
                gapCount = 4;
            }
        }
        else
        {
            freeHeight = screenHeight - titleBarHeight - cellHeightPx * cellsPerColumn - buttonRowHeight;
            gapCount = 3;
        }

        // Row gaps are sized the same way, over cellsPerColumn - 1 inner gaps plus gapCount outer
        // spaces, capped at a quarter cell. Whatever the cap leaves goes to gridGap. With
        // freeHeight 120, 3 rows of height 40 and 3 spaces: 120 / 5 = 24 is capped to 10, leaving
        // 100, so gridGap is 33.
        cellGap = freeHeight / (cellsPerColumn - 1 + gapCount);

        if (cellGap > cellHeightPx >> 2)
        {
            cellGap = cellHeightPx >> 2;
        }

        int remaining = freeHeight - cellGap * (cellsPerColumn - 1);
        gridGap = remaining / gapCount;

        listX = titleBarWidth >> 1;
        listY = gridGap + (titleBarHeight >> 1);
        gridWidth = cellsPerRow * (cellWidthPx + cellPadding) - cellPadding;
        gridHeight = cellsPerColumn * (cellHeightPx + cellGap) - cellGap;
        // Subtraction binds tighter than the shift, so this centres the grid as (screenWidth -
        // gridWidth) / 2.
        gridX = screenWidth - gridWidth >> 1;

        if (packMode)
        {
            gridY = gridGap + headerHeight + gridGap;
        }
        else
        {
            gridY = gridGap + titleBarHeight + gridGap;
        }

        pageCellCount = cellsPerRow * cellsPerColumn;
        int perPage = pageCellCount;
        int itemTotal = packMode ? customLevelCounts[packIndex] : levelCounts[packIndex];
        // Pages round up: 25 items at 12 per page give 3 pages, and no items give 0.
        gridPageCount = itemTotal / perPage;

        if (itemTotal % perPage != 0)
        {
            gridPageCount++;
        }

        if (gridPage >= gridPageCount)
        {
            gridPage = gridPageCount - 1;
        }

        // Every layout returns to the first page and cell, with no scroll or slide.
        gridPage = 0;
        pageRow = 0;
        scrollX = 0;
        scrollY = 0;
        slideOffset = 0;
        selectionY = 0;
        selectionX = 0;
        gridRight = (screenWidth - gridWidth >> 1) + gridWidth;

        // The inset is a quarter of the cell width left after the icon, which is icon 16 with
        // stats and icon 6 without.
        int innerWidth = cellWidthPx - getIconWidth(packMode ? 16 : 6);
        cellInset = innerWidth >> 2;
    }

    private static void layoutMenu()
    {
        int marginX = fonts[mainFontSlot].getHeight();
        int marginY = fonts[mainFontSlot].getHeight();

        // Layout modes 0 and 1 use the full screen width.
        if (layoutMode == 0 || layoutMode == 1)
        {
            marginX = 0;
        }

        menuAreaX = marginX;
        menuAreaY = marginY;
        menuAreaWidth = screenWidth - (marginX << 1);
        menuAreaHeight = screenHeight - (marginY << 1);
        screenMargin = screenHeight >> 6;
        menuFontSlot = fallbackFont(menuFontIndex);
        itemHeight = fonts[menuFontSlot].getHeight();
        itemLimit = menuItems[1].length + 1;

        int barHeight = menuBarHeight;

        if (menuImages != null && menuImages[10] != null)
        {
            if (barHeight < menuImages[10].getHeight())
            {
                barHeight = menuImages[10].getHeight();
            }
        }
        else if (barHeight < fonts[mainFontSlot].getHeight() + padding)
        {
            barHeight = fonts[mainFontSlot].getHeight() + padding;
        }

        // Items get what remains after the bottom margin, the top offset and the bar. The bar is
        // at least its image's height, or without an image at least a font line plus padding.
        int freeHeight = screenHeight - screenMargin - menuTopOffset - barHeight;
        visibleItems = 0;

        // This counts how many of the itemLimit entries fit, where itemLimit is one more than the
        // length of menuItems[1].
        for (int i = 0; i < itemLimit; i++)
        {
            if (freeHeight - itemHeight >= 0)
            {
                freeHeight -= itemHeight;
                visibleItems++;
            }
        }

        // Spare height is shared among visibleItems + 1 gaps. With 100 pixels, 20-pixel items and
        // 3 items, 40 remain and the spacing is 10. If no item fits, the whole height forms one
        // gap.
        itemSpacing = freeHeight / (visibleItems + 1);
    }

    public static boolean hasImage(int index)
    {
        if ((iconImages != null) && (iconImages[index] != null))
        {
            return true;
        }
        return false;
    }

    public static boolean anySoftKeyPressed()
    {
        for (int i = keyTimers.length - 1; i >= 0; i--)
        {
            if (keyTimers[i] > 0)
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isOptionItem(int index)
    {
        // A node's child ids start at column 4 of its row, and column 0 of a node holds its type.
        // Type 2 counts as terminal.
        index = menuTable[currentNode][index + 4];

        if (menuTable[index][0] == 2)
        {
            return true;
        }

        return false;
    }

    private static boolean isSpecialPack(int pack)
    {
        switch (pack)
        {
            case 2:
            case 6:
            case 8:
                return true;
        }

        return false;
    }

    private static void handleAction()
    {
        frameReady = true;

        // Handled keys clear pendingKey at the end. Codes not listed leave through default and
        // stay pending.
        switch (pendingKey)
        {
            case -7:
            case KEY_POUND:
                if (frozen)
                {
                    break;
                }

                lastTimeMillis = 0L;
                pauseMenuActive = true;
                running = false;
                break;

            // '*' takes back the last move (popHistory: with nothing to undo it only plays its
            // sound)
            case KEY_STAR:
                if (frozen)
                {
                    break;
                }

                popHistory();
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                if (frozen)
                {
                    animating = false;

                    pendingKey = 0;

                    if (isGameOver)
                    {
                        Achievements.reset();
                        Achievements.mode = 3L;
                    }
                    else
                    {
                        // menuCursor values 0 to 2 choose an action. Any other value does nothing
                        // here, but the frozen state still ends.
                        switch (menuCursor)
                        {
                            case 0:
                                finishRound(false);
                                break;

                            case 1:
                                resetPlayState();
                                startLevel();
                                break;

                            case 2:
                                finishRound(true);
                                break;
                        }
                    }

                    frozen = false;
                    break;
                }

                // With a pending action, key -6 restarts the level. The other keys in this group
                // set dragging and go on to the mode action.
                if (hasPendingAction && (pendingKey == -6))
                {
                    restartLevel();
                    break;
                }
                else
                {
                    if (hasPendingAction)
                    {
                        dragging = true;
                    }

                    switch (gameMode)
                    {
                        case 0:
                            // In mode 0 the key toggles heldBlock between 0 and the grid value at the
                            // cursor cell.
                            if (heldBlock == 0)
                            {
                                heldBlock = grid[cursorRow][cursorCol];
                                updateCursor(false);
                            }
                            else
                            {
                                heldBlock = 0;
                            }

                            pendingKey = 0;
                            return;

                        case 1:
                            moveSelectedTile();
                            pendingKey = 0;
                            return;
                    }

                    pendingKey = 0;
                }

                return;

            case -4:
            case KEY_NUM6:
                if (frozen)
                {
                    // While frozen, the direction keys move menuCursor through 0 to resultButtonCount - 1,
                    // wrapping at both ends.
                    menuCursor++;

                    if (menuCursor >= resultButtonCount)
                    {
                        menuCursor = 0;
                    }

                    pendingKey = 0;
                    return;
                }
                else
                {
                    moveCursor(1, 0);
                }

                break;

            case -3:
            case KEY_NUM4:
                if (frozen)
                {
                    menuCursor--;

                    if (menuCursor < 0)
                    {
                        menuCursor = resultButtonCount - 1;
                    }

                    pendingKey = 0;
                    return;
                }
                else
                {
                    moveCursor(-1, 0);
                }

                break;

            case -2:
            case KEY_NUM8:
                if (frozen)
                {
                    menuCursor++;

                    if (menuCursor >= resultButtonCount)
                    {
                        menuCursor = 0;
                    }

                    pendingKey = 0;
                    return;
                }
                else
                {
                    moveCursor(0, 1);
                }

                break;

            case -1:
            case KEY_NUM2:
                if (frozen)
                {
                    menuCursor--;

                    if (menuCursor < 0)
                    {
                        menuCursor = resultButtonCount - 1;
                    }

                    pendingKey = 0;
                    return;
                }
                else
                {
                    moveCursor(0, -1);
                }

                break;

            case KEY_NUM0:
                restartLevel();
                break;

            case KEY_NUM1:
                moveCursor(-1, -1);
                break;

            case KEY_NUM3:
                moveCursor(1, -1);
                break;

            case KEY_NUM7:
                moveCursor(-1, 1);
                break;

            case KEY_NUM9:
                moveCursor(1, 1);
                break;

            default:
                return;
        }

        pendingKey = 0;
    }

    // ends the round from the result dialog: the next level, or back to the menu
    private static void finishRound(boolean next)
    {
        if (next)
        {
            // the menus that follow a stage's last level run inside this call: not frozen
            frozen = false;
            finishLevel(true);
            return;
        }

        running = false;
        mainMenuActive = true;
        resetToMenu();
    }

    /**
     * Moves the cursor one cell by dx, dy. In mode 0 with a block taken (heldBlock) the block moves
     * along its axis when canPlaceAt allows it, and the cursor goes with it; otherwise only the
     * cursor moves, kept on the board.
     */
    private static void moveCursor(int dx, int dy)
    {
        if (gameMode == 0 && heldBlock != 0)
        {
            if (canPlaceAt(dx, dy))
            {
                recordMove(heldBlock, dx, dy);
                cursorCol += dx;
                cursorRow += dy;
            }
            return;
        }

        int col = cursorCol + dx;
        int row = cursorRow + dy;

        if (col >= 0 && col < grid[0].length && row >= 0 && row < grid.length)
        {
            cursorCol = col;
            cursorRow = row;
        }
    }

    // moves block tile by dx, dy cells: its cells in grid and its column and row
    private static void moveTile(int tile, int dx, int dy)
    {
        int[] block = cellData[tile];

        for (int i = 0; i < block[7]; i++)
        {
            if (block[6] == 0)
            {
                grid[block[1]][block[0] + i] = 0;
            }
            else
            {
                grid[block[1] + i][block[0]] = 0;
            }
        }

        block[0] += dx;
        block[1] += dy;

        for (int i = 0; i < block[7]; i++)
        {
            if (block[6] == 0)
            {
                grid[block[1]][block[0] + i] = tile;
            }
            else
            {
                grid[block[1] + i][block[0]] = tile;
            }
        }
    }

    private static boolean checkTimeout()
    {
        // This returns true once right after a key press, or once more than 6 calls have passed
        // without one. keyPressed resets the count, so the 7th keyless call is the first to time
        // out.
        idleTicks++;

        if (keyWasPressed)
        {
            keyWasPressed = false;
            return true;
        }

        if (idleTicks > 6)
        {
            return true;
        }

        return false;
    }

    public final void keyPressed(int key)
    {
        // scrollByKey receives the raw key code, before translation. If translation throws, key
        // keeps the raw code.
        scrollByKey(key);
        idleTicks = 0;
        keyWasPressed = true;

        try
        {
            key = BaseCanvas.translateKey(key);
        }
        catch (Exception exception) { }

        resetIdleTimer();
        // Achievements and then Platform get the key first. Only a key neither of them consumes reaches the
        // cheat check and pendingKey.
        if (Achievements.handleKey(key))
        {
            return;
        }
        else if (Platform.handleKey(key))
        {
            return;
        }

        checkCheatCode(key);

        pendingKey = key;
        frameReady = false;
    }

    // a key press commits the text dragged by the pointer, so key scrolling goes on from there
    private static void scrollByKey(int rawKey)
    {
        scrollPos += scrollDelta;
        scrollDelta = 0;
    }

    // a key press restarts the count of frames shown without input
    private static void resetIdleTimer()
    {
        idleTimer = 0;
    }

    public final void keyReleased(int key)
    {
        isHeld = false;

        if (Achievements.handleKeyRelease())
        {
            return;
        }

        if (Platform.handleKeyRelease())
        {
            return;
        }

        // frameReady false means no frame has handled the current key yet. In that case the
        // release only raises keyReleasedFlag, so a tap shorter than a frame is not lost.
        if (frameReady)
        {
            pendingKey = 0;
        }
        else
        {
            keyReleasedFlag = true;
        }
    }

    public static final int getType()
    {
        return 1;
    }

    /**
     * True only when the difference lies strictly between -256 and 256.
     */
    private static boolean isClose(int first, int second)
    {
        if ((((first - second) > -256) && ((first - second) < 256)))
        {
            return true;
        }
        return false;
    }

    private static void showDialog(String text, int x, int y, int width, int height, boolean scrollable, boolean centered, boolean rolling, int speed, boolean fromFile, boolean withOffset)
    {
        resetPointerFlags();
        pendingKey = 0;
        scrollVelocity = 0;

        if (scrollImage != null)
        {
            scrollBarWidth = scrollWidth;
        }

        innerPadding = padding >> 1;
        // A scrollable dialog adds scrollBarWidth to leftMargin, which narrows textWidth and leaves
        // room for the scroll bar at scrollBarX on the right.
        leftMargin = (scrollable) ? (innerPadding + scrollBarWidth) : innerPadding;
        topMargin = 5;
        arrowMargin = 5;
        activeFont = mainFontSlot;
        panelX = x;
        panelY = y;
        panelWidth = width;
        panelHeight = height;

        textX = x + innerPadding;
        textY = panelY + topMargin;
        textWidth = width - innerPadding - leftMargin;
        panelInnerHeight = panelHeight - topMargin - arrowMargin;

        isCentered = centered;
        textFromFile = fromFile;

        // loadText wraps to textWidth, so textWidth must be set first. loadText also clears
        // totalHeight, so layoutLines must follow before resetScroll reads totalHeight for
        // scrollMax.
        loadText(text, textFromFile);
        layoutLines();

        isRolling = rolling;
        rollSpeed = speed;
        resetScroll(isRolling);

        isScrollable = scrollable;
        // The title starts one font height above its resting place. drawMenuScreen lowers it by
        // screenWidth>>6 per frame, 3 pixels on a 240-wide screen, until the offset reaches 0.
        bounceOffset = fonts[fontIndex].getHeight();

        if (isScrollable)
        {
            thumbHeight = panelInnerHeight >> 3;

            if (sliderImage != null)
            {
                thumbHeight = sliderImage.getHeight();
            }

            scrollBarX = (panelX + panelWidth) - ((scrollBarWidth + leftMargin) >> 1) - 1;
            trackTop = textY;
            trackHeight = panelInnerHeight;

            updateScrollThumb();
        }

        if (withOffset)
        {
            // With withOffset the panel starts displaced by its own height, and runTextDialog eases
            // dragOffset toward 0 each frame.
            dragOffset = toFixed(panelHeight);
        }
        else
        {
            dragOffset = 0;
        }

        // Each dialog starts with four unchecked options.
        optionChecked = new boolean[4];
    }

    // index of the first level of the current pack not yet solved (custom packs when custom)
    private static int firstUnsolvedIndex(boolean custom)
    {
        boolean[] solved = custom ? customSolved[packIndex] : levelSolved[packIndex];
        int index = 0;

        while (index < solved.length && solved[index])
        {
            index++;
        }

        return index;
    }

    // number of pixels the text moves per step: the given height, at least one text line
    private static int lineStep(int height)
    {
        int line = fonts[mainFontSlot].getHeight();

        if (height < line)
        {
            return line;
        }

        return height;
    }

    // creates the off-screen copy of the menu backdrop, when memory allows
    private static void prepareBuffer()
    {
        if (screenBuffer != null)
        {
            return;
        }

        try
        {
            screenBuffer = Image.createImage(screenWidth, screenHeight);
            drawMenuBackground(screenBuffer.getGraphics());
        }
        catch (OutOfMemoryError error)
        {
            screenBuffer = null;
        }
    }

    // backdrop behind a text dialog: the buffered screen when there is one, else the menu background
    private static void paintOverlay(Graphics g)
    {
        if (screenBuffer != null)
        {
            g.drawImage(screenBuffer, 0, 0, 20);
            return;
        }

        drawMenuBackground(g);
    }

    /** Number of entries of lineOffsets. */
    private static int lineOffsetCount = 10;

    private static void layoutLines()
    {
        if (menuLabels == null)
        {
            return;
        }

        lineHeights = new int[menuLabels.length];
        // lineOffsets has lineOffsetCount entries, each starting at -1.
        lineOffsets = new int[lineOffsetCount];

        for (int i = lineOffsetCount - 1; i >= 0; i--)
        {
            lineOffsets[i] = -1;
        }

        int fontHeight = fonts[activeFont].getHeight();

        for (int i1 = 0; i1 < menuLabels.length; i1++)
        {
            lineHeights[i1] = fontHeight + fonts[activeFont].lineSpacing;
            if ((isTouchMode == true) && (menuLabels[i1].startsWith("00000")) == true)
            {
                lineHeights[i1] = getDigitHeight(fontImage, cufruHeight) + fonts[activeFont].lineSpacing;
            }
            else
            {
                // Outside touch mode a "00000" line also matches "000" and is sized as a counter
                // line. The continue keeps a "000" line from also being tested for "111".
                if (menuLabels[i1].startsWith("000"))
                {
                    if (null != bannerImage)
                    {
                        lineHeights[i1] = counterBoxHeight + fonts[activeFont].lineSpacing;
                    }
                    continue;
                }

                if (menuLabels[i1].startsWith("111"))
                {
                    if (null != cursorImage)
                    {
                        int buttonRowHeight = getMenuButtonHeight();
                        lineHeights[i1] = buttonRowHeight + fonts[activeFont].lineSpacing;
                    }
                }
            }
        }

        totalHeight = 0;
        int i1 = 0;

        if (isCentered == false)
        {
            i1 = 1;
        }

        for (; i1 < lineHeights.length; i1++)
        {
            totalHeight += lineHeights[i1];
        }
    }

    private static void loadText(String text, boolean fromFile)
    {
        menuLabels = null;
        String source;
        if (fromFile == true)
        {
            source = GameData.loader.get(text);
        }
        else
        {
            source = text;
        }

        menuLabels = GameData.loader.wrap(source, fonts[mainFontSlot], textWidth, true);
        lineTotal = menuLabels.length;
        totalHeight = 0;
    }

    private static void drawText(Graphics g)
    {
        drawMenuScreen(g);

        if (isScrollable)
        {
            drawScrollBar(g, scrollBarX, trackTop, scrollBarWidth, trackHeight, thumbY, thumbHeight);
        }

        int startX = textX;
        // Text hangs from the bottom of the panel, raised by the scroll amount in pixels, which is
        // scrollPos plus the live drag delta, shifted right 8. With scrollPos at 100<<8 and
        // panelInnerHeight 100, the first line sits at textY.
        int lineY = (textY + panelInnerHeight) - ((scrollPos + scrollDelta) >> 8);
        int firstLine = isCentered ? 0 : 1;
        int lineCount = lineTotal;
        int bottom = textY + panelInnerHeight;

        g.setClip(textX, textY, textWidth, panelInnerHeight);
        String markers[] = new String[2];

        // Inline markers: "000" + digit draws a counter sprite, "111" + digit draws a tab
        for (int j = 0; j < 2; j++)
        {
            markers[j] = "";

            for (int n = 0; n < 3; n++)
            {
                markers[j] += j;
            }
        }

        for (int j = firstLine; j < lineCount; j++)
        {
            // Lines outside the visible band are skipped, but lineY still advances by every line's
            // height so later lines keep their places.
            if ((lineY >= textY - lineHeights[j]) && (lineY <= bottom) && (menuLabels[j] != null))
            {
                String line = menuLabels[j];
                int x = startX;
                int anchor = 6;
                if (cheatEnabled && (j >= 1) && (j <= 3))
                {
                    x = startX + (textWidth >> 1);
                    anchor = 3;
                }

                for (int type = 0; type < 2; type++)
                {
                    while (line.indexOf(markers[type]) != -1)
                    {
                        int pos = line.indexOf(markers[type]);
                        // The character after the three-character marker must be a digit, and
                        // subtracting 48 ('0') gives 0 to 9. Marker and digit, four characters,
                        // are then cut out. The loop repeats until no marker of this type remains.
                        int index = line.charAt(pos + 3) - 48;
                        switch (type)
                        {
                            case 0:
                                if (null != bannerImage)
                                {
                                    drawStatusIcon(g, index, x + (counterBoxWidth >> 1), lineY + (lineHeights[j] >> 1), 3);
                                    // x advances only when the counter image exists. Otherwise the
                                    // marker disappears without taking space.
                                    x += counterBoxWidth;
                                }
                                break;

                            case 1:
                                int buttonRowHeight = getMenuButtonHeight();
                                int tabY = lineY + (lineHeights[j] + buttonRowHeight >> 1);
                                drawSoftKeyLabel(g, index, 0, x, tabY, false);
                                x += getMenuButtonWidth(index, 0);
                                break;
                        }
                        line = line.substring(0, pos) + line.substring(pos + 4, line.length());
                    }
                }

                fonts[activeFont].drawString(g, line, x, lineY + (lineHeights[j] >> 1), anchor);
            }
            lineY += lineHeights[j];
        }
    }

    private static int runTextDialog()
    {
        int lastKey = 0;
        long frameDelay = 50L;
        boolean keepOpen = true;
        // This loop runs until confirmSoftKey accepts one of the keys in the first case. It returns
        // the last key seen.
        pendingKey = 0;
        NET_Lizard.canvas.refreshRender();

        while (keepOpen)
        {
            markTime();
            loopTick++;

            updateKeyRepeat();
            updateScrollThumb();

            dragOffset = approach(dragOffset, 2, 0);

            decayRecoilY(true);
            lastKey = pendingKey;
            boolean holdScroll = false;

            switch (pendingKey)
            {
                case -7:
                case -6:
                case -5:
                case KEY_STAR:
                case KEY_NUM5:
                    if (confirmSoftKey(pendingKey) == false)
                    {
                        pendingKey = 0;
                    }
                    else
                    {
                        pendingKey = 0;
                        keepOpen = false;
                    }
                    break;

                case -4:
                case KEY_NUM6:
                    holdScroll = true;
                    break;

                case -3:
                case KEY_NUM4:
                    holdScroll = true;
                    break;

                case -2:
                case KEY_NUM8:
                    scrollDir = 2;
                    if (isScrollable == true)
                    {
                        // Each frame the key is held adds one pixel per frame of speed, up to 5.
                        // From rest the cap is reached after 5 frames.
                        scrollVelocity += 256;
                        if ((scrollVelocity > 1280))
                        {
                            scrollVelocity = 1280;
                        }
                    }
                    break;

                case -1:
                case KEY_NUM2:
                    scrollDir = -2;
                    if (isScrollable == true)
                    {
                        scrollVelocity -= 256;
                        // The upward cap also absorbs rollSpeed. When rolling text auto-scrolls
                        // by rollSpeed per frame, speed plus velocity therefore never goes below
                        // -1280.
                        if ((scrollVelocity < -1280 - rollSpeed))
                        {
                            scrollVelocity = -1280 - rollSpeed;
                        }
                    }
                    break;

                default:
                    holdScroll = false;
                    break;
            }

            frameReady = true;
            // A key released before any frame handled it is kept for exactly one pass of this loop
            // and then cleared, so a quick tap still scrolls once.
            if (keyReleasedFlag == true)
            {
                pendingKey = 0;
                keyReleasedFlag = false;
            }

            NET_Lizard.canvas.refreshRender();

            int max = scrollMax;
            int min = scrollMin;
            int speed;
            int maxReset;
            int minReset;
            // Rolling text scrolls by itself at rollSpeed per frame and wraps to 0 when it
            // passes either bound. Otherwise it does not auto-scroll, and the position snaps back
            // to the bound it crossed.
            if (isRolling == true)
            {
                speed = rollSpeed;
                maxReset = 0;
                minReset = 0;
            }
            else
            {
                speed = 0;
                maxReset = max;
                minReset = min;
            }

            // The left and right keys hold the automatic scroll for the frame in which they are
            // pending.
            if (holdScroll == true)
            {
                speed = 0;
            }

            // scrollPos is fixed point with 8 fractional bits, so 256 is one pixel. A velocity of
            // 1280 moves the text 5 pixels per frame.
            scrollPos += speed + scrollVelocity;

            if ((scrollPos >> 8) > max)
            {
                scrollPos = maxReset << 8;
            }
            if ((scrollPos >> 8) < min)
            {
                scrollPos = minReset << 8;
            }

            // Velocity decays by half a pixel per frame toward zero. After release, 1280 comes to
            // a stop in 10 frames.
            if (scrollVelocity != 0)
            {
                if (scrollVelocity < 0)
                {
                    scrollVelocity += 128;
                }
                else
                {
                    scrollVelocity -= 128;
                }
            }

            sleepTo(frameDelay);
        }

        return lastKey;
    }

    public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int sliderY, int sliderHeight)
    {
        drawFrame(g, scrollImage, scrollWidth, scrollFrameHeight, x + (width >> 1), y + (height >> 1), width, height, false);
        // The slider is drawn only when its height differs from the track's. Anchor 17 is TOP |
        // HCENTER.
        if (sliderImage != null && height != sliderHeight)
        {
            g.drawImage(sliderImage, x + (width >> 1), sliderY, 17);
        }
    }

    private static void resetScroll(boolean rolling)
    {
        if (rolling == true)
        {
            scrollMin = 0;
            scrollMax = panelInnerHeight + totalHeight;
        }
        else
        {
            // Starting at panelInnerHeight puts the first line at the top of the panel. Rolling
            // text starts at 0, with its first line at the bottom edge. At scrollMax every line
            // has passed above textY.
            scrollMin = panelInnerHeight;
            scrollMax = panelInnerHeight + totalHeight;
        }

        scrollPos = scrollMin << 8;
    }

    /**
     * Draws the dialog background and handles touch input.
     */
    private static void drawMenuScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (((showHelp == true || dialogPending)) == false)
        {
            paintOverlay(g);

            if (drawingToBuffer == false)
            {
                drawPanel(g, panelX, panelY, panelWidth, panelHeight);
            }

            drawSoftKeys(g, -1, 2);

            if (bounceOffset > 0)
            {
                bounceOffset -= screenWidth >> 6;
                if (bounceOffset < 0)
                {
                    bounceOffset = 0;
                }
            }

            int titleWidth = fonts[fontIndex].stringWidth(menuLabels[0]) + (padding << 1);

            int titleBarH = fonts[fontIndex].getHeight();

            // The title bar is never shorter than a button. The flag passed to drawButton is true
            // when icon 0 is missing.
            if (titleBarH < buttonHeight)
            {
                titleBarH = buttonHeight;
            }

            boolean flag = false;

            if (hasImage(0) == false)
            {
                flag = true;
            }

            drawButton(g, screenWidth >> 1, (titleBarH >> 1) - bounceOffset, titleWidth, titleBarH, flag);
            fonts[fontIndex].drawString(g, menuLabels[0], screenWidth >> 1, (titleBarH >> 1) - bounceOffset, 3);
        }
        else
        {
            // screenState is set to altMode only for the paintCurrent call and restored right after,
            // so the scene under the dialog is drawn in the alternate state without changing the
            // real one.
            byte savedState = screenState;
            screenState = altMode;
            paintCurrent(g);
            screenState = savedState;
            drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        }

        if (cheatEnabled == true)
        {
            // Touch keypad: the screen is split into a 3x4 grid of virtual keys
            if (inRect(0, 0, screenWidth, screenHeight) && (System.currentTimeMillis() - lastFrameTime) > 1000)
            {
                int key = 0;
                int cellW = screenWidth / 3;
                int i = 0;
                int cellH = screenHeight / 4;
                int y = 0;
                for (int row = 0; row < 4; row++)
                {
                    int x = 0;
                    for (int column = 0; column < 3; column++)
                    {
                        if (inRect(x, y, cellW, cellH) == true)
                        {
                            if (i < 9)
                            {
                                key = KEY_NUM1 + i;
                            }
                            else
                            {
                                switch (i)
                                {
                                    case 9:
                                        key = KEY_STAR;
                                        break;

                                    case 10:
                                        key = KEY_NUM0;
                                        break;

                                    case 11:
                                        key = KEY_POUND;
                                        break;
                                }
                            }

                            NET_Lizard.canvas.keyPressed(key);

                            System.out.println("key=" + (i + 1));

                            moved = true;
                            releaseAt(mouseX, mouseY);
                        }
                        i++;
                        x += cellW;
                    }

                    y += cellH;
                }
            }
        }

        // A touch in the panel that moved less than 10 pixels vertically counts as a tap. It
        // becomes KEY_NUM5, which is among the keys that end the dialog loop when confirmSoftKey accepts
        // them.
        if ((wasTapped(panelX, panelY, panelWidth, panelHeight) == true) && (GameData.abs(mouseY - pressY) < 10) == true)
        {
            pendingKey = KEY_NUM5;
            exitRequested2 = true;
        }

        if (inRect(panelX, panelY, panelWidth, panelHeight) == true)
        {
            // The finger's travel since the press is converted to fixed point, so dragging up 10
            // pixels gives 2560. drawText adds it for display, and it is folded into scrollPos
            // when the finger is lifted.
            scrollDelta = pressY - mouseY << 8;
        }

        if (wasReleased == true)
        {
            scrollPos += scrollDelta;
            scrollDelta = 0;
            // the release is taken once, so the same drag is not added again
            wasReleased = false;
            pointerActive = false;
        }
    }

    private static void loadTileTable()
    {
        byte[] tileData = GameData.loader.load(GameData.decode(tileFileName), -1);
        // Each row holds tileSize entries of three ints. Rows are filled until the data runs out,
        // so tableRows must be at least the number of rows the data holds.
        tileTable = new int[tableRows][tileSize * 3];
        int src = 0;
        int dst = 0;
        int width = tileSize * 3;

        // Entries are byte-sized when the data length is a multiple of 9, otherwise 16-bit
        boolean isPacked = tileData.length % 9 == 0;
        while (src < tileData.length)
        {
            for (int i = 0; i < width; i += 3)
            {
                // A packed entry is 3 bytes: two signed and one unsigned. Byte 0xFF gives -1 in
                // the first two slots and 255 in the third.
                if (isPacked == true)
                {
                    tileTable[dst][i] = tileData[src++];
                    tileTable[dst][i + 1] = tileData[src++];
                    tileTable[dst][i + 2] = tileData[src++] & 0xff;
                }
                else
                {
                    // An unpacked entry stores its first two values as signed big-endian 16-bit
                    // numbers, so 0xFF 0xFE gives -2. The third value is still one unsigned byte,
                    // making 5 bytes per entry.
                    tileTable[dst][i] = (short) (((tileData[src] & 0xff) << 8) + (tileData[src + 1] & 0xff));
                    src += 2;
                    tileTable[dst][i + 1] = (short) (((tileData[src] & 0xff) << 8) + (tileData[src + 1] & 0xff));
                    src += 2;
                    tileTable[dst][i + 2] = tileData[src++] & 0xff;
                }
            }
            dst++;
        }
    }


    private static void loadArrows()
    {
        try
        {
            arrowsImage = GameData.loadImage("arrows");
        }
        catch (OutOfMemoryError error)
        {
        }

        // When the load fails for lack of memory, arrowsImage keeps its previous value and the
        // heights are left unchanged. Otherwise arrowHeight is half the image height.
        if (arrowsImage != null)
        {
            arrowsImage.getWidth();
            arrowHalfHeight = arrowsImage.getHeight() >> 1;
            arrowHeight = arrowHalfHeight;
        }
    }

    /**
     * Loads the background for the given level, falling back to background 0
     * for levels 1 and 3, then replaces it with a copy.
     */
    private static void loadBackground(int level)
    {
        // a failed load keeps the field, so the previous level's image goes first
        backgroundImage = null;
        loadBackgroundImage(level);
        switch (level)
        {
            default:
                break;

            case 1:
            case 3:
                // The fallback to background 0 applies only to levels 1 and 3.
                if (backgroundImage == null)
                {
                    loadBackgroundImage(0);
                }
                break;
        }
        if (backgroundImage != null)
        {
            try
            {
                backgroundImage = copyImage(backgroundImage);
            }
            catch (OutOfMemoryError error)
            {
            }
        }
    }

    /**
     * Loads the image resource "bg" + level into the background image.
     */
    private static void loadBackgroundImage(int level)
    {
        try
        {
            // A failed load leaves backgroundImage unchanged.
            backgroundImage = GameData.createImage("bg" + level);
        }
        catch (Exception e)
        {
        }
        catch (OutOfMemoryError ex)
        {
        }
    }


    private static void loadLevelImages() {
        final int levelImageCount = gameMode == 0 ? 4 : 8;
        cardImages = new Image[levelImageCount];

        int i = packIndex;
        if (packMode) {
            // choose the image set by how far the current level lies within all custom packs
            int totalCustomLevels = 0;
            int levelPosition = 0;
            for (int j = 0; j < customPackCount; j++) {
                int packSize = customLevelCounts[j];
                totalCustomLevels += packSize;
                if (j < packIndex) {
                    levelPosition += packSize;
                }
                if (j == packIndex) {
                    levelPosition += levelIndex;
                }
            }
            int step = totalCustomLevels / levelIds.length;
            int bound = 0;
            for (int j = 0; j < levelIds.length; j++) {
                bound += step;
                if (levelPosition < bound) {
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
                cardImages[3] = GameData.loadAlphaImage(f + ".png", f + "_a.png");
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
                        int column = j < animTable[i].length ? j : 1;
                        int imageSet = animTable[i][column];
                        switch (j) {
                            case 0:
                            case 1:
                            case 2:
                                cardImages[j] = GameData.loadImage("l" + imageSet + "_" + j);
                                break;
                            default:
                                cardImages[j] = GameData.loadImage("l" + imageSet + "_" + j);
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
                    // The slot-4 strip holds boardSize*boardSize-1 equal frames. For example,
                    // boardSize 4 and a 300px width give 15 frames of 20px. boardSize must be at
                    // least 2, or the divisor is zero. This only runs in mode 1, the only mode
                    // with 8 slots.
                    cellWidth = cardImages[4].getWidth() / ((boardSize * boardSize) - 1);
                    cellHeight = cardImages[4].getHeight();
                }
            }
        }

    }

    private static void loadCufru() {

        try {
            try {
                fontImage = GameData.loadAlphaImage("/cufru.png", "/cufru_a.png");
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
                bubbleImage = GameData.loadImage("cursor" + i);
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
                badgeImage = GameData.loadImage("bg2");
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
                    effectImages[i] = GameData.loadAlphaImage("/ef" + i + ".png",
                            "/ef" + i + "_a.png");
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError error) {
            }
            if (i == 0 && effectImages != null && effectImages[i] != null) {
                effectWidth = effectImages[i].getWidth() / effectFrameCount;
                effectHeight = effectImages[i].getHeight();
                effectFrame = 0;
                effectStep = 1;
            }
        }
    }

    private static void loadFonts() {

        int[] fontSlots = new int[2];
        // At most two fonts are loaded, and the main font's slot is skipped. If smallFontSlot
        // equals fontIndex, the second pass finds it already loaded.
        fontSlots[0] = smallFontSlot;
        fontSlots[1] = fontIndex;

        for (int i = 0; i < fontSlots.length; i++) {

            if (fonts[fontSlots[i]] == null) {
                if (mainFontSlot != fontSlots[i]) {
                    try {
                        try {
                            fonts[fontSlots[i]] = BitmapFont.load(Integer.toString(fontSlots[i]), Integer.toString(fontSlots[i]));
                        } catch (Exception ex) {
                        }
                    } catch (OutOfMemoryError error) {
                    }
                }
            }
        }
        freeMemory();
    }

    private static void startLevel() {
        int stepTotal;
        // Clearing iconImages makes loadIconImage allocate fresh arrays. Clearing cursorImagePressed
        // means a missing soft0 leaves no alternate image behind.
        cursorImagePressed = null;
        cursorImage = null;
        iconImages = null;
        fonImage = null;

        // This is the step total handed to the progress display. Each advanceProgress(1) below
        // moves it by one.
        stepTotal = 10 + imageGroups[2].length;

        if (loading) {
            screenState = 5;
            showMessage(stepTotal, 0, screenHeight - footerHeight, screenWidth, footerHeight, texts[0][6]);
        } else {
            showLoadingBar(stepTotal);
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

        // This runs before loadFonts. Any font read by loadIconImage's fallback sizing must already
        // be present in fonts.
        loadIconSet(2);

        advanceProgress(1);

        loadSoft();

        // This needs cursorImageHeight, so it must follow loadSoft.
        softKeySlideY = toFixed((cursorImageHeight << 1));

        advanceProgress(1);

        loadImageGroup(2, false);
        advanceProgress(1);

        loadFonts();
        advanceProgress(1);

        loadIntImage();
        advanceProgress(1);

        loadEffects();
        advanceProgress(1);

        loadCufru();
        layoutCounters();

        advanceProgress(1);

        initLevelState();
        if (gameMusicOn) {
            currentTrack = GameData.random(firstTrack, lastTrack);
            playGameMusic();
        }
        screenState = 2;
        // The loading state is left before finishLoad drops the bar images it paints.
        finishLoad();

        if (!loading) {
            long currentTimeMillis;
            // The deadline passed is 500 ms after the current time. This only happens when not in
            // the loading state.
            sleepRemaining((currentTimeMillis = System.currentTimeMillis()) + 500L, currentTimeMillis);
        }
    }

    // Clears the play state of the previous level before the next one loads.
    private static void resetLevelData() {
        moveCount = 0;
        timeMillis = 0;
        lastTimeMillis = 0L;
        selectedBlock = 0;
        slidingBlock = 0;
        exiting = false;
        completeDelay = 0;
        frozen = false;
        levelComplete = false;
    }

    // Puts the board cursor on the target block's first cell and snaps it there.
    private static void initCursor() {
        cursorCol = cellData[targetBlock][0];
        cursorRow = cellData[targetBlock][1];
        updateCursor(false);
    }

    // Starts play on the loaded level: counters from zero, and the first-time help of the mode
    // when it has not been seen yet.
    private static void initLevelState() {
        resetLevelData();
        showHelp = !helpSeen[helpIndex()];
    }

    private static void loadIntImage() {


        try {
            try {
                bannerImage = GameData.loadAlphaImage("/int0.png", "/int0_a.png");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
        if (bannerImage != null) {
            counterBoxWidth = bannerImage.getWidth() / counterFrameCount;
            counterBoxHeight = bannerImage.getHeight();
        }
    }

    private static void loadLevel(boolean resetPositions) {

        // Per-level counters and the freeze state are reset before the new level is parsed.
        moveCount = 0;
        frozen = false;
        lastTimeMillis = 0;
        timeMillis = 0;

        byte[] archive, record;

        String fileName = GameData.decode(levelNameCodes) + (packMode ? "s" + packIndex : "" + packIndex);
        int[] offsets = packMode ? customLevelOffsets[packIndex] : levelOffsets[packIndex];
        int level = levelIndex;

        archive = GameData.loader.load(fileName, -1);

        // Level n occupies bytes offsets[n] up to, but not including, offsets[n+1] of the archive
        // entry, so offsets needs at least level+2 entries. For example, offsets={0,40,95} with
        // level 1 copies 55 bytes starting at offset 40.
        record = new byte[offsets[level + 1] - offsets[level]];

        System.arraycopy(archive, offsets[level], record, 0, record.length);

        parseLevel(record);

        layoutBlocks(resetPositions);
    }

    private static void loadIconSet(int i) {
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
                if (packMode) {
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
                if (packMode) {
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
            loadIconImage(o[j]);
        }
    }

    private static void loadIconImage(int j) {

        if (iconImages == null) {
            iconImages = new Image[menuImageCount];
            iconWidths = new int[menuImageCount];
            iconHeights = new int[menuImageCount];
        }

        try {
            try {
                iconImages[j] = GameData.loadAlphaImage("/m" + j + ".png", "/m" + j + "_a.png");
            } catch (Exception ex) {
            }
        } catch (OutOfMemoryError error) {
            iconImages[j] = null;
        }

        // This is the number of frames laid side by side in the image. It defaults to 1, and frame
        // width is the image width divided by it.
        int framesAcross = 1;
        if (iconImages[j] != null) {
            // number of frames laid out horizontally in the image
            switch (j) {
                case 0:
                case 5:
                case 11:
                    framesAcross = 3;
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10:
                case 14:
                case 16:
                    framesAcross = 2;
                    break;
                case 9:
                    framesAcross = 10;
                    break;
                case 13:
                    framesAcross = columnCount;
                    break;
                case 15:
                    framesAcross = mapScale;
                    break;
            }
            if (j == 0) {
                framesAcross = 3;
            } else if (j == 2) {
                framesAcross = 2;
            }
            iconWidths[j] = iconImages[j].getWidth() / framesAcross;

            iconHeights[j] = iconImages[j].getHeight();

        } else if (j == 0) {
            if (iconHeights[j] == 0) {
                iconHeights[j] = fonts[fallbackFont(fontIndex)].getHeight();
                iconHeights[j] = iconHeights[j] + (iconHeights[j] >> 1);
            }
        } else if (j == 2) {
            // The fallback cell is square, the smaller screen side over twice cellsPerRow. For
            // example, 240 with 8 per row gives 15.
            int shortSide = screenWidth < screenHeight ? screenWidth : screenHeight;

            iconWidths[j] = (shortSide / (cellsPerRow << 1));

            iconHeights[j] = iconWidths[j];
        } else if (j == 7) {
            iconWidths[j] = fonts[fallbackFont(fontIndex)].stringWidth(texts[15][0]) + (padding << 1);

            iconHeights[j] = fonts[fallbackFont(fontIndex)].getHeight() + (padding << 1);

        } else if (j == 5) {
            iconHeights[j] = (fonts[mainFontSlot].getHeight() << 1);

        }

        switch (j) {
            case 0:
                if (iconImages[j] != null) {

                    buttonWidth = iconImages[j].getWidth() / 3;

                    buttonHeight = iconImages[j].getHeight();

                } else if (buttonHeight == 0) {

                    buttonHeight = fonts[fallbackFont(fontIndex)].getHeight();

                    buttonHeight = buttonHeight + (buttonHeight >> 1);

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

                    menuMinHeight = (fonts[mainFontSlot].getHeight() << 1);
                }
                break;
            case 7:

                if (iconImages[j] != null) {

                    headerButtonWidth = iconImages[j].getWidth() >> 1;

                    headerButtonHeight = iconImages[j].getHeight();

                } else {

                    headerButtonWidth = (fonts[fallbackFont(fontIndex)].stringWidth(texts[15][0])) + padding;

                    headerButtonHeight = (fonts[fallbackFont(fontIndex)].getHeight()) + padding;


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
                int widestLabel = 0;

                for (int l = 0; l < texts[10].length; l++) {

                    int itemWidth = fonts[mainFontSlot].stringWidth(texts[10][l]);

                    if (widestLabel < itemWidth) {

                        widestLabel = itemWidth;

                    }
                }
                int shortSide = screenWidth < screenHeight ? screenWidth : screenHeight;

                int maxSize = shortSide - (shortSide >> 2);

                if (widestLabel > maxSize) {

                    widestLabel = maxSize;

                }
                int halfDigit = fonts[mainFontSlot].stringWidth("0") >> 1;

                bulletWidth = widestLabel + (halfDigit << 1);

                bulletHeight = fonts[mainFontSlot].getHeight() + (halfDigit << 1);

                break;
        }
    }

    private static void loadLoadingImages() {

        progressBarImages = new Image[2];

        for (int i2 = 0; i2 < 2; i2++) {

            try {
                progressBarImages[i2] = GameData.loadImage("load" + (i2 == 0 ? "" : "2"));
            } catch (OutOfMemoryError ce) {
            }

            if (progressBarImages[i2] != null) {

                // Both loading images are taken to hold 3 frames across. When both load, the
                // second one's size wins. Only OutOfMemoryError is caught here.
                progressBarWidth = progressBarImages[i2].getWidth() / 3;
                progressBarHeight = progressBarImages[i2].getHeight();

            }

        }

    }

    private static void loadLock() {

        try {
            lockImage = GameData.loadImage("lock");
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
                    levelTileImages[i] = GameData.loadImage("l0_" + (i + 1));
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError error) {
                // When memory runs out, the whole tile array is dropped, not just the failed slot.
                levelTileImages = null;
                return;
            }

        }
    }

    // Menu art: the full-screen map, the top and bottom tiles when the map does not cover the
    // screen, and the logo.
    private static void loadMenuImages() {
        loadMap();
        loadLevelTiles();
        loadNlImage();
        // the stage pictures of the stage list (drawStageList) and its bought mark
        loadRecruitImages();
    }

    private static void loadMap() {


        try {
            try {
                mapImage = GameData.loadImage("map");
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
     * row by row, then one byte for minMoves. The record is therefore N*N+2 bytes long. For
     * example, N=5 needs 27 bytes.
     */
    private static void parseLevel(byte[] record) {
        int pos = 1;
        boardSize = levelRows = colsCount = record[0];

        grid = new int[levelRows][colsCount];

        exitCell = new int[2];

        cursorOrigin = new int[2];

        for (int i = 0; i < levelRows; i++) {
            for (int j = 0; j < colsCount; j++) {
                // the high bit marks the exit cell
                if ((record[pos] & 0x80) != 0) {

                    // This writes into the caller's array. loadLevel passes a fresh copy, so
                    // the bytes of its archive are not changed.
                    record[pos] &= 127;

                    // exitCell holds {column, row}. cursorOrigin's y is the row times tileSize. For
                    // example, row 3 with tileSize 16 gives 48.

                    exitCell[0] = j;
                    exitCell[1] = i;

                    cursorOrigin[0] = 0;
                    cursorOrigin[1] = i * tileSize;
                }
                grid[i][j] = record[pos++];
            }
        }

        minMoves = record[pos];
    }

    private static void loadFon() {

        // Loaded once. startLevel clears fonImage to force a fresh load on the next call.
        if (fonImage != null) {
            return;
        }

        try {
            try {
                try {
                    fonImage = GameData.loadImage("fon");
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
                nlImage = GameData.loadImage("nl");
            } catch (Exception ex) {
            }
        } catch (OutOfMemoryError error) {
        }
        if (nlImage != null) {
            nlImageHeight = nlImage.getHeight();
            // nlOffset is derived from cursorImageHeight, so loadSoft must run first for it to be
            // nonzero.
            nlOffset = toFixed(cursorImageHeight << 1);
        }
    }

    private static void loadFrameImages() {

        frameImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            try {
                try {
                    frameImages[i] = GameData.loadAlphaImage("/or_f" + i + ".png", "/or_f" + i + "_a.png");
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
        recoilY = toFixed(frameHeight);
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
        freeMemory();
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
                        recruitImages[index] = GameData.loadAlphaImage("/recrute" + index + ".png",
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
            scrollImage = GameData.loadImage("scroll");
        } catch (OutOfMemoryError error) {
        }
        if (scrollImage != null) {
            scrollWidth = scrollImage.getWidth();
            // The scroll image stacks 3 frames vertically.
            scrollFrameHeight = scrollImage.getHeight() / 3;
        }
        try {
            sliderImage = GameData.loadImage("begunok");
        } catch (OutOfMemoryError error) {
        }
        if (sliderImage != null) {
            sliderHeight = sliderImage.getHeight();
        }
    }

    private static void loadSoft() {

        try {
            try {
                cursorImage = GameData.loadAlphaImage("/soft0.png", "/soft0_a.png");
            } catch (Exception ex) {
            }
        } catch (OutOfMemoryError error) {
        }
        if (cursorImage != null) {
            // The soft-key strip holds one frame per label of texts[9]. The alternate image is
            // tried only after the primary loads.
            cursorFrameWidth = cursorImage.getWidth() / texts[9].length;
            cursorImageHeight = cursorImage.getHeight();
            try {
                cursorImagePressed = GameData.loadAlphaImage("/soft1.png", "/soft1_a.png");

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
                    frameBackgroundImage = GameData.loadImage(GameData.decode(frameNameCodes));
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


    // A group lists image ids, a negative entry separates the first part from the second.
    private static void loadImageGroup(int groupId, boolean first) {
        int loaded = 0;
        // A second-part pass keeps the array so that first-part images stay loaded.
        if (borderImages == null || first) {
            borderImages = new Image[imageCount];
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
            if (ids[n] < borderImages.length && borderImages[ids[n]] == null) {
                if (first) {
                    loadSpriteImage(ids[n]);
                } else {
                    loadSpriteQuietly(ids[n]);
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
        int count = (data = GameData.loader.load(GameData.decode(frameFileName), -1)).length / frameRecordSize;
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
        frameSourceX = new int[count];
        frameSourceY = new int[count];
        frameWidths = new int[count];
        frameHeights = new int[count];
        frameOffsetX = new int[count];
        frameOffsetY = new int[count];
        frameImageIndex = new int[count];
        for (int n = 0; n < count; n++) {
            frameSourceX[n] = data[pos++] & 0xff;
            if (wideFrameX) {
                frameSourceX[n] = (frameSourceX[n] << 8) + (data[pos++] & 0xff);
            }
            frameSourceY[n] = data[pos++] & 0xff;
            if (wideFrameY) {
                frameSourceY[n] = (frameSourceY[n] << 8) + (data[pos++] & 0xff);
            }
            frameWidths[n] = data[pos++] & 0xff;
            frameHeights[n] = data[pos++] & 0xff;
            if (wideFrameHeight) {
                frameHeights[n] = (frameHeights[n] << 8) + (data[pos++] & 0xff);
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
        texts = GameData.loader.loadStrings(GameData.decode(textFileName));
        workerTexts = GameData.loader.loadStrings("t_worker");
        helpTexts = GameData.loader.loadStrings("sov");
        // The worker and help texts are loaded even when the main texts fail.
        if (texts == null) {
            NET_Lizard.showError();
            quitRequested = true;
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
        loadingPercent = progressValue * 100 / progressTotal;
        loadingBarFill = progressValue * loadingBarWidth / progressTotal;
        NET_Lizard.canvas.refreshRender();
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

    private static void runSetupStep(int step) {

        switch (step) {
            case 0:
                loadRecord((byte) 0);
                return;
            case 1:
                {
                    if (!noSound && SoundPlayer.player == null) {
                        SoundPlayer.init(NET_Lizard.canvas);
                    }
                    // resumeState is read before setScreen and put back afterwards when it is
                    // above 1.
                    int savedState = resumeState;
                    // The total budget is 15 fixed steps and one per unlocked and help flag, plus 3
                    // per sprite, 5 per group entry and 2 per group.
                    loadingSteps = 15 + unlocked.length + helpSeen.length;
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
                cellsPerColumn = 3;
                cellsPerRow = compactLayout ? 2 : 3;
                return;
            case 3:
                softKeyX = new int[2];
                softKeyY = new int[2];
                // Landscape gives up a sixth of the height and portrait a quarter. For example,
                // 320 high portrait leaves 240, and 240 high landscape leaves 200.
                contentHeight = screenWidth > screenHeight ? screenHeight - screenHeight / 6 : screenHeight - screenHeight / 4;
                listHeight = getListHeight();
                return;
            case 4:
                createMenus();
                return;
            case 5:
                loadNlImage();
                return;
            case 6:
                layoutSelectionGrid();
                return;
            case 7:
                initGameScreen();
                break;
            default:
                break;
        }
    }

    // Sets the screen state; the state it replaces is kept in resumeState.
    private static void setScreen(byte state) {
        resumeState = screenState;
        screenState = state;
    }

    // Lays out the game screen: the cell size in px for each board, by index side - 1 (the 6-cell
    // board of the regular packs uses index 1), so that the board fits the screen width and the
    // content height of step 3.
    private static void initGameScreen() {
        tileSizes = new int[4];
        int side = screenWidth < contentHeight ? screenWidth : contentHeight;

        for (int i = 0; i < tileSizes.length; i++) {
            tileSizes[i] = side / (i == 1 ? 6 : i + 1);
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
        borderImages = null;
        resetLevelData();
        levelReady = false;
        loading = true;
        screenState = 5;
        showMessage(8, 0, screenHeight - progressBarHeight, screenWidth, progressBarHeight, texts[0][6]);
        // Eight advanceProgress calls follow. Group 7 is neither 1 nor 2, so loading it adds no
        // steps of its own.
        advanceProgress(1);
        loadImageGroup(7, true);
        advanceProgress(1);
        loadLevel(true);
        advanceProgress(1);
        loadLevelImages();
        advanceProgress(1);
        loadIconSet(1);
        advanceProgress(1);
        loadFon();
        advanceProgress(1);
        layoutBlocks(true);
        advanceProgress(1);
        updateBlockPositions();
        advanceProgress(1);
        // State 5 covers the load and state 7 the new level.
        screenState = 7;
        initLevelState();
        loading = false;
    }

    private static void updateGame() {
        // Nothing advances while suspended or while a menu is open.
        if (!suspended && !menuOpen) {
            tickCount++;
            // While an overlay shows, only its timer and animation run, and game logic is skipped.
            if (frozen) {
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
            // A press and a release count on one tick only.
            wasPressed = false;
            if (wasReleased) {
                wasReleased = false;
                pointerActive = false;
            }
            updateBlocks();

            checkSolved();
            if (cooldown > 0) {
                cooldown--;
            }
            if (moveCount > moveLimit) {
                moveCount = moveLimit;
            }
            // finishLevel fires once, on the tick the delay reaches zero.
            if (completeDelay > 0) {
                completeDelay--;
                if (completeDelay == 0) {
                    finishLevel();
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
        // Slot 0 of cellData is never used, and the loops start at 1.
        for (int n = 1; n < cellData.length; n++) {
            int[] block;
            // block[7] is the block's cell count. Blocks with none are skipped.
            if ((block = cellData[n])[7] != 0) {
                if (slidingBlock > 0 && slidingBlock == n) {
                    // When moveBlock reports true, the fling speed is zeroed at once.
                    if (moveBlock(n, block[4] + fromFixed(block[5]))) {
                        block[5] = 0;
                    }
                    // The speed decays by shiftRight(speed, 3) each tick and snaps to zero inside
                    // plus or minus deadZone, which ends the slide.
                    block[5] -= shiftRight(block[5], 3);
                    if (block[5] >= -deadZone && block[5] <= deadZone) {
                        block[5] = 0;
                        applyDrag(slidingBlock);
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
                            block[2] += shiftRight(targetX - block[2], easing);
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
                            block[3] += shiftRight(targetY - block[3], easing);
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
        wobbleY = GameData.sin(angle) * (tileSize >> 2) >> 16;
        // The cursor aims at the centre of its cell, in fixed point.
        int targetX = toFixed(cursorCol * tileSize + (tileSize >> 1));
        int targetY = toFixed(cursorRow * tileSize + (tileSize >> 1));
        if (smooth) {
            if (isClose(targetX, cursorX)) {
                cursorX = targetX;
            } else {
                cursorX += shiftRight(targetX - cursorX, easing);
            }
            if (!isClose(targetY, cursorY)) {
                cursorY += shiftRight(targetY - cursorY, easing);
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
            blinkTimer = -GameData.random(10, 20);
        }
    }

    private static void handlePointer() {
        if (!touchEnabled) {
            return;
        }
        if (frozen) {
            return;
        }
        if (gameMode == 1) {
            handleTileTap();
            return;
        }
        if (pressedIn(0, 0, screenWidth, screenHeight)) {
            lastPointerX = mouseX;
            lastPointerY = mouseY;
            int stopped;
            if ((stopped = slidingBlock) == 0) {
                stopped = selectedBlock;
            }
            // A new press stops whatever is sliding, or else the held block, before a new pick.
            applyDrag(stopped);
            slidingBlock = 0;
            onPointerPressed();
        }
        selectNearestBlock();
        if (selectedBlock == 0) {
            return;
        }
        int[] block = cellData[selectedBlock];
        if (inRect(0, 0, screenWidth, screenHeight)) {
            int dragX = mouseX - pressX;
            int dragY = mouseY - pressY;
            // block[6] selects the axis: 0 drags along x, anything else along y, measured from the
            // press point.
            moveBlock(selectedBlock, block[6] == 0 ? dragX : dragY);
        }
        if (wasReleased) {
            slidingBlock = selectedBlock;
            selectedBlock = 0;
            // The fling speed is the pointer's movement since the last tick along the block's
            // axis, stored in fixed point. For example, 6 px between ticks gives toFixed(6).
            block[5] = toFixed(block[6] == 0 ? mouseX - lastPointerX : mouseY - lastPointerY);
        }
        // This is updated every call, so the release speed above covers one tick of movement.
        lastPointerX = mouseX;
        lastPointerY = mouseY;
    }

    private static void handleTileTap() {
        int originX = boardX;
        int originY = boardY;
        for (int n = 1; n <= objectCount; n++) {
            int[] block = cellData[n];
            if (pressedIn(originX + fromFixed(block[2]), originY + fromFixed(block[3]), tileSize, tileSize)) {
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
    // A new press drops the old selection, so the pick below starts afresh.
    private static void onPointerPressed() {
        selectedBlock = 0;
    }

    private static void selectNearestBlock() {
        int maxSide;
        // The best distance starts at the square of the longer screen side.
        int bestDistance = (maxSide = screenWidth > screenHeight ? screenWidth : screenHeight) * maxSide;
        int size = tileSize;
        int bottom;
        if ((bottom = boardY + boardHeight) < screenHeight - getMenuButtonHeight()) {
            bottom = screenHeight - getMenuButtonHeight();
        }
        for (int n = 1; n <= objectCount; n++) {
            int[] block = cellData[n];
            int left = boardX + fromFixed(block[2]);
            int top = boardY + fromFixed(block[3]);
            // The hit area reaches one tile beyond the block on every side. It is cut at the board
            // bottom, or at the top of the bottom bar when that is lower.
            int areaHeight = block[11] + (size << 1);
            if (top - size + areaHeight > bottom) {
                areaHeight = bottom - (top - size);
            }
            if (pressedIn(left - size, top - size, block[10] + (size << 1), areaHeight)) {
                int cellX = left + (tileSize >> 1);
                int cellY = top + (tileSize >> 1);
                // Distance is measured to the centre of each cell of the block, stepping along its
                // axis.
                for (int cell = 0; cell < block[7]; cell++) {
                    int dx = GameData.abs(pressX - cellX);
                    int dy = GameData.abs(pressY - cellY);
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

    private static void updateLockSway() {
        blink += blinkStep;
        // The sway bounces between about -3 and 3.
        if (GameData.abs(blink) >= 3) {
            blinkStep = -blinkStep;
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
        wobbleX = GameData.sin(angleX) * amplitude >> 16;
        wobbleY = GameData.sin(angleY) * amplitude >> 16;
        blinkCounter++;
        // Out of every 32 ticks, the first three show blink frames 1, 2 and 1, and all other ticks
        // show 0.
        switch (blinkCounter & 0x1f) {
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
        int[] block = cellData[targetBlock];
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
            finishLevel();
        } else {
            block[2] += shiftRight(targetX - block[2], easing);
        }
        // Returning true keeps updateBlocks from moving the other blocks while the exit runs.
        return true;
    }

    private static void decayRecoilX() {
        if (recoilX != 0) {
            recoilX -= shiftRight(recoilX, 3);
            if (recoilX > -deadZone && recoilX < deadZone) {
                recoilX = 0;
            }
        }
    }

    private static void decayRecoilY(boolean updateIdle) {
        int moving = 0;
        // Only positive recoil decays, and shaking ends once none is left.
        if (recoilY > 0) {
            moving = 1;
            recoilY -= shiftRight(recoilY, 2);
            if (recoilY < deadZone && -recoilY > -deadZone) {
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
                idleTimer = GameData.random(6, 30);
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
            if (GameData.abs(bobOffset) >= 2) {
                bobStep = -bobStep;
            }
        }
    }

    public static void updateKeyRepeat() {
        for (int key = 0; key < 2; key++) {
            if (keyTimers[key] > 0) {
                keyTimers[key]--;
                // A delayed soft-key press fires when its timer reaches zero. It is dropped for
                // key 0 in state 2 or while the platform layer is busy.
                if (keyTimers[key] == 0 && (key != 0 || screenState != 2) && !Platform.isBusy()) {
                    softKeyArmed[key] = true;
                    // Key 0 posts -6 and key 1 posts -7.
                    pendingKey = key == 0 ? -6 : -7;
                    // a posted key, like a pressed one, is kept from a release until a frame handles it
                    frameReady = false;
                }
            }
        }
    }

    private static void showHelpIfNeeded() {
        if (showHelp) {
            altMode = screenState;
            screenState = 13;
            int boxHeight = screenHeight / 3;
            int boxWidth = screenWidth;
            int boxX = screenWidth - boxWidth >> 1;
            int boxY = screenHeight - boxHeight;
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
            showDialog(text, boxX, boxY, boxWidth, boxHeight, true, true, true, 128, false, true);
            runTextDialog();
            resumeTimer();
            helpImage = null;
            // After the dialog the state is always 2, whatever was saved in altMode.
            screenState = 2;
            helpSeen[helpIndex()] = true;
            showHelp = false;
            return;
        }
    }

    private static void updatePlayTime() {
        if (frozen) {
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
        timeMillis += elapsed;
    }

    // Starts the target block's slide out through the exit. Later calls while it runs change nothing.
    private static void startExit() {
        if (exiting) {
            return;
        }
        exiting = true;
        selectedBlock = 0;
        slidingBlock = 0;
        // a block taken with the keys is let go too, so the next level starts with the cursor free
        heldBlock = 0;
    }


    // The index of the help flag for the current mode: 0 for blocks, 1 for tiles.
    private static int helpIndex() {
        return gameMode == 0 ? 0 : 1;
    }

    // Time spent in the help box is not counted: the next tick takes a new baseline.
    private static void resumeTimer() {
        lastTimeMillis = 0L;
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
                    for (int row = 0; row < boardSize; row++) {
                        for (int col = 0; col < boardSize; col++) {
                            if (expected == grid[row][col]) {
                                correct++;
                            }
                            expected++;
                        }
                    }
                    // the empty cell counts as correct
                    correct++;
                    if (correct == boardSize * boardSize) {
                        finishLevel();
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
        menuInPlay = wrap;
        menuVisibleCount = countMenuItems(menuLevel);
        layoutMenu();
    }

    // Forgets pending keys and soft-key presses, so an earlier press cannot act on the next screen.
    private static void clearKeys() {
        pendingKey = 0;
        for (int key = 0; key < 2; key++) {
            keyTimers[key] = 0;
            softKeyArmed[key] = false;
        }
        wasPressed = false;
        wasReleased = false;
    }

    // Number of entries of menu node: column 2 of the node's row.
    private static int countMenuItems(byte node) {
        return menuItems[node][2];
    }

    private static void closeMenu() {

        menuItemHeight = 0;
        menuWidth = 0;
        menuItems = null;
        menuLabels = null;
        menuImage = null;
    }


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
        int percentX = halfWidth - (percentWidth >> 1);
        int messageY = barBottom + (screenHeight - barBottom >> 1);
        // runs once: the flag is cleared below, so later calls only repaint the bar and percentage
        if (loadingDone) {
            graphics.setColor(1216492);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            fonts[fallbackFont(textFontIndex)].drawString(graphics, loadingMessage, centerX, messageY, 3);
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
        drawButtonImpl(graphics, progressBarImages[1], progressBarWidth, progressBarHeight, centerX, barCenterY, loadingBarWidth, loadingBarHeight, true, 13340416, 31957);
        graphics.setClip(loadingBarX, loadingBarY, loadingBarFill, loadingBarHeight);
        drawButtonImpl(graphics, progressBarImages[0], progressBarWidth, progressBarHeight, centerX, barCenterY, loadingBarWidth, loadingBarHeight, true, 13340416, 31957);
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
    private static void resetPlayState() {
        pieceMoving = false;
        frameBudget = 0L;
        counterMode = 0;
        timeMillis = 0L;
        subFrame = 0;
        // the help shows when the stored helpSeen flag for the current mode is not set
        showHelp = !helpSeen[helpIndex()];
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
        // the undo history starts empty and is sized for the next board
        history = null;
        historyPos = 0;
        historyEnd = 0;
        lastMove[0] = lastMove[1] = lastMove[2] = 0;
    }

    // a soft key only acts on its second press; the first one arms it
    public static boolean confirmSoftKey(int keyCode) {
        int softKey = -1;
        switch (keyCode) {
            // key codes for the right soft key: the '#' and '6' number-pad codes
            case -7:
            case KEY_POUND:
            case KEY_NUM6:
                softKey = 1;
                break;
            // key codes for the left soft key: the '*' and '4' number-pad codes
            case -6:
            case KEY_STAR:
            case KEY_NUM4:
                softKey = 0;
                break;
            case -5:
            case KEY_NUM5:
                // mode 13 is the text screen, where fire and '5' act as the right soft key
                if (screenState == 13) {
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
            // the first press only starts a three-tick timer; updateKeyRepeat arms the key when it
            // runs out and posts it again
            keyTimers[softKey] = 3;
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
        // after an interruption (hideState 2) the music starts again from here
        if (hideState == 2) {
            hideState = 0;
            playingSound = -1;
        }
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
        resetPlayState();
        resetBoard(false);
        restartTimer();
    }

    private static boolean loadRecord(byte type) {
        boolean loaded = false;
        switch (type) {
            case 0:
                // a missing options record gets defaults that are written at once, so the next
                // start reads them; this path still returns false
                optionsRecordSize = computeOptionsRecordSize();
                if (!GameData.open("NLUNBLOCK2_opt", optionsRecordSize)) {
                    // no saved options yet: use the defaults and store them
                    if (vibrationSupported) {
                        vibrationOn = true;
                    } else {
                        vibrationOn = false;
                    }
                    gameMusicOn = false;
                    controlMode = 1;
                    soundVolume = SoundPlayer.defaultVolume;
                    alternateHelp = false;
                    // allocated only when missing, but every entry is reset to 1
                    if (itemValues == null) {
                        itemValues = new int[customPackCount];
                    }
                    for (int i = 0; i < customPackCount; i++) {
                        itemValues[i] = 1;
                    }
                    saveRecord((byte) 0);
                    break;
                }
                // the read order must stay the exact reverse of the write order in saveRecord; a
                // new field needs a matching place in both
                controlMode = GameData.readInt(1);
                alternateHelp = GameData.readBoolean();
                soundVolume = GameData.readInt(1);
                vibrationOn = GameData.readBoolean();
                gameMusicOn = GameData.readBoolean();
                colorScheme = GameData.readInt(1);
                // array lengths come from the arrays already in place, so they must be allocated
                // before loading
                helpSeen = GameData.readBooleans(helpSeen.length);
                unlockedCount = GameData.readInt(1);
                solvedCount = GameData.readInt(1);
                // ten score rows, matching the 9..0 loop in saveRecord
                for (int i = 0; i < 10; i++) {
                    levelScores[i] = GameData.readInts(levelScores[i].length);
                    levelSolved[i] = GameData.readBooleans(levelSolved[i].length);
                }
                bestScoreCount = GameData.readInt(1);
                unlocked = GameData.readBooleans(unlocked.length);
                for (int i = 0; i < customPackCount; i++) {
                    customScores[i] = GameData.readInts(customLevelCounts[i]);
                    customTimes[i] = GameData.readInts(customLevelCounts[i]);
                    customSolved[i] = GameData.readBooleans(customLevelCounts[i]);
                }
                itemValues = GameData.readInts(customPackCount);
                // the stages bought in the shop and the score spent on them
                stageBought = GameData.readBooleans(stageBought.length);
                scoreSpent = GameData.readInt(1);
                // the total over the level grids, as initStageSelectScreen sets it
                currentCount = computeTotalScore(false);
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
                    optionsRecordSize = computeOptionsRecordSize();
                    GameData.create(optionsRecordSize);
                    GameData.write(GameData.intToBytes(scoreSpent));
                    GameData.write(GameData.toBytes(stageBought));
                    GameData.write(GameData.toBytes(itemValues));
                    // the per-pack loop runs backwards and writes each pack's fields in reverse,
                    // mirroring the forward reads in loadRecord
                    for (int i = customPackCount - 1; i >= 0; i--) {
                        GameData.write(GameData.toBytes(customSolved[i]));
                        GameData.write(GameData.toBytes(customTimes[i]));
                        GameData.write(GameData.toBytes(customScores[i]));
                    }
                    GameData.write(GameData.toBytes(unlocked));
                    GameData.write(GameData.intToBytes(bestScoreCount));
                    for (int i = 9; i >= 0; i--) {
                        GameData.write(GameData.toBytes(levelSolved[i]));
                        GameData.write(GameData.toBytes(levelScores[i]));
                    }
                    GameData.write(GameData.intToBytes(solvedCount));
                    GameData.write(GameData.intToBytes(unlockedCount));
                    GameData.write(GameData.toBytes(helpSeen));
                    GameData.write(GameData.intToBytes(colorScheme));
                    GameData.write(GameData.toBytes(gameMusicOn));
                    GameData.write(GameData.toBytes(vibrationOn));
                    GameData.write(GameData.intToBytes(soundVolume));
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
                rotationMessageLines = GameData.loader.wrap(GameData.loader.get("rot_scr_err"), font, areaWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        // falls back to built-in text when the lookup fails or wraps to nothing
        if (rotationMessageLines == null || rotationMessageLines.length <= 0) {
            try {
                rotationMessageLines = GameData.loader.wrap("This screen orientation is not supported.  Please adjust your screen position to continue.",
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
        // the link item opens the address named by urlCode
        linkUrl = GameData.decode(urlCode);
        shareAvailable = Platform.isShareAvailable();
        bonusAvailable = Platform.isOfferAvailable();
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
                screenState = 1;
                // the menus block until closed; the play loop below only runs if one of them sets
                // running
                showMainMenu();
            } else if (pauseMenuActive) {
                screenState = 1;
                showPauseMenu();
            }
            screenState = 2;
            // hideNotify stops play by clearing running; the pause menu then shows
            if (pausedByHide && !mainMenuActive) {
                pausedByHide = false;
                pauseMenuActive = true;
                continue;
            }
            while (running) {
                // the platform overlay can take over; the game then goes back to the main menu
                // with keys cleared
                if (platformMenuEnabled && Platform.update(mainMenuActive)) {
                    clearKeys();
                    newBestCount = 0;
                    running = false;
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
                // the pointer events this tick sees; one that comes during the paint waits for the next tick
                boolean pressed = wasPressed;
                boolean released = wasReleased;
                handleAction();
                // the pause key (handleAction sets pauseMenuActive) and an incoming call
                // (hideNotify sets pausedByHide) open the pause menu
                if (pauseMenuActive || pausedByHide) {
                    pausedByHide = false;
                    pauseMenuActive = true;
                    pauseGame();
                }
                musicTicks++;
                updateMusic();
                if (resetNewBestCount) {
                    newBestCount = 0;
                    resetNewBestCount = false;
                }
                if (!running) {
                    break;
                }
                // input is still read while suspended, but updating and painting are skipped
                if (Platform.isSuspended()) {
                    continue;
                }
                updateGame();
                updateEnd = System.currentTimeMillis();
                updateTime = updateEnd - frameStart;
                NET_Lizard.canvas.refreshRender();
                // a pointer press or release counts for one tick only
                if (pressed) {
                    wasPressed = false;
                }
                if (released) {
                    wasReleased = false;
                }
                paintEnd = System.currentTimeMillis();
                paintTime = paintEnd - updateEnd;
                frameTime = paintEnd - frameStart;
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
                // keep a steady frame rate
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception e) {}
                    frameTime = frameDelay;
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
        int levelCount = packMode ? customLevelCounts[packIndex] : levelCounts[packIndex];
        if (solved) {
            resetPlayState();
            levelIndex++;
            // after the last level the index wraps to 0 and play returns to the pack or stage
            // menu; stage mode also moves to the next stage
            if (levelIndex >= levelCount) {
                levelIndex = 0;
                running = false;
                mainMenuActive = true;
                stopSound();
                if (packMode) {
                    showPackMenu();
                    return;
                }
                // the last stage stays the last
                if (packIndex < levelCounts.length - 1) {
                    packIndex++;
                }
                showStageMenu();
                return;
            }
            startLevel();
            return;
        }
        // a failed level is replayed with fresh state
        restartLevel();
    }

    private static void showPauseMenu() {
        pauseMenuActive = true;
        newBestCount = 0;
        clearKeys();
        menuAccepted = false;
        // slot 2 of an item holds the value it shows, e.g. volume 70 shows as 7; for vibration 0
        // means on
        pauseMenuItems[1][2] = soundOn ? soundVolume / 10 : 0;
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
        int fontHeight = fonts[fallbackFont(menuFontIndex)].getHeight();
        // touch layouts use the fixed item height and overlap items by an eighth of it; otherwise
        // items are 1.5 font heights with a quarter-height gap, e.g. font 16 gives 24 and 4
        int itemHeight = hasTouchLayout(0) ? menuItemHeight : fontHeight + (fontHeight >> 1);
        int itemSpacing = hasTouchLayout(0) ? -(menuItemHeight >> 3) : fontHeight >> 2;
        // layouts 0 and 1 always use the quarter-height gap
        if (layoutMode == 1 || layoutMode == 0) {
            itemSpacing = fontHeight >> 2;
        }
        int menuWidth;
        // the width stays between half and all of the screen, e.g. 60 + 2 * 10 = 80 on a 240-wide
        // screen becomes 120
        if ((menuWidth = optionTextWidth + (menuPadding << 1)) > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < screenWidth >> 1) {
            menuWidth = screenWidth >> 1;
        }
        int menuX = halfWidth - (menuWidth >> 1);
        int margin = menuMargin + 2;
        int menuHeight;
        int menuY;
        switch (layoutMode) {
            case 3:
                // layout 3 leaves no room for a soft key bar
                menuHeight = screenHeight - (margin << 1);
                menuY = halfHeight - (menuHeight >> 1);
                break;
            default:
                menuHeight = screenHeight - softKeyBarHeight - (margin << 1);
                menuY = halfHeight - (menuHeight >> 1);
                break;
        }
        setupMenu(pauseMenuItems, texts[2], menuX, menuY, menuWidth, menuHeight, itemHeight, itemSpacing, true);
        int repeat = 1;
        while (repeat != 0) {
            int selection = runMenu();
            repeat = 0;
            switch (selection) {
                case 3:
                    running = true;
                    restartLevel();
                    // continue skips the resume below and, with repeat already 0, ends the loop;
                    // every choice closes the menu after one selection
                    continue;
                case 4:
                    returnToMainMenu();
                    continue;
                case 5:
                    stopSound();
                    running = false;
                    quitRequested = true;
                    // quitting from the pause menu saves both records, progress first
                    saveRecord((byte) 1);
                    saveRecord((byte) 0);
                    disposeMenus();
                    continue;
                case 15:
                    // choice 15 shows the help again as play resumes
                    showHelp = true;
                    break;
                default:
                    break;
            }
            resumeGame();
        }
        hideMenu();
        pauseMenuActive = false;
        newBestCount = 0;
    }

    private static void startGame() {
        mainMenuActive = false;
        running = true;
        // menus are released before per-level state is cleared and the level is loaded
        disposeMenus();
        stopSound();
        resetPlayState();
        setupBoardSize();
        startLevel();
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
            NET_Lizard.canvas.refreshRender();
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
        mainMenuItems[8][2] = soundOn ? soundVolume / 10 : 0;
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
        int fontHeight = fonts[fallbackFont(menuFontIndex)].getHeight();
        int itemHeight = hasTouchLayout(0) ? menuItemHeight : fontHeight + (fontHeight >> 1);
        int itemSpacing = hasTouchLayout(0) ? -(menuItemHeight >> 3) : fontHeight >> 2;
        if (layoutMode == 1 || layoutMode == 0) {
            itemSpacing = fontHeight >> 2;
        }
        int menuWidth;
        if ((menuWidth = menuTextWidth + (menuPadding << 1)) > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < screenWidth >> 1) {
            menuWidth = screenWidth >> 1;
        }
        int menuX = halfWidth - (menuWidth >> 1);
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
        newBestCount = 0;
        clearKeys();
        menuAccepted = false;
        setupMenu(mainMenuItems, texts[1], menuX, menuY, menuWidth, menuHeight, itemHeight, itemSpacing, false);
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
                    running = false;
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
                    // the answered confirm goes back to the settings, as its "back" row does
                    openMenuNode(1);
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
                    running = false;
                    mainMenuActive = false;
                    continue;
            }
        }
    }

    // shows the credits or the help text until it is closed
    private static void showTextScreen(boolean credits) {
        creditsMode = credits;
        byte previousMode = screenState;
        screenState = 13;
        int width = screenWidth;
        int top;
        // the text area starts at least one menu item height from the top
        if ((top = GameData.fonts[menuFontIndex].getHeight()) < menuItemHeight) {
            top = menuItemHeight;
        }
        int height = screenHeight - top - getMenuButtonHeight();
        // the footer height is passed doubled to lineStep
        textLineStep = lineStep(getMenuButtonHeight() << 1);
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
        showDialog(textName, 0, top, width, height, true, false, true, 256, true, false);
        runTextDialog();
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
        leaveDialog();
        drawingToBuffer = false;
        // the buffer is thrown away and recreated, so the text screen's contents do not carry over
        screenBuffer = null;
        prepareBuffer();
        screenState = previousMode;
        creditsMode = false;
    }

    /**
     * first start-up step: screen size and fonts, what the device offers (alpha for the fades, a
     * pointer for the swipes), and the arrays the records and the per-level state fill later
     */
    private final void initialize() {
        initScreenSize();
        // the menu and text fonts; the texts are measured with them while loading
        loadFonts();
        fadeEnabled = supportsAlpha();
        swipeEnabled = supportsPointer();
        // eased values snap within the same distance the swipes use
        snapDistance = deadZone;
        // one "help seen" flag per play mode: packs, mode 1 and the custom packs
        if (helpSeen == null) {
            helpSeen = new boolean[3];
        }
        linkVisited = new boolean[3];
        lastMove = new int[3];
    }

    /**
     * the loading phase: core data, texts, tables and the splash between fades (loadSplash, which
     * also reads the saved options), then the "Enable sound?" question; a failed load asks run()
     * to stop
     */
    private final void loadResources() {
        loadLoadingImages();
        loadScrollImages();
        loadSplash();
        if (quitRequested) {
            return;
        }
        // the staged set-up (runSetupStep 0..7) runs under the loading screen, whose bar and
        // percentage follow the splash progress
        loading = true;
        showMessage(1, 0, screenHeight - getMenuButtonHeight(), screenWidth, getMenuButtonHeight(), texts[0][6]);
        runSplashProgress();
        loading = false;
        runSoundQuestion();
    }

    // collects what released images and buffers leave behind
    private static void freeMemory() {
        System.gc();
    }

    /**
     * picks the screen layout once the fonts and soft keys are known: 0 small, 1 medium, 2 large
     * portrait, 3 landscape; sets the margins and bar heights the menus are placed with
     */
    private static int computeLayout() {
        int fontHeight = fonts[fallbackFont(menuFontIndex)].getHeight();
        if (screenWidth > screenHeight) {
            layoutMode = 3;
        } else if (screenWidth < 176) {
            layoutMode = 0;
        } else if (screenWidth < 240) {
            layoutMode = 1;
        } else {
            layoutMode = 2;
        }
        // as getMenuButtonHeight, but with the menu font: at start-up only that font is loaded
        softKeyBarHeight = cursorImage != null ? cursorImageHeight : fontHeight + (padding << 1);
        menuMargin = fontHeight >> 1;
        titleMargin = fontHeight >> 2;
        titleHeight = fontHeight;
        return layoutMode;
    }

    // the size the layout was made for: the screen as initialize measured it
    private static int logicalWidth() {
        return screenWidth;
    }

    private static int logicalHeight() {
        return screenHeight;
    }

    // the step of approach: the distance divided by 2^divisor, rounded away from 0 so it never stalls
    private static int fraction(int distance, int divisor) {
        int step = shiftRight(distance, divisor);
        if (step == 0) {
            return distance > 0 ? 1 : (distance < 0 ? -1 : 0);
        }
        return step;
    }

    // whether menu rows use the configured touch row height (a pointer device with one set)
    private static boolean hasTouchLayout(int menu) {
        return swipeEnabled && menuItemHeight > 0;
    }

    // height of the title logo above the main menu
    private static int logoHeight() {
        return titleImages[0] != null ? titleImages[0].getHeight() : logoHeight;
    }

    // ---- menus (the node tables: see setupMenu) ----

    // the menu tables: nodeTree is the main menu, altNodeTree the pause menu
    private static void createMenus() {
        mainMenuItems = nodeTree;
        pauseMenuItems = altNodeTree;
    }

    /**
     * starts a table menu at its root node; the list is placed in x, y, width, height with rows of
     * rowHeight and spacing apart. inPlay marks the pause menu, which the option toggles and the
     * back key tell apart from the main menu.
     */
    private static void setupMenu(int[][] items, String[] labels, int x, int y, int width, int height, int rowHeight, int spacing, boolean inPlay) {
        menuTable = items;
        menuStrings = labels;
        listX = x;
        listHalfWidth = width >> 1;
        listAreaTop = y;
        listAreaHeight = height;
        itemHeight = rowHeight;
        itemSpacing = spacing;
        menuInPlay = inPlay;
        // toggleMenuOption reads easyMode as "main menu" and hasOverlay/busy as "pause menu"
        easyMode = !inPlay;
        hasOverlay = inPlay;
        busy = inPlay;
        currentNode = 0;
        menuItemIndex = menuTable[0][3];
        computeMenuLayout();
    }

    /**
     * runs the current menu until an action row is chosen and returns its id. Up/down move the
     * cursor (wrapping), left/right and fire change an option row, fire on a link opens its node;
     * back follows the node's own back link, and at the root of the pause menu returns -1 (resume).
     * Soft keys and fire go through confirmSoftKey; taps arrive as keys from drawMenuRow.
     */
    private static int runMenu() {
        // menus paint as screen state 1, also after a level select or text screen opened from one
        screenState = 1;
        pendingKey = 0;
        while (true) {
            musicTicks++;
            updateMusic();
            updateKeyRepeat();
            NET_Lizard.canvas.refreshRender();
            int key = pendingKey;
            int count = menuTable[currentNode][2];
            switch (key) {
                case -1:
                case KEY_NUM2:
                    menuItemIndex = menuItemIndex > 0 ? menuItemIndex - 1 : count - 1;
                    scrollMenu();
                    break;
                case -2:
                case KEY_NUM8:
                    menuItemIndex = menuItemIndex < count - 1 ? menuItemIndex + 1 : 0;
                    scrollMenu();
                    break;
                case -3:
                case KEY_NUM4:
                case -4:
                case KEY_NUM6:
                    if (isOptionItem(menuItemIndex)) {
                        changeOption(key == -4 || key == KEY_NUM6, key);
                    }
                    break;
                case -6:
                case -5:
                case KEY_STAR:
                case KEY_NUM5: {
                    if (!confirmSoftKey(key)) {
                        break;
                    }
                    int id = menuTable[currentNode][menuItemIndex + 4];
                    switch (menuTable[id][0]) {
                        case 1:
                            menuTable[currentNode][3] = menuItemIndex;
                            menuAccepted = true;
                            pendingKey = 0;
                            return id;
                        case 2:
                            changeOption(true, KEY_NUM5);
                            break;
                        case 3:
                            openMenuNode(menuTable[id][2]);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case -7:
                case KEY_POUND: {
                    if (!confirmSoftKey(key)) {
                        break;
                    }
                    if (currentNode == 0) {
                        if (menuInPlay) {
                            pendingKey = 0;
                            return -1;
                        }
                        break;
                    }
                    // the back link is the last link row of the node; a node without one goes
                    // back to the root
                    int target = 0;
                    for (int i = 4; i < 4 + menuTable[currentNode][2]; i++) {
                        int id = menuTable[currentNode][i];
                        if (menuTable[id][0] == 3 && menuTable[id][2] != currentNode) {
                            target = menuTable[id][2];
                        }
                    }
                    openMenuNode(target);
                    break;
                }
                default:
                    break;
            }
            pendingKey = 0;
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {}
        }
    }

    // opens a menu node at the row it last had selected
    private static void openMenuNode(int node) {
        menuTable[currentNode][3] = menuItemIndex;
        currentNode = node;
        menuItemIndex = menuTable[node][3];
        computeMenuLayout();
    }

    // keeps the selected row inside the visible rows
    private static void scrollMenu() {
        if (menuItemIndex < listScroll) {
            listScroll = menuItemIndex;
        } else if (menuItemIndex >= listScroll + visibleCount) {
            listScroll = menuItemIndex - visibleCount + 1;
        }
    }

    /**
     * steps the option row under the cursor (toggleMenuOption sets volume, sound, vibration and
     * game music), writes the new state back to the setting the row shows, and saves the options
     */
    private static void changeOption(boolean forward, int keyCode) {
        int id = menuTable[currentNode][menuItemIndex + 4];
        toggleMenuOption(forward, keyCode);
        int state = menuTable[id][2];
        if (menuTable == mainMenuItems) {
            switch (id) {
                case 32:
                    colorScheme = state;
                    break;
                case 37:
                    // 0 shows the alternate help text
                    alternateHelp = state == 0;
                    break;
                default:
                    break;
            }
        } else {
            switch (id) {
                case 20:
                    colorScheme = state;
                    break;
                case 21:
                    controlMode = state;
                    break;
                default:
                    break;
            }
        }
        saveRecord((byte) 0);
    }

    // closes the current menu: its keys and the flags the option toggles read
    private static void hideMenu() {
        clearKeys();
        easyMode = false;
        hasOverlay = false;
        busy = false;
    }

    // drops the menu table and labels before play or quit
    private static void disposeMenus() {
        menuTable = null;
        menuStrings = null;
        freeMemory();
    }

    // draws the title of the current node and its visible rows (drawMenuRow)
    private static void drawMenuItems(Graphics graphics) {
        if (menuTable == null) {
            return;
        }
        int menuFont = fallbackFont(menuFontIndex);
        if (menuTitleId >= 0) {
            fonts[menuFont].drawString(graphics, menuStrings[menuTitleId], listX + listHalfWidth, listTop - titleMargin, 33);
        }
        int rowY = listTop;
        for (int i = 0; i < visibleCount; i++) {
            int slot = listScroll + i;
            if (slot >= menuTable[currentNode][2]) {
                break;
            }
            drawMenuRow(graphics, listX, rowY, listHalfWidth << 1, slot, slot == menuItemIndex);
            rowY += itemHeight + itemSpacing;
        }
    }

    // labels that follow the platform: the link item shows the platform's own text, and once the
    // bonus is claimed the root offers item 31 in place of the offer item 15
    private static void updateMenuTexts() {
        if (extraLinkText != null) {
            texts[1][40] = extraLinkText;
        }
        if (bonusClaimed) {
            int[] anchors = {15};
            mainMenuItems[0] = removeMenuItem(insertMenuItem(mainMenuItems[0], 31, anchors), 15);
        }
    }

    // ---- level select paths ----

    /**
     * the level grid of custom pack packIndex in packMode (items 34-36, and after a pack's last
     * level); the path is runLevelFlow: level select, then startGame for a free level, or back to
     * the menu
     */
    private static void showPackMenu() {
        randomLevel = false;
        runLevelFlow();
    }

    /**
     * stage play (item 20, and after a stage's last level): the pack list with its locks, then the
     * level grid (runPackFlow: runPackSelect, runLevelFlow); leaving the pack list opens the stage
     * list and shop (runPackOptions)
     */
    private static void showStageMenu() {
        randomLevel = false;
        runPackFlow();
    }

    /**
     * the stage list (runStageSelect): a stage not bought yet opens the shop (runShop, paid from
     * the total score); each stage bought unlocks the next pack of the pack list
     */
    private static void runPackOptions() {
        loadMenuScreen();
        runStageSelect();
        // the cancel exit leaves autoScroll set
        if (!autoScroll && !stageBought[selectedStageIndex()]) {
            runShop();
        }
    }

    /**
     * pause item 4, the "yes" of "back to the main menu?": play stops, the progress is kept, and
     * run() shows the main menu
     */
    private static void returnToMainMenu() {
        stopSound();
        running = false;
        saveRecord((byte) 0);
        mainMenuActive = true;
    }

    // ---- records ----

    // byte size of the options record, in the order saveRecord writes it
    private static int computeOptionsRecordSize() {
        // controlMode, volume, colorScheme, unlockedCount, solvedCount, bestScoreCount as ints and
        // alternateHelp, vibrationOn, gameMusicOn as booleans
        int size = 6 * 4 + 3 + helpSeen.length + unlocked.length + (customPackCount << 2);
        // the bought stages and scoreSpent
        size += stageBought.length + 4;
        for (int i = 0; i < 10; i++) {
            size += (levelScores[i].length << 2) + levelSolved[i].length;
        }
        for (int i = 0; i < customPackCount; i++) {
            size += 9 * customLevelCounts[i];
        }
        return size;
    }

    // the progress record holds counterMode alone
    private static int computeProgressRecordSize() {
        return 4;
    }

    // true when the options record is there (loadSplash has read it or stored the defaults)
    private static boolean hasSavedSettings() {
        return GameData.exists("NLUNBLOCK2_opt");
    }

    // puts the loaded options into effect: the volume and the level locks
    private static void applySettings() {
        applyVolume(soundVolume, false);
        updateFirstLocked();
    }

    // reset progress (item 22): the custom packs' moves, times and solved flags, and their locks
    private static void clearProgress() {
        for (int i = 0; i < customPackCount; i++) {
            customScores[i] = new int[customLevelCounts[i]];
            customTimes[i] = new int[customLevelCounts[i]];
            customSolved[i] = new boolean[customLevelCounts[i]];
            itemValues[i] = 1;
        }
        counterMode = 0;
    }

    // the stage scores and solved flags and their counts
    private static void clearScores() {
        for (int i = 0; i < 10; i++) {
            levelScores[i] = new int[levelScores[i].length];
            levelSolved[i] = new boolean[levelSolved[i].length];
        }
        bestScoreCount = 0;
        solvedCount = 0;
    }

    // the stage unlocks: only the first stage stays open, and the score spent on them comes back
    private static void clearStages() {
        clearCompleted();
        unlockedCount = 0;
        firstLockedIndex = 1;
        for (int i = 0; i < stageBought.length; i++) {
            stageBought[i] = false;
        }
        scoreSpent = 0;
        currentCount = computeTotalScore(false);
        saveRecord((byte) 0);
    }

    // ---- sound ----

    /**
     * finds the sounds and makes their players: effects "/s0", "/s1", ... take indices
     * 0..soundCount-1, the menu track ("/mm0" or "/mm") index soundCount, and the game tracks
     * "/0", "/1", ... indices firstTrack..lastTrack; each in the first format found
     */
    private static void loadSounds() {
        detectMusic();
        soundCount = countSoundFiles("/s");
        gameMusicAvailable = gameTrackCount > 0;
        firstTrack = soundCount + 1;
        lastTrack = soundCount + gameTrackCount;
        String[] names = new String[lastTrack + 1];
        for (int i = 0; i < soundCount; i++) {
            names[i] = soundFile(new StringBuffer().append("/s").append(i).toString());
        }
        names[soundCount] = soundFile(hasMenuMusic ? "/mm0" : "/mm");
        for (int i = 0; i < gameTrackCount; i++) {
            names[firstTrack + i] = soundFile(new StringBuffer().append("/").append(i).toString());
        }
        SoundPlayer.names = names;
        SoundPlayer.createPlayers();
        if (SoundPlayer.player == null) {
            SoundPlayer.init(NET_Lizard.instance);
        }
        SoundPlayer.setVolume(soundVolume);
    }

    // the resource name of a sound in the first format present, as countSoundFiles looks for them
    private static String soundFile(String base) {
        String[] formats = {".mid", ".amr", ".mp3", ".wav"};
        for (int i = 0; i < formats.length; i++) {
            String name = new StringBuffer().append(base).append(formats[i]).toString();
            if (GameData.loader.getSize(name) > 0) {
                return name;
            }
        }
        return new StringBuffer().append(base).append(".mid").toString();
    }

    /** the sound index playing looped (music), or -1 */
    private static int playingSound = -1;

    // plays sound index once (an effect, over the music), or looped for music, while sound is on
    private static void playSound(int index, boolean loop) {
        if (!soundOn) {
            return;
        }
        SoundPlayer.play(index, loop);
        if (loop) {
            playingSound = index;
        }
    }

    // the menu track, looped; left alone while it already plays
    private static void playMenuMusic() {
        if (playingSound != soundCount) {
            playMusic();
        }
    }

    // the level's game track currentTrack, looped; left alone while it already plays
    private static void playGameMusic() {
        if (hidden || hideState != 0) {
            return;
        }
        if (currentTrack < firstTrack || currentTrack > lastTrack) {
            currentTrack = GameData.random(firstTrack, lastTrack);
        }
        if (playingSound != currentTrack) {
            playSound(currentTrack, true);
        }
    }

    // ---- platform items ----

    // item 27: the platform's own menu
    private static void openPlatformMenu() {
        Platform.openMenu();
        clearKeys();
    }

    // items 15 and 38: the platform's offer page; an offer the platform grants is claimed there
    // and the menu follows
    private static void showOffer() {
        Platform.showOffer();
        clearKeys();
        claimOffer();
        updateMenuTexts();
    }

    // items 31 and 39: claims the offer's bonus when the platform grants it; the platform grants
    // it once, and a claimed bonus stays claimed
    private static void claimOffer() {
        if (Platform.claimOffer()) {
            bonusClaimed = true;
        }
    }

    // before NET_Lizard.quit: the players are released
    private static void shutdown() {
        releaseSound();
    }

    // puts the level back to its start layout: the level is read again from its pack
    private static void resetBoard(boolean resetPositions) {
        loadLevel(resetPositions);
    }

    // the level timer starts again from 0
    private static void restartTimer() {
        timeMillis = 0L;
        resumeTimer();
    }


    // Shows the splash logo while a progress value climbs to a quarter of the screen width.
    private void runSplashProgress() {
        progressValue = 0;
        splashFrame = 0;
        splashTarget = screenWidth >> 2;
        // The target is reached in about 40 steps of fixed-point progress. For example, a 240-wide
        // screen gives a target of 60.
        splashStep = toFixed(splashTarget) / 40;

        try {
            logoImage = GameData.createImage(GameData.decode(splashData));
        } catch (Exception ignored) {
        }

        long last = System.currentTimeMillis();
        long now = last;

        while (fromFixed(progressValue) < splashTarget) {
            runSetupStep(splashFrame);
            refreshRender();

            try {
                Thread.sleep(7);
            } catch (Exception ignored) {
            }

            progressValue += splashStep;
            splashFrame++;
            loadingPercent = Math.min(100, fromFixed(progressValue) * 100 / splashTarget);
            loadingBarFill = loadingPercent * loadingBarWidth / 100;

            now = System.currentTimeMillis();
            // Tops each frame up to about 100 ms, so the splash lasts roughly four seconds.
            if (now - last < 100) {
                try {
                    Thread.sleep(100 - (now - last));
                } catch (Exception ignored) {
                }
            }
            last = System.currentTimeMillis();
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
                    inertia -= shiftRight(inertia, 2);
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
                gridPage += slideDirection;
                clampScroll();
            }
        }

        int step = cell << 1;
        if (GameData.abs(dragDelta) >= cell) {
            // Dragging left (a negative delta) moves to the next page.
            slideDirection = (dragDelta < 0) ? 1 : -1;

            if (gridPage + slideDirection >= 0 && gridPage + slideDirection < gridPageCount) {
                // Slide speed follows the finger's movement since the last frame, but never less
                // than two cells per frame.
                slideSpeed = GameData.abs(mouseX - lastX);
                if (slideSpeed < step) {
                    slideSpeed = step;
                }
                slideProgress = GameData.abs(dragDelta);
                dragDelta = 0;
            } else if (handled) {
                // At the first or last page, an arrow press gives edge feedback instead of
                // sliding.
                vibrateEdge = true;
            }
        }

        lastX = mouseX;
    }

    private static void loadLevelSelectScreen() {
        // State 5 and the loading flag cover the whole load. Each step advances the progress bar
        // once.
        loading = true;
        screenState = 5;

        showMessage(6, 0, screenHeight - footerHeight, screenWidth, footerHeight, texts[0][6]);
        advanceProgress(1);

        loadImageGroup(8, true);
        advanceProgress(1);

        loadIconSet(8);
        advanceProgress(1);

        loadBackground(packMode ? 3 : 0);
        advanceProgress(1);

        loadFonts();
        advanceProgress(1);

        loadSoft();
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
        if (index == fontIndex || index == smallFontSlot) {
            if (fonts[index] == null) {
                index = mainFontSlot;
            }
        }
        return index;
    }

    private static void updateFirstLocked() {
        int i = 0;
        while (i < stageBought.length && stageBought[i]) i++;
        // Stores one past the first entry not yet bought. For example, {true, true, false} gives 3,
        // and all bought gives length + 1.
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
        // custom packs (packMode) are always 6x6
        if (!packMode && isSpecialPack(packIndex)) {
            gameMode = 1;
            // Pack 8 uses a 4x4 board and other special packs 3x3; both always start at level 0.
            // Regular packs use 6.
            boardSize = packIndex == 8 ? 4 : 3;
            sizeIndex = boardSize - 1;
            levelIndex = 0;
        } else {
            gameMode = 0;
            boardSize = 6;
            sizeIndex = 1;
        }
        tileSize = tileSizes[sizeIndex];
    }

    public final void showNotify() {
        hidden = false;
        // Interrupt state 1 moves to 2 when the canvas becomes visible again.
        if (hideState == 1) {
            hideState++;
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
        playingSound = -1;
    }

    private static void playMusic() {
        if (hidden || hideState != 0) {
            return;
        }
        playSound(soundCount, true);
    }

    private static void releaseSound() {
        SoundPlayer.release();
    }

    private static void startStreamSound() {
        if (hidden || hideState != 0 || soundBlocked) {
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
                SoundPlayer.play(currentTrack);
            }
        }
    }

    private static void playEffectIfAny(int index) {
        if (index >= 0) {
            playEffect(index);
        }
    }

    private static void runLevelFlow() {
        if (randomLevel) {
            int min, max;

            if (packMode) {
                // A random level comes from the upper half of the pack. For example, 30 levels
                // gives the range 15..29.
                min = customLevelCounts[packIndex] >> 1;
                max = customLevelCounts[packIndex] - 1;
            } else {
                int count = regularPacks.length;
                packIndex = regularPacks[GameData.random(0, count - 1)];
                min = levelCounts[packIndex] >> 1;
                max = levelCounts[packIndex] - 1;
            }

            levelIndex = GameData.random(min, max);
            startGame();
            return;
        }

        backPressed = false;
        // Special packs skip level selection.
        if (!packMode && isSpecialPack(packIndex)) {
            startGame();
            return;
        }

        // the level-select screen is loaded first; it leaves screenState at 8 (the level grid)
        loadLevelSelectScreen();
        runLevelSelect();

        // Back returns to the menu that opened the level select (the main menu's pack list or
        // stage item); run() shows it again, so nothing here calls back into the menu.
        if (backPressed) {
            return;
        } else if (packMenuRequested) {
            runPackFlow();
        } else {
            // Example: page 2 with 12 levels per page and selection 3 gives level 27.
            levelIndex = pageRow + pageCellCount * gridPage;
            startGame();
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

        loadImageGroup(6, false);
        loadIconSet(6);

        int count = texts[idx].length;
        String text = "";
        for (int i = 0; i < count; i++) {
            // Lines are joined with CRLF.
            text += ((i == 0) ? "" : "\r\n") + texts[idx][i];
        }

        // The inner padding is the width of "0" on each side.
        textPad = fonts[mainFontIndex].stringWidth("0");
        panelWidth = screenWidth - padding;
        textWidth = panelWidth - (textPad << 1);
        isCentered = true;

        loadText(text, false);
        layoutLines();

        panelInnerHeight = totalHeight;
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
                    case KEY_NUM5:
                        screenState = 0;
                        if (confirmMode) {
                            // Key -7 answers no; -6, -5 and KEY_NUM5 answer yes.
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
        // Cancelling the stage list returns to the main menu.
        if (!autoScroll) {
            runPackFlow();
        }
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
                history = new int[100][levelRows][colsCount];
            }
            for (int i = 0; i < levelRows; i++) {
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
            for (int i = 0; i < levelRows; i++) {
                System.arraycopy(history[historyPos][i], 0, grid[i], 0, grid[i].length);
            }
        }

        // Clearing the last move makes the next move always count and push a snapshot.
        lastMove[0] = lastMove[1] = lastMove[2] = 0;
        layoutBlocks(false);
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
                inertia -= shiftRight(inertia, 2);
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
                stagePage += slideDirection;
            }
        }

        int step = cell << 1;
        if (GameData.abs(dragDelta) >= cell) {
            slideDirection = (dragDelta < 0) ? 1 : -1;

            // Works like the page swipe but changes stagePage, has no arrow areas and no clamp.
            if (stagePage + slideDirection >= 0 && stagePage + slideDirection < stagePageCount) {
                slideSpeed = GameData.abs(mouseX - lastX);
                if (slideSpeed < step) {
                    slideSpeed = step;
                }
                slideProgress = GameData.abs(dragDelta);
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

        releaseFonts();

        loading = true;
        screenState = 5;

        showMessage(9, 0, screenHeight - footerHeight, screenWidth, footerHeight, texts[0][6]);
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

        loadIconSet(9);
        advanceProgress(1);

        loadCufru();
        advanceProgress(1);

        loadSoft();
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
                mouseY = 0;
            }

            try {
                int maxH = screenHeight - 1;
                if (maxH > 0 && mouseY > maxH) {
                    scrollOffset -= mouseY - maxH;
                    mouseY = maxH;
                }
            } catch (Exception ignored) {
            }

            if (down) {
                pointerActive = true;
                // a new gesture may give its knock feedback again
                feedbackGiven = false;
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
            cursorCol += dx;
            cursorRow += dy;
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

            if (vibrationOn) {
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

        if (menuItemIndex >= visibleCount) {
            // Scrolls just far enough that the selected row is the last visible one.
            listScroll = menuItemIndex - visibleCount + 1;
        }

        if (count > visibleCount) {
            menuScrollable = true;
            return;
        }
        menuScrollable = false;
    }

    private static void drawMenuRow(Graphics g, int startX, int rowY, int width, int slot, boolean selected) {
        int n = resolveItemText(slot);
        // entries outside the table give a negative id and draw no text
        String text = n >= 0 ? menuStrings[n] : "";

        int pad = padding;
        int maxTextW = screenWidth - (pad << 1);
        int textW = fonts[menuFontIndex].stringWidth(text);
        // The row width is capped so the button fits the screen minus padding on both sides.
        if (textW > maxTextW) {
            textW = maxTextW;
        }

        rowWidth = textW + (pad << 1);

        int cx = listX + listHalfWidth;
        int cy = rowY + (itemHeight >> 1);
        drawButton(g, cx, cy, rowWidth, itemHeight, selected);

        if (n >= 0) {
            GameData.drawTextBox(g, fonts[menuFontIndex], text, pad, rowY, screenWidth - (pad << 1), itemHeight, selected, listX + listHalfWidth, rowY + (itemHeight >> 1), 3);
        }

        rowCenterX = listX + listHalfWidth;
        if (pressedIn(startX, rowY, width, itemHeight)) {
            menuItemIndex = slot;
        }

        if (wasTapped(startX, rowY, width, itemHeight)) {
            if (isOptionItem(menuItemIndex)) {
                // right half of an option row steps forward
                if (pressX >= listX + listHalfWidth) {
                    pendingKey = KEY_NUM6;
                    vibrateMedium = true;
                    return;
                }
                pendingKey = reverseOnTap ? KEY_NUM4 : KEY_NUM6;
                vibrateMedium = true;
            } else {
                // Other rows act as the select key.
                pendingKey = KEY_NUM5;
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
            return -n;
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

    // each press or drag marks play as touch-driven, so help and menus show the touch variants
    private static void onPointerUpdate() {
        touchEnabled = true;
    }

    // what a new screenState keeps: the end state (10) keeps the loaded menu for the way back
    private static void handleStateChange() {
        if (screenState == 10) {
            savedState = screenState;
        }
    }

    // ---- the paint path ----

    /**
     * Canvas paint: the rotation warning while the screen is held the wrong way round, else the
     * loading screen while loading, else the screen of the current screenState.
     */
    protected final void paint(Graphics graphics) {
        // the warning needs the text font, so it waits until the fonts are loaded
        if (fonts != null && fonts[textFontIndex] != null && drawRotationWarning(graphics, 0, fonts[textFontIndex])) {
            return;
        }
        if (loading) {
            drawLoadingScreen(graphics);
            return;
        }
        paintCurrent(graphics);
    }

    /**
     * Paints the screen that screenState names. Dialogs call it with screenState set to the screen
     * under them. States with no screen of their own (0, 10, 14, 15) paint nothing.
     */
    private static void paintCurrent(Graphics graphics) {
        switch (screenState) {
            case 1:
                drawMainMenuScreen(graphics);
                break;
            // 7 is a level laid out but not yet started
            case 2:
            case 7:
                drawGameScreen(graphics);
                break;
            case 3:
                drawTextScreen(graphics);
                break;
            // the title picture, on the same backdrop as the sound question
            case 4:
                fillPanel(graphics, 0, 0, screenWidth, screenHeight, 2864871);
                break;
            // a progress message outside loading (the result dialog's reload)
            case 5:
                drawBanner(graphics, loadingMessage);
                break;
            case 6:
                drawResults(graphics);
                break;
            case 8:
                drawLevelSelectScreen(graphics);
                break;
            case 9:
                drawStageSelectScreen(graphics);
                break;
            case 12:
                drawList(graphics);
                break;
            case 13:
                drawText(graphics);
                break;
            case 16:
                drawTitleScreen(graphics);
                break;
            // the pack map of runPackSelect
            case 11:
                drawBackground(graphics);
                drawPackMap(graphics);
                drawSoftKeys(graphics, 0, 2);
                break;
            // the shop page of runShop
            case 17:
                drawShopScreen(graphics);
                break;
            default:
                break;
        }
    }
}
