import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone runtime creates this class, and it builds the one GameCanvas.
 */
public class GameMidlet extends MIDlet {
  private GameCanvas canvas;

  public void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas(this, Display.getDisplay(this));
    }
    Display.getDisplay(this).setCurrent(canvas);
    canvas.startThread();
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.stopThread();
    }
  }
}
