/*
 * Runs the Instanssi2023 sketch in real windows and checks it from the outside, much as a user
 * would. Each test launches the sketch through PApplet.runSketch and injects arrow-key presses as
 * queued events. Because those events are handled on the sketch's own thread, the tests poll frame
 * counts and fields until the expected state appears. Sync tracks are seeded straight into the
 * sketch's parameters map. The assertions cover the mode prompt, playback lookups, the lamp UDP
 * packet bytes and the sync.json that editor mode writes on stop.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.event.KeyEvent;

/**
 * Each test runs the sketch in its own window, as main does, and never lets it reach exit(),
 * which would end the JVM. The build points LAMP_ADDRESS at 127.0.0.1.
 */
class Instanssi2023Test {
  List<Instanssi2023> sketches = new ArrayList<>();

  /**
   * The sketch name goes last, after any extra args, because concat appends the second array.
   * Waiting for frameCount above 1 means setup and at least one draw have run before a test reads
   * fields.
   */
  Instanssi2023 run(Instanssi2023 sketch, String... args) {
    sketches.add(sketch);
    PApplet.runSketch(PApplet.concat(args, new String[] { "Instanssi2023" }), sketch);
    waitFor(() -> sketch.frameCount > 1);
    return sketch;
  }

  @AfterEach
  void closeSketches() {
    for (Instanssi2023 sketch : sketches) sketch.dispose();
  }

