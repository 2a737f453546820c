/*
 Replaces the ControlP5 library. It holds only what madMeshMaker calls: whether the mouse is
 over a controller, or holds one.
 */
package controlP5;

public class ControlWindow {

  ControlP5 controlP5;

  ControlWindow(ControlP5 controlP5) {
    this.controlP5 = controlP5;
  }

  public boolean isMouseOver() {
    return controlP5.active != null || controlP5.over(controlP5.papplet.mouseX, controlP5.papplet.mouseY) != null;
  }
}
