/*
 * Runs a 128×128 skateboard game on a full-screen MIDP canvas: a 23-step asset load, menus, level
 * loading, side-scrolling runs with score goals, and the story and result text between runs. A
 * worker thread runs run(), which on each frame reads the shared static key arrays filled by
 * keyPressed and keyReleased, acts on screenState and, during a run, moves the world. It then asks
 * for a repaint and waits for paint() to set painted. paint() draws whatever screenState and
 * sceneStep call for, and for screens 15 and 17 it also moves to the next state. Nearly all state
 * is static and shared by both threads, with GameState holding the skater physics and score.
 * initGame() must run first: it loads the fonts and text blob and sets screenState to 15, which
 * hands control to the asset load.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Painted through the MIDP paint callback and driven by its own thread through run(); the two
 * sides meet only through static fields and the volatile painted flag.
 */
public class SkateGameCanvas extends FullCanvas implements Runnable {
  /**
   * True for free-tour runs. Briefing and result text are skipped, no goal is checked, and the end
   * of a run goes to screen 5 instead of screen 19.
   */
  static boolean freeTourMode;
  /**
   * Set each gameplay frame for world types above 3 when segmentTable[1][currentSegment] is 1. It
   * raises the scroll cap from 16 to 24 and stops the obstacle scan on non-endless worlds.
   */
  static boolean inBonusArea;
  /**
   * Menu and static screens redraw only while this is set, and paint clears it after drawing, so
   * each of those screens draws once per change.
   */
  static boolean needsRedraw = true;
  /**
   * While set, keyPressed discards every press. Level loading and the run-out at the end of a run
   * set it.
   */
  static boolean inputLocked = false;
  static boolean resultPending;
  /**
   * Chooses the "reset data?" form of screen 19 instead of the continue/retry form.
   */
  static boolean resetPrompt;
  /**
   * Set when play is paused, so that leaving the controls or quit screen returns to the pause menu
   * (2) instead of the main menu (14).
   */
  static boolean resumable;
  static boolean firstVisit;
  /**
   * dirty forces the top score bar to redraw even when score and popups are unchanged; scoreDirty
   * does the same for the footer strip at y 108.
   */
  static boolean dirty;
  static boolean scoreDirty;
  /**
   * Filled by loadMessage for kind 3: [0] skater sprite slot, [1] its frame, [2] frame for popup
   * sprite 14, [3] briefing index minus 17. Load phase 7 and screen 18 read it.
   */
  static byte[] pendingSprite = new byte[4];
  /**
   * Three rows of 17 entries, indexed by briefing message number minus 17, which gives
   * pendingSprite[0..2] for each briefing.
   */
  static byte[][] spriteCodes = new byte[][] { {2, 8, 8, 4, 4, 4, 6, 6, 9, 9, 4, 5, 5, 5, 7, 7, 6}, {2, 1, 1, 2, 2, 0, 3, 3, 0, 1, 0, 0, 4, 2, 2, 1, 1}, {6, 8, 8, 0, 0, 1, 6, 6, 7, 7, 5, 4, 2, 3, 9, 10, 6}};
  /**
   * Indexed by pendingSprite[2]; it shifts popup sprite 15 left of a fixed point so it sits beside
   * sprite 14.
   */
  static byte[] spriteOffsets = new byte[] { 0, 0, 13, 1, 1, 6, 5, 28, 10, 6, 16 };
  static byte[] dataBlob = null;
  /**
   * One slot per logical key: 0 from -1 or 2, 1 from -2 or 8 (and 5 during play), 2 from -3 or 4,
   * 3 from -4 or 6, 4 from -6, 6 from -7 or 5 off play. Values are 1 for a fresh press, 2 for
   * held, -1 for a release or consumed press, and 0 for idle. Handlers test >= 1 and write -1 to
   * consume.
   */
  static byte[] keyState = new byte[7];
  /**
   * Holds an edge that arrived while its key still showed the opposite edge, so both edges are
   * seen in turn. The end of each run() frame moves it into keyState.
   */
  static byte[] pendingKeys = new byte[7];
  /**
   * Tile maps for both background layers: layer 0 is read in at offset 0 and layer 1 at 7000. Each
   * starts with a 4-byte header (stride, height) before its tile bytes, so layer 0 must fit in
   * 7000 bytes.
   */
  static byte[] levelBuffer = new byte[9000];
  /**
   * Extra screen x added to the skater, who is otherwise drawn at x 29. finishRun sets it during
   * the run-out on non-endless worlds, so the skater rolls 30 px to the right.
   */
  static byte trackOffset;
  /**
   * Run-out distance on world type 4, advanced by scrollSpeed until it reaches 30. It also moves
   * sprite 18 in from the right.
   */
  static byte exitProgress;
  /**
   * Current screen: 1 play, 2 pause, 3 quit the loop, 4 asset load, 5 free-tour result, 7
   * free-tour level select, 8 quit prompt, 9 level load, 12 free-tour briefing, 13 controls, 14
   * main menu, 15 and 17 hand-offs to loading, 18 briefing, 19 result/continue/reset prompt, 23
   * credits.
   */
  static byte screenState;
  /**
   * selection[2] is the level index 0–5 and selection[3] is 0 for contest or 1 for sponsor; these
   * pick goals, names, best scores and win counts.
   */
  static byte[] selection = new byte[] { 0, 0, 0, 0 };
  static byte currentSegment = 0;
  static byte textIndex = 0;
  /**
   * Run sub-state: -2 live play, 0 intro panel growing, 1 typing and 2 instant intro text, 3 intro
   * done, -1 result wipe then panel, 6 and 7 result text, 8 result done, 10 after the result.
   * Screen 19 reuses it as a colour counter.
   */
  static byte sceneStep = 0;
  /**
   * Cursor on screen 19: 64 marks the upper option (no, retry or continue) and 80 the lower one
   * (yes or menu).
   */
  static byte cursorY = 64;
  /**
   * worldType whose world data and tile maps are already in levelBuffer (-1 for none). Load phase
   * 1 compares against it to skip phases 2–4.
   */
  static byte loadedLevel = -1;
  static byte pauseMenuIndex = 0;
  static byte mainMenuIndex = 0;
  static byte drawnMainMenuIndex = -1;
  /**
   * 9 shows "on" and 8 shows "off"; the value doubles as an index into the menu label arrays.
   */
  static byte sfxSetting = 9;
  static byte blinkAlt = 8;
  static byte loadStep;
  static byte loadPhase = 0;
  /**
   * Cursor on the free-tour level screen: 50 for contest, 66 for sponsor.
   */
  static byte levelCursorY = 50;
  static byte menuBaseY = 64;
  /**
   * Maps the 1-based level number to a world type. Type 4 uses the wrapping map, types 5 and 6 use
   * two sheets in turn, and types 1–3 use only layer 0.
   */
  static byte[] worldTypeByLevel = new byte[] { 4, 1, 2, 5, 3, 6 };
  static byte worldNumber = 1;
  static byte worldType = 4;
  static byte fadeStep;
  /**
   * Result mood for the speaker: 0 intro, 1 goal met, 2 goal missed. It picks mouth shapes and the
   * wipe animation.
   */
  static byte speakerMood;
  /**
   * Distance per frame in quarter pixels; position advances by scrollSpeed / 4.
   */
  static short scrollSpeed;
  static short wipeSpeed;
  static short wipeX;
  static short textX = 7;
  static short textY = 58;
  static short[][] segmentTable;
  /**
   * Progress within the current bonus segment, or along the wrapping map on world type 4. It
   * drives the layer-1 scroll, the camera drop past 315 and the 320-pixel wrap.
   */
  static short bonusDistance;
  /**
   * Length of the previous frame in ms, never below 68 because run() pads each frame. It scales
   * speed into scrollSpeed.
   */
  static short frameTime;
  /**
   * Row 0 holds ascending track positions and row 1 the ground offset used from each position to
   * the next.
   */
  static short[][] trackTable;
  static short cameraY;
  /**
   * One row per obstacle: world x, type 10–27 (a row of spriteSizes) and height above the ground.
   */
  static short[][] spriteTable;
  static String message;
  static StringBuffer textBuffer;
  static String[] mainMenuLabels = new String[] { "new game     ", "continue   ", "free tour  ", "controls  ", "sfx: ", "credits ", "exit ", "off ", "on " };
  static String[] pauseMenuLabels = new String[] { "resume   ", "menu   ", "controls  ", "sfx: ", "exit ", "off ", "on " };
  static String[] brandNames = new String[] { "Skate Tribe", "Holly Grab", "Sam's Wears", "Pixel Decks", "Slamer Shoes", "114 Video" };
  static String[] trickNames = new String[] { "flip", "grab", "slide", "ollie 360", "wheeling", "flip 360 and varial flip" };
  static String[] contestNames = new String[] { "Contest", "Sponsor" };
  static String menuText;
  public static Image[] images = new Image[6];
  /**
   * Seeded with -2, a value the popups and score never take here, so the first drawScoreBar call
   * always finds a change.
   */
  static int cachedPopupA = -2;
  static int cachedPopupB = -2;
  static int cachedScore = -2;
  /**
   * Stamped by run() at the start of each frame; paint and the game logic read it as the frame's
   * time.
   */
  static long now;
  /**
   * Start of the free-tour result screen; run() leaves it after 50000 ms even with no key.
   */
  static long lastBeatTime;
  /**
   * Refreshed while a score popup shows; finishRun waits 2000 ms after the last popup before
   * showing the result.
   */
  static long lastHitTime;
  static long lastFlashTime;
  static long startTime = 0L;
  /**
   * Start of the 53-second limit on world type 4. While play is not live it is held at the current
   * time, and resume shifts it by the paused time.
   */
  static long lastStepTime;
  static long resumeTime;
  static long lastRollTime;
  static Random random;
  static GameState gameModel;
  static cMIDlet midlet;
  /**
   * A non-endless run ends once position reaches 29 + levelPadding and stops rolling out 30
   * further.
   */
  static int levelPadding;
  /**
   * Index in spriteTable of the first obstacle not yet scrolled off the left edge; the scans in
   * run() and paint start from here.
   */
  static byte firstVisibleSprite;
  /**
   * Last trackTable interval found, so the slope search resumes from it each frame.
   */
  static int trackIndex;
  static int[] levelSizes = new int[] { 1619, 1699, 3219, 3219, 3056, 3104 };
  /**
   * Advanced by digit presses 1, 9, 7 and 3 in keyPressed; no other shown code reads it.
   */
  static int keyCombo;
  /**
   * Saved progress: [0] is the mode (0 contest, 1 sponsor) and [1] the level index that continue
   * or retry loads.
   */
  static byte[] savedPosition = new byte[2];
  /**
   * Wins per level and mode. A goal is only checked while the count is below 3, and
   * winCounts[5][1] reaching 3 counts as the game cleared.
   */
  static byte[][] winCounts = new byte[6][2];
  static int[][] bestScores = new int[6][2];
  /**
   * Base screen y for each obstacle type, indexed by type minus 10.
   */
  static final short[] spriteYOffsets = new short[] { 139, 131, 130, 146, 138, 128, 126, 137, 132, 134, 134, 145, 145, 145, 145, 130, 130, 130 };
  /**
   * Latched by runOutDone and never cleared in this class; once set, runEnded returns true
   * straight away.
   */
  public static boolean runningOut = false;
  /**
   * Slots 0–9 are skater bodies chosen by GameState.skater; 10–18 are overlays drawn by paint,
   * drawSpeaker and drawScene.
   */
  static Animation[] sprites = new Animation[19];
  /**
   * Slots 0–9 follow the skater sprites and slots 10–27 the static obstacle cells in spriteSizes;
   * paint and drawScene set and read these three arrays together.
   */
  static boolean[] spriteVisible = new boolean[28];
  static int[] spriteX = new int[28];
  static int[] spriteY = new int[28];
  // Each row: source x, source y, width, height, image slot
  static short[][] spriteSizes = {
      {     0,     0,    24,    38,     1 },
      {    24,     0,    36,    35,     1 },
      {     0,     0,    32,    40,     2 },
      {    29,   206,    34,    29,     2 },
      {    28,     0,    44,    38,     2 },
      {    31,   323,    28,    40,     2 },
      {     0,   225,    24,    37,     1 },
      {    22,   272,    30,    41,     1 },
      {     0,   281,    27,    36,     2 },
      {    31,   143,    29,    31,     2 },
      {    44,    26,    23,    15,     5 },
      {    58,     0,    37,    23,     5 },
      {     0,     0,    46,    31,     5 },
      {    70,    45,    16,     6,     5 },
      {    86,    23,    15,    15,     5 },
      {    41,     0,    17,    26,     5 },
      {     0,    22,    24,    29,     5 },
      {    67,    26,    19,    19,     5 },
      {    95,     0,    17,    22,     5 },
      {    24,    26,    20,    20,     5 },
      {    24,    26,    20,    20,     5 },
      {    86,    39,    16,     9,     5 },
      {    86,    39,    16,     9,     5 },
      {    86,    39,    16,     9,     5 },
      {    86,    39,    16,     9,     5 },
      {     0,     0,    41,    22,     5 },
      {     0,     0,    41,    22,     5 },
      {     0,     0,    41,    22,     5 }
   };

