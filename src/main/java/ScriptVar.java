/**
 * A variable of the stage scripts: declared by command 7, set by [, tested by 9 and saved with the
 * game.
 */
public final class ScriptVar {
  public String name;
  public int value;
}
