import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

// What each test of the game shares: a home folder of its own and the phone that runs there
public abstract class OnPhone {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  protected Phone phone;

  @After
  public void stop() throws Exception {
    if (phone != null) phone.close();
  }

  // A number field of the game canvas
  protected int game(String name) throws Exception {
    return ((Number) phone.get("GameCanvas", name)).intValue();
  }
}
