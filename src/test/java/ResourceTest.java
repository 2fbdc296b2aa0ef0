/*
 * Checks what the game builds from its resources: a sponsor briefing filled in by the private
 * loadMessage, called through reflection, and the sprite sheets, by frame counts, by the pixels
 * one frame covers and by the first paint of a newly loaded Animation class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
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
    // Stage 1 of world 2, in a sponsor run with sponsor trick 1, the grab.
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
    // goals[1][3] is 300, level 2's first sponsor goal, written before a '*'.
    assertTrue(message, message.indexOf(GameState.goals[1][3] + "*") >= 0);
    SkateGameCanvas.savedPosition[0] = 0;
    SkateGameCanvas.worldNumber = 1;
  }

  @Test
  public void spriteSheetsHaveEveryFrameTheGameShowsAndDrawThem() throws Exception {
    Phone.awaitState(14);
    Animation[] sprites = SkateGameCanvas.sprites;
    byte[][] codes = SkateGameCanvas.spriteCodes;
    // Each spriteCodes column names a sheet and a frame in it, plus a frame of sheet 14, and each
    // of these must exist.
    for (int k = 0; k < codes[0].length; k++) {
      assertTrue(codes[1][k] < sprites[codes[0][k]].frameCount);
      assertTrue(codes[2][k] < sprites[14].frameCount);
    }
    assertEquals(18, sprites[14].frameCount);
    assertEquals(2, sprites[13].frameCount);

    // Frame 1 of the 40x24 banner, drawn at (10, 10), covers just its own box
    Image image = Image.createImage(64, 48);
    // A new MIDP mutable image starts all white, so white pixels mark what the paint left alone.
    Animation banner = sprites[13];
    banner.setOffset(10, 10);
    banner.setFrame(1);
    banner.paint(image.getGraphics());
    int[] pixels = new int[64 * 48];
    image.getRGB(pixels, 0, 64, 0, 0, 64, 48);
    int white = 0xFFFFFF;
    // (10,10) and (49,33) are corners inside the 40x24 box, while (10,9) and (50,34) lie just
    // outside it.
    assertTrue((pixels[10 * 64 + 10] & white) != white);
    assertTrue((pixels[33 * 64 + 49] & white) != white);
    assertEquals(white, pixels[9 * 64 + 10] & white);
    assertEquals(white, pixels[34 * 64 + 50] & white);

    // The first paint after the game starts, here sheet 0 at frame 0, draws its frame too: a fresh
    // copy of the game's classes starts with its sprite cache as the game does
    Class<?> fresh = new ClassLoader(Animation.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Platform and library classes, named with a dot, come from the parent; the game's own
        // classes are defined again from target/classes, so their static fields start as at
        // launch.
        if (name.indexOf('.') >= 0)
          return super.loadClass(name, resolve);
        try {
          byte[] code = Files.readAllBytes(Paths.get("target/classes/" + name + ".class"));
          return defineClass(name, code, 0, code.length);
        } catch (IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }
    }.loadClass("Animation");
    Field palettes = fresh.getDeclaredField("palettes");
    palettes.setAccessible(true);
    // The running game's palettes are copied into the fresh class before it paints.
    palettes.set(null, Animation.palettes);
    Object skater = fresh.getConstructor(int.class, int.class, byte[].class).newInstance(0, 0, sprites[0].packedData);
    image = Image.createImage(64, 48);
    fresh.getMethod("paint", Graphics.class).invoke(skater, image.getGraphics());
    image.getRGB(pixels, 0, 64, 0, 0, 64, 48);
    Image drawn = Image.createImage(64, 48);
    new Animation(0, 0, sprites[0].packedData).paint(drawn.getGraphics());
    int[] expected = new int[64 * 48];
    drawn.getRGB(expected, 0, 64, 0, 0, 64, 48);
    // The fresh copy must draw the same pixels as the running one.
    assertArrayEquals(expected, pixels);
  }
}
