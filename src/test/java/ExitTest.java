/*
 * Chooses main menu entry 6 twice: the left soft key turns back to the menu, and the right soft
 * key ends the MIDlet and saves the progress set just before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet that every test shares, so this class runs last.
 */
@RunWith(MidletRunner.class)
public class ExitTest {

  @Test
  public void exitAsksFirstThenSavesAndEndsTheMidlet() {
    Phone.select(6);
    Phone.awaitState(8);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitState(14);

    SkateGameCanvas.winCounts[2][0] = 2;
    Phone.select(6);
    Phone.awaitState(8);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitState(3);
    Phone.frames(5);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof cMIDlet);

    // Cleared first, so the 2 can only come back from the record store.
    SkateGameCanvas.winCounts[2][0] = 0;
    GameState.loadAssets();
    assertEquals(2, SkateGameCanvas.winCounts[2][0]);
  }
}
