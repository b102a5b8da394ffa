import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the game in MicroEmulator's Headless host, as `--resizableDevice 240 320 --appclassloader
 * system MainMidlet` starts it, and presses keys through the device's own input method. Each start
 * loads the emulator and the game afresh in a class loader of its own, so a second start of the same
 * home folder is a restart of the phone: its record stores (`--rms file`) lie in that folder.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  final ClassLoader loader;

  Phone(File home) throws Exception {
    System.setProperty("user.home", home.getPath());
    List<URL> urls = new ArrayList<URL>();
    for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
      urls.add(new File(path).toURI().toURL());
    }
    loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
    Thread.currentThread().setContextClassLoader(loader);
    String[] args = { "--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system", "MainMidlet" };
    loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) args);
  }

  // Presses and releases each key as the device's keypad does, a few frames apart
  void press(int... keyCodes) throws Exception {
    for (int keyCode : keyCodes) {
      hold(keyCode, 0);
      Thread.sleep(250);
    }
  }

  // Holds a key down for a while, then lets it go
  void hold(int keyCode, long millis) throws Exception {
    Object device = call(loader.loadClass("org.microemu.device.DeviceFactory"), "getDevice");
    Object inputMethod = call(device, "getInputMethod");
    Class<?> buttonClass = loader.loadClass("org.microemu.device.j2se.J2SEButton");
    for (Object button : (List<?>) call(device, "getButtons")) {
      if (((Integer) call(button, "getKeyCode")).intValue() != keyCode) continue;
      inputMethod.getClass().getMethod("buttonPressed", buttonClass, char.class).invoke(inputMethod, button, '\0');
      Thread.sleep(millis);
      inputMethod.getClass().getMethod("buttonReleased", buttonClass, char.class).invoke(inputMethod, button, '\0');
      return;
    }
  }

  // From the title menu: new game, then the three paid requests that unlock play (the tests' switch)
  void activate() throws Exception {
    set("GameCanvas", "menuModel", loader.loadClass("PaidBilling").newInstance());
    press(FIRE);
    reaches(110);
    press(SOFT_RIGHT);
    reaches(88);
    press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
    reaches(11);
  }

  // A home folder whose game was activated through the tests' paid switch, made once for all tests
  static File activatedHome() throws Exception {
    if (activated == null) {
      activated = java.nio.file.Files.createTempDirectory("activated").toFile();
      Phone phone = new Phone(activated);
      phone.reaches(101);
      phone.press(FIRE);
      phone.reaches(19);
      phone.activate();
      phone.close();
    }
    return activated;
  }

  private static File activated;

  // Starts an activated game in a copy of the activated home and plays stage 1 until the hero has landed
  static Phone playing(File home) throws Exception {
    copy(activatedHome(), home);
    Phone phone = new Phone(home);
    phone.reaches(101);
    phone.press(FIRE);
    phone.reaches(19);
    phone.press(FIRE);
    phone.reaches(11);
    Thread.sleep(1500);
    return phone;
  }

  static void copy(File from, File to) throws Exception {
    to.mkdirs();
    for (File file : from.listFiles()) {
      File target = new File(to, file.getName());
      if (file.isDirectory()) copy(file, target);
      else java.nio.file.Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
  }

  // Runs a script of the test pak (src/test/resources/t.pak) as a trigger cell runs a stage's script
  void run(String script) throws Exception {
    Object canvas = canvas();
    Class<?> pak = loader.loadClass("ResourcePak");
    Method runScript = canvas.getClass().getDeclaredMethod("runScript", pak, String.class);
    runScript.setAccessible(true);
    runScript.invoke(canvas, pak.getConstructor(String.class, boolean.class).newInstance("/t.pak", true), script);
  }

  Object hero() throws Exception {
    return get("GameCanvas", "hero");
  }

  // A field of a fighter, such as the hero's "health"
  static int of(Object fighter, String name) throws Exception {
    return ((Number) field(fighter.getClass(), name).get(fighter)).intValue();
  }

  static void put(Object fighter, String name, int value) throws Exception {
    field(fighter.getClass(), name).setInt(fighter, value);
  }

  // The fighters in play after the hero
  List<Object> enemies() throws Exception {
    Object[] sprites = (Object[]) get("GameCanvas", "sprites");
    List<Object> enemies = new ArrayList<Object>();
    for (int i = 1; i < ((Integer) get("GameCanvas", "spriteTotal")).intValue(); i++) {
      if (sprites[i] != null) enemies.add(sprites[i]);
    }
    return enemies;
  }

  // Runs a test script that spawns an enemy of this kind, and returns that enemy once it is in play
  Object spawn(String script, final int kind) throws Exception {
    final Object before = newest(kind);
    run(script);
    if (!until(() -> newest(kind) != null && newest(kind) != before)) throw new AssertionError(script);
    return newest(kind);
  }

  // The enemy of this kind that came last, or null
  Object newest(int kind) throws Exception {
    Object found = null;
    for (Object enemy : enemies()) {
      if (of(enemy, "kind") == kind) found = enemy;
    }
    return found;
  }

  // A static field of a game class, or a field of the running canvas
  Object get(String className, String name) throws Exception {
    Field field = field(loader.loadClass(className), name);
    return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas());
  }

  void set(String className, String name, Object value) throws Exception {
    Field field = field(loader.loadClass(className), name);
    field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas(), value);
  }

  int gameState() throws Exception {
    return ((Number) get("GameCanvas", "gameState")).intValue();
  }

  interface Check {
    boolean holds() throws Exception;
  }

  // Waits up to twenty seconds for the check to hold
  static boolean until(Check check) throws Exception {
    for (int i = 0; i < 200 && !check.holds(); i++) Thread.sleep(100);
    return check.holds();
  }

  // Waits up to twenty seconds for the game to reach the state
  boolean reaches(final int state) throws Exception {
    return until(() -> gameState() == state);
  }

  Object canvas() throws Exception {
    return field(loader.loadClass("MenuPanel"), "canvas").get(null);
  }

  // What the phone shows now: the current Displayable, or null once no MIDlet runs
  Object current() throws Exception {
    Object access = call(loader.loadClass("org.microemu.MIDletBridge"), "getMIDletAccess");
    return access == null ? null : call(call(access, "getDisplayAccess"), "getCurrent");
  }

  // Another screen takes the display for a moment, as a call does, and then the game has it again
  void interrupt(Check whileAway) throws Exception {
    Object display = call(call(loader.loadClass("org.microemu.MIDletBridge"), "getMIDletAccess"), "getDisplayAccess");
    Class<?> displayable = loader.loadClass("javax.microedition.lcdui.Displayable");
    Method setCurrent = display.getClass().getMethod("setCurrent", displayable);
    setCurrent.setAccessible(true);
    setCurrent.invoke(display, loader.loadClass("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("call"));
    if (!until(whileAway)) throw new AssertionError("while the game is hidden");
    setCurrent.invoke(display, canvas());
  }

  // A music player's state: 400 started, 300 stopped, 0 closed or none
  int music(String name) throws Exception {
    Object player = get("GameCanvas", name);
    return player == null ? 0 : ((Integer) call(field(player.getClass(), "player").get(player), "getState")).intValue();
  }

  String midlet() throws Exception {
    Object midlet = call(loader.loadClass("org.microemu.MIDletBridge"), "getCurrentMIDlet");
    return midlet == null ? null : midlet.getClass().getName();
  }

  // Ends the game loop, as the title menu's exit does
  void close() throws Exception {
    if (canvas() != null) set("GameCanvas", "running", Boolean.FALSE);
    Thread.sleep(300);
  }

  static Object call(Object target, String name) throws Exception {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == 0) {
          method.setAccessible(true);
          return method.invoke(target instanceof Class ? null : target);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Field field(Class<?> type, String name) throws Exception {
    for (; type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
