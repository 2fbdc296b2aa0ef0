import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The texts and sprite sheets as the game reads them from its resources.
 */
@RunWith(MidletRunner.class)
public class ResourceTest {

  @Test
  public void aSponsorBriefingHasItsGoalBrandAndTrickFilledIn() throws Exception {
    Phone.awaitState(14);
    SkateGameCanvas.savedPosition[0] = 1;
    SkateGameCanvas.worldNumber = 2;
    SkateGameCanvas.selection[2] = 1;
    SkateGameCanvas.selection[3] = 1;
    Method loadMessage = SkateGameCanvas.class.getDeclaredMethod("loadMessage", int.class, int.class, int.class, int.class);
    loadMessage.setAccessible(true);
    loadMessage.invoke(null, 0, 0, 0, 0);
    String message = SkateGameCanvas.message;
    assertTrue(message, message.indexOf("Holly Grab|") >= 0);
    assertTrue(message, message.indexOf("grab%") >= 0);
    assertTrue(message, message.indexOf(GameState.goals[1][3] + "*") >= 0);
    SkateGameCanvas.savedPosition[0] = 0;
    SkateGameCanvas.worldNumber = 1;
  }

  @Test
  public void spriteSheetsHaveEveryFrameTheGameShowsAndDrawThem() {
    Phone.awaitState(14);
    Animation[] sprites = SkateGameCanvas.sprites;
    byte[][] codes = SkateGameCanvas.spriteCodes;
    for (int k = 0; k < codes[0].length; k++) {
      assertTrue(codes[1][k] < sprites[codes[0][k]].frameCount);
      assertTrue(codes[2][k] < sprites[14].frameCount);
    }
    assertEquals(18, sprites[14].frameCount);
    assertEquals(2, sprites[13].frameCount);

    // Frame 1 of the 40x24 banner, drawn at (10, 10), covers just its own box
    Image image = Image.createImage(64, 48);
    Animation banner = sprites[13];
    banner.setOffset(10, 10);
    banner.setFrame(1);
    banner.paint(image.getGraphics());
    int[] pixels = new int[64 * 48];
    image.getRGB(pixels, 0, 64, 0, 0, 64, 48);
    int white = 0xFFFFFF;
    assertTrue((pixels[10 * 64 + 10] & white) != white);
    assertTrue((pixels[33 * 64 + 49] & white) != white);
    assertEquals(white, pixels[9 * 64 + 10] & white);
    assertEquals(white, pixels[34 * 64 + 50] & white);
  }
}
