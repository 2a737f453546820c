/*
 * Runs the sketch once in a temporary sketch folder and drives it from the test thread with posted
 * mouse and key events, then checks its fields and the files it saves. Two hooks run on the
 * sketch's animation thread and share the static camera and feed with the tests: CameraProbe
 * copies the camera after each draw, and EventFeed hands over one queued event per frame. Each
 * helper posts its events and then waits on frameCount, so a step has been drawn before anything
 * is asserted. All the tests share one running sketch, so each one first clears the fluid with
 * 'r'. The last three tests build sketches that are never started.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PMatrix3D;
import processing.core.PVector;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

// Drives the running sketch with mouse and key events, as a user's would arrive.
class MadMeshMakerTest {

  static madMeshMaker_v1_0 sketch;
  static File folder;
  /**
   * volatile because the probe writes it on the animation thread while the tests read it on
   * theirs.
   */
  static volatile PMatrix3D camera;      //the camera of the last frame drawn

  // copies the camera after each draw(), once the HUD has put it back
  public static class CameraProbe {
    public void draw() {
      // get() copies the matrix, so a snapshot a test holds stays fixed while later frames move
      // the camera.
      camera = ((PGraphicsOpenGL) sketch.g).camera.get();
    }
  }

  // hands the sketch one queued event a frame
  static final Queue<Event> feed = new ConcurrentLinkedQueue<Event>();
  public static class EventFeed {
    public void pre() {
      // pre runs once a frame, so events added to feed together reach the sketch on consecutive
      // frames.
      if (!feed.isEmpty()) post(feed.poll());
    }
  }

  @BeforeAll
  static void start() throws Exception {
    folder = Files.createTempDirectory("madMeshMaker").toFile();
    sketch = new madMeshMaker_v1_0();
    // The sketch path is the temporary folder, so the PNG and DXF files the sketch saves land
    // where the tests list them.
    PApplet.runSketch(new String[] { "--sketch-path=" + folder, "madMeshMaker_v1_0" }, sketch);
    waitFor(() -> sketch.frameCount >= 3, 60000);       //past the four second title frame
    sketch.registerMethod("draw", new CameraProbe());
    sketch.registerMethod("pre", new EventFeed());
  }

  @BeforeEach
  void clearFluid() {
    // type() does not wait, so the two frames give the sketch time to handle 'r' before the test
    // begins.
    type('r');
    frames(2);
  }

  interface Condition { boolean met(); }

  /**
   * Polls every 10 ms and returns at once if the condition already holds; passing the deadline
   * fails the calling test instead of hanging it.
   */
  static void waitFor(Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.met()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static void frames(int count) {
    int last = sketch.frameCount + count;
    waitFor(() -> sketch.frameCount >= last, 20000);
  }

  static void post(Event e) {
    sketch.postEvent(e);
  }

  static void mouse(int action, int x, int y, int button, int modifiers) {
    // Arguments are native object, time, action, modifiers, x, y, button and click count; waiting
    // a frame gives every position its own frame.
    post(new MouseEvent(null, System.currentTimeMillis(), action, modifiers, x, y, button, 1));
    frames(1);
  }

  static void key(int action, int key, int keyCode) {
    post(new KeyEvent(null, System.currentTimeMillis(), action, 0, (char) key, keyCode));
  }

  static void type(char key) {
    // Processing's key codes for letters are the upper-case characters, so 'r' goes out with
    // keyCode 'R'.
    key(KeyEvent.PRESS, key, Character.toUpperCase(key));
    key(KeyEvent.RELEASE, key, Character.toUpperCase(key));
  }

  static void drag(int button, int modifiers, int x0, int y0, int x1, int y1) {
    mouse(MouseEvent.PRESS, x0, y0, button, modifiers);
    // Integer steps of a tenth: from 300 to 420 the x values run 312, 324 … 420, so the last step
    // lands exactly on the end point.
    for (int i = 1; i <= 10; i++) {
      mouse(MouseEvent.DRAG, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, button, modifiers);
    }
    mouse(MouseEvent.RELEASE, x1, y1, button, modifiers);
  }

  static void click(int x, int y) {
    post(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PConstants.LEFT, 1));
    mouse(MouseEvent.RELEASE, x, y, PConstants.LEFT, 0);
  }

  static float sum(float[][] field) {
    float total = 0;
    // Absolute values stop opposite velocities from cancelling, so the total is 0 only when every
    // cell is 0.
    for (float[] row : field) for (float f : row) total += Math.abs(f);
    return total;
  }

  static void shiftDrag() {
    // Shift is held as a key and also set in the events' modifiers, so either way of reading it
    // sees shift.
    key(KeyEvent.PRESS, PConstants.CODED, PConstants.SHIFT);
    drag(PConstants.LEFT, Event.SHIFT, 300, 250, 400, 320);
    key(KeyEvent.RELEASE, PConstants.CODED, PConstants.SHIFT);
  }

  @Test
  void startsAndFillsTheMesh() {
    assertEquals(800, sketch.width);
    assertEquals(600, sketch.height);
    int points = 0;
    for (madMeshMaker_v1_0.Pt[] row : sketch.meshPoints) for (madMeshMaker_v1_0.Pt p : row) if (p != null) points++;
    assertEquals(37 * 37, points);       //every 4th cell of 150
  }

  @Test
  void leftDragPaintsVelocityAndMovesTheMesh() {
    drag(PConstants.LEFT, 0, 300, 300, 420, 360);
    assertTrue(sum(sketch.u) > 0 && sum(sketch.v) > 0);
    assertEquals(0, sum(sketch.dens));
    boolean moved = false;
    for (int x = 4; x <= 148; x += 4) {
      for (int y = 4; y <= 148; y += 4) {
        madMeshMaker_v1_0.Pt p = sketch.meshPoints[x][y];
        // A point at rest is expected at (2x, 2(y−1), 0); moved turns true once any point is more
        // than one unit off.
        moved |= Math.abs(p.x - x * 2) > 1 || Math.abs(p.y - (y - 1) * 2) > 1 || p.z > 1;
      }
    }
    assertTrue(moved);
  }

  @Test
  void shiftLeftDragAddsDensity() {
    shiftDrag();
    assertTrue(sum(sketch.dens) > 0);
  }

  @Test
  void rKeyClearsTheFluid() {
    shiftDrag();
    drag(PConstants.LEFT, 0, 300, 300, 420, 360);
    type('r');
    frames(2);
    assertEquals(0, sum(sketch.dens) + sum(sketch.u) + sum(sketch.v));
  }

  // the area of the mesh's faces in one frame saved by the save_Mesh toggle
  static float savedMeshArea() throws Exception {
    // The click turns on save_Mesh and two frames let one DXF be written; deleting it after
    // reading leaves the folder empty for the next save.
    click(27, 187);
    frames(2);
    File dxf = folder.listFiles((d, name) -> name.matches("srfMesh_v\\..*\\.dxf"))[0];
    List<String> lines = Files.readAllLines(dxf.toPath());
    dxf.delete();
    float area = 0;
    for (int f = 0; f < lines.size(); f++) {
      if (!lines.get(f).equals("3DFACE")) continue;
      PVector[] p = new PVector[3];
      for (int k = 0; k < 3; k++) {
        // Groups are a code line then a value line: after 3DFACE come code 8 and the layer, then x
        // at f+4, y at f+6 and z at f+8, with each corner six lines on. The fourth corner repeats
        // the third, so only three are read.
        int at = f + 4 + 6 * k;                                  //past the layer: x, y and z
        p[k] = new PVector(Float.parseFloat(lines.get(at)), Float.parseFloat(lines.get(at + 2)),
            Float.parseFloat(lines.get(at + 4)));
      }
      // Half the cross product's length is the area: (0,0,0), (2,0,0) and (0,2,0) give (0,0,4) and
      // an area of 2.
      area += PVector.sub(p[1], p[0]).cross(PVector.sub(p[2], p[0])).mag() / 2;
    }
    return area;
  }

  @Test
  void controllersSetTheirFieldsAndCallReset() throws Exception {
    drag(PConstants.LEFT, 0, 300, 300, 420, 360);
    float low = savedMeshArea();
    mouse(MouseEvent.PRESS, 70, 67, PConstants.LEFT, 0);      //middle of mesh_Height, 1..10
    mouse(MouseEvent.RELEASE, 70, 67, PConstants.LEFT, 0);
    assertEquals(5.5f, sketch.mesh_Height, 0.01f);
    float high = savedMeshArea();
    // Set before the assertion, so the shared sketch gets 2.0 even when the check fails.
    sketch.mesh_Height = 2.0f;
    assertTrue(high > low * 1.2f);                             //the lifted mesh stands higher

    //mesh_Resolution 12.6, then 13.9 and 15.2 on two frames in a row: line spacing 11, 10, 9
    mouse(MouseEvent.PRESS, 24, 87, PConstants.LEFT, 0);
    frames(1);
    feed.add(new MouseEvent(null, 0, MouseEvent.DRAG, 0, 26, 87, PConstants.LEFT, 1));
    feed.add(new MouseEvent(null, 0, MouseEvent.DRAG, 0, 28, 87, PConstants.LEFT, 1));
    waitFor(feed::isEmpty, 20000);
    mouse(MouseEvent.RELEASE, 28, 87, PConstants.LEFT, 0);
    frames(1);
    assertNotNull(sketch.meshPoints[9][9]);
    assertNull(sketch.meshPoints[10][10]);                     //no point left at the old spacing
    click(58, 87);                                             //back to 34.7: line spacing 4
    frames(1);

    boolean shown = sketch.show_Mesh;
    click(707, 107);
    assertEquals(!shown, sketch.show_Mesh);
    click(707, 107);
    assertEquals(shown, sketch.show_Mesh);

    shiftDrag();
    click(27, 567);                                            //the reset bang
    frames(1);
    assertEquals(0, sum(sketch.dens));
  }

  @Test
  void dragStartingOnASliderPaintsNothing() {
    // The stub holds a slider from press to release, so speed follows the mouse to x=300, past the
    // slider's end, and is held at its maximum.
    drag(PConstants.LEFT, 0, 70, 147, 300, 300);               //from the speed slider
    assertEquals(1.0f, sketch.speed);
    sketch.speed = 0.2f;
    // The stub's isMouseOver stays true while a controller is held, even after the mouse leaves
    // it; the test expects the whole drag to paint nothing.
    assertEquals(0, sum(sketch.u) + sum(sketch.v) + sum(sketch.dens));
  }

  @Test
  void leftDragLeavesTheCameraRightPansCentreTurns() {
    PMatrix3D before = camera;
    drag(PConstants.LEFT, 0, 300, 300, 400, 350);
    assertArrayEquals(before.get(null), camera.get(null));

    drag(PConstants.RIGHT, 0, 300, 300, 400, 350);
    PMatrix3D panned = camera;
    // m03 is the view's x translation, which a pan must shift by more than a unit, while m00, in
    // the rotation part, must not change.
    assertNotEquals(before.m03, panned.m03, 1);
    assertEquals(before.m00, panned.m00, 1e-4f);              //not turned

    drag(PConstants.CENTER, 0, 300, 300, 400, 350);
    assertNotEquals(panned.m00, camera.m00, 1e-2f);
  }

  @Test
  void sKeySavesThePngAndOneFrameOfTheMeshAsDxf() throws Exception {
    drag(PConstants.LEFT, 0, 300, 300, 420, 360);
    sketch.show_toolPath1 = true;
    type('s');
    // After three frames the screenshot and the one frame of DXF are written, and save_Mesh must
    // have switched itself off.
    frames(3);
    sketch.show_toolPath1 = false;
    assertFalse(sketch.save_Mesh);

    File[] png = folder.listFiles((d, name) -> name.matches("screenShot_v\\..*\\.png"));
    File[] dxf = folder.listFiles((d, name) -> name.matches("srfMesh_v\\..*\\.dxf"));
    assertTrue(png.length >= 1);
    // Exactly one file, since savedMeshArea deletes each DXF it reads.
    assertEquals(1, dxf.length);
    List<String> lines = Files.readAllLines(dxf[0].toPath());
    // 37 points a side bound 36 × 36 cells, each drawn as at least one 3DFACE.
    assertTrue(lines.stream().filter(l -> l.equals("3DFACE")).count() >= 36 * 36);     //the mesh's quads
    assertTrue(lines.stream().filter(l -> l.equals("LINE")).count() > 0);              //the tool path
    assertEquals("EOF", lines.get(lines.size() - 1));
  }

  // the rules the jobs rest on, on a sketch that does not run

  @Test
  void setBndMirrorsTheWallsOfEachBoundaryType() {
    madMeshMaker_v1_0 rules = new madMeshMaker_v1_0();
    int n = rules.n;
    for (int b = 0; b <= 2; b++) {
      float[][] x = new float[n + 2][n + 2];
      for (int i = 1; i <= n; i++) for (int j = 1; j <= n; j++) x[i][j] = i + 1000 * j;
      rules.setBnd(b, x);
      // i + 1000j makes every inner cell distinct, e.g. x[1][7] = 7001. Type 1 negates the i = 0
      // and n+1 walls, type 2 the j = 0 and n+1 walls, type 0 copies; with b = 1, x[0][7] must be
      // −7001.
      float side = b == 1 ? -1 : 1, top = b == 2 ? -1 : 1;
      assertEquals(side * x[1][7], x[0][7]);
      assertEquals(side * x[n][7], x[n + 1][7]);
      assertEquals(top * x[7][1], x[7][0]);
      assertEquals(top * x[7][n], x[7][n + 1]);
      assertEquals(0.5f * (x[1][0] + x[0][1]), x[0][0]);
      assertEquals(0.5f * (x[n][n + 1] + x[n + 1][n]), x[n + 1][n + 1]);
    }
  }

  @Test
  void setForceAreaFallsOffAndStaysInsideTheGrid() {
    madMeshMaker_v1_0 rules = new madMeshMaker_v1_0();
    float[][] field = new float[rules.gridSize][rules.gridSize];
    // Strength 2 and radius 10 about (50,50): the centre gets 2, (55,50) gets 1, and (58,58),
    // about 11.3 away, gets nothing.
    rules.setForceArea(field, 50, 50, 2, 10);
    assertEquals(2, field[50][50], 1e-6);
    assertEquals(1, field[55][50], 1e-6);                     //half way out
    assertEquals(0, field[58][58]);                           //a corner of the square, past the radius

    // Centred at (n, 1) with radius 5 the area reaches past the inner cells, yet the cells with
    // first index 0 or n+1, or second index 0, must stay zero.
    rules.setForceArea(field, rules.n, 1, 1, 5);
    assertEquals(1, field[rules.n][1], 1e-6);
    assertEquals(0, sum(new float[][] { field[rules.n + 1], field[0] }));
    for (float[] row : field) assertEquals(0, row[0]);
  }

  @Test
  void gradientInterpolatesBetweenNodesAndIsBlackOutside() {
    madMeshMaker_v1_0 rules = new madMeshMaker_v1_0();
    // Gives the unstarted sketch a g in RGB with channels of 0 to 255, so red(), green() and
    // blue() below read in that range.
    rules.g = new PGraphics();
    rules.g.colorMode(PConstants.RGB, 255);
    madMeshMaker_v1_0.Gradient gradient = rules.new Gradient();
    gradient.makeDefaultGradient(madMeshMaker_v1_0.Gradient.DEFAULT_WINTER);
    assertEquals(0xff54485c, gradient.getColour(0));
    int mid = gradient.getColour(0.7f);                        //half way from 0x9B83A8 to 0xD6D6D6
    // Red is (155 + 214) / 2 = 184.5, green (131 + 214) / 2 = 172.5 and blue (168 + 214) / 2 =
    // 191, hence a tolerance of 1.
    assertEquals(184, rules.red(mid), 1);
    assertEquals(172, rules.green(mid), 1);
    assertEquals(191, rules.blue(mid), 1);
    assertEquals(0xff000000, gradient.getColour(1.5f));
    assertEquals(0xff000000, gradient.getColour(-0.1f));

    gradient.makeDefaultGradient(madMeshMaker_v1_0.Gradient.DEFAULT_SUMMER);
    assertEquals(0xff000000, gradient.getColour(0.5f));
  }
}
