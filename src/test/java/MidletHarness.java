import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs GameMidlet in the headless emulator (its own class loader, RMS in memory) and reaches into it. */
public class MidletHarness {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static MIDlet midlet;
  private static Class<?> game;

  /** Starts GameMidlet once per JVM and waits until it shows a Displayable. */
  public static synchronized MIDlet midlet() {
    if (midlet != null) return midlet;
    Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GameMidlet"}), "emulator");
    t.setDaemon(true);
    t.start();
    for (long end = System.currentTimeMillis() + 30000; ; sleep(20)) {
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      if (m != null && m.getClass().getName().equals("GameMidlet") && Display.getDisplay(m).getCurrent() != null) return midlet = m;
      if (System.currentTimeMillis() > end) fail("GameMidlet showed no screen within 30 s (see the emulator log above)");
    }
  }

  /** The Displayable the MIDlet shows now. */
  public static Object canvas() {
    return Display.getDisplay(midlet()).getCurrent();
  }

  /** The running GameCanvas class, as loaded by the emulator's MIDlet class loader. */
  public static synchronized Class<?> game() {
    if (game == null) game = run(() -> Class.forName("GameCanvas", true, midlet().getClass().getClassLoader()));
    return game;
  }

  /** True once the MIDlet called notifyDestroyed (the emulator then runs its launcher instead). */
  public static boolean destroyed() {
    return MIDletBridge.getCurrentMIDlet() != midlet();
  }

  /** Presses and releases a key through the emulator's event queue and waits until both are handled. */
  public static void press(int keyCode) {
    DisplayAccess d = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    d.keyPressed(keyCode);
    d.keyReleased(keyCode);
    flush();
  }

  /** Holds a key down until the condition holds, then releases it and waits until both are handled. */
  public static void hold(int keyCode, BooleanSupplier until, long timeoutMs) {
    DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    keys.keyPressed(keyCode);
    until("the key to act", until, timeoutMs);
    keys.keyReleased(keyCode);
    flush();
  }

  /** Once the player stands and takes keys, holds a key until it steps (or else acts), then waits until it stands. */
  public static void step(int keyCode) {
    Object player = get("player");
    until("play to take keys", () -> same(get("state"), 6) && (Integer) get("cmdTop") < 0 && same(of(player, "state"), 0), 5000);
    int col = (Integer) of(player, "col"), row = (Integer) of(player, "row");
    hold(keyCode, () -> (Integer) of(player, "col") != col || (Integer) of(player, "row") != row
        || !same(get("state"), 6) || (Integer) get("cmdTop") >= 0 || (Integer) of(player, "state") == 2, 3000);
    until("the player to stand", () -> (Integer) of(player, "state") != 3, 3000);
  }

  /** Plays moves: U D L R one step each, 5 turns or closes the panel that shows or opens, W waits out a camera queue. */
  public static void play(String moves) {
    for (char move : moves.toCharArray()) {
      if (move == '5') {
        until("a panel", () -> same(get("state"), 66), 3000);
        Object page = of(get("menuPanel"), "pageIndex");
        press('5');
        until("the panel to turn or close", () -> !same(get("state"), 66) || !page.equals(of(get("menuPanel"), "pageIndex")), 3000);
        until("play or a page", () -> same(get("state"), 6) || same(get("state"), 66), 3000);
      } else if (move == 'W') {
        sleep(400);
        until("the queue to end", () -> (Integer) get("cmdTop") < 0 && same(get("scrollTargetX"), -1), 10000);
      } else {
        step(new int[]{UP, DOWN, LEFT, RIGHT}["UDLR".indexOf(move)]);
      }
    }
  }

  /** Reads a field of an object, or a static one of a class, of the running game (Entity, Menu, ...). */
  public static Object of(Object target, String name) {
    return run(() -> {
      Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
    });
  }

  /** Polls until the condition holds, else fails naming what was awaited. */
  public static void until(String what, BooleanSupplier condition, long timeoutMs) {
    for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); sleep(10)) {
      if (System.currentTimeMillis() > end) fail("no " + what + " within " + timeoutMs + " ms");
    }
  }

  /** Waits until the emulator's event queue has handled every event posted so far. */
  public static void flush() {
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(midlet()).callSerially(done::countDown);
    for (long end = System.currentTimeMillis() + 5000; !run(() -> done.await(10, TimeUnit.MILLISECONDS)) && !destroyed(); ) {
      if (System.currentTimeMillis() > end) fail("the MIDlet's event queue handled nothing for 5 s");
    }
  }

  /** Reads a static field of the running GameCanvas. */
  public static Object get(String field) {
    return run(() -> field(field).get(null));
  }

  /** Writes a static field of the running GameCanvas (boxed values are unboxed). */
  public static void set(String field, Object value) {
    run(() -> { field(field).set(null, value); return null; });
  }

  /** Calls a static method of the running GameCanvas, picked by name and argument count. */
  public static Object call(String method, Object... args) {
    return invoke(game(), method, args);
  }

  /** Calls a method of an object of the running game, or a static one of a class. */
  public static Object invoke(Object target, String method, Object... args) {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method m : java.util.stream.Stream.concat(Arrays.stream(type.getDeclaredMethods()), Arrays.stream(type.getMethods())).toArray(Method[]::new)) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return run(() -> m.invoke(target instanceof Class ? null : target, args));
      }
    }
    throw new AssertionError(target + " has no method " + method + " with " + args.length + " arguments");
  }

  static boolean same(Object a, Object b) {
    boolean whole = a instanceof Number && b instanceof Number && !(a instanceof Double || a instanceof Float);
    return whole ? ((Number) a).longValue() == ((Number) b).longValue() : Objects.equals(a, b);
  }

  private static Field field(String name) throws NoSuchFieldException {
    Field f = game().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  public static void sleep(long ms) {
    run(() -> { Thread.sleep(ms); return null; });
  }

  private static <T> T run(Callable<T> body) {
    try {
      return body.call();
    } catch (InvocationTargetException e) {
      return MidletHarness.<T, RuntimeException>rethrow(e.getCause());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T, E extends Throwable> T rethrow(Throwable t) throws E {
    throw (E) t;
  }
}
