/*
 Replaces the PeasyCam library. It holds only what madMeshMaker calls: a camera that looks at a
 point from a distance, turned and moved by mouse drags, zoomed by the wheel, and a HUD.
 */
package peasy;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PMatrix3D;
import processing.core.PVector;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

public class PeasyCam {

  PApplet p;
  double distance, minimumDistance = 1, maximumDistance = Double.MAX_VALUE;
  PVector lookAt = new PVector();
  PMatrix3D rotation = new PMatrix3D();        //turns the view about the point looked at
  /**
   * The handlers start null here, so a button's drag does nothing until one is set, while PeasyCam
   * starts with rotate on the left button, pan on the centre and zoom on the right.
   */
  PeasyDragHandler leftDragHandler, centerDragHandler, rightDragHandler;
  int lastX, lastY;
  boolean hudLights;
  int hudLightCount;

  public PeasyCam(PApplet p, double distance) {
    this.p = p;
    this.distance = distance;
    p.registerMethod("pre", this);
    p.registerMethod("mouseEvent", this);
  }

  //sets the camera before each draw(), looking along -z with y down when not turned
  public void pre() {
    PVector eye = rotation.mult(new PVector(0, 0, (float) distance), null).add(lookAt);
    PVector up = rotation.mult(new PVector(0, 1, 0), null);
    p.camera(eye.x, eye.y, eye.z, lookAt.x, lookAt.y, lookAt.z, up.x, up.y, up.z);
  }

  public PeasyDragHandler getRotateDragHandler() {
    return (dx, dy) -> {
      rotation.rotateY((float) -dx * 0.01f);
      rotation.rotateX((float) dy * 0.01f);
    };
  }

  //moves the point looked at so that it follows the mouse across the view
  public PeasyDragHandler getPanDragHandler() {
    return (dx, dy) -> {
      float perPixel = (float) (distance * 2 * Math.tan(PConstants.PI / 6) / p.height);
      lookAt.add(rotation.mult(new PVector((float) -dx * perPixel, (float) -dy * perPixel, 0), null));
    };
  }

  public void setLeftDragHandler(PeasyDragHandler handler) {
    leftDragHandler = handler;
  }

  public void setCenterDragHandler(PeasyDragHandler handler) {
    centerDragHandler = handler;
  }

  public void setRightDragHandler(PeasyDragHandler handler) {
    rightDragHandler = handler;
  }

  public void setMinimumDistance(double minimumDistance) {
    this.minimumDistance = minimumDistance;
  }

  public void setMaximumDistance(double maximumDistance) {
    this.maximumDistance = maximumDistance;
  }

  /**
   * Modifier keys and double clicks are ignored here, while PeasyCam holds a shift drag to one
   * axis and resets the view on a double click.
   */
  public void mouseEvent(MouseEvent e) {
    if (e.getAction() == MouseEvent.DRAG) {
      PeasyDragHandler handler = null;
      if (e.getButton() == PConstants.LEFT) handler = leftDragHandler;
      if (e.getButton() == PConstants.CENTER) handler = centerDragHandler;
      if (e.getButton() == PConstants.RIGHT) handler = rightDragHandler;
      if (handler != null) handler.handleDrag(e.getX() - lastX, e.getY() - lastY);
    }
    if (e.getAction() == MouseEvent.WHEEL) {
      distance = Math.max(minimumDistance, Math.min(maximumDistance, distance * (1 + 0.1 * e.getCount())));
    }
    lastX = e.getX();
    lastY = e.getY();
  }

  //draws in window pixels, unlit and on top, until endHUD()
  public void beginHUD() {
    PGraphicsOpenGL g = (PGraphicsOpenGL) p.g;
    g.pushMatrix();
    g.hint(PConstants.DISABLE_DEPTH_TEST);
    hudLights = g.lights;
    hudLightCount = g.lightCount;
    g.noLights();
    g.camera();
  }

  public void endHUD() {
    PGraphicsOpenGL g = (PGraphicsOpenGL) p.g;
    g.hint(PConstants.ENABLE_DEPTH_TEST);
    g.lights = hudLights;
    g.lightCount = hudLightCount;
    g.popMatrix();
  }
}