  /**
   * Arrow keys are coded keys, so key is CODED and keyCode carries the arrow. The event is only
   * queued, so callers must wait before they assert.
   */
  static void press(Instanssi2023 sketch, int keyCode) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0,
      (char)PConstants.CODED, keyCode));
  }

  static void frames(Instanssi2023 sketch, int n) {
    // The target is taken from the current count, so this waits for n more frames, not until frame
    // n.
    int end = sketch.frameCount + n;
    waitFor(() -> sketch.frameCount >= end);
  }

  static void waitFor(BooleanSupplier done) {
    // Polls every 20 ms for up to 60 seconds, then fails with "timed out" instead of hanging the
    // build.
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static void track(Instanssi2023 sketch, String name, float... timeValue) {
    Instanssi2023.SyncParameter track = sketch.new SyncParameter(name);
    // Arguments alternate time and value: track(s, "Test", 10, 1, 20, 2) stores 10→1 and 20→2. An
    // odd count throws ArrayIndexOutOfBoundsException, and an existing track of that name is
    // replaced.
    for (int i = 0; i < timeValue.length; i += 2) track.data.put(timeValue[i], timeValue[i + 1]);
    sketch.parameters.put(name, track);
  }

  @Test
  void upKeepsSimulationAndTheChoiceIsMadeOnce() {
    Instanssi2023 sketch = run(new Instanssi2023());
    assertFalse(sketch.asked);
    press(sketch, PConstants.UP);
    waitFor(() -> sketch.asked);
    // A second choice after the prompt has closed must change nothing, so no lamp client is ever
    // opened.
    press(sketch, PConstants.DOWN);
    frames(sketch, 3);
    assertTrue(sketch.simulation);
    assertNull(sketch.myClient);
  }

  @Test
  void countdownClosesThePromptByItself() {
    Instanssi2023 sketch = run(new Instanssi2023());
    // No key is pressed here; the prompt has to close on its own as the timer runs on from this
    // value, and simulation stays on.
    sketch.recordTimer = 19.9;
    waitFor(() -> sketch.asked);
    assertTrue(sketch.simulation);
  }

  @Test
  void playbackStepsToTheFirstKeyAtOrAfterTheMusicAndGivesZeroPastTheLast() {
    Instanssi2023 sketch = run(new Instanssi2023());
    track(sketch, "Test", 10, 1, 20, 2);
    // cue takes milliseconds while keys are in seconds. At 5 s the first key at or after the music
    // is 10→1, at 15 s it is 20→2, and at 25 s no key remains, which gives 0.
    sketch.player.cue(5000);
    assertEquals(1, sketch.getValueFromRocket("Test"));
    sketch.player.cue(15000);
    assertEquals(2, sketch.getValueFromRocket("Test"));
    sketch.player.cue(25000);
    assertEquals(0, sketch.getValueFromRocket("Test"));

    // Every track draw reads is in the shipped sync.json, so frames go on once the music plays.
    sketch.player.cue(0);
    press(sketch, PConstants.UP);
    waitFor(() -> sketch.player.isPlaying());
    // Ten more frames prove that draw keeps running while the music plays.
    frames(sketch, 10);
  }

  @Test
  void downSendsEachFrameAsOneLampPacket() throws Exception {
    Instanssi2023 sketch = run(new Instanssi2023());
    // Keys at 1000 s lie ahead of the music's position, so these values apply from the first
    // frame.
    track(sketch, "LampsStart", 1000, 2);
    track(sketch, "LampsEnd", 1000, 4);
    track(sketch, "LampsR", 1000, 300);
    track(sketch, "LampsG", 1000, 1);
    track(sketch, "LampsB", 1000, 255);
    press(sketch, PConstants.DOWN);
    waitFor(() -> sketch.myClient != null);
    // Lamps 2 and 3 each add six bytes after the fixed eight-byte header, with the lamp index
    // second and R, G, B last. R of 300 arrives as 44, its low byte.
    assertFalse(sketch.simulation);

    // The board's address is this machine, so the packet comes back to the sketch's own port.
    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
    // Without this timeout, a packet that never comes would block receive forever; with it,
    // receive throws SocketTimeoutException and the test fails.
    sketch.myClient.socket.setSoTimeout(10000);
    sketch.myClient.socket.receive(packet);
    assertArrayEquals(new byte[] { 1, 0, 'e', 'p', 'e', 'l', 'i', 0,
      1, 2, 0, 44, 1, (byte)255,
      1, 3, 0, 44, 1, (byte)255 }, Arrays.copyOf(packet.getData(), packet.getLength()));
  }

  @Test
  void editorModeRecordsTheRocketTracksAndStopWritesThem(@TempDir Path dir) throws Exception {
    // The temp sketch folder links back to the real data folder so the sketch still loads its
    // shipped files. This needs an OS that allows symbolic links.
    Files.createSymbolicLink(dir.resolve("data"), Path.of("data").toAbsolutePath());
    // The linear key from row 0 value 0 to row 10000 value 10000 makes the value equal the row at
    // every point between them.
    Files.writeString(dir.resolve("syncdata.rocket"), "<tracks><track name=\"Cube Size\">"
      + "<key row=\"0\" value=\"0\" interpolation=\"1\"/><key row=\"10000\" value=\"10000\" interpolation=\"0\"/>"
      + "</track></tracks>");
    Instanssi2023 sketch = new Instanssi2023();
    // This must be set before run, so that setup already starts in editor mode.
    sketch.isPlayer = false;
    run(sketch, "--sketch-path=" + dir);
    press(sketch, PConstants.UP);
    waitFor(() -> sketch.moonlander.getCurrentTime() > 1);
    // noLoop stops new frames; the pause lets any frame in progress finish before stop writes
    // sync.json.
    sketch.noLoop();
    Thread.sleep(1000);
    sketch.stop();

    JSONArray tracks = PApplet.loadJSONObject(dir.resolve("sync.json").toFile()).getJSONArray("Parameters");
    JSONArray cubeSize = null, blur = null;
    for (int i = 0; i < tracks.size(); i++) {
      JSONObject track = tracks.getJSONObject(i);
      if (track.getString("Name").equals("Cube Size")) cubeSize = track.getJSONArray("SyncArray");
      if (track.getString("Name").equals("Blur")) blur = track.getJSONArray("SyncArray");
    }
    // More than one key shows that recording went on across several frames.
    assertTrue(cubeSize.size() > 1);
    // 125 BPM at 8 rows a beat: the linear key gives the row, 50/3 rows a second.
    for (int i = 0; i < cubeSize.size(); i++) {
      JSONObject key = cubeSize.getJSONObject(i);
      // For example, a key at Time 3 s is row 50 (3 × 125 / 60 × 8), so its Value must be 50.
      assertEquals(key.getFloat("Time") * 50 / 3, key.getFloat("Value"), 0.01);
    }
    // A track with no keys in the file is recorded as 0.
    assertEquals(0, blur.getJSONObject(0).getFloat("Value"));
  }
}
