import controlP5.ControlP5;

import peasy.PeasyCam;
import peasy.PeasyDragHandler;

import processing.core.PApplet;
import processing.core.PImage;

/*
madMeshMaker
 button controls:
 
 s          -> screenshot, mesh*
 r          -> reset simulation
 
 
 * instance savefiles will be saved with a corresponding timestamp on it
 ------------------------------------------------------------------------------
 
 import the controlP5 library*
 
 uses the peasyCam library
 
 basic fluid solver
 
 */


public class madMeshMaker_v1_0 extends PApplet {



  //array variables

  int n = 150;                             //texture resolution
  /**
   * The grid has one ghost cell on each side. Cells 1..n are simulated, and cells 0 and n+1 are
   * only written by setBnd. With n = 150 that makes 152 cells per row.
   */
  int gridSize = n + 2;                  //grid resolution
  int pixelSize = 2;                    //pixelSize of each element

  /**
   * All fields are indexed [x][y]. Every solver loop relies on the ghost ring, so n and gridSize
   * must stay in step.
   */
  float [][] u = new float [gridSize] [gridSize];                //x velocity
  float [][] v = new float [gridSize] [gridSize];                //y velocity
  float [][] uPrev = new float [gridSize] [gridSize];
  float [][] vPrev = new float [gridSize] [gridSize];
  float [][] dens = new float [gridSize] [gridSize];             //density of fluid
  float [][] densPrev = new float [gridSize] [gridSize];         //previous cycle
  int prevMouseX, prevMouseY;                     //previous coordinates of mouse
  boolean showVelocity = true;
  boolean shiftPressed = false;               //detect shift button for inputs

  //gradient variables for the gradient maker class
  Gradient gradient = new Gradient();
  int[] gradientColours;
  int numGradientColours = 256;

  //colour and image manipulation
  int col;
  float s;                                  //index into the gradient colours

  float ndoth, ndotl;

  float w, d;
  float nx = 0, ny = 0, nz = 0;


  //initialise mesh variables

  float mesh_Resolution = 35;             //resolution of the mesh*
  int densityBrushSize = n / 10;          //radius of the density brush*
  int velocityBrushSize = n / 50;         //radius of velocity brush*
  /**
   * With the integer conversion, 150 / 35 gives a lineSpacing of 4. Mesh points are placed on
   * every 4th cell.
   */
  int lineSpacing = PApplet.parseInt(n / mesh_Resolution);    //ratio of gridSize to mesh resolution
  Pt [][] meshPoints;                    //class containing the corrinates of grid points

  int currMeshRes, prevMeshRes;         //meshResolution can change during runtime
  //end mesh variable init.*******

  //controlP5 sliders
  ControlP5 slider;                       //initialise the variable slider, this will hold all the other sliders
  //end controlP5 init.*****

  //mesh parameter variables

  float mesh_Length = 1.0f;
  float mesh_width = 1.0f;
  float mesh_Height = 2.0f;
  float force = 2.0f;
  float fluidity = 0.0003f;
  float speed = 0.2f;
  float diffusion = 0.0002f;
  boolean save_Mesh;
  boolean show_Mesh; //toggles the stroking for mesh

  boolean show_toolPath1, show_toolPath2;
  //end mesh parameter variables*****

  //peasyCam variables

  PeasyCam cam;
  //end peasyCam init.******

  PImage b;
  boolean splashScreen = true;
  //end image variables******

  //ends variable set up*************


  public void settings() {
    size(800, 600, "processing.opengl.PGraphics3D");
  }

