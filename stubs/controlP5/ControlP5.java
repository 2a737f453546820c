/*
 Replaces the ControlP5 library. It holds only what madMeshMaker calls: sliders, toggles and a
 bang, each linked to the sketch field or method with the same name.
 */
package controlP5;

import java.lang.reflect.Field;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

public class ControlP5 {

  static final int SLIDER = 0, TOGGLE = 1, BANG = 2;

  PApplet papplet;
  ArrayList<Controller> controllers = new ArrayList<Controller>();
  Controller active;                       //the controller held by the mouse
  ControlWindow window = new ControlWindow(this);
  boolean autoDraw = true;
  int colorLabel = 0xffffffff;

  class Controller {
    int kind;
    String name;
    float min, max, x, y, w, h;

    Controller(int kind, String name, float min, float max, float x, float y, float w, float h) {
      this.kind = kind; this.name = name; this.min = min; this.max = max;
      this.x = x; this.y = y; this.w = w; this.h = h;
    }

    boolean inside(int mx, int my) {
      return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
  }

  public ControlP5(PApplet papplet) {
    this.papplet = papplet;
    papplet.registerMethod("mouseEvent", this);
    papplet.registerMethod("draw", this);
  }

  //with autoDraw the controllers are drawn after the sketch's draw()
  public void setAutoDraw(boolean autoDraw) {
    if (autoDraw && !this.autoDraw) papplet.registerMethod("draw", this);
    if (!autoDraw && this.autoDraw) papplet.unregisterMethod("draw", this);
    this.autoDraw = autoDraw;
  }

  public void setColorLabel(int colorLabel) {
    this.colorLabel = colorLabel;
  }

  /**
   * The value argument is ignored here, so the linked field keeps whatever the sketch gave it,
   * while ControlP5 sets the field to value when the slider is added.
   */
  public void addSlider(String name, float min, float max, float value, int x, int y, int w, int h) {
    controllers.add(new Controller(SLIDER, name, min, max, x, y, w, h));
  }

  public void addToggle(String name, float x, float y, int w, int h) {
    controllers.add(new Controller(TOGGLE, name, 0, 1, x, y, w, h));
  }

  public void addBang(String name, int x, int y, int w, int h) {
    controllers.add(new Controller(BANG, name, 0, 1, x, y, w, h));
  }

  public ControlWindow window(PApplet papplet) {
    return window;
  }

  Controller over(int mx, int my) {
    for (Controller c : controllers) {
      if (c.inside(mx, my)) return c;
    }
    return null;
  }

  Field field(String name) throws ReflectiveOperationException {
    Field f = papplet.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  public void mouseEvent(MouseEvent e) {
    try {
      if (e.getAction() == MouseEvent.PRESS) {
        active = over(e.getX(), e.getY());
        if (active == null) return;
        if (active.kind == TOGGLE) {
          field(active.name).setBoolean(papplet, !field(active.name).getBoolean(papplet));
        } else if (active.kind == BANG) {
          papplet.getClass().getMethod(active.name).invoke(papplet);
        }
      } else if (e.getAction() == MouseEvent.RELEASE) {
        active = null;
      }
      //a press or drag on a slider sets its value from the mouse's x
      if (active != null && active.kind == SLIDER) {
        float value = PApplet.map(e.getX(), active.x, active.x + active.w, active.min, active.max);
        field(active.name).setFloat(papplet, PApplet.constrain(value, active.min, active.max));
      }
    }
    catch (ReflectiveOperationException ex) {
      throw new RuntimeException("ControlP5 cannot reach " + active.name, ex);
    }
  }

  public void draw() {
    papplet.pushStyle();
    papplet.noStroke();
    for (Controller c : controllers) {
      papplet.fill(0xff003652);
      papplet.rect(c.x, c.y, c.w, c.h);
      papplet.fill(0xff00b4ea);
      String caption = c.name;
      try {
        if (c.kind == SLIDER) {
          float value = field(c.name).getFloat(papplet);
          papplet.rect(c.x, c.y, c.w * (value - c.min) / (c.max - c.min), c.h);
          caption += "  " + PApplet.nf(value, 0, value < 1 ? 4 : 2);
        } else if (c.kind == TOGGLE && field(c.name).getBoolean(papplet)) {
          papplet.rect(c.x, c.y, c.w, c.h);
        } else if (c.kind == BANG && c == active) {
          papplet.rect(c.x, c.y, c.w, c.h);
        }
      }
      catch (ReflectiveOperationException ex) {
        throw new RuntimeException("ControlP5 cannot reach " + c.name, ex);
      }
      papplet.fill(colorLabel);
      //slider captions stand to the right, toggle and bang captions below
      if (c.kind == SLIDER) {
        papplet.textAlign(PConstants.LEFT, PConstants.CENTER);
        papplet.text(caption, c.x + c.w + 5, c.y + c.h / 2);
      } else {
        papplet.textAlign(PConstants.LEFT, PConstants.TOP);
        papplet.text(caption, c.x, c.y + c.h + 3);
      }
    }
    papplet.popStyle();
  }
}