  /**
   * Index 0 or 1 selects the background layer. offset, stride and height come from loadTileMap,
   * and the scroll values from paint each frame.
   */
  static int[] backgroundOffset = new int[2];
  static int[] backgroundStride = new int[2];
  static int[] backgroundHeight = new int[2];
  static boolean[] backgroundVisible = new boolean[2];
  static int[] backgroundScrollX = new int[2];
  static int[] backgroundScrollY = new int[2];
  /**
   * Layer whose stride sampleBackground and sampleMap use; drawScene sets it before drawing tiles.
   */
  static int activeLayer;
  /**
   * World offset of the current map piece. On world type 4 it grows by 320/80 per wrap, and on
   * types 5 and 6 it walks the sheet boundaries.
   */
  static int mapScrollX;
  static int mapScrollY;
  /**
   * 136×96 wrap-around tile cache for the play view. While it is non-null, loadScreenImages treats
   * the gameplay image set as loaded.
   */
  static Image imgMap = null;
  /**
   * Tile-aligned bounds already drawn into imgMap; a negative blockXOld forces a full refill on
   * the next draw.
   */
  static int blockXOld;
  static int blockYOld;
  static int blockXEnd;
  static int blockYEnd;
  /**
   * paint sets it and run() spins until it is true, so game logic never runs ahead of an
   * unfinished paint.
   */
  volatile boolean painted = false;

  public SkateGameCanvas(cMIDlet owner) {
    midlet = owner;
    random = new Random();
  }

  /**
   * Uses winCounts[0][0] (contest wins on the first level) to tell whether any progress exists.
   */
  private static final boolean isFirstLevelUnplayed() {
    // The first level's contest has no win yet, so nothing has been played; the menus then hide
    // continue and free tour.
    if (winCounts[0][0] == 0)
      return true;
    return false;
  }

  /**
   * The last level's sponsor mode has three wins.
   */
  private static final boolean isLastLevelCleared() {
    if (winCounts[5][1] == 3)
      return true;
    return false;
  }

  /**
   * Runs the garbage collector and then sleeps. Screens call it after drawing to slow input
   * repeat, and image swaps call it before new allocations.
   */
  static final void pause(int millis) {
    System.gc();
    try {
      Thread.sleep(millis);
    } catch (Exception ignored) {
    }
  }

  /**
   * Result is inclusive of both ends, e.g. (3, 6) gives 3 + n % 4, so 3 to 6; a one-value range
   * such as (2, 2) always gives 2.
   */
  private static final int randomInRange(int min, int max) {
    return min + Math.abs(random.nextInt()) % (max - min + 1);
  }

  private static final void setTextOrigin(int x, int y) {
    // Resets textIndex so the typewriter in paint starts from the first character at the new
    // origin.
    textIndex = 0;
    textX = (byte)x;
    textY = (byte)y;
  }

  private static final void loadMessage(int messageIndex, int offsetX, int offsetY, int kind) {
    message = null;
    // Kinds 0 (intro), 1 (goal met) and 2 (missed) pick from number ranges chosen by the saved
    // mode; kind 3 picks a briefing by world and saved mode. The incoming messageIndex is replaced
    // in every kind.
    if (kind != 3) {
      if (savedPosition[0] == 0) {
        if (kind == 0) {
          if (winCounts[worldNumber - 1][0] >= 1)
            messageIndex = randomInRange(2, 2);
          else
            messageIndex = randomInRange(1, 1);
        }
        else if (kind == 1)
          messageIndex = randomInRange(3, 6);
        else if (kind == 2)
          messageIndex = randomInRange(7, 8);
      }
      else if (kind == 0)
        messageIndex = randomInRange(12, 12);
      else if (kind == 1)
        messageIndex = randomInRange(13, 13);
      else if (kind == 2)
        messageIndex = randomInRange(14, 16);
    } else {
      if (savedPosition[0] == 0) {
        if (worldNumber == 1)
          messageIndex = randomInRange(17, 17);
        else
          messageIndex = randomInRange(17, 33);
      } else if (worldNumber == 1)
        messageIndex = randomInRange(18, 19);
      else if (worldNumber == 2)
        messageIndex = randomInRange(25, 26);
      else if (worldNumber == 3)
        messageIndex = randomInRange(27, 30);
      else if (worldNumber == 4)
        messageIndex = randomInRange(23, 24);
      else if (worldNumber == 5)
        messageIndex = randomInRange(20, 22);
      else
        messageIndex = randomInRange(31, 32);
      // Kind 3 numbers run from 17 to 33, so subtracting 17 indexes the 17 columns of spriteCodes.
      pendingSprite[0] = spriteCodes[0][(messageIndex - 17)];
      pendingSprite[1] = spriteCodes[1][(messageIndex - 17)];
      pendingSprite[2] = spriteCodes[2][(messageIndex - 17)];
      pendingSprite[3] = (byte)(messageIndex - 17);
    }
    try {
      int pos = 0;
      try {
        // The blob starts with a count, then one length byte per message, then the texts
        byte count = dataBlob[(pos++)];
        int textOffset = 0;
        int textStart = pos + count;
        // Message numbers are 1-based, so the offset adds the lengths of messages 1 to n-1. With
        // count 33 and n 3 the text starts at 34 + len1 + len2 and is dataBlob[3] bytes long.
        for (int k = 0; k < messageIndex - 1; k++)
          textOffset += dataBlob[(1 + k)];
        int start = textStart + textOffset;
        System.gc();
        message = new String(dataBlob, start, dataBlob[messageIndex]);
        textBuffer = new StringBuffer(message);
        // Each marker gets its text inserted in front of it. The marker stays in the string, and
        // drawChar, which has no glyph for it, advances 2 px.
        if (message.indexOf("*") != -1) {
          textBuffer.insert(message.indexOf("*"), GameState.goals[(worldNumber - 1)][(3 * selection[3] + winCounts[selection[2]][selection[3]])]);
          message = null;
          System.gc();
          message = textBuffer.toString();
        }
        if (message.indexOf("|") != -1) {
          textBuffer.insert(message.indexOf("|"), brandNames[selection[2]]);
          message = null;
          System.gc();
          message = textBuffer.toString();
        }
        if (message.indexOf("%") != -1) {
          textBuffer.insert(message.indexOf("%"), trickNames[selection[2]]);
          message = null;
          System.gc();
          message = textBuffer.toString();
        }
        textBuffer = null;
        System.gc();
        // Clears the pending-result flag as a side effect of any load that reaches this line.
        resultPending = false;
      } catch (Exception readError) {
        System.out.println("Fatal Error:Couldn't read text ");
      }
    }
    catch (Exception ignored) {
    }
  }

  private static final void loadTileMap(int resourceIndex, int layer) {
    // Layer 0 is read into levelBuffer at 0 and layer 1 at 7000. The first two 2-byte header
    // fields become the stride (tiles per row) and the height, and tiles start 4 bytes in.
    try {
      int base;
      if (layer == 0)
        base = 0;
      else {
        base = 7000;
      }
      cMIDlet.readResource("/data.bin", resourceIndex, levelBuffer, base, 1);
      int stride = cMIDlet.readLittleEndian(levelBuffer, base, 2);
      int height = cMIDlet.readLittleEndian(levelBuffer, base + 2, 2);
      backgroundStride[layer] = stride;
      backgroundHeight[layer] = height;
      backgroundOffset[layer] = (base + 4);
    } catch (Exception ignored) {
    }
  }

  private static final void drawSpeaker(Graphics g) {
    g.setClip(0, 0, 128, 128);
    sprites[10].paint(g);
    sprites[11].paint(g);
    g.setColor(8388608);
    // textIndex alternates the drawn mouth shape every two characters while the text types out;
    // speakerMood selects which set of shapes.
    if (textIndex % 4 < 2) {
      if (speakerMood == 0)
        g.drawLine(103, 71, 104, 71);
      else if (speakerMood == 1) {
        g.drawLine(102, 70, 105, 70);
        g.drawLine(103, 71, 104, 71);
      } else {
        g.drawLine(103, 71, 104, 71);
      }
    } else if (speakerMood == 0) {
      g.drawLine(102, 70, 104, 70);
      g.drawLine(105, 71, 105, 71);
      g.drawLine(103, 72, 104, 72);
    } else if (speakerMood == 1) {
      g.drawLine(101, 70, 105, 70);
      g.drawLine(102, 71, 102, 71);
      g.drawLine(105, 71, 105, 71);
      g.drawLine(103, 72, 104, 72);
    } else {
      g.drawLine(102, 71, 104, 71);
      g.drawLine(103, 72, 104, 72);
    }
  }

