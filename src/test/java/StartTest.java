/*
 * Drives the running MIDlet through its harness, reading game fields by name with get and of and
 * calling game methods with call and invoke, and checks the start-up, the language menus, the help
 * panel, the save record, the music and the exit. The tests run in name order because each relies
 * on what the one before left behind. Test a waits for the first menu, and b reads the record
 * written by then. Test f builds a second game that finds that record, and g ends the MIDlet last.
 * The helpers move through a menu by pressing DOWN until the wanted entry is selected, then press
 * '5' to choose it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the menus, the save record and the sound, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends MidletHarness {
  /**
   * Waits up to 5 s for the menu state (2) showing the given menu type, and fails the test
   * otherwise.
   */
  static void menuShows(int type) {
    until("menu " + type, () -> same(get("state"), 2) && same(get("menuType"), type), 5000);
  }

  /**
   * Waits after each press until the selected index has changed, so no press is sent before the
   * game has handled the last one; a press that moves nothing fails the test after 3 s.
   */
  static void select(int index) {
    while ((Integer) of(get("menu"), "selected") != index) {
      Object before = of(get("menu"), "selected");
      press(DOWN);
      until("the selection to move", () -> !before.equals(of(get("menu"), "selected")), 3000);
    }
  }

  static void choose(int index) {
    select(index);
    press('5');
  }

  /**
   * Opens menu 5 directly, picks the language at index, and expects the game to go on to menu 0.
   */
  static void chooseLanguage(int index) {
    call("openMenu", 5, -1);
    menuShows(5);
    choose(index);
    menuShows(0);
  }

  @Test
  public void a_startShowsIntroTitleAndLanguageMenu() {
    int[] seen = new int[100];
    java.util.Set<Object> bar = new java.util.HashSet<>();
    // Polls as fast as it can until the menu state, counting every state seen (the array covers
    // states 0 to 99) and collecting each distinct loading-progress value.
    for (long end = System.currentTimeMillis() + 20000; !(same(get("state"), 2)); Thread.onSpinWait()) {
      seen[(Integer) get("state")]++;
      bar.add(get("loadProgress"));
      assertTrue("start took over 20 s", System.currentTimeMillis() < end);
    }
    assertTrue("the two intro screens and the title fade show", seen[0] > 0 && seen[15] > 0 && seen[11] > 0);
    assertTrue("the loading bar fills step by step", bar.size() >= 3);
    assertEquals(5, get("menuType"));
    // With title images 40, 20 and 30 px high the title ends at 120, so menuRestY must be at least
    // 116.
    int titleEnd = 30;
    for (String part : new String[] {"titleTop", "titleMiddle", "titleBottom"}) titleEnd += (Integer) invoke(get(part), "getHeight");
    assertTrue("the title ends above the language menu", titleEnd <= 4 + (Integer) get("menuRestY"));
  }

  @Test
  public void b_firstStartWritesTheDefaultRecord() throws Exception {
    // Loads Input through the game's class loader so that it is the class the game uses; record 0
    // must hold 120 bytes.
    Class<?> input = Class.forName("Input", true, game().getClassLoader());
    byte[] record = (byte[]) input.getMethod("readRecord", int.class).invoke(null, 0);
    assertEquals(120, record.length);
  }

  @Test
  public void c_eachLanguageLoadsItsTablesAndPlaysTrack12() throws Exception {
    String[] codes = {"en", "fr", "it", "de", "es"};
    String[] newGame = new String[5];
    Class<?> music = Class.forName("MidiPlayer", true, game().getClassLoader());
    for (int index = 0; index < 5; index++) {
      // Keeps the player in slot 0 from before the switch, so the wait can see it reach state 0
      // while a new player in that slot plays track 12.
      Object last = ((Object[]) of(music, "players"))[0];
      chooseLanguage(index);
      assertEquals(codes[index], get("localeCode"));
      newGame[index] = ((String[]) get("menuStrings"))[13];
      assertEquals(22, ((String[]) get("nameStrings")).length);
      until("the last player closed, track 12 in a new one", () -> same(invoke(last, "getState"), 0)
          && ((Object[]) of(music, "players"))[0] != null && same(of(music, "currentTrack"), 12), 3000);
    }
    // Five distinct strings mean no two languages share the label at index 13.
    assertEquals("every language its own words", 5, Arrays.stream(newGame).distinct().count());
    // Copied so that changes the game makes in place to the live array show up when the two are
    // compared 300 ms later.
    short[] before = ((short[]) get("sparkles")).clone();
    sleep(300);
    assertNotEquals("the sparkles move", Arrays.toString(before), Arrays.toString((short[]) get("sparkles")));
  }

  @Test
  public void d_musicLoadsFromIntroAndHoldsNoNotes() throws Exception {
    Class<?> music = Class.forName("MidiPlayer", true, game().getClassLoader());
    byte[][] tracks = (byte[][]) of(music, "midiData");
    assertTrue(tracks.length >= 13);
    // Each entry is parsed as a standard MIDI file; a ShortMessage would be a channel message, so
    // only meta and system-exclusive events may pass.
    for (byte[] data : tracks) {
      Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
      for (Track track : sequence.getTracks()) {
        for (int event = 0; event < track.size(); event++) {
          assertTrue("no notes", !(track.get(event).getMessage() instanceof ShortMessage));
        }
      }
    }
  }

  @Test
  public void e_menuMovesAndHelpShowsItsPanel() {
    for (int language = 0; language < 5; language++) {
      chooseLanguage(language);
      // The last label opens the help panel (menu 4) in every language; lastPage 0 means a single
      // page.
      choose(((String[]) of(get("menu"), "labels")).length - 1);
      menuShows(4);
      Object panel = get("menuPanel");
      assertEquals("the help fits one page", 0, of(panel, "lastPage"));
      assertTrue("the help ends above its entry", 4 + (Integer) of(panel, "contentHeight") <= (Integer) get("menuRestY"));
    }
    call("openMenu", 0, -1);
    menuShows(0);
    // Starting from entry 1 gives UP somewhere to move to.
    select(1);
    press(UP);
    until("up to move the frame", () -> same(of(get("menu"), "selected"), 0), 3000);
    String[] labels = (String[]) of(get("menu"), "labels");
    choose(labels.length - 1);
    menuShows(4);
    String[] lines = (String[]) of(get("menuPanel"), "lines");
    assertTrue(Arrays.asList(lines).contains("\\c"));
    assertTrue(Arrays.stream(lines).anyMatch(line -> line.startsWith("\\i")));
    press('5');
    menuShows(0);
    choose(labels.length - 1);
    menuShows(4);
    press(SOFT_RIGHT);
    menuShows(0);
  }

  @Test
  public void f_nextStartReadsTheRecordAndOffersContinue() throws Exception {
    // The constructor gets the same MIDlet and display, and the test expects the new game to find
    // the record and put its continue label, menuStrings[17], first.
    game().getConstructors()[0].newInstance(midlet(), get("display"));
    assertEquals(true, get("hasSave"));
    call("openMenu", 0, -1);
    menuShows(0);
    String[] labels = (String[]) of(get("menu"), "labels");
    assertEquals(((String[]) get("menuStrings"))[17], labels[0]);
  }

  @Test
  public void g_exitAsksThenEndsTheMidlet() {
    call("openMenu", 0, -1);
    menuShows(0);
    // SOFT_RIGHT on the main menu opens menu 2; its entry 0 goes back to menu 0 and entry 1 ends
    // the MIDlet.
    press(SOFT_RIGHT);
    menuShows(2);
    choose(0);
    menuShows(0);
    press(SOFT_RIGHT);
    menuShows(2);
    choose(1);
    until("the MIDlet to end", MidletHarness::destroyed, 3000);
  }
}
