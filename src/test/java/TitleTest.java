/*
 * Drives the MIDlet's intro and title menu through the Phone harness. start opens a fresh Phone on
 * a folder and waits for the intro state 101. The tests then press keys and read GameCanvas fields
 * by name. The second test closes the phone and starts again on the same home root, so anything
 * the game stored there carries over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class TitleTest extends OnPhone {

  private Phone start(File folder) throws Exception {
    // Replaces the inherited phone field, so selected and the later calls act on this new
    // instance.
    phone = new Phone(folder);
    assertTrue("the intro shows", phone.reaches(101));
    return phone;
  }

  private int selected() throws Exception {
    // Reads GameCanvas.titleMenu and unboxes its getSelected result, so start must have run first.
    return ((Integer) Phone.call(phone.get("GameCanvas", "titleMenu"), "getSelected")).intValue();
  }

  // The MIDlet starts, loads, shows the intro, and a key brings the title menu
  @Test
  public void startsWithTheIntroAndAKeyShowsTheTitleMenu() throws Exception {
    start(home.getRoot());
    assertEquals("MainMidlet", phone.midlet());
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(19));
    assertEquals(phone.canvas(), phone.current());
    assertEquals(0, selected());
  }

  // The title menu's highlight, help, sound and exit
  @Test
  public void titleMenuMovesHelpsSwitchesSoundAndExits() throws Exception {
    start(home.getRoot());
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(19));
    // The net index of 2 fits '6' moving right like RIGHT: 0 to 1 to 2 to 3, then LEFT back to 2.
    phone.press(Phone.RIGHT, Phone.RIGHT, '6', Phone.LEFT);
    assertEquals(2, selected());

    phone.press('5');
    assertEquals("InfoScreen", phone.current().getClass().getName());
    phone.press(Phone.SOFT_LEFT);
    assertEquals(phone.canvas(), phone.current());
    assertEquals(19, phone.gameState());

    // The array is read once and checked again after the key presses, so the test relies on the
    // canvas changing this same array in place.
    byte[] settings = (byte[]) phone.get("GameCanvas", "settings");
    assertEquals(1, settings[0]);
    phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
    assertEquals(0, settings[0]);
    phone.close();

    start(home.getRoot());
    assertEquals("the setting is kept", 0, ((byte[]) phone.get("GameCanvas", "settings"))[0]);
    // LEFT from the first entry wraps around to index 4, the exit entry.
    phone.press(Phone.FIRE, Phone.LEFT);
    assertEquals(4, selected());
    phone.press(Phone.FIRE);
    // Gives the exit time to happen before checking that the current MIDlet has changed.
    Thread.sleep(500);
    assertNotEquals("MainMidlet", phone.midlet());
  }
}
