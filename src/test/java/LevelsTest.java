/*
 * Checks the packed level files directly, then drives the shared running game through levels 5 to
 * 20 and the last level by reflection, replaying recorded move strings. The methods run in name
 * order, and newGameInTheHub only starts a game when no names are loaded yet. Later tests, and
 * other test classes in the same JVM, therefore reuse whatever game state came before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels 5 to 21 and the mirrored world, through the running MIDlet, and the level data. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest extends MidletHarness {
  static List<String> solutions() throws Exception {
    try (InputStream in = LevelsTest.class.getResourceAsStream("/solutions.txt")) {
      // One line per level, starting with level 1; the moves follow the first colon.
      return List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
    }
  }

  static byte[][] level(int level) throws Exception {
    // Files lvs1 to lvs4 hold five levels each (level / 5 + 1), and levels 20 and 21 sit in lvs5.
    // Each level is three int-length-prefixed byte arrays, so level 7 skips 6 arrays of lvs2 and
    // level 21 skips 3 of lvs5.
    try (DataInputStream in = new DataInputStream(LevelsTest.class.getResourceAsStream("/lvs" + (level < 20 ? level / 5 + 1 : 5) + ".dat"))) {
      for (int skip = (level < 20 ? level % 5 : level - 20) * 3; skip > 0; skip--) {
        in.skipNBytes(in.readInt());
      }
      byte[][] arrays = new byte[3][];
      for (int index = 0; index < 3; index++) {
        arrays[index] = in.readNBytes(in.readInt());
      }
      return arrays;
    }
  }

  @Test
  public void a_everyLevelLoadsWithItsStarsAndExitAndTheHubHasItsDoors() throws Exception {
    boolean[] door = new boolean[22];
    int total = 0;
    for (int level = 0; level <= 21; level++) {
      byte[][] data = level(level);
      // The map array is columns, rows, then one byte per tile.
      assertEquals("map size of level " + level, data[0][0] * data[0][1], data[0].length - 2);
      assertTrue("the map fills the screen in level " + level, data[0][0] >= 6 && data[0][1] >= 8);
      int stars = 0;
      // After a leading byte, the second array is read as triples; a third byte of 9 counts one
      // star.
      for (int index = 1; index < data[1].length; index += 3) {
        stars += data[1][index + 2] == 9 ? 1 : 0;
      }
      int target = -1;
      assertEquals(0, data[2].length % 7);
      // The third array holds 7-byte records: kinds 15 to 18 give the star goal in byte 3, kind 12
      // with 9 and a multiple of 64 adds a star, and in the hub kind 11 marks the door of the
      // level in byte 3.
      for (int index = 0; index < data[2].length; index += 7) {
        if (data[2][index] >= 15 && data[2][index] <= 18) {
          target = data[2][index + 3];
        } else if (data[2][index] == 12 && data[2][index + 3] == 9 && data[2][index + 4] % 64 == 0) {
          stars++;
        } else if (level == 0 && data[2][index] == 11) {
          door[data[2][index + 3]] = true;
        }
      }
      if (level > 0) {
        total += level <= 20 ? target : 0;
        assertEquals("stars of level " + level, target, stars);
        boolean exit = false;
        for (int index = 2; index < data[0].length; index++) {
          exit |= data[0][index] == 48;
        }
        assertTrue("exit of level " + level, exit);
      }
    }
    for (int level = 1; level <= 21; level++) {
      assertTrue("hub door " + level, door[level]);
    }
    // Level 21 adds nothing, so the goals of levels 1 to 20 must sum to 140.
    assertEquals("the hub's goal", 140, total);
  }

  static void newGameInTheHub() {
    if (get("nameStrings") == null) {
      until("the language menu", () -> same(get("state"), 2), 20000);
      StartTest.choose(0);
      StartTest.menuShows(0);
      StartTest.choose(0);
      until("the scene's message", () -> same(get("state"), 66), 20000);
      play("5");
    }
  }

  static void enter(int level) {
    Object door = call("findByKind", 11, level);
    // The player is put one row below the door, so the U step walks into it.
    invoke(get("player"), "moveTo", of(door, "col"), (Integer) of(door, "row") + 1, 0);
    play("U");
    until("level " + level, () -> same(get("state"), 6) && same(get("levelIndex"), level), 15000);
  }

  @Test
  public void b_levelsFiveToTwentyOpenFromTheHubAndAreFinished() throws Exception {
    newGameInTheHub();
    set("totalStars", 28);
    set("starsCollected", 28);
    List<String> solutions = solutions();
    for (int level = 5; level <= 20; level++) {
      enter(level);
      play(solutions.get(level - 1).substring(solutions.get(level - 1).indexOf(':') + 1).trim());
      // done copies level because the lambda needs an effectively final value.
      int done = level;
      until("the hub after level " + level, () -> same(get("state"), 6) && same(get("levelIndex"), 0) && ((boolean[]) get("levelSolved"))[done], 20000);
    }
    // Starting at 28 and ending at 140 means levels 5 to 20 bring 112 stars between them.
    assertEquals(140, get("totalStars"));
  }

  @Test
  public void c_theLastLevelTurnsTheWorldOver() throws Exception {
    newGameInTheHub();
    set("totalStars", 140);
    set("starsCollected", 140);
    int best = ((int[]) get("bestTimes"))[20];
    enter(21);
    // Entering level 21 ends the game at main menu 0 instead of play.
    until("the main menu", () -> same(get("state"), 2) && same(get("menuType"), 0), 20000);
    assertEquals(true, get("mirrored"));
    assertEquals(0, get("totalStars"));
    assertEquals("best times kept", best, ((int[]) get("bestTimes"))[20]);
    Class<?> input = Class.forName("Input", true, game().getClassLoader());
    byte[] record = (byte[]) input.getMethod("readRecord", int.class).invoke(null, 0);
    // The last byte of save slot 0 records the mirrored flag.
    assertEquals("the record is saved mirrored", 1, record[record.length - 1]);
    StartTest.choose(0);
    until("the scene's message", () -> same(get("state"), 66), 20000);
    play("5");
    assertEquals("the tutorial sign mirrored", 42, call("getTile", 18, 3));
    invoke(get("player"), "moveTo", 6, 4, 0);
    play("U");
    until("the signpost", () -> same(get("state"), 66), 3000);
    // Spaces are dropped on both sides, since wrapping collapses them and the lines are joined
    // with nothing here.
    assertEquals(((String[]) get("menuStrings"))[42].replace(" ", ""), String.join("", (String[]) of(get("menuPanel"), "lines")).replace(" ", ""));
  }
}
