/**
 * The tests' paid switch: a billing answer of "paid" that only the tests hand to the game, in place
 * of the stand-in that always answers unpaid.
 */
public class PaidBilling extends MenuModel {
  public int sendRequest() {
    return 0;
  }
}
