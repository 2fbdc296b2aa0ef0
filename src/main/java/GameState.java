import javax.microedition.rms.RecordStore;

/**
 * The game model: saved progress, the level tables and the skater's ride. The canvas draws what is
 * set here.
 */
public class GameState {
  /**
   * Static, so the model has one canvas; each new GameState replaces it.
   */
  static SkateGameCanvas canvas;
  // For each level: three contest goals, then three sponsor goals, one for each win so far
  static int[][] goals = new int[][] { {1500, 2000, 2500, 800, 1200, 1600}, {900, 1200, 1500, 300, 450, 600}, {1000, 1300, 1600, 200, 300, 400}, {1800, 2300, 2800, 600, 900, 1200}, {1800, 2200, 2600, 600, 900, 1200}, {2000, 2500, 3000, 1000, 1400, 1800}};
  static int score;
  // -1 rolling, 3 crashed, 5 in the air, 6 wheeling, 8 sliding
  static int phase = -1;
  static int speed;
  static int position;
  static int offset;
  static int height;
  static int lane;
  static int skater;
  static int pose;
  // Frames spent in the current phase; 0 sets the rider up again
  static int landing;
  static boolean flashing;
  /**
   * -1 shows no popup. bank sets popupA to 11 plus the trick id, so a grab shows 12 and a wheeling
   * 15. popupB is 1 for a bonus.
   */
  static int popupA = -1;
  static int popupB = -1;
  static long scoreStamp;
  static int pendingScore;
  static int pendingBonus;
  static int bonusTimer = 24;
  static boolean bonusPending;
  // Start of the crash that is timed; the pause menu moves it on by the pause's length
  static long elapsedTime;

  // Tones: 4 jump, 5 trick landed, 8 crash.
  // Tricks: 0 flip, 1 grab, 2 slide, 3 ollie 360, 4 wheeling, 5 flip 360, 6 varial flip. Each one
  // plays its sprite sheet once and earns its points for every frame it lasts.
  static final byte[] trickSheets = new byte[] { 2, 3, 4, 5, 6, 7, 8 };
  /**
   * Indexed by trick id like trickSheets, so both arrays keep the same length and order.
   */
  static final byte[] trickPoints = new byte[] { 10, 5, 5, 10, 3, 15, 12 };
  // The trick under way, -1 for none, -2 once an air trick is done and the skater still flies
  static int trick = -1;
  static int trickFrame;
  static int lastTrick;
  /**
   * Vertical speed in the air. It drops by 1 before each frame adds it to height. A jump starts it
   * at 9, so the skater rises 8+7+...+1 = 36, and on flat ground lands 17 frames after leaving it.
   */
  static int climb;

  public GameState(SkateGameCanvas owner) {
    canvas = owner;
  }

