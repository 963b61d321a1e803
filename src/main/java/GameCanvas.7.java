import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable
{
    public static int gameState;
    public static boolean active;
    public static boolean visible;
    public static boolean ready;
    public static boolean enabled;
    public static byte fontIndex;
    public static byte defaultPalette;
    public static byte menuFontIndex;
    public static int levelIndex;
    public static int stageIndex;
    public static int worldIndex;
    public static int[][] grid;
    public static boolean initialized;
    public static boolean loaded;
    public static boolean[][] cellFlags;
    public static final int[] baseColumns;
    public static final int[] valueTable;
    public static int gameMode;
    public static int phase;
    public static int[] levelCounts;
    public static int[] itemCounts;
    public static int lastTickY;
    public static int totalScore;
    public static boolean finished;
    public static int rowCount;
    public static int cursorY;
    public static int[][] tileTable;
    public static int[][] savedTable;
    public static int[] scoreTable;
    public static int columnCount;
    public static int arrowHeight;
    public static int sideMargin;
    public static Image arrowsImage;
    public static int arrowHalfHeight;
    public static int scrollDir;
    public static boolean dragging;
    public static boolean isScrollable;
    public static boolean isTouchMode;
    public static boolean frozen;
    public static boolean cheatEnabled;
    public static boolean showStats;
    public static boolean dialogPending;
    public static boolean hasPendingAction;
    public static boolean animating;
    public static boolean isIntro;
    public static boolean keyWasPressed;
    public static boolean isHidden;
    public static boolean muted;
    public static Image backgroundImage;
    public static int frameCounter2;
    public static int bonus;
    public static int roundCount;
    public static int idleTicks;
    public static int moveCount;
    public static int[] keyTimers;
    public static int tileSize;
    public static boolean busy;
    public static int cufruHeight;
    public static Image fontImage;
    public static int listStart;
    public static int packIndex;
    public static int setIndex;
    public static int menuCursor;
    public static int camX;
    public static int blankX;
    public static int blankY;
    public static int padding;
    public static boolean isGameOver;
    public static BitmapFont[] fonts;
    public static boolean canClose;
    private static int screenHeight2;
    public static Image bannerImage;
    public static int counterBoxHeight;
    public static int counterBoxWidth;
    public static int pendingKey;
    public static boolean frameReady;
    public static boolean keyReleasedFlag;
    public static boolean isFlipped;
    public static int scrollLimit;
    public static boolean[] optionChecked;
    public static boolean isWrapped;
    public static int panelHeight;
    public static int[] lineOffsets;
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
    public static int scrollMax;
    public static int scrollMin;
    public static int arrowMargin;
    public static int innerPadding;
    public static int leftMargin;
    public static int topMargin;
    public static int tableRows;
    public static Image[] iconImages;
    public static byte layoutMode;
    public static byte screenState;
    public static byte altMode;
    public static boolean isShaking;
    public static int buttonHeight;
    public static Image[] menuImages;
    public static int selectionX;
    public static int selectionY;
    public static int slideOffset;
    public static int gridRight;
    public static int scrollX;
    public static int scrollY;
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
    public static int cellsPerPage;
    public static int gridRows;
    public static int gridColumns;
    public static int rowGap;
    public static int columnGap;
    public static int cellInset;
    public static int cellHeight;
    public static int cellWidth;
    public static int selectedCell;
    public static int verticalSpacing;
    public static int gridHeight;
    public static int headerHeight;
    public static int titleBoxWidth;
    public static int statsHeight;
    public static String statText;
    public static int statValue;
    public static String recordText;
    public static int recordValue;
    public static boolean needsLayout;
    public static int currentPage;
    public static int pageCount;
    public static int titleCenterX;
    public static int titleCenterY;
    public static int gridWidth;
    public static int gridLeft;
    public static int gridTop;
    public static Image cursorImage;
    public static int menuBarHeight;
    public static String[][] strings;
    public static String[][] menuItems;
    public static int titleBarHeight;
    public static int titleBarWidth;
    public static long lastFrameTime;
    private static long hideTimestamp;
    public static boolean isHeld;
    public static int statsImageHeight;
    public static boolean exitRequested2;
    public static boolean moved;
    public static int[][] menuTable;
    public static int currentNode;
    private static int screenWidth;
    public static int itemSpacing;
    public static int menuFontSlot;
    public static int itemHeight;
    public static int itemLimit;
    public static int visibleItems;
    public static int menuTopOffset;
    public static int screenMargin;
    public static int menuAreaHeight;
    public static int menuAreaWidth;
    public static int menuAreaX;
    public static int menuAreaY;
    public static int mouseX;
    public static int mouseY;
    public static int pressY2;

    private static void layoutSelectionGrid()
    {
        listStart = firstVisibleIndex(false);
        needsLayout = false;

        // Leftover width is split into the gaps between columns plus 4 extra shares, then capped
        // at a quarter of a cell. With width 240, four 40-wide cells and sideMargin 10, this gives
        // 60 / 7 = 8, under the cap of 10.
        columnGap = screenWidth - cellWidth * gridColumns - (sideMargin << 1);
        columnGap /= gridColumns - 1 + 4;

        if (columnGap > cellWidth >> 2)
        {
            columnGap = cellWidth >> 2;
        }

        int titleFont = fontIndexOf(fontIndex);
        titleBoxWidth = fonts[titleFont].stringWidth(strings[1][47 + packIndex]) + (padding << 1);

        if (iconImages != null && iconImages[1] != null)
        {
            headerHeight = buttonHeight;
        }
        else
        {
            headerHeight = fonts[titleFont].getHeight() << 1;
        }

        statsHeight = fonts[defaultPalette].getHeight();
        int minHeight = iconHeight(14);

        if (statsHeight < minHeight)
        {
            statsHeight = minHeight;
        }

        if (iconImages != null && iconImages[5] != null)
        {
            // A stats image sets the height outright, even below the font or icon minimum.
            statsHeight = statsImageHeight;
        }

        if (showStats)
        {
            statValue = statFor(packIndex);
            recordValue = recordFor(packIndex);
            statText = "" + statValue;
            recordText = formatValue((long) recordValue);
        }

        int cursorHeight = getCursorWidth();
        int freeHeight;
        int gapCount;

        if (showStats)
        {
            // With both stat and record at zero, no stats line is reserved, leaving one fewer
            // vertical space.
            if (statValue == 0 && recordValue == 0)
            {
                freeHeight = screenHeight2 - headerHeight - cellHeight * gridRows - cursorHeight;
                gapCount = 3;
            }
            else
            {
                freeHeight = screenHeight2 - headerHeight - cellHeight * gridRows - statsHeight - cursorHeight;
                gapCount = 4;
            }
        }
        else
        {
            freeHeight = screenHeight2 - titleBarHeight - cellHeight * gridRows - cursorHeight;
            gapCount = 3;
        }

        // Row gaps are sized the same way, over gridRows - 1 inner gaps plus gapCount outer
        // spaces, capped at a quarter cell. Whatever the cap leaves goes to verticalSpacing. With
        // freeHeight 120, 3 rows of height 40 and 3 spaces: 120 / 5 = 24 is capped to 10, leaving
        // 100, so verticalSpacing is 33.
        rowGap = freeHeight / (gridRows - 1 + gapCount);

        if (rowGap > cellHeight >> 2)
        {
            rowGap = cellHeight >> 2;
        }

        int remaining = freeHeight - rowGap * (gridRows - 1);
        verticalSpacing = remaining / gapCount;

        titleCenterX = titleBarWidth >> 1;
        titleCenterY = verticalSpacing + (titleBarHeight >> 1);
        gridWidth = gridColumns * (cellWidth + columnGap) - columnGap;
        gridHeight = gridRows * (cellHeight + rowGap) - rowGap;
        // Subtraction binds tighter than the shift, so this centres the grid as (screenWidth -
        // gridWidth) / 2.
        gridLeft = screenWidth - gridWidth >> 1;

        if (showStats)
        {
            gridTop = verticalSpacing + headerHeight + verticalSpacing;
        }
        else
        {
            gridTop = verticalSpacing + titleBarHeight + verticalSpacing;
        }

        cellsPerPage = gridColumns * gridRows;
        int perPage = cellsPerPage;
        int itemTotal = showStats ? levelCounts[packIndex] : itemCounts[setIndex];
        // Pages round up: 25 items at 12 per page give 3 pages, and no items give 0.
        pageCount = itemTotal / perPage;

        if (itemTotal % perPage != 0)
        {
            pageCount++;
        }

        if (currentPage >= pageCount)
        {
            currentPage = pageCount - 1;
        }

        // Every layout returns to the first page and cell, with no scroll or slide.
        currentPage = 0;
        selectedCell = 0;
        scrollX = 0;
        scrollY = 0;
        slideOffset = 0;
        selectionY = 0;
        selectionX = 0;
        gridRight = (screenWidth - gridWidth >> 1) + gridWidth;

        // The inset is a quarter of the cell width left after the icon, which is icon 16 with
        // stats and icon 6 without.
        int innerWidth = cellWidth - iconWidth(showStats ? 16 : 6);
        cellInset = innerWidth >> 2;
    }

    private static void layoutMenu()
    {
        int marginX = fonts[defaultPalette].getHeight();
        int marginY = fonts[defaultPalette].getHeight();

        // Layout modes 0 and 1 use the full screen width.
        if (layoutMode == 0 || layoutMode == 1)
        {
            marginX = 0;
        }

        menuAreaX = marginX;
        menuAreaY = marginY;
        menuAreaWidth = screenWidth - (marginX << 1);
        menuAreaHeight = screenHeight2 - (marginY << 1);
        screenMargin = screenHeight2 >> 6;
        menuFontSlot = fontIndexOf(menuFontIndex);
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
        else if (barHeight < fonts[defaultPalette].getHeight() + padding)
        {
            barHeight = fonts[defaultPalette].getHeight() + padding;
        }

        // Items get what remains after the bottom margin, the top offset and the bar. The bar is
        // at least its image's height, or without an image at least a font line plus padding.
        int freeHeight = screenHeight2 - screenMargin - menuTopOffset - barHeight;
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

    public static boolean hasAnyScore()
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

    private static boolean isTerminal(int index)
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

    private static boolean isSpecialKey(int key)
    {
        switch (key)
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
            case 35:
                if (frozen)
                {
                    break;
                }

                hideTimestamp = 0L;
                busy = true;
                canClose = false;
                break;

            case -6:
            case -5:
            case 42:
            case 53:
                if (frozen)
                {
                    animating = false;

                    pendingKey = 0;

                    if (isGameOver)
                    {
                        Theme.reset();
                        Theme.mode = 3L;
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
                        case 0: // '\0'
                            // In mode 0 the key toggles camX between 0 and the grid value at the
                            // blank cell.
                            if (camX == 0)
                            {
                                camX = grid[blankY][blankX];
                                updateScroll(false);
                            }
                            else
                            {
                                camX = 0;
                            }

                            pendingKey = 0;
                            return;

                        case 1: // '\001'
                            moveGap();
                            pendingKey = 0;
                            return;
                    }

                    pendingKey = 0;
                }

                return;

            case -4:
            case 54:
                if (frozen)
                {
                    // While frozen, the direction keys move menuCursor through 0 to lastTickY - 1,
                    // wrapping at both ends.
                    menuCursor++;

                    if (menuCursor >= lastTickY)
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
            case 52:
                if (frozen)
                {
                    menuCursor--;

                    if (menuCursor < 0)
                    {
                        menuCursor = lastTickY - 1;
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
            case 56:
                if (frozen)
                {
                    menuCursor++;

                    if (menuCursor >= lastTickY)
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
            case 50:
                if (frozen)
                {
                    menuCursor--;

                    if (menuCursor < 0)
                    {
                        menuCursor = lastTickY - 1;
                    }

                    pendingKey = 0;
                    return;
                }
                else
                {
                    moveCursor(0, -1);
                }

                break;

            case 48:
                restartLevel();
                break;

            case 49:
                moveCursor(-1, -1);
                break;

            case 51:
                moveCursor(1, -1);
                break;

            case 55:
                moveCursor(-1, 1);
                break;

            case 57:
                moveCursor(1, 1);
                break;

            default:
                return;
        }

        pendingKey = 0;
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

        updateTimers2();
        // Theme and then Loader get the key first. Only a key neither of them consumes reaches the
        // cheat check and pendingKey.
        if (Theme.handleKey(key))
        {
            return;
        }
        else if (Loader.handleKey(key))
        {
            return;
        }

        checkCheatCode(key);

        pendingKey = key;
        frameReady = false;
    }

    public final void keyReleased(int key)
    {
        isHeld = false;

        if (Theme.handleKeyRelease())
        {
            return;
        }

        if (Loader.handleKeyRelease())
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
    private static boolean isNear(int first, int second)
    {
        if ((((first - second) > -256) && ((first - second) < 256)))
        {
            return true;
        }
        return false;
    }

    private static void showDialog(String text, int x, int y, int width, int height, boolean scrollable, boolean centered, boolean flipped, int limit, boolean wrapped, boolean withOffset)
    {
        resetPaintFlags();
        pendingKey = 0;
        scrollVelocity = 0;

        if (bannerImage2 != null)
        {
            titleWidth2 = bannerSrcY;
        }

        innerPadding = padding >> 1;
        // A scrollable dialog adds titleWidth2 to leftMargin, which narrows textWidth and leaves
        // room for the scroll bar at infoX on the right.
        leftMargin = (scrollable) ? (innerPadding + titleWidth2) : innerPadding;
        topMargin = 5;
        arrowMargin = 5;
        activeFont = defaultPalette;
        panelX = x;
        panelY = y;
        panelWidth = width;
        panelHeight = height;

        textX = x + innerPadding;
        textY = panelY + topMargin;
        textWidth = width - innerPadding - leftMargin;
        panelInnerHeight = panelHeight - topMargin - arrowMargin;

        isCentered = centered;
        isWrapped = wrapped;

        // loadText wraps to textWidth, so textWidth must be set first. loadText also clears
        // totalHeight, so layoutLines must follow before resetScroll reads totalHeight for
        // scrollMax.
        loadText(text, isWrapped);
        layoutLines();

        isFlipped = flipped;
        scrollLimit = limit;
        resetScroll(isFlipped);

        isScrollable = scrollable;
        // The title starts one font height above its resting place. drawMenuScreen lowers it by
        // screenWidth>>6 per frame, 3 pixels on a 240-wide screen, until the offset reaches 0.
        bounceOffset = fonts[fontIndex].getHeight();

        if (isScrollable)
        {
            titleHeight = panelInnerHeight >> 3;

            if (begunokImage != null)
            {
                titleHeight = begunokImage.getHeight();
            }

            infoX = (panelX + panelWidth) - ((titleWidth2 + leftMargin) >> 1) - 1;
            infoY = textY;
            begunokHeight = panelInnerHeight;

            updateBar();
        }

        if (withOffset)
        {
            // With withOffset the panel starts displaced by its own height, and hideKeyboard eases
            // dragOffset toward 0 each frame.
            dragOffset = toFixedPoint(panelHeight);
        }
        else
        {
            dragOffset = 0;
        }

        // Each dialog starts with four unchecked options.
        boolean zs[] = new boolean[4];
        zs[0] = zs[1] = zs[2] = zs[3] = false;
        optionChecked = zs;
    }

    private static void layoutLines()
    {
        if (menuLabels == null)
        {
            return;
        }

        lineHeights = new int[menuLabels.length];
        // lineOffsets has cursorY entries, each starting at -1.
        lineOffsets = new int[cursorY];

        for (int i = cursorY - 1; i >= 0; i--)
        {
            lineOffsets[i] = -1;
        }

        int fontHeight = fonts[activeFont].getHeight();

        for (int i1 = 0; i1 < menuLabels.length; i1++)
        {
            lineHeights[i1] = fontHeight + fonts[activeFont].lineSpacing;
            if ((isTouchMode == true) && (menuLabels[i1].startsWith("00000")) == true)
            {
                lineHeights[i1] = imageOrTextWidth(fontImage, cufruHeight) + fonts[activeFont].lineSpacing;
            }
            else
            {
                // Outside touch mode a "00000" line also matches "000" and is sized as a counter
                // line. The continue keeps a "000" line from also being tested for "111".
                if (menuLabels[i1].startsWith("000"))
                {
                    if (null != bannerImage)
                    {
                        int boxHeight = counterBoxHeight;
                        lineHeights[i1] = boxHeight + fonts[activeFont].lineSpacing;
                    }
                    continue;
                }

                if (menuLabels[i1].startsWith("111"))
                {
                    if (null != cursorImage)
                    {
                        int cursorHeight = getCursorWidth();
                        lineHeights[i1] = cursorHeight + fonts[activeFont].lineSpacing;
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

    private static void loadText(String text, boolean prepare)
    {
        menuLabels = null;
        Object obj = null;
        String source;
        if (prepare == true)
        {
            source = ResourceLoader.util.prepare(text);
        }
        else
        {
            source = text;
        }

        menuLabels = ResourceLoader.util.wrap(source, fonts[defaultPalette], textWidth, true);
        lineTotal = menuLabels.length;
        totalHeight = 0;
    }

    private static void drawText(Graphics g)
    {
        drawMenuScreen(g);

        if (isScrollable)
        {
            drawIcon(g, infoX, infoY, titleWidth2, begunokHeight, bannerFlag, titleHeight);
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
        Object obj = null;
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
                            case 0: // '\0'
                                if (null != bannerImage)
                                {
                                    drawSprite(g, index, x + (counterBoxWidth >> 1), lineY + (lineHeights[j] >> 1), 3);
                                    // x advances only when the counter image exists. Otherwise the
                                    // marker disappears without taking space.
                                    x += counterBoxWidth;
                                }
                                break;

                            case 1: // '\001'
                                int cursorHeight = getCursorWidth();
                                int tabY = lineY + (lineHeights[j] + cursorHeight >> 1);
                                drawTab(g, index, 0, x, tabY, false);
                                x += getLabelWidth(index, 0);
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

    private static int hideKeyboard()
    {
        int lastKey = 0;
        long frameDelay = 50L;
        boolean running = true;
        int spare = 0;
        // This loop runs until consumeKey accepts one of the keys in the first case. It returns
        // the last key seen.
        pendingKey = 0;
        NET_Lizard.canvas.repaintNow();

        while (running)
        {
            frameCounter2++;

            tickKeyTimers();
            updateBar();

            dragOffset = snapToTarget(dragOffset, 2, 0);

            advanceState();
            lastKey = pendingKey;
            boolean found = false;

            switch (pendingKey)
            {
                case -7:
                case -6:
                case -5:
                case 42:
                case 53:
                    if (consumeKey(pendingKey) == false)
                    {
                        pendingKey = 0;
                    }
                    else
                    {
                        pendingKey = 0;
                        running = false;
                    }
                    break;

                case -4:
                case 54:
                    found = true;
                    break;

                case -3:
                case 52:
                    found = true;
                    break;

                case -2:
                case 56:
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
                case 50:
                    scrollDir = -2;
                    if (isScrollable == true)
                    {
                        scrollVelocity -= 256;
                        // The upward cap also absorbs scrollLimit. When flipped text auto-scrolls
                        // by scrollLimit per frame, speed plus velocity therefore never goes below
                        // -1280.
                        if ((scrollVelocity < -1280 - scrollLimit))
                        {
                            scrollVelocity = -1280 - scrollLimit;
                        }
                    }
                    break;

                default:
                    found = false;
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

            NET_Lizard.canvas.repaintNow();

            int max = scrollMax;
            int min = scrollMin;
            int speed;
            int maxReset;
            int minReset;
            // Flipped text scrolls by itself at scrollLimit per frame and wraps to 0 when it
            // passes either bound. Otherwise it does not auto-scroll, and the position snaps back
            // to the bound it crossed.
            if (isFlipped == true)
            {
                speed = scrollLimit;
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
            if (found == true)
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

            waitFrame(frameDelay);
        }

        return lastKey;
    }

    public static void drawIcon(Graphics g, int x, int y, int width, int height, int sliderY, int sliderHeight)
    {
        drawFrame(g, bannerImage2, bannerSrcY, bannerSrcX, x + (width >> 1), y + (height >> 1), width, height, false);
        // The slider is drawn only when its height differs from the track's. Anchor 17 is TOP |
        // HCENTER.
        if (begunokImage != null && height != sliderHeight)
        {
            g.drawImage(begunokImage, x + (width >> 1), sliderY, 17);
        }
    }

    private static void resetScroll(boolean flag)
    {
        if (flag == true)
        {
            scrollMin = 0;
            scrollMax = panelInnerHeight + totalHeight;
        }
        else
        {
            // Starting at panelInnerHeight puts the first line at the top of the panel. Flipped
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
        g.setClip(0, 0, screenWidth, screenHeight2);

        if (((isIntro == true || dialogPending)) == false)
        {
            paintOverlay(g);

            if (isHidden == false)
            {
                drawPanel(g, panelX, panelY, panelWidth, panelHeight);
            }

            paintButton(g, -1, 2);

            if (bounceOffset > 0)
            {
                int step = screenWidth >> 6;
                bounceOffset -= step;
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
            // screenState is set to altMode only for the paintGame call and restored right after,
            // so the scene under the dialog is drawn in the alternate state without changing the
            // real one.
            byte savedState = screenState;
            screenState = altMode;
            NET_Lizard.canvas.paintGame(g);
            screenState = savedState;
            drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        }

        if (cheatEnabled == true)
        {
            // Touch keypad: the screen is split into a 3x4 grid of virtual keys
            if (isInRect(0, 0, screenWidth, screenHeight2) && (System.currentTimeMillis() - lastFrameTime) > 1000)
            {
                int key = 0;
                int cellW = screenWidth / 3;
                int i = 0;
                int cellH = screenHeight2 / 4;
                int y = 0;
                for (int row = 0; row < 4; row++)
                {
                    int x = 0;
                    for (int column = 0; column < 3; column++)
                    {
                        if (isInRect(x, y, cellW, cellH) == true)
                        {
                            if (i < 9)
                            {
                                key = 49 + i;
                            }
                            else
                            {
                                switch (i)
                                {
                                    case 9: // '\t'
                                        key = 42;
                                        break;

                                    case 10: // '\n'
                                        key = 48;
                                        break;

                                    case 11: // '\13'
                                        key = 35;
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
        // becomes key 53, which is among the keys that end the dialog loop when consumeKey accepts
        // them.
        if ((isTouchedIn(panelX, panelY, panelWidth, panelHeight) == true) && (ResourceLoader.abs(mouseY - pressY2) < 10) == true)
        {
            pendingKey = 53;
            exitRequested2 = true;
        }

        if (isInRect(panelX, panelY, panelWidth, panelHeight) == true)
        {
            // The finger's travel since the press is converted to fixed point, so dragging up 10
            // pixels gives 2560. drawText adds it for display, and it is folded into scrollPos
            // only while isShaking.
            scrollDelta = pressY2 - mouseY << 8;
        }

        if (isShaking == true)
        {
            scrollPos += scrollDelta;
            scrollDelta = 0;
        }
    }

    private static void layoutBoardTiles()
    {
        byte[] tileData = ResourceLoader.util.readBytes(ResourceLoader.decodeName(baseColumns), -1);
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
                    tileTable[dst][i + 2] = (int) tileData[src++] & 0xff;
                }
                else
                {
                    // An unpacked entry stores its first two values as signed big-endian 16-bit
                    // numbers, so 0xFF 0xFE gives -2. The third value is still one unsigned byte,
                    // making 5 bytes per entry.
                    tileTable[dst][i] = (short) ((((int) tileData[src] & 0xff) << 8) + ((int) tileData[src + 1] & 0xff));
                    src += 2;
                    tileTable[dst][i + 1] = (short) ((((int) tileData[src] & 0xff) << 8) + ((int) tileData[src + 1] & 0xff));
                    src += 2;
                    tileTable[dst][i + 2] = (int) tileData[src++] & 0xff;
                }
            }
            dst++;
        }
    }


    private static void loadArrows()
    {
        String arrow = "arrows";
        try
        {
            arrowsImage = ResourceLoader.loadImage(arrow);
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
        loadBackgroundImage(level);
        switch (level)
        {
            default:
                break;

            case 1: // '\001'
            case 3: // '\003'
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
            backgroundImage = ResourceLoader.createImage("bg" + level);
        }
        catch (Exception e)
        {
        }
        catch (OutOfMemoryError ex)
        {
        }
    }

}
