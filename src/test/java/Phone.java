import static org.junit.Assert.assertEquals;

/**
 * Drives the running game as the phone does: key presses and releases go to the canvas, and the
 * test waits for the game's own loop to act on them.
 */
public class Phone {
  /**
   * Soft and arrow keys arrive as negative codes.
   */
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  /**
   * 53 is the character code of '5', the code MIDP gives the 5 key.
   */
  static final int FIVE = 53;

  /** Chooses an entry of the main menu with the 5 key. */
  static void select(int entry) {
    awaitState(14);
    SkateGameCanvas.mainMenuIndex = (byte)entry;
    press(FIVE);
  }

  static void press(int keyCode) {
    cMIDlet.screen.keyPressed(keyCode);
    // Two frames each way, so the game's loop sees both the press and the release.
    frames(2);
    cMIDlet.screen.keyReleased(keyCode);
    frames(2);
  }

  static void frames(int count) {
    try {
      Thread.sleep(80L * count);
    } catch (InterruptedException e) {
    }
  }

  static void awaitState(int state) {
    // Waits up to 300 frames, about 24 s, then fails on the state.
    for (int i = 0; (SkateGameCanvas.screenState != state) && (i < 300); i++)
      frames(1);
    assertEquals(state, SkateGameCanvas.screenState);
  }
}
