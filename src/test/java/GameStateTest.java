/*
 * Drives GameState.refresh by hand, one call per 68 ms frame, with key states written directly and
 * a sprite table built for each case, then checks the phase, score, popups and crash fields it
 * leaves. ride starts a clean run, frame presses at most one key for one frame, and jump wraps a
 * whole jump around one trick. The last two tests round-trip the record store and load all six
 * levels from data.bin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The ride's rules, called as the canvas calls them every frame, while the game waits in its main
 * menu.
 */
@RunWith(MidletRunner.class)
public class GameStateTest {

  /** A fresh run on flat ground, in the contest of level 1, with the given sprites. */
  static void ride(short[][] sprites) {
    Phone.awaitState(14);
    SkateGameCanvas.spriteTable = sprites;
    SkateGameCanvas.loadedLevel = -1;
    SkateGameCanvas.selection[2] = 0;
    // selection[3] at 0 makes build score every trick, as in a contest.
    SkateGameCanvas.selection[3] = 0;
    GameState.resetRun();
    SkateGameCanvas.now = 1000000L;
    GameState.landing = 0;
    GameState.refresh();
  }

  static void frame(int key) {
    // Value 1 marks a key pressed this frame: refresh takes == 1 as a fresh press and >= 1 as a
    // held key.
    for (int i = 0; i < 7; i++)
      SkateGameCanvas.keyState[i] = 0;
    if (key >= 0)
      SkateGameCanvas.keyState[key] = 1;
    SkateGameCanvas.now += 68L;
    GameState.refresh();
  }

  /** Jumps, presses the trick keys on the third frame in the air, and rides until landed. */
  static void jump(int[] trickKeys) {
    // The jump frame sets climb to 9, and each later frame lowers climb by one before adding it,
    // so the second frame rises 8 and the trick keys act on the third, at climb 7 and height 15.
    frame(1);
    frame(-1);
    for (int i = 0; i < trickKeys.length; i++)
      SkateGameCanvas.keyState[trickKeys[i]] = 1;
    SkateGameCanvas.now += 68L;
    GameState.refresh();
    // From flat ground the rise 8+7+...+1 and the fall -1...-8 cancel, so touchdown comes at climb
    // -8; the 40-frame cap stops a loop that never lands.
    for (int i = 0; (i < 40) && (GameState.phase == 5); i++)
      frame(-1);
  }

  @Test
  public void everyAirTrickLandsAndScoresWithItsPopup() {
    // up flip, down grab, right ollie 360, up with right flip 360, left varial flip
    int[][] keys = new int[][] { {0}, {1}, {3}, {0, 3}, {2} };
    int[] tricks = new int[] { 0, 1, 3, 5, 6 };
    for (int t = 0; t < tricks.length; t++) {
      ride(new short[0][]);
      jump(keys[t]);
      assertEquals(-1, GameState.phase);
      assertTrue(GameState.score > 0);
      // bank sets the popup to 11 plus the last trick, and only a trick that ran its whole sheet
      // lands without a crash.
      assertEquals(11 + tricks[t], GameState.popupA);
      assertEquals(SkateGameCanvas.now, GameState.scoreStamp);
      assertEquals(0, GameState.pendingScore);
    }
  }

  @Test
  public void slideOnARailAndWheelingOnTheGroundScore() {
    // Type 25 at x 60 on ground 0 is a rail, so railTop gives 14 along it; it is outside the
    // obstacle types, so riding into it never crashes.
    ride(new short[][] { {60, 25, 0} });
    jump(new int[0]);
    while (GameState.position < 60) {
      GameState.position += 2;
      frame(-1);
    }
    // On the way up the height passes 14 from below, so only the fall onto 14 lands on the rail
    // and starts the slide, trick 2 drawn with sheet 4.
    frame(1);
    for (int i = 0; (i < 40) && (GameState.phase != 8); i++) {
      GameState.position += 2;
      frame(-1);
    }
    assertEquals(8, GameState.phase);
    assertEquals(4, GameState.skater);
    // Past the rail's end the slide points are banked with popup 11 + 2 and the skater falls to
    // the ground with nothing pending.
    for (int i = 0; (i < 40) && (GameState.phase != -1); i++) {
      GameState.position += 2;
      frame(-1);
    }
    assertEquals(13, GameState.popupA);
    int slid = GameState.score;
    assertTrue(slid > 0);

    // Up on the ground starts a wheeling, trick 4, which earns 3 points a frame.
    frame(0);
    assertEquals(6, GameState.phase);
    for (int i = 0; i < 10; i++) {
      SkateGameCanvas.keyState[0] = 2;
      SkateGameCanvas.now += 68L;
      GameState.refresh();
    }
    frame(-1);
    assertEquals(-1, GameState.phase);
    assertEquals(15, GameState.popupA);
    assertTrue(GameState.score > slid);
  }

  @Test
  public void landingMidTrickOrHittingAnObstacleCrashes() {
    ride(new short[0][]);
    frame(1);
    // At climb -5 the height is 21; a flip started next frame, at height 15, meets the ground two
    // frames later while still under way.
    while (GameState.climb > -5)
      frame(-1);
    frame(0);
    for (int i = 0; (i < 40) && (GameState.phase == 5); i++)
      frame(-1);
    assertEquals(3, GameState.phase);
    assertEquals(0, GameState.score);
    assertEquals(0, GameState.pendingScore);
    // crash drops the points in the air and takes 50 off the bonus.
    assertEquals(-50, GameState.pendingBonus);
    assertTrue(GameState.bonusPending);
    assertTrue(GameState.flashing);
    // Back on the board after a second, still flashing
    SkateGameCanvas.now += 1000L;
    frame(-1);
    assertEquals(-1, GameState.phase);
    assertEquals(40, GameState.speed);
    assertTrue(GameState.flashing);

    // Obstacle type 16 at x 20 is expected to reach the start position 29, so the first frame on
    // the ground crashes.
    ride(new short[][] { {20, 16, 0} });
    frame(-1);
    assertEquals(3, GameState.phase);
    assertEquals(1, GameState.skater);

    // Jumped high enough, the same obstacle is cleared
    ride(new short[][] { {40, 16, 0} });
    // Six frames after the jump the height is 33; the next frame, moved to x 45 over the obstacle
    // at 40, rises to 35.
    frame(1);
    for (int i = 0; i < 6; i++)
      frame(-1);
    GameState.position = 45;
    frame(-1);
    assertEquals(5, GameState.phase);
  }

