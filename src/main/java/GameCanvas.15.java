/*
 * Draws the screens driven by a byte script and lays out and paints a scrolling help text, all
 * through static state shared with the rest of the game. drawScriptCommand reads the command byte
 * at scriptPos and draws a box, a centred message, a three-option menu or a confirmation box,
 * recording menu row positions in itemTops and itemBounds. loadScriptCommands walks a packed byte
 * block and turns each record into an Actor2 or a section-table entry. layoutHelpText must run
 * before paintHelpText: it wraps currentName to the screen width, cuts it into pages of rows in
 * stringTable and creates two off-screen buffers that paintHelpText fills one row per call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    public static final int SCREEN_W = 128;           // Ширина экрана
    public static final int SCREEN_H = 149;           // Высота экрана
    public static final int SCREEN_HALF_W = 64;       // Полуширина (центр по X)

    public static int frameCount;
    private static int busyFlag;
    private static int[] defaultItems;
    private static byte[][] dataBlocks;
    private static int[] slotValues;
    private static int[] slotFlags;
    private static int[] slotCounts;
    private static int fadeTotal;
    private static int dialogTop;
    private static int elapsedTime;
    private static boolean actionPending;
    private static boolean actionDone;
    private static int activeIndex;                   // 0..2, текущая активная ячейка
    private static int viewMode;
    private static byte[] scriptData;                 // Данные скрипта
    private static int scriptPos;                     // Текущая позиция выполнения скрипта
    /**
     * Script commands are drawn only while this equals 1; any other value makes drawScriptCommand
     * do nothing.
     */
    static int drawPhase;
    static int logicPhase;
    private static int[][] sectionTables;
    /**
     * Entry 0 is 0, middle entries hold the index of the newline that closes a page, and the last
     * entry is the full text length, so page k spans from lineStarts[k] (plus one after the first
     * page) to lineStarts[k+1].
     */
    private static int[] lineStarts;                  // Границы страниц текста
    private static int currentPage2;
    private static Image scrollImageA;                // Изображение для прокрутки текста (блок A)
    private static Graphics cachedGraphics;
    private static int scrollYA;                      // Текущая Y-позиция отображения блока A
    private static boolean scrollAActive;             // Блок A полностью отрисован
    private static Image bottomBuffer;
    private static Graphics bottomGraphics;
    private static int bottomY;
    private static boolean bottomDone;
    /**
     * Pixel height of the last page's rows plus one line, set when layoutHelpText reaches the
     * final character.
     */
    private static int scrollLimit;
    private static String titleText;
    private static String[][] stringTable;            // Строки текста по страницам
    /**
     * Index of the next row of page currentPage2 to render into scrollImageA; at 0 the buffer is
     * filled before the row is drawn.
     */
    private static int scrollResetX;
    /**
     * Same role as scrollResetX, but for the rows rendered into bottomBuffer.
     */
    private static int bottomLineIndex;
    /**
     * Height of the top and bottom margins around the help-text band; paintHelpText clips drawing
     * to the rows between them.
     */
    private static int scrollHeight;
    public static Sprite[] sprites;                   // Массив спрайтов
    private static boolean dialogOverlay;
    private static String currentName;
    /**
     * Row boundaries of the three menu options: entry i is the top of option i and entry i+1 its
     * bottom, so it needs at least four slots.
     */
    private static int[] itemBounds;
    public static int activeSlot;
    private static Animation[] animations;
    private static int pendingTextId;
    private static int[] itemTops;                    // Верхние границы элементов (для логики меню)
    public static String[] textLines;
    public static int screenId;
    public static int activePanel;
    private static int confirmStep;
    /**
     * Rows keyed by screen id in column 0; lookupStageValue returns column 2 of the matching row
     * or of the row after it.
     */
    private static int[][] eventTable;
    public static Graphics graphics = null;

    // Отрисовка элементов интерфейса для текущей команды скрипта
    private static void drawScriptCommand() {
        // Commands are read from scriptData at scriptPos, with two-byte operands starting two
        // bytes after the command byte.
        if (drawPhase == 1) {
            int command = scriptData[scriptPos] & 0xFF;
            switch (command) {
                case 151:
                    return;
                case 154:
                    // The four operands at scriptPos+2, +4, +6 and +8 go straight to
                    // drawScriptBox; the break then leads to clearing actionPending below.
                    drawScriptBox(readShortLittleEndian(scriptData, scriptPos + 2),
                            readShortLittleEndian(scriptData, scriptPos + 2 + 2),
                            readShortLittleEndian(scriptData, scriptPos + 2 + 4),
                            readShortLittleEndian(scriptData, scriptPos + 2 + 6));
                    break;
                case 167:
                    if (pendingTextId >= 0) {
                        // A negative text id means nothing is shown; otherwise the text is
                        // upper-cased and drawn at the screen's centre x.
                        sprites[25].drawString(graphics, getErrorText(pendingTextId).toUpperCase(), 64, 74, 3);
                    }
                    return;
                case 168: {
                    // Меню из трёх вариантов
                    short firstId = readShortLittleEndian(scriptData, scriptPos + 2 + 2);
                    short secondId = readShortLittleEndian(scriptData, scriptPos + 2 + 4);
                    short thirdId = readShortLittleEndian(scriptData, scriptPos + 2 + 6);
                    // The bottom strip from y 119 to 149 is blanked, except when the dialog
                    // overlay is up in view mode 2.
                    if (!dialogOverlay || viewMode != 2) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, 119, 128, 30);
                    }
                    setClipRect(0, 0, 128, 149);
                    graphics.setColor(0);
                    // Rows start at y 91 and are 31 px apart, giving tops 91, 122 and 153 for the
                    // three options.
                    int y = 91;
                    itemTops[0] = -1;
                    itemTops[1] = -1;
                    itemTops[2] = -1;
                    for (int item = 0; item < 3; item++) {
                        short textId = item == 0 ? firstId : (item == 1 ? secondId : thirdId);
                        String wrapped = wrapText(sprites[23], getErrorText(textId), 124);
                        sprites[23].layoutText(wrapped);
                        itemBounds[item] = y;
                        // A row is highlighted when it is the hover index or the active cell.
                        int highlighted = (getHoverIndex() != item && activeIndex != item) ? 0 : 1;
                        // drawMenuItem returns an x for the label; with the -7 applied below, the
                        // text starts 3 px right of it.
                        int textX = drawMenuItem(0, 30, y, highlighted, false) + 10;
                        itemTops[item] = y;
                        int textY = y + 10;
                        // Laid out again right before the height check so Sprite.getLastHeight
                        // describes this wrapped label.
                        sprites[23].layoutText(wrapped);
                        // Однострочный текст центрируется по вертикали
                        if (Sprite.getLastHeight() <= sprites[23].getCharHeight()) {
                            // Example: with a 10 px character height a one-line label moves down 5
                            // + 4 = 9 px, from y+10 to y+19.
                            textY += (sprites[23].getCharHeight() >> 1) + 4;
                        }
                        drawFontString(23, 0, wrapped, textX - 7, textY, 20);
                        y += 31;
                        itemBounds[item + 1] = y;
                    }
                    // After the loop y is 184; the down marker is drawn there unless the last
                    // option is active, and the up marker at y 86 unless the first is.
                    if (activeIndex < 2) {
                        sprites[13].drawFrame(graphics, 75, 64, y, 0);
                    }
                    if (activeIndex > 0) {
                        sprites[13].drawFrame(graphics, 74, 64, 86, 0);
                    }
                    setClipRect(0, 0, 128, 149);
                    return;
                }
                case 170: {
                    short messageId = readShortLittleEndian(scriptData, scriptPos + 2);
                    // First stage: show text messageId+258 followed by text 8310, with text 827 as
                    // the only button, and mark the action pending and done.
                    if (confirmStep == 0) {
                        showMessageBox(getErrorText(messageId + 258) + getErrorText(8310),
                                getErrorText(827), null, null, -1, -1);
                        actionPending = true;
                        actionDone = true;
                        break;
                    }
                    // Later stages place animations 43 and 44 and commit the action once if it is
                    // still pending.
                    animations[43].setPosition(59, 136);
                    animations[44].setPosition(59, 69);
                    if (actionPending) {
                        commitAction();
                    }
                    actionPending = false;
                    break;
                }
                case 171:
                    handleScriptEvent(readShortLittleEndian(scriptData, scriptPos + 2));
                    return;
                default:
                    return;
            }
            // Reached only by the box and confirmation commands, which break out of the switch;
            // every other command returns early.
            actionPending = false;
        }
    }

    /**
     * Parses back-to-back records until the data ends. A record starting with 0x65 is handed to
     * readCommand from its command byte, which returns the next offset; any other record holds a
     * command byte, a two-byte code, four skipped bytes, a two-byte count and that many two-byte
     * values, so a count of 2 makes a 13-byte record.
     */
    private static void loadScriptCommands(byte[] data) {
        int offset = 0;
        // For each record only slots 0 to 3+count of this buffer are written, so it must hold at
        // least 4+count entries.
        int[] params = Sprite.getParamBuffer();
        while (offset < data.length) {
            int cmdIndex = data[offset] & 0xFF;
            offset++;

            if (cmdIndex == 0x65) {
                offset = readCommand(data, offset - 1, sectionTables[2], true);
                continue;
            }

            short code = readShortLittleEndian(data, offset);
            offset += 2;
            offset += 2;
            offset += 2;
            short count = readShortLittleEndian(data, offset);
            offset += 2;

            params[0] = cmdIndex;
            params[1] = code;
            params[2] = params[3] = 0;

            for (int i = 0; i < count; i++) {
                params[4 + i] = readShortLittleEndian(data, offset);
                offset += 2;
            }

            Actor2.createFromParams(params);
        }
    }

    /**
     * Returns column 2 of the first eventTable row whose column 0 equals screenId, or 0 when none
     * matches.
     */
    private static int lookupStageValue() {
        int idx = -1;
        for (int i = 0; i < eventTable.length; i++) {
            if (screenId == eventTable[i][0]) {
                idx = i;
                break;
            }
        }
        if (idx < 0) return 0;

        // Screen 25, and screen 19 while panel 3 or 4 is active, read the row after the match, so
        // such a row must exist.
        switch (screenId) {
            case 19:
                if (activePanel == 3 || activePanel == 4) {
                    idx++;
                }
                break;
            case 25:
                idx++;
                break;
        }

        return eventTable[idx][2];
    }

    /** measure string in Sprite[23] metrics */
    private static int measureText(String s) {
        // Relies on layoutText setting the value that Sprite.getLastWidth then returns.
        sprites[23].layoutText(s);
        return Sprite.getLastWidth();
    }

    /**
     * Splits on newlines and treats the final character as an end of line too. Example: "ab\ncd"
     * gives ["ab", "cd"]; an empty string gives an empty array; a trailing newline stays on the
     * last element.
     */
    private static String[] splitLines(String full) {
        int n = 0, start = 0;
        for (int i = 0; i < full.length(); i++)
            if (full.charAt(i) == '\n' || i == full.length() - 1) n++;
        String[] lines = new String[n];
        int idx = 0;
        for (int i = 0; i < full.length(); i++) {
            if (full.charAt(i) == '\n' || i == full.length() - 1) {
                lines[idx++] = (i == full.length() - 1)
                        ? full.substring(start)
                        : full.substring(start, i);
                start = i + 1;
            }
        }
        return lines;
    }

    private static void layoutHelpText() {
        // (1) Разобьём на строки
        String full = currentName;
        // At most 1024 source lines fit.
        String[] raw = new String[1024];
        int rawCount = 0, idx = 0;
        for (int i = 0; i < full.length(); i++) {
            if (full.charAt(i) == '\n' || i == full.length() - 1) {
                // Unlike splitLines, the piece at the final character stops before it, so a
                // trailing newline is dropped; without one, the last character is lost.
                raw[rawCount++] = full.substring(idx, i);
                idx = i + 1;
            }
        }
        // (2) Авто-перенос слов по ширине 128px, вставка "\\^\n \\^\\3" только если видел "\^"

        String result = "";
        for (int i = 0; i < rawCount; i++) {
            String line = raw[i].trim();
            // Only lines at least 128 px wide are broken, once, at the last space whose prefix is
            // under 128 px; the tail is not measured again, and breakPos stays 0 when no such
            // space exists.
            if (measureText(line) >= 128) {
                int breakPos = 0;
                for (int j = line.length() - 1; j > 0; j--) {
                    if (line.charAt(j) == ' ' && measureText(line.substring(0, j)) < 128) {
                        breakPos = j;
                        break;
                    }
                }
                String part1 = line.substring(0, breakPos);
                // When the first part contains the "\^" marker, the break becomes "\^", a newline,
                // a space and "\^\3" before the tail; otherwise it is a plain newline.
                boolean seenPlus = part1.indexOf("\\^") != -1;
                line = seenPlus
                        ? part1 + "\\^" + "\n" + " " + "\\^\\3" + line.substring(breakPos + 1)
                        : part1 + "\n" + line.substring(breakPos + 1);
            }
            raw[i] = line;
            // Every line, the last one included, gets a trailing newline.
            result += raw[i] + "\n";
        }
        currentName = result;

        // (3) Загрузка заголовка и позиционирование анимации
        titleText = getErrorText(71).toUpperCase();

        animations[43].setAnimation(49, -1);
        // Centres the animation in the bottom margin: with scrollHeight 20 it sits at y 149 - 20 +
        // 10 = 139.
        animations[43].setPosition(64, SCREEN_H - scrollHeight + (scrollHeight >> 1));

        // (4) Сброс параметров скроллинга/пейджинга
        currentPage2    = 0;
        scrollResetX = 0;
        bottomLineIndex = 0;
        scrollAActive   = false;
        bottomDone      = false;

        // (5) Параметры страниц/строк
        int newLinesCount = 1;
        for (int i = 0; i < currentName.length(); i++) {
            if (currentName.charAt(i) == '\n') newLinesCount++;
        }
        // Rows that fit in a 75 px band; a 10 px line height gives 7.
        int linesPerPage = 75 / sprites[23].getLineHeight();

        // One entry per page plus a closing one: 11 with 7 per page gives 11/7 = 1, plus 1 for the
        // remainder, plus 1, so 3 entries and 2 pages.
        lineStarts = new int[(newLinesCount / linesPerPage) +
                ((newLinesCount % linesPerPage == 0) ? 0 : 1) + 1];
        lineStarts[0] = 0;
        stringTable = new String[lineStarts.length - 1][linesPerPage];

        int lineCounter = 0, currentRow = 1;
        for (int i = 0; i < currentName.length(); i++) {
            if (currentName.charAt(i) == '\n') lineCounter++;
            // A page closes at its linesPerPage-th newline or at the last character, and the index
            // stored is that of the closing character.
            if (lineCounter == linesPerPage || i == currentName.length() - 1) {
                if (i == currentName.length() - 1) {
                    // In the 10-line example three newlines follow the cut, so this gives (3 + 1)
                    // * 10 = 40.
                    scrollLimit = (lineCounter + 1) * sprites[23].getLineHeight();
                }
                lineCounter = 0;
                lineStarts[currentRow++] = i;
            }
        }
        // The closing entry is forced to the text length so the last substring reaches the end.
        lineStarts[lineStarts.length - 1] = currentName.length();

        for (int i = 0; i < lineStarts.length - 1; i++) {
            // Pages after the first skip the newline stored as their boundary; in the example page
            // 0 yields 7 rows and page 1 three.
            int start = (i == 0) ? 0 : lineStarts[i] + 1;
            int end   = lineStarts[i + 1];
            stringTable[i] = splitLines(currentName.substring(start, end));
        }

        // (6) Инициализация кэш-изображений для скролла A/B
        if (scrollImageA == null) {
            scrollImageA = Image.createImage(SCREEN_W, linesPerPage * sprites[23].getLineHeight());
            cachedGraphics = scrollImageA.getGraphics();
        }
        if (bottomBuffer == null) {
            bottomBuffer = Image.createImage(SCREEN_W,
                    linesPerPage * sprites[23].getLineHeight());
            bottomGraphics = bottomBuffer.getGraphics();
        }

        // (7) стартовые позиции скроллинга A и B
        scrollYA = SCREEN_H - scrollHeight;
        bottomY      = scrollYA + scrollImageA.getHeight();
    }

    /**
     * Repaints the whole help screen on each call while rendering at most one new row into each
     * off-screen block, so a page is built up over several calls; it draws the blocks at scrollYA
     * and bottomY without changing those positions.
     */
    private static void paintHelpText() {
        // 1) Просто фон:
        graphics.setColor(0);
        fillRectOnScreen(0, 0, SCREEN_W, SCREEN_H);

        // 2) Рисуем заголовок
        sprites[23].setPalette(3);
        // The title uses palette 3; palette 4 is set right after for the body rows.
        sprites[23].drawPlainString(graphics, titleText,
                SCREEN_HALF_W, 10, 17);
        sprites[23].setPalette(4);

        // 3) Клип: полоса текста между отступами scrollHeight
        setClipRect(0, scrollHeight, SCREEN_W, SCREEN_H - (scrollHeight << 1));

        // === 4) РИСУЕМ ВЕРХНИЙ (ПЕРВЫЙ) БЛОК ===
        if (!scrollAActive && currentPage2 < (lineStarts.length - 1)) {
            // Before the first row the whole buffer is filled, so rows of an earlier page are
            // painted over.
            if (scrollResetX == 0) {
                bottomGraphics.setColor(0);
                cachedGraphics.fillRect(0, 0,
                        scrollImageA.getWidth(),
                        scrollImageA.getHeight());
            }
            // A failure while drawing one row is ignored and the row counter still advances; row k
            // lands at y = k times the line height, centred at x 64.
            try {
                // шрифт id=23
                int charId = 23;
                sprites[charId].drawPlainString(cachedGraphics,
                        stringTable[currentPage2][scrollResetX],
                        SCREEN_HALF_W,
                        scrollResetX * sprites[charId].getLineHeight(),
                        17);
            } catch (Exception e) { }

            scrollResetX++;
            // Как только строки A-блока закончатся
            if (scrollResetX == stringTable[currentPage2].length) {
                scrollResetX = 0;
                scrollAActive = true;
            }
        }
        // Рисуем верхний блок (A) в y=scrollYA
        graphics.drawImage(scrollImageA, 0, scrollYA, 0);

        // === 5) РИСУЕМ НИЖНИЙ (ВТОРОЙ) БЛОК ===
        if (!bottomDone && currentPage2 < (lineStarts.length - 1)) {
            // Block B renders page 1 while page 0 is current, and otherwise the current page
            // itself.
            int pageIndex =
                    (currentPage2 == 0) ? 1 : currentPage2;
            if (bottomLineIndex == 0) {
                bottomGraphics.setColor(0);
                bottomGraphics.fillRect(0, 0,
                        bottomBuffer.getWidth(),
                        bottomBuffer.getHeight());
            }
            try {
                int charId = 23;  // снова тот же шрифт
                sprites[charId].drawPlainString(bottomGraphics,
                        stringTable[pageIndex][bottomLineIndex],
                        SCREEN_HALF_W,
                        bottomLineIndex * sprites[charId].getLineHeight(),
                        17);
            } catch (Exception e) { }

            bottomLineIndex++;
            // Once every row of that page is drawn, bottomDone stops further rendering into block
            // B.
            if (bottomLineIndex ==
                    stringTable[pageIndex].length) {
                bottomLineIndex = 0;
                bottomDone      = true;
            }
        }
        // Рисуем нижний блок (B) в y=bottomY
        graphics.drawImage(bottomBuffer, 0, bottomY, 0);

        // 6) Восстанавливаем «полный» клип
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
    }
}