  public void setup() {                                       //run once in initialisation of program

    smooth();

    b = loadImage("title_page.png");
    background(b);

    //light set up

    lights();
    //end light's setup******

    //controlP5 set up

    slider = new ControlP5(this);              //defines the ControlP5 type variable slider
    // The sliders are drawn inside the camera HUD in draw(), so they stay fixed on screen while
    // the view moves.
    slider.setAutoDraw(false);                  //override sliders auto draw and draw in HUD instead

    initSliders();                            //see initSliders for the bank of instructions to initialise ctrP5

    // This always comes out at gridSize (152), because the lineSpacing*mesh_Resolution terms
    // cancel. The first draw() sets currMeshRes to the line spacing, 4, so the mesh array is
    // rebuilt once on the first frame.
    currMeshRes = PApplet.parseInt(lineSpacing * mesh_Resolution + (gridSize - lineSpacing * mesh_Resolution));
    prevMeshRes = currMeshRes;                      //sets the initial mesh resolution
    initMeshArray();                              //declares the meshPoints as an array of Pt types
    //end controlP5 setup***********




    //peasyCam set up

    cam = new PeasyCam(this, width / 2);

    // right drag pans, centre drag rotates, left drag is left to the brushes
    PeasyDragHandler rotateDragHandler = cam.getRotateDragHandler();
    PeasyDragHandler panDragHandler = cam.getPanDragHandler();


    cam.setRightDragHandler(panDragHandler);
    cam.setCenterDragHandler(rotateDragHandler);
    // Left drag is left free so the mouse brushes in setForce get it without the camera also
    // moving.
    cam.setLeftDragHandler(null);

    cam.setMinimumDistance(0);
    cam.setMaximumDistance(4 * width);

    //end peasyCam setup******

    background(0);
    noStroke();

    //gradient set up

    gradient.makeDefaultGradient(Gradient.DEFAULT_WINTER);
    gradientColours = gradient.makeArrayOfColours(numGradientColours);
    if (splashScreen) {
      //image setup
      background(0);
      b = loadImage("title_page.png");
      println(b);
      background(b);
    }
  }

  //end gradient setup******



  public void draw() {

    //splashscreen setup
    if (splashScreen) {
      background(0);
      b = loadImage("title_page.png");
      // This blocks the first frame for four seconds.
      delay(4000);              //hold splash_Screen for 4 seconds
      splashScreen = false;
    }
    //end splashscreen




    //main loop
    smooth();  

    if (save_Mesh) {

      // The PNG is saved and the DXF recorder is opened before any geometry is drawn. Everything
      // drawn until endRaw() goes into the file.
      save(("screenShot_v." + month() + day() + year() + "_" + hour() + "-" + minute() + "-" + second() + ".png"));
      beginRaw("processing.dxf.RawDXF", ("srfMesh_v." + month() + day() + year() + "_" + hour() + "-" + minute() + "-" + second() + ".dxf"));
    }

    //chnage the lineSpacing and resolution for triangles
    currMeshRes = PApplet.parseInt(n / mesh_Resolution);
    setForce();

    calculateVelocity(u, v, uPrev, vPrev, fluidity, speed);


    //calculate density unless the right or centre mouse button is held
    if ((mouseButton != RIGHT) && (mouseButton != CENTER)) {
      calculateDensity(dens, densPrev, u, v, diffusion, speed);
    }

    pushMatrix();


    lights();

    translate(1.66f*gridSize, gridSize / 2);
    rotateX(1.0f);


    lineSpacing = PApplet.parseInt(n / mesh_Resolution);
    //calculate if the mesh resolution has changed
    if (currMeshRes != prevMeshRes) {
      initMeshArray();
      //reinitialise the mesh array if resoltion does
    }

    //draws the noised up vector field this is used in making the triangle mesh
    drawField(dens);
    //loads points into array

    drawMesh();
    //draws the mesh of triangles

    drawToolPaths();
    popMatrix();


    if (save_Mesh) {

      endRaw();

      // Clearing the flag limits the DXF to a single frame.
      save_Mesh = false;
    }


    //draw HUD with sliders included
    cam.beginHUD();

    slider.draw();

    cam.endHUD();
  }




  //meshPoints in an array using it's length from mesh roughness
  public void initMeshArray() {

    // Both sides always come out as gridSize. Reallocating only resets every point to null, so
    // drawField must refill it before drawMesh reads it.
    meshPoints = new Pt [currMeshRes + (gridSize - currMeshRes)][currMeshRes + (gridSize - currMeshRes)];

    prevMeshRes = currMeshRes;
  }