  // Draws one character from the bitmap font strip and advances the text cursor
  private static final void drawChar(Graphics g, int ch, int lineStartX, int position) {
    // Character 35 ('#') acts as a line break: back to the line's start x and down one 8-px line.
    if (ch == 35) {
      textX = (byte)lineStartX;
      textY += 8;
    } else if ((ch >= 65) && (ch <= 90)) {
      g.setClip(textX, textY, 5, 7);
      // Glyphs sit 5 px apart in images[0]. Upper case A–S is on the top row; T–Z is on the next
      // row (y - 7) from column 0. Advances of 4, 5 or 6 px give a proportional font.
      if (((ch >= 65) && (ch <= 72)) || ((ch >= 74) && (ch <= 76)) || ((ch >= 78) && (ch <= 83))) {
        g.drawImage(images[0], textX - (ch - 65) * 5, textY, Graphics.LEFT | Graphics.TOP);
        textX += 5;
      } else if ((ch == 85) || (ch == 90)) {
        g.drawImage(images[0], textX - (ch - 84) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
        textX += 5;
      } else if ((ch == 73) || (ch == 84)) {
        if (ch == 73)
          g.drawImage(images[0], textX - (ch - 65) * 5, textY, Graphics.LEFT | Graphics.TOP);
        else {
          g.drawImage(images[0], textX - (ch - 84) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
        }
        textX += 4;
      } else if ((ch == 77) || ((ch >= 86) && (ch <= 90))) {
        if (ch == 77)
          g.drawImage(images[0], textX - (ch - 65) * 5, textY, Graphics.LEFT | Graphics.TOP);
        else {
          g.drawImage(images[0], textX - (ch - 84) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
        }
        textX += 6;
      }
    } else if ((ch >= 97) && (ch <= 122)) {
      // Lower case a–s sits on the third row (y - 14) and t–z on the fourth row (y - 21), so the
      // ch < 117 and ch < 116 tests pick the row per width group.
      g.setClip(textX, textY, 5, 7);
      if (((ch >= 97) && (ch <= 98)) || ((ch >= 100) && (ch <= 101)) || ((ch >= 103) && (ch <= 104)) || (ch == 107) || ((ch >= 110) && (ch <= 113)) || ((ch >= 117) && (ch <= 118)) || ((ch >= 121) && (ch <= 122))) {
        if (ch < 117)
          g.drawImage(images[0], textX - (ch - 97) * 5, textY - 14, Graphics.LEFT | Graphics.TOP);
        else {
          g.drawImage(images[0], textX - (ch - 116) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
        }
        textX += 4;
      } else if (ch == 105) {
        g.drawImage(images[0], textX - (ch - 97) * 5, textY - 14, Graphics.LEFT | Graphics.TOP);
        textX += 2;
      } else if ((ch == 109) || (ch == 119)) {
        if (ch == 109)
          g.drawImage(images[0], textX - (ch - 97) * 5, textY - 14, Graphics.LEFT | Graphics.TOP);
        else {
          g.drawImage(images[0], textX - (ch - 116) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
        }
        textX += 6;
      } else if (ch == 120) {
        g.drawImage(images[0], textX - (ch - 116) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
        textX += 5;
      } else if ((ch == 99) || (ch == 102) || (ch == 106) || (ch == 114) || (ch == 115) || (ch == 116) || (ch == 108)) {
        if (ch < 116)
          g.drawImage(images[0], textX - (ch - 97) * 5, textY - 14, Graphics.LEFT | Graphics.TOP);
        else {
          g.drawImage(images[0], textX - (ch - 116) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
        }
        textX += 3;
      }
    } else if ((ch >= 48) && (ch <= 57)) {
      g.setClip(textX, textY, 5, 7);
      g.drawImage(images[0], textX - (ch - 41) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
      if (ch == 49)
        textX += 3;
      else
        textX += 4;
    } else if ((ch == 46) || (ch == 58) || (ch == 33) || (ch == 39) || (ch == 44)) {
      g.setClip(textX, textY, 3, 7);
      if (ch == 46)
        g.drawImage(images[0], textX - (ch - 39) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
      else if (ch == 58)
        g.drawImage(images[0], textX - (ch - 50) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
      else if (ch == 33)
        g.drawImage(images[0], textX - (ch - 24) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
      else if (ch == 39)
        g.drawImage(images[0], textX - (ch - 29) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
      else if (ch == 44) {
        g.drawImage(images[0], textX - (ch - 33) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
      }
      textX += 2;
    } else if ((ch == 45) || (ch == 63)) {
      g.setClip(textX, textY, 5, 7);
      if (ch == 45)
        g.drawImage(images[0], textX - (ch - 28) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
      else if (ch == 63) {
        g.drawImage(images[0], textX - (ch - 51) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
      }
      textX += 4;
    } else {
      textX += 2;
    }
  }

  private static final void drawText(int x, int y, String text, Graphics g) {
    // Draws the whole string at once and leaves textIndex at its length, which paint's end-of-text
    // test relies on.
    textIndex = 0;
    textY = (byte)y;
    textX = (byte)x;
    while (textIndex < text.length()) {
      drawChar(g, text.charAt(textIndex), x, textIndex);
      textIndex++;
    }
  }

  private static final void drawOutlinedText(String text, int x, int y, int color, Graphics g) {
    // The four black copies one pixel away in each direction form an outline; the coloured copy is
    // drawn last, on top.
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    g.setClip(0, 0, 128, 128);
    g.setColor(0);
    g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
    g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
    g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
    g.setColor(color);
    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }

  // Draws the number right-aligned, ending at the given x
  private static final void drawNumber(int value, int x, int y, Graphics g, int row) {
    int negative = 0;
    if (value < 0) {
      negative = 1;
      value = -value;
    }
    // The do-while draws a single 0 for value 0. Each 10×12 cell of images[1] holds digit d at x
    // d*10, and row picks the 12-px strip. For example, -305 ending at x 124 draws 5 at 114, 0 at
    // 104, 3 at 94.
    do {
      x -= 10;
      int digit = value % 10;
      value /= 10;
      g.setClip(x, y, 10, 12);
      g.drawImage(images[1], x - digit * 10, y - row * 12, Graphics.LEFT | Graphics.TOP);
    }while (value > 0);
    // The minus sign is the eleventh cell (source x 100), placed left of the last digit.
    if (negative != 0) {
      x -= 10;
      g.setClip(x, y, 10, 12);
      g.drawImage(images[1], x - 100, y - row * 12, Graphics.LEFT | Graphics.TOP);
    }
  }

  private static final boolean scoreMeetsGoal() {
    // The goal is goals[level][3*mode + wins], the three contest goals followed by the three
    // sponsor goals. For example, sponsor with 2 wins uses index 5. Free tour and modes with 3
    // wins never pass.
    boolean meetsGoal;
    if (!freeTourMode) {
      if (winCounts[selection[2]][selection[3]] < 3) {
        if (GameState.score >= GameState.goals[selection[2]][(3 * selection[3] + winCounts[selection[2]][selection[3]])])
          meetsGoal = true;
        else
          meetsGoal = false;
      }
      else meetsGoal = false; 
    } else
      meetsGoal = false;
    // The best score is recorded on every call, in any mode, even when no goal applies.
    if (GameState.score > bestScores[selection[2]][selection[3]])
      bestScores[selection[2]][selection[3]] = GameState.score;
    return meetsGoal;
  }

  private static final void setLayerVisible(int visible) {
    // World type 4 never shows layer 0 and only types above 3 use layer 1, so types 1–3 toggle
    // just layer 0.
    if (worldType != 4) {
      if (visible == 0)
        backgroundVisible[0] = false;
      else {
        backgroundVisible[0] = true;
      }
    }
    if (worldType > 3)
      if (visible == 0)
        backgroundVisible[1] = false;
      else
        backgroundVisible[1] = true;
  }

  private static final void drawPanel(int x, int y, int width, int height, Graphics g) {
    // A white rounded box with a black outline inset by one pixel, drawn with the full screen
    // clip.
    g.setClip(0, 0, 128, 128);
    g.setColor(16777215);
    g.fillRoundRect(x, y, width, height, 4, 4);
    g.setColor(0);
    g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 4, 4);
  }

  private static final void clearSaves() {
    // Returns the save to level 0 contest with no wins and resets the GameState model; best scores
    // are kept.
    savedPosition[0] = 0;
    savedPosition[1] = 0;
    for (int i = 0; i < 6; i++) {
      winCounts[i][0] = 0;
      winCounts[i][1] = 0;
    }
    GameState.reinit();
  }

  final void initGame()
  {
    // Clears the key arrays first so that input arriving before initialisation has no effect.
    clearKeys();

    loadImage(0, "/font.png");
    loadImage(1, "/number.png");
    // Resource 0 of data.bin is the message table that loadMessage reads.
    dataBlob = cMIDlet.readResource("/data.bin", 0, null, 0, 1);
    cMIDlet.loadSounds();
    gameModel = new GameState(this);
    // Screen 15 with loadStep 0 makes the first paint switch to screen 4, which runs the 23 load
    // steps.
    screenState = 15;
    loadStep = 0;

    resumable = false;
    firstVisit = true;
    pause(10);
  }

  private static final void loadImage(int slot, String path) {
    try {
      // On failure the slot keeps its previous value and the path is printed.
      images[slot] = Image.createImage(path);
    } catch (Exception ignored) {
      System.out.println(new StringBuffer().append("load image ").append(path).append("err").toString());
    }
  }

  private static final void runLoadStep(int step) {
    // Steps 0–22 run one per frame from screen 4. After the model assets and three palettes,
    // animations 0–9 use palette 0, 10–13 and 18 palette 1, and 14–17 palette 2.
    switch (step) { case 0:
      GameState.loadAssets();
      break;
    case 1:
      Animation.loadPalettes("/0.pal", 0);
      break;
    case 2:
      Animation.loadPalettes("/1.pal", 1);
      break;
    case 3:
      Animation.loadPalettes("/2.pal", 2);
      break;
    case 4:
      loadAnimation(0, 0);
      break;
    case 5:
      loadAnimation(1, 0);
      break;
    case 6:
      loadAnimation(2, 0);
      break;
    case 7:
      loadAnimation(3, 0);
      break;
    case 8:
      loadAnimation(4, 0);
      break;
    case 9:
      loadAnimation(5, 0);
      break;
    case 10:
      loadAnimation(6, 0);
      break;
    case 11:
      loadAnimation(7, 0);
      break;
    case 12:
      loadAnimation(8, 0);
      break;
    case 13:
      loadAnimation(9, 0);
      break;
    case 14:
      loadAnimation(10, 1);
      break;
    case 15:
      loadAnimation(11, 1);
      break;
    case 16:
      loadAnimation(12, 1);
      break;
    case 17:
      loadAnimation(13, 1);
      break;
    case 18:
      loadAnimation(14, 2);
      break;
    case 19:
      loadAnimation(15, 2);
      break;
    case 20:
      loadAnimation(16, 2);
      break;
    case 21:
      loadAnimation(17, 2);
      break;
    case 22:
      loadAnimation(18, 1);
    }
  }

  public final boolean runOutDone()
  {
    // Latched so that runEnded keeps returning true on later frames.
    runningOut = true;
    // On world type 4 the run-out lasts until exitProgress reaches 30. Phases 5 and 6 are
    // cancelled and the speed eases down by 8 per frame to 40 (phase 3 may go lower). Other worlds
    // ease the same way until position passes 30 px beyond the end point.
    if (worldType == 4) {
      if (exitProgress < 30) {
        if ((GameState.phase == 6) || (GameState.phase == 5)) {
          GameState.phase = -1;
        }
        if (GameState.speed > 40)
          GameState.speed -= 8;
        if ((GameState.speed < 40) && (GameState.phase != 3))
          GameState.speed = 40;
        exitProgress += scrollSpeed;
        return false;
      }
    }
    else if (GameState.position < 29 + levelPadding + 30) {
      if ((GameState.phase == 6) || (GameState.phase == 5)) {
        GameState.phase = -1;
      }
      if (GameState.speed > 40)
        GameState.speed -= 8;
      if ((GameState.speed < 40) && (GameState.phase != 3))
        GameState.speed = 40;
      return false;
    }

    return true;
  }

  public final void finishRun()
  {
    if ((GameState.speed < 40) && (GameState.phase != 3))
      GameState.speed = 40;
    if (worldType != 4) {
      // trackOffset is how far the skater has rolled past the run-out end. Returning while it is
      // under 30 lets the skater roll 30 px right on screen before stopping.
      trackOffset = (byte)(GameState.position - (29 + levelPadding + 30));
      if (trackOffset < 30) {
        return;
      }
    }
    if (GameState.speed > 0)
      GameState.speed = 0;
    GameState.update();
    // Waits until any bonus count-up in paint has been added to the score and 2000 ms have passed
    // since the last popup, so the result is never judged on a score still being counted.
    if ((!GameState.bonusPending) && (now - lastHitTime > 2000L)) {
      needsRedraw = true;
      inputLocked = false;
      if (!freeTourMode) {
        // resultPending makes the goal check run once. A met goal gives mood 1, a kind 1 message,
        // speaker frame 2 and sound 6; a miss gives mood 2, kind 2, frame 1 and sound 7.
        if (resultPending) {
          if (scoreMeetsGoal()) {
            speakerMood = 1;
            loadMessage(4, 0, 0, 1);
            resultPending = false;
            sprites[10].setFrame(2);
            setTextOrigin(7, 58);
            cMIDlet.playSound(6, 1);
          } else {
            speakerMood = 2;
            loadMessage(7, 0, 0, 2);
            resultPending = false;
            sprites[10].setFrame(1);
            setTextOrigin(7, 58);
            cMIDlet.playSound(7, 1);
          }
          wipeSpeed = 0;
          // sceneStep -1 starts the result wipe and panel in paint; wipeSpeed is zeroed so the
          // wipe starts slowly.
          if (sceneStep < 6) {
            clearKeys();
            sceneStep = -1;
          }
        }
      }
      else {
        // Free tour only records the best score and moves to the result screen, starting its
        // 50-second timer.
        scoreMeetsGoal();
        screenState = 5;
        lastBeatTime = now;
      }
      spriteVisible[12] = false;
    }
  }

  public final boolean runEnded()
  {
    if (runningOut) return true;
    if (worldType == 4) {
      // World type 4 ends after 53000 ms or once the goal is met (not in free tour), but only when
      // bonusDistance is past 150 and the phase is -1 or 6. Other worlds end when the skater
      // passes 29 + levelPadding outside a bonus area.
      if ((now - lastStepTime >= 53000L) || ((!freeTourMode) && (GameState.score >= GameState.goals[(worldNumber - 1)][(3 * selection[3] + winCounts[selection[2]][selection[3]])]))) {
        if ((bonusDistance > 150) && ((GameState.phase == -1) || (GameState.phase == 6)))
          return true;
      }
    }
    else if ((!inBonusArea) && (GameState.position >= 29 + levelPadding))
      return true;
    return false;
  }

  public final void updateScene()
  {
    // Once the end is reached, input is locked and blinking stops. Each frame runs runOutDone
    // until the run-out is complete, and from then finishRun.
    if (runEnded()) {
      inputLocked = true;
      clearKeys();
      GameState.flashing = false;
      if (runOutDone())
        finishRun();
    }
    else if (worldType > 3)
      if (((segmentTable[1][currentSegment] == 1) || (inBonusArea)) && (GameState.offset == 0) && (sceneStep == -2) && (GameState.phase != 5) && (GameState.phase != 3)) {
        if (GameState.speed <= 78)
          GameState.speed += 4;
        else
          GameState.speed = 80;
      } else if ((!inBonusArea) && (GameState.speed >= 68))
        GameState.speed -= 4;
  }

  private static final void loadScreenImages(int wanted) {
    // Works out which set is loaded: 2 when the map buffer exists (gameplay), 1 when images[2] is
    // set (menu), 9 when only images[3] is (controls or credits), 0 for none. It returns early
    // when the wanted set is already there.
    int current = 0;
    if (imgMap != null)
      current = 2;
    else if (images[2] != null)
      current = 1;
    else if (images[3] != null) {
      current = 9;
    }
    if (current == wanted)
      return;
    switch (current) { case 1:
      images[2] = null;
      images[3] = null;
      break;
    case 2:
      imgMap = null;
      images[3] = null;
      images[2] = null;
      break;
    case 9:
      images[3] = null; }
    // The old set is dropped and the collector run before anything new is allocated. For example,
    // from the menu (1) to controls (5), images 2 and 3 are freed and then controls.png is loaded
    // into slot 3.
    pause(100);
    switch (wanted) {
    case 1:
      loadImage(2, "/menu.png");
      loadImage(3, "/mark.png");
      break;
    case 2:
      loadImage(2, "/levelnumber.png");
      // The icon in slot 3 depends on the mode: cup.png for contest and dollar.png for sponsor.
      // drawWinDots draws from it.
      if (selection[3] == 0)
        loadImage(3, "/cup.png");
      else
        loadImage(3, "/dollar.png");
      pause(100);
      imgMap = Image.createImage(136, 96);
      // A fresh buffer holds no tiles, so the negative marker forces drawScrollingLayer to fill it
      // all on first use.
      blockXOld = -1;
      blockYOld = -1;
      break;
    case 5:
      loadImage(3, "/controls.png");
      break;
    case 6:
      loadImage(3, "/credits.png");
    }
  }

  public final void run()
  {
    // One pass per frame, until a handler sets screenState to 3, then the MIDlet is destroyed.
    while (screenState != 3) {
      now = System.currentTimeMillis();
      switch (screenState) { case 2:
        if (keyState[6] >= 1) {
          keyState[6] = -1;
          // Pause menu entries: 0 resume, 1 main menu, 3 sound toggle, 4 quit prompt; entry 2 is
          // skipped by navigation.
          switch (pauseMenuIndex) { case 0:
            loadScreenImages(2);
            screenState = 1;
            dirty = true;
            scoreDirty = true;
            // Every timer is pushed forward by the paused time; for example, a 5000 ms pause
            // extends world 4's 53-second limit by 5000 ms.
            GameState.elapsedTime += now - resumeTime;
            lastStepTime += now - resumeTime;
            lastRollTime += now - resumeTime;
            resumable = false;
            break;
          case 3:
            if (sfxSetting == 8)
              sfxSetting = 9;
            else
              sfxSetting = 8; break;
          case 1:
            screenState = 14;
            pauseMenuIndex = 0;
            clearKeys();
            resumable = false;
            // The main menu opens on new game when nothing is played, on free tour once the game
            // is cleared, and on continue otherwise.
            if (isFirstLevelUnplayed()) {
              mainMenuIndex = 0;
            }
            else if (isLastLevelCleared())
              mainMenuIndex = 2;
            else {
              mainMenuIndex = 1;
            }break;
          case 4:
            clearKeys();
            screenState = 8;
          }

          cMIDlet.playSound(2, 1);
          needsRedraw = true;
          break;
        }
        if ((keyState[3] >= 1) || (keyState[1] >= 1)) {
          keyState[3] = -1;
          keyState[1] = -1;
          // Five entries wrap forward with index 2 skipped, e.g. 1 goes to 3 and 4 wraps to 0.
          pauseMenuIndex = (byte)((pauseMenuIndex + 1) % 5);
          if (pauseMenuIndex == 2)
            pauseMenuIndex = 3;
          cMIDlet.playSound(1, 1);
          needsRedraw = true;
          break;
        }
        if ((keyState[2] < 1) && 
          (keyState[0] < 1)) break;
        keyState[2] = -1;
        keyState[0] = -1;
        pauseMenuIndex--;
        if (pauseMenuIndex < 0) {
          pauseMenuIndex = 4;
        }
        else if (pauseMenuIndex == 2)
          pauseMenuIndex = 1;
        cMIDlet.playSound(1, 1);
        needsRedraw = true;
        break;
      case 4:
        // One load step per frame, so screen 4's progress bar (loadStep of 22) moves between
        // steps; the menu opens after step 22.
        runLoadStep(loadStep);
        loadStep++;
        if (loadStep == 23) {
          screenState = 14;
          cMIDlet.playSound(0, 1);
          if (isFirstLevelUnplayed()) {
            mainMenuIndex = 0;
          }
          else if (isLastLevelCleared())
            mainMenuIndex = 2;
          else {
            mainMenuIndex = 1;
          }
          clearKeys();
        }break;
      case 5:
        if (keyState[6] >= 1) {
          keyState[6] = -1;
          screenState = 7;
          needsRedraw = true;
          cMIDlet.playSound(2, 1);
          pause(60);
        }
        else if (now - lastBeatTime > 50000L) {
          screenState = 7;
          needsRedraw = true;
          pause(60);
        } break;
      case 7:
        if (keyState[4] >= 1) {
          keyState[4] = -1;
          screenState = 14;
          cMIDlet.playSound(3, 1);
          needsRedraw = true;
          pause(1);
        }
        else if (keyState[6] >= 1) {
          keyState[6] = -1;
          cMIDlet.playSound(2, 1);
          // A level can be played in free tour only after its contest has been won once; otherwise
          // sound 3 plays and nothing else happens.
          if (winCounts[worldNumber - 1][0] > 0) {
            if (levelCursorY == 50)
              selection[3] = 0;
            else
              selection[3] = 1;
            selection[2] = (byte)(worldNumber - 1);
            needsRedraw = true;
            pause(1);
            screenState = 12;
          }
          else {
            cMIDlet.playSound(3, 1);
          }
        }
        else if (keyState[0] >= 1) {
          keyState[0] = -1;
          cMIDlet.playSound(2, 1);
          if (levelCursorY != 50) {
            levelCursorY = 50;
            needsRedraw = true;
            pause(1);
          }
        }
        else if (keyState[1] >= 1) {
          keyState[1] = -1;
          if (levelCursorY != 66) {
            cMIDlet.playSound(1, 1);
            levelCursorY = 66;
            needsRedraw = true;
            pause(1);
          }
        }
        else if (keyState[3] >= 1) {
          keyState[3] = -1;
          // Changing level resets the cursor to contest and looks up the new world type.
          if (worldNumber < 6) {
            cMIDlet.playSound(1, 1);
            levelCursorY = 50;
            worldNumber++;
            worldType = worldTypeByLevel[(worldNumber - 1)];
            needsRedraw = true;
          }
          pause(1);
        }
        else if (keyState[2] >= 1) {
          keyState[2] = -1;
          if (worldNumber > 1) {
            cMIDlet.playSound(1, 1);
            levelCursorY = 50;
            worldNumber--;
            worldType = worldTypeByLevel[(worldNumber - 1)];
            needsRedraw = true;
          }
          pause(1);
        }
        break;
      case 8:
        if (keyState[4] >= 1) {
          keyState[4] = -1;
          if (resumable)
            screenState = 2;
          else
            screenState = 14;
          needsRedraw = true;
          cMIDlet.playSound(3, 1);
          pause(60);
        }
        else if (keyState[6] >= 1) {
          keyState[6] = -1;
          screenState = 3;
          cMIDlet.playSound(2, 1);
          pause(60);
        }
        break;
      case 9:
        // Level loading runs one step per frame so the progress bar can update
        switch (loadPhase) {
        case 0:
          initSprites();
          GameState.resetRun();
          loadPhase++;
          break;
        case 1:
          loadScreenImages(0);
          // Tile sheets are dropped on every load, even when the level data is reused.
          images[5] = null;
          images[4] = null;
          // A world already in levelBuffer skips straight to the briefing phase.
          if (loadedLevel == worldType) {
            spriteVisible[12] = false;
            loadPhase = 5;
            break;
          }
          loadPhase++;
          break;
        case 2:
          GameState.loadWorld(worldType);
          loadPhase++;
          break;
        case 3:
          // Layer 1 (resource 11 or 12) is needed only for world types above 3. Layers stay hidden
          // until play starts.
          if (worldType > 3) {
            if ((worldType != 5) && (worldType != 6))
              loadTileMap(11, 1);
            else
              loadTileMap(12, 1);
            backgroundVisible[1] = false;
          }
          loadPhase++;
          break;
        case 4:
          // Layer 0 is resource 7–9 for types 1–3 and 10 for types 5 and 6; type 4 has none.
          // loadedLevel is set only once both maps are in.
          if (worldType != 4) {
            if ((worldType != 6) && (worldType != 5))
              loadTileMap(7 + worldType - 1, 0);
            else
              loadTileMap(10, 0);
            backgroundVisible[0] = false;
          }
          loadedLevel = worldType;
          loadPhase++;
          break;
        case 5:
          if (!freeTourMode) {
            setTextOrigin(12, 24);
            loadMessage(0, 0, 0, 3);
          }
          loadPhase++;
          break;
        case 6:
          if (worldType <= 3)
            loadImage(4, "/v.png");
          else
            loadImage(4, "/f.png");
          System.gc();
          if (worldType == 4)
            loadImage(5, "/o2.png");
          else
            loadImage(5, "/o1.png");
          loadPhase++;
          break;
        case 7:
          screenState = 1;
          inputLocked = false;
          // Contest and sponsor runs go to the briefing (18), with the chosen skater placed at the
          // top right and the popup sprites set up. Free tour starts play at once with sceneStep
          // -2.
          if (!freeTourMode) {
            screenState = 18;
            setLayerVisible(0);
            GameState.skater = pendingSprite[0];
            sprites[pendingSprite[0]].setFrame(pendingSprite[1]);
            spriteX[pendingSprite[0]] = 104 - spriteSizes[GameState.skater][2] / 2;
            spriteY[pendingSprite[0]] = 4;
            spriteVisible[pendingSprite[0]] = true;
            sprites[14].setFrame(pendingSprite[2]);
            sprites[14].setOffset(9, 8);
            // Popup 6 with a non-zero briefing index shows a second popup, placed 40 px right of a
            // point shifted by spriteOffsets.
            if ((pendingSprite[2] == 6) && (pendingSprite[3] != 0)) {
              sprites[15].setFrame(0);
              sprites[15].setOffset(12 - spriteOffsets[pendingSprite[2]] + 40, 8);
            }
          }
          else {
            sceneStep = -2;
            lastStepTime = now;
            GameState.landing = 0;
            GameState.refresh();
            setLayerVisible(1);
            loadScreenImages(2);
          }
          clearKeys();
          loadPhase = 0;
          break;
        }
        break;
      case 12:
        if (keyState[4] >= 1) {
          keyState[4] = -1;
          screenState = 7;
          needsRedraw = true;
          cMIDlet.playSound(3, 1);
          pause(60);
        }
        else if (keyState[6] >= 1) {
          keyState[6] = -1;
          screenState = 17;
          cMIDlet.playSound(2, 1);
          pause(60);
        }
        break;
      case 13:
        if ((keyState[4] >= 1) || (keyState[6] >= 1)) {
          keyState[4] = -1;
          keyState[6] = -1;
          if (resumable)
            screenState = 2;
          else
            screenState = 14;
          needsRedraw = true;
          pause(60);
        }
        break;
      case 14:
        if (keyState[6] >= 1) {
          keyState[6] = -1;
          switch (mainMenuIndex) {
          case 0:
          case 1:
            // New game with saved progress asks first (screen 19 with the reset prompt). Continue,
            // or new game with nothing played, loads the saved level and mode through screen 15.
            if ((!isFirstLevelUnplayed()) && (mainMenuIndex == 0)) {
              screenState = 19;
              resetPrompt = true;
            }
            else {
              screenState = 15;
              worldNumber = (byte)(savedPosition[1] + 1);
              selection[2] = savedPosition[1];
              selection[3] = savedPosition[0];
              worldType = worldTypeByLevel[(worldNumber - 1)];
            }
            freeTourMode = false;
            loadPhase = 0;
            pause(60);
            break;
          case 2:
            screenState = 7;
            worldNumber = 1;
            worldType = worldTypeByLevel[(worldNumber - 1)];
            freeTourMode = true;
            levelCursorY = 50;
            loadPhase = 0;
            pause(60);
            break;
          case 3:
            loadScreenImages(5);
            if (images[3] != null)
              screenState = 13;
            break;
          case 4:
            if (sfxSetting == 8)
              sfxSetting = 9;
            else
              sfxSetting = 8;
            break;
          case 5:
            loadScreenImages(6);
            if (images[3] != null)
              screenState = 23;
            break;
          case 6:
            screenState = 8;
          }
          cMIDlet.playSound(2, 1);
          clearKeys();
          needsRedraw = true;
          break;
        }
        if ((keyState[3] >= 1) || (keyState[1] >= 1)) {
          keyState[3] = -1;
          keyState[1] = -1;
          // Seven entries wrap forward. With nothing played, continue and free tour are skipped (1
          // goes to 3); once cleared, continue is skipped (1 goes to 2).
          mainMenuIndex = (byte)((mainMenuIndex + 1) % 7);
          if ((isFirstLevelUnplayed()) && (mainMenuIndex == 1))
            mainMenuIndex = 3;
          else if ((isLastLevelCleared()) && (mainMenuIndex == 1))
            mainMenuIndex = 2;
          cMIDlet.playSound(1, 1);
          break;
        }
        if ((keyState[2] < 1) && (keyState[0] < 1)) break;
        keyState[2] = -1;
        keyState[0] = -1;
        // Backward navigation skips the same entries: with nothing played 2 becomes 0, and once
        // cleared 1 becomes 0.
        mainMenuIndex--;
        if (mainMenuIndex < 0)
          mainMenuIndex = 6;
        else if ((isFirstLevelUnplayed()) && (mainMenuIndex == 2))
          mainMenuIndex = 0;
        else if ((isLastLevelCleared()) && (mainMenuIndex == 1))
          mainMenuIndex = 0;
        cMIDlet.playSound(1, 1);
        break;
      case 18:
        if (keyState[4] >= 1) {
          keyState[4] = -1;
          screenState = 14;
          cMIDlet.playSound(3, 1);
          needsRedraw = true;
          pause(60);
        }
        else if (keyState[6] >= 1) {
          keyState[6] = -1;
          cMIDlet.playSound(2, 1);
          // The run clock restarts on the first run and on every contest run; sponsor runs after
          // the first keep it.
          if ((firstVisit) || (selection[3] == 0)) {
            firstVisit = false;
            startTime = now;
          }
          loadScreenImages(2);
          GameState.landing = 0;
          GameState.refresh();
          // The intro starts with speaker frames reset, text at (7, 58) and sceneStep 0, which
          // grows the panel in paint before the text types out.
          loadMessage(1, 0, 0, 0);
          sprites[10].setFrame(0);
          sprites[11].setFrame(0);
          setTextOrigin(7, 58);
          sceneStep = 0;
          resultPending = true;
          needsRedraw = true;
          setLayerVisible(1);
          screenState = 1;
        }break;
      case 19:
        if (keyState[6] >= 1) {
          keyState[6] = -1;
          // On the reset prompt, the upper option (64, "no") returns to the menu. The lower one
          // clears all progress and loads level 1 contest.
          if (resetPrompt) {
            if (cursorY == 64) {
              screenState = 14;
              resetPrompt = false;
            }
            else {
              resetPrompt = false;
              clearSaves();
              screenState = 15;
              worldNumber = (byte)(savedPosition[1] + 1);
              selection[2] = savedPosition[1];
              selection[3] = savedPosition[0];
              worldType = worldTypeByLevel[(worldNumber - 1)];
              freeTourMode = false;
              loadPhase = 0;
              pause(60);
            }
          }

          else if (isLastLevelCleared()) {
            screenState = 14;
            mainMenuIndex = 2;
          }
          else if (cursorY == 64) {
            screenState = 15;
            worldNumber = (byte)(savedPosition[1] + 1);
            selection[2] = savedPosition[1];
            selection[3] = savedPosition[0];
            worldType = worldTypeByLevel[(worldNumber - 1)];
            freeTourMode = false;
          }
          else {
            screenState = 14;
            if (isFirstLevelUnplayed())
              mainMenuIndex = 0;
            else if (isLastLevelCleared())
              mainMenuIndex = 2;
            else {
              mainMenuIndex = 1;
            }
          }
          // Each visit to the prompt starts on the upper option.
          cursorY = 64;
          needsRedraw = true;
          cMIDlet.playSound(2, 1);
          pause(60);
        }
        else if (keyState[0] >= 1) {
          keyState[0] = -1;
          if (cursorY != 64) {
            cursorY = 64;
            needsRedraw = true;
            cMIDlet.playSound(1, 1);
          }
        }
        else if (keyState[1] >= 1) {
          keyState[1] = -1;
          if (cursorY != 80) {
            cursorY = 80;
            needsRedraw = true;
            cMIDlet.playSound(1, 1);
          }

        }

        break;
      case 23:
        if ((keyState[4] >= 1) || (keyState[6] >= 1)) {
          keyState[4] = -1;
          keyState[6] = -1;
          screenState = 14;
          needsRedraw = true;
          pause(60);
        }
        break;
      }
      if (screenState == 1) {
        // Confirm pauses only during live play, not while text or the result is shown.
        if ((keyState[6] >= 1) && (sceneStep == -2)) {
          keyState[6] = -1;
          pause(100);
          screenState = 2;
          resumeTime = now;
          resumable = true;
          needsRedraw = true; } 
        // Speed is scaled by frame time: speed 40 in 68 ms gives 2720 >> 8 = 10 quarter pixels.
        // Speed 80 gives 21, capped to 16 on normal tracks (4 px per frame) or 24 in bonus areas
        // and on world type 4.
        scrollSpeed = (short)(GameState.speed * frameTime >> 8);
        if ((!inBonusArea) && (worldType != 4)) {
          if (scrollSpeed > 16) {
            scrollSpeed = 16;
          }
        }
        else if (scrollSpeed > 24) {
          scrollSpeed = 24;
        }
        GameState.position += scrollSpeed / 4;
        if ((worldType > 3) && (segmentTable[1][currentSegment] == 1))
          bonusDistance += scrollSpeed / 4;
        updateScene();
        // Find the track slope for the current position
        for (int t = trackIndex; t < trackTable[0].length - 1; t++) {
          // The search stops once position is before the current interval or beyond the last track
          // entry; otherwise the interval holding position gives GameState.offset.
          if ((GameState.position >= trackTable[0][t]) && (GameState.position <= trackTable[0][(trackTable[0].length - 1)]))
          {
            if ((GameState.position >= trackTable[0][t]) && (GameState.position <= trackTable[0][(t + 1)])) {
              GameState.offset = trackTable[1][t];
              trackIndex = t;
              t = trackTable[0].length - 1;
            }
          }
          else t = trackTable[0].length - 1;
        }

        if (worldType > 3) {
          // The segment search works the same way on segmentTable, with row 1 flagging bonus
          // segments.
          for (int seg = currentSegment; seg < segmentTable[0].length; seg++) {
            if ((GameState.position >= segmentTable[0][seg]) && (GameState.position <= segmentTable[0][(segmentTable[0].length - 1)]))
            {
              if ((GameState.position >= segmentTable[0][seg]) && (GameState.position <= segmentTable[0][(seg + 1)])) {
                if (worldType == 4) {
                  // The endless world wraps back every 320 pixels
                  if (bonusDistance > 320) {
                    // Position goes back to its start and the map offsets shift by 320/80, the
                    // same fold sampleMap applies, so the drawn ground continues smoothly.
                    bonusDistance -= 320;
                    GameState.position = 29;
                    GameState.lane = 0;
                    firstVisibleSprite = 0;
                    trackIndex = 0;
                    mapScrollX += 320;
                    mapScrollY += 80;
                  }
                }
                else if (currentSegment != seg) {
                  currentSegment = (byte)seg;
                  if (mapScrollX == 0) {
                    mapScrollX = 208;
                    mapScrollY = 0;
                  }
                  else if (mapScrollX == 592) {
                    mapScrollX = 1424;
                    mapScrollY = 96;
                  }
                  else if (mapScrollX == 1808) {
                    mapScrollX = 2640;
                    mapScrollY = 192;
                  }
                  else if (mapScrollX == 208) {
                    mapScrollX = 592;
                    mapScrollY = 96;
                  }
                  else if (mapScrollX == 1424) {
                    mapScrollX = 1808;
                    mapScrollY = 192;
                  }
                  else if (mapScrollX == 2640) {
                    mapScrollX = 3024;
                    mapScrollY = 288;
                  }
                  // bonusDistance restarts relative to the new map piece, with the skater's 29-px
                  // screen x taken off.
                  bonusDistance = (short)(GameState.position - mapScrollX - 29);
                }
                seg = segmentTable[0].length - 1;
              }
            }
            else {
              seg = segmentTable[0].length - 1;
            }
          }
        }
        // When the skater's top (sprite height + 4 + air height) would pass y 102, the camera
        // moves up by the overshoot. For example, a 38-px body 70 px up gives 102 - 112 = -10, so
        // cameraY drops by a further 10.
        if (102 - (spriteSizes[GameState.skater][3] + 4 + (GameState.height - GameState.offset)) <= 0)
          cameraY = (short)(48 - GameState.offset + 102 - (spriteSizes[GameState.skater][3] + 4 + (GameState.height - GameState.offset)));
        else {
          cameraY = (short)(48 - GameState.offset);
        }
        if (worldType > 3) {
          if (segmentTable[1][currentSegment] == 1) {
            cameraY += 10;
            // Past 315 into a bonus segment the camera drifts by a quarter of the excess, i.e.
            // (bonusDistance - 315) / 4.
            if (bonusDistance > 315) {
              cameraY -= (bonusDistance - 344 + 29) / 4;
            }
            inBonusArea = true;
          }
          else {
            inBonusArea = false;
          }
        }
        short k = firstVisibleSprite;
        // World x at the right screen edge; the skater stands at screen x 29.
        int viewRight = GameState.position - 29 + 128;
        for (; (k < spriteTable.length) && (spriteTable[k][0] <= viewRight) && ((!inBonusArea) || (worldType == 4)); k++) {
          if (viewRight >= spriteTable[firstVisibleSprite][0]) {
            // Types 10 and 11 raise the ground by half the distance travelled over them, and type
            // 12 by 11/20 after its first 5 px. This overrides the track offset while the skater
            // is on them.
            switch (spriteTable[k][1]) { case 10:
            case 11:
              if ((GameState.position >= spriteTable[k][0]) && (GameState.position <= spriteTable[k][0] + spriteSizes[spriteTable[k][1]][2] - 2))
              {
                GameState.offset = (spriteTable[k][2] + (GameState.position - spriteTable[k][0]) / 2);
              }break;
            case 12:
              if ((GameState.position >= spriteTable[k][0] + 5) && (GameState.position <= spriteTable[k][0] + spriteSizes[spriteTable[k][1]][2] - 2))
              {
                GameState.offset = (spriteTable[k][2] + (GameState.position - spriteTable[k][0] - 5) * 11 / 20);
              }break;
            }
            // An obstacle whose right edge has gone left of the screen is dropped from later
            // scans.
            if (GameState.position - 29 > spriteTable[k][0] + spriteSizes[spriteTable[k][1]][2]) {
              firstVisibleSprite++;
            }
          }
        }

        // Obstacle slots are cleared every frame and paint marks again only those still in view.
        for (int n = 10; n <= 27; n++) {
          spriteVisible[n] = false;
        }
        // GameState only steps during live play. Otherwise the world 4 timer start is held at now,
        // so text screens do not use up time.
        if ((screenState != 5) && (sceneStep == -2)) {
          GameState.refresh();
        }
        else
          lastStepTime = now;
      }
      // Apply key events queued while the previous state was still being consumed
      for (int key = 0; key < 7; key++) {
        if (pendingKeys[key] == 0) {
          // With nothing queued, a press seen for one frame becomes held and a release becomes
          // idle. For example, a tap inside one frame leaves 1 with a queued -1, so handlers see
          // the press and the release shows next frame.
          if (keyState[key] == 1)
            keyState[key] = 2;
          else if (keyState[key] == -1)
            keyState[key] = 0;
        }
        else {
          keyState[key] = pendingKeys[key];
          pendingKeys[key] = 0;
        }
      }
      painted = false;
      // The asset-load screen forces the paint to run now, since each load step holds the thread.
      repaint();
      if (screenState == 4)
        serviceRepaints();
      while (!painted)
        Thread.yield();
      System.gc();
      // Frames are padded to at least 68 ms, and the real length goes into frameTime for the next
      // scroll step.
      while (System.currentTimeMillis() - now < 68L)
        Thread.yield();
      frameTime = (short)(System.currentTimeMillis() - now);
    }
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }

  final void reloadAll()
  {
    // Drops every image slot; the MIDlet must reload them before drawing again.
    for (byte b = 0; b < images.length; b++)
      images[b] = null;
    pause(60);
    GameState.reinit();
  }

  private static final void drawBackdrop(Graphics g, boolean showLogo, boolean showFooter) {
    // Makes sure the menu sheet is loaded first. The logo comes from sheet position (0, 128) and
    // the footer strip from (0, 183).
    loadScreenImages(1);
    g.setColor(85);
    g.fillRect(0, 0, 128, 128);
    g.setClip(0, 0, 128, 128);
    g.drawImage(images[2], 0, 0, Graphics.LEFT | Graphics.TOP);
    if (showLogo) {
      g.setClip(48, 16, 64, 55);
      g.drawImage(images[2], 48, -112, Graphics.LEFT | Graphics.TOP);
    }
    if (showFooter) {
      g.setClip(32, 116, 64, 11);
      g.drawImage(images[2], 32, -67, Graphics.LEFT | Graphics.TOP);
    }
  }

  private static final void drawArrow(Graphics g, int icon, int x, int y) {
    // Icons are cut from images[3] at x 0, 10, 19 and 29 (12 px wide for icon 4); callers must
    // have the menu or result sheet loaded.
    int sourceX = 0;
    int width = 10;
    switch (icon) {
    case 1:
      sourceX = 0;
      break;
    case 2:
      sourceX = 10;
      break;
    case 3:
      sourceX = 19;
      break;
    case 4:
      sourceX = 29;
      width = 12;
    }

    g.setClip(x, y, width, 11);
    g.drawImage(images[3], x - sourceX, y, Graphics.LEFT | Graphics.TOP);
  }

  private static final void drawProgress(Graphics g, int done, int total) {
    g.setClip(0, 0, 128, 128);
    g.setColor(16777215);
    g.drawRect(16, 104, 96, 5);
    // The 96-px bar fills in proportion, e.g. 11 of 22 gives 48 px.
    if (done > 0)
      g.fillRect(16, 104, done * 96 / total, 5);
  }

  private static final void loadAnimation(int index, int palette) {
    try {
      // Each animation is its own entry in spts.bin, read by index; on failure the slot is left
      // unset and the error printed.
      byte[] data = cMIDlet.readResource("/spts.bin", index, null, 0, 1);
      sprites[index] = new Animation(index, palette, data);
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
  }

  private static final void initSprites() {
    // Skater slots start visible and obstacle slots hidden. Sprites 16 and 17 start with frame -1
    // so they draw nothing until set.
    for (short s = 0; s <= 9; s++) {
      spriteVisible[s] = true;
    }

    for (short s = 10; s <= 27; s++) {
      spriteVisible[s] = false;
    }

    sprites[10].setOffset(93, 51);
    sprites[11].setOffset(94, 63);
    sprites[12].setOffset(88, 24);
    sprites[16].setFrame(-1);
    sprites[17].setOffset(11, 96);
    sprites[17].setFrame(-1);
    mapScrollX = 0;
    mapScrollY = 0;
  }

  private static final int sampleBackground(int x, int y) {
    // Reads one tile from the active layer. Coordinates are in pixels, with 8-px tiles, so the row
    // is y >> 3 times the stride plus the column, after the 4-byte header.
    int index = (y >> 3) * backgroundStride[activeLayer] + (x >> 3) + 4;
    return levelBuffer[index] & 0xFF;
  }

  // Maps a world position onto the tile map of whichever of the two loaded sheets covers it
  private static final int sampleTrack(int x, int y) {
    int layer = 1;
    int base = 4;
    // Example: x 600 falls in 592–1423, which reads layer 0 at x 216 with y 96 higher. Layer 1
    // pieces are each 384 wide, mapped back to x 0–383.
    if (x < 208) {
      layer = 0;
    } else if (x < 592) {
      base = 7004;
      x -= 208;
    } else if (x < 1424) {
      layer = 0;
      x -= 384;
      y -= 96;
    } else if (x < 1808) {
      base = 7004;
      x -= 1424;
      y -= 96;
    } else if (x < 2640) {
      layer = 0;
      x -= 1600;
      y -= 192;
    } else if (x < 3024) {
      base = 7004;
      x -= 2640;
      y -= 192;
    } else {
      layer = 0;
      x -= 1984;
      y -= 288;
    }
    int index = base + ((y >> 3) * backgroundStride[layer] + (x >> 3));
    return levelBuffer[index] & 0xFF;
  }

  private static final int sampleMap(int x, int y) {
    // Folds x into 0–319, moving y up 80 per fold, to match the world 4 wrap in run(); x 700 reads
    // as x 60 with y 160 lower.
    for (; x >= 320; y -= 80)
      x -= 320;
    int index = (y >> 3) * backgroundStride[activeLayer] + (x >> 3) + 7004;
    return levelBuffer[index] & 0xFF;
  }

  private static final void drawTiles(Graphics g, int left, int top, int right, int bottom, int bufferWidth, int bufferHeight) {
    // Draws tiles into the wrap-around buffer at coordinates modulo its size. The sheet holds 16
    // tiles per row, so tile 37 comes from column 5, row 2.
    int destY = top % bufferHeight;
    for (int y = top; y <= bottom; y += 8) {
      int destX = left % bufferWidth;
      for (int x = left; x <= right; x += 8) {
        int tile;
        // World types 1–3 read one layer, 5 and 6 read two sheets in turn, and 4 reads the
        // wrapping map.
        if (worldType < 4)
          tile = sampleBackground(x, y);
        else if (worldType > 4)
          tile = sampleTrack(x, y);
        else {
          tile = sampleMap(x, y);
        }
        g.setClip(destX, destY, 8, 8);
        g.drawImage(images[4], destX - (tile % 16 << 3), destY - (tile / 16 << 3), Graphics.LEFT | Graphics.TOP);
        destX += 8;
        if (destX >= bufferWidth)
          destX = 0;
      }
      destY += 8;
      if (destY >= bufferHeight)
        destY = 0;
    }
  }

  private static final void drawImageRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
  {
    // The play view starts under the 20-px score bar.
    destY += 20;
    g.setClip(destX, destY, width, height);
    g.drawImage(imgMap, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
  }

  // Keeps the wrap-around map buffer up to date and blits the visible window from it
  private static final void drawScrollingLayer(Graphics g, int x, int y, int width, int height) {
    int bufferWidth = imgMap.getWidth();
    int bufferHeight = imgMap.getHeight();
    Graphics bufferGraphics = imgMap.getGraphics();
    bufferGraphics.setColor(16777215);
    // Bounds are rounded down to 8-px tiles; the visible window plus a spare tile fits the 136×96
    // buffer.
    int left = x & 0xFFFFFFF8;
    int top = y & 0xFFFFFFF8;
    int right = x + bufferWidth - 8 & 0xFFFFFFF8;
    int bottom = y + bufferHeight - 8 & 0xFFFFFFF8;
    // First use after a buffer reset fills every tile.
    if (blockXOld < 0) {
      drawTiles(bufferGraphics, left, top, right, bottom, bufferWidth, bufferHeight);
      blockXOld = left;
      blockYOld = top;
      blockXEnd = right;
      blockYEnd = bottom;
    }
    int from;
    int to;
    // A sideways move draws only the newly exposed columns: moving right draws from the old right
    // edge plus 8 to the new one, and moving left draws the new columns up to the old left edge.
    if (blockXOld != left) {
      if (blockXOld < left) {
        from = blockXEnd + 8;
        to = right;
      }
      else {
        from = left;
        to = blockXOld - 8;
      }
      drawTiles(bufferGraphics, from, top, to, bottom, bufferWidth, bufferHeight);
      blockXOld = left;
      blockXEnd = right;
    }
    // Vertical moves redraw newly exposed rows the same way, across the current width.
    if (blockYOld != top) {
      if (blockYOld < top) {
        from = blockYEnd + 8;
        to = bottom;
      }
      else {
        from = top;
        to = blockYOld - 8;
      }
      drawTiles(bufferGraphics, left, from, right, to, bufferWidth, bufferHeight);
      blockYOld = top;
      blockYEnd = bottom;
    }
    // The window's start and end are taken modulo the buffer. For example, x 130 in a 136-wide
    // buffer gives start 130 and end (130 + 128) % 136 = 122, so two pieces are drawn: 6 px from
    // 130 and 122 px from 0.
    int startX = x % bufferWidth;
    int startY = y % bufferHeight;
    int endX = (x + width) % bufferWidth;
    int endY = (y + height) % bufferHeight;
    if (endX > startX) {
      if (endY > startY) {
        drawImageRegion(g, startX, startY, width, height, 0, 0);
      } else {
        drawImageRegion(g, startX, startY, width, height - endY, 0, 0);
        drawImageRegion(g, startX, 0, width, endY, 0, height - endY);
      }
    } else if (endY > startY) {
      drawImageRegion(g, startX, startY, width - endX, height, 0, 0);
      drawImageRegion(g, 0, startY, endX, height, width - endX, 0);
    } else {
      drawImageRegion(g, startX, startY, width - endX, height - endY, 0, 0);
      drawImageRegion(g, startX, 0, width - endX, endY, 0, height - endY);
      drawImageRegion(g, 0, startY, endX, height - endY, width - endX, 0);
      drawImageRegion(g, 0, 0, endX, endY, width - endX, height - endY);
    }
  }

  private static final void drawScene(Graphics g) {
    if ((backgroundVisible[0]) || (backgroundVisible[1])) {
      int scrollX;
      int scrollY;
      if (backgroundVisible[0]) {
        scrollX = backgroundScrollX[0];
        scrollY = backgroundScrollY[0];
        activeLayer = 0;
        // On world types 5 and 6 layer 0 is offset by the current map piece less the segment
        // start.
        if ((worldType == 5) || (worldType == 6)) {
          scrollX += mapScrollX - segmentTable[0][currentSegment];
          scrollY += mapScrollY;
        }
      } else {
        activeLayer = 1;
        scrollX = backgroundScrollX[1] + mapScrollX;
        scrollY = backgroundScrollY[1] + mapScrollY;
      }
      // The scroll y is shifted by 40; drawImageRegion also moves the output down 20 to clear the
      // score bar.
      drawScrollingLayer(g, scrollX, scrollY + 20 + 20, 128, 88);
    }
    for (int s = 10; s <= 27; s++) {
      if (spriteVisible[s]) {
        short[] size = spriteSizes[s];
        int x = spriteX[s];
        int y = spriteY[s];
        int cut;
        // Obstacles partly off the left edge are clipped from the cut point, and any part below y
        // 108 is cut off above the footer.
        if (x < 0)
          cut = -x;
        else {
          cut = 0;
        }
        int room = 108 - y;
        int height = size[3];
        if (height > room)
          height = room;
        g.setClip(x + cut, y, size[2] - cut, height);
        g.drawImage(images[size[4]], x - size[0], y - size[1], Graphics.LEFT | Graphics.TOP);
      }
    }

    g.setClip(0, 20, 128, 88);
    if (spriteVisible[GameState.skater]) {
      sprites[GameState.skater].setOffset(spriteX[GameState.skater], spriteY[GameState.skater]);
      sprites[GameState.skater].paint(g);
    }
    sprites[16].paint(g);
    // Sprite 17 plays once: it draws and advances each frame, and returns to -1 when its frame
    // wraps to 0.
    if (sprites[17].frameIndex >= 0) {
      int x = trackOffset + 29 - 24;
      int y;
      if ((worldType != 4) && (!inBonusArea))
        y = 90;
      else
        y = 78;
      sprites[17].setOffset(x, y);
      sprites[17].paint(g);
      sprites[17].nextFrame();
      if (sprites[17].frameIndex == 0)
        sprites[17].frameIndex = -1;
    }
    // During the run-out of a contest or sponsor run, sprite 18 enters from the right: it moves
    // with the world on normal tracks and with exitProgress on world type 4.
    if ((runningOut) && (!freeTourMode)) {
      int x = 128 + levelPadding + 30 - 10 - GameState.position;
      if (worldType != 4)
        sprites[18].setOffset(x + trackOffset, 67);
      else
        sprites[18].setOffset(128 - exitProgress, 74 - exitProgress / 4);
      sprites[18].paint(g);
    }
  }

  private static final boolean drawScoreBar(Graphics g) {
    // Popups clear 1500 ms after GameState.scoreStamp.
    if ((GameState.popupA >= 0) && (now - GameState.scoreStamp > 1500L)) {
      sprites[14].setFrame(-1);
      sprites[15].setFrame(-1);
      GameState.popupA = -1;
      GameState.popupB = -1;
    }
    // The bar is redrawn only when popups or score changed or dirty is set; a true result tells
    // paint to draw popups and score over the fresh background.
    if ((cachedPopupA != GameState.popupA) || (cachedPopupB != GameState.popupB) || (cachedScore != GameState.score))
    {
      cachedPopupA = GameState.popupA;
      cachedPopupB = GameState.popupB;
      cachedScore = GameState.score;
      dirty = true;
    }
    else if (!dirty)
    {
      return false;
    }
    g.setClip(0, 0, 128, 128);
    g.setColor(85);
    g.fillRect(0, 0, 128, 20);
    dirty = false;
    return true;
  }

  private static final void drawSelectionIcon(Graphics g) {
    // Draws a 40-px label and then a 10-px digit cell picked by selection[2] from images[2], which
    // is levelnumber.png while the gameplay set is loaded.
    g.setClip(10, 112, 40, 14);
    g.drawImage(images[2], 10, 112, Graphics.LEFT | Graphics.TOP);
    g.setClip(50, 112, 10, 14);
    g.drawImage(images[2], 10 - selection[2] * 10, 112, Graphics.LEFT | Graphics.TOP);
    drawWinDots(g);
  }

  private static final void drawWinDots(Graphics g) {
    int x = 80;
    int y = 112;
    // Marks up to and including index count use the left cell of images[3] and the rest the right
    // cell. In free tour count drops by one, so 0 wins leaves all three in the right cell.
    int count = winCounts[selection[2]][selection[3]];
    if (freeTourMode) {
      count--;
    }for (int m = 0; m < 3; m++) {
      g.setClip(x, y, 10, 11);
      if (m <= count)
        g.drawImage(images[3], x, y, Graphics.LEFT | Graphics.TOP);
      else
        g.drawImage(images[3], x - 10, y, Graphics.LEFT | Graphics.TOP);
      x += 12;
    }
  }

  private static final boolean drawScoreIfDirty(Graphics g) {
    // The footer is redrawn only when scoreDirty is set, which resume and the fail wipe do.
    if (!scoreDirty) return false;
    g.setClip(0, 0, 128, 128);
    g.setColor(85);
    g.fillRect(0, 108, 128, 20);
    scoreDirty = false;
    drawSelectionIcon(g);
    return true;
  }

  protected final void paint(Graphics g) {
    System.gc();
    switch (screenState) {
    case 1:
      // sceneStep 0 and below redraw the whole run. From 1 upward the scene is left as it is and
      // only text and the speaker are drawn.
      if (sceneStep <= 0) {
        int halfWidth = spriteSizes[GameState.skater][2] / 2;
        int bodyHeight = spriteSizes[GameState.skater][3];
        // In phase 8 sprite 16 follows skaters other than slot 0; in bonus areas the body is drawn
        // 2–4 px lower depending on skater and pose.
        if (GameState.skater != 0) {
          if (GameState.phase == 8) {
            if (inBonusArea) {
              if (GameState.skater == 4)
                bodyHeight -= 3;
              else if ((GameState.pose != 2) && (GameState.pose != 3))
                bodyHeight -= 2;
              else {
                bodyHeight -= 4;
              }
            }
            sprites[16].nextFrame();
            if (GameState.skater == 4)
              sprites[16].setOffset(trackOffset + 29 - 20, 48 - cameraY + 102 + 2 - GameState.height - 18);
            else
              sprites[16].setOffset(trackOffset + 29 - 26, 48 - cameraY + 102 + 2 - GameState.height - 18);
          }
          else {
            sprites[16].setFrame(-1);
          }
        }
        spriteX[GameState.skater] = (trackOffset + 29 - halfWidth);
        spriteY[GameState.skater] = (48 - cameraY + 102 + 2 - GameState.height - bodyHeight);
        sprites[GameState.skater].setFrame(GameState.pose);
        // While GameState.flashing is set the skater blinks, switching visibility every frame.
        if (GameState.flashing) {
          if (spriteVisible[GameState.skater]) {
            spriteVisible[GameState.skater] = false;
          }
          else {
            spriteVisible[GameState.skater] = true;
          }
        } else if (!spriteVisible[GameState.skater]) {
          spriteVisible[GameState.skater] = true;
        }
        // Types 1–3 scroll layer 0 with a fixed vertical offset per type. Higher types switch
        // between layer 0 on normal segments and layer 1 in bonus segments, where layer 1 scrolls
        // by bonusDistance.
        if (worldType <= 3) {
          backgroundScrollX[0] = (-trackOffset + GameState.position - 29);
          if (worldType == 1)
            backgroundScrollY[0] = (cameraY - 48);
          else if (worldType == 2)
            backgroundScrollY[0] = (cameraY - 48 + 8);
          else if (worldType == 3)
            backgroundScrollY[0] = (cameraY - 48 + 32);
        } else if (segmentTable[1][currentSegment] == 0) {
          if (backgroundVisible[1]) {
            backgroundVisible[0] = true;
            backgroundVisible[1] = false;
          }
          backgroundScrollX[0] = (-trackOffset + GameState.position - 29);
          backgroundScrollY[0] = (48 - cameraY);
        }
        else {
          if (backgroundVisible[0]) {
            backgroundVisible[1] = true;
            backgroundVisible[0] = false;
          }
          backgroundScrollX[1] = bonusDistance;
          backgroundScrollY[1] = (cameraY - 48 + 8 + bonusDistance / 4);
        }

        // Place the track obstacles that are inside the view
        int ramps = 0;
        // Slots 21–24 are shared by stacked obstacles and 25–27 by repeated type 25, so these
        // counters keep later items from reusing a slot.
        byte stacked = 0;
        int index = firstVisibleSprite;
        int viewRight = GameState.position - 29 + 128;
        for (; (index < spriteTable.length) && (viewRight >= spriteTable[index][0]); index++) {
          short type = spriteTable[index][1];
          int x = spriteTable[index][0] - GameState.position + 29;
          int y = spriteYOffsets[(type - 10)] - cameraY - spriteTable[index][2];
          // Type 12 is drawn 6 px left, sinking by a quarter of its screen x.
          if (type == 12) {
            spriteX[type] = (x - 6);
            spriteY[type] = (y + x / 4);
            spriteVisible[type] = true;
          } else if (type < 20) {
            spriteX[type] = x;
            spriteY[type] = y;
            spriteVisible[type] = true;
          } else if (type == 25) {
            spriteX[(25 + ramps)] = x;
            spriteY[(25 + ramps)] = y;
            spriteVisible[(25 + ramps)] = true;
            ramps++;
          }
          else {
            // Type 20 uses two slots, 20 and 19 (16 px lower). Types 21–24 stack type-20 copies 5
            // px apart; for example, type 23 fills three slots at y, y-5 and y-10.
            if (type != 20) {
              int k;
              for (k = 0; k < type - 21 + 1; k++) {
                int slot = 21 + k + stacked;
                spriteX[slot] = x;
                spriteY[slot] = (y - k * 5);
                spriteVisible[slot] = true;
              }
              stacked += k;
              continue;
            }
            spriteX[19] = x;
            spriteY[19] = (y + 16);
            spriteVisible[19] = true;
            spriteX[20] = x;
            spriteY[20] = y;
            spriteVisible[20] = true;
          }
        }

        drawScene(g);
        drawScoreIfDirty(g);
        if (drawScoreBar(g)) {
          if ((GameState.popupA >= 0) && (now - GameState.scoreStamp < 1500L)) {
            sprites[14].setFrame(GameState.popupA);
            sprites[14].setOffset(5, 4);
            sprites[14].paint(g);
            if (GameState.popupB >= 0) {
              sprites[15].setFrame(GameState.popupB);
              sprites[15].setOffset(41, 4);
              sprites[15].paint(g);
            }
            // Keeps the end-of-run result waiting while a popup is on screen.
            lastHitTime = now;
          }
          drawNumber(GameState.score, 124, 4, g, 1);
        }
        g.setClip(0, 0, 128, 128);
        // A positive pending score shows at y 24.
        if (GameState.pendingScore > 0) {
          drawNumber(GameState.pendingScore, 124, 24, g, 0);
          lastFlashTime = 0L;
        }
        else if (GameState.bonusPending) {
          // A pending bonus shows while the timer counts down by 2 from 24 (10 frames) and is then
          // added to the score, which cannot go below 0. Sprite 12 then shows for 2000 ms. A zero
          // bonus is applied at once.
          if ((GameState.bonusTimer > 4) && (GameState.pendingBonus != 0)) {
            GameState.bonusTimer -= 2;
            drawNumber(GameState.pendingBonus, 124, 24, g, 0);
            lastFlashTime = 0L;
          }
          else {
            GameState.score += GameState.pendingBonus;
            GameState.pendingBonus = 0;
            GameState.bonusTimer = 24;
            GameState.bonusPending = false;
            lastFlashTime = now;
            if (GameState.score < 0)
              GameState.score = 0;
          }
        }
        else if (now - lastFlashTime < 2000L)
          sprites[12].paint(g);
        // Only the intro (0) and result (-1) steps go on to the overlay; live play ends the frame
        // here.
        if ((sceneStep != 0) && (sceneStep != -1))
          break;
        // On a miss, sprite 13 drops from the top, speeding up by 1 each frame. wipeX goes 1, 3,
        // 6, 10 … 45, holds 2000 ms, then falls on until it passes 188.
        if ((wipeX < 188) && (sceneStep == -1) && (speakerMood == 2)) {
          if (wipeX < 40) {
            wipeSpeed++;
            wipeX += wipeSpeed;
            lastRollTime = now;
            dirty = true;
          }
          else if (now - lastRollTime < 2000L) {
            wipeSpeed = 10;
          }
          else {
            wipeSpeed++;
            wipeX += wipeSpeed;
            scoreDirty = true;
          }
          sprites[13].setOffset(45, wipeX);
          sprites[13].setFrame(1);
          sprites[13].paint(g);
          break;
        }
        // On a met goal, sprite 13 slides in from the left at the same rate, shakes ±3 px for 1500
        // ms, rests 500 ms, then leaves, speeding up by 2 per frame.
        if ((wipeX < 188) && (sceneStep == -1) && (speakerMood == 1)) {
          if (wipeX < 44) {
            wipeSpeed++;
            wipeX += wipeSpeed;
            lastRollTime = now;
            sprites[13].setOffset(wipeX, 48);
          }
          else if (now - lastRollTime < 2000L) {
            wipeSpeed = 10;
            if (now - lastRollTime < 1500L)
              sprites[13].setOffset(wipeX + randomInRange(-3, 3), 48);
            else
              sprites[13].setOffset(wipeX, 48);
          }
          else {
            wipeSpeed += 2;
            wipeX += wipeSpeed;
            sprites[13].setOffset(wipeX, 48);
          }
          sprites[13].setFrame(0);
          sprites[13].paint(g);
          break;
        }
        // The panel grows 6 px per frame from the right, with height 54*w/126. It first reaches
        // 122 at 126 px (21 frames), then typing starts: step 1 after the intro, 6 after a result.
        fadeStep += 6;
        drawPanel(127 - fadeStep, 53, fadeStep, 54 * fadeStep / 126, g);
        if (fadeStep >= 122) {
          fadeStep = 0;
          sprites[10].paint(g);
          sprites[11].paint(g);
          if (sceneStep == 0)
            sceneStep = 1;
          else
            sceneStep = 6;
        }
        break;
      }
      // Steps 1 and 6 type one character per frame; 2 and 7, set by a key press, redraw the full
      // panel and whole text at once.
      if ((sceneStep != 1) && (sceneStep != 2) && (sceneStep != 7) && (sceneStep != 6))
        break;
      if ((sceneStep != 1) && (sceneStep != 6)) {
        fadeStep = 126;
        drawPanel(127 - fadeStep, 53, fadeStep, 54 * fadeStep / 126, g);
        fadeStep = 0;
        drawText(7, 58, message, g);
        drawSpeaker(g);
      } else {
        // Typewriter effect: one character per frame
        drawChar(g, message.charAt(textIndex), 7, textIndex);
        textIndex++;
        drawSpeaker(g);
      }
      // Once the last character is out, intro steps end at 3 and result steps at 8; the next key
      // press in keyPressed acts on these.
      if (textIndex > message.length() - 1) {
        if ((sceneStep == 2) || (sceneStep == 1))
          sceneStep = 3;
        else if ((sceneStep == 7) || (sceneStep == 6))
          sceneStep = 8;
      }
      break;
    case 2:
      if (needsRedraw) {
        drawBackdrop(g, false, false);
        drawOutlinedText("pause", 46, 25, 16777215, g);
        g.setClip(0, 0, 128, 128);
        if (!freeTourMode) {
          drawPanel(3, 48, 122, 30, g);
          // The pause screen restates the goal for the current mode and win count, adding the
          // trick name in sponsor mode; free tour shows the best score instead.
          String goalText = new StringBuffer().append("Make ").append(GameState.goals[(worldNumber - 1)][(3 * selection[3] + winCounts[selection[2]][selection[3]])]).append(" points").toString();
          if (selection[3] == 1) {
            drawText(10, 55, goalText, g);
            drawText(10, 63, new StringBuffer().append("with ").append(trickNames[selection[2]]).append(".").toString(), g);
          }
          else {
            drawText(10, 55, new StringBuffer().append(goalText).append(".").toString(), g);
          }
        }
        else {
          drawPanel(1, 50, 126, 30, g);
          if (selection[3] == 1) {
            drawText(6, 54, "Do your best on this run", g);
            drawText(6, 62, new StringBuffer().append("with ").append(trickNames[selection[2]]).append(".").toString(), g);
          }
          else {
            drawText(6, 54, "Do your best on this run.", g);
          }
          if (bestScores[selection[2]][selection[3]] > 0) {
            drawText(6, 70, new StringBuffer().append("Best score is ").append(bestScores[selection[2]][selection[3]]).append(" pts.").toString(), g);
          }
        }
        menuText = pauseMenuLabels[pauseMenuIndex];
        // sfxSetting is 8 or 9, so -3 picks "off" or "on" from this list; the main menu uses -1
        // for the same purpose.
        if (pauseMenuIndex == 3)
          menuText = new StringBuffer().append(pauseMenuLabels[pauseMenuIndex]).append(pauseMenuLabels[(sfxSetting - 3)]).toString();
        // The label width is estimated at 5 px per character to centre it between the two arrows.
        int textWidth = menuText.length() * 5;
        drawOutlinedText(menuText, (128 - textWidth) / 2, 108, 16777215, g);
        drawArrow(g, 2, (128 - textWidth) / 2 - 18, 110);
        drawArrow(g, 3, (128 + textWidth) / 2 + 8, 110);
        needsRedraw = false;
        pause(60);
      }break;
    case 4:
      drawBackdrop(g, true, true);
      drawProgress(g, loadStep, 22); break;
    case 5:
      if (needsRedraw) {
        drawBackdrop(g, false, false);
        drawOutlinedText("Run finished!", 22, 16, 16777215, g);
        drawOutlinedText("Score hit:", 36, 48, 16777215, g);
        drawOutlinedText(new StringBuffer().append(GameState.score).append(" pts").toString(), 36, 64, 16777215, g);
        needsRedraw = false;
      }break;
    case 7:
      if (needsRedraw) {
        drawBackdrop(g, false, false);
        drawOutlinedText("free tour", 32, 18, 16777215, g);
        drawOutlinedText(new StringBuffer().append("level ").append(worldNumber).toString(), 39, 34, 16777215, g);
        if (worldNumber > 1)
          drawArrow(g, 2, 23, 37);
        if (worldNumber < 6)
          drawArrow(g, 3, 82, 37);
        drawOutlinedText("contest", 20, 50, 16777215, g);
        drawOutlinedText("sponsor", 20, 66, 16777215, g);
        int boxX = 78;
        // Win boxes and the cursor appear only for levels whose contest has been won; otherwise a
        // single icon is drawn.
        if (winCounts[(worldNumber - 1)][0] > 0) {
          drawOutlinedText(">", 8, levelCursorY + 1, 16777215, g);
          g.setClip(0, 0, 128, 128);
          g.setColor(16777215);
          for (int n = 0; n < 3; n++) {
            g.drawRect(boxX + n * 10, 53, 10, 10);
            g.drawRect(boxX + n * 10, 69, 10, 10);
          }
          g.setColor(0);
          for (int n = 0; n < winCounts[(worldNumber - 1)][0]; n++) {
            drawArrow(g, 4, boxX + n * 10, 53);
          }
          for (int n = 0; n < winCounts[(worldNumber - 1)][1]; n++)
            drawArrow(g, 4, boxX + n * 10, 69);
        }
        else
        {
          drawArrow(g, 1, boxX + 10, 61); }
        drawOutlinedText("back", 4, 110, 16777215, g);
        drawOutlinedText("go", 110, 110, 16777215, g);
        needsRedraw = false;
        pause(60);
      }
      break;
    case 8:
      if (needsRedraw) {
        drawBackdrop(g, false, false);
        drawOutlinedText("Do you want", 25, 32, 16777215, g);
        drawOutlinedText("to quit", 43, 48, 16777215, g);
        drawOutlinedText("the game?", 36, 64, 16777215, g);
        drawOutlinedText("back", 4, 110, 16777215, g);
        drawOutlinedText("exit", 98, 110, 16777215, g);
        needsRedraw = false;
      }break;
    case 9:
      drawProgress(g, loadPhase, 7);
      drawOutlinedText("Loading...", 48, 58, 16777215, g);
      break;
    case 12:
      if (needsRedraw) {
        drawBackdrop(g, false, false);
        drawOutlinedText("free tour", 32, 18, 16777215, g);
        drawOutlinedText(new StringBuffer().append("level ").append(worldNumber).toString(), 39, 34, 16777215, g);
        drawPanel(1, 50, 126, 30, g);
        if (selection[3] == 1) {
          drawText(6, 54, "Do your best on this run", g);
          drawText(6, 62, new StringBuffer().append("with ").append(trickNames[selection[2]]).append(".").toString(), g);
        }
        else {
          drawText(6, 54, "Do your best on this run.", g);
        }
        if (bestScores[selection[2]][selection[3]] > 0) {
          drawText(6, 70, new StringBuffer().append("Best score is ").append(bestScores[selection[2]][selection[3]]).append(" pts.").toString(), g);
        }
        drawOutlinedText("back", 4, 110, 16777215, g);
        drawOutlinedText("go", 110, 110, 16777215, g);
        needsRedraw = false;
        pause(60);
      }break;
    case 13:
      if (needsRedraw) {
        g.drawImage(images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
        needsRedraw = false;
      }break;
    case 14:
      // Redraws on a menu move or a forced redraw.
      if ((mainMenuIndex != drawnMainMenuIndex) || (needsRedraw)) {
        drawBackdrop(g, true, false);
        menuText = mainMenuLabels[mainMenuIndex];
        if (mainMenuIndex == 4)
          menuText = new StringBuffer().append(mainMenuLabels[mainMenuIndex]).append(mainMenuLabels[(sfxSetting - 1)]).toString();
        int textWidth = menuText.length() * 5;
        drawOutlinedText(menuText, (128 - textWidth) / 2, 108, 16777215, g);
        drawArrow(g, 2, (128 - textWidth) / 2 - 18, 110);
        drawArrow(g, 3, (128 + textWidth) / 2 + 8, 110);
        drawnMainMenuIndex = mainMenuIndex;
        needsRedraw = false;
        pause(60);
      }break;
    case 15:
      drawBackdrop(g, false, true);
      drawProgress(g, 0, 7);
      // With loadStep still 0, this is the first start, so it goes to the asset load (4); later it
      // goes to the level load (9) with input locked.
      if (loadStep == 0) {
        screenState = 4;
      } else {
        screenState = 9;
        inputLocked = true;
        drawOutlinedText("Loading...", 48, 58, 16777215, g);
      }break;
    case 17:
      drawBackdrop(g, false, true);
      drawProgress(g, 0, 10);
      drawOutlinedText("Loading...", 48, 58, 16777215, g);
      screenState = 9;
      inputLocked = true;
      break;
    case 18:
      if (needsRedraw) {
        g.setColor(85);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16777215);
        g.fillRoundRect(1, 1, 126, 108, 4, 4);
        drawOutlinedText("back", 4, 110, 16777215, g);
        drawOutlinedText("go", 110, 110, 16777215, g);
        // The briefing is drawn in full from textIndex, which setTextOrigin reset in load phase 5,
        // starting at x 12.
        while (textIndex < message.length()) {
          drawChar(g, message.charAt(textIndex), 12, textIndex);
          textIndex++;
        }
        g.setClip(0, 0, 128, 128);
        sprites[GameState.skater].setOffset(spriteX[GameState.skater], spriteY[GameState.skater]);
        sprites[GameState.skater].paint(g);
        sprites[14].paint(g);
        if ((pendingSprite[2] == 6) && (pendingSprite[3] != 0))
          sprites[15].paint(g);
        needsRedraw = false;
        pause(60);
      }break;
    case 19:
      if (needsRedraw) {
        needsRedraw = false;
        drawBackdrop(g, false, false);
        // The reset prompt labels the upper option "no" and the lower "yes", matching run()'s
        // handling of cursorY.
        if (resetPrompt) {
          drawOutlinedText(">", 43, cursorY, 16777215, g);
          drawOutlinedText("Do you want to", 15, 32, 16777215, g);
          drawOutlinedText("reset data ?", 22, 48, 16777215, g);
          drawOutlinedText("no", 57, 64, 16777215, g);
          drawOutlinedText("yes", 53, 80, 16777215, g);
        }
        else if (isLastLevelCleared()) {
          // Cycles the text colour on each redraw
          sceneStep++;
          if ((sceneStep > 4) || (sceneStep < 0))
            sceneStep = 0;
          int color = 16777215;
          switch (sceneStep) { case 1:
            color = 15759480;
            break;
          case 2:
            color = 7925880;
            break;
          case 3:
            color = 15790080;
            break;
          case 4:
            color = 15790320; }

          drawOutlinedText("Congratulations!", 11, 50, color, g);
          // Redraws every 400 ms (the pause plus a forced redraw), so the colour steps through
          // five values.
          pause(400);
          needsRedraw = true;
        }
        else if ((selection[2] == savedPosition[1]) && (selection[3] == savedPosition[0])) {
          drawOutlinedText(">", 36, cursorY, 16777215, g);
          drawOutlinedText(new StringBuffer().append("level ").append(worldNumber).toString(), 43, 32, 16777215, g);
          drawOutlinedText("retry", 46, 64, 16777215, g);
          drawOutlinedText("menu", 46, 80, 16777215, g);
        }
        else {
          drawOutlinedText(">", 25, cursorY, 16777215, g);
          drawOutlinedText(new StringBuffer().append("level  ").append(savedPosition[1] + 1).toString(), 43, 32, 16777215, g);
          drawOutlinedText("continue", 36, 64, 16777215, g);
          drawOutlinedText("menu", 46, 80, 16777215, g);
        }
        pause(60);
      }break;
    case 23:
      if (needsRedraw) {
        g.drawImage(images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
        needsRedraw = false;
      }break;
    }

    painted = true;
  }

  private static final void clearKeys() {
    // Clears both the current and the queued edges, so no press carries over to the next screen.
    for (int i = 0; i < 7; i++) {
      keyState[i] = 0;
      pendingKeys[i] = 0;
    }
  }

  protected final void keyPressed(int keyCode)
  {
    if (inputLocked)
      return;
    // Any press while keyCombo is 1–4 first lowers it by one, so the digits must follow in order:
    // 1 sets 2; 9 lowers it to 1 and sets 3; 7 lowers it to 2 and sets 4; 3 lowers it to 3 and
    // sets 5; then 1, 9, 7, 3 take it from 5 through 6, 7, 8 back to 0.
    if ((keyCombo > 0) && (keyCombo < 5))
      keyCombo -= 1;
    int key = -1;
    switch (keyCode) {
    case -2:
    case KEY_NUM8:
      key = 1;
      break;
    case -6:
      key = 4;
      break;
    case -4:
    case KEY_NUM6:
      key = 3;
      break;
    case -7:
      key = 6;
      break;
    case -3:
    case KEY_NUM4:
      key = 2;
      break;
    case -1:
    case KEY_NUM2:
      key = 0;
      break;
    // Key 5 acts as key 1 during play and as confirm (6) elsewhere.
    case KEY_NUM5:
      if (screenState == 1) {
        key = 1;
      } else {
        key = 6;
      }
      break;
    case KEY_NUM7:
      if (keyCombo == 2)
        keyCombo = 4;
      else if (keyCombo == 7) {
        keyCombo = 8;
      }
      break;
    case KEY_NUM9:
      if (keyCombo == 1)
        keyCombo = 3;
      else if (keyCombo == 6) {
        keyCombo = 7;
      }
      break;
    case KEY_NUM3:
      if (keyCombo == 3)
        keyCombo = 5;
      else if (keyCombo == 8) {
        keyCombo = 0;
      }
      break;
    case KEY_NUM1:
      if (keyCombo == 0)
        keyCombo = 2;
      else if (keyCombo == 5)
        keyCombo = 6;
      break;
    // Key code -11 quits at once by setting screenState 3.
    case -11:
      screenState = 3;
    }

    if (key > -1) {
      // If the key's release has not been processed yet, the press waits in pendingKeys so the
      // release is seen for one frame first.
      if (keyState[key] == -1) {
        pendingKeys[key] = 1;
      } else {
        keyState[key] = 1;
        pendingKeys[key] = 0;
      }
    }

    if (sceneStep != -2) {
      // Any key ends the finished intro and starts live play.
      if (sceneStep == 3) {
        sceneStep = -2;
        clearKeys();
      } else if (sceneStep == 8) {
        resultPending = true;
        sceneStep = 10;
        clearKeys();

        screenState = 19;
        needsRedraw = true;
        loadScreenImages(1);
        // On success, savedPosition[0] alternates contest (0) and sponsor (1). A sponsor win moves
        // on to the next level and wraps to the first after the last, unless winCounts[5][1] has
        // reached 3.
        if (scoreMeetsGoal()) {
          if (savedPosition[0] == 0) {
            savedPosition[0] = 1;
            winCounts[savedPosition[1]][0]++;
          }
          else {
            savedPosition[0] = 0;
            winCounts[savedPosition[1]][1]++;
            if (savedPosition[1] < 5)
              savedPosition[1] += 1;
            else if (!isLastLevelCleared())
              savedPosition[1] = 0;
          }
          GameState.reinit();
        }
      } else if ((sceneStep == 1) || ((sceneStep == 0) && (fadeStep > 0))) {
        sceneStep = 2;
      } else if ((sceneStep == 6) || ((sceneStep == -1) && (fadeStep > 0)))
        sceneStep = 7;
    }
  }

  protected final void keyReleased(int keyCode)
  {
    // Only direction keys and 5 record releases; confirm and back stay pressed until a handler
    // consumes them.
    int key = -1;
    switch (keyCode) {
    case -2:
    case KEY_NUM8:
      key = 1;
      break;
    case KEY_NUM5:
      key = 1;
      break;
    case -4:
    case KEY_NUM6:
      key = 3;
      break;
    case -3:
    case KEY_NUM4:
      key = 2;
      break;
    case -1:
    case KEY_NUM2:
      key = 0;
    }

    if (key > -1) {
      // A release arriving before the press was seen is queued, so the press still shows for a
      // frame.
      if (keyState[key] == 1) {
        pendingKeys[key] = -1;
      } else {
        keyState[key] = -1;
        pendingKeys[key] = 0;
      }
    }
  }

  protected final void hideNotify() {
    // When the canvas is hidden during play, the game is paused as if by confirm, so the timers
    // are shifted on resume.
    if (screenState == 1) {
      pause(100);
      screenState = 2;
      resumeTime = now;
      resumable = true;
      needsRedraw = true;
    }
  }
}
