/*
 * Checks the pause menu, saving and continuing, and the music by pressing keys on the emulated
 * phone and reading the game's fields by reflection. Each test starts from a copy of the shared
 * activated home in its own folder. Continue is tested across a restart: a second Phone on the
 * same folder finds the record store that the save wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The pause menu, save and continue, and the music, on an activated game
public class PauseTest extends OnPhone {
  /**
   * Player states as Phone.music reports them: 400 for playing, 300 for stopped.
   */
  private static final int STARTED = 400, STOPPED = 300;

  private int selected() throws Exception {
    return ((Integer) Phone.call(phone.get("GameCanvas", "pauseMenu"), "getSelected")).intValue();
  }

  // The left soft key pauses; the highlight moves; each choice does what it says
  @Test
  public void pauseMenuChoices() throws Exception {
    phone = Phone.playing(home.getRoot());
    phone.press(Phone.SOFT_LEFT);
    assertEquals(18, phone.gameState());
    phone.press(Phone.SOFT_RIGHT);
    assertEquals("the right soft key resumes", 11, phone.gameState());

    // The steps below assume each pause starts on choice 0: one RIGHT reads 1, and FIRE right
    // after pausing saves.
    phone.press(Phone.SOFT_LEFT, Phone.RIGHT);
    assertEquals(1, selected());
    phone.press(Phone.FIRE);
    assertEquals("sound off", 0, ((byte[]) phone.get("GameCanvas", "settings"))[0]);
    assertNull(phone.get("GameCanvas", "bgMusic"));
    // '5' acts as an action key on the still-open menu, so choice 1 turns sound back on.
    phone.press('5');
    assertEquals("sound on", 1, ((byte[]) phone.get("GameCanvas", "settings"))[0]);
    assertTrue(Phone.until(() -> phone.music("bgMusic") == STARTED));

    phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
    assertEquals("key help", "按键帮助", Phone.call(phone.current(), "getTitle"));
    // The help form's back command, on the left soft key, shows the canvas again with the game
    // still paused.
    phone.press(Phone.SOFT_LEFT);
    assertEquals(phone.canvas(), phone.current());
    assertEquals(18, phone.gameState());

    phone.press(Phone.RIGHT, Phone.FIRE);
    assertEquals("resume", 11, phone.gameState());

    phone.press(Phone.SOFT_LEFT, Phone.FIRE);
    assertEquals("saved", 107, phone.gameState());
    assertTrue(phone.reaches(11));

    // LEFT from choice 0 wraps to the last choice, since MenuPanel computes (0 + count - 1) %
    // count; that choice quits to state 101.
    phone.press(Phone.SOFT_LEFT, Phone.LEFT, Phone.FIRE);
    assertTrue("quit to the title", phone.reaches(101));
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(19));
  }

  // Continue after a restart brings back what save wrote; with no save it starts stage 1
  @Test
  public void continueBringsBackTheSavedGame() throws Exception {
    // With no save yet, Continue (title choice 1) starts stage 1 from /1.pak.
    Phone.copy(Phone.activatedHome(), home.getRoot());
    phone = new Phone(home.getRoot());
    phone.reaches(101);
    phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    assertTrue("nothing saved: stage 1", Phone.until(() -> phone.gameState() == 11 && "/1.pak".equals(phone.get("GameCanvas", "currentPakName"))));

    phone.run("/clear.s");
    assertTrue(Phone.until(() -> game("loadState") == 5));
    phone.run("/area2.s");
    assertTrue(Phone.until(() -> "/2.pak".equals(phone.get("GameCanvas", "currentPakName")) && phone.gameState() == 11));
    Thread.sleep(1500);
    phone.hold(Phone.RIGHT, 2500);
    phone.run("/hurt.s");
    phone.set("GameCanvas", "coins", 7);
    phone.set("GameCanvas", "magicLevel", 2);
    Object hero = phone.hero();
    Phone.put(hero, "lives", 4);
    // hurt.s takes health from 100 to 93; waiting for that and for state 0 lets the hit settle
    // before the values are recorded.
    assertTrue(Phone.until(() -> Phone.of(hero, "health") == 93 && Phone.of(hero, "state") == 0));
    int[] saved = { Phone.of(hero, "posX"), Phone.of(hero, "posY"), game("mapOffsetX"), Phone.of(hero, "health") };
    assertTrue("the camera had moved", saved[2] < 0);
    phone.press(Phone.SOFT_LEFT, Phone.FIRE);
    assertTrue(phone.reaches(11));
    phone.close();

    // A new Phone on the same folder is a restart; Continue must bring back the pak, map,
    // position, camera, health, coins, magic level, lives and script variables.
    phone = new Phone(home.getRoot());
    phone.reaches(101);
    phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    assertTrue(phone.reaches(11));
    Object back = phone.hero();
    assertEquals("/2.pak", phone.get("GameCanvas", "currentPakName"));
    assertEquals("/2.s", phone.get("GameCanvas", "mapName"));
    assertEquals(saved[0], Phone.of(back, "posX"));
    assertEquals(saved[1], Phone.of(back, "posY"));
    assertEquals(saved[2], game("mapOffsetX"));
    assertEquals(saved[3], Phone.of(back, "health"));
    assertEquals(7, game("coins"));
    assertEquals(2, game("magicLevel"));
    assertEquals(4, Phone.of(back, "lives"));
    Object isdraw = ((java.util.Vector<?>) phone.get("GameCanvas", "scriptVars")).get(0);
    assertEquals("the script's variables", 2, Phone.of(isdraw, "value"));
  }

  // Menu music on the title, stage music in play, none with sound off; interruptions
  @Test
  public void musicFollowsTheSettingAndInterruptions() throws Exception {
    Phone.copy(Phone.activatedHome(), home.getRoot());
    phone = new Phone(home.getRoot());
    phone.reaches(101);
    phone.press(Phone.FIRE);
    assertTrue(Phone.until(() -> phone.music("menuMusic") == STARTED));
    // While a plain form covers the canvas the menu player must stop; showing the canvas again
    // restarts it.
    phone.interrupt(() -> phone.music("menuMusic") == STOPPED);
    assertTrue("showNotify starts it again", Phone.until(() -> phone.music("menuMusic") == STARTED));

    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(11));
    assertEquals(STOPPED, phone.music("menuMusic"));
    assertTrue(Phone.until(() -> phone.music("bgMusic") == STARTED));
    phone.interrupt(() -> phone.music("bgMusic") == STOPPED);
    assertTrue(Phone.until(() -> phone.music("bgMusic") == STARTED));
    // Returning from an interruption during play also leaves the game paused in state 18.
    assertTrue("back in play, paused", Phone.until(() -> phone.gameState() == 18));

    // Choice 1 turns sound off and the right soft key resumes; after that no stage player exists,
    // and an interruption starts no music.
    phone.press(Phone.RIGHT, Phone.FIRE, Phone.SOFT_RIGHT);
    assertEquals("sound off: no stage music", 0, phone.music("bgMusic"));
    phone.interrupt(() -> true);
    Thread.sleep(500);
    assertEquals(0, phone.music("bgMusic"));
    assertEquals(STOPPED, phone.music("menuMusic"));
  }
}