  //drawMesh loop... basically just fills in the finger paintings
  public void drawMesh() {
    lineSpacing = PApplet.parseInt(n / mesh_Resolution);  
    // Stopping lineSpacing short of the end keeps x + lineSpacing and y + lineSpacing inside the
    // array.
    for (int y = 0; y < meshPoints.length - lineSpacing; y++) {

      for (int x = 0; x < meshPoints.length- lineSpacing; x++) {


        //if no point exists continue and ignore
        if (meshPoints[x][y] != null) {

          if (!show_Mesh) {
            d = dens[x][y];
            // This maps density to a colour index clamped to 0..255. For example, a density of 0.5
            // gives index 128.
            s = abs(range(numGradientColours*d, 0, numGradientColours-1));
            noStroke();
            col = gradientColours[PApplet.parseInt(s)];
            ndoth = nz;

            w = s * 512 / numGradientColours * pow(ndoth, 1000);

            col = blendColor(col, color(w), ADD);

            fill(col);
            noStroke();
          }
          else {
            noFill();
            stroke(235, 235, 235);
          }

          pushMatrix();
          translate(-width / 2, -height / 2);
          beginShape();
          vertex(meshPoints[x][y].x, meshPoints[x][y].y, meshPoints[x][y].z);

          vertex(meshPoints[x + lineSpacing][y].x, meshPoints[x + lineSpacing][y].y, meshPoints[x + lineSpacing][y].z);

          vertex(meshPoints[x + lineSpacing][y + lineSpacing].x, meshPoints[x + lineSpacing][y + lineSpacing].y, meshPoints[x + lineSpacing][y + lineSpacing].z);

          vertex(meshPoints[x][y + lineSpacing].x, meshPoints[x][y + lineSpacing].y, meshPoints[x][y + lineSpacing].z);

          scale(mesh_width, mesh_Length, mesh_Height);
          endShape(CLOSE);

          popMatrix();
        }
      }
    }
  }



  //draws the toolpaths from the generated points
  public void drawToolPaths() {

    //looping of the points for the milling path
    stroke(37, 42, 54);

    noFill();
    // 1st loop and 2nd nested furnish the outer loops
    for (int i = 0; i < meshPoints.length; i++)
    {
      pushMatrix();
      translate(-width / 2, -height / 2);
      if (show_toolPath1) {
        beginShape();
        for (int j = 0; j < meshPoints.length; j++)
        {
          if (meshPoints[j][i] != null)

          { 
            vertex(meshPoints[i][j].x, meshPoints[i][j].y, meshPoints[i][j].z);
          }
        }
        scale(mesh_width, mesh_Length, mesh_Height);
        endShape();
      }
      if (show_toolPath2) {
        beginShape();
        //1st loop and 2nd nested furnish the inner looks
        for (int j = 0; j < meshPoints.length; j++) 
        {

          if (meshPoints[j][i] != null)
          { 
            vertex(meshPoints[j][i].x, meshPoints[j][i].y, meshPoints[j][i].z);
          }
        }

        if (!show_toolPath1) {
          scale(mesh_width, mesh_Length, mesh_Height);
        }

        endShape();
      }
      popMatrix();
    }

    //end toolpath code******
  }
  //end milling loop********




  //slider setup
  public void initSliders() {

    slider.setColorLabel(color(0, 0, 0));  //set the label colour to black
    // ControlP5 links each controller to the sketch field or method with the same name. Renaming a
    // field or the reset() method detaches its slider, toggle or bang.
    slider.addSlider("mesh_Length", 1.0f, 5.0f, mesh_Length, 20, 20, 100, 15);
    slider.addSlider("mesh_width", 1.0f, 5.0f, mesh_width, 20, 40, 100, 15);
    slider.addSlider("mesh_Height", 1.0f, 10.0f, mesh_Height, 20, 60, 100, 15);
    slider.addSlider("mesh_Resolution", 10.0f, 75.0f, mesh_Resolution, 20, 80, 100, 15);
    slider.addSlider("force", 1.0f, 5.0f, force, 20, 100, 100, 15);
    slider.addSlider("fluidity", 0.0001f, 0.001f, fluidity, 20, 120, 100, 15);
    slider.addSlider("speed", 0.1f, 1.0f, speed, 20, 140, 100, 15);
    slider.addSlider("diffusion", 0.0001f, 0.0005f, diffusion, 20, 160, 100, 15);

    slider.addToggle("save_Mesh", 20.0f, 180.0f, 15, 15);

    slider.addBang("reset", 20, height - 40, 15, 15);
    slider.addToggle("show_toolPath1", (width - 100), 20.0f, 15, 15);
    slider.addToggle("show_toolPath2", (width - 100), 60.0f, 15, 15);
    slider.addToggle("show_Mesh", (width - 100), 100.0f, 15, 15);
    //end slider setup******
  }