  /**
   * Load step 0: reads the saved progress, or keeps it all zero when nothing is stored yet.
   */
  static final void loadAssets() {
    try {
      // Passing true creates the store on first use, so a new phone reads no records and keeps all
      // zeros.
      RecordStore store = RecordStore.openRecordStore("skate", true);
      if (store.getNumRecords() > 0) {
        // Only record 1 is used. Layout: bytes 0-1 level and stage, 2-13 two win counts per level,
        // 14-61 two 4-byte best scores per level.
        byte[] data = store.getRecord(1);
        SkateGameCanvas.savedPosition[0] = data[0];
        SkateGameCanvas.savedPosition[1] = data[1];
        for (int i = 0; i < 6; i++) {
          SkateGameCanvas.winCounts[i][0] = data[2 + 2 * i];
          SkateGameCanvas.winCounts[i][1] = data[3 + 2 * i];
          // Low byte first, the order reinit writes.
          SkateGameCanvas.bestScores[i][0] = cMIDlet.readLittleEndian(data, 14 + 8 * i, 4);
          SkateGameCanvas.bestScores[i][1] = cMIDlet.readLittleEndian(data, 18 + 8 * i, 4);
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {
      // A failure is only printed. Fields read before it keep their new values, and the rest keep
      // the old ones.
      System.out.println(e);
    }
  }

  /**
   * Writes the progress: level and stage, wins and best scores.
   */
  static final void reinit() {
    // 2 + 6 x 2 + 6 x 8 = 62 bytes, the layout loadAssets reads.
    byte[] data = new byte[62];
    data[0] = SkateGameCanvas.savedPosition[0];
    data[1] = SkateGameCanvas.savedPosition[1];
    for (int i = 0; i < 6; i++) {
      data[2 + 2 * i] = SkateGameCanvas.winCounts[i][0];
      data[3 + 2 * i] = SkateGameCanvas.winCounts[i][1];
      for (int b = 0; b < 4; b++) {
        // Low byte first. For example, 123456 (0x0001E240) is written as 0x40, 0xE2, 0x01, 0x00.
        data[14 + 8 * i + b] = (byte)(SkateGameCanvas.bestScores[i][0] >> 8 * b);
        data[18 + 8 * i + b] = (byte)(SkateGameCanvas.bestScores[i][1] >> 8 * b);
      }
    }
    try {
      RecordStore store = RecordStore.openRecordStore("skate", true);
      // The first save adds the record, which in a new store gets id 1. Later saves overwrite it.
      if (store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Reads the level of a world type from /data.bin block worldType: three tables of 2-byte
   * little-endian values, each after its row count: the track {x, ground height}, the segments
   * {start x, 1 for a bonus area} and the sprites {x, type, ground height}.
   */
  static final void loadWorld(int worldType) {
    byte[] data = cMIDlet.readResource("/data.bin", worldType, null, 0, 1);
    // One cursor shared by the three readTable calls, so the tables must be read in their file
    // order.
    int[] pos = new int[1];
    SkateGameCanvas.trackTable = readTable(data, pos, 2);
    SkateGameCanvas.segmentTable = readTable(data, pos, 2);
    short[][] rows = readTable(data, pos, 3);
    // The file gives the sprites column by column. Here they become rows of {x, type, ground
    // height}, the form railTop and hitObstacles index.
    SkateGameCanvas.spriteTable = new short[rows[0].length][];
    for (int i = 0; i < rows[0].length; i++)
      SkateGameCanvas.spriteTable[i] = new short[] { rows[0][i], rows[1][i], rows[2][i] };
    // The run ends at the track's length; the maps reach a view past it.
    SkateGameCanvas.levelPadding = SkateGameCanvas.levelSizes[worldType - 1] - 29;
  }

  /**
   * Returns [column][row]. A count of 0 gives empty columns, and the cast keeps only the low 16
   * bits.
   */
  private static final short[][] readTable(byte[] data, int[] pos, int columns) {
    int count = cMIDlet.readLittleEndian(data, pos[0], 2);
    pos[0] += 2;
    short[][] table = new short[columns][count];
    for (int i = 0; i < count; i++) {
      for (int c = 0; c < columns; c++) {
        table[c][i] = (short)cMIDlet.readLittleEndian(data, pos[0], 2);
        pos[0] += 2;
      }
    }
    return table;
  }

  /**
   * Load phase 0 of every level load: a fresh run.
   */
  static final void resetRun() {
    score = 0;
    // The run starts at 29, the same 29 that loadWorld takes off the level size.
    position = 29;
    // 40 is also the speed a crash recovers to. The crash itself sets 20.
    speed = 40;
    phase = -1;
    offset = 0;
    height = 0;
    climb = 0;
    popupA = -1;
    popupB = -1;
    pendingScore = 0;
    pendingBonus = 0;
    bonusPending = false;
    bonusTimer = 24;
    flashing = false;
    lane = 0;
    trick = -1;
    landing = 0;
    SkateGameCanvas.runningOut = false;
    SkateGameCanvas.exitProgress = 0;
    SkateGameCanvas.trackOffset = 0;
    SkateGameCanvas.currentSegment = 0;
    SkateGameCanvas.trackIndex = 0;
    SkateGameCanvas.firstVisibleSprite = 0;
    SkateGameCanvas.bonusDistance = 0;
    SkateGameCanvas.inBonusArea = false;
    SkateGameCanvas.wipeX = 0;
    SkateGameCanvas.wipeSpeed = 0;
    // The ride's first frame draws both bars
    SkateGameCanvas.dirty = true;
    SkateGameCanvas.scoreDirty = true;
  }

  /**
   * One frame of the ride. Keys: down (or 5) jumps; up held on the ground rides a wheeling; in the
   * air up is a flip, down a grab, right an ollie 360, left a varial flip, and up with right held a
   * flip 360; landing on a rail or bench slides it.
   */
  static final void refresh() {
    byte[] keys = SkateGameCanvas.keyState;
    long now = SkateGameCanvas.now;
    // Counted before any phase change. setPhase then zeroes it, so a phase's first frame is drawn
    // with landing 0.
    landing++;
    // The 2.5 s after a crash, during which hitObstacles ignores obstacles.
    if ((flashing) && (now - elapsedTime > 2500L))
      flashing = false;
    if (phase == 3) {
      // Down for a second after a crash
      height = offset;
      if (now - elapsedTime > 1000L) {
        setPhase(-1);
        speed = 40;
      }
    } else if (phase == 5) {
      // Kept so a rail landing needs the fall to pass its top during this frame, not just end
      // below it.
      int before = height;
      climb--;
      height += climb;
      // A trick under way blocks new ones. After it is done (-2), another may start in the same
      // jump.
      if (trick >= 0) {
        build();
        if (trickFrame >= SkateGameCanvas.sprites[trickSheets[trick]].frameCount)
          trick = -2;
      } else if (keys[0] == 1) {
        // A value of 1 marks the frame a key went down, and higher values mean it is held. A trick
        // starts only on a fresh press, while the second key may be held.
        startTrick(keys[3] >= 1 ? 5 : 0);
      } else if (keys[3] == 1) {
        startTrick(keys[0] >= 1 ? 5 : 3);
      } else if (keys[2] == 1) {
        startTrick(6);
      } else if (keys[1] == 1) {
        startTrick(1);
      }
      // While the skater is still climbing, before is below height, so a rail cannot catch it.
      int top = railTop();
      if ((top >= 0) && (before >= top) && (height <= top)) {
        height = top;
        land();
        // land() may have crashed with a trick under way. Only a clean landing turns into a slide,
        // which scores every frame as trick 2.
        if (phase != 3) {
          setPhase(8);
          trick = 2;
          trickFrame = 0;
        }
      } else if (height <= offset) {
        height = offset;
        land();
      }
    } else if (phase == 8) {
      // The slide keeps scoring while any rail is under the skater.
      if (railTop() >= 0) {
        build();
      } else {
        // Off the end of the rail
        bank();
        setPhase(5);
        climb = 0;
      }
    } else if (offset < height) {
      // A drop leaves the skater in the air
      bank();
      setPhase(5);
      climb = 0;
    } else {
      height = offset;
      // Banking first wins the points of a wheeling cut short by the jump.
      if (keys[1] == 1) {
        bank();
        setPhase(5);
        climb = 9;
        cMIDlet.playSound(4, 1);
      } else if (keys[0] >= 1) {
        // Phase 6 is set once, so trickFrame keeps counting while up stays held.
        if (phase != 6) {
          setPhase(6);
          trick = 4;
          trickFrame = 0;
        }
        build();
      } else if (phase == 6 || trick >= 0) {
        // Releasing up ends the wheeling and wins its points.
        bank();
        setPhase(-1);
      }
    }
    // Checked after the move, so a crash this frame already shows the crash sheet.
    hitObstacles();
    if (phase == 3) {
      skater = 1;
    } else if (trick >= 0) {
      skater = trickSheets[trick];
    } else if (phase == 5) {
      skater = 9;
    } else {
      skater = 0;
    }
    // Steps through the sheet once per frame in the phase. A trick shows its own frame instead.
    pose = landing % SkateGameCanvas.sprites[skater].frameCount;
    if (trick >= 0)
      pose = trickFrame % SkateGameCanvas.sprites[skater].frameCount;
  }

  private static final void setPhase(int newPhase) {
    phase = newPhase;
    landing = 0;
  }

  private static final void startTrick(int id) {
    trick = id;
    trickFrame = 0;
    build();
  }

  /**
   * One frame of the trick under way. In a sponsor run only the sponsor's trick scores, both
   * tricks on the last level.
   */
  private static final void build() {
    trickFrame++;
    // Kept after trick falls to -2 or -1, so bank can still name the trick in its popup.
    lastTrick = trick;
    int sponsorTrick = SkateGameCanvas.selection[2];
    // selection[3] 0 is the contest, where every trick scores. In a sponsor run, sponsor trick 5
    // also accepts trick 6.
    if ((SkateGameCanvas.selection[3] == 0) || (trick == sponsorTrick) || ((sponsorTrick == 5) && (trick == 6)))
      pendingScore += trickPoints[trick];
  }

  /**
   * The ground height of the rail or bench under the skater plus its height, or -1.
   */
  private static final int railTop() {
    short[][] table = SkateGameCanvas.spriteTable;
    // The table is sorted by x, so the scan stops at the first sprite still ahead. Type 25 is the
    // rail or bench, and its top is 14 above its ground.
    for (int k = lane; (k < table.length) && (table[k][0] <= position); k++) {
      if ((table[k][1] == 25) && (position <= table[k][0] + SkateGameCanvas.spriteSizes[25][2]))
        return table[k][2] + 14;
    }
    return -1;
  }

  /**
   * Touching down: a trick still under way is a crash, else the points in the air are won.
   */
  private static final void land() {
    // Only a trick still playing crashes. -2, a trick finished in the air, lands.
    if (trick >= 0) {
      crash();
    } else {
      bank();
      setPhase(-1);
      SkateGameCanvas.sprites[17].setFrame(0);
    }
  }

  private static final void bank() {
    if (pendingScore > 0) {
      score += pendingScore;
      // Set even when trick is already -1, from the trick that earned the points.
      popupA = 11 + lastTrick;
      popupB = -1;
      // Tricks landed in a bonus area earn their points again as a bonus
      if (SkateGameCanvas.inBonusArea) {
        pendingBonus += pendingScore;
        bonusPending = true;
        popupB = 1;
      }
      scoreStamp = SkateGameCanvas.now;
      cMIDlet.playSound(5, 1);
    }
    pendingScore = 0;
    trick = -1;
  }

  /**
   * Points still in the air are lost, and the 50-point penalty is settled through the bonus like a
   * bonus.
   */
  private static final void crash() {
    setPhase(3);
    height = offset;
    trick = -1;
    pendingScore = 0;
    flashing = true;
    elapsedTime = SkateGameCanvas.now;
    speed = 20;
    pendingBonus -= 50;
    bonusPending = true;
    cMIDlet.playSound(8, 1);
  }

  /**
   * Obstacles (types 13 to 24) under the skater, scanned from lane on, are a crash unless jumped
   * over. Those left behind are not scanned again.
   */
  private static final void hitObstacles() {
    short[][] table = SkateGameCanvas.spriteTable;
    for (int k = lane; (k < table.length) && (table[k][0] <= position); k++) {
      int type = table[k][1];
      // Width is column 2 of spriteSizes. lane advances only past a sprite at its own index, so an
      // obstacle still under the skater keeps every later one in the scan.
      if (table[k][0] + SkateGameCanvas.spriteSizes[type][2] < position) {
        if (k == lane)
          lane++;
      } else if ((type >= 13) && (type <= 24) && (phase != 3) && (!flashing)) {
        // Stacked pieces (types 21 to 24) are 5 pixels higher for each piece
        int top = SkateGameCanvas.spriteSizes[type][3] + (type > 21 ? (type - 21) * 5 : 0);
        // Height above the obstacle's ground below its top is a crash. For example, type 24 has
        // its top raised by 15.
        if (height - table[k][2] < top)
          crash();
      }
    }
  }

  /**
   * Every frame once the run is over: a trick still under way ends and nothing is left pending.
   */
  static final void update() {
    // A crash keeps phase 3 so the crash sheet stays shown.
    if (phase != 3)
      setPhase(-1);
    trick = -1;
    pendingScore = 0;
    height = offset;
    flashing = false;
    skater = phase == 3 ? 1 : 0;
    pose = 0;
  }
}
