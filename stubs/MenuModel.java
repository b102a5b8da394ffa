/**
 * STAND-IN for the SMS billing service's client, which is not rebuilt here. It sends nothing and
 * always answers unpaid; the trial check in GameCanvas stays in force.
 */
public class MenuModel {
  // The failure screen, one string a line
  public static String[] failLines = { "The request was not paid.", "No message was sent.", "The game stays a trial." };
  // The "more" screen, shown in 9-character lines
  public static String moreText = "This copy has no billing service. Requests are never sent and never paid, so the full game is not unlocked. Press the right soft key to go back.";

  public static String statusText() {
    return "billing stand-in";
  }

  public static String resultText() {
    return "unpaid";
  }

  // 0 paid, 1 cancelled by the user, -1 or 2 failed: here always failed, as unpaid
  public int sendRequest() {
    return -1;
  }
}