  //available sliders********

  /* reset (bang) -> restores the fluid to its init. state
   
   mesh_length (slider) -> sets mesh length during run time
   mesh_width (slider) -> sets mesh width during run time
   mesh_Height (slider) -> sets mesh height during run time
   mesh_Resolution (slider) -> sets mesh triangle resolution
   force (slider) -> sets the noise force of mesh
   fluidity(slider) -> sets the viscocity of the simulated fluid
   speed(slider) -> sets the rate of change of the simulated fluid
   diffusion(slider) -> sets the rate of diffusion of the simulated fluid
   save_Mesh (toggle) -> save instance of mesh to a dxf file
   show_Mesh (toggle) -> draw the mesh as a wireframe
   
   */






  //resets the fluid simulation
  public void reset() {

    initVelocity();
    initDensity();
  }


  public void initField(float[][] field) {

    for (int i = 0; i < gridSize; i++) {

      for (int j = 0; j < gridSize; j++) {

        field[i][j] = 0;
      }
    }
  }




  public void initVelocity() {
    initField(u);
    initField(v);
    initField(uPrev);
    initField(vPrev);
  }

  public void initDensity() {
    initField(dens);
    initField(densPrev);
  }


  public void drawField(float[][] field) {

    background(255);
    float dispX, dispY, len;
    for (int y = 1; y <= n; y++) { 
      for (int x = 1; x <= n; x++) { 

        if (showVelocity) {
          lineSpacing = PApplet.parseInt(n / mesh_Resolution);

          //calculate if the mesh resolution has changed

          if (currMeshRes != prevMeshRes) {
            initMeshArray();
            //reinitialise the mesh array if resolution does
          }

          // Points are set only where x and y are both multiples of lineSpacing. All other entries
          // stay null and are skipped when drawing.
          if (((x % lineSpacing) == 0) && ((y % lineSpacing) == 0))
          {
            noFill();

            // Velocity is scaled by 500 and clamped to ±50 pixels of displacement.
            dispX = range(500*u[x][y], -50, 50);
            dispY = range(500*v[x][y], -50, 50);
            // Height is the displacement length times force, and drawMesh scales it by mesh_Height.
            // With the defaults, a 30-pixel shift gives z = 30 * 2 = 60.
            len = dist((x-1)*pixelSize, (y-1)*pixelSize, (x-1)*pixelSize+dispX, (y-1)*pixelSize+dispY) * force;
            meshPoints[x][y] = new Pt(((x)*pixelSize+dispX), ((y-1)*pixelSize+dispY), len);
          }
        }
      }
    }
  }

  //end displayField loop********



  ///////////////////////////////////////////////////////////////////////////
  // point object class
  /////////////////////////////////////////////////////////////////////////////
  class Pt { 
    float x, y, z;                            //pointObjects have x,y,z components

    Pt(float x, float y, float z) {
      set(x, y, z);
    }

    public void set(float x, float y, float z) { this.x=x; this.y=y; this.z=z; }
    public void add(float x, float y, float z) { this.x+=x; this.y+=y; this.z+=z; }
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //Public class gradient 
  /////////////////////////////////////////////////////////////////////////////////////////////
  class Gradient {              //creates gradient class

    public final static int DEFAULT_BLACK_TO_WHITE = 0;
    public final static int DEFAULT_RANDOM = 1;
    public final static int DEFAULT_SPECTRUM = 2;
    public final static int DEFAULT_INFRARED = 3;
    public final static int DEFAULT_BLACKBODY = 4;
    public final static int DEFAULT_NEON = 5;
    public final static int DEFAULT_WINTER = 6;
    public final static int DEFAULT_SUMMER = 7;

    private class GradientNode {                //object to be inserted in an array of gradients
      // Each node has a location and color
      float location;
      int col;

      GradientNode(float location, int col) {

        this.location = location;
        this.col = col;
      }
    }

    private GradientNode[] nodes;
    Gradient() {
      makeDefaultGradient(DEFAULT_BLACK_TO_WHITE);
    }

