import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class GameTest {

  @Test
  public void startLoadsEveryStepThenShowsTheMainMenu() {
    Phone.awaitState(14);
    assertEquals(23, SkateGameCanvas.loadStep);
    for (int i = 0; i < 19; i++)
      assertNotNull(SkateGameCanvas.sprites[i]);
    assertEquals(0, SkateGameCanvas.subCursor);
  }
}
