import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

// The jobs of a stage, each played with keys on an activated game
public class StageTest extends OnPhone {

  // The loading screen and its bar, text boxes, the map and its fighters, the camera
  @Test
  public void stageLoadsWithItsProgressBarTextAndFighters() throws Exception {
    Phone.copy(Phone.activatedHome(), home.getRoot());
    phone = new Phone(home.getRoot());
    phone.reaches(101);
    phone.press(Phone.FIRE, Phone.FIRE);
    assertTrue(Phone.until(() -> phone.gameState() == 13 && game("loadBarWidth") > 0));
    assertTrue("more lines than five before the first text box", game("loadTotal") > 5);
    assertTrue(phone.reaches(14));
    assertEquals("忍者们拦住了去路。打败所有敌人，再向右前进！", String.join("", (String[]) phone.get("GameCanvas", "dialogLines")));
    assertTrue(Phone.until(() -> phone.gameState() == 14 && "我一定要救出伙伴！".equals(((String[]) phone.get("GameCanvas", "dialogLines"))[0])));
    assertTrue(phone.reaches(11));

    assertEquals(60, game("mapCols"));
    assertNotNull(phone.get("GameCanvas", "mapImage"));
    assertTrue((Boolean) phone.get("GameCanvas", "waterLevel"));
    assertEquals("decor", 3, game("spriteCount"));
    int[] kinds = new int[6];
    List<Object> enemies = phone.enemies();
    for (int i = 0; i < kinds.length; i++) kinds[i] = Phone.of(enemies.get(i), "kind");
    assertEquals("[1, 2, 3, 4, 5, 1]", java.util.Arrays.toString(kinds));

    phone.hold(Phone.RIGHT, 2500);
    assertTrue("the camera follows", game("mapOffsetX") < 0);
  }

