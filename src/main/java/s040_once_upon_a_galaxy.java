/*
 * Loads color palettes from an XML file, builds a random tree of nested planets and renders it
 * once per reset in a Processing sketch. setup loads the palettes before calling reset, because
 * reset indexes into the palette list; reset then clears the canvas and rebuilds the tree through
 * the recursive createGalaxy. draw renders a single frame (orbit rings first, then star bursts)
 * and sets pause, so later frames do nothing until a left click calls reset. Planet's drawOrbit
 * and drawPlanet recurse over subPlanets, and each planet's burst comes from drawStar and
 * drawCircle.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.data.XML;

public class s040_once_upon_a_galaxy extends PApplet {
  String paletteFileName = "top100";

  float scale = 1.0f;

  int steps = 200;

  boolean pause = false;

  boolean ignoreWidth = true;

  ArrayList<Palette> palettes = new ArrayList<Palette>();
  Palette currentPalette;

  public void setup() {
    float originalWidth = 768;
    float originalHeight = 768;

    float desiredWidth = 768;
    float desiredHeight = 768;
    scale = min(desiredWidth / originalWidth, desiredHeight / originalHeight);
    loadPalettes();
    // Needs loadPalettes to have run first, since reset(false) picks from the filled palette list.
    reset(false);
  }

  public void mouseClicked() {
    if (mouseButton == LEFT) {
      reset(false);
    }
  }

  /**
   * With keepHue true the current palette stays, though drawStar replaces currentPalette for every
   * star anyway.
   */
  public void reset(boolean keepHue) {
    if (!keepHue) {
      int paletteIndex = (int) random(palettes.size());
      currentPalette = palettes.get(paletteIndex);
    }

    background(0);
    stroke(255, 5);

    pause = false;
    createGalaxy();

  }

  public void draw() {
    if (pause) {
      return;
    }
    background(0);

    // drawOrbit advances each angle before drawPlanet reads it, so the rings and bodies share the
    // same positions in this frame.
    centerPlanet.drawOrbit(width / 2, height / 2, 1);
    centerPlanet.drawPlanet(width / 2, height / 2);

    // Freezes the picture after one frame; only reset clears this flag.
    pause = true;

  }

  // Galaxy
  float planetRadiusMaxByHeight = 0.1F;
  float planetRadiusMinByHeight = planetRadiusMaxByHeight / 3.0F;
  float planetRadiusMin;
  float planetRadiusMax;

  Planet centerPlanet;

  public void createGalaxy() {
    // At height 768 this gives 25.6 and 76.8, and the center planet gets half the height (384) as
    // room.
    planetRadiusMin = height * planetRadiusMinByHeight;
    planetRadiusMax = height * planetRadiusMaxByHeight;
    centerPlanet = createGalaxy(0, height / 2, 1);
  }

  /**
   * Each child gets a band of the parent's remaining space, and its own room is that band minus
   * currentMin. Dividing the limits by depth shrinks the radii on each level: at depth 2 the
   * maximum is 38.4.
   */
  public Planet createGalaxy(float distance, float spaceLeft, int depth) {
    float currentMin = planetRadiusMin / depth;
    float currentMax = planetRadiusMax / depth;

    // The center planet at depth 1 gets min(76.8, 192) = 76.8.
    float radius = min(currentMax, spaceLeft / 2);

    if (distance > 0) {
      // Not center planet, add radius to the distance already
      distance += radius / 2;
      spaceLeft -= radius * 2;
    }

    Planet planet = new Planet(distance, radius);

    // Leave space for the parent planet itself
    float startDistance = radius;

    // Each pass removes at least 2 * currentMin, or all of spaceLeft when capped, so the loop
    // ends.
    while (spaceLeft > currentMax) {
      float reserveSpace = random(currentMin * 2, spaceLeft / 2);

      // This parses as (depth == 1 && chance) || depth > 1. Deeper levels always use narrow bands,
      // and the top level only about one time in ten.
      if (depth == 1 && random(1) > 0.9F || depth > 1) {
        reserveSpace = random(currentMin * 2, currentMax * 2);
      }
      reserveSpace = min(reserveSpace, spaceLeft);

      // The child orbits at the middle of its band, measured from the parent's center.
      planet.subPlanets.add(
        createGalaxy(startDistance + reserveSpace / 2, reserveSpace - currentMin, depth + 1)
      );
      spaceLeft -= reserveSpace;
      startDistance += reserveSpace;
    }

    return planet;
  }

  /**
   * The palette is re-picked for each star. Arcs join end to end because each one starts where the
   * last stopped.
   */
  public void drawStar(float x, float y, float maxRadius) {
    int paletteIndex = (int) random(palettes.size());
    currentPalette = palettes.get(paletteIndex);

    strokeWeight(1.0F);

    int count = (int) random(5, 15);
    float angleFrom = random(-TWO_PI, TWO_PI);

    ArrayList<Integer> colors = currentPalette.colors;
    ArrayList<Integer> chosenColors = new ArrayList<Integer>();
    chosenColors.add(colors.get((int) random(0, currentPalette.colors.size())));
    // Maybe one more color
    chosenColors.add(colors.get((int) random(0, currentPalette.colors.size())));
    if (random(1) > 0.5F) {
      // Or just use all
      chosenColors = colors;
    }

    for (int i = 0; i < count; i++) {
      // Random alpha
      stroke(chosenColors.get((int) random(0, chosenColors.size())), random(250, 2000) / maxRadius);

      float angleTo = angleFrom + random(PI / 4, PI);

      float radius = random(maxRadius / 3, maxRadius);
      // A span of π/4 to π times 50 to 200 gives about 39 to 628 lines, so drawCircle always gets
      // more than one step.
      int stepCount = (int) (abs(angleTo - angleFrom) * random(50, 200));
      float innerRadius = 0.0F;

      // A nonzero fraction leaves a hollow center of innerRadius * radius.
      if (random(1) > 0.5F) {
        innerRadius = random(0, 1);
      }
      drawCircle(x, y, angleFrom, angleTo, radius, radius, stepCount, innerRadius);
      angleFrom = angleTo;
    }
  }

  public void drawCircle(
    float x,
    float y,
    float angleFrom,
    float angleTo,
    float radiusFrom,
    float radiusTo,
    int stepCount,
    float innerRadius
  ) {
    // Dividing by stepCount - 1 puts the first line at angleFrom and the last exactly at angleTo,
    // which needs stepCount above 1.
    float angleDelta = (angleTo - angleFrom) / (stepCount - 1);
    float radiusDelta = (radiusTo - radiusFrom) / (stepCount - 1);

    for (int i = 0; i < stepCount; i++) {
      float angle = angleFrom + i * angleDelta;
      float radius = radiusFrom + i * radiusDelta;

      float dx = cos(angle) * radius;
      float dy = sin(angle) * radius;

      if (innerRadius == 0.0F) {
        // Each line passes through the center both ways, so an arc of π already sweeps a full
        // disc.
        line(x - dx, y - dy, x + dx, y + dy);
      } else {
        float dx_inner = dx * innerRadius;
        float dy_inner = dy * innerRadius;

        line(x - dx, y - dy, x - dx_inner, y - dy_inner);
        line(x + dx, y + dy, x + dx_inner, y + dy_inner);
      }
    }
  }

  class Planet {
    float distance;
    float radius;
    float angle;
    ArrayList<Planet> subPlanets;
    float speed;

    Planet(float distance, float radius) {
      this.distance = distance;
      this.radius = radius;
      this.angle = random(0, TWO_PI);
      this.subPlanets = new ArrayList<>();
      // speed starts at 0, so this sets it. It scales with distance, which leaves the center
      // planet (distance 0) still.
      this.speed += random(0.00001F, 0.00005F) * distance;
    }

    public void drawOrbit(float centerX, float centerY, int depth) {
      // The angle advances even for leaves, before the early return.
      angle += speed;

      if (subPlanets.size() == 0) {
        // No subplanets, no orbit
        return;
      }

      float x = centerX + cos(angle) * distance;
      float y = centerY + sin(angle) * distance;

      noFill();
      strokeWeight(2);
      // Integer division dims rings by depth: 120, then 60, then 40.
      stroke(120 / depth);

      for (Planet planet : subPlanets) {
        ellipse(x, y, planet.distance * 2, planet.distance * 2);
      }

      for (Planet planet : subPlanets) {
        planet.drawOrbit(x, y, depth + 1);
      }
    }

    public void drawPlanet(float centerX, float centerY) {
      float x = centerX;
      float y = centerY;
      if (distance > 0) {
        // Only not move center planet
        x += cos(angle) * distance;
        y += sin(angle) * distance;
      }

      drawStar(x, y, radius);

      for (Planet planet : subPlanets) {
        planet.drawPlanet(x, y);
      }
    }
  }
  // End galaxy

  public void loadPalettes() {
    // Expects palette elements with colors/hex and title, plus colorWidths when ignoreWidth is
    // false.
    XML xml = loadXML(paletteFileName + ".xml");
    XML[] children = xml.getChildren("palette");

    for (XML child : children) {
      Palette palette = new Palette();

      XML[] xcolors = child.getChild("colors").getChildren("hex");
      String[] widths = null;

      if (!ignoreWidth) {
        widths = child.getChild("colorWidths").getContent().split(",");
      }
      palette.name = child.getChild("title").getContent();

      int widthIndex = 0;

      for (XML xcolor : xcolors) {
        // The FF prefix sets a full alpha byte in front of the hex content.
        int c = unhex("FF" + xcolor.getContent());

        float w = 1;
        if (widths != null) {
          w = Float.parseFloat(widths[widthIndex]);
        }
        // Advances even when widths are ignored, keeping it aligned with the colors.
        widthIndex++;

        palette.addColor(c, w);
      }

      palettes.add(palette);
    }
  }

  class Palette {
    ArrayList<Integer> colors = new ArrayList<>();
    // Width of the color block. Will be used when picking a random color.
    ArrayList<Float> widths = new ArrayList<>();
    float totalWidth = 0;
    String name;

    public void addColor(int c, float w) {
      colors.add(c);
      widths.add(w);
      totalWidth += w;
    }

    /**
     * Weighted pick: with widths 1, 2, 1 and value 2.5, index 0 leaves 1.5, which is below 2, so
     * the second color wins. Leftover value past the last width falls on the final color.
     */
    public int randomColor() {
      if (colors.size() == 0) {
        return color(0, 0, 0, 0);
      }

      float value = random(totalWidth);
      int index;
      for (index = 0; index + 1 < colors.size(); index++) {
        float currentWidth = widths.get(index);

        if (value < currentWidth) {
          break;
        }
        value -= currentWidth;
      }

      return colors.get(index);
    }
  }

  public int clamp(int value, int min, int max) {
    return max(min, min(value, max));
  }

  public float mapClamp(float value, float start1, float stop1, float start2, float stop2) {
    // Clamping before map keeps the result within start2 to stop2 when start1 ≤ stop1.
    value = max(start1, min(value, stop1));
    return map(value, start1, stop1, start2, stop2);
  }

  public void settings() {
    // Processing requires size with a renderer to be called in settings, not setup.
    size(768, 768, P2D);
  }

  static public void main(String[] passedArgs) {
    // PApplet.main finds the sketch by this class name.
    String[] appletArgs = new String[] { "s040_once_upon_a_galaxy" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
