/*
 * Renders a music-synchronised 3D demo with Processing. Each frame it draws a cube and one of
 * three loaded models into a 1280x720 offscreen buffer, runs a feedback shader over it, stretches
 * it to the window, overlays text and builds a UDP lamp packet. Every animated quantity comes from
 * getValueFromRocket. In editing mode (isPlayer false) it reads live Moonlander values and records
 * them, and stop writes them to sync.json. In player mode it looks values up in tables loaded from
 * that file against the audio position. A start screen waits for UP, DOWN or a timeout, and only
 * DOWN opens the socket and enables lamp sending.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import hypermedia.net.UDP;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PShader;

public class Instanssi2023 extends PApplet {
  Moonlander moonlander;
  PShape horn, star, spirtor;
  PImage img_animals;
  PShader feedback, raymarch;
  PImage screenShot;
  PGraphics pg;
  PImage[] sprites;
  UDP myClient;
  /**
   * While true, setLamp and endLamp return at once. keyPressed clears it on DOWN only after
   * creating myClient, so a send always has a socket.
   */
  boolean simulation = true;
  /**
   * Selects playback from sync.json with Minim (true) or live Moonlander editing with recording
   * (false). No code here changes it after construction.
   */
  boolean isPlayer = true;
  
   /**
    * Indexed modulo its length by "Text Index" in draw, so index 11 picks entry 11 % 9 = 2.
    */
   String[] texts = {
    "the Summer of 2001",
    "IVORY",
    "INSTANSSI",
    "2023",
    "the warm rain",
    "touching my lips",
    "the smell of grass",
    "the heat of the sun",
    "thank you for the memories"
  };


  /**
   * Packet for the current frame: startLamp rebuilds it, setLamp extends it and endLamp sends it.
   */
  ArrayList<Byte> lampdata;
  Minim minim;
  AudioPlayer player;
  
  /**
   * Starts a fresh packet with command byte 1, board id 0 and a fixed ASCII tag ended by a zero
   * byte. It runs even in simulation, so lampdata exists before any setLamp call.
   */
  public void startLamp(){
    lampdata = new ArrayList<Byte>();
    lampdata.add((byte)1); // Command 1
    lampdata.add((byte)0); // Board ID 0
    lampdata.add((byte)'e');
    lampdata.add((byte)'p');
    lampdata.add((byte)'e');
    lampdata.add((byte)'l');
    lampdata.add((byte)'i');
    lampdata.add((byte)0); // End string
  }
  
  /**
   * Copies the boxed bytes into a plain array for UDP.send, then sends to port 9909 at the address
   * in the LAMP_ADDRESS environment variable, or a built-in default when it is unset.
   */
  public void endLamp(){
    if(simulation)return;
    byte[] arr = new byte[lampdata.size()];
    for(int i=0;i<lampdata.size();i++){
      arr[i]= lampdata.get(i);
    }
    myClient.send( arr, System.getenv().getOrDefault("LAMP_ADDRESS", "10.10.69.2"), 9909);
  }

  /**
   * Appends one six-byte record per lamp. The byte casts keep only the low 8 bits, so 255 goes out
   * as 0xFF and 256 would wrap to 0.
   */
  public void setLamp(int lampNum, int r,int g, int b){
    if(simulation)return;
    lampdata.add((byte)1); // Command 1
    lampdata.add((byte)lampNum); // Lamp number
    lampdata.add((byte)0); // Set lamp 0
    lampdata.add((byte)r); // Red
    lampdata.add((byte)g); // Green
    lampdata.add((byte)b); // Blue
  }  
  
  /**
   * Named track of time-to-value keyframes in a TreeMap, so times stay ascending, and both the
   * player lookup and stop depend on that order.
   */
  class SyncParameter
  {
    String Name;
    TreeMap<Float,Float> data;
    public SyncParameter(String n)
    {
      Name = n;
      data = new TreeMap<Float,Float>();
    }
  }
  
  TreeMap<String,SyncParameter> parameters = new TreeMap<String,SyncParameter>();
  
  JSONObject json;
  
  /**
   * In editing mode it returns Moonlander's current value and stores it at the current time unless
   * that time already has an entry, so the first sample at a time is kept. A name seen for the
   * first time only gets an empty track. In player mode it converts the audio position from
   * milliseconds to seconds and returns the first keyframe at or after that time, stepping ahead
   * without interpolation, and 0 past the last key. Example: keys 1.0→5 and 2.0→7 at 1500 ms give
   * 1.5 s, so 7.
   */
  public double getValueFromRocket(String variableName) {
    if (!isPlayer) {
      float time = (float)moonlander.getCurrentTime();
      float value = (float)moonlander.getValue(variableName);
      
      if (parameters.containsKey(variableName))
      {
        SyncParameter syncParam = parameters.get(variableName);
        if (syncParam.data.containsKey(time) == false)
        {
          syncParam.data.put(time, value);
        }
      }
      else
      {
        parameters.put(variableName, new SyncParameter(variableName));
      }
      return value;
    }
    else
    {
      SyncParameter syncParam = parameters.get(variableName);
      float currentTime = player.position() / 1000.0f;
      
      for (Map.Entry<Float, Float> frame : syncParam.data.entrySet()) {
        if (frame.getKey() >= currentTime)
        {
          return frame.getValue();
        }
      }
      
      return 0.0;
    }
  }
  
  /**
   * Copies the map into a new TreeMap, ordering it by the keys' natural order. Here it receives
   * tracks that are already TreeMaps, so the order is unchanged.
   */
  public static TreeMap sortbykey(Map map) {
    TreeMap<String,Integer> sorted = new TreeMap();
    sorted.putAll(map);
    return sorted;
  }

  /**
   * Serialises every track as Parameters → {Name, SyncArray → [{Time, Value}]} in name and time
   * order. Those are the keys setup reads back in player mode, and draw calls this before exiting
   * a recording run.
   */
  public void stop()
  {
    json = new JSONObject();
    
    JSONArray jsonParameters = new JSONArray();
    
    int i = 0;
    for (Map.Entry<String, SyncParameter> parameter : parameters.entrySet()) {
      String parameterName = parameter.getKey();
      SyncParameter syncParam = parameter.getValue();
      
      JSONObject sync = new JSONObject();
      JSONArray syncArray = new JSONArray();
      Map<Float, Float> sorted = sortbykey(syncParam.data);
      
      int j = 0;
      for (Map.Entry<Float, Float> synkki : sorted.entrySet()) {
        JSONObject syncData = new JSONObject();
        float time = synkki.getKey();
        float value = synkki.getValue();
        
        syncData.setFloat("Time", time);
        syncData.setFloat("Value", value);
        syncArray.setJSONObject(j++, syncData);
      }
      
      sync.setString("Name", parameterName);
      sync.setJSONArray("SyncArray", syncArray);
      jsonParameters.setJSONObject(i++, sync);
    }

    json.setJSONArray("Parameters", jsonParameters);
    saveJSONObject(json, "sync.json");
  }

  /**
   * Loads the shaders, images and three OBJ models by fixed file names. Player mode rebuilds
   * parameters from sync.json and leaves the music paused until draw starts it. Editing mode
   * starts Moonlander with the soundtrack instead.
   */
  public void setup() {
    noCursor();
    
    PFont font = createFont("SF_Square_Head.ttf", 48);

    feedback = loadShader("feedback.glsl");
    raymarch = loadShader("raymarch.glsl");

    img_animals = loadImage("animals.png");
    sprites = new PImage[7];

    for (int i=0; i<sprites.length; i++) {
      sprites[i] = loadImage("sprite"+i+".png");
    }

    horn = loadShape("torvi.obj");  
    star = loadShape("star.obj");  
    spirtor = loadShape("spirtor.obj");


    if (isPlayer)
    {
      minim = new Minim(this);
      player = minim.loadFile("music.mp3");

      json = loadJSONObject("sync.json");

      JSONArray jsonParameters = json.getJSONArray("Parameters");
      
      for (int i = 0; i < jsonParameters.size(); i++) {
        JSONObject parameter = jsonParameters.getJSONObject(i); 

        String name = parameter.getString("Name");
        JSONArray syncArray = parameter.getJSONArray("SyncArray");
        SyncParameter syncParam = new SyncParameter(name);
        
        for (int j = 0; j < syncArray.size(); j++)
        {
          JSONObject jsonData = syncArray.getJSONObject(j); 
          float time = jsonData.getFloat("Time");
          float value = jsonData.getFloat("Value");
          syncParam.data.put(time, value);
        }
        parameters.put(name, syncParam);
      }
      player.pause();
    } else
    {
      moonlander = Moonlander.initWithSoundtrack(this, "music.mp3", 125, 8);
      moonlander.start();
    }

    // All drawing coordinates use this buffer's fixed width and height, and draw scales it to
    // whatever window size is in use.
    pg = createGraphics(1280, 720, P3D);
    
    size(displayWidth, displayHeight, P3D);
    frameRate(60);
    hint(DISABLE_TEXTURE_MIPMAPS);
    ((PGraphicsOpenGL)g).textureSampling(3);
    textFont(font);
    textAlign(CENTER, CENTER);
  }

  /**
   * Reads the shared "Trumpet" tracks, so star, spirtor and horn all follow the same position,
   * rotation, colour and size. When "Trumpet Wireframe" is above 0, it feeds every vertex of every
   * child into one shape drawn as a single outline. It divides stroke weight by the size so lines
   * stay near one unit after scaling, e.g. size 4 gives 0.25, which the scale brings back to 1.
   * Otherwise it draws the model filled, lit by a directional light at twice the colour.
   */
  public void drawStar() {
    float x = pg.width/2 + (float)getValueFromRocket("Trumpet Pos X");
    float y = pg.height/2 + (float)getValueFromRocket("Trumpet Pos Y");  
    float z = (float)getValueFromRocket("Trumpet Pos Z");
    float rotx = (float)getValueFromRocket("Trumpet Rot X");
    float roty = (float)getValueFromRocket("Trumpet Rot Y");
    float rotz = (float)getValueFromRocket("Trumpet Rot Z");
    boolean wireframe = getValueFromRocket("Trumpet Wireframe") > 0;
    float r = (float)getValueFromRocket("Trumpet R");
    float g = (float)getValueFromRocket("Trumpet G");
    float b = (float)getValueFromRocket("Trumpet B");

    if (wireframe) {
      pg.pushMatrix();
      pg.translate(x, y, z);
      pg.rotateX(radians(rotx));
      pg.rotateY(radians(roty));
      pg.rotateZ(radians(rotz));
      pg.noFill();
      pg.stroke(r, g, b);
      pg.scale((float)getValueFromRocket("Trumpet Size"));
      pg.strokeWeight(1/(float)getValueFromRocket("Trumpet Size"));
      pg.beginShape();
      int children = star.getChildCount();
      for (int i=0; i<children; i++) {
        PShape child = star.getChild(i);
        int total = child.getVertexCount();
        for (int j=0; j<total; j++) {
          PVector v = child.getVertex(j);
          pg.vertex(v.x, v.y, v.z);
        }
      }
      pg.endShape();      
      pg.popMatrix();
    } else {
      pg.directionalLight(r*2, g*2, b*2, 0, 0, -1);
      pg.pushMatrix();
      pg.translate(x, y, z);
      pg.rotateX(radians(rotx));
      pg.rotateY(radians(roty));
      pg.rotateZ(radians(rotz));
      pg.noFill();
      pg.strokeWeight(0.07f);
      pg.stroke(r, g, b);
      pg.scale((float)getValueFromRocket("Trumpet Size"));
      pg.fill(r, g, b);
      pg.shape(star);
      pg.popMatrix();
    }
  }
  
  
  
  /**
   * Same steps as drawStar using the spirtor model, so a change to one of the three drawing
   * methods must be copied to the others to keep them matched.
   */
  public void drawSpirtor() {
    float x = pg.width/2 + (float)getValueFromRocket("Trumpet Pos X");
    float y = pg.height/2 + (float)getValueFromRocket("Trumpet Pos Y");  
    float z = (float)getValueFromRocket("Trumpet Pos Z");
    float rotx = (float)getValueFromRocket("Trumpet Rot X");
    float roty = (float)getValueFromRocket("Trumpet Rot Y");
    float rotz = (float)getValueFromRocket("Trumpet Rot Z");
    boolean wireframe = getValueFromRocket("Trumpet Wireframe") > 0;
    float r = (float)getValueFromRocket("Trumpet R");
    float g = (float)getValueFromRocket("Trumpet G");
    float b = (float)getValueFromRocket("Trumpet B");

    if (wireframe) {
      pg.pushMatrix();
      pg.translate(x, y, z);
      pg.rotateX(radians(rotx));
      pg.rotateY(radians(roty));
      pg.rotateZ(radians(rotz));
      pg.noFill();
      pg.stroke(r, g, b);
      pg.scale((float)getValueFromRocket("Trumpet Size"));
      pg.strokeWeight(1/(float)getValueFromRocket("Trumpet Size"));
      pg.beginShape();
      int children = spirtor.getChildCount();
      for (int i=0; i<children; i++) {
        PShape child = spirtor.getChild(i);
        int total = child.getVertexCount();
        for (int j=0; j<total; j++) {
          PVector v = child.getVertex(j);
          pg.vertex(v.x, v.y, v.z);
        }
      }
      pg.endShape();      
      pg.popMatrix();
    } else {
      pg.directionalLight(r*2, g*2, b*2, 0, 0, -1);
      pg.pushMatrix();
      pg.translate(x, y, z);
      pg.rotateX(radians(rotx));
      pg.rotateY(radians(roty));
      pg.rotateZ(radians(rotz));
      pg.noFill();
      pg.strokeWeight(0.07f);
      pg.stroke(r, g, b);
      pg.scale((float)getValueFromRocket("Trumpet Size"));
      pg.fill(r, g, b);
      pg.shape(spirtor);
      pg.popMatrix();
    }
  }
  
  
  
  /**
   * Same steps as drawStar using the horn model; draw picks it when "Animal Frame" is 0.
   */
  public void drawHorn() {
    float x = pg.width/2 + (float)getValueFromRocket("Trumpet Pos X");
    float y = pg.height/2 + (float)getValueFromRocket("Trumpet Pos Y");  
    float z = (float)getValueFromRocket("Trumpet Pos Z");
    float rotx = (float)getValueFromRocket("Trumpet Rot X");
    float roty = (float)getValueFromRocket("Trumpet Rot Y");
    float rotz = (float)getValueFromRocket("Trumpet Rot Z");
    boolean wireframe = getValueFromRocket("Trumpet Wireframe") > 0;
    float r = (float)getValueFromRocket("Trumpet R");
    float g = (float)getValueFromRocket("Trumpet G");
    float b = (float)getValueFromRocket("Trumpet B");

    if (wireframe) {
      pg.pushMatrix();
      pg.translate(x, y, z);
      pg.rotateX(radians(rotx));
      pg.rotateY(radians(roty));
      pg.rotateZ(radians(rotz));
      pg.noFill();
      pg.stroke(r, g, b);
      pg.scale((float)getValueFromRocket("Trumpet Size"));
      pg.strokeWeight(1/(float)getValueFromRocket("Trumpet Size"));
      pg.beginShape();
      int children = horn.getChildCount();
      for (int i=0; i<children; i++) {
        PShape child = horn.getChild(i);
        int total = child.getVertexCount();
        for (int j=0; j<total; j++) {
          PVector v = child.getVertex(j);
          pg.vertex(v.x, v.y, v.z);
        }
      }
      pg.endShape();      
      pg.popMatrix();
    } else {
      pg.directionalLight(r*2, g*2, b*2, 0, 0, -1);
      pg.pushMatrix();
      pg.translate(x, y, z);
      pg.rotateX(radians(rotx));
      pg.rotateY(radians(roty));
      pg.rotateZ(radians(rotz));
      pg.noFill();
      pg.strokeWeight(0.07f);
      pg.stroke(r, g, b);
      pg.scale((float)getValueFromRocket("Trumpet Size"));
      pg.fill(r, g, b);
      pg.shape(horn);
      pg.popMatrix();
    }
  }

  /**
   * Draws a box at the buffer centre plus offsets, outlined with Cube R/G/B at the "Cube Stroke"
   * weight. "Cube Fill" below 1 leaves it hollow, and 1 or more fills it with the Fill RGB, e.g.
   * 0.9 hollow, 1.0 filled.
   */
  public void drawCube() {
    float x = pg.width/2 + (float)getValueFromRocket("Cube Pos X");
    float y = pg.height/2 + (float)getValueFromRocket("Cube Pos Y");  
    float z = (float)getValueFromRocket("Cube Pos Z");
    float rotx = (float)getValueFromRocket("Cube Rot X");
    float roty = (float)getValueFromRocket("Cube Rot Y");
    float rotz = (float)getValueFromRocket("Cube Rot Z");
    float r = (float)getValueFromRocket("Cube R");
    float g = (float)getValueFromRocket("Cube G");
    float b = (float)getValueFromRocket("Cube B");
    float bSize = (float)getValueFromRocket("Cube Size");
    float weight = (float)getValueFromRocket("Cube Stroke");
    float cubeFill = (float)getValueFromRocket("Cube Fill");
    float fr = (float)getValueFromRocket("Cube Fill R");
    float fg = (float)getValueFromRocket("Cube Fill G");
    float fb = (float)getValueFromRocket("Cube Fill B");

    pg.pushMatrix();
    pg.translate(x, y, z);
    pg.rotateX(radians(rotx));
    pg.rotateY(radians(roty));
    pg.rotateZ(radians(rotz));
    pg.rectMode(CENTER);
    pg.stroke(r, g, b);

    if (cubeFill < 1.0) {
      pg.noFill();
    } else {
      pg.fill(fr, fg, fb);
    }


    pg.strokeWeight(weight);
    pg.box(bSize);
    pg.popMatrix();
  }
  
  /**
   * Start-screen counter, raised by 0.01 per drawn frame, so it reaches 20 after 2000 frames,
   * about 33 s at the 60 fps set in setup.
   */
  double recordTimer = 0.0;
  /**
   * Ensures player.play is called only once.
   */
  boolean isgoing = false;
  /**
   * Set by a key or the timeout. It ends the start screen and makes later key presses ignored.
   */
  boolean asked = false;
  
  /**
   * Only the first arrow key counts. UP keeps simulation on, and DOWN opens a UDP socket on local
   * port 9909 and enables lamp output.
   */
  public void keyPressed()
  {
    if(asked) return;
    if ( key == CODED ) {
      if ( keyCode == UP ) {
        asked = true;
      } 
      else if ( keyCode == DOWN ) {
        simulation = false;
        myClient = new UDP( this, 9909 );
        asked = true;
      }
    }
  }
  int valoupdate = 0;
  public void draw() {
    // Nothing else runs until the choice is made, including Moonlander updates and music start.
    if (!asked)
    {
      background(0);
      text("at home press UP", width/2, 100.0f);
      text("at Instanssi press DOWN", width/2, 300.0f);
      // Shows 20 minus the counter, truncated, so a counter of 5.5 shows 14.
      text("autostart at: " + (int)(20.0 - recordTimer), width/2, 600.0f);
      recordTimer += 0.01f;
      
      if(recordTimer > 20.0)
      {
        asked = true;
      }
      
      return;
    }
    // Moonlander must update before any read so this frame's values match its current time.
    if (!isPlayer)
      moonlander.update();
    
    // second() is the wall-clock seconds field (0–59), not time since start, so play begins on the
    // first post-menu frame where that field exceeds 1.
    if (isPlayer && second() > 1 && !isgoing)
    {
      player.play();
      isgoing = true;
    }

    pg.beginDraw();
    pg.background((float)getValueFromRocket("Background R"),
      (float)getValueFromRocket("Background G"),  
      (float)getValueFromRocket("Background B"));

    drawCube();

    // The track is truncated to int to pick the model, and values other than 0, 1 and 2 draw none.
    int framei = (int)getValueFromRocket("Animal Frame");

    if (framei == 0) drawHorn();
    if (framei == 1) drawStar();
    if (framei == 2) drawSpirtor();


    pg.noSmooth();
    pg.directionalLight(255, 255, 255, 0, 0, -1);
    // Runs the feedback shader over what was just drawn. Its uniforms are set further down, so it
    // uses the previous frame's prevFrame, blur and blurScale.
    pg.filter(feedback);
    pg.resetShader();
    
    
    

    pg.endDraw();

    // The text is drawn after this, at window resolution, so it is not captured for the feedback
    // shader.
    image(pg, 0, 0, width, height);
    
    int fi = (int)getValueFromRocket("Text Index");
    int fl = (int)getValueFromRocket("Text Length");
    float fx = (float)getValueFromRocket("Text Pos X");
    float fy = (float)getValueFromRocket("Text Pos Y");
    // Draws the text twice, first dark grey and then white 2 pixels lower, leaving a dark edge
    // above. "Text Length" sets how many leading characters show, e.g. 3 on "IVORY" gives "IVO".
    fill(32);
    text(texts[(fi)%texts.length].substring(0, fl), (width/2)-fx, (height/2)-fy);  
    fill(255);
    text(texts[(fi)%texts.length].substring(0, fl), (width/2)-fx, (height/2)-fy+2);  

    // Copies the finished buffer, and the shader reads it as prevFrame on the next frame.
    PImage prevFrame = pg.get();
    feedback.set("prevFrame", prevFrame);
    feedback.set("blur", (float)getValueFromRocket("Blur"));
    feedback.set("blurScale", (float)getValueFromRocket("Blur Scale"));
    
    // Gives lamps from LampsStart up to but excluding LampsEnd the same colour, e.g. 2 and 5 set
    // lamps 2, 3 and 4. When the end is not above the start, only the header is sent.
    startLamp();
    int lamps0 = (int)getValueFromRocket("LampsStart");
    int lamps1 = (int)getValueFromRocket("LampsEnd");
    int LampR = (int)getValueFromRocket("LampsR");
    int LampG = (int)getValueFromRocket("LampsG");
    int LampB = (int)getValueFromRocket("LampsB");
    for(int i=lamps0;i<lamps1;i++){
      setLamp(i, LampR, LampG, LampB);
    }
    endLamp();
    
    
    // Recording ends past row 2198 and saves through stop, while playback exits once 16000 ms or
    // less of audio remain and saves nothing.
    if (!isPlayer)
    {
      if (moonlander.getCurrentRow() > 2198) {
        stop();
        exit();
      }
    } else if (player.length() - player.position() <= 16000)
    {
      exit();
    }
  }
  
  /**
   * Requests a full-screen P3D renderer, which the 3D drawing and the PGraphicsOpenGL cast in
   * setup depend on.
   */
  public void settings()
  {
    fullScreen(P3D);
    noSmooth();
  }
  
  /**
   * Launches the sketch by class name and appends any command-line arguments.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "Instanssi2023" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