  // Walk, run, jump twice, attack in a combo, dash attack, throw a knife for a coin (no enemy near)
  @Test
  public void heroWalksRunsJumpsFightsAndThrows() throws Exception {
    Object hero = arena();
    int x = Phone.of(hero, "posX");
    phone.hold('6', 500);
    assertTrue("walks", Phone.of(hero, "posX") > x);
    phone.press(Phone.RIGHT);
    new Thread(() -> {
      try {
        phone.hold(Phone.RIGHT, 500);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).start();
    assertTrue("the same twice quickly runs", Phone.until(() -> Phone.of(hero, "state") == 7));

    Thread.sleep(300);
    int y = Phone.of(hero, "posY");
    phone.hold(Phone.UP, 0);
    Thread.sleep(200);
    assertEquals("jumps", 1, Phone.of(hero, "state"));
    assertTrue(Phone.of(hero, "posY") < y);
    Thread.sleep(400);
    phone.hold('2', 0);
    Thread.sleep(150);
    assertEquals("jumps again in the air", 14, Phone.of(hero, "state"));
    phone.hold(Phone.FIRE, 0);
    Thread.sleep(150);
    assertEquals("dash attack", 2, Phone.of(hero, "state"));
    assertTrue((Boolean) Phone.field(hero.getClass(), "attacking").get(hero));
    assertTrue("the dash plays out in the air", Phone.until(() -> !(Boolean) Phone.field(hero.getClass(), "attacking").get(hero) && Phone.of(hero, "state") == 2));
    assertTrue("dust after the landing", Phone.until(() -> Phone.of(hero, "effectFrame") < 4));
    assertTrue(Phone.until(() -> Phone.of(hero, "state") == 0));

    phone.hold('5', 0);
    Thread.sleep(60);
    assertEquals("attacks", 4, Phone.of(hero, "state"));
    for (int i = 0; i < 12 && Phone.of(hero, "attackIndex") < 2; i++) {
      Thread.sleep(250);
      phone.hold(Phone.FIRE, 0);
    }
    assertEquals("the combo's third hit", 2, Phone.of(hero, "attackIndex"));

    assertTrue(Phone.until(() -> Phone.of(hero, "state") == 0));
    phone.press(Phone.DOWN);
    assertFalse((Boolean) Phone.field(hero.getClass(), "projActive").get(hero));
    phone.set("GameCanvas", "coins", 5);
    phone.hold('8', 0);
    assertTrue(Phone.until(() -> (Boolean) Phone.field(hero.getClass(), "projActive").get(hero)));
    assertEquals(4, game("coins"));
  }

  // Each enemy kind, alone beside the hero (kinds 6 and up in the stage's second pak), acts and fights back (kind 3 only walks: it strikes at a hero on its own height)
  @Test
  public void everyEnemyKindActsAndFightsBack() throws Exception {
    phone = Phone.playing(home.getRoot());
    Object hero = phone.hero();
    for (int kind = 1; kind <= 10; kind++) {
      final int expected = kind;
      if (kind == 6) {
        phone.run("/area2.s");
        assertTrue(Phone.until(() -> "/2.pak".equals(phone.get("GameCanvas", "currentPakName")) && phone.gameState() == 11));
      }
      phone.run(kind < 6 ? "/next.s" : "/next2.s");
      assertTrue("kind " + kind, Phone.until(() -> phone.enemies().size() == 1 && Phone.of(phone.enemies().get(0), "kind") == expected));
      Object enemy = phone.enemies().get(0);
      if (kind == 3) {
        int x = Phone.of(enemy, "posX");
        assertTrue("kind 3 walks", Phone.until(() -> Phone.of(enemy, "posX") != x));
      } else {
        assertTrue("kind " + kind + " hurts the hero", Phone.until(() -> Phone.of(hero, "health") < 100));
      }
    }
  }

  // By play: the stage's own enemies, where 1.s and 2.s put them, are beaten with keys alone:
  // kind 3, too low for a standing blow, and kind 8, which heals while it walks
  @Test
  public void theHeroBeatsTheStagesEnemiesWithKeys() throws Exception {
    phone = Phone.playing(home.getRoot());
    beat(phone.newest(3));
    phone.run("/area2.s");
    assertTrue(Phone.until(() -> "/2.pak".equals(phone.get("GameCanvas", "currentPakName")) && phone.gameState() == 11));
    beat(phone.newest(8));
  }

  // Plays as a player does until the enemy is beaten: walks to it once the game draws it (else to the
  // nearest enemy there, so that the final boss is not beaten first and the stage ended), jumps
  // the pits, strikes about twice a second (from the air at kind 3), and lets the beaten vanish
  private void beat(Object enemy) throws Exception {
    Object hero = phone.hero();
    for (int i = 0; i < 1000 && Phone.of(enemy, "health") > 0; i++) {
      assertTrue("the hero has lives left", phone.gameState() != 102);
      if (phone.gameState() != 11) {
        Thread.sleep(100);
        continue;
      }
      Object near = null;
      int d = 9999;
      boolean vanishing = false;
      int left = -((Number) phone.get("GameCanvas", "mapOffsetX")).intValue();
      for (Object other : phone.enemies()) {
        if (Phone.of(other, "kind") == 6 || Phone.of(other, "posX") + Phone.of(other, "frameWidth") <= left || Phone.of(other, "posX") >= left + 240) continue;
        int dx = Phone.of(other, "screenX") + Phone.of(other, "frameWidth") / 2 - Phone.of(hero, "screenX") - 17;
        if (Phone.of(other, "health") <= 0) vanishing |= Phone.of(other, "tier") != 2;
        else if (other == enemy || (near != enemy && Math.abs(dx) < Math.abs(d))) {
          d = dx;
          near = other;
        }
      }
      int state = Phone.of(hero, "state");
      boolean low = near != null && Phone.of(near, "kind") == 3;
      if (vanishing && Math.abs(d) > 60) Thread.sleep(100);
      else if ((state == 0 || state == 3) && pitAhead(hero)) {
        phone.hold(Phone.UP, 0);
        Thread.sleep(100);
        phone.hold(Phone.RIGHT, 900);
      } else if (d > (low ? 20 : 40)) phone.hold(Phone.RIGHT, low ? 50 : 100);
      else if (d < (low ? 5 : -40)) phone.hold(Phone.LEFT, 100);
      else if (low) {
        phone.hold(Phone.UP, 0);
        Thread.sleep(350);
        phone.hold(Phone.FIRE, 0);
        Thread.sleep(600);
      } else if (Phone.of(hero, "facing") != (d > 0 ? 4 : 2)) phone.hold(d > 0 ? Phone.RIGHT : Phone.LEFT, 100);
      else {
        phone.hold(Phone.FIRE, 0);
        Thread.sleep(500);
      }
    }
    assertTrue("kind " + Phone.of(enemy, "kind") + " beaten", Phone.of(enemy, "health") <= 0);
  }

  // Whether the ground just ahead of the hero is missing
  private boolean pitAhead(Object hero) throws Exception {
    Class<?> game = phone.loader.loadClass("GameCanvas");
    Method at = game.getDeclaredMethod("tileIndexAt", int.class, int.class), passable = game.getDeclaredMethod("isPassable", int.class);
    at.setAccessible(true);
    passable.setAccessible(true);
    return (Boolean) passable.invoke(null, at.invoke(null, Phone.of(hero, "posX") + 40, Phone.of(hero, "posY") + 50));
  }

  // Job 8: 1 or 3 opens the special moves; each costs its MP, and without enough MP nothing happens
  @Test
  public void specialMovesSpendMagicAndStrike() throws Exception {
    phone = Phone.playing(home.getRoot());
    Object hero = phone.hero();
    phone.set("GameCanvas", "magicLevel", 3);
    phone.press('1');
    assertEquals(108, phone.gameState());
    assertEquals("the charge aura", 8, Phone.of(hero, "state"));
    phone.press('3');
    assertEquals(11, phone.gameState());

    Object guard = phone.spawn("/near.s", 4);
    phone.press('3', Phone.RIGHT, Phone.FIRE);
    assertEquals("the clone strike", 21, phone.gameState());
    assertTrue(phone.reaches(11));
    assertEquals(55, Phone.of(hero, "mp"));
    assertTrue(Phone.of(guard, "health") < 40);

    Object next = phone.spawn("/near.s", 4);
    phone.press('1', Phone.LEFT, Phone.FIRE);
    assertEquals("the frog needs 100", 108, phone.gameState());
    phone.press(Phone.RIGHT, Phone.FIRE);
    assertEquals("hearts", 20, phone.gameState());
    assertTrue(phone.reaches(11));
    assertEquals(20, Phone.of(hero, "mp"));
    assertEquals("they stand frozen", 0, Phone.of(next, "stepSize"));

    Phone.put(hero, "mp", 100);
    phone.press('1', Phone.LEFT, '5');
    assertEquals("the frog", 22, phone.gameState());
    assertTrue(phone.reaches(11));
    assertEquals(0, Phone.of(hero, "mp"));
  }

  // Falling off the map costs a life; with none left, game over, and keys lead back to the title
  @Test
  public void losingEveryLifeShowsGameOverAndKeysLeadBackToTheTitle() throws Exception {
    phone = Phone.playing(home.getRoot());
    Object hero = phone.hero();
    for (int lives = 2; lives >= 1; lives--) {
      final int left = lives;
      phone.run("/pit.s");
      assertTrue(Phone.until(() -> Phone.of(hero, "lives") == left));
      assertEquals("back at the checkpoint", 24, Phone.of(hero, "posX"));
    }
    phone.run("/pit.s");
    assertTrue(phone.reaches(102));
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(101));
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(19));
  }

  // Beating the final boss (kind 9) shows the ending, and keys lead back to the title
  @Test
  public void beatingTheFinalBossShowsTheEndingAndKeysLeadBackToTheTitle() throws Exception {
    phone = Phone.playing(home.getRoot());
    Object boss = phone.spawn("/boss.s", 9);
    Phone.put(boss, "health", 15);
    for (int i = 0; i < 30 && phone.gameState() == 11; i++) phone.press(Phone.FIRE);
    assertTrue(phone.reaches(103));
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(101));
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(19));
  }
}
