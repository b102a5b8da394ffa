import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host runs this MIDlet, which makes the game canvas once and shows it.
 */
public final class MainMidlet extends MIDlet {
  static MainMidlet instance;
  private GameCanvas canvas;

  protected void startApp() {
    if (canvas == null) {
      instance = this;
      canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  // The game loop has ended: the MIDlet ends with it
  public static void exit() {
    instance.notifyDestroyed();
  }

  // Cancel on the activation screens: the game loop stops and then calls exit()
  public static void quit() {
    instance.canvas.running = false;
  }
}