    public void addNode(float location, int colour) {
      //add the node into the array

      if (nodes.length == 0) {              //create the first node

        nodes = new GradientNode[1];
        nodes[0] = new GradientNode(location, colour);
      } else {                            //grow the array
        // The array grows by one on every add. Nodes keep call order and are never sorted, so
        // callers must add them in ascending location.
        GradientNode[] newGradient = new GradientNode[nodes.length + 1];
        System.arraycopy(nodes, 0, newGradient, 0, nodes.length);
        newGradient[nodes.length] = new GradientNode(location, colour);
        nodes = newGradient;
      }
    }                                                //end public void addNode

    public void clear() {                      //clears the gradient
      nodes = new GradientNode[0];
    }

    public void makeDefaultGradient(int typeOfGradient) {

      // Only DEFAULT_WINTER adds nodes. Any other type leaves the array empty, and getColour then
      // returns black for every location.
      clear();

      switch (typeOfGradient) {

        case DEFAULT_WINTER:

          addNode(0.0f, 0x54485C);
          addNode(0.5f, 0x9B83A8);
          addNode(0.9f, 0xD6D6D6);
          addNode(1.0f, 0xFFFFFF);
          break;
      }
    }                                // end public void gradient

    //retuns the interpolated colour at the given location in the gradient
    //location must be n betwen 0 and 1
    public int getColour(float l) { 

      for (int i = 0; i < nodes.length - 1; i++) {  //Execute for each node in the gradient (except the final node)

        if ((l >= nodes[i].location) && (l <= nodes[i + 1].location)) {
          // If the specified location is within the current colornode
          // interpolate the exact color

          float span = (nodes[i + 1].location - nodes[i].location);
          // This is the fraction of the way between the two nodes. For example, 0.7 between nodes
          // at 0.5 and 0.9 gives 0.5.
          float intra = (l - nodes[i].location) / span;

          float r = intra * (red(nodes[i + 1].col) - red(nodes[i].col)) + red(nodes[i].col);
          float g = intra * (green(nodes[i + 1].col) - green(nodes[i].col)) + green(nodes[i].col);
          float b = intra * (blue(nodes[i + 1].col) - blue(nodes[i].col)) + blue(nodes[i].col);
          return color(r, g, b);
        }
      }

      //location not covered by any pair of nodes: return black
      return color(0, 0, 0); // error color 
    }                                            //end public color getColor

    public int[] makeArrayOfColours(int resolution) {  

      int[] gradientArray = new int[resolution];
      for (int i = 0; i < resolution; i++) {
        // This spreads the samples over 0..1 inclusive. With 256 colours, i = 128 gives about
        // 0.502. A resolution of 1 divides 0 by 0, and the resulting NaN matches no node, so the
        // colour is black.
        float offset = (float) i/ (resolution-1);
        gradientArray[i] = getColour(offset);
      }

      return gradientArray;
    }  //end public color makeArrayOfColours
  }  //end public class gradient



  public void keyPressed() {

    if (key == 'r') {          //if 'r' key is pressed reset the simulation
      reset();
    }

    if (key == 's' && shiftPressed == false) {          //if 's' key is pressed save a screenshot and the mesh
      save(("screenShot_v." + month() + day() + year() + "_" + hour() + "-" + minute() + "-" + second() + ".png"));
      save_Mesh = true;
    }

    //remember that shift is held


    if (keyCode == SHIFT) { 
      // Shift stays recorded until setForce sees no key held. While it is set, a left drag paints
      // density instead of velocity.
      shiftPressed = true;
    }
  }


  /////////////////////////////////////////////////////////////////////////////////////
  // fluid helper funcitons
  //////////////////////////////////////////////////////////////////////////////////

  // add contents of source array to field array

  public void addSource (float[][] field, float[][] source, float fluidityValue) {

    for (int i = 0; i < gridSize; i++) {

      for (int j = 0; j < gridSize; j++) {
        field[i][j] += source[i][j] * fluidityValue;
      }
    }
  }      

