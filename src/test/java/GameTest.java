/*
 * Plays the running game through key presses sent by Phone, waiting on screenState after each step
 * and setting static progress or timers where playing them out would take too long. progress
 * writes the win tables and saved position for a number of won levels, and rideFromIntro carries a
 * level intro through to a rolling ride. Most tests put the menu index and progress back to zero,
 * since all tests share one running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The jobs of ../shared/JOBS.md, played through the running MIDlet with the phone's keys.
 */
@RunWith(MidletRunner.class)
public class GameTest {

  /**
   * Example: progress(2, 1) marks the contests of levels 1 and 2 won and the sponsor run of level
   * 1 won, and saves position {1, 1}.
   */
  static void progress(int levelsWon, int stage) {
    for (int i = 0; i < 6; i++) {
      SkateGameCanvas.winCounts[i][0] = (byte)(i < levelsWon ? 1 : 0);
      SkateGameCanvas.winCounts[i][1] = (byte)(i < levelsWon - stage ? 1 : 0);
    }
    SkateGameCanvas.savedPosition[0] = (byte)stage;
    SkateGameCanvas.savedPosition[1] = (byte)(levelsWon - stage);
  }

  /** From the level intro: go, the briefing typed out and a key, until the ride rolls. */
  static void rideFromIntro() {
    Phone.awaitState(18);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitState(1);
    // Each 5 press moves the briefing on, capped at 100 presses; sceneStep -2 is the ride itself.
    for (int i = 0; (i < 100) && (SkateGameCanvas.sceneStep != -2); i++)
      Phone.press(Phone.FIVE);
    assertEquals(-2, SkateGameCanvas.sceneStep);
    int position = GameState.position;
    Phone.frames(5);
    assertTrue(GameState.position > position);
  }

  @Test
  public void startLoadsEveryStepThenShowsTheMainMenu() {
    Phone.awaitState(14);
    assertEquals(23, SkateGameCanvas.loadStep);
    for (int i = 0; i < 19; i++)
      assertNotNull(SkateGameCanvas.sprites[i]);
    assertNotNull(SkateGameCanvas.images[2]);
  }

  @Test
  public void mainMenuCyclesItsEntriesAndOffersContinueOnlyWithProgress() {
    Phone.awaitState(14);
    progress(0, 0);
    SkateGameCanvas.mainMenuIndex = 0;
    // Without progress, entries 1 and 2 are skipped and the index wraps from 6 back to 0.
    int[] right = new int[] { 3, 4, 5, 6, 0 };
    for (int i = 0; i < right.length; i++) {
      Phone.press(Phone.RIGHT);
      assertEquals(right[i], SkateGameCanvas.mainMenuIndex);
    }
    Phone.press(Phone.LEFT);
    assertEquals(6, SkateGameCanvas.mainMenuIndex);
    progress(1, 1);
    SkateGameCanvas.mainMenuIndex = 0;
    Phone.press(Phone.RIGHT);
    Phone.frames(2);
    assertEquals("continue", SkateGameCanvas.menuText.trim());
    Phone.press(Phone.RIGHT);
    assertEquals("free tour", SkateGameCanvas.menuText.trim());
    progress(0, 0);
    SkateGameCanvas.mainMenuIndex = 0;
  }

  @Test
  public void controlsAndCreditsShowTheirPictureAndReturn() {
    Phone.select(3);
    Phone.awaitState(13);
    assertEquals(128, SkateGameCanvas.images[3].getWidth());
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitState(14);
    SkateGameCanvas.mainMenuIndex = 5;
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitState(23);
    Phone.press(Phone.FIVE);
    Phone.awaitState(14);
    SkateGameCanvas.mainMenuIndex = 0;
  }

  @Test
  public void menuMovesPlayTheirToneUntilSfxIsSwitchedOff() {
    Phone.awaitState(14);
    cMIDlet.stopSound();
    Phone.press(Phone.RIGHT);
    assertEquals(Sound.SOUND_PLAYING, cMIDlet.sound.getState());
    Phone.select(4);
    Phone.frames(2);
    assertEquals("sfx: off", SkateGameCanvas.menuText.trim());
    cMIDlet.stopSound();
    Phone.press(Phone.RIGHT);
    assertEquals(Sound.SOUND_STOPPED, cMIDlet.sound.getState());
    Phone.select(4);
    // The second switch sets sfxSetting back to 9.
    assertEquals(9, SkateGameCanvas.sfxSetting);
    SkateGameCanvas.mainMenuIndex = 0;
  }

