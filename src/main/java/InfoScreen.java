/*
 * Shows a help page whose title and text come from the same index of two GameCanvas arrays, and
 * returns the display to MenuPanel.canvas on its one command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A help screen: GameCanvas.helpTitles[i] over GameCanvas.storyLines[i]; back shows the game again.
 */
public final class InfoScreen extends Form implements CommandListener {
  public InfoScreen(int index) {
    super(GameCanvas.helpTitles[index]);
    append(GameCanvas.storyLines[index]);
    addCommand(new Command("返回", Command.BACK, 1));
    setCommandListener(this);
    // Creating the screen is enough to show it, so callers need no setCurrent of their own.
    Display.getDisplay(MainMidlet.instance).setCurrent(this);
  }

  public void commandAction(Command command, Displayable displayable) {
    Display.getDisplay(MainMidlet.instance).setCurrent(MenuPanel.canvas);
  }
}
