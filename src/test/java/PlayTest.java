/*
 * Plays the opening of the game in the one shared running MIDlet: a new game, the first four
 * levels entered from the hub, the pause menu in level 5, and the main menu's continue and
 * new-game paths. Methods run in name order and each starts where the previous one left the
 * player, so none stands alone; y and z are named to come last. Every wait polls static fields of
 * GameCanvas through MidletHarness rather than anything drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Supplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of play: the hub, levels 1 to 4 and the pause menu, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends MidletHarness {
  static Object player() {
    return get("player");
  }

  static void at(int col, int row) {
    assertEquals("column", col, of(player(), "col"));
    assertEquals("row", row, of(player(), "row"));
  }

  /**
   * State 6 with the given levelIndex is what every test here treats as play in that level.
   */
  static void playing(int level) {
    until("level " + level, () -> same(get("state"), 6) && same(get("levelIndex"), level), 15000);
  }

  @Test
  public void a_newGamePlaysTheOpeningSceneInTheHub() {
    until("the language menu", () -> same(get("state"), 2), 20000);
    StartTest.choose(0);
    StartTest.menuShows(0);
    StartTest.choose(0);
    playing(0);
    until("the scene's message", () -> same(get("state"), 66), 10000);
    play("5");
    // After the opening message the player stands at column 10, row 4.
    at(10, 4);
  }

  static Object entity(int kind, int param) {
    return call("findByKind", kind, param);
  }

  static String panelText() {
    return String.join(" ", (String[]) of(get("menuPanel"), "lines"));
  }

  @Test
  public void b_levelOneIsPlayedAndCompleted() {
    play("UULLLLLLLLLU");
    // The moves lead into the first door; the title card, state 88, shows two lines, the first
    // being nameStrings[1].
    until("the title card", () -> same(get("state"), 88) && (Integer) get("textLineCount") == 2, 5000);
    assertEquals(((String[]) get("nameStrings"))[1], new String((char[]) ((Object[]) get("textLines"))[0]));
    playing(1);
    int time = (Integer) get("levelTime");
    // '3' slides the HUD in, and '5' then opens the map, screen 4, which play("5") closes again.
    press('3');
    until("the HUD", () -> (Integer) get("hudOffset") > 0, 3000);
    press('5');
    until("the map", () -> same(get("state"), 66) && same(get("screenId"), 4), 3000);
    play("5");
    play("UU55RRRRRRRRRRRRRRDDDDLLLLLUULULLLLLLDD");
    until("the camera to go to the exit", () -> (Integer) get("cmdTop") >= 0 && same(get("queueSkippable"), true), 3000);
    // Holding 5 skips the skippable camera queue; the key is let go once cmdTop is 1 or below, and
    // the queue must then empty within a second.
    hold('5', () -> (Integer) get("cmdTop") <= 1, 5000);
    until("the skipped camera", () -> (Integer) get("cmdTop") < 0, 1000);
    // levelTime was read on entering, so a larger value shows the clock ran.
    assertTrue("the time runs", (Integer) get("levelTime") > time);
    assertEquals(47, call("getTile", 16, 1));
    play("UUURRRRRRRRRRRRRU");
    until("the results", () -> same(get("state"), 88), 5000);
    String[] menu = (String[]) get("menuStrings");
    // The results card's second line must be menuStrings[24]; play then returns to the hub at
    // column 1, row 2, with 7 stars.
    assertEquals(menu[24], new String((char[]) ((Object[]) get("textLines"))[1]));
    playing(0);
    at(1, 2);
    assertEquals(7, get("totalStars"));
    assertTrue("the best time kept", ((int[]) get("bestTimes"))[1] > 0);
  }

  @Test
  public void c_hubDoorsOpenWithProgress() {
    // Door frames: 2 for solved level 1, 0 for open level 2, 1 for still shut level 3.
    assertEquals("solved", 2, of(entity(11, 1), "frame"));
    assertEquals("open", 0, of(entity(11, 2), "frame"));
    assertEquals("shut", 1, of(entity(11, 3), "frame"));
    play("RRRRU");
    until("the message", () -> same(get("state"), 66), 3000);
    assertTrue(panelText().contains("3"));
    play("5");
    invoke(player(), "moveTo", 16, 4, 0);
    play("U");
    until("the signpost", () -> same(get("state"), 66), 3000);
    // Spaces are ignored because panel lines are word-wrapped and rejoined with single spaces.
    assertEquals(((String[]) get("menuStrings"))[41].replace(" ", ""), panelText().replace(" ", ""));
    invoke(player(), "moveTo", 3, 2, 0);
    // 5 closes the signpost panel before the step up from column 3, row 2.
    play("5U");
    playing(2);
  }

  static int tile(int col, int row) {
    return (Integer) call("getTile", col, row);
  }

  static void tileBecomes(int col, int row, int tile) {
    until("tile " + tile + " at " + col + "," + row, () -> tile(col, row) == tile, 3000);
  }

  static void hubAfter(int level) {
    until("the hub after level " + level, () -> same(get("state"), 6) && same(get("levelIndex"), 0) && ((boolean[]) get("levelSolved"))[level], 20000);
  }

  @Test
  public void d_levelTwoPushesChainsAndPlatesActAndUndo() {
    // The step down makes a block appear at 10,2, and the step back up undoes it.
    play("URRRRRRRD");
    until("the spawned block", () -> call("findBlockingEntity", 10, 2) != null, 3000);
    play("U");
    until("the spawn undone", () -> call("findBlockingEntity", 10, 2) == null, 3000);
    play("LLLLLLLDRRRRR");
    // Kind 13 found at 8,3 shows the chain was pushed there.
    assertEquals("the chain pushed", 13, of(call("findBlockingEntity", 8, 3), "kind"));
    play("URRRLLLLLLLLDDDDD");
    until("the camera to the cage", () -> (Integer) get("cmdTop") >= 0, 3000);
    play("W");
    // Once W has waited out the camera queue, tile 14,6 reads 0.
    assertEquals("the one-shot plate opened the cage", 0, tile(14, 6));
    play("RRULDRRRRRRRRU");
    // Tile 11,3 switches between 0 and 18 as the following moves go on and off the plate.
    tileBecomes(11, 3, 0);
    play("D");
    tileBecomes(11, 3, 18);
    play("LLLLLLURRRRR");
    tileBecomes(11, 3, 0);
    play("LLLLLLLLUURRRRRRRRRURRRDDDRDW");
    assertEquals(47, tile(13, 1));
    play("UUUUULU");
    hubAfter(2);
  }

  @Test
  public void e_levelThreePortalsKeyLampAndFlood() throws Exception {
    invoke(player(), "moveTo", 5, 2, 0);
    play("U");
    playing(3);
    Object portal = entity(10, 1);
    // canMove is asked about kind 13 at 3,2 in direction 0; setting the portal's public arg2 to 1
    // turns the answer false, and it is put back so the level plays on unchanged.
    assertEquals("a crate goes up through the portal", true, call("canMove", 3, 2, 13, 0, false));
    portal.getClass().getField("arg2").setInt(portal, 1);
    assertEquals("not through one with arg2 set", false, call("canMove", 3, 2, 13, 0, false));
    portal.getClass().getField("arg2").setInt(portal, 0);
    play("DR");
    // Stepping down then right re-aims the portal's arg1 from 2 to 3, and the step back left
    // reverts it.
    until("the portal re-aimed", () -> same(of(portal, "arg1"), 3), 3000);
    play("L");
    until("the re-aim undone", () -> same(of(portal, "arg1"), 2), 3000);
    play("URLDDDRURUUUU");
    at(13, 2);
    play("LD");
    tileBecomes(12, 3, 11);
    tileBecomes(13, 4, 12);
    play("DRRDLLLUUURRUD");
    at(7, 3);
    play("RR");
    tileBecomes(9, 5, 1);
    play("L");
    tileBecomes(9, 5, 19);
    play("LDLUDDD");
    tileBecomes(6, 5, 62);
    play("D");
    // The last step starts a camera queue, which W waits out before the moves to the exit.
    until("the camera to the exit out of view", () -> (Integer) get("cmdTop") >= 0, 3000);
    play("WUUURUUULLU");
    hubAfter(3);
  }

  @Test
  public void f_levelFourSweetsShadowWalkersAndTheRaisedPath() {
    invoke(player(), "moveTo", 7, 2, 0);
    play("U");
    playing(4);
    invoke(player(), "moveTo", 11, 10, 0);
    play("U");
    // After the step up from 11,10 the walker catches the player, who is back in play in column 1.
    until("the walker to catch the player", () -> same(get("state"), 6) && same(of(player(), "col"), 1), 15000);
    play("RR5");
    // Each pair of steps followed by 5 flips one flag: fastMode on, then off, then reverseControls
    // on, then off.
    assertEquals(true, get("fastMode"));
    play("RR5");
    assertEquals(false, get("fastMode"));
    play("RR5");
    assertEquals(true, get("reverseControls"));
    play("LL5");
    assertEquals(false, get("reverseControls"));
    at(9, 2);
    Object shadow = get("shadowPlayer");
    play("DLLD");
    // heldCount 0 with the shadow's param at 1 is read as the shadow having taken the item.
    until("the shadow to steal", () -> same(get("heldCount"), 0) && same(of(shadow, "param"), 1), 3000);
    for (int steps = 0; steps < 40 && (boolean) get("hasShadow"); steps++) {
      int dx = (Integer) of(shadow, "col") - (Integer) of(player(), "col");
      int dy = (Integer) of(shadow, "row") - (Integer) of(player(), "row");
      // Each step closes the larger gap to the shadow, vertical on a tie: dx 2, dy -2 gives U, and
      // dx 3, dy 1 gives R. There are at most 40 steps, each followed by a pause so the shadow can
      // move.
      play(Math.abs(dy) >= Math.abs(dx) && dy != 0 ? (dy < 0 ? "U" : "D") : (dx < 0 ? "L" : "R"));
      sleep(300);
    }
    assertEquals("the item given back", 1, get("heldCount"));
    invoke(player(), "moveTo", 9, 3, 1);
    play("RRRRRLDDRRRDLLLDDR");
    until("the walker to push its block", () -> call("findBlockingEntity", 7, 8) != null, 5000);
    play("RDDLLLLLLLLLLL");
    // Both flags must hold once the player walks onto the raised path.
    assertEquals(true, of(player(), "elevated"));
    assertEquals(true, of(player(), "onTop"));
    play("LWRRRRRRRRRRRRUULLUUUUURUU");
    hubAfter(4);
  }

  @Test
  public void y_pauseMenuRestartsLeavesAndSetsTheSound() throws Exception {
    invoke(player(), "moveTo", 9, 2, 0);
    play("U");
    playing(5);
    Object start = of(player(), "col");
    play("R");
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    StartTest.choose(0);
    // Restart is shown by the player being back in the column it had before the R step.
    until("the restart", () -> same(get("state"), 6) && start.equals(of(player(), "col")), 5000);
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    call("playSound", 2, 0);
    Class<?> midi = Class.forName("MidiPlayer", true, game().getClassLoader());
    Supplier<Object> music = () -> invoke(((Object[]) of(midi, "players"))[0], "getState");
    // MidiPlayer's players[0] is polled with getState; 400 and 300 are the MMAPI Player states
    // STARTED and PREFETCHED, so the music plays before the sound option is chosen and stops
    // after.
    until("the music", () -> same(music.get(), 400), 3000);
    StartTest.choose(2);
    until("play", () -> same(get("state"), 6), 3000);
    assertEquals(false, get("soundOn"));
    assertEquals("the music stops", 300, music.get());
    Class<?> input = Class.forName("Input", true, game().getClassLoader());
    // Byte 0 of save slot 0 holds the sound setting, 0 for off.
    assertEquals("sound off is saved", 0, ((byte[]) input.getMethod("readRecord", int.class).invoke(null, 0))[0]);
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    StartTest.choose(2);
    until("play", () -> same(get("state"), 6), 3000);
    assertEquals(true, get("soundOn"));
    Object canvas = canvas();
    // Showing another screen and then coming back must bring up the pause menu again.
    Display.getDisplay(midlet()).setCurrent(new Form("elsewhere"));
    sleep(200);
    Display.getDisplay(midlet()).setCurrent((Displayable) canvas);
    StartTest.menuShows(1);
    // Option 1 of the pause menu leaves to the hub.
    StartTest.choose(1);
    playing(0);
  }

  @Test
  public void z_continueNewGameAndTheWarnings() {
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    // Leaving from the hub's pause menu shows the main menu, whose option 0 continues in the hub.
    StartTest.choose(1);
    StartTest.menuShows(0);
    StartTest.choose(0);
    playing(0);
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    StartTest.choose(1);
    StartTest.menuShows(0);
    // Option 1 of the main menu first asks in menu 3: its option 1 goes back to the main menu, and
    // its option 0 starts over with no stars.
    StartTest.choose(1);
    StartTest.menuShows(3);
    StartTest.choose(1);
    StartTest.menuShows(0);
    StartTest.choose(1);
    StartTest.menuShows(3);
    StartTest.choose(0);
    until("the opening scene", () -> same(get("levelIndex"), 0) && (Integer) get("cmdTop") >= 0, 15000);
    assertEquals("progress starts over", 0, get("totalStars"));
    set("levelReady", false);
    set("hasSave", true);
    // With levelReady false and hasSave true, option 0 of the reopened main menu loads the hub,
    // shown by its title card.
    call("openMenu", 0, -1);
    StartTest.menuShows(0);
    StartTest.choose(0);
    until("the title card of the hub", () -> same(get("state"), 88), 5000);
    playing(0);
    set("levelReady", false);
    set("hasSave", false);
    set("noSave", true);
    call("openMenu", 0, -1);
    StartTest.menuShows(0);
    set("mapTiles", null);
    StartTest.choose(0);
    // With noSave set and mapTiles cleared, option 0 ends on warning screen 3, which must paint
    // onto a 132 by 176 image before 5 starts the opening scene.
    until("the warning", () -> same(get("state"), 66) && same(get("screenId"), 3), 5000);
    invoke(canvas(), "paint", Image.createImage(132, 176).getGraphics());
    press('5');
    until("the opening scene", () -> same(get("state"), 6) && (Integer) get("cmdTop") >= 0, 15000);
  }
}
