/*
 Replaces the PeasyCam library. It holds only what madMeshMaker calls: the behaviour a mouse
 button's drag drives, handed the mouse's movement of each drag event.
 */
package peasy;

public interface PeasyDragHandler {
  void handleDrag(double dx, double dy);
}
