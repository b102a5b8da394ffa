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

  // Plays an activated game on an empty stage 1 map, with the hero landed at its start; returns the hero
  protected Object arena() throws Exception {
    phone = Phone.playing(home.getRoot());
    Object hero = phone.hero();
    phone.run("/arena.s");
    if (!Phone.until(() -> game("loadState") == 5 && Phone.of(hero, "posY") == 198)) throw new AssertionError("arena");
    return hero;
  }

  // A number field of the game canvas
  protected int game(String name) throws Exception {
    return ((Number) phone.get("GameCanvas", name)).intValue();
  }
}
