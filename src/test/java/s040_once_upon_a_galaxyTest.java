/*
 * JUnit tests for a Processing sketch that builds a galaxy of nested planets coloured from loaded
 * palettes. Most tests start from started(), which seeds the random generator, gives the sketch an
 * offscreen Java2D renderer and runs setup(). They then call draw(), post mouse clicks, regenerate
 * galaxies, load palettes or call helpers, reading rendered pixels back through frame().
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import processing.core.PApplet;
import processing.awt.PGraphicsJava2D;
import processing.event.MouseEvent;

public class s040_once_upon_a_galaxyTest {
  // The sketch as setup() leaves it, drawing into an offscreen renderer of the window's size.
  static s040_once_upon_a_galaxy started() {
    s040_once_upon_a_galaxy sketch = new s040_once_upon_a_galaxy();
    // Seeding first makes the palette choice and the generated galaxy the same on every run.
    sketch.randomSeed(1);
    sketch.sketchPath();
    sketch.g = new PGraphicsJava2D();
    sketch.g.setParent(sketch);
    sketch.g.setSize(sketch.width = 768, sketch.height = 768);
    // beginDraw() opens the renderer before setup(), so anything setup() draws has a target.
    sketch.g.beginDraw();
    sketch.setup();
    return sketch;
  }

  static int[] frame(s040_once_upon_a_galaxy sketch) {
    sketch.g.loadPixels();
    // The clone keeps this snapshot intact when a later draw() writes into the same pixel array.
    return sketch.g.pixels.clone();
  }

  static boolean grey(int c) {
    // Alpha is ignored, and only equal red, green and blue bytes count as grey; for example,
    // 0xFF787878 has all three at 0x78.
    return (c >> 16 & 0xFF) == (c & 0xFF) && (c >> 8 & 0xFF) == (c & 0xFF);
  }

  static void click(s040_once_upon_a_galaxy sketch, int button) {
    // Each click lands at (10, 10) with the given button and a click count of 1.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, 10, 10, button, 1));
  }

  @Test
  void startDrawsOneGalaxyFrameAndHoldsIt() {
    s040_once_upon_a_galaxy sketch = started();
    assertEquals(5, sketch.palettes.size());
    assertEquals(Arrays.asList(0xFF5B2A86, 0xFF9A48D0, 0xFFE26D9C, 0xFFFFB26B, 0xFFFFE8A3),
                 sketch.palettes.get(0).colors);
    assertTrue(sketch.palettes.contains(sketch.currentPalette));
    assertFalse(sketch.centerPlanet.subPlanets.isEmpty());

    sketch.draw();
    int[] drawn = frame(sketch);
    // The first orbit rings are grey 120, the stars take the palettes' colours.
    assertTrue(Arrays.stream(drawn).anyMatch(c -> c == 0xFF787878), "no orbit ring");
    assertTrue(Arrays.stream(drawn).anyMatch(c -> !grey(c)), "no star");
    assertTrue(sketch.pause);

    float angle = sketch.centerPlanet.subPlanets.get(0).angle;
    sketch.draw();
    // While paused, draw() neither advances the orbit angle nor changes a single pixel.
    assertEquals(angle, sketch.centerPlanet.subPlanets.get(0).angle);
    assertArrayEquals(drawn, frame(sketch));
  }

  @Test
  void leftClickDrawsANewGalaxyOtherButtonsDoNothing() {
    s040_once_upon_a_galaxy sketch = started();
    // With looping stopped, postEvent handles each click right away instead of waiting for the
    // next frame.
    sketch.noLoop();
    sketch.draw();
    s040_once_upon_a_galaxy.Planet first = sketch.centerPlanet;

    click(sketch, PApplet.RIGHT);
    assertSame(first, sketch.centerPlanet);
    assertTrue(sketch.pause);

    click(sketch, PApplet.LEFT);
    assertNotSame(first, sketch.centerPlanet);
    assertFalse(sketch.pause);
    sketch.draw();
    assertTrue(sketch.pause);
  }

  static void assertWithinDepth(s040_once_upon_a_galaxy sketch, s040_once_upon_a_galaxy.Planet planet, int depth) {
    // The centre is depth 1, and a planet at depth d may be at most planetRadiusMax / d; with a
    // maximum of 90, depth 3 allows 30. The 1e-3 absorbs float rounding.
    assertTrue(planet.radius > 0 && planet.radius <= sketch.planetRadiusMax / depth + 1e-3f,
               "radius " + planet.radius + " at depth " + depth);
    for (s040_once_upon_a_galaxy.Planet child : planet.subPlanets) {
      assertWithinDepth(sketch, child, depth + 1);
    }
  }

  @Test
  @Timeout(10)
  void createGalaxyKeepsEveryPlanetWithinItsDepthsSizeAndEnds() {
    s040_once_upon_a_galaxy sketch = started();
    for (int seed = 0; seed < 200; seed++) {
      sketch.randomSeed(seed);
      sketch.createGalaxy();
      assertWithinDepth(sketch, sketch.centerPlanet, 1);
    }
  }

  @Test
  void loadPalettesReadsWidthsAndFailsWhenTheyAreShort() {
    s040_once_upon_a_galaxy sketch = new s040_once_upon_a_galaxy();
    sketch.sketchPath();
    // With ignoreWidth off, the widths come from the file instead of being ignored.
    sketch.ignoreWidth = false;
    sketch.loadPalettes();
    assertEquals(Arrays.asList(0.4f, 0.3f, 0.2f, 0.1f), sketch.palettes.get(1).widths);
    assertEquals("Deep Sea", sketch.palettes.get(1).name);

    sketch.paletteFileName = "short_widths";
    // A palette with fewer widths than colours makes loading index past the end.
    assertThrows(ArrayIndexOutOfBoundsException.class, sketch::loadPalettes);
  }

  @Test
  void randomColorFollowsTheWidths() {
    s040_once_upon_a_galaxy sketch = new s040_once_upon_a_galaxy();
    s040_once_upon_a_galaxy.Palette palette = sketch.new Palette();
    // An empty palette yields 0.
    assertEquals(0, palette.randomColor());

    int[] colors = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };
    // The widths sum to 4, so 4000 picks should give about 1000, 0, 2000 and 1000 picks, within
    // 100.
    float[] widths = { 1, 0, 2, 1 };
    for (int i = 0; i < colors.length; i++) {
      palette.addColor(colors[i], widths[i]);
    }
    sketch.randomSeed(7);
    int[] picked = new int[colors.length];
    for (int i = 0; i < 4000; i++) {
      // A colour missing from the list would give index -1 and throw.
      picked[palette.colors.indexOf(palette.randomColor())]++;
    }
    for (int i = 0; i < colors.length; i++) {
      assertEquals(1000 * widths[i], picked[i], 100, "picks of colour " + i);
    }
  }

  @Test
  void clampAndMapClampStayWithinBounds() {
    s040_once_upon_a_galaxy sketch = new s040_once_upon_a_galaxy();
    assertEquals(3, sketch.clamp(9, 0, 3));
    assertEquals(0, sketch.clamp(-4, 0, 3));
    assertEquals(2, sketch.clamp(2, 0, 3));
    // 15 lies beyond 10, so the mapping is held at 100, while 5 maps halfway to 50.
    assertEquals(100f, sketch.mapClamp(15, 0, 10, 0, 100));
    assertEquals(0f, sketch.mapClamp(-5, 0, 10, 0, 100));
    assertEquals(50f, sketch.mapClamp(5, 0, 10, 0, 100));
  }
}
