// Stand-in for Moonlander, the Processing client of the Rocket sync editor, which no registry
// serves. It does not talk to the editor: it plays the soundtrack with Minim and reads the tracks
// the editor saves, syncdata.rocket in the sketch's data/ or sketch folder.
package moonlander.library;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.TreeMap;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {
  AudioPlayer player;
  int bpm, rowsPerBeat;
  double time, row;
  TreeMap<String, XML[]> tracks = new TreeMap<String, XML[]>();

  public static Moonlander initWithSoundtrack(PApplet parent, String file, int bpm, int rowsPerBeat) {
    Moonlander m = new Moonlander();
    m.player = new Minim(parent).loadFile(file);
    m.bpm = bpm;
    m.rowsPerBeat = rowsPerBeat;
    XML xml = parent.loadXML("syncdata.rocket");
    if (xml != null) {
      for (XML track : xml.getChildren("track")) {
        m.tracks.put(track.getString("name"), track.getChildren("key"));
      }
    }
    return m;
  }

  public void start() {
    player.play();
  }

  /**
   * The music's position in seconds as of the last update, the time the current row was taken at.
   */
  public double getCurrentTime() {
    return time;
  }

  public void update() {
    time = player.position() / 1000.0;
    row = time * bpm / 60 * rowsPerBeat;
  }

  public int getCurrentRow() {
    return (int)row;
  }

  /**
   * Keys are in row order. Before the first key the track holds the first value, after the last
   * the last; in between the earlier key's interpolation leads to the next: 0 step, 1 linear,
   * 2 smooth, 3 ramp.
   */
  public double getValue(String name) {
    XML[] keys = tracks.get(name);
    if (keys == null || keys.length == 0) return 0;
    int i = 0;
    while (i + 1 < keys.length && keys[i + 1].getInt("row") <= row) i++;
    XML key = keys[i];
    double value = key.getDouble("value");
    if (i + 1 == keys.length || row < key.getInt("row")) return value;
    XML next = keys[i + 1];
    double t = (row - key.getInt("row")) / (next.getInt("row") - key.getInt("row"));
    switch (key.getInt("interpolation")) {
      case 0: return value;
      case 2: t = t * t * (3 - 2 * t); break;
      case 3: t = t * t; break;
    }
    return value + (next.getDouble("value") - value) * t;
  }
}
