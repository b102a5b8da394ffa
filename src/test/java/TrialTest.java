/*
 * Walks the trial path from the title menu: the splash, play, the activation offer, and the
 * billing results. title starts a fresh Phone on the home root and waits for title state 19.
 * Screens are checked by game state and GameCanvas fields. The last test swaps in a paying billing
 * object and restarts to show that the unlock is stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest extends OnPhone {

  private void title() throws Exception {
    phone = new Phone(home.getRoot());
    phone.reaches(101);
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(19));
  }

  // Continue shows the skip-ad splash, which ends by itself; ten frames into play the offer comes
  @Test
  public void splashEndsByItselfAndTheActivationScreenTakesOver() throws Exception {
    title();
    phone.press(Phone.RIGHT, Phone.FIRE);
    assertTrue(phone.reaches(110));
    // After nine seconds the state is still 110, so the splash outlasts that wait, then ends on
    // its own into play state 11.
    Thread.sleep(9000);
    assertEquals("the splash lasts about eleven seconds", 110, phone.gameState());
    assertTrue(phone.reaches(11));
    assertTrue(phone.reaches(88));
    assertEquals(1, game("screenState"));
  }

  // Unpaid: the request fails; the failure and "more" screens and their keys; cancel quits
  @Test
  public void unpaidRequestFailsAndCancelQuits() throws Exception {
    title();
    phone.press(Phone.FIRE);
    assertTrue(phone.reaches(110));
    phone.press(Phone.SOFT_RIGHT);
    assertTrue("the right soft key skips the splash", phone.reaches(11));
    assertTrue(phone.reaches(88));

    phone.press(Phone.DOWN);
    // DOWN scrolls the offer text, so the scroll position becomes greater than zero.
    assertTrue(((Number) phone.get("GameCanvas", "textScrollY")).intValue() > 0);
    phone.press(Phone.SOFT_LEFT);
    // SOFT_LEFT sends a request, and MenuModel.sendRequest answers -1, which leads to failure
    // screen 27 showing failLines.
    assertEquals(27, game("screenState"));
    assertArrayEquals((Object[]) phone.get("MenuModel", "failLines"), (Object[]) phone.get("GameCanvas", "menuLines"));
    phone.press(Phone.SOFT_LEFT);
    assertEquals(28, game("screenState"));
    String[] lines = (String[]) phone.get("GameCanvas", "menuLines");
    assertEquals(((String) phone.get("MenuModel", "moreText")).substring(9, 18), lines[1]);
    phone.press(Phone.UP, Phone.UP, Phone.DOWN);
    // If the new screen starts at 0, an offset of 1 means UP stops at 0 and the one DOWN adds 1.
    assertEquals(1, ((Number) phone.get("GameCanvas", "scrollOffset")).intValue());
    phone.press(Phone.SOFT_RIGHT);
    assertEquals("back to the offer", 1, game("screenState"));
    // No request was paid, so the count stays at 0.
    assertEquals(0L, phone.get("GameCanvas", "clearCount"));

    phone.press(Phone.SOFT_RIGHT);
    Thread.sleep(500);
    assertNotEquals("MainMidlet", phone.midlet());
  }

  // Paid through the tests' switch: three requests unlock play, and a restart skips the splash
  @Test
  public void threePaidRequestsUnlockTheGameForGood() throws Exception {
    title();
    // The class comes from the phone's own loader, so it is compatible with the game's classes.
    phone.set("GameCanvas", "menuModel", phone.loader.loadClass("PaidBilling").newInstance());
    phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
    assertTrue(phone.reaches(88));
    phone.press(Phone.SOFT_LEFT);
    // Each paid request adds 1 to the count, and one is not enough to leave the offer.
    assertEquals(1L, phone.get("GameCanvas", "clearCount"));
    assertEquals("still the offer", 88, phone.gameState());
    phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
    assertEquals(3L, phone.get("GameCanvas", "clearCount"));
    assertTrue("play resumes", phone.reaches(11));
    phone.close();

    title();
    assertEquals("record store hyn73 holds the count", 3L, phone.get("GameCanvas", "clearCount"));
    phone.press(Phone.FIRE);
    // Once the count reaches 3, Continue skips splash state 110 and goes straight to play.
    assertNotEquals(110, phone.gameState());
    assertTrue(phone.reaches(11));
    Thread.sleep(1500);
    assertEquals("no offer once activated", 11, phone.gameState());
  }
}
