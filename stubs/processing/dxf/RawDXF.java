/*
 Replaces Processing's DXF library. It holds only what madMeshMaker calls: beginRaw() with this
 class records each triangle and line drawn until endRaw() into an ASCII DXF file, triangles as
 3DFACEs and line segments as LINEs.
 */
package processing.dxf;

import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PGraphics;

public class RawDXF extends PGraphics {

  PrintWriter writer;
  float[][] corners = new float[3][];
  int cornerCount;

  //the OpenGL renderer hands 3D coordinates only to a 3D recorder
  public boolean is3D() {
    return true;
  }

  public void beginDraw() {
    writer = PApplet.createWriter(new File(path));
    group(0, "SECTION");
    group(2, "ENTITIES");
  }

  public void beginShape(int kind) {
    shape = kind;
    cornerCount = 0;
  }

  public void vertex(float x, float y, float z) {
    corners[cornerCount++] = new float[] { x, y, z };
    if (shape == TRIANGLES && cornerCount == 3) {
      //a 3DFACE has four corners, a triangle repeats its last
      group(0, "3DFACE");
      group(8, "0");
      for (int i = 0; i < 4; i++) corner(i, corners[Math.min(i, 2)]);
      cornerCount = 0;
    }
    if (shape == LINES && cornerCount == 2) {
      group(0, "LINE");
      group(8, "0");
      corner(0, corners[0]);
      corner(1, corners[1]);
      cornerCount = 0;
    }
  }

  public void endDraw() {
    group(0, "ENDSEC");
    group(0, "EOF");
    writer.flush();
    writer.close();
  }

  void corner(int i, float[] c) {
    group(10 + i, c[0]);
    group(20 + i, c[1]);
    group(30 + i, c[2]);
  }

  void group(int code, Object value) {
    writer.println(code);
    writer.println(value);
  }
}