  @Test
  public void newGameAsksToResetThenLoadsTheLevelAndRides() {
    progress(2, 1);
    // With progress, a new game first asks at state 19, and the answer chosen by default keeps the
    // progress.
    Phone.select(0);
    Phone.awaitState(19);
    Phone.press(Phone.FIVE);
    Phone.awaitState(14);
    assertEquals(1, SkateGameCanvas.winCounts[1][0]);

    Phone.select(0);
    Phone.awaitState(19);
    // Down picks the other answer, which clears wins and saved position and opens the level 1
    // intro, whose message holds its first contest goal, 1500.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIVE);
    assertEquals(0, SkateGameCanvas.winCounts[1][0]);
    assertEquals(0, SkateGameCanvas.savedPosition[1]);
    Phone.awaitState(18);
    assertEquals(1, SkateGameCanvas.worldNumber);
    assertTrue(SkateGameCanvas.message.indexOf("1500*") >= 0);
    rideFromIntro();

    // Back to the menu through the pause screen
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitState(2);
    SkateGameCanvas.pauseMenuIndex = 1;
    Phone.press(Phone.FIVE);
    Phone.awaitState(14);
  }

  @Test
  public void aWonContestIsTypedOutThenItsSponsorRunFollows() {
    progress(0, 0);
    Phone.select(0);
    rideFromIntro();
    // 2000 is 500 over the first contest goal, so the run ends as a win.
    GameState.score = GameState.goals[0][0] + 500;
    // Waits for the run to end, then types the result out to step 8.
    for (int i = 0; (i < 300) && (SkateGameCanvas.sceneStep == -2); i++)
      Phone.frames(1);
    for (int i = 0; (i < 300) && (SkateGameCanvas.sceneStep != 8); i++)
      Phone.press(Phone.FIVE);
    assertEquals(1, SkateGameCanvas.speakerMood);
    assertTrue(SkateGameCanvas.message.indexOf("Skate Tribe|") >= 0);
    Phone.press(Phone.FIVE);
    Phone.awaitState(19);
    assertEquals(1, SkateGameCanvas.savedPosition[0]);
    assertEquals(1, SkateGameCanvas.winCounts[0][0]);

    Phone.press(Phone.FIVE);
    Phone.awaitState(18);
    assertEquals(1, SkateGameCanvas.selection[3]);
    // The sponsor run's briefing names its trick.
    assertTrue(SkateGameCanvas.message.indexOf("flip%") >= 0);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitState(14);
    progress(0, 0);
    // Saved as zeros so the progress the win wrote does not stay in the record store.
    GameState.reinit();
  }

  @Test
  public void pauseFromARideResumesItOrGoesToTheMenu() {
    progress(1, 1);
    // Entry 1 continues at the saved stage, here the sponsor run.
    Phone.select(1);
    rideFromIntro();
    assertEquals(1, SkateGameCanvas.selection[3]);

    // Losing the screen pauses the ride, and the position stays put until 5 resumes it.
    cMIDlet.screen.hideNotify();
    Phone.awaitState(2);
    int position = GameState.position;
    Phone.frames(5);
    assertEquals(position, GameState.position);
    Phone.press(Phone.FIVE);
    Phone.awaitState(1);
    Phone.frames(5);
    assertTrue(GameState.position > position);

    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitState(2);
    Phone.press(Phone.RIGHT);
    assertEquals(1, SkateGameCanvas.pauseMenuIndex);
    Phone.press(Phone.FIVE);
    Phone.awaitState(14);
    progress(0, 0);
  }

  @Test
  public void freeTourRidesOnlyWonLevelsAndEndsWithTheScore() {
    progress(1, 1);
    Phone.select(2);
    Phone.awaitState(7);
    Phone.press(Phone.RIGHT);
    assertEquals(2, SkateGameCanvas.worldNumber);
    // With only level 1 won, picking level 2 keeps the pick screen.
    Phone.press(Phone.FIVE);
    assertEquals(7, SkateGameCanvas.screenState);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIVE);
    Phone.awaitState(12);
    Phone.press(Phone.FIVE);
    Phone.awaitState(1);
    // The free tour starts with no briefing: sceneStep is already -2.
    assertEquals(-2, SkateGameCanvas.sceneStep);
    // 5 also jumps, so reaching phase 5 shows the ride is running.
    Phone.press(Phone.FIVE);
    for (int i = 0; (i < 20) && (GameState.phase != 5); i++)
      Phone.frames(1);
    assertEquals(5, GameState.phase);

    // The 53 seconds of level 1 have passed
    SkateGameCanvas.lastStepTime -= 53000L;
    // Shifting lastStepTime ends the run without waiting in real time, and the result screen opens
    // with input free.
    Phone.awaitState(5);
    assertFalse(SkateGameCanvas.inputLocked);
    Phone.press(Phone.FIVE);
    Phone.awaitState(7);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitState(14);
    progress(0, 0);
  }
}