  // sets the boundary for the x & y array
  public void setBnd(int boundary, float[][] x) {

    // Boundary type 1 mirrors x velocity with a sign flip at the left and right walls, so fluid
    // cannot pass through them. Type 2 does the same for y velocity at the top and bottom. Type 0
    // copies values unchanged.
    for (int k = 1; k <= n; k++) {

      //horiziontal boundaries
      if (boundary == 1) {
        x[0][k] = - x[1][k];
      } else {
        x[0][k] = x[1][k];
      }

      if (boundary == 1) {
        x[n + 1][k] = -x[n][k];
      } else {
        x[n + 1][k] = x[n][k];
      }

      //vertical boundaries

      if (boundary == 2) {
        x[k][0] = -x[k][1];
      } else {
        x[k][0] = x[k][1];
      }

      if (boundary == 2) {
        x[k][n + 1] = -x[k][n];
      } else {
        x[k][n + 1] = x[k][n];
      }
    }

    // Each corner ghost cell takes the average of its two edge neighbours, which are set by the
    // loop above. That is why this has to come after the loop.
    x[0][0] = 0.5f * (x[1][0] + x[0][1]);
    x[0][n+1] = 0.5f * (x[1][n + 1] + x[0][n]);
    x[n + 1][0] = 0.5f * (x[n][0] + x[n + 1][1]);
    x[n + 1][n + 1] = 0.5f * (x[n][n + 1] + x[n + 1][n]);
  }

  //diffuse
  public void diffuse(int b, float[][] x, float[][] x0, float diff, float dt) {
    // With the default dt 0.2 and diff 0.0002, a = 0.2 * 0.0002 * 150 * 150 = 0.9, giving a
    // divisor of 4.6. The implicit form keeps the result stable even for large a.
    float a = dt * diff * n * n;

    // This is a fixed 20 Gauss-Seidel passes. x is read while it is being updated, and the
    // boundaries are refreshed after each pass.
    for (int k = 0; k < 20; k++) {
      for (int i = 1; i <= n; i++) {
        for (int j = 1; j <=n; j++) {

          x[i][j] = (x0[i][j] + a * (x[i-1][j] + x[i+1][j] + x[i][j-1] + x[i][j+1])) /
            (1.0f + 4 * a);
        }
      }
      setBnd(b, x);
    }
  }

  //project
  public void project(float[][] u, float[][] v, float[][] p, float[][] div) {
    // p and div are only scratch space. Whatever arrays are passed for them are overwritten.
    float h = 1.0f / n;

    for (int i = 1; i <= n; i++) {
      for (int j = 1; j <= n; j++) {
        div[i][j] = -0.5f * h * (u[i+1][j] - u[i-1][j] + v[i][j+1] - v[i][j-1]);
        p[i][j] = 0.0f;
      }
    }

    setBnd(0, div);
    setBnd(0, p);

    // Twenty relaxation passes give an approximate pressure. Subtracting its gradient below
    // removes most of the divergence from u and v.
    for (int k = 0; k < 20; k++) {
      for (int i = 1; i <= n; i++) {
        for (int j = 1; j <= n; j++) {

          p[i][j] = (div[i][j] + p[i-1][j] + p[i+1][j] + p[i][j-1] + p[i][j+1]) / 4.0f;
        }
      } 
      setBnd(0, p);
    }

    for (int i = 1; i <= n; i++) {
      for (int j = 1; j <= n; j++) {
        u[i][j] -= 0.5f * (p[i+1][j] - p[i-1][j]) / h;
        v[i][j] -= 0.5f * (p[i][j+1] - p[i][j-1]) / h;
      }
    }

    setBnd(1, u);
    setBnd(2, v);
  }

  // advection

  public void advect(int b, float[][] d, float[][] d0, float[][] u, float[][] v, float dt) {
    // Here the time step is measured in cells. For example, 0.2 * 150 = 30 cells per unit of
    // velocity.
    float dtx = dt * n;

    for (int i = 1; i <= n; i++) {
      for (int j = 1; j <= n; j++) {
        float x = i - dtx * u[i][j];
        float y = j - dtx * v[i][j];

        // The traced-back position is clamped to 0.5..n+0.5. This keeps i0 and j0 at least 0 and
        // i1 and j1 at most n+1, so all four samples stay inside the ghost ring.
        x = max(0.5f, x);
        x = min(n + 0.5f, x);
        int i0 = floor(x);
        int i1 = i0 + 1;

        y = max(0.5f, y);
        y = min(n + 0.5f, y);
        int j0 = floor(y);
        int j1 = j0 + 1;

        float s1 = x - i0;
        float s0 = 1 - s1;
        float t1 = y - j0;
        float t0 = 1 - t1;

        d[i][j] = s0 * (t0 * d0[i0][j0] + t1 * d0[i0][j1]) +
          s1 * (t0 * d0[i1][j0] + t1 * d0[i1][j1]);
      }
    }

    setBnd(b, d);
  }