  @Test
  public void sponsorRunScoresOnlyTheSponsorsTricks() {
    ride(new short[0][]);
    // Only selection[2], here trick 0 the flip, scores in a sponsor run, so the grab lands with no
    // points.
    SkateGameCanvas.selection[3] = 1;
    jump(new int[] {1});
    assertEquals(0, GameState.score);
    jump(new int[] {0});
    assertTrue(GameState.score > 0);

    // The last level's sponsor takes both flip 360 and varial flip
    ride(new short[0][]);
    // build lets sponsor trick 5 also accept trick 6.
    SkateGameCanvas.selection[2] = 5;
    SkateGameCanvas.selection[3] = 1;
    jump(new int[] {0});
    assertEquals(0, GameState.score);
    jump(new int[] {2});
    int varial = GameState.score;
    assertTrue(varial > 0);
    jump(new int[] {0, 3});
    assertTrue(GameState.score > varial);
  }

  @Test
  public void aTrickLandedInABonusAreaEarnsItsPointsAgain() {
    ride(new short[0][]);
    // bank adds the points to pendingBonus as well, which resetRun left at 0, so the two totals
    // match.
    SkateGameCanvas.inBonusArea = true;
    jump(new int[] {0});
    SkateGameCanvas.inBonusArea = false;
    assertTrue(GameState.bonusPending);
    assertEquals(GameState.score, GameState.pendingBonus);
    assertEquals(1, GameState.popupB);
  }

  @Test
  public void theEndOfARunSettlesATrickUnderWay() {
    ride(new short[0][]);
    frame(1);
    // Right in the air starts an ollie 360 worth 10 on its first frame; update drops those points
    // instead of banking them.
    frame(3);
    assertTrue(GameState.pendingScore > 0);
    GameState.update();
    assertEquals(-1, GameState.phase);
    assertEquals(0, GameState.pendingScore);
    assertEquals(GameState.offset, GameState.height);
    frame(-1);
    assertEquals(0, GameState.skater);
  }

  @Test
  public void progressIsWrittenAndReadBack() {
    Phone.awaitState(14);
    SkateGameCanvas.savedPosition[0] = 1;
    SkateGameCanvas.savedPosition[1] = 4;
    SkateGameCanvas.winCounts[3][1] = 2;
    // 123456 needs three bytes, so the 4-byte little-endian packing is used beyond its low byte.
    SkateGameCanvas.bestScores[5][1] = 123456;
    GameState.reinit();
    SkateGameCanvas.savedPosition[0] = 0;
    SkateGameCanvas.savedPosition[1] = 0;
    SkateGameCanvas.winCounts[3][1] = 0;
    SkateGameCanvas.bestScores[5][1] = 0;
    GameState.loadAssets();
    assertEquals(1, SkateGameCanvas.savedPosition[0]);
    assertEquals(4, SkateGameCanvas.savedPosition[1]);
    assertEquals(2, SkateGameCanvas.winCounts[3][1]);
    assertEquals(123456, SkateGameCanvas.bestScores[5][1]);
    SkateGameCanvas.savedPosition[0] = 0;
    SkateGameCanvas.savedPosition[1] = 0;
    SkateGameCanvas.winCounts[3][1] = 0;
    SkateGameCanvas.bestScores[5][1] = 0;
    GameState.reinit();
  }

  @Test
  public void everyLevelLoadFillsItsTables() {
    Phone.awaitState(14);
    SkateGameCanvas.loadedLevel = -1;
    for (int type = 1; type <= 6; type++) {
      GameState.loadWorld(type);
      short[][] track = SkateGameCanvas.trackTable;
      for (int i = 1; i < track[0].length; i++)
        assertTrue(track[0][i] > track[0][i - 1]);
      assertEquals(SkateGameCanvas.levelSizes[type - 1] - 29, SkateGameCanvas.levelPadding);
      short[][] sprites = SkateGameCanvas.spriteTable;
      assertTrue(sprites.length > 0);
      for (int i = 0; i < sprites.length; i++) {
        assertTrue((sprites[i][1] >= 10) && (sprites[i][1] <= 25));
        // Sorted x matters: railTop and hitObstacles stop at the first sprite past the skater.
        assertTrue((i == 0) || (sprites[i][0] >= sprites[i - 1][0]));
      }
      short[][] segments = SkateGameCanvas.segmentTable;
      if (type == 4)
        assertEquals(1, segments[1][0]);
      if (type >= 5) {
        short[] starts = new short[] { 0, 208, 592, 1424, 1808, 2640, 3024 };
        for (int s = 0; s < starts.length; s++) {
          assertEquals(starts[s], segments[0][s]);
          // Segments alternate plain and bonus, starting plain.
          assertEquals(s % 2, segments[1][s]);
        }
      }
      // The level size, levelPadding + 29, stays below the start of the last segment.
      assertFalse(SkateGameCanvas.levelPadding + 29 >= segments[0][segments[0].length - 1]);
    }
  }
}
