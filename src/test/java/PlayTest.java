import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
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
    at(10, 4);
  }

  static Object entity(int kind, int param) {
    return call("findByKind", kind, param);
  }

  static String panelText() {
    return String.join(" ", (String[]) of(get("menuPanel"), "lines"));
  }

  static void hold(int keyCode, BooleanSupplier until) {
    DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    keys.keyPressed(keyCode);
    until("the key to act", until, 5000);
    keys.keyReleased(keyCode);
    flush();
  }

  @Test
  public void b_levelOneIsPlayedAndCompleted() {
    play("UULLLLLLLLLU");
    until("the title card", () -> same(get("state"), 88) && (Integer) get("textLineCount") == 2, 5000);
    assertEquals(((String[]) get("nameStrings"))[1], new String((char[]) ((Object[]) get("textLines"))[0]));
    playing(1);
    int time = (Integer) get("moveCount");
    press('3');
    until("the HUD", () -> (Integer) get("bobOffset") > 0, 3000);
    press('5');
    until("the map", () -> same(get("state"), 66) && same(get("screenId"), 4), 3000);
    play("5");
    play("UU55RRRRRRRRRRRRRRDDDDLLLLLUULULLLLLLDD");
    until("the camera to go to the exit", () -> (Integer) get("cmdTop") >= 0 && same(get("queueDone"), true), 3000);
    hold('5', () -> (Integer) get("cmdTop") <= 1);
    until("the skipped camera", () -> (Integer) get("cmdTop") < 0, 1000);
    assertTrue("the time runs", (Integer) get("moveCount") > time);
    assertEquals(47, call("getTile", 16, 1));
    play("UUURRRRRRRRRRRRRU");
    until("the results", () -> same(get("state"), 88), 5000);
    String[] menu = (String[]) get("menuStrings");
    assertEquals(menu[24], new String((char[]) ((Object[]) get("textLines"))[1]));
    playing(0);
    at(1, 2);
    assertEquals(7, get("totalMoves"));
    assertTrue("the best time kept", ((int[]) get("bestMoves"))[1] > 0);
  }

  @Test
  public void c_hubDoorsOpenWithProgress() {
    assertEquals("solved", 2, of(entity(11, 1), "frame"));
    assertEquals("open", 0, of(entity(11, 2), "frame"));
    assertEquals("shut", 1, of(entity(11, 3), "frame"));
    play("RRRRU");
    until("the message", () -> same(get("state"), 66), 3000);
    assertTrue(panelText().contains("3"));
    play("5LLU");
    playing(2);
  }

  @Test
  public void y_pauseMenuRestartsLeavesAndSetsTheSound() throws Exception {
    play("R");
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    StartTest.choose(0);
    until("the restart", () -> same(get("state"), 6) && same(of(player(), "col"), 1), 5000);
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    StartTest.choose(2);
    until("play", () -> same(get("state"), 6), 3000);
    assertEquals(false, get("soundOn"));
    Class<?> input = Class.forName("Input", true, game().getClassLoader());
    assertEquals("sound off is saved", 0, ((byte[]) input.getMethod("readRecord", int.class).invoke(null, 0))[0]);
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    StartTest.choose(2);
    until("play", () -> same(get("state"), 6), 3000);
    assertEquals(true, get("soundOn"));
    Object canvas = canvas();
    Display.getDisplay(midlet()).setCurrent(new Form("elsewhere"));
    sleep(200);
    Display.getDisplay(midlet()).setCurrent((Displayable) canvas);
    StartTest.menuShows(1);
    StartTest.choose(1);
    playing(0);
  }

  @Test
  public void z_continueNewGameAndTheWarnings() {
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    StartTest.choose(1);
    StartTest.menuShows(0);
    StartTest.choose(0);
    playing(0);
    press(SOFT_RIGHT);
    StartTest.menuShows(1);
    StartTest.choose(1);
    StartTest.menuShows(0);
    StartTest.choose(1);
    StartTest.menuShows(3);
    StartTest.choose(1);
    StartTest.menuShows(0);
    StartTest.choose(1);
    StartTest.menuShows(3);
    StartTest.choose(0);
    until("the opening scene", () -> same(get("levelIndex"), 0) && (Integer) get("cmdTop") >= 0, 15000);
    assertEquals("progress starts over", 0, get("totalMoves"));
    set("levelReady", false);
    set("hasSave", false);
    set("noSave", true);
    call("openMenu", 0, -1);
    StartTest.menuShows(0);
    StartTest.choose(0);
    until("the warning", () -> same(get("state"), 66) && same(get("screenId"), 3), 5000);
    press('5');
    until("the opening scene", () -> same(get("state"), 6) && (Integer) get("cmdTop") >= 0, 15000);
  }
}
