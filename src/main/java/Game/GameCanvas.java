/*
 * Runs a MIDP game's screen flow as a numbered state machine driven by a Canvas timer. Each tick()
 * first enters any pending state, then runs the current state's input and timing logic, clears the
 * one-frame key mask, and leaves the old state if a new one was requested. paint() draws the
 * current state only while dirty is false. Key and pointer events feed bit masks held in static
 * fields, and the option and subState fields carry per-state data between enterState, tick and
 * paint. Text pages are word-wrapped and drawn inside tiled panels, and settings, unlocks and
 * per-mode progress live in a single RecordStore record.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends GameBase {

  public static Font textRenderer = null;
  public static boolean running = false;
  /**
   * False only between enterState and the next leaveState; paint draws nothing while it is true,
   * so images released on leaving a state are never drawn before the next state is entered.
   */
  public static boolean dirty = true;

  /**
   * Bits of the keys currently held, in the keyCodeToMask layout: set on press, cleared on
   * release.
   */
  public static int keyState;
  /**
   * A copy of keyState taken at the latest press, or a soft-key bit from a tap; tick clears it
   * every frame, so it acts as a one-frame press that also includes any other keys still held.
   */
  public static int keyPressed;

  // States are plain numbers; a change of nextState runs leaveState() and enterState().
  public static int state = 0;
  /**
   * Target state, set by tick logic, menus or GameLogic.tick and acted on at the start of the next
   * tick.
   */
  public static int nextState;
  /**
   * Ticks since the current state was entered; enterState resets it to 0 and tick increments it
   * before the per-state logic, so the first handled frame sees 1.
   */
  public static int frameCount;

  /**
   * Per-state scratch value: intro frame index, language cell, packed dialog targets, packed text
   * x positions, a countdown, or a return state with a flag in the sign bit, depending on the
   * state.
   */
  public static int option;
  /**
   * Second per-state value: animation phase in states 19 and 21, pause-menu mode in 14 (-1 for the
   * key-0 panel), relay target for 27, or the score x in 22.
   */
  private static int subState;
  private String pendingText;
  private String headerText;
  private String footerText;
  /**
   * Distance from the page top to the top of the panel drawn around it, set by showTextPanel;
   * state 21 reuses it as the y of its banner rows.
   */
  private static int headerOffset;

  public static Menu menu;
  public static int screenWidth, screenHeight;
  public static GameLogic gameLogic;
  private boolean paused;
  private Image pauseIcon;

  private static Image iconImage;
  private static Image splashImage;
  private static Image panelImage;
  public static Image fontImage;
  private static int leftSoftKey = -1, rightSoftKey = -1;
  public static Image arrowImage;
  private Image backgroundImage = null;
  private Image groundImage = null;
  private Image currentImage = null;

  /**
   * Image ids shown in turn by state 1; an entry of -1 is loaded from a separate jar resource
   * instead.
   */
  private static int[] introFrames;

  private Image levelImage;
  /**
   * Left x of the sliding level image in state 21; it starts one image width off the left edge.
   */
  private int scrollX;

  private Image[] levelImages = null;
  private Image levelTiles;

  public static int tickCount;

  /**
   * Set when the record store held no record, so the intro leads to language selection.
   */
  private boolean firstLaunch;

  /**
   * Set when the title screen is entered; it decides where language selection leads next and which
   * number the sound menu items carry.
   */
  private boolean fromTitle = false;

  public static boolean continueOffered;

  public static int language = 0;

  public static Random random;

  public static int levelNumber;

  public static int stage;

  /**
   * Number of set bits in the mode mask, counted in the constructor.
   */
  private static int modeCount;

  /**
   * Bit i set means mode i (name string 16 + i, start state 15 + i) is playable; bit 0 starts set,
   * and the mask is saved with the record.
   */
  private static byte unlockMask = 1;

  /**
   * Key codes matched in order on the title screen; digit keys report their character codes, since
   * Canvas.KEY_NUM0 to KEY_NUM9 are 48 to 57.
   */
  private static final byte[] CHEAT_CODE = { '8', '4', '8', '3', '6', '3', '1',
      '6' };

  /**
   * How many codes of the sequence have matched so far.
   */
  private static int cheatIndex = 0;

  public static boolean cheatActivated = false;

  public static int score;

  /**
   * Four ints per mode at index stage * 4: best score, the level reached with it, saved level and
   * saved score; the 16 slots cover stages 0 to 3.
   */
  private static int[] records;

  public static char[] pageText;
  /**
   * Wrapping cursor into pageText, moved by skipSpaces and measureLine.
   */
  private static int textPos;
  // Low 16 bits: start of the line, high 16 bits: its length.
  private static int[] pageOffsets;
  private static int pageLineCount;
  private static int textAlign;

  /**
   * Vertical scroll of the page in pixels; scrollByKey moves it one page height at a time.
   */
  private static int pageScroll;
  public static int pageX;
  public static int pageY;
  public static int pageWidth;
  public static int pageHeight;
  /**
   * Optional offscreen image for the page; when present, lines are redrawn into it only while
   * pageDirty is set.
   */
  public static Image pageBuffer;
  public static boolean pageDirty;

  /**
   * Extra pixels added below each line's glyph height.
   */
  public static int lineExtra;

  /**
   * Fill color behind the lines, used only when its alpha byte is non-zero; drawPage forces that
   * alpha for buffered pages.
   */
  public static int pageBackColor;

  public static boolean soundEnabled = false;

  /**
   * playSound skips any call made less than soundInterval milliseconds after lastSoundTime.
   */
  private static long lastSoundTime = 0L;

  private static long soundInterval = 0L;

  public static SlideNLoop app;

  public static int[] menuSpacing = { 10, 8, 9, 0, 9, 9 };

  /**
   * Glyph height of the bitmap font, read once in the constructor.
   */
  public static int lineHeight;

  /**
   * True while the title music is loaded; states that release it clear this so the title screen
   * loads it again.
   */
  private boolean musicStarted = false;

  /**
   * Link for the platform-request menu item, or null to hide that item.
   */
  public String platformUrl;

  // Bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft key,
  // 64 right soft key, 128 key 0.
  private static int keyCodeToMask(int keyCode) {
    // Number keys and the device codes -6 and -7 map straight to bits; any other key goes through
    // getGameAction, so arrow keys and joysticks give the same bits. -10, unmapped actions and any
    // exception all give 0, which leaves keyState unchanged.
    try {
      switch (keyCode) {
        case -10:
          return 0;
        case -7:
          return 64;
        case -6:
          return 32;
        case Canvas.KEY_NUM0:
          return 128;
        case Canvas.KEY_NUM2:
          return 4;
        case Canvas.KEY_NUM4:
          return 1;
        case Canvas.KEY_NUM5:
          return 16;
        case Canvas.KEY_NUM6:
          return 2;
        case Canvas.KEY_NUM8:
          return 8;
        default: {
          int action = canvas.getGameAction(keyCode);
          switch (action) {
            case Canvas.UP:
              return 4;
            case Canvas.LEFT:
              return 1;
            case Canvas.RIGHT:
              return 2;
            case Canvas.DOWN:
              return 8;
            case Canvas.FIRE:
              return 16;
            default:
              return 0;
          }
        }
      }
    } catch (Exception ex) {
      return 0;
    }
  }

  public final void keyPressed(int keyCode) {
    // Only on the title screen: a matching key advances cheatIndex and the last match sets
    // cheatActivated and queues a text panel (26) that returns to the title via option 3; any miss
    // restarts the sequence at zero.
    if (state == 3 && cheatIndex < CHEAT_CODE.length) {
      if (keyCode == CHEAT_CODE[cheatIndex++]) {
        if (cheatIndex == CHEAT_CODE.length) {
          cheatActivated = true;
          option = 3;
          pendingText = loadString(15);
          nextState = 26;
        }
      } else {
        cheatIndex = 0;
      }
    }

    // The key's bit is added to the held mask, and the whole mask becomes this frame's press.
    int mask = keyCodeToMask(keyCode);
    keyState |= mask;
    keyPressed = keyState;
  }

  public final void keyReleased(int keyCode) {
    // Clears only this key's bit; keyPressed keeps its value until tick clears it.
    keyState &= (~keyCodeToMask(keyCode));
  }

  // A tap on a soft key's icon in a bottom corner acts as that soft key.
  public final void pointerPressed(int x, int y) {
    // The bottom 28 pixels hold the soft-key icons, each 32 pixels wide, matching the cells paint
    // draws from iconImage; a tap sets keyPressed directly and leaves keyState alone.
    if (y >= screenHeight - 28) {
      if (x < 32) {
        keyPressed = 32;
      } else if (x >= screenWidth - 32) {
        keyPressed = 64;
      }
    }
  }

  /**
   * Does nothing if already running; held keys are cleared so a key released while stopped does
   * not stay set.
   */
  public final void resume() {
    if (running) {
      return;
    }
    keyState = 0;
    running = true;
    startTimer();
  }

  /**
   * Silences sound and opens the pause menu if a game is in play before stopping the timer; a
   * second call does nothing.
   */
  public final void pause() {
    if (!running) {
      return;
    }
    pauseGame();
    stopTimer();
    running = false;
  }

  private void pauseGame() {
    // When already paused nothing happens; otherwise every sound slot is stopped, and only in
    // state 14 while GameLogic's phase is below 3 is the game marked paused and the menu opened.
    if (paused) {
      return;
    }
    flushSounds();
    if (state == 14 && gameLogic.phase < 3) {
      paused = true;
      showPauseMenu();
    }
  }

  private static void showPauseMenu() {
    // Each item carries the current state, so choosing one stays in state 14 and tick's subState 0
    // branch acts on menu.selected: 0 resume, 1 help text, 2 sound toggle, 3 and 4 confirmation
    // dialogs. The sound label shows the current on/off string, so the menu is rebuilt after each
    // toggle.
    menu.setBounds(0, 0, screenWidth, screenHeight - 28);
    menu.setReturnIndex(state);
    menu.addItem(loadString(28), state);
    menu.addItem(loadString(23), state);
    menu.addItem(new StringBuffer().append(loadString(20)).append(": ")
        .append(loadString(soundEnabled ? 26 : 27)).toString(), state);
    menu.addItem(loadString(0), state);
    menu.addItem(loadString(10), state);
    menu.layout(true);
    menu.setAlignment(1);
    setSoftKeys(0, -1);
    subState = 0;
    clearPage();
  }

  public static void setSoftKeys(int left, int right) {
    leftSoftKey = left;
    rightSoftKey = right;
  }

  public GameCanvas(SlideNLoop midlet) {
    super(midlet);
    canvas.setFullScreenMode(true);
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
    Resources.init(0);
    SoundManager.setVolume(100);
    SoundManager.init(20);
    app = midlet;
    random = new Random(System.currentTimeMillis());
    textRenderer = new Font();
    lineHeight = Font.glyphHeight();
    // Counts set bits by clearing the lowest one each pass: 15, 14, 12, 8, 0 gives modeCount 4.
    int bits = 15;
    modeCount = 0;
    while (bits != 0) {
      bits &= bits - 1;
      modeCount++;
    }

    records = new int[16];
    for (int i = 0; i < records.length; i++) {
      records[i] = 0;
    }

    menu = new Menu();
    RecordStore store;
    try {
      store = RecordStore.openRecordStore("Sloop", true);
      // An empty store means first launch: an empty record is added so record id 1 exists for
      // saveRecord's setRecord, and the language stays 0. Otherwise the saved settings are loaded
      // and applied. Any failure is ignored and leaves the defaults.
      if (store.getNumRecords() == 0) {
        firstLaunch = true;
        store.addRecord(null, 0, 0);
        language = 0;
      } else {
        firstLaunch = false;
        loadRecord();
        Resources.setLanguage(language);
      }
      store.closeRecordStore();
    } catch (Exception ex) {
    }
    try {
      // Optional resource: if its first byte is 116, two bytes are skipped and up to 512 following
      // bytes become platformUrl, lower-cased, with the text null meaning none. A missing resource
      // throws, which is ignored and leaves platformUrl null.
      InputStream in = getClass().getResourceAsStream("/gmg");
      int c = in.read();
      if (c == 116) {
        in.skip(2L);
        byte[] buf = new byte[512];
        int len = in.read(buf);
        platformUrl = new String(buf, 0, len);
        platformUrl = platformUrl.toLowerCase();
        if (platformUrl.equals("null")) {
          platformUrl = null;
        }
      }
      in.close();
    } catch (Exception ex) {
    }
    panelImage = loadImage(138);
    arrowImage = loadImage(139);
    fontImage = loadImage(104);
    iconImage = loadImage(146);
    // The intro (state 1) is entered on the first tick.
    nextState = 1;
  }

  /**
   * Below level 16, moves to the next level, saves it with the score as the mode's progress and
   * shows the level screen (19); at level 16 the results screen (22) follows instead. Example:
   * stage 1 at level 5 becomes level 6, with records[6] = 6 and records[7] = score.
   */
  private static void advanceLevel() {
    if (levelNumber < 16) {
      levelNumber++;
      records[stage * 4 + 2] = levelNumber;
      records[stage * 4 + 3] = score;
      saveRecord();
      nextState = 19;
      return;
    }
    nextState = 22;
  }

  /**
   * Draws a frame of 16-pixel tiles from panelImage after rounding width and height up to
   * multiples of 16, and returns the padded width in the low 16 bits and the padded height in the
   * high 16 bits. Example: width 100 gives paddedW 112 and cols 5, so corners sit at x and x + 96
   * with five edge tiles between them. plain picks the tile row at 0 instead of 32 and the fill
   * color; fill paints the inside only when it has a row and a column.
   */
  public static int drawPanel(Graphics graphics, int x, int y, int width,
      int height, boolean plain, boolean fill) {
    int paddedW = (width + 15) / 16 * 16;
    int paddedH = (height + 15) / 16 * 16;
    int cols = (paddedW - 32) / 16;
    int rows = (paddedH - 32) / 16;
    int topOffset = plain ? 0 : 32;
    int curX = x;
    int curY = y;
    int rightX = curX + (cols + 1) * 16;
    int bottomY = curY + (rows + 1) * 16;
    if (fill && rows != 0 && cols != 0) {
      graphics.setColor(plain ? 0xFF529CFF : 0xFFC66339);
      graphics.fillRect(x + 16, y + 16, cols * 16, rows * 16);
    }
    // Left corners use the tiles as stored; the right corners reuse the same tiles with flip 2.
    drawRegion(graphics, panelImage, 0, topOffset, 16, 16, 0, curX,
        curY);
    drawRegion(graphics, panelImage, 0, topOffset + 16, 16, 16, 0,
        curX, bottomY);
    drawRegion(graphics, panelImage, 0, topOffset, 16, 16, 2,
        rightX, curY);
    drawRegion(graphics, panelImage, 0, topOffset + 16, 16, 16,
        2, rightX, bottomY);
    while (cols > 0) {
      curX += 16;
      drawRegion(graphics, panelImage, 16, topOffset, 16, 16, 0,
          curX, curY);
      drawRegion(graphics, panelImage, 16, topOffset + 16, 16, 16,
          0, curX, bottomY);
      cols--;
    }
    // Side tiles come from row 64, column 0 when plain and 16 otherwise.
    int midOffset = plain ? 0 : 16;
    int rowX = x;
    while (rows > 0) {
      curY += 16;
      drawRegion(graphics, panelImage, midOffset, 64, 16, 16, 0,
          rowX, curY);
      drawRegion(graphics, panelImage, midOffset, 64, 16, 16,
          2, rightX, curY);
      rows--;
    }

    return paddedW | paddedH << 16;
  }

  /**
   * Draws the decimal digits of value as 8-pixel cells from fontImage, digit d starting at source
   * x = d * 8. With alignRight, x is the right edge: 345 at x 100 starts at 76. Returns the x just
   * past the last digit.
   */
  public static final int drawNumber(Graphics graphics, int value, int x, int y,
      boolean alignRight) {
    String digits = String.valueOf(value);
    if (alignRight) {
      x -= digits.length() * 8;
    }
    for (int i = 0; i < digits.length(); i++) {
      drawRegion(graphics, fontImage, (digits.charAt(i) - '0') * 8, 0, 8,
          fontImage.getHeight(), 0, x, y);
      x += 8;
    }
    return x;
  }

  /**
   * Sets the page rectangle and resets text, line table, line spacing and background color;
   * buffered also allocates an offscreen image of the page size and marks it for redraw.
   */
  private static void setPageArea(boolean buffered, int x, int y, int w,
      int h) {
    pageX = x;
    pageY = y;
    pageWidth = w;
    pageHeight = h;
    pageBackColor = 0;
    lineExtra = 0;
    pageOffsets = null;
    pageLineCount = 0;
    pageText = null;
    if (buffered) {
      pageBuffer = Image.createImage(pageWidth, pageHeight);
      pageDirty = true;
    }
  }

  /**
   * Shrinks the page to the lines it can show and recentres it vertically within the old area, so
   * it must follow setPageText. Example: height 100, 10-pixel lines and 3 lines give h 30 and move
   * pageY down by 50 - 15 = 35. A buffer is recreated at the new size.
   */
  private static void updatePageArea() {
    int visibleLines = Math.min(pageLineCount, linesPerPage());
    int h = visibleLines * (lineHeight + lineExtra);
    pageY = pageY + pageHeight / 2 - h / 2;
    pageHeight = h;
    if (pageBuffer != null) {
      pageBuffer = Image.createImage(pageWidth, pageHeight);
      pageDirty = true;
    }
  }

  /**
   * Splits text into wrapped lines, storing each line's start and length packed in pageOffsets and
   * doubling the table when it fills; it relies on pageWidth and textRenderer being set. Leading
   * spaces of each line are skipped, an empty string gives zero lines, and the scroll returns to
   * the top.
   */
  private static void setPageText(String text, int align) {
    textAlign = align;
    pageScroll = 0;
    pageText = text.toCharArray();
    textPos = 0;
    int capacity = 32;
    pageOffsets = new int[capacity];
    int lineCount = 0;
    while (textPos < pageText.length) {
      skipSpaces();
      pageOffsets[lineCount] = textPos;
      int lineLength = measureLine();
      pageOffsets[lineCount] |= lineLength << 16;
      lineCount++;
      if (textPos == pageText.length) {
        break;
      }
      if (lineCount == capacity) {
        int[] old = pageOffsets;
        capacity *= 2;
        pageOffsets = new int[capacity];
        for (int i = 0; i < old.length; i++) {
          pageOffsets[i] = old[i];
        }
      }
    }
    pageLineCount = lineCount;
    if (pageBuffer != null) {
      pageDirty = true;
    }
  }

  private static void scrollPage(int delta) {
    // Moves by delta pixels only when the text fills at least one page; scrollByKey checks the
    // bounds before calling.
    int perPage = linesPerPage();
    if (pageLineCount < perPage) {
      return;
    }
    if (delta != 0) {
      pageScroll += delta;
      if (pageBuffer != null) {
        pageDirty = true;
      }
    }
  }

  private static void scrollByKey() {
    // Down (bit 8) moves one page height forward while lines remain below the page, up (bit 4)
    // moves back while not at the top. keyPressed must equal the bit exactly, so a press with
    // another key held does nothing.
    int key = keyPressed;
    switch (key) {
      case 8: {
        int total = pageLineCount * (lineHeight + lineExtra);
        if (pageScroll + pageHeight < total) {
          scrollPage(pageHeight);
        }
        break;
      }
      case 4:
        if (pageScroll > 0) {
          scrollPage(-pageHeight);
        }
        break;

    }
  }

  private static final void drawPageLines(Graphics graphics) {
    int lineX = pageX;
    if ((pageBackColor & 0xFF000000) != 0) {
      graphics.setColor(pageBackColor);
      graphics.fillRect(0, 0, pageWidth, pageHeight);
    }
    int step = lineHeight + lineExtra;
    graphics.setColor(0xFFFFFFFF);
    int bottom = pageHeight;
    int firstLine = pageScroll / step;
    int lineY = 0 - pageScroll % step;
    for (int line = firstLine; line < pageLineCount; line++) {
      int offset = pageOffsets[line] & 65535;
      int lineLength = pageOffsets[line] >> 16 & 65535;
      if (textAlign == 1) {
        lineX = (pageWidth - textRenderer.measureChars(pageText, offset,
            lineLength)) / 2;
      }
      textRenderer.drawChars(graphics, pageText, offset, lineLength, lineX,
          lineY);
      lineY += step;
      if (lineY > bottom) {
        break;
      }
    }
  }

  private static void drawPage(Graphics graphics) {
    // Buffered pages redraw into the buffer only when pageDirty, with the background forced opaque
    // so the old lines are covered, then the buffer is drawn at pageX, pageY. Unbuffered pages
    // draw straight to the screen with translate and clip set to the page, then reset to the whole
    // screen.
    if (pageText == null) {
      return;
    }
    if (pageBuffer != null) {
      if (pageDirty) {
        pageDirty = false;
        pageBackColor |= 0xFF000000;
        drawPageLines(pageBuffer.getGraphics());
      }
      graphics.drawImage(pageBuffer, pageX, pageY, Graphics.TOP | Graphics.LEFT);
      return;
    }
    graphics.translate(pageX, pageY);
    graphics.setClip(0, 0, pageWidth, pageHeight);
    drawPageLines(graphics);
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public static void clearPage() {
    // With pageText null, drawPage and the state-14 panel draw nothing.
    pageBuffer = null;
    pageText = null;
    pageOffsets = null;
  }

  private static final int linesPerPage() {
    // Whole lines only; integer division drops a partly fitting line.
    return pageHeight / (lineHeight + lineExtra);
  }

  private static int pageCount() {
    // Rounds up: 7 lines at 3 per page gives (7 + 2) / 3 = 3 pages.
    int perPage = linesPerPage();
    return (pageLineCount + (perPage - 1)) / perPage;
  }

  private static int currentPageIndex() {
    // Valid because scrolling always moves in whole page heights.
    return pageScroll / pageHeight;
  }

  /**
   * Returns how many spaces were skipped, which measureLine turns into width.
   */
  private static final int skipSpaces() {
    int start = textPos;
    int end = textPos;
    while (end < pageText.length && pageText[end] == ' ') {
      end++;
    }
    textPos = end;
    return textPos - start;
  }

  /**
   * Any char at or below the space code, newline included, ends a word.
   */
  private static final int findWordEnd(int from) {
    int end = from;
    while (end < pageText.length && pageText[end] > ' ') {
      end++;
    }
    return end;
  }

  // Measures the line starting at textPos, moves textPos to the start of the
  // next line and returns the line's length in chars.
  private static final int measureLine() {
    // Greedy wrap: words are added while each fits into pageWidth minus the width already used,
    // every run of spaces after a word costing a space width plus 1 per space. The line ends
    // before a word that does not fit, at the end of the text, or at a newline right after a word,
    // which is consumed. Example: width 60, words 25 and 30 wide, one 4-pixel space: usedWidth
    // becomes 30, and 30 still fits.
    int lineStart = textPos;
    int wordStart = lineStart;
    int lineEnd = lineStart;
    int usedWidth = 0;
    int spaceWidth = textRenderer.charWidth(' ');
    int spacePlusKern = spaceWidth + 1;
    while (wordStart < pageText.length) {
      int wordEnd = findWordEnd(wordStart);
      int wordWidth;
      if ((wordWidth = textRenderer.measureChars(pageText, wordStart,
          wordEnd - wordStart)) > pageWidth - usedWidth) {
        textPos = lineEnd;
        break;
      }
      lineEnd = wordEnd;
      if (wordEnd == pageText.length) {
        textPos = lineEnd;
        break;
      }
      if (pageText[lineEnd] == '\n') {
        textPos = lineEnd + 1;
        break;
      }
      textPos = lineEnd;
      usedWidth += wordWidth + skipSpaces() * spacePlusKern;
      wordStart = textPos;
    }
    return lineEnd - lineStart;
  }

  /**
   * Makes nextState current and prepares it. Some cases only set data and forward to another state
   * (9, 10, 11, 23, 25, 29 and 28), which tick enters on the following frame after leaving this
   * one. Clearing keyState at the end drops keys held across the change, and dirty false lets
   * paint draw again.
   */
  private void enterState() {
    frameCount = 0;
    state = nextState;
    switch (state) {
      case 1:
        option = 0;
        // Two loaded images with the separately loaded one between them.
        introFrames = new int[] { 132, -1, 133 };
        break;

      case 2:
        loadCommonImages();
        currentImage = loadImage(134);
        // The language grid starts on the current language.
        option = language;
        setSoftKeys(0, -1);
        break;

      case 3: {
        fromTitle = true;
        option = 0;
        loadCommonImages();
        menu.setReturnIndex(state);
        // With saved level progress for mode 0, the play item leads to 15, which offers to
        // continue; without it, straight to the story (13).
        if (records[2] != 0) {
          menu.addItem(loadString(16), 15);
        } else {
          menu.addItem(loadString(16), 13);
        }
        // The mode mask gives modeCount 4, so the modes submenu is listed; the other branch links
        // one mode item, which leads to the locked panel (26) unless unlocked or cheated.
        if (modeCount > 2) {
          menu.addItem(loadString(4), 4);
        } else {
          menu.addItem(loadString(19),
              !cheatActivated && (unlockMask & 8) == 0 ? 26 : 18);
        }
        if (platformUrl != null) {
          menu.addItem(loadString(77), 29);
        }
        menu.addItem(loadString(5), 5);
        menu.addItem(loadString(6), 24);
        menu.addItem(loadString(8), 7);
        menu.addItem(loadString(9), 25);
        menu.addItem(loadString(10), 9);
        menu.layout(true);
        menu.setAlignment(1);
        setSoftKeys(0, -1);
        // The title music is loaded once and kept across title visits until a later state releases
        // it.
        if (!musicStarted) {
          loadSound(Resources.getData(78), "audio/midi");
          playSound(0);
          musicStarted = true;
        }
        break;
      }

      case 4:
        // Lists modes 1 to 3; a locked mode (bit clear and no cheat) leads to panel 26, an open
        // one to state 15 + i (16, 17 or 18).
        showTextPanel(loadString(4), 18, 84);
        menu.setReturnIndex(3);
        for (int i = 1; i < 4; i++) {
          if ((0xF & 1 << i) != 0) {
            menu.addItem(loadString(16 + i),
                !cheatActivated && (unlockMask & 1 << i) == 0 ? 26 : 15 + i);
          }
        }
        menu.layout(true);
        menu.setAlignment(1);
        setSoftKeys(0, 1);
        break;

      case 5:
        showTextPanel(loadString(5), 18, 84);
        menu.setReturnIndex(3);
        menu.addItem(loadString(20), 6);
        menu.addItem(loadString(21), 2);
        menu.layout(true);
        menu.setAlignment(1);
        setSoftKeys(0, 1);
        break;

      case 6: {
        loadCommonImages();
        showTextPanel(loadString(20), 18, 84);
        int mode;
        // Reached from the intro, both items lead to the title (3); reached from the title, both
        // reuse menu.actionCode as their number.
        if (!fromTitle) {
          mode = 3;
        } else {
          mode = menu.actionCode;
        }
        menu.setReturnIndex(state);
        menu.addItem(loadString(26), mode);
        menu.addItem(loadString(27), mode);
        menu.layout(true);
        menu.setAlignment(1);
        // Item 0 stands for sound on and item 1 for off.
        menu.select(soundEnabled ? 0 : 1);
        setSoftKeys(0, -1);
        break;
      }

      case 7:
        showTextPanel(loadString(8), 18, 84);
        menu.setReturnIndex(3);
        menu.addItem(loadString(22), 27);
        menu.addItem(loadString(23), 27);
        menu.layout(true);
        menu.setAlignment(1);
        setSoftKeys(0, 1);
        break;

      case 8: {
        // Two-item dialog: bits 8-15 of option give the first item's target and bits 0-7 the
        // second's, and a set sign bit preselects the second item. Example: 0x80000B0C gives
        // targets 11 and 12 with the second selected.
        showTextPanel(pendingText, 0, 84);
        int returnIdx = option & 255;
        int action = (option & 0xFF00) >> 8;
        menu.setReturnIndex(state);
        menu.addItem(loadString(25), action);
        menu.addItem(loadString(24), returnIdx);
        menu.layout(true);
        menu.setAlignment(1);
        if ((option & 0x80000000) != 0) {
          menu.select(1);
        }
        setSoftKeys(0, -1);
        break;
      }

      case 9:
        pendingText = loadString(1);
        // First item back to the title (3), second to quit (31).
        option = 0x31F;
        nextState = 8;
        break;

      case 10:
        pendingText = loadString(11);
        option = 0x80000B0C;
        nextState = 8;
        break;

      case 11:
        pendingText = loadString(12);
        // First item back to the title; second restarts with the story (13) for mode 0 or the
        // level screen (19) otherwise.
        option = 0x300 | (stage == 0 ? 13 : 19);
        nextState = 8;
        break;

      case 13: {
        // The empty page stands until tick lays out the first story page at step 5, and the title
        // music is swapped for the story music.
        splashImage = null;
        currentImage = loadImage(96);
        setPageText("", 0);
        setSoftKeys(0, -1);
        stopSounds(0);
        releaseSound(0);
        musicStarted = false;
        loadSound(Resources.getData(81), "audio/midi");
        playSound(0);
        break;
      }

      case 14: {
        // Loads every frame image whose id is not -1, then builds GameLogic; paused stays true
        // until both succeed, and any failure is rethrown as a RuntimeException carrying the
        // cause's text.
        paused = true;

        int setIndex = 0;
        try {
          while (setIndex < FrameSet.sets.length) {
            FrameSet frameSet = FrameSet.sets[setIndex];
            for (int frameIndex = 0; frameIndex < frameSet.frames.length; frameIndex++) {
              if (frameSet.frames[frameIndex].id != -1) {
                frameSet.frames[frameIndex].loadImage();
              }
            }
            setIndex++;
          }
          gameLogic = new GameLogic();
          gameLogic.init();
          menu.clear();
          pauseIcon = loadImage(147);
          paused = false;
        } catch (Exception ex) {
          throw new RuntimeException(new StringBuffer().append("Game inits failed: ")
              .append(ex).toString());
        }
        break;
      }

      case 19:
        loadLevelImages();
        currentImage = loadImage(97);
        headerText = new StringBuffer().append(loadString(30)).append(" ")
            .append(levelNumber).toString();
        footerText = loadString(35);
        // Levels that continue a group (all but 1, 5, 9 and 13) start the marker 14 pixels left
        // (option -14, subState 3) so it slides in; the first level of a group shows it still
        // (subState 4).
        if (levelNumber % 4 != 1) {
          subState = 3;
          option = -14;
        } else {
          subState = 4;
        }
        setSoftKeys(0, 1);
        break;

      case 20:
        loadCommonImages();
        // After a finished level: in mode 0 every fourth level shows the group-complete screen
        // (21) first; otherwise the next level follows.
        if (stage == 0 && levelNumber % 4 == 0) {
          nextState = 21;
        } else {
          advanceLevel();
        }
        break;

      case 21:
        currentImage = loadImage(97);
        headerOffset = screenHeight / 2 - currentImage.getHeight();
        headerText = new StringBuffer().append(loadString(30)).append(" ")
            .append(levelNumber).toString();
        footerText = loadString(38);
        if (levelNumber == 16) {
          loadSound(Resources.getData(80), "audio/midi");
          playSound(0);
        }
        // One image per group of four levels: levels 1-4 use id 140 and levels 13-16 use id 143.
        levelImage = loadImage(140 + (levelNumber - 1) / 4);
        subState = 0;
        scrollX = -levelImage.getWidth();
        setSoftKeys(-1, -1);
        break;

      case 22: {
        // Keeps the best score per mode with the level it reached. The panel is the screen width
        // rounded down to 16 and four font rows tall; option packs the centred x of the two title
        // lines (high half for pendingText, low half for headerText) and subState holds the x
        // where the score digits follow the footer label.
        loadCommonImages();
        int base = stage * 4;
        if (score > records[base]) {
          records[base] = score;
          records[base + 1] = levelNumber;
        }
        saveRecord();
        pendingText = loadString(42);
        headerText = loadString(36);
        footerText = new StringBuffer().append(loadString(7)).append(":").toString();
        int max = Math.max(lineHeight, fontImage.getHeight());
        pageWidth = screenWidth / 16 * 16;
        pageHeight = (32 + max * 4) / 16 * 16;
        pageX = (screenWidth - pageWidth) / 2;
        pageY = (screenHeight - 28 - pageHeight) / 2;
        option = (screenWidth - textRenderer.measure(pendingText)) / 2 << 16
            | (screenWidth - textRenderer.measure(headerText)) / 2;
        subState = pageX + 16 + textRenderer.measure(footerText)
            + textRenderer.charWidth(' ');
        break;
      }

      case 23:
        pendingText = loadString(2);
        // First item back to the title; second to 17 for stage 2 or to 12 to resume the saved
        // level.
        option = 0x300 | (stage == 2 ? 17 : 12);
        nextState = 8;
        break;

      case 24: {
        // Arriving from results (sign bit set) the fire-style icon is shown; otherwise only the
        // right soft key, for going back.
        if ((option & 0x80000000) != 0) {
          setSoftKeys(0, -1);
        } else {
          setSoftKeys(-1, 1);
        }
        pendingText = loadString(33);
        int max = Math.max(lineHeight, fontImage.getHeight());
        pageWidth = screenWidth / 16 * 16;
        // Tall enough for a title plus modeCount rows, rounded up to 16; option keeps the sign bit
        // and stores the right edge for the numbers, 16 pixels inside the panel.
        pageHeight = (32 + max * (modeCount + 1) + 15) / 16 * 16;
        pageX = (screenWidth - pageWidth) / 2;
        pageY = (screenHeight - 28 - pageHeight) / 2;
        option = (option & 0x80000000) | (pageX + pageWidth - 16);
        break;
      }

      case 25: {
        // %v is replaced with the MIDlet-Version application property, and option 3 returns to the
        // title through the right soft key.
        option = 3;
        pendingText = loadString(43);
        int indexOf;
        if ((indexOf = pendingText.indexOf("%v")) != -1) {
          pendingText = new StringBuffer().append(pendingText.substring(0, indexOf))
              .append(app.getAppProperty("MIDlet-Version"))
              .append(pendingText.substring(indexOf + 2)).toString();
        }
        nextState = 26;
        break;
      }

      case 26: {
        // Text panel between the ground strip and the soft-key bar, so groundImage must already be
        // loaded by an earlier state. option's sign bit picks which key dismisses it, matching the
        // icon shown, and tick then goes to option's low 16 bits.
        int headerHeight = groundImage.getHeight();
        showTextPanel(pendingText, headerHeight, screenHeight - 28);
        if ((option & 0x80000000) != 0) {
          setSoftKeys(0, -1);
        } else {
          setSoftKeys(-1, 1);
        }
        pendingText = null;
        break;
      }

      case 27:
        // Relay: the state saved in subState is entered on the next tick, after this state's own
        // leave step.
        nextState = subState;
        break;

      case 28:
        try {
          // Hands headerText to the platform, ignores any failure, then quits (31).
          app.platformRequest(headerText);
        } catch (Exception ex) {
        }
        nextState = 31;
        break;

      case 29:
        headerText = platformUrl;
        nextState = 28;
        break;

      case 31:
        app.quit();
        break;

      default:
        break;
    }
    keyState = 0;
    dirty = false;
  }

  private void leaveState() {
    // Releases what the current state loaded and clears its menu, page or sounds; every exit also
    // hides both soft keys and empties ImageCache. dirty stays true until enterState runs on the
    // next tick.
    dirty = true;
    switch (state) {
      case 1:
        splashImage = null;
        introFrames = null;
        break;

      case 2:
      case 6:
        menu.clear();
        break;

      case 3:
        // The splash is dropped here because loadCommonImages reloads it when needed.
        splashImage = null;
        // fall through
      case 4:
      case 5:
      case 7:
      case 8:
        clearPage();
        menu.clear();
        break;

      case 13:
        stopSounds(0);
        releaseSound(0);
        clearPage();
        currentImage = null;
        break;

      case 14:
        // Drops GameLogic and every frame image that enterState loaded for play.
        pauseIcon = null;
        gameLogic.release();
        gameLogic = null;
        for (int setIndex = 0; setIndex < FrameSet.sets.length; setIndex++) {
          FrameSet frameSet = FrameSet.sets[setIndex];
          for (int frameIndex = 0; frameIndex < frameSet.frames.length; frameIndex++) {
            frameSet.frames[frameIndex].image = null;
          }
        }
        break;

      case 19:
        footerText = null;
        headerText = null;
        currentImage = null;
        releaseLevelImages();
        // Later screens reload these through loadCommonImages.
        releaseCommonImages();
        break;

      case 21:
        footerText = null;
        headerText = null;
        levelImage = null;
        break;

      case 26:
      case 27:
        clearPage();
        break;

      default:
        break;
    }
    setSoftKeys(-1, -1);
    ImageCache.clear();
  }

  public final void tick() {
    // Order of one frame: enter a pending state, run the current state's logic, clear the
    // one-frame press, then leave the current state if a new one was requested, so its resources
    // are released before the next tick's enterState.
    tickCount++;
    if (nextState != state) {
      enterState();
    }
    frameCount++;
    switch (state) {
      case 1:
        // Each intro image stays for more than 30 ticks; after the last one the first launch goes
        // to language selection (2) and later launches to the sound question (6).
        if (frameCount > 30) {
          splashImage = null;
          option++;
          if (option >= introFrames.length) {
            nextState = firstLaunch ? 2 : 6;
            break;
          }
          frameCount = 0;
        }
        if (splashImage == null) {
          // A failure to load the jar image is fatal.
          if (introFrames[option] == -1) {
            try {
              splashImage = Image.createImage("/d.png");
            } catch (Exception ex) {
              throw new RuntimeException(new StringBuffer().append("Unable to load: ")
                  .append(ex).toString());
            }
          } else {
            splashImage = loadImage(introFrames[option]);
          }
        }
        break;

      case 2: {
        // Five language cells in rows of 3 and 2; left and right wrap by one, up and down step by
        // 3 modulo 5. Example: option 1 down gives 4, option 4 up gives (4 + 2) % 5 = 1, and
        // option 2 down wraps to 0. Fire or left soft key saves the choice and goes to 6 on first
        // run or back to the options menu (5) from the title.
        switch (keyPressed) {
          case 1:
            option = (option + 5 - 1) % 5;
            break;
          case 2:
            option = (option + 1) % 5;
            break;
          case 4:
            option = (option + 5 - 3) % 5;
            break;
          case 8:
            option = (option + 3) % 5;
            break;
          case 16:
          case 32:
            language = option;
            Resources.setLanguage(language);
            saveRecord();
            if (!fromTitle) {
              nextState = 6;
            } else {
              nextState = 5;
            }
            break;
          default:
            break;
        }
        break;
      }

      case 3:
      case 4:
        // Choosing an item that leads to panel 26 (a locked mode) supplies the panel's text and
        // makes it return here.
        if (menu.handleInput() == 1 && nextState == 26) {
          option = state;
          pendingText = loadString(13);
        }
        break;

      case 5:
      case 8:
        menu.handleInput();
        break;

      case 6:
        // Item 0 turns sound on; the title music is resumed or stopped only if it is loaded.
        if (menu.handleInput() == 1) {
          setSoundEnabled(menu.selected == 0);
          if (musicStarted) {
            if (soundEnabled) {
              playSound(0);
            } else {
              stopSounds(0);
            }
          }
          saveRecord();
        }
        break;

      case 7:
        if (menu.handleInput() == 1) {
          // Both items lead to relay 27, which forwards to panel 26 with the text for the chosen
          // item and a return to this screen.
          subState = 26;
          option = state;
          pendingText = loadString(menu.selected == 0 ? 46 : 44);
        }
        break;

      case 12:
        // Resumes the mode's saved level and score; a saved level of 0 starts at level 1.
        levelNumber = records[stage * 4 + 2];
        score = records[stage * 4 + 3];
        if (levelNumber == 0) {
          levelNumber = 1;
        }
        nextState = 19;
        break;

      case 13: {
        // One story page per 48 ticks: page section appears at step 5 and is cleared at step 47.
        // After the twentieth page (section 19), or while fire or left soft key is held, mode 0
        // starts at level 1 with score 0.
        boolean leave = (keyState & 0x30) != 0;
        int section = frameCount / 48;
        int step = frameCount % 48;
        if (step == 5) {
          // The page sits below the ground strip and the story image, above the soft-key bar.
          int y0 = groundImage.getHeight() + 2
              + (24 + currentImage.getHeight());
          setPageArea(false, 5, y0, screenWidth - 10,
              screenHeight - 28 - 2 - y0);
          setPageText(loadString(47 + section), 1);
          updatePageArea();
        } else if (step == 47) {
          setPageText("", 0);
          if (section == 19) {
            leave = true;
          }
        }
        if (leave) {
          levelNumber = 1;
          stage = 0;
          score = 0;
          nextState = 19;
        }
        break;
      }

      case 14:
        if (paused) {
          boolean done = false;
          // No menu items means a text panel is open instead of a menu.
          if (menu.items.isEmpty()) {
            if ((keyPressed & 0x30) != 0) {
              clearPage();
              // subState -1 marks the panel opened with key 0, which closes straight back to play;
              // any other panel returns to the pause menu.
              if (subState == -1) {
                done = true;
              } else {
                showPauseMenu();
              }
            } else {
              scrollByKey();
            }
          } else {
            switch (subState & 0xFFFF) {
              case 0: {
                if (menu.handleInput() == 1) {
                  switch (menu.selected) {
                    case 0:
                      done = true;
                      break;

                    case 1:
                      showTextPanel(loadString(44), 16, screenHeight - 28 - 16);
                      menu.clear();
                      break;

                    case 2:
                      setSoundEnabled(!soundEnabled);
                      saveRecord();
                      showPauseMenu();
                      menu.select(2);
                      break;

                    case 3:
                    case 4: {
                      // Confirmation for items 3 and 4: the first item stays in state 14, the
                      // second goes to the title (3) or quits (31); subState 1 handles the answer.
                      int choiceAction;
                      showTextPanel(loadString((choiceAction = menu.selected) == 3
                              ? 0
                              : 10), 18, 84);
                      menu.setReturnIndex(state);
                      menu.addItem(loadString(25), state);
                      menu.addItem(loadString(24),
                          choiceAction == 3 ? 3 : 31);
                      menu.layout(false);
                      menu.setAlignment(1);
                      subState = 1;
                      break;
                    }
                    default:
                      break;
                  }
                }
                break;
              }
              case 1: {
                // The first item returns to the pause menu.
                if (menu.handleInput() == 1 && menu.selected == 0) {
                  showPauseMenu();
                }
                break;
              }
              default:
                break;
            }
          }
          if (done) {
            paused = false;
            menu.clear();
            setSoftKeys(-1, -1);
          }
        } else if (gameLogic.phase < 3) {
          // Left soft key opens the pause menu; key 0 opens a text panel over the game.
          if ((keyPressed & 0x20) != 0) {
            pauseGame();
          } else if ((keyPressed & 0x80) != 0) {
            paused = true;
            subState = -1;
            showTextPanel(loadString(45), 0, screenHeight);
            setSoftKeys(0, -1);
          } else {
            // GameLogic.tick returns the state to go to; returning 14 keeps play going.
            nextState = gameLogic.tick();
          }
        } else {
          // From phase 3 on, the game can no longer be paused.
          nextState = gameLogic.tick();
        }
        break;

      case 15:
      case 16:
      case 18:
        // Mode start: stage is state - 15, giving 0, 1 or 3. Saved progress for that mode leads to
        // the continue dialog (10); otherwise mode 0 opens with the story (13) and the others with
        // the level screen (19).
        levelNumber = 1;
        score = 0;
        stage = state - 15;
        if (records[stage * 4 + 2] != 0) {
          nextState = 10;
          break;
        }
        nextState = stage == 0 ? 13 : 19;
        break;

      case 17:
        // Starts stage 2 at level 3 and goes through relay 27 straight into play after releasing
        // the title music.
        levelNumber = 3;
        score = 0;
        stage = 2;
        nextState = 27;
        subState = 14;
        stopSounds(0);
        releaseSound(0);
        musicStarted = false;
        break;

      case 19:
        // Fire or left soft key starts the level through relay 27 after releasing the music; the
        // right soft key alone returns to the title.
        if ((keyPressed & 0x30) != 0) {
          nextState = 27;
          subState = 14;
          stopSounds(0);
          releaseSound(0);
          musicStarted = false;
          break;
        }
        if (keyPressed == 0x40) {
          nextState = 3;
        }
        switch (subState) {
          case 3:
            // The marker moves 1 pixel per tick from -14 until it reaches 0.
            if (++option == 0) {
              subState = 4;
            }
            break;
          default:
            break;
        }
        break;

      case 21:
        // subState 0 slides the group image in, 1 holds it and slides it out, 2 shows the message
        // and waits for a key.
        switch (subState) {
          case 1:
            // option counts down the 25-tick hold set when the slide-in ends.
            if (option > 0) {
              option--;
            } else if (scrollX < screenWidth) {
              scrollX += 25;
            } else {
              pendingText = null;
              String message = null;
              int flag = 0;
              switch (levelNumber) {
                case 4:
                  message = loadString(39);
                  break;
                case 8:
                  message = loadString(39);
                  flag = 2;
                  break;
                case 12:
                  message = loadString(39);
                  flag = 4;
                  break;
                case 16:
                  message = loadString(40);
                  flag = 8;
                  break;
                default:
                  break;
              }
              // With only two modes, the last level unlocks bits 1-3 at once (14) and earlier
              // groups unlock nothing.
              if (modeCount == 2) {
                if (levelNumber == 16) {
                  flag = 14;
                } else {
                  flag = 0;
                }
              }
              // Only a newly gained unlock produces a message; %m becomes the unlocked mode's
              // name, found from the flag's bit index. Example: flag 4 shifts to 2 and then 1, so
              // bit is 2 and the name is string 18.
              if (flag != 0 && (unlockMask & flag) == 0) {
                pendingText = loadString(14);
                unlockMask |= flag;
                int indexOf;
                if ((indexOf = pendingText.indexOf("%m")) != -1) {
                  int bit = 0;
                  for (int shifted = flag >> 1; shifted != 0; shifted >>= 1) {
                    bit++;
                  }
                  String unlockName = loadString(16 + bit);
                  pendingText = new StringBuffer().append(pendingText.substring(0, indexOf))
                      .append(unlockName)
                      .append(pendingText.substring(indexOf + 2)).toString();
                }
              }
              // The message page takes the whole screen and is then shrunk and centred around its
              // lines.
              setPageArea(false, 0, 0, screenWidth, screenHeight);
              setPageText(message, 1);
              updatePageArea();
              setSoftKeys(0, -1);
              subState = 2;
            }
            break;
          case 2:
            if ((keyPressed & 0x30) != 0) {
              // advanceLevel picks the next state; a pending unlock message is shown first in
              // panel 26 with the sign bit set, so fire continues to that state.
              advanceLevel();
              if (pendingText != null) {
                option = 0x80000000 | nextState;
                nextState = 26;
              }
            }
            break;
          case 0: {
            // Example: screen 240 and image 100 give targetX 70; from -100 the image moves 25 per
            // tick to 75, then back 2 to 73 and 71, which is within 2, so the hold starts.
            int targetX = (screenWidth - levelImage.getWidth()) / 2;
            if (scrollX < targetX) {
              scrollX += 25;
            } else if (scrollX - targetX > 2) {
              scrollX -= 2;
            } else {
              subState = 1;
              option = 25;
            }
            break;
          }
          default:
            break;
        }
        break;

      case 22:
        if ((keyPressed & 0x30) != 0) {
          nextState = 24;
          // Integer.MIN_VALUE sets only the sign bit, telling state 24 it was reached from the
          // results screen.
          option = Integer.MIN_VALUE;
        }
        setSoftKeys(0, -1);
        break;

      case 24: {
        // From results (sign bit) fire or left soft key continues; otherwise only the right soft
        // key leaves. A pending continue offer goes to 23; from results without one, a final text
        // panel returns to the title and the music is released.
        boolean fromEnd = (option & 0x80000000) != 0;
        int mask = fromEnd ? 0x30 : 0x40;
        if ((keyPressed & mask) != 0) {
          if (continueOffered) {
            continueOffered = false;
            nextState = 23;
          } else {
            nextState = 3;
            if (fromEnd) {
              nextState = 26;
              option = 0x80000003;
              pendingText = loadString(76);
              stopSounds(0);
              releaseSound(0);
            }
          }
        }
        break;
      }

      case 26:
        // The sign bit picks the dismissing keys, fire or left soft key versus right soft key, and
        // the low 16 bits give the state to return to.
        if ((keyPressed & ((option & 0x80000000) != 0 ? 0x30 : 0x40)) != 0) {
          nextState = option & 0xFFFF;
        } else {
          scrollByKey();
        }
        break;

      case 27:
        if (frameCount > 1) {
          nextState = subState;
        }
        break;

      default:
        break;
    }
    // Every press lasts one frame, whether or not a state used it.
    keyPressed = 0;
    if (nextState != state) {
      leaveState();
    }
  }

  private void loadCommonImages() {
    // Background and ground load together and only once; the splash reloads if dropped. The
    // default menu area runs from y 84 to 6 pixels into the soft-key bar.
    if (backgroundImage == null) {
      backgroundImage = loadImage(135);
      groundImage = loadImage(136);
    }
    if (splashImage == null) {
      splashImage = loadImage(137);
    }
    menu.setBounds(0, 84, screenWidth, screenHeight - 28 + 6 - 84);
  }

  private void releaseCommonImages() {
    backgroundImage = null;
    groundImage = null;
    splashImage = null;
  }

  private static void drawTiledBackground(Graphics graphics, Image image,
      int shift) {
    int width = image.getWidth();
    int height = image.getHeight();
    int mid = screenHeight / 2;
    for (int y = 0; y < screenHeight; y += height) {
      int x = -((shift >> (mid - Math.abs(y - mid)) / height) % width);
      while (x < screenWidth) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        x += width;
      }
    }
  }

  private void drawBackground(Graphics graphics) {
    // The sky scrolls 2 pixels per tick; the ground strip is drawn at the bottom and again with
    // transform 3 at the top. Example: width 64 at tick 10 starts the strip at x = -(64 - 20) =
    // -44.
    if (backgroundImage == null) {
      return;
    }
    drawTiledBackground(graphics, backgroundImage, tickCount * 2);
    if (groundImage == null) {
      return;
    }
    int width = groundImage.getWidth();
    int height = groundImage.getHeight();
    int x = -(width - tickCount * 2 % width);
    int y = screenHeight - height;
    while (x < screenWidth) {
      graphics.drawImage(groundImage, x, y, Graphics.TOP | Graphics.LEFT);
      drawRegion(graphics, groundImage, 0, 0, width, height,
          3, x, 0);
      x += width;
    }
  }

  private void loadLevelImages() {
    // Does nothing when already loaded; releaseLevelImages must run before new images are loaded.
    if (levelImages != null) {
      return;
    }
    levelImages = new Image[4];
    levelImages[0] = loadImage(91);
    levelImages[1] = loadImage(92);
    levelImages[2] = loadImage(93);
    levelImages[3] = loadImage(94);
    levelTiles = loadImage(95);
  }

  private void releaseLevelImages() {
    headerText = null;
    pendingText = null;
    levelTiles = null;
    levelImages = null;
  }

  private void drawLevelSelect(Graphics graphics) {
    // Shows two of the four group images side by side: firstGroup is the current level's group,
    // capped at 2 so a second group exists. Example: level 14 is group 3, capped to 2, so groups 2
    // and 3 are shown.
    int topY = (screenHeight - levelImages[0].getHeight()) / 2;
    int bob = 0;
    if (subState == 3) {
      bob = option;
    }
    int firstGroup = (levelNumber - 1) / 4;
    int fillIdx = 0;
    if (firstGroup > 2) {
      firstGroup = 2;
    }
    int gap = (screenWidth - levelImages[0].getWidth() * 2) / 3;
    int x = gap;
    for (int group = firstGroup; group <= firstGroup + 1; group++) {
      Image image = levelImages[group];
      graphics.drawImage(image, x, topY, Graphics.TOP | Graphics.LEFT);
      int tileY = topY + 51;
      int tileX = x + 10;
      for (int tile = 0; tile < 4; tile++) {
        // Tiles before and at the current level come from source x 0, later ones from x 6.
        drawRegion(graphics, levelTiles, fillIdx, 24, 6, 6, 0, tileX,
            tileY);
        if (group * 4 + tile == levelNumber - 1) {
          // The marker sits 8 pixels left and 26 above the current level's tile, moved by the
          // slide offset.
          drawRegion(graphics, levelTiles, 0, 0, 16, 24, 0,
              tileX - 8 + bob, tileY - 26);
          fillIdx = 6;
        }
        tileX += 14;
      }
      x += image.getWidth() + gap;
    }
  }

  private void drawHeader(Graphics graphics, int y) {
    graphics.setColor(0xFFFFFFFF);
    textRenderer.drawString(graphics, headerText,
        (screenWidth - textRenderer.measure(headerText)) / 2, y);
  }

  public static void drawScrollArrows(Graphics graphics, int x, int topY,
      int bottomY, int count, int index) {
    // Up arrow unless on the first page, down arrow unless on the last.
    if (index != 0) {
      drawRegion(graphics, arrowImage, 20, 0, 19, 13, 0, x, topY);
    }
    if (index < count - 1) {
      drawRegion(graphics, arrowImage, 40, 0, 19, 13, 0, x, bottomY);
    }
  }

  public final void paint(Graphics graphics) {
    // Draws nothing while dirty; otherwise draws the current state's screen, then the soft-key
    // icons, each a 32x28 cell of iconImage picked by its index, with -1 hiding it.
    if (!dirty) {
      switch (state) {
        case 1: {
          graphics.setColor(0xFFFFFFFF);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          int width = splashImage.getWidth();
          int height = splashImage.getHeight();
          graphics.drawImage(splashImage, screenWidth - width >> 1,
              screenHeight - height >> 1, Graphics.TOP | Graphics.LEFT);
          break;
        }
        case 2: {
          drawBackground(graphics);
          // Cells are 30x18 and 40 apart, rows 28 apart; the selection outline grows by 0 to 3
          // pixels over each 4 frames.
          int startX = (screenWidth - 110) / 2;
          int startY;
          int rowY = startY = (screenHeight - 46) / 2;
          for (int col = 0; col < 3; col++) {
            drawRegion(graphics, currentImage, 30 * col, 0, 30, 18,
                0, startX + col * 40, rowY);
          }
          int col2Start = (screenWidth - 70) / 2;
          rowY += 28;
          for (int col2 = 0; col2 < 2; col2++) {
            drawRegion(graphics, currentImage, 30 * (col2 + 3), 0, 30, 18,
                0, col2Start + col2 * 40, rowY);
          }
          graphics.setColor(0xFFFFFF);
          int selCol = option % 3;
          int selRow = option / 3;
          int pulse = frameCount % 4;
          graphics.drawRect((selRow == 0 ? startX : col2Start) - 1 + selCol
              * 40 - pulse, startY - 1 + selRow * 28 - pulse, 31 + pulse * 2,
              19 + pulse * 2);
          break;
        }
        case 3:
          drawBackground(graphics);
          graphics.drawImage(splashImage, screenWidth >> 1, 18,
              Graphics.TOP | Graphics.HCENTER);
          menu.paint(graphics);
          break;

        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
          drawBackground(graphics);
          // The panel adds 16 pixels at each side and 18 in height around the page; headerOffset
          // lines the page up inside it.
          drawPanel(graphics, pageX - 16, pageY - headerOffset,
              pageWidth + 32, 18 + pageHeight, false, true);
          drawPage(graphics);
          menu.paint(graphics);
          break;

        case 13: {
          drawBackground(graphics);
          int groundH = groundImage.getHeight() + 24;
          int width = currentImage.getWidth();
          int offsetX;
          // The story image holds still for the first three pages (144 ticks), then scrolls its
          // excess width over 768 ticks and stops. Example: width 400 on a 240 screen gives
          // maxScroll 160, so at tick 528 offsetX is -(384 * 160 / 768) = -80.
          if (frameCount / 48 < 3) {
            offsetX = 0;
          } else {
            int maxScroll = width - screenWidth;
            if ((offsetX = -((frameCount - 144) * maxScroll / 768)) < -maxScroll) {
              offsetX = -maxScroll;
            }
          }
          graphics.drawImage(currentImage, offsetX, groundH, Graphics.TOP | Graphics.LEFT);
          drawPage(graphics);
          break;
        }
        case 14:
          gameLogic.paint(graphics);
          if (paused) {
            if (!menu.items.isEmpty()) {
              menu.paint(graphics);
            }
          } else if (gameLogic.phase < 3) {
            graphics.drawImage(pauseIcon, 1, screenHeight
                - pauseIcon.getWidth() - 1, Graphics.TOP | Graphics.LEFT);
          }
          if (pageText != null) {
            int panelY = pageY - headerOffset;
            int panelSize = drawPanel(graphics, pageX - 16, panelY,
                pageWidth + 32, 18 + pageHeight, false, true);
            drawPage(graphics);
            // Arrows are centred; the bottom one uses the padded panel height from drawPanel's
            // high half.
            drawScrollArrows(graphics, (screenWidth - 19) / 2,
                panelY - 6, panelY + (panelSize >> 16)
                    - 6, pageCount(), currentPageIndex());
          }
          break;

        case 19: {
          drawBackground(graphics);
          int height = currentImage.getHeight();
          int width = currentImage.getWidth();
          int rowY = 16 + (screenHeight - 32) / 2 - height;
          for (int x = 0; x < screenWidth; x += width) {
            graphics.drawImage(currentImage, x, rowY, Graphics.TOP | Graphics.LEFT);
            drawRegion(graphics, currentImage, 0, 0, width, height,
                3, x, rowY + height);
          }
          drawLevelSelect(graphics);
          int textY = rowY + height * 2;
          int titleY = rowY - lineHeight;
          drawHeader(graphics, textY);
          // The footer blinks, shown on 5 of every 8 frames.
          if (frameCount % 8 > 2) {
            int textW = textRenderer.measure(footerText);
            textRenderer.drawString(graphics, footerText,
                (screenWidth - textW) / 2, titleY);
          }
          break;
        }

        case 21: {
          drawBackground(graphics);
          int width = currentImage.getWidth();
          int height = currentImage.getHeight();
          for (int x = 0; x < screenWidth; x += width) {
            graphics.drawImage(currentImage, x, headerOffset,
                Graphics.TOP | Graphics.LEFT);
            drawRegion(graphics, currentImage, 0, 0, width, height,
                3, x, headerOffset + height);
          }
          if (pageText != null) {
            drawPage(graphics);
          } else {
            graphics.drawImage(levelImage, scrollX, screenHeight / 2,
                Graphics.VCENTER | Graphics.LEFT);
            drawHeader(graphics, headerOffset + height * 2);
            graphics.setColor(0xFFFFFFFF);
            int footY = headerOffset - lineHeight - 4;
            if (subState >= 0 && frameCount % 8 > 2) {
              int textW = textRenderer.measure(footerText);
              textRenderer.drawString(graphics, footerText,
                  (screenWidth - textW) / 2, footY);
            }
          }
          break;
        }

        case 22: {
          drawBackground(graphics);
          drawPanel(graphics, pageX, pageY, pageWidth, pageHeight, false,
              true);
          int max = Math.max(lineHeight, fontImage.getHeight());
          graphics.setColor(0xFFFFFFFF);
          int lineY = pageY + 16;
          textRenderer.drawString(graphics, pendingText, option >> 16 & 65535,
              lineY);
          textRenderer.drawString(graphics, headerText, option & 65535,
              lineY + max);
          int footX = pageX + 16;
          int footY = pageY + pageHeight - 16 - max;
          textRenderer.drawString(graphics, footerText, footX, footY);
          // The digits are shifted up by half the height difference between the digit image and
          // the text font, so both share one line.
          drawNumber(graphics, score, subState & 65535, footY
              - (fontImage.getHeight() - lineHeight) / 2, false);
          break;
        }

        case 24: {
          drawBackground(graphics);
          int titleY = pageY;
          drawPanel(graphics, pageX, pageY, pageWidth, pageHeight, false, true);
          titleY += 16;
          drawLabel(graphics, pendingText, (screenWidth -
              textRenderer.measure(pendingText)) / 2, titleY);
          int max = Math.max(lineHeight, fontImage.getHeight());
          int valueX = option & 65535;
          int rowY2 = titleY + max;
          // One row per mode with its best score, right-aligned at the stored edge.
          for (int row = 0; row < 4; row++) {
            drawLabel(graphics, loadString(16 + row), 16, rowY2);
            drawNumber(graphics, records[row * 4], valueX, rowY2, true);
            rowY2 += max;
          }
          break;
        }

        case 26:
        case 27: {
          drawBackground(graphics);
          int panelY = pageY - headerOffset;
          int panelSize = drawPanel(graphics, pageX - 16, panelY,
              pageWidth + 32, 18 + pageHeight, false, true);
          drawPage(graphics);
          drawScrollArrows(graphics, (screenWidth - 19) / 2,
              panelY - 6, panelY + (panelSize >> 16) - 6, pageCount(),
              currentPageIndex());
          break;
        }

        default:
          break;
      }
      if (iconImage != null) {
        int iconY = screenHeight - 28;
        if (leftSoftKey != -1) {
          drawRegion(graphics, iconImage, leftSoftKey * 32, 0, 32, 28,
              0, 0, iconY);
        }
        if (rightSoftKey != -1) {
          drawRegion(graphics, iconImage, rightSoftKey * 32, 0, 32, 28,
              0, screenWidth - 32, iconY);
        }
      }
    }
  }

  public static void startTimer() {
    canvas.startTimer(66, 1);
  }

  public static void stopTimer() {
    canvas.stopTimer();
  }

  public static void resetAudio() {
    canvas.stopTimer();
    stopSounds(0);
  }

  /**
   * Centres a page in a panel whose width is the screen rounded down to 16, with 16-pixel borders
   * and 9 pixels above and below, then places the menu just under the panel. Example: pageHeight
   * 50 pads to (18 + 50 + 15) / 16 * 16 = 80, so headerOffset is 15.
   */
  public static void showTextPanel(String text, int y, int bottom) {
    int height = bottom - y;
    int x = screenWidth / 16 * 16;
    setPageArea(false, (screenWidth - x) / 2 + 16, y + 9, x - 32,
        height - 18);
    setPageText(text, 1);
    updatePageArea();
    int paddedH = (18 + pageHeight + 15) / 16 * 16;
    headerOffset = (paddedH - pageHeight) / 2;
    int top = pageY - headerOffset + paddedH + 1;
    menu.setBounds(0, top, screenWidth, screenHeight - 28 + 6 - top);
  }

  public final void setSize(int width, int height) {
    screenWidth = width;
    screenHeight = height;
  }

  private static void drawLabel(Graphics graphics, String text, int x, int y) {
    // Skips lines wholly above or below the screen.
    if (y >= -lineHeight && y <= screenHeight) {
      textRenderer.drawString(graphics, text, x, y);
    }
  }

  private static void setSoundEnabled(boolean enabled) {
    // Sounds are stopped before the flag is cleared, because stopSounds does nothing once sound is
    // off.
    if (!enabled) {
      stopSounds(0);
    }
    soundEnabled = enabled;
  }

  public static final int loadSound(byte[] data, String format) {
    return SoundManager.loadSound(data, format);
  }

  public static final void releaseSound(int id) {
    SoundManager.releaseSound(id);
  }

  public static final void playSound(int id) {
    // Nothing plays while sound is off or within soundInterval of lastSoundTime.
    if (!soundEnabled) {
      return;
    }
    if (System.currentTimeMillis() - lastSoundTime < soundInterval) {
      return;
    }
    SoundManager.playSound(id);
  }

  private static void stopSounds(int id) {
    // Acts only while sound is on.
    if (soundEnabled) {
      for (int i = 0; i < 10; i++) {
        SoundManager.stopLoadedSound(id);
      }
    }
  }

  public static final void flushSounds() {
    // Covers the 20 slots given to SoundManager.init in the constructor.
    for (int id = 0; id < 20; id++) {
      stopSounds(id);
    }
  }

  /**
   * Record 1 holds, in order: sound flag, language, unlock mask and the 16 record ints; loadRecord
   * must read the same order. Failures are ignored.
   */
  private static synchronized void saveRecord() {
    try {
      RecordStore store = RecordStore.openRecordStore("Sloop", false);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(soundEnabled);
      out.writeInt(language);
      out.writeByte(unlockMask);
      for (int i = 0; i < records.length; i++) {
        out.writeInt(records[i]);
      }
      byte[] data = bytes.toByteArray();
      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * A read that fails partway leaves the fields read so far set and the rest unchanged.
   */
  private static synchronized void loadRecord() {
    try {
      RecordStore store = RecordStore.openRecordStore("Sloop", false);
      byte[] record = store.getRecord(1);
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(bytes);
      setSoundEnabled(in.readBoolean());
      language = in.readInt();
      unlockMask = in.readByte();
      for (int i = 0; i < records.length; i++) {
        records[i] = in.readInt();
      }
      store.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  public static Image loadImage(int id) {
    return Resources.getImage(id);
  }

  /**
   * Three characters are remapped to other code points before the text is returned; all others are
   * unchanged.
   */
  public static String loadString(int id) {
    return Resources.getString(id).replace('\u00a9', '\u007f')
        .replace('\u00bf', '\u00f8').replace('\u00a1', '\u00f7');
  }

  public static void drawRegion(Graphics graphics, Image image, int srcX,
      int srcY, int srcW, int srcH, int flip, int x, int y) {
    // Zero-sized regions are skipped before reaching ImageCache.
    if (srcW == 0 || srcH == 0) {
      return;
    }
    ImageCache.drawSubImage(graphics, image, srcX, srcY, srcW, srcH, flip, x,
        y, Graphics.TOP | Graphics.LEFT);
  }

}
