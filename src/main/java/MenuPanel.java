import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of choices (title, pause and special-move menus, which GameCanvas draws from getSelected())
 * or the text box, which draws itself and moves on to its next lines as time passes.
 */
public final class MenuPanel {
  // The running canvas: it runs the menus' choices
  public static GameCanvas canvas;

  private static final int LINE_HEIGHT = 17;

  public boolean showArrows = true;
  public boolean waitForKey;
  private boolean active = true;
  private String[] lines;
  private int x;
  private int y;
  private int width;
  private int height;
  private int rows;
  private int count;
  private int selected;
  private int top;
  private int ticks;

  public MenuPanel(Image[] items, int x, int y, int rows, int count) {
    this.x = x;
    this.y = y;
    this.rows = rows;
    this.count = count;
    width = count * 25;
  }

  public MenuPanel(Image[] items, String[] lines, int x, int y, int visibleLines, int cols, int width) {
    this(items, x, y, visibleLines, lines.length);
    this.lines = lines;
    this.width = width;
  }

  public int getSelected() {
    return selected;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void layout() {
    height = rows * LINE_HEIGHT + 12;
  }

  public void reset() {
    selected = 0;
    top = 0;
    ticks = 0;
  }

  public void center() {
    x = (canvas.getWidth() - width) / 2;
    y = (canvas.getHeight() - height) / 2;
  }

  // Left and right move the highlight; an action key runs the highlighted choice
  public void handleKey(int keyCode) {
    if (!active) return;
    if ((keyCode == -3) || (keyCode == Canvas.KEY_NUM4)) {
      selected = (selected + count - 1) % count;
    } else if ((keyCode == -4) || (keyCode == Canvas.KEY_NUM6)) {
      selected = (selected + 1) % count;
    } else if (GameCanvas.isActionKey(keyCode)) {
      canvas.handleMenuAction(this, selected);
    }
  }

  // Called once a frame: every second the text box shows its next line, if it has more
  public void tick() {
    if ((++ticks % 10 == 0) && (top + rows < lines.length)) top++;
  }

  public void paint(Graphics g) {
    GameCanvas.drawFrame(g, x, y, width, height, 0);
    for (int i = 0; (i < rows) && (top + i < lines.length); i++) {
      GameCanvas.drawOutlinedText(g, lines[top + i], x + 8, y + 6 + i * LINE_HEIGHT, 0, 16777215);
    }
    g.setColor(16776960);
    if ((showArrows) && (top + rows < lines.length)) {
      g.drawString("▼", x + width - 12, y + height - 14, Graphics.TOP | Graphics.LEFT);
    }
    if ((waitForKey) && (ticks % 10 < 5)) {
      g.drawString("…", x + width - 24, y + height - 14, Graphics.TOP | Graphics.LEFT);
    }
  }
}
