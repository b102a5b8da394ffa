/*
 * Checks the game rules that stage play rests on, one group per test, each on the arena map that
 * OnPhone.arena prepares. Test scripts from the test pak set up each case, and the checks read
 * canvas and fighter fields by reflection. posY grows downward, and 198 is the arena floor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules that the stage's jobs rest on, each group on an activated game in play
public class RulesTest extends OnPhone {
  private Object hero;

  /**
   * Looks a script variable up by name in the canvas's scriptVars and returns its value; a missing
   * name fails the test.
   */
  private int variable(String name) throws Exception {
    for (Object variable : (java.util.Vector<?>) phone.get("GameCanvas", "scriptVars")) {
      if (name.equals(Phone.field(variable.getClass(), "name").get(variable))) return Phone.of(variable, "value");
    }
    throw new AssertionError("no variable " + name);
  }

  @Test
  public void scriptCommandsAndConditions() throws Exception {
    hero = arena();
    phone.run("/rules.s");
    assertTrue(Phone.until(() -> game("loadState") == 5));
    assertEquals("declared once, then * - / +", 8, variable("n"));
    assertEquals("=, <, >, ! and labels; a false test without a label skips to Z; : jumps", 9, variable("hits"));
    assertEquals("\\ hurts the hero", 93, Phone.of(hero, "health"));
  }

  @Test
  public void mapCollisionAndTriggerCells() throws Exception {
    hero = arena();
    phone.hold(Phone.LEFT, 1000);
    assertEquals("the map's left edge", 0, Phone.of(hero, "viewX"));
    assertEquals("the floor", 198, Phone.of(hero, "posY"));

    phone.run("/under.s");
    assertTrue(Phone.until(() -> game("loadState") == 5 && Phone.of(hero, "posY") == 198));
    phone.press(Phone.UP);
    int top = 198;
    // Samples posY every 50 ms for half a second and keeps the smallest, the jump's peak; staying
    // below 170 means the platform cut the jump short.
    for (int i = 0; i < 10; i++, Thread.sleep(50)) top = Math.min(top, Phone.of(hero, "posY"));
    assertTrue("the platform above stops the jump at " + top, top > 170);

    phone.run("/gate.s");
    assertTrue(Phone.until(() -> game("loadState") == 5 && Phone.of(hero, "posY") == 198));
    phone.hold(Phone.RIGHT, 1000);
    // Walking into the gate while enemies remain opens a text box, state 14, which FIRE closes.
    assertTrue("enemies are left: the gate's text box", phone.reaches(14));
    phone.press(Phone.FIRE);
    assertEquals(11, phone.gameState());
    // With activeSprites at 0 the gate's variable isdraw becomes 2; the hero then walks back
    // across the gate to reach /2.pak.
    phone.set("GameCanvas", "activeSprites", 0);
    assertTrue("no enemy left opens the gate", Phone.until(() -> variable("isdraw") == 2));
    phone.hold(Phone.LEFT, 1000);
    phone.hold(Phone.RIGHT, 1000);
    assertTrue(Phone.until(() -> "/2.pak".equals(phone.get("GameCanvas", "currentPakName"))));
  }

  // A boss behind the hero holds the camera, so the hero can reach the screen's right edge
  @Test
  public void othersStillMoveWhileTheHeroStandsAtTheScreensRightEdge() throws Exception {
    hero = arena();
    phone.spawn("/boss7.s", 7);
    phone.hold(Phone.RIGHT, 1100);
    // 240 is the screen width given to the emulator; the loop jumps and walks right up to ten
    // times until the hero's frame passes the right edge.
    for (int i = 0; i < 10 && Phone.of(hero, "screenX") <= 240 - Phone.of(hero, "frameWidth"); i++) {
      phone.hold(Phone.UP, 0);
      Thread.sleep(100);
      phone.hold(Phone.RIGHT, 1200);
    }
    assertTrue("at the right edge", Phone.of(hero, "screenX") > 240 - Phone.of(hero, "frameWidth"));
    assertEquals("facing it", 4, Phone.of(hero, "facing"));
    Object guard = phone.spawn("/air.s", 4);
    assertTrue("a guard in the air still falls", Phone.until(() -> Phone.of(guard, "posY") == 198));
  }

  @Test
  public void damageBothWays() throws Exception {
    hero = arena();
    Object guard = phone.spawn("/near.s", 4);
    assertTrue(Phone.until(() -> Phone.of(hero, "health") < 100));
    assertEquals("the guard's defense and damage bonus", 90, Phone.of(hero, "health"));
    assertFalse("a moment of safety after a hit", (Boolean) phone.get("GameCanvas", "heroHittable"));

    Phone.put(hero, "mp", 50);
    int x = Phone.of(guard, "posX");
    // Attacks until the guard's health leaves 40, waiting up to 300 ms after each press; one hit
    // must take it to 20 and add 8 MP, 50 to 58.
    for (int i = 0; i < 10 && Phone.of(guard, "health") == 40; i++) {
      phone.hold(Phone.FIRE, 0);
      for (int wait = 0; wait < 6 && Phone.of(guard, "health") == 40; wait++) Thread.sleep(50);
    }
    assertEquals("the hero's damage bonus", 20, Phone.of(guard, "health"));
    assertTrue("the hit shows on it", (Boolean) Phone.field(guard.getClass(), "hitFlash").get(guard));
    assertTrue("and knocks it back", Phone.until(() -> Phone.of(guard, "posX") > x));
    assertEquals("a hit gives magic", 58, Phone.of(hero, "mp"));

    // Each round gives one coin, waits for state 0 and presses DOWN, up to five rounds, until the
    // guard's health is gone.
    for (int i = 0; i < 5 && Phone.of(guard, "health") > 0; i++) {
      phone.set("GameCanvas", "coins", 1);
      Phone.until(() -> Phone.of(hero, "state") == 0);
      phone.press(Phone.DOWN);
      Thread.sleep(700);
    }
    assertTrue("the knife's blade hits as it flies", Phone.of(guard, "health") <= 0);
    assertTrue("the dead are removed", Phone.until(() -> phone.newest(4) == null));

    // At 5 health the 7 damage of hurt.s is fatal: a life goes and health refills to 100.
    Phone.put(hero, "health", 5);
    phone.run("/hurt.s");
    assertTrue("a life lost", Phone.until(() -> Phone.of(hero, "lives") == 2));
    assertEquals("back at full health", 100, Phone.of(hero, "health"));
  }

  @Test
  public void dropsAndPickUps() throws Exception {
    hero = arena();
    Object boss = phone.spawn("/boss7.s", 7);
    Phone.put(boss, "health", 5);
    for (int i = 0; i < 20 && Phone.of(boss, "health") > 0; i++) phone.press(Phone.FIRE);
    // A beaten kind 7 leaves a drop of type 3 that is picked up at once, raising magicLevel to 2.
    assertTrue("a beaten kind 7 drops a magic level, picked up where the hero stands", Phone.until(() -> game("magicLevel") == 2));
    assertEquals(3, game("dropType"));

    // Each row is {drop type, value before, value expected after}; type 0 is coins, 1 health, 2
    // lives, 3 magicLevel. For {1, 80, 100}, health is set to 80, a type 1 drop is placed at the
    // hero's position, and health must read 100 once it is taken.
    int[][] drops = { { 0, 97, 102 }, { 0, 99, 99 }, { 1, 60, 90 }, { 1, 80, 100 }, { 2, 4, 5 }, { 2, 5, 5 }, { 3, 3, 3 } };
    for (int[] drop : drops) {
      String field = drop[0] == 0 ? "coins" : drop[0] == 1 ? "health" : drop[0] == 2 ? "lives" : "magicLevel";
      if (drop[0] == 1 || drop[0] == 2) Phone.put(hero, field, drop[1]); else phone.set("GameCanvas", field, drop[1]);
      phone.set("GameCanvas", "dropType", drop[0]);
      phone.set("GameCanvas", "dropX", Phone.of(hero, "posX"));
      phone.set("GameCanvas", "dropY", Phone.of(hero, "posY"));
      phone.set("GameCanvas", "dropShown", true);
      // The game clears dropShown once the hero has picked the drop up.
      assertTrue(Phone.until(() -> !(Boolean) phone.get("GameCanvas", "dropShown")));
      int now = drop[0] == 1 || drop[0] == 2 ? Phone.of(hero, field) : game(field);
      assertEquals(field + " from " + drop[1], drop[2], now);
    }
  }
}