  public void calculateVelocity(float[][] u, float[][] v, float[][] uPrev, float[][] vPrev, float visc, float dt) {

    addSource(u, uPrev, dt);
    addSource(v, vPrev, dt);

    // Diffusion reads u and v and writes the result into uPrev and vPrev.
    diffuse(1, uPrev, u, visc, dt);
    diffuse(2, vPrev, v, visc, dt);

    // u and v serve as scratch for pressure and divergence here, so their earlier contents are
    // lost.
    project(uPrev, vPrev, u, v);

    // Advection rebuilds u and v from uPrev and vPrev, and the final projection then uses uPrev
    // and vPrev as scratch.
    advect(1, u, uPrev, uPrev, vPrev, dt);
    advect(2, v, vPrev, uPrev, vPrev, dt);

    project(u, v, uPrev, vPrev);
  }


  // solver implementation

  public void calculateDensity(float[][] dens, float[][] densPrev, float[][] u, float[][] v, float diff, float dt) {

    addSource(dens, densPrev, dt);                                      // first steps through add source method

    // Diffusion writes into densPrev. Advection then moves that result back into dens.
    diffuse(0, densPrev, dens, diff, dt);                   //starts the diffuse method
    advect(0, dens, densPrev, u, v, dt);
  }




  public void setForce() {

    // The sources are cleared every frame, so only the current frame's brush stroke is added.
    initField(densPrev);
    initField(uPrev);
    initField(vPrev);

    if (mousePressed)
    {

      float brushRadius;
      // Integer division maps the window onto cells 1..n. For example, mouseX 400 in an 800-wide
      // window gives cell 76.
      int gridX = (mouseX * n / width) + 1;
      int gridY = (mouseY * n / height) + 1;

      // Shift is released here, because keyPressed() never clears it.
      if (!keyPressed == true) {
        shiftPressed = false;
      }


      // left mouse button without shift and away from the sliders paints velocity
      if ((mouseButton == LEFT && (shiftPressed == false)) && !slider.window(this).isMouseOver())
      {
        brushRadius = velocityBrushSize;
        setForceArea(uPrev, gridX, gridY, mouseX - prevMouseX, brushRadius);
        setForceArea(vPrev, gridX, gridY, mouseY - prevMouseY, brushRadius);
      } else if (!slider.window(this).isMouseOver()) {
        //otherwise paint density
        brushRadius = densityBrushSize;
        int paintValue = (mouseX - prevMouseX) + (mouseY - prevMouseY);
        // The density added per stroke is the mouse travel, clamped to 0..2.
        setForceArea(densPrev, gridX, gridY, range(abs(paintValue), 0, 2), brushRadius);
      }
      //brush size & density setup

    }
    prevMouseX = mouseX; 
    prevMouseY = mouseY;
    //end setForce*****
  }





  //returns a range for values
  public float range(float value, float minimum, float maximum) {

    // If minimum is greater than maximum, minimum wins.
    return max(min(value, maximum), minimum);
  }


  public void setForceArea(float[][] field, int centre_x, int centre_y, float amount, float radius) {

    int dx;
    int dy;

    // The loop bounds are clamped to 1..n, so a brush never writes into the ghost cells that
    // setBnd owns.
    for (int x = PApplet.parseInt(range(centre_x - radius, 1, n)); x <= PApplet.parseInt(range(centre_x + radius, 1, n)); x++) {

      dx = x - centre_x;

      for (int y = PApplet.parseInt(range(centre_y - radius, 1, n)); y <= PApplet.parseInt(range(centre_y + radius, 1, n)); y++) {

        dy = y - centre_y;

        // The weight falls off linearly from 1 at the centre to 0 at the radius. For example, a
        // distance of 6 with radius 15 gives 0.6. The corners of the square loop clamp to 0.
        float DistanceFromCentre = 1+(-sqrt(dx * dx + dy * dy) / radius);

        field[x] [y] += amount * range(DistanceFromCentre, 0, 1);
      }
    }
  }
  //end public void setForceArea
  //*******



  static public void main(String args[]) {

    // The second entry must match this class name, because it tells PApplet which sketch to start.
    PApplet.main(new String[] { 
      "--bgcolor=#F0F0F0", "madMeshMaker_v1_0"
    });
  }
}
